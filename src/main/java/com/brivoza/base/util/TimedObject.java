package com.brivoza.base.util;

/**
 * A value with the time it was stored, for TimedHashMap.
 */
class TimedObject
{
  private final Object object;
  private final long time;

  TimedObject(Object object)
  {
    this.object = object;
    // Stamped once here; nothing changes it afterwards, so reads never extend an entry's life.
    this.time = System.currentTimeMillis();
  }

  Object getObject()
  {
    return object;
  }

  /**
   * @return the time the value was stored, in milliseconds
   */
  long getTime()
  {
    return time;
  }
}
