/*
 * Runs JDBDatabaseAccess from JDBStandalone.connect against a real database of type UDB. Tables
 * are created once over plain JDBC; before each test a new access is opened and both shared tables
 * are emptied, and it is closed afterwards. The tests cover insert, filtered and sorted select,
 * update, count and delete. They also cover outer joins read through table-qualified fields,
 * rollback and commit with auto-commit off, and scrollable result sets. Timestamps, spec-driven
 * defaults with business views, and how JDBConfig reports and replaces its ini text are checked
 * too. Tests that turn AUTO_COMMIT or RESULT_SET_SCROLLABLE off or on set them back before the
 * end.
 */
package com.brivoza.database.jdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brivoza.base.spec.DDInfo;
import com.brivoza.base.spec.SpecMap;
import com.brivoza.base.spec.SpecReference;
import com.brivoza.base.spec.SpecType;
import com.brivoza.database.base.JDBBusinessView;
import com.brivoza.database.base.JDBComparisonOp;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldAssignment;
import com.brivoza.database.base.JDBFieldComparison;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBJoin;
import com.brivoza.database.base.JDBJoinSelection;
import com.brivoza.database.base.JDBJoinType;
import com.brivoza.database.base.JDBPropertyName;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.base.JDBSortDirection;
import com.brivoza.database.base.JDBSortField;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.base.JDBTransaction;
import com.brivoza.database.impl.config.JDBConfig;
import com.brivoza.database.services.base.JDBBusinessViewSpec;
import com.brivoza.database.services.base.JDBDataDictionarySpec;
import com.brivoza.database.services.base.JDBTableSpec;
import com.brivoza.database.services.base.NativeDDInfo;
import com.brivoza.database.services.spec.JDBCompositeTableDDInfo;
import com.brivoza.services.objectlookup.BaseDatabaseDataSource;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.services.objectlookup.DatabaseType;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The standalone connection: JDBStandalone.connect with a UDB data source, then rows read and
 * written through JDBDatabaseAccess. jdbj.ini (test resources) names the UDB type 2 driver, so
 * the layer connects to jdbc:db2:UDCJDBJ, which the UDB stand-in serves with embedded Derby.
 */
class JDBStandaloneTest
{
    /**
     * The JDBC URL and the data source share this name, so both address the same database.
     */
    private static final String DATABASE = "UDCJDBJ";
    /**
     * F0101T and F0111T are emptied before every test; the S tables serve only the spec test and
     * are never emptied.
     */
    private static final JDBTable ADDRESS = new JDBTable("F0101T");
    private static final JDBTable WHOS_WHO = new JDBTable("F0111T");
    private static final JDBField AN8 = new JDBField("ABAN8");
    private static final JDBField ALPH = new JDBField("ABALPH");
    private static final JDBField AT1 = new JDBField("ABAT1");
    private static final JDBField AMT = new JDBField("ABAMT");

    private JDBDatabaseAccess mAccess;

    @BeforeAll
    static void createTables() throws Exception
    {
        // Loading the driver class registers it, so that DriverManager can resolve the jdbc:db2:
        // URL.
        Class.forName("COM.ibm.db2.jdbc.app.DB2Driver");
        try (Connection connection = DriverManager.getConnection("jdbc:db2:" + DATABASE); Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE APP.F0101T (ABAN8 INTEGER NOT NULL PRIMARY KEY, ABALPH VARCHAR(40),"
                              + " ABAT1 VARCHAR(3), ABAMT DECIMAL(15,2))");
            statement.execute("CREATE TABLE APP.F0111T (WWAN8 INTEGER NOT NULL, WWIDLN INTEGER NOT NULL,"
                              + " WWMLNM VARCHAR(40))");
            // In the spec test's tables the address number is DECIMAL(8,0) rather than INTEGER,
            // and there is no primary key.
            statement.execute("CREATE TABLE APP.F0101S (ABAN8 DECIMAL(8,0), ABALPH VARCHAR(40), ABAT1 VARCHAR(3))");
            statement.execute("CREATE TABLE APP.F0111S (WWAN8 DECIMAL(8,0), WWMLNM VARCHAR(40))");
        }
    }

    @BeforeEach
    void connect() throws Exception
    {
        DatabaseDataSource dataSource = new BaseDatabaseDataSource("UDC Test - UDB", DatabaseType.UDB, DATABASE, "APP");
        mAccess = JDBStandalone.connect("udc", "udc", dataSource);
        // A null selection deletes every row, so each test starts with both shared tables empty.
        mAccess.delete(ADDRESS, null);
        mAccess.delete(WHOS_WHO, null);
    }

    @AfterEach
    void close() throws Exception
    {
        mAccess.close();
    }

    /**
     * One F0101T row with field and value paired by position; the amount is parsed from text to
     * keep its scale, so "12.50" has scale 2.
     */
    private static JDBFieldMap address(int an8, String alph, String at1, String amount) throws Exception
    {
        return new JDBFieldAssignment(new JDBField[] { AN8, ALPH, AT1, AMT },
                                      new Object[] { Integer.valueOf(an8), alph, at1, new BigDecimal(amount) });
    }

    @Test
    void rowsAreInsertedSelectedUpdatedAndDeleted() throws Exception
    {
        // Inserting an array of maps returns the number of rows written, 3 here.
        assertEquals(3, mAccess.insert(ADDRESS, new JDBFieldMap[] {
            address(1, "Able", "C", "12.50"), address(2, "Baker", "E", "7.00"), address(3, "Charlie", "C", "0.25") }));

        // Rows 1 and 3 have type C and come back highest ABAN8 first, so row 3 is read first.
        JDBResultSet resultSet = mAccess.select(ADDRESS, new JDBField[] { AN8, ALPH, AMT },
                                                new JDBFieldComparison(AT1, JDBComparisonOp.EQ, "C"),
                                                new JDBSortField(AN8, JDBSortDirection.DESCENDING));
        JDBFieldMap row = resultSet.fetchNext();
        // Compared as an int through Number, not by the exact class the driver returns.
        assertEquals(3, ((Number) row.getValue(AN8)).intValue());
        assertEquals("Charlie", row.getString("ABALPH"));
        // BigDecimal.equals also compares scale, so the DECIMAL(15,2) column must return 0.25 with
        // scale 2.
        assertEquals(new BigDecimal("0.25"), row.getValue(AMT));
        // getString takes the field object as well as the field name.
        assertEquals("Able", resultSet.fetchNext().getString(ALPH));
        // null marks the end of the rows.
        assertNull(resultSet.fetchNext());
        resultSet.close();

        // update returns the number of rows changed; only row 2 matches.
        assertEquals(1, mAccess.update(ADDRESS, new JDBFieldComparison(AN8, JDBComparisonOp.EQ, 2),
                                       new JDBFieldAssignment(ALPH, "Baker Jr")));
        assertEquals("Baker Jr", mAccess.selectSingleRow(ADDRESS, new JDBField[] { ALPH },
            new JDBFieldComparison(AN8, JDBComparisonOp.EQ, 2), null).getString(ALPH));

        // Rows 1 and 3 have type C, so 2 are counted and then deleted, leaving row 2 alone.
        assertEquals(2, mAccess.count(ADDRESS, new JDBFieldComparison(AT1, JDBComparisonOp.EQ, "C")));
        assertEquals(2, mAccess.delete(ADDRESS, new JDBFieldComparison(AT1, JDBComparisonOp.EQ, "C")));
        assertEquals(1, mAccess.count(ADDRESS));
    }

    @Test
    void joinedTablesAreReadThroughTheirAliases() throws Exception
    {
        mAccess.insert(ADDRESS, new JDBFieldMap[] { address(1, "Able", "C", "1"), address(2, "Baker", "E", "2") });
        // JDBFieldAssignment also accepts the field names as plain strings.
        mAccess.insert(WHOS_WHO, new JDBFieldAssignment(new String[] { "WWAN8", "WWIDLN", "WWMLNM" },
                                                        new Object[] { Integer.valueOf(2), Integer.valueOf(0), "Betty Baker" }));
        // A LEFT OUTER JOIN keeps address rows without a matching who's-who row; only address 2
        // has one.
        JDBJoin join = new JDBJoin(ADDRESS, WHOS_WHO, JDBJoinType.LEFT_OUTER_JOIN,
            new JDBJoinSelection(new JDBField(ADDRESS, "ABAN8"), JDBComparisonOp.EQ, new JDBField(WHOS_WHO, "WWAN8")));

        JDBResultSet resultSet = mAccess.selectJoin(join,
            new JDBField[] { new JDBField(ADDRESS, "ABALPH"), new JDBField(WHOS_WHO, "WWMLNM") },
            null, new JDBSortField(new JDBField(ADDRESS, "ABAN8")));
        // fetchNext(10) returns at most 10 rows; only 2 exist, so the array has 2.
        JDBFieldMap[] rows = resultSet.fetchNext(10);
        assertEquals(2, rows.length);
        assertEquals("Able", rows[0].getString(new JDBField(ADDRESS, "ABALPH")));
        // Sorted by ABAN8, the first row is address 1, which has no match, so its WWMLNM is null.
        assertNull(rows[0].getValue(new JDBField(WHOS_WHO, "WWMLNM")));
        assertEquals("Betty Baker", rows[1].getString(new JDBField(WHOS_WHO, "WWMLNM")));
    }

    @Test
    void rolledBackTransactionLeavesNoRow() throws Exception
    {
        // With auto-commit off, the insert below stays inside the transaction begun here.
        mAccess.setProperty(JDBPropertyName.AUTO_COMMIT, false);
        JDBTransaction transaction = mAccess.getTransaction();
        transaction.begin();
        mAccess.insert(ADDRESS, address(4, "Dog", "C", "4"));
        // The uncommitted row is visible through the same access.
        assertEquals(1, mAccess.count(ADDRESS));
        transaction.rollback();
        mAccess.setProperty(JDBPropertyName.AUTO_COMMIT, true);

        // After the rollback and with auto-commit back on, the row is gone.
        assertEquals(0, mAccess.count(ADDRESS));
    }

    @Test
    void scrolledBackResultSetReadsOnFromItsLastFetchedRow() throws Exception
    {
        mAccess.insert(ADDRESS, new JDBFieldMap[] { address(1, "A", "C", "1"), address(2, "B", "C", "1"),
            address(3, "C", "C", "1"), address(4, "D", "C", "1"), address(5, "E", "C", "1") });
        // Turned on before the select, so the result set it returns supports fetchAbsolute;
        // finally switches it off again.
        mAccess.setProperty(JDBPropertyName.RESULT_SET_SCROLLABLE, true);
        try {
            JDBResultSet resultSet = mAccess.select(ADDRESS, new JDBField[] { ALPH }, null, new JDBSortField(AN8));
            // fetchAbsolute counts from 0: of A to E sorted by ABAN8, index 2 is C, and the calls
            // may jump back and forth.
            assertEquals("C", resultSet.fetchAbsolute(2).getString(ALPH));
            assertEquals("A", resultSet.fetchAbsolute(0).getString(ALPH));
            assertEquals("D", resultSet.fetchAbsolute(3).getString(ALPH));
            // all remaining rows after scrolling back to row 1: C, D and E
            resultSet.fetchAbsolute(1);
            // A count of -1 puts no limit on the number of rows returned.
            JDBFieldMap[] rest = resultSet.fetchNext(-1);
            assertEquals(3, rest.length);
            assertEquals("E", rest[2].getString(ALPH));
            resultSet.close();
        }
        finally {
            mAccess.setProperty(JDBPropertyName.RESULT_SET_SCROLLABLE, false);
        }
    }

    @Test
    void timestampIsWrittenWithItsTimeOfDay() throws Exception
    {
        try (Connection connection = DriverManager.getConnection("jdbc:db2:" + DATABASE); Statement statement = connection.createStatement()) {
            // A separate table with a TIMESTAMP column, created over plain JDBC inside the test.
            statement.execute("CREATE TABLE APP.F0101TS (ABAN8 INTEGER, ABUPMT TIMESTAMP)");
        }
        JDBTable table = new JDBTable("F0101TS");
        Timestamp time = Timestamp.valueOf("2024-05-06 07:08:09");
        mAccess.insert(table, new JDBFieldAssignment(new String[] { "ABAN8", "ABUPMT" }, new Object[] { Integer.valueOf(1), time }));
        // The value read back equals the written Timestamp, so the time of day survives, not just
        // the date.
        assertEquals(time, mAccess.selectSingleRow(table, new String[] { "ABUPMT" }, null, null).getValue("ABUPMT"));
    }

    @Test
    void failedSelectInTransactionLeavesItCommittable() throws Exception
    {
        mAccess.setProperty(JDBPropertyName.AUTO_COMMIT, false);
        JDBTransaction transaction = mAccess.getTransaction();
        transaction.begin();
        mAccess.insert(ADDRESS, address(6, "Fox", "C", "6"));
        // ABNONE is not a column, so the select throws while the transaction is still open.
        assertThrows(JDBException.class, () -> mAccess.select(ADDRESS, new JDBField[] { new JDBField("ABNONE") }, null, null));
        // The commit still succeeds and keeps the earlier insert, as the count of 1 below shows.
        transaction.commit();
        mAccess.setProperty(JDBPropertyName.AUTO_COMMIT, true);

        assertEquals(1, mAccess.count(ADDRESS));
    }

    @Test
    void specConnectionFillsDefaultsAndReadsBusinessViews() throws Exception
    {
        JDBTable address = new JDBTable("F0101S");
        JDBTable whosWho = new JDBTable("F0111S");
        JDBField[] addressFields = { new JDBField(address, "ABAN8"), new JDBField(address, "ABALPH"), new JDBField(address, "ABAT1") };
        JDBField[] whosWhoFields = { new JDBField(whosWho, "WWAN8"), new JDBField(whosWho, "WWMLNM") };
        // Specs are keyed by the text of their SpecReference, which the SpecMap below uses for
        // both lookup and existence checks.
        Map specs = new HashMap();
        // Composite table spec for F0101S: the table spec plus one data dictionary entry per
        // field. The last argument of the ABAT1 entry, "E", is the value read back after the
        // insert leaves that field out.
        specs.put(new SpecReference("F0101S", SpecType.COMPOSITE_TABLE).toString(), new JDBCompositeTableDDInfo(
            new JDBTableSpec("F0101S", "Address Book", addressFields),
            new DDInfo[] { new NativeDDInfo("ABAN8", 8, 9), new NativeDDInfo("ABALPH", 40, 2),
                           new JDBDataDictionarySpec(addressFields[2], "ABAT1", "Search Type", 2, 3, 0, 0, 0, "E") }));
        specs.put(new SpecReference("F0111S", SpecType.COMPOSITE_TABLE).toString(), new JDBCompositeTableDDInfo(
            new JDBTableSpec("F0111S", "Who's Who", whosWhoFields),
            new DDInfo[] { new NativeDDInfo("WWAN8", 8, 9), new NativeDDInfo("WWMLNM", 40, 2) }));
        // View V0101S: a simple join of the two tables on the address number, returning three
        // address fields and the who's-who name.
        specs.put(new SpecReference("V0101S", SpecType.VIEW).toString(), new JDBBusinessViewSpec("V0101S",
            new JDBJoin(address, whosWho, JDBJoinType.SIMPLE_JOIN,
                        new JDBJoinSelection(addressFields[0], JDBComparisonOp.EQ, whosWhoFields[0])),
            new JDBField[] { addressFields[0], addressFields[1], addressFields[2], whosWhoFields[1] }));
        SpecMap specMap = new SpecMap()
        {
            public Object getSpec(SpecReference reference)
            {
                return specs.get(reference.toString());
            }

            public boolean doesSpecExist(SpecReference reference)
            {
                return specs.containsKey(reference.toString());
            }
        };
        DatabaseDataSource dataSource = new BaseDatabaseDataSource("UDC Test - UDB", DatabaseType.UDB, DATABASE, "APP");
        // Connects with this spec map, so table and view definitions come from the map above.
        JDBDatabaseAccess access = JDBStandalone.connect("udc", "udc", dataSource, specMap);
        try {
            // ABAT1 is not given, so its data dictionary default is written.
            access.insert(address, new JDBFieldAssignment(new JDBField[] { addressFields[0], addressFields[1] },
                                                          new Object[] { new BigDecimal("5"), "Eve" }));
            access.insert(whosWho, new JDBFieldAssignment(whosWhoFields, new Object[] { new BigDecimal("5"), "Eve Smith" }));

            // A business view select with no selection and no sort; exactly one joined row is
            // expected.
            JDBResultSet resultSet = access.select(new JDBBusinessView("V0101S"), null, null);
            JDBFieldMap row = resultSet.fetchNext();
            assertEquals("Eve", row.getString(addressFields[1]));
            assertEquals("E", row.getString(addressFields[2]));
            assertEquals("Eve Smith", row.getString(whosWhoFields[1]));
            // The address number comes back as text that may carry padding, so it is trimmed, and
            // compareTo compares it to 5 without regard to scale.
            assertEquals(0, new BigDecimal("5").compareTo(new BigDecimal(row.getString(addressFields[0]).trim())));
            assertNull(resultSet.fetchNext());
        }
        finally {
            access.close();
        }
    }

    @Test
    void unreadableJdbjIniIsReportedWithItsCause() throws Exception
    {
        JDBConfig config = JDBConfig.getInstance();
        // A reader that fails on every read, so the next config lookup cannot load any ini text.
        config.overrideIniContents(new Reader()
        {
            public int read(char[] buffer, int offset, int length) throws IOException
            {
                throw new IOException("jdbj.ini unreadable");
            }

            public void close()
            {
            }
        });
        try {
            // The IOException is reported as a BOOTSTRAP_ERROR JDBException whose message carries
            // the cause's class and text.
            JDBException e = assertThrows(JDBException.class, () -> config.getConfigValue("JDBj-JDBC DRIVERS", "UDB"));
            assertEquals("[BOOTSTRAP_ERROR] JDBj could not be started: java.io.IOException: jdbj.ini unreadable", e.getMessage());
        }
        finally {
            // Restores jdbj.ini from the test resources, so later lookups read the real settings
            // again.
            config.overrideIniContents(new InputStreamReader(getClass().getResourceAsStream("/jdbj.ini")));
        }
    }

    @Test
    void refreshedConfigCacheKeepsOverridingJdbjIni() throws Exception
    {
        JDBConfig config = JDBConfig.getInstance();
        config.overrideIniContents(new InputStreamReader(getClass().getResourceAsStream("/jdbj.ini")));
        // The value 5 is still read after refreshConfigCache, so the refresh keeps the text given
        // to overrideIniContents.
        JDBAdministrator.refreshConfigCache();
        assertEquals("5", config.getConfigValue("JDBj-CONNECTION POOL", "maxConnection"));
    }
}
