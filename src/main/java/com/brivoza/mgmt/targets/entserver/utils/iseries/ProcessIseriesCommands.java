package com.brivoza.mgmt.targets.entserver.utils.iseries;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Exception;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.CharConverter;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.Job;
import com.ibm.as400.access.PrintObjectInputStream;
import com.ibm.as400.access.RequestNotSupportedException;
import com.ibm.as400.access.SpooledFile;
import com.ibm.as400.access.SpooledFileList;
import com.ibm.as400.access.SystemValue;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ProcessIseriesCommands.java
 *  
 * This is the general Utility class to process a command string on the iSeries.
 */
public class ProcessIseriesCommands implements IspawnChildProcess {

	private static Logger logger = Logger.getLogger("com.brivoza.mgmt.entserver.SpawnChildProcess");

	// Reference variables for the Environment information needed to be passed in to the spawnChildProcess() method. 
	// These arguments are the System, the User and the Password that will be used to establish a connection.
	private String[] envarg = null;
	// Reference variable for the Command string that will be passed in to the spawnChildProcess() method. 
	// This is the command line that will run on the System.
	private String cmd = null;
	// Reference variable for only the name of the command to be run on the System.  
	private String cmdName = null;
	// Reference variable for command array string.
	private String[] cmdArray = null;
	// Reference variable for the working directory.
	private String directory = null;
	// Reference variable for the value of the time before the spawnChildProcess() method should timeout.
	private long timeOut = 0;
	// Reference variable for the value of the Code Page.
	private String cp = null;
	// Reference variable for the AS400 connection object.
	private AS400 as400 = null;
	// Reference variable for the CommandCall object
	private CommandCall com = null;
	// Reference variable for command execution on the System.
	private boolean success = false;

	// Reference variable for library list setting
	private String[] librarys = null;

	// Times and date of the command execution, used to filter the spooled files.
	private String startTime = null;
	private String endTime = null;
	private String date = null;

	// Message ids treated as errors, per command.
	private static final String[] MKDIR_ERR_MSGS 		= new String[] { "CPFA085",
												"CPFA089",
   												"CPFA09C",
   												"CPFA09D",
   												"CPFA0A0",
   												"CPFA0A1",
   												"CPFA0A3",
   												"CPFA0A6",
   												"CPFA0A7",
   												"CPFA0A9",
   												"CPFA0AA",
   												"CPFA0AB",
   												"CPFA0AD",
   												"CPFA0B1"
   										};

	private static final String[] CRTLIB_ERR_MSGS 		= new String[] { "CPF2111"};
	private static final String[] CRTSAVF_ERR_MSGS 		= new String[] { "CPF7302"};
	private static final String[] CPYFRMSTMF_ERR_MSGS 	= new String[] { "CPFA095"};
	private static final String[] CLRLIB_ERR_MSGS 		= new String[] { "CPF2182",
											 "CPF216B",
											 "CPF2113",
											 "CPF2110",
   											 "CPF210D"
   											}; 
	private static final String[] RSTOBJ_ERR_MSGS 		= new String[] { "CPF370C",
   											 "CPF3706",
   											 "CPF3730",
   											 "CPF3733",
   											 "CPF3739",
   											 "CPF374C",
   											 "CPF3743",
   											 "CPF3748",
   											 "CPF3767",
   											 "CPF3769",
   											 "CPF3770",
   											 "CPF3773",
   											 "CPF3780",
   											 "CPF3781",
   											 "CPF3782",
   											 "CPF3791",
   											 "CPF3793",
   											 "CPF3794",
   											 "CPF3796",
   											 "CPF37A5",
   											 "CPF3805",
   											 "CPF3807",
      										 "CPF3812",
      										 "CPF384F",
      										 "CPF3871",
      										 "CPF3872",
      										 "CPF3807",
      										 "CPF5729",
      										 "CPF9809",
      										 "CPF9812",
      										 "CPF9814",
      										 "CPF9820",
      										 "CPF9822",
      										 "CPF9825",
      										 "CPF9829",
      										 "CPFB8ED"
											}; 
	private static final String[] RSTLIB_ERR_MSGS 		= new String[] { "CPF370C",
   											 "CPF3706",
   											 "CPF3730",
   											 "CPF3733",
   											 "CPF3739",
   											 "CPF374C",
   											 "CPF3743",
   											 "CPF3748",
   											 "CPF3767",
   											 "CPF3769",
   											 "CPF3770",
   											 "CPF3773",
   											 "CPF3780",
   											 "CPF3781",
   											 "CPF3782",
   											 "CPF3791",
   											 "CPF3793",
   											 "CPF3794",
   											 "CPF3796",
   											 "CPF37A5",
   											 "CPF3805",
   											 "CPF3807",
      										 "CPF3812",
      										 "CPF384F",
      										 "CPF3871",
      										 "CPF3872",
      										 "CPF3807",
      										 "CPF5729",
      										 "CPF9809",
      										 "CPF9812",
      										 "CPF9814",
      										 "CPF9820",
      										 "CPF9822",
      										 "CPF9825",
      										 "CPF9829",
      										 "CPFB8ED"
											}; 
	private static final String[] RST_ERR_MSGS 			= new String[] { "CPFA0DB",
											 "CPFA0DC",
   											 "CPF370C",
   											 "CPF3707",
   											 "CPF3727",
   											 "CPF3738",
   											 "CPF3743",
   											 "CPF3768",
   											 "CPF3782",
   											 "CPF3794",
   											 "CPF380D",
   											 "CPF3805",
   											 "CPF381E",
   											 "CPF3812",
   											 "CPF382C",
   											 "CPF382D",
   											 "CPF3823",
   											 "CPF3826",
   											 "CPF3828",
   											 "CPF383A",
   											 "CPF383B",
   											 "CPF383C",
   											 "CPF383D",
   											 "CPF383E",
   											 "CPF3833",
   											 "CPF3834",
   											 "CPF3839",
   											 "CPF384C",
   											 "CPF384F",
   											 "CPF3840",
   											 "CPF5729",
   											 "CPF9802",
   											 "CPF9825"
											}; 
	private static final String[] DLTLIB_ERR_MSGS 		= new String[] { "CPFA030",
   											 "CPFB8ED",
   											 "CPF210D",
   											 "CPF2110",
   											 "CPF2113",
   											 "CPF2129",
   											 "CPF2161",
   											 "CPF2166",
   											 "CPF2167",
		      								 "CPF2168",
   											 "CPF218C",
   											 "CPF2182",
   											 "CPF8122",
   											 "CPF9814",
   											 "CPF9825"
											}; 
	private static final String[] MOV_ERR_MSGS 			= new String[] { "CPFA085",
   											 "CPFA08E",
   											 "CPFA093",
   											 "CPFA0A1",
   											 "CPFA0A7",
   											 "CPFA0B0",
   											 "CPFA0B1",
   											 "CPFA0B2",
   											 "CPFA0B8",
  										 	 "CPFA0C4"
											}; 
	private static final String[] STRQSH_ERR_MSGS 		= new String[] { "QSH0002"};

	/**
     * ProcessIseriesCommands constructor comment.
     */
    public ProcessIseriesCommands() {
        super();
    }
    
    /**
     * ProcessIseriesCommands constructor comment.
     */
    public ProcessIseriesCommands(String[] envarg, String cmd, String directory, long timeOut) {
        super();
        this.envarg = envarg;
        this.cmd = cmd;
        if (cmd != null) {
        	// cmdName is derived only when a command is given. Without one it stays null until
        	// setCommandString is called.
        	setCmdName();
        }
        this.directory = directory;
        this.timeOut = timeOut;
		// envarg must hold at least three entries: the system, the user and the password. A
		// shorter or null array fails at construction.
		this.as400 = new AS400(this.envarg[0], this.envarg[1], this.envarg[2]);
		this.com = new CommandCall(this.as400);
		this.success = false;
    }

    /**
     * ProcessIseriesCommands constructor comment.
     */
    public ProcessIseriesCommands(String[] envarg, String cmd, String directory, long timeOut, String[] librarys) {
        super();
        this.envarg = envarg;
        this.cmd = cmd;
        if (cmd != null) {
        	setCmdName();
        }
        this.directory = directory;
        this.timeOut = timeOut;
		// The connection object is created here, but it connects to the system only when first
		// used.
		this.as400 = new AS400(this.envarg[0], this.envarg[1], this.envarg[2]);
		this.com = new CommandCall(this.as400);
		this.success = false;
		this.librarys = librarys;
    }
    
    /**
     * spawnChildProcess method.
     */ 
	public void spawnChildProcess() throws Exception {

		SystemValue sysVal = new SystemValue();
		
		try {
			// Adjust the library list if necessary
			if (librarys != null) {
				if (modifyLibl()) {
					logger.log(Level.FINE, "Successfully modified the library list for the command execution.");
				}
			}
	
			// Get ready to get the system time from the system value retrieval.
			sysVal.setSystem(as400);
			sysVal.setName("QTIME");
			// The start time is read before the command runs. Together with endTime it limits the
			// spooled-file search to output created by this command.
			startTime = "" + sysVal.getValue();
		    logger.log(Level.FINEST,"Start Time: " + startTime);
		    
			// On failure, hasCommandErrors is called, and it throws for known error messages and
			// for unknown commands. That exception is not among the caught types, so it leaves
			// spawnChildProcess. Date and endTime are then never set.
			if (com.run(cmd) != true) {
				logger.log(Level.FINE,"Execute command: " + cmd + " Result: " +getOutputFromProcess());
				// Check the messages of the failed command.
				hasCommandErrors();
				
			} else {
				success = true;
				logger.log(Level.FINE,"Successfully executed command: " + cmd);
				// Get the system time value after the command was executed.
				sysVal.clear();
				endTime = "" + sysVal.getValue();
			    logger.log(Level.FINEST,"End Time: " + endTime);
			    
				// Clean the time values from the characters before we store them into variables.
				startTime = replaceString(startTime, ":", "");
			    endTime = replaceString(endTime, ":", "");
		 	    
			    // Clean the date values from the system before we store them into variables.
				SystemValue sysDateVal = null;
				sysDateVal = new SystemValue();
				sysDateVal.setSystem(as400);
				sysDateVal.setName("QDATE");
				logger.log(Level.FINEST,"System Date: " + sysDateVal.getValue());

				date = "" + sysDateVal.getValue();
				date = replaceString(date, "-", "");
				// The hyphens are removed, the first two characters are dropped and "1" is put in
				// front. For example, "2024-03-05" becomes "20240305" and then "1240305", the form
				// passed to the spooled-file date filters.
				date = "1"+date.substring(2,date.length());
			}
			
		} catch (AS400SecurityException e) {
			logger.log(Level.SEVERE,"AS400SecurityException on execute command: " + cmd + " for user: " + envarg[1] + " on machine: " + envarg[0]);
			logger.log(Level.SEVERE,"Reason: " + e);
			e.printStackTrace();
			throw e;
		} catch (ErrorCompletingRequestException e) {
			logger.log(Level.SEVERE,"ErrorCompletingRequestException on execute command: " + cmd + " for user: " + envarg[1] + " on machine: " + envarg[0]);
			logger.log(Level.SEVERE,"Reason: " + e);
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			logger.log(Level.SEVERE,"IOException on execute command: " + cmd + " for user: " + envarg[1] + " on machine: " + envarg[0]);
			logger.log(Level.SEVERE,"Reason: " + e);
			e.printStackTrace();
			throw e;
		} catch (InterruptedException e) {
			logger.log(Level.SEVERE,"InterruptedException on execute command: " + cmd + " for user: " + envarg[1] + " on machine: " + envarg[0]);
			logger.log(Level.SEVERE,"Reason: " + e);
			e.printStackTrace();
			throw e;
		} catch (PropertyVetoException e) {
			logger.log(Level.SEVERE,"PropertyVetoException on execute command: " + cmd + " for user: " + envarg[1] + " on machine: " + envarg[0]);
			logger.log(Level.SEVERE,"Reason: " + e);
			e.printStackTrace();
			throw e;
		}
		logger.log(Level.FINEST,"Exiting spawnChiledProcess() method for command: " + cmd);
	}
	
	/**
     * setCommandArray method.
     */
    public void setCommandArray(String[] s) throws Exception {
    	cmdArray = s;
    }

    /**
     * setCodePage method. Still no support for codepage information.
     */
    public void setCodePage(String s) {
    	cp = s;
    }
    
    /**
     * setCommandString method.
     */
    public void setCommandString(String s) throws Exception {
    	cmd = s;
		// cmdName must follow the command string, because hasCommandErrors and readObjLckSpoolFile
		// choose their behaviour by it.
		setCmdName();
    }

    /**
     * setCommandEnvironment method.
     */
    public void setCommandEnvironment(String[] s1) throws Exception {
		envarg = s1;
		// Replacing the environment builds a new connection and CommandCall, so message lists from
		// the previous CommandCall are no longer reachable.
		as400 = new AS400(this.envarg[0], this.envarg[1], this.envarg[2]);
		com = new CommandCall(this.as400);
    }

    /**
     * setCommandWorkingDir method.
     */
    public void setCommandWorkingDir(String s) throws Exception {
    	directory = s;
    }

	/**
     * setProcessTimeout method.
     */
	public void setProcessTimeout(long l) throws Exception {
		timeOut = l;
	}

	/**
     * getOutputFromProcess method.
     */
    public String getOutputFromProcess() throws Exception {
		String outputline = "";
		AS400Message[] messageList = com.getMessageList();
		// Text is returned only after a successful run. After a failure, getErrorsFromProcess
		// returns the same messages instead.
		if (success) { 
			// Show each message individually.
			for (int i = 0; i < messageList.length; ++i) {
				// Show message.
				outputline = outputline + messageList[i].getID();
				outputline = outputline + " : ";
				outputline = outputline + messageList[i].getText() + "\n";
				// load() fetches the message help from the system, which costs a round trip per
				// message.
				messageList[i].load();
				outputline = outputline + messageList[i].getHelp() + "\n";
			}
		}
		return outputline;
	}
	
	/**
     * getErrorsFromProcess method.
     */
    public String getErrorsFromProcess() throws Exception {
		String outputline = "";
		AS400Message[] messageList = com.getMessageList();
		// This is the reverse of getOutputFromProcess: text is returned only when the last run
		// failed.
		if (!success) { 
			// Show each message individually.
			for (int i = 0; i < messageList.length; ++i) {
				// Show message.
				outputline = outputline + messageList[i].getID();
				outputline = outputline + " : ";
				outputline = outputline + messageList[i].getText() + "\n";
				messageList[i].load();
				outputline = outputline + messageList[i].getHelp() + "\n";
			}
		}
		return outputline;
	}
    
	/**
     * cleanUp method.
     */
    public void cleanUp() {
        
        if (com != null)
        {
            try {
                // Reading the server job is only for the log entry. Failures are ignored so that
                // disconnecting still happens.
                Job job = com.getServerJob();
                logger.info("Disconnecting job '" + job.getName() + "/" + job.getUser() + "/" + job.getNumber() + "'");
            }
            catch (InterruptedException e) {
            }
            catch (IOException e) {
            }        
            catch (AS400SecurityException e) {
            }        
            catch (ErrorCompletingRequestException e) {
            }        
        }
        // as400 must have been set by a constructor or by setCommandEnvironment. With the
        // no-argument constructor alone it is null here.
        as400.disconnectAllServices();
    }

	/**
     * getExitValueFromProcess method. Not Implemented in this class, yet.
     */
    public String getExitValueFromProcess() throws Exception {
		return "";
	}
    
    /**
     * setLibrarys method.
     */
    public void setLibrarys(String[] s) {
		librarys = s;
    }
    
	/**
     * getLibrarys method.
     */
	public String[] getLibrarys() {
		return librarys;
	}

	/**
     * modifyLibl method. Sets the library list of the job with CHGLIBL.
     */
	private boolean modifyLibl() {
		String command = "CHGLIBL";
		String library = null;
		boolean success = false;
		
		// The libraries are joined with single spaces. For example, {"A","B"} gives LIBL(A B).
		for (int i = 0; i < librarys.length ; i++) {
			if (library == null) {
				library = librarys[i];
			} else {
				library = library + " " + librarys[i];					
			}
		}
		
		try {
			// An empty library array leaves library null. That case is logged through the generic
			// handler and returns false, and the main command still runs.
			if (library == null) {
				throw new Exception("Somehow the Libraries to add is empty.");
			} else {
				command = command + " LIBL(" + library + ")";
				
				logger.log(Level.FINE, "Command to run is: " + command);
				
				// The library list is changed in the same server job that later runs the main
				// command, so the change applies to that command.
				if (com.run(command) != true) {
					logger.log(Level.SEVERE,"Failed to execute command: " + cmd);
				} else {
					success = true;
					logger.log(Level.FINE,"Successfully executed command: " + cmd);
				}
			}
		} catch (AS400SecurityException e) {
			logger.log(Level.SEVERE,"Failed to execute command: " + com + " for user: " + envarg[1] + " on machine: " + envarg[0]);
			logger.log(Level.SEVERE,"Reason: " + e);
			e.printStackTrace();
		} catch (ErrorCompletingRequestException e) {
			logger.log(Level.SEVERE,"Failed to execute command: " + com + " for user: " + envarg[1] + " on machine: " + envarg[0]);
			logger.log(Level.SEVERE,"Reason: " + e);
			e.printStackTrace();
		} catch (IOException e) {
			logger.log(Level.SEVERE,"Failed to execute command: " + com + " for user: " + envarg[1] + " on machine: " + envarg[0]);
			logger.log(Level.SEVERE,"Reason: " + e);
			e.printStackTrace();
		} catch (InterruptedException e) {
			logger.log(Level.SEVERE,"Failed to execute command: " + com + " for user: " + envarg[1] + " on machine: " + envarg[0]);
			logger.log(Level.SEVERE,"Reason: " + e);
			e.printStackTrace();
		} catch (PropertyVetoException e) {
			logger.log(Level.SEVERE,"Failed to execute command: " + com + " for user: " + envarg[1] + " on machine: " + envarg[0]);
			logger.log(Level.SEVERE,"Reason: " + e);
			e.printStackTrace();
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Failed to get the output from the execution of the command.");
			logger.log(Level.SEVERE,"Reason: " + e);
			e.printStackTrace();
		}

		logger.log(Level.FINEST,"Exiting modifyLibl() method: ");
		return success;
	}
	
	/**
     * setCmdName. Takes the name of the command from the command string.
     */
	private void setCmdName() {
		// The name is the text before the first space. For example, "RSTLIB SAVLIB(X)" gives
		// "RSTLIB". A command without spaces is used whole.
		if (cmd != null && cmd.indexOf(" ") != -1) {
			cmdName = cmd.substring(0,cmd.indexOf(" "));
		} else {
			cmdName = cmd;
		}
	}
	
	/**
     * hasCommandErrors. Notify if the command had errors.
     */
	public void hasCommandErrors() throws Exception {
		
		int length = 0;
		// The two texts are read in this order, but after a failure only the error text holds
		// messages. Every list is searched in both texts.
		String outputforlog = getOutputFromProcess();
		String buffer = getErrorsFromProcess();
		
		// Each known command has its own list of message ids, and the first id found raises an
		// exception. Ids are matched as substrings of the message text.
		if ("CRTSAVF".equals(cmdName)) {
			// Lets check the errors from the command's execution
			length = CRTSAVF_ERR_MSGS.length;
			for (int i = 0; i < length; i++) {
			 	if ((outputforlog.indexOf(CRTSAVF_ERR_MSGS[i]) != -1) || (buffer.indexOf(CRTSAVF_ERR_MSGS[i]) != -1)) {
					logger.log(Level.SEVERE,"Cmd: " + cmdName + " An error occurred when creating a save file to the iSeries: "
							+ "\nStdout: " + outputforlog
							+ "\nStderr" + buffer);
					throw new Exception("Exception is: " + CRTSAVF_ERR_MSGS[i]);
				}
			}
		} else if ("CPYFRMSTMF".equals(cmdName)) {
			// Lets check the errors from the command's execution
			length = CPYFRMSTMF_ERR_MSGS.length;
			for (int i = 0; i < length; i++) {
			 	if ((outputforlog.indexOf(CPYFRMSTMF_ERR_MSGS[i]) != -1) || (buffer.indexOf(CPYFRMSTMF_ERR_MSGS[i]) != -1)) {
					logger.log(Level.SEVERE,"Cmd: " + cmdName + " An error occurred when Copying the stream file to the iSeries: "
							+ "\nStdout: " + outputforlog
							+ "\nStderr" + buffer);
					throw new Exception("Exception is: " + CPYFRMSTMF_ERR_MSGS[i]);
				}
			}
		} else if ("CLRLIB".equals(cmdName)) {
			// Lets check the errors from the command's execution
			length = CLRLIB_ERR_MSGS.length;
			for (int i = 0; i < length; i++) {
			 	if ((outputforlog.indexOf(CLRLIB_ERR_MSGS[i]) != -1) || (buffer.indexOf(CLRLIB_ERR_MSGS[i]) != -1)) {
					logger.log(Level.SEVERE,"Cmd: " + cmdName + " An error occurred when Clearing the library on the iSeries: "
							+ "\nStdout: " + outputforlog
							+ "\nStderr" + buffer);
					throw new Exception("Exception is: " + CLRLIB_ERR_MSGS[i]);
				}
			}
		} else if ("RSTOBJ".equals(cmdName)) {
			// Lets check the errors from the command's execution
			length = RSTOBJ_ERR_MSGS.length;
			for (int i = 0; i < length; i++) {
			 	if ((outputforlog.indexOf(RSTOBJ_ERR_MSGS[i]) != -1) || (buffer.indexOf(RSTOBJ_ERR_MSGS[i]) != -1)) {
					logger.log(Level.SEVERE,"Cmd: " + cmdName + " An error occurred when Restoring the library on the iSeries: "
							+ "\nStdout: " + outputforlog
							+ "\nStderr" + buffer);
					throw new Exception("Exception is: " + RSTOBJ_ERR_MSGS[i]);
				}
			}
		} else if ("RSTLIB".equals(cmdName)) {
			// Lets check the errors from the command's execution
			length = RSTLIB_ERR_MSGS.length;
			for (int i = 0; i < length; i++) {
			 	// CPF3848 or CPF3773 in the output, or CPF3773 together with '0 not restored', is only informational.
			 	if ((outputforlog.indexOf(RSTLIB_ERR_MSGS[i]) != -1) || (buffer.indexOf(RSTLIB_ERR_MSGS[i]) != -1)) {
			 		// If CPF3848 or CPF3773 appears anywhere in the output, any match is treated
			 		// as informational. CPF3773 on its own is informational only with "0 not
			 		// restored".
			 		if ((((outputforlog + buffer).indexOf("CPF3848") != -1) || ((outputforlog + buffer).indexOf("CPF3773") != -1))
			 				|| (("CPF3773".equalsIgnoreCase(RSTLIB_ERR_MSGS[i])) && ((outputforlog + buffer).indexOf("0 not restored") != -1))) {
						logger.log(Level.INFO,"Cmd: " + cmdName + " Informational message: " + outputforlog);
					} else {
						logger.log(Level.SEVERE,"Cmd: " + cmdName + " An error occurred when Restoring the library on the iSeries: "
								+ "\nStdout: " + outputforlog
								+ "\nStderr" + buffer);
						throw new Exception("Exception is: " + RSTLIB_ERR_MSGS[i]);
			 		}
				}
			}
		} else if ("DLTLIB".equals(cmdName)) {
			// Lets check the errors from the command's execution
			length = DLTLIB_ERR_MSGS.length;
			for (int i = 0; i < length; i++) {
			 	if ((outputforlog.indexOf(DLTLIB_ERR_MSGS[i]) != -1) || (buffer.indexOf(DLTLIB_ERR_MSGS[i]) != -1)) {
					logger.log(Level.SEVERE,"Cmd: " + cmdName + " An error occurred when Deleting the library on the iSeries: "
							+ "\nStdout: " + outputforlog
							+ "\nStderr" + buffer);
					throw new Exception("Exception is: " + DLTLIB_ERR_MSGS[i]);
				}
			}
		} else if ("RST".equals(cmdName)) {
			// Lets check the errors from the command's execution
			length = RST_ERR_MSGS.length;
			for (int i = 0; i < length; i++) {
			 	// CPF383E together with '0 objects not restored' is only informational.
			 	if ((outputforlog.indexOf(RST_ERR_MSGS[i]) != -1) || (buffer.indexOf(RST_ERR_MSGS[i]) != -1)) {
			 		// Only CPF383E is excused, and only when "0 objects not restored" appears. Any
			 		// other listed id still throws.
			 		if ((("CPF383E".equalsIgnoreCase(RST_ERR_MSGS[i])) && ((outputforlog + buffer).indexOf("0 objects not restored") != -1))) {
						logger.log(Level.INFO,"Cmd: " + cmdName + " Informational message: " + outputforlog);
					} else {
						logger.log(Level.SEVERE,"Cmd: " + cmdName + " An error occurred when Restoring the ifs object on the iSeries: "
								+ "\nStdout: " + outputforlog
								+ "\nStderr" + buffer);
						throw new Exception("Exception is: " + RST_ERR_MSGS[i]);
			 		}
				}
			}
		} else if ("MOV".equals(cmdName)) {
			// Lets check the errors from the command's execution
			length = MOV_ERR_MSGS.length;
			for (int i = 0; i < length; i++) {
			 	if ((outputforlog.indexOf(MOV_ERR_MSGS[i]) != -1) || (buffer.indexOf(MOV_ERR_MSGS[i]) != -1)) {
					logger.log(Level.SEVERE,"Cmd: " + cmdName + " An error occurred when Moving object(s) on the iSeries: "
							+ "\nStdout: " + outputforlog
							+ "\nStderr" + buffer);
					throw new Exception("Exception is: " + MOV_ERR_MSGS[i]);
				}
			}
		} else if ("STRQSH".equals(cmdName)) {
			// Lets check the errors from the command's execution
			length = STRQSH_ERR_MSGS.length;
			for (int i = 0; i < length; i++) {
			 	if ((outputforlog.indexOf(STRQSH_ERR_MSGS[i]) != -1) || (buffer.indexOf(STRQSH_ERR_MSGS[i]) != -1)) {
					logger.log(Level.SEVERE,"Cmd: " + cmdName + " An error occurred when Moving object(s) on the iSeries: "
							+ "\nStdout: " + outputforlog
							+ "\nStderr" + buffer);
					throw new Exception("Exception is: " + STRQSH_ERR_MSGS[i]);
				}
			}
		} else if ("MKDIR".equals(cmdName)) {
			// Lets check the errors from the command's execution
			length = MKDIR_ERR_MSGS.length;
			for (int i = 0; i < length; i++) {
			 	// The CPFA0A0 message with 'Object already exists' means that the ifs directory already exists.
			 	if ((outputforlog.indexOf(MKDIR_ERR_MSGS[i]) != -1) || (buffer.indexOf(MKDIR_ERR_MSGS[i]) != -1)) {
			 		// When the directory already exists, every matching id is logged as
			 		// informational, not just CPFA0A0.
			 		if (((outputforlog + buffer).indexOf("CPFA0A0") != -1) && ((outputforlog + buffer).indexOf("Object already exists") != -1)) {
						logger.log(Level.INFO,"Cmd: " + cmdName + " Informational message: " + outputforlog);
					} else {
						logger.log(Level.SEVERE,"Cmd: " + cmdName + " An error occurred when Restoring the library on the iSeries: "
								+ "\nStdout: " + outputforlog
								+ "\nStderr" + buffer);
						throw new Exception("Exception is: " + MKDIR_ERR_MSGS[i]);
			 		}
				}
			}
		} else {
			// we don't know of this command.  Just send out the messages in the log file.
			logger.log(Level.FINE,"Cmd: " + cmdName);
			logger.log(Level.FINE,"Stdout: " + outputforlog);
			logger.log(Level.FINE,"Stderr: " + buffer);
			throw new Exception("Exception found check log file.");
		}

		logger.log(Level.INFO,"Finished checking for command run errors, command: " + cmdName);
	
	}
	
	/**
	 * readObjLckSpoolFile. 
	 * 
	 */
	public String readObjLckSpoolFile() {
		// The two buffers play different roles: buffer collects the whole cleaned text of one
		// spooled file, while buffer2 holds only the column being read, so its length can decide
		// how many tabs to add.
		StringBuffer buffer = new StringBuffer(32);
		StringBuffer buffer2 = new StringBuffer(32);
		String baseString = "";
		String total = "";
		int waitTimeout = 20;
		int size = 0;
		int counter = 0;
		int oldSize = 0;
		// The readiness loop runs at most maxIterations + 1 times, because the counter is compared
		// with <= after it is increased. With a 20 second wait, that is up to about two minutes
		// per spooled file.
		int maxIterations = 5;
		
		// Lets make sure that the spooled file that we want to look at is a WRKOBJLCK spooled file
		if (!"WRKOBJLCK".equals(cmdName)) {
			logger.info("This method can only be run with command '" + "WRKOBJLCK" + "'.");
			return null;
		}
		
		// The date, startTime and endTime filters are set only after a successful run in
		// spawnChildProcess. This method therefore expects spawnChildProcess to have completed
		// first for the same command.
		if (getFilteredSpoolFileList(date, startTime, date, endTime).size() == 0) {
			logger.severe("No spooled files matching the filter.");
			return null;
		} else {

			// Get an enumeration of the spooled files,
			Enumeration enumeration = getFilteredSpoolFileList(date, startTime, date, endTime).getObjects(); 
			int numberOfSpooledFiles = 0;
			
			// Print out information about each spooled file.
			while (enumeration.hasMoreElements()) {
				numberOfSpooledFiles++;
				SpooledFile spoolFile = (SpooledFile)enumeration.nextElement();
				logger.log(Level.FINER,numberOfSpooledFiles + "> "
						+ "Name: " + spoolFile.getName()
						+ " Spool number: " + spoolFile.getNumber()
						+ " Job Name: " + spoolFile.getJobName()
						+ " Job Number: " + spoolFile.getJobNumber()
						+ " Job User: " + spoolFile.getJobUser()
						+ " Create Date: " + spoolFile.getCreateDate()
						+ " Create Time: " + spoolFile.getCreateTime()
				);
				
				try {
					// Code page 37 is used to turn the spooled file bytes into Java characters.
					CharConverter charConv = new CharConverter(37, as400);
				
					// Get the full spooled file contents.
					PrintObjectInputStream stream;
					stream = null;
					
					logger.log(Level.FINER,"Start job: \t" + new Date().toString());

					// Check if the Spooled file is ready to be consumed.
					do {
						logger.log(Level.FINER,"Size of file in previous iteration: " + oldSize);
						counter++;
						try {
							// The stream is opened and the file attributes are refreshed on every
							// pass, so that available() reflects the current size.
							stream = spoolFile.getInputStream();
							spoolFile.update();
						} catch (AS400Exception ex) {
							// Exception texts build up across passes. Once CPF33D7 or CPF3C40 has
							// been seen, every later AS400Exception also causes a wait instead of
							// a return.
							baseString = baseString + ex;
							if ((baseString.indexOf("CPF33D7") != -1) || (baseString.indexOf("CPF3C40") != -1))
							{ 
								Thread.sleep(waitTimeout * 1000);
							} else {
								logger.log(Level.SEVERE,"Exception reading file: " + ex);
								return null;
							}
						} catch (AS400SecurityException ex) {
							logger.log(Level.SEVERE,"Caught AS400SecurityException: " + ex);
							return null;
						} catch (ErrorCompletingRequestException ex) {
							logger.log(Level.SEVERE,"Caught ErrorCompletingRequestException: " + ex);
							return null;
						} catch (RequestNotSupportedException ex) {
							logger.log(Level.SEVERE,"Caught RequestNotSupportedException: " + ex);
							return null;
						}
						
						if (stream != null) {
							size = stream.available();
							logger.log(Level.FINER,"Size of file in this iteration: " + size);
							// The file counts as ready only when two passes in a row report the
							// same size. A change in size means it is still being written, so the
							// loop waits and looks again.
							if (oldSize != size) {
								// The spooled file is still being copied.
								logger.log(Level.INFO,"Sleeping because file is being processed");
								Thread.sleep(waitTimeout * 1000);
								oldSize = size;
							} else {
								break;
							}
						}

						logger.log(Level.FINEST,"iteration number: " + counter);
						
					} while (counter <= maxIterations);
					
					// Read the full spooled file contents.
					if (stream != null) {
						byte[] buff = new byte[2048];
						char charFromInputStream = ' ';
						// The spooled file is read in chunks of up to 2048 bytes, and only the
						// bytes actually read are converted.
						baseString = "";
						int bytesRead;
						while ((bytesRead = stream.read(buff)) != -1) {
							baseString = baseString + charConv.byteArrayToString(buff, 0, bytesRead);
						}
						stream.close();
						
						int baseStringLength = baseString.length();
						char[] array = new char[baseStringLength];
						baseString.getChars(0, baseStringLength, array, 0);

						logger.log(Level.FINER,"Starting cleanup...");
						for(int i=0; i<baseStringLength ; i++) {
							// Characters below space (32) or above 'z' (122) are not copied. They
							// act only as line or column separators.
							if (array[i] < 32 || array[i] > 122) {
								// Character 133 is NEL. It starts a new line and marks the column
								// as closed, so a following control character adds no extra tab.
								if (array[i] == 133) {
									// The NEL character ends the line.
									buffer.append('\n');
									buffer2 = buffer2.delete(0,buffer2.length());
									charFromInputStream = '\t';
								} else {
									// Control characters that come one after another produce only
									// one separator, because charFromInputStream is set to tab
									// after the first one.
									if (charFromInputStream != '\t') {
										// Any other control character ends the current column.
										oldSize = buffer2.length();
										size = buffer2.toString().trim().length();
										// Tab widths depend on the column length. A trimmed column
										// of 5 or fewer characters, or an untrimmed one shorter
										// than 8, gets two tabs. A longer one gets a single tab.
										// For example, "ABC" gives "\t\t" and "ABCDEFGHIJ" gives
										// "\t".
										if (size > 5) {
											if (oldSize != size) {
												buffer.append("\t");
											}
										}
										if ((size <= 5) || ((oldSize == size) && (oldSize < 8))) {
											buffer.append("\t\t");
										}
										if ((oldSize == size) && (oldSize > 7)) {
											buffer.append("\t");
										}
										charFromInputStream = '\t';
										// Here oldSize is reused as the column length, so the
										// value kept from the size loop above is overwritten from
										// this point on.
										buffer2 = buffer2.delete(0,oldSize);
									}
								}
							} else {
								buffer2.append(array[i]);
								buffer.append(array[i]);
								charFromInputStream = array[i];
							}
						}

					} else {
						logger.log(Level.INFO,"The system was unable to process the request at this time.");
						return null;
					}
					
				} catch (InterruptedException e) {
					logger.log(Level.SEVERE,"Thread sleep was interrupted: " + e);
					return null;
				} catch (IOException e) {
					logger.log(Level.SEVERE,"Caught IOException: " + e);
					return null;
				}
				// The text of each matching spooled file is appended to total, and buffer is never
				// cleared. Later files therefore repeat the text of earlier ones.
				total = total + buffer.toString();
			}

		}
		return total;
	}

	/**
	 * getFilteredSpoolFileList. 
	 * 
	 * @param dateStart
	 * @param timeStart
	 * @param dateEnd
	 * @param timeEnd
	 * 
	 * @return The filtered spooled file that we were looking for in the System.
	 */
	private SpooledFileList getFilteredSpoolFileList(String dateStart, String timeStart, String dateEnd, String timeEnd) {
        // Initial Spooled File List settings.
		SpooledFileList splFiles = new SpooledFileList(this.as400);    
		// A failure to set the filters or open the list is only printed. The returned list may
		// then be unopened or unfiltered.
		try
		{
			// for filtering purpose.
			splFiles.setUserFilter(this.as400.getUserId()); 
			splFiles.setStartDateFilter(dateStart);
			splFiles.setStartTimeFilter(timeStart);
			splFiles.setEndDateFilter(dateEnd);
			splFiles.setEndTimeFilter(timeEnd);
			
			// Open the list.
			splFiles.openSynchronously();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} 
		return splFiles;
	}

	/**
	 * replaceString. 
	 * 
	 * @param original: The original string.
	 * @param find: The string wanted to find.
	 * @param replace: The string to replace with.
	 * @return result the string with the replacement if found, or the same string repeated back if the string to find was not found.
	 */
    private String replaceString(String original, String find, String replace) {

		// Any null argument gives null rather than an exception.
		if (original == null) return null;
		if (find == null) return null;
		if (replace == null) return null;

		StringBuffer result = new StringBuffer(original);
		// A pattern longer than the input cannot match, so the input is returned unchanged.
		if (find.length() > original.length()) {
			logger.log(Level.FINER,"String to find is longer than original string.  Returning.");
			return original;
		} else {
			int foundCounter = 0;
			for (int i = 0; i < result.length(); i++) {
				if (result.charAt(i) == find.charAt(foundCounter)) {
					foundCounter++;
					if (foundCounter == find.length()) {
						// i is moved back to the start of the match before replacing. After the
						// loop's increment it points just past the inserted text.
						i = i - (foundCounter-1);
						result.replace(i, i+find.length(), replace);
						foundCounter = 0;
					}
				} else {
					foundCounter = 0;
				}
			}
		}
		return result.toString();
   }

}
