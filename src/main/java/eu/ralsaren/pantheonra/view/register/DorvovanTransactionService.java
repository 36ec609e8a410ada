/*
 * Runs one card purchase by binding to an external transaction service and handing it a
 * TLV-encoded request. onStartCommand stores the amount extra and, while not connected,
 * bindTransactionService binds through an explicit intent. Once the binder arrives,
 * onServiceConnected fills in the transaction type, amount, currency and receipt flag, calls
 * processTransaction and stops the service. Results come back through ResultCallback into
 * handleResult. For terminal statuses only, handleResult collects the status and result elements
 * into one map, starts TransactionInitiationActivity with it and broadcasts the same map within
 * this package. The amount, the connected flag and the remote reference are shared between the
 * binding callbacks and the service lifecycle, and onDestroy unbinds.
 */
package eu.ralsaren.pantheonra.view.register;

import app.invoice.ResultValue;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import emv.DataElement;
import emv.ProcessStatus;
import emv.TlvDataSet;
import emv.TransactionType;

import payment.ResultListener;
import payment.TransactionService;

import validation.ElementValueException;

//Servis za upravljanje pokretanjem transakcije i postavljanje parametara plaćanja
public class DorvovanTransactionService extends Service {
    private final static String TAG = TransactionInitiationActivity.class.getSimpleName();

    /**
     * Takes bindService's return value and is set again in onServiceConnected; onStartCommand
     * checks it to avoid binding twice, and disconnect checks it to decide whether unbindService
     * is needed.
     */
    private boolean connected = false;

    /**
     * Remote interface obtained from the binder; it is nulled in every failure or disconnect
     * callback, so a later bindTransactionService call binds again instead of returning early.
     */
    private TransactionService transactionService;

    /**
     * Amount text from the start intent, later rewritten in place to digits only before it is
     * sent.
     */
    String amount;

    private final ServiceConnection connection = new ServiceConnection() {

        // Currency used for every transaction; its ISO 4217 numeric code is sent as four digits,
        // e.g. 978 becomes "0978".
        private final Currency currency = Currency.getInstance("EUR");

        @Override
        public void onBindingDied(final ComponentName name) {
            Log.e(TAG, "Binding to " + name.flattenToShortString() + " is dead.");
            transactionService = null;
        }

        @Override
        public void onNullBinding(final ComponentName name) {
            Log.e(TAG, "Service " + name.flattenToShortString() + " returned null to binding request.");
            transactionService = null;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            Log.i(TAG, "Service has connected to " + name.toShortString() + ".");

            connected = true;

            // The binder is wrapped as the remote interface here, and every later remote call goes
            // through transactionService.
            transactionService = TransactionService.TransactionServiceStub.asInterface(service);

            ResultListener.ResultListenerStub.asInterface(service);

            try {

                TlvDataSet dataSet = new TlvDataSet();

                // Turns the displayed amount into minor units. For example, "12.50 €", "12,50" or
                // "1.234,50" become "1250" / "123450": the shown amount always has two decimals,
                // so only its digits are kept (removing "." and "€" alone left "12,50").
                amount = amount.replaceAll("[^0-9]", "");

                // The type code is zero-padded to two digits by %02d, so a single-digit code such
                // as 3 is sent as "03".
                dataSet.setValue(DataElement.APPLICATION_TRANSACTION_TYPE, String.format("%02d", TransactionType.PURCHASE.getCode()));


                dataSet.setValue(DataElement.AMOUNT_AUTHORISED, amount);
                dataSet.setValue(DataElement.TRANSACTION_CURRENCY_CODE, String.format("%04d", currency.getNumericCode()));
                // The receipt indicator is fixed to "00" for every request.
                dataSet.setValue(DataElement.RECEIPT_REQUIRED_INDICATOR, "00");

                // konverzija
                final String iso8583 = dataSet.packAllHex();

                // The callback object travels to the remote side, and its results reach
                // handleResult through the lambda.
                transactionService.processTransaction(iso8583, new ResultCallback(result -> handleResult(result)));

                DorvovanTransactionService.this.stopSelf();    //zaustavi servis nakon uspješne izvedbe


                connected = true;

            } catch (final RemoteException ex) {
                Log.e(TAG, "Failed to process the transaction.", ex);
                // A remote failure is reported like a returned result, so the activity still
                // receives an APPLICATION_ERROR status before the service stops.
                handleResult(new ResultValue(ProcessStatus.APPLICATION_ERROR));
                DorvovanTransactionService.this.stopSelf();
            } catch (final ElementValueException ex) {
                Log.e(TAG, "Failed to process the transaction. Invalid element value.", ex);
            }
        }

        // Non-terminal statuses are only logged; intermediate progress produces no intent and no
        // broadcast.
        private void handleResult(final ResultValue result) {

            Log.d(TAG, String.format("Status = %s", result.getType().toString()));
            // Ispis poruke
            if (result.getType().isTerminal()) {

                final HashMap<String, String> valueMap = new HashMap<>();
                valueMap.put("TRANSACTION_STATUS", result.getType().toString());
                // Without result elements, the map carries only TRANSACTION_STATUS.
                if (result.getValue() != null) {

                    final Map<String, String> resultsMap = result.getValue().toMap();
                    valueMap.putAll(resultsMap);
                    for (final String element : resultsMap.keySet())
                        Log.d(TAG, String.format("%s = %s", element, resultsMap.get(element)));

                }

                final Intent intent = new Intent(getApplicationContext(), TransactionInitiationActivity.class);

                // Required because the activity is started from a service context, which has no
                // task of its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("ELEMENT_VALUE_MAP", valueMap);
                startActivity(intent);

                final Intent myIntent = new Intent();
                myIntent.setAction("GET_SIGNAL_STRENGTH");
                // Setting the package limits delivery of the result map to receivers inside this
                // app.
                myIntent.setPackage(getPackageName());
                myIntent.putExtra("ELEMENT_VALUE_MAP", valueMap);

                sendBroadcast(myIntent);



            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Log.e(TAG, "Service has unexpectedly disconnected from " + name.flattenToShortString() + ".");
            transactionService = null;
        }
    };

    /**
     * Copies the intent and pins it to one fixed external component, since bindService needs an
     * explicit intent.
     */
    private Intent toExternalServiceIntent(final Intent serviceIntent) {
        final ComponentName component = new ComponentName("hr.belralio.pa.mstart", "hr.belralio.pa.mstart.service.ExternalInterfaceService");

        final Intent explicitIntent = new Intent(serviceIntent);
        explicitIntent.setComponent(component);

        return explicitIntent;
    }

    /**
     * Guarded by connected, so unbindService runs only after a bind request was accepted;
     * unbinding a connection that was never bound throws.
     */
    private void disconnect() {
        if (connected) {
            unbindService(connection);
            connected = false;
        }
    }

    /**
     * Binder stub handed to the remote service. It turns each status and result code into a
     * ResultValue for the consumer, and substitutes APPLICATION_ERROR when ResultValue rejects the
     * values.
     */
    protected static class ResultCallback extends ResultListener.ResultListenerStub {

        private final Consumer<ResultValue> callback;

        public ResultCallback(final Consumer<ResultValue> callback) {
            this.callback = callback;
        }

        @Override
        public void onTransactionResult(final int status, final String resultCode, final String iso8583) {

            if (this.callback != null)
                try {

                    this.callback.accept(new ResultValue(status, resultCode));

                } catch (final ElementValueException ex) {

                    this.callback.accept(new ResultValue(ProcessStatus.APPLICATION_ERROR));

                }

        }

    }


    //Poziv za izvođenje transakcije
    public synchronized void bindTransactionService() {

        // Returns early while a remote interface is held, so repeated calls create no extra
        // bindings.
        if (transactionService != null)
            return;

        final Intent intent = new Intent(TransactionService.class.getName());

        intent.putExtra("amount", amount);
        intent.setAction("hr.belralio.pa.mstart.service.action.PROCESS_TRANSACTION");

        // connected reflects only whether the bind request was accepted; the binder itself arrives
        // later in onServiceConnected.
        connected = bindService(toExternalServiceIntent(intent), connection, BIND_AUTO_CREATE);

        Log.d(TAG, "Transaction service connected.");

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        disconnect();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The amount must be read before binding because onServiceConnected uses it. With
        // START_NOT_STICKY, the system does not recreate the service with a null intent after
        // killing it.
        amount = intent.getStringExtra("amount");

        if(!connected)
            bindTransactionService(); //poziv za obradu transakcije

        return Service.START_NOT_STICKY;
    }
}
