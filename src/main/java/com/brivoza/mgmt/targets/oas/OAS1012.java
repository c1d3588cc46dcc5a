/*
 * Manages one Oracle Application Server 10.1.2 instance as a JMX target, together with the OC4J
 * containers inside it. The constructor rejects homes whose version does not start with 10.1.2 and
 * fixes the dcmctl path. discover() then keeps the MBean registry in step with the containers that
 * getOc4jContainers reports. It registers an OASComponent for each new container and unregisters
 * any that have vanished. Creating and deleting containers runs dcmctl and then calls discover
 * again. The inner OASComponent drives a single container: opmnctl starts and stops it with
 * polling, dcmctl deploys to it, and its jms.xml is edited directly through DOM.
 */
package com.brivoza.mgmt.targets.oas;

import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.agent.Server;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.Query;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

  /**
   * Target class for an Oracle Application Server 10g Release 2 instance.  
   */
public class OAS1012 extends OASAppServer  implements MBeanRegistration {
  
  private static Logger logger = Logger.getLogger(OAS1012.class.getName());
  
  /**
   * Absolute path of the dcmctl script, built once in the constructor from oracleHome plus
   * dcm/bin/dcmctl and the suffix from getScriptExtension(). Every dcmctl command, in this class
   * and in OASComponent, runs this path.
   */
  protected String dcmCtl = null;

  public OAS1012(String instanceName, String oracleHome) throws Exception
  {
    super("oas", instanceName, oracleHome);
    
    if ( null == version || ! version.startsWith("10.1.2") ){
      throw new Exception ("The specified ORACLE_HOME does not appear to be running 10.1.2.x");
    }

    dcmCtl = oracleHome + File.separatorChar + "dcm" +  File.separatorChar + "bin" + File.separatorChar +  "dcmctl" + getScriptExtension();
    // Construction fails when the script is missing. Any OAS1012 object that exists therefore had
    // a dcmctl file at that path when it was built.
    if ( ! new File(dcmCtl).exists()){
      String message = "Unable to find the dcmctl script for the OAS instance.  It was expected to be in '" + dcmCtl + "'.  The OAS instance may not be registered.";
      logger.log(Level.WARNING, message);
      throw new Exception(message);
    }
              
  }
  

  /**
   * Discover OC4J instances within the OAS instance.  These OC4J containers will be represented as components of the 
   * OAS instance.
   * This method determines which containers currently exist in the OAS instance and registers and unregisters them, as 
   * appropriate, with the SCF server.
   */
  protected synchronized void discover() throws Exception {
    
    logger.log(Level.FINE, "Discovering the OC4J containers contained in OAS instance '" + instanceName + "'." );
    
    // Names of the containers the instance reports now. The HashSet drops duplicate names and
    // allows fast contains checks against the registry.
    Set<String> components = new HashSet(Arrays.asList( getOc4jContainers() ));
    
    // The list of components that are currently in the dictionary
    Map<String, ObjectName> registered = new Hashtable();
    // The pattern matches every MBean of this instance with j2eeType J2EEServer, whatever its
    // other keys are. Components built by OASComponent.preRegister carry exactly these keys, so
    // they are found here.
    Set<ObjectName> regs = Server.getServer().getMBeanServer().queryNames(ObjectName.getInstance("jde:instanceName=" + instanceName +  ",j2eeType=J2EEServer,*"), null);
    if ( null != regs && ! regs.isEmpty() ){
      for ( ObjectName n:regs){
        
        // Skip the OAS instance itself
        if ( null != objectName && ! n.equals(objectName) && n.getKeyProperty("j2eeType") != null){
          
          String name = n.getKeyProperty("oasComponentName");
          if ( name == null ) continue;
          
          registered.put(name, n);
        }
      }
    }
    
    // Removal pass: an MBean whose name is no longer reported is unregistered. For example, with
    // registered {home, old} and reported {home, app1}, the MBean for "old" is dropped.
    for ( Object o:registered.keySet()){
      if ( ! components.contains(o)){
        Server.getServer().unregisterComponent (registered.get(o));
      }
    }
    
    // Addition pass: a reported name with no registered MBean gets a new OASComponent. Continuing
    // the example, "app1" is registered while "home" is left as it is.
    for ( Object o : components){
      if ( ! registered.containsKey(o)){
        // Register the component group
        Server.getServer().registerRuntimeMetric(new OASComponent (this, "OC4J", o.toString()), null, "oas1012_component");
      }
    }    

  }
  

  /**
   * Create a new OC4J instance using the dcmctl script.
   * @param name
   * @exception Exception if the method is invoked with null or an invalid name.
   */
  public void createOc4jInstance(String name) throws Exception {
    
    // A null name raises NullPointerException. A blank name and the name "home" in any letter case
    // raise a plain Exception before dcmctl runs.
    if ( null == name ) throw new NullPointerException("Invalid name specified to createOc4jInstance");
    
    logger.fine(instanceName + " : Attempting to create OC4J instance named " + name);
    
    if ( name.trim().length() == 0){
      logger.log(Level.WARNING, "Unable to create a new OC4J instance;  the specified name is invalid.");
      throw new Exception("Unable to create a new OC4J instance;  the specified name is invalid.");
    }
    
    // Do not allow the home instance to be removed or created through SCF
    if ( "home".equals(name.toLowerCase())){
      logger.log(Level.WARNING, "The home OC4J instance may not be created or removed through SCF");
      throw new Exception("The home OC4J instance may not be created or removed through SCF");
    }
    
    
    // On Unix the script runs through sh, so it does not need the execute bit. On other systems
    // the script path itself is the command. The command result is discarded, so only the discover
    // that follows shows whether the container appeared.
    if ( isUnix() ){
      E1AgentUtils.CommandLineReader.getInstance(new String[]{"sh", dcmCtl, "createComponent", "-co", name.trim(), "-ct", "oc4j"});
    }
    else {
      E1AgentUtils.CommandLineReader.getInstance(new String[]{dcmCtl, "createComponent", "-co", name.trim(), "-ct", "oc4j"});
    }

    // Get the list of components again after creation
    discover();

  }
  
  
  /**
   * Remove an OC4J instance using the dcmctl script.
   * @param containerName
   */
  public void deleteOc4jInstance (String containerName) throws Exception {
    
    if ( null == containerName ) throw new NullPointerException("Invalid name specified to deleteOc4jInstance");
    
    logger.log(Level.INFO, "Deleting the OC4J container '" + containerName + "' from OAS instance '" + this.instanceName + "'.");
    
    if ( containerName.trim().length() == 0){
      logger.log(Level.WARNING, "Unable to delete the OC4J instance;  the specified name is invalid.");
      throw new Exception("Unable to delete the OC4J instance;  the specified name is invalid.");
    }
    
    // First, we need to verify that the instance is not being used by any other instances.
    String id = null;
    // Looks for the registered container MBean whose "name" attribute equals containerName. The
    // string form of its ObjectName is the value that dependent MBeans store in their j2eeServer
    // attribute.
    Set<ObjectName> sn = mBeanServer.queryNames(ObjectName.getInstance("jde:instanceName="  + this.instanceName + ",targetType=" + this.targetType + ",j2eeType=J2EEServer,*"), null);
    for ( ObjectName n : sn){
      if (containerName.equals(mBeanServer.getAttribute(n, "name"))){
         id = n.toString();
         break;
      }
    }
    
    if ( null == id ){
      // No registered container has that name, so nothing can be deleted. A container that exists
      // on disk but has not been discovered is also rejected here.
      String message = "Unable to delete the OC4J container '" + containerName + "';  the specified container does not exist in OAS instance '" + this.instanceName + "'.";
      logger.log(Level.WARNING, message );
      throw new Exception(message);
    }
    else {
      // Any jde MBean whose j2eeServer attribute equals the container's id blocks the deletion.
      // The tests run in this order: existence, then dependents, then the home name, then the
      // running state. Only after all four does dcmctl run.
      Set<ObjectName> users = mBeanServer.queryNames(ObjectName.getInstance("jde:*"), Query.eq(Query.attr("j2eeServer"), Query.value(id)));
      if ( null != users && users.size() > 0 ){
        String message = "Unable to delete the OC4J instance '" + containerName + "';  it is being used by the following instances:  ";
        // Collects the distinct instanceName keys of the blocking MBeans. For example, three
        // application MBeans spread over instances E1 and E2 produce the message suffix "[E1,
        // E2]".
        ArrayList<String> l = new ArrayList();
        for ( ObjectName k : users){
          if ( k.getKeyProperty("instanceName") != null ){
            if (! l.contains(k.getKeyProperty("instanceName"))){
              l.add(k.getKeyProperty("instanceName"));
            }
          }
        }
        message += l.toString();
        logger.log(Level.WARNING, message );
        throw new Exception(message);
      }
    }
    
    logger.fine("OAS instance '" + this.instanceName + "'; attempting to delete the OC4J instance named " + containerName);
    
    // Do not allow the home instance to be removed or created through SCF
    if ( "home".equals(containerName.toLowerCase())){
      logger.log(Level.WARNING, "The home OC4J instance may not be created or removed through SCF");
      throw new Exception("The home OC4J instance may not be created or removed through SCF");
    }
    
    // Don't allow deletions on running instances (state 3 is shut down)
    if ( getOasComponentState(containerName) != STATE_STOPPED ){
      // Deletion needs the container to report STATE_STOPPED exactly, so any other state, even one
      // that is not running, also blocks it.
      String message = "The OC4J instance '" + containerName + "' in OAS instance '" + this.instanceName + "' cannot be deleted;  it is currently running.";
      logger.log(Level.WARNING, message );
      throw new Exception(message);
    }
    
      
    // The dcmctl response is kept so that its stdout can be quoted if the container still exists
    // afterwards.
    E1AgentUtils.CommandLineReader rsp = null;
    if ( isUnix() ){
      rsp = E1AgentUtils.CommandLineReader.getInstance(new String[]{"sh", dcmCtl, "removeComponent", "-co", containerName, "-ct", "oc4j"});
    }
    else {
      rsp = E1AgentUtils.CommandLineReader.getInstance(new String[]{dcmCtl, "removeComponent", "-co", containerName, "-ct", "oc4j"});
    }

    // Get the list of components again after deletion
    discover();
    
    // Is the component still in the list ?
    String p = null;
    // Runs after discover, which has already unregistered any container dcmctl no longer lists. A
    // match here means dcmctl still reports the container, so the removal is treated as failed.
    Set<ObjectName> sm = mBeanServer.queryNames(ObjectName.getInstance("jde:instanceName="  + this.instanceName + ",targetType=" + this.targetType + ",j2eeType=J2EEServer,*"), null);
    for ( ObjectName n : sm){
      if (containerName.equals(mBeanServer.getAttribute(n, "name"))){
         p = n.toString();
         break;
      }
    }
    
    if ( p != null ){
      String message = "Unable to delete the OC4J container '" + containerName + "';  the specified container still exists in OAS instance '" + this.instanceName + "'." +
        "  dcmctl result:  " + rsp.getStdout();
        logger.log(Level.WARNING, message );
        throw new Exception(message);
    }
     
    logger.fine("OAS instance '" + this.instanceName + "'; successfully deleted the OC4J instance named " + containerName);
    
    return;
    
  }

  
  /**
   * Pre-register is invoked by the agent when the component is registered with the dictionary.
   * @param server is the mbean server that the instance is being registered in
   * @param objectName  is the name (a proposed name) of the object we are registering
   */  
  public ObjectName preRegister(MBeanServer server, ObjectName objectName) throws Exception{
    // Delegates unchanged, so the instance's ObjectName is whatever the superclass chooses.
    return super.preRegister(server, objectName);
  }
  
  
  /**
   * The postRegister method is invoked by the mbean server; it discovers the OC4J containers of the instance.
   * @param registrationDone
   */
  public void postRegister(Boolean registrationDone){
    
    // The superclass finishes its registration work first. Only then are the OC4J containers
    // discovered and registered as components.
    super.postRegister(registrationDone);
    
    try {
      discover();
    }
    catch (Exception e){
      // Errors from discover are absorbed here and do not leave this method. The instance stays
      // registered with whatever components discover managed to register before it failed.
      registrationDone = Boolean.FALSE;
    }
  }
  
  
  /**
   * No administration URL is provided; returns an empty string.
   */  
  public String getAdminUrl() throws Exception {
    // No URL is built for this target; callers always receive an empty string.
    return "";
  }   
  
  
  /**
   * Represents one OC4J container of the enclosing instance. As an inner class it reaches the
   * outer dcmCtl, opmnCtl, isUnix() and getOasComponentState(...) directly. Its state is never
   * stored; it is always asked of the outer instance.
   */
  public class OASComponent extends OC4JBaseComponent {
    
    private String componentType = null;
    private String componentName = null;
    /**
     * A separate logger under the inner class's name; inside this class it hides the outer static
     * logger.
     */
    private Logger logger = Logger.getLogger(OASComponent.class.getName());
        
    /**
     * Constructor registers the component group dynamically.
     */
    public OASComponent (OAS1012 appServer, String type, String name){      
      super(appServer, name);
      componentType = type;
      componentName = name;
    }

    public String getType(){
      // Maps the type "OC4J" to "J2EEServer", so the ObjectName built in preRegister matches the
      // discover query. Any other type string is returned as given.
      if ( "OC4J".equals(componentType)) return "J2EEServer";
      return componentType;
    }
    
    public int getState() {
      // The state comes live from the outer instance for this container's name on every call; no
      // value is cached.
      return OAS1012.this.getOasComponentState (getName());
    }
    
    public String getName(){ return componentName; }
    
    /**
     * Applications are not tracked one by one, so every application reports the state of its
     * container.
     */
    public int getApplicationState (String name){
      return getState();
    }
    
    public ObjectName getObjectName(){ return objectName; }
    
    
    /**
     * Pre-register is invoked by the agent when the component is registered with the dictionary.
     * @param server is the mbean server that the instance is being registered in
     * @param name  is the name (a proposed name) of the object we are registering
     */
    public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception{
      // The proposed name is ignored and a fixed pattern is used instead. For instance inst1 with
      // target type oas and container app1, the result is
      // jde:instanceName=inst1,targetType=oas,j2eeType=J2EEServer,oasComponentName=app1. The
      // oasComponentName key is what discover reads back.
      objectName = new ObjectName ("jde:instanceName=" + OAS1012.this.getInstanceName() + ",targetType=" + OAS1012.this.getTargetType() + ",j2eeType=" + getType() + ",oasComponentName=" + getName());
      return super.preRegister(server, objectName);
    }    

  
    /**
     * Deploy the EAR to the OC4J instance using dcmctl.  The server is started first if it is not running.
     * @param earPath - the path to the EAR to deploy
     * @param appName from applications.xml deployment descriptor
     * @param properties
     * @return success/failure
     * @throws Exception
     */
    public String deployEAR(String earPath, String appName, Map properties) throws Exception {
      
      // State 1 means the server is up
      if ( getState() != STATE_RUNNING ){
        try {
          // A stopped container is started first. A start failure of any kind, including an Error,
          // is wrapped in an Exception that names the EAR, and nothing is deployed.
          start();
        }
        catch (Throwable e){
          String message = "Unable to deploy the application '" + appName + "' using EAR file '" + earPath + "' to J2EE server '" + 
            getDescription() + "';  the J2EE server could not be started.";
          logger.log(Level.WARNING, message );
          throw new Exception (message, e);
        }
      }
      
      // Deploy using the dcmctl wrapper
      E1AgentUtils.CommandLineReader rsp = null;
      if ( OAS1012.this.isUnix() ){
        // Deploys the EAR to this container under appName through dcmctl, again run through sh on
        // Unix.
        rsp = E1AgentUtils.CommandLineReader.getInstance(new String[]{"sh", OAS1012.this.dcmCtl, "deployApplication", "-co", componentName, "-f", earPath, "-a", appName});
      }
      else {
        rsp = E1AgentUtils.CommandLineReader.getInstance(new String[]{OAS1012.this.dcmCtl, "deployApplication", "-co", componentName, "-f", earPath, "-a", appName});
      }
      
      // The dcmctl exit code alone decides the outcome: zero gives "Success", anything else gives
      // "Failure". A failed deployment does not throw.
      return rsp.getExitCode() == 0 ? "Success" : "Failure";      
    
    }
    
    
    /**
     * Deploy the current WAR to the application server.  
     * @param warPath
     * @param appName
     * @param contextRoot
     * @return Success/Failure
     * @throws Exception
     */
    public String deployWAR (String warPath, String appName, String contextRoot) throws Exception {
    
      if ( getState() != STATE_RUNNING ){
        try {
          // As with deployEAR, the container must be running, or must start, before dcmctl is
          // called.
          start();
        }
        catch (Throwable e){
          String message = "Unable to deploy the application '" + appName + "' using WAR file '" + warPath + "' to J2EE server '" + 
            getDescription() + "';  the J2EE server could not be started.";
          logger.log(Level.WARNING, message );
          throw new Exception (message, e);
        }
      }
    
      // Deploy using the dcmctl wrapper
      E1AgentUtils.CommandLineReader rsp = null;
      if ( OAS1012.this.isUnix() ){
        // Unlike deployEAR, a WAR also passes contextRoot through -rc, which sets the URL prefix
        // of the web module.
        rsp = E1AgentUtils.CommandLineReader.getInstance(new String[]{"sh", OAS1012.this.dcmCtl, "deployApplication", "-co", componentName, "-f", warPath, "-a", appName, "-rc", contextRoot});
      }
      else {
        rsp = E1AgentUtils.CommandLineReader.getInstance(new String[]{OAS1012.this.dcmCtl, "deployApplication", "-co", componentName, "-f", warPath, "-a", appName, "-rc", contextRoot});
      }
      
      // Exit code zero gives "Success" and any other code gives "Failure"; stderr is not checked.
      return rsp.getExitCode() == 0 ? "Success" : "Failure";         
    }
    
    
    /**
     * Redeploy an existing WAR in the application server.  
     * @param warPath
     * @param appName
     * @param contextRoot
     * @return Success/Failure
     * @throws Exception
     */
    public String redeployWAR (String warPath, String appName, String contextRoot) throws Exception {
      
      if ( getState() != STATE_RUNNING ){
        try {
          start();
        }
        catch (Throwable e){
          String message = "Unable to redeploy the application '" + appName + "' using WAR file '" + warPath + "' to J2EE server '" + 
            getDescription() + "';  the J2EE server could not be started.";
          logger.log(Level.WARNING, message );
          throw new Exception (message, e);
        }
      }
      
       // Deploy using the dcmctl wrapper
      E1AgentUtils.CommandLineReader rsp = null;
      if ( OAS1012.this.isUnix() ){
        // Uses redeployApplication on an application that is already deployed, with the same -co,
        // -f, -a and -rc arguments as deployWAR.
        rsp = E1AgentUtils.CommandLineReader.getInstance(new String[]{"sh", OAS1012.this.dcmCtl, "redeployApplication", "-co", componentName, "-f", warPath, "-a", appName, "-rc", contextRoot});
      }
      else {
        rsp = E1AgentUtils.CommandLineReader.getInstance(new String[]{OAS1012.this.dcmCtl, "redeployApplication", "-co", componentName, "-f", warPath, "-a", appName, "-rc", contextRoot});
      }
      
      // As in deployWAR, a non-zero exit code gives "Failure" and does not throw.
      return rsp.getExitCode() == 0 ? "Success" : "Failure";         
      
    }
    
    
    /**
     * Undeploy the application from the applications server.
     * @param appName
     * @return Success
     * @throws Exception when the J2EE server could not be started
     */
    public boolean undeployApplication (String appName) throws Exception {
      
      if ( getState() != STATE_RUNNING ){
        try {
          // Undeployment also needs a running container, so a stopped one is started first.
          start();
        }
        catch (Throwable e){
          String message = "Unable to undeploy the application '" + appName + "' from J2EE server '" + 
            getDescription() + "';  the J2EE server could not be started.";
          logger.log(Level.WARNING, message );
          throw new Exception (message, e);
        }
      }
      
      E1AgentUtils.CommandLineReader rsp = null;
      if ( OAS1012.this.isUnix() ){
        // The method returns true only when the dcmctl exit code is 0.
        rsp = E1AgentUtils.CommandLineReader.getInstance(new String[]{"sh", OAS1012.this.dcmCtl, "undeployApplication", "-co", componentName, "-a", appName});
      }
      else {
        // Removes appName from this container; no archive path is needed.
        rsp = E1AgentUtils.CommandLineReader.getInstance(new String[]{OAS1012.this.dcmCtl, "undeployApplication", "-co", componentName, "-a", appName});
      }
      
      try {
        // Refreshes the instance's component registry after the undeploy. Any failure here is
        // ignored, so it cannot change the returned result.
        OAS1012.this.discover();
      }
      catch (Throwable e){}
      
      return rsp.getExitCode() == 0;
      
    }
    
    
    public String getDescription(){
      // Used in the error messages of the deploy methods, for example "OC4J Instance app1 in OAS
      // instance inst1".
      return "OC4J Instance " + componentName + " in OAS instance " + OAS1012.this.instanceName;
    }    
    
    
    public void start() throws Exception {

      logger.log(Level.INFO, "Attempting to start the OC4J instance '" + getName() + "'.");
      
      // Passing null asks for the state of the whole instance, which the log messages treat as
      // whether opmn is running. This check comes before the container itself is started.
      if ( OAS1012.this.getOasComponentState(null) != STATE_RUNNING ){
        
        // If the server is not up, try to start opmn
        logger.log(Level.INFO, "The OAS container '" + OAS1012.this.instanceName + "' is not currently running (opmn is not running);  " + "attempting to start opmn.");
        
        try {
          // Starts the instance directly through the appServer reference given to the constructor,
          // before the MBean call below.
          appServer.start(null);
        }
        catch (Throwable e){
          String m = "Unable to start the OC4J containe '" + name + "';  the opmn process for OAS instance '" + 
            OAS1012.this.instanceName + "' is not running and could not be started.";
          logger.log(Level.WARNING, m );
          throw new Exception (m, e);
        }
      }
      
      // Start the OAS instance that owns this container
      if ( null != objectName ){
                
        // Builds the owning instance's ObjectName from this component's own targetType and
        // instanceName keys. The start call then goes through the MBean server, which is skipped
        // while this component is unregistered.
        ObjectName appServer = ObjectName.getInstance("jde:targetType=" + objectName.getKeyProperty("targetType") + 
          ",instanceName=" + objectName.getKeyProperty("instanceName"));          
        mBeanServer.invoke (appServer, "start", new Object[]{null}, new String[]{"java.lang.String"});
      }  
      
      // Verify that we are running
      if ( OAS1012.this.getOasComponentState(null) != STATE_RUNNING ){
        // opmn is still not up after both start attempts, so the container cannot be started.
        logger.log(Level.WARNING, "Unable to start the OC4J instance '" + this.getName() + "', OPMN is not running.");
        throw new Exception ("Unable to start the OC4J instance '" + getName() + "', OPMN is not running.");
      }
      
      E1AgentUtils.CommandLineReader rsp = null;
      if ( OAS1012.this.isUnix() ){
        // Asks opmnctl to start only the processes whose process-type equals this container's
        // name.
        rsp = E1AgentUtils.CommandLineReader.getInstance(new String[]{"sh", OAS1012.this.opmnCtl.getAbsolutePath(), "startproc", "process-type=" + getName()});
      }
      else {
        rsp = E1AgentUtils.CommandLineReader.getInstance(new String[]{OAS1012.this.opmnCtl.getAbsolutePath(), "startproc", "process-type=" + getName()});
      }
      
      // Wait up to 30 seconds for the instance to come up
      long timeCheckStart = System.currentTimeMillis();
      // Polls every 5 seconds for up to 30 seconds, checking at about 0, 5, 10, 15, 20 and 25
      // seconds. An interrupt during sleep ends the wait early, and the check below decides the
      // result.
      while (System.currentTimeMillis() - timeCheckStart < 30000) {
        if (getState() == STATE_RUNNING ) {
          break;
        }
        try {
          Thread.sleep(5000L);
        }
        catch (Throwable t) {
          break;
        }
      }
      
      // This final check covers both a timeout and an early wake-up. The opmnctl stdout is
      // attached to help diagnose the failure.
      if ( getState() != STATE_RUNNING ){
        String message  = "Unable to start the OC4J instance '" + getName() + "', the following output was returned from opmnctl:\n\n " + 
          rsp.getStdout();
        logger.log(Level.WARNING, message);
        throw new Exception(message);
      }
      
    } 
    
    
    public void stop() throws Exception {
      
      logger.log(Level.FINE, "Attempting to stop the OC4J instance '" + getName() + "'.");
      
      // Stopping needs opmn to be running; otherwise the method fails before touching opmnctl.
      if ( OAS1012.this.getOasComponentState(null) != STATE_RUNNING ){
        logger.log(Level.WARNING, "Unable to stop the OC4J instance '" + getName() + "', OPMN is not running.");
        throw new Exception ("Unable to stop the OC4J instance '" + getName() + "', OPMN is not running.");
      }
      
      // The opmnctl file must exist and be readable before it is run. This check appears only in
      // stop and not in start or restart.
      if (! OAS1012.this.opmnCtl.exists() || ! OAS1012.this.opmnCtl.canRead()){
        String message  = "Failed to find the opmnctl application in the expected path '" + OAS1012.this.opmnCtl.getAbsolutePath() + "', cannot start the OC4J instance.";
        logger.log(Level.WARNING, message);
        throw new Exception(message);
      }
      
      E1AgentUtils.CommandLineReader rsp = null;
      if ( OAS1012.this.isUnix() ){
        rsp = E1AgentUtils.CommandLineReader.getInstance(new String[]{"sh", OAS1012.this.opmnCtl.getAbsolutePath(), "stopproc", "process-type=" + getName()});
      }
      else {
        rsp = E1AgentUtils.CommandLineReader.getInstance(new String[]{OAS1012.this.opmnCtl.getAbsolutePath(), "stopproc", "process-type=" + getName()});
      }
      
      // Wait up to 60 seconds for the instance to shut down (state 3)
      long timeCheckStart = System.currentTimeMillis();
      // Waits up to 60 seconds in 5-second steps for STATE_STOPPED, which means about twelve
      // checks. An interrupt ends the wait early, as in start.
      while (System.currentTimeMillis() - timeCheckStart < 60000) {
        if (getState() == STATE_STOPPED ) {
          break;
        }
        try {
          Thread.sleep(5000L);
        }
        catch (Throwable t) {
          break;
        }
      }
      
      // Any state other than STATE_STOPPED at this point counts as a failure, and the opmnctl
      // stdout is attached.
      if ( getState() != STATE_STOPPED ){
        String message  = "Unable to stop the OC4J instance '" + getName() + "', the following output was returned from opmnctl:\n\n " + 
          rsp.getStdout();
        logger.log(Level.WARNING, message);
        throw new Exception(message);
      }
      
    }     
    
    public void stopAll(String name) throws Exception {
      
      logger.finer("Recieved request to stop application " + name);
      
      try {
        // The name is used only in log and error messages; the whole container is stopped. Any
        // failure is wrapped with the application name and rethrown.
        stop();
      }
      catch (Throwable t){
        String m = "Unable to stop the application '" + name  + "'.";
        logger.log (Level.WARNING, m, t);
        throw new Exception (m, t);
      }
      
      logger.finer("Successfully stopped application " + name);
      
    }
    
    
    public void restart() throws Exception {
      
      logger.log(Level.FINE, "Attempting to restart the OC4J instance '" + getName() + "'.");
      
      if ( OAS1012.this.getOasComponentState(null) != STATE_RUNNING ){
        logger.log(Level.WARNING, "Unable to restart the OC4J instance '" + this.getName() + "', OPMN is not running.");
        throw new Exception ("Unable to restart the OC4J instance '" + getName() + "', OPMN is not running.");
      }
      
      E1AgentUtils.CommandLineReader rsp = null;
      if ( OAS1012.this.isUnix() ){
        // Restarts only this container's processes through opmnctl restartproc.
        rsp = E1AgentUtils.CommandLineReader.getInstance(new String[]{"sh", OAS1012.this.opmnCtl.getAbsolutePath(), "restartproc", "process-type=" + getName()});
      }
      else {
        rsp = E1AgentUtils.CommandLineReader.getInstance(new String[]{OAS1012.this.opmnCtl.getAbsolutePath(), "restartproc", "process-type=" + getName()});
      }
      
      // The result is judged immediately, with no polling. Any stderr output, or a container state
      // other than 1 right after the command, counts as a failure.
      if ( rsp.getStderr().length() > 0 || OAS1012.this.getOasComponentState(getName()) != 1 ){
        String message  = "Unable to restart the OC4J instance '" + getName() + "', the following output was returned from opmnctl:\n\n " + 
          rsp.getStdout();
        logger.log(Level.WARNING, message);
        throw new Exception(message);
      }
      
    }     
    
    
    public void startApplication(String name) throws Exception {
      // Starts the whole container; the application name is not used.
      this.start();
    }   
    
    public void stopApplication(String name) throws Exception {
      // Stops the whole container, so every application in it stops, not only the named one.
      this.stop();
    }        
    
    public void restartApplication(String name) throws Exception {
      // Restarts the whole container, whatever application name is given.
      this.restart();
    }
    
    
    public String redeployEAR(String earFile, String applicationName, Map deploymentProperties) throws Exception {
      
      if ( getState() != STATE_RUNNING ){
        try {
          // The container is started first if needed; a start failure is wrapped with the EAR file
          // and application name.
          start();
        }
        catch (Throwable e){
          String message = "Unable to redeploy the application '" + applicationName + "' using EAR file '" + earFile + "' to J2EE server '" + 
            getDescription() + "';  the J2EE server could not be started.";
          logger.log(Level.WARNING, message );
          throw new Exception (message, e);
        }
      }
      
      E1AgentUtils.CommandLineReader rsp = null;
      if ( OAS1012.this.isUnix() ){
        // Redeploys the EAR through dcmctl without -rc, like deployEAR.
        rsp = E1AgentUtils.CommandLineReader.getInstance(new String[]{"sh", OAS1012.this.dcmCtl, "redeployApplication", "-co", componentName, "-f", earFile, "-a", applicationName});
      }
      else {
        rsp = E1AgentUtils.CommandLineReader.getInstance(new String[]{OAS1012.this.dcmCtl, "redeployApplication", "-co", componentName, "-f", earFile, "-a", applicationName});
      }
      
      // Unlike the other deploy methods, any stderr output marks a failure and throws; the exit
      // code is not checked. Success returns an empty string.
      if ( rsp.getStderr().length() > 0 ){
        String message  = "Unable to redeploy the application '" + applicationName + "' using earFile + '" + earFile + "';  the following was returned from dcmctl:  " + 
          rsp.getStderr();
        logger.log(Level.WARNING, message);
        throw new Exception(message);
      }
      
      return "";
      
    }   
    
    
    public boolean isDeployable () throws Exception{
      
      // Do not allow anything to be deployed to the home instance
      if ( "home".equals(getName()) ) return false;
      
      // If there are no MBeans representing an application for a J2EEServer, then an application 
      // can be deployed to the server.
      Set<ObjectName> applications = Server.getServer().getMBeanServer().queryNames(ObjectName.getInstance("jde:*"), 
        Query.eq(Query.attr("j2eeServer"), Query.value(objectName.toString())));
      
      if ( ! applications.isEmpty()) return false;
      
      return true;
      
    }  
    
    
    /**
     * Method is used to create the JMS entities in the OC4J instance configuration (jms.xml).
     * @param entityType the element name (queue or topic)
     * @param entityName
     * @param jndiName
     * @param description
     * @param persistenceFile
     * @param integrationQueue
     * @param maxAttempts
     * @param backoffTime
     * @param propagateMessage
     * @param priority  
     */
    public void createJmsEntity(String entityType, String entityName, String jndiName, String description, String persistenceFile, String integrationQueue,
      String maxAttempts, String backoffTime, String propagateMessage, String priority) throws Exception {
        
      // Every JMS method reads the same file, oracleHome/j2ee/<componentName>/config/jms.xml,
      // edits it in memory and writes it back whole. For example, home /u01/oas and container app1
      // give /u01/oas/j2ee/app1/config/jms.xml.
      DOMParser parser = new DOMParser();
      
      java.io.File configFile = new java.io.File (OAS1012.this.oracleHome + java.io.File.separator + "j2ee" + java.io.File.separator + componentName + 
        java.io.File.separator + "config", "jms.xml");
      parser.parse(configFile.toURL());
      
      XMLDocument doc = parser.getDocument();
      
      // Every edit is made directly under the single /jms-server root element selected here.
      Element jmsRoot = (Element)doc.selectSingleNode("/jms-server");
      // entityType, lowercased, is the tag to create, such as queue or topic. Only elements of
      // that same tag are checked for clashes.
      NodeList l = jmsRoot.getElementsByTagName(entityType.toLowerCase());
      
      // Remove any existing element with the same location or name
      Element el;
      for (int i = 0; i < l.getLength(); i++){
        el = (Element) l.item(i);
        // An element clashes if it has the same location (the JNDI name) or the same name. Such
        // elements are removed first so the new entry does not duplicate either one.
        if ( el.getAttribute("location").equals(jndiName) || el.getAttribute("name").equals(entityName)){
          jmsRoot.removeChild(el);
        }
      }
      
      // The new element gets name, location and persistence-file attributes and a description
      // child holding the given text.
      el = doc.createElement(entityType.toLowerCase());
      el.setAttribute("name", entityName);
      el.setAttribute("location", jndiName);
      el.setAttribute("persistence-file", persistenceFile);
      
      Text t;
      Element e = doc.createElement("description");
      t = doc.createTextNode(description);
      
      jmsRoot.appendChild(el);
      el.appendChild(e);
      e.appendChild(t);
      
      // Writes the whole document back over jms.xml, replacing the earlier contents.
      doc.print (new FileOutputStream(configFile));      
      
    }
    
    
    public void createJmsEntityFactory(String isQueue, String name, String jndiName, String propagateMessage, String priority) throws Exception {
      
      DOMParser parser = new DOMParser();
      
      java.io.File configFile = new java.io.File (OAS1012.this.oracleHome + java.io.File.separator + "j2ee" + java.io.File.separator + componentName + 
        java.io.File.separator + "config", "jms.xml");
      parser.parse(configFile.toURL());
      
      XMLDocument doc = parser.getDocument();
      
      Element jmsRoot = (Element)doc.selectSingleNode("/jms-server");
      
      Element el;
      NodeList l;
      
      // Entries at this JNDI location are removed from both the queue and topic factory lists,
      // whatever isQueue says. Changing a factory from queue to topic therefore replaces the old
      // entry rather than adding a second one.
      l = jmsRoot.getElementsByTagName("xa-queue-connection-factory");
      for (int i = 0; i < l.getLength(); i++){
        el = (Element) l.item(i);
        if ( el.getAttribute("location").equals(jndiName)){
          jmsRoot.removeChild(el);
        }
      }
      
      l = jmsRoot.getElementsByTagName("xa-topic-connection-factory");
      for (int i = 0; i < l.getLength(); i++){
        el = (Element) l.item(i);
        if ( el.getAttribute("location").equals(jndiName)){
          jmsRoot.removeChild(el);
        }
      }
    
      String elementName;
      // Only "QUEUE", in any letter case, selects the queue factory; any other value produces a
      // topic factory.
      if ( isQueue.equalsIgnoreCase("QUEUE") ){
        elementName = "xa-queue-connection-factory";
      }
      else {
        elementName = "xa-topic-connection-factory";
      }
      
      el = doc.createElement(elementName);
      // The factory element has only a location attribute, which is the JNDI name.
      el.setAttribute("location", jndiName);
      
      jmsRoot.appendChild(el);
      
      doc.print (new FileOutputStream(configFile));      
      
    
    }  
      
      
    public void removeJmsEntity(String entityName) throws Exception {

      
      DOMParser parser = new DOMParser();
      
      java.io.File configFile = new java.io.File (OAS1012.this.oracleHome + java.io.File.separator + "j2ee" + java.io.File.separator + componentName + 
        java.io.File.separator + "config", "jms.xml");
      parser.parse(configFile.toURL());
      
      XMLDocument doc = parser.getDocument();
      
      Element jmsRoot = (Element)doc.selectSingleNode("/jms-server");
      Element el;
      // Removes queues and topics by their name attribute; the location is not considered.
      NodeList l = jmsRoot.getElementsByTagName("queue");
      for (int i = 0; i < l.getLength(); i++){
          el = (Element) l.item(i);
          if ( el.getAttribute("name").equals(entityName)){
          jmsRoot.removeChild(el);
        }
      }
      
      l = jmsRoot.getElementsByTagName("topic");
      for (int i = 0; i < l.getLength(); i++){
          el = (Element) l.item(i);
          if ( el.getAttribute("name").equals(entityName)){
          jmsRoot.removeChild(el);
        }
      }
      
      // The edited document is written back over jms.xml even when nothing matched.
      doc.print (new FileOutputStream(configFile));      
    }      
            
          
    public void removeJmsEntityFactory(String name) throws Exception {
      
      DOMParser parser = new DOMParser();
      
      java.io.File configFile = new java.io.File (OAS1012.this.oracleHome + java.io.File.separator + "j2ee" + java.io.File.separator + componentName + 
        java.io.File.separator + "config", "jms.xml");
      parser.parse(configFile.toURL());
      
      XMLDocument doc = parser.getDocument();
      
      Element jmsRoot = (Element)doc.selectSingleNode("/jms-server");
      Element el;
      // Factories are matched by their location attribute, the JNDI name, in both the queue and
      // topic lists.
      NodeList l = jmsRoot.getElementsByTagName("xa-queue-connection-factory");
      for (int i = 0; i < l.getLength(); i++){
          el = (Element) l.item(i);
          if ( el.getAttribute("location").equals(name)){
          jmsRoot.removeChild(el);
        }
      }

      l = jmsRoot.getElementsByTagName("xa-topic-connection-factory");
      for (int i = 0; i < l.getLength(); i++){
          el = (Element) l.item(i);
          if ( el.getAttribute("location").equals(name)){
          jmsRoot.removeChild(el);
        }
      }
      
      // As with the other JMS edits, the whole file is rewritten in place.
      doc.print (new FileOutputStream(configFile));      
    } 
    
    
    public void createListenerPort(String name, String connectionFactory, String destination) throws Exception {
      
    }
    
    
    public void removeListenerPort(String name, String destination) throws Exception {
      
    }    
    
    
    public void createSIBus(String name, String[] properties, String whatKind) throws Exception {
      
    }
    
    
    public void removeSiBus(String name, String whatKind) throws Exception {
      
    }    
    

    public String retrieveRMIPort() throws Exception {
      // No RMI port lookup is done; callers always receive an empty string.
      return "";
    }  
  
    
    public String retrieveJMSServerQueuedPort() throws Exception {
      // No queued-port lookup is done; the result is always an empty string.
      return "";
    }
    

    public void configureJVMOption(String property, String value){
      
    }
    
    
  }  // End of inner class OASComponent
  

  
}
