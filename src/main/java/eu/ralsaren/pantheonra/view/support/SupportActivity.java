/*
 * Drives a remote support session from a code the user types. After a confirmation dialog it asks
 * a retained SupportWorkerFragment for a support id, then for a session id, and hands that session
 * id to an external remote-control app. The worker reports progress through onStateChanged, which
 * swaps between the code, progress, processing and error layouts and starts the next request.
 * While the session id comes back empty, a Handler asks for it again every three seconds until
 * five minutes have passed since the support id arrived. The ids and start time are saved with
 * instance state, and onResume reattaches the listener and replays the worker's current state.
 */
package eu.ralsaren.pantheonra.view.support;


import eu.ralsaren.pantheonra.enums.LicenceTypeOld;
import eu.ralsaren.pantheonra.util.SystemUtil;
import app.util.ViewHelper;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Chronometer;

import app.dialog.ConfirmDialogFragment;
import app.dialog.FullDialogListener;

import eu.ralsaren.pantheonra.Settings;

import app.mode.SessionManager;

import app.ui2.BaseActivity;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

public class SupportActivity extends BaseActivity implements FullDialogListener, SupportWorkerFragment.StateListener
{
	private static final String TAG = "SupportActivity";

	private final static String STATE_SESSION_ID = "STATE_SESSION_ID";
	private final static String STATE_SUPPORT_ID = "STATE_SUPPORT_ID";
	private final static String STATE_START_TIME = "state_start_time";

	/**
	 * Shows the time since the support id arrived; its base is startTime, read from the same
	 * elapsedRealtime clock.
	 */
	private Chronometer timer;

	private SupportWorkerFragment supportWorker;
	private String sessionId = null;
	private String supportId = null;
	/**
	 * Zero means no support run is in progress. Otherwise it is the elapsedRealtime at which the
	 * support id arrived, used both as the timer base and as the start of the five-minute polling
	 * window.
	 */
	private long startTime = 0;
	/**
	 * Created with the activity on the main thread, so delayed polls run on the main thread; its
	 * callbacks are cleared by stopSupport and onPause.
	 */
	private Handler handler = new Handler();

	private View.OnClickListener stopClickListener = new View.OnClickListener()
	{
		@Override public void onClick(View v)
		{
			stopSupport();
		}
	};

	private View.OnClickListener connectClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Three outcomes: an empty code only shows a message, a missing remote-control app
			// opens the install dialog, and otherwise the licence dialog opens. onConfirm tells
			// the two dialogs apart by these tags.
			if (TextUtils.isEmpty(ViewHelper.readTextInActivity(SupportActivity.this, R.id.code_edit)))
			{
				ViewHelper.showShortMessage(getString(R.string.unable_to_start_code_empty));
				return;
			}
			else if (!SystemUtil.appInstalledOrNot("com.islonline.isllight.mobile.android"))
			{
				ConfirmDialogFragment dlg = ConfirmDialogFragment.newInstance(
						getString(R.string.islonline_not_installed),
						getString(R.string.probably_not_installed));
				dlg.show(getFragmentManager(), "tag_install_app");
			}
			else
			{
				ConfirmDialogFragment dlg = ConfirmDialogFragment.newInstance(
						getString(R.string.agree_and_continue),
						getString(R.string.islonline_license_agreement));
				dlg.show(getFragmentManager(), "tag_license_agree");
			}
		}
	};

	/**
	 * Looks up the worker by tag so a recreated activity reuses the retained instance and its
	 * running tasks; with create false it may return null.
	 */
	private SupportWorkerFragment obtainSupportWorker(boolean create)
	{
		SupportWorkerFragment worker = (SupportWorkerFragment)getFragmentManager().findFragmentByTag("tag_support_worker");
		if (worker == null && create)
		{
			worker = new SupportWorkerFragment();
			getFragmentManager().beginTransaction().add(worker, "tag_support_worker").commit();
		}
		return worker;
	}

	/**
	 * Returns false only when the licence type is not STANDARD. A user with no externalUserId is
	 * sent to registration instead of this screen, because support needs a linked usersite account
	 * first.
	 */
	public static boolean launch(Context context)
	{
		if(Settings.getLicenseType() != LicenceTypeOld.STANDARD)
		{
			ViewHelper.showShortToastById(R.string.usersite_configuration_no_config);
			return false;
		}

		// proveri da li je vec prijavljen na usersite
		if (SessionManager.getCurrentUser().externalUserId == null)
		{
			SupportRegisterActivity.launch(context);
		}
		else
		{
			Intent intent = new Intent(context.getApplicationContext(), SupportActivity.class);
			context.startActivity(intent);
		}

		return true;
	}

	/**
	 * Clears the ids, the start time and any pending polls, then resets the worker. With a
	 * listener attached, reset moves the worker to STATE_IDLE and re-enters onStateChanged, which
	 * shows the code layout.
	 */
	private void stopSupport()
	{
		supportId = null;
		sessionId = null;
		startTime = 0;
		handler.removeCallbacksAndMessages(null);
		supportWorker.reset();
		timer.stop();
	}

	private void startSupportRequest()
	{
		supportWorker.requestSupportId(ViewHelper.readTextInActivity(this, R.id.code_edit));
	}

	private void launchRemoteClient(String sessionId)
	{
		try
		{
			// Targets the remote-control package directly and passes the session id in the cmdline
			// extra. If that package has no matching activity, the catch opens its store page
			// instead.
			Intent viewIntent = new Intent("android.intent.action.VIEW");
			viewIntent.setPackage("com.islonline.isllight.mobile.android");
			viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Bundle bundle = new Bundle();
			bundle.putString("connect", "connect.example");
			bundle.putString("httpt_port", "7615,443,80");
			bundle.putString("cmdline", "--connect " + sessionId);
			viewIntent.putExtras(bundle);
			Log.debug(TAG, "calling intent: " + viewIntent.toUri(Intent.URI_INTENT_SCHEME));
			startActivity(viewIntent);
		}
		catch (ActivityNotFoundException ex)
		{
			try
			{
				// Tries the store app's market URI first and falls back to the web store page when
				// no activity handles it.
				startActivity(new Intent("android.intent.action.VIEW",
						Uri.parse("market://details?id=com.islonline.isllight.mobile.android")));
			}
			catch (ActivityNotFoundException ex2)
			{
				startActivity(new Intent("android.intent.action.VIEW",
						Uri.parse("http://play.google.com/store/apps/details?id=com.islonline.isllight.mobile.android")));
			}
			ViewHelper.showShortMessage(getString(R.string.islonline_is_not_installed));
		}
		// Runs both on success and on fallback, so the screen closes once control passes to the
		// other app.
		finish();
	}

	@Override
	public void onConfirm(DialogFragment frag)
	{
		// Install dialog confirmed: open the store listing, market URI first and web page second.
		if ("tag_install_app".equals(frag.getTag()))
		{
			try
			{
				startActivity(new Intent("android.intent.action.VIEW",
						Uri.parse("market://details?id=com.islonline.isllight.mobile.android")));
			}
			catch (ActivityNotFoundException ex)
			{
				startActivity(new Intent("android.intent.action.VIEW",
						Uri.parse("http://play.google.com/store/apps/details?id=com.islonline.isllight.mobile.android")));
			}
		}
		else if ("tag_license_agree".equals(frag.getTag()))
		{
			// The support id is requested only after the licence is accepted.
			startSupportRequest();
		}
	}

	/**
	 * Declining either dialog leaves the screen unchanged.
	 */
	@Override
	public void onOtherChosen(DialogFragment frag)
	{
	}

	@Override
	public void onCancelled(DialogFragment frag)
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_support);
		supportWorker = obtainSupportWorker(true);
		findViewById(R.id.connect_button).setOnClickListener(connectClickListener);
		findViewById(R.id.cancel_button).setOnClickListener(stopClickListener);

		// Restores the run so onResume can restart the timer from the original start time; the
		// worker keeps its own state because the fragment is retained.
		if (savedInstanceState != null)
		{
			sessionId = savedInstanceState.getString(STATE_SESSION_ID, null);
			supportId = savedInstanceState.getString(STATE_SUPPORT_ID, null);
			startTime = savedInstanceState.getLong(STATE_START_TIME, 0);
		}
		timer = (Chronometer)findViewById(R.id.timer);
	}

	@Override protected void onPause()
	{
		super.onPause();
		// Detaches so the worker stops calling into a paused activity. Pending poll callbacks are
		// dropped here; onResume replays the state, which posts the poll again.
		supportWorker.setListener(null);
		handler.removeCallbacksAndMessages(null);

		if (isFinishing())
		{
			handler.removeCallbacksAndMessages(null);
			timer.stop();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		supportWorker.setListener(this);
		// Replays the current state so the layout matches work that progressed while paused. In
		// STATE_SESSION_ID_RECEIVED this posts the poll again, replacing the one onPause removed.
		onStateChanged(supportWorker.getState());
		// Restarting with the saved base makes the timer show the time since the support id
		// arrived, not the time since resume.
		if (startTime > 0)
		{
			timer.setBase(startTime);
			timer.start();
		}
	}

	@Override protected void onSaveInstanceState(Bundle outState)
	{
		// startTime is an elapsedRealtime value, so a restored timer keeps counting from the
		// original start.
		outState.putString(STATE_SESSION_ID, sessionId);
		outState.putString(STATE_SUPPORT_ID, supportId);
		outState.putLong(STATE_START_TIME, startTime);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStateChanged(int state)
	{
		// Each case sets all four layouts so no view from the previous state stays visible.
		switch (state)
		{
			case SupportWorkerFragment.STATE_IDLE:
				ViewHelper.setVisibilityInActivity(this, R.id.progress_layout, View.GONE);
				ViewHelper.setVisibilityInActivity(this, R.id.code_layout, View.VISIBLE);
				ViewHelper.setVisibilityInActivity(this, R.id.processing_layout, View.GONE);
				ViewHelper.setVisibilityInActivity(this, R.id.error_layout, View.GONE);
				break;

			case SupportWorkerFragment.STATE_REQUESTING_SUPPORT_ID:
				ViewHelper.setVisibilityInActivity(this, R.id.progress_layout, View.VISIBLE);
				ViewHelper.setVisibilityInActivity(this, R.id.code_layout, View.GONE);
				ViewHelper.setVisibilityInActivity(this, R.id.processing_layout, View.GONE);
				ViewHelper.setVisibilityInActivity(this, R.id.error_layout, View.GONE);
				break;

			case SupportWorkerFragment.STATE_SUPPORT_ID_RECEIVED:
				ViewHelper.setVisibilityInActivity(this, R.id.progress_layout, View.GONE);
				ViewHelper.setVisibilityInActivity(this, R.id.code_layout, View.GONE);
				ViewHelper.setVisibilityInActivity(this, R.id.processing_layout, View.VISIBLE);
				ViewHelper.setVisibilityInActivity(this, R.id.error_layout, View.GONE);

				// A non-empty support id starts the timer and the session request. An empty one
				// shows an error and goes back to the idle code screen through stopSupport.
				supportId = supportWorker.getResult().value;
				if (!TextUtils.isEmpty(supportId))
				{
					startTime = SystemClock.elapsedRealtime();
					timer.setBase(startTime);
					timer.start();
					supportWorker.requestSession(supportId);
				}
				else
				{
					ViewHelper.showShortMessage(getString(R.string.error_invalid_support_id));
					stopSupport();
				}
				break;

			case SupportWorkerFragment.STATE_REQUESTING_SESSION_ID:
				ViewHelper.setVisibilityInActivity(this, R.id.progress_layout, View.GONE);
				ViewHelper.setVisibilityInActivity(this, R.id.code_layout, View.GONE);
				ViewHelper.setVisibilityInActivity(this, R.id.processing_layout, View.VISIBLE);
				ViewHelper.setVisibilityInActivity(this, R.id.error_layout, View.GONE);
				break;

			case SupportWorkerFragment.STATE_SESSION_ID_RECEIVED:
				ViewHelper.setVisibilityInActivity(this, R.id.progress_layout, View.GONE);
				ViewHelper.setVisibilityInActivity(this, R.id.code_layout, View.GONE);
				ViewHelper.setVisibilityInActivity(this, R.id.processing_layout, View.VISIBLE);
				ViewHelper.setVisibilityInActivity(this, R.id.error_layout, View.GONE);

				sessionId = supportWorker.getResult().value;

				// A non-empty session id launches the client. Otherwise, with startTime at 120000
				// ms and the clock at 250000, the gap of 130000 is under 300000, so another
				// requestSession is posted three seconds later; each attempt returns here through
				// STATE_SESSION_ID_RECEIVED. Once the gap reaches 300000 or more, the error state
				// is entered.
				if (!TextUtils.isEmpty(sessionId))
				{
					launchRemoteClient(sessionId);
				}
				// keep polling for the session id for up to five minutes
				else if (SystemClock.elapsedRealtime() - startTime < 300000)
				{
					handler.postDelayed(new Runnable()
					{
						@Override public void run()
						{
							supportWorker.requestSession(supportId);
						}
					}, 3000);
				}
				else
				{
					this.onStateChanged(SupportWorkerFragment.STATE_ERROR);
				}
				break;

			// Shows the same layout as STATE_IDLE.
			case 5:
				ViewHelper.setVisibilityInActivity(this, R.id.progress_layout, View.GONE);
				ViewHelper.setVisibilityInActivity(this, R.id.code_layout, View.VISIBLE);
				ViewHelper.setVisibilityInActivity(this, R.id.processing_layout, View.GONE);
				ViewHelper.setVisibilityInActivity(this, R.id.error_layout, View.GONE);
				break;

			case SupportWorkerFragment.STATE_ERROR:
				// Uses the worker's error text when there is one. A timed-out poll has a result
				// with no error, so it shows the generic message instead.
				if (supportWorker.getResult() != null && supportWorker.getResult().error != null)
				{
					ViewHelper.setTextInActivity(this, R.id.error_text, supportWorker.getResult().error);
				}
				else
				{
					ViewHelper.setTextInActivity(this, R.id.error_text, getString(R.string.processing_id_invalid));
				}
				// The error text is read before this call because reset clears the result.
				// stopSupport also re-enters onStateChanged with STATE_IDLE and shows the code
				// layout, so the lines after it replace that with the error layout.
				stopSupport();
				ViewHelper.setVisibilityInActivity(this, R.id.progress_layout, View.GONE);
				ViewHelper.setVisibilityInActivity(this, R.id.code_layout, View.GONE);
				ViewHelper.setVisibilityInActivity(this, R.id.processing_layout, View.GONE);
				ViewHelper.setVisibilityInActivity(this, R.id.error_layout, View.VISIBLE);
				break;
		}
	}
}
