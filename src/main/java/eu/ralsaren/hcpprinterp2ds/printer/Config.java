/*
 * Shared Cp1251 charset constant; Charset.forName throws when the class loads if the runtime lacks
 * that charset.
 */
package eu.ralsaren.hcpprinterp2ds.printer;

import java.nio.charset.Charset;

public class Config {

    public static final String charsetName = "Cp1251";
    public static final Charset charset = Charset.forName(charsetName);

}
