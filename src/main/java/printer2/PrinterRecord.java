/*
 * Mutable record holding text, amount, kind, category and count.
 */
package printer2;

import java.math.BigDecimal;

public class PrinterRecord {
    public StatusCode kind;
    public String text;
    public BigDecimal amount;
    public CategoryCode category;
    public int count;
}
