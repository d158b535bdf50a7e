// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.ws.xd.admin.utils;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminServiceFactory;

import java.util.logging.Logger;

/**
 * Reaches the deployment manager and synchronises nodes; the deployment manager's MBeans are
 * served in-process, and a synchronisation is only logged.
 */
public class ConfigUtils {

    private static final Logger logger = Logger.getLogger(ConfigUtils.class.getName());

    public static AdminClient getDMGRAdminClient() {
        return AdminServiceFactory.getAdminService();
    }

    public static void syncNode(String node) {
        logger.info("synchronising node " + node);
    }

    public static void syncActiveNodes(boolean restart) {
        logger.info("synchronising all active nodes");
    }
}
