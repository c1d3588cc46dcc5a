/*
 * Keeps one registry of cache groups for the whole process, both in a list and in a table indexed
 * by name, and runs a daemon thread that watches the CacheMonitor doing the actual cleaning. The
 * single instance is created when the class loads, and its constructor starts the watchdog thread.
 * Its run method builds the first monitor over the same group list, so groups registered later are
 * seen by both threads. Every two check periods the watchdog asks each group whether cleanup is
 * stuck. If one is, it kills the monitor, records the blocking object's class and the time in a
 * static error list, and starts a fresh monitor.
 */
package com.brivoza.system.lib.cache;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.system.lib.JdeProperty;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

// ------------------------------------------------------------------------------------
/**
 * This class manages the list of caches for the BSE.
 */

public class CacheManager implements Runnable
{
    // -------------------------------------------------------------------------
    // --- Constants
    // -------------------------------------------------------------------------
    private static E1Logger        sE1Logger= JdeLog.getE1Logger ( CacheManager.class.getName() );
    /**
     * Handed by reference to each CacheMonitor, which walks it on its own thread while
     * registrations may still change it.
     */
    Vector		cacheGroups ;
    /**
     * Maps a group name to its group; getCacheGroup and deregisterCacheGroup look groups up here
     * by name.
     */
    Hashtable		cacheGroupIndex ;
    Thread		cacheDeamon ;
    boolean green = true ;
    long sleepTime = 0 ;
    String cachecheck = null;
    long cachecheck_time = 0 ;
    CacheMonitor cacheMonitor = null ;
    static SimpleDateFormat dateFormatter =  new SimpleDateFormat("MM-dd-yyyy HH:mm:ss.SSS  ");
    /**
     * Each entry has the form "class name:formatted time", which getErrorClass and getErrorTime
     * split apart again.
     */
    static Vector cacheErrors;
    static CacheManager cacheManager = new CacheManager() ;
    protected CacheManager()
    {
        cacheGroups = new Vector();
        cacheGroupIndex = new Hashtable(5, 5); // for now -local 
        cacheDeamon = new Thread(this);
        cacheDeamon.setName(cacheDeamon.getName()+"-CacheManager-Deamon");
        // CacheCheck in the CACHE section sets the monitor period in ms and must parse as an int,
        // else the constructor throws NumberFormatException. Without the property the period is
        // 5*60*1000 = 300000 ms.
        cachecheck = JdeProperty.getProperty("CACHE","CacheCheck",null);
        if ( cachecheck != null )
        	cachecheck_time = (new Integer(cachecheck)).longValue();
        else
            cachecheck_time = 5*60*1000;
        cacheErrors =  new Vector();
        // A daemon thread does not keep the JVM alive, and it is started last, after every field
        // that run reads has been set.
        cacheDeamon.setDaemon( true );
        cacheDeamon.start() ;
    }

    public static CacheManager getInstance()
    {
        return cacheManager ;
    }

    /** 
     * Register the cache group into the defaults for garbage collection
     * @param cachegroup
     */
    public void registerCacheGroup ( final CacheGroup cacheGroup , final int priority )
    {
        if (cacheGroupIndex.get( cacheGroup ) == null)
        {
            cacheGroupIndex.put( cacheGroup.getCacheGroupName() ,cacheGroup ) ;
            cacheGroups.addElement( cacheGroup );
        }
    }


    /**
     * @param cachegroup
     */
    public void deregisterCacheGroup( final CacheGroup cacheGroup )
    {
        if (cacheGroupIndex.get( cacheGroup.getCacheGroupName() ) != null)
        {
            cacheGroupIndex.remove( cacheGroup.getCacheGroupName() );
            cacheGroups.removeElement(cacheGroup);
        }
    }

    /**
     * @param  name 
     * @return CacheGroup
     */
    public CacheGroup getCacheGroup( String name )
    {
      return (CacheGroup)cacheGroupIndex.get(name);
    }

    /**
     * Thread run method. Restarts the cache monitor when a cache group is blocked.
     */

    public void run()
    {
        cacheMonitor = new CacheMonitor(cachecheck_time,cacheGroups);
		while( green )
        {
            boolean restart = false ;
            try
            {
                // Checks every 2*cachecheck_time, e.g. 600000 ms with the default.
                // isMonitorBlocked reports true only when an unfinished cleanup with expired
                // entries is seen on two checks in a row.
                cacheDeamon.sleep ( 2*cachecheck_time ) ; 
                if (cacheGroups != null) {
                    for( int i =0 ; i < cacheGroups.size() && restart == false ; i++ )
                    {
                        if( ((CacheGroup)cacheGroups.elementAt( i )).isMonitorBlocked())
                        {
                            try 
                            { // we need this try block here too because cacheMonitor can be null
                                // kill stops and interrupts the monitor thread and returns the
                                // object its current group was disposing. If that is null,
                                // getClass below throws and the error is logged by the catch, yet
                                // a new monitor is still started.
                                Object processBeingCleaned = cacheMonitor.kill(); // this may not work if cacheMonitor is dead as result from an error (but then it shouldnt happen)
                                if (sE1Logger.isDebug())
                                    sE1Logger.debug(LogUtils.SYS_BASE,"Killing cacheMonitor thread",null,null,null);
                                cacheErrors.addElement(processBeingCleaned.getClass()+":"+dateFormatter.format(new Date()));
                              if (sE1Logger.isDebug())
                                  sE1Logger.debug(LogUtils.SYS_BASE,"Object causing block :"+processBeingCleaned.getClass(),null,null,null);
                            }
                            catch (Exception e)
                            {
                                sE1Logger.severe(LogUtils.SYS_BASE,"Error while Interrupting Cache Monitor",null,null, e);
                            }
                            cacheMonitor = new CacheMonitor(cachecheck_time,cacheGroups);
                            if (sE1Logger.isDebug())
                                sE1Logger.debug(LogUtils.SYS_BASE,"Created new cacheMonitor thread",null,null,null);
                            // Ends this scan after one restart, so the remaining groups are judged
                            // against the new monitor on the next cycle.
                            restart = true;
                        }
                    }
                }
            }
            catch( Throwable t )
            {
                // Catching Throwable keeps the watchdog loop running after any error, including an
                // interrupted sleep.
                sE1Logger.severe(LogUtils.SYS_BASE,"trying cacheGroups.elementAt.isMonitorBlocked|cacheGroupCleanup/cacheDeamon.sleep",null,null, t);
            }
        } // while

    }
    /**
     * stop cache deamon
     */

    public void stop()
    {
        sE1Logger.severe(LogUtils.SYS_BASE,"CacheManager stopped",null,null,null);
        // The watchdog loop exits only after its current sleep ends, because its thread is not
        // interrupted here.
        cacheMonitor.stop();
        green = false;
    }
    /** 
     * get a string for the cache manager
     */
    
    public String toString()
    {
        return "CacheManager" + "@" + String.valueOf(hashCode() ) + " ";
    }
    public static  int getErrorSize()
    {
        if (cacheErrors != null)
            return cacheErrors.size();
        return 0 ;
    }
    
    public static  String getErrorClass(int i)
    {
        if ((cacheErrors != null) && (i < cacheErrors.size()) )
        {
           String vector = (String)cacheErrors.elementAt(i);
           // A class name holds no colon, so the first colon is the separator. The time part keeps
           // its own colons, and getErrorTime returns it whole.
           return vector.substring(0,vector.indexOf(":"));
        }
        return "" ;
    }

    public static  String getErrorTime(int i)
    {
        if ((cacheErrors != null) && (i < cacheErrors.size()) )
        { 
           String vector = (String)cacheErrors.elementAt(i);
          return vector.substring(vector.indexOf(":")+1); 
        }
        return "" ;
    }
    public static String clearErrors()
    {
     if (cacheErrors != null)
            cacheErrors.removeAllElements();
        return "" ;
    }
    // ------------------------------------------------------------------------------------
}
