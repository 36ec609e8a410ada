/*
 * Turns the Croatian request objects into f73 request XML, has XmlSigner sign the element whose Id
 * matches the request name, wraps it in a SOAP envelope and posts it over HTTPS. It then reads the
 * header, Jir and errors from the answer into a response object supplied by the caller. Every
 * signed request goes through call, which works in a fixed order: load key and certificate, sign,
 * check the network, post, parse. The echo call skips signing. The only shared state is the
 * FiskalParams given at construction. Problems before the network step become FiskalError; network
 * and parse problems become FiskalCallError or FiskalTimeoutError; refusals from the service are
 * collected as Greska entries rather than thrown.
 */
package eu.ralsaren.fiscalization.hr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.fiscal4.TlsSocketFactory;

import eu.ralsaren.fiscalization.me.FiskalME;
import eu.ralsaren.fiscalization.me.FiskalMEXml;
import eu.ralsaren.fiscalization.rs.Invoice;
import eu.ralsaren.fiscalization.rs.Status;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Croatian fiscalization client (CIS): builds the f73 request XML, signs it (XmlSigner, RSA-SHA1),
 * posts it as SOAP 1.1 over HTTPS and reads Zaglavlje, Jir and Greske from the answer. Also computes
 * the ZKI. Calls of the other countries' services are not served here and return null.
 */
public class FiskalService implements IFiskalService {
    /**
     * Tag for the debug log lines, which hold the full signed request and the raw answer.
     */
    private static final String LOG = "FiskalService";
    /**
     * Bound to the tns prefix on each hand-built request root; answers are matched by local name
     * only, so reading them does not depend on this value.
     */
    private static final String NS = "http://www.apis-it.hr/fin/2012/types/f73";
    /**
     * Used for the request bytes, the signed ZKI input and the decoding of the answer, matching
     * the charset named in the Content-Type header.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Supplies URL, timeout, key and certificate; the keystore stream is read again for each
     * signed call and each ZKI, nothing is cached here.
     */
    private final FiskalParams fiskalParams;

    public FiskalService(FiskalParams fiskalParams) {
        this.fiskalParams = fiskalParams;
    }

    // ------------------------------------------------------------------ requests

    @Override
    public Fiskal.RacunOdgovor invoke(Fiskal.RacunZahtjev request) throws FiskalError {
        // The Id on the root and the id passed to call must be the same string, because XmlSigner
        // finds the element to sign by Id and checks that its local name equals that id.
        StringBuilder sb = new StringBuilder();
        sb.append("<tns:RacunZahtjev xmlns:tns=\"").append(NS).append("\" Id=\"RacunZahtjev\">");
        FiskalMEXml.build(sb, request.zaglavlje);
        // A null tag keeps the changed payment and changed recipient elements out of a plain
        // invoice.
        buildRacun(sb, request.racun, null);
        sb.append("</tns:RacunZahtjev>");
        // The response object is created here so call can fill it; the cast holds because call
        // returns the object it was given.
        return (Fiskal.RacunOdgovor) call(sb.toString(), "RacunZahtjev", new Fiskal.RacunOdgovor());
    }

    @Override
    public Fiskal.RacunOdgovor invoke(Fiskal.PromijeniNacPlacZahtjev request) throws FiskalError {
        StringBuilder sb = new StringBuilder();
        sb.append("<tns:PromijeniNacPlacZahtjev xmlns:tns=\"").append(NS).append("\" Id=\"PromijeniNacPlacZahtjev\">");
        FiskalMEXml.build(sb, request.zaglavlje);
        // Passing the tag name makes buildRacun append the new payment method and the new
        // recipient OIB at the end of Racun, when they are set.
        buildRacun(sb, request.racun, "PromijenjeniNacinPlac");
        sb.append("</tns:PromijeniNacPlacZahtjev>");
        return (Fiskal.RacunOdgovor) call(sb.toString(), "PromijeniNacPlacZahtjev", new Fiskal.RacunOdgovor());
    }

    /** Element names of the data change request follow the payment change request (guess). */
    @Override
    public Fiskal.RacunOdgovor invoke(Fiskal.PromijeniPodatkeRacunaZahtjev request) throws FiskalError {
        StringBuilder sb = new StringBuilder();
        sb.append("<tns:PromijeniPodatkeRacunaZahtjev xmlns:tns=\"").append(NS).append("\" Id=\"PromijeniPodatkeRacunaZahtjev\">");
        FiskalMEXml.build(sb, request.zaglavlje);
        // Shares the payment change tag name, so a set promijenjeniNacinPlacanja is written under
        // PromijenjeniNacinPlac in this request too.
        buildRacun(sb, request.racun, "PromijenjeniNacinPlac");
        sb.append("</tns:PromijeniPodatkeRacunaZahtjev>");
        return (Fiskal.RacunOdgovor) call(sb.toString(), "PromijeniPodatkeRacunaZahtjev", new Fiskal.RacunOdgovor());
    }

    @Override
    public Fiskal.PoslovniProstorOdgovor invoke(Fiskal.PoslovniProstorZahtjev request) throws FiskalError {
        // call signs the element whose Id is PoslovniProstorZahtjev and whose local name is the
        // same, so the XML built here has to carry that Id on such an element.
        String xml = FiskalMEXml.toXmlString(request, "PoslovniProstorZahtjev");
        return (Fiskal.PoslovniProstorOdgovor) call(xml, "PoslovniProstorZahtjev", new Fiskal.PoslovniProstorOdgovor());
    }

    /** Sends an echo request (not signed) and tells whether the service sent the same text back. */
    @Override
    public boolean invokeEcho(String message) throws FiskalError {
        // The echo is not signed, so the keystore is never opened for this check.
        String soap = FiskalMEXml.addEnvelope(FiskalMEXml.echoString(message));
        checkNetworkAvailable();
        String answer = post(soap);
        Document doc = parse(answer);
        // first matches the root itself or the first descendant named EchoResponse in any
        // namespace.
        Element echo = first(doc.getDocumentElement(), "EchoResponse");
        // The match is exact, with no trimming; a null message always gives false.
        return echo != null && message != null && message.equals(echo.getTextContent());
    }

    /**
     * ZKI: MD5 (hex) of the RSA-SHA1 signature over OIB, date and time (dd.MM.yyyy HH:mm:ss), invoice
     * number, premise label, register number and total (two decimals).
     */
    @Override
    public String generateZKI(String oib, Date dateTime, Fiskal.BrojRacuna racunBroj, double ukupanIznos) throws FiskalError {
        // The parts are joined with no separators, so invoice 15, premise PP1 and device 2 become
        // 15PP12 straight after the time text. The date is formatted in the device's default time
        // zone. Locale.US keeps the digits ASCII.
        String input = oib
                + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(dateTime)
                + racunBroj.brOznRac
                + racunBroj.oznPosPr
                + racunBroj.oznNapUr
                + Format.currency(ukupanIznos);
        // A FiskalError from loading the key passes through unchanged. Any other failure, such as
        // a missing algorithm or an unusable key, is reported as a keystore error.
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(fiskalParams.getPrivateKey());
            signature.update(input.getBytes(UTF8));
            // The RSA signature is deterministic, so the same input and key always give the same
            // ZKI; its 16-byte MD5 gives 32 lowercase hex characters.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(signature.sign());
            StringBuilder hex = new StringBuilder();
            for (byte b : md5) {
                // The mask turns a negative byte into 0 to 255 so each byte gives exactly two
                // digits; for example -1 gives ff.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (FiskalError e) {
            throw e;
        } catch (Exception e) {
            throw new FiskalError(R.string.error_keystore_open, e);
        }
    }

    @Override
    public boolean isValidPassword(String password) {
        try {
            // True only when the keystore opens with this password and holds a key entry; a
            // missing keystore gives null and so false, and a wrong password throws and also gives
            // false.
            return fiskalParams.getCertificate(password) != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean hasCertificate() {
        try {
            // Only checks that a stream can be had; the keystore is not opened, so a wrong
            // password still counts as having a certificate.
            return fiskalParams.getKeyStoreInputStream() != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    // Other countries' calls: not served by the Croatian service.

    @Override
    public Status.StatusResponse invokeStatus() throws FiskalError {
        // Serbian and Montenegrin calls return null instead of throwing, so callers holding this
        // client through the interface must check for null.
        return null;
    }

    @Override
    public Invoice.InvoiceResultWrapper invoke(Invoice.InvoiceRequest request) throws FiskalError {
        return null;
    }

    @Override
    public FiskalME.InvoiceResponse invoke(FiskalME.InvoiceRequest request) throws FiskalError {
        return null;
    }

    @Override
    public FiskalME.EnuReposnse registerEnu(FiskalME.EnuRequest request) throws FiskalError {
        return null;
    }

    @Override
    public FiskalME.CashDepositResponse registerCashDeposit(FiskalME.CashDepositRequest request) throws FiskalError {
        return null;
    }

    // ------------------------------------------------------------------ XML

    private static void buildRacun(StringBuilder sb, Fiskal.Racun r, String changedPaymentTag) {
        // Elements are appended in a fixed order; optional ones are left out entirely rather than
        // written empty.
        sb.append("<tns:Racun>");
        // canonicalText escapes the value and turns null into an empty string, so a null OIB still
        // writes the element, empty.
        sb.append("<tns:Oib>").append(Format.canonicalText(r.oib)).append("</tns:Oib>");
        sb.append("<tns:USustPdv>").append(r.uSustavuPdv).append("</tns:USustPdv>");
        sb.append("<tns:DatVrijeme>").append(Format.asFiskalDateTimeString(r.datumVrijeme)).append("</tns:DatVrijeme>");
        // oznakaSlijeda and nacinPlacanja are dereferenced directly, so both must be set.
        sb.append("<tns:OznSlijed>").append(r.oznakaSlijeda.getCode()).append("</tns:OznSlijed>");
        FiskalMEXml.build(sb, r.brojRacuna);
        // porezi writes nothing for a null or empty array, so no empty Pdv or Pnp wrapper is sent.
        porezi(sb, "tns:Pdv", r.pdv);
        porezi(sb, "tns:Pnp", r.pnp);
        if (r.ostaliPorezi != null && r.ostaliPorezi.length > 0) {
            sb.append("<tns:OstaliPor>");
            for (Fiskal.Porez p : r.ostaliPorezi) {
                sb.append("<tns:Porez>");
                // A tax without a name is written with the label Ostali porez.
                sb.append("<tns:Naziv>").append(Format.canonicalText(p.naziv == null ? "Ostali porez" : p.naziv)).append("</tns:Naziv>");
                sb.append("<tns:Stopa>").append(Format.currency(p.stopa)).append("</tns:Stopa>");
                sb.append("<tns:Osnovica>").append(Format.currency(p.osnovica)).append("</tns:Osnovica>");
                sb.append("<tns:Iznos>").append(Format.currency(p.iznos)).append("</tns:Iznos>");
                sb.append("</tns:Porez>");
            }
            sb.append("</tns:OstaliPor>");
        }
        // amount leaves out null values, but a value of zero is written.
        amount(sb, "tns:IznosOslobPdv", r.iznosOslobodjenjaPdv);
        amount(sb, "tns:IznosMarza", r.iznosMarza);
        amount(sb, "tns:IznosNePodlOpor", r.iznosNePodlijezeOporezivanju);
        if (r.naknade != null && r.naknade.length > 0) {
            sb.append("<tns:Naknade>");
            for (Fiskal.Naknada n : r.naknade) {
                FiskalMEXml.build(sb, n);
            }
            sb.append("</tns:Naknade>");
        }
        // The total is always written, even when it is zero.
        sb.append("<tns:IznosUkupno>").append(Format.currency(r.iznosUkupno)).append("</tns:IznosUkupno>");
        sb.append("<tns:NacinPlac>").append(r.nacinPlacanja.getCode()).append("</tns:NacinPlac>");
        sb.append("<tns:OibOper>").append(Format.canonicalText(r.oibOperatera)).append("</tns:OibOper>");
        sb.append("<tns:ZastKod>").append(Format.canonicalText(r.zastitniKod)).append("</tns:ZastKod>");
        sb.append("<tns:NakDost>").append(r.naknadnaDostava).append("</tns:NakDost>");
        // Optional text fields are written only when Format.isEmpty says they have content.
        if (!Format.isEmpty(r.paragonBrojRacuna)) {
            sb.append("<tns:ParagonBrRac>").append(Format.canonicalText(r.paragonBrojRacuna)).append("</tns:ParagonBrRac>");
        }
        if (!Format.isEmpty(r.specificnaNamjena)) {
            sb.append("<tns:SpecNamj>").append(Format.canonicalText(r.specificnaNamjena)).append("</tns:SpecNamj>");
        }
        if (!Format.isEmpty(r.oibPrimatelja)) {
            sb.append("<tns:OibPrimateljaRacuna>").append(Format.canonicalText(r.oibPrimatelja)).append("</tns:OibPrimateljaRacuna>");
        }
        // Written only when a tag name was passed and a new payment method is set, which never
        // happens for a plain invoice.
        if (changedPaymentTag != null && r.promijenjeniNacinPlacanja != null) {
            sb.append("<tns:").append(changedPaymentTag).append(">").append(r.promijenjeniNacinPlacanja.getCode())
                    .append("</tns:").append(changedPaymentTag).append(">");
        }
        // Here the tag argument only acts as a switch; the element name itself is fixed.
        if (changedPaymentTag != null && !Format.isEmpty(r.promijenjeniOibPrimatelja)) {
            sb.append("<tns:PromijenjeniOibPrimateljaRacuna>").append(Format.canonicalText(r.promijenjeniOibPrimatelja))
                    .append("</tns:PromijenjeniOibPrimateljaRacuna>");
        }
        sb.append("</tns:Racun>");
    }

    /**
     * The wrapper tag is a parameter so VAT and the consumption tax share this code.
     */
    private static void porezi(StringBuilder sb, String tag, Fiskal.Porez[] porezi) {
        if (porezi == null || porezi.length == 0) {
            return;
        }
        sb.append('<').append(tag).append('>');
        for (Fiskal.Porez p : porezi) {
            FiskalMEXml.build(sb, p);
        }
        sb.append("</").append(tag).append('>');
    }

    /**
     * A boxed Double lets null mean that the amount is absent.
     */
    private static void amount(StringBuilder sb, String tag, Double value) {
        if (value != null) {
            sb.append('<').append(tag).append('>').append(Format.currency(value.doubleValue())).append("</").append(tag).append('>');
        }
    }

    // ------------------------------------------------------------------ call

    private Fiskal.Odgovor call(String requestXml, String id, Fiskal.Odgovor odgovor) throws FiskalError {
        String soap;
        try {
            // Both values are read from the keystore; a FiskalError from either propagates
            // unchanged.
            PrivateKey key = fiskalParams.getPrivateKey();
            X509Certificate cert = fiskalParams.getCertificate();
            // id is passed both as the reference id and as the root name, so the element with that
            // Id must also have that local name.
            soap = FiskalMEXml.addEnvelope(XmlSigner.generateHRBodyWithSignature(cert, key, requestXml, id, id));
        } catch (RuntimeException e) {
            // Runtime failures of the signer, such as unparsable XML or a missing Id, are reported
            // as an XML error.
            throw new FiskalError(R.string.error_soap_xml, e);
        }
        Log.debug(LOG, "request " + soap);
        // Connectivity is checked only after signing, so a signing problem is reported even when
        // offline.
        checkNetworkAvailable();
        String answer = post(soap);
        Log.debug(LOG, "response " + answer);
        // The raw texts are stored on the response for the caller.
        odgovor.rawRequest = soap;
        odgovor.rawResponse = answer;
        Document doc = parse(answer);
        Element root = doc.getDocumentElement();
        // Matched by local name, so the namespace prefix the service uses does not matter.
        Element zaglavlje = first(root, "Zaglavlje");
        if (zaglavlje != null) {
            odgovor.zaglavlje.idPoruke = text(zaglavlje, "IdPoruke");
            String dt = text(zaglavlje, "DatumVrijeme");
            if (dt != null) {
                try {
                    // The answer's time carries a literal T and is read in the default time zone;
                    // text that does not parse leaves the time null.
                    odgovor.zaglavlje.datumVrijeme = new SimpleDateFormat("dd.MM.yyyy'T'HH:mm:ss", Locale.US).parse(dt);
                } catch (java.text.ParseException e) {
                    odgovor.zaglavlje.datumVrijeme = null;
                }
            }
        }
        // Only invoice responses carry a Jir; when the element is missing, jir is null.
        if (odgovor instanceof Fiskal.RacunOdgovor) {
            ((Fiskal.RacunOdgovor) odgovor).jir = text(root, "Jir");
        }
        // Every Greska anywhere under the root is added, in document order.
        NodeList greske = root.getElementsByTagNameNS("*", "Greska");
        for (int i = 0; i < greske.getLength(); i++) {
            Element g = (Element) greske.item(i);
            odgovor.addGreska(text(g, "SifraGreske"), text(g, "PorukaGreske"));
        }
        Element fault = first(root, "Fault");
        // A SOAP Fault is added only while odgovor.error() reports false, so it does not repeat
        // errors already collected from Greska elements.
        if (fault != null && !odgovor.error()) {
            odgovor.addGreska(text(fault, "faultcode"), text(fault, "faultstring"));
        }
        return odgovor;
    }

    private String post(String soap) throws FiskalError {
        // Seconds become milliseconds and are used for both connect and read; the default of 10
        // gives 10000.
        int timeout = fiskalParams.getTimeoutSeconds() * 1000;
        HttpsURLConnection con = null;
        try {
            URL url = new URL(fiskalParams.getFiskalUrl());
            con = (HttpsURLConnection) url.openConnection();
            try {
                // If the TLS factory cannot be built, the failure is logged and the connection
                // keeps its default factory.
                con.setSSLSocketFactory(new TlsSocketFactory());
            } catch (java.security.GeneralSecurityException e) {
                Log.errorWithThrowable(LOG, "TLS socket factory not available; using the default one", e);
            }
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            con.setRequestProperty("SOAPAction", "http://e-porezna.porezna-uprava.hr/fiskalizacija/2012/services/FiskalizacijaService");
            con.setDoOutput(true);
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);
            // The body must be written before getResponseCode, which sends the request and waits
            // for the answer.
            OutputStream os = con.getOutputStream();
            os.write(soap.getBytes(UTF8));
            os.flush();
            os.close();
            // Bodies of 4xx and 5xx answers are read from the error stream, so a SOAP fault sent
            // with HTTP 500 is still parsed rather than lost.
            InputStream is = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
            // The error stream can be null when the server sends no body.
            if (is == null) {
                throw new IOException("HTTP " + con.getResponseCode() + " without body");
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            is.close();
            // Decoded as UTF-8, whatever charset the server announces.
            return new String(bos.toByteArray(), UTF8);
        } catch (MalformedURLException | ClassCastException e) {
            throw new FiskalCallError(R.string.error_soap_url, e);
        } catch (SocketTimeoutException e) {
            throw new FiskalTimeoutError(R.string.error_soap_timeout, e);
        } catch (IOException e) {
            throw new FiskalCallError(R.string.error_soap_call, e);
        } finally {
            // The connection is released on every path, including errors.
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private static Document parse(String xml) throws FiskalCallError {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for the wildcard getElementsByTagNameNS lookups in
            // first and text.
            dbf.setNamespaceAware(true);
            return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(UTF8)));
        } catch (Exception e) {
            // Any parse failure is reported as FiskalCallError, the same kind as network failures.
            throw new FiskalCallError(R.string.error_soap_parse, e);
        }
    }

    private static Element first(Element root, String localName) {
        // Checked first because getElementsByTagNameNS searches only descendants, never the
        // element itself.
        if (localName.equals(root.getLocalName())) {
            return root;
        }
        NodeList list = root.getElementsByTagNameNS("*", localName);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    /**
     * Returns the first match at any depth under parent, not only a direct child, so text(root,
     * "Jir") finds Jir wherever it sits.
     */
    private static String text(Element parent, String localName) {
        NodeList list = parent.getElementsByTagNameNS("*", localName);
        // When nothing matches, the lookup is retried by qualified name.
        if (list.getLength() == 0) {
            // SOAP fault children are unqualified
            list = parent.getElementsByTagName(localName);
        }
        if (list.getLength() == 0) {
            return null;
        }
        Node n = list.item(0);
        String t = n.getTextContent();
        // Trimmed; an element with no text gives an empty string, not null.
        return t == null ? null : t.trim();
    }

    private static void checkNetworkAvailable() throws FiskalCallError {
        Context context = PantheonRAApplication.getContext();
        // A missing ConnectivityManager or no active network is treated as offline.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            throw new FiskalCallError(R.string.error_soap_internet);
        }
    }
}
