package eu.ralsaren.posprinting.drivers;

/**
 * Settings of a plain text printer (PlainDriver): raw text, no init command and no code page unless
 * set.
 */
public class PrinterConfig {
    public boolean useHRLetters = false;
    public String initHex = "";
    public String codePage = "";
}
