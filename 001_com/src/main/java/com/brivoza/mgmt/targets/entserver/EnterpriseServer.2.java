package com.brivoza.mgmt.targets.entserver;
import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.agent.Server;
import com.brivoza.mgmt.targets.ManagedTarget;
import com.brivoza.mgmt.targets.entserver.utils.iseries.OS400Utils;
import com.brivoza.mgmt.targets.entserver.utils.iseries.ProcessIseriesCommands;
import java.io.File;
import java.util.Set;
import java.util.logging.Level;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import oracle.xml.parser.v2.XMLElement;

public class EnterpriseServer extends ManagedTarget {

  /**
   * This is the os400 library for the instance. It stays null until uninstall derives it from
   * installPath, and the start, stop and state commands pass it as it is.
   */
  private String iSsysLib = null;

  /**
   * The platform is read once when the object is created. Values other than "windows", "unix" or
   * "os400" make most operations do nothing and report failure or unknown.
   */
  private String platform = E1Agent.getAgent().getPlatform();

  /**
   * Starts the enterprise server instance and records the event on success
   */
  public void start(String userID) throws Exception {
    logger.log(Level.INFO, new StringBuffer().append("Starting the enterprise server instance '").append(instanceName).append(
            "'.").toString());
    boolean started = false;
    if (platform.equals("windows")) {
      String serviceName = getServiceName();
      String argArray[] = {"NET", "START", serviceName};
      logger.fine(new StringBuffer().append("Trying to start server with serviceName '").append(argArray[2]).append(
              "' for instance '").append(instanceName).append("'").toString());
      E1AgentUtils.CommandLineReader stdOut = E1AgentUtils.CommandLineReader.getInstance(argArray);
      String lines[] = stdOut.getStdoutAsArray();
      if (lines != null) {
        for (int i = 0; i < lines.length; i++) {
          if (lines[i].indexOf(new StringBuffer().append("The ").append(argArray[2]).append(" service was started successfully.").toString()) != -1) {
            started = true;
          }
        }
      }
      // The first NET START used the name from getServiceName(). This retry appends " B9 Network"
      // to that name, so a name that already had the suffix is tried with it twice. Success is
      // detected only by the exact "The <name> service was started successfully." text in the
      // output.
      if (!started) { //try again with the " B9 Network" suffix
        argArray[2] = new StringBuffer().append(serviceName).append(" B9 Network").toString();
        logger.fine(new StringBuffer().append("Trying to start server with serviceName '").append(argArray[2]).append(
                "' for instance '").append(instanceName).append("'").toString());
        stdOut = E1AgentUtils.CommandLineReader.getInstance(argArray);
        lines = stdOut.getStdoutAsArray();
        if (lines != null) {
          for (int i = 0; i < lines.length; i++) {
            if (lines[i].indexOf(new StringBuffer().append("The ").append(argArray[2]).append(" service was started successfully.").toString()) != -1) {
              started = true;
            }
          }
        }
      }
    } else if (platform.equals("os400")) {
      String i5osLibs[] = {iSsysLib};
      String i5osHosts[] = {"localhost", "*CURRENT", "*CURRENT"};
      String commandString = "STRNET";
      ProcessIseriesCommands pIseriesCommands = new ProcessIseriesCommands(i5osHosts, commandString, null, 0L, i5osLibs);

      logger.log(Level.INFO, "Beginning to start up the iSeries Enterprise Server.");

      try {
        pIseriesCommands.spawnChildProcess();
      } catch (Exception e) {
        logger.log(Level.WARNING, new StringBuffer().append("Error occurred when running the iSeries ").append(commandString).append(
                " command.").append(e.getMessage()).toString());
      } finally {
        if (pIseriesCommands != null) {
          pIseriesCommands.cleanUp();
        }
      }
      // On os400 the start is always treated as successful. Failures of STRNET are logged but
      // still recorded as a "success" history event.
      started = true;
    } else if (platform.equals("unix")) {
      started = startUnix();
    }
    if (started) {
      XMLElement element = recordHistoricalEvent("start");
      element.setAttribute("result", "success");
      if (userID != null) {
        element.setAttribute("userName", userID);
      }
      saveHistoryDocument();
      logger.log(Level.INFO, new StringBuffer().append("Successfully started the enterprise server instance '").append(
              instanceName).append("'.").toString());
    } else {
      logger.log(Level.WARNING, new StringBuffer().append("Failed to start the enterprise server instance '").append(instanceName).append(
              "'.").toString());
    }
  }

  public void stop(String userID) throws Exception {
    boolean stopped = false;
    logger.log(Level.INFO, new StringBuffer().append("Stopping the enterprise server instance '").append(instanceName).append("'.").toString());
    if (platform.equals("windows")) {
      String serviceName = getServiceName();
      String argArray[] = new String[3];
      argArray[0] = "NET";
      argArray[1] = "STOP";
      argArray[2] = serviceName;
      E1AgentUtils.CommandLineReader stdOut = E1AgentUtils.CommandLineReader.getInstance(argArray);
      String lines[] = stdOut.getStdoutAsArray();
      if (lines != null) {
        for (int i = 0; i < lines.length; i++) {
          if (lines[i].indexOf(new StringBuffer().append("The ").append(argArray[2]).append(" service was stopped successfully.").toString()) != -1) {
            stopped = true;
          }
        }
        // This retry runs only when the first NET STOP produced output (lines != null). A null
        // output leaves stopped false without a second attempt, unlike start.
        if (!stopped) {
          argArray[2] = new StringBuffer().append(serviceName).append(" B9 Network").toString();
          logger.fine(new StringBuffer().append("Trying to stop server with serviceName '").append(argArray[2]).append(
                  "' for instance '").append(instanceName).append("'").toString());
          stdOut = E1AgentUtils.CommandLineReader.getInstance(argArray);
          lines = stdOut.getStdoutAsArray();
          if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
              if (lines[i].indexOf(new StringBuffer().append("The ").append(argArray[2]).append(" service was stopped successfully.").toString()) != -1) {
                stopped = true;
              }
            }
          }
        }
      }
    } else if (platform.equals("unix")) {
      stopped = stopUnix();
    } else if (platform.equals("os400")) {
      String i5osLibs[] = {iSsysLib};
      String i5osHosts[] = {"localhost", "*CURRENT", "*CURRENT"};
      String commandString = "ENDNET";

      ProcessIseriesCommands pIseriesCommands = new ProcessIseriesCommands(i5osHosts, commandString, null, 0L, i5osLibs);

      logger.log(Level.INFO, "Beginning to stop the iSeries Enterprise Server.");

      try {
        pIseriesCommands.spawnChildProcess();

        // The state is checked right after ENDNET, and CLRIPC runs only when the instance reports
        // stopped (3). Any other state throws, and the catch below turns that into a warning, so
        // CLRIPC is skipped.
        if (getState() != 3) { // not stopped
          logger.warning("All processes are not stopped. Manual stop may be necessary.");
          throw new Exception("All processes are not stopped. Manual stop may be necessary.");
        } else {
          //clean up remaining IPC
          commandString = "CLRIPC";
          pIseriesCommands.setCommandString(commandString);
          pIseriesCommands.spawnChildProcess();
        }
      } catch (Exception e) {
        logger.log(Level.WARNING, new StringBuffer().append("Error occurred when running the iSeries ").append(commandString).append(
                " command.").append(e.getMessage()).toString());
      } finally {
        if (pIseriesCommands != null) {
          pIseriesCommands.cleanUp();
        }
      }
      // On os400 the stop is always reported as successful, even when ENDNET or CLRIPC failed.
      // Errors only reach the warning log above.
      stopped = true; // Controlling iseries through the commands.
    }

    if (stopped) {
      XMLElement element = recordHistoricalEvent("stop");
      element.setAttribute("result", "success");
      if (userID != null) {
        element.setAttribute("userName", userID);
      }
      saveHistoryDocument();
      logger.log(Level.INFO, new StringBuffer().append("Successfully stopped the enterprise server instance '").append(
              instanceName).append("'.").toString());
    } else {
      logger.log(Level.WARNING, new StringBuffer().append("Failed to stop the enterprise server instance '").append(instanceName).append("'.").toString());
    }
  }

  /**
   * Method to uninstall an enterprise server instance
   *
   * @return boolean <tt>true</tt> if enterprise server was successfully uninstalled
   */
  public boolean uninstall() throws Exception {
    String existingServer = this.retrievePersistedProperty("existingServer");
    /*if already installed, only de configue ini settings. */
    if (!"false".equals(existingServer)) {
      logger.info(new StringBuffer().append("The Enterprise server '").append(instanceName).append("' was not installed using server manager. It will be unregistered but not uninstalled.").toString());
      // Here installPath is pointed at the scf target directory rather than the real install
      // location.
      installPath = scfTargetDir.getAbsolutePath();
      // deConfigSINIParameters
      try {
          ObjectName objectName = ObjectName.getInstance(new StringBuffer().append("jde:instanceName=").append(instanceName).append(",metricName=entserver_mgmt,*").toString());
          Set metricTables = mBeanServer.queryNames(objectName, null);
          // This takes the first metric bean matching the instance pattern. An empty result makes
          // next() throw, which lands in the Throwable catch and is only logged, so deregistration
          // still continues.
          ObjectName metricTable = (ObjectName) metricTables.iterator().next();
          mBeanServer.setAttribute(metricTable, new Attribute("jdeHome", ""));
          mBeanServer.setAttribute(metricTable, new Attribute("instanceName", ""));
          logger.log(Level.FINE,
                  new StringBuffer().append("Sucessfully unconfigured the server manager INI settings during the uninstallation of managed instance ").append(instanceName).append(".  It will no longer report to the management consonle.").toString());
      } catch (java.lang.Throwable e) {
      logger.log(Level.WARNING,
              new StringBuffer().append("Unable to unconfigure the server manager INI settings during the uninstallation of managed instance ").append(instanceName).toString(), e);
      }
      // These run regardless of whether the INI unconfigure succeeded, so the instance is always
      // deregistered and the call reports true.
      removePersistedProperty("existingServer");
      recordHistoricalEvent("uninstall");
      saveHistoryDocument();
      return true;
    }
    // A failed or partial stop is deliberately swallowed. Only the state re-read afterward decides
    // whether the uninstall may proceed.
    boolean wasRunning = (getState() == 1); // started
    try {
      if (wasRunning) {
        stop("");
      }
    } catch (Exception e) {
    } // ignored; the state is checked again below

    // Only state 1 blocks the uninstall. Unknown (-1) or stopped (3) both allow it to continue.
    if (getState() == 1) // still started
    {
      String excMsg = new StringBuffer().append("Instance '").append(instanceName).append("' is not in the stopped state.  Stop instance then try again.").toString();
      logger.log(Level.WARNING, excMsg);
      throw new Exception(excMsg);
    }

    if (platform.equals("windows")) {
      // The Windows service must be removed only after no process runs from installPath. Otherwise
      // the recursive delete below could hit files that are still in use.
      if (checkForLocksWindows()) {
        String excMsg = new StringBuffer().append("Some executables in location ").append(installPath).append(
                " are still running.").append(
                "Cannot continue the uninstall process. Please retry the operation in a few minutes.").toString();
        logger.log(Level.WARNING, excMsg);
        throw new Exception(excMsg);
      }
      uninstallWindowsService();
    }
    //delete recursively the install path folder
    if (platform.equals("windows") || platform.equals("unix")) {
      E1AgentUtils.recursiveDelete(new File(installPath));
    }

    //Delete iseries target dir
    if (platform.equals("os400")) {
      if (iSsysLib == null) {
        // When the library name is unknown, it is derived from installPath by dropping the first
        // character. For example, "/E1LIB" gives "E1LIB". This relies on installPath being a
        // one-level IFS path.
        iSsysLib = installPath.substring(1);
      }
      String i5osHosts[] = {"localhost", "*CURRENT", "*CURRENT"};
      ProcessIseriesCommands pIseriesCommands = new ProcessIseriesCommands(i5osHosts, null, null, 0L);
      OS400Utils os400 = new OS400Utils("localhost");
      String dltLibCmd = getDltLibCmd(iSsysLib);
      try {
        boolean exists = os400.objectExists(installPath);
        if (exists) {
          os400.deleteIFSDir(installPath);
        }

        // The library is deleted only if its QSYS object exists, so a second uninstall run skips
        // it instead of failing. Any error here aborts the uninstall before the history event and
        // the scf folder removal.
        exists = os400.objectExists("/QSYS.LIB/" + iSsysLib + ".LIB");
        if (exists) {
          pIseriesCommands.setCommandString(dltLibCmd);
          pIseriesCommands.spawnChildProcess();
        }
      } catch (Exception e) {
        String excMsg = new StringBuffer().append("Exception when running uninstall commands '").append(e.getMessage()).append("'").toString();
        logger.warning(excMsg);
        throw new Exception(excMsg);
      } finally {
        if (pIseriesCommands != null) {
          pIseriesCommands.cleanUp();
        }
        if (os400 != null) {
          os400.cleanUp();
        }
      }
    }

    // The history document is saved before scfTargetDir is deleted, so on success the history file
    // does not survive this recursive delete.
    recordHistoricalEvent("uninstall");
    saveHistoryDocument();
    //delete scf folder
    E1AgentUtils.recursiveDelete(scfTargetDir);

    return true;
  }

  /**
   * Retrieve single-threaded memory limit of enterprise server instance
   * @return String the output max memory limit
   */

  public String getRunbatchMemoryLimit() throws Exception {
    return getMemoryLimit("single");
  }

    /**
   * Retrieve multi-threaded memory limit of enterprise server instance
   * @return String the output max memory limit
   */

  public String getKernelMemoryLimit() throws Exception {
    return getMemoryLimit("multi");
  }

  private String getMemoryLimit(String threadContext) throws Exception {
    String memoryLimit = null;
    String logfile = null;
    // Any value other than "single" selects the multi-threaded log.
    if (threadContext.equals("single")) {
      logfile = "single_threaded_memory_limit.log";
    } else {
      logfile = "multi_threaded_memory_limit.log";
    }

    if (platform.equals("os400")) {
      // No memory-limit file is read on os400.
      memoryLimit = "Not Supported";
    } else if (platform.equals("windows") || platform.equals("unix")) {
      // The limit is read from <installPath>/system/bin32/<logfile>, which the simulator runs in
      // calculateMemoryLimits produce. A null or empty result is reported as "Unknown".
      memoryLimit = readEnterpriseServerFile(new StringBuffer().append(this.installPath).append(File.separatorChar).append("system").append(File.separatorChar).append("bin32").append(File.separator).append(logfile).toString(), false);
      if (memoryLimit == null || memoryLimit.equals(""))
        memoryLimit = "Unknown";
    }
    return memoryLimit;
  }


  public boolean calculateMemoryLimits(String userID) throws Exception {
    logger.log(Level.INFO, new StringBuffer().append("Calculating the enterprise server memory limits for instance '").append(instanceName).append("'.").toString());
    String binDir = new StringBuffer().append(this.installPath).append(File.separatorChar).append("system").append(File.separatorChar).append("bin32").toString();

    boolean calculated = false;
    if (platform.equals("windows")) {
      calculated = calculateMemoryLimitsWindows(binDir);
    } else if (platform.equals("os400")) {
      // os400 has no simulator run but still records a success event, whose limits read "Not
      // Supported".
      calculated = true;
    } else if (platform.equals("unix")) {
      calculated = calculateMemoryLimitsUnix(binDir);
    }

    if (calculated) {
      XMLElement element = recordHistoricalEvent("calculateMemoryLimits");
      element.setAttribute("result", "success");
      // These reads happen after the simulators have written their logs, so the event records the
      // fresh limits.
      element.setAttribute("multi_threaded_memory_limit", getKernelMemoryLimit());
      element.setAttribute("single_threaded_memory_limit", getRunbatchMemoryLimit());
      if (userID != null) {
        element.setAttribute("userName", userID);
      }
      saveHistoryDocument();
      logger.log(Level.INFO, new StringBuffer().append("Successfully calculated memory limts for single- (Runbatch) and multi-threaded (CO Kernel) processes for enterprise server instance '").append(instanceName).append("'.").toString());
    } else {
      logger.log(Level.WARNING, new StringBuffer().append("Failed to calculate memory limits for single- (Runbatch) and multi-threaded (CO Kernel) processes for enterprise server instance '").append(instanceName).append("'.").toString());
    }
    return calculated;
  }

  private boolean calculateMemoryLimitsWindows(String binDir) throws Exception {
    boolean gotMemoryLimit = false;
    boolean calculated = false;
    //MULTITHREADED------------------------------------------------------------
    String heapSimulatorString = new StringBuffer().append(binDir).append(File.separatorChar).append("porttest.exe").toString();
    // Call Heap Simulator
    String e1Args[] = {heapSimulatorString, "NOTUSED", "NOTUSED", "NOTUSED", "MEMORY", "-1"};
    logger.fine(new StringBuffer().append("Trying to run multi-threaded (CO Kernel) memory leak simulator with command '").append(e1Args).append("' for instance '").append(instanceName).append("'").toString());
    E1AgentUtils.CommandLineReader stdOut = E1AgentUtils.CommandLineReader.getWlstInstance(e1Args,null,binDir);
    String lines[] = stdOut.getStdoutAsArray();
    if (lines != null) {
      for (int i = 0; i < lines.length; i++) {
        if (lines[i].indexOf("SUCCEEDED") != -1) {
          gotMemoryLimit = true;
        }
      }
    }
    // The single-threaded run is attempted only after the multi-threaded run reports SUCCEEDED.
    // Both must succeed for the method to return true.
    if (!gotMemoryLimit) {
      logger.log(Level.WARNING, new StringBuffer().append("Error occurred while running multi-threaded (CO Kernel) memory leak simulator command '").append(e1Args).append("'.").toString());
    } else {
      //SINGLETHREADED------------------------------------------------------------
      // Call Heap Simulator
      gotMemoryLimit = false;
      String e1Args2[] = {heapSimulatorString, "NOTUSED", "NOTUSED", "NOTUSED", "MEMORY"};
      logger.fine(new StringBuffer().append("Trying to run single-threaded (Runbatch) memory leak simulator with command '").append(e1Args).append("' for instance '").append(instanceName).append("'").toString());
      stdOut = E1AgentUtils.CommandLineReader.getWlstInstance(e1Args2,null,binDir);
      lines = stdOut.getStdoutAsArray();
      if (lines != null) {
        for (int i = 0; i < lines.length; i++) {
          if (lines[i].indexOf("SUCCEEDED") != -1) {
            gotMemoryLimit = true;
            calculated = true; // both single and multi succeeded
          }
        }
      }
      if (!gotMemoryLimit) {
        logger.log(Level.WARNING, new StringBuffer().append("Error occurred while running single-threaded (Runbatch) memory leak simulator command '").append(e1Args).append("' for instance '").append(instanceName).append(
                "'.").toString());
      }
    }
    return calculated;
  }

  private boolean calculateMemoryLimitsUnix(String binDir) throws Exception {
    boolean gotMemoryLimit = false;
    boolean calculated = false;
    //MULTITHREADED------------------------------------------------------------
    String heapSimulatorString = new StringBuffer().append(binDir).append(File.separatorChar).append("porttest").toString();
    String e1Args[] = {heapSimulatorString, "NOTUSED", "NOTUSED", "NOTUSED", "MEMORY", "-1"};
    logger.fine(new StringBuffer().append("Trying to run multi-threaded (CO Kernel) memory leak simulator with command '").append(e1Args).append("' for instance '").append(instanceName).append("'").toString());
    // Call Heap Simulator
    try {
      CommandLineExec stdOut = CommandLineExec.getInstance(e1Args, binDir);
      String lines[] = stdOut.getStdoutAsArray();
      if (lines != null) {
        for (int i = 0; i < lines.length; i++) {
          logger.log(Level.FINER, "Script Output: {0}", lines[i]);
        }
        for (int i = 0; i < lines.length; i++) {
          if (lines[i].indexOf("SUCCEEDED") != -1) {
            gotMemoryLimit = true;
          }
        }
      }
    } catch (Exception e) {
      logger.log(Level.WARNING, new StringBuffer().append("Error occurred while running multi-threaded (CO Kernel) memory leak simulator command '").append(e1Args).append("' for instance '").append(instanceName).append("', exception '").append(e).toString());
    }

    // Same ordering as on Windows. Exceptions are caught here and only logged, so a failed run
    // yields false rather than throwing.
    if (gotMemoryLimit) {
      //SINGLETHREADED------------------------------------------------------------
      // Call Heap Simulator
      gotMemoryLimit = false;
      String e1Args2[] = {heapSimulatorString, "NOTUSED", "NOTUSED", "NOTUSED", "MEMORY"};
      logger.fine(new StringBuffer().append("Trying to run single-threaded (Runbatch) memory leak simulator with command '").append(e1Args2).append("' for instance '").append(instanceName).append("'").toString());
      try {
        CommandLineExec stdOut = CommandLineExec.getInstance(e1Args2, binDir);
        String lines[] = stdOut.getStdoutAsArray();
        if (lines != null) {
          for (int i = 0; i < lines.length; i++) {
            logger.log(Level.FINER, "Script Output: {0}", lines[i]);
          }
          for (int i = 0; i < lines.length; i++) {
            if (lines[i].indexOf("SUCCEEDED") != -1) {
              gotMemoryLimit = true;
              calculated = true; // both single and multi succeeded
            }
          }
        }
      } catch (Exception e) {
        logger.log(Level.WARNING, new StringBuffer().append("Error occurred while running single-threaded (Runbatch) memory leak simulator command '").append(e1Args).append("' for instance '").append(instanceName).append("', exception '").append(e).toString());
      }

    }
    return calculated;
  }

  private boolean checkForLocksWindows() throws Exception {
    boolean locked = false;
    // ProcessViewer.exe is expected in the "bin" directory two levels above the scf target
    // directory. A line counts as a lock if it merely contains installPath as a substring.
    File binDir = new File(scfTargetDir.getParentFile().getParentFile(), "bin");
    File processViewer = new File(binDir, "ProcessViewer.exe");

    String argArray[] = {processViewer.getCanonicalPath()};
    E1AgentUtils.CommandLineReader stdOut = E1AgentUtils.CommandLineReader.getInstance(argArray);
    String lines[] = stdOut.getStdoutAsArray();
    if (lines != null) {
      for (int i = 0; i < lines.length; i++) {
        if (lines[i].indexOf(this.installPath) != -1) {
          locked = true;
          logger.log(Level.FINE, new StringBuffer().append("Running process found for Windows enterprise server instance ").append(
                  instanceName).append(" :").append(lines[i]).toString());
        }
      }
    }
    return locked;
  }

  private void uninstallWindowsService() throws Exception {
    logger.log(Level.FINER, "UnInstalling windows service.");
    String argArray[] = new String[3];
    argArray[0] = new StringBuffer().append(this.installPath).append(File.separatorChar).append("system").append(File.separatorChar).append("bin32").append(File.separatorChar).append("jdesnet").toString();
    argArray[1] = "-u";
    argArray[2] = "-s";

    E1AgentUtils.CommandLineReader stdOut = E1AgentUtils.CommandLineReader.getInstance(argArray);
    boolean removed = false;
    String lines[] = stdOut.getStdoutAsArray();

    if (lines != null) {
      for (int i = 0; i < lines.length; i++) {
        // Removal is confirmed only by this exact text in the output. Otherwise the full stdout
        // and stderr are placed in the exception.
        if (lines[i].indexOf("B9 Network removed") != -1) {
          removed = true;
        }
      }
    }
    if (!removed) {
      String excMsg = new StringBuffer().append("Could not uninstall windows service for instance :").append(instanceName).append("\n").append(stdOut.getStdout()).append("\n").append(
              stdOut.getStderr()).toString();
      logger.log(Level.FINER, excMsg);
      throw new Exception(excMsg);
    }
  }

  /**
   * Returns the state of this target
   *
   * @return the state of this target (as an <tt>int</tt>)
   */
  public int getState() {
    logger.log(Level.FINE, new StringBuffer().append("Determining the state for enterprise server instance '").append(instanceName).append("'.").toString());
    int value = -1; // unknown
    if (platform.equals("windows")) {
      String serviceName = getServiceName();
      String argArray[] = new String[2];
      argArray[0] = "NET";
      argArray[1] = "START";
      E1AgentUtils.CommandLineReader stdOut = E1AgentUtils.CommandLineReader.getInstance(argArray);
      String lines[] = stdOut.getStdoutAsArray();
      if (lines != null) {
        for (int i = 0; i < lines.length; i++) {
          // Plain NET START lists running services. A substring match on the service name means
          // running. If it never matches, the state is stopped. A null output leaves the state as
          // -1.
          if (lines[i].indexOf(serviceName) != -1) {
            value = 1; // started
            break;
          }
        }
        if (value != 1) {
          value = 3; // stopped
        }
      }
    } else if (platform.equals("unix")) {
      String argArray[] = new String[2];
      argArray[0] = "ps";
      argArray[1] = "-ef";
      E1AgentUtils.CommandLineReader stdOut = E1AgentUtils.CommandLineReader.getInstance(argArray);
      String lines[] = stdOut.getStdoutAsArray();
      if (lines != null) {
        for (int i = 0; i < lines.length; i++) {
          // The instance counts as running only if some process command line contains the full
          // path <installPath>/system/bin32/jdenet_n.
          if (lines[i].indexOf(new StringBuffer().append(installPath).append(File.separatorChar).append("system").append(File.separatorChar).append("bin32").append(File.separatorChar).append("jdenet_n").toString()) != -1) {
            value = 1; // started
            break;
          }
        }
      }
      // Unlike Windows, a null ps output also yields stopped (3) here.
      if (value != 1) {
        value = 3; // stopped
      }
    } else if (platform.equals("os400")) {
      logger.log(Level.INFO, "Getting the state of the iSeries Enterprise Server.");
      OS400Utils os400Utils = new OS400Utils("localhost");
      String stateString = null;
      try {
        stateString = os400Utils.getIseriesE1Status(iSsysLib);
        logger.log(Level.FINEST, new StringBuffer().append("Status of '").append(instanceName).append("' is '").append(
                stateString).append("'").toString());
      } catch (Exception e) {
        logger.log(Level.FINEST, "State being set to Unknown");
        // The catch returns -1 without updating the cached state field. Status strings other than
        // "stopped" or "active" also give -1, but that value is stored.
        return -1;
      } finally {
        if (os400Utils != null) {
          os400Utils.cleanUp();
        }
      }
      if (stateString != null) {
        if (stateString.equals("stopped")) {
          value = 3;
        }
        if (stateString.equals("active")) {
          value = 1;
        }
      }
    }
    logger.log(Level.FINE, new StringBuffer().append("Determined the state for enterprise server instance '").append(instanceName).append("': ").append(value).toString());
    // The cached state field is overwritten on every successful query.
    state = value;
    return value;
  }

  private String getServiceName() {
    MBeanServer mBeanServer = Server.getServer().getMBeanServer();
    try {
      // The prefix comes from the "startServicePrefix" attribute of the entserver_install config
      // metric. It is returned unchanged only when it contains "E810", "E811" or "E812". Otherwise
      // " B9 Network" is appended, so "X" becomes "X B9 Network". Any failure is printed to
      // standard output and yields null.
      String serviceName = mBeanServer.getAttribute(this.getMetricObjectName("config", "entserver_install"), "startServicePrefix").toString();
      if (serviceName.indexOf("E810") != -1 || serviceName.indexOf("E811") != -1 || serviceName.indexOf("E812") != -1)
        return serviceName;
      return new StringBuffer().append(serviceName).append(" B9 Network").toString();
    } catch (Exception e) {
      System.out.println(e);
    }
    return null;
  }

}
