package com.brivoza.system.security.proxy;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.Server;
import com.brivoza.system.lib.JdeUtil;
import com.brivoza.system.net.JdeConnectionManager;
import com.brivoza.system.net.JdeDataPacket;
import com.brivoza.system.net.JdeMsg;
import com.brivoza.system.net.JdeNetAssociatedKernelException;
import com.brivoza.system.net.JdeNetConnectionClosedException;
import com.brivoza.system.net.JdeNetException;
import com.brivoza.system.net.JdeNetInputStream;
import com.brivoza.system.net.JdeNetOutputStream;
import com.brivoza.system.net.JdeNetUtil;
import com.brivoza.system.net.JdeSocket;
import com.brivoza.system.net.JdeUnicodePacket;
import com.brivoza.system.security.SecurityServer;
import com.brivoza.system.security.SecurityServerException;
import com.brivoza.system.security.SecurityServerLoginContext;
import com.brivoza.system.security.SecurityServerResponse;
import com.brivoza.system.security.SecurityToken;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;

import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

/**
 * Also acts as a JMX notification source, so that connection failures on the login path can be
 * broadcast to registered listeners through sendNotification.
 */
public class SecurityServerProxyImpl extends NotificationBroadcasterSupport implements SecurityServer {

    private static E1Logger sE1Logger = JdeLog.getE1Logger(SecurityServerProxyImpl.class.getName());
    /**
     * Shared by every instance and reassigned by each constructor call; all request methods read
     * servers, port, timeout and the standalone flag from it, so it must be set before any request
     * is made.
     */
    static SecurityServerProxyContext ssContext = null;
    /**
     * Set only by install; InteropLogin and validateInteropToken route their calls through this
     * instance rather than through this.
     */
    static SecurityServerProxyImpl securityServer;
    /**
     * Attribute name sent in configuration requests; a reply of "true", in any letter case, means
     * the kernel authenticates through LDAP.
     */
    static final String LDAP_AUTHENTICATION_KEY = "LDAPAuthentication";
    /**
     * Attribute name sent in configuration requests; a reply of "true", in any letter case, means
     * roles are kept in LDAP.
     */
    static final String LDAP_ROLEINLDAP_KEY = "RoleInLdap";
    /**
     * Attribute name sent in configuration requests; any non-blank reply means language is taken
     * from LDAP.
     */
    static final String LDAP_LANGUAGE_KEY = "LanguageAttri";
    /**
     * Role value that marks the record whose user becomes the context user when a token is
     * validated without a caller-supplied item list.
     */
    static final String DEFAULT_ROLE = "*ALL";
    /**
     * Source name placed on failure notifications; it stays null if the name returned by the
     * runtime-metric registration cannot be parsed.
     */
    private ObjectName objectName = null;

    /**
     * Installs the only instance of this (singleton) class. If an instance
     * already exists, a warning is logged and the existing instance is kept.
     *
     * @param props Properties used to initialize the Security Server
     */
    protected static SecurityServerProxyImpl install(Hashtable props) {
        // Only the first call creates the instance. Later calls ignore their props and return the
        // existing instance, so configuration cannot be changed by installing again.
        if (securityServer == null) {
            securityServer = new SecurityServerProxyImpl(props);
        } else {
            sE1Logger.warn(LogUtils.SYS_JAS, "SecurityServer already exists, no override allowed", null, null, null);
        }
        return securityServer;
    }

    /**
     *
     * @param props
     */
    protected SecurityServerProxyImpl(Hashtable props) {
        // A null table yields a context built with its no-argument constructor; otherwise the
        // context is built from the supplied properties.
        this(props == null ? new SecurityServerProxyContext() : new SecurityServerProxyContext(props));
    }

    /**
     *
     * @param context
     */
    protected SecurityServerProxyImpl(SecurityServerProxyContext context) {

        // setup our security server context ( config file data )
        ssContext = context;

        try {
            // Registers this proxy as a runtime metric named "security_server_proxy" and turns the
            // returned string into the ObjectName used as the source of notifications.
            objectName = ObjectName.getInstance(Server.getServer().registerRuntimeMetric(this, null, "security_server_proxy"));
        } catch (MalformedObjectNameException e) {
            objectName = null;
        }
    }

    /**
     *
     * @param msg
     * @param loginType
     * @param secValData
     * @throws JdeNetAssociatedKernelException
     * @throws JdeNetException
     * @throws InterruptedIOException
     * @throws IOException
     */
    private void sendMsg(SecMsgHandle msg, byte loginType, SecValData secValData) throws JdeNetAssociatedKernelException,
            JdeNetException, InterruptedIOException, IOException {
        // Sends an already built message to the host held by the handle and leaves the reply
        // packets in the handle's JdeMsg, where callers read them after this returns.
        JdeSocket socket = null;
        // Stays true unless the connection was closed or an IOException was raised; the finally
        // block uses it to choose between a normal checkin, which lets the socket be reused, and
        // checkinBad.
        boolean mark = true;

        try {

            // The host comes from the handle rather than from the server list, so a session handle
            // always goes back to the server it was first opened on.
            socket = JdeConnectionManager.getManager().checkout(msg.getHost(), ssContext.port, ssContext.timeout);
            // Applies the configured context timeout to the checked-out socket itself for this
            // exchange.
            socket.setTimeout(ssContext.timeout);

            // execute both writes the request and collects the reply into the same JdeMsg, which
            // is why callers read the response through getPacket on the message they sent.
            msg.getJdeMsg().execute(socket);
        } catch (JdeNetConnectionClosedException nce) {
            mark = false;
            throw nce;
        } catch (IOException e) {
            mark = false;
            throw e;
        } finally {

            // Runs on success and on failure, so every socket taken from the pool is returned
            // exactly once, either as reusable or as bad.
            if (socket != null) {
                if (mark) {
                    JdeConnectionManager.getManager().checkin(socket);
                } else {
                    JdeConnectionManager.getManager().checkinBad(socket);
                }
                socket = null;
            }
        }
    }

    /**
     *
     * @param msg
     * @param loginType
     * @param secValData
     * @param token
     * @throws SecurityServerException
     */
    private void buildMsg(SecMsgHandle msg, byte loginType, SecValData secValData, SecurityToken token) throws SecurityServerException {
        // Packet order written here: the encrypted SecValData, a fixed filler string, the local
        // host name in Unicode, the login type byte, and, only when a token is given, the
        // encrypted token.
        try {
            JdeNetOutputStream out = new JdeNetOutputStream();
            // The encoding must be set before writeObject so that the strings in SecValData are
            // written as UTF-16LE.
            out.setEncoding("UTF-16LE");
            secValData.writeObject(out);
            byte[] data = out.getBytes();
            out.close();
            out = null;

            //add user id and password
            JdeNetUtil.encrypt(data);
            msg.getJdeMsg().addData(data);

            //add dummy mac address
            msg.getJdeMsg().addData("junk");

            //add local machine name
            msg.getJdeMsg().addUnicodeData(InetAddress.getLocalHost().getHostName());

            //add login type
            msg.getJdeMsg().addData(loginType);

            //added token if present
            if (token != null) {
                String str1 = null;
                str1 = token.getToken();
                // The NUL is appended before the Unicode conversion so the token arrives
                // terminated, in the same way as passwords and tokens in the other message
                // builders.
                str1 = str1 + "\0";

                //encrypt the token before adding to the buffer
                data = null;
                try {
                    data = JdeNetUtil.getUnicodeBytes(str1);
                } catch (UnsupportedEncodingException e) {
                    sE1Logger.severe(LogUtils.SYS_JAS, "LogOff: Failure while coverting to Unicode in Security Kernel : ",null, null, e);
                    throw new SecurityServerException("Failure while coverting to Unicode in Security Kernel");
                }
                JdeNetUtil.encrypt(data);
                msg.getJdeMsg().addData(data);
            }

        } catch (Exception e) {
            // Every failure while building, including the conversion error thrown above, is only
            // logged here; the caller is not told and goes on to send the message with whatever
            // packets were added.
            sE1Logger.severe(LogUtils.SYS_JAS, "SecurityServer.buildMsg() Error: ",null, null, e);
        }
    }

    /**
     *
     * @param cmdId
     * @param loginType
     * @param secValData
     * @param host
     * @param token
     * @return
     * @throws com.brivoza.system.security.SecurityServerException
     */
    private SecMsgHandle processLogon(int cmdId, byte loginType,
            SecValData secValData,
            String host,
            SecurityToken token) throws SecurityServerException {

        // Opens a new exchange with one host: it builds a fresh message for cmdId and sends it,
        // trying up to three times before giving up on that host.
        Exception lastException = null;
        SecMsgHandle sSHandle = null;

        // The handle ties the message to this host and the context port, so later session requests
        // can rebuild a message for the same server.
        sSHandle = new SecMsgHandle( new JdeMsg(cmdId, 2, 0), host, ssContext.port);

        // Up to three attempts against the same host; failing over to another host is left to the
        // caller.
        for (int i = 0; i < 3; i++) {

            try {
                // a retry builds the request again on an empty message
                sSHandle.getJdeMsg().clearPackets();
                // Commands 568 and 582, the token validations, carry token packets; every other
                // command carries credentials built by buildMsg without a token.
                if (cmdId == 568 || cmdId == 582) {
                    buildTokenMsg(sSHandle, loginType, token);
                } else {
                    buildMsg(sSHandle, loginType, secValData, null);
                }
                // Any exception from building or sending is kept in lastException and decides
                // whether the loop retries.
                sendMsg(sSHandle, loginType, secValData);
            } catch (Exception ex) {
                lastException = ex;
            }

            // A clean attempt ends the loop, leaving the reply packets in the handle's message.
            if (lastException == null) {
                break;
            } else {
                // The third failure (i == 2) is logged at severe level and rethrown wrapped, so
                // the caller can move on to its next server.
                if (i == 2) {
                    //log this failure
                    StringBuffer tmp = new StringBuffer(286);

                    tmp.append("Could not reach security server <");
                    tmp.append(host);
                    tmp.append(">, ");
                    tmp.append(lastException.getMessage());
                    sE1Logger.severe(LogUtils.SYS_JAS, tmp.toString(),null, null, null);

                    //throw the exception as it's the last try
                    throw new SecurityServerException(lastException);
                }
                // Reset so that the check after the next attempt reflects only that attempt.
                lastException = null;
                
                if (sE1Logger.isDebug()) {
                    StringBuffer tmp = new StringBuffer(286);

                    tmp.append("Failed to connect to security server <");
                    tmp.append(host);
                    tmp.append(">, trying ");
                    // Reports the zero-based number of the attempt that just failed, so the first
                    // failure logs "trying 0".
                    tmp.append(i);
                    sE1Logger.debug(LogUtils.SYS_JAS, tmp.toString(), null, null,null);
                }
            }
        }

        // On success the handle's JdeMsg holds the kernel's reply packets, which the caller
        // decodes.
        return sSHandle;
    }

    /**
     *
     * @param sSHandle
     * @param cmdId
     * @param loginType
     * @param secValData
     * @param token
     * @return
     * @throws SecurityServerException
     */
    private SecurityServerResponse processSecurityServerRequest(SecMsgHandle sSHandle, int cmdId, byte loginType,
            SecValData secValData,
            SecurityToken token) throws SecurityServerException {

        // Shared engine for login (575), logoff (555) and password change (552); it validates
        // input locally, handles standalone mode, sends with server failover, then decodes the
        // reply according to cmdId.
        Exception lastException = null;
        SecurityServerProxyResponse response = null;
        // Starts at 1 and is replaced by the decoded status for commands 575, 552, 554 and 555;
        // any other cmdId would return this value.
        int retStatus = 1;
        SecurityToken securityToken = null;
        //check if user id is too big
        if (secValData.sec.scuser != null) {
            Vector data = new Vector(1);
            data.addElement(secValData.getSecurityEntry());
            int status = 0;
            if (secValData.sec.scuser.length() > 10) {
                status = 1;
                if ( sE1Logger.isDebug()) {
                    sE1Logger.debug(LogUtils.SYS_NET, "Error: User ID is too big. Maximum size should be 10 characters.",null, null, null);
                }
                response = new SecurityServerProxyResponse(status, null, data);
                return response;
            }
        }

        /**
         * If StandAlone is true just add the osuser id and the password as
         * sysuser id and password and return the loginValid
         */
        if (ssContext.isStandAlone()) {
            Vector data = new Vector(1);
            // These copies are made on the request object before getSecurityEntry is called, so
            // the returned entry already carries them.
            secValData.sec.scsecusr = secValData.sec.scuser;
            secValData.sec.scsecpwd = secValData.sec.scowpwd;

            data.addElement(secValData.getSecurityEntry());
            

            sE1Logger.severe(LogUtils.SYS_JAS ,"This is a StandAlone JAS, OW user id and pwd are used as sys user id and pwd",null, null, null);
            response = new SecurityServerProxyResponse(0, null, data);
            return response;
        }

        // Not a stand alone, make sure to loop thru the backup servers
        //
        int index = 0;

        // One pass per configured server in order; each processLogon call already makes up to
        // three attempts, so a full failure costs three attempts per server.
        for (index = 0; index < ssContext.servers.length; index++) {

            // make sure to catch the exception to fall over to the 
            // next backup server
            //
            try {

                // A null handle means there is no session yet (login, or password change without a
                // context), so a full logon is made to the current server in the list.
                if (sSHandle == null) {
                    //logon to security kernel
                    sSHandle = processLogon(cmdId, loginType, secValData, ssContext.servers[index], null);
                } else { //send message to security kernel
                    //create a new message
                    sSHandle = new SecMsgHandle(new JdeMsg(sSHandle.getJdeMsg(), cmdId, 2, 0), sSHandle.getHost(), sSHandle.getPort());

                    // Only logoff (555) sends the session token along with the credentials.
                    if (cmdId == 555) {
                        buildMsg(sSHandle, loginType, secValData, token);
                    } else {
                        buildMsg(sSHandle, loginType, secValData, null);
                    }

                    sendMsg(sSHandle, loginType, secValData);
                }
            } catch (JdeNetAssociatedKernelException e) {
                //only log the error message here.  it will be caught with the
                //other exceptions below
                StringBuffer tmp = new StringBuffer(286);
                tmp.append("SecurityServer <");
                tmp.append(sSHandle.getHost());
                tmp.append("> has been re-bounced");
                sE1Logger.warn(LogUtils.SYS_JAS, tmp.toString(),null, null, e);

                //this exception is not needed to be cought in user's logoff request
                if (cmdId == 555) {
                    // A kernel rebound during logoff ends the call with a null response instead of
                    // an exception, because the session on that kernel is already gone.
                    return null;
                }//reconnect the sec server with the given login type
                else if (cmdId == 552) {
                    // For a password change, a new session is opened on the same host with command
                    // 551 and the same login type, and the new handle replaces the old one.
                    sSHandle = processLogon(551, loginType,
                            secValData, sSHandle.getHost(), null);
                    if (sE1Logger.isDebug()) {
                        sE1Logger.debug(LogUtils.SYS_JAS, "Trying to reconnect to the security server",null, null, null);
                    }
                }

                // The rebound is still recorded as a failure, so the loop below treats this pass
                // like any other failed attempt.
                lastException = e;

            } catch (JdeNetException | InterruptedIOException e) {
                //we just want to catch this so we can failover to another
                //server and not disconnect our application
                lastException = e;

            } catch (IOException | SecurityServerException e) {
                lastException = e;
            }

            // we have an exception.  if we have more servers to try, then
            // go ahead and try them.  otherwise we will fall thru the loop and
            // process/throw the last exception
            if (lastException != null) {

                // determine if we have another server in the list to failover to
                //
                if (index < ssContext.servers.length - 1) {
                    StringBuffer tmp = new StringBuffer(286);
                    tmp.append("Could not reach security server <");
                    tmp.append(ssContext.servers[index]);
                    tmp.append(">, [STD] Failed over to ");
                    tmp.append(ssContext.servers[index + 1]);
                    sE1Logger.severe(LogUtils.SYS_JAS, tmp.toString(),null, null, null);

                    // set lastException to null so we can attempt the next server
                    lastException = null;
                } else {
                    // The last server also failed; leaving the loop with lastException set leads
                    // to the notification and exception below.
                    break;
                }
            } else {
                // Success ends the loop; later servers in the list are not contacted.
                break;
            }
        }

        // no security servers configured
        if (ssContext.servers.length == 0) {
            return response;
        }

        //if lastException != null, all servers failed
        //
        if (lastException != null) {
            
            // From here every configured server has failed: the failure is logged, a notification
            // listing each server and port is broadcast, and an exception is thrown.
            sE1Logger.severe(LogUtils.SYS_JAS,"Attempts to all security server failed. [STD] "+lastException.getMessage(),null, null, null);
            
            //Send an alert to the operators 

            StringBuffer tmp = new StringBuffer(286);
            tmp.append("Failed to contact a valid security server.  ");
            tmp.append("The following security servers were used:\n");

            int i;
            int size = ssContext.servers.length;
            for (i = 0; i < size; i++) { // each address listed

                tmp.append(ssContext.servers[i]);
                tmp.append(":");
                tmp.append(ssContext.getPort());
                tmp.append("\n");
            }

            // The notification type string is the one listeners filter on; its source is
            // objectName and its user data is the server list built above.
            Notification notification = new Notification("com.brivoza.system.security.SecurityServerConnectFailed",
                    objectName,
                    System.currentTimeMillis());
            notification.setUserData(tmp.toString());
            sendNotification(notification);

            throw new SecurityServerException("FAILURE: " + lastException.getMessage());
        }

        // make sure that we have at least something to read
        //
        int rspPacketsCnt = sSHandle.getJdeMsg().getNumPackets();
        if (rspPacketsCnt == 0) {
            throw new SecurityServerException("FAILURE: Security Kernel has returned zero packet");
        }

        // Collects the entries of valid records; its initial capacity is 10 and it grows in steps
        // of 10.
        Vector secLogins = new Vector(10, 10);

        //read response data from security kernel
        try {

            byte[] data;
            switch (cmdId) {
                // Login reply: every packet except the last is one SecValData record, and the last
                // packet is the session token; for example, 4 packets give 3 records and one
                // token.
                case 575:

                    for (int i = 0; i < (rspPacketsCnt - 1); i++) {
                        data = ((JdeDataPacket) sSHandle.getJdeMsg().getPacket(i)).getData();
                        // The same in-place transform is applied to each received packet before it
                        // is parsed, as for every reply in this class.
                        JdeNetUtil.encrypt(data);
                        // The first byte of the record encodes both byte order and alignment; byte
                        // order 1 selects a UTF-16BE reader and any other value selects UTF-16LE.
                        int byteOrder = JdeNetUtil.getByteOrder(data[0]);
                        JdeNetInputStream second;
                        if (byteOrder == 1) {
                            second = new JdeNetInputStream (data, "UTF-16BE");
                        } else {
                            second = new JdeNetInputStream (data, "UTF-16LE");
                        }
                        second.setByteOrder(byteOrder);
                        
                        SecValData secValDataTmp = SecValData.readObject(second, JdeNetUtil.isNatualAlignment(data[0]));
                        second.close();
                        second = null;

                        //check to see if the user is valid.  add the role to secLogins if valid
                        if (isValidStatus(secValDataTmp.status)) {
                            secLogins.addElement(secValDataTmp.getSecurityEntry());

                        }

                        //status 8 is reported as status 13
                        if (secValDataTmp.status == 8) {
                            secValDataTmp.status = 13;
                        }

                        // Status 15 marks a kernel-side system failure: it is logged and sent to
                        // the management agent as a notification, but the login goes on and 15 can
                        // become the returned status.
                        if (secValDataTmp.status == 15) {
                            //the user cannot log on because of a system problem
                            sE1Logger.severe(LogUtils.SYS_JAS," Security System Failure. Please see Security Server logs for details",null, null, null);

                            StringBuffer tmp = new StringBuffer(286);
                            tmp.append("Failed to contact a valid security server.  ");
                            tmp.append("The following security servers were used:\n");

                            int k;
                            int size = ssContext.servers.length;
                            for (k = 0; k < size; k++) { // each address listed

                                tmp.append(ssContext.servers[k]);
                                tmp.append(":");
                                tmp.append(ssContext.getPort());
                                tmp.append("\n");
                            }

                            Notification notification = new Notification("com.brivoza.system.security.SecurityServerConnectFailed",
                                    objectName,
                                    System.currentTimeMillis(),
                                    tmp.toString());
                            // Unlike the all-servers-failed path, this notification goes straight
                            // to the agent's handleNotification and not through sendNotification.
                            E1Agent.getAgent().handleNotification(notification, null);
                        }

                        //set retStatus to the last user's or external status
                        retStatus = secValDataTmp.status;

                    }

                    //read token from security kernel
                    data = ((JdeDataPacket) sSHandle.getJdeMsg().getPacket(rspPacketsCnt - 1)).getData();
                    JdeNetUtil.encrypt(data);
                    try {
                        String strToken = new String(data, "UTF-16LE");
                        securityToken = new SecurityToken(strToken);
                    } catch (UnsupportedEncodingException e) {
                        sE1Logger.severe(LogUtils.SYS_JAS, "Failure while coverting token to Unicode in Security Kernel : ",null, null, e);
                        throw new SecurityServerException("Failure while coverting token to Unicode in Security Kernel");
                    }

                    break;

                // Password change reply: only the first packet is read, and only its status is
                // used.
                case 554:
                case 552:
                    data = ((JdeDataPacket) sSHandle.getJdeMsg().getPacket(0)).getData();
                    JdeNetUtil.encrypt(data);
                    int byteOrder = JdeNetUtil.getByteOrder(data[0]);
                    JdeNetInputStream second;
                    if (byteOrder == 1) {
                        second = new JdeNetInputStream (data, "UTF-16BE");
                    } else {
                        second = new JdeNetInputStream (data, "UTF-16LE");
                    }
                    second.setByteOrder(byteOrder);
                    
                    SecValData secValDataTmp = SecValData.readObject(second, JdeNetUtil.isNatualAlignment(data[0]));

                    retStatus = secValDataTmp.status;
                    break;
                // Logoff reply packets are not decoded; reaching this point counts as success with
                // status 0.
                case 555:
                    retStatus = 0;
                    break;
            }

        } catch (IOException e) {
            throw new SecurityServerException(e, "IO: read data failed " + e);
        }

        // Update the SecurityServerLoginContext with the response data
        Hashtable ht = new Hashtable();
        ht.put("SecurityHandle", sSHandle);

        // The context keeps the user and password from the request, not from the reply, together
        // with the token read for login (null for other commands).
        SecurityServerLoginContext sSLoginContext =
                new SecurityServerLoginContext(loginType, secValData.sec.scuser, secValData.sec.scowpwd,
                securityToken, ht);

        //create final response
        response = new SecurityServerProxyResponse(retStatus, sSLoginContext, secLogins, securityToken, secValData.sec.scuser, secValData.sec.scuser);

        return response;

    }

    /**
     *
     * @param remoteOSBytes
     * @param unicode
     * @return
     * @throws java.io.IOException
     */
    private String getRemoteCodePage(byte[] remoteOSBytes, boolean unicode) throws IOException {
        // Reads a code page number from a remote OS descriptor and maps it to a Java encoding name
        // through JdeUtil.getEncoding.
        int codePage;
        String code_page;

        JdeNetInputStream inReader = new JdeNetInputStream(remoteOSBytes);

        // The first byte gives the byte order used for the integer that follows.
        byte orderByte = inReader.readByte();
        // In the Unicode layout the order byte is followed by three more header bytes that must be
        // skipped before the code page integer.
        if (unicode) {
            inReader.readByte();
            inReader.readByte();
            inReader.readByte();
        }

        int byteOrder = JdeNetUtil.getByteOrder(orderByte);
        // The order must be set before readInt, because the integer is read in that byte order.
        inReader.setByteOrder(byteOrder);
        codePage = inReader.readInt();
        inReader.close();
        inReader = null;
        //determine character set based on the code page of the remote os

        code_page = String.valueOf(codePage);
        return JdeUtil.getEncoding(code_page);

    }

    /**
     *
     * @param loginType
     * @param user
     * @param pwd
     * @return
     * @throws com.brivoza.system.security.SecurityServerException
     */
    @Override
    public SecurityServerResponse login(byte loginType, String user, String pwd) throws SecurityServerException {
        // build the data packet
        SecValData secValData = new SecValData(ssContext.getStorageType(), ssContext.getRemoteCP(), ssContext.getRemoteOS());

        // The request carries only the OW user and password; storage type, remote code page and
        // remote OS come from the shared context.
        secValData.setOneWorldUser(user);
        secValData.setOneWorldPassword(pwd);
        int cmdId = 575;

        // A null handle makes the engine open a new session with command 575 through processLogon,
        // so every login starts a new session on the first reachable server.
        return processSecurityServerRequest(null, cmdId, loginType, secValData, null);
    }

    /**
     * Requests data from the security server for the given users and environment
     *
     * @param logonUser
     * @param systemUser
     * @param environment
     * @return
     * @throws com.brivoza.system.security.SecurityServerException
     */
    @Override
    public String getDataRequested(String logonUser, String systemUser,
            String environment) throws SecurityServerException {
        // The first packet is a fixed access code from the platform default charset, transformed
        // before sending.
        byte[] code = "GETDATA_ACCESS_CODE_PLACEHOLDER".getBytes();
        JdeMsg ssMsg = new JdeMsg (563, 2, 0);
        String data = null;

        JdeNetUtil.encrypt(code);
        ssMsg.addData(code);

        // Only the logon user is upper-cased; system user and environment are sent exactly as
        // given, all using the default charset.
        byte[] logonUserBytes = logonUser.toUpperCase().getBytes();
        JdeNetUtil.encrypt(logonUserBytes);
        ssMsg.addData(logonUserBytes);

        byte[] systemUserBytes = systemUser.getBytes();
        JdeNetUtil.encrypt(systemUserBytes);
        ssMsg.addData(systemUserBytes);

        byte[] environmentBytes = environment.getBytes();
        JdeNetUtil.encrypt(environmentBytes);
        ssMsg.addData(environmentBytes);
        JdeSocket socket = null;
        Exception lastException = null;
        boolean mark = true;

        // Servers are tried in order until some server returns data; each server gets up to three
        // attempts in the inner loop.
        for (int i = 0; data == null && i < ssContext.servers.length; i++) {
            for (int j = 0; j < 3; ++j) {
                try {
                    socket = JdeConnectionManager.getManager().checkout(ssContext.servers[i],
                            ssContext.port, ssContext.timeout);
                    socket.setTimeout(ssContext.timeout);
                    ssMsg.execute(socket);
                    // a zero code in the first packet means the data follows in the second packet
                    if (ssMsg.getNumPackets() >= 1) {
                        JdeDataPacket rspPkt = (JdeDataPacket) ssMsg.getPacket(0);
                        byte[] rspCode = rspPkt.getData();
                        byte envCode = rspCode[0];
                        if (envCode == 0) {
                            rspPkt = (JdeDataPacket) ssMsg.getPacket(1);
                            rspCode = rspPkt.getData();
                            JdeNetUtil.encrypt(rspCode);
                            // The decoded bytes are turned into a String using the platform
                            // default charset.
                            data = new String(rspCode);
                            lastException = null;
                            break;
                        }
                    }
                } catch (JdeNetConnectionClosedException nce) {
                    mark = false;
                    lastException = nce;
                } catch (JdeNetException e) {
                    lastException = e;
                } catch (InterruptedIOException e) {
                    lastException = e;
                } catch (IOException e) {
                    mark = false;
                    lastException = e;
                } finally {
                    if (socket != null) {
                        // mark is set to false on connection-closed and IOException failures,
                        // choosing checkinBad in that case.
                        if (mark == true) {
                            JdeConnectionManager.getManager().checkin(socket);
                        } else {
                            JdeConnectionManager.getManager().checkinBad(socket);
                        }
                        socket = null;
                    }
                }
                // Each failed attempt is logged at debug level with the server and the zero-based
                // attempt number.
                if (lastException != null && sE1Logger.isDebug()) {
                    StringBuffer tmp = new StringBuffer (286);
                    tmp.append ("Failed to connect to security server ");
                    tmp.append (ssContext.servers[i]).append (", ").append (j);
                    sE1Logger.debug(LogUtils.SYS_JAS, tmp.toString(),null, null, null);
                }
            }
            if (lastException != null) {
                // If a server still fails after its three attempts, the next server in the list is
                // tried; when the last server fails, the final exception is wrapped and thrown.
                if (i < ssContext.servers.length - 1) {

                    StringBuffer tmp = new StringBuffer (286);
                    tmp.append("Could not talk to security server ");
                    tmp.append (ssContext.servers[i]).append (", ").append (lastException.getMessage());
                    sE1Logger.severe(LogUtils.SYS_JAS, tmp.toString(),null, null, null);
                    lastException = null;
                } else {

                    sE1Logger.severe(LogUtils.SYS_JAS, "Attempt to all security servers failed.",null, null, null);
                    throw new SecurityServerException (lastException);
                }
            }
        }

        // Null when no servers are configured or when every reply carried a non-zero code.
        return (data);
    }

    /**
     *
     * @param context
     * @return
     * @throws com.brivoza.system.security.SecurityServerException
     */
    public SecurityServerResponse logoff (SecurityServerLoginContext context) throws SecurityServerException {
        // Ends the session held in the login context by sending command 555 over the stored
        // handle, with the context's user, password and token.
        SecurityServerResponse response = null;
        byte loginType = context.getLoginType();
        String ownerId = context.getUser();
        String pwd = context.getPassword();

        //get logged in info
        Hashtable loggedinInfo = context.getLoggedinInfo();
        //get secHandle
        SecMsgHandle secMsgHandle = (SecMsgHandle) loggedinInfo.get("SecurityHandle");

        // build the data packet
        SecValData secValData = new SecValData(ssContext.getStorageType(), ssContext.getRemoteCP(), ssContext.getRemoteOS());
        secValData.setOneWorldUser(ownerId);
        secValData.setOneWorldPassword(pwd);

        int cmdId = 555;

        // A null response means the kernel had been rebounded and the session no longer existed
        // there.
        response = processSecurityServerRequest(secMsgHandle, cmdId, loginType, secValData, context.getSecurityToken());

        return response;
    }

    /**
     *
     * @param context
     * @param loginType
     * @param ownerId
     * @param ownerPwd
     * @param newPwd
     * @return
     * @throws com.brivoza.system.security.SecurityServerException
     */
    @Override
    public SecurityServerResponse changePassword (SecurityServerLoginContext context, byte loginType,
            String ownerId,
            String ownerPwd,
            String newPwd) throws SecurityServerException {
        // Sends command 552 with the old and new password, over the session's handle when a
        // context is given, otherwise over a new logon to the server list.
        SecurityServerResponse response = null;

        //get secHandle
        //if the login context is null the secHandle will be null as well
        SecMsgHandle secMsgHandle = null;
        Hashtable loggedinInfo = null;

        if (context != null) {

            // Get security server handle out of the login context
            loggedinInfo = context.getLoggedinInfo();
            // The handle stored at login under "SecurityHandle"; with it the request goes to that
            // same host.
            secMsgHandle = (SecMsgHandle) loggedinInfo.get("SecurityHandle");
        }

        // build the request data packet
        SecValData secValData = new SecValData(ssContext.getStorageType(), ssContext.getRemoteCP(), ssContext.getRemoteOS());

        secValData.setOneWorldUser(ownerId);
        secValData.setOneWorldPassword(ownerPwd);
        // The new password travels inside the same SecValData record as the current credentials.
        secValData.setNewOneWorldPassword(newPwd);

        int cmdId = 552;

        // The status of the first reply record is returned; if the kernel was rebounded, a new 551
        // session is opened on the same host first.
        response = processSecurityServerRequest(secMsgHandle, cmdId, loginType, secValData, null);


        return response;
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.system.security.SecurityServer#validateInteropUser(java.lang.String, java.lang.String)
     */
    @Override
    public boolean validateInteropUser(String user, String password) throws SecurityServerException {
        // Command 560 through the shared external-user check.
        return validateExternalUser(user, password, 560);
    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.system.security.SecurityServer#validateXMLUser(java.lang.String, java.lang.String)
     */
    @Override
    public boolean validateXMLUser(String user, String password) throws SecurityServerException {
        // Command 559 through the shared external-user check.
        return validateExternalUser(user, password, 559);
    }

    /**
     *
     * @param user
     * @param password
     * @param msgType
     * @return
     * @throws com.brivoza.system.security.SecurityServerException
     */
    private boolean validateExternalUser(String user, String password, int msgType) throws SecurityServerException {

        // User and password are added as plain string packets; unlike the other builders in this
        // class, no transform is applied to them.
        JdeMsg ssMsg = new JdeMsg(msgType, 2, 0);
        ssMsg.addData(user);
        ssMsg.addData(password);
        JdeSocket socket = null;
        Exception lastException = null;
        boolean mark = true;

        // Same server and retry loops as getDataRequested: three attempts per server, failing over
        // on exceptions.
        for (int i = 0; i < ssContext.servers.length; i++) {
            for (int j = 0; j < 3; ++j) {
                try {
                    socket = JdeConnectionManager.getManager().checkout(ssContext.servers[i],
                            ssContext.port,
                            ssContext.timeout);
                    socket.setTimeout(ssContext.timeout);
                    ssMsg.execute(socket);

                    JdeDataPacket rspPkt = (JdeDataPacket) ssMsg.getPacket(0);
                    byte[] rspCode = rspPkt.getData();
                    byte envCode = rspCode[0];
                    // A first reply byte of 0 validates the user at once; a non-zero byte makes
                    // the loop send again, and once every server has answered non-zero the method
                    // returns false.
                    if (envCode == 0) {
                        return true;
                    }

                } catch (JdeNetConnectionClosedException nce) {
                    mark = false;
                    lastException = nce;
                } catch (JdeNetException e) {
                    lastException = e;
                } catch (InterruptedIOException e) {
                    lastException = e;
                } catch (IOException e) {
                    mark = false;
                    lastException = e;
                } finally {
                    if (socket != null) {
                        if (mark == true) {
                            JdeConnectionManager.getManager().checkin(socket);
                        } else {
                            JdeConnectionManager.getManager().checkinBad(socket);
                        }
                        socket = null;
                    }
                }

                if (lastException != null && sE1Logger.isDebug()) {
                    StringBuffer tmp = new StringBuffer(286);
                    tmp.append("Failed to connect to security server ");
                    tmp.append(ssContext.servers[i]);
                    tmp.append(", [Interop/XML]trying ");
                    tmp.append(j);
                    sE1Logger.debug(LogUtils.SYS_JAS, tmp.toString(), null, null,null);
                }
            }
            if (lastException != null) {
                if (i < ssContext.servers.length - 1) {
                    StringBuffer tmp = new StringBuffer(286);
                    tmp.append("Could not talk to security server ");
                    tmp.append(ssContext.servers[i]);
                    tmp.append(", [Interop/XML] ");
                    tmp.append(lastException.getMessage());

                    // The failover message logs the exception object as well as its message.
                    sE1Logger.severe(LogUtils.SYS_JAS, tmp.toString(),null, null, lastException);
                    lastException = null;
                } else {
                    sE1Logger.severe(LogUtils.SYS_JAS, "Attempt to all security servers failed.  [Interop/XML]",null, null, null);
                    throw new SecurityServerException(lastException);
                }
            }

        }
        // Reached only when no server returned 0 and the last server did not end with an
        // exception, or when no servers are configured.
        return (false);

    }

    /*
     * (non-Javadoc)
     * @see com.brivoza.system.security.SecurityServer#InteropLogin(java.lang.String, java.lang.String)
     */
    @Override
    public SecurityServerResponse InteropLogin(String user, String password) throws SecurityServerException {

        // Fixed code bytes sent with the extended-token request; a new array is made on each call
        // because the builder transforms it in place.
        byte[] code1 = "EXTENDED_TOKEN_CODE_PLACEHOLDER".getBytes();

        // Uses the installed singleton, so install must have run before this is called.
        if (securityServer == null) {
            throw new SecurityServerException("Security Server has not been installed");
        }
        // Login type 0 is used; the login only checks the credentials here.
        SecurityServerResponse resp = securityServer.login((byte) 0, user, password);
        // a user ID that is too long, or a standalone login, opens no session to log off
        if (resp.getLoginContext() != null) {
            securityServer.logoff(resp.getLoginContext());
        }

        // Only a valid login gets an extended token, requested by user and password with command
        // 572; the returned response's context refers to the session closed above.
        if (resp.isLoginValid()) {
            resp.setToken(getExtendedTokenByPwd(user, password, code1));
        }
        return resp;
    }

    /**
     *
     * @param user
     * @param password
     * @return
     * @throws com.brivoza.system.security.SecurityServerException
     */
    @Override
    public boolean isLDAPAuthenticationEnabled(String user, String password) throws SecurityServerException {
        // Sends the LDAPAuthentication attribute with user and password; for example, "TRUE" or
        // "true" yields true and any other value yields false.
        String resp = processGetConfiguration(user, password, LDAP_AUTHENTICATION_KEY, null);
        if (resp.compareToIgnoreCase("true") == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     *
     * @param user
     * @param password
     * @return
     * @throws com.brivoza.system.security.SecurityServerException
     */
    @Override
    public boolean isRoleRelationshipInLDAP(String user, String password) throws SecurityServerException {
        // Same comparison as above, applied to the RoleInLdap attribute.
        String resp = processGetConfiguration(user, password, LDAP_ROLEINLDAP_KEY, null);
        if (resp.compareToIgnoreCase("true") == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     *
     * @param user
     * @param password
     * @return
     * @throws com.brivoza.system.security.SecurityServerException
     */
    @Override
    public boolean isLanguageInLDAP(String user, String password) throws SecurityServerException {
        // Any non-blank value, for example a language attribute name, yields true; null or
        // whitespace yields false.
        String resp = processGetConfiguration(user, password, LDAP_LANGUAGE_KEY, null);
        if (resp == null || resp.trim().length() <= 0) {
            return false;
        } else {
            return true;
        }

    }

    /**
     *
     * @param user
     * @param password
     * @param attribute
     * @param token
     * @return
     * @throws com.brivoza.system.security.SecurityServerException
     */
    private String processGetConfiguration(String user, String password, String attribute, SecurityToken token)
            throws SecurityServerException {
        // Looks up one configuration attribute on the kernel, authenticating by user and password
        // when token is null, or by token otherwise.
        String resp = null;
        JdeMsg ssMsg = null;
        String data = null;
        JdeSocket socket = null;
        Exception lastException = null;
        boolean mark = true;

        //messaging with security server using username and password
        if (token == null) {
            // Command 567 carries user, password and attribute; command 571 carries token and
            // attribute.
            ssMsg = buildLDAPConfigMsg(user, password, attribute);

        }//messaging with security server using token
        else {
            ssMsg = buildLDAPConfigMsgByToken(token, attribute);
        }

        // Same three-attempts-per-server loops as the other direct requests; the first successful
        // exchange returns immediately.
        for (int i = 0; i < ssContext.servers.length; i++) {
            for (int j = 0; j < 3; ++j) {
                try {
                    socket = JdeConnectionManager.getManager().checkout(ssContext.servers[i],
                            ssContext.port, ssContext.timeout);
                    socket.setTimeout(ssContext.timeout);
                    ssMsg.execute(socket);

                    // The first reply packet holds the status as a Unicode decimal string, checked
                    // with isValidStatus.
                    JdeUnicodePacket rspPkt = (JdeUnicodePacket) ssMsg.getPacket(0);
                    String retStatus = rspPkt.getString();
                    if (!isValidStatus(Integer.parseInt(retStatus))) {

                        sE1Logger.severe(LogUtils.SYS_JAS, "Failure in retrieving configuration from Security Kernel",null, null, null);
                        // A status outside 0, 8, 13 and 14 becomes a SecurityServerException with
                        // a fixed message.
                        throw new SecurityServerException("Failure in retrieving configuration from Security Kernel");
                    }
                    // The second reply packet holds the attribute value as a Unicode string.
                    rspPkt = (JdeUnicodePacket) ssMsg.getPacket(1);
                    data = rspPkt.getString();
                    resp = data;
                    return resp;

                } catch (JdeNetConnectionClosedException nce) {
                    mark = false;
                    lastException = nce;
                } catch (JdeNetException e) {
                    lastException = e;
                } catch (InterruptedIOException e) {
                    lastException = e;
                } catch (IOException e) {
                    mark = false;
                    lastException = e;
                } finally {
                    if (socket != null) {
                        if (mark == true) {
                            JdeConnectionManager.getManager().checkin(socket);
                        } else {
                            JdeConnectionManager.getManager().checkinBad(socket);
                        }
                        socket = null;
                    }
                }
                if (lastException != null && sE1Logger.isDebug()) {
                    StringBuffer tmp = new StringBuffer(286);
                    tmp.append("Failed to connect to security server ");
                    tmp.append(ssContext.servers[i]);
                    tmp.append(", [Interop/XML]trying ");
                    tmp.append(j);

                    sE1Logger.debug(LogUtils.SYS_JAS, tmp.toString(),null, null, null);
                }

            }
            if (lastException != null) {
                if (i < ssContext.servers.length - 1) {
                    StringBuffer tmp = new StringBuffer(286);
                    tmp.append("Could not talk to security server ");
                    tmp.append(ssContext.servers[i]);
                    tmp.append(", [Interop/XML] ");
                    tmp.append(lastException.getMessage());

                    sE1Logger.severe(LogUtils.SYS_JAS, tmp.toString(),null, null, null);
                    lastException = null;
                } else {
                    sE1Logger.severe(LogUtils.SYS_JAS, "Attempt to all security servers failed.  [processGetConfiguration]",null, null, null);
                    throw new SecurityServerException(lastException);
                }
            }

        }

        // Null only when no servers are configured, because every other path returns a value or
        // throws.
        return resp;
    }

    /**
     *
     * @param user
     * @param password
     * @param data
     * @return
     * @throws com.brivoza.system.security.SecurityServerException
     */
    private JdeMsg buildLDAPConfigMsg(String user, String password, String data) throws SecurityServerException {
        // Packet order: user in Unicode, transformed NUL-terminated Unicode password, attribute
        // name in Unicode.
        byte[] dataBytes = null;
        JdeMsg ssMsg = new JdeMsg(567, 2, 0);
        ssMsg.addUnicodeData(user);
        // The NUL is appended before the conversion so that the kernel receives a terminated
        // password.
        password = password + "\0";
        //encrypt the password before adding to the buffer
        try {
            dataBytes = JdeNetUtil.getUnicodeBytes(password);
        } catch (UnsupportedEncodingException e) {
            sE1Logger.severe(LogUtils.SYS_JAS, "Failure while coverting to Unicode in Security Kernel : ",null, null, e);
            throw new SecurityServerException("Failure while coverting to Unicode in Security Kernel");
        }

        JdeNetUtil.encrypt(dataBytes);
        ssMsg.addData(dataBytes);
        ssMsg.addUnicodeData(data);
        return ssMsg;

    }

    /**
     *
     * @param retStatus
     * @return
     */
    private boolean isValidStatus(int retStatus) {

        // Statuses 0, 8, 13 and 14 count as valid and every other value as invalid; for example 15
        // returns false.
        boolean retValue;
        switch (retStatus) {
            case 0:
            case 8:
            case 13:
            case 14:
                retValue = true;
                break;
            default:
                retValue = false;
                break;
        }
        return retValue;
    }

    /**
     * Checks to see if Server security is done by LDAP
     * Returns true or false
     * @param token The security token
     * @throws com.brivoza.system.security.SecurityServerException Failure to get config.
     */
    @Override
    public boolean isLDAPAuthenticationEnabled(SecurityToken token) throws SecurityServerException {
        // Same check as the password variant, authenticated by token through command 571.
        String resp = processGetConfiguration(null, null, LDAP_AUTHENTICATION_KEY, token);
        if (resp.compareToIgnoreCase("true") == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Determines whether role relationship is defined in LDAP
     * Returns true or false
     * @param token The security token
     * @return
     * @throws com.brivoza.system.security.SecurityServerException
     */
    @Override
    public boolean isRoleRelationshipInLDAP(SecurityToken token) throws SecurityServerException {
        // Same "true" comparison, authenticated by token.
        String resp = processGetConfiguration(null, null, LDAP_ROLEINLDAP_KEY, token);
        if (resp.compareToIgnoreCase("true") == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     *       Checks to see if language choices are defined in LDAP
     * Returns true or false
     *
     * @param token The security token
     * @return
     * @throws com.brivoza.system.security.SecurityServerException
     */
    @Override
    public boolean isLanguageInLDAP(SecurityToken token) throws SecurityServerException {
        // Non-blank value check, authenticated by token.
        String resp = processGetConfiguration(null, null, LDAP_LANGUAGE_KEY, token);
        if (resp == null || resp.trim().length() <= 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     *
     * @param token
     * @param attribute
     * @return
     * @throws com.brivoza.system.security.SecurityServerException
     */
    private JdeMsg buildLDAPConfigMsgByToken(SecurityToken token, String attribute) throws SecurityServerException {
        // Packet order: transformed NUL-terminated Unicode token, then the attribute name in
        // Unicode.
        byte[] dataBytes = null;
        String tkn = null;

        JdeMsg ssMsg = new JdeMsg(571, 2, 0);
        tkn = token.getToken();
        tkn = tkn + "\0";
        //encrypt the token before adding to the buffer
        try {
            dataBytes = JdeNetUtil.getUnicodeBytes(tkn);
        } catch (UnsupportedEncodingException e) {
            sE1Logger.severe(LogUtils.SYS_JAS, "Failure while coverting to Unicode in Security Kernel : ",null, null, e);
            throw new SecurityServerException("Failure while coverting to Unicode in Security Kernel");
        }
        JdeNetUtil.encrypt(dataBytes);
        ssMsg.addData(dataBytes);
        ssMsg.addUnicodeData(attribute);
        return ssMsg;

    }

    /**
     *
     * @param token
     * @return
     * @throws com.brivoza.system.security.SecurityServerException
     */
    @Override
    public SecurityServerResponse validateToken(SecurityToken token) throws SecurityServerException {
        // Command 568: the reply records are filtered by status and the "*ALL" record sets the
        // user.
        return validateTokenOnSecServer(token, null, 568);
    }

    /**
     *
     * @param token
     * @param securityDataItems
     * @return
     * @throws com.brivoza.system.security.SecurityServerException
     */
    @Override
    public SecurityServerResponse validateSignOnToken(SecurityToken token, Vector securityDataItems) throws SecurityServerException {
        // Command 582: with a non-null item list, the caller's items are returned in place of the
        // records from the reply.
        return validateTokenOnSecServer(token, securityDataItems, 582);
    }

    /**
     *
     * @param token
     * @param securityDataItems
     * @param messageType
     * @return
     * @throws com.brivoza.system.security.SecurityServerException
     */
    private SecurityServerResponse validateTokenOnSecServer(SecurityToken token, Vector securityDataItems, int messageType)
            throws SecurityServerException {
        // Opens a token-authenticated session on the first reachable server, then turns the reply
        // records into a login context and response.
        Exception lastException = null;
        SecurityServerProxyResponse response = null;
        int retStatus = messageType;
        SecMsgHandle sSHandle = null;
        String osUser = null;
        int loginType = 0;

        // Standalone mode cannot validate tokens, so it fails immediately instead of returning a
        // response.
        if (ssContext.isStandAlone()) {
            sE1Logger.severe(LogUtils.SYS_JAS, "This is a standalone version, this version does not support token validation",null, null, null);
            throw new SecurityServerException("This standalone version does not support token validation");
        }

        if (sE1Logger.isDebug())
        {
            sE1Logger.debug(LogUtils.SYS_JAS, "Validate token with msgType = " + messageType,null, null, null);
        }

        // Not a stand alone, make sure to loop thru the backup servers
        //
        int index = 0;

        // One processLogon per server in order, each with up to three attempts; the token goes
        // into the message through buildTokenMsg because the command is 568 or 582.
        for (index = 0; index < ssContext.servers.length; index++) {

            // make sure to catch the exception to fall over to the 
            // next backup server
            //
            try {
                // Login type 0 and no SecValData; the token alone identifies the user.
                sSHandle = processLogon(messageType, (byte) loginType, null, ssContext.servers[index], token);

            } catch (Exception e) {
                lastException = e;
            }

            // we have an exception.  if we have more servers to try, then
            // go ahead and try them.  otherwise we will fall thru the loop and
            // process/throw the last exception
            if (lastException != null) {

                // determine if we have another server in the list to failover to
                //
                if (index < ssContext.servers.length - 1) {
                    StringBuffer tmp = new StringBuffer(286);
                    tmp.append("Could not reach security server <");
                    tmp.append(ssContext.servers[index]);
                    tmp.append(">, [STD] Failed over to ");
                    tmp.append(ssContext.servers[index + 1]);
                    // Unlike the login path, this log entry also records the exception object.
                    sE1Logger.severe(LogUtils.SYS_JAS, tmp.toString(),null, null, lastException);

                    // set lastException to null so we can attempt the next server
                    lastException = null;
                } else {
                    break;
                }
            } else {
                break;
            }
        }

        // no security servers configured
        if (ssContext.servers.length == 0) {
            return response;
        }

        //if lastException != null, all servers failed
        //
        if (lastException != null) {
            // All servers failed; no notification is sent on this path, only the log entry and the
            // exception.
            sE1Logger.severe(LogUtils.SYS_JAS,"Attempts to all security server failed. [STD] "+lastException.getMessage(),null, null, lastException);
            throw new SecurityServerException("FAILURE: " + lastException.getMessage());
        }

        //read response data from security kernel
        int rspPacketsCnt = sSHandle.getJdeMsg().getNumPackets();
        // Zero reply packets leave response null, so the caller receives null instead of an
        // exception.
        if (rspPacketsCnt != 0) {
            Vector secLogins = new Vector(10, 10);

            try {

                byte[] data;

                // Every reply packet is a SecValData record; this reply has no separate token
                // packet.
                for (int i = 0; i < rspPacketsCnt; i++) {
                    data = ((JdeDataPacket) sSHandle.getJdeMsg().getPacket(i)).getData();
                    JdeNetUtil.encrypt(data);
                    int byteOrder = JdeNetUtil.getByteOrder(data[0]);
                    JdeNetInputStream second;
                    if (byteOrder == 1) {
                        second = new JdeNetInputStream(data, "UTF-16BE");
                    } else {
                        second = new JdeNetInputStream(data, "UTF-16LE");
                    }
                    second.setByteOrder(byteOrder);
                    SecValData secValDataTmp =
                            SecValData.readObject(second, JdeNetUtil.isNatualAlignment(data[0]));
                    second.close();
                    second = null;

                    //set retStatus to the last user's status
                    retStatus = secValDataTmp.status;

                    // Sign-on validation with caller items takes the user from every record, the
                    // last one winning, and leaves secLogins empty.
                    if (securityDataItems != null && messageType != 568) {
                        //at this stage we are going to compare each token item against the securityDataItems
                        osUser = secValDataTmp.getSecurityEntry().getUser();
                    } else {

                        //if role is *ALL, populate osUser for further audit logging
                        //check to see if the user is valid.  add the role to secLogins if valid
                        if (isValidStatus(secValDataTmp.status)) {
                            secLogins.addElement(secValDataTmp.getSecurityEntry());
                        }
                        // Otherwise the user comes from the record whose role equals "*ALL"; if
                        // none has that role, osUser stays null.
                        if (DEFAULT_ROLE.equals(secValDataTmp.role)) {
                            osUser = secValDataTmp.getSecurityEntry().getUser();
                        }
                    }
                }

            } catch (IOException e) {
                throw new SecurityServerException(e, "Read data failed when communicating with Security Kernel"
                        + e);
            }

            // Update the SecurityServerLoginContext with the response data
            Hashtable ht = new Hashtable();
            ht.put("SecurityHandle", sSHandle);

            // The context holds no password, the caller's original token, and the new handle under
            // "SecurityHandle" for a later logoff.
            SecurityServerLoginContext sSLoginContext =
                    new SecurityServerLoginContext((byte) loginType, osUser, null, token, ht);

            // The same condition as inside the loop decides whether the caller's items or the
            // collected valid entries go into the response.
            if (securityDataItems != null && messageType != 568) {
                //create final response
                response = new SecurityServerProxyResponse(retStatus, sSLoginContext, securityDataItems, token, osUser,
                        osUser);
            } else {
                //create final response
                response = new SecurityServerProxyResponse(retStatus, sSLoginContext, secLogins, token, osUser,
                        osUser);

            }
        }
        return response;
    }

    /**
     *
     * @param sSHandle
     * @param loginType
     * @param token
     * @throws com.brivoza.system.security.SecurityServerException
     */
    private void buildTokenMsg(SecMsgHandle sSHandle, byte loginType, SecurityToken token) throws SecurityServerException {

        // Packet order: transformed NUL-terminated Unicode token, then the local host name in
        // Unicode; any failure, including an unresolvable host name, becomes a
        // SecurityServerException.
        String tmpToken;

        byte[] data = null;
        String tokenTxt = null;

        try {
            tmpToken = token.getToken();
            tokenTxt = tmpToken + "\0";
            try {
                data = JdeNetUtil.getUnicodeBytes(tokenTxt);
            } catch (UnsupportedEncodingException e) {
                sE1Logger.severe(LogUtils.SYS_JAS, "Failure while coverting to Unicode in Security Kernel : ",null, null, e);
                throw new SecurityServerException("Failure while coverting to Unicode in Security Kernel");
            }
            JdeNetUtil.encrypt(data);

            //add token to packet buffer
            sSHandle.getJdeMsg().addData(data);

            //add local machine name
            sSHandle.getJdeMsg().addUnicodeData(InetAddress.getLocalHost().getHostName());

        } catch (Exception e) {
            sE1Logger.severe(LogUtils.SYS_JAS, "Faliure while creating token message : ",null, null, e);
            throw new SecurityServerException("Faliure while creating token message");
        }

    }

    /**
     * Validates the passed token
     *
     * Returns a SecurityResponse with the status of the token valid or not and
     * the new token.
     *
     * @param token The security token
     * @return
     * @throws com.brivoza.system.security.SecurityServerException
     */
    @Override
    public SecurityServerResponse validateInteropToken(SecurityToken token) throws SecurityServerException {

        // Fresh code bytes on each call, because the message builder transforms the array in
        // place.
        byte[] code1 = "EXTENDED_TOKEN_CODE_PLACEHOLDER".getBytes();

        // Goes through the installed singleton with command 568, then closes the session that the
        // validation opened.
        SecurityServerResponse resp = securityServer.validateToken(token);
        securityServer.logoff(resp.getLoginContext());

        // Only a valid token is exchanged, with command 573, for an extended token, which replaces
        // the token in the response.
        if (resp.isLoginValid()) {
            resp.setToken(getExtendedTokenByToken(token, code1));
        }
        return resp;
    }

    /**
     *
     * @param user
     * @param password
     * @param code1
     * @return
     * @throws com.brivoza.system.security.SecurityServerException
     */
    private SecurityToken getExtendedTokenByPwd(String user, String password, byte[] code1) throws SecurityServerException {
        // User and password path, command 572.
        return processGetExtendedToken(user, password, null, code1);
    }

    /**
     *
     * @param token
     * @param code1
     * @return
     * @throws com.brivoza.system.security.SecurityServerException
     */
    private SecurityToken getExtendedTokenByToken(SecurityToken token, byte[] code1) throws SecurityServerException {
        // Token path, command 573.
        return processGetExtendedToken(null, null, token, code1);
    }

    /**
     *
     * @param user
     * @param password
     * @param token
     * @param code1
     * @return
     * @throws com.brivoza.system.security.SecurityServerException
     */
    private SecurityToken processGetExtendedToken(String user, String password, SecurityToken token, byte[] code1)
            throws SecurityServerException {
        // Requests an extended token from the kernel: the first reply packet is a Unicode status
        // string and the second is the transformed token bytes.
        SecurityToken resp = null;
        JdeMsg ssMsg = null;
        JdeSocket socket = null;
        Exception lastException = null;
        boolean mark = true;

        if (token == null) {
            //messaging with security server using username and password
            ssMsg = buildExtendedTokenByPwdMsg(user, password, code1);

        }//messaging with security server using token
        else {
            ssMsg = buildExtendedTokenByTokenMsg(token, code1);
        }

        // Same three-attempts-per-server failover as processGetConfiguration; the first valid
        // reply returns the token.
        for (int i = 0; i < ssContext.servers.length; i++) {
            for (int j = 0; j < 3; ++j) {
                try {
                    socket = JdeConnectionManager.getManager().checkout(ssContext.servers[i],
                            ssContext.port, ssContext.timeout);
                    socket.setTimeout(ssContext.timeout);
                    ssMsg.execute(socket);

                    JdeUnicodePacket rspPkt = (JdeUnicodePacket) ssMsg.getPacket(0);
                    String retStatus = rspPkt.getString();
                    // Status values are checked with isValidStatus, so 0, 8, 13 and 14 are
                    // accepted.
                    if (!isValidStatus(Integer.parseInt(retStatus))) {
                        sE1Logger.severe(LogUtils.SYS_JAS, "Failure in retrieving extended token from Security Kernel",null, null, null);
                        throw new SecurityServerException("Failure in retrieving extended token from Security Kernel");
                    }
                    JdeDataPacket dataPkt = (JdeDataPacket) ssMsg.getPacket(1);
                    byte[] rspCode = dataPkt.getData();
                    String strToken = null;
                    // The token bytes are transformed back and decoded as UTF-16LE, the same
                    // treatment as the token packet in the login reply.
                    JdeNetUtil.encrypt(rspCode);

                    try {
                        strToken = new String(rspCode, "UTF-16LE");
                        resp = new SecurityToken(strToken);
                    } catch (UnsupportedEncodingException e) {
                        sE1Logger.severe(LogUtils.SYS_JAS, "Failure while converting token to Unicode in Security Kernel : ",null, null, e);
                        throw new SecurityServerException("Failure while coverting token to Unicode in Security Kernel");
                    }

                    return resp;

                } catch (JdeNetConnectionClosedException nce) {
                    mark = false;
                    lastException = nce;
                } catch (JdeNetException e) {
                    lastException = e;
                } catch (InterruptedIOException e) {
                    lastException = e;
                } catch (IOException e) {
                    mark = false;
                    lastException = e;
                } finally {
                    if (socket != null) {
                        if (mark == true) {
                            JdeConnectionManager.getManager().checkin(socket);
                        } else {
                            JdeConnectionManager.getManager().checkinBad(socket);
                        }
                        socket = null;
                    }
                }
                if (lastException != null && sE1Logger.isDebug()) {
                    StringBuffer tmp = new StringBuffer(286);
                    tmp.append("Failed to connect to security server ");
                    tmp.append(ssContext.servers[i]);
                    tmp.append(", [processGetExtendedToken] trying ");
                    tmp.append(j);

                    // This debug entry also records the exception of each failed attempt.
                    sE1Logger.debug(LogUtils.SYS_JAS, tmp.toString(),null, null, lastException);
                }

            }
            if (lastException != null) {
                if (i < ssContext.servers.length - 1) {
                    StringBuffer tmp = new StringBuffer(286);
                    tmp.append("Could not talk to security server ");
                    tmp.append(ssContext.servers[i]);
                    tmp.append(", [processGetExtendedToken] ");
                    tmp.append(lastException.getMessage());
                    sE1Logger.severe(LogUtils.SYS_JAS, tmp.toString(),null, null, null);
                    lastException = null;
                } else {
                    sE1Logger.severe(LogUtils.SYS_JAS, "Attempt to all security servers failed.  [processGetExtendedToken]",null, null, null);
                    throw new SecurityServerException(lastException);
                }
            }

        }

        // Null only when no servers are configured.
        return resp;
    }

    /**
     *
     * @param user
     * @param password
     * @param code1
     * @return
     * @throws com.brivoza.system.security.SecurityServerException
     */
    private JdeMsg buildExtendedTokenByPwdMsg(String user, String password, byte[] code1) throws SecurityServerException {
        // Packet order: user in Unicode, transformed NUL-terminated Unicode password, transformed
        // code bytes.
        byte[] dataBytes = null;
        JdeMsg ssMsg = new JdeMsg(572, 2, 0);
        ssMsg.addUnicodeData(user);
        password = password + "\0";
        //encrypt the password before adding to the buffer
        try {
            dataBytes = JdeNetUtil.getUnicodeBytes(password);
        } catch (UnsupportedEncodingException e) {
            sE1Logger.severe(LogUtils.SYS_JAS, "Failure while coverting to Unicode in Security Kernel : ",null, null, e);
            throw new SecurityServerException("Failure while coverting to Unicode in Security Kernel");
        }
        JdeNetUtil.encrypt(dataBytes);
        ssMsg.addData(dataBytes);
        // The transform changes the caller's array in place, which is why each public caller
        // creates a new one for every request.
        JdeNetUtil.encrypt(code1);
        ssMsg.addData(code1);
        return ssMsg;

    }

    /**
     *
     * @param token
     * @param code1
     * @return
     * @throws com.brivoza.system.security.SecurityServerException
     */
    private JdeMsg buildExtendedTokenByTokenMsg(SecurityToken token, byte[] code1) throws SecurityServerException {

        // Packet order: transformed NUL-terminated Unicode token, then the transformed code bytes,
        // under command 573.
        String tmpToken;

        byte[] data = null;
        String tokenTxt = null;

        JdeMsg ssMsg = new JdeMsg(573, 2, 0);
        tmpToken = token.getToken();
        tokenTxt = tmpToken + "\0";
        try {
            data = JdeNetUtil.getUnicodeBytes(tokenTxt);
        } catch (UnsupportedEncodingException e) {
            sE1Logger.severe(LogUtils.SYS_JAS, "Failure while coverting to Unicode in Security Kernel : ",null, null, e);
            throw new SecurityServerException("Failure while coverting to Unicode in Security Kernel");
        }
        JdeNetUtil.encrypt(data);

        //add token to packet buffer
        ssMsg.addData(data);

        // As in the password variant, code1 is changed in place here.
        JdeNetUtil.encrypt(code1);
        ssMsg.addData(code1);

        return ssMsg;
    }
}
