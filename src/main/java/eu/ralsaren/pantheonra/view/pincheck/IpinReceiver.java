/*
 * Callback for a component that accepts the PIN the user has entered.
 */
package eu.ralsaren.pantheonra.view.pincheck;

public interface IpinReceiver {
    void onPinEntered(String pin);
}
