/*
 * Talks to the Valu wallet web service: it starts a payment, polls its status until the payment
 * completes, fails or times out, and reverses payments. Every call authenticates with a PKCS12
 * client certificate opened by openKeyStore using the configured Valu password. startPayment hands
 * the token to a TokenCallback, waits in pollPaymentStatus, and then stores the start response as
 * JSON in the payment's paymentNumber. cancelPayment reads that JSON back to find the transaction
 * reference to reverse.
 */
package app.pay;

import android.os.SystemClock;

import app.model.InvoicePayment;
import app.config.AppSettings;

import error.AppException;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.webservice.valu.GetPaymentStatusRequest;
import eu.ralsaren.webservice.valu.GetPaymentStatusResponse;
import eu.ralsaren.webservice.valu.StartPaymentRequest;
import eu.ralsaren.webservice.valu.StartPaymentResponse;
import eu.ralsaren.webservice.tswallet.StornoPaymentRequest;
import eu.ralsaren.webservice.tswallet.StornoPaymentResponse;
import eu.ralsaren.webservice.valu.ValuService;
import eu.ralsaren.webservice.valu.ValuUtil;
import eu.ralsaren.webservice.valu.wsMessageContext;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Date;

import org.json.JSONObject;

public class ValuProcessor {
    /**
     * Used only as a timed wait between status queries.
     */
    private final Object lock = new Object();

    /**
     * Polls every 2 seconds for up to 360000 ms (six minutes) of elapsed realtime, about 180
     * queries at most. Status 1 ends with success and a nonzero result code ends with failure.
     * Status 0, 2 or null keeps polling, and any other status ends with no result.
     */
    private GetPaymentStatusResponse pollPaymentStatus(ValuService wsp, String sTransactionReference) throws AppException {
        long t = SystemClock.elapsedRealtime();
        GetPaymentStatusResponse res = null;
        AppException error = null;
        while (SystemClock.elapsedRealtime() < t + 360000) {
            try {
                wsMessageContext ctx = new wsMessageContext();
                ctx.lRequestId = new Date().getTime();
                ctx.sSenderId = AppSettings.getValuTid();
                GetPaymentStatusRequest data = new GetPaymentStatusRequest();
                data.sTransactionReference = sTransactionReference;
                res = wsp.GetPaymentStatus(ctx, data);
                if (res.iTransactionStatus != null && res.iTransactionStatus == 1) break; // transaction succeeded
                // Ends the loop only when a result code is nonzero; the code is checked after the
                // loop.
                if (res.iResultCode != null && res.iResultCode != 0) break; // error occured

                // keep polling only while the transaction is pending
                if (res.iTransactionStatus != null && res.iTransactionStatus != 0) {
                    if (res.iTransactionStatus != 2) {
                        res = null;
                        break; // final, not pending result
                    }
                }
            } catch (Exception e) {
                // A failed query is recorded and polling continues; a later good response still
                // wins, but the last error is thrown if no usable response arrives.
                error = new AppException(R.string.error_ts_wallet_verifying_transaction, e);
            }

            // wait 2 seconds before the next status query
            try {
                synchronized (lock) {
                    // The wait ends after 2 seconds unless the thread is notified or interrupted;
                    // an interrupt is ignored and polling goes on.
                    lock.wait(2000);
                }
            } catch (InterruptedException e) {
                // nop
            }
        }

        // Clears a response that was still pending, or carried no status, when the deadline
        // passed.
        if (res != null && (res.iResultCode == null || res.iResultCode == 0)
                && (res.iTransactionStatus == null || res.iTransactionStatus != 1)) {
            res = null; // still pending when the deadline passed
        }

        if (res == null) {
            if (error != null) {
                throw error;
            } else {
                throw new AppException(R.string.error_ts_wallet_verifying_transaction);
            }
        }

        // Tries to reverse the transaction before reporting the failure; if the reversal itself
        // fails, its own error is thrown instead of the service's description.
        if (res.iResultCode != null && res.iResultCode != 0) {
            // Reverses the payment if it has not been successfully completed
            stornoPayment(wsp, sTransactionReference);

            // throws the error that occurred
            throw new AppException(res.sResultDescription);
        }

        return res;
    }

    /**
     * Loads ClientCert.p12 from the app's private files; any loading error becomes a certificate
     * AppException.
     */
    public static KeyStore openKeyStore(String moneta_pass) throws AppException {
        try {
            KeyStore p12 = KeyStore.getInstance("PKCS12");
            try (FileInputStream fis = PantheonRAApplication.getContext().openFileInput("ClientCert.p12")) {
                p12.load(fis, moneta_pass.toCharArray());
                return p12;
            }
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            Log.debugWithThrowable("ValuProcessor", "error opening moneta keystore", e);
            throw new AppException (R.string.error_ts_wallet_certificate_error, e);
        }
    }

    /**
     * Null responses and nonzero result codes are both turned into AppExceptions.
     */
    private StornoPaymentResponse stornoPayment(ValuService wsp, String sTransactionReference) throws AppException {
        StornoPaymentResponse res;
        try {
            wsMessageContext ctx = new wsMessageContext();
            ctx.lRequestId = new Date().getTime();
            ctx.sSenderId = AppSettings.getValuTid();
            StornoPaymentRequest data = new StornoPaymentRequest();
            data.sTransactionReference = sTransactionReference;
            res = wsp.StornoPayment(ctx, data);
        } catch (Exception e) {
            Log.debugWithThrowable("ValuProcessor", "error reversing moneta transaction", e);
            throw new AppException(R.string.error_ts_wallet_contacting_server, e);
        }
        if (res == null) {
            throw new AppException(R.string.error_ts_wallet_reversing_transaction);
        }
        if (res.iResultCode != null && res.iResultCode != 0) {
            throw new AppException(res.sResultDescription);
        }
        return res;
    }

    // reverses the Valu transaction stored in the payment
    public void cancelPayment(InvoicePayment payment) throws AppException {
        String password = AppSettings.getValuPass();
        try {
            // paymentNumber must hold the JSON stored by startPayment; a missing or invalid value
            // ends up as an AppException carrying the parser's message.
            StartPaymentResponse token = ValuUtil.fromJson(new JSONObject(payment.paymentNumber));
            KeyStore p12 = openKeyStore(password);
            ValuService wsp = new ValuService(p12, password);

            wsMessageContext ctx = new wsMessageContext();
            ctx.lRequestId = new Date().getTime();
            ctx.sSenderId = AppSettings.getValuTid();

            StornoPaymentRequest data = new StornoPaymentRequest();
            data.sTransactionReference = token.sTransactionReference;

            StornoPaymentResponse res = wsp.StornoPayment(ctx, data);

            // A nonzero result code throws the service's description, success returns, and a null
            // response throws error_ts_wallet_calling_payment.
            if (res != null && res.iResultCode != null && res.iResultCode != 0) {
                throw new AppException(res.sResultDescription);
            }

            if (res != null && (res.iResultCode == null || res.iResultCode == 0)) {
                return;
            }
            throw new AppException(R.string.error_ts_wallet_calling_payment);
        } catch (AppException e) {
            throw e;
        } catch (Exception e) {
            throw new AppException(e.getMessage(), e);
        }
    }

    public void startPayment (InvoicePayment payment, TokenCallback callback) throws AppException {
        try {
            String password = AppSettings.getValuPass();
            KeyStore p12 = openKeyStore(password);
            ValuService wsp = new ValuService(p12, password);

            wsMessageContext ctx = new wsMessageContext();
            ctx.lRequestId = new Date().getTime();
            ctx.sSenderId = AppSettings.getValuTid();

            StartPaymentRequest data = new StartPaymentRequest();
            data.dTotalAmount = payment.amount;
            // The numeric currency code is fixed; every payment is started with the same currency.
            data.iCurrency = 978;
            StartPaymentResponse token = wsp.StartPayment(ctx, data);

            // The token is handed over before polling, so the customer can complete the payment
            // while this thread waits.
            callback.onToken(token.sToken);

            // wait for the payment to be completed
            pollPaymentStatus(wsp, token.sTransactionReference);

            // Saved only after polling succeeds, so a failed or timed-out payment leaves
            // paymentNumber unchanged.
            payment.paymentNumber = ValuUtil.toJson(token).toString();
        } catch (AppException e) {
            throw e;
        } catch (Exception e) {
            throw new AppException(e.getMessage(), e);
        }

    }

    public interface TokenCallback {
        void onToken(String token);
    }
}
