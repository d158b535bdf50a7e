// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.ws.management.configservice;

import com.ibm.websphere.management.Session;
import com.ibm.ws.sm.workspace.WorkSpace;

import java.io.File;

public class WorkspaceHelper {

    private static File root = new File("config");

    /** Setup: the repository's root directory (default: config in the working directory). */
    public static void setRoot(File directory) {
        root = directory;
    }

    public static WorkSpace getWorkspace(Session session) {
        return new WorkSpace(root);
    }
}
