/*
 * Decides whether a SQLException means the database connection has been lost, by checking it
 * against a fixed table of known state and vendor-code pairs built once in the static initializer.
 * isLostConnectException reads the exception's SQL state, message and vendor code, scans the table
 * for the first matching entry, logs the outcome at debug level, and logs any match as severe
 * before returning it.
 */
package com.brivoza.database.impl.sql;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

import java.sql.SQLException;

/**
 * The SQLLostConnectMessage class contains information inspecting an exception to see
 * if it indicates the code is communicating with a stale connection.
 *
 * 
 */
class SQLLostConnectMessage
{

//
// Constants
//

    private static final int LOST_CONNECT_ERRORS = 22;

//
// Static Members
//

    private static E1Logger sE1Logger = JdeLog.getE1Logger(SQLLostConnectMessage.class);
    /**
     * Index i of this array and of sVendorCodes together form one table entry. Both are sized by
     * LOST_CONNECT_ERRORS, so the initializer must fill exactly that many slots: one more would
     * fail class initialization with an index error, and an unfilled slot would leave a null state
     * that the equals call in the scan would dereference.
     */
    private static String[] sSqlStates = new String[LOST_CONNECT_ERRORS];
    private static int[] sVendorCodes = new int[LOST_CONNECT_ERRORS];

    
    static {
        // Pairs of SQL state (or message text) and vendor code that indicate a lost connection
        int position = 0;

        // Each entry writes a state, then its vendor code, then advances position, so both arrays
        // stay aligned.
        sSqlStates[position] = "61000";
        sVendorCodes[position] = 28;
        ++position;
        sSqlStates[position] = "08000";
        sVendorCodes[position] = 17410;
        ++position;
        // Entries holding message text rather than a state code carry vendor code 0, so they match
        // only when getErrorCode returns 0 and the message contains this text.
        sSqlStates[position] = "Connection reset by peer";
        sVendorCodes[position] = 0;
        ++position;

        sSqlStates[position] = "The DBMS returned an unspecified error";
        sVendorCodes[position] = 0;
        ++position;

        // The same state can appear in several entries with different codes; here 08S01 matches
        // with code 0 or -99999, but not with any other code.
        sSqlStates[position] = "08S01";
        sVendorCodes[position] = 0;
        ++position;

        sSqlStates[position] = "08003";
        sVendorCodes[position] = -99999;
        ++position;

        sSqlStates[position] = "08S01";
        sVendorCodes[position] = -99999;
        ++position;

        sSqlStates[position] = "08003";
        sVendorCodes[position] = -843;
        ++position;

        sSqlStates[position] = "08003";
        sVendorCodes[position] = -900;
        ++position;

        sSqlStates[position] = "61000";
        sVendorCodes[position] = 18;
        ++position;

        sSqlStates[position] = "61000";
        sVendorCodes[position] = 22;
        ++position;

        sSqlStates[position] = "72000";
        sVendorCodes[position] = 1012;
        ++position;
        sSqlStates[position] = "72000";
        sVendorCodes[position] = 1033;
        ++position;
        sSqlStates[position] = "72000";
        sVendorCodes[position] = 1034;
        ++position;
        sSqlStates[position] = "72000";
        sVendorCodes[position] = 1041;
        ++position;
        sSqlStates[position] = "72000";
        sVendorCodes[position] = 1089;
        ++position;

        sSqlStates[position] = "63000";
        sVendorCodes[position] = 3113;
        ++position;

        sSqlStates[position] = "63000";
        sVendorCodes[position] = 3114;
        ++position;

        sSqlStates[position] = "66000";
        sVendorCodes[position] = 12203;
        ++position;

        sSqlStates[position] = "66000";
        sVendorCodes[position] = 12500;
        ++position;

        sSqlStates[position] = "66000";
        sVendorCodes[position] = 12537;
        ++position;

        sSqlStates[position] = "66000";
        sVendorCodes[position] = 12571;
        ++position;
        //******* Don't add to the end of these list without fixing the count *******
    }  /*end static initializer */

//
// Constructor
//

    /***********************************************************************************************
     * SQLLostConnectMessage can not be instantiated, it is a static container for utility methods.
     */
    private SQLLostConnectMessage()
    {
    }  /*end SQLLostConnectMessage() */

//
// Static utility methods
//

    static boolean isLostConnectException(SQLException sqle)
    {
        // isLostConnect stays false unless some entry matches.
        boolean isLostConnect = false;
        String sqlState = sqle.getSQLState();
        String exceptionMessage = sqle.getMessage();
        int vendorCode = sqle.getErrorCode();
        for (int index = 0; index < LOST_CONNECT_ERRORS; ++index) {
            boolean sqlStateMatch = false;
            boolean exceptionMessageMatch = false;

            // Calling equals on the table value means a null state from the exception simply fails
            // to match. Because the message is also searched for the same string, a message
            // containing 63000 with vendor code 3113 matches even when getSQLState returns null.
            sqlStateMatch = sSqlStates[index].equals(sqlState);
            exceptionMessageMatch = exceptionMessage != null && exceptionMessage.indexOf(sSqlStates[index]) != -1;

            // Text must match by state or by message, and the vendor code must match exactly; the
            // loop stops at the first entry that satisfies both.
            if ((sqlStateMatch || exceptionMessageMatch) && sVendorCodes[index] == vendorCode) {
                isLostConnect = true;
                break;
            }
        }  /*end for(int index = 0; index < LOST_CONNECT_ERRORS; ++index) */

        // Every call is logged at debug level, whether or not it matches, together with the three
        // values that were tested.
        if (sE1Logger.isDebug()) {
            StringBuffer sBuff = new StringBuffer(286);
            sBuff.append("Analyzing exception: sql state = ");
            sBuff.append(sqlState);
            sBuff.append(", vendor code = ");
            sBuff.append(vendorCode);
            sBuff.append(", error message = ");
            sBuff.append(exceptionMessage);
            sBuff.append(", indicates lost connect = ");
            sBuff.append(isLostConnect);
            sBuff.append(".");
            sE1Logger.debug(LogUtils.SYS_JDBJ, sBuff.toString(), null, null, null);
        }

        // Only a detected lost connection is reported at severe level; other exceptions pass
        // through with no severe entry.
        if (isLostConnect == true) {  //Log a lost connection as severe
            StringBuffer sBuff = new StringBuffer(286);
            sBuff.append("Lost Connection exception: sql state = ");
            sBuff.append(sqlState);
            sBuff.append(", vendor code = ");
            sBuff.append(vendorCode);
            sBuff.append(", error message = ");
            sBuff.append(exceptionMessage);
            sBuff.append(".");
            sE1Logger.severe(LogUtils.SYS_JDBJ, sBuff.toString(), null, null, null);
        }

        return isLostConnect;
    }  /*end isLostConnectException(SQLException sqle) */

}  /*end SQLLostConnectMessage */
