package com.brivoza.system.er;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.system.er.interfaces.IERStateBase;
import com.brivoza.system.lib.HAP;
import com.brivoza.system.lib.JdeUtil;
import com.brivoza.system.net.JdeConnectionManager;
import com.brivoza.system.net.JdeIntArrayPacket;
import com.brivoza.system.net.JdeMsg;
import com.brivoza.system.net.JdePacket;
import com.brivoza.system.net.JdeSocket;
import com.brivoza.system.net.JdeUnicodePacket;
import com.brivoza.system.security.SecurityToken;

import java.util.Vector;

/**
 * Sends XML system function requests to the workflow kernel over JDENet on behalf of one user
 * session.
 */
public class WorkflowUtil {

	private static E1Logger    sE1Logger = JdeLog.getE1Logger(WorkflowUtil.class.getName());

	private Vector params = null;
	private IERStateBase state = null;
	private int row = 0;

	public WorkflowUtil(Vector params, IERStateBase state, int row){
		this.params = params;
		this.state = state;
		this.row = row;
	}


	public JdeMsg jdeNetXMLRemoteProcedureCall (String utility) {
		 // Logs the request text at severe level 5 before sending it.
		 sE1Logger.severe(LogUtils.SYS_RUNTIME, utility, null, null, null);

		 // The header data must come before the utility text, since the packets are added in
		 // order.
		 JdeMsg msg = new JdeMsg(4008, 2, 0); //WF Utility

		 //Add security
		 addHeaderData(msg);

		 msg.addData(utility);
	
		 HAP p = WFJDENET.getWfKernelHostAndPort(state.getUserEnv()); 
		 String host = p.getHost();
		 int port = p.getPort();
		 
		 long timeout = JdeUtil.getDefaultTimeout();
	
		 JdeSocket sock = null;
		 
		 JdeConnectionManager manager = JdeConnectionManager.getManager();
	
		 try {
			 // Waits up to the default timeout for a pooled socket to the workflow kernel; failure
			 // returns null without sending.
			 sock = manager.checkout(host, port, timeout);
			 sock.setTimeout(timeout);
		 }
		 catch (Exception e1) {
			 sE1Logger.severe(LogUtils.SYS_RUNTIME, "Unable to checkout a socket.", null, null,  e1);
			 return null;
		 }
		 try {
			 // On success the socket goes back to the pool and the local reference is cleared.
			 msg.execute(sock);
			 manager.checkin(sock);
			 sock = null;
		 }
		 catch (Exception e1) {
			 // A failed exchange returns the socket as bad, so the pool does not hand it out
			 // again.
			 manager.checkinBad(sock);
			 sE1Logger.severe(LogUtils.SYS_RUNTIME, "Unable to execute system function.", null, null,  e1);
			 return null;
		 }
		 // first packet holds the JDENet return code, 0 means success
		 if (0 != ((JdeIntArrayPacket)msg.getPacket(0)).getIntArray()[0]) {
			 // A nonzero return code is only logged; the message is still returned, so callers
			 // must check it themselves.
			 StringBuffer errMsg = new StringBuffer (286);
			 errMsg.append("Error during system function execution,");
			 errMsg.append(" JDENet returned an error.  XML System Function: \n");
			 errMsg.append(utility);
			 sE1Logger.severe(LogUtils.SYS_RUNTIME, errMsg.toString(), null, null,  null);
		 }
		 
		 return msg;
	}
	
	/**
	 * Add token, environment and role info to the JdeMsg header
	 * @param msg the message to add the header data to
	 */
	public void addHeaderData(JdeMsg msg)
	{
	        // Sends token, environment and role in this order; a missing token is sent as null.
	        msg.addUnicodeData(getToken());
	        msg.addUnicodeData(getEnvironment());
	        msg.addUnicodeData(getRole());
	}
	
	/**
	 * Retrieve security token information.
	 * @return security token
	 */
	private String getToken()
	{
		SecurityToken token = state.getUserEnv().getToken();
		return token == null ? null : token.toString();
	}

    /**
     * Retrieve current environment information
     * @return environment name
     */
    private String getEnvironment()
    {
    	return state.getUserEnv().getEnvironmentName();
    }
    
    /**
     * Retrieve current role information
     * @return role name
     */
    private String getRole()
    {
    	return state.getUserEnv().getUserRole();
    }
	
	/**
	 * Extract XML reply from results of a JdeMsg.execute() call.
	 * 
	 * @param msg the executed message
	 * @return the reply string from the second packet, or null if it wasn't found
	 */
	public String getXMLReply(JdeMsg msg)
	{
		String rv = null;
		// Needs at least two packets, since packet 0 holds the return code.
		if (msg.getNumPackets() > 1) {
			JdePacket packet = msg.getPacket(1);
			// packet type 3 is a unicode packet
			if (packet.getType() == JdePacket.nUnicodePacket) {
				rv = ((JdeUnicodePacket)packet).getString();
			}
		}
    	return rv;
	}
}
