// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.websphere.management.configservice;

import javax.management.ObjectName;

public class ConfigServiceHelper {

    /** The name of a config object as its ObjectName carries it. */
    public static String getDisplayName(ObjectName configObject) {
        return ObjectName.unquote(configObject.getKeyProperty("name"));
    }
}
