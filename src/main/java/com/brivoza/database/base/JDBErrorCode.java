/*
 * Declares a fixed set of error codes, each a shared constant built from a name and a message
 * text, and records every one in a table keyed by name as it is created. The constructor is
 * private, so the constants declared here are the only instances and codes can be compared by
 * identity. Deserialization goes through readResolve, which looks the name up in that table and
 * returns the existing constant. This works because the table is filled during class
 * initialization, before any stream can be read.
 */
package com.brivoza.database.base;

import java.io.InvalidClassException;
import java.io.ObjectStreamException;
import java.util.HashMap;
import java.util.Map;

import com.brivoza.util.exception.FoundationErrorCode;

/**
 * The error codes carried by a JDBException.  The message of each code is
 * formatted with the values given to the exception, {0} being the first.
 *
 * @see JDBException
 * @see JDBErrorSeverity
 */
public final class JDBErrorCode
   extends FoundationErrorCode
{

   /**
    * Must be declared and initialized above every constant. Static initializers run top to bottom
    * and each constant's constructor puts itself in this map, so a map declared below them would
    * still be null and class loading would fail with a NullPointerException. Every put happens
    * during class initialization, which the JVM completes before another thread can use the class;
    * after that the map is only read.
    */
   private static Map sValues = new HashMap();

   /**
    * The name string, not the field name, is the key readResolve looks up. Changing a string
    * breaks deserialization of codes written with the old string; by the pattern here, each string
    * matches its field name.
    */
   public static final JDBErrorCode AMBIGUOUS_FIELD =
      new JDBErrorCode("AMBIGUOUS_FIELD", "Field {0} is ambiguous in the fetched field set");

   /**
    * {0} carries the reason the start failed.
    */
   public static final JDBErrorCode BOOTSTRAP_ERROR =
      new JDBErrorCode("BOOTSTRAP_ERROR", "JDBj could not be started: {0}");

   /**
    * Takes two values: the business function as {0} and the failure text as {1}.
    */
   public static final JDBErrorCode BSFN_CALLOBJECT_ERROR =
      new JDBErrorCode("BSFN_CALLOBJECT_ERROR", "Business function {0} failed: {1}");

   /**
    * Column comes before table here, as {0} and {1}.
    */
   public static final JDBErrorCode COLUMN_NOT_FOUND =
      new JDBErrorCode("COLUMN_NOT_FOUND", "Column {0} was not found in table {1}");

   public static final JDBErrorCode COLUMN_SECURITY_VIOLATION =
      new JDBErrorCode("COLUMN_SECURITY_VIOLATION", "A column secured for this user is used in the selection, sort or join");

   public static final JDBErrorCode CONNECTION_MANAGER_BOOT_ERROR =
      new JDBErrorCode("CONNECTION_MANAGER_BOOT_ERROR", "The connection manager could not be started");

   public static final JDBErrorCode CROSS_DATA_SOURCE_OPERATION_NOT_SUPPORTED =
      new JDBErrorCode("CROSS_DATA_SOURCE_OPERATION_NOT_SUPPORTED", "An operation across more than one data source is not supported");

   public static final JDBErrorCode DATABASE_CONNECT_FAILED =
      new JDBErrorCode("DATABASE_CONNECT_FAILED", "Connecting to data source {0} failed");

   public static final JDBErrorCode DATA_SOURCE_NOT_FOUND =
      new JDBErrorCode("DATA_SOURCE_NOT_FOUND", "Data source not found: {0}");

   public static final JDBErrorCode DUPLICATE_FIELD =
      new JDBErrorCode("DUPLICATE_FIELD", "Field {0} is given more than once");

   /**
    * The text has no placeholders, so values given to the exception do not show in it.
    */
   public static final JDBErrorCode ERROR_CODE_NOT_VALID =
      new JDBErrorCode("ERROR_CODE_NOT_VALID", "The operation failed with an error that has no valid error code");

   public static final JDBErrorCode EVEREST_TYPE_NOT_SUPPORTED =
      new JDBErrorCode("EVEREST_TYPE_NOT_SUPPORTED", "The data dictionary type is not supported");

   public static final JDBErrorCode F98BLOB_KEY_LIMIT_EXCEEDED =
      new JDBErrorCode("F98BLOB_KEY_LIMIT_EXCEEDED", "Blob key {0} is longer than {1} characters");

   public static final JDBErrorCode FETCH_SIZE_NOT_VALID =
      new JDBErrorCode("FETCH_SIZE_NOT_VALID", "Fetch size {0} is not valid");

   public static final JDBErrorCode FIELD_NOT_VALID =
      new JDBErrorCode("FIELD_NOT_VALID", "Field {0} is not valid");

   /**
    * The placeholders are out of order in the text: the first value is the field, the second the
    * database and the third the table. Values given as field, table, database therefore print the
    * table and the database swapped.
    */
   public static final JDBErrorCode FIELD_VALIDATION_FAILED =
      new JDBErrorCode("FIELD_VALIDATION_FAILED", "Field {0} does not exist in table {2} of database {1}");

   /**
    * Goes with the hasMoreRows contract of JDBResultSet, which tells whether fetchNext has another
    * row; a scrollable result set is read by row number with fetchAbsolute instead.
    */
   public static final JDBErrorCode HAS_MORE_ROWS_INVALID_FOR_RESULT_SET =
      new JDBErrorCode("HAS_MORE_ROWS_INVALID_FOR_RESULT_SET", "hasMoreRows is not valid for a scrollable result set");

   public static final JDBErrorCode INCORRECT_CONVERSION_TO_DBFORMAT =
      new JDBErrorCode("INCORRECT_CONVERSION_TO_DBFORMAT", "The value of {0} could not be converted to database format (type {1})");

   public static final JDBErrorCode INCORRECT_CONVERSION_TO_OWFORMAT =
      new JDBErrorCode("INCORRECT_CONVERSION_TO_OWFORMAT", "The value of {0} could not be converted from database format (type {1})");

   /**
    * Takes three values: the value as {0}, what it belongs to as {1}, and the length it does not
    * fit as {2}.
    */
   public static final JDBErrorCode INCORRECT_CONVERSION_TO_PHYSICAL_FORMAT =
      new JDBErrorCode("INCORRECT_CONVERSION_TO_PHYSICAL_FORMAT", "Value {0} of {1} does not fit in length {2}");

   public static final JDBErrorCode INCORRECT_STANDALONE_CONVERSION_TO_DBFORMAT =
      new JDBErrorCode("INCORRECT_STANDALONE_CONVERSION_TO_DBFORMAT", "Value {0} of class {1} cannot be converted to database format");

   public static final JDBErrorCode INCORRECT_STANDALONE_CONVERSION_TO_OWFORMAT =
      new JDBErrorCode("INCORRECT_STANDALONE_CONVERSION_TO_OWFORMAT", "Value {0} of class {1} cannot be converted from database format");

   public static final JDBErrorCode INSTALL_OCMMANAGER_ERROR =
      new JDBErrorCode("INSTALL_OCMMANAGER_ERROR", "The OCM manager could not be installed");

   public static final JDBErrorCode INTERNAL_ERROR =
      new JDBErrorCode("INTERNAL_ERROR", "Internal error");

   public static final JDBErrorCode INVALID_AUDIT_TABLE_DATASOURCE =
      new JDBErrorCode("INVALID_AUDIT_TABLE_DATASOURCE", "The audit header table ({0}) and detail table ({1}) must be in the same data source");

   /**
    * JDBBusinessViewAccess.toOperator raises this with the unknown join item code boxed as {0}, so
    * a code of 7 yields "Comparison operator 7 is not valid here".
    */
   public static final JDBErrorCode INVALID_COMPARISON_OP =
      new JDBErrorCode("INVALID_COMPARISON_OP", "Comparison operator {0} is not valid here");

   public static final JDBErrorCode INVALID_CONNECTION_PARAMETERS =
      new JDBErrorCode("INVALID_CONNECTION_PARAMETERS", "The connection parameters are not valid");

   public static final JDBErrorCode INVALID_DATASOURCE_PARAMETERS =
      new JDBErrorCode("INVALID_DATASOURCE_PARAMETERS", "Data source parameter not valid: {0}");

   /**
    * The type comes before the data source: {0} is the database type and {1} the data source.
    */
   public static final JDBErrorCode INVALID_DATASOURCE_TYPE =
      new JDBErrorCode("INVALID_DATASOURCE_TYPE", "Database type {0} of data source {1} is not valid");

   public static final JDBErrorCode INVALID_DML_CONFLICT_AUDIT_CONFIG =
      new JDBErrorCode("INVALID_DML_CONFLICT_AUDIT_CONFIG", "The audit configuration of table {0} in data source {1} conflicts with the operation");

   /**
    * {0} is the index and {1} the table it was given for.
    */
   public static final JDBErrorCode INVALID_INDEX_PASSED =
      new JDBErrorCode("INVALID_INDEX_PASSED", "Index {0} is not valid for table {1}");

   public static final JDBErrorCode INVALID_JDBSELECTION_IMPLEMENTATION =
      new JDBErrorCode("INVALID_JDBSELECTION_IMPLEMENTATION", "Selection class {0} is not supported");

   public static final JDBErrorCode INVALID_JDBSORT_IMPLEMENTATION =
      new JDBErrorCode("INVALID_JDBSORT_IMPLEMENTATION", "Sort class {0} is not supported");

   public static final JDBErrorCode JOURNAL_STARTED =
      new JDBErrorCode("JOURNAL_STARTED", "Journal commitment capture could not be started: {0}");

   public static final JDBErrorCode LOST_CONNECTION =
      new JDBErrorCode("LOST_CONNECTION", "The connection to the database was lost");

   public static final JDBErrorCode NO_DUPLICATE_RESULTSET_NOT_SUPPORTED =
      new JDBErrorCode("NO_DUPLICATE_RESULTSET_NOT_SUPPORTED", "The operation is not supported on a result set without duplicates");

   public static final JDBErrorCode NO_TOKEN_AVAILABLE =
      new JDBErrorCode("NO_TOKEN_AVAILABLE", "No security token is available for this connection");

   public static final JDBErrorCode NO_VALID_SECURITY_ENTRIES =
      new JDBErrorCode("NO_VALID_SECURITY_ENTRIES", "No valid security entries allow this operation");

   public static final JDBErrorCode OBJECT_IS_CLOSED =
      new JDBErrorCode("OBJECT_IS_CLOSED", "The object is closed");

   /**
    * JDBBusinessViewAccess uses this for three cases, each with a different {0}: the view object
    * when a write targets a database view, the view's id when one of its tables has no join item
    * linking it to the tables before it, and the boxed code when a join type code is unknown.
    */
   public static final JDBErrorCode OPERATION_NOT_SUPPORTED =
      new JDBErrorCode("OPERATION_NOT_SUPPORTED", "Operation not supported: {0}");

   public static final JDBErrorCode OPERATION_NOT_SUPPORT_BY_STUB =
      new JDBErrorCode("OPERATION_NOT_SUPPORT_BY_STUB", "The operation is not supported by the stub connection");

   public static final JDBErrorCode ORACLE_TNSNAMES_ENTRY_NOT_FOUND =
      new JDBErrorCode("ORACLE_TNSNAMES_ENTRY_NOT_FOUND", "Database {0} was not found in tnsnames.ora");

   public static final JDBErrorCode ORACLE_TNSNAMES_NOT_LOADED =
      new JDBErrorCode("ORACLE_TNSNAMES_NOT_LOADED", "tnsnames.ora could not be loaded");

   public static final JDBErrorCode PARAMETERMARKER_NOT_SET =
      new JDBErrorCode("PARAMETERMARKER_NOT_SET", "A parameter marker has no value");

   public static final JDBErrorCode PARSE_ERROR_UNEXPECTED_END =
      new JDBErrorCode("PARSE_ERROR_UNEXPECTED_END", "Parse error: unexpected end of text");

   public static final JDBErrorCode PARSE_ERROR_UNEXPECTED_TOKEN =
      new JDBErrorCode("PARSE_ERROR_UNEXPECTED_TOKEN", "Parse error: unexpected {0} at {1}");

   public static final JDBErrorCode PRIMARY_KEY_NOT_FETCHED_FOR_AS400BLOB =
      new JDBErrorCode("PRIMARY_KEY_NOT_FETCHED_FOR_AS400BLOB", "Primary key {0} of table {1} must be fetched to read its blob");

   public static final JDBErrorCode RESULT_SET_NOT_SCROLLABLE =
      new JDBErrorCode("RESULT_SET_NOT_SCROLLABLE", "The result set is not scrollable");

   public static final JDBErrorCode RESULT_SET_NOT_UPDATABLE =
      new JDBErrorCode("RESULT_SET_NOT_UPDATABLE", "The result set is not updatable");

   public static final JDBErrorCode RESULT_SET_TIMED_OUT =
      new JDBErrorCode("RESULT_SET_TIMED_OUT", "The result set timed out");

   public static final JDBErrorCode RETRYABLE_OPERATION_FAILED =
      new JDBErrorCode("RETRYABLE_OPERATION_FAILED", "The operation failed after its retries");

   public static final JDBErrorCode ROW_DATA_NO_LONGER_AVAILABLE =
      new JDBErrorCode("ROW_DATA_NO_LONGER_AVAILABLE", "The data of row {0} is no longer available");

   public static final JDBErrorCode RUNTIME_PROPERTY_IS_CONNECTION_ONLY =
      new JDBErrorCode("RUNTIME_PROPERTY_IS_CONNECTION_ONLY", "Property {0} can only be set on a connection");

   public static final JDBErrorCode RUNTIME_PROPERTY_IS_SYSTEM_ONLY =
      new JDBErrorCode("RUNTIME_PROPERTY_IS_SYSTEM_ONLY", "Property {0} can only be set for the system");

   public static final JDBErrorCode RUNTIME_PROPERTY_IS_THREAD_ONLY =
      new JDBErrorCode("RUNTIME_PROPERTY_IS_THREAD_ONLY", "Property {0} can only be set for a thread");

   /**
    * The property comes first in the values but last in the text: {0} is the property, {1} the
    * value and {2} a further detail printed in parentheses.
    */
   public static final JDBErrorCode RUNTIME_PROPERTY_NOT_VALID =
      new JDBErrorCode("RUNTIME_PROPERTY_NOT_VALID", "Value {1} ({2}) is not valid for property {0}");

   public static final JDBErrorCode SECURITY_ERROR =
      new JDBErrorCode("SECURITY_ERROR", "Security server error");

   /**
    * Like SECURITY_ERROR, but with two values: a status as {0} and a message as {1}.
    */
   public static final JDBErrorCode SECURITY_ERROR2 =
      new JDBErrorCode("SECURITY_ERROR2", "Security server error: status {0}, message {1}");

   public static final JDBErrorCode SERVICE_PUT_MULTIPLE_ROWS_EXIST =
      new JDBErrorCode("SERVICE_PUT_MULTIPLE_ROWS_EXIST", "Service {0} found more than one row for key {1}");

   public static final JDBErrorCode SIGNON_INFO_NOT_FOUND =
      new JDBErrorCode("SIGNON_INFO_NOT_FOUND", "The sign-on information could not be found");

   public static final JDBErrorCode SPEC_NOT_FOUND =
      new JDBErrorCode("SPEC_NOT_FOUND", "Spec not found: {0}");

   /**
    * The typed form of SPEC_NOT_FOUND, with the spec as {0} and its type as {1}.
    */
   public static final JDBErrorCode SPEC_NOT_FOUND_WITH_TYPE =
      new JDBErrorCode("SPEC_NOT_FOUND_WITH_TYPE", "Spec {0} of type {1} not found");

   public static final JDBErrorCode SQL_EXCEPTION_OCCURRED =
      new JDBErrorCode("SQL_EXCEPTION_OCCURRED", "SQL exception: {0}");

   public static final JDBErrorCode TABLE_NOT_SPECIFIED_IN_JDBFIELD =
      new JDBErrorCode("TABLE_NOT_SPECIFIED_IN_JDBFIELD", "Field {0} does not name its table");

   public static final JDBErrorCode TABLE_SPECS_PHYSICAL_TABLE_MISMATCH =
      new JDBErrorCode("TABLE_SPECS_PHYSICAL_TABLE_MISMATCH", "The specs of table {0} do not match the physical table in database {1}");

   public static final JDBErrorCode TEXT_SEARCH_ERROR =
      new JDBErrorCode("TEXT_SEARCH_ERROR", "Text search error: {0}");

   /**
    * This code and TRANSACTION_DUMP_FAILED both use {0} for where the transaction is dumped; the
    * dump failure adds the reason as {1}.
    */
   public static final JDBErrorCode TRANSACTION_COMMIT_FAILED =
      new JDBErrorCode("TRANSACTION_COMMIT_FAILED", "Transaction commit failed; the transaction was dumped to {0}");

   public static final JDBErrorCode TRANSACTION_DUMP_FAILED =
      new JDBErrorCode("TRANSACTION_DUMP_FAILED", "The transaction could not be dumped to {0}: {1}");

   public static final JDBErrorCode TRANSACTION_SET_TO_ROLLBACK_ONLY =
      new JDBErrorCode("TRANSACTION_SET_TO_ROLLBACK_ONLY", "The transaction is set to roll back only");

   public static final JDBErrorCode TRANSACTION_STATE_NOT_VALID =
      new JDBErrorCode("TRANSACTION_STATE_NOT_VALID", "The operation is not valid in the current transaction state");

   public static final JDBErrorCode TRANSACTION_TIMED_OUT =
      new JDBErrorCode("TRANSACTION_TIMED_OUT", "The transaction timed out");

   /**
    * {0} is the trigger output and {1} the item whose type it has to match.
    */
   public static final JDBErrorCode TRIGGER_OUTPUT_DATA_TYPE_MISMATCH =
      new JDBErrorCode("TRIGGER_OUTPUT_DATA_TYPE_MISMATCH", "Trigger output {0} does not match the type of {1}");

   public static final JDBErrorCode UPDATE_CURRENT_FIELDMAP_MISMATCH =
      new JDBErrorCode("UPDATE_CURRENT_FIELDMAP_MISMATCH", "Field {0} of the update does not match the result set");

   public static final JDBErrorCode USAGE_TRACKING =
      new JDBErrorCode("USAGE_TRACKING", "Usage tracking: {0}");

   public static final JDBErrorCode VALUE_NOT_VALID_FOR_FIELD =
      new JDBErrorCode("VALUE_NOT_VALID_FOR_FIELD", "Value {0} is not valid for field {1}");

   public static final JDBErrorCode WEBJITI_ERROR =
      new JDBErrorCode("WEBJITI_ERROR", "Spec {0} could not be generated: {1}");

   public static final JDBErrorCode WEBJITI_INITIALIZATION_ERROR =
      new JDBErrorCode("WEBJITI_INITIALIZATION_ERROR", "Spec generation could not be started: {0}");

   public static final JDBErrorCode WILDCARD_DELETE_NOT_VALID_FOR_SPECTYPE =
      new JDBErrorCode("WILDCARD_DELETE_NOT_VALID_FOR_SPECTYPE", "A wildcard delete is not valid for spec type {0}");

   public static final JDBErrorCode XMLLIST_ERROR =
      new JDBErrorCode("XMLLIST_ERROR", "XML list error: {0}");


   /**
    * super stores the name and message, then the new constant registers itself under that name. A
    * second constant given an existing name would replace the first in the map, and readResolve
    * would then return the later constant for both.
    */
   private JDBErrorCode(String name, String message) {
      super(name, message);
      sValues.put(name, this);
   }



   /**
    * Serialization calls this private method after reading a code, and the object it returns takes
    * the place of the one that was read.
    */
   private Object readResolve()
        throws ObjectStreamException {
      // A deserialized code is replaced by the shared constant of the same name, so codes can be
      // compared by identity on both sides of a remote call.
      Object o = sValues.get(getName());
      // A name that no constant here declares has no entry. Throwing InvalidClassException makes
      // the whole read fail rather than let a second, unregistered instance through.
      if (o == null)
         throw new InvalidClassException("JDBErrorCode");
      return o;
   }

}
