package com.brivoza.base.logging;

import com.brivoza.base.logging.log4j.LogUtils;

import java.util.logging.LogRecord;

/**
 * This class is used by JDbg loggers for printing Debug or Execution Log messages.
 *
 */
public class LogMessage extends LogRecord {

    private int mComponentId = 0;
    private String mErrorId = null;
    private String mBaseDesc = null;
    private String mCorrectiveAction = null;
    private Object mDebugInfo = null;
    private String mLoggerName = null;
    private Throwable mErr;
    private String mThreadName = "";
    private int mLineNum = 0;
    private String mContextName = "";

    /**
     * This constructor is use to set the base information in LogMessage.
     *
     * @param comId component Id can be exe, jdbutl, helper etc.
     * @param errId Error Id message, its an optional part of LogMessage
     * @param debugInfo to store optional debug information of LogMessage
     * @param err error stack trace of exception
     * @param log name of Logger on which its supposed to log.
     */
    public LogMessage(int comId, String errId, Object debugInfo,
            Throwable err, String log) {
        // Every message starts at the DEBUG level mapped through LogUtils, with an empty base
        // message; the text comes from toString rather than from LogRecord's message.
        super(LogUtils.getLevel(LogLevel.DEBUG), "");
        mComponentId = comId;
        mErrorId = errId;
        mDebugInfo = debugInfo;
        mErr = err;
        mLoggerName = log;
        // Must run inside the constructor so the stack walk still sees the code that created this
        // message.
        setCallerInfo();
    }

    /**
     * This constructor is use to set the following information in LogMessage.
     *
     * @param comId component Id can be exe, jdbutl, helper etc.
     * @param baseDesc Base message description
     * @param correctiveAction Corrective Action message for the baseDesc message
     * @param debugInfo to store optional debug information of LogMessage
     * @param err error stack trace of exception
     * @param log name of Logger on which its supposed to log.
     */
    public LogMessage(int comId, String baseDesc, String correctiveAction, Object debugInfo,
            Throwable err, String log) {
        super(LogUtils.getLevel(LogLevel.DEBUG), "");
        mComponentId = comId;
        mBaseDesc = baseDesc;
        mCorrectiveAction = correctiveAction;
        mDebugInfo = debugInfo;
        mErr = err;
        mLoggerName = log;
        setCallerInfo();
    }

    /**
     * This method prints the information stored in LogMessage.
     *
     * @return LogMessage in String.
     */
    public String toString() {
        // Initial capacity only; the buffer grows as needed if the message is longer.
        StringBuffer logBuf = new StringBuffer(4606);
        // When a clone id is set, every line is prefixed with it in brackets.
        if (JdeLog.sCloneId != null) {
            logBuf.append("[" + JdeLog.sCloneId + "]");
        }
        logBuf.append(LogUtils.getComponentName(mComponentId, mLoggerName));
        if (mErrorId != null) {
            logBuf.append(mErrorId);
            logBuf.append(" ");
            // Fills in the description from the bundle only when none was given, and caches it in
            // the field, so later calls skip the lookup.
            if (mBaseDesc == null) {
                mBaseDesc = getBaseDesc(mErrorId);
            }
            if (mBaseDesc != null) {
                logBuf.append(mBaseDesc);
                logBuf.append(" ");
            }
            // Same caching as the description, but the bundle key is the error id with a "MAJ_"
            // prefix.
            if (mCorrectiveAction == null) {
                mCorrectiveAction = getCorrectiveAction(mErrorId);
            }
            if (mCorrectiveAction != null) {
                logBuf.append("Corrective Action :");
                logBuf.append(mCorrectiveAction);
                logBuf.append(" ");
            }
        } else {
            if (mBaseDesc != null) {
                logBuf.append(mBaseDesc);
                logBuf.append(" ");
            }
            if (mCorrectiveAction != null) {
                logBuf.append("Corrective Action :");
                logBuf.append(mCorrectiveAction);
                logBuf.append(" ");
            }
        }
        if (mDebugInfo != null) {
            logBuf.append(mDebugInfo);
            logBuf.append(" ");
        }
        if (mErr != null) {
            // Appends the throwable's toString only, not its stack trace.
            logBuf.append(mErr);
        }
        return logBuf.toString();
    }

    /**
     * This utility method is use to Get Major Corrective Action
     * for a given Error Id.
     *
     * @param errorId error Id message.
     * @return Corrective Action String, or null if not found.
     */
    private String getCorrectiveAction(String errorId) {
        String res = null;
        try {
            // A missing key or bundle failure is swallowed, and null means there is no corrective
            // action to print.
            res = JdeLog.getBundle().getString("MAJ_" + errorId);
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * This utility method is use to Get Base message description
     * for a given Error Id.
     *
     * @param errorId Error Id message.
     * @return Base message description, or null if not found.
     */
    private String getBaseDesc(String errorId) {
        String res = null;
        try {
            // The bundle key is the error id itself; any failure yields null, so that part is left
            // out of the line.
            res = JdeLog.getBundle().getString(errorId);
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Getter method to get Component Id
     * @return the mComponentId
     */
    public int getMComponentId() {
        return mComponentId;
    }

    /**
     * Setter method to set Component Id
     * @param mComponentId the mComponentId to set
     */
    public void setMComponentId(int mComponentId) {
        this.mComponentId = mComponentId;
    }

    /**
     * Getter method to get Logger name
     * @return the mLoggerName
     */
    public String getMLoggerName() {
        return mLoggerName;
    }

    /**
     * Setter method to set Logger Name
     * @param mLoggerName the mLoggerName to set
     */
    public void setMLoggerName(String mLoggerName) {
        this.mLoggerName = mLoggerName;
    }

    /**
     * This method is to get context name
     * @return the mContextName
     */
    public String getContextName() {
        return mContextName;
    }

    /**
     * This method is to set context name
     * @param mContextName the mContextName to set
     */
    public void setContextName(String mContextName) {
        // Null is stored as "", so getContextName never returns null and the formatter can append
        // it directly.
        if (mContextName != null) {
            this.mContextName = mContextName;
        } else {
            this.mContextName = "";
        }
    }

    /**
     * Method to get thread name
     * @return the mThreadName
     */
    public String getThreadName() {
        return mThreadName;
    }

    /**
     * Method to get line number
     * @return the mLineNum
     */
    public int getLineNum() {
        return mLineNum;
    }

    /**
     * Method to Set caller info.
     *
     */
    private void setCallerInfo() {
        // Thread name and line number are taken when the message is built, not when it is
        // formatted.
        mThreadName = Thread.currentThread().getName();
        Throwable thr = new Throwable();
        StackTraceElement[] elems = thr.getStackTrace();
        for (int idx = 0; idx < elems.length; idx++) {
            String className = elems[idx].getClassName();
            // Skips frames from this logging package, including this class's own constructor, and
            // keeps the line of the first outside caller. If every frame is inside the package,
            // the line stays 0.
            if (!className.startsWith("com.brivoza.base.logging")) {
                //Found class in the top of stack
                mLineNum = elems[idx].getLineNumber();
                break;
            }
        }
    }
}
