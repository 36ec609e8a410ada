/*
 * Fixed-capacity string map held in parallel arrays and searched linearly; put refuses new entries
 * once the capacity given at construction is used up.
 */
package app.store;

public class BoundedStringMap {
    private String[] keys;
    private String[] values;
    private int count = 0;

    public BoundedStringMap(int size) {
        keys = new String[size];
        values = new String[size];
    }

    public String get(String key) {
        for (int i = 0; i < count; i++) {
            if (keys[i].equals(key)) {
                return values[i];
            }
        }
        return null;
    }

    /**
     * Returns a copy in insertion order, or null rather than an empty array when nothing is
     * stored.
     */
    public String[] getKeys() {
        if (count > 0){
            String[] ret = new String[count];
            System.arraycopy(keys,0,ret,0,count);
            return ret;
        }
        return null;
    }

    public boolean put(String key, String value) {
        // Capacity is checked before the key search, so once the map is full even updating an
        // existing key returns false.
        if (count == keys.length) {
            return false;
        }

        for (int i = 0; i < count; i++) {
            if (keys[i].equals(key)) {
                keys[i] = key;
                values[i] = value;
                return true;
            }
        }

        keys[count] = key;
        values[count] = value;
        count++;
        return true;
    }
}
