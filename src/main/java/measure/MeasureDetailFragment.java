/*
 * Edits one measure unit on a detail screen. bindView copies the entity into the form, and
 * populateView copies the form back. isValid compares the two to report unsaved changes, and
 * isSaveable checks the form. Editing needs the MEASURE permission on the master device; otherwise
 * the whole view is disabled. A CharFormatWatcher on the code field converts typed characters
 * through MeasureUnit.nextUid. It is attached in onResume and detached in onPause, and bindView
 * switches it off while writing fields.
 */
package measure;

import eu.ralsaren.pantheonra.Settings;
import app.mode.Permission;
import app.mode.SessionManager;
import app.model.MeasureUnit;
import app.util.CharFormatWatcher;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;
import app.view.DetailFragment;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

public class MeasureDetailFragment extends DetailFragment<MeasureUnit> {

    private CharFormatWatcher watcher;
    private CharFormatWatcher.CharConverter charConverter = new CharFormatWatcher.CharConverter() {

        @java.lang.Override
        public String convert(char c) {
            return MeasureUnit.nextUid(c);
        }
    };

    @java.lang.Override
    protected boolean isNewEntity() {
        // These are the same two conditions as in onCreateView, where failing either one disables
        // the whole form.
        return SessionManager.hasPermission(Permission.MEASURE) && Settings.isMasterDevice();
    }

    @java.lang.Override
    protected String getEntityKey() {
        return "measure_id";
    }

    @java.lang.Override
    protected boolean isValid() {
        // A null entity means nothing is being edited, so no change is reported.
        if (entity == null) {
            Log.debug("MeasureDetailFragment", "no change");
            return false;
        }
        // An entity without a rowId has never been stored, so it always counts as changed.
        if (entity.rowId == null) {
            Log.debug("MeasureDetailFragment", "dirty new: " + entity);
            return true;
        }
        // Reads the form into a fresh MeasureUnit and then copies rowId and measureUid from the
        // entity, because populateView never sets those two, so they cannot come from the form.
        MeasureUnit measure = new MeasureUnit();
        populateView(measure, getView());
        measure.rowId = entity.rowId;
        measure.measureUid = entity.measureUid;
        boolean dirty = !entity.equals(measure);
        Log.debug("MeasureDetailFragment", "dirty " + dirty + ": " + entity);
        return dirty;
    }

    @java.lang.Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.debug("MeasureDetailFragment", "onCreateView");
        View view = inflater.inflate(R.layout.fragment_measure_unit_detail, container, false);

        // populate and bind
        if (savedInstanceState == null) {
            // On first creation the form is filled from the entity; after recreation only the unit
            // spinner is refilled, from the code that onSaveInstanceState stored under "unit".
            bindView(entity, view);
        } else {
            // restore from state
            ViewHelper.fillEnumSpinnerInView(view, R.id.unit_option, getActivity(),
                    eu.ralsaren.pantheonra.enums.MeasureUnit.class, eu.ralsaren.pantheonra.enums.MeasureUnit.fromString(savedInstanceState.getString("unit")));
        }
        if (!SessionManager.hasPermission(Permission.MEASURE) || !Settings.isMasterDevice()) {
            ViewHelper.setEnabledTree(view, false);
        }

        bindView(view.findViewById(R.id.unit_option),"unit");

        // the measure ref is always entered in lower case
        EditText editText = (EditText) view.findViewById(R.id.measure_ref_text);
        // The overridden filter replaces the AllCaps behaviour and returns the whole source
        // lowercased, so typed or pasted text is converted before it reaches the field.
        editText.setFilters(new InputFilter[]{new InputFilter.AllCaps() {

            @java.lang.Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                return String.valueOf(source).toLowerCase();
            }
        }
        });
        return view;
    }

    @java.lang.Override
    public void onPause() {
        super.onPause();
        if (watcher != null) {
            watcher.detach();
        }
    }

    @java.lang.Override
    public void onResume() {
        super.onResume();
        EditText measureCodeText = (EditText) getView().findViewById(R.id.code_text);
        // A new watcher is attached on every resume, paired with the detach in onPause.
        watcher = CharFormatWatcher.attach(measureCodeText, charConverter);
    }

    @java.lang.Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the selected unit by its code, which onCreateView turns back into the enum with
        // fromString.
        outState.putString("unit",
                ViewHelper.getSelectedEnum(getView(), R.id.unit_option, eu.ralsaren.pantheonra.enums.MeasureUnit.class).getCode());
        super.onSaveInstanceState(outState);
    }

    @java.lang.Override
    protected boolean isSaveable() {
        // The checks run in order and stop at the first failure, which gets a single toast: name,
        // reference, reference uniqueness, code, quantity present, and quantity parsing as a
        // number.
        if (Format.isEmpty(ViewHelper.readText(getView(), R.id.name_text))) {
            ViewHelper.showShortToastById(R.string.toast_measure_name_required);
            return false;
        }
        String measureRef = ViewHelper.readText(getView(), R.id.measure_ref_text);
        if (measureRef == null || measureRef.trim().length() == 0) {
            ViewHelper.showShortToastById(R.string.toast_measure_ref_required);
            return false;
        }

        MeasureUnit existing = MeasureUnit.findByMeasureRef(measureRef.trim());
        // A record found with the same trimmed reference blocks saving unless it is the same
        // object as entity; this compares object references, not field values.
        if (existing != null && existing != entity) {
            ViewHelper.showShortToastById(R.string.toast_measure_ref_exists);
            return false;
        }

        if (Format.isEmpty(ViewHelper.readText(getView(), R.id.code_text))) {
            ViewHelper.showShortToastById(R.string.toast_measure_code_required);
            return false;
        }
        if (Format.isEmpty(ViewHelper.readText(getView(), R.id.quantity_text))) {
            ViewHelper.showShortToastById(R.string.toast_measure_quantity_required);
            return false;
        }
        try {
            // Only checks that the text parses, and the parsed value is discarded; for example
            // "1.5" passes, while "1,5" throws and is reported as invalid.
            Double.valueOf(ViewHelper.readText(getView(), R.id.quantity_text));
        } catch (Exception e) {
            ViewHelper.showShortToastById(R.string.toast_measure_quantity_invalid);
            return false;
        }
        return true;
    }

    @java.lang.Override
    protected void populateView(MeasureUnit entity, View view) {
        if (entity == null) {
            return;
        }
        entity.name = ViewHelper.readText(view, R.id.name_text);
        entity.code = ViewHelper.readText(view, R.id.code_text);
        entity.measureRef = ViewHelper.readText(view, R.id.measure_ref_text);
        entity.quantity = ViewHelper.readBigDecimal(view, R.id.quantity_text);
        entity.unit = ViewHelper.getSelectedEnum(view, R.id.unit_option, eu.ralsaren.pantheonra.enums.MeasureUnit.class);
    }

    @java.lang.Override
    protected void bindView(MeasureUnit entity, View view) {
        // The watcher is switched off first, so the code text written below does not pass through
        // the converter, and it is switched back on at the end; a null entity returns early and
        // leaves it off.
        if (watcher != null) {
            watcher.setEnabled(false);
        }
        if (entity == null) {
            return;
        }
        ViewHelper.setTextById(view, R.id.name_text, entity.name);
        ViewHelper.setTextById(view, R.id.code_text, entity.code);
        ViewHelper.setTextById(view, R.id.measure_ref_text, entity.measureRef);
        ViewHelper.setNumberText(view, R.id.quantity_text, entity.quantity);
        ViewHelper.fillEnumSpinnerInView(view, R.id.unit_option, getActivity(), eu.ralsaren.pantheonra.enums.MeasureUnit.class,
                entity.unit);
        // The code field stays editable only for an entity without a rowId, that is, one not yet
        // stored.
        ViewHelper.setEnabledById(view, R.id.code_text, entity.rowId == null);
        if (watcher != null) {
            watcher.setEnabled(true);
        }
    }
}
