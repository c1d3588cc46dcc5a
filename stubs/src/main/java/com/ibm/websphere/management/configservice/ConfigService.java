/*
 * Stand-in for the WebSphere Application Server configuration service interface
 * (com.ibm.websphere.management.configservice.ConfigService), which no public registry serves.
 * Only the members the management agent calls.
 */
package com.ibm.websphere.management.configservice;

import com.ibm.websphere.management.Session;

import javax.management.AttributeList;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * Reads and changes a WebSphere cell's configuration inside a session.
 */
public interface ConfigService {

    ObjectName[] resolve(Session session, String containmentPath) throws Exception;

    ObjectName[] resolve(Session session, ObjectName scope, String containmentPath) throws Exception;

    Object getAttribute(Session session, ObjectName parent, String attributeName) throws Exception;

    AttributeList getAttributes(Session session, ObjectName parent, String[] attributeNames, boolean all)
            throws Exception;

    void setAttributes(Session session, ObjectName parent, AttributeList attributes) throws Exception;

    ObjectName[] queryConfigObjects(Session session, ObjectName scope, ObjectName pattern, QueryExp query)
            throws Exception;

    ObjectName[] queryTemplates(Session session, String type) throws Exception;

    ObjectName createConfigData(Session session, ObjectName parent, String attributeName, String type,
            AttributeList attributes) throws Exception;

    ObjectName createConfigDataByTemplate(Session session, ObjectName parent, String attributeName,
            AttributeList attributes, ObjectName template) throws Exception;

    void deleteConfigData(Session session, ObjectName configObject) throws Exception;

    ObjectName[] getRelationship(Session session, ObjectName parent, String relationshipName) throws Exception;

    void addElement(Session session, ObjectName parent, String attributeName, Object value, int index)
            throws Exception;

    AttributeList getAttributesMetaInfo(String type) throws Exception;

    String[] getUnsavedChanges(Session session) throws Exception;

    void save(Session session, boolean overwriteOnConflict) throws Exception;

    void discard(Session session) throws Exception;
}
