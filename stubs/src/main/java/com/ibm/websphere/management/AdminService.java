// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.websphere.management;

import com.ibm.websphere.management.exception.ConnectorException;
import com.ibm.websphere.management.wlm.ClusterData;
import com.ibm.ws.xd.operations.util.ODCQueryUtil;
import com.ibm.wsspi.odc.ODCException;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.xd.XDODCHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

/**
 * The admin service of this process. It serves the deployment manager's ClusterMgr,
 * PlacementControllerMBean and one Cluster MBean per cluster in-process, answering from the
 * cell's runtime tree.
 */
public class AdminService implements AdminClient {

    private static final XDODCHelper xd = XDODCHelper.getXdInstance();

    private final String cellName;

    private final String processType;

    public AdminService(String cellName, String processType) {
        this.cellName = cellName;
        this.processType = processType;
    }

    public String getCellName() {
        return cellName;
    }

    public String getProcessType() {
        return processType;
    }

    /**
     * This stub ignores query and returns every served name that matches pattern, whereas JMX
     * queryNames also filters the names by a non-null QueryExp.
     */
    public Set queryNames(ObjectName pattern, QueryExp query) throws ConnectorException {
        try {
            return names(pattern);
        } catch (ODCException | MalformedObjectNameException e) {
            throw new ConnectorException("Can not list the MBeans", e);
        }
    }

    /**
     * This stub ignores signature and picks operations by name alone, whereas JMX uses the
     * signature to choose among operations. It answers only the ClusterMgr, Cluster and
     * PlacementControllerMBean operations handled here, from the runtime tree, and throws
     * ReflectionException for any other.
     */
    public Object invoke(ObjectName name, String operation, Object[] params, String[] signature) throws InstanceNotFoundException, MBeanException, ReflectionException {
        try {
            if (name == null || !names(name).contains(name)) {
                throw new InstanceNotFoundException(String.valueOf(name));
            }
            String type = name.getKeyProperty("type");
            if (type.equals("ClusterMgr") && operation.equals("retrieveClusterByMember")) {
                ODCNode cluster = ODCQueryUtil.getClusterNodeForServer(cellName, (String) params[1], (String) params[0]);
                if (cluster == null) {
                    return null;
                }
                ClusterData data = new ClusterData();
                data.clusterName = cluster.getName();
                return data;
            }
            if (type.equals("Cluster") && (operation.equals("getAvailable") || operation.equals("setAvailable") || operation.equals("setUnavailable"))) {
                ODCNode member = member(name.getKeyProperty("name"), (String) params[1], (String) params[0]);
                if (operation.equals("getAvailable")) {
                    Object available = member.getProperty(xd.serverAvailable);
                    return available == null ? Boolean.TRUE : available;
                }
                member.setProperty(xd.serverAvailable, Boolean.valueOf(operation.equals("setAvailable")));
                return null;
            }
            if (type.equals("PlacementControllerMBean") && operation.equals("findBestLocation")) {
                return findBestLocation((String) params[0], (String) params[1], (String) params[2]);
            }
        } catch (ODCException | MalformedObjectNameException e) {
            throw new MBeanException(e);
        }
        throw new ReflectionException(new NoSuchMethodException(operation), "No operation " + operation + " on " + name);
    }

    /** The MBeans served here that match pattern, in the domain the pattern names. */
    private Set<ObjectName> names(ObjectName pattern) throws ODCException, MalformedObjectNameException {
        List<String> keys = new ArrayList<>();
        keys.add("process=dmgr,type=ClusterMgr");
        keys.add("process=dmgr,type=PlacementControllerMBean");
        for (ODCNode cluster : ODCQueryUtil.getCell(cellName).getNodes(xd.cluster)) {
            keys.add("process=dmgr,type=Cluster,name=" + cluster.getName());
        }
        Set<ObjectName> names = new LinkedHashSet<>();
        for (String k : keys) {
            ObjectName on = new ObjectName(pattern.getDomain() + ":" + k);
            if (pattern.apply(on)) {
                names.add(on);
            }
        }
        return names;
    }

    private ODCNode member(String clusterName, String node, String server) throws ODCException, MBeanException {
        ODCNode cluster = ODCQueryUtil.getClusterNodeForServer(cellName, node, server);
        if (cluster == null || !cluster.getName().equals(clusterName)) {
            throw new MBeanException(new IllegalArgumentException(server + " on " + node + " is not a member of " + clusterName));
        }
        return ODCQueryUtil.getServerNode(cellName, node, server);
    }

    /**
     * "cell/node/server" of the first other member of the server's cluster that is neither
     * started, starting nor in maintenance mode; null when no other member is free; the server
     * itself when it is alone in its cluster.
     */
    private String findBestLocation(String cell, String node, String server) throws ODCException {
        ODCNode cluster = ODCQueryUtil.getClusterNodeForServer(cell, node, server);
        if (cluster == null) {
            return null;
        }
        boolean alone = true;
        for (ODCNode s : cluster.getNodes(xd.server)) {
            String sNode = (String) s.getProperty(xd.serverNodeName);
            if (s.getName().equals(server) && sNode.equals(node)) {
                continue;
            }
            alone = false;
            String state = (String) s.getProperty(xd.serverState);
            String mm = (String) s.getProperty(xd.serverMaintenanceMode);
            if (!"STARTED".equals(state) && !"STARTING".equals(state) && (mm == null || mm.length() == 0 || mm.equals("false"))) {
                return cell + "/" + sNode + "/" + s.getName();
            }
        }
        return alone ? cell + "/" + node + "/" + server : null;
    }
}
