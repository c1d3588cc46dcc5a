package com.brivoza.system.net;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.Server;
import com.brivoza.system.lib.JdeError;

import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

/**
 * Pool of connections to a specified host. The connection pool is a
 * JdeSocket array for a particular host connection. Slots without a
 * connection are null.
 * 
 * During checkout a free connection is reused; otherwise a new connection is
 * created in the first empty slot and marked used.
 * 
 * connections only grows in size, through setMaxPoolSize.
 */
public class JdeConnectionPool extends NotificationBroadcasterSupport {

	private static E1Logger sE1Logger = JdeLog
			.getE1Logger(JdeConnectionPool.class.getName());

	String host;

	int port;

	// allocated pool of JdeSocket connections for this host
	JdeSocket connections[];

	int maxPoolSize;

	/**
	 * Changed only inside synchronized checkout; the getter reads it without the lock.
	 */
	int numOfThreadsWaiting;

	int maxThreadsWaited;

	private ObjectName objectName = null;

	/**
	 * Create a JdeConnectionPool object.
	 */
	JdeConnectionPool(String host, int port, int maxPoolSize) {
		sE1Logger.debug(LogUtils.SYS_JAS, "Creating a JDENET connection pool for host '"
				+ host + ":" + port + "'.", null, null, null);

		this.host = host;
		this.port = port;
		this.maxPoolSize = maxPoolSize;

		// allocate pool, but not connections
		this.connections = new JdeSocket[this.maxPoolSize];

		// if the instance name has been set then we are running as part of an
		// instance
		// so register the mbean.
		if (E1Agent.getAgent().getInstanceName() != null) {
			Hashtable<String,String> extraProperties = new Hashtable<String,String>();
			extraProperties.put("hostName", host);
			extraProperties.put("hostPort", Integer.toString(port));
			try{
				this.objectName = new ObjectName(Server.getServer().registerRuntimeMetric(this, extraProperties, "jdenet_connection_pool"));
			}catch(Throwable t){
				sE1Logger.warn(LogUtils.SYS_MGMT, "Unable to register the JDENET connection pool for host '"
						+ host + ":" + port + "'.", "The pool will not be manageable via SCF.", t);
			}
		}

	}// JdeConnectionPool

	/**
	 * Get a socket connection. This section is synchronized to prevent multiple
	 * threads from connecting at the same time. Wait for an open connection for
	 * maxTime milliseconds before raising a JdeNetTimoutException if we have
	 * waited longer.
	 */
	synchronized JdeSocket checkout(long maxTime) throws JdeNetTimeoutException,
	JdeNetConnectFailedException, JdeNetHostException {
		JdeSocket result = null;
		long current = System.currentTimeMillis(); // capture start time
		long waitTime = 0;

		// maxTime == 0 means wait with no limit, since wait(0) blocks until a notify arrives.
		while ((maxTime == 0) || ((System.currentTimeMillis() - current) <= maxTime)) {
			result = getConnection();
			if (result != null) {
				break;
			}
			if (maxTime > 0) {
				// Elapsed time is measured again before each wait so the total wait stays near
				// maxTime; with maxTime 0 waitTime stays 0. Once maxTime is used up, no wait is left.
				waitTime = System.currentTimeMillis() - current;
				if (waitTime >= maxTime) {
					break;
				}
			}
			// empty pool, so wait until the timeout has expired or we have a
			// available connection
			try {
				this.numOfThreadsWaiting++;
				if (this.maxThreadsWaited < this.numOfThreadsWaiting) {
					this.maxThreadsWaited = this.numOfThreadsWaiting;
				}
				// wait gives up the monitor, letting checkin run and notify; a spurious wakeup
				// just loops and tries again.
				wait(maxTime - waitTime);
			} catch (InterruptedException e) {
				// An interrupt stops the wait and shows up as a timeout; the interrupt flag is not
				// set again.
				break;
			} finally {
				// The waiting count goes down even when the wait is interrupted.
				this.numOfThreadsWaiting--;
			}
		}
		// if we made it here, then we had empty pool and we waited until our
		// time limit expired
		if (result == null) {
			throw new JdeNetTimeoutException("Timeout waiting for connection checkout for "
					+ this.host + ":" + this.port);
		}

		if (JdeNetUtil.getNetTraceFlag()) {
			JdeNetUtil.traceLog("Check out: " + result);
		}

		// This socket is 'checkedout' from the JdeConnectionManager
		result.setCheckoutTime(System.currentTimeMillis());

		return result;
	}// checkout

	/**
	 * Checkin a socket back to the pool. If socket is not in pool, a JdeError
	 * is thrown. Called by JdeConnectionManager checkin method.
	 */
	synchronized void checkin(JdeSocket socket) {
		int index = findSocket(socket);
		if (index == -1) {
			throw new JdeError("Checkin failed. Connection not in pool.");
		}

		synchronized (this.connections) {
			socket.setTimeout(0);
			socket.setCheckoutTime(0);
			socket.setUsed(false);
		}

		if (JdeNetUtil.getNetTraceFlag()) {
			JdeNetUtil.traceLog("Check in:  " + socket);
		}

		// notify wakes a single waiter, the one that can take the slot just freed.
		notify(); // wakeup 1 waiting thread
	}// checkin

	/*
	 * Check-in a bad socket back to pool. When a bad socket is checked in, it
	 * is closed and removed from the pool.
	 */
	synchronized void checkinBad(JdeSocket socket) {
		if (JdeNetUtil.getNetTraceFlag()) {
			JdeNetUtil.traceLog("Bad Socket (closed by server?): " + socket);
		}

		try {
			// The socket is disconnected before it is looked up, so even one not in the pool gets
			// closed.
			socket.disconnect();
		} catch (IOException e) {
		}

		int index = findSocket(socket);
		if (index == -1) {
			// was most likely removed, just quit
			return;
		}

		synchronized (this.connections) {
			// Clearing the slot lets the next checkout build a fresh connection there.
			this.connections[index] = null; // free up the slot
		}
		notify(); // wakeup 1 waiting thread

		// get rid of others - just in case!
		cleanPool();
	}// checkinBad

	/**
	 * Find index of the socket in the pool. Return -1 if not found.
	 */
	int findSocket(JdeSocket socket) {
		synchronized (this.connections) {
			// The bound is maxPoolSize, which equals connections.length because setMaxPoolSize
			// replaces both together.
			for (int i = 0; i < this.maxPoolSize; i++) {
				if (this.connections[i] == socket) {
					return i;
				}
			}
		}
		return -1;
	}// findSocket

	/**
	 * Close all connections associated with 'this' pool or host.
	 */
	synchronized void closeAllConnections() {
		if (JdeNetUtil.getNetTraceFlag()) {
			JdeNetUtil.traceLog("closeAllConnections: " + getName());
		}
		synchronized (this.connections) {
			for (int i = 0; i < this.maxPoolSize; i++) {
				JdeSocket socket = this.connections[i];
				if (socket != null) {
					try {
						socket.disconnect();
					} catch (IOException e) {

						// to prevent construction of individual strings - just
						// appends
						final StringBuffer strBuff = new StringBuffer(286);
						strBuff.append("Unable to close connection: ");
						strBuff.append(socket);
						strBuff.append("\n");
						strBuff.append("trying findSocket.disconnect");

						sE1Logger
								.severe(LogUtils.SYS_NET, strBuff.toString(), null, null, e);
					}
				}
				// Every slot is cleared, even those whose sockets are still checked out; a later
				// checkin of one of those throws because it is no longer in the pool.
				this.connections[i] = null;
			}
		} // synchronized
	}// closeAllConnections

	/**
	 * Get the number of threads waiting for a connection from the pool.
	 */
	public int getNumOfThreadsWaiting() {
		return this.numOfThreadsWaiting;
	}// getNumOfThreadsWaiting

	/**
	 * Get the maximum number of threads that waited at any one time.
	 */
	public int getMaxThreadsWaited() {
		return this.maxThreadsWaited;
	}// getMaxThreadsWaited

	/**
	 * Get a connection. If there is a free connection in the array, then
	 * return it; otherwise, create a new connection in the first empty slot.
	 * If the pool is full, return a null socket.
	 */
	private JdeSocket getConnection()
	throws JdeNetConnectFailedException, JdeNetHostException {
		JdeSocket socket = null;
		int index = -1;

		// find a connection that is created and is not in use
		synchronized (this.connections) {
			// An idle existing socket is preferred over a new one; the first empty slot is
			// remembered in case none is idle.
			for (int i = 0; i < this.maxPoolSize; i++) {
				JdeSocket sock = this.connections[i];
				if (sock == null) {
					// remember the first empty slot
					if (index == -1) {
						index = i;
					}
				} else if (sock.getUsed() == false) {
					// we have an existing connection, mark it used
					sock.setUsed(true);
					socket = sock;
					break;
				}
			}
		}

		// create new conn object if needed
		if ((socket == null) && (index > -1)) {
			// The connect runs while the pool monitor is held, so other checkouts on this pool
			// wait until it finishes.
			socket = createConnection();
			// mark it used for the requesting thread
			socket.setUsed(true);

			synchronized (this.connections) {
				// The slot is filled only after a successful connect; on failure the exception
				// propagates and the slot stays null.
				this.connections[index] = socket;
			}
		}

		// Null means every slot holds a socket in use.
		return socket;
	}// getConnection

	/**
	 * Create a new connection.
	 */
	private JdeSocket createConnection()
	throws JdeNetConnectFailedException, JdeNetHostException {
		if (JdeNetUtil.getNetTraceFlag()) {
			JdeNetUtil.traceLog("Create new connection request for " + this.host + ":" + this.port);
		}

		JdeSocket socket = null;
		try {
			socket = new JdeSocket(this.host, this.port); // create and
			// connect
			socket.connect();
		} catch (java.io.EOFException e) {
			// A common problem is the server hitting JDENET_N limit 
			// and closing the connection.
			Notification notification = new Notification(
					"jdenet.connect.failed", this.objectName != null ? this.objectName : this,
					System.currentTimeMillis(),
					"Unable to connect to '" + this.host + ":" + this.port
					+ "'.");
			notification.setUserData(e);
			sendNotification(notification);

			throw errorLog(new JdeNetConnectFailedException(
					"Connection closed by server - maximum JDENET_N connections exceeded?"));
		} catch (IOException e) {
			Notification notification = new Notification(
					"jdenet.connect.failed", this.objectName != null ? this.objectName : this,
					System.currentTimeMillis(),
					"Unable to connect to '" + this.host + ":" + this.port
					+ "'.");
			notification.setUserData(e);
			sendNotification(notification);
			throw errorLog(new JdeNetConnectFailedException(e.getMessage()));
		}

		if (JdeNetUtil.getNetTraceFlag()) {
			JdeNetUtil.traceLog("New connection created: " + socket);
		}

		return socket;
	}// createConnection

	/**
	 * Clean the socket connection pool for this host. Remove bad connections
	 * and close them.
	 */
	public synchronized void cleanPool() {
		if (JdeNetUtil.getNetTraceFlag()) {
			JdeNetUtil.traceLog("Clean pool: " + getName());
		}

		synchronized (this.connections) {
			// cleanup the entire pool
			for (int i = 0; i < this.maxPoolSize; i++) {
				JdeSocket currSock = this.connections[i];
				if ((currSock != null) && (currSock.getUsed() == false)) {
					// Only idle sockets are checked; a checked-out socket is left alone even if it
					// is broken.
					if (!currSock.isSocketGood()) {
						if (JdeNetUtil.getNetTraceFlag()) {
							JdeNetUtil.traceLog("Removing Bad connection in pool: " + currSock);
						}
						// free up the slot
						this.connections[i] = null;
						try {
							currSock.disconnect();
						} catch (IOException e) {
						} // this is thread pool cleanup so don't output
					}
				}
			}
		}
		return;
	}// cleanPool

	/**
	 * Return the pools MAX size (capacity).
	 */
	public int getMaxPoolSize()
	{
		return this.maxPoolSize;
	}// getMaxPoolSize

	/**
	 * Set the maximum pool size which is used during initialization and when
	 * the array of pooled connections is expanded. Note that this method cannot
	 * be called while the pool array is being expanded or while one of the
	 * methods is using it.
	 */
	public synchronized void setMaxPoolSize(int maxSize)
	{
		if (maxSize < this.maxPoolSize)
		{
			// The array may only grow, so sockets in use always keep their slot index.
			throw errorLog(new JdeError("Unable to shrink pool size from " + this.maxPoolSize + " to "+ maxSize));
		}
		else if (this.maxPoolSize == maxSize)
		{
			return;
		}
		else
		{
			this.maxPoolSize = maxSize;

			// create a bigger pool
			JdeSocket[] connections = new JdeSocket[this.maxPoolSize];

			// copy in sockets we've already got a connection for
			System.arraycopy(this.connections, 0, connections, 0,this.connections.length);

			this.connections = connections;

			return;
		}
	}

	/**
	 * Special version of equals that doesn't allocate strings to do the
	 * equality test.
	 */
	public boolean equals(String hName, int hPort) {
		if (this.host.equals(hName) && (this.port == hPort)) {
			return true;
		}
		return false;
	}

	/**
	 * Equality is based on class, host name, and host port.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof JdeConnectionPool)) {
			return false;
		}
		JdeConnectionPool other = (JdeConnectionPool) obj;
		if (other.host.equals(this.host) && (other.port == this.port)) {
			return true;
		}
		return false;
	}

	/**
	 * HashCode based on string hashcode and the port number.
	 */
	public int hashCode() {
		int result = 17;
		if (this.host != null) {
			result = 37 * result + this.host.hashCode();
		}
		// With host "A" and port 6015 this gives 37*(37*17+"A".hashCode())+6015, matching the
		// fields equals compares.
		return (37 * result) + this.port;
	}

	public String getHost() {
		return this.host;
	}

	public int getPort() {
		return this.port;
	}

	public String getName() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.host);
		sb.append(':');
		sb.append(this.port);
		return sb.toString();
	}

	public JdeSocket[] getConnections() {
		// A snapshot copy: callers get only live sockets with no null gaps, and the pool array is
		// never exposed.
		JdeSocket[] dupArray = new JdeSocket[this.maxPoolSize];
		int size = 0;
		synchronized (this.connections) {
			for (int i = 0; i < this.maxPoolSize; i++) {
				JdeSocket sock = this.connections[i];
				if (sock != null) {
					dupArray[size++] = sock;
				}
			}
		}

		JdeSocket[] finalArray = new JdeSocket[size];
		System.arraycopy(dupArray, 0, finalArray, 0, size);

		return finalArray;
	}

	/**
	 * Logs the error message and returns the exception.
	 */
	private JdeError errorLog(JdeError e) {
		errorLog(e.getMessage());
		return e;
	}

	private JdeNetConnectFailedException errorLog(JdeNetConnectFailedException e) {
		errorLog(e.getMessage());
		return e;
	}

	private JdeNetHostException errorLog(JdeNetHostException e) {
		errorLog(e.getMessage());
		return e;
	}

	private void errorLog(String msg) {
		// to prevent construction of individual strings - just appends
		final StringBuffer strBuff = new StringBuffer(75);
		strBuff.append("*ERROR* JdeConnectionPool ");
		strBuff.append(getName());
		strBuff.append(' ');
		strBuff.append(msg);
		sE1Logger.severe(LogUtils.SYS_NET, strBuff.toString(), null, null, null);
	}

	public String toString() {

		// About 15 chars per slot plus 100 for the header sets only the starting capacity.
		final int length = 100 + (15 * this.maxPoolSize);
		// a stringBuffer is a variable length array

		final StringBuffer sb = new StringBuffer(length);

		JdeSocket sock = null;
		int poolAmount = 0;
		sb.append("Sockets for host [");
		sb.append(getName());
		sb.append('\n');

		// The scan reads slots without the lock, so the output may be slightly out of date.
		for (int i = 0; i < this.maxPoolSize; i++) {
			sock = this.connections[i];
			if (sock == null) {
				continue;
			}
			poolAmount++;
			sb.append("   Sock:");
			sb.append(sock.toString());
			sb.append('\n');
		}
		sb.append(" Pool:");
		sb.append(poolAmount);
		sb.append(" Max:");
		sb.append(this.maxPoolSize);
		sb.append("  Waiting:");
		sb.append(this.numOfThreadsWaiting);
		sb.append("  Max waited:");
		sb.append(this.maxThreadsWaited);

		return sb.toString();
	}
}
