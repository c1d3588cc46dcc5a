package com.brivoza.base.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * An exception whose message is a pattern from a resource bundle, filled in with the given
 * parameters.
 */
public class FormattedException extends Exception {

    /**
     * @param bundle the bundle that holds the message pattern
     * @param key the key of the pattern
     */
    public FormattedException(ResourceBundle bundle, String key) {
        // The pattern is used verbatim here, so braces and apostrophes reach the message
        // unchanged. A missing key throws MissingResourceException.
        super(bundle.getString(key));
    }

    /**
     * @param bundle the bundle that holds the message pattern
     * @param key the key of the pattern
     * @param params the parameters put into the pattern
     */
    public FormattedException(ResourceBundle bundle, String key, Object[] params) {
        // MessageFormat treats an apostrophe as a quote, so a pattern needs two apostrophes to
        // show one.
        super(MessageFormat.format(bundle.getString(key), params));
    }
}
