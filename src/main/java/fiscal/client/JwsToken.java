/*
 * Holds a JWS message as header JSON, payload JSON and signature bytes. One constructor builds a
 * header from the certificate in the key store and signs header and payload; toCompactJson then
 * wraps the three Base64url parts in a {"token": ...} object. The other constructor reads such an
 * object back and decodes its three parts. Both constructors store the key store and alias, but
 * only the signing path uses them.
 */
package fiscal.client;

import com.google.gson.GsonBuilder;
import app.json.JsonObjectNode;
import app.json.JsonParser;

import android.text.TextUtils;
import android.util.Base64;

import eu.ralsaren.fiscalization.si.entity.JWSHeader;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;

public class JwsToken {
    private final String headerJson;
    private final String payloadJson;
    private final byte[] signatureBytes;
    private final KeyStore keyStore;
    private final String keyAlias;

    public JwsToken(String body, KeyStore keyStore, String keyAlias, String cty, String typ) throws InvalidKeyException, KeyStoreException, SignatureException, UnrecoverableKeyException {
        this.keyStore = keyStore;
        this.keyAlias = keyAlias;
        // A null body is signed as an empty payload.
        this.payloadJson = body == null ? "" : body;

        // create header
        JWSHeader jwsHeader = new JWSHeader();
        jwsHeader.subject_name = CertificateHelper.getSubjectName(keyStore);
        jwsHeader.issuer_name = CertificateHelper.getIssuerName(keyStore);
        jwsHeader.serial = CertificateHelper.getSerialNumber(keyStore);
        jwsHeader.cty = cty;
        jwsHeader.typ = typ;

        // HTML escaping is off so characters such as '<' or '=' are written literally. The
        // signature covers these exact bytes.
        this.headerJson = new GsonBuilder()
                .disableHtmlEscaping()
                .create()
                .toJson(jwsHeader);

        // This must run last because computeSignature reads headerJson and payloadJson, which have
        // to be set first.
        this.signatureBytes = computeSignature();
    }

    private byte[] computeSignature() throws InvalidKeyException, KeyStoreException, SignatureException, UnrecoverableKeyException {
        String payload;
        try {
            // The signing input is Base64url(header) + "." + Base64url(payload) over UTF-8 bytes.
            // NO_WRAP keeps line breaks out, and '=' padding stays because NO_PADDING is not set.
            StringBuilder sbSignatureInput = new StringBuilder()
                    .append(Base64.encodeToString(headerJson.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP))
                    .append(".")
                    .append(Base64.encodeToString(payloadJson.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP));
            payload = sbSignatureInput.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException("UTF-8 not supported, wrong system?");
        }

        return CertificateHelper.sign(keyStore, payload, keyAlias);
    }

    public String getPayloadJson() {
        return payloadJson;
    }

    public String toCompactJson() {

        // Header and payload are written to the debug log on every call.
        Log.debug("HEADER", headerJson);
        Log.debug("PAYLOAD", payloadJson);

        StringBuilder sb;

        try {
            // The first two parts use the same encoding as computeSignature, so they match the
            // signed input byte for byte.
            sb = new StringBuilder()
                    .append(Base64.encodeToString(headerJson.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP))
                    .append(".")
                    .append(Base64.encodeToString(payloadJson.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP))
                    .append(".")
                    .append(Base64.encodeToString(signatureBytes, Base64.URL_SAFE | Base64.NO_WRAP));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException("UTF-8 not supported, wrong system?");
        }

        JsonObjectNode jwsMessage = new JsonObjectNode();
        jwsMessage.addProperty("token", sb.toString());

        return jwsMessage.toString();
    }

    public JwsToken(String jweJwsMessage, KeyStore keyStore, String keyAlias) {
        // parse JSON string object
        JsonObjectNode jws = new JsonParser().parse(jweJwsMessage).getAsObject();

        if (jws == null || TextUtils.isEmpty(jws.toString())) {
            throw new IllegalArgumentException("JWS message cannot be empty");
        }

        if (!jws.has("token")) {
            throw new IllegalArgumentException("JWS message mush have a token property");
        }

        // TextUtils.split takes a regular expression, hence the escaped dot; any result other than
        // exactly three parts is rejected.
        String[] tokenParts = TextUtils.split(jws.get("token").getAsString(), "\\.");

        if (tokenParts == null || tokenParts.length != 3) {
            throw new IllegalArgumentException("JWS message token mush have three parts");
        }

        this.keyStore = keyStore;
        this.keyAlias = keyAlias;

        try {
            headerJson = new String(Base64.decode(tokenParts[0], Base64.URL_SAFE | Base64.NO_WRAP),
                    "UTF-8");
            payloadJson = new String(Base64.decode(tokenParts[1], Base64.URL_SAFE | Base64.NO_WRAP),
                    "UTF-8");
            // The signature part is kept as raw bytes.
            signatureBytes = Base64.decode(tokenParts[2], Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException("UTF-8 not supported, wrong system?");
        }
    }
}
