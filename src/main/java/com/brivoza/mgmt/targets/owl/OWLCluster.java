package com.brivoza.mgmt.targets.owl;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import oracle.xml.parser.v2.XMLElement;

/** The management object class for a OWL cluster.
 */
public class OWLCluster
  implements MBeanRegistration
{
  /**
   * Stays null until preRegister builds it, so getObjectName returns null before the MBean is
   * registered.
   */
  private ObjectName objectName             = null;
  private static final Logger logger        = Logger.getLogger(OWLCluster.class.getName());
  
  /** The parent domain for this cluster. */
  protected OWLDomain parent                = null;
  private String clusterName                = null;
  
  /** A set of servers for this cluster. */
  protected Set serverList                  = new HashSet();

  private MBeanServer mBeanServer           = null;

  /**
   * Constructor
   *
   * @param parent Management object representing the parent domain for
   * this cluster.
   * @param clusterName String name of the cluster for this management
   * object.
   */
  public OWLCluster(OWLDomain parent, String clusterName, XMLElement clusterParams) 
    throws Exception
  {
    super();
    logger.fine("Creating the management object for Oracle Weblogic domain '" + parent.getDomainName() +"', cluster '" + clusterName + "'.");
    
    this.parent = parent;
    this.clusterName = clusterName;
  }
  
  /**
   * Returns the ObjectName for this instance.
   *
   * @return ObjectName
   */
  public ObjectName getObjectName()
  {
    return objectName;
  }
  
  /**
   * Called at Mbean registration time.
   *
   * @param mBeanServer the Mbean server.
   * @param objectName the object name to register this object as.
   * @return ObjectName the object name the object was registered as.
   */
  public ObjectName preRegister(MBeanServer mBeanServer,ObjectName objectName)
    throws MalformedObjectNameException
  {
    Hashtable objectNameParams = new Hashtable();
    
    // The key properties come from the domain's parent (the instance), so two clusters share an
    // ObjectName only if instance, target type, domain and name all match.
    objectNameParams.put("instanceName",parent.getParent().getInstanceName());
    objectNameParams.put("targetType",parent.getParent().getTargetType());
    objectNameParams.put("metricName","owl_cluster");
    objectNameParams.put("domainName",parent.getDomainName());
    objectNameParams.put("name",this.clusterName);
    // The objectName passed in by the caller is ignored; the name built here is the one the MBean
    // server registers.
    this.objectName = ObjectName.getInstance("jde",objectNameParams);
    this.mBeanServer = mBeanServer;
    return this.objectName;
  }
  
  /**
   * Called at Mbean post-registration time.
   *
   * @param registrationDone boolean flag indicating Mbean registration.
   */
  public void postRegister(Boolean registrationDone)
  {
    logger.finest("OWLCluster: Registration Done: '" + registrationDone.booleanValue() + "'");

    // Discovery runs only when registration succeeded; a failed registration passes false and
    // nothing is discovered.
    if (registrationDone.booleanValue() == true)
    {
      // Do discovery in post registration.
      discover();
    }
  }

  /**
   * Simple method to start any servers in a cluster which are down.
   *
   * @return boolean indicating success or failure.
   */
  public boolean startCluster()
  {
    logger.finer("Attempting to start the cluster '" + clusterName + "'");
    // The local iterator hides the serverList field, which holds server name Strings added by
    // addServer; each name is looked up among the domain's servers.
    Iterator serverList = getServerList().iterator();
    OWLJ2EEServer jreptserver = null;
    boolean success = true;
    
    while (serverList != null && serverList.hasNext())
    {
      try
      {
        jreptserver = (OWLJ2EEServer) parent.getOwlActualJ2EEServers().get(serverList.next());
        if (jreptserver != null)
        {
          jreptserver.start();
        }
      }
      catch (Exception e)
      {
        logger.severe("Failed to start server, Caught " + e.getMessage());
        success = false;
      }
    }

    // Returns false when any server failed to start; details of each failure are in the log.
    return success;
  }
  
  /**
   * Called at Mbean pre-deregister time.
   */
  public void preDeregister()
  {
  }
  
  /**
   * Called at Mbean post-deregister time.
   */
  public void postDeregister()
  {
  }
  
  /**
   * Performs the discovery of resources (managed beans) on the target application.
   */
  public void discover()
  {

  }

  /**
   * Adds a Server to this cluster.
   *
   * @param jserver String server name.
   */
  public void addServer(String jserver)
  {
    // A Set already rejects duplicates, so adding the same name twice leaves one entry either way.
    if (!serverList.contains(jserver))
    {
      serverList.add(jserver);
    }
  }

  /**
   * Removes a server from this cluster.
   *
   * @param jserver String server name.
   */
  public void removeServer(String jserver)
  {
    if (serverList.contains(jserver))
    {
      serverList.remove(jserver);
    }
  }
  
  /**
   * Get the cluster name.
   *
   * @return String cluster name.
   */
  public String getClusterName()
  {
    return clusterName;
  }
  
  /**
   * Get the server list
   *
   * @return Set list of server name Strings.
   */
  public Set getServerList()
  {
    // Returns the live set, not a copy; callers that change it change this cluster's membership.
    return serverList;
  }

}
