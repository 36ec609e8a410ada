/*
 * Converts prices between net and gross for a tax group and accumulates per-tax base and tax
 * amounts across invoice lines. Tax definitions are fetched through TaxEntity on each lookup, and
 * a group's applicable factors are summed; PDV-type taxes count only when includePdv is set. An
 * instance keeps a SparseArray of TaxData keyed by tax id. accumulateBaseAmount or
 * accumulateTaxAmount adds one line per call, and getTaxData returns the result afterwards. Each
 * accumulate method throws unless the instance's mode matches it, while calcNetPrice and
 * calcTaxedPrice use no accumulated state.
 */
package app.billing;

import android.util.SparseArray;

import eu.ralsaren.pantheonra.enums.TaxType;
import app.model.TaxEntity;
import app.money.Money;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;

public class TaxCalculator {

    enum TaxBase {
        BASE_AMOUNT,
        TAX_AMOUNT
    }

    // keys> taxId, items>TaxData
    private SparseArray<TaxData> taxData;
    // false - porezi tipa PDV se preskacu
    private boolean includePdv;
    // racunanje poreza po osnovici (osnovica formula) ili po porezu
    private TaxBase mode;


    static SparseArray<ArrayList<TaxEntity>> getTaxesByGroup() {
        return TaxEntity.groupTaxesById();
    }

    static ArrayList<TaxEntity> getTaxItems() {
        return TaxEntity.findAll();
    }

    /**
     * Returns null for a group with no taxes. Each call fetches the grouping again through
     * TaxEntity.
     */
    static ArrayList<TaxEntity> getTaxesForGroup(long taxGroupId) {
        return getTaxesByGroup().get((int)taxGroupId);
    }

    /**
     * An unknown group becomes an empty list, so it sums to a factor of zero and accumulates
     * nothing.
     */
    private static ArrayList<TaxEntity> itemsOrEmpty(long taxGroupId) {
        ArrayList<TaxEntity> items = getTaxesForGroup(taxGroupId);
        return items != null ? items : new ArrayList<TaxEntity>();
    }

    TaxCalculator(TaxCalculator.TaxBase mode, boolean includePdv) {
        this.mode = mode;
        this.includePdv = includePdv;
        this.taxData = new SparseArray<>();
    }
    /**
     * Keeps one entry per tax id, created on first use, with a null factor read as zero. Amount
     * fields start null and are filled by the accumulate methods.
     */
    private TaxData getOrCreateTaxData(TaxEntity item) {
        TaxData taxData = this.taxData.get(item.rowId.intValue());
        if (taxData == null) {
            taxData = new TaxData();
            taxData.taxId = item.rowId;
            taxData.taxType = item.taxType;
            taxData.factor = item.factor != null ? item.factor : Money.ZERO;
            this.taxData.put(item.rowId.intValue(), taxData);
        }
        return taxData;
    }
    /**
     * Zbroj faktora svih primjenjivih poreza.
     * @param taxGroupId
     * @return
     */
    private Money sumTaxableBase(long taxGroupId) {
        // For example, a group with a PDV factor of 0.25 and another factor of 0.05 sums to 0.30
        // with includePdv and to 0.05 without it. Null factors are skipped.
        Money taxableFactor = new Money(0);
        for(TaxEntity item : itemsOrEmpty(taxGroupId)){
            if(item.factor != null && isTaxApplicable(item.taxType)) {
                taxableFactor = taxableFactor.add(item.factor);
            }
        }
        return taxableFactor;
    }

    /**
     * Splits the line's tax (total minus net) over its applicable taxes. Each tax gets base ×
     * factor, and whatever remains of the actual difference is shared equally. For example, net
     * 100.00, no fees, total 125.01 and one tax of 0.25 give 25.00 plus the 0.01 remainder, so
     * 25.01.
     */
    void accumulateBaseAmount(long taxGroupId,
                              // stavka netto
                              Money taxedNet,
                              Money fees,
                              Money total) {

        if(mode != TaxBase.BASE_AMOUNT) {
                throw new RuntimeException(PantheonRAApplication.getContext().getString(R.string.msg_wrong_tax_mode) + mode);
        }
        // The taxed base excludes fees. Fees are added back only into grossAmount and total.
        Money base =  taxedNet.subtract(fees);

        // razlika tarife
        Money diffTaxRate = total.subtract(taxedNet);

        int taxCount = 0;

        Money taxRate = new Money(0);
        Money zero = new Money(0);

        ArrayList<TaxEntity> taxItems = TaxCalculator.itemsOrEmpty(taxGroupId);

        // sumiranje iznosa poreza da se dobije razlika
        for(TaxEntity item : taxItems) {
            if (isTaxApplicable(item.taxType)) {
                taxRate = taxRate.add(base.multiply(item.factor != null ? item.factor : Money.ZERO));
                taxCount++;
            }
        }

        // razlika tarife umanjena za izracunate poreze
        diffTaxRate = diffTaxRate.subtract(taxRate);

        // Every tax in the group gets a TaxData entry, but only applicable taxes receive amounts.
        // Entering that branch means taxCount is at least one, so the division below has a
        // non-zero divisor.
        for(TaxEntity item : taxItems) {

            TaxData taxData = getOrCreateTaxData(item);

            if(isTaxApplicable(taxData.taxType)) {

                    if (taxData.grossAmount == null) {
                        taxData.grossAmount = Money.ZERO;
                    }
                    if(taxData.netAmount == null) {
                        taxData.netAmount = Money.ZERO;
                    }
                    if(taxData.base == null) {
                        taxData.base = Money.ZERO;
                    }
                    if(taxData.tax == null) {
                        taxData.tax = Money.ZERO;
                    }
                    if(taxData.total == null) {
                        taxData.total = Money.ZERO;
                    }


                    taxData.grossAmount = taxData.grossAmount.add(fees);

                    taxData.netAmount = taxData.netAmount.add(base);

                    // The base is rounded per line, so the accumulated base is a sum of rounded
                    // lines.
                    Money itemNet = base.roundToStandardScale();

                    // base = taxed net price (bez poreza) - fee
                    taxData.base = taxData.base.add(itemNet);

                    Money percentBase = base.multiply(taxData.factor);

                    // razlika se jednako dijeli na sve primjenjive poreze
                    if (diffTaxRate.compareTo(zero) != 0) {
                        percentBase = percentBase.add(diffTaxRate.divideScaled(new Money(taxCount)));
                    }

                    taxData.tax = taxData.tax.add((percentBase).roundToStandardScale());

                    taxData.total = taxData.total.add(
                            base
                                    .add(fees)
                                    .add(percentBase)
                                    .roundToStandardScale()
                    );

                }
            }
    }

    /**
     * TAX_AMOUNT nacin obracuna.
     *
     * @param taxGroupId
     * @param taxedNet
     * @param fee
     */
    void accumulateTaxAmount(long taxGroupId, Money taxedNet, Money fee) {
        // Derives each tax from the gross line: net = (gross − fee) / (1 + summed factors), then
        // tax = net × factor, each rounded before adding. For example, gross 125.00 with no fee
        // and one tax of 0.25 gives net 100.00 and tax 25.00.
        if(mode != TaxBase.TAX_AMOUNT) {
            throw new RuntimeException(PantheonRAApplication.getContext().getString(R.string.msg_wrong_tax_mode) + mode);
        }

        ArrayList<TaxEntity> taxItems = TaxCalculator.itemsOrEmpty(taxGroupId);

        Money taxFactor = sumTaxableBase(taxGroupId);

        for(TaxEntity item : taxItems) {
            TaxData taxData = getOrCreateTaxData(item);

            if(isTaxApplicable(taxData.taxType)) {

                taxData.total = (taxData.total == null ? Money.ZERO : taxData.total).add(taxedNet).roundToStandardScale();

                Money itemNet = (taxedNet.subtract(fee)).divideScaled(Money.ONE.add( taxFactor ));
                taxData.netAmount = taxData.netAmount == null ? itemNet : taxData.netAmount.add(itemNet);
                Money itemBase = itemNet.roundToStandardScale();
                taxData.base = taxData.base == null ? itemBase : taxData.base.add(itemBase);
                Money itemTax = (itemNet.multiply(taxData.factor)).roundToStandardScale();
                taxData.tax = taxData.tax == null ? itemTax : taxData.tax.add(itemTax);
            }
        }
    }

    /**
     * Removes tax only from the taxed part. Fees and, when given, the last argument are taken off
     * before dividing by 1 plus the summed factors, and only the fees are added back. For example,
     * gross 125.00, fee 5.00 and factor 0.25 give 120.00 / 1.25 + 5.00 = 101.00. A further
     * argument of 20.00 gives 100.00 / 1.25 + 5.00 = 85.00.
     */
    Money calcNetPrice(long taxGroupId, Money taxedNet, Money fees, Money original_price_with_discount) {
        if(original_price_with_discount == null) {
            Money taxFactor = sumTaxableBase(taxGroupId);

            Money taxablePart = taxedNet.subtract(fees);
            Money divisor = new Money(1).add(taxFactor);

            Money netPrice = taxablePart.divideScaled(divisor);

            netPrice = netPrice.add(fees);

            netPrice = netPrice.roundToStandardScale();
            return netPrice;
        } else {
            Money taxFactor = sumTaxableBase(taxGroupId);

            Money taxablePart = taxedNet.subtract(fees);
            taxablePart = taxablePart.subtract(original_price_with_discount);
            Money divisor = Money.ONE.add(taxFactor);
            Money netPrice = taxablePart.divideScaled(divisor);

            return netPrice.add(fees).roundToStandardScale();
        }
    }

    /**
     * Without the last argument, tax is added on the part above the fees; for example 100.00 with
     * fee 10.00 and factor 0.25 gives 100.00 + 22.50 = 122.50. With it, the result is that
     * argument plus (price − fees) × (1 + factors) plus fees.
     */
    Money calcTaxedPrice(long taxGroupId, Money taxedNet, Money fees, Money original_price_with_fee) {
        if(original_price_with_fee == null) {
            Money taxFactor = sumTaxableBase(taxGroupId);

            Money taxablePart = taxedNet.subtract(fees);
            Money tax = taxablePart.multiply(taxFactor);
            Money taxedPrice = taxedNet.add(tax);

            taxedPrice = taxedPrice.roundToStandardScale();

            return taxedPrice;
        } else {
            Money taxFactor = sumTaxableBase(taxGroupId);
            Money taxablePart = taxedNet.subtract(fees);
            Money taxedPrice = original_price_with_fee.add(taxablePart.multiply(new Money(1).add(taxFactor))).add(fees);
            return taxedPrice.roundToStandardScale();
        }
    }

    /**
     * Dohvat svih poreza
     * @return
     */
    SparseArray<TaxData> getTaxData() {
        return taxData;
    }

    /**
     * Non-PDV taxes always apply; PDV taxes apply only when the instance includes them.
     */
    boolean isTaxApplicable(TaxType taxType) {
        return taxType != TaxType.PDV || includePdv;
    }


    /**
     * base and tax are sums of per-line rounded amounts, and netAmount is the unrounded base.
     * grossAmount sums fees in base mode, and total sums the line totals.
     */
    static class TaxData {
        public long taxId;
        public TaxType taxType;
        public Money factor;

        public Money base;

        public Money netAmount;
        public Money grossAmount;

        public Money tax;

        public Money total;

        @Override
        public String toString() {
            return "TaxData tax_id="+taxId + ", factor="+factor
                    + ", base="+base + ", tax="+tax
                    + ", total="+total;
        }
    }

}
