/*
 * Keeps the logged-in user and their security session in a static holder that the setters create
 * on first use; the getters return null while it is absent. login and loginWithPin check
 * credentials, clear the persisted sessions, save a new SecSessionEntity and fill the holder.
 * getOrRestoreUser refills the holder from the persisted current session when it is empty, which
 * the permission and session-validity checks rely on. lock deletes the session and closes the
 * latest user log, while logout clears only the in-memory state.
 */
package license;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import eu.ralsaren.pantheonra.security.SecurityOperation;

import app.entity.SecSessionEntity;
import app.entity.User;
import app.entity.UserLog;
import app.settings.AppSettings;
import app.util.FormatUtil;

import java.util.Calendar;

/**
 * Class which holds current user object.
 * This object is singleton.
 */
public class LoginManager {
    /**
     * Separate from currentUser: only setCurrentUser writes it and only getCurrentUser reads it.
     */
    private User currentPinUser;
    private User currentUser;
    // Session for logged in user
    private SecSessionEntity currentSession;

    // Process-wide holder (PantheonRAApplication keeps only the app.mode.SessionManager holder).
    private static LoginManager component;

    /**
     * Returns true as soon as one user has a PIN set; sessions are not looked at.
     */
    public static boolean isAnyUserLoggedIn() {
        for (User u : User.findAll()) {
            if (u.hasPin())
                return true;
        }
        return false;
    }

    /**
     * Unlike lock, this neither deletes the persisted session nor closes the open UserLog.
     */
    public static void logout() {
        Log.debug("Login", "Clear");
        if (getLoggedUser() != null)
            getLoggedUser().clearCaches();
        setLoggedUser(null);
        setSession(null);
        LoginManager.setStoredUser(null);
    }

    public static boolean login(String username, String password) {
        User user = User.findByUserName(username);
        Log.info("Login", "Login attempt: username='" + username + "' password='***'");
        // All three conditions must hold, so an inactive user with the right password still fails.
        if (user != null && user.checkPassword(password) && user.isActive) {
            // Existing sessions are cleared before the new one is saved, so the new session is the
            // only one from this login.
            SecSessionEntity.clearSessions();

            SecSessionEntity session = new SecSessionEntity();
            // One timestamp serves as both the session start and the log start.
            Calendar currentTime = Calendar.getInstance();
            session.userId = user.userId;
            session.sessionStartUts = currentTime.getTime();
            session.save();

            UserLog userLog = new UserLog();
            userLog.uid = FormatUtil.newUuid();
            userLog.userId = user.userId;
            userLog.userName = user.getUserNameWithoutDomain();
            userLog.sessionStart = currentTime.getTime();
            userLog.save();

            Log.debug("Login", "Login successful");

            setLoggedUser(user);
            setSession(session);
            // The retry counter is reset only on success; a failed attempt leaves it unchanged
            // here.
            AppSettings.setPinLoginRetries(0, true);
            return true;
        }
        Log.debug("Login", "Login failed");
        return false;
    }

    public static void lock() {
        if (getCurrentSession() != null) {
            SecSessionEntity currentSession = getCurrentSession();
            currentSession.delete();
        }
        setLoggedUser(null);
        setStoredUser(null);
        setSession(null);

        // The latest open log is closed even when there was no session to delete.
        UserLog latestLog = UserLog.findLatestOpen();
        if (latestLog != null) {
            latestLog.sessionEnd = Calendar.getInstance().getTime();
            latestLog.save();
        }
    }

    public static boolean loginWithPin(String pin) {
        // The first active user whose PIN matches wins, in User.findAll order; unlike password
        // login, no UserLog entry is written.
        for (User u : User.findAll()) {
            if (u.checkPin(pin) && u.isActive) {
                SecSessionEntity.clearSessions();

                SecSessionEntity session = new SecSessionEntity();
                Calendar currentTime = Calendar.getInstance();
                session.userId = u.userId;
                session.sessionStartUts = currentTime.getTime();
                session.save();

                Log.debug("Login", "Login successful");
                setLoggedUser(u);
                setSession(session);
                AppSettings.setPinLoginRetries(0, true);
                return true;
            }
        }
        Log.debug("Login", "PIN Login failed");
        return false;
    }

    private static User getStoredUser() {
        if (component != null)
            return component.currentPinUser;
        return null;
    }

    public static User getCurrentUser() {
        return getStoredUser();
    }


    public static User getOrRestoreUser() {
        // Restores when either the user or the session is missing; if no current session is found,
        // the session is set to null and the user is left as it was.
        if (getLoggedUser() == null || getCurrentSession() == null) {
            // Try to restore the user from session
            setSession(SecSessionEntity.getCurrent());
            if (getCurrentSession() != null) {
                setLoggedUser(User.findById(getCurrentSession().userId));
            }
        }
        return getLoggedUser();
    }

    private static SecSessionEntity getCurrentSession() {
        if (component != null)
            return component.currentSession;
        return null;
    }

    private static User getLoggedUser() {
        if (component != null)
            return component.currentUser;
        return null;
    }

    public static boolean hasPermission(SecurityOperation operation) {
        if (getLoggedUser() == null) {
            // getOrRestoreUser already sets the logged user, so this assignment stores the same
            // value again.
            setLoggedUser(getOrRestoreUser());
        }
        return getLoggedUser() != null && getLoggedUser().hasPermission(operation);
    }

    public static boolean isSessionValid() {
        if (getOrRestoreUser() == null || getCurrentSession() == null)
            return false;

        Calendar currentTime = Calendar.getInstance();
        // The session counts as valid only while its expiry lies strictly after now.
        return getCurrentSession().getExpiryDate().after(currentTime.getTime());
    }

    private static void setStoredUser(User user) {
        if (component == null)
            component = new LoginManager();
        component.currentPinUser = user;
    }

    public static void setCurrentUser(User user) {
        setStoredUser(user);
    }

    private static void setSession(SecSessionEntity session) {
        if (component == null)
            component = new LoginManager();
        component.currentSession = session;
    }

    private static void setLoggedUser(User user) {
        if (component == null)
            component = new LoginManager();
        component.currentUser = user;
    }
}
