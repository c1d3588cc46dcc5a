package com.brivoza.database.services.pathcode;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.database.base.JDBDatabaseAccess;
import com.brivoza.database.base.JDBException;

import java.util.Hashtable;

/**
 * The AppsReleaseInfo class is used to abstract release specific data mapping.
 */
public abstract class AppsReleaseInfo
{
    /**
     * The class logger.
     */
    private static E1Logger sE1Logger = JdeLog.getE1Logger(AppsReleaseInfo.class.getName());
    /**
     * Apps release (error).
     */
    public static final String RELEASE_ERROR = "RELEASE_ERROR";
    
    /**
     * Apps release B732.
     */
    public static final String B732 = "B732";

    /**
     * Apps release B7321.
     */
    public static final String B7321 = "B7321";

    /**
     * Apps release B7322.
     */
    public static final String B7322 = "B7322";
    
    /**
     * Apps release B733.
     */
    public static final String B733 = "B733";
    
    /**
     * Apps release B7331.
     */
    public static final String B7331 = "B7331";

    /**
     * Apps release B7332.
     */
    public static final String B7332 = "B7332";
    
    /**
     * Apps release B7333.
     */
    public static final String B7333 = "B7333";

    /**
     * Apps release B7334.
     */
    public static final String B7334 = "B7334";
    
    /**
     * Apps release B81.
     */
    public static final String B81 = "B81";
    
    /**
     * Apps release B9.
     */
    public static final String B9 = "B9";

    /**
     * Apps release E89.
     */
    public static final String E89 = "E89";

    /**
     * Apps release B91.
     */
    public static final String B91 = "B91";

    /**
     * Apps release E810.
     */
    public static final String E810 = "E810";

    /**
     * Apps release B10.
     */
    public static final String B10 = "B10";
    
    /**
     * Apps release E811.
     */
     public static final String E811 = "E811";
        
    /**
     * Apps release E8110.
     */
     public static final String E8110 = "E8110";
        
    /**
     * Apps release E8111.
     */
     public static final String E8111 = "E8111";
        
    /**
     * Apps release E8112.
     */
     public static final String E8112 = "E8112";

    /**
     * Apps release E812.
     */
     public static final String E812 = "E812";
        
    /**
     * Apps release E8120.
     */
     public static final String E8120 = "E8120";
        
    /**
     * Apps release E8121.
     */
     public static final String E8121 = "E8121";
        
    /**
     * Apps release E8122.
     */
     public static final String E8122 = "E8122";

    /**
     * Apps release E813.
     */
     public static final String E813 = "E813";

    /**
     * Apps release E814.
     */
     public static final String E814 = "E814";

    /**
     * Apps release E815.
     */
     public static final String E815 = "E815";

    /**
     * Apps release E816.
     */
     public static final String E816 = "E816";

    /**
     * Apps release E817.
     */
     public static final String E817 = "E817";

    /**
     * Apps release E90.
     */
     public static final String E90 = "E90";

    /**
     * Apps release E900.
     */
     public static final String E900 = "E900";
    
    /**
     * Apps release E910.
     */
    public static final String E910 = "E910";
    
    /**
     * Apps release E920.
     */
    public static final String E920 = "E920";
    
    /**
     * Apps release STAGING.
     */
    public static final String STAGING = "STAGING";
    
    /**
     * Singleton instance.
     */
    private static AppsReleaseInfo sInstance = null;
    
    /**
     * Apps release map.
     */
    private static Hashtable sReleaseMap = new Hashtable();
    
    /**
     * Last deployment release fetched.  Used to determine the
     * active deployment version.
     */
    private String mLastReleaseFetched = RELEASE_ERROR;

    /**
     * Populates the apps release map.
     */
    static
    {
        // RELEASE_ERROR ranks -1, below every real release. It is also the initial last-fetched
        // value, so both pre-release checks return true until a release is set.
        sReleaseMap.put(RELEASE_ERROR, new Integer(-1));

        sReleaseMap.put(B732, new Integer(0));
        sReleaseMap.put(B7321, new Integer(1));
        sReleaseMap.put(B7322, new Integer(2));
        sReleaseMap.put(B733, new Integer(3));
        sReleaseMap.put(B7331, new Integer(4));
        sReleaseMap.put(B7332, new Integer(5));
        sReleaseMap.put(B7333, new Integer(6));
        sReleaseMap.put(B7334, new Integer(7));
        sReleaseMap.put(B81, new Integer(8));
        // Ranks are only compared with < in this class. Keys sharing a rank are treated as the
        // same level, so B9 and E89 are both 9.
        sReleaseMap.put(B9, new Integer(9));
        sReleaseMap.put(E89, new Integer(9));
        // B91, E810 and B10 all rank 10, so none of them counts as earlier than the others.
        sReleaseMap.put(B91, new Integer(10));
        sReleaseMap.put(E810, new Integer(10));
        sReleaseMap.put(B10, new Integer(10));        
        sReleaseMap.put(E811, new Integer(11));
        sReleaseMap.put(E8110, new Integer(11));
        sReleaseMap.put(E8111, new Integer(11));
        sReleaseMap.put(E8112, new Integer(11));
        sReleaseMap.put(E812, new Integer(12));
        sReleaseMap.put(E8120, new Integer(12));
        sReleaseMap.put(E8121, new Integer(12));
        sReleaseMap.put(E8122, new Integer(12));
        sReleaseMap.put(E813, new Integer(13));
        sReleaseMap.put(E814, new Integer(14));
        sReleaseMap.put(E815, new Integer(15));
        sReleaseMap.put(E816, new Integer(16));
        sReleaseMap.put(E817, new Integer(17));
        // E90 and E900 share rank 18, the threshold isPreE90AppsRelease compares against.
        sReleaseMap.put(E90, new Integer(18));
        sReleaseMap.put(E900, new Integer(18)); 
        sReleaseMap.put(E910, new Integer(19));
        sReleaseMap.put(E920, new Integer(20));
        // STAGING ranks with E920 at 20, so it passes both pre-release checks as not earlier.
        sReleaseMap.put(STAGING, new Integer(20));
    }
    
    /**
     * Get the singleton instance of the Release Information implementation.
     *
     * <p>
     * The Release Information implementation provides access to release
     * specific information which is needed on an occasional basis.
     * </p>
     *
     * <p>
     * An implementation requires access the the System_JAR.jar, so if there
     * is a LinkageError thrown trying to instantiate that class, then look
     * to make sure the System_JAR.jar is on your CLASSPATH.  Also, make sure
     * you are using the correct version of System_JAR.jar.
     * </p>
     *
     * @return The Release Information implementation.
     */
    public static synchronized AppsReleaseInfo getSingleton()
    {
        // The instance is created lazily on first use. The method is synchronized, so concurrent
        // first calls create only one instance.
        if (sInstance == null)
        {
            ClassLoader loader = AppsReleaseInfo.class.getClassLoader();
                
            try
            {
                // The implementation is loaded by name, so this class does not need it at compile
                // time. newInstance needs a public no-argument constructor, and a wrong type fails
                // the cast.
                sInstance = (AppsReleaseInfo)loader.loadClass("com.brivoza.database.services.pathcode.AppReleaseInfoImpl").newInstance();
            }
            catch (ClassNotFoundException e)
            {
                StringBuffer errorBuf = new StringBuffer(286);
                errorBuf.append("Failed to find ")
                        .append("com.brivoza.database.services.pathcode.AppReleaseInfoImpl")
                        .append(".  Do you have System_JAR.jar in your classpath?");

                // The failure is logged and then rethrown unchecked, so getSingleton never returns
                // null.
                sE1Logger.severe(LogUtils.SYS_JDBJ,
                                 errorBuf.toString(), null, null, e);
                throw new RuntimeException(errorBuf.toString(), e);
            }
            catch (Throwable t)
            {
                StringBuffer errorBuf = new StringBuffer(286);
                errorBuf.append("Failed to instantiate an instance of ")
                        .append("com.brivoza.database.services.pathcode.AppReleaseInfoImpl")
                        .append(".  Do you have the right version of System_JAR.jar in your classpath?");

                sE1Logger.severe(LogUtils.SYS_JDBJ,
                                 errorBuf.toString(), null, null, t);
                throw new RuntimeException(errorBuf.toString(), t);
            }
        }

        return sInstance;
    }

    /**
     * Set the singleton instance of the Release Information implementation.
     *
     * @param instance The <code>AppReleaseInfoImpl</code> to change to
     *
     * @exception NullPointerException A <code>null<code> <code>AppReleaseInfoImpl</code>.
     */
    public static synchronized void setSingleton(AppsReleaseInfo instance)
    {
        // If null were stored, the next getSingleton call would reload the default implementation
        // instead of keeping the instance set here.
        if (instance == null)
        {
            throw new NullPointerException("instance");
        }

        sInstance = instance;
    }
    
    /**
     * Get the release map.
     * @return The release map.
     */
    public static Hashtable getReleaseMap()
    {
        // This returns the shared live map, not a copy. Entries a caller adds or changes affect
        // the rankings used by every check.
        return sReleaseMap;
    }

    /**
     * Get the active release that was fetched.
     * @return The active release.
     */
    public synchronized String getLastReleaseFetched()
    {
        return mLastReleaseFetched;
    }

    /**
     * Set the active release that was fetched.
     *
     * @param last The active release.  Must be a key of the release map.
     *
     * @exception IllegalArgumentException The release is <code>null</code>
     *            or unknown.
     */
    protected void setLastReleaseFetched(String last)
    {
        // Only map keys are accepted, so the map lookups in the pre-release checks never return
        // null and never fail when unboxing.
        if (last == null ||
            sReleaseMap.keySet().contains(last) == false)
        {
            throw new IllegalArgumentException("Invalid release - " + last);
        }
            
        // This locks on this, the same lock getLastReleaseFetched holds as a synchronized method,
        // so readers see the latest value.
        synchronized (this)
        {
            mLastReleaseFetched = last;
        }    
    }
    
    /**
     * Get the apps release information specified by the key.
     *
     * @param dbAccess The database connection to use for getting the information.
     * @param key The type of information requested.
     * @return The requested information.
     *
     * @exception JDBException The version could not be acquired.
     */
    public abstract String getAppsReleaseInfo(JDBDatabaseAccess dbAccess,
                                              String key) throws JDBException;
    /**
     * Get the apps release information, comparing it to the provided string.
     *
     * @param dbAccess The database connection to use for getting the information.
     * @param compare The value to use for the comparison operation.
     * @param key The type of information requested.
     * @return The result of the comparison.
     *
     * @exception JDBException The version could not be acquired.
     */
    public abstract int compareAppsRelease(JDBDatabaseAccess dbAccess,
                                           String compare,
                                           String key)
        throws JDBException;
    
    /**
     * Check if the apps release specified by this object is prior to E90.
     * @return <code>true</code> if the release is prior to E90, 
     *        <code>false</code> otherwise.
     */
    public static boolean isPreE90AppsRelease()
    {
        AppsReleaseInfo appsInfo = AppsReleaseInfo.getSingleton();          
        String appsRel = appsInfo.getLastReleaseFetched();
        // This relies on the last fetched release being a map key, which the initial value and the
        // setter guarantee. For example, E8122 ranks 12.
        int appsComp = ((Integer)AppsReleaseInfo.getReleaseMap().get(appsRel)).intValue();
        
        // 12 < 18 gives true. E900, at 18, gives false.
        return (appsComp < ((Integer)AppsReleaseInfo.getReleaseMap().get(E90)).intValue());
    }

    /**
     * Check if the apps release specified by this object is prior to E91.
     * @return <code>true</code> if the release is prior to E91, 
     *        <code>false</code> otherwise.
     */
    public static boolean isPreE91AppsRelease()
    {
        AppsReleaseInfo appsInfo = AppsReleaseInfo.getSingleton();          
        String appsRel = appsInfo.getLastReleaseFetched();
        int appsComp = ((Integer)AppsReleaseInfo.getReleaseMap().get(appsRel)).intValue();
        
        // The threshold is E910 at rank 19, so E90 and E900 (18) return true, while E920 and
        // STAGING (20) return false.
        return (appsComp < ((Integer)AppsReleaseInfo.getReleaseMap().get(E910)).intValue());
    }
}
