package com.brivoza.mgmt.targets.entserver.utils.iseries;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Exception;
import com.ibm.as400.access.AS400FileRecordDescription;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.IFSFile;
import com.ibm.as400.access.IFSFileInputStream;
import com.ibm.as400.access.IFSFileOutputStream;
import com.ibm.as400.access.IFSFileReader;
import com.ibm.as400.access.IFSTextFileOutputStream;
import com.ibm.as400.access.Job;
import com.ibm.as400.access.JobList;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.Permission;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.Record;
import com.ibm.as400.access.RecordFormat;
import com.ibm.as400.access.RootPermission;
import com.ibm.as400.access.SequentialFile;
import com.ibm.as400.access.UserPermission;
import com.ibm.as400.resource.RUser;
import com.ibm.as400.resource.ResourceException;

import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The utility class for the OS/400 Operating system. This is a com.ibm.as400 package utility class.
 */

public class OS400Utils {
	private static Logger logger =
		Logger.getLogger(
			"com.brivoza.mgmt.entserver.utils.iseries.OS400Utils");
			
	private AS400 as400 = null; 	
	
	public OS400Utils(String hostName) {
		super();		
		// Every method of this instance reuses this one AS400 object, so all calls reach the same
		// host.
		as400 = new AS400(hostName);
	}

	/**
	 * Method checks to see if an object exists on the remote system, this function is to check system libraries
	 * not IFS files or directories
	 * @param objectPath - This is the fully qualified object path on the iSeries the format is *objecttype/library/objectname* 
	 * For example the path for the subsystem object product would be *SBSD/PRODLIB/JDESBS
	 * @return - true if the object exists, false if it does not or if the as400 object is null*
	 * @throws Exception will be thrown if an IOException occurs
	 */
	public boolean objectExists(String objectPath) throws Exception {
		// Stays false when no AS400 object exists, so a missing connection reads as "object not
		// found".
		boolean found = false;
		
		if (as400 != null) {			
			IFSFile file = new IFSFile(as400, objectPath);
		
			try {
				if (file.exists()) {
					logger.log(Level.FINEST,"The object: "+objectPath+" has been located and exists.");
					found = true;
				}
			} catch (IOException e) {
				logger.log(Level.SEVERE,"An exception occurred: "+e.getMessage());
				throw new Exception("Error occurred checking for object: "+objectPath+e.getMessage());
			}
		}
		
		return found;
	}
	
	/**
	 * Method that will create a new file on the iSeries, give it the user permissions of a source file
	 * and write text to it
	 * @param sourceFile - The source file path on the iSeries server
	 * @param targetFile - The full path of the file that you want to create
	 * @param messages - The string that you want to write to the file create 
	 * @return - true if the file is written
	 * @throws Exception - thrown if there is a problem creating or writing the file
	 */
	public boolean createScfConfFile(String sourceFile, String targetFile, String messages)
		throws Exception {		
		
		IFSFile source = new IFSFile(as400, sourceFile);
        IFSFile target = new IFSFile(as400, targetFile);
        IFSTextFileOutputStream out = null;
        
		try {
			
			if (target.exists()) {				
		        // An existing target is deleted first so createNewFile below makes a fresh file
		        // instead of keeping old contents.
		        target.delete();			    
			}

            target.createNewFile();
            // SHARE_NONE keeps other jobs from opening the file while the text is written. The
            // stream uses the new file's own CCSID.
            out = new IFSTextFileOutputStream(as400, target.getAbsolutePath(), IFSFileOutputStream.SHARE_NONE,  false, target.getCCSID()); 

            Permission sourcePerms = source.getPermission();
            Permission targetPerms = target.getPermission();
            
            Enumeration ePermSource = sourcePerms.getUserPermissions();
            Enumeration ePermTarget = targetPerms.getUserPermissions();
            
            logger.finest("File '"+target.getAbsolutePath()+"' Permissions to follow:");
            // Every entry except the owner's is removed from the new file, so only the source's
            // authorities, copied next, remain.
            while (ePermTarget.hasMoreElements()) {
            	UserPermission up = (UserPermission)ePermTarget.nextElement();
            	String user = up.getUserID();
            	if (!user.equals(targetPerms.getOwner()) ) {            		
            		RootPermission permission =
            			(RootPermission) targetPerms.getUserPermission(user);
            		logger.finest("Removing user '"+user+"' having '"+permission.getDataAuthority()+"' permission");
            		targetPerms.removeUserPermission(up);
            	}
            }
            
            logger.finest("File '"+source.getAbsolutePath()+"' Permissions to follow:");
            while (ePermSource.hasMoreElements()) {
            	UserPermission up = (UserPermission)ePermSource.nextElement();
            	String user = up.getUserID();
            	// The target's owner is skipped again here, so the source's entry for that user
            	// does not replace the owner's authority.
            	if (!user.equals(targetPerms.getOwner()) ) {            		
            		RootPermission permission =
            			(RootPermission) sourcePerms.getUserPermission(user);
            		logger.finest("Adding user '"+user+"' having '"+permission.getDataAuthority()+"' permission. to file '"+target.getAbsolutePath()+"'");
            		targetPerms.addUserPermission(up);
            	}
            }                        
            
            // The removals and additions above take effect only when this commit runs.
            targetPerms.commit();
            
            logger.info("New file '"+target.getAbsolutePath()+"' CCSID is '"+target.getCCSID()+"'");
            
            logger.finest("About to write this text to file'"+target.getAbsolutePath()+"': \n"+messages);           
            // The text is written only after the permissions are committed. The stream is closed
            // in finally, even when a step fails.
            out.write(messages);   

		} catch (Exception e) {
			
			String errorMessage =
				"Failed to create the file '"
					+ targetFile
					+ "' for use by file '"
					+ sourceFile
					+ "' Error: "
					+ e.getMessage();
				logger.severe(errorMessage);
				throw new Exception(
					errorMessage+"Error is: "
						+ e.getMessage());
			
		} finally {
			if (null != out) {
				out.close();
			}
		}
        
        return true;
 	}	
	
	/**
	 * Method that will search a file for the first line of a string and, if no line starts with it,
	 * add the string at the end of that file 
	 * @param fileName - The IFS file on the iSeries that you want to modify
	 * @param data - The new text that you want to append to the file specified above
	 * @return - true if the text is written or already present
	 * @throws Exception - will be thrown if the file does not exist, is not writeable or can't be read or written
	 */
	public boolean addTextToFile(String fileName, String data)
			throws Exception {

		IFSFile httpd = null;
		BufferedReader in = null;
		BufferedReader tempIn = null;
		IFSTextFileOutputStream out = null;
		
		httpd = new IFSFile(as400, fileName);

		if (!httpd.exists()) {
			String errorMessage = "Unable to modify the Apache configuration file '" + httpd.getAbsolutePath() + "'. It does not exist.";
			logger.log(Level.WARNING, errorMessage);			
			throw new Exception(errorMessage);
		}
		
		if (!(httpd.canRead() && httpd.canWrite())) {
			String errorMessage ="Unable to modify the Apache configuration file '"
					+ httpd.getAbsolutePath()  
					+ "' is not writeable.";  			
			logger.log(Level.WARNING, errorMessage);
			throw new Exception(errorMessage);
		}
		
		int tf = httpd.getCCSID();
		// The temp file goes in the target's own directory. For "/www/a/conf/httpd.conf",
		// getName() is "httpd.conf", found at index 12, so the temp path is "/www/a/conf/" +
		// millis + "_httpdTemp.conf".
		int tempIFSIndex = fileName.indexOf(httpd.getName());
		String tempFile =
			fileName.substring(0, tempIFSIndex)
				+ System.currentTimeMillis()
				+ '_'
				+ "httpdTemp.conf";
		IFSFile tempIFSFile = new IFSFile(as400, tempFile);
		tempIFSFile.createNewFile();
		logger.log(Level.INFO,"tempIFSFile: "+tempIFSFile.getAbsolutePath());
		// The temp file is written in the target's CCSID so that its first line, read back below,
		// is compared in the same encoding as the target's lines.
		IFSTextFileOutputStream out1=new IFSTextFileOutputStream(as400,tempIFSFile.getAbsolutePath(), IFSFileOutputStream.SHARE_ALL, false, tf);		
		out1.write(data);
		if(out1 != null) {
		out1.close();
		}
		
		try {
			in = new BufferedReader(new IFSFileReader(httpd));
			tempIn = new BufferedReader(new IFSFileReader(tempIFSFile, tf));

			String tempLine = null;
			// Only the first line of data is used as the match key. The rest of data is still
			// appended whole when there is no match.
			String str =tempIn.readLine();							

			// The loop stops at the first line that starts with the key. tempLine is null
			// afterwards only when no line matched, so the text is added at most once per call.
			while ((null != (tempLine=in.readLine())) && (!tempLine.startsWith(str))) {
				
				
			}
			in.close();			
				
			if (tempLine == null) {				
				// A backup named "<name>_<millis>" is written next to the file before it changes,
				// so the previous contents can be restored if the append goes wrong.
				copyIFSFile(httpd.getParent(), httpd.getName()+"_"+System.currentTimeMillis(), httpd.getName());
				// append is true here, so the existing contents are kept. The new text is wrapped
				// in newlines so it never joins the last existing line.
				out=new IFSTextFileOutputStream(as400,httpd.getAbsolutePath(),IFSFileOutputStream.SHARE_ALL,true,tf);
				out.write("\n"+data+"\n");
			}
		} catch (Exception e) {
			String errorMessage = "Error occurred when reading or writing to the file '"+ fileName + "'";
			logger.warning(errorMessage+" Exception '"+e.getMessage()+"'");			
			throw new Exception(errorMessage+" "+e.getMessage());
		} finally {
			if(out !=null) {
				out.close();
			}
			// The temp file is removed on both success and failure, so repeated calls leave only
			// the backups behind.
			if (tempIFSFile.exists()) {				
				tempIFSFile.delete();
			}
		}

		return true;
	}	
	
	/**
	 * Method that will remove every line of a file that starts with the first line of a string 
	 * @param fileName - The IFS file on the iSeries that you want to modify
	 * @param data - The text whose first line marks the lines to remove from the file specified above
	 * @return - true if the file was processed
	 * @throws Exception - will be thrown if the file does not exist, is not writeable or can't be read or written
	 */
	public boolean removeTextFromFile(String fileName, String data)
			throws Exception {

		IFSFile httpd = null;
		BufferedReader in = null;
		BufferedReader tempIn = null;
		IFSTextFileOutputStream out=null;
		httpd = new IFSFile(as400, fileName);

		if (!httpd.exists()) {
			String errorMessage = "Unable to modify the Apache configuration file '" + httpd.getAbsolutePath() + "'. It does not exist.";
			logger.log(Level.WARNING, errorMessage);			
			throw new Exception(errorMessage);
		}
		
		if (!(httpd.canRead() && httpd.canWrite())) {
			String errorMessage ="Unable to modify the Apache configuration file '"
					+ httpd.getAbsolutePath()  
					+ "' is not writeable.";  			
			logger.log(Level.WARNING, errorMessage);
			throw new Exception(errorMessage);
		}		
		int tempIFSIndex = fileName.indexOf(httpd.getName());
		String tempFile =
			fileName.substring(0, tempIFSIndex)
				+ System.currentTimeMillis()
				+ '_'
				+ "httpdTemp.conf";
		IFSFile tempIFSFile = new IFSFile(as400, tempFile);
		tempIFSFile.createNewFile();
		logger.log(Level.INFO,"tempIFSFile: "+tempIFSFile.getAbsolutePath());
		int t = tempIFSFile.getCCSID();
		logger.log(Level.INFO,tempIFSFile.getAbsolutePath()+" CCSID: "+t);
		int f=httpd.getCCSID();
		logger.log(Level.INFO,httpd.getAbsolutePath()+" CCSID: "+f);
		// The temp file is written in the target file's CCSID (f), not the temp file's own CCSID
		// (t), so the key line is read back in the target's encoding.
		IFSTextFileOutputStream out1= new IFSTextFileOutputStream(as400,tempIFSFile.getAbsolutePath(), IFSFileOutputStream.SHARE_ALL, false, f);
		out1.write(data);
		
		if(out1 != null) {
			out1.close();
		}
		

		try {
			in = new BufferedReader(new IFSFileReader(httpd));
			tempIn = new BufferedReader(new IFSFileReader(tempIFSFile, f));
			String tempLine = null;
			// Every line that starts with this first line of data is dropped, not only the first
			// such line. For example, the key "Listen 80" also removes "Listen 8080".
			String str = tempIn.readLine();			
			StringBuffer strBuff = new StringBuffer();
			// bl becomes 1 once any line is dropped. The file is backed up and rewritten only in
			// that case, so a call with no match leaves the file untouched.
			int bl= 0;
			while (null != (tempLine=in.readLine())){
				if (!tempLine.startsWith(str)) {
					// Kept lines are rejoined with this JVM's line separator, whatever separator
					// the file used before.
					strBuff.append(tempLine).append(System.getProperty("line.separator"));
				}				
				else{
					bl=1;
					logger.log(Level.INFO,"Removing line '"+tempLine+"' from"+httpd.getAbsolutePath());
				}
				
				
			}
			in.close();
			
				
			if (bl != 0) {				
				copyIFSFile(httpd.getParent(), httpd.getName()+"_"+System.currentTimeMillis(), httpd.getName());
				// append is false, so the whole file is replaced by the kept lines, written in the
				// target file's own CCSID f.
				out=new IFSTextFileOutputStream(as400,httpd.getAbsolutePath(),IFSFileOutputStream.SHARE_ALL,false,f);
				out.write(strBuff.toString());				
			}
		} catch (Exception e) {
			String errorMessage = "Error occurred when reading or writing to the file '"+ fileName + "'";
			logger.warning(errorMessage+" Exception '"+e.getMessage()+"'");			
			throw new Exception(errorMessage+" "+e.getMessage());
		} finally {
			if(out != null) {
				out.close();
			}
			if (tempIFSFile.exists()) {				
				tempIFSFile.delete();
			}
		}

		return true;
	}


	public int getFileCcsid(String objectPath) throws Exception{
		IFSFile f=new IFSFile(as400,objectPath);
		return f.getCCSID();
	}
	
	/**
	 * Method will find all subsystem objects in the system library of the iSeries sent in
	 * @param systemLibrary should be the libraryPath (in the form *QSYSLIB/DEVLIB) of the library
	 * @return String array (String[]) 
	 * @throws Exception will be thrown if there is an IOException problem with the jt400 driver
	 */
	public String[] findSubsystemObjects(String systemLibrary) throws Exception {
		String[] sourceArray = null;
		
		if(as400 != null) {
			IFSFile baseDir = new IFSFile(as400, systemLibrary);				
			// Only entries matching "*.SBSD" (subsystem descriptions) are listed.
			IFSFile[] subsystemArray = baseDir.listFiles("*.SBSD");
			
			// An empty library throws instead of returning an empty array. A null array is
			// returned only when there is no AS400 object.
			if (subsystemArray.length > 0) {
				sourceArray = new String[subsystemArray.length];
				
				for(int i = 0; i < subsystemArray.length; i++) {
					// The QSYS path, e.g. "/QSYS.LIB/PRODLIB.LIB/JDESBS.SBSD", is parsed so that
					// only the object name "JDESBS" is kept.
					QSYSObjectPathName pathName = new QSYSObjectPathName(subsystemArray[i].getAbsolutePath());
					sourceArray[i] = pathName.getObjectName(); 
				}				
			} else {
				String errorMessage = "The system library: '"+systemLibrary+"' does not have a subsystem object.";
				logger.log(Level.SEVERE,errorMessage);				
				throw new Exception(errorMessage);
			}
		}
		
		return sourceArray;
	}	
	
	/**
	 * A method that will find all running instances of JDENET_K as well as JDENET_N and NETWORK jobs on a particular system.
	 * @return Job[] the JobList of the jobs that are running
	 */
	public Job[] getIseriesE1Jobs() throws Exception {

		logger.log(Level.INFO,"Attempting to find EnterpriseOne jobs on this iSeries.");
		
		if(as400 != null) {
			Job resultJobs[] = null;		
			JobList jobList = new JobList(as400);
			Job[] kernal = null;		
			Job[] network = null;		
			Job[] grid = null;
			
			try {
				if (jobList != null) {
					// The same JobList is reused for each job name. clearJobSelectionCriteria at
					// the end of each block resets the criteria before the next name is added.
					jobList.addJobSelectionCriteria(JobList.SELECTION_JOB_NAME, "NETWORK");
					jobList.load();
					jobList.addJobSelectionCriteria(JobList.SELECTION_PRIMARY_JOB_STATUS_ACTIVE, true);
					network = jobList.getJobs(-1, jobList.getLength());
					logger.finest("Number of NETWORK jobs found is '"+network.length+"'");
					jobList.clearJobSelectionCriteria();
				} else {
					logger.log(Level.FINER,"No NETWORK jobs found on system.");
				}
				
				if (jobList != null) {
					jobList.addJobSelectionCriteria(JobList.SELECTION_JOB_NAME, "JDENET_K");
					jobList.load();
					jobList.addJobSelectionCriteria(JobList.SELECTION_PRIMARY_JOB_STATUS_ACTIVE, true);
					kernal = jobList.getJobs(-1, jobList.getLength());
					logger.finest("Number of JDENET_K jobs found is '"+kernal.length+"'");
					jobList.clearJobSelectionCriteria();
				} else {
					logger.log(Level.FINER,"No JDENET_K jobs found on system.");
				}
				
				if (jobList != null) {
					jobList.addJobSelectionCriteria(JobList.SELECTION_JOB_NAME, "JDENET_N");
					jobList.load();
					jobList.addJobSelectionCriteria(JobList.SELECTION_PRIMARY_JOB_STATUS_ACTIVE, true);
					grid = jobList.getJobs(-1, jobList.getLength());
					logger.finest("Number of JDENET_N jobs found is '"+grid.length+"'");
					jobList.clearJobSelectionCriteria();
				} else {
					logger.log(Level.FINER,"No JDENET_N jobs found on system.");
				}
				
				int size = 0;
				
				if (grid != null) { 
					size = size + grid.length;
				}
				
				if (kernal != null) {
					size = size + kernal.length;
				}
				
				if (network != null) {
					size = size + network.length;
				}
				
				logger.log(Level.INFO,"Found '"+size+"' EnterpriseOne jobs on this iSeries.");
				
				// The result is ordered as JDENET_N jobs, then JDENET_K jobs, then NETWORK jobs.
				// The size is the sum of the three counts, e.g. 2 + 1 + 1 = 4 slots.
				if (size > 0) {
					resultJobs = new Job[size];
					int jobSArrayIndex = 0;
					
					for (int i=0; i < grid.length; i++) {					
						resultJobs[jobSArrayIndex] = grid[i];
						logger.finest("Adding job '"+grid[i]+"' at '"+jobSArrayIndex+"' index in jobs array.");
						jobSArrayIndex++;
					}
					
					for (int i=0; i < kernal.length; i++) {					
						resultJobs[jobSArrayIndex] = kernal[i];
						logger.finest("Adding job '"+kernal[i]+"' at '"+jobSArrayIndex+"' index in jobs array.");
						jobSArrayIndex++;
					}
					
					for (int i=0; i < network.length; i++) {					
						resultJobs[jobSArrayIndex] = network[i];
						logger.finest("Adding job '"+network[i]+"' at '"+jobSArrayIndex+"' index in jobs array.");
						jobSArrayIndex++;
					}
				}
			} catch (AS400Exception e) {
				logger.log(Level.SEVERE,"Error exception for AS400 object: "+e.getMessage());
				throw new Exception("AS400Exception: "+e.getMessage());
			} catch (ObjectDoesNotExistException e) {
				logger.log(Level.SEVERE,"Error exception for AS400 object: "+e.getMessage());
				throw new Exception("ObjectDoesNotExistException: "+e.getMessage());
			} catch (IOException e) {
				logger.log(Level.SEVERE,"Error exception for AS400 object: "+e.getMessage());
				throw new Exception("IOException: "+e.getMessage());
			} catch (InterruptedException e) {
				logger.log(Level.SEVERE,"Error exception for AS400 object: "+e.getMessage());
				throw new Exception("InterruptedException: "+e.getMessage());
			} catch (ErrorCompletingRequestException e) {
				logger.log(Level.SEVERE,"Error exception for AS400 object: "+e.getMessage());
				throw new Exception("ErrorCompletingRequestException: "+e.getMessage());
			} catch (AS400SecurityException e) {
				logger.log(Level.SEVERE,"Error exception for AS400 object: "+e.getMessage());
				throw new Exception("AS400SecurityException "+e.getMessage());
			}
			
			// Returns null when no job was found, and also when there is no AS400 object.
			return resultJobs; 
		}
		
		return null;
	}
	
	private Job[] getIseriesJobObjs() {
		if (as400 != null) {
			JobList jobList = new JobList(as400);
			Job[] jobs = null;

			try {
				// Errors are only logged here, so the caller gets null both on failure and when
				// there is no AS400 object.
				jobs = jobList.getJobs(-1, jobList.getLength());
		        
			} catch (AS400Exception e) {
				logger.log(Level.SEVERE,"Error exception for AS400 object: "+e.getMessage());
			} catch (ObjectDoesNotExistException e) {
				logger.log(Level.SEVERE,"Error ObjectDoesNotExistException for AS400 object: "+e.getMessage());
			} catch (IOException e) {
				logger.log(Level.SEVERE,"Error IOException for AS400 object: "+e.getMessage());
			} catch (InterruptedException e) {
				logger.log(Level.SEVERE,"Error InterruptedException for AS400 object: "+e.getMessage());
			} catch (ErrorCompletingRequestException e) {
				logger.log(Level.SEVERE,"Error ErrorCompletingRequestException for AS400 object: "+e.getMessage());
			} catch (AS400SecurityException e) {
				logger.log(Level.SEVERE,"Error AS400SecurityException for AS400 object: "+e.getMessage());
			}
			
			return jobs;
		}
		
		return null;
	}
		
	/**
	 * Method to check if the special authorities *ALLOBJ, *SAVSYS, *JOBCTL and *SECADM exist for the user specified.
	 * 
	 * @param user
	 *            - the user that will be checked for permissions.
	 * @return boolean - return true is all are contained in the user's
	 *         authorities, false if not.
	 */
	public boolean hasPermissions(String user) {		
		RUser as400User = new RUser(as400, user);
		boolean hasRequiredPerms = false;
		boolean allObj = false;
		boolean savSys = false;
		boolean jobCtl = false;
		boolean secAdm = false;
		
		try {
			String as400UserName = (String) as400User.getAttributeValue("USER_PROFILE_NAME");
			String[] elements = (String[]) as400User.getAttributeValue("SPECIAL_AUTHORITIES");
			
			logger.log(Level.INFO,"User Profile Name to check authorities against: "+as400UserName);
			
			// Each authority is checked and logged separately, so one call reports every missing
			// authority, not just the first.
			if (as400User.hasSpecialAuthority("*ALLOBJ")) {
				allObj = true;
			} else {
				logger.log(Level.SEVERE,"User '"+as400UserName+"' doesn't have necessary authority of '"+"*ALLOBJ"+"'");				
			}
			
			if (as400User.hasSpecialAuthority("*SAVSYS")) {
				savSys = true;
			} else {
				logger.log(Level.SEVERE,"User '"+as400UserName+"' doesn't have necessary authority of '"+"*SAVSYS"+"'");
			}
			
			if (as400User.hasSpecialAuthority("*JOBCTL")) {
				jobCtl = true;
			} else {
				logger.log(Level.SEVERE,"User '"+as400UserName+"' doesn't have necessary authority of '"+"*JOBCTL"+"'");
			}
			
			if (as400User.hasSpecialAuthority("*SECADM")) {
				secAdm = true;
			} else {
				logger.log(Level.SEVERE,"User '"+as400UserName+"' doesn't have necessary authority of '"+"*SECADM"+"'");
			}
			
			if (allObj && savSys && jobCtl && secAdm) {
				hasRequiredPerms = true;
			}
				
		} catch (ResourceException e) {
			logger.log(Level.SEVERE, "Error thrown accessing attributes of the user.");
		}
		
		return hasRequiredPerms;
	}
	
	/**
	 * This method deletes directory on the IFS. It recursively delete all files
	 * and sub directories
	 * 
	 * @param path
	 *            :String representing the IFS path of the directory to delete
	 * @throws Exception :In case the deletion fails
	 */
	public void deleteIFSDir(String path) throws Exception {
		IFSFile iSeriesIfsFlies = new IFSFile(as400, path);
		try {
			logger.log(Level.INFO, "Attempting to delete IFS directory: " + path);
			// recursiveIFSDelete returns false for a path that does not exist, so deleting a
			// missing directory throws. An IOException, by contrast, is only logged.
			if (!recursiveIFSDelete(iSeriesIfsFlies)) {
				logger.log(Level.SEVERE, "Deleting the directory '" + iSeriesIfsFlies.getAbsolutePath() + "' failed");
				throw new Exception("Delete IFS dir '" + iSeriesIfsFlies.getAbsolutePath() + "' failed!");
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Delete IFS dir failed. Reason: " + e.getMessage());
		}
	}

	/**
	 * This method deletes a single file existing on the IFS
	 * 
	 * @param path
	 *            - :String representing the IFS path of the file to delete
	 * @throws Exception :In case the deletion fails
	 */
	public void deleteIFSFile(String path) throws Exception {
		IFSFile iSeriesIfsFlie = new IFSFile(as400, path);
		try {
			logger.log(Level.INFO, "Attempting to delete IFS file: " + path);
			// A file that does not exist is not an error here, unlike in deleteIFSDir.
			if (iSeriesIfsFlie.exists()) {
				if (!iSeriesIfsFlie.delete()) {
					logger.log(Level.SEVERE, "Deleting file '" + iSeriesIfsFlie.getAbsolutePath() + "' failed");
					throw new Exception("Delete IFS file '" + iSeriesIfsFlie.getAbsolutePath() + "' failed!");
				}
			} else {
				logger.log(Level.INFO, "Deletion of the file '" + iSeriesIfsFlie.getAbsolutePath() + "' is not necessary as it does not exist.");
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Delete IFS file failed. Reason: " + e.getMessage());
		}
	}
	
	/**
	 * Method to clean an existing IFS directory
	 * @param path :String representing the IFS directory to clean
	 * @throws Exception
	 */
	public void cleanDir(String path) throws Exception {
		IFSFile aDir = new IFSFile(as400, path);
		try {
			// Only the contents are deleted and the directory itself stays. The first child that
			// fails to delete stops the loop with an exception.
			IFSFile[] fileList = aDir.listFiles();
			
			for (int fNum = 0; fNum < fileList.length; fNum++) {
				if (!recursiveIFSDelete(fileList[fNum])) {
					logger.log(Level.SEVERE,"Cleaning the directory '"+aDir.getAbsolutePath()+"' failed");
					throw new Exception("Clean IFS dir failed!");
				}
			}
			
		} catch (IOException e) {
			logger.log(Level.SEVERE,"Clean IFS dir failed. Reason: "+e.getMessage());
		}
	}

	/**
	 * THis method recursively deletes a file or directory on IFS
	 * @param file IFSFile object to delete
	 * @return true if deletion is successful else false
	 */
	private boolean recursiveIFSDelete(IFSFile file) {
    	// The result starts true and is ANDed with each step, so one failed child makes the whole
    	// result false. The remaining children are still attempted.
    	boolean deleted = true;
    	try {
			if (file == null || (!file.exists())) {
				return false;
			}
	    	// Children are deleted before their directory, because a directory must be empty
	    	// before it can be deleted.
	    	if (file.isDirectory()) {
	            IFSFile [] files = file.listFiles();
	            if (files != null) {
		            for (int i=0; i< files.length; i++) {
		                deleted &= recursiveIFSDelete(files[i]);
		            }
	    		}
	    	}
	        deleted &= file.delete();
	    } catch (IOException e) {
	    	logger.log(Level.SEVERE,"Recursive deletion of files failed."+e.getMessage());
	    	deleted = false;
	    }
	    return deleted;
	}	
	
	/**
	 * The copyIFS method can copy a list of files from one source IFS directory to another.
	 * This code actually copies the files from the source directory, as well as any 
	 * subdirectories within into the new target directory.
	 *
	 * @param sourceDirectoryName	The absolute name of the source IFS directory to copy from.
	 * @param targetDirectoryName	The absolute name of the target IFS directory to copy of.
	 * @param fileNamesArray The names of the files and directories to copy.
	 * @exception Exception - if there is a failure in any of the file copies.
	 */
	public void copyIFSObjs(String sourceDirectoryName, String targetDirectoryName, String[] fileNamesArray) throws Exception {
		IFSFile source = new IFSFile(as400, sourceDirectoryName);
        IFSFile target = new IFSFile(as400, targetDirectoryName);
        // The copy uses a 64 KiB buffer, 65536 bytes.
        byte[]  buf = new byte[65536];
        IFSFileInputStream	fi = null;
        IFSFileOutputStream	fo = null;
        
		if (sourceDirectoryName != null && targetDirectoryName != null && fileNamesArray != null) {
	        for (int i = 0; i < fileNamesArray.length; i++) {
	            IFSFile sourceFile = new IFSFile(as400, source.getAbsolutePath() + '/' + fileNamesArray[i]);
	            IFSFile targetFile = new IFSFile(as400, target.getAbsolutePath() + '/' + fileNamesArray[i]);
	            
	            if (sourceFile.exists()) {
		            if (sourceFile.isDirectory()) { 
		              IFSFile[] children = sourceFile.listFiles();
		              
		              if (!targetFile.exists()) {
		              	// The target directory is created only when missing. Files already in it
		              	// are overwritten by the copy below.
		              	targetFile.mkdir();
		              }
		              
		              if(children != null && children.length != 0) {
		                  for (int j = 0; j < children.length; j++) {
		                      String childName[] = {  children[j].getName() };                    	
		                      // Each child is copied by a recursive call with a one-element name
		                      // array, so subdirectories of any depth are created and filled.
		                      copyIFSObjs(sourceFile.getAbsolutePath(), targetFile.getAbsolutePath(), childName);
		                  }
		              }
		            } else {	            	
		            	try {
		            		fi = new IFSFileInputStream(as400, sourceFile, IFSFileInputStream.SHARE_ALL);
			                fo = new IFSFileOutputStream(as400, targetFile, IFSFileOutputStream.SHARE_ALL, false);
			                
			                // The loop ends when read returns -1 at end of file. A 150000-byte
			                // file is written as 65536 + 65536 + 18928 bytes.
			                for (int count = fi.read(buf); count > 0; count = fi.read(buf)) {
			                    fo.write(buf, 0, count);
			                }
			                
			                fi.close();       
			                fo.close();
			                
		                	// The timestamp is set after both streams are closed, so later writes
		                	// do not change it. The copy keeps the source's modification time.
		                	targetFile.setLastModified(sourceFile.lastModified());
		            	} catch (Exception e) {						
		            		logger.log(Level.SEVERE,"Copy IFSFile failed"+e.getMessage());
							throw new Exception("Copy IFSFile Failed: "+e);
						}
						logger.log(Level.INFO,"File successfully copied: From -"+sourceFile.getAbsolutePath()+" To - "+ targetFile.getAbsolutePath());	
		            }
	            }
	        }	        
		} else {
	        throw new Exception("Error with the CopyIFS parameters!");
	    }
	}

  /**
   * The copyIFS method can copy a file from one name to another. This code is much 
   * like that of the copyIFSObjs method, just simpler and with variables.
   *
   * @param dir				The absolute name of the directory for the source and target file to be located.
   * @param destName		The target file name to be copied of.
   * @param source 			The source file to copy from.
   * @exception Exception - if there is a failure in any of the file copies.
   */
  public void copyIFSFile(String dir, String destName, String source) throws Exception {

    IFSFile iDir = new IFSFile(as400, dir);
    byte[]  buf = new byte[65536];
    IFSFileInputStream	fi = null;
    IFSFileOutputStream	fo = null;

    if (dir != null && destName != null && source != null) {
            IFSFile sourceFile = new IFSFile(as400, iDir.getAbsolutePath() + '/' + source);
            IFSFile destFile = new IFSFile(as400, iDir.getAbsolutePath() + '/' + destName);
                        
            // A missing source only logs a warning and returns without an exception, so the
            // backups made before modifying files are silently skipped when the source is gone.
            if (!sourceFile.exists()) {
                logger.warning( "Source file" + dir + '/' + source + " for copy does not exist, exiting copyIFSFile.");
                return;
            } //end if source doesn't exist
            
			try {
				fi = new IFSFileInputStream(as400, sourceFile, IFSFileInputStream.SHARE_ALL);
				// append is false, so an existing destination file is overwritten.
				fo = new IFSFileOutputStream(as400, destFile, IFSFileOutputStream.SHARE_ALL, false);
				for (int count = fi.read(buf); count > 0; count = fi.read(buf)) {
					fo.write(buf, 0, count);
				} //end for

				fi.close();       
				fo.close();
				destFile.setLastModified(sourceFile.lastModified());
			} catch (Exception e) {						
				logger.log(Level.SEVERE,"Copy IFSFile failed"+e.getMessage());
				throw new Exception("Copy IFSFile Failed: "+e);
			} //end try
			logger.log(Level.INFO,"File successfully copied: From -"+sourceFile.getAbsolutePath()+" To - "+ destFile.getAbsolutePath());	
			//Return as this only handles a single file name copy
			return;
		} else {
			throw new Exception("Error with the CopyIFS parameters!");
		} //end param check
  }

	
	 /**
  * Method to return the contents of an as400 file as a String object.
  * 
  * @param fileName - String representing the name of the as400 file to be returned to a string.
  * @throws Exception 
  */
  public String getFileContentString(String fileName) throws Exception {
    
    StringBuffer fileString = new StringBuffer("");
    String recString = "";

    SequentialFile seqFile = new SequentialFile(as400, fileName);

    try {
      RecordFormat[] recFormat = null;
      AS400FileRecordDescription recDesc = new AS400FileRecordDescription(as400, fileName);
      recFormat = recDesc.retrieveRecordFormat();
      // Only the first record format of the file is used.
      seqFile.setRecordFormat(recFormat[0]);      
      // The file is opened read-only, 100 records per block, with commitment lock level 3.
      seqFile.open(SequentialFile.READ_ONLY, 100, 3);
      
      Record next = seqFile.readNext();
      
      while (next != null) {
        // Only the last field of each record is taken, trimmed, and kept as one line.
        recString = "" + next.getField(next.getNumberOfFields()-1);
        
        if ( (recString.trim() != null)) {
          fileString = fileString.append(recString.trim() + "\n");
        } else {
          fileString = fileString.append("      \n");
        }
        
        next = seqFile.readNext();
      }
      
      seqFile.close();
      logger.log(Level.FINEST,"File "+fileName+" Contents:\n"+fileString);
      // This disconnects every service of the shared AS400 object used by all other methods of
      // this instance.
      as400.disconnectAllServices();
    } catch (AS400Exception e) {
			logger.log(Level.SEVERE,"Exception thrown: "+e.getMessage());
			throw new Exception(e.getMessage());
		} catch (UnsupportedEncodingException e) {
			logger.log(Level.SEVERE,"Exception thrown: "+e.getMessage());
			throw new Exception(e.getMessage());
		} catch (AS400SecurityException e) {
			logger.log(Level.SEVERE,"Exception thrown: "+e.getMessage());
			throw new Exception(e.getMessage());
		} catch (InterruptedException e) {
			logger.log(Level.SEVERE,"Exception thrown: "+e.getMessage());
			throw new Exception(e.getMessage());
		} catch (IOException e) {
			logger.log(Level.SEVERE,"Exception thrown: "+e.getMessage());
			throw new Exception(e.getMessage());
		} catch (PropertyVetoException e) {
			logger.log(Level.SEVERE,"Exception thrown: "+e.getMessage());
			throw new Exception(e.getMessage());
		} 
		return fileString.toString();
	}

	public String getIseriesE1Status(String enterpriseServerUserLib) throws Exception {

		if (enterpriseServerUserLib != null) {

			Job in600Jobs[] = null;
			String status = null;

			try {
				in600Jobs = getIseriesE1Jobs();
				
				if (in600Jobs != null) {	
					for (int i=0; i < in600Jobs.length; i++) {
						String[] libList = null;
						libList = in600Jobs[i].getUserLibraryList(); 
						
						if (libList != null && libList.length > 0) {
							for (int j=0; j < libList.length; j++) {
								// Library names are compared ignoring case. break leaves only the
								// inner loop, but once status is "active" it stays that way.
								if (libList[j].equalsIgnoreCase(enterpriseServerUserLib)) {
									logger.finer("Job '"+in600Jobs[i]+"' with user library '"+libList[j]+"' is listed as active for this Enterprise Server instance.");
									status = "active";									
									break;
								} 						
							}					
						}						
					}
				}
				
				// A job list that is empty or null reports "stopped".
				if (status == null) {
					logger.log(Level.FINEST,"Setting status to stopped.");
					status = "stopped";
				}

			} catch (Exception e1) {
				logger.log(Level.SEVERE,"Exception: "+e1.getMessage());
				throw new Exception(e1.getMessage());
			} 
		
			return status;
		} else {
				String errMsg = "Library name sent in is null.";
				logger.severe(errMsg);
				throw new Exception(errMsg);
		}
	}


	public void createIseriesConfigDir(String systemPathName) throws Exception {
		IFSFile systemConfigDir = new IFSFile(as400, systemPathName);

		try {
			// mkdirs also creates any missing parent directories.
			systemConfigDir.mkdirs();
		} catch (IOException e) {
			logger.log(Level.SEVERE,"IOException: "+e.getMessage());
			throw new Exception(e.getMessage());

		}
	}

	public void createIseriesIniFile(String iSeriesSystemConfigDir) throws Exception {
		// The file is always named "JDE.INI" inside the given directory.
		IFSFile ifsIniFile = new IFSFile(as400, iSeriesSystemConfigDir, "JDE.INI");

		try {

			// createNewFile leaves an existing JDE.INI in place, so its contents are kept.
			ifsIniFile.createNewFile();
			int ccsidRes = ifsIniFile.getCCSID();
			logger.log(Level.FINEST,"CCSID for JDE.INI file is: "+ccsidRes);
			return;
		} catch (IOException e) {
			String errMsg = "Problem creating the jde.ini file on the iSeries machine.";
			logger.log(Level.SEVERE,errMsg);
			throw new Exception(errMsg);
		}
   }
   
	public void cleanUp() {
		// Disconnects every service of the shared AS400 object. Later calls reconnect through the
		// same object.
		logger.finest("Disconnecting "+as400.getProxyServer()+"'");
		as400.disconnectAllServices();
	}
	
	/**
	 * this method will set a child object of a directory to have the same as400 object 
	 * ownership as the parent directory.
	 *
	 * @param dir
	 *            - the File object that represents the parent dir
	 * @param childName
	 *            - the String that represents the child directory or file whose
	 *            owner is going to change.
	 */
	public void changeOS400DirOwner(File dir, String childName) {
		IFSFile ifsParentDir = new IFSFile(as400, dir.getAbsolutePath());
		// The child path is built with the local File.separatorChar. On a local system that uses
		// '\\', this would not match IFS paths.
		IFSFile ifsChildDir = new IFSFile(as400, dir.getAbsolutePath()+File.separatorChar+childName);
		try {
			Permission parentPerms = ifsParentDir.getPermission();
			Permission childPerms = ifsChildDir.getPermission();
			// The second argument, true, revokes the previous owner's authority when ownership
			// passes to the parent's owner.
			childPerms.setOwner(parentPerms.getOwner(),true);
			ifsChildDir.setPermission(childPerms);
			logger.log(Level.FINER,"Changing owner of '"+dir.getAbsolutePath()+File.separatorChar+childName+"' to "+parentPerms.getOwner());
		} catch (Throwable e) {
			String errMsg =
				"Unable to change owner of "
				+ dir.getAbsolutePath()+File.separatorChar+childName
				+ "to match the parent directory "+dir.getAbsolutePath();
			logger.log(Level.WARNING, errMsg, e);
		}
		
	}
	
	
	/**
	 * Method to modify the data authority of a user on an as400 IFS directory.
	 * 
	 * @param ifsDirPath - the path of the as400 IFS directory
	 * @param userName  - the String value of the user you want to match.
	 * @param dataAuth - value can be a RootPermission constant (i.e. DATA_READ, DATA_WRITE etc.) 
	 * value from the class com.ibm.as400.access.RootPermission
	 * @return true if the permission was changed, false if not
	 */
	public boolean assignDirPermissions(String ifsDirPath, String userName,String dataAuth) {
		
		IFSFile ifsFile = new IFSFile(as400, ifsDirPath);
		
		try {
	
			Permission perms = new Permission(ifsFile);
	
			// only permissions of type 2 are handled, as RootPermission entries
			if (2 == perms.getType()) {
					// Only users who already have an entry are changed. No new entry is added for
					// a user without one.
					RootPermission permission = (RootPermission)perms.getUserPermission(userName);
					
					if (null == permission) {
						logger.warning("Couldn't find user '"+userName+"' having permissions for this folder '"+ifsDirPath+"' no changes will be made.");
						return false;
					}
					
					// dataAuth is a data authority string as accepted by RootPermission. The
					// change is committed, then set on the file.
					permission.setDataAuthority(dataAuth);
					logger.log(Level.FINER,"Changing permission of user '"+userName+"' to "+dataAuth+"' for directory '"+ifsDirPath+"'");
					perms.commit();
					logger.log(Level.FINER,"Committed permission change, permisson of user '"+userName+"' is now "+permission.getDataAuthority()+"' for directory '"+ifsDirPath+"'");
					ifsFile.setPermission(perms);
			} else {
				logger.warning("The type of object sent in for permssion change is '"+perms.getType()+"' must be type '"+2+"'");
				return false;
			}
		} catch (Throwable e) {
			String errMsg =
				"Unable to assign permissions for user '"+userName+"' to permissions '"+dataAuth+"'";
			
			logger.log(Level.WARNING, errMsg, e);
			return false;
		}	
	
	return true;
}	
}
