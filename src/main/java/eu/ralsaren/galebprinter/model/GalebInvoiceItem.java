package eu.ralsaren.galebprinter.model;

import java.math.BigDecimal;

/**
 * Plain item data; price and quantity start as null.
 */
public class GalebInvoiceItem {

    /**
     *  Indeks PLU produktu
     */
    public int plu;

    /**
     *  Cena produktu
     */
    public BigDecimal price;

    /**
     *  Ilość produktu
     */
    public BigDecimal quantity;

    /**
     *  Znak artykułu
     */
    public boolean sign;

}
