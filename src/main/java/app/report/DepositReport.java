/*
 * Formats one cash deposit record as a receipt: the constructor loads the record by id, and the
 * narrow, medium and wide layouts all write the same body into a ReportBuilder. That body holds
 * the company header, tax id, company unit, ENU device line, operation heading, date, amount and
 * fiscal code. print logs the builder's text and copies it into the inherited buffer, and
 * printSummary does the same and then sends the builder to a PrintController. A layout method must
 * run on the builder before print or printSummary for the buffer to hold the body.
 */
package app.report;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.print.DrawerOpenOption;

import app.entity.CashDeposit;
import app.entity.CompanyUnit;
import app.entity.PosDeviceEnuEntity;
import app.enums.Country;
import app.printer2.PrintController;
import app.printer2.PrintException;
import app.settings.AppSettings;

import static app.util.FormatUtil.formatDateLong;
import static app.util.FormatUtil.formatMoneyWithCurrency;
import static app.util.FormatUtil.isBlank;

/**
 * Depozit
 */
public class DepositReport extends ReceiptFormatter implements ReportItem {

    /**
     * Set once in the constructor; getTitle and the body read its operation, dateTime, amount and
     * fiscalCode.
     */
    private final CashDeposit deposit;

    public DepositReport(Long id) {
        deposit = CashDeposit.findById(id);
    }

    /**
     * The ddv flag only chooses between two label strings; printDepositBody passes whether the
     * company is VAT-registered.
     */
    private void printTaxId(ReportBuilder rb, boolean ddv) {
        String vat = AppSettings.getCompanyOib();
        // For a VAT-registered Slovenian company the id gets an "SI " prefix unless it already
        // contains "SI" anywhere, so 12345678 prints as "SI 12345678".
        if ((AppSettings.getCountry()==Country.SLOVENIA) && AppSettings.isCompanyVat() && !vat.contains("SI")) {
            vat="SI "+vat;
        }
        if (AppSettings.getCountry()!=Country.MONTENEGRO)
            rb.printLine(rb.getResourceString(ddv?R.string.report_tax_id2:R.string.report_tax_id)+": "+vat);
        else {
            PosDeviceEnuEntity ped = AppSettings.getEnuDevice();
            // In Montenegro the configured ENU device's pib wins over the company id, but only
            // when a device exists and its pib is not blank.
            String pib = ped!=null && !isBlank(ped.pib)?AppSettings.getEnuDevice().pib:vat;
            rb.printWrapped(rb.getResourceString(ddv?R.string.report_tax_id2:R.string.report_tax_id)+": "+pib,' ');
        }
    }

    private void printDepositBody(ReportBuilder rb)  {
        CompanyUnit cu = AppSettings.getCompanyUnit();
        rb.printWrapped(AppSettings.getCompanyName(),' ');
        rb.printWrapped(AppSettings.getCompanyAddress(),' ');
        rb.printWrapped(AppSettings.getCompanyTown(),' ');
        printTaxId(rb,AppSettings.isCompanyVat());
        // The registration number is printed only when it is set and the company is
        // VAT-registered.
        if (AppSettings.getCompanyMb()!=null) if (AppSettings.isCompanyVat())
            rb.printWrapped(rb.getResourceString(R.string.report_company_id)+" "+AppSettings.getCompanyMb(),' ');
        rb.printLine("");
        rb.printWrapped(rb.getResourceString(R.string.report_company_unit_ref)+(cu!=null?cu.companyUnitRef:" - "),' ');
        rb.printWrapped(cu!=null?(cu.description):null,' ');
        rb.printWrapped(cu!=null?cu.getFullAddress():null,' ');
        PosDeviceEnuEntity ped = AppSettings.getEnuDevice();
        // The ENU device line is printed only when an ENU device is configured.
        rb.printWrapped(ped!=null?rb.getResourceString(R.string.label_enu_device)+ped.enuCode:null,' ');
        rb.printLine("");
        // "I" prints the initial-deposit heading and "W" the withdrawal heading; any other code
        // prints no heading, but date and amount still follow.
        if (deposit.operation.equals("I")) {
            rb.printDashed(rb.getResourceString(R.string.report_initial_deposit));
        }
        else if (deposit.operation.equals("W")) {
            rb.printDashed(rb.getResourceString(R.string.report_withdraw_deposit));
        }
        rb.printWrapped(formatDateLong(deposit.dateTime),' ');
        rb.printWrapped(formatMoneyWithCurrency(deposit.amount),' ');
        if (!isBlank(deposit.fiscalCode)) {
            rb.printWrapped(rb.getResourceString(R.string.label_fcdc)+": "+deposit.fiscalCode,' ');
        }
        rb.printDashLine();
    }

    @Override
    public void print(ReportBuilder rb) {
        rb.printToLog();
        // Clearing first keeps repeated calls from appending text from an earlier run.
        buffer.setLength(0);
        buffer.append(rb.getText());
    }

    @Override
    public void printSummary(ReportBuilder rb) throws PrintException {
        print(rb);

        PrintController printer = new PrintController();
        // SKIP leaves the cash drawer closed; a PrintException from the printer propagates to the
        // caller.
        printer.printReport(rb, DrawerOpenOption.SKIP);
    }

    @Override
    public String getTitle() {
        // Joins the operation code and the date-time's string form with a dash, e.g. "W-" followed
        // by the date-time.
        return deposit.operation+"-"+deposit.dateTime;
    }

    @Override
	public void printNarrow(ReportBuilder rb) {
        printDepositBody(rb);
	}

	@Override
	public void printMedium(ReportBuilder rb) {
        printDepositBody(rb);
	}

	@Override
	public void printWide(ReportBuilder rb) {
        printDepositBody(rb);
	}
	
}
