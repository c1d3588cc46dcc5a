package com.brivoza.base.behaviorcom;

/**
 * The behavior of a call made by the given application and user: no version, database not
 * changed, BOB mode 0 and no client or error information.
 */
public class BehaviorComImpl implements BehaviorCom
{
    /** The external API fields: client IP, client port, client id, error and warning count. */
    private static final int XAPI_FIELD_COUNT = 5;

    private String mAppName;
    private String mUserName;

    /**
     * Either argument may be null; it is returned as given.
     */
    public BehaviorComImpl(String appName, String userName)
    {
        mAppName = appName;
        mUserName = userName;
    }

    public String getUserName()
    {
        return mUserName;
    }

    public String getAppName()
    {
        return mAppName;
    }

    public String getVersion()
    {
        // No version is reported as an empty string, not null.
        return "";
    }

    public boolean getDatabaseChanged()
    {
        return false;
    }

    public int getBOBMode()
    {
        return 0;
    }

    public int getXAPIFieldCount()
    {
        // Stays 5 although every one of the five fields returns 0.
        return XAPI_FIELD_COUNT;
    }

    public int getClientIP()
    {
        return 0;
    }

    public int getClientPort()
    {
        return 0;
    }

    public int getClientID()
    {
        return 0;
    }

    public int getErrorCount()
    {
        return 0;
    }

    public int getWarnCount()
    {
        return 0;
    }
}
