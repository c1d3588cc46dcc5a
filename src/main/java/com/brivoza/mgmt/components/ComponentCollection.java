/*
 * Keeps the JMX registry of software components in step with the agent's components directory.
 * Once this collection is registered, postRegister runs discover, which scans the directory for
 * .par, .jar and .zip files and registers one bean per new file: a JDBC driver bean or a WebSphere
 * admin client bean when the file name matches one of their required files, otherwise a managed
 * component described by its scf-manifest.xml or legacy manifest.xml. After the scan, discover
 * unregisters component beans whose jar file is gone. downloadComponent fetches a file over HTTP
 * into the directory and reruns discover, and preDeregister unregisters the component beans. The
 * MBeanServer captured in preRegister is shared state that discover and preDeregister need.
 */
package com.brivoza.mgmt.components;

import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.agent.Server;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.Query;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Works as an MBean whose own registration callbacks drive discovery and cleanup of the component
 * beans.
 */
public class ComponentCollection
	implements MBeanRegistration
{
	private static Logger logger = Logger.getLogger(ComponentCollection.class.getName());

	/**
	 * Set in preRegister and cleared in postDeregister, so discover and preDeregister only work
	 * between those two callbacks.
	 */
	private MBeanServer mBeanServer = null;
	private ObjectName objectName = null;

	public ComponentCollection()
	{
		// The repository is fixed when the object is built; discover never re-reads it from the
		// agent.
		softwareRespository = E1Agent.getAgent().getComponentsDir();
		logger.log(Level.FINE, "Creating a new ComponentColleection to manage software repository '" + softwareRespository.getAbsolutePath() + "'.");
	}

	/**
	 * Synchronized so that overlapping calls (from postRegister and downloadComponent) cannot both
	 * find a file unregistered and register it twice.
	 */
	synchronized public void discover()
	{
		/**
		 * Walk the directory looking for components; check the components
		 * in this directory against the list of registered components in the
		 * Bean Registry.  If the component does not exist, add it.
		 */
		if (softwareRespository == null || !softwareRespository.exists() || !softwareRespository.isDirectory())
		{
			logger.warning("Unable to discover the software in the repository '" + ((softwareRespository == null) ? "" : softwareRespository.getAbsolutePath()) + "', the path is not valid.");
			return;
		}

		logger.fine("Discovering available software components in '" + softwareRespository.getAbsolutePath() + "'.");

		// The extension test lowercases the name, so "A.PAR" matches too; listFiles returns null
		// on an I/O error, which is handled below.
		File parFiles[] = softwareRespository.listFiles(
			new FilenameFilter()
			{
				public boolean accept(File dir, String file)
				{
					return (file.toLowerCase().endsWith(".par") || file.toLowerCase().endsWith(".jar") || file.toLowerCase().endsWith(".zip"));
				}
			});

		if (parFiles == null)
		{
			logger.warning("Unable to enumerate components in " + softwareRespository.getAbsolutePath());
			return;
		}

// The label lets the legacy manifest failure, inside nested blocks, skip straight to the next
// file.
iterateParFiles:
		for (int i = 0; i < parFiles.length; i++)
		{
			String version = null;
			String componentName = null;
			String description = null;
			String platform = null;
			long minimumAgentLevel = 0;
			XMLDocument e1Manifest = null; // Legacy/'Obsolete' manifest format
			ObjectName componentObjectName = null;
			String targetType = null;

			// check for JDBC driver
			String jdbcDriverType = null;
			// Compares the lowercased file name with each required file of each driver type, so
			// listed names match only when they are lower case. The break leaves only the inner
			// loop, so if a name appears under two driver types, the later type wins.
			for (int d = 0; d < JDBCDriverComponent.DRIVER_TYPES.length; d++)
			{
				String driverTypeJars[] = JDBCDriverComponent.getRequiredDriverFiles(JDBCDriverComponent.DRIVER_TYPES[d]);
				for (int dt = 0; dt < driverTypeJars.length; dt++)
				{
					if (parFiles[i].getName().toLowerCase().equals(driverTypeJars[dt]))
					{
						jdbcDriverType = JDBCDriverComponent.DRIVER_TYPES[d];
						break;
					}
				}
			}
			if (jdbcDriverType != null)
			{
				try
				{
					// The trailing wildcard means any existing bean for this driver type counts,
					// so several jars of one driver type yield a single bean. A failed query is
					// ignored and registration is attempted anyway.
					Set s = mBeanServer.queryNames(ObjectName.getInstance("jde:targetType=jdbc_component,driverType=" + jdbcDriverType + ",*"), null);
					if (!s.isEmpty())
					{
						continue; // already registered
					}
				}
				catch (Throwable t)
				{
				}

				try
				{
					ObjectName jdbcComponentObjectName = ObjectName.getInstance("jde:targetType=jdbc_component,driverType=" + jdbcDriverType);
					// create and register a JDBC Driver bean.
					JDBCDriverComponent jdbcComponentBean = new JDBCDriverComponent(jdbcDriverType);
					// Registration failures are swallowed; the file stays unregistered, and the
					// next discover finds no bean and tries again.
					Server.getServer().getRegistry().registerComponent(jdbcComponentBean, jdbcComponentObjectName, "jdbc_component");
				}
				catch (FileNotFoundException fnfe)
				{
					// the component doesn't exist
				}
				catch (Throwable t)
				{
				}
			}
			else
			{
				// check for WebSphere Admin JARs
				String websphereAdminJarType = null;
				for (int d = 0; d < WebSphereAdminClientComponent.WAS_ADMIN_JARS.length; d++)
				{
					String wasAdminJars[] = WebSphereAdminClientComponent.getRequiredAdminClientJarFiles(WebSphereAdminClientComponent.WAS_ADMIN_JARS[d]);
					for (int dt = 0; dt < wasAdminJars.length; dt++)
					{
						if (parFiles[i].getName().toLowerCase().equals(wasAdminJars[dt]))
						{
							websphereAdminJarType = WebSphereAdminClientComponent.WAS_ADMIN_JARS[d];
							break;
						}
					}
				}
				if (websphereAdminJarType != null)
				{
					try
					{
						// Same one-bean-per-type check as for JDBC drivers, keyed by admin jar
						// type under the WebSphere admin target.
						Set s = mBeanServer.queryNames(ObjectName.getInstance("jde:targetType=" + ComponentCollection.WAS_ADMIN_TARGET + ",adminJarType=" + websphereAdminJarType + ",*"), null);
						if (!s.isEmpty())
						{
							continue; // already registered
						}
					}
					catch (Throwable t)
					{
					}

					try
					{
						ObjectName wasAdminObjectName = ObjectName.getInstance("jde:targetType=" + ComponentCollection.WAS_ADMIN_TARGET + ",adminJarType=" + websphereAdminJarType);
						// create and register a WebSphere admin client bean.
						WebSphereAdminClientComponent wasAdminBean = new WebSphereAdminClientComponent(websphereAdminJarType);
						Server.getServer().getRegistry().registerComponent(wasAdminBean, wasAdminObjectName, ComponentCollection.WAS_ADMIN_TARGET);
					}
					catch (FileNotFoundException fnfe)
					{
						// the component doesn't exist
					}
					catch (Throwable t)
					{
					}
				}
				else
				{
					// check for regular component

					// check to see if this component has already been registered
					try
					{
						// A regular file counts as registered when some component bean's jarfile
						// attribute equals its bare file name; the directory path plays no part.
						Set components = mBeanServer.queryNames(ObjectName.getInstance("jde:targetType=component,*"), Query.eq(Query.attr("jarfile"), Query.value(parFiles[i].getName())));
						if (!components.isEmpty())
						{
							continue; // already registered
						}
					}
					catch (Throwable t)
					{
					}

					logger.fine("Evaluating the managed component ' " + parFiles[i].getAbsolutePath() + "'.");

					// get the scf manifest file if it exists
					XMLDocument manifest = null;
					try
					{
						// Builds a jar URL to the manifest inside the archive, adding a leading
						// slash when the absolute path lacks one; for /opt/comp/a.par the URL is
						// jar:file:/opt/comp/a.par!/scf-manifest.xml.
						URL url = new URL("jar:file:" + ((parFiles[i].getAbsolutePath().startsWith("/")) ? "" : "/") + parFiles[i].getAbsolutePath() + "!/scf-manifest.xml");
						URLConnection urlCon = url.openConnection();	
						// disable URL connection caching
						urlCon.setDefaultUseCaches(false);
	
						InputStream xmlStream = urlCon.getInputStream();
						DOMParser domParser = new DOMParser();
						domParser.parse(xmlStream);
						xmlStream.close();
						manifest = domParser.getDocument();
						// A null document makes this call throw, and the catch then treats the
						// file as having no SCF manifest.
						manifest.getDocumentElement(); // if no exception thrown, then assume we got the file
					}
					catch (Throwable t)
					{
						// probably not an SCF-managed component
						manifest = null;
					}

					// legacy 'obsolete' manifest format; try to get the manifest
					if (manifest == null)
					{
						try
						{
							URL url = new URL("jar:file:" + ((parFiles[i].getAbsolutePath().startsWith("/")) ? "" : "/") + parFiles[i].getAbsolutePath() + "!/manifest.xml");
							URLConnection urlCon = url.openConnection();	
							// disable URL connection caching
							urlCon.setDefaultUseCaches(false);
	
							InputStream xmlStream = urlCon.getInputStream();
							DOMParser domParser = new DOMParser();
							domParser.parse(xmlStream);
							xmlStream.close();
							e1Manifest = domParser.getDocument();
							// Only the name is read here; the parsed document is kept for the
							// later target, description and sar lookups. Because this assignment
							// is the last step, any failure leaves componentName null and the
							// catch skips the file.
							componentName = e1Manifest.selectSingleNode("/manifest/@name").getNodeValue();
						}
						catch (Exception e)
						{
							if (componentName == null)
							{
								logger.log(Level.INFO, "The file '" + parFiles[i].getAbsolutePath() + "' found in the components directory was not a recognized EnterpriseOne software component or JDBC driver; it will be ignored;");
								continue iterateParFiles;
							}
						}
					}

					// if no componentName, then use the FileName
					if (componentName == null || componentName.length() == 0)
					{
						// Falls back to the absolute path when the legacy manifest gives a null or
						// empty name.
						componentName = parFiles[i].getAbsolutePath();
					}

					if (manifest != null)
					{
						// DOM getAttribute returns an empty string, not null, for a missing
						// attribute, so with an SCF manifest targetType, version and the rest are
						// never null. That is why the legacy target lookup below runs only without
						// an SCF manifest, and the empty check below catches a missing target.
						targetType = manifest.getDocumentElement().getAttribute("targetType");
						version = manifest.getDocumentElement().getAttribute("version");
						// Overwrites the name taken from the file path, possibly with an empty
						// string.
						componentName = manifest.getDocumentElement().getAttribute("componentName");
						description = manifest.getDocumentElement().getAttribute("description");
						platform = manifest.getDocumentElement().getAttribute("platform");
						try
						{
							// A missing or non-numeric attribute makes parsing fail, leaving level
							// 0.
							minimumAgentLevel = Long.parseLong(manifest.getDocumentElement().getAttribute("minimumAgentLevel"));
						}
						catch (Throwable t)
						{
							minimumAgentLevel = 0;
						}
					}
	
					/**
					 * If targetType is missing or zero-length, take it from the
					 * legacy manifest, else infer it from the component name.
					 */
					if ((targetType == null) && e1Manifest != null)
					{
						// we haven't determined the target from the SCF Manifest; attempt to get the 'target' property from the 'legacy' manifest
						try
						{
							targetType = e1Manifest.selectSingleNode("/manifest/@target").getNodeValue();
						}
						catch (Exception e)
						{
							targetType = null;
						}
					}
					
					// if we still have no target type, then try and infer the type from the component name
					if (targetType == null || targetType.length() == 0)
					{
						// Looks at the fifth character of the name: "abcdE..." gives entserver,
						// "abcdJ..." gives webserver. Names of four characters or fewer, or with
						// any other fifth character, are skipped without a log message.
						if (componentName.length() > 4 && componentName.charAt(4) == 'E')
						{
							targetType = "entserver";
						}
						else if (componentName.length() > 4 && componentName.charAt(4) == 'J')
						{
							targetType = "webserver";
						}
						else
						{
							// unable to determine the appropriate component target.  continue, skipping this one
							continue;
						}
					}

					// initialize the ObjectName
					try
					{
						// The bean name is keyed by file name, not component name; if the name
						// holds characters not allowed in an unquoted value, such as a comma or
						// '=', the quoted form is tried before giving up on the file.
						componentObjectName = new ObjectName("jde:targetType=component,componentName=" + parFiles[i].getName());
					}
					catch (MalformedObjectNameException mone)
					{
						try
						{
							componentObjectName = new ObjectName("jde:targetType=component,componentName=" + ObjectName.quote(parFiles[i].getName()));
						}
						catch (MalformedObjectNameException moone)
						{
							logger.log(Level.WARNING, "Unable to create software component bean for '" + parFiles[i].getAbsolutePath(), moone);
							continue;
						}
					}

					// The description comes from the legacy manifest only when no SCF manifest
					// supplied one; the placeholder is used only if that lookup throws.
					if (description == null && e1Manifest != null)
					{
						try
						{
							description = e1Manifest.selectSingleNode("/manifest/@description").getNodeValue();
						}
						catch (Exception e)
						{
							description = "<<unknown description>>";
						}
					}
					// The sar name comes only from the legacy manifest and stays empty otherwise.
					String sarName = "";
					try
					{
						if (e1Manifest != null)
						{
							sarName = e1Manifest.selectSingleNode("/manifest/@sar").getNodeValue();
						}
					}
					catch (Exception e)
					{
	                    sarName = "";
					}
					if (version == null)
					{
						// Applies only without an SCF manifest, since the SCF path sets version to
						// a string even when the attribute is missing.
						version = componentName;
					}
					
					try
					{
						ManagedComponent managedComponent = new ManagedComponent(targetType, componentName, description, version, sarName, parFiles[i].getName(), manifest);
						managedComponent.setMimimumAgentLevel(minimumAgentLevel);
						// A blank or missing platform means the component is offered for the full
						// default platform list.
						managedComponent.setPlatform(((platform == null) || (platform.trim().length() == 0)) ? "windows,os400,aix,hpux,hpia64,solaris,linux" : platform);
						Server.getServer().getRegistry().registerComponent(managedComponent, componentObjectName, "component");
					}
					catch (Exception e)
					{
						// The file stays unmanaged for now, but with no bean registered the next
						// discover retries it.
						logger.warning("Failed to register software component '" + componentObjectName.getCanonicalName() + "' for " + parFiles[i].getAbsolutePath() + ", the file will not be managed.");
					}
				}
			}
		}

		// walk the list of component beans; remove the ones that are no longer on the disk.
		try
		{
			// Cleanup pass over beans whose targetType is exactly "component"; the JDBC and
			// WebSphere beans use other target types, so they are never removed here.
			Set s = mBeanServer.queryNames(ObjectName.getInstance("jde:targetType=component,*"), null);
			Iterator i = s.iterator();
			while (i.hasNext())
			{
				try
				{
					ObjectName on = (ObjectName) i.next();
					String jarFile = (String) mBeanServer.getAttribute(on, "jarfile");
					// A bean is kept only if its jarfile matches a file name found in this scan;
					// beans with a null or empty jarfile are always removed.
					if (jarFile != null && jarFile.length() != 0)
					{
						boolean delete = true;
						for (int j = 0; j < parFiles.length; j++)
						{
							if (jarFile.equals(parFiles[j].getName()))
							{
								delete = false;
								break;
							}
						}
						if (delete)
						{
							// Per-bean errors are swallowed so that one failing bean does not stop
							// the cleanup of the rest.
							mBeanServer.unregisterMBean(on);
						}
					}
					else
					{
						mBeanServer.unregisterMBean(on);
					}
				}
				catch (Throwable t)
				{
				}
			}
		}
		catch (MalformedObjectNameException mone)
		{
		}
	}

	/**
	 * Reads the components directory from the agent again rather than using the stored repository.
	 * Any failure, including an invalid argument, is logged and reported as false.
	 */
	public boolean downloadComponent(String componentUrl)
	{
		try
		{
			// Discovery runs only after a successful download, so the new file is registered right
			// away.
			downloadFile(componentUrl, E1Agent.getAgent().getComponentsDir().getAbsolutePath());
			discover();
			return true;
		}
		catch (Throwable t)
		{
			logger.log(Level.WARNING, "Failed to download the component, an exception occurred:  " + t.getMessage());
			return false;
		}
	}

	/**
	 * Downloads the URL into an existing directory, naming the file from the Content-Disposition
	 * header or the URL. Throws IllegalArgumentException for a null or empty URL or target, and
	 * IOException for a missing target directory, a non-2xx status, an existing file or a transfer
	 * error.
	 */
	static public void downloadFile(String url, String targetLocation)
		throws IOException
	{
		FileOutputStream fos = null;
		InputStream is = null;
		GetMethod getMethod = null;
		if (url == null || url.length() == 0)
		{
			logger.log(Level.WARNING, "Unable to download component, an invalid URL was specified.");
			throw new IllegalArgumentException("Unable to download component, an invalid URL was specified.");
		}
		if (targetLocation == null || targetLocation.length() == 0)
		{
			logger.log(Level.WARNING, "Unable to download component, an invalid target location was specified.");
			throw new IllegalArgumentException("Unable to download component, an invalid target location was specified.");
		}

		logger.log(Level.FINE, "Downloading the url '" + url + "' to location '" + targetLocation + "'.");

		File targetParent = new File(targetLocation);
		if (targetParent.exists() && targetParent.isDirectory())
		{
			File theFile = null;
			try
			{
				HttpClient client = new HttpClient();
				getMethod = new GetMethod(url);
				client.executeMethod(getMethod);
				if (getMethod.getStatusCode() >= 200 && getMethod.getStatusCode() < 300)
				{
					String fileName = null;
					Header cd = getMethod.getResponseHeader("Content-Disposition");
					if (cd != null && cd.getValue() != null && cd.getValue().lastIndexOf('=') > 0)
					{
						// Takes the text after the last '=' and strips quotes and spaces; the
						// header attachment; filename="comp.par" gives comp.par.
						fileName = cd.getValue().substring(cd.getValue().lastIndexOf('=') + 1).trim().replaceAll("\"", "");
					}
					else
					{
						// no content disposition, attempt to parse out the URL
						int lastIndex = url.lastIndexOf('=');
						fileName = url.substring(lastIndex + 1);
					}
					// keep only the last path element so the file stays in the target directory
					fileName = new File(fileName).getName();
					if (fileName.length() != 0)
					{
						File candidateFile = new File(targetParent, fileName);
						// Never overwrites an existing file; createNewFile also fails if the file
						// appears between this check and its creation.
						if (candidateFile.exists())
						{
							String errorMessage = "Unable to download component '" + url + "' to location '" + targetLocation + "'; the specified file already exists.";
							logger.log(Level.WARNING, errorMessage);
							throw new IOException(errorMessage);
						}
						else
						{
							if (!candidateFile.createNewFile())
							{
								String errorMessage = "Unable to download component '" + url + "' to location '" + targetLocation + "'; the specified file could not be created.";
								logger.log(Level.WARNING, errorMessage);
								throw new IOException(errorMessage);
							}
							// theFile is set only after this call created the file, so the cleanup
							// below deletes only files this download made, never an existing one.
							theFile = candidateFile;
							is = getMethod.getResponseBodyAsStream();
							fos = new FileOutputStream(theFile);
							int bytesCopied = E1AgentUtils.copy(is, fos);
							logger.log(Level.FINE, "Downloaded " + bytesCopied + " bytes to file '" + theFile.getAbsolutePath() + "' from '" + url + "'.");
						}
					}
					else
					{
						String errorMessage = "Unable to download component '" + url + "' to location '" + targetLocation + "', unable to determine the 'Content-Disposition' http header";
						logger.log(Level.WARNING, errorMessage);
						throw new IOException(errorMessage);
					}
				}
				else
				{
					String errorMessage = "Unable to download component '" + url + "' to location '" + targetLocation + "', the server returned error code '" + getMethod.getStatusCode();
					logger.log(Level.WARNING, errorMessage);
					throw new IOException(errorMessage);
				}
			}
			catch (IOException ioe)
			{
				// Removes the partly written file before rethrowing, so a failed download leaves
				// no file for discover to register.
				String errorMessage = "Unable to download component '" + url + "' to location '" + targetLocation + "', an exception occurred during the transfer: " + ioe.getMessage();
				logger.log(Level.WARNING, errorMessage);
				if (theFile != null)
				{
					theFile.delete();
				}
				throw ioe;
			}
			finally
			{
				// Close errors are ignored, including the exception thrown when a stream was never
				// opened, so the HTTP connection is still released.
				try
				{
					fos.close();
				}
				catch (Throwable t)
				{
				}
				try
				{
					is.close();
				}
				catch (Throwable t)
				{
				}
				if (getMethod != null)
				{
					getMethod.releaseConnection();
				}
			}
		}
		else
		{
			// Reached when the target path does not exist or is not a directory.
			String errorMessage = "Unable to download component '" + url + "' to location '" + targetLocation + "', a file in the specified target location already exists.";
			logger.log(Level.WARNING, errorMessage);
			throw new IOException(errorMessage);
		}
	}

	/**
	 * Keeps the name the caller supplied rather than choosing one, and captures the server for
	 * later queries.
	 */
	public ObjectName preRegister(MBeanServer server, ObjectName objectName)
	{
		mBeanServer = server;
		this.objectName = objectName;
		return objectName;
	}

	/**
	 * Discovery runs only after a successful registration, when mBeanServer has been set.
	 */
	public void postRegister(Boolean registrationDone)
	{
		// if the registration is not done, get out
		if (registrationDone.booleanValue() != true)
		{
			return;
		}
		// discover the components in the specified location
		discover();
	}

	/**
	 * Unregisters every bean whose targetType is "component" before this collection goes away;
	 * JDBC and WebSphere beans are left registered. Per-bean errors are ignored.
	 */
	public void preDeregister()
	{
		try
		{
			Set s = mBeanServer.queryNames(ObjectName.getInstance("jde:targetType=component,*"), null);
			Iterator i = s.iterator();
			while (i.hasNext())
			{
				try
				{
					mBeanServer.unregisterMBean((ObjectName) i.next());
				}
				catch (Throwable t)
				{
				}
			}
		}
		catch (MalformedObjectNameException mone)
		{
		}
	}

	public void postDeregister()
	{
		objectName = null;
		mBeanServer = null;
	}

	private File softwareRespository = null;

	static public final String JDBC_DRIVER_TARGET = "jdbc_driver";
	/**
	 * Serves both as the targetType key in WebSphere admin bean names and as the type passed to
	 * the registry for them.
	 */
	static public final String WAS_ADMIN_TARGET = "was_admin_component";
}
