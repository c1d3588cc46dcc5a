package com.brivoza.system.kernel;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.system.lib.JdeProperty;
import com.brivoza.system.lib.JdeUtil;
import com.brivoza.system.net.JdeDataPacket;
import com.brivoza.system.net.JdeMsg;
import com.brivoza.system.net.JdeNetUtil;
import com.brivoza.system.net.JdeUnicodePacket;
import com.brivoza.system.security.SecurityToken;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is an abstraction of an OCM enterprise server RemoteEnv
 */
public class RemoteEnv {
  /**
   * <code>sE1Logger</code>
   */
  private static E1Logger sE1Logger = JdeLog.getE1Logger(RemoteEnv.class.getName());

  /**
   * <code>NO_ASSOC_MSG_FOUND</code> represents an invalid PID. It represents no
   * associated message.
   */
  public static int NO_ASSOC_MSG_FOUND = -999;

  /**
   * <code>bOneUserOnly</code> is used to tell if we should allocate one kernel
   * per user.
   */
  private static boolean bOneUserOnly = JdeProperty.getProperty("OWWEB", "OneUserOnly", false);
  
  /**
   * <code>bOneUserOnlyUsers</code> is used to tell if we should allocate one kernel
   * per user, but this feature is only for the passed in users.
   */
  private static String bOneUserOnlyUsers = JdeProperty.getProperty("OWWEB", "OneUserOnlyUsers", null);
  
  /**
   * <code>msgFlags</code> are the flags value which determines how some kernel
   * job will be assigned for reuse.
   */
  private static short msgFlags = 18;
  
  /** Handle for this Kernel */
  byte[] handle;

  /** IP address of OCM Kernel or HTTP proxy */
  String host;

  /** Environment name */
  String envName;

  /** Port of OCM Kernel */
  int port;

  /** User EnterpriseOne name */
  String userName;

  /** User password */
  String password;

  /** The enterprise server role name. */
  String roleName;
  
  /** Security Cookie used for authentication */
  SecurityToken token = null;

  /** The message used to initialize this environment on the kernel. */
  private JdeMsg msg;

  /**
   * Session timeout in milliseconds, default 1200000 (20 minutes); it is sent to the kernel as
   * seconds times five, so the default becomes 6000.
   */
  long usersession_time;
  
  /** the JDE server code page, used by the E1Call to encode it's strings*/
  String codePage;

  /** Owning UserEnv */
  private UserEnv userEnv;

  /** RemoteUsers attached to this environment */
  private Vector remoteUsers;

  static String LocalHost;

  /** Constructor */
  public RemoteEnv(UserEnv userEnv, String host, int port, String userName, String password, String envName, String roleName) {
    this.host = host;
    this.envName = envName;
    this.port = port;
    this.userName = userName;
    this.password = password;
    this.roleName = roleName;
    this.remoteUsers = new Vector();
    
    this.userEnv = userEnv;
    this.codePage = "1252";
    // Needs a non-null userEnv; the token is captured once here and used later when the request is
    // built.
    this.token = this.userEnv.getToken();
    this.usersession_time = JdeProperty.getProperty("CACHE", "UserSession", 1200000);
  }
  
  public String getCodePage() {
    return codePage;
  }

  public void setCodePage(String codePage) {
    this.codePage = codePage;
  }
  
  public String toString() {
    return JdeUtil.makeHexString(handle);
  }

  public byte[] getHandle() {
    return handle;
  }

  public JdeMsg getMsg() {
    return msg;
  }

  public String getHost() {
    return host;
  }

  public String getUserName() {
    return userName;
  }

  public int getPort() {
    return port;
  }

  public Vector getRemoteUsers() {
    return remoteUsers;
  }

  public UserEnv getUserEnv() {
    return this.userEnv;
  }

  public String getUserRole() {
    return this.roleName;
  }

  /**
   * Always reads element 0 because free and freeLocal on a RemoteUser are expected to take it out
   * of this list. The count is taken before the loop, so users added meanwhile are not freed.
   */
  public synchronized void freeAllUsers(boolean localOnly) {
    JdeUtil.getDefaultTimeout();
    int n = remoteUsers.size();
    RemoteUser remoteUser;
    for (int i = 0; i < n; i++) {
      remoteUser = (RemoteUser) remoteUsers.elementAt(0);
      if (!localOnly)
        remoteUser.free();
      else
        remoteUser.freeLocal();
    } // for
  }

  /**
   * 
   * hasOnGoingTransactions
   * 
   * @return boolean Returns true if any associated RemoteUsers has on going
   *         transactions.
   */
  public synchronized boolean hasOnGoingTransactions() {
    RemoteUser remoteUser;
    boolean hasTrans = false;
    int n = remoteUsers.size();
    for (int i = 0; i < n; i++) {
      remoteUser = (RemoteUser) remoteUsers.elementAt(i);
      if ((remoteUser.getTranContext().getManualCommit())
          || (remoteUser.getTranContext().hasCache())) {
        hasTrans = true;
        break;
      }
    }
    return hasTrans;
  }

  void removeRemoteUser(RemoteUser u) {
    remoteUsers.removeElement(u);
  }

  void addRemoteUser(RemoteUser u) {
    remoteUsers.addElement(u);
  }

  /**
   * Return the kernel process ID (PID) associated with the associated msg, if
   * not found return NO_ASSOC_MSG_FOUND Returns zero if the PID is zero, a
   * condition that should never occur
   */
  public int getKernelPID() {
    if (msg != null)
      return msg.getKernelPID();
    return NO_ASSOC_MSG_FOUND;
  }
  
  public void execute(long timeout) throws CallObjectSystemException {
    int errCode = 0;
    long l = System.currentTimeMillis();
    try { 
    executeRequest(timeout);
    // try to confirm we have a valid kernel 
    int kernelPid = getKernelPID();
    // These checks only log; execute still returns normally.
    if (kernelPid == NO_ASSOC_MSG_FOUND)
      errorLog("Execution of remoteEnv failed.");
    if (kernelPid == 0)
      errorLog("Execution of remoteEnv returned a zero for PID, this is invalid!");
    } catch (CallObjectSystemException coe) {
      errCode = coe.getErrorCode();
      throw coe;
    } finally {
      // Timing and the error code are recorded even when the request throws; errCode stays 0 on
      // success.
      long time = (System.currentTimeMillis() - l);
      CallObjectEvent callObjEvent = new CallObjectEvent(host, port, "[init-remote-env]",
                                   time, errCode);
      CallObjectStatsManager.getManager().update(callObjEvent);
    }
  }
  
  private synchronized void executeRequest(long timeout) throws CallObjectSystemException {
    if (sE1Logger.isDebug())
      sE1Logger.debug(LogUtils.SYS_KERNEL, "execute", null, null, null);

    // An environment can be initialized only once; a second call fails with 1001.
    if(this.msg != null)
      throw errorLog("execute", new CallObjectSystemException(1001));
    
    // When only one user can be assigned to a kernel process,
    // set the override that the kernel will then ignore for its
    // job assignment.
    if (bOneUserOnly) {
        // if OneUserOnlyUsers is set, only the listed users get a dedicated kernel
        if (bOneUserOnlyUsers != null) {
            // Listed names are split on commas, trimmed and compared without case. Users on the
            // list get msgFlags 18; all others get the pooled flags 2.
            boolean inList = false;
            StringTokenizer st = new StringTokenizer(bOneUserOnlyUsers, ",");
            while (st.hasMoreTokens()) {
                if(st.nextToken().trim().equalsIgnoreCase(this.getUserName())) {
                    // user found in list. give them a non-pooled kernel.
                    inList=true;
                    msg = new JdeMsg(924, msgFlags, 0);
                    break;
                }
            }
            // user not found in list. don't give them a kernel ignoring pool
            if(!inList) {
                msg = new JdeMsg(924, 2, 0);
            }
        } else {
            msg = new JdeMsg(924, msgFlags, 0);
        }
    } else {
      msg = new JdeMsg(924, 2, 0);
    } // else

    // The order of the data packets below is the request layout the kernel reads, so reordering
    // them changes what each field means.
    msg.addUnicodeData(envName);
    msg.addUnicodeData(userName);

    byte[] emData = null;
    // The terminator is added before encoding and encryption, so the kernel receives it as part of
    // the encrypted token bytes.
    String sGuid = token.getToken();
   
    // Adding NULL terminator.
    sGuid = sGuid + "\0";

    // Send the token as Unicode to take care of multibyte
    try {
        emData = JdeNetUtil.getUnicodeBytes(sGuid);
      } catch (UnsupportedEncodingException e) {
        throw errorLog("execute", new CallObjectSystemException(99));
    }
    JdeNetUtil.encrypt(emData);
    msg.addData(emData);
 
    // Add the JDE Server Code Page to the E1 Call
    msg.addUnicodeData("1");
    msg.addUnicodeData(codePage);
    msg.addUnicodeData(getLocalHost());
    String sUserSessionTimeOut = new Long(((usersession_time / 1000) * 5)).toString();
    msg.addUnicodeData(sUserSessionTimeOut); 
    
    // We now add the role.
    msg.addUnicodeData(this.roleName);

    byte[] bFlags = new byte[] { 1 };
    msg.addData(bFlags); // authorizationCode  [ALWAYS 1]
    
    try {
        MsgHandler.executeCallObject(this, msg, timeout);
    } catch (CallObjectSystemException coe) {
      throw errorLog("execute", coe, false);
    }
    // An all-null handle counts as a failure. If the reply has a fourth packet its text becomes
    // the 1010 message, and handle is reset to null so logging and finalize do not treat the env
    // as live.
    handle = ((JdeDataPacket) msg.getPacket(0)).getData();
    if (JdeUtil.isNull(handle)) {
      handle = null;
      if (msg.getNumPackets() >= 4) {
        JdeUnicodePacket pkt = (JdeUnicodePacket) msg.getPacket(3);
        throw errorLog("execute", new CallObjectSystemException(1010, pkt.getString()));
      } else
        throw errorLog("execute", new CallObjectSystemException(1010, "NULL handle was returned from server!"));
    }

    if (sE1Logger.isDebug())
      sE1Logger.debug(LogUtils.SYS_KERNEL, "complete", null, null, null);
  }
  
  private CallObjectSystemException errorLog(String s, CallObjectSystemException e, boolean logLevel) {
    errorLog(s + ":" + e.getMessage(), logLevel);
    return e;
  }

  private CallObjectSystemException errorLog(String s, CallObjectSystemException e) {
    errorLog(s + ":" + e.getMessage(), true);
    return e;
  }

  private void errorLog(String s) {
    errorLog(s, true);
  }

  private void errorLog(String s, boolean email) {
    StringBuffer sb = new StringBuffer(150);
    sb.append("*ERROR* RemoteEnv: ");
    sb.append(s);
    sb.append(" host:");
    sb.append(host).append(':').append(port);
    sb.append(" user:");
    sb.append(userName);
    sb.append(" Env:");
    sb.append(envName);
    if (handle != null) {
      sb.append(", kernel PID:");
      sb.append(this.getKernelPID());
      sb.append(" h:");
      sb.append(JdeUtil.handleToString(handle));
    }

    sE1Logger.severe(LogUtils.SYS_KERNEL, sb.toString(), null, null, null);    
  }

  private void traceLog(String s) {
    StringBuffer sb = new StringBuffer(150);
    sb.append("RemoteEnv: ");
    sb.append(s);
    sb.append(" host:");
    sb.append(host).append(':').append(port);
    sb.append(" user:");
    sb.append(userName);
    sb.append(" Env:");
    sb.append(envName);
    if (handle != null) {
      sb.append(", kernel PID:");
      sb.append(this.getKernelPID());
      sb.append(" h:");
      sb.append(JdeUtil.handleToString(handle));
    }
    if (sE1Logger.isDebug())
      sE1Logger.debug(LogUtils.SYS_KERNEL, sb.toString(), null, null, null);
  }

  /**
   * Users are freed before the kernel is told. handle is cleared before sending, so a failed send
   * is logged without the handle and the env is still removed from its UserEnv.
   */
  public synchronized void free() {
    long kernelTimeOut = JdeUtil.getDefaultTimeout();
    if (sE1Logger.isDebug())
      sE1Logger.debug(LogUtils.SYS_KERNEL, "free", null, null, null);
    freeAllUsers(false);
    JdeMsg msg = new JdeMsg(this.msg, 905, 2, 0);
    msg.addData(this.handle);
    handle = null;
    try {
      MsgHandler.sendCallObject(this, msg, kernelTimeOut);
    } catch (CallObjectSystemException coe) {
      errorLog("free", coe);
    }
    removeSelf();
  }

  public synchronized void freeLocal() {
    if (sE1Logger.isDebug())
      sE1Logger.debug(LogUtils.SYS_KERNEL, "freeLocal", null, null, null);
    freeAllUsers(true);
    removeSelf();
    handle = null;
  }

  public void removeSelf() {
    userEnv.removeRemoteEnv(this);
  }
  
  /**
   * Double-checked lazy init of a static host name. It locks the instance, not the class, so two
   * environments can both resolve it; the result is the same. On failure "<unknown>" is cached and
   * no retry is made.
   */
  String getLocalHost() {
    if (RemoteEnv.LocalHost == null) {
      synchronized (this) {
        if (RemoteEnv.LocalHost == null) {
          try {
            RemoteEnv.LocalHost = InetAddress.getLocalHost().getHostName();
          } catch (UnknownHostException e) {
            RemoteEnv.LocalHost = "<unknown>";
            errorLog("execute", new CallObjectSystemException(1003, "Unable to get localhost name:" + e.getMessage()));
          }
        }
      }
    }
    return RemoteEnv.LocalHost;
  }
  
  /**
   * Only an env that still holds a handle is freed here, which sends a free message to the kernel
   * during garbage collection.
   */
  protected void finalize() {
    // If this remote env is garbage collected but has not been freed then
    // its probably a bug such has a closed connection that we weren't notified
    // of, or a user session timeout that we didn't close
    if (handle != null) {
      errorLog("RemoteEnv freed via finialize.  free() should ALWAYS be called explicitly");
      free();
    }
  }
}
