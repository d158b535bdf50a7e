// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.websphere.management.wlm;

/**
 * What the cluster manager tells of a cluster.
 */
public class ClusterData {

    public String clusterName;
}
