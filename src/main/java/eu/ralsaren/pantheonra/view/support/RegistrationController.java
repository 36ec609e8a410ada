/*
 * Drives a form that either registers a new usersite account or logs into an existing one, chosen
 * by the switchRegister switch. bind attaches the controller to an inflated view, can prefill
 * names and username from the locally stored User, and wires the switch and the submit button.
 * submit validates the fields, builds a UsersiteUser and runs a login or register Runnable on a
 * new thread. Each task posts its outcome as a sticky EventBus event, and the two
 * onEventMainThread handlers consume it on the main thread, hide the progress overlay and report
 * through a toast or the listener. bind must run before the other methods, since they all read the
 * view field.
 */
package eu.ralsaren.pantheonra.view.support;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import eu.ralsaren.pantheonra.R;
import app.util.ViewUtils;
import app.entity.User;
import eu.ralsaren.pantheonra.cloud.CloudApi;
import eu.ralsaren.pantheonra.cloud.types.UsersiteUser;
import error.AppException;
import license.LoginManager;
import eu.ralsaren.pantheonra.monitor.Log;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;

public class RegistrationController {

    /**
     * Called only when the server reply carries a user_id, whether it came from login or from
     * registration.
     */
    interface RegistrationListener {

        void onRegistered();
    }

    /**
     * Sticky event that carries a failure from a background task; either field may be null.
     */
    public static class RegistrationEvent {

        String message;

        Exception error;

        public RegistrationEvent(String message, Exception error) {
            this.message = message;
            this.error = error;
        }
    }

    /**
     * Set by bind; every helper here dereferences it, so nothing works until bind has run.
     */
    private View view;

    private RegistrationListener listener;

    public RegistrationController(RegistrationListener listener) {
        this.listener = listener;
    }

    /**
     * The overlay is shown after a task starts and hidden by whichever event handler receives that
     * task's outcome.
     */
    private void showProgress(boolean show) {
        ViewUtils.setChildVisibility(view, R.id.progress, show ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.progress).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // swallow clicks so the form underneath stays inactive
            }
        });
    }

    private void submit() {
        if (validate()) {
            // An unchecked switch means register, and a checked one means log in to an existing
            // account.
            boolean register = !ViewUtils.isChecked2(view, R.id.switchRegister);
            final User user = LoginManager.getOrRestoreUser();
            final UsersiteUser usersiteUser = new UsersiteUser();
            usersiteUser.user_uid = user.userUid;
            usersiteUser.user_name = ViewUtils.readNonEmptyTextFromView(view, R.id.username);
            usersiteUser.password = ViewUtils.readNonEmptyTextFromView(view, R.id.password);
            if (register) {
                usersiteUser.email = ViewUtils.readNonEmptyTextFromView(view, R.id.email);
                // The entered email is copied to the local user only when that user has none yet,
                // so an existing local email is never overwritten.
                if (user.email == null && !TextUtils.isEmpty(usersiteUser.email)) {
                    user.email = usersiteUser.email;
                    user.save();
                }
                usersiteUser.name = ViewUtils.readNonEmptyTextFromView(view, R.id.name);
                usersiteUser.middle_name = ViewUtils.readNonEmptyTextFromView(view, R.id.middleName);
                usersiteUser.last_name = ViewUtils.readNonEmptyTextFromView(view, R.id.lastName);
                // shown_name is set to the first-name field.
                usersiteUser.shown_name = usersiteUser.name;
                new Thread(new RegisterUserTask(usersiteUser)).start();
            } else {
                new Thread(new LoginUserTask(usersiteUser)).start();
            }
            // The overlay stays up until one of the onEventMainThread handlers hides it.
            showProgress(true);
        }
    }

    /**
     * Checks the required fields in order and toasts only the first one that is missing: username
     * and password in every case, name and email only when registering.
     */
    private boolean validate() {
        boolean register = !ViewUtils.isChecked2(view, R.id.switchRegister);
        if (TextUtils.isEmpty(ViewUtils.readNonEmptyTextFromView(view, R.id.username))) {
            ViewUtils.showShortToastText("Username is required");
            return false;
        }
        if (TextUtils.isEmpty(ViewUtils.readNonEmptyTextFromView(view, R.id.password))) {
            ViewUtils.showShortToastText("Password is required");
            return false;
        }
        if (register) {
            if (TextUtils.isEmpty(ViewUtils.readNonEmptyTextFromView(view, R.id.name))) {
                ViewUtils.showShortToastText("Name is required");
                return false;
            }
            if (TextUtils.isEmpty(ViewUtils.readNonEmptyTextFromView(view, R.id.email))) {
                ViewUtils.showShortToastText("Email is required");
                return false;
            }
        }
        return true;
    }

    /**
     * When fresh is false the fields keep whatever text they hold; the switch and submit listeners
     * are attached on every call.
     */
    public void bind(View view, boolean fresh) {
        this.view = view;
        if (fresh) {
            User user = LoginManager.getOrRestoreUser();
            String loginName = user.displayName;
            if (loginName != null) {
                // prefill first, middle and last name from the display name
                String[] names = loginName.split(" ");
                if (names.length > 0) {
                    ViewUtils.setViewText(view, R.id.name, names[0]);
                }
                if (names.length == 2) {
                    ViewUtils.setViewText(view, R.id.lastName, names[1]);
                } else if (names.length > 2) {
                    ViewUtils.setViewText(view, R.id.middleName, names[1]);
                    String name = "";
                    for (int i = 2; i < names.length; i++) {
                        if (!TextUtils.isEmpty(name)) {
                            name += " ";
                        }
                        name += names[i];
                    }
                    ViewUtils.setViewText(view, R.id.lastName, name);
                }
            }
            // The admin account name is not offered as a prefilled username.
            if (!user.getUserName().equals("admin")) {
                ViewUtils.setViewText(view, R.id.username, user.getUserName());
            }
        }

        Switch aSwitch = (Switch) view.findViewById(R.id.switchRegister);
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void  onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checked (login) hides the registration-only fields, and unchecked shows them.
                ViewUtils.setChildVisibility(view, R.id.layoutRegister, b ? View.GONE : View.VISIBLE);
            }
        });
        Button button = (Button) view.findViewById(R.id.submit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * Because the subscription is sticky, a result posted while nothing was subscribed still
     * arrives when a subscriber registers. Removing the event at once stops the same result from
     * being delivered again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(UsersiteUser usersiteUser) {
        EventBus.getDefault().removeStickyEvent(UsersiteUser.class);
        showProgress(false);
        // There are three outcomes. A suggested alternate_user_name replaces the username field,
        // ready for another submit; a user_id means success and ends in listener.onRegistered;
        // anything else gets a generic error.
        if (usersiteUser.alternate_user_name != null) {
            ViewUtils.setViewText(view, R.id.username, usersiteUser.alternate_user_name);
            ViewUtils.showShortToastText("This username is not available, but simmilar username is available: " + usersiteUser.alternate_user_name);
        } else if (usersiteUser.user_id != null) {
            ViewUtils.showShortToastText("Usersite user successfully saved.");
            listener.onRegistered();
        } else {
            ViewUtils.showShortToastText("There was an unknown problem communicating with the server.");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(RegistrationEvent event) {
        EventBus.getDefault().removeStickyEvent(RegistrationEvent.class);
        showProgress(false);
        // The message and the error text are joined with a space, so with a null message the toast
        // begins with a space before the error text.
        String message = "";
        if (event.message != null) {
            message += event.message;
        }
        if (event.error != null) {
            Log.debugWithThrowable("SupportRegisterController", "Error linking user", event.error);
            message += " " + event.error.getLocalizedMessage();
        }
        ViewUtils.showShortToastText(message);
    }

    /**
     * Runs on a plain background thread and returns its result only through sticky EventBus posts.
     */
    private class LoginUserTask implements Runnable {

        private UsersiteUser user;

        public LoginUserTask(UsersiteUser user) {
            this.user = user;
        }

        @Override
        public void run() {
            try {
                UsersiteUser usersiteUser = CloudApi.usersiteLogin(user);
                // Only a reply with a user_id is linked locally. The server id and username are
                // stored on the User found by the uid that was sent in the request.
                if (usersiteUser != null && usersiteUser.user_id != null) {
                    User appUser = new User().findByUid(user.user_uid);
                    appUser.anUserId = usersiteUser.user_id;
                    appUser.usersiteUsername = usersiteUser.user_name;
                    appUser.save();
                }
                // A null reply becomes an ApiError failure, so the UI still gets an event that
                // hides the progress overlay.
                if (usersiteUser != null) {
                    EventBus.getDefault().postSticky(usersiteUser);
                } else {
                    EventBus.getDefault().postSticky(new RegistrationEvent(null, new AppException("ApiError")));
                }
            } catch (AppException e) {
                EventBus.getDefault().postSticky(new RegistrationEvent(null, e));
            }
        }
    }

    /**
     * Follows the same flow as LoginUserTask but calls the register endpoint. Its reply may carry
     * alternate_user_name, which the UsersiteUser handler offers as a replacement username.
     */
    private class RegisterUserTask implements Runnable {

        private UsersiteUser user;

        public RegisterUserTask(UsersiteUser user) {
            this.user = user;
        }

        @Override
        public void run() {
            try {
                UsersiteUser usersiteUser = CloudApi.usersiteRegister(user);
                if (usersiteUser != null && usersiteUser.user_id != null) {
                    User appUser = new User().findByUid(user.user_uid);
                    appUser.anUserId = usersiteUser.user_id;
                    appUser.usersiteUsername = usersiteUser.user_name;
                    appUser.save();
                }
                if (usersiteUser != null) {
                    EventBus.getDefault().postSticky(usersiteUser);
                } else {
                    EventBus.getDefault().postSticky(new RegistrationEvent(null, new AppException("ApiError")));
                }
            } catch (AppException e) {
                EventBus.getDefault().postSticky(new RegistrationEvent(null, e));
            }
        }
    }
}
