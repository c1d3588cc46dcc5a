package com.brivoza.base.util;

/**
 * Statistics of a cache.
 */
public interface CacheStatistics
{
  /**
   * @return the number of entries in the cache
   */
  public int getNumberOfEntries();
}
