/*
 * Holds one key and one value as strings; only this package can construct it.
 */
package app.invoice4;

public class TextPair {
    public String key;
    public String value;

    TextPair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
