/*
 * Builds a per-tax summary of invoice amounts from the database and prints it in three receipt
 * widths. Each load method replaces lines, resets totalTax and totalBase, and reads one row per
 * tax_ref from the same join of invoices, invoice taxes and tax settings. It adds each row's tax
 * and base into the running totals. The print methods only read lines and the totals, so a load
 * method must run before any of them. AppSettings.getCountry() picks one of two layouts: a
 * rate/base/tax table closed by the tax total, or, for Montenegro, labelled blocks per tax
 * followed by grand totals.
 */
package app.report;

import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaidBill;
import eu.ralsaren.pantheonra.enums.ReversalBill;
import eu.ralsaren.pantheonra.enums.YesNoBlank;
import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import db.CursorValues;
import db.DbSession;
import app.enums.Country;
import app.money.Money;
import eu.ralsaren.pantheonra.util.Format;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

public class TaxSummaryReport2 extends ReportBase {
    /**
     * One result row per tax_ref. factor is read as a fraction, so it is shown multiplied by one
     * hundred (0.25 prints as 25), and loadByPeriod divides by one plus it.
     */
    public class TaxLine {
        public String taxRef;
        public Money factor;
        public Money baseSum;
        public Money taxSum;
        /**
         * Only loadByPeriod sets computedTax, to the row's base plus tax before any rescaling; the
         * other loaders leave it null.
         */
        public Money computedTax;
    }
    /**
     * Null until a load method runs; each load replaces it with a new list in the query's ORDER BY
     * order.
     */
    public ArrayList<TaxLine> lines;
    public Money totalTax;
    public Money totalBase;
    public Money total;

    /**
     * Lays out a 32-character receipt: header columns of 10 + 10 + 12 add up to that width, and so
     * do the 21-character empty label and 11-character amount of the closing total line.
     */
    @Override
    public void printCompact( ReportBuilder docWriter ) {
        // Every country except Montenegro gets the rate table; Montenegro gets a labelled block
        // per tax instead.
        if ( AppSettings.getCountry() != Country.MONTENEGRO ) {
            docWriter.appendDashLine();
            docWriter.addLine( docWriter.getResourceString( R.string.invoice_receipt_tax_title ) );
            String line = ReportBuilder.padRight( docWriter.getResourceString(R.string.invoice_receipt_column_tax_rate)+" %", 10 );
            line += ReportBuilder.padLeft( docWriter.getResourceString(R.string.invoice_receipt_column_base), 10 );
            line += ReportBuilder.padLeft( docWriter.getResourceString(R.string.invoice_receipt_column_total), 12 );
            docWriter.addLine( line );
            docWriter.appendDashLine();

            for ( TaxLine tl : lines ) {
                docWriter.addTrimmedLine ( docWriter.wrapText(tl.taxRef, 32) );
                // The rate column shows factor times one hundred, e.g. a factor of 0.25 appears as
                // 25, beside the summed base and tax.
                line = docWriter.formatThreeColumns( tl.factor.multiply( Money.ONE_HUNDRED ), tl.baseSum, tl.taxSum, 32 );
                docWriter.addLine ( line );
            }

            docWriter.appendDoubleLine();
            // The total row has an empty label, so only totalTax appears under the double line,
            // with 21 characters given to the label and 11 to the amount.
            String s = docWriter.appendWrapped( "", "", 21 );
            s = docWriter.formatAmountColumn( s, totalTax, 11 );
            docWriter.addTrimmedLine ( s );
        } else {
            docWriter.appendDashLine();
            // Each tax gets a heading with its tax_ref, a dash line, then base, tax and their sum,
            // each labelled with the tax_ref, and a blank separator line.
            for ( TaxLine tl : lines ) {
                docWriter.addLine( docWriter.getResourceStringFormat( R.string.invoice_receipt_column_tax_base_format, tl.taxRef ) );
                docWriter.appendDashLine();
                String s = docWriter.formatLabelAmount ( "", docWriter.getResourceString(R.string.invoice_receipt_column_base) + " " + tl.taxRef, tl.baseSum, 22 );
                docWriter.addTrimmedLine ( s );
                s = docWriter.formatLabelAmount ( s, docWriter.getResourceString(R.string.invoice_receipt_column_tax) + " "  + tl.taxRef, tl.taxSum, 22 );
                docWriter.addTrimmedLine ( s );

                // The third row's amount is computed here as baseSum plus taxSum; the query
                // returns no such column.
                s = docWriter.formatLabelAmount ( s, docWriter.getResourceStringFormat( R.string.invoice_receipt_column_tax_base_total_format, tl.taxRef ), tl.baseSum.add ( tl.taxSum ), 22 );
                docWriter.addTrimmedLine ( s );

                docWriter.addLine ( "" );
            }

            // The grand-total block repeats the per-tax pattern with totalBase, totalTax and their
            // sum, using upper-cased labels.
            docWriter.addLine ( docWriter.getResourceString(R.string.invoice_receipt_column_tax_base_total).toUpperCase() );
            docWriter.appendDashLine();
            String s = docWriter.formatLabelAmount ( "", docWriter.getResourceString(R.string.invoice_receipt_column_tax_base_total_base).toUpperCase(), totalBase, 22 );
            docWriter.addTrimmedLine ( s );
            s = docWriter.formatLabelAmount ( s, docWriter.getResourceString(R.string.invoice_receipt_column_tax_base_total_tax).toUpperCase(), totalTax, 22 );
            docWriter.addTrimmedLine ( s );
            s = docWriter.formatLabelAmount ( s, docWriter.getResourceString(R.string.invoice_receipt_column_tax_base_total_total).toUpperCase(), totalTax.add(totalBase), 22 );
            docWriter.addTrimmedLine ( s );
            docWriter.appendDoubleLine();
        }
    }

    /**
     * Same layout as printCompact at 42 characters: header columns of 12 + 12 + 18, tax rows
     * wrapped at 42, a 31 + 11 total line, and 35-character label rows in the Montenegro blocks.
     */
    @Override
    public void printWide( ReportBuilder docWriter ) {
        if ( AppSettings.getCountry() != Country.MONTENEGRO ) {
            docWriter.appendDashLine();
            docWriter.addLine( docWriter.getResourceString( R.string.invoice_receipt_tax_title ) );
            String line = ReportBuilder.padRight( docWriter.getResourceString(R.string.invoice_receipt_column_tax_rate)+" %", 12 );
            line += ReportBuilder.padLeft( docWriter.getResourceString(R.string.invoice_receipt_column_base), 12 );
            line += ReportBuilder.padLeft( docWriter.getResourceString(R.string.invoice_receipt_column_total), 18 );
            docWriter.addLine( line );
            docWriter.appendDashLine();

            for ( TaxLine tl : lines ) {
                docWriter.addTrimmedLine( docWriter.wrapText(tl.taxRef, 42) );
                // Uses the same three-column row format as the compact layout, spread over the
                // wider 42 width.
                line = docWriter.formatThreeColumns( tl.factor.multiply( Money.ONE_HUNDRED ), tl.baseSum, tl.taxSum, 42 );
                docWriter.addLine ( line );
            }

            docWriter.appendDoubleLine();
            String s = docWriter.appendWrapped( "", "", 31 );
            s = docWriter.formatAmountColumn( s, totalTax, 11 );
            docWriter.addTrimmedLine ( s );
        } else {
            // Montenegro blocks follow the compact layout exactly, only with 35 passed as the
            // label-row width.
            docWriter.appendDashLine();
            for ( TaxLine tl : lines ) {
                docWriter.addLine( docWriter.getResourceStringFormat( R.string.invoice_receipt_column_tax_base_format, tl.taxRef ) );
                docWriter.appendDashLine();
                String s = docWriter.formatLabelAmount ( "", docWriter.getResourceString(R.string.invoice_receipt_column_base) + " " + tl.taxRef, tl.baseSum, 35 );
                docWriter.addTrimmedLine ( s );
                s = docWriter.formatLabelAmount ( s, docWriter.getResourceString(R.string.invoice_receipt_column_tax) + " "  + tl.taxRef, tl.taxSum, 35 );
                docWriter.addTrimmedLine ( s );

                s = docWriter.formatLabelAmount ( s, docWriter.getResourceStringFormat( R.string.invoice_receipt_column_tax_base_total_format, tl.taxRef ), tl.baseSum.add ( tl.taxSum ), 35 );
                docWriter.addTrimmedLine ( s );

                docWriter.addLine ( "" );
            }

            docWriter.addLine ( docWriter.getResourceString(R.string.invoice_receipt_column_tax_base_total).toUpperCase() );
            docWriter.appendDashLine();
            String s = docWriter.formatLabelAmount ( "", docWriter.getResourceString(R.string.invoice_receipt_column_tax_base_total_base).toUpperCase(), totalBase, 35 );
            docWriter.addTrimmedLine ( s );
            s = docWriter.formatLabelAmount ( s, docWriter.getResourceString(R.string.invoice_receipt_column_tax_base_total_tax).toUpperCase(), totalTax, 35 );
            docWriter.addTrimmedLine ( s );
            s = docWriter.formatLabelAmount ( s, docWriter.getResourceString(R.string.invoice_receipt_column_tax_base_total_total).toUpperCase(), totalTax.add(totalBase), 35 );
            docWriter.addTrimmedLine ( s );
            docWriter.appendDoubleLine();
        }
    }

    /**
     * Same layout at 80 characters: header columns of 22 + 22 + 36, tax rows wrapped at 80, a 61 +
     * 19 total line, and 61-character label rows in the Montenegro blocks.
     */
    @Override
    public void printFull( ReportBuilder docWriter ) {
        if ( AppSettings.getCountry() != Country.MONTENEGRO ) {
            docWriter.appendDashLine();
            docWriter.addLine( docWriter.getResourceString( R.string.invoice_receipt_tax_title ) );
            String line = ReportBuilder.padRight( docWriter.getResourceString(R.string.invoice_receipt_column_tax_rate)+" %", 22 );
            line += ReportBuilder.padLeft( docWriter.getResourceString(R.string.invoice_receipt_column_base), 22 );
            line += ReportBuilder.padLeft( docWriter.getResourceString(R.string.invoice_receipt_column_total), 36 );
            docWriter.addLine( line );
            docWriter.appendDashLine();

            for ( TaxLine tl : lines ) {
                docWriter.addTrimmedLine( docWriter.wrapText(tl.taxRef, 80) );
                // The rate, base and tax columns share the full 80-character width here.
                line = docWriter.formatThreeColumns( tl.factor.multiply( Money.ONE_HUNDRED ), tl.baseSum, tl.taxSum, 80 );
                docWriter.addLine ( line );
            }

            docWriter.appendDoubleLine();
            String s = docWriter.appendWrapped( "", "", 61 );
            s = docWriter.formatAmountColumn( s, totalTax, 19 );
            docWriter.addTrimmedLine ( s );
        } else {
            docWriter.appendDashLine();
            for ( TaxLine tl : lines ) {
                docWriter.addLine( docWriter.getResourceStringFormat( R.string.invoice_receipt_column_tax_base_format, tl.taxRef ) );
                docWriter.appendDashLine();
                String s = docWriter.formatLabelAmount ( "", docWriter.getResourceString(R.string.invoice_receipt_column_base) + " " + tl.taxRef, tl.baseSum, 61 );
                docWriter.addTrimmedLine ( s );
                s = docWriter.formatLabelAmount ( s, docWriter.getResourceString(R.string.invoice_receipt_column_tax) + " "  + tl.taxRef, tl.taxSum, 61 );
                docWriter.addTrimmedLine ( s );

                s = docWriter.formatLabelAmount ( s, docWriter.getResourceStringFormat( R.string.invoice_receipt_column_tax_base_total_format, tl.taxRef ), tl.baseSum.add ( tl.taxSum ), 61 );
                docWriter.addTrimmedLine ( s );

                docWriter.addLine ( "" );
            }

            docWriter.addLine ( docWriter.getResourceString(R.string.invoice_receipt_column_tax_base_total).toUpperCase() );
            docWriter.appendDashLine();
            String s = docWriter.formatLabelAmount ( "", docWriter.getResourceString(R.string.invoice_receipt_column_tax_base_total_base).toUpperCase(), totalBase, 61 );
            docWriter.addTrimmedLine ( s );
            s = docWriter.formatLabelAmount ( s, docWriter.getResourceString(R.string.invoice_receipt_column_tax_base_total_tax).toUpperCase(), totalTax, 61 );
            docWriter.addTrimmedLine ( s );
            s = docWriter.formatLabelAmount ( s, docWriter.getResourceString(R.string.invoice_receipt_column_tax_base_total_total).toUpperCase(), totalTax.add(totalBase), 61 );
            docWriter.addTrimmedLine ( s );
            docWriter.appendDoubleLine();
        }
    }

    // sums the invoice taxes of one journal per tax, computing the totals while reading
    public void loadByJournal( long journalId ) {
        // The fields are reset before querying, so a repeated call replaces the previous results
        // instead of adding to them.
        lines = new ArrayList<>();
        totalTax = Money.ZERO;
        totalBase = Money.ZERO;
        total = Money.ZERO;

        SQLiteDatabase db = DbSession.getSession().openDatabase();
        // Only invoices of type 'I' in the given journal are summed, one row per tax_ref. ORDER BY
        // 2 sorts by the second selected column, factor, so the highest rate comes first.
        String query = "SELECT t.tax_ref, t.factor, sum(it.base_amount) sum_base, sum(it.tax_amount) sum_tax " +
                " FROM tRA_Move i " +
                "  JOIN tRA_MoveTax it ON it.invoice_id=i.invoice_id " +
                "  JOIN tRA_SetTax t ON it.tax_id=t.tax_id " +
                " WHERE i.invoice_type='I' AND i.journal_id=? " +
                " GROUP BY t.tax_ref " +
                " ORDER BY 2 DESC";

        Cursor cursor = db.rawQuery( query, new String[]{Long.toString(journalId)} );
        // An empty result leaves lines empty and both totals at zero.
        // The try starts right after rawQuery so the cursor is closed even if reading a row
        // throws.
        try {
            boolean hasData = cursor.moveToFirst();
            while ( hasData ) {
                TaxLine tl = new TaxLine();
                tl.taxRef = CursorValues.readString( cursor, "tax_ref" );
                tl.factor = CursorValues.readEntity( cursor, "factor" );
                tl.baseSum = CursorValues.readEntity( cursor, "sum_base" );
                tl.taxSum = CursorValues.readEntity( cursor, "sum_tax" );
                lines.add( tl );

                // Advancing the cursor before adding to the totals does no harm, because the
                // totals use tl, which is already filled from the current row.
                hasData = cursor.moveToNext();
                totalTax = totalTax.add ( tl.taxSum );
                totalBase = totalBase.add ( tl.baseSum );
            }
        }
        finally {
            cursor.close();
        }
    }

    /**
     * Sums matching invoices per tax_ref, with the WHERE clause built only from the filters that
     * are set. A null filter, or a blank choice for the cancel, paid and eraSent filters, drops
     * its condition, so with every filter null all invoice types and dates are included.
     */
    public void loadFiltered( InvoiceType invoiceType, Date fromDate, Date toDate, ReversalBill cancelFilter, PaidBill paidFilter, YesNoBlank eraSent, String billingName ) {
        lines = new ArrayList<>();
        totalTax = Money.ZERO;
        totalBase = Money.ZERO;

        // WHERE 1=1 lets every optional condition start with AND. Date bounds here are exclusive,
        // unlike the inclusive ones in loadByPeriod. eraSent adds literal SQL with no placeholder:
        // No keeps invoices whose jir_code is null or empty, any other non-blank value keeps those
        // with a non-empty one. The partner LEFT JOIN keeps invoices without a partner unless
        // billingName is given, since that condition needs p.name to match.
        String query = "SELECT t.tax_ref, t.factor, sum(it.base_amount) sum_base, sum(it.tax_amount) sum_tax"
                + " FROM tRA_Move i JOIN tRA_MoveTax it ON it.invoice_id=i.invoice_id JOIN tRA_SetTax t ON it.tax_id=t.tax_id"
                + " LEFT JOIN tRA_SetSubj p ON i.partner_id=p.partner_id"
                + " WHERE 1=1" + (invoiceType == null ? "" : " AND i.invoice_type = ?")
                + (fromDate == null ? "" : " AND i.invoice_uts > ? ")
                + (toDate == null ? "" : " AND i.invoice_uts < ? ")
                + ((cancelFilter == null || cancelFilter == ReversalBill.REVERSAL_BLANK) ? "" : " AND i.is_canceled = ? ")
                + ((paidFilter == null || paidFilter == PaidBill.PAID_BILL_BLANK) ? "" : " AND i.is_paid = ? ")
                + ((eraSent == null || eraSent == YesNoBlank.Blank) ? "" : " AND (i.jir_code " + ((eraSent == YesNoBlank.No)?" IS NULL OR length(i.jir_code) = 0) ":" IS NOT NULL AND length(i.jir_code) > 0) "))
                + (billingName == null ? "" : " AND p.name LIKE ? ")
                + " GROUP BY t.tax_ref "
                + " ORDER BY 2 DESC";

        // Values are added in the same order as their placeholders appear in the query. Adding or
        // reordering a condition above needs the matching change here, or the values bind to the
        // wrong placeholders.
        ArrayList<String> params = new ArrayList<>();
        // The first placeholder is the invoice type when one is given.
        if ( invoiceType != null ) {
            params.add ( invoiceType.getCode() );
        }
        if ( fromDate != null ) {
            params.add( Format.sqlDate(fromDate) );
        }
        if ( toDate != null ) {
            params.add( Format.sqlDate(toDate) );
        }
        if ( cancelFilter != null && cancelFilter != ReversalBill.REVERSAL_BLANK ) {
            // The cancel and paid filters bind the value from Format.sqlBoolean: true for the
            // canceled or paid choice, false for any other non-blank choice.
            params.add ( Format.sqlBoolean ( cancelFilter == ReversalBill.REVERSAL_CANCELED ) );
        }
        if ( paidFilter != null && paidFilter != PaidBill.PAID_BILL_BLANK ) {
            params.add ( Format.sqlBoolean ( paidFilter == PaidBill.PAID_BILL_PAID ) );
        }
        if ( billingName != null ) {
            // The name is wrapped in % so LIKE matches it anywhere in p.name, e.g. shop becomes
            // %shop%.
            params.add( "%" + billingName + "%" );
        }

        SQLiteDatabase db = DbSession.getSession().openDatabase();
        // With no filter set the list is empty and the query binds no arguments.
        Cursor cursor = db.rawQuery( query, params.toArray (new String[0]) );
        try {
            // Each row is read as in loadByJournal, and its tax and base are added to the totals.
            boolean hasData = cursor.moveToFirst();
            while ( hasData ) {
                TaxLine tl = new TaxLine();
                tl.taxRef = CursorValues.readString( cursor, "tax_ref" );
                tl.factor = CursorValues.readEntity( cursor, "factor" );
                tl.baseSum = CursorValues.readEntity( cursor, "sum_base" );
                tl.taxSum = CursorValues.readEntity( cursor, "sum_tax" );
                lines.add( tl );

                hasData = cursor.moveToNext();
                this.totalTax = totalTax.add ( tl.taxSum );
                this.totalBase = totalBase.add ( tl.baseSum );
            }
        }
        finally {
            cursor.close();
        }
    }

    /**
     * Sums invoices of type 'I' whose invoice_uts lies between fromDate and toDate, both ends
     * included. When scaleTaxToTaxExclusive is true, it recomputes each row's tax and base from
     * their sum.
     */
    public void loadByPeriod( Date fromDate, Date toDate, boolean scaleTaxToTaxExclusive ) {
        lines = new ArrayList<>();
        totalTax = Money.ZERO;
        totalBase = Money.ZERO;
        total = Money.ZERO;

        SQLiteDatabase db = DbSession.getSession().openDatabase();
        String query = "SELECT t.tax_ref, t.factor, sum(it.base_amount) sum_base, sum(it.tax_amount) sum_tax " +
                " FROM tRA_Move i " +
                "  JOIN tRA_MoveTax it ON it.invoice_id=i.invoice_id " +
                "  JOIN tRA_SetTax t ON it.tax_id=t.tax_id " +
                " WHERE i.invoice_type='I' AND i.invoice_uts>=? AND i.invoice_uts<=? " +
                " GROUP BY t.tax_ref " +
                " ORDER BY 2 DESC";

        Cursor cursor = db.rawQuery( query, new String[]{Format.sqlDate(fromDate), Format.sqlDate(toDate)} );
        try {
            boolean hasData = cursor.moveToFirst();
            while ( hasData ) {
                TaxLine tl = new TaxLine();
                tl.taxRef = CursorValues.readString( cursor, "tax_ref" );
                tl.factor = CursorValues.readEntity( cursor, "factor" );
                tl.baseSum = CursorValues.readEntity( cursor, "sum_base" );
                tl.taxSum = CursorValues.readEntity( cursor, "sum_tax" );
                tl.computedTax = tl.taxSum.add( tl.baseSum );

                // split the gross amount again into tax and base using the tax factor
                if ( scaleTaxToTaxExclusive ) {
                    // The two factors of one hundred cancel, so taxSum = gross * factor / (1 +
                    // factor). For gross 125.00 and factor 0.25 the denominator is 125; 125 / 125
                    // * 25 gives a tax of 25.00, and the base becomes 125.00 - 25.00 = 100.00.
                    Money denominator = Money.ONE.add( tl.factor ).multiply( Money.ONE_HUNDRED );
                    tl.taxSum = tl.computedTax.divideScaled( denominator ).multiply( tl.factor.multiply( Money.ONE_HUNDRED ) ).roundToCents();
                    // The base is taken as the gross minus the already rounded tax, not computed
                    // separately from the factor.
                    tl.baseSum = tl.computedTax.add ( tl.taxSum.negate() ).roundToCents();
                }

                lines.add( tl );
                hasData = cursor.moveToNext();
                // When scaling is on, the totals add up the rescaled tax and base, not the stored
                // sums.
                this.totalTax = totalTax.add ( tl.taxSum );
                this.totalBase = totalBase.add ( tl.baseSum );
            }
        }
        finally {
            cursor.close();
        }
    }
}
