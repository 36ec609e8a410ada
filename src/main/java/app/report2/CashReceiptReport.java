package app.report2;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.print.DrawerOpenOption;

import error.AppException;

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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.printer2.PrintController;
import app.printer2.PrintException;

import app.report.ColumnLayout;
import app.report.ReceiptFormatter;
import app.report.ReportBuilder;
import app.report.ReportItem;
import app.report.TextColumns;

import app.report3.SignatureBlockReport;

import app.util.FormatUtil;

import app.money.BillingException;

import app.settings.AppSettings;

/**
 * Implements ReportItem so the receipt can be rendered at three widths, given a file-friendly
 * title and sent to the printer.
 */
@SuppressLint("DefaultLocale")
public class CashReceiptReport extends ReceiptFormatter implements ReportItem {

	// After this moment the non-fiscal text is printed on Croatian receipts.
    private final static Date NON_FISCAL_TEXT_DEADLINE = new Date(1546297200080L);

	/**
	 * Loaded once in the constructor; every section reads payments, dates and partner data from
	 * this instance.
	 */
	private final Invoice2 invoice;
	/**
	 * Filled by loadItems in the constructor and printed between the partner block and the payment
	 * section in every layout.
	 */
	private ReceiptItems items;
	/**
	 * Signature block for the same invoice, printed right after the payment rows.
	 */
	private SignatureBlockReport printTemplate;


	/**
	 * Throws BillingException for any invoice whose type is not CASH_RECEIPT, before items are
	 * loaded, so an instance only ever wraps a cash receipt.
	 */
	public CashReceiptReport(final Long invoiceId) throws BillingException {

		invoice = Invoice2.findById(invoiceId);
		if(invoice.type != InvoiceType.CASH_RECEIPT) throw new BillingException(R.string.error_invoice_invalid_type);

		items = new ReceiptItems();
		items.loadItems(invoiceId);

        printTemplate = new SignatureBlockReport(invoice);
	}

    private void printTaxId(ReportBuilder builder, boolean isInPdv) {
        /* Prints the company tax ID; for VAT-registered Slovenian companies the "SI " prefix
         * is added when it is missing.
		 */
		String companyOib = AppSettings.getCompanyOib();
        String oibToPrint = companyOib;
        // The check uses contains, so a tax ID that already has "SI" anywhere in it is printed
        // unchanged; for example 12345678 becomes "SI 12345678" while SI12345678 stays as it is.
        if(AppSettings.getCountry() == Country.SLOVENIA && AppSettings.isCompanyVat() && !companyOib.contains("SI")){
            oibToPrint = "SI " + companyOib;
        }
        // The label is chosen by the invoice's inPdv flag, not by the country setting.
        builder.printLine(builder.getResourceString(
                isInPdv ? R.string.report_tax_id2 : R.string.report_tax_id) + ": " + oibToPrint);
    }

    private void printNonFiscalText(ReportBuilder builder) {
        if(AppSettings.getCountry() == Country.CROATIA){
            if(NON_FISCAL_TEXT_DEADLINE.before(new Date())){
                String nonFiscalNote = builder.getResourceString(R.string.report_non_fiscal_text);
                builder.printTrimmedWrapped(nonFiscalNote, ' ');
                builder.printDashLine();
            }
        }
    }

    /**
	 * Checks if one of the invoice_payment elements matches one of specified payment types.
	 * @param payments payments to compare with the {@code paymentTypes} list
	 * @param paymentTypes payment types to compare with the {@code payments} list
	 * @return true if {@code payments} list contains payment type that's also contained in the
	 * payment types list
	 */
	private boolean hasMatchingPaymentType(ArrayList<InvoicePayment> payments,
										   ArrayList<PaymentType> paymentTypes) {
		// Each payment's type is looked up by id and matched through the list's contains; an empty
		// payments list gives false, so the print text is then skipped.
		for (InvoicePayment payment : payments) {
			PaymentType type = PaymentType.findById(payment.paymentTypeId);
			if (paymentTypes.contains(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Iterates through invoice elements and checks if any payment method belongs to the account
	 * category.
	 *
	 * @return true if one of the invoice elements represents account payment.
	 */
	private boolean hasAccountPayment() {
		// Returns at the first ACCOUNT payment. Every section that depends on it (bank account,
		// delivery and payment dates, payment reference) calls it again, and each call repeats the
		// type lookups.
		for (InvoicePayment payment : invoice.getPayments()) {
			PaymentType type = PaymentType.findById(payment.paymentTypeId);
			if (type.paymentMethod == PaymentMethod.ACCOUNT) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads all elements from printtext store and filters those that match current invoice's details.
	 *
	 * @param builder a buffer into which the printtexts will be printed.
	 */
	private void printPrintTexts(ReportBuilder builder) {
		// A text is printed only when it passes all four filters in turn: invoice type, a matching
		// payment type, the canceled-flag mode, and not being marked as a note. For example, a
		// text for CASH_RECEIPT with mode 2 prints on a non-canceled receipt paid with one of its
		// payment types.
		ArrayList<PrintText> ptArray = PrintText.findAll();
		for (PrintText pt : ptArray) {
			try {
				if (!pt.getInvoiceTypes().contains(invoice.type)){
					continue;
				}
				if(!hasMatchingPaymentType(invoice.getPayments(), pt.getPaymentTypes())) {
					continue;
				}
				if(!matchesTaxMode(invoice.canceled, pt.getCanceled())){
					continue;
				}
				if (pt.isShowAsNote()){
					continue;
				}
				builder.printLine(pt.text);
			} catch (AppException e) {
				// An AppException while reading one text's filters is logged, and only that text
				// is skipped; the loop continues with the rest.
				Log.error("ReportCompleteCashReceipt", "error parsing data from printtext");
			}
		}
	}

	// 1: only when the flag is set, 2: only when it is not set, 3: always
	private boolean matchesTaxMode(boolean isCanceled, byte taxMode) {
		// Any value other than 1, 2 or 3 returns false, so such a text is never printed; for
		// example, mode 1 on a non-canceled invoice gives false, and mode 3 gives true either way.
		return ((taxMode == 1 && isCanceled)
				|| (taxMode == 2 && !isCanceled)
				|| (taxMode == 3));
	}


    /**
     * Writes the whole receipt for the narrow and medium widths, and relies on the builder's width
     * for wrapping and column offsets. Items are already in the builder by the time a missing
     * payment raises BillingException.
     */
    private void printHeaderAndBody(ReportBuilder builder) throws BillingException {

		// Printer bill header (custom per printer)
		String header = AppSettings.getPrinterBillHeader();
		if(!FormatUtil.isBlank(header)) {
			builder.printTrimmedWrapped(header, ' ');
			builder.printLine("");
		}

		// Title
		String hr = builder.getResourceString(R.string.title_cash_receipt).toUpperCase();
		builder.printTrimmedWrapped(hr, ' ');
		builder.printLine("");

		// Company details: address, bank account, company ID, CompanyUnit number
		builder.printLine(AppSettings.getCompanyName());
		builder.printLine(buildAddress());
		// The bank account line appears only when at least one payment uses the ACCOUNT method and
		// a bank account is configured.
		if (hasAccountPayment() && !TextUtils.isEmpty(AppSettings.getCompanyBankAccount())) {
			builder.printLine(builder.getResourceString(R.string.report_bank_account_abbreviation) +
					": " + AppSettings.getCompanyBankAccount());
		}
		if(AppSettings.getCompanyMb() != null){
            builder.printLine(builder.getResourceString(R.string.report_company_id) + " " + AppSettings.getCompanyMb());
		}
        CompanyUnit companyUnit = AppSettings.getCompanyUnit();
        // Without a company unit these lines receive null, and the unit reference line below falls
        // back to " - ".
        builder.printLine(companyUnit == null ? null : companyUnit.description);
        builder.printLine(companyUnit == null ? null : companyUnit.getFullAddress());
		printTaxId(builder, invoice.inPdv);
        builder.printLine(builder.getResourceString(R.string.report_company_unit_ref)
				+ (companyUnit == null ? " - " : companyUnit.companyUnitRef));

        // Invoice number and date
		builder.printLine("");
        builder.printLine(builder.getResourceString(R.string.report_cash_receipt_number) + invoice.ref);
		String dateLine = builder.getResourceString(R.string.report_date) + FormatUtil.formatDateLong(invoice.date);
		builder.printLine(dateLine);

		if(invoice.orderNumber!=null)
		{
			String orderNumber = builder.getResourceString(R.string.report_order_number) + invoice.orderNumber;
			builder.printLine(orderNumber);
		}

		// Delivery and payment dates are printed only for a partner invoice with an account
		// payment; printWide shows them for any partner invoice.
		if(invoice.partnerId!=null && hasAccountPayment()) {
			if(invoice.deliveryDate!= null) {
				dateLine = builder.getResourceString(R.string.report_delivery_date)
						+ FormatUtil.formatDateShort(invoice.deliveryDate);
				builder.printLine(dateLine);
			}
			if (invoice.paymentDate!= null) {
				dateLine = builder.getResourceString(R.string.report_payment_date)
						+ FormatUtil.formatDateShort(invoice.paymentDate);
				builder.printLine(dateLine);
			}
		}

		if(companyUnit != null&&!TextUtils.isEmpty(companyUnit.town)) {
			builder.printLine(builder.getResourceString(R.string.report_place) + companyUnit.town);
		}

		// Expects a user to exist for invoice.userId; the operator name is printed without its
		// domain part.
		String operator = User.findById(invoice.userId).getUserNameWithoutDomain();
		PosDeviceEntity posDevice = AppSettings.getPosDevice();

		// The offset is the builder width minus the length of the operator text; for a width of 32
		// and a 12-character operator text it is 20.
		ColumnLayout se = new ColumnLayout(builder, 0, builder.getWidth() - (builder.getResourceString(R.string.report_operator) + ":" + operator).length());
		se.setAlignment(0, 1);
		se.printRow(builder.getResourceString(R.string.report_device_number) + " " + (posDevice != null ? posDevice.deviceNumber : "-"), builder.getResourceString(R.string.report_operator) + ":" + operator);


		// Partner details: Name ID, VAT ID, Address
		Long partnerId = invoice.partnerId;
		// Partner lines appear only when the invoice has a partner. Each field is skipped when
		// null, and the street number and zip code are added only when their base field is
		// present.
		if(partnerId != null) {
            builder.printLine("");
			PartnerEntity partner = PartnerEntity.findById(partnerId);
            builder.printLine(builder.getResourceString(R.string.report_partner2));
			String partnerName = partner.name;
			if(partnerName != null) {
                builder.printLong(partnerName);
			}
			if(partner.oib != null){
                builder.printLine(builder.getResourceString(
                        partner.isVat ? R.string.report_tax_id2 : R.string.report_tax_id) + " " + partner.oib);
			}
			String partnerAddress = partner.street;
			if(partnerAddress != null){
				if(partner.streetNum != null) {
					partnerAddress = partnerAddress + " " + partner.streetNum;
				}
                builder.printLong(partnerAddress);
			}
			String partnerTown = partner.town;
			if(partnerTown != null){
				if(partner.zipCode != null) {
					partnerTown = partner.zipCode + " " + partnerTown;
				}
                builder.printLong(partnerTown);
			}

			if(hasAccountPayment()){
				// Payment reference: "00 " + partner code + "-" + invoice number + year
				StringBuilder pozivNaBroj = new StringBuilder("00 ");
				if(invoice.partnerId != null){
					pozivNaBroj.append(partner.code.substring(1));
					pozivNaBroj.append("-");
				}
				pozivNaBroj.append(String.format(Locale.US, "%05d", invoice.number));
				Calendar cal = Calendar.getInstance();
				cal.setTime(invoice.date);
				pozivNaBroj.append(cal.get(Calendar.YEAR));

                builder.printLine(builder.getResourceString(R.string.report_transaction_id) + pozivNaBroj.toString());
			}
		}

		// Itemized shopping cart
        builder.printLine("");
		items.printReport(builder);

		// Total and payment method - how much we are paying and how can we pay it
        builder.printLine("");
		// The payment section below assumes at least one payment, so an invoice without payments
		// is rejected here.
		if (invoice.getPayments().size() == 0){
			throw new BillingException(R.string.error_invoice_missing_payment_type);
		}
        builder.printLine(builder.getResourceString(R.string.report_payment_method));
        builder.printDashLine();

        FormatUtil.formatMoney(invoice.totalAmountWithTax);
        String paidAmount = FormatUtil.formatMoney(invoice.paidAmount);
		// The right column is sized from the paid amount plus one space; a 6-character amount on a
		// 32-wide builder gives an offset of 25.
		ColumnLayout se2 = new ColumnLayout(builder, 0, builder.getWidth() - (paidAmount.length() + 1));
		se2.setAlignment(0, 1);

		// In Croatia one row is printed: the payment method of a single payment, or OTHER for
		// several, always with the total paid amount. Elsewhere, a single payment on a
		// non-canceled receipt shows its name with the paid amount; otherwise every payment gets
		// its own row, e.g. cash 10 and card 5 print two rows.
		if(AppSettings.getCountry() == Country.CROATIA) {
			if (invoice.getPayments().size() == 1) {
				PaymentType fullType = PaymentType.findById(invoice.getPayments().get(0).paymentTypeId);
				se2.printRow(fullType.paymentMethod, paidAmount);
			} else {
				se2.printRow(PaymentMethod.OTHER.toString(), paidAmount);
			}
		} else {
			if (invoice.getPayments().size() == 1 && !invoice.canceled) {
				se2.printRow(invoice.getPayments().get(0).paymentTypeName.trim(), paidAmount);
			} else {
				for (InvoicePayment payment : invoice.getPayments()) {
					se2.printRow(payment.paymentTypeName.trim(), FormatUtil.formatMoney(payment.amount));
				}
			}
		}

        builder.printLine("");

        // signature block
		printTemplate.printReport(builder);

        // footers
        builder.printLine("");
		// A non-blank invoice note is framed by dash lines and comes before the print texts and
		// the custom footer.
		if(!FormatUtil.isBlank(invoice.note)){
			builder.printDashLine();
			builder.printLine(invoice.note);
			builder.printDashLine();
		}
		printPrintTexts(builder);
        String data = AppSettings.getPrinterBillFooter();
		if(!FormatUtil.isBlank(data)) {
            builder.printLine("");
			builder.printTrimmedWrapped(data, ' ');
		}
        builder.printDashLine();


        printNonFiscalText(builder);
        builder.printTrimmedWrapped(builder.getResourceString(R.string.report_copiright_notice), ' ');
    }

	@Override
	public void print(ReportBuilder builder) {

		// Replaces the inherited buffer's content rather than appending, so repeated calls keep
		// only the latest receipt text.
		builder.printToLog();
		buffer.setLength(0);
		buffer.append(builder.getText());
	}

	@Override
	public void printSummary(ReportBuilder builder) throws PrintException {
		// Fills the buffer through print first, then hands the same builder to a new
		// PrintController with DrawerOpenOption.SKIP; a PrintException reaches the caller.
		print(builder);
		PrintController controller = new PrintController();
		controller.printReport(builder, DrawerOpenOption.SKIP);
	}

	@Override
	public String getTitle(){
		// Produces "internal_" plus the invoice ref with / and \ turned into _; ref 12/3/1 gives
		// internal_12_3_1. Any exception, such as a null ref, falls back to "internal".
		try {
			StringBuilder buf = new StringBuilder("internal")
					.append("_")
					.append(invoice.ref.replace('/', '_').replace('\\', '_'));

			return buf.toString();
		} catch (Exception e){
			return "internal";
		}
	}

	@Override
	public void printNarrow(ReportBuilder builder) throws BillingException {
		// Narrow and medium output come from the same code and differ only through the builder's
		// width.
		printHeaderAndBody(builder);
	}

	@Override
	public void printMedium(ReportBuilder builder) throws BillingException {
		printHeaderAndBody(builder);
	}

	@Override
	public void printWide(ReportBuilder builder) throws BillingException {

		// Printer bill header (custom per printer)
		String header = AppSettings.getPrinterBillHeader();
		if(!FormatUtil.isBlank(header)) {
			builder.companyName = header;
		}

		builder.printLine(AppSettings.getCompanyName());
		builder.printLine(buildAddress());
		// Unlike the narrow layout, the bank account is printed without its label.
		if (hasAccountPayment() && !TextUtils.isEmpty(AppSettings.getCompanyBankAccount())){
			builder.printLine(AppSettings.getCompanyBankAccount());
		}
        CompanyUnit companyUnit = AppSettings.getCompanyUnit();
        builder.printLine(companyUnit == null ? null : companyUnit.description);
        builder.printLine(companyUnit == null ? null : companyUnit.getFullAddress());
		printTaxId(builder, invoice.inPdv);
        builder.printLine(builder.getResourceString(R.string.report_company_unit_ref)
				+ (companyUnit == null ? " - " : companyUnit.companyUnitRef));
		builder.printLine("");


		// Column one holds the partner block (40 wide) and column two the invoice data (35 wide).
		// Lines inside each column are separated by newlines in the shared StringBuilder, which is
		// cleared between the two columns.
		TextColumns inf = new TextColumns();
		StringBuilder b = new StringBuilder();
		{
			Long partnerId = invoice.partnerId;
			if(partnerId != null){
				PartnerEntity partner = PartnerEntity.findById(partnerId);
				b.append(builder.getResourceString(R.string.report_partner2)).append("\n");
				String partnerName = partner.name;
				if(partnerName != null) {
					b.append(partnerName).append("\n");
				}
				if(partner.oib != null){
					String partnerIdentificationNumber = builder.getResourceString(
							partner.isVat ? R.string.report_tax_id2 : R.string.report_tax_id);
					b.append(partnerIdentificationNumber).append(" ")
                            .append(partner.oib).append("\n");
				}
				String partnerAddress = partner.street;
				if(partnerAddress != null){
					if(partner.streetNum != null) {
						partnerAddress = partnerAddress + " " + partner.streetNum;
					}
					b.append(partnerAddress).append("\n");
				}
				String partnerTown = partner.town;
				if(partnerTown != null){
					if(partner.zipCode != null) {
						partnerTown = partner.zipCode + " " + partnerTown;
					}
					b.append(partnerTown);
				}
			}
		}
		inf.addColumn(b.toString(), 40, 5);

		b.setLength(0);
        PosDeviceEntity posDevice = AppSettings.getPosDevice();
        b.append(builder.getResourceString(R.string.report_cash_receipt_number) + invoice.ref).append("\n");
		if(invoice.orderNumber!=null) {
            b.append(builder.getResourceString(R.string.report_order_number) + invoice.orderNumber).append("\n");
		}
        b.append(builder.getResourceString(R.string.report_date)).append(FormatUtil.formatDateLong(invoice.date)).append("\n");
		// Here a partner alone is enough for the dates; there is no account-payment check.
		if(invoice.partnerId!=null) {
			if (invoice.deliveryDate != null)
                b.append(builder.getResourceString(R.string.report_delivery_date)).append(FormatUtil.formatDateShort(invoice.deliveryDate)).append("\n");
			if (invoice.paymentDate != null)
                b.append(builder.getResourceString(R.string.report_payment_date)).append(FormatUtil.formatDateShort(invoice.paymentDate)).append("\n");
		}
		if(companyUnit != null&&!TextUtils.isEmpty(companyUnit.town)) {
            b.append(builder.getResourceString(R.string.report_place)).append(companyUnit.town).append("\n");
		}
        b.append(builder.getResourceString(R.string.report_device_number)).append(": ").append(posDevice != null ? posDevice.deviceNumber : "-").append("\n")
		 .append(builder.getResourceString(R.string.report_operator)).append(": ").append(User.findById(invoice.userId).getUserNameWithoutDomain());

		inf.addColumn(b.toString(), 35, 0);
        builder.printLine(inf.toString());

		builder.printLine("");

		items.printReport(builder);

        builder.printLine("");
		if (invoice.getPayments().size() == 0){
			throw new BillingException(R.string.error_invoice_missing_payment_type);
		}
        builder.printLine(builder.getResourceString(R.string.report_payment_method));
        builder.printDashLine();

        FormatUtil.formatMoney(invoice.totalAmountWithTax);
        String paidAmount = FormatUtil.formatMoney(invoice.paidAmount);
		ColumnLayout se = new ColumnLayout(builder, 0, builder.getWidth() - (paidAmount.length() + 1));
		se.setAlignment(0, 1);
		// Same payment rules as printHeaderAndBody; keep the two blocks in step when changing
		// either.
		if(AppSettings.getCountry() == Country.CROATIA) {
			if (invoice.getPayments().size() == 1) {
				PaymentType fullType = PaymentType.findById(invoice.getPayments().get(0).paymentTypeId);
				se.printRow(fullType.paymentMethod, paidAmount);
			} else {
				se.printRow(PaymentMethod.OTHER.toString(), paidAmount);
			}
		} else {
			if (invoice.getPayments().size() == 1 && !invoice.canceled) {
				se.printRow(invoice.getPayments().get(0).paymentTypeName.trim(), paidAmount);
			} else {
				for (InvoicePayment payment : invoice.getPayments()) {
					se.printRow(payment.paymentTypeName.trim(), FormatUtil.formatMoney(payment.amount));
				}
			}
		}

        builder.printLine("");

        printTemplate.printReport(builder);

        // footers
        builder.printLine("");
		if(!FormatUtil.isBlank(invoice.note)){
			builder.printDashLine();
			builder.printLine(invoice.note);
			builder.printDashLine();
		}
		printPrintTexts(builder);
       String data = AppSettings.getPrinterBillFooter();
		if(!FormatUtil.isBlank(data)) {
			// The footer goes to the builder's companyAddress field rather than being printed as
			// wrapped lines.
			builder.companyAddress = data;
		}
        builder.printDashLine();

        printNonFiscalText(builder);
        builder.printTrimmedWrapped(builder.getResourceString(R.string.report_copiright_notice), ' ');
	}
}
