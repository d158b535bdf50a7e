// Stand-in for the host runtime's class of this name: not the real one.
package com.ibm.ws.sm.workspace;

import com.ibm.websphere.models.config.serverindex.ServerEntry;
import com.ibm.websphere.models.config.serverindex.ServerIndex;
import com.ibm.ws.sm.workspace.metadata.RepositoryContextType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A directory of the repository. Its documents are loaded through an EMF resource set, which
 * reads serverindex.xml into a ServerIndex.
 */
public class RepositoryContext {

    private final File dir;

    private ResourceSet resourceSet;

    RepositoryContext(File dir) {
        this.dir = dir;
    }

    public String getName() {
        return dir.getName();
    }

    /** The contexts of the directories under dir/typeName/. */
    public Collection findContext(RepositoryContextType type) {
        Collection<RepositoryContext> found = new ArrayList<>();
        File[] children = new File(dir, type.getName()).listFiles(File::isDirectory);
        if (children != null) {
            for (File child : children) {
                found.add(new RepositoryContext(child));
            }
        }
        return found;
    }

    /** Makes a document loadable by its relative URI through the resource set. */
    public void extract(String document, boolean overwrite) throws WorkSpaceException {
        File file = new File(dir, document);
        if (!file.isFile()) {
            throw new WorkSpaceException("No document " + document + " in " + dir);
        }
        // The overwrite flag is ignored here; the document is only mapped to its file in place.
        getResourceSet().getURIConverter().getURIMap().put(URI.createURI(document), URI.createFileURI(file.getAbsolutePath()));
    }

    public ResourceSet getResourceSet() {
        if (resourceSet == null) {
            resourceSet = new ResourceSetImpl();
            // Each .xml document is read as a ServerIndex holding only the serverName and
            // serverType attributes of its serverEntries elements, and no other document kind is
            // modelled; the host runtime loads each configuration document into its own full
            // model.
            resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xml", (Resource.Factory) uri -> new ResourceImpl(uri) {
                @Override
                protected void doLoad(InputStream in, Map<?, ?> options) throws IOException {
                    try {
                        NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("serverEntries");
                        ServerIndex index = new ServerIndex();
                        for (int i = 0; i < entries.getLength(); i++) {
                            Element e = (Element) entries.item(i);
                            index.getServerEntries().add(new ServerEntry(e.getAttribute("serverName"), e.getAttribute("serverType")));
                        }
                        getContents().add(index);
                    } catch (Exception e) {
                        throw new IOException("Can not read " + getURI(), e);
                    }
                }
            });
        }
        return resourceSet;
    }
}
