package com.brivoza.system.kernel;

/**
 *
 * <p>A generic error has occurred. Use getMessage to get some useful
 * information from the error. Log files on the client machine and application
 * server may provide additional information.
 *
 */
public class CallObjectSystemException extends CallObjectException {

    /**
     * Unrecognized system error code
     */
    public static final int UNKNOWN = -1;
    /**
     * No system error has value =0
     */
    public static final int NOERROR = 0;
    /**
     * The lowest numbered system error
     */
    public static final int SYS_ERROR_START_NUM = 90;
    /**
     * COERR_GENERICERROR
     *
     * The default error message, which is returned when the unknown error has
     * occurred on the server (call objects only). No additional information is
     * available for this message.
     */
    public static final int GENERIC_ERROR = 99;
    /**
     * COERR_GetProcAddressFailed failed
     *
     * Business function cannot be found (call objects only)
     */
    public static final int GETPROCADDRESS_FAILED = 98;
    /**
     * COERR_LoadLibraryFailed
     *
     * LoadLibrary failed.Please see Enterprise Server log for details. (call
     * objects only)
     */
    public static final int LOADLIB_FAILED = 97;
    /**
     * Skip Record Requested server-side (could use DataSkipRecord() in Business
     * Function)
     */
    public static final int SKIPRECORD = 3;
    /**
     * Request timeout
     */
    public static final int TIMEOUT = 1000;
    /**
     * JDENET_MSG_ALREADY_EXECUTED
     *
     * The requested object has already been executed
     */
    public static final int ALREADY_EXECUTED = TIMEOUT + 1;
    /**
     * JDENET_CONNECTION_FAILED
     *
     * Unable to make the connection to the target host/port
     */
    public static final int CONN_FAILED = TIMEOUT + 2;
    /**
     * JDENET_HOST_NOT_FOUND
     *
     * Host name can't be resolved, could not bind a server using this name
     */
    public static final int HOST_NOT_FOUND = TIMEOUT + 3;
    /**
     * JDENET_IO_FAILED
     *
     * A failure occurred during a read/write to the socket
     */
    public static final int IO_FAILED = TIMEOUT + 4;
    /**
     * JDENET_FAILOVER
     *
     * Orignal server has gone down, a failover is needed however there is
     * either a cache or a manual commit tran is in progress
     */
    public static final int FAILOVER = TIMEOUT + 5;
    /**
     * JDENET_TM_TRAN_CANCELLED
     *
     * TM_TRAN_CANCELLED was received from CallObject server
     */
    public static final int TM_TRAN_CANCELLED = TIMEOUT + 6;
    /**
     * JDENET_SERVER_DOWN
     *
     * Unable to execute request because the primary server is down and either
     * there is no secondary server defined, or secondary server is also down
     */
    public static final int SERVER_DOWN = TIMEOUT + 7;
    /**
     * JDENET_RETRY_NEEDED
     *
     * Server problem. The server may still be available, but because of state
     * information, the entire unit-of-work must be resubmitted
     */
    public static final int RETRY_NEEDED = TIMEOUT + 8;
    /**
     * JDENET_BSFN_PROBLEM
     *
     * The business function being executed is causing a problem
     */
    public static final int BSFN_PROBLEM = TIMEOUT + 9;
    /**
     * JDENET_REMOTE_ENV_INIT_FAILED
     *
     * Remote environment initilization failed. Please see Enterprise Server log
     * for details, env. maynot be supported by server
     */
    public static final int REMOTE_ENV_INIT_FAILED = TIMEOUT + 10;
    /**
     * JDENET_REMOTE_USER_INIT_FAILED
     *
     * Remote user initilization failed. Please see Enterprise Server log for
     * details
     */
    public static final int REMOTE_USER_INIT_FAILED = TIMEOUT + 11;
    /**
     * JDENET_BAD_ERRORPACKETS
     *
     * Bad error packet structure returned from CallObject server
     */
    public static final int BAD_ERRORPACKETS = TIMEOUT + 12;
    /**
     * JDENET_HANDLE_INVALID
     *
     * User handle invalid
     */
    public static final int HANDLE_INVALID = TIMEOUT + 13;
    /**
     * JDENET_OCM_LOOKUP_FAILED
     *
     * OCM lookup failed
     */
    public static final int OCM_LOOKUP_FAILED = TIMEOUT + 14;
    /**
     * JDENET_CONN_CLOSED
     *
     * Connection closed by server. Please see Enterprise Server log for details
     */
    public static final int CONN_CLOSED = TIMEOUT + 15;
    /**
     * JDENET_MSG_NOT_SUPPORTED
     *
     * Message type not recognized by server Please see Enterprise Server log
     * for details
     */
    public static final int MSG_NOT_SUPPORTED = TIMEOUT + 16;
    /**
     * JDENET_ASSOC_KERNEL_NOT_FOUND
     *
     * Associated kernel not found. Please see Enterprise Server log for details
     */
    public static final int ASSOC_KERNEL_NOT_FOUND = TIMEOUT + 17;
    
    /**
     * Holds a system error from SYS_ERROR_START_NUM (90) upward, a transport error from TIMEOUT
     * (1000) to ASSOC_KERNEL_NOT_FOUND (1017), or UNKNOWN (-1) when only a message is given.
     */
    int errorCode;

    /**
     * Create a new CallObjectSystemException with given system error code
     *
     * @param errorCode the error code of the error that was thrown
     */
    public CallObjectSystemException(int errorCode) {

        // No detail message is passed here, so getMessage returns only the plain text for the
        // code, without the "COSE#" prefix.
        this.errorCode = errorCode;
    }

    public CallObjectSystemException(int errorCode, String message) {

        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Creates new CallObjectSystemException when an unknown system error code
     * has occurred
     *
     * @param message description of problem that occurred
     */
    public CallObjectSystemException(String message) {

        // A message without a code is recorded as UNKNOWN. Its text then comes from the default
        // branch, for example "Unknown error code: -1".
        this(UNKNOWN, message);
    }

    /**
     * Acquires the numeric code representing the CallObjectSystemException
     * thrown.
     *
     * @return the error code of the error
     */
    public int getErrorCode() {

        return errorCode;
    }

    /**
     * Checks whether the error code is 98 for COERR_GetProcAddressFailed.
     *
     * @return true if error is GetProcAddressFailed, otherwise false
     */
    public boolean isGetProcAddressFailed() {

        return errorCode == GETPROCADDRESS_FAILED;
    }

    /**
     * Checks whether the error code is 97 for COERR_LoadLibraryFailed.
     *
     * @return true if error is LoadLibraryFailed, otherwise false
     */
    public boolean isLoadLibFailed() {

        return errorCode == LOADLIB_FAILED;
    }

    /**
     * Checks whether the error code is 99 for COERR_GenericError.
     *
     * @return true if the error is GenericError, otherwise false
     */
    public boolean isGenericError() {

        return errorCode == GENERIC_ERROR;
    }

    /**
     * Builds the message of this <code>CallObjectSystemException</code>.
     *
     * @return the error message text, prefixed with the error code and
     * followed by the detail message when one is set.
     */
    @Override
    public String getMessage() {

        // getMessage is overridden, so any caller that logs or prints this exception gets the
        // mapped text rather than the raw detail message.
        String returnedMessage = messageText();

        String message = super.getMessage();

        // The code prefix and detail are added only when a detail message exists. Code 1004 with
        // message "read" gives "COSE#1004 I/O Failed: read". Without a message the result is just
        // "I/O Failed".
        if (message != null) {
            returnedMessage = "COSE#" + errorCode + " " + returnedMessage + ": " + message;
        }

        return returnedMessage;
    }

    /**
     * Maps the system error number to the system error message text.
     *
     * @return the text of the error message for the error code.
     */
    public String messageText() {

        // Works for any code, including ones outside the named constants. Those fall back to the
        // generic unknown-code text.
        return messageText(errorCode);
    }
    // ===================================================
    // ================== PRIVATE ========================
    // ===================================================

    private String messageText(int code) {

        String message;

        // Only codes 97 to 99 and 1000 to 1017 have their own text. NOERROR, SKIPRECORD, UNKNOWN
        // and every other value fall to the default branch.
        switch (code) {

            case LOADLIB_FAILED:

                message = "LoadLib failed."
                        + "Please see Enterprise Server log for details. "
                        + "Library in which business funtion resides cannot be loaded";
                break;

            case GETPROCADDRESS_FAILED:

                message = "GetProcAddress failed. "
                        + "Please see Enterprise Server log for details. "
                        + "Business function cannot be found";
                break;

            case GENERIC_ERROR:

                message = "Generic (unknown) error. "
                        + "Please see Enterprise Server log for details";
                break;

            case TIMEOUT:

                message = "Request timeout";
                break;

            case ALREADY_EXECUTED:

                message = "The requested object has already been executed";
                break;

            case CONN_FAILED:

                message = "Connection failed";
                break;

            case HOST_NOT_FOUND:

                message = "Host not found";
                break;

            case IO_FAILED:

                message = "I/O Failed";
                break;

            case FAILOVER:

                message = "Orignal server has gone down, a failover is needed "
                        + "however there is either a cache or a manual commit tran "
                        + "is in progress";
                break;

            case TM_TRAN_CANCELLED:

                message = "TM_TRAN_CANCELLED was received from CallObject";
                break;

            case SERVER_DOWN:

                message = "Unable to execute request because the primary server "
                        + "is down and either there is no secondary server defined, "
                        + "or secondary server is also down";
                break;

            case RETRY_NEEDED:

                message = "Server problem. "
                        + "The server may still be available, but because of state "
                        + "information, the entire unit-of-work must be resubmitted";

                break;

            case BSFN_PROBLEM:

                message = "The business function being executed is causing a problem";
                break;

            case REMOTE_ENV_INIT_FAILED:

                message = "Remote environment initilization failed. "
                        + "Please see Enterprise Server log for details, env. maynot be supported by server";
                break;

            case REMOTE_USER_INIT_FAILED:

                message = "Remote user initilization failed. "
                        + "Please see Enterprise Server log for details";
                break;

            case BAD_ERRORPACKETS:

                message = "Bad error packet structure returned from CallObject";
                break;

            case HANDLE_INVALID:

                message = "User handle invalid";
                break;

            case OCM_LOOKUP_FAILED:

                message = "OCM lookup failed";
                break;

            case CONN_CLOSED:

                message = "Connection closed by server. "
                        + "Please see Enterprise Server log for details";
                break;

            case MSG_NOT_SUPPORTED:

                message = "Message type not recognized by server "
                        + "Please see Enterprise Server log for details";
                break;

            case ASSOC_KERNEL_NOT_FOUND:

                message = "Associated kernel not found. "
                        + "Please see Enterprise Server log for details";
                break;

            default:

                // This uses the errorCode field rather than the code parameter. The two are the
                // same here because messageText() is the only caller and passes errorCode.
                message = "Unknown error code: " + errorCode;
        }

        return message;
    }
}
