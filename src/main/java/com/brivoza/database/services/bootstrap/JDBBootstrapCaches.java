package com.brivoza.database.services.bootstrap;

import com.brivoza.database.base.JDBException;
import com.brivoza.database.base.JDBPropertyName;
import com.brivoza.database.impl.config.JDBSystemProperties;
import com.brivoza.database.services.base.JDBServiceCache;

/**
 * The service caches shared by the whole JDBj runtime: one each for OCM, security, service and
 * spec lookups. Each is created on first use with the purge interval of its property.
 */
public class JDBBootstrapCaches {

    /**
     * Purge interval used when the configured value is out of range.
     */
    private static final int DEFAULT_PURGE = 600000;

    /**
     * Bounds are in milliseconds: 300000 is 5 minutes, 3600000 is 60 minutes, and DEFAULT_PURGE of
     * 600000 is 10 minutes.
     */
    private static final int MIN_PURGE = 300000;

    private static final int MAX_PURGE = 3600000;

    /**
     * These fields are never reset, so each cache lives as long as this class once created.
     */
    private static JDBServiceCache sOCMCache;

    private static JDBServiceCache sSecurityCache;

    private static JDBServiceCache sServiceCache;

    private static JDBServiceCache sSpecCache;

    private JDBBootstrapCaches() {
    }

    /**
     * All four getters lock the same class monitor, so each cache is created at most once. If
     * newCache throws, the field stays null and the next call retries.
     */
    public static synchronized JDBServiceCache getBootstrapOCMCache() throws JDBException {
        if (sOCMCache == null) {
            sOCMCache = newCache(JDBPropertyName.OCM_CACHE_PURGE, "OCM Cache");
        }
        return sOCMCache;
    }

    public static synchronized JDBServiceCache getBootstrapSecurityCache() throws JDBException {
        if (sSecurityCache == null) {
            sSecurityCache = newCache(JDBPropertyName.SECURITY_CACHE_PURGE, "Security Cache");
        }
        return sSecurityCache;
    }

    public static synchronized JDBServiceCache getBootstrapServiceCache() throws JDBException {
        if (sServiceCache == null) {
            sServiceCache = newCache(JDBPropertyName.SERVICE_CACHE_PURGE, "Service Cache");
        }
        return sServiceCache;
    }

    public static synchronized JDBServiceCache getBootstrapSpecCache() throws JDBException {
        if (sSpecCache == null) {
            sSpecCache = newCache(JDBPropertyName.SPEC_CACHE_PURGE, "Spec Cache");
        }
        return sSpecCache;
    }

    /**
     * A purge interval of 0 disables purging; any other value outside 5 to 60 minutes is replaced
     * by 10 minutes.
     */
    private static JDBServiceCache newCache(JDBPropertyName purgeProperty, String cacheName)
            throws JDBException {
        int purge = JDBSystemProperties.getInstance().getInt(purgeProperty);
        // For example 120000 (2 minutes) or -1 becomes 600000, while 0 and 900000 are kept.
        if (purge != 0 && (purge < MIN_PURGE || purge > MAX_PURGE)) {
            purge = DEFAULT_PURGE;
        }
        return new JDBServiceCache(purge, cacheName);
    }
}
