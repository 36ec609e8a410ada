/*
 * Dialog that lists addresses of matching terminals as a NetworkScanner finds them and reports the
 * one the user taps. Building the dialog starts the scan on its own thread, and the scanner's
 * events reach this fragment through the default EventBus while it is registered, each match
 * appended to the list. Tapping an item stores it as selectedIp, notifies the listener and cancels
 * the scan; cancelling the dialog clears the selection and cancels the scan as well.
 */
package app.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import app.config.NetworkScanner.ScanResult;
import app.dialog.QuantityDialogListener;
import app.util.ViewUtils;

import error.AppException;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectIpDialogFragment extends DialogFragment {
	/**
	 * Backing list of the adapter; onEventMainThread appends to it and item clicks read from it by
	 * position.
	 */
	private ArrayList<String> ipList = new ArrayList<>();
	private ArrayAdapter<String> adapter;
	private View statusView;
	private NetworkScanner scanner;
	private String selectedIp = null;
	private QuantityDialogListener listener;
	
	private void startScan() {
		try {
			scanner = new NetworkScanner();
			// scanForCompany blocks while it waits for its pool, so it gets its own thread instead
			// of the caller's.
			new Thread() {
				public void run() {
					scanner.scanForCompany("ingenico");
				}
			}.start();
		} catch (AppException e) {
			Log.debug("SelectIpDialogFragment", "Stopping scan - no WIFI");
			// Shows the message and hides the status view directly, as the fragment is not yet
			// registered on the bus here.
			ViewUtils.showShortToastText("No WI-FI detected");
			statusView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The listener is taken first from n0(), then from the activity; if neither implements
		// QuantityDialogListener the attach fails.
		if (n0() != null && n0() instanceof QuantityDialogListener) {
			listener = (QuantityDialogListener) n0();
		} else if (activity instanceof QuantityDialogListener) {
			listener = (QuantityDialogListener) activity;
		} else {
			throw new ClassCastException(activity.toString() + " must implement IDialogYesNoListenerCompat");
		}
	}

	public String getSelectedIp() {
		return selectedIp;
	}
	
	@Override
    public void L0(Bundle savedInstanceState) {
        super.L0(savedInstanceState);
        e2(true);
    }
	
	@Override
    public void i1() {
        super.i1();
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }
	
	@Override
	public void j1() {
		super.j1();
		org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		selectedIp = null;
		if (scanner != null) {
			scanner.cancel();
		}
		super.onCancel(dialog);
	}
	
    /**
     * ThreadMode.MAIN moves delivery to the main thread, as the scanner posts from its own threads
     * and the adapter and views are only touched there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ScanResult result) {
    	if (result.finished) {
    		if (result.message != null) {
    			ViewUtils.showShortToastText(result.message);
    		}
    		statusView.setVisibility(View.GONE);
    	} else {
    		ipList.add(result.address);
    		adapter.notifyDataSetChanged();
    	}
    }
    
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = x().getLayoutInflater().inflate(R.layout.fragment_select_ip, null);

        ListView list = (ListView) view.findViewById(R.id.list);
        adapter = new ArrayAdapter<>(x(), android.R.layout.simple_list_item_1, ipList);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				selectedIp = ipList.get(position);
				listener.onConfirmed(SelectIpDialogFragment.this);
				if (scanner != null) {
					scanner.cancel();
				}
				p2();
			}
        	
        });
        
        // Looked up before startScan, whose no-Wi-Fi branch hides this view at once.
        statusView = view.findViewById(R.id.statusText);
        
        startScan();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(x());
        builder.setTitle("Detecting POS terminals")
        	.setView(view);
        return builder.create();
    }


}
