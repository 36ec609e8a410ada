/*
 * Shows a dialog listing invoices of one type, reports the chosen invoice's id to the host
 * activity and then closes. newInstance stores the type in the fragment arguments and onCreate
 * reads it back. onCreateView queries the matching invoices and binds them through a view-holder
 * adapter. The host activity must implement InvoiceChosenListener: onAttach captures it and
 * onDetach clears it, so a click after detaching does nothing.
 */
package eu.ralsaren.pantheonra.view.register;

import eu.ralsaren.pantheonra.enums.InvoiceType;
import app.config.AppSettings;
import app.invoice.InvoiceListItem;
import app.mode.SessionManager;
import eu.ralsaren.pantheonra.util.Format;

import eu.ralsaren.pantheonra.R;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class InvoiceChooserDialog extends DialogFragment {

    private InvoiceChosenListener listener;
    private InvoiceAdapter adapter;

    private InvoiceType invoiceType;

    /**
     * @param type InvoiceType
     * @return InvoiceChooserDialog
     */
    public static InvoiceChooserDialog newInstance(InvoiceType type) {
        InvoiceChooserDialog dialog = new InvoiceChooserDialog();

        Bundle bundle = new Bundle();

        // The enum's name is stored so onCreate can rebuild it with valueOf, so the two keys and
        // conversions must stay in step.
        bundle.putString("type", type.name());

        dialog.setArguments(bundle);

        return dialog;
    }

    /**
     * @param activity Activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast fails when the host activity does not implement the listener. It is
            // rethrown with a message naming the activity, so attaching to such a host fails at
            // once.
            listener = (InvoiceChosenListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IInvoiceChosenListener");
        }

    }

    /**
     * @param savedInstanceState Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog must be created through newInstance. Without arguments getArguments returns
        // null and this line throws, and a name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        invoiceType = InvoiceType.valueOf(getArguments().getString("type"));

    }

    /**
     * @param inflater           LayoutInflater
     * @param container          ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().setTitle(R.string.dlg_choose_invoice);

        ListView listView = new ListView(getActivity());

        // A null user id means no user filter. Results are limited to the current session user
        // only for INVOICE with the pin-bill-close setting on; every other case lists invoices for
        // all users.
        Long userId = null;
        if (invoiceType == InvoiceType.INVOICE) {
            if (AppSettings.isPinBillClose()) {
                userId = SessionManager.getCurrentUser().rowId;
            }
        }

        // The query runs synchronously while the view is built, before the list is shown.
        List<InvoiceListItem> items = InvoiceListItem.findInvoices(invoiceType, userId);

        // simple_list_item_1 only satisfies the base constructor; getView below inflates
        // item_invoice itself, so that resource is not used for the rows.
        adapter = new InvoiceAdapter(getActivity(), android.R.layout.simple_list_item_1, items);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The listener is null after onDetach, and clicks are then ignored without
                // dismissing.
                if (listener != null) {

                    InvoiceListItem item = adapter.getItem(position);

                    listener.onInvoiceChosen(item.invoiceId);

                    // Dismissal happens after the listener runs, so the host receives the id
                    // before the dialog closes.
                    dismiss();
                }
            }
        });

        return listView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    public interface InvoiceChosenListener {
        public abstract void onInvoiceChosen(Long invoiceId);
    }

    private class InvoiceAdapter extends ArrayAdapter<InvoiceListItem> {

        private LayoutInflater inflater;

        public InvoiceAdapter(Context context, int resource, List<InvoiceListItem> objects) {
            super(context, resource, objects);

            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            InvoiceViewHolder holder;

            // A recycled row reuses the holder stored in its tag, so findViewById runs once per
            // row view rather than on every bind.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_invoice, parent, false);
                holder = new InvoiceViewHolder();
                holder.dateText = (TextView) convertView.findViewById(R.id.text_invoice_date);
                holder.idText = (TextView) convertView.findViewById(R.id.text_invoice_id);
                holder.descriptionText = (TextView) convertView.findViewById(R.id.text_invoice_description);
                holder.statusText = (TextView) convertView.findViewById(R.id.text_invoice_status);
                convertView.setTag(holder);
            } else {
                holder = (InvoiceViewHolder) convertView.getTag();
            }

            InvoiceListItem item = getItem(position);

            // Each missing field is set to an empty string rather than skipped, because a recycled
            // row would otherwise keep the previous invoice's text.
            if (item.invoiceDate != null) {
                // The date is formatted with the device's date format setting for the activity
                // context.
                holder.dateText.setText(DateFormat.getDateFormat(getActivity()).format(item.invoiceDate));
            } else {
                holder.dateText.setText("");
            }

            if (item.invoiceNumber != null) {
                holder.idText.setText(String.valueOf(item.invoiceNumber));
            } else {
                holder.idText.setText("");
            }

            if (item.partnerName != null) {
                holder.descriptionText.setText(item.partnerName);
            } else {
                holder.descriptionText.setText("");
            }

            if (item.totalAmount != null) {
                // The total amount is shown in the status column, formatted by
                // Format.localCurrency.
                holder.statusText.setText(Format.localCurrency(item.totalAmount));
            } else {
                holder.statusText.setText("");
            }

            return convertView;
        }

    }

    /**
     * Holds the four text views of one row and is stored as that row view's tag.
     */
    static class InvoiceViewHolder {

        TextView dateText;
        TextView idText;
        TextView descriptionText;
        TextView statusText;

    }

}
