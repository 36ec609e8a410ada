/*
 * One sale line for printInvoice: the PLU and quantity to register, and an optional price that
 * replaces the programmed one when it is not null.
 */
package eu.ralsaren.datecsprinter;

import java.math.BigDecimal;

public class MirivoInvoiceItem {
    // When set, the sale is registered with the "^" operation code
    public boolean toExchange;

    public long pluCode;

    public BigDecimal quantity, customPrice;

    public MirivoInvoiceItem() {
    }

    public MirivoInvoiceItem(boolean toExchange, long pluCode, BigDecimal quantity, BigDecimal customPrice) {
        this.toExchange = toExchange;
        this.pluCode = pluCode;
        this.quantity = quantity;
        this.customPrice = customPrice;
    }

}
