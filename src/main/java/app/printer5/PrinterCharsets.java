/*
 * Shared Cp1251 charset that FiscalPrinter uses to decode printer replies.
 */
package app.printer5;

import java.nio.charset.Charset;

public class PrinterCharsets {
    public static final java.nio.charset.Charset CP1251 = Charset.forName("Cp1251");
}
