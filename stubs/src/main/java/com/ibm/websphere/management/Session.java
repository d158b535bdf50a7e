// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.websphere.management;

/**
 * A configuration session: the config service keeps the session's own copy of the repository.
 */
public class Session {

    private final String id;

    public Session(String id, boolean share) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "Session[" + id + "]";
    }
}
