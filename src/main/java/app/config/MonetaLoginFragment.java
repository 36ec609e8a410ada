/*
 * Headless fragment that runs an asynchronous login through MonetaService and keeps its outcome.
 * initService must be called before logIn; logIn sets state 1 and starts the call. The Completed
 * callback then stores either the LogInWs result or an error message and moves to state 4 or 3.
 * Each state change is forwarded to the ConfigMonetaFragment listener, if one is set.
 */
package app.config;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import error.AppException;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.webservice.moneta.IServiceEvents;
import eu.ralsaren.webservice.moneta.LogInWs;
import eu.ralsaren.webservice.moneta.MonetaService;
import eu.ralsaren.webservice.moneta.OperationResult;

import java.security.KeyStore;

public class MonetaLoginFragment extends Fragment implements IServiceEvents {

  private LogInWs logInResult;
  private String errorMessage;
  private int state;
  private MonetaService monetaService;
  private ConfigMonetaFragment stateListener;

  /**
   * The state is stored even when no listener is attached, so a listener can read getState later.
   */
  private void setState(int state) {
    this.state = state;
    if(stateListener != null) {
      stateListener.onStep(state);
    }
  }

  @Override
  public void Completed(OperationResult result) {
    // Success needs no exception, a non-null result and ErrorCode 0. A server error code becomes
    // state 3 with the server's own description.
    if (result.Exception == null && result.Result != null) {
      logInResult = (LogInWs) result.Result;
      if (logInResult.ErrorCode != 0) {
        errorMessage = logInResult.ErrorDescription;
          setState(3);
          return;
      }
      setState(4);
    } else {
      if (result.Exception != null) {
        errorMessage = result.Exception.getMessage();
      } else {
        errorMessage = getString(R.string.error_moneta_no_server_data);
      }
      setState(3);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retaining the instance keeps the service, the state and the result across configuration
    // changes while a call is in flight.
    setRetainInstance(true);
    state = 0;
  }

  @Override
  public void onDestroy() {
    if(monetaService != null){
      // Detaching stops the service from calling back into a destroyed fragment.
      monetaService.setListener(null);
    }
    super.onDestroy();
  }

  @Override
  public void Starting() {

  }

  public void initService(KeyStore keyStore, String pass){
    monetaService = new MonetaService(keyStore, pass, this);
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public LogInWs getLogInResult() {
    return logInResult;
  }

  public int getState() {
    return state;
  }

  public void logIn(String sessionPassword) throws AppException {
    // Without initService there is no service to call, so this throws instead of changing state.
    if (monetaService != null) {
      setState(1);
      monetaService.LogInAsync(sessionPassword);
    } else {
      throw new AppException(R.string.error_moneta_service_not_created);
    }

  }

  public void setStateListener(ConfigMonetaFragment stateListener) {
    this.stateListener = stateListener;
  }
}
