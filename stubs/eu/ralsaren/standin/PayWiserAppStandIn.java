/*
 * Stand-in for the PayWiser mini POS app's payment screen, for tests only: given the intent the program starts it
 * with, it answers as the app's result intent does: the payment completed for the requested amount and currency,
 * with the request's reference and a PayWiser reference from its own counter (cancelled while decline() is set).
 */
package eu.ralsaren.standin;

import android.content.Intent;

import java.util.Locale;

import si.tortador.pwminipos.integration.PWPaymentObject;
import si.tortador.pwminipos.integration.PWPaymentRequest;
import si.tortador.pwminipos.integration.PWPaymentResponse;
import si.tortador.pwminipos.integration.PWPaymentStatusCode;

public class PayWiserAppStandIn {

    private int payments;
    private boolean decline;

    public void decline(boolean decline) {
        this.decline = decline;
    }

    /** The result intent for a payment request the program sent. */
    public Intent answer(Intent request) {
        PWPaymentRequest payment = request.getParcelableExtra(PWPaymentObject.Request);
        PWPaymentResponse response = new PWPaymentResponse();
        response.setAmount(payment.getAmount());
        response.setCurrency(payment.getCurrency());
        response.setReferenceID(payment.getReferenceID());
        response.setPaymentType(payment.getPaymentType() == null ? 0 : payment.getPaymentType());
        if (decline) {
            response.setStatusCode(PWPaymentStatusCode.PAYMENT_CANCELED);
        } else {
            response.setStatusCode(PWPaymentStatusCode.PAYMENT_COMPLETED);
            response.setPWReferenceID(String.format(Locale.US, "PW%06d", ++payments));
        }
        return new Intent().putExtra(PWPaymentObject.Response, response);
    }
}
