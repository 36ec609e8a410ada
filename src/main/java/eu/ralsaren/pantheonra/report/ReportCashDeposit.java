/*
 * Builds the printed receipt for one cash deposit record, which is loaded by id when the object is
 * created. The receipt starts with a centred company header and tax id, then the company unit and
 * device lines. Next come a title chosen by the operation code, the time, the amount and an
 * optional code, and a closing rule. All three paper widths share one layout. Printing fills the
 * shared preview buffer from the builder, then sends that same builder to the printer.
 */
package eu.ralsaren.pantheonra.report;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.entity.EnuDevice;
import eu.ralsaren.pantheonra.enums.Country;
import eu.ralsaren.pantheonra.print.Drawer;
import eu.ralsaren.pantheonra.print.PrintController;
import eu.ralsaren.pantheonra.util.Format;

public class ReportCashDeposit extends BaseReport implements IReportPrintable {
    private final CashDeposit cashDeposit;

    public ReportCashDeposit(Long cashDepositId) {
	// The record is loaded once here, and every later method reads from this same instance.
	cashDeposit = CashDeposit.get(cashDepositId);
    }

    @Override
    public void prepareFor32(ReportBuilder rb) throws BusinessError {
	printCashDeposit(rb);
    }

    @Override
    public void prepareFor42(ReportBuilder rb) throws BusinessError {
	printCashDeposit(rb);
    }

    @Override
    public void prepareFor80(ReportBuilder rb) throws BusinessError {
	printCashDeposit(rb);
    }

    private void printCashDeposit(ReportBuilder rb) {
	CompanyUnit cu = AppSettings.getCompanyUnit();

	rb.addTextCenter(AppSettings.getCompanyName(), ' ');
	rb.addTextCenter(AppSettings.getCompanyAddress(), ' ');
	rb.addTextCenter(AppSettings.getCompanyTown(), ' ');

	addCompanyTaxId(rb, AppSettings.isCompanyVat());

	// The company id line is printed only for VAT-registered companies that have an id set.
	if (AppSettings.getCompanyMb() != null && AppSettings.isCompanyVat()) {
	    rb.addTextCenter(rb.getString(R.string.report_company_id) + " " + AppSettings.getCompanyMb(), ' ');
	}
	rb.addText("");

	// With no unit, the reference shows " - ", while the description and address lines pass null
	// to the builder.
	rb.addTextCenter(rb.getString(R.string.report_company_unit_ref) + (cu == null ? " - " : cu.company_unit_ref), ' ');
	rb.addTextCenter(cu == null ? null : cu.description, ' ');
	rb.addTextCenter(cu != null ? cu.getAddressLine() : null, ' ');

	EnuDevice enuDevice = AppSettings.getEnuDevice();

	if (enuDevice != null) {
	    rb.addTextCenter(rb.getString(R.string.label_enu_device) + enuDevice.enu_code, ' ');
	}
	rb.addText("");

	// Only "I" and "W" get a title; any other code prints the body with no title.
	if (cashDeposit.acOperation.equals("I")) {
	    rb.addReportTitle(rb.getString(R.string.report_initial_deposit));
	} else if (cashDeposit.acOperation.equals("W")) {
	    rb.addReportTitle(rb.getString(R.string.report_withdraw_deposit));
	}

	rb.addTextCenter(Format.localDateTime(cashDeposit.adDateTime), ' ');
	rb.addTextCenter(Format.localCurrencyWithSymbolForPrint(cashDeposit.anAmount), ' ');
	if (!Format.isEmpty(cashDeposit.acFCDC)) {
	    rb.addTextCenter(rb.getString(R.string.label_fcdc) + ": " + cashDeposit.acFCDC, ' ');
	}

	rb.addLine();
    }

    private void addCompanyTaxId(ReportBuilder rb, boolean isInPDV) {
	String companyOib = AppSettings.getCompanyOib();

	// In Slovenia a VAT company's tax id gets an "SI " prefix unless it already contains "SI", so
	// "12345678" prints as "SI 12345678".
	if (AppSettings.getCountry() == Country.SLOVENIA && AppSettings.isCompanyVat() && !companyOib.contains("SI")) {
	    companyOib = "SI " + companyOib;
	}

	// Outside Montenegro the tax id is left-aligned. In Montenegro it is centred and replaced by
	// the device's pib when one is set. isInPDV picks between the two labels.
	if (AppSettings.getCountry() != Country.MONTENEGRO)
	    rb.addText(rb.getString(!isInPDV ? R.string.report_tax_id : R.string.report_tax_id2) + ": " + companyOib);
	else {
	    EnuDevice enu = AppSettings.getEnuDevice();
	    if (enu != null && !Format.isEmpty(enu.pib)) {
		companyOib = AppSettings.getEnuDevice().pib;
	    }
	    rb.addTextCenter(rb.getString(!isInPDV ? R.string.report_tax_id : R.string.report_tax_id2) + ": " + companyOib, ' ');
	}
    }

    @Override
    public String getFilename() {
	// Joins the operation code and the timestamp's string form, such as "W-" followed by the time.
	return cashDeposit.acOperation + "-" + cashDeposit.adDateTime;
    }

    @Override
    public void printPreview(ReportBuilder rb) {
	rb.sendToLog();
	// Clearing the buffer first keeps text from an earlier preview out of this one.
	printPreviewBuffer.setLength(0);
	printPreviewBuffer.append(rb.getText());
    }

    @Override
    public void printReport(ReportBuilder rb) throws PantheonError {
	// The preview is refreshed before printing, so the buffer holds the same text that is sent.
	printPreview(rb);
	PrintController printController = new PrintController();
	printController.sendToPrinter(rb, Drawer.SKIP);
    }
}
