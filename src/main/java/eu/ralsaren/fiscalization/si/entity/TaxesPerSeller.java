package eu.ralsaren.fiscalization.si.entity;

import java.math.BigDecimal;
import java.util.List;

/**
 * Tax amounts of one seller on an invoice: VAT per rate and the other, exempt and non-taxable
 * sums (left out when null).
 */
public class TaxesPerSeller {
    public Long SellerTaxNumber;
    public List<Vat> VAT;
    public BigDecimal OtherTaxesAmount;
    public BigDecimal ExemptVATTaxableAmount;
    public BigDecimal ReverseVATTaxableAmount;
    public BigDecimal NontaxableAmount;
    public BigDecimal SpecialTaxRulesAmount;

    public static class Vat {
        public BigDecimal TaxRate;
        public BigDecimal TaxableAmount;
        public BigDecimal TaxAmount;
    }
}
