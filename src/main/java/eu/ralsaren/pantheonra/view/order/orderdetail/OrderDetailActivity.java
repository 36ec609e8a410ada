package eu.ralsaren.pantheonra.view.order.orderdetail;

import lombok.SneakyThrows;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.money.BillingException;
import app.money.BillingFactory;
import app.money.JournalManager;
import app.money.Money;
import app.money.WarehouseService;

import app.model.ExchangeStream;
import app.model.MoveSubject;
import app.model.Order;
import app.model.OrderItem;
import app.model.OrderItemLink;
import app.model.Partner;
import app.model.Product;
import app.model.Invoice2;
import app.model.InvoiceItem;

import app.enums.Country;
import eu.ralsaren.pantheonra.enums.OrderType;

import app.invoice.InvoiceEditListener;
import app.invoice.DocumentListener;
import app.invoice.InvoiceEditFragment2;
import app.invoice.ProductSearchFragment;

import app.printing.PrintController;
import eu.ralsaren.pantheonra.print.PdfWriter;
import eu.ralsaren.pantheonra.print.DrawerOpenOption;
import app.printing.PrinterException;

import app.util.ViewHelper;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ParsedBarcode;

import app.mode.Permission;
import app.mode.SessionManager;
import app.mode.LicenseManager;

import app.config.AppSettings;

import error.AppException;

import app.report.ReportBuilder;

import app.invoice3.InvoiceReceipt;

import app.dialog.FullDialogListener;
import app.dialog.ConfirmDialogFragment;

import orderdialog.OrderItemDetailsFragment;
import orderdialog.OrderPropertiesFragment;

import app.ui2.BaseActivity;
import app.ui2.Refreshable;
import app.ui2.FragmentListener;

import eu.ralsaren.pantheonra.util.statemachine.TagStateMachine;

import eu.ralsaren.pantheonra.view.order.InvoiceItemFactory;
import eu.ralsaren.pantheonra.view.order.OrderItemListAdapter;
import eu.ralsaren.pantheonra.view.order.OrderInvoiceLinkFactory;

import eu.ralsaren.pantheonra.util.map.OrderInvoiceMapper;

import app.bill.InvoiceOpener;

import db.DbSession;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.PrintPreviewActivity;
import eu.ralsaren.pantheonra.view.order.orderinvoice.OrderInvoiceActivity;

/**
 * Shows the items of an order and lets the user edit, deliver, print and delete it.
 */
public class OrderDetailActivity extends BaseActivity implements Refreshable, DocumentListener, FragmentListener, InvoiceEditListener, FullDialogListener {

    protected static Permission orderType = Permission.ORDER;

    protected static Permission orderCreateType = Permission.ORDER_CREATE;

    private ListView listView;
    private Order order;
    private ViewGroup container;
    private OrderItemListAdapter adapter;
    private TextView totalView;
    private TagStateMachine stateHolder = TagStateMachine.getInstance();
    private String state = "defaultState";
    private int selectedRow = -1;
    private volatile boolean printing;

    /**
     * Checks whether the order may be printed.
     * @return true if the order has no partner, the partner check passes, or the current user may bypass it
     */
    private boolean isOrderEditable() {
        Long orderPartner = this.order.partnerId;
        // No partner, a passing partner check or the user's bypass flag each allow printing on
        // their own.
        return orderPartner == null || !Partner.findByPartnerId(orderPartner).hasNoOib() || SessionManager.getCurrentUser().isGdpr;
    }

    private boolean checkStockAllowed(Product product, Money quantity) {
        // Outside this setting every quantity is allowed.
        if (AppSettings.isAlwaysEnabled()) {
            switch (WarehouseService.checkProductStockForOrder(product, quantity, order)) {
                // Only a stock shortfall can block, and only when negative stock is blocked; every
                // other result passes.
                case NOT_ENOUGH_STOCK:
                    return !AppSettings.isWarehouseBlockNegative();

                default:
                    return true;
            }
        }
        return true;
    }

    private void clearSelection() {
        listView.clearChoices();
        listView.requestLayout();
    }

    private void printOrderReceipt() {
        try {
            InvoiceReceipt receipt = new InvoiceReceipt(order.rowId);

            ReportBuilder report = new ReportBuilder(receipt.getFilename());
            receipt.print(report);

            // Unlicensed builds get a preview screen and licensed builds get a PDF.
            if (!LicenseManager.isLicensedVersion()) {
                receipt.saveBuffer(report);

                startActivity(new Intent(this, PrintPreviewActivity.class));
            } else {
                PdfWriter pdfBuilder = new PdfWriter(receipt.getFilename(), report.getText());
                pdfBuilder.setHeader(report.headerText);
                pdfBuilder.setFooter(report.footerText);

                // Only these two countries get the extra notice on the PDF.
                if (AppSettings.getCountry() == Country.KOSOVO || AppSettings.getCountry() == Country.MONTENEGRO) {
                    pdfBuilder.setLogo();
                }

                pdfBuilder.printText();
                pdfBuilder.openPdf();
            }
        } catch (BillingException e) {
            Log.debugWithThrowable("OrderDetailController", "Error preparing order", e);

            ViewHelper.showShortToastById(R.string.r_order_print_error);
        } catch (AppException e) {
            ViewHelper.showShortMessageCopy(e.getMessage());
        }
    }

    private void printInvoiceInBackground() {
        try {
            InvoiceReceipt receipt = new InvoiceReceipt(order.rowId);

            ReportBuilder report = new ReportBuilder(receipt.getFilename());
            receipt.print(report);

            if (!LicenseManager.isLicensedVersion()) {
                receipt.saveBuffer(report);

                startActivity(new Intent(this, PrintPreviewActivity.class));
            } else {
                // The flag drops repeated print requests while one is still running.
                if (!printing) {
                    printing = true;

                    new Thread() {
                        public void run() {
                            PrintController printController = new PrintController();

                            try {
                                printController.printReport(report, DrawerOpenOption.SKIP);
                            } catch (final PrinterException e) {
                                Log.debugWithThrowable("OrderDetailController", "Error printing invoice", e);

                                // The message is posted back to the UI thread because it is raised
                                // from the worker thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewHelper.showShortMessageCopy(e.getLocalizedMessage());
                                    }
                                });
                            }

                            try {
                                // The flag stays set one more second after printing, so taps in
                                // that second are ignored as well.
                                Thread.sleep(1000);
                            } catch (InterruptedException ignored) {
                            }

                            printing = false;
                        }
                    }.start();
                }
            }
        } catch (BillingException e) {
            Log.debugWithThrowable("OrderDetailController", "Error preparing order", e);

            ViewHelper.showShortToastById(R.string.r_order_print_error);
        } catch (RuntimeException e) {
            Log.debugWithThrowable("OrderDetailController", "Error printing order", e);

            ViewHelper.showShortToastById(R.string.print_error);
        }
    }

    private String formatMoney(Money number) {
        return Format.localCurrency(number);
    }

    /**
     * Called from the show listener because the buttons can only be fetched once the dialog is
     * showing.
     */
    private static void tintDialogButtons(AlertDialog alertDialog, DialogInterface dialog) {
        Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setTextColor(Color.BLACK);
        button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setTextColor(Color.BLACK);
    }

    @SneakyThrows
    private void finalizeOrder(boolean moveProducts, InvoiceType type) {
        try {
            Invoice2 invoice = JournalManager.createInvoice(type);

            invoice.orderNumber = order.orderNum.toString();
            // The invoice is saved before its subject and items are attached.
            invoice.saveInTransaction();

            Long orderPartner = order.partnerId;

            if (orderPartner != null) {
                MoveSubject moveSubject = MoveSubject.create(invoice, Partner.findByPartnerId(orderPartner));
                invoice.setSubject(moveSubject);
            }

            // Only items that still have a balance are moved onto the invoice.
            for (OrderItem orderItem : order.getItemsWithBalance()) {
                InvoiceItem invoiceItem = InvoiceItemFactory.getInstance().getInvoiceItem(orderItem, invoice);

                invoiceItem.saveInTransaction();

                // The link reads the item's rowId, so the item is saved first.
                OrderItemLink link = OrderInvoiceLinkFactory.getInstance().getOrderItemLink(invoiceItem.rowId, orderItem.rowId);

                // Each link is committed in its own transaction, so earlier links stay stored if a
                // later one fails.
                DbSession.beginTransaction2();

                try {
                    link.saveWithStatus(SyncStatus.WORK);

                    DbSession.markTransactionSuccessful();
                } finally {
                    DbSession.endTransaction2();
                }
            }

            // Moving products refreshes the items, while keeping the order only stamps their date.
            if (moveProducts) {
                order.refreshItems();
            } else {
                order.stampItemsDate();
            }

            BillingFactory.createBillingStrategy().onDocumentChanged(invoice, true);
            new InvoiceOpener(invoice).openInvoice(this);
        } catch (BillingException e) {
            ViewHelper.showShortMessageCopy(e.getLocalizedMessage());
        }
    }

    private void deliverOrder(InvoiceType type) {
        setState("defaultState");

        // Balances are recalculated and saved before finalizing, unlike deliverAndInvoice, which
        // saves as is.
        order.recalculateBalances();
        order.saveInTransaction();

        invalidateOptionsMenu();
        finalizeOrder(false, type);
    }

    private void deliverAndInvoice(InvoiceType type) {
        setState("defaultState");

        order.saveInTransaction();

        invalidateOptionsMenu();
        finalizeOrder(true, type);
    }

    private void openInvoice() {
        OrderInvoiceActivity.open(this, order.rowId);
    }

    private void selectRow(int row) {
        // -1 clears the previously checked row.
        if (row == -1) {
            if (selectedRow != -1) {
                ViewHelper.setItemCheckedSafely(listView, selectedRow, false);
            }
        } else {
            // Rows past the end of the list are not checked, but the index is still recorded.
            if (listView != null && listView.getCount() > row) {
                ViewHelper.setItemCheckedSafely(listView, row, true);
            }
        }

        selectedRow = row;
    }

    @SneakyThrows
    private void loadOrder(Long orderId, Activity activity) {
        if (orderId != null) {
            order = Order.findById(orderId);
        } else {
            // A null id creates and saves a new customer order, so it has a rowId to restore
            // later.
            try {
                order = JournalManager.createOrder(OrderType.ORDER_CUSTOMER);

                order.saveInTransaction();
            } catch (BillingException e) {
                e.printStackTrace();
                ViewHelper.showShortMessageCopy("ERROR CREATING NEW ORDER");
                // If creation fails the activity is closed.
                activity.finish();
            }
        }
    }

    private void setOrderCustomer(Long partnerId) {
        // A null partner leaves the order unchanged.
        if (partnerId == null) {
            return;
        }

        order.setPartner(partnerId);
        order.saveInTransaction();

        refreshView();
    }

    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_order_error_dialog);
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static boolean startOrderDetail(Context context, Long orderId) {
        // Returns false and opens nothing when the order permission check fails.
        if (!ViewHelper.checkResult(orderType))
            return false;

        Intent openOrderIntent = new Intent(context.getApplicationContext(), OrderDetailActivity.class);

        openOrderIntent.putExtra("helpURL", R.string.help_module_orders);
        // With no id the detail screen creates a new order.
        if (orderId != null)
            openOrderIntent.putExtra("orderId", orderId);

        context.startActivity(openOrderIntent);
        return true;
    }

    @Override
    public Invoice2 getInvoice() {
        return null;
    }

    @Override
    public void onPaymentAdded(InvoiceItem documentItem) {
        addOrderItem(OrderInvoiceMapper.toOrderItem(documentItem));
    }

    @Override
    public void onFragmentChanged(Fragment fragment) {
        setState("defaultState");
    }

    @Override
    public void onPaymentRemoved(InvoiceItem documentItem) {

    }

    @Override
    public void onCancelled(DialogFragment dialogFragment) {
    }

    @Override
    public void refresh() {
        invalidateOptionsMenu();
        refreshView();
    }

    @Override
    public void onOtherChosen(DialogFragment dialogFragment) {
    }

    public Order getOrder() {
        return order;
    }

    public void setState(String state) {
        this.state = state;
        stateHolder.switchToState(container, state);
    }

    @Override
    public void onConfirm(DialogFragment dialogFragment) {
        // These tags must match the ones used when the dialogs are shown. The action runs on
        // dismissal.
        if (dialogFragment.getTag().equals("delete_dialog")) {
            // Deleting closes every item and then leaves the screen.
            order.closeAllItems();
            finish();
        } else if (dialogFragment.getTag().equals("order_delivered_dialog")) {
            deliverOrder(InvoiceType.INVOICE);
        } else if (dialogFragment.getTag().equals("order_delivered_internal_dialog")) {
            deliverOrder(InvoiceType.INTERNAL);
        }
    }

    public void showDeliverDialog(InvoiceType invoiceType) {
        // With balance left, the positive button delivers and invoices, and the negative one keeps
        // the order open.
        if (order.hasItemWithBalance()) {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(R.string.t_deliver_order);
            dialog.setMessage(getString(invoiceType == InvoiceType.INVOICE ? R.string.m_deliver_remaining : R.string.m_deliver_remaining_internal));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.t_deliver_order), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    deliverAndInvoice(invoiceType);
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.t_keep_order), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    deliverOrder(invoiceType);
                }
            });
            dialog.setOnShowListener(dialogInterface -> tintDialogButtons(dialog, dialogInterface));
            dialog.show();
        } else {
            // The tag chosen here decides the invoice type in onDialogDismissed.
            ConfirmDialogFragment.newInstance(null, getString(invoiceType == InvoiceType.INVOICE ? R.string.msg_order_deliver : R.string.msg_order_deliver_internal))
                    .show(getFragmentManager(), invoiceType == InvoiceType.INVOICE ? "order_delivered_dialog" : "order_delivered_internal_dialog");
        }
    }

    public void setupList(Object billingForm) {
        listView = (ListView) findViewById(R.id.invoice_items_list);
        listView.setAdapter(adapter = new OrderItemListAdapter(this, R.layout.list_item, order.getItems(), false));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                OrderItem item = order.getItems().get(position);

                // Undelivered items open the edit fragment, while delivered ones only show the
                // invoice dialog.
                if (!item.isDelivered()) {
                    getFragmentManager().beginTransaction()
                            .replace(R.id.invoice_edit_container, InvoiceEditFragment2.newInstance(item.rowId, true, true))
                            .commit();

                    setState("editState");
                } else {
                    OrderItemDetailsFragment.forOrder(item.rowId).show(getFragmentManager(), "invoice");
                }

                selectedRow = -1;
                selectRow(selectedRow);
            }
        });

        getFragmentManager().beginTransaction()
                .replace(R.id.search_invoice_container, ProductSearchFragment.newInstance(0))
                .commit();

        totalView = (TextView) findViewById(R.id.order_total_price);

        refreshView();
    }

    public void addOrderItem(OrderItem orderItem) {
        order.updateItem(orderItem);

        refreshView();
    }

    public void refreshView() {
        adapter.notifyDataSetChanged();
        totalView.setText(formatMoney(order.totalAmountWithTax));

        ViewHelper.setVisibilityFlag(this, R.id.order_closed_label, order.areAllItemsComplete());
        ViewHelper.setVisibilityFlag(this, R.id.order_closed_date, order.areAllItemsComplete());

        // The closed date is set only when every item is complete, the same condition that shows
        // the label.
        if (order.areAllItemsComplete()) {
            ViewHelper.setTextInActivity(this, R.id.order_closed_date, Format.localDateTime(order.paymentUts));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        switch (requestCode) {
            case 101:
                if (resultCode == RESULT_OK) {
                    // A missing extra defaults to -1, and any negative value becomes null, which
                    // setOrderCustomer ignores.
                    setOrderCustomer(resultIntent.getLongExtra("result", -1) < 0 ? null : resultIntent.getLongExtra("result", -1));
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        setContentView(R.layout.activity_order_detail);

        container = (ViewGroup) findViewById(R.id.content);

        Long orderId = null;

        if (savedInstanceState != null) {
            orderId = savedInstanceState.getLong("orderId");
            state = savedInstanceState.getString("state");
        } else {
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("orderId")) {
                orderId = getIntent().getExtras().getLong("orderId");
            }
        }

        getFragmentManager().beginTransaction()
                .replace(R.id.search_invoice_container, ProductSearchFragment.newInstance(0))
                .commit();

        loadOrder(orderId, this);

        // The saved or default state is applied before the list is built.
        stateHolder.switchToState(container, state);
        setupList(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_order_detail, menu);

        MenuItem invoiceMenu = menu.findItem(R.id.menu_invoice_invoice);
        MenuItem internalMenu = menu.findItem(R.id.menu_invoice_internal);
        MenuItem deleteItem = menu.findItem(R.id.menu_invoice_delete);
        MenuItem browseItem = menu.findItem(R.id.invoice_to_browse);
        MenuItem openInvoiceItem = menu.findItem(R.id.open_invoice);

        // Delivery and browsing are hidden once every item is complete.
        invoiceMenu.setVisible(!getOrder().areAllItemsComplete());
        internalMenu.setVisible(!getOrder().areAllItemsComplete());
        // Delete is hidden as soon as any item has been fulfilled.
        deleteItem.setVisible(!getOrder().areAllItemsComplete() && !getOrder().isPartiallyFulfilled());
        browseItem.setVisible(!getOrder().areAllItemsComplete());
        // The invoice link appears once the order is partly or fully fulfilled.
        openInvoiceItem.setVisible(getOrder().areAllItemsComplete() || getOrder().isPartiallyFulfilled());

        invalidateOptionsMenu();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_invoice_invoice:
                showDeliverDialog(InvoiceType.INVOICE);
                return true;

            case R.id.menu_invoice_internal:
                showDeliverDialog(InvoiceType.INTERNAL);
                return true;

            case R.id.menu_invoice_print_copy:
                if (!isOrderEditable()) {
                    ViewHelper.showShortToastById(R.string.r_partner_has_no_oib);
                    return true;
                }
                printOrderReceipt();

                return true;

            case R.id.menu_invoice_print_invoice:
                if (!isOrderEditable()) {
                    ViewHelper.showShortToastById(R.string.r_partner_has_no_oib);
                    return true;
                }
                printInvoiceInBackground();

                return true;

            case R.id.menu_invoice_properties:
                OrderPropertiesFragment.forOrder(order.rowId).show(getFragmentManager(), "properties");

                return true;

            case R.id.menu_invoice_delete:
                ConfirmDialogFragment.newInstance(null, getString(R.string.msg_order_delete))
                        .show(getFragmentManager(), "delete_dialog");

                return true;

            case R.id.invoice_to_browse:
                clearSelection();

                setState("browseState");
                selectedRow = -1;
                selectRow(-1);

                return true;

            case R.id.open_invoice:
                openInvoice();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        refresh();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("state", state);

        // The id is stored only when the order has a rowId, while the state is always stored.
        if (getOrder() != null && getOrder().rowId != null) {
            outState.putLong("orderId", getOrder().rowId);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDocumentReady(ParsedBarcode barcode) {
        // NOP
    }

    @Override
    public void onDocumentChanged(Product product) {
        Money quantity = product.defaultQuantity;

        // A missing, zero or negative quantity becomes one.
        if (quantity == null || !quantity.greaterThan(0))
            quantity = Money.ONE;

        if (AppSettings.isAlwaysEnabled() && !checkStockAllowed(product, quantity)) {
            ViewHelper.showShortMessage(getString(R.string.r_invalid_quantity));
            return;
        }

        try {
            order.addOrMergeProduct(product, quantity, true);
        } catch (BillingException e) {
            Log.debugWithThrowable("OrderDetailController", "Error changing order item qty", e);

            ViewHelper.showShortMessageCopy(e.getLocalizedMessage());
        }

        // The view is refreshed even when the merge failed.
        refreshView();

        // This reads the total text that refreshView has just set.
        String total = ((TextView) findViewById(R.id.order_total_price)).getText().toString();
        if (!TextUtils.isEmpty(total)) {
            total = total.replace(",", "");
            total = total.replace("€", "");
            total = total.trim();

            if (new Money(total).greaterThan(new Money("999999.99"))) {
                showErrorDialog();
            }
        }
    }
}
