package com.brivoza.mgmt.targets.entserver;

import com.brivoza.mgmt.SCFException;
import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.targets.ManagedTarget;
import com.brivoza.mgmt.targets.entserver.utils.iseries.OS400Utils;
import com.brivoza.mgmt.targets.entserver.utils.iseries.ProcessIseriesCommands;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EnterpriseServer extends ManagedTarget
{
  
  private File tempDir = null;
  
  /**
   * Ensures installPath/SharedScripts holds startEntServer.sh and stopEntServer.sh, each of which
   * sources the E1 environment before running the RunOneWorld or EndOneWorld script. Throws
   * SCFException when the directory or a script cannot be created, or when the agent user does not
   * own enterpriseone.sh.
   */
  private void createUnixEntServerScripts() throws SCFException{
  		File scriptsDir = new File(installPath, "SharedScripts");
  		logger.log(Level.FINER, "Creating, if necessary, the scripts directory for instance {0} in location {1}", new Object[]{getInstanceName(), scriptsDir.getAbsolutePath()});
  		if(!scriptsDir.isDirectory()){
  			logger.log(Level.FINE,"The scripts directory {0} does not exist, attempting to create.",  new Object[]{scriptsDir.getAbsolutePath()});
  			if(!scriptsDir.mkdirs()){
  				String message = MessageFormat.format("Unable to create the scripts directory {0} for instance {1};  Verify the operating system permisisons granted to the user {2}", scriptsDir.getAbsolutePath(), getInstanceName(), System.getProperty("user.name"));
  				logger.log(Level.WARNING, message);
  				throw new SCFException(30004L, message);
  			}else{
  				// Mode 0750 is applied only when the directory is newly created; an existing
  				// directory keeps its permissions.
  				chmodUnix(scriptsDir.getAbsolutePath(), "0750");
  				logger.log(Level.FINE,"Successfully created the scripts directory {0}.",  new Object[]{scriptsDir.getAbsolutePath()});
  			}
  		}
  		File enterpriseOneScript = new File(scriptsDir, "enterpriseone.sh");
  		File oneworldFile = new File(System.getProperty("user.home") , ".oneworld");
		File profileFile = new File(System.getProperty("user.home") , ".profile");
		
  		// The owner of enterpriseone.sh must match the user running the agent; a null owner is not
  		// treated as a mismatch, so the check passes.
  		String fileOwner = E1AgentUtils.getFileOwner(enterpriseOneScript);
		String userName = System.getProperty("user.name");
		if (fileOwner != null && ! fileOwner.equals(userName)){
			String message = "Unable to instantiate the Oracle WebLogic instance:  the user running the Server Manager agent does not own the WebLogic installation. The user running the agent is '"+userName+"', the WebLogic file owner is '"+fileOwner + "'"; 
			logger.warning(message);
			throw new SCFException(30005L, message);
		}  		
  		
  		File startScript = new File(scriptsDir, "startEntServer.sh");
  		// An existing start script is reused unchanged; checkUnixScripts deletes both scripts
  		// first so that they are rebuilt.
  		if (! startScript.exists()){
  			logger.log(Level.FINE, "The script {0} used to start the enterprise server does not exist in location {1}, it will be created", new Object[]{startScript.getName(), scriptsDir.getAbsolutePath()});
  			try{
  				startScript.createNewFile();
	  			FileWriter fW = new FileWriter(startScript);
	  			fW.write("#!/bin/ksh\n");
	  			fW.write("# Do not modify these scripts [startEntServer.sh and stopEntServer.sh] directly,\n");
	  			fW.write("# they are dynamically created each time the server is started using server manager.\n");
	  			fW.write("# \n");
	  			File startExtrasFile = new File(scriptsDir, "startExtras.sh");	  			
	  			fW.write("# If you wish to include additional scripts or settings create a file named 'startExtras.sh'\n");
	  			fW.write("# and place it in this directory.\n");
	  			// The optional startExtras.sh hook is sourced before the db2profile and E1
	  			// environment lines, so settings in those later files override values set in the
	  			// hook.
	  			String startExtras = new StringBuffer()
	  				.append("if [ -f ").append(startExtrasFile.getAbsolutePath()).append(" ]; then\n")
	  				.toString();
	  			fW.write(startExtras);
	  			startExtras = new StringBuffer()
	  				.append("    . ").append(startExtrasFile.getAbsolutePath()).append("\n")
	  				.toString();	  				
	  			fW.write(startExtras);
	  			
	  			fW.write("fi\n");
	  			
	  			if (profileFile.exists() && profileFile.canRead() ){
	  				logger.log(Level.FINER,"Searching the .profile located in {0} to find a call to db2profile", new Object[]{profileFile.getAbsolutePath()});
	  				File db2profileFile = null;
	  				BufferedReader reader = null;
	  				String foundPath = null;
					try {
						reader = new BufferedReader(new FileReader(profileFile));
						String line = reader.readLine();
		  				while(line != null){	  					
		  					// A line matches when a dot (a shell source command) is followed by a
		  					// non-word character and later by "db2profile"; group 1 keeps
		  					// everything from that character onward, trimmed, as the script path.
		  					// Example: ". /home/db2inst1/sqllib/db2profile" yields
		  					// "/home/db2inst1/sqllib/db2profile".
		  					if (line.matches(".*\\.\\w*(\\W.*db2profile).*")){
		  						Pattern pattern = Pattern.compile(".*\\.\\w*(\\W.*db2profile).*");
		  						Matcher matcher = pattern.matcher(line);
		  						if (matcher.matches()){
		  							foundPath = matcher.group(1).trim();
		  							// Only the first matching line in .profile is used; later
		  							// calls to db2profile are ignored.
		  							break;
		  						}
		  					}
		  					line = reader.readLine();
		  				}	  					  				
	  				} catch (Throwable e) {
	  					fW.write("# Server Manager caught an exception while parsing the users .profile looking for \n");
	  					fW.write("# calls to db2profile;  if db2profile is setup in the .profile script it may need\n");
	  					fW.write("# to be added to the startExtras.sh manually\n");
	  					logger.log(Level.WARNING, "Caught an exception while parsing the users .profile looking for calls to db2profile;  if db2profile is setup in the .profile script it may need to be added to the startExtras.sh manually", e);
	  				} finally{
	  					if (reader != null){
	  						try {
								reader.close();
							} catch (Throwable e) {
								
							}
	  					}
	  				}
	  				
	  				
	  				// The db2profile block is written only when a path was found and that file
	  				// exists now; the generated script also tests for it again at run time with
	  				// "if [ -f".
	  				if (foundPath != null){
	  					logger.log(Level.FINER,"Detected a call to the db2profile script {0}", new Object[]{foundPath});
	  					db2profileFile = new File(foundPath);  					
		  				if (db2profileFile.exists()){  					  					  				
		  					fW.write("# A call to the db2profile script was detected.  The script will be included\n");
		  					String db2profileStr = new StringBuffer()
		  							.append("if [ -f ").append(db2profileFile.getAbsolutePath()).append(" ]; then\n")
		  							.toString();
		  					fW.write(db2profileStr);	  				
		  					db2profileStr = new StringBuffer()
		  							.append(" . ").append(db2profileFile.getAbsolutePath()).append("\n")
		  							.toString();
		  					fW.write(db2profileStr);	  				
		  					fW.write("fi\n");
		  				}else{
		  					logger.log(Level.FINER,"The detected call to db2profile was to a script {0} that does not appear to exist.  It will be ignored.", new Object[]{db2profileFile.getAbsolutePath()});
		  				}
	  				}
	  			}
  				
  				// SharedScripts/enterpriseone.sh takes precedence over ~/.oneworld; only one of
  				// them is sourced, and the shell first changes into that file's directory.
  				if (enterpriseOneScript.exists()){
  					String cdScripts = new StringBuffer().append("cd ").append(scriptsDir.getAbsolutePath()).append("\n").toString();
  					fW.write(cdScripts);
  					String sourceParams = new StringBuffer().append(". ").append(enterpriseOneScript.getAbsolutePath()).append("\n").toString();
  					fW.write(sourceParams);	
  					
	  			}else if (oneworldFile.exists()){
  					String cdScripts = new StringBuffer().append("cd ").append(oneworldFile.getParentFile().getAbsolutePath()).append("\n").toString();
  					fW.write(cdScripts);
  					String sourceParams = new StringBuffer().append(". ").append(oneworldFile.getAbsolutePath()).append("\n").toString();
  					fW.write(sourceParams);	  				
	  			}else{  			
	  				fW.write("# Could not find the SharedScripts/enterpriseone.sh or ~/.oneworld\n");
	  				fW.write("# Including these scripts [startEntServer.sh and stopEntServer.sh] may be necessary in order to setup the \n");
	  				fW.write("# environment properly for the enterprise server \n");
	  				logger.log(Level.WARNING, "Unable to find the location of the enterpriseone.sh script in {0} (8.11SP1 or later) or the .oneworld file in {1};  " +
	  						"the start and stop scripts may not set the enterprise server environment property", new Object[]{enterpriseOneScript.getAbsolutePath(), oneworldFile.getAbsolutePath()});
	  			}
  				
  				// RunOneWorld.sh is sourced with a relative path, so the cd into
  				// installPath/system/bin32 must come first.
  				String cdBin32 = new StringBuffer().append("cd ").append(installPath).append(File.separator).append("system").append(File.separator).append("bin32").append("\n").toString();
  				fW.write(cdBin32);
  				String runOneWorld = new StringBuffer().append(". ./RunOneWorld.sh\n").toString();
  				fW.write(runOneWorld);
  				// Returns the shell to the scripts directory after the E1 script has run.
  				String cdScripts = new StringBuffer().append("cd ").append(scriptsDir.getAbsolutePath()).append("\n").toString();
  				fW.write(cdScripts);
  				  				
  				fW.flush();
  				fW.close();
  				logger.log(Level.FINE, "Successfully created and saved the script used to start the enterprise server as {0}", new Object[]{startScript.getAbsolutePath()});
	  		}catch(Throwable e){
	  			String message = MessageFormat.format("Unable to create the start script {0} in location {1};  verify the operating system user {2} has appropriate permisisons to create this file}", startScript.getName(), scriptsDir.getAbsolutePath(), System.getProperty("user.name"));
	  			logger.log(Level.WARNING, message);
	  			throw new SCFException(30005L, message, e);
	  		}
  		}
  		
  		File stopScript = new File(scriptsDir, "stopEntServer.sh");
  		// The stop script is built the same way as the start script, but with stopExtras.sh, no
  		// db2profile search, and EndOneWorld.sh in place of RunOneWorld.sh.
  		if (! stopScript.exists()){
  			logger.log(Level.FINE, "The script {0} used to stop the enterprise server does not exist in location {1}, it will be created", new Object[]{stopScript.getName(), scriptsDir.getAbsolutePath()});
  			try{
  				stopScript.createNewFile();
	  			FileWriter fW = new FileWriter(stopScript);
	  			fW.write("#!/bin/ksh\n");
	  			fW.write("# Do not modify these scripts [startEntServer.sh and stopEntServer.sh] directly,\n");
	  			fW.write("# they are dynamically created each time the server is started using server manager.\n");
	  			fW.write("# \n");
	  			File stopExtrasFile = new File(scriptsDir, "stopExtras.sh");
	  			fW.write("# If you wish to include additional scripts or settings create a file named 'stopExtras.sh'\n");
	  			fW.write("# and place it in this directory.\n");
	  			String startExtras = new StringBuffer()
	  				.append("if [ -f ").append(stopExtrasFile.getAbsolutePath()).append(" ]; then\n")
	  				.toString();
	  			fW.write(startExtras);
	  			startExtras = new StringBuffer()
	  				.append("    . ").append(stopExtrasFile.getAbsolutePath()).append("\n")
  					.toString();	  				
	  			fW.write(startExtras);
	  			fW.write("fi\n");
	  			   				
  				if (enterpriseOneScript.exists()){
  					String cdScripts = new StringBuffer().append("cd ").append(scriptsDir.getAbsolutePath()).append("\n").toString();
  					fW.write(cdScripts);
  					String sourceParams = new StringBuffer().append(". ").append(enterpriseOneScript.getAbsolutePath()).append("\n").toString();
  					fW.write(sourceParams);	  					
	  			}else if (oneworldFile.exists()){
  					String cdScripts = new StringBuffer().append("cd ").append(oneworldFile.getParentFile().getAbsolutePath()).append("\n").toString();
  					fW.write(cdScripts);
  					String sourceParams = new StringBuffer().append(". ").append(oneworldFile.getAbsolutePath()).append("\n").toString();
  					fW.write(sourceParams);	
	  			}else{  			
	  				fW.write("# Could not find the SharedScripts/enterpriseone.sh or ~/.oneworld\n");
	  				fW.write("# Including these scripts [startEntServer.sh and stopEntServer.sh] may be necessary in order to setup the \n");
	  				fW.write("# environment properly for the enterprise server \n");
	  				logger.log(Level.WARNING, "Unable to find the location of the enterpriseone.sh script in {0} (8.11SP1 or later) or the .oneworld file in {1};  " +
	  						"the start and stop scripts may not set the enterprise server environment property", new Object[]{enterpriseOneScript.getAbsolutePath(), oneworldFile.getAbsolutePath()});
	  			}
  				String cdBin32 = new StringBuffer().append("cd ").append(installPath).append(File.separator).append("system").append(File.separator).append("bin32").append("\n").toString();
  				fW.write(cdBin32);
  				String endOneWorld = new StringBuffer().append(". ./EndOneWorld.sh\n").toString();
  				fW.write(endOneWorld);
  				String cdScripts = new StringBuffer().append("cd ").append(scriptsDir.getAbsolutePath()).append("\n").toString();
  				fW.write(cdScripts);
  				  				
  				fW.flush();
  				fW.close();
  				logger.log(Level.FINE, "Successfully created and saved the script used to stop the enterprise server as {0}", new Object[]{stopScript.getAbsolutePath()});
	  		}catch(Throwable e){
	  			String message = MessageFormat.format("Unable to create the start script {0} in location {1};  verify the operating system user {2} has appropriate permisisons to create this file}", startScript.getName(), scriptsDir.getAbsolutePath(), System.getProperty("user.name"));
	  			logger.log(Level.WARNING, message);
	  			throw new SCFException(30005L, message, e);
	  		}
  		}
  		
  		
  		// Permissions are applied on every call, including when the scripts already existed.
  		chmodUnix(startScript.getAbsolutePath(), "0750");
  		chmodUnix(stopScript.getAbsolutePath(), "0750");
  		
  	}
  	  	
  	/**
  	 * Rewrites fileName line by line. Each line starting with lookFor that contains '=' gets
  	 * everything after the first '=' replaced with replaceWith, for example "PORT=6015" becomes
  	 * "PORT=6020". Lines without '=' are copied unchanged. A file that does not exist is only
  	 * logged.
  	 */
  	private void configureFile( String fileName, String lookFor, String replaceWith) throws Exception
  	{
  		File file =  new File (fileName); 
  		// The rewritten copy is written to a file named "temp" in the same directory, so any
  		// existing file with that name is overwritten.
  		File file2 = new File (file.getParent(),"temp");
  		if (!file.exists())
  		{
  			logger.warning("File '"+file.getAbsolutePath() + "' does not exist "+" for instance '"+instanceName+"'");
  			return;
  		}
  		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
  		BufferedWriter out = new BufferedWriter(new FileWriter(file2));
  		String str="";
  		while ((str = in.readLine()) != null) 
  		{
  			if (str.startsWith(lookFor))
  			{
  				int equalsAt = str.indexOf("=");
  				if (equalsAt != -1)
  				{
  					String updated = new StringBuffer(str.substring(0, equalsAt + 1)).append(replaceWith).toString();
  					out.write(new StringBuffer(updated).append("\n").toString());
  				}
	  			else
	  				out.write(new StringBuffer(str).append("\n").toString());

  			}
  			else
  				out.write(new StringBuffer(str).append("\n").toString());
  		}
  		out.close();
  		in.close();

  		// The original is deleted before the rename; the return values of both calls are not
  		// checked.
  		file.delete();
  		file2.renameTo(file);
  	}

  	// //////////////////////////////////////////////////////////////////////
  	// members for iseries only
  	  
	private boolean rollbackChangeIseries(String[] cmdsRollback,
			String[] cmdsExtract, String[] cmdsMove, String mgmtLib,
			int rollbackType, String messageID) {
		/*
		 * Rolls back an iSeries change. 'rollbackType' is the commit point
		 * that was reached and 'messageID' the message id of the failure;
		 * the command arrays are run to undo the change.
		 */

		boolean rollbackCompleted = false;
		OS400Utils os400Utils = new OS400Utils("localhost");
		String hostName = "localhost";
		String user = "*CURRENT";
		String password = "*CURRENT";
		long waitPeriod = 0L;
		// The first two entries of cmdsExtract are treated specially below; the array must contain
		// at least two elements.
		String printQueueFilePath1 = cmdsExtract[0]; // run only if the printqueue
														// file exists in the
														// temp _ifs directory
		String printQueueFilePath2 = cmdsExtract[1]; // run only if the printqueue
														// file exists in the
														// installPath directory
		
		ProcessIseriesCommands runCommand = new ProcessIseriesCommands(new String[]{hostName,user,password},null,null,waitPeriod);
		try {
			String cmd;
			switch (rollbackType) {
				
				case 1: {
					logger.log(Level.INFO, "No rollback, extract component failed. Commit point is: " + rollbackType);
					rollbackCompleted = true;
					break;
				}
				case 2: {
					/*
					 * System library delete failure.
					 */
					logger.log(Level.INFO, "System library delete failure. Attempting to rollback. Commit point is: " + rollbackType);
					// The move commands are replayed only for this message id; any other id leaves
					// the library where it is.
					if ("CPF2161".equalsIgnoreCase(messageID)) {
						for (int i = 0; i < cmdsMove.length; i++) {
						 	cmd = cmdsMove[i];
						 	runCommand.setCommandString(cmd);
						 	runCommand.spawnChildProcess();
						}
					} else {
						logger.info("Delete failed with code '" + messageID + "'.  Usual cause is the library is locked.");
					}

					for (int i = 0; i < cmdsExtract.length; i++) {
						cmd = cmdsExtract[i];
						// A printqueue restore command is skipped when its source object is
						// missing; tempDir must already be set, because it is dereferenced here.
						if (!(cmdsExtract[i].equals(printQueueFilePath1)) || (os400Utils.objectExists(new StringBuffer(tempDir.getAbsolutePath()).append(File.separatorChar).append("_ifs")
																											  .append(File.separatorChar).append("printqueue").toString()))) {
							if (!(cmdsExtract[i].equals(printQueueFilePath2)) || (os400Utils.objectExists(new StringBuffer().append(installPath).append(File.separatorChar).append("printqueue").toString()))) {
								runCommand.setCommandString(cmd);
								runCommand.spawnChildProcess();
							}
						}
					}
					rollbackCompleted = true;
					break;
				}
				// Commit points 3 to 5 always replay the move commands before the extract
				// commands, without checking a message id.
				case 3:
				case 4: 
				case 5: {
					/*
					 * System library move failure.
					 */
					logger.log(Level.INFO, "System library move failure. Attempting to rollback. Commit point is: " + rollbackType);
					for (int i = 0; i < cmdsMove.length; i++) {
						cmd = cmdsMove[i];
						runCommand.setCommandString(cmd);
						runCommand.spawnChildProcess();
					}
					for (int i = 0; i < cmdsExtract.length; i++) {
						cmd = cmdsExtract[i];
						if (!(cmdsExtract[i].equals(printQueueFilePath1)) || (os400Utils.objectExists(new StringBuffer(tempDir.getAbsolutePath()).append(File.separatorChar).append("_ifs")
																											  .append(File.separatorChar).append("printqueue").toString()))) {
							if (!(cmdsExtract[i].equals(printQueueFilePath2)) || (os400Utils.objectExists(new StringBuffer().append(installPath).append(File.separatorChar).append("printqueue").toString()))) {
								runCommand.setCommandString(cmd);
								runCommand.spawnChildProcess();
							}
						}
					}
					rollbackCompleted = true;
					break;
				}
				// Commit points 6 to 17 call uninstall() before running the full set of rollback
				// commands.
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14: 
				case 15:
				case 16:
				case 17: {
					/*
					 * Failed during a modification on the IFS tree
					 */
					logger.log(Level.INFO, "IFS change failure. Attempting to rollback. Commit point is: " + rollbackType);
					uninstall();
					for (int i = 0; i < cmdsRollback.length; i++) {
						cmd = cmdsRollback[i];
						runCommand.setCommandString(cmd);
						runCommand.spawnChildProcess();
					}
					rollbackCompleted = true;
					break;
				} 
				// An unrecognised commit point runs only the full rollback commands, without
				// uninstall().
				default: {
					/*
					 * Undetermined commit point
					 */
					logger.log(Level.INFO, "Commit point unclear.  Attempting a full rollback. Commit point is: " + rollbackType);
					for (int i = 0; i < cmdsRollback.length; i++) {
						cmd = cmdsRollback[i];
						runCommand.setCommandString(cmd);
						runCommand.spawnChildProcess();
					}
					rollbackCompleted = true;
				}
			}
		} catch (Exception e) { 
			logger.log(Level.WARNING, "Rollback exception thrown: " + e.getMessage());
			return rollbackCompleted; 
		} finally {
			if (runCommand != null) {
				runCommand.cleanUp();
			}
			if (os400Utils != null) {
				os400Utils.cleanUp();
			}
		}
		return rollbackCompleted;
	}

    /*
     * This method should only be called on a Windows system.
     */
    private String getDevStudioDir()
    {
    	// Exports the registry key with REGEDIT into scfTargetDir/VisualStudio.reg, then reads the
    	// ProductDir value from it. REGEDIT writes that export in UTF-16.
    	String retValue = null;
    	File regFile = null;
    	String registryValue = null;
    	String platform = E1Agent.getAgent().getPlatform();
    	if (platform.equals("windows")) 
    	{
    		String[] s1 = { "REGEDIT.EXE" , "/E", new StringBuffer().append(scfTargetDir).append(File.separator).append("VisualStudio.reg").toString(), "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\VisualStudio\\7.1\\Setup\\VC"};
    		E1AgentUtils.CommandLineReader.getInstance(s1);
    		try {
    			InputStreamReader isr = new InputStreamReader(new FileInputStream(new StringBuffer().append(scfTargetDir).append(File.separator).append("VisualStudio.reg").toString()),"UTF-16");
    			BufferedReader br = new BufferedReader(isr);
    			String readLn = "";
    			while ((readLn = br.readLine()) != null) 
    			{ 
    				if (readLn.startsWith("\"ProductDir")) 
    				{
    					// Only the text after the first '=' is kept, and it is still quoted.
    					registryValue = readLn.split("=")[1];
    					break;
    				}
    			}
    			if (registryValue != null) 
    			{
    				retValue = registryValue;
    			}
    			br.close();
    		} catch (FileNotFoundException fnfe)
    		{
    			
    		} catch (IOException ioe) 
    		{
    			
    		}
    	}
		// The export file is removed whatever the platform or outcome.
		regFile = new File(new StringBuffer().append(scfTargetDir).append(File.separator).append("VisualStudio.reg").toString());
		if (regFile.exists()) 
		{
			regFile.delete();
		}
		// If no value was found, retValue is still null at this point, so these calls fail.
		retValue = retValue.replaceAll("\"", "");
		// Collapses runs of doubled backslashes from the .reg escaping into single separators, for
		// example "C:\\\\Program Files\\\\" becomes "C:\Program Files\".
		retValue = retValue.replaceAll("\\\\\\\\+", "\\\\");
		return retValue;
    }
    
    /*
     * This method should only be called on a Windows system.
     */
    private String getDevStudioSetupDir()
    {
    	// Same steps as getDevStudioDir, but reads VS7CommonDir from the VS key.
    	String retValue = null;
    	File regFile = null;
    	String registryValue = null;
    	String platform = E1Agent.getAgent().getPlatform();
    	if (platform.equals("windows")) 
    	{
    		String[] s1 = { "REGEDIT.EXE" , "/E", new StringBuffer().append(scfTargetDir).append(File.separator).append("VisualStudio.reg").toString(), "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\VisualStudio\\7.1\\Setup\\VS"};
    		E1AgentUtils.CommandLineReader.getInstance(s1);
    		try 
    		{    			
    			InputStreamReader isr = new InputStreamReader(new FileInputStream(new StringBuffer().append(scfTargetDir).append(File.separator).append("VisualStudio.reg").toString()),"UTF-16");
    			BufferedReader br = new BufferedReader(isr);
    			String readLn = "";
    			while ((readLn = br.readLine()) != null) 
    			{ 
    				if (readLn.startsWith("\"VS7CommonDir")) 
    				{
    					registryValue = readLn.split("=")[1];
    					break;
    				}
    			}
    			if (registryValue != null) 
    			{
    				retValue = registryValue;
    			}
    			br.close();
    		} 
    		catch (FileNotFoundException fnfe)
    		{   			
    		} 
    		catch (IOException ioe) 
    		{   			
    		}
    	}
		regFile = new File(new StringBuffer().append(scfTargetDir).append(File.separator).append("VisualStudio.reg").toString());
		if (regFile.exists()) 
		{
			regFile.delete();
		}
		retValue = retValue.replaceAll("\"", "");
		retValue = retValue.replaceAll("\\\\\\\\+", "\\\\");
    	return retValue;
    }
        
  
  	File getScfTargetDirectory()
  	{
  		return scfTargetDir;
  	}
  	
  	/**
  	 * Deletes any existing start and stop scripts so createUnixEntServerScripts writes them fresh
  	 * from the current environment. If SharedScripts is missing, nothing is deleted here and the
  	 * directory is created later.
  	 */
  	private void checkUnixScripts() throws SCFException  	
  	{
  		logger.log(Level.FINE, "Attempting to remove the start and stop scripts so they may be recreated");
  		File scriptsDir = new File(installPath, "SharedScripts");
  		if ( scriptsDir.isDirectory()){
  			File startScript = new File(scriptsDir, "startEntServer.sh");
  			if(startScript.exists()){
  				startScript.delete();
  			}
  			File stopScript = new File (scriptsDir, "stopEntServer.sh"); 
  			if ( stopScript.exists()){
  				stopScript.delete();
  			}
  		}  		
  		createUnixEntServerScripts();  		
  	}

}
