/*
 * Binds invoices to compact summary rows that show the receipt text or a new-invoice label, the
 * total with tax and a paid marker. Rows use the same recycling as the invoice list adapter: the
 * caller's layout is inflated once per view, with a holder kept in its tag.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.ralsaren.pantheonra.R;

import app.model.Invoice2;

import java.util.List;

import app.util.ViewHelper;
import eu.ralsaren.pantheonra.util.Format;

public class InvoiceSummaryAdapter extends ArrayAdapter<Invoice2> {

    static class InvoiceSummaryViewHolder {
        TextView invoiceNumberView;
        TextView totalView;
    }

    private LayoutInflater inflater;
    private int layoutResId;

    public InvoiceSummaryAdapter(Context context, int layoutResId, List<Invoice2> invoices) {
        super(context, layoutResId, invoices);
        this.layoutResId = layoutResId;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InvoiceSummaryViewHolder viewHolder;

        // Only freshly inflated views get a holder here; recycled views reuse the one set as their
        // tag.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, parent, false);

            viewHolder = new InvoiceSummaryViewHolder();

            viewHolder.invoiceNumberView = (TextView) convertView.findViewById(R.id.invoice_num);
            viewHolder.totalView = (TextView) convertView.findViewById(R.id.total_amount_with_tax);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (InvoiceSummaryViewHolder) convertView.getTag();
        }

        Invoice2 invoice = getItem(position);
        if (invoice.getReceipt() != null) {
            viewHolder.invoiceNumberView.setText(invoice.getReceipt().toString());
        }
        else {
            viewHolder.invoiceNumberView.setText(R.string.menu_newInvoice);
        }

        viewHolder.totalView.setText(Format.localCurrency(invoice.totalAmountWithTax));
        // The is_payed view is not held in the holder, so it is found again by id on every bind
        // and given the invoice's paid flag.
        ViewHelper.setEnabledById(convertView, R.id.is_payed, invoice.paid);

        return convertView;
    }

}
