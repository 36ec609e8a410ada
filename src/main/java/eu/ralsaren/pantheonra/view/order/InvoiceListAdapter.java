/*
 * Lists invoices with their number and total with tax, reusing rows through a ViewHolder kept in
 * the row tag. getView fills each row from the invoice at that position and switches the paid
 * marker on or off.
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
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ViewUtil;

import java.util.List;

public class InvoiceListAdapter extends ArrayAdapter<Invoice>{
	private LayoutInflater mInflater;
	private int resource;
	 
	public InvoiceListAdapter(Context context, int resource,
			List<Invoice> objects) {
		super(context, resource, objects);
		this.resource = resource;
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row looks up its two text views once and stores them in the tag; a recycled row
		// takes them back from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(resource, parent, false);
			holder = new ViewHolder();
			holder.invoiceNum = (TextView)convertView.findViewById(R.id.invoice_num);
			holder.totalWithTax = (TextView) convertView.findViewById(R.id.total_amount_with_tax);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Invoice invoice = getItem(position);

		// Invoices without a number show the new-invoice label instead.
		if(invoice.getInvoiceNumber() != null){ 
			holder.invoiceNum.setText(invoice.getInvoiceNumber().toString());
		}else {
			holder.invoiceNum.setText(R.string.menu_newInvoice);
		}

		holder.totalWithTax.setText(Format.localCurrency(invoice.total_amount_with_tax));

		// The is_payed view is enabled exactly when the invoice's is_paid flag is set.
		ViewUtil.setEnabled(convertView, R.id.is_payed, invoice.is_paid);

		return convertView;
	}
	
	static class ViewHolder {
		TextView invoiceNum;
		TextView totalWithTax;
	}

}
