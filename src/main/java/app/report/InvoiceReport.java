/*
 * Builds the printable text of a sales invoice of type INVOICE or VKR, either as a narrow
 * single-column receipt (printBody, used by both printCompact and printWide) or as a two-column
 * layout with fixed column widths (printFull). The constructor loads and validates the invoice,
 * then loads the item table (header, an InvoiceReport3) and the tax summary (footer, a
 * TaxSummaryReport); both print paths later replay those two objects into the ReportBuilder
 * between their own company, buyer, payment and fiscal sections. Almost every section branches on
 * AppSettings.getCountry(), with separate rules for Slovenia, Montenegro, Croatia and Kosovo. Both
 * print paths call invoice.markPrinted() before reading the latest copy record that decides the
 * duplicate banner. preview and export copy the finished text into the shared static
 * ReportBase.buffer, and export also sends it to the printer.
 */
package app.report;

import app.enums.R1R2Option;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import error.AppException;
import app.model.CompanyUnit;
import app.model.Invoice2;
import app.model.InvoiceCopyEntity;
import app.model.InvoicePayment;
import app.model.MoveSubject;
import app.model.MoveVetInsurance;
import app.model.Partner;
import app.model.PaymentType;
import app.model.PosDevice;
import app.model.PosDeviceEnu;
import app.model.PrintTextEntity;
import app.model.UserEntity;
import app.money.BillingException;
import eu.ralsaren.pantheonra.businesslogic.Fiskal;
import app.money.Money;
import eu.ralsaren.pantheonra.print.DrawerOpenOption;
import app.printing.PrintController;
import app.printing.PrinterException;
import eu.ralsaren.pantheonra.util.Format;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.text.format.DateUtils;

import eu.ralsaren.pantheonra.monitor.Log;
import fiscal2.FiscalFormat;

import java.util.ArrayList;

/**
 * Lint check suppressed for the whole class; the layouts below build their text by string
 * concatenation and the Format helpers.
 */
@SuppressLint("DefaultLocale")
public class InvoiceReport extends ReportBase implements Printable {

	/**
	 * Loaded once in the constructor and read by every print method; each print reads its current
	 * fields again, so changes saved between prints show up.
	 */
	private final Invoice2 invoice;
	/**
	 * Despite its name this prints the item table, not the top of the invoice; its totalAmount is
	 * also the base for the change amount in both payment tables.
	 */
	private InvoiceReport3 header;
	/**
	 * Tax summary section; it is printed only when commission sales is off and it has a nonzero
	 * tax total or at least one entry.
	 */
	private TaxSummaryReport footer;

    /**
     * Validation runs before any item data is loaded, so a rejected invoice throws
     * BillingException before the item and tax queries run.
     */
    public InvoiceReport(Long invoiceId) throws BillingException {

		this.invoice = Invoice2.findById(invoiceId);

        // Only these two types pass; every other invoice type is rejected here with its own
        // message.
        if (invoice.invoiceType != InvoiceType.INVOICE && invoice.invoiceType != InvoiceType.VKR)
            throw new BillingException(R.string.msg_not_invoice_type);

        // A null invoiceLanguage always passes; otherwise it must equal the device locale's
        // language code exactly, so an invoice stored as "hr" on a device running "en" throws with
        // the stored code as the message argument.
        if(invoice.invoiceLanguage != null && !invoice.invoiceLanguage.equals(java.util.Locale.getDefault().getLanguage()))
            throw new BillingException(R.string.language_error, invoice.invoiceLanguage);

		// The item report is built with the id and then filled by loadItems with the same id; both
		// calls are needed before header.print or header.totalAmount are used.
		header = new InvoiceReport3(invoiceId);
		footer = new TaxSummaryReport();

		header.loadItems(invoiceId);
		footer.loadByInvoiceId(invoiceId);
	}

    /**
     * Writes the seller's tax number as one line; the label is the VAT label when useVat (the
     * invoice's inPdv flag) is set, otherwise the plain tax-number label.
     */
    private void printTaxNumber(ReportBuilder rb, boolean useVat)
	{
        String tax;
        tax = AppSettings.getCompanyOib();

        // For a Slovenian VAT payer the number gets an "SI " prefix unless "SI" already appears
        // anywhere in it, so "12345678" prints as "SI 12345678" and "SI12345678" stays as it is.
        if (AppSettings.getCountry() == Country.SLOVENIA && AppSettings.isCompanyVat()) {
            if (!tax.contains("SI")) {
                tax = "SI " + tax;
            }
        }

		// Outside Montenegro the line is left aligned; in Montenegro it is centered and the ENU
		// device's pib replaces the company number when the device exists and its pib is not
		// empty.
		if(AppSettings.getCountry() != Country.MONTENEGRO)
		{
			rb.addLine(rb.getResourceString(useVat ? R.string.report_taxBarCode_name : R.string.report_taxNumber2) + ": "
					+ tax);
		} else
		{
			//For Montenegro we print PIB no PDV
			PosDeviceEnu enuDevice = AppSettings.getEnuDevice();

			if(enuDevice != null && !Format.isEmpty(enuDevice.pib))
			{
				tax = AppSettings.getEnuDevice().pib;
			}

			rb.addCentered(rb.getResourceString(useVat ? R.string.report_taxBarCode_name : R.string.report_taxNumber2) + ": "
					+ tax, ' ');
		}
	}

	/**
	 * Same number and label rules as printTaxNumber, but appended with a trailing newline to a
	 * column buffer for printFull; no line is centered here, not even for Montenegro, so a rule
	 * change must go into both methods.
	 */
	private void appendTaxNumber(StringBuilder sb, ReportBuilder rb, boolean useVat)
	{
		String tax;
		tax = AppSettings.getCompanyOib();

		if (AppSettings.getCountry() == Country.SLOVENIA && AppSettings.isCompanyVat()) {
			if (!tax.contains("SI")) {
				tax = "SI " + tax;
			}
		}

		if(AppSettings.getCountry() != Country.MONTENEGRO)
		{
			sb.append(rb.getResourceString(useVat ? R.string.report_taxBarCode_name : R.string.report_taxNumber2) + ": " + tax);
			sb.append("\n");
		} else
		{
			//For Montenegro we print PIB no PDV
			PosDeviceEnu enuDevice = AppSettings.getEnuDevice();

			if(enuDevice != null && !Format.isEmpty(enuDevice.pib))
			{
				tax = AppSettings.getEnuDevice().pib;
			}
			sb.append(rb.getResourceString(useVat ? R.string.report_taxBarCode_name : R.string.report_taxNumber2) + ": " + tax);
			sb.append("\n");
		}
	}

	/**
	 * Prints three signature fields; the layout switches at a line width of 80 characters.
	 */
	private void printSignatureLines(ReportBuilder rb)
	{
		// Narrow layout: one row per field, the label in the first column and an underscore run of
		// lineWidth minus 10 right aligned in the second, so a 48-character line gets 38
		// underscores.
		if (rb.getLineWidth() < 80)
		{
			TableWriter separatorWriter = new TableWriter(rb, 0, 10);
			separatorWriter.setAlignments(0, 1);
			separatorWriter.writeRow(rb.getResourceString(R.string.fis_dstamp) + ":", ReportBuilder.repeat("_", rb.getLineWidth() - 10));
			rb.addLine("");
			separatorWriter.writeRow(rb.getResourceString(R.string.fis_ostamp) + ":", ReportBuilder.repeat("_", rb.getLineWidth() - 10));
			rb.addLine("");
			separatorWriter.writeRow(rb.getResourceString(R.string.fis_pstamp) + ":", ReportBuilder.repeat("_", rb.getLineWidth() - 10));
			rb.addLine("");
		} else
		{
			// Wide layout: all three fields on one row in columns starting at 0, 26 and 52, each
			// label padded with underscores to 26 characters.
			TableWriter separatorWriter = new TableWriter(rb, 0, 26, 52);
			separatorWriter.setAlignments(0, 0, 0);
			separatorWriter.writeRow(
					ReportBuilder.padRightWith(rb.getResourceString(R.string.fis_dstamp) + ": ", 26, '_'),
					ReportBuilder.padRightWith(rb.getResourceString(R.string.fis_ostamp) + ":", 26, '_'),
					ReportBuilder.padRightWith(rb.getResourceString(R.string.fis_pstamp) + ":", 26, '_')
			);
			rb.addLine("");
		}
	}

	/**
	 * Matches the cancellation filter byte of a custom text: 1 accepts only canceled invoices, 2
	 * only non-canceled ones, 3 both; any other value never matches.
	 */
	private boolean isTaxApplicable(boolean canceled, byte taxType) {
		return (taxType == 1 && canceled) || (taxType == 2 && !canceled) || (taxType == 3);
	}

	/**
	 * True as soon as one payment's type is in the list, compared through List.contains; an
	 * invoice without payments or an empty type list gives false.
	 */
	private boolean hasMatchingItems(ArrayList<InvoicePayment> invoicePayments, ArrayList<PaymentType> paymentTypes) {
		for (InvoicePayment ep : invoicePayments) {
			if (paymentTypes.contains(PaymentType.findById(ep.paymentTypeId)))
				return true;
		}
		return false;
	}

	/**
	 * Montenegrin document reference in the form businessPremiseCode/invoiceNum/year/enuCode, the
	 * year taken from the invoice date by FiscalFormat; it reads fields of the ENU device without
	 * a null check, so it is called only in Montenegro branches.
	 */
	private String buildReference() {
		PosDeviceEnu posDevice = AppSettings.getEnuDevice();
		return posDevice.businessPremiseCode + "/" + invoice.invoiceNum + "/"
			+ FiscalFormat.formatYear(invoice.invoiceDate) + "/"
			+ posDevice.enuCode;
	}

	/**
	 * True when the invoice has a partner id or a stored subject; this gates the buyer block and
	 * the delivery and payment dates.
	 */
	private boolean hasLinkedDocument(Invoice2 invoice) {
		return invoice.partnerId != null || invoice.getSubject() != null;
	}

	/**
	 * True when any payment's type has the ACCOUNT method; each call looks up every payment type
	 * again, and the print paths call it several times.
	 */
	private boolean hasAccountItem() {
		for(InvoicePayment item : invoice.getPayments())
		{
			if(PaymentType.findById(item.paymentTypeId).paymentMethod == PaymentMethod.ACCOUNT) return true;
		}
		return false;
	}

	/**
	 * A configured text is printed only when all four checks pass: invoice type listed, a payment
	 * type matching, cancellation filter accepting, and not marked to show as a note.
	 */
	private void printCustomTexts(ReportBuilder rb) {
		for (PrintTextEntity printText : PrintTextEntity.findAll()) {
			try {

				if (printText.getInvoiceTypes().contains(invoice.invoiceType) &&
						hasMatchingItems(invoice.getPayments(), printText.getPaymentTypes()) &&
						isTaxApplicable(invoice.canceled, printText.getCanceled()) &&
						!printText.isShowAsNote())
					rb.addLine(printText.text);
			} catch (AppException e) {
				Log.error("ReportCompleteInvoice", "error parsing data from printtext");
			}
		}
	}

	/**
	 * Writes the single-column receipt from top to bottom: bill header, seller, duplicate banner,
	 * document numbers and dates, register and user, buyer, items, taxes, payments, totals, fiscal
	 * codes, insurance, card transactions, note, custom texts, bill footer, barcode, signatures
	 * and end marker.
	 */
	private void printBody(ReportBuilder rb) throws BillingException
	{
		String header = AppSettings.getPrinterBillHeader();
		MoveVetInsurance extras = invoice.getExtras();

		if (!Format.isEmpty(header)) {
			rb.addCenteredTrimmed(header, ' ');
			rb.addLine("");
		}


		CompanyUnit companyUnit = AppSettings.getCompanyUnit();

		// Outside Montenegro the seller block is left aligned; Montenegro centers it and adds the
		// company town.
		if(AppSettings.getCountry() != Country.MONTENEGRO)
		{
			rb.addLine(AppSettings.getCompanyName());
			rb.addLine(AppSettings.getCompanyAddress());

			// The bank account appears only when a payment goes to an account and an account
			// number is configured.
			if(hasAccountItem() && !TextUtils.isEmpty(AppSettings.getCompanyBankAccount())) rb.addLine(rb.getResourceString(R.string.report_bankAcount) + ": "+AppSettings.getCompanyBankAccount());

			this.printTaxNumber(rb, invoice.inPdv);

			if (AppSettings.getCompanyMb() != null)
				rb.addLine(rb.getResourceString(R.string.report_mbr) + " " + AppSettings.getCompanyMb());

			rb.addLine(rb.getResourceString(R.string.report_puLabel) + (companyUnit != null ? companyUnit.companyUnitRef : " - "));
			rb.addLine(companyUnit == null ? null : companyUnit.description);
			rb.addLine(companyUnit != null ? companyUnit.getAddress() : null);
		} else
		{
			rb.addCentered(AppSettings.getCompanyName(), ' ');
			rb.addCentered(AppSettings.getCompanyAddress(), ' ');
			rb.addCentered(AppSettings.getCompanyTown(), ' ');
			if(hasAccountItem() && !TextUtils.isEmpty(AppSettings.getCompanyBankAccount())) rb.addCentered(rb.getResourceString(R.string.report_bankAcount) + ": "+AppSettings.getCompanyBankAccount(), ' ');

			this.printTaxNumber(rb, invoice.inPdv);

			// In Montenegro the registration number is printed only for VAT invoices, while the
			// other branch prints it whenever it is set.
			if (AppSettings.getCompanyMb() != null && invoice.inPdv)
				rb.addCentered(rb.getResourceString(R.string.report_mbr) + " " + AppSettings.getCompanyMb(), ' ');

			rb.addLine("");

			rb.addCentered(rb.getResourceString(R.string.report_puLabel) + (companyUnit != null ? companyUnit.companyUnitRef : " - "), ' ');
			rb.addCentered(companyUnit == null ? null : companyUnit.description, ' ');
			rb.addCentered(companyUnit != null ? companyUnit.getAddress() : null, ' ');
		}

		rb.addLine("");

		// Runs before getLatestPrint so the copy record read next can take this print into
		// account; the duplicate banner and copy lines below depend on that record.
		invoice.markPrinted();

		InvoiceCopyEntity ice = invoice.getLatestPrint();

		// In Slovenia a copy is also a duplicate when it is printed on a later day than the
		// payment date; a null payment date counts as the same day, so only copyNumber can trigger
		// it then.
		if(AppSettings.getCountry() == Country.SLOVENIA) {
			// Prints on a later day than the payment date are always marked as duplicates
			boolean isSameDay = invoice.paymentDate == null || DateUtils.isToday(invoice.paymentDate.getTime());

			// Example: copyNumber 0 but paid yesterday gives the banner here; without the B2B
			// override setting or a copy record no banner is printed at all.
			if(ice != null && AppSettings.isFiskalB2bOverride() && (!isSameDay || ice.copyNumber > 0)) {
				rb.addCentered(" " + rb.getResourceString(R.string.key__duplicat_racun) + " ", '*');
				rb.addLine("");
			}
		} //If it's not Slovenia
		else {
			// Other countries mark a duplicate only by a copy number above zero.
			if(ice != null && AppSettings.isFiskalB2bOverride() && ice.copyNumber > 0) {
				rb.addCentered(" " + rb.getResourceString(R.string.key__duplicat_racun) + " ", '*');
				rb.addLine("");
			}
		}

		// Montenegro prints the user and register lines centered near the top; the other countries
		// get them as one table row further down.
		if(AppSettings.getCountry() == Country.MONTENEGRO)
		{
			String sellerName = UserEntity.findById(invoice.userId).getBaseUsername();
			PosDevice posDevice = AppSettings.getPosDevice();

			rb.addCentered(rb.getResourceString(R.string.user) + ":" + sellerName, ' ');
			rb.addCentered(rb.getResourceString(R.string.msg_register_name) + ":" + (posDevice == null ? "-" : posDevice.deviceNumber), ' ');
		}

		// With a copy record and the override, Montenegro shows the copy number and date when
		// copyNumber is above zero, then the original date: the VKR date with time if set, else
		// the invoice date only.
		if(AppSettings.getCountry() == Country.MONTENEGRO){
			if (ice != null && AppSettings.isFiskalB2bOverride()) {
				if(ice.copyNumber> 0) {
					rb.addCentered(rb.getResourceString(R.string.key__duplicat_copy_num) + " " + ice.copyNumber, ' ');
					rb.addCentered(rb.getResourceString(R.string.key__duplicat_copy_datetime) + " " + Format.localDate(ice.copyDatetime), ' ');
				}

				if (invoice.vkrInvoiceDate != null) {
					rb.addCentered(rb.getResourceString(R.string.key__duplicat_original_date) + Format.localDateTime(invoice.vkrInvoiceDate), ' ');
				} else {
					rb.addCentered(rb.getResourceString(R.string.key__duplicat_original_date) + Format.localDate(invoice.invoiceDate), ' ');
				}
			} else {
				rb.addCentered(rb.getResourceString(R.string.date) + Format.localDate(invoice.invoiceDate), ' ');
			}
		}

		// The VKR number and invoice reference are printed only in Slovenia when both the VKR date
		// and the VKR number are set; otherwise a Slovenian invoice falls through to the last
		// branch.
		if(AppSettings.getCountry() == Country.SLOVENIA && invoice.vkrInvoiceDate != null && invoice.vkrInvoiceNumber != null) // SLO
		{
			rb.addLine(rb.getResourceString(R.string.key__Vkr_dan_print_vkr) + Format.nvl(invoice.vkrInvoiceNumber, ""));
			rb.addLine(rb.getResourceString(R.string.key__racun) + invoice.invoiceRef);
		} else if(AppSettings.getCountry() == Country.MONTENEGRO)
		{
			String linkReference = buildReference();

			rb.addCentered(rb.getResourceString(R.string.key__racun) + invoice.invoiceRef, ' ');
			rb.addCentered(rb.getResourceString(R.string.kif), ' ');
			rb.addCentered(linkReference, ' ');

			// For a canceled invoice the linked cancellation document must be found; its zkiCode
			// is printed as the cancel reason only when this invoice has the higher number, so of
			// the pair only the later document shows the line.
			if(invoice.canceled)
			{
				Invoice2 cancellationInvoice = invoice.findCancellation();
				if (invoice.invoiceNum > cancellationInvoice.invoiceNum)
				{
					rb.addLine(rb.getResourceString(R.string.key__razlog_storno) + ": " + cancellationInvoice.zkiCode);
				}
			}

		} else
		{
			rb.addLine(rb.getResourceString(R.string.kif) + invoice.invoiceRef);
		}

		// Same copy and date rules as the Montenegro block above, but left aligned.
		if(AppSettings.getCountry() != Country.MONTENEGRO) {
			if (ice != null && AppSettings.isFiskalB2bOverride()) {
				if (ice.copyNumber> 0) {
					rb.addLine(rb.getResourceString(R.string.key__duplicat_copy_num) + " " + ice.copyNumber);
					rb.addLine(rb.getResourceString(R.string.key__duplicat_copy_datetime) + " " + Format.localDate(ice.copyDatetime));
				}

				if (invoice.vkrInvoiceDate != null) {
					rb.addLine(rb.getResourceString(R.string.key__duplicat_original_date) + Format.localDateTime(invoice.vkrInvoiceDate));
				} else {
					rb.addLine(rb.getResourceString(R.string.key__duplicat_original_date) + Format.localDate(invoice.invoiceDate));
				}
			} else {
				rb.addLine(rb.getResourceString(R.string.date) + Format.localDate(invoice.invoiceDate));
			}
		}

		// Outside Montenegro the delivery and payment dates need both a buyer and an account
		// payment here; printFull asks only for a buyer.
		if(hasLinkedDocument(invoice) && hasAccountItem() && AppSettings.getCountry() != Country.MONTENEGRO){
			if (invoice.deliveryDate != null) {
				rb.addLine(rb.getResourceString(R.string.fis_delivery_date) + Format.localDateTime(invoice.deliveryDate));
			}
			if (invoice.paymentDate != null) {
				rb.addLine(rb.getResourceString(R.string.fis_payment_date) + Format.localDateTime(invoice.paymentDate));
			}
		}

		if(companyUnit != null && !TextUtils.isEmpty(companyUnit.town) && AppSettings.getCountry() != Country.MONTENEGRO)
		{
			rb.addLine(rb.getResourceString(R.string.key__pu_address) + companyUnit.town);
		}

		if(AppSettings.getCountry() != Country.MONTENEGRO)
		{
			String sellerName = UserEntity.findById(invoice.userId).getBaseUsername();
			PosDevice posDevice = AppSettings.getPosDevice();

			// The second column starts at the line width minus the length of the user text, so
			// that text ends at the right edge: a 42-character line and "User:abc" (8 characters)
			// give a column start of 34.
			TableWriter tw = new TableWriter(rb, 0, rb.getLineWidth() - (rb.getResourceString(R.string.user) + ":" + sellerName).length());
			tw.setAlignments(0, 1);

			tw.writeRow(rb.getResourceString(R.string.msg_register_name)+" "+(posDevice == null ? "-" : posDevice.deviceNumber), rb.getResourceString(R.string.user) + ":" + sellerName);
		}

		// Buyer data, if the invoice has a partner or subject
		if(hasLinkedDocument(invoice))
		{
			rb.addLine("");
			// A stored subject takes priority; otherwise one is created from the partner record,
			// which hasLinkedDocument guarantees has an id on this path.
			MoveSubject buyer = invoice.getSubject();
			if(buyer == null) {
				buyer = MoveSubject.create(invoice, Partner.findByPartnerId(invoice.partnerId));
			}

			if(AppSettings.getCountry() != Country.MONTENEGRO)
			{
				// The R1 and R2 buyer headings are used only outside Montenegro; Montenegro always
				// uses the plain heading.
				if(AppSettings.getCompanyR1r2() == R1R2Option.R1)
				{
					rb.addLine(rb.getResourceString(R.string.buyer_type_head_r1));
				} else if(AppSettings.getCompanyR1r2() == R1R2Option.R2)
				{
					rb.addLine(rb.getResourceString(R.string.buyer_type_head_r2));
				} else
				{
					rb.addLine(rb.getResourceString(R.string.buyer_type_head));
				}
			} else
			{
				rb.addLine(rb.getResourceString(R.string.buyer_type_head));
			}

			String name = buyer.name;
			if(name != null)
			{
				rb.addWrappedText(name);
			}

			if(buyer.vatNumber != null)
			{
				// Without a partner the number is labeled as a VAT number; with a partner the
				// label follows the partner's isVat flag.
				if(invoice.partnerId == null) {
					rb.addLine(rb.getResourceString(R.string.report_taxBarCode_name) + " " + buyer.vatNumber);
				} else {
					Partner partner = Partner.findByPartnerId(invoice.partnerId);
					rb.addLine(rb.getResourceString(partner.isVat ? R.string.report_taxBarCode_name : R.string.report_taxNumber2) + " " + buyer.vatNumber);
				}
			}

			String address = buyer.address;
			if(address != null)
			{
				// Each line of a multi-line address is wrapped on its own, so the stored line
				// breaks are kept.
				String[] lines = address.split("\n");

				for(String line : lines)
				{
					rb.addWrappedText(line);
				}
			}

			if(hasAccountItem())
			{
				rb.addLine(rb.getResourceString(R.string.fis_reference_number) + buyer.transactionReferenceNumber);
			}
		}


		// The item table is printed after the buyer block and before the tax section.
		this.header.print(rb);

		// Commission sales prints the reverse-charge notice instead of the tax summary, even when
		// the summary has entries.
		if(AppSettings.isCommissionSales())
		{
			rb.addLine(rb.getResourceString(R.string.fis_taxation_reverse_charge));
		} else if(!footer.taxTotal.equalTo(Money.ZERO) || footer.entries.size() > 0)
		{
			footer.print(rb);
		}

		if(invoice.inPdv == false)
		{
			rb.addLine(rb.getResourceString(R.string.fis_vat_free));
		}

		// Everything above is already in rb when this throws, so the caller receives a partly
		// filled builder.
		if (invoice.getPayments().size() == 0)
			throw new BillingException(R.string.key_plate_not_null);

		rb.addLine(rb.getResourceString(R.string.fis_payment_type));
		rb.appendDashLine();

		String totalMoneyString = Format.localCurrency(invoice.totalAmountWithTax);
		String paidMoneyString = Format.localCurrency(invoice.paidAmount);


		// The second column starts one character left of the paid amount's width from the right
		// edge: a 42-character line and "125,00" give a start of 35.
		TableWriter tw = new TableWriter(rb, 0, rb.getLineWidth()
				- paidMoneyString.length() - 1);
		tw.setAlignments(0, 1);

		// Croatia prints the payment method instead of the payment type name
		if(AppSettings.getCountry() == Country.CROATIA) {

			if(invoice.getPayments().size() == 1) {
				tw.writeRow(PaymentType.findById(invoice.getPayments().get(0).paymentTypeId).paymentMethod, paidMoneyString);
			} else {
				tw.writeRow(PaymentMethod.OTHER.toString(), paidMoneyString);
			}
		} else 
		{
			// Elsewhere a single payment gives one row with the total paid; a canceled invoice or
			// several payments give one row per payment with its own amount.
			if (invoice.getPayments().size() == 1 && !invoice.canceled)
			{
				tw.writeRow(invoice.getPayments().get(0).paymentTypeName.trim(),
					paidMoneyString);
			} else
			{
				for (InvoicePayment item : invoice.getPayments())
				{
					tw.writeRow(item.paymentTypeName.trim(),
							Format.localCurrency(item.amount));
				}
			}
		}

		// Change is shown only for non-canceled invoices when paid exceeds the item total by more
		// than 0.01: paid 50.00 against 42.30 prints 7.70.
		if (!invoice.canceled && invoice.paidAmount.subtract(this.header.totalAmount).greaterThan(0.01))
			tw.writeRow(rb.getResourceString(R.string.fis_change), Format.localCurrency(invoice.paidAmount
				.subtract(this.header.totalAmount)));


		// With insurance, the block shows price, tax (VAT invoices only), base, the insured share
		// and what is left to pay; the insured share's label is the factor times 100 rounded to
		// cents with trailing zeros removed, so 0.8 prints as "80".
		if(extras != null && extras.insuranceAmount != null && extras.insuranceAmount.greaterThan(Money.ZERO) && extras.insuranceFactor != null)
		{
			rb.appendDashLine();
			tw.writeRow(rb.getResourceString(R.string.vet_price), Format.localCurrency(invoice.totalAmount));

			if(invoice.inPdv) {
				tw.writeRow(rb.getResourceString(R.string.vet_tax_advance), Format.localCurrency(invoice.totalTax));
			}

			tw.writeRow(rb.getResourceString(R.string.vet_base), totalMoneyString);

			rb.appendDoubleLine();

			tw.writeRow(extras.insuranceFactor.multiply(Money.ONE_HUNDRED).roundToCents().stripTrailingZeros().toPlainString() + rb.getResourceString(R.string.vet_percent), Format.localCurrency(extras.insuranceAmount));
			rb.appendDoubleLine();
			// Amount to pay is the total with tax minus the insured amount, so 100.00 with 80.00
			// insured prints 20.00.
			tw.writeRow(rb.getResourceString(R.string.fis_to_pay), Format.localCurrency(invoice.totalAmountWithTax.subtract(extras.insuranceAmount)));
		} else {
			rb.appendDashLine();
			tw.writeRow(rb.getResourceString(R.string.fis_to_pay), totalMoneyString);
		}


		rb.addLine("");

		// A fee line appears only when a fee is set and not zero.
		if(invoice.totalAmountFee != null && !Format.isZero(invoice.totalAmountFee.doubleValue()))
			rb.addLine(rb.formatAmountColumn(rb.getResourceString(R.string.key_fee), invoice.totalAmountFee, 10));

		if (invoice.orderNumber != null)
			rb.addLine(rb.getResourceString(R.string.order_no) + invoice.orderNumber);

		// ZKI and JIR are printed only with software barcode scanning on; a null code prints as an
		// empty value after its label.
		if(AppSettings.isSoftwareBarcodeScan()) {
			rb.addLine(rb.getResourceString(R.string.fis_zki) + Format.nvl(invoice.zkiCode, ""));

			rb.addLine(rb.getResourceString(R.string.fis_jir) + Format.nvl(invoice.jirCode, ""));

			if(AppSettings.getCountry() == Country.SLOVENIA && invoice.vkrInvoiceDate != null && invoice.vkrInvoiceNumber != null)
			{
				rb.addLine(rb.getResourceString(R.string.key__Vkr_dan) + Format.localDateTime(invoice.vkrInvoiceDate));
				rb.addLine(rb.getResourceString(R.string.key__Vkr_dan_print_vkr) + Format.nvl(invoice.vkrInvoiceNumber, ""));
				rb.addLine(rb.getResourceString(R.string.key__Vkr_setid_short) + Format.nvl(invoice.vkrSetNumber, ""));
				rb.addLine(rb.getResourceString(R.string.key__Vkr_serial_short) + Format.nvl(invoice.vkrSerialNumber, ""));
			}
		}

		// Insurance data
		if(extras != null && extras.insuranceAmount != null && extras.insuranceAmount.greaterThan(Money.ZERO) && extras.insuranceFactor != null)
		{
			rb.appendDoubleLine();
			rb.addLine(rb.getResourceString(R.string.vet_policy_no));
			// Policy number and insurer name are left padded to the full line width, so they sit
			// at the right edge.
			rb.addLine(ReportBuilder.padLeft(extras.insurancePolicyNumber, rb.getLineWidth()));
			rb.addLine(rb.getResourceString(R.string.nav_insurer));
			rb.addLine(ReportBuilder.padLeft(extras.insuranceName, rb.getLineWidth()));
			rb.appendDashLine();
		}

		CardReport.printOnlineTransactions(rb, invoice);

		if (!Format.isEmpty(invoice.note)) {
			rb.appendDashLine();
			rb.addLine(invoice.note);
			rb.appendDashLine();
		}

		// Here custom texts follow the note; printFull prints them before it.
		printCustomTexts(rb);

		// This local String hides the tax summary field of the same name from here to the end of
		// the method.
		String footer = AppSettings.getPrinterBillFooter();

		if (!Format.isEmpty(footer)) {
			rb.addCenteredTrimmed(footer, ' ');
		}

		// A barcode is attached only with software barcode scanning and a non-empty ZKI; Slovenia
		// encodes ZKI and date, Montenegro also the invoice number and total with tax.
		if (AppSettings.isSoftwareBarcodeScan() && AppSettings.getCountry() == Country.SLOVENIA
				&& !TextUtils.isEmpty(invoice.zkiCode)) {
			Fiskal fiscalManager = new Fiskal();
			rb.setCode(fiscalManager.getSIBarcode(invoice.zkiCode,
				invoice.invoiceDate));
		} else if(AppSettings.isSoftwareBarcodeScan() && AppSettings.getCountry() == Country.MONTENEGRO
				&& !TextUtils.isEmpty(invoice.zkiCode)) {
			Fiskal fiscalManager = new Fiskal();
			rb.setCode(fiscalManager.getMEBarcode(invoice.zkiCode,
				invoice.invoiceDate, invoice.invoiceNum, invoice.totalAmountWithTax));
		}

		// Kosovo with the veto setting leaves four blank lines before the signature fields.
		if(AppSettings.getCountry() == Country.KOSOVO && AppSettings.isFiskalVeto()) {
			rb.addLine("");
			rb.addLine("");
			rb.addLine("");
			rb.addLine("");
			printSignatureLines(rb);
		}

		rb.appendDashLine();

		rb.addCenteredTrimmed(rb.getResourceString(R.string.msg_invoice_end), ' ');
	}

	@Override
	public void preview(ReportBuilder rb)
	{
		// Logs the builder's text, then replaces the shared static buffer with it, so the buffer
		// holds whichever report was previewed last.
		rb.logBuffer();

		ReportBase.buffer.setLength(0);
		ReportBase.buffer.append(rb.getText());
	}

	@Override
	public void export(ReportBuilder rb) throws PrinterException
	{
		// Preview runs first so the buffer matches what is printed; a PrinterException from the
		// print call reaches the caller.
		preview(rb);

		PrintController printer = new PrintController();
		// SKIP is passed so printing this report does not open the cash drawer.
		printer.printReport(rb, DrawerOpenOption.SKIP);
	}

	/**
	 * Compact and wide both use the same single-column body; the builder's line width decides how
	 * it wraps.
	 */
	@Override
	public void printCompact(ReportBuilder rb) throws BillingException
	{
		printBody(rb);
	}

	@Override
	public void printWide(ReportBuilder rb) throws BillingException
	{
		printBody(rb);
	}

	/**
	 * Writes the two-column layout: seller and buyer on the left, document data on the right, then
	 * items, taxes, payments on a fixed 32-character table, totals and fiscal codes; the bill
	 * header and footer are stored on rb instead of being written inline.
	 */
	@Override
	public void printFull(ReportBuilder rb) throws BillingException
	{
		String header = AppSettings.getPrinterBillHeader();
		MoveVetInsurance extras = invoice.getExtras();

		if (!Format.isEmpty(header)) {
			// Stored on the builder rather than added as a line, so the builder places the bill
			// header itself.
			rb.headerText = header;
		}

		ColumnText out = new ColumnText();

		StringBuilder col1 = new StringBuilder();
		col1.append(AppSettings.getCompanyName());
		col1.append("\n");
		col1.append(AppSettings.getCompanyAddress());
		col1.append("\n");

		if(AppSettings.getCountry() == Country.MONTENEGRO) {
			col1.append(AppSettings.getCompanyTown());
			col1.append("\n");
		}

		// Kosovo lists the registration number and bank account with labels whenever they are set;
		// other countries show the bank account only for account payments and without a label.
		if(AppSettings.getCountry() == Country.KOSOVO)
		{
			if(!TextUtils.isEmpty(AppSettings.getCompanyMb()))
			{
				col1.append(rb.getResourceString(R.string.report_register_number_label) + AppSettings.getCompanyMb());
				col1.append("\n");
			}

			if(!TextUtils.isEmpty(AppSettings.getCompanyBankAccount()))
			{
				col1.append(rb.getResourceString(R.string.fis_bank) + AppSettings.getCompanyBankAccount());
				col1.append("\n");
			}
		} else
		{
			if(AppSettings.getCountry() == Country.MONTENEGRO && AppSettings.getCompanyMb() != null && invoice.inPdv)
			{
				col1.append(rb.getResourceString(R.string.report_mbr) + " " + AppSettings.getCompanyMb());
				col1.append("\n");
			}

			if(hasAccountItem() && !TextUtils.isEmpty(AppSettings.getCompanyBankAccount()))
			{
				col1.append(AppSettings.getCompanyBankAccount());
				col1.append("\n");
			}
		}

		this.appendTaxNumber(col1, rb, invoice.inPdv);

		CompanyUnit companyUnit = AppSettings.getCompanyUnit();
		col1.append(rb.getResourceString(R.string.report_puLabel) + (companyUnit == null ? " - " : companyUnit.companyUnitRef));
		col1.append("\n");

		if(companyUnit != null)
		{
			if(companyUnit.description != null)
			{
				col1.append(companyUnit.description);
				col1.append("\n");
			}
		}

		if(companyUnit != null && companyUnit.getAddress() !=  null)
		{
			col1.append(companyUnit.getAddress());
			col1.append("\n");
		}

		// Appending an empty string adds nothing; the newline after it leaves a blank line between
		// seller and buyer.
		col1.append("");
		col1.append("\n");

		if(hasLinkedDocument(invoice)) // kupac
		{
			MoveSubject buyer = invoice.getSubject();
			if(buyer == null) buyer = MoveSubject.create(invoice, Partner.findByPartnerId(invoice.partnerId));

			if(AppSettings.getCompanyR1r2() == R1R2Option.R1)
			{
				col1.append(rb.getResourceString(R.string.buyer_type_head_r1));
				col1.append("\n");
			} else if(AppSettings.getCompanyR1r2() == R1R2Option.R2)
			{
				col1.append(rb.getResourceString(R.string.buyer_type_head_r2));
				col1.append("\n");
			} else
			{
				col1.append(rb.getResourceString(R.string.buyer_type_head));
				col1.append("\n");
			}

			String name = buyer.name;
			if(name != null)
			{
				col1.append(name);
				col1.append("\n");
			}

			if(buyer.vatNumber != null)
			{
				if(invoice.partnerId == null) {
					col1.append(rb.getResourceString(R.string.report_taxBarCode_name) + " " + buyer.vatNumber);
					col1.append("\n");
				} else {
					Partner partner = Partner.findByPartnerId(invoice.partnerId);
					col1.append(rb.getResourceString(partner.isVat ? R.string.report_taxBarCode_name : R.string.report_taxNumber2) + " " + buyer.vatNumber);
					col1.append("\n");
				}
			}

			// Kosovo adds the partner's fiscal number, looked up through the buyer's partner id.
			if(AppSettings.getCountry() == Country.KOSOVO && Partner.findByPartnerId(buyer.partnerId).fiscalNumber != null)
			{
				col1.append(rb.getResourceString(R.string.key_fiscalNo) + Partner.findByPartnerId(buyer.partnerId).fiscalNumber);
				col1.append("\n");
			}

			String address = buyer.address;
			if(address != null)
			{
				String[] lines = address.split("\n");

				for(String line : lines)
				{
					col1.append(line);
					col1.append("\n");
				}
			}
		}

		// The left column is added before markPrinted runs; the right column is added after the
		// copy record is read.
		out.addColumn(col1.toString(), 40, 5);

		// As in printBody, marking the print comes before reading the latest copy record.
		invoice.markPrinted();

		InvoiceCopyEntity ice = invoice.getLatestPrint();

		// The duplicate banner is written straight to rb here, so it appears above the two-column
		// block, which is added to rb only later.
		if(AppSettings.getCountry() == Country.SLOVENIA) {
			// Prints on a later day than the payment date are always marked as duplicates
			boolean isSameDay = invoice.paymentDate == null || DateUtils.isToday(invoice.paymentDate.getTime());

			if (ice != null && AppSettings.isFiskalB2bOverride() && (!isSameDay || ice.copyNumber > 0)) {
				rb.addCentered(" " + rb.getResourceString(R.string.key__duplicat_racun) + " ", '*');
				rb.addLine("");
			}
		} // If it's not Slovenia
		else {
			if (ice != null && AppSettings.isFiskalB2bOverride() && ice.copyNumber > 0) {
				rb.addCentered(" " + rb.getResourceString(R.string.key__duplicat_racun) + " ", '*');
				rb.addLine("");
			}
		}

		StringBuilder col2 = new StringBuilder();

		PosDevice posDevice = AppSettings.getPosDevice();

		if(AppSettings.getCountry() == Country.SLOVENIA && invoice.vkrInvoiceDate != null && invoice.vkrInvoiceNumber != null)
		{
			col2.append(rb.getResourceString(R.string.key__Vkr_dan_print_vkr) + Format.nvl(invoice.vkrInvoiceNumber, ""));
			col2.append("\n");

			col2.append(rb.getResourceString(R.string.key__racun) + invoice.invoiceRef);
			col2.append("\n");

		} else if(AppSettings.getCountry() == Country.MONTENEGRO)
		{
			// Montenegro puts the label and reference on one line before the invoice reference, an
			// order different from printBody.
			String linkReference = buildReference();

			col2.append(rb.getResourceString(R.string.kif) + linkReference);
			col2.append("\n");

			col2.append(rb.getResourceString(R.string.key__racun) + invoice.invoiceRef);
			col2.append("\n");

			if(invoice.canceled)
			{
				Invoice2 cancellationInvoice = invoice.findCancellation();
				if (invoice.invoiceNum > cancellationInvoice.invoiceNum)
				{
					col2.append(rb.getResourceString(R.string.key__razlog_storno) + ": " + cancellationInvoice.zkiCode);
					col2.append("\n");
				}
			}

		} else
		{
			col2.append(rb.getResourceString(R.string.kif) + invoice.invoiceRef);
			col2.append("\n");
		}

		// Copy and original-date lines use the same rules for every country in this layout.
		if (ice != null && AppSettings.isFiskalB2bOverride()) {

			if(ice.copyNumber> 0) {
				String copyNumber = ice.copyNumber.toString();
				String copyDatetime = Format.localDate(ice.copyDatetime);

				// Unlike printBody, the copy number follows its label with no space in between.
				col2.append(rb.getResourceString(R.string.key__duplicat_copy_num)).append(copyNumber).append("\n");
				col2.append(rb.getResourceString(R.string.key__duplicat_copy_datetime)).append(" ").append(copyDatetime).append("\n");
			}

			if (invoice.vkrInvoiceDate != null) {

				col2.append(rb.getResourceString(R.string.key__duplicat_original_date));

				col2.append(Format.localDateTime(invoice.vkrInvoiceDate)).append("\n");
			} else {
				col2.append(rb.getResourceString(R.string.key__duplicat_original_date));

				col2.append(Format.localDate(invoice.invoiceDate)).append("\n");
			}
		} else {
			col2.append(rb.getResourceString(R.string.date));

			col2.append(Format.localDate(invoice.invoiceDate)).append("\n");
		}

		// Delivery and payment dates need only a linked buyer here, with no account-payment check
		// and no country check.
		if(hasLinkedDocument(invoice) ){
			if (invoice.deliveryDate != null)
			{
				col2.append(rb.getResourceString(R.string.fis_delivery_date));

				col2.append(Format.localDateTime(invoice.deliveryDate)).append("\n");
			}
			if (invoice.paymentDate != null)
			{
				col2.append(rb.getResourceString(R.string.fis_payment_date));

				col2.append(Format.localDateTime(invoice.paymentDate)).append("\n");
			}
		}

		if(companyUnit != null && !TextUtils.isEmpty(companyUnit.town))
		{
			col2.append(rb.getResourceString(R.string.key__pu_address));

			col2.append(companyUnit.town).append("\n");
		}

		col2.append(rb.getResourceString(R.string.msg_register_name)).append(": ").append(posDevice == null ? "-" : posDevice.deviceNumber).append("\n")
			.append(rb.getResourceString(R.string.user)).append(": ").append(UserEntity.findById(invoice.userId).getBaseUsername());


		out.addColumn(col2.toString(), 35, 0);

		// The joined columns are added with a single addLine call.
		rb.addLine(out.toString());

		if(AppSettings.getCountry() == Country.KOSOVO)
		{
			// Kosovo adds the fiscal-number label after 36 spaces of padding, below the right
			// column.
			rb.addLine(ReportBuilder.padRight("", 36) + rb.getResourceString(R.string.fis_number));
		}

		this.header.print(rb);
		rb.addLine("");

		if(AppSettings.isCommissionSales())
		{
			rb.addLine(rb.getResourceString(R.string.fis_taxation_reverse_charge));
		} else if(!footer.taxTotal.equalTo(Money.ZERO) || footer.entries.size() > 0)
		{
			footer.print(rb);
		}

		if(invoice.inPdv == false)
		{
			rb.addLine(rb.getResourceString(R.string.fis_vat_free));
		}

		if(invoice.totalAmountFee != null && !Format.isZero(invoice.totalAmountFee.doubleValue()))
			rb.addLine(rb.formatAmountColumn(rb.getResourceString(R.string.key_fee), invoice.totalAmountFee, 10));


		rb.addLine("");
		rb.addLine(rb.getResourceString(R.string.fis_payment_type));
		// The payment table is fixed at 32 characters wide, whatever the builder's line width.
		rb.addLine(ReportBuilder.repeat("-", 32));


		String totalMoneyString = Format.localCurrency(invoice.totalAmountWithTax);
		String paidMoneyString = Format.localCurrency(invoice.paidAmount);

		// Three columns starting at 0, 32 minus the paid amount's width, and 33; the third gets an
		// empty string on every row, so amounts end at character 32: "125,00" starts at 26.
		TableWriter tw = new TableWriter(rb, 0, 32 - paidMoneyString.length(), 33);
		tw.setAlignments(0, 1, 1);

		// The item and tax sections are already in rb when this throws.
		if (invoice.getPayments().size() == 0)
			throw new BillingException(R.string.key_plate_not_null);
		// Croatia prints the payment method instead of the payment type name
		if(AppSettings.getCountry() == Country.CROATIA)
		{
			if(invoice.getPayments().size() == 1) {
				tw.writeRow(PaymentType.findById(invoice.getPayments().get(0).paymentTypeId).paymentMethod, paidMoneyString, "");
			} else {
				tw.writeRow(PaymentMethod.OTHER.toString(), paidMoneyString, "");
			}
		} else 
		{
			// Unlike printBody there is no cancellation check, so a single payment always
			// collapses into one row.
			if (invoice.getPayments().size() == 1) {
				tw.writeRow(invoice.getPayments().get(0).paymentTypeName.trim(), paidMoneyString,
						"");
			} else {
				for (InvoicePayment item : invoice.getPayments()) {
					tw.writeRow(item.paymentTypeName.trim(),
							Format.localCurrency(item.amount), "");
				}
			}
		}

		// Same change rule as printBody, measured against the item table total.
		if (!invoice.canceled && invoice.paidAmount.subtract(this.header.totalAmount).greaterThan(0.01))
			tw.writeRow(rb.getResourceString(R.string.fis_change), Format.localCurrency(invoice.paidAmount
				.subtract(this.header.totalAmount)), "");


		rb.addLine(ReportBuilder.repeat("-", 32));

		if(extras != null && extras.insuranceAmount != null && extras.insuranceAmount.greaterThan(Money.ZERO) && extras.insuranceFactor != null)
		{
			tw.writeRow(rb.getResourceString(R.string.vet_price), Format.localCurrency(invoice.totalAmount), "");

			if(invoice.inPdv) {
				tw.writeRow(rb.getResourceString(R.string.vet_tax_advance), Format.localCurrency(invoice.totalTax), "");
			}

			tw.writeRow(rb.getResourceString(R.string.vet_base), totalMoneyString, "");
			rb.addLine(ReportBuilder.repeat("=", 32));

			tw.writeRow(extras.insuranceFactor.multiply(Money.ONE_HUNDRED).roundToCents().stripTrailingZeros().toPlainString() + rb.getResourceString(R.string.vet_percent), Format.localCurrency(extras.insuranceAmount), "");
			rb.addLine(ReportBuilder.repeat("=", 32));

			tw.writeRow(rb.getResourceString(R.string.fis_to_pay), Format.localCurrency(invoice.totalAmountWithTax.subtract(extras.insuranceAmount)), "");
		} else {
			tw.writeRow(rb.getResourceString(R.string.fis_to_pay), totalMoneyString, "");
		}

		rb.addLine("");

		if (invoice.orderNumber != null)
			rb.addLine(rb.getResourceString(R.string.order_no) + invoice.orderNumber);

		// Account reference number is printed for every invoice type paid to an account
		if(hasAccountItem())
		{
			MoveSubject buyer = invoice.getSubject();

			if(buyer == null && invoice.partnerId != null)
			{
				buyer = MoveSubject.create(invoice, Partner.findByPartnerId(invoice.partnerId));
			}

			if(buyer != null)
			{
				rb.addLine(rb.getResourceString(R.string.fis_reference_number) + buyer.transactionReferenceNumber);
			} else
			{
				rb.addLine(rb.getResourceString(R.string.fis_reference_number) + MoveSubject.buildReferenceBase(invoice));
			}
		}

		if(AppSettings.isSoftwareBarcodeScan()) {
			rb.addLine(rb.getResourceString(R.string.fis_zki) + Format.nvl(invoice.zkiCode, ""));

			rb.addLine(rb.getResourceString(R.string.fis_jir) + Format.nvl(invoice.jirCode, ""));

			if(AppSettings.getCountry() == Country.SLOVENIA && invoice.vkrInvoiceDate != null && invoice.vkrInvoiceNumber != null)
			{
				rb.addLine(rb.getResourceString(R.string.key__Vkr_dan) + Format.localDateTime(invoice.vkrInvoiceDate));
				rb.addLine(rb.getResourceString(R.string.key__Vkr_dan_print_vkr) + Format.nvl(invoice.vkrInvoiceNumber, ""));
				rb.addLine(rb.getResourceString(R.string.key__Vkr_setid_short) + Format.nvl(invoice.vkrSetNumber, ""));
				rb.addLine(rb.getResourceString(R.string.key__Vkr_serial_short) + Format.nvl(invoice.vkrSerialNumber, ""));
			}
		}

		// Insurance data
		if(extras != null && extras.insuranceAmount != null && extras.insuranceAmount.greaterThan(Money.ZERO) && extras.insuranceFactor != null)
		{
			rb.appendDoubleLine();
			// Policy number and insurer follow their labels on the same line, unlike the
			// right-aligned lines in printBody.
			rb.addLine(rb.getResourceString(R.string.vet_policy_no) + ": " + extras.insurancePolicyNumber);
			rb.addLine(rb.getResourceString(R.string.nav_insurer) + ": " + extras.insuranceName);
			rb.appendDashLine();
		}

		CardReport.printOnlineTransactions(rb, invoice);

		// Custom texts come before the note in this layout.
		printCustomTexts(rb);

		if (!Format.isEmpty(invoice.note)) {
			rb.appendDashLine();
			rb.addLine(invoice.note);
			rb.appendDashLine();
		}

		String footer = AppSettings.getPrinterBillFooter();

		if (!Format.isEmpty(footer)) {
			// Like the header, the bill footer is stored on the builder for it to place.
			rb.footerText = footer;
		}

		if (AppSettings.isSoftwareBarcodeScan() && AppSettings.getCountry() == Country.SLOVENIA && !TextUtils.isEmpty(invoice.zkiCode)) {
			Fiskal fiscalManager = new Fiskal();
			rb.setCode(fiscalManager.getSIBarcode(invoice.zkiCode,
				invoice.invoiceDate));
		} else if(AppSettings.isSoftwareBarcodeScan() && AppSettings.getCountry() == Country.MONTENEGRO && !TextUtils.isEmpty(invoice.zkiCode)) {
			Fiskal fiscalManager = new Fiskal();
			rb.setCode(fiscalManager.getMEBarcode(invoice.zkiCode,
				invoice.invoiceDate, invoice.invoiceNum, invoice.totalAmountWithTax));
		}

		// Kosovo ends with buyer and seller signature labels padded to 60 and 20 characters, then
		// underscore runs of 20, 40 spaces and 20 so each run sits under its label.
		if(AppSettings.getCountry() == Country.KOSOVO) {
			rb.addLine("");

			String ln1 = "";
			ln1 += ReportBuilder.padRight(rb.getResourceString(R.string.fis_auth_buyer), 60);

			ln1 += ReportBuilder.padRight(rb.getResourceString(R.string.fis_auth_seller), 20);
			rb.addLine(ln1);

			rb.addLine("");

			ln1 = "";
			ln1 += ReportBuilder.repeat("_", 20);

			ln1 += ReportBuilder.padRight("", 40);
			ln1 += ReportBuilder.repeat("_", 20);
			rb.addLine(ln1);

			rb.addLine("");

			rb.appendDashLine();

			// In this layout only Kosovo gets the end-of-invoice marker.
			rb.addCenteredTrimmed(rb.getResourceString(R.string.msg_invoice_end), ' ');
		}
	}

	@Override
	public String getFilename()
	{
		try {
			// Slashes and backslashes in the reference become underscores, so "15/P1/1" gives
			// "inv_15_P1_1"; any exception, such as one from a null reference, falls back to
			// "inv".
			return "inv_" + invoice.invoiceRef.replace("/", "_").replace("\\", "_");
		} catch (Exception e) {

		}
		return "inv";
	}
}
