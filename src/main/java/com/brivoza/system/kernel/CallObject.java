/*
 * Runs one named business function for a user environment and collects its errors, actions and
 * returned data. execute() picks the route in a fixed order: local Java logic or event rules when
 * local logic control selects them, then a registered plug-in class, and otherwise a remote
 * server. On the remote path, executeViaEnterpriseServer looks up the host through the statically
 * installed OCM, retries, and may fail over to a secondary host. Each attempt runs buildMsg, then
 * MsgHandler.executeCallObject, then inflates the reply into the caller's DSInterface and turns
 * the error packet into a CallObjectErrorList through handleErrors. State, timing, host, error and
 * action fields are plain unsynchronized instance fields that each run overwrites. installOCM must
 * be called before any instance is constructed, and a shared observable is notified before and
 * after every remote run.
 */
package com.brivoza.system.kernel;

import com.brivoza.base.PropertyItem;
import com.brivoza.base.audit.AuditInfo;
import com.brivoza.base.behaviorcom.BehaviorCom;
import com.brivoza.base.behaviorcom.BehaviorComImpl;
import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.spec.SpecMap;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.services.bootstrap.JDBBootstrapCaches;
import com.brivoza.database.services.spec.SerializedSpecMap;
import com.brivoza.system.bsfn.IUserSession;
import com.brivoza.system.bsfn.JavaBsfnService;
import com.brivoza.system.er.EventRulesService;
import com.brivoza.system.lib.HAP;
import com.brivoza.system.lib.JdeError;
import com.brivoza.system.lib.JdeProperty;
import com.brivoza.system.lib.JdeUtil;
import com.brivoza.system.net.JdeDataPacket;
import com.brivoza.system.net.JdeMsg;
import com.brivoza.system.net.JdeNetInputStream;
import com.brivoza.system.net.JdeNetOutputStream;
import com.brivoza.system.net.JdeNetUtil;
import com.brivoza.system.security.Session;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class CallObject
{
  private static E1Logger sE1Logger = JdeLog.getE1Logger(CallObject.class);
    /**
     * Shared singletons that execute() consults, in this order, to decide whether a function runs
     * locally and which local implementation handles it.
     */
    private static final LocalLogicControl sLocalLogicControl = LocalLogicControl.getInstance();
    private static final JavaBsfnService sJavaBsfnService = JavaBsfnService.getInstance();
    private static final EventRulesService sEventRulesService = EventRulesService.getInstance();

    /**
     * When false, a function that the Java service reports as present is not run locally; control
     * falls through to the forced, plug-in and remote checks in execute().
     */
    private boolean mUseJavaBsfnService = true;
    /**
     * When true, any call that reaches the forced check in execute() throws instead of going on to
     * a plug-in or a remote server. That covers both local control declining the function and the
     * Java service being switched off.
     */
    private boolean mForceJavaBsfnService = false;
    /**
     * These two values are passed as the message-type argument of JdeMsg: this one by buildMsg,
     * the next one by sendProcOptRefreshMessage.
     */
    private static final int CALLOBJECT = 901;
    private static final int JDEMSGREFRESHPOCACHE = 912;
    
    public static final int UI_PROPLIST = 1;    
    /**
     * Object type key passed to every OCM host lookup, both the primary and the secondary.
     */
    static final String OBJECT_TYPE = "BSFN";
    static final String DEFAULT_MODULE_NAME = new String();
    static final String DEFAULT_LIB_NAME = new String();
    
    // Constants FOR Perfmon
    
    private static final int PERFMON_PMU           = 101;
    /**
     * Filter level shared by all monitor calls. Perf monitoring runs only when psPerf is set and
     * psPerf.isMasked at this level returns false.
     */
    private static final int PERFMON_FILETERLEVEL  = 4;

    // Constants FOR PERFMON Contexts
    
    private static final int PERFMON_CONTEXTID1 = 5100;
    /**
     * The three context ids key the three slash-joined strings that setPerfMonContexts builds.
     */
    private static final int PERFMON_CONTEXTID2 = 5101;
    private static final int PERFMON_CONTEXTID3 = 5102;

    // Constants FOR PERFMON Parameters
    
    private static final int PERFMON_PARAMID1 = 0;
    /**
     * Parameter slots 0 to 6 hold, in order, callobjErrCode, flatten time, inflate time, plug-in
     * time, serialized object time, retry count and the joined session/module/plug-in/commit-mode
     * string.
     */
    private static final int PERFMON_PARAMID2 = 1;
    private static final int PERFMON_PARAMID3 = 2;
    private static final int PERFMON_PARAMID4 = 3;
    private static final int PERFMON_PARAMID5 = 4;
    private static final int PERFMON_PARAMID6 = 5;
    private static final int PERFMON_PARAMID7 = 6;

    /**
     * Number of tries, reported as a perf monitor parameter. The remote path sets it to 0 before
     * its loop, to the final try count after the loop, and back to 0 before failover.
     */
    private int gi_retryCount;

    // Instance variables FOR Perfmon
    
    private com.peoplesoft.pt.e1.ppm.api.IPSPerf            psPerf;
    /**
     * Separator used when joining the perf monitor context and parameter strings.
     */
    private static final String sp = "/";

    private com.peoplesoft.pt.e1.ppm.api.IPSPerfTrans       pt;
    private com.peoplesoft.pt.e1.ppm.api.IPSPerfTransInst   pti;
    /**
     * Filled by setPerfMonParams and setPerfMonContexts, then handed to the transaction's start
     * and stop calls.
     */
    private com.peoplesoft.pt.e1.ppm.api.IPSPerfParams      params;
    private com.peoplesoft.pt.e1.ppm.api.IPSPerfContexts    contexts;

    // Common performance measurements
    
    private long    serializedObjectTime;
    /**
     * Last system error code seen. canConnect, the environment and execution failure paths and the
     * LOCAL check (99) set it. It starts at 0, no success path resets it, and endPerfMon turns it
     * into exception text.
     */
    private int     callobjErrCode;

    /**
     * Milliseconds spent flattening the data structure in buildMsg, inflating it in
     * executeRequest, and running a plug-in in executeViaPlugin.
     */
    private long bsfnDSFlattenTime;
    private long bsfnDSInFlateTime;
    private long bsfnPlugInTime;

    public static final int STATE_NOT_EXECUTED = 0;
    
    /**
     * During a remote run currentState moves through these values in order. execute(HAP,int) sets
     * 1, executeRequest sets 2, 4 and 5, and the finally block of execute(RemoteEnv,int) sets 6. A
     * new instance reads 0.
     */
    public static final int STATE_GET_REMOVE_ENV = 1;
    public static final int STATE_PREPROCESS = 2;
    public static final int STATE_GET_SOCKET = 3;
    public static final int STATE_EXECUTING = 4;
    public static final int STATE_POSTPROCESS = 5;
    public static final int STATE_COMPLETE = 6;
    
    /**
     * completionState is set to 1 when the returned error list is empty, 5 when it has entries, 4
     * on a system exception, and 2 when no remote environment could be obtained.
     */
    public static final int COMPLETE_NOT_EXECUTED_YET = 0;
    public static final int COMPLETE_NO_ERR = 1;
    public static final int COMPLETE_ENV_ERR = 2;
    public static final int COMPLETE_TIMEOUT_ERR = 3;
    public static final int COMPLETE_SYS_ERR = 4;
    public static final int COMPLETE_APP_ERR = 5;

    public static final String CLIENT_ONLY = "1";

    /**
     * Compared against the function's type in performOCMLookup. Only this type may map to
     * localhost when WEB_DEVELOPMENT_SETUP is on.
     */
    public static final String CLIENT_SERVER = "2";

    public static final String SERVER_ONLY = "3";

    /**
     * Packet indexes in the reply message. Packet 0 is inflated into the data structure and packet
     * 1 is parsed by handleErrors.
     */
    private static final short DATA_PKT = 0; 
    private static final short ERR_PKT  = 1;

    /**
     * One of these two bytes is appended as packet 9 by buildMsg, according to
     * mExclusiveAppSecurity.
     */
    private static final byte EXCLUSIVE_APP_SECURITY_YES = (byte)1;

    private static final byte EXCLUSIVE_APP_SECURITY_NO  = (byte)0;
    
    // don't retry the callobject more than 2 times
    private static final int MAX_TRIES = 2;
    /**
     * Milliseconds to sleep before retrying a clustered host. It is read once when the class
     * loads, from the JDENET section, and defaults to 60000.
     */
    private static final int CLUSTER_RETRY_INTERVAL = JdeProperty.getProperty("JDENET", "ClusterRetryInterval", 60000);

    /**
     * When true, performOCMLookup rejects a "localhost" mapping for any type other than
     * CLIENT_SERVER, including a null type.
     */
    private static boolean WEB_DEVELOPMENT_SETUP = JdeProperty.getProperty("WEB DEVELOPMENT", "WebDevelopment", false);

    /**
     * Shared by every instance. The constructor checks it, and both host lookups and error-text
     * retrieval on the service path go through it.
     */
    private static OCMInterface sOcm;
    /**
     * Maps function name to plug-in class name. execute() checks it for routing, executeViaPlugin
     * loads from it, and setPerfMonParams reports the class name. Because it is a Hashtable, null
     * names or classes are rejected with a NullPointerException.
     */
    private static Hashtable sBsfnPlugIns = new Hashtable();

    /**
     * mTranContext supplies the remote user, the manual-commit and cache flags and server
     * overrides. mAutoTranContext supplies the transaction handle (packet 8) when mTranContext is
     * in manual commit.
     */
    private UserEnv mUserEnv;
    private RemoteTranContext mTranContext;
    private RemoteTranContext mAutoTranContext;
    
    // defaults to server security only
    private boolean mExclusiveAppSecurity = false;

    	/**
         * The BehaviorCom contains attributes that affect how the E1
         * server processes requests. Most values come from the
         * UserEnv, but some only come from the calling program.
         */
    private BehaviorCom mBehaviorCom;

    private String mFunctionName;
    private String mLibName;
    private String mModuleName;
    private DSInterface mAppDS;
    private SpecMap mSpecMap;

    /**
     * Message timeout passed to MsgHandler.executeCallObject. The constructor sets it from
     * JdeUtil's default.
     */
    private long timeout;
    /**
     * Wall-clock milliseconds set by the plug-in and remote paths. getExecuteTime returns -1 while
     * the end time is still 0.
     */
    private long startExecuteTime;
    private long endExecuteTime;
    private int currentState; //previous state constants (STATE_xxx)
    private int completionState; //previous completion constants (COMPLETE_xxx)


    /**
     * getRemoteEnv(HAP) sets hostname and port before connecting, so they show the attempted host
     * even after a failure. kernelPID is read from the built message.
     */
    private String hostname; 
    private int port; 
    private int kernelPID;
    /**
     * executeRequest resets this to null, and handleErrors or executeViaService fills it. The perf
     * monitor reads it for its extra-data text.
     */
    private CallObjectErrorList errors;

    /**
     * Action list of the last run. The plug-in path sets it to null, the service path takes it
     * from the response, and the remote path builds it from the reply message.
     */
    private CallObjectActionList cal = null;

    private CallObjectPropertyList propertyList;

    /**
     * Set from byte 5 of the reply error packet. constructLog shows it only once the state is
     * STATE_COMPLETE.
     */
    private boolean cacheInUse;
    /**
     * Set true when performOCMLookup replaced the OCM host with a transaction-context override.
     * While true, executeViaEnterpriseServer does not attempt failover.
     */
    private boolean serverRemapped;

    /**
     * Starts as "1252" and may be replaced by setCodePage. getRemoteEnv stores the EBCDIC-mapped
     * value back here, and canConnect and the audit packet use whatever this field holds.
     */
    private String codePage;

    /**
     * When xmlString is non-null, buildMsg appends both values to the library-name packet.
     * handleErrors replaces xmlString from the reply but keeps GUID.
     */
    private String GUID;
    private String xmlString;
    
    // type of business function, checked before mapping LOCAL
    private String type = null;
    
    // If runs not inside or controlled by scope, value is 0
    private int runScopeID = 0;

    // audit info for the call object
    private AuditInfo auditInfo = null;

	/**
	 * Static, so observers added by any caller hear about every remote run of every instance. The
	 * CallObject itself is the notification argument.
	 */
	private static Observable observers = new COObservable();

    public void setRunScopeID(int scopeID)
    {
	runScopeID = scopeID;
    }

    /**
     * Also called by handleErrors with the current GUID, so a reply's XML replaces the one that
     * was sent.
     */
    public void storeXMLString(String pGUID, String XMLString)
    {
	GUID = pGUID;
	xmlString = XMLString;
    }
    public String retrieveXMLString()
    {
	return xmlString;
    }
    /**
     * True for any non-null string, including an empty one. This decides whether buildMsg appends
     * "|GUID|xml" to the library name.
     */
    public boolean hasXMLString()
    {
	if (xmlString == null)
	    return false;
	else
	    return true;
    }

	/**
	 * Observers are called twice per remote run, at the start and in the finally block of
	 * execute(RemoteEnv,int), on the executing thread.
	 */
	public static void addObserver(Observer o)
	{
		observers.addObserver(o);
	}

	public static void deleteObserver(Observer o)
	{
		observers.deleteObserver(o);
	}

	/**
	 * Must run before any CallObject is constructed, because the constructor checks sOcm first. It
	 * replaces the OCM for every instance.
	 */
	public static void installOCM(OCMInterface ocm)
	{
		sOcm = ocm;
	}

   public static OCMInterface getOCM()
   {
      return sOcm;
   }

	/**
	  * Sends a message to all servers of the user environment to refresh
	  * their processing option cache.
	  */
	public static void sendProcOptRefreshMessage(UserEnv userEnv, String userName)
	{
	  // One timeout is shared by every server's send in the loop below.
	  long msgTimeout = JdeUtil.getDefaultTimeout();

	  if (sE1Logger.isDebug())
	  {
		sE1Logger.debug(LogUtils.SYS_JDBJ, "Start sending refresh PO message", null, null, null);
	  }

	  // With no user environment there is nothing to send, so the method returns after an optional
	  // debug line.
	  if (userEnv == null)
	  {
  	    if (sE1Logger.isDebug())
  	    {
		  StringBuffer rollItUp = new StringBuffer(75);
		  rollItUp.append("User ");
		  rollItUp.append(userName);
		  rollItUp.append(" has no userEnv, no need to send any PO refresh");
		  
		  sE1Logger.debug(LogUtils.SYS_JDBJ, rollItUp.toString(), null, null, null);
  	    }
    	return;
	  }

	  RemoteEnv remenvl[] = userEnv.getRemoteEnvs();

	  int len = remenvl.length;
	  
	  if (len == 0)
	  {
		if (sE1Logger.isDebug())
		{
      	  StringBuffer rollItUp = new StringBuffer(75);
		  rollItUp.append("User ");
		  rollItUp.append(userName);
		  rollItUp.append(" has no RemoteEnv, no need to send any PO refresh");
		  
		  sE1Logger.debug(LogUtils.SYS_JDBJ, rollItUp.toString(), null, null, null);
		}
		return;
	  }
      
      RemoteEnv remenv = null;
 	  
	  // Each non-null remote environment gets its own message, and null entries are skipped
	  // silently.
	  for (int i = 0; i < len; i++)
	  {
		remenv = remenvl[i]; 

		if (remenv != null)
		{
      	  if (sE1Logger.isDebug())	
          {
    	    StringBuffer rollItUp = new StringBuffer(286);
		    rollItUp.append("Send refresh PO message to host "); 
		    rollItUp.append(remenv.getHost());
		    rollItUp.append(" for user ");
		    rollItUp.append(userName);
		    
		    sE1Logger.debug(LogUtils.SYS_JDBJ, rollItUp.toString(), null, null, null);
          } 

		  // Send a refresh PO cache message to the server of this remenv
		  JdeMsg msg = new JdeMsg(remenv.getMsg(), JDEMSGREFRESHPOCACHE, 2, 0);
	
		  byte[] envHandle = remenv.getHandle(); // environment handler

		  // A server without an environment handle is skipped with a warning, and the loop moves
		  // on to the next server.
		  if (envHandle == null)
		  {
		    StringBuffer rollItUp = new StringBuffer(110);
		    rollItUp.append("CallObject.sendProcOptRefreshMessage(): ");
		    rollItUp.append("User ");
		    rollItUp.append(userName);
		    rollItUp.append(" envHandle is null, no need to send any PO refresh");
		    
		    sE1Logger.warn(LogUtils.SYS_JDBJ, rollItUp.toString(), null, null, null);
		    continue;
	      }

	      // The environment handle is the only data packet in this refresh message.
	      msg.addData(envHandle);
	
	      try
	      {
		    MsgHandler.sendCallObject(remenv, msg, msgTimeout);
	      }
	      catch (CallObjectSystemException e)
	      {
		    StringBuffer rollItUp = new StringBuffer(286);
		    rollItUp.append("CallObject.sendProcOptRefreshMessage(): ");
		    rollItUp.append("Exception occurs for PO refresh, User ");
		    rollItUp.append(userName);
		    rollItUp.append("Exception: ");
		    rollItUp.append(e.getMessage());
		    
		    // so we will continue to send to the other servers if any
		    sE1Logger.warn(LogUtils.SYS_JDBJ, rollItUp.toString(), null, null, e);
	      }
	  	}
      }
      
      // Trace message
      if (sE1Logger.isDebug())
      {
		sE1Logger.debug(LogUtils.SYS_JDBJ, "End sending refresh PO message", null, null, null);
	  }
	}



  /**
   * Checks sOcm before storing anything. When b is null, a BehaviorComImpl is built from the
   * transaction context's app name and the user name, so both transCntx and userEnv must then be
   * non-null.
   */
  public CallObject(UserEnv userEnv,
		  RemoteTranContext transCntx,
		  BehaviorCom b,
		  String functionName,
		  String libName,
		  String moduleName,
		  DSInterface ds,
		  RemoteTranContext autoTranContext)
  {
	if (sOcm == null)
	{
		throw errorLog(new JdeError("No OCM installed!!  Must install OCM with CallObject#installOCM(...) method."));
	}
    mUserEnv = userEnv;
    mTranContext = transCntx;
    mFunctionName = functionName;
    mLibName = libName;
    mModuleName = moduleName;
    mAppDS = ds;
    mAutoTranContext = autoTranContext;
    if (b == null)
    	mBehaviorCom = new BehaviorComImpl(mTranContext.getAppName(), mUserEnv.getUserName());
    else
		mBehaviorCom = b;
		
    // Default timeout and code page apply until setCodePage is called. getRemoteEnv may remap the
    // code page for HAP.PLATFORM_AS400 hosts.
    timeout = JdeUtil.getDefaultTimeout();
    codePage = "1252";
  }

  public CallObject(UserEnv userEnv,
		  RemoteTranContext transCntx,
		  String functionName,
		  String libName,
		  String moduleName,
		  DSInterface ds,
		  RemoteTranContext autoTranContext)
  {
    // The cast selects the eight-argument constructor, which builds a default BehaviorCom.
    this (userEnv, transCntx, (BehaviorCom)null, functionName, libName, moduleName, ds, autoTranContext);
  }


  /**
   * Called from buildMsg with the retry count current at that point. It creates the transaction,
   * fills contexts and params, and starts it with the joined error-list text.
   */
  private void startPerfMon(String host1, int port1, int kernelPID1, int retryCount1) {
    //PERFMON
    if(psPerf != null && !psPerf.isMasked(PERFMON_FILETERLEVEL))
    {
      pt = psPerf.newTransaction(2, PERFMON_PMU, PERFMON_FILETERLEVEL);
      params = pt.newParams();
      contexts = pt.newContexts();
      setPerfMonContexts(host1, port1, kernelPID1);    
      setPerfMonParams(retryCount1);
      pti = pt.start(params,contexts,getExtraData(getErrors()));
    }
  }

  /**
   * Called from executeRequest's finally block. It stops only when startPerfMon produced an
   * instance. The stop message is the text of a CallObjectSystemException built from
   * callobjErrCode, followed by "/" and the error-list text.
   */
  private void endPerfMon(String host1, int port1, int kernelPID1, int retryCount1) {
    //PERFMON
    if(psPerf != null && !psPerf.isMasked(PERFMON_FILETERLEVEL))
    {
      setPerfMonContexts(host1, port1, kernelPID1);    
      setPerfMonParams(retryCount1);
      if (null!=pti){
        CallObjectSystemException error = new CallObjectSystemException(callobjErrCode);
        pti.stop(1,params,contexts,error.getMessage()+"/"+
                 getExtraData(getErrors()));
      }
    }
  }

  /**
   * Builds the parameter string session/module/plug-in/mode. For example, an unknown session,
   * module M1 with no plug-in, and auto commit give "UNKNOWN SESSION ID/M1/NO BSFN PLUG IN/AUTO
   * COMMIT". The mode is MANUAL COMMIT if either transaction context is manual.
   */
  private void setPerfMonParams(int retryCount1) {
    String ls_params            = "";
    if(psPerf != null && !psPerf.isMasked(PERFMON_FILETERLEVEL) && null!=params)
    {
      String ls_sessionHndl       = null != getUserEnv() && null != getUserEnv().getSessionHandle() ? getUserEnv().getSessionHandle().toString() : "UNKNOWN SESSION ID";
      String ls_moduleName        = mModuleName;
      String ls_bsfname           = null != sBsfnPlugIns && null != (String)sBsfnPlugIns.get(mFunctionName) ? (String)sBsfnPlugIns.get(mFunctionName) : "NO BSFN PLUG IN";
      String ls_transMode         = (null != mAutoTranContext && true == mAutoTranContext.getManualCommit()) || (null != mTranContext && true == mTranContext.getManualCommit()) ? "MANUAL COMMIT" : "AUTO COMMIT";
      ls_params =  ls_sessionHndl + sp +
        ls_moduleName + sp + ls_bsfname + sp + ls_transMode;      
      params.setNumeric(PERFMON_PARAMID1,callobjErrCode);
      params.setNumeric(PERFMON_PARAMID2,bsfnDSFlattenTime);
      params.setNumeric(PERFMON_PARAMID3,bsfnDSInFlateTime);
      params.setNumeric(PERFMON_PARAMID4,bsfnPlugInTime);
      params.setNumeric(PERFMON_PARAMID5,serializedObjectTime);
      params.setNumeric(PERFMON_PARAMID6,retryCount1);
      params.setString(PERFMON_PARAMID7,ls_params);
    }
  }

  /**
   * Builds three contexts: app/extra/function/version, then host/port/user/environment/role, then
   * module/library/pid/thread name. For example, the second could read "hostA/6015/U1/E1/R1", with
   * fallback text for each null part.
   */
  private void setPerfMonContexts(String host1, int port1, int kernelPID1) {
    String ls_contextId1        = "";
    String ls_contextId2        = "";
    String ls_contextId3        = "";
    String ls_applicationName;
    String ls_version;
    String ls_bsfnVersion;
    String ls_usrid;
    String ls_envname;
    String ls_appExtra;

    if(psPerf != null && !psPerf.isMasked(PERFMON_FILETERLEVEL) && null!=contexts)
    {
      // Application name / extra / bsfn name / version
      ls_applicationName = null != getBehaviorCom() && null != getBehaviorCom().getAppName() ? getBehaviorCom().getAppName() : "UNKNOWN App Name";
      ls_appExtra = "";
      ls_bsfnVersion = null ==mFunctionName ? "UNKNOWN BSFN" : mFunctionName;
      ls_version = null != getBehaviorCom() && null != getBehaviorCom().getVersion() ? getBehaviorCom().getVersion() : "UNKNOWN VERSION";

      ls_contextId1 = ls_applicationName+sp+ls_appExtra+sp+ls_bsfnVersion+sp+ls_version+sp+"";

      // host / port / user / environment / role
      final String ls_host = null==host1 ? "UNKNOWN HOST" : host1;
      ls_usrid = null != getUserEnv() && null != getUserEnv().getUserName() ? getUserEnv().getUserName() : "UNKNOWN USER";
      ls_envname = null != getUserEnv() && null != getUserEnv().getEnvironmentName() ? getUserEnv().getEnvironmentName() : "UNKNOWN ENV";
      String ls_role = null != getUserEnv() && null != getUserEnv().getUserRole() ? getUserEnv().getUserRole() : "UNKNOWN ROLE";
      ls_contextId2 = ls_host+sp+port1+sp+ls_usrid+sp+ls_envname+sp+ls_role;

      // module / bsfn library / pid / Java thread name
      ls_applicationName = null==mLibName ? "UNKNOWN BSFN LIB NAME" : mLibName;
      ls_contextId3 = mModuleName+sp+ls_applicationName+sp+kernelPID1+sp+Thread.currentThread().getName();
      contexts.set(PERFMON_CONTEXTID1,ls_contextId1,PERFMON_CONTEXTID2,ls_contextId2,PERFMON_CONTEXTID3,ls_contextId3);
    }
  }


  /**
   * Joins the string form of each error with a leading "/". Two errors a and b give "/a/b", and a
   * null or empty list gives "".
   */
  private String getExtraData(CallObjectErrorList e1) {
    String extraData = "";
    if (null != e1){
      final int max = e1.length();
      for (int i =0;i < max; i++){
        Object scoe = e1.getItem(i);
        extraData = extraData+"/"+scoe.toString();
      }
    } else {
      extraData = "";
    }
    
    return extraData;
  }

  /**
   * Setting a non-null monitor turns on the perf calls in buildMsg and executeRequest, subject to
   * the filter level.
   */
  public void setPSPerf(com.peoplesoft.pt.e1.ppm.api.IPSPerf pspm){
    psPerf = pspm;
  }

  public com.peoplesoft.pt.e1.ppm.api.IPSPerf getPSPerf(){
    return psPerf;
  }

  public void setRetryCount(int retryCount1) {
    gi_retryCount = retryCount1;
  }

  public int getRetryCount() {
    return gi_retryCount;
  }

  public void setSerializedObjectTime(long time1) {
    serializedObjectTime = time1;
  }

  public long getSerializedObjectTime() {
    return serializedObjectTime;
  }

  // Set type of business function
  public void setBSFNtype(String type)
  {
    this.type = type;
  }

  /**
   * The given value is normalized through JdeUtil rather than stored as passed.
   */
  public void setCodePage(String cp)
  {
    codePage = JdeUtil.getCodePage(cp);
  }

  public String getCodePage()
  {
    return codePage;
  }

  public int getCurrentState()
  {
    return currentState;
  }

  public long getStartExecuteTime()
  {
    return startExecuteTime;
  }

  public long getEndExecuteTime()
  {
    return endExecuteTime;
  }

  public long getExecuteTime()
  {
    //Just returns a negative number if at time of call, endExecuteTime is zero
    if (endExecuteTime == 0)
      return -1;

    // For example, a start of 1000 and an end of 1250 give 250 ms.
    return endExecuteTime - startExecuteTime;
  }

  public String getCurrentStateString()
  {
    return getStateString(currentState);
  }
      
  public String getHostname()
  {
    // Returns an empty string before any remote lookup has set the host.
    return (hostname == null ? "" : hostname);
  }

  public int getPort()
  {
    return port;
  }

  public int getKernelPID()
  {
    return kernelPID;
  }

  /**
   * Get the BehaviorCom
   */
  public BehaviorCom getBehaviorCom()
  {
      return mBehaviorCom;
  }

	public String getFunctionName()
	{
		return mFunctionName;
	}

	public void setLibName(String libName)
	{
		mLibName = libName;
	}

	public void setModuleName(String moduleName)
	{
		mModuleName = moduleName;
	}

	public void setFunctionName(String functionName)
	{
		mFunctionName = functionName;
	}

	public UserEnv getUserEnv()
	{
		return mUserEnv;
	}

  /**
   * Get the AppDS. 
   */
  public DSInterface getAppDS()
  {
      return mAppDS;
  }

  /** Set the App DS
   */
  public void setAppDS(DSInterface AppDS)
  {
	   mAppDS = AppDS;
  }

	public RemoteTranContext getTranContext()
	{
		return mTranContext;
	}

	public void setExAppSecurity(boolean val)
	{
		mExclusiveAppSecurity = val;
	}

    public void setAuditInfo(AuditInfo auditInfo)
    {
        this.auditInfo = auditInfo;
    }

    public void setSpecMap(SpecMap specMap)
    {
        this.mSpecMap = specMap;
    }

    /**
     * A second registration for the same function name replaces the class name. Registration is
     * static, so it affects every later execute() in the process.
     */
    public static void registerPlugIn(String bsfnName, String className)
    {
        sBsfnPlugIns.put(bsfnName, className);
        if (sE1Logger.isDebug())
        	sE1Logger.debug(LogUtils.SYS_JDBJ, "CallObject: Registering BSFN plugin: " + bsfnName, null,null,null);
    }

    /**
     * Loads the registered class by name and instantiates it through its no-argument constructor
     * on every call. It calls initialize then execute, and returns an empty list for a null
     * result. This path does not change currentState or errors.
     */
    private CallObjectErrorList executeViaPlugin() throws CallObjectException
    {
        this.startExecuteTime = System.currentTimeMillis();
        this.cal = null;

        String plugClassName = (String) sBsfnPlugIns.get(mFunctionName);
        if (plugClassName == null)
        	throw new CallObjectException("A CallObject PlugIn for BSFN:[" + mFunctionName + "] does not exist");

        BSFNPlugIn bsfnPlugIn = null;
		try
		{
			Class plugClass = Class.forName(plugClassName);
			bsfnPlugIn = (BSFNPlugIn) plugClass.newInstance();
		}
		catch (Exception e)
		{
			// Any reflection failure, including a class that is not a BSFNPlugIn, is reported as
			// this one exception. The cause is not attached.
			throw this.errorLog(new CallObjectException("Unable to create an instance of the BSFN PlugIn [" + plugClassName + "]"));
		}

		if (sE1Logger.isDebug())
		{
	        StringBuffer rollItUp = new StringBuffer(60);
	        rollItUp.append("Executing: ");
	        rollItUp.append(mFunctionName);
	        rollItUp.append(" via BSFN plugin");
	        
	        sE1Logger.debug(LogUtils.SYS_JDBJ, rollItUp.toString(), null, null, null);
		}
        
        CallObjectErrorList coel = null;
        
        try
        {
	        bsfnPlugIn.initialize(this, mAppDS);
	        coel = bsfnPlugIn.execute();
        }
        catch (CallObjectException e)
        {
        	throw this.errorLog(e);
        }
        finally
        {
      	    // The finally block records the end time and plug-in duration even when the plug-in
      	    // throws.
      	    endExecuteTime = System.currentTimeMillis();
      	    bsfnPlugInTime = endExecuteTime - startExecuteTime;
        }
        
        if (coel == null)
	        coel = new CallObjectErrorList();
       
	    return coel;
    }

    /**
     * Sends module, function, data structure, environment, both transaction contexts, spec map,
     * audit info and scope id as one request. When errors come back, their descriptions are
     * fetched through an OCM-mapped remote environment, so a missing mapping then fails with a
     * CallObjectSystemException.
     */
    private CallObjectErrorList executeViaService(ICallObjectService service) throws CallObjectException
    {
        CallObjectRequest request = new CallObjectRequest(mModuleName,mFunctionName,mAppDS,mUserEnv,mTranContext,mAutoTranContext,getSpecMap(),auditInfo,runScopeID);
        CallObjectResponse response = service.execute(request);
        cal = response.getActionList();
        CallObjectErrorList el = response.getErrorList();
        
        if (el.length() > 0)
	        el.retrieveAlphaDescriptionAndGlossaryText(getRemoteEnv(performOCMLookup(mUserEnv, mModuleName)));
	        
        errors = el;
        return el;
    }

  /**
    * This method calls the BSFN using appropriate service.
    *
    * @return  <code>CallObjectErrorList</code> -- errors from a CallObject's
    *          action list. This call does not throw errors that are
    *          part of the CallObject action list.
    * @exception com.brivoza.system.kernel.CallObjectException
    */
    public CallObjectErrorList execute() throws CallObjectException
    {
    	if (sE1Logger.isApp())
	    	sE1Logger.app(LogUtils.SYS_JDBJ, "Object Called: " + mModuleName + "." + mFunctionName, null, null, null);

		// Local routing needs a session handle. The Java service is tried first, event rules
		// second, and a function configured local with neither implementation is an error.
		if (sLocalLogicControl.runLocal(mModuleName, mFunctionName))
	    {
	    	IUserSession userSession = mUserEnv == null ? null : mUserEnv.getSessionHandle();
			if (userSession == null)
			{
				StringBuffer rollItUp = new StringBuffer(175);
				rollItUp.append("User environment not correctly set-up to run local business logic");
				rollItUp.append(" | ModuleName: ");
				rollItUp.append(mModuleName);
				rollItUp.append(", Business Function Name: ");
				rollItUp.append(mFunctionName);

				String message = rollItUp.toString();
				sE1Logger.severe(LogUtils.SYS_JDBJ, message, null, null, null);
				throw new CallObjectException(message);
			}
    
	    	SpecMap specMap = getSpecMap();
	    	if (sJavaBsfnService.doesObjectExist(mModuleName, mFunctionName, specMap, userSession))
	    	{
	    		// With the Java service switched off, a found Java function does not run here;
	    		// control continues to the forced, plug-in and remote checks below.
	    		if (mUseJavaBsfnService)
	    		    return executeViaService(sJavaBsfnService);
	    	}
	        else
	        {
	        	// No Java implementation, fall back to event rules if they exist
	        	if (sEventRulesService.doesObjectExist(mModuleName, mFunctionName, specMap, userSession))
	        	{
		    		return executeViaService(sEventRulesService);
	        	}
	        	else
	        	{
		            String error = "business logic " + mModuleName + "." + mFunctionName +
		                           " configured to run local but no implementation found";
		            this.errorLog(error);
		            throw new CallObjectException(error);
	        	}
	        }
	    }

        // Reached when local routing declined or the Java service was switched off. Forcing the
        // Java service turns either case into an error rather than a remote call.
        if (mForceJavaBsfnService)
        {
        	String error = "The caller has forced the use of the Java business function service for " + mModuleName + "." + mFunctionName
        	 	+ ", but there is no entry in the local logic catalog";
        	throw new CallObjectException(error);
        }

        // Plug-ins are matched by function name only, and they take precedence over the remote
        // server.
        if (sBsfnPlugIns.containsKey(mFunctionName))
        	return executeViaPlugin();

	    return executeViaEnterpriseServer();
    }


    /**
     * This method calls the BSFN using an E1 Enterprise Server.
     *
     * @return  <code>CallObjectErrorList</code> -- errors from a CallObject's
     *          action list. This call does not throw errors that are
     *          part of the CallObject action list.
     * @exception com.brivoza.system.kernel.CallObjectException
     */
    private CallObjectErrorList executeViaEnterpriseServer() throws CallObjectException
    {
		// Makes at most MAX_TRIES attempts against the OCM host. For example, if the first attempt
		// fails with code 500, the second iteration frees the remote environment, backs off for a
		// clustered host, looks the host up again and retries. Codes 97, 98 and 1006 are rethrown
		// at once.
		if (sE1Logger.isDebug())
		{
	        StringBuffer rollItUp = new StringBuffer(130);
        	rollItUp.append("calling remote C BSFN: ");
	        rollItUp.append(" Module Name: ");
	        rollItUp.append(mModuleName);
	        rollItUp.append(", Business Function Name: ");
	        rollItUp.append(mFunctionName);
	        
	        sE1Logger.debug(LogUtils.SYS_JDBJ, rollItUp.toString(), null, null, null);
		}

        // retry loop, also used for clustering retry
        CallObjectErrorList e = null;
        boolean tryLocal = true;
        CallObjectException ex = null;
        HAP hap = null;
        boolean freeRemote = true;

        int tries = 0;
        setRetryCount(tries); //Sets the retry count for initialization of the Perfmon Object

        while (tryLocal && tries < MAX_TRIES)
        {
            // Only the second and later iterations reach here. If canRetry is false (manual commit
            // or cached transaction), error 1008 is thrown and the caught exception is dropped.
            if (tryLocal && (tries>0))
            {
                //an exception occurred
                if (!canRetry())
                {
                	//retry not allowed
                    throw this.errorLog(new CallObjectSystemException(1008));
                }
		else if (hap != null)
		{
		    //ONLY explicitly release remoteUser when exceptions occur
		    if (freeRemote)
		    {
			mUserEnv.freeRemoteEnv(hap);
		    }
		    else
		    {
			//Try to free the remote local in a more resilient way
			mUserEnv.freeRemoteEnvLocal(hap);
		    }
		}

                // if the host is clustered, then back off
                if (hap != null && hap.isClustered())
                {
			StringBuffer rollItUp = new StringBuffer(286);
        	        rollItUp.append("CallObject.executeViaEnterpriseServer(): ");
	        	rollItUp.append("CallObject failed, performing cluster retry");
	        	rollItUp.append(" | Business Function Name: ");
	        	rollItUp.append(mFunctionName);
	        	rollItUp.append(", Host: ");
	        	rollItUp.append(hap.getHost());
	        
	        	sE1Logger.warn(LogUtils.SYS_JDBJ, rollItUp.toString(), null, null, null);
			
			try
			{
                            Thread.sleep(CLUSTER_RETRY_INTERVAL);
			}
			catch (InterruptedException ie)
			{
				StringBuffer rollItUp2 = new StringBuffer(170);
        	        	rollItUp2.append("CallObject.executeViaEnterpriseServer(): ");
	        	        rollItUp2.append("CallObject Cluster Retry Error: ");
	        	        rollItUp2.append(" | Business Function Name: ");
	        	        rollItUp2.append(mFunctionName);
	        	        rollItUp2.append(", Host: ");
	        	        rollItUp2.append(hap.getHost());
	        
	        	        sE1Logger.severe(LogUtils.SYS_JDBJ, rollItUp2.toString(), null, null, ie);
			}
                }
                else
                {
			if (sE1Logger.isDebug())
		        {
	        	  StringBuffer rollItUp = new StringBuffer(150);
        	  	  rollItUp.append("CallObject failed, performing automatic retry");
	        	  rollItUp.append(" | Business Function Name: ");
	        	  rollItUp.append(mFunctionName);
	        	  rollItUp.append(", Host: ");
	        	  rollItUp.append(hap.getHost());  
	        
	        	  sE1Logger.debug(LogUtils.SYS_JDBJ, rollItUp.toString(), null, null, null);
		        }
                }
            }

            // Lookup failures are outside the try block, so they propagate at once without a
            // retry. A fresh lookup each time picks up any server override.
            hap = this.performOCMLookup(mUserEnv, mModuleName);
            try
            {
                e = this.execute(hap, tries);
                tryLocal = false; // set the condition to false so we break out of the loop
            }
            catch (CallObjectSystemException cose)
            {
                ex = cose;
                int errorCode = cose.getErrorCode();

                // do NOT retry on these errors
                if ((errorCode == 97) ||
			(errorCode == 98) ||
			(errorCode == 1006))
                {
                    throw cose;
                }
                else if ((errorCode == 1015) ||
			     (errorCode == 1002) ||
			     (errorCode == 1017))
                {
			// After these codes the remote environment is released with freeRemoteEnvLocal instead
			// of freeRemoteEnv on the next iteration.
			freeRemote = false;
                }
            }
            catch (CallObjectException coe)
            {
                ex = coe;
            }

            //increment tries
            ++tries;
        }

	// Records the number of attempts made: 1 on a first-try success, 2 when both failed.
	setRetryCount(tries);
        if (tryLocal && (tries == MAX_TRIES))
        {
		//cluster retry failed so add a note
		if (hap.isClustered() )
		{
            		StringBuffer rollItUp = new StringBuffer(100);
        	        rollItUp.append("Call Object cluster retry failed:");
	        	rollItUp.append(mFunctionName);
	        	rollItUp.append(hap.getHost());
	        
	        	sE1Logger.warn(LogUtils.SYS_JDBJ, rollItUp.toString(), null, null, null);
		}

		//Is the server really alive? If so, report that retries are exhausted.
		boolean rc = canConnect(hap);
	    // Both attempts failed. If the primary still accepts a connection, error 1009 is thrown;
	    // only an unreachable primary goes on to failover.
	    if (rc)
	    {
	        throw this.errorLog(new CallObjectSystemException(1009));
	    }
        }

        //Failover code 
        if (tryLocal &&
	    (serverRemapped == false) &&
	    !hap.isClustered())
         {
             //server has not been previously remapped

             //reset retry count
             setRetryCount(0);
 
             //Make sure we have a secondary server defined for the failed server
             HAP secondaryHAP = performSecondaryMapping(mUserEnv, mModuleName);
             // performSecondaryMapping has already written the override into the transaction
             // context, so the recursive execute() below resolves to the secondary host. That
             // lookup also sets serverRemapped, which stops a second failover.
             if (secondaryHAP != null)
             {
                 //Secondary Server is defined for this Server
                 if (sE1Logger.isApp())
        	 	{
  	                 StringBuffer rollItUp = new StringBuffer(170);
        	         rollItUp.append("Performing failover...  Primary server: ");
        	         rollItUp.append(hap.getHost());
        	         rollItUp.append(" not responding. Attempting to connect to secondary server: ");
        	         rollItUp.append(secondaryHAP.getHost());
        	         
        	         sE1Logger.app(LogUtils.SYS_JDBJ, rollItUp.toString(), null, null, null);
        	 	}
                 
                 boolean connect = canConnect(secondaryHAP);
                 if (connect)
                 {
                     if (canRetry())
                     {
                         this.errorLog("Failover successful: BSFNs have been remapped from " + hap.getHost() + " to " + 
                             secondaryHAP.getHost() );
                         //return the results of the execute on the backup server
                         return this.execute(); 
                     }
                     throw this.errorLog(new CallObjectSystemException(1005));
                 }
                 throw this.errorLog(new CallObjectSystemException(1007));
             }
             else
             {
               if (sE1Logger.isDebug())
               {
	               StringBuffer rollItUp = new StringBuffer(110);
        	         rollItUp.append("No secondary server defined. An error will be thrown");
        	         
        		     sE1Logger.debug(LogUtils.SYS_JDBJ, rollItUp.toString(), null, null, null);
               }
             }
         }

        // tryLocal is still true only when every attempt failed, so ex holds the last caught
        // exception.
        if (tryLocal)
        {
            //if still in here, then we need to throw the exception we caught
            throw ex;
        }

        return e;
    }

    /**
     * Opens an environment to the HAP's host and port with the current code page. Any
     * CallObjectException counts as unreachable, and its code is stored in callobjErrCode.
     */
    private boolean canConnect(HAP h)
    {
        if (sE1Logger.isDebug())
        {
	        StringBuffer rollItUp = new StringBuffer(70);
	        rollItUp.append("Server Check: Checking if server ");
	        rollItUp.append(h.getHost());
	        rollItUp.append(" is OK.");
	        
	        sE1Logger.debug(LogUtils.SYS_JDBJ, rollItUp.toString(), null, null, null);
        }
	    
        try
        {
            mUserEnv.getRemoteEnv(h.getHost(), h.getPort(), codePage);
        }
        catch (CallObjectException e)
        {
            //Now set the error code -- this error code may have been set prior to connectivity check
            callobjErrCode = e.getErrorCode();

            if (sE1Logger.isDebug())
	        {
		        StringBuffer rollItUp = new StringBuffer(75);
		        rollItUp.append("Server Check: Server ");
		        rollItUp.append(h.getHost());
		        rollItUp.append(" is NOT OK!!");
		        
		        sE1Logger.debug(LogUtils.SYS_JDBJ, rollItUp.toString(), null, null, null);
	        }
            return false;
        }

        if (sE1Logger.isDebug())
        {
        	StringBuffer rollItUp = new StringBuffer(70);
 	        rollItUp.append("Server Check: Server ");
	        rollItUp.append(h.getHost());
	        rollItUp.append(" is OK.");
	        
	        sE1Logger.debug(LogUtils.SYS_JDBJ, rollItUp.toString(), null, null, null);
        }

        return true;
    }

    /**
     * Retrying is refused in manual commit, and after any reply has set the transaction's cache
     * flag through handleErrors.
     */
    private boolean canRetry()
    {
        return !mTranContext.getManualCommit() && !mTranContext.hasCache();
    }

    /**
     * Execute the CallObject on a remote enterprise server.
     *
     * @param   hap <code>HAP</code> the host location to execute CallObject.
     * @return  <code>CallObjectErrorList</code>
     * @exception com.brivoza.system.kernel.CallObjectException
     */
    public CallObjectErrorList execute(HAP hap) throws CallObjectException
    {
    	// Runs once against the given host, with no retry, failover or OCM lookup, and a retry
    	// count of 0.
    	return this.execute(hap, 0);
    }

    /**
     * Execute the CallObject on a remote enterprise server.
     *
     * @param   hap <code>HAP</code> the host location to execute CallObject.
     * @return  <code>CallObjectErrorList</code>
     * @exception com.brivoza.system.kernel.CallObjectException
     */
    private CallObjectErrorList execute(HAP hap, int retryCount) throws CallObjectException
    {
	    // Only CallObjectSystemException updates the states here. The plain CallObjectException
	    // thrown for a LOCAL mapping passes through and leaves currentState at
	    // STATE_GET_REMOVE_ENV.
	    RemoteEnv remenv = null;

	    try
	    {
                currentState = STATE_GET_REMOVE_ENV;
                remenv = this.getRemoteEnv(hap);
	    }
	    catch (CallObjectSystemException syserror)
	    {
            callobjErrCode = syserror.getErrorCode();
    		completionState = COMPLETE_ENV_ERR;
    		currentState = STATE_COMPLETE;
    		
            StringBuffer rollItUp = new StringBuffer();
            rollItUp.append("execute of [");
            rollItUp.append(mFunctionName);
            rollItUp.append("] failed! Unable to obtain an environment on ");
            rollItUp.append(hap.getHost());
            rollItUp.append(":");
            rollItUp.append(hap.getPort());
            
	    	this.errorLog(rollItUp.toString());
	        throw syserror;
	    }

	    return this.execute(remenv, retryCount);
    }

    /**
     * Rejects a host named LOCAL in any letter case with code 99. It then optionally maps the code
     * page for HAP.PLATFORM_AS400 hosts and asks the user environment for the remote environment.
     */
    private RemoteEnv getRemoteEnv(HAP h) throws CallObjectException
    {
        hostname = h.getHost();
        port = h.getPort();

	if (hostname.equalsIgnoreCase("LOCAL"))
	{
	// Notify user of a configuration issue
	    String errorMsg = "CallObject.getRemoteEnv(): The function '" +
		mFunctionName + "' in module '" + mModuleName +
		"' is configured " +
		"to run LOCAL.  LOCAL is not supported.";
	    this.errorLog(errorMsg);
	    this.errorLog("CallObject.getRemoteEnv(): Change OCM setting to run module '" +
			mModuleName + "' on a server");
	    callobjErrCode = 99;
	    throw new CallObjectException(errorMsg);
	}

		boolean useCodePage = true;
        String value = "TRUE";
        // Mapping is on when the property, trimmed, is "TRUE" in any case or "1", and the default
        // is "TRUE". For example, " true " keeps it on, while "0" or "yes" turns it off.
        value = JdeProperty.getProperty("JDENET", "codePagePerf", value);

		if (value.trim().toUpperCase().equals("TRUE") || value.trim().equals("1"))
			useCodePage = true;
		else
			useCodePage = false;

		// For a remote AS400 server, map the ASCII code page to EBCDIC.
		// This is based on the platform of the remote server in the
		// OCM mapping.
		if ((h.getPlatform() == HAP.PLATFORM_AS400) && useCodePage)
		{
            codePage = JdeUtil.mapASCIItoEBCDICCodePage(codePage);
		}

        return mUserEnv.getRemoteEnv(h, codePage);
    }

    /**
     * Brackets executeRequest with observer notifications and timing. The finally block always
     * marks the state complete and records a stats event, whose error code stays 0 unless a system
     * exception occurred.
     */
    private CallObjectErrorList execute(RemoteEnv remenv, int retryCount) throws CallObjectException
    {
        CallObjectErrorList e;
        int errCode = 0;

		if (sE1Logger.isDebug())
		{
      	 StringBuffer rollItUp = new StringBuffer(130);
      	 rollItUp.append("Execute Business Function:");
		 rollItUp.append(this.mFunctionName);
		 rollItUp.append(", Host: ");
		 rollItUp.append(remenv.getHost());
		 rollItUp.append(":");
		 rollItUp.append(remenv.getPort());
		 
		 sE1Logger.debug(LogUtils.SYS_JDBJ, rollItUp.toString(), null, null, null);
		}

		observers.notifyObservers(this); // tells observers exec is starting
	   
	    this.startExecuteTime = System.currentTimeMillis();
	    try
	    {
	       e = executeRequest(this.mFunctionName,
				       this.mLibName,
				       this.mModuleName,
				       this.mAppDS,
				       remenv,
				       retryCount );
	       if (e.length() > 0)
	       {
	            completionState = COMPLETE_APP_ERR; //indicate Complete with Error
	       }
	       else
	       {
		   completionState = COMPLETE_NO_ERR; //indicate executed without error
	       }
	    }
	    catch (CallObjectSystemException cose)
	    {
		    // A non-system CallObjectException skips this catch, so completionState keeps its
		    // earlier value while currentState still becomes complete.
		    completionState = COMPLETE_SYS_ERR; //indicate Complete with Error
            errCode = cose.getErrorCode();
	    	callobjErrCode = errCode;
			throw cose;
	    }
	    finally
	    {
                currentState = STATE_COMPLETE;

		this.endExecuteTime = System.currentTimeMillis();
		long totalTime = this.endExecuteTime - this.startExecuteTime;

		if (sE1Logger.isDebug())      // Trace message
		{
            StringBuffer rollItUp = new StringBuffer(100);
            rollItUp.append("Complete in ");
            rollItUp.append(totalTime);
            rollItUp.append("ms. Business Function: ");
            rollItUp.append(this.mFunctionName);
            
            sE1Logger.debug(LogUtils.SYS_JDBJ, rollItUp.toString(), null, null, null);
		}

		CallObjectEvent event = new CallObjectEvent(
						remenv.getHost(),
						remenv.getPort(),
						this.mFunctionName,
						totalTime,
						errCode);

		CallObjectStatsManager
		    .getManager()
		    .update(event);

		observers.notifyObservers(this);
	    }

	    return e;
    }


    /**
     * Builds the message, which also starts perf monitoring. It then sends the message and waits,
     * inflates packet 0 into ds, and builds the action list, property list and error list from the
     * reply. endPerfMon in the finally block covers every step after the message is built.
     */
    private CallObjectErrorList executeRequest(String functionName, 
                                               String libName,
                                               String moduleName, 
                                               DSInterface ds, 
                                               RemoteEnv remenv, int retryCount1)
        	throws CallObjectException
	{
        String host = remenv.getHost();
        int port = remenv.getPort();

		currentState = STATE_PREPROCESS;

		errors = null;
	
		final JdeMsg msg = buildMsg(remenv, functionName, libName, ds);
		kernelPID = msg.getKernelPID();
	
        //PerfMon
        try
        {
            currentState = STATE_EXECUTING;

            try
            {
                MsgHandler.executeCallObject(remenv, msg, timeout);
            }
            catch (CallObjectSystemException cose)
            {
            	throw this.errorLog(cose, functionName);
            }
	
    	    currentState = STATE_POSTPROCESS;

    	    // Get the record body 
    	    JdeDataPacket body = (JdeDataPacket) msg.getPacket(DATA_PKT);
    	    String encoding = "UTF-16LE";
    	    if (sE1Logger.isDebug())
	        {
      	          StringBuffer rollItUp = new StringBuffer(70);
      	 	  rollItUp.append("CallObject inflating: Encoding ");
		  rollItUp.append(encoding);
		  
		  sE1Logger.debug(LogUtils.SYS_JDBJ, rollItUp.toString(), null, null, null);
	        }
    	    // The reply body is read as UTF-16LE, matching the flatten encoding used in buildMsg.
    	    JdeNetInputStream iisu = new JdeNetInputStream(body.getData(),encoding);                // Unicode Input Stream
    	    
            // Inflate the DataStructure
    	    try
    	    {
                long startTime = System.currentTimeMillis();
    	            ds.inflate(iisu);
                bsfnDSInFlateTime = System.currentTimeMillis() - startTime;
    	    }
    	    catch (Exception e)
    	    {
	        StringBuffer rollItUp = new StringBuffer(286);
      	 	rollItUp.append("CallObject.executeRequest(): trying appDS.inflate");
      	 	rollItUp.append("Unable to inflate data-struture for BSFN.");
      	 	rollItUp.append(" | Business Function Name: ");
      	 	rollItUp.append(" | Business Function Name: ");
      	 	rollItUp.append(", DLL: ");
		rollItUp.append(libName);
      	 	rollItUp.append(", Module Name: ");
		rollItUp.append(moduleName);
      	 	rollItUp.append(", BSFN data structure: ");
		rollItUp.append(ds.toString());
      	 	rollItUp.append(", Host: ");
		rollItUp.append(remenv.getHost());
      	 	rollItUp.append(", User: ");
		rollItUp.append(this.mUserEnv.getUserName());
      	 	rollItUp.append(", Environment: ");
		rollItUp.append(this.mUserEnv.getEnvironmentName());	
		
	        sE1Logger.severe(LogUtils.SYS_JDBJ, rollItUp.toString(), null, null, e);
		
    	        throw this.errorLog(
                    new CallObjectException(
                        e, "Unable to inflate data-struture for BSFN:"+functionName));
    	    }

	        try
	        {
	            cal = new JdeNetCallObjectActionList(msg);
	            propertyList = new CallObjectPropertyList(msg, cal.length());
	            // The count passed on is actions plus properties plus 2. For example, 3 actions
	            // and 1 property give 6.
	            errors = handleErrors(cal.length() + propertyList.numOfElement + 2,
				  remenv,
				  msg);
	        }
	        catch (CallObjectException coe)
	        {
	            errorLog("CallObject.executeRequest(): Problem executing function [" +
			functionName + "] lib [" + libName + "] " + coe.getMessage());
		        throw coe;
	        }
        } finally {
            this.endPerfMon(host, port, kernelPID, retryCount1);
        }
        return errors;

    }

    private CallObjectErrorList getErrors()
    {
        return errors;
    }

   /**
    * Get the List of Actions performed, in order.
    */
   public List getActions()
   {
      // Null before any run and after the plug-in path, which clears the action list.
      if(cal == null)
      {
      	return null;
      }

      return cal.getActions();
   }

   /**
    *  Set the List of Actions performed, in order.
    */
   public void setActions(CallObjectActionList coal)
   {
      this.cal = coal;
   }

    public PropertyItem[] getPropertyItems()
    {
	// Returns null rather than an empty array when there are no properties.
	if (propertyList == null || propertyList.length() == 0)
	    return null;

	return (PropertyItem[])propertyList.propertyItems.toArray(new PropertyItem[0]);
    }

    /**
     * Records primary-to-secondary in the transaction context only when a secondary exists, so
     * later lookups through performOCMLookup return the secondary host. It returns null when none
     * is defined.
     */
    private HAP performSecondaryMapping(UserEnv userEnv, String moduleName)
    {
        HAP primaryHAP = sOcm.getHAP(userEnv, OBJECT_TYPE , moduleName);
        HAP backupHAP = sOcm.getSecondaryHAP(userEnv, OBJECT_TYPE , moduleName);
        if (backupHAP != null)
        {
            mTranContext.overrideServer(primaryHAP.getHost(), backupHAP.getHost());
        }
        return backupHAP;
    }

	/**
	 * The web-development localhost check runs before the null check. An unmapped module gives
	 * 1014. For example, OCM "srvA" port 6015 with an override "srvB" yields a new HAP for srvB on
	 * 6015 and sets serverRemapped.
	 */
	private HAP performOCMLookup(UserEnv userEnv, String moduleName) throws CallObjectSystemException
    {
        HAP hap = sOcm.getHAP(userEnv, OBJECT_TYPE , moduleName);

        if (WEB_DEVELOPMENT_SETUP && hap != null && "localhost".equals(hap.getHost()) && !CallObject.CLIENT_SERVER.equals(type))
        {
        	//Service cannot be mapped LOCAL
        	throw new CallObjectSystemException(1009,
			"ModuleName: " + moduleName + " is of Type: " + type +
			" which cannot be mapped LOCAL");        	
        }

    	if (hap == null)
    	{
    		throw new CallObjectSystemException(
			1014,
			"ModuleName: " + moduleName);
    	}

        String overrideHost = mTranContext.overrideServerFor(hap.getHost());
        if (overrideHost != null)
        {
            serverRemapped = true;

            if (sE1Logger.isDebug())
	        {
        	  StringBuffer rollItUp = new StringBuffer(100);
        	  rollItUp.append("Server override exists, mapping [");
		  rollItUp.append(hap.getHost());
		  rollItUp.append("] to [");
		  rollItUp.append(overrideHost);
		  rollItUp.append("]");
		  
		  sE1Logger.debug(LogUtils.SYS_JDBJ, rollItUp.toString(), null, null, null);
	        }

            hap = new HAP(overrideHost, hap.getPort());
        }

        return hap;
    }

    /**
     * Builds the request packets in a fixed order, which the numbered comments below follow. Null
     * environment or user handles stop the build with a CallObjectException before anything is
     * sent.
     */
    private JdeMsg buildMsg(RemoteEnv remenv, String functionName, String libName, DSInterface ds
			    ) throws CallObjectException
    {
        RemoteUser ruser = mTranContext.getRemoteUser(remenv); // remote user object - passed in

        final JdeMsg msg = new JdeMsg(remenv.getMsg(), 
				      	  CALLOBJECT, 
				      	  2, 0);

       // Pkt #0 - env handle
       byte[] envHandle = ruser.getEnv().getHandle(); // environment handler

       if (envHandle == null)
       {
	    throw this.errorLog(
            new CallObjectException(
                "Remote environment handle is null for calling  "+functionName));
       }

       msg.addData(envHandle);
        
       // Pkt #1 - current user handle of this transaction
       byte[] usrHandle = ruser.getHandle(); // user handler (must come from the getHandler() method of RemoteUser)

       if (usrHandle == null)
       {
	    throw this.errorLog(
            new CallObjectException(
            	"Remote user handle is null for calling " +
                functionName));
       }

       msg.addData(usrHandle);

       // Pkt #2 - scope ID and PerfMon correlator
       int scopeLength = 0;
       byte[] scope = null;
       
       //PERFMON START
       if(psPerf != null && !psPerf.isMasked(PERFMON_FILETERLEVEL))
       {
			String perfMonID = null;
			// Monitoring starts while the message is built, so its start time includes packet
			// construction.
			startPerfMon(remenv.getHost(), remenv.getPort(), msg.getKernelPID(),getRetryCount());
			//Pass perfMonID to use for after callObject end call.
			if(psPerf != null && null != psPerf.getAgent()){
			  com.peoplesoft.pt.e1.ppm.agent.Correlator c = psPerf.getAgent().getCurrentCorrelator();
			  if (null!=c){
			    perfMonID = c.toString();
          psPerf.setCorrelator(perfMonID,PERFMON_FILETERLEVEL,ruser.remoteEnv.userName);
			  } 
			  if(null != perfMonID)
			  {
				  if (sE1Logger.isDebug())	
				  {
      	   			   StringBuffer rollItUp = new StringBuffer(100);
      	   			   rollItUp.append("Sending PerfMon Correlator String ["); 
				   rollItUp.append(perfMonID);
				   rollItUp.append("]");
				   
				   sE1Logger.debug(LogUtils.SYS_JDBJ, rollItUp.toString(), null, null, null);
					}
				  // A correlator that fails to encode is only logged. scope then stays null and
				  // packet 2 carries the flag and scope id alone.
				  JdeNetOutputStream ids_tmp = null;
				  try
				  {
					  ids_tmp = new JdeNetOutputStream();
					  ids_tmp.setByteOrder(0);
					  String encoding = "UTF-16LE";
					  ids_tmp.setEncoding(encoding);
					  ids_tmp.writeString(perfMonID);
					  scope = ids_tmp.getBytes();
					  scopeLength = scope.length;
				  }
				  catch (Exception e)
				  {
					  StringBuffer rollItUp = new StringBuffer(286);
      	 			  rollItUp.append("CallObject.buildMsg(): ");
      	 			  rollItUp.append("Problem with append PerfMon String, Exception: ");
		              rollItUp.append(e.getMessage());
                      rollItUp.append(" | Business Function Name: ");
	          		  rollItUp.append(functionName);
	          		  rollItUp.append(", DLL: ");
					  rollItUp.append(libName);
                      rollItUp.append(", BSFN data structure: ");
					  rollItUp.append(ds.toString());
                      rollItUp.append(", Host: ");
					  rollItUp.append(remenv.getHost());
                      rollItUp.append(", User: ");
					  rollItUp.append(mUserEnv.getUserName());
                      rollItUp.append(", Environment: ");
					  rollItUp.append(mUserEnv.getEnvironmentName());	
		
	        		  sE1Logger.severe(LogUtils.SYS_JDBJ, rollItUp.toString(), null, null, e);
				  }
			  } 
			} 
       }
       // Packet 2 layout is a flag byte of 1, four bytes of runScopeID, then the optional
       // correlator bytes. With no correlator it is 5 bytes; a 20-byte correlator makes it 25.
       byte[] single = new byte[1+4+scopeLength];
       single[0] = (byte) 1;

       try
       {
	       JdeNetOutputStream ids2 = new JdeNetOutputStream();
	       ids2.setByteOrder(0);
	       ids2.writeInt(runScopeID);
	       byte[] decID = ids2.getBytes();
	       System.arraycopy(decID,0,single,1,4);
       }
       catch (Exception e)
       {
	  StringBuffer rollItUp = new StringBuffer(286);
	  rollItUp.append("CallObject.buildMsg(): ");
	  rollItUp.append("Problem with append scope ID ");
	  rollItUp.append(" | Business Function Name: ");
	  rollItUp.append(functionName);
	  rollItUp.append(", DLL: ");
	  rollItUp.append(libName);
	  rollItUp.append(", BSFN data structure: ");
	  rollItUp.append(ds.toString());
	  rollItUp.append(", Host: ");
	  rollItUp.append(remenv.getHost());
	  rollItUp.append(", User: ");
	  rollItUp.append(mUserEnv.getUserName());
	  rollItUp.append(", Environment: ");
	  rollItUp.append(mUserEnv.getEnvironmentName());
	  
	  sE1Logger.severe(LogUtils.SYS_JDBJ, rollItUp.toString(), null, null, e);
       }
       if (null != scope)
       {
          System.arraycopy(scope,0,single,1+4,scopeLength);
       }  
       
       
       msg.addData(single);
       
       // Pkt #3 - behavior com
       byte[] bhcom = createBehaviorCom(mTranContext);

       msg.addData(bhcom);
    
       // Pkt #4 - Bsfn Format String
       final String parseStr = ds.getFormatString();
       msg.addUnicodeData(parseStr);
    
       // Pkt #5 - flattened data structure
       try
       {
            String encoding = "UTF-16LE";
    	    if (sE1Logger.isDebug())
	        {
      	      StringBuffer rollItUp = new StringBuffer(70);
      	 	  rollItUp.append("CallObject flattening: Encoding ");
		  	  rollItUp.append(encoding);
		  
			   sE1Logger.debug(LogUtils.SYS_JDBJ, rollItUp.toString(), null, null, null);
	        }
    
            final JdeNetOutputStream ids3 = new JdeNetOutputStream();
            ids3.setEncoding(encoding);
	    long startTime = System.currentTimeMillis();
            ds.flatten(ids3);
	    bsfnDSFlattenTime = System.currentTimeMillis() - startTime;

            byte[] bytes3 = ids3.getBytes();

            // A size mismatch between the format string and the flattened bytes is only logged,
            // and the bytes are still sent.
            int o_s = DSFoundation.sizeOfStruct(parseStr);

	    if (o_s != bytes3.length)
	    {
	        errorLog(
                "The format string:["+parseStr+"] is " +o_s+" bytes," +
                " but "+bytes3.length+" was written");
	    }

            msg.addData(bytes3);
        }

        catch (Exception e)
        {
            StringBuffer rollItUp = new StringBuffer(286);
      	 	rollItUp.append("CallObject.buildMsg(): ");
      	 	rollItUp.append("Problem with data-structure flatten: ");
      	 	rollItUp.append(" | Business Function Name: ");
	  		rollItUp.append(functionName);
	  		rollItUp.append(", DLL: ");
			rollItUp.append(libName);
      	 	rollItUp.append(", BSFN data structure: ");
			rollItUp.append(ds.toString());
      	 	rollItUp.append(", Host: ");
			rollItUp.append(remenv.getHost());
      	 	rollItUp.append(", User: ");
			rollItUp.append(this.mUserEnv.getUserName());
      	 	rollItUp.append(", Environment: ");
			rollItUp.append(this.mUserEnv.getEnvironmentName());	
		
      	    sE1Logger.severe(LogUtils.SYS_JDBJ, rollItUp.toString(), null, null, e);

            throw this.errorLog(
                new CallObjectException(
                    e, "Problem with data-structure flatten: "+e.getMessage()));
        }
       
       // Pkt #6 - Bsfn Name
       msg.addUnicodeData(functionName);
    
       // Pkt #7 - Library Name
       StringBuffer libWithXMLstring = new StringBuffer();
       // With an XML string present the packet reads library|GUID|xml, for example "LIB1|g1|<a/>".
       // Otherwise it is just the library name.
       libWithXMLstring.append(libName);
       
       // Append GUID and XML string when present
       if (hasXMLString())
       {
	   libWithXMLstring.append("|");
	   libWithXMLstring.append(GUID);
	   libWithXMLstring.append("|");
	   libWithXMLstring.append(retrieveXMLString());
       }
       msg.addUnicodeData(libWithXMLstring.toString());
    
       // Pkt #8 - Transaction Handle
       // Depending on transactional mode, get reference to the correct remote user object
       
       byte[] targetHandle;

       // In manual commit the handle comes from the auto transaction context's remote user for
       // this environment, so mAutoTranContext must be non-null. Otherwise it reuses the packet 1
       // user handle.
       if (mTranContext.getManualCommit())
       {
           targetHandle = mAutoTranContext.getRemoteUser(remenv).getHandle();
       }
       else
       {
           targetHandle = usrHandle;
       }
       
       msg.addData(targetHandle);

       // Pkt #9 - (bool) exclusive app security
       if (this.mExclusiveAppSecurity)
       {
	    msg.addData(EXCLUSIVE_APP_SECURITY_YES);
       }
       else
       {
	    msg.addData(EXCLUSIVE_APP_SECURITY_NO);
       }

       // Pkt #10 - External API
       byte[] extApi = createXAPIFromBehaviorCom();
       msg.addData(extApi);
    
       // AuditInfo DataStructure
       if (auditInfo != null)
       {
                msg.addUnicodeData(AuditInfo.getFormatString());
            try
            {
                msg.addData(JdeNetUtil.createAuditInfoPacket(functionName, auditInfo, codePage));
            }
            catch (Exception e)
            {
                throw this.errorLog(
		new CallObjectException(e, "Error flattening AuditInfo packet"));
            }
       }
       else
       {
            msg.addUnicodeData("DUMMYAUDITINFO"); //add dummy format string to defer to 'old' logic
            msg.addUnicodeData("DUMMYAUDITINFO");
       }

	   // Two trailing single-byte packets follow audit info: 0 for session info and 1 for Java
	   // logging.
	   msg.addData((byte) 0); //byte for no session info
	
	   //assume all logged through Java
	   msg.addData((byte) 1); //byte for logging through JAVA
       
       return msg;

    }

    /**
     * Handle the error packet returned with the request. System errors
     * are thrown; other errors are returned in the error list.
     */
    private CallObjectErrorList handleErrors(int count,
					     RemoteEnv re,
					     JdeMsg msg) throws CallObjectSystemException , com.brivoza.system.kernel.CallObjectException
    {
	// error packet: int errcode, optionally followed by a success flag,
	// a cache-in-use flag and an XML string
	byte[] errcode_bytes = ((JdeDataPacket) msg.getPacket(ERR_PKT)).getData();
	// The first four bytes hold the error code. Optional bytes follow: byte 4 is a success flag
	// that must be 1, byte 5 is a cache flag, and bytes 6 up to but not including the last are
	// UTF-8 XML.
	int errcode = JdeNetUtil.getInt(errcode_bytes);

	boolean bSuccess = true;
	byte bOptions = 0;
	if (errcode_bytes.length > 4) //i.e. more than just errcode - we were sent more info
	{
	   bOptions = errcode_bytes[4];
	   bSuccess = (bOptions == 1);
	   if (!bSuccess)
	   {
	   throw new CallObjectSystemException(1006);
	   }
	   
	   if (errcode_bytes.length > 5)
	   {
	   byte bCacheInUse = errcode_bytes[5];
	   // Any nonzero byte sets the flag, and setting the transaction cache flag makes canRetry
	   // refuse later retries in that transaction.
	   cacheInUse = (bCacheInUse == 0 ?  false :  true);
	   if (cacheInUse)
	      mTranContext.setCacheFlag();
	   }
	   
	   if (errcode_bytes.length > 6)
	   {
	      String sXMLstring;
	      // For a 10-byte packet, 3 bytes (indexes 6 to 8) are decoded. For exactly 7 bytes, the
	      // stored XML string is empty.
	      byte[] bXMLbytes = new byte[errcode_bytes.length-7];
	      System.arraycopy(errcode_bytes,6,bXMLbytes,0,errcode_bytes.length-7);
	      try
	      {
		 sXMLstring = new String(bXMLbytes,"UTF-8");
	      }
	      catch(UnsupportedEncodingException uee)
	      {
		 throw new CallObjectSystemException(-1);
	      }
	      storeXMLString(GUID,sXMLstring);
	   }
	}


	// Codes above 90 are thrown as system errors. For example, 91 is thrown, while 5 is stored on
	// the returned list as the function's error code.
	if (errcode > 90)
	{
	   CallObjectSystemException cose = new CallObjectSystemException(errcode);
	   throw cose;
	}
	
	if (errcode != 0 && msg.getNumPackets() > 2 )
	{ //If errcode in header packet nonzero and response contains error packet
		//Debug the error code
		if (sE1Logger.isDebug())
		sE1Logger.debug(LogUtils.SYS_JDBJ, "Total pkts recieved: " + msg.getNumPackets(), null, null, null);
	}

	errors = new JdeNetCallObjectErrorList(count, msg, re);
	errors.setBSFNErrorCode(errcode);

	return errors;
    }


    /**
      * This method converts the xapi data bytes for a call object.
      * The format is
      * byte   field count
      * int32  ClientIP
      * short  ClientPort
      * int32  ClientID
      * int32  ErrorCount
      * int32  WarnCount
	  **/
    private byte[] createXAPIFromBehaviorCom() throws CallObjectException
    {
            // Following the layout above, the packet is 1+4+2+4+4+4 = 19 bytes, all taken from
            // mBehaviorCom.
            int errorCount = 0;
            int warnCount = 0;
            
            String encoding = "UTF-16LE";

            try
            {
                JdeNetOutputStream ids = new JdeNetOutputStream();
                ids.setEncoding(encoding);
	
                ids.writeByte(mBehaviorCom.getXAPIFieldCount());
	
                ids.writeInt(mBehaviorCom.getClientIP());
	
                ids.writeShort(mBehaviorCom.getClientPort());
	
                ids.writeInt(mBehaviorCom.getClientID());
	
          	    errorCount = mBehaviorCom.getErrorCount();
          	    warnCount = mBehaviorCom.getWarnCount();
                ids.writeInt(errorCount);
                ids.writeInt(warnCount);
				
				if (sE1Logger.isDebug())
		        {
      		      StringBuffer rollItUp = new StringBuffer(70);
      		 	  rollItUp.append("CallObject sending:  Error Count = ");
			  	  rollItUp.append(errorCount);
			  	  rollItUp.append(" Warn Count =");
				  rollItUp.append(warnCount);
			  
			  	  sE1Logger.debug(LogUtils.SYS_JDBJ, rollItUp.toString(), null, null, null);
		        }

                ids.flush();

                return ids.getBytes();
            }
            catch (IOException e)
            {
            	throw this.errorLog(
            	    new CallObjectException(
            	      e, "Fatal Internal CallObject error: Unable to create behavior com"));
            }
    }


   /**
    * This method converts the behavior com data bytes for a call object.
    * The format is
    * int32  Database changed flag (1 = changed)
    * int32  BOB mode
    *    Unicode User name (padded to 11)
    *    Unicode Application name (padded to 11)
    *    Unicode Application Version (padded to 11)
    */
    private byte[] createBehaviorCom(RemoteTranContext autoTranCntx) throws CallObjectException
            {

                int cacheInfo = 0;
                String encoding = "UTF-16LE";
                try
                {
                    JdeNetOutputStream ids = new JdeNetOutputStream();
                    ids.setEncoding(encoding);
	
                    cacheInfo = 0;
                    // The flag is written as 1 when the database changed and 0 otherwise. The
                    // three names are written padded to 11 units each.
                    if (mBehaviorCom.getDatabaseChanged()) 
                        cacheInfo =1;
                    ids.writeInt(cacheInfo);
                    ids.writeInt(mBehaviorCom.getBOBMode()); //BOB:  This is the value for BOB
                    ids.writeUnicodeStringPad(mBehaviorCom.getUserName(), 11);
                    ids.writeUnicodeStringPad(mBehaviorCom.getAppName(), 11);
                    ids.writeUnicodeStringPad(mBehaviorCom.getVersion(),  11);
                    ids.flush();
                    return ids.getBytes();
                }
                catch (IOException e)
                {
                    throw this.errorLog(
                        new CallObjectException(
                            e,
                            "Fatal Internal CallObject error: "
                                + "Unable to create behavior com"));
                }
            }


    private void traceLog(String log)
    {
    	traceLog(log, null);
    }

	/**
	 * These overloads log the message and return the same exception, so callers can write throw
	 * errorLog(...) in one statement.
	 */
	private JdeError errorLog(JdeError e)
	{
		this.errorLog(e.getMessage());
		return e;
	}

	private CallObjectException errorLog(CallObjectException e)
	{
		errorLog(e.getMessage());
		return e;
	}

	private CallObjectSystemException errorLog(CallObjectSystemException e)
	{
		errorLog(e.getMessage());
		return e;
	}

    private CallObjectSystemException errorLog(CallObjectSystemException e, String functionName)
	{
		errorLog(e.getMessage() + " BSFN:" + functionName);
		return e;
	}

    /**
     * Logs at warn level with an "*ERROR*" prefix, the instance tag, and the user and environment
     * names, so it needs a non-null mUserEnv.
     */
    private void errorLog(String log)
    {
    	StringBuffer sb = new StringBuffer(100);
    	sb.append("*ERROR* ");
   		coName(sb);
   		sb.append(log);
   		sb.append(" user:");
   		sb.append(mUserEnv.getUserName());
   		sb.append(" Env:");
   		sb.append(mUserEnv.getEnvironmentName());

		sE1Logger.warn(LogUtils.SYS_RUNTIME, sb.toString(), null, null, null);
    }

    private void traceLog(String log, String functionName)
    {
    	traceLog(log, functionName, null);
    }

    /**
     * The hex hash code tells concurrent CallObject instances apart in the log.
     */
    private void coName(StringBuffer sb)
    {
        sb.append("CallObject");
        sb.append("@");
        sb.append(Integer.toHexString(this.hashCode()));
        sb.append(": ");
    }

    /**
     * Always appends user, environment, manual-commit flag, scope id and transaction cache flag.
     * The BSFN and host parts appear only when non-null, and the instance cache flag only once the
     * state is complete.
     */
    private String constructLog(String log, String functionName, String host)
    {
        StringBuffer sb = new StringBuffer(150);
        coName(sb);
        sb.append(log);

        if (functionName != null)
        {
        	sb.append(" BSFN:");
        	sb.append(functionName.trim());
        }

		sb.append(" user:");
		sb.append(mUserEnv.getUserName());
		sb.append(" Env:");
		sb.append(mUserEnv.getEnvironmentName());
		
		if (host != null) {
		sb.append(" Host:");
       	sb.append(host);
        }
        
        sb.append(" ManTran:");
        sb.append(mTranContext.getManualCommit());
  
        sb.append(" ScopeID:");
		sb.append(runScopeID);
        
        sb.append(" RTC-hasCache:");
     	sb.append(mTranContext.hasCache());
  
        if (this.currentState == CallObject.STATE_COMPLETE)
        {
         	sb.append(" CO-hasCache:");
        	sb.append(this.cacheInUse);
        }

        return sb.toString();
    }


    private void traceLog(String log, String functionName, String host)
    {
		if (sE1Logger.isDebug())
		{
			sE1Logger.debug(LogUtils.SYS_JDBJ, constructLog(log, functionName, host), null, null, null);
		}
    }

    private void log(String log, String functionName, String host)
    {
		sE1Logger.warn(LogUtils.SYS_JDBJ, constructLog(log, functionName, host), null, null, null);
    }


    public boolean isUseJavaBsfnService() 
    {
        return mUseJavaBsfnService;
    }

    public void setUseJavaBsfnService(boolean useJavaBsfnService) 
    {
        mUseJavaBsfnService = useJavaBsfnService;
    }

	public boolean isForceJavaBsfnService()
	{
		return mForceJavaBsfnService;
	}

	public void setForceJavaBsfnService(boolean forceJavaBsfnService)
	{
		mForceJavaBsfnService = forceJavaBsfnService;
	}

    /**
     * Created once and cached, unless setSpecMap supplied one. It needs both a signon session and
     * a session handle, and a JDBException while creating it is wrapped in a CallObjectException.
     */
    private SpecMap getSpecMap() throws CallObjectException
    {
        if (mSpecMap == null)
        {
            try
            {
                Session session = mUserEnv.getSignonSession();
                if (session == null)
		{
			StringBuffer rollItUp = new StringBuffer(80);
			rollItUp.append("CallObject.getSpecMap(): ");
			rollItUp.append("Can't create spec map, signonSession is null");
			sE1Logger.severe(LogUtils.SYS_JDBJ, rollItUp.toString(), null, null, null);
			throw new CallObjectException(rollItUp.toString());
		}
                IUserSession userSession = mUserEnv.getSessionHandle();
                if (userSession == null)
		{
			StringBuffer rollItUp = new StringBuffer(80);
			rollItUp.append("CallObject.getSpecMap(): ");
			rollItUp.append("Can't create spec map, userSession is null");
			sE1Logger.severe(LogUtils.SYS_JDBJ, rollItUp.toString(), null, null, null);
			throw new CallObjectException(rollItUp.toString());
		}
                mSpecMap = new SerializedSpecMap(session, userSession.getSpecDBAccess(), JDBBootstrapCaches.getBootstrapSpecCache());
            }
            catch (JDBException e)
            {
                throw new CallObjectException(e, "failed to create spec map");
            }
        }

        return mSpecMap;
    }

    public static String getStateString(int state)
    {
		switch (state)
		{
	    	case (STATE_NOT_EXECUTED): return "Not Executed";
	    	case (STATE_GET_REMOVE_ENV): return "Geting Remove Env";
	    	case (STATE_PREPROCESS): return "Preprocessing";
	    	case (STATE_GET_SOCKET): return "Getting socket";
	    	case (STATE_EXECUTING): return "Executing";
	    	case (STATE_POSTPROCESS): return "Postprocessing";
	    	case (STATE_COMPLETE): return "Complete";
	    	// Any value outside the STATE_ constants maps to "Unknown".
	    	default: return "Unknown";
		}
    }

	// Observable that always reports a change so every notify reaches the observers
    static public class COObservable extends Observable
    {
	    public boolean hasChanged()
	    {
	    	return true;
	    }

	    // Observable.notifyObservers reads its own changed flag, so mark the change first
	    public void notifyObservers(Object arg)
	    {
	    	setChanged();
	    	// Observable.notifyObservers clears the changed flag after notifying, so every call
	    	// has to mark it again.
	    	super.notifyObservers(arg);
	    }
    }
}
