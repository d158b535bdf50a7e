// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.websphere.models.config.serverindex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * A node's index of its servers, as read from its serverindex.xml.
 */
public class ServerIndex extends EObjectImpl {

    private final List<ServerEntry> serverEntries = new ArrayList<>();

    public List getServerEntries() {
        return serverEntries;
    }
}
