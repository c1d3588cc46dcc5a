/*
 * Writes a jdbj.ini with a UDB driver class and OWWEB StandAlone=true, then starts the same server
 * as JDBConnectProxyTest. Both the extended-token sign-on and the password sign-on must connect,
 * read the empty F0101T and close.
 */
package com.brivoza.database.jdb;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.enterpriseserver.EnterpriseServerStandIn;

/**
 * JDBj configured as standalone (jdbj.ini [OWWEB] StandAlone) with JDBConnectProxyTest's security
 * server proxy: the session connects to the database as the signed-on user.
 */
class JDBConnectStandAloneTest {

    @TempDir
    static Path dir;
    static EnterpriseServerStandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        // The file goes into the directory before startStandIn points default_path there, so
        // jdbj.ini sits beside the jas.ini that startStandIn writes.
        Files.writeString(dir.resolve("jdbj.ini"),
                "[JDBj-JDBC DRIVERS]\nUDB=COM.ibm.db2.jdbc.app.DB2Driver\n[OWWEB]\nStandAlone=true\n");
        standIn = JDBConnectProxyTest.startStandIn(dir);
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    @Test
    void extendedTokenConnects() throws Exception {
        JDBConnectProxyTest.readsAndCloses(JDB.connectExtendedToken("ANNA", "secret", "JPY920", "*ALL"));
    }

    @Test
    void passwordSignonConnects() throws Exception {
        JDBConnectProxyTest.readsAndCloses(JDB.connect("ANNA", "secret", "JPY920"));
    }
}
