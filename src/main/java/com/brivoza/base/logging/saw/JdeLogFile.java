package com.brivoza.base.logging.saw;

/**
 * Describes one configured log file: the values its handler section was built from.
 *
 */
public class JdeLogFile {

    private String mFileName;
    private String mLevel;
    private String mAppend;
    private String mMaxBackupIndex;
    private String mMaxFileSize;
    private String mFormat;
    private String mLoggerName;
    private String mComponent;
    private String mSection;
    private String mUserLogging;
    private String mUserId;

    /**
     * @param fileName file name pattern of the handler
     * @param level level name of the handler
     * @param append append setting as configured
     * @param maxBackupIndex number of backup files as configured
     * @param maxFileSize maximum file size as configured
     * @param format format name as configured
     * @param loggerName name of the logger the handler is added to
     * @param component components logged
     * @param section name of the handler section
     * @param userLogging user logging setting as configured
     * @param userId user the file is configured for
     */
    public JdeLogFile(String fileName, String level, String append, String maxBackupIndex,
            String maxFileSize, String format, String loggerName, String component,
            String section, String userLogging, String userId) {
        // Every value is stored as given, with no parsing or check. Sizes and counts stay strings,
        // and a null argument stays null.
        mFileName = fileName;
        mLevel = level;
        mAppend = append;
        mMaxBackupIndex = maxBackupIndex;
        mMaxFileSize = maxFileSize;
        mFormat = format;
        mLoggerName = loggerName;
        mComponent = component;
        mSection = section;
        mUserLogging = userLogging;
        mUserId = userId;
    }

    /**
     * Only the file name and the section name can be read back. The other values are set once, in
     * the constructor.
     */
    public String getFileName() {
        return mFileName;
    }

    public String getSection() {
        return mSection;
    }
}
