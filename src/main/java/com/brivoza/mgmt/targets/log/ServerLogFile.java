package com.brivoza.mgmt.targets.log;

import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.Server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;

/**
 * This object represents a runtime metric designed to track log files for a server instance.
 * <p>
 * An instance of this object should be created for each log file being maintained by a server.
 * This object implements the MBeanRegistration interface so that it can provide its own object name.
 */
public class ServerLogFile implements MBeanRegistration
{
    private Charset    charset            = null;
    /**
     * Matches one line including its terminator, with an optional CR before the LF. A final line
     * with no newline is never matched, so "a\nb\n" gives 2 matches but "a\nb" gives 1.
     */
    private final static Pattern linePattern = Pattern.compile(".*\r?\n");

    //Local handle to our logger
    private final static Logger logger = Logger.getLogger(ServerLogFile.class.getName());
    
    // A handle to the MBean server that we are on
    private MBeanServer mBeanServer = null;
    
    // The object name we have been registered using
    ObjectName objectName = null;
    
    // The File object backing this log file object
    private File logFile = null;
        
    // The instance name of the server that we are a log for
    private String instanceName = null;
    
    // The target type of the server that we are a log for
    private String targetType = null;

    // Attributes to keep track of the last time we read and pattern-matched a specific log
    private long lastLogCount=0;
    private long lastTimeStamp=0;
    private long lastFileSize=0;
    
    // How many logs the system will support, can be over-ridden by agent property
    private static int logFileLimit=500;
    public static  int defaultLogFileLimit=500;
        
    /**
     * Constructor.
     * 
     * @param instanceName The descriptive instance name of the owning server
     * @param targetType The server's target type
     * @param filename The log file to back this object
     * 
     * @exception FileNotFoundException if the specified filename cannot be found
     */
    public ServerLogFile(String instanceName, String targetType, String filename) throws FileNotFoundException
    {
        logger.log(Level.FINE,"Creating a server log file object for instance {0}:{1} using filename {2}",new Object[] {instanceName,targetType,filename});
        
        //Set the instances attributes
        this.instanceName = instanceName;
        this.targetType   = targetType;
        
        logFile = new File(filename);
        
        // If this is an os400 agent and an enterprise server, read the log
        // using the native EBCDIC character set.
        if (("os400".equals(E1Agent.getAgent().getPlatform())) && ("entserver".equals(targetType)))
        {
            setCharset("IBM1047");
        } 
        else 
        {
            setCharset("ISO-8859-15");
        }
        
        // Checked after the charset is set. A missing path or a directory rejects the object
        // before it can be registered.
        if ((logFile.exists() == false) || (logFile.isDirectory()))
        {
            throw new FileNotFoundException("The specified log file '" + filename + "' does not exist.");
        }        
    }

    /**
     * Constructor.
     * 
     * @param filename The log file to back this object
     * 
     * @exception FileNotFoundException if the specified filename cannot be found
     */
    public ServerLogFile(String filename) throws FileNotFoundException
	{
        logger.log(Level.FINE,"Creating a server log file object for filename {0}",filename);
        
        logFile = new File(filename);
        
        // Unlike the four-argument constructor, every file on os400 is read as IBM1047 here,
        // whatever the target type.
        if ("os400".equals(E1Agent.getAgent().getPlatform()))
        {
            setCharset("IBM1047");
        } 
        else 
        {
            setCharset("ISO-8859-15");
        }
                
        //If we cannot tag the file, the we should not attempt to put it under
        // management.
        if ((logFile.exists() == false) || (logFile.isDirectory()))
        {
            throw new FileNotFoundException("The specified log file '" + filename + "' does not exist.");
        }        
	}
    

	/**
     * Returns the absolute filename for this log.
     * 
     * @return the absolute filename
     */
    public String getFilename()
    {
        return logFile.getAbsolutePath();
    }
	
    /**
     * Returns the current size of this log in bytes.
     * 
     * @return the current size
     */
    public long getSize()
    {
        return logFile.length();
    }
    
    /**
     * Returns the last time when the file was modified on the file system.
     * <p>
     * The return value is in milliseconds since January 1, 1970.
     * 
     * @return the last modified time
     */
    public long getLastModified()
    {
        return logFile.lastModified();
    }
    
    /**
     * Sends this log file to a specified URL using a HTTP POST.
     * 
     * @param url The URL to send this file to
     * 
     * @return The result of the operation, the HTTP status code is returned when appropriate
     * @exception IOException if  errors occur while writing the file data to the output stream
     */
    public int send(String url) throws IOException
    {
        if ((url != null) && (url.length() != 0))
        {        
            HttpClient httpClient = new HttpClient();        
            PostMethod postMethod = new PostMethod(url);
            
            // The entity reads the file only when the request body is written, so the file is read
            // during executeMethod.
            postMethod.setRequestEntity(new FileRequestEntity(logFile));
            
            try
            {
                return httpClient.executeMethod(postMethod);
            }
            catch (HttpException e)
            {
                logger.log(Level.WARNING,"Unable to open specified component " + url, e);
                // Any transport or protocol failure is reported as 404, not as a status from the
                // server.
                return 404;
            }
            catch (IOException e)
            {
                logger.log(Level.WARNING,"Unable to open specified component " + url, e);
            	return 404;
            }
        } 
        else 
        {
            logger.warning("Unable to download component:  invalid URL specified");
            return 404;
        }
    }    

    /**
     * Sends this log file to a specified URL using a HTTP POST.
     * Only parse the specified log resource - don't send the whole file.
     * 
     * @param url The URL to send this file to
     * @param parseType One of "bmdall", "bmdnozero" or "jade2", selecting which data is extracted from the file
     * 
     * @return The result of the operation, the HTTP status code is returned when appropriate
     * @exception IOException if  errors occur while writing the file data to the output stream
     */
    public int send(String url, String parseType) throws IOException
    {
        if ((url != null) && (url.length() != 0))
        {        
            HttpClient httpClient = new HttpClient();        
            PostMethod postMethod = new PostMethod(url);
            
            // An unknown parseType is not rejected here; the entity logs it and writes no body.
            postMethod.setRequestEntity(new FileRequestParseEntity(logFile, parseType));
            
            try
            {
                return httpClient.executeMethod(postMethod);
            }
            catch (HttpException e)
            {
                logger.log(Level.WARNING,"Unable to open specified component " + url, e);
                return 404;
            }
            catch (IOException e)
            {
                logger.log(Level.WARNING,"Unable to open specified component " + url, e);
            	return 404;
            }
        } 
        else 
        {
            logger.warning("Unable to download component:  invalid URL specified");
            return 404;
        }
    }    
    
    /**
     * Sends this log file to a specified URL using a HTTP POST.
     *  filtering it through grep for the specified pattern.
     *  
     *  The filter may return only the matching data
     *  or only the non matching data
     * 
     * @param url The URL to send this file to
     * @param startLine Skip over all lines until this line number
     * @param stopLine Stop looking for lines after this line number
     * @param pattern This is the regex pattern to search the log file using
     * @param returnMatch if true return a line only if the pattern is matched
     * 
     * @return The result of the operation, the HTTP status code is returned when appropriate
     * @exception IOException if  errors occur while writing the file data to the output stream
     */
    public int send(String url, String pattern, boolean returnMatch, long startLine, long stopLine) throws IOException
    {
        if ((url != null) && (url.length() != 0))
        {        
            HttpClient httpClient = new HttpClient();        
            PostMethod postMethod = new PostMethod(url);
            
            // startLine and stopLine are 1-based and inclusive, counted on the file's own lines.
            postMethod.setRequestEntity(new FileRequestGrepEntity(logFile, pattern, returnMatch, startLine, stopLine));
            
            try
            {
                return httpClient.executeMethod(postMethod);
            }
            catch (HttpException e)
            {
                logger.log(Level.WARNING,"Unable to open specified component " + url, e);
                return 404;
            }
            catch (IOException e)
            {
                logger.log(Level.WARNING,"Unable to open specified component " + url, e);
            	return 404;
            }
        } 
        else 
        {
            logger.warning("Unable to download component:  invalid URL specified");
            return 404;
        }
    }    
    
    /**
     * Returns the JMX object name for this object once it has been registered or null if it 
     * has not yet been registered.
     * 
     * @return The object name or null if it has not yet been determined
     */
    public ObjectName getObjectName()
    {
        return objectName;
    }
    
    /**
     * Deletes this log file from the file system.
     * 
     * @return true once the log file is gone
     * @exception IOException if errors occur while deleting this log file
     */
    public boolean delete() throws IOException
    {
        if (logFile == null) throw new IllegalStateException("The delete method may not be invoked on a null FILE object.");
        
        logger.log(Level.INFO,"Deleting the log file '" + logFile.getAbsolutePath() + "'.");
        
        boolean result = logFile.delete();
        
        //If the operation returns false and the file still exists,
        // then that is an error.  However, if the file does not exist
        // then it was not deleted and that is ok.
        if ((result == false) && (logFile.exists()))
        {
            throw new IOException("Unable to delete the log file '" + logFile.getAbsolutePath() + "'.  The file may be in use by another process or application.");
        }
        
        logger.log(Level.FINE,"Successfully deleted the log file '" + logFile.getAbsolutePath() + "'.");
        
        //Unregister THIS object, no further operations can be invoked on us
        Server.getServer().unregisterComponent(objectName);
        
        return true;
    }
    
    /**
     * Removes all entries in this log file leaving a zero length file on the system.
     * 
     * @exception IOException if errors occur while truncating this log file
     */
    public void truncate() throws IOException
    {
        logger.log(Level.INFO,"Truncating the log file '" + logFile.getAbsolutePath() + "'.");
        
        if (logFile.exists() == false)
        {
            logger.log(Level.FINE,"Unable to truncate the log file '" + logFile.getAbsolutePath() + "', it does not exist.");
            return;
        }
                
        // Opening a FileOutputStream on the file already truncates it; the channel truncate then
        // sets size 0 explicitly.
        FileOutputStream fileOutputStream = null;
        FileChannel      fileChannel      = null;
        
        try
        {
	        fileOutputStream = new FileOutputStream(logFile);	        
	        fileChannel      = fileOutputStream.getChannel();
	        
	        //Truncate to zero meaning that all entries are removed and the size is zero
	        fileChannel.truncate(0);
        
	        logger.log(Level.FINE,"Successfully truncated the log file '" + logFile.getAbsolutePath() + "'.");
        
            fileChannel.close();
            fileOutputStream.close();
        }
        catch (IOException e)
        {
	        logger.log(Level.WARNING,"Unable to truncate the log file '" + logFile.getAbsolutePath() + "'.",e);
            // The IOException is rethrown unchecked, so callers see a RuntimeException rather than
            // the declared IOException.
            throw new RuntimeException("Unable to truncate the log file '" + logFile.getAbsolutePath() + "'." ,e);
        }
    }
    
    //@see MBeanRegistration#preRegister(MBeanServer, ObjectName)
    public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception 
    {
        mBeanServer = server;
        
        Hashtable     keyPropertyList = null;
        
        if (name != null)
        {
            keyPropertyList = name.getKeyPropertyList();
        }
        else
        {
            keyPropertyList = new Hashtable();
        }

        //If a valid instance name has been specified, then add it if a key
        // property has not already been provided for it.
        if (instanceName != null)
        {
            // Key properties supplied in the requested name are kept; the instance values only
            // fill keys that are missing.
            if (keyPropertyList.get("instanceName") == null)
            {
                keyPropertyList.put("instanceName",instanceName);
            }
            
            if (keyPropertyList.get("targetType") == null)
            {
                keyPropertyList.put("targetType",targetType);
            }
        }

        keyPropertyList.put("metricName","logFile");
        keyPropertyList.put("metricType","runtime");
        // Quoted because absolute paths can hold ':', ',', '=' or '*', which are not allowed
        // unquoted in an ObjectName value.
        keyPropertyList.put("filename",ObjectName.quote(logFile.getAbsolutePath()));
        
        //If the domain has not been specified, then use the default of 'jde' for our components
        objectName = ObjectName.getInstance((name != null) ? name.getDomain(): "jde",keyPropertyList);
        
        return objectName;
    }

    //@see MBeanRegistration#postRegister(Boolean)
    public void postRegister(Boolean registrationDone) 
    {        
    }

    //@see MBeanRegistration#preDeregister()
    public void preDeregister() 
    {    
    }

    //@see MBeanRegistration#postDeregister()
    public void postDeregister() 
    {
        // After deregistration logFile is null. getShortFileName then returns null; the other
        // methods need logFile.
        objectName = null;
        logFile = null;
        instanceName = null;
        targetType = null;
    }
    
    /**
     * Discovers all log files within the specified directory according to the provided 
     * filename filter.  Log files are automatically registered as server runtime metrics.
     * 
     * @param instanceName The descriptive instance name of the owning server
     * @param targetType The server's target type
     * @param pathName The directory to traverse
     * @param filter The filename filter to apply
     * @param recurse Recursion flag; subdirectories are always searched
     * 
     * @return The number of log files registered
     */
    public static int discoverLogs(String instanceName, String targetType, String pathName, FilenameFilter filter, boolean recurse)
    {
        return ServerLogFile.discoverLogs(instanceName,targetType,null,new String[] {pathName},filter,recurse);
    }

    /**
     * Discovers all log files within the specified directory according to the provided 
     * filename filter.  Log files are automatically registered as server tracking helpers.
     * 
     * @param instanceName The descriptive instance name of the owning server
     * @param targetType The server's target type
     * @param extraProperties A list of additional properties to add to the MBean name
     * @param pathName The directory to traverse
     * @param filter The filename filter to apply
     * @param recurse Recursion flag; subdirectories are always searched
     * 
     * @return The number of log files registered
     */
    public static int discoverLogs(String instanceName, String targetType, Hashtable extraProperties, String pathName, FilenameFilter filter, boolean recurse)
    {
        return ServerLogFile.discoverLogs(instanceName,targetType,extraProperties,new String[] {pathName},filter,recurse);
    }
    
    /**
     * Discovers all log files within the specified directories according to the provided 
     * filename filter.  Log files are automatically registered as server tracking helpers.
     * 
     * @param instanceName The descriptive instance name of the owning server
     * @param targetType The server's target type
     * @param extraProperties A list of additional properties to add to the MBean name
     * @param pathName The directories to traverse
     * @param filter The filename filter to apply
     * @param recurse Recursion flag; subdirectories are always searched
     * 
     * @return The number of log files registered
     */
    public static int discoverLogs(String instanceName, String targetType, Hashtable extraProperties, String[] pathName, FilenameFilter filter, boolean recurse)
    {
    	
    	//First, check to see if the log file limit has been overriden
    	try { 
    		// The limit is static, so it applies to every discovery. A missing or non-numeric
    		// property throws and is ignored, which leaves the previous limit in place.
    		logFileLimit = Integer.valueOf(E1Agent.getAgent().getAgentProperty("max.log.files"));
    		// Zero or negative values fall back to the default instead of registering nothing.
    		if (logFileLimit<1) { logFileLimit = defaultLogFileLimit; }
    		logger.finest("Setting log file limit to "+logFileLimit);
    	} catch (Exception ex) { }

    	//Discover all the log files in the filesystem
    	HashMap<String, Long> resultMap = new HashMap<String, Long>();
    	resultMap=findAllLogs(instanceName,pathName,filter,recurse);
        // Counted before registerLogs trims to the limit, so the return value can be larger than
        // the number registered.
        int result = resultMap.size(); 
        
        //Now register these with JMX if they don't already exist
    	registerLogs(resultMap,instanceName,targetType,extraProperties);
        
        return result;    	
    }
    
    /**
     * finds all the log files per the discoverLogs configuration 
     * 
     * @param instanceName The descriptive instance name of the owning server
     * @param pathNames The directories to traverse
     * @param filter The filename filter to apply
     * @param recurse Recursion flag; subdirectories are always searched
     * 
     * @return The list of all the log files which matched
     */
    private static HashMap<String, Long> findAllLogs(String instanceName, String[] pathNames, FilenameFilter filter, boolean recurse)
    {
        File[]           fileList  = null;
        File             fileObject = null;
        HashMap<String, Long> fileMap = new HashMap<String, Long>();
        
        for (int i = 0; i < pathNames.length; i ++)
        {        	
            fileList = null;
            fileObject = new File(pathNames[i]);
            
            //Add in files we may have
            if ((fileObject.isDirectory() == false) && (fileObject.canRead()))
            {
            	fileMap.put(fileObject.getAbsolutePath(), new Long(fileObject.lastModified()));
            }
            
            if ((fileObject.isDirectory()) && (fileObject.canRead()))
            {
                if (filter != null)
                {
                    // Subdirectories are reached only if the filter accepts them, because the
                    // listing is filtered.
                    fileList = fileObject.listFiles(filter);
                }
                else
                {
                    fileList = fileObject.listFiles();
                }
            }
    
            if (fileList != null)
            {                
                for (int x = 0; x < fileList.length; x ++)
                {
                    if (fileList[x].isDirectory())
                    {
                        // Recurses into every listed directory whatever the recurse flag says.
                        // Results are merged by absolute path, so a file is kept once.
                        fileMap.putAll(findAllLogs(instanceName, new String[] { fileList[x].getAbsolutePath() }, filter, recurse));
                    }
                    else
                    {
                    	fileMap.put(fileList[x].getAbsolutePath(), new Long(fileList[x].lastModified()));
                    }
                }
                        
            }
        
        }
        
        logger.finest("Found "+fileMap.size()+" logs for instance '"+instanceName+"'.");
        
        //Return the list of files back to the caller.
        return fileMap;    	
    }
    
    /*
     * Given a unordered list of log files, sort them by timestamp, newest first, and then register
     * the first logFileLimit of them.    
     */
    private static void registerLogs(HashMap<String, Long> fileMap, String instanceName, String targetType, Hashtable extraProperties) {
        Hashtable   objectProperties = null;
    	
        //Get a list of the logs that may already be registered.
        //Compare that to the list of logs registered
        //  If already registered, then do nothing.
        //  If not registered, then register it
        //Look for registered mbeans
        HashSet<String> oldLogs = new HashSet<String>();
    	// Any failure while listing current registrations is ignored. oldLogs then stays empty,
    	// and every file within the limit goes to registration again.
    	try {
	    	MBeanServer server = Server.getServer().getMBeanServer();
	    	String query = "jde:metricName=logFile,instanceName="+instanceName;
	    	if (extraProperties != null) {
	    		Iterator<Object> keys = extraProperties.keySet().iterator();
	    		while (keys.hasNext()) { Object next = keys.next();
	    			// Each extra property becomes part of the query pattern, so only logs
	    			// registered with the same extra properties are matched.
	    			query += "," + next.toString() + "=" +extraProperties.get(next).toString(); }
	    	}
	    	// The trailing wildcard matches the remaining key properties, such as targetType and
	    	// filename.
	    	query +=",*";  // all files from this instance
	    	ObjectName logFiles = ObjectName.getInstance(query);
	        Set<ObjectName> curLogs = server.queryNames(logFiles, null);
	        for (ObjectName log : curLogs) {
	    		// The attribute value is compared with fileMap keys, which are absolute paths.
	    		String filename = (String) server.getAttribute(log, "filename");
	    		oldLogs.add(filename);
	    	}	        
    	} catch (Throwable t) {}
    	
    	//Sort the new list of logs by timestamp, newest first
    	TreeSet<Map.Entry<String, Long>> timeSorted=new TreeSet<Map.Entry<String, Long>>(new Comparator(){
    		public int compare(Object obj1, Object obj2) {
    			//Sort by file timestamp first
    			int result=((Comparable)(((Map.Entry)obj2).getValue())).compareTo(((Map.Entry)obj1).getValue());
    			if (result!=0) 
    				return result;
    			//Then sort by filename
    			result=((Comparable)(((Map.Entry)obj2).getKey())).compareTo(((Map.Entry)obj1).getKey());
    			return result;
    		}    		
    	});
        // Get a list of the new logs sorted by timestamp
        timeSorted.addAll(fileMap.entrySet());
    	int count=0;
        for (Map.Entry<String, Long> entry : timeSorted) { 
        	String filename=entry.getKey();
            count++;
            //Don't register if we're over the limit
        	if (count>logFileLimit) {
        		fileMap.remove(filename);
        		continue;
        	}
        	//See if we need to do anything
        	if (oldLogs.contains(filename)) {
        		continue; 
        	}
        	//Now we've got something new to register
            try { 
                Hashtable     keyPropertyList;
                
                keyPropertyList = new Hashtable();
                
                keyPropertyList.put("instanceName",instanceName);
                keyPropertyList.put("targetType",targetType);
                
                //Add in any additional properties provided by the caller
                if (extraProperties != null)
                {
                    keyPropertyList.putAll(extraProperties);
                }
                
                Server.getServer().registerRuntimeMetric(new ServerLogFile(instanceName,targetType,filename),keyPropertyList,"logFile");
                
            } catch (Exception e) {
                logger.log(Level.WARNING,"Unable to create log file management object for '" + filename + "'",e);
            }	    	
        }
    	//Unregister the logs which are registered, but aren't in our timestamp based list.
    	Iterator <String> oldIterator = oldLogs.iterator();
    	while (oldIterator.hasNext()) {
    		String filename=oldIterator.next();
    		// Still within the newest set, so it stays registered.
    		if (fileMap.containsKey(filename)) { continue; }
    		try {
                objectProperties = new Hashtable();
                
                //If a valid instance name has been specified, then add it if a key
                // property has not already been provided for it.
                if (instanceName != null)
                {
                    if (objectProperties.get("instanceName") == null)
                    {
                        objectProperties.put("instanceName",instanceName);
                    }
                    
                    if (objectProperties.get("targetType") == null)
                    {
                        objectProperties.put("targetType", targetType);
                    }
                }
                
                objectProperties.put("metricName", "logFile");
                objectProperties.put("metricType","runtime");
                
                //Add in any additional properties provided by the caller
                if (extraProperties != null)
                {
                    objectProperties.putAll(extraProperties);
                }
                
                // The filename is quoted the same way as in preRegister, so the rebuilt name
                // equals the registered one.
                objectProperties.put("filename",ObjectName.quote(filename));
                
                // The domain is fixed to "jde", matching the query above. Beans registered under
                // another domain are not found here.
                ObjectName objectName = ObjectName.getInstance("jde",objectProperties);
                
                // A failure, such as the bean already being gone, is ignored.
                Server.getServer().getMBeanServer().unregisterMBean(objectName);
    		} catch (Throwable t) {}
    	} 
    }

    /**
     * Sets the instance name of the server that owns this log file.
     * 
     * @param instanceName The descriptive instance name of the server.
     */
    public void setInstanceName(String instanceName) 
    {
        this.instanceName = instanceName;
    }

    /**
     * Gets the instance name of the server that owns this log file.
     * 
     * @return The instance name of the server.
     */
    public String getInstanceName() 
    {
        return instanceName;
    }
    
	   
    /**
     * Sets the target type of the server that owns this log file.
     * 
     * @param targetType The target type of the server.
     */
    public void setTargetType(String targetType) 
    {
        this.targetType = targetType;
    }

    /**
     * Gets the target type of the server that owns this log file.
     * 
     * @return The target type of the server.
     */
    public String getTargetType() 
    {
        return targetType;
    }
    

    /*
     * Performs a BSD style 16-bit checksum (rotate right, then add each byte).
     * The result is a positive unsigned 16-bit value.
     */
	private static int sum(ByteBuffer bb) {
	  int x = 0;
	  while (bb.hasRemaining()) {           // While bytes are available
		// rotate the 16-bit value right by one bit
		if (((x) &  (0x01))!=0)
			x = (((x) >> (1)) + ((0x8000) & 0xffff));
		else
			x =  (((x) >>1) );
		// Adds the unsigned byte and keeps 16 bits. For bytes 0x01, 0x02: x=0 rotates to 0, plus 1
		// is 1; then 1 rotates to 0x8000, plus 2 is 0x8002.
		x = (((x + (bb.get() & 0xff)) & 0xffff));
      }
	  return x;
	}

    /**
     *  Create a memory mapped file for speed and compute a checksum on the resulting ByteBuffer
     *  
     * @return The computed checksum for the file.
     * @throws Exception
     * 
     */
    public int getChecksum() throws Exception {        	
    	FileChannel channel = null;
        FileInputStream fileInputStream = null;
    	
        try {
        	fileInputStream = new FileInputStream(logFile);
        	channel = fileInputStream.getChannel();
        	// TODO: handle larger than 2GB files                 	
            int sizeInBytes = (int) channel.size();
            MappedByteBuffer bbuf = channel.map(FileChannel.MapMode.READ_ONLY, 0,sizeInBytes);            
            int CheckSum=sum(bbuf);
            channel.close();
            return CheckSum;
        } catch (Throwable t) { 
            final String message = "Unable to determine the number of lines in the log file '"+logFile.getAbsolutePath()+"'.";
            logger.log(Level.WARNING,message,t);
            throw new Exception(message,t);
        } finally { 
        	if (channel!=null)
				try { channel.close(); } catch (Throwable t) { }
        }
    }

    /**
     *  determine the BMD trace level
     *  
     * @return The BMD trace level, 0 if none was found in the first 1000 lines, or -1 if unknown
     * @throws Exception
     * 
     */
    public int getBmdLevel () throws Exception {        	
        int     bmdLevel = -1;
        int     numLines = 0;
        
       try {
          // Scans at most 1000 lines. It returns 0 if the file ended sooner with no BMD
          // information, and -1 if 1000 lines passed without any.
          BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(logFile),charset));

          try {
	            String line = reader.readLine();
	            while (line != null) {
	            	if ((line.indexOf("BMD") != -1)) {
	            		// Newer log format
                        if ((line.indexOf("BMD ON") != -1)) {
                    		// Newer format: the digit right after " level " (7 characters) is the
                    		// level. "BMD ON level 2" gives 2.
                    		int levelIndex = line.indexOf(" level ");
                    		if (levelIndex != -1) {
                    			String levelString = line.substring(levelIndex+7);
                    			try {
                    				bmdLevel = Integer.parseInt(levelString.substring(0, 1));
                    			} catch (Throwable t) {};
                    			if ((bmdLevel < 1) && (bmdLevel > 3)) {
                    				bmdLevel = -1;
                    			}
                    		}
                        } else if ((line.indexOf("BMD OFF") != -1)) {
                			// An explicit "BMD OFF" line sets level 0 and ends the scan.
                			bmdLevel = 0;                        	
                        }
                            	
                        // Older E1 style
                        if (bmdLevel == -1) {
	                        // Older format: the digit after "BMD level " (10 characters) is read.
	                        int levelIndex = line.indexOf("BMD level ");
	                		if (levelIndex != -1) {
	                			String levelString = line.substring(levelIndex+10);
	                			try {
	                				bmdLevel = Integer.parseInt(levelString.substring(0, 1));
	                			} catch (Throwable t) {};
	                			if ((bmdLevel < 1) && (bmdLevel > 3)) {
	                				bmdLevel = -1;
	                			}
	                		}
                        }

                        if (bmdLevel == -1) {
                        	// Otherwise the level is taken from the first data line tag, such as
                        	// "BMD2 cpu".
                        	if ((line.indexOf("BMD1 cpu") != -1)) {
                        		bmdLevel = 1;
                        	} else if ((line.indexOf("BMD2 cpu") != -1)) {
                        		bmdLevel = 2;
                        	} else if ((line.indexOf("BMD3 cpu") != -1)) {
                        		bmdLevel = 3;
                        	} 
                        }
                        
	                    if (bmdLevel != -1)	   			
                    		break;
	            	}

                	// Lines are counted whether or not they mention BMD, so the limit bounds the
                	// scan on any file.
                	if (++numLines >= 1000) // Give up if we've read too many lines
                		break;
	            	 line = reader.readLine();
	            }
          	  // Newer log format, but no BMD info was found.
              // BMD info should be at the top of the file
              if ((bmdLevel == -1) && (numLines < 1000))  // Stop after some number of lines
            	  bmdLevel =0;
          } finally {
            reader.close();
          }
          
        } catch (Throwable t) { 
        	// Read errors are logged, not thrown; the caller gets whatever level was set so far,
        	// usually -1.
        	logger.log(Level.WARNING,"Error in ServerLogFile.getBmdlevel() file "+logFile.getName()+": "+t.getMessage());
        }
        return bmdLevel;
    }
    
    /**
     * Gets the current number of lines in this log.
     * 
     * @return The log line count
     * @exception Exception if errors return the expected data
     */
    public long getLineCount() throws Exception
    {
    	
    	
    	//If the previous log count  is still good, then just return it
    	if ((logFile.lastModified() == lastTimeStamp) && (logFile.length() == lastFileSize)) 
    	{ return lastLogCount; }
    	
        long lineCount = 0;
    	
        // IBM1047 encoded files and jdedebug logs are read line by line,
        // all other files are memory mapped and matched line by line.
    	if ((getCharset().indexOf("1047") != -1) ||
    	    (logFile.getName().toLowerCase().indexOf("jdedebug") !=-1)) 
    	{         
	        try {
	          BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(logFile),charset));
	
	          try {
	            String line = reader.readLine();
	            while (line != null) { 
	              ++lineCount;
	              line = reader.readLine();
	            }
	          } finally {
	            reader.close();
	          }
	        } catch (Throwable t) { 
	            final String message = "Unable to determine the number of lines in the log file '"+logFile.getAbsolutePath()+"'.";
	            logger.log(Level.WARNING,message,t);
	            throw new Exception(message,t);
	        }
    	} else {
	    	FileChannel channel = null;
	        FileInputStream fileInputStream = null;
	    	
	        try {
	        	fileInputStream = new FileInputStream(logFile);
	        	channel = fileInputStream.getChannel();
	        	// TODO: handle larger than 2GB files                 	
	            int sizeInBytes = (int) channel.size();
	            MappedByteBuffer bbuf = channel.map(FileChannel.MapMode.READ_ONLY, 0,sizeInBytes);	            
	            // Use a line Matcher on the decoded buffer instead of creating a String per line.
	            Matcher linePatternMatcher = linePattern.matcher(charset.newDecoder().decode(bbuf));
	            while (linePatternMatcher.find()) {
	                ++lineCount;	            	
	            }
	            channel.close();
	        } catch (Throwable t) { 
	            final String message = "Unable to determine the number of lines in the log file '"+logFile.getAbsolutePath()+"'.";
	            logger.log(Level.WARNING,message,t);
	            throw new Exception(message,t);
	        } finally { 
	        	if (channel!=null)
					try { channel.close(); } catch (Throwable t) { }
	        	if (fileInputStream!=null)
	        		try { fileInputStream.close(); } catch (Throwable t) { }
	        }
    	}
    	//Remember this calculation for later, saving disc access
    	lastLogCount=lineCount;
    	// Time and length are read after counting. If the file grew during the count, the next
    	// call sees a different length and recounts.
    	lastTimeStamp=logFile.lastModified();
    	lastFileSize=logFile.length();
    	
        return lastLogCount;
    }
    
    /**
     * Returns the name of the log file that is based on ServerLogFile
     * without the full path name.
     * 
     * @return The log file name or null if it cannot be determined
     */
    public String getShortFileName()
    {
        return (logFile != null) ? logFile.getName() : null;
    }
    
    /**
     * Sets the character encoding used when reading the log file
     * 
     * @param charset the character encoding name
     */
    public void setCharset(String charset) {
    	logger.log(Level.FINE,"Setting the character set for the log file to '" + charset + "'");
    	try {
    		// An unknown charset name leaves the previous charset. In the constructors that
    		// previous value is null.
    		this.charset=Charset.forName(charset);
        	if (objectName!=null)
        		logger.log(Level.FINE,"Character set for '" + logFile.getAbsolutePath() + "' changed to '" + charset + "'.");    		
    	} catch (Throwable t) { 
    		logger.log(Level.FINE,"Unable to change the character set for '" + logFile.getAbsolutePath() + "' to '" + charset + "'.",t);
    	}
    }

    /**
     * Gets the character encoding used when reading the log file
     * 
     * @return The character encoding name 
     */
    public String getCharset() {
    	// The display name of IBM1047 contains "1047", which the line counter and the grep entity
    	// test to pick line-by-line reading.
    	return charset.displayName(); 
    }

    /**
     * Gets a String array of the available character sets for the log file
     * 
     * @return An array of strings
     */    
    public String[] getAvailableCharsets() {
    	return Charset.availableCharsets().keySet().toArray(new String[] {});
    }

    /** Internal class used to provide content for HTTP POST methods for sending log file data.
     * and only pass certain lines through
     */
    public class FileRequestParseEntity implements RequestEntity
    {
        private File file = null;
        private String parseType = null;
        
        /**
         * Constructor
         * 
         * @param file The source file being transferred
         * @param type One of "bmdall", "bmdnozero" or "jade2"; any other value sends nothing
         */
        public FileRequestParseEntity(File file, String type)
        {
            this.file = file;  
            this.parseType = type;
        }
        
        public boolean isRepeatable() 
        {
            // Repeatable because each write reopens the file from the start, so a retried request
            // sends the same content.
            return true;
        }

        public String getContentType() 
        {
            return "application/csv";
        }

        public void writeRequest(OutputStream output) 
        {
        	// validate this param
        	if (!"bmdall".equals(parseType) && !"bmdnozero".equals(parseType) && !"jade2".equals(parseType)) {
        		if (parseType == null) {
        			parseType = "null";
        		}
        		logger.log(Level.WARNING,"Invalid parse type ["+parseType+"] must be one of bmdall, bmdnozero, jade2");
        	}
            try 
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),charset));
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output));
                try
                {
                	if ("bmdall".equals(parseType) || "bmdnozero".equals(parseType))
                		doBmdParse(reader, writer);
                	else if ("jade2".equals(parseType))
                		doJadeParse(reader, writer);
                } finally {
                    // The writer is flushed but not closed, so the HTTP client's output stream
                    // stays open for it to finish.
                    reader.close();
                    writer.flush();
                }
            } catch (Throwable t) {
            	logger.log(Level.WARNING,"Error parsing file "+file.getName()+" parse type "+parseType+": "+t.getMessage());
            }
        }

        private void doBmdParse(BufferedReader reader, BufferedWriter writer) throws IOException {
            int     bmdLevel = -1;
            String  bmdLevelDesc = "No BMD header description found in log file";
            // The first pass finds the level and writes the CSV header. The data pass then starts
            // at probeLine, so the line where the level was found is checked as data too.
            String probeLine = reader.readLine();

            while (probeLine != null) {
            	if ((probeLine.indexOf("BMD") != -1)) {
            		int levelIndex = probeLine.indexOf("BMD level ");
            		if (levelIndex != -1) {
            			String levelString = probeLine.substring(levelIndex+10);
            			try {
            				bmdLevel = Integer.parseInt(levelString.substring(0, 1));
            			} catch (Throwable t) {};

            			// find a description, get the next line
            			if ((bmdLevel >= 1) || (bmdLevel <= 3)) {
            				// Skips the level digit and the two characters after it. Commas become
            				// semicolons so the description stays one CSV column: "2, calls" gives
            				// "calls".
            				bmdLevelDesc = levelString.substring(3).replace(',', ';');
                			// Moves past the header line so the data pass starts after it.
                			probeLine = reader.readLine();            				
            			} else { 
            				bmdLevel = -1;
            			}
            		}

                    if (bmdLevel == -1) {
                    	if ((probeLine.indexOf("BMD1 cpu") != -1)) {
                    		bmdLevel = 1;
                    	} else if ((probeLine.indexOf("BMD2 cpu") != -1)) {
                    		bmdLevel = 2;
                    	} else if ((probeLine.indexOf("BMD3 cpu") != -1)) {
                    		bmdLevel = 3;
                    	} 
                    }
                    
                    if (bmdLevel != -1) {	   			
                        // write out the header generated during parsing
                        String header = "";
                        switch(bmdLevel) {
                         // Level 1 rows have cpu and mem columns only. Levels 2 and 3 add memory
                         // delta and BSFN columns.
                         case 1: header = "seqnum,month/date time_of_day,cpu,mem, \"BMD Level "+bmdLevel+ ": "+bmdLevelDesc+"\""; break;
                         case 2:
                         case 3: header = "seqnum,month/date time_of_day,cpu,mem,delta_mem,BSFN_lev,BSFN_Name, \"BMD Level "+bmdLevel+ ": "+bmdLevelDesc+"\""; break;
                        }
                        writer.write(header);
                        writer.newLine();
                        break;
                    }
            	} // end of level detection

            	probeLine = reader.readLine();
            }
            
            
            // Now we know how much data to return
            boolean includeZero = true;
        	if ("bmdnozero".equals(parseType))
        		includeZero = false;
        	
            int lineCount=0;
            // With no level found this becomes "BMD-1 cpu", which matches no data line, so only
            // the not-found message is written.
            String target = "BMD"+String.valueOf(bmdLevel)+" cpu";
            String line = probeLine;
            while (line != null) { 
            	if ((line.indexOf(target) != -1)) {
    	        	// For "bmdnozero", lines containing " eq " are left out; "bmdall" keeps them.
    	        	if (includeZero || (line.indexOf(" eq ") == -1)) {
    		        	lineCount++;
    		        		        	    	
    	            	// extract dateTime {l961018 133306.172961}
    		        	String[] dateTime = line.split("[ \t]+", 4);
    		        	String datetime;
    		        	if (dateTime.length == 4)
    		        		datetime = dateTime[0]+"/"+dateTime[1]+" "+dateTime[2];
    		        	else
    		        		datetime = "error";
    		        	
    		        	// 8 is the length of "BMDn cpu". The remainder starts with a space, so
    		        	// fields[0] of the split is empty and the data begins at fields[1].
    		        	String cpu = line.substring(line.indexOf(target)+8);
    		        	String data;
    		        	switch (bmdLevel) {
    		        		case 1:
    			        	{
    			        		// extract cpu_type count_only when mem is -1
    			        		// {cpu Clock calls +3738 -1 empty }
    				        	String[] fields = cpu.split(" +", 0);
    					        // Any other field count writes "error" in each data column, so
    					        // rows keep the same number of columns.
    					        if (fields.length == 4) {
    					        	data = String.valueOf(lineCount)+","+datetime+","+fields[1]+","+fields[3];
    					        } else {
    					        	data = String.valueOf(lineCount)+","+datetime+","+"error,error";
    					        }
    			        		break;
    			        	}
    		        		case 2:
    		        		case 3:
    		        		{
    		        			// extract cpu_type BSFN_type mem_delta BSFN_lvl BSFN_Name BSFN_Num
    		        			// {cpu FBSFN +1302 -2 empty 4263 A47PBR0003_Agent_getNext}
    				        	String[] fields = cpu.split(" +", 0);
    					        if (fields.length == 8) {
    					        	// The first 4 characters of fields[6] are dropped before it
    					        	// goes in the BSFN level column.
    					        	data = String.valueOf(lineCount)+","+datetime+","+fields[1]+","+fields[3]+","+fields[5]+","+fields[6].substring(4)+","+fields[7];
    					        } else {
    					        	data = String.valueOf(lineCount)+","+datetime+","+"error,error,error,error,error";
    					        }
    			        		break;
    		        		}
    		        		default: data="";
    		        	}
    		        	writer.write(data);
    		        	writer.newLine();
    	        	}
    	        }
            	
            	line = reader.readLine();
            }

        	// Sends an explanatory line instead of an empty body when no rows matched.
        	if (lineCount == 0) {
	        	String noBMD = "BMD data not found - either BMD logging was not turned on - or the BMD trigger conditions were not reached";
	        	writer.write(noBMD);
	        	writer.newLine();
        	}
        }
        
        private void doJadeParse(BufferedReader reader, BufferedWriter writer) throws IOException {
            boolean nextDetail = false;
            String summaryHeader="seqnum,month/date time_of_day,setNumber,.,BSFNpntrs,.,BSFNbytes,.,Allpntrs,.,Allbytes,SummaryOfSet";
            String detailHeader ="seqnum,month/date time_of_day,setNumber,indexInSet,pointer,memSize,bsfnName,fileNameLineNumber";

        	
            int lineCount=0;
            String target = "JADE2,";
            int targetLen=target.length();
            String line = reader.readLine();
            while (line != null) { 
            	// Everything after "JADE2," is passed through unchanged as CSV data.
            	int targetIdx = line.indexOf(target);
            	if (targetIdx != -1) {
    	        	lineCount++;
    		        		        	    	
    	            	// extract dateTime {l961018 133306.172961}
    		        	String[] dateTime = line.split("[ \t]+", 4);
    		        	String datetime;
    		        	if (dateTime.length == 4)
    		        		datetime = dateTime[0]+"/"+dateTime[1]+" "+dateTime[2];
    		        	else
    		        		datetime = "error";
    		        	
    		        	// find out what kind of line this is
    		        	String jade = line.substring(targetIdx + targetLen);
    		        	
    		        	
    		        	String data = String.valueOf(lineCount)+","+datetime+","+jade;
    		        	// A summary line writes the summary header. The first non-summary line
    		        	// after it writes the detail header once.
    		        	if (jade.indexOf("JADE SUM") != -1) {
    		        		writer.write(summaryHeader);
    			        	writer.newLine();
    			        	nextDetail = true;
    		        	} else if (nextDetail) {
    		        		writer.write(detailHeader);
    			        	writer.newLine();
    		        		nextDetail = false;
    		        	}
    		        	writer.write(data);
    		        	writer.newLine();
    	        	}
            	line = reader.readLine();
            }

        	if (lineCount == 0) {
	        	String noJADE = "JADE data not found - either JADE tracking was not turned on - or the JADE data was never dumped to the log file";
        		writer.write(noJADE);
	        	writer.newLine();
        	}
        }

        public long getContentLength() 
        {
            // -1 tells the HTTP client the length is unknown, so the body is streamed without a
            // fixed Content-Length.
            return -1;
        }        
    }

    

    /**
     * Internal class used to provide content for HTTP POST methods for sending log file data.
     */
    public class FileRequestGrepEntity implements RequestEntity
    {
        private File file = null;
        Pattern pattern=null;
        long startLine=0;
        long stopLine=Long.MAX_VALUE;
        boolean returnMatches=true;
                
        /**
         * Constructor; filtering descriptions pulled from man grep(1)
         * 
         * @param file The source file being transferred
         * @param pattern This is the pattern to search the log file using
         * @param returnMatches if true return a line only if it matched
         *                          if returnMatches is false, return only non matching lines
         * @param startLine - starting line to scan at
         * @param stopLine - ending line to scan at
         */
        public FileRequestGrepEntity(File file, String pattern, boolean returnMatches, long startLine, long stopLine)
        {
            this.file = file;
            this.returnMatches = returnMatches;
            this.startLine = startLine;
            this.stopLine = stopLine;
            // A null or empty pattern leaves pattern null, and then every line in the range is
            // sent.
            if ((pattern!=null) && (pattern.length()>0)) { this.pattern=Pattern.compile(pattern); }
        }
        
        public boolean isRepeatable() 
        {
            return true;
        }

        public String getContentType() 
        {
            return "text/plain; charset=UTF-8";
        }

        public void writeRequest(OutputStream output) 
        {
        	long lineNumber=0;
        	FileChannel channel = null;

            // IBM1047 encoded files are read line by line, all other files are memory mapped.
        	if (getCharset().indexOf("1047") != -1)
        	{         
        	    try 
        	    {
	                BufferedReader reader= new BufferedReader(new InputStreamReader(new FileInputStream(file),charset));
	                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output));	        	        
	                String line = reader.readLine();
	                // TODO: handle the grep and skip lines functionality
	                while (line != null) { 
	                    ++lineNumber;
	                    // Lines numbered from startLine through stopLine are written; both bounds
	                    // are inclusive.
	                    if (lineNumber >= startLine) {
	                    	if (lineNumber> stopLine) { break; }
	                        writer.write(line);
	                        writer.newLine();
	                    }
	                    line = reader.readLine();
	                };
	                writer.flush();
	                reader.close();
        	    } catch (Throwable t) {
                    final String message = "Unable to determine the send the requested log file '"+logFile+"'.";
                    logger.log(Level.WARNING,message,t);
        	    }
        	}
        	else 
        	{
	            try 
	            {
	                // Maps the outer object's log file rather than the file passed in.
	                channel = new FileInputStream(ServerLogFile.this.logFile).getChannel();
	                // TODO: handle larger than 2GB files                 	
	                int sizeInBytes = (int) channel.size();
	                MappedByteBuffer bbuf = channel.map(FileChannel.MapMode.READ_ONLY, 0,sizeInBytes);	            
	                // Use a line Matcher on the decoded buffer instead of creating a String per line.
	                CharBuffer charBuff = charset.newDecoder().decode(bbuf);
	                Matcher linePatternMatcher = linePattern.matcher(charBuff);
	                Matcher patternMatcher = null;
	                while (linePatternMatcher.find()) {
	                    ++lineNumber;
	                    // Line numbers start at 1, so a startLine of 0 or 1 both include the first
	                    // line.
	                    if (lineNumber < startLine) { continue; }
	                    if (lineNumber> stopLine) { break; }
	                    CharSequence line = linePatternMatcher.group();
	                    if (pattern!=null) { 
	                    	// Write out the lines which matched if returnMatches == true,
	                    	// otherwise the lines which did not match
	                    	if (patternMatcher == null) { 
	                    		patternMatcher = pattern.matcher(line);
	                    	} else {
	                    		patternMatcher.reset(line);
	                    	}
	                    	// Writes a line when "matched" equals returnMatches: matches when
	                    	// true, non-matches when false.
	                    	if (returnMatches==patternMatcher.find()) {
		                    	// The line is written with its original terminator, straight to
		                    	// the output stream.
		                    	output.write(line.toString().getBytes()); 
	                    	}
	                    } else {
	                    	// No pattern, so write out every line
	                    	output.write(line.toString().getBytes()); 
	                    }
	                    // Stops once the last match ends at the end of the decoded buffer.
	                    if (linePatternMatcher.end() == charBuff.limit()) { break; } // we found the end of the char buffer
	                }
	                channel.close();
	            } catch (Throwable t) { 
	                final String message = "Unable to determine the send the requested log file '"+logFile+"'.";
	                logger.log(Level.WARNING,message,t);
	            } finally { 
	            	if (channel!=null)
						try { channel.close(); } catch (Throwable t) { }
	            }
        	}
        }

        public long getContentLength() 
        {
            return -1;
        }        
    }     

    /**
     * Internal class used to provide content for HTTP POST methods for sending log file data.
     */
    public class FileRequestEntity implements RequestEntity
    {
        private File file = null;
        
        /**
         * Constructor
         * 
         * @param file The source file being transferred
         */
        public FileRequestEntity(File file)
        {
            this.file = file;  
        }
        
        public boolean isRepeatable() 
        {
            return true;
        }

        public String getContentType() 
        {
            return "text/plain; charset=UTF-8";
        }

        public void writeRequest(OutputStream output) 
        {
            try 
            {
                // Lines are written back with the platform line separator, whatever terminators
                // the file used.
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),charset));
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output));
                
                try
                {
                    String line = reader.readLine();
                    
                    while (line != null)
                    {
                        writer.write(line);
                        writer.newLine();
                        
                        line = reader.readLine();
                    }
                }
                finally 
                {
                    reader.close();
                    writer.flush();
                }
            }
            catch (Throwable t) 
            {
            }            
        }

        public long getContentLength() 
        {
            return -1;
        }        
    }     
}
