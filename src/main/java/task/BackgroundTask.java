package task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * AsyncTask bound to the Activity that started it, optionally under a key (for example
 * "cert_async" or "productLoading"). While a keyed task runs it is registered under its key, so
 * start() does not run a second task with the same key and isRunning(key) tells the screen that
 * the work is still going on. A progress dialog on the activity is shown with
 * showProgressDialog(message) and closed when the task ends or is cancelled.
 *
 * Two ways to use it:
 * - override doInBackground / onPreExecute / onPostExecute and call execute(...), or
 * - override queryItems (or runInBackground) / onTaskStart / showResults (or onResult) and
 *   call start(...).
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private static final Map<String, BackgroundTask<?, ?, ?>> RUNNING = new HashMap<>();

    private final Activity activity;
    private final String key;
    private ProgressDialog progressDialog;

    public BackgroundTask(Activity activity) {
        this(activity, null);
    }

    public BackgroundTask(Context context) {
        this(context instanceof Activity ? (Activity) context : null, null);
    }

    public BackgroundTask(Activity activity, String key) {
        this.activity = activity;
        this.key = key;
    }

    /**
     * True while a task started under this key has not finished.
     */
    public static boolean isRunning(String key) {
        synchronized (RUNNING) {
            return key != null && RUNNING.containsKey(key);
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public String getKey() {
        return key;
    }

    /**
     * Runs the task with the given parameters unless a task under the same key is still running.
     * Returns false when it was not started.
     */
    @SafeVarargs
    public final boolean start(Params... params) {
        if (isRunning(key)) {
            return false;
        }
        execute(params);
        return true;
    }

    /**
     * Like start(), on the given executor (for example AsyncTask.THREAD_POOL_EXECUTOR).
     */
    @SafeVarargs
    public final boolean executeOn(Executor executor, Params... params) {
        if (isRunning(key)) {
            return false;
        }
        executeOnExecutor(executor, params);
        return true;
    }

    @Override
    protected void onPreExecute() {
        if (key != null) {
            synchronized (RUNNING) {
                RUNNING.put(key, this);
            }
        }
        onTaskStart();
    }

    @Override
    protected Result doInBackground(Params... params) {
        return queryItems(params);
    }

    @Override
    protected void onPostExecute(Result result) {
        finishTask();
        showResults(result);
    }

    @Override
    protected void onCancelled() {
        finishTask();
    }

    /** Called on the UI thread before the background work starts (start() API). */
    protected void onTaskStart() {
    }

    /** The background work of the start() API; by default runInBackground. */
    protected Result queryItems(Params... params) {
        return runInBackground(params);
    }

    /** Background work for tasks that override neither doInBackground nor queryItems. */
    protected Result runInBackground(Params... params) {
        return null;
    }

    /** Called on the UI thread with the result (start() API); by default onResult. */
    protected void showResults(Result result) {
        onResult(result);
    }

    protected void onResult(Result result) {
    }

    /**
     * Shows (or updates) a non-cancelable progress dialog on the bound activity.
     */
    public void showProgressDialog(String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void setProgressDialogMessage(String message) {
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing() && activity != null && !activity.isFinishing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    private void finishTask() {
        dismissProgressDialog();
        if (key != null) {
            synchronized (RUNNING) {
                if (RUNNING.get(key) == this) {
                    RUNNING.remove(key);
                }
            }
        }
    }
}
