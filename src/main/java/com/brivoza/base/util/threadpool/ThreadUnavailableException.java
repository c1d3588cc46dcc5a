package com.brivoza.base.util.threadpool;

/**
 * No pooled thread became free in time.
 */
public class ThreadUnavailableException extends Exception
{
	/**
	 * Thrown by getThread when it returns without a pooled thread.
	 */
	public ThreadUnavailableException(String message)
	{
		super(message);
	}
}
