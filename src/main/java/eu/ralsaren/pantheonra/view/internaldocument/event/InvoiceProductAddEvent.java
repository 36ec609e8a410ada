/*
 * Bundles a Product with the BDecimal quantity to add, both public and mutable, so one event
 * object carries an add request.
 */
package eu.ralsaren.pantheonra.view.internaldocument.event;

import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.entity.Product;

public class InvoiceProductAddEvent {
    public Product product;
    public BDecimal quantity;

    public InvoiceProductAddEvent(Product product, BDecimal quantity) {
        this.product = product;
        this.quantity = quantity;
    }

}
