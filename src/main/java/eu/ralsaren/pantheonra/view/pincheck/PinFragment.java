/*
 * Shows the PIN-entry screen by inflating its layout and handing the view to a controller that
 * draws it. A PIN found under the "pin" key in saved state is put back into the controller in
 * onCreate, which runs before onCreateView, so render sees it.
 */
package eu.ralsaren.pantheonra.view.pincheck;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.R;

public class PinFragment extends Fragment {


    private PinFragmentController pinPresenter = new PinFragmentController();


    public void resetPin()
    {
        // All PIN state lives in the controller; this only asks it to show its wrong-PIN state.
        pinPresenter.showFaultPIN();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores only when a saved bundle exists and actually carries the key; on a first launch
        // the controller keeps its own initial PIN.
        if ((savedInstanceState != null) && (savedInstanceState.containsKey("pin")))
        {
            pinPresenter.setPin(savedInstanceState.getString("pin"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pin, container, false);
        pinPresenter.render(this,v);
        return v;
    }

}
