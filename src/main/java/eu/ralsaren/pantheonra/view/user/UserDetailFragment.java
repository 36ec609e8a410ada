/*
 * Edits a single User in a master-detail screen: onCreateView builds one switch per group plus the
 * child-user list, writeToView fills the form from the entity, and readFromView copies the form
 * back into a User. The form data drives isDirty, validate and save, which the base DetailFragment
 * calls. PIN changes are separate from save: a dialog collects the PIN, a background task changes
 * it, and the result arrives as a PinChangeResult EventBus event. The fragment is registered for
 * that event only between onResume and onPause. A progress dialog found by tag stays up while the
 * task runs, including across recreation.
 */
package eu.ralsaren.pantheonra.view.user;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.cloud.ApiClient;
import eu.ralsaren.pantheonra.cloud.services.PinChangeResult;
import eu.ralsaren.pantheonra.cloud.services.SmallTaskService;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.EntityList;
import eu.ralsaren.pantheonra.entity.Group;
import eu.ralsaren.pantheonra.entity.User;
import app.enums.Country;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.security.Login;
import eu.ralsaren.pantheonra.security.Permission;
import eu.ralsaren.pantheonra.util.CodeTextWatcher;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.util.undo.UndoToken;
import eu.ralsaren.pantheonra.util.validation.TaxValidator;
import eu.ralsaren.pantheonra.util.validation.TextValidator;
import eu.ralsaren.pantheonra.util.validation.ValidationResult;
import app.dialog.FullDialogListener;
import eu.ralsaren.pantheonra.view.dialog.NoteDialogFragment;
import eu.ralsaren.pantheonra.view.dialog.SimpleProgressBarDialogFragment;
import app.dialog.ConfirmDialogFragment;
import eu.ralsaren.pantheonra.view.masterdetail.DetailFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also receives confirm callbacks from the PIN entry dialog and the delete-PIN dialog; onConfirm
 * tells them apart by fragment tag.
 */
public class UserDetailFragment extends DetailFragment<User> implements FullDialogListener {
    /**
     * Fragment tags for the two dialogs; onConfirm compares dialog.getTag() against them to decide
     * which flow a confirmation belongs to.
     */
    public static final String TAG_PIN_INPUT_PROMPT = "tag_pin_input_prompt";
    public static final String TAG_DELETE_PIN = "tag_delete_pin";

    private ListView childList;
    private LinearLayout childListContainer;
    /**
     * Backing list of mChildAdapter; refreshChildList refills it in place, and the adapter holds
     * the same list instance.
     */
    private EntityList<User> mUserList;
    /**
     * Key prefixes passed to persistView/setPersistedValue, so each group switch gets "Group" plus
     * its group_name and the is_group switch gets its own key.
     */
    private final static String PREFIX_GROUP = "Group";
    private final static String PREFIX_IS_GROUP = "isGroup";
    private static String LOG = "UserDetailFragment";
    private EntityList<Group> mGroupList;
    /**
     * Group switches keyed by group_name, rebuilt on every onCreateView; readFromView, writeToView
     * and validate all look switches up here by the names in mGroupList.
     */
    private HashMap<String, Switch> permissionsChkBoxMap;
    private ArrayAdapter<User> mChildAdapter;
    /**
     * Bundle key for the ids of checked child users, saved in onSaveInstanceState and read back
     * when the view is recreated.
     */
    private static final String STATE_CHILDREN_ARRAY = "STATE_CHILDREN_ARRAY";
    private CodeTextWatcher mWatcher;
    /**
     * Supplies the next free user code for the first letter typed into the code field, using
     * User.getNextCode.
     */
    private CodeTextWatcher.ITextChangedListener listener = new CodeTextWatcher.ITextChangedListener() {
        @Override
        public String textChanged(char firstLetter) {
            return User.getNextCode(firstLetter);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.debug(LOG, "onCreate");
        super.onCreate(savedInstanceState);
        // Loaded here, before onCreateView, because onCreateView creates one switch per entry of
        // this list.
        mGroupList = Group.queryOrderByDisplayName();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // The watcher is attached here, after onCreateView's first writeToView, so it is null
        // during that first fill and re-attached on every resume.
        mWatcher = CodeTextWatcher.addWatcher((EditText) getView().findViewById(R.id.code), listener);
        // Re-shows the wait dialog if a PIN change task is still running, for example after the
        // fragment was recreated during one.
        showProgressDialog(SmallTaskService.isRunning);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here means a PinChangeResult posted while paused is not delivered to this
        // fragment.
        EventBus.getDefault().unregister(this);
        if(mWatcher != null)
            mWatcher.removeTextWatcher();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.debug(LOG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_user_detail,
                container, false);
        childList = (ListView) rootView.findViewById(R.id.child_users_list);
        childListContainer = (LinearLayout) rootView.findViewById(R.id.child_users_list_container);
        permissionsChkBoxMap = new HashMap<>();
        LinearLayout groupListLayout = (LinearLayout) rootView.findViewById(R.id.group_list);
        for (final Group group : mGroupList) {
            Switch sw = new Switch(getActivity());
            sw.setText(group.display_name);
            // Makes the group switches mutually exclusive: checking one unchecks every other
            // switch in the map, so at most one group is selected through the UI.
            sw.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    for (Map.Entry<String, Switch> entry : permissionsChkBoxMap.entrySet()) {
                        if (entry.getValue() != buttonView) {
                            entry.getValue().setChecked(false);
                        }
                    }
                }
            });
            // Lets the base class save and restore this switch's state under "Group" plus the
            // group name, read back in writeToView(View, long[]).
            persistView(sw, PREFIX_GROUP + group.group_name);
            groupListLayout.addView(sw);
            permissionsChkBoxMap.put(group.group_name, sw);
        }
        // The entity comes from the hosting listener on each view creation, so a recreated view
        // edits the same entity.
        mEntity = mListener.getEntity();
        Switch isGroup = (Switch) rootView.findViewById(R.id.is_group);
        persistView(isGroup, PREFIX_IS_GROUP);
        // Only user clicks toggle the child list here; writeToView sets the container visibility
        // itself when it changes the switch from code.
        isGroup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Switch check = (Switch) v;
                if (check.isChecked()) {
                    childListContainer.setVisibility(View.VISIBLE);
                } else {
                    childListContainer.setVisibility(View.GONE);
                }
            }
        });
        Switch isActive = (Switch) rootView.findViewById(R.id.is_active);
        // Header color follows the active switch; the getView check skips the call while
        // onCreateView is still running, before the view is attached.
        isActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (getView() != null) {
                    setHeaderColor(isChecked, getView());
                }
            }
        });
        View pinView = rootView.findViewById(R.id.pin);
        pinView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPinInputDialog();

            }
        });

        mUserList = new EntityList<User>();
        // Multiple-choice list with checked rows; the check state lives in the ListView, not in
        // the User objects.
        mChildAdapter = new ArrayAdapter<User>(getActivity(), android.R.layout.simple_list_item_checked, mUserList);
        childList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        childList.setAdapter(mChildAdapter);
        // A fresh view is filled from the entity; a restored one uses persisted switch states and
        // the saved child ids instead, so unsaved edits survive recreation.
        if (savedInstanceState == null) {
            writeToView(mEntity, rootView);
        } else {
            writeToView(rootView, savedInstanceState.getLongArray(STATE_CHILDREN_ARRAY));
        }
        // The code can be typed only for a user not yet saved (id null).
        ViewUtil.setEnabled(rootView, R.id.code, ((User) mEntity).id == null);

        // Without the USER permission, or on a device that is not the master device, the whole
        // form is read-only; checkPermission uses the same two conditions.
        if (!Login.hasPermission(Permission.USER) || !Settings.isMasterDevice()) {
            ViewUtil.deepEnabled(rootView, false);
        }

        // The tax number field is hidden only for Serbia and Kosovo, and the operator code field
        // is shown only for Montenegro, matching the checks in validate.
        if(!(AppSettings.getCountry() == Country.SERBIA || AppSettings.getCountry() == Country.KOSOVO)){
            ViewUtil.setVisibility(rootView, R.id.oib_layout, View.VISIBLE);
        } else {
            ViewUtil.setVisibility(rootView, R.id.oib_layout, View.GONE);
        }

        if(AppSettings.getCountry() != Country.MONTENEGRO){
            ViewUtil.setVisibility(rootView, R.id.operator_code_layout, View.GONE);
        } else {
            ViewUtil.setVisibility(rootView, R.id.operator_code_layout, View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only called when a view exists, since getChildrenArray reads the list and switch from
        // getView().
        if (getView() != null) {
            outState.putLongArray(STATE_CHILDREN_ARRAY, getChildrenArray());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected UndoToken save() {
        // Returns null when there is nothing to save; with no USER permission it returns a token
        // built from null after showing a toast.
        if (mEntity == null) {
            return null;
        }
        UndoToken undoToken;
        if (Login.hasPermission(Permission.USER)) {
            // Created before readFromView overwrites the entity's fields.
            undoToken = new UndoToken(mEntity, true, false);
            readFromView(mEntity, getView());
            Log.debug(LOG, "mUser.saveAndCommit");
            // Saves in three separate commits: the user row first, then its group relations, then
            // its child relations.
            mEntity.saveAndCommit();
            Log.debug(LOG, "mUser.saveGroupRelationsAndCommit");
            mEntity.saveGroupRelationsAndCommit();
            Log.debug(LOG, "mUser.saveChildrenRelationsAndCommit");
            mEntity.saveChildrenRelationsAndCommit();
            Log.debug(LOG, "save done");
        } else {
            ViewUtil.toastSecurity(R.string.error_insufficient_rights);
            undoToken = new UndoToken(null, false, true);
        }

        return undoToken;
    }

    /**
     * Restore path used after recreation: switch states come from persisted values, while the text
     * fields are not written here.
     */
    private void writeToView(View view, long[] childArray) {

        for (Map.Entry<String, Switch> e : permissionsChkBoxMap.entrySet()) {
            setPersistedValue(e.getValue(), PREFIX_GROUP + e.getKey());
        }

        Switch cb = (Switch) view.findViewById(R.id.is_group);
        setPersistedValue(cb, PREFIX_IS_GROUP);
        // The "admin" account's user name can never be edited.
        ViewUtil.setEnabled(view, R.id.user_name, !"admin".equals(mEntity.getUserName()));
        refreshChildList(mEntity);
        if (!cb.isChecked()) {
            childListContainer.setVisibility(View.GONE);
        } else {
            childListContainer.setVisibility(View.VISIBLE);

            //reselect previous
            if (((User) mEntity).id != null && childArray != null) {
                // Unchecks every row and checks those whose id appears in childArray; for example,
                // ids {5, 9} check only the rows for users 5 and 9. This is skipped for an unsaved
                // user or when no ids were saved.
                for (int i = 0; i < childList.getCount(); i++) {
                    User u = (User) childList.getItemAtPosition(i);
                    childList.setItemChecked(i, false);
                    for (long l : childArray) {
                        if (u.id == l) {
                            childList.setItemChecked(i, true);
                        }
                    }
                }

            }

        }
    }

    /**
     * Collects ids of checked child rows, but only while is_group is on; returns null rather than
     * an empty array when none are checked.
     */
    private long[] getChildrenArray() {
        ArrayList<Long> userIdList = new ArrayList<>();
        ListView list = (ListView) getView().findViewById(R.id.child_users_list);
        Switch isGroup = (Switch) getView().findViewById(R.id.is_group);
        if (isGroup.isChecked()) {
            for (int i = 0; i < list.getCount(); i++) {

                User userAvailableForParenting = (User) list.getItemAtPosition(i);
                boolean checked = list.isItemChecked(i);
                if (userAvailableForParenting != null && checked) {
                    userIdList.add(userAvailableForParenting.id);
                }
            }
        }

        if (userIdList.size() > 0) {
            long[] result = new long[userIdList.size()];
            for (int i = 0; i < userIdList.size(); i++) {
                result[i] = userIdList.get(i);
            }
            return result;
        }
        return null;
    }

    @Override
    protected void writeToView(final User user, final View view) {
        if (user == null)
            return;
        // Pauses the code watcher so filling the code field from code does not trigger automatic
        // code generation.
        if (mWatcher != null)
            mWatcher.enable(false);
        // The header color uses mEntity's is_active rather than the passed user's.
        setHeaderColor(((User) mEntity).is_active, view);
        ViewUtil.setText(view, R.id.user_name, user.getUserName());
        ViewUtil.setText(view, R.id.code, user.code);
        ViewUtil.setText(view, R.id.display_name, user.display_name);
        String userOib = user.oib;
        // In Montenegro a user without an oib gets a fixed default shown in the field, which
        // readFromView later copies into user.oib.
        if(AppSettings.getCountry() == Country.MONTENEGRO && userOib == null){
            userOib = "11111111";
        }
        ViewUtil.setText(view, R.id.oib, userOib);
        // Password and PIN fields always start empty; readFromView only applies a password when
        // one is typed.
        ViewUtil.setText(view, R.id.password, null);
        ViewUtil.setText(view, R.id.pin, (String) null);
        ViewUtil.setText(view, R.id.email, user.email);
        ViewUtil.setText(view, R.id.operator_code, user.operator_code);
        ViewUtil.setChecked(view, R.id.is_active, user.is_active);
        ViewUtil.setEnabled(view, R.id.code, user.id == null);
        ViewUtil.setChecked(view, R.id.is_gdpr, user.is_gdpr);
        ViewUtil.setEnabled(view, R.id.user_name, !"admin".equals(mEntity.getUserName()));
        // For a saved user with no network, user name, code and PIN cannot be focused, and tapping
        // them shows a toast naming the field by its hint.
        if (user.id != null && !ApiClient.isNetworkAvailable()) {
            EditText userName = (EditText) view.findViewById(R.id.user_name);
            EditText code = (EditText) view.findViewById(R.id.code);
            TextView pin = (TextView) view.findViewById(R.id.pin);
            userName.setFocusable(false);
            code.setFocusable(false);
            pin.setFocusable(false);
            userName.setOnClickListener(offlineClicker);
            pin.setOnClickListener(offlineClicker);
            code.setOnClickListener(offlineClicker);
        }
        // Only the master device can change the active flag, and never for the user currently
        // logged in, so nobody can deactivate themselves.
        if (Settings.isMasterDevice() && !Login.getCurrentUser().id.equals(user.id)) {
            ViewUtil.setEnabled(view, R.id.is_active, true);
        } else {
            ViewUtil.setEnabled(view, R.id.is_active, false);
        }
        // Refreshed before the rows are checked below, because the checks are applied by position
        // in the list.
        refreshChildList(user);

        //groups
        for (Group group : mGroupList) {
            Switch cb = permissionsChkBoxMap.get(group.group_name);
            // The "admin" user's POS_ADMIN switch is forced on and locked; checking it also
            // unchecks the other groups through the switch listener.
            if ("admin".equals(user.getUserName()) && "POS_ADMIN".equals(group.group_name)) {
                cb.setChecked(true);
                cb.setEnabled(false);
            } else {
                cb.setEnabled(true);
                if (user.getGroups().contains(group)) {
                    cb.setChecked(true);
                } else {
                    cb.setChecked(false);
                }
            }
        }
        //children
        Switch isGroup = (Switch) view.findViewById(R.id.is_group);
        // The is_group switch is derived from whether the user has any children, not stored as its
        // own field.
        if (user.getChildren().size() == 0) {
            isGroup.setChecked(false);
            childListContainer.setVisibility(View.GONE);
        } else {
            isGroup.setChecked(true);
            childListContainer.setVisibility(View.VISIBLE);
        }

        // Rows are checked by membership in the user's children; for an unsaved user no rows are
        // checked.
        if (user.id != null) {
            for (int i = 0; i < childList.getCount(); i++) {
                User u = (User) childList.getItemAtPosition(i);
                childList.setItemChecked(i, user.getChildren().contains(u));
            }
        }
        if (mWatcher != null)
            mWatcher.enable(true);
    }

    /**
     * Request code 1010 identifies this fragment as the dialog's target; the result comes back
     * through onConfirm with the TAG_PIN_INPUT_PROMPT tag.
     */
    private void showPinInputDialog() {
        NoteDialogFragment f = NoteDialogFragment.getInstance("New PIN", null, false);
        f.setTargetFragment(UserDetailFragment.this, 1010);
        f.show(getFragmentManager(), TAG_PIN_INPUT_PROMPT);
    }

    @Override
    protected void readFromView(final User user, final View view) {
        Log.debug(LOG, "readFromView: " + user + ", view=" + view);
        if (user == null)
            return;
        // Copies the form into the given user, which is either mEntity in save or a copy in
        // isDirty, so it must not depend on mEntity's own state.
        user.setUserName(ViewUtil.getText(view, R.id.user_name));
        user.code = ViewUtil.getText(view, R.id.code);
        user.display_name = ViewUtil.getText(view, R.id.display_name);
        user.oib = ViewUtil.getText(view, R.id.oib);
        user.email = ViewUtil.getText(view, R.id.email);
        user.operator_code = ViewUtil.getText(view,R.id.operator_code);
        // An empty password field keeps the existing password, so the password is changed only
        // when text is entered.
        String password = ViewUtil.getText(view, R.id.password);
        if (!Format.isEmpty(password)) {
            user.setPassword(password);
        }
        user.is_active = ViewUtil.getChecked(view, R.id.is_active);
        user.is_gdpr = ViewUtil.getChecked(view, R.id.is_gdpr);
        Log.debug(LOG, "get user rights, len(mGroupList)=" + (this.mGroupList != null ? this.mGroupList.size() : -1));
        // The user's group list is cleared in place and refilled from the checked switches in
        // mGroupList order.
        EntityList<Group> selectedGroups = user.getGroups();
        selectedGroups.clear();
        for (Group groupFromList : mGroupList) {
            Switch cb = permissionsChkBoxMap.get(groupFromList.group_name);
            if (cb.isChecked()) {
                selectedGroups.add(groupFromList);
            }
        }

        EntityList<User> selectedChildren = user.getChildren();
        Log.debug(LOG, "len(selectedChildren)=" + (selectedChildren != null ? selectedChildren.size() : -1));
        // A null or empty child list is replaced by a new list instead of being reused; either way
        // setChildren below installs the result.
        if (selectedChildren != null && selectedChildren.size() > 0) {
            selectedChildren.clear();
        } else {
            selectedChildren = new EntityList<>();
        }
        Log.debug(LOG, "len(childList)=" + (childList != null ? childList.getCount() : -1));
        Switch isGroup = (Switch) view.findViewById(R.id.is_group);
        // With is_group off, the user ends with no children even if rows are still checked in the
        // list.
        if (isGroup.isChecked() && childList != null) {
            Log.debug(LOG, "isGroup.isChecked=true");
            for (int i = 0; i < childList.getCount(); i++) {
                Log.debug(LOG, "i=" + i);

                User userAvailableForParenting = (User) childList.getItemAtPosition(i);
                boolean checked = childList.isItemChecked(i);
                if (userAvailableForParenting != null) {
                    if (checked) {
                        Log.debug(LOG, "check " + userAvailableForParenting);
                        selectedChildren.add(userAvailableForParenting);
                    }
                } else {
                    Log.debug(LOG, "Strange; userAvailableForParenting=null");
                }
            }
        }
        Log.debug(LOG, "readFromView done");
        user.setChildren(selectedChildren);
    }



    @Override
    protected boolean checkPermission() {
        // Editing needs both the USER permission and the master device.
        return Login.hasPermission(Permission.USER) && Settings.isMasterDevice();
    }

    /**
     * Null-safe inequality: (null, null) gives false, (null, "a") gives true, ("a", "a") gives
     * false.
     */
    private static boolean notSame(Object o1, Object o2) {
        if (o1 == null) {
            if (o2 != null) {
                return true;
            }
        } else if (!o1.equals(o2)) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean isDirty() {
        if (mEntity == null) {
            Log.debug(LOG, "no change");
            return false;
        }
        // An unsaved user always counts as changed.
        if (((User) mEntity).id == null) {
            Log.debug(LOG, "dirty new: " + mEntity);
            return true;
        }
        // Builds a copy of the entity and reads the form into it, so the entity itself is not
        // modified while checking.
        User user = new User(mEntity); //user from view
        readFromView(user, getView());

        if (notSame(mEntity.getUserName(), user.getUserName())) {
            return true;
        }
        if (notSame(((User) mEntity).code, user.code)) {
            return true;
        }
        if (notSame(((User) mEntity).display_name, user.display_name)) {
            return true;
        }
        if (notSame(((User) mEntity).oib, user.oib)) {
            return true;
        }
        if (notSame(((User) mEntity).email, user.email)) {
            return true;
        }
        if (((User) mEntity).is_active != user.is_active) {
            return true;
        }
        if (((User) mEntity).is_gdpr != user.is_gdpr) {
            return true;
        }
        if(notSame(((User) mEntity).operator_code, user.operator_code)){
            return true;
        }
        // Any typed password that does not verify against the stored one counts as a change; an
        // empty field never does.
        String passwordInView = ViewUtil.getText(getView(), R.id.password);
        if (!Format.isEmpty(passwordInView)) {
            //password in view is non-empty and different than encrypted password
            if (!mEntity.verifyPassword(passwordInView)) {
                return true;
            }
        }

        // Groups match when the sizes are equal and every group in the form copy is in the
        // entity's list.
        if (user.getGroups().size() != ((User) mEntity).getGroups().size()) {
            return true;
        }

        for (Group g : user.getGroups()) {
            if (!((User) mEntity).getGroups().contains(g)) {
                return true;
            }
        }
        EntityList<User> oldChildren = ((User) mEntity).getChildren();
        EntityList<User> newChildren = user.getChildren();
        // Children are compared the same way, by size and then by membership of each old child in
        // the new list.
        if (oldChildren.size() != newChildren.size()) {
            return true;
        }
        for (User u : oldChildren) {
            if (!newChildren.contains(u)) {
                return true;
            }
        }

        return false;
    }


    @Override
    protected boolean validate() {
        String userName = ViewUtil.getText(getView(), R.id.user_name);
        if (Format.isEmpty(userName)) {
            ViewUtil.toastError(R.string.toast_username_required);
            return false;
        }
        // The user name is looked up in its normalized form; a match that is a different object
        // than mEntity means the name is taken.
        User m = User.getByUsernameNormalized(userName);
        if (m != null && m != mEntity) {
            ViewUtil.toastError(R.string.toast_username_already_used);
            return false;
        }
        // When no stored user has this normalized name (a new or renamed user) and the network is
        // down, the name change is rejected.
        if (m == null && !ApiClient.isNetworkAvailable()) {
            ViewUtil.toastError(R.string.toast_error_offline_mode_edit_user_name);
            return false;
        }
        String code = ViewUtil.getText(getView(), R.id.code);
        if (Format.isEmpty(code)) {
            ViewUtil.toastError(R.string.toast_code_required);
            return false;
        }

        String display_name = ViewUtil.getText(getView(), R.id.display_name);
        if (Format.isEmpty(display_name)) {
            ViewUtil.toastError(R.string.toast_first_last_name_reqired);
            return false;
        }

        // Outside Montenegro, Serbia and Kosovo the tax number is required, checked by the country's
        // TaxValidator and must be unused by other users. Montenegro requires an operator code
        // instead, further down.
        if(AppSettings.getCountry() != Country.MONTENEGRO && AppSettings.getCountry() != Country.SERBIA
                && AppSettings.getCountry() != Country.KOSOVO){
            String oib = ViewUtil.getText(getView(), R.id.oib);
            TaxValidator taxValidator = new TaxValidator(AppSettings.getCountry().getCode(), true);
            if (Format.isEmpty(oib)) {
                ViewUtil.toastError(R.string.toast_tax_number_required);
                return false;
            }
            if(!taxValidator.validate(oib)){
                ViewUtil.toastError(R.string.toast_tax_number_not_valid);
                return false;
            }
            if (User.queryOibCount(oib, mEntity.id) > 0) {
                ViewUtil.toastError(R.string.toast_tax_number_duplicate_warning);
                return false;
            }
        }

        String password = ViewUtil.getText(getView(), R.id.password);
        // A password is required only when the user has none stored yet.
        if (Format.isEmpty(password) && !mEntity.hasPassword()) {
            ViewUtil.toastError(R.string.toast_password_required);
            return false;
        }

        // checkAdmin ends true only when the stored user is in POS_ADMIN and the form no longer
        // has the POS_ADMIN switch checked, meaning admin rights are being removed.
        boolean checkAdmin = false;
        for (Group g : ((User) mEntity).getGroups()) {
            if (!g.group_name.equals("POS_ADMIN"))
                continue;
            checkAdmin = true;
            for (Group groupFromList : mGroupList) {
                Switch cb = permissionsChkBoxMap.get(groupFromList.group_name);
                if (cb.isChecked()) {
                    if (groupFromList.group_name.equals("POS_ADMIN")) {
                        checkAdmin = false;
                    }
                }
            }
            break;
        }

        if (checkAdmin) {
            ArrayList<User> adminUsers = User.queryByGroupName("POS_ADMIN");
            // Removal is allowed only when at least two POS_ADMIN users exist, so one remains; for
            // example, with admins A and B, A may be removed, but with only A it may not.
            if (adminUsers == null || adminUsers.size() < 2) {
                ViewUtil.toastError(R.string.toast_admin_permission_required);
                return false;
            }
        }



        // Exactly one group must be selected: zero and two or more are rejected with different
        // messages.
        int groupsSelected = 0;
        for (Switch s : permissionsChkBoxMap.values()) {
            if (s.isChecked())
                groupsSelected++;
        }
        if (groupsSelected > 1) {
            ViewUtil.toastError(R.string.toast_multiple_user_group_warning);
            return false;
        } else if (groupsSelected < 1) {
            ViewUtil.toastError(R.string.toast_user_group_warning);
            return false;
        }
        // In Montenegro the operator code is required, taking the place of the tax number check
        // above.
        if(AppSettings.getCountry() == Country.MONTENEGRO){
            String operator_code = ViewUtil.getText(getView(),R.id.operator_code);
            if(Format.isEmpty(operator_code)){
                ViewUtil.toastError(R.string.toast_operator_code_required);
                return false;
            }
        }

        return true;
    }

    @Override
    protected String getEntityIDField() {
        return "user_id";
    }

    /**
     * Users that cannot be parents get an empty list; otherwise the list holds the candidates for
     * this user's id, and the adapter is notified in both cases.
     */
    private void refreshChildList(User user) {
        if (user.canBeParent()) {
            mUserList.clear();
            mUserList.addAll(User.queryAvailableAsChildren(user.id));
        } else {
            mUserList.clear();
        }
        mChildAdapter.notifyDataSetChanged();
    }

    /**
     * Shared by the fields locked in offline mode; the toast names the tapped field by its hint,
     * so each field must be a TextView.
     */
    private View.OnClickListener offlineClicker = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            TextView tv = (TextView) v;
            ViewUtil.toastError(R.string.toast_error_offline_mode_edit, tv.getHint());
        }
    };

    @Override
    public void onConfirm(DialogFragment dialog) {


        // Checks the PIN with TextValidator: a valid PIN starts the change, an empty one offers
        // deletion, and non-digit or short input shows a toast.
        if (TAG_PIN_INPUT_PROMPT.equals(dialog.getTag())) {
            String pin = ((NoteDialogFragment) dialog).getNote();
            ValidationResult validationResult = TextValidator.validatePin(pin);
            switch (validationResult) {
                case OK:
                    startPinChangeProcedure(pin);

                    break;
                case TEXT_REQUIRED:
                    askToDeletePin();
                    break;
                case NUMBER_REQUIRED:
                    ViewUtil.toastError("PIN must contain only digits");
                    break;
                case TEXT_TOO_SHORT:
                    ViewUtil.toastError("Minimum length of PIN is 4 digits");
                    break;
            }
        } else if (TAG_DELETE_PIN.equals(dialog.getTag())) {
            // Confirming deletion starts the same change procedure with a null PIN.
            startPinChangeProcedure(null);
        }

    }

    /**
     * The dialog is shown with the TAG_DELETE_PIN tag, which onConfirm matches to start deletion.
     */
    private void askToDeletePin() {
        ConfirmDialogFragment f = ConfirmDialogFragment.newInstance("Delete pin?", null);
        f.show(getFragmentManager(), TAG_DELETE_PIN);
    }

    @Override
    public void onOtherChosen(DialogFragment dialog) {

    }

    @Override
    public void onCancelled(DialogFragment dialog) {

    }

    /**
     * Shows the wait dialog first; pinChangeEvent hides it when the result arrives.
     */
    private void startPinChangeProcedure(String pin) {
        showProgressDialog(true);
        SmallTaskService.changeUserPin(getActivity(), ((User) mEntity).user_uid, pin);
    }

    /**
     * Delivered on the main thread, and only while the fragment is registered between onResume and
     * onPause.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void pinChangeEvent(PinChangeResult result) {
        showProgressDialog(false);
        if (!result.successfull) {
            ViewUtil.toastError(getString(R.string.label_pin_change_error, Format.getTrimmedSafe(result.message)));
        } else {
            ViewUtil.toast(getString(R.string.label_pin_changed));
            // On success the returned PIN value is stored through setPinHashed and committed right
            // away, separately from the form's save.
            mEntity.setPinHashed(result.pin);
            mEntity.saveAndCommit();
        }
    }

    /**
     * Looks up the dialog by the "tag_progress" tag so it is never shown twice.
     */
    private void showProgressDialog(boolean show) {
        SimpleProgressBarDialogFragment fp = ((SimpleProgressBarDialogFragment) getFragmentManager().findFragmentByTag("tag_progress"));
        if (show && fp == null) {
            fp = SimpleProgressBarDialogFragment.getInstance(null, getString(R.string.label_please_wait), false);
            fp.show(getFragmentManager(), "tag_progress");
        } else if (!show && fp != null && isVisible()) {
            fp.dismiss();
        }
    }

    /**
     * Both headers take one color for active users and another for inactive ones.
     */
    private void setHeaderColor(boolean isEnabled, View rootView) {
        if (isEnabled) {
            rootView.findViewById(R.id.header1).setBackgroundResource(R.color.telekom_dark_blue);
            rootView.findViewById(R.id.header2).setBackgroundResource(R.color.telekom_dark_blue);
        } else {
            rootView.findViewById(R.id.header1).setBackgroundResource(R.color.pantheon_dark_red);
            rootView.findViewById(R.id.header2).setBackgroundResource(R.color.pantheon_dark_red);
        }
    }
}
