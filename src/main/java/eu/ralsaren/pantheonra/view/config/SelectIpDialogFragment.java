package eu.ralsaren.pantheonra.view.config;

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

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.view.dialog.IDialogYesNoListenerCompat;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Dialog that lists addresses found by a background network scan. Tapping one reports it to the
 * listener as a positive click and closes the dialog.
 */
public class SelectIpDialogFragment extends DialogFragment
{	
	private static final String LOG = "SelectIpDialogFragment";
	private static final String MANUFACTURER_NAME = "ingenico";
	
	// Use this instance of the interface to deliver action events
	private IDialogYesNoListenerCompat mListener;
	private ArrayList<String> listOfIps = new ArrayList<>();
	private ArrayAdapter<String> adapter;
	private String selectedIp = null;
	private View status;
	private NetworkScanner networkScanner;
	private boolean scanCompleted = false;

	/**
	 * Overriding the method onAttach to initialize the dialog listener object.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try
		{
			// A target fragment that implements the listener takes precedence over the host
			// activity.
			if (getTargetFragment() != null && getTargetFragment() instanceof IDialogYesNoListenerCompat)
				mListener = (IDialogYesNoListenerCompat) getTargetFragment();
			else if (activity instanceof IDialogYesNoListenerCompat)
				mListener = (IDialogYesNoListenerCompat) activity;
			else
				throw new ClassCastException(activity.toString() + " must implement IDialogYesNoListenerCompat");
		}
		catch (ClassCastException ex)
		{
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement IDialogYesNoListenerCompat");
		}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// keep the found addresses across configuration changes
		setRetainInstance(true);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Registered only while started, so results posted while the fragment is stopped are not
		// delivered here.
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Overriding the method onCreateDialog to build the list of detected terminals and start the scan.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_select_ip, null);

		ListView list = (ListView) view.findViewById(R.id.list);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, listOfIps);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Stored before the callback so the listener can read it through getSelectedIp()
				// during onDialogPositiveClick.
				selectedIp = listOfIps.get(position);
				mListener.onDialogPositiveClick(SelectIpDialogFragment.this);
				if (networkScanner != null)
					networkScanner.stopDetecting();
				SelectIpDialogFragment.this.dismiss();
			}
			
		});
		
		status = view.findViewById(R.id.statusText);
		
		if (networkScanner == null)
			startDetecting();
		else if (scanCompleted)
			status.setVisibility(View.GONE);
		
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Detecting POS terminals").setView(view);

		return builder.create();
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		// A cancelled dialog reports no selection.
		selectedIp = null;
		if (networkScanner != null)
			networkScanner.stopDetecting();
		super.onCancel(dialog);
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(NetworkScanner.IpScanResult result)
	{
		// Each result either marks the end of the scan, with an optional message, or carries one
		// found address.
		if (result.scanCompleted)
		{
			if (result.message != null)
				ViewUtil.toast(result.message);
			scanCompleted = true;
			status.setVisibility(View.GONE);
		}
		else
		{
			listOfIps.add(result.ip);
			adapter.notifyDataSetChanged();
		}
	}

	private void startDetecting()
	{
		try
		{
			// A PantheonError from here is treated as having no Wi-Fi; its message is shown
			// directly.
			networkScanner = new NetworkScanner();
			
			// run the scan on a background thread
			new Thread()
			{

				@Override
				public void run()
				{
					// Runs off the main thread; results come back through EventBus and are handled
					// on the main thread.
					networkScanner.getIpFromManufacturer(MANUFACTURER_NAME);
				}
				
			}.start();
		}
		catch (PantheonError e)
		{
			Log.debug(LOG, "Stopping scan - no WIFI");
			// Shown directly, as the fragment is not yet registered on the bus here.
			ViewUtil.toast("No WI-FI detected");
			status.setVisibility(View.GONE);
		}
	}
	
	public String getSelectedIp()
	{
		return selectedIp;
	}
}
