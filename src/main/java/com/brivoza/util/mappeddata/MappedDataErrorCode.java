/*
 * Lists the error codes raised by mapped data and ReflectionMetaData, each a shared constant
 * holding a code name and a message pattern. The {0} and {1} slots in a pattern take the values
 * given to MappedDataException, so the number of slots decides which of its constructors fits.
 */
package com.brivoza.util.mappeddata;

import com.brivoza.util.exception.FoundationErrorCode;

/**
 * Error codes of mapped data.
 */
public class MappedDataErrorCode extends FoundationErrorCode {

    /**
     * This code and the next have no slots, so they go with the single-argument
     * MappedDataException constructor.
     */
    public static final MappedDataErrorCode FIELD_NAME_CANNOT_BE_NULL =
        new MappedDataErrorCode("FIELD_NAME_CANNOT_BE_NULL", "The field name cannot be null");

    public static final MappedDataErrorCode ATTRIBUTE_NAME_CANNOT_BE_NULL =
        new MappedDataErrorCode("ATTRIBUTE_NAME_CANNOT_BE_NULL", "The attribute name cannot be null");

    /**
     * Has one slot, the field name.
     */
    public static final MappedDataErrorCode FIELD_NOT_DEFINED =
        new MappedDataErrorCode("FIELD_NOT_DEFINED", "The field [{0}] is not defined");

    /**
     * Has two slots; ReflectionMetaData fills them with the attribute name and the bean class
     * name.
     */
    public static final MappedDataErrorCode ATTRIBUTE_NOT_DEFINED =
        new MappedDataErrorCode("ATTRIBUTE_NOT_DEFINED", "The attribute [{0}] is not defined in {1}");

    /**
     * ReflectionMetaData raises this when a get or set method is missing or its call throws, and
     * with "*" in place of the attribute when the whole class cannot be introspected.
     */
    public static final MappedDataErrorCode ATTRIBUTE_ACCESS_FAILED =
        new MappedDataErrorCode("ATTRIBUTE_ACCESS_FAILED", "The attribute [{0}] cannot be accessed in {1}");

    /**
     * Codes without slots carry their message as it stands.
     */
    public static final MappedDataErrorCode BUSINESS_OBJECT_NOT_SET =
        new MappedDataErrorCode("BUSINESS_OBJECT_NOT_SET", "The business object is not set");

    public static final MappedDataErrorCode BUSINESS_OBJECT_CANNOT_BE_NULL =
        new MappedDataErrorCode("BUSINESS_OBJECT_CANNOT_BE_NULL", "The business object cannot be null");

    public static final MappedDataErrorCode BUSINESS_OBJECT_NOT_SAME =
        new MappedDataErrorCode("BUSINESS_OBJECT_NOT_SAME", "The business object is not of the class the mapped data was made for");

    public static final MappedDataErrorCode MAPPED_DATA_CANNOT_BE_NULL =
        new MappedDataErrorCode("MAPPED_DATA_CANNOT_BE_NULL", "The mapped data cannot be null");

    public static final MappedDataErrorCode MAPPED_DATA_NOT_AVAILABLE =
        new MappedDataErrorCode("MAPPED_DATA_NOT_AVAILABLE", "No mapped data is available for [{0}]");

    /**
     * Has two slots: the value that failed to convert and the type it was meant to become.
     */
    public static final MappedDataErrorCode DATA_CONVERSION_NOT_VALID =
        new MappedDataErrorCode("DATA_CONVERSION_NOT_VALID", "The value [{0}] cannot be converted to {1}");

    protected MappedDataErrorCode(String errorCodeName, String message) {
        super(errorCodeName, message);
    }
}
