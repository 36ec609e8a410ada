/*
 * Plain holder for the outcome of a PIN change: a success flag, a message, and the user id and PIN
 * it concerns.
 */
package eu.ralsaren.pantheonra.cloud.services;

public class PinChangeResult {
    public boolean successfull;
    public String message;
    public String user_uid;
    public String pin;

    public PinChangeResult() {
    }

    public PinChangeResult(boolean successfull, String message, String user_uid, String pin) {
        this.successfull = successfull;
        this.message = message;
        this.user_uid = user_uid;
        this.pin = pin;
    }


}
