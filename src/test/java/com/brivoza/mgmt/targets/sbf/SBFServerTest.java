/*
 * Checks that SBFServer repacks a business services war that has no classes folder, reporting true
 * for the repack.
 */
package com.brivoza.mgmt.targets.sbf;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoza.mgmt.agent.AgentHome;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class SBFServerTest {

    @Test
    void warWithoutAClassesFolderIsRepacked() throws Exception {
        AgentHome.agent();
        // Built for the shared test agent, with a J2EE server name and port 8080 as given here.
        SBFServer sbf = new SBFServer("sbf1", "jde:targetType=owl_J2EEServer,instanceName=owl1", 8080);
        File ear = Files.createTempDirectory("sbf-ear").toFile();
        // The war holds only WEB-INF/web.xml, so it has no WEB-INF/classes folder.
        try (ZipOutputStream war = new ZipOutputStream(new FileOutputStream(new File(ear, "bssv.war")))) {
            war.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
            war.write("<web-app/>".getBytes());
        }

        // true means the war was found to need repacking and was repacked.
        assertTrue(sbf.repackWar(ear.getPath(), "bssv.war"));
    }
}
