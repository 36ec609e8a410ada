/*
 * Checks in the background whether the company registry lists the configured company with an "SI"
 * VAT prefix while the local settings say it is not a VAT payer, and warns the user if so. launch
 * sends a "check_vat" intent, and onHandleIntent runs runVatCheck on the service's worker thread.
 * runVatCheck picks an issuer code from the app's country and, for "SI" only, starts a registry
 * lookup with this service as the callback. The answer arrives in onResult, which raises a toast
 * and a notification on a mismatch, and onFinish clears the checkInProgress flag that runVatCheck
 * sets.
 */
package eu.ralsaren.pantheonra.cloud.check;

import app.api.ApiClient;
import app.config.AppSettings;
import app.soap.CompRegClient;
import app.soap.CompanyRecordList;
import app.soap.WsCallback;
import app.util.ViewHelper;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.config.ConfigActivity;

import androidx.core.app.NotificationCompat;

public class CompanyVatCheck extends IntentService implements WsCallback {


    /**
     * Keeps a second registry lookup from starting while one is pending; runVatCheck sets it, and
     * onResult and onFinish clear it.
     */
    private boolean checkInProgress = false;

    public CompanyVatCheck() {
        super("CompanyVatCheck");
    }

    /**
     * Entry point for callers; the action string must match the one tested in onHandleIntent, or
     * the intent is ignored.
     */
    public static void launch(Context context) {
        context.startService(new Intent(context, CompanyVatCheck.class).setAction("check_vat"));
    }

    @Override
    public void onResult(String s, Object o) {
        Log.debug("CompanyVatCheck", "Wsdl2CodeFinished");

        // A null result leaves nothing to compare, so the method does nothing.
        if (o != null) {
            CompanyRecordList wsResult = (CompanyRecordList) o;
            if (wsResult.size() == 0) {
                Log.error("CompanyVatCheck", "No result");
                return;
            }
            // Only the first record is checked. If its VAT prefix is "SI" in any letter case and
            // the company is stored locally as a non-VAT payer, the user is warned and the current
            // time is recorded as the check time.
            if(wsResult.get(0).vatCodePrefix.toUpperCase().equals("SI")){
                if(AppSettings.isCompanyVat() == false){
                    Toast.makeText(this, R.string.inconsistent_vat_state, Toast.LENGTH_LONG).show();
                    showVatNotification();
                    AppSettings.setCompanyVatCheckTime(System.currentTimeMillis(),true);
                }
            }
            checkInProgress=false;

        }

    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onRequestStart() {

    }

    /**
     * Posts a high-priority warning that opens the company settings screen when tapped.
     */
    private void showVatNotification() {
        final String NOTIFICATION_CHANNEL_ID = "ddv_channel";
        NotificationManager mNotificationManager;
        // From Android 8.0 every notification must belong to a registered channel, so the channel
        // is created first; creating it again with the same id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "DDV Notification", NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription("You need to change DDV settings");
            mNotificationManager = getSystemService(NotificationManager.class);
            mNotificationManager.createNotificationChannel(mChannel);
        } else {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // The extra names the fragment that ConfigActivity is asked to open.
        Intent intent = new Intent(this, ConfigActivity.class);
        intent.putExtra("fragmentName", "ConfigCompanyFragment");
        // Android 12 and later require pending intents to declare mutability, so FLAG_IMMUTABLE is
        // set.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_launcher_foreground)
                        .setContentTitle("Warning")
                        .setContentText("Change VAT payer settings")
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);
        // Auto-cancel removes the notification once the user taps it.
        builder.setAutoCancel(true);

        // Add as notification
        mNotificationManager.notify(1505, builder.build());


    }

    @Override
    public void onFinish() {
        Log.debug("CompanyVatCheck", "Wsdl2CodeEndedRequest");
        checkInProgress = false;
    }

    private void runVatCheck(){
        // Without a network the check is skipped and only a short toast is shown; no retry is
        // scheduled here.
        if(ApiClient.isNetworkAvailable()){
            if(!checkInProgress){
                checkInProgress=true;
                String companyOib = AppSettings.getCompanyOib();
                String taxCompanyIssuer;
                // Maps the country to an issuer code: CROATIA gives "HR", any other set country
                // gives "SI", and no country at all falls back to "HR".
                if (AppSettings.getCountry()!=null) {
                    switch (AppSettings.getCountry()){
                        case CROATIA:
                            taxCompanyIssuer="HR";
                            break;
                        default:
                            taxCompanyIssuer="SI";
                    }
                } else {
                    taxCompanyIssuer="HR";
                }

                // The client gets this service as its callback, so results come back through
                // onResult, onFinish and the other WsCallback methods.
                CompRegClient wsClient = new CompRegClient(this, "https://company-registry.example/WSPrs/CompReg.asmx",15);
                // Only Slovenian companies are looked up in the registry
                if(taxCompanyIssuer.equals("SI")){
                    try {
                        // Sends the stored company OIB as the lookup key together with the issuer
                        // code; the other positional arguments are null.
                        wsClient.fetchAsync(null,
                                companyOib,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                taxCompanyIssuer,
                                10,
                                1,
                                "YOUR_USERNAME",
                                "YOUR_PASSWORD",
                                "YOUR_CLIENT_ID",
                                "A");
                    } catch (Exception e) {
                        // A failure to start the request is only printed, with no message to the
                        // user.
                        e.printStackTrace();
                    }
                }


            }
        }else{
            ViewHelper.showShortToast(R.string.internet_connection_is_missing_connect_to_internet);
        }
    }

    /**
     * Runs on the IntentService worker thread; a null intent or any other action is dropped.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("check_vat".equals(action)) {
                runVatCheck();
            }
        }

    }
}
