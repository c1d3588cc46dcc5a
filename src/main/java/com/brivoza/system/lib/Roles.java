/*
 * Asks the configured security server whether a user may use a role in an environment, sending
 * message 562 carrying the three strings as Unicode data over a socket checked out from the
 * connection manager. The socket is always checked back in, as bad only after a general I/O
 * failure. The first byte of the first reply packet decides the result: 0 returns true, 1 or 11
 * and any other code throw, so the method never returns false.
 */
package com.brivoza.system.lib;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.system.net.JdeConnectionManager;
import com.brivoza.system.net.JdeDataPacket;
import com.brivoza.system.net.JdeMsg;
import com.brivoza.system.net.JdeNetException;
import com.brivoza.system.net.JdeNetInvalidRequestException;
import com.brivoza.system.net.JdeSocket;

import java.io.IOException;
import java.io.InterruptedIOException;

public class Roles {

    private static E1Logger sE1Logger = JdeLog.getE1Logger(Roles.class.getName());
    /**
     *
     * @param userId
     * @param role
     * @param environ
     * @return boolean
     */
	public static boolean isValidRole(String userId, String role, String environ) throws Exception{
	    String securityServer;
	    int connectPort;
	    long enterpriseServerTimeout;
	    boolean ret = false;

        // Set non-zero only by the general IOException branch, which makes finally check the
        // socket in as bad.
        int B_ERROR = 0;
        // Stays -1 if the reply byte cannot be read, e.g. an empty data array, which then ends in
        // the unknown-return-code exception.
        byte ret_value = -1;
	    // Defaults: empty server name, port 6005 and a 90000 ms timeout.
	    securityServer = JdeProperty.getProperty("SECURITY", "SecurityServer", "");
	    connectPort = JdeProperty.getProperty("JDENET", "serviceNameConnect", 6005);
	    enterpriseServerTimeout = JdeProperty.getProperty("JDENET", "enterpriseServerTimeout", 1000 * 90);

	    JdeSocket jsock = null;
	    JdeMsg jmess = new JdeMsg(562, 2, 0);
	    
	    jmess.addUnicodeData(userId);
	    jmess.addUnicodeData(role);
	    jmess.addUnicodeData(environ);

	    try {
		// A checkout failure is rethrown before any socket is held, so nothing needs checking in.
		jsock = JdeConnectionManager.getManager().checkout(securityServer, connectPort, enterpriseServerTimeout);
		jsock.setTimeout(enterpriseServerTimeout);
	    } catch (JdeNetException e) {
	    	final String lMsg = "Error While Validating Role." + e;
	    	sE1Logger.severe(LogUtils.SYS_JAS, lMsg, null, null, e);
		throw e;
	    }

	    try {
		jmess.execute(jsock);
	    } catch (JdeNetInvalidRequestException jnire){
	    	final String lMsg = "Error While Validating Role." + jnire;
	    	sE1Logger.severe(LogUtils.SYS_JAS, lMsg, null, null, jnire);
		throw new Exception("Enterprise Server does not support Skinny Batch Version");
	    } catch (InterruptedIOException intio){
	    	final String lMsg = "Error While Validating Role." + intio;
	    	sE1Logger.severe(LogUtils.SYS_JAS, lMsg, null, null, intio);
		throw new Exception ("Error While Validating Role.");
	    } catch (IOException ioe) {
		B_ERROR = -1;
	    	final String lMsg = "Error While Validating Role." + ioe;
	    	sE1Logger.severe(LogUtils.SYS_JAS, lMsg, null, null, ioe);
		throw new Exception ("Fatal: Error While Validating Role.");
	    } finally {
		if (jsock != null) {
		    if (B_ERROR != 0) {
			JdeConnectionManager.getManager().checkinBad(jsock);
		    } else {
			JdeConnectionManager.getManager().checkin(jsock);
		    }
		}
	    }
			
			
	    // check the result
	    JdeDataPacket jdt = (JdeDataPacket) jmess.getPacket(0);
	    
	    byte[] byt = jdt.getData();
	    
	    try {
		// Only the first byte of the first packet is read as the return code.
		ret_value = byt[0];
		sE1Logger.debug(LogUtils.SYS_JAS, "Role Validation for User: " + userId + 
					" Environment: " + environ + " returned code: "+ret_value, null, null, null);
	    } catch (Exception e) {
	    	final String lMsg = "Error while converting return packets in  validRole(String userId, String role, String environ)";
	    	sE1Logger.severe(LogUtils.SYS_JAS, lMsg, null, null, e);
	    }        

	    if (ret_value == 0)
		ret = true;
	    else if (ret_value == 1 || ret_value == 11)
		throw new Exception ("Invalid Role " + role + " and/or Environment " + environ + " for User " + userId);
	    else 
		throw new Exception ("Unknown return code from role validation: " + ret_value);
	    
	    return ret;
	}
}
