package fiscal.mirivo;

import java.math.BigDecimal;

/**
 * Plain holder for one PLU table entry. Fields are public and are also filled one by one, as
 * MirivoPrinter.readProduct does through the no-argument constructor, which leaves replaceOption
 * false.
 */
public class MirivoProduct {
    public TaxGroup taxGroup;
    public int pluCode;
    public int groupNumber;
    public BigDecimal singularPrice;
    public boolean replaceOption; //replace option ( represented by “A“ )
    public BigDecimal availableQuantity;
    public String itemName;

    public  MirivoProduct() {}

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

    /**
     * Stores every value as given, nulls included; writeProduct later needs a non-null taxGroup,
     * singularPrice and availableQuantity.
     */
    public MirivoProduct(TaxGroup taxGroup, int pluCode, int groupNumber, BigDecimal singularPrice, boolean replaceOption, BigDecimal availableQuantity, String itemName) {
        this.taxGroup = taxGroup;
        this.pluCode = pluCode;
        this.groupNumber = groupNumber;
        this.singularPrice = singularPrice;
        this.replaceOption = replaceOption;
        this.availableQuantity = availableQuantity;
        this.itemName = itemName;
    }

}
