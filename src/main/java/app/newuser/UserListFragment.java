/*
 * Shows the user list screen: it inflates the layout, hands it to UserListController, applies a
 * visual state through MapController, and wires the help and back buttons. It is registered on the
 * default EventBus only between onStart and onStop. In that window, each UserCreatedEvent posted
 * by the new-user dialog makes the controller reload the list.
 */
package app.newuser;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import eu.ralsaren.pantheonra.view.support.HelpFactory;
import app.ui.MapController;
import app.activity.HostActivity;

import app.config.AppSettings;

public class UserListFragment extends Fragment {

    /**
     * Supplies both the help URL lookup and the startHelp call used by the show-logs button.
     */
    private static final HelpFactory logger = AppSettings.getFiscalService();

    /**
     * Resolved once when the class loads, from a string resource passed to HelpFactory.getHelpUrl.
     */
    private static final String logTag =
            logger.getHelpUrl(PantheonRAApplication.getContext()
                    .getString(R.string.flag_use_new_ui));

    private UserListController listController = new UserListController();

    private ViewGroup container;

    private String[] states = { "state1", "state2" };

    private int stateIndex = 0;

    private MapController styler = MapController.getInstance();

    /**
     * MAIN delivery runs the reload on the main thread, which it needs because reloadList sets a
     * new adapter on the ListView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void newUserCreated(NewUserDialogFragment.UserCreatedEvent event) {
        listController.reloadList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragm_users_list, container, false);
        listController.bind(this, layout);
        this.container = (ViewGroup) layout;
        // stateIndex starts at 0 and nothing here changes it, so the first entry of states is
        // applied.
        styler.applyState(this.container, states[stateIndex]);

        layout.findViewById(R.id.show_logs_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty help URL makes the button do nothing.
                if (logTag.isEmpty()) {
                    return;
                }
                logger.startHelp(logTag, getActivity());
            }
        });

        // Back button: return/end.
        layout.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity a = getActivity();
                // Inside a HostActivity the host handles back navigation; any other activity is
                // finished.
                if (a instanceof HostActivity) {
                    ((HostActivity)a).navigateBack();
                } else {
                    a.finish();
                }
            }
        });

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registering here and unregistering in onStop pairs the two calls, so a stopped fragment
        // gets no events and is not registered twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }
}
