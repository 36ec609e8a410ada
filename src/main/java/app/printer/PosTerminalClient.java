/*
 * Talks to a POS terminal over one TCP socket whose socket and buffered streams are kept in fields
 * between calls. transact and transactWithListener connect if needed, then resend the encoded
 * request until the terminal answers ACK (0x06). They then read reply frames up to ETX, answering
 * each with ACK, or with NAK (0x15) when parsing fails. HOLD frames and rejected frames keep the
 * loop waiting, while an ERROR or RESPONSE frame ends it. close() clears the shared fields, and
 * concurrent calls on one instance would share the same socket and streams.
 */
package app.printer;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import app.terminal.MessageType;
import app.terminal.exception.ProtocolException2;
import app.terminal.exception.TerminalException;

@SuppressLint("NewApi")
public class PosTerminalClient implements AutoCloseable {

    private String host;
    private int port;

    /**
     * Number of times sendRequest sends the request before giving up. It is 3 unless the
     * three-argument constructor sets it, and a value of zero or less fails at once as
     * unreachable.
     */
    private int retries = 3;

    private Socket socket;
    private BufferedInputStream input;
    private BufferedOutputStream output;

    private final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Writes each byte as two uppercase hex digits plus a space, so {0x02, 0x1C} becomes "02 1C "
     * with the trailing space. It is used for debug logging.
     */
    private static String toHexString(byte[] in) {
        char[] hex = new char[in.length * 3];
        int i = 0;
        for (byte b : in) {
            int b2 = b & 0xFF;
            hex[i++] = HEX_DIGITS[b2 >>> 4];
            hex[i++] = HEX_DIGITS[b2 & 0x0F];
            hex[i++] = ' ';
        }
        return new String(hex);
    }

    public PosTerminalClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public PosTerminalClient(String host, int port, int retries) {
        this.host = host;
        this.port = port;
        this.retries = retries;
    }

    /**
     * Waits at most 1000 ms for the connection.
     */
    private void connect() throws IOException {
        InetSocketAddress socketAddress = new InetSocketAddress(host, port);
        socket.connect(socketAddress, 1000);
    }

    /**
     * Looks only at the first length bytes, so a leftover byte from an earlier, longer read in the
     * same buffer cannot be taken for ETX.
     */
    private boolean containsEtx(byte[] message, int length) {
        for (int i = 0; i < length; ++i) {
            if (message[i] == 0x03) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the socket on first use. If connecting fails, a fresh Socket gets exactly one more
     * attempt, and a second failure becomes a TerminalException.
     */
    private void ensureConnected() throws TerminalException {

        if (socket == null) {
            socket = new Socket();
        }

        try {
            if (!socket.isConnected()) {
                connect();
            }
        } catch (IOException e) {
            try {
                socket = new Socket();
                connect();
            } catch (IOException e1) {
                throw new TerminalException("Error opening stream", e1);
            }
        }
        try {
            // The streams are kept across calls and recreated only after close() clears them.
            if (input == null) {
                input = new BufferedInputStream(socket.getInputStream());
            }

            if (output == null) {
                output = new BufferedOutputStream(socket.getOutputStream());
            }
        } catch (IOException e) {
            throw new TerminalException("Error opening stream", e);
        }
    }

    /**
     * Reads chunks of up to 1024 bytes until one contains ETX or the stream ends, and returns
     * everything read. The rest of the chunk holding ETX, such as the LRC byte, is kept as well.
     * An early end of stream can return an empty array, which parseMessageType rejects.
     */
    private byte[] readMessage(BufferedInputStream input) throws IOException {
        int length;
        ByteArrayOutputStream messageOs = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
        while ((length = input.read(buffer)) != -1) {
            messageOs.write(buffer, 0, length);
            if (containsEtx(buffer, length))
                break;
        }
        return messageOs.toByteArray();
    }

    /**
     * write sends the low byte of its int argument, so this puts 0x06 (ACK) or 0x15 (NAK) on the
     * wire.
     */
    private void sendAck(boolean positive) throws IOException {
        output.write(positive ? (char) 0x06 : (char) 0x15);
        output.flush();
        Log.d("android => terminal", positive ? "acknowledged" : "not acknowledged");
    }

    /**
     * Sends the whole frame and waits for one reply byte, up to retries times. The read timeout is
     * 2000 ms plus 2000 ms per earlier timeout, giving 2000, then 4000, then 6000 ms. Any reply
     * other than 0x06 counts as a failed attempt, including a NAK or the -1 of a closed stream,
     * which the cast turns into 0xFF.
     */
    private void sendRequest(PrintRequest request) throws TerminalException {
        MessageCodec codec = new MessageCodec();
        int i = 0;
        try {
            int timeoutCounter = 0;
            while (i < retries) {
                socket.setSoTimeout(2000 + timeoutCounter * 2000);
                byte reply = 0x00;
                Log.d("android => terminal", toHexString(codec.encodeRequest(request)));
                output.write(codec.encodeRequest(request));
                output.flush();
                try {
                    reply = (byte) input.read();
                }
                catch (SocketTimeoutException e) {
                    timeoutCounter++;
                    Log.d("android => terminal", "timeout " + timeoutCounter);
                }
                if (reply == 0x06) {
                    Log.d("android <= terminal", "acknowledged");
                    break;
                }
                ++i;
            }

        } catch (IOException e) {
            throw new TerminalException("Error writing to stream", e);
        }
        // i reaches retries only if no attempt saw ACK, because break leaves i below it.
        if (i >= retries) {
            throw new TerminalException("Terminal unreachable");
        }
    }

    public Message2 transact(PrintRequest request) throws TerminalException {

        // Must run first, because sendRequest writes to output and sets the socket timeout.
        ensureConnected();
        sendRequest(request);
        
        MessageCodec codec = new MessageCodec();

        MessageType messageType;
        try {
            int timeoutCounter = 0;
            // Each blocking read waits up to 30 s. A timeout is caught outside the loop, so it
            // ends the whole transaction rather than triggering another read.
            socket.setSoTimeout(30000);
            do {
                if (input == null) input = new BufferedInputStream(socket.getInputStream());

                byte[] replyMessage = readMessage(input);
    
                Log.d("android <= terminal", toHexString(replyMessage));

                messageType = null;
                try {
                    messageType = codec.parseMessageType(replyMessage);
                    // ACK goes out only after the frame fully parses. A parse failure sends NAK
                    // from the catch block instead.
                    switch (messageType) {
                        case ERROR:
                            ErrorMessage error = codec.parseError(replyMessage);
                            sendAck(true);
                            return error;
                        case HOLD:
                            // The HOLD frame is parsed, which checks its LRC and layout, and its
                            // text is then dropped.
                            codec.parseHold(replyMessage);
                            sendAck(true);
                            break;
                        case RESPONSE:
                            PrintResponse printResponse = codec.parseResponse(replyMessage);
                            sendAck(true);
                            return printResponse;
                    }
                } catch (ProtocolException2 e) {
                    sendAck(false);
                    messageType = null;
                }
                // Only a recognised type not handled by the switch leaves here. HOLD and
                // unparsable frames (NAK sent, so the terminal resends) go on waiting.
                if (messageType != null && messageType != MessageType.HOLD)
                    return null;
                // Counts HOLD and rejected frames: three are tolerated, and the fourth such frame
                // throws. The counter reads 1, 2 and 3 after the first three, and the fourth finds
                // it already at 3.
                if (timeoutCounter < 3) {
                    timeoutCounter++;
                } else {
                    throw new TerminalException("POS terminal response timeout");
                }
            } while (true);
        } catch (SocketTimeoutException e) {
            throw new TerminalException("POS terminal response timeout", e);
        } catch (IOException e) {
            throw new TerminalException("Error reading from stream", e);
        }
    }

    /**
     * Follows the same flow as transact, but also reports frames to listener: onHold for each
     * HOLD, onError for ERROR (then returns null), and onResponse for RESPONSE (then returns that
     * response). Each listener call comes after the ACK has been sent.
     */
    public PrintResponse transactWithListener(PrintRequest request, ResponseListener listener) throws TerminalException {

        ensureConnected();
        sendRequest(request);

        MessageCodec codec = new MessageCodec();

        MessageType messageType;
        try {
            int timeoutCounter = 0;
            socket.setSoTimeout(30000);
            do {
                if (input == null) input = new BufferedInputStream(socket.getInputStream());

                byte[] replyMessage = readMessage(input);

                Log.d("android <= terminal", toHexString(replyMessage));

                messageType = null;
                try {
                    messageType = codec.parseMessageType(replyMessage);
                    switch (messageType) {
                        case ERROR:
                            ErrorMessage error = codec.parseError(replyMessage);
                            sendAck(true);
                            listener.onError(error);
                            return null;
                        case HOLD:
                            HoldMessage hold = codec.parseHold(replyMessage);
                            sendAck(true);
                            listener.onHold(hold);
                            break;
                        case RESPONSE:
                            PrintResponse printResponse = codec.parseResponse(replyMessage);
                            sendAck(true);
                            listener.onResponse(printResponse);
                            return printResponse;
                    }
                } catch (ProtocolException2 e) {
                    sendAck(false);
                    messageType = null;
                }
                if (messageType != null && messageType != MessageType.HOLD) {
                    return null;
                }
                if (timeoutCounter < 3) {
                    timeoutCounter++;
                } else {
                    throw new TerminalException("POS terminal response timeout");
                }
            } while (true);
        } catch (SocketTimeoutException e) {
            throw new TerminalException("POS terminal response timeout", e);
        } catch (IOException e) {
            throw new TerminalException("Error reading from stream", e);
        }
    }

    /**
     * Closes input, output and socket in that order. If any close throws, the later ones are
     * skipped and the fields keep their values.
     */
    @Override
    public void close() {
        try {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            if (socket != null) {
                socket.close();
            }
            // Clearing the fields lets the next ensureConnected build a new socket and new
            // streams.
            input = null;
            output = null;
            socket = null;
        } catch (IOException ignore) {
            // Nothing left to do if closing fails
        }
    }
}
