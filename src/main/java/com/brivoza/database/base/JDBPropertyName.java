package com.brivoza.database.base;

import com.brivoza.base.audit.AuditInfo;
import com.brivoza.base.install.PackageInfo;
import com.brivoza.base.util.CachedArrayMap;
import com.brivoza.mgmt.agent.Server;
import com.peoplesoft.pt.e1.ppm.api.IPSPerf;

import java.io.InvalidClassException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * This class holds the property names for JDBProperty. The values are
 * immutable.
 * 
 */
public final class JDBPropertyName implements Serializable
{
  /**
   * Shared by every Boolean property with restricted values; validate accepts only these two
   * objects.
   */
  private static final Object[] BOOLEAN_POSSIBLE_VALUES =
  {
    Boolean.TRUE,
    Boolean.FALSE
  };
  
  /**
   * Shared boxed defaults, handed out directly as default values.
   */
  private static final Object ZERO = new Integer(0);
  private static final Object NEGATIVE_ONE = new Integer(-1);

  /**
   * Registry keyed by the display name; every constructor adds itself, and readResolve and
   * getPropertyNames read from it.
   */
  private static CachedArrayMap sValues = new CachedArrayMap(new HashMap(), String.class, JDBPropertyName.class);

  // These properties are only available with the OCM
  private static Class REMOTE_TRAN_CONTEXT_CLASS = null;
  
  /**
   * Must run before EXTERNAL_REMOTE_TRAN_CONTEXT is built, since static initializers run in source
   * order and that constant takes this class as its value type.
   */
  static
  {
    try
    {
      // When the class is missing, REMOTE_TRAN_CONTEXT_CLASS stays null and the external property
      // gets a null value type, so validate on it returns false and getValueTypeString on it
      // throws NullPointerException.
      REMOTE_TRAN_CONTEXT_CLASS = Class.forName("com.brivoza.system.kernel.RemoteTranContext");
    }
    catch (ClassNotFoundException ex)
    {
      //OCM not on classpath
      System.out.println("RemoteTranContext not found");
    }
  }
  
  // property names

  /** 
   * Application Name property.
   */
  
  public static final JDBPropertyName APPLICATION_NAME = new JDBPropertyName("Application Name", "applicationName", String.class, null, false, null, true, false, false);
  /** 
   * AS400_Database_ASP property. The database asp index when connecting to IBM i or AS/400. This must be use an ASP value when using with DB2 C/S on AS/400 V3R1. 
   */
  
  public static final JDBPropertyName AS400_Database_ASP = new JDBPropertyName("AS400 Database ASP", "AS400DatabaseASP", String.class, null, false, null, false, true, false);
 
  
  /** 
   * AS400_PACKAGE property. The name of the base package used by JDBj on IBM i or AS/400. DB2/400 only. 
   */
  
  public static final JDBPropertyName AS400_PACKAGE = new JDBPropertyName("AS400 Package", "as400Package", String.class, null, false, "JDBj", false, true, false);
  /** 
   * AS400_PACKAGE_LIBRARY property. The library name for the package used by JDBj on IBM i or AS/400. DB2/400 only. 
   */
  
  public static final JDBPropertyName AS400_PACKAGE_LIBRARY = new JDBPropertyName("AS400 Package Library", "as400PackageLibrary", String.class, null, false, null, false, true, false);
  /** 
   * AS400_EXTENDED_DYNAMIC property. Used ONLY when connecting to IBM i or AS/400 V5R2 for extended dynamic SQL. Defaults to true. 
   */
  
  
  public static final JDBPropertyName AS400_EXTENDED_DYNAMIC = new JDBPropertyName("AS400 Extended Dynamic", "as400ExtendedDynamic", Boolean.class, BOOLEAN_POSSIBLE_VALUES, true, Boolean.TRUE, false, true, false);
  /** 
   * AS400_NATIVE_JDBC_DRIVER property. Used ONLY when connecting to IBM i or AS/400 V5R3 or later. Defaults to false. When set to false, a database connection will be established using the E1 Thin JDBC driver. When set to true, a database connection will be established using the native JDBC driver. The E1 Thin JDBC driver uses the DRDA protocol and connects directly to the QRWTLSTN IBM i server job. In order for the E1 Thin JDBC driver to connect to V5R3 or later, the AS/400 Database ASP property must be set to an ASP value. 
   */
  
  public static final JDBPropertyName AS400_NATIVE_JDBC_DRIVER = new JDBPropertyName("AS400 Native JDBC Driver", "as400NativeJDBCDriver", Boolean.class, BOOLEAN_POSSIBLE_VALUES, true, Boolean.FALSE, false, true, false);
 
  
  /** 
   * Auto Commit property. When true, JDBj automatically commits after each row retrieval, or when one or more updates were made to the database. It simulates the JDBC auto-commit behavior. 
   */
  
  public static final JDBPropertyName AUTO_COMMIT = new JDBPropertyName("Auto Commit", "autoCommit", Boolean.class, BOOLEAN_POSSIBLE_VALUES, true, Boolean.TRUE, true, false, false);
  
  /** 
   * CFR_AUDIT_INFO property. Property for storing the current audit info available only from Java agent application. The JDB Engine populates specified parts of the audit with the available information from JDB Engine and stores the audit on the UBE/E1Html InfoStructure for further processing by a UBE function. This should only be used if you specifically know when to set it. Using this property may cause unexpected errors in your UBEs that use it if it is not set before a request is made and cleared after. 
   */
  
  public static final JDBPropertyName CFR_AUDIT_INFO = new JDBPropertyName("CFR Audit Info", "cfrAuditInfo", AuditInfo.class, null, false, null, false, false, true);
  
  /** 
   * IPS_PERF_MON property. Property for storing JDBj data to be collected by the IPSPerfMon class. This is provided to allow the JDBj Engine to collect data and provide it for later IPSCollector processing. This should only be used if you specifically know when to set it. Using this property may cause unexpected errors in your UBEs that use it if it is not set before a request is made and cleared after. 
   */
  
  public static final JDBPropertyName IPS_PERF_MON = new JDBPropertyName("IPSPerfMon", "ipsPerfMon", IPSPerf.class, null, false, null, false, false, true);
  
  /** 
   * DISABLE_ORACLE_NCHAR_TRIMMING property. Disables support for right-trimming values returned from NCHAR and NVARCHAR2 fields. 
   */
  
  public static final JDBPropertyName DISABLE_ORACLE_NCHAR_TRIMMING = new JDBPropertyName("Disable Oracle Nchar Trimming", "disableOracleNcharTrimming", Boolean.class, BOOLEAN_POSSIBLE_VALUES, true, Boolean.FALSE, false, true, false);
  
  /** 
   * E1MENU_CACHE_PURGE property. Specifies how often, in milliseconds, the Menu Spec caches are reviewed for entries that are no longer in use AND whose time to live has expired.  The default is 600000 (10 minutes). Possible range is 300000 to 3600000.  If the value is outside of the range, then 10 minutes will be used. A value of 0 disables purging of the the Menu Spec caches.
This parameter should be set using the JAVA_OPTS variable prior to running any Java application.
For example, to set this to 5 minutes: 
	set JAVA_OPTS=-DE1MENU_CACHE_PURGE=300000 
This parameter only applies when JDBj performs as a client. 
   */
  
  public static final JDBPropertyName E1MENU_CACHE_PURGE = new JDBPropertyName("E1Menu Cache Purge", "e1MenuCachePurge", Integer.class, null, false, new Integer(600000), false, true, false);
  
  
  /** 
   * EXCLUSIVE_APPLICATION_SECURITY property. Controls the use of application security.  Operative values are "not set","enabled",and "disabled" which are used as follows: "not set": This is the default and indicates that application security is not set exclusive.  "enabled": This turns application security exclusive state on, activating it as the exclusive method to be used when evaluating user authorization.  It also activates user authentication through the JDECHAP.EASCH.  (E1-Enterprise Applications Security Server).  The purpose for this change is to initiate an implementation that will allow the site to disable JDE security, then enable security in one operation through EAS-CH. A method is provided in EASCH that will disable security, and will change the value of this property to "enabled" without interruption. "disabled": This setting is only used when Application Security has previously been "enabled", and the site administration wants to disable it. If you set the value to "disabled", the status is permanently changed, and it cannot be turned back on without changing the value of ExclusiveApplicationSecurity again to "enabled".
 
JDBj, JDEDB09, and the Server Manager attempt to load this property from the jde.ini file.  Note that it is recommended that this property is not set and instead use the existing E1 security data-dictionary spec entries to enable/disable security.  The use of this property is only for experts who understand the full implication of security.  It will make the existing security spec keys (F00950, F0092 and F0922) irrelevant, which is only required in a fully tested production environment where security will be used.
When using Java System properties at the command line, using this is done as follows:
	set JAVA_OPTS=-DExclusiveApplicationSecurity="enabled"
All known application of security is restricted by this setting. 
   */
  
  public static final JDBPropertyName EXCLUSIVE_APPLICATION_SECURITY = new JDBPropertyName("Exclusive Application Security", "exclusiveApplicationSecurity", String.class, new String[]{"not set","enabled","disabled"}, true, "not set", true, false, false);
  
  
  /** 
   * EXTERNAL_REMOTE_TRAN_CONTEXT property. This property causes JDBj to use an external RemoteTranContext rather than creating its own. Expected is simply an object, in practice it is an instance of com.brivoza.system.kernel.RemoteTranContext obtained: - from an internal proxy to an ORM request, - through a cast from a previous JDBj call through JDBConnection.getProperty(JDBPropertyName.EXTERNAL_REMOTE_TRAN_CONTEXT), - or through using an explicit cast to Server to get the instance. Server uses TaskWorker.execute(). 
   */
  
  public static final JDBPropertyName EXTERNAL_REMOTE_TRAN_CONTEXT = new JDBPropertyName("External Remote Tran Context", "externalRemoteTranContext", REMOTE_TRAN_CONTEXT_CLASS, null, false, null, true, false, false);
  
  /** 
   * FORCE_SINGLE_DATA_SOURCE property. Forces JDBj to use only a single connection to every data source when more than one data source is associated with a single cluster. This is useful when multiple data sources on a cluster exist as environments to a single E1 system, since suppression of this property may introduce locking issues that are not present in E1. 
   */
  
  public static final JDBPropertyName FORCE_SINGLE_DATA_SOURCE = new JDBPropertyName("Force Single Data Source", "forceSingleDataSource", Boolean.class, BOOLEAN_POSSIBLE_VALUES, true, Boolean.FALSE, false, false, false);
  
  /** 
   * Sets the query timeout value, in milliseconds, that will be used when running the delete operations through the SQLJDBConnection, when not in a transaction. Defaults to 10000 (10 seconds). If set, it must be greater than 0. Only supported on Microsoft SQL Server databases. 
   */
  
  public static final JDBPropertyName MS_SQL_QUERY_TIMEOUT = new JDBPropertyName("MS SQL Query Timeout", "msSQLQueryTimeout", Integer.class, null, false, new Integer(10000), false, true, false);
  /** 
   * Attempts to run the delete operation and drop table operation including retries before reporting the error to the client. Defaults to 3 attempts. If set, it must be greater than 0. Only supported on Microsoft SQL Server databases. 
   */
  
  public static final JDBPropertyName MS_SQL_QUERY_ATTEMPTS = new JDBPropertyName("MS SQL Query Attempts", "msSQLQueryAttempts", Integer.class, null, false, new Integer(3), false, true, false);
  
  
  /** 
   * NO_WHERE_PAREN property. Controls whether or not parenthesis are automatically added by the WhereClause class. 
   */
  
  public static final JDBPropertyName NO_WHERE_PAREN = new JDBPropertyName("No Where Paren", "noWhereParen", Boolean.class, BOOLEAN_POSSIBLE_VALUES, true, Boolean.FALSE, true, false, false);
  /** 
   * OCM_CACHE_PURGE property. Specifies how often, in milliseconds, an OCMCluster should be purged.  The default is 600000 (10 minutes). Possible range is 300000 to 3600000.  If the value is outside of the range, then 10 minutes will be used. A value of 0 disables purging of the OCMClusters.
This parameter should be set using the JAVA_OPTS variable prior to running any Java application.
For example, to set this to 5 minutes: 
	set JAVA_OPTS=-DOCM_CACHE_PURGE=300000 
This parameter only applies when JDBj performs as a client. 
   */
  
  public static final JDBPropertyName OCM_CACHE_PURGE = new JDBPropertyName("OCM Cache Purge", "ocmCachePurge", Integer.class, null, false, new Integer(600000), false, true, false);
  /** 
   * PARALLEL_APP_GENS property. Sets the number of app generations allowed to happen in parallel. 
   */
  
  public static final JDBPropertyName PARALLEL_APP_GENS = new JDBPropertyName("Parallel Application Generations", "ParallelAppGens", Integer.class, null, false, new Integer(10), false, true, false);
  /** 
   * Personal spec versions property.  When true, personal spec versions will be used.  Personal spec versions allow a specific user, role, or environment to have modified specification versions. Defaults to false. NOTE:  Client admin users should consider using JDBj Parm: cs_database { override } instead.  syntax: override_key {"string override value, optional quotes"} [ { specification_name : specification_type : specification_version } , ... ] The above syntax would be entered as one line, wrapped here for clarity. Examples: cs_database { personalSpecVersions : Y } cs_database { personalSpecVersions : N } cs_database { personalSpecVersions : Y [ { [spec_name] : [spec_type] : [spec_version] } ] } For example, override personal spec versions with PY910: cs_database { personalSpecVersions : Y [ { PY910 : E : PY910 } ] } NOTE:  This option is only valid when using Personalization or JD Edwards One. 
   */
  
  public static final JDBPropertyName PERSONAL_SPEC_VERSIONS = new JDBPropertyName("Personal Spec Versions", "personalSpecVersions", Boolean.class, BOOLEAN_POSSIBLE_VALUES, true, Boolean.FALSE, false, true, false);
  /** 
   * RESULT_SET_SCROLLABLE property. JDBj will make JDBc connections to use only scrollable result sets if this property is set to true. 
   */
  
  public static final JDBPropertyName RESULT_SET_SCROLLABLE = new JDBPropertyName("Result Set Scrollable", "resultSetScrollable", Boolean.class, BOOLEAN_POSSIBLE_VALUES, true, Boolean.FALSE, true, false, false);
  /** 
   * RESULT_SET_TIMEOUT property. Provides a timeout in milliseconds for how long a remote call will wait for a result set data element to come back from the client.  This is used when data is being sent to a client and is designed primarily with batch processes handling large volumes with UBE processing in mind.  For example if data is being streamed to a client and the client is unavailable, time has already been scheduled to this connection.  This has the potential to cause the DBAM to hang under certain conditions and having a timeout allows the connection to be dropped and the work redistributed rather than having the connection hang. This parameter is only available to be set as a JDBj Java system property and that this works off of the DBAM PID (attribute_1 of the DBAM). 
   */
  
  public static final JDBPropertyName RESULT_SET_TIMEOUT = new JDBPropertyName("Result Set Timeout", "resultSetTimeout", Integer.class, null, false, new Integer(60000), false, false, false);
  /** 
   * RESULT_SET_UPDATABLE property. JDBj will make JDBc connections to use only updatable result sets if this property is set to true. 
   */
  
  public static final JDBPropertyName RESULT_SET_UPDATABLE = new JDBPropertyName("Result Set Updatable", "resultSetUpdatable", Boolean.class, BOOLEAN_POSSIBLE_VALUES, true, Boolean.FALSE, true, false, false);
  /** 
   * RETRY_INTERVAL property. Enables retry logic on JDBConnect for connection failures. The RetryInterval is time in minutes between retries and defaults to 0. 
   */
  
  public static final JDBPropertyName RETRY_INTERVAL = new JDBPropertyName("Retry Interval", "retryInterval", Integer.class, null, false, ZERO, false, false, false);
  /** 
   * RETRY_MAXIMUM property. Enables retry logic on JDBConnect for connection failures. The RetryMaximum is the number of times to make a failed connection before returning an error, defaults to 5. Note: A value of 0 (zero) is infinite. 
   */
  
  public static final JDBPropertyName RETRY_MAXIMUM = new JDBPropertyName("Retry Maximum", "retryMaximum", Integer.class, null, false, new Integer(5), false, false, false);

  /** 
   * RUN_SCOPE_ID property. Defines the E1 version of JDE Suite products that JDBj will use, and holds this information for future JDBj requests to use. This value is used by JDBConnection and then ultimately retrieved by RunScopeObject so that the correct JDE Suite version is run during transactions. See RunScopeObject for more information. 
   */
  
  public static final JDBPropertyName RUN_SCOPE_ID = new JDBPropertyName("Run Scope ID", "runScopeID", Integer.class, null, false, new Integer(0), false, false, true);

  /** 
   * SECURITY_CACHE_PURGE property. Specifies how often, in milliseconds, the security table caches are reviewed for entries that are no longer in use AND whose time to live has expired.  The default is 600000 (10 minutes). Possible range is 300000 to 3600000.  If the value is outside of the range, then 10 minutes will be used. A value of 0 disables purging of the Security Caches.
This parameter should be set using the JAVA_OPTS variable prior to running any Java application.
For example, to set this to 5 minutes: 
	set JAVA_OPTS=-DSECURITY_CACHE_PURGE=300000 
This parameter only applies when JDBj performs as a client. 
   */
  
  public static final JDBPropertyName SECURITY_CACHE_PURGE = new JDBPropertyName("Security Cache Purge", "securityCachePurge", Integer.class, null, false, new Integer(600000), false, true, false);
  /** 
   * SERVICE_CACHE_PURGE property. Specifies how often, in milliseconds, the service table caches are reviewed for entries that are no longer in use AND whose time to live has expired.  The default is 600000 (10 minutes). Possible range is 300000 to 3600000.  If the value is outside of the range, then 10 minutes will be used. A value of 0 disables purging of the Service Caches.
This parameter should be set using the JAVA_OPTS variable prior to running any Java application.
For example, to set this to 5 minutes: 
	set JAVA_OPTS=-DSERVICE_CACHE_PURGE=300000 
This parameter only applies when JDBj performs as a client. 
   */
  
  public static final JDBPropertyName SERVICE_CACHE_PURGE = new JDBPropertyName("Service Cache Purge", "serviceCachePurge", Integer.class, null, false, new Integer(600000), false, true, false);
  /** 
   * SPEC_CACHE_PURGE property. Specifies how often, in milliseconds, the spec caches are reviewed for entries that are no longer in use AND whose time to live has expired.  The default is 600000 (10 minutes). Possible range is 300000 to 3600000.  If the value is outside of the range, then 10 minutes will be used. A value of 0 disables purging of the Spec Caches. 
This parameter should be set using the JAVA_OPTS variable prior to running any Java application. 
For example, to set this to 5 minutes: 
	set JAVA_OPTS=-DSPEC_CACHE_PURGE=300000 
This parameter only applies when JDBj performs as a client. 
   */
  
  public static final JDBPropertyName SPEC_CACHE_PURGE = new JDBPropertyName("Spec Cache Purge", "specCachePurge", Integer.class, null, false, new Integer(600000), false, true, false);
  /** 
   * SPEC_CONSISTENCY_CHECK property. If set to "full", the consistency check of version to the corresponding PC or App spec is carried out each time a call is made to JDBj.  Each time, JDBj will retrieve the version's corresponding PC or App spec and ensure that the version is in sync. If set to "minimal", the appropriate PC or App specs will be read into memory during a regenerate, and the consistency check will check for the PC or App spec in the local JDBj spec cache. The GBL table is inspected prior to any Runtime cache lookup and the GBLCHKSUM for the APP or PC is compared to that of the cached PC or APP spec. If set to "none", no services spec consistency checks will be made.  To achieve maximum performance, use "none". 
This parameter should be set using the JAVA_OPTS variable prior to running any Java application.
For example, to set this to "none": 
	set JAVA_OPTS=-DSPEC_CONSISTENCY_CHECK="none" 
This parameter only applies when JDBj performs as a client. 
   */
  
  public static final JDBPropertyName SPEC_CONSISTENCY_CHECK = new JDBPropertyName("Spec Consistency Check", "specConsistencyCheck", String.class, new String[]{"full","minimal","none"}, true, "minimal", false, false, false);
  /** 
   * AUTO_DETECT_PACKAGE property. When creating a connection, JDBj normally tries to determine if the data source is E1 on IBM i or AS/400, and if so, what exact OS version or release that it is. If determined to be a pre-V5R2 E1 OS, JDBj assumes that the E1 Base package is in the default library and creates or gains access to the base package objects in the default library. To insure the package naming convention of E1 OS 5.2 or later is used, set this property to "false" along with the desired AS400_PACKAGE_LIBRARY and AS400_PACKAGE names. 
   */
  
  public static final JDBPropertyName AUTO_DETECT_PACKAGE = new JDBPropertyName("Auto Detect Package", "autoDetectPackage", Boolean.class, BOOLEAN_POSSIBLE_VALUES, true, Boolean.TRUE, false, true, false);
  /** 
   * TRANSACTION_ISOLATION property. Specifies the JDBC transaction isolation level that will be used with sessions that support the JDBC transaction isolation level.  An example is the JDBCConnection object.  Sessions that do not support the isolation level will ignore the property. Defaults to "default". If explicitly set for JDBj as a client, then the database hints will be turned off and the specified isolation level will be used for the session. NOTE:  Client admin users should consider using JDBj Parm: cs_database { override } instead.  syntax: override_key {"string override value, optional quotes"} [ { specification_name : specification_type : specification_version } , ... ] The above syntax would be entered as one line, wrapped here for clarity. Examples: cs_database { transactionIsolation : default } cs_database { transactionIsolation : none } cs_database { transactionIsolation : "read uncommitted" [{ table1: T : 1.2, table2 : T : 4.0 }] } cs_database { transactionIsolation : "read committed" [{ spec_name1: spec_type1 : spec_version1, spec_name2: spec_type2: spec_version2 }] } cs_database { transactionIsolation : "repeatable read" } cs_database { transactionIsolation : serializable } 
   */
  
  public static final JDBPropertyName TRANSACTION_ISOLATION = new JDBPropertyName("Transaction Isolation", "transactionIsolation", String.class, new String[]{"default","none","read uncommitted","read committed","repeatable read","serializable"}, true, "default", false, false, false);
  /** 
   * Sets the transaction timeout, in milliseconds, on the JDBTransaction. Defaults to 120000 (2 minutes). Must be provided during construction to the same unit of work in order to take effect. Once started, the connection uses the first timeout supplied. 
   */
  
  public static final JDBPropertyName TRANSACTION_TIMEOUT = new JDBPropertyName("Transaction Timeout", "transactionTimeout", Integer.class, null, false, new Integer(120000), false, false, false);
  /** 
   * TRIGGER_AUTO_FETCH property. Denotes how JDBj will auto-fetch table trigger data.  NOTE:  Client admin users should consider using JDBj Parm: cs_database { override } instead.  syntax: override_key {"string override value, optional quotes"} [ { specification_name : specification_type : specification_version } , ... ] The above syntax would be entered as one line, wrapped here for clarity. Examples: cs_database { triggerAutoFetch : all } cs_database { triggerAutoFetch : none } cs_database { triggerAutoFetch : single [{ table1: T : 1.2, table2 : T : 4.0 }] } cs_database { triggerAutoFetch : all [{ spec_name1: spec_type1 : spec_version1, spec_name2: spec_type2: spec_version2 }] } 
   */
  
  public static final JDBPropertyName TRIGGER_AUTO_FETCH = new JDBPropertyName("Trigger Auto Fetch", "triggerAutoFetch", String.class, new String[]{"none","single","all"}, true, "none", false, false, false);
  /** 
   * UPDATABLE_RESULT_SET_TIMEOUT property. Provides a timeout in milliseconds for how long a remote call, specifically a select of an updatable cursor, will wait for database results to come back from the client.  This is used when data is being sent to a client and is designed primarily with batch processes handling large volumes with UBE processing in mind.  For example if data is being streamed to a client and the client is unavailable, time has already been scheduled to this connection.  This has the potential to cause the DBAM to hang under certain conditions and having a timeout allows the connection to be dropped and the work redistributed rather than having the connection hang. Default is -1, which means there is no timeout. This parameter is only available to be set as a JDBj Java system property and that this works off of the DBAM PID (attribute_1 of the DBAM). For example: C:&gt;set JAVA_OPTS=-DUPDATABLE_RESULT_SET_TIMEOUT=120000 This will set the timeout to be two minutes (120 seconds). Please note that this counter starts when the JDBConnection.execute method is called for an updatable result set.  Subsequent results fetched from that update cursor/result set will reset this timer.  If an update using an update cursor is called, then the timer for this JDBConnection is reset to -1. This property was added to deal with the extreme use case of large updates resulting in a select of an updatable cursor for update. This causes a transaction and record locks until the commit. If during this operation data is being streamed, and the client goes down, the result would be no updates and the records remained locked. Setting this property will handle this extreme use case, but will reduce the ability to do large updates, that later result in deadlocks. Sample scenario: a) client starts large update operation. b) DB2 result set returns selected result set data. c) JDBj is streaming data to the client. d) Somehow the client goes offline. e) JDBj is now waiting for the client to return. f) If the db2 hosting platform has a 15 minute update lock timeout then the client is rendered useless for 15 minutes because specs are locked data is locked. 
   */
  
  public static final JDBPropertyName UPDATABLE_RESULT_SET_TIMEOUT = new JDBPropertyName("Updatable Result Set Timeout", "updatableResultSetTimeout", Integer.class, null, false, NEGATIVE_ONE, false, false, false);
  /** 
   * Usage Execution Threshold property. Denotes how long a JDBC request is allowed to execute, in milliseconds, before JDBj reports a threshold violation. The default is 5000 (5 seconds); the range is 0 to 2147483647. If set to 0, then threshold checking for this property is disabled. 
   */
  
  public static final JDBPropertyName USAGE_EXECUTION_THRESHOLD = new JDBPropertyName("Usage Execution Threshold", "usageExecutionThreshold", Integer.class, null, false, new Integer(5000), false, false, false);
  /** 
   * Usage Fetch Size Threshold property. Denotes the maximum amount of records that is allowed to be fetched from a select statement. The default is 500; the range is 0 to 2147483647. If set to 0, then threshold checking for this property is disabled. 
   */
  
  public static final JDBPropertyName USAGE_FETCH_SIZE_THRESHOLD = new JDBPropertyName("Usage Fetch Size Threshold", "usageFetchSizeThreshold", Integer.class, null, false, new Integer(500), false, false, false);
  /** 
   * Usage Result Set Open Threshold property. Denotes the maximum amount of time a result set is allowed to be open, in milliseconds. The default is 60000 (1 minute); the range is 0 to 2147483647. If set to 0, then threshold checking for this property is disabled. 
   */
  
  public static final JDBPropertyName USAGE_RESULT_SET_OPEN_THRESHOLD = new JDBPropertyName("Usage Result Set Open Threshold", "usageResultSetOpenThreshold", Integer.class, null, false, new Integer(60000), false, false, false);
  /** 
   * Usage Tracking property. Denotes if JDBj will provide usage tracking feedback to the developer. The default is false. 
   */
  
  public static final JDBPropertyName USAGE_TRACKING = new JDBPropertyName("Usage Tracking", "usageTracking", Boolean.class, BOOLEAN_POSSIBLE_VALUES, true, Boolean.FALSE, false, false, false);
  /** 
   * Usage Unused Fetched Fields property. If this property is set to true, then the JDBRequest objects will track the fields that are fetched, but not used in further processing.  When the Request Object is closed, depending on the setting of the USAGE_TRACKING_OUTPUT property, JDBj reports the unused fields.  This property does not track all fields that are interactively fetched.  These are not tracked. The default setting is false. 
   */
  
  public static final JDBPropertyName USAGE_UNUSED_FETCHED_FIELDS = new JDBPropertyName("Usage Unused Fetched Fields", "usageUnusedFetchedFields", Boolean.class, BOOLEAN_POSSIBLE_VALUES, true, Boolean.FALSE, false, false, false);
  /** 
   * Usage Tracking Output property. Denotes where the usage tracking output will be sent. Default is "log"; "log" will show the output in the trace log, and "exception" will throw an exception. If USAGE_TRACKING is disabled, then this property has no effect. 
   */
  
  public static final JDBPropertyName USAGE_TRACKING_OUTPUT = new JDBPropertyName("Usage Tracking Output", "usageTrackingOutput", String.class, new String[]{"log","exception"}, true, "log", false, false, false);
  /** 
   * Usage Transaction Active Threshold property. Denotes how long of an inactive transaction while having an open cursor is allowed to be alive, in milliseconds, before threshold messaging occurs. The default is 120000 (2 minutes); the range is 0 to 2147483647. If set to 0, then threshold checking for this property is disabled. 
   */
  
  public static final JDBPropertyName USAGE_TRANSACTION_ACTIVE_THRESHOLD = new JDBPropertyName("Usage Transaction Active Threshold", "usageTransactionActiveThreshold", Integer.class, null, false, new Integer(120000), false, false, false);
  /** 
   * Informs JDBJ to verify that the java object matches the server object. The default is off or false. This field is not delivered by the data dictionary. 
   */
  
  public static final JDBPropertyName DATA_VERIFICATION = new JDBPropertyName("Data Verification", "dataVerification", Boolean.class, BOOLEAN_POSSIBLE_VALUES, false, Boolean.FALSE, false, false, false);
  /** 
   * PACKAGE_INFO property. Holds information about the current package. 
   */
  
  public static final JDBPropertyName PACKAGE_INFO = new JDBPropertyName("Package Info", "packageInfo", PackageInfo.class, null, false, null, true, false, false);
  /** 
   * MAXIMUM_XML_LIST_RESULTS property. Specifies the maximum number of list results allowed from a database access for an individual action when constructing an InfoStructure with XML in it.  The default is 300. The range is 0 (no list results) to 2147483647. 
   */
  
  public static final JDBPropertyName MAXIMUM_XML_LIST_RESULTS = new JDBPropertyName("Maximum XML List Results", "maximumXMLListResults", Integer.class, null, false, new Integer(300), false, false, false);
  /** 
   * JDBC_COLUMN_SECURITY property. When true, JDBj automatically constructs SQL statements that are column aware, limiting the data sent to values requested. When false, all columns are loaded by default. Defaults to false. 
   */
  
  public static final JDBPropertyName JDBC_COLUMN_SECURITY = new JDBPropertyName("JDBC Column Security", "jdbcColumnSecurity", Boolean.class, BOOLEAN_POSSIBLE_VALUES, true, Boolean.FALSE, true, false, false);
  /** 
   * ENABLE_DATA_PRIVACY_SKIP_RECORD property. When true, data privacy at the record level will be applied to all records in a select or fetch request.  When false, data privacy will be executed on records only when designated data columns are present in the record's table.  Defaults to false. 
   */
  
  public static final JDBPropertyName ENABLE_DATA_PRIVACY_SKIP_RECORD = new JDBPropertyName("Enable Data Privacy Skip Record", "enableDataPrivacySkipRecord", Boolean.class, BOOLEAN_POSSIBLE_VALUES, true, Boolean.FALSE, false, false, false);
 
  // instance variables

  private final String mAsString;
  /**
   * Key used when registering the runtime metric, separate from the display name used for lookup.
   */
  private final String mConfigKey; 
  private final Object mDefaultValue;
  /**
   * May be null for unrestricted properties; getPossibleValues returns it as is.
   */
  private final Object[] mPossibleValues;
  /**
   * Never null, so validate can test membership without a null check.
   */
  private final Set mPossibleValuesAsSet;
  /**
   * When false, validate checks only the type and ignores any possible values.
   */
  private final boolean mRestricted;
  private final boolean mConnectionOnly;
  private final boolean mSystemOnly;
  private final boolean mThreadOnly;
  private final Class mValueType;
  
  /**
   * Private, so the instances declared here are the only ones; each display name must be unique,
   * since a second entry under the same name would replace the first in sValues.
   */
  private JDBPropertyName(String thisString, String thisConfigKey, Class valueType, Object[] possible_values, boolean restricted, Object defaultValue, boolean connectionOnly, boolean systemOnly, boolean threadOnly)
  {
    mAsString = thisString;
    mConfigKey = thisConfigKey;
    mValueType = valueType;
    mPossibleValues = possible_values;
    mRestricted = restricted;
    mDefaultValue = defaultValue;
    mConnectionOnly = connectionOnly;
    mSystemOnly = systemOnly;
    mThreadOnly = threadOnly;
    
    if (mPossibleValues != null)
    {
      // Membership uses equals, so a restricted String property accepts any equal string, not only
      // the listed instance.
      mPossibleValuesAsSet = new HashSet(Arrays.asList(mPossibleValues));
    }
    else
    {
      mPossibleValuesAsSet = new HashSet();
    }

    Hashtable argMap = new Hashtable();
    argMap.put("propertyName", mConfigKey);
    Server s = null;
    // The server is looked up only when jde.home is set; otherwise no metric is registered.
    if (System.getProperty("jde.home") != null)
    {
      //JDB code should only be run on the server side if it's an E1 server! 
      //running this on the client/applet/mobile side will try to create a connection and fail
      s = Server.getServer();
    }
    if (s != null)
    {
      // Passes this before construction has finished; all fields are assigned above, so everything
      // read here is already set.
      s.registerRuntimeMetric(this, argMap, "jdbj_property_name");
    }
    
    // Registration is last, after every field is assigned, so a lookup never returns a half-built
    // instance.
    sValues.put(mAsString, this);
  }
  
  public Object getDefaultValue()
  {
    return mDefaultValue;
  }
  
  public String getConfigKey()
  {
    return mConfigKey;
  }

  public Object[] getPossibleValues()
  {
    return mPossibleValues;
  }
  
  public boolean isConnectionOnly()
  {
    return mConnectionOnly;
  }
  
  public boolean isRestricted()
  {
    return mRestricted;
  }
  
  public boolean isSystemOnly()
  {
    return mSystemOnly;
  }
  
  public boolean isThreadOnly()
  {
    return mThreadOnly;
  }
  
  /**
   * Gets the property names as an array of JDBPropertyName.
   * 
   * @return The property names as an array of JDBPropertyName.
   */
  public static JDBPropertyName[] getPropertyNames()
  {
    // The array comes from the cache keyed by name and holds every property built so far.
    return (JDBPropertyName[])sValues.getCachedValueArray();
  }
  
  /**
   * Gets the value type of this property (String, AuditInfo, etc).
   * 
   * @return The type of this property's value represented as a class.
   */
  public Class getValueType()
  {
    return mValueType;
  }
  
  /**
   * Gets a value type string for this property (String, AuditInfo, etc).
   * The primary use for this method is for DBAM.
   * 
   * @return The value type of this property represented as a string.
   */
  public String getValueTypeString()
  {
    // Throws NullPointerException when the value type is null, which happens for the external
    // context property without its class.
    return mValueType.getName();
  }
  
  /**
    Use readResolve() to substitute yourself with another object, in this case,
    prevent creation of more than one instance and resolve to the one we maintain.
  */ 
  private Object readResolve() throws ObjectStreamException
  {
    // Maps a deserialized copy back to the registered instance with the same name, so properties
    // can be compared with ==.
    Object option = sValues.get(mAsString);
    // A name not registered in this JVM cannot be resolved, so deserialization fails.
    if (option == null)
      throw new InvalidClassException("JDBPropertyName");

    return option;
  }
  
  /**
   * Gets a string representation of this object.
   * 
   * @return A string representation of this object.
   */
  public String toString()
  {
    return mAsString;
  }
  
  /**
   * Gets the name of this property.
   * 
   * @return The name of this property.
   */
  public String getName()
  {
    return mAsString;
  }
  
  /**
   * Validate that an object is a valid value for a property.
   * 
   * @param value The object to validate.
   * @return <code>true</code> if the object is a valid value for the
   *         property; <code>false</code> otherwise.
   */
  public boolean validate(Object value)
  {
    // Null is never valid, not even for properties whose default is null.
    if (value == null)
    {
      return false;
    }
    
    // check type
    if (mValueType == null || !mValueType.isAssignableFrom(value.getClass()))
    {
      return false;
    }
    
    // check possible values
    if (!mRestricted)
    {
      // no possible values
      return true;
    }

    // Compared with equals through the set.
    if (mPossibleValuesAsSet.contains(value))
    {
      return true;
    }
    
    return false;
  }
}
