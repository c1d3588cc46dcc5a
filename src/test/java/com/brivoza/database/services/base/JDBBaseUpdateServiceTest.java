/*
 * Tests JDBBaseUpdateService against the in-memory connection double. The service is wired with
 * three pieces. A key-to-selection lambda turns a UserKey into ULUSER = user. A data factory turns
 * each selected row's ULNAME into a String. A field-assignment factory writes either the name
 * alone, or the user and the name. The single test puts a new key, reads it twice while counting
 * selects, puts again to force an update, and then plants a duplicate row so that put must fail.
 */
package com.brivoza.database.services.base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brivoza.database.base.JDBComparisonOp;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldAssignment;
import com.brivoza.database.base.JDBFieldComparison;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBTable;

import org.junit.jupiter.api.Test;

class JDBBaseUpdateServiceTest {

    private static final JDBTable TABLE = new JDBTable("F0092");
    private static final JDBField USER = new JDBField(TABLE, "ULUSER");
    private static final JDBField NAME = new JDBField(TABLE, "ULNAME");

    /**
     * equals and hashCode compare only user, so separate UserKey instances for "JDE" address the
     * same cache entry. newCopy gives an equal fresh key.
     */
    private static class UserKey extends JDBBaseServiceKey {
        final String user;
        UserKey(String user) { this.user = user; }
        public boolean equals(Object o) { return o instanceof UserKey && ((UserKey) o).user.equals(user); }
        public int hashCode() { return user.hashCode(); }
        public Object newCopy() { return new UserKey(user); }
    }

    /**
     * JUnit builds a new test instance per test method, so each test starts with an empty table
     * and zero select counts.
     */
    private final MemoryDatabaseAccess db = new MemoryDatabaseAccess();

    /**
     * The lambda is the only way a key becomes a query, so every lookup selects rows whose ULUSER
     * equals the key's user.
     */
    private final JDBBaseUpdateService service = new JDBBaseUpdateService(db.access(), "users",
        new JDBServiceCache(), TABLE,
        key -> new JDBFieldComparison(USER, JDBComparisonOp.EQ, ((UserKey) key).user),
        null,
        new JDBServiceDataFactory() {
            // Only ULNAME is read, so each matching row becomes one String, and get returns a
            // String[].
            public JDBField[] getFields() { return new JDBField[] { NAME }; }
            public Class getType() { return String.class; }
            public Object newObject(JDBFieldMap row) throws JDBException { return row.getString(NAME); }
        },
        null, null, true,
        new JDBServiceFieldAssignmentFactory() {
            public JDBFieldMap newFieldAssignment(Object value) {
                return new JDBFieldAssignment(NAME, value);
            }
            // Carries the key's user along with the name. That lets a row written from it be found
            // again by the key's ULUSER selection.
            public JDBFieldMap newFieldAssignment(Object key, Object value) throws JDBException {
                return new JDBFieldAssignment(new JDBField[] { USER, NAME },
                    new Object[] { ((UserKey) key).user, value });
            }
        },
        null);

    @Test
    void putInsertsThenUpdatesAndKeepsTheCacheCurrent() throws Exception {
        // The table starts empty, so this first put has to create the row.
        service.put(new UserKey("JDE"), "First");
        String[] names = (String[]) service.get(new UserKey("JDE"));
        assertArrayEquals(new String[] { "First" }, names);
        service.get(new UserKey("JDE"));
        // After put, a get and a repeated get, F0092 has been selected only once in all.
        assertEquals(1, db.selects.get("F0092"), "the second get is answered from the cache");

        service.put(new UserKey("JDE"), "Second");
        // The table still holds one row, so the second put changed the existing row's ULNAME in
        // place.
        assertEquals(1, db.tables.get("F0092").size(), "an existing key is updated, not inserted");
        assertEquals("Second", service.getSingle(new UserKey("JDE")));
        // getSingle reached the table again and saw "Second", so put did not leave the old "First"
        // cached.
        assertEquals(2, db.selects.get("F0092"));

        // addRow writes straight into the table, bypassing the service, so "JDE" now has two rows.
        // put then refuses to guess which one to change.
        db.addRow("F0092", new JDBFieldAssignment(new JDBField[] { USER, NAME }, new Object[] { "JDE", "Third" }));
        JDBException e = assertThrows(JDBException.class, () -> service.put(new UserKey("JDE"), "Fourth"));
        assertSame(JDBErrorCode.SERVICE_PUT_MULTIPLE_ROWS_EXIST, e.getErrorCode());
    }
}
