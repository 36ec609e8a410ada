/*
 * Contract for a report that supplies a file name, lays itself out for a printer, prints and
 * previews.
 */
package eu.ralsaren.pantheonra.report;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;

public interface IReportPrintable {
    String getFilename();

    void prepareForPrint(ReportBuilder rb) throws BusinessError;

    void printReport(ReportBuilder rb) throws PantheonError;

    void printPreview(ReportBuilder rb);
}
