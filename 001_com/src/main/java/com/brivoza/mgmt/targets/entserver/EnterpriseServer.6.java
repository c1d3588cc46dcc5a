package com.brivoza.mgmt.targets.entserver;

import com.brivoza.mgmt.SCFException;
import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.targets.ManagedTarget;
import com.brivoza.mgmt.targets.log.JdelogPropertiesManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.logging.Level;

import javax.management.Attribute;
import javax.management.ObjectName;

public class EnterpriseServer extends ManagedTarget {
  protected JdelogPropertiesManager jdelogPropertiesManager = null;

  private String platform = E1Agent.getAgent().getPlatform();
  private String version;
  
  /**
   * Creates the jdelog.properties manager for this instance if it is not
   * registered yet, and re-points any configured log file whose parent
   * directory is invalid to a usable location.
   */
  private void configureJdeLogProperties() {
    String debugDir = null;

    // find the debugfile configured for entserver_debug and use the same
    // location
    try {
      // next() throws when no entserver_debug metric matches; the catch leaves debugDir null, and
      // logs then fall back to <installPath>/log.
      ObjectName oDebugConfig = (ObjectName) mBeanServer.queryNames(ObjectName
          .getInstance("jde:targetType=entserver,instanceName="
              + instanceName + ",metricName=entserver_debug,*"), null)
          .iterator().next();
      String debugfile = (String) mBeanServer.getAttribute(oDebugConfig,
          "debugfile");
      if (debugfile != null && debugfile.length() > 0) {
        File debugDirectory = new File(debugfile);
        // Only the directory of the debug file is kept, so relocated logs sit beside it.
        debugDir = debugDirectory.getParentFile().getAbsolutePath();
      }
    } catch (Exception e) {
      // we can't do this then, fall through
    }
    logger.fine("Configuring the jdelog.properties ");

    // to create the jdelog.properties manager at this point we need to
    // specify the file: <Path to Server>/system/classes, or /classes on os400
    try {
      ObjectName jdeLogConfig = ObjectName
          .getInstance("jde:instanceName=" + instanceName + ",targetType="
              + targetType
              + ",metricName=jdelog.properties_manager,metricType=config");

      // The manager is created only once per instance; later calls reuse the registered one.
      if (!mBeanServer.isRegistered(jdeLogConfig)) {
        try {
          File file = null;

          if ("os400".equals(E1Agent.getAgent().getPlatform())) {
            file = new File(new StringBuffer().append(installPath).append(
                File.separatorChar).append("classes").append(File.separatorChar)
                .append(JdelogPropertiesManager.JDELOG_PROP_FILE_NAME)
                .toString());
          } else {
            file = new File(new StringBuffer().append(installPath).append(
                File.separatorChar).append("system").append(File.separatorChar)
                .append("classes").append(File.separatorChar).append(
                    JdelogPropertiesManager.JDELOG_PROP_FILE_NAME).toString());
          }

          this.jdelogPropertiesManager = new JdelogPropertiesManager(
              instanceName, targetType, file.getAbsolutePath());
        } catch (Exception e) {
          logger
              .log(
                  Level.WARNING,
                  new StringBuffer()
                      .append("Unable to create the jdelog.properties manager object for '")
                      .append(instanceName).append(
                          "'. Can't configure the properties file now.")
                      .toString(), e);
          // The rethrow is caught by the outer Throwable handler, so a failure here is only logged
          // at info level and the relocation loop is skipped.
          throw e;
        }
      }

      // Registration is checked again instead of assumed, so the log relocation runs only when the
      // manager is registered at this point.
      if (mBeanServer.isRegistered(jdeLogConfig)) {
        // get each of the 3 possible log types and see if this file location
        // needs to be re-configured.
        String[] logs = { "E1LOG", "LOG1", "LOG2" };

        for (int i = 0; i < logs.length; i++) {
          // this query returns the object name of the log, or null; if we get
          // it, we need to check its file's parent dir to verify it takes a
          // valid form.
          ObjectName jdeLog = (ObjectName) mBeanServer.invoke(jdeLogConfig,
              "getLogObjectName", new Object[] { logs[i] },
              new String[] { String.class.getName() });

          if (jdeLog != null) {
            String logFile = null;
            String defaultLogName = null;
            logFile = (String) mBeanServer.getAttribute(jdeLog, "logFile");
            logger.fine(new StringBuffer()
                .append("Found logFile file attribute : ").append(logFile)
                .toString());

            try {
              // Each log type has its own file name, and only the directory is replaced; for
              // example E1LOG becomes <debugDir>/e1root.log.
              if (logs[i].equals("E1LOG"))
                defaultLogName = new String("e1root.log");
              else if (logs[i].equals("LOG1"))
                defaultLogName = new String("jas.log");
              else if (logs[i].equals("LOG2"))
                defaultLogName = new String("jasdebug.log");

              File file = new File(logFile);
              // A log directly under a root ("/" or "\") is treated as invalid even when that
              // directory exists. A log file with no parent at all makes getParentFile() return
              // null, and the catch below relocates it the same way.
              if (!file.getParentFile().isDirectory()
                  || (file.getParent().equals("/") || file.getParent().equals(
                      "\\"))) {
                logger.fine("The parent of the above file is invalid. "
                    + "This location needs to be re-configured.");

                // use the debug file's directory if known, otherwise
                // installLocation/log
                if (debugDir != null) {
                  mBeanServer.setAttribute(jdeLog, new Attribute("logFile",
                      new StringBuffer().append(debugDir).append(File.separator)
                          .append(defaultLogName).toString()));
                } else {
                  mBeanServer.setAttribute(jdeLog, new Attribute("logFile",
                      new StringBuffer().append(installPath).append(
                          File.separator).append("log").append(File.separator)
                          .append(defaultLogName).toString()));
                }
              }
            } // can also get a NPE due to parents not existing
            catch (Exception e) {
              logger.fine("The parent of the above file is invalid. "
                  + "This location needs to be re-configured.");

              if (debugDir != null) {
                mBeanServer.setAttribute(jdeLog, new Attribute("logFile",
                    new StringBuffer().append(debugDir).append(File.separator)
                        .append(defaultLogName).toString()));
              } else {
                mBeanServer.setAttribute(jdeLog, new Attribute("logFile",
                    new StringBuffer().append(installPath).append(
                        File.separator).append("log").append(File.separator)
                        .append(defaultLogName).toString()));
              }
            }
          }
        }
      }
    } catch (Throwable e) {
      // Every failure, including Errors, ends here; this method never propagates an exception.
      logger.info(new StringBuffer().append("Caught exception").append(e)
          .toString());
    }
  }

  /**
   * This method returns the environment variables that need to be defined for
   * the JVM included with the tools release. The JVM_LIB value depends on the
   * Unix platform; on other platforms only the header comment and the
   * LD_LIBRARY_PATH export are returned.
   * 
   * @return The JVM environment setup lines for this platform.
   */
  private String getJvmLibSetupScript() {
    String toReturn = "";
    String newLine = System.getProperty("line.separator");
    // The block starts with a line separator so it does not join the last line already in the
    // script.
    toReturn = toReturn + newLine + "# Added by Server Manager";

    String platform = E1Agent.getAgent().getPlatform();

    if ("solaris".equals(platform)) {
      toReturn = toReturn
          + newLine
          + "JVM_LIB=$SYSTEM/jre/1.4/lib/sparc/server:$SYSTEM/jre/1.4/lib/sparc";
    } else if ("linux".equals(platform)) {
      toReturn = toReturn
          + newLine
          + "JVM_LIB=$SYSTEM/jre/1.4/lib/i386:$SYSTEM/jre/1.4/lib/i386/server";
    } else if ("hpux".equals(platform)) {
      toReturn = toReturn
          + newLine
          + "JVM_LIB=$SYSTEM/jre/1.4/lib/PA_RISC:$SYSTEM/jre/1.4/lib/PA_RISC/server";
    } else if ("hpia64".equals(platform)) {
      toReturn = toReturn
          + newLine
          + "JVM_LIB=$SYSTEM/jre/1.4/lib/IA64N:$SYSTEM/jre/1.4/lib/IA64N/server";
    } else if ("aix".equals(platform)) {
      toReturn = toReturn + newLine
          + "JVM_LIB=$SYSTEM/jre/1.4/bin/classic:$SYSTEM/jre/1.4/bin";
    }

    // LD_LIBRARY_PATH is exported on every platform, including those that set no JVM_LIB value
    // above.
    toReturn = toReturn + newLine
        + "export LD_LIBRARY_PATH=$JVM_LIB:$LD_LIBRARY_PATH\n";

    // AIX also needs LIBPATH, and HP-UX platforms need SHLIB_PATH, both built from the same
    // JVM_LIB.
    if ("aix".equals(platform)) {
      toReturn = toReturn + newLine
          + "export LIBPATH=$JVM_LIB:$LIBPATH\n";
    }

    if ("hpia64".equals(platform) || "hpux".equals(platform)) {
      toReturn = toReturn + newLine
          + "export SHLIB_PATH=$JVM_LIB:$SHLIB_PATH\n";
    }

    logger
        .log(
            Level.FINE,
            "The environment setup script will be appending with the follwing to ensure the contained JVM operates properly: {0} ",
            toReturn);

    return toReturn;
  }

  /**
   * This method verifies that the JVM environment setup script has the
   * properly configured JVM_LIB variable that tells LD_LIBRARY_PATH and SHLIB
   * where to load various java libraries from. This is only done on Unix
   * platforms. If this method detects the JVM_LIB variable is not set, it will
   * add it and the corresponding SHLIB or LD_LIBRARY_PATH variable. The
   * environment script file depends on the server version.
   */
  private void setJvmLibVariable() {
    File configFile = null;

    // The platform field is read once when the object is created, so this check uses the agent
    // platform at construction time.
    if (!"unix".equals(this.platform)) {
      logger.fine("The JVM_LIB variable only applies to Unix platforms, Instance:" + this.instanceName);

      return;
    }

    // This is a unix platform, verify the JVM configuration is correct.
    logger
        .log(
            Level.FINE,
            "Verifying the JVM_LIB variable is configured correctly for the JVM delivered with the tools release.");
    
    // When toolsenv.sh is used, the script is not edited here; instead
    // E812ToolsEnvSetup.sh is run, and a failure only gets logged.
    if (new File(installPath + File.separator + "system","toolsenv.sh").exists()) {
   
        logger.finest("JVM_LIB environment variable is configured in toolsenv.sh");
        
        // grab the shell setup script
        File script = new File(installPath + File.separator + "system","E812ToolsEnvSetup.sh");
        if (script.exists()) {
            String[] tokens = new String[1];
            tokens[0] = script.getAbsolutePath();    
            
            E1AgentUtils.CommandLineReader reader = E1AgentUtils.CommandLineReader.getInstance(tokens);
            // A non-zero exit is only logged; the method still returns normally.
            if (reader.getExitCode() != 0)
                logger.fine("Failed to run E812ToolEnvSetup.sh script. You may need to run this script manually.");
        }
        return;
                
    }

    // look for ~/.oneworld first, then SharedScripts/enterpriseone.sh
    File userenv = new File(System.getProperty("user.home"));
    File nineEnvSetupSh = new File(userenv, ".oneworld");
    File twelveEnvSetupSh = new File(new StringBuffer().append(installPath)
        .append(File.separator).append("SharedScripts").toString(),
        "enterpriseone.sh");
    // couldn't find either of the configuration files
    if (!nineEnvSetupSh.exists() && !twelveEnvSetupSh.exists()) {
      logger
        .log(
          Level.WARNING,
          "Unable to configure the JVM_LIB environment variable because neither of the configuration files -  {0} or {1} - exist.  This is normal if the enterprise server was created using server manager, and atypical if the enterprise server was initially using install program for 8.9 through 8.12",
            new Object[] {
                    nineEnvSetupSh.getAbsolutePath(),
                    twelveEnvSetupSh.getAbsolutePath()});
      return;

    } else if (nineEnvSetupSh.exists()) {
      configFile = nineEnvSetupSh;
    } else {
      configFile = twelveEnvSetupSh;
    }

    logger
        .log(
            Level.FINE,
            "Configuring the environment setup script {0} for the bundled JVM",
            configFile.getAbsolutePath());

    boolean found = false;
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(
          configFile)));

      String line = "";
      String jvmLibToken = null;

      while ((line = reader.readLine()) != null) {
        // only check lines that are not commented out by looking for JVM_LIB
        // Verify the value set is on the left hand of the '='
        if (!line.trim().startsWith("#") && line.indexOf("JVM_LIB") != -1) {
          // Only the text left of the first '=' is compared, so a line must assign JVM_LIB
          // directly; "export JVM_LIB=..." yields "export JVM_LIB" and does not count as found.
          jvmLibToken = line.split("=")[0].trim();
          if (jvmLibToken.equals("JVM_LIB")) {
            found = true;
            break;
          }
        }
      }

    } catch (Exception e) {
      logger
          .log(
              Level.WARNING,
              MessageFormat.format(
                  "An exception occurred while parsing the environment setup script {0} while looking for the JVM_LIB setting.  The JVM configuration (and thus LD_LIBRARY_PATH and SHLIB environment variables) may not be correctly setup.",
                  configFile.getAbsolutePath()), e);
      return;
    } finally {
      try {
        // reader stays null when the file could not be opened; the resulting exception is
        // swallowed here.
        reader.close();
      } catch (Throwable t) {
      }
    }

    // the script contains the JVM_LIB value necessary, just return, no need to
    // change permissions or append the variable.
    if (found) {
      logger
          .log(
              Level.FINE,
              "The JVM_LIB environment variable is already configured in the file {0};  it is not necessary to re-configure the setting.",
              new Object[] { configFile.getAbsolutePath() });
      return;
    }

    BufferedWriter writer = null;

    try {
      // we need to make the file ready for appending
      if (!configFile.canWrite()) {
        // The mode is applied only when the file is not writeable; writability is tested again
        // afterwards, because the chmod outcome alone does not decide whether the append goes
        // ahead.
        chmodUnix(configFile.getAbsolutePath(), "0750");
      }

      // the command wasn't successful, can't do the append
      if (!configFile.canWrite()) {
        logger
            .log(
                Level.WARNING,
                "Unable to configure the environment setup script {0} to setup the JVM_LIB parameters for the JVM;  the file could not be made writeable.  Verify the file is writeable by the OS user {1}",
                new Object[] { configFile.getAbsolutePath(), System
                    .getProperty("user.name") });
        return;
      }

      // only tools releases below 8.98 get the JVM_LIB setup appended
      String pathToPtfFile = this.installPath
          + File.separatorChar + "system" + File.separatorChar + "bin32"
          + File.separator + "ptf.txt";
      // read the version file
      this.version = readEnterpriseServerFile(pathToPtfFile, true);
      logger.log(
              Level.FINE,
              "Tools Release retrieved from the PTF file is : " + this.version);

      // The writer opens in append mode so existing script content is kept.
      writer = new BufferedWriter(new FileWriter(configFile, true));

      // An empty version read from ptf.txt writes nothing, although the file was already opened
      // for appending.
      if (this.version.compareToIgnoreCase("") != 0) {
        
        // from this value, we will get the release without minor version
        String[] versions = version.split("\\.");

        double releaseLevel = new Double(versions[0] + "." + versions[1])
            .doubleValue();
      
        logger
          .log(Level.FINE,
          "Tools Release value being compared with 8.98 is : " + releaseLevel);
      
        if (releaseLevel < 8.98) {
          writer.write(getJvmLibSetupScript());
        } else {
          logger.log(
                  Level.WARNING,
                  "Configuration of the script file may not be correct as the version information is not valid.");
        }
      }
    } catch (Exception e) {
        logger
          .log(
            Level.WARNING,
            MessageFormat.format(
                    "Unable to configure the environment setup script {0};  an unexpected exception occurred while appending to the script",
                  configFile.getAbsolutePath()), e);
        return;

    } finally {
      try {
        // writer is null when the method returns before the file is opened; the exception from
        // close is swallowed.
        writer.close();
      } catch (Throwable t) {
      }
    }
  }

  private void createParUnix(File backupSystem, String tempScfExtractionDir)
      throws Exception {
    // .par Location
    String parFile = E1Agent.getAgent().getComponentsDir().getAbsolutePath()
        + File.separatorChar + this.version + "_entserver_"
        + getFormattedDate() + ".jar";

    // Create the SCF manifest
    createScfManifest(backupSystem.getPath(), tempScfExtractionDir, this.version);

    // tar the system dir, then compress it, and delete original
    logger.log(Level.FINER, "Tar-ing backup system.");
    // The system directory is archived into system.tar inside the same backup directory.
    String[] tokens = { "tar", "cf",
        backupSystem.getAbsolutePath() + File.separator + "system.tar",
        backupSystem.getAbsolutePath() + File.separator + "system" };

    E1AgentUtils.CommandLineReader reader = E1AgentUtils.CommandLineReader
        .getInstance(tokens);

    if (reader.getExitCode() != 0) {
      logger.log(Level.FINER, "Could not tar the backupSystem correctly"
          + reader.getStdout() + "\n" + reader.getStderr());
      throw new Exception("Could not tar the backupSystem correctly");
    }

    logger.log(Level.FINER, "G-zipping system.tar");
    // gzip replaces system.tar with system.tar.gz, which is then renamed to system.Z.
    tokens = new String[] {
        "gzip",
        backupSystem.getAbsolutePath() + File.separator + "system.tar", };

    reader = E1AgentUtils.CommandLineReader.getInstance(tokens);
    if (reader.getExitCode() != 0) {
      logger.log(Level.FINER, "Could not g-zip the system.tar correctly"
          + reader.getStdout() + "\n" + reader.getStderr());
      throw new Exception("Could not g-zip the system.tar correctly"
          + tokens[1]);
    }

    // we need to rename the file to Z
    new File(backupSystem, "system.tar.gz").renameTo(new File(
        backupSystem, "system.Z"));

    // cleanup , delete the system directory
    logger.log(Level.FINER, "Deleting backup system directory");
    // The uncompressed directory is removed before jarring, so the jar holds only the compressed
    // copy.
    E1AgentUtils.recursiveDelete(new File(backupSystem, "system"));

    // jar the contents of the backup directory
    E1AgentUtils.createJarFile(parFile, backupSystem.getAbsolutePath(), true);
  }

  private void chmodUnix(String fileOrDir, String mode) throws SCFException {
    // A null path or non-Unix platform makes this a silent no-op rather than an error.
    if (fileOrDir == null || !platform.equals("unix"))
      return;

    logger
        .log(
            Level.FINE,
            "Performing the chmod operation on the file/directory {0} to mode {1}",
            new Object[] { fileOrDir, mode });
    File file = new File(fileOrDir);

    E1AgentUtils.CommandLineReader reader = null;

    // if it is a single file
    if (file.isFile()) {
      String[] tokens = { "chmod", mode, file.getAbsolutePath() };

      reader = E1AgentUtils.CommandLineReader.getInstance(tokens);
    } else if (file.isDirectory()) {
      // Directories are changed recursively with -R; a plain file gets a single chmod.
      String[] tokens = { "chmod", "-R", mode, file.getAbsolutePath() };

      reader = E1AgentUtils.CommandLineReader.getInstance(tokens);
    }

    if (reader.getExitCode() == 0) {
      logger
          .log(
              Level.FINE,
              "Successfully performed the chmod operation on the file/directory {0} to mode {1}",
              new Object[] { fileOrDir, mode });
    } else {
      String errorMessage = MessageFormat.format(
              "Unable to execute the chmod operation on file {0} to mode {1}",
              fileOrDir, mode);
      logger.log(Level.WARNING, errorMessage);
      logger.log(Level.WARNING, reader.getStderr());
      // A non-zero exit from chmod is raised as SCFException 30007 after stderr is logged.
      throw new SCFException(
          30007L, errorMessage);
    }
  }
}
