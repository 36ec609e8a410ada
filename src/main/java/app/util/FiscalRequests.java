package app.util;

import android.text.TextUtils;

import app.config.AppSettings;
import app.message.TerminalClient;
import app.message.TerminalRequest;
import app.model.InvoicePayment;
import error.AppException;

import eu.ralsaren.assecopos.enums.Currency;
import eu.ralsaren.assecopos.enums.Language;
import eu.ralsaren.assecopos.enums.TransactionType;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.enums.CardProcessorDevice;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests for the card terminal (Asseco ICT220 ECR protocol over TCP, app.message client):
 * sale, void, cancel of the previous transaction and settlement, the connection to the terminal
 * set in the settings, and its reachability (posted as NetworkEvent).
 */
public class FiscalRequests {
    private static final int PING_TIMEOUT_MS = 2000;

    private static FiscalRequests instance;
    private static TerminalClient current;

    /** Whether the terminal answered the last reachability check. */
    public volatile boolean available;

    /** Reachability of the configured terminal. */
    public static class NetworkEvent {
        /** Terminal address is set and the terminal accepts a connection. */
        public final boolean present;
        /** The terminal accepts a connection. */
        public final boolean connected;
        /** Same as connected; shown as terminal status. */
        public final boolean online;

        public NetworkEvent(boolean configured, boolean reachable) {
            this.present = configured && reachable;
            this.connected = reachable;
            this.online = reachable;
        }
    }

    private FiscalRequests() {
    }

    public static synchronized FiscalRequests getInstance() {
        if (instance == null) {
            instance = new FiscalRequests();
        }
        return instance;
    }

    // ------------------------------------------------------------------ connection

    /** A client for the terminal at the configured address. */
    public static synchronized TerminalClient openClient() throws AppException {
        String ip = AppSettings.getPosTerminalIp();
        String port = AppSettings.getPosTerminalPort();
        if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(port)) {
            throw new AppException(R.string.msg_pos_connection_non_configured);
        }
        int portNumber;
        try {
            portNumber = Integer.parseInt(port.trim());
        } catch (NumberFormatException e) {
            throw new AppException(R.string.msg_pos_connection_non_configured, e);
        }
        current = new TerminalClient(ip.trim(), portNumber);
        return current;
    }

    /** Same as openClient (for use in try-with-resources). */
    public static TerminalClient connectTerminal() throws AppException {
        return openClient();
    }

    /** Closes the client of the request in progress, which ends its wait for the terminal. */
    public static synchronized void abort() {
        if (current != null) {
            current.close();
            current = null;
        }
    }

    /** Tries a TCP connection to the configured terminal (blocks up to two seconds). */
    public static NetworkEvent checkNetwork() {
        String ip = AppSettings.getPosTerminalIp();
        String port = AppSettings.getPosTerminalPort();
        boolean configured = !TextUtils.isEmpty(ip) && !TextUtils.isEmpty(port);
        boolean reachable = false;
        if (configured) {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(ip.trim(), Integer.parseInt(port.trim())), PING_TIMEOUT_MS);
                reachable = true;
            } catch (IOException | IllegalArgumentException e) {
                reachable = false;
            } finally {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // closing anyway
                }
            }
        }
        getInstance().available = reachable;
        return new NetworkEvent(configured, reachable);
    }

    /** Checks the terminal on a background thread and posts the NetworkEvent on the event bus. */
    public static void refresh() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(checkNetwork());
            }
        }, "PosTerminalCheck").start();
    }

    // ------------------------------------------------------------------ requests

    /** Sale of amount (sent in minor units) under bill number billNumber. */
    public static TerminalRequest saleRequest(int billNumber, BigDecimal amount) {
        TerminalRequest.Builder b = base(billNumber, TransactionType.SALE);
        b.setVersion(printerFlag());
        b.setReceiptNo(minorUnits(amount));
        return b.build();
    }

    /** Void of the terminal's transaction transactionNumber for amount. */
    public static TerminalRequest cancelRequest(int billNumber, int transactionNumber, BigDecimal amount) {
        TerminalRequest.Builder b = base(billNumber, TransactionType.VOID_TRANSACTION);
        b.setVersion(printerFlag());
        b.setMerchantId(String.format(Locale.US, "%06d", transactionNumber));
        b.setReceiptNo(minorUnits(amount));
        return b.build();
    }

    /** Cancel of the previous transaction (reverses a sale whose outcome is unknown). */
    public static TerminalRequest reversalRequest(int billNumber) {
        return base(billNumber, TransactionType.CANCEL_PREVIOUS_TRANSACTION).build();
    }

    /** End-of-day settlement (no bill, no amount, no currency). */
    public static TerminalRequest createSettlementMessage() {
        TerminalRequest.Builder b = base(0, TransactionType.SETTLEMENT);
        b.setTimezone(null);
        b.setFormat(null);
        return b.build();
    }

    /** Whether the payment went through the card terminal (its card data names the Asseco terminal). */
    public static boolean isFiscalPayment(InvoicePayment payment) {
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

    // Sequential number (bill number, four digits at least), type, currency and language of the
    // configured country.
    private static TerminalRequest.Builder base(int billNumber, TransactionType type) {
        TerminalRequest.Builder b = new TerminalRequest.Builder();
        b.setTerminalId(String.format(Locale.US, "%04d", billNumber));
        b.setTransactionType(type);
        if (AppSettings.getCountry() != null) {
            switch (AppSettings.getCountry()) {
                case CROATIA:
                    b.setFormat(Currency.CROATIA);
                    b.setEncoding(Language.CROATIAN);
                    break;
                case SLOVENIA:
                    b.setFormat(Currency.SLOVENIA);
                    b.setEncoding(Language.SLOVENE);
                    break;
                case SERBIA:
                    b.setFormat(Currency.SERBIA);
                    b.setEncoding(Language.SERBIAN);
                    break;
                case KOSOVO:
                    b.setFormat(Currency.KOSOVO);
                    b.setEncoding(Language.SERBIAN);
                    break;
                default:
                    break;
            }
        }
        return b;
    }

    // "0" when the terminal prints no slip itself, otherwise "1".
    private static String printerFlag() {
        return AppSettings.isDisabledForAll() ? "0" : "1";
    }

    // Amount times 100, rounded half up: 12.345 gives "1235".
    private static String minorUnits(BigDecimal amount) {
        return String.format(Locale.US, "%d",
                amount.multiply(BigDecimal.valueOf(100)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
    }
}
