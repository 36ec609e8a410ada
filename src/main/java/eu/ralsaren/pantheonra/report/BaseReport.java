package eu.ralsaren.pantheonra.report;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import app.config.AppSettings;
import app.enums.Country;
import eu.ralsaren.pantheonra.util.Format;

/**
 * Report base class, specifies prepareFor* methods
 */
public abstract class BaseReport {

    /**
     * String buffer for print preview.
     */
    public static StringBuffer printPreviewBuffer = new StringBuffer();


    /**
     * Call the correct prepareFor* method, according to the printer line width
     * @throws BusinessError if the line width is not supported
     */
    public void prepareForPrint(ReportBuilder rb) throws BusinessError {
        // Only 32, 42 and 80 character widths have a layout. Any other width is rejected before
        // any report content is generated.
        if (rb.getWidth() == 32) {
            prepareFor32(rb);
        } else if (rb.getWidth() == 42) {
            prepareFor42(rb);
        } else if (rb.getWidth() == 80) {
            prepareFor80(rb);
        } else {
            throw new BusinessError(R.string.error_unsupported_printer_model);
        }
    }

    /**
     * Get active company address, the format depends on the country settings
     */
    public String getCompanyAddress() {
        // The result is empty when no part is set.
        StringBuilder sb = new StringBuilder();
        String s = AppSettings.getCompanyAddress();
        if (!Format.isEmpty(s)) sb.append(s);
        // The town is added only for Montenegro. Empty address or town parts are skipped.
        if (AppSettings.getCountry() == Country.MONTENEGRO) {
            s = AppSettings.getCompanyTown();
            if (!Format.isEmpty(s)) sb.append(", ").append(s);
        }
        return sb.toString();
    }

    /**
     * Generate report and prepare it to be printed on a 32 characters wide printer
     */
    public abstract void prepareFor32(ReportBuilder rb) throws BusinessError;

    /**
     * Generate report and prepare it to be printed on a 42 characters wide printer
     */
    public abstract void prepareFor42(ReportBuilder rb) throws BusinessError;

    /**
     * Generate report and prepare it to be printed on an 80 characters wide printer
     */
    public abstract void prepareFor80(ReportBuilder rb) throws BusinessError;
}
