/*
 * Opens a new journal for the Shift chosen in a spinner, with a starting cash amount, and refuses
 * while a CashRegister is already open. startJournalOpen checks the permission and the open
 * register before launching the screen. onCreate fills the spinner, prefills the amount and wires
 * the execute button to openJournal. For Montenegro with a passing journal check, openJournal also
 * builds a CashDeposit and hands it to DepositRegisterTask, which reports back through onProgress
 * and onTaskResult; these two share one progress dialog found by progressTag. In every other case
 * the journal is committed and the screen closes at once.
 */
package eu.ralsaren.pantheonra.view.journal;

import lombok.SneakyThrows;
import eu.ralsaren.pantheonra.enums.Shift;
import app.config.AppSettings;
import app.dialog.ProgressDialogFragment;
import app.enums.Country;
import eu.ralsaren.pantheonra.LanguageUtil;
import app.invoice.DepositListener;
import app.invoice.DepositRegisterTask;
import app.invoice.DepositTaskResult;
import eu.ralsaren.fiscalization.me.FiskalME.CashDepositRequest;
import eu.ralsaren.fiscalization.me.FiskalME;
import app.mode.Permission;
import app.model.CashDeposit;
import app.model.CashRegister;
import error.AppException;
import app.money.JournalManager;
import app.money.Money;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;

import eu.ralsaren.pantheonra.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

public class JournalOpenActivity extends Activity implements DepositListener
{
    /**
     * Permission required both by startJournalOpen before launching and by onCreate once the
     * screen is created.
     */
    public static Permission permission = Permission.JOURNAL_OPEN;

    /**
     * Set by openJournal before the asynchronous deposit registration starts. amount may be null,
     * and each use substitutes Money.ZERO. transaction is only set on the Montenegro deposit path.
     */
    private Shift terminal;
    private Money amount;
    private CashDeposit transaction;


    /**
     * Tag under which getProgressDialog finds the single progress fragment that onProgress creates
     * and onTaskResult dismisses.
     */
    final String progressTag = "progress_dialog";

    /**
     * The view is cast to Button without a null check, so btn must name a Button in the current
     * layout.
     */
    private void setClickListener(int btn, View.OnClickListener listener)
    {
        Button b = (Button) findViewById(btn);
        b.setOnClickListener(listener);
    }

    /**
     * Lets checked exceptions other than AppException leave this click handler undeclared.
     * AppException itself is caught below and shown as a message.
     */
    @SneakyThrows
    private void openJournal()
    {
        // Checked again here because the screen can stay open while a register gets opened. When
        // one exists, only a warning with its start time is shown and the screen stays up.
        CashRegister register = CashRegister.findOpen();

        if (register != null)
        {
            ViewHelper.showLongMessageCopy(getString(R.string.warn_journal_open) + Format.localDateTime(register.startTime));
        }
        else
        {
            try
            {
                // If either read throws AppException, the catch below shows its message and
                // nothing has been committed yet.
                this.terminal = ViewHelper.getSelectedEnumInActivity(this, R.id.terminal, Shift.class);
                this.amount = ViewHelper.readBigDecimalInActivity(this, R.id.register_amount);

                if(AppSettings.getCountry() == Country.MONTENEGRO)
                {
                    // A failed check still opens the journal, but through the else branch, which
                    // skips the deposit registration.
                    if (JournalManager.isJournalCheckPassed())
                    {
                        // The journal is committed before the deposit is sent, so a failed
                        // registration later leaves the journal open.
                        JournalManager.openJournalAndCommit(this.terminal, this.amount == null ? Money.ZERO : this.amount);

                        // build deposit invoice
                        CashDepositRequest request = new CashDepositRequest();

                        // create deposit entity
                        this.transaction = new CashDeposit();
                        this.transaction.cashDepositUid = Format.getNewUid();
                        this.transaction.amount = this.amount == null ? Money.ZERO : this.amount;
                        this.transaction.operation = "I";
                        // Reuses the request header's time, so the stored entity and the sent
                        // request carry the same timestamp.
                        this.transaction.dateTime = request.header.datumVrijeme;
                        this.transaction.deviceId = AppSettings.getPosDevice().rowId;
                        // Stays false unless onTaskResult gets a response with no errors and saves
                        // the deposit as registered.
                        this.transaction.registered = false;

                        // invoice result initialized with original request
                        DepositTaskResult invoice = new DepositTaskResult(request, null);
                        // onTaskResult reads this entity back as result.invoice.cashDeposit when
                        // it marks the deposit registered.
                        request.cashDeposit = this.transaction;

                        DepositRegisterTask dTask = new DepositRegisterTask(this, true, this);
                        // Runs on the thread pool executor rather than the serial default, so it
                        // does not queue behind other AsyncTasks. Passing this activity as
                        // listener routes progress and the result back to onProgress and
                        // onTaskResult.
                        dTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, invoice);
                    }
                    else
                    {
                        JournalManager.openJournalAndCommit(this.terminal, this.amount == null ? Money.ZERO : this.amount);
                        ViewHelper.showShortToast(R.string.journal_open_success);
                        finish();
                    }
                }
                else
                {
                    JournalManager.openJournalAndCommit(this.terminal, this.amount == null ? Money.ZERO : this.amount);
                    ViewHelper.showShortToast(R.string.journal_open_success);

                    finish();
                }
            }
            catch (AppException e)
            {
                ViewHelper.showShortMessage(e.getMessage());
            }
        }
    }

    /**
     * Entry point for other screens. It returns false without launching when the permission check
     * fails, or when a register is open (after showing its start time). It returns true once the
     * activity has been started.
     */
    public static boolean startJournalOpen(Context context)
    {
        if(! ViewHelper.checkResult(permission))
            return false;

        CashRegister register = CashRegister.findOpen();

        if (register != null)
        {
            ViewHelper.showLongMessageCopy(context.getString(R.string.warn_journal_open) + Format.localDateTime(register.startTime));
            return false;
        }
        else
        {
            Intent intent = new Intent(context.getApplicationContext(), JournalOpenActivity.class);
            context.startActivity(intent);
            return true;
        }
    }

    /**
     * Runs LanguageUtil.updateConfig at construction, before onCreate loads any resources.
     */
    public JournalOpenActivity()
    {
        LanguageUtil.updateConfig(this);
    }

    /**
     * Collects error texts from the task result, and an empty list means success. A taskException
     * ends the screen at once. Print and validation errors are added, along with the partner's
     * error when greske is set. A missing partner response also counts as an error. Any message
     * opens a dialog whose OK closes the screen. Otherwise the deposit is saved with FCDCcode.
     * Example: no exceptions, a partner present and greske null leave the list empty, so the
     * success branch runs.
     */
    @Override
    public void onTaskResult(final DepositTaskResult result)
    {
        FiskalME.Response partnerResponse = result.partner;

        // false only looks up an existing dialog and never creates one.
        DialogFragment progressDialog = getProgressDialog(false);
        if (progressDialog != null)
            progressDialog.dismiss();

        // spawn exception - error
        if(result.taskException != null)
        {
            // The journal was already committed in openJournal, so only the deposit registration
            // is lost here.
            ViewHelper.showShortMessageCopy(result.taskException.getMessage());
            finish();
        }
        else // request sent successfully
        {
            ArrayList<String> message = new ArrayList<>();

            if(result.printException != null || result.validationError != null)
            {
                if(result.printException != null)
                {
                    result.printException.printStackTrace();
                    message.add(result.printException.getMessage());
                }

                if(result.validationError!= null)
                {
                    result.validationError.printStackTrace();
                    message.add(result.validationError.getMessage());
                }
            }

            // if got response, show it
            if(partnerResponse != null)
            {
                // show the response
                if(partnerResponse.greske != null)
                {
                    message.add(partnerResponse.getGreska().porukaGreske);
                }
            }
            // otherwise, there's only data, no response
            else
            {
                // Because of this, success needs an actual partner response, not just the absence
                // of exceptions.
                message.add(getString(R.string.undefined_error));
            }

            if(!message.isEmpty())
            {
                CharSequence[] seqMessages = message.toArray(new CharSequence[message.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.knk_error);
                // Messages are shown as list items with no click handler; only the OK button acts.
                builder.setItems(seqMessages, null);

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // User clicked OK button
                        setResult(RESULT_OK);
                        // The user has acknowledged the errors; the deposit entity is left unsaved
                        // and unregistered.
                        finish();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // Buttons can only be fetched after show(); both are null-checked before being
                // recolored black.
                Button ok = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE );
                Button cancel = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if(ok != null)
                    ok.setTextColor(Color.BLACK);
                if(cancel != null)
                    cancel.setTextColor(Color.BLACK);
            }
            else
            {
                // deposit successfully registered
                CashDeposit deposit = result.invoice.cashDeposit;
                // result.partner is non-null here, because a null partner always adds a message
                // and leads to the other branch.
                deposit.fiscalDocCode = result.partner.FCDCcode;
                deposit.registered = true;
                // The deposit entity is persisted only on this path, after a clean response.
                deposit.saveInTransaction();

                ViewHelper.showShortToast(R.string.cash_deposit_success);
                finish();
            }
        }
    }

    @Override
    public void onProgress(final String text)
    {
        // true creates and shows the dialog if it is absent, so it appears with the task's first
        // progress report.
        ProgressDialogFragment progressDialog = getProgressDialog(true);
        // Both the fragment and its inner dialog are null-checked before the text is set.
        if ((progressDialog != null) && (progressDialog.getProgressDialog() != null))
        {
            progressDialog.getProgressDialog().setMessage(text);
        }
    }

    /**
     * Finds the progress fragment by progressTag. When none exists and add is true, it creates one
     * titled with sending_invoice and shows it under that tag, so later calls reuse the same
     * fragment.
     */
    public ProgressDialogFragment getProgressDialog(boolean add)
    {
        ProgressDialogFragment progressDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(progressTag);
        if ((progressDialog == null) && add)
        {
            progressDialog = ProgressDialogFragment.newInstance(getString(R.string.sending_invoice), null, false);
            progressDialog.show(getFragmentManager(), progressTag);
        }
        return progressDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ViewHelper.checkResultOrFinish(permission, this);

        setContentView(R.layout.activity_journal_open);
        setClickListener(R.id.execute, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openJournal();
            }
        });

        // Preselects Shift.FIRST in the spinner.
        ViewHelper.fillEnumSpinnerActivity(this, R.id.terminal, Shift.class, Shift.FIRST);

        // Prefills the amount with the cash left by the last closed register. Zero or negative
        // values pass null and leave the field empty: 0.0 gives a blank field, while 125.5 shows
        // 125.5.
        double lastCashLeft = CashRegister.getLastClosedCashLeft();
        ViewHelper.setDoubleText(this, R.id.register_amount, lastCashLeft > 0 ? lastCashLeft : null);
    }
}
