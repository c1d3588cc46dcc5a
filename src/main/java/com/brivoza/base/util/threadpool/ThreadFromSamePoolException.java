package com.brivoza.base.util.threadpool;

/**
 * A thread of a pool asks the same pool for a thread.
 */
public class ThreadFromSamePoolException extends Exception
{
	/**
	 * Thrown by getThread when the caller is itself a pooled thread.
	 */
	public ThreadFromSamePoolException(String message)
	{
		super(message);
	}
}
