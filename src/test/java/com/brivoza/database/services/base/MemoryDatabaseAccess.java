/*
 * Stands in for a JDBDatabaseAccess connection through a dynamic proxy that dispatches on the
 * method name. It implements select, count, insert, update and close. The table comes from the
 * first argument, and the selection is the first JDBSelection among the arguments. Rows live in
 * the public tables map and are matched by exact equality of every comparison's value. Proxies
 * from access() all share this object's maps, and select is counted per table so tests can tell
 * cache hits from real reads. Any other method throws UnsupportedOperationException.
 */
package com.brivoza.database.services.base;

import com.brivoza.database.base.JDBCompositeSelection;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBFieldAssignment;
import com.brivoza.database.base.JDBFieldComparison;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBSelection;
import com.brivoza.database.impl.resultset.JDBLocalResultSet;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Test double of a connection: tables of rows in memory, selections of equal
 * comparisons joined by AND, and a count of the selects per table.
 */
public class MemoryDatabaseAccess {

    /**
     * Rows per table name, kept in insertion order. update changes these row objects in place.
     */
    public final Map<String, List<JDBFieldAssignment>> tables = new HashMap<>();
    /**
     * Per-table count of select calls. A table that was never selected has no entry, so get
     * returns null for it.
     */
    public final Map<String, Integer> selects = new HashMap<>();

    /**
     * Creates the table's list on its first row.
     */
    public void addRow(String table, JDBFieldAssignment row) {
        tables.computeIfAbsent(table, t -> new ArrayList<>()).add(row);
    }

    /**
     * Every call returns a new proxy, but all of them read and write the same two maps.
     */
    public JDBDatabaseAccess access() {
        return (JDBDatabaseAccess) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { JDBDatabaseAccess.class }, (proxy, method, args) -> {
                // Only a JDBDatabaseObject first argument names a table. Otherwise the name is
                // null, which HashMap accepts as its own key.
                String table = args != null && args[0] instanceof JDBDatabaseObject
                    ? ((JDBDatabaseObject) args[0]).getName() : null;
                // If a call passes no selection, matches receives null and throws once the table
                // has any row.
                JDBSelection selection = null;
                if (args != null) {
                    for (Object arg : args) {
                        if (arg instanceof JDBSelection) {
                            selection = (JDBSelection) arg;
                            break;
                        }
                    }
                }
                switch (method.getName()) {
                case "select":
                    // The count goes up before matching, so a select on an unknown or empty table
                    // still counts.
                    selects.merge(table, 1, Integer::sum);
                    List<JDBFieldAssignment> rows = matching(table, selection);
                    // An empty match gives a result set built with no arguments. Otherwise the
                    // first row's field metadata describes every row.
                    return rows.isEmpty() ? new JDBLocalResultSet()
                        : new JDBLocalResultSet(rows.get(0).getFieldMetaData(),
                            rows.toArray(new JDBFieldMap[0]), false);
                case "count":
                    return (long) matching(table, selection).size();
                case "insert":
                    // Stores a copy of the second argument's fields, so later changes to the
                    // caller's map do not reach the table. The reported count is always 1.
                    addRow(table, copy((JDBFieldMap) args[1]));
                    return 1L;
                case "update":
                    List<JDBFieldAssignment> updated = matching(table, selection);
                    for (JDBFieldAssignment row : updated) {
                        // Writes the third argument's fields into each matched row, replacing
                        // values already there. For example, an update of ULNAME to "Second" makes
                        // the next read see "Second".
                        row.addFields((JDBFieldMap) args[2]);
                    }
                    return (long) updated.size();
                case "close":
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
                }
            });
    }

    /**
     * An unknown table yields an empty list without adding an entry to tables.
     */
    private List<JDBFieldAssignment> matching(String table, JDBSelection selection) throws Exception {
        List<JDBFieldAssignment> result = new ArrayList<>();
        for (JDBFieldAssignment row : tables.getOrDefault(table, new ArrayList<>())) {
            if (matches(row, selection)) {
                result.add(row);
            }
        }
        return result;
    }

    /**
     * A composite is treated as an AND of its parts, recursively, without reading its own
     * operator. A plain comparison matches only when its value equals the row's value exactly, so
     * "PY920" does not match "PY920     ".
     */
    private static boolean matches(JDBFieldAssignment row, JDBSelection selection) throws Exception {
        if (selection instanceof JDBCompositeSelection) {
            for (Iterator i = ((JDBCompositeSelection) selection).selections(); i.hasNext();) {
                if (!matches(row, (JDBSelection) i.next())) {
                    return false;
                }
            }
            return true;
        }
        JDBFieldComparison comparison = (JDBFieldComparison) selection;
        return comparison.getRHSElement().equals(row.getValue(comparison.getField()));
    }

    /**
     * Builds a new assignment holding the fields of the given map.
     */
    private static JDBFieldAssignment copy(JDBFieldMap map) throws Exception {
        JDBFieldAssignment row = new JDBFieldAssignment();
        row.addFields(map);
        return row;
    }
}
