/*
 * Article record that the upload methods send to the printer and the download methods rebuild from
 * its replies. Before sending, taxGroup, singularPrice and availableQuantity are dereferenced, so
 * they must not be null. Prices and quantities travel in plain decimal form, never in exponent
 * notation.
 */
package eu.ralsaren.datecsprinter;

import java.math.BigDecimal;

public class MirivoProduct {
    public MirivoTaxGroup taxGroup;
    /**
     * An int here, while MirivoInvoiceItem holds the PLU as a long.
     */
    public int pluCode;
    public int groupNumber;
    public BigDecimal singularPrice;
    public boolean replaceOption; // sent as "A" when set, empty otherwise
    public BigDecimal availableQuantity;
    public String itemName;

    public MirivoProduct() {
    }

    public MirivoProduct(MirivoTaxGroup taxGroup, int pluCode, int groupNumber, BigDecimal singularPrice, boolean replaceOption, BigDecimal availableQuantity, String itemName) {
        this.taxGroup = taxGroup;
        this.pluCode = pluCode;
        this.groupNumber = groupNumber;
        this.singularPrice = singularPrice;
        this.replaceOption = replaceOption;
        this.availableQuantity = availableQuantity;
        this.itemName = itemName;
    }

    @Override
    public String toString() {
        // Lists every field with the name in single quotes, for example itemName='Milk'.
        return "MirivoProduct{" +
                "taxGroup=" + taxGroup +
                ", pluCode=" + pluCode +
                ", groupNumber=" + groupNumber +
                ", singularPrice=" + singularPrice +
                ", replaceOption=" + replaceOption +
                ", availableQuantity=" + availableQuantity +
                ", itemName='" + itemName + '\'' +
                '}';
    }
}
