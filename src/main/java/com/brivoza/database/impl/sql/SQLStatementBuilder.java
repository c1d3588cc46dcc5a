package com.brivoza.database.impl.sql;

import com.brivoza.database.base.JDBComparisonOp;
import com.brivoza.database.base.JDBCompositeGroupBy;
import com.brivoza.database.base.JDBCompositeSelection;
import com.brivoza.database.base.JDBCompositeSort;
import com.brivoza.database.base.JDBConjunctionOp;
import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBExistsSubquery;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldComparison;
import com.brivoza.database.base.JDBFieldFunction;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBFieldMetaData;
import com.brivoza.database.base.JDBFieldSubquery;
import com.brivoza.database.base.JDBGroupBy;
import com.brivoza.database.base.JDBGroupByField;
import com.brivoza.database.base.JDBJoin;
import com.brivoza.database.base.JDBJoinSelection;
import com.brivoza.database.base.JDBJoinType;
import com.brivoza.database.base.JDBKeySelection;
import com.brivoza.database.base.JDBParameterMarker;
import com.brivoza.database.base.JDBRangeSelection;
import com.brivoza.database.base.JDBSelection;
import com.brivoza.database.base.JDBSetSelection;
import com.brivoza.database.base.JDBSetSubquery;
import com.brivoza.database.base.JDBSort;
import com.brivoza.database.base.JDBSortDirection;
import com.brivoza.database.base.JDBSortField;
import com.brivoza.database.base.JDBSubquery;
import com.brivoza.database.impl.condensed.JDBDeleteParameters;
import com.brivoza.database.impl.condensed.JDBInsertParameters;
import com.brivoza.database.impl.condensed.JDBSelectParameters;
import com.brivoza.database.impl.condensed.JDBUpdateParameters;
import com.brivoza.database.impl.formatter.SQLObject;
import com.brivoza.database.impl.math.JDBMathFieldAssignment;
import com.brivoza.services.objectlookup.DatabaseDataSource;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Turns the parameters of one operation into SQL text with a parameter marker for every value,
 * and collects the values, as <code>SQLObject</code>, in the order of their markers.
 * <p>
 * Table names are qualified with the data source's owner or library. When a statement reads
 * more than one table, the tables are given the aliases T0, T1, ... in the order of the
 * database objects, and a field names its table either by such an alias or by the table name
 * (the field's instance number telling apart two uses of one table).
 * <p>
 * A builder makes one statement; make a new one for the next statement.
 */
final class SQLStatementBuilder
{
    /** No row limit in the SQL text; the caller limits the rows through the statement. */
    static final int TOP_ROWS_NONE = 0;
    /** Row limit written as FETCH FIRST n ROWS ONLY. */
    static final int TOP_ROWS_FETCH_FIRST = 1;
    /** Row limit written as OFFSET 0 ROWS FETCH NEXT n ROWS ONLY, after an ORDER BY. */
    static final int TOP_ROWS_OFFSET = 2;

    private static final String TABLE_ALIAS_PREFIX = "T";

    private DatabaseDataSource mDataSource;
    private SQLDatabaseSupport mDatabaseSupport;
    private boolean mNoWhereParen;
    /**
     * Values are added while the text is written, so each value must be added at the moment its
     * marker is written. The list is never cleared, so a second statement would append to the
     * first one's values.
     */
    private List mBindValues = new ArrayList();

    /**
     * @param dataSource the data source, for the table qualifier and the vendor.
     * @param databaseSupport the vendor's SQL capabilities.
     * @param noWhereParen true when composite selections are not put in parentheses unless they
     * ask for it.
     */
    SQLStatementBuilder(DatabaseDataSource dataSource, SQLDatabaseSupport databaseSupport,
                        boolean noWhereParen)
    {
        mDataSource = dataSource;
        mDatabaseSupport = databaseSupport;
        mNoWhereParen = noWhereParen;
    }

    /**
     * Returns the values for the parameter markers of the statement built, in marker order.
     */
    List getBindValues()
    {
        return mBindValues;
    }

    /**
     * Builds a SELECT.
     *
     * @param forUpdate true for a select whose rows will be updated through the cursor.
     * @param topRowsSyntax one of the TOP_ROWS constants; used only when the parameters ask for a
     * number of top rows.
     */
    String select(JDBSelectParameters parameters, boolean forUpdate, int topRowsSyntax)
        throws JDBException
    {
        StringBuffer sql = new StringBuffer(200);
        int topRows = parameters.getNumTopRows();

        if (parameters.getUnionSubqueries() != null) {
            appendUnion(sql, parameters);
            // An OFFSET row limit needs an ORDER BY. appendUnion wrote one only when the union has
            // a sort, so an unsorted union is ordered by its first result column.
            if (parameters.getSort() == null && topRows > 0 && topRowsSyntax == TOP_ROWS_OFFSET) {
                sql.append(" ORDER BY 1");
            }
        }
        else {
            Scope scope = new Scope(parameters.getDatabaseObjects());
            sql.append("SELECT ");
            if (parameters.isDistinct()) {
                sql.append("DISTINCT ");
            }
            JDBField[] fields = parameters.getFields();
            if (fields == null) {
                if (forUpdate && mDatabaseSupport.isLogicalTableNameNeededForWildCardSelectForUpdate()) {
                    // The wildcard is qualified, for example PRODDTA.F0101.*
                    sql.append(scope.isMultiple() ? TABLE_ALIAS_PREFIX + "0" : qualify(scope.getName(0)));
                    sql.append('.');
                }
                sql.append('*');
            }
            else {
                appendFieldList(sql, fields, scope);
            }
            appendFromAndWhere(sql, parameters.getJoin(), parameters.getSelection(), scope,
                               parameters.getSQLNoLockOption());
            appendGroupBy(sql, parameters.getGroupBy(), scope);
            if (parameters.getHavingSelection() != null) {
                sql.append(" HAVING ");
                appendSelection(sql, parameters.getHavingSelection(), scope, false);
            }
            // An ORDER BY is only forced for the OFFSET syntax, which cannot stand without one.
            appendOrderBy(sql, parameters.getSort(), scope, topRows > 0 && topRowsSyntax == TOP_ROWS_OFFSET);
        }
        // The row limit follows any ORDER BY, including a union's. A topRows of zero or less
        // writes no limit, whatever syntax is asked for.
        if (topRows > 0 && topRowsSyntax == TOP_ROWS_OFFSET) {
            sql.append(" OFFSET 0 ROWS FETCH NEXT ").append(topRows).append(" ROWS ONLY");
        }
        else if (topRows > 0 && topRowsSyntax == TOP_ROWS_FETCH_FIRST) {
            sql.append(" FETCH FIRST ").append(topRows).append(" ROWS ONLY");
        }
        // FOR UPDATE comes last, after any row limit.
        if (forUpdate && mDatabaseSupport.isSQLForUpdateClauseNeeded()) {
            sql.append(" FOR UPDATE");
        }
        return sql.toString();
    }

    /**
     * Builds a SELECT COUNT(*). A distinct or grouped select is counted as a derived table.
     */
    String count(JDBSelectParameters parameters) throws JDBException
    {
        StringBuffer sql = new StringBuffer(200);
        if (parameters.isDistinct() || parameters.getGroupBy() != null
            || parameters.getUnionSubqueries() != null) {
            sql.append("SELECT COUNT(*) FROM (");
            // The inner select writes no row limit and is never for update. Its values go into
            // this builder's list, and since the COUNT text ahead of it has no markers, they stay
            // in marker order.
            sql.append(select(parameters, false, TOP_ROWS_NONE));
            sql.append(") D");
        }
        else {
            Scope scope = new Scope(parameters.getDatabaseObjects());
            sql.append("SELECT COUNT(*)");
            appendFromAndWhere(sql, parameters.getJoin(), parameters.getSelection(), scope,
                               parameters.getSQLNoLockOption());
        }
        return sql.toString();
    }

    /**
     * Builds an INSERT of one row with the fields of the given field map, whose values must be
     * <code>SQLObject</code>s or plain values.
     */
    String insert(JDBInsertParameters parameters, JDBFieldMap row) throws JDBException
    {
        StringBuffer sql = new StringBuffer(200);
        sql.append("INSERT INTO ");
        sql.append(qualify(parameters.getDatabaseObject().getName()));
        JDBFieldMetaData metaData = row.getFieldMetaData();
        int count = metaData.getFieldCount();
        sql.append(" (");
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(metaData.getField(i).getField());
        }
        sql.append(") VALUES (");
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append('?');
            // Columns and values both follow the field map's index order, so the i-th marker takes
            // the i-th column's value.
            mBindValues.add(toSQLObject(row.getValue(i)));
        }
        sql.append(')');
        return sql.toString();
    }

    /**
     * Builds an INSERT whose rows come from the parameters' subquery.
     */
    String insertFromSubquery(JDBInsertParameters parameters) throws JDBException
    {
        StringBuffer sql = new StringBuffer(200);
        sql.append("INSERT INTO ");
        sql.append(qualify(parameters.getDatabaseObject().getName()));
        JDBField[] fields = parameters.getFields();
        if (fields != null) {
            sql.append(" (");
            for (int i = 0; i < fields.length; i++) {
                if (i > 0) {
                    sql.append(", ");
                }
                sql.append(fields[i].getField());
            }
            sql.append(')');
        }
        sql.append(' ');
        // The subquery's values are the only values in this statement.
        sql.append(select(parameters.getSubquery(), false, TOP_ROWS_NONE));
        return sql.toString();
    }

    /**
     * Builds an UPDATE of the selected rows with the fields of the field assignment and the
     * given math assignments, which are written as they are.
     */
    String update(JDBUpdateParameters parameters) throws JDBException
    {
        StringBuffer sql = new StringBuffer(200);
        // With a single table in scope, fields are never written with an alias.
        Scope scope = new Scope(new JDBDatabaseObject[] { parameters.getDatabaseObject() });
        sql.append("UPDATE ");
        sql.append(qualify(parameters.getDatabaseObject().getName()));
        sql.append(" SET ");
        // Assignment values are collected before those of the WHERE clause, matching the order of
        // their markers in the text. Math assignments add no values.
        appendAssignments(sql, parameters.getFieldAssignment(), parameters.getMathFieldAssignmentForSetClause());
        if (parameters.getSelection() != null) {
            sql.append(" WHERE ");
            appendSelection(sql, parameters.getSelection(), scope, false);
        }
        return sql.toString();
    }

    /**
     * Builds an UPDATE of the row on which the named cursor stands.
     */
    String updateCurrent(JDBDatabaseObject databaseObject, JDBFieldMap fieldAssignment, String cursorName)
        throws JDBException
    {
        StringBuffer sql = new StringBuffer(200);
        sql.append("UPDATE ");
        sql.append(qualify(databaseObject.getName()));
        sql.append(" SET ");
        appendAssignments(sql, fieldAssignment, null);
        sql.append(" WHERE CURRENT OF ");
        // The cursor name is written into the text as given.
        sql.append(cursorName);
        return sql.toString();
    }

    /**
     * Builds a DELETE of the selected rows.
     */
    String delete(JDBDeleteParameters parameters) throws JDBException
    {
        StringBuffer sql = new StringBuffer(100);
        Scope scope = new Scope(new JDBDatabaseObject[] { parameters.getDatabaseObject() });
        sql.append("DELETE FROM ");
        sql.append(qualify(parameters.getDatabaseObject().getName()));
        if (parameters.getSelection() != null) {
            sql.append(" WHERE ");
            appendSelection(sql, parameters.getSelection(), scope, false);
        }
        return sql.toString();
    }

    /**
     * Builds a DELETE of the row on which the named cursor stands.
     */
    String deleteCurrent(JDBDatabaseObject databaseObject, String cursorName)
    {
        return "DELETE FROM " + qualify(databaseObject.getName()) + " WHERE CURRENT OF " + cursorName;
    }

    /**
     * Qualifies a table name with the data source's owner or library, for example F0101 in owner
     * PRODDTA gives PRODDTA.F0101. A name that is already qualified, or a data source without
     * owner, leaves the name as it is.
     */
    String qualify(String tableName)
    {
        String prefix = mDataSource.getDatabasePrefix();
        // The prefix is joined to the name with no separator, so it carries its own trailing dot,
        // as in PRODDTA. and F0101. A prefix of one character or less, or one starting with null.,
        // counts as no owner.
        if (tableName.indexOf('.') >= 0 || prefix == null || prefix.length() <= 1
            || prefix.startsWith("null.")) {
            return tableName;
        }
        return prefix + tableName;
    }

    private void appendAssignments(StringBuffer sql, JDBFieldMap fieldAssignment,
                                   JDBMathFieldAssignment[] mathAssignments)
        throws JDBException
    {
        // This count runs across both loops, so the comma before the first math assignment depends
        // on whether any field was written.
        int written = 0;
        if (fieldAssignment != null) {
            JDBFieldMetaData metaData = fieldAssignment.getFieldMetaData();
            for (int i = 0; i < metaData.getFieldCount(); i++, written++) {
                if (written > 0) {
                    sql.append(", ");
                }
                sql.append(metaData.getField(i).getField());
                sql.append(" = ?");
                mBindValues.add(toSQLObject(fieldAssignment.getValue(i)));
            }
        }
        if (mathAssignments != null) {
            for (int i = 0; i < mathAssignments.length; i++, written++) {
                if (written > 0) {
                    sql.append(", ");
                }
                sql.append(mathAssignments[i].getFinalExpression());
            }
        }
    }

    private void appendUnion(StringBuffer sql, JDBSelectParameters parameters) throws JDBException
    {
        JDBSubquery[] subqueries = parameters.getUnionSubqueries();
        for (int i = 0; i < subqueries.length; i++) {
            if (i > 0) {
                sql.append(parameters.isUnionAll() ? " UNION ALL " : " UNION ");
            }
            // Each part gets its own scope, so aliases restart at T0 in every part. The union's
            // distinct flag applies to each part's SELECT.
            appendSubquerySelect(sql, subqueries[i], parameters.isDistinct());
        }
        // The sort of a union names the columns of its result, so no table is named.
        appendOrderBy(sql, parameters.getSort(), new Scope(new JDBDatabaseObject[0]), false);
    }

    /**
     * Writes the SELECT of a subquery, which has its own tables and aliases.
     */
    private void appendSubquerySelect(StringBuffer sql, JDBSubquery subquery, boolean distinct)
        throws JDBException
    {
        JDBJoin join = subquery.getJoin();
        // A subquery's tables are its join participants or its single table. Its aliases are
        // numbered apart from those of the enclosing statement.
        Scope scope = new Scope(join != null ? (JDBDatabaseObject[]) join.getParticipants()
                                             : new JDBDatabaseObject[] { subquery.getDatabaseObject() });
        sql.append("SELECT ");
        if (distinct) {
            sql.append("DISTINCT ");
        }
        if (subquery.getFields() == null) {
            sql.append('*');
        }
        else {
            appendFieldList(sql, subquery.getFields(), scope);
        }
        // NOLOCK is never written inside a subquery.
        appendFromAndWhere(sql, join, subquery.getSelection(), scope, false);
        appendGroupBy(sql, subquery.getGroupBy(), scope);
        if (subquery.getHavingSelection() != null) {
            sql.append(" HAVING ");
            appendSelection(sql, subquery.getHavingSelection(), scope, false);
        }
    }

    private void appendFieldList(StringBuffer sql, JDBField[] fields, Scope scope) throws JDBException
    {
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sql.append(", ");
            }
            appendField(sql, fields[i], scope);
        }
    }

    /**
     * Writes FROM and WHERE. Simple joins go into the WHERE clause where the vendor allows it;
     * otherwise, and for every outer join, the tables are joined with JOIN ... ON.
     */
    private void appendFromAndWhere(StringBuffer sql, JDBJoin join, JDBSelection selection,
                                    Scope scope, boolean noLock)
        throws JDBException
    {
        sql.append(" FROM ");
        List whereJoins = new ArrayList();
        // One outer join anywhere in the chain, or a vendor that rejects join criteria in WHERE,
        // sends the whole chain to JOIN ... ON syntax.
        if (join != null && mDatabaseSupport.isJoinCriteriaLegalInWhereClause() && isSimpleJoin(join)) {
            for (int i = 0; i < scope.size(); i++) {
                if (i > 0) {
                    sql.append(", ");
                }
                appendTable(sql, scope, i, noLock);
            }
            // Criteria of the innermost join come first, since the recursion collects them before
            // this join's own.
            collectJoinSelections(join, whereJoins);
        }
        else if (join != null) {
            appendJoin(sql, join, scope, noLock);
        }
        else {
            for (int i = 0; i < scope.size(); i++) {
                if (i > 0) {
                    sql.append(", ");
                }
                appendTable(sql, scope, i, noLock);
            }
        }

        if (selection != null || !whereJoins.isEmpty()) {
            sql.append(" WHERE ");
            // Join criteria compare fields only and add no values, so writing them ahead of the
            // selection leaves the values in marker order.
            for (int i = 0; i < whereJoins.size(); i++) {
                if (i > 0) {
                    sql.append(" AND ");
                }
                appendJoinSelection(sql, (JDBJoinSelection) whereJoins.get(i), scope);
            }
            if (selection != null) {
                if (!whereJoins.isEmpty()) {
                    sql.append(" AND ");
                }
                // Next to join criteria the selection is always enclosed, so an OR in it cannot
                // bind to them.
                appendSelection(sql, selection, scope, !whereJoins.isEmpty());
            }
        }
    }

    private void appendTable(StringBuffer sql, Scope scope, int index, boolean noLock)
    {
        sql.append(qualify(scope.getName(index)));
        if (scope.isMultiple()) {
            // Aliases follow the scope order, so T0 is the first database object.
            sql.append(' ').append(TABLE_ALIAS_PREFIX).append(index);
        }
        // NOLOCK is written only for SQL Server, and only when the caller asks for it.
        if (noLock && mDataSource.getDatabaseType().isSQLServer()) {
            sql.append(" WITH (NOLOCK)");
        }
    }

    private static boolean isSimpleJoin(JDBJoin join)
    {
        for (JDBJoin j = join; j != null; j = j.getJoin()) {
            // Every nested join in the chain must be simple for the chain to count as simple.
            if (j.getJoinType() != JDBJoinType.SIMPLE_JOIN) {
                return false;
            }
        }
        return true;
    }

    private static void collectJoinSelections(JDBJoin join, List list)
    {
        if (join.getJoin() != null) {
            collectJoinSelections(join.getJoin(), list);
        }
        JDBJoinSelection[] selections = join.getJoinSelections();
        for (int i = 0; i < selections.length; i++) {
            list.add(selections[i]);
        }
    }

    /**
     * Writes a join chain: the first table, then each right hand table with its join type and
     * its ON criteria, innermost join first, as the participants are numbered.
     */
    private void appendJoin(StringBuffer sql, JDBJoin join, Scope scope, boolean noLock)
        throws JDBException
    {
        int rhsIndex;
        if (join.getJoin() != null) {
            appendJoin(sql, join.getJoin(), scope, noLock);
            // The inner chain's participants are numbered first, so their count is this join's
            // right table index. For example, an inner join of two tables covers T0 and T1, and
            // this join then adds T2.
            rhsIndex = join.getJoin().getParticipants().length;
        }
        else {
            // The innermost join writes the leftmost table, T0, and joins T1 to it.
            appendTable(sql, scope, 0, noLock);
            rhsIndex = 1;
        }
        JDBJoinType type = join.getJoinType();
        if (type == JDBJoinType.SIMPLE_JOIN) {
            sql.append(" INNER JOIN ");
        }
        else if (type == JDBJoinType.LEFT_OUTER_JOIN || type == JDBJoinType.STANDARD_LEFT_OUTER_JOIN) {
            sql.append(" LEFT OUTER JOIN ");
        }
        else if (type == JDBJoinType.RIGHT_OUTER_JOIN) {
            sql.append(" RIGHT OUTER JOIN ");
        }
        else if (type == JDBJoinType.FULL_JOIN) {
            sql.append(" FULL OUTER JOIN ");
        }
        else {
            // Any other join type has no SQL form here and fails the whole statement.
            throw new JDBException(JDBErrorCode.OPERATION_NOT_SUPPORTED, type);
        }
        appendTable(sql, scope, rhsIndex, noLock);
        sql.append(" ON ");
        JDBJoinSelection[] selections = join.getJoinSelections();
        for (int i = 0; i < selections.length; i++) {
            if (i > 0) {
                sql.append(" AND ");
            }
            appendJoinSelection(sql, selections[i], scope);
        }
    }

    private void appendJoinSelection(StringBuffer sql, JDBJoinSelection selection, Scope scope)
        throws JDBException
    {
        appendField(sql, selection.getField(), scope);
        sql.append(' ').append(operator(selection.getOperator())).append(' ');
        appendField(sql, selection.getRHSField(), scope);
    }

    private void appendGroupBy(StringBuffer sql, JDBGroupBy groupBy, Scope scope) throws JDBException
    {
        if (groupBy == null) {
            return;
        }
        sql.append(" GROUP BY ");
        // The one-element array is a flag shared through the recursion, so commas fall between
        // leaf fields however deeply composites nest.
        appendGroupByItem(sql, groupBy, scope, new boolean[] { true });
    }

    private void appendGroupByItem(StringBuffer sql, JDBGroupBy groupBy, Scope scope, boolean[] first)
        throws JDBException
    {
        if (groupBy instanceof JDBGroupByField) {
            if (!first[0]) {
                sql.append(", ");
            }
            first[0] = false;
            appendField(sql, ((JDBGroupByField) groupBy).getField(), scope);
        }
        else if (groupBy instanceof JDBCompositeGroupBy) {
            for (Iterator it = ((JDBCompositeGroupBy) groupBy).groupBys(); it.hasNext();) {
                appendGroupByItem(sql, (JDBGroupBy) it.next(), scope, first);
            }
        }
        else {
            throw new JDBException(JDBErrorCode.OPERATION_NOT_SUPPORTED, groupBy);
        }
    }

    /**
     * Writes ORDER BY. A row limit written with OFFSET needs an ORDER BY, so one that orders by
     * nothing is written when there is no sort.
     */
    private void appendOrderBy(StringBuffer sql, JDBSort sort, Scope scope, boolean orderRequired)
        throws JDBException
    {
        if (sort == null) {
            if (orderRequired) {
                // (SELECT NULL) fills the required clause without imposing an order.
                sql.append(" ORDER BY (SELECT NULL)");
            }
            return;
        }
        sql.append(" ORDER BY ");
        // The same shared flag places commas between sort fields of nested composites.
        appendSort(sql, sort, scope, new boolean[] { true });
    }

    private void appendSort(StringBuffer sql, JDBSort sort, Scope scope, boolean[] first)
        throws JDBException
    {
        if (sort instanceof JDBSortField) {
            JDBSortField sortField = (JDBSortField) sort;
            if (!first[0]) {
                sql.append(", ");
            }
            first[0] = false;
            appendField(sql, sortField.getField(), scope);
            sql.append(sortField.getDirection() == JDBSortDirection.DESCENDING ? " DESC" : " ASC");
        }
        else if (sort instanceof JDBCompositeSort) {
            for (Iterator it = ((JDBCompositeSort) sort).sorts(); it.hasNext();) {
                appendSort(sql, (JDBSort) it.next(), scope, first);
            }
        }
        else {
            throw new JDBException(JDBErrorCode.INVALID_JDBSORT_IMPLEMENTATION, sort);
        }
    }

    /**
     * Writes a selection. A composite selection is enclosed in parentheses unless the
     * NO_WHERE_PAREN setting is on and the composite does not ask for them; enclose forces them.
     */
    private void appendSelection(StringBuffer sql, JDBSelection selection, Scope scope, boolean enclose)
        throws JDBException
    {
        if (selection instanceof JDBCompositeSelection) {
            JDBCompositeSelection composite = (JDBCompositeSelection) selection;
            // Parentheses are always written when NO_WHERE_PAREN is off, and are forced when the
            // caller encloses.
            boolean paren = enclose || !mNoWhereParen || composite.getmAlwaysAllowParen();
            if (paren) {
                sql.append('(');
            }
            Iterator operators = composite.operators();
            boolean first = true;
            for (Iterator it = composite.selections(); it.hasNext();) {
                JDBSelection part = (JDBSelection) it.next();
                if (!first) {
                    // There is one operator fewer than there are selections. Each operator is
                    // taken just before the part it joins to the ones before it.
                    JDBConjunctionOp op = (JDBConjunctionOp) operators.next();
                    sql.append(' ').append(op).append(' ');
                }
                first = false;
                // Nested parts are enclosed only by their own settings, never forced by the
                // parent.
                appendSelection(sql, part, scope, false);
            }
            if (paren) {
                sql.append(')');
            }
        }
        else if (selection instanceof JDBFieldComparison) {
            appendComparison(sql, (JDBFieldComparison) selection, scope);
        }
        else if (selection instanceof JDBSetSelection) {
            JDBSetSelection set = (JDBSetSelection) selection;
            appendField(sql, set.getField(), scope);
            sql.append(set.isNegated() ? " NOT IN (" : " IN (");
            Object[] values = set.getValues();
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    sql.append(", ");
                }
                sql.append('?');
                mBindValues.add(toSQLObject(values[i]));
            }
            sql.append(')');
        }
        else if (selection instanceof JDBRangeSelection) {
            JDBRangeSelection range = (JDBRangeSelection) selection;
            appendField(sql, range.getField(), scope);
            // There are two markers, and the from value is added before the through value to match
            // their order in the text.
            sql.append(range.isNegated() ? " NOT BETWEEN ? AND ?" : " BETWEEN ? AND ?");
            mBindValues.add(toSQLObject(range.getFromValue()));
            mBindValues.add(toSQLObject(range.getThroughValue()));
        }
        else if (selection instanceof JDBKeySelection) {
            JDBFieldMap values = ((JDBKeySelection) selection).getValues();
            JDBFieldMetaData metaData = values.getFieldMetaData();
            int count = metaData.getFieldCount();
            // Several key fields are ANDed inside parentheses, so a surrounding OR cannot split
            // them. A null key value becomes IS NULL and adds no value.
            if (count > 1) {
                sql.append('(');
            }
            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    sql.append(" AND ");
                }
                appendValueComparison(sql, metaData.getField(i), JDBComparisonOp.EQ, values.getValue(i), scope);
            }
            if (count > 1) {
                sql.append(')');
            }
        }
        else if (selection instanceof JDBExistsSubquery) {
            JDBExistsSubquery exists = (JDBExistsSubquery) selection;
            sql.append(exists.isNegated() ? "NOT EXISTS (" : "EXISTS (");
            appendSubquerySelect(sql, exists.getSubquery(), false);
            sql.append(')');
        }
        else if (selection instanceof JDBSetSubquery) {
            JDBSetSubquery set = (JDBSetSubquery) selection;
            appendField(sql, set.getField(), scope);
            sql.append(set.isNegated() ? " NOT IN (" : " IN (");
            appendSubquerySelect(sql, set.getSubquery(), false);
            sql.append(')');
        }
        else if (selection instanceof JDBFieldSubquery) {
            JDBFieldSubquery comparison = (JDBFieldSubquery) selection;
            appendField(sql, comparison.getField(), scope);
            sql.append(' ').append(operator(comparison.getOperator())).append(' ');
            if (comparison.getTest() != null) {
                // The test is written as it is, between the operator and the subquery.
                sql.append(comparison.getTest()).append(' ');
            }
            sql.append('(');
            appendSubquerySelect(sql, comparison.getSubquery(), false);
            sql.append(')');
        }
        else {
            throw new JDBException(JDBErrorCode.INVALID_JDBSELECTION_IMPLEMENTATION, selection);
        }
    }

    private void appendComparison(StringBuffer sql, JDBFieldComparison comparison, Scope scope)
        throws JDBException
    {
        if (comparison.rhsIsLiteral()) {
            appendValueComparison(sql, comparison.getField(), comparison.getOperator(),
                                  comparison.getRHSElement(), scope);
        }
        else {
            appendField(sql, comparison.getField(), scope);
            sql.append(' ').append(operator(comparison.getOperator())).append(' ');
            appendField(sql, (JDBField) comparison.getRHSElement(), scope);
        }
    }

    /**
     * Writes "field op ?" and collects the value. A null value compared for equality or
     * inequality is written as IS NULL or IS NOT NULL, since "= NULL" matches no row.
     */
    private void appendValueComparison(StringBuffer sql, JDBField field, JDBComparisonOp op,
                                       Object value, Scope scope)
        throws JDBException
    {
        // The value is converted before the null test, so the test looks at the value it will
        // bind.
        SQLObject sqlObject = toSQLObject(value);
        appendField(sql, field, scope);
        // IS NULL and IS NOT NULL add neither a marker nor a value, which keeps the values aligned
        // with the markers. Other operators given a null value still write a marker and bind the
        // converted null.
        if (sqlObject.getValue() == null && (op == JDBComparisonOp.EQ || op == JDBComparisonOp.NE)) {
            sql.append(op == JDBComparisonOp.EQ ? " IS NULL" : " IS NOT NULL");
            return;
        }
        sql.append(' ').append(operator(op)).append(" ?");
        mBindValues.add(sqlObject);
    }

    private static String operator(JDBComparisonOp op) throws JDBException
    {
        if (op == JDBComparisonOp.EQ || op == JDBComparisonOp.NE || op == JDBComparisonOp.LT
            || op == JDBComparisonOp.LE || op == JDBComparisonOp.GT || op == JDBComparisonOp.GE
            || op == JDBComparisonOp.LIKE || op == JDBComparisonOp.NLIKE) {
            return op.toString();
        }
        // MATCHES_ALL, MATCHES_ANY and CONTAINS belong to text search, not to SQL.
        throw new JDBException(JDBErrorCode.INVALID_COMPARISON_OP, op);
    }

    /**
     * Writes a field, with its table alias when the statement reads more than one table and with
     * its function, for example T1.ABAN8 or COUNT(DISTINCT ABAN8) or COUNT(*).
     */
    private void appendField(StringBuffer sql, JDBField field, Scope scope) throws JDBException
    {
        JDBFieldFunction function = field.getFieldFunction();
        if (function != null) {
            sql.append(function.toString()).append('(');
            if (function.isDistinct()) {
                sql.append("DISTINCT ");
            }
        }
        // A field without a name stands for every column, as in COUNT(*).
        if (field.getField() == null) {
            sql.append('*');
        }
        else {
            String qualifier = scope.qualifierOf(field);
            if (qualifier != null) {
                sql.append(qualifier).append('.');
            }
            sql.append(field.getField());
        }
        if (function != null) {
            sql.append(')');
        }
    }

    /**
     * Returns the value as an <code>SQLObject</code>. The transform layers hand on values already
     * converted; a plain value, or the value of a parameter marker, gets the JDBC type of its
     * class.
     */
    static SQLObject toSQLObject(Object value) throws JDBException
    {
        Object v = JDBParameterMarker.toValue(value);
        // An SQLObject is returned unchanged, so its own JDBC type wins over the class rules
        // below.
        if (v instanceof SQLObject) {
            return (SQLObject) v;
        }
        int type;
        if (v == null) {
            type = Types.NULL;
        }
        else if (v instanceof String) {
            type = Types.VARCHAR;
        }
        else if (v instanceof BigDecimal) {
            type = Types.NUMERIC;
        }
        else if (v instanceof Integer) {
            type = Types.INTEGER;
        }
        else if (v instanceof Long) {
            type = Types.BIGINT;
        }
        else if (v instanceof Short) {
            type = Types.SMALLINT;
        }
        else if (v instanceof Double) {
            type = Types.DOUBLE;
        }
        else if (v instanceof Float) {
            type = Types.REAL;
        }
        else if (v instanceof Timestamp) {
            type = Types.TIMESTAMP;
        }
        else if (v instanceof java.sql.Date) {
            type = Types.DATE;
        }
        else if (v instanceof java.util.Date) {
            // Any other java.util.Date is bound as a Timestamp holding the same milliseconds.
            v = new Timestamp(((java.util.Date) v).getTime());
            type = Types.TIMESTAMP;
        }
        else if (v instanceof byte[]) {
            type = Types.VARBINARY;
        }
        else if (v instanceof Boolean) {
            type = Types.BIT;
        }
        else {
            type = Types.OTHER;
        }
        return new SQLObject(v, type);
    }

    /**
     * The tables of one SELECT, or of the single table of an UPDATE or DELETE, and the rule that
     * names a field's table in the SQL text.
     */
    private static final class Scope
    {
        private String[] mNames;

        Scope(JDBDatabaseObject[] objects)
        {
            // A null array gives an empty scope, whose fields are never qualified.
            mNames = new String[objects == null ? 0 : objects.length];
            for (int i = 0; i < mNames.length; i++) {
                mNames[i] = objects[i].getName();
            }
        }

        int size()
        {
            return mNames.length;
        }

        String getName(int index)
        {
            return mNames[index];
        }

        boolean isMultiple()
        {
            return mNames.length > 1;
        }

        /**
         * Returns the alias that names the field's table, or null when the field goes without
         * one: with a single table, or when the field names no table.
         */
        String qualifierOf(JDBField field) throws JDBException
        {
            JDBDatabaseObject object = field.getDatabaseObject();
            // Below two tables no alias is needed, and a field that names no table is written
            // bare.
            if (!isMultiple() || object == null) {
                return null;
            }
            // For tables F0101, F4211, F0101, a field of F0101 with instance 0 gets T0 and with
            // instance 1 gets T2.
            String name = object.getName();
            // Instance n of a table is its (n+1)th occurrence among the tables.
            for (int i = 0, occurrence = 0; i < mNames.length; i++) {
                if (mNames[i].equals(name)) {
                    if (occurrence == field.getInstance()) {
                        return TABLE_ALIAS_PREFIX + i;
                    }
                    occurrence++;
                }
            }
            // Otherwise the field already names an alias such as T1.
            if (name.startsWith(TABLE_ALIAS_PREFIX)) {
                try {
                    int index = Integer.parseInt(name.substring(TABLE_ALIAS_PREFIX.length()));
                    // With three tables, T0 through T2 are accepted as aliases. T3, or a name like
                    // TX whose rest is no number, falls through to the exception.
                    if (index >= 0 && index < mNames.length) {
                        return name;
                    }
                }
                catch (NumberFormatException e) {
                    // not an alias
                }
            }
            // Reached when the name matches no table at the field's instance and is no alias in
            // range.
            throw new JDBException(JDBErrorCode.TABLE_NOT_SPECIFIED_IN_JDBFIELD, field.toString());
        }
    }
}
