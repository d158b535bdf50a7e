// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.ws.xd.operations.util;

import com.ibm.wsspi.odc.ODCException;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.xd.XDODCHelper;

/**
 * Queries on the cell's runtime state tree: a cell node with cluster children, each with server
 * children.
 */
public class ODCQueryUtil {

    private static final XDODCHelper xd = XDODCHelper.getXdInstance();

    private static ODCNode cell;

    /** Setup: the cell's tree. */
    public static void setCell(ODCNode cellNode) {
        cell = cellNode;
    }

    /** The cell's tree; ODCException when it is not the named cell. */
    public static ODCNode getCell(String cellName) throws ODCException {
        if (cell == null || !cell.getName().equals(cellName)) {
            throw new ODCException("Cell " + cellName + " is not known");
        }
        return cell;
    }

    public static ODCNode getClusterNodeForServer(String cellName, String node, String server) throws ODCException {
        ODCNode[] found = find(cellName, node, server);
        return found == null ? null : found[0];
    }

    /** The server's node in the tree, null when there is no such server. */
    public static ODCNode getServerNode(String cellName, String node, String server) throws ODCException {
        ODCNode[] found = find(cellName, node, server);
        return found == null ? null : found[1];
    }

    public static String getServerStateValue(String cellName, String node, String server) throws ODCException {
        ODCNode s = getServerNode(cellName, node, server);
        return s == null ? null : (String) s.getProperty(xd.serverState);
    }

    public static String getServerTypeValue(String cellName, String node, String server) throws ODCException {
        ODCNode s = getServerNode(cellName, node, server);
        return s == null ? null : (String) s.getProperty(xd.serverType);
    }

    private static ODCNode[] find(String cellName, String node, String server) throws ODCException {
        for (ODCNode c : getCell(cellName).getNodes(xd.cluster)) {
            for (ODCNode s : c.getNodes(xd.server)) {
                if (s.getName().equals(server) && node.equals(s.getProperty(xd.serverNodeName))) {
                    return new ODCNode[] { c, s };
                }
            }
        }
        return null;
    }
}
