// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.ws.sm.workspace;

public class WorkSpaceException extends Exception {

    public WorkSpaceException(String message) {
        super(message);
    }
}
