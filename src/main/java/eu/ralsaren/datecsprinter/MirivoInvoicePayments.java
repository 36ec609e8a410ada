/*
 * One payment for printInvoice; inputAmount is sent as a plain decimal string, so it must not be
 * null.
 */
package eu.ralsaren.datecsprinter;

import java.math.BigDecimal;

public class MirivoInvoicePayments {
    // Paid Mode command 53
    public PaidMode paidMode;


    public BigDecimal inputAmount;

    public MirivoInvoicePayments() {
    }

    public MirivoInvoicePayments(PaidMode paidMode, BigDecimal inputAmount) {
        this.paidMode = paidMode;
        this.inputAmount = inputAmount;
    }

}
