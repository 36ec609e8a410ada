package eu.ralsaren.pantheonra.view.support;

import app.config.AppSettings;

import eu.ralsaren.pantheonra.view.support.HelpFactory;

import app.ui2.BaseActivity;

import org.greenrobot.eventbus.EventBus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import eu.ralsaren.pantheonra.R;

public class SupportRegisterActivity extends BaseActivity implements SupportRegisterController.RegisterListener
{
	/**
	 * One controller per activity, so its listener is the screen that is shown. A result posted
	 * while the screen is recreated stays sticky on the bus and reaches the new controller.
	 */
	private SupportRegisterController controller;
	private HelpFactory resources = AppSettings.getFiscalService();

	public static boolean launch(Context context)
	{
		Intent intent = new Intent(context.getApplicationContext(), SupportRegisterActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
		return true;
	}

	@Override
	public void onRegistered()
	{
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usersite_register_activity);
		setHelpUrl(resources.getHelpUrl(getString(R.string.url_issue_create)));

		if (controller == null)
		{
			controller = new SupportRegisterController(this);
		}
		// freshStart is true only without saved state, so prefilled fields never overwrite text
		// the system restored.
		controller.bindView(findViewById(R.id.root_view), savedInstanceState == null);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The controller receives bus events only between onResume and onPause. Sticky results
		// posted while it was unregistered are delivered when it registers again.
		EventBus.getDefault().unregister(controller);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		EventBus.getDefault().register(controller);
	}
}
