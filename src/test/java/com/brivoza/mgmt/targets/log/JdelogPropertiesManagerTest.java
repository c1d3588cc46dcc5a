/*
 * Exercises JdelogPropertiesManager on a temporary jdelog.properties file. Building a manager
 * registers MBeans for the log files found beside the configured FILE and for each section of the
 * properties file. Setting a log's attribute edits its entry in the file, and createLogFile on the
 * manager MBean appends a new section. A new log whose name differs from an existing one only in
 * case is refused, and the file is left as it was.
 */
package com.brivoza.mgmt.targets.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoza.mgmt.agent.AgentHome;
import com.brivoza.mgmt.agent.Server;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import javax.management.Attribute;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class JdelogPropertiesManagerTest {

    @Test
    void logsOfJdelogPropertiesAreDiscoveredAndEditedInTheFile() throws Exception {
        AgentHome.agent();
        MBeanServer mbs = Server.getServer().getMBeanServer();
        File dir = Files.createTempDirectory("jdelog").toFile().getCanonicalFile();
        File logs = new File(dir, "logs");
        File props = new File(dir, "jdelog.properties");
        // FILE points into logs/, whose base name jde is the prefix that the discovered logs must
        // share.
        AgentHome.write(props, "[E1LOG]\nFILE=" + new File(logs, "jde.log").getPath() + "\nLEVEL=WARN\nFORMAT=APPS\n");
        // Only the first two names should be found: other_1.log has another prefix and jde_300.txt
        // another extension.
        for (String f : new String[] { "jde_100.log", "jde_200.log", "other_1.log", "jde_300.txt" }) {
            AgentHome.write(new File(logs, f), "line\n");
        }

        // The constructor registers the MBeans as a side effect; the object itself is not needed
        // afterwards.
        new JdelogPropertiesManager("logs1", "webserver", props.getPath());

        // the server's own log files are those named <FILE base>_*.log beside FILE
        Set<String> found = new TreeSet<String>();
        // The wildcard pattern matches every logFile MBean of this instance whatever its other key
        // properties are.
        for (Object on : mbs.queryNames(new ObjectName("jde:instanceName=logs1,metricName=logFile,*"), null)) {
            found.add(new File((String) mbs.getAttribute((ObjectName) on, "filename")).getName());
        }
        assertEquals(new TreeSet<String>(Set.of("jde_100.log", "jde_200.log")), found);

        // a log's settings are entries of its section in jdelog.properties
        ObjectName e1log = (ObjectName) mbs.queryNames(
                new ObjectName("jde:instanceName=logs1,metricName=jdelog.properties,logName=E1LOG,*"), null).iterator().next();
        assertEquals("WARN", mbs.getAttribute(e1log, "level"));
        mbs.setAttribute(e1log, new Attribute("level", "DEBUG"));
        // The new level is written straight to the file as LEVEL=DEBUG, replacing WARN.
        assertTrue(Files.readAllLines(props.toPath()).contains("LEVEL=DEBUG"));

        // a new log gets its own section, its file beside the E1LOG one
        ObjectName manager = (ObjectName) mbs.queryNames(
                new ObjectName("jde:instanceName=logs1,metricName=jdelog.properties_manager,*"), null).iterator().next();
        // The new section is named in upper case, MYLOG, and its FILE is mylog.log in the folder
        // of the E1LOG file.
        mbs.invoke(manager, "createLogFile", new Object[] { "mylog" }, new String[] { "java.lang.String" });
        String text = new String(Files.readAllBytes(props.toPath()));
        assertTrue(text.contains("[MYLOG]\nFILE=" + new File(logs, "mylog.log").getPath() + "\n"), text);
    }

    @Test
    void aNewLogNamedLikeAnExistingOneInOtherCaseIsRefused() throws Exception {
        AgentHome.agent();
        MBeanServer mbs = Server.getServer().getMBeanServer();
        File props = new File(Files.createTempDirectory("jdelog").toFile(), "jdelog.properties");
        String e1log = "[E1LOG]\nFILE=" + new File(props.getParentFile(), "jde.log").getPath() + "\nLEVEL=WARN\n";
        AgentHome.write(props, e1log);
        new JdelogPropertiesManager("logs2", "webserver", props.getPath());
        ObjectName manager = (ObjectName) mbs.queryNames(
                new ObjectName("jde:instanceName=logs2,metricName=jdelog.properties_manager,*"), null).iterator().next();

        // The MBean server wraps the exception thrown by the manager in an MBeanException; e1log
        // matches E1LOG when case is ignored.
        assertThrows(MBeanException.class,
                () -> mbs.invoke(manager, "createLogFile", new Object[] { "e1log" }, new String[] { "java.lang.String" }));
        // The original section must still be in the file unchanged after the refused create.
        assertTrue(new String(Files.readAllBytes(props.toPath())).contains(e1log));
    }
}
