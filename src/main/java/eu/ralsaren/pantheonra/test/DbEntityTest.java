/*
 * Runs a manual, logged smoke test of the billing database. Each simple entity is inserted, then
 * reloaded by its id and updated, with each step in its own DbSession transaction. Billing, sales,
 * report and storno steps then run against the same data. runTests is the only entry point and
 * fixes the order, because the later steps work on rows and a journal left by the earlier ones.
 * Results go only to the log or a print preview and nothing is asserted, so a run fails only if
 * some call throws.
 */
package eu.ralsaren.pantheonra.test;

import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.Billing;
import eu.ralsaren.pantheonra.businesslogic.BillingFactory;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import eu.ralsaren.pantheonra.businesslogic.IBillingCalculations;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.entity.Group;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.Journal;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.ProductCategory;
import eu.ralsaren.pantheonra.entity.Tax;
import eu.ralsaren.pantheonra.entity.TaxGroup;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.enums.PrinterModel;
import eu.ralsaren.pantheonra.enums.Shift;
import eu.ralsaren.pantheonra.enums.TaxType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.report.ReportBuilder;
import eu.ralsaren.pantheonra.report.ReportCompleteInvoice;
import eu.ralsaren.pantheonra.report.ReportRevenueByPaymentType;
import eu.ralsaren.pantheonra.util.Format;

import java.sql.Timestamp;
import java.util.Date;

public class DbEntityTest {
	
	/**
	 * Fetched once from BillingFactory when the class loads, and shared by runTests for the four
	 * price calculations it logs.
	 */
	private static IBillingCalculations billingCalculations = BillingFactory.getBillingCalculations();

	/**
	 * Order matters: the entity tests run first, then the journals are reset, then the invoice,
	 * sales and report steps use the data built up so far. A BusinessError or any other exception
	 * from a step stops the rest of the run.
	 */
	public static void runTests() throws BusinessError {
		Log.debug("test", "Test - Start");
		
		testPartner();
		testUser();
		testTax();	
		testTaxGroup();
		testProductCategory();
		testPaymentType();
		testJournal();		
		testGroup();
		
		// Every active journal is closed with a zero amount before a first-shift journal is opened
		// with 1000, so the sales steps below start from a freshly opened journal.
		Billing.closeAllJournalsAndCommit(BDecimal.ZERO); //zatvori sve aktivne blagajne
		Billing.openJournalAndCommit(Shift.FIRST, new BDecimal(1000)); //otvori blagajnu
		
		// Runs forward and reverse price calculation for tax group 1 with a zero fee and a null
		// last argument. The next pair repeats both with one cent added, so the rounding of an odd
		// cent shows in the log.
		Log.debug("calculatePriceWithTax", String.valueOf(billingCalculations.calculatePriceWithTax(1L, new BDecimal(20.00), BDecimal.ZERO, null)));
		Log.debug("calculatePrice", String.valueOf(billingCalculations.calculatePrice(1L, new BDecimal(25.00), BDecimal.ZERO, null)));
		
		Log.debug("calculatePriceWithTax", String.valueOf(billingCalculations.calculatePriceWithTax(1L, new BDecimal(20.01), BDecimal.ZERO, null)));
		Log.debug("calculatePrice", String.valueOf(billingCalculations.calculatePrice(1L, new BDecimal(25.01), BDecimal.ZERO, null)));
		
		
		// Uses hard-coded ids (payment type, warehouse, journal and user 1), so those rows must
		// already exist.
		testInputInvoice(); //insert, update račun
		
		// items
		BLLTest.ulazRobe();
		
		// Sales		
		BLLTest.prodaja1();
		BLLTest.prodaja2();
		
		BLLTest.priceWithTax();
		
		// Runs the revenue-by-payment-type query with argument 3L. Its result is not checked here.
		ReportRevenueByPaymentType rp = new ReportRevenueByPaymentType();
		rp.reportQuery(3L);
		
		// The latest invoice is reversed. The report below looks the latest id up again instead of
		// reusing this one.
		Billing.stornoInvoice(Billing.getLatestInvoiceID());
		
		ReportCompleteInvoice rci;		
		rci = new ReportCompleteInvoice(Billing.getLatestInvoiceID());
		
		// The first preview uses whatever printer model is already set. Each preview gets its own
		// new ReportBuilder.
		ReportBuilder rb = new ReportBuilder(null);
		rci.prepareForPrint(rb);
		rci.printPreview(rb);
		
		//drugi printer
		AppSettings.setPrinterModel(PrinterModel.POS_80, true);
		rci = new ReportCompleteInvoice(Billing.getLatestInvoiceID());
		
		rb = new ReportBuilder(null);
		rb.addText("Programmed by Ivo");
		// This line is 40 characters long, which gives a fixed-width reference line ahead of the
		// invoice in the preview.
		rb.addText("1234567890123456789012345678901234567890");
		rci.prepareForPrint(rb);
		rci.printPreview(rb);
		
		//treći printer
		AppSettings.setPrinterModel(PrinterModel.POS_58, true);
		rci = new ReportCompleteInvoice(Billing.getLatestInvoiceID());
		
		rb = new ReportBuilder(null);
		rb.addText("Programmed by Ivo");
		rb.addText("1234567890123456789012345678901234567890");
		rci.prepareForPrint(rb);
		rci.printPreview(rb);
		
		// The tax-calculator test runs last, with the printer model left at POS_58.
		BLLTest.testTaxCalculatorAndInvoice();
		
		Log.debug("test", "Test - End");
	}


	/**
	 * Inserts an incoming invoice with one zero-amount payment line. In a second transaction it
	 * reloads the invoice by pamti_id, sets invoice_num to 10001 and clears is_paid.
	 */
	private static void testInputInvoice() {
		Log.debug("test", "Insertam invoice");
		Long pamti_id;
		
		// DbSession.success is reached only when every step before it has returned. end runs in
		// finally either way, so each begin is matched by one end even when save throws.
		DbSession.begin();
		try {
			Invoice p = new Invoice();
			p.invoice_uts = new Date();
			p.zki_code = "ASFDVSWERWERGWEFGWERGSDFG";
			p.jir_code = "ASDVERGDGFASGERHRHDFGHD";
			p.invoice_type = InvoiceType.INCOMING_INVOICE;
			
			// Payment type 1 must exist. Its id and name are copied onto the invoice's payment
			// line as plain values.
			PaymentType pt = PaymentType.get(1L);			
			InvoicePaymentType ipt = new InvoicePaymentType();
			ipt.payment_type_id = pt.id;
			ipt.payment_type_name = pt.name;
			ipt.amount = BDecimal.ZERO;
			p.getPaymentTypes().add(ipt);
			
			p.warehouse_id = 1L;
			p.journal_id = 1L;
			p.user_id = 1L;
			p.is_paid = true;
			p.save();			
			DbSession.success();
			Log.debug("test", "Kreiran invoice, id=" + p.id);
			// pamti_id is assigned only when the first block completes. An exception there leaves
			// the method before the update block.
			pamti_id = p.id;
		} finally {			
			DbSession.end();
		}
			
		Log.debug("test", "Updatam invoice");
		
		DbSession.begin();
		try {
			Invoice p2 = Invoice.get(pamti_id);
			p2.invoice_num = 10001L;			
			p2.is_paid = false;
			p2.save();
			DbSession.success();
			Log.debug("test", "Updatan Invoice, id=" + pamti_id);
		} finally {			
			DbSession.end();
		}
		
	}


	/**
	 * Creates a non-VAT partner, then in a separate transaction loads it back with Partner.get,
	 * renames it and sets is_vat.
	 */
	private static void testPartner() {
		Log.debug("test", "Insertam partnera");
		Long pamti_id;
		
		DbSession.begin();
		try {
			Partner p = new Partner();
			p.name = "Krash d.d.";
			p.is_vat = false;
			p.save();
			DbSession.success();
			Log.debug("test", "Kreiran Partner, id=" + p.id);
			pamti_id = p.id;
		} finally {			
			DbSession.end();
		}
			
		Log.debug("test", "Updatam partnera");
		
		DbSession.begin();
		try {
			Partner p2 = Partner.get(pamti_id);
			p2.name = "Kraš d.d.";
			p2.is_vat = true;
			p2.save();
			DbSession.success();
			Log.debug("test", "Updatan Partner, id=" + pamti_id);
		} finally {			
			DbSession.end();
		}
		
	}
	
	/**
	 * The user gets a new uid and the site ref as domain before the first save. The update changes
	 * only the user name.
	 */
	private static void testUser() {
		Log.debug("test", "Insertam usera");
		Long pamti_id;
		
		DbSession.begin();
		try {
			User p = new User();
			p.user_uid = Format.getNewUid();
			p.domain_name = Settings.getSiteRef();
			p.setUserName("blagajnica");	
			p.setPassword("b");
			p.save();
			DbSession.success();
			Log.debug("test", "Kreiran User, id=" + p.id);
			pamti_id = p.id;
		} finally {			
			DbSession.end();
		}
			
		Log.debug("test", "Updatam usera");
		
		DbSession.begin();
		try {
			User p2 = User.get(pamti_id);
			p2.setUserName("blagajnica2");
			p2.save();
			DbSession.success();
			Log.debug("test", "Updatan User, id=" + pamti_id);
		} finally {			
			DbSession.end();
		}
		
	}
	
	/**
	 * On update, payment_method is set again to the same CARD value, so only the name actually
	 * changes.
	 */
	private static void testPaymentType() {
		Log.debug("test", "Insertam PaymentType");
		Long pamti_id;
		
		DbSession.begin();
		try {
			PaymentType p = new PaymentType();
			p.payment_method = PaymentMethod.CARD;
			p.name = "mastercard";
			p.discount_factor = BDecimal.ZERO;
			p.save();
			DbSession.success();
			Log.debug("test", "Kreiran PaymentType, id=" + p.id);
			pamti_id = p.id;
		} finally {			
			DbSession.end();
		}
			
		Log.debug("test", "Updatam PaymentType");
		
		DbSession.begin();
		try {
			PaymentType p2 = PaymentType.get(pamti_id);
			p2.payment_method = PaymentMethod.CARD;
			p2.name = "mastercard2";
			p2.save();
			DbSession.success();
			Log.debug("test", "Updatan PaymentType, id=" + pamti_id);
		} finally {			
			DbSession.end();
		}
		
	}
	
	/**
	 * Both timestamps are fixed literals, with the end set on update one day after the start, so
	 * the run does not depend on the clock.
	 */
	private static void testJournal() {
		Log.debug("test", "Insertam Journal");
		Long pamti_id;
		
		DbSession.begin();
		try {
			Journal p = new Journal();
			p.start_uts = Timestamp.valueOf("2005-04-06 09:01:10");
			p.initial_amount = BDecimal.HUNDRED;
			p.cash_left_in_register = BDecimal.ZERO;
			p.save();
			DbSession.success();
			Log.debug("test", "Kreiran Journal, id=" + p.id);
			pamti_id = p.id;
		} finally {			
			DbSession.end();
		}
			
		Log.debug("test", "Updatam Journal");
		
		DbSession.begin();
		try {
			Journal p2 = Journal.get(pamti_id);
			p2.end_uts = Timestamp.valueOf("2005-04-07 09:01:10");
			p2.save();
			DbSession.success();
			Log.debug("test", "Updatan Journal, id=" + pamti_id);
		} finally {			
			DbSession.end();
		}
		
	}
	
	private static void testGroup() {
		Log.debug("test", "Insertam Group");
		Long pamti_id;
		
		DbSession.begin();
		try {
			Group p = new Group();			
			p.group_name = "grname";
			p.display_name = "dispname";
			p.save();
			DbSession.success();
			Log.debug("test", "Kreiran Group, id=" + p.id);
			pamti_id = p.id;
		} finally {			
			DbSession.end();
		}
			
		Log.debug("test", "Updatam Group");
		
		DbSession.begin();
		try {
			Group p2 = Group.get(pamti_id);
			p2.display_name = "dispname2";
			p2.save();
			DbSession.success();
			Log.debug("test", "Updatan Group, id=" + pamti_id);
		} finally {			
			DbSession.end();
		}
		
	}
	
	/**
	 * Starts with factor zero and updates it to 4.5, so both a zero and a fractional factor get
	 * saved.
	 */
	private static void testTax() {
		Log.debug("test", "Insertam Tax");
		Long pamti_id;
		
		DbSession.begin();
		try {
			Tax p = new Tax();
			p.tax_ref = "taxref";
			p.factor = BDecimal.ZERO;
			p.tax_type = TaxType.PDV;			
			p.save();
			DbSession.success();
			Log.debug("test", "Kreiran Tax, id=" + p.id);
			pamti_id = p.id;
		} finally {			
			DbSession.end();
		}
			
		Log.debug("test", "Updatam Tax");
		
		DbSession.begin();
		try {
			Tax p2 = Tax.get(pamti_id);
			p2.factor = new BDecimal(4.5);
			p2.save();
			DbSession.success();
			Log.debug("test", "Updatan Tax, id=" + pamti_id);
		} finally {			
			DbSession.end();
		}
		
	}
	
	/**
	 * The row is inserted as active. The update changes only tax_group_ref.
	 */
	private static void testTaxGroup() {
		Log.debug("test", "Insertam TaxGroup");
		Long pamti_id;
		
		DbSession.begin();
		try {
			TaxGroup p = new TaxGroup();
			p.tax_group_ref = "taxgroupref";
			p.is_active = true;
			p.save();
			DbSession.success();
			Log.debug("test", "Kreiran TaxGroup, id=" + p.id);
			pamti_id = p.id;
		} finally {			
			DbSession.end();
		}
			
		Log.debug("test", "Updatam TaxGroup");
		
		DbSession.begin();
		try {
			TaxGroup p2 = TaxGroup.get(pamti_id);
			p2.tax_group_ref = "taxgroupref2";
			p2.save();
			DbSession.success();
			Log.debug("test", "Updatan TaxGroup, id=" + pamti_id);
		} finally {			
			DbSession.end();
		}
		
	}
	
	/**
	 * The update changes only the capitalisation of the name.
	 */
	private static void testProductCategory() {
		Log.debug("test", "Insertam ProductCategory");
		Long pamti_id;
		
		DbSession.begin();
		try {
			ProductCategory p = new ProductCategory();
			p.name = "usluge";
			p.save();
			DbSession.success();
			Log.debug("test", "Kreiran ProductCategory, id=" + p.id);
			pamti_id = p.id;
		} finally {			
			DbSession.end();
		}
			
		Log.debug("test", "Updatam ProductCategory");
		
		DbSession.begin();
		try {
			ProductCategory p2 = ProductCategory.get(pamti_id);
			p2.name = "Usluge";
			p2.save();
			DbSession.success();
			Log.debug("test", "Updatan ProductCategory, id=" + pamti_id);
		} finally {			
			DbSession.end();
		}
		
	}

	
	

}
