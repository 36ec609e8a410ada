package eu.ralsaren.galebprinter.model;

/**
 * Plain holder for diagnostic fields; every field is public and stays null until assigned.
 */
public class GalebDiagnostic {

    /**
     * Status drukarki
     */
    public GalebResponse galebResponse;

    /**
     * Wersja hardware'u
     */
    public String fm;

    /**
     * Wersja firmware
     */
    public String fwRev;

    /**
     * Data firmware
     */
    public String fwDate;

    /**
     * Czas firmware
     */
    public String fwTime;

    /**
     * Numer rewizji software'u
     */
    public String sw;

    /**
     * Numer seryjny
     */
    public String ser;

    /**
     * kraj
     */
    public String country;

    /**
     * Suma kontrolna
     */
    public String chkHex;
}
