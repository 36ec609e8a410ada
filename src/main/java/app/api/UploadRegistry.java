/*
 * Keeps an ordered list of upload entries, each pairing a name with an Entity2 model class and a
 * path; find matches by exact name and remove takes the entry object itself.
 */
package app.api;

import app.model.Entity2;

import java.util.ArrayList;

public class UploadRegistry {

    /**
     * toString returns name, so an entry prints as its name.
     */
    public static class UploadEntry<E extends Entity2> {

        public String name;
        public Class<E> modelClass;
        public String path;

        @Override
        public String toString() {
            return name;
        }
    }

    private ArrayList<UploadEntry> entries = new ArrayList<>();

    /**
     * Duplicate names are allowed; find returns the one added first.
     */
    public <E extends Entity2> void add(Class<E> modelClass, String name, String path) {

        UploadEntry<E> entry = new UploadEntry<>();
        entry.name = name;
        entry.modelClass = modelClass;
        entry.path = path;

        entries.add(entry);
    }

    public int size() {

        return entries.size();
    }

    /**
     * Linear scan in insertion order; a null name returns null.
     */
    public UploadEntry find(String name) {

        if (name == null)
            return null;

        for (UploadEntry entry : entries) {
            if (entry.name.equals(name))
                return entry;
        }

        return null;
    }

    /**
     * UploadEntry does not override equals, so only the same instance is removed; an entry not in
     * the list is ignored.
     */
    public void remove(UploadEntry entry) {

        entries.remove(entry);
    }
}
