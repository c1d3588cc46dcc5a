/*
 * Authenticates a user against the F98OWSEC table of a security database and changes that user's
 * stored password. The security database is located through an F98611 row of the OCM data source.
 * The package-private constructor reads the OCM source, the security credentials and the retry
 * settings from a SecurityServerDBContext into static fields, then resolves the security source;
 * install keeps one shared instance. login and changePassword both go through processUserSecurity,
 * which checks the user's first row, updates the retry or password columns, and adds each row's
 * F98OWPU password. It also collects the rows of the user's roles and wraps everything in a
 * SecurityServerDBResponse. Every method reads the static state, so the constructor must have run
 * first. The LDAP and token methods only log and throw.
 */
package com.brivoza.system.security.db;

import com.brivoza.base.datatypes.SqlDate;
import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.database.base.JDBComparisonOp;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBFieldAssignment;
import com.brivoza.database.base.JDBFieldComparison;
import com.brivoza.database.base.JDBFieldMap;
import com.brivoza.database.base.JDBKeySelection;
import com.brivoza.database.base.JDBResultSet;
import com.brivoza.database.base.JDBSortDirection;
import com.brivoza.database.base.JDBSortField;
import com.brivoza.database.base.JDBTable;
import com.brivoza.database.jdb.JDBStandalone;
import com.brivoza.database.services.bootstrap.JDBBootstrapSpecMap;
import com.brivoza.database.services.role.RoleInformation;
import com.brivoza.database.services.role.RoleLookup;
import com.brivoza.services.objectlookup.BaseDatabaseDataSource;
import com.brivoza.services.objectlookup.DatabaseDataSource;
import com.brivoza.services.objectlookup.DatabaseType;
import com.brivoza.system.lib.DataConverter;
import com.brivoza.system.security.SecurityServer;
import com.brivoza.system.security.SecurityServerException;
import com.brivoza.system.security.SecurityServerLoginContext;
import com.brivoza.system.security.SecurityServerResponse;
import com.brivoza.system.security.SecurityToken;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Default implementation of the SecurityServer interface which reads the
 * security information from the F98OWSEC table of the security data source.
 */

public class SecurityServerDBImpl implements SecurityServer {

	/**
	 * Shared by every instance; only used for severe, warning and debug messages.
	 */
	private static E1Logger sE1Logger = JdeLog.getE1Logger(SecurityServerDBImpl.class.getName());

	/**
	 * Set by the constructor and read later for the stand-alone flag and the role environment, so
	 * it holds the context of the most recently constructed instance.
	 */
	static SecurityServerDBContext ssContext = null;
	/**
	 * The single instance handed out by install and used by InteropLogin.
	 */
	static SecurityServerDBImpl securityServer = null;

	static DatabaseDataSource ocmDataSource = null;
	/**
	 * Stays null when the F98611 lookup fails or finds no row; processUserSecurity then throws and
	 * getDataRequested returns null.
	 */
	static DatabaseDataSource securityDataSource = null;
	/**
	 * Refers to the connection most recently opened by processUserSecurity for the user lookup.
	 */
	JDBDatabaseAccess secconnection = null;

	static int numConnectionRetry = 0;
	/**
	 * Passed to processUserSecurity as its retry interval, with a retry number of 0.
	 */
	static int numRetryInterval = 0;
	/**
	 * Credentials used for every connection to the OCM and security data sources, except in
	 * getDataRequested, which takes its own.
	 */
	private static String secUser = null;
	private static String secPwd = null;

	/**
	 * Only the first call builds an instance; later calls log a warning and return the existing
	 * one, so their context is ignored. The constructors also assign the static fields, so
	 * creating an instance outside install replaces the shared state.
	 */
	protected static SecurityServerDBImpl install(Hashtable context) {
		if (securityServer == null) {
			securityServer = new SecurityServerDBImpl(context);

		} else {
			sE1Logger.warn(LogUtils.SYS_JAS, "SecurityServer already exists, no override allowed",
					null, null, null);
		}
		return securityServer;
	}

	SecurityServerDBImpl(Hashtable context) {
		// A null table yields a default SecurityServerDBContext instead of one built from the
		// entries.
		this(context == null ? new SecurityServerDBContext() : new SecurityServerDBContext(context));
	}

	SecurityServerDBImpl(SecurityServerDBContext context) {
		// The context is stored before the try, so it is kept even when the data source lookup
		// below fails.
		ssContext = context;
		// do necessary initialization after assigning SecurityServerContext object
		try {
			// The OCM source and the credentials must be read before getSecurityDataSource, which
			// connects to that source with them. Any failure is logged and leaves
			// securityDataSource at its previous value.
			ocmDataSource = ssContext.getOCMDataSource();
			secUser = ssContext.getSecurityUser();
			secPwd = ssContext.getSecurityPassword();
			numConnectionRetry = ssContext.getConnRetryNum();
			numRetryInterval = ssContext.getConnRetryInterval();
			String securityDataSourceName = ssContext.getSecurityDatasource();
			securityDataSource = getSecurityDataSource(ocmDataSource, secUser, secPwd, securityDataSourceName);
		} catch (Exception e) {
			sE1Logger.severe(LogUtils.SYS_KERNEL,
					"trying installing SecurityServerDBImpl ", null, null, e);
		}
	}

	/**
	 * @see com.brivoza.system.security.SecurityServer#login
	 */

	public SecurityServerResponse login(byte accessType, String username,
			String password) 
            throws SecurityServerException
	{
		try {
			// Any exception, including SecurityServerException for a missing data source, is
			// logged and turned into a null result, which InteropLogin checks for.
			return processUserSecurity(575, accessType, username, password, null);
		} catch (Exception ex) {
			sE1Logger.severe(LogUtils.SYS_KERNEL,
					"Error occured while processing user security "+ ex.getMessage(),
					null, null, ex);
		}
		return null;
	}

	/**
	 * The secUser and secPwd parameters hide the static fields, so this connection uses the
	 * caller's credentials. Only the first F98OWSEC row for the user is read. Null is returned
	 * when there is no row, no security data source, or a JDBException. The connection is closed
	 * in the finally block on every path after a successful connect.
	 */
	public String getDataRequested(String username, String secUser, String secPwd) {
		JDBTable table;
		JDBFieldMap map = null;
		if (securityDataSource != null) {
			JDBDatabaseAccess conn = null;
			try {
				conn = JDBStandalone.connect(secUser, secPwd,
						securityDataSource);
				table = new JDBTable("F98OWSEC");
				JDBFieldComparison fieldComparison;
				fieldComparison = new JDBFieldComparison("SCUSER",
						JDBComparisonOp.EQ, username);
				JDBResultSet recordSet = conn.select(table, fieldComparison,
						null);
				map = recordSet.fetchNext();
				if (map == null) {
					return null;
				} else {
					return getSecurityRecord(map, securityDataSource)
							.getOneWorldPassword();
				}
			} catch (JDBException e) {
				sE1Logger.severe(LogUtils.SYS_KERNEL,
						"Database occured while retrieving the user password"+ e.getMessage(),
						null, null, e);
				return null;
			} finally {
				if (conn != null) {
					try {
						conn.close();
					} catch (Exception closeEx) {
						sE1Logger.severe(LogUtils.SYS_JAS, "Error while closing connection",
								null, null, closeEx);
					}
				}
			}

		} else {
			sE1Logger.severe(LogUtils.SYS_KERNEL,
					"securityDataSource cannot be null", null, null,
					null);
			return null;
		}

	}

	/*****************************************************************************
	 * 
	 * @see com.brivoza.system.security.SecurityServer#logoff
	 * 
	 * @param loginContext
	 *            the login context assigned during the login process
	 * @return an authenticated response
	 * @exception SecurityServerException
	 */
	public SecurityServerResponse logoff(SecurityServerLoginContext loginContext)
        throws SecurityServerException
	{
		// No database work is done: the result is always a new response with level 0, no login
		// context and no list.
		byte accessType = loginContext.getLoginType();
		String username = loginContext.getUser();
		String password = loginContext.getPassword();
		Object loggedInInfo = loginContext.getLoggedinInfo();
		int level = 0;

		SecurityServerResponse defaultResponse = new SecurityServerDBResponse(
				level, null, null);
		return defaultResponse;
	}

	/**
	 * Allow users to change their password.
	 * 
	 */
	public SecurityServerResponse changePassword(
			SecurityServerLoginContext loginContext, byte accessType,
			String username, String oldPassword, String newPassword)
			throws SecurityServerException {
		try {
			// Request code 552 makes processUserSecurity check the old password and then store
			// newPassword. Failures are logged and give null.
			return processUserSecurity(552,
					accessType, username, oldPassword, newPassword);
		} catch (Exception ex) {
			sE1Logger.severe(LogUtils.SYS_KERNEL,
					"Error occured while processing user security "+ ex.getMessage(),
					null, null, ex);
			return null;
		}

	}

	public SecurityServerResponse InteropLogin(String username, String password)
        throws SecurityServerException 
    {
		// Works through the shared instance from install, not this object, and fails when none
		// exists.
		if (securityServer == null) {
			throw new SecurityServerException(
					"Security Server has not been installed");
		}

		// Logs in with access type 0, then immediately logs off with the response's own login
		// context. The login response is returned unchanged.
		SecurityServerResponse response = securityServer.login(
				(byte) 0, username, password);
		if (response == null) {
			throw new SecurityServerException(
					"Error occured while processing user security");
		}
		securityServer.logoff(response.getLoginContext());
		return response;
	} 

	/**
	 * Looks up the F98611 row whose OMDATP equals the given name on the OCM source and builds the
	 * security data source from it. Returns null when no row matches or a JDBException is logged;
	 * other exceptions reach the constructor.
	 */
	private DatabaseDataSource getSecurityDataSource(
			DatabaseDataSource dataSource, String username, String password,
			String securityDataSourceName) throws Exception {

		BaseDatabaseDataSource ds = null;
		JDBDatabaseAccess conn;
		JDBTable table;
		String[] fieldNames = { "OMDATP", "OMSRVR", "OMDATB", "OMOOWN",
				"OMLL", "OMLIB", "OMOMUI", "OMOMTO", "OMOMDS", "OMOMJD",
				"OMOMCC", "OMDSTP", "OMOCM3", "OMOCMB", "OMSVRPORT",
				"OMDATB2", "OMLOBFLG", "OMUNICODE", "OMDBINST" };
		JDBFieldMap fieldMap;

		try {
			conn = JDBStandalone.connect(username, password, dataSource);
			table = new JDBTable("F98611");
			JDBFieldComparison fieldComparison = new JDBFieldComparison(
					"OMDATP", JDBComparisonOp.EQ, securityDataSourceName);
			fieldMap = conn.selectSingleRow(table, fieldNames, fieldComparison,
					null);
			if (fieldMap != null) {
				// OMDATP is passed untrimmed while the other text columns are trimmed. Flag
				// columns become booleans by comparing the trimmed value with "Y", except OMOCMB,
				// which is compared with "1".
				ds = new BaseDatabaseDataSource(
						fieldMap.getString("OMDATP"),
						DatabaseType.getInstance(fieldMap.getString("OMDSTP")
								.trim()), fieldMap.getString("OMSRVR").trim(),
						fieldMap.getString("OMDATB").trim(), fieldMap.getString(
								"OMOOWN").trim(),
						fieldMap.getString("OMLL").trim(),
						fieldMap.getString("OMOMDS").trim().equals("Y"),
						fieldMap.getString("OMOMJD").trim().equals("Y"),
						fieldMap.getString("OMOCMB").trim().equals("1"),
						fieldMap.getString("OMSVRPORT").trim(), fieldMap
								.getString("OMDATB2").trim(),
						fieldMap.getString("OMLOBFLG").trim().equals("Y"),
						fieldMap.getString("OMOCM3").trim().equals("Y"),
						fieldMap.getString("OMUNICODE").trim().equals("Y"),
						fieldMap.getString("OMDBINST").trim());
			}
		} catch (JDBException e) {
			sE1Logger.severe(LogUtils.SYS_JAS, "trying select statement(F98611)",
					null, null, e);
		}
		return ds;
	}

	/**
	 * Authenticates the system user against the F98OWSEC table of the security
	 * data source and, for a change password request, stores the new password.
	 * The security records of the user's roles are collected as well.
	 * 
	 */
	private SecurityServerResponse processUserSecurity(int requestInfo,
			byte accessType, String user, String pwd, String newPassword)
			throws Exception {

		// Every request starts with retry number 0 and the configured interval.
		return processUserSecurity(requestInfo, accessType, user, pwd,
				newPassword, 0, numRetryInterval);
	}

	private SecurityServerResponse processUserSecurity(int requestInfo,
			byte accessType, String user, String origPwd, String newPassword,
			int retryNum, int retryInterval) throws SecurityServerException,
			Exception {

		// Holds DBSecurityData entries: the user's own rows first, then the rows of each role.
		Vector securityDataVector = new Vector(10, 10);
		DBSecurityData secData = null;
		// Starts at 1, or 3 for a change-password request. These values are returned when the user
		// has no F98OWSEC rows, because the loop never runs and the role step needs 0.
		int responseType = 1;
		if (requestInfo == 552)
			responseType = 3;
		
		JDBDatabaseAccess conn;
		JDBTable table;

		// In stand-alone mode nothing is read from a database. The login id and password double as
		// the security user and password in a single entry, and the response level is 0.
		if (ssContext.isStandAlone()) {
			Vector obj = new Vector(1);
			secData = new DBSecurityData(user, origPwd, 0, null, user, origPwd,
					"", "", "", "", "", "", "", "", "", null, "", 0, 0);
			obj.addElement(secData);
			sE1Logger
					.severe(
							LogUtils.SYS_JAS,
							"This is a StandAlone JAS, OW user id and pwd are used as sys user id and pwd",
							null, null, null);
            SecurityServerLoginContext ctxt = new SecurityServerLoginContext(accessType, user, origPwd, null);
            return new SecurityServerDBResponse(0, ctxt, obj);
		}

		if (securityDataSource != null) {
			conn = JDBStandalone.connect(secUser, secPwd, securityDataSource);
			secconnection = conn;
			table = new JDBTable("F98OWSEC");
			JDBFieldComparison fieldComparison;
			fieldComparison = new JDBFieldComparison("SCUSER",
					JDBComparisonOp.EQ, user);
			// Sorting by SCSECF1 makes the row with the lowest SCSECF1 the first record. Only that
			// row is checked for account state, password and retry counting.
			JDBSortField sortField = new JDBSortField("SCSECF1",
					JDBSortDirection.ASCENDING);
			JDBResultSet recordSet = conn.select(table, fieldComparison,
					sortField);
			JDBResultSet recordSetAll;
			JDBFieldMap map = recordSet.fetchNext();
			boolean firstRecord = true;
			// Each break below leaves before the current row is added, so a refused request
			// returns an empty list. Because responseType is then not 0, the roles are skipped as
			// well.
			while (map != null) {
				secData = getSecurityRecord(map,securityDataSource);
				if (firstRecord)
				{
					firstRecord = false;
					//Only Let The SysDBA in 
					if (!"01".equalsIgnoreCase(secData.sceuser.trim()))
					{
						responseType = 5;
						break;
					}
					//No SysPassword Stored
					if (secData.scsecblob == null)
					{
						responseType = 5;
						break;
					}
					
					//Failed attempt - bad password combo
					if (!origPwd.equals(secData.getOneWorldPassword())) {
						responseType = 2;
						//Should Retries Be Incremented
						if (secData.scattempts > 0)
						{
							secData.scretry++;
							boolean setLocked = (secData.scattempts == secData.scretry);
							updateSecRecord(conn, securityDataSource, secData.scuser, null, null, setLocked, true, secData.scretry);
						}
						break;
					}
					
					//SysDBA VALID
					//Reset the retry count of the SysDBA
					responseType = 0;
					// After a good password, a nonzero retry count is written back as 0, but only
					// when counting is enabled.
					if (secData.scattempts > 0 && secData.scretry > 0) {
						updateSecRecord(conn, securityDataSource, secData.scuser, null, null, false, true, 0);
					}
					
					//Was it a change password Request?
					if (requestInfo == 552) {
						//Not allowed to use old pwd
						if (!secData.checkPreviousPwd(newPassword)) {
							responseType = 6;
							break;
						} 
					}
				}
				//Change The Password
				if (requestInfo == 552) {
					updateSecRecord(conn, securityDataSource, secData.scuser, secData.scsecf1, secData.setChangePassword(newPassword.trim()));
					responseType = 0;
				}
				// The F98OWPU lookup and the update above use SCSECF1 before it is trimmed;
				// trimming happens only afterwards, for the returned entry.
				secData.scsecpwd = getPUPassword(conn, secData.scsecusr, secData.scsecf1);
				secData.scsecf1 = secData.scsecf1.trim();
				securityDataVector.addElement(secData);
				map = recordSet.fetchNext();
			}

			// Get All the Role Logins
			String environment = ssContext.getSecEnvironment();
			// Roles are read from the OCM source, not the security source, with no date or
			// role-code filter.
			Vector objCodes = fetchRoleList(environment, user, null, null);
			// Roles are added only after a successful check, and their rows get no password or
			// lock checks.
			if (objCodes != null && responseType == 0) {
				// Get All the Security Info, and Passwords for the Roles
				for (int i = 0; i < objCodes.size(); i++) {
					// Closes the previous connection, which is the user lookup connection on the
					// first pass, and opens a new one for each role code.
					conn.close();
					conn = JDBStandalone.connect(secUser, secPwd,
							securityDataSource);
					fieldComparison = new JDBFieldComparison("SCUSER", JDBComparisonOp.EQ, (String) objCodes.elementAt(i));
					// Role rows are selected unsorted and each one gets its F98OWPU password, like
					// the user's rows.
					recordSetAll = conn.select(table, fieldComparison, null);
					while (recordSetAll.hasMoreRows()) {
						map = recordSetAll.fetchNext();
						secData = getSecurityRecord(map, securityDataSource);
						secData.scsecpwd = getPUPassword(conn, secData.scsecusr, secData.scsecf1);
						secData.scsecf1=secData.scsecf1.trim();
						securityDataVector.addElement(secData);
					}
				}
			}
            // The login context carries the original password, not the new one, even for a
            // change-password request.
            conn.close();
            SecurityServerLoginContext ctxt = new SecurityServerLoginContext(accessType, user, origPwd, null);
            return new SecurityServerDBResponse(responseType, ctxt, securityDataVector);
		} else {
			// login and changePassword catch this and return null.
			throw new SecurityServerException(
					"There is no Security Security DataSource");
		}
	}

	/**
	 * Reads PUSRVBLOBA from the F98OWPU row keyed by PUSECUSR and PUSECF1 and lets DBSecurityData
	 * derive the security password from it. Returns an empty string when no row exists.
	 */
	private String getPUPassword(JDBDatabaseAccess conn, String user, String scsecf1)  throws SQLException, JDBException
	{
		JDBFieldMap map = null;
		String[] fieldNames = { "PUSRVBLOBA" };
		
		JDBFieldAssignment fieldAssignment = new JDBFieldAssignment();
		fieldAssignment.addField("PUSECUSR", user);
		fieldAssignment.addField("PUSECF1", scsecf1);
		JDBKeySelection key = new JDBKeySelection(1, fieldAssignment);
		
		JDBTable table = new JDBTable("F98OWPU");
		
		map = conn.selectSingleRow(table, fieldNames, key, null);

		if (map != null) {
			Object rs = map.getValue("PUSRVBLOBA");
			DBSecurityData secData = new DBSecurityData(rs);
			return secData.getSecurityPassword();
			}
		return "";	  
	}

	/**
	 * Numeric columns arrive as BigDecimal and are cast before intValue. SCSECLST is converted by
	 * DataConverter when the source stores Julian dates and cast to Date otherwise; a parse
	 * failure is logged and leaves the date null.
	 */
	private DBSecurityData getSecurityRecord(JDBFieldMap fieldMap, DatabaseDataSource datasource) 
            throws JDBException 
    {
		String scuser = fieldMap.getString("SCUSER");

		String scowpwd = fieldMap.getString("SCOWPWD");

		int scsecfreq = ((BigDecimal) fieldMap.getValue("SCSECFRQ")).intValue();
		Date scsecldt = null;
		if (datasource.isJulianDate()) {
			try {
				scsecldt = DataConverter.toDate(fieldMap.getValue("SCSECLST"),
						null, "");
			} catch (ParseException e) {
				sE1Logger.severe(LogUtils.SYS_JAS,
						"Error while parsing date in SecurityRecord"+ e.getMessage(),
						null, null, e);
			}

		} else {
			scsecldt = (java.util.Date) fieldMap.getValue("SCSECLST");
		}
		String scsecusr = fieldMap.getString("SCSECUSR");
		String scsecpwd = fieldMap.getString("SCSECPWD");
		String scsectpe = fieldMap.getString("SCSECTPE");
		String scugrp = fieldMap.getString("SCUGRP");
		String scsecf1 = fieldMap.getString("SCSECF1");
		String scsecf2 = fieldMap.getString("SCSECF2");
		String scsecf3 = fieldMap.getString("SCSECF3");
		String scsecv1 = fieldMap.getString("SCSECV1");
		String scsecv2 = fieldMap.getString("SCSECV2");
		String scsecv3 = fieldMap.getString("SCSECV3");
		String scsecv4 = fieldMap.getString("SCSECV4");
		Object scsrvblobA = fieldMap.getValue("SCSRVBLOBA");
		int attemps = ((BigDecimal) fieldMap.getValue("SCATTEMPTS")).intValue();
		String euser = fieldMap.getString("SCEUSER");
		int retry = ((BigDecimal) fieldMap.getValue("SCRETRY")).intValue();
		return new DBSecurityData(scuser, scowpwd, scsecfreq, scsecldt,
				scsecusr, scsecpwd, scsectpe, scugrp, scsecf1, scsecf2,
				scsecf3, scsecv1, scsecv2, scsecv3, scsecv4, scsrvblobA, euser,
				attemps, retry);
	}

	/**
	 * Connects to the OCM source with the bootstrap spec map, asks RoleLookup for the user's
	 * roles, and closes that connection before building the list. When it returns, the vector is
	 * non-null, possibly empty; exceptions propagate to the caller.
	 */
	private Vector fetchRoleList(String p_environment, String p_user,
			SqlDate p_julianDate, String roleCode) throws Exception {
		Vector v_objectCodes = null;

		if (v_objectCodes == null)
			v_objectCodes = new Vector();
		JDBBootstrapSpecMap spm = JDBBootstrapSpecMap.getInstance();
		JDBDatabaseAccess conn = JDBStandalone.connect(secUser, secPwd,
				ocmDataSource, spm);

		RoleInformation[] roleInformation = null;
		RoleLookup userInfo = new RoleLookup(conn, null, null);
		roleInformation = userInfo.getRoleInformation(p_user, p_environment,
				p_julianDate, roleCode);
		conn.close();

		String rc = null;
		// last role added, so consecutive duplicates are skipped
		String obc = "";
		int roleRecords = roleInformation.length;
		// Duplicates are removed only when they are adjacent: roles A, A, B, A give [A, B, A].
		for (int i = 0; i < roleRecords; i++) {
			rc = roleInformation[i].getRole();
			roleInformation[i].getFurole1();
			if (rc != null) {
				rc = rc.trim();
			}
			if (!obc.equals(rc)) {
				obc = rc;
				v_objectCodes.add(rc);
			}
		}
		if (v_objectCodes.size() == 0) {
			if (sE1Logger.isDebug())
				sE1Logger.debug(LogUtils.SYS_JAS, "No Roles returned", null,
						null, null);
			return v_objectCodes;
		}
		v_objectCodes.trimToSize();

		return v_objectCodes;
	}

	/**
	 * This method is used to update the security record in the F98OWSEC table.
	 * 
	 */
	
	private void updateSecRecord(JDBDatabaseAccess conn,
			DatabaseDataSource datasource, String scuser, String scsecf1, byte[] encBlob)
			throws Exception {
		// Writes the blob and the audit columns without changing the lock state or the retry
		// count.
		updateSecRecord(conn,datasource,scuser,scsecf1, encBlob,false,false,0);
	}
	
	/**
	 * Always sets SCSECF2 to "Level 1", the date, time, user and host columns. SCSRVBLOBA is
	 * written only for a non-null blob, SCEUSER "02" only when setLocked is true, and SCRETRY only
	 * when setRetry is true. Without scsecf1, the key matches every row of the user.
	 */
	private void updateSecRecord(JDBDatabaseAccess conn,
			DatabaseDataSource datasource, String scuser, String scsecf1, byte[] encBlob,
			boolean setLocked, boolean setRetry, int retrys	) throws Exception 
	{
		
		JDBTable table = new JDBTable("F98OWSEC");
		JDBFieldAssignment fieldAssignment = new JDBFieldAssignment();
		if (encBlob != null) {
			fieldAssignment.addField("SCSRVBLOBA", encBlob);
		}
		fieldAssignment.addField("SCSECF2", "Level 1");
		java.sql.Date date = new java.sql.Date(System.currentTimeMillis());
		// Julian sources get the converted date as an Integer in both SCSECLST and SCUPMJ; other
		// sources get the SQL date itself.
		if (datasource.isJulianDate()) {
			Calendar.getInstance();
			Integer jdate = new Integer(DataConverter.toDate(date, null, null).getDate());
			fieldAssignment.addField("SCSECLST", jdate);
			fieldAssignment.addField("SCUPMJ", jdate);
		} else {
			fieldAssignment.addField("SCSECLST", date);
			fieldAssignment.addField("SCUPMJ", date);
		}
		int transTime;
		Calendar calendar = Calendar.getInstance();
		// Packs the local time as HHMMSS: 14:05:09 gives 140000 + 500 + 9 = 140509.
		transTime = calendar.get(Calendar.HOUR_OF_DAY) * 10000;
		transTime += calendar.get(Calendar.MINUTE) * 100;
		transTime += calendar.get(Calendar.SECOND);
		fieldAssignment.addField("SCUPMT", new Integer(transTime));
		fieldAssignment.addField("SCMUSE", scuser);
		String hostName = getHostName();
		// Process id and job name hold at most nine characters, so "WEBSERVER12" is stored as
		// "WEBSERVER".
		if (hostName.length() > 9)
			hostName = hostName.substring(0, 9);
		fieldAssignment.addField("SCPID", hostName);
		fieldAssignment.addField("SCJOBN", hostName);
		if (setLocked)
			fieldAssignment.addField("SCEUSER", "02");
		if (setRetry)
			fieldAssignment.addField("SCRETRY", new Integer(retrys));

		JDBFieldAssignment key = new JDBFieldAssignment();
		key.addField("SCUSER", scuser);
		if (scsecf1 != null)
			key.addField("SCSECF1", scsecf1);

		conn.update(table, new JDBKeySelection(1, key),
						fieldAssignment);
	}

	/**
	 * Uses "UNKNOWN" when the local host cannot be resolved, keeps the part before the first dot,
	 * and upper-cases the result: "node7.lan" becomes "NODE7".
	 */
	private String getHostName() {
		String hname = "UNKNOWN";
		try {
			InetAddress inetAdd = InetAddress.getLocalHost();
			hname = inetAdd.getHostName();
		} catch (UnknownHostException e) {
		}

		int index = hname.indexOf(".");
		if (index >= 0)
			hname = hname.substring(0, index);
		return hname.toString().toUpperCase();
	}

	/**
	 * This implementation does not offer LDAP queries: each of these methods logs a severe message
	 * and throws SecurityServerException.
	 */
	public boolean isLDAPAuthenticationEnabled(String p_user,
			String p_environment) throws SecurityServerException {
		sE1Logger.severe(LogUtils.SYS_JAS,
				"isLDAPAuthenticationEnabled from Security Kernel is not supported",
				null, null, null);
		throw new SecurityServerException(
				"isLDAPAuthenticationEnabled from Security Kernel is not supported");
	}
	
	public boolean isRoleRelationshipInLDAP(String p_environment, String p_user)
			throws SecurityServerException {
		sE1Logger.severe(LogUtils.SYS_JAS,
				"isRoleRelationshipInLDAP from Security Kernel is not supported",
				null, null, null);
		throw new SecurityServerException(
				"isRoleRelationshipInLDAP from Security Kernel is not supported");
	}

	public boolean isLanguageInLDAP(String p_environment, String p_user)
			throws SecurityServerException {
		sE1Logger.severe(LogUtils.SYS_JAS,
				"isLanguageInLDAP from Security Kernel is not supported",
				null, null, null);
		throw new SecurityServerException(
				"isLanguageInLDAP from Security Kernel is not supported");
	}

	/**
	 * Token validation is not offered either; both token methods and validateSignOnToken log and
	 * throw without looking at their arguments.
	 */
	public SecurityServerResponse validateToken(SecurityToken token)
			throws SecurityServerException {
		sE1Logger.severe(LogUtils.SYS_JAS,
				"validateToken from Security Kernel is not supported",
				null, null, null);
		throw new SecurityServerException(
				"validateToken from Security Kernel is not supported");
	}
	
	public SecurityServerResponse validateInteropToken(SecurityToken token )
	throws SecurityServerException{
		sE1Logger.severe(LogUtils.SYS_JAS,
				"validateInteropToken from Security Kernel is not supported",
				null, null, null);
		throw new SecurityServerException(
				"validateInteropToken from Security Kernel is not supported");
	
	}
	
	public boolean isLDAPAuthenticationEnabled( SecurityToken token ) throws SecurityServerException {
		sE1Logger.severe(LogUtils.SYS_JAS,
		"isLDAPAuthenticationEnabled from Security Kernel is not supported",
		null, null, null);
		throw new SecurityServerException(
				"isLDAPAuthenticationEnabled from Security Kernel is not supported");
	}
	
	public boolean isRoleRelationshipInLDAP( SecurityToken token ) throws SecurityServerException{
		sE1Logger.severe(LogUtils.SYS_JAS,
		"isRoleRelationshipInLDAP from Security Kernel is not supported",
		null, null, null);
		throw new SecurityServerException(
				"isRoleRelationshipInLDAP from Security Kernel is not supported");
	}
	
	public boolean isLanguageInLDAP( SecurityToken token ) throws SecurityServerException
	{
		sE1Logger.severe(LogUtils.SYS_JAS,
		"isRoleRelationshipInLDAP from Security Kernel is not supported",
		null, null, null);
		throw new SecurityServerException(
				"isRoleRelationshipInLDAP from Security Kernel is not supported");
	}
	
	public SecurityServerResponse validateSignOnToken( SecurityToken token, Vector objCodeList  ) throws SecurityServerException
	{
		sE1Logger.severe(LogUtils.SYS_JAS,
		"validateSignOnToken from Security Kernel is not supported",
		null, null, null);
		throw new SecurityServerException(
				"validateSignOnToken from Security Kernel is not supported");
	}

}
