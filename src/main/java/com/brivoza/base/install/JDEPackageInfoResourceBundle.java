package com.brivoza.base.install;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * This class loads, and provides access to, resource bundle classes 
 */
public class JDEPackageInfoResourceBundle extends ListResourceBundle {
    
    //************************************************************************
    // Static Methods
    //************************************************************************

    /**
     * @return the resource bundle associated with the <code>PackageInfo</code> error
     * class.
     */
    public static ResourceBundle getBundle() {
        // Loaded once during class initialisation; every call returns the same instance.
        return sBundle;    
    }
    
    //************************************************************************
    // Public Methods
    //************************************************************************
 
    /** 
     * Gets an array of the values.
     * @return the two dimensional objects
     */
    public Object[][] getContents(){
        // Keys are the enum names from toString, matching what the exception constructors pass as
        // the message key.
        return CONTENTS;
    }
    
    //************************************************************************
    // Private Member Variables
    //************************************************************************
    
    /** resource bundle loaded for this class */
    private static ResourceBundle sBundle
            = ResourceBundle.getBundle("com.brivoza.base.install.JDEPackageInfoResourceBundle");

    /** two dimensional array of error key to messages */
    private static final Object[][] CONTENTS = {
        {JDEPackageInfoErrorCode.PACKAGE_INFO_ACCESS_LOAD_FAILED.toString()
         , "PackgeInfoAccess loading fails."},
        {JDEPackageInfoErrorCode.PACKAGE_INFO_FAILED_BAD_INI.toString()
        	, "The key, {0}, of section [{1}] in {2} must have value !"}
    };
}
