/*
 * Builds a throwaway server home on disk and checks how the owl_1031 target discovers and models
 * domain d1 from it. install writes registry.xml naming the install directory, two empty jars, a
 * nodemanager.properties pointing at nodemanager.domains, the domain's config.xml and a domains
 * file listing d1. weblogic then creates the target through the ManagedTargets MBean, while some
 * tests construct OWL1031 directly and call discover. Tests rewrite the domains file or config.xml
 * and rediscover to see MBeans drop out, come back or change cluster, or swap in server and domain
 * subclasses that record calls instead of reaching a live server.
 */
package com.brivoza.mgmt.targets.owl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoza.mgmt.SCFException;
import com.brivoza.mgmt.agent.AgentHome;
import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.Server;
import com.brivoza.mgmt.targets.ManagedTarget;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class OWL1031Test {

    /** Domain d1 with cluster c1 of s1 and s2, and s3 in no cluster. */
    private static final String CLUSTERED = "<domain><admin-server-name>AdminServer</admin-server-name><cluster><name>c1</name></cluster>"
            + "<server><name>AdminServer</name></server><server><name>s1</name><cluster>c1</cluster></server>"
            + "<server><name>s2</name><cluster>c1</cluster></server><server><name>s3</name></server></domain>";

    private MBeanServer mbs;

    private File home;

    /** Creates the instance over a WebLogic home whose node manager lists domain d1 with the given config.xml. */
    private ObjectName weblogic(String name, String configXml) throws Exception {
        install(configXml);
        String s = "java.lang.String";
        // createManagedTarget takes the target type, the new MBean's name, the constructor
        // arguments (instance name, home path, user, password) and their four String types, and
        // returns the name of the registered target.
        return new ObjectName((String) mbs.invoke(new ObjectName("jde:targetType=ManagedTargets"), "createManagedTarget",
                new Object[] { "owl_1031", "jde:targetType=owl_1031,instanceName=" + name,
                               new Object[] { name, home.getPath(), "weblogic", "welcome1" }, new String[] { s, s, s, s } },
                E1Agent.getCreateManagedBeanSignature()));
    }

    /** Lays out a WebLogic home whose node manager lists domain d1 with the given config.xml. */
    private void install(String configXml) throws Exception {
        // Called for its effect before the agent server's MBean server is read; the returned agent
        // is not used.
        AgentHome.agent();
        mbs = Server.getServer().getMBeanServer();
        // The canonical form resolves any symbolic links in the temp path, and that form is what
        // goes into registry.xml and the node manager files.
        home = Files.createTempDirectory("owl-home").toFile().getCanonicalFile();
        File wl = new File(home, "wlserver_10.3");
        AgentHome.write(new File(home, "registry.xml"), "<bea-product-information><host><product name='WebLogic Platform'><release>"
                + "<component name='WebLogic Server' version='10.3.6.0' InstallDir='" + wl + "'/></release></product></host></bea-product-information>");
        AgentHome.write(new File(wl, "server/lib/weblogic.jar"), "");
        AgentHome.write(new File(wl, "server/lib/wljmxclient.jar"), "");
        AgentHome.write(new File(wl, "common/nodemanager/nodemanager.properties"),
                "DomainsFileEnabled=true\nDomainsFile=" + new File(home, "nodemanager.domains") + "\nListenPort=5556\n");
        AgentHome.write(new File(home, "d1/config/config.xml"), configXml);
        domains("d1=" + new File(home, "d1"));
    }

    private void domains(String text) throws Exception {
        // Overwrites the file each time; domains("") leaves only a newline, so no domain is
        // listed.
        AgentHome.write(new File(home, "nodemanager.domains"), text + "\n");
    }

    private ObjectName member(String instance, String metricName, String name) throws Exception {
        // The trailing ,* lets the pattern match names with further key properties; the first
        // match is taken, and iterator().next() throws NoSuchElementException if none is
        // registered.
        return mbs.queryNames(new ObjectName("jde:instanceName=" + instance + ",metricName=" + metricName + ",name=" + name + ",*"), null)
                .iterator().next();
    }

    private ObjectName domain(String instance) throws Exception {
        return new ObjectName("jde:instanceName=" + instance + ",targetType=owl_1031,metricName=owl1031_domain,metricType=config,domainName=d1");
    }

    @Test
    void domainWithTheAdministrationPortEnabledIsReachedOnThatPort() throws Exception {
        weblogic("owlA", "<domain><admin-server-name>AdminServer</admin-server-name>"
                + "<administration-port-enabled>true</administration-port-enabled><administration-port>9100</administration-port></domain>");

        String url = (String) mbs.getAttribute(domain("owlA"), "wlstConnUrl");
        assertTrue(url.startsWith("t3s://") && url.endsWith(":9100"), url);
    }

    @Test
    void domainThatLeavesTheDomainsFileAndComesBackIsRegisteredAgain() throws Exception {
        ObjectName owl = weblogic("owlB", "<domain><admin-server-name>AdminServer</admin-server-name></domain>");
        assertTrue(mbs.isRegistered(domain("owlB")));

        // Emptying the domains file and rediscovering must unregister the domain MBean; restoring
        // the d1 line and rediscovering must register it again.
        domains("");
        mbs.invoke(owl, "discover", null, null);
        assertFalse(mbs.isRegistered(domain("owlB")));

        domains("d1=" + new File(home, "d1"));
        mbs.invoke(owl, "discover", null, null);
        assertTrue(mbs.isRegistered(domain("owlB")));
    }

    @Test
    void credentialsWithAQuoteStayOneValueInTheWlstScript() throws Exception {
        install("<domain><admin-server-name>AdminServer</admin-server-name></domain>");
        OWL1031 owl = new OWL1031("owlC", home.getPath(), "o'brien", "it's\\me");

        // The Java literals hold o'brien and it's\me; in the script each quote gains a backslash
        // and each backslash is doubled, so it's\me becomes it\'s\\me and each credential stays
        // one quoted argument.
        assertEquals("connect('o\\'brien','it\\'s\\\\me','t3://localhost:7001')",
                owl.wlstValidateConnect(owl.getAdminUser(), owl.getAdminPassword(), "t3://localhost:7001"));
    }

    @Test
    void clusterStartsEachOfItsServers() throws Exception {
        install(CLUSTERED);
        OWL1031 owl = new OWL1031("owlD", home.getPath(), "weblogic", "welcome1");
        owl.discover();
        OWLDomain d1 = owl.owlDomains.get("d1");
        Set<String> started = new HashSet<>();
        for (String name : new String[] { "s1", "s2" }) {
            OWLJ2EEServer server = (OWLJ2EEServer) d1.getOwlActualJ2EEServers().get(name);
            // Each clustered server is swapped in the domain's map for a subclass built from the
            // same serverInfo whose start only records its name, so startCluster can be checked
            // without a live server.
            d1.getOwlActualJ2EEServers().put(name, new OWLJ2EEServer(d1, name, server.serverInfo) {
                @Override
                public void start() {
                    started.add(getServerName());
                }
            });
        }

        assertTrue(((OWLCluster) d1.getOwlActualClusters().get("c1")).startCluster());
        assertEquals(Set.of("s1", "s2"), started);
    }

    @Test
    void serversOfAClusterThatLeavesTheDomainJoinNone() throws Exception {
        ObjectName owl = weblogic("owlF", CLUSTERED);
        // The reluctant pattern removes both the cluster definition and each server's
        // <cluster>c1</cluster> entry, leaving a domain with no clusters before rediscovery.
        AgentHome.write(new File(home, "d1/config/config.xml"), CLUSTERED.replaceAll("<cluster>.*?</cluster>", ""));
        mbs.invoke(owl, "discover", null, null);

        assertEquals("NONE", mbs.getAttribute(member("owlF", "owl_J2EEServer", "s1"), "clusterName"));
        assertTrue(((Set<?>) mbs.getAttribute(member("owlF", "owl_cluster", "NONE"), "serverList")).contains("s1"));
    }

    @Test
    void serverWhoseClusterIsClearedJoinsNone() throws Exception {
        weblogic("owlE", CLUSTERED);
        mbs.setAttribute(member("owlE", "owl_J2EEServer", "s1"), new Attribute("clusterName", null));

        assertEquals("NONE", mbs.getAttribute(member("owlE", "owl_J2EEServer", "s1"), "clusterName"));
    }

    @Test
    void readingTheClusteredStateKeepsTheServerInItsCluster() throws Exception {
        weblogic("owlG", CLUSTERED);

        // Reading clusteredState gives STATE_UNKNOWN here, and the read must not drop s1 from c1's
        // serverList.
        assertEquals(ManagedTarget.STATE_UNKNOWN, mbs.getAttribute(member("owlG", "owl_J2EEServer", "s1"), "clusteredState"));
        assertEquals(Set.of("s1", "s2"), mbs.getAttribute(member("owlG", "owl_cluster", "c1"), "serverList"));
    }

    @Test
    void serverInNoClusterHasAClusteredState() throws Exception {
        weblogic("owlH", CLUSTERED);

        assertEquals(ManagedTarget.STATE_UNKNOWN, mbs.getAttribute(member("owlH", "owl_J2EEServer", "s3"), "clusteredState"));
    }

    @Test
    void deployingBusinessServicesKeepsTheJdbcDriversOnTheServerClassPath() throws Exception {
        install(CLUSTERED);
        OWL1031 owl = new OWL1031("owlI", home.getPath(), "weblogic", "welcome1");
        owl.discover();
        // d1 stands in for the domain's edit server, whose ServerStart classpath holds an installed JDBC driver
        String[] classPath = { "/drivers/sqljdbc4.jar" };
        // This subclass replaces the discovered domain: the two-argument getAttribute answers the
        // staging directory home/stage for any name, the three-argument form returns the current
        // class path, and editAttribute stores the edited value back into classPath.
        OWLDomain d1 = new OWLDomain(owl, "d1", new File(home, "d1").getPath()) {
            @Override
            public String getAdminServer() {
                return "AdminServer";
            }

            @Override
            public Object getAttribute(ObjectName name, String attribute) {
                return home.getPath() + "/stage";
            }

            @Override
            public Object getAttribute(ObjectName name, String attribute, String connectionType) {
                return classPath[0];
            }

            @Override
            protected void editAttribute(ObjectName name, Attribute attribute) {
                classPath[0] = (String) attribute.getValue();
            }
        };
        // s3 is rebuilt over the replacement domain with the discovered serverInfo, reporting the
        // sbfserver type and skipping JAAS configuration.
        OWLJ2EEServer s3 = new OWLJ2EEServer(d1, "s3", ((OWLJ2EEServer) owl.owlDomains.get("d1").getOwlActualJ2EEServers().get("s3")).serverInfo) {
            @Override
            public String getApplicationType() {
                return "sbfserver";
            }

            @Override
            protected void configureJAASAuthenticator(File componentLocation) {
            }
        };
        File ear = new File(home, "bssv/BSSV.ear");
        AgentHome.write(new File(home, "bssv/scf-manifest.xml"),
                "<scf-manifest><SBFAppServer><JAASConfig><wls><SBFJARS name='sbf.jar'/></wls></JAASConfig></SBFAppServer></scf-manifest>");
        AgentHome.write(new File(home, "bssv/BSSV.ear.tmp/META-INF/application.xml"), "<application/>");
        // The EAR holds only an application.xml declaring one web module, bssv.war, whose
        // WEB-INF/classes folder under the stage directory ends the expected class path.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ear))) {
            zip.putNextEntry(new ZipEntry("META-INF/application.xml"));
            zip.write("<application><module><web><web-uri>bssv.war</web-uri></web></module></application>".getBytes());
        }

        assertThrows(SCFException.class, () -> s3.deployEAR(ear.getPath(), "BSSV", null)); // no WLST here
        // The class path must keep the existing driver jar first, followed by the jar from
        // getOwlWeblogicJar, and end with sbf.jar and the web module's classes folder.
        assertTrue(classPath[0].startsWith("/drivers/sqljdbc4.jar" + File.pathSeparator + owl.getOwlWeblogicJar()), classPath[0]);
        assertTrue(classPath[0].endsWith("sbf.jar" + File.pathSeparator + home.getPath() + "/stage/BSSV/app/bssv.war/WEB-INF/classes"), classPath[0]);

        String deployed = classPath[0];
        // A second deployment must leave the class path as it was, so no entry is added twice.
        assertThrows(SCFException.class, () -> s3.deployEAR(ear.getPath(), "BSSV", null));
        assertEquals(deployed, classPath[0]);
    }
}
