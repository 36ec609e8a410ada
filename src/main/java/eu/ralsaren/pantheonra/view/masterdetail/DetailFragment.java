package eu.ralsaren.pantheonra.view.masterdetail;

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

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.util.undo.IMdListener;
import eu.ralsaren.pantheonra.util.undo.UndoToken;
import eu.ralsaren.pantheonra.view.ProtoFragmentPersist;

/**
 * Detail pane of a master/detail screen. The host activity must implement IMdListener<T>; the
 * fragment takes its starting entity from the host when attached.
 */
public abstract class DetailFragment<T extends Entity> extends ProtoFragmentPersist {

    protected T mEntity;
    protected IMdListener<T> mListener;

    public boolean isPhone() {
        return !getResources().getBoolean(R.bool.tablet);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.debug("DetailFragment", "onCreate");
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast checks only the interface, not the type argument T.
            mListener = (IMdListener<T>) activity;
            mEntity = (T) mListener.getEntity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IMdListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("t", true);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {

        // Outside a for-result launch, items already in the menu are dropped before the save and
        // cancel items are added.
        if (getActivity().getCallingActivity() == null) {
            menu.clear();
        }

        if (checkPermission()) {
            ViewUtil.createSaveCancelMenuItems(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The soft keyboard is hidden first, whichever item was chosen.
        if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus() instanceof EditText) {
            InputMethodManager inputManager =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // item ids of the save / cancel entries added by ViewUtil.createSaveCancelMenuItems
        switch (item.getItemId()) {

            case 2:
                UndoToken undoToken = checkValidateAndSave();
                // The toast appears only when something was stored; a clean view or invalid edits
                // show nothing here.
                if (undoToken != null && undoToken.isSaved)
                    Toast.makeText(getActivity(),
                            getString(R.string.toast_stored_prefix) + mEntity,
                            Toast.LENGTH_LONG).show();
                return true;

            case 3:
                // A dirty view is refilled from the entity, dropping the edits, before the host is
                // told to close the detail.
                if (isDirty())
                    writeToView(mEntity, getView());
                Toast.makeText(getActivity(),
                        getString(R.string.toast_canceled_prefix) + mEntity,
                        Toast.LENGTH_LONG).show();
                mListener.onEntityCanceled(mEntity);

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Set the value of the entity displayed by the fragment.
     */
    public void setEntity(T entity, boolean fillView, boolean fillAnyway) {
        // fillAnyway forces a refill for the same instance, for example after its values were
        // reloaded by an undo.
        if (mEntity == entity && !fillAnyway)
            // nothing to do when the entity is unchanged
            return;

        mEntity = entity;

        if (fillView) {
            View v = getView();
            // Before the view exists, only the entity reference changes; writeToView runs once a
            // view is there.
            if (v != null) {
                writeToView(mEntity, v);
            }
        }
    }

    /**
     * Assuming there are unsaved changes, validate the current edits and store them
     * in the model; otherwise, this is a no-op.
     *
     * @return UndoToken.isSaved false if no changes present in the current view. Otherwise
     * the return value indicates the current entity is valid.
     */
    public UndoToken checkValidateAndSave() {

        // Three outcomes: a clean view gives a token that is not saved; invalid edits give a token
        // that differs from the clean one only in its last flag; valid edits return save()'s
        // token.
        if (isDirty()) {
            if (validate()) {
                return save();
            } else {
                return new UndoToken(null, false, true);
            }
        }
        return new UndoToken(null, false, false);
    }

    protected abstract boolean isDirty();

    protected abstract boolean validate();

    /**
     * Persist changes from the edit controls to the data store.
     * This operation is a no-op in case there is no active entity to be saved.
     */
    protected UndoToken save() {

        if (mEntity == null) return null;

        UndoToken undoToken;

        if (checkPermission()) {
            // The token is built from the entity before the view's edits are copied into it. The
            // id is read only after saveAndCommit, so a newly created entity's id is recorded too.
            undoToken = new UndoToken(mEntity, true, false);
            readFromView(mEntity, getView());

            mEntity.saveAndCommit();
            undoToken.captureId(getEntityIDField(), mEntity.id);
            // The listener is cleared in onDetach, so a save after detaching notifies no one.
            if (mListener != null)
                mListener.onEntitySaved(mEntity);
        } else {
            // Without permission nothing is read from the view or stored.
            ViewUtil.toastSecurity(R.string.error_insufficient_rights);
            undoToken = new UndoToken(null, false, true);
        }

        return undoToken;
    }

    protected abstract boolean checkPermission();

    /**
     * sync the view with the entity.
     */
    protected abstract void writeToView(T entity, View v);

    /**
     * sync the entity with the view. The entity is not persisted here.
     */
    protected abstract void readFromView(T entity, View v);

    protected abstract String getEntityIDField();

}
