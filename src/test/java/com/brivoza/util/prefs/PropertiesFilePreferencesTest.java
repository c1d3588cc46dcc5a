/*
 * Writes a temporary properties file mapping the Plugin interface name to PluginImpl, points the
 * preference_file property at it and clears the factory's cached root, so preferences are read
 * from that file. BusinessObjectFactory then creates a PluginImpl for Plugin and refuses
 * Unconfigured, which has no entry. The finally block restores the property and clears the cache
 * again so later tests do not see this file.
 */
package com.brivoza.util.prefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoza.util.factory.BusinessObject;
import com.brivoza.util.factory.BusinessObjectCreationException;
import com.brivoza.util.factory.BusinessObjectFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

class PropertiesFilePreferencesTest {

    public interface Plugin {
    }

    /**
     * Has no entry in the file, so creating it fails.
     */
    public interface Unconfigured {
    }

    public static class PluginImpl implements Plugin, BusinessObject {
    }

    @Test
    void businessObjectsAreCreatedFromTheClassNamedInThePreferenceFile() throws Exception {
        Path file = Files.createTempFile("softcoded", ".properties");
        // The key uses the binary name with "$" for the nested interface, as Class.getName gives
        // it.
        Files.write(file, ("com.brivoza.util.prefs.PropertiesFilePreferencesTest$Plugin="
                + PluginImpl.class.getName() + "\n").getBytes());
        String old = System.getProperty("preference_file");
        System.setProperty("preference_file", file.toString());
        // Cleared so the preferences are read again from the new file.
        PropertiesFilePreferencesFactory.userRootPreferences = null;
        try {
            // the JVM's system preferences are this package's, read from the preference file
            assertTrue(Preferences.systemRoot() instanceof PropertiesFilePreferences);

            assertTrue(BusinessObjectFactory.getInstance().createInstance(Plugin.class) instanceof PluginImpl);
            BusinessObjectCreationException e = assertThrows(BusinessObjectCreationException.class,
                    () -> BusinessObjectFactory.getInstance().createInstance(Unconfigured.class));
            assertEquals("TYPE_VALUE_NOT_DEFINED", e.getErrorCodeName());
        } finally {
            // Restores the earlier value, or removes the property if there was none.
            if (old == null) System.clearProperty("preference_file");
            else System.setProperty("preference_file", old);
            PropertiesFilePreferencesFactory.userRootPreferences = null;
        }
    }
}
