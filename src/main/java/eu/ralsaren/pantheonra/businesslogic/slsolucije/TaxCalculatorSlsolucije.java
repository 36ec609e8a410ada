/*
 * Keeps running per-tax totals for document lines, keyed by tax row id, in a map that all
 * accumulate methods share and getTotalTax reads. The taxes of a group come from
 * TaxEntity.queryAllTaxesByGroupId on each call. The CalculationBase chosen in the constructor
 * decides which single-amount method may be called: accumulateBase starts from net and gross
 * amounts, and accumulateWithTax works the base back out of the gross amount. accumulateBaseAndTax
 * has no such check. Static helpers convert between a price and a price with tax using the summed
 * factor of the group's applicable taxes, and round doubles half-up.
 */
package eu.ralsaren.pantheonra.businesslogic.slsolucije;

import android.util.SparseArray;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import app.model.TaxEntity;
import eu.ralsaren.pantheonra.enums.TaxType;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Accumulates base, tax and total amounts per tax of a tax group.
 * Taxes of type PDV are only applied when use_pdv is set.
 */
public class TaxCalculatorSlsolucije {

	/**
	 * Chooses which accumulate method an instance accepts; calling the other one throws a
	 * RuntimeException.
	 */
	enum CalculationBase{BASE_AMOUNT, TAX_AMOUNT};

	private CalculationBase calculationBase;
	private boolean use_pdv;
	/**
	 * Entries are created on first use by _getTaxById, under the tax's rowId cast to int, and are
	 * then summed into across calls.
	 */
	private SparseArray<TaxData> taxDataById;

	TaxCalculatorSlsolucije(CalculationBase calculationBase, boolean use_pdv) {
		super();
		this.calculationBase = calculationBase;
		this.use_pdv = use_pdv;
		this.taxDataById = new SparseArray<TaxCalculatorSlsolucije.TaxData>();
	}

	/**
	 * The tax given as amount_with_tax minus amount is split so each tax's share stays close to
	 * the given total. For example, base 100, one applicable tax of 0.25 and amount_with_tax
	 * 125.01 give a calculated 25 and a diff of 0.01, so 25.01 is added. With two applicable
	 * taxes, each tax gets half of the diff through divC.
	 */
	void accumulateBase(long tax_group_id, BDecimal amount, BDecimal exempt_amount, BDecimal amount_with_tax) {
		if (this.calculationBase != CalculationBase.BASE_AMOUNT) {
			throw new RuntimeException(PantheonRAApplication.getContext().getString(R.string.error_bussineslogic_accumulatebase) + calculationBase);
		}

		// The exempt part carries no tax, so only the remainder is taxed.
		BDecimal base_amount = amount.subtract(exempt_amount);
		BDecimal tax_amount = amount_with_tax.subtract(amount);
		BDecimal tax_calculated = new BDecimal(0);
		BDecimal zero = new BDecimal(0);
		int taxes_applicable = 0;
		ArrayList<TaxEntity> taxlist = getTaxMapByGroupId().get((int)tax_group_id);
		for (TaxEntity tax: taxlist) {
			if (isTaxTypeApplicable(tax.taxType)) {
				// A null factor counts as zero but still adds to taxes_applicable, so it still
				// receives a share of the diff.
				tax_calculated = tax_calculated.add(base_amount.multiply(tax.factor == null ? BDecimal.ZERO : tax.factor));
				taxes_applicable++;
			}
		}
		BDecimal tax_diff = tax_amount.subtract(tax_calculated);
		for (TaxEntity tax: taxlist) {
			// The entry is created before the applicability check, so non-applicable taxes also
			// get an entry, but its amounts stay null.
			TaxData taxData = _getTaxById(tax);
			if (isTaxTypeApplicable(taxData.tax_type)) {
				// A new TaxData leaves its amount fields null, so each one is set to zero before
				// it is first added to.
				if (taxData.exempt_amount==null) taxData.exempt_amount = BDecimal.ZERO;
				if (taxData.base_amount_full==null) taxData.base_amount_full = BDecimal.ZERO;
				if (taxData.base_amount==null) taxData.base_amount = BDecimal.ZERO;
				if (taxData.tax_amount==null) taxData.tax_amount = BDecimal.ZERO;
				if (taxData.amount_with_tax==null) taxData.amount_with_tax = BDecimal.ZERO;
				taxData.exempt_amount = taxData.exempt_amount.add(exempt_amount);
				taxData.base_amount_full = taxData.base_amount_full.add(base_amount);
				// Each line's base is rounded before summing, while base_amount_full keeps the
				// unrounded sum; the two can drift apart over many lines.
				taxData.base_amount = taxData.base_amount.add(base_amount.roundI());
				BDecimal tax_amount_calc = base_amount.multiply(taxData.factor);
				//spread the difference between the given and the calculated tax evenly over the applicable taxes
				if (tax_diff.compareTo(zero)!=0) {
					tax_amount_calc = tax_amount_calc.add(tax_diff.divC(new BDecimal(taxes_applicable)));
				}
				taxData.tax_amount = taxData.tax_amount.add(tax_amount_calc.roundI());
				// The total includes the exempt amount, so it equals the line's amount plus its
				// tax share.
				taxData.amount_with_tax = taxData.amount_with_tax.add(base_amount.add(exempt_amount).add(tax_amount_calc).roundI());
			}
		}
	}

	/**
	 * The base is derived from the gross amount as (amount_with_tax - exempt_amount) / (1 + group
	 * factor). For example, gross 125, exempt 0 and taxes of 0.20 and 0.05 give a base of 100 and
	 * tax amounts of 20 and 5.
	 */
	void accumulateWithTax(long tax_group_id, BDecimal amount_with_tax, BDecimal exempt_amount) {
		if (this.calculationBase != CalculationBase.TAX_AMOUNT) {
			throw new RuntimeException(PantheonRAApplication.getContext().getString(R.string.error_bussineslogic_accumulatebase) + calculationBase);
		}

		ArrayList<TaxEntity> taxlist = getTaxMapByGroupId().get((int)tax_group_id);
		BDecimal factor = getTaxGroupFactor(tax_group_id);
		for (TaxEntity tax: taxlist) {
			TaxData taxData = _getTaxById(tax);
			if (isTaxTypeApplicable(taxData.tax_type)) {
				if (taxData.amount_with_tax==null) taxData.amount_with_tax = BDecimal.ZERO;
				// roundI is applied to the running total after the add, not to the line amount
				// alone.
				taxData.amount_with_tax = taxData.amount_with_tax.add(amount_with_tax).roundI();
				// The divisor uses the summed factor of all applicable taxes in the group, not
				// this tax's factor alone, so each tax shares one line base.
				BDecimal line_base = amount_with_tax.subtract(exempt_amount).divC(BDecimal.ONE.add(factor));
				if (taxData.base_amount_full==null) taxData.base_amount_full = BDecimal.ZERO;
				if (taxData.base_amount==null) taxData.base_amount = BDecimal.ZERO;
				if (taxData.tax_amount==null) taxData.tax_amount = BDecimal.ZERO;
				taxData.base_amount_full = taxData.base_amount_full.add(line_base);
				taxData.base_amount = taxData.base_amount.add(line_base.roundI());
				taxData.tax_amount = taxData.tax_amount.add(line_base.multiply(taxData.factor).roundI());
			}
		}
	}

	/**
	 * Takes the given base and tax unchanged and without rounding, and adds the full tax amount to
	 * every applicable tax of the group rather than splitting it.
	 */
	void accumulateBaseAndTax(long tax_group_id, BDecimal amount, BDecimal amountWithTax, BDecimal exempt_amount) {
		BDecimal base_amount = amount.subtract(exempt_amount);
		BDecimal tax_amount = amountWithTax.subtract(amount);
		ArrayList<TaxEntity> taxlist = getTaxMapByGroupId().get((int)tax_group_id);
		for (TaxEntity tax: taxlist) {
			TaxData taxData = _getTaxById(tax);
			if (isTaxTypeApplicable(taxData.tax_type)) {
				if (taxData.exempt_amount==null) taxData.exempt_amount = BDecimal.ZERO;
				if (taxData.base_amount_full==null) taxData.base_amount_full = BDecimal.ZERO;
				if (taxData.base_amount==null) taxData.base_amount = BDecimal.ZERO;
				if (taxData.tax_amount==null) taxData.tax_amount = BDecimal.ZERO;
				if (taxData.amount_with_tax==null) taxData.amount_with_tax = BDecimal.ZERO;
				taxData.exempt_amount = taxData.exempt_amount.add(exempt_amount);
				taxData.base_amount_full = taxData.base_amount_full.add(base_amount);
				taxData.base_amount = taxData.base_amount.add(base_amount);
				taxData.tax_amount = taxData.tax_amount.add(tax_amount);
				taxData.amount_with_tax = taxData.amount_with_tax.add(amountWithTax);
			}
		}
	}

	/**
	 * Every non-PDV type always applies; PDV applies only when the use_pdv flag set in the
	 * constructor is true.
	 */
	boolean isTaxTypeApplicable(TaxType taxType) {
		return ((taxType != TaxType.PDV) || (use_pdv));
	}

	/**
	 * Skips entries of non-applicable type, whose tax_amount is still null because the accumulate
	 * methods never fill them.
	 */
	BDecimal getTotalTax() {
		BDecimal total_tax = BDecimal.ZERO;
		for (int i = 0; i < this.taxDataById.size(); i++) {
			TaxData taxData = this.taxDataById.valueAt(i);
			if (isTaxTypeApplicable(taxData.tax_type)) {
				total_tax = total_tax.add(taxData.tax_amount);
			}
		}
		return total_tax;
	}

	/**
	 * Returns the live map, so changes by the caller affect later totals.
	 */
	SparseArray<TaxData> getTaxDataMap() {
		return taxDataById;
	}

	TaxData getTaxData(int tax_id) {
		return taxDataById.get(tax_id);
	}

	static ArrayList<TaxEntity> getTaxesByGroupId(long tax_group_id) {
		return getTaxMapByGroupId().get((int)tax_group_id);
	}

	/**
	 * Sums the non-null factors of the applicable taxes; for example, 0.25 and 0.05 give 0.30.
	 */
	private BDecimal getTaxGroupFactor(long tax_group_id) {
		BDecimal total_factor = new BDecimal(0);
		for (TaxEntity tax : getTaxesByGroupId(tax_group_id)) {
			if (tax.factor != null && isTaxTypeApplicable(tax.taxType)) {
				total_factor = total_factor.add(tax.factor);
			}
		}
		return total_factor;
	}

	/**
	 * Without commission, the result is price plus (price - exempt) * factor: price 110, exempt 10
	 * and factor 0.25 give 110 + 25 = 135. With commission, the result is commission + base * (1 +
	 * factor) + exempt: 5 + 125 + 10 = 140.
	 */
	BDecimal calculatePriceWithTax(long tax_group_id, BDecimal price, BDecimal exempt_amount, BDecimal price_commission) {
		if (price_commission == null) {
			BDecimal total_factor = getTaxGroupFactor(tax_group_id);
			BDecimal base = price.subtract(exempt_amount);
			BDecimal tax = base.multiply(total_factor);
			BDecimal price_with_tax = price.add(tax);
			return price_with_tax.roundI();
		} else {
			BDecimal total_factor = getTaxGroupFactor(tax_group_id);
			BDecimal base = price.subtract(exempt_amount);
			BDecimal commission = base.multiply(new BDecimal(1).add(total_factor));
			BDecimal price_with_tax = price_commission.add(commission).add(exempt_amount);
			return price_with_tax.roundI();
		}
	}

	/**
	 * The inverse of calculatePriceWithTax. Here 135 with exempt 10 and factor 0.25 gives 125 /
	 * 1.25 = 100, plus 10 = 110. With commission 5, a gross of 140 first loses 10 and 5, which
	 * also gives 110.
	 */
	BDecimal calculatePrice(long tax_group_id, BDecimal price_with_tax, BDecimal exempt_amount, BDecimal price_commission) {
		if (price_commission == null) {
			BDecimal total_factor = getTaxGroupFactor(tax_group_id);
			BDecimal base = price_with_tax.subtract(exempt_amount).divC(new BDecimal(1).add(total_factor));
			BDecimal price = base.add(exempt_amount);
			return price.roundI();
		} else {
			BDecimal total_factor = getTaxGroupFactor(tax_group_id);
			BDecimal commission = price_with_tax.subtract(exempt_amount).subtract(price_commission);
			BDecimal base = commission.divC(BDecimal.ONE.add(total_factor));
			BDecimal price = base.add(exempt_amount);
			return price.roundI();
		}
	}

	static double round2(double num) {
		return round(num, 2);
	}

	static double round(double num, int precision) {
		return new BDecimal(num).setScale(precision, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * Rounds half-up one decimal place at a time, from precision+steps-1 down to precision. For
	 * example, 0.046875 with precision 1 and steps 2 becomes 0.05 and then 0.1, whereas direct
	 * rounding gives 0.0. With steps 0 the loop does not run and the value stays unrounded.
	 */
	static double stepRound(double num, int precision, int steps) {
		BigDecimal bd = new BigDecimal(num);
		for (int i=precision+steps-1; i>=precision; i--) {
			bd = bd.setScale(i, BigDecimal.ROUND_HALF_UP);
		}
		return bd.doubleValue();
	}

	static ArrayList<TaxEntity> getTaxes() {
		return TaxEntity.findAll();
	}

	static SparseArray<ArrayList<TaxEntity>> getTaxMapByGroupId() {
		return TaxEntity.queryAllTaxesByGroupId();
	}

	/**
	 * Per-tax totals: base_amount_full is the unrounded base sum, and base_amount is the sum of
	 * rounded line bases.
	 */
	static class TaxData {
		public long tax_id;
		public TaxType tax_type;
		public BDecimal factor;
		public BDecimal exempt_amount;
		public BDecimal base_amount_full;
		public BDecimal base_amount;
		public BDecimal tax_amount;
		public BDecimal amount_with_tax;

		public String toString() {
			return new StringBuilder()
			.append("TaxData").append(" tax_id=").append(tax_id)
			.append(", factor=").append(factor)
			.append(", base=").append(base_amount)
			.append(", tax=").append(tax_amount)
			.append(", total=").append(amount_with_tax).toString();
		}
	}

	private TaxData _getTaxById(TaxEntity tax) {
		TaxData taxData = taxDataById.get(tax.rowId.intValue());
		if (taxData == null) {
			taxData = new TaxData();
			taxData.tax_id = tax.rowId;
			taxData.tax_type = tax.taxType;
			// A null factor is stored as zero so later multiplications on the entry do not meet
			// null.
			taxData.factor = tax.factor == null ? BDecimal.ZERO : tax.factor;
			taxDataById.put(tax.rowId.intValue(), taxData);
		}
		return taxData;
	}
}
