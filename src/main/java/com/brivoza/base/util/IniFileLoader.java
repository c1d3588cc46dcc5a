package com.brivoza.base.util;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * This utility class provides a concise means of loading the contents of an INI file.
 * The application only needs to provide the name of the file. By default, this class
 * will look in a directory whose pathname is stored in the system property default_path.
 * If that system property is not defined, the current working directory is used.
 * If the file is not found in that directory, a simple classloader look-up of the file is done.
 * 
 * If the system property config_file is defined, the file it names is used instead
 * for every look-up, except for the tnsnames.ora file, which is always looked up
 * as described above.
 */
 
public class IniFileLoader
{
	private static final String CONFIG_FILE_PROPERTY = "config_file";
	private static final String DEFAULT_PATH_PROPERTY = "default_path";
	private static E1Logger sE1Logger = JdeLog.getE1Logger(IniFileLoader.class.getName());


	/**
	 * The value is read once and cached by resolve(); the look-ups below reread the property on
	 * each call.
	 */
	private static String defaultPath = null;
	private static boolean defaultPathInitialized = false;

	private static String getDefaultPath() {
		if (!defaultPathInitialized) {
			defaultPath = System.getProperty(DEFAULT_PATH_PROPERTY);
			defaultPathInitialized = true;
		}
		return defaultPath;
	}

	/**
	 * 
	 * @param iniFilename the name of the ini file.
	 * @return an IniFile loaded from the specified file.
	 * @throws IOException if the file cannot be located or read.
	 */
	public static IniFile load( String iniFilename ) throws IOException 
	{      
		// The resolved path may come from a classpath URL. If it cannot be opened as a file,
		// getInputStream retries by plain name.
		String iniPathname = getAbsoluteFileName( iniFilename );
		InputStream iniFileStream = getInputStream( iniFilename, iniPathname );
		// Uses the platform default charset.
		InputStreamReader iniFileReader = new InputStreamReader( iniFileStream );      
		// The reader is closed once parsing is done, which also closes the stream.
		try {
			return new IniFile( iniFileReader );
		} finally {
			iniFileReader.close();
		}
	}
	
	
	/**
	 * Check for and return the absolute file name for the requested ini file, if present.
	 */
	public static String getAbsoluteFileName( String iniFilename ) throws IOException {            
		String result = "";
	
		// First check for the existence of the ConfigFile system property/-D command line option
		String configFilePath = System.getProperty(CONFIG_FILE_PROPERTY);
		// config_file overrides every name except tnsnames.ora, which compares case-insensitively.
		// In that case the requested iniFilename is ignored entirely.
		if( configFilePath != null && configFilePath.length() > 0 &&
				!iniFilename.equalsIgnoreCase( "tnsnames.ora") ){
			// Set the absolutePath to the value of the CONFIG_FILE property
			result = configFilePath.trim();
			log( "Loading config from file " + configFilePath + " per the " + CONFIG_FILE_PROPERTY + " system property."); 
		} else {
			// If config_file system property is not set, determine configuration file as usual: based on default_path or current directory.
			String defaultPath = System.getProperty( DEFAULT_PATH_PROPERTY );

			File defaultFile = null;

			if( defaultPath == null || defaultPath.length() == 0 ) {
				// look in current working directory
				defaultFile = new File( iniFilename);
			}
			else {
				// use default path
				defaultFile = new File( defaultPath.trim(), iniFilename);
			}            

			if ( defaultFile.exists() ) { // look in provided path
				result = defaultFile.getAbsolutePath();
				// Only a null property gives the current-directory message. An empty default_path
				// still reports the property.
				String informationString = (defaultPath != null) ? "default_path system property" : " default (currency directory)";	
				log( "Loading config from file " + defaultFile.getPath() + " per the " + informationString);
			}
			else { // Look in classpath
				URL url = IniFileLoader.class.getClassLoader().getResource( iniFilename );
				if( url == null ) {
					throw new IOException( "Unable to find the configure file " + iniFilename );
				}   
				// URL.getFile keeps percent-escapes, so a classpath path with spaces may not open
				// as a file. In that case the retry in getInputStream covers it.
				result = url.getFile().trim();
				log( "Loading config " + iniFilename + " from classpath:" + url.getPath()); 
			}
		}
	                
		return result;
	}

	/**
	 * Check for and return the absolute file name, or the classpath URL, for the
	 * requested ini file, if present.
	 * But does not check the config_file config location.
	 */
	public static String getAbsoluteFileName_NoConfigLocation(String iniFilename)throws IOException
	{
		// Determine the configuration file based on default_path or current directory.
		String defaultPath = System.getProperty( DEFAULT_PATH_PROPERTY );
		File defaultFile = null;                         

		if( defaultPath == null || defaultPath.length() == 0 ) {
			// look in current working directory
			defaultFile = new File( iniFilename );
		}
		else {
			// use default path
			defaultFile = new File( defaultPath.trim(), iniFilename );
		}

		String resultURI = null;
		if ( defaultFile.exists() ) { // look in provided path
			resultURI = defaultFile.getAbsolutePath();
		}
		else { // Look in classpath
			URL url = IniFileLoader.class.getClassLoader().getResource( iniFilename );
			if( url == null ) {
				throw new IOException( "Unable to find the configure file " + iniFilename );
			}
			// Unlike getAbsoluteFileName, this returns the full URL string, not just its file
			// part.
			resultURI = url.toString();
		}
		
		return resultURI;
	}

	/**
	 * Opens a reader on the requested ini file, if present.
	 * But does not check the config_file config location.
	 */
	public static BufferedReader getAbsoluteFileName_NoConfig( String iniFilename ) throws IOException 
	{
		// The caller owns the returned reader and must close it.
		BufferedReader result = null;        
		// Determine the configuration file based on default_path or current directory.
		String defaultPath = System.getProperty( DEFAULT_PATH_PROPERTY );
		File defaultFile = null;                         

		if( defaultPath == null || defaultPath.length() == 0 ) {
			// look in current working directory
			defaultFile = new File( iniFilename );
		}
		else {
			// use default path
			defaultFile = new File( defaultPath.trim(), iniFilename );
		}
		if ( defaultFile.exists() ) { // look in provided path
			String absoluteFilename = defaultFile.getAbsolutePath();
			FileInputStream fileStream = new FileInputStream( absoluteFilename );
			InputStreamReader fileReader = new InputStreamReader( fileStream );
			result = new BufferedReader( fileReader );                   
			String informationString = (defaultPath != null) ? "default_path system property" : " default (currency directory)";
			log("Loading config from file " + defaultFile.getPath() + " per the " + informationString);
		}
		else { // Look in classpath
			ClassLoader loader = IniFileLoader.class.getClassLoader();
			// getClassLoader returns null for classes loaded by the bootstrap loader, so the
			// system loader is used instead.
			if (null==loader)
				loader = ClassLoader.getSystemClassLoader();
			if (null==loader) {
				throw new IOException("Unable to acquire a ClassLoader to load the file, "+iniFilename);
			}
			URL url = loader.getResource(iniFilename);
			if( url == null ) {
				throw new IOException( "Unable to find the configure file " + iniFilename );
			}
			InputStream inputStream = url.openStream();
			InputStreamReader fileReader = new InputStreamReader( inputStream );
			result = new BufferedReader( fileReader );   
			log("Loading config " + iniFilename + " from classpath:" + url.getPath()); 
		}
		return result;
	}
	
	/**
	 * Opens the ini file at the given path, falling back to a classpath look-up
	 * of the file name; returns null if neither is found.
	 */
	public static InputStream getInputStream(String iniFilename, String iniPathname) throws IOException {
		InputStream retInputStream = null;
		
		FileInputStream iniFileInputStream = null;
		try
		{
			// Throws NullPointerException when iniPathname is null.
			iniFileInputStream = new FileInputStream( iniPathname );
			retInputStream = iniFileInputStream;
		}
		catch(FileNotFoundException e)
		{
			StringBuffer aStringBuffer = new StringBuffer(286);
			aStringBuffer.append("Loading ");
			aStringBuffer.append(iniFilename);
			aStringBuffer.append(" from classpath using classLoader.getResourceAsStream");

			// Finally, try looking in the classpath for the ini file
			log( aStringBuffer.toString());
			// Returns null when the resource is absent, so load then fails when building the
			// reader.
			retInputStream = IniFileLoader.class.getClassLoader().getResourceAsStream( iniFilename );
		}     
		return retInputStream;
	}      

	private static void log( String message ) 
	{                        
		// Messages are dropped unless application-level logging is on.
		if( sE1Logger != null && sE1Logger.isApp() ) {
			sE1Logger.app( LogUtils.SYS_BASE, message, null, null, null );
		}
	}
	
	/**
	 * Check if "path" is an absolute path, otherwise use the default_path property value as the location.  
	 */
	public static File resolve(String path) {
		File f = new File(path);
		if (! f.isAbsolute()) {
			String defaultPath = IniFileLoader.getDefaultPath();
			// When default_path is unset the parent is null, so the path resolves against the
			// working directory.
			f = new File(defaultPath, path);
		}
		return f;
	}
	
}
