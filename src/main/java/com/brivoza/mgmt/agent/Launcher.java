package com.brivoza.mgmt.agent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * This class is the loader/launcher for the Agent application.
 * It applies any staged Agent update, refreshes the startup scripts
 * and then loads the E1Agent class in a separate class loader.
 */
public final class Launcher
{
        public static final String STAGING_DIRECTORY = "_staging";  // directory where staging jars go

	/**
	 * jdeHomeDir is the home directory
	 */
	private File jdeHomeDir = null;

	/**
	 * jdeLibDir is the lib directory
	 */
	private File jdeLibDir = null;

	/**
	 * jdeBinDir is the bin directory
	 */
	private File jdeBinDir = null;

	/**
	 * jdeScriptDir is the scripts directory
	 */
	private File jdeScriptDir = null;
	private Locator locator = null; // finds where the launcher classes were loaded from
	
	public static void main(final String[] args)
	{
		Launcher launcher = new Launcher();
		launcher.run(args);
	}

	public Launcher()
	{
    		locator = new Locator ();
	}
	
  public static final class Locator {
    private Locator() {}
    
    /**
     * Returns the file system path for the package or jar file
     * the given class was loaded from, or null.
     */
    public static File getClassSource(Class clazz) {
      return getResourceSource(clazz.getClassLoader(),
                 clazz.getName().replace('.', '/')+".class");
    }
    /**
     * Returns the file system path for the package or jar file
     * containing the given resource, or null.
     */
    public static File getResourceSource(ClassLoader cl, String resource) {
      if(cl == null) {
        cl = Locator.class.getClassLoader();
      }
      URL url = null;
      if(cl == null) {
        url = ClassLoader.getSystemResource(resource);
      }
      else {
        url = cl.getResource(resource);
      }
      String urls;
      if (url != null) {
        urls = url.toString();
        if (urls.startsWith("jar:file:"))
            return new File(fromURI(urls.substring(4, urls.indexOf("!"))));
        else if (urls.startsWith("file:"))
            return new File(fromURI(urls.substring(0, urls.indexOf(resource))));
      }
      return null;
    }
    
    public static String fromURI (String aURI)
    {
        // parse an file URI, decode it and extract the local path, using
        // OS-specific separator
        
        URL url=null;
        
        try {
            url = new URL (aURI);
        } catch (MalformedURLException mfe) {
            //ignored
        }
        if (url==null || ! "file".equals(url.getProtocol()))
            throw new IllegalArgumentException ("Can only handle valid file: URIs");
        
        StringBuffer buf = new StringBuffer (url.getHost());
        
        if (buf.length()>0)
            buf.insert(0, File.separatorChar).insert(0,File.separatorChar);
        
        String file = url.getFile();
        int queryPos = file.indexOf('?');
        buf.append ((queryPos<0)? file : file.substring(0, queryPos));

        String path = buf.toString().replace('/', File.separatorChar);
        
        // On Windows drop the redundant leading separator in front of a
        // drive letter, e.g. \c:\... becomes c:\...
        if ((File.pathSeparatorChar == ';') && path.startsWith("\\") && (path.length() > 2) 
                && Character.isLetter(path.charAt(1)) && (path.lastIndexOf(':')>-1))
            path = path.substring(1);
        return decodeUri(path);
    }

    private static String decodeUri(String uri) {
       
        // recognise % xx sequences, and convert to the corresponding char
        if(uri.indexOf('%') == -1)
            return uri; // performance possibility
        
        StringBuffer res = new StringBuffer();
        
        CharacterIterator it = new StringCharacterIterator (uri);
        for (char ch=it.first(); ch != CharacterIterator.DONE; ch=it.next()) {
            if (ch == '%') {
                ch = it.next(); 
                if (ch == CharacterIterator.DONE)
                    continue;
                int msb = Character.digit(ch, 16);
                ch = it.next();
                if (ch == CharacterIterator.DONE)
                    continue;
                // Two hex digits form one char, e.g. "%20" gives a space. A '%' near the end with
                // fewer than two following chars is dropped with what follows it.
                ch = (char) ((msb<<4) + Character.digit(ch,16));
                res.append(ch);
            }
            else
                res.append(ch);  // not '%' sign
        }
       
        return res.toString();
    }

    public static URL[] getLocationURLs(File f) throws MalformedURLException {
      return getLocationURLs(f, new String[] {".jar"});
    }
    public static URL[] getLocationURLs(File f, final String[] ext) throws MalformedURLException {
      URL[] result = new URL[] {};
      final File fext = new File(f, "ext");
      boolean useExt = false;
      if (!f.exists()) return result;
      // For a single file the result always has length one; its entry is null when the name
      // matches none of the extensions.
      if (!f.isDirectory()) {  // this resource is a file, not a directory;
        result = new URL[1];
        String resource = f.getPath();
        for (int i=0; i < ext.length; i++) {
            if (resource.toLowerCase().endsWith(ext[i])) {
                result[0] = f.toURL();
                break;
            }
        }
        return result;
      }
      else if (fext.exists())  //  directory and ext/ exists
        useExt = true;
      // Only the top level of the directory and of its ext subdirectory are searched, not deeper
      // levels.
      File[] jars = f.listFiles(new FilenameFilter() {
          public boolean accept(File dir, String name) {
              for (int i = 0; i < ext.length; i++)
                  if (name.toLowerCase().endsWith(ext[i])) return true;
              return false;
          }
      });
      if (useExt) {
        File[] jarexts = fext.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                for (int i = 0; i < ext.length; i++)
                    if (name.toLowerCase().endsWith(ext[i])) return true;
                return false;
            }
        });
        result = new URL[jars.length + jarexts.length];
        for (int i = 0; i < jars.length; i++)
          result[i] = jars[i].toURL();
        for (int i = 0; i < jarexts.length; i++)
          result[jars.length + i] = jarexts[i].toURL();
      }
      else {
        result = new URL[jars.length];
        for (int i = 0; i < jars.length; i++)
          result[i] = jars[i].toURL();
      }
      return result;
    }
  }
	
  public void run(String[] launchArgs)
  {
	try {
	      System.out.println("Starting Launcher");
	      Thread.currentThread().sleep(2000);
	      
	      // mark the agent as running standalone
	      System.getProperties().put("jde.agent.standalone","true");

	      // derive the home directory from the location of the launcher jar
              File probableSource = Locator.getClassSource(this.getClass());
              if ((probableSource != null) 
                      && (probableSource.getName().toLowerCase().endsWith(".jar"))) {
                  // The launcher jar is expected in <home>/lib, so its grandparent is the home
                  // directory; e.g. /opt/jde/lib/launcher.jar gives /opt/jde.
                  jdeHomeDir = probableSource.getParentFile().getParentFile();
 	          System.setProperty("jde.home", jdeHomeDir.getAbsolutePath());
              } else if (System.getProperty("jde.home") != null)
                      jdeHomeDir = new File(System.getProperty("jde.home"));
              // jdeHomeDir stays null when neither the jar location nor jde.home is available, and
              // this line then throws into the outer catch.
              System.out.println("JDE home set to '"+jdeHomeDir.getAbsolutePath()+"'");
              
	      // remove the pid file when the JVM exits
              File pid = new File(jdeHomeDir, "agent.pid");
              if (pid.exists())
                  pid.deleteOnExit();
	      jdeLibDir = new File(jdeHomeDir, "lib");
	      jdeBinDir = new File(jdeHomeDir, "bin");
	      jdeScriptDir = new File(jdeHomeDir, "scripts");

	      // Extract any updates if needed
	      File stgjar = new File(jdeLibDir, STAGING_DIRECTORY);
	      File agentUpdateJar = null;

	      if (stgjar != null)
		agentUpdateJar = new File(stgjar, "agentUpdate.jar");
		
	      // if file exists and is not busy then update and remove
	      if ((agentUpdateJar.exists()) && 
		  (agentUpdateJar.canRead()) && 
		  (agentUpdateJar.canWrite())) {
		// The staged jar is deleted even when extraction reports failure.
		extractJarFile(agentUpdateJar, jdeHomeDir.getAbsolutePath(), true);
		agentUpdateJar.delete();
	      }

	       // get correct platform scripts for launching agent
	      String platform = getPlatform();
	      
	      // check if we need to wire up the scripts for
	      // correct environment setup
	      File scriptBinDir = new File(jdeScriptDir, 
					   platform + File.separator + "bin");
	      
	      System.out.println("platform is " + platform);
	      
	      if ( scriptBinDir.exists() ) {
		
		File[] startupScripts = scriptBinDir.listFiles();
		String destJavaHome = null;
		String newJavaHome = null;

		for ( int tempInt = 0 ; tempInt < startupScripts.length; tempInt++) {

		  destJavaHome = findValueInFile(
						 "JAVA_HOME", 
						 jdeBinDir.getAbsolutePath() + File.separator + 
						 startupScripts[tempInt].getName());

		  newJavaHome = findValueInFile(
						"JAVA_HOME", 
						startupScripts[tempInt].getAbsolutePath());

		  // A script is edited only when both the installed copy in bin and the staged copy name a
		  // JAVA_HOME and they differ; the staged copy then takes the installed value so an update
		  // keeps the local Java location.
		  if ( (destJavaHome != null) && 
		       (newJavaHome != null) && 
		       (!destJavaHome.equals(newJavaHome)) ) {
		    
		    readReplace(startupScripts[tempInt].getAbsolutePath(), 
				newJavaHome, 
				escapeSpecialChars(destJavaHome));
		  }
		}

		// does the startup script contain a service id for win32
		if ( platform.equals("windows") ) {
		    // get service id
		    String serviceId = findValueInFile(
		    		   	"NET START", 
			    	   	jdeBinDir.getAbsolutePath() + File.separator +"startAgent.bat");
		  
		    // modify the scripts with the correct service id
		    for ( int i = 0; i < startupScripts.length; i++)
		        readReplace(startupScripts[i].getAbsolutePath(), "~AGENT_SERVICE_ID~", serviceId);
		    // copy the batch files to bin and the service wrapper exe
		    // to the home directory
		    copyFilesFromDirectory(scriptBinDir, jdeBinDir,"bat");
		    copyFilesFromDirectory(scriptBinDir, jdeHomeDir,"exe");
		}
		else {
		    copyFilesFromDirectory(scriptBinDir, jdeBinDir,null);  
		    String [] commands = { "chmod", "-R", "744", jdeBinDir.getAbsolutePath() };
		    Runtime.getRuntime().exec( commands, null, null);
		}
	      // The scripts directory is consumed once it has been copied; it only exists after an
	      // update, so a successful delete is taken as the sign that the agent must be restarted.
	      if (recursiveDelete(jdeScriptDir)) {
		  try {
		      // the agent is being restarted
		      restartLauncher();
		  }
		  catch (Exception e) {
		      System.out.println("restart failed: " + e.getMessage());
		  }
	      }
	    } 

	    System.setProperty("java.security.policy",
			      jdeHomeDir.getAbsolutePath()+File.separator+"config"+
			      File.separator+"jde.policy");
	    final URL urls[] =  Locator.getLocationURLs(jdeLibDir);
	    StringBuffer classpath = new StringBuffer(System.getProperty("java.class.path"));
	    // Drops a trailing path separator so the appended entries do not leave an empty class path
	    // element.
	    if (classpath.charAt(classpath.length()-1) == File.pathSeparatorChar)
	      classpath.setLength(classpath.length()-1);
	    for(int i = 0; i < urls.length; i++) {
		classpath.append(File.pathSeparatorChar);
		classpath.append(locator.fromURI(urls[i].toString()));
	    }
	    // append the agent jars to the class path property
	    System.setProperty("java.class.path", classpath.toString());
	    
	    // E1Agent is loaded from the lib jars through a separate loader rather than the launcher's
	    // own class path, so jars replaced by an update are the ones used.
	    URLClassLoader serverCl = new URLClassLoader(urls);
	    Thread.currentThread().setContextClassLoader(serverCl);
	    // Call E1Agent.getAgent()
	    serverCl.loadClass("com.brivoza.mgmt.agent.E1Agent").getMethod("getAgent", new Class[]{}).invoke(null, new Object[0]);
	    // getAgent returns, so this thread sleeps forever to keep the launcher running.
	    while (true) {
		      Thread.currentThread();
		      Thread.sleep(60000);
	    }
	}
	catch (Throwable t) {
	      System.err.println(t.getMessage());
	      t.printStackTrace();
	    }
  }

   /**
     * extract a jarfile to a root directory
     *
     * @param jarFile the filename of the jar file
     * @param rootDir the output directory
     * @param clobber overwrite existing files on extraction if the files are not readonly
     *
     * @return true if successful, false otherwise
     */
    private boolean extractJarFile(File jarFile, 
				   String rootDir, 
				   boolean clobber)
	throws java.io.IOException
    {
	boolean result = true;
	
	if (!jarFile.exists())
	  {
	    System.err.println("The specified jar file '" + 
			       jarFile.getAbsolutePath() + 
			       "' does not exist");
	    return false;
	  }
	
	java.util.jar.JarFile jar = null;
	try
	  {
	    byte [] buf = new byte[32768];  // 32k buffer
	    
	    try
	      {
		jar = new java.util.jar.JarFile(jarFile);
	      }
	    catch (java.io.IOException iox)
	      {
		System.err.println("Unable to open jar file '" + 
				   jarFile.getAbsolutePath() + "': " + iox.toString());
		throw iox;
	      }
	    
	    File root = new File(rootDir).getCanonicalFile();
	    java.util.Enumeration entries = jar.entries();
	    while(entries.hasMoreElements())
	      {
		java.util.jar.JarEntry entry = (java.util.jar.JarEntry)entries.nextElement();
		if (entry == null)
		  continue;
		
		// Entries are resolved against rootDir and then checked against its canonical form, so an
		// entry name such as "../x" that escapes the home directory is skipped rather than
		// written.
		File out = new File(rootDir + File.separator + entry.getName());
		
		if (!isWithinDirectory(root, out))
		  {
		    System.err.println("Skipping jar entry '" + entry.getName() +
				       "' located outside of '" + rootDir + "'");
		    continue;
		  }
		
		if (entry.isDirectory())
		  {
		    if (!out.exists()) {
		      if (!out.mkdirs())
			{
			  System.err.println("Unable to create output " +
					     "directories for '" + 
					     out.getAbsolutePath() + "'");
			  return false;
			}
		    }
		  }
		else
		  {
		    out.getParentFile().mkdirs();
		    // Without clobber, or when the existing file is not writable, the entry is written
		    // only if createNewFile makes a fresh file; otherwise it is skipped and extraction
		    // goes on.
		    if ((!clobber || !out.canWrite()) && (!out.createNewFile())) 
		      continue;
		    
		    java.io.InputStream in = jar.getInputStream(entry);
		    java.io.OutputStream ons = new java.io.FileOutputStream(out);
		    
		    int readthisRead;
		    while ((readthisRead = in.read(buf,0,buf.length)) >= 0)
		      ons.write(buf,0,readthisRead);
		    
		    try { in.close(); } catch (java.io.IOException iox)
		      { result = false; }
		    try { ons.close(); } catch (java.io.IOException iox)
		      { result = false; }
		  }
		
		// A failed close ends extraction at the current entry; entries already written stay on
		// disk.
		if (!result)
		  break;
	      }
	  }
	catch (Exception x)
	  {
	    System.err.println("Caught exception extracting jar file '" + 
			       jarFile.getAbsolutePath() + "': " + x.toString());
	    result = false;
	  }
	finally
	{
		if (jar != null)
			jar.close();
	}
	
	return result;
    }

    private static boolean isWithinDirectory(File dir, File file)
	throws IOException
    {
	String dirPath = dir.getCanonicalPath();
	String filePath = file.getCanonicalPath();
	if (filePath.equals(dirPath))
	    return true;
	// The trailing separator stops a sibling like "/opt/jde2" from matching the directory
	// "/opt/jde" by plain prefix.
	if (!dirPath.endsWith(File.separator))
	    dirPath = dirPath + File.separator;
	return filePath.startsWith(dirPath);
    }

    private void copyFilesFromDirectory(File srcDir, 
                                        File dstDir, 
                                        String fileSuffix) 
	throws IOException {
	if ( srcDir.isDirectory() ) {
	    
	    if (!dstDir.exists()) {
		dstDir.mkdir();
	    }
	    
	    String[] files = srcDir.list();
	    for ( int i = 0; i < files.length; i++) {
		copyFilesFromDirectory(new File(srcDir, files[i]), new File(dstDir, files[i]), fileSuffix);
	    }
	}
	else {  // skip files without the requested suffix
            // With a null suffix every file is copied.
            if (fileSuffix != null && !srcDir.getName().endsWith("."+fileSuffix)) return;
	    
            InputStream in = new FileInputStream(srcDir);
	    OutputStream out = new FileOutputStream(dstDir); 
	    byte[] buf = new byte[1024]; 
	    int len;
	    // read returns 0 only for an empty buffer, so stopping on <= 0 ends at end of file.
	    while ((len = in.read(buf)) > 0)
		out.write(buf, 0, len); 
	    in.close(); 
	    out.close();
	}
    }

    private boolean recursiveDelete(File srcDir) {
        boolean ret = true;

	if ( (srcDir == null) || (!srcDir.exists()) ) {
	    // Invalid input
	    return false;
	}

	if ( srcDir.isDirectory() ) {

	    File[] files = srcDir.listFiles();

	    // listFiles returns null on an I/O error; the directory delete below then fails and
	    // reports false.
	    if ( files != null ) {
		for ( int i = 0; i < files.length; i++) {
		    // Non-short-circuit & keeps deleting the remaining entries after one failure.
		    ret = (ret & recursiveDelete(files[i]));
		}
	    }
	}
	if ( !srcDir.delete() ) {
	    ret = false;
	}
	return (ret);
    }

    private static void readReplace(String fileName, String searchString, String replaceString) {
		
	// Executables are left untouched because reading them as text lines would corrupt them.
	if ( fileName.endsWith(".exe") ) return;
	// Invalid search string
	if ( (searchString == null) || searchString.equals("") )
	    return;

	if (replaceString == null)
	    replaceString = "";


	FileInputStream fis;
	BufferedReader reader;
	BufferedWriter writer;
	StringBuffer buffer = new StringBuffer();

	try {
	    fis = new FileInputStream(fileName);
	    reader = new BufferedReader(new InputStreamReader(fis));

	    String line;
	    String replacedString;
	    // read the contents of the file.
	    while ((line = reader.readLine())!=null) {
		// The search string is quoted so that it matches literally; replaceAll treats the
		// replacement as a pattern where '\' and '$' are special, that is why callers pass
		// JAVA_HOME replacements through escapeSpecialChars.
		replacedString = line.replaceAll(Pattern.quote(searchString), replaceString);
		// Every line is rewritten with "\n", so files with CRLF endings come back with LF only.
		buffer.append(replacedString+"\n");
	    }
	    reader.close();

	    // rewrite the buffer out to the same filename
	    writer = new BufferedWriter(new FileWriter(fileName));
	    writer.write(buffer.toString());
	    writer.close();
	    fis.close();
	}
	catch (Throwable fout)
	{
	}
    }


    private String getPlatform() {
	String osName = System.getProperty("os.name");
	String osNameLower = osName.toLowerCase();
	
	// The name is matched as a substring of os.name in lower case; any unlisted system gives
	// "unknown".
	if ( osNameLower.indexOf("windows") != -1 ) {
	    return "windows";
	}
	else if ( osNameLower.indexOf("linux") != -1 || 
		  osNameLower.indexOf("sunos") != -1 || 
		  osNameLower.indexOf("hp-ux") != -1 || 
		  osNameLower.indexOf("aix") != -1 ) {
	    return "unix";
	} 
	else if (osNameLower.indexOf("os/400") != -1) {
	    return "os400";
	}
	return "unknown";
    }

    private void restartLauncher() throws Exception {
	
          File restartScript = null;
	  String platform = getPlatform();
	  String scriptName;
	  if ("windows".equals(platform))
	      scriptName = "updateAgentService.bat";
          else if (platform.equals("unix"))
              scriptName = "remoteRestart";
          else
              scriptName = "restartAgent";
          restartScript = new File (jdeBinDir,scriptName);
          // On Windows the restart runs as a temporary service so it can outlive this process;
          // elsewhere the script is run directly in bin.
          if ("windows".equals(platform))
              doWin32Update(jdeBinDir, restartScript);
          else {
              Runtime r = Runtime.getRuntime();
              r.exec(new String(restartScript.getAbsolutePath()), null, jdeBinDir );
          }
	  
	  // wait for the shut down
	  Thread.currentThread().sleep(10000);
    }
    
    private static String findValueInFile(String searchName, String fileName) {
	
	BufferedReader lineReader = null;
	String line = null;
	
	if ( !(new File(fileName).exists()) ) {
	    return null;
	}
	try {
	    lineReader = new BufferedReader(new FileReader(fileName));

	    while(null != (line = lineReader.readLine())) {
		if (line.indexOf(searchName) >= 0) {
		    lineReader.close();
		    // Returns the text after the name plus one separator character; for
		    // "JAVA_HOME=/usr/java" and "JAVA_HOME" this gives "/usr/java", and null when the line
		    // ends right after the name. Only the first matching line counts.
		    int valueStart = line.indexOf(searchName) + searchName.length() + 1;
		    return (valueStart <= line.length() ? line.substring(valueStart) : null);
		}
	    }
	    lineReader.close();
	} catch (IOException e) {
	    e.printStackTrace();
	}
	return null;
    }

  /**
   * Escapes the characters &lt; &gt; " ' \ and $ in a String with a backslash.
   *
   * @param   str  The String to escape.
   */
  private static String escapeSpecialChars(String str)
  {
      if (str == null)
          return "";
      StringBuffer resultBuffer = new StringBuffer((str.length() + 20));
      StringCharacterIterator iterator = new StringCharacterIterator(str);
      char aChar = iterator.current();
      while (aChar != CharacterIterator.DONE)
        {
          if (aChar == '<')
            {
              resultBuffer.append("\\<");
            }
          else if (aChar == '>')
            {
              resultBuffer.append("\\>");
            }
          else if (aChar == '"')
            {
              resultBuffer.append("\\\"");
            }
          else if (aChar == '\'')
            {
              resultBuffer.append("\\\'");
            }
          else if (aChar == '\\')
            {
              resultBuffer.append("\\\\");
            }
          else if (aChar == '$')
            {
              resultBuffer.append("\\$");
            }
          else
            {
              resultBuffer.append(aChar);
            }
          aChar = iterator.next();
        }
      return resultBuffer.toString();
  }

  private void doWin32Update(File binDir, File targetScript) throws Exception {
      String scfAgent = binDir.getAbsolutePath() + File.separator + "scfagent.exe";
      String logPath = binDir.getAbsolutePath() + File.separator + "logs";
      Process winShell = null;
      try {
          // remove any existing update service
          winShell = Runtime.getRuntime().exec(new String [] {scfAgent, "//DS//SCFUPDATE"});
          // Exceptions here are swallowed, so removing an absent service does not stop
          // installation.
          synchronized (winShell) {
              winShell.wait(5000);
          }
      } catch (Exception x) { }
      
      // install service
      ArrayList args = new ArrayList();
      args.add(scfAgent);
      args.add("//IS//SCFUPDATE");
      args.add("\"--Description=SCF Update Service\"");
      args.add("\"--DisplayName=SM Agent Update\"");
      args.add("\"--Install="+scfAgent+"\"");
      args.add("--Startup=manual");
      args.add("--StartMode=exe");
      args.add("\"--StartImage="+targetScript.getAbsolutePath()+"\"");
      args.add("\"--LogPath="+logPath+"\"");
      args.add("--LogPrefix=updateService.log");
      args.add("--LogLevel=DEBUG");
      // the return status is not checked
      winShell = Runtime.getRuntime().exec((String[]) args.toArray(new String [args.size()]));
      // Waits until the service is installed before it is started.
      winShell.waitFor();
      
      // (re)start service
      winShell = Runtime.getRuntime().exec(new String [] {"NET", "START","SCFUPDATE"});
      
  }  
}
