/*
 * Shows one saved invoice with its items, totals and an InvoiceDetailFragment, and offers actions
 * through the options menu: storno, marking payment, fiscalization retry, warehouse update,
 * printing, PDF preview or e-mail share, copying into the cash register and document scanning.
 * Storno, payment retry and fiscalization run in PaymentService, which onCreate starts, onResume
 * binds and onPause unbinds. Its TaskListener callbacks (onProgress, onFinished) drive a shared
 * progress dialog tagged "progress_dialog". Dialog confirmations return through onConfirm and
 * onOtherChosen and are routed by fragment tag. Edits go through saveInvoice, which either
 * finishes at once or runs SaveInvoiceTask to report a changed payment method or partner OIB and
 * then returns through onSaveFinished.
 */
package eu.ralsaren.pantheonra.view.bill;

import lombok.SneakyThrows;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PrinterModel;
import app.money.BillingException;

import app.model.CashRegister;
import app.model.Currency2;
import app.model.Entity;
import app.model.ExchangePackage;
import app.model.Invoice2;
import app.model.InvoiceItem;
import app.model.InvoicePayment;
import app.model.LinkPackageInvoiceEntity;
import app.model.MoveSubject;
import app.model.Order;
import app.model.OrderItem;
import app.model.OrderItemLink;
import app.model.Partner;
import app.model.PaymentType;
import app.model.UserEntity;

import app.enums.Country;
import eu.ralsaren.pantheonra.enums.PaymentMethod;

import error.AppException;

import app.mode.LicenseManager;
import app.mode.SessionManager;

import app.config.AppSettings;

import app.util.ViewHelper;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.payment.PaymentService;
import eu.ralsaren.pantheonra.cloud.SyncDataService;
import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.PrintPreviewActivity;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;
import eu.ralsaren.pantheonra.view.scan.DocumentScanDetailActivity;

import app.ui2.ResumableActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import invoice.InvoiceDetailFragment;
import invoice.InvoiceListener;

import app.dialog.DialogCallback;
import app.dialog.FullDialogListener;
import app.dialog.ConfirmDialogFragment;
import app.dialog.MessageDialogFragment;
import app.dialog.ProgressDialogFragment;
import eu.ralsaren.pantheonra.view.dialog.NoteDialogFragment;

import app.payment.StornoResult;
import app.payment.TaskListener;

import app.api.TransferDirection;

import app.money.Money;
import app.money.JournalManager;
import eu.ralsaren.pantheonra.businesslogic.Fiskal;
import app.money.InvoiceNumber;
import app.money.WarehouseService;

import eu.ralsaren.pantheonra.print.PdfWriter;

import app.report.InvoiceDocument;
import app.report.InvoiceReport;
import app.report.Printable;
import app.report.ReportBase;
import app.report.ReportBuilder;

import app.invoice2.InvoiceReceipt;

import receipt.CashReceiptPrinter;

import app.ui.adapter.CartItemAdapter;

import db.DbSession;

import fiscal2.FiscalException;

/**
 * Acts as the invoice source for the detail fragment (InvoiceListener), as the receiver of confirm
 * dialogs (FullDialogListener, DialogCallback) and as the listener for PaymentService operations
 * (TaskListener).
 */
public class BillReviewActivity extends ResumableActivity implements
        InvoiceListener, FullDialogListener, DialogCallback, TaskListener {

    /**
     * Tag passed to every Log call in this class.
     */
    private static String logTag = BillReviewActivity.class.getSimpleName();

    /**
     * Fragment tag of the information dialogs that saveWithNote shows when the journal year or the
     * invoice date check fails.
     */
    final String licenceWarningTag = "licence_warning";

    private ListView invoiceList;
    private ArrayAdapter<InvoiceItem> itemAdapter;
    private Invoice2 invoice;
    private ProgressDialogFragment progressDialog;
    /**
     * -1 equals ListView.INVALID_POSITION, meaning no row is checked; onSaveInstanceState stores
     * the position only when it is not -1.
     */
    private int activatedPosition = -1;
    /**
     * Stored in the saved state under "invoice_count"; nothing in this class changes it from 0.
     */
    int invoiceCount = 0;
    /**
     * True between onResume and onPause; onFinished shows its alert dialogs only while this is
     * true.
     */
    private boolean resumed2 = false;
    /**
     * Volatile because the UI thread sets it before starting an export thread and that thread
     * clears it. While it is true, menu item 6 starts no second export.
     */
    private volatile boolean printing = false;

    /**
     * Created in onCreate on first launch; after recreation it is set only when loadInvoice finds
     * the fragment by tag. saveInvoice does nothing while it is null.
     */
    private InvoiceDetailFragment incomingInvoiceFragment;
    private EditText invoiceNumberField;
    /**
     * The payment method and partner OIB as first loaded. They are kept across recreation so that
     * saveInvoice compares edits against the values the user started from.
     */
    private PaymentMethod originalPaymentMethod;
    private String originalPartnerOib;
    /**
     * Non-null while a SaveInvoiceTask runs; startSaveTask refuses to start a second one and
     * onSaveFinished clears it.
     */
    private SaveInvoiceTask saveTask;

    /**
     * Null until the service connects and again after it disconnects. Menu item 5 checks for null
     * before using it.
     */
    private PaymentService.PaymentBinder paymentBinder;
    /**
     * Pairs the bindService call in onResume with the unbindService call in onPause, so the
     * connection is never unbound twice.
     */
    private boolean serviceBound = false;
    private ServiceConnection paymentConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Registering the activity as a listener routes onProgress and onFinished to it. If an
            // operation is already running, for example when the user comes back during a storno,
            // the progress dialog is shown again with the service's last message.
            paymentBinder = (PaymentService.PaymentBinder)iBinder;
            paymentBinder.addListener(BillReviewActivity.this);
            if(PaymentService.running) {
                BillReviewActivity.this.getProgressDialog(true).getProgressDialog().setMessage(paymentBinder.getService().getLastMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // onPause removes the listener only while the binder is non-null.
            paymentBinder = null;
        }
    };

    /**
     * Reached when a "tagNi" confirmation arrives, which showPaywiserDialog uses for Serbian and
     * Kosovo invoices of type INVOICE: it tells the user that storno is not available.
     */
    private void showCancelDialog() {
        MessageDialogFragment
                .newInstance(getString(R.string.feature_not_available),
                        getString(R.string.message_storno_not_available))
                .show(getFragmentManager(), "cancel_dialog");
    }

    /**
     * Both JournalManager checks must pass: the system date must suit the journal and the invoice
     * date must be allowed. saveWithNote calls this only for invoices of type INVOICE.
     */
    private boolean isInvoiceValid(Invoice2 invoice) {
        if(!JournalManager.isSystemDateValidForJournal(invoice)) {
            return false;
        }
        return JournalManager.isInvoiceDateAllowed(invoice);
    }

    /**
     * Finalize the documents linked to the items of an internal invoice.
     * @param invoice   An invoice in chain.
     */
    private void finalizeLinkedDocuments(Invoice2 invoice) {
        // The type check reads the activity's invoice field, while the items come from the
        // parameter; onConfirm passes that same object. The order is looked up only from the first
        // linked item found. Every link found is deleted, and that order's total is recomputed
        // once after the loop.
        if(this.invoice.invoiceType == InvoiceType.INTERNAL) {
            Order order = null;
            for(InvoiceItem item : invoice.getItems()) {
                OrderItemLink link = OrderItemLink.findByInvoiceItemId(item.rowId);
                if(link != null) {
                    if (order == null) {
                        order = Order.findById(OrderItem.findById(link.orderItemId).orderId);
                    }
                    link.delete();
                }
            }
            if(order != null) {
                order.computeTotal();
            }
        }
    }

    /**
     * Checks if fiscal operations are locked in Montenegro.
     *
     * @return  {@code true} or {@code false}
     */
    private static boolean isMontenegroFiscalLocked() {
        // Outside Montenegro this always returns false. In Montenegro it returns the result of
        // JournalManager.isJournalCheckPassed, and menu item 7 blocks storno with the
        // fiscal_locked toast when that result is true.
        if(AppSettings.getCountry() == Country.MONTENEGRO) {
            return JournalManager.isJournalCheckPassed();
        }
        return false;
    }

    /**
     * Verifies if the journal year is valid and the same as the year of the running system. If the
     * invoice can be reported to journal, it has to be from the current year.
     *
     * @return  {@code true} if record from the system can be added to the journal
     */
    private boolean isJournalYearValid() {
        // Both a journal that is open and its start time are required; if either is missing the
        // invoice is refused and the event is reported to the crash reporter.
        CashRegister register = CashRegister.findOpen();
        if(register == null) {
            Log.error(logTag, "Strange; missing open journal! Prevent invoice!");
            CrashReporter.reportMessage("checkNewYear");
            return false;
        }
        if(register.startTime == null) {
            Log.error(logTag, "Strange; missing journal start_uts! Prevent invoice!");
            CrashReporter.reportMessage("checkNewYear");
            return false;
        }
        // Compares the year in which the open journal started with the current year. For example,
        // a journal opened in the previous year still being open on the first day of a new year
        // gives two different values, so the result is false.
        Calendar today = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(register.startTime);
        int journalYear = calendar.get(Calendar.YEAR);
        int thisYear = today.get(Calendar.YEAR);
        if (journalYear != thisYear) {
            // Journal year differs from the year of system date
            Log.warn(logTag, String.format(
                    Locale.US,
                    "Journal year and system year are not the same (%d and %d)! " +
                            "Prevent invoice!",
                    journalYear,
                    thisYear));
            CrashReporter.reportMessage("checkNewYear");
            return false;
        }
        calendar = Calendar.getInstance();
        // The cutoff is 23:58:30 on the last day of the current year, so invoices are refused
        // during the last ninety seconds of the year.
        calendar.set(thisYear, Calendar.DECEMBER, 31, 23, 58, 30);
        if (today.after(calendar)) {
            // Almost midnight on the last day of the year; reject invoice to prevent
            // cross year invoice!
            Log.warn(logTag, "Almost midnight! Prevent invoice!");
            CrashReporter.reportMessage("checkNewYear");
            return false;
        }
        return true;
    }

    /**
     * Checks if the invoice has no partner, the partner has an OIB or the current user may
     * settle invoices of partners without OIB.
     * @return  {@code true} if the invoice can be finished
     */
    private boolean canSettleInvoice() {
        // Used by menu items 6 and 14. A missing partner id, or a partner that has an OIB, allows
        // settling. A partner without an OIB allows it only when the current user's isGdpr flag is
        // set.
        Long partnerId = invoice.partnerId;
        if (partnerId == null) {
            // There is no known partner associated, proceed with settlement
            return true;
        }
        Partner partner = Partner.findByPartnerId(partnerId);
        if(partner.hasNoOib()) {
            UserEntity user = SessionManager.getCurrentUser();
            return user.isGdpr;
        }
        return true;
    }

    /**
     * Dismisses the progress dialog if it is not null
     */
    private void dismissProgressDialog() {
        // dismissAllowingStateLoss also works after the activity's state has been saved, for
        // example when the save task finishes in the background. Clearing the field lets
        // showProgressDialog create a fresh dialog.
        if(progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }

    private void initPaymentControls() {
        // The receipt-number field can be edited only by an admin user and only while the invoice
        // has no invoiceRef. An admin viewing an invoice that already has a number gets the field
        // enabled but not focusable, so it cannot be typed into.
        invoiceNumberField = findViewById(R.id.payment_receipt_number);
        boolean isInvoiceNumberEnabled = SessionManager.getCurrentUser().isAdUser();
        if(isInvoiceNumberEnabled && TextUtils.isEmpty(invoice.invoiceRef)) {
            invoiceNumberField.setFocusable(true);
            invoiceNumberField.setFocusableInTouchMode(true);
            invoiceNumberField.setEnabled(true);
        } else {
            invoiceNumberField.setFocusable(false);
            invoiceNumberField.setFocusableInTouchMode(false);
            invoiceNumberField.setEnabled(isInvoiceNumberEnabled);
        }
        Button button = findViewById(R.id.register_bill_button);
        // The register button runs saveInvoice, which checks again whether the user may change
        // anything.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveInvoice();
            }
        });
    }

    private void openPrintPreview() {
        // The preview opens only in the unlicensed version, and only when the shared ReportBase
        // buffer holds text to show.
        if (!LicenseManager.isLicensedVersion() && ReportBase.buffer.length() > 0) {
            startActivity(new Intent(this, PrintPreviewActivity.class));
        }
    }

    private boolean hasNoScannedDocuments() {
        // True when no exchange package is linked to this invoice. Menu item 25 then creates one
        // before scanning.
        return LinkPackageInvoiceEntity.findByInvoiceId(invoice.rowId).size() == 0;
    }

    /**
     * Compares year and day of year in the device's default calendar, so a date from the same day
     * in another year does not count. A null date gives false.
     */
    private boolean isToday(Date date) {
        if (date == null) {
            return false;
        }
        Calendar today = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
                today.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Load the invoice with the given row id and show it in the bill review activity.
     *
     * @param rowId The rowId of the invoice.
     */
    private void loadInvoice(final long rowId) {
        // The original values are captured only when still null. loadInvoice also runs after
        // recreation, and this check keeps the restored originals instead of replacing them with
        // values the user already edited. Example: the user switched CASH to CARD and rotated the
        // screen; the original stays CASH.
        invoice = Invoice2.findById(rowId);
        if (originalPaymentMethod == null) {
            originalPaymentMethod = getFirstPaymentMethod(invoice);
        }
        if (originalPartnerOib == null) {
            originalPartnerOib = getPartnerOib(invoice);
        }
        // The adapter is rebuilt from the invoice's items on each load, and the remembered checked
        // row is applied again to the new adapter.
        itemAdapter = new CartItemAdapter(this, R.layout
                .invoice_item_linear, invoice.getItems(), false);
        invoiceList.setAdapter(itemAdapter);
        itemAdapter.notifyDataSetChanged();
        setActivatedPosition(activatedPosition);
        if (invoice != null) {
            updateTitle(invoice.invoiceType);
            if (invoice != null && invoice.getReceipt() != null) {
                // VKR invoices show vkrInvoiceNumber; every other type shows the receipt's string
                // form, and the line is left unchanged when there is no receipt.
                if (invoice.invoiceType != InvoiceType.VKR) {
                    if (invoice.getReceipt() != null) {
                        ViewHelper.setTextInActivity(this, R.id.payment_receipt_number,
                                invoice.getReceipt().toString());
                    } else {
                        ViewHelper.setTextInActivity(this, R.id.payment_receipt_number, "null");
                    }
                } else if (invoice.vkrInvoiceNumber != null) {
                    ViewHelper.setTextInActivity(this, R.id.payment_receipt_number, invoice
                            .vkrInvoiceNumber);
                }
            }
            ViewHelper.setTextInActivity(this, R.id.invoice_issue_date,
                    DateFormat.getDateFormat(this).format(invoice
                            .invoiceDate));
            // Net and gross totals are rounded to cents and followed by the configured currency
            // symbol.
            ViewHelper.setTextInActivity(this, R.id.item_price,
                    String.format("%s %s", invoice.totalAmount.
                            roundToCents().toPlainString(), Currency2.getCurrencySymbol()));
            ViewHelper.setTextInActivity(this, R.id.item_with_vat,
                    String.format("%s %s", invoice.totalAmountWithTax.
                            roundToCents().toPlainString(), Currency2.getCurrencySymbol()));
            // Cash receipts hide the storno view.
            if(invoice.invoiceType == InvoiceType.CASH_RECEIPT) {
                ViewHelper.setVisibilityInActivity(this, R.id.storno, View.GONE);
            }
        }
        // After recreation onCreate does not create the detail fragment again, so the existing one
        // is found by tag and given the reloaded invoice.
        InvoiceDetailFragment fragment = (InvoiceDetailFragment)
                getFragmentManager().findFragmentByTag("IncomingInvoiceData");
        if (fragment != null) {
            incomingInvoiceFragment = fragment;
            fragment.setInvoice(invoice);
        }
    }

    /**
     * Helper function to compare two partner OIBs
     *
     * @param originalOib The original partner OIB (before editing the fields)
     * @param currentOib The current OIB
     *
     * @return {@code true} if partner was changed
     */
    private boolean isPartnerOibChanged(String originalOib, String currentOib) {
        // An empty original counts as having no OIB. Examples: null to "" is no change; null to a
        // non-empty OIB is a change; a non-empty OIB to null is a change.
        if(TextUtils.isEmpty(originalOib)) {
            return !TextUtils.isEmpty(currentOib);
        }
        return !originalOib.equals(currentOib);
    }

    /**
     * Helper function to compare two payment methods
     *
     * @param originalMethod The original method (before editing the fields)
     * @param currentMethod The current payment method
     *
     * @return {@code true} if payment method was changed
     */
    private boolean isPaymentMethodChanged(PaymentMethod originalMethod, PaymentMethod currentMethod) {
        // Plain enum identity: null to CASH counts as changed, and null to null does not.
        return originalMethod != currentMethod;
    }

    /**
     * Called when task finishes
     * @param error may be null for success
     */
    private void onSaveFinished(Exception error) {
        // Clearing the task first allows a new save later. On success the activity finishes
        // through finishWithError. BillingException and FiscalException messages are shown as they
        // are; any other error gets a generic message.
        saveTask = null;
        dismissProgressDialog();

        if(error == null) {
            finishWithError();
        } else if(error instanceof BillingException || error instanceof FiscalException) {
            // already localized
            ViewHelper.showShortMessageCopy(error.getLocalizedMessage());
        } else {
            // error message not localized
            ViewHelper.showShortToastById(R.string.message_unknown_error);
        }
    }

    /**
     * Shows a dialog for user to enter the storno note
     */
    private void showTagNoteDialog() {
        // The dialog is tagged "tagNote"; its confirmation reaches onConfirm, which passes the
        // entered note to saveWithNote.
        NoteDialogFragment dialog = NoteDialogFragment.getInstance(
                getString(R.string.tag_service_note), "", true);
        dialog.show(getFragmentManager(), "tagNote");
    }

    /**
     * Send receipt as PDF to the partner's email address or preview as PDF.
     * @param sendMail  {@code true} to send the invoice to the partner's email address,
     * {@code false} to preview as PDF
     */
    private void printPdf(boolean sendMail) {
        // The e-mail address comes from the subject's partner when a subject exists, otherwise
        // from the invoice's partner. emails stays null when neither gives a non-empty address.
        String[] emails = null;
        if(sendMail) {
            MoveSubject subject = invoice.getSubject();
            if(subject != null) {
                Partner partner = Partner.findByPartnerId(subject.partnerId);
                if(partner != null && !TextUtils.isEmpty(partner.email)) {
                    emails = new String[] { partner.email };
                }
            } else if(invoice.partnerId != null) {
                Partner partner = Partner.findByPartnerId(invoice.partnerId);
                if (!TextUtils.isEmpty(partner.email)) {
                    emails = new String[]{partner.email};
                }
            }
        }
        try {
            Printable printer;
            InvoiceType type = invoice.invoiceType;
            // INVOICE and VKR use InvoiceReport, INTERNAL uses InvoiceReceipt, and every other
            // type uses CashReceiptPrinter.
            if (type != InvoiceType.INVOICE && type != InvoiceType.VKR) {
                if (type == InvoiceType.INTERNAL) {
                    printer = new InvoiceReceipt(invoice.rowId);
                } else {
                    printer = new CashReceiptPrinter(invoice.rowId);
                }
            } else {
                printer = new InvoiceReport(invoice.rowId);
            }
            // The report is laid out for A4. The PDF takes the builder's text, header, footer and
            // bar code, and adds the logo only for Kosovo and Montenegro.
            ReportBuilder builder = new ReportBuilder(printer.getFilename(), PrinterModel.A4);
            printer.print(builder);
            PdfWriter pdf = new PdfWriter(printer.getFilename(), builder.getText());
            pdf.setHeader(builder.headerText);
            pdf.setFooter(builder.footerText);
            pdf.setBarCode(builder.getCode());
            if(AppSettings.getCountry() == Country.KOSOVO ||
                    AppSettings.getCountry() == Country.MONTENEGRO) {
                pdf.setLogo();
            }
            pdf.printText();
            if(sendMail) {
                pdf.sendAsEmail(emails, getString(R.string.invoice) + " " + invoice.invoiceRef, null);
            } else {
                pdf.openPdf();
            }
        } catch (BillingException e) {
            // Each failure path calls invoice.finalizePrints before telling the user.
            invoice.finalizePrints();
            Log.debugWithThrowable(logTag, "error printing invoice", e);
            ViewHelper.showShortMessageCopy(getString(R.string.error_opening_file) +
                    " " + e.getLocalizedMessage());
        } catch (RuntimeException e) {
            invoice.finalizePrints();
            Log.debugWithThrowable(logTag, "error printing invoice", e);
            ViewHelper.showShortToastById(R.string.message_error_opening_file);
        } catch (AppException e) {
            invoice.finalizePrints();
            ViewHelper.showShortMessageCopy(e.getMessage());
        }
    }

    /**
     * Shows a storno dialog to propose moving goods or show a default storno dialog
     *
     * @param user  The current user
     */
    private void showPaywiserDialog(final UserEntity user) {
        // For an incoming invoice with the warehouse setting enabled, the stock is checked first.
        // Too little stock refuses the storno when negative stock is blocked; otherwise the
        // confirmation names the stock problem. Without a stock problem, Serbian and Kosovo
        // invoices of type INVOICE get the "tagNi" tag, which leads to showCancelDialog.
        // Everything else gets "cancel_dialog", whose confirmation starts the storno.
        boolean enableWarehouse = AppSettings.isAlwaysEnabled();
        boolean warehouseStorno = false;
        // Check the status of warehouse storno.
        if(enableWarehouse && invoice.invoiceType == InvoiceType.INCOMING_INVOICE) {
            WarehouseService.StockStatus status = WarehouseService.checkIncomingInvoiceStock(invoice);
            if(status == WarehouseService.StockStatus.NOT_ENOUGH_STOCK) {
                warehouseStorno = true;
            }
        }
        if(warehouseStorno && AppSettings.isWarehouseBlockNegative()) {
            ViewHelper.showShortMessage(getString(R.string.message_warehouse_storno_not_allowed));
            return;
        } else if (warehouseStorno) {
            // Show storno dialog with message about stock
            DialogFragment dialog = ConfirmDialogFragment.newInstance(
                    getString(R.string.title_paywiser_data),
                    getString(R.string.message_paywiser_data_and_warehouse,
                            user.getUsername(), user.oib));
            dialog.show(getFragmentManager(), "cancel_dialog");
            return;
        }
        DialogFragment dialog = ConfirmDialogFragment.newInstance(
                getString(R.string.title_paywiser_data),
                getString(R.string.message_paywiser_data, user.getUsername(), user.oib));
        if ((AppSettings.getCountry() == Country.SERBIA ||
                AppSettings.getCountry() == Country.KOSOVO) &&
                invoice.invoiceType == InvoiceType.INVOICE) {
            dialog.show(getFragmentManager(), "tagNi");
        } else {
            dialog.show(getFragmentManager(), "cancel_dialog");
        }
    }

    /**
     * Get OIB for the partner associated with the invoice (if any)
     *
     * @param invoice   The invoice to find the associated partner
     * @return  Partner's OIB or null
     */
    private String getPartnerOib(final Invoice2 invoice) {
        // Returns null for a missing invoice, a missing partner or an empty OIB, so an empty OIB
        // and a missing one compare as equal later.
        if(invoice != null && invoice.partnerId != null) {
            Partner partner = Partner.findByPartnerId(invoice.partnerId);
            if (partner != null && !TextUtils.isEmpty(partner.oib)) {
                return partner.oib;
            }
        }
        return null;
    }

    /**
     * Get the first payment method available on the invoice
     *
     * @return  A payment method or null if none could be found
     */
    private PaymentMethod getFirstPaymentMethod(final Invoice2 invoice) {
        // Only the first payment is looked at; an unknown payment type id gives null.
        if(invoice == null) {
            return null;
        }
        ArrayList<InvoicePayment> payments = invoice.getPayments();
        if(payments != null && !payments.isEmpty()) {
            InvoicePayment payment = payments.get(0);
            PaymentType paymentType = PaymentType.findById(payment.paymentTypeId);
            if(paymentType == null) {
                return null;
            }
            return paymentType.paymentMethod;
        }
        return null;
    }

    /**
     * Saves the edited fields of the invoice and reports the changes to the fiscalization
     * service if needed.
     */
    private void saveInvoice() {
        // Saving needs both the detail fragment and a loaded invoice.
        if(incomingInvoiceFragment == null || invoice == null) {
            return;
        }
        boolean isAdmin = SessionManager.getCurrentUser().isAdUser();
        // isReadOnly returns false for admins and canFiscalize for everyone else. So admins save
        // fields without change detection, and other users get past the next check only when the
        // invoice can be fiscalized.
        boolean allowFieldChanges = isReadOnly();
        if(!isAdmin && !allowFieldChanges) {
            return;
        }
        boolean paymentMethodChanged = false;
        boolean partnerOibChanged = false;
        // Save back fields mapped to invoice
        PaymentMethod oldPaymentMethod = originalPaymentMethod;
        String oldPartnerOib = originalPartnerOib;
        // The fragment writes its fields into the invoice; false aborts before anything is
        // persisted here.
        if(!incomingInvoiceFragment.saveFields(allowFieldChanges, allowFieldChanges)) {
            // Fields could not be saved, abort data handling
            return;
        }
        // Read after saveFields so that they reflect the edited values.
        PaymentMethod currentPaymentMethod = getFirstPaymentMethod(invoice);
        String currentPartnerOib = getPartnerOib(invoice);
        if(allowFieldChanges) {
            paymentMethodChanged = isPaymentMethodChanged(oldPaymentMethod, currentPaymentMethod);
            partnerOibChanged = isPartnerOibChanged(oldPartnerOib, currentPartnerOib);
        }
        if (isAdmin) {
            String count =  invoiceNumberField.getText().toString();
            Long counterVal = null;

            Country country = AppSettings.getCountry();
            // Outside Slovenia the counter is the number before the first "/", so "42/1/1" gives
            // 42. A value without "/" or with a non-numeric prefix shows an error and the save
            // stops here.
            if (country == Country.MONTENEGRO){
                try {
                    counterVal = Long.parseLong(count.substring(0, count.indexOf("/")));
                } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                    ViewHelper.showShortToastById(R.string.message_unknown_error);
                    return;
                }
            } else if (country == Country.SLOVENIA) {
                // In Slovenia the counter is the digits after the last "-", so "A-17" gives 17; a
                // value without "-" is parsed as a whole.
                counterVal = Long.parseLong(count.substring(count.lastIndexOf("-") + 1));
            } else {
                try {
                    counterVal = Long.parseLong(count.substring(0, count.indexOf("/")));
                } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                    ViewHelper.showShortToastById(R.string.message_unknown_error);
                    return;
                }
            }

            // typeKey picks the counter series for this invoice. setCounter moves that series for
            // the business year to the typed number. A BillingException is only printed, and the
            // invoice is still saved with the new number.
            String type = InvoiceNumber.typeKey(invoice);

            invoice.invoiceRef = count;
            invoice.invoiceNum = counterVal;

            try {
                InvoiceNumber.setCounter(AppSettings.getBusinessYear(), counterVal, type);
            } catch (BillingException e) {
                e.printStackTrace();
            }
        }
        // Detaches the detail fragment found by tag before the invoice is saved and the activity
        // finishes or waits for the save task.
        Fragment incomingInvoiceFragment = getFragmentManager()
                .findFragmentByTag("IncomingInvoiceData");
        if(incomingInvoiceFragment != null) {
            getFragmentManager().beginTransaction()
                    .detach(incomingInvoiceFragment)
                    .commit();
        }
        // Persists both the fragment's fields and any number the admin typed.
        invoice.save();
        // Reporting happens only when fields could be changed and needsPaywiserConfirmation
        // agrees; otherwise the activity finishes at once.
        if(allowFieldChanges && needsPaywiserConfirmation(paymentMethodChanged, partnerOibChanged)) {
            startSaveTask(oldPaymentMethod, currentPaymentMethod,
                    oldPartnerOib, currentPartnerOib,
                    paymentMethodChanged, partnerOibChanged);
        } else {
            // reporting invoice is not needed - quit activity
            finishWithError();
        }
    }

    /**
     * Marks the list item at the given position as checked and remembers the position
     *
     * @param position  Item position
     */
    private void setActivatedPosition(int position) {
        // INVALID_POSITION clears the previously checked row. A position outside the current list
        // is not checked but is still remembered, so a later loadInvoice can apply it.
        if (position == ListView.INVALID_POSITION) {
            if(activatedPosition != ListView.INVALID_POSITION) {
                ViewHelper.setItemCheckedSafely(invoiceList, activatedPosition, false);
            }
        } else {
            if(invoiceList != null && invoiceList.getCount() > position) {
                ViewHelper.setItemCheckedSafely(invoiceList, position, true);
            }
        }
        activatedPosition = position;
    }

    /**
     * Update the invoice title according to the invoice type
     * @param invoiceType   The type of the invoice
     */
    private void updateTitle(InvoiceType invoiceType) {
        // A null type and INCOMING_INVOICE share one title, as do ISSUE_SLIP and INTERNAL. Types
        // not listed leave the title unchanged.
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (invoiceType == null) {
            setActionBarTitleRes(R.string.title_activity_spent_invoice, actionBar);
        } else {
            switch (invoiceType) {
                case INVOICE:
                    setActionBarTitleRes(R.string.title_activity_invoice, actionBar);
                    break;
                case INCOMING_INVOICE:
                    setActionBarTitleRes(R.string.title_activity_spent_invoice, actionBar);
                    break;
                case INCOMING_RETURN:
                    setActionBarTitleRes(R.string.incoming_complaint, actionBar);
                    break;
                case ISSUE_SLIP:
                    setActionBarTitleRes(R.string.issue_slip, actionBar);
                    break;
                case CASH_RECEIPT:
                    setActionBarTitleRes(R.string.cash_receipt, actionBar);
                    break;
                case VKR:
                    setActionBarTitleRes(R.string.vkr, actionBar);
                    break;
                case INTERNAL:
                    setActionBarTitleRes(R.string.issue_slip, actionBar);
                    break;
            }
        }
    }

    /**
     * Checks if a changed customer or payment method requires the invoice to be reported again
     * to the fiscalization service
     *
     * @param paymentMethodChanged  If payment method was changed
     * @param partnerOibChanged If partner's OIB was changed
     * @return {@code true} to report the invoice, {@code false} otherwise
     */
    private boolean needsPaywiserConfirmation(boolean paymentMethodChanged,
                                              boolean partnerOibChanged) {
        // All of these must hold: something changed, the invoice is of type INVOICE, the country
        // is Croatia, and the invoice already has a JIR code. Example: changing CASH to CARD on
        // such an invoice starts SaveInvoiceTask; the same change on an invoice with no JIR code
        // just finishes.
        return (paymentMethodChanged || partnerOibChanged) && invoice != null &&
                invoice.invoiceType == InvoiceType.INVOICE &&
                AppSettings.getCountry() == Country.CROATIA &&
                !TextUtils.isEmpty(invoice.jirCode);
    }

    /**
     * Shows a short message and finishes the activity
     */
    private void finishWithError() {
        // Used on every path that leaves after saving, including the successful ones; it shows the
        // change_canceled text and then finishes.
        Toast.makeText(this, getString(R.string.change_canceled), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Shows an indeterminate progress dialog to the user
     */
    private void showProgressDialog() {
        // Any earlier dialog is dismissed first. An IllegalStateException from show, for example
        // after the state was saved, is swallowed so saving continues without a dialog.
        dismissProgressDialog();
        try {
            progressDialog = ProgressDialogFragment.newInstance(getString(R.string.change_in_progress), null, false);
            progressDialog.setCancelable(false);
            progressDialog.show(getFragmentManager(), "change_progress_dialog");
        } catch (IllegalStateException e) {
            // hm, can't show dialog
        }
    }

    /**
     * Opens the given invoice in the bill review activity
     *
     * @param context   A context used to start the activity
     * @param invoiceId The invoice row id
     * @return  {@code false} if the invoice could not be found and {@code true} otherwise
     */
    public static boolean start2(Context context, long invoiceId) {
        // The invoice must exist before the activity is launched. The id travels as the
        // "OpenInvoiceId" extra that onCreate reads, and FLAG_ACTIVITY_REORDER_TO_FRONT brings an
        // existing instance forward instead of stacking another.
        Invoice2 invoice = Invoice2.findById(invoiceId);
        if(invoice == null) {
            return false;
        }
        Intent intent = new Intent(context.getApplicationContext(),BillReviewActivity.class);
        intent.putExtra("OpenInvoiceId", invoiceId);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
        return true;
    }

    private void startSaveTask(final PaymentMethod oldPaymentMethod,
                               final PaymentMethod currentPaymentMethod,
                               final String oldPartnerOib,
                               final String currentPartnerOib,
                               final boolean paymentMethodChanged,
                               final boolean partnerOibChanged) {

        // do not concurrently run the save task
        if(saveTask != null) {
            return;
        }
        showProgressDialog();
        saveTask = new SaveInvoiceTask(this, invoice,
                oldPaymentMethod, currentPaymentMethod,
                oldPartnerOib, currentPartnerOib,
                paymentMethodChanged, partnerOibChanged);
        // THREAD_POOL_EXECUTOR lets the task run without queuing behind other AsyncTasks on the
        // default serial executor.
        saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void refreshInvoiceState() {
        // The menu is rebuilt because its items depend on the paid, canceled and warehouseUpdated
        // flags, and the fragment is given the possibly updated invoice.
        invalidateOptionsMenu();
        InvoiceDetailFragment fragment = (InvoiceDetailFragment)
                getFragmentManager().findFragmentByTag("IncomingInvoiceData");
        if (fragment != null) {
            fragment.setInvoice(invoice);
        }
    }

    @Override
    public void onCancelled(DialogFragment dialogFragment) {
    }

    @Override
    public void onOtherChosen(DialogFragment dialogFragment) {
        // The other button of the share dialog ("take") opens the PDF locally; the positive button
        // sends it by e-mail through onConfirm.
        if(dialogFragment.getTag().equals("pdf_dialog")) {
            printPdf(false);
        }
    }

    /**
     * For invoices of type INVOICE the journal year and the invoice date are checked, and both
     * failures show the same message. Other types start the storno straight away.
     * getProgressDialog(true) then shows the dialog, titled by the running operation.
     */
    public void saveWithNote(String note) {
        // Prevent invoice processing when journal year is different from system year
        if (invoice.invoiceType == InvoiceType.INVOICE && !isJournalYearValid()) {
            showMessageDialog(getString(R.string.title_information), getString(R.string
                            .message_invalid_current_year),
                    licenceWarningTag);
        } else if (invoice.invoiceType == InvoiceType.INVOICE && !isInvoiceValid(invoice)) {
            showMessageDialog(getString(R.string.title_information), getString(R.string
                            .message_invalid_current_year),
                    licenceWarningTag);
        } else {
            paymentBinder.getService().startStorno(invoice, note);
            getProgressDialog(true);
        }
    }

    @Override
    public Invoice2 getInvoice() {
        return invoice;
    }

    /**
     * Reuses the dialog found by tag so that callbacks after recreation update the same dialog.
     * With create set, a missing dialog is made with a title that depends on the service's current
     * operation: storno, fiscalization, or the invoice title by default.
     */
    public ProgressDialogFragment getProgressDialog(boolean create) {

        ProgressDialogFragment dialog = (ProgressDialogFragment)
                getFragmentManager().findFragmentByTag("progress_dialog");
        if(dialog == null && create) {

            String title = getString(R.string.title_activity_invoice);

            if (PaymentService.getCurrentOperation() == PaymentService.OperationType.STORNO) {

                title = getString(R.string.storno);

            } else if (PaymentService.getCurrentOperation()
                    == PaymentService.OperationType.FISCALIZATION) {

                title = getString(R.string.change_in_progress);

            }

            dialog = ProgressDialogFragment.newInstance(title, null, false);
            dialog.show(getFragmentManager(), "progress_dialog");
        }

        return dialog;
    }

    @Override
    public void onProgress(String message) {
        // Show the progress message provided
        ProgressDialogFragment dialog = getProgressDialog(true);
        // The fragment's inner dialog may not exist yet right after show, so the message is set
        // only when it does.
        if(dialog != null && dialog.getProgressDialog() != null) {
            dialog.getProgressDialog().setMessage(message);
        }
    }

    @Override
    public void onConfirm(DialogFragment dialog) {

        // Routes every confirmation by fragment tag; tags not handled here end in the detail
        // fragment.
        if(dialog.getTag().equals("cancel_dialog")) {

            if (!AppSettings.isStornoNote()) {
                saveWithNote(null);
            } else {
                showTagNoteDialog();
            }

        } else if (dialog.getTag().equals("pdf_dialog")) {
            printPdf(true);
        } else {
            // Marking an invoice of type INVOICE as paid goes through the service's payment retry.
            // Other types are marked paid locally after their order links are removed, then saved
            // and refreshed.
            if(dialog.getTag().equals("tag_payment")) {
                if(invoice != null && !invoice.paid) {
                    // Propagate invoice payment status changes
                    if(invoice.invoiceType == InvoiceType.INVOICE) {
                        paymentBinder.getService().startPaymentRetry(new StornoResult(invoice, false));
                        return;
                    }
                    finalizeLinkedDocuments(invoice);
                    invoice.paid = true;
                    invoice.save();
                    refreshInvoiceState();
                    return;
                }
            }
            // A "tag_payment" confirmation for an invoice that is already paid falls through to
            // these checks and ends in the fragment's onConfirm.
            if("tagNote".equals(dialog.getTag())) {
                saveWithNote(((NoteDialogFragment)dialog).getNote());
            } else if("tagNi".equals(dialog.getTag())) {
                showCancelDialog();
            } else if("paywiser_dialog".equals(dialog.getTag())) {
                UserEntity user = SessionManager.getCurrentUser();
                if(user != null) {
                    showPaywiserDialog(user);
                } else {
                    ViewHelper.showShortToastById(R.string.operation_canceled);
                }
            } else {
                // Pass the remaining dialogs to the invoice detail fragment
                InvoiceDetailFragment fragment =
                        (InvoiceDetailFragment)getFragmentManager().findFragmentByTag("IncomingInvoiceData");
                // The detail fragment is looked up by tag for each of these dialogs, since the
                // field may be stale after recreation.
                fragment.onConfirm(dialog);
            }
        }
    }

    /**
     * Checks if an invoice could be fiscalized
     */
    public boolean canFiscalize() {
        // Only Croatian invoices of type INVOICE that are not canceled, are dated today and have
        // at least one payment qualify. With a partner or subject, every payment must be CASH or
        // CARD; without one, ACCOUNT is also allowed. Example: a partner invoice paid by ACCOUNT
        // gives false, and the same invoice without a partner gives true. An unknown payment type
        // or an empty payment list gives false.
        if(invoice == null) {
            return false;
        }
        if(invoice.invoiceType == InvoiceType.INVOICE && !invoice.canceled) {
            // Fiscalize only in Croatia
            if(AppSettings.getCountry() != Country.CROATIA) {
                return false;
            }
            // Only today invoices are fiscalized
            if(!isToday(invoice.invoiceDate)) {
                return false;
            }
            // Check payment methods that can be fiscalized
            boolean toPartner = invoice.partnerId != null || invoice.getSubject() != null;
            ArrayList<InvoicePayment> payments = invoice.getPayments();
            if (payments != null && !payments.isEmpty()) {
                // There is at least one payment, check all check their payment methods
                for(InvoicePayment payment : payments) {
                    PaymentType type = PaymentType.findById(payment.paymentTypeId);
                    if(type == null) {
                        return false;
                    }

                    if(toPartner) {
                        // Allow card and cash payment methods when reporting invoice to partner
                        if(type.paymentMethod != PaymentMethod.CASH &&
                                type.paymentMethod != PaymentMethod.CARD) {
                            return false;
                        }
                    } else {
                        // Allow transaction to be fiscalized
                        if (type.paymentMethod != PaymentMethod.CASH &&
                                type.paymentMethod != PaymentMethod.CARD &&
                                type.paymentMethod != PaymentMethod.ACCOUNT) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isInvoiceOpen() {
        // Decides in onCreate whether the register button and payment controls appear: admins
        // always, other users only when canFiscalize holds.
        UserEntity user = SessionManager.getCurrentUser();
        if (user.isAdUser()) {
            // Admins can edit all documents
            return true;
        }
        // Currently only fiscalizable documents can be edited by the operator(s)
        return canFiscalize();
    }

    @Override
    public boolean isReadOnly() {
        // Admins get false. For other users this returns canFiscalize, the same value as
        // isInvoiceOpen, and saveInvoice uses it as its allowFieldChanges flag.
        UserEntity user = SessionManager.getCurrentUser();
        if (user.isAdUser()) {
            // Admins can edit all documents
            return false;
        }
        // Currently only fiscalizable documents can be edited by the operator(s)
        return canFiscalize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storno);

        // Starting the service, rather than only binding it, keeps it alive when onPause unbinds,
        // so a running storno continues. onPause stops it only when the activity is finishing and
        // no operation is running.
        startService(new Intent(this, PaymentService.class));

        long invoiceId;
        // First launch adds the detail fragment and reads the id from the intent. Recreation
        // restores the checked row, the id and the original values; an unparsable method name
        // becomes null, which loadInvoice then fills in again.
        if(savedInstanceState == null) {
            incomingInvoiceFragment = new InvoiceDetailFragment();
            getFragmentManager().beginTransaction()
                    .add(R.id.invoice_detail_container, incomingInvoiceFragment,
                            "IncomingInvoiceData")
                    .commit();
            Bundle extras = getIntent().getExtras();
            invoiceId = extras.getLong("OpenInvoiceId");
        } else {
            if (savedInstanceState.containsKey("activated_position")) {
                setActivatedPosition(savedInstanceState.getInt("activated_position"));
            }
            invoiceId = savedInstanceState.getLong("invoiceId");
            String methodStr = savedInstanceState.getString("original_payment_method");
            if(!TextUtils.isEmpty(methodStr)) {
                try {
                    originalPaymentMethod = PaymentMethod.valueOf(methodStr);
                } catch (IllegalArgumentException e) {
                    originalPaymentMethod = null;
                }
            }
            originalPartnerOib = savedInstanceState.getString("original_partner_oib");
        }

        // The list must be found before loadInvoice, which sets its adapter.
        invoiceList = findViewById(R.id.item_list);
        loadInvoice(invoiceId);
        // The register button is hidden with INVISIBLE rather than GONE, so it still takes up its
        // space in the layout.
        if (isInvoiceOpen()) {
            ViewHelper.setVisibilityInActivity(this, R.id.register_bill_button, View.VISIBLE);
            initPaymentControls();
        } else {
            ViewHelper.setVisibilityInActivity(this, R.id.register_bill_button, View.INVISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids are what onOptionsItemSelected switches on; the fourth argument orders the
        // items. Item 5 (online registration) appears for INVOICE and VKR only when the license
        // fits the country and Fiskal marks the invoice for fiscalizing.
        if (invoice != null && (invoice.invoiceType == InvoiceType.INVOICE ||
                invoice.invoiceType == InvoiceType.VKR)) {
            if(AppSettings.isLicenseValidForCountry() &&
                    Fiskal.checkIfInvoiceForFiskalizing(invoice)) {
                MenuItem item = menu.add(0, 5, 5, R.string.register_online);
                item.setIcon(R.drawable.ic_upload);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem
                        .SHOW_AS_ACTION_WITH_TEXT);
            }
        }
        // Menu item for updating the warehouse with the invoice
        if (AppSettings.isAlwaysEnabled() && invoice != null && (invoice.invoiceType ==
                InvoiceType.INVOICE || invoice.invoiceType == InvoiceType.VKR)) {
            // The warehouse item needs the warehouse setting, a ZKI code and a warehouse not yet
            // updated from this invoice.
            if(invoice != null && invoice.zkiCode != null &&
                    !invoice.warehouseUpdated) {
                MenuItem item = menu.add(0, 9, 6, R.string.register_warehouse);
                item.setIcon(R.drawable.ic_warehouse);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem
                        .SHOW_AS_ACTION_WITH_TEXT);
            }
        }

        // Storno is offered for any invoice that is not canceled, except in the Kosovo non-B2B
        // mode.
        if (invoice != null && !invoice.canceled && !AppSettings.isKosovoNonB2b()) {
            MenuItem item = menu.add(0, 7, 1, R.string.menu_cancel_new_invoice_item);
            item.setIcon(R.drawable.ic_storno);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem
                    .SHOW_AS_ACTION_WITH_TEXT);
        }

        // Marking payment is offered for unpaid invoices of every type but cash receipts.
        if(invoice != null && !invoice.paid && invoice.invoiceType != InvoiceType.CASH_RECEIPT) {
            MenuItem item = menu.add(0, 12, 4, R.string.mark_payment);
            item.setIcon(R.drawable.ic_payment);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem
                    .SHOW_AS_ACTION_WITH_TEXT);
        }

        // Item 6 (slip) appears for INVOICE and VKR unless in the Kosovo non-B2B mode, and always
        // for INTERNAL and CASH_RECEIPT.
        if (invoice != null && (invoice.invoiceType == InvoiceType.INVOICE || invoice
                .invoiceType ==InvoiceType.VKR) && !AppSettings.isKosovoNonB2b()) {
            MenuItem item = menu.add(0, 6, 2, R.string.generate_slip);
            item.setIcon(R.drawable.ic_slip);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem
                    .SHOW_AS_ACTION_WITH_TEXT);
        } else if((invoice != null && invoice.invoiceType == InvoiceType.INTERNAL)
                || (invoice != null && invoice.invoiceType == InvoiceType.CASH_RECEIPT)){
            MenuItem item = menu.add(0, 6, 2, R.string.generate_slip);
            item.setIcon(R.drawable.ic_slip);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem
                    .SHOW_AS_ACTION_WITH_TEXT);
        }

        if (invoice != null && (invoice.invoiceType == InvoiceType.INVOICE ||
                invoice.invoiceType == InvoiceType.INTERNAL ||
                invoice.invoiceType == InvoiceType.CASH_RECEIPT ||
                invoice.invoiceType == InvoiceType.VKR)) {
            // Item 14 opens a preview, or the share dialog when licensed.
            MenuItem item = menu.add(0, 14, 3, R.string.print_slip);
            item.setIcon(R.drawable.ic_print);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if(invoice != null && invoice.invoiceType == InvoiceType.INVOICE) {
            // Item 1 copies the invoice into the cash register.
            MenuItem item = menu.add(0, 1, 7, R.string.menu_ransfer_item);
            item.setIcon(R.drawable.ic_share);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if(invoice != null && invoice.invoiceType == InvoiceType.INCOMING_INVOICE) {
            // Item 25 scans documents for incoming invoices.
            MenuItem item = menu.add(0, 25, 1, R.string.scan_menu);
            item.setIcon(R.drawable.ic_scan);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
                    MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        return true;
    }

    /**
     * SneakyThrows lets checked exceptions from the calls below leave the method without a throws
     * clause.
     */
    @Override
    @SneakyThrows
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Invoices with a negative gross total cannot be copied; the others are copied by
            // JournalManager and opened in the cash register.
            case 1:
                // Open a copy of the invoice in the cash register
                if(invoice.totalAmountWithTax.lessThan(Money.ZERO)) {
                    ViewHelper.showShortToast(R.string.message_invoice_storno_tag);
                } else {
                    try {
                        CashRegisterActivity.startWithInvoice(this, JournalManager.copyInvoice(invoice).rowId);
                    } catch (BillingException e) {
                        ViewHelper.showShortMessageCopy(e.getLocalizedMessage());
                    }
                }
                return true;
            // Picks the report the same way printPdf does, except that Serbian INVOICE and VKR use
            // InvoiceDocument. Unlicensed versions preview; licensed versions export on a
            // background thread.
            case 6:  // Report preview or print
                try {
                    if(!canSettleInvoice()) {
                        ViewHelper.showShortToastById(R.string.message_cannot_settle_invoice);
                        return true;
                    }
                    Printable report;
                    InvoiceType type = invoice.invoiceType;
                    if (type != InvoiceType.INVOICE && type != InvoiceType.VKR) {
                        if (type == InvoiceType.INTERNAL) {
                            report = new InvoiceReceipt(invoice.rowId);
                        } else {
                            report = new CashReceiptPrinter(invoice.rowId);
                        }
                    } else if (AppSettings.getCountry() == Country.SERBIA) {
                        report = new InvoiceDocument(invoice.rowId, true);
                    } else {
                        report = new InvoiceReport(invoice.rowId);
                    }
                    ReportBuilder builder = new ReportBuilder(report.getFilename());
                    report.print(builder);
                    if(!LicenseManager.isLicensedVersion()) {
                        report.preview(builder);
                        Intent intent = new Intent(this, PrintPreviewActivity.class);
                        startActivity(intent);
                    } else {
                        if(!printing) {
                            // The flag stops a second export while one runs; the one-second sleep
                            // before clearing it keeps quick repeated taps from starting another
                            // export right away.
                            printing = true;
                            final Printable printableCopy = report;
                            final ReportBuilder builderCopy = builder;
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        // Export runs off the UI thread. On failure the prints are
                                        // finalized and the message is posted back to the UI
                                        // thread, since views can only be used there.
                                        printableCopy.export(builderCopy);
                                    } catch (AppException e) {
                                        invoice.finalizePrints();
                                        Log.debugWithThrowable(logTag, "Error printing invoice", e);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ViewHelper.showShortMessageCopy(e.getLocalizedMessage());
                                            }
                                        });
                                    }
                                    SystemClock.sleep(1000);
                                    printing = false;
                                }
                            };
                            (new Thread(runnable)).start();
                        }
                        // Licensed Serbian printing also starts fiscalization through the service,
                        // whether or not an export thread was started.
                        if(AppSettings.getCountry() == Country.SERBIA) {
                            paymentBinder.getService().startFiscalization(new StornoResult
                                    (invoice, false, true));
                        }
                    }
                } catch (BillingException e) {
                    Log.debugWithThrowable(logTag, "Error preparing report", e);
                    ViewHelper.showShortMessageCopy(getString(R.string.error_opening_file) + " " +
                            e.getLocalizedMessage());
                } catch (RuntimeException e) {
                    Log.debugWithThrowable(logTag, "Error printing report", e);
                    ViewHelper.showShortToastById(R.string.message_error_opening_file);
                }
                return true;
            // In Slovenia, an invoice paid with the configured payment type that has a payment
            // number first asks for confirmation ("paywiser_dialog"), and onConfirm then calls
            // showPaywiserDialog. A Montenegro fiscal lock refuses the storno; other cases go
            // straight to showPaywiserDialog.
            case 7:  // Storno
                if(invoice != null && !invoice.canceled) {
                    InvoicePayment paywiser = invoice.findPaymentByTypeUid(
                            AppSettings.getPayWiserPaymentType());
                    if(AppSettings.getCountry() == Country.SLOVENIA &&
                            paywiser != null && paywiser.paymentNumber != null) {
                        DialogFragment dialog = ConfirmDialogFragment.newInstance(
                                getString(R.string.title_confirm_paywiser),
                                getString(R.string.message_confirm_paywiser));
                        dialog.show(getFragmentManager(), "paywiser_dialog");
                    } else if(isMontenegroFiscalLocked()) {
                        ViewHelper.showLongToast(R.string.fiscal_locked);
                        return true;
                    } else {
                        // The rest of countries show the storno dialog
                        UserEntity user = SessionManager.getCurrentUser();
                        if(user != null) {
                            showPaywiserDialog(user);
                        } else {
                            ViewHelper.showShortToastById(R.string.operation_canceled);
                        }
                    }
                } else {
                    ViewHelper.showShortToastById(R.string.message_invoice_already_canceled);
                }
                return true;
            // Both branches use the "tag_payment" tag and differ only in the text; an already paid
            // invoice just refreshes the menu and fragment.
            case 12:  // Report payment
                // Show an invoice payment dialog
                if(invoice != null && !invoice.paid) {
                    DialogFragment dialog;
                    if(invoice.invoiceType == InvoiceType.INVOICE) {
                        dialog = ConfirmDialogFragment.newInstance(getString(R.string.title_activity_invoice),
                                getString(R.string.cash_journal_collect_receipt));
                        dialog.show(getFragmentManager(), "tag_payment");
                    } else {
                        dialog = ConfirmDialogFragment.newInstance(getString(R.string.title_activity_invoice),
                                getString(R.string.cash_in_text));
                        dialog.show(getFragmentManager(), "tag_payment");
                    }
                } else {
                    // Already paid, refresh the menu and the detail fragment
                    refreshInvoiceState();
                }
                return true;
            // Unlicensed versions preview an A4 report, InvoiceDocument in Serbia and
            // InvoiceReport elsewhere. Licensed versions ask whether to e-mail the PDF to the
            // partner, found as in printPdf, or to open it; the answer arrives in onConfirm or
            // onOtherChosen.
            case 14:  // Preview the invoice or share it as PDF
                try {
                    if(!canSettleInvoice()) {
                        ViewHelper.showShortToastById(R.string.message_cannot_settle_invoice);
                        return true;
                    }
                    if (!LicenseManager.isLicensedVersion() &&
                            AppSettings.getCountry() == Country.SERBIA) {
                        InvoiceDocument report = new InvoiceDocument(invoice.rowId, true);
                        ReportBuilder builder = new ReportBuilder(report.getFilename(), PrinterModel.A4);
                        report.print(builder);
                        report.preview(builder);
                        Intent intent = new Intent(this, PrintPreviewActivity.class);
                        startActivity(intent);
                    } else if (!LicenseManager.isLicensedVersion()) {
                        InvoiceReport report = new InvoiceReport(invoice.rowId);
                        ReportBuilder builder = new ReportBuilder(report.getFilename(), PrinterModel.A4);
                        report.print(builder);
                        report.preview(builder);
                        Intent intent = new Intent(this, PrintPreviewActivity.class);
                        startActivity(intent);
                    } else {
                        MoveSubject subject = invoice.getSubject();
                        String email = null;
                        if(subject != null) {
                            Partner partner = Partner.findByPartnerId(subject.partnerId);
                            if(partner != null && !TextUtils.isEmpty(partner.email)) {
                                email = partner.email;
                            }
                        } else if(invoice.partnerId != null) {
                            Partner partner = Partner.findByPartnerId(invoice.partnerId);
                            if(!TextUtils.isEmpty(partner.email)) {
                                email = partner.email;
                            }
                        }
                        ConfirmDialogFragment.newInstance(getString(R.string.share),
                                email == null ? getString(R.string.question_share_email)
                                        : getString(R.string.question_share) + " " + email + "?")
                                .setPositiveText(getString(R.string.email))
                                .setNegativeText(getString(R.string.take))
                                .show(getFragmentManager(), "pdf_dialog");
                    }
                } catch (BillingException e) {
                    Log.debugWithThrowable(logTag, "error printing invoice", e);
                    ViewHelper.showShortMessageCopy(getString(R.string.error_opening_file) +
                            " " + e.getLocalizedMessage());
                } catch (RuntimeException exc) {
                    Log.debugWithThrowable(logTag, "error printing invoice", exc);
                    ViewHelper.showShortToastById(R.string.message_error_opening_file);
                }
                return true;
            // Retries fiscalization through the service when it is bound; otherwise tells the user
            // it is not available.
            case 5:
                if (paymentBinder != null && paymentBinder.getService() != null) {
                    paymentBinder.getService().startFiscalizationRetry(new StornoResult(invoice,
                            false));
                } else {
                    ViewHelper.showShortToastById(R.string.service_not_available);
                }
                return true;
            // The warehouse update runs in a database transaction. It is marked successful only if
            // the update returns normally, and endTransaction2 in finally always closes it.
            case 9:
                // Update the warehouse with the invoice
                if(invoice != null && !invoice.warehouseUpdated) {
                    DbSession.beginTransaction2();
                    try {
                        WarehouseService.updateWarehouseByOutputInvoice(invoice.rowId);
                        DbSession.markTransactionSuccessful();
                        ViewHelper.showShortToast(R.string.message_invoice_merged_with_warehouse);
                    } catch (BillingException ex) {
                        CrashReporter.reportException(ex);
                        ViewHelper.showShortMessageCopy(ex.getMessage());
                    } catch (RuntimeException ex) {
                        CrashReporter.reportException(ex);
                        ViewHelper.showLongToast(R.string.error_updating_warehouse);
                    } finally {
                        DbSession.endTransaction2();
                    }
                }
                return true;
            // Reuses the invoice's existing exchange package, or creates one and links it to the
            // invoice first, then opens the scan screen for it.
            case 25:
                // Scan document for invoice
                boolean isNewPackage = hasNoScannedDocuments();
                Entity exchangePackage;
                if (isNewPackage) {
                    exchangePackage = ExchangePackage.createFrom(invoice);
                    LinkPackageInvoiceEntity.create(exchangePackage.rowId, invoice.rowId);
                } else {
                    exchangePackage = ExchangePackage.findByInvoiceId(invoice.rowId);
                }
                DocumentScanDetailActivity.launch(this, isNewPackage, exchangePackage.rowId);
                // Unlike the other cases this breaks out of the switch, so the result comes from
                // the superclass.
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The listener is removed before unbinding so no callbacks reach a paused activity;
        // results that arrive meanwhile are not replayed here.
        super.onPause();
        resumed2 = false;

        if(paymentBinder != null) {
            paymentBinder.removeListener(this);
        }
        if(serviceBound) {
            unbindService(paymentConnection);
            serviceBound = false;
        }
        // The service is stopped only when the activity is finishing and no operation is running,
        // so an ongoing storno or fiscalization survives leaving the screen.
        if(isFinishing() && !PaymentService.running) {
            stopService(new Intent(this, PaymentService.class));
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Binds on each resume to match the unbind in onPause. A running operation brings back the
        // progress dialog; otherwise a leftover dialog from an earlier operation is dismissed.
        resumed2 = true;
        bindService(new Intent(this, PaymentService.class), paymentConnection, Context.BIND_IMPORTANT);
        serviceBound = true;
        if(PaymentService.running) {
            getProgressDialog(true);
        } else {
            DialogFragment dialog = getProgressDialog(false);
            if(dialog != null) {
                dialog.dismiss();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Falls back to the intent's id when no invoice is loaded; an id of 0 is treated as absent
        // and is not stored.
        if (invoice != null && invoice.rowId != null) {
            outState.putLong("invoiceId", invoice.rowId);
        } else if (getIntent().getExtras().getLong("OpenInvoiceId") != 0) {
            outState.putLong("invoiceId", getIntent().getExtras().getLong("OpenInvoiceId"));
        }

        if (activatedPosition != ListView.INVALID_POSITION) {
            outState.putInt("activated_position", activatedPosition);
        }

        outState.putInt("invoice_count", invoiceCount);
        // The original method is stored by enum name, which onCreate turns back with valueOf.
        if(originalPaymentMethod != null) {
            outState.putString("original_payment_method", originalPaymentMethod.name());
        }
        if(!TextUtils.isEmpty(originalPartnerOib)) {
            outState.putString("original_partner_oib", originalPartnerOib);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Shows a plain message dialog under the given tag.
     */
    public void showMessageDialog(String title, String message, String tag) {

        MessageDialogFragment.
                newInstance(title, message).show(getFragmentManager(), tag);
    }

    @Override
    public void onFinished(StornoResult info) {
        // Every finished operation starts a sync in both directions before the result is handled.
        SyncDataService.startSync(this, TransferDirection.BOTH);

        // If activity is not active, dismissing of dialog problem occurs so check must be done.
        DialogFragment dialog = getProgressDialog(false);
        if(dialog != null) {
            dialog.dismiss();
        }

        // If pay error occurs
        if(info.error != null) {
            info.error.printStackTrace();
            if (resumed2) {

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(getString(R.string.storno_canceled));
                alert.setMessage(info.error.getMessage());
                alert.setIcon(android.R.drawable.ic_dialog_alert);
                alert.setPositiveButton(R.string.ok, null);
                AlertDialog dialog2 = alert.create();
                dialog2.show();
                Button button = dialog2.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setTextColor(Color.BLACK);
            }
        } else if(info.paymentInfo == null && info.fiscalError == null && info.rollback == null) {
            // if everything is ok show the receipt
            openPrintPreview();
        } else {
            // If fiscalization or pay error occur
            invoice = info.invoice;
            ArrayList<String> messages = new ArrayList<>();
            if(info.paymentInfo != null) {
                info.paymentInfo.printStackTrace();
                messages.add(getString(R.string.payment_error) + info.paymentInfo.getMessage());
            }
            if(info.fiscalError != null) {
                info.fiscalError.printStackTrace();
                messages.add(info.fiscalError.getMessage());
            }
            if(info.rollback != null) {
                info.rollback.printStackTrace();
                messages.add(info.rollback.getMessage());
            }
            CharSequence[] dialogMessages = new CharSequence[messages.size()];
            // toArray fills the array sized to the list, so the dialog gets exactly one row per
            // message.
            dialogMessages = messages.toArray(dialogMessages);

            if (resumed2) {

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(getString(R.string.storno_completed));
                alert.setItems(dialogMessages, null);

                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openPrintPreview();
                    }
                });
                alert.setCancelable(false);
                AlertDialog dialog2 = alert.create();
                dialog2.show();
                Button button = dialog2.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setTextColor(Color.BLACK);
            } else {
                openPrintPreview();
            }
        }
        // Runs for every outcome so the menu and fragment match the updated invoice.
        refreshInvoiceState();
    }

    /**
     * Reports the changed invoice in the background and passes the result back to the activity
     */
    private static class SaveInvoiceTask extends AsyncTask<Void, Void, Exception> {

        private final WeakReference<BillReviewActivity> activityRef;
        private final Invoice2 invoice;
        private final PaymentMethod originalMethod;
        private final PaymentMethod currentMethod;
        private final String originalOib;
        private final String currentOib;
        private final boolean methodChanged;
        private final boolean oibChanged;

        SaveInvoiceTask(BillReviewActivity activity,
                        Invoice2 invoice,
                        PaymentMethod originalMethod,
                        PaymentMethod currentMethod,
                        String originalOib,
                        String currentOib,
                        boolean methodChanged,
                        boolean oibChanged) {
            activityRef = new WeakReference<>(activity);
            this.invoice = invoice;
            this.originalMethod = originalMethod;
            this.currentMethod = currentMethod;
            this.originalOib = originalOib;
            this.currentOib = currentOib;
            this.methodChanged = methodChanged;
            this.oibChanged = oibChanged;
        }

        @Override
        protected Exception doInBackground(Void... voids) {
            try {
                Fiskal manager = new Fiskal();
                manager.submitCroatiaInvoiceChange(invoice, originalMethod, currentMethod, originalOib,
                        currentOib, methodChanged, oibChanged);
                return null;
            } catch (BillingException | FiscalException e) {
                return e;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception result) {
            // The result is delivered only if the activity still exists and is not finishing.
            BillReviewActivity activity = activityRef.get();
            if(activity != null && !activity.isFinishing()) {
                activity.onSaveFinished(result);
            }
        }
    }

}
