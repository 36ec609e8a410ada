/*
 * Edits a payment type's name, code and payment method in a detail form. writeToView copies the
 * entity into the views and readFromView copies them back. isEditMode reads a fresh copy from the
 * form and compares it with the entity to find unsaved changes. isSaveable checks that all three
 * fields are filled. A character formatter is attached to the code field on resume and detached on
 * pause, and the code stays editable only while the entity has no entityId. Editing needs the
 * payment type permission and the master device.
 */
package app.payment;

import eu.ralsaren.pantheonra.enums.PaymentMethod;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.security.SecurityOperation;

import app.entity.PaymentType;


import app.masterdetail.BaseDetailFragment;

import app.money.Money;

import app.util.CharFormatWatcher;
import app.util.FormatUtil;
import app.util.ViewUtils;

import eu.ralsaren.pantheonra.Settings;

import license.LoginManager;

public class PaymentTypeDetailFragment extends BaseDetailFragment<PaymentType> {

    /**
     * Created in onResume and detached in onPause; it is null until the first resume, which is why
     * writeToView checks it before use.
     */
    private CharFormatWatcher codeWatcher;

    /**
     * Turns each character typed into the code field into the string PaymentType.buildSortKey
     * returns for it.
     */
    private CharFormatWatcher.CharFormatter codeFilter = new CharFormatWatcher.CharFormatter() {
        @Override
        public String format(char current) {
            return PaymentType.buildSortKey(current);
        }
    };

    @Override
    protected boolean canEdit() {
        // Both conditions must hold; onCreateView uses the same pair to disable the whole form.
        return LoginManager.hasPermission(SecurityOperation.PAYMENT_TYPE) && Settings.isMasterDevice();
    }

    @Override
    protected boolean isEditMode() {
        // With no entity loaded there is nothing to compare, so it is never dirty.
        if (entity == null) {
            Log.debug("PaymentTypeDetailFragment", "no change");
            return false;
        }
        // An entity that has not been stored yet counts as changed whatever the form holds.
        if (((PaymentType) entity).entityId == null) {
            Log.debug("PaymentTypeDetailFragment", "dirty new: " + entity);
            return true;
        }
        PaymentType tmp = new PaymentType();
        readFromView(tmp, getView());

        // Identity fields and the discount factor come from the entity because the form does not
        // hold them. This way only the form values can make the two objects differ.
        tmp.entityId = ((PaymentType) entity).entityId;
        tmp.uid = ((PaymentType) entity).uid;
        tmp.discountFactor = ((PaymentType) entity).discountFactor;
        // Dirty whenever PaymentType.equals finds the entity and the form copy different.
        boolean dirty = !((PaymentType) entity).equals(tmp);
        Log.debug("PaymentTypeDetailFragment", "dirty " + dirty + ": " + entity);
        return dirty;
    }

    @Override
    protected String getEntityKey() {
        return "payment_type_id";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.debug("PaymentTypeDetailFragment", "onCreateView");
        View v = inflater.inflate(R.layout.fragment_payment_type_detail, container, false);

        // On first creation the form is filled from the entity. On recreation only the
        // payment-method spinner is rebuilt, from the code saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            writeToView((PaymentType) entity, v);
        } else {
            PaymentMethod paymentMethod = PaymentMethod.fromCode(savedInstanceState.getString("method"));
            ViewUtils.setActivitySpinnerEnum(v, R.id.payment_method, getActivity(), PaymentMethod.class, paymentMethod);
        }

        // Requires entity to be set before the view is created; the code can be typed only for a
        // new entity.
        ViewUtils.setEnabledById(v, R.id.code, ((PaymentType) entity).entityId == null);

        // Disables the whole form when editing is not allowed, matching canEdit.
        if (!LoginManager.hasPermission(SecurityOperation.PAYMENT_TYPE) || !Settings.isMasterDevice()) {
            ViewUtils.setEnabled2(v, false);
        }
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (codeWatcher != null) {
            // Stops formatting while paused; onResume attaches a new watcher.
            codeWatcher.detach();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        codeWatcher = CharFormatWatcher.attach((EditText) getView().findViewById(R.id.code), codeFilter);
    }


    @Override
    public void onSaveInstanceState(Bundle bundle) {
        PaymentMethod paymentMethod = ViewUtils.getSpinnerEnum(getView(), R.id.payment_method, PaymentMethod.class);
        // Stores the method's code, or null when none is selected; onCreateView passes it back to
        // PaymentMethod.fromCode.
        bundle.putString("method", paymentMethod == null ? null : paymentMethod.getCode());
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected boolean isSaveable() {
        // Checks run in the order name, code, method; the first missing one shows its toast and
        // stops the save.
        if (FormatUtil.isBlank(ViewUtils.readNonEmptyTextFromView(getView(), R.id.name))) {
            ViewUtils.showShortToastById(R.string.toast_name_required);
            return false;
        }
        if (FormatUtil.isBlank(ViewUtils.readNonEmptyTextFromView(getView(), R.id.code))) {
            ViewUtils.showShortToastById(R.string.toast_code_required);
            return false;
        }
        PaymentMethod paymentMethod = ViewUtils.getSpinnerEnum(getView(), R.id.payment_method, PaymentMethod.class);
        if (paymentMethod == null) {
            ViewUtils.showShortToastById(R.string.toast_payment_method_required);
            return false;
        }
        return true;
    }

    @Override
    protected void readFromView(PaymentType entity, View view) {
        if (entity == null) return;

        entity.name = ViewUtils.readNonEmptyTextFromView(view, R.id.name);
        entity.code = ViewUtils.readNonEmptyTextFromView(view, R.id.code);
        entity.paymentMethod = ViewUtils.getSpinnerEnum(view, R.id.payment_method, PaymentMethod.class);
        // This form has no field for discountFactor, so a stored value is kept and only a missing one is set to Money.ZERO.
        if (entity.discountFactor == null) entity.discountFactor = Money.ZERO;
    }

    @Override
    protected void writeToView(PaymentType entity, View view) {
        if (entity == null) return;

        // Pause the code formatter while the entity's values are written
        if (codeWatcher != null) codeWatcher.setEnabled(false);

        ViewUtils.setViewText(view, R.id.name, entity.name);
        ViewUtils.setViewText(view, R.id.code, entity.code);

        // Offers only the methods returned for the country and selects the entity's current
        // method.
        ViewUtils.fillSpinnerFromListById(view, R.id.payment_method, getActivity(), PaymentMethod.getPaymentMethodsForCountry(), entity.paymentMethod);

        // Same rule as onCreateView, applied again whenever the entity is rewritten.
        ViewUtils.setEnabledById(view, R.id.code, entity.entityId == null);

        if (codeWatcher != null) codeWatcher.setEnabled(true);
    }


}
