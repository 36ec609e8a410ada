/*
 * Receives parsed terminal frames from sendForResponseWithListener: response, hold or error.
 */
package app.message;

public interface TerminalCallback {
    void onResponse(TerminalResponse response);
    void onHold(HoldMessage hold);
    void onError(ErrorMessage error);
}
