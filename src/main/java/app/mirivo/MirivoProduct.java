/*
 * Plain record of one item as the Mirivo printer stores it: PLU code, tax group, group number,
 * unit price, available quantity and name. MirivoPrinter.readItem fills it from a printer reply
 * and leaves replaceOption false. saveItem sends it to the printer, with replaceOption true sent
 * as the "A" flag and the decimals sent as plain strings.
 */
package app.mirivo;

import java.math.BigDecimal;

public class MirivoProduct {
    public TaxRateType taxGroup;
    public int pluCode;
    public int groupNumber;
    public BigDecimal singularPrice;
    public boolean replaceOption;
    public BigDecimal availableQuantity;
    public String itemName;

    @Override
    public String toString() {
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

    public MirivoProduct(TaxRateType taxGroup, int pluCode, int groupNumber, BigDecimal singularPrice,
                         boolean replaceOption, BigDecimal availableQuantity, String itemName) {
        this.taxGroup = taxGroup;
        this.pluCode = pluCode;
        this.groupNumber = groupNumber;
        this.singularPrice = singularPrice;
        this.replaceOption = replaceOption;
        this.availableQuantity = availableQuantity;
        this.itemName = itemName;
    }

    /**
     * Object fields start as null and numbers as zero until readItem or the caller sets them.
     */
    public MirivoProduct() {
    }
}
