/*
 * Decides what follows a PIN entry: if a session user exists and that user's checkPin accepts the
 * PIN, it opens the success activity, otherwise the fault activity, and then finishes the host
 * activity. render has to be called first because it stores the host activity used to build
 * intents and to finish. A preset intent, when set, is used instead of one built from the class.
 */
package eu.ralsaren.pantheonra.view.pincheck;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.mode.SessionManager;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.view.Icontroller;

public class PinCheckController implements Icontroller, IpinReceiver {
    private AppCompatActivity hostActivity;
    private View rootView;
    private Class successActivity, faultActivity;
    private PinFragment pinFragment;
    private Intent successIntent, faultIntent;

    @Override
    public void render(AppCompatActivity view) {
        hostActivity = view;
        pinFragment = (PinFragment) hostActivity.getSupportFragmentManager().findFragmentById(R.id.pinFragment);

    }
    public void setSuccessActivity(Class c){
        successActivity = c;
    }
    public void setFaultActivity(Class c){
        faultActivity = c;
    }
    public void setSuccessIntent(Intent successIntent){
        this.successIntent=successIntent;
    }
    public void setFaultIntent(Intent faultIntent){
        this.faultIntent=faultIntent;
    }

    @Override
    public void onPinEntered(String pin) {
        // A correct PIN still goes to the fault branch when no success activity is set; if the
        // fault activity is null too, nothing happens and the host stays open.
        if(SessionManager.getCurrentUser() != null && SessionManager.getCurrentUser().checkPin(pin) && (successActivity != null)){
            // A preset successIntent is started as is; otherwise an explicit intent for
            // successActivity is built from the host.
            Intent i = successIntent == null? new Intent(hostActivity,successActivity) : successIntent;
            startIntent(i);
            hostActivity.finish();
        }
        else if(faultActivity != null) {
            Intent i = faultIntent == null? new Intent(hostActivity,faultActivity):faultIntent;
            startIntent(i);
            hostActivity.finish();
        }


    }

    private void startIntent(Intent i){
        hostActivity.startActivity(i);
    }
}
