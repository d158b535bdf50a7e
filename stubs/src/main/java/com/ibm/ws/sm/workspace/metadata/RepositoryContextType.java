// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.ws.sm.workspace.metadata;

/**
 * A kind of repository context, named after the directory that holds contexts of that kind.
 */
public class RepositoryContextType {

    private final String name;

    RepositoryContextType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
