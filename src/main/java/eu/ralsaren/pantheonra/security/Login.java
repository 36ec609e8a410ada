/*
 * Keeps the logged-in user, the cashier and the current Session in one static Login instance. The
 * private setters create that instance on first use, and the getters return null until it exists.
 * doLogin and doPINLogin check credentials, delete every stored Session and save a new one;
 * doLogin also writes a UserLog entry. getCurrentUser rebuilds the user from the stored Session
 * when the in-memory state is empty. doLogout deletes that Session and closes the open UserLog,
 * while clear only drops the in-memory state.
 */
package eu.ralsaren.pantheonra.security;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.EntityList;
import eu.ralsaren.pantheonra.entity.Session;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.entity.UserLog;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.Format;

import java.util.Calendar;

public class Login {
    /**
     * Set from the matched user's is_active flag as soon as the username is found, before the
     * password is checked, so a failed attempt can still change it.
     */
    public static boolean isActive;
    private User sCashier;
    private User sUser;
    private Session sUserSession;

    // Process-wide holder (PantheonRAApplication keeps only the app.mode.SessionManager holder).
    private static Login sLogin;

    /**
     * Returns null until a setter has created the holder; getCashier and getSession follow the
     * same rule.
     */
    private static User getUser() {
        if (sLogin != null)
            return sLogin.sUser;
        return null;
    }
    private static User getCashier() {
        if (sLogin != null)
            return sLogin.sCashier;
        return null;
    }
    private static Session getSession() {
        if (sLogin != null)
            return sLogin.sUserSession;
        return null;
    }
    /**
     * Creates the holder on first use, so even setting null leaves an instance behind.
     */
    private static void setUser(User user) {
        if (sLogin == null)
            sLogin = new Login();

        sLogin.sUser = user;
    }
    private static void setCashier(User user) {
        if (sLogin == null)
            sLogin = new Login();

        sLogin.sCashier = user;
    }
    private static void setSession(Session session) {
        if (sLogin == null)
            sLogin = new Login();

        sLogin.sUserSession = session;
    }
    /**
     * Clears the user's cache before dropping the references. Unlike doLogout, it leaves the
     * stored Session row and the UserLog untouched, so getCurrentUser can later restore the same
     * user.
     */
    public static void clear() {
        Log.debug("Login", "Clear");

        if (getUser() != null) {
            getUser().clearCache();
        }

        setUser(null);
        setSession(null);
        setCashier(null);

    }

    /**
     * If either the user or the session is missing, reloads the stored Session and looks up the
     * user by that Session's id, which doLogin fills with the user id. Returns null when no
     * Session is stored.
     */
    public static User getCurrentUser() {
        if (getUser() == null || getSession() == null) {
            setSession(Session.get());
            if (getSession() != null)
                setUser(User.get(getSession().id));
        }

        return getUser();
    }

    public static User getCurrentCashier() {
        return getCashier();
    }

    public static void setCurrentCashier(User cashier) {
        setCashier(cashier);
    }

    /**
     * Calls getCurrentUser first so a stored Session is loaded. The session is valid only while
     * its relative end time lies after now.
     */
    public static boolean isSessionValid() {
        User user = getCurrentUser();
        // za svaki slučaj...
        if (user == null || getSession() == null)
            return false;

        Calendar now = Calendar.getInstance();
        return getSession().getEndTsRelative().after(now.getTime());
    }

    public static boolean hasPermission(Permission permission) {
        if (getUser() == null) {
            setUser(getCurrentUser());
        }
        return getUser() != null && getUser().hasPermission(permission);
    }

    public static boolean doLogin(String username, String password) {
        User user = User.getByUsernameNormalized(username);
        if (user!=null) Login.isActive=user.is_active;
        Log.info("Login", "Login attempt: username='" + username + "' password='***'");

        if (user == null || !user.verifyPassword(password) || !user.is_active) {
            Log.debug("Login", "Login failed");
            return false;
        } else {
            // Deleting all sessions first leaves at most one stored Session, and that is the one
            // getCurrentUser reads back.
            Session.deleteAll();
            Session userSession = new Session();
            Calendar now = Calendar.getInstance();
            userSession.id = user.id;
            userSession.session_start_uts = now.getTime();

            userSession.saveAndCommit();

            UserLog userLog = new UserLog();
            userLog.user_log_uid = Format.getNewUUid();
            userLog.user_id = user.id;
            userLog.user_name = user.getUserName();
            userLog.session_start_uts = now.getTime();
            userLog.saveAndCommit();

            Log.debug("Login", "Login successful");

            setUser(user);
            setSession(userSession);

            AppSettings.setPinLoginRetries(0, true);
            return true;
        }
    }

    public static boolean doPINLogin(String PIN) {
        EntityList<User> users = User.query();

        for (User u : users) {
            // The first active user whose PIN matches wins. Unlike doLogin, this path writes no
            // UserLog.
            if (u.verifyPin(PIN) && u.is_active) {
                Session.deleteAll();
                Session userSession = new Session();
                Calendar now = Calendar.getInstance();
                userSession.id = u.id;
                userSession.session_start_uts = now.getTime();

                userSession.saveAndCommit();

                Log.debug("Login", "Login successful");
                setUser(u);
                setSession(userSession);

                AppSettings.setPinLoginRetries(0, true);

                return true;
            }
        }

        Log.debug("Login", "PIN Login failed");
        return false;
    }

    public static boolean checkForUsersWithPIN() {
        EntityList<User> users = User.query();

        for (User u : users) {
            if (u.hasPIN()) return true;
        }

        return false;
    }

    public static void doLogout() {
        if (getSession() != null)
            getSession().deleteAndCommit();
        setUser(null);
        setCashier(null);
        setSession(null);
        UserLog log = UserLog.getOpenLog();
        if (log != null) {
            Calendar now = Calendar.getInstance();
            log.session_end_uts = now.getTime();
            log.saveAndCommit();
        }
    }

}
