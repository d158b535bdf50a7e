// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.ws.sm.workspace.metadata;

public class RepositoryMetaDataFactory {

    private static final RepositoryMetaData metaData = new RepositoryMetaData();

    public static RepositoryMetaData getRepositoryMetaData() {
        return metaData;
    }
}
