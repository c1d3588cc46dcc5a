package com.brivoza.database.jdb;

import com.brivoza.base.spec.SpecMap;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBException;
import com.brivoza.services.objectlookup.ObjectLookupService;
import com.brivoza.system.security.Session;

/**
 * The connector behind {@link JDBSystem}: connections for a session that is
 * already signed on.  A null object lookup service stands for the session's
 * own lookup service.
 */
public interface JDBSystemConnector {

    /**
     * Connects the session with its specs.
     */
    JDBDatabaseAccess connect(Session session, ObjectLookupService objectLookupService)
        throws JDBException;

    /**
     * Connects the session with the given specs.
     */
    JDBDatabaseAccess connect(Session session, ObjectLookupService objectLookupService,
        SpecMap specMap) throws JDBException;

    /**
     * Connects the session to the physical tables, by their column names and
     * without specs, triggers or security.
     */
    JDBDatabaseAccess getPhysicalConnection(Session session) throws JDBException;

    /**
     * Connects the session to the system tables, described by the bootstrap
     * specs, without triggers, audit or security.
     */
    JDBDatabaseAccess getLogicalConnection(Session session, ObjectLookupService objectLookupService)
        throws JDBException;

    /**
     * Connects the session to the serialized spec tables.
     */
    JDBDatabaseAccess getSpecConnection(Session session, ObjectLookupService objectLookupService)
        throws JDBException;
}
