/*
 * Seeds three F0005 rows in MariaDB, starts an EnterpriseServerStandIn on a free port, and sends
 * list actions through XMLRequest: CreateList with a WHERE DRSY IN filter, GetGroup on the
 * returned handle, DeleteList, then GetGroup again. Each action is wrapped in the same jdeRequest
 * header by execute, which parses the reply text with JDOM and hands back its root element. The
 * server is stopped and the seeded rows deleted in a finally block. A second test sends a request
 * to a port nobody listens on.
 */
package com.brivoza.system.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galtavo.application.udccompare.UdcTestHosts;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;

import stubs.enterpriseserver.EnterpriseServerStandIn;

/**
 * XMLRequest over JDENet against the enterprise-server stand-in, which reads F0005 from the test
 * MariaDB (udc.db.url / udc.db.user / udc.db.password).
 */
class XMLRequestTest {

    /**
     * Connection settings come from system properties, with local defaults when they are not set.
     */
    private static final String URL = System.getProperty("udc.db.url", "jdbc:mysql://127.0.0.1:3306/udctest");
    private static final String USER = System.getProperty("udc.db.user", "udc");
    private static final String PASSWORD = System.getProperty("udc.db.password", "udc");
    /**
     * Only the opening tag; callers append an ACTION and the closing tag.
     */
    private static final String REQUEST = "<?xml version=\"1.0\"?><jdeRequest type=\"list\" user=\"JDE\" pwd=\"x\" role=\"*ALL\" environment=\"PD\">";

    @Test
    void listRequestsCreateReadAndDeleteAList() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement st = c.createStatement()) {
            // IF NOT EXISTS lets repeated runs reuse the table, and the DELETE below clears rows
            // an aborted run may have left.
            st.execute("CREATE TABLE IF NOT EXISTS F0005 (DRSY VARCHAR(4), DRRT VARCHAR(2), DRKY VARCHAR(10),"
                    + " DRDL01 VARCHAR(30), DRDL02 VARCHAR(30), DRSPHD VARCHAR(10))");
            st.execute("DELETE FROM F0005 WHERE DRSY IN ('55X','56X','57X')");
            // 56X lies outside the IN list and must not come back; the 57X row carries an accented
            // character to check non-ASCII text survives the round trip.
            st.execute("INSERT INTO F0005 (DRSY,DRRT,DRKY,DRDL01,DRDL02,DRSPHD) VALUES ('55X','AA','K1','Eins','',''),('56X','BB','K2','Zwei','',''),"
                    + "('57X','CC','K3','Drei \u00e9','Two','Y')");
        }
        int port = UdcTestHosts.freePort();
        EnterpriseServerStandIn standIn = new EnterpriseServerStandIn(port, URL, USER, PASSWORD);
        standIn.start();
        try {
            Element created = execute(port, "<ACTION TYPE=\"CreateList\"><TABLE_NAME VALUE=\"F0005\"/><TABLE_TYPE VALUE=\"OWTABLE\"/>"
                    + "<RUNTIME_OPTIONS><DATA_SELECTION><CLAUSE TYPE=\"WHERE\"><COLUMN NAME=\"DRSY\" TABLE=\"F0005\" INSTANCE=\"0\" ALIAS=\"SY\"/>"
                    + "<OPERATOR TYPE=\"IN\"/><OPERAND><LIST><LITERAL VALUE=\"55X\"/><LITERAL VALUE=\"57X\"/></LIST></OPERAND>"
                    + "</CLAUSE></DATA_SELECTION></RUNTIME_OPTIONS></ACTION>");
            // The HANDLE text names the server-side list that the later GetGroup and DeleteList
            // actions refer to.
            String handle = created.getChild("ACTION").getChildText("HANDLE");

            List<Element> rows = execute(port, "<ACTION TYPE=\"GetGroup\"><HANDLE VALUE=\"" + handle + "\"/></ACTION>")
                    .getChild("ACTION").getChildren("F0005");
            // Each row becomes "name=text" pairs of its children, for example SY=55X for DRSY; the
            // rows are sorted because their order is not part of the check.
            assertEquals(List.of("SY=55X RT=AA KY=K1 DL01=Eins DL02= SPHD=", "SY=57X RT=CC KY=K3 DL01=Drei \u00e9 DL02=Two SPHD=Y"),
                    rows.stream().map(r -> r.getChildren().stream().map(v -> v.getName() + "=" + v.getText())
                            .collect(Collectors.joining(" "))).sorted().toList());

            assertNotNull(execute(port, "<ACTION TYPE=\"DeleteList\"><HANDLE VALUE=\"" + handle + "\"/></ACTION>").getChild("ACTION"));
            // the list is gone: the server answers with a non-zero return code instead of rows
            assertEquals("1", execute(port, "<ACTION TYPE=\"GetGroup\"><HANDLE VALUE=\"" + handle + "\"/></ACTION>")
                    .getChild("returnCode").getAttributeValue("code"));
        } finally {
            // Stopped in finally so the port is released and the rows removed even when an
            // assertion fails.
            standIn.stop();
            try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement st = c.createStatement()) {
                st.execute("DELETE FROM F0005 WHERE DRSY IN ('55X','56X','57X')");
            }
        }
    }

    @Test
    void executeFailsWhenNoServerListens() throws Exception {
        int port = UdcTestHosts.freePort();
        // The free port has no listener, so the connection attempt fails with an IOException.
        assertThrows(IOException.class, () -> new XMLRequest("localhost", port, REQUEST + "</jdeRequest>").execute());
    }

    /**
     * Wraps the action in the request header and closing tag and returns the parsed reply's root
     * element.
     */
    private static Element execute(int port, String action) throws Exception {
        String reply = new XMLRequest("localhost", port, REQUEST + action + "</jdeRequest>").execute();
        return new SAXBuilder().build(new StringReader(reply)).getRootElement();
    }
}
