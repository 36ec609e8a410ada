/*
 * Builds and reads compact JWS tokens wrapped as {"token": "header.payload.signature"}. The
 * five-argument constructor fills a header from the signing certificate's subject, issuer and
 * serial plus the given cty and typ. It then signs Base64(header) "." Base64(payload) with
 * SHA256withRSA through KeyStoreUtils, and toToken emits the envelope. The three-argument
 * constructor splits a received token and decodes its parts so that getPayload can return the
 * payload JSON. Encoding and decoding use the same Base64 flag value throughout.
 */
package app.zoi;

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

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import json.JsonParser;

public class JwsMessage {
    private final String payloadJson;
    /**
     * Raw signature bytes, produced by sign() for outgoing messages or decoded from the third
     * token part for received ones.
     */
    private final byte[] signature;
    private final String headerJson;
    private final KeyStore signingKeyStore;
    private final String keyPassword;

    // Create for signature
    public JwsMessage(String payLoadJson, KeyStore keyStore, String keyPassword, String fiscalizationContentType, String type) throws InvalidKeyException, KeyStoreException, SignatureException, UnrecoverableKeyException {
        signingKeyStore = keyStore;
        this.keyPassword = keyPassword;
        // A null payload is signed and sent as an empty string, which makes the token's middle
        // part empty.
        this.payloadJson = payLoadJson != null ? payLoadJson : "";
        JWSHeader jwsHeader = new JWSHeader();
        jwsHeader.subject_name = KeyStoreUtils.getSubjectName(keyStore);
        jwsHeader.issuer_name = KeyStoreUtils.getIssuerName(keyStore);
        jwsHeader.serial = KeyStoreUtils.getSerialNumber(keyStore);
        jwsHeader.cty = fiscalizationContentType;
        jwsHeader.typ = type;
        GsonBuilder gsonBuilder = new GsonBuilder();
        headerJson = gsonBuilder.c().create().toJson(jwsHeader);
        // sign() reads headerJson, payloadJson, signingKeyStore and keyPassword, so it must stay
        // after all four are assigned; calling it earlier would throw NullPointerException.
        signature = sign();
    }

    // Create after receiving JWS JSON
    public JwsMessage(String jwsString, KeyStore keyStore, String keyPassword) {
        JsonParser parser = new JsonParser();
        JsonElement jsonTree = parser.parse(jwsString);
        JsonObject jsonRequestObject;

        // A null parse result or an object with empty text is rejected with
        // IllegalArgumentException. A JSON value that is not an object makes getAsJsonObject throw
        // IllegalStateException instead.
        if (jsonTree != null && !TextUtils.isEmpty((jsonRequestObject = jsonTree.getAsJsonObject()).toString())) {
            if (!jsonRequestObject.has("token")) {
                throw new IllegalArgumentException("JWS message mush have a token property");
            }
            JsonElement tokenObject = jsonRequestObject.p("token");
            String token = tokenObject.getAsString();
            // TextUtils.split takes a regular expression, hence the escaped dot. "a.b.c" yields
            // three parts, while "a.b" or "a.b.c.d" fails the length check below.
            String[] tokenParts = TextUtils.split(token, "\\.");
            if (tokenParts == null || tokenParts.length != 3) {
                throw new IllegalArgumentException("JWS message token mush have three parts");
            }

            signingKeyStore = keyStore;
            this.keyPassword = keyPassword;
            try {
                // Decoded bytes are read as UTF-8 text; malformed Base64 makes Base64.decode throw
                // IllegalArgumentException.
                headerJson = new String(Base64.decode(tokenParts[0], 10), "UTF-8");
                payloadJson = new String(Base64.decode(tokenParts[1], 10), "UTF-8");
                signature = Base64.decode(tokenParts[2], 10);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                throw new RuntimeException("UTF-8 not supported, wrong system?");
            }
        } else {
            throw new IllegalArgumentException("JWS message cannot be empty");
        }
    }

    /**
     * Builds the signing input with exactly the same encoding as the first two parts in toToken,
     * so the signature covers the token text a receiver sees.
     */
    private byte[] sign() throws InvalidKeyException, KeyStoreException, SignatureException, UnrecoverableKeyException {
        // signing input: header.payload
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(Base64.encodeToString(headerJson.getBytes("UTF-8"), 10))
                    .append(".")
                    .append(Base64.encodeToString(payloadJson.getBytes("UTF-8"), 10));
            return KeyStoreUtils.signSha256(signingKeyStore, sb.toString(), keyPassword);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException("UTF-8 not supported, wrong system?");
        }
    }

    // Serializes as {"token": "header.payload.signature"}
    public String toToken() {
        Log.debug("HEADER", headerJson);
        Log.debug("PAYLOAD", payloadJson);
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(Base64.encodeToString(headerJson.getBytes("UTF-8"), 10))
                    .append(".")
                    .append(Base64.encodeToString(payloadJson.getBytes("UTF-8"), 10))
                    .append(".")
                    .append(Base64.encodeToString(signature,10));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException("UTF-8 not supported, wrong system?");
        }
        JsonObject object = new JsonObject();
        // The signature stored at construction is reused as is; toToken never re-signs.
        object.addProperty("token", sb.toString());
        return object.toString();
    }

    /**
     * For received messages this is the decoded middle token part. For outgoing ones it is the
     * payload given to the constructor, or an empty string if that was null.
     */
    public String getPayload() {
        return payloadJson;
    }
}
