/*
 * Talks to a payment terminal over one TCP socket, using MessageCodec for framing. Each public
 * send method opens the connection first, creating the socket and buffered streams lazily and
 * keeping them for later calls. It then resends the request until the terminal answers ACK, and
 * reads frames until a final response or error arrives, answering each with ACK or NAK. Hold
 * frames only prolong the wait; the listener variant also passes parsed frames to a
 * TerminalCallback. close releases everything and clears the fields, so the next send reconnects.
 */
package app.message;

import eu.ralsaren.assecopos.enums.MessageType;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import work.exceptions.MessageException;
import work.exceptions.WrappedException;

@SuppressLint("NewApi")
public class TerminalClient implements AutoCloseable {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase hex digits plus a space, so n bytes give 3n characters with
     * a trailing space; for example, {0x02, 0x1C} gives "02 1C ".
     */
    private static String toHexString(byte[] bytes) {
        char[] out = new char[bytes.length * 3];
        for (int i = 0; i < bytes.length; i++) {

            // Masking maps a negative byte such as (byte) 0x9C to 156, so the shifts index the
            // digits 9 and C rather than a negative position.
            int v = bytes[i] & 0xFF;
            out[i * 3] = HEX_DIGITS[v >>> 4];
            out[i * 3 + 1] = HEX_DIGITS[v & 0x0F];
            out[i * 3 + 2] = ' '; // space separator

        }
        return new String(out);
    }
    private String host;
    private int port;
    private BufferedInputStream input;
    private BufferedOutputStream output;

    private Socket socket;
    /**
     * Number of send attempts; the two-argument constructor keeps this default of 3.
     */
    private int retryCount = 3;

    public TerminalClient(String host, int port, int retryCount) {
        this.host = host;
        this.port = port;
        this.retryCount = retryCount;
    }

    public TerminalClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Waits at most 1000 ms for the connection; a refusal or timeout reaches openConnection as
     * IOException.
     */
    private void connect() throws IOException {
        InetSocketAddress socketAddress = new InetSocketAddress(this.host, this.port);
        this.socket.connect(socketAddress, 1000);
    }

    private boolean containsEtx(byte[] bytes, int read) {
        for (int i = 0; i < read; i++) {
            if (bytes[i] == 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the socket on first use and connects if it is not yet connected. If the connect
     * fails, it tries once more with a new Socket before wrapping the second error.
     */
    private void openConnection() throws WrappedException {
        if (this.socket == null) {
            this.socket = new Socket();
        }

        try {
            if (!this.socket.isConnected()) {
                connect();
            }
        } catch (IOException e) {
            try {
                this.socket = new Socket();
                connect();
            } catch (IOException e2) {
                throw new WrappedException("Error opening stream", e2);
            }
        }

        // Streams are built once and reused while non-null. close nulls them, so they are rebuilt
        // on the next socket.
        try {
            if (this.input == null) {
                this.input = new BufferedInputStream(this.socket.getInputStream());
            }
            if (this.output == null) {
                this.output = new BufferedOutputStream(this.socket.getOutputStream());
            }
        } catch (IOException e3) {
            throw new WrappedException("Error opening stream", e3);
        }
    }

    // Reads one frame: up to ETX (0x03) and the LRC byte after it, or until the stream ends; a
    // following frame stays in the stream
    private byte[] readMessage(BufferedInputStream inputStream) throws IOException {
        int read;
        ByteArrayOutputStream collected = new ByteArrayOutputStream();
        // Reads one byte at a time, each read limited by the socket timeout. If the stream ends
        // first, the bytes collected so far are returned, possibly none, and an empty array then
        // fails parseMessageType.
        while ((read = inputStream.read()) != -1) {
            collected.write(read);
            if (read == 0x03) {
                read = inputStream.read();
                if (read != -1) {
                    collected.write(read);
                }
                break;
            }
        }

        ByteArrayOutputStream byteArrayOutputStream = collected;
        return byteArrayOutputStream.toByteArray();
    }

    // Sends ACK (0x06) or NAK (0x15)
    private void sendAck(boolean acknowledged) throws IOException {
        this.output.write(acknowledged ? 6 : 21);
        this.output.flush();

        Log.d("android => terminal", acknowledged ? "acknowledged" : "not acknowledged");
    }

    /**
     * Sends the full frame up to retryCount times and waits for one reply byte after each send;
     * only ACK stops the loop. The read timeout is 2000 ms plus 2000 ms per timeout so far (2000,
     * 4000, 6000 ms). A non-ACK reply such as NAK uses up an attempt without lengthening the
     * timeout.
     */
    private void sendWithRetry(TerminalRequest terminalRequest) throws WrappedException {
        byte readByte;
        int fails = 0;
        MessageCodec messageCodec = new MessageCodec();
        try {
            int i = 0;
            while (true) {
                if (i >= this.retryCount) {
                    break;
                }
                this.socket.setSoTimeout((fails * 2000) + 2000);

                Log.d("android => terminal", toHexString(messageCodec.encodeRequest(terminalRequest)));
                this.output.write(messageCodec.encodeRequest(terminalRequest));

                this.output.flush();
                try {
                    // End of stream returns -1, which casts to byte -1 and, like any non-ACK byte,
                    // just uses up an attempt.
                    readByte = (byte) this.input.read();
                } catch (SocketTimeoutException e) {
                    fails++;
                    Log.d("android => terminal", "timeout " + fails);
                    readByte = (byte) 0;
                }
                if (readByte == 6) {
                    Log.d("android <= terminal", "acknowledged");

                    break;
                }
                i++;
            }
            // i reaches retryCount only when no attempt got ACK. With retryCount 0 or less,
            // nothing is sent and this throws at once.
            if (i >= this.retryCount) {
                throw new WrappedException("Terminal unreachable");
            }
        } catch (IOException e2) {
            throw new WrappedException("Error writing to stream", e2);
        }
    }

    /**
     * Each read of a byte may wait up to 30 s, and a timeout becomes the response-timeout error. A
     * frame is ACKed only after it parses; a parse failure gets NAK instead. RESPONSE and ERROR
     * frames are returned, while HOLD frames are parsed and then discarded.
     */
    public TerminalMessage sendForResponse(TerminalRequest terminalRequest) throws WrappedException {
        boolean z;
        openConnection();
        this.sendWithRetry(terminalRequest);
        MessageCodec messageCodec = new MessageCodec();
        try {
            this.socket.setSoTimeout(30000);
            int i = 0;
            while (true) {
                // the stream opened in openConnection is kept, so bytes read ahead stay for the next frame
                byte[] readMessage = readMessage(this.input);
                Log.d("android <= terminal", toHexString(readMessage));
                MessageType messageType = null;
                try {
                    messageType = messageCodec.parseMessageType(readMessage);
                    switch (messageType) {
                        case RESPONSE:
                            TerminalResponse parseResponse = messageCodec.parseResponse(readMessage);
                            sendAck(true);
                            return parseResponse;
                        case HOLD:
                            messageCodec.parseHold(readMessage);
                            sendAck(true);
                            break;
                        case ERROR:
                            ErrorMessage parseError = messageCodec.parseError(readMessage);
                            sendAck(true);
                            return parseError;
                        default:
                            break;
                    }
                } catch (MessageException e) {
                    sendAck(false);
                    messageType = null;
                }
                // Only a frame that failed to parse (null type) or HOLD keeps the loop going.
                if (messageType == null || messageType == MessageType.HOLD) {
                    z = false;
                } else {
                    z = true;
                }
                // A parsed type that the switch does not handle falls through to here and ends the
                // call with null.
                if (z) {
                    return null;
                }
                // The counter is never reset, so HOLD and unparseable frames add up. Three are
                // tolerated and the fourth throws, for example two holds, one bad frame and then
                // another hold.
                if (i >= 3) {
                    throw new WrappedException("POS terminal response timeout");
                }
                i++;
            }
        } catch (SocketTimeoutException e2) {
            throw new WrappedException("POS terminal response timeout", e2);
        } catch (IOException e3) {
            throw new WrappedException("Error reading from stream", e3);
        }
    }

    /**
     * Same exchange as sendForResponse, with each parsed frame passed to the callback after its
     * ACK. For an ERROR frame the method returns null, so the error reaches the caller only
     * through onError.
     */
    public TerminalResponse sendForResponseWithListener(TerminalRequest terminalRequest, TerminalCallback callback) throws WrappedException {
        boolean z;
        openConnection();
        sendWithRetry(terminalRequest);
        MessageCodec messageCodec = new MessageCodec();
        try {
            socket.setSoTimeout(30000);
            int i = 0;
            while (true) {
                // the stream opened in openConnection is kept, so bytes read ahead stay for the next frame
                byte[] readMessage = readMessage(this.input);
                Log.d("android <= terminal", toHexString(readMessage));
                MessageType messageType = null;
                try {
                    messageType = messageCodec.parseMessageType(readMessage);
                    switch (messageType) {
                        case RESPONSE:
                            TerminalResponse response = messageCodec.parseResponse(readMessage);
                            sendAck(true);
                            callback.onResponse(response);
                            return response;
                        case HOLD:
                            HoldMessage holdMessage = messageCodec.parseHold(readMessage);
                            sendAck(true);
                            callback.onHold(holdMessage);
                            break;
                        case ERROR:
                            ErrorMessage error = messageCodec.parseError(readMessage);
                            sendAck(true);
                            callback.onError(error);
                            return null;
                        default:
                            break;
                    }
                } catch (MessageException e) {
                    sendAck(false);
                    messageType = null;
                }
                if (messageType == null || messageType == MessageType.HOLD) {
                    z = false;
                } else {
                    z = true;
                }
                if (z) {
                    return null;
                }
                if (i >= 3) {
                    throw new WrappedException("POS terminal response timeout");
                }
                i++;
            }
        } catch (SocketTimeoutException e) {
            throw new WrappedException("POS terminal response timeout", e);
        } catch (IOException e2) {
            throw new WrappedException("Error reading from stream", e2);
        }
    }

    @Override
    public void close() {
        // Closes input, output and then socket, and clears all three fields. If a close throws
        // IOException, the remaining closes and the clearing are skipped and the exception is
        // dropped.
        try {
            if (this.input != null) {
                this.input.close();
            }
            if (this.output != null) {
                this.output.close();
            }
            if (this.socket != null) {
                this.socket.close();
            }
            this.input = null;
            this.output = null;
            this.socket = null;
        } catch (IOException e) {
        }
    }
}
