/*
 * Rebuilds the parameters of a select, insert, update or delete for the physical layer by walking
 * every part that names a field or holds a value and passing it to four subclass hooks. A scope is
 * made first, with newScope, from the tables of one statement. The other hooks take that scope, so
 * it must exist before any field, value or table is mapped. Nested and union subqueries are walked
 * through transformSubquery, which gives each its own scope. Options with no field in them, such
 * as distinct or audit status, are copied across unchanged.
 */
package com.brivoza.database.impl.transform;

import com.brivoza.database.base.JDBCompositeGroupBy;
import com.brivoza.database.base.JDBCompositeSelection;
import com.brivoza.database.base.JDBCompositeSort;
import com.brivoza.database.base.JDBConjunctionOp;
import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBExistsSubquery;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldAssignment;
import com.brivoza.database.base.JDBFieldComparison;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBFieldMetaData;
import com.brivoza.database.base.JDBFieldSubquery;
import com.brivoza.database.base.JDBGroupBy;
import com.brivoza.database.base.JDBGroupByField;
import com.brivoza.database.base.JDBJoin;
import com.brivoza.database.base.JDBJoinSelection;
import com.brivoza.database.base.JDBKeySelection;
import com.brivoza.database.base.JDBParameterMarker;
import com.brivoza.database.base.JDBRangeSelection;
import com.brivoza.database.base.JDBSelection;
import com.brivoza.database.base.JDBSetSelection;
import com.brivoza.database.base.JDBSetSubquery;
import com.brivoza.database.base.JDBSort;
import com.brivoza.database.base.JDBSortField;
import com.brivoza.database.base.JDBSubquery;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.impl.condensed.JDBDeleteParameters;
import com.brivoza.database.impl.condensed.JDBInsertParameters;
import com.brivoza.database.impl.condensed.JDBSelectParameters;
import com.brivoza.database.impl.condensed.JDBUpdateParameters;
import com.brivoza.database.impl.math.JDBMathFieldAssignment;

import java.util.Iterator;

/**
 * Rebuilds the parameters of an operation for the physical connection: every field is replaced
 * by its physical field and every compared or assigned value by its physical value. How a field
 * or value is mapped is left to the subclass, which does it in a scope made for the tables of one
 * select, subquery or write; the walk over selections, joins, sorts, groupings, subqueries and
 * field maps is done here.
 */
public abstract class JDBParameterTransform
{
    /**
     * Makes the scope in which the fields of the given logical tables are mapped.
     */
    protected abstract Object newScope(JDBDatabaseObject[] logicalTables) throws JDBException;

    /**
     * Returns the physical table of the logical table at the given position of the scope.
     */
    protected abstract JDBTable getPhysicalTable(Object scope, int index) throws JDBException;

    /**
     * Returns the physical field of a logical field.
     */
    protected abstract JDBField getPhysicalField(Object scope, JDBField logicalField) throws JDBException;

    /**
     * Returns the physical value of a value compared with or assigned to a logical field.
     */
    protected abstract Object getPhysicalValue(Object scope, JDBField logicalField, Object logicalValue)
        throws JDBException;

    /**
     * Returns the physical fields a select reads. Null, meaning all fields, stays null here.
     */
    protected JDBField[] getSelectedFields(Object scope, JDBField[] logicalFields) throws JDBException
    {
        // Delegates to getPhysicalFields, which returns null for a null array. A select of all
        // fields therefore stays a select of all fields, not an empty list.
        return getPhysicalFields(scope, logicalFields);
    }

    /**
     * Returns a field map of physical fields and values for a row to write.
     */
    protected JDBFieldMap getPhysicalRow(Object scope, JDBFieldMap logicalRow) throws JDBException
    {
        // The default row mapping reads fields and values by position from the row's metadata. A
        // row of two fields gives a JDBFieldAssignment of two physical fields and two physical
        // values in the same order. Each value is converted against its logical field, not the
        // mapped one, so the subclass decides the format from logical information.
        JDBFieldMetaData metaData = logicalRow.getFieldMetaData();
        int count = metaData.getFieldCount();
        JDBField[] fields = new JDBField[count];
        Object[] values = new Object[count];
        for (int i = 0; i < count; i++) {
            JDBField field = metaData.getField(i);
            fields[i] = getPhysicalField(scope, field);
            values[i] = getPhysicalValue(scope, field, logicalRow.getValue(i));
        }
        return new JDBFieldAssignment(fields, values);
    }

    /**
     * Both branches fill different parts of the new parameters. The options set after the branch
     * apply to unions and plain selects alike.
     */
    public JDBSelectParameters transformSelect(JDBSelectParameters logical) throws JDBException
    {
        JDBSelectParameters physical;
        // A union has no tables of its own; each subquery is mapped in a scope built from its own
        // tables by transformSubquery. On this branch only the union flags and the sort are set,
        // besides the shared options below.
        if (logical.getUnionSubqueries() != null) {
            JDBSubquery[] subqueries = logical.getUnionSubqueries();
            JDBSubquery[] physicalSubqueries = new JDBSubquery[subqueries.length];
            for (int i = 0; i < subqueries.length; i++) {
                physicalSubqueries[i] = transformSubquery(subqueries[i]);
            }
            physical = new JDBSelectParameters(physicalSubqueries);
            physical.setUnion(logical.isUnion());
            physical.setUnionAll(logical.isUnionAll());
            // The sort of a union names result columns, mapped as fields of the first subquery.
            physical.setSort(transformSort(subqueryScope(subqueries[0]), logical.getSort()));
        }
        else {
            // One scope serves the whole select. The join or tables, the read fields, where and
            // having selections, grouping and sort are all mapped in it, so one logical field maps
            // to the same physical field throughout.
            Object scope = newScope(logical.getDatabaseObjects());
            if (logical.isJoin()) {
                // With a join, the physical tables reach the parameters through the rebuilt join
                // rather than through a table array.
                physical = new JDBSelectParameters(transformJoin(scope, logical.getJoin()));
            }
            else {
                JDBDatabaseObject[] tables = logical.getDatabaseObjects();
                JDBDatabaseObject[] physicalTables = new JDBDatabaseObject[tables.length];
                for (int i = 0; i < tables.length; i++) {
                    // Physical table i is asked for by position, so it matches logical table i of
                    // getDatabaseObjects(), which is the order the scope was built in.
                    physicalTables[i] = getPhysicalTable(scope, i);
                }
                physical = new JDBSelectParameters(physicalTables);
            }
            physical.setFields(getSelectedFields(scope, logical.getFields()));
            physical.setSelection(transformSelection(scope, logical.getSelection()));
            physical.setHavingSelection(transformSelection(scope, logical.getHavingSelection()));
            physical.setGroupBy(transformGroupBy(scope, logical.getGroupBy()));
            physical.setSort(transformSort(scope, logical.getSort()));
        }
        physical.setDistinct(logical.isDistinct());
        physical.setNumTopRows(logical.getNumTopRows());
        physical.setSQLNoLockOption(logical.getSQLNoLockOption());
        physical.setAuditStatus(logical.getAuditStatus());
        return physical;
    }

    /**
     * A write touches one table, so its scope is built from a one-element array and its physical
     * table is always index 0.
     */
    public JDBInsertParameters transformInsert(JDBInsertParameters logical) throws JDBException
    {
        Object scope = newScope(new JDBDatabaseObject[] { logical.getDatabaseObject() });
        JDBInsertParameters physical = new JDBInsertParameters(getPhysicalTable(scope, 0));
        // For an insert from a select, the target column list is mapped in the insert's scope. The
        // select is rebuilt by transformSelect, which makes a separate scope for its own tables.
        if (logical.getSubquery() != null) {
            physical.setFields(getPhysicalFields(scope, logical.getFields()));
            physical.setSubquery(transformSelect(logical.getSubquery()));
        }
        else {
            // Without a subquery the code reads the length of the assignment array, so a non-null
            // array of rows is needed here. An empty array yields an empty array of physical rows.
            JDBFieldMap[] rows = logical.getFieldAssignment();
            JDBFieldMap[] physicalRows = new JDBFieldMap[rows.length];
            for (int i = 0; i < rows.length; i++) {
                physicalRows[i] = getPhysicalRow(scope, rows[i]);
            }
            physical.setFieldAssignment(physicalRows);
        }
        physical.setAuditStatus(logical.getAuditStatus());
        return physical;
    }

    public JDBUpdateParameters transformUpdate(JDBUpdateParameters logical) throws JDBException
    {
        Object scope = newScope(new JDBDatabaseObject[] { logical.getDatabaseObject() });
        JDBUpdateParameters physical = new JDBUpdateParameters(getPhysicalTable(scope, 0));
        // A plain assignment and math assignments are each optional and are mapped independently,
        // so an update may carry either or both.
        if (logical.getFieldAssignment() != null) {
            physical.setFieldAssignment(getPhysicalRow(scope, logical.getFieldAssignment()));
        }
        JDBMathFieldAssignment[] math = logical.getMathFieldAssignmentForSetClause();
        if (math != null) {
            JDBMathFieldAssignment[] physicalMath = new JDBMathFieldAssignment[math.length];
            for (int i = 0; i < math.length; i++) {
                // Both sides of a math assignment are fields and go through getPhysicalField. The
                // operator symbol and the numeric value are passed on as they are, without
                // getPhysicalValue. For example, qty = qty + 1 keeps "+" and 1 and only swaps in
                // the physical qty fields.
                physicalMath[i] = new JDBMathFieldAssignment(getPhysicalField(scope, math[i].getLHSJDBField()),
                                                             getPhysicalField(scope, math[i].getRHSJDBField()),
                                                             math[i].getOperatorSymbol(), math[i].getValue());
            }
            physical.setMathFieldAssignmentForSetClause(physicalMath);
        }
        // transformSelection returns null for a null selection, so an update without a where
        // clause stays without one.
        physical.setSelection(transformSelection(scope, logical.getSelection()));
        physical.setAuditStatus(logical.getAuditStatus());
        return physical;
    }

    public JDBDeleteParameters transformDelete(JDBDeleteParameters logical) throws JDBException
    {
        Object scope = newScope(new JDBDatabaseObject[] { logical.getDatabaseObject() });
        JDBDeleteParameters physical = new JDBDeleteParameters(getPhysicalTable(scope, 0));
        physical.setSelection(transformSelection(scope, logical.getSelection()));
        physical.setAuditStatus(logical.getAuditStatus());
        return physical;
    }

    /**
     * Order is kept, so position i of the result is the mapping of logical field i; callers rely
     * on this to pair fields with values or columns.
     */
    protected JDBField[] getPhysicalFields(Object scope, JDBField[] logicalFields) throws JDBException
    {
        if (logicalFields == null) {
            return null;
        }
        JDBField[] fields = new JDBField[logicalFields.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = getPhysicalField(scope, logicalFields[i]);
        }
        return fields;
    }

    /**
     * Rebuilds a selection. A parameter marker is replaced by its value; a selection of a kind
     * that names no field, such as a text search, is handed on as it is.
     */
    protected JDBSelection transformSelection(Object scope, JDBSelection selection) throws JDBException
    {
        // A null selection maps to null, which lets callers pass optional where and having
        // selections straight through.
        if (selection == null) {
            return null;
        }
        // The operators iterator holds one conjunction fewer than there are selections. The first
        // selection is added alone and each later one takes the next operator. For a AND b OR c, a
        // is added alone, b with AND and c with OR, so two operators are consumed for three
        // selections.
        if (selection instanceof JDBCompositeSelection) {
            JDBCompositeSelection composite = (JDBCompositeSelection) selection;
            JDBCompositeSelection physical = new JDBCompositeSelection();
            Iterator operators = composite.operators();
            boolean first = true;
            for (Iterator it = composite.selections(); it.hasNext();) {
                JDBSelection part = transformSelection(scope, (JDBSelection) it.next());
                if (first) {
                    physical.addSelection(part);
                }
                else {
                    physical.addSelection((JDBConjunctionOp) operators.next(), part);
                }
                first = false;
            }
            // The parenthesis flag is carried over so the rebuilt group keeps the grouping it had.
            physical.setmAlwaysAllowParen(composite.getmAlwaysAllowParen());
            return physical;
        }
        else if (selection instanceof JDBFieldComparison) {
            JDBFieldComparison comparison = (JDBFieldComparison) selection;
            JDBField field = comparison.getField();
            // When the right side is a literal, any parameter marker is first resolved to its
            // value. The value is then converted against the left-hand field, since that field
            // decides the physical format. The trailing true keeps the right side marked as a
            // literal.
            if (comparison.rhsIsLiteral()) {
                return new JDBFieldComparison(getPhysicalField(scope, field), comparison.getOperator(),
                    getPhysicalValue(scope, field, JDBParameterMarker.toValue(comparison.getRHSElement())), true);
            }
            // Otherwise the right side is itself a field and is mapped like the left.
            return new JDBFieldComparison(getPhysicalField(scope, field), comparison.getOperator(),
                                          getPhysicalField(scope, (JDBField) comparison.getRHSElement()));
        }
        else if (selection instanceof JDBSetSelection) {
            JDBSetSelection set = (JDBSetSelection) selection;
            Object[] values = set.getValues();
            Object[] physicalValues = new Object[values.length];
            for (int i = 0; i < values.length; i++) {
                // Every member of the set is converted against the set's single field, after
                // resolving parameter markers. An empty set gives an empty array.
                physicalValues[i] = getPhysicalValue(scope, set.getField(), JDBParameterMarker.toValue(values[i]));
            }
            return new JDBSetSelection(getPhysicalField(scope, set.getField()), physicalValues, set.isNegated());
        }
        else if (selection instanceof JDBRangeSelection) {
            JDBRangeSelection range = (JDBRangeSelection) selection;
            JDBField field = range.getField();
            // Both bounds are resolved and converted against the same field, so they share its
            // physical format, and negation is kept.
            return new JDBRangeSelection(getPhysicalField(scope, field),
                getPhysicalValue(scope, field, JDBParameterMarker.toValue(range.getFromValue())),
                getPhysicalValue(scope, field, JDBParameterMarker.toValue(range.getThroughValue())),
                range.isNegated());
        }
        else if (selection instanceof JDBKeySelection) {
            JDBKeySelection key = (JDBKeySelection) selection;
            JDBFieldMap values = key.getValues();
            JDBFieldMetaData metaData = values.getFieldMetaData();
            int count = metaData.getFieldCount();
            JDBField[] fields = new JDBField[count];
            Object[] physicalValues = new Object[count];
            // Key values are taken by position from the field map's metadata. Each field and its
            // value are mapped as a pair. The index the key belongs to is kept unchanged.
            for (int i = 0; i < count; i++) {
                JDBField field = metaData.getField(i);
                fields[i] = getPhysicalField(scope, field);
                physicalValues[i] = getPhysicalValue(scope, field, JDBParameterMarker.toValue(values.getValue(i)));
            }
            return new JDBKeySelection(key.getIndex(), new JDBFieldAssignment(fields, physicalValues));
        }
        else if (selection instanceof JDBExistsSubquery) {
            JDBExistsSubquery exists = (JDBExistsSubquery) selection;
            // The subquery is rebuilt in a scope made from its own tables by transformSubquery,
            // not the enclosing scope. Only the negation flag is copied from the outer selection.
            return new JDBExistsSubquery(transformSubquery(exists.getSubquery()), exists.isNegated());
        }
        else if (selection instanceof JDBSetSubquery) {
            JDBSetSubquery set = (JDBSetSubquery) selection;
            // The tested field belongs to the outer statement and is mapped in the current scope,
            // while the subquery gets its own.
            return new JDBSetSubquery(getPhysicalField(scope, set.getField()),
                                      transformSubquery(set.getSubquery()), set.isNegated());
        }
        else if (selection instanceof JDBFieldSubquery) {
            JDBFieldSubquery comparison = (JDBFieldSubquery) selection;
            return new JDBFieldSubquery(getPhysicalField(scope, comparison.getField()), comparison.getOperator(),
                                        comparison.getTest(), transformSubquery(comparison.getSubquery()));
        }
        // Any other kind of selection is returned as the same object, unchanged.
        return selection;
    }

    /**
     * A single sort field is mapped with its direction kept; a composite is rebuilt recursively in
     * the same order.
     */
    protected JDBSort transformSort(Object scope, JDBSort sort) throws JDBException
    {
        if (sort instanceof JDBSortField) {
            JDBSortField sortField = (JDBSortField) sort;
            return new JDBSortField(getPhysicalField(scope, sortField.getField()), sortField.getDirection());
        }
        else if (sort instanceof JDBCompositeSort) {
            JDBCompositeSort physical = new JDBCompositeSort();
            for (Iterator it = ((JDBCompositeSort) sort).sorts(); it.hasNext();) {
                physical.addSort(transformSort(scope, (JDBSort) it.next()));
            }
            return physical;
        }
        // Null and any other kind of sort are returned as they are.
        return sort;
    }

    /**
     * Mirrors transformSort: single fields are mapped, composites are rebuilt recursively, and
     * anything else, including null, is returned unchanged.
     */
    protected JDBGroupBy transformGroupBy(Object scope, JDBGroupBy groupBy) throws JDBException
    {
        if (groupBy instanceof JDBGroupByField) {
            return new JDBGroupByField(getPhysicalField(scope, ((JDBGroupByField) groupBy).getField()));
        }
        else if (groupBy instanceof JDBCompositeGroupBy) {
            JDBCompositeGroupBy physical = new JDBCompositeGroupBy();
            for (Iterator it = ((JDBCompositeGroupBy) groupBy).groupBys(); it.hasNext();) {
                physical.addGroupBy(transformGroupBy(scope, (JDBGroupBy) it.next()));
            }
            return physical;
        }
        return groupBy;
    }

    /**
     * Rebuilds a join over the physical tables; participant i of the join is table i of the
     * scope.
     */
    protected JDBJoin transformJoin(Object scope, JDBJoin join) throws JDBException
    {
        // Each join condition names a field on both sides, so both are mapped as fields. The
        // operator is kept unchanged.
        JDBJoinSelection[] selections = join.getJoinSelections();
        JDBJoinSelection[] physicalSelections = new JDBJoinSelection[selections.length];
        for (int i = 0; i < selections.length; i++) {
            physicalSelections[i] = new JDBJoinSelection(getPhysicalField(scope, selections[i].getField()),
                                                         selections[i].getOperator(),
                                                         getPhysicalField(scope, selections[i].getRHSField()));
        }
        // The innermost join links the first two tables of the scope, indexes 0 and 1.
        if (join.getJoin() == null) {
            return new JDBJoin(getPhysicalTable(scope, 0), getPhysicalTable(scope, 1), join.getJoinType(),
                               physicalSelections);
        }
        JDBJoin inner = transformJoin(scope, join.getJoin());
        // The outer join adds the table that follows the inner join's participants. For three
        // tables joined as (T0 join T1) join T2, the inner join has two participants, so the outer
        // one adds table 2.
        return new JDBJoin(inner, getPhysicalTable(scope, inner.getParticipants().length), join.getJoinType(),
                           physicalSelections);
    }

    protected JDBSubquery transformSubquery(JDBSubquery subquery) throws JDBException
    {
        // A subquery is mapped in its own scope, from its join participants or its single table,
        // independent of the statement that contains it.
        Object scope = subqueryScope(subquery);
        JDBField[] fields = getPhysicalFields(scope, subquery.getFields());
        JDBSelection selection = transformSelection(scope, subquery.getSelection());
        JDBGroupBy groupBy = transformGroupBy(scope, subquery.getGroupBy());
        if (subquery.getJoin() != null) {
            return new JDBSubquery(transformJoin(scope, subquery.getJoin()), fields, selection, groupBy);
        }
        // Without a join the single table is index 0 of the subquery's scope, and the having
        // selection is rebuilt in the same scope.
        return new JDBSubquery(getPhysicalTable(scope, 0), fields, selection, groupBy,
                               transformSelection(scope, subquery.getHavingSelection()));
    }

    /**
     * This is also used for the sort of a union, which builds a second scope for the first
     * subquery alongside the one transformSubquery makes.
     */
    private Object subqueryScope(JDBSubquery subquery) throws JDBException
    {
        if (subquery.getJoin() != null) {
            return newScope(subquery.getJoin().getParticipants());
        }
        return newScope(new JDBDatabaseObject[] { subquery.getDatabaseObject() });
    }
}
