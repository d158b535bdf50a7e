// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.ejs.ras;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Trace and messages over java.util.logging: entry and exit at FINER, debug at FINE, and info,
 * warning and error at INFO, WARNING and SEVERE, their keys looked up in the registered bundle.
 */
public class Tr {

    public static TraceComponent register(Class c, String group, String bundleName) {
        ResourceBundle bundle = null;
        try {
            bundle = ResourceBundle.getBundle(bundleName, java.util.Locale.getDefault(), c.getClassLoader());
        } catch (MissingResourceException e) {
            // no bundle: message keys are logged as they are
        }
        return new TraceComponent(Logger.getLogger(c.getName()), bundle);
    }

    public static void entry(TraceComponent tc, String method, Object args) {
        tc.logger.entering(tc.logger.getName(), method, toArray(args));
    }

    public static void exit(TraceComponent tc, String method) {
        tc.logger.exiting(tc.logger.getName(), method);
    }

    public static void exit(TraceComponent tc, String method, Object result) {
        tc.logger.exiting(tc.logger.getName(), method, result);
    }

    public static void debug(TraceComponent tc, String text) {
        tc.logger.logp(Level.FINE, tc.logger.getName(), null, text);
    }

    public static void debug(TraceComponent tc, String text, Object args) {
        tc.logger.logp(Level.FINE, tc.logger.getName(), null, text + " " + Arrays.toString(toArray(args)));
    }

    public static void info(TraceComponent tc, String key, Object args) {
        message(tc, Level.INFO, key, args);
    }

    public static void warning(TraceComponent tc, String key, Object args) {
        message(tc, Level.WARNING, key, args);
    }

    public static void error(TraceComponent tc, String key, Object args) {
        message(tc, Level.SEVERE, key, args);
    }

    private static void message(TraceComponent tc, Level level, String key, Object args) {
        Object[] values = toArray(args);
        String text = key + " " + Arrays.toString(values);
        if (tc.bundle != null && tc.bundle.containsKey(key)) {
            text = MessageFormat.format(tc.bundle.getString(key), values);
        }
        tc.logger.logp(level, tc.logger.getName(), null, text);
    }

    private static Object[] toArray(Object args) {
        return args instanceof Object[] ? (Object[]) args : new Object[] { args };
    }
}
