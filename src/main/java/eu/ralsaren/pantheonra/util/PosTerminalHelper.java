/*
 * Builds sale, cancel, void and settlement requests for a networked card terminal from
 * AppSettings, opens clients to it, cuts receipt text into printer parts, checks whether the
 * terminal host answers and reads card data saved on invoice payments. Every request builder calls
 * setCountryAndCurrency, which picks currency and language from the configured country, and sale
 * and void amounts go out as whole hundredths. getDefaultPosClient stores its client in a static
 * field under the class lock, so abort() can close it from another thread. testTerminal records
 * its outcome in the singleton's available flag, and testTerminalAsync runs it off the caller's
 * thread and posts the result on EventBus.
 */
package eu.ralsaren.pantheonra.util;

import android.text.TextUtils;

import eu.ralsaren.assecopos.PosClient;
import eu.ralsaren.assecopos.PosRequest;
import eu.ralsaren.assecopos.enums.Currency;
import eu.ralsaren.assecopos.enums.FontType;
import eu.ralsaren.assecopos.enums.Language;
import eu.ralsaren.assecopos.enums.TransactionType;
import eu.ralsaren.pantheonra.PantheonError;
import app.api.ApiClient;
import app.config.AppSettings;
import app.model.InvoicePayment;
import app.money.Money;
import eu.ralsaren.pantheonra.enums.CardProcessorDevice;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class PosTerminalHelper {
    /**
     * Hexadecimal tag identifiers from the EMV card standard, kept as strings and named after the
     * data object each tag labels.
     */
    public static final String EMV_TAG_CRYPTOGRAM_INFORMATION_DATA = "9F27";
    public static final String EMV_TAG_APPLICATION_CRYPTOGRAM = "9F26";
    public static final String EMV_TAG_APPLICATION_ID = "9F06";
    public static final String EMV_TAG_TERMINAL_VERIFICATION_RESULTS = "95";
    public static final String EMV_TAG_TRANSACTION_CRYPTOGRAM = "98";
    public static final String EMV_TAG_CARDHOLDER_VERIFICATION_METHOD_RESULTS = "9F34";
    public static final String EMV_TAG_DEDICATED_FILE_NAME = "84";
    public static final String EMV_TAG_TRANSACTION_STATUS_INFORMATION = "9B";
    public static final String EMV_TAG_APPLICATION_NAME = "50";
    public static final String EMV_TAG_AVAILABLE_OFFLINE_AMOUNT = "9F59";
    public static final String EMV_TAG_APPLICATION_PREFERRED_NAME = "9F12";

    /**
     * Eagerly created singleton that carries only the instance flag available; every other member
     * of the class is static.
     */
    private static final PosTerminalHelper instance = new PosTerminalHelper();
    /**
     * Client handed out by the latest getDefaultPosClient call, then read and cleared by abort().
     * Both touch it under the PosTerminalHelper.class lock, which is also the lock taken by the
     * static synchronized abort().
     */
    private static PosClient current;

    /** Whether the terminal answered the last reachability check (testTerminal). */
    public volatile boolean available;

    public static PosTerminalHelper getInstance() {
        return instance;
    }

    /**
     * Result of testTerminal; testTerminalAsync posts it on the default EventBus, so subscribers
     * receive it by this type.
     */
    public static class TerminalTest {
        public boolean isConnected;

        public TerminalTest(boolean isConnected) {
            this.isConnected = isConnected;
        }
    }

    /**
     * One unit sent to the terminal printer: text printed in fontType, or a barcode string marked
     * FontType.QR_CODE.
     */
    public static class PrinterTextPart {
        public String data;
        public FontType fontType;

        public PrinterTextPart(String data, FontType fontType) {
            this.data = data;
            this.fontType = fontType;
        }
    }

    /**
     * The bill number is zero-padded to at least four digits, so 7 gives "0007", and longer
     * numbers are not cut. The amount is sent in hundredths as a whole number: 12.345 × 100 =
     * 1234.5, rounded half up to 1235 and sent as "1235". The printer flag is "0" when
     * AppSettings.isDisabledForAll() is true, otherwise "1".
     */
    public static PosRequest getPosSale(int billNumber, Money bDecimalPrice) {
        PosRequest.Builder posRequestBuilder = new PosRequest.Builder();
        posRequestBuilder.setSequentialNumber(String.format(Locale.US, "%04d", billNumber));
        posRequestBuilder.setTransactionType(TransactionType.SALE);
        posRequestBuilder.setPrinterFlag(AppSettings.isDisabledForAll() ? "0" : "1");
        posRequestBuilder.setTransactionAmount(String.format(Locale.US, "%d", bDecimalPrice.multiply(Money.ONE_HUNDRED).setScale(0, BigDecimal.ROUND_HALF_UP).longValue()));
        setCountryAndCurrency(posRequestBuilder);
        return posRequestBuilder.build();
    }

    /**
     * A cancel request carries only the bill number, the type and the country settings; no amount
     * and no printer flag are set.
     */
    public static PosRequest getPosCancel(int billNumber) {
        PosRequest.Builder posRequestBuilder = new PosRequest.Builder();
        posRequestBuilder.setSequentialNumber(String.format(Locale.US, "%04d", billNumber));
        posRequestBuilder.setTransactionType(TransactionType.CANCEL_PREVIOUS_TRANSACTION);
        setCountryAndCurrency(posRequestBuilder);
        return posRequestBuilder.build();
    }

    /**
     * Uses the same bill-number, printer-flag and amount rules as getPosSale. It also adds the
     * transaction to void, zero-padded to six digits, so 42 gives "000042".
     */
    public static PosRequest getPosVoid(int billNumber, int transactionNumber, Money bDecimalPrice) {
        PosRequest.Builder posRequestBuilder = new PosRequest.Builder();
        posRequestBuilder.setSequentialNumber(String.format(Locale.US, "%04d", billNumber));
        posRequestBuilder.setPrinterFlag(AppSettings.isDisabledForAll() ? "0" : "1");
        posRequestBuilder.setTransactionType(TransactionType.VOID_TRANSACTION);
        posRequestBuilder.setTransactionNumber(String.format(Locale.US, "%06d",transactionNumber));
        posRequestBuilder.setTransactionAmount(String.format(Locale.US, "%d", bDecimalPrice.multiply(Money.ONE_HUNDRED).setScale(0, BigDecimal.ROUND_HALF_UP).longValue()));
        setCountryAndCurrency(posRequestBuilder);
        return posRequestBuilder.build();
    }

    /**
     * Settlement uses the fixed sequential number "0000" and clears the amount exponent.
     */
    public static PosRequest getPosSettlement() {
        PosRequest.Builder posRequestBuilder = new PosRequest.Builder();
        posRequestBuilder.setSequentialNumber(String.format(Locale.US, "%04d", 0));
        posRequestBuilder.setTransactionType(TransactionType.SETTLEMENT);
        posRequestBuilder.setAmountExponent(null);
        setCountryAndCurrency(posRequestBuilder);
        // Must run after setCountryAndCurrency, which sets a currency. Clearing it here leaves
        // only the language from the country settings.
        posRequestBuilder.setAmountCurrency(null);
        return posRequestBuilder.build();
    }

    /**
     * Maps the configured country to a currency and a display language, and Kosovo shares the
     * Serbian language. A null country, or one not listed, leaves both fields as the builder had
     * them.
     */
    private static void setCountryAndCurrency(PosRequest.Builder posRequestBuilder) {
        if (AppSettings.getCountry() != null) {
            switch (AppSettings.getCountry()) {
                case CROATIA:
                    posRequestBuilder.setAmountCurrency(Currency.CROATIA);
                    posRequestBuilder.setLanguageId(Language.CROATIAN);
                    break;
                case SLOVENIA:
                    posRequestBuilder.setAmountCurrency(Currency.SLOVENIA);
                    posRequestBuilder.setLanguageId(Language.SLOVENE);
                    break;
                case SERBIA:
                    posRequestBuilder.setAmountCurrency(Currency.SERBIA);
                    posRequestBuilder.setLanguageId(Language.SERBIAN);
                    break;
                case KOSOVO:
                    posRequestBuilder.setAmountCurrency(Currency.KOSOVO);
                    posRequestBuilder.setLanguageId(Language.SERBIAN);
                    break;
            }
        }
    }

    /**
     * Throws when terminal use is switched off in AppSettings. Otherwise it opens a client without
     * a socket timeout and records it in current, so abort() on another thread can close it. Each
     * call replaces the recorded client.
     */
    public static PosClient getDefaultPosClient() throws PantheonError {
        if (!AppSettings.isPosTerminalUse()) {
            throw new PantheonError("Pos terminal not configured");
        }
        PosClient client = getPosClient(null);
        synchronized (PosTerminalHelper.class) {
            current = client;
        }
        return client;
    }

    /** Closes the client of the request in progress, which ends its wait for the terminal. */
    public static synchronized void abort() {
        if (current != null) {
            current.close();
            // Setting current to null after closing makes a repeated abort() do nothing until
            // getDefaultPosClient records a new client.
            current = null;
        }
    }

    /**
     * Opens a client with socket timeout 10. Unlike getDefaultPosClient, it skips the
     * isPosTerminalUse() check and is not recorded in current, so abort() does not close it.
     */
    public static PosClient getDefaultPosClientPrinter() throws PantheonError {
        return getPosClient(10);
    }

    /**
     * A null socketTimeout selects the PosClient constructor without a timeout. An empty IP or
     * port, or a port that is not an integer, raises PantheonError with the same message; for a
     * parse failure, the NumberFormatException is kept as the cause.
     */
    private static PosClient getPosClient(Integer socketTimeout) throws PantheonError {
        String posIp = AppSettings.getPosTerminalIp();
        String posPort = AppSettings.getPosTerminalPort();
        if (TextUtils.isEmpty(posIp) || TextUtils.isEmpty(posPort)) {
            throw new PantheonError("Pos terminal not configured");
        }
        int port = 0;
        try {
            port = Integer.parseInt(posPort);
        } catch (NumberFormatException e) {
            throw new PantheonError("Pos terminal not configured", e);
        }
        return (socketTimeout == null)? new PosClient(posIp, port) : new PosClient(posIp, port, socketTimeout);
    }

    /**
     * Splits receipt text into printer parts without breaking lines, and newlines become '\r'.
     * partSize is a minimum, not a maximum: each cut first moves partSize characters ahead (or to
     * the last character), then on to just after the next '\r' or to the end of the text. For
     * example, "ab\ncd\nef" with partSize 3 gives "ab\r", "cd\r" and "ef". Empty data gives no
     * text parts.
     */
    public static ArrayList<PosTerminalHelper.PrinterTextPart> prepareTextParts(String data, int partSize, String barCode) {
        data = data.replace("\n","\r");
        int length = data.length();
        int start = 0;
        int end = 0;
        ArrayList<PosTerminalHelper.PrinterTextPart> parts = new ArrayList<>();
        while (end < length) {
            // Advances by partSize - 1 because the inner loop always adds at least one more
            // character. Near the end it stops at length - 1, so that extra step lands exactly on
            // length.
            end += (end + partSize > length) ? length - end - 1 : partSize - 1;
            while (end < length) {
                end++;
                if (data.charAt(end-1) == '\r') {
                    break;
                }
            }
            if (end < length) {
                parts.add(new PrinterTextPart(data.substring(start, (data.charAt(end) == '\r') ? end - 1 : end) , FontType.NORMAL));
            }
            else {
                parts.add(new PrinterTextPart(data.substring(start, end) , FontType.NORMAL));
            }
            start = end;
        }
        // The barcode follows all text parts and comes before any feed.
        if (barCode != null) {
            parts.add(new PrinterTextPart(barCode, FontType.QR_CODE));
        }
        // Adds AppSettings.getPrinterFeed() line breaks, prefixed by a space, as the last part. Nothing
        // is added when the count is zero or less.
        if (!TextUtils.isEmpty(getPrinterFeed())) {
            parts.add(new PrinterTextPart(" " + getPrinterFeed(), FontType.NORMAL));
        }
        return parts;
    }

    private static String getPrinterFeed() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < AppSettings.getPrinterFeed(); i++) {
            builder.append("\r");
        }
        return builder.toString();
    }

    private static final String LOG = "PosTerminalHelper";

    /**
     * Runs testTerminal on a new plain thread, since the ping can block for up to two seconds. It
     * then posts the TerminalTest result to the default EventBus, and the subscriber's thread mode
     * decides where it is delivered.
     */
    public static void testTerminalAsync() {
        new Thread(){
            @Override
            public void run() {
                EventBus.getDefault().post(testTerminal());
            }
        }.start();
    }

    /**
     * Fails without pinging when the IP or port is empty or ApiClient reports no network; the log
     * tells the two cases apart only by whether both settings are filled. Otherwise it calls
     * InetAddress.isReachable with a 2000 ms timeout, which checks the host only, not the
     * configured port. Every path writes available before returning, so the flag always matches
     * the returned result.
     */
    public static TerminalTest testTerminal() {
        if (TextUtils.isEmpty(AppSettings.getPosTerminalIp()) || TextUtils.isEmpty(AppSettings.getPosTerminalPort()) || !ApiClient.isNetworkAvailable()) {
            if (!TextUtils.isEmpty(AppSettings.getPosTerminalIp()) && !TextUtils.isEmpty(AppSettings.getPosTerminalPort())) {
                Log.debug(LOG, "Pos terminal network not detected");
            }
            else {
                Log.debug(LOG, "Pos terminal not configured");
            }
        }
        else {
            try {
                Log.debug(LOG, "Pinging " + AppSettings.getPosTerminalIp());
                if (InetAddress.getByName(AppSettings.getPosTerminalIp()).isReachable(2000)) {
                    Log.debug(LOG, "Pos terminal detected on " + AppSettings.getPosTerminalIp());
                    getInstance().available = true;
                    return new TerminalTest(true);
                }
                Log.debug(LOG, "No pos terminal found on " + AppSettings.getPosTerminalIp());
            } catch (IOException e) {
                // An unresolvable host or an I/O failure during the ping is logged and treated as
                // not found.
                Log.debugWithThrowable(LOG, "No pos terminal found on " + AppSettings.getPosTerminalIp(), e);
            }
        }
        getInstance().available = false;
        return new TerminalTest(false);
    }

    /** Whether the payment went through the card terminal (its card data names the Asseco terminal). */
    public static boolean isFiscalPayment(InvoicePayment payment) {
        // paymentNumber holds the card transaction as JSON. A null payment, empty text, or text
        // that is not valid JSON gives false.
        if (payment == null || TextUtils.isEmpty(payment.paymentNumber)) {
            return false;
        }
        try {
            InvoicePayment.CardPaymentInfo info = InvoicePayment.CardPaymentInfo.fromJson(new JSONObject(payment.paymentNumber));
            return info.cardProcessorDevice == CardProcessorDevice.ASSECO_POS;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Expects a non-null payment, since its field is read directly. Returns true only when
     * paymentNumber parses as JSON whose card data has a serial number, a terminal number and
     * signaturePrint set. Data lacking either number is rejected through the same JSONException
     * path as bad JSON, so every failure gives false.
     */
    public static boolean isTransactionSignature(InvoicePayment invoicePaymentType) {
        if (invoicePaymentType.paymentNumber != null) {
            try {
                JSONObject object = new JSONObject(invoicePaymentType.paymentNumber);
                InvoicePayment.CardPaymentInfo transactionData = InvoicePayment.CardPaymentInfo.fromJson(object);
                if (transactionData.serialNumber != null && transactionData.terminalNumber != null) {
                    if (transactionData.signaturePrint) {
                        return true;
                    }
                }
                else {
                    throw new JSONException("unknown json payment data in payment number");
                }
            } catch (JSONException e) {}
        }
        return false;
    }

}
