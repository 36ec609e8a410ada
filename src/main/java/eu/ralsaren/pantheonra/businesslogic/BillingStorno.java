/*
 * Cancels (stornos) an invoice by reversing its amounts, either as a new negated copy or by
 * negating the original in place. stornoInvoice picks the routine from the invoice type and
 * AppSettings.getDefaultDocumentType(). NEW_DOCUMENT copies the header with a fresh uid, links the
 * original through canceled_by_invoice_id, and copies items, taxes, payments and vet insurance
 * with negated amounts. SAME_DOCUMENT flips the signs on the original header and its rows. Each
 * routine first checks the type and that the invoice is not already canceled, writes between
 * DbSession.begin and DbSession.success with end in finally, and updates the warehouse only when
 * AppSettings.isAlwaysEnabled().
 */
package eu.ralsaren.pantheonra.businesslogic;

import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.InvoiceTax;
import eu.ralsaren.pantheonra.entity.InvoiceVetInsurance;
import eu.ralsaren.pantheonra.entity.Journal;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.StornoType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.security.Login;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.validation.TaxValidator;

import java.util.ArrayList;
import java.util.Date;

/**
 * Holds only static routines; the only shared state is the LOG tag.
 */
public class BillingStorno {

	/**
	 * Log tag for the debug lines; some calls pass the same literal "Billing" directly.
	 */
	private final static String LOG = "Billing";

	// ----------------------------------------------------------------------------

	protected static long stornoInvoice(long invoiceId) throws BusinessError {

		// Stays null when no branch assigns it, for example an INVOICE whose storno type is
		// neither NEW_DOCUMENT nor SAME_DOCUMENT, or an invoice type not listed below; the method
		// then returns 0.
		Long returnInvoiceID = null;
		Log.debug(LOG, "stornoInvoice start " + invoiceId);
		Invoice invoice = Invoice.get(invoiceId);

		// All three totals must be non-null before dispatch; the protected *2 routines can also be
		// called directly and keep their own null-to-zero fallbacks.
		if ((invoice == null) || (invoice.total_amount == null) || (invoice.total_tax == null) || (invoice.total_amount_with_tax == null))
			throw new BusinessError(R.string.error_invoice_cancel_no_amounts);

		try {

			if (invoice.invoice_type == InvoiceType.INVOICE || invoice.invoice_type == InvoiceType.VKR) {

				// The setting is read again in each branch, so only these two values lead to a
				// storno.
				if (AppSettings.getDefaultDocumentType() == StornoType.NEW_DOCUMENT) {
					returnInvoiceID = stornoOutputInvoice(invoice);
				} else if (AppSettings.getDefaultDocumentType() == StornoType.SAME_DOCUMENT) {
					returnInvoiceID = stornoOutputInvoice2(invoice);
				}

			} else if (invoice.invoice_type == InvoiceType.INCOMING_INVOICE) {

				if (AppSettings.getDefaultDocumentType() == StornoType.NEW_DOCUMENT) {
					returnInvoiceID = stornoInputInvoice(invoice);
				} else if (AppSettings.getDefaultDocumentType() == StornoType.SAME_DOCUMENT) {
					returnInvoiceID = stornoInputInvoice2(invoice);
				}

			} else if (invoice.invoice_type == InvoiceType.INCOMING_RETURN) {

				// Incoming returns always get a separate storno document, whatever the storno
				// setting.
				returnInvoiceID = stornoIncomingReturn(invoice);

			} else if (invoice.invoice_type == InvoiceType.INTERNAL || invoice.invoice_type == InvoiceType.CASH_RECEIPT) {

				if (AppSettings.getDefaultDocumentType() == StornoType.NEW_DOCUMENT) {
					returnInvoiceID = stornoInternalDocument(invoice);
				} else if (AppSettings.getDefaultDocumentType() == StornoType.SAME_DOCUMENT) {
					returnInvoiceID = stornoInternalDocument2(invoice);
				}

			}

		} catch (RuntimeException e) {
			// Unchecked failures are reported to CrashReporter and turned into the generic cancel
			// error.
			CrashReporter.reportException(e);
			throw new BusinessError(R.string.error_invoice_cancel);
		} finally {
			// Runs on success and failure alike, so a failed storno logs "end null".
			Log.debug(LOG, "stornoInvoice end " + returnInvoiceID);
		}

		// 0 means no routine ran; otherwise the id of the storno document, or of the original when
		// it was reversed in place.
		return returnInvoiceID == null ? 0 : returnInvoiceID.longValue();
	}

	// ---------------------------------o-------------------------------------------

	private static long stornoInputInvoice(Invoice invoice) throws BusinessError {

		Log.debug(LOG, "stornoInputInvoice start");

		// The type check is delegated to isNotIncomming; the dispatcher only sends
		// INCOMING_INVOICE here.
		if (InvoiceType.isNotIncomming(invoice.invoice_type))
			throw new BusinessError(R.string.error_invoice_invalid_type);

		// Blocks a second storno of the same document.
		if (invoice.is_canceled)
			throw new BusinessError(R.string.error_invoice_already_canceled);

		// Every write below happens before DbSession.success, so an exception on any step skips
		// success and goes straight to DbSession.end in finally.
		DbSession.begin();
		try {
			// copy with new invoice_id
			Invoice stornoInvoice = new Invoice(invoice);
			// Fresh uid, current user and current time mark the copy as a new document; the other
			// header fields come from the copy constructor.
			stornoInvoice.invoice_uid = Format.getNewUid();
			stornoInvoice.user_id = Login.getCurrentUser().id;
			stornoInvoice.invoice_uts = new Date();
			// Totals are negated, e.g. 120.00 becomes -120.00, so original and storno add up to
			// zero; a null total becomes zero.
			stornoInvoice.total_amount = (invoice.total_amount != null) ? invoice.total_amount.negate() : BDecimal.ZERO;
			stornoInvoice.total_tax = (invoice.total_tax != null) ? invoice.total_tax.negate() : BDecimal.ZERO;
			stornoInvoice.total_amount_with_tax = (invoice.total_amount_with_tax != null) ? invoice.total_amount_with_tax.negate() : BDecimal.ZERO;
			// Number and fiscal codes are cleared instead of inherited before makeInvoiceNumber
			// runs.
			stornoInvoice.invoice_num = null;
			stornoInvoice.jir_code = null;
			stornoInvoice.zki_code = null;
			stornoInvoice.is_warehouse_updated = false;
			// The storno copy is itself flagged as canceled, not printed and not paid.
			stornoInvoice.is_canceled = true;
			stornoInvoice.is_printed = false;
			stornoInvoice.is_paid = false;
			stornoInvoice.makeInvoiceNumber();
			// Saved before anything else so stornoInvoice.id exists for the back-link on the
			// original and for the invoice_id of the copied rows.
			stornoInvoice.save();

			// set canceled invoice
			invoice.canceled_by_invoice_id = stornoInvoice.id;
			invoice.is_canceled = true;
			invoice.save();

			// baza daje item, pa ih treba posebno obraditi
			copyItemsTaxesPaymentsAsStorno(invoice, stornoInvoice);
			// The note is computed only after the rows are copied, which needs a second save of
			// the header.
			stornoInvoice.note = Billing.getNote(stornoInvoice, false);
			stornoInvoice.save();

			// The warehouse is adjusted from the storno document, whose item quantities are
			// negated.
			if (AppSettings.isAlwaysEnabled())
				WarehouseBLL.updateWarehouseByInputInvoice(stornoInvoice.id);

			// Reached only if every step above succeeded.
			DbSession.success();
			return stornoInvoice.id;

		} finally {
			DbSession.end();
			Log.debug(LOG, "stornoInputInvoice end");
		}
	}

	// ---------------------------------o-------------------------------------------

	private static long stornoInternalDocument(Invoice invoice) throws BusinessError {

		Log.debug(LOG, "stornoInternalDocument start");

		// Same flow as stornoInputInvoice, but accepts INTERNAL and CASH_RECEIPT and hands the
		// entity itself to the warehouse update.
		if ((invoice.invoice_type != InvoiceType.INTERNAL) && (invoice.invoice_type != InvoiceType.CASH_RECEIPT))
			throw new BusinessError(R.string.error_invoice_invalid_type);

		if (invoice.is_canceled)
			throw new BusinessError(R.string.error_invoice_already_canceled);

		DbSession.begin();
		try {
			// copy with new invoice_id
			Invoice stornoInvoice = new Invoice(invoice);
			stornoInvoice.invoice_uid = Format.getNewUid();
			stornoInvoice.user_id = Login.getCurrentUser().id;
			stornoInvoice.invoice_uts = new Date();
			stornoInvoice.total_amount = (invoice.total_amount != null) ? invoice.total_amount.negate() : BDecimal.ZERO;
			stornoInvoice.total_tax = (invoice.total_tax != null) ? invoice.total_tax.negate() : BDecimal.ZERO;
			stornoInvoice.total_amount_with_tax = (invoice.total_amount_with_tax != null) ? invoice.total_amount_with_tax.negate() : BDecimal.ZERO;
			stornoInvoice.invoice_num = null;
			stornoInvoice.jir_code = null;
			stornoInvoice.zki_code = null;
			stornoInvoice.is_warehouse_updated = false;
			stornoInvoice.is_canceled = true;
			stornoInvoice.is_printed = false;
			stornoInvoice.is_paid = false;
			stornoInvoice.makeInvoiceNumber();
			stornoInvoice.save();

			// set canceled invoice
			invoice.canceled_by_invoice_id = stornoInvoice.id;
			invoice.is_canceled = true;
			invoice.save();

			// baza daje item, pa ih treba posebno obraditi
			copyItemsTaxesPaymentsAsStorno(invoice, stornoInvoice);
			stornoInvoice.note = Billing.getNote(stornoInvoice, false);
			stornoInvoice.save();

			if (AppSettings.isAlwaysEnabled())
				WarehouseBLL.updateWarehouseByInvoice(stornoInvoice);

			DbSession.success();
			return stornoInvoice.id;

		} finally {
			DbSession.end();
			Log.debug(LOG, "stornoInternalDocument end");
		}
	}

	// ---------------------------------o-------------------------------------------

	private static long stornoOutputInvoice(Invoice invoice) throws BusinessError {

		Log.debug(LOG, "stornoOutputInvoice start");

		if ((invoice.invoice_type != InvoiceType.INVOICE) && (invoice.invoice_type != InvoiceType.VKR))
			throw new BusinessError(R.string.error_invoice_invalid_type);

		if (invoice.is_canceled)
			throw new BusinessError(R.string.error_invoice_already_canceled);

		// An open journal is required; the storno copy is booked into it, not into the original's
		// journal.
		Journal journal = Journal.getOpenJournal();
		if (journal == null)
			throw new BusinessError(R.string.error_invoice_cancel_no_journal);

		// Checked before the tax number validation below, which reads the user's oib.
		if (Login.getCurrentUser() == null)
			throw new BusinessError(R.string.error_invoice_missing_user);

		// An invalid operator oib blocks the storno only when the country is CROATIA; elsewhere it
		// is only logged.
		TaxValidator taxValidator = new TaxValidator(AppSettings.getCountry().getCode(), true);
		if (!taxValidator.validate(Login.getCurrentUser().oib)) {
			if (AppSettings.getCountry() == Country.CROATIA)
				throw new BusinessError(R.string.error_invoice_invalid_user_oib);
			else
				Log.info("Billing", "Porezni broj operatera je krivi: " + Login.getCurrentUser().oib);
		}

		DbSession.begin();
		try {
			// copy with new invoice_id
			Invoice stornoInvoice = new Invoice(invoice);
			stornoInvoice.invoice_uid = Format.getNewUid();
			stornoInvoice.journal_id = journal.id;
			stornoInvoice.user_id = Login.getCurrentUser().id;
			stornoInvoice.invoice_uts = new Date();
			stornoInvoice.total_amount = (invoice.total_amount == null) ? BDecimal.ZERO : invoice.total_amount.negate();
			// Unlike the input and internal paths, the fee total is also negated here.
			stornoInvoice.total_amount_fee = (invoice.total_amount_fee == null) ? BDecimal.ZERO : invoice.total_amount_fee.negate();
			stornoInvoice.total_tax = (invoice.total_tax == null) ? BDecimal.ZERO : invoice.total_tax.negate();
			stornoInvoice.total_amount_with_tax = (invoice.total_amount_with_tax == null) ? BDecimal.ZERO : invoice.total_amount_with_tax.negate();
			stornoInvoice.jir_code = null;
			// For SERBIA the storno keeps the original's jir_code in canceled_invoice_jir_code
			// before its own jir_code is left null.
			if (AppSettings.getCountry() == Country.SERBIA) {
				stornoInvoice.canceled_invoice_jir_code = invoice.jir_code;
			}
			stornoInvoice.zki_code = null;
			stornoInvoice.is_warehouse_updated = false;
			stornoInvoice.is_printed = false;
			stornoInvoice.is_canceled = true;
			stornoInvoice.makeInvoiceNumber();
			stornoInvoice.save();

			// set canceled invoice
			invoice.canceled_by_invoice_id = stornoInvoice.id;
			invoice.is_canceled = true;
			stornoInvoice.is_paid = false;
			invoice.save();

			// baza daje item, pa ih treba posebno obraditi
			copyItemsTaxesPaymentsAsStorno(invoice, stornoInvoice);
			stornoInvoice.note = Billing.getNote(stornoInvoice, false);
			stornoInvoice.save();

			if (AppSettings.isAlwaysEnabled())
				WarehouseBLL.updateWarehouseByOutputInvoice(stornoInvoice.id);

			DbSession.success();
			return stornoInvoice.id;

		} finally {
			DbSession.end();
			Log.debug(LOG, "stornoOutputInvoice end");
		}
	}

	// ---------------------------------o-------------------------------------------

	private static void copyItemsTaxesPaymentsAsStorno(Invoice invoice, Invoice stornoInvoice) {

		// items
		ArrayList<InvoiceItem> invoiceItems = InvoiceItem.queryInvoiceItemsForInvoice(invoice.id);
		// Each item is copied with a new uid and attached to the storno, with quantity and total
		// negated, e.g. quantity 2 and total 30.00 become -2 and -30.00; a null quantity becomes
		// zero.
		for (InvoiceItem ii : invoiceItems) {

			// insert invoice items
			InvoiceItem stornoInvoiceItem = new InvoiceItem(ii);
			stornoInvoiceItem.invoice_item_uid = Format.getNewUid();
			stornoInvoiceItem.invoice_id = stornoInvoice.id;
			stornoInvoiceItem.quantity = (ii.quantity != null) ? ii.quantity.negate() : BDecimal.ZERO;
			stornoInvoiceItem.total_price_with_tax = ii.total_price_with_tax.negate();
			stornoInvoiceItem.save();

		}

		// taxes
		ArrayList<InvoiceTax> invoiceTaxes = InvoiceTax.queryInvoiceTaxesForInvoice(invoice.id);
		// Tax rows are negated the same way, e.g. base 100.00 and tax 25.00 become -100.00 and
		// -25.00; null amounts become zero.
		for (InvoiceTax it : invoiceTaxes) {

			// insert invoice taxes
			InvoiceTax stornoInvoiceTax = new InvoiceTax(it);
			stornoInvoiceTax.invoice_tax_uid = Format.getNewUid();
			stornoInvoiceTax.invoice_id = stornoInvoice.id;
			stornoInvoiceTax.base_amount = (it.base_amount != null) ? it.base_amount.negate() : BDecimal.ZERO;
			stornoInvoiceTax.tax_amount = (it.tax_amount != null) ? it.tax_amount.negate() : BDecimal.ZERO;
			stornoInvoiceTax.save();
		}

		// payments
		ArrayList<InvoicePaymentType> paymentTypes = invoice.getPaymentTypes();
		stornoInvoice.getPaymentTypes();
		// Payment copies are not saved one by one but added to stornoInvoice, and the header save
		// follows the loop; return_amount is negated only when present.
		for (InvoicePaymentType ipt : paymentTypes) {

			InvoicePaymentType stornoIpt = new InvoicePaymentType(ipt);

			stornoIpt.invoice_id = stornoInvoice.id;
			stornoIpt.amount = ipt.amount.negate();
			if (ipt.return_amount != null)
				stornoIpt.return_amount = ipt.return_amount.negate();
			stornoIpt.invoice_payment_type_uts = new Date();
			stornoInvoice.addInvoicePaymentType(stornoIpt);

		}
		stornoInvoice.save();

		// insurances
		InvoiceVetInsurance vetInsurances = invoice.getInvoiceVetInsurance();
		// At most one insurance record is copied: name, policy number and factor are kept, the
		// amount is negated, and a null amount becomes zero.
		if (vetInsurances != null) {

			InvoiceVetInsurance stornoVetInsurance = new InvoiceVetInsurance(stornoInvoice.id);

			stornoVetInsurance.insurance_name = vetInsurances.insurance_name;
			stornoVetInsurance.insurance_policy_number = vetInsurances.insurance_policy_number;
			stornoVetInsurance.insurance_amount = (vetInsurances.insurance_amount != null) ? vetInsurances.insurance_amount.negate() : BDecimal.ZERO;
			stornoVetInsurance.insurance_factor = vetInsurances.insurance_factor;

			stornoVetInsurance.save();
		}
	}

	// ----------------------------------o------------------------------------------

	protected static long stornoInputInvoice2(Invoice invoice) throws BusinessError {

		Log.debug(LOG, "stornoInputInvoice2 start");

		if (InvoiceType.isNotIncomming(invoice.invoice_type))
			throw new BusinessError(R.string.error_invoice_invalid_type);

		if (invoice.is_canceled)
			throw new BusinessError(R.string.error_invoice_already_canceled);

		DbSession.begin();
		try {

			// In-place storno: the original row itself becomes the storno, with the same id and
			// number and no back-link, and its totals are negated.
			invoice.is_canceled = true;
			invoice.total_tax = (invoice.total_tax != null) ? invoice.total_tax.negate() : BDecimal.ZERO;
			invoice.total_amount_with_tax = (invoice.total_amount_with_tax != null) ? invoice.total_amount_with_tax.negate() : BDecimal.ZERO;
			invoice.total_amount = (invoice.total_amount != null) ? invoice.total_amount.negate() : BDecimal.ZERO;
			invoice.is_warehouse_updated = false;

			invoice.save();

			// Runs after the header is saved, so the item, tax and payment rows are flipped in the
			// same session.
			makeItemsAndTaxesAsStorno(invoice);

			if (AppSettings.isAlwaysEnabled())
				WarehouseBLL.updateWarehouseByInputInvoice(invoice.id);

			DbSession.success();
			return invoice.id;

		} finally {
			DbSession.end();
			Log.debug(LOG, "stornoInputInvoice2 end");
		}
	}

	// ---------------------------------o-------------------------------------------

	protected static long stornoInternalDocument2(Invoice invoice) throws BusinessError {

		Log.debug(LOG, "stornoInternalDocument2 start");

		// Same in-place flow as stornoInputInvoice2, for INTERNAL and CASH_RECEIPT documents.
		if ((invoice.invoice_type != InvoiceType.INTERNAL) && (invoice.invoice_type != InvoiceType.CASH_RECEIPT))
			throw new BusinessError(R.string.error_invoice_invalid_type);

		if (invoice.is_canceled)
			throw new BusinessError(R.string.error_invoice_already_canceled);

		DbSession.begin();
		try {

			// menja status starog dokumenta
			invoice.is_canceled = true;
			invoice.total_tax = (invoice.total_tax != null) ? invoice.total_tax.negate() : BDecimal.ZERO;
			invoice.total_amount_with_tax = (invoice.total_amount_with_tax != null) ? invoice.total_amount_with_tax.negate() : BDecimal.ZERO;
			invoice.total_amount = (invoice.total_amount != null) ? invoice.total_amount.negate() : BDecimal.ZERO;
			invoice.is_warehouse_updated = false;
			invoice.save();

			// stavke i porezi u suprotnom smeru
			makeItemsAndTaxesAsStorno(invoice);

			if (AppSettings.isAlwaysEnabled())
				WarehouseBLL.updateWarehouseByInvoice(invoice);

			DbSession.success();
			return invoice.id;

		} finally {
			DbSession.end();
			Log.debug(LOG, "stornoInternalDocument2 end");
		}
	}

	/**
	 * Negates every item, tax and payment row of the invoice and saves each row directly. A null
	 * quantity or tax amount becomes zero, while a null total_price_with_tax stays null. Calling
	 * it twice on the same invoice restores the original signs.
	 */
	private static void makeItemsAndTaxesAsStorno(Invoice invoice) {

		ArrayList<InvoiceItem> invoiceItems = InvoiceItem.queryInvoiceItemsForInvoice(invoice.id);
		for (InvoiceItem ii : invoiceItems) {
			ii.quantity = (ii.quantity != null) ? ii.quantity.negate() : BDecimal.ZERO;
			ii.total_price_with_tax = (ii.total_price_with_tax != null) ? ii.total_price_with_tax.negate() : null;
			ii.save();
		}

		// taxes
		ArrayList<InvoiceTax> invoiceTaxes = InvoiceTax.queryInvoiceTaxesForInvoice(invoice.id);
		for (InvoiceTax it : invoiceTaxes) {
			it.base_amount = (it.base_amount != null) ? it.base_amount.negate() : BDecimal.ZERO;
			it.tax_amount = (it.tax_amount != null) ? it.tax_amount.negate() : BDecimal.ZERO;
			it.save();
		}

		// payments
		ArrayList<InvoicePaymentType> paymentTypes = invoice.getPaymentTypes();
		// Unlike the copy path, each payment row is saved on its own here.
		for (InvoicePaymentType ipt : paymentTypes) {

			ipt.amount = ipt.amount.negate();
			if (ipt.return_amount != null)
				ipt.return_amount = ipt.return_amount.negate();
			ipt.save();
		}

	}

	// ---------------------------------o-------------------------------------------

	protected static long stornoOutputInvoice2(Invoice invoice) throws BusinessError {

		Log.debug(LOG, "stornoOutputInvoice2 start");

		if ((invoice.invoice_type != InvoiceType.INVOICE) && (invoice.invoice_type != InvoiceType.VKR))
			throw new BusinessError(R.string.error_invoice_invalid_type);

		if (invoice.is_canceled)
			throw new BusinessError(R.string.error_invoice_already_canceled);

		// An open journal and a valid operator are required, as in stornoOutputInvoice, although
		// the in-place storno keeps its own journal_id.
		Journal journal = Journal.getOpenJournal();
		if (journal == null)
			throw new BusinessError(R.string.error_invoice_cancel_no_journal);

		if (Login.getCurrentUser() == null)
			throw new BusinessError(R.string.error_invoice_missing_user);

		TaxValidator taxValidator = new TaxValidator(AppSettings.getCountry().getCode(), true);
		if (!taxValidator.validate(Login.getCurrentUser().oib)) {
			if (AppSettings.getCountry() == Country.CROATIA)
				throw new BusinessError(R.string.error_invoice_invalid_user_oib);
			else
				Log.info("Billing", "Porezni broj operatera je krivi: " + Login.getCurrentUser().oib);
		}

		DbSession.begin();
		try {
			// Header totals, fee total included, are negated in place; is_printed is reset so the
			// reversed document counts as not printed.
			invoice.total_amount = (invoice.total_amount == null) ? BDecimal.ZERO : invoice.total_amount.negate();
			invoice.total_amount_fee = (invoice.total_amount_fee == null) ? BDecimal.ZERO : invoice.total_amount_fee.negate();
			invoice.total_tax = (invoice.total_tax == null) ? BDecimal.ZERO : invoice.total_tax.negate();
			invoice.total_amount_with_tax = (invoice.total_amount_with_tax == null) ? BDecimal.ZERO : invoice.total_amount_with_tax.negate();
			invoice.is_warehouse_updated = false;
			invoice.is_canceled = true;
			invoice.is_printed = false;
			invoice.save();

			makeItemsAndTaxesAsStorno(invoice);

			if (AppSettings.isAlwaysEnabled())
				WarehouseBLL.updateWarehouseByOutputInvoice(invoice.id);

			DbSession.success();
			return invoice.id;

		} finally {
			DbSession.end();
			Log.debug(LOG, "stornoOutputInvoice2 end");
		}
	}

	// ---------------------------------o-------------------------------------------

	protected static void stornoInputInvoicePartial(long invoiceId) {
		Log.debug(LOG, "stornoInputInvoicePartial start");

		Log.debug("Billing", "stornoInputInvoicePartial end");
	}

	// ---------------------------------o-------------------------------------------

	private static long stornoIncomingReturn(Invoice invoice) throws BusinessError {

		Log.debug(LOG, "stornoIncomingReturn start");

		// Only an exact INCOMING_RETURN is accepted here.
		if (InvoiceType.INCOMING_RETURN != invoice.invoice_type)
			throw new BusinessError(R.string.error_invoice_invalid_type);

		if (invoice.is_canceled)
			throw new BusinessError(R.string.error_invoice_already_canceled);

		DbSession.begin();
		try {
			// copy with new invoice_id
			Invoice stornoInvoice = new Invoice(invoice);
			stornoInvoice.invoice_uid = Format.getNewUid();
			stornoInvoice.user_id = Login.getCurrentUser().id;
			stornoInvoice.invoice_uts = new Date();
			stornoInvoice.total_amount = (invoice.total_amount != null) ? invoice.total_amount.negate() : BDecimal.ZERO;
			stornoInvoice.total_tax = (invoice.total_tax != null) ? invoice.total_tax.negate() : BDecimal.ZERO;
			stornoInvoice.total_amount_with_tax = (invoice.total_amount_with_tax != null) ? invoice.total_amount_with_tax.negate() : BDecimal.ZERO;
			stornoInvoice.invoice_num = null;
			stornoInvoice.jir_code = null;
			stornoInvoice.zki_code = null;
			stornoInvoice.is_warehouse_updated = false;
			stornoInvoice.is_canceled = true;
			stornoInvoice.is_printed = false;
			stornoInvoice.is_paid = false;
			stornoInvoice.makeInvoiceNumber();
			stornoInvoice.save();

			// set canceled invoice
			invoice.canceled_by_invoice_id = stornoInvoice.id;
			invoice.is_canceled = true;
			invoice.save();

			// baza daje item, pa ih treba posebno obraditi
			copyItemsTaxesPaymentsAsStorno(invoice, stornoInvoice);
			stornoInvoice.note = Billing.getNote(stornoInvoice, false);
			stornoInvoice.save();

			if (AppSettings.isAlwaysEnabled())
				WarehouseBLL.updateWarehouseByOutputInvoice(stornoInvoice.id);

			DbSession.success();
			return stornoInvoice.id;

		} finally {
			DbSession.end();
			Log.debug(LOG, "stornoInputInvoice end");
		}
	}
}
