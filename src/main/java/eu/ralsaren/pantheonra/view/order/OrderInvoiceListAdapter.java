/*
 * Shows the invoices of an order, each row giving the number, date, total with currency symbol and
 * the product names of the invoice's items. Rows are reused through a ViewHolder stored in the row
 * tag.
 */
package eu.ralsaren.pantheonra.view.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.util.Format;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

public class OrderInvoiceListAdapter extends ArrayAdapter<Invoice>{

	private LayoutInflater mInflater;
	private int resource;
	private NumberFormat mQuantityFormat = new DecimalFormat("#,###.###");
	 
	public OrderInvoiceListAdapter(Context context, int resource,
			                      List<Invoice> objects) {
		super(context, resource, objects);
		this.resource = resource;
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		// A new row looks up its four text views once and keeps them in the tag; a recycled row
		// reads them back from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(resource, parent, false);
			holder = new ViewHolder();
			holder.invoiceName = (TextView)convertView.findViewById(R.id.invoice_name);
			holder.date = (TextView)convertView.findViewById(R.id.invoice_date);
			holder.items = (TextView)convertView.findViewById(R.id.items);
			holder.price_total = (TextView)convertView.findViewById(R.id.price_with_tax);
			
		    convertView.setTag(holder);
		} else {
            holder = (ViewHolder) convertView.getTag();
        }
		
		Invoice invoice = getItem(position);
		
		// An invoice with no number yet shows the new-invoice label.
		if(invoice.getInvoiceNumber() != null){
			holder.invoiceName.setText(invoice.getInvoiceNumber().toString());
		}else{
			holder.invoiceName.setText(R.string.menu_newInvoice);
		}
		
		// The date comes from invoice_uts, and the total uses the format that includes the
		// currency symbol.
		holder.date.setText(Format.localDate(invoice.invoice_uts));
		holder.price_total.setText(Format.localCurrencyWithSymbol(invoice.total_amount_with_tax));
		
		// Product names are joined one per line with no trailing break: items A, B and C give A,
		// newline, B, newline, C, and an invoice without items gives empty text.
		String items = "";
		
		for(int i = 0; i < invoice.getInvoiceItems().size(); i++)
        {
            InvoiceItem item = invoice.getInvoiceItems().get(i);
            items += item.product_name;

            if (i != invoice.getInvoiceItems().size()-1)
                items += "\n";
        }
		
		holder.items.setText(items);
		
		return convertView;
	}

	static class ViewHolder {
		TextView invoiceName;
		TextView date;
		TextView items;
		TextView price_total;
	}
}
