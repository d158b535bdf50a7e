/*
 * Manages a middleware server's maintenance mode, which is stored as the "server.maintenancemode"
 * custom property on the server's configuration object through ConfigService. setMaintenanceMode
 * and unsetMaintenanceMode are the entry points. Each reads the current value with checkMode,
 * which goes through getCustomProperty, and writes a new value with setCustomProperty only when
 * the value differs. Around that write, setMaintenanceMode checks the dynamic cluster minimum
 * policy, may start a replacement server, optionally stops the target, and marks it unavailable
 * through the deployment manager's ClusterMgr and Cluster MBeans; unsetMaintenanceMode marks it
 * available again. Both then synchronize nodes, including XD agent nodes. Public operations push
 * server credentials when security is enabled and pop them in finally, and when no Session is
 * passed they create one and discard it on exit.
 */
package com.ibm.ws.xd.config.server.commands;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.websphere.management.exception.ConfigServiceException;
import com.ibm.websphere.management.exception.ConnectorException;
import com.ibm.websphere.management.wlm.ClusterData;
import com.ibm.websphere.models.config.serverindex.ServerEntry;
import com.ibm.websphere.models.config.serverindex.ServerIndex;
import com.ibm.ws.management.configservice.WorkspaceHelper;
import com.ibm.ws.security.core.SecurityContext;
import com.ibm.ws.sm.workspace.RepositoryContext;
import com.ibm.ws.sm.workspace.WorkSpace;
import com.ibm.ws.sm.workspace.WorkSpaceException;
import com.ibm.ws.sm.workspace.metadata.RepositoryContextType;
import com.ibm.ws.sm.workspace.metadata.RepositoryMetaDataFactory;
import com.ibm.ws.util.XDConstants;
import com.ibm.ws.xd.admin.utils.ConfigUtils;
import com.ibm.ws.xd.agent.replication.NodeSync;
import com.ibm.ws.xd.config.server.commands.exceptions.MaintenanceModeException;
import com.ibm.ws.xd.middlewareserver.commands.MiddlewareServerAdminUtils;
import com.ibm.ws.xd.operations.util.ODCQueryUtil;
import com.ibm.ws.xd.util.SecurityHelper;
import com.ibm.wsspi.odc.ODCException;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.xd.XDODCHelper;
import com.ibm.wsspi.xd.agent.node.Node;
import com.ibm.wsspi.xd.agent.node.NodeManager;
import com.ibm.wsspi.xd.services.remoteagent.RemoteAgentRPCService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * Holds no instance fields, so every instance behaves the same and only its arguments and the
 * static constants drive each call.
 */
public class MMServerUtil {

    /**
     * Trace component shared by all methods; the entry, exit and debug calls are mostly guarded by
     * isEntryEnabled or isDebugEnabled so argument arrays are only built when tracing is on, and
     * the CWMMS message keys resolve against the resource bundle named here.
     */
    protected static final TraceComponent tc = Tr.register(MMServerUtil.class, "admin.server", "com.ibm.ws.xd.config.server.resources.mmserver");

    private static String SERVER_FILENAME = "server.xml";

    private static final String PLACEMENT_CONTROLLER_METHOD_MAINT_MODE_ON = "disableNode";

    private static final String PLACEMENT_CONTROLLER_METHOD_MAINT_MODE_OFF = "enableNode";

    /**
     * Helper method for putting the middleware server into maintenance mode.
     *
     * @param cs
     *            config service object
     * @param node
     *            name of the node the target server resides on
     * @param server
     *            name of the target server
     * @param mm
     *            maintenance mode value ("stop" also stops the server)
     * @throws MaintenanceModeException
     */
    public void setMaintenanceMode(ConfigService cs, String node, String server, String mm) throws MaintenanceModeException {
        // Passes a null session, so the full method creates and later discards its own session,
        // saves through it and syncs the node; suppressExcept is false, so every failure surfaces
        // as MaintenanceModeException.
        this.setMaintenanceMode(null, cs, node, server, mm, true, false);
    }

    /**
     * Helper method for putting the middleware server into maintenance mode.
     *
     * @param cs
     *            config service object
     * @param node
     *            name of the node the target server resides on
     * @param server
     *            name of the target server
     * @param mm
     *            maintenance mode value ("stop" also stops the server)
     * @param saveAndSync
     *            whether to sync the node after the change
     * @param suppressExcept
     *            whether to suppress exceptions
     * @throws MaintenanceModeException
     */
    public void setMaintenanceMode(ConfigService cs, String node, String server, String mm, boolean saveAndSync, boolean suppressExcept)
                                                                                                                                        throws MaintenanceModeException {
        // Same as the five-argument form but lets the caller choose syncing and exception
        // suppression; a session is still created and discarded internally.
        this.setMaintenanceMode(null, cs, node, server, mm, saveAndSync, suppressExcept);
    }

    /**
     * Helper method for putting the middleware server into maintenance mode.
     *
     * @param session
     *            session to use, or null to create one
     * @param cs
     *            config service object
     * @param node
     *            name of the node the target server resides on
     * @param server
     *            name of the target server
     * @param mm
     *            maintenance mode value ("stop" also stops the server)
     * @param saveAndSync
     *            whether to sync the node after the change
     * @param suppressExcept
     *            whether to suppress exceptions
     * @throws MaintenanceModeException
     */
    public void setMaintenanceMode(Session session, ConfigService cs, String node, String server, String mm, boolean saveAndSync, boolean suppressExcept) throws MaintenanceModeException {
        // Trace arguments include both flags boxed as Boolean and this instance.
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "setMaintenanceMode",
                     new Object[] { session, cs, node, server, mm, new Boolean(saveAndSync), new Boolean(suppressExcept), this });

        }

        // sessionSupplied decides ownership: an owned session is saved right after the write and
        // discarded in finally, while a supplied session is only saved when savedNow is set below.
        // savedBefore starts true and is cleared only when the server's dynamic cluster is not in
        // manual mode, which later forces a save of a supplied session.
        boolean sessionSupplied = false;
        boolean savedNow = false;
        boolean savedBefore = true;
        if (session != null)
            sessionSupplied = true;

        // Start message; the matching CWMMS0445I end message at the bottom is only logged when the
        // method returns normally.
        Tr.info(tc, "CWMMS0444I", new Object[] { server, node, mm });

        AdminService adminService = AdminServiceFactory.getAdminService();
        String clusterType = null;
        String serverType = null;

        // Stays null unless credentials were pushed, so the finally block pops exactly what was
        // pushed.
        SecurityHelper.Subject previousSubject = null;
        try {
            if (SecurityContext.isSecurityEnabled()) {
                previousSubject = SecurityHelper.pushServerCredentials();
            }

            // The created session is a private workspace; nothing written through it reaches the
            // repository unless cs.save is called before the discard in finally.
            if (!sessionSupplied) {
                // Create a session of our own
                session = new Session("MMServerUtil_97_", false);
            }

            try {
                // Get the server type for this server
                serverType = ODCQueryUtil.getServerTypeValue(adminService.getCellName(), node, server);
                // This rejection is thrown regardless of suppressExcept; it is not an
                // ODCException, so the catch below lets it pass, and the outer finally still pops
                // credentials and discards an owned session.
                if ((serverType != null) && (!XDConstants.serverTypeSupportsMM(serverType))) {
                    Tr.error(tc, "CWMMS0443E", new Object[] { serverType, server, node });
                    if (tc.isEntryEnabled())
                        Tr.exit(tc, "setMaintenanceMode");
                    throw new MaintenanceModeException("The server type, " + serverType + ", for server " + server + " on node " + node
                                                       + " does not support maintenance mode.  Operation will not continue.");
                }

                // The ODC helper supplies the property keys used to read cluster type, mode,
                // member state and member maintenance mode from ODC nodes.
                XDODCHelper odcProps = XDODCHelper.getXdInstance();
                // clusterNode is the cluster the server belongs to. Its name is used as the dynamic
                // cluster name in getMinInstances.
                ODCNode clusterNode = ODCQueryUtil.getClusterNodeForServer(adminService.getCellName(), node, server);
                if (clusterNode != null) {

                    // Get the cluster type.
                    clusterType = (String) clusterNode.getProperty(odcProps.clusterType);
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "clusterType=" + clusterType);

                    // Get the server's state.
                    String memberState = ODCQueryUtil.getServerStateValue(adminService.getCellName(), node, server);
                    if (null == memberState) {
                        memberState = "";
                    }

                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "memberState=" + memberState);

                    // Only if the server is in a DC and is running should there be a policy check
                    if (clusterType.equals("dynamic")) {

                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "server is member of DC.");

                        try {

                            // The policy check is skipped entirely for a dynamic cluster whose
                            // mode is "manual".
                            String mode = (String) clusterNode.getProperty(odcProps.clusterMode);
                            if (tc.isDebugEnabled())
                                Tr.debug(tc, "mode=" + mode);

                            if (!mode.equals("manual")) {
                                if (tc.isDebugEnabled())
                                    Tr.debug(tc, "DC is not in MANUAL mode.");
                                // Any non-manual mode means a change made through a supplied
                                // session must be saved now rather than left to the caller.
                                savedBefore = false;
                                // A server that is not STARTED cannot reduce the running count, so
                                // no replacement is needed.
                                if (memberState.equals("STARTED")) {
                                    if (tc.isDebugEnabled())
                                        Tr.debug(tc, "server is member of DC and is running - need to check for policy violations.");
                                    // check running instances
                                    int minInstances = getMinInstances(session, cs, clusterNode.getName());
                                    // Counts members that are STARTED or STARTING and whose
                                    // maintenance mode property is null, empty or "false"; the
                                    // target server itself is included when it qualifies. Example:
                                    // four members STARTED, one of them already "true", gives
                                    // numRunning 3.
                                    int numRunning = 0;
                                    ODCNode[] servers = clusterNode.getNodes(odcProps.server);
                                    for (int j = 0; j < servers.length; j++) {
                                        String ss = (String) servers[j].getProperty(odcProps.serverState);
                                        if ("STARTED".equals(ss) || "STARTING".equals(ss)) {
                                            String myState = (String) servers[j].getProperty(odcProps.serverMaintenanceMode);
                                            if (myState == null || myState.length() == 0 || myState.equals("false")) {
                                                numRunning++;
                                            }
                                        }
                                    }

                                    if (tc.isDebugEnabled())
                                        Tr.debug(tc, "DC min policy is " + minInstances + ". Number of running instances is " + numRunning);

                                    // Because the target is usually counted, taking it out would
                                    // leave numRunning minus one. Example: minInstances 2 and
                                    // numRunning 2 leaves 1, below the minimum, so a replacement
                                    // is sought; numRunning 3 skips this branch.
                                    if (numRunning <= minInstances) {
                                        // The placement MBean is looked up locally through
                                        // AdminService, with the query narrowed to the dmgr
                                        // process only when running in the deployment manager.
                                        ObjectName plMBean = getPlacementMBean(adminService);
                                        if (tc.isDebugEnabled())
                                            Tr.debug(tc, "Invoking findBestLocation " + adminService.getCellName() + ":" + node + ":" + server);
                                        // findBestLocation takes cell, node and server names and
                                        // returns the chosen server as a slash-separated
                                        // identifier, which getServerId splits below.
                                        String alternateServer = (String) adminService.invoke(plMBean, "findBestLocation", new Object[] { adminService.getCellName(),
                                                                                                                                         node,
                                                                                                                                         server },
                                                                                              new String[] { "java.lang.String",
                                                                                                            "java.lang.String",
                                                                                                            "java.lang.String" });

                                        // A null answer means no alternate was proposed, and the
                                        // operation goes on to set the mode anyway.
                                        if (alternateServer != null) {
                                            // start this server
                                            String[] values = getServerId(alternateServer);
                                            // Placement chose the very server being taken out;
                                            // this exception is not among the types caught below,
                                            // so it propagates even when suppressExcept is true.
                                            if (values[1].equals(node) && values[2].equals(server)) {
                                                // the alternate server can't be the one going into maintenance mode
                                                Tr.error(tc, "CWMMS0435E", new Object[] { server, node });
                                                throw new MaintenanceModeException("Application PlacementController can not find an alternate server to start in place of the server going into maintenance mode in order to ensure the dynamic cluster does not violate the minimum policy.  Place the cluster into manual mode and resubmit the action to force the server into maintenance mode.");
                                            }
                                            Tr.info(tc, "CWMMS0433I", new Object[] { server, node, values[2], values[1] });
                                            if (tc.isDebugEnabled())
                                                Tr.debug(tc, "call startMiddlewareServer(" + values[1] + "," + values[2] + ")");
                                            // use MSU to start the server

                                            MiddlewareServerAdminUtils.startMiddlewareServer(values[1], values[2]);

                                            // check the server state for 3 minutes
                                            boolean started = false;
                                            // Polls ODC once a second for up to 180000 ms. The
                                            // state is checked before the timeout test, so a
                                            // server reaching STARTED on the last poll still
                                            // counts. Example: STARTED on the 50th poll sets
                                            // started and ends the loop without a further sleep.
                                            boolean startTimedOut = false;
                                            long timeStart = System.currentTimeMillis();
                                            while (!started && !startTimedOut) {
                                                memberState = ODCQueryUtil.getServerStateValue(adminService.getCellName(), values[1], values[2]);
                                                if (memberState != null && memberState.equals("STARTED")) {
                                                    started = true;
                                                }

                                                // stop waiting once more than 3 minutes have passed
                                                if (System.currentTimeMillis() > (timeStart + 180000)) {
                                                    startTimedOut = true;
                                                }

                                                // if started is not true and we haven't timed out sleep for 1 second.
                                                if (!started && !startTimedOut) {
                                                    // Interruption of this sleep surfaces as the
                                                    // InterruptedException handled below.
                                                    Thread.sleep(1000);
                                                }
                                            }

                                            // With suppressExcept set, a replacement that never
                                            // started does not block the maintenance mode change.
                                            if ((started == false) && (!suppressExcept)) {
                                                // yep it didn't start, don't put this server into maintenance
                                                Tr.error(tc, "CWMMS0434E", new Object[] { values[2], values[1], server, node, "3" });
                                                throw new MaintenanceModeException("Alternate server did not successfully start up, this could be because there were issues in starting the server,"
                                                                                   + " or because the operation did not wait long enough (operation will timeout after 3 minutes)."
                                                                                   + "  Place the cluster into manual mode and resubmit the action to force the server into maintenance mode.");
                                            }
                                        } else {
                                            // Logged without a trace-level guard, unlike the
                                            // surrounding debug calls.
                                            Tr.debug(tc, "When return is null:  perform the MM or stop request");
                                        }
                                    } else {

                                        if (tc.isDebugEnabled())
                                            Tr.debug(tc, "num rumming > min instnaces");
                                    }

                                }

                            } else {
                                // manual mode - do nothing
                                if (tc.isDebugEnabled())
                                    Tr.debug(tc, "dc is in manual mode - will not check for policy violations.");

                            }
                        } catch (ODCException e) {
                            if (!suppressExcept) {
                                throw new MaintenanceModeException("Could not determine dynamic cluster mode or members from odc.", e);
                            }
                        } catch (MBeanException e) {
                            if (!suppressExcept) {
                                throw new MaintenanceModeException("Could not contact APC MBean for finding a new server location or NodeAgent MBean for starting a WAS server", e);
                            }
                        } catch (ReflectionException e) {
                            if (!suppressExcept) {
                                throw new MaintenanceModeException("Could not contact APC MBean for finding a new server location or NodeAgent MBean for starting a WAS server", e);
                            }
                        } catch (InstanceNotFoundException e) {
                            if (!suppressExcept) {
                                throw new MaintenanceModeException("Could not contact APC MBean for finding a new server location or NodeAgent MBean for starting a WAS server", e);
                            }
                        } catch (InterruptedException e) {
                            // Raised from the one-second sleep in the polling loop; it is wrapped
                            // without a message.
                            if (!suppressExcept) {
                                throw new MaintenanceModeException(e);
                            }
                        } catch (ConfigServiceException e) {
                            // Raised by getMinInstances while resolving the DynamicCluster
                            // configuration object or reading minInstances.
                            if (!suppressExcept) {
                                throw new MaintenanceModeException("Exception occurred retrieving minInstances attribute of the dynamic cluster the server is a member of", e);
                            }
                        } catch (ConnectorException e) {
                            if (!suppressExcept) {
                                throw new MaintenanceModeException("Exception occurred retrieving minInstances attribute of the dynamic cluster the server is a member of", e);
                            }
                        }

                    } else {

                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "type is not dynamic or server is not running.");
                    }

                } else {

                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "odc cluster node is null.");

                    if (!suppressExcept) {
                        throw new MaintenanceModeException("Could not query cluster association for the server from odc: cluster node returned as null");
                    }

                }

            } catch (ODCException e) {
                if (tc.isDebugEnabled())
                    e.printStackTrace();

                if (!suppressExcept) {
                    throw new MaintenanceModeException("Could not query cluster association for the server from odc.", e);
                }

            }

            // Check if we're being asked to stop the server.
            boolean stopRequested = false;
            boolean stopComplete = false;
            boolean waitingForStop = false;

            boolean madeChange = false;

            // Now see if the server is being requested to be stopped
            if (mm.equalsIgnoreCase("stop")) {
                mm = "break";
                stopRequested = true;
            }

            // Really need a transaction around the call that sets the config value.  It's possible this command could
            // stop the server and then fail to set the maintenance mode configuration.  In this case, the server needs
            // to be marked as unavailable in the uc-f.
            boolean madeConfigChange = false;

            // check current mode, only do something if mode has been changed
            try {
                //Only update the mode if mode is being changed
                madeChange = !checkMode(session, cs, node, server).equalsIgnoreCase(mm);
                if (madeChange) {
                    setCustomProperty(session, cs, server, node, "server.maintenancemode", mm);
                    // Only an owned session is saved here; a supplied session is saved later only
                    // when savedNow is set, otherwise saving is left to the caller.
                    if (!sessionSupplied)
                        cs.save(session, true);
                    madeConfigChange = true;
                }
            } catch (ConnectorException e) {
                if (tc.isDebugEnabled())
                    e.printStackTrace();

                if (madeConfigChange) {
                    Tr.warning(tc, "CWMMS0437W", new Object[] { server,
                                                               node, e.getClass().getName() + (e.getMessage() != null ? (": " + e.getMessage()) : "") });

                } else {
                    // The write failed, so the repository still holds the previous mode; the error
                    // is logged and thrown unless suppressExcept is set.
                    Tr.error(tc, "CWMMS0436E", new Object[] { server,
                                                              node, e.getClass().getName() + (e.getMessage() != null ? (": " + e.getMessage()) : "") });

                    if (!suppressExcept)
                        throw new MaintenanceModeException("Exception occurred when marking the server as in maintenance mode in the configuration repository.  Please re-try operation.", e);

                }

            } catch (ConfigServiceException e) {
                if (tc.isDebugEnabled())
                    e.printStackTrace();

                if (madeConfigChange) {
                    Tr.warning(tc, "CWMMS0437W", new Object[] { server,
                                                               node, e.getClass().getName() + (e.getMessage() != null ? (": " + e.getMessage()) : "") });

                } else {
                    Tr.error(tc, "CWMMS0436E", new Object[] { server,
                                                              node, e.getClass().getName() + (e.getMessage() != null ? (": " + e.getMessage()) : "") });

                    if (!suppressExcept)
                        throw new MaintenanceModeException("Exception occurred when marking the server as in maintenance mode in the configuration repository.  Please re-try operation.", e);

                }

            }

            // Syncs only when a change was saved through an owned session and the caller asked for
            // it; syncNode targets only the given node, and the XD agent sync is limited to that
            // node too.
            if (madeChange && (!sessionSupplied) && saveAndSync) {
                ConfigUtils.syncNode(node);
                syncActiveXDAgentNodes(session, node);

            }

            if (stopRequested) {

                // Only a process reported as "RUNNING" needs stopping; any other or null status
                // counts as already stopped, which also skips marking the server unavailable.
                String status = MiddlewareServerAdminUtils.getProcessStatus(node, server);
                if ((status != null) && (status.equals("RUNNING"))) {
                    stopComplete = false;

                    // Indicate we've written the mode out to the repository (if necessary), so we can write it out there later if necessary
                    if (madeChange) {
                        // session supplied - go ahead and do a save and a sync
                        if (sessionSupplied) {
                            // A running server about to be stopped must have its new mode
                            // persisted first, so a supplied session is saved below.
                            savedNow = true;
                        }

                    }

                } else {
                    stopComplete = true;

                }

            }

            // See if now is the time we should write out the current mode change
            if (madeChange) {
                // Policy already settled when the cluster was manual, not dynamic, or not found;
                // no extra save is needed.
                if (savedBefore) {
                    // Nothing to do
                } else {
                    // The dc is not in manual mode, need to save now
                    if (sessionSupplied) {
                        // The dynamic cluster is not in manual mode, so a change in a supplied
                        // session is saved immediately.
                        savedNow = true;
                    }
                }
            }

            // Only reachable with a supplied session; this path saves and then syncs all active
            // nodes rather than just the target node, followed by the XD agent sync for the target
            // node.
            if (savedNow) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Save and sync now.");
                try {
                    cs.save(session, true);
                    ConfigUtils.syncActiveNodes(false);
                    syncActiveXDAgentNodes(session, node);

                } catch (ConnectorException e) {
                    if (tc.isDebugEnabled())
                        e.printStackTrace();

                    Tr.error(tc, "CWMMS0436E", new Object[] { server,
                                                              node, e.getClass().getName() + (e.getMessage() != null ? (": " + e.getMessage()) : "") });

                    if (!suppressExcept)
                        throw new MaintenanceModeException("Exception occurred when marking the server as in maintenance mode in the configuration repository.  Please re-try operation.", e);

                } catch (ConfigServiceException e) {
                    if (tc.isDebugEnabled())
                        e.printStackTrace();

                    Tr.error(tc, "CWMMS0436E", new Object[] { server,
                                                              node, e.getClass().getName() + (e.getMessage() != null ? (": " + e.getMessage()) : "") });

                    if (!suppressExcept)
                        throw new MaintenanceModeException("Exception occurred when marking the server as in maintenance mode in the configuration repository.  Please re-try operation.", e);

                }

            }

            // Now, stop the server, if requested
            if ((stopRequested) && (!stopComplete)) {
                stopComplete = true;
                try {
                    // The return value is only inspected when it is a Boolean; false leaves
                    // stopComplete false, and any other type is taken as a completed stop.
                    Object ret = MiddlewareServerAdminUtils.stopMiddlewareServerImmediate(node, server);
                    if (ret instanceof Boolean) {
                        Boolean b = (Boolean) ret;

                        if (!b.booleanValue()) {
                            stopComplete = false;
                            Tr.warning(tc, "CWMMS0442W", new Object[] { server,
                                                                        node });

                        }

                    }

                } catch (Exception e) {

                    // just trap the exception.

                    Tr.warning(tc, "CWMMS0439W", new Object[] { server
                                                                , node, e.getClass().getName() + (e.getMessage() != null ? (": " + e.getMessage()) : "") });

                    if (tc.isDebugEnabled())
                        e.printStackTrace();
                    stopComplete = false;
                }

            }

            // See whether or not we should mark the server as unavailable
            if (!stopComplete) {

                // dont forget and mark the server as unavailable
                // check the server type - only do work when it is a WAS server

                if (!MiddlewareServerAdminUtils.isForeignServer(serverType)) {

                    // dynamic and static clusters - only do work for those
                    if ((clusterType == null) || (clusterType.equals("dynamic")) || (clusterType.equals("static"))) {

                        try {
                            // Failures are downgraded to a warning; the maintenance mode setting
                            // stands either way.
                            setUnavailable(node, server);
                        } catch (MaintenanceModeException e) {
                            Tr.warning(tc, "CWMMS0440W", new Object[] { server
                                                                        , node, e.getClass().getName() + (e.getMessage() != null ? (": " + e.getMessage()) : "") });

                            if (tc.isDebugEnabled())
                                e.printStackTrace();
                        }
                    } else {
                        // put warning - cluster type is something other than dynamic or static!
                        Tr.warning(tc, "CWMMS0441W", new Object[] { server
                                                                    , node });
                    }
                } else {
                    // foreign servers - do nothing
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "do not need to mark other server as unavailable.");
                }
            }

        } finally {
            // Runs on every exit path: credentials are restored and an owned session is discarded,
            // releasing unsaved changes; a discard failure throws unless suppressExcept is set.
            if (previousSubject != null) {
                SecurityHelper.popServerCredentials(previousSubject);
            }

            if (!sessionSupplied) {
                // We created this session, discard it
                if (session != null) {
                    try {
                        cs.discard(session);

                    } catch (ConfigServiceException e) {
                        if (!suppressExcept) {
                            throw new MaintenanceModeException("Exception occurred when trying to discard the session", e);
                        }

                    } catch (ConnectorException e) {
                        if (!suppressExcept) {
                            throw new MaintenanceModeException("Exception occurred when trying to discard the session", e);
                        }

                    }

                }

            }

        }

        // Logged only when the method completes without an exception.
        Tr.info(tc, "CWMMS0445I", new Object[] { server, node, mm });

        if (tc.isEntryEnabled())
            Tr.exit(tc, "setMaintenanceMode");

    }

    /**
     * Resolves the containment path "DynamicCluster=<name>" and reads minInstances from the first
     * match. Example: dcName "dc1" resolves "DynamicCluster=dc1"; when nothing matches, the
     * minimum defaults to 1, so one running instance already triggers a replacement search.
     */
    private int getMinInstances(Session session, ConfigService cs, String dcName) throws ConfigServiceException, ConnectorException {
        String dcPath = "DynamicCluster=" + dcName;
        Number n = null;

        ObjectName[] cf = cs.resolve(session, dcPath);
        if (cf != null && cf.length > 0) {
            // snag the min instances attribute
            n = (Number) cs.getAttribute(session, cf[0], "minInstances");
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Min Instances = " + n);
            return n.intValue();

        } else {

            if (tc.isDebugEnabled())
                Tr.debug(tc, "could not find dc, returning 1!");
            return 1;

        }

    }

    /**
     * Splits a slash-separated identifier into its first three tokens, cell, node and server.
     * Example: "c1/n1/s1" gives {"c1","n1","s1"}; extra tokens are ignored, and fewer than three
     * make StringTokenizer throw NoSuchElementException.
     */
    private String[] getServerId(String serverId) {
        StringTokenizer st = new StringTokenizer(serverId, "/");
        String[] toks = { st.nextToken(), st.nextToken(), st.nextToken() };
        return toks;
    }

    /**
     * Unset the maintenance mode for the given server.
     *
     * @param cs
     *            config service object
     * @param node
     *            name of the node the target server resides on
     * @param server
     *            name of the target server
     */
    public void unsetMaintenanceMode(ConfigService cs, String node, String server) throws Exception {
        // checkParent false means the parent node's maintenance mode is checked; saveAndSync is
        // true and a session is created and discarded internally.
        this.unsetMaintenanceMode(null, cs, node, server, false, true);
    }

    /**
     * Unset the maintenance mode for the given server.
     *
     * @param cs
     *            config service object
     * @param node
     *            name of the node the target server resides on
     * @param server
     *            name of the target server
     */
    public void unsetMaintenanceMode(ConfigService cs, String node, String server, boolean checkParent) throws Exception {
        // Passing checkParent true skips the parent node check.
        this.unsetMaintenanceMode(null, cs, node, server, checkParent, true);
    }

    /**
     * Unset the maintenance mode for the given server.
     *
     * @param session
     *            session to use, or null to create one
     * @param cs
     *            config service object
     * @param node
     *            name of the node the target server resides on
     * @param server
     *            name of the target server
     */
    public void unsetMaintenanceMode(Session session, ConfigService cs, String node, String server, boolean checkParent, boolean saveAndSync) throws Exception {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "unsetMaintenanceMode", new Object[] { session, cs, node, server,
                                                               new Boolean(checkParent), new Boolean(saveAndSync), this });

        }

        Tr.info(tc, "CWMMS0446I", new Object[] { server, node });

        // Ownership rule as in setMaintenanceMode: an owned session is saved right after the write
        // and discarded in finally, while a supplied one is never saved here.
        boolean sessionSupplied = false;
        if (session != null)
            sessionSupplied = true;

        boolean madeChange = false;
        SecurityHelper.Subject previousSubject = null;

        try {
            if (SecurityContext.isSecurityEnabled()) {
                previousSubject = SecurityHelper.pushServerCredentials();
            }

            if (!sessionSupplied) {
                // Create a session of our own
                session = new Session("MMServerUtil_429_", false);
            }

            // check current mode, unset only if a true is present
            try {
                // When checkParent is false, a parent node whose "node.maintenancemode" is "true"
                // blocks the operation; this exception is not caught by the handlers below and
                // propagates directly.
                if (!checkParent) {
                    // check the parent node - see if it is already in mm
                    String isNodeMM = getNodeCustomProperty(session, cs, node, "node.maintenancemode");
                    if ((isNodeMM != null) && (isNodeMM.equals("true"))) {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "Parent node has MM property set with a value of " + isNodeMM);
                        throw new MaintenanceModeException("Can not take a server out of maintenance mode if its parent node is currently in maintenance mode.");
                    }
                }

                // Any stored value other than "false", compared ignoring case, such as "true" or
                // "break", is reset to "false"; an already cleared server causes no write or sync.
                madeChange = !checkMode(session, cs, node, server).equalsIgnoreCase("false");
                if (madeChange) {
                    // only do something if the mm setting has changed
                    setCustomProperty(session, cs, server, node, "server.maintenancemode", "false");
                    if (!sessionSupplied)
                        cs.save(session, true);
                }

            } catch (ConnectorException e) {
                // No suppression option exists here; repository failures are logged and rethrown
                // unchanged.
                Tr.error(tc, "Connector Exception caught: ", e);
                throw e;
            } catch (ConfigServiceException e) {
                Tr.error(tc, "Config Service Exception caught: ", e);
                throw e;
            }

            // dont forget and mark the server as available

            try {
                // Only a server reported as "RUNNING" is marked available; a stopped server is
                // left as it is in the clustering layer.
                String status = MiddlewareServerAdminUtils.getProcessStatus(node, server);
                if ((status != null) && (status.equals("RUNNING"))) {

                    // check the server type
                    String serverType = ODCQueryUtil.getServerTypeValue(AdminServiceFactory.getAdminService().getCellName(), node, server);

                    if (!MiddlewareServerAdminUtils.isForeignServer(serverType)) {

                        try {
                            // A failure to mark the server available is only warned about; the
                            // configuration change already made stands.
                            setAvailable(node, server);
                        } catch (MaintenanceModeException e) {
                            // put warning
                            Tr.warning(tc, "CWMMS0440W", new Object[] { server
                                                                        , node, e.getClass().getName() + (e.getMessage() != null ? (": " + e.getMessage()) : "") });

                            if (tc.isDebugEnabled())
                                e.printStackTrace();
                        }

                    } else {
                        if (tc.isDebugEnabled())
                            Tr.debug(tc, "Server is of other type, don't need to mark it as available in UCF");
                    }
                }
            } catch (Exception e) {
                if (tc.isDebugEnabled())
                    e.printStackTrace();
                throw e;
            }

            // Unlike setMaintenanceMode, which syncs only the target node, this syncs all active
            // nodes before the XD agent sync for the target node; with a supplied session nothing
            // is synced here.
            if (madeChange && (!sessionSupplied) && saveAndSync) {
                ConfigUtils.syncActiveNodes(false);
                syncActiveXDAgentNodes(session, node);

            }

        } finally {
            if (previousSubject != null) {
                SecurityHelper.popServerCredentials(previousSubject);
            }

            // An owned session is discarded on every exit path; discard failures are not
            // propagated from this method.
            if (!sessionSupplied) {
                // We created this session, discard it
                if (session != null) {
                    try {
                        cs.discard(session);

                    } catch (ConfigServiceException e) {
                        new MaintenanceModeException("Exception occurred when trying to discard the session", e);
                    } catch (ConnectorException e) {
                        new MaintenanceModeException("Exception occurred when trying to discard the session", e);
                    }

                }

            }
        }

        Tr.info(tc, "CWMMS0447I", new Object[] { server, node });
        if (tc.isEntryEnabled())
            Tr.exit(tc, "unsetMaintenanceMode");

    }

    /**
     * check the configured maintenance mode for the specified middleware server.
     *
     * @param cs
     *            config service object
     * @param node
     *            name of the node the middleware server resides on
     * @param server
     *            name of the middleware server
     * @throws ConfigServiceException
     * @throws ConnectorException
     */
    public String checkMode(ConfigService cs, String node, String server) throws ConnectorException, ConfigServiceException {
        // A null session makes the full method create and discard a temporary one around the read.
        return checkMode(null, cs, node, server);
    }

    /**
     * check the configured maintenance mode for the specified middleware server.
     *
     * @param session
     *            session to use, or null to create one
     * @param cs
     *            config service object
     * @param node
     *            name of the node the middleware server resides on
     * @param server
     *            name of the middleware server
     * @throws ConfigServiceException
     * @throws ConnectorException
     */
    public String checkMode(Session session, ConfigService cs, String node, String server) throws ConnectorException, ConfigServiceException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "checkMode", new Object[] { session, cs, node, server });

        boolean sessionSupplied = false;
        if (session != null)
            sessionSupplied = true;

        // cell and onDC are computed but do not affect the returned mode.
        AdminService adminService = AdminServiceFactory.getAdminService();
        String cell = adminService.getCellName();

        // check if server has valid mode reported
        boolean onDC = false;
        // Stays empty only if the read throws, in which case the exception propagates and nothing
        // is returned.
        String mode = "";
        SecurityHelper.Subject previousSubject = null;
        try {
            if (SecurityContext.isSecurityEnabled()) {
                previousSubject = SecurityHelper.pushServerCredentials();
            }

            if (!sessionSupplied) {
                // Create a session of our own
                session = new Session("MMServerUtil_575_", false);
            }

            try {
                // Both null and the "Not Set" marker become "false", so callers can compare the
                // result directly without a null check.
                mode = getCustomProperty(session, cs, server, node, "server.maintenancemode");
                if (mode == null || mode.equalsIgnoreCase("Not Set"))
                    mode = "false";
            } catch (ConnectorException e) {
                Tr.error(tc, "Connector Exception caught: ", e);
                throw e;
            } catch (ConfigServiceException e) {
                Tr.error(tc, "Config Service Exception caught: ", e);
                throw e;
            }

        } finally {
            if (previousSubject != null) {
                SecurityHelper.popServerCredentials(previousSubject);
            }

            // Discarding the temporary session is safe here because the read made no changes;
            // discard failures do not propagate.
            if (!sessionSupplied) {
                // We created this session, discard it
                if (session != null) {
                    try {
                        cs.discard(session);
                    } catch (ConfigServiceException e) {
                        new MaintenanceModeException("Exception occurred when trying to discard the session", e);
                    } catch (ConnectorException e) {
                        new MaintenanceModeException("Exception occurred when trying to discard the session", e);
                    }
                }
            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "checkMode");
        return mode;

    }

    /**
     * Helper method for determining if the middleware server is available or not.
     *
     * @param node
     *            - name of the node the target server resides on
     * @param server
     *            - name of the target server
     * @return - true or false representing the servers current availability
     *         in the unified clustering framework, or null if it could not be determined.
     */
    public String queryServerAvailability(ConfigService cs, String node, String server) {
        // The result stays null when the DMGR client, the ClusterMgr MBean, the cluster data or
        // the cluster MBean is missing, or when any invocation fails.
        Boolean available = null;
        AdminClient client = null;

        AdminService adminService = AdminServiceFactory.getAdminService();
        // Outside the deployment manager, calls go through a DMGR AdminClient; if obtaining it
        // fails, client stays null and the local AdminService is used, whose dmgr-scoped queries
        // may find nothing.
        if (!adminService.getProcessType().equals("DeploymentManager")) {
            try {
                client = ConfigUtils.getDMGRAdminClient();
            } catch (Exception e) {
                if (tc.isDebugEnabled())
                    e.printStackTrace();
            }
        }

        // Without a ClusterMgr MBean, availability cannot be queried and null is returned.
        ObjectName cMgrMBean = getClusterMgrMBean(adminService, client);
        if (cMgrMBean != null) {
            try {
                String cluster = null;
                ClusterData cData = null;
                if (client == null) {
                    // retrieveClusterByMember takes the server name first and the node name
                    // second.
                    cData = (ClusterData) adminService.invoke(cMgrMBean, "retrieveClusterByMember", new Object[] { server,
                                                                                                                   node }, new String[] { "java.lang.String",
                                                                                                                                         "java.lang.String" });
                } else {
                    cData = (ClusterData) client.invoke(cMgrMBean, "retrieveClusterByMember", new Object[] { server,
                                                                                                             node }, new String[] { "java.lang.String",
                                                                                                                                   "java.lang.String" });
                }

                // data could be returned as null (i.e. server is not a member of a cluster)
                if (cData != null) {
                    cluster = cData.clusterName;

                    // The cluster MBean is looked up by the cluster name reported in ClusterData.
                    ObjectName cMBean = getClusterMBean(adminService, client, cluster);
                    if (cMBean != null) {
                        try {
                            Tr.debug(tc, "calling getAvailable on: " + cluster);
                            if (client == null) {
                                available = (Boolean) adminService.invoke(cMBean, "getAvailable", new Object[] { server,
                                                                                                                 node }, new String[] { "java.lang.String",
                                                                                                                                       "java.lang.String" });
                            } else {
                                available = (Boolean) client.invoke(cMBean, "getAvailable", new Object[] { server,
                                                                                                           node }, new String[] { "java.lang.String",
                                                                                                                                 "java.lang.String" });
                            }
                            Tr.debug(tc, "Status reported as: " + available.toString());
                        } catch (Exception e) {
                            Tr.debug(tc, "Error - unable to get availability for cluster member");
                        }
                    }
                }

            } catch (Exception e) {
                Tr.debug(tc, "Error - unable to get availability for cluster member");
            }

        }
        // Returns the textual form of the Boolean reported by the cluster MBean's getAvailable, or
        // null when none was reported.
        return (available != null) ? available.toString() : null;
    }

    /**
     * Gets the Cluster Manager MBean
     *
     * @return the ObjectName for the DMGR ClusterMgr MBean
     */
    private ObjectName getClusterMgrMBean(AdminService adminService, AdminClient client) {
        // Returns null when the query finds nothing or when any exception occurs, since mbean is
        // only assigned on success.
        ObjectName mbean = null;

        if (tc.isEntryEnabled())
            Tr.entry(tc, "getClusterMgrMBean", new Object[] { adminService, client });

        // Restricts the pattern to MBeans in the dmgr process whose type key is ClusterMgr; other
        // key properties may take any value.
        String querystr = "WebSphere:*,process=dmgr,type=ClusterMgr";

        try {
            ObjectName query = new ObjectName(querystr);
            Set mbeanSet = null;
            // The query goes through the DMGR client when one exists, otherwise through the local
            // AdminService.
            if (client == null) {
                mbeanSet = adminService.queryNames(query, null);
            } else {
                mbeanSet = client.queryNames(query, null);
            }

            if (mbeanSet.isEmpty()) {
                Tr.debug(tc, "ClusterMgr MBean could not be found, returning null");
                return null;
            } else {
                // When several MBeans match, whichever the set's iterator yields first is used.
                mbean = (ObjectName) mbeanSet.iterator().next();
                Tr.debug(tc, "found ClusterMgrMBean", mbean);
            }
        } catch (Exception e) {
            Tr.error(tc, "ERROR_GETTING_CLUSTERMGR_MBEAN", e);
            if (tc.isDebugEnabled())
                e.printStackTrace();
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getClusterMgrMBean");

        return mbean;
    }

    /**
     * This method retrieves the ClusterMBean for the specified uc-f cluster.
     *
     * @param cluster
     *            the name of the cluster to look up
     * @return an object name representing the given cluster
     */
    private ObjectName getClusterMBean(AdminService adminService, AdminClient client, String cluster) {
        // Null is returned when the query finds nothing or throws, for example when the cluster
        // name cannot form a valid ObjectName pattern value.
        ObjectName mbean = null;
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getClusterMBean", new Object[] { cluster });

        // Example: cluster "dc1" gives "WebSphere:*,process=dmgr,name=dc1,type=Cluster".
        String querystr = "WebSphere:*,process=dmgr,name=" + cluster + ",type=Cluster";

        try {
            ObjectName query = new ObjectName(querystr);
            Set mbeanSet = null;
            if (client == null) {
                mbeanSet = adminService.queryNames(query, null);
            } else {
                mbeanSet = client.queryNames(query, null);
            }

            if (mbeanSet.isEmpty()) {
                Tr.debug(tc, "Cluster MBean could not be found, returning null");
                return null;
            } else {
                mbean = (ObjectName) mbeanSet.iterator().next();
                Tr.debug(tc, "found ClusterMBean", mbean);
            }
        } catch (Exception e) {
            Tr.error(tc, "ERROR_GETTING_CLUSTER_MBEAN", e);
            if (tc.isDebugEnabled())
                e.printStackTrace();
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getClusterMBean", new Object[] { mbean });

        return mbean;
    }

    /**
     * Sets a custom Property for the specified server
     *
     * @see #getCustomProperty(Session, ConfigService, String, String, String)
     */
    public void setCustomProperty(Session session, ConfigService cs, String server, String node, String name, String value) throws ConnectorException, ConfigServiceException {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "setCustomProperty", new Object[] { session, cs, server, node, name, value });

        // ForeignServer is resolved first and ApplicationServer second, so a server that matches
        // both ends up using the ApplicationServer object.
        ObjectName parentMBean = null;

        // check if this is a foreign server
        ObjectName[] t = cs.resolve(session, formatContainmentPath(node, server, "ForeignServer"));
        if (t != null && t.length > 0) {
            parentMBean = t[0];
        }

        // check if this is an application server
        ObjectName[] r = cs.resolve(session, formatContainmentPath(node, server, "ApplicationServer"));
        if (r != null && r.length > 0) {
            parentMBean = r[0];
        }

        Tr.debug(tc, "parent config object: " + parentMBean);
        // Unlike getCustomProperty, which answers "Not Set", writing to a missing server is an
        // error.
        if (parentMBean == null)
            throw new ConfigServiceException("Server " + server + " on node " + node + " was not found in the configuration.");
        // Lists the Property objects contained in the chosen server configuration object.
        ObjectName[] n = cs.resolve(session, parentMBean, "Property=");
        // Starts with only the value attribute, so an existing property is updated without
        // renaming it; the name attribute is added only when a new property is created.
        AttributeList al = new AttributeList();
        al.add(new Attribute("value", value));

        if (n != null) {
            for (int i = 0; i < n.length; i++) {
                String z = ConfigServiceHelper.getDisplayName(n[i]);
                Tr.debug(tc, "Property " + z + " was found");
                // check if this is the property we are looking for
                if (z.equals(name)) {
                    Tr.debug(tc, "Found " + name + " - updating value to: " + value);
                    cs.setAttributes(session, n[i], al);
                    Tr.debug(tc, name + " value updated");
                    if (tc.isEntryEnabled())
                        Tr.exit(tc, "setCustomProperty");

                    return;
                }

            }

            Tr.debug(tc, "Property " + name + " not found, creating new one now");
            // With no match, the name is appended to the same attribute list and the property is
            // created under the server's "properties" attribute.
            al.add(new Attribute("name", name));
            cs.addElement(session, parentMBean, "properties", al, -1);
            Tr.debug(tc, name + " created");

        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "setCustomProperty");

    }

    /**
     * Gets the specified attribute from the given server's configuration.
     * Will return "Not Set" if the property does not exist
     *
     * @param session
     * @param cs
     * @param servername
     * @param nodename
     * @param attribute
     * @return the property value, or "Not Set"
     * @throws ConnectorException
     * @throws ConfigServiceException
     */
    public String getCustomProperty(Session session, ConfigService cs, String servername, String nodename, String attribute) throws ConnectorException, ConfigServiceException {
        // Stays null when neither a ForeignServer nor an ApplicationServer object exists for the
        // node and server, which leads to "Not Set".
        ObjectName parentMBean = null;

        if (tc.isEntryEnabled())
            Tr.entry(tc, "getCustomProperty", new Object[] { session, cs, servername, nodename, attribute });

        if (session == null)
            Tr.debug(tc, "Session object is null!");

        // check if this is a foreign server
        ObjectName[] t = cs.resolve(session, formatContainmentPath(nodename, servername, "ForeignServer"));
        if (t != null && t.length > 0) {
            parentMBean = t[0];
        }

        // check if this is an application server
        ObjectName[] r = cs.resolve(session, formatContainmentPath(nodename, servername, "ApplicationServer"));
        if (r != null && r.length > 0) {
            parentMBean = r[0];
        }

        Tr.debug(tc, "Parent config object: " + parentMBean);

        if (parentMBean != null) {
            ObjectName[] n = cs.resolve(session, parentMBean, "Property=");

            if (n != null) {
                for (int i = 0; i < n.length; i++) {
                    String z = ConfigServiceHelper.getDisplayName(n[i]);
                    // check if this is the property we are looking for
                    if (z.equals(attribute)) {
                        Tr.debug(tc, "Property " + z + " was found");
                        if (tc.isEntryEnabled())
                            Tr.exit(tc, "getCustomProperty");

                        return (String) cs.getAttribute(session, n[i], "value");
                    }

                }

            }

        }

        Tr.debug(tc, "Property " + attribute + " was NOT found");
        if (tc.isEntryEnabled())
            Tr.exit(tc, "getCustomProperty");
        // Returned for a missing server, a missing property list or no matching property alike;
        // checkMode turns it into "false".
        return "Not Set";
    }

    /**
     * Reads a custom property directly under a Node configuration object. Example: node "n1" and
     * "node.maintenancemode" resolve "Node=n1" and then "Property=node.maintenancemode" beneath
     * it; null is returned when the node is not found or the property is absent.
     */
    public String getNodeCustomProperty(Session session, ConfigService cs, String nodename, String attribute) throws ConnectorException, ConfigServiceException {

        String mm = null;

        ObjectName[] t = cs.resolve(session, "Node=" + nodename);

        if (t != null && t.length > 0) {
            ObjectName[] n = cs.resolve(session, t[0], "Property=" + attribute);
            if (n != null && n.length > 0) {

                mm = (String) cs.getAttribute(session, n[0], "value");
            }
            if (tc.isDebugEnabled())
                Tr.debug(tc, "node MM value=" + mm);
            return mm;

        } else {

            // no node found
            if (tc.isDebugEnabled())
                Tr.debug(tc, "could not find parent node!");
            return null;
        }

    }

    /**
     * Builds a ConfigService containment path ending in an open type segment. Example: node "n1",
     * server "s1", extra "ApplicationServer" gives "Node=n1:Server=s1:ApplicationServer=".
     */
    public String formatContainmentPath(String node, String server, String extra) {
        StringBuffer sb = new StringBuffer("Node=");
        sb.append(node);
        sb.append(":");
        sb.append("Server=");
        sb.append(server);
        sb.append(":");
        sb.append(extra);
        sb.append("=");
        return sb.toString();
    }

    /**
     * Sets the specified managed server as unavailable in the uc-f.
     *
     * @param node
     *            - node name the managed server resides on
     * @param server
     *            - name of the server to set as unavailable
     * @throws MaintenanceModeException
     *             If there were exceptions encountered communicating to DMGR to set server unavailable.
     */
    public void setUnavailable(String node, String server) throws MaintenanceModeException {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "setUnavailable", new Object[] { node, server });
        }

        SecurityHelper.Subject previousSubject = null;

        try {
            if (SecurityContext.isSecurityEnabled()) {
                previousSubject = SecurityHelper.pushServerCredentials();
            }

            AdminClient client = null;

            AdminService adminService = AdminServiceFactory.getAdminService();
            // Inside the deployment manager client stays null and the local AdminService is used
            // directly.
            if (!adminService.getProcessType().equals("DeploymentManager")) {
                try {
                    client = ConfigUtils.getDMGRAdminClient();
                } catch (Exception e) {
                    if (tc.isDebugEnabled())
                        e.printStackTrace();
                }
            }

            // Exceptions from the delegate propagate after the finally block pops the credentials.
            setUnavailable(adminService, client, node, server);

        } finally {
            if (previousSubject != null) {
                SecurityHelper.popServerCredentials(previousSubject);
            }
        }
        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "setUnavailable");
        }
    }

    /**
     * Sets the specified managed server as unavailable in the uc-f.
     *
     * @param node
     *            - node name the managed server resides on
     * @param server
     *            - name of the server to set as unavailable
     * @throws MaintenanceModeException
     *             If there were exceptions encountered communicating to DMGR to set server unavailable.
     */
    public void setUnavailable(AdminService adminService, AdminClient client, String node, String server) throws MaintenanceModeException {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "setUnavailable", new Object[] { adminService, client, node, server });
        }

        ObjectName cMgrMBean = getClusterMgrMBean(adminService, client);
        if (cMgrMBean != null) {
            try {
                String cluster = null;
                ClusterData cData = null;
                // A null client means the calls run locally through AdminService, as in the
                // deployment manager itself.
                if (client == null) {
                    cData = (ClusterData) adminService.invoke(cMgrMBean, "retrieveClusterByMember", new Object[] { server,
                                                                                                                   node }, new String[] { "java.lang.String",
                                                                                                                                         "java.lang.String" });
                } else {
                    cData = (ClusterData) client.invoke(cMgrMBean, "retrieveClusterByMember", new Object[] { server,
                                                                                                             node }, new String[] { "java.lang.String",
                                                                                                                                   "java.lang.String" });
                }

                // data could be returned as null (i.e. server is not a member of a cluster)
                // if so - just return.  No clusters.
                if (cData != null) {
                    cluster = cData.clusterName;

                    ObjectName cMBean = getClusterMBean(adminService, client, cluster);
                    // When the cluster MBean is not found, nothing is changed and no error is
                    // raised.
                    if (cMBean != null) {
                        try {
                            Tr.debug(tc, "calling setUnvailable on: " + cluster);
                            if (client == null) {
                                adminService.invoke(cMBean, "setUnavailable", new Object[] { server,
                                                                                             node }, new String[] { "java.lang.String",
                                                                                                                   "java.lang.String" });
                            } else {
                                client.invoke(cMBean, "setUnavailable", new Object[] { server,
                                                                                       node }, new String[] { "java.lang.String",
                                                                                                             "java.lang.String" });
                            }

                        } catch (Exception e) {
                            if (tc.isDebugEnabled())
                                e.printStackTrace();

                            throw new MaintenanceModeException("Error occurred setting the server as unavailable in the unified clustering framework.");
                        }

                    }

                } else {

                    // server is not a member of a cluster
                    Tr.debug(tc, "Unable to set server unavailable for: " + server + " the server may not be a cluster member.");

                }

            } catch (Exception e) {
                if (tc.isDebugEnabled())
                    e.printStackTrace();

                throw new MaintenanceModeException("Error occurred querying cluster data information for server.  Will not mark server as unavailable.");
            }

        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "setUnavailable");
        }

    }

    /**
     * Sets the specified managed server as available in the uc-f.
     *
     * @param node
     *            - node name the managed server resides on
     * @param server
     *            - name of the server to set as available
     * @throws MaintenanceModeException
     *             If there were exceptions encountered communicating to DMGR to set server available.
     */
    public void setAvailable(String node, String server) throws MaintenanceModeException {
        if (tc.isEntryEnabled()) {
            Tr.entry(tc, "setAvailable", new Object[] { node, server });
        }

        SecurityHelper.Subject previousSubject = null;

        try {
            if (SecurityContext.isSecurityEnabled()) {
                previousSubject = SecurityHelper.pushServerCredentials();
            }

            AdminClient client = null;

            AdminService adminService = AdminServiceFactory.getAdminService();
            if (!adminService.getProcessType().equals("DeploymentManager")) {
                try {
                    client = ConfigUtils.getDMGRAdminClient();
                } catch (Exception e) {
                    if (tc.isDebugEnabled())
                        e.printStackTrace();
                }
            }

            ObjectName cMgrMBean = getClusterMgrMBean(adminService, client);
            if (cMgrMBean != null) {
                try {
                    String cluster = null;
                    ClusterData cData = null;
                    if (client == null) {
                        cData = (ClusterData) adminService.invoke(cMgrMBean, "retrieveClusterByMember", new Object[] { server,
                                                                                                                       node }, new String[] { "java.lang.String",
                                                                                                                                             "java.lang.String" });
                    } else {
                        cData = (ClusterData) client.invoke(cMgrMBean, "retrieveClusterByMember", new Object[] { server,
                                                                                                                 node }, new String[] { "java.lang.String",
                                                                                                                                       "java.lang.String" });
                    }

                    // data could be returned as null (i.e. server is not a member of a cluster)
                    // if so - just return.  No clusters.
                    if (cData != null) {
                        cluster = cData.clusterName;

                        ObjectName cMBean = getClusterMBean(adminService, client, cluster);
                        if (cMBean != null) {
                            try {
                                Tr.debug(tc, "calling setAvailable on: " + cluster);
                                if (client == null) {
                                    adminService.invoke(cMBean, "setAvailable", new Object[] { server,
                                                                                               node }, new String[] { "java.lang.String",
                                                                                                                     "java.lang.String" });
                                } else {
                                    client.invoke(cMBean, "setAvailable", new Object[] { server,
                                                                                         node }, new String[] { "java.lang.String",
                                                                                                               "java.lang.String" });
                                }

                            } catch (Exception e) {
                                if (tc.isDebugEnabled())
                                    e.printStackTrace();

                                // Thrown inside the outer try, so it is handled by the outer
                                // catch, which throws a MaintenanceModeException of its own.
                                throw new MaintenanceModeException("Error occurred setting the server as available in the unified clustering framework.");
                            }

                        }

                    } else {

                        // server is not a member of a cluster
                        Tr.debug(tc, "Unable to set server available for: " + server + " the server may not be a cluster member.");

                    }

                } catch (Exception e) {
                    if (tc.isDebugEnabled())
                        e.printStackTrace();

                    throw new MaintenanceModeException("Error occurred querying cluster data information for server.  Will not mark server as available.");

                }

            }

        } finally {
            // Credentials are popped even when a MaintenanceModeException is on its way out.
            if (previousSubject != null) {
                SecurityHelper.popServerCredentials(previousSubject);
            }
        }

        if (tc.isEntryEnabled()) {
            Tr.exit(tc, "setAvailable");
        }
    }

    /**
     * Gets an application placement controller (APC) mbean instance if it exists
     *
     * @return the ObjectName of the placement controller MBean, or null
     */
    private ObjectName getPlacementMBean(AdminService adminService) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getPlacementMBean", new Object[] { adminService });

        ObjectName mbean = null;

        // Outside the deployment manager, the pattern matches a PlacementControllerMBean in any
        // process visible to the local AdminService.
        String querystr = "WebSphere:*,type=PlacementControllerMBean";

        // we may be local, if we're not the dmgr - need to adjust query string
        // a DMGR process must have the process=dmgr attribute in its mbean attributes.  If not, it could be from a node or a server.  But should be fine
        // since we'll only be running the command on the node or server on the same system.
        if (adminService.getProcessType().equals("DeploymentManager")) {
            querystr = "WebSphere:*,type=PlacementControllerMBean,process=dmgr";
        }

        try {
            ObjectName query = new ObjectName(querystr);
            if (tc.isDebugEnabled())
                Tr.debug(tc, "searching for PlacementControllerMBean with string:", query);

            Set mbeanSet = adminService.queryNames(query, null);

            if (mbeanSet.isEmpty()) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Placement MBean could not be found, returning null");

                return null;

            } else {
                Iterator iter = mbeanSet.iterator();
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Number of Placement MBeans found: " + mbeanSet.size());
                // take the first one found
                mbean = (ObjectName) iter.next();
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "found PlacementControllerMBean", mbean);
            }
        } catch (Exception e) {

            Tr.error(tc, "ERROR_GETTING_PLACEMENT_MBEAN", e);

        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getPlacementMBean", new Object[] { mbean });
        return mbean;

    }

    /**
     * Saves the caller's session, syncs all active nodes and then every XD agent node, since a
     * null node means no filter; any failure becomes MaintenanceModeException. The session is not
     * discarded here, so the caller still owns it.
     */
    public static void saveAndSyncActiveNodes(ConfigService cs, Session session) throws MaintenanceModeException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "saveAndSyncActiveNodes", new Object[] { cs, session });

        SecurityHelper.Subject previousSubject = null;
        try {
            if (SecurityContext.isSecurityEnabled()) {
                previousSubject = SecurityHelper.pushServerCredentials();
            }

            try {
                cs.save(session, true);
                ConfigUtils.syncActiveNodes(false);
                syncActiveXDAgentNodes(session, null);

            } catch (ConnectorException e) {
                if (tc.isDebugEnabled())
                    e.printStackTrace();
                throw new MaintenanceModeException("Exception occurred when marking the server as in maintenance mode in the configuration repository.  Please re-try operation.", e);

            } catch (ConfigServiceException e) {
                if (tc.isDebugEnabled())
                    e.printStackTrace();
                throw new MaintenanceModeException("Exception occurred when marking the server as in maintenance mode in the configuration repository.  Please re-try operation.", e);

            }

        } catch (Exception e) {
            if (tc.isDebugEnabled())
                e.printStackTrace();
            throw new MaintenanceModeException("Exception occurred when marking the server as in maintenance mode in the configuration repository.  Please re-try operation.", e);

        } finally {
            if (previousSubject != null) {
                SecurityHelper.popServerCredentials(previousSubject);
            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "saveAndSyncActiveNodes");

    }

    /**
     * Refreshes XD agent nodes, limited to the named node when node is non-null. It only acts
     * inside the deployment manager process and is a no-op elsewhere. All failures are swallowed,
     * so callers can invoke it after a save without extra handling.
     */
    public static void syncActiveXDAgentNodes(Session session, String node) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "syncActiveXDAgentNodes", new Object[] { node });

        SecurityHelper.Subject previousSubject = null;

        try {
            if (SecurityContext.isSecurityEnabled()) {
                previousSubject = SecurityHelper.pushServerCredentials();
            }

            WorkSpace ws = null;

            AdminService adminService = AdminServiceFactory.getAdminService();
            if (adminService.getProcessType().equals("DeploymentManager")) {
                String cell = adminService.getCellName();
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "cellName=" + cell);

                try {
                    // The workspace tied to the session is used so the node list comes from that
                    // session's view of the repository.
                    ws = WorkspaceHelper.getWorkspace(session);

                    // Node contexts are looked up as children of the "cells/<cell>" context.
                    RepositoryContext nodesRC = ws.findContext("cells/" + cell);
                    RepositoryContextType rct = RepositoryMetaDataFactory.getRepositoryMetaData().getContextType("nodes");
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "Looking for nodes");

                    Collection nodes = nodesRC.findContext(rct);
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "Total nodes found: " + nodes.size());

                    if (nodes != null && nodes.size() > 0) {
                        NodeManager nodeManager = null;
                        for (Iterator it = nodes.iterator(); it.hasNext();) {
                            RepositoryContext r = (RepositoryContext) it.next();
                            String nodeName = r.getName();
                            if (tc.isDebugEnabled())
                                Tr.debug(tc, "nodeName=" + nodeName);

                            // only operate against the requested node, if one was given
                            if (node != null && (!node.equals(nodeName))) {
                                continue;
                            }

                            // Nodes without an XD agent entry in their serverindex.xml are
                            // skipped.
                            if (isXDAgent(ws, r, nodeName)) {
                                if (tc.isDebugEnabled())
                                    Tr.debug(tc, "nodeName=" + nodeName + " is a XDAgent node");

                                try {
                                    // NodeManager is fetched once, on the first XD agent node, and
                                    // reused for the rest.
                                    if (nodeManager == null) {
                                        nodeManager = NodeManager.getNodeManager();
                                    }
                                    Node xdnode = nodeManager.getNodeByName(nodeName);
                                    if (xdnode != null) {

                                        if (tc.isDebugEnabled())
                                            Tr.debug(tc, "Trying to get the RemoteAgentRPCService");

                                        RemoteAgentRPCService rars = (RemoteAgentRPCService) xdnode.getService("RemoteAgentRPCService");
                                        if (rars != null) {
                                            if (tc.isDebugEnabled())
                                                Tr.debug(tc, "Got RemoteAgentRPCService");

                                            // Before doing anything, check if this node agent is available.
                                            if (tc.isDebugEnabled())
                                                Tr.debug(tc, "Calling ping for xdagent status");

                                            boolean ping = rars.ping();
                                            if (tc.isDebugEnabled())
                                                Tr.debug(tc, "Received response from ping....status is: " + Boolean.toString(ping));

                                            // Only a node whose agent answers the ping is
                                            // refreshed, so an unreachable agent is skipped
                                            // instead of blocking the loop.
                                            if (ping) {
                                                NodeSync nodeSync = (NodeSync) xdnode.getService("NodeSync");
                                                if (nodeSync != null) {
                                                    if (tc.isDebugEnabled())
                                                        Tr.debug(tc, "Resynchronize with nodeName=" + nodeName);

                                                    // Refreshes the node's configuration through its
                                                    // NodeSync service.
                                                    nodeSync.refresh(true);

                                                    if (tc.isDebugEnabled())
                                                        Tr.debug(tc, "Done with nodeName=" + nodeName);

                                                }

                                            }

                                        }

                                    }

                                } catch (Exception e) {
                                    if (tc.isDebugEnabled())
                                        Tr.debug(tc, "Caught exception during getXDAgentRPCService: " + e);

                                }

                            }

                        }

                    }

                } catch (WorkSpaceException e) {
                    if (tc.isDebugEnabled())
                        Tr.debug(tc, "Exception while creating a workspace");

                }

            }

        } catch (Exception e) {
            if (tc.isDebugEnabled())
                e.printStackTrace();

        } finally {
            if (previousSubject != null) {
                SecurityHelper.popServerCredentials(previousSubject);
            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "syncActiveXDAgentNodes");

    }

    /**
     * Decides whether a node hosts an XD agent by extracting the node's serverindex.xml, loading
     * it as an EMF resource and scanning its server entries for one named "middlewareagent" whose
     * type is "XDAGENT", both compared ignoring case. Any failure, including a missing file or an
     * empty resource, yields false.
     */
    public static boolean isXDAgent(WorkSpace ws, RepositoryContext r, String nodeName) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "isXDAgent", new Object[] { ws, r, nodeName });

        ServerIndex si = null;
        boolean isAgentNode = false;

        try {
            // Extraction copies the file into the context so the resource set can load it by its
            // relative URI.
            r.extract("serverindex.xml", false);
            ResourceSet rs = r.getResourceSet();
            URI uri = URI.createURI("serverindex.xml");
            Resource res = rs.createResource(uri);
            res.load(new HashMap());
            // need to get element from index
            si = (ServerIndex) res.getContents().get(0);
            List seList = si.getServerEntries();

            // look for the serverEntries.
            for (int j = 0; j < seList.size(); j++) {
                ServerEntry se = (ServerEntry) seList.get(j);
                // Both the name and the type must match; a "middlewareagent" entry of another type
                // does not count.
                if (se.getServerName().equalsIgnoreCase("middlewareagent")) {
                    if (se.getServerType().equalsIgnoreCase("XDAGENT")) {
                        isAgentNode = true;
                        break;

                    }

                }

            }

        } catch (Exception e) {
            isAgentNode = false;

        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "isXDAgent", new Object[] { new Boolean(isAgentNode) });

        return isAgentNode;

    }

}
