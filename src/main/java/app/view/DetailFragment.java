/*
 * Base fragment for editing one entity that it receives from its hosting activity, which must
 * implement DetailListener. The entity comes in through setEntity, which asks the subclass to bind
 * it into the view. It goes back out through saveIfValid, which checks the subclass's isValid and
 * isSaveable before saveEntity runs populateView, persists the entity and reports it to the
 * listener. The options menu sends its save item down this path, and its cancel item rebinds the
 * entity and asks the listener to close the detail.
 */
package app.view;

import app.edit.DetailListener;
import app.edit.SaveResult;

import app.model.Entity;

import app.util.ViewHelper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import app.ui2.BundleFragment;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

abstract public class DetailFragment<T extends Entity> extends BundleFragment {

    /**
     * Entity being edited; first taken from the listener in onAttach, later replaced through
     * setEntity.
     */
    protected T entity;
    /**
     * Hosting activity seen as its DetailListener; set in onAttach and cleared in onDetach, so it
     * is null while detached.
     */
    protected DetailListener<T> listener;

    /**
     * Passing the same instance again does nothing unless force is set, which lets a caller rebind
     * an entity whose fields were reloaded in place. Binding needs bindView true and an existing
     * view; before the view exists only the field changes.
     */
    public void setEntity(T entity, boolean bindView, boolean force) {
        if (this.entity == entity && !force) {
            return;
        }
        this.entity = entity;
        if (bindView) {
            View v = getView();
            if (v != null) {
                bindView(this.entity, v);
            }
        }
    }

    protected abstract void bindView(T entity, View view);

    /**
     * Invalid input and valid but unsaveable input both return a SaveResult without an entity,
     * differing only in the last constructor flag; only valid and saveable input reaches
     * saveEntity, which can return null.
     */
    public SaveResult saveIfValid() {
        if (isValid()) {
            if (isSaveable()) {
                return saveEntity();
            } else {
                return new SaveResult(null, false, true);
            }
        }
        return new SaveResult(null, false, false);
    }

    protected abstract boolean isValid();

    protected abstract boolean isSaveable();

    protected abstract String getEntityKey();

    /**
     * Returns null when no entity is set. Only a new entity is written; for an existing one a
     * toast is shown and nothing is persisted.
     */
    protected SaveResult saveEntity() {
        if (entity == null) {
            return null;
        }

        SaveResult result;
        if (isNewEntity()) {
            result = new SaveResult(entity, true, false);
            // populateView runs on the current view before saveInTransaction, so whatever it sets
            // on the entity is part of the write.
            populateView(entity, getView());
            entity.saveInTransaction();
            // rowId is read after saveInTransaction, so the result carries the id of the stored
            // row under the subclass's key.
            result.putId(getEntityKey(), entity.rowId);
            if (listener != null) {
                listener.onEntitySaved(entity);
            }
        } else {
            ViewHelper.showShortResToast(R.string.master_save_is_creating);
            result = new SaveResult(null, false, true);
        }

        return result;
    }

    protected abstract boolean isNewEntity();

    protected abstract void populateView(T entity, View view);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The generic cast is unchecked, so only a host that does not implement DetailListener
            // fails here; that failure is rethrown with a message naming the activity.
            listener = (DetailListener<T>) activity;
            entity = listener.getEntity();
        } catch (
                ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IMdListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.debug("DetailFragment", "onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared unless the activity was started for a result, and the save item is
        // added only while the entity is new.
        if (getActivity().getCallingActivity() == null) {
            menu.clear();
        }
        if (isNewEntity()) {
            ViewHelper.addSaveMenu(menu);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("t", true);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // close soft keyboard first
        if (getActivity().getCurrentFocus() != null && getActivity()
                .getCurrentFocus() instanceof EditText) {
            // The keyboard is hidden only when an EditText has focus, before either menu action
            // runs.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case 2:
                SaveResult result = saveIfValid();
                // saveIfValid can return null through saveEntity, so the toast needs both the null
                // check and a true saved flag.
                if (result != null && result.saved) {
                    Toast.makeText(getActivity(),
                            getString(R.string.master_data_saved) + entity, Toast.LENGTH_LONG).show();
                }
                return true;
            case 3:
                // Rebinding the unchanged entity into the view drops unsaved edits; it is skipped
                // when the input is invalid.
                if (isValid()) {
                    bindView(entity, getView());
                }
                Toast.makeText(getActivity(),
                        getString(R.string.master_data_cancelled) + entity, Toast.LENGTH_LONG).show();
                listener.closeDetail(entity);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
