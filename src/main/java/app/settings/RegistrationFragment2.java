/*
 * Sends a terminal registration request through ValuService and keeps the outcome for a
 * ValuConfigFragment listener. initService must be called before registerTerminal, or
 * registerTerminal throws AppException. registerTerminal publishes state 1 and starts the call
 * with a header carrying a millisecond request id. When Completed runs, it records the error text
 * or the RegistrationTerminalResponse and publishes 3 for failure or 4 for success. The fragment
 * is retained, so state and response survive activity recreation while a request is in flight.
 */
package app.settings;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import error.AppException;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.webservice.valu.IServiceEvents;
import eu.ralsaren.webservice.valu.OperationResult;
import eu.ralsaren.webservice.valu.RegistrationTerminalRequest;
import eu.ralsaren.webservice.valu.RegistrationTerminalResponse;
import eu.ralsaren.webservice.valu.ValuService;
import eu.ralsaren.webservice.valu.wsMessageContext;

import java.security.KeyStore;
import java.util.Date;

public class RegistrationFragment2 extends Fragment implements IServiceEvents {

    private int state;
    private String errorMessage;
    private RegistrationTerminalResponse response;

    private ValuService service;
    private ValuConfigFragment listener;

    /**
     * Stores the state before calling onWalletStateChanged, so getState inside the callback
     * already returns it.
     */
    private void notifyState(int state) {
        this.state = state;

        if (listener!=null)
            listener.onWalletStateChanged(state);
    }

    @Override
    public void Completed(OperationResult result) {
        // A null Result with no exception is a failure and gets the generic undefined-error
        // string.
        if (result.Exception != null || result.Result == null) {

            notifyState(3);

            if (result.Exception != null)
                errorMessage = result.Exception.getMessage();
            else
                errorMessage = getString(R.string.valu_undefined_error);

            return;
        }

        response = (RegistrationTerminalResponse) result.Result;

        // The call can succeed at transport level and still be refused by the service. A nonzero
        // iResultCode is a failure, yet response stays set so its details remain readable.
        if (response.iResultCode != 0){
            errorMessage = response.sResultDescription;
            notifyState(3);
            return;
        }

        notifyState(4);
    }

    @Override
    public void Starting() {

    }

    public void initService(KeyStore keyStore, String serverAddress) {
        service = new ValuService(keyStore, serverAddress, this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        state = 0;
    }

    @Override
    public void onDestroy() {
        // Detaching the listener keeps a late Completed from touching a destroyed fragment.
        if (service != null)
            service.setListener(null);

        super.onDestroy();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public RegistrationTerminalResponse getResponse() {
        return response;
    }

    public int getState() {
        return state;
    }

    public void registerTerminal(String sSerialNumber) throws AppException {

        if (service == null)
            throw new AppException(R.string.valu_error_service_not_initialized);

        notifyState(1);

        wsMessageContext headerIn = new wsMessageContext();
        // The request id is the wall-clock time in milliseconds since the epoch at the moment of
        // the call.
        headerIn.lRequestId = new Date().getTime();

        RegistrationTerminalRequest request = new RegistrationTerminalRequest();
        request.sSerialNumber = sSerialNumber;

        service.RegistrationTerminalAsync(headerIn, request);

    }

    public void setListener(ValuConfigFragment listener) {
        this.listener = listener;
    }
}
