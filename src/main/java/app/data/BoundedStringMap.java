/*
 * Fixed-capacity string-to-string map kept in two parallel arrays, where only the first count
 * slots are filled, in insertion order. put either replaces the value of a key already stored or
 * appends a new pair, and lookup scans those slots in order, returning null when the key is
 * absent.
 */
package app.data;

public class BoundedStringMap {
    private String[] keys, values;
    private int count = 0;

    public BoundedStringMap(int max) {
        keys = new String[max];
        values = new String[max];
    }

    public String lookup(String key) {
        for (int i = 0; i < count; i++) {
            if (keys[i].equals(key)) {
                return values[i];
            }
        }

        return null;
    }

    public String[] getKeys() {
        // Returns null rather than an empty array when nothing is stored.
        if (count > 0) {
            String[] tmp = new String[count];
            System.arraycopy(keys, 0, tmp, 0, count);
            return tmp;
        }

        return null;
    }

    public boolean put(String key, String value) {
        // When all max slots are taken, this fails even for a key already present, because it runs
        // before the search.
        if (count == keys.length) {
            return false;
        }

        for(int i = 0; i < count; i++) {
            if(keys[i].equals(key)) {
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
