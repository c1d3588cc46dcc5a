/*
 * Drives the configuration manager's credentials MBean through the agent's MBean server and checks
 * the ini file it keeps under ccr/ in the agent home. Every set writes the file. Secure entries
 * are stored in a form other than plain text but read back in plain text. An entry set earlier
 * survives even when the file has vanished before the next set.
 */
package com.brivoza.mgmt.targets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoza.mgmt.agent.AgentHome;
import com.brivoza.mgmt.agent.Server;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class IniDynamicMBeanTest {

    @Test
    void configMetricWritesItsIniEntriesAndKeepsSecureOnesEncrypted() throws Exception {
        // Starts the shared test agent on first use; later calls reuse the same home folder, so
        // both tests here work on the same ocm.ini.
        AgentHome.agent();
        MBeanServer mbs = Server.getServer().getMBeanServer();
        // the configuration manager's credentials, as CCR reads and writes them
        ObjectName credentials = new ObjectName("jde:instanceName=ocm,targetType=ocm,metricName=ocm_ini,"
                + "metricGroup=Oracle Configuration Manager Credentials,metricType=config");

        // Each attribute set must write the ini file at once, since the file is read right after
        // with no other call.
        mbs.setAttribute(credentials, new Attribute("countryCode", "DE"));
        mbs.setAttribute(credentials, new Attribute("authenticationPassword", "s3cret"));

        List<String> ini = Files.readAllLines(new File(AgentHome.home(), "ccr/ocm.ini").toPath());
        assertTrue(ini.contains("[CREDENTIALS]"), ini.toString());
        assertTrue(ini.contains("countryCode=DE"), ini.toString());
        assertTrue(ini.stream().anyMatch(l -> l.startsWith("authenticationPassword=")), ini.toString());
        // The password line exists but does not hold the plain value, while the get below returns
        // "s3cret", so the MBean turns the stored form back into plain text.
        assertFalse(ini.contains("authenticationPassword=s3cret"), ini.toString());
        assertEquals("s3cret", mbs.getAttribute(credentials, "authenticationPassword"));
        assertEquals("DE", mbs.getAttribute(credentials, "countryCode"));
    }

    @Test
    void setWhileTheIniFileIsMissingKeepsItsOtherEntries() throws Exception {
        AgentHome.agent();
        MBeanServer mbs = Server.getServer().getMBeanServer();
        ObjectName credentials = new ObjectName("jde:instanceName=ocm,targetType=ocm,metricName=ocm_ini,"
                + "metricGroup=Oracle Configuration Manager Credentials,metricType=config");
        // Writes the ini file with this entry before the file is moved away.
        mbs.setAttribute(credentials, new Attribute("metaLinkId", "ml1"));

        // the file is briefly gone (replaced by an editor, say) while the next set reloads it
        File ini = new File(AgentHome.home(), "ccr/ocm.ini");
        // After the rename no ocm.ini exists, so the next set cannot reload metaLinkId from disk.
        assertTrue(ini.renameTo(new File(AgentHome.home(), "ccr/ocm.ini.bak")));
        mbs.setAttribute(credentials, new Attribute("proxyServerName", "proxy1"));

        // The file is rewritten in place and must hold both the entry from before the rename and
        // the new one.
        List<String> lines = Files.readAllLines(ini.toPath());
        assertTrue(lines.contains("metaLinkId=ml1"), lines.toString());
        assertTrue(lines.contains("proxyServerName=proxy1"), lines.toString());
    }
}
