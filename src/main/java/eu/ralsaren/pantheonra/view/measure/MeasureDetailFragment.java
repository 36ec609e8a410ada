/*
 * Edits a single Measure in a master-detail screen. onCreateView inflates the form and fills it
 * from mEntity, while writeToView and readFromView copy name, code, reference, quantity and unit
 * between the entity and the views. validate and isDirty check the form before the base class acts
 * on it. The unit spinner choice survives recreation through the saved-state bundle under
 * PREFIX_UNIT. While the fragment is resumed, a CodeTextWatcher on the code field passes the first
 * letter typed to Measure.getNextCode, and editing is allowed only with the MEASURE permission on
 * the master device.
 */
package eu.ralsaren.pantheonra.view.measure;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.enums.MeasureUnit;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.security.Login;
import eu.ralsaren.pantheonra.security.Permission;
import eu.ralsaren.pantheonra.util.CodeTextWatcher;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.view.masterdetail.DetailFragment;

public class MeasureDetailFragment extends DetailFragment<Measure>
{
    /**
     * Bundle key for the unit spinner: onCreateView reads it, onSaveInstanceState writes it, and
     * persistView is given the same key.
     */
    private static final String PREFIX_UNIT = "unit";
    /**
     * Set in onResume and removed in onPause; it is null before the first resume, which is why
     * every use checks it first.
     */
    private CodeTextWatcher mWatcher;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        Log.debug("MeasureDetailFragment", "onCreateView");
        final View rootView;
        rootView = inflater.inflate(R.layout.fragment_measure_detail, container, false);

        // A fresh start fills the whole form from the entity; after recreation only the unit
        // spinner is set here, from the code stored by onSaveInstanceState.
        if (savedInstanceState == null)
        {
            writeToView(mEntity, rootView);
        }
        else
        {
            ViewUtil.setSpinnerEnum(rootView, R.id.unit, getActivity(), MeasureUnit.class, MeasureUnit.fromCode(savedInstanceState.getString(PREFIX_UNIT)));
        }

        // Same condition as checkPermission, negated: without the MEASURE permission or off the
        // master device, every view in the form is disabled.
        if (!Login.hasPermission(Permission.MEASURE) || !Settings.isMasterDevice())
        {
            ViewUtil.deepEnabled(rootView, false);
        }

        persistView(rootView.findViewById(R.id.unit), PREFIX_UNIT);

        EditText edit;
        edit = (EditText) rootView.findViewById(R.id.measure_ref);
        edit.setFilters(new InputFilter[]{new InputFilter.AllCaps()
        {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                return String.valueOf(source).toLowerCase();
            }
        }});
        return rootView;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        // Stores the selected unit as its code so that onCreateView can turn it back into the enum
        // with MeasureUnit.fromCode.
        outState.putString(PREFIX_UNIT, ViewUtil.getSpinnerEnum(getView(), R.id.unit, MeasureUnit.class).getCode());
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Attached on every resume and removed in onPause, so one watcher is active while the
        // fragment is visible; its listener answers a first letter with what Measure.getNextCode
        // returns.
        mWatcher = CodeTextWatcher.addWatcher((EditText) getView().findViewById(R.id.measure_code), listener);
    }


    @Override
    public void onPause()
    {
        super.onPause();
        if(null != mWatcher)
            mWatcher.removeTextWatcher();
    }



    @Override
    protected void writeToView(final Measure entity, final View view)
    {
        // The watcher is switched off while the fields are filled and on again at the end, so the
        // code text set here is written with it disabled.
        if(null != mWatcher)
            mWatcher.enable(false);
        if (entity == null)
            return;

        ViewUtil.setText(view, R.id.name, entity.name);
        ViewUtil.setText(view, R.id.measure_code, entity.code);
        ViewUtil.setText(view, R.id.measure_ref, entity.measure_ref);
        ViewUtil.setBDecimal(view, R.id.quantity, entity.quantity);
        ViewUtil.setSpinnerEnum(view, R.id.unit, getActivity(), MeasureUnit.class, entity.unit);
        // The code can be edited only for a new measure, one that has no id yet.
        ViewUtil.setEnabled(view, R.id.measure_code, entity.id == null);
        if(null != mWatcher)
            mWatcher.enable(true);
    }

    @Override
    protected void readFromView(final Measure entity, final View view)
    {
        if (entity == null)
            return;
        entity.name = ViewUtil.getText(view, R.id.name);
        entity.code = ViewUtil.getText(view, R.id.measure_code);
        entity.measure_ref = ViewUtil.getText(view, R.id.measure_ref);
        entity.quantity = ViewUtil.getBDecimal(view, R.id.quantity);
        entity.unit = ViewUtil.getSpinnerEnum(view, R.id.unit, MeasureUnit.class);
    }

    @Override
    protected boolean checkPermission()
    {
        return Login.hasPermission(Permission.MEASURE) && Settings.isMasterDevice();
    }

    @Override
    protected boolean isDirty()
    {
        // No entity means nothing to save; an entity without an id is new and always counts as
        // dirty.
        if (mEntity == null)
        {
            Log.debug("MeasureDetailFragment", "no change");
            return false;
        }
        if (mEntity.id == null)
        {
            Log.debug("MeasureDetailFragment", "dirty new: " + mEntity);
            return true;
        }

        // Reads the form into a fresh Measure and copies over id and measure_uid, which the form
        // does not hold, so equals compares the entity against what is on screen with those two
        // fields matching.
        final Measure value = new Measure();
        readFromView(value, getView());
        value.id = mEntity.id;
        value.measure_uid = mEntity.measure_uid;
        boolean dirty = !mEntity.equals(value);
        Log.debug("MeasureDetailFragment", "dirty " + dirty + ": " + mEntity);
        return dirty;
    }

    @Override
    protected boolean validate()
    {
        // Checks run in order and stop at the first failure with one error toast: name,
        // abbreviation, abbreviation already in use, code, quantity present, quantity numeric.
        if (Format.isEmpty(ViewUtil.getText(getView(), R.id.name)))
        {
            ViewUtil.toastError(R.string.toast_name_required);
            return false;
        }
        String abbr = ViewUtil.getText(getView(), R.id.measure_ref);
        if(null == abbr || abbr.trim().length() == 0)
        {
            ViewUtil.toastError(R.string.toast_abbreviation_required);
            return false;
        }
        // The lookup uses the trimmed abbreviation; a hit is accepted only when it is the same
        // object as mEntity, otherwise the abbreviation counts as taken.
        Measure measure = Measure.getByMeasureRef(abbr.trim());
        if(null != measure && measure != mEntity)
        {
            ViewUtil.toastError(R.string.toast_measure_abbreviation_already_used);
            return false;
        }
        String code = ViewUtil.getText(getView(), R.id.measure_code);
        if (Format.isEmpty(code))
        {
            ViewUtil.toastError(R.string.toast_code_required);
            return false;
        }

        if (Format.isEmpty(ViewUtil.getText(getView(), R.id.quantity)))
        {
            ViewUtil.toastError(R.string.toast_quantitiy_required);
            return false;
        }
        try
        {
            // Only whether parsing succeeds matters: "abc" throws and shows the wrong-quantity
            // toast, while "2.5" passes.
            Double.valueOf(ViewUtil.getText(getView(), R.id.quantity));
        }
        catch (Exception e)
        {
            ViewUtil.toastError(R.string.toast_wrong_quantity);
            return false;
        }
        return true;
    }

    @Override
    protected String getEntityIDField()
    {
        return "measure_id";
    }

    private CodeTextWatcher.ITextChangedListener listener = new CodeTextWatcher.ITextChangedListener()
    {
        @Override
        public String textChanged(char firstLetter)
        {
            return Measure.getNextCode(firstLetter);
        }
    };
}
