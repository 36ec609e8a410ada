/*
 * Shows one cash deposit, loaded by row id from the launching intent or from saved state, and lets
 * the user edit, fiscalize or print it. refreshViews decides what is visible: administrators get
 * the editable fields and a save button, and a deposit without a fiscal document code gets a
 * button and a menu item that both go through showFiscalConfirm. Confirming starts a
 * DepositRegisterTask that reports back to this activity through onProgress and onTaskResult, and
 * a successful result stores the returned code and saves it. The print item renders a
 * ReceiptDocument and either prints it or shows a preview depending on the license.
 */
package eu.ralsaren.pantheonra.view.register;

import app.invoice.DepositListener;
import app.invoice.DepositRegisterTask;
import app.invoice.DepositTaskResult;

import app.report.ReceiptDocument;
import app.report.ReportBuilder;

import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;

import app.mode.LicenseManager;
import app.mode.SessionManager;

import app.model.CashDeposit;
import app.model.Entity;

import eu.ralsaren.pantheonra.print.DrawerOpenOption;
import app.printing.PrintController;
import app.printing.PrinterException;

import app.money.BillingException;
import app.money.Money;

import eu.ralsaren.fiscalization.me.EnumsME;
import eu.ralsaren.fiscalization.me.FiskalME;

import app.dialog.ProgressDialogFragment;

import app.ui2.BaseActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import eu.ralsaren.fiscalization.me.FiskalME.CashDepositRequest;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

/**
 * Acts as its own DepositListener, so registration tasks started here report back to this same
 * screen.
 */
public class CashDepositDetailsActivity extends BaseActivity implements DepositListener {

    private EditText payerEdit;
    private EditText amountEdit;
    private EditText noteEdit;

    private CashDeposit deposit;
    /**
     * Assigned to this in onCreate before refreshViews wires the fiscal button, so it is set
     * before any button or menu item can start a task.
     */
    private DepositListener listener;
    final String progressDialogTag = "progress_dialog";

    /**
     * Stops when no deposit is loaded. Payer and amount fields become focusable whenever this
     * runs; the note field only while fiscalDocCode is empty. Views are looked up in the
     * activity's content, so this must run after setContentView.
     */
    private void bindFields(View rootElement) {
        if (deposit == null) {
            return;
        }
        payerEdit = (EditText) findViewById(R.id.edit_deposit_payment_desc);
        payerEdit.setFocusable(true);
        payerEdit.setFocusableInTouchMode(true);

        amountEdit = (EditText) findViewById(R.id.amount);
        amountEdit.setFocusable(true);
        amountEdit.setFocusableInTouchMode(true);

        noteEdit = (EditText) findViewById(R.id.edit_deposit_note);
        if (TextUtils.isEmpty(deposit.fiscalDocCode)) {
            noteEdit.setFocusable(true);
            noteEdit.setFocusableInTouchMode(true);
        }

    }

    /**
     * Sets both confirmation buttons to black; called from the show listener because getButton has
     * views to return only once the dialog is shown.
     */
    private static void applyButtonColors(AlertDialog dialog,DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
    }

    /**
     * Guards against a missing deposit, then asks for confirmation before any data is sent. OK
     * builds a one-element task array wrapping a new CashDepositRequest for this deposit and runs
     * it on the thread pool executor, so progress and the result arrive in onProgress and
     * onTaskResult.
     */
    private void showFiscalConfirm() {
        if (deposit == null) {
            ViewHelper.showShortToastById(R.string.deposit_err_load);
            return;
        }

        final AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle(getString(R.string.fiscal_confirm_option_title));
        alert.setMessage(getString(R.string.fiscal_confirm_message));

        alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.debug("CashDepositeDetailsActivity", "Register to fiskal service");

                DepositTaskResult[] tasks = new DepositTaskResult[1];
                CashDepositRequest request = new CashDepositRequest();
                // The delivery type is set on the loaded deposit itself before the request is
                // built.
                deposit.subseqDeliveryType = EnumsME.SubseqDelivTypeSType.NOINTERNET.name();
                request.cashDeposit = deposit;
                tasks[0] = new DepositTaskResult(request, null);
                new DepositRegisterTask(CashDepositDetailsActivity.this, false, listener)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tasks);
            }
        });


        alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_title)
                , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only closes the dialog; nothing is sent or changed.
                alert.dismiss();
            }
        });


        // Styling in the show listener, rather than before show(), means the buttons already exist
        // when their colors are set.
        alert.setOnShowListener(dialog -> applyButtonColors(alert,dialog));

        alert.show();
    }

    /**
     * Reads the three edit fields back into the deposit, saves it and closes the screen. It is
     * reachable only from the save button wired for administrators, which is also the only case in
     * which bindFields has assigned the edit fields.
     */
    private void saveDeposit() {
        if (deposit == null) {
            ViewHelper.showShortToastById(R.string.deposit_err_load);
            return;
        }

        String amountString = amountEdit.getText().toString().replace("\u20ac", "").trim();
        Money amount = new Money(amountString);

        deposit.operation = payerEdit.getText().toString();
        deposit.amount = amount;
        deposit.fiscalDocCode = noteEdit.getText().toString();

        deposit.save();

        Toast.makeText(this, R.string.deposit_success, Toast.LENGTH_SHORT).show();
        // Closing returns to the list, whose onResume reloads the deposits so the edit appears
        // there.
        finish();
    }

    /**
     * Always starts the screen and returns true; the id is stored under CashDepositId, the key
     * onCreate reads back.
     */
    public static boolean startWithDepositId(Context context, Long id) {
        Intent intent = new Intent(context.getApplicationContext(), CashDepositDetailsActivity.class);
        intent.putExtra("CashDepositId", id);

        context.startActivity(intent);
        return true;
    }

    /**
     * Does nothing without a deposit. Called from onCreate and again after a successful
     * registration, so each branch sets the visibility of the views it touches. Non-administrators
     * get the buttons container hidden and the edit fields left unbound.
     */
    private void refreshViews(View view) {
        if (this.deposit == null) {
            return;
        }

        if (SessionManager.getCurrentUser() == null || !SessionManager.getCurrentUser().isAdmin()) {
            ViewHelper.setVisibilityInActivity(this, R.id.buttons, View.INVISIBLE);
        } else {
            ViewHelper.setVisibilityInActivity(this, R.id.buttons, View.VISIBLE);

            bindFields(view);
            Button saveButton = (Button) findViewById(R.id.edit_deposit_btn_save);
            // Setting the listener again on a later refresh replaces the earlier one.
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveDeposit();
                }
            });

        }

        TextView syncStatus = (TextView) findViewById(R.id.sync_status);
        TextView phone = (TextView) findViewById(R.id.sync_phone);

        // Sync status and phone views are mutually exclusive: a deposit with a fiscal document
        // code shows the status, one without shows the phone view.
        if (!TextUtils.isEmpty(deposit.fiscalDocCode)) {
            syncStatus.setVisibility(View.VISIBLE);
            phone.setVisibility(View.GONE);
        } else {
            syncStatus.setVisibility(View.GONE);
            phone.setVisibility(View.VISIBLE);
        }

        // Once a code exists the fiscal button container is hidden and no listener is attached,
        // leaving the check in onOptionsItemSelected as the remaining guard.
        if (!TextUtils.isEmpty(deposit.fiscalDocCode)) {
            ViewHelper.setVisibilityInActivity(this, R.id.button, View.INVISIBLE);
        } else {
            ViewHelper.setVisibilityInActivity(this, R.id.button, View.VISIBLE);
            Button fiscalButton = (Button) findViewById(R.id.edit_deposit_btn_transfer);
            fiscalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showFiscalConfirm();
                }
            });
        }


        // Date and amount are formatted for display; a missing value is passed as null.
        ViewHelper.setTextIfNotNull(view, R.id.date, deposit.dateTime == null ? null :
                Format.localDate(deposit.dateTime));
        ViewHelper.setTextIfNotNull(view, R.id.edit_deposit_note, deposit.fiscalDocCode);
        ViewHelper.setTextIfNotNull(view, R.id.edit_deposit_payment_desc, deposit.operation);
        ViewHelper.setTextIfNotNull(view, R.id.amount, deposit.amount == null ? null :
                Format.localCurrency(deposit.amount));
    }

    /**
     * Only looks up the tagged dialog when show is false; when show is true and none exists, it
     * creates and shows one with the loading text.
     */
    public ProgressDialogFragment findOrShowProgressDialog(boolean show) {
        ProgressDialogFragment progressDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(progressDialogTag);

        if ((null == progressDialog) && show) {
            progressDialog = ProgressDialogFragment.newInstance(getString(R.string.progress_loading), null, false);
            progressDialog.show(getFragmentManager(), progressDialogTag);
        }

        return progressDialog;
    }

    /**
     * On success the screen is rebuilt from the returned deposit. invalidateOptionsMenu is needed
     * because the fiscal menu item is added only while fiscalDocCode is empty.
     */
    @Override
    public void onTaskResult(DepositTaskResult result) {
        Log.debug("CashDepositeDetailsActivity", "Register cash deposite finish");
        // Looked up without showing so the result path only closes an existing dialog.
        ProgressDialogFragment dialog = findOrShowProgressDialog(false);
        if (dialog != null) {
            dialog.dismiss();
        }
        FiskalME.Response partResult = result.partner;
        CashDeposit invoice1 = result.invoice.cashDeposit;
        // A task exception shows its message and skips everything else, leaving the deposit and
        // the screen untouched.
        if (result.taskException != null) {
            ViewHelper.showShortMessageCopy(result.taskException.getMessage());
        } else {
            ArrayList<String> errors = new ArrayList<String>();
            // Print and validation problems each add their own message, and their stack traces are
            // printed.
            if ( result.printException != null || result.validationError != null) {
                if (result.printException != null) {
                    result.printException.printStackTrace();
                    errors.add(result.printException.getMessage());
                }
                if (result.validationError != null) {
                    result.validationError.printStackTrace();
                    errors.add(result.validationError.getMessage());
                }
            }

            // A response with greske adds the message from getGreska(); no response at all adds
            // the missing-fiscalization message, so success needs a response and an empty list.
            // Example: a print failure plus a response with greske gives two dialog lines.
            if (partResult != null) {

                if (partResult.greske != null) {
                    errors.add(partResult.getGreska().porukaGreske);
                }
            } else {
                errors.add(getString(R.string.invoice_tax_error_no_fisk));
            }
            if (!errors.isEmpty()) {
                CharSequence[] errorsArray = errors.toArray(new CharSequence[errors.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.invoice_error_title);
                builder.setItems(errorsArray, null);
                builder.setPositiveButton(R.string.ok_title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK only sets RESULT_OK for a caller; the builder's button closes the
                        // dialog itself.
                        setResult(RESULT_OK);
                    }
                });
                AlertDialog errorDialog = builder.create();
                errorDialog.show();

                // Buttons exist only after show(), so the recoloring has to follow it.
                TextView okButton = (TextView) errorDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                TextView cancelButton = (TextView) errorDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (okButton != null) {
                    okButton.setTextColor(Color.BLACK);
                }
                if (cancelButton != null) {
                    cancelButton.setTextColor(Color.BLACK);
                }
            } else {
                Log.debug("CashDepositeDetailsActivity", "Cash deposite successfull");
                // The returned FCDCcode is stored, the deposit flagged registered and saved in one
                // transaction before the screen reads it again.
                CashDeposit cashDeposit = result.invoice.cashDeposit;
                cashDeposit.fiscalDocCode = result.partner.FCDCcode;
                cashDeposit.registered = true;
                cashDeposit.saveInTransaction();

                this.deposit = result.invoice.cashDeposit;
                // The root view is reached through a child of the deposit layout because
                // refreshViews needs a view to fill the text fields.
                View layout = findViewById(R.id.edit_deposit_note).getRootView();
                refreshViews(layout);
                invalidateOptionsMenu();

            }

        }

    }

    @Override
    public void onProgress(String result) {
        // Creates the dialog on the first message and afterwards only updates its text; when the
        // fragment has not built its inner dialog yet, the message is skipped.
        ProgressDialogFragment progressDialog = findOrShowProgressDialog(true);
        if ((null != progressDialog) && (null != progressDialog.getProgressDialog())) {
            progressDialog.getProgressDialog().setMessage(result);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CashDeposit d = null;

        // A fresh start reads the id from the intent extras; a recreation reads it from the state
        // written by onSaveInstanceState.
        if (savedInstanceState == null) {
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("CashDepositId")) {
                d = CashDeposit.findById(getIntent().getExtras().getLong("CashDepositId"));
            }
        } else if (savedInstanceState.containsKey("CashDepositId")) {
            d = CashDeposit.findById(savedInstanceState.getLong("CashDepositId"));
        }

        // Without a deposit nothing can be shown, so the failure is reported and the screen
        // finishes before any layout is set.
        if (d == null) {
            ViewHelper.showShortToastById(R.string.deposit_err_load);
            finish();
            return;
        } else {
            this.deposit = d;
        }

        String title1 = this.deposit.operation;
        // Only the operation value "I" selects the deposit title; any other value, including null,
        // selects the withdrawal title.
        if (title1 != null && title1.equals("I")) {
            title1 = getString(R.string.deposit_title);
        } else {
            title1 = getString(R.string.withdrawal_title);
        }
        this.setTitle(title1);


        View layout = View.inflate(this, R.layout.activity_deposit, null);
        // refreshViews looks views up in the activity, so it must follow setContentView.
        setContentView(layout);

        listener = this;
        refreshViews(layout);
    }

    /**
     * Item 5 (fiscal) is added only while fiscalDocCode is empty, and item 6 (print) is always
     * added. Order values 1 and 2 put print first.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (this.deposit != null && TextUtils.isEmpty(this.deposit.fiscalDocCode)) {
            MenuItem item = menu.add(Menu.NONE, 5, 2, R.string.fiscal_confirm_menu_title);
            item.setIcon(R.drawable.icon_fiscal_menu);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        MenuItem item = menu.add(Menu.NONE, 6, 1, R.string.print_payment_receipt_title);
        item.setIcon(R.drawable.icon_print);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, including ones the superclass would handle, is consumed with a toast when no
        // deposit is loaded.
        if (deposit == null) {
            ViewHelper.showShortToastById(R.string.deposit_err_load);
            return true;
        }

        switch (item.getItemId()) {
            // The code is checked again here, so selecting the item for an already fiscalized
            // deposit only shows a toast.
            case 5:
                if (Format.isEmpty(deposit.fiscalDocCode)) {
                    showFiscalConfirm();
                } else {
                    ViewHelper.showShortToastById(R.string.fiscal_confirm_already_send);
                }
                return true;
            case 6:
                try {
                    // The receipt is built from the stored row, so a deposit without a rowId
                    // cannot be printed.
                    if (deposit.rowId == null) {
                        ViewHelper.showShortToastById(R.string.deposit_err_load);
                        return true;
                    }
                    ReceiptDocument doc = new ReceiptDocument(deposit.rowId);
                    ReportBuilder report = new ReportBuilder(doc.getFilename());
                    doc.print(report);
                    report.logBuffer();
                    // Licensed installs print with DrawerOpenOption.OPEN, and printer failures are
                    // only logged with no message to the user; unlicensed installs get a preview
                    // of the same report instead.
                    if (LicenseManager.isLicensedVersion()) {
                        PrintController printController = new PrintController();
                        try {
                            printController.printReport(report, DrawerOpenOption.OPEN);
                        } catch (PrinterException e) {
                            Log.errorWithThrowable("CashDepositeDetailsActivity", "Printer error", e);
                        }
                    } else {
                        doc.preview(report);
                    }
                } catch (BillingException ex) {
                    // Errors raised while building the receipt are logged and shown after the
                    // localized printing error text.
                    Log.errorWithThrowable("CashDepositeDetailsActivity", "Printing error", ex);

                    ViewHelper.showShortMessageCopy(getString(R.string.err_printing) + " "
                            + ex.getLocalizedMessage());
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the row id so onCreate can reload the deposit after recreation; without a row id
        // it falls back to the intent extra when that is non-zero.
        Entity id = this.deposit;
        if (id != null && id.rowId != null) {
            outState.putLong("CashDepositId", this.deposit.rowId);
        } else if(getIntent().getExtras().getLong("CashDepositId") != 0l){
            outState.putLong("CashDepositId", getIntent().getExtras().getLong("CashDepositId"));
        }
        super.onSaveInstanceState(outState);
    }

}
