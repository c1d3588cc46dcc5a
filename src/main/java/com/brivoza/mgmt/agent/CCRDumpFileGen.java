package com.brivoza.mgmt.agent;

import com.brivoza.mgmt.targets.ManagedTarget;
import com.brivoza.mgmt.targets.mgmtconsole.ManagementConsole;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Descriptor;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class CCRDumpFileGen implements Runnable {
	
	public static final String DUMPFILE_PARTIAL_NAME = "oracle_e1_scf_";
	public static final String CCR_DIR = "ccr";
	/** 	
	 * Managed Bean Descriptor field whose presence indicates that this Managed Bean Attribute
	 * or Configuration Parameter is part of the CCR for this Oracle E1 Server
	 */
	public static final String CCR_DESCRIPTOR_FIELD = "toCCRTable";
	
	// CCR Table to Descriptor field value mappings
	/* Management Server CCR table names*/
	public static final String E1_MC_AGENT = "E1_MC_AGENT";	
	public static final String E1_MC_MANAGED_INSTANCES = "E1_MC_MANAGED_INSTANCES";
	public static final String E1_MC_MANAGED_HOMES = "E1_MC_MANAGED_HOMES";
	public static final String E1_MC_AGENT_ATTR = "E1_MC_AGENT_ATTR";					// Agent Attributes
	public static final String E1_MC_AGENT_JAS_INI = "E1_MC_AGENT_JAS_INI";			// JAS Parameters
	public static final String E1_MC_AGENT_JDBJ_INI = "E1_MC_AGENT_JDBJ_INI";			// JDBJ Parameters
	/* Standalone Agent CCR table names*/
	public static final String E1_SA_AGENT = "E1_SA_AGENT";
	public static final String E1_SA_AGENT_ATTR = "E1_SA_AGENT_ATTR";					// Agent Attributes
	public static final String E1_SA_MAN_INST = "E1_SA_MAN_INST";
	public static final String E1_SA_MAN_INST_ATTR = "E1_SA_MAN_INST_ATTR";				// Managed Instance Attributes
	public static final String E1_SA_MAN_INST_JAS_INI = "E1_SA_MAN_INST_JAS_INI";		// JAS Parameters
	public static final String E1_SA_MAN_INST_JDBJ_INI = "E1_SA_MAN_INST_JDBJ_INI";		// JDBJ Parameters
	public static final String E1_SA_MAN_INST_JDE_INI = "E1_SA_MAN_INST_JDE_INI";		// JDE INI Parameters
	// Agent Attributes table name used by both agent types
	public static final String E1_AGENT_ATTR = "E1_AGENT_ATTR";
	
	// Platform Logger
	private static Logger logger = Logger.getLogger(CCRDumpFileGen.class.getName());
	
	private String standaloneAgentJDEHome = null;
	private String managementServerJDEHome = null;
	private String CCRHome = null;
	
	private MBeanServerConnection mbsc = null;
	
	private XMLDocument saDoc = null;
	private XMLDocument mcDoc = null;
	private XMLDocument entserverDoc = null;
	private XMLDocument webserverDoc = null;
	private XMLDocument rteserverDoc = null;
	private XMLDocument pimsyncDoc = null;
	private XMLDocument collabportalDoc = null;
	
	// Standalone Agent XML elements
	private Element sa_scf_sa = null;
	private Element sa_agents = null;
	private Element sa_agent = null;
	private Element sa_agentAttributes = null;
	private Element sa_managedInstances = null;
	
	// Management Server XML Nodes
	private Element mc_scf_mc = null;
	private Element mc_agents = null;
	private Element mc_agent = null;
	private Element mc_agentAttributes = null;
	private Element mc_agentJasINIs = null;
	private Element mc_agentJdbjINIs = null;
	private Element mc_managedHomes = null;

	// Enterprise Server XML Nodes
	private Element entserver_scf_sa = null;
	private Element entserver_agents = null;
	private Element entserver_agent = null;
	private Element entserver_managedInstances = null;
	private Element entserver_managedInstance = null;
	private Element entserver_managedInstanceAttributes = null;
	private Element entserver_managedInstanceJdeINIs = null;

	// Web Server XML Nodes
	private Element webserver_scf_sa = null;
	private Element webserver_agents = null;
	private Element webserver_agent = null;
	private Element webserver_managedInstances = null;
	private Element webserver_managedInstance = null;
	private Element webserver_managedInstanceAttributes = null;
	private Element webserver_managedInstanceJasINIs = null;
	private Element webserver_managedInstanceJdbjINIs = null;
	
	// Collaborative Portal XML Nodes
	private Element collabportal_scf_sa = null;
	private Element collabportal_agents = null;
	private Element collabportal_agent = null;
	private Element collabportal_managedInstances = null;
	private Element collabportal_managedInstance = null;
	private Element collabportal_managedInstanceAttributes = null;
	private Element collabportal_managedInstanceJasINIs = null;
	private Element collabportal_managedInstanceJdbjINIs = null;
	private Element collabportal_managedInstanceJdeINIs = null;

	// PIMSync XML Nodes
	private Element pimsync_scf_sa = null;
	private Element pimsync_agents = null;
	private Element pimsync_agent = null;
	private Element pimsync_managedInstances = null;
	private Element pimsync_managedInstance = null;
	private Element pimsync_managedInstanceAttributes = null;
	private Element pimsync_managedInstanceJasINIs = null;
	private Element pimsync_managedInstanceJdbjINIs = null;
	
	// RTE Server XML Nodes
	private Element rteserver_scf_sa = null;
	private Element rteserver_agents = null;
	private Element rteserver_agent = null;
	private Element rteserver_managedInstances = null;
	private Element rteserver_managedInstance = null;
	private Element rteserver_managedInstanceAttributes = null;
	private Element rteserver_managedInstanceJasINIs = null;
	private Element rteserver_managedInstanceJdbjINIs = null;
	
	private File saDumpFile = null;
	private File mcDumpFile = null;
	private File entserverDumpFile = null;
	private File webserverDumpFile = null;
	private File rteserverDumpFile = null;
	private File pimsyncDumpFile = null;
	private File collabportalDumpFile = null;
	
 
	public void run() {
		String targetType = null;
		String instanceName = null;
		Iterator iter = null;
		ManagementConsole.ManagedHome mh = null;
		
		// Obtain the MBeanServerConnection
		mbsc = Server.getServer().getMBeanServer();

		if (mbsc == null) {
			logger.warning("Unable to obtain MBeanServer connection to create Oracle Configuration Manager dumpfile.");
			return;
		}
		
		// check if there is a running ocm.  if not just return, we don't need to create a dumpfile.
		int ocmState = ManagedTarget.STATE_UNKNOWN;
		try {
			// If either attribute read throws, ocmState keeps the value -1 and the method returns
			// before any file is touched. The state is read before CCRHome, so a failure on the
			// CCRHome read alone leaves CCRHome null. The run still continues, and createNewFile
			// later throws IllegalStateException, which the outer catch logs.
			ocmState = ((Integer)mbsc.getAttribute(new ObjectName("jde:targetType=ocm,instanceName=ocm"), "state")).intValue();
			// get the ccr home dir
			CCRHome = mbsc.getAttribute(new ObjectName("jde:targetType=ocm,instanceName=ocm"), "CCRHome").toString();			
		}
		catch (Throwable t) {
			logger.log(Level.WARNING, "Caught an exception while attempting to get the state of a running Oracle Configuration Manager.", t);
		}
		// Throw away the creation of a new dumpfile if the ocm instance isn't running
		if (ocmState == ManagedTarget.STATE_UNKNOWN)
			return;
		
		// Before generating a new set of dumpfiles delete the existing dumpfiles
		deleteCCRDumpFiles(new StringBuffer().append(CCRHome).append(File.separatorChar).append(CCR_DIR).toString());
	
		try {
				
			// Standalone Agent detected Create Standalone Agent CCR Nodes in XML File
			if (E1Agent.getAgent().getAgentType() == 2) {
				// Create Standalone Agent XML file
				createNewFile("sa", "jdeAgent");
				
				// populate JDE Home Attribute from Object Name
				standaloneAgentJDEHome = mbsc.getAttribute(new ObjectName("jde:targetType=jdeAgent"), "jdeHome").toString();
				if (standaloneAgentJDEHome != null)           
					sa_agent.setAttribute("AGINLOC", standaloneAgentJDEHome);
				
				// Get the MBeanAttributeInfo for the jdeAgent mbean manually so we can extract the ccr configuration data
				targetType = "jdeAgent";
				instanceName = "jdeAgent";
				getMBeanAttributeInfoForCCRDescriptors(new ObjectName("jde:targetType=jdeAgent"), targetType, instanceName);
				
				// Enumerate the managed instances (<instance name>:<target type name>) so we can extract
				// the ccr configuration data
				//
				// Store the Unique Managed Targets
				Set mis = new HashSet();
				
				// Determine which Instances the Agent is configured for
				mis = (Set) mbsc.getAttribute(ObjectName.getInstance("jde:targetType=ManagedTargets"), "managedInstances");
				iter = mis.iterator();
				
				// Each element of managedInstances must have the form "<instance name>:<target
				// type>". The string is split at the first colon, so "web1:webserver" gives
				// instance "web1" and type "webserver". An entry with no colon makes substring(0,
				// -1) throw, and the outer catch then ends the whole run, so the "sa" file is
				// never saved.
				while(iter.hasNext()) {
					String tmpInstance  = (String)iter.next();
					// Instance Name
					instanceName = tmpInstance.substring(0, tmpInstance.indexOf(':'));
					// Target Type Name
					targetType = tmpInstance.substring(tmpInstance.indexOf(':')+1);
					
					// Now that we know that we have both an instance name and a target type attempt to
					// enumerate this instance's attributes
					if (instanceName != null && targetType != null) {
						
						String targetTypeDesc = Server.getServer().getRegistry().findManagedBean(targetType).getDescription();
						
						// Create the Managed Instance Node for this Standalone Agent Instance
						Element  mi = (Element)sa_managedInstances.appendChild(saDoc.createElement("managedinstance"));
						
						// Populate Managed Instance Attributes
						if (standaloneAgentJDEHome!=null)			// standalone agents JDE Home
							mi.setAttribute("MIINLOC", standaloneAgentJDEHome);
						if (instanceName!=null)						// instanceName
							mi.setAttribute("MIINSTNM", instanceName);
						if (targetType!=null)						// targetType
							mi.setAttribute("MITRGTYP", targetType);
						if (targetTypeDesc!=null)					// targetType Desc
							mi.setAttribute("MITTDESC", targetTypeDesc);
	
						// Only the listed target types get a file of their own. Every managed
						// instance, CCR type or not, still gets a node in the "sa" document above.
						if (isCCRTargetType(targetType, 2)) {
							// Create XML File for the Managed Instance
							createNewFile(targetType, instanceName);

							// Store Managed Instance Configuration Data (Attributes, JAS INI and JDBJ INI parameters) 
							// Obtain MBeanAttributeInfo so we can extract the managed instance configuration settings
							getMBeanAttributeInfoForCCRDescriptors(new ObjectName("jde:targetType="+targetType+",instanceName="+instanceName), targetType, instanceName);
							
							// Query the config metric MBeans of this instance
							Iterator mbeans = mbsc.queryNames(ObjectName.getInstance("jde:metricType=config,instanceName="+instanceName+",*"), null).iterator();
							while (mbeans.hasNext()) {
								ObjectName mbeanName = (ObjectName)mbeans.next();
								getMBeanAttributeInfoForCCRDescriptors(mbeanName, targetType, instanceName);
							}
							// Write the XML File to disk
							this.save(targetType);
						}					
					}
				}
				// Write the standalone Agent Information and Managed Instance Node Information to disk
				this.save("sa");
				}
				else // Management Server detected Create Management Server CCR Nodes in XML File (managed targets and homes)
					if (E1Agent.getAgent().getAgentType() == 1) {
						// Create Management Server XML file
						createNewFile("mc", "jdeAgent");
						
						// populate JDE Home Attribute from Object Name
						managementServerJDEHome = mbsc.getAttribute(new ObjectName("jde:targetType=jdeAgent"), "jdeHome").toString();
						if (managementServerJDEHome != null)           
							mc_agent.setAttribute("AGINLOC", managementServerJDEHome);
						
						// Get the MBeanAttributeInfo for the jdeAgent mbean manually so we can extract the ccr configuration data
						targetType = "jdeAgent";
						instanceName = "jdeAgent";
						getMBeanAttributeInfoForCCRDescriptors(new ObjectName("jde:targetType=jdeAgent"), targetType, instanceName);

						// Enumerate Metric Type Config for the Management Console
						Iterator mbeans = mbsc.queryNames(ObjectName.getInstance("jde:metricType=config,instanceName=home,*"), null).iterator();
						while (mbeans.hasNext()) {
							ObjectName mbeanName = (ObjectName)mbeans.next();
							// Config beans for the management console are recorded under the fixed
							// target type "mgmtconsole" and instance "home", not under their own
							// key properties.
							getMBeanAttributeInfoForCCRDescriptors(mbeanName, "mgmtconsole", "home");
						}
						
						// Enumerate the MBeans of this instance of the Management Console by targetType=mgmtconsole instanceName=home
						Map managedHosts = (Map)mbsc.invoke(ObjectName.getInstance("jde:targetType=mgmtconsole,instanceName=home"), "getManagedHomes", null, null);
						iter = managedHosts.keySet().iterator();
						while (iter.hasNext()) {
							String key = (String)iter.next();
							mh = (ManagementConsole.ManagedHome)managedHosts.get(key);
							// Get the Set of Managed Instances for this managed host
							Set mis = mh.getManagedInstances();
							// Get the host and JDE home for the managed targets
							String host = mh.getHostName();
							String mhJDEHome = mh.getJdeHome();
							
							
							// Store the Managed Host Information
							// Create a Managed Host Node
							Element  m_h= (Element)mc_managedHomes.appendChild(mcDoc.createElement("managedhome"));
							
							// Populate Management Server Agent JDE Home
							if (managementServerJDEHome!=null)			
								m_h.setAttribute("MHINLOC", managementServerJDEHome);
							
							// Populate the Managed Host Node Configuration Data
							if (host!=null)									// Managed Host Host
								m_h.setAttribute("MHMHHOST", host);
							if (mhJDEHome!=null)							// Managed Host JDE Home
								m_h.setAttribute("MHMHINLOC", mhJDEHome);

							// Generate the Managed Instances node
							Element  mis_m = (Element)m_h.appendChild(mcDoc.createElement("managedinstances"));
							
							// Iterate the managed instances and store their configuration data
							Iterator mi_iter = mis.iterator();
							// Same "<instance>:<type>" split as in the standalone branch. An entry
							// with no colon throws, and nothing is saved for the "mc" document.
							while(mi_iter.hasNext()) {
								String tmpInstance  = (String)mi_iter.next();
								// Instance Name
								instanceName = tmpInstance.substring(0, tmpInstance.indexOf(':'));
								// Target Type Name
								targetType = tmpInstance.substring(tmpInstance.indexOf(':')+1);
								
								// Now that we know that we have both an instance name and a target type attempt to
								// enumerate this instance's attributes
								if (instanceName != null && targetType != null) {
									String targetTypeDesc = Server.getServer().getRegistry().findManagedBean(targetType).getDescription();
								
									// Populate the Managed Instance Node Configuration Data
									Element  mi = (Element)mis_m.appendChild(mcDoc.createElement("managedinstance"));
									
									// Populate Managed Instance Attributes
									if (managementServerJDEHome!=null)			// management server's JDE Home
										mi.setAttribute("MIINLOC", managementServerJDEHome);
									if (host!=null)								// Managed Host Host
										mi.setAttribute("MIMHHOST", host);
									if (mhJDEHome!=null)						// Managed Host JDE Home
										mi.setAttribute("MIMHINLOC", mhJDEHome);
									if (instanceName!=null)						// instanceName
										mi.setAttribute("MIINSTNM", instanceName);
									if (targetType!=null)						// targetType
										mi.setAttribute("MITRGTYP", targetType);
									if (targetTypeDesc!=null)					// targetType Desc
										mi.setAttribute("MITTDESC", targetTypeDesc);
								}
							}
						}
						// Write Management Server + Managed Home and Managed Instance Information to Disk
						this.save("mc");
					}
				} catch(Exception e) {
					logger.log(Level.WARNING, "Caught an unexpected expection while creating the Oracle Configuration Manager Dumpfile.", e);
				}
	}
	

	/**
	 * Builds the empty document skeleton and the target File for one dump, and stores them in the
	 * fields for that kind of target. The kind is chosen by substring match, tested in this order:
	 * "sa", "mc", "webserver", "entserver", "pimsync", "rteserver", "collabportal". So any target
	 * type that contains "sa" or "mc" is routed to those branches first. A type that matches none
	 * of them is ignored, and no file is prepared for it.
	 */
	private void createNewFile(String targetType, String instanceName) throws IOException, Exception {

		String ccrDirName = null;
		String saFileName = null;
		String pimsyncFileName = null;
		String mcFileName = null;
		String rteFileName = null;
		String collabportalFileName = null;
		String entFileName = null;
		String webFileName = null;
			
		// Before we start couple of inputs
		if (CCRHome == null)
			throw new IllegalStateException("CCRHome must not be null.");
		
		if (targetType == null)
			throw new IllegalStateException("targetType must not be null.");
		
		if (instanceName == null)
		throw new IllegalStateException("instanceName must not be null.");
		
		ccrDirName = new StringBuffer().append(CCRHome).append(File.separatorChar).append(CCR_DIR).toString();
			
		// The "sa" and "mc" names come from the fixed arguments in run. "sa" with "jdeAgent" gives
		// oracle_e1_scf_sa_jdeAgent.xml.
		if (targetType.indexOf("sa") != -1) {
			saFileName = new StringBuffer(DUMPFILE_PARTIAL_NAME).append(targetType).append("_").append(instanceName).append(".xml").toString();
			saDumpFile = new File(ccrDirName, saFileName);
			
			// XML Document that holds the dump file content
			saDoc = new XMLDocument();
			saDoc.appendChild(saDoc.createElement("oracle_e1"));
			
			// Store the E1 Standalone Agent Node Structure		
			sa_scf_sa = (Element)saDoc.getDocumentElement().appendChild(saDoc.createElement("scf_sa"));
			sa_agents = (Element)sa_scf_sa.appendChild(saDoc.createElement("agents"));
			sa_agent = (Element)sa_agents.appendChild(saDoc.createElement("agent"));
			sa_agentAttributes = (Element)sa_agent.appendChild(saDoc.createElement("agentattributes"));
			sa_managedInstances = (Element)sa_agent.appendChild(saDoc.createElement("managedinstances"));	
		}
		else if (targetType.indexOf("mc") != -1) {
			mcFileName = new StringBuffer(DUMPFILE_PARTIAL_NAME).append(targetType).append("_").append(instanceName).append(".xml").toString();
			mcDumpFile = new File(ccrDirName, mcFileName);
			
			// XML Document that holds the dump file content
			mcDoc = new XMLDocument();
			mcDoc.appendChild(mcDoc.createElement("oracle_e1"));
			
			// Store the Management Server Node Structure
			mc_scf_mc = (Element)mcDoc.getDocumentElement().appendChild(mcDoc.createElement("scf_mc"));
			mc_agents = (Element)mc_scf_mc.appendChild(mcDoc.createElement("agents"));
			mc_agent = (Element)mc_agents.appendChild(mcDoc.createElement("agent"));
			mc_agentAttributes = (Element)mc_agent.appendChild(mcDoc.createElement("agentattributes"));
			mc_agentJasINIs = (Element)mc_agent.appendChild(mcDoc.createElement("agentjasinis"));
			mc_agentJdbjINIs = (Element)mc_agent.appendChild(mcDoc.createElement("agentjdbjinis"));
			
			// Store the Managed Host Information (which is part of the Management Server SCF)
			mc_managedHomes = (Element)mc_agent.appendChild(mcDoc.createElement("managedhomes"));
		}
		else if (targetType.indexOf("webserver") != -1) {
			// Per-instance files get an "sa_" infix. Type "webserver" and instance "web1" give
			// oracle_e1_scf_sa_webserver_web1.xml. Every name begins with DUMPFILE_PARTIAL_NAME,
			// which is what deleteCCRDumpFiles matches on.
			webFileName = new StringBuffer(DUMPFILE_PARTIAL_NAME).append("sa_").append(targetType).append("_").append(instanceName).append(".xml").toString();
			webserverDumpFile = new File(ccrDirName, webFileName);
			// XML Document that holds the dump file content
			webserverDoc = new XMLDocument();
			webserverDoc.appendChild(webserverDoc.createElement("oracle_e1"));
			// Store the E1 Standalone Agent Node Structure		
			webserver_scf_sa = (Element)webserverDoc.getDocumentElement().appendChild(webserverDoc.createElement("scf_sa"));
			webserver_agents = (Element)webserver_scf_sa.appendChild(webserverDoc.createElement("agents"));
			webserver_agent = (Element)webserver_agents.appendChild(webserverDoc.createElement("agent"));
			webserver_managedInstances = (Element)webserver_agent.appendChild(webserverDoc.createElement("managedinstances"));
			// Exactly one managedinstance node is created here. Attributes collected later for
			// this instance are attached to it.
			webserver_managedInstance = (Element)webserver_managedInstances.appendChild(webserverDoc.createElement("managedinstance"));	
			// Store this Managed Instance's Configuration Parameters
			webserver_managedInstanceAttributes = (Element)webserver_managedInstance.appendChild(webserverDoc.createElement("managedinstanceattributes"));
			// Web, pimsync and rte server documents get JDBJ and JAS INI containers but no JDE INI
			// container. Enterprise server gets only JDE INI, and collaborative portal gets all
			// three. getMBeanAttributeInfoForCCRDescriptors only writes into the containers that
			// exist for each type.
			webserver_managedInstanceJdbjINIs = (Element)webserver_managedInstance.appendChild(webserverDoc.createElement("managedinstancejdbjinis"));
			webserver_managedInstanceJasINIs = (Element)webserver_managedInstance.appendChild(webserverDoc.createElement("managedinstancejasinis"));

		}
		else if (targetType.indexOf("entserver") != -1) {
			entFileName = new StringBuffer(DUMPFILE_PARTIAL_NAME).append("sa_").append(targetType).append("_").append(instanceName).append(".xml").toString();
			entserverDumpFile = new File(ccrDirName, entFileName);
			// XML Document that holds the dump file content
			entserverDoc = new XMLDocument();
			entserverDoc.appendChild(entserverDoc.createElement("oracle_e1"));
			// Store the E1 Standalone Agent Node Structure		
			entserver_scf_sa = (Element)entserverDoc.getDocumentElement().appendChild(entserverDoc.createElement("scf_sa"));
			entserver_agents = (Element)entserver_scf_sa.appendChild(entserverDoc.createElement("agents"));
			entserver_agent = (Element)entserver_agents.appendChild(entserverDoc.createElement("agent"));
			entserver_managedInstances = (Element)entserver_agent.appendChild(entserverDoc.createElement("managedinstances"));
			entserver_managedInstance = (Element)entserver_managedInstances.appendChild(entserverDoc.createElement("managedinstance"));	
			// Store this Managed Instance's Configuration Parameters
			entserver_managedInstanceAttributes = (Element)entserver_managedInstance.appendChild(entserverDoc.createElement("managedinstanceattributes"));
			entserver_managedInstanceJdeINIs = (Element)entserver_managedInstance.appendChild(entserverDoc.createElement("managedinstancejdeinis"));
		}
		else if (targetType.indexOf("pimsync") != -1) {
			pimsyncFileName = new StringBuffer(DUMPFILE_PARTIAL_NAME).append("sa_").append(targetType).append("_").append(instanceName).append(".xml").toString();
			pimsyncDumpFile = new File(ccrDirName, pimsyncFileName);
			// XML Document that holds the dump file content
			pimsyncDoc = new XMLDocument();
			pimsyncDoc.appendChild(pimsyncDoc.createElement("oracle_e1"));
			// Store the E1 Standalone Agent Node Structure		
			pimsync_scf_sa = (Element)pimsyncDoc.getDocumentElement().appendChild(pimsyncDoc.createElement("scf_sa"));
			pimsync_agents = (Element)pimsync_scf_sa.appendChild(pimsyncDoc.createElement("agents"));
			pimsync_agent = (Element)pimsync_agents.appendChild(pimsyncDoc.createElement("agent"));
			pimsync_managedInstances = (Element)pimsync_agent.appendChild(pimsyncDoc.createElement("managedinstances"));
			pimsync_managedInstance = (Element)pimsync_managedInstances.appendChild(pimsyncDoc.createElement("managedinstance"));	
			// Store this Managed Instance's Configuration Parameters
			pimsync_managedInstanceAttributes = (Element)pimsync_managedInstance.appendChild(pimsyncDoc.createElement("managedinstanceattributes"));
			pimsync_managedInstanceJdbjINIs = (Element)pimsync_managedInstance.appendChild(pimsyncDoc.createElement("managedinstancejdbjinis"));
			pimsync_managedInstanceJasINIs = (Element)pimsync_managedInstance.appendChild(pimsyncDoc.createElement("managedinstancejasinis"));
		}
		else if (targetType.indexOf("rteserver") != -1) {
			rteFileName = new StringBuffer(DUMPFILE_PARTIAL_NAME).append("sa_").append(targetType).append("_").append(instanceName).append(".xml").toString();
			rteserverDumpFile = new File(ccrDirName, rteFileName);
			// XML Document that holds the dump file content
			rteserverDoc = new XMLDocument();
			rteserverDoc.appendChild(rteserverDoc.createElement("oracle_e1"));
			// Store the E1 Standalone Agent Node Structure		
			rteserver_scf_sa = (Element)rteserverDoc.getDocumentElement().appendChild(rteserverDoc.createElement("scf_sa"));
			rteserver_agents = (Element)rteserver_scf_sa.appendChild(rteserverDoc.createElement("agents"));
			rteserver_agent = (Element)rteserver_agents.appendChild(rteserverDoc.createElement("agent"));
			rteserver_managedInstances = (Element)rteserver_agent.appendChild(rteserverDoc.createElement("managedinstances"));
			rteserver_managedInstance = (Element)rteserver_managedInstances.appendChild(rteserverDoc.createElement("managedinstance"));	
			// Store this Managed Instance's Configuration Parameters
			rteserver_managedInstanceAttributes = (Element)rteserver_managedInstance.appendChild(rteserverDoc.createElement("managedinstanceattributes"));
			rteserver_managedInstanceJdbjINIs = (Element)rteserver_managedInstance.appendChild(rteserverDoc.createElement("managedinstancejdbjinis"));
			rteserver_managedInstanceJasINIs = (Element)rteserver_managedInstance.appendChild(rteserverDoc.createElement("managedinstancejasinis"));
		}
		else if (targetType.indexOf("collabportal") != -1) {
			collabportalFileName= new StringBuffer(DUMPFILE_PARTIAL_NAME).append("sa_").append(targetType).append("_").append(instanceName).append(".xml").toString();
			collabportalDumpFile = new File(ccrDirName, collabportalFileName);
			// XML Document that holds the dump file content
			collabportalDoc = new XMLDocument();
			collabportalDoc.appendChild(collabportalDoc.createElement("oracle_e1"));
			// Store the E1 Standalone Agent Node Structure		
			collabportal_scf_sa = (Element)collabportalDoc.getDocumentElement().appendChild(collabportalDoc.createElement("scf_sa"));
			collabportal_agents = (Element)collabportal_scf_sa.appendChild(collabportalDoc.createElement("agents"));
			collabportal_agent = (Element)collabportal_agents.appendChild(collabportalDoc.createElement("agent"));
			collabportal_managedInstances = (Element)collabportal_agent.appendChild(collabportalDoc.createElement("managedinstances"));
			collabportal_managedInstance = (Element)collabportal_managedInstances.appendChild(collabportalDoc.createElement("managedinstance"));	
			// Store this Managed Instance's Configuration Parameters
			collabportal_managedInstanceAttributes = (Element)collabportal_managedInstance.appendChild(collabportalDoc.createElement("managedinstanceattributes"));
			collabportal_managedInstanceJdbjINIs = (Element)collabportal_managedInstance.appendChild(collabportalDoc.createElement("managedinstancejdbjinis"));
			collabportal_managedInstanceJasINIs = (Element)collabportal_managedInstance.appendChild(collabportalDoc.createElement("managedinstancejasinis"));
			collabportal_managedInstanceJdeINIs = (Element)collabportal_managedInstance.appendChild(collabportalDoc.createElement("managedinstancejdeinis"));
		}
	}
  
	/**
	 * Writes the current document of one kind to its File, replacing any existing content. It uses
	 * the same substring order as createNewFile, so the argument must select the same branch that
	 * createNewFile prepared. Otherwise the null checks throw IllegalStateException.
	 */
	private void save(String targetType) throws IOException {
		if (targetType.indexOf("sa") != -1) {			
			if (saDumpFile == null)
				throw new IllegalStateException("saDumpFile must not be null");
			if (saDoc == null)
				throw new IllegalStateException("saDoc must not be null");
			
			// Locking the document keeps other code that locks the same document from changing it
			// while it is being printed.
			synchronized (saDoc) {

				FileOutputStream outSA = new FileOutputStream(saDumpFile);
				// The document is written as UTF-8, whatever the platform default encoding is.
				saDoc.print(outSA, "UTF-8" );
				outSA.close();
				
			}
		}
		else if (targetType.indexOf("mc") != -1) {

			if (mcDumpFile == null)
				throw new IllegalStateException("mcDumpFile must not be null");
			if (mcDoc == null)
				throw new IllegalStateException("mcDoc must not be null");

			synchronized (mcDoc) {
				FileOutputStream outMC = new FileOutputStream(mcDumpFile);
				mcDoc.print(outMC, "UTF-8" );
				outMC.close();
			}
		}				
		else if (targetType.indexOf("webserver") != -1) {			
			if (webserverDumpFile == null)
				throw new IllegalStateException("webserverDumpFile must not be null");
			if (webserverDoc == null)
				throw new IllegalStateException("webserverDoc must not be null");
			
			synchronized (webserverDoc) {

				FileOutputStream outWeb = new FileOutputStream(webserverDumpFile);
				webserverDoc.print(outWeb, "UTF-8" );
				outWeb.close();
			}
		}
		else if (targetType.indexOf("entserver") != -1) {			
			if (entserverDumpFile == null)
				throw new IllegalStateException("entserverDumpFile must not be null");
			if (entserverDoc == null)
				throw new IllegalStateException("entserverDoc must not be null");
			
			synchronized (entserverDoc) {

				FileOutputStream outEnt = new FileOutputStream(entserverDumpFile);
				entserverDoc.print(outEnt, "UTF-8" );
				outEnt.close();
			}
		}
		else if (targetType.indexOf("pimsync") != -1) {			
			if (pimsyncDumpFile == null)
				throw new IllegalStateException("pimsyncDumpFile must not be null");
			if (pimsyncDoc == null)
				throw new IllegalStateException("pimsyncDoc must not be null");
			
			synchronized (pimsyncDoc) {

				FileOutputStream outPims = new FileOutputStream(pimsyncDumpFile);
				pimsyncDoc.print(outPims, "UTF-8" );
				outPims.close();
			}
		}
		else if (targetType.indexOf("rteserver") != -1) {			
			if (rteserverDumpFile == null)
				throw new IllegalStateException("rteserverDumpFile must not be null");
			if (rteserverDoc == null)
				throw new IllegalStateException("rteserverDoc must not be null");
			
			synchronized (rteserverDoc) {

				FileOutputStream outRte = new FileOutputStream(rteserverDumpFile);
				rteserverDoc.print(outRte, "UTF-8" );
				outRte.close();
			}
		}
		else if (targetType.indexOf("collabportal") != -1) {			
			if (collabportalDumpFile == null)
				throw new IllegalStateException("collabportalDumpFile must not be null");
			if (collabportalDoc == null)
				throw new IllegalStateException("collabportalDoc must not be null");
			
			synchronized (collabportalDoc) {

				FileOutputStream outCp = new FileOutputStream(collabportalDumpFile);
				collabportalDoc.print(outCp, "UTF-8" );
				outCp.close();
			}
		}
	}

	
	/**
	 * Copies every attribute of one Model MBean whose descriptor has the toCCRTable field into the
	 * document for the current agent type. The field value names the table, matched by substring.
	 * Standard MBeans, which are not ModelMBeanInfo, contribute nothing. Any Throwable is
	 * swallowed, so the first failure silently drops the remaining attributes of this MBean.
	 * Failures include a null attribute value, a missing storedName or iniSection field, or a
	 * target document that was never created.
	 */
	private void getMBeanAttributeInfoForCCRDescriptors(ObjectName mbeanName, String targetType, String instance) {
		
		MBeanInfo mbInfo = null;
		ModelMBeanAttributeInfo[] mbeanAttrInfo = null;
		int attrCount = 0;
		Object key = null;
		String attrName = null;
		String attrValue = null;
		String attrDesc = null;
		Object iniSection = null;
		Object itemName = null;    
		
		try {
			mbInfo = mbsc.getMBeanInfo(mbeanName);
			
			if(mbInfo != null && mbInfo instanceof ModelMBeanInfo) {
				// The description is looked up once per MBean and copied onto the managedinstance
				// node of the matching per-instance document.
				String targetTypeDesc = Server.getServer().getRegistry().findManagedBean(targetType).getDescription();
				mbeanAttrInfo = (ModelMBeanAttributeInfo[])((ModelMBeanInfo)mbInfo).getAttributes();

				if(mbeanAttrInfo != null && mbeanAttrInfo.length != 0) {
					attrCount = mbeanAttrInfo.length;
					
					// Enumerate the Managed Bean Attributes
					for (int j = 0; j < attrCount; j++) {

						// Grab the Managed Bean Attribute descriptors
						Descriptor desc = mbeanAttrInfo[j].getDescriptor();
							
						// Determine if this is a CCR attribute
						if( desc != null && desc.getFieldValue(CCR_DESCRIPTOR_FIELD) != null) {
							// Get the CCR table this attribute belongs to
							key = desc.getFieldValue(CCR_DESCRIPTOR_FIELD);
							
							// Determine the specific table
							if( key != null) {
								// Obtain E1 Agent Type
								if (E1Agent.getAgent().getAgentType() == 2) {
									// This bean's table is E1_AGENT_ATTR
									if (key.toString().indexOf(E1_AGENT_ATTR)!=-1) {	
										attrName = mbeanAttrInfo[j].getName();
										attrDesc = mbeanAttrInfo[j].getDescription();
										// Grab value available
										attrValue = mbsc.getAttribute(mbeanName, attrName).toString();
										
										Element a = (Element)sa_agentAttributes.appendChild(saDoc.createElement("agentattribute"));
										// Populate Attribute Attributes
										if (standaloneAgentJDEHome != null) 	// JDE Home
											a.setAttribute("AIINLOC", standaloneAgentJDEHome);
										if (attrName != null)					// Attribute Name
											a.setAttribute("AIATTR", attrName);
										if (attrDesc != null) 					// Attribute Description
											a.setAttribute("AIATTRD", attrDesc);
										if (attrValue != null)					// Attribute Value
											a.setAttribute("AIATTRV", attrValue);
									}
									// This bean's table is E1_SA_MAN_INST_ATTR
									else if (key.toString().indexOf(E1_SA_MAN_INST_ATTR)!=-1) {
										attrName = mbeanAttrInfo[j].getName();
										attrDesc = mbeanAttrInfo[j].getDescription();
										// Grab value available
										attrValue = mbsc.getAttribute(mbeanName, attrName).toString();
										// Add the attribute to the node of this instance's target type
										if (targetType.indexOf("webserver") != -1) {

											if (targetTypeDesc!=null) { 	// targetType Desc
												// The instance node attributes are set again for
												// every CCR attribute with the same values.
												// Repeating this leaves the node unchanged, and an
												// instance that has at least one CCR attribute still
												// gets them filled in.
												webserver_managedInstance.setAttribute("MITTDESC", targetTypeDesc);
											}
											Element m = (Element)webserver_managedInstanceAttributes.appendChild(webserverDoc.createElement("managedinstanceattribute"));
											// Populate Attribute Attributes
											if (standaloneAgentJDEHome!=null) {		// standalone agents JDE Home
												m.setAttribute("IIINLOC", standaloneAgentJDEHome);
												webserver_managedInstance.setAttribute("MIINLOC", standaloneAgentJDEHome);
												// The agent node of a per-instance file receives the
												// JDE home only here. A per-instance file with no
												// E1_SA_MAN_INST_ATTR attributes keeps an agent node
												// without AGINLOC.
												webserver_agent.setAttribute("AGINLOC", standaloneAgentJDEHome);
											}
											if (targetType!=null) { 	// targetType
												m.setAttribute("IITRGTYP", targetType);
												webserver_managedInstance.setAttribute("MITRGTYP", targetType);
											}
											if (instance!=null) {		// instance name
												m.setAttribute("IIINSTNM", instance);
												webserver_managedInstance.setAttribute("MIINSTNM", instance);
											}
											if (attrName != null)					// Attribute Name
												m.setAttribute("IIATTR", attrName);
											if (attrDesc != null) 					// Attribute Description
												m.setAttribute("IIATTRD", attrDesc);
											if (attrValue != null)					// Attribute Value
												m.setAttribute("IIATTRV", attrValue);
										}
										else if (targetType.indexOf("entserver") != -1) {
											
											if (targetTypeDesc!=null) { 	// targetType Desc
												entserver_managedInstance.setAttribute("MITTDESC", targetTypeDesc);
											}
											Element m = (Element)entserver_managedInstanceAttributes.appendChild(entserverDoc.createElement("managedinstanceattribute"));
											// Populate Attribute Attributes
											if (standaloneAgentJDEHome!=null) {		// standalone agents JDE Home
												m.setAttribute("IIINLOC", standaloneAgentJDEHome);
												entserver_managedInstance.setAttribute("MIINLOC", standaloneAgentJDEHome);
												entserver_agent.setAttribute("AGINLOC", standaloneAgentJDEHome);
											}
											if (targetType!=null) { 	// targetType
												m.setAttribute("IITRGTYP", targetType);
												entserver_managedInstance.setAttribute("MITRGTYP", targetType);
											}
											if (instance!=null) {		// instance name
												m.setAttribute("IIINSTNM", instance);
												entserver_managedInstance.setAttribute("MIINSTNM", instance);
											}
											if (attrName != null)					// Attribute Name
												m.setAttribute("IIATTR", attrName);
											if (attrDesc != null) 					// Attribute Description
												m.setAttribute("IIATTRD", attrDesc);
											if (attrValue != null)					// Attribute Value
												m.setAttribute("IIATTRV", attrValue);
										}
										else if (targetType.indexOf("pimsync") != -1) {

											if (targetTypeDesc!=null) { 	// targetType Desc
												pimsync_managedInstance.setAttribute("MITTDESC", targetTypeDesc);
											}
											Element m = (Element)pimsync_managedInstanceAttributes.appendChild(pimsyncDoc.createElement("managedinstanceattribute"));
											// Populate Attribute Attributes
											if (standaloneAgentJDEHome!=null) {		// standalone agents JDE Home
												m.setAttribute("IIINLOC", standaloneAgentJDEHome);
												pimsync_managedInstance.setAttribute("MIINLOC", standaloneAgentJDEHome);
												pimsync_agent.setAttribute("AGINLOC", standaloneAgentJDEHome);
											}
											if (targetType!=null) { 	// targetType
												m.setAttribute("IITRGTYP", targetType);
												pimsync_managedInstance.setAttribute("MITRGTYP", targetType);
											}
											if (instance!=null) {		// instance name
												m.setAttribute("IIINSTNM", instance);
												pimsync_managedInstance.setAttribute("MIINSTNM", instance);
											}
											if (attrName != null)					// Attribute Name
												m.setAttribute("IIATTR", attrName);
											if (attrDesc != null) 					// Attribute Description
												m.setAttribute("IIATTRD", attrDesc);
											if (attrValue != null)					// Attribute Value
												m.setAttribute("IIATTRV", attrValue);
										}
										else if (targetType.indexOf("rteserver") != -1) {

											if (targetTypeDesc!=null) { 	// targetType Desc
												rteserver_managedInstance.setAttribute("MITTDESC", targetTypeDesc);
											}
											Element m = (Element)rteserver_managedInstanceAttributes.appendChild(rteserverDoc.createElement("managedinstanceattribute"));
											// Populate Attribute Attributes
											if (standaloneAgentJDEHome!=null) {		// standalone agents JDE Home
												m.setAttribute("IIINLOC", standaloneAgentJDEHome);
												rteserver_managedInstance.setAttribute("MIINLOC", standaloneAgentJDEHome);
												rteserver_agent.setAttribute("AGINLOC", standaloneAgentJDEHome);
											}
											if (targetType!=null) { 	// targetType
												m.setAttribute("IITRGTYP", targetType);
												rteserver_managedInstance.setAttribute("MITRGTYP", targetType);
											}
											if (instance!=null) {		// instance name
												m.setAttribute("IIINSTNM", instance);
												rteserver_managedInstance.setAttribute("MIINSTNM", instance);
											}
											if (attrName != null)					// Attribute Name
												m.setAttribute("IIATTR", attrName);
											if (attrDesc != null) 					// Attribute Description
												m.setAttribute("IIATTRD", attrDesc);
											if (attrValue != null)					// Attribute Value
												m.setAttribute("IIATTRV", attrValue);
										}
										else if (targetType.indexOf("collabportal") != -1) {

											if (targetTypeDesc!=null) { 	// targetType Desc
												collabportal_managedInstance.setAttribute("MITTDESC", targetTypeDesc);
											}
											Element m = (Element)collabportal_managedInstanceAttributes.appendChild(collabportalDoc.createElement("managedinstanceattribute"));
											// Populate Attribute Attributes
											if (standaloneAgentJDEHome!=null) {		// standalone agents JDE Home
												m.setAttribute("IIINLOC", standaloneAgentJDEHome);
												collabportal_managedInstance.setAttribute("MIINLOC", standaloneAgentJDEHome);
												collabportal_agent.setAttribute("AGINLOC", standaloneAgentJDEHome);
											}
											if (targetType!=null) { 	// targetType
												m.setAttribute("IITRGTYP", targetType);
												collabportal_managedInstance.setAttribute("MITRGTYP", targetType);
											}
											if (instance!=null) {		// instance name
												m.setAttribute("IIINSTNM", instance);
												collabportal_managedInstance.setAttribute("MIINSTNM", instance);
											}
											if (attrName != null)					// Attribute Name
												m.setAttribute("IIATTR", attrName);
											if (attrDesc != null) 					// Attribute Description
												m.setAttribute("IIATTRD", attrDesc);
											if (attrValue != null)					// Attribute Value
												m.setAttribute("IIATTRV", attrValue);
										}
									}
									// This bean's table is E1_SA_MAN_INST_JAS_INI
									else if (key.toString().indexOf(E1_SA_MAN_INST_JAS_INI)!=-1) {
										attrName = mbeanAttrInfo[j].getName();
										// JAS, JDBJ and JDE INI attributes must carry the
										// "storedName" and "iniSection" descriptor fields. If
										// either is missing, toString throws and the rest of this
										// MBean is skipped.
										itemName = desc.getFieldValue("storedName").toString();
										iniSection = desc.getFieldValue("iniSection").toString();
										// Grab value available
										attrValue = mbsc.getAttribute(mbeanName, attrName).toString();
										
										// Add the entry to the node of this instance's target type
										if (targetType.indexOf("webserver") != -1) {
											
											Element m = (Element)webserver_managedInstanceJasINIs.appendChild(webserverDoc.createElement("managedinstancejasini"));
											// Populate Attribute Attributes
											if (standaloneAgentJDEHome!=null)		// standalone agent's JDE Home
												m.setAttribute("JIINLOC", standaloneAgentJDEHome);
											if (targetType!=null) 	// targetType
												m.setAttribute("JITRGTYP", targetType);
											if (instance!=null)		// instance
												m.setAttribute("JIINSTNM", instance);
											if (itemName != null)	// itemname
												m.setAttribute("JIITEM", itemName.toString());
											if (iniSection != null) // iniSection
												m.setAttribute("JISECTION", iniSection.toString());
											if (attrValue != null)	// value
												m.setAttribute("JIVALUE", attrValue);
										}
										else if (targetType.indexOf("pimsync") != -1) {
											
											Element m = (Element)pimsync_managedInstanceJasINIs.appendChild(pimsyncDoc.createElement("managedinstancejasini"));
											// Populate Attribute Attributes
											if (standaloneAgentJDEHome!=null)		// standalone agent's JDE Home
												m.setAttribute("JIINLOC", standaloneAgentJDEHome);
											if (targetType!=null) 	// targetType
												m.setAttribute("JITRGTYP", targetType);
											if (instance!=null)		// instance
												m.setAttribute("JIINSTNM", instance);
											if (itemName != null)	// itemname
												m.setAttribute("JIITEM", itemName.toString());
											if (iniSection != null) // iniSection
												m.setAttribute("JISECTION", iniSection.toString());
											if (attrValue != null)	// value
												m.setAttribute("JIVALUE", attrValue);
										}
										else if (targetType.indexOf("rteserver") != -1) {
											
											Element m = (Element)rteserver_managedInstanceJasINIs.appendChild(rteserverDoc.createElement("managedinstancejasini"));
											// Populate Attribute Attributes
											if (standaloneAgentJDEHome!=null)		// standalone agent's JDE Home
												m.setAttribute("JIINLOC", standaloneAgentJDEHome);
											if (targetType!=null) 	// targetType
												m.setAttribute("JITRGTYP", targetType);
											if (instance!=null)		// instance
												m.setAttribute("JIINSTNM", instance);
											if (itemName != null)	// itemname
												m.setAttribute("JIITEM", itemName.toString());
											if (iniSection != null) // iniSection
												m.setAttribute("JISECTION", iniSection.toString());
											if (attrValue != null)	// value
												m.setAttribute("JIVALUE", attrValue);
										}
										else if (targetType.indexOf("collabportal") != -1) {
											
											Element m = (Element)collabportal_managedInstanceJasINIs.appendChild(collabportalDoc.createElement("managedinstancejasini"));
											// Populate Attribute Attributes
											if (standaloneAgentJDEHome!=null)		// standalone agent's JDE Home
												m.setAttribute("JIINLOC", standaloneAgentJDEHome);
											if (targetType!=null) 	// targetType
												m.setAttribute("JITRGTYP", targetType);
											if (instance!=null)		// instance
												m.setAttribute("JIINSTNM", instance);
											if (itemName != null)	// itemname
												m.setAttribute("JIITEM", itemName.toString());
											if (iniSection != null) // iniSection
												m.setAttribute("JISECTION", iniSection.toString());
											if (attrValue != null)	// value
												m.setAttribute("JIVALUE", attrValue);
										}
									}
									// This bean's table is E1_SA_MAN_INST_JDE_INI
									else if (key.toString().indexOf(E1_SA_MAN_INST_JDE_INI)!=-1) {
										attrName = mbeanAttrInfo[j].getName();
										itemName = desc.getFieldValue("storedName").toString();
										iniSection = desc.getFieldValue("iniSection").toString();
										// Grab value available
										attrValue = mbsc.getAttribute(mbeanName, attrName).toString();
										
										// Add the entry to the node of this instance's target type
										if (targetType.indexOf("entserver") != -1) {
											
											Element m = (Element)entserver_managedInstanceJdeINIs.appendChild(entserverDoc.createElement("managedinstancejdeini"));
											// Populate Attribute Attributes
											if (standaloneAgentJDEHome!=null)		// standalone agent's JDE Home
												m.setAttribute("JIINLOC", standaloneAgentJDEHome);
											if (targetType!=null) 	// targetType
												m.setAttribute("JITRGTYP", targetType);
											if (instance!=null)		// instance
												m.setAttribute("JIINSTNM", instance);
											if (itemName != null)	// itemname
												m.setAttribute("JIITEM", itemName.toString());
											if (iniSection != null) // iniSection
												m.setAttribute("JISECTION", iniSection.toString());
											if (attrValue != null)	// value
												m.setAttribute("JIVALUE", attrValue);
										}
										else if (targetType.indexOf("collabportal") != -1) {
											
											Element m = (Element)collabportal_managedInstanceJdeINIs.appendChild(collabportalDoc.createElement("managedinstancejdeini"));
											// Populate Attribute Attributes
											if (standaloneAgentJDEHome!=null)		// standalone agent's JDE Home
												m.setAttribute("JIINLOC", standaloneAgentJDEHome);
											if (targetType!=null) 	// targetType
												m.setAttribute("JITRGTYP", targetType);
											if (instance!=null)		// instance
												m.setAttribute("JIINSTNM", instance);
											if (itemName != null)	// itemname
												m.setAttribute("JIITEM", itemName.toString());
											if (iniSection != null) // iniSection
												m.setAttribute("JISECTION", iniSection.toString());
											if (attrValue != null)	// value
												m.setAttribute("JIVALUE", attrValue);
										}
									}
									// This bean's table is E1_SA_MAN_INST_JDBJ_INI
									else if (key.toString().indexOf(E1_SA_MAN_INST_JDBJ_INI)!=-1) {
										attrName = mbeanAttrInfo[j].getName();
										itemName = desc.getFieldValue("storedName").toString();
										iniSection = desc.getFieldValue("iniSection").toString();
										// Grab value available
										attrValue = mbsc.getAttribute(mbeanName, attrName).toString();
										
										// Add the entry to the node of this instance's target type
										if (targetType.indexOf("webserver") != -1) {
											
											Element m = (Element)webserver_managedInstanceJdbjINIs.appendChild(webserverDoc.createElement("managedinstancejdbjini"));
											// Populate Attribute Attributes
											if (standaloneAgentJDEHome!=null)		// standalone agent's JDE Home
												m.setAttribute("JIINLOC", standaloneAgentJDEHome);
											if (targetType!=null) 	// targetType
												m.setAttribute("JITRGTYP", targetType);
											if (instance!=null)		// instance
												m.setAttribute("JIINSTNM", instance);
											if (itemName != null)	// itemname
												m.setAttribute("JIITEM", itemName.toString());
											if (iniSection != null) // iniSection
												m.setAttribute("JISECTION", iniSection.toString());
											if (attrValue != null)	// value
												m.setAttribute("JIVALUE", attrValue);
										}
										else if (targetType.indexOf("pimsync") != -1) {
											
											Element m = (Element)pimsync_managedInstanceJdbjINIs.appendChild(pimsyncDoc.createElement("managedinstancejdbjini"));
											// Populate Attribute Attributes
											if (standaloneAgentJDEHome!=null)		// standalone agent's JDE Home
												m.setAttribute("JIINLOC", standaloneAgentJDEHome);
											if (targetType!=null) 	// targetType
												m.setAttribute("JITRGTYP", targetType);
											if (instance!=null)		// instance
												m.setAttribute("JIINSTNM", instance);
											if (itemName != null)	// itemname
												m.setAttribute("JIITEM", itemName.toString());
											if (iniSection != null) // iniSection
												m.setAttribute("JISECTION", iniSection.toString());
											if (attrValue != null)	// value
												m.setAttribute("JIVALUE", attrValue);
										}
										else if (targetType.indexOf("rteserver") != -1) {
											
											Element m = (Element)rteserver_managedInstanceJdbjINIs.appendChild(rteserverDoc.createElement("managedinstancejdbjini"));
											// Populate Attribute Attributes
											if (standaloneAgentJDEHome!=null)		// standalone agent's JDE Home
												m.setAttribute("JIINLOC", standaloneAgentJDEHome);
											if (targetType!=null) 	// targetType
												m.setAttribute("JITRGTYP", targetType);
											if (instance!=null)		// instance
												m.setAttribute("JIINSTNM", instance);
											if (itemName != null)	// itemname
												m.setAttribute("JIITEM", itemName.toString());
											if (iniSection != null) // iniSection
												m.setAttribute("JISECTION", iniSection.toString());
											if (attrValue != null)	// value
												m.setAttribute("JIVALUE", attrValue);
										}
										else if (targetType.indexOf("collabportal") != -1) {
											
											Element m = (Element)collabportal_managedInstanceJdbjINIs.appendChild(collabportalDoc.createElement("managedinstancejdbjini"));
											// Populate Attribute Attributes
											if (standaloneAgentJDEHome!=null)		// standalone agent's JDE Home
												m.setAttribute("JIINLOC", standaloneAgentJDEHome);
											if (targetType!=null) 	// targetType
												m.setAttribute("JITRGTYP", targetType);
											if (instance!=null)		// instance
												m.setAttribute("JIINSTNM", instance);
											if (itemName != null)	// itemname
												m.setAttribute("JIITEM", itemName.toString());
											if (iniSection != null) // iniSection
												m.setAttribute("JISECTION", iniSection.toString());
											if (attrValue != null)	// value
												m.setAttribute("JIVALUE", attrValue);
										}
									}
								}
								else if (E1Agent.getAgent().getAgentType() == 1) {
									// This bean's table is E1_AGENT_ATTR
									if (key.toString().indexOf(E1_AGENT_ATTR)!=-1) {	
										attrName = mbeanAttrInfo[j].getName();
										attrDesc = mbeanAttrInfo[j].getDescription();
										// Grab value available
										attrValue = mbsc.getAttribute(mbeanName, attrName).toString();
										
										Element a = (Element)mc_agentAttributes.appendChild(mcDoc.createElement("agentattribute"));
										// Populate Attribute Attributes
										if (managementServerJDEHome != null) 	// JDE Home
											a.setAttribute("AIINLOC", managementServerJDEHome);
										if (attrName != null)					// Attribute Name
											a.setAttribute("AIATTR", attrName);
										if (attrDesc != null) 					// Attribute Description
											a.setAttribute("AIATTRD", attrDesc);
										if (attrValue != null)					// Attribute Value
											a.setAttribute("AIATTRV", attrValue);
									}
									// This bean's table is E1_MC_AGENT_JAS_INI
									else if (key.toString().indexOf(E1_MC_AGENT_JAS_INI)!=-1) {
										attrName = mbeanAttrInfo[j].getName();
										itemName = desc.getFieldValue("storedName").toString();
										iniSection = desc.getFieldValue("iniSection").toString();
										// Grab value available
										attrValue = mbsc.getAttribute(mbeanName, attrName).toString();
										
										Element m = (Element)mc_agentJasINIs.appendChild(mcDoc.createElement("agentjasini"));
										// Populate Attribute Attributes
										if (managementServerJDEHome!=null)		// management server's JDE Home
											m.setAttribute("JIINLOC", managementServerJDEHome);
										// targetType here is the name passed in by run, either
										// "jdeAgent" or "mgmtconsole", not a key property read
										// from the MBean.
										if (targetType!=null) 	// targetType
											m.setAttribute("JITRGTYP", targetType);
										if (instance!=null)		// instance
											m.setAttribute("JIINSTNM", instance);
										if (itemName != null)	// itemname
											m.setAttribute("JIITEM", itemName.toString());
										if (iniSection != null) // iniSection
											m.setAttribute("JISECTION", iniSection.toString());
										if (attrValue != null)	// value
											m.setAttribute("JIVALUE", attrValue);
									}
									// This bean's table is E1_MC_AGENT_JDBJ_INI
									else if (key.toString().indexOf(E1_MC_AGENT_JDBJ_INI)!=-1) {
										attrName = mbeanAttrInfo[j].getName();
										itemName = desc.getFieldValue("storedName").toString();
										iniSection = desc.getFieldValue("iniSection").toString();
										// Grab value available
										attrValue = mbsc.getAttribute(mbeanName, attrName).toString();
										
										Element m = (Element)mc_agentJdbjINIs.appendChild(mcDoc.createElement("agentjdbjini"));
										// Populate Attribute Attributes
										if (managementServerJDEHome!=null)		// management server's JDE Home
											m.setAttribute("JIINLOC", managementServerJDEHome);
										if (targetType!=null) 	// targetType
											m.setAttribute("JITRGTYP", targetType);
										if (instance!=null)		// instance
											m.setAttribute("JIINSTNM", instance);
										if (itemName != null)	// itemname
											m.setAttribute("JIITEM", itemName.toString());
										if (iniSection != null) // iniSection
											m.setAttribute("JISECTION", iniSection.toString());
										if (attrValue != null)	// value
											m.setAttribute("JIVALUE", attrValue);										
									}
								}
							}// key is null (empty)
						}// descriptor is null (empty)
					} // for loop
				}// attrinfo was null (empty)
			}//instance of failure
		}//try
		catch (Throwable t) {
			/* ignore */
		}//catch
	}//method declaration
  
	
	/**
	 * 
	 * @param targetType
	 * @param install agent type (2 standalone agent, 1 management server)
	 * @return boolean TRUE if target type is CCR
	 *         FALSE if not;
	 */
	private boolean isCCRTargetType(String targetType, int install) {
		
		// Matching is by substring, so any type name that contains one of these words qualifies.
		// For example, "webserver2" counts as a webserver.
		if (install==2) {
			if ((targetType.indexOf("entserver")!=-1) || (targetType.indexOf("webserver")!=-1) || (targetType.indexOf("jdeAgent")!=-1) || (targetType.indexOf("pimsync")!=-1) || (targetType.indexOf("collabportal")!=-1) || (targetType.indexOf("rteserver")!=-1))
				return true;
			else return false;
		}
		else if (install==1){
			if ((targetType.indexOf("mgmtconsole"))!=-1 ||(targetType.indexOf("jdeAgent")!=-1))
				return true;
			else return false;
		}
		else return false;
	}

	   /*
	   * Deletes any preexisting dumpfiles from a CCR Directory path
	   * 
	   */
	private void deleteCCRDumpFiles(String ccrPath) {
		  
		File ccrDir = new File(ccrPath);
		  
		// listFiles returns null when the directory does not exist or cannot be read. In that case
		// nothing is deleted.
		File[] files = ccrDir.listFiles();
		if (files != null) {
			for (int i=0; i < files.length; i++) {
				// The prefix is searched for in the whole path, not just the file name. A
				// directory path that contains the prefix would therefore cause every file in it
				// to be deleted. The result of delete is ignored, so a file that cannot be removed
				// is later overwritten by save.
				if (files[i].isFile() && files[i].toString().indexOf(DUMPFILE_PARTIAL_NAME) != -1) {
					files[i].delete();
				}
			}
		}
	}
	
	
	// Returns a test connection to a remote MBean server over jmxmp, or null if it can't connect.
	private MBeanServerConnection getTestMBeanServerConnection (String host, int port) {
		
		MBeanServerConnection client = null;
		String agent = "jmxmp";
		Map envMap = null;
		
		try {
			
			// Add all the standard environment settings
			envMap = Server.getServer().getJmxEnvironment();

			JMXConnector connector = JMXConnectorFactory.newJMXConnector(new JMXServiceURL(agent,host,port), envMap);
		 
			connector.connect();

			client = connector.getMBeanServerConnection();
		}
		catch (Exception e) {
		}

		return client;
	}// end of GetTestMBeanServerConnection
}
