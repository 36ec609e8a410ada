/*
 * Shows and edits the details of one invoice owned by the host activity, which must implement
 * InvoiceListener. The invoice arrives from the listener in onCreate or later through setInvoice,
 * and bindView fills the layout from it, choosing which cards are visible by invoice type, country
 * and the open and read-only flags. Partner, payment and note changes come back through the
 * partner picker result, the bill payment result and the note dialog's onConfirm; each updates the
 * invoice and refreshes its part of the view. saveFields copies typed inputs back into the invoice
 * and checks the chosen payment type.
 */
package invoice;

import eu.ralsaren.pantheonra.enums.InvoiceType;
import app.model.Invoice2;
import app.model.InvoicePayment;
import app.model.MoveSubject;
import app.model.MoveUndoEntity;
import app.model.Partner;
import app.model.PartnerDataLog;
import app.model.PaymentType;
import app.model.RsMoveData;
import app.model.UserEntity;

import app.enums.Country;
import eu.ralsaren.pantheonra.enums.PaymentMethod;

import app.util.ViewHelper;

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

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.view.bill.BillPaymentActivity;
import eu.ralsaren.pantheonra.view.partner.PartnerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.config.AppSettings;

import app.mode.SessionManager;

import app.money.Money;

import fiscal2.FiscalFormat;

import app.dialog.FullDialogListener;
import eu.ralsaren.pantheonra.view.dialog.NoteDialogFragment;

public class InvoiceDetailFragment extends Fragment implements FullDialogListener {

	/**
	 * Set in onAttach and cleared in onDetach; while it is null, bindView and updatePaymentList
	 * treat the invoice as neither open nor read-only.
	 */
	private InvoiceListener listener;
	/**
	 * These four inputs are only looked up in setupInputs when its flag is false, so otherwise
	 * they stay null.
	 */
	private EditText zkiInput;
	private EditText noteInput;
	private EditText jirInput;
	private EditText paymentInput;
	private AutoCompleteTextView paymentTypeInput;
	/**
	 * bindView reads its fields directly, so it must be set before bindView runs; onCreateView
	 * skips binding while it is null.
	 */
	Invoice2 invoice;

	private View.OnClickListener partnerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openPartnerPicker();
		}
	};

	private View.OnClickListener billPaymentClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), BillPaymentActivity.class);
			intent.putExtra("entity_id", invoice.rowId);
			// Request code 102 is handled in onActivityResult, which redraws the payment list
			// whatever the result code.
			startActivityForResult(intent, 102);
		}
	};

	private View.OnClickListener tagNoteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showTagNoteDialog();
		}
	};

	/**
	 * bindView passes the read-only flag as isOpen, so for a read-only invoice the payment choices
	 * are filtered and the extra inputs are not looked up.
	 */
	private void setupInputs(View view, boolean isOpen) {
		paymentTypeInput = (AutoCompleteTextView) view.findViewById(R.id.paymentType);
		paymentTypeInput.setFocusable(true);
		paymentTypeInput.setFocusableInTouchMode(true);
		ArrayList<PaymentType> paymentTypes = getPaymentMethods(isOpen);
		ArrayAdapter<PaymentType> adapterPt = new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_list_item_1, paymentTypes);
		paymentTypeInput.setAdapter(adapterPt);
		// Threshold 0, together with the focus and click handlers below, shows the whole list
		// without any typing.
		paymentTypeInput.setThreshold(0);

		// Pre-fills the first stored payment's type name, when there is one.
		if (invoice != null && invoice.getPayments() != null && !invoice.getPayments().isEmpty()) {
			InvoicePayment payment = invoice.getPayments().get(0);
			if(payment != null) {
				String paymentTypeName = payment.paymentTypeName;
				if (paymentTypeName != null) {
					paymentTypeInput.setText(paymentTypeName);
				}
			}
		}
		paymentTypeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					paymentTypeInput.showDropDown();
				}
			}
		});
		// bindView sets this view's click listener again after calling setupInputs, and a view
		// keeps one click listener, so that later call decides what a click does; focus still
		// opens the drop-down.
		paymentTypeInput.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				paymentTypeInput.showDropDown();
			}
		});
		paymentTypeInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PaymentType paymentType = (PaymentType) parent.getItemAtPosition(position);
				if (paymentType == null) {
					return;
				}
				String paymentTypeName = paymentType.toString();
				paymentTypeInput.setText(paymentTypeName);
				// Only INVOICE-type invoices rewrite their payments. The amount is the sum of the
				// current payments, or the total with tax when that sum is zero; nothing changes
				// unless it is positive. Example: cash 30 and card 70, card chosen: total 100, the
				// cash payment is removed and setPayment gets card and 100.
				if (invoice != null && invoice.invoiceType == InvoiceType.INVOICE) {
					ArrayList<InvoicePayment> payments = invoice.getPayments();
					Money total = Money.ZERO;
					if (payments != null && !payments.isEmpty()) {
						for (InvoicePayment payment : payments) {
							if (payment.amount != null) {
								total = total.add(payment.amount);
							}
						}
					}
					if(total.equalTo(Money.ZERO) && invoice.totalAmountWithTax != null) {
						total = invoice.totalAmountWithTax;
					}
					if (total.greaterThan(Money.ZERO)) {
						// Removals are collected first, since removing from the list while
						// iterating it would throw ConcurrentModificationException.
						ArrayList<InvoicePayment> paymentsToDelete = new ArrayList<InvoicePayment>();
						for (InvoicePayment p : invoice.getPayments()) {
							if (!p.paymentTypeId.equals(paymentType.rowId)) {
								paymentsToDelete.add(p);
							}
						}

						for (InvoicePayment p : paymentsToDelete) {
							invoice.getPayments().remove(p);
						}

						invoice.setPayment(paymentType, total, true);
						if (getView() != null) {
							updatePaymentList(getView());
						}
					}

				}
			}
		});

		// Note and ZKI inputs become focusable; the payment and JIR inputs only while the invoice
		// has no invoiceNum and no JIR code respectively, otherwise they keep the layout's focus
		// setting.
		if (!isOpen) {
			noteInput = (EditText) view.findViewById(R.id.noteInput);
			noteInput.setFocusable(true);
			noteInput.setFocusableInTouchMode(true);

			zkiInput = (EditText) view.findViewById(R.id.zki_code);
			zkiInput.setFocusable(true);
			zkiInput.setFocusableInTouchMode(true);

			paymentInput = (EditText) view.findViewById(R.id.invoicePaymentInput);
			if(invoice.invoiceNum == null) {
				paymentInput.setFocusable(true);
				paymentInput.setFocusableInTouchMode(true);
			}
			jirInput = (EditText) view.findViewById(R.id.jir_code);
			if(TextUtils.isEmpty(invoice.jirCode)) {
				jirInput.setFocusable(true);
				jirInput.setFocusableInTouchMode(true);
			}
		}
	}

	private boolean isPartnerEditable() {
		// Partner changes need the AppSettings.isNeverEnabled flag and an invoice that is not
		// canceled.
		return AppSettings.isNeverEnabled() && !invoice.canceled;
	}

	private void openPartnerPicker() {
		PartnerActivity.startRegisterFromFragment(getActivity(), this);
	}

	/**
	 * With isOpen false every payment type is offered. Otherwise only cash and card, plus account
	 * types when the invoice has neither a partnerId nor a subject; saveFields applies the same
	 * rule on insert.
	 */
	private ArrayList<PaymentType> getPaymentMethods(boolean isOpen) {
		ArrayList<PaymentType> allMethods = PaymentType.findAll();

		if (!isOpen) {
			return allMethods;
		}

		boolean hasPartner = invoice != null &&
				(invoice.partnerId != null || invoice.getSubject() != null);

		ArrayList<PaymentType> methods = new ArrayList<>();

		for (PaymentType type : allMethods) {
			if (type.paymentMethod == PaymentMethod.CASH || type.paymentMethod == PaymentMethod.CARD) {
				methods.add(type);
			} else if (!hasPartner && type.paymentMethod == PaymentMethod.ACCOUNT) {
				methods.add(type);
			}
		}

		return methods;
	}

	/**
	 * Drives the paragon card: visible only for INVOICE-type invoices with the country set to
	 * Croatia or Montenegro.
	 */
	private boolean isFiscalizationRequired() {
		return invoice.invoiceType == InvoiceType.INVOICE && (AppSettings.getCountry() == Country.CROATIA || AppSettings.getCountry() == Country.MONTENEGRO);
	}

	/**
	 * Drives the VKR card: INVOICE or VKR type, Slovenia, a license valid for the country and a
	 * vkrInvoiceNumber must all hold.
	 */
	private boolean isJournalRequired() {
		return (invoice.invoiceType == InvoiceType.INVOICE || invoice.invoiceType == InvoiceType.VKR)
				&& (AppSettings.getCountry() == Country.SLOVENIA)
				&& AppSettings.isLicenseValidForCountry() && invoice.vkrInvoiceNumber != null;
	}

	private void showTagNoteDialog() {
		DialogFragment dialog = NoteDialogFragment.getInstance(getString(R.string.new_note_title), invoice.note, true);

		// The target fragment lets the dialog report back through FullDialogListener. onAmountEntered
		// recognises it by the "tagNote" tag.
		dialog.setTargetFragment(this, 1);
		dialog.show(getFragmentManager(), "tagNote");
	}

	/**
	 * The view must be a TextView; a null listener clears any click handler it had.
	 */
	private void setClickListener(View view, int id, View.OnClickListener listener) {
		TextView targetView = (TextView) view.findViewById(id);

		targetView.setOnClickListener(listener);
	}

	/**
	 * partnerId is the picked partner, or null to clear it. Both sides become MoveSubjects, the
	 * current one built from invoice.partnerId when the invoice has no subject, so they can be
	 * compared field by field.
	 */
	private void updatePartner(Long partnerId) {
		MoveSubject subject = null;

		if (partnerId != null) {
			subject = MoveSubject.create(invoice, Partner.findByPartnerId(partnerId));
		}

		MoveSubject invoiceSubject = invoice.getSubject();

		if (invoiceSubject == null && invoice.partnerId != null) {
			invoiceSubject = MoveSubject.create(invoice, Partner.findByPartnerId(invoice.partnerId));
		}

		// Nothing to do when the chosen partner matches the current one
		if (invoiceSubject == null && subject == null) {
			return;
		} else if (invoiceSubject != null && subject != null
				&& invoiceSubject.partnerId.equals(subject.partnerId)
				&& (invoiceSubject.name == null || invoiceSubject.name.equals(subject.name))
				&& (invoiceSubject.address == null || invoiceSubject.address.equals(subject.address))
				&& (invoiceSubject.vatNumber == null || invoiceSubject.vatNumber.equals(subject.vatNumber))) {
			return;
		}

		// A null name, address or VAT number on the current subject counts as a match above. The
		// undo record keeps the old and new partner UIDs, each left null when its partner is not
		// found, and is saved before the invoice.
		MoveUndoEntity undoEntity = new MoveUndoEntity(invoice.rowId, "partner", null, null);

		if (subject != null && subject.partnerId != null) {
			Partner partner = Partner.findByPartnerId(subject.partnerId);

			if (partner != null) {
				undoEntity.newValue = partner.partnerUid;
			}
		}

		if (invoice.partnerId != null) {
			Partner partner = Partner.findByPartnerId(invoice.partnerId);

			if (partner != null) {
				undoEntity.oldValue = partner.partnerUid;
			}
		}

		undoEntity.saveInTransaction();

		// setSubject receives null when the partner is cleared, and the partner row is then hidden
		// through setValueOrHide.
		invoice.setSubject(subject);
		invoice.saveInTransaction();

		if (subject != null && subject.partnerId != null) {
			Partner partner = Partner.findByPartnerId(subject.partnerId);

			setValueOrHide(getView(), R.id.partner, R.id.partnerLabel, partner);
		} else {
			setValueOrHide(getView(), R.id.partner, R.id.partnerLabel, null);
		}
	}

	/**
	 * hasPartner needs a listener and a partnerId on the invoice, and only decides whether a
	 * read-only partner row stays clickable.
	 */
	private void bindView(View view) {
		boolean isOpen = listener != null && listener.isInvoiceOpen();
		boolean isReadOnly = listener != null && listener.isReadOnly();
		boolean hasPartner = listener != null && invoice.partnerId != null;

		if (isOpen) {
			ViewHelper.setVisibilityById(view, R.id.paymentTypeSet, View.VISIBLE);
			setupInputs(view, isReadOnly);
		} else {
			ViewHelper.setVisibilityById(view, R.id.paymentTypeSet, View.INVISIBLE);
		}

		// A stored subject takes precedence over the partner record; with neither, the row is
		// hidden only when the partner cannot be edited, otherwise it keeps its layout state so a
		// click can open the picker.
		MoveSubject subject = MoveSubject.findByInvoiceId(invoice.rowId);

		if (subject != null) {
			setValueOrHide(view, R.id.partner, R.id.partnerLabel, subject);
		} else if (invoice.partnerId != null) {
			Partner partner = Partner.findByPartnerId(invoice.partnerId);

			setValueOrHide(view, R.id.partner, R.id.partnerLabel, partner);
		} else if (!isPartnerEditable()) {
			setValueOrHide(view, R.id.partner, R.id.partnerLabel, null);
		}

		// For a partner whose hasNoOib returns true, a user with isGdpr set sees the text unmasked
		// and the viewing is logged through PartnerDataLog; any other user gets the text masked.
		Long shownPartnerId = subject != null ? subject.partnerId : invoice.partnerId;
		if (shownPartnerId != null) {
			Partner partner = Partner.findByPartnerId(shownPartnerId);
			if(partner != null && partner.hasNoOib()) {
				if (SessionManager.getCurrentUser().isGdpr) {
					PartnerDataLog.logPartnerChange(SessionManager.getCurrentUser(), partner);
				} else {
					ViewHelper.maskText(view, R.id.partner);
				}
			}
		}
		updatePaymentList(view);

		ViewHelper.setTextById(view, R.id.userName, UserEntity.findById(invoice.userId).getUsername());

		TextView paidView = (TextView) view.findViewById(R.id.invoicePaid);
		TextView deliveredView = (TextView) view.findViewById(R.id.invoiceDelivered);
		TextView unpaidView = (TextView) view.findViewById(R.id.invoiceUnpaid);
		TextView notDeliveredView = (TextView) view.findViewById(R.id.invoiceNotDelivered);


		// Each flag shows one label of its pair and removes the other from layout with GONE.
		if (invoice.paid) {
			paidView.setVisibility(View.VISIBLE);
			unpaidView.setVisibility(View.GONE);
		} else {
			paidView.setVisibility(View.GONE);
			unpaidView.setVisibility(View.VISIBLE);
		}

		if (invoice.delivered) {
			deliveredView.setVisibility(View.VISIBLE);
			notDeliveredView.setVisibility(View.GONE);
		} else {
			deliveredView.setVisibility(View.GONE);
			notDeliveredView.setVisibility(View.VISIBLE);
		}

		ViewHelper.setTextById(view, R.id.noteInput, invoice.note);

		// ZKI and JIR codes are shown only for INVOICE and VKR types; a null JIR code leaves the
		// field's current text.
		LinearLayout zki_jir_adder = (LinearLayout) view.findViewById(R.id.zki_jir_adder);
		if (invoice.invoiceType == InvoiceType.INVOICE || invoice.invoiceType == InvoiceType.VKR) {
			zki_jir_adder.setVisibility(View.VISIBLE);
			ViewHelper.setTextById(view, R.id.zki_code, invoice.zkiCode);

			if(invoice.jirCode != null) {
				ViewHelper.setTextById(view, R.id.jir_code, invoice.jirCode);
			}
		}
		else {
			zki_jir_adder.setVisibility(View.GONE);
		}

		ViewHelper.setVisibilityById(view, R.id.customInvoiceRefHeader, invoice.canceled ? View.VISIBLE : View.GONE);

		// The header shows the proforma label followed by the cancellation's invoiceRef when a
		// cancellation with a reference is found, otherwise the label alone.
		if (invoice.canceled) {
			Invoice2 cancellation = invoice.findCancellation();

			if (cancellation != null && cancellation.invoiceRef != null) {
				ViewHelper.setTextById(view, R.id.customInvoiceRefHeader, getString(R.string.proforma) + " " + cancellation.invoiceRef);
			} else {
				ViewHelper.setTextById(view, R.id.customInvoiceRefHeader, getString(R.string.proforma));
			}
		}

		// This gates the partner click as well as the note. A read-only invoice that already has a
		// partner stays clickable.
		boolean isEditable = isOpen && !isReadOnly && isPartnerEditable();

		setClickListener(view, R.id.partner, isEditable || (isReadOnly && hasPartner) ? partnerClickListener : null);

		// The payment row opens BillPaymentActivity only while the invoice is open and not
		// canceled.
		setClickListener(view, R.id.paymentType, isOpen && !invoice.canceled ? billPaymentClickListener : null);
		setClickListener(view, R.id.noteInput, isEditable ? tagNoteClickListener : null);

		// The VKR date and receipt fields are filled even when the card is hidden; a missing
		// receipt clears its text.
		ViewHelper.setVisibilityById(view, R.id.vkrInvoiceCard, isJournalRequired() ? View.VISIBLE : View.GONE);
		if(invoice.vkrInvoiceDate != null) {
			ViewHelper.setTextById(view, R.id.vkrInvoiceDate, DateFormat.getDateFormat(getActivity()).format(invoice.vkrInvoiceDate));
		}
		if(invoice.getReceipt() != null) {
			ViewHelper.setTextById(view, R.id.vkrReceiptNumber, invoice.getReceipt().toString());
		} else {
			ViewHelper.setTextById(view, R.id.vkrReceiptNumber, "");
		}
		ViewHelper.setTextById(view, R.id.vkrInvoiceNumber, invoice.vkrInvoiceNumber);
		ViewHelper.setTextById(view, R.id.vkrSetNumber, invoice.vkrSetNumber);
		ViewHelper.setTextById(view, R.id.vkrSerialNumber, invoice.vkrSerialNumber);

		// Incoming invoices and incoming returns retitle the card and show the delivery date card
		// and the invoice-number input; other types hide both.
		if(invoice.invoiceType == InvoiceType.INCOMING_INVOICE || invoice.invoiceType == InvoiceType.INCOMING_RETURN) {
			ViewHelper.setTextById(view, R.id.cardTitle, getString(R.string.invoice_number));
			ViewHelper.setVisibilityById(view, R.id.deliveryDateCard, View.VISIBLE);
			ViewHelper.setVisibilityById(view, R.id.invoicePaymentAdder, View.VISIBLE);
			if(invoice.deliveryDate != null) {
				ViewHelper.setTextById(view, R.id.invoiceDeliveryDate, DateFormat.getDateFormat(getActivity()).format(invoice.deliveryDate));
			}
			// Incoming invoices and returns may not have invoiceNum set yet.
			ViewHelper.setTextById(view, R.id.invoicePaymentInput,
					invoice.invoiceNum != null ? invoice.invoiceNum.toString() : "");
		} else {
			ViewHelper.setVisibilityById(view, R.id.deliveryDateCard, View.GONE);
			ViewHelper.setVisibilityById(view, R.id.invoicePaymentAdder, View.GONE);
		}

		// For Serbia and Kosovo the nursery and np cards are hidden and the related invoice number
		// from RsMoveData is shown instead.
		if(AppSettings.getCountry() == Country.SERBIA || AppSettings.getCountry() == Country.KOSOVO) {
			ViewHelper.setVisibilityById(view, R.id.nursery, View.GONE);
			ViewHelper.setVisibilityById(view, R.id.npCard, View.GONE);
			ViewHelper.setVisibilityById(view, R.id.relatedInvoiceNumber, View.VISIBLE);

			RsMoveData rsMove = RsMoveData.findByInvoiceId(invoice.rowId);
			if(rsMove != null){
				ViewHelper.setTextById(view, R.id.invoiceNumberText, String.valueOf(rsMove.invoiceNumber));
			}
		} else {
			ViewHelper.setVisibilityById(view, R.id.nursery, View.VISIBLE);
			ViewHelper.setVisibilityById(view, R.id.npCard, View.VISIBLE);
			ViewHelper.setVisibilityById(view, R.id.relatedInvoiceNumber, View.GONE);
		}

		ViewHelper.setVisibilityById(view, R.id.paragonCard, !isFiscalizationRequired() ? View.GONE : View.VISIBLE);
		if(!FiscalFormat.isBlank(invoice.paragonNumber)) {
			ViewHelper.setTextById(view, R.id.invoiceParagonNumber, invoice.paragonNumber);
		}

		// Cash receipts hide the payment card; other types leave its visibility as it was.
		if(invoice.invoiceType == InvoiceType.CASH_RECEIPT) {
			ViewHelper.setVisibilityById(view, R.id.paymentCard, View.GONE);
		}
	}

	/**
	 * Label and content are shown or hidden together; the content text is value.toString(), so a
	 * Partner or MoveSubject appears in its own string form.
	 */
	private void setValueOrHide(View view, int contentId, int labelId, Object value) {
		if (value != null) {
			view.findViewById(labelId).setVisibility(View.VISIBLE);
			view.findViewById(contentId).setVisibility(View.VISIBLE);
			ViewHelper.setTextById(view, contentId, value.toString());
		} else {
			view.findViewById(labelId).setVisibility(View.GONE);
			view.findViewById(contentId).setVisibility(View.GONE);
		}
	}

	/**
	 * Writes one line per payment: the type name, plus the amount rounded to cents when the
	 * invoice is not open, e.g. "Cash: 12.50" then "Card: 7.00" below it. The trailing newline is
	 * dropped; with no payments, field and label are hidden. saveFields treats text containing a
	 * newline as this list.
	 */
	private void updatePaymentList(View view) {
		boolean isOpen = listener != null && listener.isInvoiceOpen();
		StringBuilder sb = new StringBuilder();

		for (InvoicePayment payment : invoice.getPayments()) {
			sb.append(payment.paymentTypeName);
			if (!isOpen && payment.amount != null) {
				sb.append(": ").append(payment.amount.roundToCents().toPlainString());
			}
			sb.append("\n");
		}

		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);

			ViewHelper.setTextById(view, R.id.paymentType, sb.toString());
			ViewHelper.setVisibilityById(view, R.id.paymentType, View.VISIBLE);
			ViewHelper.setVisibilityById(view, R.id.paymentTypeLabel, View.VISIBLE);
		} else {
			ViewHelper.setVisibilityById(view, R.id.paymentType, View.GONE);
			ViewHelper.setVisibilityById(view, R.id.paymentTypeLabel, View.GONE);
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
		// Only the note dialog is handled. The note is saved when it differs from the stored one,
		// except when the stored note is null and the entry is empty.
		if ("tagNote".equals(dialog.getTag())) {
			String note = ((NoteDialogFragment) dialog).getNote();

			if (!note.equals(invoice.note) && (invoice.note != null || !TextUtils.isEmpty(note))) {
				invoice.note = ((NoteDialogFragment) dialog).getNote();
				invoice.saveInTransaction();
				ViewHelper.setTextById(getView(), R.id.noteInput, invoice.note);
			}
		}
	}

	/**
	 * doStore false copies the ZKI, JIR and note inputs into the invoice, which needs those inputs
	 * looked up by setupInputs. With isInsert, an unknown or disallowed payment type shows a toast
	 * and returns false; without it, an unknown name returns true and payments stay untouched.
	 */
	public boolean saveFields(boolean doStore, boolean isInsert) {
		String paymentType = null;
		if(paymentTypeInput != null){
			paymentType = paymentTypeInput.getText().toString();
		}

		if (!doStore) {
			String zkiCode = zkiInput.getText().toString();
			String noteText = noteInput.getText().toString();
			String jirCode = jirInput.getText().toString();

			Map<String, String> fields = new HashMap<>();
			fields.put("zki_code", zkiCode);
			fields.put("note_text", noteText);
			fields.put("payment_type", paymentType);
			fields.put("jir_code", jirCode);

			invoice.jirCode = jirCode;
			invoice.zkiCode = zkiCode;
			invoice.note = noteText;
		}

		// Several payments are listed one a line until a single type is picked; they stay as they are.
		if (!TextUtils.isEmpty(paymentType) && !paymentType.contains("\n")) {
			PaymentType pt = PaymentType.findByName(paymentType);

			if (pt == null) {
				if (isInsert) {
					ViewHelper.showShortToastById(R.string.error_invalid_payment_type);
					return false;
				} else {
					return true;
				}
			}
			// An account type is disallowed once the invoice has a partner or subject, matching
			// getPaymentMethods.
			boolean hasPartner = invoice != null &&
					(invoice.partnerId != null || invoice.getSubject() != null);

			boolean ptValid = pt.paymentMethod == PaymentMethod.CASH ||
					pt.paymentMethod == PaymentMethod.CARD ||
					(!hasPartner && pt.paymentMethod == PaymentMethod.ACCOUNT);

			if (isInsert && !ptValid) {
				ViewHelper.showShortToastById(R.string.error_invalid_payment_type);
				return false;
			}

			// INVOICE-type invoices keep only payments of the chosen type, iterating a copy so the
			// live list can shrink, then get one payment for the full total with tax.
			if (invoice.invoiceType == InvoiceType.INVOICE) {
				for (InvoicePayment p : new ArrayList<>(invoice.getPayments())) {
					if (!p.paymentTypeId.equals(pt.rowId)) {
						invoice.getPayments().remove(p);
					}
				}

				invoice.setPayment(pt, invoice.totalAmountWithTax, true);
			}
		}

		return true;
	}

	/**
	 * Rebinds at once when the view already exists; otherwise onCreateView binds it later.
	 */
	public void setInvoice(Invoice2 invoice) {
		this.invoice = invoice;

		if (getView() != null) {
			bindView(getView());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// partner picker
			case 101:
				if (resultCode == Activity.RESULT_OK) {
					// A missing or negative result id becomes null, which updatePartner treats as
					// clearing the partner.
					updatePartner(data.getLongExtra("result", -1) < 0 ? null : data.getLongExtra("result", -1));
				}
				break;

			// bill payment
			case 102:
				updatePaymentList(getView());
				break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Fails at once with a clearer message when the host activity does not implement
			// InvoiceListener.
			listener = (InvoiceListener) activity;
		} catch (ClassCastException ex) {
			throw new ClassCastException(activity.toString() + " must implement IInvoiceListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onAttach runs before onCreate, so the listener set there supplies the invoice.
		if (listener != null) {
			invoice = listener.getInvoice();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_invoice_detail, container, false);

		if (invoice != null) {
			bindView(view);
		}

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the host reference makes later bindView or updatePaymentList calls treat the
		// invoice as neither open nor read-only.
		listener = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Adds a created flag to the saved state before the superclass writes its own.
		outState.putBoolean("created", true);

		super.onSaveInstanceState(outState);
	}
}
