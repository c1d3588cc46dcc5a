package com.brivoza.mgmt.targets.entserver;

import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.agent.E1AgentUtils.CommandLineReader;
import com.brivoza.mgmt.agent.Server;
import com.brivoza.mgmt.targets.ManagedTarget;
import com.brivoza.mgmt.targets.log.JdelogPropertiesManager;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import oracle.xml.parser.v2.XMLElement;

import org.apache.commons.modeler.FieldInfo;
import org.apache.commons.modeler.ManagedBean;

public class EnterpriseServer extends ManagedTarget
{

    private String version; // the version of Enterprise server

    private String componentName; // the name of the component to unzip

    private boolean newInstall; // a flag to determine if this instance is a
                                // new install

    private String iSsysLib = null;

    private String platform = E1Agent.getAgent().getPlatform();
    protected JdelogPropertiesManager jdelogPropertiesManager = null;
         
        /* (non-Javadoc)
         * @see com.brivoza.mgmt.targets.ManagedTarget#performDefaultConfig(java.lang.String)
         */
        public void performDefaultConfig(
            String targetInstanceName)
        {
            ManagedBean registryBean;
            
            // Existing servers older than the Server Manager release keep their configuration; new
            // installs are always configured.
            if (!newInstall && isPreScfEnterpriseServer(version))
            {
                logger.info("The Enterprise server '"+instanceName+"' has a version prior to Server Manager (8.97). It will not be default configured.");
                
                return;
            }
            
            // On Unix a server marked "existingServer" is only left alone when a template name is
            // passed in; with a null template it is still configured.
            if (platform.equals("unix") && 
                "true".equals(retrievePersistedProperty("existingServer")) &&
                targetInstanceName != null)
            {
                logger.info("The Enterprise server '"+instanceName+"' was not installed using Server Manager. It will not be default configured.");
                
                return;
            }
            
            super.performDefaultConfig(targetInstanceName);

            //always set the jdeHome in the MANAGEMENT section, and make sure the instance name gets set.
            try 
            {
                // Takes the first matching bean; if none is registered, next() throws and only the
                // warning below is logged.
                ObjectName mgmtMBean = (ObjectName) mBeanServer.queryNames(
                        ObjectName.getInstance("jde:instanceName=" + instanceName + ",metricName=entserver_mgmt,*"), null).iterator().next();
                mBeanServer.setAttribute(mgmtMBean, new Attribute("jdeHome", E1Agent.getAgent().getJdeHome()));
                mBeanServer.setAttribute(mgmtMBean, new Attribute("instanceName", instanceName));
                
                //set the maximum kernel ranges in the JDENET section to 34
                mgmtMBean = (ObjectName) mBeanServer.queryNames(
                        ObjectName.getInstance("jde:instanceName=" + instanceName + ",metricName=entserver_jdenet,*"), null).iterator().next();
                // The value is written as the string "34", not a number.
                mBeanServer.setAttribute(mgmtMBean, new Attribute("maxKernelRanges", "34"));
            }
            catch (Exception e)
            {
                logger.log(Level.WARNING, "Unable to configure the [MANAGEMENT] section of the JDE.INI; "+
                    " the embedded management agent within this enterprise server will be unavailable.", e);
            }

            /*
             * At this point we want to use the management server to configure
             * the new instance based on some sort of a template. If the
             * management server is available, let's get the template that this
             * environment belongs to in case that is defined.
             */

            MBeanServerConnection managementServerConnection = E1Agent.getAgent()
                    .getManagementServerConnection();

            // Group cloning only runs when a management console is reachable and a template
            // instance name is given; otherwise the instance keeps the defaults set above.
            if (managementServerConnection != null && targetInstanceName != null
                    && targetInstanceName.length() > 0)
            {

                /**
                 * Determine the name of the server group that this target
                 * belongs to. This identifies the config groups that we will
                 * need to query from the management console to configure the
                 * new instance.
                 */
                String serverGroup = "default";
                // If the owning group cannot be found, "default" is used as the template group.
                try
                {
                    //all targets can be part of server groups.
                    serverGroup = (String)managementServerConnection.invoke((ObjectName)managementServerConnection.queryNames(
                            ObjectName.getInstance("jde:instanceName=home,metricName=server_group_manager,*"), null).iterator().next(),
                            "getOwningServerGroup", new Object[] { getInstanceName() }, new String[] { "java.lang.String" });
                }
                catch (Throwable e)
                {
                    logger.log(Level.WARNING,"Unable to determine the server group the instance '"+getInstanceName()+"' "+
                        "belongs to.  Using the default server group as the template.", e);
                }

                logger.log(Level.INFO, "Cloning the configuration of '" + instanceName
                    + "' using the server group '" + serverGroup + "' as the configuration template.");

                String[] beanNames = getRegistry().findManagedBeans(targetType);

                Object temp = null;

                for (int i = 0; i < beanNames.length; i++)
                {
                    if (beanNames[i] == null)
                    {
                        continue;
                    }

                    registryBean = getRegistry().findManagedBean(beanNames[i]);
                    if (registryBean != null)
                    {
                        // build a query for the object name in the instance,
                        // group and targetType from the console.
                        ObjectInstance consoleValue = null;

                        try
                        {
                            Hashtable keyProperties = new Hashtable();
                            keyProperties.put("instanceName", targetInstanceName);
                            keyProperties.put("targetType", objectName
                                    .getKeyProperty("targetType"));
                            keyProperties.put("metricType", "config");
                            keyProperties.put("metricName", beanNames[i]);

                            if (registryBean != null)
                            {
                                for (Iterator iterField = registryBean.getFields().iterator(); iterField
                                        .hasNext();)
                                {
                                    FieldInfo info = (FieldInfo) iterField.next();
                                    // Only the first non-empty metricGroup field is added; beans
                                    // without one are queried without that key.
                                    if ("metricGroup".equals(info.getName())
                                            && info.getValue().toString().length() > 0)
                                    {
                                        keyProperties.put("metricGroup", info.getValue());
                                        break;
                                    }
                                }
                            }
                              
                            //Add the server group name as the groupName key property
                            keyProperties.put("groupName", ObjectName.quote(serverGroup));

                            consoleValue = managementServerConnection.getObjectInstance(new ObjectName(
                                    "jde", keyProperties));
                        }
                        catch (Exception e)
                        {
                            /**
                             * This is not necessarily an error situation ...
                             * certain features and metrics will not be enabled
                             * in certain versions. Log it and keep going.
                             */
                            logger.log(Level.FINER, "The management console does not have " +
                            "configuration metric '"+registryBean.getName()+"'." +
                            ", ignoring.");
                            // A console without this metric is expected on some versions, so the
                            // bean is skipped rather than treated as a failure.
                            continue;
                        }

                        if (registryBean != null && registryBean.getAttributes() != null)
                        {
                            // A bean with no name cannot be looked up locally, and a bean marked
                            // serverGroupConfigIgnore is never copied from the group.
                            if (registryBean.getName() == null || 
                                "true".equals(E1AgentUtils.getField(registryBean.getFields(), "serverGroupConfigIgnore")))
                            {
                                continue;
                            }
                            
                            logger.log(Level.FINER, "Configuring the metric '"
                                + registryBean.getName() + "' for instance '" + instanceName
                                + "' using the management console as a reference.");
       
                            for (int j = 0; j < registryBean.getAttributes().length; j++)
                            {
                                // Skipped attributes: null entries, the modeler's own type
                                // attribute, read-only ones, "tnsnames", and any marked
                                // serverGroupConfigIgnore="true".
                                if (registryBean.getAttributes()[j] == null || 
                                    "modelerType".equals(registryBean.getAttributes()[j].getName()) ||
                                    !registryBean.getAttributes()[j].isWriteable() ||
                                    "tnsnames".equals(registryBean.getAttributes()[j].getName()) ||
                                    "true".equals(E1AgentUtils.getField(registryBean.getAttributes()[j].getFields(), "serverGroupConfigIgnore")))
                                {
                                    continue;
                                }
                                
                                Object consoleAttribute = null;
                                
                                try
                                {
                                    //attempt to get this attribute from the management console.
                                    consoleAttribute = managementServerConnection.getAttribute(
                                            consoleValue.getObjectName(), registryBean.getAttributes()[j].getName());
   
                                    if (consoleAttribute != null)
                                    {
                                        //create the object name of this instance's mbean.
                                        Hashtable keyProps = consoleValue.getObjectName().getKeyPropertyList();
                                        keyProps.put("instanceName", instanceName);
                                        keyProps.put("metricName", registryBean.getName());
                                        keyProps.put("targetType", targetType);
                                        // groupName is dropped because the local instance's bean
                                        // is keyed by instance, metric and target type only; left
                                        // in, the name would not match any local bean.
                                        keyProps.remove("groupName");
                                        
                                        //get the value that is not configured on group on the local instance.
                                        temp = mBeanServer.getAttribute(
                                                new ObjectName("jde", keyProps), registryBean.getAttributes()[j].getName());
                                        
                                        //if it isn't configured, use the one from the console.
                                        if (temp == null || "".equals(temp))
                                        {
                                            logger.log(Level.FINER, "Configuring the metric '"
                                                + registryBean.getName() + "', attribute '"
                                                + registryBean.getAttributes()[j].getName()
                                                + "', for instance '" + instanceName
                                                + "' using the management console's value of '"
                                                + consoleAttribute.toString() + "'.");
        
                                            mBeanServer.setAttribute(new ObjectName("jde", keyProps), 
                                                    new Attribute(registryBean.getAttributes()[j].getName(),
                                                    consoleAttribute));
                                        }
                                    }
                                }
                                catch (InstanceNotFoundException e)
                                {
                                    //ignore. The console instance is probably not configured with this metric yet.
                                }
                                //ignore, this attribute is not implemented on this console instance
                                catch (AttributeNotFoundException e) { }
                                catch (Exception e)
                                {
                                    logger.log(Level.WARNING, "Failed to configure the metric '"
                                        + registryBean.getName() + "', attribute '"
                                        + registryBean.getAttributes()[j].getName()
                                        + "', for instance '" + instanceName
                                        + "' using the management console's value of '"
                                        + ((consoleAttribute != null)?consoleAttribute.toString():"null") +
                                            "'." +
                                            "  The current value for the configuration metric will not be changed.", e);
                                }
                            }
                        }
                    }
                }
            }

            logger.log(Level.FINE, "Configuring the workflow settings.");

            //default values for the workflow settings.
            try
            {
                //get the bean that contains the value
                ObjectName workflowMBean = (ObjectName) mBeanServer.queryNames(
                        ObjectName.getInstance("jde:instanceName=" + instanceName
                                + ",metricName=entserver_workflow,*"), null).iterator().next();

                //get the instance of the database settings                                                                               
                ObjectName dbSystemSettingsMBean = (ObjectName) mBeanServer.queryNames(
                    ObjectName.getInstance("jde:instanceName=" + instanceName
                            + ",metricName=entserver_db_system_settings,*"), null).iterator().next();

                // Pairs are read two at a time: even index is the workflow attribute, the next odd
                // index is the db system settings attribute it is copied from. Both
                // "wrienvironment" and "wrirole" take "default_env". The array length must stay
                // even or mappings[i+1] runs past the end.
                String[] mappings = {"wriuser", "default_user",
                                     "wripassword", "default_pwd",
                                     "wrienvironment", "default_env",
                                     "wrirole", "default_env"};

                // Step of 2 walks the pairs; with 8 entries i takes 0, 2, 4, 6.
                for (int i = 0; i < mappings.length; i = i + 2)
                {
                    try 
                    { 
                        Object temp  = mBeanServer.getAttribute(workflowMBean, mappings[i]);
                        //if there isn't a value, configure it.
                        if (temp == null || temp.toString().length() == 0)
                        {
                            logger.log(Level.FINE, "Configuring the workflow attribute '"
                                + mappings[i]);

                            mBeanServer.setAttribute(workflowMBean,
                                    new Attribute(mappings[i],
                                            mBeanServer.getAttribute(dbSystemSettingsMBean, mappings[i+1])));
                        }
                    }
                    catch (Throwable e)
                    {
                        //attribute is not configurable, ignore.
                    }
                }
            } 
            catch (Throwable e)
            {
                // the entserver_workflow mbean didn't register for some
                // reason for
                // this instance of the enterprise server.
                logger.log(Level.WARNING, "Unable to configure the workflow settings.  Workflow " +
                			"configuration may be incomplete.", e);
            }

            /**
             * Configure the JDE_CG section on Windows by substituting the
             * DevStudio directories into the libs and makedir values.
             */
            if (platform.equals("windows"))
            {
                try 
                {
                    //get the bean that contains the value
                    ObjectName jdeCgMBean = (ObjectName) mBeanServer.queryNames(
                            ObjectName.getInstance("jde:instanceName=" + instanceName
                                    + ",metricName=entserver_jde_cg,*"), null).iterator().next();
                     
                    String devStudioDir = getDevStudioDir();
                    String devStudioSetupDir = getDevStudioSetupDir();
                     
                    //now, update the libs and makedir parameters.
                    String libs = mBeanServer.getAttribute(jdeCgMBean, "libs").toString();
                    // replaceAll treats '$' and '\' in the replacement as group references and
                    // escapes, so the directory is escaped first; a Windows path with backslashes
                    // would otherwise be mangled or throw.
                    libs = libs.replaceAll("\\$\\{DEVSTUDIO_DIR\\}", escapeForRegexReplacement(devStudioDir));
                    
                    mBeanServer.setAttribute(jdeCgMBean, new Attribute("libs", libs));
                    
                    String makedir = mBeanServer.getAttribute(jdeCgMBean, "makedir").toString();
                    // DEVSTUDIO_SETUP is replaced before DEVSTUDIO_DIR; the two patterns are
                    // distinct literals, so the order only matters if a substituted directory
                    // itself contains one of the placeholders.
                    makedir = makedir.replaceAll("\\$\\{DEVSTUDIO_SETUP\\}", escapeForRegexReplacement(devStudioSetupDir));
                    makedir = makedir.replaceAll("\\$\\{DEVSTUDIO_DIR\\}", escapeForRegexReplacement(devStudioDir));
   
                    mBeanServer.setAttribute(jdeCgMBean, new Attribute("makedir", makedir));
                }
                catch (Exception ee)
                {
                    logger.log(Level.WARNING, "Unable to configure the [JDE_CG] section of the " +
                    		"JDE.INI", ee);
                }
            }   
            
            /*
             * Set the default value for the lobflag based on the database type.
             */
            try
            {
                //query the management console to determine the database type.
                MBeanServerConnection server = managementServerConnection;
                
                ObjectName instance = (ObjectName)server.queryNames(ObjectName.getInstance(
                        "jde:instanceName=home,targetType=mgmtconsole,metricName=jdbj_bootstrap_datasource," +
                        "metricType=config,*"), null).iterator().next();
                
                final String dbtype = server.getAttribute(instance, "databaseType").toString();
                
                //if the database type is 'S', we want the LOBFLAG set to N.
                if (dbtype.equals("S"))
                {
                    ObjectName dbSystemSettingsMBean = (ObjectName) mBeanServer.queryNames(
                            ObjectName.getInstance("jde:instanceName=" + instanceName
                                    + ",metricName=entserver_db_system_settings,*"), null).iterator().next();
                    
                    mBeanServer.setAttribute(dbSystemSettingsMBean, new Attribute("lobflag", "N"));
                }
            }
            catch (Exception e)
            {
                logger.log(Level.WARNING, "Unable to configure the [DB SYSTEM SETTINGS] section of the " +
                        "JDE.INI", e);
            }
            
            //if we need to, create the log directory.
            File graalLog = new File(installPath, "log");
            
            // A plain file named "log" also triggers mkdir, which then fails and returns false;
            // that result is not checked.
            if (!graalLog.exists() || !graalLog.isDirectory())
            {
                graalLog.mkdir();
            }
        }   
        
        /**
         * Utility method to find a given metric name.
         * 
         * @param metricType
         * @param metricName
         * @return the objectname of the metric.
         * 
         * @throws MalformedObjectNameException
         * @throws InstanceNotFoundException
         */
        protected ObjectName getMetricObjectName(String metricType, String metricName) 
            throws MalformedObjectNameException, InstanceNotFoundException
        {
            // Throws NoSuchElementException, not InstanceNotFoundException, when no bean matches,
            // since next() is called on an empty result.
            return (ObjectName)Server.getServer().getMBeanServer().queryNames(
                new ObjectName("jde:instanceName=" + instanceName + ",targetType=" + targetType + 
                    ",metricName=" + metricName + ",metricType=" + metricType + ",*"), null).iterator().next();
        }

        /**
         * Installs the enterprise server, branching according to platform.
         */
        public boolean install() throws Exception
        {
    
            // check to see if an ES already exists in this place.
            boolean alreadyInstalled = false;
            if (platform.equals("windows"))
            {
                if (validateEsWindows())
                {
                    alreadyInstalled = true;
                    logger.log(Level.INFO, "Skipping installation : "
                            + "Windows Enterprise server exists in location '" + installPath + "'");
                }
            }
            else if (platform.equals("unix"))
            {
                if (validateEsUnix())
                {
                    alreadyInstalled = true;
                    logger.log(Level.INFO, "Skipping installation : "
                            + "Unix Enterprise server exists in location '" + installPath + "'");
                }
            }
            else if (platform.equals("os400"))
            {
                if (validateEsIseries())
                {
                    alreadyInstalled = true;
                    logger.log(Level.INFO, "Skipping installation : "
                            + "iSeries Enterprise server exists in location '" + installPath + "'");
                }
                //persist the need for performDefaultConfig to configure the default system.
                MBeanServer mbs = Server.getServer().getMBeanServer();
                ObjectName on = getMetricObjectName("config", "entserver_install");
                if (logger.isLoggable(Level.FINEST))
                    logger.finest("ObjectName for entserver_install is: " + on.getCanonicalName());
                mbs.setAttribute(on, new Attribute("defaultSystem",iSsysLib));
            }
    
            // An existing server is accepted as is, unless this was flagged as a new install, in
            // which case the location is rejected so nothing is overwritten.
            if (alreadyInstalled)
            {
                if (newInstall)
                {
                    //flag was set which indicates it was trying to be newly installed.
                    //but another installation exists here already.
                    String msg = "Need to re-enter location of install. Enterprise Server already exists: "+installPath;
                    logger.log(Level.WARNING, msg);
                    throw new Exception(msg);
                }
                return true;
            }
    
            /* Record this install in the history document. */
            recordHistoricalEvent("install");
    
            // The Enterprise server create a changeComponent entry within the
            // historical log
            XMLElement changeComponentElement = recordHistoricalEvent("changeComponent");
            changeComponentElement.setAttribute("instanceName", instanceName);
            changeComponentElement.setAttribute("targetType", targetType);
            // An empty oldComponent marks this as a first install rather than an upgrade.
            changeComponentElement.setAttribute("oldComponent", "");
            changeComponentElement.setAttribute("newComponent", componentName);
    
            saveHistoryDocument();
            try
            { // component does not exist at this point. Install it.
                if (platform.equals("windows"))
                {
                    installWindows();
                }
                else if (platform.equals("unix"))
                {
                    installUnix();
                }
                else if (platform.equals("os400"))
                {
                    installIseries();
                }
                
                //set up the jdelog.properties manager for the installed file.
                File jdelogFile = null;
                
                // iSeries keeps jdelog.properties under installPath/classes; other platforms under
                // installPath/system/classes.
                if (("os400").equals(E1Agent.getAgent().getPlatform())){
                    jdelogFile = new File(installPath + File.separatorChar + "classes" + File.separatorChar + JdelogPropertiesManager.JDELOG_PROP_FILE_NAME);
                }
                else{
                    jdelogFile = new File(installPath + File.separatorChar + "system" + File.separatorChar + "classes" + File.separatorChar + JdelogPropertiesManager.JDELOG_PROP_FILE_NAME);
                }
                
                jdelogPropertiesManager = new JdelogPropertiesManager(instanceName, targetType, jdelogFile.getAbsolutePath());                
            }
    
            catch (Exception e)
            {
                logger.log(Level.WARNING, "Unable to install the enterprise server " +
                		"instance '"+instanceName + "'.", e);
                // The exception is rethrown so configureJdeLogProperties only runs after a
                // successful install.
                throw e;
            }
            configureJdeLogProperties();
            return true;
        }
    
        /*
         * Performs the installation of the Enterprise Server component on Windows.
         */
        private void installWindows() throws Exception
        {
            logger.log(Level.INFO, "Beginning install of Windows Enterprise Server.");

            logger.log(Level.FINER, "Extracting component :" + componentName);
            extractComponent(componentName, installPath, false);

            // Windows reads the version from bin32/ptf.log; the Unix path below reads ptf.txt.
            this.version = readEnterpriseServerFile(installPath + File.separatorChar + "system"
                    + File.separatorChar + "bin32" + File.separator + "ptf.log", true);

            // the service prefix is "JDE <instanceName>".
            MBeanServer mbs = Server.getServer().getMBeanServer();
            ObjectName on = getMetricObjectName("config", "entserver_install");
            // For instance "E1A" the service prefix becomes "JDE E1A".
            String servicePrefix = "JDE " + instanceName;

            logger.log(Level.FINER, "Setting service prefix to :" + servicePrefix);
            mbs.setAttribute(on, new Attribute("startServicePrefix", servicePrefix));

            logger.log(Level.FINER, "Installing service.");

            String[] cmds = { installPath + File.separatorChar + "system" + File.separatorChar
                    + "bin32" + File.separatorChar + "jdesnet", "-i", "-s" };
            CommandLineReader clr = CommandLineReader.getInstance(cmds);
            String[] lines = clr.getStdoutAsArray();
            if (lines != null)
            {
                for (int i = 0; i < lines.length; i++)
                {
                    logger.log(Level.FINER, lines[i]);
                }
            }

            // Exit code 0 means the service was installed; any other code throws with both stdout
            // and stderr in the message.
            if (clr.getExitCode() == 0)
            {
                return;
            }
            String errorMessage = "Could not install correctly." + "\n" + clr.getStdout() + "\n"
                    + clr.getStderr();
            logger.log(Level.FINER, errorMessage);
            throw new Exception(errorMessage);
        }
        
        /**
         * Utility method to locate the compressed .z version of system.
         */
        private File getCompressedSystemZ(String searchDir)
        {
            logger.log(Level.FINER, 
                    "Searching the directory {0} for a compressed E1 system archive ending in .z",
                    new Object[] {searchDir});
            
            File cloneSearchDir = new File(searchDir);
            
            // A missing directory is only logged; listFiles then returns null and the method
            // returns null below.
            if (!cloneSearchDir.isDirectory())
            {
                logger.log(Level.FINER, "The specified directory {0} does not" +
                    " exist;  unable to find a compressed E1 system archive",
                    new Object[] {searchDir});
            }
            
            //retrieve the list of files
            File[] files = cloneSearchDir.listFiles(new FileFilter() { 
                public boolean accept(File pathname)
                {
                    if (pathname.isFile() && pathname.getAbsolutePath().toLowerCase().endsWith(".z"))
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
            });
            
            if (files == null || files.length == 0)
            {
                logger.log(Level.FINER, "Unable to locate a compressed E1 system" +
                    " archive in the directory {0}", new Object[] {searchDir});
                
                return null;
            }
            
            logger.log(Level.FINER, "Located the compressed E1 system archive {0}" +
            	" in the directory {1}", new Object[] {files[0].getName(), files[0].getParentFile().getAbsolutePath()});
                
            // When several .z files exist, whichever listFiles returns first is used; that order
            // is not defined.
            return files[0];
        }

        /*
         *	Performs the installation of the Enterprise Server component on Unix.
         */
        private void installUnix() throws Exception
        { 
            logger.log(Level.INFO, "Beginning install of Unix Enterprise Server.");

            logger.log(Level.INFO, "Extracting component : " + componentName);
            extractComponent(componentName, installPath, true);
            // extract the compressed system archive instead of an
            // uncompressed one.
            File cloneTar = getCompressedSystemZ(installPath);
            
            logger.log(Level.FINER, "G-unzipping system.");
            // gunzip replaces the .z file with its uncompressed form, which is then the "system"
            // tar renamed below.
            String[] cmds = { "gunzip", cloneTar.getAbsolutePath() };
            CommandLineReader clr = CommandLineReader.getInstance(cmds);

            if (clr.getExitCode() != 0)
            {
               String errorMessage = "Could not g-unzip correctly." + "\n" + clr.getStdout() + "\n"
                       + clr.getStderr();
               logger.log(Level.FINER, errorMessage);
               throw new Exception(errorMessage);
            }
            
            //rename the system file to be system_uncomp/
            logger.log(Level.FINER, "Renaming uncompressed system file");
            File fSystem = new File(installPath, "system");       
            // The renameTo result is not checked; the script below expects the tar under the name
            // system_uncomp.
            fSystem.renameTo(new File(installPath, "system_uncomp"));

            //write out a temporary shell script to do the decompression.  This
            //avoids character translation of the output of tar (ex. '03'c).
            File tempScript = new File(installPath, "decompressSystem.sh");
            // Any leftover script from an earlier run is removed so createNewFile starts from an
            // empty file.
            if (tempScript.exists())
            {
                E1AgentUtils.recursiveDelete(tempScript);
            }
            
            //write out the temporary script to disk and make it executable.
            tempScript.createNewFile();
            FileWriter writer = new FileWriter(tempScript);
            // The script changes into installPath first so tar extracts relative to the install
            // directory.
            String cmd = "cd " + installPath;
            writer.write(cmd + "\n");
            cmd = "tar xf system_uncomp";
            writer.write(cmd + "\n");
            writer.flush();
            writer.close();
            
            
            logger.log(Level.FINER, "Making tempScript executable : " + tempScript.getCanonicalPath());
            // 0750 gives owner execute rights; the script is then also run through sh, which does
            // not need them.
            cmds = new String[] { "chmod", "0750", tempScript.getCanonicalPath() };
            clr = CommandLineReader.getInstance(cmds);

            if (clr.getExitCode() != 0)
            {
               String errorMessage = "chmod command failed:." + "\n" + clr.getStdout() + "\n"
                       + clr.getStderr();
               logger.finer(errorMessage);
               throw new Exception(errorMessage);
            }

            logger.log(Level.FINER, "Running script to extract system.");
            cmds = new String[] { "sh", tempScript.getCanonicalPath() };            
            clr = CommandLineReader.getInstance(cmds); 
            
            // A non-zero tar exit stops the install before version reading and script creation,
            // and the temporary script and tar are left in place.
            if (clr.getExitCode() != 0)
            {
               String errorMessage = "Could not extract correctly using tar." + "\n" + 
                  clr.getStdout() + "\n"
                       + clr.getStderr();
               logger.log(Level.FINER, errorMessage);
               throw new Exception(errorMessage);
            }
            
            logger.log(Level.FINER, "Extracted :" + cloneTar.getAbsolutePath());
            
            this.version = readEnterpriseServerFile(installPath + File.separatorChar + "system"
                    + File.separatorChar + "bin32" + File.separator + "ptf.txt", true);

            //create the start and stop scripts for the Enterprise Server
            logger.log(Level.FINER, "Creating start, stop scripts for "+instanceName);
            createUnixEntServerScripts();
            
            // general environment script in SharedScripts directory.
            logger.log(Level.FINER, "Configuring environment script with installLocation"+instanceName);
            configureFile(installPath+File.separator + "SharedScripts"+File.separator+"enterpriseone.sh", 
                    "EVRHOME", 
                    installPath);
            
            //delete the temporary script and the uncompressed tar file
            E1AgentUtils.recursiveDelete(tempScript);
            E1AgentUtils.recursiveDelete(new File(installPath, "system_uncomp"));
            return;
        }  

}
