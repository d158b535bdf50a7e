// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.websphere.management.exception;

public class ConnectorException extends Exception {

    public ConnectorException(String message) {
        super(message);
    }

    public ConnectorException(String message, Throwable cause) {
        super(message, cause);
    }
}
