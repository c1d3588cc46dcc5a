package com.brivoza.mgmt;

import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;

import java.io.File;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.Descriptor;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationListener;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;
import javax.management.modelmbean.InvalidTargetObjectTypeException;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLElement;

import org.apache.commons.modeler.BaseModelMBean;
import org.apache.commons.modeler.modules.ModelerSource;

/**
 * <p>ModelMBean implementation for JDE.</p>
 *
 */

public class JdeModelMBean extends BaseModelMBean
    implements NotificationListener {

    // ---------------------------------------------------------------
    // constants
    // ---------------------------------------------------------------
    
  private static Logger logger = 
       Logger.getLogger(JdeModelMBean.class.getName());

    /**
     * <p>Inner class to store persistence details.</p>
     */
    protected class PersistenceDetail {

        /**
         * Holds default values only. The constructor checks the descriptor for null but reads no
         * fields from it.
         */
        protected String persistPolicy = "Never";

        private long persistPeriod = 0;

        /**
         * <p>Constructor.</p>
         */
        public PersistenceDetail(Descriptor attributeDescriptor)
        {
            if (attributeDescriptor == null) {
                throw new NullPointerException ("The specified attribute descriptor must not be null");
            }
        }


    }

    // ---------------------------------------------------------------
    // instance variables
    // ---------------------------------------------------------------

    protected PersistenceDetail beanPersistenceDetail = null;
    protected String persistName = null;
    protected String persistLocation = null;
    protected Object persistObject = null;
    /**
     * Reset to false at the start of each policy evaluation and never set true in this class.
     */
    boolean persistEnabled = false;

    // ---------------------------------------------------------------
    //  application methods
    // ---------------------------------------------------------------

    /**
     * <p>Constructs an instance of JdeModelMBean with an empty
     * ModelMBeanInfo.</p>
     *
     * @exception MBeanException failed to open or load the persistence
     *                           object
     * @exception RuntimeOperationsException the persistence object does
     *                           not exist.
     */
    public JdeModelMBean() throws MBeanException, RuntimeOperationsException {
        super();
        // Runs after the superclass has set up info. With no ModelMBeanInfo it returns at once, so
        // persistence stays unset.
        evalutePersistencePolicy();
    }

    /**
     * <p>Constructs an instance of JdeModelMBean with the specified
     * ModelMBeanInfo.</p>
     *
     * @param modelMBeanInfo the management interface information for the
     *        ModelMBean
     *
     * @exception MBeanException failed to open or load the persistence
     *                           object
     * @exception RuntimeOperationsException the persistence object does
     *                           not exist.
     */
    public JdeModelMBean(ModelMBeanInfo modelMBeanInfo)
        throws MBeanException, RuntimeOperationsException {
        super(modelMBeanInfo);
        evalutePersistencePolicy();
    }

    /**
     * <p>Constructs an instance of JdeModelMBean for the specified
     * managed class name.</p>
     *
     * @param managedClassName the class name of the managed object
     *
     * @exception MBeanException failed to open or load the persistence
     *                           object
     * @exception RuntimeOperationsException the persistence object does
     *                           not exist.
     */
    public JdeModelMBean(String managedClassName)
        throws MBeanException, RuntimeOperationsException {
        super(managedClassName);
        evalutePersistencePolicy();
    }

    /**
     * <p>Constructs an instance of JdeModelMBean for the specified
     * managed class name using the specified ModelerSource.</p>
     *
     * @param managedClassName the class name of the managed object
     * @param source the source of data to create the MBean metadata
     *
     * @exception MBeanException failed to open or load the persistence
     *                           object
     * @exception RuntimeOperationsException the persistence object does
     *                           not exist.
     */
    public JdeModelMBean(String managedClassName, ModelerSource source) 
        throws MBeanException, RuntimeOperationsException {
        super(managedClassName, source);
        evalutePersistencePolicy();
    }

    /**
     * <p>
     * Extract the persistent policy, persistent name and persistent location
     * information from the appropriate descriptors. 
     * Load the persistent object and 
     * attempt to load overloaded data from a persistent store.</p>
     *
     * @exception MBeanException failed to open or load the persistence
     *                           object
     * @exception RuntimeOperationsException the persistence object does
     *                           not exist.
     */
    private void evalutePersistencePolicy() 
        throws MBeanException, RuntimeOperationsException {

        // Default the persistEnable flag to off.
        //
        persistEnabled = false;
        
        // If there is no MBeanInfo defined then there is 
        // no further work to be done here.
        //
        if (this.info == null) return;

        // Each constructor runs this, so a failure to load persisted state makes construction
        // throw. Checked lookup failures are logged and wrapped as RuntimeOperationsException.
        try {

            // -1- Extract persist location and name
            //
            persistName = (String)this.info.
                getMBeanDescriptor().getFieldValue("persistName");
            // Both the name and the location must be non-empty, otherwise persistence is silently
            // skipped.
            persistLocation = (String)this.info.
                getMBeanDescriptor().getFieldValue("persistLocation");

            // If the persistence location and name are not provided
            // then just return.  Persistence is disabled.
            //
            if (persistName == null  || persistName.length() == 0 ||
                persistLocation == null || persistLocation.length() == 0)
                return;

            // Extract the rest of the persistence information ...
            //
            beanPersistenceDetail = new PersistenceDetail(
               this.info.getMBeanDescriptor());

            // Obtain a persistent location object ...
            //
            persistObject = E1Agent.getAgent().getPersistenceLocation(
                persistLocation, persistName);

            // A missing store for a configured name and location is treated as an error, not as
            // "nothing to load".
            if (persistObject == null)
                throw new RuntimeOperationsException (new
                    RuntimeException("Unable to obtain a persistence object " +
                    "for path '" + persistLocation + "' for named item '" + 
                    persistName + "'." ));

            // We have a valid object, load the data ...
            //
            load();

        }
        catch (MBeanException mbe) {
            logger.log(Level.WARNING, 
                       "Failed to load the persistent state for MBean.", 
                       mbe);
            throw mbe;
        }
        catch (RuntimeOperationsException rte) {
            logger.log(Level.WARNING, 
                       "Failed to load the persistent state for MBean.", 
                       rte);
            throw rte;
        }
        catch (InstanceNotFoundException inf) {
            logger.log(Level.WARNING, 
                       "Failed to load the persistent state for MBean.", 
                       inf);
            // InstanceNotFoundException from load is rethrown wrapped, so callers see only the two
            // declared exception types.
            throw new RuntimeOperationsException (new RuntimeException(inf));
        }
        
    }

    /**
     * <p>Setting an attribute value and persisting the change.
     * Attempt to persist the change if persistence is turned
     * on.</p>
     *
     * @param attribute The identification of the attribute to
     *                  be set and the new value
     *
     * @exception AttributeNotFoundException The attribute
     *                specified is not accessible in the MBean.
     * @exception MBeanException Wraps a
     *                <code>java.lang.Exception</code> thrown when trying
     *                to invoke the setter.
     * @exception ReflectionException Wraps a
     *                <code>java.lang.Exception</code> thrown while trying
     *                to invoke the MBean's setter.
     */
    public void setAttribute(Attribute attribute)
        throws AttributeNotFoundException, MBeanException, ReflectionException {

        // Invoke the ancestor
        //
        super.setAttribute(attribute);

        // Attempt to persist the change.
        //
        ModelMBeanAttributeInfo attrInfo = null;
        // Persistence and caching apply only to attributes described in info. Unknown names have
        // already been handled, or rejected, by the superclass call.
        if ( (attrInfo=info.
                  getAttribute(attribute.getName())) != null) {

            // - determine if this attribute or the bean is persistable
            //
            boolean  updateAttr = 
                checkPersistencePolicy(attrInfo.getDescriptor(), 
                                       attribute.getValue()) ||
                checkPersistencePolicy(info.getMBeanDescriptor(), 
                                       null);

            // Reads the value back through the superclass getter rather than taking
            // attribute.getValue(), so the cached field holds what the resource reports after the
            // set. The timestamp makes the cache current for getAttribute.
            attrInfo.getDescriptor().setField("value", 
                                              super.getAttribute(attribute.getName()));
            attrInfo.getDescriptor().setField("lastUpdatedTimeStamp", 
                                              Long.toString( (new Date()).getTime()));

            // The value is already set on the resource when store fails. The MBeanException
            // message says so, and the cached descriptor fields stay updated.
            if (updateAttr) {
                // - attempt to persist the change
                //
                try {
                    // Superclass store() is assumed to write to the persistence object. The flag
                    // is true when either the attribute or the bean descriptor allows it.
                    store();
                }
                catch (InstanceNotFoundException inf) {
                    throw new MBeanException(inf,
                        "Failed to persist the MBean, however, the value has been set");
                }
            }
        }
     }

    /**
     * <p>Get an attribute value.  The value cached in the attribute
     * descriptor is returned while it is within the currencyTimeLimit;
     * otherwise the value is read again and cached.  If reading fails
     * and the descriptor has a defaultValue, that value is returned.</p>
     *
     * @param name The name of the attribute
     *
     * @exception AttributeNotFoundException The attribute
     *                specified is not accessible in the MBean.
     * @exception MBeanException Wraps a
     *                <code>java.lang.Exception</code> thrown when trying
     *                to invoke the getter.
     * @exception ReflectionException Wraps a
     *                <code>java.lang.Exception</code> thrown while trying
     *                to invoke the MBean's getter.
     */
    public Object getAttribute(String name)
        throws AttributeNotFoundException, MBeanException, ReflectionException {

        ModelMBeanAttributeInfo attrInfo = null;
        Object value = null;
        if ( (attrInfo = info.
                  getAttribute(name)) != null) {

            Descriptor d = attrInfo.getDescriptor();

            // - look for a default value in the descriptor
            //
            boolean hasDefault = false;
            Object defaultValue = null;
            // Presence is checked by field name, so a defaultValue field holding null still counts
            // as a default and replaces a failing read with null.
            String[] fieldNames = d.getFieldNames();
            for (int i = 0; i < fieldNames.length; i++) {
                if ("defaultValue".equals(fieldNames[i])) {
                    defaultValue = d.getFieldValue("defaultValue");
                    hasDefault = true;
                    break;
                }
            }

            // The attribute doesn't have a currencytimelimit so set it to a default
            // of 0 which is no cache
            String currencyTimeLimit = (String)d.getFieldValue("currencyTimeLimit");

            if (null == currencyTimeLimit) {
                //try get a currencyTimeLimit from the parent info object
                currencyTimeLimit = (String)info.getMBeanDescriptor().getFieldValue("currencyTimeLimit");
                // The default "0" is written to the attribute descriptor, so later calls skip the
                // bean descriptor lookup. A limit found on the bean descriptor is not copied down.
                if (null == currencyTimeLimit) {
                    currencyTimeLimit = "0";
                    d.setField("currencyTimeLimit", currencyTimeLimit);
                }
            }
            // A non-numeric limit throws NumberFormatException here, from inside getAttribute.
            long period = new Long( currencyTimeLimit.toString() ).longValue();
            String updateTime = "0";

            boolean cacheIt;
            boolean cacheCurrent = false;

            // Negative limit: cached forever, so the resource is never read. Zero: always read,
            // never cached. Positive: seconds of validity. For example, a limit of 30 with a stamp
            // of 1000000 ms serves the cache until 1030000 ms.
            if (period < 0) {
                cacheIt = true;
                cacheCurrent = false;
            }
            else if (period == 0) {
                cacheIt = false;
                cacheCurrent = true;
            }
            else {
                updateTime = (String)attrInfo.getDescriptor().
                    getFieldValue("lastUpdatedTimeStamp");
                if (updateTime == null) updateTime = "0";
                long updateTimeValue = new Long(updateTime).longValue();

                Date d2 = new Date();

                // Time is compared in ms. A stamp of "0", such as one cleared below, makes any
                // positive limit stale.
                if (d2.getTime() < (updateTimeValue + (period*1000)) ) {
                    cacheIt = true;
                    cacheCurrent = false;
                }
                else {
                    cacheIt = false;
                    cacheCurrent = true;
                }
            }

            // clear the cached value when it is not current
            //
            if (cacheCurrent == true) {
                // Clearing before the read means a failed read without a default leaves the cache
                // empty, not stale.
                d.setField("lastUpdatedTimeStamp","0");
                d.setField("value", null);
            }

            if (cacheIt) {
                value = d.getFieldValue("value");
            }
            else {
                try {
                    value = super.getAttribute(name);
                }
                catch (AttributeNotFoundException anf) {
                    // Each failure type falls back to the default when one exists. The fallback
                    // value is then cached like a real read.
                    if (!hasDefault) throw anf;
                    value = defaultValue;
                }
                catch (MBeanException mbe) {
                    if (!hasDefault) throw mbe;
                    value = defaultValue;
                }
                catch (ReflectionException re) {
                    if (!hasDefault) throw re;
                    value = defaultValue;
                }

                d.setField("lastUpdatedTimeStamp",
                           Long.toString((new Date()).getTime()));
                d.setField("value", value);
            }
        }
        else value = super.getAttribute(name);

        return value;
    }

    /**
     * <p>Invoke an operation.  The last returned value is cached in the
     * operation descriptor according to its currencyTimeLimit; while the
     * cache is current the descriptor's lastReturnedValue field is returned instead
     * of invoking the operation.</p>
     *
     * @exception MBeanException Wraps a
     *                <code>java.lang.Exception</code> thrown while trying
     *                to invoke the MBean's operation.
     * @exception ReflectionException Wraps a
     *                <code>java.lang.Exception</code> thrown while trying
     *                to invoke the MBean's operation.
     */
    public Object invoke(String operName, Object[] opArgs, 
                         String[] sig)
        throws javax.management.MBeanException,
               javax.management.ReflectionException {

        ModelMBeanOperationInfo operInfo = null;
        Object value = null;
        if ( (operInfo = info.
                  getOperation(operName)) != null) {

            // The operation doesn't have a currencytimelimit so set it to a default
            // of 0 which is no cache
            Descriptor d = operInfo.getDescriptor();

            // Same limit lookup and defaulting as getAttribute, applied to the operation
            // descriptor.
            String currencyTimeLimit = (String)d.getFieldValue("currencyTimeLimit");

            if (null == currencyTimeLimit) {
                //try get a currencyTimeLimit from the parent info object
                currencyTimeLimit = (String)info.getMBeanDescriptor().getFieldValue("currencyTimeLimit");
                if (null == currencyTimeLimit) {
                    currencyTimeLimit = "0";
                    d.setField("currencyTimeLimit", currencyTimeLimit);
                }
            }
	    // A non-numeric limit throws NumberFormatException here.
	    long period = new Long( currencyTimeLimit.toString() ).longValue();
            String updateTime = "0";

            boolean cacheIt;
            boolean cacheCurrent = false;
            
            if (period < 0) {               
		cacheIt = true;
		cacheCurrent = false;
	    } 
	    else if (period == 0) {	
		cacheIt = false;
                cacheCurrent = true;
	    } 
	    else {                
		updateTime = (String)operInfo.getDescriptor().
                    getFieldValue("lastUpdatedTimeStamp");            
		if (updateTime == null) updateTime = "0";		    
		long updateTimeValue = new Long(updateTime).longValue();
                            
		Date d2 = new Date(); 
                
		if (d2.getTime() < (updateTimeValue + (period*1000)) ) {
                    cacheIt = true;
                    cacheCurrent = false;
	        }
                else {                   
                    cacheIt = false;
                    cacheCurrent = true;
                }
            }

            // clear the cached value when it is not current
            //
            if (cacheCurrent == true) {   
                d.setField("lastUpdatedTimeStamp","0");                
                d.setField("lastReturnedValue", null);

            }               

            if (cacheIt) {
                // The cache read uses the "lastReturnedValue" field, where results are stored.
                // A cached operation therefore returns the last result.
                value = d.getFieldValue("lastReturnedValue");
            } 
            else {                           
                // let it fly
                value = super.invoke(operName, opArgs, sig);

                d.setField("lastUpdatedTimeStamp", 
                                          Long.toString((new Date()).getTime()));                    
                // Stored under "lastReturnedValue", the field that the stale branch above clears.
                d.setField("lastReturnedValue", value);
            }
        }
	else value = super.invoke(operName, opArgs, sig);

        return value;        
    }

    /**
     * <p>Load any saved data from the persistence location and
     * apply it to the writable attributes.</p>
     *
     * @see javax.management.modelmbean.ModelMBean
     *      #load()
     */
    public void load() throws MBeanException, RuntimeOperationsException, 
                              InstanceNotFoundException {

        // Stays null for any persistence object that is not a File, and then nothing is applied.
        XMLElement persistRoot = null;

        // - Validate that the object is created and ready for operations
        //
        if (persistObject == null) {
            logger.log(Level.WARNING, "ModelMBean::load() called without " +
                       "a valid persistence object, validate the " +
                       "persistLocation and persistName MBean " +
                       "descriptors");
            throw new RuntimeOperationsException(new RuntimeException(
               "ModelMBean::load() called without a valid persistence object, "+
               "validate the persistLocation and persistName MBean descriptors"));
        }

        logger.log(Level.FINER, "Loading persisted MBean values from path '" + 
                   persistLocation + "' with name '" + persistName + "'.");

        // - Determine the persistence location store type and open
        //
        if (persistObject instanceof File)
        try {
            DOMParser p = new DOMParser();
            // A parse failure is logged and wrapped as RuntimeOperationsException. Through the
            // constructors this makes construction fail.
            p.parse(((File)persistObject).toURL());
            persistRoot = (XMLElement)p.getDocument().getDocumentElement();           
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Failed to parse the  persisted MBean values from path '" + 
                       persistLocation + "' with name '" + persistName + "' using path" +
                       ((File)persistObject).getAbsolutePath() + ".");
            throw new RuntimeOperationsException(new RuntimeException(e));
        }

        // - Read the persisted data and apply to the MBean
        //
        if (persistRoot != null) {
            XMLElement element = null;

            // Only writable attributes with a matching saved element that carries a className are
            // restored.
            MBeanAttributeInfo[] attributes = info.getAttributes();
            if (attributes != null) {
                for (int i=0; i<attributes.length; i++) {

                    // - process all attributes that are writable
                    //
                    if (attributes[i].isWritable() == true) {
                        try {
                            // The attribute name is placed directly inside an XPath literal, so a
                            // name containing a single quote makes a malformed query. That failure
                            // is swallowed below, like any other per-attribute error.
                            element = (XMLElement)persistRoot.
                                selectSingleNode("attribute[@name = '"+
                                                 attributes[i].getName()+"']");
                            if (element != null) {
                                String className = element.getAttribute("className");
                                if (className != null){
                                    String valueString = element.getAttribute("value");
                                    // Goes through this class's setAttribute, so restoring a value
                                    // can also trigger store() when the policy allows.
                                    setAttribute(new Attribute(
                                                     attributes[i].getName(),
                                                     E1AgentUtils.
                                                     castToObject( valueString, 
                                                                  className))); 
                                }
                            }
                        }
                        catch (Exception ignore) {}
                    }
                }
            }
        }
    } // load()

    /**
     * True only when the descriptor's descriptorType field holds the literal "descriptorType" and
     * persistPolicy is OnUpdate or Always. valueToCheck is not used.
     */
    private boolean checkPersistencePolicy(Descriptor d, Object valueToCheck)
    {
        boolean result = false;

        // - only a descriptor whose descriptorType field is "descriptorType"
        //   with a persistPolicy of OnUpdate or Always is persisted
        //
        if ("descriptorType".equals((String)d.getFieldValue("descriptorType")) == true) {
            if ("OnUpdate".equals((String)d.getFieldValue("persistPolicy")) ||
                "Always".equals((String)d.getFieldValue("persistPolicy")))
                result = true;
        }
        return result;
    }


    /**
     * <p>This method is the callback for any notifications that
     * are triggered by the underlying source object to which this
     * ModelMBean instance is associated.</p>
     *
     * @param notification The notification object
     * @param handback The handback object
     */
    public void handleNotification(Notification notification,
                                   Object handback) {

        // We need to make sure that the notification object
        // is coming from the registered object
        //
        if (this.resource == handback) {
            // The handback is the resource passed at registration, so notifications from any other
            // registration are dropped. Send failures are logged and never propagate to the
            // broadcaster.
            try {
                super.sendNotification(notification);
            }
            catch (Throwable t) {
                logger.log(Level.WARNING, "Failed to send notification '" + 
                           notification.getType() + "'.", t);
            }
        }
    }

    /**
     * <p>Sets the managed resource and, if it broadcasts notifications,
     * registers this MBean as a listener on it.</p>
     *
     * @param mr The managed resource
     * @param mr_type The managed resource type
     *
     * @exception InstanceNotFoundException
     * @exception InvalidTargetObjectTypeException
     * @exception MBeanException
     * @exception RuntimeOperationsException
     */
    public void setManagedResource(Object mr, String mr_type)
        throws InstanceNotFoundException,
               InvalidTargetObjectTypeException,
               MBeanException,
               RuntimeOperationsException {

        // The resource itself is passed as the handback, which is what handleNotification compares
        // against. Listeners added for earlier resources are not removed.
        super.setManagedResource(mr, mr_type);

        // - If the resource object provides notifications to register
        //   for then do so ...
        //
        if (mr instanceof NotificationBroadcaster) {
            // Register for events of interest
            ((NotificationBroadcaster)mr).
                addNotificationListener(this, null, mr);
        }
    }


}  // JdeModelMBean
