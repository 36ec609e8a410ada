/*
 * Lets the user fill in and deliver an invoice document of one of the creatable types (incoming
 * invoice, return, internal issue, cash receipt and others accepted by isCreatableType). onCreate
 * takes the document type from the intent or from saved state, then picks the invoice to open: a
 * new one, a given id, the only undelivered one, or one chosen in InvoiceChooserDialog.
 * loadInvoice shows that invoice as an item list with a total. Product and item fragments call
 * back through the listener interfaces to add products, record payments and trigger a refresh. The
 * options menu deletes the document or, after stock and partner checks and a confirm dialog,
 * delivers it. Delivery saves the invoice, its order links and the stock changes in one database
 * transaction, then opens the result or starts a fresh document, and this screen finishes.
 */
package eu.ralsaren.pantheonra.view.register;

import lombok.SneakyThrows;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import app.dialog.ConfirmDialogFragment;
import app.dialog.FullDialogListener;
import app.config.AppSettings;
import app.invoice.DocumentListener;
import app.invoice.InvoiceEditFragment;
import app.invoice.InvoiceEditFragment2;
import app.invoice.InvoiceEditListener;
import app.invoice.ProductSearchFragment;
import app.model.CashRegister;
import app.model.Invoice2;
import app.model.InvoiceItem;
import app.model.Order;
import app.model.OrderItem;
import app.model.OrderItemLink;
import app.model.Product;
import app.money.BillingException;
import app.money.InvoiceNumber;
import app.money.JournalManager;
import app.money.Money;
import app.money.WarehouseService;
import app.mode.SessionManager;
import app.ui2.FragmentListener;
import app.ui2.Refreshable;
import app.ui2.ResumableActivity;
import app.util.ParsedBarcode;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import db.DbSession;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import app.bill.InvoiceOpener;

import app.ui.adapter.CartItemAdapter;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Date;

public class IncomingInvoiceActivity extends ResumableActivity implements InvoiceEditListener, DocumentListener, InvoiceChooserDialog.InvoiceChosenListener, FullDialogListener, FragmentListener, Refreshable {

    private View detailsContainer;
    private View listContainer;

    private static final String TAG = "IncomingInvoiceActivity";
    private static final String INVOICE_TYPE_KEY = "INVOICE_TYPE";
    /**
     * Static so the help link carries over to the next instances that deleteInvoice and
     * deliverAndSave start; only startNewInvoice assigns it.
     */
    private static String currentHelpUrl;

    private TextView totalView;

    /**
     * Index of the highlighted list row, or -1 (ListView.INVALID_POSITION) when no row is
     * highlighted.
     */
    private int activatedPosition = -1;
    /**
     * Id of the invoice to load; -1 means none, and loadInvoice creates a new invoice when
     * findById finds nothing.
     */
    private long invoiceId = -1;
    private Invoice2 invoice;

    private InvoiceType invoiceType;
    /**
     * Number of undelivered invoices of this type, plus one when a new document is requested; it
     * is kept across recreation.
     */
    private int invoiceCount = 0;
    private ArrayAdapter<InvoiceItem> adapter;
    private ListView listView;

    private EditText invoiceNumberEdit;


    /**
     * Reuses the fragment tagged IncomingInvoiceData when one exists, places it in the
     * invoice_data container and hands it the current invoice.
     */
    private void showInvoiceData() {
        InvoiceEditFragment editFragment = (InvoiceEditFragment) getFragmentManager().findFragmentByTag("IncomingInvoiceData");
        if (editFragment == null) {
            editFragment = new InvoiceEditFragment();
        }
        getFragmentManager().beginTransaction().replace(R.id.invoice_data, editFragment, "IncomingInvoiceData").commit();
        editFragment.setInvoice(invoice);
    }

    /**
     * Acts only for INTERNAL documents. Each item linked to an order item has its link saved,
     * either inside the caller's open transaction or on its own. The order of the first linked
     * item then has its total recomputed; if no item is linked, no order is touched.
     */
    private void setItemsDelivered(Invoice2 invoice, boolean useTransaction) {
        if (this.invoice.invoiceType == InvoiceType.INTERNAL) {
            Order order = null;
            for (InvoiceItem item : invoice.getItems()) {
                OrderItemLink itemLink = OrderItemLink.findByInvoiceItemId(item.rowId);
                if (itemLink != null) {
                    if (order == null) {
                        order = Order.findById(OrderItem.findById(itemLink.orderItemId).orderId);
                    }
                    if (useTransaction) {
                        itemLink.saveInTransaction();
                    } else {
                        itemLink.save();
                    }
                }
            }
            if (order != null) {
                order.computeTotal();
            }
        }
    }


    /**
     * Only NOT_ENOUGH_STOCK counts as failing; any other status lets delivery go ahead.
     */
    private boolean hasEnoughStock() {
        return WarehouseService.checkInvoiceStock(invoice) != WarehouseService.StockStatus.NOT_ENOUGH_STOCK;
    }

    /**
     * A shortage blocks the change only when the settings forbid negative stock; otherwise the
     * change is allowed anyway.
     */
    private boolean canChangeQuantity(Product product, Money newQ) {
        WarehouseService.StockStatus stockStatus = WarehouseService.checkProductStock(product, newQ, invoice);
        return stockStatus != WarehouseService.StockStatus.NOT_ENOUGH_STOCK || !AppSettings.isWarehouseBlockNegative();
    }


    private void clearListChoices() {
        listView.clearChoices();
        // requestLayout makes the list redraw, so the cleared check marks disappear.
        listView.requestLayout();
    }

    /**
     * Falls back to INCOMING_INVOICE when no type is known; on a BillingException it logs the
     * error and returns null.
     */
    @SneakyThrows
    private Invoice2 createNewInvoice() {
        Log.debug(TAG, "createNewInvoice mInvoiceType=" + invoiceType);
        try {
            return JournalManager.createInvoice(invoiceType == null ? InvoiceType.INCOMING_INVOICE : invoiceType);
        } catch (BillingException ex) {
            Log.errorWithThrowable(TAG, "createNewInvoice failed mInvoiceType=" + invoiceType, ex);
        }
        return null;
    }


    /**
     * Only a persisted invoice (positive rowId) is deleted. A new document of the same type is
     * then started and this screen closes.
     */
    private void deleteInvoice() {
        if (invoice != null && invoice.rowId != null && invoice.rowId > 0) {
            invoice.deleteCascade(true);
        }
        invoiceId = -1;
        startNewInvoice(this, invoiceType, currentHelpUrl);
        finish();
    }

    /**
     * Runs inside one database transaction. The invoice is marked delivered, dated now, given a
     * delivery date equal to the invoice date when it has none, and saved; then its order links
     * are updated and stock is moved. On a BillingException the transaction is not marked
     * successful before endTransaction2 runs, the delivered flag is reset, and the method returns
     * without leaving the screen.
     */
    private void deliverAndSave() {
        DbSession.beginTransaction2();

        try {
            invoice.delivered = true;
            invoice.resolveReceipt();
            invoice.invoiceDate = new Date();
            if (invoice.deliveryDate == null) {
                invoice.deliveryDate = invoice.invoiceDate;
            }
            invoice.save();
            // false because the transaction opened above is already active.
            setItemsDelivered(invoice, false);
            // Cash receipts move no stock. Other documents use the outgoing or the incoming
            // warehouse update depending on isNotIncomming.
            if (invoice.invoiceType != InvoiceType.CASH_RECEIPT) {
                if (InvoiceType.isNotIncomming(invoiceType)) {
                    WarehouseService.updateWarehouseByInvoice(invoice);
                } else {
                    WarehouseService.updateWarehouseByInputInvoice(invoice.rowId);
                }
            }
            DbSession.markTransactionSuccessful();
        } catch (BillingException ex) {
            Log.errorWithThrowable(TAG, "Error delivering and saving incoming invoice", ex);
            ViewHelper.showLongMessage(ex.getLocalizedMessage());
            invoice.delivered = false;
            return;
        } finally {
            DbSession.endTransaction2();
        }

        // Reached only when no BillingException occurred, so the id points at the saved invoice.
        invoiceId = invoice.rowId;

        // Internal documents and cash receipts are opened at once through InvoiceOpener; other
        // types go straight to a new blank document of the same type.
        if (invoiceType == InvoiceType.INTERNAL || invoiceType == InvoiceType.CASH_RECEIPT) {
            InvoiceOpener invoiceOpener = new InvoiceOpener(invoice);
            try {
                invoiceOpener.openInvoice(this);
            } catch (BillingException ex) {
                Log.debugWithThrowable(TAG, "Error opening just created internal document", ex);
                ViewHelper.showShortMessageCopy(ex.getLocalizedMessage());
            }
        } else {
            startNewInvoice(this, invoiceType, currentHelpUrl);
        }

        finish();
    }

    private void setupInvoiceNumberEdit() {
        // The number field is made editable only while the invoice has no reference yet.
        if (TextUtils.isEmpty(invoice.invoiceRef)) {
            invoiceNumberEdit = (EditText) findViewById(R.id.invoice_number_edit);
            invoiceNumberEdit.setFocusable(true);
            invoiceNumberEdit.setFocusableInTouchMode(true);
        }

        Button saveButton = (Button) findViewById(R.id.save_invoice_ref_btn);
        saveButton.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              saveInvoiceNumber();
                                          }
                                      }
        );
    }

    /**
     * Joins the out-of-stock item texts one per line, and returns null when no item is short.
     */
    private String getStockErrors() {
        String[] errors = WarehouseService.getOutOfStockItems(invoice);
        return errors.length > 0 ? TextUtils.join("\n", errors) : null;
    }

    /**
     * A null total is shown as zero; any other total is rounded to cents before it is formatted.
     */
    private String formatTotal(Money amount) {
        if (amount == null)
            amount = Money.ZERO;
        return amount.roundToCents().toPlainString();
    }

    private String formatAmount(Double amount) {
        return Format.formatDouble(amount);
    }

    /**
     * A type qualifies if isNotIncomming is false for it, or if it is INTERNAL or INCOMING_RETURN;
     * both static openers refuse all other types.
     */
    private static boolean isCreatableType(InvoiceType invoiceType) {
        return !InvoiceType.isNotIncomming(invoiceType) || invoiceType == InvoiceType.INTERNAL
                || invoiceType == InvoiceType.INCOMING_RETURN;
    }

    /**
     * Replaces the empty adapter from onCreate with one over the invoice's items, re-applies the
     * stored highlighted row and the title, and hands the invoice to the data fragment if that
     * fragment is already attached. When no stored invoice matches the id, a new invoice is
     * created instead.
     */
    private void loadInvoice(Long invoiceId) {
       invoice = Invoice2.findById(invoiceId);
        if(invoice == null) {
            invoice = createNewInvoice();
        } else {
            // invoiceType is set via intent, but in case invoice is present, set type from the invoice
            invoiceType = invoice.invoiceType;
        }

        Money totalWithTax = invoice.totalAmountWithTax;

        // A null total leaves the zero text that onCreate set.
        if (totalWithTax != null) {
            totalView.setText(formatTotal(totalWithTax));
        }

        adapter = new CartItemAdapter(this, R.layout.invoice_list_item_multiple_lines, invoice.getItems(), false);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        activatePosition(activatedPosition);


        updateTitle();


        InvoiceEditFragment editFragment = (InvoiceEditFragment) getFragmentManager().findFragmentByTag("IncomingInvoiceData");
        if (editFragment != null) {
            editFragment.setInvoice(invoice);
        }

    }

    private void saveInvoiceNumber() {
        String invoiceRef = invoiceNumberEdit.getText().toString();
        String invoiceNum = invoiceNumberEdit.getText().toString();
        // The text up to the first "/" becomes the numeric number. For example, "42/1/1" gives 42,
        // while the full text is stored as the reference. Text without "/" or with a non-numeric
        // prefix shows an error and nothing is saved.
        long num;
        try {
            num = Long.parseLong(invoiceNum.substring(0,invoiceNum.indexOf("/")));
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            ViewHelper.showShortToastById(R.string.message_unknown_error);
            return;
        }
        final long res = num;
        // The type key is read before the invoice fields change. Afterwards, the stored counter
        // for the current business year and this key is set to the parsed number.
        final String typeKey = InvoiceNumber.typeKey(invoice);
        invoice.invoiceRef = invoiceRef;
        invoice.invoiceNum = num;
        invoice.save();
        try {
            InvoiceNumber.setCounter(AppSettings.getBusinessYear(), res, typeKey);
        } catch (BillingException e) {
            e.printStackTrace();
        }
    }

    /**
     * INVALID_POSITION unchecks the previously highlighted row. A valid position is checked only
     * if the list already has that many rows, but it is stored either way, so loadInvoice can
     * apply it once the items are in place.
     */
    private void activatePosition(int position) {

        if (position == ListView.INVALID_POSITION) {
            if (activatedPosition != ListView.INVALID_POSITION) {
                ViewHelper.setItemCheckedSafely(listView, activatedPosition, false);
            }

        } else {
            if (listView != null && listView.getCount() > position) {
                ViewHelper.setItemCheckedSafely(listView, position, true);
            }
        }

        activatedPosition = position;
    }


    /**
     * INTERNAL shares the issue-slip title. A null type gets the incoming-invoice title, and types
     * without a case keep whatever title is already set.
     */
    private void updateTitle() {
        if (invoiceType == null) {
            setTitle(R.string.activity_title_incoming_invoice);
        } else {
            switch (invoiceType) {
                case INVOICE:
                    setTitle(R.string.activity_title_outcoming_invoice);
                    break;

                case INCOMING_INVOICE:
                    setTitle(R.string.activity_title_incoming_invoice);
                    break;

                case INCOMING_RETURN:
                    setTitle(R.string.activity_title_incoming_return);
                    break;

                case ISSUE_SLIP:
                case INTERNAL:
                    setTitle(R.string.activity_title_issue_slip);
                    break;

                case CASH_RECEIPT:
                    setTitle(R.string.activity_title_cash_receipt);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset first, so the type comes only from the intent on a fresh start, or only from saved
        // state on recreation.
        invoiceType = null;

        if (savedInstanceState == null) {
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(INVOICE_TYPE_KEY)) {
                invoiceType = InvoiceType.fromCode(getIntent().getExtras().getString(INVOICE_TYPE_KEY));
            }
        } else if (savedInstanceState.containsKey(INVOICE_TYPE_KEY)) {
            invoiceType = InvoiceType.fromCode(savedInstanceState.getString(INVOICE_TYPE_KEY));
        }

        Log.debug(TAG, "InvoiceType " + invoiceType);

        setContentView(R.layout.incoming_invoice__activity);

        listContainer = findViewById(R.id.invoice_data);
        detailsContainer = findViewById(R.id.container);

        updateTitle();

        // On a fresh start with new_invoice, the count gains one for the document about to be
        // created and invoiceId stays -1. With OpenInvoiceId, that invoice is loaded. Otherwise a
        // single pending invoice is opened, several pending ones bring up a non-cancellable
        // chooser, and none closes the screen.
        if (savedInstanceState == null) {
            showInvoiceData();
            ArrayList<Invoice2> allPendingInvoices = Invoice2.findUndeliveredByType(invoiceType);
            invoiceCount = allPendingInvoices == null ? 0 : allPendingInvoices.size();
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("new_invoice")) {
                invoiceCount++;
            } else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("OpenInvoiceId")) {
                invoiceId = getIntent().getExtras().getLong("OpenInvoiceId");
            } else {
                // no flag -> open the only pending invoice, or let the user choose one
                if (allPendingInvoices != null && allPendingInvoices.size() == 1) {
                    invoiceId = allPendingInvoices.get(0).rowId;
                } else if (allPendingInvoices != null && allPendingInvoices.size() > 1) {
                    DialogFragment invoiceChooserDialog = InvoiceChooserDialog.newInstance(invoiceType);
                    invoiceChooserDialog.setCancelable(false);
                    invoiceChooserDialog.show(getFragmentManager(), "getUnfinishedInvoices");
                } else {
                    finish();
                    // Returning skips the rest of the setup for a screen that is already closing.
                    return;
                }
            }
        } else {
            // On recreation, the row, the id and the count are restored from the keys written in
            // onSaveInstanceState.
            if (savedInstanceState.containsKey("activated_position")) {
                activatePosition(savedInstanceState.getInt("activated_position"));
            }

            if (savedInstanceState.containsKey("invoiceId")) {
                invoiceId = savedInstanceState.getLong("invoiceId");
            }

            if (savedInstanceState.containsKey("invoice_count")) {
                invoiceCount = savedInstanceState.getInt("invoice_count");
            }
        }

        // Starts with an empty adapter, so the list is usable before loadInvoice swaps in the
        // invoice's items.
        adapter = new CartItemAdapter(this, R.layout.invoice_list_item_multiple_lines, new ArrayList<InvoiceItem>(), false);
        listView = (ListView) findViewById(R.id.invoice_list);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int index, long l) {
                // Tapping a row replaces the data container with an editor for that item, passing
                // a flag for return documents, and clears the row highlight.
                detailsContainer.setVisibility(View.GONE);
                listContainer.setVisibility(View.VISIBLE);

                InvoiceEditFragment2 itemFragment = InvoiceEditFragment2.newInstance(invoice.getItems().get(index).rowId, invoiceType == InvoiceType.INCOMING_RETURN, false);

                getFragmentManager().beginTransaction().replace(R.id.invoice_data, itemFragment).commit();

                activatedPosition = ListView.INVALID_POSITION;
                activatePosition(activatedPosition);
            }
        });

        totalView = (TextView) findViewById(R.id.total_amount_text_view);
        // Zero is shown until loadInvoice sets the real total.
        totalView.setText(formatAmount(0.0));

        loadInvoice(invoiceId);


        // invoiceId stays -1 for a new document, so the number field can appear only for an
        // invoice opened by id or restored after recreation.
        if (SessionManager.getCurrentUser().isAdUser() && invoiceId >= 1) { // super admin ("ad") only (guess, as the eu scan screen)
            ViewHelper.setVisibilityInActivity(this, R.id.invoice_number_layout, View.VISIBLE);
            setupInvoiceNumberEdit();
        } else {
            ViewHelper.setVisibilityInActivity(this, R.id.invoice_number_layout, View.INVISIBLE);
        }

        if (invoiceType == InvoiceType.CASH_RECEIPT) { //start product search fragment
            showDetailsPanel();
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.incoming_invoice__menu_activity, menu);

        super.onCreateOptionsMenu(menu);

        // The deliver item is shown only when the invoice has at least one item; refreshInvoice
        // calls invalidateOptionsMenu, so this check reruns after every change.
        menu.findItem(R.id.menu_deliver).setVisible(invoice.getItems() != null && invoice.getItems().size() > 0);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_undo:
                ConfirmDialogFragment.newInstance(null, getString(R.string.question_delete_invoice)).show(getFragmentManager(), "delete_dialog");
                return true;

            // Delivery is confirmed through deliver_dialog. Without a partner, the dialog carries
            // a partner-required title; with a partner, cash receipts ask to print and other types
            // ask to deliver and print. When stock is short and negative stock is blocked, only
            // the shortage list is shown; otherwise the same dialog lists the shortages and asks
            // whether to allow negative stock.
            case R.id.menu_deliver: {
                if (invoice.getItems() != null && invoice.getItems().size() > 0) {
                    if (hasEnoughStock()) {
                        ConfirmDialogFragment.newInstance(invoice.partnerId == null ? getString(R.string.title_partner_required) : null,
                                getString(invoice.partnerId == null ? R.string.question_deliver
                                        : (invoice.invoiceType == InvoiceType.CASH_RECEIPT ? R.string.print : R.string.question_deliver_and_print)))
                                .show(getFragmentManager(), "deliver_dialog");
                    } else {
                        if (AppSettings.isWarehouseBlockNegative()) {
                            ViewHelper.showShortMessage(getString(R.string.warehouse_not_enough) + "\n" + getStockErrors());
                        } else {
                            ConfirmDialogFragment.newInstance(null, getString(R.string.warehouse_not_enough) + "\n" + getStockErrors() + "\n" + getString(R.string.warehouse_allow_negative)).show(getFragmentManager(), "deliver_dialog");
                        }
                    }
                }
                return true;
            }

            case R.id.menu_show_list:
                showListPanel();
                return true;

            case R.id.menu_show_details:
                showDetailsPanel();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showListPanel() {
        clearListChoices();
        listContainer.setVisibility(View.VISIBLE);
        detailsContainer.setVisibility(View.GONE);
        showInvoiceData();
    }

    private void showDetailsPanel() {
        clearListChoices();
        detailsContainer.setVisibility(View.VISIBLE);
        listContainer.setVisibility(View.GONE);

        getFragmentManager().beginTransaction().replace(R.id.container, ProductSearchFragment.newInstance(invoice.invoiceType == InvoiceType.CASH_RECEIPT ? 2 : 0)).commit();

        activatedPosition = ListView.INVALID_POSITION;
        activatePosition(activatedPosition);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // invoiceId is refreshed from the loaded invoice, so an invoice created in this session is
        // reopened after recreation.
        if (invoice != null && invoice.rowId != null) {
            invoiceId = invoice.rowId;
        }

        outState.putLong("invoiceId", invoiceId);
        outState.putString(INVOICE_TYPE_KEY, invoiceType.getCode());

        if (activatedPosition != ListView.INVALID_POSITION) {
            outState.putInt("activated_position", activatedPosition);
        }

        outState.putInt("invoice_count", invoiceCount);

        super.onSaveInstanceState(outState);
    }

    /**
     * The dialog tag tells which question was confirmed. For a cash receipt, a setPaymentType
     * event is posted before the payments are checked; with no payment recorded, the user is sent
     * back to the list panel instead of delivering.
     */
    @Override
    public void onConfirm(DialogFragment dialog) {
        if (dialog.getTag().equals("delete_dialog"))
            deleteInvoice();
        if (dialog.getTag().equals("deliver_dialog")) {
            if (invoice.invoiceType == InvoiceType.CASH_RECEIPT) {
                EventBus.getDefault().post("setPaymentType");
                if (invoice.getPayments().size() == 0) {
                    ViewHelper.showShortToast(R.string.title_payment_type_required);
                    showListPanel();
                } else {
                    deliverAndSave();
                }
            } else {
                deliverAndSave();
            }
        }
    }

    @Override
    public void onCancelled(DialogFragment dialog) {
    }

    @Override
    public void onOtherChosen(DialogFragment scaleRedirectDialog) {
        // For the deliver dialog, the other button posts setPartner when no partner is set, so a
        // listener can ask for one.
        if (scaleRedirectDialog.getTag().equals("deliver_dialog") && invoice.partnerId == null)
            EventBus.getDefault().post("setPartner");
    }

    @Override
    public void onInvoiceChosen(Long invoiceId) {
        // Opens the chosen invoice in a new instance of this screen and closes the current one.
        openInvoiceById(this, invoiceId);
        finish();
    }

    /**
     * Returns false for types this screen cannot handle. Otherwise it starts this screen with the
     * type code and OpenInvoiceId, which onCreate reads.
     */
    public static boolean openInvoice(Context context, Invoice2 invoice) {
        if (!isCreatableType(invoice.invoiceType))
            return false;

        Intent intent = new Intent(context.getApplicationContext(), IncomingInvoiceActivity.class);
        intent.putExtra(INVOICE_TYPE_KEY, invoice.invoiceType.getCode());
        intent.putExtra("OpenInvoiceId", invoice.rowId);
        context.startActivity(intent);

        return true;
    }

    /**
     * Refuses types that are not creatable, types whose permission check fails, and cash receipts
     * while no cash register is open; otherwise it starts this screen with new_invoice set and
     * remembers the help link.
     */
    public static boolean startNewInvoice(Context context, InvoiceType invoiceType, String helpUrl) {
        if (!isCreatableType(invoiceType))
            return false;

        if (!ViewHelper.checkResult(InvoiceType.getPermission(invoiceType)))
            return false;

        Intent intent = new Intent(context.getApplicationContext(), IncomingInvoiceActivity.class);
        intent.putExtra(INVOICE_TYPE_KEY, invoiceType.getCode());
        intent.putExtra("new_invoice", true);
        intent.putExtra("helpURL", helpUrl);

        if (invoiceType == InvoiceType.CASH_RECEIPT) {
            CashRegister cashRegister = CashRegister.findOpen();
            if (cashRegister == null) {
                ViewHelper.showShortToast(R.string.cash_register_must_be_opened);
                return false;
            }
        }

        context.startActivity(intent);
        currentHelpUrl = helpUrl;
        return true;
    }

    public static boolean openInvoiceById(final Context context, Long invoiceId) {
        Invoice2 invoice = Invoice2.findById(invoiceId);

        // Returns false when no invoice has the id.
        if (invoice == null)
            return false;

        return openInvoice(context, invoice);
    }


    /**
     * Redraws the items and the total and rebuilds the menu, so the deliver item follows the item
     * count.
     */
    public void refreshInvoice() {
        adapter.notifyDataSetChanged();
        totalView.setText(formatTotal(invoice.totalAmountWithTax));
        invalidateOptionsMenu();
    }

    @Override
    public Invoice2 getInvoice() {
        return invoice;
    }


    @Override
    public void onPaymentAdded(InvoiceItem item) {
        // The payment item is merged into the invoice before the list and total are redrawn.
        invoice.updateItem(item, true);
        refreshInvoice();
    }

    @Override
    public void onPaymentRemoved(InvoiceItem item) { }

    @Override
    public void refresh() {
        refreshInvoice();
    }

    @Override
    public void onFragmentChanged(Fragment fragment) {
        // Hides both containers while another fragment takes over the screen.
        listContainer.setVisibility(View.GONE);
        detailsContainer.setVisibility(View.GONE);
    }

    @Override
    public void onDocumentReady(ParsedBarcode relatedDocuments) {
    }

    /**
     * Adds a product chosen in search, using its default quantity when that is positive and one
     * otherwise. A shortage stops the addition only when negative stock is blocked. After a
     * BillingException, the message is shown and the list is still refreshed.
     */
    @Override
    public void onDocumentChanged(Product product) {
        Money qty = product.defaultQuantity != null && product.defaultQuantity.greaterThan(0) ? product.defaultQuantity : Money.ONE;
        if (!canChangeQuantity(product, qty)) {
            ViewHelper.showShortMessage(getString(R.string.warehouse_not_enough_quantity));
            return;
        }
        try {
            invoice.addOrMergeProduct(product, qty, true);
        } catch (BillingException ex) {
            Log.errorWithThrowable(TAG, "Error changing invoice item qty", ex);
            ViewHelper.showShortMessageCopy(ex.getLocalizedMessage());
        }
        refreshInvoice();

        // The total is read back from the view after the refresh, and its separators are removed
        // before the comparison; for example, a shown total of "12.50" becomes 1250 and is then
        // compared with 999999.99.
        String total = ((TextView) findViewById(R.id.total_amount_text_view)).getText().toString();
        if (!TextUtils.isEmpty(total)) {
            total = total.replace(",", "").replace(".", "");
            Money totalMoney = new Money(total);
            Money maxTotalMoney = new Money("999999.99");
            if (totalMoney.greaterThan(maxTotalMoney)) {
                showNotEnoughStockDialog();
            }

        }
    }

    /**
     * The dialog has one OK button that only dismisses it; nothing on the invoice changes.
     */
    private void showNotEnoughStockDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(IncomingInvoiceActivity.this);
        builder.setMessage(R.string.warning_not_enough_cash);
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int whichButton) {
                d.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }
}
