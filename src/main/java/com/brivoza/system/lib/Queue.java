package com.brivoza.system.lib;

import java.util.Vector;

/**
 * A blocking first-in first-out queue between threads. put waits while the queue is full, get
 * waits while it is empty; a timeout of 0 waits without limit, and a timeout that runs out raises
 * InterruptedException, as an interrupt of the waiting thread does. The get semaphore is the
 * monitor all waits use: setting its shutdown flag and signalling it makes waiting gets return
 * null.
 */
public class Queue
{
  private final Vector entries;
  private final int maxEntries;
  private final Semaphore getSemaphore = new Semaphore();

  /**
   * A queue without a size limit.
   */
  public Queue()
  {
    this(0);
  }

  /**
   * @param maxEntries the most entries the queue holds; 0 or less for no limit
   */
  public Queue(int maxEntries)
  {
    this(maxEntries, 10);
  }

  /**
   * @param maxEntries the most entries the queue holds; 0 or less for no limit
   * @param initialSize the number of entries room is made for at first
   */
  public Queue(int maxEntries, int initialSize)
  {
    this.maxEntries = maxEntries;
    this.entries = new Vector(initialSize);
  }

  public Semaphore retrieveGetSemaphore()
  {
    return this.getSemaphore;
  }

  public void put(Object entry) throws InterruptedException
  {
    put(entry, 0);
  }

  public void put(Object entry, int timeout) throws InterruptedException
  {
    synchronized (this.getSemaphore)
    {
      // The deadline is fixed once, so wakeups that find the condition unchanged do not restart
      // the timeout.
      long deadline = System.currentTimeMillis() + timeout;
      while (this.maxEntries > 0 && this.entries.size() >= this.maxEntries)
        waitUntil(deadline, timeout);
      this.entries.addElement(entry);
      // Putters and getters wait on the same monitor, so notifyAll is needed to reach whichever
      // side is waiting.
      this.getSemaphore.notifyAll();
    }
  }

  public Object get() throws InterruptedException
  {
    return get(0);
  }

  /**
   * @return the oldest entry, or null once the shutdown flag is set
   */
  public Object get(int timeout) throws InterruptedException
  {
    synchronized (this.getSemaphore)
    {
      long deadline = System.currentTimeMillis() + timeout;
      while (this.entries.isEmpty())
      {
        // The flag is read only while the queue is empty: entries already queued are still
        // returned after shutdown, and put never reads it.
        if (this.getSemaphore.getShutDownFlag())
          return null;
        waitUntil(deadline, timeout);
      }
      Object entry = this.entries.remove(0);
      this.getSemaphore.notifyAll();
      return entry;
    }
  }

  private void waitUntil(long deadline, int timeout) throws InterruptedException
  {
    if (timeout <= 0)
    {
      this.getSemaphore.wait();
      return;
    }
    long left = deadline - System.currentTimeMillis();
    // Checked before waiting because wait(0) would block without limit.
    if (left <= 0)
      throw new InterruptedException("Queue wait timed out after " + timeout + " ms");
    this.getSemaphore.wait(left);
  }

  /**
   * The monitor of a queue's waits, with the flag that tells waiting threads to stop.
   */
  public static class Semaphore
  {
    private volatile boolean shutDown;

    public boolean getShutDownFlag()
    {
      return this.shutDown;
    }

    public void setShutDownFlag()
    {
      this.shutDown = true;
    }

    /**
     * Wakes every thread waiting on the queue.
     */
    public synchronized void signal()
    {
      // Synchronized on this object, which is the monitor the queue waits on; set the shutdown
      // flag first so that woken gets return null.
      notifyAll();
    }
  }
}
