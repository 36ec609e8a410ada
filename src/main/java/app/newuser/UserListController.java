/*
 * Loads the users that UserEntity.findNonChildUsers returns for the current session user into a
 * ListView, and opens NewUserDialogFragment from the new-user button. bind must run first, because
 * it stores the activity and root view that reloadList reuses. reloadList repeats the query and
 * replaces the adapter, which is how the list comes to show a newly created user.
 */
package app.newuser;

import app.model.UserEntity;

import app.mode.SessionManager;

import eu.ralsaren.pantheonra.R;

import android.app.Activity;
import android.app.FragmentManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class UserListController {

    private Activity activity;

    private View rootView;

    private Fragment fragment;

    protected ArrayList<UserEntity> users;

    protected ArrayAdapter<UserEntity> adapter;

    private ListView listView;

    private void showNewUserDialog() {

        // Uses the activity's platform FragmentManager, since NewUserDialogFragment is an
        // android.app.DialogFragment and not an androidx fragment.
        FragmentManager fm = activity.getFragmentManager();
        NewUserDialogFragment dialog = new NewUserDialogFragment();
        dialog.show(fm, "new_user_fragment");
    }

    public void bind(Fragment a1, View layout) {
        this.rootView = layout;
        this.fragment = a1;
        this.activity = a1.getActivity();

        // load users
        users = UserEntity.findNonChildUsers(SessionManager.getCurrentUser().rowId);

        // add users to the adapter context
        adapter = new ArrayAdapter<>(activity, R.layout.list_item_with_legend,
                R.id.item_info, users);

        // bind adapter to view
        listView = (ListView) rootView.findViewById(R.id.ContentList);
        listView.setAdapter(adapter);

        rootView.findViewById(R.id.newUserButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewUserDialog();
            }
        });
    }

    public void reloadList() {
        // load users
        users = UserEntity.findNonChildUsers(SessionManager.getCurrentUser().rowId);

        // add users to the adapter context
        adapter = new ArrayAdapter<>(activity, R.layout.list_item_with_legend,
                R.id.item_info, users);

        // bind adapter to view
        listView = (ListView) rootView.findViewById(R.id.ContentList);
        // A new adapter is built over a fresh query result instead of changing the old list, so
        // the rows match the database at the time of the call.
        listView.setAdapter(adapter);
    }
}
