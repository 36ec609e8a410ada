package app.mode;

import app.config.AppSettings;
import app.model.UserEntity;
import app.model.UserLog;
import app.model.UserSession;
import eu.ralsaren.pantheonra.util.Format;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Calendar;

/**
 * Manages the logged in user, the operator and the user session
 */
public class SessionManager {

    public static boolean lastLoginWasAdmin=false;
    
    /**
     * State lives in the instance held by PantheonRAApplication.getSession(); the static setters
     * create that instance on first use.
     */
    private UserSession currentSession;

    // stores the authenticated user
    private UserEntity currentUser;

    // stores the operator
    private UserEntity currentOperator;

    /**
     * Checks if any user has a pin set
     * @return true if at least one user has a pin
     */
    public static boolean anyUserLoggedIn(){
        // True as soon as one user has a pin; false when there are no users.
        for (UserEntity user:UserEntity.findAll()){
            if(user.hasPin()){
                return true;
            }
        }
        return false;
    }

    /**
     * Log everything out
     */
    public static void clearLoginState(){
        Log.debug("Login","Clear");

        // Caches are cleared before the reference is dropped, since it can't be reached
        // afterwards.
        if(SessionManager.getStoredUser()!=null){
            SessionManager.getStoredUser().clearCaches();
        }

        setUser(null);
        setSession(null);
        setOperator(null);
    }


    /**
     * Method that attempts to log in with username and password
     * @param username the username to log in with, as it exists in the database
     * @param password the password to validate, in plain text
     * @return true if the user was logged in, false if the username or password could not be validated
     */
    public static boolean loginWithPassword(String username,String password){
        UserEntity retrieved=UserEntity.findByUsername(username);
        if(retrieved!=null){
            lastLoginWasAdmin=retrieved.isAdmin();
        };

      Log.info("Login","Login attempt: username='"+username+"' password='***'");
      // Inactive users are refused even with the right password.
      if(retrieved != null && retrieved.checkPassword(password) && retrieved.isActive){

        //delete previous sessions
        UserSession.clearAll();
        //create new session
        UserSession session=new UserSession();
        Calendar now=Calendar.getInstance();
        // The session is tied to the user through rowId; getCurrentUser restores the user from it.
        session.rowId=retrieved.rowId;
        session.sessionStart=now.getTime();
        session.saveInTransaction();
        // log the login
        UserLog uLog=new UserLog();
        uLog.uid=Format.getNewUid();
        uLog.userId=retrieved.rowId;
        uLog.userName=retrieved.getBaseUsername();
        uLog.sessionStart=now.getTime();
        uLog.saveInTransaction();

        Log.debug("Login","Login successful");
        setUser(retrieved);//cache for quick access
        setSession(session);
        // A successful login resets the PIN retry counter.
        AppSettings.setPinLoginRetries(0,true);
        return true;
      }else {
        Log.debug("Login","Login failed");
        return false;
      }
    }

    /**
     * method that logs the user out of the application
     */
    public static void logout(){
        // The session is ended before the references are cleared, since getCurrentSession reads
        // the reference.
        if(getCurrentSession()!=null){
            getCurrentSession().deleteInTransaction();
        }
        setUser(null);
        setOperator(null);
        setSession(null);
        // Only the open UserLog entry, if any, gets an end time.
        UserLog uLog=UserLog.findOpen();
        if(uLog!=null){
            uLog.sessionEnd=Calendar.getInstance().getTime();
            uLog.saveInTransaction();
        }
    }

    /**
     * Attempts to log in a user, by matching their pin
     *
     * @param pin the pin to log in with
     * @return true if the user was logged in, false if the pin could not be validated
     */
    public static boolean loginWithPin(String pin){
        for (UserEntity user:UserEntity.findAll()){
            // The first active user whose pin matches is logged in; no UserLog entry is written
            // for PIN logins.
            if(user.checkPin(pin) && user.isActive) {
                //delete previous sessions
                UserSession.clearAll();
                //create new session
                UserSession session=new UserSession();
                Calendar now=Calendar.getInstance();
                session.rowId=user.rowId;
                session.sessionStart=now.getTime();
                session.saveInTransaction();

                Log.debug("Login","Login successful");
                setUser(user);//cache for quick access
                setSession(session);
                AppSettings.setPinLoginRetries(0,true);
                return true;
            }
        }

        Log.debug("Login","PIN Login failed");
        return false;
    }

    /**
     * Generic get the current operator internal
     * @return operator, null if not set
     */
    private static UserEntity peekOperator(){
        if(PantheonRAApplication.getSession()!=null){
            return PantheonRAApplication.getSession().currentOperator;
        }
        return null;
    }


    /**
     * Gets the current operator
     * @return User object or null if not set
     */
    public static UserEntity getOperator(){
        return peekOperator();
    }


    /**
     * Gets the currently logged in user, restoring it from the stored session if needed
     * @return User object or null if not logged in
     */
    public static UserEntity getCurrentUser(){
            // Restores from the stored UserSession when either cached value is missing; if none is
            // stored, any cached user is returned unchanged.
            if(SessionManager.getStoredUser()==null || SessionManager.getCurrentSession()==null){
              setSession(UserSession.getCurrent());
              if(getCurrentSession()!=null){
                setUser(UserEntity.findById(getCurrentSession().rowId));
            }
        }
        return SessionManager.getStoredUser();
    }
  
    /**
     * Getter for the current session variable
     * @return user session object
     */
    private static UserSession getCurrentSession(){
        if(PantheonRAApplication.getSession()!=null){
            return PantheonRAApplication.getSession().currentSession;
        }
        return null;
    }

    /**
     * Getter for the current user object
     * @return user object
     */
    private static UserEntity getStoredUser(){
        if(PantheonRAApplication.getSession()!=null){
            return PantheonRAApplication.getSession().currentUser;
        }
        return null;
    }

    /**
     * Method that determines if the currently logged in user has a specific permission
     *
     * @param permission permission to check
     * @return true if a user is logged in and has the permission, false otherwise
     */
    public static boolean hasPermission(Permission permission){
      if(SessionManager.getStoredUser()==null){// no user cached yet
        // getCurrentUser may restore the user from the stored session.
        SessionManager.setUser(SessionManager.getCurrentUser());
      }
      return SessionManager.getStoredUser() != null && SessionManager.getStoredUser().hasPermission(permission);
    }

    public static boolean isSessionActive(){
      if(getCurrentUser()==null || getCurrentSession()==null) return false;
      Calendar now=Calendar.getInstance();
      // Active only while the session's expiry lies in the future; the user is restored first if
      // needed.
      return getCurrentSession().getExpiry().after(now.getTime());
    }


    /**
     * Sets the operator for this device
     * @param operator
     */
    private static void setOperator(UserEntity operator){

        // Creates the holder on first use so callers never need one to exist.
        if(PantheonRAApplication.getSession()==null){
          PantheonRAApplication.setSession(new SessionManager());
        }
        PantheonRAApplication.getSession().currentOperator=operator;

    }

    /**
     * Assigns the operator to use
     * @param operator operator to apply
     */
    public static void assignOperator(UserEntity operator){
        setOperator(operator);
    }

    /**
     * Setter for the current session variable
     * @param userSession
     */
    private static void setSession(UserSession userSession){
        if(PantheonRAApplication.getSession()==null){
          PantheonRAApplication.setSession(new SessionManager());
         }
        PantheonRAApplication.getSession().currentSession=userSession;
    }

    /**
     * Setter for the currently logged in user
     * @param user user object
     */
    private static void setUser(UserEntity user){
        if(PantheonRAApplication.getSession()==null){
            PantheonRAApplication.setSession(new SessionManager());
        }
        PantheonRAApplication.getSession().currentUser=user;
    }

}
