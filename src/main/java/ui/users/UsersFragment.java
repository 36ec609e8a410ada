/*
 * A fragment shows the users list through UsersListController, plus a help link and a close
 * button. Between onStart and onStop it listens on the default EventBus for
 * NewUserDialog.UserCreatedEvent and then asks the controller to reload. The help URL is resolved
 * once per class load from AppSettings.getFiscalService and a string resource.
 */
package ui.users;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.config.AppSettings;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;

import eu.ralsaren.pantheonra.view.support.HelpFactory;

import eu.ralsaren.pantheonra.util.statemachine.TagStateMachine;

import eu.ralsaren.pantheonra.view.fiscalWizz.IcloseableActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;

public class UsersFragment extends Fragment {

    /**
     * Static, so the help service and URL are resolved once, from the application context, when
     * the class is loaded.
     */
    private static final HelpFactory helpOpener = AppSettings.getFiscalService();
    private static final String helpUrl = helpOpener.getHelpUrl(
            PantheonRAApplication.getContext().getString(R.string.help_masterdata_users)
    );

    private ViewGroup listContainer;

    /**
     * Created along with the fragment but unusable until init runs in onCreateView.
     */
    private UsersListController listController = new UsersListController();

    private TagStateMachine stateLayout = TagStateMachine.getInstance();

    private String[] layoutStates = new String[]{"state1", "state2"};
    /**
     * Nothing in this class changes stateIndex, so onCreateView switches the root to "state1".
     */
    private int stateIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_fiscalwizz_users, container, false);
        // init runs first because it reads getActivity and sets up the list inside this root.
        listController.init(this, root);

        listContainer = (ViewGroup) root;

        this.stateLayout.switchToState(this.listContainer, layoutStates[this.stateIndex]);

        root.findViewById(R.id.fiscallwizz_help_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With an empty help URL a tap on the link does nothing.
                if (helpUrl.isEmpty()) return;
                helpOpener.startHelp(helpUrl, getActivity());
            }
        });

        root.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity host = getActivity();

                // A host implementing IcloseableActivity confirms and closes itself. Any other
                // host activity is finished.
                if (host instanceof IcloseableActivity) {
                    ((IcloseableActivity) host).confirmAndClose();
                } else {
                    host.finish();
                }
            }
        });

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here is paired with the unregister in onStop, so creation events reach the
        // list only between the two calls.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN thread mode delivers the event on the main thread, which refresh needs because it
     * replaces the ListView's adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void newUserCreated(NewUserDialog.UserCreatedEvent event) {
        listController.refresh();
    }

}
