/*
 * Stand-in for Valu's payment SOAP 1.2 service (PaymentAPI.svc), for tests only: registers terminals (a known
 * registration certificate asks; each terminal gets an id and its own client certificate ClientCert.p12), takes
 * wallet payments of registered terminals (StartPayment, GetPaymentStatus: paid, or refused when the test says
 * so) and returns them (StornoPayment). Clients are known by the subject of their certificate.
 */
package eu.ralsaren.standin;

import org.w3c.dom.Element;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

public class ValuStandIn extends SoapStandIn {

    private static final String NS = "http://tempuri.org/";

    /** Makes a terminal's client certificate: PKCS#12 bytes with a key for subject under password. */
    public interface Issuer {
        byte[] issue(String subject, String password) throws Exception;
    }

    /** A wallet payment: its terminal, amount, currency and status (2 pending, 1 paid, 3 refused, 4 returned). */
    public static class Payment {
        public final int terminal;
        public final BigDecimal amount;
        public final int currency;
        public int status = 2;

        Payment(int terminal, BigDecimal amount, int currency) {
            this.terminal = terminal;
            this.amount = amount;
            this.currency = currency;
        }
    }

    private final Issuer issuer;
    private final Set<String> registrationCertificates = new HashSet<>();
    /** terminal id -> serial number it registered with */
    private final Map<Integer, String> terminals = new HashMap<>();
    private final Map<String, Payment> payments = new HashMap<>();
    private boolean customerPays = true;
    private int nextTerminal = 4101;
    private int nextPayment = 1;

    /** Valu on 127.0.0.1:65150 (the program's fixed https address); a client certificate is required. */
    public ValuStandIn(SSLContext tls, Issuer issuer) throws IOException {
        super(65150, tls, true);
        this.issuer = issuer;
    }

    /** A registration certificate (its subject, as "CN=...") that Valu handed to a merchant. */
    public ValuStandIn registrationCertificate(String subject) {
        registrationCertificates.add(subject);
        return this;
    }

    /** A terminal registered earlier: its id and serial number (its certificate's subject is "CN=Valu terminal " + id). */
    public synchronized ValuStandIn terminal(int tid, String serial) {
        terminals.put(tid, serial);
        return this;
    }

    /** Whether the customer confirms the next payments in the wallet (false: refuses them). */
    public void customerPays(boolean pays) {
        customerPays = pays;
    }

    /** Serial numbers of the registered terminals, by terminal id. */
    public synchronized Map<Integer, String> terminals() {
        return new HashMap<>(terminals);
    }

    /** The payments taken, by transaction reference. */
    public synchronized Map<String, Payment> payments() {
        return new HashMap<>(payments);
    }

    /** The password of a terminal's client certificate, derived from the terminal id as the program derives it. */
    static String password(int tid) {
        return String.format("%1$x%2$x%3$x_PASSWORD_PLACEHOLDER", tid / 7, tid % 15, tid).substring(0, 15);
    }

    @Override
    protected synchronized String answer(String path, Element operation, String client) throws Fault {
        String name = operation.getLocalName();
        Element context = child(operation, "messageContext");
        Element request = child(operation, "request");
        String result;
        if (name.equals("RegistrationTerminal")) {
            String serial = text(request, "sSerialNumber");
            if (!registrationCertificates.contains(client)) {
                result = elements("iResultCode", 401, "sResultDescription", "Unknown registration certificate " + client);
            } else if (serial == null || serial.trim().isEmpty()) {
                result = elements("iResultCode", 402, "sResultDescription", "Serial number is required");
            } else {
                int tid = nextTerminal++;
                byte[] p12;
                try {
                    p12 = issuer.issue("CN=Valu terminal " + tid, password(tid));
                } catch (Exception e) {
                    throw new Fault("Cannot issue the terminal certificate: " + e);
                }
                terminals.put(tid, serial);
                result = elements("iResultCode", 0, "iTId", tid) + "<mSSLCertificate><SSLCertificate>"
                        + elements("bSSLCertFileContent", Base64.getEncoder().encodeToString(p12), "sSSLCertFileName", "ClientCert.p12")
                        + "</SSLCertificate></mSSLCertificate>" + elements("sResultDescription", "OK");
            }
        } else {
            Integer tid = terminal(client, text(context, "sSenderId"));
            if (tid == null) {
                result = elements("iResultCode", 403, "sResultDescription", "Unknown terminal " + client);
            } else if (name.equals("StartPayment")) {
                String amount = text(request, "dTotalAmount");
                String currency = text(request, "iCurrency");
                if (amount == null || new BigDecimal(amount).signum() <= 0 || !"978".equals(currency)) {
                    result = elements("iResultCode", 404, "sResultDescription", "Invalid amount " + amount + " " + currency);
                } else {
                    long id = nextPayment++;
                    String reference = "VP" + tid + "-" + id;
                    payments.put(reference, new Payment(tid, new BigDecimal(amount), 978));
                    result = elements("iResultCode", 0, "iTokenValidity", 300, "lTransactionId", id,
                            "sToken", String.format("%06d", (tid * 7919L + id * 104729L) % 1000000),
                            "sTransactionReference", reference);
                }
            } else if (name.equals("GetPaymentStatus")) {
                Payment p = payment(tid, text(request, "sTransactionReference"));
                if (p == null) {
                    result = elements("iResultCode", 405, "sResultDescription", "Unknown transaction");
                } else {
                    if (p.status == 2) p.status = customerPays ? 1 : 3;
                    result = p.status == 3
                            ? elements("iResultCode", 406, "iTransactionStatus", 3, "sResultDescription", "Payment refused by the customer")
                            : elements("iResultCode", 0, "iTransactionStatus", p.status);
                }
            } else if (name.equals("StornoPayment")) {
                Payment p = payment(tid, text(request, "sTransactionReference"));
                if (p == null) {
                    result = elements("iResultCode", 405, "sResultDescription", "Unknown transaction");
                } else if (p.status == 4) {
                    result = elements("iResultCode", 407, "sResultDescription", "Payment already returned");
                } else {
                    p.status = 4;
                    result = elements("iResultCode", 0, "sResultDescription", "OK");
                }
            } else {
                throw new Fault("Unknown operation " + name);
            }
        }
        return "<" + name + "Response xmlns=\"" + NS + "\"><" + name + "Result>" + result + "</" + name + "Result></" + name + "Response>";
    }

    /** The terminal whose certificate this is, when the request names it as sender. */
    private Integer terminal(String client, String senderId) {
        for (Integer tid : terminals.keySet()) {
            if (("CN=Valu terminal " + tid).equals(client) && String.valueOf(tid).equals(senderId)) return tid;
        }
        return null;
    }

    private Payment payment(int tid, String reference) {
        Payment p = reference == null ? null : payments.get(reference);
        return p != null && p.terminal == tid ? p : null;
    }
}
