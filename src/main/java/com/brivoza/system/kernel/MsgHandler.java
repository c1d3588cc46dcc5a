/*
 * Sends JDENET messages to a Call Object Kernel over a pooled socket, and turns each network
 * failure into a CallObjectSystemException or CallObjectTimeoutException that carries an error
 * number and a host description. The public overloads all lead into one package-level method. That
 * method takes host and port from a RemoteEnv when one is given, and otherwise from explicit
 * arguments. It checks a socket out of the shared JdeConnectionManager, and its finally block
 * hands that socket back, marked bad when the connection closed or another IOException occurred.
 * hostName builds the host text used in the error messages.
 */
package com.brivoza.system.kernel;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.system.net.JdeConnectionManager;
import com.brivoza.system.net.JdeMsg;
import com.brivoza.system.net.JdeNetAssociatedKernelException;
import com.brivoza.system.net.JdeNetConnectFailedException;
import com.brivoza.system.net.JdeNetConnectionClosedException;
import com.brivoza.system.net.JdeNetHostException;
import com.brivoza.system.net.JdeNetInvalidRequestException;
import com.brivoza.system.net.JdeNetTimeoutException;
import com.brivoza.system.net.JdeSocket;

import java.io.IOException;

// *****************************************
// *           *
// *  Call Object Message Handler  *
// *           *
// *****************************************

class MsgHandler {
    /**
     * Holds the Class object used only to name the logger; it is filled during static
     * initialization by loadClass with this class's own name.
     */
    static Class msgHandlerClass;
    private static E1Logger sE1Logger = JdeLog.getE1Logger(
            (msgHandlerClass == null ? msgHandlerClass = loadClass("com.brivoza.system.kernel.MsgHandler") :
                    msgHandlerClass).getName());

    /**
     * Targets an explicit host and port with no remote environment, and waits for the reply.
     */
    public static void executeCallObject(JdeMsg msg, String host, int port, long requestTimeout) throws CallObjectSystemException {
        MsgHandler.executeCallObject(null, msg, host, port, requestTimeout, true);
    }

    /**
     * Host and port come from e, so the null and 0 passed on are unused when e is non-null; the
     * reply is awaited.
     */
    public static void executeCallObject(RemoteEnv e, JdeMsg msg, long requestTimeout) throws CallObjectSystemException {
        MsgHandler.executeCallObject(e, msg, null, 0, requestTimeout, true);
    }

    /**
     * Same routing as the overload above, but the message is only sent and no reply is awaited.
     */
    public static void sendCallObject(RemoteEnv e, JdeMsg msg, long requestTimeout) throws CallObjectSystemException {
        MsgHandler.executeCallObject(e, msg, null, 0, requestTimeout, false);
    }
    // ---------------------------------------------------------------------------------------------
    // Executes a JDENET message against the Call Object Kernel, or only sends it
    // when no reply is awaited. The host and port come from the remote environment
    // if one is given.
    // ---------------------------------------------------------------------------------------------

    static void executeCallObject(RemoteEnv e, JdeMsg msg, String remoteHost, int remotePort,
                                  long requestTimeout, boolean waitForReply) throws CallObjectSystemException {
        String host;
        int port;
        // Becomes false only when the connection closed or a general IOException occurred; the
        // finally block uses it to pick checkin or checkinBad.
        boolean goodConnect = true;
        // Stays null if checkout throws, so the finally block has nothing to return and hostName
        // falls back to host:port.
        JdeSocket s = null;

        if (e != null) {
            host = e.getHost();
            port = e.getPort();
        } else {
            host = remoteHost;
            port = remotePort;
        }

        try {
            // obtain a Socket to the remote host
            JdeConnectionManager connMgr = JdeConnectionManager.getManager();
            // The request timeout is passed to checkout as well as set on the socket afterwards.
            s = connMgr.checkout(host, port, requestTimeout);
            // Set the socket timeout
            s.setTimeout(requestTimeout);

            if (waitForReply) {
                msg.execute(s);
            } else {
                msg.send(s);
            }

        } catch (JdeNetConnectionClosedException ncce) {
            goodConnect = false;
            String hostName = hostName(host, port, s);
            // A closed connection marks the socket bad, while connect, host, invalid-request,
            // associated-kernel and timeout failures hand it back normally.
            throw new CallObjectSystemException(1015, hostName);
        } catch (JdeNetConnectFailedException nce) {
            throw new CallObjectSystemException(1002,
                    host + ":" + port);
        } catch (JdeNetHostException nhe) {
            throw new CallObjectSystemException(1003, host);
        } catch (JdeNetInvalidRequestException nire) {
            String hostName = hostName(host, port, s);
            throw new CallObjectSystemException(1016,
                    hostName + " msgType:" + msg.getMsgHdr().getMsgType());
        } catch (JdeNetAssociatedKernelException nake) {
            // With an environment, the missing associated kernel is logged with its PID, and the
            // environment's local state is freed before the error is raised.
            if (e != null) {
                String hostName = hostName(host, port, s);
                StringBuffer message = new StringBuffer(286);
                message.append("*ERROR* Associated kernel ");
                message.append(e.getKernelPID());
                message.append(" not found ");
                message.append(hostName);
                message.append(", freeLocal");
                sE1Logger.severe(LogUtils.SYS_KERNEL, message.toString(), null, null, nake);
                e.freeLocal();
            }

            // The PID text falls back to 0 when there is no environment, giving for example " host
            // srv:6015 PID:0".
            String PID = " PID:";
            if (e != null) {
                PID += e.getKernelPID();
            } else {
                PID += "0";
            }

            String hostName = hostName(host, port, s);
            throw new CallObjectSystemException(1017,
                    hostName + PID);

        } catch (JdeNetTimeoutException te) {
            String PID = " PID:";
            if (e != null) {
                PID += e.getKernelPID();
            } else {
                PID += "0";
            }
            String hostName = hostName(host, port, s);
            // With requestTimeout 5000, no environment and no socket for host srv on port 6015,
            // the message reads "timeout after 5000ms host srv:6015 PID:0"; the leading space from
            // hostName separates the parts.
            throw new CallObjectTimeoutException("timeout after " + requestTimeout + "ms"
                    + hostName + PID);
        } catch (IOException ioe) {
            goodConnect = false;
            String hostName = hostName(host, port, s);
            throw new CallObjectSystemException(1004,
                    hostName + ": " + ioe.getClass().getName() + " " + ioe.getMessage());
        } finally {
            // Runs on success and on every failure path, so each socket that was checked out goes
            // back to the manager.
            if (s != null) {
                if (goodConnect == true) {
                    JdeConnectionManager.getManager().checkin(s);
                } else {
                    JdeConnectionManager.getManager().checkinBad(s);
                }
            }
        }
    }

    /**
     * Prefers the socket's own formatted name once a socket exists; before checkout it uses
     * host:port instead, for example " host srv:6015". The result always starts with " host ".
     */
    static String hostName(String host, int port, JdeSocket s) {
        StringBuffer sb = new StringBuffer(20);
        sb.append(" host ");
        if (s != null) {
            sb.append(s.getFormatName());
        } else {
            sb.append(host);
            sb.append(":");
            sb.append(port);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------------
    // Loads a class by name, turning a missing class into NoClassDefFoundError.
    // ---------------------------------------------------------------------
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }
}
