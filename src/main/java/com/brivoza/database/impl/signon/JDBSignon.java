package com.brivoza.database.impl.signon;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.UserLoginInfo;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.impl.config.JDBConfig;
import com.brivoza.system.kernel.UserEnv;
import com.brivoza.system.security.DatabaseSignon;
import com.brivoza.system.security.SecurityServer;
import com.brivoza.system.security.SecurityServerException;
import com.brivoza.system.security.SecurityServerInstance;
import com.brivoza.system.security.SecurityServerResponse;
import com.brivoza.system.security.SecurityToken;
import com.brivoza.system.security.Session;

import java.util.Vector;

/**
 * Signs users on to and off from OneWorld through the security server
 * and creates the resulting sessions.
 */
public class JDBSignon {
	private static E1Logger sE1Logger = JdeLog.getE1Logger(JDBSignon.class);

	private static SecurityServer sSecurityServer;
	private static boolean sIsStandAlone;
	private static JDBException sStaticBlockException = null;

	static {
		try {
			try {
				sSecurityServer = SecurityServerInstance.getInstance();
				if (null == sSecurityServer) {
					throw new JDBException(JDBErrorCode.SECURITY_ERROR);
				}

			} catch (SecurityServerException sse) {
				throw new JDBException(JDBErrorCode.SECURITY_ERROR, sse);
			}
			// Get the standalone setting from the config system
			JDBConfig config = JDBConfig.getInstance();
			// Read only once when the class loads; a change to the StandAlone setting takes effect
			// only after a restart.
			sIsStandAlone = config.getBooleanConfigValue("OWWEB", "StandAlone", false);
		} catch (JDBException exec) {
			recordStaticBlockException(exec);
		}
	}

	/**
	 * This constructor cannot be used.
	 */
	private JDBSignon() {
	}

	/**
	 * Stores the first exception raised by the static initializer
	 * so that it can be reported later instead of failing class loading.
	 */
	private static void recordStaticBlockException(JDBException exec) {
		if (null == sStaticBlockException)
			sStaticBlockException = exec;
	}

	/**
	 * Check for any JDBExceptions occurred during the execution of
	 * static block and throw it.
	 */
	static void checkStaticBlockException() throws JDBException {
		// Wraps the stored cause in SIGNON_INFO_NOT_FOUND, so callers see the same code whatever
		// failed at load time.
		if (null != sStaticBlockException)
			throw new JDBException(JDBErrorCode.SIGNON_INFO_NOT_FOUND, sStaticBlockException);
	}

	/**
	 * Signs on with either the token or the user name and password of the login info.
	 */
	public static Session signon(UserLoginInfo loginInfo) throws JDBException {
		Session session = null;
		if (loginInfo.usingToken()) {
			session = signon(loginInfo.getToken(), loginInfo.getEnvironment(), loginInfo.getRole());
		} else {
			session =
				signon(
					loginInfo.getUser(),
					loginInfo.getPassword(),
					loginInfo.getEnvironment(),
					loginInfo.getRole());
		}
		return session;
	}

	/**
	 * Signs on by validating a security token.
	 */
	public static Session signon(SecurityToken token, String env, String role)
		throws JDBException {
		return signon(token, env, role, null);
	}

	/**
	 * This path does not call checkStaticBlockException, so if the security server was not found
	 * at load time, sSecurityServer is null here.
	 */
	public static Session signon(SecurityToken token, String env, String role, UserEnv userEnv)
		throws JDBException {
		if (sE1Logger.isDebug()) {
			StringBuffer buff = new StringBuffer(100);
			buff.append("Validating Token -- Signing on user ");
			buff.append(
				(null == userEnv)
					? " "
					: userEnv.getUserName());
			buff.append(" environment ");
			buff.append(env);
			buff.append(" role ");
			buff.append(role);
			buff.append(".");
			sE1Logger.debug(LogUtils.SYS_JDBJ, buff.toString(), null, null, null);
		}

		SecurityServerResponse response = null;

		//  see if using OneWorld Enterprise Security
		try {
			//  get user's security object
			response = sSecurityServer.validateToken(token);
			//  must get non-null user object
			if (null == response)
				throw new JDBException(JDBErrorCode.SECURITY_ERROR);
		} catch (SecurityServerException sse) {
			throw new JDBException(JDBErrorCode.SECURITY_ERROR, sse);
		}
		return createJDBSession(env, role, userEnv, response);
	}

	/**
	 * Signs on with a user name and password.
	 */
	public static Session signon(String user, String password, String env, String role)
		throws JDBException {
		// no signon informantion to proceed if static block has exception
		// . if all went well then no exception from checkStaticBlockException()
		checkStaticBlockException();
		if (sE1Logger.isDebug()) {
			StringBuffer buff = new StringBuffer(100);
			buff.append("Signing on user ");
			buff.append(user);
			buff.append(" to OneWorld environment ");
			buff.append(env);
			buff.append(" with role ");
			buff.append(role);
			buff.append(".");
			sE1Logger.debug(LogUtils.SYS_JDBJ, buff.toString(), null, null, null);
		}

		SecurityServerResponse response = null;

		//  see if using OneWorld Enterprise Security; standalone too, where the signed-on user and
		//  password then sign on to the database
		try {
			//  get user's security object
			response = sSecurityServer.login((byte) 0, user, password);
			//  must get non-null user object
			if (null == response)
				throw new JDBException(JDBErrorCode.SECURITY_ERROR);
		} catch (SecurityServerException sse) {
			throw new JDBException(JDBErrorCode.SECURITY_ERROR, sse);
		}
		return createJDBSession(env, role, null, response, sIsStandAlone);
	}

	public static Session createJDBSession(
		String env,
		String role,
		UserEnv userEnv,
		SecurityServerResponse response)
		throws JDBException {
		return createJDBSession(env, role, userEnv, response, false);
	}

	/**
	 * A null or invalid response always throws SECURITY_ERROR before any session is built; the
	 * later SECURITY_ERROR2 branches cannot be reached with valid false.
	 */
	public static Session createJDBSession(
		String env,
		String role,
		UserEnv userEnv,
		SecurityServerResponse response,
		boolean isPwdSecurityOn)
		throws JDBException {

		//  create the session
		Session session = null;

		if (response == null) {
			StringBuffer bf = new StringBuffer(120);
			bf.append("SecurityServerResponse object parameter is NULL ");

			sE1Logger.severe(LogUtils.SYS_JDBJ, bf.toString(), null, null, null);
			throw new JDBException(JDBErrorCode.SECURITY_ERROR);
		}

		boolean valid = response.isLoginValid();
		int status = response.getStatus();
		int errorMessageID = response.getErrorMessageID();

		if (!valid) {
			StringBuffer bf = new StringBuffer(120);
			bf.append("Sign on: valid = ");
			bf.append(valid);
			// The expiry flag is only added to the failure log when password security was
			// requested; only a password sign-on while standalone passes true.
			if (isPwdSecurityOn) {
				bf.append("\n Sign on: password about expired = ");
				bf.append(response.isPasswordExpired());
			}
			bf.append("\n Sign on: status = ");
			bf.append(status);
			bf.append("\n Sign on: error message ID = ");
			bf.append(errorMessageID);

			sE1Logger.severe(LogUtils.SYS_JDBJ, bf.toString(), null, null, null);
			throw new JDBException(JDBErrorCode.SECURITY_ERROR);
		}

		if (sE1Logger.isDebug()) {
			StringBuffer bf = new StringBuffer(150);

			bf.append("Sign on: valid = ");
			bf.append(valid);
			bf.append("\n Sign on: status = ");
			bf.append(status);
			bf.append("\n Sign on: error message ID = ");
			bf.append(errorMessageID);
			bf.append("\n Sign on: user id = ");
			bf.append(response.getE1UserID());
			if (isPwdSecurityOn)
				bf.append("\n Sign on with PWD Security");

			sE1Logger.debug(LogUtils.SYS_JDBJ, bf.toString(), null, null, null);
		}
		if (!sIsStandAlone) {
			//JDB is running in managed mode
			if (valid) {
				session = newSignonSession(env, role, response);
				((JDBSignonSession) session).setSecurityEntryMap(response.getSecurityEntryMap());
				if (userEnv != null) {
					((JDBSignonSession) session).setUserEnv(userEnv);
				}
			} else {
				//return an exception
				throw new JDBException(
					JDBErrorCode.SECURITY_ERROR2,
					new Integer(status),
					new Integer(errorMessageID));
			}
		} else {
			//JDB is running in standalone mode
			session = newSignonSession(env, role, response);
			if (valid) {
				((JDBSignonSession) session).setStandAloneSignOn(isPwdSecurityOn
					? new DatabaseSignon(response.getE1UserID(), response.getLoginContext().getPassword())
					: new DatabaseSignon(response.getToken()));
				if (sE1Logger.isDebug()) {
					if (!isPwdSecurityOn)
						sE1Logger.debug(
							LogUtils.SYS_JDBJ,
							"This is a StandAlone JDBj, OW Security Token will be used for database access",
							null,
							null,
							null);
					else { // log the user whose signon is used for the db signon
						StringBuffer bf = new StringBuffer(286);
						bf.append(
							"This is a StandAlone JDBj, OW signon user id and pwd are used as db user id and pwd");
						bf.append(" | User: ");
						bf.append(response.getE1UserID());
						bf.append(", Environment ");
						bf.append(env);
						bf.append(", Role ");
						bf.append(role);
						sE1Logger.debug(LogUtils.SYS_JDBJ, bf.toString(), null, null, null);
					}
				}
			} else {
				//standalone signon failed - throw exception
				throw new JDBException(
					JDBErrorCode.SECURITY_ERROR2,
					new Integer(status),
					new Integer(errorMessageID));
			}
		}
		return session;
	}

	/**
	 * The session of a signed-on user. The database security server issues no token: its session
	 * keeps the password.
	 */
	private static JDBSignonSession newSignonSession(String env, String role, SecurityServerResponse response) {
		return (null == response.getToken())
			? new JDBSignonSession(env, response.getE1UserID(), response.getLoginContext().getPassword(),
				role, sIsStandAlone, response.getLoginContext())
			: new JDBSignonSession(
				env,
				response.getToken(),
				response.getE1UserID(),
				role,
				sIsStandAlone,
				response.getLoginContext());
	}

	/**
	 * Signs off a OW session.
	 * @param session the session to be signed off
	 * @exception JDBException
	 */
	public static void signoff(Session session) throws JDBException {
		try {
			JDBSignonSession jdbSession = (JDBSignonSession) session;

			try {
				//  log the user off from the security server
				sSecurityServer.logoff(jdbSession.getLoginContext());
				if (sE1Logger.isDebug()) {
					sE1Logger.debug(
						LogUtils.SYS_JDBJ,
						"Client has successfully signed off from Security Server",
						null,
						null,
						null);
				}
			} catch (SecurityServerException sse) { //  signoff failed
				throw new JDBException(JDBErrorCode.SECURITY_ERROR, sse);
			}
		} catch (Exception ex) {
			throw new JDBException(JDBErrorCode.ERROR_CODE_NOT_VALID, ex);
		}
	}

	/**
	 * Validates a signon token, taking the concurrent sessions into account when given.
	 */
	public static Session validateSignOnToken(
		SecurityToken token,
		String env,
		String role,
		Vector concurrentSessions)
		throws JDBException {
		SecurityServerResponse response = null;

		// With no concurrent sessions this is an ordinary token signon; its JDBException is passed
		// on unchanged.
		if (null == concurrentSessions) {
			//concurrentSessions is null. Do a normal signon
			try {
				return signon(token, env, role, null);
			} catch (JDBException jdbe) {
				throw jdbe;
			}
		} else {
			//validate the token against the concurrent sessions
			try {
				response = sSecurityServer.validateSignOnToken(token, concurrentSessions);
				//  must get non-null user object
				if (null == response)
					throw new JDBException(JDBErrorCode.SECURITY_ERROR);
			} catch (SecurityServerException sse) {
				throw new JDBException(JDBErrorCode.SECURITY_ERROR, sse);
			}
		}
		return createJDBSession(env, role, null, response);
	}

	/**
	 * Signs on for an extended token.
	 */
	public static Session extendedSignon(
		String username,
		String password,
		String env,
		String role)
		throws JDBException {
		checkStaticBlockException();
		Session session;

		sE1Logger.debug(LogUtils.SYS_JDBJ, "Client logging in for extended token", null, null);
		sE1Logger.debug(LogUtils.SYS_JDBJ, "using username " + username, null, null);
		SecurityServerResponse response = null;
		try {
			// Standalone too: the response's token and validity build the session below.
			response = sSecurityServer.InteropLogin(username, password);
			//  must get non-null user object
			if (response == null) {
				sE1Logger.warn(
					LogUtils.SYS_JDBJ,
					"Response from InteropLogin is null",
					null,
					null);
				throw new JDBException(JDBErrorCode.SECURITY_ERROR);
			}
		} catch (SecurityServerException sse) {
			sE1Logger.warn(
				LogUtils.SYS_JDBJ,
				"InteropLogin threw Exception ",
				null,
				sse);
			throw new JDBException(JDBErrorCode.SECURITY_ERROR, sse);
		}

		sE1Logger.debug(LogUtils.SYS_JDBJ, "InteropLogin succeeded", null, null);
		sE1Logger.debug(LogUtils.SYS_JDBJ, "login valid " + response.isLoginValid(), null, null);
		sE1Logger.debug(LogUtils.SYS_JDBJ, "passwordAboutExpired " + response.isPasswordAboutExpired(), null, null);
		sE1Logger.debug(LogUtils.SYS_JDBJ, "passwordExpired " + response.isPasswordExpired(), null, null);
		sE1Logger.debug(LogUtils.SYS_JDBJ, "status "+ response.getStatus(), null, null);
		sE1Logger.debug(LogUtils.SYS_JDBJ, "errorMessageId " + response.getErrorMessageID(), null, null);

		// The session is built before validity is checked and uses the caller's username rather
		// than the E1 user ID from the response; it is dropped if the login is invalid. The
		// database security server issues no token: its session keeps the password.
		session = (null == response.getToken())
			? new JDBSignonSession(env, username, password, role, sIsStandAlone, response.getLoginContext())
			: new JDBSignonSession(
				env,
				response.getToken(),
				username,
				role,
				sIsStandAlone,
				response.getLoginContext());

		if (response.isLoginValid()) {
			if (false == sIsStandAlone) {
				((JDBSignonSession) session).setSecurityEntryMap(
					response.getSecurityEntryMap());
				sE1Logger.debug(LogUtils.SYS_JDBJ, "Added securityEntryMap to session", null, null);
			} else {
				((JDBSignonSession) session).setStandAloneSignOn(
					new DatabaseSignon(username, password));
				sE1Logger.debug(LogUtils.SYS_JDBJ, "Added standAloneSignOn to session", null, null);
			}
		} else {
			//return an exception
			sE1Logger.warn(
				LogUtils.SYS_JDBJ,
				"InteropLogin returned invalid login, error code=" + response.getErrorMessageID(),
				null,
				null);
			throw new JDBException(
				JDBErrorCode.SECURITY_ERROR2,
				new Integer(response.getStatus()),
				new Integer(response.getErrorMessageID()));
		}
		return session;
	}

}
