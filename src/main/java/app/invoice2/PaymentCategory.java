/*
 * Splits payment methods into cash and non-cash groups, as PaymentMethod2 tags them.
 */
package app.invoice2;

public enum PaymentCategory {
	CASH, NONCASH;
}
