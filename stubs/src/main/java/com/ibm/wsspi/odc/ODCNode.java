// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.wsspi.odc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of the cell's runtime state tree: a name, properties, and child nodes by type.
 */
public class ODCNode {

    private final String name;

    private final Map<String, Object> properties = new HashMap<>();

    private final Map<String, List<ODCNode>> nodes = new HashMap<>();

    public ODCNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Object getProperty(String key) throws ODCException {
        return properties.get(key);
    }

    public ODCNode[] getNodes(String type) throws ODCException {
        List<ODCNode> children = nodes.get(type);
        return children == null ? new ODCNode[0] : children.toArray(new ODCNode[0]);
    }

    /** Setup and state changes. */
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    /** Setup: adds a child node of the given type. */
    public void addNode(String type, ODCNode child) {
        nodes.computeIfAbsent(type, t -> new ArrayList<>()).add(child);
    }
}
