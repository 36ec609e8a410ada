/*
 * Stand-in for Moneta's public SOAP 1.2 service (public.asmx), for tests only: the merchant is known by the
 * subject of its client certificate and its PIN (LogIn); GetToken opens a phone payment for the amount sent,
 * GetTransactionStatus answers what the customer's phone did (paid, or refused when the test says so) and when, and
 * Reverse cancels a transaction by its reference (ReferenceId).
 */
package eu.ralsaren.standin;

import org.w3c.dom.Element;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class MonetaStandIn extends SoapStandIn {

    private static final String NS = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";

    private final Map<String, String[]> merchants = new HashMap<>();
    /** transaction id -> {amount, status, reference, last access} */
    private final Map<String, String[]> transactions = new HashMap<>();
    private boolean customerPays = true;
    private boolean customerAnswers = true;
    private int next = 1;

    /** Moneta on 127.0.0.1:443 (the program's fixed https address); a client certificate is required. */
    public MonetaStandIn(SSLContext tls) throws IOException {
        super(443, tls, true);
    }

    /** A merchant: the subject of its client certificate (as "CN=..."), its PIN, name, merchant id and point of sale id. */
    public MonetaStandIn merchant(String subject, String pin, String name, String mid, int pid) {
        merchants.put(subject, new String[] {pin, name, mid, String.valueOf(pid)});
        return this;
    }

    /** Whether the customer confirms the next payments on the phone (false: refuses them). */
    public void customerPays(boolean pays) {
        customerPays = pays;
    }

    /** Whether the customer answers the next payments on the phone at all (false: they stay pending, status 1). */
    public void customerAnswers(boolean answers) {
        customerAnswers = answers;
    }

    @Override
    protected String answer(String path, Element operation, String client) throws Fault {
        String name = operation.getLocalName();
        String[] merchant = merchants.get(client);
        String result;
        if (merchant == null || !merchant[0].equals(text(operation, "pin"))) {
            result = elements("ErrorCode", 101, "ErrorDescription", "Unknown merchant " + client + " or wrong PIN");
        } else if (name.equals("LogIn")) {
            result = elements("Mid", merchant[2], "Pid", merchant[3], "ErrorCode", 0, "CustomName", merchant[1] + " POS",
                    "Name", merchant[1], "UniqueId", merchant[2] + "-" + merchant[3]);
        } else if (name.equals("GetToken")) {
            String amount = text(operation, "amount");
            if (amount == null || !amount.matches("\\d+\\.\\d{2} EUR")) {
                result = elements("ErrorCode", 102, "ErrorDescription", "Invalid amount " + amount);
            } else {
                String id = String.valueOf(next++);
                transactions.put(id, new String[] {amount, "1", null, Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()});
                result = elements("Token", String.format("%08d", Integer.parseInt(id) * 7919), "TransactionId", id,
                        "ValidMinutes", text(operation, "delayTimeOut") == null ? 5 : Integer.parseInt(text(operation, "delayTimeOut")) / 60,
                        "ErrorCode", 0);
            }
        } else if (name.equals("GetTransactionStatus")) {
            String id = text(operation, "transactionId");
            String[] t = transactions.get(id);
            if (t == null) {
                result = elements("TransactionId", id, "ErrorCode", 103, "ErrorDescription", "Unknown transaction");
            } else {
                if (t[1].equals("1") && customerAnswers) {
                    t[1] = customerPays ? "3" : "5";
                    t[2] = "R" + id;
                    t[3] = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
                    transactions.put(t[2], t);
                }
                boolean refused = t[1].equals("5");
                result = elements("TransactionId", id, "Status", t[1], "ReferenceId", t[2], "Amount", t[0], "LastAccess", t[3],
                        "ErrorCode", refused ? 104 : 0, "ErrorDescription", refused ? "Payment refused by the customer" : null);
            }
        } else if (name.equals("Reverse")) {
            String id = text(operation, "referenceId");
            String[] t = transactions.get(id);
            if (t == null) {
                result = elements("TransactionId", id, "ErrorCode", 103, "ErrorDescription", "Unknown transaction");
            } else {
                t[1] = "14";
                result = elements("TransactionId", id, "Status", 14, "ErrorCode", 0);
            }
        } else {
            throw new Fault("Unknown operation " + name);
        }
        return "<" + name + "Response xmlns=\"" + NS + "\"><" + name + "Result>" + result + "</" + name + "Result></" + name + "Response>";
    }
}
