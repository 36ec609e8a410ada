/*
 * Contract for a report that names its output file and can be previewed, printed and exported
 * through a ReportBuilder.
 */
package app.report;

import app.money.BillingException;
import app.printing.PrinterException;

public interface Printable {

  public String getFilename();

  public void preview(ReportBuilder builder);

  public void print(ReportBuilder builder) throws BillingException;

  public void export(ReportBuilder builder) throws PrinterException;
}
