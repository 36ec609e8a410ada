/*
 * Reference to an earlier invoice by number and issue time; its kind defaults to CORRECTIVE.
 */
package app.invoice2;

import java.util.Date;

public class InvoiceRef {
	public String invoiceNumberRef;
	public Date issueDateRef;
	public InvoiceKind invoiceType = InvoiceKind.CORRECTIVE;

	public InvoiceRef(String invNumber, Date dateTime) {
		this.invoiceNumberRef = invNumber;
		this.issueDateRef = dateTime;
	}
}
