package eu.ralsaren.posprinting.drivers;

/**
 * ESC/POS command strings (hex) for PosPrinterDriver and the drivers built on it. Defaults: ESC @
 * plus font A, drawer pulse on pin 2, partial cut, code page PC852 (ESC t 18) for Croatian letters.
 */
public class PosPrinterConfig {
    public boolean useHRLetters = true;
    public String initHex = "1b401b2100";
    public String drawerHex = "1b70003232";
    public String cutterHex = "1b69";
    public String codePageCP852 = "1b7412";
}
