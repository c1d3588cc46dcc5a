package com.brivoza.system.net;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.Server;
import com.brivoza.system.lib.JdeError;
import com.brivoza.system.lib.JdeEvent;
import com.brivoza.system.lib.JdeEventListener;
import com.brivoza.system.lib.JdeProperty;
import com.brivoza.system.lib.NotificationManager;

import java.util.Hashtable;

public class JdeConnectionManager {

	private static E1Logger sE1Logger = JdeLog .getE1Logger(JdeConnectionManager.class.getName());

	static final int DEFAULT_MAX_POOL_SIZE = 50;
	static final int INITAL_NUM_OF_POOLS = 10;

	// the interval at which the pools are cleaned of inactive bad connections
	static int CLEAN_POOL_INTERVAL = 5 * 60 * 1000;

	// singleton manager
	static final JdeConnectionManager manager = new JdeConnectionManager();

	// connection pools, one per hostname and port
	JdeConnectionPool[] pools;

	/**
	 * A maxPoolSize of zero or less is not checked here; each new pool takes this value as its
	 * slot count.
	 */
	int maxPoolSize = JdeProperty.getProperty("JDENET", "maxPoolSize", DEFAULT_MAX_POOL_SIZE);

	// monitor metric attribute methods
	// --------------------------------

	public int getMaxPoolSize()
	{
		return this.maxPoolSize;
	}

	public void setMaxPoolSize(int maxPoolSize)
	{
		// The manager value changes even when some pools refuse it, so pools made later get the
		// new size.
		this.maxPoolSize = maxPoolSize;

		// set sub-pool sizes as well
		JdeConnectionPool[] subPools = getPools();
		String badPools = null;
		for (int i = 0; i < subPools.length; i++) {
			try {
				// A pool throws JdeError when asked to shrink; the loop still tries every other
				// pool and then reports all failures in one error.
				subPools[i].setMaxPoolSize(maxPoolSize);
			} catch (JdeError je) {
				if (badPools == null)
					badPools = subPools[i].getName();
				else
					badPools += ", " + subPools[i].getName();
			}
		}
		if (badPools != null)
			throw new JdeError("These pools could NOT be readjusted:" + badPools);
	}

	// end monitor metric attribute methods
	// ------------------------------------

	/*
	 * Private constructor. This is a singleton class, by marking it private we
	 * force the user to use the getManager() method to get an instance of this
	 * Class.
	 */
	private JdeConnectionManager()
	{
		// if the instance name has been set then we are running as part of an
		// instance
		// so register the connection manager mbean.
		if (E1Agent.getAgent().getInstanceName() != null)
		{
			// The null Hashtable means the runtime metric is registered with no extra properties.
			Server.getServer().registerRuntimeMetric(this, (Hashtable) null,"jdenet_connection_manager");
		}

		// create the array of connection pools
		this.pools = new JdeConnectionPool[INITAL_NUM_OF_POOLS];

		// create the pool cleaner job
		@SuppressWarnings("unused")
		PoolCleanerJob pcj = new PoolCleanerJob();
	}

	/**
	 * Clean each connection pool in the connection manager pool.
	 * 
	 */
	void cleanPools()
	{
		for (int i = 0; i < this.pools.length; i++)
		{
			JdeConnectionPool subPool = this.pools[i];
			// Slots fill from the front, but this loop still checks the whole array for null.
			if (subPool == null) {
				continue;
			}

			// clean the subPool
			subPool.cleanPool();
		}
	}

	// Singleton JdeConnectionManager getManager method
	public static JdeConnectionManager getManager()
	{
		return JdeConnectionManager.manager;
	}

	/**
	 * Check out a socket from the pool. If the pool for the specified host is
	 * already full and none of the connections is free, then wait for maxtime
	 * milliseconds for a connection to be available to be checked out.
	 */
	public JdeSocket checkout(String hostname, int hostPort, long maxTime)
			throws JdeNetTimeoutException, JdeNetConnectFailedException, JdeNetHostException
	{
		// The host is upper-cased so "host" and "HOST" share one pool; getPool upper-cases it
		// again.
		return getPool(hostname.toUpperCase(), hostPort).checkout(maxTime);
	}

	/**
	 * Checkin a socket back to the corresponding pool.
	 */
	public void checkin(JdeSocket jdeSocket)
	{
		// The socket's host and port pick the pool; if no pool matches, getPool creates an empty
		// one and checkin then throws because the socket is not in it.
		getPool(jdeSocket.getHostname(), jdeSocket.getConnectPort()).checkin(jdeSocket);
	}

	/**
	 * Check-in a bad socket back to pool. When a bad socket is checked in, it
	 * is closed and removed from the Pool.
	 */
	public void checkinBad(JdeSocket jdeSocket)
	{
		getPool(jdeSocket.getHostname(), jdeSocket.getConnectPort()).checkinBad(jdeSocket);
	}

	/**
	 * Gets the JdeConnectionPool for the specified server hostname and
	 * port. If the pool does not exist, then create one.
	 */
	synchronized JdeConnectionPool getPool(String hostname, int port)
	{
		// create a key out of the host name and port
		hostname = hostname.toUpperCase();

		// search for an existing pool
		for (int i = 0; i < this.pools.length; i++)
		{
			JdeConnectionPool pool = this.pools[i];
			// Pools are never removed, so the first null slot marks the end of the used part and
			// the key is known to be absent.
			if (pool == null) {
				// end of array, pool doesn't exist, but we have an empty spot
				// for it

				// create the pool
				JdeConnectionPool newPool = new JdeConnectionPool(hostname, port, this.maxPoolSize);

				// save the connection pool
				this.pools[i] = newPool;

				// return what we created
				return newPool;
			}
			// The name matches only as the upper-cased text; two spellings that resolve to the
			// same address still get separate pools.
			if (pool.equals(hostname, port)) {
				// found matching pool, return it
				return pool;
			}
		}

		// we made it here, so no connection pool matches that hostname and port
		// and there isn't any room to hold it
		// create a bigger array
		JdeConnectionPool[] newPools = new JdeConnectionPool[this.pools.length * 2];

		// copy in the pools
		System.arraycopy(this.pools, 0, newPools, 0, this.pools.length);

		// store the new array
		this.pools = newPools;

		// recursive call to perform this method again
		return getPool(hostname, port);
	}

	/**
	 * Close all connections of the pool associated with the specified host and
	 * port.
	 */
	public void closeAllConnections(String hostname, int port)
	{
		getPool(hostname.toUpperCase(), port).closeAllConnections();
	}

	/**
	 * Close all connections for all pools.
	 */
	public synchronized void closeAllConnections()
	{
		for (int i = 0; i < this.pools.length; i++) {
			JdeConnectionPool pool = this.pools[i];
			if (pool != null)
				pool.closeAllConnections();
		}
	}

	public synchronized JdeConnectionPool[] getPools()
	{
		// get size of pool array by iterating and counting non-nulls
		JdeConnectionPool[] dupArray = new JdeConnectionPool[this.pools.length];
		int size = 0;

		for (int i = 0; i < this.pools.length; i++)
		{
			JdeConnectionPool intThread = this.pools[i];
			if (intThread != null) {
				dupArray[size++] = intThread;
			}
		}

		JdeConnectionPool[] finalArray = new JdeConnectionPool[size];
		System.arraycopy(dupArray, 0, finalArray, 0, size);

		return finalArray;
	}

	public synchronized String toString()
	{
		if(this.pools == null) return "";
		// The 20 chars per slot is only a starting capacity; StringBuffer grows as needed.
		StringBuffer sb = new StringBuffer(20 * this.pools.length);
		for (int i = 0; i < this.pools.length; i++)
		{
			JdeConnectionPool pool = this.pools[i];
			if (pool != null)
			{
				sb.append(pool.toString());
			}
		}
		return sb.toString();
	}

	class PoolCleanerJob implements Runnable, JdeEventListener
	{
		Thread thread;

		boolean shutdownJob;

		/**
		 * Constructor creates and starts a low priority thread that maintains
		 * the pool connection health.
		 */
		PoolCleanerJob()
		{
			// Register for a shutdown JdeEvent
			NotificationManager.add("SHUTDOWN", this);

			this.thread = new Thread(this);
			// The suffix is added to the default thread name.
			this.thread.setName(this.thread.getName() + "-PoolCleaner");
			this.thread.setPriority(Thread.MIN_PRIORITY);
			// A daemon thread, so the cleaner never keeps the JVM alive.
			this.thread.setDaemon(true);
			this.thread.start();
		}

		/**
		 * Thread run method. Checks connection pool with a lower priority.
		 */
		public void run()
		{
			try{
				while (true) {
					// go to sleep for a fixed amount of time before cleaning
					// the next pool
					Thread.sleep(CLEAN_POOL_INTERVAL);

					// clean all pools
					cleanPools();
				}
			}catch (InterruptedException ex)
			{
				//the thread was probably terminated by a shutdown signal
				if (!this.shutdownJob)
				{
					// An interrupt without the shutdown flag is logged as an error, and the
					// cleaner still stops for good.
					sE1Logger.severe(LogUtils.SYS_NET, "trying cleanPools", null, null,ex);
				}
			}
		}// run

		public void notifyEvent(JdeEvent event)
		{
			// The flag is set before the interrupt so that run sees a shutdown and stays quiet.
			this.shutdownJob = true;
			this.thread.interrupt();
		}
	} // PoolCleanerJob

}
