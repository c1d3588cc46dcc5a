/*
 * A worker thread that runs one Runnable at a time, either pushed to it through setRequest or
 * pulled from its pool through the pool's getRequest. The run loop fetches work, runs it, counts
 * it, then clears isProcessing and calls finished, which notifies on this thread's own monitor.
 * joinThread waits on that same monitor while the given request ID is still being processed.
 * stopRunning clears canRun so the loop ends.
 */
package com.brivoza.base.util.threadpool;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

class JDEPooledThread extends java.lang.Thread implements ThreadInformation
{

	JDEPooledThread(ThreadGroup g, JDEThreadPool myPool)
	{
		super(g, "");

		this.currExecutionStart = System.currentTimeMillis();
		this.lastCompletion = System.currentTimeMillis();

		this.myPool = myPool;
	}

	void setRequest(Runnable newThread)
	{
		setRequest(newThread, 0);
	}

	/**
	 * A request offered while another is being processed is dropped without any error; notify
	 * wakes the worker if it is waiting in getRequest.
	 */
	synchronized void setRequest(Runnable newThread, long reqID)
	{
		// only accept a new request while idle
		if (!this.isProcessing)
		{
			this.requestID = reqID;
			this.currRequest = newThread;
			this.isProcessing = true;
			notify();
		}
	}

	void setRequestID(long id)
	{
		requestID = id;
	}

	// wait for request
	private synchronized void getRequest()
	{
		Runnable request = null;

		// Work already handed over by setRequest is run as is, without asking the pool.
		if (this.isProcessing)
		{
			return;
		}
		// A null reply from the pool means no queued work, so the thread waits until setRequest,
		// finished or stopRunning notifies it.
		request = this.myPool.getRequest(this);

		if (request != null)
		{
			currRequest = request;
			this.isProcessing = true;
			// take request and prepare for execution
		} else
		{
			try
			{
				wait();
			} catch (Exception e)
			{
			}
		}

	}

	/**
	 * Waits only while reqID is the current request; a timeout of 0 waits with no limit until a
	 * notify arrives.
	 */
	synchronized void joinThread(long reqID, long timeout)
	{
		// join thread
		if ((reqID == this.requestID) && this.isProcessing)
		{
			try
			{
				if (sE1Logger.isDebug())
				{
					StringBuffer s = new StringBuffer(286);

					s.append(Thread.currentThread().getName());
					s.append(" waiting for ");
					s.append(this.getName());
					sE1Logger.debug(LogUtils.SYS_BASE,
							s.toString(), null, null, null);
				}
				wait(timeout);
			} catch (Exception e)
			{
			}
		}
	}

	public void run()
	{
		while (this.canRun && this.myPool.isPoolWorking())
		{

			// wait for request to arrive
			this.getRequest();
			// canRun is false here when stopRunning woke the wait, so no request is run.
			if (this.canRun == true)
			{

				if (sE1Logger.isDebug())
				{
					sE1Logger
							.debug(
									LogUtils.SYS_BASE,
									new StringBuffer().append(
											Thread.currentThread().getName())
											.append(
													" starting processing request.")
											.toString(), null, null,
									null);
				}

				try
				{
					this.currExecutionStart = System.currentTimeMillis();
					// An exception from the request is logged and the loop goes on;
					// executedRequests counts only requests that return normally.
					this.currRequest.run();

					// update count variable
					this.executedRequests++;
				} catch (Exception e)
				{
					sE1Logger.severe(LogUtils.SYS_BASE,
							new StringBuffer().append(
									Thread.currentThread().getName()).append(
									" caught Exception while executing request:").append('\n')
									.toString(), null, null, e);

				}

				if (sE1Logger.isDebug())
				{
					sE1Logger.debug(LogUtils.SYS_BASE,
							new StringBuffer().append(
									Thread.currentThread().getName()).append(
									" finished processing request.")
									.toString(), null, null,
							null);
				}
				// Taking the lock here keeps the clearing of isProcessing in step with setRequest
				// and joinThread, which test it under the same lock.
				synchronized (this)
				{
					this.isProcessing = false;
					finished();
				}
			}
		}

	}

	public long getLastStartTime()
	{
		return this.currExecutionStart;
	}

	public long getLastCompletionTime()
	{
		return lastCompletion;
	}

	/**
	 * Any reqID other than the current one counts as complete, for example an older ID already
	 * replaced.
	 */
	boolean isRequestComplete(long reqID)
	{
		if ((reqID == this.requestID) && this.isProcessing)
		{
			return false;
		} else
		{
			return true;
		}
	}

	public long getNoProcessedRequests()
	{
		return this.executedRequests;
	}

	synchronized void finished()
	{
		// register last completion time for other processes
		this.currRequest = null;
		this.lastCompletion = System.currentTimeMillis();
		notify();
	}

	synchronized void stopRunning()
	{
		// notify lets a worker waiting in getRequest wake and see canRun false.
		this.canRun = false;
		notify();
	}

	private boolean canRun = true;

	private boolean isProcessing = false;

	private JDEThreadPool myPool;

	private long requestID;

	private Runnable currRequest = null;

	private long currExecutionStart;

	private static E1Logger sE1Logger = JdeLog.getE1Logger(JDEPooledThread.class
			.getName());
	private long lastCompletion;

	private long executedRequests = 0;
}
