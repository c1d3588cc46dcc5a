package com.brivoza.system.er.base;

/**
 * Stops the event rules that are running, without an error.
 */
public class StopProcessingException extends Exception
{
	/**
	 * Has no message or cause; handlers only need its type.
	 */
	public StopProcessingException()
	{
		super();
	}
}
