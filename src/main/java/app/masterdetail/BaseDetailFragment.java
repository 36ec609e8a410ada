package app.masterdetail;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import app.entity.Entity;
import app.state.FormState;
import app.state.ValueSlot;
import app.ui.BaseFragment;
import app.util.ViewUtils;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

/**
 * Detail form bound to one entity; the host activity must implement ValueSlot<T> and receives save
 * and cancel callbacks.
 */
public abstract class BaseDetailFragment<T extends Entity> extends BaseFragment {

    protected ValueSlot<T> listener;
    protected T entity;

    /**
     * Save the entity if the fragment is in edit mode and the form can be
     * saved.
     *
     * @return FormState object describing the outcome of the save operation
     */
    public FormState save() {
        // The host's trySaveCurrent treats a state whose form stays visible as a failed save.
        if (isEditMode()) {
            if (isSaveable()) {
                return saveEntity();
            } else {
                // nothing to save, don't display undo bar
                return new FormState(null, false, true);
            }
        } else {
            // no edit mode, don't save and don't display undo bar
            return new FormState(null, false, false);
        }
    }

    /**
     * Create a form state, including the necessary entity information to undo
     * to the current state, write the form data to the entity object and store
     * it in the database.
     *
     * @return FormState object
     */
    protected FormState saveEntity() {
        // Returns null when no entity is bound.
        if (entity == null)
            return null;
        FormState result;

        if (canEdit()) {
            // Created before readForm so it holds the entity as it was before this edit, which
            // undo restores.
            result = new FormState(entity, true, false);

            // update entity object, NOT THE DATABASE
            readForm(entity, getView());
            entity.saveInTransaction();
            // The id is stored after saving so a new entity's id is available; the host's onUndo
            // reads it with getIdKey, so both keys must match.
            result.putLong(getEntityKey(), entity.entityId);
            if (listener != null) listener.onEntitySaved(entity);
        } else {
            ViewUtils.showShortToast(R.string.error_insufficient_rights);
            result = new FormState(null, false, true);
        }

        return result;
    }

    /**
     * Set entity object and update or clear form data.
     *
     * @param entity     entity containing data for the form
     */
    public void setEntity(T entity, boolean isNew, boolean forceRedisplay) {
        // Same entity without force leaves the form alone, keeping the user's unsaved edits.
        if (this.entity != entity || forceRedisplay) {
            this.entity = entity;
            // With isNew false only the reference changes, so restored view contents are not
            // overwritten.
            if (isNew) {
                View view = getView();
                if (view != null) writeForm(this.entity, view);
            }
        }
    }

	/*
     * ACTIVITY LIFECYCLE
	 */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ValueSlot<T>) activity;
            // The entity is taken from the host on attach, before any view exists.
            this.entity = listener.getValue();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IMdListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.debug("DetailFragment", "onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Clear the menu unless running for a result and add the save/cancel
     * menu items if the entity may be edited.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // check if we're running as a detail activity
        if (getActivity().getCallingActivity() == null) menu.clear();
        if (canEdit()) {
            ViewUtils.addSaveCancelMenuItems(menu);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // hide keyboard
        Activity activity = getActivity();
        if (activity.getCurrentFocus() != null)
            if (activity.getCurrentFocus() instanceof EditText) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(
                        activity.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }

        switch (item.getItemId()) {
            // Ids 2 and 3 must not clash with the host's own items 1 and 4.
            case 2: // save
                FormState fs = save();
                // The stored toast shows only when the save reports itself enabled.
                if (fs != null && fs.enabled) {
                    Toast.makeText(getActivity(),
                            getString(R.string.toast_stored_prefix) + entity, Toast.LENGTH_LONG).show();
                }
                return true;
            case 3: // cancel
                // Rewriting the form from the entity discards unsaved edits before the host clears
                // the selection.
                if (isEditMode())
                    writeForm(entity, getView());
                Toast.makeText(getActivity(),
                        getString(R.string.toast_canceled_prefix) + entity, Toast.LENGTH_LONG).show();

                listener.cancelEdit(entity);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("t", true);
        super.onSaveInstanceState(outState);
    }

    protected abstract boolean isEditMode();

    protected abstract boolean isSaveable();

    protected abstract boolean canEdit();

    protected abstract void readForm(T entity, View container);

    protected abstract void writeForm(T entity, View container);

    protected abstract String getEntityKey();
}
