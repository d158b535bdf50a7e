// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.ws.util;

public class XDConstants {

    /** The deployment manager and node agents can not go into maintenance mode; other servers can. */
    public static boolean serverTypeSupportsMM(String serverType) {
        return !"DEPLOYMENT_MANAGER".equals(serverType) && !"NODE_AGENT".equals(serverType);
    }
}
