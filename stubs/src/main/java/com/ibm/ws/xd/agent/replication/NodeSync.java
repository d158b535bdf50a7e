// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.ws.xd.agent.replication;

import java.util.logging.Logger;

/**
 * An agent node's synchronisation service; a refresh is only logged.
 */
public class NodeSync {

    private static final Logger logger = Logger.getLogger(NodeSync.class.getName());

    private final String nodeName;

    public NodeSync(String nodeName) {
        this.nodeName = nodeName;
    }

    public void refresh(boolean force) {
        logger.info("refreshing node " + nodeName);
    }
}
