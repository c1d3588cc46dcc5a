package com.brivoza.util.factory;

import com.brivoza.util.exception.FoundationException;

/**
 * BusinessObjectFactory cannot create the implementation of a type; the code says why.
 */
public class BusinessObjectCreationException extends FoundationException
{
    /**
     * The type name is the single substitution value and fills {0} in the code's text.
     */
    public BusinessObjectCreationException(BusinessObjectCreationErrorCode errorCode, String typeName)
    {
        super(errorCode, typeName);
    }

    public BusinessObjectCreationException(BusinessObjectCreationErrorCode errorCode, Throwable cause, String typeName)
    {
        super(errorCode, cause, typeName);
    }
}
