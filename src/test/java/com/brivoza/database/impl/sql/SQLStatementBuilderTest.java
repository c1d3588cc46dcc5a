/*
 * Builds SQL text with SQLStatementBuilder for UDB and Oracle data sources and checks both the
 * text and the bound values, which getBindValues returns as SQLObject wrappers. A new builder is
 * made for each statement whose values are checked. Table names get the data source owner as a
 * prefix, and joined tables get the aliases T0 and T1 in join order. A comparison with null
 * becomes IS NULL and binds nothing.
 */
package com.brivoza.database.impl.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brivoza.database.base.JDBComparisonOp;
import com.brivoza.database.base.JDBCompositeSelection;
import com.brivoza.database.base.JDBCompositeSort;
import com.brivoza.database.base.JDBConjunctionOp;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldAssignment;
import com.brivoza.database.base.JDBFieldComparison;
import com.brivoza.database.base.JDBJoin;
import com.brivoza.database.base.JDBJoinSelection;
import com.brivoza.database.base.JDBJoinType;
import com.brivoza.database.base.JDBRangeSelection;
import com.brivoza.database.base.JDBSetSelection;
import com.brivoza.database.base.JDBSort;
import com.brivoza.database.base.JDBSortDirection;
import com.brivoza.database.base.JDBSortField;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.impl.condensed.JDBDeleteParameters;
import com.brivoza.database.impl.condensed.JDBInsertParameters;
import com.brivoza.database.impl.condensed.JDBSelectParameters;
import com.brivoza.database.impl.condensed.JDBUpdateParameters;
import com.brivoza.database.impl.formatter.SQLObject;
import com.brivoza.database.impl.oracle.OracleSQLSupport;
import com.brivoza.database.impl.udb.UDBSQLSupport;
import com.brivoza.services.objectlookup.BaseDatabaseDataSource;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.services.objectlookup.DatabaseType;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules by which the physical connection turns selections, joins, sorts and field maps into
 * SQL with parameter markers, and the order of the values bound to the markers.
 */
class SQLStatementBuilderTest
{
    private static final JDBTable F0101 = new JDBTable("F0101");
    private static final JDBTable F0111 = new JDBTable("F0111");

    /**
     * The owner PRODDTA becomes the schema prefix of every generated table name.
     */
    private static DatabaseDataSource udb() throws Exception
    {
        return new BaseDatabaseDataSource("Business Data - UDB", DatabaseType.UDB, "JDEDB", "PRODDTA");
    }

    /**
     * Unwraps each bind value to its plain Java value, in the order of the markers.
     */
    private static List values(SQLStatementBuilder builder)
    {
        List values = new ArrayList();
        for (Object o : builder.getBindValues()) {
            values.add(((SQLObject) o).getValue());
        }
        return values;
    }

    @Test
    void selectionSortAndValuesBecomeMarkersInOrder() throws Exception
    {
        // Inner composite: an IN over two integers ANDed with a NOT BETWEEN range from A to M.
        JDBCompositeSelection inner = new JDBCompositeSelection(
            new JDBSetSelection(new JDBField("ABAN8"), new Object[] { Integer.valueOf(1), Integer.valueOf(2) }),
            new JDBRangeSelection(new JDBField("ABMCU"), "A", "M", true));
        JDBCompositeSelection selection = new JDBCompositeSelection(
            new JDBFieldComparison(new JDBField("ABAT1"), JDBComparisonOp.EQ, "C"));
        selection.addSelection(JDBConjunctionOp.OR, inner);
        // The cast picks the constructor that takes an Object value; the null renders as IS NULL
        // and binds no marker.
        selection.addSelection(JDBConjunctionOp.AND,
            new JDBFieldComparison(new JDBField("ABTAXC"), JDBComparisonOp.EQ, (Object) null));
        JDBSelectParameters parameters = new JDBSelectParameters(F0101);
        parameters.setFields(new JDBField[] { new JDBField("ABAN8"), new JDBField("ABALPH") });
        parameters.setSelection(selection);
        parameters.setSort(new JDBCompositeSort(new JDBSort[] {
            new JDBSortField(new JDBField("ABALPH"), JDBSortDirection.ASCENDING),
            new JDBSortField(new JDBField("ABAN8"), JDBSortDirection.DESCENDING) }));

        // With false as the third argument, the whole WHERE condition is wrapped in parentheses.
        SQLStatementBuilder builder = new SQLStatementBuilder(udb(), UDBSQLSupport.getInstance(), false);
        assertEquals("SELECT ABAN8, ABALPH FROM PRODDTA.F0101"
                     + " WHERE (ABAT1 = ? OR (ABAN8 IN (?, ?) AND ABMCU NOT BETWEEN ? AND ?) AND ABTAXC IS NULL)"
                     + " ORDER BY ABALPH ASC, ABAN8 DESC",
                     builder.select(parameters, false, SQLStatementBuilder.TOP_ROWS_NONE));
        // Values bind in marker order, left to right: "C", the two IN values, then both range
        // ends. IS NULL adds none, so there are 5 values for 5 markers.
        assertEquals(List.of("C", 1, 2, "A", "M"), values(builder));

        // With NO_WHERE_PAREN only a composite that asks for them keeps its parentheses.
        inner.setmAlwaysAllowParen(true);
        builder = new SQLStatementBuilder(udb(), UDBSQLSupport.getInstance(), true);
        assertEquals("SELECT ABAN8, ABALPH FROM PRODDTA.F0101"
                     + " WHERE ABAT1 = ? OR (ABAN8 IN (?, ?) AND ABMCU NOT BETWEEN ? AND ?) AND ABTAXC IS NULL"
                     + " ORDER BY ABALPH ASC, ABAN8 DESC",
                     builder.select(parameters, false, SQLStatementBuilder.TOP_ROWS_NONE));
    }

    @Test
    void joinsUseAliasesAndTheVendorsJoinSyntax() throws Exception
    {
        // A simple join of F0101 to F0111 on ABAN8 = WWAN8; F0101 is the left table, so it gets
        // the alias T0.
        JDBJoin join = new JDBJoin(F0101, F0111, JDBJoinType.SIMPLE_JOIN,
            new JDBJoinSelection(new JDBField(F0101, "ABAN8"), JDBComparisonOp.EQ, new JDBField(F0111, "WWAN8")));
        JDBSelectParameters parameters = new JDBSelectParameters(join);
        // The second field names its table by the alias T1 rather than F0111, and the builder
        // places it the same way.
        parameters.setFields(new JDBField[] { new JDBField(F0101, "ABAN8"), new JDBField(new JDBTable("T1"), "WWMLNM") });
        // The integer 0 is bound to a marker, not written into the text.
        parameters.setSelection(new JDBFieldComparison(new JDBField(F0111, "WWIDLN"), JDBComparisonOp.GT, 0));

        // UDB: JOIN ... ON; the selection may name a table or its alias.
        SQLStatementBuilder builder = new SQLStatementBuilder(udb(), UDBSQLSupport.getInstance(), false);
        assertEquals("SELECT T0.ABAN8, T1.WWMLNM FROM PRODDTA.F0101 T0 INNER JOIN PRODDTA.F0111 T1"
                     + " ON T0.ABAN8 = T1.WWAN8 WHERE T1.WWIDLN > ?",
                     builder.select(parameters, false, SQLStatementBuilder.TOP_ROWS_NONE));
        assertEquals(List.of(0), values(builder));

        // Oracle: a simple join goes into the WHERE clause, an outer join stays ANSI.
        DatabaseDataSource oracle = new BaseDatabaseDataSource("Business Data - ORA", DatabaseType.ORACLE, "JDEORA", "PRODDTA");
        builder = new SQLStatementBuilder(oracle, OracleSQLSupport.getInstance(), false);
        // The join condition comes first in WHERE, then AND and the caller's selection; the bind
        // values are the same as for UDB.
        assertEquals("SELECT T0.ABAN8, T1.WWMLNM FROM PRODDTA.F0101 T0, PRODDTA.F0111 T1"
                     + " WHERE T0.ABAN8 = T1.WWAN8 AND T1.WWIDLN > ?",
                     builder.select(parameters, false, SQLStatementBuilder.TOP_ROWS_NONE));
        // The same join condition, now as a LEFT OUTER JOIN; no fields are set, so the select list
        // is *.
        JDBJoin outer = new JDBJoin(F0101, F0111, JDBJoinType.LEFT_OUTER_JOIN, join.getJoinSelections());
        parameters = new JDBSelectParameters(outer);
        // With TOP_ROWS_FETCH_FIRST the limit of 5 rows is written as a FETCH FIRST clause at the
        // end.
        parameters.setNumTopRows(5);
        builder = new SQLStatementBuilder(oracle, OracleSQLSupport.getInstance(), false);
        assertEquals("SELECT * FROM PRODDTA.F0101 T0 LEFT OUTER JOIN PRODDTA.F0111 T1 ON T0.ABAN8 = T1.WWAN8"
                     + " FETCH FIRST 5 ROWS ONLY",
                     builder.select(parameters, false, SQLStatementBuilder.TOP_ROWS_FETCH_FIRST));

        // A field of a table that is not in the select cannot be placed.
        JDBSelectParameters wrong = new JDBSelectParameters(join);
        // F4211 is neither a joined table nor an alias, so select throws before any SQL is
        // returned.
        wrong.setFields(new JDBField[] { new JDBField(new JDBTable("F4211"), "SDDOCO") });
        assertThrows(JDBException.class, () -> new SQLStatementBuilder(udb(), UDBSQLSupport.getInstance(), false)
            .select(wrong, false, SQLStatementBuilder.TOP_ROWS_NONE));
    }

    @Test
    void writesCountsAndUpdatableSelects() throws Exception
    {
        // Fields and values pair by position: ABAN8 gets 7 and ABALPH gets the name.
        JDBFieldAssignment row = new JDBFieldAssignment(new JDBField[] { new JDBField("ABAN8"), new JDBField("ABALPH") },
                                                        new Object[] { Integer.valueOf(7), "Smith" });
        JDBInsertParameters insert = new JDBInsertParameters(F0101);
        SQLStatementBuilder builder = new SQLStatementBuilder(udb(), UDBSQLSupport.getInstance(), false);
        // The insert lists the fields in assignment order, with one marker per field.
        assertEquals("INSERT INTO PRODDTA.F0101 (ABAN8, ABALPH) VALUES (?, ?)", builder.insert(insert, row));
        assertEquals(List.of(7, "Smith"), values(builder));

        JDBUpdateParameters update = new JDBUpdateParameters(F0101);
        update.setFieldAssignment(new JDBFieldAssignment(new JDBField("ABALPH"), "Jones"));
        update.setSelection(new JDBFieldComparison(new JDBField("ABAN8"), JDBComparisonOp.EQ, 7));
        builder = new SQLStatementBuilder(udb(), UDBSQLSupport.getInstance(), false);
        assertEquals("UPDATE PRODDTA.F0101 SET ABALPH = ? WHERE ABAN8 = ?", builder.update(update));
        // The SET values bind before the WHERE values, which matches the order of the markers.
        assertEquals(List.of("Jones", 7), values(builder));

        JDBDeleteParameters delete = new JDBDeleteParameters(F0101);
        delete.setSelection(new JDBFieldComparison(new JDBField("ABALPH"), JDBComparisonOp.LIKE, "S%"));
        builder = new SQLStatementBuilder(udb(), UDBSQLSupport.getInstance(), false);
        // The LIKE pattern is bound as a value, so its % does not appear in the SQL text.
        assertEquals("DELETE FROM PRODDTA.F0101 WHERE ABALPH LIKE ?", builder.delete(delete));

        JDBSelectParameters distinct = new JDBSelectParameters(F0101);
        distinct.setFields(new JDBField[] { new JDBField("ABAT1") });
        distinct.setDistinct(true);
        builder = new SQLStatementBuilder(udb(), UDBSQLSupport.getInstance(), false);
        // A distinct count wraps the distinct select in a derived table aliased D and counts that
        // table's rows.
        assertEquals("SELECT COUNT(*) FROM (SELECT DISTINCT ABAT1 FROM PRODDTA.F0101) D", builder.count(distinct));

        // UDB updates through its cursor: FOR UPDATE on the select, WHERE CURRENT OF on the write.
        JDBSelectParameters all = new JDBSelectParameters(F0101);
        builder = new SQLStatementBuilder(udb(), UDBSQLSupport.getInstance(), false);
        // true as the second argument asks for an updatable select, which UDB writes as a trailing
        // FOR UPDATE.
        assertEquals("SELECT * FROM PRODDTA.F0101 FOR UPDATE", builder.select(all, true, SQLStatementBuilder.TOP_ROWS_NONE));
        // The cursor name is taken as given and written after WHERE CURRENT OF; the SET value
        // binds as in a normal update.
        assertEquals("UPDATE PRODDTA.F0101 SET ABALPH = ? WHERE CURRENT OF C1",
                     builder.updateCurrent(F0101, new JDBFieldAssignment(new JDBField("ABALPH"), "X"), "C1"));
    }
}
