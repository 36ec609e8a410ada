package app.tlsverify;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import e8.c_2;

/**
 * Checks whether a hostname matches the peer certificate.
 */
public final class OkHostnameVerifier implements HostnameVerifier{

    /**
     * The class has no fields, so this one instance serves every caller.
     */
    public static final OkHostnameVerifier INSTANCE = new OkHostnameVerifier();

    private OkHostnameVerifier() {
    }

    /**
     * Returns all subject alt names: IP addresses first, then DNS names
     * @param certificate Certificate to test
     * @return List of hostnames as strings
     */
    public static List<String> getSubjectAltNames(X509Certificate certificate) {
        // 7 and 2 are the X.509 GeneralName tags for iPAddress and dNSName. IP entries come first
        // in the result.
        List<String> altIpNames = getSubjectAltNamesOfType(certificate, 7);
        List<String> altDnsNames = getSubjectAltNamesOfType(certificate, 2);
        List<String> result = new ArrayList<>(altIpNames.size() + altDnsNames.size());
        result.addAll(altIpNames);
        result.addAll(altDnsNames);
        return result;
    }

    /**
     * Get all subjectAltName of a specified type (genType)
     * @param certificate Certificate to test on
     * @param genType Typically 7 for IP-address, 2 for DNS
     * @return List of hostnames as strings
     */
    private static List<String> getSubjectAltNamesOfType(X509Certificate certificate, int genType) {
        List<String> result = new ArrayList<>();
        try {
            // Null means the certificate has no subjectAltName extension. Each entry is [Integer
            // type, value].
            Collection<List<?>> subjectAltNames = certificate.getSubjectAlternativeNames();
            if (subjectAltNames == null) {
                return Collections.emptyList();
            }
            for (List<?> subjectAltName : subjectAltNames) {
                // Malformed entries are skipped rather than failing the whole lookup.
                if (subjectAltName == null || subjectAltName.size() < 2) {
                    continue;
                }
                Integer altNameType = (Integer) subjectAltName.get(0);
                if (altNameType == null || altNameType.intValue() != genType) {
                    continue;
                }
                String altName = (String) subjectAltName.get(1);
                if (altName != null) {
                    result.add(altName);
                }
            }
            return result;
        } catch (CertificateParsingException e) {
            // A parse failure yields no names, so verification returns false instead of throwing.
            return Collections.emptyList();
        }
    }

    /**
     * Returns true if {@code certificate} matches {@code hostname} as a DNS name.
     * @param hostname The hostname to test
     * @param certificate Certificate to test on
     * @return True if the certificate hostname is verified by the supplied hostname
     */
    private boolean verifyDnsName(String hostname, X509Certificate certificate) {
        // Locale.US keeps case mapping independent of the device locale, e.g. 'I' never becomes a
        // dotless i.
        hostname = hostname.toLowerCase(Locale.US);

        List<String> altNames = getSubjectAltNamesOfType(certificate, 2);
        for (String altName : altNames) {
            if (matchesPattern(hostname, altName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if {@code certificate} matches {@code hostname}.
     * @param hostname The hostname to test, should always be an IP address
     * @param certificate Certificate to test on
     * @return True if the certificate hostname is verified by the supplied hostname
     */
    private boolean verifyIpAddress(String hostname, X509Certificate certificate){
        List<String> altNames = getSubjectAltNamesOfType(certificate, 7);
        int altNamesSize = altNames.size();
        for (int i = 0; i < altNamesSize; i++){
            // Compared as text ignoring case, so only the same written form of an address matches.
            if (hostname.equalsIgnoreCase(altNames.get(i))){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if {@code certificate} matches {@code hostname}.
     * @param hostname The hostname to test, can be IP or DNS
     * @param certificate Certificate to test on
     * @return True if the certificate hostname is verified by the supplied hostname
     */
    public boolean verifyHostname(String hostname, X509Certificate certificate){

        // IP hosts are checked only against IP entries, and other hosts only against DNS entries.
        if(c_2.F(hostname)){
            return this.verifyIpAddress(hostname, certificate);
        }else {
            return this.verifyDnsName(hostname, certificate);
        }
    }

    /**
     * Returns true if {@code hostname} matches the domain name {@code pattern}.
     * @param hostname Hostname to test, can be IP or DNS
     * @param pattern Pattern to test against
     * @return true If the hostname matches the pattern
     */
    public boolean matchesPattern(String hostname, String pattern) {
        // Basic sanity checks
        if (hostname == null || hostname.length() == 0 || hostname.startsWith(".") || hostname.endsWith("..")) {
            // Invalid domain name
            return false;
        }
        // Empty names, a leading dot and a trailing ".." are rejected for both hostname and
        // pattern.
        if (pattern == null || pattern.length() == 0 || pattern.startsWith(".") || pattern.endsWith("..")) {
            // Invalid pattern/domain name
            return false;
        }

        // Make hostname and pattern absolute domain names (ending with a dot)
        if (!hostname.endsWith(".")) {
            // This makes "bar.com" and "bar.com." compare equal.
            hostname += '.';
        }
        if (!pattern.endsWith(".")) {
            pattern += '.';
        }

        // Normalize pattern to lowercase.
        pattern = pattern.toLowerCase(Locale.US);

        // Wildcard pattern
        if (pattern.contains("*")) {
            // Only one leading "*." is allowed. "f*.com" and "*.*.com" are rejected.
            if (!pattern.startsWith("*.") || pattern.indexOf('*', 1) != -1) {
                return false;
            }

            // Hostname must be at least as long as the pattern
            if (hostname.length() < pattern.length()) {
                // The wildcard must cover at least one character. "*.bar.com." is 10 characters
                // long, so "bar.com." (8) fails and "x.bar.com." (10) passes.
                return false;
            }

            // Pattern must have a suffix after the wildcard
            if ("*.".equals(pattern)) {
                // "*." alone would otherwise match any single-label name.
                return false;
            }

            // hostname must end with the pattern without its asterisk
            String suffix = pattern.substring(1);
            // The suffix keeps its leading dot: "*.bar.com." gives ".bar.com.".
            if (!hostname.endsWith(suffix)) {
                return false;
            }

            // The asterisk matches a single label only: no dot may occur before the suffix, i.e.
            // · hostname=foo.bar.com
            // · pattern=*.bar.com
            //             |------ | suffix length=7, separator index=3
            //              |-----|  optional length=3
            int optionalLength = hostname.length() - suffix.length();
            // For "a.foo.bar.com." against ".bar.com.", optionalLength is 14-9=5. A dot at index 1
            // falls inside "a.foo", so the check rejects it.
            if (optionalLength > 0 && hostname.lastIndexOf('.', optionalLength - 1) != -1) {
                return false;
            }
        } else {
            // Non-wildcard pattern: exact match
            if (!hostname.equals(pattern)) {
                // Only the pattern is lowercased here. verifyDnsName lowercases the hostname
                // first, and other callers must pass it in lowercase.
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        try {
            Certificate[] certificates = session.getPeerCertificates();
            // The first certificate is the peer's own. getPeerCertificates throws an SSLException
            // subclass when the peer is unverified, which gives false.
            X509Certificate x509Certificate = (X509Certificate) certificates[0];
            return verifyHostname(host, x509Certificate);
        } catch (SSLException e) {
            return false;
        }
    }
}
