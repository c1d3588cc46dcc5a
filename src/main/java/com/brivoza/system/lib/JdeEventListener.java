package com.brivoza.system.lib;

/**
 * Receives the events it registered for with NotificationManager.add.
 */
public interface JdeEventListener
{
  /**
   * The event's name tells which registered name this call is for.
   */
  public void notifyEvent(JdeEvent event);
}
