package com.ibm.ws.xd.config.server.commands.exceptions;

/**
 * Raised when a server can not be put into or taken out of maintenance mode.
 */
public class MaintenanceModeException extends Exception {

    public MaintenanceModeException(String message) {
        super(message);
    }

    public MaintenanceModeException(String message, Throwable cause) {
        super(message, cause);
    }

    public MaintenanceModeException(Throwable cause) {
        super(cause);
    }
}
