package paywiser;

import android.app.Activity;
import android.content.Intent;

import si.tortador.pwminipos.integration.PWMiniPosIntegration;
import si.tortador.pwminipos.integration.PWPaymentResponse;
import si.tortador.pwminipos.integration.PWPaymentStatusCode;

/**
 * Starts a payment in the PayWiser mini POS app and reads its answer, over
 * {@link PWMiniPosIntegration}. The answer arrives in onActivityResult under REQUEST_CODE.
 */
public final class PaywiserClient {
    public static final int REQUEST_CODE = 1;

    private PaywiserClient() {
    }

    public static void send(Activity activity, PaywiserRequest request) {
        PWMiniPosIntegration.RequestPayment(activity, request.toPaymentRequest(), REQUEST_CODE);
    }

    /** The app's answer; a missing answer gives GENERAL_ERROR. */
    public static PaywiserResult parseResult(Intent data) {
        PWPaymentResponse response = data == null ? null : PWMiniPosIntegration.GetResponse(data);
        if (response == null) {
            return new PaywiserResult(PWPaymentStatusCode.GENERAL_ERROR,
                    PWPaymentStatusCode.getName(PWPaymentStatusCode.GENERAL_ERROR), 0, null);
        }
        String message = response.getStatusDescription();
        if (message == null || message.length() == 0) {
            message = PWPaymentStatusCode.getName(response.getStatusCode());
        }
        return new PaywiserResult(response.getStatusCode(), message, response.getAmount(), response.getCurrency());
    }
}
