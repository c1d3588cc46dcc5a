package com.galtavo.application.toolkit.ui;

import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.TreeMap;

/**
 * Resource bundle handed to the main FXML document: the program arguments under the keys "0".."n".
 */
public class ToolKitResourceBundle extends ResourceBundle {

    private final TreeMap<String, Object> values;

    public ToolKitResourceBundle(TreeMap<String, Object> values) {
        this.values = values;
    }

    @Override
    protected Object handleGetObject(String key) {
        // An absent key returns null. ResourceBundle then tries the parent bundle and in the end
        // throws MissingResourceException.
        return values.get(key);
    }

    @Override
    public Enumeration<String> getKeys() {
        // Keys come in the TreeMap's string order, so with eleven arguments "10" comes before "2".
        return Collections.enumeration(values.keySet());
    }
}
