/*
 * Renders one cash-receipt invoice as report text: a narrow layout for compact and wide output,
 * and a two-column header layout for full output. The constructor loads the invoice and rejects
 * any other invoice type with a BillingException. It also prepares the item table and payment
 * summary that every layout later prints. Each layout writes company data, invoice data, partner
 * data, items, payments, tax summary, note, configured print texts and footers in that order.
 * preview stores the finished text in the buffer shared by ReportBase, and export does the same
 * before sending the report to the printer.
 */
package receipt;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import app.config.AppSettings;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import error.AppException;
import app.invoice2.PaymentSummary;
import app.model.CompanyUnit;
import app.model.Invoice2;
import app.model.InvoicePayment;
import app.model.Partner;
import app.model.PaymentType;
import app.model.PosDevice;
import app.model.PrintTextEntity;
import app.model.UserEntity;
import app.money.BillingException;
import eu.ralsaren.pantheonra.print.DrawerOpenOption;
import app.printing.PrintController;
import app.printing.PrinterException;
import app.report.ColumnText;
import app.report.Printable;
import app.report.ReportBase;
import app.report.ReportBuilder;
import app.report.TableWriter;
import eu.ralsaren.pantheonra.util.Format;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class CashReceiptPrinter extends ReportBase implements Printable {
	/**
	 * Fixed instant compared with the current clock in printTaxNote; the note appears only once
	 * device time is past it, whatever the invoice date is.
	 */
	private static final Date taxChangeDate = new Date(1546297200080L);

	/**
	 * Loaded once in the constructor and read by every print method, so all layouts describe this
	 * one invoice.
	 */
	private final Invoice2 invoice;
	/**
	 * Items of the same invoice, loaded at construction and printed between the header block and
	 * the payment block.
	 */
	private InvoiceItemsPrinter itemsTable;
	/**
	 * Tax breakdown built from the invoice at construction and printed after the payment rows.
	 */
	private PaymentSummary taxSummary;

	/**
	 * The type check runs right after loading, so no items or summary are built for an invoice
	 * that is not a cash receipt.
	 */
	public CashReceiptPrinter(Long invoiceId) throws BillingException {
		invoice = Invoice2.findById(invoiceId);
		if (invoice.invoiceType != InvoiceType.CASH_RECEIPT)
			throw new BillingException(R.string.report_cash_receipt_invalid);

		itemsTable = new InvoiceItemsPrinter();
		itemsTable.loadItems(invoiceId);

		taxSummary = new PaymentSummary(invoice);
	}

	/**
	 * Slovenian VAT-registered companies get an "SI " prefix unless the id already contains SI
	 * anywhere, so 12345678 prints as SI 12345678. The label is the VAT id when inPdv is true and
	 * the sales-tax id otherwise.
	 */
	private void printCompanyVatId(ReportBuilder report, boolean inPdv) {
		String companyVatId = AppSettings.getCompanyOib();
		if (AppSettings.getCountry() == Country.SLOVENIA) {
			if (AppSettings.isCompanyVat() && !companyVatId.contains("SI")) {
				companyVatId = "SI " + companyVatId;
			}
		}
		int vatIdLabel = inPdv ? R.string.report_vat_id : R.string.report_sales_tax_id;
		report.addLine(report.getResourceString(vatIdLabel) + ": " + companyVatId);
	}

	private void printTaxNote(ReportBuilder report) {
		// Compares against the time of printing, so the same invoice can print with or without the
		// note depending on when it is printed.
		if (AppSettings.getCountry() == Country.CROATIA && taxChangeDate.before(new Date())) {
			report.addCenteredTrimmed(report.getResourceString(R.string.report_tax_change_note), ' ');
			report.appendDashLine();
		}
	}

	// mode 1: only canceled, 2: only non-canceled, 3: both
	private boolean matchesMode(boolean canceled, byte mode) {
		// Any mode other than 1, 2 or 3 matches nothing, so a print text with such a value is
		// never shown.
		return (mode == 1 && canceled) || (mode == 2 && !canceled) || mode == 3;
	}

	/**
	 * Stops at the first payment whose type is in the list; with no payments or an empty type list
	 * it returns false.
	 */
	private boolean hasMatchingPaymentType(ArrayList<InvoicePayment> payments, ArrayList<PaymentType> paymentTypes) {
		for (InvoicePayment payment : payments) {
			if (paymentTypes.contains(PaymentType.findById(payment.paymentTypeId))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks up each payment's type by id on every call. True when at least one payment uses the
	 * ACCOUNT method, which gates the bank account, the dates and the reference number.
	 */
	private boolean hasAccountItems() {
		for (InvoicePayment payment : invoice.getPayments()) {
			if (PaymentType.findById(payment.paymentTypeId).paymentMethod == PaymentMethod.ACCOUNT) {
				return true;
			}
		}
		return false;
	}

	private void printPrintTexts(ReportBuilder report) {
		// A print text is added only when the invoice type, at least one payment type and the
		// canceled mode all match.
		for (PrintTextEntity printText : PrintTextEntity.findAll()) {
			try {
				if (printText.getInvoiceTypes().contains(invoice.invoiceType) && hasMatchingPaymentType(invoice.getPayments(), printText.getPaymentTypes()) && matchesMode(invoice.canceled, printText.getCanceled())) {
					// Texts flagged to show as a note are left out of this inline block.
					if (!printText.isShowAsNote()) {
						report.addLine(printText.text);
					}
				}
			} catch (AppException e) {
				// A text whose data cannot be parsed is logged and skipped, and the loop goes on
				// with the remaining texts.
				Log.error("ReportCompleteCashReceipt", "error parsing data from printtext");
			}
		}
	}

	/**
	 * Writes the narrow receipt top to bottom for both compact and wide output. It throws
	 * BillingException when the invoice has no payments, but only after the header and items are
	 * already appended to report.
	 */
	private void printReceipt(ReportBuilder report) throws BillingException {
		String headerText;
		headerText = AppSettings.getPrinterBillHeader();
		if (!Format.isEmpty(headerText)) {
			report.addCenteredTrimmed(headerText, ' ');
			report.addLine("");
		}

		report.addCenteredTrimmed(report.getResourceString(R.string.invoice_title_cash).toUpperCase(), ' ');

		report.addLine("");
		report.addLine(AppSettings.getCompanyName());

		report.addLine(buildHeader());

		// The bank account line needs both an account payment and a non-empty configured account.
		if (hasAccountItems()) {
			if (!TextUtils.isEmpty(AppSettings.getCompanyBankAccount()))
				report.addLine(report.getResourceString(R.string.report_bank_account) + ": " + AppSettings.getCompanyBankAccount());
		}
		if (AppSettings.getCompanyMb() != null) {
			report.addLine(report.getResourceString(R.string.report_reg_number) + " " + AppSettings.getCompanyMb());
		}

		CompanyUnit companyUnit = AppSettings.getCompanyUnit();
		report.addLine(companyUnit == null ? null : companyUnit.description);
		report.addLine(companyUnit == null ? null : companyUnit.getAddress());
		printCompanyVatId(report, invoice.inPdv);
		// A missing company unit prints " - " in place of the unit reference.
		report.addLine(report.getResourceString(R.string.report_shopunit) + (companyUnit == null ? " - " : companyUnit.companyUnitRef));

		report.addLine("");
		report.addLine(report.getResourceString(R.string.invoice_pdf_id) + invoice.invoiceRef);
		report.addLine(report.getResourceString(R.string.report_invoice_date_issued) + Format.localDateTime(invoice.invoiceDate));

		if (invoice.orderNumber != null) {
			report.addLine(report.getResourceString(R.string.invoice_pdf_order_number) + invoice.orderNumber);
		}

		// Delivery and due dates are shown only for partner invoices with at least one account
		// payment.
		if (invoice.partnerId != null && hasAccountItems()) {
			if (invoice.deliveryDate != null) {
				report.addLine(report.getResourceString(R.string.report_invoice_delivery_date) + Format.localDate(invoice.deliveryDate));
			}
			if (invoice.paymentDate != null) {
				report.addLine(report.getResourceString(R.string.invoice_due_date) + Format.localDate(invoice.paymentDate));
			}
		}
		if (companyUnit != null && !TextUtils.isEmpty(companyUnit.town))
			report.addLine(report.getResourceString(R.string.invoice_issue_place) + companyUnit.town);

		UserEntity user = UserEntity.findById(invoice.userId);
		String cashierUserName = user.getBaseUsername();
		PosDevice posDevice = AppSettings.getPosDevice();
		// Without a configured POS device the label shows "-".
		String posDeviceName = posDevice == null ? "-" : String.valueOf(posDevice.deviceNumber);
		String labelLeft = report.getResourceString(R.string.report_pos) + " " + posDeviceName;
		String labelRight = report.getResourceString(R.string.report_cashier) + ":" + cashierUserName;

		// The second column starts at line width minus the cashier label length, so that label
		// ends at the line's edge; with width 32 and a 12-character label it starts at 20.
		TableWriter table = new TableWriter(report, 0, report.getLineWidth() - labelRight.length());
		table.setAlignments(0, 1);
		table.writeRow(labelLeft, labelRight);

		if (invoice.partnerId != null) {
			report.addLine("");
			Partner partner = Partner.findByPartnerId(invoice.partnerId);

			report.addLine(report.getResourceString(R.string.partner));

			String name = partner.name;
			if (name != null)
				report.addWrappedText(name);

			if (partner.oib != null)
				report.addLine((partner.isVat ? report.getResourceString(R.string.report_vat_id) : report.getResourceString(R.string.report_sales_tax_id)) + " " + partner.oib);

			String streetAddress = partner.street;

			if (streetAddress != null) {
				String streetNum = partner.streetNum;
				if (streetNum != null)
					streetAddress = streetAddress + " " + streetNum;
				report.addWrappedText(streetAddress);
			}

			String townName = partner.town;
			if (townName != null) {
				String zipCode = partner.zipCode;
				if (zipCode != null)
					townName = zipCode + " " + townName;
				report.addWrappedText(townName);
			}
			if (hasAccountItems()) {
				// Reference number is "00 ", then the partner code without its first character, a
				// dash, the invoice number padded to five digits, and the invoice year with no
				// separator; code K17 and number 42 give 00 17-00042 followed by the year.
				StringBuilder referenceNumberSb = new StringBuilder("00 ");
				if (invoice.partnerId != null) {
					// substring(1) needs a non-empty partner code; an empty code throws
					// StringIndexOutOfBoundsException and a null code throws NullPointerException.
					referenceNumberSb.append(partner.code.substring(1));
					referenceNumberSb.append("-");
				}
				// Locale.US keeps the padded digits ASCII whatever the device locale is.
				referenceNumberSb.append(String.format(Locale.US, "%05d", invoice.invoiceNum));

				Calendar c = Calendar.getInstance();
				c.setTime(invoice.invoiceDate);
				referenceNumberSb.append(c.get(Calendar.YEAR));
				report.addLine(report.getResourceString(R.string.report_reference_num) + referenceNumberSb.toString());
			}
		}

		report.addLine("");
		itemsTable.print(report);
		report.addLine("");

		ArrayList<InvoicePayment> payments = invoice.getPayments();

		// Checked only after header and items are written, so a caller catching this exception
		// holds a partly filled report.
		if (payments.size() == 0)
			throw new BillingException(R.string.report_cash_only);
		
		report.addLine(report.getResourceString(R.string.report_due));
		report.appendDashLine();

		String totalAmountWithTaxDueText = Format.localCurrency(invoice.totalAmountWithTax);
		String totalAmountWithTaxPaidText = Format.localCurrency(invoice.paidAmount);

		// Reserves room for the paid total plus one space at the right edge; per-payment amounts
		// use the same column.
		TableWriter paymentTable = new TableWriter(report, 0, report.getLineWidth() - totalAmountWithTaxPaidText.length() - 1);
		paymentTable.setAlignments(0, 1);

		// In Croatia a single payment is shown by its payment method, and several payments
		// collapse into one OTHER row; both forms show the paid total.
		if (AppSettings.getCountry() == Country.CROATIA) {
			if (invoice.getPayments().size() == 1) {
				paymentTable.writeRow(PaymentType.findById(invoice.getPayments().get(0).paymentTypeId).paymentMethod, totalAmountWithTaxPaidText);
			} else {
				paymentTable.writeRow(PaymentMethod.OTHER.toString(), totalAmountWithTaxPaidText);
			}
		} else {
			// Elsewhere, a single payment on a non-canceled invoice shows the paid total; a
			// canceled invoice or several payments list each payment with its own amount.
			if (invoice.getPayments().size() == 1 && !invoice.canceled) {
				paymentTable.writeRow(invoice.getPayments().get(0).paymentTypeName.trim(), totalAmountWithTaxPaidText);
			} else {
				for (InvoicePayment payment: invoice.getPayments()) {
					paymentTable.writeRow(payment.paymentTypeName.trim(), Format.localCurrency(payment.amount));
				}
			}
		}

		report.addLine("");

		taxSummary.print(report);

		report.addLine("");

		// The invoice note is framed by dash lines only when it is present.
		if (!Format.isEmpty(invoice.note)) {
			report.appendDashLine();
			report.addLine(invoice.note);
			report.appendDashLine();
		}

		printPrintTexts(report);

		String footerText = AppSettings.getPrinterBillFooter();
		if (!Format.isEmpty(footerText)) {
			report.addLine("");
			report.addCenteredTrimmed(footerText, ' ');
		}

		report.appendDashLine();

		// The tax note, when due, sits between the closing dash line and the final footer line.
		printTaxNote(report);

		report.addCenteredTrimmed(report.getResourceString(R.string.invoice_footer_2), ' ');
	}

	@Override
	public void preview(ReportBuilder report) {
		// Logs the report buffer, then replaces the static buffer shared by all ReportBase
		// instances with this report's text; clearing it first keeps an earlier report's text out.
		report.logBuffer();

		ReportBase.buffer.setLength(0);
		ReportBase.buffer.append(report.getText());
	}

	@Override
	public void export(ReportBuilder report) throws PrinterException {
		// Running preview first leaves the shared buffer holding the same text that is sent to the
		// printer; the drawer-open step is skipped for this print.
		preview(report);

		PrintController pc = new PrintController();
		pc.printReport(report, DrawerOpenOption.SKIP);
	}

	@Override
	public void printCompact(ReportBuilder report) throws BillingException {
		// Compact and wide output share the same layout.
		printReceipt(report);
	}

	@Override
	public void printWide(ReportBuilder report) throws BillingException {
		printReceipt(report);
	}

	/**
	 * Header and footer text go into report.headerText and report.footerText instead of the body,
	 * and the bank account prints without a label. Partner and invoice data sit side by side in
	 * two ColumnText columns. Unlike printReceipt, there is no title, registration number or
	 * reference number, and the dates appear for any partner invoice.
	 */
	@Override
	public void printFull(ReportBuilder report) throws BillingException {
		String headerText;
		headerText = AppSettings.getPrinterBillHeader();
		if (!Format.isEmpty(headerText))
			report.headerText = headerText;

		report.addLine(AppSettings.getCompanyName());

		report.addLine(buildHeader());

		if (hasAccountItems() && !TextUtils.isEmpty(AppSettings.getCompanyBankAccount()))
			report.addLine(AppSettings.getCompanyBankAccount());

		CompanyUnit companyUnit = AppSettings.getCompanyUnit();
		report.addLine(companyUnit == null ? null : companyUnit.description);
		report.addLine(companyUnit == null ? null : companyUnit.getAddress());
		printCompanyVatId(report, invoice.inPdv);
		report.addLine(report.getResourceString(R.string.report_shopunit) + (companyUnit == null ? " - " : companyUnit.companyUnitRef));

		report.addLine("");

		ColumnText table = new ColumnText();

		StringBuilder sb = new StringBuilder();

		Long partnerId = invoice.partnerId;
		if (partnerId != null) {
			Partner partner = Partner.findByPartnerId(partnerId);

			sb.append(report.getResourceString(R.string.partner));
			sb.append("\n");

			String name = partner.name;
			if (name != null) {
				sb.append(name);
				sb.append("\n");
			}

			if (partner.oib != null) {
				sb.append((partner.isVat ? report.getResourceString(R.string.report_vat_id) : report.getResourceString(R.string.report_sales_tax_id)) + " ");
				sb.append(partner.oib);
				sb.append("\n");
			}

			String streetAddress = partner.street;
			if (streetAddress != null) {
				String streetNum = partner.streetNum;
				if (streetNum != null)
					streetAddress = streetAddress + " " + streetNum;
				sb.append(streetAddress);
				sb.append("\n");
			}

			String townName = partner.town;
			if (townName != null) {
				String zipCode = partner.zipCode;
				if (zipCode != null)
					townName = zipCode + " " + townName;
				sb.append(townName);
			}
		}
		// The partner column is added even when no partner is set, with empty text.
		table.addColumn(sb.toString(), 40, 5);

		sb.setLength(0);

		PosDevice posDevice = AppSettings.getPosDevice();
		sb.append(report.getResourceString(R.string.invoice_pdf_id));
		sb.append(invoice.invoiceRef);
		sb.append("\n");

		if (invoice.orderNumber != null) {
			sb.append(report.getResourceString(R.string.invoice_pdf_order_number));
			sb.append(invoice.orderNumber);
			sb.append("\n");
		}

		sb.append(report.getResourceString(R.string.report_invoice_date_issued));
		sb.append(Format.localDateTime(invoice.invoiceDate));
		sb.append("\n");

		if (invoice.partnerId != null) {
			if (invoice.deliveryDate != null) {
				sb.append(report.getResourceString(R.string.report_invoice_delivery_date));
				sb.append(Format.localDate(invoice.deliveryDate));
				sb.append("\n");
			}

			if (invoice.paymentDate != null) {
				sb.append(report.getResourceString(R.string.invoice_due_date));
				sb.append(Format.localDate(invoice.paymentDate));
				sb.append("\n");
			}
		}

		if (companyUnit != null && !TextUtils.isEmpty(companyUnit.town)) {
			sb.append(report.getResourceString(R.string.invoice_issue_place));
			sb.append(companyUnit.town);
			sb.append("\n");
		}

		sb.append(report.getResourceString(R.string.report_pos));
		sb.append(": ");
		sb.append(posDevice == null ? "-" : posDevice.deviceNumber);
		sb.append("\n");
		sb.append(report.getResourceString(R.string.report_cashier));
		sb.append(": ");
		sb.append(UserEntity.findById(invoice.userId).getBaseUsername());

		// Invoice data form the second column; table.toString renders both columns, which are then
		// added as one report line.
		table.addColumn(sb.toString(), 35, 0);

		report.addLine(table.toString());
		report.addLine("");

		itemsTable.print(report);

		report.addLine("");

		ArrayList<InvoicePayment> payments = invoice.getPayments();

		// As in printReceipt, the empty-payment check comes after the items are already written.
		if (payments.size() == 0)
			throw new BillingException(R.string.report_cash_only);
		
		report.addLine(report.getResourceString(R.string.report_due));
		report.appendDashLine();

		String totalAmountWithTaxDueText = Format.localCurrency(invoice.totalAmountWithTax);
		String totalAmountWithTaxPaidText = Format.localCurrency(invoice.paidAmount);

		TableWriter paymentTable = new TableWriter(report, 0, report.getLineWidth() - totalAmountWithTaxPaidText.length() - 1);
		paymentTable.setAlignments(0, 1);

		// Payment rows follow the same country rules as printReceipt.
		if (AppSettings.getCountry() == Country.CROATIA) {
			if (invoice.getPayments().size() == 1) {
				paymentTable.writeRow(PaymentType.findById(invoice.getPayments().get(0).paymentTypeId).paymentMethod, totalAmountWithTaxPaidText);
			} else {
				paymentTable.writeRow(PaymentMethod.OTHER.toString(), totalAmountWithTaxPaidText);
			}
		} else {
			if (invoice.getPayments().size() == 1 && !invoice.canceled) {
				paymentTable.writeRow(invoice.getPayments().get(0).paymentTypeName.trim(), totalAmountWithTaxPaidText);
			} else {
				for (InvoicePayment payment: invoice.getPayments()) {
					paymentTable.writeRow(payment.paymentTypeName.trim(), Format.localCurrency(payment.amount));
				}
			}
		}

		report.addLine("");

		taxSummary.print(report);

		report.addLine("");

		if (!Format.isEmpty(invoice.note)) {
			report.appendDashLine();
			report.addLine(invoice.note);
			report.appendDashLine();
		}

		printPrintTexts(report);

		String footerText = AppSettings.getPrinterBillFooter();
		// Footer text goes to the report's footer field rather than being printed inline.
		if (!Format.isEmpty(footerText))
			report.footerText = footerText;

		report.appendDashLine();

		printTaxNote(report);
		report.addCenteredTrimmed(report.getResourceString(R.string.invoice_footer_2), ' ');
	}

	@Override
	public String getFilename() {
		try {
			// Slashes and backslashes in the reference become underscores, so 12/1/1 gives
			// internal_12_1_1; a null reference throws inside replace and falls back to internal.
			return "internal_" + invoice.invoiceRef.replace("/", "_").replace("\\", "_");
		} catch (Exception e) {
			return "internal";
		}
	}
}
