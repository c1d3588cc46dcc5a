package com.brivoza.database.services.base;

import com.brivoza.base.spec.DDInfo;

/*
 * This is a convenience class for creating data dictionary specs.
 */
 
public class NativeDDInfo extends DDInfo {
    /**
     * Only alias, length and type are set; other dictionary values keep their defaults.
     */
    public NativeDDInfo(String alias, int length, int type) {
        setAlias(alias);
        setLength(length);
        setType(type);
    }
}
