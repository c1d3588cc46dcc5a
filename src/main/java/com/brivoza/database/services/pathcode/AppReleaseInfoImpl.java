package com.brivoza.database.services.pathcode;

import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBException;

/**
 * Reads the applications release of an environment from the path code
 * tables: the environment's path code, then that path code's release.
 * Loaded by name from {@link AppsReleaseInfo#getSingleton()}.
 */
public class AppReleaseInfoImpl extends AppsReleaseInfo
{
    /**
     * This public no-argument constructor is required, since getSingleton creates this class by
     * name with newInstance.
     */
    public AppReleaseInfoImpl()
    {
    }

    /**
     * Returns the release of the environment, or RELEASE_ERROR when the
     * environment, its path code or its release is unknown.  The result
     * becomes the last release fetched.
     *
     * @param dbAccess Connection to the system tables.
     * @param environment The environment.
     */
    public String getAppsReleaseInfo(JDBDatabaseAccess dbAccess, String environment)
        throws JDBException
    {
        // A release missing from the release map is reported as RELEASE_ERROR too, so
        // setLastReleaseFetched always accepts the result.
        String release = RELEASE_ERROR;
        PathcodeEntry pathcode =
            new PathcodeLookupService(dbAccess, null).getPathcodeInformation(environment);
        if (pathcode != null)
        {
            PathcodeMasterEntry master =
                new PathcodeMasterLookupService(dbAccess, null).getPathcodeInformation(pathcode.getPathcode());
            if (master != null && getReleaseMap().containsKey(master.getRelease()))
            {
                release = master.getRelease();
            }
        }
        setLastReleaseFetched(release);
        return release;
    }

    /**
     * Compares the release of the environment with the given release, as
     * DSTConfig calls it: negative when the environment's release is earlier,
     * zero when it ranks the same, positive when it is later.
     *
     * @param dbAccess Connection to the system tables.
     * @param environment The environment.
     * @param release A release of the release map, e.g. E90.
     */
    public int compareAppsRelease(JDBDatabaseAccess dbAccess, String environment, String release)
        throws JDBException
    {
        // The environment's release is always a map key, but release must be one too or unboxing
        // throws NullPointerException. E8122 (12) against E90 (18) gives -6, and an unknown
        // environment (-1) against E90 gives -19.
        int current = ((Integer) getReleaseMap().get(getAppsReleaseInfo(dbAccess, environment))).intValue();
        int other = ((Integer) getReleaseMap().get(release)).intValue();
        return current - other;
    }
}
