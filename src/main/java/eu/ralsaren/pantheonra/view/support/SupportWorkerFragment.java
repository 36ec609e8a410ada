/*
 * Runs the two network lookups of a support run, each in an AsyncTask: first the support id from a
 * code, then the session id from that support id. Each request sets a REQUESTING state at once. On
 * completion the task stores its WorkResult and, if a listener is attached, moves to the matching
 * RECEIVED state or to STATE_ERROR. The listener reads getResult after each change, and the
 * retained fragment keeps its state, result and running tasks across activity recreation.
 */
package eu.ralsaren.pantheonra.view.support;

import app.api.SupportService;

import app.util.ViewHelper;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import error.AppException;

public class SupportWorkerFragment extends Fragment
{
	public final static int STATE_IDLE = 0;
	public final static int STATE_REQUESTING_SUPPORT_ID = 1;
	public final static int STATE_SUPPORT_ID_RECEIVED = 2;
	public final static int STATE_REQUESTING_SESSION_ID = 3;
	public final static int STATE_SESSION_ID_RECEIVED = 4;
	public final static int STATE_ERROR = 6;

	public static class WorkResult
	{
		public String value;
		public String error;
	}

	public interface StateListener
	{
		void onStateChanged(int state);
	}

	private StateListener listener = null;
	private WorkResult result;
	private int state = STATE_IDLE;

	/**
	 * Stores the state before notifying, so a listener that calls getState sees the new value.
	 */
	private void setState(int state)
	{
		this.state = state;
		if (listener != null)
		{
			listener.onStateChanged(state);
		}
	}

	public int getState()
	{
		return state;
	}

	public WorkResult getResult()
	{
		return result;
	}

	public void setListener(StateListener listener)
	{
		this.listener = listener;
	}

	public void reset()
	{
		result = null;
		this.setState(STATE_IDLE);
	}

	public void requestSupportId(String code)
	{
		// When this is called on the main thread, the task's completion runs later on that thread,
		// so the REQUESTING state is set before the result arrives.
		new RequestSupportIdTask().execute(code);
		this.setState(STATE_REQUESTING_SUPPORT_ID);
	}

	private class RequestSupportIdTask extends AsyncTask<String, Void, WorkResult>
	{
		@Override
		protected WorkResult doInBackground(String... codes)
		{
			// Only the first argument is used. A lookup failure is caught and carried as error
			// text, and value stays null.
			String	id = codes[0];
			String supportId = null;
			WorkResult workResult = new WorkResult();
			try
			{
				supportId = SupportService.getSupportId(id);
				workResult.value = supportId;
			}
			catch (AppException e)
			{
				workResult.error = e.getMessage();
			}
			return workResult;
		}

		@Override
		protected void onPostExecute(WorkResult workResult)
		{
			super.onPostExecute(workResult);
			result = workResult;
			// The result is kept even with no listener, but the state advances only while one is
			// attached. An empty error counts as success even if value is empty; the activity
			// checks value itself.
			if (listener != null)
			{
				if (TextUtils.isEmpty(result.error))
				{
					setState(STATE_SUPPORT_ID_RECEIVED);
				}
				else
				{
					setState(STATE_ERROR);
					ViewHelper.showLongMessage(workResult.error);
				}
			}
		}
	}

	public void requestSession(String code)
	{
		new RequestSessionTask().execute(code);
		this.setState(STATE_REQUESTING_SESSION_ID);
	}

	private class RequestSessionTask extends AsyncTask<String, Void, WorkResult>
	{
		@Override
		protected WorkResult doInBackground(String... codes)
		{
			String	id = codes[0];
			String sessionId = null;
			WorkResult workResult = new WorkResult();
			try
			{
				sessionId = SupportService.getSessionId(id);
				workResult.value = sessionId;
			}
			catch (AppException e)
			{
				workResult.error = e.getMessage();
			}
			return workResult;
		}

		@Override
		protected void onPostExecute(WorkResult workResult)
		{
			super.onPostExecute(workResult);
			result = workResult;
			if (listener != null)
			{
				if (TextUtils.isEmpty(result.error))
				{
					setState(STATE_SESSION_ID_RECEIVED);
				}
				else
				{
					setState(STATE_ERROR);
					ViewHelper.showLongMessage(workResult.error);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retaining keeps this instance across configuration changes, so tasks finish into the
		// same fragment.
		setRetainInstance(true);
	}
}
