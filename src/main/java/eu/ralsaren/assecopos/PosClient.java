/*
 * Runs a request and answer exchange with a POS terminal over a TCP socket. openStream connects on
 * demand and keeps the socket and its buffered streams for later calls until close. sendRequest
 * writes the frame built by PosDecoder and resends it until the terminal replies with a single ACK
 * byte. start and startWithListener then read frames with readBytes, answer each with ACK or NAK,
 * and loop over HOLD frames until a RESPONSE or ERROR arrives. The socket read timeout is shared
 * state, and each phase sets it before reading. I/O failures and timeouts in the public exchange
 * methods surface as WrappedException.
 */
package eu.ralsaren.assecopos;

import android.util.Log;

import eu.ralsaren.assecopos.enums.MessageType;
import work.exceptions.WrappedException;
import eu.ralsaren.assecopos.exceptions.PosParseException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

public class PosClient implements AutoCloseable {

    /**
     * Upper-case hex digits, indexed by nibble value in bytesToHex.
     */
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Timeouts in milliseconds: CONNECTION_TIMEOUT bounds connect, MESSAGE_TIMEOUT bounds each
     * frame read in start and startWithListener, and ACKNOWLEDGE_TIMEOUT is the base wait for an
     * ACK in sendRequest and checkIfPresent.
     */
    private final static int CONNECTION_TIMEOUT = 1000;
    private final static int MESSAGE_TIMEOUT = 30000;
    private final static int ACKNOWLEDGE_TIMEOUT = 2000;
    /**
     * When true, every frame sent and received is logged as hex, together with ACK and NAK
     * exchanges.
     */
    private static final boolean DEBUG = true;
    /**
     * Bounds how many HOLD or rejected frames the read loops accept before giving up.
     */
    private final static int RETRY_ATTEMPTS = 3;
    private String ipAddress;
    private int port;
    /**
     * Number of times sendRequest writes the request. Zero or less means nothing is written and
     * "Terminal unreachable" is thrown at once.
     */
    private int REQUEST_RETRY_ATTEMPTS = 3;

    /**
     * Created in openStream and cleared only in close, so successive exchanges on one client share
     * a connection.
     */
    private Socket socket;
    private BufferedInputStream bis;
    private BufferedOutputStream bos;

    public PosClient(String ipAddress, int port) {
        this.ipAddress = ipAddress;
        this.port = port;
    }

    /**
     * requestRetries sets how many times sendRequest writes the request before it gives up.
     */
    public PosClient(String ipAddress, int port, int requestRetries) {
        this.ipAddress = ipAddress;
        this.port = port;
        this.REQUEST_RETRY_ATTEMPTS = requestRetries;
    }

    /**
     * The socket and both buffered streams are created lazily and reused until close. A failed
     * connect is retried once on a new Socket; a second failure becomes a WrappedException.
     */
    private void openStream() throws WrappedException {
        if (socket == null) {
            socket = new Socket();
        }
        try {
            try {
                if (!socket.isConnected()) {
                    connectSocket();
                }
            } catch(IOException e) {
                socket = new Socket();
                connectSocket();
            }
            // close clears the streams together with the socket, so the next openStream wraps the
            // new socket's streams instead of stale ones.
            if (bis == null) {
                bis = new BufferedInputStream(socket.getInputStream());
            }
            if (bos == null) {
                bos = new BufferedOutputStream(socket.getOutputStream());
            }
        } catch (IOException e) {
            throw new WrappedException("Error opening stream", e);
        }
    }

    /**
     * Builds the address from the stored host and port on each call and waits at most
     * CONNECTION_TIMEOUT (1 s) for the connect.
     */
    private void connectSocket() throws IOException {
        SocketAddress address = new InetSocketAddress(ipAddress, port);
        socket.connect(address, CONNECTION_TIMEOUT);
    }

    /**
     * Writes the framed request and waits for one ACK byte, resending on a timeout or on any other
     * byte. Trace with 3 attempts and a silent terminal: waits of 2000, 4000 and 6000 ms, then
     * "Terminal unreachable". A NAK resends without lengthening the wait. Uses socket, bis and bos
     * directly, so openStream must have run first.
     */
    private void sendRequest(PosRequest request) throws WrappedException{
        PosDecoder decoder = new PosDecoder();
        int timeouts;
        int attempt;
        try {
            for (timeouts = 0, attempt = 0; attempt < REQUEST_RETRY_ATTEMPTS; attempt++) {
                // wait longer for the acknowledgement after every timeout
                socket.setSoTimeout(timeouts * ACKNOWLEDGE_TIMEOUT + ACKNOWLEDGE_TIMEOUT);
                if (DEBUG) {
                    Log.d("android => terminal", bytesToHex(decoder.prepareRequest(request)));
                }
                bos.write(decoder.prepareRequest(request));
                bos.flush();
                // Stays 0x00 when the read times out, so the ACK test below fails and the loop
                // writes again.
                byte acknowledge = 0x00;

                try {
                    // End of stream (-1) casts to 0xFF, which is not ACK, so it also leads to a
                    // resend.
                    acknowledge = (byte) bis.read();
                } catch (SocketTimeoutException e) {
                    timeouts++;
                    if(DEBUG) {
                        Log.d("android => terminal", "timeout " + timeouts);
                    }
                }

                if (acknowledge == PosDecoder.ACK) {
                    if(DEBUG){
                        Log.d("android <= terminal", "acknowledged");
                    }
                    break;
                }
            }
        } catch (IOException e) {
            throw new WrappedException("Error writing to stream" ,e);
        }
        // True only when the loop ran out without break, meaning no attempt was acknowledged.
        if(attempt >= REQUEST_RETRY_ATTEMPTS){
            throw new WrappedException("Terminal unreachable");
        }
    }

    /**
     * Sends the request, then reads frames until the terminal's final answer and returns the
     * PosResponse or PosError. Each frame that parses is acknowledged. HOLD frames only keep the
     * loop going. No setup is needed first, because openStream connects on demand.
     */
    public IPosCommand start(PosRequest request) throws WrappedException {

        openStream();
        // Throws when no ACK came, so frames are only read after an acknowledged request.
        sendRequest(request);
        int testAttempts = 0;
        PosDecoder decoder = new PosDecoder();
        byte[] message;
        try {
            // Replaces the short ACK timeout left by sendRequest, so each frame read may wait up
            // to 30 s.
            socket.setSoTimeout(MESSAGE_TIMEOUT);
            do {
                // One buffered stream for the whole exchange, so bytes read ahead (a RESPONSE right
                // behind a HOLD) stay for the next frame.
                message = readBytes(bis);
                if (DEBUG) {
                    Log.d("android <= terminal", bytesToHex(message));
                }

                MessageType type = null;
                try {
                    type = decoder.getMessageType(message);
                    switch (type) {
                        case RESPONSE:
                            PosResponse response = decoder.parseResponse(message);
                            // The ACK goes out before returning, so the terminal gets its
                            // acknowledgement even though the loop ends here.
                            sendACK(true);
                            return response;
                        case HOLD:
                            // The parsed hold is discarded here; only startWithListener passes
                            // holds on.
                            decoder.parseHold(message);
                            sendACK(true);
                            break;
                        case ERROR:
                            PosError error = decoder.parseError(message);
                            sendACK(true);
                            return error;
                    }
                } catch(PosParseException e) {
                    // A frame that fails type detection, the LRC check or field parsing is
                    // answered with NAK and counted like a HOLD.
                    sendACK(false);
                    type = null;
                }
                // A recognised type outside the three cases gets no ACK and ends the loop, so the
                // method returns null.
                if (type != null && type != MessageType.HOLD) {
                    break;
                }
                // Trace: three HOLD or rejected frames raise testAttempts to 3, and a fourth such
                // frame throws here.
                if (testAttempts >= RETRY_ATTEMPTS) {
                    throw new WrappedException("POS terminal response timeout");
                }
                testAttempts++;
            } while (true);
        } catch (SocketTimeoutException e){
            throw new WrappedException("POS terminal response timeout", e);
        } catch (IOException e) {
            throw new WrappedException("Error reading from stream", e);
        }
        return null;
    }

    /**
     * Runs the same exchange as start, but hands each parsed frame to the listener after its ACK
     * is sent. Only a PosResponse is returned. An ERROR frame yields null after the listener has
     * seen it. Rejected frames are not reported.
     */
    public PosResponse startWithListener(PosRequest request, IPosListener listener) throws WrappedException{

        openStream();
        sendRequest(request);
        int testAttempts = 0;
        PosDecoder decoder = new PosDecoder();
        byte[] message;
        try {
            socket.setSoTimeout(MESSAGE_TIMEOUT);
            do {
                message = readBytes(bis);
                if (DEBUG) {
                    Log.d("android <= terminal", bytesToHex(message));
                }

                MessageType type = null;
                try {
                    type = decoder.getMessageType(message);
                    switch (type) {
                        case RESPONSE:
                            PosResponse response = decoder.parseResponse(message);
                            sendACK(true);
                            listener.posMessage(response);
                            return response;
                        case HOLD:
                            PosHold hold = decoder.parseHold(message);
                            sendACK(true);
                            listener.posMessage(hold);
                            break;
                        case ERROR:
                            PosError error = decoder.parseError(message);
                            sendACK(true);
                            listener.posMessage(error);
                            return null;
                    }
                } catch(PosParseException e) {
                    sendACK(false);
                    type = null;
                }
                if (type != null && type != MessageType.HOLD) {
                    break;
                }
                if (testAttempts >= RETRY_ATTEMPTS) {
                    throw new WrappedException("POS terminal response timeout");
                }
                testAttempts++;
            } while (true);
        } catch (SocketTimeoutException e){
            throw new WrappedException("POS terminal response timeout", e);
        } catch (IOException e) {
            throw new WrappedException("Error reading from stream", e);
        }
        return null;
    }

    /**
     * Writes one ACK or NAK byte and flushes at once, so the terminal has it before the next frame
     * is read.
     */
    private void sendACK(boolean ack) throws IOException {
        bos.write((ack) ? PosDecoder.ACK : PosDecoder.NAK);
        bos.flush();
        if(DEBUG)
            Log.d("android => terminal", (ack) ? "acknowledged" : "not acknowledged");
    }

    /**
     * Reads one frame: bytes up to ETX and the LRC byte after it, or until the stream ends. Bytes
     * of a following frame stay in the stream. An immediate end of stream gives an empty array,
     * which the decoder reports as "Message too short".
     */
    private byte[] readBytes(BufferedInputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int b;
        while ((b = inputStream.read()) != -1) {
            byteBuffer.write(b);
            if (b == PosDecoder.ETX) {
                // The byte after ETX is the LRC. It is stored without inspection here, and
                // checkLrc validates it when the frame is parsed.
                b = inputStream.read();
                if (b != -1) {
                    byteBuffer.write(b);
                }
                break;
            }
        }

        return byteBuffer.toByteArray();
    }

    /**
     * Reports whether any of the first len bytes is ETX; len must not exceed bytes.length.
     */
    private boolean endOfText(byte[] bytes, int len){
        for(int i = 0; i < len; i++){
            if(bytes[i] == PosDecoder.ETX){
                return true;
            }
        }
        return false;
    }

    /**
     * Emits three characters per byte: two upper-case hex digits and a space. For example, 0x1C
     * gives v>>>4 = 1 → '1' and v & 0x0F = 12 → 'C', so "1C ". The result ends with a space, and
     * an empty array gives an empty string.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 3];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            hexChars[j * 3 + 2] = ' ';
        }
        return new String(hexChars);
    }

    /**
     * Closes input, output and socket in that order and clears the fields, so the next openStream
     * builds a new connection. IOException from closing is ignored.
     */
    @Override
    public void close() {
        try {
            if (bis != null) {
                bis.close();
            }
            if (bos != null) {
                bos.close();
            }
            if (socket != null) {
                socket.close();
            }
            bis = null;
            bos = null;
            socket = null;
        } catch (IOException ignored) {}
    }

    /**
     * Sends the test frame once with a 2 s wait and no retries. Returns true on ACK and false on
     * any other byte, including end of stream. A timeout throws WrappedException.
     */
    public boolean checkIfPresent() throws WrappedException{
        openStream();
        PosDecoder decoder = new PosDecoder();

        byte acknowledge = 0x00;
        try {
            // This timeout stays on the socket afterwards; sendRequest, start and
            // startWithListener set their own before reading.
            socket.setSoTimeout(ACKNOWLEDGE_TIMEOUT);
            if (DEBUG) {
                Log.d("android => terminal", bytesToHex(decoder.prepareTestRequest()));
            }
            bos.write(decoder.prepareTestRequest());
            bos.flush();

            try {
                acknowledge = (byte) bis.read();
            } catch (SocketTimeoutException e) {
                throw new WrappedException("Timeout", e);
            }

            if(acknowledge == PosDecoder.ACK) {
                if (DEBUG) {
                    Log.d("android <= terminal", "acknowledged");
                }
                return true;
            }

        } catch (IOException e) {
            throw new WrappedException("Error writing to stream" ,e);
        }
        return false;
    }

}
