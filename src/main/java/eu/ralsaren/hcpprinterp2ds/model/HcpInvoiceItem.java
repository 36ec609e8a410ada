/*
 * One invoice line: an article PLU, its name and a BigDecimal quantity.
 */
package eu.ralsaren.hcpprinterp2ds.model;

import java.math.BigDecimal;

public class HcpInvoiceItem {

    public int plu;
    public String name;
    public BigDecimal quantity;

}
