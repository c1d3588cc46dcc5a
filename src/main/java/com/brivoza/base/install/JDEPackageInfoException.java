package com.brivoza.base.install;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.ChainedThrowable;
import com.brivoza.base.util.FormattedException;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ResourceBundle;

/**
 * A formatted exception for the package information classes.
 * This exception is always thrown with an JDEPackageInfoErrorCode 
 * specifying the error condition that caused the exception to be thrown.
 */
public class JDEPackageInfoException extends FormattedException implements ChainedThrowable {
    
    
    //************************************************************************
    // Private Static Member Variables
    //************************************************************************
    
    /** logger for this class */
    private static E1Logger sE1Logger 
    = JdeLog.getE1Logger((JDEPackageInfoException.sExceptionClass == null ? (JDEPackageInfoException.sExceptionClass = loadClass("com.brivoza.base.install.JDEPackageInfoException")) : JDEPackageInfoException.sExceptionClass).getName());
    
    /** resource bundle associated with exception */
    private static final ResourceBundle RESOURCE_BUNDLE 
        = JDEPackageInfoResourceBundle.getBundle();
        
    //************************************************************************
	// Private Member Variables
	//************************************************************************
    
    /** enumeration specifying the cause of the error */
    private JDEPackageInfoErrorCode mErrorCode = null;
    
    /** exception that caused this exception to be thrown */
    private Throwable mCause = null;
    
	//************************************************************************
	// Public Constructors
	//************************************************************************

    /**
     * Constructs a new JDEPackageInfoException with specified
     * error code
     * @param errorCode specifies the exact type of error
     */
    public JDEPackageInfoException(JDEPackageInfoErrorCode errorCode) {
        // This constructor sets no cause, so dump logs only this exception. The code string is
        // also the bundle key.
        super(RESOURCE_BUNDLE, errorCode.toString());
		mErrorCode = errorCode;
        dump();
    }
    
    /**
     * Constructs a new JDEPackageInfoException with one substitution 
     * parameter.
     * @param code error code identifying type of error
     * @param p0 parameter
     */
    public JDEPackageInfoException(JDEPackageInfoErrorCode code, Object p0) {
        super(RESOURCE_BUNDLE, code.toString(), new Object[] { p0 });
        // Logging happens only after the code and cause are set, so the log entry carries both.
        setInternalParams(code, null);
    }

    /**
     * Constructs a new JDEPackageInfoException with an array 
     * of substitution parameters.
     * @param code error code identifying type of error
     * @param params substitution parameters
     */
    public JDEPackageInfoException(JDEPackageInfoErrorCode code, Object[] params) {
        super(RESOURCE_BUNDLE, code.toString(), params);
        setInternalParams(code, null);
    }
    
    /**
     * Constructs a new JDEPackageInfoException with a specified cause.
     * @param code error code identifying type of error
     * @param e cause of the exception being thrown
     */
    public JDEPackageInfoException(JDEPackageInfoErrorCode code, Throwable e) {
        // The cause is kept in this class's own field, so getCause and printStackTrace below use
        // that field.
        super(RESOURCE_BUNDLE, code.toString());
        setInternalParams(code, e);
    }

    /**
     * Constructs a new JDEPackageInfoException with a specified cause and a 
     * substitution parameter.
     * @param code error code identifying type of error
     * @param e cause of the exception being thrown
     * @param p0 parameter
     */
    public JDEPackageInfoException(JDEPackageInfoErrorCode code, Throwable e, Object p0) {
        super(RESOURCE_BUNDLE, code.toString(), new Object[] { p0 });
        setInternalParams(code, e);
    }

    /**
     * Constructs a new JDEPackageInfoException with a specified cause and an
     * array of substitution parameters.
     * @param code error code identifying type of error
     * @param e cause of the exception being thrown
     * @param parms substitution parameters
     */
    public JDEPackageInfoException(JDEPackageInfoErrorCode code, Throwable e, Object[] parms) {
        super(RESOURCE_BUNDLE, code.toString(), parms);
        setInternalParams(code, e);
    }
    
    
    //************************************************************************
    // Public Member Methods
    //************************************************************************
    
    /**
     * Retrieves the error code associated with the exception.
     * @return error code
     */
    public JDEPackageInfoErrorCode getErrorCode() {
        return mErrorCode;
    }    
    

    /** 
     * Retrieves the exception that caused this exception.
     * <p>
     * If the exception passed to the constructor is itself a <code>ChainedThrowable</code>,
     * its cause is returned instead.
     * @return cause of the exception being thrown
     */
    public Throwable getCause(){
        if (mCause instanceof ChainedThrowable) {
            // Unwraps one level: for a chained cause its own cause is returned, not the cause
            // itself, and this may be null.
            return ((ChainedThrowable) mCause).getCause();
        }
        return mCause;
    }

    /**
     * Prints the stack trace of the cause exception first, and then the stack trace
     * of this exception. ChainedThrowable implementation.
     */
    public void printStackTrace() {
    	if (mCause != null) {
            // Cause first and then this exception, so the root failure appears at the top of the
            // output.
            mCause.printStackTrace();
        }
        super.printStackTrace();
    }

    /**
     * Prints the stack trace of the cause exception first, and then the stack trace
     * of this exception. ChainedThrowable implementation.
     */
    public void printStackTrace(PrintStream s) {
        if (mCause != null) mCause.printStackTrace(s);
        super.printStackTrace(s);
    }

    /**
     * Prints the stack trace of the cause exception first, and then the stack trace
     * of this exception. ChainedThrowable implementation.
     */
    public void printStackTrace(PrintWriter s) {
    	if (mCause != null) mCause.printStackTrace(s);
        super.printStackTrace(s);
    }

    //************************************************************************
    // Private Member Methods
    //************************************************************************

    /**
     * Private method, dump the exception to a log file
     */
    private void dump() {
    	// Every constructor calls this, so each exception is logged once when it is created,
    	// whether or not it is ever thrown.
    	if (mCause != null) {
    		dump("Cause exception", mCause);
    	}
    	// Passing this records the full stack trace of the new exception in the log.
    	dump("JDEPackageInfo error code = "+mErrorCode, this);
    }

    /**
     * Utility method to log names and exceptions to the log file
     * @param name any message to display at the top
     * @param trace which exception to be dumped to the log file
     */
    private static void dump(String name, Throwable trace) {
        sE1Logger.severe(LogUtils.SYS_BASE, name, null, null, trace);
    }
    
    /**
     * Helper method used to setup member variables that are set by several constructors
     * @param errorCode specifies the exact type of error
     * @param cause exception that resulted in this exception being thrown
     */
    private void setInternalParams(JDEPackageInfoErrorCode errorCode, Throwable cause) {
        mErrorCode = errorCode;
        mCause = cause;
        dump();
    }
	//************************************************************************
	// Required Time Reference Methods (messy but required)
	//************************************************************************
    
    /** class type representing this exception */
    static Class sExceptionClass;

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
}
