package example;

import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.configservice.InMemoryConfigService;
import com.ibm.ws.xd.config.server.commands.MMServerUtil;
import com.ibm.ws.xd.config.workclass.rule.WorkClassRuleOperandValueValidatorImpl;
import com.ibm.ws.xd.operations.util.ODCQueryUtil;
import com.ibm.wsspi.classify.OperandValueValidator;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.xd.XDODCHelper;

import javax.management.ObjectName;

/**
 * Does the callers' part on the stand-in cell: a rule parser validating two operands, and an admin
 * command putting a server into maintenance mode and taking it out again.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        OperandValueValidator validator = new WorkClassRuleOperandValueValidatorImpl();
        // By the validator's own test, the String passes and the Integer is refused with
        // RuleParserException.
        for (Object operand : new Object[] { "gold", Integer.valueOf(7) }) {
            try {
                validator.validate(operand);
                System.out.println("operand " + operand + ": valid");
            } catch (Exception e) {
                System.out.println("operand " + operand + ": refused with " + e.getClass().getName());
            }
        }

        // A cell with one dynamic cluster of two started servers on one node.
        XDODCHelper xd = XDODCHelper.getXdInstance();
        // The admin service's cell name must equal the ODCNode cell's name, since lookups go
        // through the cell name.
        AdminServiceFactory.setAdminService(new AdminService("cell1", "DeploymentManager"));
        ODCNode cell = new ODCNode("cell1");
        ODCNode cluster = new ODCNode("cluster1");
        cluster.setProperty(xd.clusterType, "dynamic");
        cluster.setProperty(xd.clusterMode, "automatic");
        cell.addNode(xd.cluster, cluster);
        ODCQueryUtil.setCell(cell);
        InMemoryConfigService cs = new InMemoryConfigService();
        ObjectName node = cs.create(null, "Node", "node1");
        for (String name : new String[] { "server1", "server2" }) {
            ODCNode server = new ODCNode(name);
            server.setProperty(xd.serverNodeName, "node1");
            server.setProperty(xd.serverState, "STARTED");
            server.setProperty(xd.serverType, "APPLICATION_SERVER");
            cluster.addNode(xd.server, server);
            // The ApplicationServer child has an empty name, so a containment path ending in
            // "ApplicationServer=" matches it.
            cs.create(cs.create(node, "Server", name), "ApplicationServer", "");
        }

        MMServerUtil util = new MMServerUtil();
        util.setMaintenanceMode(cs, "node1", "server1", "true");
        print("after setMaintenanceMode", util, cs);
        util.unsetMaintenanceMode(cs, "node1", "server1");
        print("after unsetMaintenanceMode", util, cs);
    }

    /**
     * Both reads here pass no session.
     */
    private static void print(String step, MMServerUtil util, InMemoryConfigService cs) throws Exception {
        System.out.println(step + ": checkMode=" + util.checkMode(cs, "node1", "server1")
                           + " queryServerAvailability=" + util.queryServerAvailability(cs, "node1", "server1"));
    }
}
