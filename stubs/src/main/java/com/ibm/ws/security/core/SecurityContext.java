// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.ws.security.core;

public class SecurityContext {

    private static boolean securityEnabled = false;

    /** Setup: whether security is on (off by default). */
    public static void setSecurityEnabled(boolean enabled) {
        securityEnabled = enabled;
    }

    public static boolean isSecurityEnabled() {
        return securityEnabled;
    }
}
