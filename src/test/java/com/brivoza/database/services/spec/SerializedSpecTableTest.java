/*
 * Exercises the spec store classes against an embedded database through JDBC. The two spec tables
 * are created once for the class. Before each test, a new connection built on the bootstrap spec
 * map empties both tables and a new service cache is made, so no test sees rows or cached specs
 * from another. Each test stores specs or cross references through the store classes and reads
 * them back. The priming test also checks the process-wide bootstrap spec cache and how per-user
 * refreshes affect it.
 */
package com.brivoza.database.services.spec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.brivoza.base.spec.PObject;
import com.brivoza.base.spec.SpecReference;
import com.brivoza.base.spec.SpecType;
import com.brivoza.base.spec.TableInfo;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.jdb.JDBAdministrator;
import com.brivoza.database.jdb.JDBStandalone;
import com.brivoza.database.services.base.JDBServiceCache;
import com.brivoza.database.services.base.NativeDDInfo;
import com.brivoza.database.services.bootstrap.JDBBootstrapCaches;
import com.brivoza.database.services.bootstrap.JDBBootstrapSpecMap;
import com.brivoza.services.objectlookup.BaseDatabaseDataSource;
import com.brivoza.services.objectlookup.DatabaseType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The serialized spec store SerializedSpecMap reads and writes: specs in F989999 and their cross
 * references in F989998, reached through a spec connection that uses the built-in specs of both
 * tables. UDB data source served by the UDB stand-in with embedded Derby.
 */
class SerializedSpecTableTest
{
    /**
     * Used both by open() and by the data source in connect(), so the tables created here are the
     * ones the store classes read and write.
     */
    private static final String DATABASE = "UDCSPEC";

    /**
     * Opens the UDB stand-in's database through its jdbc:db2: URL.
     */
    private static Connection open() throws Exception
    {
        // Loading the driver class first lets DriverManager resolve the jdbc:db2: URL; it throws
        // ClassNotFoundException if the driver is not on the test classpath.
        Class.forName("COM.ibm.db2.jdbc.app.DB2Driver");
        return DriverManager.getConnection("jdbc:db2:" + DATABASE);
    }
    /**
     * Shared key for every test; the pattern F55% used later matches its name.
     */
    private static final SpecReference TABLE = new SpecReference("F55TEST", SpecType.TABLE);

    /**
     * Opened anew for each test and closed after it, so no connection state carries between tests.
     */
    private JDBDatabaseAccess mAccess;
    private JDBServiceCache mCache;

    @BeforeAll
    static void createTables() throws Exception
    {
        // JUnit requires a @BeforeAll method to be static under the default per-method lifecycle,
        // and the tables only need creating once per class.
        try (Connection c = open(); Statement s = c.createStatement()) {
            // The APP schema matches the owner given to the data source in connect(), so the
            // unqualified table names used by the store resolve to these tables.
            s.execute("CREATE TABLE APP.F989999 (SOOBNM VARCHAR(128), SOOBTP VARCHAR(20), SOUSER VARCHAR(10),"
                      + " SOLNGP VARCHAR(2), SOBLOB BLOB)");
            s.execute("CREATE TABLE APP.F989998 (SXOBNM VARCHAR(128), SXOBTP VARCHAR(20), SXRFNM VARCHAR(128),"
                      + " SXRFTP VARCHAR(20))");
        }
    }

    @BeforeEach
    void connect() throws Exception
    {
        mAccess = JDBStandalone.connect("udc", "udc",
            new BaseDatabaseDataSource("UDC Spec - UDB", DatabaseType.UDB, DATABASE, "APP"),
            JDBBootstrapSpecMap.getInstance());
        // Deleting with no condition clears rows an earlier test left, which the priming test also
        // relies on to empty the spec table.
        mAccess.delete(new com.brivoza.database.base.JDBTable("F989999"), null);
        mAccess.delete(new com.brivoza.database.base.JDBTable("F989998"), null);
        // A new cache per test keeps specs cached by one test from answering reads in the next.
        mCache = new JDBServiceCache();
    }

    @AfterEach
    void close() throws Exception
    {
        mAccess.close();
    }

    /**
     * Builds a table spec whose only column is the given name, so the spec read back shows which
     * copy was returned; table("AA") yields a spec whose first column is "AA".
     */
    private static TableInfo table(String column)
    {
        Vector columns = new Vector();
        columns.add(column);
        return new TableInfo("F55TEST", "F55TEST", "Test table", columns, 0, new Vector());
    }

    /**
     * Unwraps the PObject to its TableInfo and returns the first column; a null spec makes this
     * throw, so tests that expect a missing spec use assertNull instead.
     */
    private static Object column(Object po)
    {
        return ((TableInfo) ((PObject) po).getRecycledObject()).getColumns().get(0);
    }


    @Test
    void specsAreStoredPerUserWithDefaultFallbackAndDeleted() throws Exception
    {
        SerializedSpecTable store = new SerializedSpecTable(mAccess, mCache);
        // After the next put, JOE reads BB while ANN still reads AA, so this first copy is the one
        // users without their own copy get.
        store.putSpec(TABLE, "JOE", null, new PObject("F55TEST", table("AA")), true, false, false);
        assertEquals("AA", column(store.getSpec(TABLE, "JOE", "")));

        store.putSpec(TABLE, "JOE", "", new PObject("F55TEST", table("BB")), true, false, true);
        assertEquals("BB", column(store.getSpec(TABLE, "JOE", "")));
        assertEquals("AA", column(store.getSpec(TABLE, "ANN", "")));

        // Two copies of F55TEST are stored, yet the pattern lookup must give exactly one
        // reference, so references are distinct by name and type, not per user.
        assertArrayEquals(new SpecReference[] { TABLE },
                          store.getSpecReferences(new SpecReference("F55%", SpecType.TABLE)));
        // Deleting by pattern with no user and no language removes every stored copy, so even
        // JOE's own copy is gone afterwards.
        store.deleteSpec(new SpecReference("F55%", SpecType.TABLE), null, null);
        assertNull(store.getSpec(TABLE, "JOE", ""));
    }

    @Test
    void deletingAPersonalSpecWithoutAUserKeepsTheOtherUsersSpecs() throws Exception
    {
        SerializedSpecTable store = new SerializedSpecTable(mAccess, mCache);
        store.putSpec(TABLE, null, "", new PObject("F55TEST", table("AA")), true, false, true);
        store.putSpec(TABLE, "JOE", "", new PObject("F55TEST", table("BB")), true, false, true);
        // The default copy is stored with a null user, and deleting with a null user must leave
        // JOE's personal copy intact.
        store.deleteSpec(TABLE, null, "", false, true);
        assertEquals("BB", column(store.getSpec(TABLE, "JOE", "")));
    }

    @Test
    void primingCachesTheDictionaryItemsOfATable() throws Exception
    {
        // Passing no cache shows the store can write without one.
        SerializedSpecTable store = new SerializedSpecTable(mAccess, null);
        store.putSpec(TABLE, null, "", new PObject("F55TEST", table("AA")), false, false, false);
        SpecReference aa = new SpecReference("AA", SpecType.DICT);
        store.putSpec(aa, null, "", new PObject("AA", new NativeDDInfo("AA", 8, 9)), false, false, false);
        CrossRefTable crossRefs = new CrossRefTable(mAccess, null);
        crossRefs.putSpec(TABLE, TABLE, false);
        crossRefs.putSpec(TABLE, aa, false);
        // Adds the same reference a second time; the count of 2 below shows a repeated pair is not
        // stored twice.
        crossRefs.putSpec(TABLE, aa, false);
        assertEquals(2, crossRefs.getReferences(TABLE).length);

        // This cache is shared by the whole JVM, which is why JDBAdministrator's refresh calls
        // below can drop entries from it.
        JDBServiceCache specCache = JDBBootstrapCaches.getBootstrapSpecCache();
        // Priming the table spec must also cache the dictionary item AA, which is reached only
        // through the cross reference stored above.
        new SerializedSpecView(mAccess, specCache).prime(new SerializedSpecKey(TABLE, "DEFAULT", ""));
        // With the spec table emptied, the reads below can succeed only from what priming put in
        // the cache.
        mAccess.delete(new com.brivoza.database.base.JDBTable("F989999"), null);
        // read from the primed cache, not from the (now empty) table
        SpecUserAndLanguageTable lookup = new SpecUserAndLanguageTable(mAccess, specCache);
        PObject dict = (PObject) lookup.getSingle(new SerializedSpecKey(aa, "DEFAULT", ""));
        // 8 is the length given when AA's NativeDDInfo was stored, so a match shows the cached
        // object is the stored spec.
        assertEquals(8, ((NativeDDInfo) dict.getRecycledObject()).getLength());

        // refreshing another user's specs keeps it, refreshing DEFAULT's drops it
        JDBAdministrator.refreshSpecByUser("JOE");
        assertEquals(dict, lookup.getSingle(new SerializedSpecKey(aa, "DEFAULT", "")));
        JDBAdministrator.refreshSpecByUser("DEFAULT");
        // The refresh for DEFAULT drops the cached entry, and the table was emptied, so nothing is
        // left to find.
        assertNull(lookup.getSingle(new SerializedSpecKey(aa, "DEFAULT", "")));
    }
}
