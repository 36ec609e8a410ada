/*
 * A product record holding its name, tax group, price and PLU index.
 */
package eu.ralsaren.galebprinter.model;

import java.math.BigDecimal;

public class GalebProduct {

    /**
     * nazwa
     */
    public String name;
    /**
     * grupa podatkowa
     */
    public TaxGroup taxGroup;
    /**
     * cena
     */
    public BigDecimal price;
    /**
     * PLU produktu
     */
    public int plu;
}
