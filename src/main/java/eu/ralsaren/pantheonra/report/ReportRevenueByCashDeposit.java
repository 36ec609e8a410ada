/*
 * Builds the cash-deposit section of a revenue report by summing tRA_FiscalWorkPlaceCash.anAmount
 * per operation code over a time span. It labels the 'I' and 'W' groups as initial deposit and
 * withdrawal, and adds the cash revenue that ReportRevenueByPaymentType computes over the same
 * span. reportQuery takes the span either from a journal or from two dates, refills items, and
 * sets initial_amount, withdrawn_amount and revenue_by_cash. prepareFor32/42/80 then print one
 * line per operation plus a cash revenue line. The optional ReportType given at construction is
 * stored in every row and sets each row's initial amount to zero for periodical reports.
 */
package eu.ralsaren.pantheonra.report;

import android.content.res.Resources;
import android.database.Cursor;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.entity.Journal;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.enums.ReportType;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Date;

public class ReportRevenueByCashDeposit extends BaseReport {
    /**
     * Stays null unless the second constructor is used; it is passed to each CashDepositReport and
     * checked by the prepare methods.
     */
    public ReportType reportType=null;
    public ArrayList<CashDepositReport> items;
    /**
     * Set from the 'W' group. reportQuery never resets it, so a result without a 'W' group keeps
     * the previous value, which is zero on a new object.
     */
    public BDecimal withdrawn_amount = BDecimal.ZERO;
    /**
     * Set from the 'I' group, with the same carry-over as withdrawn_amount; each row object is
     * built with the value held at that moment.
     */
    public BDecimal initial_amount = BDecimal.ZERO;
    public BDecimal revenue_by_cash = BDecimal.ZERO;

    public ReportRevenueByCashDeposit ()
    {
        items = new ArrayList<CashDepositReport>();
    }

    public ReportRevenueByCashDeposit (ReportType reportType)
    {
        this.reportType=reportType;
        items = new ArrayList<CashDepositReport>();
    }

    /**
     * Uses the journal's start and end times as an inclusive range; a journal with no end_uts is
     * read up to the current time.
     */
    public void reportQuery(long journalId)
    {
        items = new ArrayList<CashDepositReport>();
        Journal journal = Journal.get(journalId);
        Date dateFrom = journal.start_uts;
        Date dateTo = journal.end_uts;
        if (dateTo == null) dateTo = new Date();

        // GROUP BY returns one row per distinct acOperation, so the 'I' and 'W' branches below
        // each run at most once per call.
        final String query = "SELECT acOperation, SUM(anAmount) total_amount FROM tRA_FiscalWorkPlaceCash WHERE adDateTime >= ? AND adDateTime <= ? GROUP BY acOperation";

        final String[] args = {
                Format.sqlDate(dateFrom),
                Format.sqlDate(dateTo),
        };
        final DbSession ses = DbSession.getSession();
        Cursor c = ses.soloDb().rawQuery(query, args);
        for (boolean is = c.moveToFirst(); is; is = c.moveToNext()) {
            try {
                // The row gets initial_amount as it was before this row is read, not the total of
                // the current row.
                final CashDepositReport p = new CashDepositReport(reportType, initial_amount);
                BDecimal total_amount = DbUtil.getBDecimal0(c, "total_amount");
                p.total_amount = total_amount;

                String acOperation = DbUtil.getString(c, "acOperation");
                final Resources res = PantheonRAApplication.getContext().getResources();
                // Any code other than 'I' or 'W' still adds a row, but its cashDepositType stays
                // null and neither amount field changes.
                if(acOperation.equals("I")){
                    p.cashDepositType = res.getString(R.string.report_initial_deposit);
                    initial_amount = total_amount;
                } else if(acOperation.equals("W")){
                    p.cashDepositType = res.getString(R.string.report_withdraw_deposit);
                    withdrawn_amount = total_amount;
                }

                items.add(p);
            } catch (Throwable e) {
                c.close();
                throw e;
            }
        }
        c.close();

        // Cash revenue comes from a separate ReportRevenueByPaymentType query over the same
        // journal; only its total is kept.
        ReportRevenueByPaymentType reportruj = new ReportRevenueByPaymentType ();
        reportruj.reportQuery(journalId);
        revenue_by_cash = reportruj.getTotalCashRevenue();
    }

    /**
     * Same flow over an explicit range: both dates go straight to Format.sqlDate and are compared
     * inclusively.
     */
    public void reportQuery(Date dateFrom, Date dateTo)
    {
        items = new ArrayList<CashDepositReport>();

        final String query = "SELECT acOperation, SUM(anAmount) total_amount FROM tRA_FiscalWorkPlaceCash WHERE adDateTime >= ? AND adDateTime <= ? GROUP BY acOperation";

        final String[] args = {
                Format.sqlDate(dateFrom),
                Format.sqlDate(dateTo),
        };
        final DbSession ses = DbSession.getSession();
        Cursor c = ses.soloDb().rawQuery(query, args);
        for (boolean is = c.moveToFirst(); is; is = c.moveToNext()) {
            try {
                final CashDepositReport p = new CashDepositReport(reportType, initial_amount);
                BDecimal total_amount = DbUtil.getBDecimal0(c, "total_amount");
                p.total_amount = total_amount;

                String acOperation = DbUtil.getString(c, "acOperation");
                final Resources res = PantheonRAApplication.getContext().getResources();
                if(acOperation.equals("I")){
                    p.cashDepositType = res.getString(R.string.report_initial_deposit);
                    initial_amount = total_amount;
                } else if(acOperation.equals("W")){
                    p.cashDepositType = res.getString(R.string.report_withdraw_deposit);
                    withdrawn_amount = total_amount;
                }

                items.add(p);
            } catch (Throwable e) {
                c.close();
                throw e;
            }
        }
        c.close();
        // Cash revenue is taken for the same two dates.
        ReportRevenueByPaymentType reportruj = new ReportRevenueByPaymentType ();
        reportruj.reportQuery(dateFrom, dateTo);
        revenue_by_cash = reportruj.getTotalCashRevenue();
    }

    /**
     * One operation group as printed: its label, its summed amount, and the report type and
     * initial amount given at construction.
     */
    public static class CashDepositReport
    {
        public String cashDepositType;
        public BDecimal total_amount;
        public ReportType reportType;
        public BDecimal initial_amount;

        /**
         * For a periodical report initial_amount is stored as zero whatever is passed; otherwise
         * the passed value is kept.
         */
        public CashDepositReport (ReportType reportType, BDecimal initial_amount)
        {
            this.reportType=reportType;
            if (reportType != null && reportType==ReportType.PERIODICAL_REPORT){this.initial_amount= BDecimal.ZERO;}
            else{this.initial_amount=initial_amount;}
        }
    }

    /**
     * The header splits 20 + 12 columns. Each row prints its label in 20 columns and total_amount
     * in 12, followed by the cash revenue line and a double rule.
     */
    @Override
    public void prepareFor32(ReportBuilder builder)
            throws BusinessError
    {
        builder.addLine();
        String buffer = "";
        buffer += ReportBuilder.padRight(builder.getString(R.string.report_no_of_invoices), 20);
        buffer += ReportBuilder.padLeft(builder.getString(R.string.report_tax_amount), 12);
        builder.addText(buffer);
        builder.addLine();
        // Both constructors set items, so this only matters if a caller assigned null; the loop
        // then prints no rows.
        if (items == null) items = new ArrayList<CashDepositReport>();

        for (CashDepositReport p : items) {
            buffer = "";
            buffer = builder.textBoxExpandable(buffer, p.cashDepositType, 20);
            // In a periodical report each row also prints total_amount.
            if (reportType == ReportType.PERIODICAL_REPORT) buffer = builder.currencyBox(buffer, p.total_amount, 12);
            else buffer = builder.currencyBox(buffer, p.total_amount, 12);
            builder.addText(buffer);
        }

        buffer = "";
        // The revenue label string is formatted with PaymentMethod.CASH as its argument.
        buffer = builder.textBoxExpandable(buffer, builder.getString(R.string.report_revenue_by_cash, PaymentMethod.CASH), 20);
        buffer = builder.currencyBox(buffer, revenue_by_cash, 12);
        builder.addText(buffer);


        builder.addDoubleLine();

    }

    /**
     * 42-column layout: the header and the rows split 21 + 21, and the cash revenue line splits 20
     * + 22.
     */
    @Override
    public void prepareFor42(ReportBuilder builder)
            throws BusinessError
    {
        builder.addLine();
        String buffer = "";
        buffer += ReportBuilder.padRight(builder.getString(R.string.report_no_of_invoices), 21);
        buffer += ReportBuilder.padLeft(builder.getString(R.string.report_tax_amount), 21);
        builder.addText(buffer);
        builder.addLine();

        if (items == null) items = new ArrayList<CashDepositReport>();

        for (CashDepositReport p : items) {
            buffer = "";
            buffer = builder.textBoxExpandable(buffer, p.cashDepositType, 21);
            if (reportType == ReportType.PERIODICAL_REPORT) buffer = builder.currencyBox(buffer, p.total_amount, 21);
            else buffer = builder.currencyBox(buffer, p.total_amount, 21);
            builder.addText(buffer);
        }
        buffer = "";
        buffer = builder.textBoxExpandable(buffer, builder.getString(R.string.report_revenue_by_cash, PaymentMethod.CASH), 20);
        buffer = builder.currencyBox(buffer, revenue_by_cash, 22);
        builder.addText(buffer);
        builder.addDoubleLine();
    }

    /**
     * 80-column layout: the header, the rows and the cash revenue line all split 40 + 40.
     */
    @Override
    public void prepareFor80(ReportBuilder builder)
            throws BusinessError
    {
        builder.addLine();
        String buffer = "";
        buffer += ReportBuilder.padRight(builder.getString(R.string.report_no_of_invoices), 40);
        buffer += ReportBuilder.padLeft(builder.getString(R.string.report_tax_amount), 40);
        builder.addText(buffer);
        builder.addLine();

        if (items == null) items = new ArrayList<CashDepositReport>();

        for (CashDepositReport p : items) {
            buffer = "";
            buffer = builder.textBoxExpandable(buffer, p.cashDepositType, 40);
            if (reportType == ReportType.PERIODICAL_REPORT) buffer = builder.currencyBox(buffer, p.total_amount, 40);
            else buffer = builder.currencyBox(buffer, p.total_amount, 40);
            builder.addText(buffer);
        }
        buffer = "";
        buffer = builder.textBoxExpandable(buffer, builder.getString(R.string.report_revenue_by_cash, PaymentMethod.CASH), 40);
        buffer = builder.currencyBox(buffer, revenue_by_cash, 40);
        builder.addText(buffer);
        builder.addDoubleLine();
    }
}
