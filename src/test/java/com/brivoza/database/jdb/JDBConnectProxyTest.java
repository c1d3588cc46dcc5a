/*
 * Starts EnterpriseServerStandIn once for the class through startStandIn. That helper builds
 * JDBConnectTest's system tables and writes a jas.ini naming a free port and a localhost security
 * server. The tests then go through SecurityServerInstance and JDB's connect methods: a token's
 * life up to sign-off, password changes, XML user and LDAP checks, extended and interop tokens,
 * the role check and UserLoginInfo with a blank token. JDBConnectStandAloneTest reuses
 * startStandIn and readsAndCloses, and stop ends the server after all tests.
 */
package com.brivoza.database.jdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoza.base.util.UserLoginInfo;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBTable;
import com.brivoza.system.lib.Roles;
import com.brivoza.system.security.SecurityServer;
import com.brivoza.system.security.SecurityServerException;
import com.brivoza.system.security.SecurityServerInstance;
import com.brivoza.system.security.SecurityServerResponse;
import com.brivoza.system.security.SecurityToken;
import com.galtavo.application.udccompare.UdcTestHosts;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.enterpriseserver.EnterpriseServerStandIn;

/**
 * The security server proxy, which a jas.ini naming a SecurityServer installs, against the
 * enterprise-server stand-in; JDB.connect with its token on JDBConnectTest's system tables.
 */
class JDBConnectProxyTest {

    @TempDir
    static Path dir;
    static EnterpriseServerStandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        standIn = startStandIn(dir);
    }

    /** The system tables, a jas.ini in dir naming the stand-in as security server, and the stand-in. */
    static EnterpriseServerStandIn startStandIn(Path dir) throws Exception {
        // createSystemTables sets default_path to the test resources itself, so it must run before
        // default_path is set below, where the temporary directory replaces that value.
        JDBConnectTest.createSystemTables();
        // The same port goes into jas.ini and into the server, so the client side and the server
        // meet on it.
        int port = UdcTestHosts.freePort();
        Files.writeString(dir.resolve("jas.ini"),
                "[JDENET]\nserviceNameConnect=" + port + "\n[SECURITY]\nSecurityServer=localhost\n");
        System.setProperty("default_path", dir.toString());
        EnterpriseServerStandIn standIn = new EnterpriseServerStandIn(port, "jdbc:none", "", "");
        standIn.start();
        return standIn;
    }

    /** Reads the empty table F0101T through the connection, then closes it, which signs the session off. */
    static void readsAndCloses(JDBDatabaseAccess access) throws Exception {
        try {
            assertEquals(0, access.count(new JDBTable("F0101T")));
        } finally {
            // Closing in finally signs the session off even when the count fails, so no session
            // stays signed on.
            access.close();
        }
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    @Test
    void tokenConnectsUntilSignedOff() throws Exception {
        SecurityServerResponse login = SecurityServerInstance.getInstance().login((byte) 0, "ANNA", "secret");
        // The login token connects once. After readsAndCloses signs that session off, the loop
        // expects the same token to be refused with SECURITY_ERROR, just like a made-up token.
        readsAndCloses(JDB.connect(login.getToken(), "JPY920"));
        for (SecurityToken token : new SecurityToken[] { login.getToken(), new SecurityToken("made-up") }) {
            JDBException e = assertThrows(JDBException.class, () -> JDB.connect(token, "JPY920"));
            assertEquals(JDBErrorCode.SECURITY_ERROR, e.getErrorCode());
        }
    }

    @Test
    void passwordChangeExternalUserAndLdapSettingRefuseBlankPasswords() throws Exception {
        SecurityServer server = SecurityServerInstance.getInstance();
        assertTrue(server.changePassword(null, (byte) 0, "ANNA", "secret", "newer").isLoginValid());
        // A blank new password is refused with error message ID 2, while a real new password gives
        // a valid login.
        assertEquals(2, server.changePassword(null, (byte) 0, "ANNA", "secret", " ").getErrorMessageID());
        // The XML user check accepts the stored password and rejects an empty one. The LDAP
        // setting reads false with a password but throws SecurityServerException for an empty one.
        assertTrue(server.validateXMLUser("ANNA", "secret"));
        assertFalse(server.validateXMLUser("ANNA", ""));
        assertFalse(server.isLDAPAuthenticationEnabled("ANNA", "secret"));
        assertThrows(SecurityServerException.class, () -> server.isLDAPAuthenticationEnabled("ANNA", ""));
    }

    @Test
    void extendedTokensNeedAPasswordOrAnIssuedToken() throws Exception {
        readsAndCloses(JDB.connectExtendedToken("ANNA", "secret", "JPY920", "*ALL"));
        // A blank password gives SECURITY_ERROR2 here, while a real one connects above.
        JDBException e = assertThrows(JDBException.class, () -> JDB.connectExtendedToken("ANNA", " ", "JPY920", "*ALL"));
        assertEquals(JDBErrorCode.SECURITY_ERROR2, e.getErrorCode());
        SecurityServer server = SecurityServerInstance.getInstance();
        SecurityToken token = server.InteropLogin("ANNA", "secret").getToken();
        SecurityServerResponse validated = server.validateInteropToken(token);
        assertTrue(validated.isLoginValid());
        // Validating an interop token succeeds and returns a token with a different string than
        // the one passed in.
        assertNotEquals(token.getToken(), validated.getToken().getToken());
    }

    @Test
    void roleCheckPassesAllRolesOnly() throws Exception {
        assertTrue(Roles.isValidRole("ANNA", "*ALL", "JPY920"));
        Exception e = assertThrows(Exception.class, () -> Roles.isValidRole("ANNA", "CLERK", "JPY920"));
        // Only "*ALL" passes. Any other role throws, and the exact message naming the role,
        // environment and user is checked.
        assertEquals("Invalid Role CLERK and/or Environment JPY920 for User ANNA", e.getMessage());
    }

    @Test
    void loginInfoRefusesABlankToken() {
        // A token that is only a space counts as blank; with no password given, the constructor
        // refuses it.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new UserLoginInfo(new SecurityToken(" "), "JPY920", "*ALL"));
        assertEquals("Password and Token are both null or blank; ", e.getMessage());
    }
}
