/*
 * Lists all orders in a single-choice list and opens the order detail screen, either for a tapped
 * order or, through the add menu item, for a new one. open() checks the ORDER permission before
 * starting the screen. onCreate sets the layout and loads every order. onResume loads them again,
 * so changes made on the detail screen appear when the user comes back. Each call to showOrders
 * builds a new adapter and click handler.
 */
package eu.ralsaren.pantheonra.view.order.orders;

import app.adapters.OrderListAdapter;

import app.model.Order;

import app.util.ViewHelper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.view.order.orderdetail.OrderDetailActivity;

import app.mode.Permission;

import app.ui2.BaseActivity;
import app.ui2.Refreshable;

import java.util.ArrayList;

public class OrderActivity extends BaseActivity implements Refreshable {

    public static Permission orderType = Permission.ORDER;

    /* Data */
    private ArrayList<Order> orders;

    /* Views */
    private ListView listView;

    /* Start */

    public static boolean open (Context context, String helpUrl) {
        if (!ViewHelper.checkResult(orderType)) {
            return false;
        }

        Intent intent = new Intent(context.getApplicationContext(), OrderActivity.class);
        intent.putExtra("helpURL", helpUrl);

        context.startActivity(intent);
        return true;
    }

    /* Show Items */

    public void showOrders (Object orders) {
        try {
            // The unchecked generic cast checks only the raw type at runtime: a non-list argument
            // fails here and is rethrown as a ClassCastException naming the value, while the
            // list's elements are not checked until they are read.
            this.orders = (ArrayList<Order>)orders;
        } catch (Exception e) {
            throw new ClassCastException(orders.toString() + " must be of type ArrayList<Order>");
        }

        // A new adapter is created on every call, so refresh and onResume replace the list's
        // contents rather than updating rows in place.
        listView = (ListView) findViewById(R.id.listview);
        OrderListAdapter adapter = new OrderListAdapter(this, this.orders);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The order is taken from the adapter rather than the field, and only its row id
                // goes to the detail screen.
                Order order = (Order) parent.getItemAtPosition(position);
                OrderDetailActivity.startOrderDetail(OrderActivity.this, order.rowId);
            }
        });
    }

    @Override
    public void refresh() {
        // Redisplays the list already held without querying again; reloading from storage happens
        // in onResume.
        showOrders(orders);
    }

    /* Android Activity Lifecycle */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewHelper.checkResultOrFinish(orderType, this);

        // Setup View
        setContentView(R.layout.i2_order_master);

        showOrders(Order.findAll());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the value that onOptionsItemSelected matches to start a new order.
        MenuItem add = menu.add(Menu.NONE, 1, 1, R.string.menuAddOrder).setIcon(R.drawable.ic_action_add);
        add.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // Passes a null row id here, where a list tap passes the tapped order's id.
                OrderDetailActivity.startOrderDetail(this, null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so on launch the orders are queried twice.
        showOrders(Order.findAll());
    }
}
