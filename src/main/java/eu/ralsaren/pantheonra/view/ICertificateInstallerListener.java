package eu.ralsaren.pantheonra.view;

/**
 * Iface for instance that wants to hear if certificate was installed
 */
public interface ICertificateInstallerListener {
    /**
     * Reports whether the certificate installation succeeded.
     */
    void onInstallationComplete(boolean successful);
}
