/*
 * Lists entities in an ArrayAdapter backed by items, filtered through a search field, and edits
 * the chosen one in a DetailFragment supplied by the subclass. A click goes through
 * onEntitySelected and trySelectEntity to canLeaveCurrent, which saves the open detail and offers
 * undo, and then to selectEntity, which stores current, hands it to the fragment and checks its
 * row. As the fragment's DetailListener, the activity receives closeDetail, onEntitySaved and
 * onEntityUpdated back. On large screens one of two panels is shown at a time; isDetailShown
 * counts listPanel being visible as the detail state. When started for a result it finishes with
 * the current rowId under "result", and it keeps its selection, search text and draft flag across
 * recreation.
 */
package app.view;

import app.edit.DetailListener;
import app.edit.SaveResult;
import app.edit.StateHelper;

import app.model.Entity;

import app.util.ViewHelper;

import app.api.TransferDirection;

import app.mode.Permission;

import app.ui2.BaseActivity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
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

import androidx.activity.OnBackPressedCallback;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.SyncDataService;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.MasterDataActivity;

import java.util.ArrayList;

/**
 * An activity showing a searchable list of entities together with a {@link DetailFragment} for the
 * selected entity. On large screens the list and the details are switched between two panels.
 *
 * @param <T> the type of entity listed
 */
abstract public class MasterActivity<T extends Entity> extends BaseActivity
        implements DetailListener<T>, StateHelper.SelectionListener {
    /**
     * Entity open in the detail, or null; a null rowId marks a new entity not yet saved, and
     * several methods branch on that.
     */
    protected T current;
    protected ArrayAdapter<T> adapter;
    protected ListView listView;
    protected ArrayList<T> items;
    protected EditText searchField;
    /**
     * Checked list row, with -1 for none, which equals ListView.INVALID_POSITION; saved and
     * restored as "activated_position".
     */
    private int activatedPosition = -1;
    private StateHelper stateHelper;

    private View detailPanel;
    protected boolean creatingNew = false;

    private ImageView clearButton;

    private View listPanel;


    protected TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // A call reporting start, before and count all zero, as when empty text is set on an
            // empty field, is ignored; every other change refreshes the clear button and reruns
            // the search.
            if (start != 0 || before != 0 || count != 0) {
                updateClearButton();
                onSearchTextChanged(searchField.getText().toString());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private OnBackPressedCallback backCallback;

    /**
     * Helper method to roll up common method calls.
     */
    private boolean trySelectEntity(T entity) {
        if (canLeaveCurrent()) {
            selectEntity(entity, false);
            return true;
        }
        return false;
    }

    /**
     * With no fragment there is nothing to save, so leaving is allowed. Otherwise the open entity
     * is saved through the fragment, a successful save shows an undo offer labelled with the
     * status and the entity, and leaving is refused while the result is blocking.
     */
    private boolean canLeaveCurrent() {
        DetailFragment<T> f = getDetailFragment(false);
        if (f == null) {
            return true;
        } else {
            SaveResult result = getDetailFragment(true).saveIfValid();
            if (result.saved) {
                stateHelper
                        .showUndo(false, ViewHelper.getStatusLabel(result) + current,
                                result);
            }
            return !result.blocking;
        }
    }

    protected abstract boolean canCreate();

    private void addNewEntity() {
        // Only one unsaved entity may exist at a time; a second add is ignored while current still
        // has no rowId.
        if (current != null && current.rowId == null) {
            return;
        }

        if (canLeaveCurrent()) {
            // Search stays disabled until onEntitySaved or closeDetail turns it back on.
            searchField.setEnabled(false);
            T e = createEntity();
            items.add(e);
            adapter.notifyDataSetChanged();
            selectEntity(e, false);
        }
    }


    /**
     * Handler for the registered back callback: on large screens it first leaves the detail state,
     * then returns a result if one was requested, and otherwise performs the default back.
     */
    private void navigateBack() {
        setActivatedPosition(-1);
        if (isLargeScreen() && isDetailShown()) {
            showListPanel();
        } else if (getCallingActivity() != null) {
            returnResult();
        } else {
            goBackSafely();
        }
    }

    private void goBackSafely() {
        try {
            // Once state is saved, or the activity is finishing or destroyed, it simply finishes
            // instead of dispatching.
            if (getSupportFragmentManager().isStateSaved() || isFinishing() || isDestroyed()) {
                finish();
                return;
            }
            // The callback is disabled before dispatching again; while enabled, the dispatcher
            // would route straight back to navigateBack.
            backCallback.setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Switches to the state isDetailShown reports as false and closes the detail; when state is
     * already saved or the activity is finishing it does nothing, and any exception falls back to
     * goBackSafely.
     */
    private void showListPanel() {
        try {
            if (!getSupportFragmentManager().isStateSaved() && !isFinishing()) {
                listPanel.setVisibility(View.GONE);
                detailPanel.setVisibility(View.VISIBLE);
                closeDetail(current);
            }
        } catch (Exception e) {
            // Fallback.
            goBackSafely();
        }
    }

    private boolean isDetailShown() {
        return listPanel.getVisibility() == View.VISIBLE;
    }

    private void onEntitySelected(T entity) {
        if (isLargeScreen()) {
            listPanel.setVisibility(View.VISIBLE);
            detailPanel.setVisibility(View.GONE);
        }
        // Reselecting the current entity does nothing in normal use. When started for a result it
        // returns the result.
        if (current == entity) {
            // Example: started for a result, tapping the already open entity goes straight to
            // returnResult; otherwise the tap is ignored.
            if (getCallingActivity() == null) {
                return;
            } else {
                returnResult();
                return;
            }
        }
        if (!trySelectEntity(entity)) {
            // When leaving is refused, the checked row goes back to current; getPosition gives -1
            // for a null current, which clears the choice.
            this.setActivatedPosition(adapter.getPosition(current));
        }
    }

    /**
     * With an entity open, it is saved first, and the activity finishes only if that saved it or
     * the fragment still reports it saveable; otherwise it stays open. With no entity it finishes
     * with RESULT_OK and no extra.
     */
    private void returnResult() {
        Intent intent = new Intent();
        if (current != null) {
            DetailFragment<T> f = getDetailFragment(true);
            SaveResult result = f.saveIfValid();
            if (result.saved || getDetailFragment(false).isSaveable()) {
                intent.putExtra("result", current.rowId);
                setResult(RESULT_OK, intent);
                finish();
            }
        } else {
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public T getEntity() {
        return current;
    }

    @Override
    public void closeDetail(T closedEntity) {
        // A draft without a rowId is dropped from the list on close, so unsaved new entities never
        // remain in it.
        if (current != null && current.rowId == null) {
            adapter.remove(current);
        }
        current = null;
        adapter.notifyDataSetChanged();
        searchField.setEnabled(true);
        DetailFragment<T> fd = getDetailFragment(false);
        if (fd != null) {
            FragmentManager fm = getFragmentManager();
            try {
                // Pending transactions run before the removal; an IllegalStateException from the
                // fragment manager is ignored, so current is cleared even when the fragment cannot
                // be removed.
                fm.executePendingTransactions();
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(fd);
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
            }
        }
        if (isLargeScreen() && isDetailShown()) {
            listPanel.setVisibility(View.GONE);
            detailPanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onEntitySaved(T entity) {
        // Re-enables the search that addNewEntity disabled and refreshes the row, whose text may
        // now differ.
        searchField.setEnabled(true);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onEntityUpdated(T entity) {
        // The list shows the entity's toString, which may have changed.
        adapter.notifyDataSetChanged();
    }

    /**
     * force is passed to setEntity so an entity reloaded in place, as in onUndo, is bound again
     * even though it is the same instance.
     */
    protected void selectEntity(T entity, boolean force) {
        current = entity;
        getDetailFragment(true).setEntity(entity, true, force);
        setActivatedPosition(adapter.getPosition(current));
        if (isLargeScreen()) {
            listPanel.setVisibility(View.VISIBLE);
            detailPanel.setVisibility(View.GONE);
        }
    }

    protected void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            listView.clearChoices();
        } else {
            ViewHelper.setItemCheckedSafely(listView, position, true);
        }

        activatedPosition = position;
    }

    @Override
    public void onUndo(SaveResult r) {
        Log.debug("MasterActivity", "undo " + r.state);
        // The entity is found by the id stored in the undo state and reloaded from it before
        // either branch runs.
        T changed = findEntity(r.state.getLong(getEntityIdKey()));
        changed.loadFromBundle(r.state, false);
        // Undoing a creation deletes the row and drops it from the list and the detail. Otherwise
        // the restored values are saved; the open entity is force-rebound, and any other one is
        // selected only if the open detail can be left.
        if (r.created) {
            changed.deleteInTransaction();
            adapter.remove(changed);
            current = null;
            Toast.makeText(this, getString(R.string.master_delete_undone) + changed, Toast.LENGTH_LONG).show();
        } else {
            changed.saveInTransaction();
            if (changed == current) {
                selectEntity(changed, true);
            } else {
                trySelectEntity(changed);
            }
            Toast.makeText(this, getString(R.string.master_data_undone) + changed, Toast.LENGTH_LONG).show();
        }
        adapter.notifyDataSetChanged();
    }

    protected abstract void onSearchTextChanged(String query);

    public abstract T findEntity(Long id);

    protected abstract String getEntityIdKey();

    public abstract DetailFragment<T> getDetailFragment(boolean createIfNecessary);

    protected void updateClearButton() {
        if (searchField.getText().length() > 0) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            clearButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            setActivatedPosition(-1);

            if (isLargeScreen() && isDetailShown()) {
                // Check Fragment Manager state.
                final androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();

                // This shortcut needs API 26 or later and unsaved state; when it does not apply, a
                // large screen in the detail state falls through to the default back handling
                // below.
                if (Build.VERSION.SDK_INT >= 26 && !fm.isStateSaved() && !isFinishing()) {
                    listPanel.setVisibility(View.GONE);
                    detailPanel.setVisibility(View.VISIBLE);

                    // Deselect the current entity.
                    closeDetail(current);
                    return;
                }

            } else if (getCallingActivity() != null) {
                returnResult();
                return;
            }

            if (!getSupportFragmentManager().isStateSaved() && !isFinishing() && !isDestroyed()) {
                super.onBackPressed();
            } else {
                finish();
            }
        } catch (Exception e) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setHelpTarget(MasterDataActivity.class);
        // The layout is set after the database check, and the activity may be finishing by then.
        ViewHelper.checkResultOrFinish(getDatabase(), this);
        setContentView(R.layout.activity_master);

        listPanel = findViewById(R.id.masterPanel);
        detailPanel = findViewById(R.id.frag_details);

        if (isLargeScreen()) {
            // Large screens start with listPanel hidden, the state isDetailShown reports as false.
            listPanel.setVisibility(View.GONE);
        }
        listView = (ListView) findViewById(R.id.list);
        items = new ArrayList<>();
        // adapter.remove and items.add act on this same list, so positions from the list view
        // index items directly.
        adapter = new ArrayAdapter<>(this, R.layout.item_master, R.id.master_item_name, items);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntitySelected(items.get(position));
                // This runs only on large screens; a small screen shows both panels.
                if (isLargeScreen()) {
                    listPanel.setVisibility(View.VISIBLE);
                    detailPanel.setVisibility(View.GONE);
                }
            }
        });

        stateHelper = new StateHelper(findViewById(
                R.id.coordinator_master), this);

        clearButton = (ImageView) findViewById(R.id.search_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text goes through searchWatcher while it is registered, which hides
                // this button and reruns the search with an empty query.
                searchField.setText("");
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchField, 0);
            }
        });

        String searchText = "";

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("activated_position")) {
                // Restore the previously serialized activated item position.
                setActivatedPosition(savedInstanceState.getInt("activated_position"));
            }
            if (savedInstanceState.containsKey("entity_id")) {
                current = findEntity(savedInstanceState.getLong("entity_id"));
            }
            if (savedInstanceState.containsKey("search_text")) {
                searchText = savedInstanceState.getString("search_text");
            }
            if (savedInstanceState.containsKey("creating_new_entity")) {
                creatingNew = savedInstanceState.getBoolean("creating_new_entity");
                current = findEntity(null);
            }

            if (getDetailFragment(false) != null) {
                // bindView is false because the restored fragment's view may not exist yet; only
                // its entity is set.
                getDetailFragment(false).setEntity(current, false, false);
            }

            // A restored checked row puts a large screen back into the detail state.
            if (activatedPosition != -1) {
                if (isLargeScreen()) {
                    listPanel.setVisibility(View.VISIBLE);
                    detailPanel.setVisibility(View.GONE);
                }
            }
        }
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        searchField = (EditText) findViewById(R.id.master_search_et);
        // searchWatcher is registered only in onResume, so this setText does not trigger it, and
        // the initial search is run explicitly on the next lines.
        searchField.setText(searchText);
        updateClearButton();
        onSearchTextChanged(searchText);

        registerBackHandler();
    }

    private void registerBackHandler() {
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                navigateBack();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getCallingActivity() == null) {
            menu.clear();
        }
        // && binds tighter than ||: add is offered when canCreate holds and the screen is small,
        // or when the screen is large and not in the detail state.
        if (isLargeScreen() && canCreate() && !isDetailShown() || !isLargeScreen() && canCreate()) {
            MenuItem mi = menu.add(Menu.NONE, 1, 1, R.string.menu_add_new);
            mi.setIcon(R.drawable.ic_plus);
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        if (getCallingActivity() != null) {
            // Order 0 places save-and-return before the add item, which has order 1; it exists
            // only when a result was requested.
            MenuItem mi = menu.add(Menu.NONE, 4, 0, R.string.menu_save_and_return);
            mi.setIcon(R.drawable.ic_action_save);
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case 1:
                addNewEntity();
                return true;
            // The home button mirrors back: leave the detail on a large screen, else return a
            // result, else defer to the base class.
            case android.R.id.home:
                setActivatedPosition(-1);
                View v = getCurrentFocus();
                if (v != null) {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                if (isLargeScreen() && isDetailShown()) {
                    listPanel.setVisibility(View.GONE);
                    detailPanel.setVisibility(View.VISIBLE);
                    closeDetail(current);
                } else if (getCallingActivity() != null) {
                    returnResult();
                    return true;
                } else {
                    return super.onOptionsItemSelected(item);
                }
                return true;
            case 4:
                returnResult();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the watcher here pairs with adding it in onResume, so it is never registered
        // twice.
        searchField.removeTextChangedListener(searchWatcher);
        if (this.isFinishing()) {
            // A sync in both directions starts only when the activity is really finishing, not on
            // every pause.
            SyncDataService.startSync(this, TransferDirection.BOTH);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate has built stateHelper, so the saved undo state can be applied.
        stateHelper.restoreState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        searchField.addTextChangedListener(searchWatcher);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Serialize and persist the activated item position.
        outState.putInt("activated_position", activatedPosition);
        // A saved entity is stored by id and an unsaved draft by a flag; onCreate reads both keys
        // back.
        if (current != null && current.rowId != null) {
            outState.putLong("entity_id", current.rowId);
        }
        if (current != null && current.rowId == null) {
            outState.putBoolean("creating_new_entity", true);
        }
        outState.putString("search_text", searchField.getText().toString());

        super.onSaveInstanceState(outState);
        // stateHelper adds its own keys after the base class has saved its state.
        stateHelper.saveState(outState);
    }

    protected abstract Permission getDatabase();

    public abstract T createEntity();


}
