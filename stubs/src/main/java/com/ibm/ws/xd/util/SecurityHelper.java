// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.ws.xd.util;

/**
 * Switches the subject current on this thread to the server's and back.
 */
public class SecurityHelper {

    public static class Subject {

        private final String name;

        public Subject(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "Subject[" + name + "]";
        }
    }

    private static final Subject server = new Subject("server");

    private static final ThreadLocal<Subject> current = ThreadLocal.withInitial(() -> new Subject("unauthenticated"));

    /** Makes the server's subject current and returns the one before. */
    public static Subject pushServerCredentials() {
        Subject before = current.get();
        current.set(server);
        return before;
    }

    public static void popServerCredentials(Subject subject) {
        current.set(subject);
    }
}
