/*
 * Shows one invoice's partner, paid and delivered flags, delivery date, number and note, and saves
 * each edit straight to the invoice. The invoice comes from the InvoiceHost activity in onCreate,
 * so onAttach must run first. setupViews binds every widget and runs again whenever setInvoice
 * swaps the invoice after the view exists. Partner picks come back through onActivityResult into
 * setPartnerId, notes through onConfirm and dates through onDateSet. While started it listens on
 * the default EventBus for "setPartner" and "setPaymentType" strings; for cash receipts the
 * spinner choice is kept in paymentMethod and written to the invoice only on the second event.
 */
package app.invoice;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import app.dialog.DatePickerFragment;
import app.dialog.FullDialogListener;
import app.dialog.PinInputDialog;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import app.entity.InvoicePayment;
import app.entity.Invoice3;
import app.entity.MoveSubject;
import app.entity.PartnerEntity;
import app.entity.PaymentType;
import app.money.Money;
import app.settings.AppSettings;
import app.ui.FragmentListener;
import app.util.ViewUtils;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.view.partner.PartnerActivity;

import java.util.ArrayList;
import java.util.Calendar;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment for displaying and editing invoice data.
 */
public class InvoiceDataFragment extends Fragment implements DatePickerDialog.OnDateSetListener, FullDialogListener {

    /**
     * Host activity, cast in onAttach and cleared in onDetach; onCreate reads it to fetch the
     * invoice.
     */
    private InvoiceHost listener;

    TextView partnerView;
    /**
     * Filled in setupViews only when the invoice has a partner id but no stored subject.
     */
    private PartnerEntity partner;
    /**
     * Payment type chosen in the cash receipt spinner; restored from saved state by id and saved
     * back only for cash receipts.
     */
    private PaymentType paymentMethod;
    TextView dateView;
    Invoice3 invoice;

    /**
     * Called from the close button; it tells the activity this fragment was selected only when the
     * activity implements FragmentListener, otherwise the click does nothing.
     */
    private void registerHost() {
        Activity parent = getActivity();
        if (parent instanceof FragmentListener) {
            FragmentListener listener = (FragmentListener) parent;
            listener.onFragmentSelected(this);
        }
    }

    private void showPartnerPicker() {
        PartnerActivity.startRegisterFromFragment(getActivity(), InvoiceDataFragment.this);
    }

    /**
     * Sets the invoice's subject from the partner with the given id, or clears it when the id is null.
     */
    private void setPartnerId(Long id, View view) {
        if (this.invoice == null) {
            partnerView.setText(null);
            return;
        }
        MoveSubject subject = this.invoice.getSubject();
        if (subject == null && this.invoice.partnerId != null) {
            // bind a subject from the invoice's partner when none is set
            PartnerEntity p = PartnerEntity.findById(this.invoice.partnerId);
            subject = MoveSubject.createFromInvoice(this.invoice, p);
            this.invoice.setSubject(subject);
        }
        // A null id with an existing subject clears it; a null id and no subject only empties the
        // label.
        if (id == null && subject != null) {
            this.invoice.setSubject(null);
            this.partnerView.setText(null);
        } else if (id != null) {
            PartnerEntity partner = PartnerEntity.findById(id);
            MoveSubject newSubject = MoveSubject.createFromInvoice(invoice, partner);
            // The new subject must point at this invoice, so an id is created for an invoice that
            // has none yet.
            if (newSubject.invoiceId == null) {
                newSubject.invoiceId = invoice.getOrCreateId();
            }
            // The subject is replaced only when it differs, but the label is refreshed either way.
            if (!newSubject.equals(subject)) {
                this.invoice.setSubject(newSubject);
            }
            this.partnerView.setText(newSubject.toString());
        } else {
            this.partnerView.setText(null);
        }
    }

    /**
     * Sets the selected payment method for the invoice total and marks the invoice as paid
     * with the sum of its payments.
     */
    private void applyPaymentType() {
        // Registers the tax-inclusive total under the chosen method; the loop then totals every
        // payment, so amounts on other methods count too, e.g. payments of 30 and 70 give
        // paidAmount 100.
        invoice.addOrSetPayment(paymentMethod, invoice.totalAmountWithTax, false);
        Money paidAmount = Money.ZERO;
        for (InvoicePayment payment : invoice.getPayments()) {
            payment.returnAmount = null;
            paidAmount = paidAmount.add(payment.amount);
        }
        invoice.paidAmount = paidAmount;
        invoice.paid = true;
        invoice.refreshSyncStatus();
    }

    /**
     * Initializes date dialog, type dialog and various bindings
     */
    private void setupViews(View view) {
        view.findViewById(R.id.buttonPartner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPartnerPicker();
            }
        });
        partnerView = (TextView) view.findViewById(R.id.partner);
        // A stored subject found by the invoice's entity id wins over the partner id; an invoice
        // without an entity id skips that lookup.
        final MoveSubject subject = this.invoice.entityId != null ? MoveSubject.findByInvoiceId(this.invoice.entityId) : null;
        if (subject != null) {
            partnerView.setText(subject.name);
        } else if (this.invoice != null && this.invoice.partnerId != null) {
            partner = PartnerEntity.findById(this.invoice.partnerId);
            partnerView.setText(partner.name);
        }
        final Switch paid = (Switch) view.findViewById(R.id.paid);
        final Switch delivered = (Switch) view.findViewById(R.id.delivered);
        final TextView note = (TextView) view.findViewById(R.id.note);
        if (this.invoice != null) {
            // Initial states are set before this run's listeners are attached; on a repeat run the
            // earlier listeners are still attached, and their equality guards keep unchanged
            // values from being saved.
            paid.setChecked(this.invoice.paid);
            delivered.setChecked(this.invoice.delivered);
            note.setText(this.invoice.note);
        }
        paid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves only a real change, so setChecked with the current value writes nothing.
                if (invoice != null && isChecked != invoice.paid) {
                    invoice.paid = isChecked;
                    invoice.saveInTransaction();
                }
            }
        });
        delivered.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (invoice != null && isChecked != invoice.delivered) {
                    invoice.delivered = isChecked;
                    invoice.saveInTransaction();
                }
            }
        });
        view.findViewById(R.id.buttonDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes this fragment, an OnDateSetListener, so the chosen date arrives in
                // onDateSet.
                DatePickerFragment datePicker = DatePickerFragment.newInstance(null, InvoiceDataFragment.this);
                datePicker.show(getFragmentManager(), "DatePickerDialog");
            }
        });
        dateView = (TextView) view.findViewById(R.id.date);
        if (this.invoice != null && this.invoice.deliveryDate != null) {
            // Formatted with the device's locale date format.
            dateView.setText(DateFormat.getDateFormat(getActivity()).format(this.invoice.deliveryDate));
        }

        TextView numberView = (TextView) view.findViewById(R.id.number);
        if (this.invoice != null && this.invoice.number != null) {
            numberView.setText(String.valueOf(invoice.number));
        }

        view.findViewById(R.id.buttonNote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dialog = PinInputDialog.newInstance(getString(R.string.label_comment),
                        invoice != null ? invoice.note : "", true);
                // The answer returns through onConfirm, which recognises it by the tag_note tag
                // given to show.
                dialog.setTargetFragment(InvoiceDataFragment.this, 101);
                dialog.show(getFragmentManager(), "tag_note");
            }
        });
        // Internal invoices hide the paid section.
        if (invoice.type == InvoiceType.INTERNAL)
            ViewUtils.setChildVisibility(view, R.id.layoutPaid, View.GONE);
        // Cash receipts hide the date and paid sections and use the payment method spinner
        // instead.
        if (invoice.type == InvoiceType.CASH_RECEIPT) {
            ((TextView) view.findViewById(R.id.label_note_tv)).setText(R.string.label_comment);
            ViewUtils.setChildVisibility(view, R.id.layout_invoice_date, View.GONE);
            ViewUtils.setChildVisibility(view, R.id.layoutPaid, View.GONE);
            ArrayList<PaymentType> paymentTypes = AppSettings.getActivePaymentTypes();
            String preferredPaymentType = AppSettings.getPreferredPaymentType();
            // With a preferred type set and forced, the list shrinks to that single type.
            if (!TextUtils.isEmpty(preferredPaymentType) && AppSettings.isForcePaymentType()) {
                paymentTypes.clear();
                paymentTypes.add(PaymentType.findByCode(preferredPaymentType));
            }
            // A type restored in onCreate or chosen before a rerun is kept; otherwise the first
            // entry is the default, so the list must not be empty.
            if (paymentMethod == null) {
                paymentMethod = paymentTypes.get(0);
            }
            ViewUtils.fillSpinnerFromArrayById(view, R.id.payment_method, getActivity(), paymentTypes.toArray(), paymentMethod);
            ((Spinner) view.findViewById(R.id.payment_method)).
                    setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(final AdapterView<?> parent, View view, final int position, long id) {
                            // Only remembers the choice; applyPaymentType writes it to the invoice
                            // when the setPaymentType event arrives.
                            paymentMethod = (PaymentType) parent.getItemAtPosition(position);
                        }

                        @Override
                        public void onNothingSelected(final AdapterView<?> parent) {
                            // do nothing
                        }
                    });
        } else {
            ViewUtils.setChildVisibility(view, R.id.layout_payment_method, View.GONE);
        }
    }

    @Override
    public void onConfirm(DialogFragment dialog) {
        // Only the note dialog is handled; getTag returns the tag that was passed to show.
        if (dialog.getTag().equals("tag_note")) {
            String comment = ((PinInputDialog) dialog).getInput();
            // A null input clears the note; any other input is saved and shown only when it
            // differs from the current note.
            if (comment == null) {
                invoice.note = null;
                invoice.saveInTransaction();
                ViewUtils.setViewText(getView(), R.id.note, invoice.note);
            } else if (!comment.equals(invoice.note)) {
                invoice.note = comment;
                invoice.saveInTransaction();
                ViewUtils.setViewText(getView(), R.id.note, invoice.note);
            }
        }
    }

    @Override
    public void onCancelled(DialogFragment dialog) {

    }

    @Override
    public void onOtherChosen(DialogFragment dialog) {

    }

    /**
     * Registers this fragment for events.
     */
    public void registerEventBus() {
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    /**
     * When the view already exists all bindings are redone for the new invoice; otherwise
     * onCreateView binds it later.
     */
    public void setInvoice(Invoice3 invoice) {
        this.invoice = invoice;
        if (getView() != null) {
            setupViews(getView());
        }
    }

    /**
     * Unregisters this fragment from events.
     */
    public void unregisterEventBus() {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            // A missing extra reads as -1 and any negative id becomes null, clearing the partner;
            // an extra of 42 selects partner 42.
            setPartnerId(data.getLongExtra("result", -1) < 0 ? null :
                    data.getLongExtra("result", -1), getView());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement InvoiceHost, otherwise attaching fails with a
            // ClassCastException naming the activity.
            listener = (InvoiceHost) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IInvoiceEditListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // getLong gives 0 when the key is absent, as it is in states saved for invoices that
            // are not cash receipts.
            paymentMethod = PaymentType.findById(savedInstanceState.getLong("paymentMethod"));
        }
        // Relies on onAttach having stored the host; setupViews reads this invoice's fields
        // directly, so it must be set before onCreateView.
        invoice = listener.getInvoice();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_incoming_invoice_data, container, false);
        setupViews(view);
        ((Button) view.findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                registerHost();
            }
        });
        return view;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month,
                          int day) {
        // Only year, month and day are set, so the time of day stays that of the current moment;
        // the month is zero-based as DatePicker supplies it.
        Calendar c = Calendar.getInstance();
        c.set(year, month, day);
        dateView.setText(DateFormat.getDateFormat(getActivity()).format(c.getTime()));
        invoice.deliveryDate = c.getTime();
        invoice.saveInTransaction();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to a detached activity.
        listener = null;
    }

    /**
     * Handler for incoming messages indicating that the user has selected partner or payment type
     * on invoice editing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String event) {
        // "setPartner" opens the partner picker, "setPaymentType" applies the spinner's payment
        // method, and any other string is ignored.
        if (event.equals("setPartner")) {
            showPartnerPicker();
        } else if (event.equals("setPaymentType")) {
            applyPaymentType();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (invoice.type == InvoiceType.CASH_RECEIPT) {
            // Only cash receipts have a payment method to keep; it is stored by entity id for
            // onCreate to look up.
            outState.putLong("paymentMethod", paymentMethod.entityId);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events reach this fragment only between onStart and onStop, because it unregisters when
        // stopped.
        registerEventBus();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterEventBus();
    }

}
