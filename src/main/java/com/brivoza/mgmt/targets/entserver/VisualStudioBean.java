/*
 * Exposes, as a JMX bean on Windows, which Visual Studio C compiler releases are installed and
 * lets a caller switch an enterprise server's build configuration to one of them. Installed
 * releases are found by exporting registry keys with regedit and scanning the export for a named
 * value such as ProductDir. Choosing a release fills ${productdir} and ${sdkdir} placeholders in
 * templates held as fields of this bean's managed-bean descriptor. The results are written as
 * attributes of two other config MBeans of the same instance, entserver_jde_cg and
 * entserver_bsfn_build. The MBean server and object name are set in preRegister and cleared in
 * postDeregister, so a release can only be applied while the bean is registered.
 */
package com.brivoza.mgmt.targets.entserver;

import com.brivoza.mgmt.SCFException;
import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.targets.ManagedTarget;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.CharacterIterator;
import java.text.MessageFormat;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.commons.modeler.ManagedBean;

public class VisualStudioBean implements MBeanRegistration
{
    private final static Logger logger = Logger.getLogger(VisualStudioBean.class.getName());
    
    /**
     * The target cast in the constructor; it supplies the instance name, target type, registry and
     * the directory for regedit's temporary files.
     */
    EnterpriseServer parentServer = null;
    /**
     * Holds the last release applied by setVisualStudioRelease; it stays null until one succeeds
     * and is left unchanged by a failed attempt.
     */
    private String visualStudioRelease = null;

    
    /**
     * Set by preRegister and cleared by postDeregister; setVisualStudioRelease and findMetric
     * depend on it.
     */
    private MBeanServer mBeanServer = null;
    private ObjectName objectName = null;
    private String metricName = null;
    
    public VisualStudioBean(ManagedTarget target,String metricName)
    {
    	// Construction is refused on any platform other than the agent's "windows" value, because
    	// detection relies on regedit and the Windows registry; the warning is logged before
    	// throwing so the skip shows in the log.
    	if (!"windows".equals(E1Agent.getAgent().getPlatform())) {
        	logger.log(Level.WARNING,"The visual studio bean is only applicable to Windows based operating systems.  It will be ignored on the current platform.");
        	throw new IllegalStateException("The visual studio bean is only applicable to Windows based operating systems.  It will be ignored on the current platform.");
    	}
        // A target that is not an EnterpriseServer fails here with ClassCastException.
        parentServer = (EnterpriseServer)target;
        this.metricName = metricName;
     }
    
    
    public String getDetectedVisualStudio60Location(){
        // The export keeps a trailing backslash on directory values, so one is stripped, turning
        // C:\VS98\VC98\ into C:\VS98\VC98 before paths are appended to it; null means release 6.0
        // was not found.
        String toReturn = getRegistryKey("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\VisualStudio\\6.0\\Setup\\Microsoft Visual C++","ProductDir");
        if(toReturn!=null && toReturn.endsWith("\\")){
            toReturn = toReturn.substring(0,toReturn.length()-1);
        }
        return toReturn; 
    }
    
    public String getDetectedVisualStudio2003Location(){
        String toReturn = getRegistryKey("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\VisualStudio\\7.1\\Setup\\VC","ProductDir");
        if(toReturn!=null && toReturn.endsWith("\\")){
            toReturn = toReturn.substring(0,toReturn.length()-1);
        }
        return toReturn;         
    }
    
    /**
     * Same lookup and trimming as the 6.0 method, under the 8.0 key that release 2005 uses.
     */
    public String getDetectedVisualStudio2005Location(){ 
        String toReturn =  getRegistryKey("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\VisualStudio\\8.0\\Setup\\VC","ProductDir");
        if (toReturn!=null && toReturn.endsWith("\\")){
            toReturn = toReturn.substring(0,toReturn.length()-1);
        }
        return toReturn;         
    }
    
    public String getDetectedVisualStudio2008Location(){        
        String toReturn = getRegistryKey("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\VisualStudio\\9.0\\Setup\\VC","ProductDir");
        if (toReturn!=null && toReturn.endsWith("\\")){
            toReturn = toReturn.substring(0,toReturn.length()-1);
        }
        return toReturn;         
    }
    
    
    /**
     * Releases before 2008 keep the SDK inside the compiler directory, so C:\VS8\VC gives
     * C:\VS8\VC\PlatformSDK.
     */
    public String getSDKDirbeforeVS2008(String vsLocation){
        return vsLocation + "\\PlatformSDK";
    }
    
    /**
     * From 2008 on, the SDK location comes from its own registry value rather than from the
     * compiler directory.
     */
    public String getSDKDirpostVS2008(){        
        String toReturn = getRegistryKey("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SDKs\\Windows","CurrentInstallFolder");
        if (toReturn!=null && toReturn.endsWith("\\")){
            toReturn = toReturn.substring(0,toReturn.length()-1);
        }
        return toReturn;         
    }

    // Exports the key with regedit into a temporary file and scans the UTF-16 output for the value
    private String getRegistryKey(String key,String valueToRead)
    {
    	logger.log(Level.FINE,"Reading the Windows registry key {0} looking for value {1}",new Object[] {key,valueToRead});
    	BufferedReader in = null;
    	File tmpFile = null;
    	try
    	{
    		// The export file lives in the server's SCF target directory; deleteOnExit backs up
    		// the delete in the finally block.
    		tmpFile = File.createTempFile("tmp","reg", parentServer.getScfTargetDirectory());
    		logger.log(Level.FINER,"Using the temporary file {0} to read the Windows registry key {1} looking for value {2}",new Object[] {tmpFile.getAbsolutePath(),key,valueToRead} );

    		tmpFile.deleteOnExit();
    		
    		// regedit /E exports the key and its subkeys to the file; the exit code is only logged
    		// and never checked, so a missing key ends in the not-found or error path below.
    		E1AgentUtils.CommandLineReader clr = E1AgentUtils.CommandLineReader.getInstance(new String[]{"REGEDIT.EXE","/E",tmpFile.getAbsolutePath(),key});
    		logger.log(Level.FINER,"The regedit application returned value {0} while reading the Windows registry key {1} looking for value {2}",new Object[] {new Integer(clr.getExitCode()),key,valueToRead} );
    		in = new BufferedReader(new InputStreamReader(new FileInputStream(tmpFile),"UTF-16"));
    		// The reader decodes UTF-16 because regedit writes its export in that encoding;
    		// another charset would make the prefix match fail.
    		String line = in.readLine();
    		while (line != null)
    		{
    			// Matches the exported form "Name"="data"; the first matching line wins, and
    			// because subkeys are exported too it may come from one of them.
    			if (line.startsWith("\"" + valueToRead + "\"="))
    			{
    				// For the exported line "ProductDir"="C:\\VS8\\VC\\" the text after the first
    				// = has its quotes removed, then each run of two or more backslashes collapses
    				// to one, giving C:\VS8\VC\.
    				String toReturn = line.substring(line.indexOf("=")+ 1);
    				toReturn = toReturn.replaceAll("\"","");
    				toReturn = toReturn.replaceAll("\\\\\\\\+", "\\\\");
    				logger.log(Level.FINE,"Reading the Windows registry key {0} looking for value {1} returned {2}",new Object[] {key,valueToRead,toReturn});
    				return toReturn;
    			}
    			line = in.readLine();
    		}
    	}
    	catch (Throwable t)
    	{
    		// Any failure, such as an unreadable or absent export file, yields null, which callers
    		// treat the same as an undetected release.
    		logger.log(Level.WARNING,MessageFormat.format("Unable to reead  Windows registry key {0} looking for value {1} ; an unexpected error occurred while retrieving the registry key", new Object[] {key,valueToRead}),t);
    		return null;
    	}
    	finally
    	{
    		try
    		{
    			if (in != null)
    			{
    				in.close();
    			}
    		}
    		catch (Throwable t)
    		{
    			// Ignored
    		}
    		// The export is deleted whether the value was found, missing or the read failed.
    		if (tmpFile != null)
    		{
    		    tmpFile.delete();
    		}
    	}
		// Reached only when the whole export was read without a matching line.
		logger.log(Level.FINE,"Reading the Windows registry key {0} looking for value {1} returned null;  the registry key was not found", new Object[] {key,valueToRead});
		return null;
    }
                        
            
    public void setVisualStudioRelease(String release) throws SCFException
    {
    	// Only these four exact strings are accepted; anything else, null included, is rejected
    	// with code 30001 before any registry work.
    	if (!"6.0".equals(release) && !"2003".equals(release) && !"2005".equals(release) && !"2008".equals(release))
    	{
    		String msg = MessageFormat.format("An invalid visual studio release level {0} specified;  only 6.0, 2003,2005 or 2008 is supported", new Object[] {release});
    		logger.log(Level.WARNING,msg);
    		throw new SCFException(30001L,msg);
    	}
    	
    	logger.log(Level.FINE,"Reconfiguring the visual studio release to {0}",release);
    	String productDir = null;
    	String sdkDir = null;
    	
    	// Each branch locates the compiler; the first three releases derive the SDK from it, while
    	// 2008 reads the SDK from its own registry value.
    	if ("6.0".equals(release))
    	{
    		productDir = getDetectedVisualStudio60Location();
    		sdkDir = getSDKDirbeforeVS2008(productDir);
    	} 
    	else if ("2003".equals(release))
    	{
    		productDir = getDetectedVisualStudio2003Location();
    		sdkDir = getSDKDirbeforeVS2008(productDir);
    	} 
    	else if ("2005".equals(release))
    	{
    		productDir = getDetectedVisualStudio2005Location();
    		sdkDir = getSDKDirbeforeVS2008(productDir);
    	} 
    	else if ("2008".equals(release))
    	{
    		productDir = getDetectedVisualStudio2008Location();
    		sdkDir = getSDKDirpostVS2008();
    	}
    	
    	// A release that passes validation but is not installed also fails with code 30001; only
    	// the compiler directory is checked here.
    	if (productDir == null)
    	{
    		String msg = MessageFormat.format("An invalid visual studio release level {0} specified;  the selected release could not be detected in the Windows registry", new Object[] {release});
    		logger.log(Level.WARNING,msg);
    		throw new SCFException(30001L,msg);
    	}
    	
    	logger.log(Level.FINE,"Attempting to change the visual studio compiler level to {0} for managed instance {1}",new Object[] {release,parentServer.getInstanceName()});
    	logger.log(Level.FINE,"Detected an installation of visual studio version {0} in directory {1}",new Object[] {release,productDir});
    	
 
    	
        ObjectName settings = null;
        ObjectName bsfnBuildSettings = null;
        try
        {
        	// Both metrics must be found; a missing one (NoSuchElementException from findMetric)
        	// or a bad pattern ends in code 30002 before anything is written.
        	settings = findMetric("entserver_jde_cg");
        	bsfnBuildSettings = findMetric("entserver_bsfn_build");

            
        }
        catch (Exception e)
        {
        	String msg = MessageFormat.format (	"Unable to reconfigure the enterprise server to use visual studio release {0};  the configuration metric containing the JDE_CG INI settings could not be found", new Object[] {release});
        	logger.log(Level.WARNING,msg);
        	throw new com.brivoza.mgmt.SCFException(30002L,msg);
        }
        logger.log(Level.FINER,"Found the configuration metric entserver_jde_cg with object name {0}",settings.toString());
        logger.log(Level.FINER,"Found the configuration metric entserver_bsfn_build with object name {0}",bsfnBuildSettings.toString());

		logger.log(Level.FINE,"Configuring the JDE_CG related INI sectiosn to use the new compiler release for instance {0}",new Object[] {parentServer.getInstanceName()});

    	// Templates come from this bean's own descriptor, looked up by the metricName key of the
    	// name built in preRegister, so the bean must be registered first.
    	ManagedBean bean = parentServer.getRegistry().findManagedBean(objectName.getKeyProperty("metricName"));
        
    	String includeDir = E1AgentUtils.getField(bean.getFields(), "includes");
    	try
    	{
    		// Paths are escaped first because replaceAll would otherwise treat their backslashes
    		// and dollar signs in the replacement as escapes or group references.
    		includeDir = includeDir.replaceAll("\\$\\{productdir}", escapeForRegexReplacement(productDir));
    		includeDir = includeDir.replaceAll("\\$\\{sdkdir}", escapeForRegexReplacement(sdkDir));

    		AttributeList attrList = new AttributeList();
    		logger.log(Level.FINE,"Configuring the includes attribute of the entserver_jde_cg metric with new value {0}",includeDir);
    		attrList.add(new Attribute("includes",includeDir));
    		
    		String libDir = E1AgentUtils.getField(bean.getFields(), "libs");
    		libDir = libDir.replaceAll("\\$\\{productdir}", escapeForRegexReplacement(productDir));
    		libDir = libDir.replaceAll("\\$\\{sdkdir}", escapeForRegexReplacement(sdkDir));
    		logger.log(Level.FINE,"Configuring the libs attribute of the entserver_jde_cg metric with new value {0}",libDir);
    		attrList.add(new Attribute("libs",libDir));

    		// The template is release specific, for example field makedir2005; its ${productdir}
    		// is the parent of the compiler directory, so C:\VS8\VC becomes C:\VS8.
    		String makedir = E1AgentUtils.getField(bean.getFields(), "makedir" + release);
    		makedir = makedir.replaceAll("\\$\\{productdir}", escapeForRegexReplacement( (new File(productDir)).getParentFile().getAbsolutePath()));
    		makedir = makedir.replaceAll("\\$\\{sdkdir}", escapeForRegexReplacement(sdkDir));
    		logger.log(Level.FINE,"Configuring the makedir attribute of the entserver_jde_cg metric with new value {0}",makedir);
    		attrList.add(new Attribute("makedir",makedir));


    		// The JDE_CG attributes are written first; if the build-flag step then fails, these
    		// stay applied while visualStudioRelease keeps its old value.
    		mBeanServer.setAttributes(settings,attrList);
    		logger.log(Level.FINE,"Successfully configured the JDE_CG related INI sectiosn to use the new compiler release for instance {0}",new Object[] {parentServer.getInstanceName()});
    		// Flag values are taken as stored for the release, without placeholder substitution.
    		String optimizationFlags = E1AgentUtils.getField(bean.getFields(), "optimizationFlags" + release);

    		attrList = new AttributeList();   		
    		logger.log(Level.FINE,"Configuring the optimizationflags attribute of the entserver_bsfn_build metric with new value {0}",optimizationFlags);
    		attrList.add(new Attribute("optimizationflags",optimizationFlags));
    		String debugFlags = E1AgentUtils.getField(bean.getFields(), "debugFlags" + release);
    		logger.log(Level.FINE,"Configuring the debugflags attribute of the entserver_bsfn_build metric with new value {0}",debugFlags);
    		attrList.add(new Attribute("debugflags",debugFlags));

    		mBeanServer.setAttributes(bsfnBuildSettings,attrList);
    		logger.log(Level.FINE,"Successfully configured the BSFN BUILD related INI sectiosn to use the new compiler release for instance {0}",new Object[] {parentServer.getInstanceName()});

		}
    	catch (Throwable t)
    	{
    		// Any failure while reading templates or writing either attribute set is wrapped as
    		// code 30003 with the cause attached.
    		String msg = MessageFormat.format("Caught an unexpected exception while attempting to reconfigure the compiler for managed instance {0} to visual studio release {1}", new Object[] {parentServer.getInstanceName(),release });
			logger.log(Level.WARNING,msg,t);
			throw new SCFException(30003L,msg,t);
    	}
    	
    	// Recorded only after both attribute writes have succeeded.
    	visualStudioRelease = release;
    }
    
    public String getVisualStudioRelease()
    {
    	return visualStudioRelease;
    }

    
    
    /**
     * The supplied name is ignored; the bean registers under a name built from the instance name
     * and target type with metricName entserver_visual_studio, the key setVisualStudioRelease
     * later reads.
     */
    public ObjectName preRegister(MBeanServer mBeanServer,ObjectName objectName) throws MalformedObjectNameException 
    {	
        this.mBeanServer = mBeanServer;
        this.objectName =  ObjectName.getInstance("jde:instanceName=" + parentServer.getInstanceName() + ",targetType=" + parentServer.getTargetType() + ",metricName=entserver_visual_studio,metricType=config,metricGroup=Build Settings");

        
        return this.objectName;
    }
    
    public void postRegister(java.lang.Boolean b) 
    {

    }
    
    public void preDeregister()  
    {
        
    }
    
    public void postDeregister() 
    {
        // After this, setVisualStudioRelease cannot reach the MBean server until the bean is
        // registered again.
        mBeanServer= null;
        objectName = null;
    }
    
    private ObjectName findMetric(String metricName) throws MalformedObjectNameException,NoSuchElementException
    {
        // The trailing * lets the pattern match names that carry extra key properties such as
        // metricGroup.
        ObjectName pattern = ObjectName.getInstance("jde:metricType=config,metricName=" + metricName + ",instanceName=" + parentServer.getInstanceName() + ",targetType=" + parentServer.getTargetType() + ",*");
               
        Iterator iter = mBeanServer.queryNames(pattern,null).iterator();
        // Returns the first name in the query's iteration order; an empty result makes next()
        // throw NoSuchElementException.
        return (ObjectName)iter.next();
    }
    
    /**
     * Escapes the given String so that it can be used as a replacement String 
     * in regular expressions.
     *
     * @param  aString  the String to be escaped
     *
     * @return the escaped (backslashes and dollar signs) String
     */
    private String escapeForRegexReplacement( String aString )
    {
      if ( aString == null )
        return null;
      // For example, C:\VS8\VC becomes C:\\VS8\\VC, which replaceAll then inserts as C:\VS8\VC;
      // the extra 20 is only initial buffer capacity.
      StringBuffer result = new StringBuffer( aString.length() + 20 );
      StringCharacterIterator iterator = new StringCharacterIterator( aString );
      char character =  iterator.current();
      while (character != CharacterIterator.DONE )
      {
        if ( character == '\\' )
        {
            result.append("\\\\");
        }
        else if ( character == '$' )
        {
            result.append("\\$");
        }
        else
        {
          //the char is not special, no need to signal it with a back-slash
          result.append(character);
        }
        character = iterator.next();
      }
      return result.toString();
    }    

    public String[] getAvailableCompilerReleases()
    {
    	// Each check does its own registry export, so this runs four exports; releases are listed
    	// oldest first, and an empty array means none was detected.
    	ArrayList compilerReleasesToDisplay = new ArrayList();
    	if (getDetectedVisualStudio60Location() != null)
    	{
    		compilerReleasesToDisplay.add("6.0");
    	}
    	if (getDetectedVisualStudio2003Location() != null)
    	{
    		compilerReleasesToDisplay.add("2003");
    	}
    	if (getDetectedVisualStudio2005Location() != null)
    	{
    		compilerReleasesToDisplay.add("2005");
    	}
    	if (getDetectedVisualStudio2008Location() != null)
    	{
    		compilerReleasesToDisplay.add("2008");
    	}
    	
    	return (String[])compilerReleasesToDisplay.toArray(new String[compilerReleasesToDisplay.size()]);
    	
    	
    }

}
