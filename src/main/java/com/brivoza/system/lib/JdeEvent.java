package com.brivoza.system.lib;

/**
 * A named event sent by the NotificationManager to the listeners registered for that name,
 * such as "SHUTDOWN".
 */
public class JdeEvent
{
  /**
   * Fixed at construction, so one event object can go to every listener.
   */
  private final String name;

  public JdeEvent(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return this.name;
  }
}
