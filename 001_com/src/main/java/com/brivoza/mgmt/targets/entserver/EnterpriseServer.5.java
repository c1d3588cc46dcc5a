package com.brivoza.mgmt.targets.entserver;
import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.agent.E1AgentUtils.CommandLineReader;
import com.brivoza.mgmt.targets.ManagedTarget;
import com.brivoza.mgmt.targets.log.JdelogPropertiesManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.logging.Level;
import javax.management.ObjectName;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * Agent representation of an Enterprise Server.
 */
public class EnterpriseServer extends ManagedTarget {

	// Form to be used when creating the par name which is of
	// the form -- <internalVersion>_entserver_<date string>.jar
	//
	private String version;
	private String iSsysLib = null;

	private String platform = E1Agent.getAgent().getPlatform();
	
	


	//
	// CREATE PAR (windows)
	// 
	private void createParWindows(File copyFolder,String componentName) throws Exception {

		// Produces, for example, <componentsDir>/V_entserver_<date>.jar for version V. The
		// manifest is written into the folder first so that it is packed into the jar.
		String parName = E1Agent.getAgent().getComponentsDir().getAbsolutePath() + File.separatorChar + version + "_entserver_" + getFormattedDate() + ".jar"; 
		createScfManifest(copyFolder.getPath(), componentName,version);                         
		E1AgentUtils.createJarFile(parName, copyFolder.getAbsolutePath(), true);
	}

	//
	// CREATE PAR (os400)
	// 
	private void createParIseries(String jdevmgrsm,String componentName) throws Exception {
		
		// The manifest goes into the folder before it is jarred.
		createScfManifest(jdevmgrsm,componentName, version);

		// Create PAR file
		String parName = getFormattedDate();
		try{
			E1AgentUtils.createJarFile(E1Agent.getAgent().getComponentsDir().getAbsolutePath() +
					File.separatorChar + version + "_entserver_" + parName + ".jar", jdevmgrsm, true);
		}catch(IOException e){
			logger.warning ("IOException: " + e.getMessage());
			// The IOException is rethrown as a plain Exception carrying only its message.
			throw new Exception (e.getMessage());

		}
	}



	/**
	 * Create SCF manifest, writing it to the parDir 
	 */
	private void createScfManifest(String parDir, String componentName,String version) {
		
		// A null or empty name falls back to "Pre 8.97 Component".
		if(componentName==null || componentName.equals("")){
			componentName = "Pre 8.97 Component";
		}

		// Create the scf-manifest document
		XMLDocument manifest = new XMLDocument();
		XMLElement node = (XMLElement) manifest.appendChild(manifest.createElement("scf-manifest"));
		node.setAttribute("targetType", targetType);
		node.setAttribute("platform", E1Agent.getAgent().getPlatform());
		node.setAttribute("version", version);
		node.setAttribute("componentName", componentName);
		node.setAttribute("description","EnterpriseOne Enterprise Server Version " +  version
				+ ", Date: " + getFormattedDate());
		// saved_system is written only on os400; elsewhere the attribute is absent.
		if (platform.equals("os400")){
			node.setAttribute("saved_system", iSsysLib);
		}
		// Write the scf-manifest document to parDir
		FileOutputStream scfManFos = null;
		// Any failure writing scf-manifest.xml is swallowed, so the jar can still be built without
		// it.
		try {
			scfManFos = new FileOutputStream(parDir + File.separator + "scf-manifest.xml");
			manifest.print(scfManFos);
		} catch (Throwable e) {
			// Failures while writing the manifest are ignored.
		} finally {
			if (scfManFos != null) {
				try {
					scfManFos.close();
				} catch (Throwable e) {
					// We attempted to close the stream.
				}
			}
		}
		
	}

	/**
	 * Replaces the system directory of this Unix enterprise server with the given
	 * software component, restoring the backed up system directory on failure.
	 */
	private boolean changeComponentUnix(String componentId,String componentName) throws Exception {
		
		// Stays true only if every registered log (E1LOG, LOG1, LOG2) points into an existing
		// directory. In that case the current jdelog.properties is saved now and put back after
		// the install. Otherwise the new release's copy is kept and configureJdeLogProperties()
		// runs instead.
		boolean removeAllLogs = true;
		
		try {
		    ObjectName jpmName = ObjectName.getInstance("jde:" + 
		            "instanceName=" + instanceName + ",targetType=" + 
		            targetType + ",metricName=jdelog.properties_manager,metricType=config");
		    if (mBeanServer.isRegistered(jpmName)) {
		    	String[] logTypes = {"E1LOG","LOG1","LOG2"};
		    	for (int i=0; i < logTypes.length; i++) {
			        ObjectName mName = (ObjectName)mBeanServer.invoke(jpmName, "getLogObjectName", 
			                new Object[] {logTypes[i]}, 
			                new String[] {"java.lang.String"});
			        if (mName != null) {
			            String loc = (String)mBeanServer.getAttribute(mName, "logFile");
			            logger.info ("Found logFile file attribute : " + loc);
						// A missing or null logFile, or a path with no parent, throws here. That
						// counts as an unusable location and also turns off the save and restore.
						try {
							if (!new File (loc).getParentFile().isDirectory()) {
								removeAllLogs = false;
							}
						} catch (Exception e1) {
							removeAllLogs = false;
						}
			        }
		    	}
		    }
		    
		    // take backup
		    if (removeAllLogs) {
				File cjd = new File(installPath + File.separator + "system" + File.separator + "classes");
				E1AgentUtils.copyFile(new File(cjd, JdelogPropertiesManager.JDELOG_PROP_FILE_NAME), scfTargetDir);
		    }
		} catch (Throwable t) {
			// Failures while backing up the log configuration are ignored.
		}
		
		
		//
		// Before the installation is replaced, we must first determine if multi_instance is enabled.
		//
		logger.log(Level.FINER, "Determining if the MULTI_INSTANCE is configured (set to 1) in RunOneWorld.sh");
		File runOneWorld = new File(installPath + File.separatorChar + "system" + File.separatorChar + "bin32" + File.separatorChar + "RunOneWorld.sh");
		boolean enableMultiInstance = false;
		// The script must be readable and writable, because it is rewritten after the install.
		// Otherwise the flag stays false.
		if (runOneWorld.exists() && runOneWorld.canRead() && runOneWorld.canWrite()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(runOneWorld));
				String line = reader.readLine();
				while (line != null) {
					// Only a line starting exactly with MULTI_INSTANCE=1 sets the flag. A value of
					// 0, or a leading space, leaves it false.
					if (line.startsWith("MULTI_INSTANCE=1")) {
						enableMultiInstance = true;
						break;
					}
					line = reader.readLine();
				}
				
			} finally {
				try {
					reader.close();
				} catch (Throwable t) {
					logger.log(Level.WARNING, MessageFormat.format("Caught an exception while closing the reader on the file {0}", new Object[] {runOneWorld.getAbsolutePath()}), t);
				}
			}
		}
		logger.log(Level.FINER, "Determined the multi instance flag to be {0}", new Object[] {(enableMultiInstance ? "1" : "0")});
		
		//
		// Grab the existing system directory and archive it for backup purposes
		//
		File systemDirectory = new File(installPath, "system");
		// Each run backs up to the first unused name (backupJar0, then backupJar1, and so on), so
		// an earlier backup is never overwritten.
		int backupId = 0;
		File backup = new File(scfTargetDir, "backupJar" + backupId);
		while(backup.exists()) {
			++backupId;
			backup = new File(scfTargetDir, "backupJar" + backupId);
		};
		
		try {
			// The backup must succeed before anything in installPath is touched. A false result or
			// an IOException aborts the whole change.
			logger.log(Level.FINE, "Backing up system directory {0} for enterprise server instance {1} to archive {2}", new Object[] {systemDirectory.getAbsolutePath(), getInstanceName(), backup.getAbsolutePath()});
			if (E1AgentUtils.copyDirectory(systemDirectory, backup)) {
				logger.log(Level.FINE, "Successfully backed up system directory {0} for enterprise server instance {1} to archive {2}", new Object[] {systemDirectory.getAbsolutePath(), getInstanceName(), backup.getAbsolutePath()});
			} else {
				String errorOutput = MessageFormat.format("Failed to back up system directory {0} for enterprise server instance {1} to archive {2};  the tools release will not proceed.", new Object[] {systemDirectory.getAbsolutePath(), getInstanceName(), backup.getAbsolutePath()});
				logger.log(Level.WARNING, errorOutput);
				throw new Exception(errorOutput);
			}
		} catch (IOException e) {
			String errorOutput = MessageFormat.format("Failed to back up system directory {0} for enterprise server instance {1} to archive {2};  the tools release will not proceed.", new Object[] {systemDirectory.getAbsolutePath(), getInstanceName(), backup.getAbsolutePath()});
			logger.log(Level.WARNING, errorOutput, e);
			throw new Exception(errorOutput, e);	
		}
		// End - Backing up existing system directory
		
		
		File tempDir = new File(scfTargetDir, "tempSystem");
	    File systemArchive = null;
	    
		try {
			//
			// We are going to rename the existing system directory to some unique name so it can be eventually deleted.
			//
			int systemRemoveMeId = 0;
			File deleteMe = new File (installPath, "system.removeme." + systemRemoveMeId);
			while(deleteMe.exists()) {
				systemRemoveMeId++;
				deleteMe = new File(installPath, "system.removeme." + systemRemoveMeId);
			}
			logger.log(Level.FINE, "Attempting to rename the system directory {0} to temporary directory {1} prior to deleting it.", new Object[] {systemDirectory.getAbsolutePath(), deleteMe.getAbsolutePath()});
			// The directory is renamed before it is deleted. If rm fails, the old tree stays under
			// a system.removeme.N name, and installPath/system is free for the new release either
			// way.
			if (systemDirectory.renameTo(deleteMe)) {
				systemDirectory = deleteMe;
			} else {
				String errorOutput = MessageFormat.format("Unable to rename the system directory from {0} to {1} prior to deleting it;  ensure you have appropriate privelages to create the new directory.}", new Object[] {systemDirectory.getAbsolutePath(), deleteMe.getAbsolutePath()});
				logger.log(Level.WARNING, errorOutput);
				throw new Exception(errorOutput);
			}
			
			//
			// Delete the renamed system directory
			//
			
			logger.log(Level.FINER, "Removing the existing system directory {0}", new Object[] {systemDirectory.getAbsolutePath()});
			CommandLineReader deleteClr = CommandLineReader.getInstance(new String[] {"rm","-rf", systemDirectory.getAbsolutePath()});
			// A failed delete is only a warning; the install goes on and the renamed tree stays on
			// disk.
			if (deleteClr.getExitCode() != 0) {
				logger.log(Level.WARNING, "The existing system directory was renamed to {0} but could not be deleted.  To free up space this directory should be manually deleted.  The rm command returned: {1}", new Object[] {systemDirectory.getAbsolutePath(), deleteClr.getStderr()});
			}
			
			logger.log(Level.FINER, "Extracting the software component identified by {0} to the temporary location {1}", new Object[] {componentId, tempDir.getAbsolutePath()});
			// The component is unpacked into scfTargetDir/tempSystem. From here on, any failure
			// jumps to the restore block below.
			if (!extractComponent(componentId, tempDir.getAbsolutePath(),true)) {
				String errorOutput = MessageFormat.format("Unable to extract the software component identified by {0} to the temporary location {1}}", new Object[] {componentId, tempDir});
				logger.log(Level.WARNING, errorOutput);
				throw new Exception(errorOutput);
			}
			
			File systemZ = getCompressedSystemZ(tempDir.getAbsolutePath());
			if (systemZ == null) {
				String errorOutput = MessageFormat.format("Unable to located a compressed E1 system within the directory {0};  the software component may be corrupt}", new Object[] {tempDir.getAbsolutePath()});
				logger.log(Level.WARNING, errorOutput);
				throw new Exception(errorOutput);
			}
			
			logger.log(Level.FINE, "Copying the compressed E1 system {0} to the installation location {1}", new Object[] {systemZ.getAbsolutePath(), installPath});
			// cp puts the compressed system next to the install, where gunzip works on it in
			// place.
			CommandLineReader copyClr = CommandLineReader.getInstance(new String[] {"cp", systemZ.getAbsolutePath(), installPath});
			if (copyClr.getExitCode() == 0) {
			} else {
			    String msg  = "copy command failed:.\n" + copyClr.getStdout() + "\n" + copyClr.getStderr();
			    logger.finer(msg);
			    throw new Exception(msg);
			}
		
			File systemZCopy = new File(installPath, systemZ.getName());
			// A zero exit code is not trusted alone; the copied file must also exist.
			if (!systemZCopy.exists()) {
				String errorOutput = MessageFormat.format("The file {0} was not successfully copied to the install location {1}", new Object[] {systemZ.getAbsolutePath(), systemZCopy.getAbsolutePath()});
				logger.log(Level.WARNING, errorOutput);
				throw new Exception(errorOutput);
			}
			logger.log(Level.FINE, "Successfully copied the compressed E1 system {0} to the installation location {1}", new Object[] {systemZ.getAbsolutePath(), systemZCopy.getAbsolutePath()});
			
			
			systemZ = systemZCopy;
			logger.log(Level.FINER, "Uncompressing the file {0} using gunzip", systemZ.getAbsolutePath());
			// gunzip replaces the file with its uncompressed form. The next steps expect that
			// result at installPath/system.
			CommandLineReader clr = CommandLineReader.getInstance(new String[] {"gunzip", systemZ.getAbsolutePath()});
			if (clr.getExitCode() != 0) {
				String errorOutput = MessageFormat.format("Unable to uncompress the file {0} using gunzip;  a non-zero result code {1} was returned from gunzip.  stdout = {2}, stderr = {3}", new Object[] {systemZ.getAbsolutePath(), new Integer(clr.getExitCode()), clr.getStdout(), clr.getStderr()});
				logger.log(Level.FINER, errorOutput);
				throw new Exception(errorOutput);
			}
			
			// The uncompressed archive is moved aside as system_uncomp, so tar can create a real
			// system directory at that name. If a stale system_uncomp cannot be deleted, the first
			// free name system_uncomp0, system_uncomp1, and so on is used instead.
			systemArchive = new File(installPath, "system_uncomp");
			if (systemArchive.exists()) {
			    logger.log(Level.FINE, "An existing renamed system archive named {0} exists, it will be removed", new Object[] {systemArchive.getAbsolutePath()});
			    if (!systemArchive.delete()) {
			    	logger.log(Level.WARNING, "Unable to remove the existing system archived named {0};  determining a new unique name for the renamed system", new Object[] {systemArchive.getAbsolutePath()});
			        // We were unable to move the existing system archive, so determine a system unique name for the
			        // archive
			    	int saId = 0;
			    	systemArchive = new File(installPath, "system_uncomp" + saId);
			    	while (systemArchive.exists()) {
			    		saId++;
			    		systemArchive = new File(installPath, "system_uncomp" + saId);
			    	}
			    	
			    	logger.log(Level.FINE, "Determined the next available renamed system file to be {0}", new Object[] {systemArchive.getAbsolutePath()});
			    }
			}
			
			File system = new File(installPath, "system");
			logger.log(Level.FINER, "Renaming uncompressed system file {0} to {1}", new Object[] {system.getAbsolutePath(), systemArchive.getAbsolutePath()});
			if (!system.renameTo(systemArchive)) {
				String errorOutput = MessageFormat.format("Unable to rename the uncompressed system archive {0} to {1};  verify you have appropriate privelages on the file system}", new Object[] {system.getAbsolutePath(), systemArchive.getAbsolutePath()});
				logger.log(Level.WARNING, errorOutput);
				throw new Exception(errorOutput);
			}
			
			// Extract the system archive with tar through a temporary script
			File tempScript = new File(installPath + File.separatorChar + "decompressSystem.sh");
			if (tempScript.exists()) {
				tempScript.delete();
			}
			tempScript.createNewFile();
			FileWriter fw = new FileWriter(tempScript);
			String cdString = "cd " + installPath;
			fw.write(cdString + "\n");
			String tarString = "tar xf " + systemArchive.getAbsolutePath();
			fw.write(tarString + "\n");
			fw.flush();
			fw.close();
			CommandLineReader chmod = null;
			logger.log(Level.FINER, "Making tempScript executable : " + tempScript.getCanonicalPath() );
			chmod = CommandLineReader.getInstance(new String[] {"chmod", "0750", tempScript.getCanonicalPath()});
		   	// A chmod failure is only logged; the script is started through sh, so the execute bit
		   	// is not needed.
		   	if (chmod.getExitCode() != 0){
				String msg  = "chmod command failed:.\n" + chmod.getStdout() + "\n" + chmod.getStderr();
			    logger.finer(msg);
			}

			logger.log(Level.FINER, "Running script to extract system.");
			clr = CommandLineReader.getInstance(new String[] {"sh", tempScript.getCanonicalPath()});
		   	
		    if (clr.getExitCode() == 0) {
		       logger.log(Level.FINER, "Extracted '" + systemZ.getName() + "' to '" + installPath + "'");
		    } else {
		       String msg = "Could not extract correctly using tar:.\n" + clr.getStdout() + "\n" + clr.getStderr();
		       logger.log(Level.FINER,msg);
		       throw new Exception("Could not extract correctly using tar:" + tempScript.getCanonicalPath());
		    }
		    
		    tempScript.delete();
		    
		    // The new system tree brings fresh start and stop scripts. When multi-instance was on
		    // before, they get it back here.
		    if (enableMultiInstance) {
		    	logger.log(Level.FINER, "Reconfiguring the RunOneWorld.sh script to enable the MULTI_INSTANCE flag");
		    	File originalRunOneWorld = new File(installPath + File.separatorChar + "system" + File.separatorChar + "bin32" + File.separatorChar + "RunOneWorld.sh.orig");
		    	// Every line beginning MULTI_INSTANCE= is rewritten to the value 1, and the
		    	// untouched copy is kept as RunOneWorld.sh.orig. If the rename fails, the script
		    	// is left as extracted but is still chmodded.
		    	if (runOneWorld.renameTo(originalRunOneWorld)) {
		    		runOneWorld = new File(installPath + File.separatorChar + "system" + File.separatorChar + "bin32" + File.separatorChar + "RunOneWorld.sh");
		    		BufferedReader reader = null;
		    		BufferedWriter writer = null;
		    		try {
		    			reader = new BufferedReader(new FileReader(originalRunOneWorld));
		    			writer = new BufferedWriter(new FileWriter(runOneWorld));
		    			String line = reader.readLine();
		    			while (line != null) {
		    				if (line.startsWith("MULTI_INSTANCE=")) {
		    					writer.write("MULTI_INSTANCE=1" + System.getProperty("line.separator"));
		    				} else {
		    					writer.write(line + System.getProperty("line.separator"));
		    				}
		    				line = reader.readLine();
		    			}
		    			
		    			
		    		} finally {
		    			try {
		    				reader.close();
		    			} catch (Throwable t) {
		    				logger.log(Level.WARNING, MessageFormat.format("Caught an exception while closing the reader on the file {0}", new Object[] {originalRunOneWorld.getAbsolutePath()}), t);
		    			}
		    			try {
		    				writer.close();
		    			} catch (Throwable t) {
		    				logger.log(Level.WARNING, MessageFormat.format("Caught an exception while closing the writer on the file {0}", new Object[] {runOneWorld.getAbsolutePath()}), t);
		    			}
		    		}
		    		
		    	}
		    	
		    	chmodUnix(runOneWorld.getAbsolutePath(), "0750");
		    	
		    	File endOneWorld = new File(installPath + File.separatorChar + "system" + File.separatorChar + "bin32" + File.separatorChar + "EndOneWorld.sh");
		    	File originalEndOneWorld = new File(installPath + File.separatorChar + "system" + File.separatorChar + "bin32" + File.separatorChar + "EndOneWorld.sh.orig");
		    	// This is the same rewrite as for RunOneWorld.sh, with the original kept as
		    	// EndOneWorld.sh.orig.
		    	if (endOneWorld.renameTo(originalEndOneWorld)) {
		    		endOneWorld = new File(installPath + File.separatorChar + "system" + File.separatorChar + "bin32" + File.separatorChar + "EndOneWorld.sh");
		    		BufferedReader reader = null;
		    		BufferedWriter writer = null;
		    		try {
		    			reader = new BufferedReader(new FileReader(originalEndOneWorld));
		    			writer = new BufferedWriter(new FileWriter(endOneWorld));
		    			String line = reader.readLine();
		    			while (line != null) {
		    				if (line.startsWith("MULTI_INSTANCE=")) {
		    					writer.write("MULTI_INSTANCE=1" + System.getProperty("line.separator"));
		    				} else {
		    					writer.write(line + System.getProperty("line.separator"));
		    				}
		    				line = reader.readLine();
		    			}
		    			
		    			
		    		} finally {
		    			try {
		    				reader.close();
		    			} catch (Throwable t) {
		    				logger.log(Level.WARNING, MessageFormat.format("Caught an exception while closing the reader on the file {0}", new Object[] {originalEndOneWorld.getAbsolutePath()}), t);
		    			}
		    			try {
		    				writer.close();
		    			} catch (Throwable t) {
		    				logger.log(Level.WARNING, MessageFormat.format("Caught an exception while closing the writer on the file {0}", new Object[] {endOneWorld.getAbsolutePath()}), t);
		    			}
		    		}
		    		
		    	}
		    	
		    	chmodUnix(endOneWorld.getAbsolutePath(), "0750");
		    	
		    }
		    
		} catch (Exception e) {
			// Restore path. The partial system is removed and backup/system is copied back under
			// installPath. A failure here throws a different message, so the caller can tell that
			// the instance was left without its previous release.
			try {
					logger.log(Level.FINER, "Change component failed \n" + e + 
							"\nRestoring the original tools release from " + backup.getPath());
			    	E1AgentUtils.recursiveDelete(new File(installPath, "system"));
			    	E1AgentUtils.copyDirectory(new File(backup, "system"), new File(installPath));
			    	chmodUnix(new File(installPath, "system").getAbsolutePath(), "0750");
			}catch (Exception t) {
				throw new Exception ("Change component failed and the system could not be restored for instace : " +instanceName +"\n" + t );
			}
			
	    		throw new Exception ("Change component failed. Restored the original tools release for instance " +instanceName + "\n" + e );

		}
		
		
	    
		// After a successful install, errors in this block are only logged and the method still
		// returns true.
		try {
	        setJvmLibVariable();
			if (removeAllLogs) {
				File cjd = new File(installPath + File.separator + "system" + File.separator + "classes");
				File srcFile = new File(cjd, JdelogPropertiesManager.JDELOG_PROP_FILE_NAME);
				if (srcFile.exists()) {
					srcFile.delete();
				}
				logger.fine("Restoring original jdelog.properties for instance " + instanceName);
				E1AgentUtils.copyFile(new File(scfTargetDir, JdelogPropertiesManager.JDELOG_PROP_FILE_NAME), cjd);
				(new File(scfTargetDir, JdelogPropertiesManager.JDELOG_PROP_FILE_NAME)).delete();
			}else{
				configureJdeLogProperties();	
				
			}
		    //Save the version of the previous installation
			String version = this.version;
		    this.version = readEnterpriseServerFile(installPath + File.separatorChar +
				      "system" + File.separatorChar + "bin32" + File.separator + "ptf.txt",
						  true);
			if(isPreScfEnterpriseServer(version)){
				createParUnix(backup,componentName);
			}
		}
		catch (Exception e) {
			logger.log(Level.FINER, "Could not create the backup par file"+e);
		}
	    // The temporary extraction, the uncompressed archive and the backup are removed only on
	    // success. A failure throws above, before this point.
	    logger.log(Level.FINE, "Cleaning up the temporary location {0}", new Object[] {tempDir.getAbsolutePath()});
	    E1AgentUtils.recursiveDelete(tempDir);
		if (systemArchive != null) {
			if (systemArchive.exists()) {
	    		logger.log(Level.FINE, "Cleaning up the temporary location {0}", new Object[] {systemArchive.getAbsolutePath()});
	    		E1AgentUtils.recursiveDelete(systemArchive);
			}
		}
		logger.log(Level.FINE, "Cleaning up the temporary location {0}", new Object[] {backup.getAbsolutePath()});
		E1AgentUtils.recursiveDelete(backup);
		return true;
	}
}
