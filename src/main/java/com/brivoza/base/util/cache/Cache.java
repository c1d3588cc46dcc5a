package com.brivoza.base.util.cache;

/**
 * Marks the maps that cache values.
 */
public interface Cache {
}
