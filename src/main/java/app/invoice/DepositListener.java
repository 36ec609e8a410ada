/*
 * Receives DepositRegisterTask's progress messages and, once registration finishes, its
 * DepositTaskResult.
 */
package app.invoice;

public interface DepositListener {
    void onProgress(String message);

    void onTaskResult(DepositTaskResult result);
}
