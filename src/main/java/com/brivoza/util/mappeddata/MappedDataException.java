/*
 * Carries a MappedDataErrorCode with zero, one or two substitution values, matching the number of
 * slots in that code's message pattern. Each constructor hands its arguments to
 * FoundationException.
 */
package com.brivoza.util.mappeddata;

import com.brivoza.util.exception.FoundationException;

/**
 * An error of mapped data; the code says which.
 */
public class MappedDataException extends FoundationException {

    public MappedDataException(MappedDataErrorCode errorCode) {
        super(errorCode);
    }

    public MappedDataException(MappedDataErrorCode errorCode, Object substVal) {
        super(errorCode, substVal);
    }

    public MappedDataException(MappedDataErrorCode errorCode, Object substVal, String substVal2) {
        super(errorCode, substVal, substVal2);
    }
}
