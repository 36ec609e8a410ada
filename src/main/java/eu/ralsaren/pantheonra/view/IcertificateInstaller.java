package eu.ralsaren.pantheonra.view;

/**
 * Interface to install certificate
 */
public interface IcertificateInstaller {
    /**
     * Starts installing the certificate.
     */
    void installCertificate();
}
