/*
 * Carries the filters and part selection of one report run from the screen to ReportFragment,
 * which copies it before changing anything.
 */
package eu.ralsaren.pantheonra.view.report;


import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaidBill;
import eu.ralsaren.pantheonra.enums.ReversalBill;
import eu.ralsaren.pantheonra.enums.YesNoBlank;
import java.util.Date;

public class ReportRequest {
	Date startDate = null;
	Date endDate = null;
	ReversalBill reversalType = null;
	PaidBill paidBillType = null;
	YesNoBlank answer = null;
	String reference = null;
	boolean preview = false;
	InvoiceType source;
	/**
	 * Each include flag asks for one part of the report; ReportFragment clears flags on its own
	 * copy for parts it already has.
	 */
	boolean includeMain;
	boolean includeHeader;
	boolean includeDetail;
	boolean includeFooter;
	boolean includeTotal;
	boolean includeNote;
	boolean includeSignature;
	boolean includeItems;

	ReportRequest() {
	}

	/**
	 * Copies every field, including the include flags and preview mark; Date and other objects are
	 * shared by reference, not duplicated.
	 */
	ReportRequest(ReportRequest p) {
		source = p.source;
		startDate = p.startDate;
		endDate = p.endDate;
		reversalType = p.reversalType;
		paidBillType = p.paidBillType;
		answer = p.answer;
		reference = p.reference;
		includeMain = p.includeMain;
		includeHeader = p.includeHeader;
		includeDetail = p.includeDetail;
		includeFooter = p.includeFooter;
		includeTotal = p.includeTotal;
		includeNote = p.includeNote;
		includeSignature = p.includeSignature;
		includeItems = p.includeItems;
		preview = p.preview;
	}
}
