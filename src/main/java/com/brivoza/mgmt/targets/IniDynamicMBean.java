/*
 * Exposes the entries of one INI configuration file as JMX attributes, with the attribute set and
 * each attribute's section and entry name (descriptor fields iniSection and storedName) taken from
 * a commons-modeler ManagedBean. Each read reloads the file through a parser shared by every bean
 * using the same path, then decrypts Base64 values on attributes marked secure. Each write
 * reloads, encrypts secure values, writes through the parser (which rewrites the file when
 * saveOnChange is set), and, once registered with a parent, records a history event and sends a
 * change notification. The nested INIFileParser holds the raw lines for saving, plus parallel
 * vectors of sections, names and values for lookups.
 */
package com.brivoza.mgmt.targets;

import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.agent.Server;
import com.brivoza.mgmt.targets.mgmtconsole.ManagementConsole;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.NoSuchPaddingException;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

import oracle.xml.parser.v2.XMLElement;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.modeler.AttributeInfo;
import org.apache.commons.modeler.ManagedBean;

public class IniDynamicMBean extends NotificationBroadcasterSupport implements DynamicMBean, MBeanRegistration {
	
	private static Logger logger = Logger.getLogger(IniDynamicMBean.class.getName());
	/**
	 * When set, replaces the descriptor's iniSection for reads in getAttribute and for the
	 * empty-value check in performDefaultConfig; writes go through getSectionName, which does not
	 * consult it.
	 */
	protected String iniSectionOverride = null;
	/**
	 * Assigned by preRegister and cleared by postDeregister; while it is null, writes still reach
	 * the file but record no history and send no notification.
	 */
	private ObjectName objectName;
	/**
	 * Every constructor rejects a null bean, so later methods use it without checks.
	 */
	private ManagedBean mb = null;
	private MBeanServer mBeanServer = null;
	/**
	 * Replaced by writing the pseudo-attribute "filename", but configFile and parser keep the file
	 * chosen at construction, so reads and writes continue against that file.
	 */
	protected String filename;
	/**
	 * Receives history events and, if it implements NotificationListener, change notifications;
	 * the four-argument constructor leaves it null, which disables both.
	 */
	protected ManagedTarget parent = null;
	protected String targetType = null;
	protected String instanceName = null;
	/**
	 * Modification time of configFile as of the last successful reload; a failed reload leaves it
	 * unchanged.
	 */
	protected long lastReadTime = 0l;
	protected File configFile = null;
	/**
	 * Shared with every other bean whose path matches case-insensitively, so all access below
	 * synchronizes on this object.
	 */
	private INIFileParser parser;
	/**
	 * Set only by the six-argument constructor; when present it adds a quoted groupName key to the
	 * ObjectName.
	 */
	protected String serverGroupName = null;
	

	/**
	 * Resolves the managed bean by metric name in the parent's registry and builds the file path
	 * from the parent's config directory plus the bean-level configFile field; for example
	 * directory "conf" and field "a.ini" give "conf/a.ini" where the separator is '/'. getInstance
	 * creates the file if it does not exist.
	 */
	public IniDynamicMBean(ManagedTarget aManagedTarget, String aMetric) throws Exception {
		super();
		if (aManagedTarget == null) {
			throw new IllegalArgumentException("The ManagedTarget parent must be set.");
		}
		this.parent = aManagedTarget;
		this.instanceName = aManagedTarget.getInstanceName();
		this.targetType = aManagedTarget.getTargetType();
		this.mb = aManagedTarget.getRegistry().findManagedBean(aMetric);
		
		if (this.mb == null) {
			throw new Exception("Unable to find the commons modeler managed bean for metric with name '" + aMetric + ".");
		}
		
		String agentHome = aManagedTarget.getConfigDir();
		this.filename = agentHome + File.separatorChar + E1AgentUtils.getField(this.mb.getFields(),"configFile");
		this.configFile = new File(this.filename);
		this.parser = INIFileParser.getInstance(this.filename, true);
	}

	/**
	 * Looks the bean up in the process-wide server registry and uses the given path as is; no
	 * parent is set, so writes produce no history or notifications.
	 */
	public IniDynamicMBean(String anInstanceName, String aTargetType, String filename, String aMetric) throws Exception {
		super();
		
		this.instanceName = anInstanceName;
		this.targetType = aTargetType;
		this.mb = Server.getServer().getRegistry().findManagedBean(aMetric);
		
		if (this.mb == null) {
			throw new Exception("Unable to find the commons modeler managed bean for metric with name '" + aMetric + ".");
		}
		
		this.filename = filename;
		this.configFile = new File(this.filename);
		this.parser = INIFileParser.getInstance(this.filename, true);

	}
	
	/**
	 * Takes the managed bean directly, so aMetric only appears in the error message; the
	 * management console singleton becomes the parent.
	 */
	public IniDynamicMBean(String aServerGroupName, String anInstanceName, String aTargetType, String filename, String aMetric, ManagedBean managedbean) throws Exception {
		super();
		
		this.serverGroupName = aServerGroupName;
		this.instanceName = anInstanceName;
		this.targetType = aTargetType;
		this.mb = managedbean;

		if (this.mb == null) {
			throw new Exception("Unable to find the commons modeler managed bean for metric with name '" + aMetric + ".");
		}
		
		this.parent = ManagementConsole.getInstance();
		this.filename = filename;
		this.configFile = new File(this.filename);
		this.parser = INIFileParser.getInstance(this.filename, true);

	}
	
	/**
	 * loadFile empties the parsed vectors and parseLines refills them, so both run under the
	 * parser lock to keep other beans sharing it from seeing an empty model in between. A read
	 * failure is logged and the previous contents stay, because loadFile only swaps in new lines
	 * after the whole file is read.
	 */
	private void reload() {
		try {
			logger.log(Level.FINE, "Reloading the contents of the INI file '" + this.filename + "'.");
			synchronized(this.parser) {
				parser.loadFile();
				parser.parseLines();
			}
			this.lastReadTime = this.configFile.lastModified();
		} catch (IOException e) {
			logger.log(Level.WARNING, "Caught an exception while reloading the contents of the INI file '" + this.filename + "'.", e);
		}

	}
    
	/**
	 * @see javax.management.DynamicMBean#getAttribute(java.lang.String)
	 */
	public Object getAttribute(String attributeName) throws MBeanException, MBeanException, AttributeNotFoundException {

		// These two pseudo-attributes are answered without reading the file.
		if ("filename".equals(attributeName)) {
			return this.filename;
		}
		
		if ("modelerType".equals(attributeName)) {
			return this.getClass().getName();
		}
		
		AttributeInfo ai = null;
		
		// Linear search by name; the first matching attribute wins.
		for (int i = 0; i < this.mb.getAttributes().length; i++) {
			if (this.mb.getAttributes()[i].getName().equals(attributeName)) {
				ai = this.mb.getAttributes()[i];
				break;
			}
		}
		
		if (ai == null) {
			throw new AttributeNotFoundException("Unable to find attribute named '" + attributeName + "' in managed bean '" + this.mb.getName() + ".");
		}
		
		// Reloading on every read makes edits made outside the agent visible, at the cost of
		// rereading the whole file per attribute.
		this.reload();
		
		String value = null;
		
		synchronized(this.parser) {
			// The parser returns "" rather than null for a missing section or entry.
			value = this.parser.getValue( (this.iniSectionOverride != null ? this.iniSectionOverride : E1AgentUtils.getField(ai,"iniSection")), E1AgentUtils.getField(ai,"storedName"));
		}
		
		// Only values marked secure and made solely of Base64 characters are decrypted; any
		// decryption failure is swallowed and the stored encoded text is returned.
		if ((value != null) && (Base64.isArrayByteBase64(value.getBytes())) && "true".equals(E1AgentUtils.getField(ai.getFields(),"secure"))) {
			try {
				E1Agent.getAgent();
				String decrypted = new String(E1Agent.decrypt(Base64.decodeBase64(value.getBytes())));
				value = decrypted;
			} catch (NoSuchPaddingException e) {
				// bury
			} catch (NoSuchAlgorithmException e) {
					// bury
			} catch (IOException e) {
				// bury
			} catch (InvalidKeySpecException e) {
				// bury
			} catch (InvalidKeyException e) {
				// bury
			}						
		}

		// The string is converted to the attribute's declared type before returning.
		return E1AgentUtils.castToObject(value, ai.getType());
	}

	/**
	 * @see javax.management.DynamicMBean#setAttribute(javax.management.Attribute)
	 */
	public void setAttribute(Attribute attribute) throws MBeanException, MBeanException, AttributeNotFoundException {
		// Without a user name the history event omits the userName attribute.
		this.setAttributeWithUserName(attribute, null);
	}
	
	public void setAttributeWithUserName(Attribute attribute, String userName) throws MBeanException, MBeanException, AttributeNotFoundException {

		// Only this.filename changes; the reload still reads the file the parser was built for.
		if ("filename".equals(attribute.getName())) {
			this.filename = attribute.getValue().toString();
			this.reload();
			return;
		}
		
		// Writes to modelerType are accepted and ignored.
		if ("modelerType".equals(attribute.getName())) {
			return;
		}
		
		AttributeInfo ai = null;
		
		for (int i = 0; i < this.mb.getAttributes().length; i++) {
			if (this.mb.getAttributes()[i].getName().equals(attribute.getName())) {
				ai = this.mb.getAttributes()[i];
				break;
			}
		}
		
		if (ai == null) {
			throw new AttributeNotFoundException("Unable to find attribute named '" + attribute.getName() + "' in managed bean '" + this.mb.getName() + ".");
		}

		// The secure flag drives both the masking in the log line below and encryption before
		// writing.
		boolean encrypt = "true".equals(E1AgentUtils.getField(ai.getFields(),"secure")); 
				
		logger.log(Level.FINER, "Setting the attribute '" + attribute.getName() + "' to value '" + (encrypt ? "****************" : attribute.getValue()) + "' in INI file '" + this.filename + "'.");
		try {
			String oldValue = null;
			
			// Reloading and reading the old value under one lock makes oldValue reflect the file
			// as it is just before this write.
			synchronized(this.parser) {
				// make sure we're reading the latest copy of the file
				this.reload();
				
				// Writes use the overridable getSectionName and getEntryName hooks rather than
				// iniSectionOverride.
				oldValue = this.parser.getValue( this.getSectionName(ai), this.getEntryName(ai));
			}
			// newerValue holds the plaintext old value used for the change comparison, while
			// oldValue keeps the stored form for the history event.
			String newerValue = oldValue;
			
			String value = attribute.getValue().toString();

			// Decrypts only for the comparison; on failure newerValue stays encoded, so the
			// comparison treats the write as a change.
			if ((oldValue != null) && (oldValue.length() > 0) && encrypt && (Base64.isArrayByteBase64(oldValue.getBytes()))) {

				
				try {
					E1Agent a = E1Agent.getAgent();
					String decrypted = new String(a.decrypt(Base64.decodeBase64(oldValue.getBytes())));
					newerValue = decrypted;
				} catch (NoSuchPaddingException e) {
					// bury
				} catch (NoSuchAlgorithmException e) {
						// bury
				} catch (IOException e) {
					// bury
				} catch (InvalidKeySpecException e) {
					// bury
				} catch (InvalidKeyException e) {
					// bury
				}						
			}

			// Unlike reads, an encryption failure aborts with MBeanException before setValue runs,
			// so nothing is written.
			if ((value != null) && (encrypt)) {
				try {
					E1Agent a = E1Agent.getAgent();
					String encrypted = new String(Base64.encodeBase64(a.encrypt(value.getBytes())));
					value = encrypted;
				} catch (NoSuchPaddingException e) {
					throw new MBeanException(e, "Unable to encrypt the value of attribute '" + attribute.getName() + "'.");
				} catch (NoSuchAlgorithmException e) {
					throw new MBeanException(e, "Unable to encrypt the value of attribute '" + attribute.getName() + "'.");
				} catch (IOException e) {
					throw new MBeanException(e, "Unable to encrypt the value of attribute '" + attribute.getName() + "'.");
				} catch (InvalidKeySpecException e) {
					throw new MBeanException(e, "Unable to encrypt the value of attribute '" + attribute.getName() + "'.");
				} catch (InvalidKeyException e) {
					throw new MBeanException(e, "Unable to encrypt the value of attribute '" + attribute.getName() + "'.");
				}						
			}

			synchronized(this.parser) {
				// Updates the in-memory model and lines; when the parser has saveOnChange set, the
				// whole file is rewritten here.
				this.parser.setValue( this.getSectionName(ai), this.getEntryName(ai), value);
			}

			// A change is recorded only with a parent and a registered name, and only when the
			// plaintext differs; for example old "abc" set to "abc" records nothing, set to "abd"
			// records oldValue "abc" and newValue "abd". For secure attributes both recorded
			// values are the stored encrypted forms.
			if ((this.parent != null) && ((((newerValue == null) && (attribute.getValue() != null)) || (!newerValue.equals(attribute.getValue().toString()))) && (this.objectName != null))) {
				XMLElement e = this.parent.recordHistoricalEvent("configMetricChanged");
				e.setAttribute("objectName", this.objectName.toString());
				e.setAttribute("oldValue", (oldValue != null ? oldValue : "[null]"));
				e.setAttribute("newValue", (value != null ? value : "[null]"));
				e.setAttribute("name", ai.getName());
				if (userName != null) e.setAttribute("userName", userName);
				
				// Message IDs from the attribute descriptor and from the bean-level fields are
				// attached so consumers of the history can caption the change.
				String caption = E1AgentUtils.getField(ai,"messageID");
				if (caption != null) {
					e.setAttribute("messageID", caption);
				}
				String area = E1AgentUtils.getField(this.mb.getFields(),"messageID");
				if (area != null) {
					e.setAttribute("parentMessageID", area);
				}

				// The history document is saved before notifying; the notification carries the
				// file path as user data and reaches the parent if postRegister subscribed it.
				this.parent.saveHistoryDocument();
				this.sendNotification(new Notification("Ini.Attribute.Changed",this.objectName,System.currentTimeMillis(),this.filename));
			}
			
			
		} catch (IOException e) {
			// By now the parser's in-memory lines already hold the new value; the next reload
			// replaces them with what is on disk.
			logger.log(Level.WARNING, "Unable to save the attribute '" + attribute.getName() + "' to INI file '" + this.filename + "', the changes will be lost.", e);
			throw new MBeanException(e);
		}		
	}
	
	/**
	 * Subclasses can override these two hooks to redirect where writes land.
	 */
	protected String getSectionName(AttributeInfo ai) {
		return E1AgentUtils.getField(ai,"iniSection");
	}
	
	protected String getEntryName(AttributeInfo ai) {
		return E1AgentUtils.getField(ai,"storedName");
	}

	/**
	 * @see javax.management.DynamicMBean#getAttributes(java.lang.String[])
	 */
	public AttributeList getAttributes(String[] attributeNames) {
		// A null or empty request yields null, not an empty list.
		if ((attributeNames == null) || (attributeNames.length == 0)) {
			return null;
		}
		
		AttributeList list = new AttributeList();
		
		// Unknown or failing attributes are skipped silently, so the list can be shorter than the
		// request.
		for (int i = 0; i < attributeNames.length; i++) {
			try {
				list.add(new Attribute(attributeNames[i], this.getAttribute(attributeNames[i])));
			} catch (MBeanException e) {
			} catch (AttributeNotFoundException e) {
			}
		}
				
		return list;
	}

	/**
	 * @see javax.management.DynamicMBean#setAttributes(javax.management.AttributeList)
	 */
	public AttributeList setAttributes(AttributeList attributes) {

		// Each attribute is written separately and failures are swallowed; the input list is
		// returned unchanged whatever succeeded.
		Iterator it = attributes.iterator();

		while (it.hasNext()) {
			try {
				this.setAttribute((Attribute)it.next());
			} catch (Exception e) {
			}
		}
		
		return attributes;
	}

	/**
	 * Operation names and signatures are matched by string; unknown operations or mismatched
	 * signatures return null without error, and validateAttribute does nothing.
	 */
	public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {

		if ("reload".equals(actionName)) {

			if ((params == null) || (params.length == 0 )) {
				// A reload runs only when no parameters are passed.
				this.reload();
			}
			
		} else if ("performDefaultConfig".equals(actionName)) {

			if ((signature != null) && (signature.length == 1) && ("java.lang.String".equals(signature[0]))) {
				performDefaultConfig((String)params[0]);
			}
			
		} else if ("validateAttribute".equals(actionName)) {

			if ((signature != null) && (signature.length == 1) && ("java.lang.String".equals(signature[0]))) {
				// not supported for now.
			}

		} else if ("setAttributeWithUserName".equals(actionName)) {

			if ((signature != null) && (signature.length == 2) && ("javax.management.Attribute".equals(signature[0])) && ("java.lang.String".equals(signature[1]))) {
				try {
					// AttributeNotFoundException is wrapped so invoke stays within its declared
					// exceptions; MBeanException passes through.
					this.setAttributeWithUserName((Attribute)params[0], (String)params[1]);
				} catch (AttributeNotFoundException e) {
					throw new MBeanException(e);
				}
			}
		}
		
		return null;
	}

	/**
	 * @see javax.management.DynamicMBean#getMBeanInfo()
	 */
	public MBeanInfo getMBeanInfo() {
		// Adds a setAttributeWithUserName operation to the modeler's info so JMX clients can reach
		// it through invoke. The casts assume the modeler returns model-typed arrays; any failure
		// returns the unmodified info, and invoke still handles the operation.
		ModelMBeanInfo mbi1 = mb.createMBeanInfo();
		
	 	MBeanOperationInfo[] origOps = null;
		origOps = mbi1.getOperations();
		// One extra slot at the end for the added operation.
		ModelMBeanOperationInfo[] newOps = new ModelMBeanOperationInfo[origOps.length + 1];
		System.arraycopy(origOps, 0, newOps, 0, origOps.length);
		MBeanInfo mbi2 = null;
		try {
			MBeanParameterInfo[] parameterInfo = new MBeanParameterInfo[2];
			parameterInfo[0] = new MBeanParameterInfo("attribute", "javax.management.Attribute", "Attribute");
			parameterInfo[1] = new MBeanParameterInfo("userName", "java.lang.String", "User Name");
			newOps[origOps.length] = new ModelMBeanOperationInfo("setAttributeWithUserName", "Sets Attribute With User Name", parameterInfo, "java.lang.Object", MBeanOperationInfo.ACTION);
			mbi2 = new ModelMBeanInfoSupport(mbi1.getClassName(), mbi1
						.getDescription(), (ModelMBeanAttributeInfo[]) mbi1
						.getAttributes(), (ModelMBeanConstructorInfo[]) mbi1.getConstructors(), newOps,
						(ModelMBeanNotificationInfo[]) mbi1.getNotifications());
		} catch (Throwable t) {
			mbi2 = (MBeanInfo) mbi1;
		}		
		return mbi2;
	}

	/**
	 * The supplied name is ignored and a name in domain "jde" is built from instanceName,
	 * targetType, metricType=config, metricName, plus groupName and metricGroup when present.
	 * ObjectName.quote lets any characters appear in the group name value; metricGroup is added
	 * only when the descriptor value is non-empty.
	 */
	public ObjectName preRegister(MBeanServer mBeanServer, ObjectName objectName)
			throws Exception {
		this.mBeanServer = mBeanServer;
		Hashtable t = new Hashtable();
		t.put("instanceName", this.instanceName);
		t.put("targetType", this.targetType);
		t.put("metricType","config");
		if (this.serverGroupName != null) {
			t.put("groupName", ObjectName
					.quote(this.serverGroupName));
		}			
		if ((this.mb != null) && (this.mb.createMBeanInfo() != null)) {
			Object value = mb.createMBeanInfo().getMBeanDescriptor()
					.getFieldValue("metricGroup");
			if ((value != null) && (value.toString().length() > 0)) {
				t.put("metricGroup", value.toString());
			}
		}
		t.put("metricName", this.mb.getName());
		this.objectName = new ObjectName("jde", t);
		return this.objectName;
	}
	/**
	 * Subscribes the parent so it receives the Ini.Attribute.Changed notifications sent by
	 * setAttributeWithUserName.
	 */
	public void postRegister(Boolean registrationDone) {
		if ((this.parent != null) && (this.parent instanceof NotificationListener)) {
			this.addNotificationListener((NotificationListener)this.parent, null, null);
		}
	}
	/**
	 * A failed removal is only logged, so deregistration proceeds.
	 */
	public void preDeregister() {
		if ((this.parent != null) && (this.parent instanceof NotificationListener)) {
			try {
				this.removeNotificationListener((NotificationListener)this.parent);
			} catch (Exception e) {
				logger.fine("Could not remove the notification listener for bean");
			}
		}
	}
	/**
	 * Clearing objectName stops later writes from recording history or notifying.
	 */
	public void postDeregister() {
		this.mBeanServer = null;
		this.objectName = null;
	}
	
	
	
	
	
	/**
	 * For each attribute that names an INI section and entry and matches the current platform,
	 * writes the descriptor default when mode is "resetData" or the entry is empty, then makes
	 * sure the value contains the defaultEntryMustContain token. All writes go through
	 * setAttribute, so secure values are encrypted and changes reach history.
	 */
	public void performDefaultConfig(String mode) {
		
		// bubble up if for some reason we have an empty list of attributes
		MBeanInfo mbi = this.getMBeanInfo();
		
		// The cast holds because getMBeanInfo returns model info in both its paths.
		ModelMBeanAttributeInfo[] ai = (ModelMBeanAttributeInfo[])mbi.getAttributes();
		
		if (ai == null) {
			return;
		}
		
		for (int i = 0; i < ai.length; i++) {
			
			// ignore the modeler type attribute
			if ("modelerType".equals(ai[i].getName())) {
				continue;
			}
			
			// get the INI file section and name from the descriptor
			String section = (String)ai[i].getDescriptor().getFieldValue("iniSection");
			String entry = (String)ai[i].getDescriptor().getFieldValue("storedName");
			// A platforms field is matched by substring against the current platform name; without
			// it the attribute applies on every platform.
			String platform = (String)ai[i].getDescriptor().getFieldValue("platforms");
			String realPlatform = E1Agent.getAgent().getPlatform();
			
			if (platform != null) {
				if (platform.indexOf(realPlatform) == -1) {
					continue;
				}
				
			}
			
			if ((section == null) || (entry == null)) {
				// not defined in the descriptor, so it must not be something we
				// write to the INI file, ignore it
				continue;
			}
			
			logger.log(Level.FINER, "Determing the default value for attribute '" + ai[i].getName() + "' for ini section '" + section + "', entry '" + entry + "'.");
			
			// get the default value from the descriptor
			String defaultValue = (String)ai[i].getDescriptor().getFieldValue("default." + E1Agent.getAgent().getPlatform());
			
			if (defaultValue == null) {
				defaultValue = (String)ai[i].getDescriptor().getFieldValue("default");
			} else {
				logger.log(Level.FINER, "Using platform specfic value of '" + defaultValue + "'.");
			}
			
			if (defaultValue == null) {
				// there is no defined default value so we'll ignore this value
				logger.log(Level.FINER, "There is no default value for attribute '" + ai[i].getName() + "' for ini section '" + section + "', entry '" + entry + "', ignoring.");
			} else if ("resetData".equals(mode) || "".equals(this.parser.getValue((this.iniSectionOverride != null ? this.iniSectionOverride : section), entry))) {
				// only write the default when resetting or when the file has no value yet
				logger.log(Level.FINE, "Setting the default value for object '" + this.objectName.toString() + "' to value '" + defaultValue);
				// set the attribute value based on the descriptor
				try {
					// The default string is converted to the declared type first because
					// setAttribute stringifies the value again.
					this.setAttribute(new javax.management.Attribute(ai[i].getName(), E1AgentUtils.castToObject(defaultValue,ai[i].getType())));
				} catch (Exception e) {
					logger.log(Level.FINER, "Unable to set the default value for object '" + this.objectName.toString() + "', attribute '" + ai[i].getName() + "' to value '" + defaultValue);
				}
			}

			logger.log(Level.FINER, "Determing the defaultEntryMustContain value for attribute '" + ai[i].getName() + "' for ini section '" + section + "', entry '" + entry + "'.");
			
			// get the default value from the descriptor
			String entryMustContain = (String)ai[i].getDescriptor().getFieldValue("defaultEntryMustContain." + E1Agent.getAgent().getPlatform());
			
			if (entryMustContain == null) {
				entryMustContain = (String)ai[i].getDescriptor().getFieldValue("defaultEntryMustContain");
			} else {
				logger.log(Level.FINER, "Using platform specfic value of '" + entryMustContain + "'.");
			}
			
			if (entryMustContain == null) {
				// there is no defined default value so we'll ignore this value
				logger.log(Level.FINER, "There is no defaultEntryMustContain value for attribute '" + ai[i].getName() + "' for ini section '" + section + "', entry '" + entry + "', ignoring.");
				continue;
			}
			try {
				// Read through getAttribute, so the file is reloaded and secure values arrive
				// decrypted.
				String currentValue = this.getAttribute(ai[i].getName()).toString();
				
				// Plain substring test; a token already present anywhere leaves the value
				// untouched.
				if (currentValue.indexOf(entryMustContain) == -1) {
					StringBuffer newValue = new StringBuffer(currentValue);
					
					logger.log(Level.FINER, "Determing the defaultEntryMustContainAndBeBefore value for attribute '" + ai[i].getName() + "' for ini section '" + section + "', entry '" + entry + "'.");

					// get the default value from the descriptor
					String entryMustContainAndBeBefore = (String)ai[i].getDescriptor().getFieldValue("defaultEntryMustContainAndBeBefore." + E1Agent.getAgent().getPlatform());

					if (entryMustContainAndBeBefore == null) {
						entryMustContainAndBeBefore = (String)ai[i].getDescriptor().getFieldValue("defaultEntryMustContainAndBeBefore");
					}

					if (entryMustContainAndBeBefore == null) {
						// there is no defined default value so we'll ignore this value
						logger.log(Level.FINER, "There is no defaultEntryMustContainAndBeBefore value for attribute '" + ai[i].getName() + "' for ini section '" + section + "', entry '" + entry + "', ignoring.");
						// Appended as is with no separator added, so any separator must be part of
						// the descriptor value.
						newValue.append(entryMustContain);
					} else {
						logger.log(Level.FINE, "Updating the value for object '" + this.objectName.toString() + "' to have additional value '" + entryMustContain + "' but that value shall not come before '" + entryMustContainAndBeBefore + "' in the list of values.");

						int idx = newValue.indexOf(entryMustContainAndBeBefore);
						
						if (idx == -1) {
							logger.log(Level.FINE, entryMustContainAndBeBefore + " not in the list of values.  Appending '" + entryMustContain + "' to the end.");
							newValue.append(entryMustContain);
						} else {
							// Inserts one character before the match, or at 0 when the match
							// starts the value; for example value "AB,CD", marker "CD" (idx 3) and
							// token ",EF" insert at 2 giving "AB,EF,CD".
							newValue.insert(idx > 0 ? idx-1 : 0,entryMustContain);
						}
						
					}
					
					//set the value as we've made a change to the current value
					this.setAttribute(new Attribute(ai[i].getName(),E1AgentUtils.castToObject(newValue.toString(), ai[i].getType())));
					
				} else {
					logger.log(Level.FINER, entryMustContain + " for attribute '" + ai[i].getName() + "' for ini section '" + section + "', entry '" + entry + "' already exists.  Ignoring");
				}
			} catch (Exception e) {
				// Any failure for this attribute is logged and the loop moves on to the next.
				logger.log(Level.FINER, "Unable to set the defaultEntryMustContain value for object '" + this.objectName.toString() + "', attribute '" + ai[i].getName() + "' with value '" + entryMustContain);				
			}
		}
	}
	/**
	 * In-memory INI model: lines keeps trimmed raw lines in file order for saving, and subjects,
	 * variables and values are parallel, where subjects[i] pairs with the name Vector variables[i]
	 * and the value Vector values[i] in matching order. Every method synchronizes on the instance.
	 */
	public static class INIFileParser {
		protected java.util.Vector lines;
		protected java.util.Vector subjects;
		protected java.util.Vector variables;
		protected java.util.Vector values;
		protected String fileName;
		protected boolean saveOnChange = false;
		
		/**
		 * Keys are lowercased paths, so paths differing only in case share one parser.
		 */
		private static java.util.Hashtable parserTable = new java.util.Hashtable();
		
		/**
		 * Created under the class lock so one path never gets two parsers; the first caller's
		 * saveOnChange setting is kept.
		 */
		public static INIFileParser getInstance(String filename, boolean saveOnChange) throws IOException {
			synchronized(INIFileParser.class) {
				if (!parserTable.containsKey(filename.toLowerCase())) {
					parserTable.put(filename.toLowerCase(), new INIFileParser(filename,saveOnChange));
				}
				
				return (INIFileParser)parserTable.get(filename.toLowerCase());
			}
		}
		
		/**
		 * A missing file is first created with a single comment line, then loaded and parsed like
		 * any other.
		 */
		private INIFileParser(String theFile, boolean saveOnChange) throws IOException{
			this.saveOnChange = saveOnChange;
			fileName = theFile;
			
			File newFile = new File(theFile);
			
			if(!newFile.exists()) {
				if(!createFile()) {
					return;
				}
			}
			loadFile();
			parseLines();
		}
		/**
		 * Creates missing parent directories and throws if that fails, then writes a one-line
		 * comment header.
		 */
		protected synchronized boolean createFile() throws IOException {
			
			File newFile = new File(this.fileName);
			
			if (!newFile.getParentFile().exists()) {
				if (!newFile.getParentFile().mkdirs()) {
					throw new IOException("Unable to create the configuration file '" + newFile.getAbsolutePath() + "';  verify the operating system user has appropriate privelages.");
				}
			}
			
			synchronized(this) {
				java.io.DataOutputStream dos = new java.io.DataOutputStream(new java.io.FileOutputStream(newFile));
				dos.writeBytes(";INI File: " + this.fileName + System.getProperty("line.separator"));
				dos.close();
			}
			return true;
		}
		/**
		 * Replaces lines only after the whole file is read and empties the parsed vectors, so
		 * parseLines must follow before any lookup.
		 */
		public synchronized void loadFile() throws IOException {
			synchronized(this) {					
				java.util.Vector newLines = new java.util.Vector();
				
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));
				
				while(true) {
					String dataLine = reader.readLine();

					if(dataLine == null) {
						break;
					}
					// Trimming means indentation is not preserved when the file is saved.
					newLines.addElement(dataLine.trim());
					
				}
				
				reader.close();
				lines = newLines;
				subjects = new java.util.Vector();
				variables = new java.util.Vector();
				values = new java.util.Vector();
			}
		}
		/**
		 * A "[name]" line sets the current section; assignments before any section have a null
		 * section and are dropped by addValue. A repeated key keeps its first position but takes
		 * the later value.
		 */
		public synchronized void parseLines() throws IOException {
			String dataLine = null;
			String currentSubject = null;
			for(int i = 0; i < lines.size(); i++) {
				dataLine = (String)lines.elementAt(i);
				if(isaSubject(dataLine)) {
					// Strips the brackets, so "[DB]" gives "DB".
					currentSubject = dataLine.substring(1,dataLine.length() - 1);
					continue;
				}
				if(isanAssignment(dataLine)){
					addAssignment(currentSubject,dataLine);
				}
			}		
		}
		/**
		 * Splits at the first "=": "A=b=c" gives name "A" and value "b=c". Spaces around "=" stay
		 * in the name and value, and an empty name or value is not stored.
		 */
		protected synchronized boolean addAssignment(String currentSubject, String currentLine) throws IOException {
			int equalsLocation = currentLine.indexOf("=");
			String varName = currentLine.substring(0,equalsLocation);
			String varValue = currentLine.substring(equalsLocation + 1,currentLine.length());
			if((varValue.length() == 0) || (varName.length() == 0)) return false;
			return addValue(currentSubject,varName,varValue,false);
		}
		/**
		 * An empty section or name changes nothing and returns false, though the file is still
		 * rewritten when saveOnChange is set.
		 */
		public synchronized boolean setValue(String subject, String varName, String newValue) throws IOException {
			boolean retVal;
			retVal = addValue(subject,varName,newValue,true);
			if(saveOnChange) {
				saveFile();
			}
			return retVal;
		}
		/**
		 * Creates the section's vectors on first use and overwrites an existing value in place;
		 * lineUpdate is false during parsing because the line is already in lines, and true for
		 * setValue so lines are patched for saving.
		 */
		protected synchronized boolean addValue(String subject, String varName, String newValue, boolean lineUpdate) throws IOException {
			if((subject == null) || (subject.length() == 0))
				return false;
			if((varName == null) || (varName.length() == 0))
				return false;
				
			int subjectLoc = -1;
			java.util.Vector tempVariable = null;
			java.util.Vector tempValue = null;

			if(subjects.contains(subject)) {
				subjectLoc = subjects.indexOf(subject);
				tempVariable = (java.util.Vector)variables.elementAt(subjectLoc);
				tempValue = (java.util.Vector)values.elementAt(subjectLoc);
			}
			else {
				subjects.addElement(subject);
				variables.addElement(new java.util.Vector());
				values.addElement(new java.util.Vector());
				subjectLoc = subjects.indexOf(subject);
				tempVariable = (java.util.Vector)variables.elementAt(subjectLoc);
				tempValue = (java.util.Vector)values.elementAt(subjectLoc);
			}
			int varLoc = -1;
			if(tempVariable.contains(varName)) {
				// do nothing
			}
			else {
				tempVariable.addElement(varName);
				tempValue.addElement(newValue);
			}
			// For a newly added name this sets the same value again at the index just appended.
			varLoc = tempVariable.indexOf(varName);
			tempValue.setElementAt(newValue,varLoc); 
			if(lineUpdate) {
				setLine(subject,varName,newValue);
			}
			return true;			
		}
		protected synchronized boolean isaSubject(String theLine) {
			if(theLine.startsWith("[") && theLine.endsWith("]"))
				return true;
			else
				return false;
		}
		/**
		 * A missing section gets a blank line and a header appended at the end. The entry is
		 * inserted just after the section's last assignment; for lines ["[A]","x=1",";c","[B]"],
		 * setting y=2 in A inserts at index 2, giving ["[A]","x=1","y=2",";c","[B]"].
		 */
		protected synchronized void setLine(String subject, String varName, String varValue) {
			int subjectLine = findSubjectLine(subject);
			int assignmentLine = 0;
			if(subjectLine == -1) {
				lines.addElement("");
				addSubjectLine(subject);
				subjectLine = lines.size() - 1;
			}
			int endOfSubject = endOfSubject(subjectLine);
			assignmentLine = findAssignmentBetween(varName,subjectLine,endOfSubject);
		
			// In this section entries are bare names with no "=value": an existing exact bare line
			// is rewritten in place, otherwise the name is inserted, and varValue is not used.
			if ("SERVER COMPONENTS".equalsIgnoreCase(subject)) {
				for (int i = subjectLine + 1; (assignmentLine == -1) && (i < lines.size()) && !isaSubject((String)lines.elementAt(i)); i++) {
					if (varName.equals(lines.elementAt(i))) {
						assignmentLine = i;
					}
				}
				if (assignmentLine == -1) {
					lines.insertElementAt(varName,endOfSubject);
				} else {
					lines.setElementAt(varName,assignmentLine);
				}
			} else {
				if(assignmentLine == -1) {
					lines.insertElementAt(varName + "=" + varValue,endOfSubject);
				}
				else {
					lines.setElementAt(varName + "=" + varValue,assignmentLine);
				}
			}
		}
		protected synchronized int findAssignmentLine(String subject, String varName) {
			int subjectLine = findSubjectLine(subject);
			int endOfSubject = endOfSubject(subjectLine);
			return findAssignmentBetween(varName,subjectLine,endOfSubject);
		}
		/**
		 * Matching on the "name=" prefix keeps "PORT" from matching "PORTX=1"; the first match in
		 * the range wins.
		 */
		protected synchronized int findAssignmentBetween(String varName, int beginLine, int endLine) {
			String searchString = varName + "=";

			for(int i = beginLine; i < endLine; i++) {
				if(((String)lines.elementAt(i)).startsWith(searchString)) {
					return i;
				}
			}
			return -1;
		}
		protected synchronized void addSubjectLine(String subject) {
			lines.addElement("[" + subject + "]");
		}
		protected synchronized int findSubjectLine(String subject) {
			String searchString = "[" + subject + "]";
			for(int i = 0; i < lines.size(); i++) {
				if(searchString.equals((String)lines.elementAt(i))) {
					return i;
				}
			}
			return -1;
		}
		/**
		 * Returns the index just past the section's last assignment, or header+1 when it has none,
		 * so trailing comments and blank lines fall outside the section.
		 */
		protected synchronized int endOfSubject(int subjectLine) {
			int retVal = subjectLine + 1;

			if(subjectLine >= lines.size()) {
				return lines.size();
			}

			for(int i = subjectLine + 1; i < lines.size(); i++) {
				if(isanAssignment((String)lines.elementAt(i))) {
					retVal = i + 1; 
				}
				if(isaSubject((String)lines.elementAt(i))) {
					break;
				}
			}
			return retVal;
		}
		/**
		 * Any line containing "=" counts unless it starts with ";" or "#".
		 */
		protected synchronized boolean isanAssignment(String theLine) {
			if(theLine.indexOf("=") == -1 || theLine.startsWith(";") || theLine.startsWith("#")) {
				return false;
			}
			else {
				return true;
			}
		}
		public synchronized java.util.Vector getLines() {
			// Returns a shallow copy, so callers cannot change the parser's list.
			return (java.util.Vector)lines.clone();
		}
		/**
		 * Names in the order first seen; an unknown section gives an empty array.
		 */
		public synchronized String[] getVariables(String subjectOne) {
			int subjectLoc = subjects.indexOf(subjectOne);
			String[] returnValue = null;

			if(subjectLoc != -1) {
				java.util.Vector tempVariables = (java.util.Vector)variables.elementAt(subjectLoc);
			
				returnValue = new String[tempVariables.size()];
				tempVariables.copyInto(returnValue);
			}
			else {
				returnValue = new String[0];
			}
			return returnValue;
		}
		public synchronized String[] getSubjects() {
			String[] returnValue = new String[subjects.size()];
			subjects.copyInto(returnValue);
			return returnValue;
		}
		/**
		 * Misses return "" rather than null, which callers compare against.
		 */
		public synchronized String getValue(String subjectOne, String varNameOne) {
			String retVal = "";
			int subjectLoc = subjects.indexOf(subjectOne);
			
			if(subjectLoc == -1) {
				return "";
			}
			
			java.util.Vector tempValues = (java.util.Vector)values.elementAt(subjectLoc);
			int varLoc = ((java.util.Vector)variables.elementAt(subjectLoc)).indexOf(varNameOne);
			if(varLoc != -1) {
				retVal = (String)tempValues.elementAt(varLoc);
			}
			return retVal;
			
		}
		/**
		 * Removes the name from the model and its line from lines, drops the section when it
		 * empties, then saves; deleteSubject saves too, so that case writes the file twice.
		 */
		public synchronized void deleteValue(String subject, String varName) throws IOException {
			int subjectLoc = subjects.indexOf(subject);  //find the subject
			
			if(subjectLoc == -1) {
				return;
			}
			java.util.Vector tempValues = (java.util.Vector)values.elementAt(subjectLoc);
			java.util.Vector tempVariables = (java.util.Vector)variables.elementAt(subjectLoc);	
			int varLoc = tempVariables.indexOf(varName);
			
			if(varLoc != -1) {
				tempValues.removeElementAt(varLoc);
				tempVariables.removeElementAt(varLoc);
				int assignmentLine = findAssignmentLine(subject,varName);
				if(assignmentLine != -1) {		
					lines.removeElementAt(assignmentLine);
				}
				if(tempVariables.size() == 0) {
					deleteSubject(subject);	
				}
				if(saveOnChange) {
					saveFile();
				}
			}
		}	
		/**
		 * Removes the parsed section, then the lines from its header through its last assignment.
		 * Each removal is at beginLine because later elements shift down; header at 4 and end 7
		 * means three removals at index 4.
		 */
		public synchronized void deleteSubject(String subjectOne) throws IOException {
			int location = subjects.indexOf(subjectOne);
			if(location == -1) return;
			values.removeElementAt(location);
			variables.removeElementAt(location);
			subjects.removeElementAt(location);

			int beginLine = findSubjectLine(subjectOne);
			int endLine = endOfSubject(beginLine);

			for(int i = beginLine; i < endLine; i++) {
				lines.removeElementAt(beginLine);
			}
			if(saveOnChange) {
				saveFile();
			}
		}
		/**
		 * Rewrites the whole file from lines using the platform line separator; writeBytes keeps
		 * only the low eight bits of each char.
		 */
		public synchronized void saveFile() throws IOException {
			synchronized(this) {			
				java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.BufferedOutputStream (new java.io.FileOutputStream(fileName)));

				for(int i = 0; i < lines.size(); i++) {
					out.writeBytes((String)lines.elementAt(i) + System.getProperty("line.separator"));
				}
				out.close();
			}			
		}
	 }
	
	
}
