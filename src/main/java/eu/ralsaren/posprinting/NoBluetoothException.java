/*
 * Checked exception with the four standard Exception constructors;
 * BluetoothUtils.checkIsBluetoothEnabled throws it when there is no default adapter or its address
 * is null.
 */
package eu.ralsaren.posprinting;

public class NoBluetoothException extends Exception {

    private static final long serialVersionUID = 7768362096940813805L;

    public NoBluetoothException() {
    }

    public NoBluetoothException(String detailMessage) {
        super(detailMessage);
    }

    public NoBluetoothException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public NoBluetoothException(Throwable throwable) {
        super(throwable);
    }
}
