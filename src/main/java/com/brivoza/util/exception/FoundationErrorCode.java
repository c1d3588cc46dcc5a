package com.brivoza.util.exception;

import java.io.InvalidClassException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Base class representing an Objects error code.
 * 
 */
public class FoundationErrorCode implements Serializable {

    /**
     * Every constructed code registers here by name; a later code with the same name replaces the
     * earlier entry.
     */
    private final static Map values = new HashMap();

    private final String name;

    private final String message;

    /**
     * "{1}" refers to the second substitution value, so a single value passed to this code is
     * not placed into the text.
     */
    public static final FoundationErrorCode METHOD_NOT_SUPPORT = new FoundationErrorCode("METHOD_NOT_SUPPORT", "[{1}] method is not yet supported");

    public static final FoundationErrorCode LINKED_EXCEPTION = new FoundationErrorCode("LINKED_EXCEPTION", "[{0}] Exception Caught.");


    protected FoundationErrorCode(String errorCodeName, String message) {
        this.name = errorCodeName;
        this.message = message;
       
        values.put(errorCodeName, this);
    }

    protected FoundationErrorCode(String errorCodeName, ResourceBundle rb, String key) {
        this(errorCodeName, rb.getString(key));
    }

    public String getMessage() {
        return this.message;
    }

    public String getName() {
        return this.name;
    }

    public String toString() {
        return this.name;
    }

    // Resolve a deserialized code to the registered instance with the same name.
    private Object readResolve() throws ObjectStreamException {
        Object answer = values.get(this.getName());
        if (answer == null) throw new InvalidClassException("FoundationErrorCode");
        else return answer;

    }
}
