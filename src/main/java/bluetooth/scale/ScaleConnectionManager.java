/*
 * Drives a Bluetooth scale over a ScaleConnection with two background threads and delivers results
 * to a ScaleListener through its Handler. start launches two threads. A ReaderThread connects,
 * splits incoming ASCII bytes into newline-ended frames, parses each into a ScaleReading and posts
 * it. A PingThread about every 150 ms writes the last reading's preset frame to the scale, holding
 * off while a frame is partway received. Both loop while connected stays true and the listener is
 * still reachable. Both wait on pingLock when suspended with no listener, until setListener or
 * close notifies them. close stops both threads, disconnects and posts the final state.
 */
package bluetooth.scale;

import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;

public class ScaleConnectionManager implements ScaleDriver {

    /**
     * Static, so one switch covers all managers; the constructor copies it into ScaleConnection's
     * static flag.
     */
    private static boolean debugEnabled = false;

    /**
     * Soft references: once the listener is collected, canRun ends the loops, and once the handler
     * is collected, notifications are dropped.
     */
    private volatile SoftReference<ScaleListener> listenerRef = new SoftReference<ScaleListener>(null);
    private SoftReference<Handler>  handlerRef  = new SoftReference<Handler>(null);

    /**
     * Latest parsed reading. Its presetValue is carried into each new reading, and it is what
     * sendPing writes out. Writes to it happen under readLock.
     */
    private volatile ScaleReading lastReading;

    private PingThread  pingThread;
    private ScaleConnection conn;

    /**
     * Run flag for both threads. start sets it; close, read or ping errors, an interrupt while
     * waiting or sleeping, and canRun with a lost listener clear it.
     */
    private volatile boolean connected      = false;
    /**
     * Ping back-off counter. The reader sets it to 5 after each read call and back to 0 after each
     * complete frame. The pinger counts it down once per 150 ms cycle instead of pinging, so a
     * frame arriving in pieces holds pings off for up to about 750 ms.
     */
    private volatile int     silenceCounter = 0;
    /**
     * When true, canRun no longer clears connected for a missing listener, and the threads wait on
     * pingLock instead of exiting.
     */
    private volatile boolean suspended      = false;

    /**
     * Each instance holds its own three lock objects.
     */
    private final Object connectLock = new Object();
    /**
     * readLock guards lastReading, so that building a ping frame and replacing or updating the
     * reading don't interleave.
     */
    private final Object readLock    = new Object();
    /**
     * pingLock is the monitor both threads wait on while suspended without a listener; setListener
     * and close call notifyAll on it.
     */
    private final Object pingLock    = new Object();

    /**
     * Volatile so that a ReaderThread replaced by a later start sees it is no longer current,
     * leaves its loop and does not close the manager.
     */
    private volatile ReaderThread readerThread;
    /**
     * Set by start and cleared when the reader has finished its connect attempt, or by close, so
     * repeated start calls during a pending connect do nothing.
     */
    private volatile boolean connectRequested = false;

    private class PingThread extends Thread {

        @Override
        public void run() {
            super.run();

            logDebug("Pinging...");

            while(canRun()) {
                // Waits only when suspended with no listener. An interrupt during the wait clears
                // connected and ends the loop.
                synchronized (pingLock) {
                    if(listenerRef.get() == null && suspended) {
                        try {
                            pingLock.wait();
                        } catch (InterruptedException e) {
                            connected = false;
                            break;
                        }
                    }
                }

                try {
                    // Pings only once some reading exists and the back-off has run down. An
                    // IOException from the write clears connected, so each loop ends at its next
                    // canRun check.
                    if(lastReading != null && silenceCounter <= 0) {
                        sendPing();
                    } else if(silenceCounter > 0) {
                        silenceCounter--;
                    }

                    Thread.sleep(150);

                } catch (IOException e) {
                    logError("Exception pinging scale", e);
                    connected = false;
                } catch (InterruptedException e) {
                    connected = false;
                }
            }

            logDebug("Stopping ping");
        }
    }

    private class ReaderThread extends Thread {

        @Override
        public void run() {
            ConnectionState cs;
            // Connects under connectLock, so close waits until the attempt finishes. On failure it
            // posts the failing state and returns without reading.
            synchronized (connectLock){
                cs = conn.connect();
                connectRequested = false;

                if(cs != ConnectionState.CONNECTED) {
                    connected = false;
                    conn.disconnect();
                    notifyState(cs);
                    return;
                }

            }

            notifyState(cs);

            InputStream in          = null;
            int         numBytes    = 0;

            // A 1024-byte read buffer; rest collects bytes that followed a newline in the last
            // chunk and seeds the next frame.
            byte[]      buffer      = new byte[1024];
            ByteArrayOutputStream rest = new ByteArrayOutputStream();

            // Error score: each exception adds one and each parsed frame removes one.
            // ERRORS_IN_STREAM is posted and reading stops when the value before an increment
            // exceeds 10, that is on the 12th net error counting from zero.
            int         errors      = 0;

            long        lastRead    = 0;

            in = conn.getInputStream();

            // Runs only while this thread is still the current reader and canRun allows it.
            while(readerThread == this && canRun()) {
                logDebug("Listening...");

                synchronized (pingLock) {
                    if(listenerRef.get() == null && suspended) {
                        try {
                            pingLock.wait();
                        } catch (InterruptedException e) {
                            connected = false;
                            break;
                        }
                    }
                }

                try {

                    // Starting the clock here means leftover bytes from the previous frame are
                    // dropped if the next read blocks for more than 500 ms.
                    lastRead = System.currentTimeMillis();

                    // Starts the frame from the leftover bytes and gives rest a fresh buffer for
                    // this round's leftovers.
                    ByteArrayOutputStream lineBytes     = rest;
                    rest                                = new ByteArrayOutputStream();
                    boolean               newLineRead   = false;
                    boolean               readMore      = true;
                    String                read          = null;

                    while(readMore) {
                        newLineRead = false;
                        // At end of stream read returns -1. The write below then rejects the
                        // negative length with an exception, which counts toward errors.
                        numBytes = in.read(buffer);

                        silenceCounter = 5;

                        logDebug("Bytes received: " + numBytes);

                        // Drops a stale partial frame. For example, if 7 bytes arrive and the next
                        // chunk comes 600 ms later, those 7 bytes are discarded and the frame
                        // restarts from the new chunk.
                        if(System.currentTimeMillis() - lastRead > 500 && lineBytes.size() > 0) {
                            logDebug("Bytes discarded (timeout): " + lineBytes.size());
                            lineBytes = new ByteArrayOutputStream();
                        }

                        lastRead = System.currentTimeMillis();

                        // Bytes after the first newline in a chunk are kept for the next frame.
                        for(int i = 0; i < numBytes; i++) {
                            if(buffer[i] == '\n') {
                                newLineRead = true;
                                lineBytes.write(buffer, 0, (i + 1));
                                rest.write(buffer, i + 1, numBytes - i - 1);

                                break;
                            }
                        }

                        // No newline in this chunk, so the whole chunk is kept and another read
                        // follows.
                        if(newLineRead == false) {
                            lineBytes.write(buffer, 0, numBytes);
                        }

                        readMore = !newLineRead;
                    }

                    read = lineBytes.toString("US-ASCII");

                    logDebug("Now read: " + read);

                    // The inner loop only exits after a newline, so frame is normally the whole
                    // line including its newline.
                    if(read.endsWith("\n")) {
                        String frame  = read.substring(0, read.indexOf('\n') + 1);
                        // parseFrame returns null for lines that start with neither 99 nor 98, and
                        // those lines are dropped silently. Bad digits or a short line throw and
                        // count as errors.
                        ScaleReading r = ScaleReading.parseFrame(frame);

                        if(r != null) {
                            if(errors > 0) {
                                errors--;
                            }

                            dispatchReading(r);
                        }
                    }

                } catch (Exception e) {
                    logError("Errors in stream", e);

                    if(errors++ > 10) {
                        notifyState(ConnectionState.ERRORS_IN_STREAM);
                        connected = false;
                    }
                }

                // Cleared after each frame, so the pinger may ping again while the next read
                // blocks.
                silenceCounter  = 0;
            }

            logDebug("Stopping connection");
            // Only the current reader closes the manager; a reader superseded by a newer start
            // just ends.
            if(readerThread == this) {
                ScaleConnectionManager.this.close();
            }
        }
    }

    /**
     * Posts to the listener's Handler so onStateChanged runs on that handler's thread. The post is
     * skipped when the handler is gone, and the listener is fetched again when the runnable runs.
     */
    private void notifyState(final ConnectionState state) {
        if(handlerRef.get() != null) {
            handlerRef.get().post(new Runnable() {
                @Override
                public void run() {
                    if(listenerRef.get() != null) {
                        listenerRef.get().onStateChanged(state);
                    }
                }
            });
        }
    }

    /**
     * Reads the Handler from the listener once; setListener can later replace both. A null
     * listener fails here, because getHandler is called on it.
     */
    public ScaleConnectionManager(String bluetoothAddress, ScaleListener scaleListener) {
        synchronized (connectLock) {
            conn                = new ScaleConnection(bluetoothAddress);
            conn.debugEnabled   = debugEnabled;
            listenerRef         = new SoftReference<ScaleListener>(scaleListener);
            handlerRef          = new SoftReference<Handler>(scaleListener.getHandler());
        }
    }

    /**
     * Writes lastReading as a preset frame only while isActive. The frame is built under readLock
     * but written outside it, and nothing is sent without an output stream.
     */
    private void sendPing() throws IOException {
        if(isActive()) {
            byte[] outBytes = null;
            synchronized (readLock){
                try {
                    outBytes = lastReading.toFrame().getBytes("US-ASCII");
                } catch (UnsupportedEncodingException e) {
                    logError("Unsuported exception (should never happen)??", e);
                }
            }

            OutputStream out = conn.getOutputStream();
            if(outBytes != null && out != null) {

                out.write(outBytes);
            }
        }
    }

    /**
     * Copies the previous preset into the new reading so a target survives incoming frames. For
     * example, after setTargetWeight(500), an incoming 98 frame carrying 750 is stored with 500.
     * The posted runnable reads lastReading when it runs, which may already be a newer reading.
     */
    private void dispatchReading(final ScaleReading scaleReading) {
        synchronized (readLock) {
            if(lastReading != null) {
                scaleReading.presetValue = lastReading.presetValue;
            }

            lastReading = scaleReading;
        }

        if(handlerRef.get() != null && listenerRef.get() != null) {
            handlerRef.get().post(new Runnable() {
                @Override
                public void run() {
                    if(listenerRef.get() != null) {
                        listenerRef.get().onReadingReceived(lastReading);
                    }
                }
            });
        }
    }

    /**
     * While not suspended, a lost listener clears connected for good. While suspended the flag is
     * left alone, so the threads wait instead of exiting. Returns the resulting flag.
     */
    private boolean canRun() {
        if(!suspended) {
            connected = connected && listenerRef.get() != null;
        }

        return connected;
    }

    private void logDebug(String message) {
        if (debugEnabled) {
            Log.d(ScaleConnectionManager.class.getSimpleName(), message);
        }
    }

    private void logError(String message, Throwable t) {
        if (debugEnabled) {
            Log.e(ScaleConnectionManager.class.getSimpleName(), message, t);
        }
    }

    /**
     * Interrupts both threads and disconnects under connectLock, then wakes any thread waiting on
     * pingLock so it sees connected is false and exits. The posted state is DISCONNECTED, because
     * disconnect sets it.
     */
    @Override
    public synchronized void close() {
        synchronized (connectLock) {
            connected = false;
            connectRequested = false;

            if(readerThread != null) {
                readerThread.interrupt();
            }

            if(pingThread != null) {
                pingThread.interrupt();
            }

            conn.disconnect();
            notifyState(conn.getState());
        }

        synchronized (pingLock) {
            pingLock.notifyAll();
        }
    }

    /**
     * Needs both a connected stream pair and the run flag.
     */
    @Override
    public boolean isActive() {
        return conn.isConnected() && connected;
    }

    /**
     * Does not notify pingLock, so waiting threads wake only through setListener or close.
     */
    @Override
    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * Creates an empty reading if none has arrived yet, so the preset has somewhere to live, then
     * sends it at once. sendPing skips the write when not active, and the pinger repeats the frame
     * later.
     */
    @Override
    public void setTargetWeight(int presetValue) throws IOException {
        synchronized (readLock) {
            if(lastReading == null) {
                lastReading = new ScaleReading();
            }

            lastReading.presetValue = presetValue;

        }

        sendPing();
    }

    /**
     * connectRequested turns repeated calls into no-ops until the reader has tried to connect, and
     * an already active link is left as it is. Otherwise it drops any old connection, sets
     * connected and starts a fresh reader and pinger; the connect itself runs on the reader
     * thread.
     */
    @Override
    public synchronized void start() {
        if(!connectRequested) {

            connectRequested = true;

            synchronized (connectLock) {

                if(!isActive()) {

                    conn.disconnect();

                    connected = true;

                    readerThread = new ReaderThread();
                    readerThread.start();

                    pingThread = new PingThread();
                    pingThread.start();

                }
            }
        }
    }

    /**
     * Replaces both references and wakes threads waiting on pingLock so they resume with the new
     * listener. A null listener while not suspended ends the loops at their next canRun.
     */
    @Override
    public void setListener(ScaleListener scaleListener, Handler handler) {
        this.listenerRef    = new SoftReference<ScaleListener>(scaleListener);
        this.handlerRef     = new SoftReference<Handler>(handler);

        synchronized (pingLock){
            pingLock.notifyAll();
        }
    }

    /**
     * Null until a connect attempt has got past the address checks and fetched the remote device.
     */
    @Override
    public String getName() {
        if(conn != null) {
            return conn.getDeviceName();
        }

        return null;
    }
}
