/*
 * Groups an invoice with its document number, printer responses, a total and a return amount.
 */
package eu.ralsaren.galebprinter.model;

import java.math.BigDecimal;
import java.util.List;

public class GalebInvoiceResponse {

    public GalebInvoice invoice;

    public long documentNumber;

    public List<GalebResponse> responseList;

    public BigDecimal total;

    public BigDecimal returnAmount;
}
