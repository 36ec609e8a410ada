/*
 * Holds the shared charset, resolved once from its name when the class loads.
 */
package eu.ralsaren.galebprinter.printer;

import java.nio.charset.Charset;

public class Config {
    public static final String charsetName = "Cp1251";
    public static final Charset charset = Charset.forName(charsetName);
}
