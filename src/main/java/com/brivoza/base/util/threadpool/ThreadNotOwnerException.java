package com.brivoza.base.util.threadpool;

/**
 * The calling thread does not own the pooled thread.
 */
public class ThreadNotOwnerException extends Exception
{
	/**
	 * Carries only a message; no cause is kept.
	 */
	public ThreadNotOwnerException(String message)
	{
		super(message);
	}
}
