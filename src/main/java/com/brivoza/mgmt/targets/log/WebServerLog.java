/*
 * Exposes one named section of a logging properties file as a dynamic MBean, and the
 * IniDynamicMBean base class reads every setting from that fixed section. Once registration
 * succeeds, the section's logFile setting is read and ServerLogFile is asked to discover the
 * rotated log files beside it. The same discovery can be run later through invoke. A parent target
 * that is a NotificationListener is subscribed after registration and unsubscribed before
 * deregistration.
 */
package com.brivoza.mgmt.targets.log;

import com.brivoza.mgmt.agent.Server;
import com.brivoza.mgmt.targets.IniDynamicMBean;
import com.brivoza.mgmt.targets.ManagedTarget;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.MBeanException;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.commons.modeler.AttributeInfo;

public class WebServerLog extends IniDynamicMBean implements MBeanRegistration
{
	private static Logger logger = Logger.getLogger(WebServerLog.class.getName());

	private ObjectName objectName = null;
	private MBeanServer mBeanServer = null;
	Map managedLogFiles = new Hashtable();

	public WebServerLog( String instanceName, String targetType, String section, String fileName, boolean z ) throws Exception
	{
		// The flag picks the properties file: true selects the user copy named here, false the
		// file name held by JdelogPropertiesManager.
		super(instanceName, targetType, fileName, z? "jdelog.properties_user" : JdelogPropertiesManager.JDELOG_PROP_FILE_NAME);
		logger.log(Level.FINE, "Creating a new WebServerLog object for instance '" + this.instanceName + "' of type " + "'" + targetType + "' for the section named '" + section + "' in the file '" + fileName + "'.");

		// Set before any attribute access, because getSectionName returns this value for every
		// attribute, so each lookup is resolved within this section.
		iniSectionOverride = section;

		setAttribute(new Attribute("filename", fileName));
	}

	public WebServerLog( ManagedTarget parent, String section, String filename, boolean useUserFile ) throws Exception
	{
		this(parent.getInstanceName(), parent.getTargetType(), section, filename, useUserFile);
		this.parent = parent;
	}

	public Object getAttribute( String attribute ) throws MBeanException, javax.management.AttributeNotFoundException
	{
		// Two computed attributes are answered here; every other name is resolved by the base
		// class from the properties section.
		if ("availableComponents".equals(attribute))
			return getAvailableComponents();
		else if ("logName".equals(attribute))
			return getLogName();
		else
			return super.getAttribute(attribute);
	}

	public String[] getAvailableComponents()
	{
		try
		{
			// Loaded by name at run time, so a missing class or method, or any error from the
			// call, yields an empty array instead of an exception.
			Class<?> logUtilsClass = Class.forName("com.brivoza.base.logging.log4j.LogUtils");
			Method getSCompListMethod = logUtilsClass.getMethod("getSCompList", new Class[] {});
			return (String[]) getSCompListMethod.invoke(null, new Object[] {});
		}
		catch (Throwable e)
		{
			return new String[0];
		}
	}

	public String getLogName()
	{
		return iniSectionOverride;
	}

	public void discoverLogs() throws Exception
	{
		String logFileName = null;
		try
		{
			// A missing logFile value, or any failure to read it, ends discovery quietly without
			// creating directories.
			logFileName = (String) getAttribute("logFile");
			if (logFileName == null)
				return;
		}
		catch (Throwable t)
		{
			return;
		}

		File logFile = new File(logFileName);
		if (logFile == null)
			return;

		File dir = logFile.getParentFile();
		if (dir == null)
			return;

		if (!dir.exists() && !dir.mkdirs())
			return;

		// The filter is built from the logFile path, so only files sharing its base name in this
		// directory are picked up.
		ServerLogFile.discoverLogs(instanceName, targetType, dir.getAbsolutePath(), new MyFilter(logFile), false);
	}

	public void postRegister( Boolean registrationDone )
	{
		if (registrationDone.equals(Boolean.TRUE))
		{
			try
			{
				discoverLogs();
			}
			catch (Exception e)
			{
				logger.log(Level.WARNING, "Failed to discover the log files for jdelog.properties log named '" + iniSectionOverride + "'.", e);
			}
		}

		if ((parent != null) && (parent instanceof NotificationListener))
			addNotificationListener((NotificationListener) parent, null, null);
	}

	public ObjectName preRegister( MBeanServer server, ObjectName name ) throws Exception
	{
		// Keeps the key properties of the base class name and adds metricType and logName, so
		// sections of the same target get different names under the jde domain.
		Hashtable attrs = super.preRegister(server, name).getKeyPropertyList();

		attrs.put("metricType", "config");
		attrs.put("logName", iniSectionOverride);
		mBeanServer = server;
		objectName = ObjectName.getInstance("jde", attrs);
		return objectName;
	}

	public void preDeregister()
	{
		for (Iterator i = managedLogFiles.keySet().iterator(); i.hasNext();)
		{
			// Each value in managedLogFiles is an ObjectName that is unregistered through the
			// agent Server before the map is cleared.
			Server.getServer().unregisterComponent((ObjectName) managedLogFiles.get((String) i.next()));
		}
		managedLogFiles.clear();
		objectName = null;
		mBeanServer = null;

		if ((parent != null) && (parent instanceof NotificationListener))
		{
			try
			{
				removeNotificationListener((NotificationListener) parent);
			}
			catch (Exception e)
			{
				logger.fine("Could not remove the notification listener for bean");
			}
		}
	}

	public void postDeregister()
	{
		objectName = null;
	}

	public ObjectName getObjectName()
	{
		return objectName;
	}

	protected String getSectionName( AttributeInfo attr )
	{
		return getLogName();
	}

	public Object invoke( String identifier, Object[] params, String[] types ) throws ReflectionException, MBeanException
	{
		if ("discoverLogs".equals(identifier))
		{
			// Only the no-argument form is handled here; a discoverLogs call with parameters falls
			// through to the base class, and discovery errors are wrapped in MBeanException.
			if ((params == null) || (params.length == 0))
			{
				try
				{
					discoverLogs();
					return null;
				}
				catch (Exception e)
				{
					throw new MBeanException(e);
				}
			}
		}
		return super.invoke(identifier, params, types);
	}

	private class LogNameFilter implements FilenameFilter
	{
		private String prefix = null;

		public LogNameFilter( String prefix )
		{
			this.prefix = prefix;
		}

		public boolean accept( File dir, String name )
		{
			return name.toLowerCase().startsWith(prefix) && name.toLowerCase().endsWith(".log");
		}
	}

	// Accepts "<basename>_*.log" files that live in the same directory as the source log file
	private class MyFilter implements FilenameFilter
	{
		private File srcFile = null;
		private String start = null;

		public MyFilter( File srcFile )
		{
			this.srcFile = srcFile;
			// The prefix is the lowercased file name up to its first dot plus an underscore, so
			// for jde.log it is jde_. A name with no dot makes substring throw
			// StringIndexOutOfBoundsException, which reaches the caller of discoverLogs.
			start = srcFile.getName().substring(0, srcFile.getName().indexOf(".")).toLowerCase() + "_";
		}

		public boolean accept( File dir, String name )
		{
			boolean b = false;
			// For source logs/jde.log, jde_20.log in logs is accepted, while jde.log itself is
			// rejected because it starts with jde. and not jde_. Any file outside logs is also
			// rejected.
			if ((!name.toLowerCase().endsWith(".log")) || ((name.indexOf("_") == -1) && (name.toLowerCase().endsWith(".lck"))))
				b = false;
			else if (dir.getAbsolutePath().equals(srcFile.getParentFile().getAbsolutePath()))
				b = name.toLowerCase().startsWith(start);
			return b;
		}
	}

}
