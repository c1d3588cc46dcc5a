package com.brivoza.base.install;

import com.brivoza.base.util.EnumBase;

/**
 * This class will be used to store ErrorCode as EnumBase to be sent to
 * exceptions.
 */
public final class JDEPackageInfoErrorCode extends EnumBase {

    //************************************************************************
    // Public Static Constants
    //************************************************************************

    /** Failed to load PackageInfoAccess */
    public static final JDEPackageInfoErrorCode PACKAGE_INFO_ACCESS_LOAD_FAILED
    		= new JDEPackageInfoErrorCode ("PACKAGE_INFO_ACCESS_LOAD_FAILED");

    /** Invalid spec.ini file parsed, exception */
    public static final JDEPackageInfoErrorCode PACKAGE_INFO_FAILED_BAD_INI
    		= new JDEPackageInfoErrorCode ("PACKAGE_INFO_FAILED_BAD_INI");
    
    /** class type representing this error code enum */
    static Class sErrorCodeClass;
    
    //************************************************************************
    // Private Constructors
    //************************************************************************
    
    /**
     * Constructs a new JDEPackageInfoErrorCode
     * @param name simple name of an enum instance
     */
    private JDEPackageInfoErrorCode(String name) {

        // The class reference is cached in a static field the first time any constant is built,
        // and every later constant reuses it. The constants are created during class
        // initialisation, so the lookup cannot miss.
        super(name, sErrorCodeClass == null ? (sErrorCodeClass = loadClass("com.brivoza.base.install.JDEPackageInfoErrorCode")) : sErrorCodeClass);

    }

    //************************************************************************
    // Public Methods
    //************************************************************************

    /**
     * Answers the enum for the given type and num.
     *
     * @param  num      of instance 
     * @return JDEPackageInfoErrorCode
     */
    public static JDEPackageInfoErrorCode getEnumFromNum(short num) {
        
        // Uses the same lazily cached class as the constructor, so the lookup covers only the
        // constants declared here. What an unknown num yields depends on EnumBase.
        return (JDEPackageInfoErrorCode) getEnumFromNum(
            sErrorCodeClass == null ? (sErrorCodeClass = loadClass("com.brivoza.base.install.JDEPackageInfoErrorCode")) : sErrorCodeClass, num);    
    }
    
	/**
	 * Loads the named class, converting a missing class into a NoClassDefFoundError.
	 */
	static Class loadClass(String name) {
		try {
			// Only ClassNotFoundException is converted; any failure while initialising the class
			// still propagates as an Error.
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// Should never get here
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
