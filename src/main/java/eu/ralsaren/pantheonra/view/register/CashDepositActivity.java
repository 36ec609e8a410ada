/*
 * Lists every stored cash deposit and lets the user send unregistered ones to the fiscal service.
 * onCreate checks the permission and builds the list from CashDeposit.findAll(), and onResume
 * queries and rebuilds it again so changes made in the details screen appear. The adapter binds
 * each row and, for a deposit without a fiscal document code, opens a confirmation dialog whose OK
 * starts a DepositRegisterTask with this activity as the DepositListener. The task reports through
 * onProgress, which shows or updates one tagged progress fragment, and onTaskResult, which
 * dismisses it, shows collected errors or stores the returned code, and rebinds the list.
 */
package eu.ralsaren.pantheonra.view.register;

import app.model.CashDeposit;
import app.model.EntityList;

import app.invoice.DepositListener;
import app.invoice.DepositRegisterTask;
import app.invoice.DepositTaskResult;

import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;

import app.mode.Permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralsaren.fiscalization.me.FiskalME.CashDepositRequest;
import eu.ralsaren.fiscalization.me.EnumsME;
import eu.ralsaren.fiscalization.me.FiskalME;

import app.dialog.ProgressDialogFragment;

import app.ui2.BaseActivity;

import app.divider.DividerItemDecoration;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements DepositListener so the adapter can hand this activity to DepositRegisterTask as the
 * receiver of progress and result callbacks.
 */
public class CashDepositActivity extends BaseActivity implements DepositListener {

    /**
     * Checked both by launchWithHelp before starting and by onCreate, so the check also runs when
     * the screen is entered without the launcher method.
     */
    public static Permission requiredPermission = Permission.CASH_REGISTER;
    private RecyclerView recyclerView;
    private DepositAdapter adapter;
    /**
     * Fragment tag shared by onProgress and onTaskResult: lookups by this tag let repeated
     * progress messages reuse one dialog and let the result handler find it to dismiss.
     */
    final String progressDialogTag = "progress_dialog";

    /**
     * Queries all deposits again and installs a fresh adapter instead of notifying the old one.
     * Runs from onResume, so on first start the adapter built in onCreate is replaced right away;
     * recyclerView must already be set, which holds because onCreate runs before onResume.
     */
    private void loadDeposits() {
        EntityList<CashDeposit> deposits = CashDeposit.findAll();
        adapter = new DepositAdapter(deposits, R.layout.list_item_deposit, this, this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Starts the list only when the permission check passes and returns whether it did; the help
     * address travels as the helpURL extra. The intent is built from the application context but
     * started through the caller's context.
     */
    public static boolean launchWithHelp(Context context, String helpUrl) {
        if (ViewHelper.checkResult(requiredPermission)) {
            Intent i = new Intent(context.getApplicationContext(), CashDepositActivity.class);
            i.putExtra("helpURL", helpUrl);
            context.startActivity(i);
            return true;
        }
        return false;
    }
    /**
     * With show false this is only a lookup and returns null when no dialog is present; with show
     * true a missing dialog is created with the loading text and shown under the tag, so the
     * caller gets an instance back.
     */
    public ProgressDialogFragment findOrShowProgressDialog(boolean show) {
        ProgressDialogFragment progressDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(progressDialogTag);

        if ((null == progressDialog) && show) {
            progressDialog = ProgressDialogFragment.newInstance(getString(R.string.progress_loading), null, false);
            progressDialog.show(getFragmentManager(), progressDialogTag);
        }
        return progressDialog;
    }

    @Override
    public void onTaskResult(DepositTaskResult result) {
        Log.debug("CashDepositActivity", "Register cash deposite finish");
        // Looked up with show false so a result never opens a new dialog just to close it.
        ProgressDialogFragment progressDialog = findOrShowProgressDialog(false);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        FiskalME.Response partResult = result.partner;
        CashDeposit invoice1 = result.invoice.cashDeposit;
        // A task-level exception only shows its message and returns without rebinding the list;
        // all other outcomes go through the error collection below.
        if (result.taskException != null) {
            ViewHelper.showShortMessageCopy(result.taskException.getMessage());
        } else {
            ArrayList<String> errors = new ArrayList<String>();
            // Print and validation failures each contribute their message and print their stack
            // trace, so one result can yield several dialog lines.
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

            // A response carrying greske adds the message of the error returned by getGreska(); a
            // missing response is itself an error, so the success branch needs a response and no
            // other errors. Example: no response plus a validation error gives a two-line dialog.
            if (partResult != null) {

                if (partResult.greske != null) {
                    errors.add(partResult.getGreska().porukaGreske);
                }
            } else {
                errors.add(getString(R.string.invoice_tax_error_no_fisk));
            }
            // Any collected message leaves the deposit unchanged and lists the errors as dialog
            // items.
            if (!errors.isEmpty()) {
                CharSequence[] errorsArray = errors.toArray(new CharSequence[errors.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.invoice_error_title);
                builder.setItems(errorsArray, null);
                builder.setPositiveButton(R.string.ok_title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only sets the activity result; the builder's positive button closes the
                        // dialog itself.
                        setResult(RESULT_OK);
                    }
                });
                AlertDialog errorDialog = builder.create();
                errorDialog.show();

                // The button views are available only after show(), so their colors are changed
                // here rather than on the builder.
                TextView okButton = (TextView) errorDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                TextView cancelButton = (TextView) errorDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (okButton != null) {
                    okButton.setTextColor(Color.BLACK);
                }
                if (cancelButton != null) {
                    cancelButton.setTextColor(Color.BLACK);
                }
            } else {
                Log.debug("CashDepositActivity", "Cash deposite successfull");
                // A non-empty fiscalDocCode is what onBindViewHolder and the details screen treat
                // as fiscalized, so storing the returned FCDCcode here changes how the row is
                // shown after the rebind.
                CashDeposit cashDeposit = result.invoice.cashDeposit;
                cashDeposit.fiscalDocCode = result.partner.FCDCcode;
                cashDeposit.registered = true;
                cashDeposit.saveInTransaction();

                ViewHelper.showShortToast(R.string.fiscal_print_success);

            }
            // Rebinds every row after both the error and the success outcome so the status icons
            // reflect the saved state.
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Each progress message creates the dialog on first use and then only replaces its text;
     * getProgressDialog can be null before the fragment has built its dialog, and the message is
     * dropped in that case.
     */
    @Override
    public void onProgress(String result) {
        ProgressDialogFragment progressDialog = findOrShowProgressDialog(true);
        if ((null != progressDialog) && (null != progressDialog.getProgressDialog())) {
            progressDialog.getProgressDialog().setMessage(result);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No return follows this check, so the layout below is built in every case.
        ViewHelper.checkResultOrFinish(requiredPermission, this);



        View layout = View.inflate(this, R.layout.activity_deposits, null);
        setContentView(layout);

        EntityList<CashDeposit> deposits = CashDeposit.findAll();
        adapter = new DepositAdapter(deposits, R.layout.list_item_deposit, this, this);

        // Kept in a field because loadDeposits replaces its adapter on every resume.
        recyclerView = (RecyclerView) layout.findViewById(R.id.deposits);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadDeposits();
    }

    /**
     * Nothing beyond the default is saved; the list is read from storage again on every resume.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Binds deposits to rows; the activity is kept for dialogs and strings, and the listener is
     * passed on to every registration task the rows start.
     */
    private static class DepositAdapter extends RecyclerView.Adapter<DepositAdapter.DepositViewHolder> {
        private final List<CashDeposit> items;
        private final int layoutId;
        private final Activity activity;
        private final DepositListener listener;

        public DepositAdapter(List<CashDeposit> items, int layoutId, Activity activity, DepositListener listener) {
            this.items = items;
            this.layoutId = layoutId;
            this.activity = activity;
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(DepositViewHolder holder, int position) {
            // Each text field is set to null when its value is missing so a recycled row does not
            // keep the previous deposit's text.
            final CashDeposit deposit = items.get(position);

            if (deposit.dateTime != null) {
                holder.dateView.setText(Format.localDate(deposit.dateTime));
            } else {
                holder.dateView.setText(null);
            }
            if(deposit.amount != null) {
                holder.amountView.setText(Format.localCurrency(deposit.amount));
            } else {
                holder.amountView.setText(null);
            }
            if(deposit.operation != null) {
                holder.descriptionView.setText(deposit.operation);
            } else {
                holder.descriptionView.setText(null);
            }
            // Status comes from fiscalDocCode, not from the registered flag. The click listener is
            // cleared on fiscalized rows because holders are reused and could still carry the
            // registration listener bound for another row.
            if (!Format.isEmpty(deposit.fiscalDocCode)) {
                holder.statusIcon.setImageResource(R.drawable.icon_example);
                holder.statusIcon.setOnClickListener(null);
            } else {
                // Not yet fiscalized: tapping the icon offers registration
                holder.statusIcon.setImageResource(R.drawable.icon_example_available);
                holder.statusIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog alert = new AlertDialog.Builder(activity).create();
                        alert.setTitle(activity.getString(R.string.fiscal_confirm_option_title));
                        alert.setMessage(activity.getString(R.string.fiscal_confirm_message));
                        alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.debug("CashDepositActivity", "Register to fiskal service");

                                // The task takes its input as an array; this one holds a single
                                // DepositTaskResult wrapping the request, with null as its second
                                // argument.
                                DepositTaskResult[] tasks = new DepositTaskResult[1];
                                CashDepositRequest request = new CashDepositRequest();
                                // The deposit from the list is changed in place before sending, so
                                // the delivery type also stays on the object the adapter shows.
                                deposit.subseqDeliveryType = EnumsME.SubseqDelivTypeSType.NOINTERNET.name();
                                request.cashDeposit = deposit;
                                tasks[0] = new DepositTaskResult(request, null);
                                // THREAD_POOL_EXECUTOR lets this task run beside other AsyncTasks
                                // instead of queuing behind them on the default serial executor.
                                new DepositRegisterTask(activity, true, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                                        , tasks);

                            }
                        });
                        alert.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_title)
                                , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel only closes the confirmation; nothing is sent or changed.
                                alert.dismiss();
                            }
                        });


                        alert.show();

                        // Same recoloring as the result dialog; it must follow show() because the
                        // buttons are created then.
                        TextView okButton = (TextView) alert.getButton(DialogInterface.BUTTON_POSITIVE);
                        TextView cancelButton = (TextView) alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                        if (okButton != null) {
                            okButton.setTextColor(Color.BLACK);
                        }
                        if (cancelButton != null) {
                            cancelButton.setTextColor(Color.BLACK);
                        }

                    }
                });
            }
            // Every row, fiscalized or not, opens the details screen by the deposit's rowId.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    CashDepositDetailsActivity.startWithDepositId(context, deposit.rowId);
                }
            });
        }

        @Override
        public DepositViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row view to the parent itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
            return new DepositViewHolder(view);
        }

        /**
         * Looks up the row's child views once per inflated row; the status icon is the view with
         * id check_data.
         */
        static class DepositViewHolder extends RecyclerView.ViewHolder {
            public final View itemView;
            public final TextView dateView;
            public final TextView amountView;
            public final TextView descriptionView;
            public final ImageView statusIcon;

            public DepositViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                this.dateView = (TextView) itemView.findViewById(R.id.date);
                this.amountView = (TextView) itemView.findViewById(R.id.amount);
                this.descriptionView = (TextView) itemView.findViewById(R.id.description);
                this.statusIcon = (ImageView) itemView.findViewById(R.id.check_data);
            }
        }
    }

}
