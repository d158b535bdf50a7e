// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.wsspi.xd.agent.node;

import java.util.HashMap;
import java.util.Map;

public class NodeManager {

    private static final NodeManager nodeManager = new NodeManager();

    private final Map<String, Node> nodes = new HashMap<>();

    public static NodeManager getNodeManager() {
        return nodeManager;
    }

    /** Setup: makes a node known. */
    public void addNode(Node node) {
        nodes.put(node.getName(), node);
    }

    public Node getNodeByName(String name) {
        return nodes.get(name);
    }
}
