package com.brivoza.mgmt.components;

import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.Server;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;

import oracle.xml.parser.v2.XMLDocument;

/**
 * Base class for a management component.
 */
public class ManagedComponent implements MBeanRegistration {
  
  /**
   * The component name.
   */
  protected String componentName;
  
  /**
   * The version of the component.
   */
  protected String version;
  
  /**
   * The destination sar filename.
   */
  protected String sar;
  
  /**
   * The component target-type (e.g. jdbc_component,etc..).
   */
  protected String target;
  
  /**
   * The component's jar filename (without path).
   */
  protected String jarfile;

  /**
   * A short description of the component than can be used for display purposes.
   */
  protected String description;

  /**
   * ObjectName used to register this component.
   */
  private ObjectName objectName;

  /**
   * Optional XMLDocument representing an SCF Manifest.
   */
  private XMLDocument scfManifest = null;
  
  /**
   * Local file object
   */
  private File file = null;

  /**
   * The minimum supported agent level for this component.
   */
  private long mimimumAgentLevel = 0;
  
  /**
   * The platform for which this component is suitable. Examples, HP-UX, AIX, etc..
   */
  private String platform = null;
  
  /**
   * @param target The component target-type
   * @param componentName The component name
   * @param description A short description of the component
   * @param version The version of the component
   * @param sar The destination sar filename
   * @param jarfile The jar filename within the components directory, or null if there is none
   * @param scfManifest Optional SCF Manifest, may be null
   * @throws FileNotFoundException If the jar file does not exist or can't be read
   */
  public ManagedComponent(String target, 
                          String componentName, 
                          String description, 
                          String version, 
                          String sar, 
                          String jarfile, 
                          XMLDocument scfManifest) 
  throws FileNotFoundException {
    this.target = target;
    this.componentName = componentName;
    this.description = description;
    this.version = version;
    this.sar = sar;
    this.jarfile = jarfile;
    this.scfManifest = scfManifest;

    // A null jarfile skips the check and leaves file null, so getFileSize, getAbsolutePath and
    // getLastModified then throw NullPointerException; subclasses that pass null, such as
    // JDBCDriverComponent, are in that state.
    if(jarfile != null) {
      file = new File(E1Agent.getAgent().getComponentsDir(), jarfile);
      if(!file.exists() || !file.canRead()) {
        // The message opens a quote around the path but does not close it.
        throw new FileNotFoundException("Unable to find the file '" + file.getAbsolutePath());
      }      
    }
  }

  /**
   * @return The component name
   */
  public String getComponentName() {
    return componentName;
  }
  
  /**
   * Get the version of this component.
   * @return The version or null if it is not set.
   */
  public String getVersion() {
    return this.version;
  }

  /**
   * @return The destination sar filename
   */
  public String getSar() {
    return sar;
  }

  /**
   * @return The component's jar filename
   */
  public String getJarfile() {
    return jarfile;
  }
  /**
   * @return The component target-type
   */
  public String getTarget() {
    return target;
  }
  
  /**
   * @return The component description
   */
  public String getDescription() {
    return description;
  }
  
  
  /**
   * @return The size of the component's file
   */
  public long getFileSize() {
    return file.length();
  }
  
  /**
   * @return The absolute path of the component's file
   */
  public String getAbsolutePath() {
    return file.getAbsolutePath();
  }

  /**
   * @return The last modified time of the component's file
   */
  public long getLastModified() {
    return file.lastModified();
  }

  /**
   * Method required for MBeans that use MBeanRegistration
   */
  public ObjectName preRegister(MBeanServer server, ObjectName name) {
    // The name supplied by the MBean server is kept so that getObjectName and delete can refer to
    // this registration.
    objectName = name;
    return objectName;
  }
  
  /**
   * Get the ObjectName of this MBean.
   * @return The canonical ObjectName, or null if not registered
   */
  public String getObjectName() {
    return (objectName != null) ? objectName.getCanonicalName() : null;
  }

  /**
   * Method required for MBeans that use MBeanRegistration
   */
  public void preDeregister() {
    
  }

  /**
   * Method required for MBeans that use MBeanRegistration
   */
  public void postDeregister() {
    // After deregistration the file reference is dropped, so the file accessors throw
    // NullPointerException.
    objectName =  null;
    file =  null;
  }
  
  /**
   * Delete the component
   * @throws Exception If the component is in use by an instance, or if the file could not be deleted
   */
  public void delete() throws Exception {
    // Build query
    MBeanServer mserver = Server.getServer().getMBeanServer();
    // Every MBean under the "jde" domain whose componentName attribute equals this name is a
    // candidate user of this component.
    QueryExp q = Query.match(Query.attr("componentName"), Query.value(componentName));
    // Check for attached instances
    Set objs = mserver.queryNames(new ObjectName("jde:*"), q);
    for(Iterator i = objs.iterator(); i.hasNext();) {
      ObjectName name = (ObjectName) i.next();
      // Only names that carry an instanceName key count as instances in use; the component's own
      // registration has no such key.
      if(name.getKeyProperty("instanceName") != null) {
        throw new Exception("Unable to delete the component '"+componentName+
                            "', it is being used by the instance '"+name.getKeyProperty("instanceName")+"'.");
      }
    }
    // It is not being used, remove it
    File f = (jarfile != null) ? new File(E1Agent.getAgent().getComponentsDir(), jarfile) : null;
    // A file that no longer exists is not an error; deletion then proceeds straight to
    // unregistering.
    if(f != null && f.exists() && !f.delete()) {
      throw new Exception("Unable to delete the file '"+f.getAbsolutePath()+"', the file may be in use.");
    }
    // Unregistering happens only after the file has been removed, so a failed delete leaves the
    // component registered.
    Server.getServer().unregisterComponent(objectName);
  }

  /**
   * Method required for MBeans that use MBeanRegistration
   */
  public void postRegister(Boolean arg0) {

  }

  /**
   * Get an XMLDocument representing an scf managed object, or null if
   * none exists.
   * @return XMLDocument representing a managed object, or null if
   * none exists.
   */
  public XMLDocument getScfManifest() {
    return this.scfManifest;
  }
  
  /**
   * Get the minimum supported agent level.
   * @return The minimum supported agent level, defaults to zero.
   */
  public long getMinimumAgentLevel() {
    return this.mimimumAgentLevel;
  }
  
  /**
   * Set the minimum supported agent level.
   * @param mimimumAgentLevel The minimum agent level at which the component may be suitably deployed into.
   */
  public void setMimimumAgentLevel(long mimimumAgentLevel) {
    // The stored level is zero until this is called.
    this.mimimumAgentLevel = mimimumAgentLevel;
  } 
  
  /**
   * Set the platform for which this component can be run. 
   * @param platform The platform, such as HP-UX, AIX, Win32, etc..
   */
  public void setPlatform(String platform) {
    this.platform = platform;
  }
  
  /**
   * Get the platform for which this component may be run.
   * @return The platform, such as HP-UX, AIX, Win32, etc..
   */
  public String getPlatform() {
    return this.platform;
  }
}
