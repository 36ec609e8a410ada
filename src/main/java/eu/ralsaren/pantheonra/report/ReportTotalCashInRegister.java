/*
 * Prints the cash-in-register amount passed to the constructor between two double rules: a heading
 * line, then the amount under an empty label box. Nothing is read from the database; the value is
 * fixed at construction.
 */
package eu.ralsaren.pantheonra.report;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;

public class ReportTotalCashInRegister extends BaseReport {

    public BDecimal total_amount;

    public ReportTotalCashInRegister(BDecimal amount) {
        this.total_amount = amount;
    }

    /**
     * The empty 21-wide box plus the 11-wide amount fill 32 characters, so the amount occupies the
     * last 11 columns.
     */
    @Override
    public void prepareFor32(ReportBuilder rb) throws BusinessError {

        rb.addDoubleLine();

        rb.addText(rb.getString(R.string.report_cash_in_register_with_cash_receipt));

        String row = "";
        row = rb.textBoxExpandable(row, "", 21);
        row = rb.currencyBox(row, this.total_amount, 11);
        rb.addRtrimmedText(row);

        rb.addDoubleLine();

    }

    /**
     * The same block as prepareFor32, with 31 + 11 = 42 columns.
     */
    @Override
    public void prepareFor42(ReportBuilder rb) throws BusinessError {

        rb.addDoubleLine();

        rb.addText(rb.getString(R.string.report_cash_in_register_with_cash_receipt));

        String row = "";
        row = rb.textBoxExpandable(row, "", 31);
        row = rb.currencyBox(row, this.total_amount, 11);
        rb.addRtrimmedText(row);

        rb.addDoubleLine();

    }

    /**
     * The same block with 61 + 19 = 80 columns and a wider amount field.
     */
    @Override
    public void prepareFor80(ReportBuilder rb) throws BusinessError {
        rb.addDoubleLine();

        rb.addText(rb.getString(R.string.report_cash_in_register_with_cash_receipt));

        String row = "";
        row = rb.textBoxExpandable(row, "", 61);
        row = rb.currencyBox(row, this.total_amount, 19);
        rb.addRtrimmedText(row);

        rb.addDoubleLine();

    }

}
