/*
 * Runs an insert's before-insert trigger logic inside the test JVM, and answers a business
 * function call with a registered plug-in. One-time setup copies a jas.ini resource into a
 * temporary directory and appends local-logic and Java-function entries to it. It then points the
 * default_path property there, creates tables F5501 and F5502, and stores their specs along with
 * the event rules and function spec. Each insert test goes through the insert helper, which opens
 * and closes its own connection. Results are checked either by reading the row back over plain
 * JDBC or through the static received list that Keep fills. The plug-in test needs none of the
 * tables and calls CallObject directly.
 */
package com.brivoza.database.jdb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brivoza.base.spec.BSFNBLCSpec;
import com.brivoza.base.spec.DDInfo;
import com.brivoza.base.spec.DSTemplate2;
import com.brivoza.base.spec.TableInfo;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldAssignment;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.services.base.NativeDDInfo;
import com.brivoza.database.services.spec.JDBCompositeTableDDInfo;
import com.brivoza.system.er.BusFunctionStatement;
import com.brivoza.system.er.NERModel;
import com.brivoza.system.er.StatementBlock;
import com.brivoza.system.er.erobjects.LIERObject;
import com.brivoza.system.kernel.BSFNData;
import com.brivoza.system.kernel.BSFNPlugIn;
import com.brivoza.system.kernel.CallObject;
import com.brivoza.system.kernel.CallObjectActionList;
import com.brivoza.system.kernel.CallObjectErrorList;
import com.brivoza.system.kernel.CallObjectRequest;
import com.brivoza.system.kernel.CallObjectResponse;
import com.brivoza.system.kernel.DSFoundation;
import com.brivoza.system.kernel.DSInterface;
import com.brivoza.system.kernel.ICallObjectService;
import com.brivoza.system.kernel.OCMInterfaceImpl;
import com.brivoza.system.kernel.RemoteTranContext;
import com.brivoza.system.kernel.UserEnv;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Business logic run in this JVM instead of on the enterprise server: the before-insert trigger of a table
 * (JDB.connect, on JDBConnectTest's system tables) runs as a Java business function or as named event rules,
 * as the jas.ini's [LOCAL LOGIC] and [JAVA BSFN] and the specs in F989999 set; and a registered plug-in.
 */
class LocalBusinessLogicTest {

    /**
     * AN8 and ALPH are the two columns every insert assigns.
     */
    private static final JDBField AN8 = new JDBField("ABAN8");
    private static final JDBField ALPH = new JDBField("ABALPH");
    /**
     * ROW serves both as each table's TABLE_DSTR spec and as the plug-in test's data structure.
     * Its items are numbered 1 and 2, but getItem reads them by zero-based index, so ABALPH is
     * item 1.
     */
    private static final DSTemplate2 ROW = new DSTemplate2("ROW", new DSTemplate2.DSItem[] {
        new DSTemplate2.DSItem(1, "ABAN8", 9, 8), new DSTemplate2.DSItem(2, "ABALPH", 2, 40) }, "");

    /**
     * JUnit creates this directory once for the class because the field is static, so the setup's
     * jas.ini is the one every test runs against.
     */
    @TempDir
    static Path dir;
    /**
     * Keep fills this, and the event-rule test reads it. It is static because the runtime is given
     * Keep by class name, so the test holds no Keep instance to ask.
     */
    static List<Object> received;

    /** F5501_BI: upper-cases the row's name. */
    public static class UpperCase implements ICallObjectService {
        /**
         * Upper-cases ABALPH in place in the data structure it is handed. It returns empty action
         * and error lists, and the insert then goes on to store the changed value, so "Able" is
         * written as "ABLE".
         */
        public CallObjectResponse execute(CallObjectRequest request) {
            DSFoundation row = (DSFoundation) request.getDataStructure();
            // A null name would throw here, because toUpperCase is called on the cast value.
            row.setItem(1, ((String) row.getItem(1)).toUpperCase());
            return new CallObjectResponse(new CallObjectActionList(), new CallObjectErrorList());
        }
    }

    /** B5500001: keeps the values it is called with. */
    public static class Keep implements ICallObjectService {
        public CallObjectResponse execute(CallObjectRequest request) {
            DSFoundation ds = (DSFoundation) request.getDataStructure();
            // Indexes 0 and 1 carry the event rule's two literals, so the list becomes ["Baker",
            // "M30"]. List.of rejects nulls, so a missing value would throw instead of being
            // recorded.
            received = List.of(ds.getItem(0), ds.getItem(1));
            return new CallObjectResponse(new CallObjectActionList(), new CallObjectErrorList());
        }
    }

    /** GetAddressBookData: answers with the address number written twice. */
    public static class Twice implements BSFNPlugIn {
        /**
         * ds is set by initialize and used by execute, so initialize must come first.
         */
        private BSFNData ds;

        public void initialize(CallObject callObject, DSInterface dataStructure) {
            ds = (BSFNData) dataStructure;
        }

        public CallObjectErrorList execute() {
            // Joins item 0 with itself as text, so "42" becomes "4242".
            ds.setItem(0, ds.getItem(0) + "" + ds.getItem(0));
            // Returns no error list; the plug-in test still expects the call to report zero
            // errors.
            return null;
        }
    }

    /**
     * Runs once before any test. It must finish before the first connect, because the tables,
     * specs and the jas.ini under default_path all come from here.
     */
    @BeforeAll
    static void createTablesAndSpecs() throws Exception {
        JDBConnectTest.createSystemTables();
        // Going through toURI and File turns the resource URL into a path even when it holds
        // escaped characters.
        Path ini = new File(LocalBusinessLogicTest.class.getResource("/jdbconnect/jas.ini").toURI()).toPath();
        // The appended sections mark both triggers and B5500001 as local logic, and map F5501_BI
        // and B5500001 to the nested classes by binary name (Outer$Inner). F5502_BI has no Java
        // class, so its logic comes from its NER spec instead.
        Files.writeString(dir.resolve("jas.ini"), Files.readString(ini)
            + "[LOCAL LOGIC]\nF5501_BI=true\nF5502_BI=true\nB5500001=true\n[JAVA BSFN]\nF5501_BI=" + UpperCase.class.getName()
            + "\nB5500001=" + Keep.class.getName() + "\n");
        // This property is JVM-wide and is set only after the file exists.
        System.setProperty("default_path", dir.toString());
        try (Connection c = DriverManager.getConnection("jdbc:db2:UDCSYS")) {
            // Both tables get the same columns and specs; they differ only in the logic the ini
            // and stored specs attach to their trigger.
            for (String table : new String[] { "F5501", "F5502" }) {
                c.createStatement().execute("CREATE TABLE APP." + table + " (ABAN8 INTEGER, ABALPH VARCHAR(40))");
                // trigger option 1: before insert
                JDBConnectTest.storeSpec(c, table, "COMPOSITE_TABLE", new JDBCompositeTableDDInfo(new TableInfo(table, table, table,
                    new Vector<>(List.of("ABAN8", "ABALPH")), 1, new Vector<>()),
                    new DDInfo[] { new NativeDDInfo("ABAN8", 8, 9), new NativeDDInfo("ABALPH", 40, 2) }));
                // The TABLE_DSTR spec is ROW, which is why UpperCase finds the name at index 1.
                JDBConnectTest.storeSpec(c, table, "TABLE_DSTR", ROW);
            }
            // F5502_BI's event rules call B5500001 with two literals
            DSTemplate2 d5500001 = new DSTemplate2("D5500001", new DSTemplate2.DSItem[] {
                new DSTemplate2.DSItem(1, "ALPH", 2, 40), new DSTemplate2.DSItem(2, "MCU", 2, 13) }, "");
            // The rule block holds a single statement: a call to B5500001 with data structure
            // D5500001.
            StatementBlock rules = new StatementBlock();
            // The map keys 1L and 2L match D5500001's item numbers, so "Baker" fills ALPH and
            // "M30" fills MCU. That is the order Keep records them in.
            rules.addStatement(new BusFunctionStatement(1, "B5500001", "D5500001", d5500001,
                new HashMap<>(Map.of(1L, new LIERObject("1", 2, null, "Baker"), 2L, new LIERObject("2", 2, null, "M30"))),
                new HashMap<>(), "BI"));
            // Stored under F5502_BI, the same trigger name the ini lists under [LOCAL LOGIC].
            JDBConnectTest.storeSpec(c, "F5502_BI", "NER", new NERModel("F5502_BI", rules));
            JDBConnectTest.storeSpec(c, "B5500001", "BLC", new BSFNBLCSpec("B5500001", "B5500001", "CALLBSFN"));
        }
    }

    /**
     * Signs on anew for each insert and assigns ABAN8 = 1 plus the given name. It returns whatever
     * db.insert reports, and closes the connection in finally even when the insert throws.
     */
    private static long insert(String table, String name) throws Exception {
        JDBDatabaseAccess db = JDB.connect("ANNA", "secret", "JPY920");
        try {
            return db.insert(new JDBTable(table), new JDBFieldAssignment(new JDBField[] { AN8, ALPH }, new Object[] { 1, name }));
        } finally {
            db.close();
        }
    }

    @Test
    void javaBusinessFunctionChangesTheInsertedRow() throws Exception {
        // Reading the row back over raw JDBC bypasses JDB. Seeing "ABLE" there shows the function
        // changed the row before it was stored.
        assertEquals(1, insert("F5501", "Able"));
        try (Connection c = DriverManager.getConnection("jdbc:db2:UDCSYS")) {
            ResultSet row = c.createStatement().executeQuery("SELECT ABALPH FROM APP.F5501");
            // There is exactly one row, so next() is not checked.
            row.next();
            assertEquals("ABLE", row.getString(1));
        }
    }

    @Test
    void namedEventRulesCallALocalFunctionWithTheirValues() throws Exception {
        // F5502 has its own table, so this insert cannot disturb the row F5501's test reads.
        assertEquals(1, insert("F5502", "Able"));
        assertEquals(List.of("Baker", "M30"), received);
    }

    @Test
    void registeredPlugInAnswersInsteadOfTheServer() throws Exception {
        // Installs an object configuration and registers Twice under GetAddressBookData, so the
        // call below is answered by the plug-in.
        CallObject.installOCM(new OCMInterfaceImpl());
        CallObject.registerPlugIn("GetAddressBookData", Twice.class.getName());
        UserEnv user = new UserEnv("JDE", "JDE", "PD", "*ALL");
        // Key 1L is ROW's item number for ABAN8, so getItem(0) starts as "42".
        BSFNData ds = new BSFNData(ROW, new Hashtable<>(Map.of(1L, "42")));
        RemoteTranContext tran = new RemoteTranContext(user, "P01012", false);
        // A zero-length error list means the call succeeded. The data structure is then checked
        // for the plug-in's change.
        assertEquals(0, new CallObject(user, tran, "GetAddressBookData", "CALLBSFN", "B0100001", ds, tran).execute().length());
        assertEquals("4242", ds.getItem(0));
    }
}
