/*
 * Base class for worker threads that take JdeMsg requests off a queue and pass each to the
 * subclass's process method. run loops until the queue's get semaphore reports its shutdown flag,
 * and terminate wakes threads waiting on that semaphore. Subclasses supply initialize, process and
 * shutdown.
 */
package com.brivoza.system.net;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.system.lib.Queue;

public abstract class ProcessKernel
  extends Thread
{
  public Queue reqQueue = new Queue(100, 20);
  private static E1Logger sE1Logger = JdeLog.getE1Logger(ProcessKernel.class.getName());
  
  public abstract void process(JdeMsg msg)
    throws ProcessKernelException;
  
  public abstract void initialize(ListenerContext context)
    throws ProcessKernelException;
  
  public abstract void shutdown()
    throws ProcessKernelException;
  
  public Queue getReqQueue()
  {
    return this.reqQueue;
  }
  
  public void terminate()
  {
    Object getSemaphore = this.reqQueue.retrieveGetSemaphore();
    synchronized (getSemaphore)
    {
      // Wakes every thread waiting on the get semaphore so each can check the shutdown flag again;
      // this method does not set the flag itself.
      getSemaphore.notifyAll();
    }
  }
  
  public void run()
  {
    while (true) {
      try
      {
        JdeNetUtil.traceLog("ProcessKernel entering getQueue");
        JdeMsg msg = (JdeMsg)this.reqQueue.get();
        // A null message without the shutdown flag counts as an error: it is logged and the loop
        // waits again.
        if ((msg == null) && (!this.reqQueue.retrieveGetSemaphore().getShutDownFlag())) {
          throw new Exception("Queue empty!!");
        }
        JdeNetUtil.traceLog("ProcessKernel exit getQueue. " + msg);
        // Once the flag is set the loop exits without processing the message just taken.
        if (this.reqQueue.retrieveGetSemaphore().getShutDownFlag()) {
          break;
        }
        process(msg);
      }
      catch (Exception ex)
      {
        // Exceptions from process are logged and the loop goes on with the next message.
        sE1Logger.severe(LogUtils.SYS_NET, "ProcessKernel Exception " + ex.getMessage(), null, null, ex);
      }
    }
    JdeNetUtil.traceLog("ProcessKernel stopped");
  }
}
