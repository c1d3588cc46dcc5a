/*
 * Holds a server-side object, identified by the byte handle the server returns, that belongs to a
 * RemoteEnv and a RemoteTranContext. execute sends the creation request through MsgHandler, stores
 * the returned handle and then registers the user with both owners. commit, rollback and
 * prepareToCommit go through internalRequest, which needs that handle. free tells the server to
 * release it, and freeLocal only drops it on this side. Both deregister the user and clear the
 * handle, and the synchronized methods guard that handle.
 */
package com.brivoza.system.kernel;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.system.lib.JdeUtil;
import com.brivoza.system.net.JdeDataPacket;
import com.brivoza.system.net.JdeMsg;

class RemoteUser
{

	public byte[] getHandle()
	{
		return handle;
	}

	public RemoteEnv getEnv()
	{
		return remoteEnv;
	}

	public RemoteTranContext getTranContext()
	{
		return tranContext;
	}

	public String toString()
	{
		return JdeUtil.makeHexString(handle);
	}

	public void addSelf()
	{
		remoteEnv.addRemoteUser(this);
		tranContext.addRemoteUser(this);
	}

	public void removeSelf()
	{
		remoteEnv.removeRemoteUser(this);
		tranContext.removeRemoteUser(this);
	}

	/**
	 * Registration happens only after executeRequest returns, so a failed request leaves the env
	 * and the context without this user.
	 */
	public synchronized void execute(long timeout)
		throws CallObjectSystemException
	{
		executeRequest(timeout);
		addSelf();
	}

	/**
	 * Request order is env handle, the unicode op code, manual-commit data, then trigger flags.
	 * After executeCallObject returns, the server's reply is read from packet 0 of the same
	 * request object.
	 */
	public synchronized void executeRequest(long timeout)
		throws CallObjectSystemException
	{
		
		JdeMsg request = null;
		byte envHandle[];

		
		remoteEnv.getHost();
		remoteEnv.getPort();

		if (sE1Logger.isDebug())
			sE1Logger.debug(LogUtils.SYS_KERNEL, "execute", null, null, null);

		// send a message to the remote side

		request = new JdeMsg(remoteEnv.getMsg(), 902, 2, 0);

		envHandle = null;

		// send handle of the parent object

		envHandle = remoteEnv.getHandle();
		// Fails with code 1013 before anything is sent when the parent env has no handle.
		if (envHandle == null)
			throw errorLog(new CallObjectSystemException(1013));
		request.addData(envHandle);

		request.addUnicodeData("z"); // op code is always 'z'

		request.addData(tranContext.getManualCommitData());
		request.addData(tranContext.getTriggerFlags());

		try
		{
			MsgHandler.executeCallObject(remoteEnv, request, timeout);
		} catch (CallObjectSystemException csce)
		{
			throw errorLog("execute", csce);
		}

		// save the handle returned by the server

		handle = ((JdeDataPacket)request.getPacket(0)).getData();

		// a null handle from the server is an error

		if (JdeUtil.isNull(handle))
		{
			// Clearing the handle makes later free and freeLocal calls return early and makes
			// internalRequest throw, instead of using the empty handle.
			handle = null;
			throw errorLog("execute", new CallObjectSystemException(1011, "NULL handle was returned from server!"));
		}

		if (sE1Logger.isDebug())
			sE1Logger.debug(LogUtils.SYS_KERNEL, "complete", null, null, null);
	}

	/**
	 * Does nothing once the handle is null, so repeated calls send only one release. A send
	 * failure is logged, not thrown, and deregistration still follows.
	 */
	public synchronized void free()
	{

		long timeout;

		timeout = JdeUtil.getDefaultTimeout();

		if (handle == null)
			return;

		if (sE1Logger.isDebug())
			sE1Logger.debug(LogUtils.SYS_KERNEL, "free", null, null, null);

		// send a message to the remote side

		JdeMsg request = new JdeMsg(remoteEnv.getMsg(), 903, 2, 0);

		// send the remote handle

		request.addData(handle);

		try
		{
			MsgHandler.sendCallObject(remoteEnv, request, timeout);
		} catch (CallObjectSystemException csce)
		{
			errorLog("free", csce);
		}

		// remove self even if the send failed

		removeSelf();
		handle = null;
	}

	/**
	 * Deregisters and clears the handle without any message to the server.
	 */
	public synchronized void freeLocal()
	{
		if (sE1Logger.isDebug())
			sE1Logger.debug(LogUtils.SYS_KERNEL, "freeLocal", null, null, null);
		if (handle == null)
			return;
		removeSelf();
		handle = null;
	}

	/**
	 * Operation code 913 goes to internalRequest, and a false result becomes an exception with no
	 * error code.
	 */
	public void commit()
		throws CallObjectSystemException
	{
		if (!internalRequest(913))
			throw errorLog(new CallObjectSystemException("commit on server failed!"));

		if (sE1Logger.isDebug())
			sE1Logger.debug(LogUtils.SYS_KERNEL, "commit complete", null, null, null);
	}

	public void rollback()
		throws CallObjectSystemException

	{
		if (!internalRequest(914))
			throw errorLog(new CallObjectSystemException("rollback on server failed!"));

		if (sE1Logger.isDebug())
			sE1Logger.debug(LogUtils.SYS_KERNEL, "rollback complete", null, null, null);
	}

	public void prepareToCommit()
		throws CallObjectSystemException
	{
		if (!internalRequest(915))
			throw errorLog(new CallObjectSystemException("prepareToCommit on server failed!"));

		if (sE1Logger.isDebug())
			sE1Logger.debug(LogUtils.SYS_KERNEL, "prepareToCommit complete", null, null, null);
	}

	/**
	 * Requires a handle, or it throws 1013. It returns true when the reply data passes
	 * JdeUtil.isNull, which the commit, rollback and prepareToCommit callers treat as success.
	 */
	public synchronized boolean internalRequest(int operationCode)
		throws CallObjectSystemException
	{
		if (handle == null)
			throw errorLog(new CallObjectSystemException(1013));
		JdeMsg request = new JdeMsg(remoteEnv.getMsg(), operationCode, 2, 0);
		request.addData(handle);
		getEnv().getHost();
		getEnv().getPort();
		try
		{
			MsgHandler.executeCallObject(remoteEnv, request, JdeUtil.getDefaultTimeout());
		} catch (CallObjectSystemException csce)
		{
			throw errorLog("execute", csce);
		}
		byte response[] = ((JdeDataPacket)request.getPacket(0)).getData();
		return JdeUtil.isNull(response);
	}

	/**
	 * Returns the same exception, so callers can log and throw in one statement: throw
	 * errorLog(...).
	 */
	private CallObjectSystemException errorLog(CallObjectSystemException ex)
	{
		errorLog(ex.getMessage());
		return ex;
	}

	/**
	 * For example, a prefix of "execute" and the message "m" log "*ERROR* RemoteUser: execute:m,
	 * kernel PID:…".
	 */
	private CallObjectSystemException errorLog(String prefix, CallObjectSystemException ex)
	{
		errorLog((new StringBuffer()).append(prefix).append(":").append(ex.getMessage()).toString());
		return ex;
	}

	/**
	 * The handle is appended only while it is set, so a message logged after the handle is cleared
	 * carries no h: part.
	 */
	private void errorLog(String message)
	{
		StringBuffer msg = new StringBuffer(100);
		msg.append("*ERROR* RemoteUser: ");
		msg.append(message);
		msg.append(", kernel PID:");
		msg.append(remoteEnv.getKernelPID());
		if (handle != null)
		{
			msg.append(" h:");
			msg.append(JdeUtil.handleToString(handle));
		}
		sE1Logger.severe(LogUtils.SYS_KERNEL, msg.toString(), null, null, null);
	}

	/**
	 * Host and port are added only when remoteEnv is set, and the text is written only at debug
	 * level.
	 */
	private void traceLog(String message)
	{
		StringBuffer msg = new StringBuffer(120);
		msg.append("RemoteUser: ");
		msg.append(message);
		if (remoteEnv != null)
		{
			msg.append(", host:");
			msg.append(remoteEnv.getHost());
			msg.append(":");
			msg.append(remoteEnv.getPort());
		}
		msg.append(", kernel PID:");
		msg.append(remoteEnv.getKernelPID());
		if (handle != null)
		{
			msg.append(" h:");
			msg.append(JdeUtil.handleToString(handle));
		}
		if (sE1Logger.isDebug())
			sE1Logger.debug(LogUtils.SYS_KERNEL, msg.toString(), null, null, null);
	}

	/**
	 * A user still holding a handle at finalization logs an error and is then released through
	 * free.
	 */
	protected void finalize()
	{
		if (handle != null)
		{
			errorLog("RemoteUser freed via finialize.  free() should ALWAYS be called explicitly");
			free();
		}
	}

	RemoteUser(RemoteEnv remoteEnv, RemoteTranContext tranContext)
	{
		this.remoteEnv = remoteEnv;
		this.tranContext = tranContext;
	}

	byte handle[];
	RemoteEnv remoteEnv;
	RemoteTranContext tranContext;
	static Class remoteUserClass;
	/**
	 * The Class is looked up once by name and cached in remoteUserClass, and its name becomes the
	 * logger name.
	 */
	private static E1Logger sE1Logger = JdeLog.getE1Logger((remoteUserClass == null ? (remoteUserClass = classForName("com.brivoza.system.kernel.RemoteUser")) : remoteUserClass).getName());

	static Class classForName(String className) {
	
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A missing class is turned into NoClassDefFoundError with the lookup failure as its
			// cause, so it surfaces during static initialization.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	
	}
}
