package com.brivoza.base.spec;

import com.brivoza.util.exception.FoundationErrorCode;
import com.brivoza.util.exception.FoundationException;

/**
 * Reports a spec that cannot be found or read. A wrapped exception is kept as the cause.
 */
public class SpecException extends FoundationException
{
    /**
     * Passes the code and both values unchanged to FoundationException.
     */
    public SpecException(FoundationErrorCode code, Object value1, Object value2)
    {
        super(code, value1, value2);
    }

    public SpecException(FoundationErrorCode code, Throwable cause, Object value)
    {
        super(code, cause, value);
    }

    /**
     * Keeps only the cause. No error code is given here.
     */
    public SpecException(Throwable cause)
    {
        super(cause);
    }
}
