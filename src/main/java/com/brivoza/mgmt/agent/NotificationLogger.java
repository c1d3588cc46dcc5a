package com.brivoza.mgmt.agent;

import java.util.logging.Logger;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

public final class NotificationLogger
  extends NotificationBroadcasterSupport
  implements MBeanRegistration, NotificationListener
{

  public NotificationLogger(String fileBaseName)
    throws Exception
  { 
    super();
    // theAgent must be set before the data directory is resolved, because that directory sits
    // under the agent's JDE home.
    this.theAgent = E1Agent.getAgent();

    // Validate the notifications save directory
    this.notifDirectory = new java.io.File(theAgent.getJdeHome(), "data");
    // An existing data directory is reused. Only a failed mkdirs aborts construction, with a
    // logged warning and an exception.
    if (!notifDirectory.exists())
    {
      // The data directory has not yet been created
      if (!notifDirectory.mkdirs())
      {
        String message = 
          new StringBuffer()
            .append("Unable to create the data directory '")
            .append(notifDirectory.getAbsolutePath())
            .append("'.  Received notifications will not be saved.")
            .toString();
        logger.log(java.util.logging.Level.WARNING, message);
        throw new Exception(message);
      }
    }

    // Create the file where remotely generated notifications will be logged.
    long startTime = System.currentTimeMillis();
    // A base name without a dot is kept as given, so "notif" with startTime 1000 later yields the
    // file "notif_1000.sxml" in createNewFile.
    this.requestedFilename 
          = (fileBaseName.indexOf(".") == -1) 
          ? fileBaseName 
          : (new StringBuffer()
                  .append(fileBaseName.substring(0, fileBaseName.indexOf(".")))
                  .append("_")
                  .append(startTime)
                  .append(".sxml")
                  .toString()
                );
    this.createNewFile(startTime);
  }

  /**
   * Records the notification in the XML document and forwards it to the
   * listeners of this broadcaster.
   */
  public void recordNotification
  ( String eventSource, int eventSourcePort, 
    javax.management.Notification event )
  {
    // Locking theDoc keeps save() from printing the document while this element and its children
    // are only partly appended.
    synchronized (theDoc)
    {
      org.w3c.dom.Element eventElem 
              = (org.w3c.dom.Element)
                theDoc.getDocumentElement()
                .appendChild(theDoc.createElement(event.getType()));
      // The hostName and hostPort attributes are optional and are written only for a non-null
      // source and a positive port.
      if (eventSource != null)
        eventElem.setAttribute("hostName", eventSource);
      if (eventSourcePort > 0)
        eventElem.setAttribute("hostPort", Integer.toString(eventSourcePort));

      // The "message"
      eventElem.appendChild(theDoc.createElement("message"))
              .appendChild(theDoc.createTextNode(event.getMessage()));

      // The sequence number
      eventElem.appendChild(theDoc.createElement("sequence"))
              .appendChild(theDoc.createTextNode(Long.toString(event.getSequenceNumber())));

      // The timestamp
      eventElem.appendChild(theDoc.createElement("timestamp"))
              .appendChild(
                theDoc.createTextNode(Long.toString(event.getTimeStamp()))
              );

      // The source object name
      eventElem.appendChild(theDoc.createElement("source"))
              .appendChild(theDoc.createTextNode(event.getSource().toString()));

      // The userData
      Object userData = event.getUserData();
      // A null userData adds no element. Otherwise only its toString() text and class name are
      // stored, not the object itself.
      if (userData != null)
      {
        org.w3c.dom.Element userDataElem 
          = (org.w3c.dom.Element)eventElem.appendChild(theDoc.createElement("userData"));
        userDataElem.appendChild(theDoc.createTextNode(userData.toString()));
        userDataElem.setAttribute("className", userData.getClass().getName());
      }

    }  // End synchronized (theDoc)
    // Set after the lock is released, so that the next timer tick or preDeregister rewrites the
    // notifications file.
    this.dirty = true;
    // Listeners of this broadcaster receive the original notification only after it has been added
    // to theDoc.
    sendNotification(event);
  }

  // The Logger instance
  private static Logger logger 
      = Logger.getLogger(NotificationLogger.class.getName());

  private XMLDocument theDoc        = null;
  private E1Agent theAgent          = null;
  private java.io.File monitorFile  = null;
  private java.io.File notifDirectory = null;
  private String requestedFilename  = null;

  /**
   * Create the file that will store notifications generated by remote MBeans
   * and register it in the index file.
   * <br/>
   * @param startTime  The timestamp that will be used to both uniquely 
   * identify the file and also record the start time of recording
   * notifications into the named file.
   * <br/>
   * @throws Exception
   * <br/>
   * @throws IOException
   */
  private void createNewFile(long startTime)
    throws java.io.IOException, Exception
  {
    if (notifDirectory == null)
      throw new IllegalStateException("notifDirectory must not be null.");

    // Create the file where remotely generated notifications will be logged.
    this.monitorFile 
      = new java.io.File(notifDirectory, 
                          requestedFilename + "_" + startTime + ".sxml");
    // createNewFile returns false when the file already exists, so a name reused with the same
    // startTime fails here rather than overwriting an older log.
    if (!monitorFile.createNewFile())
    {
      logger.log( java.util.logging.Level.WARNING, 
                  new StringBuffer()
                  .append("Unable to create notifications file '")
                  .append(monitorFile.getAbsolutePath())
                  .append(".").toString());
      throw new Exception( new StringBuffer()
                           .append("Unable to create notifications file '")
                           .append(monitorFile.getAbsolutePath())
                           .append(".")
                           .toString()
                         );
    }

    // Setup the XML document for later use
    this.theDoc = new XMLDocument();
    ((org.w3c.dom.Element)theDoc.appendChild(theDoc.createElement("notifications")))
      .setAttribute("startTime", Long.toString(startTime));

    /*
     * Next, the index file that keeps track of the notification
     * files in the data directory.
     */
    java.io.File indexFile = new java.io.File(monitorFile.getParentFile(), "index.xml");
    boolean indexFileUpdated = false;
    // An existing index gets one "file" entry appended for the new log. Any failure leaves
    // indexFileUpdated false, and the index is rebuilt below.
    if (indexFile.exists())
    {
      // Update the indexFile
      java.io.FileOutputStream out = null;
      try
      {
        // Open the document
        DOMParser parser = new DOMParser();
        parser.parse(indexFile.toURL());
        // This local document is the index, not the notifications document held in the field of
        // the same name.
        XMLDocument theDoc = parser.getDocument();
        XMLElement aNode
          = (XMLElement)theDoc.getDocumentElement().appendChild(theDoc.createElement("file"));
        aNode.setAttribute("href", monitorFile.getName());
        aNode.setAttribute("startTime", Long.toString(startTime));
        out = new java.io.FileOutputStream(indexFile);
        theDoc.print(out);
        out.flush();
        indexFileUpdated = true;
      }
      catch (Exception e)
      {
        logger.log(java.util.logging.Level.INFO, new StringBuffer()
                                                .append("Unable to parse the notification logger index file '")
                                                .append(indexFile.getAbsolutePath())
                                                .append("';  the index will be recreated.")
                                                .toString(), e);
      }
      finally
      {
        if (out != null)
        {
          try { out.close(); } catch (Throwable t) { }
        }
      }
    }
    // The index is rebuilt from a directory scan. It lists every file matching
    // requestedFilename_<digits>.sxml, which includes the new file created above, and then adds
    // the active file once more.
    if (!indexFileUpdated)
    {
      // Create the index file
      logger.log(java.util.logging.Level.FINE, 
                  new StringBuffer().append("Creating notification logger index file '")
                                    .append(indexFile.getAbsolutePath())
                                    .append("'.")
                                    .toString());
      // A partly written or unparseable index is removed before it is rebuilt.
      if (indexFile.exists())
        indexFile.delete();
      XMLDocument indexDoc =  new XMLDocument();
      XMLElement selElem
        = (XMLElement)indexDoc.appendChild(indexDoc.createElement("notifications-received"));
      // First, the existing notification files in the directory
      final java.util.regex.Pattern nameScheme 
                = java.util.regex.Pattern
                  .compile(new StringBuffer()
                            .append(requestedFilename)
                            .append("_(\\d+)\\.sxml").toString());
      java.io.File dataDir = indexFile.getParentFile();
      java.io.File files[] 
              = dataDir.listFiles(new java.io.FilenameFilter()
                                  {
                                    public boolean accept(java.io.File dir, String name)
                                    {
                                      java.util.regex.Pattern pattern
                                        = java.util.regex.Pattern
                                          .compile(new StringBuffer()
                                                    .append(requestedFilename).append("_(\\d+)\\.sxml")
                                                    .toString());
                                      return pattern.matcher(name).matches();
                                    }
                                  }
                                );
      for (int i = 0; i < files.length; ++i)
      {
        XMLElement subElem
          = (XMLElement)selElem.appendChild(indexDoc.createElement("file"));
        subElem.setAttribute("href", files[i].getName());
        java.util.regex.Matcher matches = nameScheme.matcher(files[i].getName());
        // The digits captured from the file name are the startTime that was recorded when that
        // file was created.
        if (matches.matches())
          subElem.setAttribute("startTime", matches.group(1));
      }

      // Finally, the active notifications file
      XMLElement subElem = (XMLElement)selElem.appendChild(indexDoc.createElement("file"));
      subElem.setAttribute("href", monitorFile.getName());
      subElem.setAttribute("startTime", Long.toString(startTime));
      java.io.OutputStream out = null;
      try  // Write the file
      {
        out = new java.io.FileOutputStream(indexFile);
        indexDoc.print(out);
        out.flush();
      }
      catch (Throwable tout)
      {
      }
      finally // Close the file
      {
        if (out != null)
          out.close();
      }
    }
    // The empty root document is written at once because dirty starts true, so the file holds
    // valid content before any notification arrives.
    save();
  }

  /**
   * The "dirty" flag...  It is set "true" whenever a notification is recorded
   * in theDoc, so that the notifications file gets rewritten on the next save.
   */
  boolean dirty = true;
  /**
   * This method is synchronized on the instance as well as on theDoc, so timer-driven and
   * deregistration saves cannot overlap.
   */
  private synchronized void save()
    throws java.io.IOException
  {
    if (monitorFile == null)
      throw new IllegalStateException("monitorFile must not be null");
    if (theDoc == null)
      throw new IllegalStateException("theDoc must not be null");

    // With nothing recorded since the flag was last cleared, the file is left untouched.
    if (!dirty)
      return;

    // None of the contained elements of theDoc will be changed during the 
    // save operation.
    synchronized (theDoc)
    {
      java.io.OutputStream out = null;
      try
      {
        // The notifications file is written through E1Agent.encrypt, unlike the index, which is
        // written as plain XML.
        out = E1Agent.encrypt(
                  new java.io.FileOutputStream(monitorFile));
        theDoc.print(out, "UTF-8");
        out.flush();
      }
      catch (Throwable tout)  // Just to be safe.
      {
        if (tout instanceof java.io.IOException)
          throw (java.io.IOException)tout;
        java.io.IOException ioe = new java.io.IOException(
            "Unable to write notifications file '" + monitorFile.getAbsolutePath() + "'.");
        ioe.initCause(tout);
        throw ioe;
      }
      finally
      {
        if (out != null)
        {
          try { out.close(); }
          catch (java.io.IOException ioe_closing) { }
        }
      }
    }

  }


  /**
   * PRIVATE:
   * MBeanRegistration.  Reserved for local use.
   */
  private MBeanServer mBeanServer = null;
  private javax.management.ObjectName objectName = null;
  public javax.management.ObjectName preRegister(javax.management.MBeanServer server, javax.management.ObjectName objectName)
  {
    this.mBeanServer = server;
    this.objectName = objectName;

    // The name is returned unchanged, so the server registers this MBean under the name the caller
    // supplied.
    return objectName;
  }

  /**
   * PRIVATE:
   * MBeanRegistration.  Reserved for local use.
   */
  public void postRegister(Boolean registrationSuccessful)
  {
    // The save timer is created only once registration has succeeded, so an instance that is never
    // registered keeps no timer.
    if (registrationSuccessful)
    {
      timer = new javax.management.timer.Timer();
      timer.addNotification
        ( "notification.logger.save", "", null
        , new java.util.Date(), 2 * 60 * 1000
        );
      // The filter admits only the save type. Notifications this class receives from other sources
      // still reach handleNotification, which checks the type again.
      timer.addNotificationListener
        ( this
        , new javax.management.NotificationFilter()
          {
            public boolean isNotificationEnabled(javax.management.Notification notification)
            {
              return "notification.logger.save".equals(notification.getType());
            }
          }
        , null
        );
      timer.start();
    }
  }

  /**
   * PRIVATE:
   * MBeanRegistration.  Reserved for local use.
   * <br/>
   * @throws java.io.IOException Thrown if there are file related errors.
   */
  public void preDeregister()
    throws java.io.IOException
  {
    // The timer is stopped and released before the final save, so no tick can start another save
    // during or after deregistration.
    if (timer != null)
    {
      timer.stop();
      try { timer.removeNotificationListener(this); } catch (javax.management.ListenerNotFoundException ignored) { }
      timer.removeAllNotifications();
      timer = null;
    }
    // This final save writes any notifications recorded since the last timer tick.
    save();
  }

  /**
   * PRIVATE:
   * MBeanRegistration.  Reserved for local use.
   */
  public void postDeregister()
  {
    this.mBeanServer = null;
    this.objectName = null;
  }

  private javax.management.timer.Timer timer = null;
  public void handleNotification(javax.management.Notification notification, Object handback)
  {
    // Checking dirty here skips the call to save() when nothing new has been recorded.
    if (   "notification.logger.save".equals(notification.getType()) 
        && dirty )
    {
      try
      {
        save();
      }
      catch (java.io.IOException ioe)
      {
        // The timer keeps running, so the save is retried on the next two-minute tick.
        logger.log( java.util.logging.Level.WARNING, 
                    "Unable to save the remote notifications;  will try again in a few minutes.", 
                    ioe);
      }
    }
  }

  public javax.management.ObjectName getObjectName()
  {
    return this.objectName;
  }
}  // END CLASS NotificationLogger
