package eu.ralsaren.hcpprinterp2ds.model;

import java.math.BigDecimal;

/**
 * Describes article description. Article is the product stored in the printers
 * memory.
 */
public class HcpArticle {

    /**
     * Article PLU number.
     */
    public int plu;

    /**
     * Article name.
     */
    public String name;

    /**
     * Article price.
     */
    public BigDecimal price;

    /**
     * Measure unit.<br></br>
     * Possible values: KOM, KG, G, T, L, DL, M, M2, M3, H.
     */
    public Measure measureUnit;

    /**
     * Tax group.
     */
    public TaxGroup taxCode;

    /**
     * Fields start as null or 0; price, measureUnit and taxCode must be set by the caller.
     */
    public HcpArticle() {
    }
}
