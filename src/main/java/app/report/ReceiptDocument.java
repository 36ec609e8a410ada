/*
 * Builds the text of a printed slip for one cash deposit or withdrawal, loaded by id, and hands
 * that text to the log, a shared print buffer and the printer. printCompact, printWide and
 * printFull all write the same body through addReceiptBody, so the slips differ only by the
 * builder's line width. One of these layout methods must fill the builder before preview or export
 * runs, because both only read the builder's finished text. export runs preview first and then
 * prints without opening the cash drawer.
 */
package app.report;

import app.model.CashDeposit;
import app.model.CompanyUnit;
import app.model.PosDeviceEnu;

import app.enums.Country;

import app.config.AppSettings;

import eu.ralsaren.pantheonra.print.DrawerOpenOption;
import app.printing.PrintController;
import app.printing.PrinterException;

import eu.ralsaren.pantheonra.util.Format;

import eu.ralsaren.pantheonra.R;

/**
 * Printable slip for a cash deposit ("I") or withdrawal ("W").
 */
public class ReceiptDocument extends ReportBase implements Printable {
    
    private final CashDeposit cashDeposit;
    
    public ReceiptDocument(Long id) {
        cashDeposit = CashDeposit.findById(id);
    }
    
    /**
     * Writes the company tax-number line, where b picks the VAT label over the plain one. For a
     * Slovenian VAT company the number gets an "SI " prefix unless it already contains SI, so
     * "12345678" prints as "SI 12345678". Montenegro prints a centered line that uses the ENU
     * device's pib when one is set and non-empty, and otherwise the company number. Other
     * countries print the line left-aligned.
     */
    private void addCurrency(ReportBuilder report, boolean b) {

        String oib = AppSettings.getCompanyOib();
        if (AppSettings.getCountry() == Country.SLOVENIA && AppSettings.isCompanyVat())
            if (!oib.contains("SI"))
                oib = "SI " + oib;

        if (AppSettings.getCountry() != Country.MONTENEGRO)
            report.addLine(report.getResourceString(b ? R.string.id_for_vat : R.string.oib) + ": " + oib);
        else {

            PosDeviceEnu enu = AppSettings.getEnuDevice();
            String pib = ((enu == null || Format.isEmpty(enu.pib)) ? oib : AppSettings.getEnuDevice().pib);
            report.addCentered(report.getResourceString(b ? R.string.id_for_vat : R.string.oib) + ": " + pib, ' ');
        }
    }

    private void addReceiptBody(ReportBuilder report) {
        CompanyUnit cu = AppSettings.getCompanyUnit();

        report.addCentered(AppSettings.getCompanyName(), ' ');
        report.addCentered(AppSettings.getCompanyAddress(), ' ');
        report.addCentered(AppSettings.getCompanyTown(), ' ');
        addCurrency(report, AppSettings.isCompanyVat());

        if (AppSettings.getCompanyMb() != null && AppSettings.isCompanyVat())
            report.addCentered(report.getResourceString(R.string.mb) + " " + AppSettings.getCompanyMb(), ' ');

        report.addLine("");
        // addCentered skips null text, so with no company unit only this line appears, showing " -
        // " in place of the reference.
        report.addCentered(report.getResourceString(R.string.report_receipt_company_unit) + (cu == null ? " - " : cu.companyUnitRef), ' ');
        report.addCentered((cu == null ? null : cu.description), ' ');
        report.addCentered(cu != null ? cu.getAddress() : null, ' ');

        PosDeviceEnu enu = AppSettings.getEnuDevice();
        report.addCentered(report.getResourceString(R.string.serijski_broj) + (enu == null ? " - " : enu.enuCode), ' ');
        report.addLine("");

        // Only "I" and "W" get a dashed heading; any other operation value prints the slip without
        // a heading.
        if(cashDeposit.operation.equals("I")){      
            report.addDashedText(report.getResourceString(R.string.prodaja));
        }else if(cashDeposit.operation.equals("W")){
            report.addDashedText(report.getResourceString(R.string.zastupanje));
        }

        report.addCentered(Format.localDateTime(cashDeposit.dateTime), ' ');
        report.addCentered(Format.localCurrency(cashDeposit.amount), ' ');

        if (!Format.isEmpty(cashDeposit.fiscalDocCode))
            report.addCentered(report.getResourceString(R.string.fiskalni_racun) + ": " + cashDeposit.fiscalDocCode, ' ');

        report.appendDashLine();
    }

    @Override
    public void preview(ReportBuilder report) {
        report.logBuffer();

        // printer buffer
        ReportBase.buffer.setLength(0);
        ReportBase.buffer.append(report.getText());
    }

    @Override
    public void export(ReportBuilder report) throws PrinterException {
        preview(report);

        PrintController printer = new PrintController();
        printer.printReport(report, DrawerOpenOption.SKIP);
    }

    @Override
    public void printCompact(ReportBuilder report) {
        addReceiptBody(report);
    }

    @Override
    public void printWide(ReportBuilder report) {
        addReceiptBody(report);
    }

    @Override
    public void printFull(ReportBuilder report) {
        addReceiptBody(report);
    }

    @Override
    public String getFilename() {       
        return cashDeposit.operation+"-"+cashDeposit.dateTime;
    }
}
