/*
 * Exercises the managed target collection MBean of the test agent. One test creates an enterprise
 * server target from a minimal install folder and checks that it is registered, that it is written
 * to the targets repository, and that a new collection rebuilds it from that file. The other
 * checks which target constructors the collection lists.
 */
package com.brivoza.mgmt.targets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.brivoza.mgmt.agent.AgentHome;
import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.Server;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class TargetCollectionTest {

    /**
     * Name of the collection MBean that the agent registers; static initialisation needs the
     * unchecked name() helper.
     */
    private static final ObjectName TARGETS = name("jde:targetType=ManagedTargets");

    @Test
    void createdTargetIsSavedToTargetsXmlAndComesBackOnTheNextStart() throws Exception {
        E1Agent agent = AgentHome.agent();
        // The install layout faked below uses the unix file names, so the test is skipped instead
        // of failed on other platforms.
        assumeTrue("linux".equals(agent.getPlatform()), "the enterprise server layout used here is the unix one");
        MBeanServer mbs = Server.getServer().getMBeanServer();
        File install = Files.createTempDirectory("es-install").toFile().getCanonicalFile();
        // The files are created empty, so for the create to succeed only their presence matters.
        for (String f : new String[] { "RunOneWorld.sh", "EndOneWorld.sh", "jdenet_n", "jdenet_k" }) {
            AgentHome.write(new File(install, "system/bin32/" + f), "");
        }
        // The version attribute asserted below is 9.1.4, the second line of this file.
        AgentHome.write(new File(install, "system/bin32/ptf.txt"), "ptf\n9.1.4\n");
        AgentHome.write(new File(install, "ini/JDE.INI"), "[DEBUG]\nOutput=FILE\n");

        // The arguments are the target type, the object name, the constructor arguments and their
        // type names; the returned string is the name under which the instance is registered.
        String created = (String) mbs.invoke(TARGETS, "createManagedTarget",
                new Object[] { "entserver", "jde:targetType=entserver,instanceName=es1",
                               new Object[] { "es1", install.getPath() }, new String[] { "java.lang.String", "java.lang.String" } },
                E1Agent.getCreateManagedBeanSignature());

        ObjectName es1 = name(created);
        assertTrue(mbs.isRegistered(es1));
        assertEquals("9.1.4", mbs.getAttribute(es1, "version"));
        // Reads the targets repository file back and takes its first Target element, the one just
        // created.
        Element target = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(agent.getTargetInstanceRepository()).getElementsByTagName("Target").item(0);
        assertEquals("entserver", target.getAttribute("TYPE"));
        assertEquals("es1", target.getAttribute("NAME"));
        // The install path is expected in the second Property element of the saved target.
        assertEquals(install.getPath(), ((Element) target.getElementsByTagName("Property").item(1)).getAttribute("VALUE"));

        // a new collection (as on the next start) builds the instance from targets.xml
        Server.getServer().getRegistry().registerComponent(new TargetCollection(), TARGETS, "ManagedTargets");
        assertTrue(mbs.isRegistered(es1));
        assertEquals(install.getPath(), mbs.getAttribute(es1, "installPath"));
        // Managed instances are listed as name:type, here es1:entserver.
        assertTrue(((Set) mbs.getAttribute(TARGETS, "managedInstances")).contains("es1:entserver"));
    }

    @Test
    void constructorListSkipsHiddenConstructors() throws Exception {
        AgentHome.agent();
        // Each constructor is listed as type|label.
        List<String> constructors = Arrays.asList((String[]) Server.getServer().getMBeanServer()
                .getAttribute(TARGETS, "managedTargetConstructors"));

        assertTrue(constructors.contains("entserver|Existing Enterprise Server"));
        assertTrue(constructors.contains("sbfserver|Business Services Server"));
        // A constructor meant to be hidden must not appear even though its type is listed under
        // another label.
        assertFalse(constructors.contains("sbfserver|Business Services Server without a component"));
    }

    /**
     * Wraps the checked exception of ObjectName so the helper can initialise a static field.
     */
    private static ObjectName name(String s) {
        try {
            return new ObjectName(s);
        } catch (Exception e) {
            throw new IllegalArgumentException(s, e);
        }
    }
}
