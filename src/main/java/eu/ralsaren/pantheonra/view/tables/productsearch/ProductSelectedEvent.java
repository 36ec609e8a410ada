package eu.ralsaren.pantheonra.view.tables.productsearch;

import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.entity.Product;

/**
 * Carries a chosen product and its quantity. Both fields are public and mutable.
 */
public class ProductSelectedEvent {
    public Product product;
    public BDecimal quantity;

    public ProductSelectedEvent(Product product, BDecimal quantity) {
        this.product = product;
        this.quantity = quantity;
    }
}
