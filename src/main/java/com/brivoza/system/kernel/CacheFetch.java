/*
 * Fetches a named bulk-tree cache from the user's remote servers and hands the returned records to
 * CacheFetchData for inflating into the caller's Vector. The public execute() walks the remote
 * environments and makes up to MAX_TRIES passes. Each server attempt goes through execute(HAP),
 * which gets a RemoteEnv, then execute(RemoteEnv), which times the request, then executeRequest,
 * which sends the message from buildMsg and createBehaviorCom and decodes the reply. currentState,
 * completionState, hostname, port, kernelPID and the timing fields are overwritten on each
 * attempt, so the getters report the most recent one.
 */
package com.brivoza.system.kernel;

import com.brivoza.base.behaviorcom.BehaviorCom;
import com.brivoza.base.behaviorcom.BehaviorComImpl;
import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.IntegerPool;
import com.brivoza.system.lib.HAP;
import com.brivoza.system.lib.JdeError;
import com.brivoza.system.lib.JdeProperty;
import com.brivoza.system.lib.JdeUtil;
import com.brivoza.system.net.JdeDataPacket;
import com.brivoza.system.net.JdeMsg;
import com.brivoza.system.net.JdeNetInputStream;
import com.brivoza.system.net.JdeNetOutputStream;
import com.brivoza.system.net.JdeUnicodePacket;

import java.io.IOException;
import java.util.Observable;
import java.util.Vector;

public class CacheFetch
{
  private static E1Logger sE1Logger = JdeLog.getE1Logger(CacheFetch.class.getName());

  /**
   * Message type passed to the JdeMsg constructor in buildMsg to mark the request as a cache
   * fetch.
   */
  private static final int CACHEFETCH = 0x399;


  public static final int STATE_NOT_EXECUTED = 0;

  public static final int STATE_GET_REMOVE_ENV = 1;

  public static final int STATE_PREPROCESS = 2;

  public static final int STATE_GET_SOCKET = 3;

  public static final int STATE_EXECUTING = 4;

  public static final int STATE_POSTPROCESS = 5;

  public static final int STATE_COMPLETE = 6;

  public static final int COMPLETE_NOT_EXECUTED_YET = 0;

  public static final int COMPLETE_NO_ERR = 1;

  public static final int COMPLETE_ENV_ERR = 2;

  public static final int COMPLETE_TIMEOUT_ERR = 3;

  public static final int COMPLETE_SYS_ERR = 4;

  public static final int COMPLETE_APP_ERR = 5;

  /**
   * With a value of 2, execute() makes one first pass and at most one retry pass.
   */
  private static final int MAX_TRIES = 2;

  /**
   * Milliseconds execute() sleeps before retrying against a clustered server; 60000 when the
   * JDENET property is not set.
   */
  private static final int CLUSTER_RETRY_INTERVAL = JdeProperty.getProperty("JDENET", "ClusterRetryInterval", 60000);

  UserEnv userEnv;

  RemoteTranContext tranContext;

  RemoteTranContext autoTranContext;

  BehaviorCom behaviorCom;

  String cacheName;

  String DSName;

  int parentValue;

  int nodeValue;

  int nodeDescription;

  /**
   * The four strings that follow are what executeRequest returns and what execute() compares
   * against to pick a return code.
   */
  private String BLT_SUCCESS = "BLT_SUCCESS";

  private String BLT_SUCCESS_SIZEEXCEEDED = "BTLSuccess_SizeLimitExceeded";

  private String BTL_JDECACHENOTFOUND = "BTLJDECacheNotFound";

  private String BTL_EMPTYJDECACHE = "BTLEmptyJDECacheFound";

  /**
   * The byte constants that follow are the values of the first byte of the server's reply, read in
   * executeRequest.
   */
  private static final byte BTL_CACHESUCCESS = 0;

  private static final byte BTL_MAXSIZEEXCEEDED = 1;

  private static final byte BTL_EMPTYCACHE = 2;

  private static final byte BTL_CACHENOTFOUND = 3;

  private static final byte BTL_CACHEFAILED = 5;

  /**
   * Value returned by execute(); it is kept between calls, so an execute() with no remote
   * environments returns the last value set, 0 at first.
   */
  private int btlErrorCode = 0;

  /**
   * Holds the reply byte from the most recent request.
   */
  byte returnCode = BTL_CACHESUCCESS;

  Vector results;

  int[] nodeValueTypes;

  long timeout;

  long startExecuteTime;

  long endExecuteTime;

  /**
   * Holds one of the STATE_ constants; getCurrentStateString turns it into text.
   */
  int currentState;

  /**
   * Holds one of the COMPLETE_ constants; set to an error value when the environment lookup or the
   * request fails.
   */
  int completionState;

  String hostname;

  int port;

  int kernelPID;

  /**
   * Counts failing passes of execute()'s loop and is compared with MAX_TRIES.
   */
  int retryCount;

  boolean cacheInUse;

  boolean serverRemapped;

  String codePage;
  
    public CacheFetch(UserEnv userEnv, RemoteTranContext tranContext, BehaviorCom behaviorCom, String cacheName, String DSName, 
	 	      int parentValue, int nodeValue, int nodeDescription, Vector cacheBuffer, int[] nodeValueTypes, RemoteTranContext autoTranContext)
  {
    this.userEnv = userEnv;
    this.tranContext = tranContext;
    this.cacheName = cacheName;
    this.DSName = DSName;
    this.parentValue = parentValue;
    this.nodeValue = nodeValue;
    this.nodeDescription = nodeDescription;
    results = cacheBuffer;
    this.nodeValueTypes = nodeValueTypes;
    this.autoTranContext = autoTranContext;
    // A null behaviorCom is replaced by one built from the transaction context's app name and the
    // user's name, so tranContext and userEnv must be non-null in that case.
    if(behaviorCom == null)
       this.behaviorCom = new BehaviorComImpl(tranContext.getAppName(), userEnv.getUserName());
    else
       this.behaviorCom = behaviorCom;
    timeout = JdeUtil.getDefaultTimeout();
    // Code page passed to getRemoteEnv until setCodePage replaces it.
    codePage = "1252";
  }

  public void setCodePage(String name)
  {
    codePage = JdeUtil.getCodePage(name);
  }

  public String getCodePage()
  {
    return codePage;
  }

  public int getCurrentState()
  {
    return currentState;
  }

  public int getCompletionState()
  {
    return completionState;
  }

  public long getStartExecuteTime()
  {
    return startExecuteTime;
  }

  public long getEndExecuteTime()
  {
    return endExecuteTime;
  }

  /**
   * Returns -1 until a request has finished; for example, a start of 1000 and an end of 1250 give
   * 250 ms. Failed requests also set the end time.
   */
  public long getExecuteTime()
  {
    if(endExecuteTime == 0L)
      return -1L;
    else
      return endExecuteTime - startExecuteTime;
  }

  public String getCompletionStateString()
  {
    return getCompletionStateString(completionState);
  }

  public String getCurrentStateString()
  {
    return getStateString(currentState);
  }

  /**
   * Empty until execute(HAP) has recorded a host.
   */
  public String getHostname()
  {
    if(hostname == null)
      return "";
    else
      return hostname;
  }

  public int getPort()
  {
    return port;
  }

  public int getKernelPID()
  {
    return kernelPID;
  }

  public long getTimeout()
  {
    return timeout;
  }

  public void setTimeout(long timeout)
  {
    this.timeout = timeout;
  }

  public BehaviorCom getBehaviorCom()
  {
    return behaviorCom;
  }

  public UserEnv getUserEnv()
  {
    return userEnv;
  }

  public RemoteTranContext getTranContext() {
    return tranContext;
  }

  /**
   * Returns one of the BTL_ byte codes as an int. A CallObjectException from a pass leads to
   * another pass. After MAX_TRIES failed passes, the last error is rethrown, or a failover-refusal
   * exception is thrown if the last server still accepts an environment.
   */
  public int execute()
	  throws CallObjectException
  {
	  boolean retry = true;
	  CallObjectException finalCE = null;
	  HAP ds=null;
	  boolean goodEnv = true;
	  while(retry && retryCount < MAX_TRIES){
	      // Only passes after the first reach here. Retrying is refused with system error 1008
	      // when canRetry() is false.
	      if(retry && retryCount > 0){
		  if (canRetry()){
		      
		      // Releases the environment of the last server tried. After a connection failure,
		      // goodEnv is false and only the local release is used.
		      if(ds!=null){
			  if(goodEnv){
			      userEnv.freeRemoteEnv(ds);
			  }
			  else{
			      userEnv.freeRemoteEnvLocal(ds);
			  }
		      }
		      // A clustered server gets a severe log entry and a CLUSTER_RETRY_INTERVAL pause. An
		      // interrupt cuts the pause short but the retry still runs.
		      if(ds!=null && ds.isClustered()){
			  StringBuffer sb = new StringBuffer(286);
			  sb.append("Bulk Tree Cache Fetch failed, performing cluster retry: ");
			  sb.append(cacheName);
			  sb.append(":");
			  sb.append(ds.getHost());
			  sE1Logger.severe(LogUtils.SYS_KERNEL, sb.toString(), null, null, null);
			  
			  try{
			      Thread.sleep(CLUSTER_RETRY_INTERVAL);
			  }
			  catch(InterruptedException ie){
			      sE1Logger.severe(LogUtils.SYS_KERNEL, "CacheFetch Cluster Retry Error: ", null, null, ie);  // We'll continue anyway.
			  }
		      }
		      else{
			  if(sE1Logger.isDebug()){
			      StringBuffer sb = new StringBuffer(286);
			      sb.append("Bulk Tree Cache Fetch failed, performing automatic retry");
			      sb.append(cacheName);
			      sb.append(":");
			      sb.append(ds != null ? ds.getHost() : "");
			      sE1Logger.debug(LogUtils.SYS_KERNEL, sb.toString(), null, null, null);
			  }
		      }
		  }
		  else{
		      CallObjectSystemException ce
			  = new CallObjectSystemException(1008);
		      ce=errorLog(ce);
		      throw ce;            
		  }
	      }
	      try{
		  // ds is replaced for each environment, so after the loop it names the last server tried;
		  // the retry and failover checks use it.
		  RemoteEnv ote[]=this.getTranContext().getUserEnv().getRemoteEnvs();
		  for(int i=0;i<ote.length;i++){
		      String host=ote[i].getHost();
		      int port = ote[i].getPort();
		      ds = new HAP(host, port);
		      String rtString = execute(ds);
		      // Server replies are routed by comparing the returned text with these constants. If
		      // every server reports "not found", the loop finishes without a match and the
		      // not-found code is returned.
		      if(rtString.equals(BTL_JDECACHENOTFOUND)){
			  // Not-found is the only answer that moves on to the next server. If every server
			  // gives it, the loop ends and BTL_CACHENOTFOUND is returned.
			  btlErrorCode = BTL_CACHENOTFOUND;
			  continue; // look for the cache on the next server
		      }
		      else{
			  if(rtString.equals(BTL_EMPTYJDECACHE)) {
			      retry = false;
			      btlErrorCode = BTL_EMPTYCACHE;
			  }
			  else if(rtString.equals(BLT_SUCCESS_SIZEEXCEEDED)){
			      retry = false;
			      btlErrorCode = BTL_MAXSIZEEXCEEDED;
			  }
			  else if(rtString.equals(BLT_SUCCESS)){
			      retry = false;
			      btlErrorCode = BTL_CACHESUCCESS;
			  }
			  else {
			      retry = true;
			      // Any text other than the known constants, including a server description that
			      // does not match them, becomes an error that the catch below turns into another
			      // pass.
			      throw new CallObjectException("Bulk Tree Cache Fetch Failed Error Code: " + rtString + " Cache Name: " + cacheName);
			  }
			  // The first answer other than not-found ends the server search.
			  break;
		      }          
		  }
		  return btlErrorCode;
	      }
	      catch(CallObjectSystemException e){
		  retry=true;
		  finalCE=e;
		  int code = e.getErrorCode();
		  // errors that a retry cannot cure
		  if ( code == 97
		      || code == 98
		      || code == 1006){
		      throw e;
		  }
		  // connection failures: the environment is only released locally
		  if( code == 1015
		      || code == 1002
		      || code == 1017){
		      // Marks the environment as bad so that the next pass frees it with
		      // freeRemoteEnvLocal.
		      goodEnv = false;
		  }
	      }
	      catch(CallObjectException e){
		  retry=true;
		  finalCE=e;
	      }
	      retryCount++;
	  }
	  // Reached only when every pass failed.
	  if(retry && retryCount == MAX_TRIES){
	      if(ds != null && ds.isClustered()){
		  StringBuffer sb = new StringBuffer(286);
		  sb.append("CacheFetch cluster retry failed: ");
		  sb.append(cacheName);
		  sb.append(":");
		  sb.append(ds.getHost());
		  sE1Logger.severe(LogUtils.SYS_KERNEL, sb.toString(), null, null, null);
	      }
	      // If the server still hands out an environment, the fault is treated as being on the
	      // server and reported instead of the last error.
	      if ( ds != null && canConnect( ds ) ){
		  throw errorLog( new CallObjectSystemException( "Some CacheFetch problem on server. Failover will not occur" ));
	      }
	  }
	  if (retry ) throw finalCE;
	  return returnCode;
  }	

  /**
   * Probes a server by asking userEnv for an environment on its host, port and code page; a
   * CallObjectException means false.
   */
  private boolean canConnect( HAP ds)
  {
      if(sE1Logger.isDebug()){
	  StringBuffer sb = new StringBuffer(286);
	  sb.append("Server Check: Checking if server ");
	  sb.append(ds.getHost());
	  sb.append(" is OK.");
	  sE1Logger.debug(LogUtils.SYS_KERNEL, sb.toString(), null, null, null);
      }
      try{
	  userEnv.getRemoteEnv(ds.getHost(), ds.getPort(), codePage);
      }
      catch(CallObjectException coe){
	  if(sE1Logger.isDebug()){
	      StringBuffer sb = new StringBuffer(286);
	      sb.append("Server Check: Server ");
	      sb.append(ds.getHost());
	      sb.append(" is NOT OK!!");
	      sE1Logger.debug(LogUtils.SYS_KERNEL, sb.toString(), null, null, coe);
	  }
	  return false;
      }
      if(sE1Logger.isDebug()){
	  StringBuffer sb = new StringBuffer(286);
	  sb.append("Server Check: Server ");
	  sb.append(ds.getHost());
	  sb.append(" is OK.");
	  sE1Logger.debug(LogUtils.SYS_KERNEL, sb.toString(), null, null, null);
      }
      return true;
  }

  /**
   * A retry is allowed only when the transaction is not in manual commit and holds no cache.
   */
  private boolean canRetry(){
      
      return !tranContext.getManualCommit() && !tranContext.hasCache();
  }

    /**
     * Records host and port for getHostname and getPort before anything else, so they reflect this
     * attempt even when it fails. Host "LOCAL", in any case, is rejected.
     */
    public String execute(HAP ds)
	throws CallObjectException
    {
	String tmp=ds.getHost();
	hostname=tmp;
	port=ds.getPort();
	RemoteEnv remoteEnv = null;
	if(hostname.equalsIgnoreCase("LOCAL")){
	    tmp="The cache is configured to run LOCAL. LOCAL is not supported.";
	    errorLog(tmp);
	    errorLog("Change OCM setting to run module on a server");
	    throw new CallObjectException(tmp);
	}
	try{
	    currentState = STATE_GET_REMOVE_ENV;
	    remoteEnv = userEnv.getRemoteEnv(hostname, port, codePage);
	}
	catch(CallObjectSystemException e){
	    // Environment lookup failures set completionState to the environment error and end the
	    // state at complete before rethrowing.
	    completionState = COMPLETE_ENV_ERR;
	    currentState = STATE_COMPLETE;
	    String err = "execute of cache fetch [" + cacheName + "] "
		+ "failed! Unable to obtain an environment on "
		+ hostname + ":" + port;
	    errorLog(err);
	    throw e;    
	}
	return execute(remoteEnv);
    }
  
  /**
   * Returns the text produced by executeRequest. The finally block marks the state complete and
   * records the end time whether the request succeeded or threw.
   */
  public String execute(RemoteEnv remoteEnv)
      throws CallObjectException{
      String rc = "0";
      if(sE1Logger.isDebug()){
	  sE1Logger.debug(LogUtils.SYS_KERNEL, "Starting Bulk Load Tree cacheFetch" + cacheName, null, null, null);
      }
      startExecuteTime = System.currentTimeMillis();
      try{
	  rc = executeRequest(results, remoteEnv);
      }
      catch(CallObjectSystemException e){
	  completionState = COMPLETE_SYS_ERR;
	  throw e;
      }
      finally{
	  currentState = STATE_COMPLETE;
	  endExecuteTime = System.currentTimeMillis();
	  long delta = endExecuteTime - startExecuteTime;
	  if(sE1Logger.isDebug()){
	      StringBuffer sb = new StringBuffer(286);
	      sb.append("complete in ");
	      sb.append(delta);
	      sb.append("ms");
	      sE1Logger.debug(LogUtils.SYS_KERNEL, sb.toString(), null, cacheName, null);
	  }
      }
      return rc;
    }
  
    /**
     * Sends the request and decodes the reply. Packet 0 holds the return byte. On the two success
     * codes, packets 1, 2 and 3 hold the record count, the record data and the cache name. On any
     * other code, packet 1 holds a description, which is returned as is.
     */
    private String executeRequest(Vector results, RemoteEnv remoteEnv)
	throws CallObjectException {
	String host = remoteEnv.getHost();
	int port = remoteEnv.getPort();
	String errDesc = null;
	// This local copy shadows the field: the field names the cache in the request, and the local
	// receives the name sent back in packet 3.
	String cacheName = null;
	currentState = STATE_PREPROCESS;
	JdeMsg msg = buildMsg(remoteEnv, this.cacheName);
	// Taken from the message before sending so that getKernelPID is set even if the call fails.
	kernelPID = msg.getKernelPID();
	try{
	    currentState = STATE_EXECUTING;
	    MsgHandler.executeCallObject(remoteEnv, msg, timeout);
	}
	catch(CallObjectSystemException e){
	    // Send failures are logged with the cache name appended and rethrown unchanged.
	    throw errorLog(e, this.cacheName);
	}
	currentState = STATE_POSTPROCESS;
	
	String encoding = "UTF-16LE";
	if ( sE1Logger.isDebug() )sE1Logger.debug(LogUtils.SYS_KERNEL,"CacheFetch inflating: Encoding " + encoding,null,null,null);
	try{
	    JdeNetInputStream jnis = new JdeNetInputStream(((JdeDataPacket)msg.getPacket(0)).getData(), encoding);
	    
	    // The whole first packet is read as one byte through a UTF-16LE stream.
	    returnCode = jnis.readByte();
	    jnis.close();
	    if(returnCode == BTL_CACHENOTFOUND){		
	        errDesc = ((JdeUnicodePacket) msg.getPacket(1)).getString();
		StringBuffer sb = new StringBuffer(286);
		sb.append("Bulk Tree Cache Fetch received error code: ");
		sb.append(returnCode);
		sb.append(" Error Description: ");
		sb.append(errDesc);
		sE1Logger.severe(LogUtils.SYS_JAS, sb.toString(), null, null, null);
		return errDesc;
	    }
	    else if(returnCode == BTL_EMPTYCACHE){
		errDesc = ((JdeUnicodePacket) msg.getPacket(1)).getString();
		StringBuffer sb = new StringBuffer(286);
		sb.append("Bulk Tree Cache Fetch received error code: ");
		sb.append(returnCode);
		sb.append(" Error Description: ");
		sb.append(errDesc);
		sE1Logger.severe(LogUtils.SYS_JAS, sb.toString(), null, null, null);
		return errDesc;
	    }
	    else if (returnCode == BTL_CACHESUCCESS || returnCode == BTL_MAXSIZEEXCEEDED){
		JdeNetInputStream jnis1 = new JdeNetInputStream(((JdeDataPacket)msg.getPacket(1)).getData(), encoding);
		int recordCount = jnis1.readInt();
		jnis1.close();
		JdeNetInputStream jnis2 = new JdeNetInputStream(((JdeDataPacket)msg.getPacket(2)).getData(), encoding);	
		cacheName =  ((JdeUnicodePacket) msg.getPacket(3)).getString();
		jnis1.close();
		// Record count and the caller's results Vector go to CacheFetchData, which reads the
		// records from the packet 2 stream.
		CacheFetchData cachefetchdata= new CacheFetchData(cacheName, recordCount, results,nodeValueTypes);
		cachefetchdata.inflate(jnis2);				
		if (sE1Logger.isDebug()) sE1Logger.debug(LogUtils.SYS_JAS, "Bulk Tree Cache received return code: " + returnCode, null, null, null);
		if(returnCode == BTL_CACHESUCCESS) return BLT_SUCCESS; else return BLT_SUCCESS_SIZEEXCEEDED;
	    }
	    else{
		errDesc = ((JdeUnicodePacket) msg.getPacket(1)).getString();
		StringBuffer sb = new StringBuffer(286);
		sb.append("Bulk Tree Cache Fetch received error code: ");
		sb.append(returnCode);
		sb.append(" Error Description: ");
		sb.append(errDesc);
		sE1Logger.severe(LogUtils.SYS_JAS, sb.toString(), null, null, null);
		return errDesc;
	    }
	}
	catch(IOException e){
	    sE1Logger.severe(LogUtils.SYS_KERNEL, "trying to inflate cacheFetch data", null, null, e);
	    // A decoding failure is wrapped in a CallObjectException, which execute() treats as a
	    // retryable failure.
	    throw errorLog(new CallObjectException(e, "Unable to inflate cache Fetch data:" + this.cacheName));
	}
    }

    /**
     * Builds the request as data fields in this order: environment handle, user handle,
     * transaction id byte 1, behavior com bytes, cache name, data structure name, then parent
     * value, node value and node description.
     */
    JdeMsg buildMsg( RemoteEnv remoteEnv, String cacheName)
     throws CallObjectException {
      RemoteUser ru = tranContext.getRemoteUser(remoteEnv);
      byte[] rh = null;
      JdeMsg msg = new JdeMsg( remoteEnv.getMsg(), CACHEFETCH, 2, 0);
      RemoteEnv re = ru.getEnv();
      byte[] eh = re.getHandle();
      
      if (eh == null ) {
	  // Both handles are required; a null handle stops the request before anything is sent.
	  throw errorLog( new CallObjectException("Remote environment handle is null for CacheFetch  " + cacheName ) );
      }
      msg.addData( eh ); // environment handle 
      
      rh = ru.getHandle();
      if (rh == null ) throw errorLog( new CallObjectException("Remote user handle is null for CacheFetch " + cacheName ) );
      msg.addData( rh ); // user handle 
      byte tID = 1; 
      msg.addData( new byte[] {tID} ); // transactionID
      byte[] bd = createBehaviorCom( tranContext);
      msg.addData( bd ); // behavior com
      msg.addUnicodeData( cacheName); // cacheName
      msg.addUnicodeData(DSName);  // DataStructureName
      IntegerPool.getInteger( parentValue);
      try{
	  JdeNetOutputStream jnos = new JdeNetOutputStream();
	  jnos.setEncoding("UTF-16LE");
	  jnos.writeInt(IntegerPool.getInteger( parentValue));
	  msg.addData(jnos.getBytes()); // ParentValue 
	  jnos.writeInt(IntegerPool.getInteger( nodeValue));
	  msg.addData(jnos.getBytes()); // NodeValue 
	  jnos.writeInt(IntegerPool.getInteger( nodeDescription));
	  msg.addData(jnos.getBytes() ); // NodeDescription
  	  jnos.close();
  }catch(IOException e){
  sE1Logger.severe(LogUtils.SYS_JAS,"Error occured while adding data to accocMsg during bulk tree cache fetch",null,null,e);
  }
  return msg;
}

/**
 * Serializes behaviorCom as an int database-changed flag (1 or 0), an int BOB mode, then user
 * name, app name and version, each padded to 11 characters.
 */
private byte[] createBehaviorCom( RemoteTranContext rtx) throws CallObjectException
{
  byte databaseChanged = 0;
  byte[] combytes = null;
  
  String encoding =  "UTF-16LE";

  try
  {
    JdeNetOutputStream jnos = new JdeNetOutputStream();
    jnos.setEncoding(encoding);
    databaseChanged = 0x00;
    if(behaviorCom.getDatabaseChanged())
      databaseChanged = 0x01;
    jnos.writeInt(databaseChanged);
    jnos.writeInt(behaviorCom.getBOBMode());
    jnos.writeUnicodeStringPad(behaviorCom.getUserName(), 11);
    jnos.writeUnicodeStringPad(behaviorCom.getAppName(), 11);
    jnos.writeUnicodeStringPad(behaviorCom.getVersion(), 11);
    jnos.flush();
    combytes = jnos.getBytes();
  }
  catch(IOException e){
  throw errorLog(new CallObjectException(e, "Fatal Internal CallObject error: Unable to create behavior com"));
  }

   return combytes;
}

  
  /**
   * Each errorLog overload logs the exception's message and returns the same exception, so callers
   * can write throw errorLog(...).
   */
  private JdeError errorLog(JdeError e)
  {
    errorLog(e.getMessage());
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

  private CallObjectSystemException errorLog(CallObjectSystemException e, String bsfnName)
  {
    errorLog(e.getMessage() + " BSFN:" + bsfnName);
    return e;
  }

  /**
   * Logs one severe line in the form "*ERROR* CallObject@<hash>: <msg> user:<name> Env:<env>".
   */
  private void errorLog(String msg)
  {
    StringBuffer sb = new StringBuffer(90);
    sb.append("*ERROR* ");
    coName(sb);
    sb.append(msg);
    sb.append(" user:");
    sb.append(userEnv.getUserName());
    sb.append(" Env:");
    sb.append(userEnv.getEnvironmentName());
    sE1Logger.severe(LogUtils.SYS_KERNEL, sb.toString(), null, null, null);
  }

  private void coName(StringBuffer sb)
  {
    sb.append("CallObject");
    sb.append("@");
    sb.append(Integer.toHexString(hashCode()));
    sb.append(": ");
  }

  /**
   * Codes outside the COMPLETE_ constants map to "Unknown".
   */
  public static String getCompletionStateString(int state)
  {
    switch(state)
    {
    case COMPLETE_NOT_EXECUTED_YET:
      return "Not executed";

    case COMPLETE_NO_ERR:
      return "Success";

    case COMPLETE_ENV_ERR:
      return "Environment Error";

    case COMPLETE_TIMEOUT_ERR:
      return "Timeout Error";

    case COMPLETE_SYS_ERR:
      return "System Error";

    case COMPLETE_APP_ERR:
      return "Application Error";
    }
    return "Unknown";
  }

  /**
   * Codes outside the STATE_ constants map to "Unknown".
   */
  public static String getStateString(int state)
  {
    switch(state)
    {
    case STATE_NOT_EXECUTED:
      return "Not Executed";

    case STATE_GET_REMOVE_ENV:
      return "Geting Remove Env";

    case STATE_PREPROCESS:
      return "Preprocessing";

    case STATE_GET_SOCKET:
      return "Getting socket";

    case STATE_EXECUTING:
      return "Executing";

    case STATE_POSTPROCESS:
      return "Postprocessing";

    case STATE_COMPLETE:
      return "Complete";
    }
    return "Unknown";
  }

  /**
   * An Observable whose hasChanged() reports true no matter what setChanged or clearChanged did.
   */
  public static class COObservable extends Observable
  {

    public boolean hasChanged()
    {
      return true;
    }

    public COObservable()
    {		
    }
  }
}
