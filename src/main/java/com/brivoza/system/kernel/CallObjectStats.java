/*
 * Collects per-function timing and error counts reported through update, and exposes them as a JMX
 * MBean that broadcasts a notification for each failed call. The first timed call is kept apart in
 * firstTime, so only later calls feed the cumulative, max, min and average figures. Timed-out
 * calls are counted but never timed. preRegister stores the name the MBean server assigns.
 */
package com.brivoza.system.kernel;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

public class CallObjectStats extends NotificationBroadcasterSupport implements MBeanRegistration 
{
	String bsfnName;
	private ObjectName objectName = null;

	long maxTime;
	long minTime;
	int calls;
	long cumTime;
	long firstTime; 
	int sysErrors;
	int appErrors;
	int timeoutErrors;
	
	CallObjectStats(String name)
	{
		bsfnName = name;
		reset();
	}
	
	public void reset()
	{
		// -1 marks max, min and first time as not yet recorded; update and the getters test for
		// it.
		maxTime = -1;
		minTime = -1;
		firstTime = -1;
		calls = 0;
		cumTime = 0;
		sysErrors = 0;
		appErrors = 0;
		timeoutErrors = 0;
	}
	
	/**
	 * Synchronized so concurrent callers do not lose counter increments or interleave the max/min
	 * updates.
	 */
	synchronized void update(long execTime, int exceptionCode)
	{
	
		calls++;
		//count the first call in the 'firstTime'
		if (exceptionCode != CallObjectSystemException.TIMEOUT)
		{
			if (firstTime < 0)
			{
				// A negative time on the first call is stored as 0 so firstTime no longer reads as
				// unset.
				if (execTime < 0)
					firstTime = 0;
				else
					firstTime = execTime;
			}
			else
			{
				cumTime = cumTime + execTime;
				if (execTime > maxTime)
					maxTime = execTime;
				// While minTime is -1, the first timed call after firstTime always sets it.
				if ((minTime == -1) || (execTime < minTime))
					minTime = execTime;
			}
		}
		
		//if we had an exception, we still want to count execTime for now
		if (exceptionCode == 0)
			return;

		Notification n = null;
		Object source = (objectName != null) ? objectName : this;
		// Codes 1 to 9 count as application errors, TIMEOUT as a timeout, and any other nonzero
		// code, including negatives such as UNKNOWN, as a system error.
		if ((exceptionCode > 0) && (exceptionCode < 10))
		{
			appErrors++;
			// objectName stays null until preRegister has run, so notifications sent before
			// registration carry this object as their source.
			n = new Notification("jas.callobject.apperror", source, System.currentTimeMillis(), this.toString());
			n.setUserData(Integer.toString(appErrors));
		}
		else if (exceptionCode == CallObjectSystemException.TIMEOUT)
		{
			timeoutErrors++;
			n = new Notification("jas.callobject.timeouterror", source, System.currentTimeMillis(), this.toString());
			n.setUserData(Integer.toString(timeoutErrors));
		}
		else
		{
			sysErrors++;
			n = new Notification("jas.callobject.syserror", source, System.currentTimeMillis(), this.toString());
			n.setUserData(Integer.toString(sysErrors));
		}
		
		sendNotification(n);
		
	}
	
	public String getName()
	{ return bsfnName; }

	public long getFirstTime()
	{ return (firstTime > 0) ? firstTime : 0; }

	public long getMaxTime()
	{ 
		// With exactly one timed call, max and min are still unset, so firstTime stands in for
		// both.
		if ((calls-timeoutErrors) == 1)
			return firstTime;
		return (maxTime > 0) ? maxTime : 0; 
	}
	
	public long getMinTime()
	{	
		if ((calls-timeoutErrors) == 1)
			return firstTime;
		return (minTime > 0) ? minTime : 0; 
	}
	
	public long getAvgTime()
	{	
		// The divisor leaves out the first call, as cumTime does; for three calls timed 500, 100
		// and 200 with no timeouts, this gives 300/2 = 150.
		long avg = (calls - timeoutErrors - 1);
		if (avg == 0)
			return firstTime;
		
		// Negative only when every call timed out or none has been made.
		if (avg < 0)
			return 0;
		
		return cumTime/avg; 
	}
	
	public int getCalls()
	{ return calls; }
	
	public long getCumTime()
	{ return cumTime; }
	
	public int getSysErrors()
	{ return sysErrors; }
	
	public int getAppErrors()
	{ return appErrors; }
	
	public int getTimeoutErrors()
	{ return timeoutErrors; }
	
	public synchronized String toString()
	{
		StringBuffer sb = new StringBuffer(100);
		sb.append(bsfnName);
		sb.append(" First:");
		sb.append(firstTime);
		sb.append(" Max:");
		sb.append(maxTime);
		sb.append(" Min:");
		sb.append(minTime);
		sb.append(" Avg:");
		if ((calls-timeoutErrors) != 0)
			sb.append(cumTime/(calls-timeoutErrors));
		else
			sb.append("0");
		sb.append(" Calls:");
		sb.append(calls);
		sb.append(" SysErr:");
		sb.append(sysErrors);
		sb.append(" AppErr:");
		sb.append(appErrors);
		sb.append(" Timeout:");
		sb.append(timeoutErrors);

		return sb.toString();
	}
	
	  /**
	   * Returns the proposed name unchanged, so the MBean registers under it.
	   */
	  public ObjectName preRegister(MBeanServer server, ObjectName name) 
	 {
		 objectName = name;
		 return objectName;
	 }
	 
	 public void postRegister(Boolean registrationDone) {}
	 public void preDeregister() { }
	 public void postDeregister() {}
	
}
