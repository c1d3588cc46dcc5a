package com.brivoza.system.kernel;

/**
 * CallObjectSystemException.java.
 *
 * <p>CallObject-specific exceptions</p>
 *
 * <p>This exception is thrown when an error occurrs while processing
 * a CallObject request being made.  Note that Java or Java Virtual
 * Machine errors should not use this exception, but rather should
 * throw standard Java exceptions.  This exception is for CallObject-
 * specific errors.</p>
 */
public class CallObjectSystemException extends CallObjectException
{
    //
    // Error Code Definitions
    //
    
    public static final int UNKNOWN = -1;
    
    /**
     * NOERROR must be 0.
     */
    public static final int NOERROR = 0;

    //
    // System Error Codes
    //
    
    /**
     * SYS_ERROR_START_NUM -> Starting range for system-level errors
     */
    public static final int SYS_ERROR_START_NUM = 90;
    
    /**
     * GENERIC_ERROR -> Generic (unknown) error
     */
    public static final int GENERIC_ERROR = 99;
    
    /**
     * GETPROCADDRESS_FAILED -> GetProcAddress (Win32 API) failed
     */
    public static final int GETPROCADDRESS_FAILED = 98;
    
    /**
     * LOADLIB_FAILED -> LoadLib (Win32 API) failed
     */
    public static final int LOADLIB_FAILED = 97;

    //
    // Client Specific Errors (1000 and up)
    //
    
    public static final int TIMEOUT = 1000;
    /**
     * Client-side codes start at 1000, apart from the system codes from 90 to 99.
     */
    public static final int ALREADY_EXECUTED = 1001;
    public static final int CONN_FAILED = 1002;    
    public static final int HOST_NOT_FOUND = 1003;
    public static final int IO_FAILED = 1004;
    public static final int FAILOVER = 1005;
    
    /**
     * TM_TRAN_CANCELLED -> TM_TRAN_CANCELLED was received from CallObject
     * during a commit/rollback; it is not known whether the transaction
     * succeeded.
     */
    public static final int TM_TRAN_CANCELLED = 1006;
    
    /**
     * SERVER_DOWN -> Primary server is down and no usable secondary
     * server is available
     */
    public static final int SERVER_DOWN = 1007;
    
    /**
     * RETRY_NEEDED -> The entire unit-of-work must be resubmitted
     */
    public static final int RETRY_NEEDED = 1008;
    
    /**
     * BSFN_PROBLEM -> Issue with the business function, eg. doesn't
     * exist etc.
     */
    public static final int BSFN_PROBLEM = 1009;
  
    /**
     * REMOTE_ENV_INIT_FAILED -> Remote environment init failed
     */
    public static final int REMOTE_ENV_INIT_FAILED = 1010;
    
    /**
     * REMOTE_USER_INIT_FAILED -> Remote user init failed
     */
    public static final int REMOTE_USER_INIT_FAILED = 1011;
    
	/**
	 * BAD_ERRORPACKETS -> CallObject returned error packet is invalid
	 */
	public static final int BAD_ERRORPACKETS = 1012;
	
	/**
     * HANDLE_INVALID -> the kernel handle invalid
     */
    public static final int HANDLE_INVALID = 1013;
  
    /**
     * OCM_LOOKUP_FAILED -> OCM lookup failed
     */
    public static final int OCM_LOOKUP_FAILED = 1014;  
  
    /**
     * CONN_CLOSED -> Connection with server is closed
     */
    public static final int CONN_CLOSED = 1015;//connection closed by server    
   
    /**
     * MSG_NOT_SUPPORTED -> Unsupported message received 
     */
    public static final int MSG_NOT_SUPPORTED = 1016;//unsupported msg received
    
    /**
     * ASSOC_KERNEL_NOT_FOUND -> Assoc kernel not found
     */
    public static final int ASSOC_KERNEL_NOT_FOUND = 1017;//assoc kernel not found
  
    /* Error code of this exception, one of the constants above.
     */
    int errorCode;
    
    //
    // Constructors
    //
    
    public CallObjectSystemException(int errorCode)
    {
        this.errorCode = errorCode;
    }

    public CallObjectSystemException(int errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
    }
    
    public CallObjectSystemException(String message)
    {
        // -1 is UNKNOWN, so this constructor never gives one of the specific codes.
        this(-1, message);
    }
    
    //
    // Error Code Operations
    //
    
    public int getErrorCode()
    {
        return errorCode;
    }
    
    public boolean isGetProcAddressFailed()
    {
        return errorCode == GETPROCADDRESS_FAILED;
    }
    
    public boolean isLoadLibFailed()
    {
        return errorCode == LOADLIB_FAILED;
    }
    
    public boolean isGenericError()
    {
        return errorCode == GENERIC_ERROR;
    }
    
    public String getMessage()
    {
        // With no detail message the plain text is returned, without the "COSE#" code prefix.
        String mess = messageText();
        
        String oldmessage = super.getMessage();
        if( oldmessage != null )
            mess = "COSE#" + errorCode + " " + mess + ": " + oldmessage;
        
        return mess;
    }
    
    public String messageText()
    {
    	return messageText(errorCode);
    }

    private String messageText(int errCode)
    {
        switch( errCode )
        {
            //
            // System Level Error Codes
            //
            case GENERIC_ERROR:
                return "Generic (unknown) error. Please see Enterprise Server log for details";
            case GETPROCADDRESS_FAILED:
                return "GetProcAddress failed. Please see Enterprise Server log for details. Business function cannot be found";
            case LOADLIB_FAILED:
                return "LoadLib failed.Please see Enterprise Server log for details. Library in which business funtion resides cannot be loaded";
               
            //
            // Client Specific
            //
            case TIMEOUT:
                return "Request timeout";
            case ALREADY_EXECUTED:
                return "The requested object has already been executed";
            case CONN_FAILED:
                return "Connection failed";
            case HOST_NOT_FOUND:
                return "Host not found";
            case IO_FAILED:
                return "I/O Failed";
            case FAILOVER:
                return "Orignal server has gone down, a failover is needed however there is either a cache or a manual commit tran is in progress";
            case TM_TRAN_CANCELLED:
                return "TM_TRAN_CANCELLED was received from CallObject";
            case SERVER_DOWN:
                return "Unable to execute request because the primary server is down and either there is no secondary server defined, or secondary server is also down";
            case RETRY_NEEDED:
                return "Server problem. The server may still be available, but because of state information, the entire unit-of-work must be resubmitted";
            case BSFN_PROBLEM:
                return "The business function being executed is causing a problem";
            case REMOTE_ENV_INIT_FAILED:
              return "Remote environment initilization failed. Please see Enterprise Server log for details, env. maynot be supported by server";
            case REMOTE_USER_INIT_FAILED:
              return "Remote user initilization failed. Please see Enterprise Server log for details";
            case BAD_ERRORPACKETS:
				return "Bad error packet structure returned from CallObject";
            case HANDLE_INVALID:
          	    return "User handle invalid";
            case OCM_LOOKUP_FAILED:
                return "OCM lookup failed";
            case CONN_CLOSED:
                return "Connection closed by server. Please see Enterprise Server log for details";           
            case MSG_NOT_SUPPORTED:
                return "Message type not recognized by server Please see Enterprise Server log for details";           
            case ASSOC_KERNEL_NOT_FOUND:
                return "Associated kernel not found. Please see Enterprise Server log for details";           
                
         
            default:
                // Uses the field, not the argument. The two are equal only because the public
                // caller passes errorCode.
                return "Unknown error code: " + errorCode;
        }
    }
}
