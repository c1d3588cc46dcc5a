package com.brivoza.base.util;

import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Utility class for producing unique key strings. The keys are constructed from
 * the local hosts ip address, a port on local host and a counter variable.
 */
public class UniqueKeyGenerator
{
    /**
     * Constructor
     */
    public UniqueKeyGenerator()
    {
        // nothing needed
    }

    /**
     * Method that initializes the Key generator. This class should be
     * initialized before the keys are used.
     */
    public static synchronized void initialize()
        throws Exception
    {
        if (!initialized)
        {
            initializeGenerator();
        }

        // Set only after initializeGenerator succeeds, so a failed attempt is tried again on the
        // next call.
        initialized = true;
    }

    /**
     * Get the next unique key. This key is a String that is guaranteed to be
     * unique based on host port and system time.
     * @return String
     */
    public static synchronized String getNextKey() throws Exception
    {
        initialize();
        uniqueKeyPrefix.setLength(uniqueKeyLength);
        uniqueKeyPrefix.append(System.currentTimeMillis());
        uniqueKeyPrefix.append(":");
        uniqueKeyPrefix.append(uniqueIndex ++);
        return uniqueKeyPrefix.toString();
    }

    /**
     * Get the next unique key. This key is a String that is guaranteed to be
     * unique based on host port and system time. This key has format as a GUID.
     * @return String
     */
    public static synchronized String getNextGuid() throws Exception
    {
        initialize();
        // The index restarts at each new millisecond or once it passes 999, so a counter value can
        // repeat if the clock does not move.
        if( System.currentTimeMillis() != lastGUIDTime || uniqueGUIDIndex > 999 )
        {
            uniqueGUIDIndex = 0;
            lastGUIDTime = System.currentTimeMillis();
        }
        // Drops the prefix's trailing colon so the time follows the port directly.
        uniqueKeyPrefix.setLength(uniqueKeyLength - 1);
        uniqueKeyPrefix.append(System.currentTimeMillis());
        uniqueKeyPrefix.append(uniqueGUIDIndex++);
        if( uniqueKeyPrefix.length() > MAX_GUID_LENGTH )
        {
            // Leading characters beyond 36 are dropped, so the time and index are always kept.
            return uniqueKeyPrefix.substring(uniqueKeyPrefix.length() - MAX_GUID_LENGTH);
        }
        return uniqueKeyPrefix.toString();
    }

    /**
     * Method that initializes the key generator. The prefix is built from the
     * local host address and a free port chosen by the system.
     */
    private static void initializeGenerator()
        throws Exception
    {
        try
        {
            uniqueKeyPrefix = new StringBuffer();

            // Create a socket on a system-chosen free port.
            ServerSocket localServerSocket = new ServerSocket(0);
            InetAddress localAddress = InetAddress.getLocalHost();
            uniqueKeyPrefix.append(localAddress.getHostAddress());
            uniqueKeyPrefix.append(":");
            uniqueKeyPrefix.append(localServerSocket.getLocalPort());
            uniqueKeyPrefix.append(":");
            uniqueKeyLength = uniqueKeyPrefix.length();
        }
        catch (Exception e)
        {
            // Only the message is kept; the original exception and its stack trace are dropped.
            throw new Exception("UniqueKey Failure. Origin: " + e.getMessage());
        }
    }


    /** The Unique Key Prefix */
    protected static StringBuffer uniqueKeyPrefix = null;

    /** The Unique Index Variable */
    protected static int uniqueIndex = 0;

    /** The Unique Index Variable for GUID naming */
    protected static int uniqueGUIDIndex = 0;

    /** The system time from the last GUID created */
    protected static long lastGUIDTime = 0;

    /** Maximum length of a GUID - 36 bytes */
    private static final int MAX_GUID_LENGTH = 36;

    /** Length of the "address:port:" prefix */
    protected static int uniqueKeyLength = 0;

    /** Flag to note that the key Gen is initialized. */
    private static boolean initialized = false;

}
