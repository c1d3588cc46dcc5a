package com.brivoza.mgmt.targets.log;

import com.brivoza.mgmt.SCFException;
import com.brivoza.mgmt.targets.entserver.EnterpriseServer;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * PackageBuildFileManager provides access to the files that are
 * created and used during package builds for an Enterprise Server.
 */
public class PackageBuildFileManager
	extends FileManagerBean
	implements MBeanRegistration
{	private static final Logger logger = Logger.getLogger(com.brivoza.mgmt.targets.log.PackageBuildFileManager.class.getName());

	EnterpriseServer target = null;
	
	/**
	 * MBeanServer in which this bean is registered.
	 */
	private MBeanServer mBeanServer = null;
	
	/**
	 * The ObjectName of this bean.
	 */
	private ObjectName objectName = null;
	
	/**
	 * (Locally) cached location of the build area for this enterprise server.
	 */
	private File buildArea = null;
	
	/**
	 * List of all of the known valid build files.
	 */
	private HashSet okFiles = new HashSet();

	/**
	 * Constructor method, only a single parameter
	 * as this version can only be used in conjunction with a single enterprise
	 * server target.
	 * 
	 * @param target the target that this file manager is providing access to
	 */
	public PackageBuildFileManager(EnterpriseServer target)
	{	super();
		if (target == null)
		{	throw new NullPointerException("invalid enterprise server passed to PackageBuildFileManager");
		}
		this.target = target;
		logger.log(Level.FINE, "Creating a new package buld file manager for enterprise server {0}", target.getInstanceName());
	}

	/**
	 * Checks to see if the passed-in filename is permitted to be viewed. Files
	 * are allowed if they are in the enterpriseServers buildarea subdirectory
	 * 
	 * @param candidateFile File to permit or deny viewing of
	 * @return true iff file may be viewed, false otherwise
	 */
	protected boolean canView(File candidateFile)
	{	
		//	resolve the file (and the build area) to their canonical forms so that
		//	relative segments and links cannot lead outside of the build area
		File canonicalFile = null;
		File canonicalBuildArea = null;
		try	{
			canonicalFile = candidateFile.getCanonicalFile();
			// If the build area is unknown, canonicalBuildArea stays null, no parent directory can
			// equal it, and every file outside the cache is refused.
			canonicalBuildArea = (buildArea == null) ? null : buildArea.getCanonicalFile();
		} catch (IOException ioe) {
			logger.log(Level.FINER, "Not allowing view permission for file {0} for managed instance {1}",
					new Object[] { candidateFile.getAbsolutePath(), target.getInstanceName() });
			return false;
		}

		//	see if this file is already in our list of known good files
		if (okFiles.contains(canonicalFile.getPath()))
			return true;
		
		//	so, at this point, we get to crawl the enterprise server's buildArea
		//	to see if we should allow this person to see it.  if it isn't a
		//	directory, get the parent directory.
		File parentDir = (canonicalFile.isDirectory()) ? canonicalFile : canonicalFile.getParentFile();
		
		//	walk up the parent directories until there are none left
		while (parentDir != null) {
			//	if we're allowed to view those files in the parent dir, then we're permitted
			//	to view it ourselves.  add the original file to the list of permitted files
			if (parentDir.equals(canonicalBuildArea)) {
				okFiles.add(canonicalFile.getPath());
				logger.log(Level.FINER, "Allowing view permission for file {0} for managed instance {1}",
						new Object[] { candidateFile.getAbsolutePath(), target.getInstanceName() });
				return true;
			}
			
			//	get the next parent
			parentDir = parentDir.getParentFile();
		}
		
		//	otherwise, this guy isn't allowed
		logger.log(Level.FINER, "Not allowing view permission for file {0} for managed instance {1}",
				new Object[] { candidateFile.getAbsolutePath(), target.getInstanceName() });
		return false;
	}

	public String[] getTopLevelDirectories()
		throws SCFException
	{	try	{
			//	query the mbean server for the build area
			ObjectName target = this.mBeanServer.queryNames(
					ObjectName.getInstance("jde:instanceName=" + this.target.getInstanceName() +
							",targetType=" + this.target.getTargetType() +
							",metricType=config,metricName=entserver_bsfn_build,*"), null).iterator().next();
			// queryNames uses a pattern with a wildcard, and only the first match is taken. A
			// missing match throws NoSuchElementException, which the catch below turns into a null
			// buildArea.
			String buildDir = (String) this.mBeanServer.getAttribute(target, "buildarea");
			this.buildArea = new File(buildDir);
		}
		catch (Throwable t)	{
			buildArea = null;
		}

		if (buildArea != null && buildArea.isDirectory())
			return new String[] { buildArea.getAbsolutePath() };
		else
		{
			// An error is thrown whenever the attribute lookup failed or the path is not an
			// existing directory. buildArea is also refreshed on every call.
			throw new SCFException(108L, "Unable to determine the base directory for package build files.");
		}
	}

	public ObjectName preRegister(MBeanServer server, ObjectName name)
	{	mBeanServer = server;
		objectName = name;
		return objectName;
	}
	
	public void postRegister(Boolean success)
	{	if (success.booleanValue())
		{	try
			{	// try to query the MBeanServer for the configuration of this managed instance
				ObjectName bsfnBuildConfig = ObjectName.getInstance("jde:instanceName=" + this.target.getInstanceName() +
						",targetType=" + this.target.getTargetType() +
								",metricType=config,metricName=entserver_bsfn_build");
				// This is an exact ObjectName with no wildcard, unlike the pattern in
				// getTopLevelDirectories, so it only matches a bean registered with exactly these
				// four properties.
				String buildDir = (String) mBeanServer.getAttribute(bsfnBuildConfig, "buildarea");
				this.buildArea = new File(buildDir);
			}
			catch (Throwable t)
			{	// if something fails, just continue on as this is not a hard failure at this point
			}
		}
	}
	
	public void preDeregister()
	{	// clean out the list of files allowed
		okFiles.clear();
	}

	public void postDeregister()
	{	// clean out the MBeanServer-specific properties
		mBeanServer = null;
		objectName = null;
	}
	
	/**
	 * Determines if the file content can be viewed.
	 * 
	 * @param f file in question
	 * @return true iff file can be viewed, false otherwise
	 */
	protected boolean canViewContent(File f) {
		// Only absolute paths to existing regular files pass. Extensions are matched
		// case-insensitively, and "spec.ini" is a suffix match rather than an extension.
		if (!f.isAbsolute() || !f.exists() || f.isDirectory())
			return false;
		
		//	get the file name as all lowercase
		String fileName = f.getName().toLowerCase();
		
		//	only files with one of the allowed text extensions may be viewed
		return (fileName.endsWith(".c") || fileName.endsWith(".h") || fileName.endsWith(".log") || fileName.endsWith(".txt")
		|| fileName.endsWith(".sts") || fileName.endsWith("spec.ini") || fileName.endsWith(".cpp") || fileName.endsWith(".hxx")
		|| fileName.endsWith(".java"));
	}
}
