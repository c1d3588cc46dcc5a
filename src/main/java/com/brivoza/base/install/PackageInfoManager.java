package com.brivoza.base.install;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.UserLoginInfo;

import java.lang.reflect.Constructor;

/**
 * A centralized access point within a given JVM for obtaining information
 * about fully deployable packages.
 *
 * Loads the local specification implementation class, if available, and
 * instantiates it to provide package information access.
 */
public class PackageInfoManager {
	//************************************************************************
	// Private Static Member Variables
	//************************************************************************
    
    /** logger for this class */
    private static E1Logger sE1Logger 
    = JdeLog.getE1Logger((PackageInfoManager.sManagerClass == null ? (PackageInfoManager.sManagerClass = loadClass("com.brivoza.base.install.PackageInfoManager")) : PackageInfoManager.sManagerClass).getName());

    /** spec implementation class */
    private static Class sImplClass;
    
    /** package info implementation */
    private static final String MAIN_IMPL_CLASS = "com.brivoza.install.LocalSpecPackageInfoAccess";
    
    //************************************************************************
    // Static Initializer
    //************************************************************************    
    static {
        // Load the class for local specification access
       setMainImplClass();
    }
        
    /** constructor argument types for a session based connection */
    private static final Class[] CONNECTTOLOCAL_SESSION_ARGSCLASS 
        = new Class[]{null};
    static {
        // Load the class represented by the Session object
        String sessionClassName = "com.brivoza.system.security.Session";
        // Any failure is only logged. The array slot then stays null, and a session lookup will
        // end in PACKAGE_INFO_ACCESS_LOAD_FAILED.
        try {
            CONNECTTOLOCAL_SESSION_ARGSCLASS[0] = Class.forName(sessionClassName);
            
        } catch (ClassNotFoundException e) {
            // write a message in the e1Log
            StringBuffer buf = new StringBuffer(286);
            buf.append("The E1 Session class , ");
            buf.append(sessionClassName);
            buf.append(", cannot be found.  Will not be able to ")
                .append("connect with a session.  ");
            buf.append("Is System_JAR included in the class path?");
            sE1Logger.warn(LogUtils.SYS_BASE, buf.toString(), null, null, e);
        }
    }

    //************************************************************************
	// Public Constructors
	//************************************************************************
    
    /**
     * Create a new package information manager.
     */
    protected PackageInfoManager() {
        super();
    }
    
    /**
     * Loads the local specification implementation class.
     */
    protected static void setMainImplClass() {
        try {
            // On failure sImplClass stays null until setImplClass is called. loadPackageInfoAccess
            // then throws from its logging line or from getConstructor.
            sImplClass = Class.forName(MAIN_IMPL_CLASS);
        } catch (ClassNotFoundException cnfe) {
            StringBuffer buf = new StringBuffer(286);
                buf.append("Unable to load ");
                buf.append(MAIN_IMPL_CLASS);
                buf.append(".  Class is needed for spec access.");
            sE1Logger.severe(LogUtils.SYS_BASE, buf.toString(), null, null, cnfe);
        }
    }
    
    //************************************************************************
    // Protected Methods
    //************************************************************************
    
    /**
     * Sets the class to be loaded for package information access.
     * @param implClass class to provide package information
     */
    protected static void setImplClass(Class implClass) {
        // Replaces the class for all later lookups in this JVM. The static field is not
        // synchronised.
        sImplClass = implClass;
    }
    
    //************************************************************************
    // Public Static Methods
    //************************************************************************
    
    /**
     * @param session the session to construct the implementation with
     * @return package information access for the given session
     * @throws JDEPackageInfoException if the implementation cannot be instantiated
     */
    public static PackageInfoAccess getPackageInfoAccess(Object session) throws JDEPackageInfoException {
        // Load in information in a chain-linked format
        Object[] args = new Object[] { session };
        // The constructor is looked up with the Session class, not with the runtime type of
        // session, so session must be an instance of it.
        return loadPackageInfoAccess(CONNECTTOLOCAL_SESSION_ARGSCLASS, args);
    }
    
    /**
     * @param uliPackageLogin the login information to construct the implementation with
     * @return package information access for the given login
     * @throws JDEPackageInfoException if the implementation cannot be instantiated
     */
    public static PackageInfoAccess getPackageInfoAccess(UserLoginInfo uliPackageLogin) throws JDEPackageInfoException {
        // Load in information in a chain-linked format
        Class[] clsa = { sUserLoginInfoClass == null ? (sUserLoginInfoClass = loadClass("com.brivoza.base.util.UserLoginInfo")) : sUserLoginInfoClass};                
        Object[] args = new Object[] { uliPackageLogin };
        return loadPackageInfoAccess(clsa, args);
    }

    
    /**                                    
     * Instantiates the implementation class with the constructor matching
     * the given parameter types.
     *                                     
     * @param   argsClass  parameter datatypes for the constructor  
     *                     parameters.                              
     * @param   theArgs    argument instances for the constructor   
     *                     parameters.                              
     * @return  PackageInfoAccess                          
     * @throws JDEPackageInfoException if the class cannot be instantiated
     */                                                 
    private static PackageInfoAccess loadPackageInfoAccess(Class[] argsClass, Object[] theArgs) throws JDEPackageInfoException {
 
         // When logging is on and sImplClass is null, the getName call below throws
         // NullPointerException outside the try block, so the failure is not wrapped.
         if (sE1Logger.isApp()) {
 
             StringBuffer buf = new StringBuffer();
             buf.append("Loading PackageInfoAccess implementation class: ")
                 .append(sImplClass.getName());
             sE1Logger.app(LogUtils.SYS_BASE, buf.toString(), null, null, null);
         }
 
         Constructor ctor = null;
 
         try {
             // Every exception here is wrapped in the same error code: a missing constructor, a
             // failure inside the constructor, or a null class.
             ctor = sImplClass.getConstructor(argsClass);
             return (PackageInfoAccess)ctor.newInstance(theArgs);
         } catch (Exception e) {
 
             throw new JDEPackageInfoException(JDEPackageInfoErrorCode.PACKAGE_INFO_ACCESS_LOAD_FAILED, e);
         }
     }

    /** class type representing user login information */
    static Class sUserLoginInfoClass;

    /** class type representing this manager */
    static Class sManagerClass;

	/**
	 * Loads the named class, converting a missing class into a NoClassDefFoundError.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// Should never get here
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

    
    //************************************************************************
    // Public Static Constants
    //************************************************************************
    
    /** spec.ini section listing spec locations */
    public static final String SPEC_LOCATIONS_SECTION = "SPEC LOCATIONS";
    
    /** the data source name key suffix */
    public static final String DATASOURCENAME = "_DataSource";

    /** the package name key suffix */
    public static final String PACKAGENAME = "_Package";
    
    /** file for standard spec files */
    public static final String SPEC_INI_FILE_NAME = "spec.ini";
    
}
