/*
 * Shows the invoices linked to one order in a single-choice list and opens the one the user taps.
 * open() checks the INVOICE permission and then starts the screen with the order id as an extra.
 * onCreate reads the id from saved state first, or from the intent otherwise, loads the order and
 * passes it to showInvoices. showInvoices fetches the linked invoices, builds the adapter and
 * wires the click handler. onSaveInstanceState writes the shown order's row id back under the same
 * "orderId" key, so a recreated screen reloads the same order.
 */
package eu.ralsaren.pantheonra.view.order.orderinvoice;

import app.money.BillingException;

import app.model.Invoice2;
import app.model.Order;
import app.model.OrderItemLink;

import app.util.ViewHelper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.mode.Permission;

import app.ui2.BaseActivity;
import app.ui2.Refreshable;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import app.adapters.InvoiceListAdapter;

import app.bill.InvoiceOpener;

import java.util.ArrayList;

public class OrderInvoiceActivity extends BaseActivity implements Refreshable {

    /**
     * Permission that open() checks before starting the screen; it is static, so every instance
     * shares it.
     */
    protected static Permission invoiceType = Permission.INVOICE;

    /* Data */
    private Order order;
    /**
     * Backs the adapter, and the click handler indexes it by list position, so it must stay the
     * same list that was handed to the adapter.
     */
    private ArrayList<Invoice2> invoices;

    /* Views */
    private ListView listView;
    private InvoiceListAdapter adapter;

    /* Start */

    public static boolean open(Context context, Long orderId) {
        // Returns false without starting anything when the permission check fails, so callers can
        // tell whether the screen opened.
        if (!ViewHelper.checkResult(invoiceType)) {
            return false;
        }
        Intent intent = new Intent(context.getApplicationContext(), OrderInvoiceActivity.class);
        intent.putExtra("helpURL", R.string.helpUrlEditOrderInvoice);

        // The id extra is only added when known; without it onCreate finds no "orderId" key and
        // passes null to Order.findById.
        if (orderId != null) {
            intent.putExtra("orderId", orderId);
        }

        context.startActivity(intent);
        return true;
    }

    /* Show Items */

    public void showInvoices(Object order) {
        // The argument is cast to Order without a type check, so passing any other type throws
        // ClassCastException here.
        this.order = (Order)order;
        this.invoices = OrderItemLink.findMovesByOrderId(this.order.rowId);
        // A null lookup result is replaced by an empty list, so the adapter and the click handler
        // have a list to work with from here on.
        if (invoices == null) {
            invoices = new ArrayList<>();
        }

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        // The subtitle is set only when the action bar exists and the order yields a customer key;
        // buildCustomerKey is called once for the check and again for the text.
        if (actionBar != null && this.order.buildCustomerKey() != null) {
            actionBar.setSubtitle(this.order.buildCustomerKey().toString());
        }

        listView = (ListView) findViewById(R.id.invoiceList);
        adapter = new InvoiceListAdapter(this, R.layout.i2_invoice_layout, invoices);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The position maps straight into invoices because the adapter was built from that
                // same list.
                Invoice2 invoice = invoices.get(position);
                InvoiceOpener opener = new InvoiceOpener(invoice);
                // A BillingException raised while opening is logged and shown as a short message
                // instead of escaping the click handler.
                try {
                    opener.openInvoice(OrderInvoiceActivity.this);
                } catch (BillingException e) {
                    Log.debugWithThrowable(OrderInvoiceActivity.class.getSimpleName(), "Unable to open invoice", e);
                    ViewHelper.showShortMessage(e.getLocalizedMessage());
                }
            }
        });
    }

    @Override
    public void refresh() {

    }

    /* Android Activity Lifecycle */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Configure Action Bar
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Setup View
        setContentView(R.layout.i2_order_invoice_master);

        Long orderId;
        // Saved state takes precedence over the intent, so after recreation the id stored by
        // onSaveInstanceState is the one used.
        if (savedInstanceState != null) {
            orderId = savedInstanceState.getLong("orderId");
        } else {
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("orderId")) {
                orderId = getIntent().getExtras().getLong("orderId");
            } else {
                orderId = null;
            }
        }
        // This runs after setContentView, which showInvoices depends on because it looks up
        // R.id.invoiceList in the content view.
        showInvoices(Order.findById(orderId));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The id is saved only when the shown order has a row id.
        if (order != null && order.rowId != null) {
            outState.putLong("orderId", order.rowId);
        }
        super.onSaveInstanceState(outState);
    }
}
