/*
 * Report entries: each prints a full report, a summary and a plain output, and has a title.
 */
package app.report;

import app.money.BillingException;
import app.printer2.PrintException;

public interface ReportItem
{
    void printReport(ReportBuilder sb) throws BillingException;

    void printSummary(ReportBuilder sb) throws PrintException;

    void print(ReportBuilder sb);

    String getTitle();
}
