// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.ejs.ras;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The trace handle of one registered class: its logger and its message bundle (null when missing).
 */
public class TraceComponent {

    final Logger logger;

    final ResourceBundle bundle;

    TraceComponent(Logger logger, ResourceBundle bundle) {
        this.logger = logger;
        this.bundle = bundle;
    }

    public boolean isEntryEnabled() {
        return logger.isLoggable(Level.FINER);
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }
}
