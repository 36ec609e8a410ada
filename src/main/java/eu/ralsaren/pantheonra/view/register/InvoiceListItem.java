package eu.ralsaren.pantheonra.view.register;

import android.database.Cursor;

import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InvoiceListItem {
    public Long id;
    public Long number;
    public Date date;
    public String partner;
    public BDecimal total;

    /**
     * Queries unfinished invoices of the given type, optionally filtered by user.
     * @param invoiceType
     * @param user_id
     * @return
     */
    public static List<InvoiceListItem> queryUnfinishedInvoicesAsInvoiceListItems(InvoiceType invoiceType, Long user_id) {
        StringBuilder sql;

        // The LEFT OUTER JOIN keeps invoices without a partner; their partner is then null.
        sql = new StringBuilder("SELECT i.invoice_id, i.invoice_num, i.invoice_uts, p.name, i.total_amount_with_tax FROM tRA_Move i");
        sql.append(" LEFT OUTER JOIN tRA_SetSubj p ON i.partner_id = p.partner_id");
        sql.append(" WHERE ").append("i.invoice_type").append("='" + Format.sqlEnum(invoiceType) + "'");

        //filter--------------------------------------------------------

        if (!InvoiceType.isNotIncomming(invoiceType)) {
            //check is not paid
            sql.append(" AND (i.is_paid <> '" + Format.sqlBoolean(true) + "' OR i.is_paid is null)");
            //check has no ZKI code
            sql.append(" AND (i.zki_code is null OR i.zki_code = '')");
            //check is not canceled
            sql.append(" AND ").append("i.is_canceled <> '" + Format.sqlBoolean(true) + "' ");
            //check user for invoice
            if (user_id != null) {
                sql.append(" AND ").append("i.user_id").append(" = " + user_id.toString());
            }
        } else {
            //is not delivered
            sql.append(" AND (i.is_delivered <> '" + Format.sqlBoolean(true) + "' OR i.is_delivered is null)");
        }
        return query(sql.toString(), null);
    }

    /**
     *
     * @param sql the query string
     * @param params query params, replacing ? placeholder in query
     * @return a list of items with data from query
     */
    private static List<InvoiceListItem> query(String sql, String[] params) {
        ArrayList<InvoiceListItem> items;
        DbSession dbSession;
        items = new ArrayList<InvoiceListItem>();
        dbSession = DbSession.getSession();
        Cursor c = dbSession.soloDb().rawQuery(sql, params);
        try {
            // Columns are read by name, so they must match the select list of the query. The
            // cursor is closed even if a read throws.
            for (boolean hasRows = c.moveToFirst(); hasRows; hasRows = c.moveToNext()) {
                InvoiceListItem item = new InvoiceListItem();
                item.id = DbUtil.getLong(c, "invoice_id");
                item.number = DbUtil.getLong(c, "invoice_num");
                item.date= DbUtil.getDate(c, "invoice_uts");
                item.partner = DbUtil.getString(c, "name");
                item.total = DbUtil.getBDecimal(c, "total_amount_with_tax");
                items.add(item);
            }
        } finally {
            c.close();
        }
        return items;
    }
}
