/*
 * Edits one tax record in a master-detail screen. onCreateView builds the form and either fills it
 * from mEntity through writeToView or, when recreated, restores both spinner selections from the
 * saved Bundle. readFromView copies name, code, percentage and tax type into an entity, and
 * isDirty compares such a copy with mEntity. save lets the base class persist the entity and then
 * stores the country-specific custom tax type, which only Serbia and Kosovo use. A CodeTextWatcher
 * is attached to the code field while the fragment is resumed and is switched off while
 * writeToView fills the form. The percentage is shown as factor times one hundred and read back
 * divided by one hundred.
 */
package eu.ralsaren.pantheonra.view.tax;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import app.config.AppSettings;
import app.model.TaxEntity;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.KOTaxType;
import eu.ralsaren.pantheonra.enums.RSTaxType;
import eu.ralsaren.pantheonra.enums.TaxType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.security.Login;
import eu.ralsaren.pantheonra.security.Permission;
import eu.ralsaren.pantheonra.util.CodeTextWatcher;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.util.undo.UndoToken;
import eu.ralsaren.pantheonra.view.masterdetail.DetailFragment;

public class TaxDetailFragment extends DetailFragment<TaxEntity> {
    /**
     * Bundle keys under which onSaveInstanceState stores the selected enum codes as strings and
     * onCreateView reads them back.
     */
    private static final String PREFIX_TAX_TYPE = "tax_type";
    private static final String PREFIX_CUSTOM_TAX_TYPE = "custom_tax_type";
    private CodeTextWatcher mWatcher;

    /**
     * Answers the code watcher with TaxEntity.columnFor for the first letter typed into the code
     * field.
     */
    private CodeTextWatcher.ITextChangedListener listener = new CodeTextWatcher.ITextChangedListener() {
        public String textChanged(char firstLetter) {
            return TaxEntity.columnFor(firstLetter);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // A new watcher is attached on every resume and detached in onPause, so only one is active
        // at a time; getView is non-null here because onCreateView has already run.
        mWatcher = CodeTextWatcher.addWatcher((EditText) this.getView().findViewById(R.id.code), listener);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mWatcher != null) {
            mWatcher.removeTextWatcher();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_tax_detail, container, false);

        // Only the first creation copies the entity into the form; a recreated view gets its
        // spinners from the codes saved in onSaveInstanceState instead.
        if (savedInstanceState == null) {
            writeToView(mEntity, rootView);
        } else {
            // We need to make sure when re-creating the detail view that the selection is remembered
            // on device rotation
            ViewUtil.setSpinnerEnum(rootView, R.id.tax_type, this.getActivity(), TaxType.class, TaxType.fromCode(savedInstanceState.getString(PREFIX_TAX_TYPE)));
            // Both countries share the custom_tax_type spinner but fill it with different enums,
            // so the saved code is parsed with the matching enum type.
            if (AppSettings.getCountry() == Country.SERBIA) {
                ViewUtil.setSpinnerEnum(rootView, R.id.custom_tax_type, this.getActivity(), RSTaxType.class, RSTaxType.fromCode(savedInstanceState.getString(PREFIX_CUSTOM_TAX_TYPE)));
            }
            if (AppSettings.getCountry() == Country.KOSOVO) {
                ViewUtil.setSpinnerEnum(rootView, R.id.custom_tax_type, this.getActivity(), KOTaxType.class, KOTaxType.fromCode(savedInstanceState.getString(PREFIX_CUSTOM_TAX_TYPE)));
            }
        }

        // The code can only be edited for an entity that has no id yet.
        ViewUtil.setEnabled(rootView, R.id.code, mEntity.id == null);

        // Uses the same condition as checkPermission; without it every control in the form is
        // disabled.
        if (!(Login.hasPermission(Permission.TAX) && Settings.isMasterDevice())) {
            ViewUtil.deepEnabled(rootView, false);
        }

        // The custom type row is shown for Serbia and for Kosovo without the B2B override. The
        // Serbian or Kosovo spinner is filled either way.
        ViewUtil.setVisibility(rootView, R.id.customTaxTypeLayout, AppSettings.getCountry() == Country.SERBIA || AppSettings.isKosovoNonB2b());

        return rootView;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        /**
         * We need to remember the selected tax type and custom type even on device screen rotation.
         */
        outState.putString(PREFIX_TAX_TYPE, ViewUtil.getSpinnerEnum(getView(), R.id.tax_type, TaxType.class).getCode());

        if (AppSettings.getCountry() == Country.SERBIA) {
            outState.putString(PREFIX_CUSTOM_TAX_TYPE, ViewUtil.getSpinnerEnum(getView(), R.id.custom_tax_type, RSTaxType.class).getCode());
        }

        if (AppSettings.getCountry() == Country.KOSOVO) {
            outState.putString(PREFIX_CUSTOM_TAX_TYPE, ViewUtil.getSpinnerEnum(getView(), R.id.custom_tax_type, KOTaxType.class).getCode());
        }

        // The keys are added before the base class stores the rest of its state in the same
        // Bundle.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void writeToView(TaxEntity entity, View view) {
        // A null entity leaves the form unchanged.
        if (entity == null) return;
        // The watcher is paused so that filling the code field here does not feed back into it.
        if (mWatcher != null) mWatcher.enable(false);
        ViewUtil.setText(view, R.id.taxRef, entity.taxRef);
        ViewUtil.setText(view, R.id.code, entity.code);
        // The stored factor is a fraction shown as a percentage: a factor of 0.2 is displayed as
        // 20; a null factor is passed on as null.
        ViewUtil.setBDecimal(view, R.id.factor, (entity.factor == null) ? null : entity.factor.multiply(BDecimal.HUNDRED));

        // A tax type the enum does not accept is only logged; a null tax type is logged and the
        // spinner falls back to its first entry.
        try {
            ViewUtil.setSpinnerEnum(view, R.id.taxType, this.getActivity(), TaxType.class, entity.taxType);
        } catch (IllegalArgumentException iae) {
            Log.error("TaxDetailFragment", "Dirty DB data: tax_type not matching enum");
        } catch (NullPointerException npe) {
            Log.error("TaxDetailFragment", "Dirty DB data: tax_type is null, but should match enum");
            Spinner spin = view.findViewById(R.id.tax_type);
            spin.setSelection(0); // Set default, so it doesn't crash while user's choice isn't saved
        }

        ViewUtil.setEnabled(view, R.id.code, entity.rowId == null);

        if (AppSettings.getCountry() == Country.SERBIA) {
            ViewUtil.setSpinnerEnum(view, R.id.custom_tax_type, this.getActivity(), RSTaxType.class, entity.rsTaxType());
        }

        if (AppSettings.getCountry() == Country.KOSOVO) {
            ViewUtil.setSpinnerEnum(view, R.id.custom_tax_type, this.getActivity(), KOTaxType.class, entity.koTaxType());
        }

        // The custom type spinner follows the same permission as the rest of the form.
        ViewUtil.setEnabled(view, R.id.custom_tax_type, this.checkPermission());

        if (mWatcher != null) mWatcher.enable(true);
    }

    @Override
    protected void readFromView(TaxEntity entity, View view) {
        if (entity == null) return;
        entity.taxRef = ViewUtil.getText(view, R.id.taxRef);
        entity.code = ViewUtil.getText(view, R.id.code);
        BDecimal factor = ViewUtil.getBDecimal(view, R.id.factor);
        // Reverses the scaling in writeToView: 20 entered becomes 0.2; an empty field leaves the
        // factor null.
        if (factor != null) factor = factor.divP(BDecimal.HUNDRED);
        entity.factor = factor;
        // The custom tax type is not read into the entity; isDirty and save read that spinner
        // themselves.
        entity.taxType = ViewUtil.getSpinnerEnum(view, R.id.taxType, TaxType.class);
    }

    @Override
    protected boolean checkPermission() {
        // Both the TAX permission and a master device are needed to edit.
        return Login.hasPermission(Permission.TAX) && Settings.isMasterDevice();
    }

    @Override
    protected boolean isDirty() {
        // No entity means nothing to save; an entity without an id is new and always counts as a
        // change.
        if (mEntity == null) {
            Log.debug("TaxDetailFragment", "no change");
            return false;
        } else if (mEntity.id == null) {
            Log.debug("TaxDetailFragment", "dirty new: " + mEntity);
            return true;
        } else {
            // Builds a fresh entity from the form and copies the identifiers across, so equals
            // compares only what the user can edit.
            TaxEntity tax = new TaxEntity();
            readFromView(tax, this.getView());
            tax.rowId = mEntity.rowId;
            tax.taxUid = mEntity.taxUid;

            boolean dirty = !mEntity.equals(tax);

            // The country-specific custom tax type is not compared by Tax.equals, so check it separately
            if (AppSettings.getCountry() == Country.SERBIA) {
                RSTaxType  taxType = ViewUtil.getSpinnerEnum(getView(), R.id.custom_tax_type, RSTaxType.class);
                // Enum values are compared by identity, so a changed spinner selection marks the
                // record dirty.
                dirty = dirty || (mEntity.getRSTaxType() != taxType);
            } else if (AppSettings.getCountry() == Country.KOSOVO) {
                KOTaxType taxType = ViewUtil.getSpinnerEnum(getView(), R.id.custom_tax_type, KOTaxType.class);
                dirty = dirty || (mEntity.getKOTaxType() != taxType);
            }

            Log.debug("TaxDetailFragment", "dirty " + dirty + ": " + mEntity);

            return dirty;
        }
    }

    /**
     * Checks run in order name, code, percentage, tax type; the first one that fails shows its
     * toast and returns false.
     */
    protected boolean validate() {
        if (Format.isEmpty(ViewUtil.getText(this.getView(), R.id.tax_ref))) {
            ViewUtil.toastError(R.string.toast_name_required);
            return false;
        }
        if (Format.isEmpty(ViewUtil.getText(this.getView(), R.id.code))) {
            ViewUtil.toastError(R.string.toast_code_required);
            return false;
        }

        if (Format.isEmpty(ViewUtil.getText(this.getView(), R.id.factor))) {
            ViewUtil.toastError(R.string.toast_percentage_required);
            return false;
        }
        try {
            // Parses the percentage text: "abc" throws and is caught below, "-5" is rejected, "0"
            // and "12.5" pass.
            double pct = Double.valueOf(ViewUtil.getText(this.getView(), R.id.factor));
            if (pct < 0) {
                ViewUtil.toastError(R.string.toast_wrong_percentage);
                return false;
            }
        } catch (Exception e) {
            ViewUtil.toastError(R.string.toast_wrong_percentage);
            return false;
        }

        TaxType pm = ViewUtil.getSpinnerEnum(this.getView(), R.id.tax_type, TaxType.class);
        if (pm == null) {
            ViewUtil.toastError(R.string.toast_tax_type_required);
            return false;
        }
        return true;
    }

    @Override
    protected String getEntityIDField() {
        // Name of the identifier field, supplied to the DetailFragment base.
        return "tax_id";
    }

    @Override
    protected UndoToken save() {
        // The country-specific custom tax type is saved separately from the Tax entity
        UndoToken token = super.save();
        if (mEntity == null) return null;

        if (AppSettings.getCountry() == Country.SERBIA) {
            RSTaxType taxType = ViewUtil.getSpinnerEnum(getView(), R.id.custom_tax_type, RSTaxType.class);
            // The same setter takes either enum, depending on the country.
            mEntity.setCustomEnumTaxType(taxType);
        } else if (AppSettings.getCountry() == Country.KOSOVO) {
            KOTaxType taxType = ViewUtil.getSpinnerEnum(getView(), R.id.custom_tax_type, KOTaxType.class);
            mEntity.setCustomEnumTaxType(taxType);
        }

        return token;
    }
}
