/*
 * Builds a payment request from a stored invoice payment and hands it to the mini-POS integration
 * library, which is started with the application context cast to an Activity. The method returns
 * as soon as RequestPayment is called, and this class reads no result back.
 */
package eu.ralsaren.pantheonra.businesslogic.payment;

import android.app.Activity;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;

import si.tortador.pwminipos.integration.PWMiniPosIntegration;
import si.tortador.pwminipos.integration.PWPaymentCredentials;
import si.tortador.pwminipos.integration.PWPaymentRequest;

public class PayWiserProcessor {
    public interface IPayWiserListener {
        void tokenReceived(String tokenId);
    }

    public void processPayWiserPayment(InvoicePaymentType payWiserPayment, IPayWiserListener tokenListener) throws PantheonError {
        PWPaymentRequest paymentRequest = new PWPaymentRequest();
        paymentRequest.setReferenceID(AppSettings.getPayWiserReferenceID());
        // Card payments map to type 1; every other payment method maps to type 0.
        if(payWiserPayment.getPaymentMethod()==PaymentMethod.CARD){
            paymentRequest.setPaymentType(1);
        }else{
            paymentRequest.setPaymentType(0);
        }

        // The amount is sent in cents, so 12.34 becomes 1234.
        paymentRequest.setAmount(payWiserPayment.amount.multiply(BDecimal.HUNDRED).intValue());
        paymentRequest.setCurrency("EUR");
        paymentRequest.setDescription("");
        // Credentials are attached only when all three settings are non-null; otherwise the
        // request is sent without them.
        if(AppSettings.getPayWiserApiKey()!=null && AppSettings.getPayWiserUserName()!=null && AppSettings.getPayWiserPassword()!=null){
            PWPaymentCredentials credentials = new PWPaymentCredentials();
            credentials.setApiKey(AppSettings.getPayWiserApiKey());
            credentials.setUsername(AppSettings.getPayWiserUserName());
            credentials.setPassword(AppSettings.getPayWiserPassword());
            paymentRequest.setCredentials(credentials);
        }
        PWMiniPosIntegration.RequestPayment((Activity) PantheonRAApplication.getContext(), paymentRequest);
    }
}
