/*
 * Lists the users available as children of the logged-in user and opens NewUserDialogFragment from
 * the New button. render stores the view, fragment and activity, queries the users and binds them
 * to the list through an ArrayAdapter. update repeats that query and rebinding, so it must be
 * called after render, which sets _a and _v.
 */
package eu.ralsaren.pantheonra.view.fiscalWizz.steps.users;

import android.app.Activity;
import android.app.FragmentManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.security.Login;
import eu.ralsaren.pantheonra.view.IfragmentController;

import java.util.ArrayList;

public class UsersPageFragmentController implements IfragmentController {
    protected ArrayList<User> _m;
    private View _v;
    private Fragment _f;
    private Activity _a;
    protected ArrayAdapter<User> mAdapter;
    private ListView listView;

    @Override
    public void render(Fragment frag, View view) {
        _v = view;
        _f = frag;
        _a = _f.getActivity();

        User user = Login.getCurrentUser();
        // Each User is shown in text1 of the item layout through its toString, as ArrayAdapter
        // does by default.
        _m = User.queryAvailableAsChildren(user.id);

        mAdapter = new ArrayAdapter<>(_a, R.layout.s1_left_list_item, R.id.text1, _m);
        listView = (ListView) _v.findViewById(R.id.users_list);
        listView.setAdapter(mAdapter);

        View addUserBtn = _v.findViewById(R.id.buttonNew);
        addUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNewUserDialog();
            }
        });
    }

    private void showNewUserDialog () {
        // The activity's platform FragmentManager is used because NewUserDialogFragment extends
        // android.app.DialogFragment, not the androidx class.
        FragmentManager fm = _a.getFragmentManager();
        NewUserDialogFragment frag = new NewUserDialogFragment();
        frag.show( fm, "new_user_fragment");
    }

    public void update() {
        User user = Login.getCurrentUser();
        // A new list and a new adapter replace the old ones instead of notifying the existing
        // adapter, so the list shows the fresh query result.
        _m = User.queryAvailableAsChildren(user.id);

        mAdapter = new ArrayAdapter<>(_a, R.layout.s1_left_list_item, R.id.text1, _m);
        listView = (ListView) _v.findViewById(R.id.users_list);
        listView.setAdapter(mAdapter);
    }
}
