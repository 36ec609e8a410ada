package eu.ralsaren.pantheonra;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.DERNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test helper for the SOAP stand-ins at the program's fixed https host names (company register, Moneta,
 * Valu): src/test/resources/hosts maps those names to 127.0.0.1 (surefire's -Djdk.net.hosts.file); this
 * class makes a test CA, the stand-ins' server certificate for those names, client certificates, and
 * makes the JDK's https connections trust the CA.
 */
public final class SoapHosts {
    private SoapHosts() {}

    private static final String[] HOSTS = {"registry.example", "company-registry.example", "eterminal.moneta.si", "api.example"};
    private static KeyPair caKeys;
    private static X509Certificate ca;
    private static long serial = 1;

    /** TLS of the stand-ins: the server certificate for the fixed host names, clients of the test CA trusted. */
    public static synchronized SSLContext server() throws Exception {
        init();
        KeyPair keys = keys();
        X509Certificate cert = sign("CN=SOAP stand-in", keys, false, HOSTS);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("server", keys.getPrivate(), "pw".toCharArray(), new Certificate[] {cert, ca});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "pw".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), trustCa().getTrustManagers(), null);
        return context;
    }

    /** The program's https connections (default socket factory) trust the stand-ins. */
    public static synchronized void trust() throws Exception {
        init();
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustCa().getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /** A PKCS#12 file with a client key for the given subject and its chain up to the test CA. */
    public static synchronized byte[] clientP12(String subject, String password) throws Exception {
        init();
        KeyPair keys = keys();
        X509Certificate cert = sign(subject, keys, false);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("client", keys.getPrivate(), password.toCharArray(), new Certificate[] {cert, ca});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, password.toCharArray());
        return out.toByteArray();
    }

    private static TrustManagerFactory trustCa() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("ca", ca);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        return tmf;
    }

    private static void init() throws Exception {
        if (ca != null) return;
        caKeys = keys();
        ca = sign("CN=Test CA", caKeys, true);
    }

    private static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A certificate for subject and keys, signed by the CA (self-signed for the CA itself). */
    private static X509Certificate sign(String subject, KeyPair keys, boolean isCa, String... dnsNames) throws Exception {
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(BigInteger.valueOf(serial++)));
        tbs.setIssuer(new X500Name(isCa ? subject : ca.getSubjectX500Principal().getName()));
        tbs.setSubject(new X500Name(subject));
        tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 86400000L)));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 10 * 365 * 86400000L)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
        tbs.setSignature(algorithm);
        java.util.List<Extension> extensions = new java.util.ArrayList<>();
        extensions.add(new Extension(Extension.basicConstraints, true, new BasicConstraints(isCa).getEncoded()));
        if (dnsNames.length > 0) {
            GeneralName[] names = new GeneralName[dnsNames.length];
            for (int i = 0; i < names.length; i++) names[i] = new GeneralName(GeneralName.dNSName, dnsNames[i]);
            extensions.add(new Extension(Extension.subjectAlternativeName, false, new GeneralNames(names).getEncoded()));
        }
        tbs.setExtensions(new Extensions(extensions.toArray(new Extension[0])));
        TBSCertificate tbsCert = tbs.generateTBSCertificate();
        PrivateKey signer = isCa ? keys.getPrivate() : caKeys.getPrivate();
        Signature signature = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        signature.initSign(signer);
        signature.update(tbsCert.getEncoded("DER"));
        ASN1EncodableVector cert = new ASN1EncodableVector();
        cert.add(tbsCert);
        cert.add(algorithm);
        cert.add(new DERBitString(signature.sign()));
        return (X509Certificate) CertificateFactory.getInstance("X.509", "SUN")
                .generateCertificate(new ByteArrayInputStream(new DERSequence(cert).getEncoded("DER")));
    }
}
