/*
 * Callback for progress text and for the final PaymentContext of a payment attempt.
 */
package app.pay;

public interface PaymentListener {

    public void onMessage(String message);
    public void onPaymentResult(PaymentContext ctx);

}
