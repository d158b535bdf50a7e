// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.websphere.management.configservice;

import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.exception.ConfigServiceException;
import com.ibm.websphere.management.exception.ConnectorException;

import javax.management.AttributeList;
import javax.management.ObjectName;

/**
 * The configuration repository: config objects with a type, a name and attributes, under a parent.
 * A session works on its own copy until it is saved or discarded; a null session works on the
 * repository itself.
 */
public interface ConfigService {

    /** Resolves a path "Type=name:Type=name:..."; an empty name matches every object of the type. */
    ObjectName[] resolve(Session session, String containmentPath) throws ConfigServiceException, ConnectorException;

    /** Resolves one step "Type=name" below scope (null scope: the whole repository). */
    ObjectName[] resolve(Session session, ObjectName scope, String step) throws ConfigServiceException, ConnectorException;

    Object getAttribute(Session session, ObjectName configObject, String name) throws ConfigServiceException, ConnectorException;

    void setAttributes(Session session, ObjectName configObject, AttributeList attributes) throws ConfigServiceException, ConnectorException;

    ObjectName addElement(Session session, ObjectName parent, String attributeName, AttributeList attributes, int index) throws ConfigServiceException, ConnectorException;

    void save(Session session, boolean overwriteOnConflict) throws ConfigServiceException, ConnectorException;

    void discard(Session session) throws ConfigServiceException, ConnectorException;
}
