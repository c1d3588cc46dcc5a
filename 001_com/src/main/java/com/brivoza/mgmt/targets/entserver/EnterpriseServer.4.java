package com.brivoza.mgmt.targets.entserver;

import com.brivoza.mgmt.SCFException;
import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.agent.Server;
import com.brivoza.mgmt.targets.ManagedTarget;
import com.brivoza.mgmt.targets.entserver.utils.iseries.OS400Utils;
import com.brivoza.mgmt.targets.entserver.utils.iseries.ProcessIseriesCommands;
import com.brivoza.mgmt.targets.log.JdelogPropertiesManager;
import com.brivoza.mgmt.targets.log.PackageBuildFileManager;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Set;
import java.util.logging.Level;
import javax.management.ObjectName;
import oracle.xml.parser.v2.XMLElement;
import org.apache.commons.modeler.Registry;

/**
 * Manages an enterprise server target. It installs the iSeries system code, checks that an install
 * is present on iSeries, Windows and Unix, and swaps the tools release component of an existing
 * instance.
 */
public class EnterpriseServer extends ManagedTarget
{
  private String version;
  private String componentName;
  private String iSsysLib = null;
  private String iSsavSysLib = null;
  private File tempDir = null;
  /**
   * The platform is read once, when the object is built. changeComponentWithUserName compares it
   * with "windows", "unix" and "os400"; any other value skips the platform step without an error.
   */
  private String platform = E1Agent.getAgent().getPlatform();

  /**
   * Installs the iSeries system code. It builds every command string first and aborts before any
   * command runs if one of them is null. It then extracts the component into tempDir and runs the
   * commands in a fixed order. The save files and stream file copies come first, because the
   * restores read from them. The ownership changes follow, then the restores, then the profile,
   * job description and authority commands. tempDir must be set before this is called.
   */
  private void installIseries()
    throws Exception
  {
    ProcessIseriesCommands pisc = null;
    String rstCmd = null;
    String rstSysLibCmd = null;
    // The array has exactly 16 slots and idx fills all 16 below. Adding a command means growing
    // this size, or the loop meets an unfilled null slot or an index overflow.
    String[] commands = new String[16];
    int idx = 0;

    // When no library was set, it comes from installPath without its first character. For example,
    // "/E910SYS" gives "E910SYS".
    if (iSsysLib == null)
    {
      iSsysLib = installPath.substring(1);
    }

    OS400Utils os400 = new OS400Utils("localhost");

    String saveFilePathWp = getCrtSaveFileCmd("SYSTEM");
    String saveFilePathKrl = getCrtSaveFileCmd("KRNLSPEC");

    String transferImagePathWp = tempDir.getAbsolutePath() + File.separatorChar + "SYSTEM";
    String transferImagePathKrl = tempDir.getAbsolutePath() + File.separatorChar + "KRNLSPEC";

    String cpyFrmStmfCmdWp = getCpyFrmStmfCmd(transferImagePathWp, "SYSTEM");
    String cpyFrmStmfCmdKrnl = getCpyFrmStmfCmd(transferImagePathKrl, "KRNLSPEC");

    String mkDirString = getMkDirCmd(installPath);

    String crtUsrPrfCmd = getCrtUsrPrfCmd("ONEWORLD", 
      "OWADMIN", 
      "*PGMR", 
      "J.D. Edwards User Profile - ONEWORLD", 
      new String[] { "*ALLOBJ", "*JOBCTL" });

    String crtJobDescCmd = getCrtJobDCmd("QGPL/ONEWORLD", 
      new String[] { "QTEMP", "QGPL" });

    String grtObjAutPgmQsqprcedCmd = getGrtObjAutPgmCmd("QSYS/QSQPRCED");

    String grtObjAutPgmQwtsetpCmd = getGrtObjAutPgmCmd("QSYS/QWTSETP");

    String grtObjAutPgmQsygetphCmd = getGrtObjAutPgmCmd("QSYS/QSYGETPH");

    String grtObjAutPgmQsyrlsphCmd = getGrtObjAutPgmCmd("QSYS/QSYRLSPH");

    String grtObjAutUsrPrfCmd = getGrtObjAutUsrPrfCmd("ONEWORLD");

    String chgOwnCmdWp = getChgOwnCmd(installPath, "ONEWORLD");
    String chgOwnCmdWo = getChgOwnCmd(configDir, "ONEWORLD");

    String chgDtaAraBldVerCmd = getChgDtaAraBldVerCmd(iSsysLib, iSsysLib, "721", "10");

    String sbsName;
    String prefixJDE = "JDE";

    // Derives the subsystem name from the library name. When the library contains "SYS", the name
    // is "JDE" plus the text before "SYS" plus the text after it. For example, "E910SYS" gives
    // "JDEE910". Otherwise the name is "JDE" plus the first five characters plus the last three.
    // For example, "ABCDEFGH" gives "JDEABCDEFGH". Without "SYS", the library name needs at least
    // five characters, or substring throws.
    int sysIdx = iSsysLib.indexOf("SYS");
    String sysPrefix;
    String sysSuffix;
    if (sysIdx == -1)
    {
      String libPrefix = prefixJDE;
      sysPrefix = libPrefix + iSsysLib.substring(0, 5);
      sysSuffix = sysPrefix + iSsysLib.substring(iSsysLib.length() - 3, iSsysLib.length());
    }
    else
    {
      String libPrefix = prefixJDE;
      sysPrefix = libPrefix + iSsysLib.substring(0, sysIdx);
      sysSuffix = sysPrefix + iSsysLib.substring(sysIdx + 3, iSsysLib.length());
    }
    // IBM i object names are limited to 10 characters, so longer names are cut. For example,
    // "JDEABCDEFGH" becomes "JDEABCDEFG".
    if (sysSuffix.length() > 10)
    {
      sbsName = sysSuffix.substring(0, 10);
    }
    else
    {
      sbsName = sysSuffix;
    }

    String crtOWSbsName = getCrtOwSbsCmd(sbsName, iSsysLib);

    if ((saveFilePathWp == null) || (saveFilePathKrl == null) || (cpyFrmStmfCmdWp == null) || 
      (cpyFrmStmfCmdKrnl == null) || (mkDirString == null) || (crtUsrPrfCmd == null) || 
      (crtJobDescCmd == null) || (grtObjAutPgmQsqprcedCmd == null) || (grtObjAutPgmQwtsetpCmd == null) || 
      (grtObjAutPgmQsygetphCmd == null) || (grtObjAutPgmQsyrlsphCmd == null) || (grtObjAutUsrPrfCmd == null) || 
      (chgOwnCmdWp == null) || (chgOwnCmdWo == null) || (chgDtaAraBldVerCmd == null) || 
      (crtOWSbsName == null))
    {
      logger.log(Level.WARNING, "Constructing the command strings failed. Component cannot be installed.");

      throw new Exception("Commands cannot be constructed to complete the install component request.");
    }

    String[] iSeriesParms = { "localhost", "*CURRENT", "*CURRENT" };

    pisc = new ProcessIseriesCommands(iSeriesParms, null, null, 0L);

    logger.log(Level.INFO, "Beginning to install the iSeries Enterprise Server system code.");
    try
    {
      extractComponent(componentName, tempDir.getAbsolutePath(), true);

      // The saved system name comes from the extracted manifest. It must be known before the
      // restore commands are built, which is why those two commands are built here rather than
      // with the others above.
      Object obj = E1AgentUtils.extractXMLValue(
        tempDir.getAbsolutePath() + File.separatorChar + "scf-manifest.xml", 
        "/scf-manifest/@saved_system", "java.lang.String", null);

      if (obj == null)
      {
        String err = "Unable to retrieve the name of the saved system from the scf-manifest.xml file.  Cannot continue.";
        logger.log(Level.WARNING, err);
        throw new Exception(err);
      }
      iSsavSysLib = ((String)obj);

      rstSysLibCmd = getRstSysLibCmd("SYSTEM");

      rstCmd = getRstCmd("KRNLSPEC");

      commands[(idx++)] = saveFilePathWp;
      commands[(idx++)] = saveFilePathKrl;
      commands[(idx++)] = cpyFrmStmfCmdWp;
      commands[(idx++)] = cpyFrmStmfCmdKrnl;

      commands[(idx++)] = chgOwnCmdWp;
      commands[(idx++)] = chgOwnCmdWo;

      commands[(idx++)] = rstSysLibCmd;
      commands[(idx++)] = rstCmd;

      commands[(idx++)] = crtUsrPrfCmd;
      commands[(idx++)] = crtJobDescCmd;
      commands[(idx++)] = grtObjAutPgmQsqprcedCmd;
      commands[(idx++)] = grtObjAutPgmQwtsetpCmd;
      commands[(idx++)] = grtObjAutPgmQsygetphCmd;
      commands[(idx++)] = grtObjAutPgmQsyrlsphCmd;
      commands[(idx++)] = grtObjAutUsrPrfCmd;
      commands[(idx++)] = chgDtaAraBldVerCmd;

      // The ONEWORLD user profile and job description are only created when they do not exist yet.
      for (int i = 0; i < commands.length; ++i)
      {
        // A command runs unless it is the user profile command with ONEWORLD.USRPRF already
        // present, or the job description command with ONEWORLD.JOBD already present. This lets
        // the install be repeated on a system that already has them.
        if (((!commands[i].equals(crtUsrPrfCmd)) || (!os400.objectExists("/QSYS.LIB/ONEWORLD.USRPRF"))) && 
          ((!commands[i].equals(crtJobDescCmd)) || 
          (!os400.objectExists("/QSYS.LIB/QGPL.LIB/ONEWORLD.JOBD"))))
        {
          pisc.setCommandString(commands[i]);
          pisc.spawnChildProcess();
        }
      }
      String P400SBSDPath = "/QSYS.LIB/" + iSsysLib + ".LIB/" + sbsName + ".SBSD";

      // The subsystem is created only if its description is absent. It runs with the system
      // library on the library list.
      boolean owSbsExists = os400.objectExists(P400SBSDPath);
      if (!owSbsExists)
      {
        pisc.setLibrarys(new String[] { iSsysLib });
        pisc.setCommandString(crtOWSbsName);
        pisc.spawnChildProcess();
      }
    }
    catch (Exception e)
    {
      logger.log(Level.WARNING, "Error occurred when running the iSeries ES installation." + e.getMessage());
      throw new Exception("Error occurred when running the iSeries ES installation." + e.getMessage());
    }
    finally
    {
      if (pisc != null)
        pisc.cleanUp();
      if (os400 != null) {
        os400.cleanUp();
      }
      // Only the contents of tempDir are removed; the directory itself stays. This runs on both
      // success and failure.
      File[] files = this.tempDir.listFiles();
      for (int i = 0; i < files.length; ++i) {
        E1AgentUtils.recursiveDelete(files[i]);
      }
    }
  }

  /**
   * Keeps the field and the persisted property in step. The getter reads only the persisted value.
   */
  public void setComponentName(String newComponentName)
  {
    this.componentName = newComponentName;

    savePersistedProperty("componentName", newComponentName);
  }

  public String getComponentName()
  {
    return retrievePersistedProperty("componentName");
  }

  /**
   * Valid only if the current user passes the permission check and the library, kernel service
   * program, STRNET and ENDNET commands and the PTF member all exist. Any exception is logged and
   * yields false.
   */
  private boolean validateEsIseries()
  {
    logger.log(Level.INFO, "Beginning validation of iSeries Enterprise Server.");
    boolean valid = false;

    String libraryPath = "/QSYS.LIB/" + iSsysLib + ".LIB";
    String jdeKrlPath = libraryPath + "/JDEKRNL.SRVPGM";
    String strNetPath = libraryPath + "/STRNET.CMD";
    String endNetPath = libraryPath + "/ENDNET.CMD";
    String ptfPath = libraryPath + "/LOG.FILE/PTF.MBR";

    OS400Utils os400 = new OS400Utils("localhost");
    try {
      if (os400.hasPermissions("*CURRENT"))
      {
        if ((os400.objectExists(libraryPath)) && (os400.objectExists(jdeKrlPath)) && 
          (os400.objectExists(strNetPath)) && (os400.objectExists(endNetPath)) && 
          (os400.objectExists(ptfPath)))
        {
          logger.log(Level.FINE, "Enterprise Server validation is complete.");
          valid = true;
        }
      }
      else
      {
        logger.log(Level.INFO, "Permissions check failed and we cannot continue for user: *CURRENT");

        throw new Exception("iSeries User Permissions error!");
      }
    }
    catch (Exception e) {
      logger.log(Level.WARNING, "Error occured while validating the Enterprise Server." + e.getMessage());
    }
    finally {
      if (os400 != null)
        os400.cleanUp();
    }
    return valid;
  }

  /**
   * Checks only that the four files exist under system/bin32. No file contents are read.
   */
  private boolean validateEsWindows()
  {
    logger.log(Level.FINEST, "Beginning validation of Windows Enterprise Server.");

    boolean valid = true;
    try {
      String binPath = installPath + File.separatorChar + "system" + File.separatorChar + "bin32" + File.separatorChar;

      valid &= new File(binPath + "jdenet_n.exe").exists();
      valid &= new File(binPath + "jdenet_k.exe").exists();
      valid &= new File(binPath + "jdekrnl.dll").exists();
      valid &= new File(binPath + "JDE.INI").exists();
    } catch (Exception e) {
      logger.log(Level.WARNING, "Error occured while validating the Enterprise Server." + e.getMessage());
      return false;
    }
    return valid;
  }

  /**
   * Besides the scripts, executables and ini/JDE.INI, the agent's user must own JDE.INI. The
   * ownership check is skipped when the owner cannot be read (null). A mismatch is logged and
   * returns false.
   */
  private boolean validateEsUnix()
  {
    logger.log(Level.FINEST, "Beginning validation of Unix Enterprise Server.");

    boolean valid = true;
    try {
      String binPath = installPath + File.separatorChar + "system" + File.separatorChar + "bin32" + File.separatorChar;
      valid &= new File(binPath + "RunOneWorld.sh").exists();
      valid &= new File(binPath + "EndOneWorld.sh").exists();
      valid &= new File(binPath + "jdenet_n").exists();
      valid &= new File(binPath + "jdenet_k").exists();

      File iniFile = new File(
        this.installPath + File.separatorChar + "ini" + File.separatorChar + "JDE.INI");
      valid &= iniFile.exists();

      String uid = E1AgentUtils.getFileOwner(iniFile);
      String userID = System.getProperty("user.name");
      if ((uid != null) && 
        (!uid.equals(userID)))
      {
        String err = "Unable to instantiate the enterprise server instance:  the user running the Server Manager agent does not own the enterprise server installation. The user running the agent is '" + userID + "', the enterprise server file owner is '" + uid + "'";

        throw new Exception(err);
      }
    }
    catch (Exception e) {
      logger.log(Level.WARNING, "Error occured while validating the Enterprise Server." + e.getMessage());
      return false;
    }
    return valid;
  }

  /**
   * Swaps the tools release component. The server is stopped first and must be in state 3
   * afterwards, or SCFException 30010 is thrown. Next the platform-specific swap runs; any failure
   * there becomes SCFException 30011. The configuration metrics are then reloaded, default config
   * applied, the component persisted and a history event saved. The server is restarted only if it
   * was running (state 1) on entry.
   */
  public void changeComponentWithUserName(String newComponent, String userName)
    throws Exception
  {
    // The old name is taken from the field before setComponentName replaces it. It is needed for
    // the backup and for the history event.
    String oldComponent = this.componentName;
    logger.log(Level.INFO, "Changing the tools release of the enterprise server instance {0} to the new component {1} as invoked by the user {2}", new Object[] { getInstanceName(), newComponent, userName });

    boolean previouslyRunning = getState() == 1;
    try
    {
      if (previouslyRunning)
      {
        logger.log(Level.FINE, "The enterprise server instance {0} is currently running.  Attempting to stop the server.", new Object[] { getInstanceName() });

        stop(userName);

        logger.log(Level.FINE, "Successfully stopped the enterprise server instance {0} in preparation for changing the tools release", new Object[] { getInstanceName() });
      }

    }
    catch (Exception e)
    {
      String message = MessageFormat.format("Unable to stop the enterprise server instance {0};  the tools release can not be changed on a running enterprise server.", new Object[] { getInstanceName() });

      logger.log(Level.WARNING, message, e);
      throw new SCFException(30010L, message, e);
    }

    if (getState() != 3)
    {
      String message = MessageFormat.format("Unable to stop the enterprise server instance {0};  the tools release can not be changed on a running enterprise server.", new Object[] { getInstanceName() });

      logger.log(Level.WARNING, message);
      throw new SCFException(30010L, message);
    }

    try
    {
      if (this.platform.equals("windows"))
        changeComponentWindows(newComponent, oldComponent);
      else if (this.platform.equals("unix"))
        changeComponentUnix(newComponent, oldComponent);
      else if (this.platform.equals("os400"))
        changeComponentIseries(newComponent, oldComponent);
    }
    catch (Throwable e)
    {
      String message = MessageFormat.format("Unable to change the tools release of the enterprise server instance {0} to software component {1}; an exception was thrown during the process}", new Object[] { getInstanceName(), newComponent });

      logger.log(Level.WARNING, message, e);
      throw new SCFException(30011L, message, e);
    }

    try
    {
      logger.log(Level.FINER, "Unloading the existing configuration metrics so they may be updated " + "with that of the new tools release");

      // Configuration MBeans from the old release are unregistered one by one. A failure on one is
      // logged and the rest still proceed.
      for (ObjectName name : (Set<ObjectName>)mBeanServer.queryNames(ObjectName.getInstance(
        "jde:instanceName=" + this.instanceName + "," + "metricType=config,*"), 
        null))
        try
        {
          mBeanServer.unregisterMBean(name);
        }
        catch (Throwable e)
        {
          logger.log(Level.WARNING, MessageFormat.format("Unable to unload the configuration metric registered as {0} for enterprise server instance {1};  the metric may have already been unloaded.  It is advisable to restart the management agent.", new Object[] { name.toString(), getInstanceName() }), e);
        }

      // The registry is recreated so the descriptors of the new component replace those of the old
      // one.
      this.theRegistry.unregisterRegistry(this);
      this.theRegistry = Registry.getRegistry(this, null);

      extractComponentMBeanDescriptor(newComponent);

      loadTargetMBeanDescriptors(this.theRegistry, newComponent);
      loadConfigurationMetricsFromRegistry();

      Hashtable hashtable = new Hashtable();
      hashtable.put("instanceName", getInstanceName());
      hashtable.put("targetType", getTargetType());
      hashtable.put("metricType", "runtime");
      hashtable.put("metricName", "package_build_files");

      Server.getServer().getRegistry().registerComponent(new PackageBuildFileManager(this), ObjectName.getInstance("jde", hashtable), "package_build_files");

      logger.log(Level.FINER, "Successfully reloaded the existing configuration metrics so they may be updated " + "with that of the new tools release");
    }
    catch (Throwable e)
    {
      logger.log(Level.WARNING, MessageFormat.format("Caught an unexpected exception while reloading " + "the configuration metrics for the enterprise server instance {0};  " + "it is advisable to restart the management agent.", new Object[] { getInstanceName() }), e);
    }

    // setComponentName runs only after the files and metrics have changed. A failure earlier
    // leaves the persisted name on the old component.
    performDefaultConfig(null);

    setComponentName(newComponent);

    configureJdeLogProperties();

    XMLElement swapEvent = recordHistoricalEvent("changeComponent");
    swapEvent.setAttribute("instanceName", this.instanceName);
    swapEvent.setAttribute("targetType", this.targetType);
    swapEvent.setAttribute("oldComponent", oldComponent);
    if (userName != null) {
      swapEvent.setAttribute("userName", userName);
    }
    try
    {
      // The version of each component is read from the MBean named by the component string. Any
      // failure records "UKNOWN" rather than aborting the event.
      ObjectName oNameComp = ObjectName.getInstance(oldComponent);

      Object o = mBeanServer.getAttribute(oNameComp, 
        "version");
      swapEvent.setAttribute("oldVersion", o.toString());
    }
    catch (Throwable t)
    {
      swapEvent.setAttribute("oldVersion", "UKNOWN");
    }
    try
    {
      ObjectName oNameComp = ObjectName.getInstance(this.componentName);

      Object o = mBeanServer.getAttribute(oNameComp, 
        "version");
      swapEvent.setAttribute("newVersion", o.toString()); } catch (Throwable t) {
      swapEvent.setAttribute("newVersion", "UKNOWN");
    }

    swapEvent.setAttribute("newComponent", newComponent);

    saveHistoryDocument();

    logger.log(Level.INFO, "Successfully changed the tools release of the enterprise server instance {0} to the new component {1} as invoked by the user {2}", new Object[] { getInstanceName(), newComponent, userName });

    if (previouslyRunning) {
      logger.log(Level.FINE, "Attempting to restart the enterprise server instance {0} after successfully changing its tools release because it was previously running", new Object[] { getInstanceName() });
      try
      {
        start(userName);
      }
      catch (Throwable e) {
        logger.log(Level.FINE, "Successfully started the enterprise server instance {0} after successfully changing its tools release because it was previously running", new Object[] { getInstanceName() });
      }
    }
  }

  /**
   * Order matters here. JDE.INI and the jdelog properties file are copied aside, and the system
   * directory is backed up. The Windows lock check then runs before anything is deleted, so a
   * locked install is left untouched. Only after that is the system directory replaced from the
   * extracted component. On failure after the delete, the backup is copied back.
   */
  private boolean changeComponentWindows(String component, String oldComponent)
    throws Exception
  {
    File systemPath = new File(this.installPath, "system");

    int fileCounter = 0;
    // Picks the first unused name. For example, with backupJar0 and backupJar1 present, it uses
    // backupJar2.
    File backedUpSystem = new File(this.scfTargetDir, "backupJar" + fileCounter);

    while (backedUpSystem.exists()) {
      backedUpSystem = new File(this.scfTargetDir, "backupJar" + ++fileCounter);
    }
    try {
      File originalJdeIni = new File(this.configDir, "JDE.INI");

      E1AgentUtils.copyFile(originalJdeIni, this.scfTargetDir);

      File jdelogFile = new File(this.installPath + File.separatorChar + "system" + File.separatorChar + "classes" + File.separatorChar + JdelogPropertiesManager.JDELOG_PROP_FILE_NAME);

      if (jdelogFile.exists()) {
        E1AgentUtils.copyFile(jdelogFile, this.scfTargetDir);
      }

      logger.log(Level.FINE, "Backing up system directory {0} for enterprise server instance {1} to archive {2}", new Object[] { systemPath.getAbsolutePath(), getInstanceName(), backedUpSystem.getAbsolutePath() });

      if (!E1AgentUtils.copyDirectory(systemPath, backedUpSystem)) {
        String message = MessageFormat.format("Failed to back up system directory {0} for enterprise server instance {1} to archive {2};  the tools release will not proceed.", new Object[] { systemPath.getAbsolutePath(), getInstanceName(), backedUpSystem.getAbsolutePath() });

        logger.log(Level.WARNING, message);
        throw new Exception(message);
      }

      logger.log(Level.FINE, "Successfully backed up system directory {0} for enterprise server instance {1} to archive {2}", new Object[] { systemPath.getAbsolutePath(), getInstanceName(), backedUpSystem.getAbsolutePath() });
    }
    catch (IOException e)
    {
      String message = MessageFormat.format("Failed to back up system directory {0} for enterprise server instance {1} to archive {2};  the tools release will not proceed.", new Object[] { systemPath.getAbsolutePath(), getInstanceName(), backedUpSystem.getAbsolutePath() });

      logger.log(Level.WARNING, message, e);
      throw new Exception(message, e);
    }

    if (checkForLocksWindows()) {
      String errorMessage = "Some executables in location " + this.installPath + " are still locked. Cannot continue the changeComponent process. Please retry the operation in a few minutes.";

      logger.log(Level.WARNING, errorMessage);
      throw new Exception(errorMessage);
    }

    String tempSystemLocation = this.scfTargetDir.getAbsolutePath() + File.separatorChar + "tempSystem";
    try
    {
      logger.log(Level.FINER, "Deleting system directory " + this.installPath + File.separatorChar + "system");

      if (!E1AgentUtils.recursiveDelete(new File(this.installPath, "system"))) {
        String errMsg = "The original system could not be deleted. Cannot change the tools release";

        throw new Exception(errMsg);
      }

      logger.log(Level.FINER, "Extracting par file to " + tempSystemLocation);

      extractComponent(component, tempSystemLocation, true);

      E1AgentUtils.copyDirectory(new File(tempSystemLocation, "system"), new File(this.installPath));

      // The saved JDE.INI is restored over the one delivered with the new component, keeping the
      // instance's settings.
      File originalJdeIni = new File(this.scfTargetDir, "JDE.INI");

      E1AgentUtils.copyFile(originalJdeIni, new File(this.configDir));

      if (new File(this.scfTargetDir, JdelogPropertiesManager.JDELOG_PROP_FILE_NAME).exists())
      {
        File jdelogFile = new File(this.installPath + File.separatorChar + "system" + File.separatorChar + "classes" + File.separatorChar + JdelogPropertiesManager.JDELOG_PROP_FILE_NAME);

        if (jdelogFile.exists()) {
          jdelogFile.delete();
        }
        E1AgentUtils.copyFile(new File(this.scfTargetDir, JdelogPropertiesManager.JDELOG_PROP_FILE_NAME), jdelogFile);
      }
    }
    catch (Exception e)
    {
      try
      {
        E1AgentUtils.recursiveDelete(new File(this.installPath, "system"));

        E1AgentUtils.copyDirectory(new File(backedUpSystem, "system"), new File(this.installPath));
      }
      catch (Exception ex)
      {
        throw new Exception("Change component failed and the system could not be restored for instace : " + this.instanceName);
      }

      throw new Exception("Change component failed. Restored the original tools release for instance " + this.instanceName);
    }

    File parFileToBackup = null;
    try
    {
      // The previous version must be kept before the new ptf.log is read. The pre-SCF check is
      // made on the old version, to decide whether to archive the old system as a par file.
      String oldVersion = this.version;

      this.version = readEnterpriseServerFile(this.installPath + File.separatorChar + "system" + File.separatorChar + "bin32" + File.separator + "ptf.log", true);

      if (isPreScfEnterpriseServer(oldVersion))
      {
        parFileToBackup = backedUpSystem;

        createParWindows(parFileToBackup, oldComponent);
      }

    }
    catch (Exception e)
    {
      // A failed par backup is only logged; the swap itself has already succeeded.
      logger.log(Level.FINER, new StringBuffer().append("Could not create the backup par file \n").append(e).toString());
    }

    // Removes the temporary JDE.INI copy, the backup and the extraction directory. These are left
    // in place only when an exception was thrown earlier.
    E1AgentUtils.recursiveDelete(new File(this.scfTargetDir, "JDE.INI"));

    E1AgentUtils.recursiveDelete(backedUpSystem);

    E1AgentUtils.recursiveDelete(new File(tempSystemLocation));

    return true;
  }

}
