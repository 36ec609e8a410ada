/*
 * Lists inventories filtered by a date range and a confirmation status, opens one in a detail
 * screen when tapped, and can create a new inventory. onCreate has setOrders build the list,
 * adapter and listeners once, and onResume reloads the list through applyFilter every time the
 * screen comes back. Creating an inventory runs on a plain thread behind a progress dialog and
 * reports back through a sticky EventBus event. That event is handled on the main thread while the
 * activity is registered, between onResume and onPause, or on the next registration if it arrives
 * while the activity is paused. Date fields are read and written with the device's locale date
 * format.
 */
package eu.ralsaren.pantheonra.view.warehouse.inventory;


import app.ui2.BaseActivity;
import app.dialog.DatePickerFragment;
import app.dialog.ProgressSupportDialogFragment;
import eu.ralsaren.pantheonra.enums.ConfirmedFilter;
import app.model.Inventory;
import app.util.ViewHelper;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InventoryActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener {
    private InventoryListAdapter adapter;
    private ArrayList<Inventory> orders;
    private ListView listView;
    /**
     * The date field the open picker writes into; it is set just before each picker is shown.
     */
    private TextView activeDateView;

    /**
     * Returns the last second of the given day: time fields are zeroed, one day is added and one
     * second taken off. A date at 14:20 becomes 23:59:59 of the same day.
     */
    private Date endOfDay(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.SECOND, -1);
        return c.getTime();
    }

    private void startLoading() {
        // The dialog is tagged so inventoryCreateComplete can find and dismiss it later.
        ProgressSupportDialogFragment.newInstance(getString(R.string.progress_dialog_title), getString(R.string.dlg_generating_report), false).show(getSupportFragmentManager(), "progress_tag");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // createNew runs off the main thread. The event is posted sticky, so if the
                // activity is paused at that moment, the event is kept and delivered when it
                // registers again.
                EventBus.getDefault().postSticky(new InventoryCreatedEvent(Inventory.createNew().rowId));
            }
        }).start();
    }

    private Date parseDateField(int id) {
        try {
            // Unparseable text is logged and treated like an empty field, so a bad date only drops
            // that bound.
            return readDate(id);
        } catch (ParseException e) {
            Log.debugWithThrowable("InventoryActivity", "error parsing date", e);
            return null;
        }
    }

    private Date readDate(int id) throws ParseException {
        TextView dateField = findViewById(id);
        // A missing or empty field yields null, meaning no bound.
        if (dateField == null || TextUtils.isEmpty(dateField.getText())) {
            return null;
        }
        // Parses with the same locale date format that onDateSet writes, so picked dates read back
        // correctly.
        return DateFormat.getDateFormat(this).parse(dateField.getText().toString());
    }

    public static boolean launch(Context context, String helpUrl) {
        Intent intent = new Intent(context.getApplicationContext(), InventoryActivity.class);
        intent.putExtra("helpURL", helpUrl);
        context.startActivity(intent);
        return true;
    }

    /**
     * Toggles the filter panel: an open panel has both date fields emptied and is hidden, and a
     * hidden one is shown. The list is not reloaded here; the next search or resume does that.
     */
    private void clearFilters() {
        View searchPanel = findViewById(R.id.search_panel);
        if (searchPanel != null) {
            if (searchPanel.getVisibility() == View.VISIBLE) {
                TextView fromField = findViewById(R.id.txtFrom);
                if (fromField != null) {
                    fromField.setText("");
                }
                TextView toField = findViewById(R.id.txtTo);
                if (toField != null) {
                    toField.setText("");
                }
                searchPanel.setVisibility(View.GONE);
            } else {
                searchPanel.setVisibility(View.VISIBLE);
            }
        }
    }

    public void applyFilter() {
        Date from = parseDateField(R.id.txtFrom);
        Date to = parseDateField(R.id.txtTo);
        // The end date is widened to the end of its day so inventories from that whole day are
        // included. The start date keeps its parsed time, which for a date-only format is the
        // start of its day.
        if (to != null) {
            to = endOfDay(to);
        }
        ConfirmedFilter isDone = ViewHelper.getSelectedEnumInActivity(this, R.id.inventoryStatus, ConfirmedFilter.class);
        // YES maps to true, NO to false, and any other choice, such as BLANK, to null.
        Boolean confirmed = isDone == ConfirmedFilter.YES ? Boolean.TRUE : isDone == ConfirmedFilter.NO ? Boolean.FALSE : null;
        // The list handed to the adapter in setOrders is cleared and refilled rather than
        // replaced, and then the adapter is told to redraw.
        this.orders.clear();
        this.orders.addAll(Inventory.listFiltered(from, to, confirmed));
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Must run after setContentView, since it looks up its views, and before applyFilter, which
     * uses orders and adapter. onCreate and onResume keep this order.
     */
    public void setOrders(Object orders) {
        try {
            this.orders = (ArrayList) orders;
        } catch (Exception e) {
            throw new ClassCastException(orders.toString() + " must be of type ArrayList<Order>");
        }
        this.listView = findViewById(R.id.result_list);
        this.adapter = new InventoryListAdapter(this, this.orders);
        this.listView.setAdapter(this.adapter);
        this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row opens the detail screen for that inventory's rowId.
                InventoryDetailActivity.startInventoryDetail(InventoryActivity.this, ((Inventory) parent.getItemAtPosition(position)).rowId);
            }
        });
        findViewById(R.id.txtFrom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each date field records itself as the active target, then opens a picker seeded
                // with its current value, or with null when the field is empty or unparseable.
                InventoryActivity.this.activeDateView = InventoryActivity.this.findViewById(R.id.txtFrom);
                DatePickerFragment.newInstance(InventoryActivity.this.parseDateField(R.id.txtFrom), null).show(InventoryActivity.this.getFragmentManager(), "DatePickerDialog");
            }
        });
        findViewById(R.id.txtTo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InventoryActivity.this.activeDateView = InventoryActivity.this.findViewById(R.id.txtTo);
                DatePickerFragment.newInstance(InventoryActivity.this.parseDateField(R.id.txtTo), null).show(InventoryActivity.this.getFragmentManager(), "DatePickerDialog");
            }
        });
        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InventoryActivity.this.applyFilter();
            }
        });
        // The status spinner starts at BLANK, which applyFilter turns into a null status.
        ViewHelper.fillEnumSpinnerRes(this, R.id.inventoryStatus, ConfirmedFilter.class, ConfirmedFilter.BLANK);
        View search = findViewById(R.id.search_panel);
        if (search != null) {
            search.setVisibility(View.GONE);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void inventoryCreateComplete(InventoryCreatedEvent event) {
        // The sticky event is removed first so it is not delivered again at the next registration.
        EventBus.getDefault().removeStickyEvent(event);
        DialogFragment progress = (DialogFragment) getSupportFragmentManager().findFragmentByTag("progress_tag");
        if (progress != null) {
            progress.dismiss();
        }
        // A null id skips the detail screen; the progress dialog is dismissed either way.
        if (event.inventory_id != null) {
            InventoryDetailActivity.startInventoryDetail(this, event.inventory_id);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_view_orders);
        setOrders(new ArrayList());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item 8 toggles the filter panel, and item 1, in its own group, creates a new inventory;
        // both are handled in onOptionsItemSelected.
        menu.add(0, 8, 1, R.string.search).setIcon(R.drawable.ic_search_black_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(1, 1, 1, R.string.new_inventory).setIcon(R.drawable.ic_playlist_add_black_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The picker gives month zero-based, as Calendar.set expects. The current time of day is
        // kept, but the date-only format drops it.
        Calendar c = Calendar.getInstance();
        c.set(year, month, day);
        if (this.activeDateView != null) {
            this.activeDateView.setText(DateFormat.getDateFormat(this).format(c.getTime()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                startLoading();
                return true;
            case 8:
                clearFilters();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering while paused stops events reaching a screen that is not in front; sticky
        // events wait for the next registration.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering before applyFilter lets a sticky creation event posted while paused be
        // delivered now. The list is reloaded on every resume, so it reflects the database each
        // time the screen returns.
        EventBus.getDefault().register(this);
        applyFilter();
    }
}
