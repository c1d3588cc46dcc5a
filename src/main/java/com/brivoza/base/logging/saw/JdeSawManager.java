package com.brivoza.base.logging.saw;

import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Vector;

/**
 * Singleton with static helpers to manage the jdelog configuration
 * and the lists of uploaded and backed up log files.
 */
public class JdeSawManager 
{
    private static final String[] loggingLevels = {"DEBUG", "APP","WARN", "SEVERE"};
    
    /**
     * instance of logging manager.
     */
    private static JdeSawManager theManager = new JdeSawManager();
    
    /**
     * List of file to upload.
     */
    private static Hashtable sUploadedFiles = new Hashtable();
    
    
    private static Hashtable sBackupFiles = new Hashtable();
    
    /**
     * Private constructoir to enforce singleton.
     */
    private JdeSawManager()
    {
        super();
    }
    
    /**
     * get instance of manager.
     * @return a singleton JdeSawManager
     */
    public static JdeSawManager getInstance()
    {
        return theManager;
    }
    /**
     * Gets the path to JDELOG.PROPERTIES.
     * @return The path of jdelog.properties in the directory
     * given by the default_path system property.
     */
    public static String jdeLogGetPropertyPath()
    {
        StringBuffer sb = new StringBuffer();
        // If default_path is unset, the result starts with "null", for example
        // "null/jdelog.properties" on Unix.
        sb.append(System.getProperty("default_path"));
        sb.append(File.separator);
        sb.append("jdelog.properties");
        
        return sb.toString();
    }
    
    /**
     * Clears the known log components and log files and configures
     * the jdelog with the given properties. The properties are not
     * saved to disk.
     */
    public static void jdeLogSetProperty(Properties props)    
    {
        // Both lists are cleared before configure runs, so a failure in configure leaves them
        // empty.
        LogUtils.clearLogComponents();
        LogUtils.clearLogFiles();
        // An exception from configure propagates to the caller. jdeLogReloadProperty turns it into
        // return code 1.
        JdeLog.configure(props);
    }
    
    /**
     * Returns the logging properties POJO. 
     */
    public static Properties jdeLogGetProperties()
    {
        return LogUtils.getProperties();
    }
    
    /**
     * Gets the list of configured log components.
     * @return A Vector containing the names of the components.
     */
    public static Vector jdeLogGetComponentList ()
    {
        return LogUtils.getLogComponents();
    }
    
    /**
     * Returns the currently configured log files.
     * @return A Hashtable of the configured logs.
     */
    public static Hashtable jdeGetLoglist() 
    {
        return LogUtils.getLogFiles();
    }
    
    /**
     * Gets the LOG for a given file name.
     * 
     */
    public JdeLogFile getLogByFilename(String key)
    {
        if( key == null )
        {
            return null; 
        }
        Hashtable ht = jdeGetLoglist();
        // Entries are scanned in Hashtable order, so if several logs share a file name, which one
        // is returned is not fixed. An entry that fails the cast or throws is skipped.
        Iterator it = ht.entrySet().iterator();
        while( it.hasNext() )
        {
            Entry ent;
            try
            {
                ent = (Entry)it.next();
                JdeLogFile log = (JdeLogFile)ent.getValue();
                
                if( log != null && key.equals(log.getFileName()) )
                {
                    return log;                    
                }                
            }catch( Throwable t )
            {
                // ignore continue with next
            }            
        }
        return null;
    }

    public void reloadJdelogProperties() throws IOException 
    {

    	// This re-reads the configuration through JdeLog's no-argument configure. Unlike
    	// jdeLogSetProperty, it does not clear the component and file lists first.
    	JdeLog.configure();
    	
    }
    
    /**
     * Gets the LOG for a given section name.
     * 
     */
    public JdeLogFile getLogByName(String key)
    {
        if( key == null )
        {
            return null; 
        }
        Hashtable ht = jdeGetLoglist();
        Iterator it = ht.keySet().iterator();
        while( it.hasNext() )
        {
            try
            {
                Object objLogKey = it.next();
                // Each key is looked up again in a fresh getLogFiles() result rather than in ht. A
                // key that is missing there gives null and is skipped.
                JdeLogFile log = (JdeLogFile)LogUtils.getLogFiles().get(objLogKey);
                if( log != null && key.equals(log.getSection()) )
                {
                    return log;
                }                
            }catch( Throwable t )
            {
                // ignore continue with next
            }            
        }
        return null;
    }
    
      
    /**
     * Reconfigures the jdelog with the given properties. 
     * @return 0 if successful
     * return 1 if not successful 
     */
    public static int jdeLogReloadProperty(Properties p )
    {
         int rc = 0;
        try 
        {
            jdeLogSetProperty(p);           
        }  catch (Exception e) 
        {
            // A failure is reported only on stdout and through the return code. The exception
            // itself is not rethrown.
            System.out.println("Property Reload Failed"+ e.getMessage());
            rc = 1;
        }
         return rc;
    }
    /**
       * Saves a property set to the JDELOG properties file.
       * @return 0 if successful
       * return 1 if not successful 
       */
    public static int jdeLogSaveProperty(Properties p )
    {
         int rc = 0; 
        try 
        {
            // This writes to default_path/jdelog.properties. It does not reconfigure the running
            // log.
            LogUtils.jdeSaveProperties(p,jdeLogGetPropertyPath());           
        }  catch (Exception e) 
        {
            System.out.println("Property Reload Failed"+ e.getMessage());
            rc = 1;
        }
         return rc;
    }
    
    public static void addToUploadFileList(JdeLogFile f)
    {
        // Entries are keyed by file name, so adding a second file with the same name replaces the
        // first. A null file name throws from Hashtable.
        sUploadedFiles.put(f.getFileName(), f);
    }
    
    public static void removeFromUploadFileList(String f)
    {
        sUploadedFiles.remove(f);
    }
    
    public static void addToBackupFileList(JdeLogFile f)
    {
        sBackupFiles.put(f.getFileName(), f);
    }

    public static Hashtable getSUploadedFiles() {
        return sUploadedFiles;
    }

    /**
     * This replaces the shared list outright. Callers holding the old table from the getter keep
     * seeing the old contents.
     */
    public static void setSUploadedFiles(Hashtable uploadedFiles) {
        sUploadedFiles = uploadedFiles;
    }

    public static Hashtable getSBackupFiles() {
        return sBackupFiles;
    }

    public static void setSBackupFiles(Hashtable backupFiles) {
        sBackupFiles = backupFiles;
    }

	public static String[] getLoggingLevels() {
		// The array itself is returned, so a caller's writes change the levels seen by every other
		// caller.
		return loggingLevels;
	}


    
}
