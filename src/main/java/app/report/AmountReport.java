/*
 * Prints one Money amount as a titled block between double lines, with three layouts that differ
 * only in column widths.
 */
package app.report;

import app.money.Money;
import eu.ralsaren.pantheonra.R;

public class AmountReport extends ReportBase {

    /**
     * Public and set by the constructor; each print method reads it at print time, so reassigning
     * it later changes the output.
     */
    public Money amount;

    public AmountReport(Money amount) {
        this.amount = amount;
    }

    @Override
    public void printCompact(ReportBuilder builder) {
        builder.appendDoubleLine();
        builder.addLine(builder.getResourceString(R.string.report_amount_title));

        // An empty label goes through appendWrapped at width 21 ahead of the amount's 11-wide
        // column; printWide uses 31 and 11, and printFull uses 61 and 19.
        String item = "";
        item = builder.appendWrapped(item, "", 21);
        item = builder.formatAmountColumn(item, amount, 11);
        builder.addTrimmedLine(item);

        builder.appendDoubleLine();
    }

    @Override
    public void printWide(ReportBuilder builder) {
        builder.appendDoubleLine();
        builder.addLine(builder.getResourceString(R.string.report_amount_title));

        String item = "";
        item = builder.appendWrapped(item, "", 31);
        item = builder.formatAmountColumn(item, amount, 11);
        builder.addTrimmedLine(item);

        builder.appendDoubleLine();
    }

    @Override
    public void printFull(ReportBuilder builder) {
        builder.appendDoubleLine();
        builder.addLine(builder.getResourceString(R.string.report_amount_title));

        String item = "";
        item = builder.appendWrapped(item, "", 61);
        item = builder.formatAmountColumn(item, amount, 19);
        builder.addTrimmedLine(item);

        builder.appendDoubleLine();
    }
}
