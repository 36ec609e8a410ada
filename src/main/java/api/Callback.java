/*
 * Single-method interface that passes a String result to its implementer.
 */
package api;

public interface Callback {
    void onResult2(String result);
}
