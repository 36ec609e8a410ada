/*
 * Base for reports that render in three layouts sized to the printer's line width. print picks the
 * layout and subclasses implement each one. buildHeader assembles the company address line from
 * app settings.
 */
package app.report;

import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import app.enums.Country;
import app.money.BillingException;
import eu.ralsaren.pantheonra.util.Format;

public abstract class ReportBase {

  /**
   * Static, so one buffer is shared by every subclass and instance.
   */
  public static StringBuffer buffer = new StringBuffer();

  public abstract void printCompact(ReportBuilder printer) throws BillingException;

  public abstract void printWide(ReportBuilder printer) throws BillingException;

  public abstract void printFull(ReportBuilder printer) throws BillingException;

  /**
   * Dispatches on the exact line width: 32 selects compact, 42 wide and 80 full; any other width
   * raises BillingException rather than falling back to a layout.
   */
  public void print(ReportBuilder printer) throws BillingException {

    if (printer.getLineWidth() == 32) {
      printCompact(printer);
    } else if (printer.getLineWidth() == 42) {
      printWide(printer);
    } else if (printer.getLineWidth() == 80) {
      printFull(printer);
    } else {
      throw new BillingException(R.string.err_operation_illegal);
    }
  }

  /**
   * Returns the address, followed by ", town" only when the country is Montenegro and a town is
   * set; it returns an empty string when neither is present.
   */
  public String buildHeader() {

    StringBuilder sb = new StringBuilder();

    String address = AppSettings.getCompanyAddress();

    if (!Format.isEmpty(address)) {
      sb.append(address);
    }

    if (AppSettings.getCountry() == Country.MONTENEGRO) {
      String town = AppSettings.getCompanyTown();
      if (!Format.isEmpty(town)) {
        sb.append(", ").append(town);
      }
    }
    return sb.toString();
  }

}
