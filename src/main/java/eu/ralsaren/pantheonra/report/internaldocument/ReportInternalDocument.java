/*
 * Builds the printable and on-screen form of an internal (non-sales) document from one stored
 * invoice. The constructor loads the invoice, rejects any other invoice type, and prepares the
 * item and signature sections once; the print methods then push company data, document data,
 * partner data, the items, the signatures, the note, matching extra texts and the footer into a
 * ReportBuilder. The 32- and 42-column layouts share one routine that prints line by line, while
 * the 80-column layout packs partner and document details into two side-by-side columns.
 * printReport fills the preview buffer before sending to the printer.
 */
package eu.ralsaren.pantheonra.report.internaldocument;

import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.PosDevice;
import eu.ralsaren.pantheonra.entity.PrintText;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.enums.Country;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.print.Drawer;
import eu.ralsaren.pantheonra.print.PrintController;
import eu.ralsaren.pantheonra.report.BaseReport;
import eu.ralsaren.pantheonra.report.Columns;
import eu.ralsaren.pantheonra.report.IReportPrintable;
import eu.ralsaren.pantheonra.report.ReportBuilder;
import eu.ralsaren.pantheonra.report.TextColumn;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class ReportInternalDocument extends BaseReport implements IReportPrintable {

	/**
	 * Tag used when a stored print text fails to parse.
	 */
	private static final String LOG = "ReportCompleteInvoice";

	/**
	 * Loaded once in the constructor and read by every print method, so all layouts describe the
	 * same record.
	 */
	private final Invoice invoice;

	/**
	 * Item rows are queried in the constructor and reused by both the printed layouts and
	 * prepareForGUI.
	 */
	private ReportInternalDocumentItem reportInternalDocumentItem;
    private ReportInternalDocumentSignatures reportInternalDocumentSignatures;

	/**
	 * The type check runs before the items are queried, so a non-internal invoice fails with
	 * BusinessError and no sections are built.
	 */
	public ReportInternalDocument(final Long _idInvoice) throws BusinessError {
		invoice = Invoice.get(_idInvoice);
		if (invoice.invoice_type != InvoiceType.INTERNAL) {
			throw new BusinessError(R.string.error_invoice_invalid_type);
		}
        reportInternalDocumentItem = new ReportInternalDocumentItem();
        reportInternalDocumentItem.reportQuery(_idInvoice);
        reportInternalDocumentSignatures = new ReportInternalDocumentSignatures(invoice);
	}

	@Override
	public void prepareFor32(final ReportBuilder _rb) throws BusinessError {
        // The 32- and 42-column layouts share one routine; line wrapping follows the builder's own
        // width.
        printInvoice32And42(_rb);
	}

	@Override
	public void prepareFor42(final ReportBuilder _rb) throws BusinessError {
        printInvoice32And42(_rb);
	}

	private void printInvoice32And42(ReportBuilder _rb) throws BusinessError {
		final String head = AppSettings.getPrinterBillHeader();
		if (!Format.isEmpty(head)) {
			_rb.addTextCenterTrimmed(head, ' ');
			_rb.addText("");
		}

		_rb.addTextCenterTrimmed(_rb.getString(R.string.report_title_internal_document).toUpperCase(), ' ');
        _rb.addText("");

		_rb.addText(AppSettings.getCompanyName());
		_rb.addText(getCompanyAddress());
		// The bank account appears only when some payment on the invoice uses the ACCOUNT method
		// and an account is configured.
		if(isTransaction() && !TextUtils.isEmpty(AppSettings.getCompanyBankAccount())) {
            _rb.addText(_rb.getString(R.string.report_bank_account_abbreviation) + ": " + AppSettings.getCompanyBankAccount());
        }
        addCompanyTaxId(_rb, invoice.is_in_pdv);
		if (AppSettings.getCompanyMb() != null) {
			_rb.addText(_rb.getString(R.string.report_company_id) + " " + AppSettings.getCompanyMb());
		}

		final CompanyUnit cu = AppSettings.getCompanyUnit();
		// A missing company unit prints " - " after the label, and the description and address
		// lines then receive null.
		_rb.addText(_rb.getString(R.string.report_company_unit_ref) + (cu == null ? " - " : cu.company_unit_ref));
		_rb.addText(cu == null ? null : cu.description);
		_rb.addText(cu != null ? cu.getAddressLine() : null);
        _rb.addText("");

		_rb.addText(_rb.getString(R.string.report_internal_document_number) + invoice.invoice_ref);
		_rb.addText(_rb.getString(R.string.report_date) + Format.localDateTime(invoice.invoice_uts));
		if (invoice.order_number != null) {
			_rb.addText(_rb.getString(R.string.report_order_number) + invoice.order_number);
		}

		// Delivery and payment dates need both a partner and an account payment; the 80-column
		// layout drops the account condition.
		if (invoice.partner_id != null && isTransaction()) {
			if (invoice.delivery_uts != null) {
				_rb.addText(_rb.getString(R.string.report_delivery_date) + Format.localDate(invoice.delivery_uts));
			}
			if (invoice.payment_uts != null) {
				_rb.addText(_rb.getString(R.string.report_payment_date) + Format.localDate(invoice.payment_uts));
			}
		}
		if (cu != null && !TextUtils.isEmpty(cu.town)) {
			_rb.addText(_rb.getString(R.string.report_place) + cu.town);
		}
		final String uname = User.get(invoice.user_id).getUserName();
		final PosDevice posDevice = AppSettings.getPosDevice();
		// The second argument is the line width less the length of the operator text; on a
		// 42-character line with "Operator:xy" (11 characters) it is 31.
		final Columns layout = new Columns(_rb, 0, _rb.getWidth() - (_rb.getString(R.string.report_operator) + ":" + uname).length());
		// first column left-aligned, second right-aligned
		layout.setAlignements(0, 1);

		layout.build(
				_rb.getString(R.string.report_device_number) + " " + (posDevice == null ? "-" : posDevice.device_number),
				_rb.getString(R.string.report_operator) + ":" + uname);

		// The partner block, and the transaction reference inside it, is printed only when the
		// invoice names a partner.
		if (invoice.partner_id != null) {
			_rb.addText("");

			final Partner partner = Partner.get(invoice.partner_id);

			_rb.addText(_rb.getString(R.string.report_partner2));
			if (partner.name != null) {
				_rb.addWrappedText(partner.name);
			}
			if (partner.oib != null) {
				// The tax id label switches on the partner's VAT flag.
				_rb.addText(_rb.getString(partner.is_vat ? R.string.report_tax_id2 : R.string.report_tax_id) + " " + partner.oib);
			}
			if (partner.street != null) {
				String st = partner.street;
				if (partner.street_num != null) {
					st += " " + partner.street_num;
				}
				_rb.addWrappedText(st);
			}
			if (partner.town != null) {
				String st = partner.town;
				if (partner.zip_code != null) {
					st = partner.zip_code + " " + st;
				}
				_rb.addWrappedText(st);
			}

            if(isTransaction()){
                // The reference is "00 ", the partner code without its first character, "-", the
                // invoice number zero-padded to five digits, then the four-digit year of the
                // invoice time; code "K0815" with number 42 gives "00 0815-00042" followed by that
                // year.
                StringBuilder callNumber = new StringBuilder("00 ");
                if(invoice.partner_id != null) {
                    callNumber.append(partner.code.substring(1));
                    callNumber.append("-");
                }
                callNumber.append(String.format(Locale.US, "%05d", invoice.invoice_num));
                Calendar cal = Calendar.getInstance();
                cal.setTime(invoice.invoice_uts);
                callNumber.append(cal.get(Calendar.YEAR));
                _rb.addText(_rb.getString(R.string.report_transaction_id) + callNumber.toString());
            }
		}

		_rb.addText("");


		reportInternalDocumentItem.prepareForPrint(_rb);

		_rb.addText("");

        reportInternalDocumentSignatures.prepareForPrint(_rb);

        _rb.addText("");

		if (!Format.isEmpty(invoice.note)) { // NAPOMENA
			_rb.addLine();
			_rb.addText(invoice.note);
			_rb.addLine();
		}

		printAdditionalTexts(_rb);

		final String foot = AppSettings.getPrinterBillFooter();
		if (!Format.isEmpty(foot)) {
			_rb.addText("");
			_rb.addTextCenterTrimmed(foot, ' ');
		}
        _rb.addLine();
        _rb.addTextCenterTrimmed(_rb.getString(R.string.report_copiright_notice), ' ');
	}

    /**
     * Each item becomes one row map with keys column1 to column4: name, quantity, unit price with
     * tax and amount with tax.
     */
    public ArrayList<HashMap<String, String>> prepareForGUI() {
        final ArrayList<HashMap<String, String>> hashMapArrayList = new ArrayList<>();

        for (ReportInternalDocumentItem.StavkaRacuna item : reportInternalDocumentItem.items) {
            final HashMap<String, String> map = new HashMap<>();
            map.put("column1", item.name);
            // toPlainString keeps the quantity out of exponent notation.
            map.put("column2", item.quantity.toPlainString());
            map.put("column3", Format.localCurrency(item.price_with_tax));
            map.put("column4", Format.localCurrency(item.amount_with_tax));
            hashMapArrayList.add(map);
        }
        return hashMapArrayList;
    }

	@Override
	public void printPreview(final ReportBuilder _rb) {
		// The builder text is logged and then replaces the whole preview buffer, so repeated
		// previews never pile up.
		_rb.sendToLog();

		printPreviewBuffer.setLength(0);
		printPreviewBuffer.append(_rb.getText());
	}

	@Override
	public void printReport(final ReportBuilder _rb) throws PantheonError {
		// The preview is refreshed before the printer is called, so it matches what was sent even
		// if printing throws.
		printPreview(_rb);

		final PrintController pc = new PrintController();
		pc.sendToPrinter(_rb, Drawer.SKIP);
	}

	@Override
	public String getFilename() {
		try {
            // Slashes and backslashes in the reference become underscores so it can serve as a
            // file name; a null reference throws inside the try and falls back to "internal".
            final String filename = invoice.invoice_ref.replace("/", "_").replace("\\", "_");
			return "internal_" + filename;
		} catch (final Exception ex) {
			return "internal";
		}
	}

	/**
	 * True as soon as any payment line's type uses the ACCOUNT method; an invoice with no payment
	 * lines yields false. Each call looks the payment types up again.
	 */
	private boolean isTransaction() {
		for (InvoicePaymentType ipt : invoice.getPaymentTypes()) {
			PaymentType pt = PaymentType.get(ipt.payment_type_id);
			if (pt.payment_method == PaymentMethod.ACCOUNT) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A stored text is printed only when it lists this invoice type, shares a payment type with
	 * the invoice, passes the canceled filter and is not marked to be shown as a note.
	 */
	private void printAdditionalTexts(ReportBuilder _rb) {
        ArrayList<PrintText> texts = PrintText.query();

        for (PrintText text : texts) {
			try {
                if (text.getInvoiceTypes().contains(invoice.invoice_type) &&
                    checkPaymentTypes(invoice.getPaymentTypes(), text.getPaymentTypes()) &&
                    checkCanceled(invoice.is_canceled, text.getCanceled()) &&
					!text.getShowAsNote()) {
                    _rb.addText(text.text);
                }
			} catch (PantheonError e) {
				Log.error(LOG, "error parsing data from printtext");
			}
		}
	}

	/**
	 * True if at least one of the invoice's payment types occurs in the text's list; an empty list
	 * on either side gives false.
	 */
	private boolean checkPaymentTypes(ArrayList<InvoicePaymentType> types1, ArrayList<PaymentType> types2) {
		for (InvoicePaymentType type : types1) {
			PaymentType t = PaymentType.get(type.payment_type_id);
			if (types2.contains(t)) {
				return true;
			}
		}
		return false;
	}

	// canceled: 1 = only canceled, 2 = only not canceled, 3 = either
	private boolean checkCanceled(boolean is_canceled, byte canceled) {
		// Any other value, such as 0, matches nothing and hides the text.
		return canceled == 1 && is_canceled ||
		canceled == 2 && !is_canceled ||
		canceled == 3;
	}

	@Override
	public void prepareFor80(final ReportBuilder _rb) throws BusinessError {
		final String head = AppSettings.getPrinterBillHeader();
		if (!Format.isEmpty(head)) {
			// Header and footer are set as builder fields here rather than added as body lines as
			// in the narrow layouts.
			_rb.header = head;
		}

		_rb.addText(AppSettings.getCompanyName());
		_rb.addText(getCompanyAddress());
        if(isTransaction() && !TextUtils.isEmpty(AppSettings.getCompanyBankAccount())) {
            // Unlike the narrow layouts, the account number is printed without a label.
            _rb.addText(AppSettings.getCompanyBankAccount());
        }
        addCompanyTaxId(_rb, invoice.is_in_pdv);

		final CompanyUnit cu = AppSettings.getCompanyUnit();
		_rb.addText(_rb.getString(R.string.report_company_unit_ref) + (cu == null ? " - " : cu.company_unit_ref));
		_rb.addText(cu == null ? null : cu.description);
		_rb.addText(cu != null ? cu.getAddressLine() : null);
        _rb.addText("");

		// The left column carries the partner block and the right column the document details;
		// both are rendered together as one text.
		final TextColumn columns = new TextColumn();
		StringBuilder sb = new StringBuilder();
		if (invoice.partner_id != null) {
			final Partner partner = Partner.get(invoice.partner_id);

			sb.append(_rb.getString(R.string.report_partner2)).append("\n");
			if (partner.name != null) {
				sb.append(partner.name).append("\n");
			}
			if (partner.oib != null) {
				sb.append(_rb.getString(partner.is_vat ? R.string.report_tax_id2 : R.string.report_tax_id)).append(" ").append(partner.oib).append("\n");
			}
			if (partner.street != null) {
				String st = partner.street;
				if (partner.street_num != null) {
					st += " " + partner.street_num;
				}
				sb.append(st).append("\n");
			}
			if (partner.town != null) {
				String st = partner.town;
				if (partner.zip_code != null) {
					st = partner.zip_code + " " + st;
				}
				sb.append(st);
			}
		}
		// The partner column is added even when the invoice has no partner, in which case its text
		// is empty.
		columns.addColumn(sb.toString(), 40, 5);

		sb = new StringBuilder();
		final PosDevice pd = AppSettings.getPosDevice();
        sb.append(_rb.getString(R.string.report_internal_document_number)).append(invoice.invoice_ref).append("\n");
		if (invoice.order_number != null) {
			sb.append(_rb.getString(R.string.report_order_number)).append(invoice.order_number).append("\n");
		}
		sb.append(_rb.getString(R.string.report_date)).append(Format.localDateTime(invoice.invoice_uts)).append("\n");
		if (invoice.partner_id != null) {
			if (invoice.delivery_uts != null) {
				sb.append(_rb.getString(R.string.report_delivery_date)).append(Format.localDate(invoice.delivery_uts)).append("\n");
			}
			if (invoice.payment_uts != null) {
				sb.append(_rb.getString(R.string.report_payment_date)).append(Format.localDate(invoice.payment_uts)).append("\n");
			}
		}
		if (cu != null && !TextUtils.isEmpty(cu.town)) {
			sb.append(_rb.getString(R.string.report_place)).append(cu.town).append("\n");
		}
		// Device number and operator sit in the right column here instead of the separate two-part
		// line used in the narrow layouts.
		sb.append(_rb.getString(R.string.report_device_number)).append(": ").append(pd == null ? "-" : pd.device_number).append("\n");
		sb.append(_rb.getString(R.string.report_operator)).append(": ").append(User.get(invoice.user_id).getUserName());
		columns.addColumn(sb.toString(), 35, 0);

		_rb.addText(columns.toString());
		_rb.addText("");

		reportInternalDocumentItem.prepareForPrint(_rb);

		_rb.addText("");

        reportInternalDocumentSignatures.prepareForPrint(_rb);

        _rb.addText("");

		if (!Format.isEmpty(invoice.note)) { // NAPOMENA
			_rb.addLine();
			_rb.addText(invoice.note);
			_rb.addLine();
		}

		printAdditionalTexts(_rb);

		final String foot = AppSettings.getPrinterBillFooter();
		if (!Format.isEmpty(foot)) {
			_rb.footer = foot;
		}
        _rb.addLine();
        _rb.addTextCenterTrimmed(_rb.getString(R.string.report_copiright_notice), ' ');
	}

    // Slovenian VAT payers get the "SI " prefix on their tax id
    private void addCompanyTaxId(final ReportBuilder _rb, final boolean _isInPDV) {
        String oib = AppSettings.getCompanyOib();
        // The check uses contains, so an id that already has "SI" anywhere in it is left
        // unchanged.
        if (AppSettings.getCountry() == Country.SLOVENIA && AppSettings.isCompanyVat() && !oib.contains("SI")) {
            oib = "SI " + oib;
        }
        // The label is chosen by the invoice's VAT flag, apart from the country-based prefix
        // decision.
        _rb.addText(_rb.getString(_isInPDV ?
                R.string.report_tax_id2:
                R.string.report_tax_id) + ": " + oib);
    }
}
