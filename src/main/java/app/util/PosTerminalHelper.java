/*
 * Builds connections and request objects for a payment terminal reached over the network at the IP
 * and port kept in AppSettings, and checks whether it answers. Connections come from
 * buildConnection, and the create*Request methods fill a PrintRequest.Builder with a zero-padded
 * caption, transaction type and amounts. applyLocale adds the country's code page and language.
 * pingPosTerminal does a blocking reachability test, and pingPosTerminalAsync runs it on a new
 * thread and posts the PingResult to the default EventBus.
 */
package app.util;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import eu.ralsaren.pantheonra.monitor.Log;

import error.AppException;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;
import app.entity.InvoicePayment;
import app.money.Money;
import app.printer.PosTerminalClient;
import app.printer.PrintRequest;
import app.settings.AppSettings;
import app.terminal.Currency2;
import app.terminal.Language;
import app.terminal.TransactionType;

public class PosTerminalHelper {

    public static PosTerminalClient createConnection() throws AppException {
        // Fails first when terminal use is switched off, before any IP or port checks.
        if (!AppSettings.isPosTerminalUse()) {
            throw new AppException("Pos terminal not configured");
        }

        return buildConnection(null);
    }

    /**
     * Does not consult isPosTerminalUse; only the IP and port checks in buildConnection apply.
     */
    public static PosTerminalClient createConnectionWithTimeout() throws AppException {
        return buildConnection(10);
    }

    private static PosTerminalClient buildConnection(@Nullable Integer timeout) throws AppException {
        String ip = AppSettings.getPosTerminalIp();
        String sPort = AppSettings.getPosTerminalPort();

        // An empty or null IP or port counts as not configured.
        if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(sPort)) {
            throw new AppException("Pos terminal not configured");
        }

        int port;
        try {
            // Any text Integer.parseInt accepts passes, with no range check. "abc" ends in
            // AppException with the NumberFormatException as cause.
            port = Integer.parseInt(sPort);
        } catch (NumberFormatException ex) {
            throw new AppException("Pos terminal not configured", ex);
        }

        // A null timeout selects the two-argument constructor, any other value the three-argument
        // one.
        if (timeout == null) {
            return new PosTerminalClient(ip, port);
        } else {
            return new PosTerminalClient(ip, port, 10);
        }
    }

    public static PrintRequest createSaleRequest(final int externalId, final Money amount) {
        PrintRequest.Builder builder = new PrintRequest.Builder();
        // Zero-padded to at least four digits: 7 gives "0007", and 12345 stays "12345".
        builder.setCaption(String.format(Locale.US, "%04d", externalId));
        builder.setSaleType(TransactionType.SALE);
        // The sequence flag is "0" when the extra feature is disabled and "1" otherwise.
        builder.setSequence(AppSettings.isExtraFeatureDisabled() ? "0" : "1");
        // Amount in hundredths as a whole number without a separator, so 12.50 becomes "1250".
        builder.setHeading(String.format(Locale.US, "%d",
                amount.multiply(Money.ONE_HUNDRED).setScale(0, 4).longValue()));

        applyLocale(builder);

        return builder.build();
    }

    public static PrintRequest createSettlementRequest() {
        PrintRequest.Builder builder = new PrintRequest.Builder();
        builder.setCaption(String.format(Locale.US, "%04d", 0));
        builder.setSaleType(TransactionType.SETTLEMENT);
        // Settlement gets caption "0000", no amount and no offset.
        builder.setOffset(null);

        applyLocale(builder);
        // Runs after applyLocale so the country code page set there is cleared while the language
        // alignment stays.
        builder.setCodePage(null);

        return builder.build();
    }

    public static PrintRequest createVoidRequest(final int externalId, final int voucherNumber, final Money amount) {
        final PrintRequest.Builder requestBuilder = new PrintRequest.Builder();
        requestBuilder.setCaption(String.format(Locale.US, "%04d", externalId));
        requestBuilder.setSequence(AppSettings.isExtraFeatureDisabled() ? "0" : "1");
        requestBuilder.setSaleType(TransactionType.VOID_TRANSACTION);
        // Voucher number padded to six digits, so 42 gives "000042".
        requestBuilder.setSubheading(String.format(Locale.US, "%06d", voucherNumber));
        requestBuilder.setHeading(String.format(Locale.US, "%d",
                amount.multiply(Money.ONE_HUNDRED).setScale(0, 4).longValue()));

        applyLocale(requestBuilder);

        return requestBuilder.build();
    }

    /**
     * Carries only caption, type and locale, with no amount or sequence.
     */
    public static PrintRequest createCancelRequest(final int externalId) {
        final PrintRequest.Builder builder = new PrintRequest.Builder();
        builder.setCaption(String.format(Locale.US, "%04d", externalId));
        builder.setSaleType(TransactionType.CANCEL_PREVIOUS_TRANSACTION);

        applyLocale(builder);

        return builder.build();
    }

    /**
     * Returns the receipt's signatureLinePrint flag when paymentNumber holds JSON with both
     * serialNumber and transactionNumber. A null paymentNumber, text that is not JSON, or a
     * missing number all give false.
     */
    public static boolean hasValidPayment(InvoicePayment payment) {
        if (payment.paymentNumber != null) {
            try {
                JSONObject json = new JSONObject(payment.paymentNumber);
                InvoicePayment.CardReceipt data = InvoicePayment.CardReceipt.fromJson(json);

                if (data.serialNumber != null && data.transactionNumber != null) {
                    return data.signatureLinePrint;
                } else {
                    // Thrown only to reach the catch below, which turns it into false.
                    throw new JSONException("unknown json payment data in payment number");
                }
            } catch (JSONException ex) {
                return false;
            }
        } else {
            return false;
        }
    }

    private static void applyLocale(final PrintRequest.Builder builder) {
        // A null country, or one without a case here, leaves code page and language at the
        // builder's defaults.
        if (AppSettings.getCountry() != null) {
            switch (AppSettings.getCountry()) {
                case CROATIA:
                    builder.setCodePage(Currency2.CROATIA);
                    builder.setAlignment(Language.CROATIAN);
                    break;
                case SLOVENIA:
                    builder.setCodePage(Currency2.SLOVENIA);
                    builder.setAlignment(Language.SLOVENE);
                    break;
                case SERBIA:
                    builder.setCodePage(Currency2.SERBIA);
                    builder.setAlignment(Language.SERBIAN);
                    break;
                // Kosovo gets its own code page but the Serbian language.
                case KOSOVO:
                    builder.setCodePage(Currency2.KOSOVO);
                    builder.setAlignment(Language.SERBIAN);
                    break;
            }
        }
    }

    /**
     * Returns at once; subscribers receive the PingResult on the thread their EventBus thread mode
     * selects.
     */
    public static void pingPosTerminalAsync() {
        new Thread() {
            @Override
            public void run() {
                org.greenrobot.eventbus.EventBus.getDefault().post(pingPosTerminal());
            }
        }.start();
    }

    /**
     * Blocks during the reachability test, so it has to run off the main thread, where Android
     * rejects network calls.
     */
    public static PingResult pingPosTerminal() {
        if (TextUtils.isEmpty(AppSettings.getPosTerminalIp()) || TextUtils.isEmpty(AppSettings.getPosTerminalPort())) {
            if (!TextUtils.isEmpty(AppSettings.getPosTerminalIp()) && TextUtils.isEmpty(AppSettings.getPosTerminalPort())) {
                Log.debug("PosTerminalHelper", "Pos terminal network not detected");
            } else {
                Log.debug("PosTerminalHelper", "Pos terminal not configured");
            }
            return new PingResult(false);
        }

        // Without any network the ping is skipped and reported as unreachable.
        if (!ApiClient.isNetworkAvailable()) {
            Log.debug("PosTerminalHelper", "Pos terminal not configured");
            return new PingResult(false);
        }

        try {
            Log.debug("PosTerminalHelper", "Pinging " + AppSettings.getPosTerminalIp());
            // isReachable waits up to 2000 ms. No answer and an IOException both give an
            // unreachable result.
            if(InetAddress.getByName(AppSettings.getPosTerminalIp()).isReachable(2000)) {
                Log.debug("PosTerminalHelper", "Pos terminal detected on " + AppSettings.getPosTerminalIp());
                return new PingResult(true);
            }
            Log.debug("PosTerminalHelper", "No pos terminal found on " + AppSettings.getPosTerminalIp());
            return new PingResult(false);
        } catch (IOException ex) {
            Log.debugWithThrowable("PosTerminalHelper", "No pos terminal found on " + AppSettings.getPosTerminalIp(), ex);
            return new PingResult(false);
        }
    }

    /**
     * Wraps the flag in its own type so EventBus subscribers can receive this event by class.
     */
    public static class PingResult {
        public boolean reachable;

        public PingResult(boolean reachable) {
            this.reachable = reachable;
        }
    }
}
