/*
 * Adds up per-tax base and tax amounts over invoice lines and converts unit prices between net and
 * gross for a tax group. Taxes come from Tax.groupByTaxGroup() keyed by tax group id, and a tax
 * counts only if isTaxApplicable accepts its type, which excludes PDV unless includePdv is set.
 * Each instance is built with one AccumulationBase and accepts only the matching accumulate
 * method. Results collect in taxDataById and are read through getTaxData after every line has been
 * fed.
 */
package billing;

import android.util.SparseArray;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;

import app.entity.Tax;
import eu.ralsaren.pantheonra.enums.TaxType;
import app.money.Money;

import java.util.ArrayList;

public class TaxAccumulator {

	/**
	 * Keyed by tax id as int; holds one TaxData per tax, created on first use and shared by all
	 * lines.
	 */
	private SparseArray<TaxData> taxDataById;
	private AccumulationBase accumulationBase;
    private boolean includePdv;

	TaxAccumulator(AccumulationBase accumlationBase, boolean pdv) {
		this.accumulationBase = accumlationBase;
        this.includePdv = pdv;
        this.taxDataById = new SparseArray<>();
	}

    /**
     * Copies type and factor from the Tax, with a null factor as zero. The amount fields stay null
     * until an accumulate method sets them.
     */
    private TaxData getOrCreateTaxData(Tax tax) {
		TaxData t = taxDataById.get(tax.entityId.intValue());
		if (t == null) {
			t = new TaxData();
			t.taxId = tax.entityId;
			t.taxType = tax.taxType;
			t.factor = tax.factor == null ? Money.ZERO : tax.factor;
			taxDataById.put(tax.entityId.intValue(), t);
		}
		return t;
	}

    /**
     * Sums the applicable, non-null factors in the group. An unknown group sums to zero, so a
     * price passes through with no tax added.
     */
    private Money sumTaxFactors(long taxGroupId) {

		Money sum = new Money(0);

		ArrayList<Tax> taxes = getTaxesForInvoice(taxGroupId);

        for (Tax t : taxes) {
			if (t.factor != null && isTaxApplicable(t.taxType)) {
				sum = sum.add(t.factor);
			}
		}

		return sum;
	}

    /** Groups the taxes by tax group id
	 * @return - the taxes keyed by tax group id
	 */
	static SparseArray<ArrayList<Tax>> getTaxesByInvoice() {
		return Tax.groupByTaxGroup();
	}

    static ArrayList<Tax> getTaxes() {
		return Tax.findAll();
	}

    /**
     * An unknown group id gives a new empty list rather than null.
     */
    static ArrayList<Tax> getTaxesForInvoice(long taxGroupId) {
		ArrayList<Tax> taxes = getTaxesByInvoice().get((int) taxGroupId);
		return taxes != null ? taxes : new ArrayList<Tax>();
	}

	/**
	 * Adds one line from its net total: each applicable tax gets base = price - fee and tax = base
	 * × factor. delta is the line's gross minus net, less the computed taxes, split equally over
	 * the n applicable taxes. Example: net 8.20, gross 10.00, factor 0.22 gives computed tax 1.804
	 * and delta -0.004, so the tax is 1.80.
	 */
	void accumulateBase(long taxGroupId, Money price, Money fee, Money priceWithTax) {
        if (accumulationBase != AccumulationBase.BASE_AMOUNT) {
            throw new RuntimeException(
                    PantheonRAApplication.getContext().getString(R.string.error_bussineslogic_accumulatebase)
                            + accumulationBase);
        }

        Money amount = price.subtract(fee);
		Money delta = priceWithTax.subtract(price);
		Money deltaAmount = new Money(0);
        int n = 0;

        ArrayList<Tax> taxes = getTaxesForInvoice(taxGroupId);

        for (Tax t : taxes) {
			if (isTaxApplicable(t.taxType)) {
				deltaAmount = deltaAmount.add(amount.multiply(t.factor != null ? t.factor : Money.ZERO));
				++n;
			}
		}

		delta = delta.subtract(deltaAmount);

		for (Tax t : taxes) {
			TaxData taxData = getOrCreateTaxData(t);

			if (isTaxApplicable(taxData.taxType)) {
				if (taxData.amount == null) {
					taxData.amount = Money.ZERO;
				}

                if (taxData.baseDelta == null) {
					taxData.baseDelta = Money.ZERO;
				}

                if (taxData.base == null) {
					taxData.base = Money.ZERO;
				}

                if (taxData.tax == null) {
					taxData.tax = Money.ZERO;
				}

                if (taxData.total == null) {
                    taxData.total = Money.ZERO;
                }

                // amount collects fees, baseDelta keeps the unrounded bases, and base adds each
                // line rounded.
                taxData.amount = taxData.amount.add(fee);
                taxData.baseDelta = taxData.baseDelta.add(amount);
                taxData.base = taxData.base.add(amount.roundToPolicyScale());

                Money tax = amount.multiply(taxData.factor);

                // Spread the remaining difference evenly over the applicable taxes
                if (delta.compareTo(new Money(0)) != 0) {
						// n is at least 1 here, because this tax passed the same applicability
						// test.
						Money deletaTax = delta.divideScaled(new Money(n));
						tax = tax.add(deletaTax);
				}

                taxData.tax = taxData.tax.add(tax.roundToPolicyScale());
                taxData.total = taxData.total.add(amount.add(fee).add(tax).roundToPolicyScale());
			}
		}
	}

	/**
	 * Adds one line from its gross total; every applicable tax in the group gets the same base and
	 * applies its own factor to it.
	 */
	void accumulateTaxAmount(long taxGroupId, Money totalPrice, Money fee) {
        if (accumulationBase != AccumulationBase.TAX_AMOUNT) {
            throw new RuntimeException(
                    PantheonRAApplication.getContext().getString(R.string.error_bussineslogic_accumulatebase)
                            + accumulationBase);
        }

        ArrayList<Tax> taxes = getTaxesForInvoice(taxGroupId);
		Money taxRate = sumTaxFactors(taxGroupId);

		for (Tax tax : taxes) {

			TaxData taxData = getOrCreateTaxData(tax);
			if (isTaxApplicable(taxData.taxType)) {
				taxData.total = (taxData.total == null ? Money.ZERO : taxData.total).add(totalPrice).roundToPolicyScale();
				// Base is (total - fee) / (1 + sum of factors). For example, 122.00 with factor
				// 0.22 gives base 100.00 and tax 22.00. Each line's base and tax are added.
				Money lineDelta = totalPrice.subtract(fee).divideScaled(Money.ONE.add(taxRate));
				taxData.baseDelta = taxData.baseDelta == null ? lineDelta : taxData.baseDelta.add(lineDelta);
				Money lineBase = lineDelta.roundToPolicyScale();
				taxData.base = taxData.base == null ? lineBase : taxData.base.add(lineBase);
				Money lineTax = lineDelta.multiply(taxData.factor).roundToPolicyScale();
				taxData.tax = taxData.tax == null ? lineTax : taxData.tax.add(lineTax);
			}
		}
	}

	/**
	 * The fee is kept outside the tax: net = (gross - fee [- commission]) / (1 + rate) + fee.
	 * Gross 125.00, fee 5.00, rate 0.25 gives 120 / 1.25 + 5 = 101.00.
	 */
	Money calculateNetPrice(long taxGroupId, Money grossPrice, Money fee, Money commission) {
		if (commission == null) {
			Money taxRate = sumTaxFactors(taxGroupId);
			return grossPrice.subtract(fee).divideScaled(new Money(1).add(taxRate)).add(fee).roundToPolicyScale();
		} else {

			Money taxRate = sumTaxFactors(taxGroupId);
			return grossPrice.subtract(fee).subtract(commission).divideScaled(Money.ONE.add(taxRate)).add(fee).roundToPolicyScale();
		}
	}

	/**
	 * Without commission, net 101.00 with fee 5.00 and rate 0.25 gives 101 + 96 × 0.25 = 125.00.
	 */
	Money calculateGrossPrice(long taxGroupId, Money price, Money fee, Money commission) {
		if (commission == null) {
			Money taxRate = sumTaxFactors(taxGroupId);
			return price.add(price.subtract(fee).multiply(taxRate)).roundToPolicyScale();
		} else {
			Money taxRate = sumTaxFactors(taxGroupId);
			return commission.add(price.subtract(fee).multiply(new Money(1).add(taxRate))).add(fee).roundToPolicyScale();
		}
	}

	SparseArray<TaxData> getTaxData() {
		return taxDataById;
	}

    /**
     * Only PDV-type taxes depend on the flag; every other type applies.
     */
    boolean isTaxApplicable(TaxType taxType) {
        return taxType != TaxType.PDV || includePdv;
    }

	/**
	 * Running totals for one tax across lines: base and tax are sums of per-line rounded values,
	 * baseDelta the unrounded base, amount the fees and total the line totals.
	 */
	static class TaxData {
		public long taxId;
		public TaxType taxType;
		public Money factor;
		public Money base;
		public Money baseDelta;
		public Money amount;
		public Money tax;
		public Money total;

		@Override
		public String toString() {
			return "TaxData tax_id=" + taxId + ", factor=" + factor + ", base=" + base + ", tax=" + tax
				   + ", total=" + total;
		}
	}

	/**
	 * Selects which accumulate method an instance accepts.
	 */
	enum AccumulationBase {
		BASE_AMOUNT,

		TAX_AMOUNT
	}
}
