// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.ws.sm.workspace.metadata;

public class RepositoryMetaData {

    public RepositoryContextType getContextType(String name) {
        return new RepositoryContextType(name);
    }
}
