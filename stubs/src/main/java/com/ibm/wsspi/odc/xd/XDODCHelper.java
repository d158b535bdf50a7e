// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.wsspi.odc.xd;

/**
 * The node types and property keys of the cell's runtime state tree.
 */
public class XDODCHelper {

    private static final XDODCHelper instance = new XDODCHelper();

    /** Node type of a cell's clusters. */
    public final String cluster = "cluster";

    /** Cluster property: "dynamic" or "static". */
    public final String clusterType = "clusterType";

    /** Cluster property of a dynamic cluster: "manual", "automatic", ... */
    public final String clusterMode = "clusterMode";

    /** Node type of a cluster's servers. */
    public final String server = "server";

    /** Server property: "STARTED", "STARTING", "STOPPED", ... */
    public final String serverState = "serverState";

    /** Server property: its maintenance mode ("true", "false", "break" or empty). */
    public final String serverMaintenanceMode = "serverMaintenanceMode";

    /** Server property: the name of its node. */
    public final String serverNodeName = "serverNodeName";

    /** Server property: APPLICATION_SERVER, DEPLOYMENT_MANAGER, NODE_AGENT, ... */
    public final String serverType = "serverType";

    /** Server property: Boolean availability in its cluster, true until set. */
    public final String serverAvailable = "serverAvailable";

    public static XDODCHelper getXdInstance() {
        return instance;
    }
}
