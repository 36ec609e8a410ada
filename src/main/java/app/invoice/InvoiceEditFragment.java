/*
 * Edits the secondary details of one invoice: its subject record, paid and delivered flags,
 * delivery date, note and, for cash receipts, the payment type. The invoice comes from the host
 * activity through InvoiceEditListener in onCreate, bindViews fills the layout from it, and each
 * change is written straight back with saveInTransaction or save. Partner picks return through
 * onActivityResult, notes through onConfirm and dates through onDateSet. EventBus string events,
 * received only between onStart and onStop, open the partner screen or apply the chosen payment
 * type.
 */
package app.invoice;

import eu.ralsaren.pantheonra.enums.InvoiceType;
import app.config.AppSettings;
import app.dialog.DatePickerFragment;
import app.dialog.FullDialogListener;
import eu.ralsaren.pantheonra.view.dialog.NoteDialogFragment;
import app.model.Invoice2;
import app.model.InvoicePayment;
import app.model.MoveSubject;
import app.model.Partner;
import app.model.PaymentType;
import app.money.Money;
import app.ui2.FragmentListener;
import app.util.ViewHelper;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Insets;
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
import eu.ralsaren.pantheonra.view.partner.PartnerActivity;

import java.util.ArrayList;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InvoiceEditFragment extends Fragment implements DatePickerDialog.OnDateSetListener, FullDialogListener {

    /**
     * dateInput shows the delivery date; dateText shows the subject's or the partner's name.
     */
    TextView dateInput, dateText;
    /**
     * Partner loaded in bindViews from invoice.partnerId when the invoice has no saved subject.
     */
    private Partner dateTime;
    Invoice2 invoice;
    private InvoiceEditListener listener;
    /**
     * Payment type picked in the cash-receipt spinner; kept across recreation by its rowId in
     * onSaveInstanceState.
     */
    private PaymentType selectedPaymentMethod;

    /**
     * Called by the Done button; a host that is not a FragmentListener gets no notice.
     */
    private void registerWithActivity() {
        Activity activity = getActivity();
        if (activity instanceof FragmentListener)
            ((FragmentListener) activity).onFragmentChanged(this);
    }

    private void openPartnerScreen() {
        PartnerActivity.startRegisterFromFragment(getActivity(), this);
    }

    /**
     * Sets or clears the invoice's subject from a partner id: null removes it, and a value
     * replaces it with a subject built from that partner. Example: with no subject, partnerId 5
     * and id null, a subject is first built from partner 5, and then the first branch removes it
     * and clears the text.
     */
    private void updateDate(Long id, View root) {
        if (invoice != null) {
            MoveSubject date = invoice.getSubject();
            // A missing subject is first created from the invoice's partner. date then holds the
            // new subject, so the branches below treat it as existing.
            if (date == null && invoice.partnerId != null) {
                Partner business = Partner.findByPartnerId(invoice.partnerId);
                date = MoveSubject.create(invoice, business);
                invoice.setSubject(date);
            }

            if (id == null && date != null) {
                invoice.setSubject(null);
                dateText.setText(null);
            } else if (id != null) {
                MoveSubject newDate = MoveSubject.create(invoice, Partner.findByPartnerId(id));
                // The subject is tied to the invoice's id, taken from getOrCreateId when
                // MoveSubject.create left it null.
                if (newDate.invoiceId == null) newDate.invoiceId = invoice.getOrCreateId();
                // Saving is skipped when the rebuilt subject equals the current one.
                if (!newDate.equals(date)) invoice.setSubject(newDate);
                dateText.setText(newDate.toString());
            } else {
                dateText.setText(null);
            }
        } else {
            dateText.setText(null);
        }
    }

    /**
     * Runs on the "setPaymentType" event. Sets the selected payment type for the invoice's full
     * totalAmountWithTax, then recomputes paidAmount as the sum of all payments the invoice holds,
     * clearing each returnAmount, and finally marks the invoice paid and saves it. Example: if the
     * invoice then holds one payment of 100.00, paidAmount becomes 100.00.
     */
    private void refreshPaymentType() {
        invoice.setPayment(selectedPaymentMethod, invoice.totalAmountWithTax, false);
        Money total = Money.ZERO;
        for (InvoicePayment e : invoice.getPayments()) {
            e.returnAmount = null;
            total = total.add(e.amount);
        }
        invoice.paidAmount = total;
        invoice.paid = true;
        invoice.save();
    }

    /**
     * Fills the layout from invoice and wires each control to write its change back. It runs again
     * from setInvoice; the replacement listeners read the invoice field itself, so they act on the
     * new invoice.
     */
    private void bindViews(View root) {
        root.findViewById(R.id.imageEditPartner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPartnerScreen();
            }
        });
        dateText = root.findViewById(R.id.textviewPerson);
        // A subject stored for the invoice wins over the partner name; with neither, dateText is
        // left unchanged.
        MoveSubject subject = invoice.rowId != null ? MoveSubject.findByInvoiceId(invoice.rowId) : null;
        if (subject != null)
            dateText.setText(subject.name);
        else if (invoice != null && invoice.partnerId != null) {
            dateTime = Partner.findByPartnerId(invoice.partnerId);
            dateText.setText(dateTime.name);
        }

        Switch switchPaid = root.findViewById(R.id.switchPaid);
        Switch switchDelivered = root.findViewById(R.id.switchSent);
        TextView inputNote = root.findViewById(R.id.inputNote);
        if (invoice != null) {
            // The states are set before the listeners below are attached, and each listener also
            // ignores values equal to the invoice's own, so binding alone does not save.
            switchPaid.setChecked(invoice.paid);
            switchDelivered.setChecked(invoice.delivered);
            inputNote.setText(invoice.note);
        }
        switchPaid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (invoice != null && b != invoice.paid) {
                    invoice.paid = b;
                    invoice.saveInTransaction();
                }
            }
        });
        switchDelivered.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (invoice != null && b != invoice.delivered) {
                    invoice.delivered = b;
                    invoice.saveInTransaction();
                }
            }
        });

        root.findViewById(R.id.imageDeliveryDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picked date comes back through onDateSet on this fragment.
                DialogFragment newFragment = DatePickerFragment.newInstance(null, InvoiceEditFragment.this);
                newFragment.show(getFragmentManager(), "DatePickerDialog");
            }
        });
        dateInput = root.findViewById(R.id.inputPrintedReference);
        if (invoice != null && invoice.deliveryDate != null)
            dateInput.setText(DateFormat.getDateFormat(getActivity()).format(invoice.deliveryDate));

        TextView inputInvoiceNumber = root.findViewById(R.id.inputInvoiceNumber);
        if (invoice != null && invoice.invoiceNum != null) inputInvoiceNumber.setText(String.valueOf(invoice.invoiceNum));

        root.findViewById(R.id.imageEditNote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = getString(R.string.payment_type_reason);
                // The dialog reports to onConfirm, which tells it apart by the tag "tag_note".
                NoteDialogFragment dialog = NoteDialogFragment.getInstance(title, invoice != null ? invoice.note : "", true);

                dialog.setTargetFragment(InvoiceEditFragment.this, 101);
                FragmentManager fm = getFragmentManager();
                dialog.show(fm, "tag_note");
            }
        });

        if (invoice.invoiceType == InvoiceType.INTERNAL) {
            ViewHelper.setVisibilityById(root, R.id.cardInvoiceSettings, View.GONE);
        }

        // Only cash receipts show the payment-type card; they also hide the radio-button and
        // invoice settings cards.
        if (invoice.invoiceType != InvoiceType.CASH_RECEIPT) {
            ViewHelper.setVisibilityById(root, R.id.CardCashReceiptSettings, View.GONE);
        } else {
            TextView inputNote2 = (TextView) root.findViewById(R.id.input_note2);
            inputNote2.setText(R.string.payment_type_reason);

            ViewHelper.setVisibilityById(root, R.id.cardRadioButtonsSettings, View.GONE);
            ViewHelper.setVisibilityById(root, R.id.cardInvoiceSettings, View.GONE);

            // Payment type
            ArrayList<PaymentType> paymentTypes = AppSettings.getActivePaymentTypes();

            String preferredPaymentType = AppSettings.getPreferredPaymentType();
            // When a preferred type is set and forced, the spinner offers only that type.
            if (!TextUtils.isEmpty(preferredPaymentType) && AppSettings.isForcePaymentType()) {
                paymentTypes.clear();
                paymentTypes.add(PaymentType.findByCode(preferredPaymentType));
            }

            // A type restored in onCreate is kept; otherwise the first active type is chosen, so
            // the list must not be empty or get(0) throws.
            if (selectedPaymentMethod == null)
                selectedPaymentMethod = paymentTypes.get(0);

            ViewHelper.fillSpinnerFromArray(root, R.id.spinnerPaymentMethod, getActivity(), paymentTypes.toArray(), selectedPaymentMethod);

            Spinner spinnerPaymentMethod = (Spinner) root.findViewById(R.id.spinnerPaymentMethod);
            spinnerPaymentMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Only records the choice; the invoice changes when the "setPaymentType" event
                    // runs refreshPaymentType.
                    selectedPaymentMethod = (PaymentType) adapterView.getItemAtPosition(i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    @Override
    public void onOtherChosen(DialogFragment dialog) {

    }

    @Override
    public void onCancelled(DialogFragment dialog) {

    }

    @Override
    public void onConfirm(DialogFragment dialog) {
        // Only the note dialog is handled. A null note clears the note and saves, a changed note
        // saves, and an unchanged one writes nothing.
        if (dialog.getTag().equals("tag_note")) {
            String result = ((NoteDialogFragment) dialog).getNote();
            if (result == null) {
                invoice.note = null;
                invoice.saveInTransaction();
                ViewHelper.setTextById(getView(), R.id.inputNote, invoice.note);
            } else if (!result.equals(invoice.note)) {
                invoice.note = result;
                invoice.saveInTransaction();
                ViewHelper.setTextById(getView(), R.id.inputNote, invoice.note);
            }
        }
    }

    // On Android 15+ pads the view's bottom by the system bar inset
    protected void applyInsetsListener(View root) {
        if (root == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            root.setOnApplyWindowInsetsListener((v, insets) -> applyBottomInset(v, insets));
            // Makes the padding apply now instead of at the next inset change.
            root.requestApplyInsets();
        }
    }

    /**
     * Replaces only the bottom padding with the system bars' bottom inset and returns the insets
     * unconsumed, so child views still receive them.
     */
    private static WindowInsets applyBottomInset(View v, WindowInsets insets) {
        Insets keyboard = insets.getInsets(WindowInsets.Type.systemBars());
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), keyboard.bottom);
        return insets;
    }

    /**
     * Paired with unregisterEventBus through onStart and onStop; EventBus throws if the same
     * subscriber registers twice.
     */
    public void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    /**
     * With no view yet, onCreateView binds later; onCreate replaces invoice with
     * listener.getInvoice(), so a value set before onCreate does not survive.
     */
    public void setInvoice(Invoice2 invoice) {
        this.invoice = invoice;
        if (getView() != null)
            bindViews(getView());
    }

    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 101 carries the picked partner's id as the long extra "result"; the default
        // -1, or any negative value, becomes null, which removes the subject in updateDate.
        switch (requestCode) {
            case 101:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Long result = data.getLongExtra("result", -1);
                        if (result < 0) result = null;
                        updateDate(result, getView());
                        break;
                }
                break;
        }
    }

    /**
     * The host must implement InvoiceEditListener; onCreate depends on listener being set here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (InvoiceEditListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IInvoiceEditListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the cash-receipt payment type by the rowId saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            this.selectedPaymentMethod = PaymentType.findById(savedInstanceState.getLong("paymentMethod"));
        }

        this.invoice = listener.getInvoice();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_invoice_edit, container, false);

        bindViews(root);

        // Insets go to the activity's first content child, not to this fragment's view, so the
        // padding applies beneath the whole screen content.
        View rootView = getActivity().findViewById(android.R.id.content);
        if (rootView instanceof ViewGroup) {
            ViewGroup rootGroup = (ViewGroup) rootView;
            if (rootGroup.getChildCount() > 0)
                applyInsetsListener(rootGroup.getChildAt(0));
        }

        Button doneButton = root.findViewById(R.id.buttonDone);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registerWithActivity();
            }
        });

        return root;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // month arrives zero-based from DatePicker, as Calendar expects; only year, month and day
        // are set, so the stored date keeps the current time of day.
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);
        dateInput.setText(DateFormat.getDateFormat(getActivity()).format(cal.getTime()));

        invoice.deliveryDate = cal.getTime();
        invoice.saveInTransaction();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so a detached fragment does not hold on to its activity.
        listener = null;
    }

    /**
     * MAIN mode delivers on the UI thread, so views can be touched; strings other than the two
     * below are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String event) {
        if (event.equals("setPartner"))
            openPartnerScreen();
        else if (event.equals("setPaymentType")) {
            refreshPaymentType();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only cash receipts save a payment type, matching the only branch of bindViews that
        // chooses one.
        if (invoice.invoiceType == InvoiceType.CASH_RECEIPT)
            outState.putLong("paymentMethod", selectedPaymentMethod.rowId);
    }

    @Override
    public void onStart() {
        super.onStart();
        registerEventBus();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterEventBus();
    }
}
