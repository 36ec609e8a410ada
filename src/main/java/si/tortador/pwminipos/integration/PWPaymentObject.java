/*
 * Names the Intent extra keys that the launchers and response readers in PWMiniPosIntegration use.
 * The receiving app must use identical strings, so changing a value breaks the exchange.
 */
package si.tortador.pwminipos.integration;

public class PWPaymentObject {
    public static final String Request = "PWPaymentRequest";
    public static final String Response = "PWPaymentResponse";
    public static final String MonetaCheck = "PWMonetaCheck";
    public static final String VoidRequest = "PWVoidRequest";
    public static final String ResponseSettings = "PWMiniPosSettingsResponse";
    public static final String PaymentTransactionStatusReferenceID = "PWPaymentTransactionStatusReferenceID";
    public static final String PaymentTransactionStatusResponse = "PWPaymentTransactionStatusResponse";
}
