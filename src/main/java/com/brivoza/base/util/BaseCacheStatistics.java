/*
 * Counts cache lookups as hits and misses for a named cache and reports them as totals, a hit
 * ratio and a one-line summary. Each mark method raises totalAccesses together with exactly one of
 * hits or misses, so totalAccesses always equals hits plus misses. The entry count comes from
 * getNumberOfEntries, which this class does not define.
 */
package com.brivoza.base.util;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;

public abstract class BaseCacheStatistics
  implements CacheStatistics
{
  private String name;
  private long totalAccesses;
  private long hits;
  private long misses;
  private static E1Logger sE1Logger;
  private static final boolean isDebugLogEnabled;
static Class baseCacheStatisticsClass;

  public long getTotalAccesses()
  {
    return this.totalAccesses; }

  public long getHits() {
    return this.hits; }

  public long getMisses() {
    return this.misses; }

  public double getHitRatio() {
    // With no accesses the ratio is 0.0 rather than a division by zero; 3 hits in 4 accesses give
    // 0.75.
    if (this.totalAccesses != 0L) {
      return (double) this.hits / this.totalAccesses;
    }

    return 0.0D;
  }

  public CacheStatistics getSnapshot()
  {
    // The counts are passed as values, so later marks on this object do not change the snapshot.
    return new SnapshotCacheStatistics(this.hits, this.misses, getNumberOfEntries());
  }

  public BaseCacheStatistics(String name) {
    this.totalAccesses = 0L;
    this.hits = 0L;
    this.misses = 0L;

    this.name = name;
  }

  public Object getName() {
    return this.name;
  }

  public void markAccess(boolean hit) {
    this.totalAccesses += 1L;
    if (hit)
      this.hits += 1L;
    else
      this.misses += 1L;
  }

  public void markHit()
  {
    this.totalAccesses += 1L;
    this.hits += 1L; }

  public void markMiss() {
    this.totalAccesses += 1L;
    this.misses += 1L;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer(60);
    if (this.name != null) {
      sb.append(this.name);
      sb.append(": ");
    }
    sb.append(getNumberOfEntries());
    sb.append(" entries, ");
    sb.append(getTotalAccesses());
    sb.append(" accesses, ");
    sb.append(getHits());
    sb.append(" hits (");
    // The ratio is printed as a percentage, e.g. 0.75 appears as 75.0%.
    sb.append(getHitRatio() * 100.0D);
    sb.append("%)");

    return sb.toString();
  }
  /**
   * Turns a missing class into a NoClassDefFoundError, keeping the original exception as its
   * cause.
   */
  static Class loadClass(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

  static {
    // The logger is named after this class, and the debug flag is read only once, when the class
    // is initialized.
    sE1Logger = JdeLog.getE1Logger((baseCacheStatisticsClass == null ? (baseCacheStatisticsClass = loadClass("com.brivoza.base.util.BaseCacheStatistics")) : baseCacheStatisticsClass).getName());
    isDebugLogEnabled = sE1Logger.isDebug();
  }
}
