/*
 * Stand-in for a LAN receipt printer (ESC/POS over raw TCP), for tests only: a listener on 127.0.0.1 (free port)
 * that the printer settings point at. It takes each job up to the closing EOT, closes its side as a printer does,
 * and keeps what was sent in readable form: the printed text, paper cuts and cash-drawer kicks.
 * The same printer on Bluetooth or USB takes the stream or the bulk transfers its host hands it (attach, write).
 */
package eu.ralsaren.standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReceiptPrinterStandIn implements Closeable {

    /** One print job: the text as printed (code page 852, as the drivers select it), cuts and drawer kicks. */
    public static class Job {
        public final String text;
        public final int cuts;
        public final int drawerKicks;

        Job(String text, int cuts, int drawerKicks) {
            this.text = text;
            this.cuts = cuts;
            this.drawerKicks = drawerKicks;
        }

        @Override
        public String toString() {
            return text + "\n[cuts " + cuts + ", drawer kicks " + drawerKicks + "]";
        }
    }

    private static final Charset CP852 = Charset.forName("IBM852");
    private final ServerSocket server;
    private final List<Job> jobs = new ArrayList<>();

    public ReceiptPrinterStandIn() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::serve, "receipt-printer-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public List<Job> jobs() {
        synchronized (jobs) {
            return new ArrayList<>(jobs);
        }
    }

    /** Waits up to the given time until at least n jobs arrived; returns the jobs received. */
    public List<Job> awaitJobs(int n, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (jobs) {
            while (jobs.size() < n && System.currentTimeMillis() < end) {
                jobs.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return new ArrayList<>(jobs);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** Bluetooth: reads what the program writes to its socket; a burst ends the job where the stream pauses or ends. */
    public void attach(InputStream fromProgram) {
        Thread session = new Thread(() -> read(fromProgram), "receipt-printer-stand-in-stream");
        session.setDaemon(true);
        session.start();
    }

    /** USB: one bulk transfer to the OUT endpoint is one job; returns the bytes taken. */
    public int write(byte[] buffer, int offset, int length) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(buffer, offset, length);
        keep(ended(data));
        return length;
    }

    private void read(InputStream in) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] chunk = new byte[512];
        int quiet = 0;
        while (!server.isClosed()) {
            int count;
            try {
                if (data.size() > 0 && in.available() == 0) {
                    // the stream has no job end: a whole burst followed by ten quiet looks is one job
                    if (++quiet >= 10 && decode(ended(data)) != null) {
                        keep(ended(data));
                        data.reset();
                    }
                    Thread.sleep(30);
                    continue;
                }
                count = in.read(chunk);
            } catch (IOException e) {
                count = 0;                                // the writing thread is gone; a later write goes on
                try {
                    Thread.sleep(30);
                } catch (InterruptedException stop) {
                    return;
                }
            } catch (InterruptedException e) {
                return;
            }
            if (count == -1) {
                if (data.size() > 0) keep(ended(data));
                return;
            }
            data.write(chunk, 0, count);
            quiet = 0;
        }
    }

    /** The bytes with the EOT that closes a LAN job, for a transfer that ends without one. */
    private static byte[] ended(ByteArrayOutputStream data) {
        byte[] b = Arrays.copyOf(data.toByteArray(), data.size() + 1);
        b[b.length - 1] = 0x04;
        return b;
    }

    private void keep(byte[] data) {
        Job job = decode(data);
        synchronized (jobs) {
            jobs.add(job != null ? job : new Job(new String(data, CP852), 0, 0));
            jobs.notifyAll();
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] chunk = new byte[512];
                int count;
                while ((count = in.read(chunk)) != -1) {
                    data.write(chunk, 0, count);
                    // a job ends with EOT outside any command; then the printer closes its side
                    if (chunk[count - 1] == 0x04 && decode(data.toByteArray()) != null) break;
                }
                keep(data.toByteArray());
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Reads the ESC/POS stream; null while it does not yet end with EOT after a whole command. */
    static Job decode(byte[] b) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int cuts = 0;
        int kicks = 0;
        int i = 0;
        while (i < b.length) {
            int c = b[i] & 0xff;
            if (c == 0x04) {
                if (i == b.length - 1) {
                    return new Job(new String(text.toByteArray(), CP852), cuts, kicks);
                }
                i++;
            } else if (c == 0x1b && i + 1 < b.length) {
                int cmd = b[i + 1] & 0xff;
                if (cmd == 'p') {
                    kicks++;
                    i += 5;                       // ESC p m t1 t2
                } else if (cmd == 'i' || cmd == 'm') {
                    cuts++;
                    i += 2;
                } else if (cmd == '@') {
                    i += 2;
                } else {
                    i += 3;                       // ESC ! n, ESC t n, ESC a n, ESC d n ...
                }
            } else if (c == 0x1d && i + 1 < b.length) {
                int cmd = b[i + 1] & 0xff;
                if (cmd == 'V') {
                    cuts++;
                    i += (i + 2 < b.length && (b[i + 2] & 0xff) >= 65) ? 4 : 3;
                } else if (cmd == 'k' && i + 2 < b.length) {
                    int m = b[i + 2] & 0xff;
                    if (m >= 65) {
                        int n = i + 3 < b.length ? b[i + 3] & 0xff : 0;
                        text.write(b, i + 4, Math.max(0, Math.min(n, b.length - i - 4)));
                        i += 4 + n;
                    } else {
                        i += 3;
                        while (i < b.length && b[i] != 0) text.write(b[i++]);
                        i++;
                    }
                } else if (cmd == 'v' && i + 7 < b.length) {  // GS v 0 m xL xH yL yH data
                    int w = (b[i + 4] & 0xff) + 256 * (b[i + 5] & 0xff);
                    int h = (b[i + 6] & 0xff) + 256 * (b[i + 7] & 0xff);
                    i += 8 + w * h;
                } else if (cmd == '(' && i + 4 < b.length) {  // GS ( k pL pH ...
                    i += 5 + (b[i + 3] & 0xff) + 256 * (b[i + 4] & 0xff);
                } else {
                    i += 3;
                }
            } else {
                if (c >= 0x20 || c == '\n') text.write(c);
                i++;
            }
        }
        return null;
    }
}
