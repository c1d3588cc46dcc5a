package com.brivoza.system.er.base;

/**
 * An event rules statement failed; carries the event rules line and, when there is one, the key
 * of the message text.
 */
public class ERException extends Exception
{
	private int mLineNumber;
	private String mMessageKey;

	public ERException(int lineNumber, String message)
	{
		this(lineNumber, message, null);
	}

	public ERException(int lineNumber, String message, String messageKey)
	{
		super("Line " + lineNumber + ": " + message);
		mLineNumber = lineNumber;
		mMessageKey = messageKey;
	}

	/**
	 * This form keeps the cause but no message key, so getMessageKey returns null.
	 */
	public ERException(int lineNumber, ExpressionException cause)
	{
		super("Line " + lineNumber + ": " + cause.getMessage(), cause);
		mLineNumber = lineNumber;
	}

	public int getLineNumber()
	{
		return mLineNumber;
	}

	public String getMessageKey()
	{
		return mMessageKey;
	}
}
