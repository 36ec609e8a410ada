package app.product;

import app.entity.Product;
import app.money.Money;

/**
 * Holds a product together with a money value.
 */
public class CategoryPair {
    /**
     * The product instance.
     */
    public Product first;
    /**
     * The money instance.
     */
    public Money second;

    /**
     * Creates an object that binds together a product and a money value.
     *
     * @param product   The product.
     * @param taxLevel  The money value.
     */
    public CategoryPair(Product product, Money taxLevel) {
        // The given references are stored as is, and both fields stay public and mutable.
        first = product;
        second = taxLevel;
    }
}
