/*
 * Wraps a delegate condensed access and rewrites reads of business views before passing them on.
 * select and count both run resolve, which leaves the caller's parameters untouched unless they
 * name exactly one view read from the database. For such a view, resolve fetches its spec through
 * mSpecMap, builds one table or a nested join with newJoin, and copies the caller's settings
 * across. insert, update and delete first reject such a view, then hand everything else to the
 * delegate unchanged.
 */
package com.brivoza.database.impl.businessview;

import com.brivoza.base.spec.BusViewInfo;
import com.brivoza.base.spec.DBRef;
import com.brivoza.base.spec.JoinItem;
import com.brivoza.base.spec.SpecException;
import com.brivoza.base.spec.SpecMap;
import com.brivoza.base.spec.SpecReference;
import com.brivoza.base.spec.SpecType;
import com.brivoza.database.base.JDBBusinessView;
import com.brivoza.database.base.JDBBusinessViewSource;
import com.brivoza.database.base.JDBComparisonOp;
import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBJoin;
import com.brivoza.database.base.JDBJoinSelection;
import com.brivoza.database.base.JDBJoinType;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.impl.condensed.JDBCondensedAccess;
import com.brivoza.database.impl.condensed.JDBCondensedAccessDelegate;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.condensed.JDBDeleteParameters;
import com.brivoza.database.impl.condensed.JDBInsertParameters;
import com.brivoza.database.impl.condensed.JDBSelectParameters;
import com.brivoza.database.impl.condensed.JDBUpdateParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Resolves business views. A select or count of a <code>JDBBusinessView</code> read from the
 * database is turned, with the view's spec, into a select of the view's tables joined as the
 * spec says; without a field list it reads the view's columns. The fields, selection and sort
 * of the caller name the columns by their tables, for example F0101.ABAN8, as the view's
 * columns do. A business view cannot be written.
 */
public class JDBBusinessViewAccess extends JDBCondensedAccessDelegate implements JDBCondensedAccess
{
    /**
     * Supplies the view spec that getView reads on every resolve; nothing from a spec is kept
     * between calls.
     */
    private SpecMap mSpecMap;

    public JDBBusinessViewAccess(JDBCondensedAccessHandle handle, JDBCondensedAccess delegate, SpecMap specMap)
    {
        super(handle, delegate);
        mSpecMap = specMap;
    }

    @Override
    public JDBResultSet select(JDBSelectParameters parameters) throws JDBException
    {
        // resolve returns the same parameters object for anything but a single database view, so
        // selects of tables reach the delegate as given.
        return super.select(resolve(parameters));
    }

    @Override
    public long count(JDBSelectParameters parameters) throws JDBException
    {
        return super.count(resolve(parameters));
    }

    @Override
    public long insert(JDBInsertParameters parameters) throws JDBException
    {
        // The check runs before the delegate is called, so nothing is written when the object is a
        // database view; tables and views from other sources pass straight through.
        checkNotView(parameters.getDatabaseObject());
        return super.insert(parameters);
    }

    @Override
    public long update(JDBUpdateParameters parameters) throws JDBException
    {
        checkNotView(parameters.getDatabaseObject());
        return super.update(parameters);
    }

    @Override
    public long delete(JDBDeleteParameters parameters) throws JDBException
    {
        checkNotView(parameters.getDatabaseObject());
        return super.delete(parameters);
    }

    private static boolean isView(JDBDatabaseObject object)
    {
        return object instanceof JDBBusinessView
            && ((JDBBusinessView) object).getSource() == JDBBusinessViewSource.DATABASE;
    }

    private static void checkNotView(JDBDatabaseObject object) throws JDBException
    {
        if (isView(object)) {
            // The rejected object is passed as the value of the error.
            throw new JDBException(JDBErrorCode.OPERATION_NOT_SUPPORTED, object);
        }
    }

    /**
     * Returns the parameters unchanged unless they select a single business view; then returns
     * parameters that select the view's tables.
     */
    private JDBSelectParameters resolve(JDBSelectParameters parameters) throws JDBException
    {
        JDBDatabaseObject[] objects = parameters.getDatabaseObjects();
        // Union subqueries, a missing object list, several objects, or one object that is not a
        // database view all leave the parameters as they are.
        if (parameters.getUnionSubqueries() != null || objects == null || objects.length != 1
            || !isView(objects[0])) {
            return parameters;
        }
        BusViewInfo view = getView(objects[0].getName());

        Vector tableNames = view.getTables();
        // A fresh account is made on each call, so instance numbering starts over for each select
        // or count.
        TableInstanceAccount instances = new TableInstanceAccount();
        JDBTable[] tables = new JDBTable[tableNames.size()];
        // A table that comes twice in the view is told apart by its instance number.
        int[] tableInstances = new int[tables.length];
        for (int i = 0; i < tables.length; i++) {
            tables[i] = new JDBTable(tableNames.elementAt(i).toString());
            tableInstances[i] = instances.getInstanceCount(tables[i].getName());
        }

        JDBSelectParameters resolved;
        // One table needs no join, and newJoin would return null for it because its loop starts at
        // the second table.
        if (tables.length == 1) {
            resolved = new JDBSelectParameters(tables[0]);
        }
        else {
            resolved = new JDBSelectParameters(newJoin(view, tables, tableInstances));
        }
        JDBField[] fields = parameters.getFields();
        // With no field list, the view's own columns are used, each with instance 0.
        if (fields == null) {
            Vector columns = view.getColumns();
            fields = new JDBField[columns.size()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = toField((DBRef) columns.elementAt(i), 0);
            }
        }
        // The resolved parameters start empty, so a caller setting reaches the delegate only if it
        // is copied in the lines below.
        resolved.setFields(fields);
        resolved.setSelection(parameters.getSelection());
        resolved.setHavingSelection(parameters.getHavingSelection());
        resolved.setGroupBy(parameters.getGroupBy());
        resolved.setSort(parameters.getSort());
        resolved.setDistinct(parameters.isDistinct());
        resolved.setNumTopRows(parameters.getNumTopRows());
        resolved.setSQLNoLockOption(parameters.getSQLNoLockOption());
        resolved.setAuditStatus(parameters.getAuditStatus());
        return resolved;
    }

    private BusViewInfo getView(String name) throws JDBException
    {
        try {
            return (BusViewInfo) mSpecMap.getSpec(new SpecReference(name, SpecType.VIEW));
        }
        catch (SpecException e) {
            // A JDBException wrapped inside the spec error is rethrown as it is, keeping its error
            // code; any other cause is wrapped in a new JDBException.
            if (e.getCause() instanceof JDBException) {
                throw (JDBException) e.getCause();
            }
            throw new JDBException(e);
        }
    }

    /**
     * Joins the view's tables in their order: each table after the first joins the tables before
     * it with the join items that connect it to them.
     */
    private static JDBJoin newJoin(BusViewInfo view, JDBTable[] tables, int[] tableInstances)
        throws JDBException
    {
        Vector items = view.getJoinInfo().getJoinItems();
        JDBJoin join = null;
        // Each step rhs adds tables[rhs] to what the earlier steps joined, so for tables A, B, C
        // the result is (A join B) join C.
        for (int rhs = 1; rhs < tables.length; rhs++) {
            List selections = new ArrayList();
            JDBJoinType type = JDBJoinType.SIMPLE_JOIN;
            for (int i = 0; i < items.size(); i++) {
                JoinItem item = (JoinItem) items.elementAt(i);
                int left = indexOf(tables, item.getLeft().getTable(), 0);
                // Searching for the right table only after the left one lets an item that joins a
                // table to its own second copy get two different indexes. With tables F0101,
                // F0101, the item F0101.X = F0101.Y gives left 0 and right 1. If no match follows,
                // the search restarts at 0 for items whose right table comes first.
                int right = indexOf(tables, item.getRight().getTable(), left == -1 ? 0 : left + 1);
                if (right == -1) {
                    right = indexOf(tables, item.getRight().getTable(), 0);
                }
                // An item is used only at the step of its later table. For A, B, C, an item
                // linking A and C has a larger index of 2 and is used when rhs is 2. An item
                // naming a table absent from the view is skipped.
                if (Math.max(left, right) != rhs || left == -1 || right == -1) {
                    continue;
                }
                JDBJoinSelection selection = new JDBJoinSelection(
                    toField(item.getLeft(), tableInstances[left]), toOperator(item.getOperator()),
                    toField(item.getRight(), tableInstances[right]));
                JDBJoinType itemType = toJoinType(item.getJoinType());
                if (left > right) {
                    // The table that joins the others is kept on the right.
                    selection = selection.invert();
                    itemType = itemType.getInverseType();
                }
                selections.add(selection);
                // When several items match one step, the join gets the type of the last one.
                type = itemType;
            }
            // A table with no item linking it to an earlier table cannot be joined, so the whole
            // read fails with the view's id as the value.
            if (selections.isEmpty()) {
                throw new JDBException(JDBErrorCode.OPERATION_NOT_SUPPORTED, view.getIDBob());
            }
            JDBJoinSelection[] array = (JDBJoinSelection[]) selections.toArray(new JDBJoinSelection[selections.size()]);
            // The first step joins tables[0] and tables[1], since rhs is 1 then; later steps nest
            // the join built so far as the left side.
            join = (join == null) ? new JDBJoin(tables[0], tables[1], type, array)
                                  : new JDBJoin(join, tables[rhs], type, array);
        }
        return join;
    }

    private static int indexOf(JDBTable[] tables, String name, int from)
    {
        for (int i = from; i < tables.length; i++) {
            // Names are matched ignoring case; -1 means no table at or after from has the name.
            if (tables[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    private static JDBField toField(DBRef column, int instance)
    {
        // The field names the column's own table and its dictionary item, with the instance the
        // caller chose.
        return new JDBField(new JDBTable(column.getTable()), column.getDict().toString(), instance);
    }

    /**
     * The comparison codes of a join item: 0 =, 1 &lt;, 2 &gt;, 3 &lt;=, 4 &gt;=.
     */
    private static JDBComparisonOp toOperator(byte code) throws JDBException
    {
        switch (code) {
            case 0: return JDBComparisonOp.EQ;
            case 1: return JDBComparisonOp.LT;
            case 2: return JDBComparisonOp.GT;
            case 3: return JDBComparisonOp.LE;
            case 4: return JDBComparisonOp.GE;
            default: throw new JDBException(JDBErrorCode.INVALID_COMPARISON_OP, new Integer(code));
        }
    }

    /**
     * The join type codes of a join item: 0 simple, 1 left outer, 2 right outer, 3 full, 4
     * standard left outer.
     */
    private static JDBJoinType toJoinType(byte code) throws JDBException
    {
        switch (code) {
            case 0: return JDBJoinType.SIMPLE_JOIN;
            case 1: return JDBJoinType.LEFT_OUTER_JOIN;
            case 2: return JDBJoinType.RIGHT_OUTER_JOIN;
            case 3: return JDBJoinType.FULL_JOIN;
            case 4: return JDBJoinType.STANDARD_LEFT_OUTER_JOIN;
            // An unknown join type code is reported as OPERATION_NOT_SUPPORTED rather than with an
            // error code of its own.
            default: throw new JDBException(JDBErrorCode.OPERATION_NOT_SUPPORTED, new Integer(code));
        }
    }
}
