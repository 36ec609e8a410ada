/*
 * Configuration screen for the Valu service. It lets the user import a PKCS12 keystore file,
 * unlock it with a password, pick a card payment type and register the terminal. A picked file is
 * copied into private storage and its folder is remembered; a password dialog then confirms that
 * the keystore opens. The terminal-name dialog reopens the keystore, hands it to a retained
 * ValuWorkerFragment and starts registration. The worker's progress comes back through
 * statusChanged, which on success saves the terminal id, a derived password and the returned
 * certificates through AppSettings and refreshes the view. The listener is attached in onResume
 * and cleared in onPause, and onResume replays the worker's current status so a result reached
 * while paused is still shown.
 */
package eu.ralsaren.pantheonra.view.config;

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

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.util.OnItemSelectedListenerWrapper;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.view.FilePickerActivity;
import eu.ralsaren.pantheonra.view.HelpFragment;
import eu.ralsaren.pantheonra.view.dialog.IDialogYesNoListenerCompat;
import eu.ralsaren.pantheonra.view.dialog.NoteDialogFragmentCompat;
import eu.ralsaren.webservice.valu.ArrayOfSSLCertificate;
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

public class ConfigValuFragment extends HelpFragment implements IDialogYesNoListenerCompat {
   /**
    * Private-storage name under which the picked keystore is copied; its presence decides whether
    * the certificate counts as loaded, and openKeystore reads it back.
    */
   public static final String VALU_CERT_FILENAME = "ts_wallet_cert.p12";

   /**
    * This name and the next one are only checked for existence and logged in onCreate.
    */
   public static final String VALU_CLIENT_CERT_FILENAME = "ClientCert.p12";
   public static final String VALU_SERVER_CERT_FILENAME = "ServerCert.p7b";

   /**
    * Request codes route results: the file code comes back to onActivityResult, and the other two
    * are set as dialog target codes.
    */
   private static final int REQUEST_CERTIFICATE_FILE = 101;
   private static final int REQUEST_CERTIFICATE_PASSWORD = 102;
   private static final int REQUEST_TERMINAL_NAME = 103;
   /**
    * Dialog tags; onDialogPositiveClick tells the password dialog and the terminal-name dialog
    * apart by these.
    */
   private static final String TAG_TERMINAL_NAME = "tag_terminal_name";
   private static final String TAG_CERTIFICATE_PASSWORD = "tag_certificate_password";
   /**
    * Tag under which the worker fragment is found again after this fragment is recreated.
    */
   private static final String TAG_BACKUP_WORKER = "tag_ts_wallet_worker";
   private static String LOG = ConfigValuFragment.class.getSimpleName();

   private ValuWorkerFragment mWorker;

   /**
    * Null until a terminal id is stored; controls whether the login details are shown.
    */
   private RegistrationTerminalResponse loginData;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Restores the last registered terminal id, if any, before the view is built, so
      // setLoginDataVisibility can use it.
      loginData = loadLoginData();
      //Worker creation when resuming
      mWorker = getWorkerFragment(true);
      Log.debug(LOG,"ClientCertificate exist "+FileUtil.privateFileExists(VALU_CLIENT_CERT_FILENAME));
      Log.debug(LOG,"ServerCertificate exist "+FileUtil.privateFileExists(VALU_SERVER_CERT_FILENAME));
   }

   @Override
   public void onResume() {
      super.onResume();
      // Attaching here and replaying the current status lets a registration that finished while
      // the fragment was paused show its result now.
      mWorker.setListener(this);
      statusChanged(mWorker.getStatus());
   }

   @Override
   public void onPause() {
      super.onPause();
      // Clearing the listener keeps the worker from reaching this fragment while it is not
      // resumed.
      mWorker.setListener(null);
   }
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.fragment_config_valu_detail, container, false);

      rootView.findViewById(R.id.buttonLoadCertificate).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Opens the picker in the external documents folder; the chosen path comes back in the
            // same file_path extra in onActivityResult.
            Intent chooserIntent = new Intent(getActivity(), FilePickerActivity.class);
            chooserIntent.putExtra("file_path", FileUtil.getExternalDocumentsDir().getAbsolutePath());
            startActivityForResult(chooserIntent, REQUEST_CERTIFICATE_FILE);
         }
      });

      rootView.findViewById(R.id.buttonRegister).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // The note entered here is used as the terminal serial number; the positive click
            // lands in onDialogPositiveClick under TAG_TERMINAL_NAME.
            NoteDialogFragmentCompat f = NoteDialogFragmentCompat.getInstance("Terminal name", null, false);
            f.setTargetFragment(ConfigValuFragment.this, REQUEST_TERMINAL_NAME);
            f.show(getFragmentManager(), TAG_TERMINAL_NAME);
         }
      });

      // Payment type entity
      ArrayList<PaymentType> types = PaymentType.query();
      // Only card payment types are offered; the others are removed in place through the iterator,
      // which avoids a ConcurrentModificationException.
      Iterator<PaymentType> iter = types.iterator();
      while (iter.hasNext()) {
         PaymentType t = iter.next();
         if (t.payment_method != PaymentMethod.CARD)
            iter.remove();
      }
      // A placeholder named ... sits at position 0 and stays selected when no payment type is
      // saved.
      PaymentType emptyPaymentType = new PaymentType();
      emptyPaymentType.name = "...";
      types.add(0, emptyPaymentType);
      PaymentType selected = emptyPaymentType;
      if (AppSettings.getValuPaymentType() != null)
         selected = PaymentType.getByCode(AppSettings.getValuPaymentType());
      ViewUtil.setSpinnerEntity(rootView, R.id.spinPaymentType, getActivity(), types, selected);
      // Store the payment type chosen by the user
      Spinner spin = (Spinner) rootView.findViewById(R.id.spinPaymentType);
      // The initial position is handed to the wrapper together with the listener.
      int selectedPosition = spin.getSelectedItemPosition();
      spin.setOnItemSelectedListener(new OnItemSelectedListenerWrapper(new AdapterView.OnItemSelectedListener() {
         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Reads the id of the entity at the new position and saves its code, or clears the
            // saved type when no id is returned; the setting is written on each selection.
            Long selectedId = ViewUtil.getSpinnerEntityId(getView(), R.id.spinPaymentType, PaymentType.class);
            if (selectedId == null) {
               AppSettings.setValuPaymentType(null, true);
            } else {
               PaymentType selected = PaymentType.get(selectedId);
               AppSettings.setValuPaymentType(selected.code, true);
            }
         }

         @Override
         public void onNothingSelected(AdapterView<?> parent) {
         }
      }, selectedPosition));

      setLoginDataVisibility(rootView);
      setLoginDataView(rootView);

      return rootView;
   }

   /**
    * Sets the certificate status and the login controls from two facts: whether the keystore copy
    * exists in private storage, and whether a terminal id is loaded. Without the copy, the login
    * button and details are hidden and the status turns red. With it, the button shows, and the
    * details appear only when loginData is set.
    */
   private void setLoginDataVisibility(View rootView) {
      if (!FileUtil.privateFileExists(VALU_CERT_FILENAME)) {
         ViewUtil.setVisibility(rootView, R.id.layoutLoginDetails, View.GONE);
         ViewUtil.setVisibility(rootView, R.id.buttonLogin, View.GONE);
         statusUpdateView(rootView,R.id.textCertificateStatus,getString(R.string.label_valu_no_certificate),false);
      }
      else {

         statusUpdateView(rootView,R.id.textCertificateStatus,getString(R.string.label_valu_certificate_loaded),true);
         ViewUtil.setVisibility(rootView, R.id.buttonLogin, View.VISIBLE);
         ViewUtil.setVisibility(rootView, R.id.layoutLoginDetails, loginData != null ? View.VISIBLE : View.GONE);
      }
   }

   private void setLoginDataView(View rootView) {
      if (loginData != null) {
         ViewUtil.setText(rootView, R.id.textName, loginData.iTId.toString());
      }
   }

   /**
    * Rebuilds a response that holds only the stored terminal id; for example, a saved "1234" gives
    * iTId 1234. An empty or missing value yields null, and a non-numeric value makes
    * Integer.parseInt throw NumberFormatException.
    */
   private RegistrationTerminalResponse loadLoginData() {
      String stringData = AppSettings.getValuTid();
      RegistrationTerminalResponse response = new RegistrationTerminalResponse();
      if (!TextUtils.isEmpty(stringData)) {
         response.iTId=Integer.parseInt(stringData);
         return response;
      } else {
         return null;
      }
   }

   /**
    * Persists a successful registration in three parts: a password derived from the terminal id
    * (formatted into a fixed pattern, first 15 characters kept), the id itself, and each returned
    * certificate. The certificates are written into the client certificate folder and deployed
    * under their own names. Nothing is written when data is null, and the certificates are skipped
    * entirely when no folder was saved.
    */
   private void saveLoginData(RegistrationTerminalResponse data) {
      if (data == null)
         return;
      //Called when the registration succeeds
      String s = String.format("93%1$xiDi%2$x8%3$xgb93DXdSn",
          data.iTId/7,data.iTId%15,data.iTId);
      AppSettings.setValuPass(s.substring(0,15), true);
      AppSettings.setValuTid(data.iTId.toString(), true);

      ArrayOfSSLCertificate cerificates = data.mSSLCertificate;
      //Check some terminal deployment validity
      if (AppSettings.getValuClientCertPath()!=null) {
         //Correct path is in client cert, get it and store then
         File path = new File(AppSettings.getValuClientCertPath());
         // Creates the folder if it is missing; the return value is not checked, so a failure
         // shows up later as a FileNotFoundException for each certificate.
         path.mkdirs();

         //store on file store
         for (SSLCertificate certificate : cerificates) {
            // Failures are logged per certificate, and the loop moves on to the next one.
            try {
               File certFile = new File(path, certificate.sSSLCertFileName);
               // A file name with path segments such as ../ can resolve outside the folder; such
               // entries are logged and not written.
               if (!isInsideDirectory(path, certFile)) {
                  Log.debug(LOG, "Skipping certificate outside of client cert path: " + certificate.sSSLCertFileName);
                  continue;
               }
               try (FileOutputStream fos = new FileOutputStream(certFile)) {
                  // The content is cast straight to a byte array, so the wrapped object must be
                  // one.
                  fos.write((byte[]) certificate.bSSLCertFileContent.getUnderlayingObject());
               }
               // After writing, the file is also deployed into private storage under the same
               // name.
               FileUtil.deployFile(certFile.getPath(), certificate.sSSLCertFileName);
            } catch (FileNotFoundException e) {
               e.printStackTrace();
            } catch (IOException e) {
               e.printStackTrace();
            } catch (PantheonError pantheonError) {
               pantheonError.printStackTrace();
            }
         }
      }
   }

   /**
    * Compares canonical paths, so .. segments and symbolic links are resolved first. The separator
    * is appended so that a folder /data/certs does not accept /data/certs2/a.p12 by a plain prefix
    * match, while /data/certs/a.p12 passes. getCanonicalPath can throw IOException, which the
    * caller catches.
    */
   private static boolean isInsideDirectory(File directory, File file) throws IOException {
      String dirPath = directory.getCanonicalPath();
      if (!dirPath.endsWith(File.separator))
         dirPath = dirPath + File.separator;
      return file.getCanonicalPath().startsWith(dirPath);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Ignores cancelled picks and other request codes.
      if (requestCode == REQUEST_CERTIFICATE_FILE && resultCode == Activity.RESULT_OK) {
         try {
            File file = new File(data.getStringExtra("file_path"));
            Log.debug("TS WALLET CERT PATH PARENT: ", file.getParent());
            // The parent folder of the picked file becomes the client certificate folder that
            // saveLoginData writes into.
            AppSettings.setValuClientCertPath(file.getParent(), true);
            // Copies the file into private storage under VALU_CERT_FILENAME, the name that
            // setLoginDataVisibility and openKeystore use.
            FileUtil.deployFile(data.getStringExtra("file_path"), VALU_CERT_FILENAME);

            // Clears the saved password and payment type before asking for the new password, so a
            // password for the previous keystore is not reused with this one.
            resetValuData();

            NoteDialogFragmentCompat f = NoteDialogFragmentCompat.getInstance("Keystore password", null, false);
            f.setTargetFragment(ConfigValuFragment.this, REQUEST_CERTIFICATE_PASSWORD);
            f.show(getFragmentManager(), TAG_CERTIFICATE_PASSWORD);
         } catch (PantheonError pantheonError) {
            Log.errorWithThrowable(LOG, "error copying license to private dir", pantheonError);
            ViewUtil.toast(R.string.toast_valu_error_loading_keystore);
         }
      }
   }

   /**
    * Loads the private keystore copy as PKCS12; a null password becomes an empty char array. The
    * password is saved only after load succeeds, because a wrong one makes load throw before that
    * line.
    */
   private KeyStore openKeystore(String password) throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = getActivity().openFileInput(VALU_CERT_FILENAME)) {
         keyStore.load(in, password == null ? new char[0] : password.toCharArray());
      }
      AppSettings.setValuInitialPass(password, true);
      return keyStore;
   }

   @Override
   public void onDialogPositiveClick(DialogFragment dialog) {
      // Password dialog: the entered password is kept only if it opens the keystore, and then the
      // view refreshes to show the loaded state.
      if (TAG_CERTIFICATE_PASSWORD.equals(dialog.getTag())) {
         String password = ((NoteDialogFragmentCompat) dialog).getNote();

         try {
            openKeystore(password);
            AppSettings.setValuInitialPass(password, true);
            //Update UI
            setLoginDataVisibility(getView());
         } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            Log.errorWithThrowable(LOG, "error opening keystore", e);
            ViewUtil.toast(R.string.toast_valu_error_opening_keystore);
         }
      } else if (TAG_TERMINAL_NAME.equals(dialog.getTag())) {
         // Terminal-name dialog: reopens the keystore with the saved password, builds the worker's
         // service from it and starts registration; the outcome returns later through
         // statusChanged.
         String terminalSerialNumber = ((NoteDialogFragmentCompat) dialog).getNote();
         try {
            KeyStore keyStore = openKeystore(AppSettings.getValuInitialPass());
            mWorker.createService(keyStore, AppSettings.getValuInitialPass());
            mWorker.registerTerminal(terminalSerialNumber);
         } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            Log.errorWithThrowable(LOG, "error opening keystore", e);
            ViewUtil.toast(R.string.toast_valu_error_opening_keystore);
         } catch (PantheonError pantheonError) {
            Log.errorWithThrowable(LOG, "ts wallet service not created", pantheonError);
            ViewUtil.toast(R.string.toast_valu_error_calling_ws);
         }
      }
   }

   @Override
   public void onDialogNegativeClick(DialogFragment dialog) {

   }

   @Override
   public void onDialogCancel(DialogFragment dialog) {

   }

   /**
    * Called when a new keystore file is loaded.
    */
   private void resetValuData() {
      AppSettings.setValuInitialPass(null, true);
      AppSettings.setValuPaymentType(null, true);
   }

   /**
    * Maps the worker status to visible views; any code other than 0, 1, 3 and 4 leaves the view
    * untouched. Also called from onResume to catch up.
    */
   public void statusChanged(int status) {
      switch (status) {
         case 0: // waiting
            setLoginDataVisibility(getView());
            ViewUtil.setVisibility(getView(), R.id.progress, View.GONE);
            ViewUtil.setVisibility(getView(), R.id.error, View.GONE);
            break;
         case 1: // working
            ViewUtil.setVisibility(getView(), R.id.layoutLoginDetails, View.GONE);
            ViewUtil.setVisibility(getView(), R.id.progress, View.VISIBLE);
            ViewUtil.setVisibility(getView(), R.id.error, View.GONE);
            break;
         case 3: // error
            ViewUtil.setVisibility(getView(), R.id.layoutLoginDetails, View.GONE);
            ViewUtil.setVisibility(getView(), R.id.progress, View.GONE);
            ViewUtil.setVisibility(getView(), R.id.error, View.VISIBLE);
            ViewUtil.setText(getView(), R.id.error, mWorker.getError());
            break;
         case 4: // success
            // The success case saves the result before refreshing, so setLoginDataVisibility sees
            // the new loginData.
            loginData = mWorker.getResult();
            saveLoginData(loginData);
            setLoginDataVisibility(getView());
            ViewUtil.setVisibility(getView(), R.id.progress, View.GONE);
            ViewUtil.setVisibility(getView(), R.id.error, View.GONE);
            setLoginDataView(getView());
            break;
      }
   }

   /**
    * Returns the worker registered under TAG_BACKUP_WORKER, or adds a new one when none exists and
    * create is true. The add is committed asynchronously, so the returned instance must be kept
    * rather than looked up again right away.
    */
   private ValuWorkerFragment getWorkerFragment(boolean create) {
      ValuWorkerFragment f = (ValuWorkerFragment) getFragmentManager().findFragmentByTag(TAG_BACKUP_WORKER);
      if (f == null && create) {
         f = new ValuWorkerFragment();
         getFragmentManager().beginTransaction().add(f, TAG_BACKUP_WORKER).commit();
      }
      return f;
   }

   /**
    * UI update
    */
   private void statusUpdateView(View rootView, int resource, String text, boolean isOk) {
      // Green text with the online icon when isOk, red text with the offline icon otherwise; the
      // icon is placed to the left of the text.
      int pictureResource, color;
      if (isOk) {
         pictureResource = android.R.drawable.presence_online;
         color = R.color.green;
      } else {
         pictureResource = android.R.drawable.presence_offline;
         color = R.color.red;
      }

      TextView status = (TextView) rootView.findViewById(resource);
      status.setTextColor(ContextCompat.getColor(getActivity(), color));
      status.setText(text);
      status.setCompoundDrawablesWithIntrinsicBounds(pictureResource, 0, 0, 0);
   }
}
