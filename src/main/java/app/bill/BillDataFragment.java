/*
 * Shows the details of one invoice (partner, payments, user, paid and delivered flags, note,
 * fiscal codes and country-specific fields) and saves edits to the partner and the note back to
 * the invoice. The invoice comes from the host activity through InvoiceProvider in onCreate, or
 * later through setInvoice, and bindInvoice then fills the inflated layout from it. Taps on the
 * partner, payment and note rows start a partner picker, a payment screen or a note dialog, but
 * only while isEditable holds. Their results come back through onActivityResult and onConfirm,
 * which update the shared invoice field and refresh only the affected rows.
 */
package app.bill;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.view.bill.BillPaymentActivity;
import eu.ralsaren.pantheonra.view.partner.PartnerActivity;

import app.entity.MoveSubject;
import app.entity.PartnerEntity;
import app.entity.LogPartnerData;
import app.entity.Invoice2;
import app.entity.RSMoveData;
import app.entity.MoveUndoEntity;
import app.entity.InvoicePayment;
import app.entity.User;

import eu.ralsaren.pantheonra.enums.InvoiceType;
import app.enums.Country;

import app.fiscal4.DateFormats;

import app.dialog.FullDialogListener;
import app.dialog.PinInputDialog;

import app.util.ViewUtils;

import app.settings.AppSettings;

import license.LoginManager;

import java.util.List;

public class BillDataFragment extends Fragment implements FullDialogListener{

    /**
     * The invoice being shown and edited. It is set by onCreate from the provider or by
     * setInvoice, and the listeners and binders below read it.
     */
    Invoice2 invoice;
    /**
     * Holds the host activity cast in onAttach; onDetach clears it so the fragment keeps no
     * reference to a detached activity.
     */
    private InvoiceProvider invoiceListener;

    private View.OnClickListener partnerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openPartnerPicker();
        }
    };

    private View.OnClickListener paymentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the payment screen for this invoice's entity id. Request code 102 makes
            // onActivityResult redraw the payment row on return, whatever the result code.
            Intent intent = new Intent(getActivity(), BillPaymentActivity.class);
            intent.putExtra("entity_id", invoice.entityId);
            startActivityForResult(intent, 102);
        }
    };

    private View.OnClickListener noteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showNoteDialog();
        }
    };

    /**
     * Editing needs AppSettings.isFeatureDisabled() to return true and the invoice not to be
     * canceled, so a canceled invoice is read-only under any setting.
     */
    private boolean isEditable() {
        return AppSettings.isFeatureDisabled() && !invoice.canceled;
    }

    private void openPartnerPicker() {
        PartnerActivity.startRegisterFromFragment(getActivity(), this);
    }

    /**
     * The paragon number row appears only for the plain invoice type in Croatia or Montenegro.
     */
    private boolean isParagonNumberVisible() {
        return invoice.type == InvoiceType.INVOICE
                && (AppSettings.getCountry() == Country.CROATIA
                || AppSettings.getCountry() == Country.MONTENEGRO);
    }

    /**
     * The VKR block needs all four conditions: invoice or VKR type, Slovenia, fiscalization
     * enabled, and a non-null vkrNumber.
     */
    private boolean isVkrVisible() {
        return (invoice.type == InvoiceType.INVOICE || invoice.type == InvoiceType.VKR)
                && AppSettings.getCountry() == Country.SLOVENIA
                && AppSettings.isFiscalizationEnabled()
                && invoice.vkrNumber != null;
    }

    private void showNoteDialog() {
        // The dialog opens prefilled with the current note.
        DialogFragment dialog = PinInputDialog.newInstance(getString(R.string.label_comment), invoice.note, true);
        dialog.setTargetFragment(this, 1);
        // onConfirm recognises this dialog only by the "tagNote" tag, so the two strings must
        // match.
        dialog.show(getFragmentManager(), "tagNote");
    }

    private void setClickListener(View view, int rowId, View.OnClickListener listener) {
        // Casts the row to TextView. A null listener removes any handler left by an earlier bind
        // of the same view.
        TextView view2 = (TextView) view.findViewById(rowId);
        view2.setOnClickListener(listener);
    }

    private void updatePartner(Long partnerUid) {
        // A null partnerUid means the partner is being cleared; otherwise a fresh subject snapshot
        // is built from the current partner record.
        MoveSubject newPartner = partnerUid != null ? MoveSubject.createFromInvoice(invoice, PartnerEntity.findById(partnerUid)) : null;

        MoveSubject oldPartner = invoice.getSubject();
        // Invoices without a stored subject fall back to the partner record named by partnerId, so
        // the old and new sides are compared in the same form.
        if (oldPartner == null) {
            oldPartner = invoice.partnerId != null ? MoveSubject.createFromInvoice(invoice, PartnerEntity.findById(invoice.partnerId)) : null;
        }

        // This counts as a change when one side is null and the other is not, or when partner id,
        // name, address or VAT number differ. For example, the same partner with an edited address
        // still differs on address, so the snapshot is rewritten.
        if ((oldPartner != null && newPartner == null) ||
                (oldPartner == null && newPartner != null) ||
                (oldPartner != null && (!oldPartner.partnerId.equals(newPartner.partnerId)
                        || !oldPartner.name.equals(newPartner.name)
                        || !TextUtils.equals(oldPartner.address, newPartner.address)
                        || !TextUtils.equals(oldPartner.vatNumber, newPartner.vatNumber)))) {
            // The undo entry stores partnerUid values rather than row ids. oldValue stays null
            // when the invoice had no partner, and newValue stays null when the partner was
            // cleared.
            MoveUndoEntity undo = new MoveUndoEntity(invoice.entityId, "partner", null, null);
            PartnerEntity oldpartner = newPartner != null ? PartnerEntity.findById(newPartner.partnerId) : null;
            if (oldpartner != null)
                undo.newValue = oldpartner.partnerUid;
            if (invoice.partnerId != null) {
                PartnerEntity oldpartner2 = PartnerEntity.findById(invoice.partnerId);
                undo.oldValue = oldpartner2.partnerUid;
            }
            undo.save();

            // The subject is replaced before the invoice is saved, so both are persisted together
            // after the undo record.
            invoice.setSubject(newPartner);
            invoice.save();
        }

        // The redraw shows the current partner record. With no partner, the row is hidden when
        // read-only, or emptied but kept visible when editable so it can still be tapped.
        if (newPartner != null) {
            PartnerEntity partner = PartnerEntity.findById(newPartner.partnerId);
            setRowValue(getView(), R.id.partner, R.id.textView1, partner);
        } else if (!isEditable()) {
            setRowValue(getView(), R.id.partner, R.id.textView1, null);
        } else {
            ViewUtils.setViewText(getView(), R.id.partner, "");
        }
    }

    /**
     * Fills the layout from invoice. It runs both on a freshly inflated view (onCreateView) and on
     * one already bound (setInvoice).
     */
    private void bindInvoice(View view) {
        MoveSubject subject = MoveSubject.findByInvoiceId(invoice.entityId);
        // The stored subject snapshot wins over the live partner record, so the row shows the
        // partner as saved with the invoice.
        if (subject != null) {
            setRowValue(view, R.id.partner, R.id.textView1, subject);
        } else if (invoice.partnerId != null) {
            setRowValue(view, R.id.partner, R.id.textView1, PartnerEntity.findById(invoice.partnerId));
        } else if (!isEditable()) {
            setRowValue(view, R.id.partner, R.id.textView1, null);
        }

        // The same precedence, subject first and then invoice.partnerId, chooses which partner the
        // data check below applies to.
        Long partnerId = null;
        if (subject != null) {
            partnerId = subject.partnerId;
        } else {
            partnerId = invoice.partnerId;
        }

        if (partnerId != null) {
            PartnerEntity partner = PartnerEntity.findById(partnerId);
            // The check runs only for an existing partner whose isOibEmpty() returns true; the
            // current user is fetched from LoginManager for both the flag and the log entry.
            if (partner != null && partner.isOibEmpty()) {
                // log access to the partner's data, or mask it when logging is not enabled
                if (LoginManager.getOrRestoreUser().isGdpr) {
                    LogPartnerData.createLog(LoginManager.getOrRestoreUser(), partner);
                } else {
                    ViewUtils.maskText(view, R.id.partner);
                }
            }
        }

        showPayments(view);
        String userName = User.findById(invoice.userId).getUserName();
        ViewUtils.setViewText(view, R.id.user, userName);

        TextView paid = (TextView) view.findViewById(R.id.paid);
        TextView delivered = (TextView) view.findViewById(R.id.delivered);
        TextView notPaid = (TextView) view.findViewById(R.id.not_paid);
        TextView notDelivered = (TextView) view.findViewById(R.id.not_delivered);

        // Exactly one view of each paid/not-paid and delivered/not-delivered pair is visible.
        if (invoice.paid) {
            paid.setVisibility(View.VISIBLE);
            notPaid.setVisibility(View.GONE);
        } else {
            paid.setVisibility(View.GONE);
            notPaid.setVisibility(View.VISIBLE);
        }

        if (invoice.delivered) {
            delivered.setVisibility(View.VISIBLE);
            notDelivered.setVisibility(View.GONE);
        } else {
            delivered.setVisibility(View.GONE);
            notDelivered.setVisibility(View.VISIBLE);
        }

        ViewUtils.setViewText(view, R.id.note, invoice.note);

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.fiscalisation);
        // ZKI and JIR are shown only for invoice and VKR types. JIR text is written only when a
        // code is present.
        if (invoice.type == InvoiceType.INVOICE || invoice.type == InvoiceType.VKR) {
            layout.setVisibility(View.VISIBLE);
            ViewUtils.setViewText(view, R.id.zki, invoice.zkiCode);
            String jir = invoice.jirCode;
            if (jir != null)
                ViewUtils.setViewText(view, R.id.jir, jir);
        } else {
            layout.setVisibility(View.GONE);
        }

        ViewUtils.setChildVisibility(view, R.id.canceled, invoice.canceled ? View.VISIBLE : View.GONE);
        if (invoice.canceled) {
            // The cancellation label is followed by the ref of the cancelling document found
            // through findCancellation().
            ViewUtils.setViewText(view, R.id.canceled,
                    getString(R.string.label_receipt_canceled) + " " + invoice.findCancellation().ref);
        }

        // Listeners are recomputed on each bind, so a rebind after cancellation takes the tap
        // actions away.
        setClickListener(view, R.id.partner, isEditable() ? partnerClickListener : null);
        setClickListener(view, R.id.payment, isEditable() ? paymentClickListener : null);
        setClickListener(view, R.id.note, isEditable() ? noteClickListener : null);

        ViewUtils.setChildVisibility(view, R.id.layoutVKR, isVkrVisible() ? View.VISIBLE : View.GONE);
        // The VKR date uses the device's locale date format. These rows are filled even when
        // isVkrVisible hid their block.
        if (invoice.vkrDate != null) {
            ViewUtils.setViewText(view, R.id.textVKRDate,
                    DateFormat.getDateFormat(getActivity()).format(invoice.vkrDate));
        }
        // The internal-number row shows the string form of the invoice totals, or an empty string
        // when there are none.
        ViewUtils.setViewText(view, R.id.textVKRInvoiceInternalNumber,
                invoice.getTotals() != null ? invoice.getTotals().toString() : "");
        ViewUtils.setViewText(view, R.id.textVKRInvoiceNumber, invoice.vkrNumber);
        ViewUtils.setViewText(view, R.id.textVKRSet, invoice.vkrSetNumber);
        ViewUtils.setViewText(view, R.id.textVKRSerial, invoice.vkrSerialNumber);

        // Incoming documents relabel the note as a delivery note and show the delivery date and
        // document number; number may not be set yet.
        if (invoice.type == InvoiceType.INCOMING_INVOICE || invoice.type == InvoiceType.INCOMING_RETURN) {
            ViewUtils.setViewText(view, R.id.labelInvoiceNote, getString(R.string.label_invoice_delivery_note));
            ViewUtils.setChildVisibility(view, R.id.deliveryDateLayout, View.VISIBLE);
            ViewUtils.setChildVisibility(view, R.id.invoiceNumberLayout, View.VISIBLE);
            if (invoice.deliveryDate != null)
                ViewUtils.setViewText(view, R.id.deliveryDate, DateFormat.getDateFormat(getActivity()).format(invoice.deliveryDate));

            // An unset document number shows as empty text rather than "null".
            ViewUtils.setViewText(view, R.id.invoiceNumber, invoice.number != null ? invoice.number.toString() : "");
        } else {
            ViewUtils.setChildVisibility(view, R.id.deliveryDateLayout, View.GONE);
            ViewUtils.setChildVisibility(view, R.id.invoiceNumberLayout, View.GONE);
        }

        // Serbia and Kosovo replace the ZKI and JIR rows with the printed document number from
        // RSMoveData. Other countries show ZKI and JIR and hide the print number.
        if (AppSettings.getCountry() == Country.SERBIA || AppSettings.getCountry() == Country.KOSOVO) {
            ViewUtils.setChildVisibility(view, R.id.layoutZKI, View.GONE);
            ViewUtils.setChildVisibility(view, R.id.layoutJIR, View.GONE);
            ViewUtils.setChildVisibility(view, R.id.layoutPrintNumber, View.VISIBLE);

            RSMoveData rsEntity = RSMoveData.findByInvoice(invoice.entityId);
            if (rsEntity != null) {
                ViewUtils.setViewText(view, R.id.printedDocumentNumber,
                        String.valueOf(rsEntity.invoiceNumber));
            }
        } else {
            ViewUtils.setChildVisibility(view, R.id.layoutZKI, View.VISIBLE);
            ViewUtils.setChildVisibility(view, R.id.layoutJIR, View.VISIBLE);
            ViewUtils.setChildVisibility(view, R.id.layoutPrintNumber, View.GONE);
        }

        ViewUtils.setChildVisibility(view, R.id.layoutParagonNumber,
                isParagonNumberVisible() ? View.VISIBLE : View.GONE);
        // The paragon text is set only when it is not blank; the row's visibility was decided
        // separately just above.
        if (!DateFormats.isBlank(invoice.paragonNumber)) {
            ViewUtils.setViewText(view, R.id.paragonInvoiceNumber, invoice.paragonNumber);
        }

        // Cash receipts hide the whole paid/delivered block.
        if (invoice.type == InvoiceType.CASH_RECEIPT) {
            ViewUtils.setChildVisibility(view, R.id.layout_paid_delivered, View.GONE);
        }
    }

    /**
     * Shows the label (idText) and the value row together with value.toString(), or hides both
     * when value is null. For partners, the text comes from the toString of MoveSubject or
     * PartnerEntity.
     */
    private void setRowValue(View view, int id, int idText, Object value) {
        if (value != null) {
            view.findViewById(idText).setVisibility(View.VISIBLE);
            view.findViewById(id).setVisibility(View.VISIBLE);
            ViewUtils.setViewText(view, id, value.toString());
        } else {
            view.findViewById(idText).setVisibility(View.GONE);
            view.findViewById(id).setVisibility(View.GONE);

        }
    }

    /**
     * Builds one line per payment, with the name followed by ": amount" when an amount exists. For
     * example, two payments give "Cash: 12.50\nCard", and an empty list hides the row and its
     * label.
     */
    private void showPayments(View view) {
        StringBuilder payments = new StringBuilder();
        List<InvoicePayment> invoicePaymentList = invoice.getPayments();
        for (InvoicePayment invoicePayment : invoicePaymentList) {
            payments.append(invoicePayment.paymentTypeName);
            if (invoicePayment.amount != null) {
                payments.append(": ");
                payments.append(invoicePayment.amount.getValue().toPlainString());
            }
            payments.append("\n");
        }
        if (payments.length() > 0) {
            // Drops the trailing newline left by the last payment.
            payments.deleteCharAt(payments.length() - 1);

            ViewUtils.setViewText(view, R.id.payment, payments.toString());
            ViewUtils.setChildVisibility(view, R.id.payment, View.VISIBLE);
            ViewUtils.setChildVisibility(view, R.id.textView3, View.VISIBLE);
        } else {
            ViewUtils.setChildVisibility(view, R.id.payment, View.GONE);
            ViewUtils.setChildVisibility(view, R.id.textView3, View.GONE);
        }
    }

    @Override
    public void onConfirm(DialogFragment dialog) {
        // The tag set in showNoteDialog identifies the note dialog among the dialogs reporting to
        // this listener.
        if ("tagNote".equals(dialog.getTag())) {
            PinInputDialog in = (PinInputDialog) dialog;
            String newValue = in.getValue();
            // Nothing is saved when the text is unchanged, or when the note was null and the
            // dialog returns "", so an empty entry never turns a null note into an empty string.
            if (newValue.equals(invoice.note)) {
                return;
            }
            if (invoice.note == null && TextUtils.isEmpty(newValue)) {
                return;
            }
            invoice.note = in.getValue();
            invoice.save();

            ViewUtils.setViewText(getView(), R.id.note, invoice.note);
        }
    }

    @Override
    public void onCancelled(DialogFragment fragment) {

    }

    @Override
    public void onOtherChosen(DialogFragment fragment) {

    }

    /**
     * Rebinds at once when the view already exists; otherwise onCreateView binds it later.
     */
    public void setInvoice(Invoice2 invoice) {
        this.invoice = invoice;
        if (getView() != null)
            bindInvoice(getView());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 101: {
                if (resultCode == Activity.RESULT_OK) {
                    // A missing or negative "result" extra becomes null, which clears the partner.
                    // For example, 42 becomes partnerUid 42, while the default -1 becomes null.
                    Long partnerUid = data.getLongExtra("result", -1) < 0 ? null :
                            Long.valueOf(data.getLongExtra("result", -1));
                    updatePartner(partnerUid);
                }
            }
            break;
            case 102:
                // Redraws payments whatever the result code, since the payment screen may have
                // changed them.
                showPayments(getView());
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast when the host activity does not implement InvoiceProvider, because onCreate
        // depends on it.
        try {
            invoiceListener = (InvoiceProvider) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IInvoiceListener");
        }

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // onAttach runs before onCreate, so the provider is normally set here and supplies the
        // initial invoice.
        if (invoiceListener != null)
            invoice = invoiceListener.getInvoice();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bill_data, container, false);
        // Without an invoice, the view stays unbound until setInvoice supplies one.
        if (invoice != null)
            bindInvoice(view);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the provider avoids holding the activity after detach.
        invoiceListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putBoolean("created", true);
        super.onSaveInstanceState(bundle);
    }
}
