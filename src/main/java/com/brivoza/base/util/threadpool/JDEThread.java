package com.brivoza.base.util.threadpool;

/**
 * Container class for a thread.
 * 
 * An object of this class is handed the parent thread and a Runnable class (the
 * body of the thread). Once the thread is assigned, this class can be used to
 * retrieve information, either by the child or by the parent.
 * 
 */

public class JDEThread
{

	/**
	 * Constructor -- package access only
	 * 
	 * @param caller
	 *            the name of the parent thread
	 * @param currRequest
	 *            the Runnable which is the body of this thread
	 */

	JDEThread(String caller, Runnable currRequest)
	{
		parentThread = caller;
		myRequest = currRequest;
	}

	/**
	 * Constructor -- package access only
	 * 
	 * @param caller
	 *            the name of the parent thread
	 * @param reqID
	 *            the ID for this request
	 * @param actualThread
	 *            JDEPooledThread executing the body of this request
	 */

	JDEThread(String caller, long reqID, JDEPooledThread actualThread)
	{
		parentThread = caller;
		this.reqID = reqID;
		this.actualThread = actualThread;

	}

	/**
	 * Called when this thread is made active -- package access only
	 * 
	 * @param reqID
	 *            the ID for this request
	 * @param actualThread
	 *            the JDEPooledThread executing the body of this request
	 */

	synchronized void requestStarted(long reqID, JDEPooledThread actualThread)
	{
		this.reqID = reqID;
		this.actualThread = actualThread;
		notify();
	}

	/**
	 * Guarantees that when this function returns the requested method has been
	 * completed or has started to be processed. A ThreadNotOwnerException is
	 * thrown if The calling thread is not the one who originated this request.
	 * 
	 * @throws ThreadNotOwnerException
	 */
	public void join() throws ThreadNotOwnerException
	{
		join(0);
	}

	/**
	 * Guarantees that when this function returns the requested method has been
	 * completed or has started to be processed or the maximum allowed time has
	 * expired. A ThreadNotOwnerException is thrown if The calling thread is not
	 * the one who originated this request.
	 * 
	 * @param timeout
	 *            number of milliseconds to wait. A zero value indicates no time
	 *            limit and is equivalent to calling the join() method
	 * @throws ThreadNotOwnerException
	 */
	public synchronized void join(long timeout) throws ThreadNotOwnerException
	{
		// verify if right threads tries to do the joins
		if (Thread.currentThread().getName().equals(parentThread))
		{

			// Before a pooled thread takes the request, wait here until requestStarted notifies.
			if (this.actualThread == null)
			{
				long startTimeMilli = System.currentTimeMillis();
				try
				{
					wait(timeout);
				} catch (Exception e)
				{
				}

				// adjust timeout
				if (timeout != 0)
				{
					// The remaining time is clamped to at least 1 ms, because passing 0 on to
					// joinThread would mean waiting with no limit.
					timeout = Math.max(timeout
							- (System.currentTimeMillis() - startTimeMilli), 1);
				}

			}

			if (this.actualThread != null)
			{
				// This call locks the pooled thread while still holding this object's lock.
				this.actualThread.joinThread(reqID, timeout);
			}

		} else
		{
			throw new ThreadNotOwnerException("Thread "
					+ Thread.currentThread().getName()
					+ " does not own request.");
		}

	}

	/**
	 * Tells whether a pooled thread has picked up this request.
	 * 
	 * @return true if a thread is executing or has executed this request
	 */
	public boolean hasBegun()
	{
		if (this.actualThread != null)
		{
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Returns the completion status for this request.
	 * 
	 * @return true if the request has been completed, false if it has not
	 *         started or is still being processed
	 */
	public boolean isComplete()
	{
		if (this.actualThread != null)
		{
			// Delegates with the stored ID, so completion is judged against this request, not the
			// pooled thread's current one.
			return this.actualThread.isRequestComplete(this.reqID);
		} else
		{
			return false;
		}
	}

	/**
	 * Returns the Runnable assigned to this thread and prevents it to be
	 * delivered twice.
	 * 
	 * @return Runnable assigned to this thread if this function has not been
	 *         called before.
	 */
	Runnable getRequest()
	{
		// returns the request only once
		Runnable out = myRequest;
		// Cleared so a second call returns null and the body cannot be handed to two threads.
		myRequest = null;
		return out;
	}

	public String getName()
	{
		// Throws NullPointerException until a pooled thread has picked up the request.
		return this.actualThread.getName();
	}

	private String parentThread = null;

	private long reqID = -1;

	private JDEPooledThread actualThread = null;

	private Runnable myRequest = null;

}
