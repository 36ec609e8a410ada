/*
 * Pairs one payment mode with the amount paid that way.
 */
package eu.ralsaren.hcpprinterp2ds.model;

import java.math.BigDecimal;

public class HcpInvoicePayment {

    public PaidMode paidMode;
    public BigDecimal amount;

}
