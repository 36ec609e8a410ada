/*
 * Cancels (storno) a stored invoice either by saving a negated copy linked to the original or by
 * negating the original in place, chosen by invoice type and the configured StornoType.
 * stornoInvoice is the entry point: it loads the invoice, checks its totals and dispatches to one
 * of the type-specific methods. Each of those refuses documents already canceled, runs its writes
 * inside one DbSession transaction and updates the warehouse when isAlwaysEnabled is on.
 * copyStornoItems and negateItems apply the negation to item lines, taxes and payments for the two
 * styles.
 */
package app.money;

import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.StornoType;
import app.mode.SessionManager;
import app.model.CashRegister;
import app.model.Entity;
import app.model.Invoice2;
import app.model.InvoiceItem;
import app.model.InvoicePayment;
import app.model.InvoiceTax;
import app.model.MoveVetInsurance;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.validation.TaxValidator;
import db.DbSession;

import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;

public class InvoiceStorno {

	/* STORNO */

	protected static long stornoInvoice(long id) throws BillingException {
		// Returns the row id of the document that carries the storno: the new copy for
		// NEW_DOCUMENT, the original for SAME_DOCUMENT. Types with no branch, or a setting that is
		// neither value, leave storno null and yield 0.
		Log.debug("Billing", "stornoInvoice start "+id);
		Long storno = null;
		Invoice2 invoice = Invoice2.findById(id);
		// All three totals must be present before any branch runs; a missing invoice is reported
		// with the same message.
		if (invoice == null || invoice.totalAmount == null || invoice.totalTax == null || invoice.totalAmountWithTax == null) {
			throw new BillingException(R.string.invoice_item_amount_missing);
		}

		try {
			if (invoice.invoiceType == InvoiceType.INVOICE || invoice.invoiceType == InvoiceType.VKR) {
				if (AppSettings.getDefaultDocumentType() == StornoType.NEW_DOCUMENT) {
					storno = stornoOutputInvoice(invoice);
				} else if (AppSettings.getDefaultDocumentType() == StornoType.SAME_DOCUMENT) {
					storno = stornoOutputInvoice2(invoice);
				}				
			} else if (invoice.invoiceType == InvoiceType.INCOMING_INVOICE) {
				if (AppSettings.getDefaultDocumentType() == StornoType.NEW_DOCUMENT) {
					storno = stornoInputInvoice(invoice);
				} else if (AppSettings.getDefaultDocumentType() == StornoType.SAME_DOCUMENT) {
					storno = stornoIncomingInvoice2(invoice);
				}			
			} else if (invoice.invoiceType == InvoiceType.INCOMING_RETURN) {
				// Supplier returns ignore the StornoType setting and always get a new copy.
				storno = stornoIncomingReturn(invoice);
			} else if (invoice.invoiceType == InvoiceType.INTERNAL || invoice.invoiceType == InvoiceType.CASH_RECEIPT ) {
				if (AppSettings.getDefaultDocumentType() == StornoType.NEW_DOCUMENT) {
					storno = stornoInternalDocument(invoice);
				} else if (AppSettings.getDefaultDocumentType() == StornoType.SAME_DOCUMENT) {
					storno = stornoInternalDocument2(invoice);
				}
			}
		} catch (RuntimeException e) {
			// A RuntimeException from any branch is reported to CrashReporter and replaced by a
			// generic storno BillingException; the finally block logs the outcome, null when
			// nothing was produced.
			CrashReporter.reportException(e);
			throw new BillingException(R.string.storno_interni_greska_pri_storniranju_racuna);
		}finally{
		    Log.debug("Billing", "stornoInvoice end "+storno);
		}

		return storno == null ? 0 : storno;
	}

	/**
	 * Guards run before the transaction: output or VKR type, not yet canceled, an open cash
	 * register, a logged-in user and, in Croatia only, a valid operator tax number; elsewhere an
	 * invalid number is just logged.
	 */
	private static long stornoOutputInvoice(Invoice2 invoice) throws BillingException {
		Log.debug("Billing", "stornoOutputInvoice start");
		// The type check repeats the dispatcher's, so a direct call with another type is refused.
		if (invoice.invoiceType != InvoiceType.INVOICE && invoice.invoiceType != InvoiceType.VKR) {
			throw new BillingException(R.string.storno_potrebno_storno);
		}

		if (invoice.canceled) {
			// ovaj racun je vec storniran
			throw new BillingException(R.string.storno_stornirano_vec_ranije);
		}

		// An open register is required because its rowId becomes the copy's journalId.
		Entity cashRegister = CashRegister.findOpen();
		if (cashRegister == null) {
			throw new BillingException(R.string.storno_greska_pri_ispi_racuna_nepostojeca_ili_zatvorena_kasa);
		}

		if (SessionManager.getCurrentUser() == null) {
			throw new BillingException(R.string.blagajnicki_sluzbenik_nije_ulogovan_u_program);
		}
		// TaxValidator is built from the country code and checks the current user's oib.
		TaxValidator validator = new TaxValidator(AppSettings.getCountry().getCode(), false);
		if (!validator.validate(SessionManager.getCurrentUser().oib)) {
			if (AppSettings.getCountry() == Country.CROATIA) {
				throw new BillingException(R.string.blagajnicki_sluzbenik_nema_porezni_broj);
			} else {
				Log.info("Billing", "Porezni broj operatera je krivi: " + SessionManager.getCurrentUser().oib);
			}
		}

		// From here every write shares one transaction; an exception skips
		// markTransactionSuccessful, so endTransaction2 in the finally block closes it unmarked.
		DbSession.beginTransaction2();

		try {
			// PREUZIMA INFORMACIJE ORIGINALNOG RACUNA
			Invoice2 storno = new Invoice2(invoice);

			// STORNU AZURIRA INFORMACIJE (ko je, kad,...)
			storno.invoiceUid = Format.getNewUid();
			storno.journalId = cashRegister.rowId;
			storno.userId = SessionManager.getCurrentUser().rowId;
			storno.invoiceDate = new Date();
			// Totals are copied negated, e.g. 120.00 becomes -120.00; a null total, such as a
			// missing fee, becomes zero.
			storno.totalAmount = invoice.totalAmount == null ? Money.ZERO : invoice.totalAmount.negate();
			storno.totalAmountFee = invoice.totalAmountFee ==  null ? Money.ZERO : invoice.totalAmountFee.negate();
			storno.totalTax = invoice.totalTax ==  null ? Money.ZERO : invoice.totalTax.negate();
			storno.totalAmountWithTax = invoice.totalAmountWithTax == null ? Money.ZERO : invoice.totalAmountWithTax.negate();
			// Fiscal codes are cleared on the copy; in Serbia the original jirCode is kept in
			// extraValue.
			storno.jirCode = null;
			if(AppSettings.getCountry() == Country.SERBIA){
			    storno.extraValue = invoice.jirCode;
			}
			storno.zkiCode = null;
			storno.warehouseUpdated = false;
			storno.printed = false;
			storno.canceled = true;
			storno.resolveReceipt();
			// Saving here gives the copy its rowId, which the original's canceledByInvoiceId and
			// every copied line need.
			storno.save();

			// AZURIRA OTKAZANI RACUN SA STATUSOM STORNIRANO
			invoice.canceledByInvoiceId = storno.rowId;
			invoice.canceled = true;
			// paid is set on the copy after its first save and is stored by the save that follows
			// the note.
			storno.paid = false;
			invoice.save();

			// PREUZIMA STAVKE ORIGINALNOG RACUNA I PRAVI NEGIRANE STAVKE U STORNU
			copyStornoItems(invoice, storno);

			// The note is built after copyStornoItems, so the negated lines, taxes and payments
			// are already written.
			storno.note = JournalManager.buildPrintText(storno, false);
			storno.save();

			// Stock moves only when isAlwaysEnabled is on, and inside the same transaction.
			if (AppSettings.isAlwaysEnabled()) {
				WarehouseService.updateWarehouseByOutputInvoice(storno.rowId);
			}

			// Marked successful only after every write, including the optional warehouse update.
			DbSession.markTransactionSuccessful();
			return storno.rowId;
		} finally {
			DbSession.endTransaction2();
			Log.debug("Billing", "stornoOutputInvoice end");
		}
	}

	/**
	 * Same guards as stornoOutputInvoice, but the original itself is negated and flagged canceled
	 * and unprinted; uid, date, user, journal and fiscal codes stay as they were, and its own
	 * rowId is returned.
	 */
	protected static long stornoOutputInvoice2(Invoice2 invoice) throws BillingException {
		Log.debug("Billing", "stornoOutputInvoice2 start");
		if (invoice.invoiceType != InvoiceType.INVOICE  && invoice.invoiceType != InvoiceType.VKR) {
			throw new BillingException(R.string.storno_potrebno_storno);
		}

		if (invoice.canceled) {
			// ovaj racun je vec storniran
			throw new BillingException(R.string.storno_stornirano_vec_ranije);
		}

		Entity cashRegister = CashRegister.findOpen();
		if (cashRegister == null) {
			throw new BillingException(R.string.storno_greska_pri_ispi_racuna_nepostojeca_ili_zatvorena_kasa);
		}

		if (SessionManager.getCurrentUser() == null) {
			throw new BillingException(R.string.blagajnicki_sluzbenik_nije_ulogovan_u_program);
		}

		TaxValidator validator = new TaxValidator(AppSettings.getCountry().getCode(), false);
		if (!validator.validate(SessionManager.getCurrentUser().oib)) {
			if (AppSettings.getCountry() == Country.CROATIA) {
				throw new BillingException(R.string.blagajnicki_sluzbenik_nema_porezni_broj);
			} else {
				Log.info("Billing", "Porezni broj operatera je krivi: " + SessionManager.getCurrentUser().oib);
			}
		}


		DbSession.beginTransaction2();

		try {

			// AZURIRAJ DOKUMENT
			invoice.totalAmount = invoice.totalAmount ==  null ? Money.ZERO : invoice.totalAmount.negate();
			// Totals flip sign on the original itself, so 80.00 is stored as -80.00; null totals
			// become zero.
			invoice.totalAmountFee = invoice.totalAmountFee ==  null ? Money.ZERO : invoice.totalAmountFee.negate();
			invoice.totalTax = invoice.totalTax ==  null ? Money.ZERO : invoice.totalTax.negate();
			invoice.totalAmountWithTax = invoice.totalAmountWithTax == null ? Money.ZERO : invoice.totalAmountWithTax.negate();
			invoice.warehouseUpdated = false;
			invoice.canceled = true;
			invoice.printed = false;
			invoice.save();

			// AZURIRAJ STAVKE
			negateItems(invoice);

			if (AppSettings.isAlwaysEnabled()) {
				WarehouseService.updateWarehouseByOutputInvoice(invoice.rowId);
			}

			DbSession.markTransactionSuccessful();
			return invoice.rowId;
		} finally {
			DbSession.endTransaction2();
			Log.debug("Billing", "stornoOutputInvoice2 end");
		}
	}

	/**
	 * Incoming invoices skip the cash register, user and tax-number checks; otherwise the copy is
	 * built as in stornoOutputInvoice.
	 */
	private static long stornoInputInvoice(Invoice2 invoice) throws BillingException {
		Log.debug("Billing", "stornoInputInvoice start");
		if (InvoiceType.isNotIncomming(invoice.invoiceType)) {
			throw new BillingException(R.string.storno_potrebno_storno);
		}

		if (invoice.canceled) {
			// ovaj racun je vec storniran
			throw new BillingException(R.string.storno_stornirano_vec_ranije);
		}

		DbSession.beginTransaction2();

		try {
			// PREUZIMA INFORMACIJE ORIGINALNOG RACUNA
			Invoice2 storno = new Invoice2(invoice);

			// STORNU AZURIRA INFORMACIJE (ko je, kad,...)
			storno.invoiceUid = Format.getNewUid();
			storno.userId = SessionManager.getCurrentUser().rowId;
			storno.invoiceDate = new Date();
			storno.totalAmount = invoice.totalAmount == null ? Money.ZERO : invoice.totalAmount.negate();
			storno.totalTax = invoice.totalTax ==  null ? Money.ZERO : invoice.totalTax.negate();
			storno.totalAmountWithTax =  invoice.totalAmountWithTax == null ? Money.ZERO : invoice.totalAmountWithTax.negate();
			// invoiceNum is cleared so the copy does not carry the original's number.
			storno.invoiceNum = null;
			storno.jirCode = null;
			storno.zkiCode = null;
			storno.warehouseUpdated = false;
			storno.canceled = true;
			storno.printed = false;
			storno.paid = false;
			// resolveReceipt runs after invoiceNum is cleared and before the first save.
			storno.resolveReceipt();
			storno.save();

			// AZURIRA OTKAZANI RACUN SA STATUSOM STORNIRANO
			invoice.canceledByInvoiceId = storno.rowId;
			invoice.canceled = true;
			invoice.save();

			// PREUZIMA STAVKE ORIGINALNOG RACUNA I PRAVI NEGIRANE STAVKE U STORNU
			copyStornoItems(invoice, storno);

			storno.note = JournalManager.buildPrintText(storno, false);
			storno.save();

			// Incoming copies are booked through updateWarehouseByInputInvoice.
			if (AppSettings.isAlwaysEnabled()) {
				WarehouseService.updateWarehouseByInputInvoice(storno.rowId);
			}

			DbSession.markTransactionSuccessful();
			return storno.rowId;
		} finally {
			DbSession.endTransaction2();
			Log.debug("Billing", "stornoInputInvoice end");
		}
	}

	/**
	 * In-place storno of an incoming invoice: totals and lines are negated and canceled is set,
	 * while printed is left unchanged.
	 */
	protected static long stornoIncomingInvoice2(Invoice2 invoice) throws BillingException {
		Log.debug("Billing", "stornoInputInvoice2 start");
		if (InvoiceType.isNotIncomming(invoice.invoiceType)) {
			throw new BillingException(R.string.storno_potrebno_storno);
		}

		if (invoice.canceled) {
			// ovaj racun je vec storniran
			throw new BillingException(R.string.storno_stornirano_vec_ranije);
		}
		DbSession.beginTransaction2();

		try {
			// AZURIRAJ FAKTURU
			invoice.canceled = true;
			invoice.totalTax = invoice.totalTax ==  null ? Money.ZERO : invoice.totalTax.negate();
			invoice.totalAmountWithTax = invoice.totalAmountWithTax == null ? Money.ZERO : invoice.totalAmountWithTax.negate();
			invoice.totalAmount = invoice.totalAmount == null ? Money.ZERO : invoice.totalAmount.negate();
			invoice.warehouseUpdated = false;
			invoice.save();

			// AZURIRAJ STAVKE
			negateItems(invoice);

			// Stock is rebooked from the now negated original.
			if (AppSettings.isAlwaysEnabled()) {
				WarehouseService.updateWarehouseByInputInvoice(invoice.rowId);
			}

			DbSession.markTransactionSuccessful();
			return invoice.rowId;
		} finally {
			DbSession.endTransaction2();
			Log.debug("Billing", "stornoInputInvoice2 end");
		}
	}

	/**
	 * Supplier returns are always cancelled by a negated copy, following the same steps as
	 * stornoInputInvoice.
	 */
	private static long stornoIncomingReturn(Invoice2 invoice) throws BillingException {
		Log.debug("Billing", "stornoIncomingReturn start");
		if (InvoiceType.INCOMING_RETURN != invoice.invoiceType) { // prihvata samo povrat dobavljacu
			throw new BillingException(R.string.storno_potrebno_storno);
		}

		if (invoice.canceled) {
			// ovaj racun je vec storniran
			throw new BillingException(R.string.storno_stornirano_vec_ranije);
		}
		DbSession.beginTransaction2();

		try {
			// PREUZIMA INFORMACIJE ORIGINALNOG RACUNA
			Invoice2 storno = new Invoice2(invoice);

			// STORNU AZURIRA INFORMACIJE (ko je, kad,...)
			storno.invoiceUid = Format.getNewUid();
			storno.userId = SessionManager.getCurrentUser().rowId;
			storno.invoiceDate = new Date();
			storno.totalAmount = invoice.totalAmount == null ? Money.ZERO : invoice.totalAmount.negate();
			storno.totalTax = invoice.totalTax ==  null ? Money.ZERO : invoice.totalTax.negate();
			storno.totalAmountWithTax =  invoice.totalAmountWithTax == null ? Money.ZERO : invoice.totalAmountWithTax.negate();
			storno.invoiceNum = null;
			storno.jirCode = null;
			storno.zkiCode = null;
			storno.warehouseUpdated = false;
			storno.canceled = true;
			storno.printed = false;
			storno.paid = false;
			storno.resolveReceipt();
			storno.save();

			// AZURIRA OTKAZANI RACUN SA STATUSOM STORNIRANO
			invoice.canceledByInvoiceId = storno.rowId;
			invoice.canceled = true;
			invoice.save();

			// PREUZIMA STAVKE ORIGINALNOG RACUNA I PRAVI NEGIRANE STAVKE U STORNU
			copyStornoItems(invoice, storno);

			storno.note = JournalManager.buildPrintText(storno, false);
			storno.save();

			// Unlike incoming invoices, the return copy is booked through
			// updateWarehouseByOutputInvoice.
			if (AppSettings.isAlwaysEnabled()) {
				WarehouseService.updateWarehouseByOutputInvoice(storno.rowId);
			}

			DbSession.markTransactionSuccessful();
			return storno.rowId;
		} finally {
			DbSession.endTransaction2();
			Log.debug("Billing", "stornoInputInvoice end");
		}
	}

	/**
	 * Internal documents and cash receipts are cancelled by a negated copy built as for incoming
	 * invoices, with no cash register or user checks.
	 */
	private static long stornoInternalDocument(Invoice2 invoice) throws BillingException {
		Log.debug("Billing", "stornoInternalDocument start");
		if (invoice.invoiceType != InvoiceType.INTERNAL && invoice.invoiceType != InvoiceType.CASH_RECEIPT) {
			throw new BillingException(R.string.storno_potrebno_storno);
		}

		if (invoice.canceled) {
			// ovaj racun je vec storniran
			throw new BillingException(R.string.storno_stornirano_vec_ranije);
		}

		DbSession.beginTransaction2();

		try {
			// PREUZIMA INFORMACIJE ORIGINALNOG RACUNA
			Invoice2 storno = new Invoice2(invoice);

			// STORNU AZURIRA INFORMACIJE (ko je, kad,...)
			storno.invoiceUid = Format.getNewUid();
			storno.userId = SessionManager.getCurrentUser().rowId;
			storno.invoiceDate = new Date();
			storno.totalAmount = invoice.totalAmount == null ? Money.ZERO : invoice.totalAmount.negate();
			storno.totalTax = invoice.totalTax ==  null ? Money.ZERO : invoice.totalTax.negate();
			storno.totalAmountWithTax =  invoice.totalAmountWithTax == null ? Money.ZERO : invoice.totalAmountWithTax.negate();
			storno.invoiceNum = null;
			storno.jirCode = null;
			storno.zkiCode = null;
			storno.warehouseUpdated = false;
			storno.canceled = true;
			storno.printed = false;
			storno.paid = false;
			storno.resolveReceipt();
			storno.save();

			// AZURIRA OTKAZANI RACUN SA STATUSOM STORNIRANO
			invoice.canceledByInvoiceId = storno.rowId;
			invoice.canceled = true;
			invoice.save();

			// PREUZIMA STAVKE ORIGINALNOG RACUNA I PRAVI NEGIRANE STAVKE U STORNU
			copyStornoItems(invoice, storno);

			storno.note = JournalManager.buildPrintText(storno, false);
			storno.save();

			// Here the warehouse update receives the Invoice2 object instead of a row id.
			if (AppSettings.isAlwaysEnabled()) {
				WarehouseService.updateWarehouseByInvoice(storno);
			}
			DbSession.markTransactionSuccessful();
			return storno.rowId;
		} finally {
			DbSession.endTransaction2();
			Log.debug("Billing", "stornoInternalDocument end");
		}
	}

	/**
	 * In-place variant for internal documents and cash receipts, returning the original rowId;
	 * printed is left unchanged.
	 */
	protected static long stornoInternalDocument2(Invoice2 invoice) throws BillingException {
		Log.debug("Billing", "stornoInternalDocument2 start");
		if (invoice.invoiceType != InvoiceType.INTERNAL && invoice.invoiceType != InvoiceType.CASH_RECEIPT) {
			throw new BillingException(R.string.storno_potrebno_storno);
		}

		if (invoice.canceled) {
			// ovaj racun je vec storniran
			throw new BillingException(R.string.storno_stornirano_vec_ranije);
		}

		DbSession.beginTransaction2();

		try {
			//AZURIRA DOKUMENT
			invoice.canceled = true;
			invoice.totalTax = invoice.totalTax ==  null ? Money.ZERO : invoice.totalTax.negate();
			invoice.totalAmountWithTax = invoice.totalAmountWithTax == null ? Money.ZERO : invoice.totalAmountWithTax.negate();
			invoice.totalAmount = invoice.totalAmount == null ? Money.ZERO : invoice.totalAmount.negate();
			invoice.warehouseUpdated = false;
			invoice.save();

			//AZURIRA STAVKE
			negateItems(invoice);

			// The warehouse is rebooked from the negated original object.
			if (AppSettings.isAlwaysEnabled()) {
				WarehouseService.updateWarehouseByInvoice(invoice);
			}

			DbSession.markTransactionSuccessful();
			return invoice.rowId;
		} finally {
			DbSession.endTransaction2();
			Log.debug("Billing", "stornoInternalDocument2 end");
		}
	}

	/**
	 * Kopira stavke, poreze, placanja i osiguranje originala u storno s negiranim iznosima.
	 */
	private static void copyStornoItems(Invoice2 duplicate, Invoice2 storno) {

		// Each copied line gets a new uid and the storno's id; quantity 3 becomes -3, and a null
		// quantity becomes zero.
		for (InvoiceItem orgItem : InvoiceItem.findAllByInvoiceId(duplicate.rowId)) {
			InvoiceItem pendingItem = new InvoiceItem(orgItem);
			pendingItem.uid = Format.getNewUid();
			pendingItem.invoiceId = storno.rowId;
			pendingItem.quantity = orgItem.quantity != null ? orgItem.quantity.negate() : Money.ZERO;
			pendingItem.totalPriceWithTax = orgItem.totalPriceWithTax.negate();
			pendingItem.save();
		}

		// Tax rows are copied the same way: base 100 and tax 25 become -100 and -25.
		for (InvoiceTax orgTax : InvoiceTax.listByInvoice(duplicate.rowId)) {
			InvoiceTax pendingTax = new InvoiceTax(orgTax);
			pendingTax.invoiceTaxUid = Format.getNewUid();
			pendingTax.invoiceId = storno.rowId;
			pendingTax.baseAmount = orgTax.baseAmount != null ? orgTax.baseAmount.negate() : Money.ZERO;
			pendingTax.taxAmount = orgTax.taxAmount != null ? orgTax.taxAmount.negate() : Money.ZERO;
            pendingTax.save();
		}
		ArrayList<InvoicePayment> duplicatePayments = duplicate.getPayments();
		storno.getPayments(); //ovo je samo da napuni placanja storna
		// Copies are not saved one by one: each negated payment, e.g. paid 50 with 5 returned
		// giving -50 and -5, is stamped with the current time and handed to
		// storno.updatePaymentType, and the single storno.save after the loop follows.
		for (InvoicePayment orgPayment : duplicatePayments) {
			InvoicePayment pendingPayment = new InvoicePayment(orgPayment);
			pendingPayment.invoiceId = storno.rowId;
			pendingPayment.amount = orgPayment.amount.negate();
			if (orgPayment.returnAmount != null) {
				pendingPayment.returnAmount = orgPayment.returnAmount.negate();
			}
			pendingPayment.paymentUts = new Date();
			storno.updatePaymentType(pendingPayment);
		}
		// Persists the storno after the payments were added through updatePaymentType.
		storno.save();
		// Insurance, if any, becomes a new record on the storno with the same name, policy number
		// and factor and a negated amount, a null amount giving zero.
		MoveVetInsurance duplicateInsurance = duplicate.getExtras();
		if (duplicateInsurance != null) {
			MoveVetInsurance pendingInsurance = new MoveVetInsurance(storno.rowId);
			pendingInsurance.insuranceName = duplicateInsurance.insuranceName;
			pendingInsurance.insurancePolicyNumber = duplicateInsurance.insurancePolicyNumber;
			pendingInsurance.insuranceAmount = duplicateInsurance.insuranceAmount != null ? duplicateInsurance.insuranceAmount.negate() : Money.ZERO;
			pendingInsurance.insuranceFactor = duplicateInsurance.insuranceFactor;
			pendingInsurance.save();
		}

	}

	/**
	 * Negira vrijednosti na stavkama, porezima i placanjima dokumenta.
	 */
	private static void negateItems(Invoice2 storno) {

		// Works on the document's own rows: a null quantity becomes zero, while a null
		// totalPriceWithTax stays null.
		for (InvoiceItem orgItem : InvoiceItem.findAllByInvoiceId(storno.rowId)) {
			orgItem.quantity = orgItem.quantity != null ? orgItem.quantity.negate() : Money.ZERO;
			orgItem.totalPriceWithTax = orgItem.totalPriceWithTax != null ? orgItem.totalPriceWithTax.negate() : null;
			orgItem.save();

		}

		// Tax rows flip sign in place, null amounts becoming zero.
		for (InvoiceTax orgTax : InvoiceTax.listByInvoice(storno.rowId)) {
			orgTax.baseAmount = orgTax.baseAmount != null ? orgTax.baseAmount.negate() : Money.ZERO;
			orgTax.taxAmount = orgTax.taxAmount != null ? orgTax.taxAmount.negate() : Money.ZERO;
            orgTax.save();
		}

		// Unlike copyStornoItems, payments here are negated and saved one by one.
		for (InvoicePayment orgPayment : storno.getPayments()) {
			orgPayment.amount = orgPayment.amount.negate();
			if (orgPayment.returnAmount != null) {
				orgPayment.returnAmount = orgPayment.returnAmount.negate();
			}
			orgPayment.save();
		}
	}

}
