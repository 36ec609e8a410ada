/*
 * Builds the printed receipt text for one fiscalized invoice of type INVOICE, VKR or TRAINING. It
 * combines the invoice entity, app settings, and the request and response JSON stored in the
 * invoice's last fiskal log. The constructors load and check the invoice, then run the queries of
 * the item and tax subreports, so their items and totals are filled before any layout method reads
 * them. prepareFor32, prepareFor42 and prepareFor80 each decode the last log and write the same
 * section sequence into a ReportBuilder: header, fiscal identity rows, buyer and reference rows,
 * items, payments, tax section, fiscal counters, barcode and fiscal banner. printReport puts the
 * finished text in the shared preview buffer and then sends it to the printer. Building a layout
 * also marks the invoice as successfully printed when a company Mb is configured.
 */
package eu.ralsaren.pantheonra.report;

import app.enums.R1R2Option;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.entity.FiskalLog;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceCopy;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.InvoiceVetInsurance;
import eu.ralsaren.pantheonra.entity.MoveSubject;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.PrintText;
import eu.ralsaren.pantheonra.entity.User;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.print.Drawer;
import eu.ralsaren.pantheonra.print.PrintController;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Receipt report for a single invoice. The invoice is fixed at construction and is only read
 * afterwards, except for the printed flag that each layout may set. The 32 and 42 layouts take
 * every width from rb.getWidth(). The 80 layout uses some fixed widths and its own banner call.
 */
public class ReportCompleteInvoiceRS extends BaseReport implements IReportPrintable {

	/**
	 * Item subreport, filled by reportQuery in the constructor. prepareForGUI reads its items,
	 * each layout prints it with prepareForPrint, and its totalAmountWithTax is the base for the
	 * change row.
	 */
	private ReportInvoiceItemRS reportInvoiceItem;
	/**
	 * Tax subreport, filled by reportQuery in the constructor. totalIznosSaPorezom supplies the
	 * printed purchase total, and totalIznosPoreza together with items decides whether the tax
	 * section is printed.
	 */
	private ReportTaxItemRS reportTaxItem;
	/**
	 * Loaded once by Invoice.get in the constructor. Every layout, getFilename and the
	 * payment-type checks read this single instance.
	 */
	private final Invoice invoice;
	/**
	 * Only the two-argument constructor sets this flag. When true, the layouts print the
	 * not-fiscal banners, print reference rows for the invoice's own jir_code, and print buyer and
	 * cost-center rows under the copy rules.
	 */
	private boolean isCopy = false;

	/**
	 * Log tag that printAdditionalTexts uses when a PrintText entry cannot be evaluated.
	 */
	private static final String LOG = "ReportCompleteInvoice";

	/**
	 * Builds an original (non-copy) receipt. An invoice type other than INVOICE, VKR or TRAINING
	 * throws error_invoice_invalid_type. A non-null invoice_language that differs from
	 * Locale.getDefault().getLanguage() throws error_invoice_wrong_language, passing the invoice's
	 * language as argument; for example, an invoice stored as "sr" on a device set to "en" is
	 * rejected. A null language is accepted.
	 */
	public ReportCompleteInvoiceRS(Long invoiceId) throws BusinessError {
		invoice = Invoice.get(invoiceId);

		if (invoice.invoice_type != InvoiceType.INVOICE && invoice.invoice_type != InvoiceType.VKR && invoice.invoice_type != InvoiceType.TRAINING)
			throw new BusinessError(R.string.error_invoice_invalid_type);

		if (invoice.invoice_language != null && !invoice.invoice_language.equals(Locale.getDefault().getLanguage()))
			throw new BusinessError(R.string.error_invoice_wrong_language, invoice.invoice_language);

		// The one-argument item report is used here, so the item subreport gets no copy flag from
		// this constructor.
		reportInvoiceItem = new ReportInvoiceItemRS(invoiceId);
		reportTaxItem = new ReportTaxItemRS();
		// Both queries must run before any prepareFor method or prepareForGUI, because those read
		// the items and totals these calls fill.
		reportInvoiceItem.reportQuery(invoiceId);
		reportTaxItem.reportQuery(invoiceId);
	}

	/**
	 * Same type and language checks as the one-argument constructor. isCopy is assigned first and
	 * is also passed to the item subreport, so the items section can follow the same copy setting.
	 */
	public ReportCompleteInvoiceRS(Long invoiceId, boolean isCopy) throws BusinessError {
		this.isCopy = isCopy;
		invoice = Invoice.get(invoiceId);

		if (invoice.invoice_type != InvoiceType.INVOICE && invoice.invoice_type != InvoiceType.VKR && invoice.invoice_type != InvoiceType.TRAINING)
			throw new BusinessError(R.string.error_invoice_invalid_type);

		if (invoice.invoice_language != null && !invoice.invoice_language.equals(Locale.getDefault().getLanguage()))
			throw new BusinessError(R.string.error_invoice_wrong_language, invoice.invoice_language);

		reportInvoiceItem = new ReportInvoiceItemRS(invoiceId, isCopy);
		reportTaxItem = new ReportTaxItemRS();
		reportInvoiceItem.reportQuery(invoiceId);
		reportTaxItem.reportQuery(invoiceId);
	}

	/**
	 * The 32-column layout is produced by printInvoice32.
	 */
	@Override
	public void prepareFor32(ReportBuilder rb) throws BusinessError {
		printInvoice32(rb);
	}

	/**
	 * The 42-column layout is produced by printInvoice42.
	 */
	@Override
	public void prepareFor42(ReportBuilder rb) throws BusinessError {
		printInvoice42(rb);
	}

	/**
	 * Writes the whole receipt into rb from top to bottom, so the order of the calls below is the
	 * order on paper. It may throw BusinessError if the log JSON cannot be parsed, or after the
	 * items section if the invoice has no payment types; in that case rb already holds the lines
	 * added up to that point.
	 */
	private void printInvoice42(ReportBuilder rb) throws BusinessError {
		final String header = AppSettings.getPrinterBillHeader();
		final String footer;

		// Only the last row of the list is used. At least one log row must exist for the invoice:
		// with an empty list, get(-1) throws IndexOutOfBoundsException instead of a BusinessError.
		ArrayList<FiskalLog> fiskalLogs = FiskalLog.queryByInvoiceId(invoice.id);
		FiskalLog lastLog = fiskalLogs.get(fiskalLogs.size() - 1);
		eu.ralsaren.fiscalization.rs.Invoice.InvoiceResult invoiceResponse;
		InvoiceRequestRS invoiceRequest;
		Gson gson = new Gson();
		// The request JSON carries dateAndTimeOfIssue as text in the pattern
		// yyyy-MM-dd'T'HH:mm:ss, with no zone and no fraction, so the request needs this
		// configured Gson. The response is parsed with default Gson settings.
		Gson gsonRequest = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

		// Only JsonSyntaxException is turned into error_cloud_json_decode. Other Gson exceptions
		// pass through unchanged.
		try {
			invoiceResponse = gson.fromJson(lastLog.response, eu.ralsaren.fiscalization.rs.Invoice.InvoiceResult.class);
			invoiceRequest = gsonRequest.fromJson(lastLog.request, InvoiceRequestRS.class);
		} catch (JsonSyntaxException e) {
			throw new BusinessError(R.string.error_cloud_json_decode, e);
		}

		String row = "";

		// Read once here and tested twice further down: for the insurance totals block and for the
		// policy rows.
		InvoiceVetInsurance vetInsurance = invoice.getInvoiceVetInsurance();

		// The configured bill header is printed centered and trimmed, followed by a blank line. An
		// empty or null header adds nothing.
		if (!Format.isEmpty(header)) {
			rb.addTextCenterTrimmed(header, ' ');
			rb.addText("");
		}

		// Loaded only when a company unit id is configured. Further down it is only used to add a
		// blank line when its town is non-empty.
		CompanyUnit cu = (AppSettings.getCompanyUnitId() == null ? null : CompanyUnit.get(AppSettings.getCompanyUnitId()));

		//print message that it is not a fiscal invoice if printing copy, or it is training
		if (isCopy || invoice.invoice_type == InvoiceType.TRAINING)
			rb.addTextInsideDoubleLine(rb.getString(R.string.label_not_fiscal));
			//original invoice is a valid fiscal invoice
		else if (invoice.invoice_type == InvoiceType.INVOICE)
			rb.addTextInsideDoubleLine(rb.getString(R.string.label_fiscal_header_rs));

		// Each label/value row is built the same way: the label, then the value in a field of
		// rb.getWidth() minus the label length. For example, width 42 and a 4-character label give
		// the value 38 columns.
		String label = rb.getString(R.string.label_tin);
		row = ReportBuilder.padLeft(label, 1);
		// tin, businessName, locationName, address and district come from the fiscal service's
		// response, not from the local company settings.
		row += ReportBuilder.padLeft(invoiceResponse.tin, rb.getWidth() - label.length());
		rb.addText(row);

		row = "";
		label = rb.getString(R.string.label_company);
		row = ReportBuilder.padLeft(label, 1);
		row += ReportBuilder.padLeft(invoiceResponse.businessName, rb.getWidth() - label.length());
		rb.addText(row);

		row = "";
		label = rb.getString(R.string.label_store);
		row = ReportBuilder.padLeft(label, 1);
		row += ReportBuilder.padLeft(invoiceResponse.locationName, rb.getWidth() - label.length());
		rb.addText(row);

		row = "";
		label = rb.getString(R.string.label_address);
		row = ReportBuilder.padLeft(label, 1);
		row += ReportBuilder.padLeft(invoiceResponse.address, rb.getWidth() - label.length());
		rb.addText(row);

		row = "";
		label = rb.getString(R.string.label_district);
		row = ReportBuilder.padLeft(label, 1);
		row += ReportBuilder.padLeft(invoiceResponse.district, rb.getWidth() - label.length());
		rb.addText(row);

		row = "";
		label = rb.getString(R.string.label_for_cashier_tin);
		row = ReportBuilder.padLeft(label, 1);
		// The cashier shown is the value that was sent in the fiscal request, not the name of the
		// invoice's user.
		row += ReportBuilder.padLeft(invoiceRequest.cashier, rb.getWidth() - label.length());
		rb.addText(row);

		//if original invoice is cancelled
		//print buyer id
		if (invoice.is_canceled && !isCopy && invoice.partner_id != null) {
			Partner partnerOriginal = Partner.get(invoice.partner_id);
			if (partnerOriginal.oib != null) {
				label = rb.getString(R.string.label_buyer_id);
				row = "";
				row = ReportBuilder.padLeft(label, 1);
				row += ReportBuilder.padLeft(partnerOriginal.oib, rb.getWidth() - label.length());
				rb.addText(row);
			}
		}

		//if it is copy and original invoice is not cancelled
		//print buyer id
		if (!invoice.is_canceled && isCopy && invoice.partner_id != null) {
			Partner partnerCopy = Partner.get(invoice.partner_id);
			if (partnerCopy.oib != null) {
				label = rb.getString(R.string.label_buyer_id);
				row = "";
				row = ReportBuilder.padLeft(label, 1);
				row += ReportBuilder.padLeft(partnerCopy.oib, rb.getWidth() - label.length());
				rb.addText(row);
			}
		}

		//if copying invoice
		//print buyer cost center ID
		if (isCopy && invoiceRequest.buyerCostCenterId != null) {
			label = rb.getString(R.string.label_buyer_cost_center);
			row = "";
			row = ReportBuilder.padLeft(label, 1);
			row += ReportBuilder.padLeft(invoiceRequest.buyerCostCenterId, rb.getWidth() - label.length());
			rb.addText(row);
		}

		if (invoice.is_canceled && invoiceRequest.buyerCostCenterId != null) {
			label = rb.getString(R.string.label_buyer_cost_center);
			row = "";
			row = ReportBuilder.padLeft(label, 1);
			row += ReportBuilder.padLeft(invoiceRequest.buyerCostCenterId, rb.getWidth() - label.length());
			rb.addText(row);
		}

		// invoice_ref is the local receipt number. getFilename builds the file name from the same
		// field.
		label = rb.getString(R.string.pos_number);
		row = ReportBuilder.padLeft(label, 1);
		row += ReportBuilder.padLeft(invoice.invoice_ref, rb.getWidth() - label.length());
		rb.addText(row);

		// Date.toLocaleString formats the issue time in the device's default locale and time zone,
		// so the same log can print differently on devices with different settings.
		label = rb.getString(R.string.label_pos_time);
		row = ReportBuilder.padLeft(label, 1);
		row += ReportBuilder.padLeft(invoiceRequest.dateAndTimeOfIssue.toLocaleString(), rb.getWidth() - label.length());
		rb.addText(row);

		//if original invoice is cancelled
		if (!isCopy && invoice.is_canceled) {
			row = "";
			label = rb.getString(R.string.label_ref_no);
			row = ReportBuilder.padLeft(label, 1);
			row += ReportBuilder.padLeft(invoice.canceled_invoice_jir_code, rb.getWidth() - label.length());
			rb.addText(row);

			row = "";
			label = rb.getString(R.string.label_ref_dt);
			row = ReportBuilder.padLeft(label, 1);
			row += ReportBuilder.padLeft(invoice.invoice_uts.toLocaleString(), rb.getWidth() - label.length());
			rb.addText(row);
		}

		//if it is copy and original invoice is cancelled
		//print reference number
		if (isCopy && invoice.is_canceled) {
			row = "";
			label = rb.getString(R.string.label_ref_no);
			row = ReportBuilder.padLeft(label, 1);
			//print the canceled invoice code if present, otherwise the invoice's own code
			if (invoice.canceled_invoice_jir_code != null)
				row += ReportBuilder.padLeft(invoice.canceled_invoice_jir_code, rb.getWidth() - label.length());
			else
				row += ReportBuilder.padLeft(invoice.jir_code, rb.getWidth() - label.length());
			rb.addText(row);


			row = "";
			label = rb.getString(R.string.label_ref_dt);
			row = ReportBuilder.padLeft(label, 1);
			row += ReportBuilder.padLeft(invoice.invoice_uts.toLocaleString(), rb.getWidth() - label.length());
			rb.addText(row);
		}

		// A copy of a regular invoice references its own jir_code and invoice_uts.
		if (isCopy && !invoice.is_canceled) {
			row = "";
			label = rb.getString(R.string.label_ref_no);
			row = ReportBuilder.padLeft(label, 1);
			row += ReportBuilder.padLeft(invoice.jir_code, rb.getWidth() - label.length());
			rb.addText(row);


			row = "";
			label = rb.getString(R.string.label_ref_dt);
			row = ReportBuilder.padLeft(label, 1);
			row += ReportBuilder.padLeft(invoice.invoice_uts.toLocaleString(), rb.getWidth() - label.length());
			rb.addText(row);
		}

		// isTransaction returns true when any payment uses PaymentMethod.ACCOUNT. Only then is the
		// company bank account added, and only if it is non-empty.
		if (isTransaction()) {
			if (!TextUtils.isEmpty(AppSettings.getCompanyBankAccount())) {
				rb.addText(rb.getString(R.string.report_bank_account_abbreviation) + ": " + AppSettings.getCompanyBankAccount());
			}
		}

		// Building the layout itself changes the invoice's state. The flag is set here, before
		// printReport sends anything to the printer, and only when a company Mb value is
		// configured.
		if (AppSettings.getCompanyMb() != null) {
			invoice.setSuccessfullyPrinted();
		}

		// The copy title banner depends on the stored printed-copy record, not on isCopy. It needs
		// anCopyNumber > 0 and the Slovenia-or-Montenegro setting.
		InvoiceCopy invoiceCopy = invoice.getPrintedCopy();
		if (invoiceCopy != null && AppSettings.isSloveniaOrMontenegro() && invoiceCopy.anCopyNumber > 0) {
			rb.addTextCenter(" " + rb.getString(R.string.report_copy_title) + " ", '*');
			rb.addText("");
		}

		// Delivery and payment dates are printed only for invoices that have a buyer subject and
		// an ACCOUNT payment. Each date is printed only if it is set.
		if (hasSubject(invoice) && isTransaction()) {
			if (invoice.delivery_uts != null) {
				rb.addText(rb.getString(R.string.report_delivery_date) + Format.localDate(invoice.delivery_uts));
			}
			if (invoice.payment_uts != null) {
				rb.addText(rb.getString(R.string.report_payment_date) + Format.localDate(invoice.payment_uts));
			}
		}

		if (cu != null) {
			if (!TextUtils.isEmpty(cu.town)) {
				rb.addText("");
			}
		}

		// The user must exist for invoice.user_id. posText is built only to size the cols splitter
		// below.
		User user = User.get(invoice.user_id);
		String userName = user.getUserName();
		AppSettings.getPosDevice();
		String posText = rb.getString(R.string.report_operator) + ":" + userName;
		// cols splits a row at rb.getWidth() minus the operator text length. For example, width 42
		// with an 18-character posText leaves 24 columns for the first column.
		Columns cols = new Columns(rb, 0, rb.getWidth() - posText.length());
		cols.setAlignements(0, 1);

		// hasSubject is true when a partner is linked or a stored subject exists. If the stored
		// subject is null, partner_id must therefore be non-null, so the Partner.get fallback
		// below always has an id.
		if (hasSubject(invoice)) {
			rb.addText("");

			// A stored subject takes precedence over partner data. MoveSubject.from builds one
			// from the invoice and its partner only when none is stored.
			MoveSubject subject = invoice.getInvoiceSubject();
			if (subject == null) {
				subject = MoveSubject.from(invoice, Partner.get(invoice.partner_id));
			}

			// Selects the buyer heading. Outside Montenegro, R1 gives report_invoice_r1, R2 gives
			// report_invoice_r2, and any other value gives report_partner2. Montenegro always gets
			// report_partner2.
			if (AppSettings.getCountry() != Country.MONTENEGRO) {
				if (AppSettings.getCompanyR1r2() == R1R2Option.R1) {
					rb.addText(rb.getString(R.string.report_invoice_r1));
				} else if (AppSettings.getCompanyR1r2() == R1R2Option.R2) {
					rb.addText(rb.getString(R.string.report_invoice_r2));
				} else {
					rb.addText(rb.getString(R.string.report_partner2));
				}
			} else {
				rb.addText(rb.getString(R.string.report_partner2));
			}

			if (subject.name != null) rb.addWrappedText(subject.name);

			// The tax id line appears only for subjects that have no linked partner, that is, for
			// a stored subject on an invoice with a null partner_id.
			if (subject.vat_number != null) {
				if (invoice.partner_id == null) {
					rb.addText(rb.getString(R.string.report_tax_id2) + " " + subject.vat_number);
				} else {
					Partner.get(invoice.partner_id);
				}
			}

			// A multi-line address is split on newlines, and each part is wrapped separately, so
			// line breaks stored in the address are kept on paper.
			if (subject.address != null) {
				String[] addresses = subject.address.split("\n");
				for (String address : addresses) {
					rb.addWrappedText(address);
				}
			}

			// With an ACCOUNT payment, the subject's transaction reference is appended. A null
			// reference prints as the text "null".
			if (isTransaction()) {
				rb.addText(rb.getString(R.string.report_transaction_id) + subject.transaction_reference_number);
			}
		}

		// The items section goes here, between the buyer block and the totals. It uses the data
		// loaded by the constructor's query.
		reportInvoiceItem.prepareForPrint(rb);

		// This check runs after the items are already written into rb. An invoice with no payment
		// types therefore fails after a partial receipt has been built.
		if (invoice.getPaymentTypes().size() == 0) {
			throw new BusinessError(R.string.error_invoice_missing_payment_type);
		}

		// totalAmount is used only in the insurance block. startText, the paid amount, also sets
		// the column split for every payment and total row.
		String totalAmount = Format.localCurrencyWithSymbolForPrint(invoice.total_amount_with_tax);
		String startText = Format.localCurrencyWithSymbolForPrint(invoice.paid_amount);
		// tcols leaves one extra space before the amount. For example, width 42 and a 9-character
		// paid amount give a 32-column label column.
		Columns tcols = new Columns(rb, 0, rb.getWidth() - startText.length() - 1);
		tcols.setAlignements(0, 1);

		String amount;
		amount = ReportBuilder.padLeft(rb.getString(R.string.report_total_purchase), 1);
		// The printed total is the absolute value of the tax report's total, so a negative total
		// prints without a minus sign. The amount field width is the full width minus the label
		// length.
		amount = rb.currencyBox(amount, this.reportTaxItem.totalIznosSaPorezom.abs(), rb.getWidth() - rb.getString(R.string.report_total_purchase).length());
		rb.addText(amount);

		rb.addLine();

		// With exactly one payment on a non-canceled invoice, that line shows paid_amount, which
		// can exceed the total when change is given. Otherwise, each payment line shows its own
		// stored amount.
		if (invoice.getPaymentTypes().size() == 1 && !invoice.is_canceled) {
			tcols.build(invoice.getPaymentTypes().get(0).payment_type_name.trim(), startText);
		} else {
			for (InvoicePaymentType ipt : invoice.getPaymentTypes()) {
				tcols.build(ipt.payment_type_name.trim(), Format.localCurrencyWithSymbolForPrint(ipt.amount));
			}
		}

		// Change is paid_amount minus the items total with tax, printed only when that difference
		// is above 0.01. For example, paid 50.00 against 47.30 prints 2.70, while a difference of
		// exactly 0.01 prints nothing. Canceled invoices never show change.
		if (!invoice.is_canceled) {
			if (invoice.paid_amount.subtract(reportInvoiceItem.totalAmountWithTax).above(0.01)) {
				String change = Format.localCurrencyWithSymbolForPrint(invoice.paid_amount.subtract(reportInvoiceItem.totalAmountWithTax));
				tcols.build(rb.getString(R.string.report_total_returned), change);
			}
		}

		// For Serbia, a copy and a training invoice each add the not_fiscal2 notice. A copy of a
		// training invoice meets both conditions and gets the notice twice.
		if (AppSettings.getCountry() == Country.SERBIA && isCopy) {
			rb.addDoubleLine();
			rb.addTextCenter(rb.getString(R.string.label_not_fiscal2), ' ');
		}

		if (AppSettings.getCountry() == Country.SERBIA && invoice.invoice_type == InvoiceType.TRAINING) {
			rb.addDoubleLine();
			rb.addTextCenter(rb.getString(R.string.label_not_fiscal2), ' ');
		}

		// The insurance totals block runs only with a positive insurance_amount and a non-null
		// factor. Otherwise, the payments are simply closed with a double line.
		if (vetInsurance != null && vetInsurance.insurance_amount != null && vetInsurance.insurance_amount.above(BDecimal.ZERO) && vetInsurance.insurance_factor != null) {

			rb.addLine();

			tcols.build(rb.getString(R.string.report_net_amount), Format.localCurrencyWithSymbolForPrint(invoice.total_amount));

			// The tax total line is printed only for invoices flagged is_in_pdv.
			if (invoice.is_in_pdv)
				tcols.build(rb.getString(R.string.report_total_tax), Format.localCurrencyWithSymbolForPrint(invoice.total_tax));

			tcols.build(rb.getString(R.string.report_total), totalAmount);

			rb.addDoubleLine();

			// The factor is shown as a percentage. For example, 0.8 × 100 = 80.00, which is
			// rounded to 2 places and stripped to "80" by toPlainString before the label is
			// appended.
			String cost = vetInsurance.insurance_factor.multiply(BDecimal.HUNDRED).round2().stripTrailingZeros().toPlainString() + rb.getString(R.string.report_insurance_net);

			tcols.build(cost, Format.localCurrencyWithSymbolForPrint(vetInsurance.insurance_amount));

			// The amount left to pay is the total with tax minus the insurance share. For example,
			// 100.00 − 80.00 prints 20.00.
			String topay = Format.localCurrencyWithSymbolForPrint(invoice.total_amount_with_tax.subtract(vetInsurance.insurance_amount));
			rb.addDoubleLine();
			tcols.build(rb.getString(R.string.report_to_pay), topay);

		} else {
			rb.addDoubleLine();
		}

		// In commission-sales mode, the tax section is replaced by a fixed text. Otherwise, the
		// tax section is printed when the tax total is non-zero or any tax item exists, so a
		// zero-rate item alone is enough.
		if (AppSettings.isCommissionSales()) {
			rb.addText(rb.getString(R.string.report_special_process));
		} else {
			if (!reportTaxItem.totalIznosPoreza.same(BDecimal.ZERO) || reportTaxItem.items.size() > 0) {
				reportTaxItem.prepareForPrint(rb);
			}
		}

		// A non-is_in_pdv invoice gets the not-taxable notice after the tax section.
		if (!invoice.is_in_pdv) {
			rb.addText(rb.getString(R.string.report_not_taxable));
		}

		rb.addText("");
		// The return fee line appears only when total_amount_fee is non-null and non-zero, boxed
		// in a 10-character field with trailing spaces trimmed.
		if (invoice.total_amount_fee != null && !Format.isZero(invoice.total_amount_fee.doubleValue())) {
			String name = rb.getString(R.string.report_return_fee);
			String fee = rb.currencyBox(name, invoice.total_amount_fee, 10);
			rb.addRtrimmedText(fee);
		}

		if (invoice.order_number != null) {
			rb.addText(rb.getString(R.string.report_order_number) + invoice.order_number);
		}

		// The fiscal time, fiscal invoice number and counter come from the fiscal service's
		// response, after the totals.
		row = "";
		label = rb.getString(R.string.label_sdc_time);
		row = ReportBuilder.padLeft(label, 1);
		row += ReportBuilder.padLeft(invoiceResponse.sdcDateTime.toLocaleString(), rb.getWidth() - label.length());
		rb.addText(row);

		row = "";
		label = rb.getString(R.string.label_sdc_invoice);
		row = ReportBuilder.padLeft(label, 1);
		row += ReportBuilder.padLeft(invoiceResponse.invoiceNumber, rb.getWidth() - label.length());
		rb.addText(row);

		row = "";
		label = rb.getString(R.string.label_invoice_counter);
		row = ReportBuilder.padLeft(label, 1);
		row += ReportBuilder.padLeft(invoiceResponse.invoiceCounter, rb.getWidth() - label.length());
		rb.addText(row);

		// The four VKR lines need a valid license, the Slovenia setting and both the VKR date and
		// number. A null set number or serial number prints as an empty value.
		if (AppSettings.isLicenseValidForCountry()) {
			if (AppSettings.getCountry() == Country.SLOVENIA && invoice.adVKRInvoiceDate != null && invoice.acVKRInvoiceNumber != null) {
				rb.addText(rb.getString(R.string.report_vkr_date) + Format.localDate(invoice.adVKRInvoiceDate));
				rb.addText(rb.getString(R.string.report_vkr_invoice_number) + Format.nvl(invoice.acVKRInvoiceNumber, ""));
				rb.addText(rb.getString(R.string.report_vkr_set_number) + Format.nvl(invoice.acVKRSetNumber, ""));
				rb.addText(rb.getString(R.string.report_vkr_serial_number) + Format.nvl(invoice.acVKRSerialNumber, ""));
			}
		}

		// Same condition as the insurance totals block, so the policy number and insurer name
		// appear only on invoices with a positive insurance share.
		if (vetInsurance != null && vetInsurance.insurance_amount != null && vetInsurance.insurance_amount.above(BDecimal.ZERO) && vetInsurance.insurance_factor != null) {
			rb.addDoubleLine();
			rb.addText(rb.getString(R.string.report_insurance_policy_number));
			rb.addText(ReportBuilder.padLeft(vetInsurance.insurance_policy_number, rb.getWidth()));
			rb.addText(rb.getString(R.string.report_insurance_company_name));
			rb.addText(ReportBuilder.padLeft(vetInsurance.insurance_name, rb.getWidth()));
			rb.addLine();
		}

		// Extra transaction data is written by ReportPosTransaction after the fiscal rows and
		// before the note.
		ReportPosTransaction.printAdditionalTransactionData(rb, invoice);

		// The note is framed by single lines. An empty note adds nothing.
		if (!Format.isEmpty(invoice.note)) {
			rb.addLine();
			rb.addText(invoice.note);
			rb.addLine();
		}

		// The footer is read only at this point. Unlike the header, it is not followed by a blank
		// line.
		footer = AppSettings.getPrinterBillFooter();

		if (!Format.isEmpty(footer)) {

			rb.addTextCenterTrimmed(footer, ' ');
		}

		rb.addDoubleLine();
		// The barcode encodes the verificationUrl returned by the fiscal service for this invoice.
		rb.setBarCode(invoiceResponse.verificationUrl);

		//print message that it is not a fiscal invoice if printing copy, or it is training
		if (isCopy || invoice.invoice_type == InvoiceType.TRAINING)
			rb.addTextInsideDoubleLine(rb.getString(R.string.label_not_fiscal));
			//original invoice is a valid fiscal invoice
		else if (invoice.invoice_type == InvoiceType.INVOICE)
			rb.addTextInsideDoubleLine(rb.getString(R.string.label_fiscal_footer_rs));

	}

	/**
	 * Produces the 32-column receipt with the same section order and the same conditions as the
	 * 42-column one. Every width is taken from rb.getWidth(), so only the builder's width changes
	 * the result.
	 */
	private void printInvoice32(ReportBuilder rb) throws BusinessError {
		final String header = AppSettings.getPrinterBillHeader();
		final String footer;

		ArrayList<FiskalLog> fiskalLogs = FiskalLog.queryByInvoiceId(invoice.id);
		// As in the other layouts, the last fiskal log row is required. With no rows, get(-1)
		// throws.
		FiskalLog lastLog = fiskalLogs.get(fiskalLogs.size() - 1);
		eu.ralsaren.fiscalization.rs.Invoice.InvoiceResult invoiceResponse;
		InvoiceRequestRS invoiceRequest;
		Gson gson = new Gson();
		Gson gsonRequest = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

		// A JSON syntax error in either stored log string becomes error_cloud_json_decode.
		try {
			invoiceResponse = gson.fromJson(lastLog.response, eu.ralsaren.fiscalization.rs.Invoice.InvoiceResult.class);
			invoiceRequest = gsonRequest.fromJson(lastLog.request, InvoiceRequestRS.class);
		} catch (JsonSyntaxException e) {
			throw new BusinessError(R.string.error_cloud_json_decode, e);
		}

		String row = "";

		InvoiceVetInsurance vetInsurance = invoice.getInvoiceVetInsurance();

		if (!Format.isEmpty(header)) {
			rb.addTextCenterTrimmed(header, ' ');
			rb.addText("");
		}

		CompanyUnit cu = (AppSettings.getCompanyUnitId() == null ? null : CompanyUnit.get(AppSettings.getCompanyUnitId()));

		//print message that it is not a fiscal invoice if printing copy, or it is training
		if (isCopy || invoice.invoice_type == InvoiceType.TRAINING)
			rb.addTextInsideDoubleLine(rb.getString(R.string.label_not_fiscal));
			//original invoice is a valid fiscal invoice
		else if (invoice.invoice_type == InvoiceType.INVOICE)
			rb.addTextInsideDoubleLine(rb.getString(R.string.label_fiscal_header_rs));

		// With a 32-column builder, a 9-character label leaves 23 columns for the value.
		String label = rb.getString(R.string.label_tin);
		row = ReportBuilder.padLeft(label, 1);
		row += ReportBuilder.padLeft(invoiceResponse.tin, rb.getWidth() - label.length());
		rb.addText(row);

		row = "";
		label = rb.getString(R.string.label_company);
		row = ReportBuilder.padLeft(label, 1);
		row += ReportBuilder.padLeft(invoiceResponse.businessName, rb.getWidth() - label.length());
		rb.addText(row);

		row = "";
		label = rb.getString(R.string.label_store);
		row = ReportBuilder.padLeft(label, 1);
		row += ReportBuilder.padLeft(invoiceResponse.locationName, rb.getWidth() - label.length());
		rb.addText(row);

		row = "";
		label = rb.getString(R.string.label_address);
		row = ReportBuilder.padLeft(label, 1);
		row += ReportBuilder.padLeft(invoiceResponse.address, rb.getWidth() - label.length());
		rb.addText(row);

		row = "";
		label = rb.getString(R.string.label_district);
		row = ReportBuilder.padLeft(label, 1);
		row += ReportBuilder.padLeft(invoiceResponse.district, rb.getWidth() - label.length());
		rb.addText(row);

		row = "";
		label = rb.getString(R.string.label_for_cashier_tin);
		row = ReportBuilder.padLeft(label, 1);
		row += ReportBuilder.padLeft(invoiceRequest.cashier, rb.getWidth() - label.length());
		rb.addText(row);

		//if original invoice is cancelled
		//print buyer id
		if (invoice.is_canceled && !isCopy && invoice.partner_id != null) {
			Partner partnerOriginal = Partner.get(invoice.partner_id);
			if (partnerOriginal.oib != null) {
				label = rb.getString(R.string.label_buyer_id);
				row = "";
				row = ReportBuilder.padLeft(label, 1);
				row += ReportBuilder.padLeft(partnerOriginal.oib, rb.getWidth() - label.length());
				rb.addText(row);
			}
		}

		//if it is copy and original invoice is not cancelled
		//print buyer id
		if (!invoice.is_canceled && isCopy && invoice.partner_id != null) {
			Partner partnerCopy = Partner.get(invoice.partner_id);
			if (partnerCopy.oib != null) {
				label = rb.getString(R.string.label_buyer_id);
				row = "";
				row = ReportBuilder.padLeft(label, 1);
				row += ReportBuilder.padLeft(partnerCopy.oib, rb.getWidth() - label.length());
				rb.addText(row);
			}
		}

		//if copying invoice
		//print buyer cost center ID
		if (isCopy && invoiceRequest.buyerCostCenterId != null) {
			label = rb.getString(R.string.label_buyer_cost_center);
			row = "";
			row = ReportBuilder.padLeft(label, 1);
			row += ReportBuilder.padLeft(invoiceRequest.buyerCostCenterId, rb.getWidth() - label.length());
			rb.addText(row);
		}

		if (invoice.is_canceled && invoiceRequest.buyerCostCenterId != null) {
			label = rb.getString(R.string.label_buyer_cost_center);
			row = "";
			row = ReportBuilder.padLeft(label, 1);
			row += ReportBuilder.padLeft(invoiceRequest.buyerCostCenterId, rb.getWidth() - label.length());
			rb.addText(row);
		}

		label = rb.getString(R.string.pos_number);
		row = ReportBuilder.padLeft(label, 1);
		row += ReportBuilder.padLeft(invoice.invoice_ref, rb.getWidth() - label.length());
		rb.addText(row);

		label = rb.getString(R.string.label_pos_time);
		row = ReportBuilder.padLeft(label, 1);
		row += ReportBuilder.padLeft(invoiceRequest.dateAndTimeOfIssue.toLocaleString(), rb.getWidth() - label.length());
		rb.addText(row);

		//if original invoice is cancelled
		if (!isCopy && invoice.is_canceled) {
			row = "";
			label = rb.getString(R.string.label_ref_no);
			row = ReportBuilder.padLeft(label, 1);
			row += ReportBuilder.padLeft(invoice.canceled_invoice_jir_code, rb.getWidth() - label.length());
			rb.addText(row);

			row = "";
			label = rb.getString(R.string.label_ref_dt);
			row = ReportBuilder.padLeft(label, 1);
			row += ReportBuilder.padLeft(invoice.invoice_uts.toLocaleString(), rb.getWidth() - label.length());
			rb.addText(row);
		}

		//if it is copy and original invoice is cancelled
		//print reference number
		if (isCopy && invoice.is_canceled) {
			row = "";
			label = rb.getString(R.string.label_ref_no);
			row = ReportBuilder.padLeft(label, 1);
			//print the canceled invoice code if present, otherwise the invoice's own code
			if (invoice.canceled_invoice_jir_code != null)
				row += ReportBuilder.padLeft(invoice.canceled_invoice_jir_code, rb.getWidth() - label.length());
			else
				row += ReportBuilder.padLeft(invoice.jir_code, rb.getWidth() - label.length());
			rb.addText(row);


			row = "";
			label = rb.getString(R.string.label_ref_dt);
			row = ReportBuilder.padLeft(label, 1);
			row += ReportBuilder.padLeft(invoice.invoice_uts.toLocaleString(), rb.getWidth() - label.length());
			rb.addText(row);
		}

		if (isCopy && !invoice.is_canceled) {
			row = "";
			label = rb.getString(R.string.label_ref_no);
			row = ReportBuilder.padLeft(label, 1);
			row += ReportBuilder.padLeft(invoice.jir_code, rb.getWidth() - label.length());
			rb.addText(row);


			row = "";
			label = rb.getString(R.string.label_ref_dt);
			row = ReportBuilder.padLeft(label, 1);
			row += ReportBuilder.padLeft(invoice.invoice_uts.toLocaleString(), rb.getWidth() - label.length());
			rb.addText(row);
		}

		if (isTransaction()) {
			if (!TextUtils.isEmpty(AppSettings.getCompanyBankAccount())) {
				rb.addText(rb.getString(R.string.report_bank_account_abbreviation) + ": " + AppSettings.getCompanyBankAccount());
			}
		}

		if (AppSettings.getCompanyMb() != null) {
			// This layout also sets the printed flag while the text is being built, when a company
			// Mb is configured.
			invoice.setSuccessfullyPrinted();
		}

		InvoiceCopy invoiceCopy = invoice.getPrintedCopy();
		if (invoiceCopy != null && AppSettings.isSloveniaOrMontenegro() && invoiceCopy.anCopyNumber > 0) {
			rb.addTextCenter(" " + rb.getString(R.string.report_copy_title) + " ", '*');
			rb.addText("");
		}

		if (hasSubject(invoice) && isTransaction()) {
			if (invoice.delivery_uts != null) {
				rb.addText(rb.getString(R.string.report_delivery_date) + Format.localDate(invoice.delivery_uts));
			}
			if (invoice.payment_uts != null) {
				rb.addText(rb.getString(R.string.report_payment_date) + Format.localDate(invoice.payment_uts));
			}
		}

		if (cu != null) {
			if (!TextUtils.isEmpty(cu.town)) {
				rb.addText("");
			}
		}

		User user = User.get(invoice.user_id);
		String userName = user.getUserName();
		AppSettings.getPosDevice();
		String posText = rb.getString(R.string.report_operator) + ":" + userName;
		Columns cols = new Columns(rb, 0, rb.getWidth() - posText.length());
		cols.setAlignements(0, 1);

		if (hasSubject(invoice)) {
			rb.addText("");

			MoveSubject subject = invoice.getInvoiceSubject();
			if (subject == null) {
				subject = MoveSubject.from(invoice, Partner.get(invoice.partner_id));
			}

			if (AppSettings.getCountry() != Country.MONTENEGRO) {
				if (AppSettings.getCompanyR1r2() == R1R2Option.R1) {
					rb.addText(rb.getString(R.string.report_invoice_r1));
				} else if (AppSettings.getCompanyR1r2() == R1R2Option.R2) {
					rb.addText(rb.getString(R.string.report_invoice_r2));
				} else {
					rb.addText(rb.getString(R.string.report_partner2));
				}
			} else {
				rb.addText(rb.getString(R.string.report_partner2));
			}

			if (subject.name != null) rb.addWrappedText(subject.name);

			if (subject.vat_number != null) {
				if (invoice.partner_id == null) {
					rb.addText(rb.getString(R.string.report_tax_id2) + " " + subject.vat_number);
				} else {
					Partner.get(invoice.partner_id);
				}
			}

			if (subject.address != null) {
				String[] addresses = subject.address.split("\n");
				for (String address : addresses) {
					rb.addWrappedText(address);
				}
			}

			if (isTransaction()) {
				rb.addText(rb.getString(R.string.report_transaction_id) + subject.transaction_reference_number);
			}
		}

		// The item subreport writes its own rows into the same builder at this point.
		reportInvoiceItem.prepareForPrint(rb);

		// The payment-type check runs after the items have been added to rb.
		if (invoice.getPaymentTypes().size() == 0) {
			throw new BusinessError(R.string.error_invoice_missing_payment_type);
		}

		String totalAmount = Format.localCurrencyWithSymbolForPrint(invoice.total_amount_with_tax);
		String startText = Format.localCurrencyWithSymbolForPrint(invoice.paid_amount);
		// For example, with width 32 and a 10-character paid amount, the label column gets 32 − 10
		// − 1 = 21 columns.
		Columns tcols = new Columns(rb, 0, rb.getWidth() - startText.length() - 1);
		tcols.setAlignements(0, 1);

		String amount;
		amount = ReportBuilder.padLeft(rb.getString(R.string.report_total_purchase), 1);
		amount = rb.currencyBox(amount, this.reportTaxItem.totalIznosSaPorezom.abs(), rb.getWidth() - rb.getString(R.string.report_total_purchase).length());
		rb.addText(amount);

		rb.addLine();

		if (invoice.getPaymentTypes().size() == 1 && !invoice.is_canceled) {
			tcols.build(invoice.getPaymentTypes().get(0).payment_type_name.trim(), startText);
		} else {
			for (InvoicePaymentType ipt : invoice.getPaymentTypes()) {
				tcols.build(ipt.payment_type_name.trim(), Format.localCurrencyWithSymbolForPrint(ipt.amount));
			}
		}

		if (!invoice.is_canceled) {
			// Change is shown only above 0.01 and never for canceled invoices.
			if (invoice.paid_amount.subtract(reportInvoiceItem.totalAmountWithTax).above(0.01)) {
				String change = Format.localCurrencyWithSymbolForPrint(invoice.paid_amount.subtract(reportInvoiceItem.totalAmountWithTax));
				tcols.build(rb.getString(R.string.report_total_returned), change);
			}
		}

		if (AppSettings.getCountry() == Country.SERBIA && isCopy) {
			rb.addDoubleLine();
			rb.addTextCenter(rb.getString(R.string.label_not_fiscal2), ' ');
		}

		if (AppSettings.getCountry() == Country.SERBIA && invoice.invoice_type == InvoiceType.TRAINING) {
			rb.addDoubleLine();
			rb.addTextCenter(rb.getString(R.string.label_not_fiscal2), ' ');
		}

		if (vetInsurance != null && vetInsurance.insurance_amount != null && vetInsurance.insurance_amount.above(BDecimal.ZERO) && vetInsurance.insurance_factor != null) {

			rb.addLine();

			tcols.build(rb.getString(R.string.report_net_amount), Format.localCurrencyWithSymbolForPrint(invoice.total_amount));

			if (invoice.is_in_pdv)
				tcols.build(rb.getString(R.string.report_total_tax), Format.localCurrencyWithSymbolForPrint(invoice.total_tax));

			tcols.build(rb.getString(R.string.report_total), totalAmount);

			rb.addDoubleLine();

			// The insurance percentage is computed the same way: a factor of 0.25 prints as "25".
			String cost = vetInsurance.insurance_factor.multiply(BDecimal.HUNDRED).round2().stripTrailingZeros().toPlainString() + rb.getString(R.string.report_insurance_net);

			tcols.build(cost, Format.localCurrencyWithSymbolForPrint(vetInsurance.insurance_amount));

			String topay = Format.localCurrencyWithSymbolForPrint(invoice.total_amount_with_tax.subtract(vetInsurance.insurance_amount));
			rb.addDoubleLine();
			tcols.build(rb.getString(R.string.report_to_pay), topay);

		} else {
			rb.addDoubleLine();
		}

		if (AppSettings.isCommissionSales()) {
			rb.addText(rb.getString(R.string.report_special_process));
		} else {
			// The tax subreport prints when there is non-zero tax or any tax item.
			if (!reportTaxItem.totalIznosPoreza.same(BDecimal.ZERO) || reportTaxItem.items.size() > 0) {
				reportTaxItem.prepareForPrint(rb);
			}
		}

		if (!invoice.is_in_pdv) {
			rb.addText(rb.getString(R.string.report_not_taxable));
		}

		rb.addText("");
		if (invoice.total_amount_fee != null && !Format.isZero(invoice.total_amount_fee.doubleValue())) {
			String name = rb.getString(R.string.report_return_fee);
			String fee = rb.currencyBox(name, invoice.total_amount_fee, 10);
			rb.addRtrimmedText(fee);
		}

		if (invoice.order_number != null) {
			rb.addText(rb.getString(R.string.report_order_number) + invoice.order_number);
		}

		row = "";
		label = rb.getString(R.string.label_sdc_time);
		row = ReportBuilder.padLeft(label, 1);
		row += ReportBuilder.padLeft(invoiceResponse.sdcDateTime.toLocaleString(), rb.getWidth() - label.length());
		rb.addText(row);

		row = "";
		label = rb.getString(R.string.label_sdc_invoice);
		row = ReportBuilder.padLeft(label, 1);
		row += ReportBuilder.padLeft(invoiceResponse.invoiceNumber, rb.getWidth() - label.length());
		rb.addText(row);

		row = "";
		label = rb.getString(R.string.label_invoice_counter);
		row = ReportBuilder.padLeft(label, 1);
		row += ReportBuilder.padLeft(invoiceResponse.invoiceCounter, rb.getWidth() - label.length());
		rb.addText(row);

		if (AppSettings.isLicenseValidForCountry()) {
			if (AppSettings.getCountry() == Country.SLOVENIA && invoice.adVKRInvoiceDate != null && invoice.acVKRInvoiceNumber != null) {
				rb.addText(rb.getString(R.string.report_vkr_date) + Format.localDate(invoice.adVKRInvoiceDate));
				rb.addText(rb.getString(R.string.report_vkr_invoice_number) + Format.nvl(invoice.acVKRInvoiceNumber, ""));
				rb.addText(rb.getString(R.string.report_vkr_set_number) + Format.nvl(invoice.acVKRSetNumber, ""));
				rb.addText(rb.getString(R.string.report_vkr_serial_number) + Format.nvl(invoice.acVKRSerialNumber, ""));
			}
		}

		if (vetInsurance != null && vetInsurance.insurance_amount != null && vetInsurance.insurance_amount.above(BDecimal.ZERO) && vetInsurance.insurance_factor != null) {
			rb.addDoubleLine();
			rb.addText(rb.getString(R.string.report_insurance_policy_number));
			rb.addText(ReportBuilder.padLeft(vetInsurance.insurance_policy_number, rb.getWidth()));
			rb.addText(rb.getString(R.string.report_insurance_company_name));
			rb.addText(ReportBuilder.padLeft(vetInsurance.insurance_name, rb.getWidth()));
			rb.addLine();
		}

		ReportPosTransaction.printAdditionalTransactionData(rb, invoice);

		if (!Format.isEmpty(invoice.note)) {
			rb.addLine();
			rb.addText(invoice.note);
			rb.addLine();
		}

		footer = AppSettings.getPrinterBillFooter();

		if (!Format.isEmpty(footer)) {

			rb.addTextCenterTrimmed(footer, ' ');
		}

		rb.addDoubleLine();
		// The fiscal barcode is set after the closing double line and before the final banner.
		rb.setBarCode(invoiceResponse.verificationUrl);

		//print message that it is not a fiscal invoice if printing copy, or it is training
		if (isCopy || invoice.invoice_type == InvoiceType.TRAINING)
			rb.addTextInsideDoubleLine(rb.getString(R.string.label_not_fiscal));
			//original invoice is a valid fiscal invoice
		else if (invoice.invoice_type == InvoiceType.INVOICE)
			rb.addTextInsideDoubleLine(rb.getString(R.string.label_fiscal_footer_rs));

	}

	/**
	 * True when a partner is linked or a stored subject exists. Note that getInvoiceSubject is
	 * called even when partner_id already decides the result, because the second operand runs only
	 * if the first is false.
	 */
	private boolean hasSubject(Invoice invoice) {
		return invoice.partner_id != null || invoice.getInvoiceSubject() != null;
	}

	/**
	 * Returns one row map per item from the item subreport, in subreport order. column1 is the
	 * name, column2 the quantity as plain text, column3 the unit price with tax, and column4 the
	 * line amount with tax. An invoice with no items returns an empty list.
	 */
	public ArrayList<HashMap<String, String>> prepareForGUI() {
		ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
		for (ReportInvoiceItemRS.StavkaRacuna item : reportInvoiceItem.items) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("column1", item.name);
			map.put("column2", item.quantity.toPlainString());
			map.put("column3", Format.localCurrencyWithSymbolForPrint(item.price_with_tax));
			map.put("column4", Format.localCurrencyWithSymbolForPrint(item.amount_with_tax));
			arrayList.add(map);
		}
		return arrayList;
	}

	/**
	 * The preview buffer is shared through BaseReport. It is cleared first, so it always holds
	 * only the last report sent through here.
	 */
	@Override
	public void printPreview(ReportBuilder rb) {
		rb.sendToLog();
		BaseReport.printPreviewBuffer.setLength(0);
		printPreviewBuffer.append(rb.getText());
	}

	/**
	 * The preview buffer is filled before printing, so it holds the text even if sendToPrinter
	 * throws PantheonError. Drawer.SKIP is passed with the builder.
	 */
	@Override
	public void printReport(ReportBuilder rb) throws PantheonError {
		printPreview(rb);
		PrintController printController = new PrintController();
		printController.sendToPrinter(rb, Drawer.SKIP);
	}

	/**
	 * Slashes and backslashes in invoice_ref become underscores. For example, "12/3\4" gives
	 * "inv_12_3_4". Any exception, including one from a null invoice_ref, falls back to "inv".
	 */
	@Override
	public String getFilename() {
		try {
			String filename = invoice.invoice_ref.replace("/", "_").replace("\\", "_");
			return "inv_" + filename;
		} catch (Exception e) {
			return "inv";
		}
	}

	/**
	 * Loads the PaymentType of each payment in order and stops at the first ACCOUNT method. No
	 * payments means false. Each layout calls this several times, so each call repeats the
	 * lookups.
	 */
	private boolean isTransaction() {
		for (InvoicePaymentType ipt : invoice.getPaymentTypes()) {
			PaymentType pt = PaymentType.get(ipt.payment_type_id);
			if (pt.payment_method == PaymentMethod.ACCOUNT) return true;
		}
		return false;
	}

	/**
	 * Filters every PrintText entry against this invoice. An entry passes only if it lists the
	 * invoice type, shares at least one payment type and matches the canceled filter. Passing
	 * entries are printed unless they are marked show-as-note. A PantheonError from an entry is
	 * logged, and the loop moves on to the next entry.
	 */
	private void printAdditionalTexts(ReportBuilder rb) {

		ArrayList<PrintText> texts = PrintText.query();
		for (PrintText text : texts) {
			try {
				if (!text.getInvoiceTypes().contains(invoice.invoice_type)) continue;
				if (!this.checkPaymentTypes(invoice.getPaymentTypes(), text.getPaymentTypes())) continue;
				if (!this.checkCanceled(invoice.is_canceled, text.getCanceled())) continue;
				if (!text.getShowAsNote()) rb.addText(text.text);
			} catch (PantheonError e) {
				Log.error(LOG, "error parsing data from printtext");
			}
		}
	}

	/**
	 * True as soon as one invoice payment's PaymentType is found in the text's list, using
	 * PaymentType equality. An empty payment list on either side gives false.
	 */
	private boolean checkPaymentTypes(ArrayList<InvoicePaymentType> iptypes, ArrayList<PaymentType> pttypes) {
		for (InvoicePaymentType ipt : iptypes) {
			PaymentType pt = PaymentType.get(ipt.payment_type_id);
			if (pttypes.contains(pt)) return true;
		}
		return false;
	}

	/**
	 * Canceled filter codes: 1 matches only canceled invoices, 2 only non-canceled ones, and 3
	 * matches both. Any other code matches nothing. For example, code 2 with a canceled invoice
	 * returns false.
	 */
	private boolean checkCanceled(boolean invoiceCanceled, byte textCanceled) {
		if (textCanceled == (byte) 1 && invoiceCanceled) {
			return true;
		} else if (textCanceled == (byte) 2 && !invoiceCanceled) {
			return true;
		} else if (textCanceled == (byte) 3) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Produces the 80 mm receipt with the same section order and conditions as the other layouts,
	 * but some rows use fixed widths instead of rb.getWidth(). There is no blank line before the
	 * fee row, a padding line comes before the fiscal rows, an "=" rule of 38 replaces the closing
	 * double line, and the banners use addTextInsideDoubleLineFor80.
	 */
	@Override
	public void prepareFor80(ReportBuilder rb) throws BusinessError {
		final String header = AppSettings.getPrinterBillHeader();
		final String footer;

		ArrayList<FiskalLog> fiskalLogs = FiskalLog.queryByInvoiceId(invoice.id);
		// The last fiskal log row is required here too. With an empty list, get(-1) throws.
		FiskalLog lastLog = fiskalLogs.get(fiskalLogs.size() - 1);
		eu.ralsaren.fiscalization.rs.Invoice.InvoiceResult invoiceResponse;
		InvoiceRequestRS invoiceRequest;
		Gson gson = new Gson();
		Gson gsonRequest = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

		try {
			invoiceResponse = gson.fromJson(lastLog.response, eu.ralsaren.fiscalization.rs.Invoice.InvoiceResult.class);
			invoiceRequest = gsonRequest.fromJson(lastLog.request, InvoiceRequestRS.class);
		} catch (JsonSyntaxException e) {
			throw new BusinessError(R.string.error_cloud_json_decode, e);
		}

		String row = "";

		InvoiceVetInsurance vetInsurance = invoice.getInvoiceVetInsurance();

		if (!Format.isEmpty(header)) {
			rb.addTextCenterTrimmed(header, ' ');
			rb.addText("");
		}

		CompanyUnit cu = (AppSettings.getCompanyUnitId() == null ? null : CompanyUnit.get(AppSettings.getCompanyUnitId()));

		//print message that it is not a fiscal invoice if printing copy, or it is training
		if (isCopy || invoice.invoice_type == InvoiceType.TRAINING)
			rb.addTextInsideDoubleLine(rb.getString(R.string.label_not_fiscal));
		//original invoice is a valid fiscal invoice
		else if (invoice.invoice_type == InvoiceType.INVOICE)
			rb.addTextInsideDoubleLine(rb.getString(R.string.label_fiscal_header_rs));

		String label = rb.getString(R.string.label_tin);
		row = ReportBuilder.padLeft(label, 1);
		row += ReportBuilder.padLeft(invoiceResponse.tin, rb.getWidth() - label.length());
		rb.addText(row);

		row = "";
		label = rb.getString(R.string.label_company);
		// Only the company label is padded to 4 instead of 1. The value field width is still
		// rb.getWidth() minus the label length.
		row = ReportBuilder.padLeft(label, 4);
		row += ReportBuilder.padLeft(invoiceResponse.businessName, rb.getWidth() - label.length());
		rb.addText(row);

		row = "";
		label = rb.getString(R.string.label_store);
		row = ReportBuilder.padLeft(label, 1);
		row += ReportBuilder.padLeft(invoiceResponse.locationName, rb.getWidth() - label.length());
		rb.addText(row);

		row = "";
		label = rb.getString(R.string.label_address);
		row = ReportBuilder.padLeft(label, 1);
		row += ReportBuilder.padLeft(invoiceResponse.address, rb.getWidth() - label.length());
		rb.addText(row);

		row = "";
		label = rb.getString(R.string.label_district);
		row = ReportBuilder.padLeft(label, 1);
		row += ReportBuilder.padLeft(invoiceResponse.district, rb.getWidth() - label.length());
		rb.addText(row);

		row = "";
		label = rb.getString(R.string.label_for_cashier_tin);
		row = ReportBuilder.padLeft(label, 1);
		row += ReportBuilder.padLeft(invoiceRequest.cashier, rb.getWidth() - label.length());
		rb.addText(row);

		//if original invoice is cancelled
		//print buyer id
		if (invoice.is_canceled && !isCopy && invoice.partner_id != null) {
			Partner partnerOriginal = Partner.get(invoice.partner_id);
			if (partnerOriginal.oib != null) {
				label = rb.getString(R.string.label_buyer_id);
				row = "";
				row = ReportBuilder.padLeft(label, 1);
				row += ReportBuilder.padLeft(partnerOriginal.oib, rb.getWidth() - label.length());
				rb.addText(row);
			}
		}

		//if it is copy and original invoice is not cancelled
		//print buyer id
		if (!invoice.is_canceled && isCopy && invoice.partner_id != null) {
			Partner partnerCopy = Partner.get(invoice.partner_id);
			if (partnerCopy.oib != null) {
				label = rb.getString(R.string.label_buyer_id);
				row = "";
				row = ReportBuilder.padLeft(label, 1);
				row += ReportBuilder.padLeft(partnerCopy.oib, rb.getWidth() - label.length());
				rb.addText(row);
			}
		}

		//if copying invoice
		//print buyer cost center ID
		if (isCopy && invoiceRequest.buyerCostCenterId != null) {
			label = rb.getString(R.string.label_buyer_cost_center);
			row = "";
			row = ReportBuilder.padLeft(label, 1);
			row += ReportBuilder.padLeft(invoiceRequest.buyerCostCenterId, rb.getWidth() - label.length());
			rb.addText(row);
		}

		if (invoice.is_canceled && invoiceRequest.buyerCostCenterId != null) {
			label = rb.getString(R.string.label_buyer_cost_center);
			row = "";
			row = ReportBuilder.padLeft(label, 1);
			row += ReportBuilder.padLeft(invoiceRequest.buyerCostCenterId, rb.getWidth() - label.length());
			rb.addText(row);
		}

		label = rb.getString(R.string.pos_number);
		row = ReportBuilder.padLeft(label, 1);
		row += ReportBuilder.padLeft(invoice.invoice_ref, rb.getWidth() - label.length());
		rb.addText(row);

		label = rb.getString(R.string.label_pos_time);
		row = ReportBuilder.padLeft(label, 1);
		// The value gets the width left after the label.
		row += ReportBuilder.padLeft(invoiceRequest.dateAndTimeOfIssue.toLocaleString(), rb.getWidth() - label.length());
		rb.addText(row);

		//if original invoice is cancelled
		if (!isCopy && invoice.is_canceled) {
			row = "";
			label = rb.getString(R.string.label_ref_no);
			row = ReportBuilder.padLeft(label, 1);
			row += ReportBuilder.padLeft(invoice.canceled_invoice_jir_code, rb.getWidth() - label.length());
			rb.addText(row);

			row = "";
			label = rb.getString(R.string.label_ref_dt);
			row = ReportBuilder.padLeft(label, 1);
			row += ReportBuilder.padLeft(invoice.invoice_uts.toLocaleString(), rb.getWidth() - label.length());
			rb.addText(row);
		}

		// For a copy of a canceled invoice, canceled_invoice_jir_code is used when present, and
		// otherwise the invoice's own jir_code.
		if (isCopy && invoice.is_canceled) {
			row = "";
			label = rb.getString(R.string.label_ref_no);
			row = ReportBuilder.padLeft(label, 1);
			if (invoice.canceled_invoice_jir_code != null)
				row += ReportBuilder.padLeft(invoice.canceled_invoice_jir_code, rb.getWidth() - label.length());
			else
				row += ReportBuilder.padLeft(invoice.jir_code, rb.getWidth() - label.length());
			rb.addText(row);


			row = "";
			label = rb.getString(R.string.label_ref_dt);
			row = ReportBuilder.padLeft(label, 1);
			row += ReportBuilder.padLeft(invoice.invoice_uts.toLocaleString(), rb.getWidth() - label.length());
			rb.addText(row);
		}

		if (isCopy && !invoice.is_canceled) {
			row = "";
			label = rb.getString(R.string.label_ref_no);
			row = ReportBuilder.padLeft(label, 1);
			row += ReportBuilder.padLeft(invoice.jir_code, rb.getWidth() - label.length());
			rb.addText(row);


			row = "";
			label = rb.getString(R.string.label_ref_dt);
			row = ReportBuilder.padLeft(label, 1);
			row += ReportBuilder.padLeft(invoice.invoice_uts.toLocaleString(), rb.getWidth() - label.length());
			rb.addText(row);
		}

		if (isTransaction()) {
			if (!TextUtils.isEmpty(AppSettings.getCompanyBankAccount())) {
				rb.addText(rb.getString(R.string.report_bank_account_abbreviation) + ": " + AppSettings.getCompanyBankAccount());
			}
		}

		// As in the other layouts, preparing this text sets the printed flag when a company Mb is
		// configured.
		if (AppSettings.getCompanyMb() != null) {
			invoice.setSuccessfullyPrinted();
		}

		InvoiceCopy invoiceCopy = invoice.getPrintedCopy();
		if (invoiceCopy != null && AppSettings.isSloveniaOrMontenegro() && invoiceCopy.anCopyNumber > 0) {
			rb.addTextCenter(" " + rb.getString(R.string.report_copy_title) + " ", '*');
			rb.addText("");
		}

		if (hasSubject(invoice) && isTransaction()) {
			if (invoice.delivery_uts != null) {
				rb.addText(rb.getString(R.string.report_delivery_date) + Format.localDate(invoice.delivery_uts));
			}
			if (invoice.payment_uts != null) {
				rb.addText(rb.getString(R.string.report_payment_date) + Format.localDate(invoice.payment_uts));
			}
		}

		if (cu != null) {
			if (!TextUtils.isEmpty(cu.town)) {
				rb.addText("");
			}
		}

		User user = User.get(invoice.user_id);
		String userName = user.getUserName();
		AppSettings.getPosDevice();
		String posText = rb.getString(R.string.report_operator) + ":" + userName;
		Columns cols = new Columns(rb, 0, rb.getWidth() - posText.length());
		cols.setAlignements(0, 1);

		// The stored subject is preferred. The partner fallback always has a partner_id, because
		// hasSubject was true.
		if (hasSubject(invoice)) {
			rb.addText("");

			MoveSubject subject = invoice.getInvoiceSubject();
			if (subject == null) {
				subject = MoveSubject.from(invoice, Partner.get(invoice.partner_id));
			}

			if (AppSettings.getCountry() != Country.MONTENEGRO) {
				if (AppSettings.getCompanyR1r2() == R1R2Option.R1) {
					rb.addText(rb.getString(R.string.report_invoice_r1));
				} else if (AppSettings.getCompanyR1r2() == R1R2Option.R2) {
					rb.addText(rb.getString(R.string.report_invoice_r2));
				} else {
					rb.addText(rb.getString(R.string.report_partner2));
				}
			} else {
				rb.addText(rb.getString(R.string.report_partner2));
			}

			if (subject.name != null) rb.addWrappedText(subject.name);

			if (subject.vat_number != null) {
				if (invoice.partner_id == null) {
					rb.addText(rb.getString(R.string.report_tax_id2) + " " + subject.vat_number);
				} else {
					Partner.get(invoice.partner_id);
				}
			}

			if (subject.address != null) {
				String[] addresses = subject.address.split("\n");
				for (String address : addresses) {
					rb.addWrappedText(address);
				}
			}

			if (isTransaction()) {
				rb.addText(rb.getString(R.string.report_transaction_id) + subject.transaction_reference_number);
			}
		}

		reportInvoiceItem.prepareForPrint(rb);

		if (invoice.getPaymentTypes().size() == 0) {
			throw new BusinessError(R.string.error_invoice_missing_payment_type);
		}

		String totalAmount = Format.localCurrencyWithSymbolForPrint(invoice.total_amount_with_tax);
		String startText = Format.localCurrencyWithSymbolForPrint(invoice.paid_amount);
		Columns tcols = new Columns(rb, 0, rb.getWidth() - startText.length() - 1);
		tcols.setAlignements(0, 1);

		String amount;
		amount = ReportBuilder.padLeft(rb.getString(R.string.report_total_purchase), 1);
		amount = rb.currencyBox(amount, this.reportTaxItem.totalIznosSaPorezom.abs(), rb.getWidth() - rb.getString(R.string.report_total_purchase).length());
		rb.addText(amount);

		rb.addLine();

		// One payment on a non-canceled invoice prints paid_amount. Otherwise, each payment prints
		// its own amount.
		if (invoice.getPaymentTypes().size() == 1 && !invoice.is_canceled) {
			tcols.build(invoice.getPaymentTypes().get(0).payment_type_name.trim(), startText);
		} else {
			for (InvoicePaymentType ipt : invoice.getPaymentTypes()) {
				tcols.build(ipt.payment_type_name.trim(), Format.localCurrencyWithSymbolForPrint(ipt.amount));
			}
		}

		if(!invoice.is_canceled) {
			// Change above 0.01 is printed. For example, paid 20.00 against 18.50 prints 1.50.
			if (invoice.paid_amount.subtract(reportInvoiceItem.totalAmountWithTax).above(0.01)) {
				String change = Format.localCurrencyWithSymbolForPrint(invoice.paid_amount.subtract(reportInvoiceItem.totalAmountWithTax));
				tcols.build(rb.getString(R.string.report_total_returned), change);
			}
		}

		if (AppSettings.getCountry() == Country.SERBIA && isCopy) {
			rb.addDoubleLine();
			rb.addTextCenter(rb.getString(R.string.label_not_fiscal2), ' ');
		}

		if (AppSettings.getCountry() == Country.SERBIA && invoice.invoice_type == InvoiceType.TRAINING) {
			rb.addDoubleLine();
			rb.addTextCenter(rb.getString(R.string.label_not_fiscal2), ' ');
		}

		if (vetInsurance != null && vetInsurance.insurance_amount != null && vetInsurance.insurance_amount.above(BDecimal.ZERO) && vetInsurance.insurance_factor != null) {

			rb.addLine();

			tcols.build(rb.getString(R.string.report_net_amount), Format.localCurrencyWithSymbolForPrint(invoice.total_amount));

			if (invoice.is_in_pdv)
				tcols.build(rb.getString(R.string.report_total_tax), Format.localCurrencyWithSymbolForPrint(invoice.total_tax));

			tcols.build(rb.getString(R.string.report_total), totalAmount);

			rb.addDoubleLine();

			// For example, an insurance_factor of 0.5 prints as "50" followed by the insurance
			// label.
			String cost = vetInsurance.insurance_factor.multiply(BDecimal.HUNDRED).round2().stripTrailingZeros().toPlainString() + rb.getString(R.string.report_insurance_net);

			tcols.build(cost, Format.localCurrencyWithSymbolForPrint(vetInsurance.insurance_amount));

			String topay = Format.localCurrencyWithSymbolForPrint(invoice.total_amount_with_tax.subtract(vetInsurance.insurance_amount));
			rb.addDoubleLine();
			tcols.build(rb.getString(R.string.report_to_pay), topay);

		} else {
			rb.addDoubleLine();
		}

		if (AppSettings.isCommissionSales()) {
			rb.addText(rb.getString(R.string.report_special_process));
		} else {
			if (!reportTaxItem.totalIznosPoreza.same(BDecimal.ZERO) || reportTaxItem.items.size() > 0) {
				reportTaxItem.prepareForPrint(rb);
			}
		}

		if (!invoice.is_in_pdv) {
			rb.addText(rb.getString(R.string.report_not_taxable));
		}

		// Unlike the 32 and 42 layouts, no blank line is added before the fee row.
		if (invoice.total_amount_fee != null && !Format.isZero(invoice.total_amount_fee.doubleValue())) {
			String name = rb.getString(R.string.report_return_fee);
			String fee = rb.currencyBox(name, invoice.total_amount_fee, 10);
			rb.addRtrimmedText(fee);
		}

		if (invoice.order_number != null) {
			rb.addText(rb.getString(R.string.report_order_number) + invoice.order_number);
		}

		// A line built from getPadding("", 8) separates the totals from the fiscal rows.
		rb.addText(ReportBuilder.getPadding("", 8));

		row = "";
		label = rb.getString(R.string.label_sdc_time);
		row = ReportBuilder.padLeft(label, 1);
		// These rows use fixed widths. The time and counter values get 38 minus the label length,
		// and the invoice number gets 32 minus it. For example, a 10-character label leaves 28 and
		// 22 columns.
		row += ReportBuilder.padLeft(invoiceResponse.sdcDateTime.toLocaleString(), 38 - label.length());
		rb.addText(row);

		row = "";
		label = rb.getString(R.string.label_sdc_invoice);
		row = ReportBuilder.padLeft(label, 1);
		row += ReportBuilder.padLeft(invoiceResponse.invoiceNumber, 32 - label.length());
		rb.addText(row);

		row = "";
		label = rb.getString(R.string.label_invoice_counter);
		row = ReportBuilder.padLeft(label, 1);
		row += ReportBuilder.padLeft(invoiceResponse.invoiceCounter, 38 - label.length());
		rb.addText(row);

		if (AppSettings.isLicenseValidForCountry()) {
			if (AppSettings.getCountry() == Country.SLOVENIA && invoice.adVKRInvoiceDate != null && invoice.acVKRInvoiceNumber != null) {
				rb.addText(rb.getString(R.string.report_vkr_date) + Format.localDate(invoice.adVKRInvoiceDate));
				rb.addText(rb.getString(R.string.report_vkr_invoice_number) + Format.nvl(invoice.acVKRInvoiceNumber, ""));
				rb.addText(rb.getString(R.string.report_vkr_set_number) + Format.nvl(invoice.acVKRSetNumber, ""));
				rb.addText(rb.getString(R.string.report_vkr_serial_number) + Format.nvl(invoice.acVKRSerialNumber, ""));
			}
		}

		if (vetInsurance != null && vetInsurance.insurance_amount != null && vetInsurance.insurance_amount.above(BDecimal.ZERO) && vetInsurance.insurance_factor != null) {
			rb.addDoubleLine();
			rb.addText(rb.getString(R.string.report_insurance_policy_number));
			rb.addText(ReportBuilder.padLeft(vetInsurance.insurance_policy_number, rb.getWidth()));
			rb.addText(rb.getString(R.string.report_insurance_company_name));
			rb.addText(ReportBuilder.padLeft(vetInsurance.insurance_name, rb.getWidth()));
			rb.addLine();
		}

		ReportPosTransaction.printAdditionalTransactionData(rb, invoice);

		if (!Format.isEmpty(invoice.note)) {
			rb.addLine();
			rb.addText(invoice.note);
			rb.addLine();
		}

		footer = AppSettings.getPrinterBillFooter();

		if (!Format.isEmpty(footer)) {
			rb.addTextCenterTrimmed(footer, ' ');
		}

		// A run of 38 "=" characters closes the body instead of addDoubleLine.
		rb.addText(ReportBuilder.getPadding("=", 38));
		// The barcode again comes from the response's verificationUrl.
		rb.setBarCode(invoiceResponse.verificationUrl);

		//print message that it is not a fiscal invoice if printing copy, or it is training
		if (isCopy || invoice.invoice_type == InvoiceType.TRAINING)
			rb.addTextInsideDoubleLineFor80(rb.getString(R.string.label_not_fiscal));
		//original invoice is a valid fiscal invoice
		else if (invoice.invoice_type == InvoiceType.INVOICE)
			rb.addTextInsideDoubleLineFor80(rb.getString(R.string.label_fiscal_footer_rs));
	}


	/**
	 * Gson target for the stored fiscal request JSON, matched by field name. In this class, only
	 * dateAndTimeOfIssue, cashier and buyerCostCenterId are read; the remaining fields are filled
	 * but not printed. The date is parsed with the yyyy-MM-dd'T'HH:mm:ss pattern set on
	 * gsonRequest.
	 */
	public static class InvoiceRequestRS {
		/**
		 * Printed through Date.toLocaleString as the issue time row.
		 */
		public Date dateAndTimeOfIssue;
		public eu.ralsaren.fiscalization.rs.Invoice.InvoiceType invoiceType;
		public String cashier;
		public String invoiceNumber;
		public eu.ralsaren.fiscalization.rs.Invoice.Item[] items;
		public eu.ralsaren.fiscalization.rs.Invoice.Payment[] payments;
		public eu.ralsaren.fiscalization.rs.Invoice.Options options;
		/**
		 * Null when the request carried no cost center, which suppresses both cost-center rows.
		 */
		public String buyerCostCenterId;
	}
}
