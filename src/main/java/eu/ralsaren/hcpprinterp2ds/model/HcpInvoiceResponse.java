/*
 * Describes a completed invoice: the wrapped printer response, the invoice number, the amount paid
 * by each mode, the totals, the item count and the cashier number.
 */
package eu.ralsaren.hcpprinterp2ds.model;

import java.math.BigDecimal;

public class HcpInvoiceResponse {

    public HcpResponse response;
    public int invoice_num;
    public BigDecimal paid_by_cash;
    public BigDecimal paid_by_card;
    public BigDecimal paid_by_cheque;
    public BigDecimal total;
    public BigDecimal subsum;
    public int number_of_items;
    public int cashier_num;

}
