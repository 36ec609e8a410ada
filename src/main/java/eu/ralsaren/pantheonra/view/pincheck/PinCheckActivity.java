/*
 * Opens the PIN entry screen and passes each entered PIN to a PinCheckController, which then opens
 * the success or the fault activity. The target classes are kept in static fields that start sets
 * before the new activity exists, so onCreate reads whatever the most recent start call stored.
 */
package eu.ralsaren.pantheonra.view.pincheck;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import eu.ralsaren.pantheonra.LanguageUtil;
import eu.ralsaren.pantheonra.R;

public class PinCheckActivity extends AppCompatActivity implements IpinReceiver {
    private PinCheckController controller = new PinCheckController();

    /**
     * Static so the values reach the new instance's onCreate; all instances share them.
     */
    private static Class fault, success;
    private static Intent faultIntent, successIntent;



    public static boolean start(Context ctx, Class successAct, Class faultAct) {
        fault = faultAct;
        success = successAct;
        Intent i = new Intent(ctx.getApplicationContext(), PinCheckActivity.class);
        ctx.startActivity(i);
        return true;
    }

    public static boolean start(Context ctx, Intent successIntent, Intent faultIntent) {
        Intent i = new Intent(ctx.getApplicationContext(), PinCheckActivity.class);
        ctx.startActivity(i);
        return true;
    }


    public PinCheckActivity() {
        super();
        // Runs LanguageUtil.updateConfig on the new instance before any lifecycle call.
        LanguageUtil.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_entry);


        // setContentView has run first, so render can find the pin fragment in the inflated
        // layout.
        controller.setFaultActivity(fault);
        controller.setSuccessActivity(success);
        controller.render(this);
    }

    @Override
    public void onPinEntered(String pin) {
        controller.onPinEntered(pin);
    }
}
