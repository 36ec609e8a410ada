/*
 * Headless retained fragment that runs the Moneta login web call and keeps its outcome.
 * createService must be called before logIn, which otherwise throws. logIn marks the status as
 * working and starts the async call, and Completed stores the result or an error text and sets the
 * final status. Each status change is forwarded to the attached ConfigMonetaFragment, and
 * getStatus lets a newly attached one catch up.
 */
package eu.ralsaren.pantheonra.view.config;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.webservice.moneta.IServiceEvents;
import eu.ralsaren.webservice.moneta.LogInWs;
import eu.ralsaren.webservice.moneta.MonetaService;
import eu.ralsaren.webservice.moneta.OperationResult;

import java.security.KeyStore;

/**
 * Call the WS in background and returns the results.
 */
public class MonetaWorkerFragment extends Fragment implements IServiceEvents {

    private LogInWs logInWs;
    private String error;
    private int status;
    private ConfigMonetaFragment mListener;
    private MonetaService service;

    public static final int STATUS_WAITING = 0;
    public static final int STATUS_WORKING = 1;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_SUCCESS = 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so that the running call and its result survive activity recreation.
        setRetainInstance(true);
        status = STATUS_WAITING;
    }

    @Override
    public void onDestroy() {
        // Detaches from the service so its callbacks no longer reach this fragment.
        if (service != null)
            service.setListener(null);

        super.onDestroy();
    }

    public ConfigMonetaFragment getListener() {
        return mListener;
    }

    public void setListener(ConfigMonetaFragment mListener) {
        this.mListener = mListener;
    }

    public int getStatus() {
        return status;
    }

    public LogInWs getResult() {
        return logInWs;
    }

    public String getError() {
        return error;
    }

    /**
     * The status is stored even when no listener is attached, so it can still be read later
     * through getStatus.
     */
    private void setStatus(int status) {
        this.status = status;
        if (mListener != null)
            mListener.statusChanged(status);
    }

    public void logIn(String pin) throws PantheonError {
        if (service == null)
            throw new PantheonError(R.string.error_moneta_service_not_created);
        setStatus(STATUS_WORKING);
        service.LogInAsync(pin);
    }

    public void createService(KeyStore keyStore, String password) {
        service = new MonetaService(keyStore, password, this);
    }

    @Override
    public void Starting() {

    }

    @Override
    public void Completed(OperationResult result) {
        // A thrown exception or a missing result is an error. A result whose ErrorCode is not 0 is
        // also an error, reported with its own description.
        if (result.Exception != null || result.Result == null) {
            if (result.Exception != null)
                error = result.Exception.getMessage();
            else
                error = getString(R.string.error_moneta_no_server_data);
            setStatus(STATUS_ERROR);
        } else {
            logInWs=(LogInWs)result.Result;
            if (this.logInWs.ErrorCode!=0){
                error=this.logInWs.ErrorDescription;
                setStatus(MonetaWorkerFragment.STATUS_ERROR);
            } else    setStatus(STATUS_SUCCESS);

        }
    }
}
