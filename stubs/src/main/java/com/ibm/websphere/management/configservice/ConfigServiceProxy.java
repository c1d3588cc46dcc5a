/*
 * Stand-in for the WebSphere Application Server configuration service client
 * (com.ibm.websphere.management.configservice.ConfigServiceProxy), which no public registry serves.
 * It hands each call to the server's "WebSphere:type=ConfigService" MBean through the admin client,
 * the way the agent's WAS6 target invokes that MBean itself.
 */
package com.ibm.websphere.management.configservice;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.Session;

import java.util.Set;

import javax.management.AttributeList;
import javax.management.ObjectName;
import javax.management.QueryExp;

public class ConfigServiceProxy implements ConfigService {

    private static final String SESSION = Session.class.getName();

    private static final String NAME = ObjectName.class.getName();

    private static final String STRING = String.class.getName();

    private static final String ATTRIBUTES = AttributeList.class.getName();

    private final AdminClient adminClient;

    private final ObjectName configService;

    public ConfigServiceProxy(AdminClient adminClient) throws Exception {
        this.adminClient = adminClient;
        Set names = adminClient.queryNames(ObjectName.getInstance("WebSphere:type=ConfigService,*"), null);
        if (names == null || names.isEmpty()) {
            throw new Exception("The WebSphere server has no configuration service.");
        }
        this.configService = (ObjectName) names.iterator().next();
    }

    private Object call(String operation, Object[] params, String[] signature) throws Exception {
        return adminClient.invoke(configService, operation, params, signature);
    }

    public ObjectName[] resolve(Session session, String containmentPath) throws Exception {
        return (ObjectName[]) call("resolve", new Object[] { session, containmentPath }, new String[] { SESSION, STRING });
    }

    public ObjectName[] resolve(Session session, ObjectName scope, String containmentPath) throws Exception {
        return (ObjectName[]) call("resolve", new Object[] { session, scope, containmentPath },
                new String[] { SESSION, NAME, STRING });
    }

    public Object getAttribute(Session session, ObjectName parent, String attributeName) throws Exception {
        return call("getAttribute", new Object[] { session, parent, attributeName }, new String[] { SESSION, NAME, STRING });
    }

    public AttributeList getAttributes(Session session, ObjectName parent, String[] attributeNames, boolean all)
            throws Exception {
        return (AttributeList) call("getAttributes", new Object[] { session, parent, attributeNames, Boolean.valueOf(all) },
                new String[] { SESSION, NAME, String[].class.getName(), "boolean" });
    }

    public void setAttributes(Session session, ObjectName parent, AttributeList attributes) throws Exception {
        call("setAttributes", new Object[] { session, parent, attributes }, new String[] { SESSION, NAME, ATTRIBUTES });
    }

    public ObjectName[] queryConfigObjects(Session session, ObjectName scope, ObjectName pattern, QueryExp query)
            throws Exception {
        return (ObjectName[]) call("queryConfigObjects", new Object[] { session, scope, pattern, query },
                new String[] { SESSION, NAME, NAME, QueryExp.class.getName() });
    }

    public ObjectName[] queryTemplates(Session session, String type) throws Exception {
        return (ObjectName[]) call("queryTemplates", new Object[] { session, type }, new String[] { SESSION, STRING });
    }

    public ObjectName createConfigData(Session session, ObjectName parent, String attributeName, String type,
            AttributeList attributes) throws Exception {
        return (ObjectName) call("createConfigData", new Object[] { session, parent, attributeName, type, attributes },
                new String[] { SESSION, NAME, STRING, STRING, ATTRIBUTES });
    }

    public ObjectName createConfigDataByTemplate(Session session, ObjectName parent, String attributeName,
            AttributeList attributes, ObjectName template) throws Exception {
        return (ObjectName) call("createConfigDataByTemplate",
                new Object[] { session, parent, attributeName, attributes, template },
                new String[] { SESSION, NAME, STRING, ATTRIBUTES, NAME });
    }

    public void deleteConfigData(Session session, ObjectName configObject) throws Exception {
        call("deleteConfigData", new Object[] { session, configObject }, new String[] { SESSION, NAME });
    }

    public ObjectName[] getRelationship(Session session, ObjectName parent, String relationshipName) throws Exception {
        return (ObjectName[]) call("getRelationship", new Object[] { session, parent, relationshipName },
                new String[] { SESSION, NAME, STRING });
    }

    public void addElement(Session session, ObjectName parent, String attributeName, Object value, int index)
            throws Exception {
        call("addElement", new Object[] { session, parent, attributeName, value, Integer.valueOf(index) },
                new String[] { SESSION, NAME, STRING, Object.class.getName(), "int" });
    }

    public AttributeList getAttributesMetaInfo(String type) throws Exception {
        return (AttributeList) call("getAttributesMetaInfo", new Object[] { type }, new String[] { STRING });
    }

    public String[] getUnsavedChanges(Session session) throws Exception {
        return (String[]) call("getUnsavedChanges", new Object[] { session }, new String[] { SESSION });
    }

    public void save(Session session, boolean overwriteOnConflict) throws Exception {
        call("save", new Object[] { session, Boolean.valueOf(overwriteOnConflict) }, new String[] { SESSION, "boolean" });
    }

    public void discard(Session session) throws Exception {
        call("discard", new Object[] { session }, new String[] { SESSION });
    }
}
