/*
 * Holder for a print job's response kind, number, total and text.
 */
package app.printer4;

import java.math.BigDecimal;

public class PrintJobInfo {
    public ResponseCode kind;
    public int number;
    public BigDecimal total;
    public String text;
}
