// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.wsspi.xd.services.remoteagent;

/**
 * An agent node's remote service; ping tells whether the node is reachable.
 */
public class RemoteAgentRPCService {

    private final boolean reachable;

    public RemoteAgentRPCService(boolean reachable) {
        this.reachable = reachable;
    }

    public boolean ping() {
        return reachable;
    }
}
