/*
 * Keeps an XML repository of managed targets (a root Targets element holding Target elements with
 * TYPE and NAME attributes and Property children with NAME and VALUE) in step with the MBeans
 * registered on the JMX server. Once registration succeeds, postRegister calls discover, which
 * rebuilds each stored Target from the modeler registry's constructor metadata and passes it to
 * createManagedTarget. createManagedTarget, deleteInstance, installInstance and
 * changeInstanceProperty edit the in-memory document and write it back through saveTargetDocument.
 * Property values whose modeler attribute is marked secure are stored encrypted by the agent and
 * Base64 encoded. The MBeanServer reference is captured in preRegister, so the operations that
 * query or invoke MBeans rely on this instance having been registered first.
 */
package com.brivoza.mgmt.targets;

import com.brivoza.mgmt.agent.E1Agent;
import com.brivoza.mgmt.agent.E1AgentUtils;
import com.brivoza.mgmt.agent.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.modeler.AttributeInfo;
import org.apache.commons.modeler.ConstructorInfo;
import org.apache.commons.modeler.ManagedBean;
import org.apache.commons.modeler.ParameterInfo;
import org.apache.commons.modeler.Registry;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Shared state: targetDocument is the parsed repository, managedInstances records one
 * "instanceName:targetType" string per target, and mBeanServer and objectName are set in
 * preRegister and cleared in postDeregister; preDeregister uses the recorded strings to unregister
 * the target MBeans.
 */
public class TargetCollection extends NotificationBroadcasterSupport implements MBeanRegistration
{
    /**
     * Set by the constructor, either as a fresh empty document or by parsing the file; it stays
     * null if parsing fails and is nulled again in postDeregister. saveTargetDocument refuses to
     * write while it is null.
     */
    private XMLDocument targetDocument = null;
    private static Logger logger = Logger.getLogger(TargetCollection.class
                                                                     .getName());
    /**
     * Entries have the form "instanceName:targetType", for example "home:mgmtconsole"; being a
     * HashSet, adding the same pair twice keeps a single entry. preDeregister clears it and sets
     * it to null.
     */
    private Set managedInstances = new HashSet();

    /**
     * Captured in preRegister and returned by getObjectName.
     */
    private ObjectName objectName = null;
    /**
     * Captured in preRegister; used by createManagedTarget, deleteInstance, installInstance and
     * preDeregister.
     */
    private MBeanServer mBeanServer = null;

    /**
     * The JMX MBean class that exposes operations for managing the
     * targets hosted by the JMX agent.
     *
     */
    public TargetCollection()
    {
        // only agent types 1 and 2 may host the target collection
        if (!(E1Agent.getAgent().getAgentType() == 2 ||
              E1Agent.getAgent().getAgentType() == 1))
        {
            // Any agent type other than 1 or 2 is logged and then rejected with an exception, so
            // construction does not complete and no repository is read.
            logger.log(Level.WARNING, "The TargetCollection MBean may only " +
                       "be instantiated on standalone or management server agents, " +
                       "the call to create the target manager will be ignored.");
            throw new IllegalStateException("The TargetCollection MBean may " +
                                            "only be instantiated on standalone or management server " +
                                            "agents, the call to create the target manager will be " +
                                            "ignored.");
        }

        // The parser is used only when the repository file already exists with content.
        DOMParser p = new DOMParser();
        File targetInstanceRepository = E1Agent.getAgent()
                                               .getTargetInstanceRepository();

        if (targetInstanceRepository == null)
        {
            logger.log(Level.WARNING,
                       "Unable to obtain a file handle for targets.xml, " +
                       "target discovery will not be performed.");
        } //end if

        logger.log(Level.FINER, "Instantiating the instance manager using " +
                                "the xml repository '" +
                   targetInstanceRepository.getAbsolutePath() + ".");

        // A missing or zero-length file is treated as a fresh repository: an empty document with a
        // single Targets root is built and written at once, so targetDocument is non-null and the
        // parse step below is skipped.
        if (!targetInstanceRepository.exists() ||
            targetInstanceRepository.length() == 0)
        {
            logger.log(Level.FINER, "The targets.xml file does not existing, creating '" +
                       targetInstanceRepository.getAbsolutePath() + ".");
            targetDocument = new XMLDocument();

            Element rootElement = targetDocument.createElement("Targets");
            targetDocument.appendChild(rootElement);

            try
            {
                this.saveTargetDocument();
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE,
                           "Unable to create targets.xml in  '" +
                           (targetInstanceRepository == null
                            ? ""
                            : targetInstanceRepository.getAbsolutePath()) +
                           "', no targets loaded.  Ensure the " +
                           "location is writeable by the user that the agent " +
                           "runs under.", e);

                // On a failed first save the empty in-memory document is kept and parsing is
                // skipped, so the collection runs with zero targets and later saves retry the
                // write.
                return;
            } //end try/catch
        } //end if

        // Only reached with a null document when the file already had content; a parse failure is
        // logged and leaves targetDocument null.
        if (targetDocument == null)
        {
            try
            {
                p.parse(targetInstanceRepository.toURL());
                targetDocument = p.getDocument();
            }
            catch (Exception e)
            {
                logger.log(Level.WARNING, "Unable to parse targets.xml " +
                           "in '" + targetInstanceRepository.getAbsolutePath() +
                           "', no targets will be managed.", e);
            } //end try/catch
        } //end if
    }

    /**
     * Gets the list of Constructors for each registered Managed Bean.
     *
     * @return the list of managed bean constructors.
     */
    public String[] getManagedTargetConstructors()
    {
        // Only beans in the modeler group "managed_objects" are considered; if there are none, an
        // empty array is returned rather than null.
        Registry registry = Server.getServer().getRegistry();
        String[] managedBeans = registry.findManagedBeans("managed_objects");

        if ((managedBeans == null) || (managedBeans.length == 0))
        {
            return new String[0];
        } //end if

        ArrayList /* <String> */ list = new ArrayList /* <String> */ ();

        for (int i = 0; i < managedBeans.length; i++)
        {
            ManagedBean bean = registry.findManagedBean(managedBeans[i]);

            if ((bean != null) && (bean.getConstructors() != null))
            {
                ConstructorInfo[] constructors = bean.getConstructors();

                for (int c = 0; c < constructors.length; c++)
                {
                    // A constructor whose descriptor field hiddenConstructor is exactly "true" is
                    // left out; any other value, or no value, keeps it in.
                    if (!"true".equals(constructors[c].createConstructorInfo()
                                              .getDescriptor().getFieldValue(
                                "hiddenConstructor")))
                    {
                        String platforms = (String) constructors[c].createConstructorInfo()
                                                                   .getDescriptor()
                                                                   .getFieldValue("platforms");

                        // A constructor is listed when it has no platforms field or when the
                        // agent's platform string is not a substring of that field; for platforms
                        // "A,B", platform "C" lists it and platform "B" leaves it out.
                        if ((platforms == null) ||
                            (platforms.indexOf(E1Agent.getAgent().getPlatform()) == -1))
                        {
                            // Each entry is the bean name and the constructor's display name
                            // joined by '|', for example "myBean|Default".
                            list.add(bean.getName() + "|" +
                                     bean.getConstructors()[c].getDisplayName());
                        } //end if
                    } //end if
                } //end for
            } //end if
        } //end for

        // The result array matches the list size exactly, so toArray fills it in place.
        String[] jmo = new String[list.size()];

        return (String[]) list.toArray(jmo);
    }

    /**
     * Called once from postRegister. For each Target element it migrates old metric names, finds
     * the modeler bean named by TYPE, picks a constructor, reads the arguments from the Target's
     * Property children and creates the MBean through createManagedTarget. A failure on one target
     * is logged and the loop goes on to the next.
     */
    private void discover()
    {
        // On agent type 1 the built-in console entry is recorded without any Target element, so
        // preDeregister later tries to unregister jde:instanceName=home,targetType=mgmtconsole.
        if (E1Agent.getAgent().getAgentType() == 1)
        {
            managedInstances.add("home:mgmtconsole");
        } //end if

        // getElementsByTagName matches Target elements at any depth, unlike findTargetElement,
        // which only sees direct children of the root.
        NodeList nodeList = targetDocument.getElementsByTagName("Target");

        for (int i = 0; i < nodeList.getLength(); i++)
        {
            Element elem = (Element) nodeList.item(i);
            String targetType = elem.getAttribute("TYPE");
            String targetName = elem.getAttribute("NAME");

            // For targets directory T and NAME "inst1" this gives T/inst1/config/inst1.properties;
            // the same file is used for the owner check further down.
            File f = E1Agent.getAgent().getTargetsDirectory();
            f = new File(f,
                         targetName + File.separator + "config" +
                         File.separator + targetName + ".properties");

            // rewrite was6 metric names to the generic was metric names
            boolean dirty = false;
            NodeList prodList = elem.getElementsByTagName("Property");

            for (int x = 0; x < prodList.getLength(); x++)
            {
                Element prodElem = (Element) prodList.item(x);

                if (prodElem.getAttribute("NAME").equals("j2eeServer"))
                {
                    String val = prodElem.getAttribute("VALUE");

                    // replaceFirst changes only the first occurrence; the pattern contains no
                    // regex metacharacters, so it matches literally.
                    if (val.indexOf("metricName=was6_component") != -1)
                    {
                        dirty = true;
                        prodElem.setAttribute("VALUE",
                                              val.replaceFirst(
                                                      "metricName=was6_component",
                                                      "metricName=was_component"));

                        // The instance's properties file receives the matching httpServer rewrite.
                        // On the loaded value, the regex "metricName\\=was6_webserver" matches the
                        // plain text metricName=was6_webserver, and the backslash in the
                        // replacement only escapes '=', so the result is metricName=was_webserver.
                        // A missing httpServer key throws, and the exception ends in the warning
                        // below.
                        if (f.exists())
                        {
                            try
                            {
                                Properties props = new Properties();
                                props.load(new FileInputStream(f));
                                props.setProperty("httpServer",
                                                  props.getProperty(
                                                          "httpServer")
                                                       .replaceFirst(
                                                               "metricName\\=was6_webserver",
                                                               "metricName\\=was_webserver"));
                                props.store(new FileOutputStream(f), null);
                            }
                            catch (Exception fe)
                            {
                                logger.log(Level.WARNING,
                                           "Unable to edit and save the <instance_name>.properties file");
                            } //end try/catch
                        } //end if
                    } //end if
                } //end if
            } //end for

            // The document is saved once per migrated target, before its MBean is built; a save
            // failure is only logged and the in-memory change is kept.
            if (dirty)
            {
                try
                {
                    saveTargetDocument();
                }
                catch (Exception de)
                {
                    logger.log(Level.WARNING,
                               "Unable to save the targets.xml file");
                } //end try/catch
            } //end if

            logger.log(Level.FINE,
                       "Instantiating the mbean for the managed target '" +
                       targetName + "' or type '" + targetType + "'.");

            // The TYPE attribute doubles as the modeler bean name to look up.
            ManagedBean bean = Server.getServer().getRegistry()
                                     .findManagedBean(targetType);

            if (bean == null)
            {
                logger.log(Level.WARNING,
                           "Unable to fine the managed bean definiton for the " +
                           "managed target '" + targetName + "' or type '" +
                           targetType + "', the instance will not be managed..");

                continue;
            } //end if

            // The pair is recorded before constructor selection and creation, so a target whose
            // MBean fails to build is still listed and is later visited by changeInstanceProperty
            // and preDeregister.
            managedInstances.add(targetName + ":" + targetType);

            ConstructorInfo[] constructors = bean.getConstructors();
            ConstructorInfo c = null;

            //use the constructor annotated with "primaryConstructor=true".
            if (constructors.length > 1)
            {
                // With several constructors and none flagged primaryConstructor=true, c stays null
                // and the warning below skips this target.
                for (int x = 0; x < constructors.length; x++)
                {
                    if ("true".equals(E1AgentUtils.getField(
                                                constructors[x].getFields(),
                                                "primaryConstructor")))
                    {
                        c = constructors[x];
                        break;
                    } //end if
                } //end for
            } //end if
            else
            {
                // only one so it is the primary.
                c = constructors[0];
            } //end if/else

            if (c == null)
            {
                logger.log(Level.WARNING,
                           "Unable to find an appropriate constructor for " +
                           "instance '" + targetName + "' of target type '" +
                           targetType + ": the managed instance will be unavailable.");
            }
            else
            {
                // Arguments are matched to constructor parameters by name against Property
                // elements. A missing property, a failed decryption or a failed conversion leaves
                // that argument null rather than dropping the target.
                ParameterInfo[] pi = c.getSignature();
                Object[] opTypes = new Object[pi.length];
                String[] signTypes = new String[pi.length];

                for (int t = 0; t < pi.length; t++)
                {
                    signTypes[t] = pi[t].getType();
                    opTypes[t] = null;

                    try
                    {
                        // The XPath is relative to this Target and reads a direct Property child;
                        // a parameter named "port" reads Property[@NAME='port']/@VALUE.
                        Node vn = ((XMLElement) elem).selectSingleNode(
                                "Property[@NAME='" + pi[t].getName() +
                                "']/@VALUE");

                        if (vn != null)
                        {
                            String val = vn.getNodeValue();

                            // secure attributes are stored encrypted and Base64 encoded
                            AttributeInfo[] attrInfo = bean.getAttributes();

                            for (int a = 0; a < attrInfo.length; a++)
                            {
                                if (attrInfo[a].getName().equals(pi[t].getName()) &&
                                    "true".equals(E1AgentUtils.getField(
                                                          attrInfo[a].getFields(),
                                                          "secure")))
                                {
                                    // Only a value whose bytes look like Base64 is decoded and
                                    // decrypted; any other value of a secure attribute is used as
                                    // the raw text.
                                    if (Base64.isArrayByteBase64(
                                                vn.getNodeValue().getBytes()))
                                    {
                                        val = new String(
                                                E1Agent.getAgent()
                                                       .decrypt(Base64.decodeBase64(
                                                                       vn.getNodeValue()
                                                                         .getBytes())));

                                        break;
                                    } //end if
                                } //end if
                            } //end for

                            // val is converted using pi[t].getType(), the same type string placed
                            // in signTypes, so arguments and signature line up by index.
                            opTypes[t] = E1AgentUtils.castToObject(val,
                                                                   pi[t].getType());
                        } //end if
                    }
                    catch (Exception xe)
                    {
                        opTypes[t] = null;
                    } //end try/catch
                } //end for

                try
                {
                    // A properties file owned by another user aborts only this target: the
                    // exception thrown below is caught by this try and the loop moves on. A null
                    // owner does not count as a mismatch.
                    String objUser = E1AgentUtils.getFileOwner(f);
                    String currUser = System.getProperty("user.name");

                    //if the instance properties file is owned by another user do not manage this instance.
                    if ((objUser != null) && !objUser.equals(currUser))
                    {
                        String errorMsg = "The user running the Server Manager agent does not own the instance properties file. The user running the agent is '" +
                                          currUser +
                                          "', the instance properties file owner is '" +
                                          objUser + "'";
                        logger.warning(errorMsg);
                        throw new Exception(errorMsg);
                    } //end if

                    // The name built here lists targetType before instanceName. When the name
                    // returned by the agent keeps the same instanceName, createManagedTarget finds
                    // the existing Target element and writes nothing new to the repository.
                    this.createManagedTarget(targetType,
                                             "jde:targetType=" + targetType +
                                             ",instanceName=" + targetName,
                                             opTypes, signTypes);
                }
                catch (Throwable t)
                {
                    logger.log(Level.WARNING,
                               "Unable to create managed bean for instanceName '" +
                               targetName+"'", t);
                } //end try/catch
            } //end if/else
        } //end for
    }


    /**
     * Creates a managed object and adds it to the JMX agent.
     *
     * @param targetType the target type of the managed object.
     * @param objectNameString the object name of the managed object.
     * @param arguments the constructor arguments.
     * @param types the constructor argument types.
     *
     * @return the ObjectName of the managed instance.
     *
     * @throws Exception
     */
    public String createManagedTarget(String targetType,
                                      String objectNameString, Object[] arguments,
                                      String[] types) throws Exception
    {
        // Stays null, and is returned as null, when targetType or objectNameString is null.
        String on = null;

        if ((targetType != null) && (objectNameString != null))
        {
            logger.log(Level.FINE, "Creating a new instance named '" +
                       targetType + "' with object name '" + objectNameString +
                       "'.");

            // create the managed instance and store the properties in the
            // targets.xml document.
            ObjectName objectName = new ObjectName(E1Agent.getAgent()
                                                          .createManagedBean(targetType,
                                                                             objectNameString,
                                                                             arguments,
                                                                             types));

            // The agent call returns a name string, and the bean must actually be registered on
            // this server; otherwise the call fails before the repository is touched.
            if (!mBeanServer.isRegistered(objectName))
            {
                logger.log(Level.WARNING,
                           "Failed to create a new instance named '" +
                           targetType + "' with object name '" +
                           objectNameString + "', the " +
                           "instance failed to register properly with the JMX server.");

                throw new InstanceNotFoundException(objectName.toString());
            } //end if

            // targets already present in targets.xml are not added again.
            ManagedBean bean = Server.getServer().getRegistry().findManagedBean(targetType);
            // The lookup uses only the instanceName key and only direct children of Targets, so a
            // Target with the same NAME but a different TYPE also counts as already present.
            Node targetElem = findTargetElement(objectName.getKeyProperty("instanceName"));

            if (targetElem == null)
            {
                Element elem = targetDocument.createElement("Target");
                elem.setAttribute("TYPE", targetType);
                elem.setAttribute("NAME",
                                  objectName.getKeyProperty("instanceName"));
                targetDocument.getDocumentElement().appendChild(elem);

                ConstructorInfo[] constructors = bean.getConstructors();
                ConstructorInfo constructor = null;

                // Picks the constructor whose parameter type strings equal types element by
                // element; when types is null, only a no-argument constructor matches. Each
                // non-matching pass resets constructor to null, so after the loop it is null
                // unless a break fired.
                for (int x = 0; x < constructors.length; x++)
                {
                    constructor = constructors[x];

                    if ((types == null) &&
                        ((constructor.getSignature() == null) ||
                         (constructor.getSignature().length == 0)))
                    {
                        break; // this is our constructor.
                    } //end if

                    if (constructor.getSignature().length == types.length)
                    {
                        int rightCount = 0;

                        for (int y = 0; y < constructor.getSignature().length;
                                y++)
                        {
                            if ((constructor.getSignature()[y].getType())
                                        .equals(types[y]))
                            {
                                rightCount++;
                            } //end if
                        } //end for

                        if (rightCount == types.length)
                        {
                            break; // this is our constructor.
                        } //end if
                    } //end if

                    constructor = null;
                } //end for

                // With no matching constructor, the Target element is saved with TYPE and NAME
                // only and no Property children.
                if (constructor != null)
                {
                    for (int x = 0; x < constructor.getSignature().length; x++)
                    {
                        ParameterInfo pi = constructor.getSignature()[x];

                        if (pi != null)
                        {
                            Element valElem = (Element) elem.appendChild(targetDocument.createElement("Property"));
                            valElem.setAttribute("NAME", pi.getName());

                            // Argument x is stored as its toString, by position in the chosen
                            // signature, which has the same length as types.
                            String val = arguments[x].toString();

                            AttributeInfo[] attrInfo = bean.getAttributes();

                            for (int a = 0; a < attrInfo.length; a++)
                            {
                                if (attrInfo[a].getName().equals(pi.getName()) &&
                                    "true".equals(E1AgentUtils.getField(
                                                          attrInfo[a].getFields(),
                                                          "secure")))
                                {
                                    // The reverse of the decryption in discover: the value is
                                    // encrypted and then Base64 encoded, which is the form
                                    // discover's isArrayByteBase64 test accepts.
                                    val = new String(
                                            Base64.encodeBase64(E1Agent.getAgent()
                                                                       .encrypt(val.getBytes())));

                                    break;
                                } //end if
                            } //end if

                            valElem.setAttribute("VALUE", val);
                        } //end if
                    } //end for
                } //end if

                // Falls back to reading the MBean's instanceName attribute when the object name
                // has no such key; if that also fails, the entry recorded is "null:" followed by
                // the target type.
                String iName = objectName.getKeyProperty("instanceName");

                if (iName == null)
                {
                    try
                    {
                        iName = (String) mBeanServer.getAttribute(objectName,
                                                                  "instanceName");
                    }
                    catch (Throwable t)
                    {
                        iName = null;
                    } //end try/catch
                } //end if

                managedInstances.add(iName + ":" + targetType);

                // The file is written only when a new Target was added; an existing Target leaves
                // it untouched.
                saveTargetDocument();
            } //end if

            on = objectName.toString();
        } //end if

        return on;
    }

    /**
     * Deletes a managed instance.
     *
     * @param instanceName the name of the managed bean to delete.
     *
     * @throws Exception
     */
    public void deleteInstance(String instanceName) throws Exception
    {
        if (instanceName == null)
        {
            throw new NullPointerException("instanceName");
        } //end if

        ObjectName objectName = null;
        // The pattern jde:instanceName=N,* matches every jde MBean carrying that instanceName key,
        // the target and any sub-objects; the same set is reused at the end to unregister all of
        // them.
        Set s = mBeanServer.queryNames(new ObjectName("jde:instanceName=" +
                                                      instanceName + ",*"),
                                       null);

        for (Iterator i = s.iterator(); i.hasNext();)
        {
            ObjectName tn = (ObjectName) i.next();

            //flitering out the non managed object properties like vms object and config.
            if ((tn.getKeyPropertyList().size() == 2) &&
                (tn.getKeyProperty("targetType") != null))
            {
                objectName = tn;

                break;
            } //end if
        } //end for

        // The console is protected both by the reserved name "home" and by the targetType
        // "mgmtconsole", and the check runs before anything is uninstalled.
        if ("home".equals(instanceName) ||
            ((objectName != null) &&
             "mgmtconsole".equals(objectName.getKeyProperty("targetType"))))
        {
            throw new Exception(
                    "The management console may not be deleted.");
        } //end if

        // When no target MBean matched, nothing is uninstalled, unregistered or removed from the
        // repository.
        if (objectName == null)
        {
            logger.warning(
                    "Inconsistent state, more than one instance found " +
                    "using name " + instanceName);

            return;
        } //end if

        // uninstall the target.
        mBeanServer.invoke(objectName, "uninstall", null, null);

        // The break straight after remove means the iterator is never advanced after the set
        // changes; only the first entry with the "name:" prefix is removed.
        for (Iterator i = managedInstances.iterator(); i.hasNext();)
        {
            String mi = i.next().toString();

            if (mi.startsWith(instanceName + ":"))
            {
                managedInstances.remove(mi);

                break;
            } //end if
        } //end for

        //need to bypass the delete fils for DA and JdbcServer drivers
        if ("jdbcserver".equals(objectName.getKeyProperty("targetType")))
        {
            logger.log(Level.FINE,
                       "Do not delete the files for target type jdbcserver");
        }
        else if ("dadriver".equals(objectName.getKeyProperty("targetType")))
        {
            logger.log(Level.FINE,
                       "Do not delete the files for target type dadriver");
        }
        else
        {
            // delete the files.
            File installationDirectory = new File((String)
                                                  mBeanServer.getAttribute(objectName,
                                                                           "installPath"));

            if (installationDirectory.exists() &&
                installationDirectory.isDirectory())
            {
                E1AgentUtils.recursiveDelete(installationDirectory);
            } //end if
        } //end if/else

        // delete the sub objects.
        for (Iterator i = s.iterator(); i.hasNext();)
        {
            // Every name from the earlier query is unregistered, the target MBean included; a
            // failure on one name does not stop the others.
            try
            {
                mBeanServer.unregisterMBean((ObjectName) i.next());
            }
            catch (Exception e)
            {
                ; // does not matter.
            } //end try/catch
        } //end for

        // remove from targets.xml
        Node targetElem = findTargetElement(instanceName);

        // Only a Target that is a direct child of Targets is removed, and the file is rewritten
        // only in that case.
        if (targetElem != null)
        {
            targetElem.getParentNode().removeChild(targetElem);
            saveTargetDocument();
        } //end if
    }

    /**
     * Overwrites the repository in place. A print failure is logged and thrown to the caller, and
     * the file may be left truncated; a failure to open the file is thrown to the caller.
     */
    private void saveTargetDocument() throws Exception
    {
        if (targetDocument == null)
        {
            throw new NullPointerException(
                    "The target document is null, unable to save.");
        } //end if

        File f;
        FileOutputStream fos = null;
        // This is the same repository file the constructor read or created.
        f = E1Agent.getAgent().getTargetInstanceRepository();

        String fileName = f.getAbsolutePath();

        logger.log(Level.FINER,
                   "Saving the managed targets repository to '" +
                   fileName + "'.");

        fos = new FileOutputStream(fileName, false);

        try
        {
            targetDocument.print(fos);
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING,
                       "Unable to save the managed targets repository to '" +
                       fileName + "'.  Changes will be lost.", t);
            throw new Exception("Unable to save the managed targets repository to '" +
                                fileName + "'.", t);
        }
        finally
        {
            fos.close();
        } //end try/catch/finally
    }


    /**
     * Rewrites the VALUE of one Property under the named Target and saves the repository,
     * returning true. It returns false when the instance has no recorded type, when the Property
     * element is missing, or when any step throws. Only the stored document changes here; no MBean
     * attribute is set.
     */
    public boolean changeInstanceProperty(String instanceName,
                                          String property, String value)
    {
        try
        {
            ManagedBean bean = null;

            // The bean type is the text after the first ':' of a matching entry, so
            // "inst1:webserver" gives "webserver". The loop does not break, so if several entries
            // match, the last one iterated wins.
            for (Iterator i = managedInstances.iterator(); i.hasNext();)
            {
                String s = i.next().toString();

                if (s.startsWith(instanceName + ":"))
                {
                    bean = Server.getServer()
                                 .getRegistry()
                                 .findManagedBean(s.substring(s.indexOf(":") +
                                                              1));
                } //end if
            } //end for

            if (bean == null)
            {
                throw new Exception(
                        "Unable to find the managed bean for the instance " +
                        instanceName);
            } //end if

            //scan all fields to see if we need to encrypt the data
            AttributeInfo[] attrInfo = bean.getAttributes();

            for (int a = 0; a < attrInfo.length; a++)
            {
                // A secure attribute is stored in the same encrypted, Base64 encoded form that
                // createManagedTarget writes and discover decodes.
                if (attrInfo[a].getName().equals(property) &&
                    "true".equals(E1AgentUtils.getField(attrInfo[a].getFields(),
                                                        "secure")))
                {
                    value = new String(Base64.encodeBase64(
                                               E1Agent.getAgent().encrypt(
                                                       value.getBytes())));

                    logger.log(Level.FINE,
                               "The instance property {0} is secure and will be encrypted.",
                               property);

                    break;
                } //end if
            } //end for

            // Searches every Target named instanceName for a direct Property child; a property
            // that was never stored is not created, so the call returns false.
            Node node = findPropertyElement(instanceName, property);

            if ((node != null) && (node.getNodeType() == Node.ELEMENT_NODE))
            {
                ((Element) node).setAttribute("VALUE", value);
                saveTargetDocument();

                logger.log(Level.INFO,
                           "Successfully changed the instance property {0} for managed instance instance {1} to value {2};",
                           new Object[] { property, instanceName, value });

                return true;
            }
            else
            {
                return false;
            } //end if/else
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING,
                       MessageFormat.format(
                               "Unable to change the instance property {0} for managed instance instance {1} to value {2};  an unexpected error has occurred.",
                               property, instanceName, value), e);
        } //end try/catch

        return false;
    }

    /**
     * Returns the live set rather than a copy: callers see later additions and removals, and get
     * null after preDeregister.
     */
    public Set getManagedInstances()
    {
        return managedInstances;
    }

    /**
     * String.valueOf turns a null name into "null", so a null name matches only an element whose
     * NAME is literally that text. Under DOM rules, a missing NAME attribute reads as an empty
     * string.
     */
    private static boolean isNamedElement(Node node, String tagName, String name)
    {
        return (node != null) && (node.getNodeType() == Node.ELEMENT_NODE) &&
               tagName.equals(node.getNodeName()) &&
               String.valueOf(name).equals(((Element) node).getAttribute("NAME"));
    }

    /**
     * Scans direct children only and returns the first matching element, or null when none
     * matches.
     */
    private static Element findChildElement(Node parent, String tagName, String name)
    {
        NodeList children = parent.getChildNodes();

        for (int i = 0; i < children.getLength(); i++)
        {
            if (isNamedElement(children.item(i), tagName, name))
            {
                return (Element) children.item(i);
            } //end if
        } //end for

        return null;
    }

    /**
     * Returns null when the document has no root or the root is not Targets; Target elements
     * nested deeper are not found.
     */
    private Element findTargetElement(String instanceName)
    {
        Element root = targetDocument.getDocumentElement();

        if ((root == null) || !"Targets".equals(root.getNodeName()))
        {
            return null;
        } //end if

        return findChildElement(root, "Target", instanceName);
    }

    /**
     * Unlike findTargetElement, it continues past a same-named Target that lacks the property and
     * checks any later Target with that name.
     */
    private Element findPropertyElement(String instanceName, String property)
    {
        Element root = targetDocument.getDocumentElement();

        if ((root == null) || !"Targets".equals(root.getNodeName()))
        {
            return null;
        } //end if

        NodeList targets = root.getChildNodes();

        for (int i = 0; i < targets.getLength(); i++)
        {
            if (isNamedElement(targets.item(i), "Target", instanceName))
            {
                Element prop = findChildElement(targets.item(i), "Property", property);

                if (prop != null)
                {
                    return prop;
                } //end if
            } //end if
        } //end for

        return null;
    }

    // Interface MBeanRegistration
    public ObjectName preRegister(MBeanServer mBeanServer,
                                  ObjectName objectName)
    {
        this.mBeanServer = mBeanServer;
        this.objectName = objectName;

        return objectName;
    }

    public void postRegister(Boolean registrationDone)
    {
        // discover runs only after a successful registration, so mBeanServer is already set when
        // createManagedTarget checks the new MBeans.
        if (registrationDone.booleanValue())
        {
            discover();
        } //end if
    }

    /**
     * Before this MBean goes away, unregisters each recorded target MBean that is still
     * registered, then drops the set.
     */
    public void preDeregister()
    {
        if (managedInstances != null)
        {
            for (Iterator i = managedInstances.iterator(); i.hasNext();)
            {
                String target = (String) i.next();

                if (target == null)
                {
                    continue; //if instance name is empty or null continue to next item
                }

                // entries have the form "instanceName:targetType"
                String[] targetInfo = target.split(":");

                // An entry with no ':' or with more than one is skipped; "a:b:c" splits into three
                // parts.
                if ((targetInfo == null) || (targetInfo.length != 2))
                {
                    continue; //if target info does not consist of exactly two parts continue to the next item
                }

                try
                {
                    // The key order differs from the name built in discover, but ObjectName
                    // equality uses the canonical key-sorted form, so
                    // jde:instanceName=N,targetType=T names the same MBean. A failure on one entry
                    // is logged and the loop continues.
                    ObjectName oName = ObjectName.getInstance(new StringBuffer().append("jde:instanceName=").append(targetInfo[0]).append(",targetType=").append(targetInfo[1]).toString());

                    logger.log(Level.FINER, "Unregistering the managed instance identified by '" + oName.toString() + "'.");

                    if (mBeanServer.isRegistered(oName))
                    {
                        mBeanServer.unregisterMBean(oName);
                    } //end if
                }
                catch (Throwable t)
                {
                    logger.log(Level.WARNING, "Caught an exception while unregistering '" + target + "'.", t);
                } //end try/catch
            } //end for

            // Nulled after clearing, so getManagedInstances returns null and a second call here
            // skips the loop.
            managedInstances.clear();
            managedInstances = null;
        } //end if
    }

    /**
     * Drops the server reference, the registered name and the document once deregistration is
     * complete.
     */
    public void postDeregister()
    {
        objectName = null;
        mBeanServer = null;
        targetDocument = null;
    }

    /**
     * Name captured in preRegister; null before registration and after postDeregister.
     */
    public ObjectName getObjectName()
    {
        return objectName;
    }

    /**
     * Invokes the install operation on the dm elements (modeler) and
     * props (mbeans).
     *
     * @param instanceName the name of the instance to install.
     *
     * @throws Exception
     */
    public void installInstance(String instanceName) throws Exception
    {
        if (instanceName == null)
        {
            throw new NullPointerException("instanceName");
        } //end if

        logger.log(Level.INFO, "Initiating the installation of instance '" +
                   instanceName + "'.");

        ObjectName objectName = null;
        // The lookup mirrors deleteInstance: the first name with exactly two keys including
        // targetType is taken as the target.
        Set s = mBeanServer.queryNames(new ObjectName("jde:instanceName=" +
                                                      instanceName +
                                                      ",*"), null);

        for (Iterator i = s.iterator(); i.hasNext();)
        {
            ObjectName tn = (ObjectName) i.next();

            //flitering out the non managed object properties like vms object and config.
            if ((tn.getKeyPropertyList().size() == 2) &&
                (tn.getKeyProperty("targetType") != null))
            {
                objectName = tn;

                break;
            } //end if
        } //end for

        // Unlike deleteInstance, a missing target is an error thrown to the caller.
        if (objectName == null)
        {
            String message = "Unable to install the instance named '" +
                             instanceName + "';  it could not be found";
            logger.log(Level.WARNING, message);

            throw new Exception(message);
        } //end if

        try
        {
            // install the target.
            mBeanServer.invoke(objectName, "install", null, null);
        }
        catch (Throwable e)
        {
            String message = "Unable to install the instance '" +
                             instanceName +
                             "';  an exception was thrown during the installation procedure.";
            logger.log(Level.WARNING, message);

            Exception ne = new Exception(message, e);

            // A failed install is rolled back through deleteInstance, which uninstalls the target,
            // unregisters its MBeans and removes its Target entry. If the rollback also fails, the
            // install error becomes the cause of the rollback error.
            try
            {
                deleteInstance(instanceName);
            }
            catch (Throwable ex)
            {
                message = "Unable to remove the instance '" + instanceName +
                          "' from the targets.xml repository;  the instance " +
                          "was not installed properly and may cause undesired results.";
                ne = new Exception(message, ne);
            } //end try/catch

            // In every failure case the caller gets an exception whose cause chain leads back to
            // the install failure.
            throw ne;
        } //end try/catch

        logger.log(Level.INFO,
                   "Successfully installed the instance named '" +
                   instanceName + "'");
    }
}
