// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.ws.xd.middlewareserver.commands;

import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.ws.xd.operations.util.ODCQueryUtil;
import com.ibm.wsspi.odc.ODCException;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.xd.XDODCHelper;

/**
 * Starts, stops and reports servers by setting and reading their state in the cell's runtime tree.
 */
public class MiddlewareServerAdminUtils {

    private static final XDODCHelper xd = XDODCHelper.getXdInstance();

    public static void startMiddlewareServer(String node, String server) throws ODCException {
        ODCNode s = server(node, server);
        if (s != null) {
            s.setProperty(xd.serverState, "STARTED");
        }
    }

    /** Boolean.TRUE once stopped, Boolean.FALSE when there is no such server. */
    public static Object stopMiddlewareServerImmediate(String node, String server) throws ODCException {
        ODCNode s = server(node, server);
        if (s == null) {
            return Boolean.FALSE;
        }
        s.setProperty(xd.serverState, "STOPPED");
        return Boolean.TRUE;
    }

    /** "RUNNING" for a started server, else "STOPPED". */
    public static String getProcessStatus(String node, String server) {
        try {
            ODCNode s = server(node, server);
            if (s != null && "STARTED".equals(s.getProperty(xd.serverState))) {
                return "RUNNING";
            }
        } catch (ODCException e) {
            // not known in this cell: not running
        }
        return "STOPPED";
    }

    public static boolean isForeignServer(String serverType) {
        return serverType != null && !serverType.equals("APPLICATION_SERVER");
    }

    private static ODCNode server(String node, String server) throws ODCException {
        return ODCQueryUtil.getServerNode(AdminServiceFactory.getAdminService().getCellName(), node, server);
    }
}
