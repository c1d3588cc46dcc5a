/*
 * Models a WebSphere 7.0 installation as a managed target. The constructor reads the product name
 * and version from WAS_HOME and rejects any version outside 7.0. For an accepted version it copies
 * the platform's admin client jars into JDE_HOME/lib/ext and records the outcome in the inherited
 * jar status. The inherited timer then calls discover(), which runs only while that status says
 * the jars were already present. Each pass reads the profile registry, registers a WASProfile for
 * each new profile, rediscovers known ones and unregisters those no longer listed.
 * installWebSphereAdminClientJars downloads the default jar list into the same directory instead,
 * and getIbmJars joins the jar file names into one string.
 */
package com.brivoza.mgmt.targets.was;

import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.agent.Server;
import com.brivoza.mgmt.components.ComponentCollection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanRegistration;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The jar arrays declared here are paths relative to WAS_HOME, each starting with a separator so
 * it can be appended to wasHome as is; they hide the inherited wasJars and wasOs400Jars fields,
 * and every use in this class reads these.
 */
public class WAS7 extends WASServer implements MBeanRegistration, NotificationListener {

	private static Logger logger = Logger.getLogger(WAS7.class.getName());
	
	//just the version
	protected static final String versionRegex = "7\\.0\\..*";
	
	//array of jars used by this class
	protected final String[] wasJars = {
		File.separator + "runtimes" + File.separator + "com.ibm.ws.admin.client_7.0.0.jar",
		File.separator + "plugins" + File.separator + "com.ibm.ws.security.crypto.jar",
		File.separator + "java" + File.separator + "jre" + File.separator + 
		"lib" + File.separator + "ext" + File.separator + "ibmkeycert.jar",
		File.separator + "java" + File.separator + "jre" + File.separator + 
		"lib" + File.separator + "ibmjgssprovider.jar"
    };
	
	//array of jars used by this class IF the host is OS400
	protected final String[] wasOs400Jars = {
			File.separator + "runtimes" + File.separator + "com.ibm.ws.admin.client_7.0.0.jar",
			File.separator + "plugins" + File.separator + "com.ibm.ws.security.crypto.jar"
	};
	
	//array of jars used by this class IF the host is Solaris or HP
	protected final String[] wasSunHpJars = {
			File.separator + "runtimes" + File.separator + "com.ibm.ws.admin.client_7.0.0.jar",
			File.separator + "plugins" + File.separator + "com.ibm.ws.security.crypto.jar",
			File.separator + "java" + File.separator + "jre" + File.separator + 
			"lib" + File.separator + "ext" + File.separator + "ibmkeycert.jar",
			File.separator + "java" + File.separator + "jre" + File.separator + 
			"lib" + File.separator + "endorsed" + File.separator + "ibmjgssprovider.jar"
    };
	
	/**
	 * Creates the instance without credentials; the four-argument constructor does the version
	 * check and jar copy.
	 */
	public WAS7(String instanceName, String wasHome) throws Exception {
		this(instanceName, wasHome, null, null);
	}
	
	/**
	 * Reads the product version from WAS_HOME and, for a 7.0 release, copies the
	 * WebSphere management jars into JDE_HOME/lib/ext when they are missing or
	 * differ in size.
	 */	
	public WAS7(String instanceName, String wasHome, String wasUsername, String wasPassword) throws Exception {
		// The superclass validates the directory, the uniqueness of the path and its owner first;
		// the jar arrays of this class are initialised only after it returns, which is still
		// before verifyIbmJars runs below.
		super("was7", instanceName, wasHome);
		
		logger.log(Level.INFO, "Instantiating a new WAS7 instance '" + instanceName + "' using wasHome '" + wasHome + "'.");
		
		DOMParser p=new DOMParser();
		p.setAttribute("oracle.xml.parser.XMLParser.Standalone", Boolean.TRUE);
		p.setValidationMode(0);
		
		p.parse(new FileInputStream(wasHome + File.separatorChar + "properties" + 
		   File.separatorChar + "version" + File.separatorChar + "WAS.product"));
		
		XMLDocument doc = p.getDocument();
		
		//product name from WAS.product
		description = doc.getDocumentElement().getAttribute("name");
		//version of this instance (for example 7.0.0.13)
		version = E1AgentUtils.getNodeContent((Element)doc.selectSingleNode("/product/version"));
		
		if ((version != null) && (Pattern.matches(versionRegex, version))) {
			verifyIbmJars();
		} else {
			String message = "Unable to create the WebSphere instance '" + instanceName
				+ "' using WAS_HOME '" + wasHome + "'; "
				+ " the product version '" + version + "' did not match the expected version";
			logger.log(Level.WARNING, message);
			throw new Exception(message);
		}
	}
	
	/**
	 * Implements a discovery for websphere profiles.
	 */
	public void discover() {
		//only when the admin jars are in place
		if(getWasJarStatus() == JARSTATUS_JARS_FOUND) {
			logger.log(Level.FINE, "Performing discovery for the WAS home '" + wasHome + "'.");
			// Saved here and restored in the finally block so that whatever the parsing and
			// profile code leave as the thread's context class loader does not carry over to later
			// timer callbacks.
			ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
			try {
				DOMParser p = new DOMParser();
				File registry;
				//OS400 keeps the profile registry elsewhere
				if(!"os400".equals(E1Agent.getAgent().getPlatform())) {
					registry = new File(this.wasHome + File.separatorChar + "properties" + 
							File.separatorChar + "profileRegistry.xml");
				} else {
					// On OS400 every occurrence of ProdData in WAS_HOME becomes UserData, so
					// /a/ProdData/b yields /a/UserData/b/profileRegistry/profileregistry.xml.
					String profileDataPath = this.wasHome;
					Pattern p1 = Pattern.compile("ProdData");
					Matcher m1 = p1.matcher(profileDataPath);
					// Need to replace "ProdData" with "UserData"
					profileDataPath = m1.replaceAll("UserData");
					
					registry = new File(profileDataPath + File.separatorChar + 
							"profileRegistry" + File.separatorChar + "profileregistry.xml");
				}
				if (!registry.exists()  || !registry.canRead()) {
					String message = "Unable to fine the profile registry in the expected location of '" 
						+ registry.getAbsolutePath() + "';  "
						+ "profiles will not be discovered for this WAS instance.";
					logger.log(Level.WARNING, message);
					// The outer handler catches this, so a missing or unreadable registry only
					// ends this pass of discovery and the next timer notification tries again.
					throw new Exception(message);
				}
				
				logger.log(Level.FINE, "Parsing the profile registry located at '" + registry.getAbsolutePath() + "'.");
				p.parse(registry.toURL());
				
				NodeList nl = p.getDocument().selectNodes("/profiles/profile");
				// Registry profiles keyed by name; entries with an empty name are skipped, and a
				// repeated name keeps the last element read.
				Map regProfiles = new Hashtable();
				
				for (int i  = 0;i < nl.getLength(); i++) {
					
					XMLElement e = (XMLElement) nl.item(i);
					String name = e.getAttribute("name");
					
					if ((name != null) && (name.length() != 0)) {
						try {
							regProfiles.put(name, e);
						} catch (Throwable profileException) {
							logger.log(Level.WARNING, "Failed to register the websphere profile '" + name + "'.");
						}
					}
				}
				
				//register new profiles and rediscover known ones
				for (Iterator it = regProfiles.keySet().iterator(); it.hasNext();) {
				
					Object key = it.next();
					if (!profileMap.containsKey(key)) {
						
						XMLElement e = (XMLElement) regProfiles.get(key);
						String path = e.getAttribute("path");
						String template = e.getAttribute("template");
						boolean isManager = false;
						// A template ending in dmgr or management marks a deployment manager
						// profile, created with type dmgr; every other profile gets default.
						if ((template.endsWith("dmgr")) || (template.endsWith("management"))) {
							isManager = true;
						}
						
						try {
							WASProfile profile = 
								new WASProfile(
								  this, 
								  key.toString(),
								  path,
								  isManager ? "dmgr" : "default"
								);
							
							Server.getServer().registerComponent(
								profile, (ObjectName) null, "was_profile");
							
							profileMap.put(key, profile);
						} catch (Throwable profileException) {
							// A profile that fails to build or register is never put in
							// profileMap, so the next discovery pass attempts it again.
							continue;
						}
					} else {
						//already existed..make sure weve gone through discovery for it
						//for any exposed mbeans on it
						((WASProfile)profileMap.get(key)).discover();
					}
				}
				
				// Profiles still held in profileMap but no longer in the registry are unregistered
				// as components.
				for (Iterator it = profileMap.keySet().iterator(); it.hasNext();) {
					Object key = it.next();
					if (!regProfiles.containsKey(key)) {
						WASProfile profile = (WASProfile) profileMap.get(key);
						Server.getServer().unregisterComponent(profile.getObjectName());
					}
				}
			} catch (Throwable t) {
				// Any failure ends this pass with a warning rather than propagating into the timer
				// notification.
				logger.log(Level.WARNING, "Caught an unhandled exception while discovering WAS components in '" + 
						this.wasHome + "'.", t);
			} finally {
				Thread.currentThread().setContextClassLoader(contextClassLoader);
			}
		}
	}
	
    private void verifyIbmJars() {
	    logger.fine("WebSphere Application Server version: " + version + ".");
        
	    String[] ibmJarList = getIbmJarList();
        
	    // Starts as found and is downgraded in the loop. Each successful copy sets restart needed;
	    // the first failed copy sets jars needed and stops the loop. With three jars where the
	    // first copies and the second fails, the final status is jars needed.
	    setWasJarStatus(JARSTATUS_JARS_FOUND);
	    
	    File extDir = new File(E1Agent.getAgent().getJdeHome(), "lib" + File.separator + "ext");
	    if (!extDir.exists()) extDir.mkdir();
	    
        for (int i=0;i<ibmJarList.length; i++) {
            
            File source = new File(wasHome + ibmJarList[i]);
            File dest = new File(extDir, source.getName());
            
            logger.fine("Checking " + dest.getName() + " against a " + E1Agent.getAgent().getPlatform() + " WAS 7.0 or greater configuration.");
            
            // A jar is copied when it is missing or its size differs from the source; equal sizes
            // count as current.
            if (!dest.exists() || (dest.length() != source.length())) {
                try {
                    FileInputStream fis = new FileInputStream(source);
                    FileOutputStream fos = new FileOutputStream(dest);
                    try {
                        logger.info("Copying file " + source.getAbsolutePath() + " to " + dest.getAbsolutePath());
                        E1AgentUtils.copy(fis, fos);
                        logger.fine("Source size:" + source.length() + "; Dest size:" + dest.length());
                        setWasJarStatus(JARSTATUS_RESTART_NEEDED);
                    } catch (Exception e) {
                    	setWasJarStatus(JARSTATUS_JARS_NEEDED);                                
                        break;
                    } finally {
                        fis.close();
                        fos.close();
                    }
                } catch (Throwable t) {
                	setWasJarStatus(JARSTATUS_JARS_NEEDED);  
                    break;
                }
            } 
        }
        
        logger.fine("Was JAR status = " + getWasJarStatus());
    }
    
    //the jar list depends on the platform
    private String[] getIbmJarList() {
        String[] jarList = null;
        
        // OS400 uses only the two WebSphere jars. Solaris and both HP platform names take
        // ibmjgssprovider.jar from jre/lib/endorsed rather than jre/lib. All other platforms use
        // the default list.
        if ("os400".equals(E1Agent.getAgent().getPlatform())) {
            jarList = wasOs400Jars;
        } else if("solaris".equals(E1Agent.getAgent().getPlatform())
        		|| "hpux".equals(E1Agent.getAgent().getPlatform())
        		|| "hpia64".equals(E1Agent.getAgent().getPlatform())) {
        	jarList = wasSunHpJars;
        }
		else {
            jarList = wasJars;
        }        
        return jarList;
    }
    
    public String getIbmJars() {
        String jarList = "";
        String[] ibmJarList = getIbmJarList();
        
        // Needs a non-empty list; with the OS400 list the result is
        // com.ibm.ws.admin.client_7.0.0.jar, com.ibm.ws.security.crypto.jar.
        File ibmJar = new File(wasHome + ibmJarList[0]);
        jarList = ibmJar.getName();
        
        for (int i=1; i<ibmJarList.length; i++) {
            ibmJar = new File(wasHome + ibmJarList[i]);
            jarList += ", " + ibmJar.getName();
        }
        return jarList;
    }
       
	/** 
	 * Downloads the WebSphere admin client jars into JDE_HOME/lib/ext.
	 * 
	 * @throws Exception
	 */
	public void installWebSphereAdminClientJars(String wasClientMainUrl, String wasClientVersionNum) throws Exception {
		
		// Both arguments are required; the exception messages name them adminJarURL and
		// adminJarType.
		if (wasClientMainUrl == null) {
			throw new NullPointerException("adminJarURL");
		}
		if (wasClientVersionNum == null) {
			throw new NullPointerException("adminJarType");
		}
		
		String baseDir = 
			E1Agent.getAgent().getJdeHome()+ File.separatorChar + "lib" + File.separatorChar + "ext";
		
		logger.log(Level.INFO, "Installing the WebSphere Admin Client Jar type '" +
		  wasClientVersionNum + "' to location '" + baseDir + "'.");
		
		File wasJarDir = new File(baseDir);
		if (!wasJarDir.exists()) {
			wasJarDir.mkdir();
		}
		
		// Always the default jar list, whatever the platform.
		String[] jarNames = 
			this.wasJars;
		
		if (jarNames == null || jarNames.length == 0) {
			String message = "Unable to install the WebSphere Admin Client Jar of type '" + wasClientVersionNum +  
				"' to '" + wasJarDir.getAbsolutePath() + "';  the jar was not recognized.";
			logger.log(Level.WARNING, message);
			throw new Exception(message);
		}

		// Both arguments are already known to be non-null here, so this rejects an empty base URL.
		if (wasClientVersionNum == null || wasClientMainUrl.length() < 1) {
			String message = "Unable to download the WebSphere Admin Client Jar from url '" +
			    wasClientMainUrl + "' to location '" + wasJarDir.getAbsolutePath() + 
			    "';  the URL does not specify an actual file to download.";
			logger.log(Level.WARNING, message);
			throw new Exception(message);
		}
		
		try {
			
			for (int i =0; i < jarNames.length; i++) {
				File jarFile = new File(baseDir, new File(jarNames[i]).getName());
				if (!jarFile.exists()) {
					// The URL is the base plus the jar's relative path, separators included, so a
					// base B on a platform using / yields
					// B/runtimes/com.ibm.ws.admin.client_7.0.0.jar; only jars whose file name is
					// absent from lib/ext are fetched.
					ComponentCollection.downloadFile(wasClientMainUrl + jarNames[i], baseDir);	
					setWasJarStatus(JARSTATUS_RESTART_NEEDED);
				} else {
					String message = jarNames[i] + " already exists in '" + baseDir + 
						"'.  Skipping the copy process for this jar file.";
					logger.log(Level.INFO, message);
				}
			}
			
		} catch (Exception e) {
			String message = "Unable to download the WebSphere Admin Client Jar type'" +
			    wasClientVersionNum + "' from URL '" + wasClientMainUrl + "' to location '" + 
			    baseDir + "';  an exception occurred during the transfer.";
			logger.log(Level.WARNING, message, e);
			// Jars downloaded before the failure stay in place, and a restart-needed status
			// already set is kept.
			throw new Exception(message, e);
		}
	}
	
}
