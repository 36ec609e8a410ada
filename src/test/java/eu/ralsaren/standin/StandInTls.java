package eu.ralsaren.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS for the stand-ins that answer under fixed host names: one self-signed server key for every name of
 * src/test/resources/hosts (surefire maps those names to 127.0.0.1), made once per run with the JDK's
 * keytool, and trusted by this JVM (the default trust store, which the program's own TrustManagerFactory
 * and HttpsURLConnection read, becomes the JDK's CAs plus this certificate). Also makes key stores for the
 * program's own certificates (e.g. a fiscal .p12) the same way, and client certificates that the server key
 * certifies (the stand-ins that ask for a client certificate trust them).
 */
public final class StandInTls {
    public static final String PASSWORD = "changeit";
    private static final File DIR = new File("target/standin-tls");
    private static SSLContext server;

    private StandInTls() {}

    /** The server side TLS context for a stand-in (HttpsServer); the first call also makes this JVM trust it. */
    public static synchronized SSLContext serverContext() throws Exception {
        if (server != null) return server;
        File keys = new File(DIR, "server.p12");
        keys.delete();
        StringBuilder san = new StringBuilder("ip:127.0.0.1");
        for (String line : Files.readAllLines(new File("src/test/resources/hosts").toPath())) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length >= 2 && !line.trim().startsWith("#")) san.append(",dns:").append(parts[1]);
        }
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=Stand-in server", "-ext", "SAN=" + san, "-ext", "BC=ca:true", "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        KeyStore store = load(keys, "PKCS12", PASSWORD);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD.toCharArray());
        trust(store.getCertificate("standin"));
        // the default trust (this certificate included) also checks the client certificates it certified
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        server = context;
        return context;
    }

    /** A PKCS12 key store (alias "key", password PASSWORD) with a new self-signed RSA key of this subject. */
    public static byte[] personalKeyStore(String subject) throws Exception {
        File file = File.createTempFile("personal", ".p12", mkdirs());
        file.delete();
        keytool("-genkeypair", "-alias", "key", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", subject, "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD);
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        return bytes;
    }

    /**
     * A PKCS12 key store (alias "key", this password) with a new RSA key of this subject for a client of the
     * stand-ins: its certificate is signed by the stand-ins' server key, which the stand-ins trust; the chain holds both.
     */
    public static byte[] clientKeyStore(String subject, String password) throws Exception {
        serverContext();
        File file = File.createTempFile("client", ".p12", mkdirs());
        File request = new File(file.getPath() + ".csr");
        File certificate = new File(file.getPath() + ".crt");
        File issuer = new File(file.getPath() + ".ca");
        file.delete();
        String[] store = {"-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", password};
        String[] server = {"-alias", "standin", "-keystore", new File(DIR, "server.p12").getPath(), "-storepass", PASSWORD};
        keytool(concat(new String[] {"-genkeypair", "-alias", "key", "-keyalg", "RSA", "-keysize", "2048", "-dname", subject,
                "-keypass", password}, store));
        keytool(concat(new String[] {"-certreq", "-alias", "key", "-file", request.getPath()}, store));
        keytool(concat(new String[] {"-gencert", "-validity", "3650", "-infile", request.getPath(), "-outfile", certificate.getPath()}, server));
        keytool(concat(new String[] {"-exportcert", "-file", issuer.getPath()}, server));
        keytool(concat(new String[] {"-importcert", "-noprompt", "-alias", "ca", "-file", issuer.getPath()}, store));
        keytool(concat(new String[] {"-importcert", "-noprompt", "-alias", "key", "-file", certificate.getPath()}, store));
        byte[] bytes = Files.readAllBytes(file.toPath());
        for (File f : new File[] {file, request, certificate, issuer}) f.delete();
        return bytes;
    }

    private static String[] concat(String[] a, String[] b) {
        String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** The JDK's CAs and this certificate become the default trust store of this JVM. */
    private static void trust(Certificate cert) throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
        if (cacerts.exists()) {
            KeyStore jdk = load(cacerts, KeyStore.getDefaultType(), "changeit");
            List<String> aliases = new ArrayList<>();
            for (Enumeration<String> e = jdk.aliases(); e.hasMoreElements(); ) aliases.add(e.nextElement());
            for (String alias : aliases) trust.setCertificateEntry(alias, jdk.getCertificate(alias));
        }
        trust.setCertificateEntry("standin", cert);
        File file = new File(mkdirs(), "trust.p12");
        try (OutputStream out = new FileOutputStream(file)) {
            trust.store(out, PASSWORD.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
    }

    private static KeyStore load(File file, String type, String password) throws Exception {
        KeyStore store = KeyStore.getInstance(type);
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password.toCharArray());
        }
        return store;
    }

    private static File mkdirs() {
        DIR.mkdirs();
        return DIR;
    }

    private static void keytool(String... args) throws Exception {
        mkdirs();
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        for (String a : args) command.add(a);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool: " + new String(out));
    }
}
