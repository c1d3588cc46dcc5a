/*
 * Supplies the java.util.prefs root node, built on the first call and returned by every later
 * call, with the system root being the same node as the user root. The root wraps properties read
 * from the classpath resource softcoded_datastore.properties or, when that resource cannot be
 * opened, from the file named by the preference_file system property. Load failures are only
 * logged, and the root is still created, possibly with no properties.
 */
package com.brivoza.util.prefs;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

public class PropertiesFilePreferencesFactory
  implements PreferencesFactory
{

  private static final String PREF_CONFIG_NAME = "softcoded_datastore.properties";
  private static E1Logger sE1Logger = JdeLog.getE1Logger(PropertiesFilePreferencesFactory.class.getName());

  /**
   * Cached shared root; stays null until the first userRoot call fills it.
   */
  static PropertiesFilePreferences userRootPreferences = null;

  public Preferences systemRoot() {
    // The cached user root is also handed out as the system root.
    return userRoot();
  }

  public Preferences userRoot()
  {
    InputStream inFile = null;
    if (userRootPreferences == null)
    {
      Properties props = new Properties();
      
      // load these properties from the classpath
      try {

    	  // Try to get the classLoader for *this* class
    	  ClassLoader classLoader = PropertiesFilePreferencesFactory.class.getClassLoader();
    	  
    	  if (sE1Logger.isApp())
    	      sE1Logger.app(LogUtils.SYS_BASE,"Softcoded uses ClassLoader -> " + classLoader,null,null,null);
    	  
    	  URL url = classLoader.getResource(PREF_CONFIG_NAME);
    	  
    	  if (sE1Logger.isApp()) 
        	  sE1Logger.app(LogUtils.SYS_BASE,"Softcoded properties is loaded from -> " + url,null,null,null);
    	  
    	  if ( url == null) {
    		  if (sE1Logger.isApp()) 
    			  sE1Logger.app(LogUtils.SYS_BASE,"Softcoded URL is null",null,null,null);
    	  } else {
    			// If opening the stream throws, the catch below leaves inFile null, so the
    			// preference_file fallback is used.
    			inFile = url.openStream();
    	  }  
      }
      catch ( Exception e) {
        if (sE1Logger.isApp()) {
          StringBuffer  msgBuf = new StringBuffer( 286);
          msgBuf.append( "Loading of file ");
          msgBuf.append( PREF_CONFIG_NAME);
          msgBuf.append( " from CLASSPATH failed.");
          msgBuf.append( " Will try -Dpreference_file or -Ddefault_path");
          sE1Logger.app( LogUtils.SYS_BASE, msgBuf.toString(), null, null, e);
        }
        // do not rethrow, just load from the alternative location
      }
      

      // if PREF_CONFIG_NAME was not found in classpath,
      // fall back to the -Dpreference_file system property
      if ( inFile != null) {

        // Once the classpath stream is open, a failed load is only logged; preference_file is not
        // tried, and the root keeps whatever was read before the failure.
        try {
          props.load(inFile);
          inFile.close();
        }
        catch (Exception e) {
          StringBuffer  msgBuf = new StringBuffer( 286);
          msgBuf.append( "Loading of file ");
          msgBuf.append( PREF_CONFIG_NAME);
          msgBuf.append( " failed");
          sE1Logger.severe( LogUtils.SYS_BASE, msgBuf.toString(), null, null, e);
          // do not rethrow
        }

      }
      else {
        // When neither the resource nor this property is available, the root is built from empty
        // properties.
        String  fileName = System.getProperty( "preference_file", null);
        if ( fileName != null) {
          try {
            inFile = new FileInputStream( fileName);
            props.load(inFile);
            inFile.close();
          }
          catch (Exception e) {
            StringBuffer  msgBuf = new StringBuffer( 286);
            msgBuf.append( "Loading of file ");
            msgBuf.append( fileName);
            msgBuf.append( " failed");
            sE1Logger.severe( LogUtils.SYS_BASE, msgBuf.toString(), null, null, e);
            // do not rethrow
          }
        }
      }
      // Created even after every load attempt fails, so later calls return this node instead of
      // trying to load again.
      userRootPreferences = new PropertiesFilePreferences(props);
    }

    return (Preferences)userRootPreferences;
  }

}
