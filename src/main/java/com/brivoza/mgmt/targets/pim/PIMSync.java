/*
 * Sets up the pimsync web target. The constructor fixes the /pimsync context and, when
 * scfTargetDir is set, creates a config directory under it. install extracts the component, maps
 * the EAR's context root to its web module and then runs the inherited install. updateWebXml
 * points the sync servlet's init parameters at the config directory, the agent's JDE home and this
 * instance name.
 */
package com.brivoza.mgmt.targets.pim;

import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.targets.webserver.WebServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This <code>WebServer</code> subclass handles install and the web.xml update of the pimsync E1Agent target.
 */
public class PIMSync extends WebServer {
	private static final Logger logger = Logger.getLogger(PIMSync.class.getName());

	public PIMSync(String instanceName, String j2eeServer, String componentName, int httpPort) throws Exception
	{
		super("pimsync", instanceName);
		if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, "Creating a new instance of '" + PIMSync.class.getName() +
										"' with instance name '" + instanceName +
										"' using J2EEServer '" + j2eeServer +
										"' and software component '" + componentName + "'.");
		}

		this.componentName = componentName;
		this.j2eeServer = j2eeServer;
		this.httpPort = httpPort;

		this.context = "/pimsync";

		// configDir is only assigned when scfTargetDir is non-null; otherwise this constructor
		// leaves it unchanged.
		if (scfTargetDir != null) {
			File dir = new File(scfTargetDir, "config");
			if (dir.isDirectory() == false) {
				dir.mkdirs();
			}
			configDir = dir.getAbsolutePath();
		}
	}

	protected boolean updateWebXml(String fileName)
	{
		boolean parseResults = false;
		try {
			DOMParser domParser = new DOMParser();
			// non-validating
			domParser.setValidationMode(0);
			domParser.setAttribute("oracle.xml.parser.XMLParser.Standalone", Boolean.TRUE);
			URL newURL = new File(fileName).toURL();
			domParser.parse(newURL);
			XMLDocument xmlDoc = domParser.getDocument();
			// Only the servlet element whose servlet-class is the sync servlet is edited; if none
			// matches, the file is not rewritten and the method still returns true.
			Node servletNode = xmlDoc.selectSingleNode("//servlet[servlet-class = 'com.peoplesoft.pt.e1.server.tran.pimsync.SyncServlet']");
			if ((servletNode != null) && (servletNode.getNodeType() == Node.ELEMENT_NODE)) {
				setInitParam((Element) servletNode, "default_path", getConfigDir());
				setInitParam((Element) servletNode, "jde.home", E1Agent.getAgent().getJdeHome());
				setInitParam((Element) servletNode, "jde.instance.name", instanceName);
				// The file is rewritten in place.
				FileOutputStream out = new FileOutputStream(fileName);
				try {
					xmlDoc.print(out); // save the contents in original XML file
				} finally {
					out.close();
				}
			}
			// Any exception, whether from parsing, the lookup or the write, skips this line and
			// yields false.
			parseResults = true;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to obtain XML document builder, unable to continue modifying web.xml", e);
		}
		return parseResults;
	}

	public boolean install() throws Exception {
		String earName = null;
		String webUri = null;

		logger.log(Level.FINER, "Extracting component :" + componentName);

		extractComponent(componentName, installPath, true);
			
		// earName first holds the EAR path, then is overwritten with the context-root value read
		// from that EAR, so the map key below is a context root, not a file name.
		earName = installPath + File.separator + "PIMSync_EAR.ear";
		earName = E1AgentUtils.getApplXmlElementValue(earName, "context-root");
		
		webUri =  E1AgentUtils.getApplXmlElementValue(installPath + File.separator + "PIMSync_EAR.ear", "web-uri"); 
		
		// Keyed by context root, with the web-uri from the same EAR as its value.
		super.contextMapping.put(earName, webUri);
		
		super.install();
		
		return true;
	}

}
