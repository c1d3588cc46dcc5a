package com.brivoza.mgmt.targets.owl;

import java.util.logging.Logger;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/** The management object class for a OWL HTTP Server.
 */
public class OWLHttpServer extends NotificationBroadcasterSupport
  implements MBeanRegistration, NotificationListener
{
  private static final Logger logger = Logger.getLogger(OWLHttpServer.class.getName());
  
  /** The parent OWL object for this HTTP Server. */
  protected OWL1031 parent = null;
  
  /** The cluster that this object belongs to. */
  protected ObjectName clusterObjectName = null;

  /** MBeanServer for the MBeans of this Management Agent. */
  protected MBeanServer mBeanServer = null;
  
  /** The ObjectName of this instance. */
  protected ObjectName objectName = null;
  
  
  /**
   * clusterObjectName is kept as given; this class never checks that it names a registered
   * cluster.
   */
  public OWLHttpServer(OWL1031 parent, ObjectName clusterObjectName)
  {
    super();
    this.parent = parent;
    this.clusterObjectName = clusterObjectName;
  } 

  /**
   * Called at Mbean registration time.
   *
   * @param mBeanServer the Mbean server.
   * @param oname the object name to register this object as.
   * @return ObjectName always null.
   */
  public ObjectName preRegister(MBeanServer mBeanServer, ObjectName oname)
  {
    // Returning null lets the MBean server register this object under the name supplied by the
    // caller, so that name must not be null.
    return null;
  }
  
  /**
   * Called at Mbean post-registration time.
   *
   * @param registrationDone boolean flag indicating Mbean registration.
   */
  public void postRegister(Boolean registrationDone)
  {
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
   * Method to handle notifications sent to this MBean.
   *
   * @param notification the notification object sent to this Mbean.
   * @param handback Object to hand back.
   */
  public void handleNotification(Notification notification,
                                 Object handback)
  {
  }
}
