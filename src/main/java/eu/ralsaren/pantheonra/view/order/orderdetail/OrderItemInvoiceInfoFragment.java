/*
 * Dialog that lists the invoices linked to one order item and opens a tapped invoice. getInstance
 * reuses one static instance and loads the order item by id. onCreateView inflates the layout,
 * wires the close button and restores the item id after recreation, then calls render. render
 * loads the invoices through the order item links, binds them to the list and sets tap handling.
 * Editable invoices open in the cash register and others open in bill review. update writes the
 * item name and refreshes the list.
 */
package eu.ralsaren.pantheonra.view.order.orderdetail;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.OrderItem;
import eu.ralsaren.pantheonra.entity.OrderItemLink;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.view.BackableActivity;
import eu.ralsaren.pantheonra.view.IModelView;
import eu.ralsaren.pantheonra.view.IfragmentSwitcher;
import eu.ralsaren.pantheonra.view.bill.BillReviewActivity;
import eu.ralsaren.pantheonra.view.order.InvoiceListAdapter;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;

import java.util.ArrayList;

public class OrderItemInvoiceInfoFragment extends DialogFragment implements IModelView {

    private static final String ORDER_ID = "orderId";
    /**
     * Shared across calls, so getInstance must run before showing to set _model; render
     * dereferences _model.id without a null check.
     */
    private static OrderItemInvoiceInfoFragment _instance;
    private View _v;
    private BackableActivity _a;
    private OrderItem _model;
    private ArrayList<Invoice> _m = new ArrayList<>();

    public static OrderItemInvoiceInfoFragment getInstance(Long id) {
        if (_instance == null) {
            _instance = new OrderItemInvoiceInfoFragment();
        }
        // Each call replaces the model, even on an existing instance that is already on screen.
        _instance._model = OrderItem.get(id);
        return _instance;
    }

    private InvoiceListAdapter mAdapter;
    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _v = inflater.inflate(R.layout.fragment_orderitem_details_info, container, false);
        _a = (BackableActivity) getActivity();
        // Requesting the no-title feature works only before the dialog's content view is set, so
        // it must stay in onCreateView.
        getDialog().getWindow().requestFeature(android.view.Window.FEATURE_NO_TITLE);

        Button b = (Button) _v.findViewById(R.id.closeButton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

        // After recreation the saved id replaces whatever getInstance set; Bundle.getLong gives 0
        // when the key was never stored.
        if (savedInstanceState != null) {
            Long orderId = savedInstanceState.getLong(ORDER_ID);
            _model = OrderItem.get(orderId);
        }
        render(_model);
        return _v;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Phones get a full-width dialog with a transparent window background; other devices
            // keep the default dialog size.
            if (((BackableActivity) getActivity()).isPhone()) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The id is stored only when the item has one, which is what onCreateView reads back on
        // recreation.
        if (_model != null && _model.id != null)
            outState.putLong(ORDER_ID, _model.id);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only when this object is still the shared one, so a newer instance created by
        // getInstance is not dropped.
        if (_instance == this) {
            _instance = null;
        }
    }

    @Override
    public void render(Object model) {

        // The model argument is ignored and the invoices come from the _model field.
        _m = OrderItemLink.getInvoicesByOrderItemId(_model.id);

        mAdapter = new InvoiceListAdapter(getActivity(), R.layout.list_item_order_invoice_detail, _m);
        mListView = (ListView) _v.findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes the same _m list that the adapter displays, because both
                // are replaced together on each render.
                Invoice i = _m.get(position);
                if (i.isEditable()) {
                    CashRegisterActivity.startExclusive(_a, i.id);
                } else {
                    BillReviewActivity.start2(_a, _m.get(position).id);
                }
            }
        });

        // Must run after the adapter is created, because update calls notifyDataSetChanged on it.
        update();
    }


    @Override
    public void update() {
        ViewUtil.setText(_v, R.id.item_name, _model.product_name);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateDeleted() {
        update();
    }

    private void closeFragment() {
        Object activity = getActivity();
        // The activity is read first, then the dialog is dismissed, and then the activity is asked
        // to drop this fragment if it is a fragment switcher.
        dismiss();
        if (activity instanceof IfragmentSwitcher) {
            ((IfragmentSwitcher) activity).removeFragment(this);
        }
    }

}
