/*
 * Shows and edits one User in a master-detail form. onCreate loads all groups, and onCreateView
 * builds one switch per group and a multi-choice list of candidate child users. It then either
 * fills the form from the entity with populateView or, after recreation, re-checks the saved child
 * ids with restoreChildSelection. readForm copies the screen back into a User: isEditMode runs it
 * on a copy to detect edits, isSaveable validates the screen, and saveEntity writes the entity
 * with its group and child relations. PIN changes go through a dialog and SmallTaskService, whose
 * TaskResult arrives over EventBus only between onResume and onPause.
 */
package ui.userdetail;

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

import api.ApiClient;

import app.dialog.ConfirmDialogFragment;
import app.dialog.FullDialogListener;
import app.dialog.PinInputDialog;
import app.dialog.ProgressDialogFragment;
import app.entity.EntityList;
import app.entity.User;
import app.entity.UserGroup;
import app.enums.Country;
import app.masterdetail.BaseDetailFragment;
import app.settings.AppSettings;
import app.state.FormState;
import app.task.TaskResult;
import app.util.CharFormatWatcher;
import app.util.FormatUtil;
import app.util.ViewUtils;
import app.validation.TextValidator;
import app.validation.ValidationResult;
import app.validation.VatNumberValidator;

import eu.ralsaren.pantheonra.Settings;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.services.SmallTaskService;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.security.SecurityOperation;

import license.LoginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserDetailFragment
        extends BaseDetailFragment<User>
        implements FullDialogListener {

    private static String TAG = "UserDetailFragment";
    /**
     * All user groups, loaded once in onCreate; they must exist before onCreateView, which builds
     * one switch for each entry.
     */
    private EntityList<UserGroup> groupList;
    /**
     * Switch for each group, keyed by group name; readForm and isSaveable read group membership
     * only from these switches, never from the entity.
     */
    private HashMap<String, Switch> groupSwitches;
    private EntityList<User> userList;
    /**
     * Wraps userList itself, so changes to that list appear in the ListView only after
     * notifyDataSetChanged.
     */
    private ArrayAdapter<User> userAdapter;
    private LinearLayout childUsersContainer;
    private ListView childUsersList;
    /**
     * Created in onResume and detached in onPause, so it is null before the first resume;
     * populateView checks for that.
     */
    private CharFormatWatcher inputMask;

    //formats characters typed into the code field
    private CharFormatWatcher.CharFormatter charMapper = new CharFormatWatcher.CharFormatter() {
        @Override
        public String format(char c) {
            return User.formatCodeChar(c);
        }
    };

    private void showPinInputDialog() {
        DialogFragment fragment = PinInputDialog.newInstance("New PIN", null, false);
        // Sets this fragment as the dialog's target with request code 1010; onConfirm tells the
        // dialogs apart by their tag, not by this code.
        fragment.setTargetFragment(this, 1010);
        fragment.show(getFragmentManager(), "tag_pin_input_prompt");
    }

    private void showDeletePinDialog() {
        // Shown when the PIN dialog is confirmed empty; confirming this one makes onConfirm call
        // savePin with null.
        DialogFragment fragment = ConfirmDialogFragment.newInstance("Delete pin?", null);
        fragment.show(getFragmentManager(), "tag_delete_pin");
    }

    private void setProgressVisible(boolean visible) {
        // Only one progress dialog is kept, under tag_progress: showing is skipped when one is
        // already attached, and dismissing happens only while this fragment is visible.
        DialogFragment progress
                = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("tag_progress");
        if (visible && progress == null) {
            progress = ProgressDialogFragment.newInstance(null, getString(R.string.label_please_wait), false);
            progress.show(getFragmentManager(), "tag_progress");
        } else if (!visible && progress != null && isVisible()) {
            progress.dismiss();
        }
    }

    private void savePin(String pin) {
        // The progress dialog shown here is hidden by pinChangeEvent when the TaskResult arrives,
        // or shown again in onResume while SmallTaskService.pinChanging is still true.
        setProgressVisible(true);
        //this will generate result sent over eventBus
        SmallTaskService.startPinChange(getActivity(), entity.userUid, pin);
    }

    /**
     * Restores the form state after recreation, including the selected child users
     * from the saved ids.
     */
    private void restoreChildSelection(View rootView, long[] stateArray) {

        //groups
        for(Map.Entry<String,Switch> e: groupSwitches.entrySet())
            setFieldHint(e.getValue(),"Group"+e.getKey());

        // Unlike populateView, this path writes no text fields; the hint keys Group plus group
        // name and isGroup match those given to setFieldText in onCreateView.
        Switch isGroup = (Switch) rootView.findViewById(R.id.is_group);
        setFieldHint(isGroup,"isGroup");

        //username
        if ("admin".equals(entity.getUserNameWithoutDomain())) {
            ViewUtils.setEnabledById(rootView,R.id.user_name,false);
        } else {
            ViewUtils.setEnabledById(rootView,R.id.user_name,true);
        }

        //restore children
        refreshChildren(entity);

        //not a group
        if (!isGroup.isChecked()) {
            childUsersContainer.setVisibility(View.GONE);
        } else {
            //group
            childUsersContainer.setVisibility(View.VISIBLE);
            // Rows are rechecked only for an existing user with saved ids. Each row is first
            // unchecked, then checked if its id is in stateArray: saved {5, 9} with rows for ids 3
            // and 9 leaves only the row for 9 checked. A null stateArray, which
            // getSelectedChildIds returns when nothing was checked, skips this loop.
            if (entity.entityId != null && stateArray != null) {
                for (int i = 0; i < childUsersList.getCount(); i++) {
                    User user = (User) childUsersList.getItemAtPosition(i);
                    childUsersList.setItemChecked(i, false);
                    for (long l : stateArray) {
                        if (user.entityId == l) {
                            childUsersList.setItemChecked(i, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reloads the list of users that can be selected as children of the given user.
     *
     * @param user User object
     */
    private void refreshChildren(User user) {
        // Candidates come from User.findAvailableParents only when the user isLeaf; otherwise the
        // list stays empty, so no child row can be picked. Clearing first keeps a second call from
        // adding duplicate rows.
        if (user.isLeaf()) {
            userList.clear();
            userList.addAll(User.findAvailableParents(user.entityId));
        } else {
            userList.clear();
        }
        // Needed because userAdapter wraps userList directly; without it the ListView would keep
        // showing the old rows.
        userAdapter.notifyDataSetChanged();
    }

    /**
     * Paints both header views with one color for active users and another for inactive ones;
     * called from populateView and from the is_active switch listener.
     */
    private void setHeaderColors(boolean isActive, View view) {
        //select color based on active
        if (isActive) {
            view.findViewById(R.id.header1).setBackgroundResource(R.color.telekom_dark_blue);
            view.findViewById(R.id.header2).setBackgroundResource(R.color.telekom_dark_blue);
        } else {
            view.findViewById(R.id.header1).setBackgroundResource(R.color.pantheon_dark_red);
            view.findViewById(R.id.header2).setBackgroundResource(R.color.pantheon_dark_red);
        }
    }

    @Override
    protected void populateView(User user, View rootView) {
        // A null user leaves the form unchanged.
        if (user == null) {
            return;
        }
        //no formatting while the fields are filled
        if (inputMask != null) {
            inputMask.setEnabled(false);
        }
        // Takes rootView rather than getView(), since inside onCreateView the fragment has no view
        // yet.
        setHeaderColors(entity.isActive, rootView);

        String oib = user.oib;
        // Only the displayed text gets the fixed value; readForm later copies whatever the field
        // holds into user.oib.
        if (AppSettings.getCountry() == Country.MONTENEGRO && oib == null) {
            oib = "11111111";
        }

        ViewUtils.setViewText(rootView, R.id.user_name, user.getUserNameWithoutDomain());
        ViewUtils.setViewText(rootView, R.id.code, user.code);
        ViewUtils.setViewText(rootView, R.id.display_name, user.displayName);
        ViewUtils.setViewText(rootView, R.id.oib, oib);

        // Password and PIN fields always start empty; readForm changes the password only when text
        // was typed, and never reads the PIN field.
        ViewUtils.setViewText(rootView, R.id.password, null);
        ViewUtils.setViewText(rootView, R.id.pin, null);
        ViewUtils.setViewText(rootView, R.id.email, user.email);
        ViewUtils.setViewText(rootView, R.id.operator_code, user.operatorCode);
        ViewUtils.setChecked(rootView, R.id.is_active, user.isActive);
        // The code can be typed only for a new user, whose entityId is still null.
        ViewUtils.setEnabledById(rootView, R.id.code, user.entityId == null);
        ViewUtils.setChecked(rootView, R.id.is_gdpr, user.isGdpr);

        //for admin disable user name
        if ("admin".equals(entity.getUserNameWithoutDomain())) {
            ViewUtils.setEnabledById(rootView,R.id.user_name,false);
        } else {
            ViewUtils.setEnabledById(rootView,R.id.user_name,true);
        }

        if (user.entityId != null) {
            //existing user being edited
            if (!ApiClient.isNetworkAvailable()) {

                EditText userNameEdit = (EditText) rootView.findViewById(R.id.user_name);
                EditText codeEdit = (EditText) rootView.findViewById(R.id.code);
                TextView pinEdit = (TextView) rootView.findViewById(R.id.pin);

                userNameEdit.setFocusable(false);
                codeEdit.setFocusable(false);
                pinEdit.setFocusable(false);

                userNameEdit.setOnClickListener(offlineEditListener);
                pinEdit.setOnClickListener(offlineEditListener);
                codeEdit.setOnClickListener(offlineEditListener);

            }
        }

        // is_active is editable only on the master device; within that, the check below blocks the
        // logged-in user's own record.
        if (Settings.isMasterDevice()) {
            //the logged in user cannot deactivate himself
            if (!LoginManager.getOrRestoreUser().entityId.equals(user.entityId)) {
                ViewUtils.setEnabledById(rootView, R.id.is_active, true);
            } else {
                ViewUtils.setEnabledById(rootView, R.id.is_active, false);
            }
        } else {
            ViewUtils.setEnabledById(rootView, R.id.is_active, false);
        }

        // Must run before the child rows are checked further down, because those checks apply to
        // the rows this reload creates.
        refreshChildren(user);

        // Each switch mirrors membership in user.getGroups(); setEnabled(true) below keeps a
        // switch disabled by an earlier fill for the admin user from staying disabled.
        for (UserGroup group : groupList) {

            Switch groupSwitch = groupSwitches.get(group.name);

            //admin always keeps the POS_ADMIN group
            if ("admin".equals(user.getUserNameWithoutDomain()) && "POS_ADMIN".equals(group.name)) {
                groupSwitch.setChecked(true);
                groupSwitch.setEnabled(false);
                continue;
            }
            groupSwitch.setEnabled(true);
            if (user.getGroups().contains(group)) {
                groupSwitch.setChecked(true);
            } else {
                groupSwitch.setChecked(false);
            }
        }

        Switch isGroup = (Switch) rootView.findViewById(R.id.is_group);
        // is_group is derived from the user having children rather than stored on its own: zero
        // children turns it off and hides the child list.
        if (user.getChildren().size() == 0) {
            isGroup.setChecked(false);
            childUsersContainer.setVisibility(View.GONE);
        } else {
            isGroup.setChecked(true);
            childUsersContainer.setVisibility(View.VISIBLE);
        }

        // Each candidate row is checked exactly when it is among the user's current children; a
        // new user has none, so the loop is skipped.
        if (user.entityId != null) {
            for (int i = 0; i < childUsersList.getCount(); i++) {
                User _user = (User) childUsersList.getItemAtPosition(i);
                childUsersList.setItemChecked(i, user.getChildren().contains(_user));
            }
        }
        // Formatting comes back only after every field is set, so it applies to the user's own
        // typing.
        if (inputMask != null) {
            inputMask.setEnabled(true);
        }
    }

    private View.OnClickListener offlineEditListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The cast requires every view given this listener to be a TextView; its hint fills
            // the toast's format string.
            TextView text = (TextView) view;
            //do not do editing without network
            ViewUtils.showShortFormattedToast(
                    R.string.toast_error_offline_mode_edit,
                    text.getHint());
        }
    };

    @Override
    public void onConfirm(DialogFragment dialog) {
        // Dialogs are told apart by tag. For the PIN dialog the validation result decides: OK
        // saves the PIN, an empty entry asks whether to delete it, and too-short or non-digit
        // entries only show a toast. Any other result falls through the switch with no action.
        if ("tag_pin_input_prompt".equals(dialog.getTag())) {
            String pin = ((PinInputDialog) dialog).getPin();
            ValidationResult result = TextValidator.validateNumericCode(pin);
            switch (result) {
                case OK:
                    savePin(pin);
                    break;
                case TEXT_REQUIRED:
                    showDeletePinDialog();
                    break;
                case TEXT_TOO_SHORT:
                    ViewUtils.showShortCharSequenceToast("Minimum length of PIN is 4 digits");
                    break;
                case NUMBER_REQUIRED:
                    ViewUtils.showShortCharSequenceToast("PIN must contain only digits");
                    break;
            }
        } else if ("tag_delete_pin".equals(dialog.getTag())) {
            // Confirming deletion passes null to the service as the new PIN.
            savePin(null);
        }
    }

    @Override
    protected boolean canEdit() {
        // Editing needs both the USER permission and a master device; onCreateView disables the
        // whole form under the same condition.
        return LoginManager.hasPermission(SecurityOperation.USER)
                && Settings.isMasterDevice();
    }

    @Override
    protected boolean isEditMode() {

        // A missing entity never counts as edited, while a new one without entityId always does.
        if (entity == null) {
            Log.debug(TAG,"no change");
            return false;
        }

        if (entity.entityId == null) {
            Log.debug(TAG,"dirty new: "+entity);
            return true;
        }

        //compare against a copy filled from the screen
        User newUser = new User(entity);
        // The screen is read into a copy so the entity itself is not changed by the check; each
        // field below is then compared with isDifferent.
        readForm(newUser, getView());

        //check username
        if (isDifferent(entity.getUserNameWithoutDomain(), newUser.getUserNameWithoutDomain())) {
            return true;
        }
        //check code
        if (isDifferent(entity.code, newUser.code)) {
            return true;
        }
        //check display name
        if (isDifferent(entity.displayName, newUser.displayName)) {
            return true;
        }
        //check OIB
        if (isDifferent(entity.oib, newUser.oib)) {
            return true;
        }

        //check email
        if (isDifferent(entity.email, newUser.email)) {
            return true;
        }

        //check active
        if (entity.isActive != newUser.isActive) {
            return true;
        }

        //check GDPR
        if (entity.isGdpr != newUser.isGdpr) {
            return true;
        }

        //operator code
        if (isDifferent(entity.operatorCode, newUser.operatorCode)) {
            return true;
        }

        // The password is never shown, so it counts as changed only when typed text fails
        // entity.checkPassword; an empty field means no change.
        String p1 = ViewUtils.readNonEmptyTextFromView(getView(), R.id.password);

        if (!FormatUtil.isBlank(p1)) {
            if (!entity.checkPassword(p1)) {
                return true;
            }
        }

        //check user groups
        if (newUser.getGroups().size() != entity.getGroups().size()) {
            return true;
        }
        for (UserGroup group : newUser.getGroups()) {
            if (!entity.getGroups().contains(group)) {
                return true;
            }
        }

        //check selected subordinate users (children)
        ArrayList<User> origChildList = entity.getChildren();
        ArrayList<User> newChildList = newUser.getChildren();

        // Same rule for children, checked from the original side: equal sizes and every original
        // child found in the new list count as unchanged.
        if (origChildList.size() != newChildList.size()) {
            return true;
        }

        for (User child : origChildList) {
            if (!newChildList.contains(child)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected FormState saveEntity() {

        FormState formState;

        // Without an entity nothing is saved and null is returned.
        if (entity == null) {
            return null;
        }

        // Permission is checked again here; without it a toast is shown and the FormState carries
        // no entity.
        if (!LoginManager.hasPermission(SecurityOperation.USER)) {
            ViewUtils.showShortToastRes(R.string.error_insufficient_rights);
            formState = new FormState(null, false, true);
        } else {
            formState = new FormState(entity, true, false);
            // The form is read into the entity itself, so from here on the entity holds the edited
            // values.
            readForm(entity, getView());

            Log.debug(TAG,"mUser.saveAndCommit");
            // The user is saved first, then group and child relations are synced, in that order,
            // from the lists readForm just filled.
            entity.saveInTransaction();

            Log.debug(TAG,"mUser.saveGroupRelationsAndCommit");
            // then user group relations
            entity.syncGroups();

            Log.debug(TAG,"mUser.saveChildrenRelationsAndCommit");
            // and children relations
            entity.syncChildren();

            Log.debug(TAG,"save done");
        }

        return formState;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.debug("UserDetailFragment","onCreate");
        super.onCreate(savedInstanceState);
        // Groups are loaded before onCreateView, which needs them to build the switches.
        groupList = UserGroup.findAll();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.debug(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_user_detail, container, false);

        childUsersList = (ListView) rootView.findViewById(R.id.child_users_list);

        childUsersContainer = (LinearLayout) rootView.findViewById(R.id.child_users_list_container);
        // Rebuilt on every view creation, because the switches belong to the newly inflated view.
        groupSwitches = new HashMap<>();

        LinearLayout groupListContainer = (LinearLayout) rootView.findViewById(R.id.group_list);

        //each group one switch
        for (UserGroup group : groupList) {
            Switch groupSwitch = new Switch(getActivity());
            groupSwitch.setText(group.displayName);
            setFieldText(groupSwitch,"Group"+group.name);
            groupListContainer.addView(groupSwitch);
            groupSwitches.put(group.name, groupSwitch);
        }

        //set it here only, later it will be used always
        entity = listener.getSelectedEntity();

        final Switch isGroup = (Switch) rootView.findViewById(R.id.is_group);

        setFieldText(isGroup,"isGroup");
        // Toggling only shows or hides the child list; checked rows are kept, but readForm and
        // getSelectedChildIds ignore them while the switch is off.
        isGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((Switch) view).isChecked()) {
                    childUsersContainer.setVisibility(View.VISIBLE);
                } else {
                    childUsersContainer.setVisibility(View.GONE);
                }
            }
        });

        Switch status = (Switch) rootView.findViewById(R.id.is_active);
        // This also fires when populateView sets is_active inside onCreateView, where getView()
        // still returns null; populateView paints the headers itself for that case.
        status.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                //view may already be gone
                if (getView() != null) {
                    setHeaderColors(isChecked, getView());
                }
            }
        });
        // Clicking the PIN field opens the PIN dialog; readForm never reads this field, so PINs
        // change only through savePin.
        rootView.findViewById(R.id.pin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPinInputDialog();
            }
        });

        // The list and adapter must exist before populateView or restoreChildSelection run, since
        // both fill them through refreshChildren.
        userList = new EntityList<>();
        userAdapter =
                new ArrayAdapter<>(getActivity(),
                        android.R.layout.simple_list_item_checked, userList);
        childUsersList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        childUsersList.setAdapter(userAdapter);

        // A fresh view is filled from the entity; after recreation only the child checks are
        // rebuilt, from the ids saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            populateView(entity, rootView);
        } else {
            long[] stateArray = savedInstanceState.getLongArray("STATE_CHILDREN_ARRAY");
            restoreChildSelection(rootView, stateArray);
        }


        // Repeated here so the restore path also locks the code of an existing user.
        ViewUtils.setEnabledById(rootView, R.id.code, entity.entityId == null);

        // Runs after filling, so it overrides any enabling done by populateView.
        if (!LoginManager.hasPermission(SecurityOperation.USER)
                || !Settings.isMasterDevice()) {
            ViewUtils.setViewEnabled(rootView, false);
        }

        //OIB is hidden for some countries
        if (AppSettings.getCountry() == Country.SERBIA
                || AppSettings.getCountry() == Country.KOSOVO) {
            ViewUtils.setChildVisibility(rootView, R.id.oib_layout, View.GONE);
        } else {
            ViewUtils.setChildVisibility(rootView, R.id.oib_layout, View.VISIBLE);
        }

        //operator code is shown only for Montenegro
        if (AppSettings.getCountry() != Country.MONTENEGRO) {
            ViewUtils.setChildVisibility(rootView, R.id.operator_code_layout, View.GONE);
        } else {
            ViewUtils.setChildVisibility(rootView, R.id.operator_code_layout, View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with register in onResume; a TaskResult posted while paused is not delivered to
        // this fragment.
        EventBus.getDefault().unregister(this);
        if (inputMask != null) {
            inputMask.detach();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // Attaches the formatter to the code field of the current view, which must exist by the
        // time the fragment resumes.
        inputMask = CharFormatWatcher.attach(
                (EditText) getView().findViewById(R.id.code),
                charMapper);

        // Shows the progress dialog again if a PIN change is still running, for example when the
        // fragment resumes during a change.
        setProgressVisible(SmallTaskService.pinChanging);

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the checked child ids, or null when none are checked, under the key that
        // onCreateView reads back.
        savedInstanceState.putLongArray("STATE_CHILDREN_ARRAY", getSelectedChildIds());

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onOtherChosen(DialogFragment dialog) {

    }

    @Override
    public void onCancelled(DialogFragment dialog) {

    }

    @Override
    protected boolean isSaveable() {

        // validate form
        final View rootView = getView();

        // Checks run in this order; the first failure shows a toast and returns false.
        String firsLastName = ViewUtils.readNonEmptyTextFromView(rootView, R.id.user_name);

        if (FormatUtil.isBlank(firsLastName)) {
            ViewUtils.showShortToastById(R.string.toast_username_required);
            return false;
        }

        User otherUser = User.findByUserName(firsLastName);

        // A user found under this name blocks saving unless it is the same object as entity.
        if (otherUser != null && otherUser != entity) {
            ViewUtils.showShortToastById(R.string.toast_username_already_used);
            return false;
        }

        // When no user has this name and there is no network, the save is refused as well.
        if (otherUser == null && !ApiClient.isNetworkAvailable()) {
            ViewUtils.showShortToastById(R.string.toast_error_offline_mode_edit_user_name);
            //offline
            return false;
        }

        String code = ViewUtils.readNonEmptyTextFromView(rootView, R.id.code);

        if (FormatUtil.isBlank(code)) {
            ViewUtils.showShortToastById(R.string.toast_code_required);
            return false;
        }

        String firstLastName = ViewUtils.readNonEmptyTextFromView(rootView, R.id.display_name);

        if (FormatUtil.isBlank(firstLastName)) {
            ViewUtils.showShortToastById(R.string.toast_first_last_name_reqired);
            return false;
        }

        //For Montenegro OIB is not mandatory field; Serbia and Kosovo hide it
        if (AppSettings.getCountry() != Country.MONTENEGRO && AppSettings.getCountry() != Country.SERBIA
                && AppSettings.getCountry() != Country.KOSOVO) {

            // OIB must be present, valid for the current country's VatNumberValidator, and unused
            // by any other user; countByOib is given the entity's id.
            String oib = ViewUtils.readNonEmptyTextFromView(rootView, R.id.oib);

            VatNumberValidator validator = new VatNumberValidator(AppSettings.getCountry());
            if (FormatUtil.isBlank(oib)) {
                ViewUtils.showShortToastById(R.string.toast_tax_number_required);
                return false;
            }

            if (!validator.isValidVatNumber(oib)) {
                ViewUtils.showShortToastById(R.string.toast_tax_number_not_valid);
                return false;
            }

            if (User.countByOib(oib, entity.entityId) > 0) {
                ViewUtils.showShortToastById(R.string.toast_tax_number_duplicate_warning);
                return false;
            }
        }

        String pw = ViewUtils.readNonEmptyTextFromView(rootView, R.id.password);

        // An empty password is allowed only when the entity already has one.
        if (FormatUtil.isBlank(pw)) {
            if (!entity.hasPassword()) {
                ViewUtils.showShortToastById(R.string.toast_password_required);
                return false;
            }
        }

        //true if the user loses POS_ADMIN, then another POS_ADMIN must exist
        boolean mustHaveOtherPosAdmin = false;

        // If the entity is in POS_ADMIN now and that switch is unchecked, another admin must
        // exist: when findByGroupName returns null or fewer than two users, removing the group is
        // refused.
        for (UserGroup thisGroup : entity.getGroups()) {
            if (thisGroup.name.equals("POS_ADMIN")) {
                mustHaveOtherPosAdmin = true;

                for (UserGroup possibleGroup : groupList) {
                    Switch possibleGroupSwitch = groupSwitches.get(possibleGroup.name);
                    if (possibleGroupSwitch.isChecked() && possibleGroup.name.equals("POS_ADMIN")) {
                        //still POS_ADMIN
                        mustHaveOtherPosAdmin = false;
                    }
                }
                break;
            }
        }

        if (mustHaveOtherPosAdmin) {
            ArrayList<User> adminList = User.findByGroupName("POS_ADMIN");

            if (adminList == null || adminList.size() < 2) {
                ViewUtils.showShortToastById(R.string.toast_admin_permission_required);
                return false;
            }
        }

        // Exactly one group switch must be on: two switched on give the multiple-group warning,
        // none gives the group-required one.
        int cnt = 0;
        for (Switch groupSwitch : groupSwitches.values()) {
            if (groupSwitch.isChecked()) {
                cnt++;
            }
        }
        if (cnt > 1) {
            ViewUtils.showShortToastById(R.string.toast_multiple_user_group_warning);
            return false;
        }
        if (cnt < 1) {
            ViewUtils.showShortToastById(R.string.toast_user_group_warning);
            return false;
        }

        //For MNE operator code is mandatory
        if (AppSettings.getCountry() == Country.MONTENEGRO) {

            // Montenegro requires the operator code, while it skips the OIB checks above.
            String operatorCode = ViewUtils.readNonEmptyTextFromView(rootView, R.id.operator_code);

            if (FormatUtil.isBlank(operatorCode)) {
                ViewUtils.showShortToastById(R.string.toast_operator_code_required);
                return false;
            }
        }

        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void pinChangeEvent(TaskResult result) {
        // Every TaskResult on the bus hides the progress dialog. A failure shows its trimmed
        // title; a success stores result.details as the entity's pin and saves it.
        setProgressVisible(false);
        if (!result.success) {
            ViewUtils.showShortCharSequenceToast(getString(R.string.label_pin_change_error, FormatUtil.trimOrEmpty(result.title)));
        } else {
            ViewUtils.showShortToastText(getString(R.string.label_pin_changed));
            entity.setPin(result.details);
            entity.saveInTransaction();
        }
    }

    @Override
    protected void readForm(User user, View rootView) {
        Log.debug(TAG, "readFromView: " + user + ", view=" + rootView);
        if (user == null) {
            return;
        }

        // Copies every form field into the given user; used both to save into the entity and to
        // build the comparison copy in isEditMode.
        user.setUserName(ViewUtils.readNonEmptyTextFromView(rootView, R.id.user_name));
        user.code = ViewUtils.readNonEmptyTextFromView(rootView, R.id.code);
        user.displayName = ViewUtils.readNonEmptyTextFromView(rootView, R.id.display_name);
        user.oib = ViewUtils.readNonEmptyTextFromView(rootView, R.id.oib);
        user.email = ViewUtils.readNonEmptyTextFromView(rootView, R.id.email);
        user.operatorCode = ViewUtils.readNonEmptyTextFromView(rootView, R.id.operator_code);

        String pw = ViewUtils.readNonEmptyTextFromView(rootView, R.id.password);

        // A blank password leaves the stored one untouched.
        if (!FormatUtil.isBlank(pw)) {
            user.setPassword(pw);
        }

        user.isActive = ViewUtils.isChecked(rootView, R.id.is_active);
        user.isGdpr = ViewUtils.isChecked(rootView, R.id.is_gdpr);

        Log.debug(TAG, "get user rights, len(mGroupList)=" + (groupList != null ? groupList.size() : -1));

        // The group list is cleared and rebuilt from the switches, in groupList order.
        ArrayList<UserGroup> userGroups = user.getGroups();
        userGroups.clear();

        for (UserGroup group : groupList) {
            if (groupSwitches.get(group.name).isChecked()) {
                userGroups.add(group);
            }
        }

        //refresh current children
        EntityList<User> selectedChildren = user.getChildren();

        Log.debug(TAG, "len(selectedChildren)=" + (selectedChildren != null ? selectedChildren.size() : -1));
        // A non-empty children list is reused and cleared, and an empty or null one is replaced by
        // a new list; either way setChildren receives it at the end.
        if (selectedChildren != null && selectedChildren.size() > 0) {
            selectedChildren.clear();
        } else {
            selectedChildren = new EntityList<>();
        }


        Log.debug(TAG, "len(childList)=" + (childUsersList != null ? childUsersList.getCount() : -1));

        Switch isGroup = (Switch) rootView.findViewById(R.id.is_group);

        // Children are read only while is_group is on; when it is off, the user gets an empty
        // children list even if rows are checked.
        if (isGroup.isChecked() && childUsersList != null) {

            Log.debug(TAG, "isGroup.isChecked=true");

            for (int i = 0; i < childUsersList.getCount(); i++) {

                Log.debug(TAG, "i=" + i);
                User userAvailableForParenting =
                        (User) childUsersList.getItemAtPosition(i);
                boolean checked = childUsersList.isItemChecked(i);
                if (userAvailableForParenting != null) {
                    if (checked) {
                        Log.debug(TAG, "check " + userAvailableForParenting);
                        selectedChildren.add(userAvailableForParenting);
                    }
                } else {
                    Log.debug(TAG, "Strange; userAvailableForParenting=null");
                }
            }
        }
        Log.debug(TAG, "readFromView done");
        //must not forget to put list with selected values
        user.setChildren(selectedChildren);
    }

    /**
     * Collects the ids of the checked child users.
     *
     * @return the selected ids, or null if none is selected
     */
    private long[] getSelectedChildIds() {
        ArrayList<Long> saveMe = new ArrayList<>();
        // Reads views through getView() rather than the fields, and follows readForm's rule that
        // rows count only while is_group is on.
        ListView childUsersList = (ListView) getView().findViewById(R.id.child_users_list);
        boolean isGroup = ((Switch) getView().findViewById(R.id.is_group)).isChecked();
        if (isGroup) {
            for (int i = 0; i < childUsersList.getCount(); i++) {
                User childUser =
                        (User) childUsersList.getItemAtPosition(i);
                boolean checked = childUsersList.isItemChecked(i);
                if (childUser != null) {
                    if (checked) {
                        saveMe.add(childUser.entityId);
                    }
                }
            }
        }
        //copy to array
        if (saveMe.size() > 0) {
            long[] retVal = new long[saveMe.size()];
            for (int i = 0; i < saveMe.size(); i++) {
                retVal[i] = saveMe.get(i);
            }

            return retVal;
        }
        return null;
    }

    /**
     * Null-safe inequality check.
     */
    private static boolean isDifferent(Object original, Object theClone) {

        // Two nulls are equal, null against a value differs, otherwise equals decides: null and ""
        // differ, "a" and "a" do not.
        if (original == null) {
            if (theClone != null) {
                return true;
            }
        } else {
            if (!original.equals(theClone)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected String getEntityKey() {
        return "user_id";
    }

}
