/*
 * Handles mobile payments through the Moneta web service. startPayment loads a PKCS12 keystore
 * from the app's private files, requests a token for the amount and hands it to the caller's
 * callback. It then polls the transaction status until the status leaves the pending states, and
 * stores the final status as JSON in the payment. cancelPayment reads that JSON back and asks the
 * service to reverse the transaction by its ReferenceId, accepting only status 14. A non-zero
 * ErrorCode from the service becomes an AppException carrying the service's description.
 */
package app.payment;

import app.config.AppSettings;
import error.AppException;
import app.model.InvoicePayment;

import android.os.SystemClock;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.webservice.moneta.MonetaService;
import eu.ralsaren.webservice.moneta.MonetaUtil;
import eu.ralsaren.webservice.moneta.TokenObject;
import eu.ralsaren.webservice.moneta.TransactionCancellationWs;
import eu.ralsaren.webservice.moneta.TransactionDetailsWs;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.json.JSONException;
import org.json.JSONObject;

public class MonetaProcessor {
    /**
     * Monitor used only for the 2 s pause between polls. Nothing in this class notifies it, so
     * each pause lasts its full timeout unless the thread is interrupted.
     */
    private final Object lock = new Object();

    /**
     * Polls every 2 s for up to 360000 ms (6 minutes, about 180 polls). A service exception is
     * remembered and polling continues. If the time runs out while the status is still pending,
     * a timeout is thrown.
     */
    private TransactionDetailsWs waitForTransaction(MonetaService service, String token) throws AppException {
        TransactionDetailsWs status = null;
        long start = SystemClock.elapsedRealtime();
        AppException exception = null;
        while (start + 360000 > SystemClock.elapsedRealtime()) {
            try {
                status = service.GetTransactionStatus(AppSettings.getMonetaPin(), token);
                // Status 3, a non-zero ErrorCode, or any other non-null status outside 1, 2, 11
                // and 15 ends polling at once. A null Status keeps polling.
                if (status.Status != null && status.Status == 3) {
                    break;
                }
                if (status.ErrorCode != null && status.ErrorCode != 0) {
                    break;
                }
                // statuses 1, 2, 11 and 15 mean the transaction is still pending
                if (status.Status != null && status.Status != 1 && status.Status != 2 && status.Status != 15 && status.Status != 11) {
                    break;
                }
            } catch (Exception e) {
                // Only the last failure is kept. If an earlier poll succeeded, status keeps that
                // older value and this exception is ignored after the loop.
                exception = new AppException(R.string.payment_timeout, e);
            }
            try {
                synchronized (lock) {
                    lock.wait(2 * 1000);
                }
            } catch (InterruptedException e) {
                // keep polling
            }
        }
        // A status of null means no poll succeeded, for example when the service returned null
        // every time; the last wrapped failure is thrown if there is one.
        if (status == null) {
            if (exception != null) {
                throw exception;
            }
            throw new AppException(R.string.payment_timeout);
        }
        // On a service error that carries a reference id, the transaction is reversed before
        // throwing. If that reversal fails, its AppException replaces the original error.
        if (status.ErrorCode != null && status.ErrorCode != 0) {
            if (!TextUtils.isEmpty(status.ReferenceId)) {
                reverseTransaction(service, status.ReferenceId);
            }
            throw new AppException(status.ErrorDescription);
        }
        // The deadline passed while the status was still pending or null.
        if (status.Status == null || status.Status == 1 || status.Status == 2 || status.Status == 15 || status.Status == 11) {
            throw new AppException(R.string.payment_timeout);
        }
        return status;
    }

    /**
     * Opens moneta_cert.p12 from the app's private files with the given password. Every load or
     * format failure is logged and rethrown as moneta_cert_failed_load.
     */
    public static KeyStore loadKeyStore(String password) throws AppException {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream publicCertificate = PantheonRAApplication.getContext().openFileInput("moneta_cert.p12")) {
                keyStore.load(publicCertificate, password.toCharArray());
            }
            return keyStore;
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            Log.debugWithThrowable("MonetaProcessor", "error opening moneta keystore", e);
            throw new AppException(R.string.moneta_cert_failed_load, e);
        }
    }

    private TokenObject requestToken(MonetaService service, InvoicePayment invoicePayment) throws AppException {
        TokenObject token;
        // The amount always uses '.' as the decimal separator and exactly two decimals, with no
        // grouping. For example, 1234.5 becomes "1234.50 EUR".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        DecimalFormat decimalFormat = new DecimalFormat("##############0.00", symbols);
        String amount = decimalFormat.format(invoicePayment.amount) + " EUR";
        try {
            token = service.GetToken(AppSettings.getMonetaPin(), amount, "test", false, 300);
        } catch (Exception e) {
            Log.debugWithThrowable("MonetaProcessor", "error calling moneta gettoken ws", e);
            throw new AppException(R.string.moneta_general_error, e);
        }
        if (token == null) {
            throw new AppException(R.string.moneta_failed_token);
        }
        if (token.ErrorCode != null && token.ErrorCode != 0) {
            throw new AppException(token.ErrorDescription);
        }
        return token;
    }

    /**
     * Callers pass a ReferenceId here despite the parameter name. A null reply or a non-zero
     * ErrorCode becomes an AppException.
     */
    private TransactionCancellationWs reverseTransaction(MonetaService service, String token) throws AppException {
        TransactionCancellationWs cancellation;
        try {
            cancellation = service.Reverse(AppSettings.getMonetaPin(), token);
        } catch (Exception e) {
            Log.debugWithThrowable("MonetaProcessor", "error reversing moneta transaction", e);
            throw new AppException(R.string.moneta_general_error, e);
        }
        if (cancellation == null) {
            throw new AppException(R.string.moneta_failed_reverse);
        }
        if (cancellation.ErrorCode != null && cancellation.ErrorCode != 0) {
            throw new AppException(cancellation.ErrorDescription);
        }
        return cancellation;
    }

    /**
     * paymentNumber must hold the JSON written by startPayment. Reverse is called directly rather
     * than through reverseTransaction, so a null reply reaches the status check and reports
     * moneta_is_going_cant_cancel.
     */
    public void cancelPayment(InvoicePayment payment) throws AppException {
        String password = AppSettings.getMonetaPass();
        try {
            TransactionDetailsWs status = MonetaUtil.fromJson(new JSONObject(payment.paymentNumber));

            MonetaService service;
            TransactionCancellationWs cancellation;
            KeyStore keyStore;
            try {
                keyStore = loadKeyStore(password);
                service = new MonetaService(keyStore, password);
                cancellation = service.Reverse(AppSettings.getMonetaPin(), status.ReferenceId);
            } catch (AppException e) {
                throw e;
            } catch (Exception e) {
                throw new AppException(e.getMessage(), e);
            }
            if (cancellation != null && cancellation.ErrorCode != null && cancellation.ErrorCode != 0) {
                throw new AppException(cancellation.ErrorDescription);
            }
            if (cancellation == null || cancellation.Status == null || cancellation.Status != 14) {
                // any other status means the payment was not reversed
                throw new AppException(R.string.moneta_is_going_cant_cancel);
            }
        } catch (AppException e) {
            throw e;
        } catch (Exception e) {
            throw new AppException(e.getMessage(), e);
        }
    }

    /**
     * The callback runs on the calling thread before polling starts, so the caller receives the
     * token while this method blocks for up to six minutes. Polling uses token.TransactionId. The
     * final status is only set on invoicePayment here and is not saved.
     */
    public void startPayment(InvoicePayment invoicePayment, final TokenCallback callback) throws AppException {
        String password = AppSettings.getMonetaPass();

        try {
            KeyStore keyStore = loadKeyStore(password);
            MonetaService service = new MonetaService(keyStore, password);

            TokenObject token = requestToken(service, invoicePayment);

            callback.onToken(token.Token);

            TransactionDetailsWs status = waitForTransaction(service, token.TransactionId);
            invoicePayment.paymentNumber = MonetaUtil.toJson(status).toString();
        } catch (JSONException e) {
            throw new AppException(R.string.moneta_cannot_print, e);
        }
    }

    /**
     * Receives the token string returned by GetToken before polling begins.
     */
    public interface TokenCallback {
        void onToken(String token);
    }
}
