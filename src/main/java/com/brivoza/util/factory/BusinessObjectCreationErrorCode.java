/*
 * Defines the fixed set of error codes BusinessObjectFactory reports. Each code is a shared
 * constant pairing a code name with a message pattern. The constructor is protected, so new codes
 * can come only from this package or a subclass.
 */
package com.brivoza.util.factory;

import com.brivoza.util.exception.FoundationErrorCode;

/**
 * Error codes of BusinessObjectFactory.
 */
public class BusinessObjectCreationErrorCode extends FoundationErrorCode
{
    /**
     * Each pattern has one [{0}] slot, and BusinessObjectCreationException passes the type name as
     * its value.
     */
    public static final BusinessObjectCreationErrorCode TYPE_VALUE_NOT_DEFINED =
        new BusinessObjectCreationErrorCode("TYPE_VALUE_NOT_DEFINED", "No implementation is defined in the preferences for [{0}]");

    public static final BusinessObjectCreationErrorCode BUSINESS_OBJECT_CREATION_ERROR =
        new BusinessObjectCreationErrorCode("BUSINESS_OBJECT_CREATION_ERROR", "The implementation of [{0}] cannot be created");

    public static final BusinessObjectCreationErrorCode TYPE_NOT_BUSINESS_OBJECT_TYPE =
        new BusinessObjectCreationErrorCode("TYPE_NOT_BUSINESS_OBJECT_TYPE", "The implementation of [{0}] is not a BusinessObject");

    public static final BusinessObjectCreationErrorCode TYPE_NOT_GIVEN_TYPE =
        new BusinessObjectCreationErrorCode("TYPE_NOT_GIVEN_TYPE", "The implementation configured for [{0}] is not of that type");

    protected BusinessObjectCreationErrorCode(String errorCodeName, String message)
    {
        super(errorCodeName, message);
    }
}
