package eu.ralsaren.posprinting.drivers.hp;

import eu.ralsaren.posprinting.drivers.PrinterConfig;

/**
 * Settings of HP receipt printers (HPPrinterDriver): ESC @ init, Croatian letters sent as
 * ISO 8859-2 single bytes after selecting the Latin-2 code page (code page command is a guess).
 */
public class HPPrinterConfig extends PrinterConfig {

    public HPPrinterConfig() {
        useHRLetters = true;
        initHex = "1b40";
        codePage = "1b7412";
    }
}
