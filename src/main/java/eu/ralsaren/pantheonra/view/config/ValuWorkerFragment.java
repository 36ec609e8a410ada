/*
 * Runs one terminal registration call against a ValuService inside a retained fragment, so the
 * call and its outcome outlive recreation of the hosting screen. createService must be called
 * before registerTerminal. The service then reports back through Completed, which stores either
 * the response or an error text and moves the status. Each status change is pushed to the
 * ConfigValuFragment listener when one is set, and a listener that attaches later can read
 * getStatus, getResult and getError instead.
 */
package eu.ralsaren.pantheonra.view.config;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.webservice.valu.IServiceEvents;
import eu.ralsaren.webservice.valu.OperationResult;
import eu.ralsaren.webservice.valu.RegistrationTerminalRequest;
import eu.ralsaren.webservice.valu.RegistrationTerminalResponse;
import eu.ralsaren.webservice.valu.ValuService;
import eu.ralsaren.webservice.valu.wsMessageContext;

import java.security.KeyStore;
import java.util.Date;

public class ValuWorkerFragment extends Fragment implements IServiceEvents
{
	/**
	 * These are the status codes passed to statusChanged and returned by getStatus; a new fragment
	 * starts at STATUS_WAITING.
	 */
	public static final int STATUS_WAITING = 0;
	public static final int STATUS_WORKING = 1;
	public static final int STATUS_ERROR = 3;
	public static final int STATUS_SUCCESS = 4;
	
	private int status;
	private RegistrationTerminalResponse registerTerminalWs;
	private String error;
	private ConfigValuFragment mListener;
	
	private ValuService service;
	
	/**
	 * Mandatory constructor for instantiating the fragment.
	 */
	public ValuWorkerFragment()
	{
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retaining the fragment keeps the service, status, result and error alive across
		// configuration changes while the asynchronous call runs.
		setRetainInstance(true);
		
		status = STATUS_WAITING;
	}
	
	@Override
	public void onDestroy()
	{
		if (service != null)
			service.setListener(null);
		super.onDestroy();
	}

	public ConfigValuFragment getListener()
	{
		return mListener;
	}

	public void setListener(ConfigValuFragment mListener)
	{
		this.mListener = mListener;
	}

	public int getStatus()
	{
		return status;
	}
	public RegistrationTerminalResponse getResult()
	{
		return registerTerminalWs;
	}
	
	public String getError()
	{
		return error;
	}
	
	/**
	 * Status changes go through here so that an attached listener is told at once; with no
	 * listener the value is only stored for later polling.
	 */
	private void setStatus(int status)
	{
		this.status = status;
		if (mListener != null)
			mListener.statusChanged(status);
	}
	
	public void registerTerminal(String terminalSerialNo) throws PantheonError
	{
		// PantheonError is thrown here if createService has not run yet.
		if (service == null) 
			throw new PantheonError(R.string.error_ts_wallet_service_not_created);
		
			setStatus(STATUS_WORKING);
			wsMessageContext msgcontext = new wsMessageContext();
			// The request id is the current time in milliseconds.
			msgcontext.lRequestId = new Date().getTime();
			RegistrationTerminalRequest request = new RegistrationTerminalRequest();
			request.sSerialNumber = terminalSerialNo;
			service.RegistrationTerminalAsync(msgcontext, request);
	}

	public void createService(KeyStore keyStore, String password)
	{
		service = new ValuService(keyStore, password, this);
	}
	
	@Override
	public void Starting()
	{
		// nothing to do here
	}

	@Override
	public void Completed(OperationResult result)
	{
		// Success needs no exception, a non-null result and iResultCode 0. A nonzero code still
		// keeps the response in registerTerminalWs but reports its sResultDescription as the
		// error.
		if (result.Exception == null && result.Result != null)
		{
			registerTerminalWs = (RegistrationTerminalResponse)result.Result;
			if (registerTerminalWs.iResultCode != 0)
			{
				error = registerTerminalWs.sResultDescription;
				setStatus(STATUS_ERROR);
			}
			else
			{
				setStatus(STATUS_SUCCESS);
			}
		}
		else
		{
			setStatus(STATUS_ERROR);
			// With no usable response, the error text comes from the exception message or, when
			// there is no exception, from a string resource.
			if (result.Exception != null)
				error = result.Exception.getMessage();
			else
				error = getString(R.string.error_ts_wallet_no_server_data);
		}
	}
}
