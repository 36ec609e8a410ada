/*
 * Receives StornoTask progress text and its final StornoResult.
 */
package app.payment;

public interface TaskListener {
    void onFinished(StornoResult result);

    void onProgress(String text);
}
