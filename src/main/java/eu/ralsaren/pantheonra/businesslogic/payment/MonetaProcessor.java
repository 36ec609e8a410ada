/*
 * Takes payments through a remote payment web service whose client authenticates with a PKCS12
 * certificate kept in the app's private files. processMonetaPayment requests a token for the
 * amount and hands it to the caller's listener. It then polls the transaction status until the
 * transaction completes, fails or a timeout passes, and stores the final transaction as JSON in
 * payment_number. cancelMonetaPayment reads that JSON back and reverses the transaction by its
 * reference id. The lock object serves only as a timed pause between status polls.
 */
package eu.ralsaren.pantheonra.businesslogic.payment;

import android.os.SystemClock;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.webservice.moneta.MonetaService;
import eu.ralsaren.webservice.moneta.MonetaUtil;
import eu.ralsaren.webservice.moneta.TokenObject;
import eu.ralsaren.webservice.moneta.TransactionCancellationWs;
import eu.ralsaren.webservice.moneta.TransactionDetailsWs;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.json.JSONException;
import org.json.JSONObject;

public class MonetaProcessor  {
    /**
     * Called once the token exists and before status polling starts, so the caller can present the
     * token while this thread blocks.
     */
    public interface IMonetaTokenListener {
        void tokenReceived(String tokenId);
    }

    private static final String LOG = "MonetaProcessor";
    /**
     * Upper bound for status polling in checkMonetaTransaction, compared as 360 * 1000 ms against
     * elapsedRealtime.
     */
    private static final int MONETA_TOKEN_TIMEOUT_SEC = 360;
    private final Object lock = new Object();

    /**
     * Reverses a stored transaction and succeeds only when the reply has no nonzero error code and
     * status 14. A nonzero error code throws the service's own description; anything else,
     * including a null reply, throws a generic error.
     */
    public void cancelMonetaPayment(InvoicePaymentType monetaPayment) throws PantheonError {
        String password = AppSettings.getMonetaPass();
        try {
            // payment_number must hold the JSON that processMonetaPayment stored.
            TransactionDetailsWs transaction = MonetaUtil.fromJson(new JSONObject(monetaPayment.payment_number));
            MonetaService monetaService = new MonetaService(getMonetaKeystore(password), password);
            TransactionCancellationWs cancellation = monetaService.Reverse(AppSettings.getMonetaPin(), transaction.ReferenceId);
            if(cancellation!=null && cancellation.ErrorCode!=null && cancellation.ErrorCode!=0){
                throw new PantheonError(cancellation.ErrorDescription);
            }else if(cancellation!=null && cancellation.Status==14){
                //OK
            }else{
                throw new PantheonError(R.string.error_moneta_calling_payment);
            }
        } catch (PantheonError pe){
            throw pe;
        } catch (Exception e) {
            throw new PantheonError(e.getMessage(), e);
        }
    }

    /**
     * Blocks the calling thread while polling, up to the timeout. payment_number is set only on
     * the in-memory entity, and saving is left to the caller.
     */
    public void processMonetaPayment(InvoicePaymentType monetaPayment, IMonetaTokenListener tokenListener) throws PantheonError {
        String password = AppSettings.getMonetaPass();

        try {
            MonetaService monetaService = new MonetaService(getMonetaKeystore(password), password);
            TokenObject token = getMonetaToken(monetaService, monetaPayment);
            // The listener runs before polling, so the caller has already received the token even
            // when polling later fails.
            tokenListener.tokenReceived(token.Token);
            TransactionDetailsWs transaction = checkMonetaTransaction(monetaService, token.TransactionId);
            JSONObject jsonTransaction = MonetaUtil.toJson(transaction);
            monetaPayment.payment_number = jsonTransaction.toString();
        } catch (JSONException e) {
            throw new PantheonError(R.string.error_moneta_error_saving_transaction_data, e);
        }
    }

    /**
     * Loads the PKCS12 file from app-private storage with the given password. A missing file, a
     * wrong password or a bad format is logged and surfaces as a certificate error.
     */
    public static KeyStore getMonetaKeystore(String password) throws PantheonError {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            // try-with-resources closes the stream even when load fails.
            try (java.io.InputStream in = PantheonRAApplication.getContext().openFileInput("moneta_cert.p12")) {
                ks.load(in, password.toCharArray());
            }
            return ks;
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            Log.errorWithThrowable(LOG, "error opening moneta keystore", e);
            throw new PantheonError(R.string.error_moneta_certificate_error, e);
        }
    }

    private TokenObject getMonetaToken(MonetaService monetaService, InvoicePaymentType monetaPayment) throws PantheonError {
        // Formats the amount with a dot separator regardless of locale, exactly two decimals, at
        // least one integer digit and no grouping; 5 gives "5.00 EUR" and 1234.5 gives "1234.50
        // EUR".
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("##############0.00", dfs);
        String amount = df.format(monetaPayment.amount) + " EUR";
        TokenObject token;
        try {
            token = monetaService.GetToken(AppSettings.getMonetaPin(), amount, "test", false, 300);
        } catch (Exception e) {
            Log.errorWithThrowable(LOG, "error calling moneta gettoken ws", e);
            throw new PantheonError(R.string.error_moneta_contacting_server, e);
        }

        // A null token or a nonzero error code stops the payment before the listener is told
        // anything.
        if (token == null) {
            throw new PantheonError(R.string.error_moneta_getting_token);
        } else if (token.ErrorCode != null && token.ErrorCode != 0) {
            throw new PantheonError(token.ErrorDescription);
        }
        return token;
    }

    /**
     * Polls every two seconds. Status 3 or a nonzero error code ends the loop with that result.
     * Statuses 1, 2, 11 and 15, or a null status, keep polling, and any other status clears the
     * result and ends the loop. A call that throws is remembered and polling continues, so the
     * last such error is reported if the loop ends without a usable result.
     */
    private TransactionDetailsWs checkMonetaTransaction(MonetaService monetaService, String transactionId) throws PantheonError {
        long timestampMilis = SystemClock.elapsedRealtime();
        TransactionDetailsWs transaction = null;
        PantheonError pantheonError = null;
        // The deadline uses elapsedRealtime, which counts time since boot and is unaffected by
        // wall-clock changes.
        while (timestampMilis + (MONETA_TOKEN_TIMEOUT_SEC * 1000) > SystemClock.elapsedRealtime()) {
            try {
                transaction = monetaService.GetTransactionStatus(AppSettings.getMonetaPin(), transactionId);
                if ((transaction.Status != null && transaction.Status == 3) || (transaction.ErrorCode != null && transaction.ErrorCode != 0)) {
                    break;
                } else if ((transaction.Status != null && transaction.Status != 1) && transaction.Status != 2 && transaction.Status != 15 && transaction.Status != 11) {
                    transaction = null;
                    break;
                }
            } catch (Exception e) {
                pantheonError = new PantheonError(R.string.error_moneta_verifying_transaction, e);
            }

            try {
                synchronized (lock) {
                    // A timed pause; an interrupt skips straight to the next deadline check.
                    lock.wait(2000);
                }
            } catch (InterruptedException e) {
                continue;
            }
        }

        // When the last result has both a nonzero error code and status 3, the error wins.
        boolean hasError = transaction != null && transaction.ErrorCode != null && transaction.ErrorCode != 0;
        boolean completed = transaction != null && transaction.Status != null && transaction.Status == 3;
        if (transaction == null || (!hasError && !completed)) {
            if (pantheonError != null) {
                throw pantheonError;
            }

            throw new PantheonError(R.string.error_moneta_verifying_transaction);
        } else if (transaction.ErrorCode != null && transaction.ErrorCode != 0) {
            // A failed transaction that already has a reference id is reversed before the error is
            // thrown; if the reversal itself fails, its error replaces the transaction's.
            if (!TextUtils.isEmpty(transaction.ReferenceId)) {
                reverseMonetaTransaction(monetaService, transaction.ReferenceId);
            }
            throw new PantheonError(transaction.ErrorDescription);
        }

        return transaction;
    }

    /**
     * Issues a reverse and returns its reply; a transport failure, a null reply or a nonzero error
     * code throws.
     */
    private TransactionCancellationWs reverseMonetaTransaction(MonetaService monetaService, String referenceId) throws PantheonError {
        TransactionCancellationWs cancellation;
        try {
            cancellation = monetaService.Reverse(AppSettings.getMonetaPin(), referenceId);
        } catch (Exception e) {
            Log.errorWithThrowable(LOG, "error reversing moneta transaction", e);
            throw new PantheonError(R.string.error_moneta_contacting_server, e);
        }
        if (cancellation == null) {
            throw new PantheonError(R.string.error_moneta_reversing_transaction);
        } else if (cancellation.ErrorCode != null && cancellation.ErrorCode != 0) {
            throw new PantheonError(cancellation.ErrorDescription);
        }
        return cancellation;
    }
}
