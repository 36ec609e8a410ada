/*
 * Runs card payments through a remote Moneta web service using a client certificate.
 * processPayment opens the PKCS12 key store and builds the service. It then requests a token for
 * the formatted amount, hands the token string to the callback, and blocks while polling the
 * transaction status. The final details are stored as JSON in payment.paymentNumber, and
 * cancelPayment later reads that JSON back to reverse the transaction by its reference id.
 * Failures surface as AppException; waitForTransaction and cancelPayment rethrow them through
 * sneakyThrow, so neither has a throws clause.
 */
package app.pay;

import android.os.SystemClock;
import android.text.TextUtils;

import app.entity.InvoicePayment;
import app.settings.AppSettings;
import error.AppException;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.webservice.moneta.MonetaService;
import eu.ralsaren.webservice.moneta.MonetaUtil;
import eu.ralsaren.webservice.moneta.TokenObject;
import eu.ralsaren.webservice.moneta.TransactionCancellationWs;
import eu.ralsaren.webservice.moneta.TransactionDetailsWs;

import java.io.FileInputStream;
import java.io.IOException;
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
     * Private monitor used only for the timed wait between status polls.
     */
    private final Object lock = new Object();

    /**
     * Polls GetTransactionStatus about every 2 s until one of four things happens: status 3
     * (returned), a nonzero ErrorCode (reversed and thrown), a status outside 1, 2, 11 and 15 (no
     * result), or the time limit. A poll that throws is remembered and polling goes on. The last
     * such error is the one thrown when no result is reached, even if a later poll then ended
     * polling with an unexpected status.
     */
    private TransactionDetailsWs waitForTransaction(final MonetaService ws,final String transactionid) {
        try {
            final long startTime = SystemClock.elapsedRealtime();
            TransactionDetailsWs result = null;
            TransactionDetailsWs lastTd = null;
            AppException error = null;
            while (true) {
                // The limit is 3,600,000 / 10 = 360,000 ms, six minutes from the first poll. It is
                // measured on the monotonic elapsedRealtime clock, so wall-clock changes do not
                // shift it.
                if (startTime + (60 * 60 * 1000 / 10) <= SystemClock.elapsedRealtime()) { // max trwania to 1/10 godziny
                    break;
                }
                try {

                    // Status is checked before ErrorCode, so a reply with status 3 and a nonzero
                    // ErrorCode counts as success.
                    lastTd = ws.GetTransactionStatus(AppSettings.getMonetaPin(), transactionid);
                    if (lastTd.Status != null && lastTd.Status == 3) {
                        result = lastTd;
                        break;
                    }

                    if (lastTd.ErrorCode != null &&  lastTd.ErrorCode != 0) {
                        result = lastTd;
                        break;
                    }
                    // Statuses 1, 2, 11 and 15 fall through to the wait and poll again; a null
                    // Status also keeps polling.
                    if (lastTd.Status != null && lastTd.Status != 1 && lastTd.Status != 2 && lastTd.Status != 15) {
                        if (lastTd.Status != 11) {
                            // any other status ends polling without a result
                            break;
                        }
                    }
                } catch (Exception e) {
                    error = new AppException(R.string.error_moneta_verifying_transaction, e);
                }

                try {
                    synchronized (lock) {
                        // This class never notifies the monitor, so the call acts as a 2 s pause.
                        // An interrupt ends it early, is swallowed, and polling resumes.
                        lock.wait(2000);
                    }
                } catch (InterruptedException i) {
                    // no-op
                }

            }

            // Null means no poll ever succeeded, the time ran out while still pending, or an
            // unexpected status ended polling.
            if (result == null) {

                if (error != null) {
                    throw error;
                } else {
                    throw new AppException(R.string.error_moneta_verifying_transaction);
                }
            }

            if (result.ErrorCode != null && result.ErrorCode != 0) {
                // A failed transaction with a reference id is reversed first; if the reversal
                // itself throws, that exception escapes instead of the one built from
                // ErrorDescription.
                if (!TextUtils.isEmpty(result.ReferenceId)) {
                    reverseTransaction(ws, result.ReferenceId);
                }
                throw new AppException(result.ErrorDescription);
            }

            return result;
        } catch (Throwable t) {
            // Rethrows the caught object unchanged, AppException included, with no wrapping.
            throw sneakyThrow(t);
        }
    }

    /**
     * Loads moneta_cert.p12 from the app's private files as a PKCS12 store, unlocked with the
     * given password; callers pass the same password to MonetaService. Load failures are logged
     * and wrapped. A null password fails with NullPointerException at toCharArray, which the catch
     * does not cover.
     */
    public static KeyStore openKeyStore(String keyStorePass) throws AppException {
        try {
            final KeyStore ks = KeyStore.getInstance("PKCS12");
            // try-with-resources closes the stream whether or not load succeeds.
            try (FileInputStream in = PantheonRAApplication.getContext().openFileInput("moneta_cert.p12")) {
                ks.load(in, keyStorePass.toCharArray());
            }
            return ks;
        } catch (KeyStoreException|CertificateException|NoSuchAlgorithmException|IOException ke) {
            Log.debugWithThrowable("MonetaProcessor", "error opening moneta keystore", ke);
            throw new AppException(R.string.error_moneta_certificate_error, ke);
        }
    }

    private TokenObject requestToken(final MonetaService ws, InvoicePayment payment) throws AppException {

        // The separator is forced to '.' so the amount does not follow the device locale. For
        // example, 12.5 becomes "12.50" and 0 becomes "0.00"; there are no grouping separators
        // because the pattern has none.
        final DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');

        final DecimalFormat df = new DecimalFormat("##############0.00",dfs);
        final String decStr = df.format(payment.amount);
        // Gives strings such as "12.50 EUR".
        final String amountStr = decStr + " EUR"; // na sztywno
        final TokenObject token;

        try {
            // Any exception from the call, runtime ones included, becomes a contacting-server
            // error. A null token and a nonzero ErrorCode are checked afterwards; the ErrorCode
            // case surfaces the service's own description.
            token = ws.GetToken(AppSettings.getMonetaPin(), amountStr, "test", Boolean.FALSE, 300);
        } catch (Exception e) {
            Log.debugWithThrowable("MonetaProcessor", "error calling moneta gettoken ws", e);
            throw new AppException(R.string.error_moneta_contacting_server, e);
        }

        if (token == null) {
            throw new AppException(R.string.error_moneta_getting_token);
        }

        if (token.ErrorCode != null && token.ErrorCode != 0) {
            throw new AppException(token.ErrorDescription);
        }

        return token;
    }

    /**
     * Reverses a transaction by id; waitForTransaction calls it when the final status carries an
     * error. A transport failure, a null reply and a nonzero ErrorCode each become an
     * AppException.
     */
    private TransactionCancellationWs reverseTransaction(MonetaService ws, String transactionid) throws AppException {
        TransactionCancellationWs response;
        try {
            response = ws.Reverse(AppSettings.getMonetaPin(), transactionid);
        } catch (Exception e) {
            Log.debugWithThrowable("MonetaProcessor", "error reversing moneta transaction", e);
            throw new AppException(R.string.error_moneta_contacting_server, e);
        }

        if (response == null) {
            throw new AppException(R.string.error_moneta_reversing_transaction);
        } else if (response.ErrorCode != null && response.ErrorCode != 0) {
            throw new AppException(response.ErrorDescription);
        }

        return response;
    }

    /**
     * Reverses a payment recorded by processPayment, taking the reference id from the JSON stored
     * in paymentNumber. Success needs no error code and Status 14; the error code is checked first
     * so a reported error keeps its description. Other failures, such as unparsable JSON, are
     * wrapped with their own message.
     */
    public void cancelPayment(InvoicePayment payment){
        try {
            final String keyStorePass = AppSettings.getMonetaPass();
            try {
                final TransactionDetailsWs transactionDetails = MonetaUtil.fromJson(new JSONObject(payment.paymentNumber));
                final KeyStore ks = openKeyStore(keyStorePass);
                final MonetaService ws = new MonetaService(ks, keyStorePass);
                final TransactionCancellationWs response = ws.Reverse(AppSettings.getMonetaPin(),transactionDetails.ReferenceId);

                if (response != null && response.ErrorCode != null && response.ErrorCode != 0) {
                    throw new AppException(response.ErrorDescription);
                }

                if (response == null || response.Status == null || response.Status != 14)  {
                    throw new AppException(R.string.error_moneta_calling_payment);
                }
            } catch (AppException a) {
                throw a;
            } catch (Exception e) {
                throw new AppException(e.getMessage(),e);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Runs the token request, the callback and status polling on the calling thread, which can
     * block for up to six minutes. The callback runs before polling starts and must return before
     * polling begins. On success paymentNumber holds the details JSON that cancelPayment reads;
     * the payment is not saved here.
     */
    public void processPayment(InvoicePayment payment, final TokenCallback callback) throws AppException {

        final String keyStorePass;

        keyStorePass = AppSettings.getMonetaPass();



        try {

            final KeyStore ks = openKeyStore(keyStorePass);
            final MonetaService ws = new MonetaService(ks, keyStorePass);

            TokenObject token = requestToken(ws, payment);
            callback.onToken(token.Token);
            TransactionDetailsWs td = waitForTransaction(ws, token.TransactionId);

            payment.paymentNumber = MonetaUtil.toJson(td).toString();

        } catch (JSONException j) {
            throw new AppException(R.string.error_moneta_error_saving_transaction_data, j);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is erased, so it never fails. The RuntimeException return
        // type only lets callers write throw sneakyThrow(t); the method never returns normally.
        throw (T) thrown;
    }

    /**
     * Receives the token string from processPayment, synchronously, before status polling begins.
     */
    public interface TokenCallback {
        public void onToken(String token);
    }

}
