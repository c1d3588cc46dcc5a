/*
 * Caches one process-wide boolean that says whether specs are generated on demand. The first call
 * to getFlag evaluates it from the session's environment. evaluateFlag maps the environment to a
 * pathcode and reads that pathcode's master entry through a logical connection. The flag is true
 * when the entry is XML-enabled or when web development is enabled. getFlag is synchronized, so
 * only one thread evaluates the flag, and every later call returns the cached value whatever its
 * session.
 */
package com.brivoza.database.services.spec;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.jdb.JDBSystem;
import com.brivoza.database.services.base.JDBServiceCache;
import com.brivoza.database.services.bootstrap.JDBBootstrapCaches;
import com.brivoza.database.services.pathcode.PathcodeLookupService;
import com.brivoza.database.services.pathcode.PathcodeMasterEntry;
import com.brivoza.database.services.pathcode.PathcodeMasterLookupService;
import com.brivoza.system.lib.JdeUtil;
import com.brivoza.system.security.Session;

public class SpecGenOnDemandFlag
{
    /**
     * Holds the cached flag value, which is meaningful only once sFlagEvaluated is true.
     */
    private static boolean sGenOnDemand = true;
    private static boolean sFlagEvaluated = false;
    
    private static E1Logger sE1Logger = JdeLog.getE1Logger(SpecGenOnDemandFlag.class.getName());
    
    public synchronized static boolean getFlag(Session aSession) throws JDBException
    {
        if (!sFlagEvaluated)
        {
            sGenOnDemand = evaluateFlag(aSession);
            // The flag is marked evaluated only after evaluateFlag returns normally, so a thrown
            // JDBException leaves it unset and the next call tries again.
            sFlagEvaluated = true;
            
            StringBuffer buf = new StringBuffer(286);
            buf.append("SpecGenOnDemandFlag: ");
            buf.append("Setting value [");
            buf.append(sGenOnDemand);
            buf.append("] in cache.");
            
            sE1Logger.debug(LogUtils.SYS_JDBJ, buf.toString(), null, null);
        }
        else if (sE1Logger.isApp())
        {
            StringBuffer buf = new StringBuffer(286);
            buf.append("SpecGenOnDemandFlag: ");
            buf.append("returning cached value [");
            buf.append(sGenOnDemand);
            buf.append("].");
            
            sE1Logger.debug(LogUtils.SYS_JDBJ, buf.toString(), null, null);
        }
        
        return sGenOnDemand;
    }
    
    /**
       Checks whether the pathcode of the session's environment is XML enabled,
       or whether web development (H4A) is enabled. Either one turns the flag on.
    */
    private static boolean evaluateFlag(Session aSession) throws JDBException
    {
        JDBDatabaseAccess logicalConnection = null;
        
        try
        {
            // The connection is opened with the session and a null second argument, and both
            // lookup services share it with the bootstrap cache.
            logicalConnection = JDBSystem.getLogicalConnection(aSession, null);
            JDBServiceCache bootstrapCache = JDBBootstrapCaches.getBootstrapServiceCache();
            PathcodeLookupService pathcodeLookup = new PathcodeLookupService(logicalConnection, bootstrapCache);
            PathcodeMasterLookupService pathcodeMasterLookup = new PathcodeMasterLookupService(logicalConnection, bootstrapCache);
            
            String env = aSession.getEnvironment();
            String pathcode = pathcodeLookup.getPathcodeInformation(env).getPathcode();
            PathcodeMasterEntry masterInfo = pathcodeMasterLookup.getPathcodeInformation(pathcode);
            
            // close logical connection
            logicalConnection.close();
            // Clearing the reference stops the finally block from closing the connection a second
            // time.
            logicalConnection = null;
            
            boolean     appOrSysIsXMLEnabled = masterInfo.isXML();
            boolean isH4A = JdeUtil.getIsWebDevelopmentEnabled(); // H4A
            
            if (sE1Logger.isApp())
            {
                StringBuffer buf = new StringBuffer(286);
                buf.append("SpecGenOnDemandFlag: ");
                buf.append("environment [");
                buf.append(env);
                buf.append("] in pathcode [");
                buf.append(pathcode);
                buf.append("] is XML ? [");
                buf.append(appOrSysIsXMLEnabled);
                buf.append("].");
                sE1Logger.debug(LogUtils.SYS_JDBJ, buf.toString(), null, null);
            
                buf = new StringBuffer(286);
                buf.append("SpecGenOnDemandFlag: ");
                buf.append("is H4A ? [");
                buf.append(isH4A);
                buf.append("].");
                sE1Logger.debug(LogUtils.SYS_JDBJ, buf.toString(), null, null);
            }
 
            // Either condition is enough to turn the flag on.
            return appOrSysIsXMLEnabled || isH4A;
        }
        finally
        {
            // This branch runs only when an exception occurred before the normal close. A close
            // failure here is logged and swallowed, so the original exception still propagates.
            if (logicalConnection != null)
            {
                try
                {
                    logicalConnection.close();
                }
                catch (JDBException e)
                {
                    // ignore
                    sE1Logger.severe(LogUtils.SYS_JDBJ, 
                        "Failed to close a database connection, ignoring", null, null, e);
                }
            }
        }
    } 

}
