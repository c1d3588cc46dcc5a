/*
 * Decorates a physical access so that a select sorted by index number is rewritten into a sort on
 * that index's actual columns before the delegate runs it. select replaces the parameter's sort in
 * place, filterSortIndices walks composite sorts recursively, and convertSortIndex reads the table
 * spec from the spec map to expand one index. Index entries are vectors that alternate a field
 * name and a direction. When the table has no entry for index 0, that index falls back to an index
 * whose fields equal the primary keys.
 */
package com.brivoza.database.impl.sortindex;

import com.brivoza.base.spec.SpecException;
import com.brivoza.base.spec.SpecMap;
import com.brivoza.base.spec.SpecReference;
import com.brivoza.base.spec.SpecType;
import com.brivoza.base.spec.TableInfo;
import com.brivoza.database.base.JDBCompositeSort;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.base.JDBSort;
import com.brivoza.database.base.JDBSortDirection;
import com.brivoza.database.base.JDBSortField;
import com.brivoza.database.base.JDBSortIndex;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.condensed.JDBPhysicalAccess;
import com.brivoza.database.impl.condensed.JDBPhysicalAccessDelegate;
import com.brivoza.database.impl.condensed.JDBSelectParameters;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Handles sorting on indices by substituting the real fields used in the index.
 */
public class JDBSortIndexAccess extends JDBPhysicalAccessDelegate implements
        JDBPhysicalAccess
{
    private SpecMap mSpecMap;
    public JDBSortIndexAccess(JDBCondensedAccessHandle accessHandle,
                              JDBPhysicalAccess delegate, SpecMap specMap) throws JDBException
    {

        super(accessHandle, delegate);
        mSpecMap = specMap;
    }
    

    public JDBResultSet select(JDBSelectParameters params) throws JDBException
    {
        // The parameters object is changed before delegation, so the caller's JDBSelectParameters
        // holds the rewritten sort afterwards.
        params.setSort(filterSortIndices((JDBTable) params.getDatabaseObject(),
                                         params.getSort()));
        return super.select(params);
    }
 
    private JDBSort filterSortIndices(JDBTable headerTable, JDBSort sort)
            throws JDBException
    {
        if (sort instanceof JDBSortIndex)
        {
            return convertSortIndex(headerTable, (JDBSortIndex) sort);
        }
        if (sort instanceof JDBCompositeSort)
        {
            JDBCompositeSort currentComposite = (JDBCompositeSort) sort;
            // A new composite is built rather than changing the given one; plain field sorts pass
            // through unchanged, and nested composites are rewritten at every depth through the
            // recursion.
            JDBCompositeSort result = new JDBCompositeSort();
            for (Iterator it = currentComposite.sorts(); it.hasNext();)
                result.addSort(filterSortIndices(headerTable,
                                                 (JDBSort) it.next()));
            return result;
        }
        return sort;
    }


    /**
     * @param sort
     * @return a JDBSort element which describes the sort parameter
     *         JDBSortIndexField sort field
     * @throws JDBException
     */
    private JDBSort convertSortIndex(JDBTable headerTable, JDBSortIndex sort)
            throws JDBException
    {
        int indexNumber = sort.getIndex();
        TableInfo tableInfo = null;

        try
        {
            // A SpecException from the lookup is rethrown wrapped in a JDBException.
            tableInfo = (TableInfo) mSpecMap.getSpec(new SpecReference(
                    headerTable.getName(), SpecType.TABLE));
        }
        catch (SpecException e)
        {
            throw new JDBException(e);
        }

        Hashtable indexInfos = tableInfo.getIndexInfos();
        // Entries are keyed by Integer index number, and each vector holds name, direction pairs,
        // so a two-column index has size 4.
        Vector indexInfo = (Vector) indexInfos.get(new Integer(indexNumber));

        if (indexInfo == null && indexNumber == 0)
        {
            // if the key 0 has no index and matches an existing index
            // which has the primary key fields
            // as the top fields, we have a poor man's case 0
            Vector primaryKeys = tableInfo.getPrimaryKeys();
            int primaryKeyCount = primaryKeys.size();
            indexInfo = null;
            boolean foundIndex = false;
            for (Iterator it = indexInfos.entrySet().iterator(); it.hasNext()
                    && !foundIndex;)
            {
                Map.Entry entry = (Map.Entry) it.next();
                indexInfo = (Vector) entry.getValue();
                // Only indexes with exactly as many fields as there are primary keys qualify, and
                // the loop condition stops at the first index whose fields match the keys in
                // order. For keys [K1, K2], an entry [K1, d1, K2, d2] has size 4, so 4 / 2 = 2
                // fields, and it matches.
                if (primaryKeyCount == (indexInfo.size() / 2))
                {
                    foundIndex = true;
                    for (int i = 0; i < primaryKeyCount; i++)
                    {
                        String primaryKey = (String) primaryKeys.elementAt(i);
                        String thisIndexKey = (String) indexInfo.elementAt(2
                                * i);
                        // foundIndex stays true only when every primary key matches its position.
                        if ((primaryKey == null)
                                || !primaryKey.equals(thisIndexKey))
                        {
                            foundIndex = false;
                        }
                    }
                }
            }

            // indexInfo still points at the last entry examined, so it must be cleared here for
            // the invalid-index check below to fire.
            if (!foundIndex)
            {
                // we don't have a case 0 and thus can't support index 0
                indexInfo = null;
            }
        }

        // Both a missing index and an empty one report INVALID_INDEX_PASSED with the index number
        // and the table's SQL name.
        if (indexInfo == null)
        { throw new JDBException(JDBErrorCode.INVALID_INDEX_PASSED, new Integer(
                indexNumber), tableInfo.getTableSQLName()); }
        if (indexInfo.size() == 0)
        { throw new JDBException(JDBErrorCode.INVALID_INDEX_PASSED, new Integer(
                indexNumber), tableInfo.getTableSQLName()); }
        JDBCompositeSort comp = new JDBCompositeSort();
        for (int i = 0; i < indexInfo.size(); i += 2)
        {
            String sRealField = (String) indexInfo.elementAt(i);
            JDBField field = new JDBField(new JDBTable(tableInfo
                    .getTableSQLName()), sRealField);
            String sSortDirection = (String) indexInfo.elementAt(i + 1);
            JDBSortDirection theSort = null;
            // Only the exact string "D" means descending; any other marker, including lowercase
            // "d", sorts ascending.
            if (sSortDirection.equals("D"))
                theSort = JDBSortDirection.DESCENDING;
            else
                theSort = JDBSortDirection.ASCENDING;

            JDBSortField theField = new JDBSortField(field, theSort);
            // A sort field the composite already contains is skipped, so repeated entries appear
            // once.
            if (!comp.contains(theField))
            {
                comp.addSort(theField);
            }
        }
        return comp;
    }
}
