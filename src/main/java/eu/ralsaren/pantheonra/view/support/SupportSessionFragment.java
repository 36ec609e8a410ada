/*
 * Runs remote-support requests from a retained fragment, so their background work and result
 * outlast the activity being recreated. checkStatus fetches a session id for a reason and moves to
 * BUSY_WAITING, then to READY or ERROR. requestSupport opens a ticket for a support id and moves
 * to BUSY_REQUESTING, then to STARTED or ERROR. Each transition is stored in state and pushed to
 * the optional StateListener, and reset clears the result and returns to IDLE.
 */
package eu.ralsaren.pantheonra.view.support;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import api.RemoteSupportClient;
import app.util.ViewUtils;
import error.AppException;

public class SupportSessionFragment extends Fragment {

    /**
     * Outcome of one request: error is set only when the call threw AppException, and sessionId
     * then stays null.
     */
    public static class SupportResult {

        public String sessionId;

        public String error;
    }

    public interface StateListener {

        void onStateChanged(int state);
    }

    private StateListener listener = null;

    /**
     * Holds one of the STATE_ constants, so a listener attached later can read the current state
     * through getState.
     */
    private int state = STATE_IDLE;

    private SupportResult result;

    private void notifyState(int state) {
        this.state = state;
        if (this.listener != null) {
            listener.onStateChanged(state);
        }
    }

    /**
     * The task starts before the state changes. When this is called on the main thread,
     * onPostExecute cannot run until this method returns, so BUSY_WAITING is reported first.
     */
    public void checkStatus(String reason) {
        new CreateRequestTask().execute(reason);
        notifyState(STATE_BUSY_WAITING);
    }

    public void requestSupport(String supportId) {
        new CheckStatusTask().execute(supportId);
        notifyState(STATE_BUSY_REQUESTING);
    }

    public void reset() {
        result = null;
        notifyState(STATE_IDLE);
    }

    public int getState() {
        return state;
    }

    public SupportResult getResult() {
        return result;
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so the running task's inner-class
        // reference still points at the fragment that holds result and state.
        setRetainInstance(true);
    }

    private class CheckStatusTask extends AsyncTask<String, Void, SupportResult> {

        @Override
        protected SupportResult doInBackground(String... params) {
            String supportId = params[0];
            SupportResult participant = new SupportResult();
            try {
                participant.sessionId = RemoteSupportClient.openSupportTicket(supportId);
            } catch (AppException e) {
                participant.error = e.getMessage();
            }
            return participant;
        }

        @Override
        protected void onPostExecute(SupportResult participant) {
            super.onPostExecute(participant);
            // The result is stored even when no listener is attached, but the state only advances
            // while one is. A listener added later therefore sees the busy state and can read
            // getResult; a null or empty error counts as success.
            result = participant;
            if (listener != null) {
                if (TextUtils.isEmpty(participant.error)) {
                    notifyState(STATE_STARTED);
                } else {
                    notifyState(STATE_ERROR);
                    ViewUtils.showLongToastText(participant.error);
                }
            }
        }
    }

    private class CreateRequestTask extends AsyncTask<String, Void, SupportResult> {

        @Override
        protected SupportResult doInBackground(String... params) {
            String reason = params[0];
            SupportResult participant = new SupportResult();
            try {
                participant.sessionId = RemoteSupportClient.getSupportSessionId(reason);
            } catch (AppException e) {
                participant.error = e.getMessage();
            }
            return participant;
        }

        @Override
        protected void onPostExecute(SupportResult participant) {
            super.onPostExecute(participant);
            // Follows the same rules as CheckStatusTask, except that success leads to READY
            // instead of STARTED.
            result = participant;
            if (listener != null) {
                if (TextUtils.isEmpty(participant.error)) {
                    notifyState(STATE_READY);
                } else {
                    notifyState(STATE_ERROR);
                    ViewUtils.showLongToastText(participant.error);
                }
            }
        }
    }

    /**
     * State values reported to StateListener and returned by getState.
     */
    public static final int STATE_IDLE = 0;

    public static final int STATE_BUSY_WAITING = 1;

    public static final int STATE_READY = 2;

    public static final int STATE_BUSY_REQUESTING = 3;

    public static final int STATE_STARTED = 4;

    public static final int STATE_PENDING = 5;

    public static final int STATE_ERROR = 6;
}
