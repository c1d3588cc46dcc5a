package com.brivoza.system.lib;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps the listeners registered per event name and sends them the events. The "SHUTDOWN" event
 * is sent when the JVM shuts down, so background jobs (pool cleaners, log flushers) stop.
 */
public class NotificationManager
{
  public static final String SHUTDOWN = "SHUTDOWN";

  // event name -> Vector of JdeEventListener
  private static final Hashtable listeners = new Hashtable();

  /**
   * The hook is registered when this class is first initialized, so SHUTDOWN is sent at JVM exit
   * only if the class was loaded before then.
   */
  static
  {
    Thread shutdownHook = new Thread("JdeShutdownNotifier")
    {
      public void run()
      {
        fireEvent(new JdeEvent(SHUTDOWN));
      }
    };
    Runtime.getRuntime().addShutdownHook(shutdownHook);
  }

  public static void add(String eventName, JdeEventListener listener)
  {
    synchronized (listeners)
    {
      Vector eventListeners = (Vector) listeners.get(eventName);
      if (eventListeners == null)
      {
        eventListeners = new Vector();
        listeners.put(eventName, eventListeners);
      }
      eventListeners.addElement(listener);
    }
  }

  /**
   * Sends the event to every listener registered for its name, in the order they registered.
   */
  public static void fireEvent(JdeEvent event)
  {
    Object[] eventListeners;
    synchronized (listeners)
    {
      Vector registered = (Vector) listeners.get(event.getName());
      if (registered == null)
        return;
      // Listeners are called on a copy, outside the lock, so a listener may register others
      // without blocking; listeners added now only get later events.
      eventListeners = registered.toArray();
    }
    for (int i = 0; i < eventListeners.length; i++)
      ((JdeEventListener) eventListeners[i]).notifyEvent(event);
  }
}
