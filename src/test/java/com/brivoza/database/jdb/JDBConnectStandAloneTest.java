package com.brivoza.database.jdb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBTable;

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
        JDBDatabaseAccess access = JDB.connectExtendedToken("ANNA", "secret", "JPY920", "*ALL");
        try {
            assertEquals(0, access.count(new JDBTable("F0101T")));
        } finally {
            access.close();
        }
    }

    @Test
    void passwordSignonConnects() throws Exception {
        JDBDatabaseAccess access = JDB.connect("ANNA", "secret", "JPY920");
        try {
            assertEquals(0, access.count(new JDBTable("F0101T")));
        } finally {
            access.close();
        }
    }
}
