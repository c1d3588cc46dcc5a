package com.brivoza.mgmt.targets.entserver;
import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.targets.ManagedTarget;
import com.brivoza.mgmt.targets.entserver.utils.iseries.OS400Utils;
import com.brivoza.mgmt.targets.entserver.utils.iseries.ProcessIseriesCommands;
import com.brivoza.mgmt.targets.log.JdelogPropertiesManager;
import java.io.File;
import java.util.Date;
import java.util.logging.Level;

public class EnterpriseServer extends ManagedTarget
{
    
    
    private String iSsysLib = null;    
    private String iSsavSysLib = null;

    
    private File tempDir = null;
    
    
    private String version;
    private String componentName;
    

    /**
     * Utility method to perform the actual change to an iSeries host.
     * 
     * @return upon successful completion the method will return true.
     * @throws Exception upon failure the implementation will throw an Exception.
     */
    private boolean changeComponentIseries(String compPath, String newEntSvrPath) 
                        throws Exception 
    {
        
    	int lNumStages = 0;

        /*
         * Flag to keep track if the rollback failed so that in 
         * the finally block we can determine whether we should
         * cleanup the temp directory.  If the value is kept at
         * false then we know the rollback succeeded and we should
         * cleanup the temp directory since it is unnecessary.
         * 
         * If it is set to true then the rollback failed and the 
         * contents of the temp directory are required for a 
         * rollback (restore) operation.
         */
        boolean rollbackFailFlag = false;
        
        
        if( iSsysLib == null )
        {
            // The library name is the install path without its first character. For example
            // "/E900SYS" gives "E900SYS". It is set only once, so later calls keep the first
            // value.
            iSsysLib = installPath.substring(1);
        }


        // Connect to the server using default credentials for 
        // processing utility commands.
        String[] commandArgs = new String[]{ "localhost",
            "*CURRENT",
        "*CURRENT" };

        long timeoutTime = 0;

        ProcessIseriesCommands cmdProcessor = new ProcessIseriesCommands(commandArgs, null, null, timeoutTime);

        OS400Utils lOSUtils = new OS400Utils("localhost");


        // where the new system save file is extracted.
        String iFSSysPath = tempDir.getAbsolutePath() + File.separatorChar + "SYSTEM";
        // where the new KRNLSPEC save file is extracted.
        String iFSKrnPath = tempDir.getAbsolutePath() + File.separatorChar + "KRNLSPEC";
        // the backup of the current system is placed here.
        String iFSBakPath = tempDir.getAbsolutePath() + File.separatorChar + "_bkp";
        
        // used to store the printqueue, ini and log properties files
        //  so we can get them moved out of the way of the deletion of the install dir
        String iFSIfsPrms = tempDir.getAbsolutePath() + File.separatorChar + "_ifs";
        String iFSPrnQPath = installPath + File.separatorChar + "printqueue";
        String jdelogDir = installPath + File.separatorChar + "CLASSES";
        String iFSLogPropsPath = jdelogDir + File.separatorChar + JdelogPropertiesManager.JDELOG_PROP_FILE_NAME;

        // backed up save files, used for the rollback
        String iFSBakSysPath = iFSBakPath + File.separatorChar + "SYSTEM";
        String iFSBakKsPath = iFSBakPath + File.separatorChar + "KRNLSPEC";


        /* ****************************************************************
         * Save file and library commands.
         *****************************************************************/

        String sysCrtSaveFile = getCrtSaveFileCmd("SYSTEM");
        String krnCrtSaveFile = getCrtSaveFileCmd("KRNLSPEC");
        String sysCpyFrmStmf = getCpyFrmStmfCmd(iFSSysPath, "SYSTEM");
        String krnCpyFrmStmf = getCpyFrmStmfCmd(iFSKrnPath, "KRNLSPEC");
        String bakSysCpyFrmStmf = getCpyFrmStmfCmd(iFSBakSysPath, "SYSTEM");
        String bakKrnCpyFrmStmf = getCpyFrmStmfCmd(iFSBakKsPath, "KRNLSPEC");
        String lDleteLib = getDltLibCmd(iSsysLib);
        String rbackRestoreSysLib = getRstRlbkSysLibCmd("SYSTEM");
        String rbackRestoreKrn = getRstRlbkCmd("KRNLSPEC");

        /* ****************************************************************
         * Directory commands
         *****************************************************************/

        String mkInstallPath = getMkDirCmd(installPath);
        String mkDirIfsIfsPrms = getMkDirCmd(iFSIfsPrms);
        String mkBakPath = getMkDirCmd(iFSBakPath);
        String mkDirIfsIni = getMkDirCmd(iFSIfsPrms + File.separatorChar + "INI");
        String mkDirIfsPrint = getMkDirCmd(iFSIfsPrms + File.separatorChar + "printqueue");
        String mkDirIfsLogProps = getMkDirCmd(iFSIfsPrms + File.separatorChar + "logProps");
        String mkConfigDir = getMkDirCmd(configDir);
        String mkPrnQPath = getMkDirCmd(iFSPrnQPath);

        /* ****************************************************************
         * Backup Commands
         *****************************************************************/

        // back up the system library
        String saveSavfStmfCmd = getSavLibCmd(iSsysLib);

        // back up the install path
        String saveStmfCmd = getSavCmd(installPath);

        String cpyStmfCmdSavfAs400 = getCpyToStmfCmd("SYSTEM", iFSBakPath + File.separatorChar + "SYSTEM");
        String cpyStmfCmdSavfKrnl = getCpyToStmfCmd("KRNLSPEC", iFSBakPath + File.separatorChar + "KRNLSPEC");

        // move the printqueue, config and log properties out of the install path
        String rstrInProps = getMovCmd(iFSPrnQPath, iFSIfsPrms + File.separatorChar + "printqueue");
        String rstrInit = getMovCmd(configDir, iFSIfsPrms + File.separatorChar + "INI");
        String backupLogProps = getMovFileCmd(iFSLogPropsPath, iFSIfsPrms + File.separatorChar + "logProps");

        /* ****************************************************************
         * Restore Commands
         *****************************************************************/

        // move the printqueue, config and log properties back into place
        String movPrnQRstr = getMovCmd(iFSIfsPrms + File.separatorChar + "printqueue", iFSPrnQPath);
        String rstrConfigCopy = getMovCmd(iFSIfsPrms + File.separatorChar + "INI", configDir);
        String rbacklogcopy = getMovFileCmd(iFSIfsPrms + File.separatorChar + "logProps" + File.separatorChar + JdelogPropertiesManager.JDELOG_PROP_FILE_NAME,
                                            jdelogDir);

        String chOwnCmd = getChgOwnCmd(installPath, "ONEWORLD");
        String chOwnPrnQ = getChgOwnCmd(iFSPrnQPath, "ONEWORLD");
        String chOwnConfig = getChgOwnCmd(configDir, "ONEWORLD");

        String chBuildVerDtaAra = getChgDtaAraBldVerCmd(iSsysLib, iSsysLib, "721", "10");

        // build the subsystem name from the system library name, at most 10 characters
        String sbsPrefix = "JDE";
        // The subsystem name is "JDE" plus the part of the system library before "SYS" plus the
        // part after it. For example "E900SYS" gives "JDEE900". With no "SYS", the first five and
        // last three characters are used: "ABCDEFGH" gives "JDEABCDEFGH", cut to "JDEABCDEFG"
        // below. That branch needs a library name of at least five characters, or substring
        // throws.
        int sysIndex = iSsysLib.indexOf("SYS");
        String sbsName;
        if( sysIndex == -1 )
        {
            String sbsHead = sbsPrefix + iSsysLib.substring(0, 5);
            sbsName = sbsHead + iSsysLib.substring(iSsysLib.length() - 3, iSsysLib.length());
        }
        else
        {
            String sbsHead = sbsPrefix + iSsysLib.substring(0, sysIndex);
            sbsName = sbsHead + iSsysLib.substring(sysIndex + 3, iSsysLib.length());
        }
        // Subsystem description names are kept to at most 10 characters.
        if( sbsName.length() > 10 )
        {
            sbsName = sbsName.substring(0, 10);
        }

        String lOnbSbs = getCrtOwSbsCmd(sbsName, iSsysLib);

        // Every command must build. If one is null, nothing is run and the exception at the end of
        // the method is thrown.
        if( sysCrtSaveFile != null && krnCrtSaveFile != null && sysCpyFrmStmf != null && krnCpyFrmStmf != null
                && lDleteLib != null && mkInstallPath != null && saveSavfStmfCmd != null && saveStmfCmd != null && mkBakPath != null
                && cpyStmfCmdSavfAs400 != null && cpyStmfCmdSavfKrnl != null && mkDirIfsIfsPrms != null && rstrInProps != null
                && rstrInit != null && movPrnQRstr != null && rstrConfigCopy != null && chOwnCmd != null && mkDirIfsIni != null
                && mkDirIfsPrint != null && mkConfigDir != null && iFSBakSysPath != null && iFSBakKsPath != null && bakSysCpyFrmStmf != null
                && bakKrnCpyFrmStmf != null && rbackRestoreKrn != null && rbackRestoreSysLib != null && mkPrnQPath != null
                && lOnbSbs != null && chBuildVerDtaAra != null )
        {
            logger.log(Level.INFO, "Beginning to backup the iSeries Enterprise Server system code.");

            // The order matters. Save files and folders are made first. Then the log properties,
            // printqueue and INI files are moved out of the install path before SAVLIB and SAV
            // save it, and the saves are copied into the _bkp folder.
            String[] cmdCollectionOjbect = new String[] { sysCrtSaveFile, krnCrtSaveFile, mkDirIfsIfsPrms, mkDirIfsPrint, mkDirIfsLogProps, backupLogProps, rstrInProps, 
                                                          mkDirIfsIni, rstrInit, saveSavfStmfCmd, saveStmfCmd, cpyStmfCmdSavfAs400, cpyStmfCmdSavfKrnl };

            // remove all files from temp dir, clean out previous backups
            File[] fileList = tempDir.listFiles();

            for(int i = 0; i < fileList.length; i++) 
            {
                E1AgentUtils.recursiveDelete(fileList[i]);
            }

            try
            {
                cmdProcessor.setCommandString( mkBakPath );
                cmdProcessor.spawnChildProcess();

                for( int i = 0; i < cmdCollectionOjbect.length; i++ )
                {
                    int printQObjects = 1;
                    int jdelogLog = 1;

                    // These checks run again on every pass because the move commands in the list
                    // empty the source paths.
                    if( lOSUtils.objectExists( iFSPrnQPath ) )
                    {
                        File[] lObjects = new File( iFSPrnQPath ).listFiles();

                        if(( lObjects != null) && (lObjects.length > 0))
                        {
                            printQObjects = 0;
                        }
                    }

                    if( lOSUtils.objectExists(iFSLogPropsPath) )
                    {
                        jdelogLog = 0;
                    }

                    // the printqueue and log properties steps only run when there is something to back up
                    if( (!cmdCollectionOjbect[i].equals(mkDirIfsPrint) && !cmdCollectionOjbect[i].equals(rstrInProps) || printQObjects == 0)
                            && (!cmdCollectionOjbect[i].equals(mkDirIfsLogProps) && !cmdCollectionOjbect[i].equals(backupLogProps) || jdelogLog == 0) )
                    {
                        cmdProcessor.setCommandString(cmdCollectionOjbect[i]);
                        cmdProcessor.spawnChildProcess();
                    }
                }
            }
            catch ( Exception e )
            {
                logger.log(Level.WARNING, "Backup of existing system failed: " + componentName );
                throw new Exception( "Backup of existing system failed. State of component '" + componentName + 
                                     "' is unchanged." + "Reason: " + e.getMessage() );
            }

            String[] rfsObjectForAS400 = new String[]{ lDleteLib, sysCrtSaveFile, sysCpyFrmStmf };

            String[] rfsKrn = new String[]{ krnCrtSaveFile, krnCpyFrmStmf, mkInstallPath, chOwnCmd };

            String[] rfsPrms = new String[]{ mkPrnQPath, movPrnQRstr, rbacklogcopy, chOwnPrnQ, mkConfigDir, rstrConfigCopy, chOwnConfig };

            String[] rbackSystem = new String[]{ krnCrtSaveFile, sysCrtSaveFile, bakSysCpyFrmStmf, bakKrnCpyFrmStmf, mkInstallPath, chOwnCmd,
                                                 rbackRestoreKrn, rbackRestoreSysLib };

            String[] rbackPrms = new String[]{ movPrnQRstr, chOwnPrnQ, rstrConfigCopy, chOwnConfig };

            String[] rbackSysLib = new String[]{ sysCrtSaveFile, bakSysCpyFrmStmf, rbackRestoreSysLib };

            ProcessIseriesCommands cmdRestore = new ProcessIseriesCommands(commandArgs, null, null, timeoutTime);

            logger.log(Level.INFO, "Beginning to replace the iSeries Enterprise Server system.");

            // number of the step reached, used by the rollback
            int rProgress = 1;

            try
            {
                // The new component is extracted into tempDir. Its manifest names the library the
                // SYSTEM save file was saved from. RSTLIB and RST need that name to put the
                // objects into iSsysLib.
                extractComponent(compPath, tempDir.getAbsolutePath(), true);

                Object savedSystem = E1AgentUtils.extractXMLValue(tempDir.getAbsolutePath() + File.separatorChar + "scf-manifest.xml",
                                                                  "/scf-manifest/@saved_system", "java.lang.String", null);
                if( savedSystem == null )
                {
                    String errorMsg = "Unable to retrieve the name of the saved system from the scf-manifest.xml file.  Cannot continue.";
                    logger.log(Level.WARNING, errorMsg);
                    throw new Exception(errorMsg);
                }
                iSsavSysLib = (String) savedSystem;
                rProgress++;

                for( int i = 0; i < rfsObjectForAS400.length; i++ )
                {
                    cmdRestore.setCommandString(rfsObjectForAS400[i]);
                    cmdRestore.spawnChildProcess();
                    rProgress++;
                }

                // getRstSysLibCmd reads iSsavSysLib, so it is built here, after the manifest has
                // been read, and not with the other commands above.
                cmdRestore.setCommandString(getRstSysLibCmd("SYSTEM"));
                cmdRestore.spawnChildProcess();

                // create the subsystem only when it does not exist yet
                if( !lOSUtils.objectExists("/QSYS.LIB/" + iSsysLib + ".LIB/" + sbsName + ".SBSD") )
                {
                    cmdRestore.setLibrarys(new String[]{ iSsysLib });
                    cmdRestore.setCommandString(lOnbSbs);
                    cmdRestore.spawnChildProcess();
                }
                cmdRestore.setLibrarys(null);

                cmdRestore.setCommandString(chBuildVerDtaAra);
                cmdRestore.spawnChildProcess();
                rProgress++;

                // The install directory is deleted before the kernel files are restored into a
                // fresh directory owned by ONEWORLD.
                lOSUtils.deleteIFSDir(installPath);
                rProgress++;

                for( int i = 0; i < rfsKrn.length; i++ )
                {
                    cmdRestore.setCommandString(rfsKrn[i]);
                    cmdRestore.spawnChildProcess();
                    rProgress++;
                }

                // getRstCmd also uses iSsavSysLib, so it is built only after the manifest has been
                // read.
                cmdRestore.setCommandString(getRstCmd("KRNLSPEC"));
                cmdRestore.spawnChildProcess();
                rProgress++;

                for( int i = 0; i < rfsPrms.length; i++ )
                {
                    // The printqueue folder and its move run only if a printqueue backup was made.
                    // Otherwise the step is counted and skipped.
                    if( !rfsPrms[i].equals(mkPrnQPath) && !rfsPrms[i].equals(movPrnQRstr)
                            || lOSUtils.objectExists(iFSIfsPrms + File.separatorChar + "printqueue") )
                    {
                        // CHGOWN on a printqueue path that does not exist would fail, so the step
                        // is counted and skipped.
                        if( rfsPrms[i].equals(chOwnPrnQ) && !lOSUtils.objectExists(iFSPrnQPath) )
                        {
                            rProgress++;
                        }
                        else
                        {
                            // The config folder is removed first so that MKDIR does not fail and
                            // the moved INI files replace the old ones.
                            if( rfsPrms[i].equals(mkConfigDir) && lOSUtils.objectExists(configDir) )
                            {
                                lOSUtils.deleteIFSDir(configDir);
                            }

                            // The log properties file is moved back only if it was backed up, and
                            // the copy in CLASSES is deleted first so the MOV does not clash.
                            if( rfsPrms[i].equals(rbacklogcopy) )
                            {
                                if( !lOSUtils.objectExists(iFSIfsPrms + File.separatorChar + "logProps" + File.separatorChar
                                                           + JdelogPropertiesManager.JDELOG_PROP_FILE_NAME) )
                                {
                                    continue;
                                }
                                if( lOSUtils.objectExists(iFSLogPropsPath) )
                                {
                                    lOSUtils.deleteIFSFile(iFSLogPropsPath);
                                }
                            }

                            cmdRestore.setCommandString(rfsPrms[i]);
                            cmdRestore.spawnChildProcess();
                            rProgress++;
                        }
                    }
                    else
                    {
                        rProgress++;
                    }
                }

                // The version test uses the version from before the change. version is then read
                // again from the PTF member of the new library.
                if( isPreScfEnterpriseServer(version) )
                {
                    createParIseries(iFSBakPath, newEntSvrPath);
                }

                version = readEnterpriseServerFile("/QSYS.LIB/" + iSsysLib + ".LIB/LOG.FILE/PTF.MBR", true);

                return true;
            }
            catch( Exception e )
            {
                // The rollback gets the step reached and the backed up save files. It returns
                // false when it cannot restore the previous system.
                if( !rollbackChangeIseries(rbackSystem, rbackPrms, rbackSysLib, iFSIfsPrms, rProgress, e.getMessage()) )
                {
                    // This flag keeps the temp directory, which holds the backup needed for a
                    // manual restore.
                    rollbackFailFlag = true;

                    // A par file is built from the backup unless rProgress is 18. See the step
                    // count above.
                    if( rProgress != 18 )
                    {
                        createParIseries(iFSBakPath, newEntSvrPath);
                    }

                    String errorMsg = "Change and Rollback FAILED! Restore instance '" + instanceName + 
                                      "', component available in directory: " + E1Agent.getAgent().getComponentsDir().getAbsolutePath();
                    logger.log(Level.WARNING, errorMsg);
                    throw new Exception(errorMsg);
                }

                String errorMsg = "Change FAILED - Rollback SUCCESS! Instance '" + instanceName + 
                                  "' restored to state prior to change execution.";
                logger.log(Level.INFO, errorMsg);
                throw new Exception(errorMsg);
            }
            finally
            {
                if( cmdRestore != null )
                {
                    cmdRestore.cleanUp();
                }

                if( cmdProcessor != null )
                {
                    cmdProcessor.cleanUp();
                }
                
                if ( lOSUtils != null )
                {
                    lOSUtils.cleanUp();
                }

                // After a success or a successful rollback the temp contents are no longer needed.
                if( rollbackFailFlag == false )
                {
                    File[] tempFileList = tempDir.listFiles();

                    for(int i = 0; i < tempFileList.length; i++) 
                    {
                        E1AgentUtils.recursiveDelete(tempFileList[i]);
                    }
                }
            }
        }

        // This is reached only when a command string could not be built.
        logger.log(Level.WARNING, "Constructing the command strings failed. Component cannot be changed.");
        throw new Exception("Commands cannot be constructed to complete the change component request.");
    }

    /**
     * Builds CRTSAVF for a save file in QTEMP, the job's temporary library.
     */
    private String getCrtSaveFileCmd(String saveFile)
    {
        if( "QTEMP" != null )
        {
            return "CRTSAVF FILE(QTEMP/" + saveFile + ")";
        }
        return null;
    }

    private String getCpyFrmStmfCmd(String fromStmf, String saveFile)
    {
        if( iSsysLib != null && "QTEMP" != null )
        {
            // CVTDTA(*NONE) copies the stream file as binary, so the save file stays valid.
            return "CPYFRMSTMF FROMSTMF('" + fromStmf + "') TOMBR('/QSYS.LIB/" + "QTEMP" + ".LIB/" + saveFile
                   + ".FILE') MBROPT(*REPLACE) CVTDTA(*NONE)";
        }
        return null;
    }

    private String getDltLibCmd(String library)
    {
        if( library != null )
        {
            return "DLTLIB LIB(" + library + ")";
        }
        return null;
    }

    private String getRstSysLibCmd(String saveFile)
    {
        if( iSsysLib != null && "QTEMP" != null )
        {
            // Restores objects saved from the library named in the manifest into iSsysLib.
            return "RSTLIB SAVLIB(" + iSsavSysLib + ") DEV(*SAVF) SAVF(" + "QTEMP" + "/" + saveFile
                   + ") MBROPT(*ALL) ALWOBJDIF(*ALL) RSTLIB(" + iSsysLib + ")";
        }
        return null;
    }

    private String getRstRlbkSysLibCmd(String saveFile)
    {
        if( iSsysLib != null && "QTEMP" != null )
        {
            // The rollback form restores the backup, which was saved from iSsysLib itself.
            return "RSTLIB SAVLIB(" + iSsysLib + ") DEV(*SAVF) SAVF(" + "QTEMP" + "/" + saveFile
                   + ") MBROPT(*ALL) ALWOBJDIF(*ALL) RSTLIB(" + iSsysLib + ")";
        }
        return null;
    }

    private String getRstCmd(String saveFile)
    {
        if( iSsysLib != null && "QTEMP" != null )
        {
            // Restores the saved directory tree from the KRNLSPEC save file, renamed from
            // /iSsavSysLib to /iSsysLib.
            return "RST DEV('/QSYS.LIB/QTEMP.LIB/" + saveFile + ".FILE') OBJ(('/" + iSsavSysLib + "' *INCLUDE '/"
                   + iSsysLib + "')) ALWOBJDIF(*ALL)";
        }
        return null;
    }

    private String getRstRlbkCmd(String saveFile)
    {
        if( iSsysLib != null && "QTEMP" != null )
        {
            return "RST DEV('/QSYS.LIB/QTEMP.LIB/" + saveFile + ".FILE') OBJ(('/" + iSsysLib + "' *INCLUDE '/"
                   + iSsysLib + "')) ALWOBJDIF(*ALL)";
        }
        return null;
    }

    private String getMkDirCmd(String dir)
    {
        return "MKDIR DIR('" + dir + "')";
    }

    private String getSavLibCmd(String library)
    {
        if( "SYSTEM" != null && "QTEMP" != null )
        {
            // Always saves into QTEMP/SYSTEM, compressed, no matter which library is passed.
            return "SAVLIB LIB(" + library + ") DEV(*SAVF) SAVF(" + "QTEMP" + "/" + "SYSTEM" + ") DTACPR(*YES)";
        }
        return null;
    }

    private String getSavCmd(String path)
    {
        if( "KRNLSPEC" != null && "QTEMP" != null )
        {
            // Always saves into the KRNLSPEC save file in QTEMP.
            return "SAV DEV('/QSYS.LIB/QTEMP.LIB/KRNLSPEC.FILE') OBJ(('" + path + "'))";
        }
        return null;
    }

    private String getCpyToStmfCmd(String saveFile, String toStmf)
    {
        if( "QTEMP" != null )
        {
            return "CPYTOSTMF FROMMBR('/qsys.lib/QTEMP.LIB/" + saveFile + ".FILE') TOSTMF('" + toStmf + "')";
        }
        return null;
    }

    private String getMovCmd(String fromDir, String toDir)
    {
        // Moves the contents of the folder, not the folder itself.
        return "MOV OBJ('" + fromDir + "/*') TODIR('" + toDir + "')";
    }

    private String getMovFileCmd(String file, String toDir)
    {
        return "MOV OBJ('" + file + "') TODIR('" + toDir + "')";
    }

    private String getChgOwnCmd(String object, String newOwner)
    {
        if( object != null && newOwner != null )
        {
            return "CHGOWN OBJ('" + object + "') NEWOWN(" + newOwner + ") RVKOLDAUT(*NO)";
        }
        return null;
    }

    /**
     * The special authorities are joined with single spaces. An empty array gives SPCAUT(null).
     */
    private String getCrtUsrPrfCmd(String userProfile, String password, String userClass, String text, String[] specialAuthorities)
    {
        if( userProfile != null && password != null && userClass != null && text != null && specialAuthorities != null )
        {
            String authorities = null;
            for( int i = 0; i < specialAuthorities.length; i++ )
            {
                if( i == 0 )
                {
                    authorities = specialAuthorities[i];
                }
                else
                {
                    authorities = authorities + " " + specialAuthorities[i];
                }
            }
            return "CRTUSRPRF  USRPRF(" + userProfile + ") PASSWORD(" + password + ") USRCLS(" + userClass + ") TEXT("
                   + text + ") SPCAUT(" + authorities + ")";
        }
        return null;
    }

    /**
     * The libraries are joined with single spaces. An empty array gives INLLIBL(null).
     */
    private String getCrtJobDCmd(String jobDescription, String[] libraries)
    {
        if( jobDescription != null && libraries != null )
        {
            String libraryList = null;
            for( int i = 0; i < libraries.length; i++ )
            {
                if( i == 0 )
                {
                    libraryList = libraries[i];
                }
                else
                {
                    libraryList = libraryList + " " + libraries[i];
                }
            }
            return "CRTJOBD JOBD(" + jobDescription + ") INLLIBL(" + libraryList + ") JOBMSGQFL(*WRAP)";
        }
        return null;
    }

    private String getGrtObjAutPgmCmd(String program)
    {
        if( program == null )
        {
            return null;
        }
        return "GRTOBJAUT OBJ(" + program + ") OBJTYPE(*PGM) USER(*PUBLIC) AUT(*USE)";
    }

    private String getChgDtaAraBldVerCmd(String library, String value, String start, String length)
    {
        if( library != null && value != null )
        {
            // Writes value at the given start and length of the BUILD_VER data area in library.
            return "CHGDTAARA DTAARA(" + library + "/BUILD_VER (" + start + " " + length + ")) VALUE('" + value + "')";
        }
        return null;
    }

    private String getCrtOwSbsCmd(String subsystem, String sysLib)
    {
        if( subsystem != null && sysLib != null )
        {
            return "CRTOWSBS SUBSYSTEM(" + subsystem + ") SYSLIB(" + sysLib + ")";
        }
        return null;
    }

    private String getGrtObjAutUsrPrfCmd(String userProfile)
    {
        if( userProfile == null )
        {
            return null;
        }
        return "GRTOBJAUT OBJ(" + userProfile + ") OBJTYPE(*USRPRF) USER(*PUBLIC) AUT(*USE)";
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    // true for versions that predate SCF deployment
    private boolean isPreScfEnterpriseServer(String serverVersion)
    {
        if( serverVersion.indexOf("SP1") == -1 && serverVersion.indexOf("SP2") == -1 && serverVersion.indexOf("8.93") == -1
                && serverVersion.indexOf("8.94") == -1 && serverVersion.indexOf("8.95") == -1 && serverVersion.indexOf("8.96") == -1 )
        {
            return false;
        }
        return true;
    }

    /**
     * Builds the current date text with spaces replaced by underscores and colons by dots, so it
     * can be used in a file name.
     */
    private String getFormattedDate()
    {
        return new Date().toString().replaceAll(" ", "_").replaceAll(":", ".");
    }
}
