package com.brivoza.database.services.pathcode;

/**
 * The path code an environment runs on, as read by the
 * {@link PathcodeLookupService}.
 */
public class PathcodeEntry
{
    private String mEnvironment;
    private String mPathcode;

    PathcodeEntry(String environment, String pathcode)
    {
        mEnvironment = environment;
        mPathcode = pathcode;
    }

    public String getPathcode()
    {
        return mPathcode;
    }

    public String toString()
    {
        return mEnvironment + "=" + mPathcode;
    }
}
