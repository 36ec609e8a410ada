package app.invoice2;

/** Type of invoice: INVOICE, CORRECTIVE, SUMMARY, PERIODICAL, ADVANCE, CREDIT_NOTE */
public enum InvoiceType {
	/**
	 * Six invoice kinds, given as names only with no separate codes.
	 */
	INVOICE, CORRECTIVE, SUMMARY, PERIODICAL, ADVANCE, CREDIT_NOTE
}
