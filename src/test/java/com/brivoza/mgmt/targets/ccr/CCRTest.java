/*
 * Sets the configuration manager's persisted credentials through its MBean, runs an install whose
 * setup script only leaves emCCR behind, and checks that the install recorded in the history
 * document shows the proxy without its password.
 */
package com.brivoza.mgmt.targets.ccr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brivoza.mgmt.agent.AgentHome;
import com.brivoza.mgmt.agent.Server;

import java.io.File;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.xml.parser.v2.XMLDocument;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class CCRTest {

    @Test
    void installThroughAnAuthenticatedProxyKeepsThePasswordOutOfTheHistory() throws Exception {
        AgentHome.agent();
        MBeanServer mbs = Server.getServer().getMBeanServer();
        ObjectName ccr = new ObjectName("jde:targetType=ocm,instanceName=ocm");
        String s = "java.lang.String";
        mbs.invoke(ccr, "setAllPersistedCredentials", new Object[] { "1234", "me@example.com", "DE", "px", "8080", "pxuser", "s3cret" },
                new String[] { s, s, s, s, s, s, s });
        // the setup script of a configuration manager kit: it leaves emCCR behind
        File setup = new File(AgentHome.home(), "ccr/bin/setupCCR");
        // The script creates emCCR in its own folder, which is what the install finds afterwards;
        // it must be made executable to run.
        AgentHome.write(setup, "#!/bin/sh\ntouch \"$(dirname \"$0\")/emCCR\"\n");
        setup.setExecutable(true);

        mbs.invoke(ccr, "installCCR", new Object[] { "true" }, new String[] { s });

        XMLDocument history = (XMLDocument) mbs.getAttribute(ccr, "historyDocument");
        // The proxy password is replaced by asterisks, while user, host and port appear unchanged.
        assertEquals("pxuser/****@px:8080", ((Element) history.getElementsByTagName("install").item(0)).getAttribute("proxyUsed"));
    }
}
