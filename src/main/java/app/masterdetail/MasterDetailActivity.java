package app.masterdetail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import app.entity.Entity;
import app.state.FormState;
import app.state.UndoBar;
import app.state.ValueSlot;
import app.ui.BaseActivity;
import app.util.ViewUtils;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.SyncDataService;
import eu.ralsaren.pantheonra.cloud.SyncType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.security.SecurityOperation;
import eu.ralsaren.pantheonra.view.MasterDataActivity;

import java.util.ArrayList;

/**
 * List of entities with a detail fragment; serves as the fragment's ValueSlot and, when started
 * for a result, returns the selected id under "result".
 */
public abstract class MasterDetailActivity<T extends Entity> extends BaseActivity implements ValueSlot<T>, UndoBar.UndoListener {
    protected ListView listView;
    protected ArrayAdapter<T> adapter;
    protected ArrayList<T> items;
    protected T selected;

    private UndoBar undoBar;
    private ImageView clearButton;

    private int activatedPosition = ListView.INVALID_POSITION;
    protected EditText searchBox;
    protected boolean creatingNew = false;
    private View detailContainer;
    private View menuContainer;

    protected TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // A change with zero start, before and count, as from clearing an already empty box,
            // neither filters nor toggles the clear button.
            if ((start == 0) && (before == 0) && (count == 0)) return;
            else {
                updateClearButton();
                applyFilter(searchBox.getText().toString());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Try to save the current form and show the given entity.
     *
     * @param entity The entity to be selected
     * @return True if the save operation has succeeded, false otherwise
     */
    private boolean trySelect(T entity) {
        if (trySaveCurrent()) {
            showDetail(entity, false);
            return true;
        } else
            return false;
    }

    /**
     * Try to save the current form. If the form has changed, an undo bar is
     * shown.
     *
     * @return True if the save operation has succeeded, false otherwise
     */
    private boolean trySaveCurrent() {

        FormState fs;

        // delegate saving to the current detail fragment
        if (getDetailFragment(false) == null) return true;
        fs = getDetailFragment(true).save();
        // display undo bar if pager entry has changed
        if (fs.enabled) {
            String msg = ViewUtils.getAddedOrStoredPrefix(fs) + selected;
            undoBar.showUndo(false, msg, fs);
        }

        // save operation failed if form is still visible after save
        if (fs.visible) {
            return false;
        } else
            return true;
    }

    /**
     * Create a new entity with ID null and set it as the selected item. If
     * there is already a new item pending, don't do anything
     */
    private void addNewEntity() {
        // don't create new entity if current one is still dirty
        if ((selected != null) && (selected.entityId == null)) return;

        // save current pending entity if there is one
        if (trySaveCurrent()) {
            // Search stays disabled until onEntitySaved or cancelEdit re-enables it.
            searchBox.setEnabled(false);
            T entity = createEntity();
            // The adapter wraps items, so adding to the list needs the notify below.
            items.add(entity);
            adapter.notifyDataSetChanged();
            showDetail(entity, false);
        }
    }

    private boolean isDetailVisible() {
        return (detailContainer.getVisibility() == View.VISIBLE);
    }

    private void selectItem(T entity) {
        if (isTablet()) {
            detailContainer.setVisibility(View.VISIBLE);
            menuContainer.setVisibility(View.GONE);
        }

        // check if we're restoring instances or double-clicking the current item
        if (selected == entity) {
            // When started for a result, tapping the current item returns it.
            if (getCallingActivity() == null) return;
            else {
                finishWithResult();
                return;
            }
        }

        // try to save the current entity (if any) and select the requested
        // one. If this fails, the old selection stands.
        if (!trySelect(entity)) {
            // The click already checked the new row, so the highlight is moved back to the old
            // selection.
            setActivatedPosition(adapter.getPosition(selected));
        }
    }

    private void finishWithResult() {
        Intent data = new Intent();
        if (selected != null) {
            // save() runs first; isSaveable is only asked if that save was not enabled. If neither
            // holds, the activity stays open.
            if (getDetailFragment(true).save().enabled || getDetailFragment(false).isSaveable()) {
                data.putExtra("result", selected.entityId);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        } else {
            // With no selection the result carries no "result" extra.
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    /*
     * PUBLIC INTERFACE
     */

    /**
     * Set the entity that should be highlighted in list and detail screen and
     * call the listeners in case selection has changed.
     *
     * @param entity New selection
     */
    protected void showDetail(T entity, boolean forceRedisplay) {
        selected = entity;
        // isNew is true here, so the form is rewritten whenever the entity changes or redisplay is
        // forced.
        getDetailFragment(true).setEntity(entity, true, forceRedisplay);
        // getPosition returns -1 for an entity not in the adapter, which clears the list choice.
        setActivatedPosition(adapter.getPosition(selected));

        if (isTablet()) {
            detailContainer.setVisibility(View.VISIBLE);
            menuContainer.setVisibility(View.GONE);
        }
    }

	/*
     *  BASEACTIVITY HELPERS
	 */

    /**
     * @see app.state.ValueSlot#getValue()
     */
    @Override
    public T getValue() {
        return selected;
    }

    /**
     * Clear the current selection and free the adapter item.
     */
    @Override
    public void cancelEdit(T entity) {
        // Only an unsaved new entity is dropped from the list; saved ones stay.
        if ((selected != null) && (selected.entityId == null))
            adapter.remove(selected);
        selected = null;
        adapter.notifyDataSetChanged();
        searchBox.setEnabled(true);

        BaseDetailFragment<T> df = getDetailFragment(false);
        if (df != null)
            getFragmentManager().beginTransaction().remove(df).commit();

        if (isTablet() && isDetailVisible()) {
            detailContainer.setVisibility(View.GONE);
            menuContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-enable the search box and refresh the list after an entity has been
     * saved.
     */
    @Override
    public void onEntitySaved(T newEntity) {
        searchBox.setEnabled(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * Set the selected position in the list view to the given index or, if
     * that is -1, clear the selection.
     *
     * @param position index to be selected
     */
    protected void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            listView.clearChoices();
        } else {
            listView.setItemChecked(position, true);
        }
        activatedPosition = position;
    }

    protected void updateClearButton() {
        int t;

        if (searchBox.getText().length() > 0) t = View.VISIBLE;
        else t = View.INVISIBLE;
        clearButton.setVisibility(t);
    }

    public abstract BaseDetailFragment<T> getDetailFragment(boolean create);

    /**
     * Undo or redo the operation that was undone.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onUndo(FormState fs) {
        // undo/redo modification of entity in db
        Log.debug("MasterActivity", "undo " + fs.extras);
        // The extras hold the entity id under getIdKey and the state to restore.
        T entity = findEntity(fs.extras.getLong(getIdKey()));
        entity.loadFromBundle2(fs.extras, false);
        // Undoing a creation deletes the entity instead of restoring it.
        if (fs.isNew) {
            entity.deleteInTransaction();
            adapter.remove(entity);
            selected = null;
            Toast.makeText(this,
                    getString(R.string.toast_deleted_prefix) + entity, Toast.LENGTH_LONG).show();
        } else {
            entity.saveInTransaction();
            if (entity == selected) {
                // Forced, because setEntity skips a redisplay for the same object reference.
                showDetail(entity, true);
            } else {
                // If the current form cannot be saved the selection stays, but the entity is still
                // restored in the database.
                trySelect(entity);
            }
            Toast.makeText(this,
                    getString(R.string.toast_reverted_prefix) + entity, Toast.LENGTH_LONG).show();
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        setActivatedPosition(ListView.INVALID_POSITION);
        if (isTablet() && isDetailVisible()) {
            detailContainer.setVisibility(View.GONE);
            menuContainer.setVisibility(View.VISIBLE);
            cancelEdit(selected);
        } else if (getCallingActivity() != null) {
            finishWithResult();
        } else {
            super.onBackPressed();
        }
    }

    /*
     * ACTIVITY LIFECYCLE
	 */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setParentClass(MasterDataActivity.class);

        // Permission is enforced before any layout is set.
        ViewUtils.enforcePermission(getSecurityContext(), this);

        setContentView(R.layout.activity_twopane);

        detailContainer = (View) findViewById(R.id.detail_container);
        menuContainer = (View) findViewById(R.id.menu_container);
        // A tablet starts with the detail pane hidden and the menu pane shown.
        if (isTablet()) detailContainer.setVisibility(View.GONE);

        listView = (ListView) findViewById(R.id.list);
        items = new ArrayList<T>();
        adapter = new ArrayAdapter<T>(this, R.layout.s1_left_list_item,
                R.id.text1, items);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long rowId) {
                selectItem(items.get(position));
            }
        });

        undoBar = new UndoBar(findViewById(R.id.undobar), this);
        clearButton = (ImageView) findViewById(R.id.imageViewCancel);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchBox.setText("");
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(searchBox, 0);
            }
        });

        String initialFilter = "";
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("activated_position"))
                setActivatedPosition(savedInstanceState
                        .getInt("activated_position"));
            if (savedInstanceState.containsKey("entity_id"))
                selected = findEntity(savedInstanceState.getLong("entity_id"));
            if (savedInstanceState.containsKey("search_text"))
                initialFilter = savedInstanceState.getString("search_text");
            // The saved state holds either entity_id or this flag, never both; findEntity(null)
            // locates the unsaved new entity.
            if (savedInstanceState.containsKey("creating_new_entity")) {
                creatingNew = savedInstanceState
                        .getBoolean("creating_new_entity");
                selected = findEntity(null);
            }
            // isNew false keeps the fragment's restored form contents.
            if (getDetailFragment(false) != null)
                getDetailFragment(false).setEntity(selected, false, false);
            if ((activatedPosition != ListView.INVALID_POSITION) && isTablet()) {
                detailContainer.setVisibility(View.VISIBLE);
                menuContainer.setVisibility(View.GONE);
            }
        }

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        searchBox = (EditText) findViewById(R.id.editTextSearch);
        // Set before onResume attaches the watcher, so it does not trigger filtering; applyFilter
        // is called once below instead.
        searchBox.setText(initialFilter);
        updateClearButton();

        applyFilter(initialFilter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // check if we're running as a detail activity
        if (getCallingActivity() == null)
            menu.clear();

        // && binds tighter than ||: on a tablet the new item is hidden while the detail pane is
        // shown; on a phone it depends only on canCreate.
        if (isTablet() && canCreate() && !isDetailVisible()
                || !isTablet() && canCreate()) {
            // item 1: create a new entity
            menu.add(0, 1, 1, R.string.menu_new2)
                    .setIcon(R.drawable.ic_plus_grey)
                    .setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_WITH_TEXT
                                    | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        if (getCallingActivity() != null) {
            // item 4: return the selection to the calling activity
            menu.add(0, 4, 0, R.string.menu_select)
                    .setIcon(R.drawable.ic_check)
                    .setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_WITH_TEXT
                                    | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        super.onCreateOptionsMenu(menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        switch (aItem.getItemId()) {
            case 4:
                finishWithResult();
                return true;
            case android.R.id.home:
                // app icon in action bar clicked; go home
                setActivatedPosition(ListView.INVALID_POSITION);
                View focus = getCurrentFocus();
                if (focus != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
                if (isTablet() && isDetailVisible()) {
                    detailContainer.setVisibility(View.GONE);
                    menuContainer.setVisibility(View.VISIBLE);
                    cancelEdit(selected);
                } else if (getCallingActivity() != null) {
                    finishWithResult();
                } else
                    return super.onOptionsItemSelected(aItem);

                return true;
            case 1:
                addNewEntity();
                return true;
            default:
                return super.onOptionsItemSelected(aItem);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The watcher is attached only while resumed, so text restored between onCreate and
        // onResume does not re-run the filter.
        searchBox.removeTextChangedListener(searchWatcher);

        // Syncing only on finish avoids a sync on every pause.
        if (this.isFinishing()) {
            // synchronize when the activity is finishing
            SyncDataService.startSync(this, SyncType.BOTH);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        undoBar.restoreState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        searchBox.addTextChangedListener(searchWatcher);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The position is always saved; the entity is saved as an id or, when unsaved, as the
        // creating_new_entity flag.
        outState.putInt("activated_position", activatedPosition);
        if (selected != null && selected.entityId != null)
            outState.putLong("entity_id", selected.entityId);
        if (selected != null && selected.entityId == null)
            outState.putBoolean("creating_new_entity", true);
        outState.putString("search_text", searchBox.getText().toString());
        super.onSaveInstanceState(outState);
        undoBar.saveState(outState);
    }

    /*
     * SUBCLASS MUSTS
     */

    public abstract T createEntity();

    protected abstract SecurityOperation getSecurityContext();

    protected abstract boolean canCreate();

    protected abstract String getIdKey();

    public abstract T findEntity(Long key);

    public abstract void applyFilter(String filter);

}
