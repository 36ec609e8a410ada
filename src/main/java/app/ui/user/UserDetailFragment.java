/*
 * Shows and edits one user account: its login name, code, full name, tax number, email, operator
 * code, active and consent flags, password, PIN, exactly one permission group and, for root users,
 * a set of child users. onCreateView builds one switch per group from the list loaded in onCreate,
 * then bindView copies the entity into the form, or restoreChildren re-applies a saved child
 * selection. populateView copies the form back into an entity; isValid runs it on a copy to detect
 * changes, while saveEntity runs it on the real entity after isSaveable has checked the input. PIN
 * changes run in a background service and report back through an EventBus event that is received
 * only between onResume and onPause.
 */
package app.ui.user;

import app.view.DetailFragment;

import app.model.EntityList;
import app.model.UserEntity;
import app.model.UserGroup;

import app.enums.Country;

import app.mode.Permission;
import app.mode.SessionManager;

import app.util.CharFormatWatcher;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;

import app.api.ApiClient;

import app.config.AppSettings;

import eu.ralsaren.pantheonra.Settings;

import app.dialog.ConfirmDialogFragment;
import app.dialog.FullDialogListener;
import app.dialog.ProgressDialogFragment;
import eu.ralsaren.pantheonra.view.dialog.NoteDialogFragment;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.services.SmallTaskService;
import eu.ralsaren.pantheonra.monitor.Log;

import eu.ralsaren.pantheonra.util.validation.TaxValidator;
import eu.ralsaren.pantheonra.util.validation.TextValidator;

import app.edit.SaveResult;

import eu.ralsaren.pantheonra.cloud.services.PinChangeResult;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

public class UserDetailFragment extends DetailFragment<UserEntity> implements FullDialogListener {

    /**
     * Log tag passed to every Log.debug call in this class.
     */
    private static String TAG = "UserDetailFragment";

    private ListView childListView;
    private LinearLayout childContainer;
    /**
     * Keyed by group name; entries are created in onCreateView in the same order as groupList and
     * are read by bindView, populateView and isSaveable.
     */
    private HashMap<String, Switch> groupSwitches;

    /**
     * Users selectable as children of the shown user
     */
    private EntityList<UserEntity> childList;
    /**
     * Backs childListView in multiple-choice mode, so each row's checked state lives in the
     * ListView and not in the entity.
     */
    private ArrayAdapter<UserEntity> childAdapter;

    /**
     * Loaded once in onCreate; onCreateView needs it to create the group switches, so onCreate
     * must run first.
     */
    private EntityList<UserGroup> groupList;
    /**
     * Attached to the code field in onResume and detached in onPause; null until the first
     * onResume.
     */
    private CharFormatWatcher pinWatcher;

    private CharFormatWatcher.CharConverter charConverter = new CharFormatWatcher.CharConverter() {
        @Override
        public String convert(char in) {
            // Each typed character is replaced by whatever UserEntity.generateUid returns for it.
            return UserEntity.generateUid(in);
        }
    };


    /**
     * Set on fields that bindView makes read-only for existing users while offline; a tap shows
     * the error_only_online message formatted with that field's hint.
     */
    private View.OnClickListener hintClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            ViewHelper.showFormattedToast(R.string.error_only_online, ((TextView) v).getHint());
        }
    };

    /**
     * Only root users may have children: they get every user that findNonChildUsers returns for
     * their rowId, and all other users get an empty list, so the child list shows no rows.
     */
    private void updateChildList(UserEntity user) {

        if (user.isRoot()) {
            childList.clear();
            childList.addAll(UserEntity.findNonChildUsers(user.rowId));
        } else {
            childList.clear();
        }
        // The adapter wraps childList directly, so it must be notified after the list is edited in
        // place.
        childAdapter.notifyDataSetChanged();
    }

    private void setHighlight(boolean highlight, View fragmentView) {

        // Called with the isActive state, from the switch listener and from bindView.
        if (highlight) {

            fragmentView.findViewById(R.id.user_header).setBackgroundResource(R.color.inactive_background);
            fragmentView.findViewById(R.id.user_tile).setBackgroundResource(R.color.inactive_background);

        } else {

            fragmentView.findViewById(R.id.user_header).setBackgroundResource(R.color.grey_editext_background);
            fragmentView.findViewById(R.id.user_tile).setBackgroundResource(R.color.grey_editext_background);
        }
    }

    private void showPinPrompt() {

        NoteDialogFragment tagNoteDialog = NoteDialogFragment.getInstance("New PIN", null, false);
        // The dialog tag set on show is what onConfirm uses to tell this prompt apart from the
        // delete confirmation.
        tagNoteDialog.setTargetFragment(UserDetailFragment.this, 1010);
        tagNoteDialog.show(this.getFragmentManager(), "tag_pin_input_prompt");
    }

    /**
     * Looks the dialog up by tag, so repeated calls with true show it only once; dismissing is
     * skipped when the fragment is not visible.
     */
    private void showProgress(boolean show) {

        ProgressDialogFragment progressDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("tag_progress");

        if (show && progressDialog == null) {
            progressDialog = ProgressDialogFragment.newInstance(null, getString(R.string.user_pin_change_progress), false);
            progressDialog.show(getFragmentManager(), "tag_progress");

        } else if (!show && progressDialog != null && this.isVisible()) {
            progressDialog.dismiss();
        }
    }

    private void changePin(String pin) {

        showProgress(true);
        // The result comes back as a PinChangeResult in pinChangeEvent, which hides the progress
        // dialog again. A null PIN is passed when the PIN is to be deleted.
        SmallTaskService.startPinChange(getActivity(), entity.userUid, pin);
    }

    /**
     * Used by onCreateView instead of bindView when there is saved state; the long array holds the
     * rowIds of the checked children, or null when none were checked.
     */
    private void restoreChildren(View view, long[] savedInstanceState) {

        // Uses the same keys that onCreateView passed to bindView for these switches ("Group" plus
        // group name, and "isGroup").
        for (Map.Entry<String, Switch> s : groupSwitches.entrySet()) {
            bindLabel(s.getValue(), "Group" + s.getKey());
        }
        Switch isGroup = view.findViewById(R.id.isGroup);
        bindLabel(isGroup, "isGroup");

        ViewHelper.setEnabledById(view, R.id.USERNAME, !"admin".equals(entity.getBaseUsername()));

        // Refills the child rows before they are checked below; restoring selection on an empty
        // list would do nothing.
        updateChildList(entity);

        if (isGroup.isChecked()) {

            childContainer.setVisibility(View.VISIBLE);

            // Each row is first unchecked, then checked if its rowId is in the saved array; e.g.
            // saved [5, 9] checks only the rows whose users have rowId 5 or 9.
            if (entity.rowId != null && savedInstanceState != null) {

                for (int i = 0; i < childListView.getCount(); i++) {

                    UserEntity user = (UserEntity) childListView.getItemAtPosition(i);
                    childListView.setItemChecked(i, false);
                    for (long childuid : savedInstanceState) {
                        if (user.rowId == childuid) {
                            childListView.setItemChecked(i, true);
                        }
                    }
                }
            }

        } else {
            childContainer.setVisibility(View.GONE);
        }

    }

    private void showDeletePinDialog() {

        ConfirmDialogFragment.newInstance("Delete pin?", null).show(getFragmentManager(), "tag_delete_pin");
    }

    /**
     * Used only by onSaveInstanceState. E.g. three rows with rows 0 and 2 checked and rowIds 5 and
     * 9 give [5, 9]. When the isGroup switch is off, or no row is checked, it returns null instead
     * of an empty array.
     */
    private long[] getCheckedChildIds() {

        List<Long> childIds = new ArrayList<Long>();

        ListView lv = getView().findViewById(R.id.SubOrdinateListView);
        Switch isGroup = getView().findViewById(R.id.isGroup);

        if (isGroup.isChecked()) {

            for (int i = 0; i < lv.getCount(); i++) {

                UserEntity user = (UserEntity) lv.getItemAtPosition(i);
                boolean checked = lv.isItemChecked(i);

                if (user != null) {
                    if (checked) {
                        childIds.add(user.rowId);
                    }
                }
            }
        }

        if (childIds.size() > 0) {

            long[] savedInstanceState = new long[childIds.size()];
            for (int i = 0; i < childIds.size(); i++) {
                savedInstanceState[i] = childIds.get(i);
            }
            return savedInstanceState;

        } else {

            return null;
        }
    }

    // only one group switch may be checked at a time
    private void onGroupChecked(CompoundButton buttonView, boolean isChecked) {

        // Unchecking needs no action. Checking one switch unchecks every other one; those calls
        // re-enter this method with false and return at once.
        if (!isChecked) return;
        for (Map.Entry<String, Switch> entry : groupSwitches.entrySet()) {
            if (entry.getValue() != buttonView) {
                entry.getValue().setChecked(false);
            }
        }
    }

    /**
     * Null-aware inequality: (null, null) and ("a", "a") give false, (null, "a") and ("a", null)
     * give true.
     */
    private static boolean notEqual(Object a, Object b) {

        if (a == null) {
            if (b != null) return true;
        } else {
            if (!a.equals(b)) return true;
        }

        return false;
    }

    @Override
    public void onConfirm(DialogFragment df) {

        // The tag identifies which dialog was confirmed: the PIN prompt or the delete-PIN
        // confirmation.
        if ("tag_pin_input_prompt".equals(df.getTag())) {

            String pin = (((NoteDialogFragment) df).getNote());
            // An empty PIN (TEXT_REQUIRED) does not fail; it asks whether the existing PIN should
            // be deleted, and confirming that lands in the tag_delete_pin branch below.
            switch (TextValidator.validatePin(pin)) {

                case TEXT_TOO_SHORT:
                    ViewHelper.showShortMessageCopy("Minimum length of PIN is 4 digits");
                    break;
                case TEXT_REQUIRED:
                    showDeletePinDialog();
                    break;
                case OK:
                    changePin(pin);
                    break;
                case NUMBER_REQUIRED:
                    ViewHelper.showShortMessageCopy("PIN must contain only digits");
                    break;
            }
        } else if ("tag_delete_pin".equals(df.getTag())) {

            // A null PIN asks the service to remove the PIN.
            changePin(null);
        }
    }

    @Override
    protected boolean isNewEntity() {
        // Requires both the USER permission and a master device, the same pair that onCreateView
        // needs to keep the form enabled.
        return SessionManager.hasPermission(Permission.USER) && Settings.isMasterDevice();
    }

    @Override
    protected String getEntityKey() {
        return "user_id";
    }

    /**
     * Returns true when the form differs from the entity. A null entity gives false, and a new
     * entity (null rowId) always gives true without reading the form.
     */
    @Override
    protected boolean isValid() {

        if (this.entity == null) {
            Log.debug(TAG, "no change");
            return false;
        } else if (this.entity.rowId == null) {
            Log.debug(TAG, "dirty new: " + entity);
            return true;
        }

        // The form is read into a copy so that comparing does not change the entity being edited.
        UserEntity mCompareUser = new UserEntity(this.entity);
        populateView(mCompareUser, this.getView());

        if (notEqual(this.entity.getBaseUsername(), mCompareUser.getBaseUsername())) return true;
        if (notEqual(this.entity.code, mCompareUser.code)) return true;
        if (notEqual(this.entity.displayName, mCompareUser.displayName)) return true;
        if (notEqual(this.entity.oib, mCompareUser.oib)) return true;
        if (notEqual(this.entity.email, mCompareUser.email)) return true;
        if (this.entity.isActive != mCompareUser.isActive) return true;
        if (this.entity.isGdpr != mCompareUser.isGdpr) return true;
        if (notEqual(this.entity.operatorCode, mCompareUser.operatorCode)) return true;

        // The stored password is never shown, so a typed password counts as a change only when
        // checkPassword rejects it; an empty field means no change.
        String pass = ViewHelper.readText(this.getView(), R.id.PASSWORD);
        if (!Format.isEmpty(pass)) {
            if (!this.entity.checkPassword(pass)) return true;
        }

        // Groups and children are compared by size first and then by containment; e.g. {A} against
        // {B} has equal sizes but fails the contains check.
        if (mCompareUser.getGroups().size() != this.entity.getGroups().size()) {
            return true;
        }
        for (UserGroup userGroup : mCompareUser.getGroups()) {
            if (!this.entity.getGroups().contains(userGroup)) return true;
        }

        EntityList<UserEntity> a = this.entity.getChildren();
        EntityList<UserEntity> b = mCompareUser.getChildren();

        if (a.size() != b.size()) {
            return true;
        }

        for (UserEntity userA : a) {
            if (!b.contains(userA)) return true;
        }

        return false;
    }

    @Override
    protected SaveResult saveEntity() {

        // Returns null for a null entity; without the USER permission it shows a toast and returns
        // a result that holds no entity.
        if (this.entity == null) return null;
        SaveResult result;
        if (SessionManager.hasPermission(Permission.USER)) {

            result = new SaveResult(entity, true, false);
            // Form values are written into the entity first, then the entity row, its group
            // relations and its child relations are stored in that order.
            populateView(entity, this.getView());

            Log.debug(TAG, "mUser.saveAndCommit");
            this.entity.saveInTransaction();

            Log.debug(TAG, "mUser.saveGroupRelationsAndCommit");
            this.entity.syncGroups();

            Log.debug(TAG, "mUser.saveChildrenRelationsAndCommit");
            this.entity.syncChildren();

            Log.debug(TAG, "save done");

        } else {

            ViewHelper.showShortResToast(R.string.error_user_insufficient_rights);
            result = new SaveResult(null, false, true);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.debug("UserDetailFragment", "onCreate");
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, which builds one switch per entry of this list.
        this.groupList = UserGroup.findAll();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.debug(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.user_detail, container, false);

        childListView = view.findViewById(R.id.SubOrdinateListView);
        childContainer = view.findViewById(R.id.childContainer);
        // The map and the switches are rebuilt on every view creation, so older switch references
        // are dropped.
        groupSwitches = new HashMap<>();

        LinearLayout groupContainer = view.findViewById(R.id.userGroupContainer);
        for (UserGroup userGroup : groupList) {

            Switch sw = new Switch(getActivity());
            sw.setText(userGroup.displayName);
            // Enforces a single selected group while the user edits; isSaveable still checks the
            // count in case several were set in code.
            sw.setOnCheckedChangeListener((buttonView, isChecked) -> onGroupChecked(buttonView, isChecked));
            bindView(sw, "Group" + userGroup.name);
            groupContainer.addView(sw);
            groupSwitches.put(userGroup.name, sw);
        }

        // The entity must be set before bindView and the rowId checks below, which read it.
        this.entity = listener.getEntity();

        Switch isGroup = view.findViewById(R.id.isGroup);
        bindView(isGroup, "isGroup");

        // Only toggles the child list's visibility; the checked rows are kept and are read only
        // when the switch is on.
        isGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((Switch) view).isChecked()) {
                    childContainer.setVisibility(View.VISIBLE);
                } else {
                    childContainer.setVisibility(View.GONE);
                }

            }
        });

        Switch isActive = view.findViewById(R.id.isActive);
        isActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Guarded because the listener can fire while the view is being filled, before
                // getView returns it.
                if (getView() != null) {
                    setHighlight(isChecked, getView());
                }
            }
        });

        view.findViewById(R.id.pin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showPinPrompt();
            }
        });

        this.childList = new EntityList<>();
        this.childAdapter = new ArrayAdapter<UserEntity>(getActivity(), android.R.layout.simple_list_item_checked,
                this.childList);

        childListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        childListView.setAdapter(childAdapter);

        // On first creation the form is filled from the entity; after recreation only the group,
        // isGroup and child state is re-applied here.
        if (savedInstanceState == null) {
            bindView(entity, view);
        } else {
            restoreChildren(view, savedInstanceState.getLongArray("STATE_CHILDREN_ARRAY"));

        }
        // The code field can be edited only while the user is new.
        ViewHelper.setEnabledById(view, R.id.code, entity.rowId == null);

        // Without the USER permission, or on a device that is not the master, the whole form
        // becomes read-only.
        if (!SessionManager.hasPermission(Permission.USER) || !Settings.isMasterDevice()) {
            ViewHelper.setEnabledTree(view, false);
        }

        // The tax number hint is hidden for Serbia and Kosovo and shown for every other country.
        if (AppSettings.getCountry() == Country.SERBIA || AppSettings.getCountry() == Country.KOSOVO) {
            ViewHelper.setVisibilityById(view, R.id.OIBhint, View.GONE);
        } else {
            ViewHelper.setVisibilityById(view, R.id.OIBhint, View.VISIBLE);
        }

        // The operator code label is shown only for Montenegro, matching the isSaveable rule that
        // requires an operator code only there.
        if (AppSettings.getCountry() != Country.MONTENEGRO) {
            ViewHelper.setVisibilityById(view, R.id.labelOperatorCode, View.GONE);
        } else {
            ViewHelper.setVisibilityById(view, R.id.labelOperatorCode, View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the register in onResume, so pinChangeEvent is delivered only while the
        // fragment is resumed.
        EventBus.getDefault().unregister(this);

        if (pinWatcher != null) {
            pinWatcher.detach();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        EventBus.getDefault().register(this);

        EditText codeEdit = getView().findViewById(R.id.code);
        // The watcher is attached anew on each resume, matching the detach in onPause.
        pinWatcher = CharFormatWatcher.attach(codeEdit, charConverter);

        // If a PIN change is still running when the fragment comes back, the progress dialog is
        // shown again; otherwise any leftover dialog is dismissed.
        showProgress(SmallTaskService.pinChangeRunning);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Without a view there are no list rows to read, so no child state is saved.
        if (getView() != null) {
            outState.putLongArray("STATE_CHILDREN_ARRAY", getCheckedChildIds());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Checks run in order and the first failure shows its toast and returns false; e.g. an empty
     * name stops the check before the network state is looked at.
     */
    @Override
    protected boolean isSaveable() {

        String BaseUsername = ViewHelper.readText(getView(), R.id.USERNAME);
        if (Format.isEmpty(BaseUsername)) {

            ViewHelper.showShortToastById(R.string.error_username_required);
            return false;
        }

        UserEntity possibleUsedByUser = UserEntity.findByUsername(BaseUsername);
        // Reference comparison: a different user object found under the same name is a conflict,
        // while the edited entity itself is not.
        if (possibleUsedByUser != null && possibleUsedByUser != entity) {

            ViewHelper.showShortToastById(R.string.error_username_used);
            return false;
        }

        // A name that no local user has can be accepted only while the network is reachable.
        if (possibleUsedByUser == null && !ApiClient.isNetworkAvailable()) {

            ViewHelper.showShortToastById(R.string.error_user_not_on_api);
            return false;
        }

        if (Format.isEmpty(ViewHelper.readText(getView(), R.id.code))) {

            ViewHelper.showShortToastById(R.string.user_name_required);
            return false;
        }

        if (Format.isEmpty(ViewHelper.readText(getView(), R.id.FULLNAME))) {

            ViewHelper.showShortToastById(R.string.user_fullname_required);
            return false;
        }

        // Outside Montenegro the tax number is required, must pass the country's validator and
        // must not belong to another user (countByOib is given this user's rowId).
        if (AppSettings.getCountry() != Country.MONTENEGRO) {

            String OIB = ViewHelper.readText(getView(), R.id.OIB);
            TaxValidator v = new TaxValidator(AppSettings.getCountry().getCode(), false);

            if (Format.isEmpty(OIB)) {
                ViewHelper.showShortToastById(R.string.user_oib_required);
                return false;
            } else if (!v.validate(OIB)) {
                ViewHelper.showShortToastById(R.string.user_oib_invalid);
                return false;
            } else if (UserEntity.countByOib(OIB, entity.rowId) > 0) {

                ViewHelper.showShortToastById(R.string.user_oib_unique_error);
                return false;
            }
        }


        // An empty password is accepted only when the user already has one; populateView leaves
        // the stored password unchanged then.
        if (Format.isEmpty(ViewHelper.readText(getView(), R.id.PASSWORD))) {

            if (!this.entity.hasPassword()) {
                ViewHelper.showShortToastById(R.string.insert_password);
                return false;
            }
        }

        // set when the user loses the POS_ADMIN group
        boolean add = false;
        // add becomes true only when the stored user is in POS_ADMIN and the POS_ADMIN switch is
        // now off, meaning the user is being removed from that group.
        for (UserGroup userGroup : entity.getGroups()) {
            if (userGroup.name.equals("POS_ADMIN")) {

                add = true;
                for (UserGroup group : groupList) {
                    Switch sw = groupSwitches.get(group.name);
                    if (sw.isChecked()) {
                        if (group.name.equals("POS_ADMIN")) {
                            add = false;
                        }
                    }
                }
                break;
            }
        }

        if (add) {

            ArrayList<UserEntity> posAdmins = UserEntity.findByGroupName("POS_ADMIN");

            // Removing the user is allowed only when at least two POS_ADMIN members exist; e.g.
            // one member, or a null result, blocks the save.
            if (posAdmins == null || posAdmins.size() < 2) {
                ViewHelper.showShortToastById(R.string.pos_admin_must_be_only_member);
                return false;
            }
        }


        // Exactly one group switch must be on: two or more and zero are each rejected with their
        // own message.
        int selected = 0;
        for (Switch s : groupSwitches.values()) {
            if (s.isChecked()) {
                selected++;
            }
        }

        if (selected > 1) {

            ViewHelper.showShortToastById(R.string.select_one_group);
            return false;

        } else if (selected < 1) {

            ViewHelper.showShortToastById(R.string.select_at_least_one_group);
            return false;
        }

        // In Montenegro the operator code is required in place of the tax number checks above.
        if (AppSettings.getCountry() == Country.MONTENEGRO) {

            String operatorCode = ViewHelper.readText(getView(), R.id.operatorCode);
            if (Format.isEmpty(operatorCode)) {
                ViewHelper.showShortToastById(R.string.user_operator_code_required);
                return false;
            }
        }

        return true;
    }

    /**
     * Delivered on the main thread, so the dialog and toasts can be used directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void pinChangeEvent(PinChangeResult result) {

        showProgress(false);

        if (!result.successfull) {

            ViewHelper.showShortMessageCopy(getString(R.string.user_pin_change_failed, Format.nvl(result.message, "")));

        } else {

            ViewHelper.showShortMessage(getString(R.string.user_pin_change_success));
            // On success the returned PIN is stored on the entity and saved at once, separately
            // from the form's own save.
            entity.setPin(result.pin);
            entity.saveInTransaction();
        }
    }

    @Override
    public void onOtherChosen(DialogFragment df) {

    }

    @Override
    public void onCancelled(DialogFragment df) {

    }

    /**
     * A null user leaves the form untouched.
     */
    @Override
    protected void bindView(UserEntity user, View view) {

        if(user == null) {
            return;
        }

        // The watcher is paused while the code field is filled from the entity, so stored values
        // are not converted again, and resumed at the end.
        if (pinWatcher != null) {
            pinWatcher.setEnabled(false);
        }

        // Uses the fragment's entity, not the user parameter, for the highlight.
        setHighlight(entity.isActive, view);

        ViewHelper.setTextById(view, R.id.USERNAME, user.getBaseUsername());
        ViewHelper.setTextById(view, R.id.code, user.code);
        ViewHelper.setTextById(view, R.id.FULLNAME, user.displayName);

        String oib = user.oib;

        // In Montenegro a missing tax number is shown as a fixed value, so the field is never
        // empty.
        if (AppSettings.getCountry() == Country.MONTENEGRO && oib == null) oib = "11111111";

        ViewHelper.setTextById(view, R.id.OIB, oib);
        // Password and PIN fields are always cleared; the stored values are never displayed.
        ViewHelper.setTextById(view, R.id.PASSWORD, null);
        ViewHelper.setTextById(view, R.id.pin, null);
        ViewHelper.setTextById(view, R.id.email, user.email);
        ViewHelper.setTextById(view, R.id.operatorCode, user.operatorCode);

        ViewHelper.setCheckedInView(view, R.id.isActive, user.isActive);
        // The code field can be edited only for a new user (null rowId).
        ViewHelper.setEnabledById(view, R.id.code, user.rowId == null);
        ViewHelper.setCheckedInView(view, R.id.gdpr_active, user.isGdpr);
        ViewHelper.setEnabledById(view, R.id.USERNAME, !"admin".equals(entity.getBaseUsername()));

        // existing users can only be changed online, offline the fields just show a hint
        if (user.rowId != null && !ApiClient.isNetworkAvailable()) {

            EditText usernameInput = view.findViewById(R.id.USERNAME);
            EditText codeInput = view.findViewById(R.id.code);
            TextView pinInput = view.findViewById(R.id.pin);

            usernameInput.setFocusable(false);
            codeInput.setFocusable(false);
            pinInput.setFocusable(false);

            usernameInput.setOnClickListener(hintClickListener);
            pinInput.setOnClickListener(hintClickListener);
            codeInput.setOnClickListener(hintClickListener);
        }

        // the current user cannot deactivate himself
        if(!Settings.isMasterDevice() || SessionManager.getCurrentUser().rowId.equals(user.rowId)) {
            // The active switch is locked on non-master devices and when the shown user is the
            // current session user.
            ViewHelper.setEnabledById(view, R.id.isActive, false);
        } else {
            ViewHelper.setEnabledById(view, R.id.isActive, true);
        }

        // Child rows must be loaded before they are checked at the end of this method.
        updateChildList(user);

        for (UserGroup modelElement : groupList) {

            Switch sw = this.groupSwitches.get(modelElement.name);
            // The user named "admin" is always kept in POS_ADMIN with the switch locked; for all
            // others each switch mirrors group membership.
            if ("admin".equals(user.getBaseUsername()) && ("POS_ADMIN".equals(modelElement.name))) {
                sw.setChecked(true);
                sw.setEnabled(false);

            } else {

                sw.setEnabled(true);
                if (user.getGroups().contains(modelElement)) {
                    sw.setChecked(true);
                } else {
                    sw.setChecked(false);
                }
            }
        }
        Switch isGroup = (Switch) view.findViewById(R.id.isGroup);

        // The isGroup switch is derived from whether the user has any children, and the child
        // list's visibility follows it.
        if (user.getChildren().size() == 0) {
            isGroup.setChecked(false);
            childContainer.setVisibility(View.GONE);
        } else {
            isGroup.setChecked(true);
            childContainer.setVisibility(View.VISIBLE);
        }

        // A new user has no stored children, so the rows keep their current state.
        if (user.rowId != null) {
            for (int i = 0; i < childListView.getCount(); i++) {
                UserEntity o = (UserEntity) childListView.getItemAtPosition(i);
                childListView.setItemChecked(i, user.getChildren().contains(o));
            }
        }

        if (pinWatcher != null) {
            pinWatcher.setEnabled(true);
        }
    }

    /**
     * Writes the form into the given user, which may be the edited entity (saveEntity) or a copy
     * used for comparing (isValid). A null user is ignored.
     */
    @Override
    protected void populateView(UserEntity user, final View view) {

        Log.debug(TAG, "readFromView: " + user + ", view=" + view);

        if(user == null) {
            return;
        }

        String BaseUsername = ViewHelper.readText(view, R.id.USERNAME);
        user.setUsername(BaseUsername);
        user.code = ViewHelper.readText(view, R.id.code);
        user.displayName = ViewHelper.readText(view, R.id.FULLNAME);
        user.oib = ViewHelper.readText(view, R.id.OIB);
        user.email = ViewHelper.readText(view, R.id.email);
        user.operatorCode = ViewHelper.readText(view, R.id.operatorCode);

        // do not change password if user submits empty fields
        String pass = ViewHelper.readText(view, R.id.PASSWORD);
        // An empty password field keeps the stored password.
        if (!Format.isEmpty(pass)) {
            user.setPassword(pass);
        }

        user.isActive = ViewHelper.isCheckedInView(view, R.id.isActive);
        user.isGdpr = ViewHelper.isCheckedInView(view, R.id.gdpr_active);

        Log.debug(TAG, "get user rights, len(mGroupList)=" + (this.groupList != null ? this.groupList.size() : -1));
        // The user's group list is cleared and refilled in place with the groups whose switch is
        // on.
        EntityList<UserGroup> userRights = user.getGroups();

        userRights.clear();
        for (UserGroup modelElement : this.groupList) {

            Switch sw = this.groupSwitches.get(modelElement.name);
            if (sw.isChecked()) {
                userRights.add(modelElement);
            }
        }

        // A non-empty existing list is cleared and reused; an empty or null one is replaced by a
        // new list that setChildren stores at the end.
        EntityList<UserEntity> selectedChildren = user.getChildren();
        Log.debug(TAG, "len(selectedChildren)=" + (selectedChildren != null ? selectedChildren.size() : -1));
        if (selectedChildren != null && selectedChildren.size() > 0) {
            selectedChildren.clear();
        } else {
            selectedChildren = new EntityList<>();
        }

        Log.debug(TAG, "len(childList)=" + (childListView != null ? childListView.getCount() : -1));

        Switch isGroup = view.findViewById(R.id.isGroup);
        // Children are collected only while isGroup is on, so turning it off stores an empty child
        // list.
        if (isGroup.isChecked()) {

            if (UserDetailFragment.this.childListView != null) {
                Log.debug(TAG, "isGroup.isChecked=true");

                for (int i = 0; i < UserDetailFragment.this.childListView.getCount(); i++) {

                    Log.debug(TAG, "i=" + i);
                    UserEntity o = (UserEntity) UserDetailFragment.this.childListView.getItemAtPosition(i);
                    boolean checked = UserDetailFragment.this.childListView.isItemChecked(i);

                    // Rows with a null item are skipped and only logged.
                    if (o != null) {
                        if (checked) {
                            Log.debug(TAG, "check " + o);
                            selectedChildren.add(o);
                        }
                    } else {
                        Log.debug(TAG, "Strange; userAvailableForParenting=null");
                    }
                }
            }
        }

        Log.debug(TAG, "readFromView done");
        user.setChildren(selectedChildren);
    }
}
