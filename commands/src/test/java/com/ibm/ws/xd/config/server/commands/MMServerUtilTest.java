/*
 * These tests build a small cell twice before each test, once as a runtime tree of ODCNode objects
 * and once as config objects in an in-memory repository. MMServerUtil is then driven against both,
 * and its effects are read back through checkMode, queryServerAvailability and the runtime server
 * state. The admin service factory and the ODCQueryUtil cell are static, so buildCell resets both
 * for every test. The savesFail flag makes every save on the repository throw, so the tests can
 * check how save failures are reported.
 */
package com.ibm.ws.xd.config.server.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.InMemoryConfigService;
import com.ibm.websphere.management.exception.ConfigServiceException;
import com.ibm.ws.management.configservice.WorkspaceHelper;
import com.ibm.ws.sm.workspace.WorkSpace;
import com.ibm.ws.xd.agent.replication.NodeSync;
import com.ibm.ws.xd.config.server.commands.exceptions.MaintenanceModeException;
import com.ibm.ws.xd.operations.util.ODCQueryUtil;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.xd.XDODCHelper;
import com.ibm.wsspi.xd.agent.node.Node;
import com.ibm.wsspi.xd.agent.node.NodeManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.ObjectName;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs MMServerUtil on a small stand-in cell: node n1 with the dynamic cluster dc1 in automatic
 * mode (minInstances 2; s1 and s2 started, s3 stopped), dc2 in manual mode (m1), solo in
 * automatic mode (alone), and a static cluster holding the deployment manager.
 */
public class MMServerUtilTest {

    /**
     * Gives each test its own directory, which the agent-refresh test uses as the workspace root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Supplies the property keys (cluster type and mode, server node, state and type) that tag the
     * runtime nodes; the AdminService stub reads the same keys back.
     */
    private final XDODCHelper xd = XDODCHelper.getXdInstance();

    private final MMServerUtil util = new MMServerUtil();

    private InMemoryConfigService cs;

    /**
     * While true, every save on cs throws before it reaches super.save, so the repository keeps
     * its state from before the session's changes.
     */
    private boolean savesFail;

    /**
     * The config object for node n1; every Server is created under it, and node custom properties
     * are added to it.
     */
    private ObjectName n1;

    /**
     * The runtime root for cell c1, registered with ODCQueryUtil, under which the cluster and
     * server nodes hang.
     */
    private ODCNode cell;

    @Before
    public void buildCell() throws Exception {
        // The admin service's cell name, c1, must match the ODCNode cell below; the unknown-cell
        // test swaps it for "other" to make those lookups miss.
        AdminServiceFactory.setAdminService(new AdminService("c1", "DeploymentManager"));
        cell = new ODCNode("c1");
        ODCQueryUtil.setCell(cell);
        // An anonymous subclass, so that a failed save can be forced per test through savesFail
        // while normal saves still make the session copy the repository.
        cs = new InMemoryConfigService() {
            public void save(Session session, boolean overwriteOnConflict) throws ConfigServiceException {
                if (savesFail) {
                    throw new ConfigServiceException("save failed");
                }
                super.save(session, overwriteOnConflict);
            }
        };
        // With a null session this creates the object directly in the repository, so no save is
        // needed during setup.
        n1 = cs.create(null, "Node", "n1");
        ODCNode dc1 = cluster("dc1", "dynamic", "automatic");
        server(dc1, "s1", "STARTED", "APPLICATION_SERVER");
        server(dc1, "s2", "STARTED", "APPLICATION_SERVER");
        server(dc1, "s3", "STOPPED", "APPLICATION_SERVER");
        // Gives dc1 a minimum of 2 instances while only s1 and s2 are started, so taking one of
        // them out would leave one; the first test therefore expects the stopped s3 to be started
        // as a replacement.
        cs.setAttributes(null, cs.create(null, "DynamicCluster", "dc1"), new AttributeList(Arrays.asList(new Attribute("minInstances", 2))));
        server(cluster("dc2", "dynamic", "manual"), "m1", "STARTED", "APPLICATION_SERVER");
        server(cluster("solo", "dynamic", "automatic"), "alone", "STARTED", "APPLICATION_SERVER");
        // A static cluster has no mode, so the mode property is set to null.
        server(cluster("st1", "static", null), "dmgr", "STARTED", "DEPLOYMENT_MANAGER");
    }

    private ODCNode cluster(String name, String type, String mode) {
        ODCNode c = new ODCNode(name);
        c.setProperty(xd.clusterType, type);
        c.setProperty(xd.clusterMode, mode);
        cell.addNode(xd.cluster, c);
        return c;
    }

    /**
     * Registers the server in both trees. The ApplicationServer child gets an empty name, and an
     * empty name in a containment path matches every object of the type, so
     * "Node=n1:Server=s1:ApplicationServer=" still finds this child.
     */
    private void server(ODCNode cluster, String name, String state, String type) throws Exception {
        ODCNode s = new ODCNode(name);
        s.setProperty(xd.serverNodeName, "n1");
        s.setProperty(xd.serverState, state);
        s.setProperty(xd.serverType, type);
        cluster.addNode(xd.server, s);
        cs.create(cs.create(n1, "Server", name), "ApplicationServer", "");
    }

    /**
     * Reads the runtime state of a server on n1 in cell c1 from the ODC tree, not from the config
     * repository.
     */
    private String state(String server) throws Exception {
        return ODCQueryUtil.getServerStateValue("c1", "n1", server);
    }

    @Test
    public void setStartsAReplacementAtTheMinimumAndMarksTheServerUnavailable() throws Exception {
        // In the AdminService stub, s3 is the first other member of dc1 that is neither started,
        // starting nor in maintenance mode, so it is the location offered for a replacement.
        util.setMaintenanceMode(cs, "n1", "s1", "true");
        assertEquals("STARTED", state("s3"));
        assertEquals("true", util.checkMode(cs, "n1", "s1"));
        assertEquals("false", util.queryServerAvailability(cs, "n1", "s1"));
    }

    @Test
    public void stopWritesBreakAndStopsTheServer() throws Exception {
        // The "stop" value is expected to be recorded as "break" and to stop m1 in the runtime
        // tree.
        util.setMaintenanceMode(cs, "n1", "m1", "stop");
        assertEquals("break", util.checkMode(cs, "n1", "m1"));
        assertEquals("STOPPED", state("m1"));
    }

    @Test
    public void setIsRefusedWithoutAReplacementOrForAServerTypeWithoutMaintenanceMode() throws Exception {
        try {
            // The stub's findBestLocation returns the server itself when it is alone in its
            // cluster; the call must still be refused, and the mode must stay "false".
            util.setMaintenanceMode(cs, "n1", "alone", "true");
            fail("a server alone in its cluster must be refused");
        } catch (MaintenanceModeException expected) {
        }
        assertEquals("false", util.checkMode(cs, "n1", "alone"));
        try {
            // Even with the last flag set to true, a server of type DEPLOYMENT_MANAGER must be
            // refused.
            util.setMaintenanceMode(cs, "n1", "dmgr", "true", true, true);
            fail("a deployment manager must be refused");
        } catch (MaintenanceModeException expected) {
        }
        assertEquals("false", util.checkMode(cs, "n1", "dmgr"));
    }

    @Test
    public void unknownCellFailsUnlessExceptionsAreSuppressed() throws Exception {
        // The ODC tree only knows cell c1, so every lookup made for cell "other" misses.
        AdminServiceFactory.setAdminService(new AdminService("other", "DeploymentManager"));
        try {
            util.setMaintenanceMode(cs, "n1", "m1", "true", true, false);
            fail("a cell that the ODC does not know must fail");
        } catch (MaintenanceModeException expected) {
        }
        assertEquals("false", util.checkMode(cs, "n1", "m1"));
        // The same call with the last flag set to true must go through and write the mode, despite
        // the unknown cell.
        util.setMaintenanceMode(cs, "n1", "m1", "true", true, true);
        assertEquals("true", util.checkMode(cs, "n1", "m1"));
    }

    @Test
    public void suppliedSessionIsSavedByTheCallerInManualModeAndHereOtherwise() throws Exception {
        // Session uses identity equality, because the stub does not override equals, so each new
        // Session gets its own copy of the repository; the id is only a label.
        Session manual = new Session("manual", false);
        util.setMaintenanceMode(manual, cs, "n1", "m1", "true", true, false);
        // m1 is in the manual-mode cluster dc2, so its change stays in the session's copy and is
        // not yet visible in the repository.
        assertEquals("false", util.checkMode(cs, "n1", "m1"));
        MMServerUtil.saveAndSyncActiveNodes(cs, manual);
        assertEquals("true", util.checkMode(cs, "n1", "m1"));

        // s3 is in the automatic-mode cluster dc1, and there the change is expected to be saved by
        // setMaintenanceMode itself.
        util.setMaintenanceMode(new Session("automatic", false), cs, "n1", "s3", "true", true, false);
        assertEquals("true", util.checkMode(cs, "n1", "s3"));
    }

    @Test
    public void failedSavesReachTheCaller() throws Exception {
        // Each of the three save paths must report the failure as MaintenanceModeException, not as
        // a ConfigServiceException.
        savesFail = true;
        try {
            util.setMaintenanceMode(cs, "n1", "m1", "true");
            fail("a failed save of an own session must reach the caller");
        } catch (MaintenanceModeException expected) {
        }
        try {
            util.setMaintenanceMode(new Session("automatic", false), cs, "n1", "s3", "true", true, false);
            fail("a failed save of a supplied session must reach the caller");
        } catch (MaintenanceModeException expected) {
        }
        try {
            MMServerUtil.saveAndSyncActiveNodes(cs, new Session("manual", false));
            fail("a failed save and sync must reach the caller");
        } catch (MaintenanceModeException expected) {
        }
        // Because each failed save threw before super.save, the repository still has m1 out of
        // maintenance mode.
        assertEquals("false", util.checkMode(cs, "n1", "m1"));
    }

    @Test
    public void unsetTakesTheServerOutAndMarksItAvailable() throws Exception {
        util.setMaintenanceMode(cs, "n1", "m1", "true");
        util.unsetMaintenanceMode(cs, "n1", "m1");
        // The overload with a null session reads the repository itself.
        assertEquals("false", util.checkMode(null, cs, "n1", "m1"));
        assertEquals("true", util.queryServerAvailability(cs, "n1", "m1"));
    }

    @Test
    public void unsetIsRefusedWhileTheNodeIsInMaintenanceMode() throws Exception {
        util.setMaintenanceMode(cs, "n1", "m1", "true");
        // Puts node n1 itself into maintenance mode through a Property directly in the repository;
        // the stub does not keep the index of -1.
        cs.addElement(null, n1, "properties", new AttributeList(Arrays.asList(new Attribute("name", "node.maintenancemode"), new Attribute("value", "true"))), -1);
        try {
            util.unsetMaintenanceMode(cs, "n1", "m1");
            fail("unsetting must be refused while the node is in maintenance mode");
        } catch (MaintenanceModeException expected) {
        }
        assertEquals("true", util.checkMode(cs, "n1", "m1"));
    }

    @Test
    public void customPropertiesAreCreatedThenUpdatedInPlace() throws Exception {
        // A server property that was never set reads as the string "Not Set", not as null.
        assertEquals("Not Set", util.getCustomProperty(null, cs, "s1", "n1", "weight"));
        util.setCustomProperty(null, cs, "s1", "n1", "weight", "1");
        // The second set must update the existing Property; the resolve at the end of this test
        // counts exactly one Property named weight under s1's ApplicationServer.
        util.setCustomProperty(null, cs, "s1", "n1", "weight", "2");
        assertEquals("2", util.getCustomProperty(null, cs, "s1", "n1", "weight"));
        // Custom properties belong to each server separately, so s2 must not see the value set on
        // s1.
        assertEquals("Not Set", util.getCustomProperty(null, cs, "s2", "n1", "weight"));
        String path = util.formatContainmentPath("n1", "s1", "ApplicationServer");
        assertEquals("Node=n1:Server=s1:ApplicationServer=", path);
        assertEquals(1, cs.resolve(null, cs.resolve(null, path)[0], "Property=weight").length);
    }

    @Test
    public void nodeCustomPropertyIsReadAndNullWhenMissing() throws Exception {
        // The Property is added with a null session, so the read with a null session sees it
        // without a save.
        cs.addElement(null, n1, "properties", new AttributeList(Arrays.asList(new Attribute("name", "node.maintenancemode"), new Attribute("value", "true"))), -1);
        assertEquals("true", util.getNodeCustomProperty(null, cs, "n1", "node.maintenancemode"));
        assertNull(util.getNodeCustomProperty(null, cs, "n1", "other"));
        // A node that does not exist yields null rather than an exception.
        assertNull(util.getNodeCustomProperty(null, cs, "n9", "node.maintenancemode"));
    }

    @Test
    public void availabilityIsSetInTheDeploymentManagerAndThroughItsAdminClient() throws Exception {
        // The same steps run once as the deployment manager and once as a managed process, and
        // both passes must give the same results; processType is the assertion message, so it
        // names the pass that failed.
        for (String processType : new String[] { "DeploymentManager", "ManagedProcess" }) {
            AdminService adminService = new AdminService("c1", processType);
            AdminServiceFactory.setAdminService(adminService);
            util.setUnavailable("n1", "s2");
            assertEquals(processType, "false", util.queryServerAvailability(cs, "n1", "s2"));
            util.setAvailable("n1", "s2");
            assertEquals(processType, "true", util.queryServerAvailability(cs, "n1", "s2"));
            // This overload takes the admin client explicitly, with null as its second argument.
            util.setUnavailable(adminService, null, "n1", "s2");
            assertEquals(processType, "false", util.queryServerAvailability(cs, "n1", "s2"));
        }
        // A server that is unknown to the cell yields null availability.
        assertNull(util.queryServerAvailability(cs, "n1", "nosuch"));
    }

    @Test
    public void onlyReachableAgentNodesAreRefreshed() throws Exception {
        // Lays the nodes out as cells/c1/nodes/<node>/serverindex.xml under the temporary root,
        // which is then set as the workspace root.
        File nodes = folder.newFolder("cells", "c1", "nodes");
        // Of the four nodes, "agent" and "unreachable" list an XDAGENT entry, "plain" lists only
        // an application server, and "bare" has no serverindex.xml at all.
        serverIndex(nodes, "agent", "middlewareagent", "XDAGENT");
        serverIndex(nodes, "unreachable", "middlewareagent", "XDAGENT");
        serverIndex(nodes, "plain", "server1", "APPLICATION_SERVER");
        new File(nodes, "bare").mkdir();
        WorkspaceHelper.setRoot(folder.getRoot());
        for (String name : new String[] { "agent", "unreachable", "plain", "bare" }) {
            // The second Node argument is false only for "unreachable".
            NodeManager.getNodeManager().addNode(new Node(name, !name.equals("unreachable")));
        }
        List<String> refreshed = new ArrayList<>();
        // Captures every record logged under NodeSync's name, in order, to see which nodes get
        // refreshed.
        Logger log = Logger.getLogger(NodeSync.class.getName());
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                refreshed.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        log.addHandler(handler);
        try {
            MMServerUtil.syncActiveXDAgentNodes(null, null);
        } finally {
            // Loggers are global to the JVM, so the handler is removed even if the sync throws, to
            // keep it from capturing records in later tests.
            log.removeHandler(handler);
        }
        // Exactly one refresh is expected: the reachable node that lists an XDAGENT entry.
        assertEquals(Arrays.asList("refreshing node agent"), refreshed);
        WorkSpace ws = WorkspaceHelper.getWorkspace(null);
        // A node directory without serverindex.xml must give false, not an exception.
        assertFalse(MMServerUtil.isXDAgent(ws, ws.findContext("cells/c1/nodes/bare"), "bare"));
    }

    /**
     * Writes a minimal serverindex.xml with a single serverEntries element naming one server and
     * its type.
     */
    private void serverIndex(File nodes, String node, String serverName, String serverType) throws Exception {
        File dir = new File(nodes, node);
        dir.mkdir();
        Files.writeString(new File(dir, "serverindex.xml").toPath(), "<serverindex:ServerIndex xmlns:serverindex=\"urn:serverindex\">\n"
                                                                      + "  <serverEntries serverName=\"" + serverName + "\" serverType=\"" + serverType + "\"/>\n"
                                                                      + "</serverindex:ServerIndex>\n");
    }
}
