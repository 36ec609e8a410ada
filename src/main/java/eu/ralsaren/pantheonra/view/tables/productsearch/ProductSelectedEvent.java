/*
 * Holds a product and a Money quantity in two public mutable fields, both set by the constructor.
 */
package eu.ralsaren.pantheonra.view.tables.productsearch;

import app.money.Money;
import app.model.Product;

public class ProductSelectedEvent {
    public Product product;
    public Money quantity;

    public ProductSelectedEvent(Product product, Money quantity) {
        this.product = product;
        this.quantity = quantity;
    }
}
