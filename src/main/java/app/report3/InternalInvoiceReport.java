package app.report3;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.print.DrawerOpenOption;

import app.entity.CompanyUnit;
import app.entity.Invoice2;
import app.entity.InvoicePayment;
import app.entity.PartnerEntity;
import app.entity.PaymentType;
import app.entity.PosDeviceEntity;
import app.entity.PrintText;
import app.entity.User;

import app.enums.Country;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;

import app.money.BillingException;

import app.printer2.PrintController;
import app.printer2.PrintException;

import app.report.ColumnLayout;
import app.report.ReceiptFormatter;
import app.report.ReportBuilder;
import app.report.ReportItem;
import app.report.TextColumns;

import app.settings.AppSettings;

import app.util.FormatUtil;

import error.AppException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class InternalInvoiceReport extends ReceiptFormatter implements ReportItem {

	/**
	 * Loaded once in the constructor and read by every printing method.
	 */
	private final Invoice2 invoice;

	/**
	 * Signature block sub-report, built from the loaded invoice and printed after the items in
	 * both layouts.
	 */
	private SignatureBlockReport summary;

	/**
	 * Item lines, loaded by invoice id in the constructor and printed right after the header
	 * block.
	 */
	private InvoiceItemsReport items;

	/**
	 * Throws BillingException when the invoice type is not INTERNAL. The items are loaded only
	 * after that check passes.
	 */
	public InternalInvoiceReport(Long invoiceId) throws BillingException {
		invoice = Invoice2.findById(invoiceId);

		if (invoice.type != InvoiceType.INTERNAL) {
			throw new BillingException(R.string.error_invoice_invalid_type);
		}

		items = new InvoiceItemsReport();
		items.loadItems(invoiceId);
		summary = new SignatureBlockReport(invoice);
	}

	/**
	 * The inPdv flag picks the second tax-id label over the plain one. For a VAT-registered
	 * company in Slovenia the id gets an "SI " prefix unless it already contains "SI", e.g.
	 * 12345678 becomes "SI 12345678".
	 */
	private void addTaxIdLine(ReportBuilder b, boolean inPdv) {
		String oib = AppSettings.getCompanyOib();

		if (AppSettings.getCountry() == Country.SLOVENIA &&
			AppSettings.isCompanyVat())
			if (!oib.contains("SI")) {
				oib = "SI " + oib;
			}

		b.printLine(
			b.getResourceString(inPdv
				? R.string.report_tax_id2
				: R.string.report_tax_id)
				+ ": "
				+ oib);
	}

	/**
	 * Returns true as soon as one payment's type, looked up by id, is in taxTypes; an empty
	 * payment list gives false. The ArrayList contains test compares with equals.
	 */
	private boolean containsAnyTaxType(ArrayList<InvoicePayment> payments,
	                                   ArrayList<PaymentType> taxTypes) {
		for (InvoicePayment invoicePayment : payments) {

			PaymentType invoicePaymentPaymentType =
				PaymentType.findById(invoicePayment.paymentTypeId);

			if (taxTypes.contains(invoicePaymentPaymentType)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True when at least one payment uses the ACCOUNT method. Each call repeats the type lookup
	 * for every payment, and printBody calls it up to three times.
	 */
	private boolean hasAccountTax() {
		for (InvoicePayment payment : invoice.getPayments()) {
			PaymentType paymentType = PaymentType.findById(payment.paymentTypeId);
			if (paymentType.paymentMethod == PaymentMethod.ACCOUNT) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Prints each PrintText whose invoice types include this invoice's type, whose payment types
	 * overlap the invoice's payments, whose canceled mode matches invoice.canceled and which is
	 * not marked as a note. An AppException on one entry is logged and that entry skipped, so the
	 * rest still print.
	 */
	private void addPrintTexts(ReportBuilder b) {
		for (PrintText printText : PrintText.findAll()) {

			try {
				if (printText.getInvoiceTypes().contains(invoice.type) &&
					containsAnyTaxType(invoice.getPayments(), printText.getPaymentTypes()) &&
					matchesTaxMode(invoice.canceled, printText.getCanceled()) &&
					!printText.isShowAsNote()
				) {
					b.printLine(printText.text);
				}
			} catch (AppException ex) {
				Log.error("ReportCompleteInvoice", "error parsing data from printtext");
			}
		}
	}

	private void printBody(ReportBuilder b) throws BillingException {

		String b_title = AppSettings.getPrinterBillHeader();
		if (!FormatUtil.isBlank(b_title)) {
			b.printTrimmedWrapped(b_title, ' ');
			b.printLine("");
		}

		b.printTrimmedWrapped(b.getResourceString(R.string.report_title_internal_document).toUpperCase(), ' ');
		b.printLine("");

		b.printLine(AppSettings.getCompanyName());
		b.printLine(buildAddress());
		// The bank account prints only when some payment is on account and an account is set.
		if (hasAccountTax() && !TextUtils.isEmpty(AppSettings.getCompanyBankAccount())) {
			b.printLine(
				b.getResourceString(R.string.report_bank_account_abbreviation)
					+ ": "
					+ AppSettings.getCompanyBankAccount());
		}
		addTaxIdLine(b, invoice.inPdv);

		String mbCompanyNumber = AppSettings.getCompanyMb();
		// Only null skips this line; an empty number still prints the label.
		if (mbCompanyNumber != null) {
			b.printLine(b.getResourceString(R.string.report_company_id)
				+ " "
				+ mbCompanyNumber);
		}

		CompanyUnit cu = AppSettings.getCompanyUnit();

		// With no company unit the ref prints as " - " and the next two lines are given null.
		b.printLine(
			b.getResourceString(R.string.report_company_unit_ref)
				+ (cu == null ? " - " : cu.companyUnitRef));
		b.printLine(cu == null ? null : cu.description);
		b.printLine(cu != null ? cu.getFullAddress() : null);

		b.printLine("");

		b.printLine(b.getResourceString(R.string.report_internal_document_number) + invoice.ref);

		b.printLine(b.getResourceString(R.string.report_date) +
			FormatUtil.formatDateLong(this.invoice.date)
		);

		if (invoice.orderNumber != null) {
			b.printLine(b.getResourceString(R.string.report_order_number) + invoice.orderNumber);
		}

		// Delivery and payment dates need both a partner and an account payment in this layout.
		if (invoice.partnerId != null && hasAccountTax()) {
			if (invoice.deliveryDate != null) {
				b.printLine(b.getResourceString(R.string.report_delivery_date) +
					FormatUtil.formatDateShort(this.invoice.deliveryDate)
				);
			}
			if (invoice.paymentDate != null) {
				b.printLine(b.getResourceString(R.string.report_payment_date) +
					FormatUtil.formatDateShort(this.invoice.paymentDate)
				);
			}
		}

		if (cu != null && !TextUtils.isEmpty(cu.town)) {
			b.printLine(b.getResourceString(R.string.report_place) + cu.town);
		}

		String username = User.findById(invoice.userId).getUserNameWithoutDomain();

		PosDeviceEntity posDevice = AppSettings.getPosDevice();
		// The last argument is the builder width minus the length of the operator text that ends
		// the row, e.g. 32 − 12 = 20.
		ColumnLayout layout = new ColumnLayout(
			b,
			0,
			b.getWidth() - (b.getResourceString(R.string.report_operator) + ":" + username).length());
		layout.setAlignment(0, 1);

		layout.addRow(
			b.getResourceString(R.string.report_device_number) + " "
				+ ((posDevice == null)
				? "-"
				: posDevice.deviceNumber),
			b.getResourceString(R.string.report_operator) + ":" + username
		);

		if (invoice.partnerId != null) {
			b.printLine("");

			// The partner is loaded only when the invoice has a partner id, which the whole block
			// needs.
			PartnerEntity p = PartnerEntity.findById(invoice.partnerId);

			b.printLine(b.getResourceString(R.string.report_partner2));

			String name = p.name;
			if (name != null) {
				b.printLong(name);

			}
			if (p.oib != null) {
				b.printLine(
					b.getResourceString(
						p.isVat
							? R.string.report_tax_id2
							: R.string.report_tax_id)
						+ " "
						+ p.oib);
			}
			String street = p.street;
			if (street != null) {
				if (p.streetNum != null) {
					street += " " + p.streetNum;
				}
				b.printLong(street);
			}
			String town = p.town;
			if (town != null) {
				if (p.zipCode != null) {
					town = p.zipCode + " " + town;
				}
				b.printLong(town);
			}

			// Builds "00 ", the partner code minus its first character, "-", the invoice number
			// zero-padded to five digits, then the invoice year. For example, code P0042 and
			// number 17 give "00 0042-00017" followed by the year. Numbers over five digits are
			// not cut.
			if (hasAccountTax()) {
				StringBuilder sb = new StringBuilder();
				sb.append("00 ");
				if (invoice.partnerId != null) {
					sb.append(p.code.substring(1));
					sb.append("-");
				}
				sb.append(String.format(Locale.US, "%05d", invoice.number));

				// The year comes from the default Calendar set to the invoice date.
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(invoice.date);
				sb.append(calendar.get(Calendar.YEAR));

				b.printLine(b.getResourceString(R.string.report_transaction_id) + sb.toString());
			}
		}
		b.printLine("");

		items.printReport(b);
		b.printLine("");

		summary.printReport(b);
		b.printLine("");


		// The note prints between dash lines only when it is not blank.
		if (!FormatUtil.isBlank(invoice.note)) {
			b.printDashLine();
			b.printLine(invoice.note);
			b.printDashLine();
		}

		addPrintTexts(b);

		String b_footer = AppSettings.getPrinterBillFooter();
		if (!FormatUtil.isBlank(b_footer)) {
			b.printLine("");
			b.printTrimmedWrapped(b_footer, ' ');
		}

		b.printDashLine();
		b.printTrimmedWrapped(b.getResourceString(R.string.report_copiright_notice), ' ');
	}

	/**
	 * Logs the builder output and replaces the inherited buffer's contents with it. setLength(0)
	 * keeps text from an earlier call from piling up.
	 */
	@Override
	public void print(ReportBuilder b) {
		b.printToLog();
		buffer.setLength(0);
		buffer.append(b.getText());
	}

	/**
	 * Captures the text first, then sends the same builder to a new PrintController with the
	 * drawer opening skipped. A PrintException goes to the caller.
	 */
	@Override
	public void printSummary(ReportBuilder b) throws PrintException {
		print(b);
		new PrintController().printReport(b, DrawerOpenOption.SKIP);
	}

	/**
	 * Slashes and backslashes in the ref become underscores, e.g. ref 12/1/1 gives
	 * "internal_12_1_1". If anything throws, such as a null ref, the plain "internal" is returned.
	 */
	@Override
	public String getTitle() {
		try {
			return "internal_" + invoice.ref.replace("/", "_").replace("\\", "_");
		} catch (Exception ignorable) {
			return "internal";
		}
	}

	/**
	 * Narrow and medium widths share the same single-column body.
	 */
	@Override
	public void printNarrow(ReportBuilder b) throws BillingException {
		printBody(b);
	}

	@Override
	public void printMedium(ReportBuilder b) throws BillingException {
		printBody(b);
	}

	/**
	 * Two-column layout: partner details in a 40-wide column, document details in a 35-wide
	 * column, joined by TextColumns. Unlike printBody, it prints no title, company number or
	 * transaction id, and it shows dates whenever there is a partner, whether or not a payment is
	 * on account.
	 */
	@Override
	public void printWide(ReportBuilder b) throws BillingException {

		String b_title = AppSettings.getPrinterBillHeader();
		if (!FormatUtil.isBlank(b_title)) {
			// A non-blank header goes into the builder's companyName instead of being printed
			// inline.
			b.companyName = b_title;
		}

		b.printLine(AppSettings.getCompanyName());
		b.printLine(buildAddress());
		if (hasAccountTax() && !TextUtils.isEmpty(AppSettings.getCompanyBankAccount())) {
			b.printLine(AppSettings.getCompanyBankAccount());
		}
		addTaxIdLine(b, invoice.inPdv);

		CompanyUnit cu = AppSettings.getCompanyUnit();

		b.printLine(
			b.getResourceString(R.string.report_company_unit_ref)
				+ (cu == null ? " - " : cu.companyUnitRef));
		b.printLine(cu == null ? null : cu.description);
		b.printLine(cu != null ? cu.getFullAddress() : null);

		b.printLine("");

		TextColumns tColumns = new TextColumns();

		StringBuilder sb1 = new StringBuilder();

		// Holds the invoice's partner id; when it is null the left column stays an empty string.
		Long companyUnitId = this.invoice.partnerId;
		if (companyUnitId != null) {
			PartnerEntity p = PartnerEntity.findById(companyUnitId);

			sb1.append(b.getResourceString(R.string.report_partner2));
			sb1.append("\n");

			String name = p.name;
			if (name != null) {
				sb1.append(name);
				sb1.append("\n");
			}
			if (p.oib != null) {
				sb1.append(b.getResourceString(
					p.isVat
						? R.string.report_tax_id2
						: R.string.report_tax_id));
				sb1.append(" ");
				sb1.append(p.oib);
				sb1.append("\n");
			}
			String street = p.street;
			if (street != null) {
				if (p.streetNum != null) {
					street += " " + p.streetNum;
				}
				sb1.append(street);
				sb1.append("\n");
			}
			String town = p.town;
			if (town != null) {
				if (p.zipCode != null) {
					town = p.zipCode + " " + town;
				}
				// The last partner line has no trailing newline.
				sb1.append(town);
			}
		}
		// Added even when there is no partner, so the document details always form the second
		// column.
		tColumns.addColumn(sb1.toString(), 40, 5);

		StringBuilder sb4 = new StringBuilder();
		PosDeviceEntity posDevice = AppSettings.getPosDevice();
		sb4.append(b.getResourceString(R.string.report_internal_document_number));
		sb4.append(invoice.ref);
		sb4.append("\n");

		if (invoice.orderNumber != null) {
			sb4.append(b.getResourceString(R.string.report_order_number));
			sb4.append(invoice.orderNumber);
			sb4.append("\n");
		}
		sb4.append(b.getResourceString(R.string.report_date));
		sb4.append(FormatUtil.formatDateLong(this.invoice.date));
		sb4.append("\n");


		if (invoice.partnerId != null) {
			if (invoice.deliveryDate != null) {
				sb4.append(b.getResourceString(R.string.report_delivery_date));
				sb4.append(FormatUtil.formatDateShort(this.invoice.deliveryDate));
				sb4.append("\n");
			}
			if (invoice.paymentDate != null) {
				sb4.append(b.getResourceString(R.string.report_payment_date));
				sb4.append(FormatUtil.formatDateShort(this.invoice.paymentDate));
				sb4.append("\n");
			}
		}

		if (cu != null && !TextUtils.isEmpty(cu.town)) {
			sb4.append(b.getResourceString(R.string.report_place));
			sb4.append(cu.town);
			sb4.append("\n");
		}

		sb4.append(b.getResourceString(R.string.report_device_number));
		sb4.append(": ");
		// The device number and operator always print here, with "-" when no device is set.
		sb4.append((posDevice != null) ? posDevice.deviceNumber : "-");

		sb4.append("\n");
		sb4.append(b.getResourceString(R.string.report_operator));
		sb4.append(": ");
		sb4.append(User.findById(invoice.userId).getUserNameWithoutDomain());

		tColumns.addColumn(sb4.toString(), 35, 0);
		b.printLine(tColumns.toString());

		b.printLine("");

		items.printReport(b);
		b.printLine("");

		summary.printReport(b);
		b.printLine("");

		if (!FormatUtil.isBlank(invoice.note)) {
			b.printDashLine();
			b.printLine(invoice.note);
			b.printDashLine();
		}

		addPrintTexts(b);

		String b_footer = AppSettings.getPrinterBillFooter();
		if (!FormatUtil.isBlank(b_footer)) {
			// A non-blank footer goes into the builder's companyAddress rather than being printed.
			b.companyAddress = b_footer;
		}

		b.printDashLine();
		b.printTrimmedWrapped(b.getResourceString(R.string.report_copiright_notice), ' ');
	}

	// Mode 1 matches only when set, 2 only when not set, 3 always.
	private boolean matchesTaxMode(boolean isInPdv, byte mode) {
		// For example, mode 1 with true matches, mode 2 with true does not, and any other value
		// such as 0 never matches.
		return (mode == 1 && isInPdv) ||
			(mode == 2 && !isInPdv) ||
			(mode == 3);
	}

}
