/*
 * Keeps one scale device connection for the app and relays its readings and connection changes to
 * a single listener set by whoever binds. Connection work runs on a single-thread executor under a
 * lock: onStartCommand creates and connects the device, requestReconnect replaces it, and
 * onDestroy disconnects it. Device callbacks arrive through this class's own ScaleListener
 * methods. Those methods drop repeated readings and detach from the device once no listener is
 * set.
 */
package eu.ralsaren.pantheonra;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import app.money.Money;

import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.scale.ScaleFactory;

import hardware.scale.ConnectionState;
import hardware.scale.ScaleDevice;
import hardware.scale.ScaleListener;
import hardware.scale.ScaleReading;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScaleService extends Service implements ScaleListener {

    /**
     * Returned by every onBind, so all clients share one binder and the single listener it sets.
     */
    private final IBinder binder = new LocalBinder();
    private ScaleDevice scale;
    /**
     * Updated even while no listener is set, so the first reading after a listener is set is
     * compared with the last one received.
     */
    private ScaleReading lastReading;

    @Override
    public Handler getHandler() {
        return handler;
    }

    public ScaleReading getLastReading() {
        return lastReading;
    }

    @Override
    public void onReading(ScaleReading reading) {
        if (ensureListener()) {
            // Forwards changes only: a null reading is passed on only when the previous one was
            // not null, and a non-null reading only when it differs from the previous one by
            // equals. For readings A, A, null, null, B the listener sees A, null, B.
            if (reading == null && lastReading != null) {
                listener.onReading(null);
            } else if (reading != null && !reading.equals(lastReading)) {
                listener.onReading(reading);
            }
        }

        lastReading = reading;
    }

    @Override
    public void onStateChanged(ConnectionState state) {
        if (ensureListener()) {
            listener.onStateChanged(state);
        }
    }

    public boolean isScaleConnected() {
        return scale != null && scale.isConnected();
    }

    public boolean hasScale() {
        return scale != null;
    }


    public class LocalBinder extends Binder {
        public ScaleService getService() {
            return ScaleService.this;
        }

        public void setListener(ScaleListener listener) {
            ScaleService.this.setListener(listener);
        }
    }

    private ScaleListener listener = null;
    private Handler handler = new Handler();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Object lock = new Object();

    /**
     * Returns whether a listener is set; when none is, it also clears the device's listener so the
     * device stops calling back into the service.
     */
    private boolean ensureListener() {
        if (listener != null) return true;

        if (scale != null) {
            scale.setListener(null, null);
        }

        return false;
    }

    private void connectScale() {
        try {
            if (scale != null && !scale.isConnected()) {
                scale.connect();
            }
        } catch (Exception e) {
            Log.debugWithThrowable("ScaleService", "Failed to connect scale", e);
        }
    }

    private void disconnectScale() {
        try {
            if (scale != null) {
                scale.disconnect();
            }
            // Reached only when disconnect did not throw; on an exception the old device reference
            // is kept.
            scale = null;
        } catch (Exception e) {
            Log.warnWithThrowable("ScaleService", "Error during disconnect", e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The disconnect is queued before shutdown, and shutdown still lets queued tasks run, so
        // the device is closed on the executor thread after onDestroy returns.
        executor.execute(() -> disconnectLocked());
        executor.shutdown();
        listener = null;
        handler = null;
    }

    private void disconnectLocked() {
        synchronized (lock) {
            disconnectScale();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.debug("ScaleService","calling onStartCommand");
        executor.execute(()-> initAndConnect());
        // START_STICKY asks the system to recreate the service after it is killed, and the new
        // onStartCommand connects again.
        return START_STICKY;
    }

    private void initAndConnect() {
        synchronized (lock) {
            // The factory may return null, in which case nothing is connected and hasScale reports
            // false.
            if (scale == null) {
                scale = ScaleFactory.createScaleDevice(this);
            }
            if (scale != null) {
                if (!scale.isConnected()) connectScale();
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.debug("ScaleService","unbinding");
        listener = null;
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void requestReconnect() {
        executor.execute(() -> reconnect());
    }

    private void reconnect() {
        synchronized (lock) {
            if (scale != null) {
                try {
                    scale.disconnect();
                } catch (Exception e) {
                    Log.warnWithThrowable("ScaleService", "Error during disconnect", e);
                }
            }

            // A new device is always created, even when the old one threw during disconnect.
            scale = ScaleFactory.createScaleDevice(this);
            if (scale != null) {
                connectScale();
            }
        }
    }

    public String getScaleName() {
        if (scale != null) {
            return scale.getName();
        } else {
            return null;
        }
    }

    public void clearListener() {
        listener = null;
    }

    public void setListener(ScaleListener l) {
        listener = l;
        // The service itself, not the caller's listener, is registered with the device so that
        // onReading can filter before forwarding.
        if (scale != null) scale.setListener(this, handler);
    }

    public void sendValue(Money value) throws IOException {
        if (scale != null) {
            scale.setListener(this,getHandler());
            // The value is multiplied by Money.ONE_HUNDRED, rounded and converted with
            // intValueExact; the service is re-registered as the device's listener before sending.
            scale.sendWeight(value.multiply(Money.ONE_HUNDRED).roundToInteger().intValueExact());
        }
    }

}
