/*
 * A dialog that scans the local Wi-Fi subnet for hosts matching a fixed vendor keyword and lists
 * them as they arrive. Tapping one sends it to a QuantityDialogListener. Scan events arrive on the
 * main thread only while the fragment is started. A host event appends to the list, and the end
 * event hides the progress bar and sets scanDone. Tapping an item stores selectedAddress, calls
 * onConfirmed, cancels the scanner and dismisses the dialog. Cancelling clears the selection and
 * stops the scan. The listener reads getSelectedAddress inside onConfirmed.
 */
package app.settings;

import app.util.ViewHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.dialog.QuantityDialogListener;
import error.AppException;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectIpDialogFragment extends DialogFragment {
    /**
     * Backing list of the adapter. It lives with the retained fragment, so a recreated dialog
     * builds a new adapter over the same entries.
     */
    private ArrayList<String> foundAddresses = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * Stays null unless an item was tapped, and is reset to null on cancel.
     */
    private String selectedAddress = null;
    private NetworkScanner scanner;
    /**
     * Set by the end event so that a dialog recreated after the scan finished hides its progress
     * bar at once.
     */
    private boolean scanDone = false;

    private View progressView;

    private QuantityDialogListener listener;

    /**
     * scan() blocks until its executor finishes, so it runs on its own thread. If the constructor
     * throws, the error is shown and the progress bar hidden here.
     */
    private void startScan() {
        try {
            scanner = new NetworkScanner();
            new Thread() {
                @Override
                public void run() {
                    // The keyword is fixed, so only hosts whose vendor lookup contains it are
                    // listed.
                    scanner.scan("ingenico");
                }
            }.start();
        } catch (AppException ex) {
            Log.debug("SelectIpDialogFragment", "Stopping scan - no WIFI");
            // Shown directly, as the fragment is not yet registered on the bus here.
            ViewHelper.showShortMessage("No WI-FI detected");
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A target fragment takes precedence over the activity; if neither implements
        // QuantityDialogListener, attaching fails.
        if (getTargetFragment() != null && getTargetFragment() instanceof QuantityDialogListener) {
            listener = (QuantityDialogListener) getTargetFragment();
        } else if (activity instanceof QuantityDialogListener) {
            listener = (QuantityDialogListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implement IDialogYesNoListenerCompat");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.selectedAddress = null;
        // Stops queued pings. Pings already running finish and may still post matches.
        if (scanner != null) {
            scanner.cancel();
        }
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Being retained keeps foundAddresses and the running scan across rotation, so
        // onCreateDialog starts a scan only when none was started.
        setRetainInstance(true);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_ip, null);

        ListView ipAddressesListView = (ListView) view.findViewById(R.id.ip_addresses_list_view);
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, foundAddresses);
        ipAddressesListView.setAdapter(adapter);

        ipAddressesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Set before onConfirmed so the listener can read it through getSelectedAddress.
                selectedAddress = foundAddresses.get(position);
                listener.onConfirmed(SelectIpDialogFragment.this);
                if (scanner != null) {
                    scanner.cancel();
                }
                dismiss();
            }
        });

        progressView = view.findViewById(R.id.network_detection_progress_bar);
        // Three cases: with no scanner yet a scan starts; a finished scan hides the progress bar;
        // a scan still running leaves the bar visible.
        if (scanner == null) {
            startScan();
        } else if (scanDone) {
            progressView.setVisibility(View.GONE);
        }

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder
                .setTitle("Detecting POS terminals")
                .setView(view);

        return alertDialogBuilder.create();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NetworkScanner.ScanResult result) {
        // NetworkScanner.scan posts its end event with a null error, so a message is shown only
        // for end events that carry one.
        if (result.success) {
            if (result.error != null) {
                ViewHelper.showShortMessage(result.error);
            }

            scanDone = true;
            progressView.setVisibility(View.GONE);
            return;
        }

        // Host events are appended in arrival order, with no filtering of repeated addresses.
        foundAddresses.add(result.address);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration covers only the started period. Plain events posted while the fragment is
        // stopped are not replayed, so matches found then do not reach the list.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public String getSelectedAddress() {
        return selectedAddress;
    }
}
