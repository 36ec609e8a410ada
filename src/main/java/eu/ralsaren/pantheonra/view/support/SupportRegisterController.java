/*
 * Links the current app user to a usersite account, either by creating a new account or by logging
 * in to an existing one. bindView fills the form from the session user on a fresh start and wires
 * the switch and the register button. submitRegistration validates the input, builds a
 * UsersiteUser and runs a create or link task on a new thread behind a progress overlay. Each task
 * saves the returned user id to the local user and posts its outcome as a sticky EventBus event.
 * The subscriber methods receive that event on the main thread once the controller is registered
 * on the bus.
 */
package eu.ralsaren.pantheonra.view.support;

import app.model.UserEntity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.mode.SessionManager;

import app.util.ViewHelper;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.CloudService;
import eu.ralsaren.pantheonra.cloud.types.UsersiteUser;
import eu.ralsaren.pantheonra.monitor.Log;

import org.greenrobot.eventbus.ThreadMode;

import error.AppException;

public class SupportRegisterController
{
	interface RegisterListener
	{
		void onRegistered();
	}

	private View view;
	private RegisterListener listener;

	/**
	 * The listener is told only about a successful save, through onRegistered.
	 */
	public SupportRegisterController(RegisterListener listener)
	{
		this.listener = listener;
	}

	public void bindView(View view, boolean freshStart)
	{
		this.view = view;

		// Filling the form only on a fresh start keeps what the user typed when the screen is
		// restored. The display name is split on single spaces: "A B C D" gives first name A,
		// middle name B and last name "C D"; two words fill the first and last names, and one word
		// fills only the first.
		if (freshStart)
		{
			UserEntity user = SessionManager.getCurrentUser();
			String[] parts;
			if (user.displayName != null)
			{
				parts = user.displayName.split(" ");
				if (parts.length > 0)
				{
					ViewHelper.setTextById(this.view, R.id.name_edit, parts[0]);
				}
				if (parts.length == 2)
				{
					ViewHelper.setTextById(this.view, R.id.last_name_edit, parts[1]);
				}
				else if (parts.length > 2)
				{
					ViewHelper.setTextById(this.view, R.id.middle_name_edit, parts[1]);
					String last_name = "";
					for (int i = 2; i < parts.length; i++)
					{

						if (!TextUtils.isEmpty(last_name))
						{
							last_name += " ";
						}
						last_name += parts[i];

					}
					ViewHelper.setTextById(this.view, R.id.last_name_edit, last_name);
				}
			}
			// The "admin" username is not copied into the form.
			if (!user.getUsername().equals("admin"))
			{
				ViewHelper.setTextById(this.view, R.id.username_edit, user.getUsername());
			}
		}

		Switch useExisting = (Switch)this.view.findViewById(R.id.use_existing_switch);
		useExisting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// With the switch on, only the login fields stay visible and the details are
				// hidden.
				ViewHelper.setVisibilityById(SupportRegisterController.this.view, R.id.details_container, isChecked ? View.GONE : View.VISIBLE);
			}
		});

		Button registerButton = (Button)this.view.findViewById(R.id.register_button);
		registerButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				submitRegistration();
			}
		});
	}

	/**
	 * The overlay is shown while a task runs and hidden by both subscriber methods; its click
	 * listener makes it absorb taps meant for the views beneath it.
	 */
	private void setProgressVisible(boolean visible)
	{
		ViewHelper.setVisibilityById(view, R.id.progress_layout, visible ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.progress_layout).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// empty just to capture the click
			}
		});
	}

	/**
	 * Failure event. Every construction in this class passes a null message, so the shown text
	 * comes from the error.
	 */
	public static class LinkResult
	{
		String message;
		Exception error;

		public LinkResult(String message, Exception error)
		{
			this.message = message;
			this.error = error;
		}
	}

	private boolean validateInput()
	{
		// Username and password are always required; name and email are required only when
		// creating a new account. The first check that fails shows its message and stops
		// validation.
		boolean	useExisting = ViewHelper.isCheckedInView(view, R.id.use_existing_switch);

		if (TextUtils.isEmpty(ViewHelper.readText(view, R.id.username_edit)))
		{
			ViewHelper.showShortMessage("Username is required");
			return false;
		}
		else if (TextUtils.isEmpty(ViewHelper.readText(view, R.id.password_edit)))
		{
			ViewHelper.showShortMessage("Password is required");
			return false;
		}

		if (!useExisting)
		{
			if (TextUtils.isEmpty(ViewHelper.readText(view, R.id.name_edit)))
			{
				ViewHelper.showShortMessage("Name is required");
				return false;
			}
			else if (TextUtils.isEmpty(ViewHelper.readText(view, R.id.email_edit)))
			{
				ViewHelper.showShortMessage("Email is required");
				return false;
			}
		}

		return true;
	}

	private void submitRegistration()
	{
		if (validateInput())
		{
			boolean	useExisting = ViewHelper.isCheckedInView(view, R.id.use_existing_switch);

			UserEntity user = SessionManager.getCurrentUser();
			UsersiteUser usersiteUser = new UsersiteUser();

			usersiteUser.user_uid = user.userUid;
			usersiteUser.user_name = ViewHelper.readText(view, R.id.username_edit);
			usersiteUser.password = ViewHelper.readText(view, R.id.password_edit);
			if (!useExisting)
			{
				usersiteUser.email = ViewHelper.readText(view, R.id.email_edit);

				// The entered email fills the local user's email only when that user has none.
				if (user.email == null && !TextUtils.isEmpty(usersiteUser.email))
				{
					user.email = usersiteUser.email;
					user.save();
				}

				usersiteUser.name = ViewHelper.readText(view, R.id.name_edit);
				usersiteUser.middle_name = ViewHelper.readText(view, R.id.middle_name_edit);
				usersiteUser.last_name = ViewHelper.readText(view, R.id.last_name_edit);
				usersiteUser.shown_name = usersiteUser.name;

				// Creating an account sends the name and email fields; linking sends only the uid,
				// username and password.
				new Thread(new CreateUserTask(usersiteUser)).start();
			}
			else
			{
				new Thread(new LinkUserTask(usersiteUser)).start();
			}
			setProgressVisible(true);
		}
	}

	private class CreateUserTask implements Runnable
	{
		private UsersiteUser user;

		public CreateUserTask(UsersiteUser user)
		{
			this.user = user;
		}

		@Override
		public void run()
		{
			try
			{
				UsersiteUser result = CloudService.usersiteRegister(user);
				// A result with a user_id is stored on the local user, reloaded by uid. This
				// externalUserId is what SupportActivity.launch checks to skip registration.
				if ((result != null) && (result.user_id != null))
				{
					UserEntity user = new UserEntity().get(this.user.user_uid);
					user.externalUserId = result.user_id;
					user.usersiteUsername = result.user_name;
					user.save();
				}
				// A result without a user_id is still posted, because the subscriber handles the
				// alternate-username case. A null result or an AppException becomes a LinkResult.
				// Posting sticky keeps the outcome until a subscriber registers, for example when
				// the activity resumes.
				if (result != null)
				{
					EventBus.getDefault().postSticky(result);
				}
				else
				{
					EventBus.getDefault().postSticky(new LinkResult(null, new AppException("ApiError")));
				}
			}
			catch (AppException e)
			{
				EventBus.getDefault().postSticky(new LinkResult(null, e));
			}
		}
	}

	private class LinkUserTask implements Runnable
	{
		private UsersiteUser user;

		public LinkUserTask(UsersiteUser user)
		{
			this.user = user;
		}

		@Override
		public void run()
		{
			try
			{
				UsersiteUser result = CloudService.usersiteLogin(user);
				// Same handling as CreateUserTask, but it logs in to an existing account instead
				// of creating one.
				if ((result != null) && (result.user_id != null))
				{
					UserEntity user = new UserEntity().get(this.user.user_uid);
					user.externalUserId = result.user_id;
					user.usersiteUsername = result.user_name;
					user.save();
				}
				if (result != null)
				{
					EventBus.getDefault().postSticky(result);
				}
				else
				{
					EventBus.getDefault().postSticky(new LinkResult(null, new AppException("ApiError")));
				}
			}
			catch (AppException e)
			{
				EventBus.getDefault().postSticky(new LinkResult(null, e));
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
	public void onEventMainThread(UsersiteUser usersiteUser)
	{
		// Removing the sticky event stops it from being delivered again the next time the
		// controller registers.
		EventBus.getDefault().removeStickyEvent(UsersiteUser.class);
		setProgressVisible(false);

		// An alternate name means the requested username is taken, so it is put in the field for
		// another try. A user_id means success and closes the screen through the listener.
		if (usersiteUser.alternate_user_name != null)
		{
			ViewHelper.setTextById(view, R.id.username_edit, usersiteUser.alternate_user_name);
			ViewHelper.showShortMessage("This username is not available, but simmilar username is available: " +
					usersiteUser.alternate_user_name);
		}
		else if (usersiteUser.user_id != null)
		{
			ViewHelper.showShortMessage("Usersite user successfully saved.");
			listener.onRegistered();
		}
		else
		{
			ViewHelper.showShortMessage("There was an unknown problem communicating with the server.");
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
	public void onEventMainThread(LinkResult linkResult)
	{
		// Removed for the same reason as the UsersiteUser event. The message shown is the optional
		// text followed by the error's localized message.
		EventBus.getDefault().removeStickyEvent(LinkResult.class);
		setProgressVisible(false);

		String message = "";
		if (linkResult.message != null)
		{
			message += linkResult.message;
		}
		if (linkResult.error != null)
		{
			Log.debugWithThrowable("SupportRegisterController", "Error linking user", linkResult.error);
			message += " " + linkResult.error.getLocalizedMessage();
		}

		ViewHelper.showShortMessage(message);
	}
}
