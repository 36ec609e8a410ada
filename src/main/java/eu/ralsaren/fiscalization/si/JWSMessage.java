/*
 * Holds a JWS compact token as header JSON, payload text and signature bytes. The token is either
 * built and signed locally from a keystore, or parsed from a received wrapper of the form
 * {"token":"a.b.c"}. The signing constructor fills the header from the key entry's certificate
 * subject, issuer and serial plus the given cty and typ. It then signs base64url(header) + "." +
 * base64url(payload) through KeyStoreLoader.sign. create() emits those same two segments plus the
 * encoded signature, wrapped back into the token JSON.
 */
package eu.ralsaren.fiscalization.si;

import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.ralsaren.fiscalization.si.entity.JWSHeader;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;

public class JWSMessage {

    private final String header;
    private final String payload;
    /**
     * Raw signature bytes; the parsing constructor only decodes and stores them.
     */
    private final byte[] signature;
    /**
     * Kept so that generateJWSSignature can reach the private key after construction.
     */
    private final KeyStore privateKeystore;
    private final String password;

    /**
     * Get decoded payload
     *
     * @return Decoded JWS message payload
     */
    public String getPayload() {
        return payload;
    }

    /**
     * Inicialize JWS message.
     *
     * @param message Message in UTF-8 json
     */
    public JWSMessage(String message, KeyStore privateKeystore, String password, String cty, String typ) throws KeyStoreException, UnrecoverableKeyException, SignatureException, InvalidKeyException {

        this.privateKeystore = privateKeystore;
        this.password = password;

        // null message becomes an empty payload
        this.payload = message == null ? "" : message;

        // Construct JWS header
        JWSHeader jwsHeader = new JWSHeader();
        // Each of these lookups throws KeyStoreException when no key entry holds an X.509
        // certificate.
        jwsHeader.subject_name = KeyStoreLoader.getSubjectFromKeyInKeystore(privateKeystore);
        jwsHeader.issuer_name = KeyStoreLoader.getIssuerFromKeyInKeystore(privateKeystore);
        jwsHeader.serial = KeyStoreLoader.getSerialNumberFromKeyInKeystore(privateKeystore);
        jwsHeader.cty = cty;
        jwsHeader.typ = typ;

        // Generate JSON without HTML entity escaping
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();

        // The header must be assigned before signing, because generateJWSSignature reads both
        // header and payload; that is why the signature is computed last.
        this.header = gson.toJson(jwsHeader);

        // Generate JWS signature
        signature = generateJWSSignature();
    }

    public JWSMessage(String jwsMessage, KeyStore privateKeystore, String password) {

        // convert message input string to tokens

        // Get token string from json
        JsonParser parser = new JsonParser();
        // Malformed JSON, or a root that is not an object, fails here with Gson's own exceptions
        // before the checks below run.
        JsonObject jwsJson = parser.parse(jwsMessage).getAsJsonObject();

        if (jwsJson == null || TextUtils.isEmpty(jwsJson.toString()))
            throw new IllegalArgumentException("JWS message cannot be empty");
        if (!jwsJson.has("token"))
            throw new IllegalArgumentException("JWS message mush have a token property");

        // The split takes a regex, so the dot is escaped; any result other than three segments is
        // rejected.
        String[] token = TextUtils.split(jwsJson.get("token").getAsString(), "\\.");
        if (token == null || token.length != 3)
            throw new IllegalArgumentException("JWS message token mush have three parts");

        this.privateKeystore = privateKeystore;
        this.password = password;

        // Parse JWS token
        try {
            // Each segment is URL-safe base64 without line wraps. Header and payload become UTF-8
            // text, while the signature stays as bytes. Invalid base64 makes Base64.decode throw
            // IllegalArgumentException.
            this.header = new String(Base64.decode(token[0], Base64.URL_SAFE | Base64.NO_WRAP), "UTF-8");
            this.payload = new String(Base64.decode(token[1], Base64.URL_SAFE | Base64.NO_WRAP), "UTF-8");
            this.signature = Base64.decode(token[2], Base64.URL_SAFE | Base64.NO_WRAP);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // UTF-8 is a charset every Java platform must support, so this branch is treated as
            // unreachable.
            throw new RuntimeException("UTF-8 not supported, wrong system?");
        }
    }

    /**
     * Create complete token
     */
    public String create() {
        // The full header and payload are written to the debug log.
        Log.debug("HEADER", this.header);
        Log.debug("PAYLOAD", this.payload);
        StringBuilder sb = new StringBuilder();

        try {
            // The encoding flags match generateJWSSignature, so the first two segments are exactly
            // the string that was signed.
            sb.append(Base64.encodeToString(this.header.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP))
                    .append(".").append(Base64.encodeToString(this.payload.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP))
                    .append(".").append(Base64.encodeToString(this.signature, Base64.URL_SAFE | Base64.NO_WRAP));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException("UTF-8 not supported, wrong system?");
        }

        // Construct token json
        JsonObject token = new JsonObject();
        // Produces {"token":"header.payload.signature"}, with JSON escaping applied by Gson.
        token.addProperty("token", sb.toString());

        // Return token json
        return token.toString();
    }

    private byte[] generateJWSSignature() throws UnrecoverableKeyException, SignatureException, KeyStoreException, InvalidKeyException {
        StringBuilder sb = new StringBuilder();

        try {
            sb.append(Base64.encodeToString(this.header.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP))
                    .append(".").append(Base64.encodeToString(this.payload.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP));

            String stringToSign = sb.toString();

            // Signs the UTF-8 bytes of this string with SHA256withRSA, using the first key entry
            // in the keystore.
            return KeyStoreLoader.sign(this.privateKeystore, stringToSign, this.password);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException("UTF-8 not supported, wrong system?");
        }
    }
}
