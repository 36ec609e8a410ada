/*
 * Payment methods, each carrying the label printed by toString and a cash or non-cash category.
 * fromPaymentType maps the app's PaymentMethod values onto these constants. OTHER_CASH's label
 * uses a hyphen, so its toString differs from name().
 */
package app.invoice2;

import eu.ralsaren.pantheonra.enums.PaymentMethod;

public enum PaymentMethod2 {
	BANKNOTE("BANKNOTE", PaymentCategory.CASH),
	CARD("CARD", PaymentCategory.CASH),
	BUSINESSCARD("BUSINESSCARD", PaymentCategory.NONCASH),
	SVOUCHER("SVOUCHER", PaymentCategory.NONCASH),
	COMPANY("COMPANY", PaymentCategory.NONCASH),
	ORDER("ORDER", PaymentCategory.NONCASH),
	ADVANCE("ADVANCE", PaymentCategory.NONCASH),
	ACCOUNT("ACCOUNT", PaymentCategory.NONCASH),
	FACTORING("FACTORING", PaymentCategory.NONCASH),
	OTHER("OTHER", PaymentCategory.NONCASH),
	OTHER_CASH("OTHER-CASH", PaymentCategory.CASH);

	/**
	 * CHECK maps to OTHER_CASH and COMPANY_PAYMENT maps to COMPANY. Any value without a case falls
	 * through to OTHER, and a null argument makes the switch throw NullPointerException.
	 */
	public static PaymentMethod2 fromPaymentType(PaymentMethod payment) {
		switch (payment) {
		case CASH:
			return BANKNOTE;
		case CHECK:
			return OTHER_CASH;
		case CARD:
			return CARD;
		case ACCOUNT:
			return ACCOUNT;
		case OTHER:
			return OTHER;
		case BUSINESSCARD:
			return BUSINESSCARD;
		case SVOUCHER:
			return SVOUCHER;
		case COMPANY_PAYMENT:
			return COMPANY;
		case OTHER_CASH:
			return OTHER_CASH;
		}
		return OTHER;
	}

	private String label;
	private PaymentCategory category;

	private PaymentMethod2(String string, PaymentCategory category) {
		this.label = string;
		this.category = category;
	}

	public PaymentCategory getCategory() {
		return category;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return label;
	}
}
