/*
 * init keeps the fragment's root view and activity, loads the users, shows them through an
 * ArrayAdapter in the ListView and makes the New button open NewUserDialog. refresh repeats the
 * same query and installs a fresh adapter on the same list view.
 */
package ui.users;

import android.app.Activity;
import android.app.FragmentManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.R;

import app.model.UserEntity;

import app.mode.SessionManager;

import java.util.ArrayList;

/**
 * Backs the users list with UserEntity.findNonChildUsers for the logged-in user's rowId.
 */
public class UsersListController {

    /**
     * Replaced by a new list on each refresh rather than changed in place.
     */
    protected ArrayList<UserEntity> users;
    protected ArrayAdapter<UserEntity> adapter;

    private ListView listView;
    private Fragment fragment;
    private Activity activity;
    private View view;

    private void openNewUserDialog() {
        // The platform FragmentManager is used because NewUserDialog is an
        // android.app.DialogFragment, while the parent is an androidx Fragment.
        FragmentManager fm = this.activity.getFragmentManager();
        NewUserDialog newUser = new NewUserDialog();
        newUser.show(fm, "new_user_fragment");
    }


    public void init(Fragment parent, View root) {
        this.view = root;
        this.fragment = parent;
        // The activity is captured once, so init must run while the fragment is attached, as in
        // onCreateView.
        this.activity = parent.getActivity();

        UserEntity currentUser = SessionManager.getCurrentUser();
        this.users = UserEntity.findNonChildUsers(currentUser.rowId);

        // ArrayAdapter shows each user's toString in the text1 view of every row.
        adapter = new ArrayAdapter<>(activity, R.layout.s1_left_list_item, R.id.text1, users);

        listView = root.findViewById(R.id.users_list);
        listView.setAdapter(adapter);

        View btnNew = root.findViewById(R.id.buttonNew);
        btnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewUserDialog();
            }
        });
    }

    public void refresh() {
        UserEntity currentUser = SessionManager.getCurrentUser();
        this.users = UserEntity.findNonChildUsers(currentUser.rowId);

        // A new adapter is built over the new list instead of notifying the old one, since the old
        // adapter still holds the previous list.
        adapter = new ArrayAdapter<>(activity, R.layout.s1_left_list_item, R.id.text1, users);

        // The list is looked up again from the root view stored by init, so refresh must follow
        // init.
        listView = view.findViewById(R.id.users_list);
        listView.setAdapter(adapter);
    }
}
