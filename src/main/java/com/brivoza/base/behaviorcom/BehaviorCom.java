package com.brivoza.base.behaviorcom;

/**
 * The attributes of a business function or cache request that affect how the enterprise
 * server runs it: caller, application, version, BOB mode and the external API fields.
 */
public interface BehaviorCom
{
    public String getUserName();

    public String getAppName();

    public String getVersion();

    public boolean getDatabaseChanged();

    public int getBOBMode();

    /** @return the number of external API fields that follow */
    public int getXAPIFieldCount();

    /**
     * Client IP, port and id and the error and warning counts are the fields covered by
     * getXAPIFieldCount.
     */
    public int getClientIP();

    public int getClientPort();

    public int getClientID();

    public int getErrorCount();

    public int getWarnCount();
}
