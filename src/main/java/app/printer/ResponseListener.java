/*
 * Callbacks from transactWithListener: one per HOLD frame, then a final error or response.
 */
package app.printer;

public interface ResponseListener {
    void onResponse(PrintResponse response);
    void onError(ErrorMessage error);
    void onHold(HoldMessage hold);
}
