/*
 * Requests a password reset for the username shown on screen and returns the address the reset was
 * sent to. The click handler looks the user up locally and takes the user's email, or the company
 * email when the user's is not valid. It stores that address in the email field and starts
 * ResetPasswordTask. The task shows a progress dialog, calls the cloud service off the main
 * thread, then sets the activity result and finishes. The email field is how the chosen address
 * reaches onPostExecute.
 */
package eu.ralsaren.pantheonra.view.startup;

import app.config.AppSettings;
import error.AppException;
import app.model.UserEntity;
import app.ui2.BaseActivity;
import app.util.ViewHelper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.CloudService;
import eu.ralsaren.pantheonra.monitor.Log;

public class ForgotPasswordActivity extends BaseActivity {
	/**
	 * Written by the click handler before the task starts, and read in onPostExecute to fill the
	 * "resultEmail" extra.
	 */
	private String email;
	private Button resetButton;
	/**
	 * Created on the main thread, so the delayed re-enable also runs there.
	 */
	private Handler handler = new Handler();
	private ProgressDialog progressDialog;

	private class ResetPasswordTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				CloudService.requestPasswordReset(params[0], params[1]);
				return null;
			} catch (AppException ex) {
				Log.errorWithThrowable("ForgotPasswordActivity", "error reseting password", ex);
				return ex.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
            dismissProgress();
			if (result == null) {
				Intent intent = new Intent();
				intent.putExtra("resultEmail", email);
				setResult(Activity.RESULT_OK, intent);
			} else {
                ViewHelper.showLongMessage(result);
				// Failure result code -2, distinct from RESULT_OK; the activity finishes in both
				// cases.
				setResult(-2);
				resetButton.setEnabled(true);
			}
			finish();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            showProgress();
		}
	};

	public void resetPassword(String username, String email) {
		ResetPasswordTask task = new ResetPasswordTask();
		task.execute(username, email);
	}

    /**
     * Blocks repeat taps for 40000 ms (40 seconds); the failure paths in the click handler enable
     * the button again earlier.
     */
    private void disableButtonTemporarily() {
        resetButton.setEnabled(false);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                resetButton.setEnabled(true);
            }

        }, 40000);
    }

    public static boolean isValidEmail(CharSequence target) {
        // Null and empty input are both rejected before the pattern check runs.
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_forgot_password);
        Log.debug("ForgotPasswordActivity", "starting forgot Password Activity");

        String username = getIntent().getStringExtra("userName");
        if (username != null) {
            // The username is put into title_text, which the click handler later reads back to
            // find the user.
            ViewHelper.setTextInActivity(this, R.id.title_text, username);
        }

        resetButton = (Button) findViewById(R.id.reset_password_button);
        resetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignores a tap that arrives while the button is still disabled.
                if (!resetButton.isEnabled()) {
                    return;
                }
                disableButtonTemporarily();

                String _username = ((TextView) findViewById(R.id.title_text)).getText().toString();
                UserEntity user = UserEntity.findByUsername(_username);

                if (user != null) {
                    // Falls back to the company email only when the user's own address fails
                    // validation. If neither address is valid, a toast is shown and the button is
                    // enabled again.
                    if (!isValidEmail(user.email)) {
                        String email = AppSettings.getCompanyEmail();
                        if (isValidEmail(email)) {
                            ForgotPasswordActivity.this.email = email;
                            resetPassword(_username, ForgotPasswordActivity.this.email);
                        } else {
                            ViewHelper.showShortToastById(R.string.no_email_available_text);
                            resetButton.setEnabled(true);
                        }
                    } else {
                        ForgotPasswordActivity.this.email = user.email;
                        resetPassword(_username, ForgotPasswordActivity.this.email);
                    }
                } else {
                    ViewHelper.showShortToastById(R.string.username_doesnt_exist_text);
                    resetButton.setEnabled(true);
                }
            }
        });
    }

	private void showProgress() {
		// The dialog is built once and reused; it can't be cancelled by the user, so it stays up
		// until dismissProgress.
		if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.working));
            progressDialog.setCancelable(false);
		}
        progressDialog.show();
	}

	private void dismissProgress() {
		// The isShowing check avoids dismissing a dialog that was never shown or is already
		// closed.
		if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
		}
	}
}
