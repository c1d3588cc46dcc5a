/*
 * Checks BaseDatabaseDataSource built from a property map and from constructor arguments, and
 * SimpleObjectLookupService, which answers every table lookup with its single database data source
 * and has no business logic source.
 */
package com.brivoza.services.objectlookup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SimpleObjectLookupServiceTest {

    @Test
    void everyTableIsFoundInTheOneDatabaseDataSource() throws Exception {
        // Raw map of string values, as the data source reads them by these keys.
        Map props = new HashMap();
        props.put("name", "Business Data - TEST");
        // The type code W must map to DatabaseType.UDB, as asserted below.
        props.put("databaseType", "W");
        props.put("database", "UDCTEST");
        props.put("owner", "TESTDTA");
        props.put("lob", "false");
        DatabaseDataSource udb = new BaseDatabaseDataSource(props);
        ObjectLookupService lookup = new SimpleObjectLookupService(udb);

        DatabaseDataSource found = lookup.getDatabaseDataSource("F0005", ObjectType.TABLE);
        // The very same instance comes back, not a copy, for a table name the service was never
        // told about.
        assertSame(udb, found);
        assertSame(DatabaseType.UDB, found.getDatabaseType());
        // The prefix is the owner followed by a dot, ready to put in front of a table name.
        assertEquals("TESTDTA.", found.getDatabasePrefix());
        assertTrue(!found.isLob() && found.isUnicode() && !found.isLocal());

        // no business logic source was given
        assertThrows(DataSourceNotFoundException.class,
                () -> lookup.getBusinessLogicDataSources("B0000001", ObjectType.BUSINESS_FUNCTION));

        // AS/400 keeps the two names as server and library
        DatabaseDataSource as400 = new BaseDatabaseDataSource("Control Tables", DatabaseType.AS400, "SYS1", "CTLLIB");
        assertEquals("SYS1", as400.getServer());
        assertEquals("CTLLIB.", as400.getDatabasePrefix());

        // an unknown database type code is rejected
        props.put("databaseType", "?");
        // The same map with an unknown type code makes the constructor throw instead of picking a
        // default type.
        assertThrows(MalformedDataSourceException.class, () -> new BaseDatabaseDataSource(props));
    }

    @Test
    void anMsdeDataSourceNeedsAnInstanceButNoPort() throws Exception {
        // The port is null; the last argument becomes the database instance and the true flag
        // makes the source local.
        DatabaseDataSource msde = new BaseDatabaseDataSource("Local Data", DatabaseType.MSDE_OLEDB, "HOST1", null, "JDELocal", true, "TESTDTA", "JDELOCAL");
        assertEquals("JDELOCAL", msde.getDatabaseInstance());
        assertTrue(msde.isLocal());
    }
}
