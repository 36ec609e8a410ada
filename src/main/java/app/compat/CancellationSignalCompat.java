package app.compat;

import android.os.CancellationSignal;

/**
 * Helper for accessing features in {@link CancellationSignal}.
 */
public final class CancellationSignalCompat {

    /**
     * All four fields are read and written only while holding this object's monitor.
     */
    private boolean cancelled;
    private OnCancelListener listener;
    private Object cancellationSignal;
    private boolean inProgress;

    /**
     * The caller must hold this object's monitor. wait() releases it so cancel2 can clear
     * inProgress. Interrupts are swallowed and the wait resumes.
     */
    private void waitForPending() {
        while (inProgress) {
            try {
                wait();
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Cancels once; notifies the listener and the platform signal outside the lock.
     */
    public void cancel2() {
        OnCancelListener listenerLocal;
        Object signalObj;

        synchronized (this) {
            if (cancelled)
                return;

            cancelled = true;
            // inProgress makes setOnCancelListener wait, so the listener is not replaced while the
            // callbacks below run outside the lock.
            inProgress = true;
            listenerLocal = listener;
            signalObj = cancellationSignal;
        }
        // The callbacks run without the lock. The finally block clears inProgress and wakes
        // waiters even if a callback throws.
        try {
            if (listenerLocal != null) {
                listenerLocal.onCancel();
            }
            if (signalObj != null) {
                ((CancellationSignal) signalObj).cancel();
            }
        } finally {
            synchronized (this) {
                inProgress = false;
                notifyAll();
            }
        }
    }

    /**
     * Returns true if the operation has been canceled.
     *
     * @return True if the operation has been canceled.
     */
    public boolean isCanceled() {
        synchronized (this) {
            return cancelled;
        }
    }

    /**
     * Sets the cancellation listener to be called when canceled.
     * <p>
     * If {@link #cancel2()} has already been called, then the provided
     * listener is invoked immediately.
     * </p><p>
     * Waits for a cancellation in progress to finish before replacing the listener.
     * </p>
     *
     * @param listenerNew The cancellation listener, or null to remove the current listener.
     */
    public void setOnCancelListener(OnCancelListener listenerNew) {
        synchronized (this) {
            waitForPending();

            if (this.listener == listenerNew) {
                return;
            }
            this.listener = listenerNew;
            if (!cancelled || listenerNew == null) {
                return;
            }
        }
        // Runs outside the lock, and only when a new non-null listener arrives after cancellation.
        // Setting the same listener again never re-invokes it.
        listenerNew.onCancel();
    }

    /**
     * Listens for cancellation.
     */
    public interface OnCancelListener {
        /**
         * Called when {@link CancellationSignalCompat#cancel2()} is invoked.
         */
        void onCancel();
    }

}
