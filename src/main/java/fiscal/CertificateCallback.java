/*
 * Receives the task's outcome: null on success, otherwise the error text.
 */
package fiscal;

public interface CertificateCallback {

    void onResult(String msg);

}
