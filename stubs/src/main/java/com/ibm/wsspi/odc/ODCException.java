// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.wsspi.odc;

public class ODCException extends Exception {

    public ODCException(String message) {
        super(message);
    }
}
