/*
 * Turns one stored invoice into printable receipt text, in a 32/42-column layout and an 80-column
 * layout. The constructor loads the invoice, rejects unsupported types or a set language that
 * differs from the device's, and preloads the item and tax sub-reports. Both layouts read that
 * shared state plus AppSettings, whose country value picks centred or left-aligned blocks,
 * numbering, fiscal codes and barcodes. Each layout writes into a ReportBuilder in a fixed order:
 * company data, copy marking, numbering and dates, customer, items, taxes, payments and totals,
 * insurance, extra texts and footer. printReport stores the built text as the preview and then
 * sends it to the printer.
 */
package eu.ralsaren.pantheonra.report;

import app.money.Money;
import app.enums.R1R2Option;
import android.text.TextUtils;
import android.text.format.DateUtils;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import eu.ralsaren.pantheonra.businesslogic.Fiskal;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.entity.EnuDevice;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceCopy;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.InvoiceVetInsurance;
import eu.ralsaren.pantheonra.entity.MoveSubject;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.PosDevice;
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
 * The 32- and 42-column calls both go to one layout method, so the ReportBuilder's own width
 * decides how wide the lines become.
 */
public class ReportCompleteInvoice extends BaseReport implements IReportPrintable {
	/**
	 * Tag passed to Log.error when a configured print text cannot be evaluated.
	 */
	private final static String LOG = "ReportCompleteInvoice";
	/**
	 * Loaded once in the constructor; every layout method reads it, and each calls
	 * setSuccessfullyPrinted on it while building.
	 */
	private final Invoice invoice;

	/**
	 * Item sub-report, queried in the constructor. Its totalAmountWithTax, not the invoice's own
	 * total, is the base for the change amount, and its items feed prepareForGUI.
	 */
	private ReportInvoiceItem reportInvoiceItem;
	/**
	 * Tax sub-report; printed only when its total tax is non-zero or it holds items, and never
	 * under commission sales.
	 */
	private ReportTaxItem reportTaxItem;

	/**
	 * Throws BusinessError before the sub-reports are queried. Only INVOICE and VKR types pass,
	 * and a set invoice_language must equal the language of Locale.getDefault(), e.g. a stored
	 * "sl" on a device running "en" is refused with "sl" as the message argument; a null language
	 * skips the check.
	 */
	public ReportCompleteInvoice(Long invoiceId) throws BusinessError {
		invoice = Invoice.get(invoiceId);
		if(invoice.invoice_type != InvoiceType.INVOICE && invoice.invoice_type != InvoiceType.VKR)
			throw new BusinessError(R.string.error_invoice_invalid_type);

		if(invoice.invoice_language != null && !invoice.invoice_language.equals(Locale.getDefault().getLanguage()))
			throw new BusinessError(R.string.error_invoice_wrong_language, invoice.invoice_language);

		// Both sub-reports are filled here, once, so every later prepare or GUI call works on the
		// same snapshot of items and taxes.
		reportInvoiceItem = new ReportInvoiceItem();
		reportTaxItem = new ReportTaxItem();

		reportInvoiceItem.reportQuery(invoiceId);
		reportTaxItem.reportQuery(invoiceId);
	}

	@Override
	public void prepareFor32(ReportBuilder rb) throws BusinessError {
		printInvoice32And42(rb);
	}


	/** uses same printing format as 32col **/
	@Override
	public void prepareFor42(ReportBuilder rb) throws BusinessError {
		printInvoice32And42(rb);
	}

	/**
	 * Writes the narrow receipt top to bottom. In Montenegro most header lines are centred and
	 * operator and device come before the number; elsewhere lines are left-aligned and operator
	 * and device follow the place. Settings and entities are queried repeatedly while building,
	 * and BusinessError is thrown when the invoice has no payment lines.
	 */
	private void printInvoice32And42(ReportBuilder rb) throws BusinessError {
		String head = AppSettings.getPrinterBillHeader();
		InvoiceVetInsurance vetInsurance = invoice.getInvoiceVetInsurance();

		// The configured header is centred and trimmed, followed by a blank line; an empty header
		// prints nothing.
		if(!Format.isEmpty(head)) {
			rb.addTextCenterTrimmed(head, ' ');
			rb.addText("");
		}

		// The company unit is optional; each use below falls back to " - " or hands null to the
		// builder when no unit id is configured.
		CompanyUnit cu = (AppSettings.getCompanyUnitId() == null ? null : CompanyUnit.get(AppSettings.getCompanyUnitId()));

		if (AppSettings.getCountry() != Country.MONTENEGRO) {
			rb.addText(AppSettings.getCompanyName());
			rb.addText(AppSettings.getCompanyAddress());

			// The bank account appears only on transaction invoices, meaning at least one payment
			// line uses the ACCOUNT method.
			if(isTransaction() && !TextUtils.isEmpty(AppSettings.getCompanyBankAccount())) {
				rb.addText(rb.getString(R.string.report_bank_account_abbreviation) + ": " + AppSettings.getCompanyBankAccount());
			}

			addCompanyTaxId(rb, invoice.is_in_pdv);

			// Outside Montenegro the company id line depends only on the setting being present;
			// the Montenegro branch also requires the invoice to be in PDV.
			if (AppSettings.getCompanyMb() != null)
				rb.addText(rb.getString(R.string.report_company_id) + " " + AppSettings.getCompanyMb());

			rb.addText(rb.getString(R.string.report_company_unit_ref) + (cu != null ? cu.company_unit_ref : " - "));
			rb.addText(cu == null ? null : cu.description);
			rb.addText(cu != null ? cu.getAddressLine() : null);

		} else {
			// Montenegro centres every header line and adds the company town, which other
			// countries do not print here.
			rb.addTextCenter(AppSettings.getCompanyName(), ' ');
			rb.addTextCenter(AppSettings.getCompanyAddress(), ' ');
			rb.addTextCenter(AppSettings.getCompanyTown(), ' ');

			if (isTransaction() && !TextUtils.isEmpty(AppSettings.getCompanyBankAccount())) {
				rb.addTextCenter(rb.getString(R.string.report_bank_account_abbreviation) + ": "
						+ AppSettings.getCompanyBankAccount(), ' ');
			}

			addCompanyTaxId(rb, invoice.is_in_pdv);

			if (AppSettings.getCompanyMb() != null && invoice.is_in_pdv) {
				rb.addTextCenter(rb.getString(R.string.report_company_id) + " " + AppSettings.getCompanyMb(), ' ');
			}

			rb.addText("");
			rb.addTextCenter(rb.getString(R.string.report_company_unit_ref) + (cu != null ? cu.company_unit_ref : " - "), ' ');
			rb.addTextCenter(cu == null ? null : cu.description, ' ');
			rb.addTextCenter(cu != null ? cu.getAddressLine() : null, ' ');
		}
		rb.addText("");

		// Marks the invoice printed before reading its printed copy, so the copy record used for
		// the banner and copy lines is read after this mark; keep the order.
		invoice.setSuccessfullyPrinted();
		InvoiceCopy invoiceCopy = invoice.getPrintedCopy();

		// Slovenia shows the copy banner when the payment date is not today or the copy number is
		// above zero, so reprinting an older invoice with copy number 0 still gets the banner;
		// other countries require a copy number above zero.
		if (AppSettings.getCountry() == Country.SLOVENIA) {
			Date paymentDate = invoice.payment_uts;
			boolean isToday = DateUtils.isToday(paymentDate.getTime());

			if (invoiceCopy != null && AppSettings.isSloveniaOrMontenegro() && (!isToday || invoiceCopy.anCopyNumber > 0)) {
				rb.addTextCenter(" " + rb.getString(R.string.report_copy_title) + " ", '*');
				rb.addText("");
			}
		} else {
			if (invoiceCopy != null && AppSettings.isSloveniaOrMontenegro() && invoiceCopy.anCopyNumber > 0) {
				rb.addTextCenter(" " + rb.getString(R.string.report_copy_title) + " ", '*');
				rb.addText("");
			}
		}

		// Without a configured POS device, "-" is printed, as the other countries do.
		if (AppSettings.getCountry() == Country.MONTENEGRO) {
			// Montenegro prints operator and device centred here, before the invoice number; other
			// countries print them as one row further down.
			String uname = User.get(invoice.user_id).getUserName();
			PosDevice posDevice = (AppSettings.getPosDeviceId() == null ? null : PosDevice.get(AppSettings.getPosDeviceId()));

			rb.addTextCenter(rb.getString(R.string.report_operator) + ":" + uname, ' ');
			rb.addTextCenter(rb.getString(R.string.report_device_number) + ":" + (posDevice == null ? "-" : posDevice.device_number), ' ');
		}

		// Copy number and copy date appear only for copy numbers above zero; any copy record then
		// adds the original date, preferring the VKR date shown without time. With no copy record
		// the plain invoice date with time is printed.
		if (AppSettings.getCountry() == Country.MONTENEGRO) {
			if (invoiceCopy != null && AppSettings.isSloveniaOrMontenegro()) {
				if (invoiceCopy.anCopyNumber > 0) {
					rb.addTextCenter(rb.getString(R.string.report_copy_number) + " " +
							invoiceCopy.anCopyNumber, ' ');

					rb.addTextCenter(rb.getString(R.string.report_copy_date) + " " +
							Format.localDateTime(invoiceCopy.adCopyDatetime), ' ');
				}

				if (invoice.adVKRInvoiceDate != null) {
					rb.addTextCenter(rb.getString(R.string.report_date_original) + Format.localDate(invoice.adVKRInvoiceDate), ' ');
				} else {
					rb.addTextCenter(rb.getString(R.string.report_date_original) + Format.localDateTime(invoice.invoice_uts), ' ');
				}
			} else {
				rb.addTextCenter(rb.getString(R.string.report_date) + Format.localDateTime(invoice.invoice_uts), ' ');
			}
		}

		// Slovenia with both VKR date and number shows the VKR number and the internal ref on a
		// second line; Montenegro shows the internal ref and the composed number from
		// getInvoiceNumberME on its own centred line; other countries print invoice_ref as the
		// number.
		if (AppSettings.getCountry() == Country.SLOVENIA && invoice.adVKRInvoiceDate != null && invoice.acVKRInvoiceNumber != null) {
			rb.addText(rb.getString(R.string.report_vkr_invoice_number) + Format.nvl(invoice.acVKRInvoiceNumber, ""));
			rb.addText(rb.getString(R.string.report_internal_invoice_number) + invoice.invoice_ref);

		} else if (AppSettings.getCountry() == Country.MONTENEGRO) {
			String invNum = getInvoiceNumberME();

			rb.addTextCenter(rb.getString(R.string.report_internal_invoice_number) + invoice.invoice_ref, ' ');
			rb.addTextCenter(rb.getString(R.string.report_invoice_number), ' ');
			rb.addTextCenter(invNum, ' ');

			if (invoice.is_canceled) { // ce je stornirana, dodamo originalni ZKI
				Invoice reversed = invoice.getCanceled();

				// The original ZKI is printed only when this invoice's number is higher than the
				// linked one, e.g. invoice 42 linked to 40 prints the ZKI of 40; if the linked
				// invoice has the higher number, nothing is printed.
				if(invoice.invoice_num > reversed.invoice_num) {
					rb.addText(rb.getString(R.string.report_reversed_invoice_zki) + ": " + reversed.zki_code);
				}
			}

		} else {
			rb.addText(rb.getString(R.string.report_invoice_number) + invoice.invoice_ref);
		}

		// Same copy and date logic as the Montenegro block, left-aligned for the other countries.
		if(AppSettings.getCountry() != Country.MONTENEGRO) {
			if (invoiceCopy != null && AppSettings.isSloveniaOrMontenegro()) {
				if (invoiceCopy.anCopyNumber > 0) {
					rb.addText(rb.getString(R.string.report_copy_number) + " " + invoiceCopy.anCopyNumber);
					rb.addText(rb.getString(R.string.report_copy_date) + " " + Format.localDateTime(invoiceCopy.adCopyDatetime));
				}

				if (invoice.adVKRInvoiceDate != null) {
					rb.addText(rb.getString(R.string.report_date_original) + Format.localDate(invoice.adVKRInvoiceDate));
				} else {
					rb.addText(rb.getString(R.string.report_date_original) + Format.localDateTime(invoice.invoice_uts));
				}
			} else {
				rb.addText(rb.getString(R.string.report_date) + Format.localDateTime(invoice.invoice_uts));
			}
		}

		// Delivery and payment dates appear only for invoices with a customer that are also
		// transaction invoices, never in Montenegro, and each date is skipped when null.
		if ( hasSubject(invoice) && isTransaction() && AppSettings.getCountry() != Country.MONTENEGRO) {
			if ( invoice.delivery_uts != null ) {
				rb.addText(rb.getString(R.string.report_delivery_date) + Format.localDate(invoice.delivery_uts));
			}

			if ( invoice.payment_uts != null ) {
				rb.addText(rb.getString(R.string.report_payment_date) + Format.localDate(invoice.payment_uts));
			}
		}

		if (cu != null && !TextUtils.isEmpty(cu.town) && AppSettings.getCountry() != Country.MONTENEGRO) {
			rb.addText(rb.getString(R.string.report_place) + cu.town);
		}

		// Device number and operator share one row: the second column offset is the width minus
		// the length of the operator text, e.g. width 32 with a 12-character operator text gives
		// 20, leaving the left part to the device text.
		if (AppSettings.getCountry() != Country.MONTENEGRO) {
			String uname = User.get(invoice.user_id).getUserName();
			PosDevice posDevice = (AppSettings.getPosDeviceId() == null ? null : PosDevice.get(AppSettings.getPosDeviceId()));

			Columns layout = new Columns(rb, 0, rb.getWidth() - (rb.getString(R.string.report_operator) + ":" + uname).length());
			layout.setAlignements(0, 1);
			layout.build(rb.getString(R.string.report_device_number) + " " + (posDevice != null ? posDevice.device_number : "-"),
					rb.getString(R.string.report_operator) + ":" + uname);
		}

		// Customer block: a stored invoice subject is used when present, otherwise one is built
		// from the partner; hasSubject guarantees one of the two exists.
		if ( hasSubject(invoice) ) {
			rb.addText("");

			MoveSubject subject = invoice.getInvoiceSubject();
			if(subject == null) {
				Partner partner = Partner.get(invoice.partner_id);
				subject = MoveSubject.from(invoice, partner);
			}

			// Outside Montenegro the caption follows the company's R1/R2 setting, with the plain
			// partner caption for any other value.
			if (AppSettings.getCountry() != Country.MONTENEGRO) {
				if (AppSettings.getCompanyR1r2() == R1R2Option.R1) {
					rb.addText(rb.getString(R.string.report_invoice_r1));
				} else if (AppSettings.getCompanyR1r2() == R1R2Option.R2) {
					rb.addText(rb.getString(R.string.report_invoice_r2));
				} else {
					rb.addText(rb.getString(R.string.report_partner2));
				}
			} else { // v CG samo 1 napis
				rb.addText(rb.getString(R.string.report_partner2));
			}

			if(subject.name != null)
				rb.addWrappedText(subject.name);

			// The tax-id label follows the partner's is_vat flag; a subject without a partner
			// always gets the report_tax_id2 label.
			if(subject.vat_number != null) {
				if( invoice.partner_id == null) {
					rb.addText(rb.getString(R.string.report_tax_id2) + " " + subject.vat_number);
				} else {
					Partner p = Partner.get(invoice.partner_id);
					rb.addText(rb.getString(p.is_vat ? R.string.report_tax_id2 : R.string.report_tax_id) + " " + subject.vat_number);
				}
			}

			if(subject.address != null) {
				// Stored addresses may span several lines; each line is wrapped on its own so the
				// original breaks are kept.
				String address[] = subject.address.split("\n");
				for(String line : address)
					rb.addWrappedText(line);
			}

			// The transaction reference is printed only for transaction invoices.
			if(isTransaction())
				rb.addText(rb.getString(R.string.report_transaction_id) +subject.transaction_reference_number);
		}

		// Items come first, then either the commission-sales text or the tax table, never both.
		reportInvoiceItem.prepareForPrint(rb);

		if (AppSettings.isCommissionSales()) {
			rb.addText(rb.getString(R.string.report_special_process));

		} else if (!reportTaxItem.totalIznosPoreza.same(BDecimal.ZERO) || reportTaxItem.items.size() > 0) {
			reportTaxItem.prepareForPrint(rb);
		}

		if ( ! invoice.is_in_pdv )
			rb.addText(rb.getString(R.string.report_not_taxable));

		// An invoice without payment lines fails here, after the header and items have already
		// been added to rb.
		if(invoice.getPaymentTypes().size() == 0)
			throw new BusinessError(R.string.error_invoice_missing_payment_type);


		rb.addText(rb.getString(R.string.report_payment_method));
		rb.addLine();

		// The second column offset is the width minus the paid amount's printed length minus one,
		// e.g. width 32 and a 7-character amount gives 24.
		String totalAmountString = Format.localCurrencyWithSymbolForPrint(invoice.total_amount_with_tax);
		String totalAmountPaidString = Format.localCurrencyWithSymbolForPrint(invoice.paid_amount);
		Columns layout = new Columns(rb, 0, rb.getWidth() - totalAmountPaidString.length() - 1);

		layout.setAlignements(0, 1);

		// Croatia prints the payment method of a single payment type, or OTHER for several, always
		// next to the full paid amount. Elsewhere one payment line on an uncanceled invoice shows
		// its trimmed name with the paid total; several lines, or a canceled invoice, list each
		// line with its own amount.
		if(AppSettings.getCountry() == Country.CROATIA){
			if(invoice.getPaymentTypes().size() == 1) {
				layout.build( PaymentType.get( invoice.getPaymentTypes().get(0).payment_type_id ).payment_method, totalAmountPaidString );
			} else {
				layout.build( PaymentMethod.OTHER.toString(), totalAmountPaidString );
			}
		} else {

			if ( invoice.getPaymentTypes().size() == 1 && !invoice.is_canceled) {
				layout.build( invoice.getPaymentTypes().get(0).payment_type_name.trim(), totalAmountPaidString );
			} else {
				for(InvoicePaymentType ipt: invoice.getPaymentTypes() ) {
					layout.build(ipt.payment_type_name.trim(), Format.localCurrencyWithSymbolForPrint(ipt.amount) );
				}
			}
		}

		// Change is shown only for uncanceled invoices whose paid amount exceeds the item total by
		// more than 0.01, e.g. 50.00 paid on 43.20 prints 6.80, while a 0.01 overpayment prints
		// nothing.
		if ( !invoice.is_canceled && invoice.paid_amount.subtract(reportInvoiceItem.totalAmountWithTax).above(0.01)) {
			String changeAmountString = Format.localCurrencyWithSymbolForPrint(invoice.paid_amount.subtract(reportInvoiceItem.totalAmountWithTax));
			layout.build( rb.getString(R.string.report_total_returned), changeAmountString );
		}

		// The insurance breakdown needs a positive insurance amount and a factor; otherwise only a
		// line and the plain total to pay are printed.
		if (vetInsurance != null && vetInsurance.insurance_amount != null && vetInsurance.insurance_amount.above(BDecimal.ZERO) && vetInsurance.insurance_factor != null ) {
		/*
Neto
PDV
Skupaj
===========================
Znesek ZO 20% Neto
===========================
K plačilu
		 */
			rb.addLine();
			layout.build(rb.getString(R.string.report_net_amount), Format.localCurrencyWithSymbolForPrint(invoice.total_amount));
			if (invoice.is_in_pdv)
				layout.build(rb.getString(R.string.report_total_tax), Format.localCurrencyWithSymbolForPrint(invoice.total_tax));
			layout.build(rb.getString(R.string.report_total), totalAmountString);
			rb.addDoubleLine();
			// Factor to percent text: 0.2 becomes 20.00 after multiply and round2, then "20" after
			// stripTrailingZeros and toPlainString, so neither exponent notation nor trailing
			// zeros reach the receipt.
			String factor = vetInsurance.insurance_factor.multiply(BDecimal.HUNDRED).round2().stripTrailingZeros().toPlainString();
			layout.build(factor + rb.getString(R.string.report_insurance_net), Format.localCurrencyWithSymbolForPrint(vetInsurance.insurance_amount));

			// The amount to pay is the invoice total with tax minus the insured amount, e.g.
			// 100.00 with 20.00 insured gives 80.00.
			String totalAmountWithInsuranceString = Format.localCurrencyWithSymbolForPrint(invoice.total_amount_with_tax.subtract(vetInsurance.insurance_amount));

			rb.addDoubleLine();
			layout.build( rb.getString(R.string.report_to_pay), totalAmountWithInsuranceString );
		} else {
			rb.addLine();
			layout.build( rb.getString(R.string.report_to_pay), totalAmountString );
		}

		rb.addText("");

		// The fee row is skipped when the fee is null or zero; currencyBox combines label and
		// amount with 10 passed as its size.
		if(invoice.total_amount_fee != null && !Format.isZero(invoice.total_amount_fee.doubleValue())) {
			String row = rb.getString(R.string.report_return_fee);
			row = rb.currencyBox(row, invoice.total_amount_fee, 10);

			rb.addRtrimmedText(row);
		}

		if( invoice.order_number != null ) {
			rb.addText(rb.getString(R.string.report_order_number) + invoice.order_number);
		}

		// Fiscal codes are printed only with a license valid for the country; a missing ZKI or JIR
		// prints its label with an empty value.
		if (AppSettings.isLicenseValidForCountry()) {
			rb.addText(rb.getString(R.string.report_zki) + Format.nvl(invoice.zki_code, ""));
			rb.addText(rb.getString(R.string.report_jir) + Format.nvl(invoice.jir_code, ""));

			if (AppSettings.getCountry() == Country.SLOVENIA && invoice.adVKRInvoiceDate != null
					&& invoice.acVKRInvoiceNumber != null) {
				rb.addText(rb.getString(R.string.report_vkr_date)
						+ Format.localDate(invoice.adVKRInvoiceDate));
				rb.addText(rb.getString(R.string.report_vkr_invoice_number)
						+ Format.nvl(invoice.acVKRInvoiceNumber, ""));
				rb.addText(rb.getString(R.string.report_vkr_set_number) + Format.nvl(invoice.acVKRSetNumber, ""));
				rb.addText(rb.getString(R.string.report_vkr_serial_number) + Format.nvl(invoice.acVKRSerialNumber, ""));
			}
		}

		// Policy number and insurer name are right-padded to the full width under their captions,
		// under the same condition as the insurance breakdown.
		if (vetInsurance != null && vetInsurance.insurance_amount != null && vetInsurance.insurance_amount.above(BDecimal.ZERO) && vetInsurance.insurance_factor != null) {
			rb.addDoubleLine();
			rb.addText(rb.getString(R.string.report_insurance_policy_number));
			rb.addText(ReportBuilder.padLeft(vetInsurance.insurance_policy_number, rb.getWidth()));

			rb.addText(rb.getString(R.string.report_insurance_company_name));
			rb.addText(ReportBuilder.padLeft(vetInsurance.insurance_name, rb.getWidth()));
			rb.addLine();
		}

		// Terminal data, then the note between two lines, then matching print texts, all before
		// the footer.
		ReportPosTransaction.printAdditionalTransactionData(rb, invoice);

		if (!Format.isEmpty(invoice.note)) {
			rb.addLine();
			rb.addText(invoice.note);
			rb.addLine();
		}

		printAdditionalTexts(rb);

		String foot = AppSettings.getPrinterBillFooter();
		if(!Format.isEmpty(foot))
			rb.addTextCenterTrimmed(foot, ' ');

		// A barcode is set only for Slovenia and Montenegro and only when a ZKI exists; the
		// Montenegro one also takes the invoice number and the total with tax.
		if(AppSettings.isLicenseValidForCountry()) {
			if(AppSettings.getCountry() == Country.SLOVENIA && !TextUtils.isEmpty(invoice.zki_code)) {
				rb.setBarCode(new Fiskal().getSIBarcode(invoice.zki_code, invoice.invoice_uts));
			} else if (AppSettings.getCountry() == Country.MONTENEGRO && !TextUtils.isEmpty(invoice.zki_code)) {
				rb.setBarCode(new Fiskal().getMEBarcode(invoice.zki_code, invoice.invoice_uts,
						invoice.invoice_num, new Money(invoice.total_amount_with_tax)));
			}
		}

		// Kosovo with the B2B override gets four blank lines before the signature rows.
		if(AppSettings.getCountry() == Country.KOSOVO && AppSettings.isFiskalB2bOverride()) {
			// fill in signature
			rb.addText("");
			rb.addText("");
			rb.addText("");
			rb.addText("");
			addSignature(rb);
		}

		rb.addLine();
		rb.addTextCenterTrimmed(rb.getString(R.string.report_copiright_notice), ' ');
	}

	/**
	 * Maps each item to a row keyed column1 to column4: name, plain quantity, unit price with tax
	 * and line amount with tax, both amounts with currency symbol. An invoice without items yields
	 * an empty list.
	 */
	public ArrayList<HashMap<String,String>> prepareForGUI() {
		ArrayList<HashMap<String, String>> hashMapArrayList = new ArrayList<>();
		for(ReportInvoiceItem.StavkaRacuna p : reportInvoiceItem.items) {
			HashMap<String, String> map = new HashMap<>();
			map.put("column1", p.name);
			map.put("column2", p.quantity.toPlainString());
			map.put("column3", Format.localCurrencyWithSymbolForPrint(p.price_with_tax));
			map.put("column4", Format.localCurrencyWithSymbolForPrint(p.amount_with_tax));
			hashMapArrayList.add(map);
		}
		return hashMapArrayList;
	}

	@Override
	public void printPreview(ReportBuilder rb) {
		// Logs the built text, then replaces rather than appends to the preview buffer.
		rb.sendToLog();

		printPreviewBuffer.setLength(0);
		printPreviewBuffer.append(rb.getText());
	}

	@Override
	public void printReport(ReportBuilder rb) throws PantheonError {
		// The preview is filled first, so the buffer holds exactly what is sent; a PantheonError
		// from the printer call passes to the caller.
		printPreview(rb);

		PrintController printController = new PrintController();
		printController.sendToPrinter(rb, Drawer.SKIP);
	}

	@Override
	public String getFilename() {
		// Slashes and backslashes become underscores, e.g. ref "12/PP1/3" gives "inv_12_PP1_3";
		// any exception, such as a null ref, falls back to "inv".
		try {
			String filename = invoice.invoice_ref.replace("/", "_").replace("\\", "_");
			return "inv_"+filename;
		} catch(Exception e) {
			return "inv";
		}
	}

	/**
	 * Returns true as soon as one payment line's type uses the ACCOUNT method, loading a
	 * PaymentType per line; an invoice without payment lines is not a transaction.
	 */
	private boolean isTransaction() {
		for(InvoicePaymentType ipt : invoice.getPaymentTypes()) {
			PaymentType pt = PaymentType.get(ipt.payment_type_id);
			if(pt.payment_method == PaymentMethod.ACCOUNT)
				return true;
		}


		return false;
	}


	/**
	 * Prints each configured text whose invoice types, payment types and canceled filter all match
	 * this invoice and which is not flagged to show as a note. A PantheonError from a text's
	 * getters is logged and only that text is skipped.
	 */
	private void printAdditionalTexts(ReportBuilder rb) {
		ArrayList<PrintText> texts = PrintText.query();
		for(PrintText t : texts) {
			try {
				if( t.getInvoiceTypes().contains(invoice.invoice_type) &&
						checkPaymentTypes(invoice.getPaymentTypes(), t.getPaymentTypes()) &&
						checkCanceled(invoice.is_canceled, t.getCanceled()) &&
						t.getShowAsNote() == false) {
					rb.addText(t.text);
				}
			} catch(PantheonError e) {
				Log.error(LOG, "error parsing data from printtext");
			}
		}
	}

	/**
	 * True when at least one invoice payment line's type, loaded by its id, is in the text's list;
	 * contains relies on PaymentType equality. An empty list on either side yields false.
	 */
	private boolean checkPaymentTypes(ArrayList<InvoicePaymentType> types1, ArrayList<PaymentType> types2) {
		for(InvoicePaymentType t1 : types1) {
			PaymentType t = PaymentType.get(t1.payment_type_id);
			if(types2.contains(t))
				return true;
		}

		return false;
	}
	/**
	 * Filter values: 1 matches canceled invoices only, 2 uncanceled only, 3 both; any other value
	 * matches nothing.
	 */
	private boolean checkCanceled(boolean is_canceled, byte canceled) {
		if(canceled == 1 && is_canceled == true)
			return true;
		if(canceled == 2 && is_canceled == false)
			return true;
		if(canceled == 3)
			return true;
		return false;
	}


	/************************************************************************************************/
	/* 																								*/
	/*						M E T H O D S    F O R      8 0       C H A R S							*/
	/*																								*/
	/************************************************************************************************/
	@Override
	public void prepareFor80(ReportBuilder rb) throws BusinessError {
		// Builds the wide layout. Header and footer go into rb.header and rb.footer instead of the
		// body, and the top is two text blocks side by side: company and customer on the left,
		// numbering, dates, device and operator on the right.
		String head = AppSettings.getPrinterBillHeader();
		InvoiceVetInsurance vetInsurance = invoice.getInvoiceVetInsurance();

		if(!Format.isEmpty(head))
			rb.header = head;

		// TextColumn receives the two newline-separated blocks, the left with 40 and 5, the right
		// with 35 and 0, and renders them together once through toString.
		TextColumn columns = new TextColumn();

		StringBuilder sb = new StringBuilder();
			sb.append(AppSettings.getCompanyName()).append("\n");
			sb.append(AppSettings.getCompanyAddress()).append("\n");

			if (AppSettings.getCountry() == Country.MONTENEGRO) {
				sb.append(AppSettings.getCompanyTown()).append("\n");
			}

			// Kosovo labels the company fiscal number and bank account and prints each whenever
			// set; other countries print the bank account unlabeled and only on transaction
			// invoices, plus the company id in Montenegro for invoices in PDV.
			if (AppSettings.getCountry() == Country.KOSOVO) {

				if(!TextUtils.isEmpty(AppSettings.getCompanyMb()))
					sb.append(rb.getString(R.string.report_company_fiscalNo) + AppSettings.getCompanyMb()).append("\n");

				if(!TextUtils.isEmpty(AppSettings.getCompanyBankAccount()))
					sb.append(rb.getString(R.string.report_company_bankAcc) + AppSettings.getCompanyBankAccount()).append("\n");

			} else {
				if (AppSettings.getCountry() == Country.MONTENEGRO && AppSettings.getCompanyMb() != null && invoice.is_in_pdv) {
					sb.append(rb.getString(R.string.report_company_id) + " " + AppSettings.getCompanyMb()).append("\n");
				}

				if (isTransaction() && !TextUtils.isEmpty(AppSettings.getCompanyBankAccount())) {
					sb.append(AppSettings.getCompanyBankAccount()).append("\n");
				}
			}

			addCompanyTaxId(sb, rb, invoice.is_in_pdv);


			CompanyUnit cu = (AppSettings.getCompanyUnitId() == null ? null : CompanyUnit.get(AppSettings.getCompanyUnitId()));
			// Unlike the narrow layout, the unit description and address are left out when null
			// rather than handed to the builder.
			sb.append(rb.getString(R.string.report_company_unit_ref) + (cu == null ? " - " : cu.company_unit_ref)).append("\n");

			if (cu != null && cu.description != null) {
				sb.append(cu.description).append("\n");
			}

			if(cu != null && cu.getAddressLine() != null) {
				sb.append(cu.getAddressLine()).append("\n");
			}

			sb.append("").append("\n");

		if(hasSubject(invoice)) {
			MoveSubject subject = invoice.getInvoiceSubject();
			if(subject == null) {
				Partner partner = Partner.get(invoice.partner_id);
				subject = MoveSubject.from(invoice, partner);
			}

			// partner
			if (AppSettings.getCompanyR1r2() == R1R2Option.R1) {
				sb.append(rb.getString(R.string.report_invoice_r1)).append("\n");
			} else if (AppSettings.getCompanyR1r2() == R1R2Option.R2) {
				sb.append(rb.getString(R.string.report_invoice_r2)).append("\n");
			} else {
				sb.append(rb.getString(R.string.report_partner2)).append("\n");
			}

			if(subject.name != null)
				sb.append(subject.name).append("\n");

			if(subject.vat_number != null) {
				int reportTaxId2 = R.string.report_tax_id2;
				if( invoice.partner_id == null) {
					sb.append(rb.getString(reportTaxId2) + " " + subject.vat_number).append("\n");

				} else {
					Partner p = Partner.get(invoice.partner_id);
					int reportTaxId = p.is_vat ? reportTaxId2 : R.string.report_tax_id;
					sb.append(rb.getString(reportTaxId) + " " + subject.vat_number).append("\n");
				}
			}

			// Kosovo adds the partner's fiscal number, looked up through the subject's partner_id.
			if( AppSettings.getCountry() == Country.KOSOVO && Partner.get(subject.partner_id).fiscal_number != null) {
				sb.append(rb.getString(R.string.label_fiscal_number) + Partner.get(subject.partner_id).fiscal_number).append("\n");

			}

			if(subject.address != null) {
				String address[] = subject.address.split("\n");
				for(String line : address)
					sb.append(line).append("\n");
			}
		}

		columns.addColumn(sb.toString(), 40, 5);

		// As in the narrow layout, the invoice is marked printed before its copy is read. The copy
		// banner goes straight into rb, so it lands above the two-column block added later.
		invoice.setSuccessfullyPrinted();
		InvoiceCopy invoiceCopy = invoice.getPrintedCopy();

		if (AppSettings.getCountry() == Country.SLOVENIA) {
			Date paymentDate = invoice.payment_uts;
			boolean isToday = DateUtils.isToday(paymentDate.getTime());

			if (invoiceCopy != null && AppSettings.isSloveniaOrMontenegro() && (!isToday || invoiceCopy.anCopyNumber > 0)) {
				rb.addTextCenter(" " + rb.getString(R.string.report_copy_title) + " ", '*');
				rb.addText("");
			}
		} else {
			if (invoiceCopy != null && AppSettings.isSloveniaOrMontenegro() && invoiceCopy.anCopyNumber > 0) {
				rb.addTextCenter(" " + rb.getString(R.string.report_copy_title) + " ", '*');
				rb.addText("");
			}
		}


		sb = new StringBuilder();

		// The device is resolved once for the right block; a missing id prints "-".
		PosDevice pd = (AppSettings.getPosDeviceId() == null ? null : PosDevice.get(AppSettings.getPosDeviceId()));

		if (AppSettings.getCountry() == Country.SLOVENIA && invoice.adVKRInvoiceDate != null && invoice.acVKRInvoiceNumber != null) {
			sb.append(rb.getString(R.string.report_vkr_invoice_number) + Format.nvl(invoice.acVKRInvoiceNumber, "")).append("\n");
			sb.append(rb.getString(R.string.report_internal_invoice_number) + invoice.invoice_ref).append("\n");
		} else if(AppSettings.getCountry() == Country.MONTENEGRO) {
			String invNum = getInvoiceNumberME();

			sb.append(rb.getString(R.string.report_invoice_number) + invNum).append("\n");
			sb.append(rb.getString(R.string.report_internal_invoice_number) + invoice.invoice_ref).append("\n");

			if (invoice.is_canceled) { // ce je stornirana, dodamo originalni ZKI
				Invoice reversed = invoice.getCanceled();

				if(invoice.invoice_num > reversed.invoice_num) {
					sb.append(rb.getString(R.string.report_reversed_invoice_zki) + ": " + reversed.zki_code).append("\n");
				}
			}
		} else {
			sb.append(rb.getString(R.string.report_invoice_number) + invoice.invoice_ref).append("\n");
		}


		// Copy lines here need no country check beyond isSloveniaOrMontenegro; the copy number
		// follows its label without a space, unlike the copy date.
		if (invoiceCopy != null && AppSettings.isSloveniaOrMontenegro()) {
			if (invoiceCopy.anCopyNumber > 0) {
				String copyNumber = invoiceCopy.anCopyNumber.toString();

				sb.append(rb.getString(R.string.report_copy_number)).append(copyNumber).append("\n");
				sb.append(rb.getString(R.string.report_copy_date)).append(" ").append(Format.localDateTime(invoiceCopy.adCopyDatetime)).append("\n");
			}


			if (invoice.adVKRInvoiceDate != null) {
				sb.append(rb.getString(R.string.report_date_original)).append(Format.localDate(invoice.adVKRInvoiceDate)).append("\n");
			} else {
				sb.append(rb.getString(R.string.report_date_original)).append(Format.localDateTime(invoice.invoice_uts)).append("\n");
			}
		} else {
			sb.append(rb.getString(R.string.report_date)).append(Format.localDateTime(invoice.invoice_uts)).append("\n");
		}

		// Delivery and payment dates need only a customer here, not a transaction, and Montenegro
		// is not excluded.
		if (hasSubject(invoice) ) {
			if ( invoice.delivery_uts != null ) {
				sb.append(rb.getString(R.string.report_delivery_date)).append(Format.localDate(invoice.delivery_uts)).append("\n");
			}

			if ( invoice.payment_uts != null ) {
				sb.append(rb.getString(R.string.report_payment_date)).append(Format.localDate(invoice.payment_uts)).append("\n");
			}
		}

		if (cu != null && !TextUtils.isEmpty(cu.town)) {
			sb.append(rb.getString(R.string.report_place)).append(cu.town).append("\n");
		}

		sb.append(rb.getString(R.string.report_device_number)).append(": ").append(pd == null ? "-" : pd.device_number).append("\n");
		sb.append(rb.getString(R.string.report_operator)).append(": ").append(User.get(invoice.user_id).getUserName());
		columns.addColumn(sb.toString(), 35, 0);


		// The body starts with the rendered two-column block.
		rb.addText(columns.toString());


		// Kosovo adds the invoice title after 36 spaces of padding.
		if(AppSettings.getCountry() == Country.KOSOVO) {
			rb.addText(ReportBuilder.padRight("", 36) + rb.getString(R.string.report_invoice_title));
		}

		reportInvoiceItem.prepareForPrint(rb);

		rb.addText("");

		if (AppSettings.isCommissionSales()) {
			rb.addText(rb.getString(R.string.report_special_process));

		} else if(!reportTaxItem.totalIznosPoreza.same(BDecimal.ZERO) || reportTaxItem.items.size() > 0) {
			reportTaxItem.prepareForPrint(rb);
		}

		if ( ! invoice.is_in_pdv )
			rb.addText(rb.getString(R.string.report_not_taxable));

		// In this layout the fee row comes before the payment section rather than after the total.
		if(invoice.total_amount_fee != null && !Format.isZero(invoice.total_amount_fee.doubleValue())) {
			String row = rb.getString(R.string.report_return_fee);
			row = rb.currencyBox(row, invoice.total_amount_fee, 10);

			rb.addRtrimmedText(row);
		}

		rb.addText("");

		rb.addText(rb.getString(R.string.report_payment_method));
		rb.addText(ReportBuilder.getPadding("-",32));

		String totalAmountString = Format.localCurrencyWithSymbolForPrint(invoice.total_amount_with_tax);
		String totalAmountPaidString = Format.localCurrencyWithSymbolForPrint(invoice.paid_amount);
		// Three columns at 0, 32 minus the paid amount length, and 33 keep amounts inside a
		// 32-character block, e.g. a 7-character amount puts the second column at 25; the third
		// cell is always empty.
		Columns layout = new Columns(rb, 0, 32 - totalAmountPaidString.length(), 33);

		layout.setAlignements(0, 1, 1);

		// Unlike the narrow layout, this check runs after items, taxes and the payment caption are
		// written.
		if(invoice.getPaymentTypes().size() == 0)
			throw new BusinessError(R.string.error_invoice_missing_payment_type);

		if(AppSettings.getCountry() == Country.CROATIA){
			if(invoice.getPaymentTypes().size() == 1) {
				layout.build( PaymentType.get( invoice.getPaymentTypes().get(0).payment_type_id ).payment_method, totalAmountPaidString, "" );
			} else {
				layout.build(PaymentMethod.OTHER.toString(), totalAmountPaidString, "" );
			}
		} else {

			// A single payment line prints with the paid total even on canceled invoices here,
			// whereas the narrow layout lists each line for those.
			if (invoice.getPaymentTypes().size() == 1) {
				layout.build(invoice.getPaymentTypes().get(0).payment_type_name.trim(), totalAmountPaidString, "");
			} else {
				for(InvoicePaymentType ipt: invoice.getPaymentTypes() ) {
					layout.build(ipt.payment_type_name.trim(), Format.localCurrencyWithSymbolForPrint(ipt.amount), "");
				}
			}
		}

		if ( !invoice.is_canceled && invoice.paid_amount.subtract(reportInvoiceItem.totalAmountWithTax).above(0.01)) {
			String changeAmountString = Format.localCurrencyWithSymbolForPrint(invoice.paid_amount.subtract(reportInvoiceItem.totalAmountWithTax));
			layout.build( rb.getString(R.string.report_total_returned), changeAmountString, "");
		}

		rb.addText(ReportBuilder.getPadding("-",32));

		if (vetInsurance != null && vetInsurance.insurance_amount != null && vetInsurance.insurance_amount.above(BDecimal.ZERO) && vetInsurance.insurance_factor != null ) {
		/*
Neto
PDV
Skupaj
===========================
Znesek ZO 20% Neto
===========================
K plačilu
		 */
			layout.build(rb.getString(R.string.report_net_amount), Format.localCurrencyWithSymbolForPrint(invoice.total_amount), "");
			if (invoice.is_in_pdv)
				layout.build(rb.getString(R.string.report_total_tax), Format.localCurrencyWithSymbolForPrint(invoice.total_tax), "");
			layout.build(rb.getString(R.string.report_total), totalAmountString, "");
			rb.addText(ReportBuilder.getPadding("=",32));
			String factor = vetInsurance.insurance_factor.multiply(BDecimal.HUNDRED).round2().stripTrailingZeros().toPlainString();
			layout.build(factor + rb.getString(R.string.report_insurance_net), Format.localCurrencyWithSymbolForPrint(vetInsurance.insurance_amount), "");

			String totalAmountWithInsuranceString = Format.localCurrencyWithSymbolForPrint(invoice.total_amount_with_tax.subtract(vetInsurance.insurance_amount));

			rb.addText(ReportBuilder.getPadding("=",32));
			layout.build( rb.getString(R.string.report_to_pay), totalAmountWithInsuranceString, "" );
		} else {
			layout.build( rb.getString(R.string.report_to_pay), totalAmountString, "" );
		}

		rb.addText("");

		if( invoice.order_number != null ) {
			rb.addText(rb.getString(R.string.report_order_number) + invoice.order_number);
		}

		// When there is neither a stored subject nor a partner, the reference comes from
		// MoveSubject.generateTransactionCallNumber, so transaction invoices always get this line
		// in the wide layout.
		if ( isTransaction() ) {

			MoveSubject subject = invoice.getInvoiceSubject();
			if(subject == null && invoice.partner_id != null) {
				Partner p = Partner.get(invoice.partner_id);
				subject = MoveSubject.from(invoice, p);
			}

			if(subject != null) {
				rb.addText(rb.getString(R.string.report_transaction_id) + subject.transaction_reference_number);
			} else {
				rb.addText(rb.getString(R.string.report_transaction_id) + MoveSubject.generateTransactionCallNumber(invoice));
			}
		}

		if (AppSettings.isLicenseValidForCountry()) {
			rb.addText(rb.getString(R.string.report_zki) + Format.nvl(invoice.zki_code, ""));
			rb.addText(rb.getString(R.string.report_jir) + Format.nvl(invoice.jir_code, ""));

			if (AppSettings.getCountry() == Country.SLOVENIA && invoice.adVKRInvoiceDate != null
					&& invoice.acVKRInvoiceNumber != null) {
				rb.addText(rb.getString(R.string.report_vkr_date)
						+ Format.localDate(invoice.adVKRInvoiceDate));
				rb.addText(rb.getString(R.string.report_vkr_invoice_number)
						+ Format.nvl(invoice.acVKRInvoiceNumber, ""));
				rb.addText(rb.getString(R.string.report_vkr_set_number) + Format.nvl(invoice.acVKRSetNumber, ""));
				rb.addText(rb.getString(R.string.report_vkr_serial_number) + Format.nvl(invoice.acVKRSerialNumber, ""));
			}
		}

		// Policy number and insurer appear as label: value lines here instead of padded lines
		// under their captions.
		if (vetInsurance != null && vetInsurance.insurance_amount != null && vetInsurance.insurance_amount.above(BDecimal.ZERO) && vetInsurance.insurance_factor != null) {
			rb.addDoubleLine();
			rb.addText(rb.getString(R.string.report_insurance_policy_number) + ": " + vetInsurance.insurance_policy_number);
			rb.addText(rb.getString(R.string.report_insurance_company_name) + ": " + vetInsurance.insurance_name);
			rb.addLine();
		}

		ReportPosTransaction.printAdditionalTransactionData(rb, invoice);

		// Print texts come before the note in this layout, the reverse of the narrow one.
		printAdditionalTexts(rb);

		if (!Format.isEmpty(invoice.note)) {
			rb.addLine();
			rb.addText(invoice.note);
			rb.addLine();
		}

		String foot = AppSettings.getPrinterBillFooter();
		if(!Format.isEmpty(foot))
			rb.footer = foot;

		if(AppSettings.isLicenseValidForCountry()) {
			if(AppSettings.getCountry() == Country.SLOVENIA && !TextUtils.isEmpty(invoice.zki_code)) {
				rb.setBarCode(new Fiskal().getSIBarcode(invoice.zki_code, invoice.invoice_uts));
			} else if (AppSettings.getCountry() == Country.MONTENEGRO && !TextUtils.isEmpty(invoice.zki_code)) {
				rb.setBarCode(new Fiskal().getMEBarcode(invoice.zki_code, invoice.invoice_uts,
						invoice.invoice_num, new Money(invoice.total_amount_with_tax)));
			}
		}

		if(AppSettings.getCountry() == Country.KOSOVO) {

			rb.addText("");
			String row = "";
			row += ReportBuilder.padRight(rb.getString(R.string.report_issued_by), 60);
			row += ReportBuilder.padRight(rb.getString(R.string.report_received_by), 20);

			rb.addText(row);
			rb.addText("");

			row = "";
			row += ReportBuilder.getPadding("_", 20);
			row += ReportBuilder.padRight("", 40);
			row += ReportBuilder.getPadding("_", 20);

			rb.addText(row);
			rb.addText("");

			rb.addLine();
			rb.addTextCenterTrimmed(rb.getString(R.string.report_copiright_notice), ' ');
		}
	}

	/**
	 * Narrow-layout tax id line. Slovenian VAT companies get an "SI " prefix unless the id already
	 * contains "SI" anywhere, e.g. "12345678" becomes "SI 12345678". Montenegro replaces the id
	 * with the ENU device's pib when that is non-empty and centres the line. The label is
	 * report_tax_id2 for invoices in PDV, report_tax_id otherwise.
	 */
	private void addCompanyTaxId(ReportBuilder rb, boolean isInPDV) {
		String companyOib = AppSettings.getCompanyOib();

		if( AppSettings.getCountry() == Country.SLOVENIA && AppSettings.isCompanyVat() && !companyOib.contains("SI"))
			companyOib = "SI " + companyOib;

		if(AppSettings.getCountry() != Country.MONTENEGRO) {
			rb.addText(rb.getString(isInPDV ? R.string.report_tax_id2 : R.string.report_tax_id) +
					": " + companyOib);
		} else {
			EnuDevice enu = (AppSettings.getEnuDeviceId() == null ? null : EnuDevice.get(AppSettings.getEnuDeviceId()));
			if (enu != null && !Format.isEmpty(enu.pib)) {
				companyOib = AppSettings.getEnuDevice().pib;
			}

			rb.addTextCenter(rb.getString(isInPDV ? R.string.report_tax_id2 : R.string.report_tax_id) +
					": " + companyOib, ' ');
		}
	}

	/**
	 * Same prefix, pib and label rules as the ReportBuilder variant, but appends one newline-ended
	 * line to the left block and never centres.
	 */
	private void addCompanyTaxId(StringBuilder sb, ReportBuilder rb, boolean isInPDV) {
		String companyOib = AppSettings.getCompanyOib();

		if( AppSettings.getCountry() == Country.SLOVENIA && AppSettings.isCompanyVat() && !companyOib.contains("SI"))
			companyOib = "SI " + companyOib;

		if(AppSettings.getCountry() != Country.MONTENEGRO) {
			sb.append(rb.getString(isInPDV ? R.string.report_tax_id2 : R.string.report_tax_id) +
					": " + companyOib).append("\n");
		} else {
			EnuDevice enu = (AppSettings.getEnuDeviceId() == null ? null : EnuDevice.get(AppSettings.getEnuDeviceId()));
			if (enu != null && !Format.isEmpty(enu.pib)) {
				companyOib = AppSettings.getEnuDevice().pib;
			}

			sb.append(rb.getString(isInPDV ? R.string.report_tax_id2 : R.string.report_tax_id) +
					": " + companyOib).append("\n");
		}
	}

	/**
	 * An invoice has a customer block when it references a partner or carries a stored subject.
	 */
	private boolean hasSubject(Invoice invoice) {
		return invoice.partner_id != null || invoice.getInvoiceSubject() != null;
	}

	/**
	 * Below 80 columns prints three label rows, each followed by underscores filling width minus
	 * 10, e.g. 32 for width 42, with a blank line after each; from 80 on puts all three labels in
	 * one row of 26-character cells padded with underscores.
	 */
	private void addSignature(ReportBuilder rb) {

		int width = rb.getWidth();

		if(width < 80) {
			Columns layout = new Columns(rb, 0, 10);
			layout.setAlignements(0, 1);
			layout.build(rb.getString(R.string.report_inventory_signature1) + ":", ReportBuilder.getPadding("_", width - 10));
			rb.addText("");
			layout.build(rb.getString(R.string.report_inventory_signature2) + ":", ReportBuilder.getPadding("_", width - 10));
			rb.addText("");
			layout.build(rb.getString(R.string.report_inventory_signature3) + ":", ReportBuilder.getPadding("_", width - 10));
			rb.addText("");

		} else {
			Columns layout = new Columns(rb, 0, 26, 52);
			layout.setAlignements(0, 0, 0);
			layout.build(ReportBuilder.padRight(rb.getString(R.string.report_inventory_signature1) + ": ", 26, '_'), ReportBuilder.padRight(rb.getString(R.string.report_inventory_signature2) + ":", 26, '_'), ReportBuilder.padRight(rb.getString(R.string.report_inventory_signature3) + ":", 26, '_'));
			rb.addText("");

		}

	}

	/**
	 * Builds business_premise_code/invoice_num/asFiskalYear(invoice_uts)/enu_code.
	 * AppSettings.getEnuDevice() must not be null here.
	 */
	private String getInvoiceNumberME() {
		StringBuilder sb = new StringBuilder();

		// The ENU device is loaded by its id; for premise code P, invoice number 17 and ENU code E
		// the result reads P/17/ followed by the fiscal year, then /E.
		EnuDevice enuDevice = (AppSettings.getEnuDeviceId() == null ? null : EnuDevice.get(AppSettings.getEnuDeviceId()));
		sb.append(enuDevice.business_premise_code).append("/")
				.append(invoice.invoice_num).append("/")
				.append(eu.ralsaren.fiscalization.hr.Format.asFiskalYear(invoice.invoice_uts)).append("/")
				.append(enuDevice.enu_code);

		return sb.toString();
	}
}
