package com.brivoza.base.util;

/**
 * Makes new objects, e.g. the resources of a Pool.
 */
public interface Factory {
    /**
     * Any exception may come out, so callers must handle checked failures from fabrication.
     */
    public Object fabricate() throws Exception;
}
