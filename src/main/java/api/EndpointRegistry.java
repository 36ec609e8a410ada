/*
 * Keeps a list of endpoints, each with a name, path and entity type, that can be added, counted,
 * looked up by name and removed.
 */
package api;

import app.model.Entity2;

import java.util.ArrayList;

public class EndpointRegistry {
    private ArrayList<Endpoint> endpoints = new ArrayList<>();

    public static class Endpoint<E extends Entity2> {
        public String name;
        public String path;
        public Class<E> type;

        @Override
        public String toString() {
            return name;
        }
    }

    public <E extends Entity2> void register(Class<E> type, String name, String path) {
        Endpoint<E> endpoint = new Endpoint<>();
        endpoint.name = name;
        endpoint.type = type;
        endpoint.path = path;
        endpoints.add(endpoint);
    }

    public int count() {
        return endpoints.size();
    }

    /**
     * Returns the first endpoint whose name equals the argument exactly, so with duplicate names
     * the earliest registration wins.
     */
    public Endpoint findByName(String name) {
        if (name == null)
            return null;

        for (Endpoint e : endpoints) {
            if (e.name.equals(name))
                return e;
        }
        return null;
    }

    /**
     * Endpoint does not override equals, so only the same instance is removed.
     */
    public void unregister(Endpoint endpoint) {
        endpoints.remove(endpoint);
    }
}
