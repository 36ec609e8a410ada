/*
 * Checked exception that ZkiCreator throws when neither keystore format opens or signing setup
 * fails; each constructor only passes its message and cause to Exception.
 */
package eu.ralsaren.fiscalization.hr;

public class ZkiKeyStoreException extends Exception {
    private static final long serialVersionUID = 9124719503218233245L;

    public ZkiKeyStoreException() {
        super();
    }

    public ZkiKeyStoreException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ZkiKeyStoreException(String detailMessage) {
        super(detailMessage);
    }

    public ZkiKeyStoreException(Throwable throwable) {
        super(throwable);
    }
}
