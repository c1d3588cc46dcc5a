/*
 * Keeps named pools of reusable worker threads, one per name in a static registry, and hands work
 * to them in two ways: getThread, which may block until a worker frees up, or addRequest, which
 * queues a job. Idle workers sit on a stack. requestFIFOType records, in arrival order, whether
 * each pending entry is a queued job (true) or a blocked getThread caller (false), so getRequest,
 * which a worker calls when it has no work, serves them in that order. While any entry is pending,
 * new callers skip the idle stack and join the line. createThreads grows the pool when a request
 * cannot be served at once, and a daemon monitor stops workers that have idled too long, down to
 * minPoolSize.
 */
package com.brivoza.base.util.threadpool;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

public class JDEThreadPool {

	private static E1Logger sE1Logger = JdeLog
			.getE1Logger(JDEThreadPool.class.getName());

	private ThreadGroup myThreadGroup = null;

	/**
	 * Idle workers. getRequest pushes them, and getThread and addRequest pop from the top, so the
	 * most recently idled worker is reused first while the monitor trims from the bottom. It is
	 * also the lock for pool size and currentWaitingRequests, and the monitor that blocked
	 * getThread callers wait on.
	 */
	private Stack waitingThreads = null;

	/**
	 * Jobs from addRequest not yet taken, in arrival order. Its monitor also guards reading and
	 * removing the head of requestFIFOType.
	 */
	private Vector requestQueue = null;

	// true for a request queued by addRequest, false for a caller blocked in getThread
	private Vector requestFIFOType = null;

	private int minPoolSize = 0;

	private int maxPoolSize = 0;

	private int currentPoolSize = 0;

	/**
	 * Bound on requestFIFOType's size, checked on entry to getThread and addRequest; once it is
	 * reached they throw PoolBusyException.
	 */
	private int maxWaitingRequests = 0;

	/**
	 * Number of queued jobs plus blocked getThread callers. While it is above zero, new requests
	 * bypass the idle stack so they cannot overtake those already waiting.
	 */
	private int currentWaitingRequests = 0;

	/**
	 * Only grows, so each worker in this pool gets a distinct name number even after others are
	 * stopped.
	 */
	private int noOfThreadsCreated = 0;

	private int incrementSize = 5;

	private int defaultPriority = Thread.NORM_PRIORITY;

	/**
	 * Milliseconds the monitor sleeps between passes.
	 */
	private long checkInterval = 600000; // 10 minutes

	/**
	 * Milliseconds since a worker's last completion after which the monitor may stop it.
	 */
	private long allowableIdleTime = 600000; // 10 minutes

	private Thread monitorThread = null;

	private boolean poolWorking = true;

	private static HashMap threadPoolInstances = null;

	/**
	 * Builds the collections before createThreads starts the first batch of workers, which receive
	 * this pool. The batch is minPoolSize workers, or up to incrementSize if minPoolSize is zero.
	 */
	private JDEThreadPool(int minPoolSize, int maxPoolSize,
			int maxWaitingRequests, int defaultPriority, int incrementSize,
			String name) {

		waitingThreads = new Stack();
		requestQueue = new Vector(maxWaitingRequests);
		requestFIFOType = new Vector(maxWaitingRequests);

		this.minPoolSize = minPoolSize;
		this.maxPoolSize = maxPoolSize;
		this.maxWaitingRequests = maxWaitingRequests;
		this.incrementSize = incrementSize;
		this.defaultPriority = defaultPriority;
		myThreadGroup = new ThreadGroup(name);

		createThreads();
		createMonitorThread();
	}

	public void setAllowableIdleTime(long allowableIdleTime) {
		this.allowableIdleTime = allowableIdleTime;
	}

	/**
	 * Read at each monitor sleep, so a new value applies from the pass after the current sleep
	 * ends.
	 */
	public void setPoolCheckTime(long checkInterval) {
		this.checkInterval = checkInterval;
	}

	/**
	 * Only records the value; no worker is started or stopped until the next createThreads call or
	 * monitor pass reads it.
	 */
	public void setMinPoolSize(int minPoolSize) {
		this.minPoolSize = minPoolSize;
	}

	public void setMaxPoolSize(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}

	public void setMaxWaitingRequests(int maxWaitingRequests) {
		this.maxWaitingRequests = maxWaitingRequests;
	}

	public void setPoolIncrementSize(int incrementSize) {
		this.incrementSize = incrementSize;
	}

	public void setDefaultPriority(int defaultPriority) {
		this.defaultPriority = defaultPriority;
	}

	public ThreadGroup getThreadGroup() {
		return myThreadGroup;
	}

	public long getAllowableIdleTime() {
		return this.allowableIdleTime;
	}

	public long getPoolCheckTime() {
		return this.checkInterval;
	}

	public int getMinPoolSize() {
		return this.minPoolSize;
	}

	public int getMaxPoolSize() {
		return this.maxPoolSize;
	}

	public int getMaxWaitingRequests() {
		return this.maxWaitingRequests;
	}

	public int getPoolIncrementSize() {
		return this.incrementSize;
	}

	public int getDefaultPriority() {
		return this.defaultPriority;
	}

	public static Iterator getAllInstances() {
		return threadPoolInstances.values().iterator();
	}

	/**
	 * Synchronized so two callers asking for the same missing name get one pool. An unknown name
	 * creates a pool with min 10, max 50, 50 waiting requests, normal priority and increment 5;
	 * sizes cannot be chosen through this method.
	 */
	public static synchronized JDEThreadPool getInstance(String poolName) {
		JDEThreadPool pool = null;
		pool = (JDEThreadPool) threadPoolInstances.get(poolName);
		if (pool == null) {
			if (sE1Logger.isDebug()) {
				StringBuffer dbgBuf = new StringBuffer(286);
				dbgBuf.append(
						"Thread Pool with Name ").append(poolName).append(
						" doesn't exist.").append("\n");
				dbgBuf.append(
						"Creating new thread pool with defaults minSize = 10,")
						.append(" maxSize =50, maxQueuedRequests = 50");
				sE1Logger.debug(LogUtils.SYS_BASE,
						dbgBuf.toString(), null, null, null);
			}
			pool = new JDEThreadPool(10, 50, 50, Thread.NORM_PRIORITY, 5,
					poolName);
			threadPoolInstances.put(poolName, pool);
		}

		return pool;
	}

	private void createMonitorThread() {
		if (monitorThread == null) {
			Runnable monitorRunnable = new Runnable() {

				public void run() {

					boolean done = true;
					// done is never changed, so the loop runs for the life of the process. The
					// thread is a daemon so it does not keep the JVM running.
					while (done) {
						try {
							// A failed or interrupted sleep is logged and the pass still runs.
							Thread.sleep(checkInterval);
						} catch (Exception e) {
							sE1Logger.severe(LogUtils.SYS_BASE,
									"Exception while Thread.sleep() "
											+ "in createMonitorThread() "
											+ e.getMessage(), null, null, e);
						}

						synchronized (waitingThreads) {

							if (sE1Logger.isDebug()) {
								sE1Logger.debug(LogUtils.SYS_BASE,
										Thread.currentThread().getName()
												+ " checking pool.", null, null,
										null);
							}
							JDEPooledThread st;

							// Index 0 is the bottom of the stack, the worker pushed earliest. The
							// pass stops at minPoolSize idle workers, or at the first worker not
							// idle long enough, since entries above it were pushed later. Example:
							// min 10 and 13 idle, with the two bottom workers past the limit: two
							// are stopped and the third ends the pass.
							while ((waitingThreads.size() > minPoolSize)) {
								if ((System.currentTimeMillis() - ((JDEPooledThread) waitingThreads
										.firstElement()).getLastCompletionTime()) >= allowableIdleTime) {
									st = (JDEPooledThread) waitingThreads
											.remove(0);
									st.stopRunning();
									// Lowering the count under this lock lets a later
									// createThreads call start a replacement.
									currentPoolSize--;

									if (sE1Logger.isDebug()) {
										StringBuffer dbgBuf = new StringBuffer(
												286);
										dbgBuf.append(
												Thread.currentThread().getName())
												.append(
														" removing idle thread ")
												.append(st.getName()).append(
														" which idled for ")
												.append(
														System.currentTimeMillis()
																- st
																		.getLastCompletionTime());
										sE1Logger.debug(LogUtils.SYS_BASE,
												dbgBuf.toString(), null, null,
												null);
									}
								} else {
									if (sE1Logger.isDebug()) {
										StringBuffer dbgBuf = new StringBuffer(
												286);
										dbgBuf.append(
												((JDEPooledThread) waitingThreads
														.firstElement())
														.getName()).append(
														" Idle Time:  ").append(
														System
																.currentTimeMillis()
																- ((JDEPooledThread) waitingThreads
																		.firstElement())
																		.getLastCompletionTime());
										sE1Logger.debug(LogUtils.SYS_BASE,
												dbgBuf.toString(), null, null,
												null);
									}
									break;
								}
							}
						}
					}
				}
			};

			monitorThread = new Thread(monitorRunnable, myThreadGroup.getName()
					+ " Thread Pool Monitor");
			monitorThread.setDaemon(true);
			monitorThread.start();
		}
	}

	/**
	 * getThread and addRequest call this while holding the waitingThreads lock. Example: current 0
	 * and min 10 gives 10; current 12, max 50 and increment 5 gives 5; current 48 gives 2; current
	 * 50 gives none.
	 */
	private void createThreads() {
		int additionalSize = 0;
		JDEPooledThread st;
		if (currentPoolSize < minPoolSize) {
			additionalSize = minPoolSize - currentPoolSize;
		} else if (currentPoolSize < maxPoolSize) {
			additionalSize = maxPoolSize - currentPoolSize;
			additionalSize = Math.min(additionalSize, incrementSize);
		}
		// The size rises before the workers start, so a later call counts them even if they have
		// not yet reached getRequest.
		currentPoolSize += additionalSize;
		if ((additionalSize > 0) && sE1Logger.isDebug()) {
			StringBuffer dbgBuf = new StringBuffer(286);
			dbgBuf.append("Created ").append(additionalSize).append(
					" threads. Current Size = ").append(currentPoolSize);
			sE1Logger.debug(LogUtils.SYS_BASE,
					dbgBuf.toString(), null, null, null);
		}
		for (int i = 0; i < additionalSize; i++) {
			// Each worker belongs to myThreadGroup, which is how isCurrThreadFromPool recognises
			// it.
			st = new JDEPooledThread(myThreadGroup, this);
			st.setName("Thread #" + noOfThreadsCreated++);
			st.setPriority(defaultPriority);
			st.start();
		}
	}

	/**
	 * getThread uses this to reject calls made from one of this pool's own workers.
	 */
	private boolean isCurrThreadFromPool() {
		if (Thread.currentThread().getThreadGroup().equals(myThreadGroup)) {
			return true;
		}
		return false;
	}

	/**
	 * The default timeToWait of -1 means the caller does not wait for a worker to free up.
	 */
	public JDEThread getThread(Runnable requestRunnable)
			throws PoolBusyException, ThreadUnavailableException,
			ThreadFromSamePoolException {
		return getThread(requestRunnable, defaultPriority, -1);
	}

	public JDEThread getThread(Runnable requestRunnable, int requestPriority)
			throws PoolBusyException, ThreadUnavailableException,
			ThreadFromSamePoolException {
		return getThread(requestRunnable, requestPriority, -1);
	}

	public JDEThread getThread(Runnable requestRunnable, int requestPriority,
			long timeToWait) throws PoolBusyException,
			ThreadUnavailableException, ThreadFromSamePoolException {
		JDEThread request = null;
		JDEPooledThread st = null;
		// A fresh Boolean rather than Boolean.FALSE gives this caller's marker its own identity,
		// which the removeIf below matches with ==.
		Boolean marker = new Boolean(false);
		if (isCurrThreadFromPool()) {
			throw new ThreadFromSamePoolException(
					"Pooled Thread cannot request thread from same pool");
		}

		// Example: 15 becomes MAX_PRIORITY (10), 0 becomes MIN_PRIORITY (1).
		if (requestPriority > Thread.MAX_PRIORITY) {
			requestPriority = Thread.MAX_PRIORITY;
		} else if (requestPriority < Thread.MIN_PRIORITY) {
			requestPriority = Thread.MIN_PRIORITY;
		}

		if (requestFIFOType.size() < maxWaitingRequests) {
			synchronized (waitingThreads) {
				// The fast path applies only when nobody is queued or blocked ahead; otherwise
				// this caller joins the line.
				if ((waitingThreads.size() > 0)
						&& (currentWaitingRequests == 0)) {
					st = (JDEPooledThread) waitingThreads.pop();
					// The request id is the current time in milliseconds.
					long requestID = System.currentTimeMillis();
					String requestName = Thread.currentThread().getName();
					request = new JDEThread(requestName, requestID, st);
					st.setPriority(requestPriority);
					st.setRequest(requestRunnable, requestID);
				} else {
					// New workers started here reach getRequest, push themselves and notify a
					// waiting caller.
					createThreads();
					try {

						currentWaitingRequests++;
						if (sE1Logger.isDebug()) {
							StringBuffer dbgBuf = new StringBuffer(286);
							dbgBuf.append(Thread.currentThread().getName())
									.append(" blocked for threads. ").append(
											"Stack size: ").append(
											waitingThreads.size());
							sE1Logger.debug(LogUtils.SYS_BASE,
									dbgBuf.toString(), null, null, null);
						}
						requestFIFOType.add(marker);
						if (sE1Logger.isDebug()) {
							StringBuffer dbgBuf = new StringBuffer(286);
							dbgBuf.append(Thread.currentThread().getName())
									.append(" waiting for ").append(timeToWait)
									.append(" milliseconds.");
							sE1Logger.debug(LogUtils.SYS_BASE,
									dbgBuf.toString(), null, null, null);
						}
						if (timeToWait >= 0) {
							// wait releases the waitingThreads lock so a worker in getRequest can
							// push itself and notify. A value of 0 waits until notified; a
							// negative value skips waiting, so only a worker that is already idle
							// can be taken.
							waitingThreads.wait(timeToWait);
						}

						// Reached after a notify, a timeout or no wait at all. An empty stack
						// leaves request null, which becomes ThreadUnavailableException below.
						if (waitingThreads.size() > 0) {
							st = (JDEPooledThread) waitingThreads.pop();
							long requestID = System.currentTimeMillis();
							String requestName = Thread.currentThread()
									.getName();
							request = new JDEThread(requestName, requestID, st);
							st.setPriority(requestPriority);
							st.setRequest(requestRunnable, requestID);
						} else {
							if (sE1Logger.isDebug()) {
								sE1Logger.debug(
										LogUtils.SYS_BASE,
										Thread.currentThread().getName()
												+ " returning empty.", null,
										null, null);
							}
						}
						currentWaitingRequests--;

					} catch (Exception e) {
						sE1Logger.severe(LogUtils.SYS_BASE, e.getMessage()
								+ " in JDEThreadPool.getThread()\n", null, null,
								e);
					}
				}
			}
			// The caller leaves: its marker, if no idle thread consumed it, is removed so that it
			// cannot park a later thread ahead of a queued job. Removed under requestQueue, the
			// lock getRequest holds while it reads the head.
			synchronized (requestQueue) {
				requestFIFOType.removeIf(entry -> entry == marker);
			}

			if (request == null) {
				throw new ThreadUnavailableException(
						"No threads available at current time");
			}

			return request;
		}

		throw new PoolBusyException("No. of requests exceeds Max requests");
	}

	/**
	 * Never blocks, unlike getThread: the job either starts now on an idle worker or is queued
	 * with a true marker for getRequest to hand out. The caller gets the same kind of handle
	 * either way.
	 */
	public JDEThread addRequest(Runnable requestRunnable)
			throws PoolBusyException {
		JDEPooledThread st = null;

		if (requestFIFOType.size() < maxWaitingRequests) {
			JDEThread request = null;
			request = new JDEThread(Thread.currentThread().getName(),
					requestRunnable);

			// Locks are taken in the order requestQueue then waitingThreads, the same order as
			// getRequest, so the two cannot deadlock each other.
			synchronized (requestQueue) {
				synchronized (waitingThreads) {
					if ((waitingThreads.size() > 0)
							&& (currentWaitingRequests == 0)) {
						st = (JDEPooledThread) waitingThreads.pop();
						if (sE1Logger.isDebug()) {
							StringBuffer dbgBuf = new StringBuffer(286);
							dbgBuf.append(st.getName()).append(
									" got request. ").append("Stack size: ")
									.append(waitingThreads.size());
							sE1Logger.debug(LogUtils.SYS_BASE,
									dbgBuf.toString(), null, null, null);
						}

						long requestID = System.currentTimeMillis();
						request.requestStarted(requestID, st);
						st.setRequest(requestRunnable, requestID);
						return request;
					}
					// Below maxPoolSize, workers started here will reach getRequest and can take
					// this job.
					createThreads();
					currentWaitingRequests++;
				}
				// Job and marker are appended under requestQueue, the lock getRequest holds, so
				// the n-th true marker matches the n-th queued job.
				requestQueue.add(request);
				requestFIFOType.add(new Boolean(true));
				return request;
			}
		}

		throw new PoolBusyException("No. of requests exceeds Max requests");
	}

	/**
	 * Called by a pooled thread when it has no work. The head of requestFIFOType decides: true
	 * hands it the oldest queued addRequest job; false or empty parks the thread on the stack and
	 * wakes one caller blocked in getThread. Any head entry is consumed; a false entry still
	 * there when its caller leaves getThread is removed by that caller.
	 */
	Runnable getRequest(JDEPooledThread pooledThread) {

		synchronized (requestQueue) {
			// remove(0) runs whenever the list is non-empty, so a false head is dropped here and
			// that caller is served through the notify below.
			if ((requestFIFOType.size() > 0)
					&& ((Boolean) requestFIFOType.remove(0)).booleanValue()) {
				synchronized (waitingThreads) {
					// currentWaitingRequests is guarded by waitingThreads, so that lock is taken
					// briefly inside requestQueue.
					currentWaitingRequests--;
				}
				JDEThread request = (JDEThread) requestQueue.remove(0);
				long requestID = System.currentTimeMillis();
				request.requestStarted(requestID, pooledThread);
				pooledThread.setRequestID(requestID);
				return request.getRequest();
			}

			synchronized (waitingThreads) {
				// Resets any priority a getThread caller set before the worker waits idle.
				pooledThread.setPriority(defaultPriority);
				waitingThreads.push(pooledThread);
				if (sE1Logger.isDebug()) {
					StringBuffer dbgBuf = new StringBuffer(286);
					dbgBuf.append(Thread.currentThread().getName()).append(
							" adding itself to waitingThreads list. ").append(
							"Stack size: ").append(waitingThreads.size());
					sE1Logger.debug(LogUtils.SYS_BASE,
							dbgBuf.toString(), null, null, null);
				}
				// Wakes one caller blocked in getThread, which then pops the top of the stack.
				waitingThreads.notify();
			} // end of synchronized (waitingThreads)
		}
		// null means no job was handed out; the worker is now on the idle stack.
		return null;
	}

	/**
	 * Only sets the flag and unregisters the pool; workers and the monitor are left running, and a
	 * later getInstance with the same name builds a new pool.
	 */
	public void closePool() {
		poolWorking = false;
		// values().remove drops the first entry whose value equals this pool.
		threadPoolInstances.values().remove(this);
	}

	public boolean isPoolWorking() {
		return poolWorking;
	}

	static {
		// Created at class load, before any getInstance call can reach the registry.
		threadPoolInstances = new HashMap(10, 0.75f);
	}
}
