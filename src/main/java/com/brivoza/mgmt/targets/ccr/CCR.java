package com.brivoza.mgmt.targets.ccr;

import com.brivoza.mgmt.agent.CCRDumpFileGen;
import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.agent.Server;
import com.brivoza.mgmt.targets.ManagedTarget;
import com.brivoza.mgmt.targets.log.ServerLogFile;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.timer.Timer;

import oracle.xml.parser.v2.XMLElement;

import org.apache.commons.modeler.Registry;

/**
 * Management target for an Oracle Configuration Manager (CCR) instance.
 */
public class CCR extends ManagedTarget implements NotificationListener
{
	private static Logger logger = Logger.getLogger(CCR.class.getName());

	public static final String BIN_DIR = "bin";
	public static final String LOG_DIR = "log";
	public static final String INVENTORY_DIR = "inventory";
	public static final String STATE_DIR = "state";
	public static final String REVIEW_DIR = "review";

	public static final String SILENT_INSTALL_FLAG = "-s";
	public static final String PROXY_INSTALL_FLAG = "-p";
	public static final String DEINSTALL_PACKAGE_FLAG = "-d";
	public static final String VERBOSE_TEST_FLAG = "-verbose";
	public static final String CORE_JAR = "core.jar";
	public static final String AUTOMATIC_UPDATE = "automatic_update";
	public static final String COLLECT = "collect";
	public static final String GET_UPDATES = "getupdates";
	public static final String HOLD = "hold";
	public static final String RESUME = "resume";
	public static final String REGISTER = "register";
	public static final String STATUS = "status";
	public static final String TEST = "test";
	public static final String UPLOAD = "upload";
	public static final String COLLECTION_INTERVAL = "collection_interval=";
	public static final String SET = "set";

	public static final String WIN_SETUP_EXE = "setupCCR.exe";
	public static final String WIN_DEPLOY_PACKAGES_BAT = "deployPackages.bat";
	public static final String WIN_EMCCR_BAT = "emCCR.bat";
	public static final String UNIX_SETUP = "setupCCR";
	public static final String UNIX_DEPLOY_PACKAGES = "deployPackages";
	public static final String UNIX_EMCCR = "emCCR";

	public static final int EMCCR = 1;
	public static final int SETUP = 2;
	public static final int DEPLOY_PACKAGES = 3;

	// constants for setting the collection interval AS expected by CCR
	public static final String FREQUENCY = "FREQ=";
	public static final String FREQUENCY_DAILY = "DAILY";
	public static final String FREQUENCY_MONTHLY = "MONTHLY";
	public static final String FREQUENCY_WEEKLY = "WEEKLY";

	public static final String BYDAY = "BYDAY=";
	public static final String BYDAY_MON = "MON";
	public static final String BYDAY_TUE = "TUE";
	public static final String BYDAY_WED = "WED";
	public static final String BYDAY_THU = "THU";
	public static final String BYDAY_FRI = "FRI";
	public static final String BYDAY_SAT = "SAT";
	public static final String BYDAY_SUN = "SUN";

	public static final String BYMONTHDAY = "BYMONTHDAY=";
    public static final String BYHOUR = "BYHOUR=";
    public static final String BYMINUTE = "BYMINUTE=";

	private Registry				targetRegistry		= null;
	private String					CCRHome				= null;
	private Timer					ccrDumpFileTimer	= null;

	/**
	 * Create a new instance of the CCR managed target.
	 *
	 * @throws Exception
	 */
	public CCR() throws Exception
	{
		super("ocm", "ocm");

		// installPath is the ccr subdirectory of the JDE home. CCRHome is the JDE home itself, and
		// that value is what history events record as ccrHome.
		installPath = E1Agent.getAgent().getJdeHome()
			+ File.separatorChar + "ccr";
			CCRHome = E1Agent.getAgent().getJdeHome();
		configDir = installPath;

		// if the directory doesn't exist, then issue an error and throw an exception
		File file = new File(installPath);
		// Throwing here stops the target from being created when there is no ccr directory under
		// the JDE home.
		if (!file.isDirectory())
		{
			String msg = "CCR does not exist in directory '" + file.toString() + "'.  A new instance of '"
						 + CCR.class.getName() + "' with instance name '" + instanceName
						 + "' will not be created.";
			logger.log(Level.WARNING, msg);
			throw new Exception(msg);
		}

		// if the emCCR executable exists then start the dump file timer
		File testFile = new File(installPath + File.separatorChar + BIN_DIR + File.separatorChar
								 + getPlatformSpecificCommandLineParms(EMCCR));
		// The dump timer runs only when the emCCR script exists, that is, when CCR is installed.
		// installCCR starts it later for a new install.
		if (testFile.isFile())
			startTimer();


		logger.log(Level.FINER, "Creating a new instance of '"
				   + CCR.class.getName()
				   + "' with instance name '"
				   + instanceName + "'.");

		// load the descriptors for this mbean
		try
		{
			// If the descriptors cannot be loaded, the failure is logged and construction
			// continues.
			getRegistry().loadDescriptors(
				Server.getServer().getResourceURL(
					"/com/brivoza/mgmt/targets/ccr/mbeans-descriptors.xml"));
		} catch (Throwable t)
		{
			logger.log(Level.WARNING,
					   "Failed to load the MBean descriptors for instance '"
					   + instanceName + "'.", t);
		}

		// Refresh the xml files in the CCR review directory
		refreshReviewXMLFiles();
	}

	/**
	 * Copies the persisted credential values from the Management Console
	 * connection onto this target's configuration MBean.
	 * @param currentDesiredState String not used.
	 */
	public void performDefaultConfig(String currentDesiredState)
	{
		// only applies to agent type 2
		if (E1Agent.getAgent().getAgentType() == 2)
		{
			MBeanServer mbs = Server.getServer().getMBeanServer();
			// Both connections are needed. Credentials are read from the Management Console and
			// written to the local MBean server.
			if (mbs == null)
			{
				logger.warning("Unable to obtain MBeanServer to performDefaultConfig()");
				return;
			}

			MBeanServerConnection oms = E1Agent.getAgent().getManagementServerConnection();
			if (oms == null)
			{
				logger.warning("Unable to obtain Management Console "
							   + "MBeanServer connection to performDefaultConfig()");
				return;
			}

			try
			{
				// The same object name is used on both servers, so the console's attribute values
				// map one to one onto the local configuration MBean.
				String CONFIG_OBJECT_INSTANCE = "jde:instanceName=ocm,targetType=ocm,metricName=ocm_ini,metricGroup=Oracle Configuration Manager Credentials,metricType=config";

				// The attribute names must match the names that installCCR and
				// setAllPersistedCredentials read and write.
				String attrs[] 	= {"customerIdentificationNumber","metaLinkId","countryCode","proxyServerName","proxyServerPort","authenticationUserName","authenticationPassword"};

				// create an AttributeList of the user information so we can set these attribute on the persisted object
				AttributeList attrList = oms.getAttributes(ObjectName.getInstance(CONFIG_OBJECT_INSTANCE), attrs);

				// set the values at the CCR target instance using these values from the Management Consle
				mbs.setAttributes(ObjectName.getInstance(CONFIG_OBJECT_INSTANCE), attrList);
			}
			catch (Exception e)
			{
				logger.log(Level.WARNING,
						"Unable to perform default configuration of instance "
						+ instanceName, e);
			}
		}
    }

	/**
	 * Start the CCR instance.
	 *
	 * This operation does nothing for a CCR instance.
	 *
	 * @param input String not used.
	 * @throws Exception
	 */
	public void start(String input) throws Exception
	{
	}

	/**
	 * Stop the CCR instance.
	 *
	 * This operation does nothing for a CCR instance.
	 *
	 * @param input String not used.
	 */
	public void stop(String input)
	{
	}

	/**
	 * This method is not used by a CCR instance.  The
	 * installCCR() method performs the install operation.
	 *
	 * @return boolean false
	 */
	public boolean install()
	{
		// Installation goes through installCCR, which needs the license flag.
		return false;
	}

	/**
	 * Uninstall the CCR instance.  This method removes all of
	 * the local CCR files from the local directory.  This
	 * operation cannot be undone.
	 * @return boolean successful completion flag.
	 * @throws Exception
	 */
	public boolean uninstall() throws Exception
	{
		String results = null;

		try
		{

            // return an exception if the type directory doesn't exist
			File dir = new File(installPath);
			// The ccr directory must exist, or nothing is uninstalled.
			if (!dir.isDirectory())
				throw new Exception("CCR directory '" + installPath + "' doesn't exist.");

			// make the call to uninstall the CCR
			results = E1AgentUtils.CommandLineReader.getInstance(new String[]{
				installPath + File.separatorChar + BIN_DIR + File.separatorChar + getPlatformSpecificCommandLineParms(DEPLOY_PACKAGES),
				DEINSTALL_PACKAGE_FLAG,
				installPath + File.separatorChar + INVENTORY_DIR + File.separatorChar + CORE_JAR}).getStdout();

			// delete the install directories
			if (!E1AgentUtils.recursiveDelete(dir))
				throw new Exception("Cannot delete '" + dir + "' directory.");

            // The history event is written only after both the deinstall and the delete succeed.
            XMLElement event = recordHistoricalEvent("uninstall");
            event.setAttribute("instanceName",  instanceName);
            event.setAttribute("targetType",    targetType);
            event.setAttribute("ccrHome",       CCRHome);
            saveHistoryDocument();

			results = "Uninstall of Oracle Configuration Client successful.";
		} catch (Exception e)
		{
			logger.log(Level.WARNING,
					"Unable to uninstall the Oracle Configuration Client instance '"
					+ instanceName + "'.", e);
			throw new Exception("Unable to uninstall Oracle Configuration Client.", e);
		}
		// Success always returns true, and every failure is thrown instead.
		return true;
	}

	/**
	 * Installs a new CCR instance from the files in the install directory, using
	 * the credentials and proxy information persisted for the Management Console.
	 * @param licenseAgreement String a flag indicating whether the user accepted
	 * the Oracle Configuration Management license agreement or not.
	 * @return The stdout from the setup command.
	 * @throws Exception
	 */
	public String installCCR(String licenseAgreement) throws Exception
	{
		String results = "";
		String proxyString = "";

		try
		{
			// Any value that contains "false" anywhere blocks the install. A null value throws
			// inside the try and is reported as an install failure.
			if (licenseAgreement.indexOf("false") != -1)
				throw new Exception("The license agreement must be accepted before installing.");

			// perform the default configuration so any new values from a Refresh occur
			performDefaultConfig(null);

			// retrieve the instances required install information
			MBeanServer mbs = Server.getServer().getMBeanServer();
			if (mbs == null)
			{
				throw new Exception("Unable to obtain MBeanServer.");
			}
			String CONFIG_OBJECT_INSTANCE = "jde:instanceName=ocm,targetType=ocm,metricName=ocm_ini,metricGroup=Oracle Configuration Manager Credentials,metricType=config";
			// Customer ID, MetaLink ID and country code are required, and an empty value aborts
			// the install. Proxy values may be empty. A null attribute value fails in toString and
			// is reported as an install failure.
			String customerID 		= mbs.getAttribute(ObjectName.getInstance(CONFIG_OBJECT_INSTANCE), "customerIdentificationNumber").toString();
			if (customerID.length() == 0)
			{
				throw new Exception("The Customer Identification Number has not been set for the Management Console.");
			}
			String metaLinkID 		= mbs.getAttribute(ObjectName.getInstance(CONFIG_OBJECT_INSTANCE), "metaLinkId").toString();
			if (metaLinkID.length() == 0)
			{
				throw new Exception("The MetaLink ID has not been set for the Management Console.");
			}
			String countryCode 		= mbs.getAttribute(ObjectName.getInstance(CONFIG_OBJECT_INSTANCE), "countryCode").toString();
			if (countryCode.length() == 0)
			{
				throw new Exception("The Country Code has not been set for the Management Console.");
			}
			String proxyServerName	= mbs.getAttribute(ObjectName.getInstance(CONFIG_OBJECT_INSTANCE), "proxyServerName").toString();
			String proxyServerPort	= mbs.getAttribute(ObjectName.getInstance(CONFIG_OBJECT_INSTANCE), "proxyServerPort").toString();
			String proxyUserName	= mbs.getAttribute(ObjectName.getInstance(CONFIG_OBJECT_INSTANCE), "authenticationUserName").toString();
			String proxyPassword	= mbs.getAttribute(ObjectName.getInstance(CONFIG_OBJECT_INSTANCE), "authenticationPassword").toString();

			// throw an exception if the type directory doesn't exist
			File dir = new File(installPath);
			if (!dir.isDirectory())
				throw new Exception("Directory '" + installPath + "' doesn't exist.");

			// throw an exception if it's already installed
			File testFile = new File(installPath + File.separatorChar + BIN_DIR
									 + File.separatorChar + getPlatformSpecificCommandLineParms(EMCCR));
			// Whether CCR is installed is decided only by the presence of the emCCR script. The
			// same test is used in the constructor, in getState and in every manual command.
			if (testFile.isFile())
				throw new Exception("Already installed.  This has been determined by the presence of'"
									+ installPath + File.separatorChar + BIN_DIR + File.separatorChar
									+ getPlatformSpecificCommandLineParms(EMCCR) + "'");

			// create the command line based on what the user has set
			E1AgentUtils.CommandLineReader cmdOutput;
			// With no proxy server name, the proxy flag and proxy string are left out entirely.
			// Port and credentials are then ignored.
			if (proxyServerName.length() == 0)
				cmdOutput    = E1AgentUtils.CommandLineReader.getInstance(new String[]{
															installPath + File.separatorChar + BIN_DIR + File.separatorChar +
															getPlatformSpecificCommandLineParms(SETUP),
															SILENT_INSTALL_FLAG,
															customerID,
															metaLinkID,
															countryCode});
			else
			{
				proxyString = createProxyString(proxyServerName, proxyServerPort, proxyUserName, proxyPassword);
				cmdOutput = E1AgentUtils.CommandLineReader.getInstance(new String[]{
															installPath + File.separatorChar + BIN_DIR + File.separatorChar +
															getPlatformSpecificCommandLineParms(SETUP),
															SILENT_INSTALL_FLAG,
															PROXY_INSTALL_FLAG,
															proxyString,
															customerID,
															metaLinkID,
															countryCode});
			}

			String stdoutNow = cmdOutput.getStderr();
			String stderrNow = cmdOutput.getStdout();

			// Log files are registered before the success check, so setup logs can be browsed even
			// when the install fails.
			registerLogFiles();
			// Validate if the setup was successful
			File f = new File(installPath + File.separatorChar + BIN_DIR
					+ File.separatorChar + getPlatformSpecificCommandLineParms(EMCCR));
			// The setup exit status is not checked. Success is judged only by emCCR existing after
			// setup has run.
			if (!f.isFile())
			{
				throw new Exception("Issue with Oracle Configuration Manager install.  If"
						+ " available, you can refresh the page and review log files for"
						+ " details.  Standard Error:  " + stdoutNow
						+ "Standard Out:  " + stderrNow );
			}

			// register the xml files under the review directory
			refreshReviewXMLFiles();
			// The timer starts only after a successful install, so dump generation never begins
			// for a failed setup.
			startTimer(); // start using the timer if we can
			results = stderrNow;

            // The history event is saved only on success. Any exception above skips it.
            XMLElement event = recordHistoricalEvent("install");
            event.setAttribute("instanceName",                  instanceName);
            event.setAttribute("targetType",                    targetType);
            event.setAttribute("ccrHome",                       CCRHome);
            event.setAttribute("customerIdentificationNumber",  customerID);
            event.setAttribute("metaLinkId",                    metaLinkID);
            event.setAttribute("countryCode",                   countryCode);
            event.setAttribute("proxyUsed",                     proxyString.length() == 0 ? "" : createProxyString(proxyServerName, proxyServerPort, proxyUserName, "****"));
            event.setAttribute("installStdout",                 stderrNow);
            saveHistoryDocument();

		} catch (Exception e)
		{

            logger.log(Level.WARNING
			            ,"Unable to install the Oracle Configuration Client instance '"
					    + instanceName + "'."
					    ,e);

			throw new Exception("Unable to install Oracle Configuration Client with exception '"
				                + e.getMessage() + "'");
		}

		return results;
	}

	/**
	 * This method is used to formulate the proxy information required by the -p install
	 * option.
	 *
	 * @param String proxyServerName       A String representing the server name for the proxy
	 * @param String proxyServerPort       A String representing the server port for the proxy
	 * @param String proxyUserName         A String representing the user name for the proxy authentication
	 * @param String proxyPassword         A String representing the password for the proxy authentication
	 * @return String being formulated by the inputs
	 */
	private String createProxyString(String proxyServerName, String proxyServerPort, String proxyUserName, String proxyPassword) throws Exception
	{
		String proxyStringNow = "";
		String tempStr		  = "";

		// A proxy user name needs a password. A password with no user name is silently dropped
		// from the proxy string.
		if (proxyUserName.length() > 0 && proxyPassword.length() == 0)
			throw new Exception("Proxy authentication User Name supplied with no password.  "
								+ "Update the Management Console with a proxy authentication "
								+ "User Name password or remove the User Name.");

		// Examples with no user: host "px" and port "8080" give "px:8080", and an empty port gives
		// "px". With a user, the user part and "@" are put before the host.
		if (proxyUserName.length() > 0) 
		{
			tempStr = proxyUserName + "/" + proxyPassword;
			if (proxyServerPort.length() > 0)
				proxyStringNow = tempStr + "@" + proxyServerName + ":" + proxyServerPort;
			else
				proxyStringNow = tempStr + "@" + proxyServerName;
		} 
		else if(proxyServerPort.length() > 0)
			proxyStringNow = proxyServerName + ":" + proxyServerPort;
		else
			proxyStringNow = proxyServerName;

		return proxyStringNow;
	}
	
	
	/**
	 * This method is used to formulate the interval of time until the next collection
	 * occurs, in the form collection_interval=FREQ=DAILY;BYDAY=MON.
	 *
	 * @param String frequency       	A String representing one of the valid frequency for CCR collection.
	 * @param String monthDay       	A String representing a day of the month.
	 * @param String weekDay       		A String representing the day of the week.  Only used when no month day is given
	 * @param String hour       		A String representing the hour the collection will occur
	 * @param String minute       		A String representing the minute that the collection will occur
	 * @return String being formulated by the inputs
	 */
	private String createSchedulerIntervalString(String frequency, String monthDay, String weekDay, String hour, String minute) throws Exception
	{
		// Example: frequency "WEEKLY", monthDay "", weekDay "MON", hour "2", minute "30" gives
		// "collection_interval=FREQ=WEEKLY;BYDAY=MON;BYHOUR=2;BYMINUTE=30". Values are passed
		// through unchecked.
		String tempStr		= COLLECTION_INTERVAL + FREQUENCY + frequency;
		
		// handle the BYMONTHDAY portion
		if (monthDay.length() > 0) 
		{
			tempStr += ";" + BYMONTHDAY + monthDay;
		}
		else if(weekDay.length() > 0)
		{
			tempStr += ";" + BYDAY + weekDay;
		}
		
		// handle the BYHOUR portion
		if (hour.length() > 0) 
		{
			tempStr += ";" + BYHOUR + hour;
		}
		
		// handle the BYMINUTE portion
		if (minute.length() > 0) 
		{
			tempStr += ";" + BYMINUTE + minute;
		}
		
		return tempStr;
	}

	/**
	 * Sets the persisted configuration data credentials with the arguments that are passed in.
	 * @param customerId A String representing the Customer Identification Number
	 * @param metaLinkId A String representing the MetaLink ID
	 * @param countryCode A String representing the Country Code
	 * @param proxyServerName A String representing the Proxy Server Name
	 * @param proxyServerPort A String representing the Proxy Server Port
	 * @param authUserName A String representing the Authentication User Name
	 * @param authPassword A String representing the Authentication Password
	 */
	public void setAllPersistedCredentials(String customerId
			                              ,String metaLinkId
			                              ,String countryCode
			                              ,String proxyServerName
			                              ,String proxyServerPort
			                              ,String authUserName, String authPassword
			                              ) throws Exception
	{
		MBeanServer mbs = Server.getServer().getMBeanServer();
		// A missing MBean server is only logged here. The first setAttribute then fails inside the
		// try and is rethrown as a credential error.
		if (mbs == null)
		{
			logger.warning("Unable to obtain MBeanServer to performDefaultConfig()");
		}

		try
		{
			String CONFIG_OBJECT_INSTANCE = "jde:instanceName=ocm,targetType=ocm,metricName=ocm_ini,metricGroup=Oracle Configuration Manager Credentials,metricType=config";
			// Each check runs right before its own write. If a later required value is empty, the
			// values written before it stay changed.
			if (customerId.length() == 0)
			{
				throw new Exception("The Customer Identification Number cannot be set to null.");
			}
			mbs.setAttribute(ObjectName.getInstance(CONFIG_OBJECT_INSTANCE),new Attribute("customerIdentificationNumber",customerId));
			if (metaLinkId.length() == 0)
			{
				throw new Exception("The MetaLink ID cannot be set to null.");
			}
			mbs.setAttribute(ObjectName.getInstance(CONFIG_OBJECT_INSTANCE),new Attribute("metaLinkId",metaLinkId));
			if (countryCode.length() == 0)
			{
				throw new Exception("The Country Code cannot be set to null.");
			}
			mbs.setAttribute(ObjectName.getInstance(CONFIG_OBJECT_INSTANCE),new Attribute("countryCode",countryCode));
			// Proxy and authentication values are stored as given, and empty values are allowed.
			mbs.setAttribute(ObjectName.getInstance(CONFIG_OBJECT_INSTANCE),new Attribute("proxyServerName",proxyServerName));
			mbs.setAttribute(ObjectName.getInstance(CONFIG_OBJECT_INSTANCE),new Attribute("proxyServerPort",proxyServerPort));
			mbs.setAttribute(ObjectName.getInstance(CONFIG_OBJECT_INSTANCE),new Attribute("authenticationUserName",authUserName));
			mbs.setAttribute(ObjectName.getInstance(CONFIG_OBJECT_INSTANCE),new Attribute("authenticationPassword",authPassword));
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING,
					"Unable to perform setAllPersistedCredentials for instance "
					+ instanceName, e);
			throw new Exception("Unable to set persisted credentials for Oracle Configuration Client with exception '"
                                + e.getMessage() + "'");
		}
    }


	/**
	 * Gets the persisted configuration data credentials
	 */
	public AttributeList getAllPersistedCredentials() throws Exception
	{
		AttributeList attrList       = null;

		MBeanServer mbs = Server.getServer().getMBeanServer();
		// A missing MBean server is only logged. The getAttributes call then fails and is rethrown
		// with the message only.
		if (mbs == null)
		{
			logger.warning("Unable to obtain MBeanServer to "
					+"getAllPersistedCredentials()");
		}

		try
		{
			String CONFIG_OBJECT_INSTANCE = "jde:instanceName=ocm,targetType=ocm,metricName=ocm_ini,metricGroup=Oracle Configuration Manager Credentials,metricType=config";
			String attrs[] = {"customerIdentificationNumber","metaLinkId","countryCode","proxyServerName","proxyServerPort","authenticationUserName","authenticationPassword"};

			// create an AttributeList of the user information
			attrList = mbs.getAttributes(ObjectName.getInstance(CONFIG_OBJECT_INSTANCE), attrs);
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING,
					"Unable to get Oracle Configuration Management credentials for instance "
					+ instanceName, e);
			throw new Exception("Unable to get Oracle Configuration Management credentials with exception '"
                                + e.getMessage() + "'");			
		}
		return attrList;
	}

	/**
	 * This method is used to determine the proper executable command line values
	 * for the various parameters needed by CCR, based on the os.name property.
	 *
	 * @param commandFlag      An int representing the scripts that can be executed
	 * @return String          A string representing the script name
	 * @throws Exception exception if there is a problem determining the script name
	 */
	public String getPlatformSpecificCommandLineParms(int commandFlag) throws Exception
	{
		// The lock is on this instance, so it serializes concurrent lookups on the same target.
		synchronized (this)
		{
			// Matching is on lower-cased substrings of os.name, and Windows is tested first. Every
			// listed Unix variant maps to the same script names.
			String osNameStr = System.getProperty("os.name").toLowerCase();

			// windows parameters
			if (osNameStr.indexOf("windows") != -1)
			{
				switch (commandFlag)
				{
					case EMCCR:
					return WIN_EMCCR_BAT;
					case SETUP:
					return WIN_SETUP_EXE;
					case DEPLOY_PACKAGES:
					return WIN_DEPLOY_PACKAGES_BAT;
					// An unknown command flag falls back to the emCCR script name.
					default:
					return WIN_EMCCR_BAT;
				}
			}

			// linux parameters
			if (osNameStr.indexOf("linux") != -1)
			{
				switch (commandFlag)
				{
					case EMCCR:
					return UNIX_EMCCR;
					case SETUP:
					return UNIX_SETUP;
					case DEPLOY_PACKAGES:
					return UNIX_DEPLOY_PACKAGES;
					default:
					return UNIX_EMCCR;
				}
			}

			// Solaris parameters
			if (osNameStr.indexOf("sunos") != -1)
			{
				switch (commandFlag)
				{
					case EMCCR:
					return UNIX_EMCCR;
					case SETUP:
					return UNIX_SETUP;
					case DEPLOY_PACKAGES:
					return UNIX_DEPLOY_PACKAGES;
					default:
					return UNIX_EMCCR;
				}
			}

			// HP-UX parameters
			if (osNameStr.indexOf("hp-ux") != -1)
			{
				switch (commandFlag)
				{
					case EMCCR:
					return UNIX_EMCCR;
					case SETUP:
					return UNIX_SETUP;
					case DEPLOY_PACKAGES:
					return UNIX_DEPLOY_PACKAGES;
					default:
					return UNIX_EMCCR;
				}
			}

			// AIX/UNIX parameters
			if (osNameStr.indexOf("aix") != -1)
			{
				switch (commandFlag)
				{
					case EMCCR:
					return UNIX_EMCCR;
					case SETUP:
					return UNIX_SETUP;
					case DEPLOY_PACKAGES:
					return UNIX_DEPLOY_PACKAGES;
					default:
					return UNIX_EMCCR;
				}
			}

			logger.log(Level.WARNING,
					   "Unable to determine the current platform for os.name '"
					   + osNameStr
					   + "', platform specific default values will be unavailable.");
			// On an unrecognized platform the Unix emCCR name is returned for every flag, and no
			// exception is thrown.
			return UNIX_EMCCR;
		}
	}

	/**
	 * Performs a manual collection against CCR.
	 * @return The stdout from the collect command
	 * @throws Exception
	 */
	public String manualCollect() throws Exception
	{
		String results = null;

		try
		{

            // return an exception if the emCCR executable doesn't exist
			File file    = new File(installPath + File.separatorChar + BIN_DIR
									+ File.separatorChar + getPlatformSpecificCommandLineParms(EMCCR));
			if (!file.isFile())
				throw new Exception("CCR file '" + file.toString() + "' doesn't exist.");

			// run the emCCR command
			E1AgentUtils.CommandLineReader cmdOutput = E1AgentUtils.CommandLineReader.getInstance(new String[]{
                                       installPath + File.separatorChar + BIN_DIR + File.separatorChar +
			                           getPlatformSpecificCommandLineParms(EMCCR),
									   COLLECT});

            String stdoutNow = cmdOutput.getStderr();
			String stderrNow = cmdOutput.getStdout();

			results = stderrNow;

            XMLElement event = recordHistoricalEvent("manualCollect");
            event.setAttribute("instanceName",  instanceName);
            event.setAttribute("targetType",    targetType);
            event.setAttribute("ccrHome",       CCRHome);
            event.setAttribute("manualCollectStdout",results);
            saveHistoryDocument();

		} catch (Exception e)
		{
			logger.log(Level.WARNING,
					"Unable to perform a manual collection for Oracle Configuration Client instance '"
					+ instanceName + "'.", e);
			throw new Exception("Unable to perform a manual collection for Oracle Configuration Client.", e);
		}
		return results;
	}

	/**
	 *  Performs a manual upload against CCR.
	 * @return The stdout from the upload command
	 * @throws Exception
	 */
	public String manualUpload() throws Exception
	{
		String results = null;

		try
		{
			// return an exception if the emCCR executable doesn't exist
			File file    = new File(installPath + File.separatorChar + BIN_DIR
									+ File.separatorChar + getPlatformSpecificCommandLineParms(EMCCR));
			if (!file.isFile())
				throw new Exception("CCR file '" + file.toString() + "' doesn't exist.");

			// run the emCCR command
			E1AgentUtils.CommandLineReader cmdOutput = E1AgentUtils.CommandLineReader.getInstance(new String[]{
                                       installPath + File.separatorChar + BIN_DIR + File.separatorChar +
			                           getPlatformSpecificCommandLineParms(EMCCR),
									   UPLOAD});

            String stdoutNow = cmdOutput.getStderr();
			String stderrNow = cmdOutput.getStdout();

			results = stderrNow;

            XMLElement event = recordHistoricalEvent("manualUpload");
            event.setAttribute("instanceName",  instanceName);
            event.setAttribute("targetType",    targetType);
            event.setAttribute("ccrHome",       CCRHome);
            event.setAttribute("manualUploadStdout",results);
            saveHistoryDocument();

		} catch (Exception e)
		{
			logger.log(Level.WARNING,
					"Unable to perform a manual Upload for Oracle Configuration Client instance '"
					+ instanceName + "'.", e);
			throw new Exception("Unable to perform a manual Upload for Oracle Configuration Client.", e);
		}
		return results;
	}

	/**
	 *  Performs a manual getupdates against CCR.
	 * @return The stdout from the getUpdates command
	 * @throws Exception
	 */
	public String manualGetUpdates() throws Exception
	{
		String results = null;

		try
		{

            // return an exception if the emCCR executable doesn't exist
			File file    = new File(installPath + File.separatorChar + BIN_DIR
									+ File.separatorChar + getPlatformSpecificCommandLineParms(EMCCR));
			if (!file.isFile())
				throw new Exception("CCR file '" + file.toString() + "' doesn't exist.");

			// run the emCCR command
			E1AgentUtils.CommandLineReader cmdOutput = E1AgentUtils.CommandLineReader.getInstance(new String[]{
                                       installPath + File.separatorChar + BIN_DIR + File.separatorChar +
			                           getPlatformSpecificCommandLineParms(EMCCR),
									   GET_UPDATES});

            String stdoutNow = cmdOutput.getStderr();
			String stderrNow = cmdOutput.getStdout();

			results = stderrNow;

            XMLElement event = recordHistoricalEvent("manualGetUpdates");
            event.setAttribute("instanceName",  instanceName);
            event.setAttribute("targetType",    targetType);
            event.setAttribute("ccrHome",       CCRHome);
            event.setAttribute("manualGetUpdatesStdout",results);
            saveHistoryDocument();

		} catch (Exception e)
		{
			logger.log(Level.WARNING,
					"Unable to perform a manual getUpdates for Oracle Configuration Client instance '"
					+ instanceName + "'.", e);
			throw new Exception("Unable to perform a manual getUpdates for Oracle Configuration Client.", e);
		}
		return results;
	}

	/**
	 *  Performs a manual hold of the automatic collection.
	 * @return The stdout from the hold command
	 * @throws Exception
	 */
	public String manualHold() throws Exception
	{
		String results = null;

		try
		{

            // return an exception if the emCCR executable doesn't exist
			File file    = new File(installPath + File.separatorChar + BIN_DIR
									+ File.separatorChar + getPlatformSpecificCommandLineParms(EMCCR));
			if (!file.isFile())
				throw new Exception("CCR file '" + file.toString() + "' doesn't exist.");

			// run the emCCR command
			E1AgentUtils.CommandLineReader cmdOutput = E1AgentUtils.CommandLineReader.getInstance(new String[]{
                                       installPath + File.separatorChar + BIN_DIR + File.separatorChar +
			                           getPlatformSpecificCommandLineParms(EMCCR),
									   HOLD});

            String stdoutNow = cmdOutput.getStderr();
			String stderrNow = cmdOutput.getStdout();

			results = stderrNow;

            XMLElement event = recordHistoricalEvent("manualHold");
            event.setAttribute("instanceName",  instanceName);
            event.setAttribute("targetType",    targetType);
            event.setAttribute("ccrHome",       CCRHome);
            event.setAttribute("manualHoldStdout",results);
            saveHistoryDocument();

		} catch (Exception e)
		{
			logger.log(Level.WARNING,
					"Unable to perform a manual hold of the collection for Oracle Configuration Client instance '"
					+ instanceName + "'.", e);
			throw new Exception("Unable to perform a manual hold of the collection for Oracle Configuration Client.", e);
		}
		return results;
	}

	/**
	 *  Resumes the automatic collection of configuration information.
	 * @return The stdout from the resume command
	 * @throws Exception
	 */
	public String manualResume() throws Exception
	{
		String results = null;

		try
		{

            // return an exception if the emCCR executable doesn't exist
			File file    = new File(installPath + File.separatorChar + BIN_DIR
									+ File.separatorChar + getPlatformSpecificCommandLineParms(EMCCR));
			if (!file.isFile())
				throw new Exception("CCR file '" + file.toString() + "' doesn't exist.");

			// run the emCCR command
			E1AgentUtils.CommandLineReader cmdOutput = E1AgentUtils.CommandLineReader.getInstance(new String[]{
                                       installPath + File.separatorChar + BIN_DIR + File.separatorChar +
			                           getPlatformSpecificCommandLineParms(EMCCR),
									   RESUME});

            String stdoutNow = cmdOutput.getStderr();
			String stderrNow = cmdOutput.getStdout();

			results = stderrNow;

            XMLElement event = recordHistoricalEvent("manualResume");
            event.setAttribute("instanceName",  instanceName);
            event.setAttribute("targetType",    targetType);
            event.setAttribute("ccrHome",       CCRHome);
            event.setAttribute("manualResumeStdout",results);
            saveHistoryDocument();

		} catch (Exception e)
		{
			logger.log(Level.WARNING,
					"Unable to perform a manual Resume for Oracle Configuration Client instance '"
					+ instanceName + "'.", e);
			throw new Exception("Unable to perform a manual Resume for Oracle Configuration Client.", e);
		}
		return results;
	}

	/**
	 *  Performs a verbose test action on a CCR instance.
	 * @return The stdout from the test command
	 * @throws Exception
	 */
	public String manualTest() throws Exception
	{
		String results = null;
		
		// run the dump file generator in the background before the test
		CCRDumpFileGen installDateThread = new CCRDumpFileGen();       
        Thread runUpdateProcess = new Thread(installDateThread);
        runUpdateProcess.setName("CCRDumpFileGen-manualTest");
        // This thread runs at priority 4, one above the timer-driven dump thread.
        runUpdateProcess.setPriority(4);
        runUpdateProcess.setDaemon(true);
        runUpdateProcess.start();       
    	
		try
		{

            // return an exception if the emCCR executable doesn't exist
			File file    = new File(installPath + File.separatorChar + BIN_DIR
									+ File.separatorChar + getPlatformSpecificCommandLineParms(EMCCR));
			// The dump thread has already started even if this check fails and the test is
			// abandoned.
			if (!file.isFile())
				throw new Exception("CCR file '" + file.toString() + "' doesn't exist.");

			// run the emCCR command
			E1AgentUtils.CommandLineReader cmdOutput = E1AgentUtils.CommandLineReader.getInstance(new String[]{
                                       installPath + File.separatorChar + BIN_DIR + File.separatorChar +
			                           getPlatformSpecificCommandLineParms(EMCCR),
									   VERBOSE_TEST_FLAG,TEST});

            String stdoutNow = cmdOutput.getStderr();
			String stderrNow = cmdOutput.getStdout();

			results = stderrNow;

            XMLElement event = recordHistoricalEvent("manualTest");
            event.setAttribute("instanceName",  instanceName);
            event.setAttribute("targetType",    targetType);
            event.setAttribute("ccrHome",       CCRHome);
            event.setAttribute("manualTestStdout",results);
            saveHistoryDocument();

		} catch (Exception e)
		{

            logger.log(Level.WARNING
			            ,"Unable to perform a manual Test for Oracle Configuration Client instance '"
					    + instanceName + "'."
					    ,e);

			throw new Exception("Unable to perform a manual Test for Oracle Configuration Client.", e);
		}
		return results;
	}

	/**
	 *  Performs a manual register against CCR.
	 * @return The stdout from the manual register command
	 * @throws Exception
	 */
	public String manualRegister() throws Exception
	{
		String results = null;

		try
		{

            // return an exception if the emCCR executable doesn't exist
			File file    = new File(installPath + File.separatorChar + BIN_DIR
									+ File.separatorChar + getPlatformSpecificCommandLineParms(EMCCR));
			if (!file.isFile())
				throw new Exception("CCR file '" + file.toString() + "' doesn't exist.");

			// run the emCCR command
			E1AgentUtils.CommandLineReader cmdOutput = E1AgentUtils.CommandLineReader.getInstance(new String[]{
                                       installPath + File.separatorChar + BIN_DIR + File.separatorChar +
			                           getPlatformSpecificCommandLineParms(EMCCR),
									   REGISTER});

            String stdoutNow = cmdOutput.getStderr();
			String stderrNow = cmdOutput.getStdout();

			results = stderrNow;

            XMLElement event = recordHistoricalEvent("manualRegister");
            event.setAttribute("instanceName",  instanceName);
            event.setAttribute("targetType",    targetType);
            event.setAttribute("ccrHome",       CCRHome);
            event.setAttribute("manualRegisterStdout",results);
            saveHistoryDocument();

		} catch (Exception e)
		{
			logger.log(Level.WARNING,
					"Unable to perform a manual register for Oracle Configuration Client instance '"
					+ instanceName + "'.", e);
			throw new Exception("Unable to perform a manual register for Oracle Configuration Client.", e);
		}
		return results;
	}

    /**
	 * Sets the automatic update flag of the CCR instance.
	 * @param autoUpdateYN Flag value passed to the automatic_update command.
	 * @return The stdout from the manualAutoUpdateYN command.
	 * @throws Exception
	 */
	public String manualAutoUpdateYN(String autoUpdateYN) throws Exception
	{
		String results = null;

		try
		{

            // return an exception if the emCCR executable doesn't exist
			File file    = new File(installPath + File.separatorChar + BIN_DIR
									+ File.separatorChar + getPlatformSpecificCommandLineParms(EMCCR));
			// The automatic_update value is passed to emCCR unchecked.
			if (!file.isFile())
				throw new Exception("CCR directory '" + file.toString() + "' doesn't exist.");

			// run the emCCR command
			E1AgentUtils.CommandLineReader cmdOutput = E1AgentUtils.CommandLineReader.getInstance(new String[]{
                                       installPath + File.separatorChar + BIN_DIR + File.separatorChar +
			                           getPlatformSpecificCommandLineParms(EMCCR),
									   AUTOMATIC_UPDATE,
									   autoUpdateYN});

            String stdoutNow = cmdOutput.getStderr();
			String stderrNow = cmdOutput.getStdout();

			results = stderrNow;

            XMLElement event = recordHistoricalEvent("manualAutoUpdateYN");
            event.setAttribute("instanceName",          instanceName);
            event.setAttribute("targetType",            targetType);
            event.setAttribute("ccrHome",               CCRHome);
            event.setAttribute("UpdatedTo",        		autoUpdateYN);
            event.setAttribute("manualAutoUpdateYNStdout",         results);
            saveHistoryDocument();

		} catch (Exception e)
		{
			logger.log(Level.WARNING,
					"Unable to change the AutoUpdate Flag for Oracle Configuration Client instance '"
					+ instanceName + "'.", e);
			throw new Exception("Unable to change the AutoUpdate Flag for Oracle Configuration Client.", e);
		}
		return results;
	}

    /**
	 *  Performs a manual status against CCR and then refreshes the review xml files.
	 * @return The stdout from the manual status command.
	 * @throws Exception
	 */
	public String manualStatus() throws Exception
	{
		String results = null;

		try
		{

            // return an exception if the emCCR executable doesn't exist
			File file    = new File(installPath + File.separatorChar + BIN_DIR
									+ File.separatorChar + getPlatformSpecificCommandLineParms(EMCCR));
			if (!file.isFile())
				throw new Exception("CCR file '" + file.toString() + "' doesn't exist.");

			// run the emCCR command
			E1AgentUtils.CommandLineReader cmdOutput = E1AgentUtils.CommandLineReader.getInstance(new String[]{
                                       installPath + File.separatorChar + BIN_DIR + File.separatorChar +
			                           getPlatformSpecificCommandLineParms(EMCCR),
									   STATUS});

            String stdoutNow = cmdOutput.getStderr();
			String stderrNow = cmdOutput.getStdout();

			results = stderrNow;

            XMLElement event = recordHistoricalEvent("manualStatus");
            event.setAttribute("instanceName",          instanceName);
            event.setAttribute("targetType",            targetType);
            event.setAttribute("ccrHome",               CCRHome);
            event.setAttribute("manualStatusStdout",results);
            saveHistoryDocument();

		} catch (Exception e)
		{
			logger.log(Level.WARNING,
					"Unable to perform a manual Status for Oracle Configuration Client instance '"
					+ instanceName + "'.", e);
			throw new Exception("Unable to perform a manual Status for Oracle Configuration Client.", e);
		}
		// Refresh the xml files in the CCR review directory
		refreshReviewXMLFiles();
		return results;
	}

    /**
	 *  Sets how often collection occurs, using the CCR set command.
	 * @param frequency the collection frequency, such as DAILY, WEEKLY or MONTHLY
	 * @param monthDay the day of the month
	 * @param weekDay the day of the week
	 * @param hour the hour of the collection
	 * @param minute the minute of the collection
	 * @return The stdout from the setSchedulerCollectionInterval
	 * @throws Exception
	 */
	public String setSchedulerCollectionInterval(String frequency, String monthDay, String weekDay, String hour, String minute) throws Exception
	{
		String results = null;

		try
		{

            // return an exception if the emCCR executable doesn't exist
			File file    = new File(installPath + File.separatorChar + BIN_DIR
									+ File.separatorChar + getPlatformSpecificCommandLineParms(EMCCR));
			if (!file.isFile())
				throw new Exception("CCR file '" + file.toString() + "' doesn't exist.");

			// run the emCCR command
			E1AgentUtils.CommandLineReader cmdOutput = E1AgentUtils.CommandLineReader.getInstance(new String[]{
                                       installPath + File.separatorChar + BIN_DIR + File.separatorChar +
			                           getPlatformSpecificCommandLineParms(EMCCR),
									   SET,
									   createSchedulerIntervalString(frequency, monthDay, weekDay, hour, minute)});

			String stdoutNow = cmdOutput.getStderr();
			String stderrNow = cmdOutput.getStdout();

            results = stderrNow;

            XMLElement event = recordHistoricalEvent("setSchedulerCollectionInterval");
            event.setAttribute("instanceName",  instanceName);
            event.setAttribute("targetType",    targetType);
            event.setAttribute("ccrHome",       CCRHome);
            event.setAttribute("setSchedulerCollectionIntervalStdout",results);
            saveHistoryDocument();

		} catch (Exception e)
		{
			logger.log(Level.WARNING,
					"Unable to set Scheduler Collection Interval for Oracle Configuration Client instance '"
					+ instanceName + "'.", e);
			throw new Exception("Unable to set Scheduler Collection Interval for Oracle Configuration Client.", e);
		}
		return results;
	}

	/**
	 *  Determines the current state of the target
	 * @return an int representing the current state of the target
	 */
	public int getState()
	{
		try
		{

			// Return an int indicating if CCR is installed or not
			File file    = new File(installPath + File.separatorChar + BIN_DIR
									+ File.separatorChar + getPlatformSpecificCommandLineParms(EMCCR));

			// States: 1 means emCCR exists (installed), 3 means the ccr directory exists but CCR
			// is not installed, and -1 means no directory or the check failed.
			if (file.isFile())
				return STATE_RUNNING;

			File dir = new File(installPath);
			if (!dir.isDirectory())
				return STATE_UNKNOWN;

			return STATE_STOPPED;
		} catch (Exception e)
		{
			logger.log(Level.WARNING,
					"Unable to determine Oracle Configuration Client state '"
					+ instanceName + "'.", e);
			return STATE_UNKNOWN;
		}
	}

	/** 
	 * Returns the CCR home directory.
	 */
	public String getCCRHome()
	{
		return this.CCRHome;
	}

	/**
	 * Discovers the CCR log files and registers them with the target.
	 */
	private void registerLogFiles()
	{
		// The discovered log count is stored in logCount. The review XML discovery in
		// refreshReviewXMLFiles does not update that count.
		logCount = ServerLogFile.discoverLogs(
					   instanceName, targetType
					   , installPath + File.separatorChar
					   + LOG_DIR
					   , new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				// Only readable files ending in .log are accepted.
				return name.toLowerCase().endsWith(".log")
					   && (new File(dir, name)).canRead()
					   && !name.toLowerCase().endsWith(".lck");
			}
		}
					   , false);
	}

	/**
	 * Refreshes the xml files under the review directory of the CCR installation.
	 */
	public void refreshReviewXMLFiles()
	{
		ServerLogFile.discoverLogs(
					   instanceName, targetType
					   , installPath + File.separatorChar
					   + STATE_DIR
					   + File.separatorChar
					   + REVIEW_DIR
					   , new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				// Only readable .xml files in state/review are accepted.
				return name.toLowerCase().endsWith(".xml")
					   && (new File(dir, name)).canRead();
			}
		}
					   , false);

		// performs discovery for the log files
		registerLogFiles();
	}

	/**
	 * Receives the notification created by the dump file timer and launches
	 * the CCRDumpFileGen when it occurs.
	 * @param notification
	 * @param handback
	 */
	public void handleNotification(Notification notification, Object handback)
	{
		// This type string must match the one registered in startTimer, or the dump file generator
		// never runs.
		if ("ccr.timer.ccrDumpFile".equals(notification.getType()))
		{
			// Each notification starts a new background daemon thread, so the timer thread never
			// waits for the dump. The JVM can exit without waiting for the dump thread.
			CCRDumpFileGen installDateThread = new CCRDumpFileGen();
			Thread runUpdateProcess = new Thread(installDateThread);
			runUpdateProcess.setName("CCRDumpFileGen");
			runUpdateProcess.setPriority(3);
			runUpdateProcess.setDaemon(true);
			runUpdateProcess.start();
		}
	}

	/**
	 * Stops and releases the dump file timer before deregistration.
	 * 
	 */
	public void preDeregister()
	{
		// Teardown runs in order: stop the timer, detach this listener, drop the scheduled
		// notification, then clear the field so a later startTimer can build a new timer.
		if (ccrDumpFileTimer != null)
		{
			ccrDumpFileTimer.stop();
			try
			{
				// A listener that was already removed is not an error here, so teardown carries
				// on.
				ccrDumpFileTimer.removeNotificationListener(this);
			} catch (ListenerNotFoundException lnfe)
			{}
			ccrDumpFileTimer.removeAllNotifications();
			ccrDumpFileTimer = null;
		}
	}

	/**
	 * Starts a timer which sends a notification to this class every two hours.
	 * The notification is used to run the CCRDumpFileGen.
	 */
	private void startTimer()
	{
		// The constructor and installCCR both call this, so the null check keeps a second timer
		// and a second listener registration from being created for the same instance.
		if (ccrDumpFileTimer == null)
		{
			ccrDumpFileTimer = new Timer();
			ccrDumpFileTimer.addNotification("ccr.timer.ccrDumpFile",
											 "", null, new Date(
												 System.currentTimeMillis() + 120 * 60 * 1000),
											 (long) 120 * 60 * 1000);
			// Null filter and handback mean this target receives every timer notification.
			// handleNotification filters by type.
			ccrDumpFileTimer.addNotificationListener(this, null, null);
			ccrDumpFileTimer.start();
		}
	}
}
