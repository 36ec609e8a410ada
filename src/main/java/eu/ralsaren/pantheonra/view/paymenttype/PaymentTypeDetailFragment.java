/*
 * Edits one PaymentType record in a master-detail screen: writeToView copies the entity's name,
 * code and payment method into the form, readFromView copies them back, and isDirty and validate
 * use the form to decide whether a save is needed and allowed. The code field has a
 * CodeTextWatcher only while the fragment is resumed, and writeToView switches that watcher off
 * while it fills the form. Editing is open only with the PAYMENT_TYPE permission on the master
 * device, and the code field stays editable only for records without an id.
 */
package eu.ralsaren.pantheonra.view.paymenttype;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.security.Login;
import eu.ralsaren.pantheonra.security.Permission;
import eu.ralsaren.pantheonra.util.CodeTextWatcher;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.view.masterdetail.DetailFragment;

public class PaymentTypeDetailFragment extends DetailFragment<PaymentType> {
    private static final String _TAG = "PaymentTypeDetailFragment";
    private CodeTextWatcher mWatcher;
    /**
     * Answers the watcher with PaymentType.getNextCode for the character it reports.
     */
    private CodeTextWatcher.ITextChangedListener listener = new CodeTextWatcher.ITextChangedListener() {
        @Override
        public String textChanged(char s) {
            return PaymentType.getNextCode(s);
        }
    };
    /**
     * Bundle key under which onSaveInstanceState stores the selected payment method's code and
     * onCreateView reads it back after recreation.
     */
    private static final String PREFIX_METHOD = "method";

    public PaymentTypeDetailFragment() {
        super();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The watcher is attached on every resume and removed in onPause, so it exists only while
        // the fragment is in the foreground; getView() is already set here because onCreateView
        // has run.
        mWatcher = CodeTextWatcher.addWatcher((EditText) getView().findViewById(R.id.code), listener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // No watcher exists if the fragment pauses before any resume.
        if (mWatcher != null) {
            mWatcher.removeTextWatcher();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.debug(_TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_payment_type_detail, container, false);


        //Populate spinners
        if (savedInstanceState == null) {
            writeToView(mEntity, rootView);
        } else {
            ViewUtil.setSpinnerEnum(rootView, R.id.payment_method, getActivity(), PaymentMethod.class, PaymentMethod.fromCode(savedInstanceState.getString(PREFIX_METHOD)));
        }

        // A new record (id null) may have its code typed; an existing record keeps its code fixed.
        ViewUtil.setEnabled(rootView,R.id.code,mEntity.id == null);

        // This is the same condition as checkPermission, negated; when it holds, every view in the
        // tree is disabled and the form becomes read-only.
        if (!Login.hasPermission(Permission.PAYMENT_TYPE) || !Settings.isMasterDevice())
            ViewUtil.deepEnabled(rootView, false);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // An empty selection is stored as a null string, which PaymentMethod.fromCode then
        // receives on restore.
        PaymentMethod method = ViewUtil.getSpinnerEnum(getView(), R.id.payment_method, PaymentMethod.class);
        outState.putString(PREFIX_METHOD, method == null ? null : method.getCode());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void writeToView(PaymentType entity, View rootView)
    {
        // A null entity leaves the form untouched.
        if (entity == null) return;



        // The watcher is paused so that setting the code field from the entity does not run the
        // code listener; it is re-enabled at the end.
        if (mWatcher!=null) mWatcher.enable(false);

        ViewUtil.setText(rootView, R.id.name,entity.name);
        ViewUtil.setText(rootView, R.id.code,entity.code);

        // The spinner choices come from PaymentMethod.getPaymentMethodsByCountry, with the
        // entity's method preselected.
        ViewUtil.setSpinnerEntity(rootView, R.id.payment_method, getActivity(), PaymentMethod.getPaymentMethodsByCountry(), entity.payment_method);

        ViewUtil.setEnabled(rootView,R.id.code,entity.id == null);

        if (mWatcher!=null) mWatcher.enable(true);
    }



    @Override
    protected void readFromView(PaymentType entity, View rootView) {
        if (entity == null) return;

        entity.name = ViewUtil.getText(rootView, R.id.name);
        entity.code = ViewUtil.getText(rootView,R.id.code);
        entity.payment_method = ViewUtil.getSpinnerEnum(rootView, R.id.payment_method, PaymentMethod.class);
        // The form has no field for the discount factor, so a null one is set to BDecimal.ZERO.
        if (entity.discount_factor == null) entity.discount_factor = BDecimal.ZERO;
}

    @Override
    protected boolean checkPermission() {
        return Login.hasPermission(Permission.PAYMENT_TYPE) && Settings.isMasterDevice();
    }

    @Override
    protected boolean isDirty() {
        // With no entity loaded there is nothing to save.
        if (mEntity==null)
        {
            Log.debug(_TAG, "no change");
            return false;
        }

        // In new mode id will always be null
        if (mEntity.id == null)
        {
            Log.debug(_TAG,"dirty new: " + mEntity);
            return true;
        }


        // For an existing record the form is read into a fresh PaymentType and compared with
        // mEntity through equals; the fields the form does not show are copied from mEntity first
        // so they cannot create a difference. Example: only the name changed from "Cash" to
        // "Card", so equals is false and dirty is true.
        PaymentType newEntity = new PaymentType();
        readFromView(newEntity, getView());

        // Fill fields that are not displayed
        newEntity.id = mEntity.id;
        newEntity.payment_type_uid = mEntity.payment_type_uid;
        newEntity.discount_factor = mEntity.discount_factor;

        boolean dirty =  !mEntity.equals(newEntity);
        Log.debug(_TAG,"dirty " + dirty + ": " + mEntity);
        return dirty;
    }

    @Override
    protected boolean validate() {
        // Checks run in the order name, code, payment method; the first failure shows its toast
        // and returns false, so only one error is reported per attempt.
        String txt = ViewUtil.getText(getView(), R.id.name);
        if (Format.isEmpty(txt))
        {
            ViewUtil.toastError(R.string.toast_name_required);
            return false;
        }

        txt = ViewUtil.getText(getView(), R.id.code);
        if (Format.isEmpty(txt))
        {
            ViewUtil.toastError(R.string.toast_code_required);
            return false;
        }


        PaymentMethod pm = ViewUtil.getSpinnerEnum(getView(),R.id.payment_method, PaymentMethod.class);
        if (pm == null)
        {
            ViewUtil.toastError(R.string.toast_payment_method_required);
            return false;
        }

        return true;
    }

    @Override
    protected String getEntityIDField() {
        return "payment_type_id";
    }
}
