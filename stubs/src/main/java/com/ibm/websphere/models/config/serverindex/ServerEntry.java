// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.websphere.models.config.serverindex;

public class ServerEntry {

    private final String serverName;

    private final String serverType;

    public ServerEntry(String serverName, String serverType) {
        this.serverName = serverName;
        this.serverType = serverType;
    }

    public String getServerName() {
        return serverName;
    }

    public String getServerType() {
        return serverType;
    }
}
