/*
 * Mutable holder pairing a Product with a Money value through public fields.
 */
package app.holder;

import app.model.Product;
import app.money.Money;

public class Pair {
    public Pair(Product product, Money money) {
        this.first = product;
        this.second = money;
    }
    public Product first;
    public Money second;
}
