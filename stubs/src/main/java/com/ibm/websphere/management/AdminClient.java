// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.websphere.management;

import com.ibm.websphere.management.exception.ConnectorException;

import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

/**
 * A client of a process's MBeans.
 */
public interface AdminClient {

    Set queryNames(ObjectName pattern, QueryExp query) throws ConnectorException;

    Object invoke(ObjectName name, String operation, Object[] params, String[] signature) throws InstanceNotFoundException, MBeanException, ReflectionException, ConnectorException;
}
