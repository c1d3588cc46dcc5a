/*
 * Stand-in for the WebSphere Application Server configuration helper
 * (com.ibm.websphere.management.configservice.ConfigServiceHelper), which no public registry serves.
 * Only the members the management agent calls. In this stand-in a configuration object is named
 * "WebSphere:type=<type>[,name=<display name>][,id=<config data id>]", and a configuration
 * AttributeList carries its object's id as the attribute "id".
 */
package com.ibm.websphere.management.configservice;

import java.util.Iterator;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class ConfigServiceHelper {

    private static final String DOMAIN = "WebSphere";

    private ConfigServiceHelper() {
    }

    /**
     * Names the configuration objects with the given id, type and display name; a null part
     * matches any value.
     */
    public static ObjectName createObjectName(String configDataId, String type, String name)
            throws MalformedObjectNameException {
        StringBuffer pattern = new StringBuffer(DOMAIN).append(':');
        if (type != null) {
            pattern.append("type=").append(type).append(',');
        }
        if (name != null) {
            pattern.append("name=").append(ObjectName.quote(name)).append(',');
        }
        if (configDataId != null) {
            pattern.append("id=").append(ObjectName.quote(configDataId)).append(',');
        }
        return ObjectName.getInstance(pattern.append('*').toString());
    }

    public static ObjectName createObjectName(String configDataId, String type) throws MalformedObjectNameException {
        return createObjectName(configDataId, type, null);
    }

    public static ObjectName createObjectName(String configDataId) throws MalformedObjectNameException {
        return createObjectName(configDataId, null, null);
    }

    public static String getDisplayName(ObjectName configObject) {
        String name = configObject.getKeyProperty("name");
        return name == null ? null : ObjectName.unquote(name);
    }

    public static String getConfigDataId(AttributeList configObject) {
        Object id = getAttributeValue(configObject, "id");
        return id == null ? null : id.toString();
    }

    public static Object getAttributeValue(AttributeList attributes, String name) {
        for (Iterator it = attributes.iterator(); it.hasNext();) {
            Attribute attribute = (Attribute) it.next();
            if (attribute.getName().equals(name)) {
                return attribute.getValue();
            }
        }
        return null;
    }

    /**
     * Replaces the named attribute's value, or adds the attribute.
     */
    public static void setAttributeValue(AttributeList attributes, String name, Object value) {
        for (int i = 0; i < attributes.size(); i++) {
            if (((Attribute) attributes.get(i)).getName().equals(name)) {
                attributes.set(i, new Attribute(name, value));
                return;
            }
        }
        attributes.add(new Attribute(name, value));
    }
}
