/*
 * Totals issued invoices per partner name, then prints the list and a grand total in three widths.
 * One of the two load methods fills partners and total from a grouped query on tRA_Move
 * left-joined to tRA_SetSubj. A print method then writes one name-and-amount line per partner, a
 * double line, and the total under the amount column. Both fields start null, so a load method has
 * to run before any print method.
 */
package app.report;

import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaidBill;
import eu.ralsaren.pantheonra.enums.ReversalBill;
import eu.ralsaren.pantheonra.enums.YesNoBlank;
import android.database.Cursor;

import app.money.Money;
import eu.ralsaren.pantheonra.util.Format;
import db.CursorValues;
import db.DbSession;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;
import java.util.Date;

public class PartnerSummary extends ReportBase {

    /**
     * One output row: the partner label, with missing or blank names already replaced, and its
     * summed invoice amount.
     */
    public class PartnerEntry {
        public String partnerName;
        public Money amount;
    }

    /**
     * Filled in the order the query returns, largest amount first. It stays null until a load
     * method runs.
     */
    public ArrayList<PartnerEntry> partners;
    /**
     * Sum of the partner amounts, accumulated in Java row by row, so it matches the printed lines.
     */
    public Money total;

    public PartnerSummary() {
    }

    /**
     * 32-character layout: a 21-character name column and an 11-character amount column. The
     * header passes the same total width, 32, to formatRightColumn.
     */
    @Override
    public void printCompact(ReportBuilder writer) {
        writer.appendDashLine();
        writer.addLine(writer.formatRightColumn(
                writer.getResourceString(R.string.title_sak_on_clients_report__client),
                writer.getResourceString(R.string.total_payments), 32));
        writer.appendDashLine();

        for(PartnerEntry entry : partners) {
            String column = writer.appendWrapped("", entry.partnerName, 21);
            column = writer.formatAmountColumn(column, entry.amount, 11);
            writer.addTrimmedLine(column);
        }
        writer.appendDoubleLine();
        // Wrapping an empty label to 21 characters pushes the grand total into the same column as
        // the amounts above it.
        String column = writer.appendWrapped("", "", 21);
        column = writer.formatAmountColumn(column, total, 11);
        writer.addTrimmedLine(column);
    }

    /**
     * Same structure at 42 characters: the name column is 31 wide and the amount column 11.
     */
    @Override
    public void printWide(ReportBuilder writer) {
        writer.appendDashLine();
        writer.addLine(writer.formatRightColumn(
                writer.getResourceString(R.string.title_sak_on_clients_report__client),
                writer.getResourceString(R.string.total_payments), 42));
        writer.appendDashLine();

        for(PartnerEntry entry : partners) {
            String column = writer.appendWrapped("", entry.partnerName, 31);
            column = writer.formatAmountColumn(column, entry.amount, 11);
            writer.addTrimmedLine(column);
        }
        writer.appendDoubleLine();
        String column = writer.appendWrapped("", "", 31);
        column = writer.formatAmountColumn(column, total, 11);
        writer.addTrimmedLine(column);
    }

    /**
     * Same structure at 80 characters: the name column is 61 wide and the amount column 19.
     */
    @Override
    public void printFull(ReportBuilder writer) {
        writer.appendDashLine();
        writer.addLine(writer.formatRightColumn(
                writer.getResourceString(R.string.title_sak_on_clients_report__client),
                writer.getResourceString(R.string.total_payments), 80));
        writer.appendDashLine();

        for(PartnerEntry entry : partners) {
            String column = writer.appendWrapped("", entry.partnerName, 61);
            column = writer.formatAmountColumn(column, entry.amount, 19);
            writer.addTrimmedLine(column);
        }
        writer.appendDoubleLine();
        String column = writer.appendWrapped("", "", 61);
        column = writer.formatAmountColumn(column, total, 19);
        writer.addTrimmedLine(column);
    }

    /**
     * Sums one journal's issued invoices ('I') per partner name and rebuilds both fields from
     * scratch.
     */
    public void loadPartnerTotals(long journalId) {
        partners = new ArrayList<>();
        total = Money.ZERO;
        // The LEFT JOIN keeps invoices with no matching partner; they fall into the group whose
        // p.name is NULL. ORDER BY 2 is the summed amount, so rows come largest first.
        String sql = "SELECT p.name partner_name, sum(i.total_amount_with_tax) total_amount_with_tax " +
                "  FROM tRA_Move i LEFT JOIN tRA_SetSubj p ON i.partner_id=p.partner_id " +
                " WHERE i.invoice_type='I' AND i.journal_id=? " +
                " GROUP BY p.name " +
                " ORDER BY 2 DESC";
        String[] args = new String[]{ Long.toString(journalId)};

        Cursor cursor = DbSession.getSession().openDatabase().rawQuery(sql, args);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                PartnerEntry entry = new PartnerEntry();
                String partnerName = CursorValues.readString(cursor, "partner_name");
                // NULL and blank names both get the term_undefined label. GROUP BY keeps a NULL
                // name and an empty name as separate groups, so two rows can carry that same
                // label.
                if(partnerName == null || partnerName.trim().isEmpty()) {
                    partnerName = PantheonRAApplication.getContext().getString(R.string.term_undefined);
                }
                entry.partnerName = partnerName;
                Money amount = CursorValues.readEntity(cursor, "total_amount_with_tax");
                entry.amount = amount;
                partners.add(entry);
                // The total grows by each row's amount; for example, rows of 120 and 30 give a
                // total of 150.
                total = total.add(amount);
                cursor.moveToNext();   // move to next record
            }
        }
        cursor.close();
    }

    /**
     * Like loadPartnerTotals, but over all journals with each filter optional. The WHERE text and
     * the argument list are built from the same null and blank tests, in the same order, so every
     * '?' receives exactly one argument.
     */
    public void loadPartnerTotalsFiltered(InvoiceType invoiceType, Date dateFrom, Date dateTo, ReversalBill cancelFilter, PaidBill paidBillType, YesNoBlank answerType, String partnerName) {
        partners = new ArrayList<>();
        total = Money.ZERO;
        // '1=1' keeps the WHERE valid when no type is given, so each later clause can start with
        // AND. Date bounds are strict here. The jir_code filter adds no placeholder: No selects
        // missing or empty codes, and any other non-Blank value selects present ones. Example:
        // type null, dateFrom set and name "abc" give WHERE 1=1 AND i.invoice_uts > ? AND p.name
        // LIKE ? with arguments [sqlDate(dateFrom), "%abc%"].
        String sql = "SELECT p.name partner_name, sum(i.total_amount_with_tax) total_amount_with_tax " +
                "FROM tRA_Move i LEFT JOIN tRA_SetSubj p ON i.partner_id=p.partner_id " +
                " WHERE " + (invoiceType == null ? "1=1" : "i.invoice_type = ?")
                + (dateFrom == null ? "" : " AND i.invoice_uts > ? ")
                + (dateTo == null ? "" : " AND i.invoice_uts < ? ")
                + ((cancelFilter == null || cancelFilter == ReversalBill.REVERSAL_BLANK) ? "" : " AND i.is_canceled = ? ")
                + ((paidBillType == null || paidBillType == PaidBill.PAID_BILL_BLANK) ? "" : " AND i.is_paid = ? ")
                + ((answerType == null || answerType == YesNoBlank.Blank) ? "" : (" AND (i.jir_code " + ((answerType == YesNoBlank.No)
                ? " IS NULL OR length(i.jir_code) = 0) " : " IS NOT NULL AND length(i.jir_code) > 0) ")))
                + (partnerName == null ? "" : " AND p.name LIKE ? ")
                + " GROUP BY p.name " +
                " ORDER BY 2 DESC";

        ArrayList<String> args = new ArrayList<>();
        // The type code, when given, fills the first placeholder.
        if (invoiceType != null) {
            args.add(invoiceType.getCode());
        }
        if (dateFrom != null) {
            args.add(Format.sqlDate(dateFrom));
        }
        if (dateTo != null) {
            args.add(Format.sqlDate(dateTo));
        }
        if (cancelFilter != null && cancelFilter != ReversalBill.REVERSAL_BLANK) {
            // Bound as a boolean: true only for REVERSAL_CANCELED, false for any other non-blank
            // value.
            args.add(Format.sqlBoolean(cancelFilter == ReversalBill.REVERSAL_CANCELED));
        }
        if (paidBillType != null && paidBillType != PaidBill.PAID_BILL_BLANK) {
            // Bound as a boolean: true only for PAID_BILL_PAID, false for any other non-blank
            // value.
            args.add(Format.sqlBoolean(paidBillType == PaidBill.PAID_BILL_PAID));
        }
        if (partnerName != null) {
            // The surrounding % signs make this a substring match. An empty name gives '%%', which
            // matches every non-NULL name but still drops invoices without a partner.
            args.add("%" + partnerName + "%");
        }

        String[] argsArray = args.toArray(new String[0]);

        Cursor cursor = DbSession.getSession().openDatabase().rawQuery(sql, argsArray);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                PartnerEntry entry = new PartnerEntry();
                String _partnerName = CursorValues.readString(cursor, "partner_name");
                // Same blank-name replacement as loadPartnerTotals. The local is named
                // _partnerName because Java forbids a local with the same name as the partnerName
                // parameter.
                if(_partnerName == null || _partnerName.trim().isEmpty()) {
                    _partnerName = PantheonRAApplication.getContext().getString(R.string.term_undefined);
                }
                entry.partnerName = _partnerName;
                Money amount = CursorValues.readEntity(cursor, "total_amount_with_tax");
                entry.amount = amount;
                partners.add(entry);
                total = total.add(amount);
                cursor.moveToNext();   // move to next record
            }
        }
        cursor.close();
    }
}
