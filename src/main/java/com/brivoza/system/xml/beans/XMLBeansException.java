package com.brivoza.system.xml.beans;

/**
 * An XML bean could not be turned into XML text, or XML text into a bean.
 */
public class XMLBeansException extends Exception {

    public XMLBeansException(String message) {
        super(message);
    }

    /**
     * Keeps the parser or reader exception as the cause, so its stack trace stays with this one.
     */
    public XMLBeansException(String message, Throwable cause) {
        super(message, cause);
    }
}
