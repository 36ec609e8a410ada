/*
 * Callbacks through which payment work reports progress text and its final result.
 */
package eu.ralsaren.pantheonra.businesslogic.payment;

public interface IPaymentServiceListener {
    void updateProgress(String message);
    void onPostExecute(PayBag result);
}
