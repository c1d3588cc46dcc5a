package com.brivoza.system.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JdeProperty reads the INI file named by -Dconfig_file once, when the class loads; a fresh copy
 * of the class (and only of it) is loaded here, so the file given here is the one it reads.
 */
class JdePropertyTest {

    @Test
    void readsSectionsKeysAndDefaultsFromTheConfigFile(@TempDir Path dir) throws Exception {
        Path ini = dir.resolve("jas.ini");
        // The first line, starting with ';', is a comment. The bytes are ISO-8859-1.
        Files.write(ini, ("; settings of this test\n"
                + "[JDENET]\n"
                + "serviceNameConnect = 6015\n"
                + "enterpriseServerTimeout=abc\n"
                + "netTrace=TRUE\n"
                + "[SECURITY]\n"
                + "SecurityServer=ES1,ES2\n"
                + "DataSource=\n").getBytes(StandardCharsets.ISO_8859_1));
        // The fresh copy is defined from the same code source as the loaded JdeProperty.
        URL classes = JdeProperty.class.getProtectionDomain().getCodeSource().getLocation();
        // setProperty returns the old value, which finally restores or clears, so later tests see
        // their own config_file.
        String previous = System.setProperty("config_file", ini.toString());
        // Every class except JdeProperty is delegated to the parent. JdeProperty is defined again
        // by this loader, so its static setup rereads config_file.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, JdeProperty.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(JdeProperty.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                // Taking the loading lock and checking findLoadedClass keeps a second request for
                // the name from defining the class twice, which would throw LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        }) {
            // Reflection is needed because the reloaded class is not the JdeProperty this test was
            // compiled against; a direct call would reach the old copy.
            Class<?> property = loader.loadClass(JdeProperty.class.getName());
            Method text = property.getMethod("getProperty", String.class, String.class, String.class);
            Method number = property.getMethod("getProperty", String.class, String.class, int.class);
            Method flag = property.getMethod("getProperty", String.class, String.class, boolean.class);

            // Spaces around '=' are trimmed, so "serviceNameConnect = 6015" reads as 6015.
            assertEquals(6015, number.invoke(null, "JDENET", "serviceNameConnect", 6003));
            // keys are matched without case, and a value that is no number keeps the default
            assertEquals(true, flag.invoke(null, "JDENET", "NETTRACE", false));
            assertEquals(90000, number.invoke(null, "JDENET", "enterpriseServerTimeout", 90000));
            // The section name is trimmed as well, so " SECURITY " finds [SECURITY]; the key
            // matches without regard to case.
            assertEquals("ES1,ES2", text.invoke(null, " SECURITY ", "securityserver", null));
            // a blank value, a missing key and a missing section give the default
            assertEquals("none", text.invoke(null, "SECURITY", "DataSource", "none"));
            assertEquals("none", text.invoke(null, "SECURITY", "Missing", "none"));
            assertEquals(6003, number.invoke(null, "SERVER", "serviceNameConnect", 6003));
        } finally {
            if (previous == null) {
                System.clearProperty("config_file");
            } else {
                System.setProperty("config_file", previous);
            }
        }
    }
}
