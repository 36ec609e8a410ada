/*
 * Stand-in for the Libela G30 Bluetooth scale, for tests only: it serves the byte streams of the Bluetooth socket the
 * program opens to the scale's address. Each unit-price line the program sends ("98" price checksum CRLF) is
 * answered with a reading line ("99" stable gross-weight zeroed piece-count) of what lies on the pan (place()).
 */
package eu.ralsaren.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ScaleStandIn {

    private volatile int grams;
    private final List<Integer> prices = new ArrayList<>();

    /** Puts goods of the given weight on the pan (0 empties it). */
    public void place(int grams) {
        this.grams = grams;
    }

    /** Unit prices (in hundredths) the program sent, in order. */
    public List<Integer> prices() {
        synchronized (prices) {
            return new ArrayList<>(prices);
        }
    }

    /** Serves one connection: what the program writes arrives on fromProgram, answers go to toProgram. */
    public void attach(InputStream fromProgram, OutputStream toProgram) {
        Thread session = new Thread(() -> serve(fromProgram, toProgram), "scale-stand-in");
        session.setDaemon(true);
        session.start();
    }

    private void serve(InputStream in, OutputStream out) {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (true) {
            int b;
            try {
                b = in.read();
            } catch (IOException e) {
                if (String.valueOf(e.getMessage()).contains("closed")) return;
                sleep();                                  // no writer at the moment
                continue;
            }
            if (b == -1) return;
            if (b != '\n') {
                line.write(b);
                continue;
            }
            String request = line.toString().trim();
            line.reset();
            if (!request.startsWith("98") || request.length() < 8) continue;
            synchronized (prices) {
                prices.add(Integer.parseInt(request.substring(2, 7)));
            }
            int weight = grams;
            String reading = String.format(Locale.US, "99%s%05d%s%06d\r\n", "0", weight, weight == 0 ? "0" : "1", 0);
            try {
                out.write(reading.getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
