// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.wsspi.xd.agent.node;

import com.ibm.ws.xd.agent.replication.NodeSync;
import com.ibm.wsspi.xd.services.remoteagent.RemoteAgentRPCService;

/**
 * An agent node and its services.
 */
public class Node {

    private final String name;

    private final boolean reachable;

    /** Setup: a node, reachable or not. */
    public Node(String name, boolean reachable) {
        this.name = name;
        this.reachable = reachable;
    }

    public String getName() {
        return name;
    }

    public Object getService(String service) {
        if (service.equals("RemoteAgentRPCService")) {
            return new RemoteAgentRPCService(reachable);
        }
        if (service.equals("NodeSync")) {
            return new NodeSync(name);
        }
        return null;
    }
}
