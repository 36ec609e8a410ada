package eu.ralsaren.fiscalization.si.entity;

import java.math.BigInteger;

/**
 * JOSE header of a FURS JWS message: algorithm and the signing certificate's subject, issuer and
 * serial number.
 */
public class JWSHeader {
    public String alg = "RS256";
    public String subject_name;
    public String issuer_name;
    public BigInteger serial;
    public String cty;
    public String typ;
}
