/*
 * Starts DorvovanTransactionService with the amount taken from the launching intent, then waits
 * for the result on a broadcast receiver registered at runtime. When a GET_SIGNAL_STRENGTH
 * broadcast carries a map under FinishInvoiceActivity.ELEMENT_VALUE_MAP_KEY, the receiver stores
 * the map and passes it to this activity's onResult, which sets RESULT_OK and finishes. The
 * receiver is registered in onCreate and removed in onDestroy.
 */
package eu.ralsaren.pantheonra.view.register;

import eu.ralsaren.pantheonra.R;

import app.invoice.ProductResultCallback;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Map;

/**
 * Activity used for receiving data from DorvoVan {@link DorvovanTransactionService}.
 */
public class TransactionInitiationActivity extends AppCompatActivity implements ProductResultCallback {

    /**
     * Registered in onCreate and unregistered in onDestroy; the null check there covers a destroy
     * before it was created.
     */
    private ResultReceiver receiver;

    private Map<String, String> resultMap;
    private String amount;

    /**
     * Start a dorvovan transaction service and register a broadcast receiver.
     *
     * @param savedInstanceState Bundle
     */
    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.dorvovan_transaction_layout);

        Intent intent = getIntent();
        // This is null when the launcher supplied no amount, and it is forwarded to the service
        // unchanged.
        amount = intent.getStringExtra("amount");

        Intent serviceIntent = new Intent(this, DorvovanTransactionService.class);
        serviceIntent.putExtra("amount", amount);
        serviceIntent.setAction("hr.example.pa.service.action.PROCESS_TRANSACTION");
        startService(serviceIntent);

        // The activity itself is the callback, so a received map flows back into onResult.
        receiver = new ResultReceiver(this);
        // The RECEIVER_NOT_EXPORTED flag exists only from API level 33, so older versions take the
        // permission-guarded branch.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, new IntentFilter("GET_SIGNAL_STRENGTH"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below 33 only senders that hold this app's signature permission can deliver it.
            registerReceiver(receiver, new IntentFilter("GET_SIGNAL_STRENGTH"), getPackageName() + ".permission.SIGNAL", null);
        }

    }

    /**
     * Unregister the receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (receiver != null) unregisterReceiver(receiver);

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Actions that will execute when message is received.
     */
    private class ResultReceiver extends BroadcastReceiver {

        private ProductResultCallback listener;

        /**
         * Listener for response
         *
         * @param listener ProductResultCallback
         */
        public ResultReceiver(ProductResultCallback listener) {
            this.listener = listener;
        }

        /**
         * Method for receiving data.
         *
         * @param context Context
         * @param intent  Intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();

            // Other broadcasts, a missing bundle, or a bundle without the map key are ignored, and
            // the activity stays open waiting.
            if (intent.getAction().equals("GET_SIGNAL_STRENGTH") && bundle != null && bundle.containsKey(FinishInvoiceActivity.ELEMENT_VALUE_MAP_KEY)) {

                // This is an unchecked cast; the extra is expected to be the serializable map the
                // sender put under that key.
                resultMap = (Map<String, String>) bundle.getSerializable(FinishInvoiceActivity.ELEMENT_VALUE_MAP_KEY);
                listener.onResult(resultMap);

                finish();
            }

        }

    }

    @Override
    public void onResult(Map<String, String> resultMap) {

        // Only the RESULT_OK code is returned; the map is not attached to a result intent.
        setResult(RESULT_OK);
        finish();

    }
}
