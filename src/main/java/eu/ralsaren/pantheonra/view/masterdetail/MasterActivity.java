/*
 * Shows a searchable list of entities beside a detail fragment that edits the selected one; on
 * phones only one pane shows at a time, switched by toggling the visibility of fragmentContainer
 * and menuContainer. Picking another row, creating a new entity or leaving first asks the current
 * fragment to validate and save, and a successful save shows an undo bar whose token onUndo later
 * replays. mEntity, mList/mAdapter and mActivatedPosition are shared by these paths and are kept
 * in step with the fragment through finishActivateDetails and onEntityCanceled. When started for a
 * result, leaving or re-selecting returns the current entity's id to the caller.
 */
package eu.ralsaren.pantheonra.view.masterdetail;

import android.app.Fragment;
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
import androidx.fragment.app.FragmentManager;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.Direction;
import eu.ralsaren.pantheonra.cloud.SyncDataService;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.security.Permission;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.util.undo.IMdListener;
import eu.ralsaren.pantheonra.util.undo.UndoBarController;
import eu.ralsaren.pantheonra.util.undo.UndoToken;
import eu.ralsaren.pantheonra.view.BackableActivity;
import eu.ralsaren.pantheonra.view.MasterDataActivity;

import java.util.ArrayList;

public abstract class MasterActivity<T extends Entity>
        extends BackableActivity implements IMdListener<T>, UndoBarController.UndoListener {

    /**
     * Saved-state keys; an entity with an id is saved under STATE_ENTITY_ID, while an unsaved new
     * entity (id null) is saved only as the STATE_CREATING_NEW_ENTITY flag.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    private static final String STATE_ENTITY_ID = "entity_id";
    private static final String STATE_CREATING_NEW_ENTITY = "creating_new_entity";
    private static final String STATE_SEARCH_TEXT = "search_text";
    protected static final int DETAIL_FRAGMENT_ID = R.id.detail_container;
    protected static final String DETAIL_FRAGMENT_TAG = "detail_fragment";
    private OnBackPressedCallback backPressCallback;
    /**
     * -1 means no checked row; setActivatedPosition keeps this value and the list's checked state
     * together.
     */
    private int mActivatedPosition = -1; // selected list item
    protected ListView mListView;
    protected ArrayAdapter<T> mAdapter;

    private UndoBarController mUndoBarController;

    protected T mEntity;

    /**
     * mAdapter is built over this list, so mList.add followed by notifyDataSetChanged shows new
     * entries.
     */
    protected ArrayList<T> mList;
    /**
     * Set from saved state when the activity is recreated while an unsaved new entity was open.
     */
    protected boolean creatingNew = false;
    private View fragmentContainer;
    private View menuContainer;

    // text of the search field
    protected EditText mSearchText;
    protected TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            // A change with nothing removed and nothing inserted at position 0 carries no edit, so
            // the clear button and loader are left alone.
            if(start==0&&before==0&&count==0){
                return;
            }
            setClearButtonVisibility();
            // The loader always gets the whole current text, not just the changed characters.
            callLoader(mSearchText.getText().toString());
        }
    };

    // clear icon of the search field
    private ImageView mClear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setParentActivity(MasterDataActivity.class);

        ViewUtil.checkPermissionOrFinish(getPermission(), this);

        setContentView(R.layout.activity_twopane);

        this.fragmentContainer = findViewById(DETAIL_FRAGMENT_ID);
        this.menuContainer = findViewById(R.id.menu_container);
        // On phones the detail pane starts hidden, so only the list shows until a row is chosen.
        if (isPhone())
            fragmentContainer.setVisibility(View.GONE);
        mListView = (ListView) findViewById(R.id.list);

        mList = new ArrayList<>();
        // ArrayAdapter renders each row from the entity's toString, which is also why rows are
        // refreshed after saves.
        mAdapter = new ArrayAdapter<T>(this, R.layout.s1_left_list_item, R.id.text1, mList);
        mListView.setAdapter(mAdapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The click position indexes mList directly, which relies on the adapter showing
                // mList in the same order.
                onItemSelected(mList.get(position));
                if (isPhone()) {
                    fragmentContainer.setVisibility(View.VISIBLE);
                    menuContainer.setVisibility(View.GONE);
                }
            }
        });

        mUndoBarController = new UndoBarController(findViewById(R.id.undobar), this);

        mClear = (ImageView) findViewById(R.id.imageViewCancel);
        mClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher, which hides the clear icon and reloads the
                // unfiltered list.
                mSearchText.setText("");
                InputMethodManager inputManager =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mSearchText, 0);
            }
        });

        // Defaults to empty so the first load below runs without a filter.
        String searchText = "";
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
                setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
            }
            if (savedInstanceState.containsKey(STATE_ENTITY_ID)) {
                mEntity = getEntity(savedInstanceState.getLong(STATE_ENTITY_ID));
            }
            if (savedInstanceState.containsKey(STATE_SEARCH_TEXT)) {
                searchText = savedInstanceState.getString(STATE_SEARCH_TEXT);
            }

            // onSaveInstanceState writes either the id or this flag, so at most one of the two
            // entity branches applies; for the flag, getEntity is asked with a null id.
            if (savedInstanceState.containsKey(STATE_CREATING_NEW_ENTITY)) {
                creatingNew = savedInstanceState.getBoolean(STATE_CREATING_NEW_ENTITY);
                mEntity = getEntity(null);
            }

            // fillView is false, so the fragment gets the entity without writeToView replacing
            // what its views currently show.
            if (getFragment(false) != null)
                getFragment(false).setEntity(mEntity, false, false);

            // A restored selection means the details were open, so on phones the detail pane is
            // shown again.
            if (mActivatedPosition != -1) {
                if (isPhone()) {
                    fragmentContainer.setVisibility(View.VISIBLE);
                    menuContainer.setVisibility(View.GONE);
                }
            }
        }

        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        this.mSearchText = (EditText) findViewById(R.id.editTextSearch);
        // The watcher is only attached in onResume, so this setText triggers no load; callLoader
        // is called once explicitly below.
        this.mSearchText.setText(searchText);
        setClearButtonVisibility();
        callLoader(searchText);

        setupBackPressHandler();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // persist the selected position, the current entity and the search text
        outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);

        // Example: an entity with id 42 stores 42; a new entity with a null id stores only the
        // creating flag.
        if (mEntity != null && mEntity.id != null)
            outState.putLong(STATE_ENTITY_ID, mEntity.id);
        if (mEntity != null && mEntity.id == null)
            outState.putBoolean(STATE_CREATING_NEW_ENTITY, true);
        outState.putString(STATE_SEARCH_TEXT, mSearchText.getText().toString());

        super.onSaveInstanceState(outState);
        // The undo bar state goes into the same bundle so a pending undo survives recreation.
        mUndoBarController.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mUndoBarController.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attached only while resumed and removed in onPause, so programmatic text changes outside
        // that window do not reload the list.
        mSearchText.addTextChangedListener(searchTextWatcher);
    }

    @Override
    public void onPause() {
        super.onPause();
        mSearchText.removeTextChangedListener(searchTextWatcher);
        // A sync in both directions runs only when the activity is finishing, not on every pause.
        if (isFinishing())
            SyncDataService.startSync(this, Direction.BOTH);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (getCallingActivity() == null) {
            menu.clear();
        }

        // item id 1: new entity
        if (isPhone() && checkPermission() && !isFragmentVisible() ||
                !isPhone() && checkPermission()) 
            menu.add(Menu.NONE, 1, 1, R.string.menu_new2)
                    .setIcon(R.drawable.ic_plus_grey)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                            MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // item id 4: select entity and return it to the caller
        if (getCallingActivity() != null) {
            // Item id 4 is offered only when started for a result; order 0 places it before the
            // new item.
            menu.add(Menu.NONE, 4, 0, R.string.menu_select)
                    .setIcon(R.drawable.ic_check)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                            MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Ids 1 and 4 match the items added in onCreateOptionsMenu.
        switch (item.getItemId()) {

            case 1:
                createNewEntity();
                return true;

            case 4:
                returnSelectedEntity();
                return true;


            // respond to clicks on the app icon in the action bar
            case android.R.id.home:
                // Clear out the checked items
                setActivatedPosition(-1);

                // The keyboard is hidden before the pane switch or finish so it does not stay over
                // the list.
                View view = getCurrentFocus();

                if (view != null) {
                    InputMethodManager inputManager =
                            (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // On a phone showing details, Up closes the detail pane and cancels the entity
                // instead of leaving; otherwise it is normal Up navigation, or returning the
                // selection when started for a result.
                if (isPhone() && isFragmentVisible()) {
                    fragmentContainer.setVisibility(View.GONE);
                    menuContainer.setVisibility(View.VISIBLE);
                    onEntityCanceled(mEntity);
                } else {
                    if (getCallingActivity() == null)
                        return super.onOptionsItemSelected(item);
                    returnSelectedEntity();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        try {
            // Clear out the checked items
            setActivatedPosition(-1);

            if (isPhone() && isFragmentVisible()) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                // The pane is closed here only on API 26 and above with unsaved fragment state;
                // otherwise control falls to the default handling below, which leaves the screen
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && 
                    !fragmentManager.isStateSaved() && !isFinishing()) {
                    fragmentContainer.setVisibility(View.GONE);
                    menuContainer.setVisibility(View.VISIBLE);
                    onEntityCanceled(mEntity);
                    return;
                }
            } else if (getCallingActivity() != null) {
                returnSelectedEntity();
                return;
            }
            
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Default back handling runs only while fragment state is not yet saved and the
            // activity is alive; otherwise finish() is used.
            if (!fragmentManager.isStateSaved() && !isFinishing() && !isDestroyed()) {
                super.onBackPressed();
            } else {
                finish();
            }
        } catch (Exception e) {
            // finish the activity as fallback
            finish();
        }
    }

    private void setupBackPressHandler() {
        // Enabled from the start, so dispatched back events go to handleBackNavigation.
        backPressCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackNavigation();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backPressCallback);
    }

    private void handleBackNavigation() {
        // The checked row is cleared before any branch, matching onBackPressed.
        setActivatedPosition(-1);

        if (isPhone() && isFragmentVisible()) {
            handlePhoneFragmentNavigation();
        } else if (getCallingActivity() != null) {
            returnSelectedEntity();
        } else {
            handleDefaultBackNavigation();
        }
    }

    private void handlePhoneFragmentNavigation() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // When state is already saved or the activity is finishing, the press changes nothing.
            if (!fragmentManager.isStateSaved() && !isFinishing()) {
                fragmentContainer.setVisibility(View.GONE);
                menuContainer.setVisibility(View.VISIBLE);
                onEntityCanceled(mEntity);
            }
        } catch (Exception e) {
            handleDefaultBackNavigation();
        }
    }

    private void handleDefaultBackNavigation() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (!fragmentManager.isStateSaved() && !isFinishing() && !isDestroyed()) {
                // The callback is disabled before re-dispatching so the dispatcher does not route
                // the press back into this callback, letting the next handler or the activity
                // default run.
                backPressCallback.setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            } else {
                finish();
            }
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * On phones the visibility of the detail container is the only record of whether details are
     * showing.
     */
    private boolean isFragmentVisible() {
        return fragmentContainer.getVisibility() == View.VISIBLE;
    }

    private void createNewEntity() {
        // Only one unsaved new entity is allowed; while the current one has a null id, the request
        // does nothing.
        if (mEntity != null && mEntity.id == null) {
            return;
        }
        // Current edits are validated and saved first; if that reports a cancel, no new entity is
        // created.
        if (beginActivateDetails()) {
            // Search stays disabled while the new entity is unsaved; onEntitySaved and
            // onEntityCanceled enable it again.
            mSearchText.setEnabled(false);
            T newAirport = getNewEntityWithUid();
            // The new entity is added to the list before activation so getPosition can find and
            // check its row.
            mList.add(newAirport);
            mAdapter.notifyDataSetChanged();
            finishActivateDetails(newAirport, false);
        }
    }

    /**
     * Called when an item in this Activity has been selected.
     */
    private void onItemSelected(T entity) {

        if (isPhone()) {
            fragmentContainer.setVisibility(View.VISIBLE);
            menuContainer.setVisibility(View.GONE);
        }
        // Clicking the already active entity does nothing normally, but when started for a result
        // it returns that entity.
        if (mEntity == entity) {
            if (getCallingActivity() == null)
                return;
            else
                returnSelectedEntity();
            return;
        }

        // clean up current entity and activate the selected one
        if (!activateDetails(entity)) {
            // activation was canceled; revert to the previously checked item
            setActivatedPosition(mAdapter.getPosition(mEntity));
        }
    }

    protected void setActivatedPosition(int position) {
        if (position == -1) {
            mListView.clearChoices();
        } else {
            // Any non -1 position checks that row; -1 clears every choice.
            ViewUtil.safeSetItemChecked(mListView, position, true);
        }
        this.mActivatedPosition = position;
    }

    /**
     * Required for IMdListener interface.
     */
    @Override
    public T getEntity() {
        return mEntity;
    }

    @Override
    public void onEntitySaved(T entity) {
        // A save ends new-entity mode, and the refresh updates the row text from the entity's
        // toString.
        mSearchText.setEnabled(true);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Invoked when the user cancels the activity from the detail fragment.
     * Note that the case when the user cancels creation of a new entity is
     * different from the case when a user cancels an update operation.
     */
    @Override
    public void onEntityCanceled(T entity) {
        // Cancelling a new entity (null id) drops it from the list; a cancelled edit of a saved
        // entity keeps its row.
        if (mEntity != null && mEntity.id == null) {
            mAdapter.remove(mEntity);
        }
        mEntity = null;
        mAdapter.notifyDataSetChanged();
        mSearchText.setEnabled(true);
        Fragment f = getFragment(false);
        if (f != null) {
            android.app.FragmentManager fm = getFragmentManager();
            try {
                // Pending transactions run first so the fragment is in a settled state;
                // commitAllowingStateLoss lets the removal go through even after state was saved.
                fm.executePendingTransactions();
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(f);
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException ise) {
                // ignored
            }
        }

        // On phones the list pane is shown again after the detail is dropped.
        if (isPhone() && isFragmentVisible()) {
            fragmentContainer.setVisibility(View.GONE);
            menuContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With no detail fragment there are no edits to keep, so activation may go ahead.
     */
    private boolean beginActivateDetails() {
        if (getFragment(false) == null)
            return true;

        UndoToken undoToken = getFragment(true).checkValidateAndSave();
        // mEntity is still the previous entity here, so the undo bar names the entity that was
        // just saved, not the one being opened.
        if (undoToken != null && undoToken.isSaved)
            mUndoBarController.showUndoBar(
                    false,
                    ViewUtil.getUndoTokenPrefix(undoToken) + mEntity,
                    undoToken);

        // A null token lets activation continue; a token marked isCanceled stops it.
        return undoToken == null || !undoToken.isCanceled;
    }

    protected void finishActivateDetails(T entity, boolean fillAnyway) {

        // mEntity is set before the lookup below, so the checked row follows the new entity.
        this.mEntity = entity;

        // fillAnyway makes the fragment refill its views even when it already holds this same
        // entity.
        getFragment(true).setEntity(entity, true, fillAnyway);
        // getPosition gives -1 for an entity not in the adapter, which clears the checked row.
        setActivatedPosition(mAdapter.getPosition(mEntity));

        if (isPhone()) {
            fragmentContainer.setVisibility(View.VISIBLE);
            menuContainer.setVisibility(View.GONE);
        }
    }

    /**
     * @return true if activation succeeded, otherwise false.
     */
    private boolean activateDetails(T entity) {
        // The save step comes first; finishing the switch runs only when it was not cancelled.
        if (beginActivateDetails()) {
            finishActivateDetails(entity, false);
            return true;
        }
        return false;
    }

    private void returnSelectedEntity() {

        Intent returnIntent = new Intent();
        // With an entity open, its edits must save or validate before its id is returned;
        // otherwise the activity stays open.
        if (mEntity != null) {
            UndoToken undoToken = getFragment(true).checkValidateAndSave();
            if ((undoToken != null && undoToken.isSaved) || getFragment(false).validate()) {
                // The id goes back under the "result" extra; with no entity, RESULT_OK is sent
                // with no extra.
                returnIntent.putExtra("result", mEntity.id);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        } else {
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * Required for UndoListener interface.
     */
    @Override
    public void onUndo(UndoToken undoToken) {
        Log.debug("MasterActivity", "undo " + undoToken.values);
        // The token's values are keyed by the entity's id field; the entity is reloaded by that id
        // and overwritten with the stored values.
        Long id = undoToken.values.getLong(getEntityIDField());
        T aux = getEntity(id);
        aux.loadFromBundle(undoToken.values, false);

        // Undoing a creation deletes the entity, drops its row and clears mEntity.
        if (undoToken.isNew) {
            aux.deleteAndCommit();
            mAdapter.remove(aux);
            mEntity = null;
            Toast.makeText(this,
                    getString(R.string.toast_deleted_prefix) + aux,
                    Toast.LENGTH_LONG).show();
        } else {
            aux.saveAndCommit();
            // For the current entity, the fillAnyway path is needed because setEntity would
            // otherwise skip refilling the same entity; for another entity, activation first saves
            // the open edits.
            if (aux == mEntity) {
                finishActivateDetails(aux, true);
            } else {
                activateDetails(aux);
            }
            Toast.makeText(this,
                    getString(R.string.toast_reverted_prefix) + aux, Toast.LENGTH_LONG).show();
        }
        // Refreshes rows after deletion or reverted values so their text matches.
        mAdapter.notifyDataSetChanged();
    }

    protected void setClearButtonVisibility() {

        if (mSearchText.getText().length() > 0) {
            mClear.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space so the search field does not
            // shift.
            mClear.setVisibility(View.INVISIBLE);
        }
    }

    // abstract methods
    public abstract DetailFragment<T> getFragment(boolean asReference);

    /**
     * Receives the full search text, empty when nothing is typed.
     */
    public abstract void callLoader(String s);

    protected abstract String getEntityIDField();

    protected abstract boolean checkPermission();

    protected abstract Permission getPermission();

    public abstract T getNewEntityWithUid();

    public abstract T getEntity(Long id);
}
