package com.brivoza.database.impl.config;

import com.brivoza.base.util.WritableIniFile;
import com.brivoza.database.base.JDBException;

import java.io.IOException;

/**
 * Provides access to the <code>jdbj.ini</code> properties.
 */

public class WritableJdbjProperty {

    /** Singleton reference to this class.
     */
    private static WritableJdbjProperty singletonProperty;

	/** JDBConfig class reference used to read the configuration.
  	 */
    private static JDBConfig jdbConfig = JDBConfig.getInstance();

    /** WritableIniFile Class reference which will refer by default to <code>jdbj.ini</code>
     */
    private WritableIniFile localInstance;

    /** Constructor: Protected method to create an instance of <code>WritableIniFile</code>
     *
     *@param iniFileName The name of the INI file to be opened.
     */
    protected WritableJdbjProperty(String iniFileName) throws IOException {
        // Each instance wraps its own WritableIniFile for the given path. getInstance() always
        // passes the JDBConfig config file.
        localInstance = new WritableIniFile(iniFileName);
    }

    /** Entry point to get the Singleton instance of it.
    */
    public static synchronized WritableJdbjProperty getInstance() throws IOException {
        // Synchronized lazy creation. An IOException leaves the singleton null, so the next call
        // tries again.
        if (null == singletonProperty) {
            String iniFileName = jdbConfig.getConfigFile();
            singletonProperty = new WritableJdbjProperty(iniFileName);
        }
        return singletonProperty;
    }

    /** This method clears the Singleton instance of it.
    */
    public synchronized static void clearSingleton() {
        // The next getInstance() reopens the file named by JDBConfig at that time. Callers that
        // already hold the old instance keep using it.
        singletonProperty = null;
    }

    /** This method sets the property specified by the <code>key</code>
    * and refreshes the configuration cache.
    *
    *@param String section - The name of the section in the .ini file
    *       String key - The name of the line which contains the value to be set.
    *       String value - The new value to be set.
    */
    public void setProperty(String section, String key, String value) throws IOException {
        // The cache refresh follows the write so that later reads through JDBConfig, including the
        // static getProperty methods, see the new value.
        localInstance.setProperty("[" + section + "]", key, value);
        jdbConfig.refreshConfigCache();
    }

    /** This method sets the property specified by the <code>section</code> and
    *<code>key</code>.
    *
    *@param String section - The name of the section in the .ini file
    *       String key - The name of the line which contains the value to be set.
    *               int value - The new value to be set.
    */
    public void setProperty(String section, String key, int value) throws Exception {
        // The int is written as decimal text, for example 30 becomes "30".
        setProperty(section, key, java.lang.Integer.toString(value));
    }

    /** This method sets the property specified by the <code>section</code> and
    *<code>key</code>.
    *
    *@param String section - The name of the section in the .ini file
    *       String key - The name of the line which contains the value to be set.
    *               boolean value - The new value to be set.
    */
    public void setProperty(String section, String key, boolean value) throws Exception {
        // The boolean is written as "true" or "false".
        setProperty(section, key, java.lang.String.valueOf(value));
    }

    /** This method retrieves the property specified by the <code>section</code> and
    *<code>key</code>.
    *
    *@param String section - The name of the section in the .ini file,
    *       String key - The name of the line which contains the value to be retrieved.
    *               String defaultValue - The default value if JDBConfig does not
    *               set a value for the property.
    *
    *@return String The value specified by the <code>section</code> and <code>key</code>
    */
    public static String getProperty(String section, String key, String defaultValue) throws JDBException {
        // Reads go through JDBConfig's cache rather than the writable file.
        return jdbConfig.getConfigValue(section, key, defaultValue);
    }

    /** This method retrieves the property specified by the <code>section</code> and
    *<code>key</code>.
    *
    *@param String section - The name of the section in the .ini file
    *       String key - The name of the line which contains the value to be retrieved.
    *               int defaultValue - The default value if JDBConfig does not set
    *               a value for the property.
    *
    *@return int value The value specified by the <code>section</code> and <code>key</code>
    */
    public static int getProperty(String section, String key, int defaultValue) throws JDBException {
        return jdbConfig.getIntConfigValue(section, key, defaultValue);
    }

    /** This method retrieves the property specified by the <code>section</code> and
    *<code>key</code>.
    *
    *@param String section - The name of the section in the .ini file
    *       String key - The name of the line which contains the value to be retrieved.
    *                       boolean defaultValue - The default value if JDBConfig does not set
    *                       a value for the property.
    *
    *@return boolean The value specified by the <code>section</code> and <code>key</code>
    */
    public static boolean getProperty(String section, String key, boolean defaultValue) throws JDBException {
        return jdbConfig.getBooleanConfigValue(section, key, defaultValue);
    }

    /** This method retrieves the property specified by the <code>section</code> and
    *<code>key</code>.
    *
    *@param String section - The name of the section in the .ini file
    *       String key - The name of the line which contains the value to be retrieved.
    *
    *@return String The value specified by the <code>section</code> and <code>key</code>
    */
    public static String getProperty(String section, String key) throws JDBException {
        return jdbConfig.getConfigValue(section, key);
    }

    /** This method returns the INI file which contains the properties.
    *
    *@return The INI file which contains the properties.
    */
    public static String getIniFileName() throws IOException {
        return jdbConfig.getConfigFile();
    }
}
