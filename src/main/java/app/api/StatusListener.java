/*
 * Callback that receives a status text.
 */
package app.api;

public interface StatusListener {

    void onStatus(String txt);
}
