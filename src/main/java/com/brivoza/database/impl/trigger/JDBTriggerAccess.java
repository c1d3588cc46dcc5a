/*
 * Each operation first looks up, per table, the trigger of every phase it needs through mLookup,
 * collecting them in small arrays whose null slots mean "no trigger". any() decides whether rows
 * must be touched at all, and call() chains the non-null triggers over one row. Writes run the
 * before triggers, replace the row values in the parameters, hand the operation to the delegate,
 * then run the after triggers. Reads wrap the delegate's result set only when some table has an
 * after fetch or currency trigger. The transaction is built once on demand, and close frees the
 * trigger context before closing the delegate.
 */
package com.brivoza.database.impl.trigger;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.spec.SpecMap;
import com.brivoza.base.util.HashMultiMap;
import com.brivoza.base.util.MultiMap;
import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBFieldMetaData;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.base.JDBTransaction;
import com.brivoza.database.impl.condensed.JDBCondensedAccessHandle;
import com.brivoza.database.impl.condensed.JDBDeleteParameters;
import com.brivoza.database.impl.condensed.JDBInsertParameters;
import com.brivoza.database.impl.condensed.JDBPhysicalAccess;
import com.brivoza.database.impl.condensed.JDBPhysicalAccessDelegate;
import com.brivoza.database.impl.condensed.JDBSelectParameters;
import com.brivoza.database.impl.condensed.JDBUpdateParameters;
import com.brivoza.database.services.spec.JDBCompositeTableDDInfo;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.system.security.Session;

/**
 * Runs the JDBj triggers of a table around its operations: before and after insert, update and
 * delete, the currency trigger on the values written, and after fetch and currency on the rows
 * read. A trigger runs only when the table's spec sets it (see JDBTriggerSetting); tables
 * without triggers pass straight through.
 */
public class JDBTriggerAccess extends JDBPhysicalAccessDelegate
{
	/**
	 * Used only for the debug line that lists the tables with post-fetch triggers in select.
	 */
	private static E1Logger sE1Logger = JdeLog.getE1Logger(JDBTriggerAccess.class);

	private SpecMap             mSpecMap;
	private JDBTriggerContext   mContext;
	private JDBTriggerLookup    mLookup;
	/**
	 * Null until the first getTransaction call, then the same wrapper is returned every time.
	 */
	private JDBTriggerTransaction mTransaction;

	public JDBTriggerAccess(JDBCondensedAccessHandle handle, JDBPhysicalAccess access,
			boolean currencyEnvironment, SpecMap specMap, Session session,
			DatabaseDataSource[] dataSources) throws JDBException
	{
		super(handle, access);
		mSpecMap = specMap;
		mContext = new JDBTriggerContext(session, handle);
		// The array must hold at least one data source; only the first is given to the lookup.
		mLookup = new JDBTriggerLookup(specMap, currencyEnvironment, mContext, dataSources[0]);
	}

	/**
	 * The trigger of the operation for the table, or null; null also for business views.
	 */
	private JDBTrigger lookup(JDBDatabaseObject object, JDBTriggerOption option,
			JDBCompositeTableDDInfo specs) throws JDBException
	{
		// Null here is the same "no trigger" that call skips and any ignores.
		if (!(object instanceof JDBTable) || specs == null)
			return null;
		return mLookup.lookup((JDBTable) object, option, specs);
	}

	private static JDBField[] getFields(JDBFieldMetaData metaData) throws JDBException
	{
		// Rebuilt for each trigger, since a trigger may return a row with other metadata than the
		// one it got.
		JDBField[] fields = new JDBField[metaData.getFieldCount()];
		for (int i = 0; i < fields.length; i++)
			fields[i] = metaData.getField(i);
		return fields;
	}

	/**
	 * Runs the triggers in turn on the row; each sees the values the one before it set.
	 */
	private JDBFieldMap call(JDBTrigger[] triggers, JDBFieldMap row) throws JDBException
	{
		for (int i = 0; i < triggers.length; i++)
		{
			if (triggers[i] != null)
			{
				JDBFieldMetaData metaData = row.getFieldMetaData();
				// The returned row replaces the current one, so with {BEFORE_INSERT, CURRENCY} the
				// currency trigger sees what the before trigger set.
				row = triggers[i].call(row, false, mSpecMap, metaData, getFields(metaData));
			}
		}
		return row;
	}

	/**
	 * An empty array or one holding only nulls gives false.
	 */
	private static boolean any(JDBTrigger[] triggers)
	{
		for (int i = 0; i < triggers.length; i++)
		{
			if (triggers[i] != null)
				return true;
		}
		return false;
	}

	public long insert(JDBInsertParameters params) throws JDBException
	{
		JDBFieldMap[] rows = params.getFieldAssignment();
		// A write without field assignments, such as an insert from a subquery, has no rows for
		// the triggers and passes straight through.
		if (rows == null)
			return super.insert(params);
		JDBCompositeTableDDInfo specs = params.getCompositeTableSpecs(mSpecMap);
		JDBDatabaseObject table = params.getDatabaseObject();
		// Order matters: the before trigger runs first, so the currency trigger works on its
		// output.
		JDBTrigger[] before = { lookup(table, JDBTriggerOption.BEFORE_INSERT, specs),
				lookup(table, JDBTriggerOption.CURRENCY, specs) };
		JDBTrigger[] after = { lookup(table, JDBTriggerOption.AFTER_INSERT, specs) };
		if (any(before))
		{
			JDBFieldMap[] changed = new JDBFieldMap[rows.length];
			for (int i = 0; i < rows.length; i++)
				changed[i] = call(before, rows[i]);
			// The changed rows replace the parameters' rows, so the delegate writes the triggers'
			// values.
			params.setFieldAssignment(changed);
		}
		long count = super.insert(params);
		if (any(after))
		{
			// The after triggers see the rows as written, including before-trigger changes; their
			// returned rows are discarded.
			JDBFieldMap[] written = params.getFieldAssignment();
			for (int i = 0; i < written.length; i++)
				call(after, written[i]);
		}
		return count;
	}

	public long update(JDBUpdateParameters params) throws JDBException
	{
		JDBFieldMap row = params.getFieldAssignment();
		if (row == null)
			return super.update(params);
		JDBCompositeTableDDInfo specs = params.getCompositeTableSpecs(mSpecMap);
		JDBDatabaseObject table = params.getDatabaseObject();
		JDBTrigger[] before = { lookup(table, JDBTriggerOption.BEFORE_UPDATE, specs),
				lookup(table, JDBTriggerOption.CURRENCY, specs) };
		JDBTrigger[] after = { lookup(table, JDBTriggerOption.AFTER_UPDATE, specs) };
		if (any(before))
			params.setFieldAssignment(call(before, row));
		long count = super.update(params);
		if (any(after))
			call(after, params.getFieldAssignment());
		return count;
	}

	/**
	 * The delete triggers see each row that is deleted, read before the delete.
	 */
	public long delete(JDBDeleteParameters params) throws JDBException
	{
		JDBCompositeTableDDInfo specs = params.getCompositeTableSpecs(mSpecMap);
		JDBDatabaseObject table = params.getDatabaseObject();
		JDBTrigger[] before = { lookup(table, JDBTriggerOption.BEFORE_DELETE, specs) };
		JDBTrigger[] after = { lookup(table, JDBTriggerOption.AFTER_DELETE, specs) };
		// Without delete triggers the rows are not read at all.
		if (!any(before) && !any(after))
			return super.delete(params);
		java.util.List rows = new java.util.ArrayList();
		JDBSelectParameters select = new JDBSelectParameters(table);
		// The same selection as the delete, so the rows fetched are the rows about to be deleted.
		select.setSelection(params.getSelection());
		// super.select goes to the delegate, so this class's own after fetch and currency triggers
		// do not run on these rows.
		JDBResultSet rs = super.select(select);
		try
		{
			JDBFieldMap row;
			// All rows are read and the cursor closed before the delete, since they cannot be read
			// once gone.
			while ((row = rs.fetchNext()) != null)
				rows.add(row);
		}
		finally
		{
			rs.close();
		}
		// If a before trigger throws, the delete is never issued; its returned rows are ignored.
		for (int i = 0; i < rows.size(); i++)
			call(before, (JDBFieldMap) rows.get(i));
		long count = super.delete(params);
		for (int i = 0; i < rows.size(); i++)
			call(after, (JDBFieldMap) rows.get(i));
		return count;
	}

	/**
	 * Rows read from tables with after fetch or currency triggers go through them.
	 */
	public JDBResultSet select(JDBSelectParameters params) throws JDBException
	{
		JDBDatabaseObject[] tables = params.getDatabaseObjects();
		JDBCompositeTableDDInfo[] specs = params.getCompositeTableSpecs(mSpecMap);
		// Each table maps to its after fetch trigger and then its currency trigger, in that order.
		MultiMap postFetch = new HashMultiMap();
		boolean found = false;
		for (int i = 0; i < tables.length; i++)
		{
			JDBTrigger[] triggers = { lookup(tables[i], JDBTriggerOption.AFTER_FETCH, specs[i]),
					lookup(tables[i], JDBTriggerOption.CURRENCY, specs[i]) };
			for (int j = 0; j < triggers.length; j++)
			{
				if (triggers[j] != null)
				{
					postFetch.put(tables[i], triggers[j]);
					found = true;
				}
			}
		}
		// The select runs the same way either way; only the result set differs.
		JDBResultSet rs = super.select(params);
		if (!found)
			return rs;
		if (sE1Logger.isDebug())
			sE1Logger.debug(LogUtils.SYS_JDBJ, "Post-fetch triggers: " + postFetch.keySet(), null, null, null);
		// The aggregate flag tells the trigger result set whether any selected field carries a
		// function.
		return new JDBTriggerResultSet(rs, postFetch, tables, isAggregate(params), mSpecMap);
	}

	private static boolean isAggregate(JDBSelectParameters params)
	{
		JDBField[] fields = params.getFields();
		// Null fields mean a select of all columns, which has no functions.
		if (fields == null)
			return false;
		for (int i = 0; i < fields.length; i++)
		{
			if (fields[i] != null && fields[i].getFieldFunction() != null)
				return true;
		}
		return false;
	}

	/**
	 * A transaction asked for runs in manual commit: the triggers' business functions join it
	 * and are committed or rolled back with it.
	 */
	public JDBTransaction getTransaction() throws JDBException
	{
		if (mTransaction == null)
		{
			// Manual commit is set only when the wrapper is created; later calls return it
			// unchanged.
			mTransaction = new JDBTriggerTransaction(super.getTransaction(), mContext);
			mTransaction.setAutoCommit(false);
		}
		return mTransaction;
	}

	public void close() throws JDBException
	{
		// The remote transaction context of the triggers is freed before the delegate closes.
		mContext.freeRemoteTranContext();
		super.close();
	}
}
