/*
 * Shows the data of one invoice (partner, payment types, user, paid and delivered flags, note,
 * fiscal codes and country-specific numbers) and lets the user change some of it when the host
 * allows. The host activity must implement IInvoiceListener: it supplies the invoice in onCreate
 * and answers whether data may be edited, and whether only the payment may change. setScreen draws
 * every field and calls editInvoiceData to unlock fields and wire the payment drop-down. The
 * public saveEditedDataForInvoice copies the edited text back into the invoice. Partner and note
 * changes arrive through onActivityResult and the note dialog callback, and are committed at once.
 */
package eu.ralsaren.pantheonra.view.bill;

import android.app.Activity;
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
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.ralsaren.fiscalization.hr.Format;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceChange;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.MoveSubject;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PartnerDataLog;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.RSMoveData;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.enums.Country;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.security.Login;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.view.dialog.IDialogYesNoListener;
import eu.ralsaren.pantheonra.view.dialog.NoteDialogFragment;
import eu.ralsaren.pantheonra.view.partner.PartnerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the yes/no dialog listener so the note dialog, opened with this fragment as its
 * target, can report the edited note back through onDialogPositiveClick.
 */
public class BillReviewDataFragment extends Fragment implements IDialogYesNoListener {

    /**
     * Request code matched in onActivityResult to read the chosen partner id from the returned
     * intent.
     */
    private static final int CHOOSE_PARTNER_REQUEST = 101;
    /**
     * Request code sent by mPaymentTypeListener when it opens BillPaymentActivity; on return only
     * the payment list is redrawn.
     */
    private static final int CHOOSE_PAYMENT_REQUEST = 102;
    /**
     * Tag given to the note dialog; onDialogPositiveClick compares the dialog's tag against it
     * before reading the note.
     */
    private static final String TAG_NOTE = "tagNote";
    /**
     * Invoice being shown, taken from the listener in onCreate or set through setInvoice. Most
     * methods dereference it without a null check, so it must be set before setScreen or any
     * callback runs.
     */
    Invoice mInvoice;
    private IInvoiceListener mListener;
    /**
     * These edit fields are assigned only in editInvoiceData when paymentOnly is false; until then
     * they stay null, and saveEditedDataForInvoice reads them only on that same non-payment-only
     * path.
     */
    private EditText zki;
    private EditText note;
    private EditText jir;
    private EditText invoice_number;
    /**
     * Payment drop-down, assigned only when editing is allowed; saveEditedDataForInvoice treats
     * null as "no payment text".
     */
    private AutoCompleteTextView payment;
    private View.OnClickListener mPartnerListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            getPartner();
        }
    };
    /**
     * Opens the payment activity for this invoice's id; on return onActivityResult redraws the
     * payment lines whatever the result code.
     */
    private View.OnClickListener mPaymentTypeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent i = new Intent(getActivity(), BillPaymentActivity.class);
            i.putExtra("entity_id", mInvoice.id);
            startActivityForResult(i, CHOOSE_PAYMENT_REQUEST);
        }
    };
    private View.OnClickListener mNoteListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            openNoteDialog();
        }
    };

    /**
     * Inflates the layout and fills it only when the invoice is already known; otherwise
     * setInvoice fills it later once the view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bill_data, container, false);
        if (mInvoice != null) {
            setScreen(rootView);
        }
        return rootView;
    }

    /**
     * Casting here fails early with a clear message if the host does not implement
     * IInvoiceListener. It also sets mListener before onCreate, which onCreate relies on to fetch
     * the invoice.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (IInvoiceListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IInvoiceListener");
        }
    }

    /**
     * Clearing the listener makes later edit checks in setScreen and setViewPaymentTypes treat the
     * invoice as read-only.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Pulls the invoice from the host; mListener is only null here if the fragment was not
     * attached, in which case mInvoice keeps whatever setInvoice gave it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mListener != null) {
            mInvoice = mListener.getInvoice();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("created", true);
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows or hides a value together with its label, so a missing value never leaves an orphan
     * caption. The value is written as obj.toString(), so Partner and MoveSubject appear as their
     * own text form.
     */
    private void setTextVisibility(View parent, int viewId, int viewLabelId, Object obj) {
        if (obj != null) {
            parent.findViewById(viewLabelId).setVisibility(View.VISIBLE);
            parent.findViewById(viewId).setVisibility(View.VISIBLE);
            ViewUtil.setText(parent, viewId, obj.toString());
        } else {
            parent.findViewById(viewLabelId).setVisibility(View.GONE);
            parent.findViewById(viewId).setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the click handler of a text view; passing null leaves the view with no click
     * action.
     */
    private void setEditableView(View parent, int viewId, View.OnClickListener listener) {
        TextView v = (TextView) parent.findViewById(viewId);
        v.setOnClickListener(listener);
    }

    /**
     * Fills every part of the layout from mInvoice and decides which fields are editable. It
     * depends on mInvoice being non-null and is rerun in full by setInvoice.
     */
    private void setScreen(View v) {
        // check if invoice data can be edited
        final boolean canEditInvoice = mListener != null && mListener.canEditInvoiceData();
        final boolean paymentOnly = mListener != null && mListener.isPaymentChangeOnly();
        // Without a listener this is false even when the invoice has a partner, which also keeps
        // partner editing off further down.
        final boolean hasPartner = mListener != null && mInvoice.partner_id != null;

        // if invoice data can be edited
        if (canEditInvoice) {
            ViewUtil.setVisibility(v, R.id.saveLayout, View.VISIBLE);
            editInvoiceData(v, paymentOnly);
        } else {
            ViewUtil.setVisibility(v, R.id.saveLayout, View.INVISIBLE);
        }
        // A stored invoice subject takes precedence over the partner id: it is shown first, and
        // its partner id drives the GDPR check below.
        MoveSubject subject = MoveSubject.queryInvoiceSubjectForInvoice(mInvoice.id);
        if (subject != null) {
            setTextVisibility(v, R.id.partner, R.id.textView1, subject);
        } else {
            if (mInvoice.partner_id != null) {
                Partner p = Partner.get(mInvoice.partner_id);
                setTextVisibility(v, R.id.partner, R.id.textView1, p);
            } else if (!changesAllowed()) {
                setTextVisibility(v, R.id.partner, R.id.textView1, null);
            }
        }

        // Picks the partner whose data is actually displayed: the subject's partner if a subject
        // exists, else the invoice's own partner id.
        Long partnerId = null;
        if (subject != null) {
            partnerId = subject.partner_id;
        } else {
            partnerId = mInvoice.partner_id;
        }

        if (partnerId != null) {
            Partner partner =  Partner.get(partnerId);
            // For partners that need GDPR permission, a user with the GDPR flag sees the data and
            // a data-access log entry is created on every redraw; any other user sees the partner
            // field masked.
            if (partner != null && partner.checkGDPRPermission()) {
                if (Login.getCurrentUser().is_gdpr) {
                    PartnerDataLog.createPartnerDataLog(Login.getCurrentUser(), partner);
                } else {
                    ViewUtil.maskSensitiveData(v, R.id.partner);
                }
            }
        }
        // set Payment Types for all Countries
        setViewPaymentTypes(v);

        // The invoice's user must exist, since the result of User.get is used directly.
        ViewUtil.setText(v, R.id.user, User.get(mInvoice.user_id).getSimpleUserName());
        TextView paid = (TextView) v.findViewById(R.id.paid);
        TextView delivered = (TextView) v.findViewById(R.id.delivered);
        TextView notpaid = (TextView) v.findViewById(R.id.not_paid);
        TextView notdelivered = (TextView) v.findViewById(R.id.not_delivered);
        // Each flag toggles a pair of opposite labels so exactly one of paid/not paid and
        // delivered/not delivered is visible.
        if (mInvoice.is_paid) {
            paid.setVisibility(View.VISIBLE);
            notpaid.setVisibility(View.GONE);
        } else {
            paid.setVisibility(View.GONE);
            notpaid.setVisibility(View.VISIBLE);
        }
        if (mInvoice.is_delivered) {
            delivered.setVisibility(View.VISIBLE);
            notdelivered.setVisibility(View.GONE);
        } else {
            delivered.setVisibility(View.GONE);
            notdelivered.setVisibility(View.VISIBLE);
        }
        ViewUtil.setText(v, R.id.note, mInvoice.note);

        LinearLayout l = (LinearLayout) v.findViewById(R.id.fiscalisation);
        // Fiscal codes apply only to regular and VKR invoices; other types hide the whole block.
        if (mInvoice.invoice_type == InvoiceType.INVOICE || mInvoice.invoice_type == InvoiceType.VKR) {
            l.setVisibility(View.VISIBLE);
            ViewUtil.setText(v, R.id.zki, mInvoice.zki_code);
            // JIR text is written only when present, so an empty JIR leaves the field as the
            // layout defines it.
            if (mInvoice.jir_code != null) {
                ViewUtil.setText(v, R.id.jir, mInvoice.jir_code);
            }
        } else {
            l.setVisibility(View.GONE);
        }

        ViewUtil.setVisibility(v, R.id.canceled, mInvoice.is_canceled ? View.VISIBLE : View.GONE);
        if(mInvoice.is_canceled){
            Invoice canceledInvoice = mInvoice.getCanceled();
            // The cancel label names the referenced invoice when one is linked, e.g. the label
            // followed by a space and the reference; otherwise the label alone.
            if (canceledInvoice != null && canceledInvoice.invoice_ref != null) {
                ViewUtil.setText(v, R.id.canceled, getString(R.string.label_receipt_canceled) + " " +
                        canceledInvoice.invoice_ref);
            } else {
                ViewUtil.setText(v, R.id.canceled, getString(R.string.label_receipt_canceled));
            }
        }
        // enable click listeners
        boolean allowFullEdit = canEditInvoice && !paymentOnly && changesAllowed();
        // Partner editing goes further than full editing: in payment-only mode it stays open when
        // the invoice already has a partner. For example, paymentOnly true with a partner gives
        // true, while paymentOnly true without one gives false.
        boolean allowPartnerEdit = allowFullEdit || (paymentOnly && hasPartner);
        setEditableView(v, R.id.partner, allowPartnerEdit ? mPartnerListener : null);
        setEditableView(v, R.id.payment, null); // 'payment' click listener is always disabled
        setEditableView(v, R.id.note, allowFullEdit ? mNoteListener : null);

        // show Veleprodajni račun
        ViewUtil.setVisibility(v, R.id.layoutVKR, isShowVKR() ? View.VISIBLE : View.GONE);

        // The VKR date and numbers are filled even when the VKR layout is hidden, so toggling
        // visibility never needs a refill.
        if (mInvoice.adVKRInvoiceDate != null) {
            ViewUtil.setText(v, R.id.textVKRDate, DateFormat.getDateFormat(getActivity()).format(mInvoice.adVKRInvoiceDate));
        }
        if (mInvoice.getInvoiceNumber() != null) {
            ViewUtil.setText(v, R.id.textVKRInvoiceInternalNumber, mInvoice.getInvoiceNumber().toString());
        } else {
            ViewUtil.setText(v, R.id.textVKRInvoiceInternalNumber, "");
        }

        ViewUtil.setText(v, R.id.textVKRInvoiceNumber, mInvoice.acVKRInvoiceNumber);
        ViewUtil.setText(v, R.id.textVKRSet, mInvoice.acVKRSetNumber);
        ViewUtil.setText(v, R.id.textVKRSerial, mInvoice.acVKRSerialNumber);

        // Incoming invoices and returns relabel the note as a delivery note and show their
        // delivery date and supplier invoice number; all other types hide both rows.
        if (mInvoice.invoice_type == InvoiceType.INCOMING_INVOICE
                || mInvoice.invoice_type == InvoiceType.INCOMING_RETURN) {

            ViewUtil.setText(v, R.id.labelInvoiceNote, getString(R.string.label_invoice_delivery_note));
            ViewUtil.setVisibility(v, R.id.deliveryDateLayout, View.VISIBLE);
            ViewUtil.setVisibility(v, R.id.invoiceNumberLayout, View.VISIBLE);
            if (mInvoice.delivery_uts != null) {
                ViewUtil.setText(v, R.id.deliveryDate, DateFormat.getDateFormat(getActivity()).format(mInvoice.delivery_uts));
            }
            ViewUtil.setText(v, R.id.invoiceNumber, mInvoice.invoice_num != null ? mInvoice.invoice_num.toString() : "");
        } else {
            ViewUtil.setVisibility(v, R.id.deliveryDateLayout, View.GONE);
            ViewUtil.setVisibility(v, R.id.invoiceNumberLayout, View.GONE);
        }

        // ZKI and JIR are shown in every country except Serbia and Kosovo, where the printed
        // document number from the move data replaces them.
        if (AppSettings.getCountry() != Country.SERBIA && AppSettings.getCountry() != Country.KOSOVO) {
            ViewUtil.setVisibility(v, R.id.layoutZKI, View.VISIBLE);
            ViewUtil.setVisibility(v, R.id.layoutJIR, View.VISIBLE);
            ViewUtil.setVisibility(v, R.id.layoutPrintNumber, View.GONE);
        } else {
            ViewUtil.setVisibility(v, R.id.layoutZKI, View.GONE);
            ViewUtil.setVisibility(v, R.id.layoutJIR, View.GONE);
            ViewUtil.setVisibility(v, R.id.layoutPrintNumber, View.VISIBLE);

            // The printed number appears only if a move data record exists for this invoice;
            // otherwise the field keeps its layout text.
            RSMoveData data = RSMoveData.queryByInvoiceId(mInvoice.id);
            if (data != null) {
                ViewUtil.setText(v, R.id.printedDocumentNumber, String.valueOf(data.invoiceNumber));
            }
        }

        ViewUtil.setVisibility(v, R.id.layoutParagonNumber, isShowParagon() ? View.VISIBLE : View.GONE);

        // The paragon number is written only when non-empty, independent of whether its layout is
        // visible.
        if (!Format.isEmpty(mInvoice.paragon_invoice_number)) {
            ViewUtil.setText(v, R.id.paragonInvoiceNumber, mInvoice.paragon_invoice_number);
        }
        // hide paid/delivered layout for 'gotovinski račun'
        if (mInvoice.invoice_type == InvoiceType.CASH_RECEIPT) {
            // Cash receipts hide the paid/delivered row entirely, overriding the flag labels set
            // above.
            ViewUtil.setVisibility(v, R.id.layout_paid_delivered, View.GONE);
        }

    }

    /**
     * Makes PAYMENT editable and, unless only payments may change, ZKI, JIR, invoice number and NOTE
     *
     * @param v root view
     * @param paymentOnly allow editing only payments
     */
    private void editInvoiceData(View v, boolean paymentOnly) {
        // The payment field becomes focusable here so it can open its drop-down; read-only screens
        // never reach this code.
        payment = (AutoCompleteTextView) v.findViewById(R.id.payment);
        payment.setFocusable(true);
        payment.setFocusableInTouchMode(true);

        // The offered types depend on paymentOnly, using the same cash/card/account rule that
        // saveEditedDataForInvoice enforces.
        ArrayList<PaymentType> dataList = getPaymentTypeOptions(paymentOnly);
        ArrayAdapter<PaymentType> arrayAdapter = new ArrayAdapter<PaymentType>(getActivity(), android.R.layout.simple_list_item_1, dataList);
        payment.setAdapter(arrayAdapter);
        payment.setThreshold(0);
        // Only the first stored payment type is put into the field as its starting text.
        if (mInvoice != null && mInvoice.getPaymentTypes() != null && !mInvoice.getPaymentTypes().isEmpty()) {
            //TODO za multiple payment treba popraviti
            InvoicePaymentType currentPayment = mInvoice.getPaymentTypes().get(0);
            if (currentPayment != null && currentPayment.payment_type_name != null) {
                payment.setText(currentPayment.payment_type_name);
            }
        }
        // Focus and click both open the drop-down, so the full list appears without the user
        // typing a filter.
        payment.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    payment.showDropDown();
                }
            }
        });
        payment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                payment.showDropDown();
            }
        });
        payment.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter holds PaymentType objects, so the chosen row is cast back to read
                // its id and method.
                PaymentType selectedPaymentType = (PaymentType) parent.getItemAtPosition(position);

                if (selectedPaymentType == null) {
                    return; //Invalid payment method
                }

                String selectedItem = selectedPaymentType.toString();
                payment.setText(selectedItem);

                //For invoices, the selected payment type replaces the others
                //and takes over their total amount (or the invoice amount)
                if (mInvoice != null && mInvoice.invoice_type == InvoiceType.INVOICE) {
                    //DELETE ALL payment types and only add this one.
                    ArrayList<InvoicePaymentType> currentPaymentTypes = mInvoice.getPaymentTypes();
                    // Sums the amounts of the current payment types to move onto the chosen type;
                    // null amounts are skipped. For example, 30 and 20 give 50.
                    BDecimal amountToTransfer = BDecimal.ZERO;
                    if (currentPaymentTypes != null && !currentPaymentTypes.isEmpty()) {
                        for (InvoicePaymentType ipt : currentPaymentTypes) {
                            if (ipt.amount != null) {
                                amountToTransfer = amountToTransfer.add(ipt.amount);
                            }
                        }
                    }
                    // If nothing was summed (no types, or all null or zero), the invoice's total
                    // with tax is used instead.
                    if (amountToTransfer.same(BDecimal.ZERO)) {
                        if (mInvoice.total_amount_with_tax != null) {
                            amountToTransfer = mInvoice.total_amount_with_tax;
                        }
                    }
                    // Only a positive amount triggers the swap; with nothing to transfer the text
                    // changes but the stored payment types stay as they were.
                    if (amountToTransfer.above(BDecimal.ZERO)) {
                        //Delete all other types
                        ArrayList<InvoicePaymentType> paymentTypesToRemove = new ArrayList<>();
                        // Collects first and removes after, because removing from the list while
                        // iterating it would throw a ConcurrentModificationException. Entries
                        // already carrying the chosen type's id are kept.
                        for (InvoicePaymentType ipt : mInvoice.getPaymentTypes()) {
                            if (!ipt.payment_type_id.equals(selectedPaymentType.id)) {
                                paymentTypesToRemove.add(ipt);
                            }
                        }
                        for (InvoicePaymentType ipt : paymentTypesToRemove) {
                            mInvoice.getPaymentTypes().remove(ipt);
                        }

                        //Add the new payment method
                        mInvoice.addPaymentType(selectedPaymentType, amountToTransfer, true);

                        //Reset the payment type view for the user.
                        if (getView() != null) {
                            setViewPaymentTypes(getView());
                        }
                    }
                }
            }
        });

        // Note, ZKI, invoice number and JIR are unlocked only outside payment-only mode.
        if (!paymentOnly) {
            note = (EditText) v.findViewById(R.id.note);
            note.setFocusable(true);
            note.setFocusableInTouchMode(true);
            zki = (EditText) v.findViewById(R.id.zki);
            zki.setFocusable(true);
            zki.setFocusableInTouchMode(true);
            invoice_number = (EditText) v.findViewById(R.id.invoiceNumber);
            // The invoice number is editable only while unset, and JIR only while empty, so a
            // value once assigned cannot be retyped here.
            if (mInvoice.invoice_num == null) {
                invoice_number.setFocusable(true);
                invoice_number.setFocusableInTouchMode(true);
            }
            jir = (EditText) v.findViewById(R.id.jir);
            if (TextUtils.isEmpty(mInvoice.jir_code)) {
                jir.setFocusable(true);
                jir.setFocusableInTouchMode(true);
            }
        }
    }

    /**
     * Save edited data for invoice. ZKI, JIR, Payment, Note
     *
     * @param paymentOnly save only the payment type
     * @param restrictPaymentToCashOrCard allow only CASH & CARD (and ACCOUNT when there is no partner)
     * @return false if the payment type is not allowed
     */
    public boolean saveEditedDataForInvoice(boolean paymentOnly, boolean restrictPaymentToCashOrCard) {

        //Payment can always be changed
        String payment_type = null;
        // Payment text is read even in payment-only mode; a null field means editing was never
        // enabled, and the payment step is then skipped.
        if (payment != null) {
            payment_type = payment.getText().toString();
        }

        // Needs zki, note and jir, which exist only if editInvoiceData ran with paymentOnly false.
        // These values are written onto mInvoice before the payment is checked, so they stay set
        // even when the method returns false.
        if (!paymentOnly) {
            String zki_code = zki.getText().toString();
            String note_text = note.getText().toString();
            String jir_code = jir.getText().toString();

            Map<String, String> textValues = new HashMap<>();
            textValues.put("zki_code", zki_code);
            textValues.put("note_text", note_text);
            textValues.put("payment_type", payment_type);
            textValues.put("jir_code", jir_code);

            //ADD VALUES TO INVOICE
            mInvoice.jir_code = jir_code;
            mInvoice.zki_code = zki_code;
            mInvoice.note = note_text;
        }

        //Update the payment type, also in payment-only mode
        // Several payments are listed one a line until a single type is picked; they stay as they are.
        if (!TextUtils.isEmpty(payment_type) && !payment_type.contains("\n")) {

            //Look up payment type by name
            PaymentType newPaymentType = PaymentType.getByName(payment_type);
            // Text that matches no payment type name leaves the payment unchanged; it counts as a
            // failure only under the cash/card restriction.
            if (newPaymentType == null) {
                if (restrictPaymentToCashOrCard) {
                    ViewUtil.toastError(R.string.toast_payment_type_restricted);
                    return false;
                }
                return true;

            } else {
                // A partner counts as present through either the partner id or a stored invoice
                // subject.
                boolean hasPartner = mInvoice != null && (mInvoice.partner_id != null ||
                        mInvoice.getInvoiceSubject() != null);
                // Under the restriction, cash and card are always accepted, and account only when
                // the invoice has no partner. For example, an account type on an invoice with a
                // partner shows the error toast and returns false.
                if (restrictPaymentToCashOrCard) {
                    boolean allowed = newPaymentType.payment_method == PaymentMethod.CASH ||
                            newPaymentType.payment_method == PaymentMethod.CARD;
                    if (!hasPartner && newPaymentType.payment_method == PaymentMethod.ACCOUNT) {
                        allowed = true;
                    }
                    if (!allowed) {
                        ViewUtil.toastError(R.string.toast_payment_type_restricted);
                        return false;
                    }
                }


                if (newPaymentType != null) {
                    //DELETE ALL payment types and only add this one.
                    if (mInvoice.invoice_type == InvoiceType.INVOICE) {

                        //Delete all other types
                        ArrayList<InvoicePaymentType> paymentTypesToRemove = new ArrayList<>();
                        // For regular invoices the picked type replaces every other type and gets
                        // the full total with tax, unlike the drop-down handler, which moves the
                        // sum of the existing amounts.
                        for (InvoicePaymentType ipt : mInvoice.getPaymentTypes()) {
                            if (!ipt.payment_type_id.equals(newPaymentType.id)) {
                                paymentTypesToRemove.add(ipt);
                            }
                        }
                        for (InvoicePaymentType ipt : paymentTypesToRemove) {
                            mInvoice.getPaymentTypes().remove(ipt);
                        }

                        //Add the new payment method
                        mInvoice.addPaymentType(newPaymentType, mInvoice.total_amount_with_tax, true);
                    }
                }
            }
        }
        // Reached when the payment text is empty, spans several lines, or a valid type was
        // applied.
        return true;
    }

    /**
     * VKR data is shown only for regular or VKR invoices in Slovenia with a license valid for the
     * country and a VKR invoice number present.
     */
    private boolean isShowVKR() {
        // country == Slovenia and use invoice and software fiskal
        return ((mInvoice.invoice_type == InvoiceType.INVOICE || mInvoice.invoice_type == InvoiceType.VKR)
                && (AppSettings.getCountry() == Country.SLOVENIA)
                && AppSettings.isLicenseValidForCountry()
                && mInvoice.acVKRInvoiceNumber != null);
    }

    /**
     * The paragon number row is for regular invoices in Croatia or Montenegro only.
     */
    private boolean isShowParagon() {
        return mInvoice.invoice_type == InvoiceType.INVOICE
                && (AppSettings.getCountry() == Country.CROATIA
                || AppSettings.getCountry() == Country.MONTENEGRO);
    }

    /**
     * Returns every payment type, or in payment-only mode only cash and card, plus account when
     * the invoice has neither a partner id nor a subject.
     */
    private ArrayList<PaymentType> getPaymentTypeOptions(boolean paymentOnly) {

        ArrayList<PaymentType> dataList = PaymentType.query();

        //When only payments may change, offer only CASH and CARD
        //(and ACCOUNT when there is no partner).
        if (paymentOnly) {
            boolean hasPartner = mInvoice != null && (mInvoice.partner_id != null ||
                    mInvoice.getInvoiceSubject() != null);
            ArrayList<PaymentType> fixed = new ArrayList<PaymentType>();
            for (PaymentType dataListItem : dataList) {
                if (dataListItem.payment_method == PaymentMethod.CASH ||
                        dataListItem.payment_method == PaymentMethod.CARD) {
                    fixed.add(dataListItem);
                } else if (!hasPartner && dataListItem.payment_method == PaymentMethod.ACCOUNT) {
                    fixed.add(dataListItem); //Also add the account payment, but only when no partner.
                }
            }
            return fixed;
        }

        return dataList;
    }

    /**
     * Lists the invoice's payment types one per line. Amounts are appended only when the invoice
     * is not editable, so an editable view shows bare names that PaymentType.getByName can look
     * up. For example, read-only Cash 10.5 and Card 4 become "Cash: " plus the round2 value of
     * 10.5, then a new line, then "Card: " plus the round2 value of 4.
     */
    private void setViewPaymentTypes(View rootView) {
        final boolean canEditInvoice = mListener != null && mListener.canEditInvoiceData();
        StringBuilder paymentTypes = new StringBuilder();

        for (InvoicePaymentType ipt : mInvoice.getPaymentTypes()) {
            paymentTypes.append(ipt.payment_type_name);
            if (!canEditInvoice && ipt.amount != null) {
                paymentTypes.append(": ");
                paymentTypes.append(ipt.amount.round2().toPlainString());
            }
            paymentTypes.append("\n");
        }
        // Drops the trailing newline. An empty list hides the field and its label rather than
        // showing a blank row.
        if (paymentTypes.length() > 0) {
            paymentTypes.deleteCharAt(paymentTypes.length() - 1);
            ViewUtil.setText(rootView, R.id.payment, paymentTypes.toString());
            ViewUtil.setVisibility(rootView, R.id.payment, View.VISIBLE);
            ViewUtil.setVisibility(rootView, R.id.textView3, View.VISIBLE);
        } else {
            ViewUtil.setVisibility(rootView, R.id.payment, View.GONE);
            ViewUtil.setVisibility(rootView, R.id.textView3, View.GONE);
        }
    }

    /**
     * Opens the note editor with the current note. Targeting this fragment sends the result to
     * onDialogPositiveClick, where TAG_NOTE identifies it.
     */
    private void openNoteDialog() {
        NoteDialogFragment df = NoteDialogFragment.getInstance(getString(R.string.label_comment), mInvoice.note, true);
        df.setTargetFragment(this, 1);
        df.show(getFragmentManager(), TAG_NOTE);
    }

    /**
     * Replaces the shown invoice and redraws at once if the view exists; otherwise onCreateView
     * draws it later.
     */
    public void setInvoice(Invoice i) {
        mInvoice = i;
        if (getView() != null) {
            setScreen(getView());
        }
    }

    /**
     * Hands this fragment to the partner picker so its answer arrives in onActivityResult.
     */
    private void getPartner() {
        PartnerActivity.startForResponse(getActivity(), this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Long result;

        switch (requestCode) {
            case CHOOSE_PARTNER_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // A missing or negative id means no partner was chosen, and it is passed on as
                    // null so the partner gets cleared.
                    if (data.getLongExtra("result", -1) < 0) {
                        result = null;
                    } else {
                        result = data.getLongExtra("result", -1);
                    }
                    setPartnerAndCommit(result);
                }
                break;
            case CHOOSE_PAYMENT_REQUEST:
                // Redraws the payment lines because the payment activity may have changed the
                // invoice's payment types.
                setViewPaymentTypes(getView());
                break;
        }
    }

    /**
     * Replaces the invoice's subject with one built from the chosen partner, or clears it for
     * null. It logs an InvoiceChange and commits both records, but only when something really
     * differs.
     */
    private void setPartnerAndCommit(Long partnerId) {
        MoveSubject newSubject = null;
        if (partnerId != null) {
            newSubject = MoveSubject.from(mInvoice, Partner.get(partnerId));
        }

        // The old subject is the stored one or, failing that, one rebuilt from the invoice's
        // partner id, so both are compared in the same form.
        MoveSubject subjects = mInvoice.getInvoiceSubject();
        MoveSubject oldSubject = null;
        if (subjects != null) {
            oldSubject = subjects;
        } else if (mInvoice.partner_id != null) {
            oldSubject = MoveSubject.from(mInvoice, Partner.get(mInvoice.partner_id));
        }

        //Update only if actually different
        boolean hasChanged = false;
        // Adding or removing a partner always counts as a change.
        if (oldSubject != null && newSubject == null) {
            hasChanged = true;
        } else if (oldSubject == null && newSubject != null) {
            hasChanged = true;
        } else if (oldSubject != null && newSubject != null) {
            // Subjects differ on partner id or on name, address or VAT number. A field that is
            // null on the old subject is not compared, so old name null and new name "X" alone is
            // not a change.
            if (!oldSubject.partner_id.equals(newSubject.partner_id) ||
                    (oldSubject.name != null && !oldSubject.name.equals(newSubject.name)) ||
                    (oldSubject.address != null && !oldSubject.address.equals(newSubject.address)) ||
                    (oldSubject.vat_number != null && !oldSubject.vat_number.equals(newSubject.vat_number))) {
                hasChanged = true;
            }
        }
        //Validate
        if (!hasChanged) {
            return;
        }

        // Records the change by partner uid: new value from the chosen partner, old value from the
        // invoice's current partner id, either left null when missing.
        InvoiceChange change = new InvoiceChange(mInvoice.id, "partner", null, null);
        if (newSubject != null && newSubject.partner_id != null) {
            Partner p = Partner.get(newSubject.partner_id);
            if (p != null) {
                change.new_value = p.partner_uid;
            }
        }
        if (mInvoice.partner_id != null) {
            Partner p = Partner.get(mInvoice.partner_id);
            if (p != null) {
                change.old_value = p.partner_uid;
            }
        }
        change.saveAndCommit();

        // The change log is committed before the subject and invoice are saved. After that the
        // partner row is redrawn from the new subject.
        mInvoice.setAndSaveMoveSubject(newSubject);
        mInvoice.saveAndCommit();

        if (newSubject != null && newSubject.partner_id != null) {
            Partner partner = Partner.get(newSubject.partner_id);
            setTextVisibility(getView(), R.id.partner, R.id.textView1, partner);
        } else {
            setTextVisibility(getView(), R.id.partner, R.id.textView1, null);
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        if (TAG_NOTE.equals(dialog.getTag())) {
            String note = ((NoteDialogFragment) dialog).getNote();
            // Saves only a real change. A null stored note with an empty dialog note is treated as
            // unchanged; for example, null versus "" skips the save.
            if (!note.equals(mInvoice.note) && (mInvoice.note != null || !TextUtils.isEmpty(note))) {
                mInvoice.note = ((NoteDialogFragment) dialog).getNote();
                mInvoice.saveAndCommit();
                ViewUtil.setText(getView(), R.id.note, mInvoice.note);
            }
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        /* NOOP */
    }

    @Override
    public void onDialogCancel(DialogFragment dialog) {
        /* NOOP */
    }

    /**
     * Full editing needs the global setting checked by isNeverEnabled and an invoice that is not
     * canceled; this also decides whether an empty partner row stays visible.
     */
    private boolean changesAllowed() {
        return AppSettings.isNeverEnabled() && !mInvoice.is_canceled;
    }

}
