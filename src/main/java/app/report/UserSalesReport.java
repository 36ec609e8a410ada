/*
 * Sums invoice amounts with tax per user and prints them as a user/amount list in three receipt
 * widths. Each load method replaces lines and resets total, groups invoices by user_name through a
 * left join to the user table, passes each name through UserEntity.stripDomain, and adds each
 * row's amount to total. A load method must run before printing, because lines starts null. The
 * three print methods differ only in their widths: 32, 42 and 80 characters.
 */
package app.report;

import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaidBill;
import eu.ralsaren.pantheonra.enums.ReversalBill;
import eu.ralsaren.pantheonra.enums.YesNoBlank;
import eu.ralsaren.pantheonra.R;
import app.model.UserEntity;
import app.money.Money;
import eu.ralsaren.pantheonra.util.Format;
import db.CursorValues;
import db.DbSession;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

public class UserSalesReport extends ReportBase {
    /**
     * One row per user_name group, holding the summed total_amount_with_tax.
     */
    public class UserLine {
        public String userName;
        public Money amount;
    }
    public ArrayList<UserLine> lines;
    public Money total;

    /**
     * The header spans 32 characters. Each row gives 21 characters to the wrapped user name and 11
     * to the amount, and the last row prints total with an empty label.
     */
    @Override
    public void printCompact( ReportBuilder docWriter ) {
        docWriter.appendDashLine();
        String line = docWriter.formatRightColumn( docWriter.getResourceString( R.string.invoice_receipt_column_amount ), docWriter.getResourceString(R.string.invoice_receipt_column_user), 32 );
        docWriter.addLine( line );
        docWriter.appendDashLine();

        for ( UserLine ul : lines ) {
            line = docWriter.appendWrapped( "", ul.userName, 21 );
            line = docWriter.formatAmountColumn( line, ul.amount, 11 );
            docWriter.addTrimmedLine( line );
        }

        docWriter.appendDoubleLine();
        String s = docWriter.appendWrapped( "", "", 21 );
        s = docWriter.formatAmountColumn( s, total, 11 );
        docWriter.addTrimmedLine( s );
    }

    /**
     * Same as printCompact at 42 characters: 31 for the name and 11 for the amount.
     */
    @Override
    public void printWide ( ReportBuilder docWriter ) {
        docWriter.appendDashLine();
        String line = docWriter.formatRightColumn( docWriter.getResourceString( R.string.invoice_receipt_column_amount ), docWriter.getResourceString(R.string.invoice_receipt_column_user), 42 );
        docWriter.addLine( line );
        docWriter.appendDashLine();

        for ( UserLine ul : lines ) {
            line = docWriter.appendWrapped( "", ul.userName, 31 );
            line = docWriter.formatAmountColumn( line, ul.amount, 11 );
            docWriter.addTrimmedLine( line );
        }

        docWriter.appendDoubleLine();
        String s = docWriter.appendWrapped( "", "", 31 );
        s = docWriter.formatAmountColumn( s, total, 11 );
        docWriter.addTrimmedLine( s );
    }

    /**
     * Same as printCompact at 80 characters: 61 for the name and 19 for the amount.
     */
    @Override
    public void printFull( ReportBuilder docWriter ) {
        docWriter.appendDashLine();
        String line = docWriter.formatRightColumn( docWriter.getResourceString( R.string.invoice_receipt_column_amount ), docWriter.getResourceString(R.string.invoice_receipt_column_user), 80 );
        docWriter.addLine( line );
        docWriter.appendDashLine();

        for ( UserLine ul : lines ) {
            line = docWriter.appendWrapped( "", ul.userName, 61 );
            line = docWriter.formatAmountColumn( line, ul.amount, 19 );
            docWriter.addTrimmedLine( line );
        }

        docWriter.appendDoubleLine();
        String s = docWriter.appendWrapped( "", "", 61 );
        s = docWriter.formatAmountColumn( s, total, 19 );
        docWriter.addTrimmedLine( s );
    }

    public void loadByJournal( long journalId ) {
        // The fields are reset first, so a repeated call replaces earlier results.
        lines = new ArrayList<>();
        total = Money.ZERO;

        SQLiteDatabase db = DbSession.getSession().openDatabase();
        // Only type 'I' invoices of the journal are summed. The LEFT JOIN keeps invoices whose
        // user_id matches no user, grouped together under a NULL user_name. ORDER BY 2 DESC puts
        // the largest sum first.
        String query = "SELECT u.user_name user_name, sum(i.total_amount_with_tax) total_amount_with_tax  " +
                " FROM tRA_Move i LEFT JOIN tRA_SetUser u ON i.user_id=u.user_id " +
                " WHERE i.invoice_type='I' AND i.journal_id=? " +
                " GROUP BY u.user_name " +
                " ORDER BY 2 DESC";

        Cursor cursor = db.rawQuery( query, new String[]{Long.toString(journalId)} );
        boolean hasData = cursor.moveToFirst();
        while ( hasData ) {
            UserLine ul = new UserLine();
            ul.userName = UserEntity.stripDomain( CursorValues.readString( cursor, "user_name" ) );
            ul.amount = CursorValues.readEntity( cursor, "total_amount_with_tax" );
            lines.add( ul );

            // Advancing before adding does no harm, since ul already holds the row's amount.
            hasData = cursor.moveToNext();
            total = total.add ( ul.amount );
        }

        cursor.close();
    }

    /**
     * Applies the same filters as the tax summary's loadFiltered, summed per user. A given invoice
     * type replaces 1=1 as the first WHERE condition, so every later condition can start with AND.
     * Date bounds are exclusive, and eraSent adds literal SQL with no placeholder.
     */
    public void loadFiltered( InvoiceType invoiceType, Date fromDate, Date toDate, ReversalBill cancelFilter, PaidBill paidFilter, YesNoBlank eraSent, String billingName ) {
        lines = new ArrayList<>();
        total = Money.ZERO;

        String query = "SELECT u.user_name user_name, sum(i.total_amount_with_tax) total_amount_with_tax"
                + " FROM tRA_Move i LEFT JOIN tRA_SetUser u ON i.user_id=u.user_id LEFT JOIN tRA_SetSubj p ON i.partner_id=p.partner_id "
                + " WHERE " + (invoiceType == null ? "1=1" : "i.invoice_type = ?")
                + (fromDate == null ? "" : " AND i.invoice_uts > ? ")
                + (toDate == null ? "" : " AND i.invoice_uts < ? ")
                + ((cancelFilter == null || cancelFilter == ReversalBill.REVERSAL_BLANK) ? "" : " AND i.is_canceled = ? ")
                + ((paidFilter == null || paidFilter == PaidBill.PAID_BILL_BLANK) ? "" : " AND i.is_paid = ? ")
                + ((eraSent == null || eraSent == YesNoBlank.Blank) ? "" : " AND (i.jir_code " + ((eraSent == YesNoBlank.No)?" IS NULL OR length(i.jir_code) = 0) ":" IS NOT NULL AND length(i.jir_code) > 0) "))
                + (billingName == null ? "" : " AND p.name LIKE ? ")
                + " GROUP BY u.user_name "
                + " ORDER BY 2 DESC";

        // Values must be added in the order their placeholders appear in the query: type, from,
        // to, canceled, paid, name.
        ArrayList<String> params = new ArrayList<>();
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
            params.add ( Format.sqlBoolean ( cancelFilter == ReversalBill.REVERSAL_CANCELED ) );
        }
        if ( paidFilter != null && paidFilter != PaidBill.PAID_BILL_BLANK ) {
            params.add ( Format.sqlBoolean ( paidFilter == PaidBill.PAID_BILL_PAID ) );
        }
        if ( billingName != null ) {
            // % on both sides makes LIKE a substring match on the partner name.
            params.add( "%" + billingName + "%" );
        }

        SQLiteDatabase db = DbSession.getSession().openDatabase();
        Cursor cursor = db.rawQuery( query, params.toArray (new String[0]) );
        boolean hasData = cursor.moveToFirst();
        while ( hasData ) {
            UserLine ul = new UserLine();
            ul.userName = UserEntity.stripDomain( CursorValues.readString( cursor, "user_name" ) );
            ul.amount = CursorValues.readEntity( cursor, "total_amount_with_tax" );
            lines.add( ul );

            hasData = cursor.moveToNext();
            total = total.add ( ul.amount );
        }
        cursor.close();
    }
}
