package com.brivoza.system.er.base;

/**
 * An event rules expression could not be evaluated or assigned.
 */
public class ExpressionException extends Exception
{
	public ExpressionException(String message)
	{
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause for logging and stack traces.
	 */
	public ExpressionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
