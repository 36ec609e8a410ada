/*
 * Sets up the terminal certificate and registration for the "Valu" wallet service. The user picks
 * a PKCS12 file; it is copied into private storage and its password is checked by loading the
 * keystore. Registration then runs through a RegistrationFragment2 worker kept in the parent
 * fragment manager under a fixed tag. The worker reports progress as integer statuses to
 * onStatusChanged, and a successful result is saved into AppSettings along with its SSL
 * certificates. Dialog results come back through the QuantityDialogListener callbacks and are told
 * apart by fragment tag; the card payment type chosen in the spinner is stored directly.
 */
package app.config;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import app.dialog.PasswordDialogFragment;
import app.dialog.TextInputDialogFragment;
import app.dialog.QuantityDialogListener;
import app.model.PaymentType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import app.config.AppSettings;
import app.ui2.HelpFragment;
import eu.ralsaren.pantheonra.util.FileUtil;
import app.util.ItemSelectedFilter;
import app.util.ViewHelper;

import error.AppException;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.FilePickerActivity;
import eu.ralsaren.webservice.valu.RegistrationTerminalResponse;
import eu.ralsaren.webservice.valu.SSLCertificate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class ConfigValuFragment  extends HelpFragment implements QuantityDialogListener{

  private static String logTag = "ConfigValuFragment";

  private RegistrationTerminalResponse registrationResponse;
  private RegistrationFragment2 walletWorker;

  /**
   * Looks the worker up by tag first, so a recreated instance of this fragment reattaches to the
   * worker that may already be running a request. It creates and adds a headless worker only when
   * none exists and create is true; otherwise it can return null.
   */
  private RegistrationFragment2 getWalletWorker(boolean create){
    RegistrationFragment2 walletWorker = (RegistrationFragment2) getParentFragmentManager().findFragmentByTag("tag_ts_wallet_worker");
    if(walletWorker == null && create){
      walletWorker = new RegistrationFragment2();
      FragmentTransaction ft = getParentFragmentManager().beginTransaction();
      ft.add(walletWorker, "tag_ts_wallet_worker").commit();
    }
    return walletWorker;
  }
  /**
   * Rebuilds a minimal response from the stored terminal id, so the id can be shown after a
   * restart without contacting the service. Only iTId is filled in. It returns null when no id is
   * stored, and Integer.parseInt throws if the stored id is not numeric.
   */
  private RegistrationTerminalResponse buildRegistrationResponse() {
      String tid = AppSettings.getValuTid();

      RegistrationTerminalResponse registrationResponse = new RegistrationTerminalResponse();
      if (!TextUtils.isEmpty(tid)) {
          registrationResponse.iTId = Integer.parseInt(tid);
          return registrationResponse;
      }
      return null;
  }

  private KeyStore loadKeyStore(String pass) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

      // Reads the certificate copy that onActivityResult placed in private storage under
      // ts_wallet_cert.p12.
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = getContext().openFileInput("ts_wallet_cert.p12")) {
        // A null password is passed as an empty char array. A wrong password makes KeyStore.load
        // throw an IOException, which skips the save below.
        keyStore.load(in, pass == null ? new char[0] : pass.toCharArray());
      }
    // Reached only after a successful load, so only a password that opened the keystore is stored.
    AppSettings.setValuInitialPass(pass, true);
    return keyStore;
  }

  /**
   * Run after a new certificate is deployed, so the previous certificate's password and the chosen
   * payment type do not carry over to it.
   */
  private void clearPasswords(){
      AppSettings.setValuInitialPass(null, true);
      AppSettings.setValuPaymentType(null, true);
  }

  private void saveRegistration(RegistrationTerminalResponse response){
    if(response == null){
      return;
    }
      // The stored service password is derived from the terminal id: hex of iTId/7, hex of iTId%15
      // and hex of iTId, followed by a fixed suffix. For iTId 100 that gives "e", "a" and "64", so
      // the string starts "ea64".
      String pass = String.format("%1$x%2$x%3$x_PASSWORD_PLACEHOLDER", response.iTId / 7, response.iTId % 15, response.iTId.intValue());
      // Keeps the first 15 characters. The fixed suffix makes the string long enough for this cut.
      pass = pass.substring(0, 15);

      AppSettings.setValuPass(pass, true);
      AppSettings.setValuTid(response.iTId.toString(), true);
      Vector<SSLCertificate> sslCerts = response.mSSLCertificate;

      // This is the folder of the certificate the user picked, saved in onActivityResult. When it
      // is null, no SSL certificates are written, but the password and terminal id above are still
      // stored.
      String valuCertPath = AppSettings.getValuClientCertPath();
      if (valuCertPath != null) {
        File destDir = new File(valuCertPath);
        destDir.mkdirs();
        // Each certificate is written to the folder under its own file name and then deployed into
        // private storage under that same name. A failure for one certificate is printed, and the
        // loop goes on to the next one.
        for (SSLCertificate cert : sslCerts) {
          FileOutputStream fos;

          try {
            File destFile = new File(destDir, cert.sSSLCertFileName);
            fos = new FileOutputStream(destFile);
            try {
              fos.write((byte[]) cert.bSSLCertFileContent.getContent());
            } finally {
              fos.close();
            }
            FileUtil.deployFile(destFile.getPath(), cert.sSSLCertFileName);
          } catch (FileNotFoundException e) {
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          } catch (AppException e) {
        	  e.printStackTrace();
          }
        }
      }
  }

  private void showTerminalId(View fragmentView){
    if(registrationResponse != null){
      ViewHelper.setTextById(fragmentView, R.id.textName, registrationResponse.iTId.toString());
    }
  }

  private void updateCertificateStatus(View fragmentView){
    // The login button depends only on the certificate being present. The login details also need
    // a registration, so they stay hidden until a terminal id exists.
    if(FileUtil.privateFileExists("ts_wallet_cert.p12")){
      setStatusText(fragmentView, R.id.textCertificateStatus, getString(R.string.label_valu_certificate_loaded), true);
      ViewHelper.setVisibilityById(fragmentView, R.id.buttonLogin, View.VISIBLE);
      ViewHelper.setVisibilityById(fragmentView, R.id.layoutLoginDetails, registrationResponse != null ? View.VISIBLE : View.GONE);
    } else {
      ViewHelper.setVisibilityById(fragmentView, R.id.layoutLoginDetails, View.GONE);
      ViewHelper.setVisibilityById(fragmentView, R.id.buttonLogin, View.GONE);
      setStatusText(fragmentView, R.id.textCertificateStatus, getString(R.string.label_valu_no_certificate), false);
    }
  }

  private void setStatusText(View fragmentView, int resViewId, String text, boolean status) {
    int icon = status ? android.R.drawable.presence_online : android.R.drawable.presence_offline;
    int color = status ? R.color.green : R.color.red;
    TextView label = fragmentView.findViewById(resViewId);
    label.setTextColor(ContextCompat.getColor(getContext(), color));
    label.setText(text);
    label.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Request 101 is the FilePickerActivity launch, which returns the chosen path in the
    // "file_path" extra.
    if(requestCode == 101 && resultCode == Activity.RESULT_OK){
      try {
        File certFile = new File(data.getStringExtra("file_path"));
        Log.debug("TS WALLET CERT PATH PARENT: ", certFile.getParent());
        // The parent directory is remembered as the folder where saveRegistration later writes the
        // server's SSL certificates.
        AppSettings.setValuClientCertPath(certFile.getParent(), true);

        FileUtil.deployFile(data.getStringExtra("file_path"), "ts_wallet_cert.p12");
        clearPasswords();
        // Request code 102 and the tag "tag_certificate_password" route the entered password back
        // to onConfirmed. The status label is not updated until the keystore opens with that
        // password.
        PasswordDialogFragment dialog = PasswordDialogFragment.newInstance("Keystore password", null, false);
        dialog.setTargetFragment(this, 102);
        dialog.show(getParentFragmentManager(), "tag_certificate_password");
      } catch (AppException e) {
        Log.errorWithThrowable(logTag, "error copying license to private dir", e);
        ViewHelper.showShortToast(R.string.toast_valu_error_loading_keystore);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    registrationResponse = buildRegistrationResponse();
    // Created eagerly because onResume and onPause use walletWorker without a null check.
    walletWorker = getWalletWorker(true);
    Log.debug(logTag, "ClientCertificate exist "+FileUtil.privateFileExists("ClientCert.p12"));
    Log.debug(logTag, "ServerCertificate exist "+FileUtil.privateFileExists("ServerCert.p7b"));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    View fragmentView = inflater.inflate(R.layout.fragment_config_valu_detail, container, false);
    fragmentView.findViewById(R.id.buttonLoadCertificate).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getContext(), FilePickerActivity.class);
        intent.putExtra("file_path", FileUtil.getExternalDocumentsDir().getAbsolutePath());
        startActivityForResult(intent, 101);
      }
    });
    fragmentView.findViewById(R.id.buttonRegister).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TextInputDialogFragment dialog = TextInputDialogFragment.newInstance("Terminal name", null);
        dialog.setTargetFragment(ConfigValuFragment.this, 103);
        dialog.show(getParentFragmentManager(), "tag_terminal_name");
      }
    });

    // Only payment types with the CARD method remain in the list.
    ArrayList<PaymentType> paymentTypes = PaymentType.findAll();
    for (Iterator<PaymentType> iterator = paymentTypes.iterator(); iterator.hasNext(); ) {
      PaymentType item = iterator.next();
      if(!PaymentMethod.CARD.equals(item.paymentMethod)){
        iterator.remove();
      }
    }

    // Placeholder at index 0. It is selected when no payment type code is stored.
    PaymentType emptyPm = new PaymentType();
    emptyPm.name = "...";
    paymentTypes.add(0, emptyPm);
    PaymentType selPm = emptyPm;
    if(AppSettings.getValuPaymentType() != null){
      selPm = PaymentType.findByCode(AppSettings.getValuPaymentType());
    }
    ViewHelper.fillSpinnerFromList(fragmentView, R.id.spinPaymentType, getContext(), paymentTypes, selPm);
    Spinner spinner = fragmentView.findViewById(R.id.spinPaymentType);
    int pos = spinner.getSelectedItemPosition();
    // The position selected at fill time is handed to the ItemSelectedFilter wrapper together with
    // the listener.
    spinner.setOnItemSelectedListener(new ItemSelectedFilter(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }

      @Override
      public void onItemSelected(AdapterView<?> parent, View fragmentView, int pos, long id) {
        // Stores the code of the chosen type, or clears the setting when the spinner yields no id.
        Long paymentTypeId = ViewHelper.readSpinnerLong(getView(), R.id.spinPaymentType, PaymentType.class);
        if(paymentTypeId == null){
          AppSettings.setValuPaymentType(null, true);
        } else {
          PaymentType payType = PaymentType.findById(paymentTypeId);
          AppSettings.setValuPaymentType(payType.code, true);
        }
      }
    }, pos));


    updateCertificateStatus(fragmentView);
    showTerminalId(fragmentView);
    return fragmentView;
  }

  @Override
  public void onConfirmed(DialogFragment dialog) {
    // Both dialogs report here; their tags, set when they were shown, tell them apart.
    if("tag_certificate_password".equals(dialog.getTag())){
      String pass = ((PasswordDialogFragment)dialog).getPassword();
      try {
        // Loading the keystore is the password check. Any failure leaves the status unchanged and
        // shows a toast.
        loadKeyStore(pass);
        AppSettings.setValuInitialPass(pass, true);
        updateCertificateStatus(getView());
      } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e ) {
        Log.errorWithThrowable(logTag, "error opening keystore", e);
        ViewHelper.showShortToast(R.string.toast_valu_error_opening_keystore);
      }
    }else if("tag_terminal_name".equals(dialog.getTag())){
      String terminal = ((TextInputDialogFragment)dialog).getInputText();
      try {
        // Loads the keystore again with the password saved by the password dialog, so a
        // certificate and a confirmed password must already exist.
        KeyStore keyStore = loadKeyStore(AppSettings.getValuInitialPass());
        walletWorker.initService(keyStore, AppSettings.getValuInitialPass());
        // The call returns at once. The outcome reaches onStatusChanged through the worker's
        // status listener.
        walletWorker.registerTerminal(terminal);
      } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e ) {
        Log.errorWithThrowable(logTag, "error opening keystore", e);
        ViewHelper.showShortToast(R.string.toast_valu_error_opening_keystore);
      } catch (AppException e) {
        Log.errorWithThrowable(logTag, "ts wallet service not created", e);
        ViewHelper.showShortToast(R.string.toast_valu_error_calling_ws);
      }
    }
  }

  @Override
  public void onDismissed(DialogFragment dialog) {
  }

  @Override
  public void onCancelled(DialogFragment dialog) {
  }

  public void onStatusChanged(int newStatus){
    // Each status switches which of the progress, error and login views are visible. Statuses
    // without a case here leave the screen unchanged.
    switch (newStatus){
      case 0 :{
        updateCertificateStatus(getView());
        ViewHelper.setVisibilityById(getView(), R.id.progress, View.GONE);
        ViewHelper.setVisibilityById(getView(), R.id.error, View.GONE);
        break;
      }
      case 1 :{
          ViewHelper.setVisibilityById(getView(), R.id.layoutLoginDetails, View.GONE);
          ViewHelper.setVisibilityById(getView(), R.id.progress, View.VISIBLE);
          ViewHelper.setVisibilityById(getView(), R.id.error, View.GONE);
          break;
      }
      // Shows the message kept by the worker next to the failed request.
      case 3 :{
          ViewHelper.setVisibilityById(getView(), R.id.layoutLoginDetails, View.GONE);
          ViewHelper.setVisibilityById(getView(), R.id.progress, View.GONE);
          ViewHelper.setVisibilityById(getView(), R.id.error, View.VISIBLE);
          ViewHelper.setTextById(getView(), R.id.error, walletWorker.getErrorMessage());
          break;
      }
      // Takes the worker's response, derives and stores the password and terminal id, and writes
      // the returned certificates before the views are refreshed.
      case 4:{
          registrationResponse = walletWorker.getRegistrationResponse();
          saveRegistration(registrationResponse);
          updateCertificateStatus(getView());
          ViewHelper.setVisibilityById(getView(), R.id.progress, View.GONE);
          ViewHelper.setVisibilityById(getView(), R.id.error, View.GONE);
          showTerminalId(getView());
          break;
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Detached while paused, so the worker does not touch views that may be gone.
    walletWorker.setStatusListener(null);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Replays the worker's current status, so a result that arrived while paused is applied on
    // return. A lasting status 4 runs saveRegistration again on each resume.
    walletWorker.setStatusListener(this);
    onStatusChanged(walletWorker.getStatus());
  }

}
