package com.brivoza.base.util.threadpool;

/**
 * The pool cannot take another request.
 */
public class PoolBusyException extends Exception
{
	/**
	 * Thrown by getThread and addRequest once maxWaitingRequests entries are waiting.
	 */
	public PoolBusyException(String message)
	{
		super(message);
	}
}
