/*
 * Edits the header data of one invoice: partner, paid and delivered flags, delivery date and note,
 * and for cash receipts the payment method. The host activity must implement IInvoiceEditListener.
 * onAttach casts it, onCreate takes the invoice from it, and onCreateView builds the screen
 * through setScreen, so that order is required. Most edits are written at once with saveAndCommit.
 * The partner comes back from PartnerActivity through onActivityResult. String events on the
 * default EventBus, received only between onStart and onStop, either open the partner chooser or
 * apply the chosen payment type.
 */
package eu.ralsaren.pantheonra.view.register;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.MoveSubject;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.view.IfragmentSwitcher;
import eu.ralsaren.pantheonra.view.dialog.DatePickerDialogFragment;
import eu.ralsaren.pantheonra.view.dialog.IDialogYesNoListener;
import eu.ralsaren.pantheonra.view.dialog.NoteDialogFragment;
import eu.ralsaren.pantheonra.view.partner.PartnerActivity;

import java.util.ArrayList;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IncomingInvoiceDataFragment extends Fragment implements DatePickerDialog.OnDateSetListener, IDialogYesNoListener {

    /**
     * Event string that makes onEventMainThread open the partner chooser.
     */
    public static final String SET_PARTNER = "setPartner";
    /**
     * Event string that makes onEventMainThread apply mPaymentType to the invoice.
     */
    private static final String SET_PAYMENT_TYPE = "setPaymentType";
    public static final String TAG_NOTE = "tag_note";
    private static final String TAG_DATE_PICKER_DIALOG = "DatePickerDialog";
    /**
     * Request code matched in onActivityResult; the note dialog is also given it as its target
     * request code.
     */
    private static final int CHOOSE_PARTNER_REQUEST = 101;

    /**
     * Bundle key under which the selected payment type id is saved.
     */
    private static final String PAYMENT_METHOD = "paymentMethod";

    private IInvoiceEditListener mListener;
    /**
     * Shared by all handlers below; set from the listener in onCreate and replaced by setInvoice.
     */
    Invoice mInvoice;
    TextView mPartnerName;
    TextView mDateText;
    /**
     * Restored from saved state, defaulted to the first list entry in setScreen for cash receipts,
     * and changed by the spinner.
     */
    private PaymentType mPaymentType;
    TextView mTotal;
    /**
     * Loaded in setScreen when the invoice has a partner_id but no saved subject.
     */
    private Partner mPartner;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here, with a message naming the
            // activity.
            mListener = (IInvoiceEditListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IInvoiceEditListener");
        }
    }

    /**
     * Does nothing when the host activity is not an IfragmentSwitcher.
     */
    private void close() {
        Activity a = getActivity();
        if (a instanceof IfragmentSwitcher)
            ((IfragmentSwitcher) a).removeFragment(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment holds no reference to the detached activity.
        mListener = null;
    }

    /**
     * {@inheritDoc}
     **/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_incoming_invoice_data, container, false);
        setScreen(v);
        // Inset padding goes on the activity's first content child, not on this fragment's view.
        View root = getActivity().findViewById(android.R.id.content);
        if (root instanceof ViewGroup && ((ViewGroup) root).getChildCount() > 0) {
            View realRoot = ((ViewGroup) root).getChildAt(0);
            applyBottomSystemPadding(realRoot);
        }
        Button button = (Button) v.findViewById(R.id.closeButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the payment type id written by onSaveInstanceState.
        if (savedInstanceState != null) {
            mPaymentType = PaymentType.get(savedInstanceState.getLong(PAYMENT_METHOD));
        }

        // Must follow onAttach, which set mListener; setScreen in onCreateView reads mInvoice.
        mInvoice = mListener.getInvoice();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only cash receipts show a payment method, and setScreen gives mPaymentType a value for
        // them, so only then is it saved.
        if (mInvoice.invoice_type == InvoiceType.CASH_RECEIPT) {
            outState.putLong(PAYMENT_METHOD, mPaymentType.id);
        }
    }

    /**
     * Binds values and listeners to the views; setInvoice runs it again on the same view.
     */
    private void setScreen(View v) {
        View bPartner = v.findViewById(R.id.buttonPartner);
        bPartner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPartner();
            }
        });

        mPartnerName = (TextView) v.findViewById(R.id.partner);
        // The name shown comes from the invoice's saved subject when the invoice has an id.
        // Otherwise it comes from the partner referenced by partner_id. If neither exists, the
        // text is left as is.
        MoveSubject ms = null;
        if (mInvoice.id != null) {
            ms = MoveSubject.queryInvoiceSubjectForInvoice(mInvoice.id);
        }
        if (ms != null) {
            mPartnerName.setText(ms.name);
        } else if (mInvoice != null && mInvoice.partner_id != null) {
            mPartner = Partner.get(mInvoice.partner_id);
            mPartnerName.setText(mPartner.name);
        }

        Switch paid = (Switch) v.findViewById(R.id.paid);
        Switch delivered = (Switch) v.findViewById(R.id.delivered);
        TextView note = (TextView) v.findViewById(R.id.note);
        if (mInvoice != null) {
            paid.setChecked(mInvoice.is_paid);
            delivered.setChecked(mInvoice.is_delivered);
            note.setText(mInvoice.note);
        }

        paid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When setInvoice reruns setScreen, setChecked fires the listener attached on the
                // earlier pass; because the value then matches the invoice, nothing is saved.
                if (!(mInvoice == null || isChecked == mInvoice.is_paid)) {
                    mInvoice.is_paid = isChecked;
                    mInvoice.saveAndCommit();
                }
            }
        });

        delivered.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!(mInvoice == null || isChecked == mInvoice.is_delivered)) {
                    mInvoice.is_delivered = isChecked;
                    mInvoice.saveAndCommit();
                }
            }
        });

        View bDate = v.findViewById(R.id.buttonDate);
        bDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts with no preset date; the chosen date returns through onDateSet
                // because this fragment is passed as its listener.
                DatePickerDialogFragment f = DatePickerDialogFragment.getInstance(null, IncomingInvoiceDataFragment.this);
                f.show(getFragmentManager(), TAG_DATE_PICKER_DIALOG);
            }
        });

        mDateText = (TextView) v.findViewById(R.id.date);
        if (mInvoice != null && mInvoice.delivery_uts != null)
            mDateText.setText(DateFormat.getDateFormat(getActivity()).format(mInvoice.delivery_uts));

        TextView invoiceNo = (TextView) v.findViewById(R.id.number);
        if (mInvoice != null && mInvoice.invoice_num != null)
            invoiceNo.setText(String.valueOf(mInvoice.invoice_num));

        View bNote = v.findViewById(R.id.buttonNote);
        bNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edited note returns through onDialogPositiveClick, matched by the TAG_NOTE
                // tag.
                NoteDialogFragment f = NoteDialogFragment.getInstance(getString(R.string.label_comment), mInvoice != null ? mInvoice.note : "", true);
                f.setTargetFragment(IncomingInvoiceDataFragment.this, CHOOSE_PARTNER_REQUEST);
                f.show(getFragmentManager(), TAG_NOTE);
            }
        });


        // Internal invoices hide the paid section.
        if (mInvoice.invoice_type == InvoiceType.INTERNAL) {
            ViewUtil.setVisibility(v, R.id.layoutPaid, View.GONE);
        }

        // Only cash receipts show the payment method. For them the note label reads as a comment,
        // and the date and paid rows are hidden.
        if (mInvoice.invoice_type != InvoiceType.CASH_RECEIPT) {
            ViewUtil.setVisibility(v, R.id.layout_payment_method, View.GONE);
        } else {
            ((TextView) v.findViewById(R.id.label_note_tv)).setText(R.string.label_comment);
            ViewUtil.setVisibility(v, R.id.layout_invoice_date, View.GONE);
            ViewUtil.setVisibility(v, R.id.layoutPaid, View.GONE);


            ArrayList<PaymentType> paymentList = new ArrayList<>();
            // Each active payment type from the settings is looked up as an entity by its row id.
            for (app.model.PaymentType activeType : AppSettings.getActivePaymentTypes()) {
                paymentList.add(PaymentType.get(activeType.rowId));
            }
            String prefferedCode = AppSettings.getPreferredPaymentType();

            // When a preferred code is set and forced, the list is cut down to that single payment
            // type.
            if (!TextUtils.isEmpty(prefferedCode) && AppSettings.isForcePaymentType()) {
                paymentList.clear();
                paymentList.add(PaymentType.getByCode(prefferedCode));
            }

            // if there is no payment type force one
            if (mPaymentType == null) {
                // The list must not be empty here, or get(0) throws IndexOutOfBoundsException.
                mPaymentType = paymentList.get(0);
            }

            // Fills the spinner and preselects mPaymentType.
            ViewUtil.setSpinnerList(v, R.id.payment_method, getActivity(), paymentList.toArray(), mPaymentType);

            Spinner spinner = (Spinner) v.findViewById(R.id.payment_method);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    // The selection only updates the field; the invoice changes when a
                    // SET_PAYMENT_TYPE event triggers setPayment.
                    mPaymentType = (PaymentType) parentView.getItemAtPosition(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {

                }


            });
        }
    }


    private void getPartner() {
        // The fragment is passed so the result comes back to onActivityResult.
        PartnerActivity.startForResponse(getActivity(), this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CHOOSE_PARTNER_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // A missing extra defaults to -1, so any negative result becomes null and
                    // clears the partner. For example, a result of -1 calls setPartner(null, ...).
                    Long result = data.getLongExtra("result", -1);
                    setPartner((result < 0 ? null : data.getLongExtra("result", -1)), getView());
                }
                break;
        }
    }

    /**
     * First converts a partner kept only as partner_id into a saved MoveSubject. Then a null id
     * clears the subject, and a given id builds a new subject from that partner and saves it if it
     * differs. The partner name label is updated to match each case.
     */
    private void setPartner(Long partnerId, View v) {
        if (mInvoice != null) {
            // ms holds the current subject, including one converted from partner_id below, so the
            // next branch can clear it.
            MoveSubject ms = mInvoice.getInvoiceSubject();
            // move old partner into MoveSubject
            if (ms == null && mInvoice.partner_id != null) {
                Partner partner = Partner.get(mInvoice.partner_id);
                ms = MoveSubject.from(mInvoice, partner);
                mInvoice.setAndSaveMoveSubject(ms);
            }
            if (partnerId == null && ms != null) {
                mInvoice.setAndSaveMoveSubject(null);
                mPartnerName.setText(null);
            } else if (partnerId != null) {
                Partner partner = Partner.get(partnerId);
                MoveSubject newMs = MoveSubject.from(mInvoice, partner);
                // The subject needs an invoice id; getOrMakeId supplies one when the invoice has
                // not been saved yet.
                if (newMs.invoice_id == null) {
                    newMs.invoice_id = mInvoice.getOrMakeId();
                }
                // Saving is skipped when the new subject equals the current one.
                if (!newMs.equals(ms)) {
                    mInvoice.setAndSaveMoveSubject(newMs);
                }
                mPartnerName.setText(newMs.toString());
            } else {
                mPartnerName.setText(null);
            }
        } else {
            mPartnerName.setText(null);
        }
    }

    /**
     * Rebinds the screen only when the fragment already has a view.
     */
    public void setInvoice(Invoice i) {
        mInvoice = i;
        if (getView() != null) {
            setScreen(getView());
        }
    }

    /**
     * Records mPaymentType for the full total with tax, then recomputes paid_amount as the sum of
     * all payment amounts. For example, payments of 60 and 40 give a paid_amount of 100. The
     * invoice is then marked paid.
     */
    private void setPayment() {
        mInvoice.addPaymentType(mPaymentType, mInvoice.total_amount_with_tax, false);

        // set paid
        BDecimal paidAmount = BDecimal.ZERO;
        for (InvoicePaymentType ipt : mInvoice.getPaymentTypes()) {
            // Every payment's return amount is cleared while summing.
            ipt.return_amount = null;
            paidAmount = paidAmount.add(ipt.amount);
        }
        mInvoice.paid_amount = paidAmount;
        mInvoice.is_paid = true;

        // Uses save(), not the saveAndCommit() used by the other handlers.
        mInvoice.save();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        // Only the date fields change, so the current time of day is kept; the month is
        // zero-based, so monthOfYear 2 with day 5 means 5 March.
        c.set(year, monthOfYear, dayOfMonth);
        mDateText.setText(DateFormat.getDateFormat(getActivity()).format(c.getTime()));
        mInvoice.delivery_uts = c.getTime();
        mInvoice.saveAndCommit();
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Only the note dialog is handled; other positive clicks are ignored.
        if (dialog.getTag().equals(TAG_NOTE)) {
            // values are already set in dialog. Save it here.
            String note = ((NoteDialogFragment) dialog).getNote();
            // A null note always clears and saves; a non-null note is saved only when it differs
            // from the stored one.
            if (note == null) {
                mInvoice.note = null;
                mInvoice.saveAndCommit();
                ViewUtil.setText(getView(), R.id.note, mInvoice.note);
            } else if (!note.equals(mInvoice.note)) {
                mInvoice.note = note;
                mInvoice.saveAndCommit();
                ViewUtil.setText(getView(), R.id.note, mInvoice.note);
            }
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onDialogCancel(DialogFragment dialog) {

    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop.
        registerEvent();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterEvent();
    }

    public void registerEvent() {
        EventBus.getDefault().register(this);
    }

    public void unregisterEvent() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread for every String posted to the default bus; only the two known
     * values do anything.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String result) {
        if (result.equals(SET_PARTNER)) {
            getPartner();
        } else if (result.equals(SET_PAYMENT_TYPE)) {
            setPayment();
        }
    }
    /**
     * Applies only from API level 35. It replaces the bottom padding each time insets are
     * dispatched, and requestApplyInsets triggers the first pass.
     */
    protected void applyBottomSystemPadding(final View root) {
        if (root == null) return;
        if (Build.VERSION.SDK_INT >= 35) {
            // pad the bottom by the system bars inset
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                // Bottom height of the system bars, for example the navigation bar.
                int bottomInset = insets.getInsets(android.view.WindowInsets.Type.systemBars()).bottom;
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottomInset);
                // The insets are returned unchanged, so other views still receive them.
                return insets;
            });
            root.requestApplyInsets();
        }
    }

}
