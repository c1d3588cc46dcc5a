/*
 * Adapts the wide JDBDatabaseAccess API onto a narrower delegate that accepts one parameter object
 * per operation. Each public overload checks its required argument for null, builds a
 * JDBSelectParameters, JDBInsertParameters, JDBDeleteParameters or JDBUpdateParameters, and sets
 * only the parts it was given. It then hands that object to the delegate's count, select, insert,
 * delete or update. Single-row selects run an ordinary select and read one row through a shared
 * helper, and string field names become JDBField arrays through newArray. Closing shuts the
 * delegate and an optional associate connection, then sets a flag that only the property accessors
 * consult.
 */
package com.brivoza.database.impl.condensed;

import com.brivoza.base.util.Chain;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBDatabaseObject;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBField;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBGroupBy;
import com.brivoza.database.base.JDBIndexMap;
import com.brivoza.database.base.JDBJoin;
import com.brivoza.database.base.JDBPropertyName;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.base.JDBSelection;
import com.brivoza.database.base.JDBSort;
import com.brivoza.database.base.JDBSubquery;
import com.brivoza.database.base.JDBTransaction;
import com.brivoza.system.security.SecurityToken;

/**
 * Holds no query state of its own beyond the closed flag and the associate connection, so each
 * call builds a fresh parameter object and nothing carries over between calls.
 */
public class JDBCondensedAccessExpander
  implements JDBDatabaseAccess
{
  /**
   * Set only at the end of close, after the closes before it succeed, and read only by getProperty
   * and the setProperty overloads; the query, metadata and transaction methods forward to the
   * delegate whether or not this flag is set.
   */
  private boolean mClosed = false;
  /**
   * Every data, metadata, token and transaction call ends up here, so behaviour for null
   * selections, sorts or fields is decided by the delegate, not by this class.
   */
  private JDBCondensedAccess mDelegate = null;
  /**
   * Optional second connection whose lifetime is tied to this object; it stays null unless
   * setAssoicateConnection is called, in which case close shuts it too.
   */
  private JDBDatabaseAccess mAssociateConnection;

  /**
   * Stores the delegate without checking it; a null delegate is only noticed when a method first
   * uses it.
   */
  public JDBCondensedAccessExpander(JDBCondensedAccess delegate)
  {
    this.mDelegate = delegate;
  }

  public JDBCondensedAccess getDelegate()
  {
    return this.mDelegate;
  }

  @Override
  public void trace(Chain ancestors)
  {
    // Adding this object before recursing into the delegate puts the wrapper ahead of the delegate
    // in the chain, so the chain reads outermost first.
    ancestors.add(this);
    this.mDelegate.trace(ancestors);
  }

  /**
   * Replaces any earlier associate without closing it; only the connection set last is closed by
   * close.
   */
  public void setAssoicateConnection(JDBDatabaseAccess assoicateConnection)
  {
    this.mAssociateConnection = assoicateConnection;
  }

  @Override
  public void close()
    throws JDBException
  {
    // The delegate is closed first; if that throws JDBException the associate is not closed and
    // mClosed stays false, so the property methods still run.
    this.mDelegate.close();
    if (this.mAssociateConnection != null) {
      this.mAssociateConnection.close();
    }
    // Reached only after both closes succeed, which is what lets getProperty and setProperty start
    // rejecting calls with OBJECT_IS_CLOSED.
    this.mClosed = true;
  }

  /**
   * Builds parameters that carry only the table, with no selection or fields set, and asks the
   * delegate for a count.
   */
  public long count(JDBDatabaseObject table)
    throws JDBException, NullPointerException
  {
    // The table is the only argument checked here; the message names it "databaseObject", the same
    // text every single-table method uses.
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(table);
    return this.mDelegate.count(parameters);
  }

  /**
   * The selection is passed on as given, including null; only the table is required.
   */
  public long count(JDBDatabaseObject table, JDBSelection selection) throws JDBException, NullPointerException
  {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(table);
    parameters.setSelection(selection);
    return this.mDelegate.count(parameters);
  }

  /**
   * Returns the delegate's long result unchanged; a null selection is forwarded rather than
   * rejected here, so its meaning rests with the delegate.
   */
  public long delete(JDBDatabaseObject table, JDBSelection selection) throws JDBException, NullPointerException {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    JDBDeleteParameters parameters = new JDBDeleteParameters(table);
    parameters.setSelection(selection);
    return this.mDelegate.delete(parameters);
  }

  /**
   * Both the table and the single row of values are required; each null case throws before any
   * parameters are built.
   */
  public long insert(JDBDatabaseObject table, JDBFieldMap fieldAssignment) throws JDBException, NullPointerException {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    if (fieldAssignment == null) {
      throw new NullPointerException("fieldAssignment");
    }
    JDBInsertParameters parameters = new JDBInsertParameters(table);
    parameters.setFieldAssignment(fieldAssignment);
    return this.mDelegate.insert(parameters);
  }

  /**
   * Multi-row form of insert; a null array is rejected with the same "fieldAssignment" message as
   * the single-row form, but an empty array or null elements inside it are passed on unchecked.
   */
  public long insert(JDBDatabaseObject table, JDBFieldMap[] multiAssignment) throws JDBException, NullPointerException {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    if (multiAssignment == null) {
      throw new NullPointerException("fieldAssignment");
    }
    JDBInsertParameters parameters = new JDBInsertParameters(table);
    parameters.setFieldAssignment(multiAssignment);
    return this.mDelegate.insert(parameters);
  }

  /**
   * Insert-from-select: the target columns may be null and are forwarded as given, while the
   * subquery is required.
   */
  public long insert(JDBDatabaseObject table, JDBField[] fields, JDBSubquery select) throws JDBException, NullPointerException {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    if (select == null) {
      throw new NullPointerException("subquery");
    }
    JDBInsertParameters parameters = new JDBInsertParameters(table);
    parameters.setFields(fields);
    // The subquery is wrapped in its own JDBSelectParameters so the delegate receives the nested
    // select in the same parameter form it receives for a top-level select.
    parameters.setSubquery(new JDBSelectParameters(select));
    return this.mDelegate.insert(parameters);
  }

  /**
   * Builds the plainest select: only the table is set, with no fields, selection, sort or
   * grouping.
   */
  public JDBResultSet select(JDBDatabaseObject table) throws JDBException, NullPointerException
  {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(table);
    return this.mDelegate.select(parameters);
  }

  public JDBResultSet select(JDBDatabaseObject table, String[] fieldNames) throws JDBException, NullPointerException {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(table);
    // newArray turns the names into JDBField objects in the same order; a null name array yields
    // null fields, which are then set as null.
    parameters.setFields(newArray(fieldNames));
    return this.mDelegate.select(parameters);
  }

  public JDBResultSet select(JDBDatabaseObject table, JDBField[] fields) throws JDBException, NullPointerException {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(table);
    parameters.setFields(fields);
    return this.mDelegate.select(parameters);
  }

  /**
   * Selection and sort are set independently, so either may be null and each is forwarded as
   * given.
   */
  public JDBResultSet select(JDBDatabaseObject table, JDBSelection selection, JDBSort order) throws JDBException, NullPointerException {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(table);
    parameters.setSelection(selection);
    parameters.setSort(order);
    return this.mDelegate.select(parameters);
  }

  public JDBResultSet select(JDBDatabaseObject table, String[] fieldNames, JDBSelection selection, JDBSort order) throws JDBException, NullPointerException
  {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(table);
    parameters.setFields(newArray(fieldNames));
    parameters.setSelection(selection);
    parameters.setSort(order);
    return this.mDelegate.select(parameters);
  }

  public JDBResultSet select(JDBDatabaseObject table, JDBField[] fields, JDBSelection selection, JDBSort order) throws JDBException, NullPointerException
  {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(table);
    parameters.setFields(fields);
    parameters.setSelection(selection);
    parameters.setSort(order);
    return this.mDelegate.select(parameters);
  }

  /**
   * Multi-table form: the array constructor of JDBSelectParameters is used, and only the array
   * itself is checked for null; an empty array or null elements are passed through.
   */
  public JDBResultSet select(JDBDatabaseObject[] table, JDBField[] fields, JDBSelection selection, JDBSort order) throws JDBException, NullPointerException
  {
    if (table == null) {
      // Uses the plural message "databaseObjects" so it can be told apart from the single-table
      // check.
      throw new NullPointerException("databaseObjects");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(table);
    parameters.setFields(fields);
    parameters.setSelection(selection);
    parameters.setSort(order);
    return this.mDelegate.select(parameters);
  }

  /**
   * Adds grouping to the selection and sort; the order of the setter calls does not matter because
   * each fills a separate part of the same parameter object.
   */
  public JDBResultSet select(JDBDatabaseObject table, JDBSelection selection, JDBSort order, JDBGroupBy group)
    throws JDBException, NullPointerException
  {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(table);
    parameters.setSelection(selection);
    parameters.setSort(order);
    parameters.setGroupBy(group);
    return this.mDelegate.select(parameters);
  }

  public JDBResultSet select(JDBDatabaseObject table, String[] fieldNames, JDBSelection selection, JDBSort order, JDBGroupBy group)
    throws JDBException, NullPointerException
  {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(table);
    parameters.setFields(newArray(fieldNames));
    parameters.setSelection(selection);
    parameters.setSort(order);
    parameters.setGroupBy(group);
    return this.mDelegate.select(parameters);
  }

  public JDBResultSet select(JDBDatabaseObject table, JDBField[] fields, JDBSelection selection, JDBSort order, JDBGroupBy group)
    throws JDBException, NullPointerException
  {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(table);
    parameters.setFields(fields);
    parameters.setSelection(selection);
    parameters.setSort(order);
    parameters.setGroupBy(group);
    return this.mDelegate.select(parameters);
  }

  /**
   * Sets the having selection even when it is null, unlike the topN overload below, which skips
   * the call for null.
   */
  public JDBResultSet select(JDBDatabaseObject table, JDBField[] fields, JDBSelection selection, JDBSort order, JDBGroupBy group, JDBSelection having)
    throws JDBException, NullPointerException
  {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(table);
    parameters.setFields(fields);
    parameters.setSelection(selection);
    parameters.setHavingSelection(having);
    parameters.setSort(order);
    parameters.setGroupBy(group);
    return this.mDelegate.select(parameters);
  }

  /**
   * Same as the having overload but also limits the row count; topN is forwarded without any range
   * check, so what zero or a negative value means is left to the delegate.
   */
  public JDBResultSet select(JDBDatabaseObject table, JDBField[] fields, JDBSelection selection, JDBSort order, JDBGroupBy group, JDBSelection having, int topN)
    throws JDBException, NullPointerException
  {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(table);
    parameters.setFields(fields);
    parameters.setSelection(selection);
    // A null having leaves the parameters' own default in place instead of calling
    // setHavingSelection(null).
    if (having != null) {
      parameters.setHavingSelection(having);
    }
    parameters.setSort(order);
    parameters.setGroupBy(group);
    parameters.setNumTopRows(topN);
    return this.mDelegate.select(parameters);
  }

  /**
   * Multi-table select with grouping, built from the array constructor like the other multi-table
   * overload.
   */
  public JDBResultSet select(JDBDatabaseObject[] table, JDBField[] fields, JDBSelection selection, JDBSort order, JDBGroupBy group)
    throws JDBException, NullPointerException
  {
    if (table == null) {
      throw new NullPointerException("databaseObjects");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(table);
    parameters.setFields(fields);
    parameters.setSelection(selection);
    parameters.setSort(order);
    parameters.setGroupBy(group);
    return this.mDelegate.select(parameters);
  }

  /**
   * Differs from the matching select only by setDistinct(true); it still goes through the
   * delegate's select.
   */
  public JDBResultSet selectDistinct(JDBDatabaseObject table, JDBSelection selection, JDBSort order) throws JDBException, NullPointerException {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(table);
    parameters.setSelection(selection);
    parameters.setSort(order);
    parameters.setDistinct(true);
    return this.mDelegate.select(parameters);
  }

  /**
   * Field names are converted through newArray before the distinct flag is set, so duplicates are
   * judged over the named columns.
   */
  public JDBResultSet selectDistinct(JDBDatabaseObject table, String[] fieldNames, JDBSelection selection, JDBSort order) throws JDBException, NullPointerException
  {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(table);
    parameters.setFields(newArray(fieldNames));
    parameters.setSelection(selection);
    parameters.setSort(order);
    parameters.setDistinct(true);
    return this.mDelegate.select(parameters);
  }

  public JDBResultSet selectDistinct(JDBDatabaseObject table, JDBField[] fields, JDBSelection selection, JDBSort order) throws JDBException, NullPointerException
  {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(table);
    parameters.setFields(fields);
    parameters.setSelection(selection);
    parameters.setSort(order);
    parameters.setDistinct(true);
    return this.mDelegate.select(parameters);
  }

  /**
   * Distinct and grouping are both set on the same parameters; how they combine is up to the
   * delegate.
   */
  public JDBResultSet selectDistinct(JDBDatabaseObject table, JDBSelection selection, JDBSort order, JDBGroupBy group)
    throws JDBException, NullPointerException
  {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(table);
    parameters.setSelection(selection);
    parameters.setSort(order);
    parameters.setDistinct(true);
    parameters.setGroupBy(group);
    return this.mDelegate.select(parameters);
  }

  public JDBResultSet selectDistinct(JDBDatabaseObject table, String[] fieldNames, JDBSelection selection, JDBSort order, JDBGroupBy group)
    throws JDBException, NullPointerException
  {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(table);
    parameters.setFields(newArray(fieldNames));
    parameters.setSelection(selection);
    parameters.setSort(order);
    parameters.setDistinct(true);
    parameters.setGroupBy(group);
    return this.mDelegate.select(parameters);
  }

  public JDBResultSet selectDistinct(JDBDatabaseObject table, JDBField[] fields, JDBSelection selection, JDBSort order, JDBGroupBy group)
    throws JDBException, NullPointerException
  {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(table);
    parameters.setFields(fields);
    parameters.setSelection(selection);
    parameters.setSort(order);
    parameters.setDistinct(true);
    parameters.setGroupBy(group);
    return this.mDelegate.select(parameters);
  }

  /**
   * Runs count, not select, with the distinct flag and field list set, so the delegate counts over
   * the distinct field values rather than over rows of the table.
   */
  public long selectDistinctCount(JDBDatabaseObject table, String[] fieldNames, JDBSelection selection)
    throws JDBException, NullPointerException
  {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(table);
    parameters.setFields(newArray(fieldNames));
    parameters.setSelection(selection);
    parameters.setDistinct(true);
    return this.mDelegate.count(parameters);
  }

  /**
   * Same distinct count as the name-based form but takes ready-made JDBField objects, so no
   * conversion step can throw.
   */
  public long selectDistinctCount(JDBDatabaseObject table, JDBField[] fields, JDBSelection selection)
    throws JDBException, NullPointerException
  {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(table);
    parameters.setFields(fields);
    parameters.setSelection(selection);
    parameters.setDistinct(true);
    return this.mDelegate.count(parameters);
  }

  /**
   * Join variants build parameters from the join instead of a table; the join is the only required
   * argument.
   */
  public JDBResultSet selectJoin(JDBJoin join) throws JDBException, NullPointerException {
    if (join == null) {
      throw new NullPointerException("join");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(join);
    return this.mDelegate.select(parameters);
  }

  /**
   * Field names for a join go through newArray like the single-table forms; a null array yields
   * null fields.
   */
  public JDBResultSet selectJoin(JDBJoin join, String[] fieldNames) throws JDBException, NullPointerException {
    if (join == null) {
      throw new NullPointerException("join");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(join);
    parameters.setFields(newArray(fieldNames));
    return this.mDelegate.select(parameters);
  }

  public JDBResultSet selectJoin(JDBJoin join, JDBField[] fields) throws JDBException, NullPointerException {
    if (join == null) {
      throw new NullPointerException("join");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(join);
    parameters.setFields(fields);
    return this.mDelegate.select(parameters);
  }

  public JDBResultSet selectJoin(JDBJoin join, JDBSelection selection, JDBSort order) throws JDBException, NullPointerException {
    if (join == null) {
      throw new NullPointerException("join");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(join);
    parameters.setSelection(selection);
    parameters.setSort(order);
    return this.mDelegate.select(parameters);
  }

  public JDBResultSet selectJoin(JDBJoin join, String[] fieldNames, JDBSelection selection, JDBSort order) throws JDBException, NullPointerException
  {
    if (join == null) {
      throw new NullPointerException("join");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(join);
    parameters.setFields(newArray(fieldNames));
    parameters.setSelection(selection);
    parameters.setSort(order);
    return this.mDelegate.select(parameters);
  }

  public JDBResultSet selectJoin(JDBJoin join, JDBField[] fields, JDBSelection selection, JDBSort order) throws JDBException, NullPointerException
  {
    if (join == null) {
      throw new NullPointerException("join");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(join);
    parameters.setFields(fields);
    parameters.setSelection(selection);
    parameters.setSort(order);
    return this.mDelegate.select(parameters);
  }

  /**
   * Grouping without a field list or selection; only the join and the group are set on the
   * parameters.
   */
  public JDBResultSet selectJoin(JDBJoin join, JDBGroupBy group)
    throws JDBException, NullPointerException
  {
    if (join == null) {
      throw new NullPointerException("join");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(join);
    parameters.setGroupBy(group);
    return this.mDelegate.select(parameters);
  }

  public JDBResultSet selectJoin(JDBJoin join, JDBField[] fields, JDBGroupBy group) throws JDBException, NullPointerException {
    if (join == null) {
      throw new NullPointerException("join");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(join);
    parameters.setFields(fields);
    parameters.setGroupBy(group);
    return this.mDelegate.select(parameters);
  }

  /**
   * Selection, sort and grouping all apply to the joined rows.
   */
  public JDBResultSet selectJoin(JDBJoin join, JDBSelection selection, JDBSort order, JDBGroupBy group)
    throws JDBException, NullPointerException
  {
    if (join == null) {
      throw new NullPointerException("join");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(join);
    parameters.setSelection(selection);
    parameters.setSort(order);
    parameters.setGroupBy(group);
    return this.mDelegate.select(parameters);
  }

  public JDBResultSet selectJoin(JDBJoin join, JDBField[] fields, JDBSelection selection, JDBSort order, JDBGroupBy group)
    throws JDBException, NullPointerException
  {
    if (join == null) {
      throw new NullPointerException("join");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(join);
    parameters.setFields(fields);
    parameters.setSelection(selection);
    parameters.setSort(order);
    parameters.setGroupBy(group);
    return this.mDelegate.select(parameters);
  }

  /**
   * Counts distinct values of the given fields over the join, using the delegate's count with the
   * distinct flag on.
   */
  public long selectDistinctJoinCount(JDBJoin join, JDBField[] fields)
    throws JDBException, NullPointerException
  {
    if (join == null) {
      throw new NullPointerException("join");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(join);
    parameters.setFields(fields);
    parameters.setDistinct(true);
    return this.mDelegate.count(parameters);
  }

  /**
   * The sort is set on the count parameters and forwarded, even though the result is a single
   * number.
   */
  public long selectDistinctJoinCount(JDBJoin join, JDBField[] fields, JDBSelection selection, JDBSort order)
    throws JDBException, NullPointerException
  {
    if (join == null) {
      throw new NullPointerException("join");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(join);
    parameters.setFields(fields);
    parameters.setSelection(selection);
    parameters.setSort(order);
    parameters.setDistinct(true);
    return this.mDelegate.count(parameters);
  }

  /**
   * Reads exactly one row with fetchNext and then closes the cursor, so any further rows are
   * dropped; whatever fetchNext returns when there is no row is returned to the caller unchanged.
   */
  private JDBFieldMap fetchSingleRow(JDBResultSet cursor) throws JDBException {
    JDBFieldMap fieldMap = cursor.fetchNext();
    // close runs only after fetchNext returns normally, because there is no finally block around
    // the fetch.
    cursor.close();
    return fieldMap;
  }

  /**
   * Which row comes back depends on the sort passed in; with a null sort, the row is whichever one
   * the delegate's result set yields first.
   */
  public JDBFieldMap selectSingleRow(JDBDatabaseObject table, JDBSelection selection, JDBSort order)
    throws JDBException, NullPointerException
  {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(table);
    parameters.setSelection(selection);
    parameters.setSort(order);
    return fetchSingleRow(this.mDelegate.select(parameters));
  }

  public JDBFieldMap selectSingleRow(JDBDatabaseObject table, String[] fieldNames, JDBSelection selection, JDBSort order)
    throws JDBException, NullPointerException
  {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(table);
    parameters.setFields(newArray(fieldNames));
    parameters.setSelection(selection);
    parameters.setSort(order);
    return fetchSingleRow(this.mDelegate.select(parameters));
  }

  public JDBFieldMap selectSingleRow(JDBDatabaseObject table, JDBField[] fields, JDBSelection selection, JDBSort order)
    throws JDBException, NullPointerException
  {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(table);
    parameters.setFields(fields);
    parameters.setSelection(selection);
    parameters.setSort(order);
    return fetchSingleRow(this.mDelegate.select(parameters));
  }

  /**
   * Grouped single row: the first group row in the delegate's order is returned and the rest of
   * the result is discarded.
   */
  public JDBFieldMap selectSingleRow(JDBDatabaseObject table, JDBSelection selection, JDBSort order, JDBGroupBy groupBy)
    throws JDBException, NullPointerException
  {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(table);
    parameters.setSelection(selection);
    parameters.setSort(order);
    parameters.setGroupBy(groupBy);
    return fetchSingleRow(this.mDelegate.select(parameters));
  }

  public JDBFieldMap selectSingleRow(JDBDatabaseObject table, String[] fieldNames, JDBSelection selection, JDBSort order, JDBGroupBy groupBy)
    throws JDBException, NullPointerException
  {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(table);
    parameters.setFields(newArray(fieldNames));
    parameters.setSelection(selection);
    parameters.setSort(order);
    parameters.setGroupBy(groupBy);
    return fetchSingleRow(this.mDelegate.select(parameters));
  }

  public JDBFieldMap selectSingleRow(JDBDatabaseObject table, JDBField[] fields, JDBSelection selection, JDBSort order, JDBGroupBy groupBy)
    throws JDBException, NullPointerException
  {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(table);
    parameters.setFields(fields);
    parameters.setSelection(selection);
    parameters.setSort(order);
    parameters.setGroupBy(groupBy);
    return fetchSingleRow(this.mDelegate.select(parameters));
  }

  /**
   * A union needs at least one subquery: null throws NullPointerException and an empty array
   * throws IllegalArgumentException, both before anything reaches the delegate.
   */
  public JDBResultSet selectUnion(JDBSubquery[] subqueries) throws JDBException, NullPointerException, IllegalArgumentException
  {
    if (subqueries == null) {
      throw new NullPointerException("subqueries");
    }
    if (subqueries.length == 0) {
      throw new IllegalArgumentException("subqueries");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(subqueries);
    return this.mDelegate.select(parameters);
  }

  /**
   * The three flags are set exactly as given, with no check that they agree, so combinations such
   * as union and unionAll both true reach the delegate unchanged.
   */
  public JDBResultSet selectUnion(JDBSubquery[] subqueries, boolean union, boolean unionAll, boolean distinct)
    throws JDBException, NullPointerException, IllegalArgumentException
  {
    if (subqueries == null) {
      throw new NullPointerException("subqueries");
    }
    if (subqueries.length == 0) {
      throw new IllegalArgumentException("subqueries");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(subqueries);
    parameters.setUnion(union);
    parameters.setUnionAll(unionAll);
    parameters.setDistinct(distinct);
    return this.mDelegate.select(parameters);
  }

  /**
   * Applies one sort to the combined union result rather than to each subquery.
   */
  public JDBResultSet selectUnion(JDBSubquery[] subqueries, JDBSort order) throws JDBException, NullPointerException, IllegalArgumentException {
    if (subqueries == null) {
      throw new NullPointerException("subqueries");
    }
    if (subqueries.length == 0) {
      throw new IllegalArgumentException("subqueries");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(subqueries);
    parameters.setSort(order);
    return this.mDelegate.select(parameters);
  }

  /**
   * Combines the sorted form with the explicit union, unionAll and distinct flags, set in that
   * order on the same parameters.
   */
  public JDBResultSet selectUnion(JDBSubquery[] subqueries, JDBSort order, boolean union, boolean unionAll, boolean distinct)
    throws JDBException, NullPointerException, IllegalArgumentException
  {
    if (subqueries == null) {
      throw new NullPointerException("subqueries");
    }
    if (subqueries.length == 0) {
      throw new IllegalArgumentException("subqueries");
    }
    JDBSelectParameters parameters = new JDBSelectParameters(subqueries);
    parameters.setSort(order);
    parameters.setUnion(union);
    parameters.setUnionAll(unionAll);
    parameters.setDistinct(distinct);
    return this.mDelegate.select(parameters);
  }

  /**
   * Both the table and the assignment are required, while a null selection is forwarded, so which
   * rows it touches in that case is up to the delegate.
   */
  public long update(JDBDatabaseObject table, JDBSelection selection, JDBFieldMap fieldAssignment) throws JDBException, NullPointerException {
    if (table == null) {
      throw new NullPointerException("databaseObject");
    }
    if (fieldAssignment == null) {
      throw new NullPointerException("fieldAssignment");
    }
    JDBUpdateParameters parameters = new JDBUpdateParameters(table);
    parameters.setSelection(selection);
    parameters.setFieldAssignment(fieldAssignment);
    return this.mDelegate.update(parameters);
  }

  /**
   * Forwards without checking the closed flag, so it still reaches the delegate after close.
   */
  public JDBTransaction getTransaction() throws JDBException {
    return this.mDelegate.getTransaction();
  }

  /**
   * Checks mClosed first, then reads the property through the delegate's handle; after a
   * successful close this throws instead of touching the handle.
   */
  public Object getProperty(JDBPropertyName property) throws JDBException {
    if (this.mClosed) {
      throw new JDBException(JDBErrorCode.OBJECT_IS_CLOSED);
    }
    return this.mDelegate.getHandle().getConnectionProperty(property).get();
  }

  /**
   * Object-valued setter; the value is passed to the connection property unconverted.
   */
  public void setProperty(JDBPropertyName property, Object value)
    throws JDBException
  {
    if (this.mClosed) {
      throw new JDBException(JDBErrorCode.OBJECT_IS_CLOSED);
    }
    this.mDelegate.getHandle().getConnectionProperty(property).set(value);
  }

  /**
   * Boolean setter; goes through setBoolean on the same handle property that getProperty reads.
   */
  public void setProperty(JDBPropertyName property, boolean truth)
    throws JDBException
  {
    if (this.mClosed) {
      throw new JDBException(JDBErrorCode.OBJECT_IS_CLOSED);
    }
    this.mDelegate.getHandle().getConnectionProperty(property).setBoolean(truth);
  }

  /**
   * Int setter; goes through setInt, with no range check here.
   */
  public void setProperty(JDBPropertyName property, int value)
    throws JDBException
  {
    if (this.mClosed) {
      throw new JDBException(JDBErrorCode.OBJECT_IS_CLOSED);
    }
    this.mDelegate.getHandle().getConnectionProperty(property).setInt(value);
  }

  /**
   * Metadata lookups forward the table directly, with no null check and no closed check in this
   * class.
   */
  public JDBIndexMap getIndexInfo(JDBDatabaseObject table) throws JDBException {
    return this.mDelegate.getIndexInfo(table);
  }

  public JDBIndexMap getIndexInfo(JDBDatabaseObject table, boolean isUnique) throws JDBException {
    return this.mDelegate.getIndexInfo(table, isUnique);
  }

  /**
   * Forwarded as is; the answer comes entirely from the delegate.
   */
  public boolean doesTableExist(JDBDatabaseObject table) throws JDBException {
    return this.mDelegate.doesTableExist(table);
  }

  /**
   * Package-visible helper shared by every name-based overload; a null array maps to null so
   * callers can pass it straight to setFields.
   */
  static JDBField[] newArray(String[] fieldNames) throws JDBException {
    if (fieldNames == null) {
      return null;
    }
    // The output keeps the input's length and order, so {"a","b"} becomes a two-element array with
    // the field for "a" at index 0; an empty input gives an empty array.
    JDBField[] fields = new JDBField[fieldNames.length];
    for (int i = 0; i < fieldNames.length; i++) {
      // Any JDBException from JDBField.newField stops the loop and propagates, so no partial array
      // is returned.
      fields[i] = JDBField.newField(fieldNames[i]);
    }
    return fields;
  }

  /**
   * Forwarded to the delegate without a closed check.
   */
  public SecurityToken getToken() throws JDBException {
    return this.mDelegate.getToken();
  }
}
