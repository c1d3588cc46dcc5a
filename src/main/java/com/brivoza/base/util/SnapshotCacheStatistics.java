/*
 * Holds a cache's hit, miss and entry counts as final values set once in the constructor, so later
 * cache activity does not change them.
 */
package com.brivoza.base.util;

/**
 * Cache statistics frozen at the time they were taken.
 */
public class SnapshotCacheStatistics
  implements CacheStatistics
{
  private final long hits;
  private final long misses;
  private final int numberOfEntries;

  public SnapshotCacheStatistics(long hits, long misses, int numberOfEntries)
  {
    this.hits = hits;
    this.misses = misses;
    this.numberOfEntries = numberOfEntries;
  }

  public int getNumberOfEntries()
  {
    return this.numberOfEntries;
  }
}
