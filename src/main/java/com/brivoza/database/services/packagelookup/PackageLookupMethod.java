package com.brivoza.database.services.packagelookup;

import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBException;
import com.brivoza.system.security.Session;

/**
 * Tells how the deployed package is found. Discovery (PackageLookupService, with the serialized
 * objects kept in line with the package) is used when spec.ini names the package locations
 * ([SPEC LOCATIONS]); without it the specs are used as they are.
 */
public class PackageLookupMethod {

    /**
     * Only static use, so there are no instances.
     */
    private PackageLookupMethod() {
    }

    /**
     * The session and connection are not read. The answer rests on spec.ini alone, which is
     * reloaded on every call.
     */
    public static boolean useDiscovery(Session session, JDBDatabaseAccess control) throws JDBException {
        return PackageLookupService.loadSpecLocations() != null;
    }
}
