package com.brivoza.services;

/**
 * A service or its factory cannot be found or created.
 */
public class ServiceException extends Exception
{
	public ServiceException(String message)
	{
		super(message);
	}
	
	/**
	 * Wraps the underlying failure as the cause, so callers handle one checked type.
	 */
	public ServiceException(Throwable cause)
	{
		super(cause);
	}
}
