/*
 * Runs an asynchronous log-in through MonetaService and keeps its outcome for a
 * MonetaConfigFragment listener. initService must be called before logIn, or logIn throws
 * AppException. logIn publishes state 1 and starts the call. The service later calls Completed,
 * which stores either the error text or the LogInWs response. It then publishes 3 for failure or 4
 * for success. The fragment is retained, so state and results outlive activity recreation.
 */
package app.settings;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import error.AppException;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.webservice.valu.IServiceEvents;
import eu.ralsaren.webservice.moneta.LogInWs;
import eu.ralsaren.webservice.moneta.MonetaService;
import eu.ralsaren.webservice.moneta.OperationResult;

import java.security.KeyStore;

public class LogInFragment extends Fragment implements IServiceEvents {

    private int state;
    private String errorMessage;
    private LogInWs logInWs;

    private MonetaService service;
    private MonetaConfigFragment listener;

    /**
     * The field is updated before the listener runs, so getState inside onWorkerStateChanged
     * already returns the new value.
     */
    private void notifyState(int state) {
        this.state = state;

        if (listener!=null)
            listener.onWorkerStateChanged(state);
    }

    @Override
    public void Completed(OperationResult result) {
        // A null Result with no exception still counts as failure and falls back to the generic
        // undefined-error string.
        if (result.Exception != null || result.Result == null) {

            if (result.Exception != null)
                errorMessage = result.Exception.getMessage();
            else
                errorMessage = getString(R.string.undefined_error);

            // errorMessage is assigned before state 3 is published, so the listener can read
            // getErrorMessage right away.
            notifyState(3);

            return;
        }

        logInWs = (LogInWs) result.Result;

        // A call that succeeds can still carry a service-level error. A nonzero ErrorCode is a
        // failure, yet logInWs stays set to that response.
        if (logInWs.ErrorCode != 0){
            errorMessage = logInWs.ErrorDescription;
            notifyState(3);
            return;
        }

        notifyState(4);
    }

    @Override
    public void Starting() {

    }

    public void initService(KeyStore keyStore, String serverAddress) {
        service = new MonetaService(keyStore, serverAddress, this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        state = 0;
    }

    @Override
    public void onDestroy() {
        // Detaching the service listener keeps a late Completed from reaching a destroyed
        // fragment.
        if (service != null)
            service.setListener(null);

        super.onDestroy();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public LogInWs getLogInWs() {
        return logInWs;
    }

    public int getState() {
        return state;
    }

    public void logIn(String User) throws AppException {

        if (service == null)
            throw new AppException(R.string.error_service_not_initialized);

        notifyState(1);

        service.LogInAsync(User);

    }

    public void setListener(MonetaConfigFragment listener) {
        this.listener = listener;
    }
}
