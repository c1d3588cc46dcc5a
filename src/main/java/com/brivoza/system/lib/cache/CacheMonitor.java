package com.brivoza.system.lib.cache;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

import java.util.Vector;

// ------------------------------------------------------------------------------------
/**
 * Class will use a set of cache groups and monitor how they are cleaned up
 * To prevent 
 * a) a single abandoned cleaning will not block the whole server
 * b) starvation for cache groups, or too much cleaning for cache groups that should be cleaned less often
 *
 */
public class CacheMonitor implements Runnable
{
    
    private static E1Logger        sE1Logger= JdeLog.getE1Logger ( CacheMonitor.class.getName() );
    private boolean green = true;
    private Vector cacheGroups ;
    private long cacheCheckTime;
    private Thread cleaner;
    private int currCG ;
    
    /**
     * Constructor - create the monitor to handle the cache groups 
     */
    public CacheMonitor( long cCT , Vector cacheGroups)
    {
        this.cacheGroups = cacheGroups;
        this.cacheCheckTime = cCT ;
        this.cleaner = new Thread(this);
	    cleaner.setName(cleaner.getName()+"-CacheMonitor-Daemon");
	    this.cleaner.setDaemon( true );
	    this.cleaner.start() ;
    }
 
    /**
     * run method
     */
    public void run()
    {
        while( green )
        {               
            try
            {
                if (cacheGroups!= null)
                     for( int i =0 ; i < cacheGroups.size() ; i++ )
                     {    
                          // Kept so kill can report which group was being cleaned when this thread
                          // stalled.
                          this.currCG = i ;
                           // ready is called on every pass even when it returns false, since that
                           // call is what advances the group's cleaning counter.
                           if( ((CacheGroup)cacheGroups.elementAt( i )).ready( cacheCheckTime ) )
                           {
                         	if (sE1Logger.isDebug())
                         		 sE1Logger.debug(LogUtils.SYS_BASE,"clean cache group -> "+((CacheGroup)cacheGroups.elementAt( i )).getCacheGroupName(),null,null,null);
                              ((CacheGroup)cacheGroups.elementAt( i )).cacheGroupCleanup();  
                          }     
                     }   
                this.cleaner.sleep ( cacheCheckTime ) ;
            }
            catch( Throwable t )
            {
                // Any error, including an interrupt while sleeping, is logged and the loop
                // continues unless green was cleared.
                sE1Logger.severe( LogUtils.SYS_BASE , "trying cacheGroups.elementAt.ready|cacheGroupCleanup/cacheDeamon.sleep",null,null, t);
            } 
        }
            
    }
    
    /**
     * stop the cache monitor by reseting the green flag
     */
    public void stop()
    {
        green = false;
    }
    /**
     *  return object being cleaned, and then kill self 
     */
    public Object kill()
    {
        this.green = false;
        // Interrupting only wakes a sleep or wait; a cleanup stuck in other code keeps running,
        // and this monitor is abandoned rather than stopped.
        this.cleaner.interrupt();
        this.cleaner = null; 
        // currCG may point to a group removed since, in which case elementAt throws to the caller.
        return ((CacheGroup)cacheGroups.elementAt( currCG )).getObjectBeingCleaned(); 
    }

// ------------------------------------------------------------------------------------
}
