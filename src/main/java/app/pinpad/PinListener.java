/*
 * Receives the PIN typed on the pin pad when Enter is pressed.
 */
package app.pinpad;

public interface PinListener {
    void onPinEntered(String pin);
}
