/*
 * Retained fragment that runs one terminal registration through ValuService and tracks its
 * progress as an integer status. initService must be called first; registerTerminal then sets
 * status 1 and starts the asynchronous request. The service later calls Completed, which stores
 * the response or an error message and moves to 3 or 4. Each change is pushed to the optional
 * status listener and can also be polled with getStatus.
 */
package app.config;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import error.AppException;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.webservice.valu.IServiceEvents;
import eu.ralsaren.webservice.moneta.OperationResult;
import eu.ralsaren.webservice.valu.RegistrationTerminalRequest;
import eu.ralsaren.webservice.valu.RegistrationTerminalResponse;
import eu.ralsaren.webservice.valu.ValuService;
import eu.ralsaren.webservice.valu.wsMessageContext;

import java.security.KeyStore;
import java.util.Date;

/**
 *
 * fragment which comunicates with ValuService
 *
 */
public class RegistrationFragment2 extends Fragment implements IServiceEvents {

    private int status;

    private String errorMessage;
    private ValuService service;
    private RegistrationTerminalResponse registrationResponse;
    /**
     * May be null; then callers must poll getStatus instead.
     */
    private ConfigValuFragment statusListener;


    private void updateStatus(int status) {
        this.status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(status);
        }
    }

    @Override
    public void Completed(OperationResult result) {
        // A thrown exception and an empty result both count as failure; the exception's message is
        // preferred over the generic text.
        if (result.Exception != null || result.Result == null) {
            updateStatus(3);
            if (result.Exception != null) {
                errorMessage = result.Exception.getMessage();
            } else {
                errorMessage = getString(R.string.error_ts_wallet_no_server_data);
            }
            return;
        }
        // Stored before the result code is checked, so getRegistrationResponse also returns a
        // rejected response.
        registrationResponse = (RegistrationTerminalResponse) result.Result;
        if (registrationResponse.iResultCode != 0) {
            // errorMessage is only written on failure, so it is meaningful only while status is 3.
            errorMessage = registrationResponse.sResultDescription;
            updateStatus(3);
            return;
        }
        updateStatus(4);
    }

    @Override
    public void Starting() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the service, status and pending callback across activity
        // recreation.
        setRetainInstance(true);
        status = 0;
    }

    @Override
    public void onDestroy() {
        if (service != null) {
            // Leaves the service without this fragment as its listener once the fragment goes
            // away.
            service.setListener(null);
        }
        super.onDestroy();
    }

    public void initService(KeyStore keyStore, String password) {
        service = new ValuService(keyStore, password, this);
    }


    public String getErrorMessage() {
        return errorMessage;
    }

    public RegistrationTerminalResponse getRegistrationResponse() {
        return registrationResponse;
    }


    /**
     * @return 0: idle, 1: getting response, 3: error, 4: registered
     */
    public int getStatus() {
        return status;
    }

    public void registerTerminal(String sSerialNumber) throws AppException {

        if (service == null) {
            throw new AppException(R.string.error_ts_wallet_service_not_created);
        }

        updateStatus(1);
        wsMessageContext wsContext = new wsMessageContext();
        // The request id is the current time in milliseconds.
        wsContext.lRequestId = new Date().getTime();
        RegistrationTerminalRequest request = new RegistrationTerminalRequest();

        request.sSerialNumber = sSerialNumber;

        service.RegistrationTerminalAsync(wsContext, request);
    }

    public void setStatusListener(ConfigValuFragment configValuFragment) {
        this.statusListener = configValuFragment;
    }

}
