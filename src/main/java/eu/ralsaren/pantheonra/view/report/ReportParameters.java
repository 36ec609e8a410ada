/*
 * Holds a report's filter values and section switches as package-private fields with no accessors.
 * A copy constructor builds a new parameter set from an earlier one, field by field.
 */
package eu.ralsaren.pantheonra.view.report;

import eu.ralsaren.pantheonra.enums.FiscalledFilter;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaidBill;
import eu.ralsaren.pantheonra.enums.ReversalBill;

import java.util.Date;

public class ReportParameters {
	InvoiceType invoiceType;
	Date fromDate = null;
	Date toDate = null;
	ReversalBill canceled = null;
	PaidBill paid = null;
	FiscalledFilter fiscaled = null;
	String partnerName = null;
	boolean a4 = false;

	/**
	 * The inc flags are not initialised explicitly, so a new instance has every section switched
	 * off.
	 */
	boolean incMain;
	boolean incPayWay;
	boolean incPayType;
	boolean incUsers;
	boolean incPartners;
	boolean incProduct;
	boolean incTaxes;
	boolean incBills;

	/**
	 * Leaves invoiceType null and every other field at its declared default.
	 */
	ReportParameters() {
	}

	/**
	 * Dates are copied by reference, so both instances share the same mutable Date objects.
	 */
	ReportParameters(ReportParameters oldParameters) {
		this.invoiceType = oldParameters.invoiceType;
		this.fromDate = oldParameters.fromDate;
		this.toDate = oldParameters.toDate;
		this.canceled = oldParameters.canceled;
		this.paid = oldParameters.paid;
		this.fiscaled = oldParameters.fiscaled;
		this.partnerName = oldParameters.partnerName;
		this.incMain = oldParameters.incMain;
		this.incPayWay = oldParameters.incPayWay;
		this.incPayType = oldParameters.incPayType;
		this.incUsers = oldParameters.incUsers;
		this.incPartners = oldParameters.incPartners;
		this.incProduct = oldParameters.incProduct;
		this.incTaxes = oldParameters.incTaxes;
		this.incBills = oldParameters.incBills;
		this.a4 = oldParameters.a4;
	}

}
