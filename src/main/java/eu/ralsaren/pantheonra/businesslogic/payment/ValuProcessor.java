/*
 * Handles payments through ValuService. proceedPayment starts a payment, hands the token to the
 * caller, polls until the payment settles, and stores the start response as JSON in
 * payment_number. cancelvaluPayment later parses that JSON and sends a storno for the same
 * transaction reference. checkvaluStatus polls every two seconds until VALU_TOKEN_TIMEOUT_SEC runs
 * out, and reverses the transaction when the service returns a non-zero result code. Every request
 * carries a new wsMessageContext with the current time as request id and the configured terminal
 * id as sender.
 */
package eu.ralsaren.pantheonra.businesslogic.payment;

import android.os.SystemClock;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.webservice.valu.GetPaymentStatusRequest;
import eu.ralsaren.webservice.valu.GetPaymentStatusResponse;
import eu.ralsaren.webservice.valu.StartPaymentRequest;
import eu.ralsaren.webservice.valu.StartPaymentResponse;
import eu.ralsaren.webservice.valu.StornoPaymentRequest;
import eu.ralsaren.webservice.valu.StornoPaymentResponse;
import eu.ralsaren.webservice.valu.ValuService;
import eu.ralsaren.webservice.valu.ValuUtil;
import eu.ralsaren.webservice.valu.wsMessageContext;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Date;

import org.json.JSONObject;

/**
 * Starts, polls, reverses and cancels payments through ValuService. Each call builds a new service
 * from the PKCS12 keystore, and AppSettings.getValuPass() is used both to open it and for the service.
 */
public class ValuProcessor{

    private static final String LOG = "ValuProcessor";
    /**
     * Polling deadline in seconds: 360 gives a six-minute window, roughly 180 polls at the 2 s
     * wait.
     */
    private static final int VALU_TOKEN_TIMEOUT_SEC = 360;

    private static String testSerialNo = "VTER_90006";
    private static String testId = "Podjetje d.o.o.";
    private static String password = "pass";

    /**
     * Used only as a monitor to pause between status polls. Nothing here notifies it, so each wait
     * lasts its full timeout unless interrupted.
     */
    private final Object lock = new Object();

    public ValuProcessor() {
    }

    /**
     * Blocks until the payment is confirmed or fails. ipt.payment_number is written only when
     * checkvaluStatus returns normally, so a failed or timed-out payment leaves it unchanged.
     */
    public void proceedPayment(InvoicePaymentType ipt, IvaluTokenListener tokenListener) throws PantheonError {
        try {
            // začnemo plačilo in pridobimo token
            String valupass = AppSettings.getValuPass();
            ValuService service = new ValuService(getvaluKeystore(valupass), valupass);

            wsMessageContext context = new wsMessageContext();
            context.lRequestId = new Date().getTime();
            context.sSenderId = AppSettings.getValuTid();

            StartPaymentRequest t = new StartPaymentRequest();

            t.dTotalAmount = ipt.amount;
            t.iCurrency = 978;

            StartPaymentResponse token = service.StartPayment(context, t);
            // The token reaches the listener before polling starts, so the caller has it while the
            // payment is still pending.
            tokenListener.tokenReceived(token.sToken);

            // preverim, ali je transakcija izvedena
            checkvaluStatus(service, token.sTransactionReference);
            JSONObject json = ValuUtil.toJson(token);
            // if the status check fails this will not be executed
            ipt.payment_number = json.toString();

        } catch (PantheonError be) {
            throw be;
        } catch (Exception e) {
            throw new PantheonError(e.getMessage(), e);
        }
    }

    /**
     * Returns the status response once the transaction status is 1 with a zero or null result
     * code. A non-zero result code reverses the transaction and throws with the service's
     * description.
     */
    private GetPaymentStatusResponse checkvaluStatus(ValuService service, String ref) throws PantheonError {
        long timestampMilis = SystemClock.elapsedRealtime();
        GetPaymentStatusResponse response = null;
        PantheonError lastException = null;

        while (VALU_TOKEN_TIMEOUT_SEC *1000 + timestampMilis > SystemClock.elapsedRealtime()) {
            try {
                wsMessageContext context = new wsMessageContext();
                context.lRequestId = new Date().getTime();
                context.sSenderId = AppSettings.getValuTid();

                GetPaymentStatusRequest t = new GetPaymentStatusRequest();
                t.sTransactionReference = ref;

                response = service.GetPaymentStatus(context, t);

                // Status 1 or a non-zero result code ends polling. Statuses null, 0 and 2 keep
                // polling, and any other status ends the loop with no response.
                if ((response.iTransactionStatus != null && response.iTransactionStatus == 1) || (response.iResultCode != null && response.iResultCode != 0)) {
                    break;
                } else if (!(response.iTransactionStatus == null || response.iTransactionStatus == 0 || response.iTransactionStatus == 2)) {
                    response = null;
                    break;
                }
            } catch (Exception re) {
                // Call errors don't end polling; the latest one is kept and thrown if the deadline
                // passes without a usable response.
                lastException = new PantheonError(R.string.error_ts_wallet_verifying_transaction, re);
            }
            try {
                synchronized (lock) {
                    lock.wait(2000);
                }
            } catch (InterruptedException e) {
                // all ok
            }
        }
        // A response left over without status 1 and without an error code means the deadline
        // passed while the payment was still pending.
        if (response != null && (response.iResultCode == null || response.iResultCode == 0)
                && (response.iTransactionStatus == null || response.iTransactionStatus != 1)) {
            response = null; // still pending when the deadline passed
        }
        if (response != null) {
            // v tem primerju bi moralo biti vsaj 0 ali pa null
            if (response.iResultCode != null && response.iResultCode != 0) {
                reversevaluTransaction(service, ref);
                throw new PantheonError(response.sResultDescription);
            }
            return response;
        }
        if (lastException != null) {
            throw lastException;
        }
        throw new PantheonError(R.string.error_ts_wallet_verifying_transaction);
    }

    /**
     * Sends a storno for the reference. A failed call, a null response or a non-zero result code
     * each raise a PantheonError.
     */
    private StornoPaymentResponse reversevaluTransaction(ValuService service, String ref) throws PantheonError {
        StornoPaymentResponse response;
        try {
            wsMessageContext context = new wsMessageContext();
            context.lRequestId = new Date().getTime();
            context.sSenderId = AppSettings.getValuTid();

            StornoPaymentRequest t = new StornoPaymentRequest();
            t.sTransactionReference = ref;

            response = service.StornoPayment(context, t);
        } catch (Exception re) {
            Log.errorWithThrowable(LOG, "error reversing moneta transaction", re);
            throw new PantheonError(R.string.error_ts_wallet_contacting_server, re);
        }

        if (response == null) {
            throw new PantheonError(R.string.error_ts_wallet_reversing_transaction);
        }
        if (response.iResultCode != null && response.iResultCode != 0) {
            throw new PantheonError(response.sResultDescription);
        }
        return response;
    }

    /**
     * Expects payment_number to hold the JSON written by proceedPayment. Parsing and service
     * errors are wrapped into a PantheonError carrying their message.
     */
    public void cancelvaluPayment(InvoicePaymentType ipt) throws PantheonError {
        String valupass = AppSettings.getValuPass();

        try {
            JSONObject jo = new JSONObject(ipt.payment_number);

            StartPaymentResponse r = ValuUtil.fromJson(jo);

            ValuService service = new ValuService(getvaluKeystore(valupass), valupass);

            wsMessageContext context = new wsMessageContext();
            context.lRequestId = new Date().getTime();
            context.sSenderId = AppSettings.getValuTid();

            StornoPaymentRequest t = new StornoPaymentRequest();
            t.sTransactionReference = r.sTransactionReference;

            StornoPaymentResponse response = service.StornoPayment(context, t);

            // v tem primerju bi moralo biti vsaj 0 ali pa null
            if (!(response == null || response.iResultCode == null || response.iResultCode == 0)) {
                throw new PantheonError(response.sResultDescription);
            }

            if (response == null || (response.iResultCode != null && response.iResultCode != 0)) {
                throw new PantheonError(R.string.error_ts_wallet_calling_payment);
            }
        } catch (PantheonError e) {
            throw e;
        } catch (Exception e) {
            throw new PantheonError(e.getMessage(), e);
        }
    }

    /**
     * Loads ClientCert.p12 from the app's private files into a PKCS12 keystore opened with the
     * given password. Any failure to open or load it becomes a certificate PantheonError.
     */
    public static KeyStore getvaluKeystore(String password) throws PantheonError {
        try {
            KeyStore keyStore;
            keyStore = KeyStore.getInstance("PKCS12");
            try (java.io.InputStream in = PantheonRAApplication.getContext().openFileInput("ClientCert.p12")) {
                keyStore.load(in, password.toCharArray());
            }
            return keyStore;
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException kex) {
            Log.errorWithThrowable(LOG, "error opening moneta keystore", kex);
            throw new PantheonError(R.string.error_ts_wallet_certificate_error, kex);
        }
    }

    public interface IvaluTokenListener {
        void tokenReceived(String token);
    }
}
