// Stand-in for the host runtime's config service: an in-memory repository, not the real one.
package com.ibm.websphere.management.configservice;

import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.exception.ConfigServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Config objects by id. A session takes its own copy of the repository at its first use; save
 * makes that copy the repository and discard drops it.
 */
public class InMemoryConfigService implements ConfigService {

    private static class ConfigObject {
        final ObjectName objectName;
        final String type;
        final String name;
        final String parent;
        final Map<String, Object> attributes = new HashMap<>();

        ConfigObject(ObjectName objectName, String type, String name, String parent) {
            this.objectName = objectName;
            this.type = type;
            this.name = name;
            this.parent = parent;
        }
    }

    private Map<String, ConfigObject> repository = new LinkedHashMap<>();

    private final Map<Session, Map<String, ConfigObject>> copies = new HashMap<>();

    private int nextId = 0;

    /** Setup: creates a config object in the repository (parent null at the top). */
    public ObjectName create(ObjectName parent, String type, String name) throws ConfigServiceException {
        return add(repository, parent, type, name).objectName;
    }

    public ObjectName[] resolve(Session session, String containmentPath) throws ConfigServiceException {
        Map<String, ConfigObject> objects = objects(session);
        List<String> found = null;
        for (String step : containmentPath.split(":")) {
            found = match(objects, found, step);
        }
        return names(objects, found);
    }

    public ObjectName[] resolve(Session session, ObjectName scope, String step) throws ConfigServiceException {
        Map<String, ConfigObject> objects = objects(session);
        List<String> scopes = null;
        if (scope != null) {
            scopes = new ArrayList<>();
            scopes.add(id(objects, scope));
        }
        return names(objects, match(objects, scopes, step));
    }

    public Object getAttribute(Session session, ObjectName configObject, String name) throws ConfigServiceException {
        Map<String, ConfigObject> objects = objects(session);
        return objects.get(id(objects, configObject)).attributes.get(name);
    }

    public void setAttributes(Session session, ObjectName configObject, AttributeList attributes) throws ConfigServiceException {
        Map<String, ConfigObject> objects = objects(session);
        ConfigObject o = objects.get(id(objects, configObject));
        for (Attribute a : attributes.asList()) {
            o.attributes.put(a.getName(), a.getValue());
        }
    }

    /** Adds a Property, named by its "name" attribute, under parent; the index is not kept. */
    public ObjectName addElement(Session session, ObjectName parent, String attributeName, AttributeList attributes, int index) throws ConfigServiceException {
        // This stub accepts only the "properties" list attribute and throws for any other, whereas
        // the config service can add elements to other list attributes.
        if (!attributeName.equals("properties")) {
            throw new ConfigServiceException("Can not add elements to attribute " + attributeName);
        }
        Map<String, ConfigObject> objects = objects(session);
        String name = null;
        for (Attribute a : attributes.asList()) {
            if (a.getName().equals("name")) {
                name = (String) a.getValue();
            }
        }
        ObjectName added = add(objects, parent, "Property", name).objectName;
        setAttributes(session, added, attributes);
        return added;
    }

    /**
     * This stub ignores overwriteOnConflict and replaces the whole repository with the session's
     * copy, so changes made to the repository after the session's first use are lost without
     * error. The config service instead checks for conflicts and, with overwriteOnConflict false,
     * refuses a conflicting save.
     */
    public void save(Session session, boolean overwriteOnConflict) throws ConfigServiceException {
        Map<String, ConfigObject> copy = copies.remove(session);
        if (copy != null) {
            repository = copy;
        }
    }

    public void discard(Session session) {
        copies.remove(session);
    }

    private Map<String, ConfigObject> objects(Session session) {
        if (session == null) {
            return repository;
        }
        Map<String, ConfigObject> copy = copies.get(session);
        if (copy == null) {
            copy = new LinkedHashMap<>();
            for (ConfigObject o : repository.values()) {
                ConfigObject c = new ConfigObject(o.objectName, o.type, o.name, o.parent);
                c.attributes.putAll(o.attributes);
                copy.put(o.objectName.getKeyProperty("id"), c);
            }
            copies.put(session, copy);
        }
        return copy;
    }

    private ConfigObject add(Map<String, ConfigObject> objects, ObjectName parent, String type, String name) throws ConfigServiceException {
        String parentId = parent == null ? null : id(objects, parent);
        String id = String.valueOf(++nextId);
        try {
            ObjectName on = new ObjectName("Config:id=" + id + ",type=" + type + ",name=" + ObjectName.quote(String.valueOf(name)));
            ConfigObject o = new ConfigObject(on, type, name, parentId);
            objects.put(id, o);
            return o;
        } catch (MalformedObjectNameException e) {
            throw new ConfigServiceException("Can not name config object " + type + "=" + name);
        }
    }

    private String id(Map<String, ConfigObject> objects, ObjectName configObject) throws ConfigServiceException {
        String id = configObject.getKeyProperty("id");
        if (id == null || !objects.containsKey(id)) {
            throw new ConfigServiceException("No such config object: " + configObject);
        }
        return id;
    }

    /** The ids of objects matching "Type=name" anywhere below one of scopes (null: anywhere). */
    private List<String> match(Map<String, ConfigObject> objects, Collection<String> scopes, String step) {
        int eq = step.indexOf('=');
        String type = step.substring(0, eq);
        String name = step.substring(eq + 1);
        List<String> found = new ArrayList<>();
        for (Map.Entry<String, ConfigObject> e : objects.entrySet()) {
            ConfigObject o = e.getValue();
            if (o.type.equals(type) && (name.isEmpty() || name.equals(o.name)) && (scopes == null || below(objects, o, scopes))) {
                found.add(e.getKey());
            }
        }
        return found;
    }

    private boolean below(Map<String, ConfigObject> objects, ConfigObject o, Collection<String> scopes) {
        for (String p = o.parent; p != null; p = objects.get(p).parent) {
            if (scopes.contains(p)) {
                return true;
            }
        }
        return false;
    }

    private ObjectName[] names(Map<String, ConfigObject> objects, List<String> ids) {
        ObjectName[] names = new ObjectName[ids.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = objects.get(ids.get(i)).objectName;
        }
        return names;
    }
}
