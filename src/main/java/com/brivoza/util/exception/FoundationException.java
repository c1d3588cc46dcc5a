/*
 * Checked exception built from a FoundationErrorCode plus an optional cause and substitution
 * values. Every constructor except the no-argument one ends in the three-argument one. That
 * constructor formats the message as the bracketed code name followed by the code's pattern filled
 * by MessageFormat, stores the parts and logs at severe level twice, once with the cause and once
 * with itself. The stack-trace printers print the stored cause first, then this exception.
 */
package com.brivoza.util.exception;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

public class FoundationException extends Exception {
    private static E1Logger sE1Logger = JdeLog.getE1Logger(FoundationException.class.getName());

    private FoundationErrorCode errorCode;

    private Throwable cause;

    private Object[] substitutionValues;

    private static final Object[] NO_SUBSTITUTION_VALUES = new Object[0];

    /**
     * Used as the whole message when the error code is null, with no brackets or formatting
     * applied.
     */
    private static final String NULL_ERROR_CODE_MESSAGE = "No error code was indicated";


    /**
     * Leaves the code, cause and values null and logs nothing, unlike the other constructors.
     */
    public FoundationException() {
        super();
    }

	public FoundationException(FoundationErrorCode errorCode) {
		this(errorCode, null, NO_SUBSTITUTION_VALUES);
	}


	public FoundationException(FoundationErrorCode errorCode, Object substVal) {
		this(errorCode, null, new Object[] { substVal });
	}

	public FoundationException(FoundationErrorCode errorCode, Object substVal1, Object substVal2) {
		this(errorCode, null, new Object[] {  substVal1, substVal2  });
	}

	public FoundationException( FoundationErrorCode errorCode, Object[] substVals) {
		this(errorCode, null, substVals);
	}

	public FoundationException(Throwable cause) {
		// Wraps a throwable under LINKED_EXCEPTION with its message, or <null> when it has none,
		// as value {0}; a cause message Disk full gives [LINKED_EXCEPTION] [Disk full] Exception
		// Caught.
		this(FoundationErrorCode.LINKED_EXCEPTION, cause, (cause.getMessage()==null) ? "<null>" : cause.getMessage() );
	}
	
	public FoundationException( FoundationErrorCode errorCode, Throwable cause) {
		this(errorCode, cause, NO_SUBSTITUTION_VALUES);
	}


	public FoundationException( FoundationErrorCode errorCode, Throwable cause, Object substVal) {
		this(errorCode, cause, new Object[] { substVal });
	}

	public FoundationException( FoundationErrorCode errorCode, Throwable cause, Object substVal1, Object substVal2) {
		this(errorCode, cause, new Object[] { substVal1, substVal2 });
	}

	public FoundationException( FoundationErrorCode errorCode, Throwable cause, Object[] substVals) {
		super(formatMessage(errorCode, substVals));

		this.errorCode = errorCode;
		this.cause = cause;
		this.substitutionValues = substVals;
		sE1Logger.severe(LogUtils.SYS_BASE, null, null, this, cause);
		sE1Logger.severe(LogUtils.SYS_BASE, null, null, this, this);
	}

	private static String formatMessage(FoundationErrorCode errorCode, Object[] substVals) {
		if (errorCode == null)
			return NULL_ERROR_CODE_MESSAGE;

		StringBuffer buf = new StringBuffer("[");

		buf.append(errorCode.getName());
		buf.append("] ");
		// MessageFormat fills {n} from the n-th value and treats single quotes as escapes, leaving
		// {n} literal when no such value exists; e.g. METHOD_NOT_SUPPORT with one value gives
		// [METHOD_NOT_SUPPORT] [{1}] method is not yet supported.
		buf.append(java.text.MessageFormat.format(errorCode.getMessage(),substVals));

		return buf.toString();
	}

	/**
	 * Returns the cause kept in this class's field, since the constructors do not hand it to the
	 * superclass.
	 */
	public Throwable getCause() {
		return this.cause;
	}

	public FoundationErrorCode getErrorCode() {
		return this.errorCode;
	}

	public String getErrorCodeName() {
		return this.errorCode.getName();
	}

	public Object[] getSubstitutionValues() {
		return this.substitutionValues;
	}

    public void printStackTrace() {
        if (this.cause != null) {
            this.cause.printStackTrace();
        }
        super.printStackTrace();
    }

    /**
     * Prints the cause, if any, and then this throwable and its backtrace
     * to the specified print stream.
     *
     * @param stream <code>PrintStream</code> to use for output
     */
    public void printStackTrace(java.io.PrintStream stream) {
        if (this.cause != null) {
            this.cause.printStackTrace(stream);
        }
        super.printStackTrace(stream);
    }

    /**
     * Prints the cause, if any, and then this throwable and its backtrace
     * to the specified print writer.
     *
     * @param writer <code>PrintWriter</code> to use for output
     */
    public void printStackTrace(java.io.PrintWriter writer) {
        if (this.cause != null) {
            this.cause.printStackTrace(writer);
        }
        super.printStackTrace(writer);
    }

}
