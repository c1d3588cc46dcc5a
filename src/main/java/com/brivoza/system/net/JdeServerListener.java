/*
 * Receives client messages on a port through a daemon JdeServerListenerThread, which is handed
 * this object. The protected methods putMsg, addSocket and updateConnectionCount feed the request
 * queue, the socket list and the connection counter. Workers take requests with getQueue and send
 * replies on the request's own socket through putQueue. Message-type ranges filter what
 * isMessageValid accepts and can only be set before startListening. stopListening closes the
 * recorded sockets and clears the listening state.
 */
package com.brivoza.system.net;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.system.lib.Queue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class JdeServerListener
{

	private int port;
	private int maxConnection;
	private int maxQueueEntry;
	private int connectionCount;
	private boolean bListening;
	/**
	 * Accept thread; created in the constructor and started only by startListening.
	 */
	JdeServerListenerThread sl;
	static Class jdeServerListenerClass;
	private static E1Logger sE1Logger = JdeLog.getE1Logger(jdeServerListenerClass == null ? (jdeServerListenerClass = classForName("com.brivoza.system.net.JdeServerListener")).getName() : jdeServerListenerClass.getName());
	Queue reqQueue;
	/**
	 * Flat list of pairs: element 2k is a range start and element 2k+1 its inclusive end.
	 */
	Vector ranges;
	/**
	 * Server and client sockets registered through addSocket; stopListening closes them.
	 */
	Vector soc;
	ThreadGroup threadGroup;

	public JdeServerListener(int port)
			throws IOException
	{
		// Defaults to 30 connections and a 30-entry request queue.
		this(port, 30, 30);
	}

	public JdeServerListener(int port, int maxConnection, int maxQueueEntry)
			throws JdeNetException
	{
		this.maxConnection = 0;
		this.maxQueueEntry = 0;
		connectionCount = 0;
		bListening = false;
		sl = null;
		threadGroup = new ThreadGroup("JDE_SERVER_LISTENER");
		this.port = port;
		this.maxConnection = maxConnection;
		this.maxQueueEntry = maxQueueEntry;
		reqQueue = new Queue(this.maxQueueEntry);
		ranges = new Vector();
		soc = new Vector();
		// Created last, once the queue, lists and thread group exist, because it is handed this
		// object.
		sl = new JdeServerListenerThread(this, this.port);
		sE1Logger.mandatory(LogUtils.SYS_NET, (new StringBuffer()).append("Created new JdeServerListener, port=").append(this.port).append(", maxConn=").append(this.maxConnection).append(", maxQueue=").append(this.maxQueueEntry).toString(), null, null, null);
	}

	public void startListening()
	{
		// As a daemon, the thread does not keep the JVM alive. Thread.start throws on a second
		// call, so this may run only once.
		sl.setDaemon(true);
		sl.start();
		bListening = true;
	}

	public void stopListening()
	{
		sE1Logger.debug(LogUtils.SYS_NET, "Stopping jdeServerListener", null, null, null);
		int count = soc.size();
		try
		{
			for(int i = 0; i < count; i++)
			{
				Object obj = soc.elementAt(i);
				if(obj instanceof ServerSocket)
					((ServerSocket)obj).close();
				else
				if(obj instanceof Socket)
					((Socket)obj).close();
				else
					sE1Logger.severe(LogUtils.SYS_NET, "Unknow object in sockets", null, null, null);
			}

		}
		catch(Exception ex)
		{
			sE1Logger.severe(LogUtils.SYS_NET, (new StringBuffer()).append("Exception closing socket ").append(ex.getMessage()).toString(), null, null, ex);
		}
		// Cleared even if closing a socket threw.
		bListening = false;
	}

	public boolean isListening()
	{
		return bListening;
	}

	protected void addSocket(Object obj)
	{
		soc.addElement(obj);
	}

	protected ThreadGroup getThreadGroup()
	{
		return threadGroup;
	}

	public void setVaildMessageRange(int start, int end)
			throws JdeNetException
	{
		// Checks run in order: start above end, then negative end, then listening. A negative
		// start with a non-negative end is accepted.
		if(start > end)
			throw new JdeNetException("Invalid range: From is greater than To value");
		if(end < 0)
			throw new JdeNetException("Invalid range: negative value");
		if(isListening())
			throw new JdeNetException("Set range not allowed when listening");
		ranges.addElement(new Integer(start));
		ranges.addElement(new Integer(end));
	}

	public boolean isMessageValid(JdeMsg msg)
	{
		int size = ranges.size();
		// With no ranges, every type is accepted. Otherwise the type must fall inside at least one
		// inclusive pair: with 256..511 set, 300 passes and 600 fails.
		if(size == 0)
			return true;
		int type = msg.getMsgHdr().getMsgType();
		for(int i = 0; i < size; i += 2)
		{
			Integer from = (Integer)ranges.elementAt(i);
			Integer to = (Integer)ranges.elementAt(i + 1);
			if(type >= from.intValue() && type <= to.intValue())
				return true;
		}

		return false;
	}

	protected void putMsg(JdeMsg msg, int timeOut)
			throws JdeNetException
	{
		try
		{
			// An InterruptedException from the queue is logged and reported as a time-out
			// JdeNetException.
			reqQueue.put(msg, timeOut);
		}
		catch(InterruptedException ex)
		{
			sE1Logger.severe(LogUtils.SYS_NET, (new StringBuffer()).append("putMsg time out after ").append(timeOut).append(" millisecond.").toString(), null, null, ex);
			throw new JdeNetException("putMsg time out");
		}
		sE1Logger.debug(LogUtils.SYS_NET, "putMsg done", null, null, null);
	}

	protected void putMsg(JdeMsg msg)
			throws JdeNetException
	{
		putMsg(msg, 0);
	}

	public void putQueue(JdeMsg msg)
			throws JdeNetException
	{
		JdeSocket socket = null;
		if(msg.getJdeSocket() == null)
		{
			sE1Logger.debug(LogUtils.SYS_NET, (new StringBuffer()).append("Not a valid response message :").append(msg).toString(), null, null, null);
			throw new JdeNetException("Not a valid response message");
		}
		// A reply needs the request's socket and a request that asked for a reply. It is stamped
		// with the socket's unique ID and the response flag before being sent back on that socket.
		if(!msg.expectResponse())
		{
			sE1Logger.debug(LogUtils.SYS_NET, (new StringBuffer()).append("Corresponding incoming message does not expect response :").append(msg).toString(), null, null, null);
			throw new JdeNetException("Corresponding incoming message does not expect response");
		}
		try
		{
			socket = msg.getJdeSocket();
			msg.setResNet(socket.getUniqueID());
			msg.setResponseFlag();
			msg.send(socket);
		}
		catch(IOException ex)
		{
			sE1Logger.severe(LogUtils.SYS_NET, (new StringBuffer()).append("Error when sending message response : ").append(ex.getMessage()).toString(), null, null, ex);
			throw new JdeNetException("Error when sending message response");
		}
	}

	public JdeMsg getQueue(int timeOut)
			throws JdeNetException
	{
		JdeMsg msg = null;
		try
		{
			msg = (JdeMsg)reqQueue.get(timeOut);
		}
		catch(InterruptedException ex)
		{
			sE1Logger.severe(LogUtils.SYS_NET, (new StringBuffer()).append("getQueue time out after ").append(timeOut).append(" millisecond.").toString(), null, null, ex);
			throw new JdeNetException("getQueue time out");
		}
		sE1Logger.debug(LogUtils.SYS_NET, "getQueue done", null, null, null);
		return msg;
	}

	public JdeMsg getQueue()
			throws JdeNetException
	{
		return getQueue(0);
	}

	public int getMaxConnection()
	{
		return maxConnection;
	}

	public void setMaxConnection(int max)
	{
		maxConnection = max;
	}

	public int getActiveConnectionCount()
	{
		return connectionCount;
	}

	/**
	 * Synchronized so that concurrent increments and decrements do not lose updates.
	 */
	protected synchronized void updateConnectionCount(boolean increment)
	{
		if(increment)
			connectionCount++;
		else
			connectionCount--;
	}

	public int getMaxQueueEntry()
	{
		return maxQueueEntry;
	}

	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException ex)
		{
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
		}
	}

}
