/*
 * Prints the receipt block that shows the cash held in the register, for three paper widths. Each
 * variant prints an equals rule, a localized heading and one line that holds only the formatted
 * cash amount, then a closing equals rule. The variants differ only in the numbers passed to
 * appendWrapped and formatWithAmount.
 */
package app.report;

import eu.ralsaren.pantheonra.R;

import app.money.Money;

public class CashRegisterSection extends ReceiptFormatter
{
    /**
     * Set once by the constructor and printed as given; no rounding or sign change is applied
     * here.
     */
    public Money cashAmount;

    public CashRegisterSection(Money cashamount)
    {
        this.cashAmount = cashamount;
    }

    @Override
    public void printNarrow(ReportBuilder sb)
    {
        String line;
        sb.printEqualsLine();
        sb.printLine(sb.getResourceString(R.string.report_cash_in_register_with_cash_receipt));
        line = "";
        // An empty label goes through appendWrapped, so the amount line has no text before the
        // amount; only the numeric argument changes between widths.
        line = sb.appendWrapped(line, "", 21);
        line = sb.formatWithAmount(line, this.cashAmount, 11);
        sb.printTrimmed(line);
        sb.printEqualsLine();
    }

    @Override
    public void printMedium(ReportBuilder sb)
    {
        String line;
        sb.printEqualsLine();
        sb.printLine(sb.getResourceString(R.string.report_cash_in_register_with_cash_receipt));
        line = "";
        line = sb.appendWrapped(line, "", 31);
        line = sb.formatWithAmount(line, this.cashAmount, 11);
        sb.printTrimmed(line);
        sb.printEqualsLine();
    }

    @Override
    public void printWide(ReportBuilder sb)
    {
        String line;
        sb.printEqualsLine();
        sb.printLine(sb.getResourceString(R.string.report_cash_in_register_with_cash_receipt));
        line = "";
        line = sb.appendWrapped(line, "", 61);
        line = sb.formatWithAmount(line, this.cashAmount, 19);
        sb.printTrimmed(line);
        sb.printEqualsLine();
    }
}
