// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.websphere.management.exception;

public class ConfigServiceException extends Exception {

    public ConfigServiceException(String message) {
        super(message);
    }

    public ConfigServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
