// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.ws.sm.workspace;

import java.io.File;

/**
 * A file repository: directories are contexts, files are documents.
 */
public class WorkSpace {

    private final File root;

    public WorkSpace(File root) {
        this.root = root;
    }

    public RepositoryContext findContext(String path) throws WorkSpaceException {
        File dir = new File(root, path);
        if (!dir.isDirectory()) {
            throw new WorkSpaceException("No context " + path + " in " + root);
        }
        return new RepositoryContext(dir);
    }
}
