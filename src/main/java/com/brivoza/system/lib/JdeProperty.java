/*
 * Loads an INI-style configuration file into a static table of sections, each a Hashtable keyed by
 * upper-case property name, and serves typed lookups and in-memory updates from it. Class
 * initialisation picks the file and opens its stream. The first getter or setter call creates the
 * singleton, whose constructor parses that stream. With no file found, getInstance returns null,
 * every getProperty returns the caller's default and setProperty does nothing.
 */
package com.brivoza.system.lib;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.IniFileLoader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class JdeProperty 
{
	
   public static final String OWWEB = 				"OWWEB";
   public static final String DBSETTING = 			"DB SYSTEM SETTINGS";      
   public static final String SECURITY = 			"SECURITY";
   public static final String JDBCURL =    			"JDBC URL";       
   public static final String JDBCDRIVERS = 		"JDBC DRIVERS";
   public static final String JDBCTEMPLATES =      	"JDBC TEMPLATES";
   public static final String SERVERCOMPONENT =    	"SERVER COMPONENTS";                                              
   public static final String WEBDEVELOPMENT =      "WEB DEVELOPMENT";
   public static final String JDENET =              "JDENET";
   public static final String MMDG =				"MAIL MERGE AND DOC GEN";
   public static final String METADATA =			"METADATA";									
   /**
    * Null until loadProperties runs. It then becomes CONNECTION POOL when a [CONNECTION POOL]
    * section was read, and DB CONNECTION POOL otherwise.
    */
   public static String DBCONNECTIONPOOL;

   /**
    * Maps a trimmed, bracketed header such as [JDENET] to that section's Hashtable of trimmed keys
    * and values.
    */
   private static Hashtable properties = new Hashtable();
   private static JdeProperty instance = null;
   private static boolean hasConfigFile = false;
   private static String configFileName = null;
   /**
    * Opened during class initialisation, then read and closed by loadProperties.
    */
   private static InputStream configFileInputStream = null;

   private static final String CONFIG_FILE_PROPERTY 	= "config_file";
   private static final String DEFAULT_JAS_INI			= "jas.ini";
   private static final String DEFAULT_INTEROP_INI		= "jdeinterop.ini";

   private static E1Logger sE1Logger = JdeLog.getE1Logger(JdeProperty.class.getName());

 static
 {
	 
	 	try
		{
				
	 		// A non-empty config_file system property overrides the default jas.ini. If opening
	 		// either one throws IOException, jdeinterop.ini is tried next, and if that also fails,
	 		// hasConfigFile ends false and configFileName null.
	 		if(System.getProperty(CONFIG_FILE_PROPERTY) != null &&
	 		   System.getProperty(CONFIG_FILE_PROPERTY).length() > 0)
	 		{
	 			configFileName 			= System.getProperty(CONFIG_FILE_PROPERTY);
	 			configFileInputStream 	= IniFileLoader.getInputStream(CONFIG_FILE_PROPERTY, configFileName);
	 		}
	 		else 
	 		{
	 			//** First attempt to read a jas.ini
	 			configFileName 			= IniFileLoader.getAbsoluteFileName(DEFAULT_JAS_INI);
	 			configFileInputStream 	= IniFileLoader.getInputStream(DEFAULT_JAS_INI, configFileName);
	 		}
	 		
 			hasConfigFile = true;
 			
 			if (sE1Logger.isDebug())
 				sE1Logger.debug(LogUtils.SYS_BASE, "jas.ini load from " + configFileName, null, null, null);
		}
		catch (IOException e)
		{
			try
			{
				configFileName				=	IniFileLoader.getAbsoluteFileName(DEFAULT_INTEROP_INI);
	 			configFileInputStream		= 	IniFileLoader.getInputStream(DEFAULT_INTEROP_INI, configFileName);
	 			hasConfigFile	 			= 	true;

	 			if (sE1Logger.isDebug())
	 				sE1Logger.debug(LogUtils.SYS_BASE, "jdeinterop.ini load from " + configFileName, null, null, null);
			}
			catch (IOException ioe)
			{
				hasConfigFile				= 	false;
				configFileName				= 	null;
			   if (sE1Logger.isDebug()) 
			   {
				   sE1Logger.debug(LogUtils.SYS_BASE,"unable to find jas.ini", null, null, ioe);
			   }
			}
		   
		}
   }
    
   protected JdeProperty(String fileName) throws IOException
   {
   	   loadProperties (fileName);
   	
   }
   
   public static JdeProperty getInstance() 
   { 
	   try
	   {
		   if(!hasConfigFile)
			{
			   	return null; 
			}
		   // newInstance builds the singleton only while instance is null and otherwise returns
		   // the same object; an IOException during parsing is printed and leaves instance null.
		   instance = JdeProperty.newInstance(configFileName);
	   }
	   catch (IOException e)
	   {
		   System.out.println("An exception occured while getting an instance in JDEProperty."+ e.getMessage());
	   } 
	   return instance;
   }
   
   public static JdeProperty newInstance(String fileName) throws IOException 
   { 
	   if ((instance == null) && (configFileName != null))
		   instance = new JdeProperty(configFileName); 
	   
	   return instance; 
	}
   
   public static boolean hasConfigFile()
   {
	   return hasConfigFile;
   }
          
	//Load the config file
    public static void loadProperties(String input) throws IOException
    {
    	// Reads the stream opened at class initialisation, falling back to jas.ini in the working
    	// directory only when none was opened.
    	if (configFileInputStream == null)
    		configFileInputStream = new FileInputStream(DEFAULT_JAS_INI);
    	
		BufferedReader in = new BufferedReader(new InputStreamReader(configFileInputStream));
		String sLine = "";
		String sKey = "";
		String sValue = "";
		String sSection = null;
		Hashtable section = null;

		int iEqualPos = -1;
		while ((sLine = in.readLine()) != null) 
		{
			// Lines starting with ; or # are skipped, as are blank lines. Lines before the first
			// section header are dropped because section is still null.
			if ((sLine.startsWith(";")) || 
				(sLine.startsWith("#")) || 
				(sLine.trim().length() == 0))
				continue;

			// Any line containing both [ and ] starts a new section, after the previous one is
			// stored. If that header was already stored, section stays null, so keys under the
			// repeated header are ignored and the first occurrence wins.
			if ((sLine.indexOf("[") != -1) && (sLine.indexOf("]") != -1))
			{
				if (sSection != null && section != null)
				{
					properties.put(sSection, section);
					section = null;
				}
				
				sSection = sLine.trim();
				if (((Hashtable) properties.get(sSection)) != null) 
				{
					System.err.println("Duplicated section " + sSection + " in JAS.INI");
					continue;
				}
				
				section = new Hashtable();
			
				continue;
			}

			iEqualPos = sLine.indexOf('=');
			// Keys are trimmed and upper-cased and values are trimmed, so " Port = 80 " is stored
			// as PORT with value 80. A line without = is stored untrimmed as both key and value.
			if ((iEqualPos != -1) && (section != null))
			{
				sKey = sLine.substring(0, iEqualPos).trim();
				sValue = sLine.substring(iEqualPos + 1).trim();
				section.put(sKey.toUpperCase(), sValue);
			} 
			else if (section != null)
				section.put(sLine, sLine);
		}
		// put the last section
		if (sSection != null && section != null)
		{
			properties.put(sSection, section);
			section = null;
		}
		in.close();
		if(((Hashtable) properties.get("[CONNECTION POOL]")) == null)
			DBCONNECTIONPOOL = "DB CONNECTION POOL";
		else
			DBCONNECTIONPOOL = "CONNECTION POOL";
    }

    /**
     * Changes only sections already loaded, and a null or empty value removes the key. Section
     * names keep their case while keys are upper-cased, so "jdenet" would not find a [JDENET]
     * section.
     */
    public static void setProperty(String section, String propertyName, String value)
    {
    	createSingleton();
    	
    	section = buildSectionName(section);
    	
    	Hashtable sectionTable = (Hashtable) properties.get(section);
 		String sectionKey = propertyName.toUpperCase();
    	if (sectionTable != null)
        	if (value != null && !"".equals(value))
            	sectionTable.put(sectionKey.trim(), value);
            else
            	sectionTable.remove(sectionKey.trim());
    }

    public static void setProperty(String section, String propertyName, boolean value)
    {
    	createSingleton();
    	
    	section = buildSectionName(section);
    	
    	Hashtable sectionTable = (Hashtable) properties.get(section);
 		String sectionKey = propertyName.toUpperCase();
    	if (sectionTable != null)
    		if (value)
    			sectionTable.put(sectionKey.trim(), "TRUE");
    		else
    			sectionTable.put(sectionKey.trim(), "FALSE");
    }
    
    /**
     * Returns defValue when no config file exists, or when the section or key is absent or its
     * stored value is blank.
     */
    public static String getProperty(String section, String propertyName, String defValue)
    {
    	String value = defValue;
         if (createSingleton())
         	value = instance.property(section, propertyName, defValue);
		return value;
    }
    
    public static boolean getProperty(String section, String propertyName, boolean defValue)
    {
    	boolean value = defValue;
    	if (createSingleton())
    	{
    		String s = getProperty (section, propertyName, null);
    		
    		if (s != null)
    		{
    			try
    			{
    				// Boolean parsing gives true only for "true" in any case; other text, such as
    				// yes or 1, gives false rather than the default.
    				value = (new Boolean(s)).booleanValue();
    			}
    			catch (Exception e)
    			{
    				sE1Logger.severe(LogUtils.SYS_LIB, "trying new Boolean", null, null, e);
    			}
    		}
    	}
		return value;
    }

    public static int getProperty(String section, String propertyName, int defValue)
    {
    	int value = defValue;
    	if (createSingleton())
    	{
    		String s = getProperty (section, propertyName, null);
    		
    		if (s != null)
    		{
    			try
    			{
    				// A non-numeric value is logged at severe level and the default is kept.
    				value = Integer.parseInt(s);
    			}
    			catch (Exception e)
    			{
    				sE1Logger.severe(LogUtils.SYS_LIB, "trying Integer.parseInt", null, null, e);
    			}
    		}
    	}
		return value;
    }
            
    /**
     * Blank values count as missing: "KEY=   " is stored as an empty string, so this returns
     * defValue.
     */
    String property(String section, String propertyName, String defValue) 
    {
    	section = buildSectionName(section);
    	String value = null;
    	Hashtable sectionTable = (Hashtable) properties.get(section);
 		String sectionKey = propertyName.toUpperCase();
 		if (sectionTable != null)
			value = (String) sectionTable.get(sectionKey.trim());
		if (value != null && value.trim().length() == 0)
			value = null;
		if (value == null)
			return defValue;
		return value;
    }

    /**
     * Unlike the getters, this does not create the singleton, so it returns null until some other
     * call has built it.
     */
    public static Hashtable getSection(String section)
    {
    	if (instance != null)
    		return instance.getPropertySection(section);
    	return null;
    }

    public Hashtable getPropertySection(String section)
    {
    	section = buildSectionName(section);
    	return (Hashtable) properties.get(section);
    }
    
    public Hashtable getproperties() 
    { 
    	return properties;
    }
    
	public static String getConfigName()
	{
		return configFileName;	
	}
	
	/**
	 * Creates the singleton on first use and reports whether one exists. When no config file was
	 * found, it stays null and this keeps returning false.
	 */
	private static boolean createSingleton()
	{
    	if (null == instance)
        	instance = getInstance();
    	
    	return null != instance;
	}
	
	/**
	 * Trims the name and wraps it in brackets, so " JDENET " becomes [JDENET] to match the stored
	 * headers.
	 */
	private static String buildSectionName(String section)
	{
		//Get rid of all leading and trailing spaces
		section = section.trim();
		
		//Add on "[" and "]" to the start and end
		section = "[" + section + "]";
		
		return section;
	}
}
