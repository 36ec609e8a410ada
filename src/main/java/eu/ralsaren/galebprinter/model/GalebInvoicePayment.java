/*
 * One invoice payment: its method and amount.
 */
package eu.ralsaren.galebprinter.model;

import java.math.BigDecimal;

public class GalebInvoicePayment {

    /**
     *  Sposób zapłaty
     */
    public PaidMode paidMode;

    /**
     *  Kwota płatności
     */
    public BigDecimal amount;
}
