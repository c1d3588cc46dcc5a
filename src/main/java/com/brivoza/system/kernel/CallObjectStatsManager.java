/*
 * Gathers CallObject call statistics per server without doing the work on the caller's thread.
 * update() only enqueues events; one background daemon thread, started when the singleton is
 * built, takes each event and merges it into the CallObjectHostStats keyed by "host:port",
 * creating that entry on first use. A SHUTDOWN notification sets a flag and interrupts the thread
 * to end its loop.
 */
package com.brivoza.system.kernel;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.system.lib.JdeEvent;
import com.brivoza.system.lib.JdeEventListener;
import com.brivoza.system.lib.NotificationManager;
import com.brivoza.system.lib.Queue;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CallObjectStatsManager
{
	private static final E1Logger sE1Logger = JdeLog.getE1Logger(CallObjectStatsManager.class.getName());
	/**
	 * Built at class initialization, so the processing thread starts when this class is first
	 * loaded.
	 */
	static CallObjectStatsManager manager = new CallObjectStatsManager();
    
	Hashtable hosts = new Hashtable();
	Queue eventQueue = new Queue();
	
	public static CallObjectStatsManager getManager()
	{
		return manager;
	}
	
	private CallObjectStatsManager()
	{
		new ProcessStatsJob();
	}

	private void processEvents() throws InterruptedException
	{
		while(true)
		{
			CallObjectEvent event = (CallObjectEvent)eventQueue.get();
			// For host "srv1" and port 6016 the key is "srv1:6016", so different ports on one host
			// get separate stats.
			CallObjectHostStats hostStats = getHostStats(event.host + ":" + event.port);
			hostStats.update(event);
		}
	}
	
	public Vector getHosts()
	{
		Vector hostVector = new Vector();
		Enumeration keys = hosts.keys();
		while ( keys.hasMoreElements() )
			hostVector.addElement(keys.nextElement());
		
		return hostVector;
	}
	
	public CallObjectHostStats getHostStats(String hostName)
	{
		CallObjectHostStats hostStats = (CallObjectHostStats)hosts.get(hostName);
		// Any name passed here, even one never seen in an event, is stored and then appears in
		// getHosts.
		if ( hostStats == null )
		{
			hostStats = new CallObjectHostStats(hostName);
			hosts.put(hostName, hostStats);
		}
		return hostStats;
	}
	
	void update(CallObjectEvent event)
	{
		try 
		{
			// If the caller is interrupted while enqueuing, the exception is dropped and the event
			// is not counted.
			eventQueue.put(event);
		} 
		catch (InterruptedException e) 
		{}
		
	}
	
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		Enumeration keys = hosts.keys();
		while ( keys.hasMoreElements() )
		{
			CallObjectHostStats stats = getHostStats( (String)keys.nextElement() );
			buf.append(stats.toString()).append('\n');
		}
		return buf.toString();
	}

	class ProcessStatsJob implements Runnable, JdeEventListener 
	{
		Thread thread;
		boolean shutdownJob;

		ProcessStatsJob() 
		{
			//get notified of shutdown so that we can clean up.
			NotificationManager.add("SHUTDOWN", this);

			thread = new Thread(this);
			thread.setName(thread.getName() + "-CallObjectStatsProcessor");
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.setDaemon(true);
			thread.start();
	
		}

		public void run() 
		{
			//Once the exception is caught, the thread ends.
			try 
			{
				CallObjectStatsManager.this.processEvents();
			} 
			catch (InterruptedException e) 
			{
				if ( shutdownJob )
				{
					sE1Logger.severe(LogUtils.SYS_KERNEL, "CallObjectStatsProcessor: SHUTDOWN notify... terminating", null, null, e);
					return; //end job
				}
				else
				{
					//interrupted without a shutdown notification
					sE1Logger.severe(LogUtils.SYS_KERNEL, "trying processEvents", null, null, e);
				}
			}
		}

		public void notifyEvent(JdeEvent e) 
		{
			// The flag is set before the interrupt so run can tell a shutdown from any other
			// interrupt.
			shutdownJob = true;
			thread.interrupt();
		}
	}	
}
