package com.brivoza.mgmt.targets.webserver;

import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.targets.IniDynamicMBean;
import com.brivoza.mgmt.targets.ManagedTarget;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanException;

import org.apache.commons.modeler.ManagedBean;

/**
 * TNSConfigMetric
 */
public class TNSConfigMetric extends IniDynamicMBean
{
	private static final Logger logger = Logger.getLogger( TNSConfigMetric.class.getName() );
	
	/**
	 * Constructor
	 * @param p
	 * @param context
	 * @throws Exception
	 */
	public TNSConfigMetric ( ManagedTarget p, String context ) throws Exception
	{
		super ( p, context );
	}
	
	/**
	 * Constructor
	 * @param metricName
	 * @param context
	 * @param configFile
	 * @param mode
	 * @throws Exception
	 */
	public TNSConfigMetric ( String metricName, String context, String configFile, String mode ) throws Exception
	{
		super ( metricName, context, configFile, mode );
	}

	/**
	 * Constructor
	 * @param nodeName
	 * @param context
	 * @param configFile
	 * @param mode
	 * @param serverGroupName
	 * @param metadata
	 * @throws Exception
	 */
	public TNSConfigMetric(String nodeName, String context, String configFile,
			String mode, String serverGroupName, ManagedBean metadata)
			throws Exception {
		super(nodeName, context, configFile, mode, serverGroupName, metadata);
	}

	/**
	 * @see javax.management.DynamicMBean#getAttribute(java.lang.String)
	 */
	public Object getAttribute ( String attribute ) throws AttributeNotFoundException, MBeanException, MBeanException
	{
		//  The "content" attribute holds the contents of the tnsnames.ora file.
		if ( "content".equals ( attribute ) )
		{
			// The "tnsnames" attribute holds a path. It is read through super so that this
			// override is not re-entered.
			String tnsConfigFile = (String) super.getAttribute("tnsnames");
			if ( tnsConfigFile == null && this.serverGroupName == null)
			{
				return null;
			}
			File tns = null;
			//  With a server group the file lives beside the configuration file.
			if (this.serverGroupName != null)
			{
				tns = new File(configFile.getParentFile(), "tnsnames.ora");
			}
			else
			{
				//  Use the metadata tnsConfigFile, if we get here...
				tns = new File ( tnsConfigFile );
			}
			//  See if the file exists...
			if ( !tns.exists() )
			{
				return null;
			}
			
			//  Read it into a string...
			FileInputStream is = null;
			String contents = null;
			try
			{
				is = new FileInputStream ( tns );
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				E1AgentUtils.copy ( is, baos );

				// The bytes are decoded with the platform default charset, so non-ASCII content
				// depends on the JVM locale.
				contents = new String ( baos.toByteArray() );
			}catch ( Throwable t )
			{
				String mssg = "Unable to read the contents of the tnsnames.ora file '" + tns.getAbsolutePath() + "'.";
				logger.log ( Level.WARNING, mssg, t );
				// A read failure is logged and also rethrown, so callers see an MBeanException
				// rather than null. Null is returned only for a missing file or when no path is
				// configured.
				throw new MBeanException ( new Exception( mssg, t ) );
			}finally
			{
				if ( is != null )
				{ try { is.close(); } catch ( Throwable t2 ){} }
			}
			return contents;
		}
		return super.getAttribute ( attribute );
	}

	/**
	 * @see javax.management.DynamicMBean#setAttribute(javax.management.Attribute)
	 */
	public void setAttribute ( Attribute attribute ) throws MBeanException, MBeanException, AttributeNotFoundException
	{
		this.setAttributeWithUserName(attribute, null);
	}
	
	/**
	 * Set an attribute; the "content" attribute is written to the tnsnames.ora file.
	 */
	public void setAttributeWithUserName(Attribute attribute, String userName) throws MBeanException, MBeanException, AttributeNotFoundException
	{
		// Writing "content" replaces the whole file. Every other attribute goes to the INI-backed
		// superclass.
		if ( "content".equals ( attribute.getName() ) )
		{
			String tnsConfigFile = (String)super.getAttribute("tnsnames");
			if ( tnsConfigFile == null && this.serverGroupName == null)
			{
				return;
			}
			File tns = null;
			// The file is chosen the same way as in getAttribute, so that a read after a write
			// refers to the same file.
			if (this.serverGroupName != null)
			{
				tns = new File(configFile.getParentFile(), "tnsnames.ora");
			}
			else
			{
				//  Use the metadata tnsConfigFile, if we get here...
				tns = new File ( tnsConfigFile );
			}
			//  See if the file exists...
			if ( !tns.exists() )
			{
				//  Create the file
				try
				{
					// createNewFile returns false if the file appeared in the meantime. That case
					// is treated as a failure too, and the MBeanException thrown here is rewrapped
					// by the catch below.
					if (!tns.createNewFile())
					{
						String mssg = "Unable to create the file '" + tns.getAbsolutePath() + ";  the tnsnames.ora contents will not be saved.";
						logger.log ( Level.WARNING, mssg );
						throw new MBeanException ( new Exception( mssg ) );
					}
				}catch ( Throwable t )
			{
				String mssg = "Unable to create the file '" + tns.getAbsolutePath() + ";  the tnsnames.ora contents will not be saved.";
				logger.log ( Level.WARNING, mssg );
				throw new MBeanException ( new Exception( mssg, t ) );
			}
			}
			try
			{
				FileWriter fw = new FileWriter ( tns );
				// A null value truncates the file to empty rather than leaving it unchanged.
				fw.write ( attribute.getValue() != null ? attribute.getValue().toString(): "" );
				fw.close();
				
				//  If their is an OracleTNS class we can load call the loadTNS()
				//  method to reload the tnsnames.ora file.
				try
				{
					// The reload goes through reflection so that this class works when the Oracle
					// TNS class is absent. Any failure here leaves the written file in place.
					Class c = Class.forName("com.brivoza.database.impl.oracle.OracleTNS");
					Method m = c.getMethod("loadTNS", new Class[]{ String.class });
					m.invoke ( null, new Object[]{ tns.getAbsolutePath() } );
					logger.log( Level.INFO, "Successfully reloaded the contents of the TNSNAMES.ORA file '" + tns.getAbsolutePath() + "'.");
				}catch ( Throwable t2 )
				{
					//  The reload is optional; failures are ignored.
				}
			}catch ( Throwable t )
			{
				String mssg = "Unable to write the content of the tnsnames.ora to the file '" + tns.getAbsolutePath() + ";  the tnsnames.ora contents will not be saved.";
				logger.log ( Level.WARNING, mssg );
				throw new MBeanException ( new Exception( mssg, t ) );
			}
		}
		else
			super.setAttributeWithUserName ( attribute, userName );
	}
	
	/**
	 * @see com.brivoza.mgmt.targets.AbstractDynamicMBean#performDefaultConfig(java.lang.String)
	 */
	public void performDefaultConfig ( String data )
	{
		try
		{
			// By default the tnsnames path points into the parent's configuration directory. This
			// is set before the superclass defaults run, and any failure is silently ignored.
			if ( this.parent != null )
			{
				//  Set the configuration file default settings.
				this.setAttribute ( new Attribute( "tnsnames", new File( this.parent.getConfigDir(), "tnsnames.ora" ).getAbsolutePath() ) );
			}
		}catch ( Throwable t )
		{
		}
		super.performDefaultConfig ( data );
	}
}
