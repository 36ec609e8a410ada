/*
 * Supplies the user-specific parts of a master/detail screen: how user entities are found, created
 * and searched, which detail fragment shows them, and when creating is allowed. Each change to the
 * search text starts a background query. Its result replaces the shared item list, keeps an
 * unsaved new user in that list, and then re-selects and redisplays the current entity. The items,
 * current, creatingNew and adapter members come from MasterActivity and are changed here when the
 * task finishes.
 */
package eu.ralsaren.pantheonra.view.user;

import app.mode.Permission;
import app.mode.SessionManager;
import app.api.ApiClient;
import app.ui.user.UserDetailFragment;
import app.view.DetailFragment;
import app.view.MasterActivity;
import app.model.UserEntity;
import eu.ralsaren.pantheonra.Settings;
import task.BackgroundTask;
import eu.ralsaren.pantheonra.util.Format;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;

public class UserActivity extends MasterActivity<UserEntity> {
    /**
     * Static, so getDatabase reports the same Permission for every instance.
     */
    public static Permission role = Permission.USER;

    @Override
    public void onSearchTextChanged(String text) {
        // A new task starts on every text change, and doInBackground reads only the first array
        // element.
        new UserSearchTask(this).execute(new String[]{text});
    }

    @Override
    protected boolean canCreate() {
        // Creating needs both the USER permission and this device being the master device; if
        // either is missing, creating is off.
        return SessionManager.hasPermission(Permission.USER) && Settings.isMasterDevice();
    }

    @Override
    protected String getEntityIdKey() {
        return "user_id";
    }

    @Override
    public DetailFragment<UserEntity> getDetailFragment(boolean createIfNeeded) {
        // The fragment is looked up by the tag it was added under, so an existing one is reused
        // instead of added twice.
        UserDetailFragment fragment = (UserDetailFragment) getFragmentManager().findFragmentByTag("detail_fragment");
        if (fragment == null && createIfNeeded) {
            fragment = new UserDetailFragment();
            // commit() only schedules the transaction, so a new fragment is returned before it is
            // attached. With createIfNeeded false and no existing fragment, null is returned.
            getFragmentManager().beginTransaction().replace(R.id.detail_container, fragment, "detail_fragment").commit();
        }
        return fragment;
    }

    @Override
    protected Permission getDatabase() {
        return role;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (!ApiClient.isNetworkAvailable()) {
            // While offline, the menu item with id 1 is hidden if the superclass menu has one.
            // Online, the menu stays as the superclass built it.
            MenuItem createItem = menu.findItem(1);
            if (createItem != null) {
                createItem.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public UserEntity findEntity(Long userId) {
        if (userId == null) {
            // A null id means a new record, so a fresh entity is returned instead of a database
            // lookup.
            return createEntity();
        }
        return UserEntity.findById(userId);
    }

    @Override
    public UserEntity createEntity() {
        UserEntity user = new UserEntity();
        // New users get a fresh uid, the current site reference as domain name, and start out
        // active.
        user.userUid = Format.getNewUid();
        user.domainName = Settings.getSiteRef();
        user.isActive = true;
        return user;
    }

    @Override
    public void onEntityUpdated(UserEntity user) {
    }

    private class UserSearchTask extends BackgroundTask<String, Void, ArrayList<UserEntity>> {
        public UserSearchTask(Activity activity) {
            super(activity);
        }

        @Override
        protected ArrayList<UserEntity> doInBackground(String... params) {
            // Null or empty text lists all users; any other text goes to the search query.
            if (params == null || params[0] == null || params[0].isEmpty()) {
                return UserEntity.findAll();
            }
            return UserEntity.search(params[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<UserEntity> users) {
            super.onPostExecute(users);
            // The list is emptied before results go in, so old and new results never mix; a null
            // result leaves it empty.
            UserActivity.this.items.clear();
            if (users != null) {
                UserActivity.this.items.addAll(users);
            }
            // A user being created is not in the database yet, so it is appended by hand to stay
            // visible and selectable. The flag is then cleared, so later searches leave it out.
            if (UserActivity.this.creatingNew) {
                UserActivity.this.items.add(UserActivity.this.current);
                UserActivity.this.creatingNew = false;
            }
            UserActivity.this.adapter.notifyDataSetChanged();
            // Re-selects the current entity at its new position, and if there is one, shows it in
            // the detail fragment, creating that fragment when needed.
            UserActivity.this.setActivatedPosition(UserActivity.this.adapter.getPosition(UserActivity.this.current));
            if (UserActivity.this.current != null) {
                UserActivity.this.getDetailFragment(true).setEntity(UserActivity.this.current, false, false);
            }
        }
    }
}
