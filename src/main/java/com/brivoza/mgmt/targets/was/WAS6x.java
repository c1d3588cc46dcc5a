package com.brivoza.mgmt.targets.was;

import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.agent.Server;
import com.brivoza.mgmt.components.ComponentCollection;
import com.brivoza.mgmt.components.WebSphereAdminClientComponent;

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
 * Class for managing a Websphere 6.x Application Server instance.  This object
 * allows the querying/management of Websphere profiles.
 */
public class WAS6x extends WASServer implements MBeanRegistration,
		NotificationListener {

	private static Logger logger = Logger.getLogger(WAS6x.class.getName());

	protected static final String versionRegex = "6\\.[01]\\..*";

	/**
	 * A list of jars needed for connection to the WebSphere server. For WAS 6.1
	 * and later these are copied to the E1Agent lib/ext/ folder.
	 */
	protected final String[] wasJars = {
			File.separator + "runtimes" + File.separator
					+ "com.ibm.ws.admin.client_6.1.0.jar",
			File.separator + "plugins" + File.separator
					+ "com.ibm.ws.security.crypto_6.1.0.jar",
			File.separator + "java" + File.separator + "jre" + File.separator
					+ "lib" + File.separator + "ext" + File.separator
					+ "ibmkeycert.jar" };

	/**
	 * On os400 only the first two jars are needed; the ibmkeycert jar from the JRE ext folder is
	 * left out.
	 */
	protected final String[] wasOs400Jars = {
			File.separator + "runtimes" + File.separator
					+ "com.ibm.ws.admin.client_6.1.0.jar",
			File.separator + "plugins" + File.separator
					+ "com.ibm.ws.security.crypto_6.1.0.jar" };

	/**
	 * Constructor for the WebSphere 6.x server object.
	 * 
	 * @param instanceName
	 *            The unique identifying name for this instance.
	 * @param wasHome
	 *            The full path ($WS_HOME) to the WebSphere installation.
	 * @throws Exception
	 *             If there is an error instantiating the WebSphere server,
	 *             including an invalid version specified by the customer.
	 */
	public WAS6x(String instanceName, String wasHome) throws Exception {
		this(instanceName, wasHome, null, null);
	}

	/**
	 * Constructor for the WebSphere 6.x server object.
	 * 
	 * @param instanceName
	 *            The unique identifying name for this instance.
	 * @param wasHome
	 *            The full path ($WS_HOME) to the WebSphere installation.
	 * @param clientJarType
	 *            The type of client JAR to load.
	 * @param clientJarURL
	 *            The URL of the client JAR.
	 * @throws Exception
	 *             If there is an error instantiating the WebSphere server,
	 *             including an invalid version specified by the customer.
	 */
	public WAS6x(String instanceName, String wasHome, String clientJarType,
			String clientJarURL) throws Exception {

		// Call up the parent class constructor to handle the
		// base level tasks.
		super("was6", instanceName, wasHome);

		logger.log(Level.INFO, "Instantiating a new WAS6 instance '"
				+ instanceName + "' using wasHome '" + wasHome + "'.");

		// Read the WAS product file to check the version
		DOMParser parser = new DOMParser();
		parser.setAttribute("oracle.xml.parser.XMLParser.Standalone", Boolean.TRUE);
		// non-validating
		parser.setValidationMode(0);
		// A missing WAS.product file throws out of the constructor, just as a version mismatch
		// does.
		parser.parse(new FileInputStream(wasHome + File.separatorChar
				+ "properties" + File.separatorChar + "version"
				+ File.separatorChar + "WAS.product"));

		// Get the parsed product file
		XMLDocument doc = parser.getDocument();

		// Read the description string from the XML file
		description = doc.getDocumentElement().getAttribute("name");

		// Verify the version of the WebSphere server
		version = E1AgentUtils.getNodeContent((Element) doc.selectSingleNode("/product/version"));

		// Jar verification runs only for a supported version; anything else, including a missing
		// version element, makes the constructor throw.
		if (version != null && Pattern.matches(versionRegex, version)) {
			// Verify the IBM jar files for Websphere
			verifyIbmJars();
		} else {

			String errorMsg = "Unable to create the WebSphere instance '"
					+ instanceName + "' using WAS_HOME '" + wasHome
					+ "';  the product version '" + version
					+ "' did not match the expected version";

			logger.log(Level.WARNING, errorMsg);
			throw new Exception(errorMsg);
		}
	}

	/**
	 * Perform discovery of the WebSphere profiles contained in the
	 * $WAS_HOME/properties/profileRegistry.xml file. Only the top level
	 * WebSphere server(s) for each profile will be extracted.
	 */
	public void discover() {

		// jar status 0: no jar problems
		if (getWasJarStatus() == 0) {

			logger.log(Level.FINE,
					"Performing discovery for the WAS home '" + wasHome + "'.");

			// The context class loader is saved here and restored in finally, so a change made
			// during discovery does not leak to the calling thread.
			ClassLoader originalCl = Thread.currentThread()
					.getContextClassLoader();
			try {

				DOMParser parser = new DOMParser();

				XMLDocument doc = null;
				File profileXml = null;
				Map currentProfiles = null;

				if (!"os400".equals(E1Agent.getAgent().getPlatform())) {
					profileXml = new File(wasHome + File.separatorChar
							+ "properties" + File.separatorChar
							+ "profileRegistry.xml");
				} else {
					// On os400 the profile registry lies under a UserData tree that mirrors the
					// ProdData install path, e.g. /QIBM/ProdData/WebSphere becomes
					// /QIBM/UserData/WebSphere.
					Pattern p = Pattern.compile("ProdData");
					Matcher m = p.matcher(wasHome);
					String userDataHome = m.replaceAll("UserData");
					profileXml = new File(userDataHome + File.separatorChar
							+ "profileRegistry" + File.separatorChar
							+ "profileregistry.xml");
				}

				if (profileXml.exists() && profileXml.canRead()) {

					logger.log(Level.FINE,
							"Parsing the profile registry located at '"
									+ profileXml.getAbsolutePath() + "'.");
					parser.parse(profileXml.toURL());

					doc = parser.getDocument();

				} else {

					String errorMsg = "Unable to fine the profile registry in the expected location of '"
							+ profileXml.getAbsolutePath()
							+ "';  profiles will not be discovered for this WAS instance.";
					logger.log(Level.WARNING, errorMsg);
					// The throw is caught by the outer Throwable handler, so a missing registry
					// only logs a warning and stops discovery.
					throw new Exception(errorMsg);

				}

				NodeList currProfileList = doc.selectNodes("/profiles/profile");

				currentProfiles = new Hashtable();
				for (int i = 0; i < currProfileList.getLength(); i++) {
					XMLElement profileNode = (XMLElement) currProfileList
							.item(i);
					String profileName = profileNode.getAttribute("name");
					// Profiles without a name are skipped, since the name is the key in both maps.
					if (profileName != null && profileName.length() != 0) {
						try {
							currentProfiles.put(profileName, profileNode);
						} catch (Throwable th) {
							logger.log(Level.WARNING,
									"Failed to register the websphere profile '"
											+ profileName
											+ "'.");
						}
					}
				}

				// Add new profiles to the server component list
				// Gather up information for each profile element's
				// corresponding profile object.

				for (Iterator pathIter = currentProfiles.keySet().iterator(); pathIter
						.hasNext();) {
					Object currKey = pathIter.next();

					if (!profileMap.containsKey(currKey)) {
						XMLElement profileNode = (XMLElement) currentProfiles
								.get(currKey);
						String currPath = profileNode.getAttribute("path");
						String profileType = profileNode
								.getAttribute("template");

						// Profiles built from a "dmgr" template are manager
						// profiles; all others are default profiles.
						try {

							// A template ending in "dmgr" marks a deployment manager profile; any
							// other template is treated as "default".
							WASProfile profile = new WASProfile(this,
									currKey.toString(), currPath,
									(profileType.endsWith("dmgr") ? "dmgr"
											: "default"));

							Server.getServer().registerComponent(profile,
									(ObjectName) null, "was_profile");

							// The profile is stored only after registration succeeds, so a failed
							// profile is tried again on the next discovery.
							profileMap.put(currKey, profile);

						} catch (Throwable ex) {
							// Blanket catch for any Exceptions which may occur
							// during construction/registration of new server
							// component.
						}
					} else {
						WASProfile currProf = (WASProfile) profileMap
								.get(currKey);
						// Profiles that are already known are rediscovered rather than created
						// again.
						currProf.discover();
					}

				}

				// Go through profile map and unregister any entries that are not in
				// the WAS installation / root directory anymore
				for (Iterator profileIter = profileMap.keySet().iterator(); profileIter
						.hasNext();) {
					Object currKey = profileIter.next();

					// If this profile key is not in the current set of profiles
					// in the system, its component is unregistered.
					if (!currentProfiles.containsKey(currKey)) {

						WASProfile profile = (WASProfile) profileMap
								.get(currKey);

						// The stale profile is unregistered but stays in profileMap, so it is
						// unregistered again on every later discovery.
						Server.getServer().unregisterComponent(profile.getObjectName());
					}
				}

			} catch (Throwable th) {
				logger.log(Level.WARNING,
						"Caught an unhandled exception while discovering WAS components in '"
								+ wasHome + "'.", th);
			} finally {
				Thread.currentThread().setContextClassLoader(originalCl);
			}

		} // end if not WAS JAR files are missing.

	}

	/**
	 * Verifies that the ibm server jar files that are required for connection
	 * are present. For WAS 6.1 and later, missing or differing jars are copied
	 * to the E1Agent $JDE_HOME/lib/ext/ directory.
	 */
	private void verifyIbmJars() {

		// Log the Websphere Application Server version
		logger.fine("WebSphere Application Server version: " + version + ".");

		// Get the copy of the jarlist for the given WAS version
		String jarList[] = getIbmJarList();

		// Set status: 0 = ok, 1 = missing or failed, 2 = copied
		setWasJarStatus(0);

		// Verify each jar. For WAS 6.0 only check that it exists; otherwise
		// copy it when it is missing or its size differs from the source jar.
		File destJar;
		File sourceJar;
		File agentLibDir = new File(E1Agent.getAgent().getJdeHome(), "lib"
				+ File.separator + "ext");

		// Create the lib/ext directory if it is missing.
		if (!agentLibDir.exists())
			agentLibDir.mkdir();

		// Status 1 stops the copy at the first failed jar; status 2 means at least one jar was
		// copied; 0 means nothing was done.
		for (int k = 0; k < jarList.length; k++) {

			sourceJar = new File(wasHome + jarList[k]);
			destJar = new File(agentLibDir, sourceJar.getName());
			// For 6.0 the jars are only checked for existence and never copied, so a missing one
			// leaves status 1.
			if (version.startsWith("6.0")) {
				// Verify WAS 6.0 jars for discovery
				logger.fine("Checking " + destJar.getName()
						+ " against a " + E1Agent.getAgent().getPlatform()
						+ " WAS 6.0 configuration.");

				// If the file does not exist, we need to throw a failure flag
				// and notify the user
				if (!destJar.exists()) {
					setWasJarStatus(1);
					logger.fine(destJar.getAbsolutePath()
							+ " not found.  This jar is needed for discovery and connection to your WebSphere Applicaiton Server.");

				}
			} else {
				// Verify the jar for the generic connector of WAS 6.1+
				logger.fine("Checking " + destJar.getName()
						+ " against a " + E1Agent.getAgent().getPlatform()
						+ " WAS 6.1 or greater configuration.");
				// Size is the only freshness test, so a jar that changed without changing length
				// is not copied again.
				if (!destJar.exists() || destJar.length() != sourceJar.length()) {
					// copy the missing jar to the Agents $JDE_HOME/lib/ext/
					// path
					try {
						FileInputStream fIn = new FileInputStream(sourceJar);
						FileOutputStream fOut = new FileOutputStream(destJar);
						try {
							logger.info("Copying file "
									+ sourceJar.getAbsolutePath() + " to "
									+ destJar.getAbsolutePath());
							E1AgentUtils.copy(fIn, fOut);
							logger.fine("Source size:" + sourceJar.length()
									+ "; Dest size:" + destJar.length());
							setWasJarStatus(2);
						} catch (Exception e) {
							setWasJarStatus(1);
							break;
						} finally {
							fIn.close();
							fOut.close();
						}
					} catch (Throwable th) {
						setWasJarStatus(1);
						// An exception opening either stream also sets status 1 and skips the
						// remaining jars.
						break;
					}
				}
			}
		}

		logger.fine("Was JAR status = " + getWasJarStatus());
	}

	/**
	 * Determines the list of IBM JAR files based on the WebSphere/OS platform.
	 * 
	 * @return A list of IBM JAR dependencies on WebSphere vendor server. This decision
	 *         is based on the server platform.
	 */
	private String[] getIbmJarList() {
		String[] jarList = null;
		if ("os400".equals(E1Agent.getAgent().getPlatform()))
			jarList = wasOs400Jars;
		else
			jarList = wasJars;

		return jarList;
	}

	/**
	 * Returns the required IBM jar files joined with the ", " substring: the
	 * file names for WAS 6.0, the absolute paths otherwise.
	 * 
	 * @return Returns the list of required IBM jar files.
	 */
	public String getIbmJars() {

		int k = 0;

		// Get the required jar list
		String jarList[] = getIbmJarList();
		File jarFile;

		// Concatenate the jar names together and return them
		String jarUrls = "";

		if (version.startsWith("6.0")) {
			// Assumes the jar list is not empty; both lists hold at least two entries.
			jarFile = new File(wasHome + jarList[k]);
			jarUrls = jarFile.getName();
			for (k = 1; k < jarList.length; k++) {
				jarFile = new File(wasHome + jarList[k]);
				jarUrls = jarUrls + ", " + jarFile.getName();
			}
		} else {
			jarFile = new File(wasHome + jarList[k]);
			jarUrls = jarFile.getAbsolutePath();
			for (k = 1; k < jarList.length; k++) {
				jarFile = new File(wasHome + jarList[k]);
				jarUrls = jarUrls + ", " + jarFile.getAbsolutePath();
			}

		}

		return jarUrls;
	}

	/**
	 * Downloads the WebSphere Admin Client jars of the given type from the
	 * given URL into $JDE_HOME/lib/ext.
	 */
	public void installWebSphereAdminClientJars(String adminJarURL,
			String adminJarType) throws Exception {
		// Validate arguments
		if (adminJarURL == null)
			throw new NullPointerException("adminJarURL");
		if (adminJarType == null)
			throw new NullPointerException("adminJarType");

		String installLocation = E1Agent.getAgent().getJdeHome() + File.separatorChar
				+ "lib" + File.separatorChar + "ext";

		logger.log(Level.INFO,
				"Installing the WebSphere Admin Client Jar type '"
						+ adminJarType + "' to location '" + installLocation
						+ "'.");

		// If the directory does not exist , create it (this could happen for
		// any new installations)

		File targetDir = new File(installLocation);
		if (!targetDir.exists())
			targetDir.mkdir();

		String[] jarsToDownload = WebSphereAdminClientComponent
				.getRequiredAdminClientJarFiles(adminJarType);
		if (jarsToDownload == null || jarsToDownload.length == 0) {
			String errorMsg = "Unable to install the WebSphere Admin Client Jar of type '"
					+ adminJarType
					+ "' to '"
					+ targetDir.getAbsolutePath()
					+ "';  the jar was not recognized.";
			logger.log(Level.WARNING, errorMsg);
			throw new Exception(errorMsg);
		}

		// next make sure a URL was given
		if (adminJarType == null || adminJarURL.length() < 1) {
			String errorMsg = "Unable to download the WebSphere Admin Client Jar from url '"
					+ adminJarURL
					+ "' to location '"
					+ targetDir.getAbsolutePath()
					+ "';  the URL does not specify an actual file to download.";
			logger.log(Level.WARNING, errorMsg);
			throw new Exception(errorMsg);
		}

		try {
			for (int i = 0; i < jarsToDownload.length; i++) {
				if (!new File(installLocation, jarsToDownload[i]).exists()) {
					ComponentCollection.downloadFile(adminJarURL
							+ jarsToDownload[i], installLocation);
					// Status 2 marks that at least one jar was newly downloaded; jars already
					// present leave the status unchanged.
					setWasJarStatus(2);
				} else {
					logger.log(Level.INFO, jarsToDownload[i]
							+ " already exists in '" + installLocation + "'."
							+ "  Skipping the copy process for this jar file.");
				}
			}
		} catch (Exception ex) {
			String errorMsg = "Unable to download the WebSphere Admin Client Jar type'"
					+ adminJarType
					+ "' from URL '"
					+ adminJarURL
					+ "' to location '"
					+ installLocation
					+ "';  an exception occurred during the transfer.";
			logger.log(Level.WARNING, errorMsg, ex);
			throw new Exception(errorMsg, ex);
		}

	}
}
