/*
 * Runs payment, fiscalization, print-only and storno jobs as AsyncTasks inside a bound service and
 * uses the static running flag to keep them from overlapping. A client binds, gets the service
 * through PaymentBinder.getService, registers a TaskListener and calls a start method. Each start
 * method checks the guard, records the operation type, creates the task with this service as its
 * listener and sets running. The task reports back through onProgress and onFinished. These pass
 * the calls on to registered listeners, cache the last progress text and clear running, and they
 * post a notification when no listener is registered.
 */
package eu.ralsaren.pantheonra.businesslogic.payment;

import app.payment.PayTask;
import app.payment.StornoParams;
import app.payment.StornoResult;
import app.payment.StornoTask;
import app.payment.TaskListener;

import app.model.Invoice2;

import app.util.NotificationHelper;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

/**
 * This separate payment service ensures that no payment tasks overlap or run twice.
 */
public class PaymentService extends Service implements TaskListener {
    /**
     * This is the value held in currentOperation while a job runs; it is null when the service is
     * idle.
     */
    public enum OperationType {PAYMENT, FISCALIZATION, STORNO, PRINT_ONLY}

    /**
     * These are the listeners registered through PaymentBinder; when the list is empty, onFinished
     * shows a notification instead of handing the result to a listener.
     */
    private ArrayList<TaskListener> listeners = new ArrayList<>();
    private final IBinder binder = new PaymentBinder();
    /**
     * This field and currentStorno are assigned but never reset, so once either is set, the
     * PayTask start guards depend on running alone.
     */
    private PayTask currentTask;
    private StornoTask currentStorno;
    /**
     * The latest progress text is kept so that a client binding in the middle of a task can read
     * it through getLastMessage.
     */
    private String lastMessage;
    /**
     * The flag is static and public so other classes can check for an active job without binding;
     * every start method sets it and only onFinished clears it.
     */
    public static boolean running = false;

    /**
     * It is static so that getCurrentOperation works without a bound instance.
     */
    private static OperationType currentOperation = null;

    public static OperationType getCurrentOperation() {
        return currentOperation;
    }

    /**
     * Picks one of three cases: a general error takes priority over everything, a result with no
     * errors of any kind counts as a successful print, and otherwise each non-null part error
     * becomes one line. For example, a result with paymentInfo and rollback set but no fiscalError
     * gives two lines joined by a newline: the payment-error prefix plus its message, then the
     * rollback message.
     */
    private void showResultNotification(StornoResult result) {
        String message;
        int title;
        int icon = android.R.drawable.ic_dialog_alert;

        if (result.error != null) {
            result.error.printStackTrace();
            message = result.error.getMessage();
            title = R.string.title_exception;
        } else if (result.paymentInfo == null && result.fiscalError == null && result.rollback == null) {
            // successful print
            title = R.string.print_result;
            message = "Print successful";
            icon = android.R.drawable.ic_dialog_info;
        } else {
            title = R.string.error_transaction_errors;
            ArrayList<CharSequence> lines = new ArrayList<>();
            if (result.paymentInfo != null) {
                result.paymentInfo.printStackTrace();
                lines.add(getString(R.string.error_payment) + result.paymentInfo.getMessage());
            }
            if (result.fiscalError != null) {
                result.fiscalError.printStackTrace();
                lines.add(result.fiscalError.getMessage());
            }
            if (result.rollback != null) {
                result.rollback.printStackTrace();
                lines.add(result.rollback.getMessage());
            }
            message = TextUtils.join("\n", lines.toArray(new CharSequence[lines.size()]));
        }

        // notify user
        Notification.Builder builder = new Notification.Builder(this);
        builder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);
        builder.setContentTitle(getString(title)).setContentText(message).setSmallIcon(icon).setTicker(message);
        // Every result is posted under the same fixed id, 1001.
        NotificationHelper.postNotificationWithId(this, builder, 1001);
    }


    public String getLastMessage() {
        return lastMessage;
    }

    @Override
    public void onProgress(String message) {
        // Listeners receive the message before lastMessage changes, so a listener that calls
        // getLastMessage during the callback still sees the previous text.
        for (TaskListener l : listeners) {
            l.onProgress(message);
        }
        lastMessage = message;
    }

    /**
     * Runs PayTask with mode 4 on the shared thread pool instead of the serial AsyncTask executor,
     * so it does not wait behind unrelated AsyncTasks.
     */
    public void startFiscalization(StornoResult param) {
        if ((currentTask == null && currentStorno == null) || !running) {
            // only schedule new task if we are not running yet
            currentOperation = OperationType.FISCALIZATION;
            currentTask = new PayTask(4, this);
            currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
            running = true;
        }
    }

    /**
     * This is the same as startFiscalization except that PayTask receives 1.
     */
    public void startFiscalizationRetry(StornoResult param) {
        if ((currentTask == null && currentStorno == null) || !running) {
            // only schedule new task if we are not running yet
            currentOperation = OperationType.FISCALIZATION;
            currentTask = new PayTask(1, this);
            currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
            running = true;
        }
    }

    /**
     * Starts PayTask with mode 0 and records PAYMENT; startPaymentRetry differs only in passing 2.
     */
    public void startPayment(StornoResult param) {
        if ((currentTask == null && currentStorno == null) || !running) {
            // only schedule new task if we are not running yet
            currentOperation = OperationType.PAYMENT;
            currentTask = new PayTask(0, this);
            currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
            running = true;
        }
    }

    public void startPaymentRetry(StornoResult param) {
        if ((currentTask == null && currentStorno == null) || !running) {
            // only schedule new task if we are not running yet
            currentOperation = OperationType.PAYMENT;
            currentTask = new PayTask(2, this);
            currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
            running = true;
        }
    }

    /**
     * Unlike the other PayTask starters, this one builds its own StornoResult from the invoice and
     * the printer flag, and passes it to PayTask mode 3.
     */
    public void startPrintOnly(Invoice2 invoice, boolean printerAlreadyOpened) {
        if ((currentTask == null && currentStorno == null) || !running) {
            currentOperation = OperationType.PRINT_ONLY;
            currentTask = new PayTask(3, this);
            currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new StornoResult(invoice, printerAlreadyOpened));
            running = true;
        }
    }

    /**
     * Unlike the PayTask starters, this checks only running; the StornoTask is kept in
     * currentStorno, so the PayTask starters wait for it.
     */
    public void startStorno(Invoice2 invoice, String stornoMessage) {
        if (!running) {
            currentOperation = OperationType.STORNO;
            currentStorno = new StornoTask(this);
            currentStorno.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new StornoParams(invoice, stornoMessage));
            running = true;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.info("LocalService", "Received start id " + startId + ": " + intent);
        // With START_NOT_STICKY, the system does not restart the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public void onFinished(StornoResult result) {
        // Cleared before the listeners run, so a listener can start the next job from inside its
        // onFinished.
        running = false;
        for (TaskListener l : listeners) {
            l.onFinished(result);
        }
        // The user gets a notification of the result only when no listener is registered.
        if (listeners.size() < 1) {
            showResultNotification(result);
        }
        // A listener may have started a new job above, which sets running and a new
        // currentOperation; this check keeps that value instead of wiping it.
        if (!running) {
            currentOperation = null;
        }
    }

    /**
     * Class for clients to access the service and register listeners.
     */
    public class PaymentBinder extends Binder {
        /**
         * A registered listener receives progress and results until it is removed, and while any
         * listener remains, finished results produce no notification.
         */
        public void addListener(TaskListener listener) {
            listeners.add(listener);
        }

        public void removeListener(TaskListener listener) {
            listeners.remove(listener);
        }

        public PaymentService getService() {
            // Return this instance so clients can call public methods
            return PaymentService.this;
        }
    }
}
