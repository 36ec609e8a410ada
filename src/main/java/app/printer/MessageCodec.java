/*
 * Converts between print requests and responses and the terminal's byte frames. A frame is a run
 * of STX bytes (0x02), a two-byte type code, fields that are either fixed width or ended by the
 * separator 0x1C, an ETX byte (0x03) and an LRC byte. The LRC is the XOR of every byte after the
 * STX run up to and including ETX. encodeRequest builds such a frame. On receipt, parseMessageType
 * picks the type, and parseError, parseHold or parseResponse decodes the rest after checking the
 * LRC. Reading past the end of a short frame raises IndexOutOfBoundsException, which those three
 * parsers turn into ProtocolException2.
 */
package app.printer;

import android.text.TextUtils;

import java.util.ArrayList;

import app.terminal.MessageType;
import app.terminal.ResponseCode;
import app.terminal.exception.ProtocolException2;

class MessageCodec {

    private void addByte(ArrayList<Byte> numbers, byte number) {
        numbers.add(number);
    }

    private void addBytes(ArrayList<Byte> into, byte[] numbers) {
        for (byte num : numbers) {
            into.add(num);
        }
    }

    /**
     * Unboxes into a primitive array of the same length and order.
     */
    private byte[] toByteArray(ArrayList<Byte> byteArrayList) {
        byte[] result = new byte[byteArrayList.size()];
        for (int i = 0; i < byteArrayList.size(); ++i) {
            result[i] = byteArrayList.get(i);
        }
        return result;
    }

    /**
     * Skips the STX run, XORs every byte after it except the last, and compares the result with
     * the last byte. For example, 02 02 31 32 03 00 gives content 31 32 03, whose XOR is 00, so
     * the check passes. An empty frame, or one made only of STX bytes, has no room for an LRC and
     * is rejected as too short.
     */
    private void verifyLrc(byte[] message) throws ProtocolException2 {
        int stxCount = 0;
        while (stxCount < message.length && message[stxCount] == 0x02) {
            stxCount++;
        }
        if (message.length - stxCount - 1 < 0) {
            throw new ProtocolException2("Message too short");
        }
        byte[] content = new byte[message.length - stxCount - 1];
        System.arraycopy(message, stxCount, content, 0, content.length);

        if (message[message.length - 1] != lrcOfBytes(content)) {
            throw new ProtocolException2("LRC check failed");
        }
    }

    /**
     * Same XOR fold as lrcOfBytes, but over the boxed list that encodeRequest builds.
     */
    private Byte lrcOfList(ArrayList<Byte> content) {
        byte lrc = 0;
        for (Byte b : content) {
            lrc ^= b;
        }
        return lrc;
    }

    private Byte lrcOfBytes(byte[] content) {
        byte lrc = 0;
        for (byte b : content) {
            lrc ^= Byte.valueOf(b);
        }
        return lrc;
    }

    /**
     * Rejects a frame whose checksum does not match before any field is read.
     */
    private void validateResponse(byte[] message, MessageType messageType) throws ProtocolException2 {

        verifyLrc(message);

        int stxCount = 0;
        while (stxCount < message.length && message[stxCount] == 0x02) {
            stxCount++;
        }

    }

    /**
     * Copies bytes from offset up to, but not including, the first terminator or the end of the
     * array. It returns an empty array when offset already sits on a terminator or beyond the end,
     * so a large offset never throws here.
     */
    private byte[] readField(byte[] haystack, int offset, byte terminator) {
        ArrayList<Byte> output = new ArrayList<Byte>();
        while (offset < haystack.length && haystack[offset] != terminator) {
            output.add(haystack[offset]);
            offset++;
        }
        return toByteArray(output);
    }

    private byte[] readFieldUntilSeparator(byte[] haystack, int offset) {
        return readField(haystack, offset, (byte) 0x1C);
    }

    /**
     * Takes exactly count bytes, separators included. If the frame ends first, System.arraycopy
     * throws an IndexOutOfBoundsException subtype, which the parsers report as a malformed
     * message.
     */
    private byte[] copyRange(byte[] haystack, int offset, int count) {
        byte[] result = new byte[count];
        System.arraycopy(haystack, offset, result, 0, count);
        return result;
    }

    /**
     * Returns the index of the first needle at or after offset, or haystack.length if there is
     * none. Callers add 1 to step past the separator. After the last field that index lies beyond
     * the end, so the next message[pos] read throws.
     */
    private int indexOfDelimiter(byte[] haystack, int offset, byte needle) {
        while (offset < haystack.length && haystack[offset] != needle) {
            offset++;
        }
        return offset;
    }

    /**
     * Needs STX at index 0 and a two-byte type code right after the leading STX bytes. The code is
     * decoded with the platform default charset.
     */
    public MessageType parseMessageType(byte[] message) throws ProtocolException2 {
        int pos = 0;
        while (pos < message.length && message[pos] == 0x02)
            pos++;

        // A pos of 0 means the frame does not start with STX. Fewer than two bytes after the STX
        // run leaves no room for the type code.
        if (pos == 0 || message.length - pos < 2)
        {
            throw new ProtocolException2("Invalid start of message");
        }

        MessageType messageType = MessageType.fromCode(new String(copyRange(message, pos, 2)));

        if (messageType == null) {
            throw new ProtocolException2("Unknown message type");
        }

        return messageType;
    }

    public ErrorMessage parseError(byte[] message) throws ProtocolException2 {
        ErrorMessage.Builder errorBuilder = new ErrorMessage.Builder();

        // The checksum is checked first, so a corrupt frame fails before its text is decoded.
        validateResponse(message, MessageType.ERROR);

        try {
            int pos = 0;
            while (message[pos] == 0x02)
                pos++;

            // Steps over the two-byte type code and the six bytes after it to reach the text. With
            // two STX bytes, for example, the text starts at index 10.
            pos+=8;

            // If the byte here is ETX, the text is empty: setPayload is never called and the text
            // stays null. Otherwise the text runs up to the ETX.
            if (!(message[pos] == 0x03)) {
                errorBuilder.setPayload(readField(message, pos, (byte) 0x03));
            }
        } catch (IndexOutOfBoundsException e) {
            throw new ProtocolException2("Malformed message");
        }

        return errorBuilder.build();
    }

    public HoldMessage parseHold(byte[] message) throws ProtocolException2 {
        HoldMessage.Builder holdBuilder = new HoldMessage.Builder();

        validateResponse(message, MessageType.ERROR);

        try {
            int pos = 0;
            while (message[pos] == 0x02)
                pos++;

            // Same layout as an error frame: the text begins eight bytes after the STX run and
            // ends at ETX.
            pos+=8;

            if (!(message[pos] == 0x03)) {
                holdBuilder.setPayload(readField(message, pos, (byte) 0x03));
            }
        } catch (IndexOutOfBoundsException e) {
            throw new ProtocolException2("Malformed message");
        }

        return holdBuilder.build();
    }

    /**
     * Wraps readResponse so that a read past the end of a truncated frame surfaces as
     * ProtocolException2 rather than an unchecked exception.
     */
    public PrintResponse parseResponse(byte[] message) throws ProtocolException2 {
        try {
            return readResponse(message);
        } catch (IndexOutOfBoundsException e) {
            throw new ProtocolException2("Malformed message");
        }
    }

    /**
     * Walks the frame front to back with one cursor, pos. The field order is fixed, so each step
     * depends on every earlier step having moved pos correctly.
     */
    private PrintResponse readResponse(byte[] message) throws ProtocolException2 {
        PrintResponse.ResponseBuilder responseBuilder = new PrintResponse.ResponseBuilder();

        validateResponse(message, MessageType.ERROR);

        int pos = 0;
        while (message[pos] == 0x02)
            pos++;

        // skip the two-byte message type
        pos += 2;

        // A fixed-width header follows the type code, in widths of 2, 2, 4, 2, 2, 6, 4 and 6
        // bytes. With two STX bytes the remark therefore begins at index 32.
        responseBuilder.setHeader(copyRange(message, pos, 2)); pos += 2;
        responseBuilder.setBody(copyRange(message, pos, 2)); pos += 2;
        responseBuilder.setCaption(copyRange(message, pos, 4)); pos += 4;
        responseBuilder.setMessageType(copyRange(message, pos, 2)); pos += 2;
        responseBuilder.setStatus(copyRange(message, pos, 2)); pos += 2;
        responseBuilder.setCurrencyCode(copyRange(message, pos, 6)); pos += 6;
        responseBuilder.setDescription(copyRange(message, pos, 4)); pos += 4;
        responseBuilder.setPrefix(copyRange(message, pos, 6)); pos += 6;
        // pos stays at the start of the remark, not after it. The separator search below begins
        // there and lands just past the next 0x1C, whatever the remark's real length.
        responseBuilder.setRemark(copyRange(message, pos, 6));

        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;

        responseBuilder.setCardNumber(readFieldUntilSeparator(message, pos));

        // Two steps move past the card number's separator and then past one unread field, leaving
        // pos at the expiry field.
        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;
        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;

        responseBuilder.setExpiry(copyRange(message, pos, 2));
        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;
        if (!TextUtils.isEmpty(responseBuilder.getTimestamp()) || message[pos] != 0x1c) {
            responseBuilder.setExpiry(copyRange(message, pos, 2));
        }

        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;

        // A byte other than 0x1C at pos means the field is not empty. Only its first byte is kept,
        // and the separator search then skips whatever else the field holds.
        if (message[pos] != 0x1c) {
            responseBuilder.setResult(copyRange(message, pos, 1));
            pos++;
        }
        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;
        responseBuilder.setSequence(readFieldUntilSeparator(message, pos));
        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;
        responseBuilder.setTerminalId(copyRange(message, pos, 4));
        // Three steps pass over two unread fields after the terminal id and leave pos at the
        // signature field.
        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;
        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;
        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;

        // When the status is ACCEPTED_WITHOUT_AUTHORIZATION, the signature is read even if the
        // field is empty, which yields a zero-length array rather than leaving it unset.
        if (responseBuilder.getStatus() == ResponseCode.ACCEPTED_WITHOUT_AUTHORIZATION || message[pos] != 0x1c) {
            responseBuilder.setSignature(readFieldUntilSeparator(message, pos));
        }

        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;
        responseBuilder.setTrailer(readFieldUntilSeparator(message, pos));
        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;

        if (message[pos] != 0x1c) {
            responseBuilder.setTail(readFieldUntilSeparator(message, pos));
        }

        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;
        if (message[pos] != 0x1c) {
            responseBuilder.setTimestamp(readFieldUntilSeparator(message, pos));
        }

        // Each call moves pos to the start of the next field. Seven calls land on the seventh
        // field after the timestamp's, so six fields go unread before the amount.
        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;
        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;
        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;
        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;
        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;
        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;
        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;

        if (message[pos] != 0x1c) {
            responseBuilder.setAmount(readFieldUntilSeparator(message, pos));
        }

        // Skips one unread field between the amount and the reference.
        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;
        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;
        if (message[pos] != 0x1c) {
            responseBuilder.setReference(readFieldUntilSeparator(message, pos));
        }

        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;
        if (message[pos] != 0x1c) {
            responseBuilder.setCurrency(readFieldUntilSeparator(message, pos));
        }

        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;
        if (message[pos] != 0x1c) {
            responseBuilder.setFlag(copyRange(message, pos, 1)[0]); pos++;
        }

        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;
        // A non-empty field here holds five fixed-width parts back to back, 10+4+12+4+12 = 42
        // bytes. If fewer than 42 bytes remain in the frame, the read throws and is reported as a
        // malformed message.
        if (message[pos] != 0x1c) {
            responseBuilder.setCardHolder(copyRange(message, pos, 10)); pos += 10;
            responseBuilder.setMemo(copyRange(message, pos, 4)); pos += 4;
            responseBuilder.setMerchant(copyRange(message, pos, 12)); pos += 12;
            responseBuilder.setPrinter(copyRange(message, pos, 4)); pos += 4;
            responseBuilder.setLabel(copyRange(message, pos, 12)); pos += 12;
        }

        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;
        if (message[pos] != 0x1c) {
            responseBuilder.setSuccessFlag(copyRange(message, pos, 1)[0]); pos++;
        }

        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;
        if (message[pos] != 0x1c) {
            responseBuilder.setMessage(readFieldUntilSeparator(message, pos));
        }

        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;
        if (message[pos] != 0x1c) {
            responseBuilder.setReceipt(readFieldUntilSeparator(message, pos));
        }

        // The fixed-width fields from here on (2, 69, 69, 16 and 12 bytes) copy that many bytes
        // from the field start. The separator search also resumes from the field start, so a
        // field's actual length never shifts the fields after it.
        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;
        if (message[pos] != 0x1c) {
            responseBuilder.setFooter(copyRange(message, pos, 2));
        }

        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;
        if (message[pos] != 0x1c) {
            responseBuilder.setPayload(copyRange(message, pos, 69));
        }

        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;
        if (message[pos] != 0x1c) {
            responseBuilder.setDetailLine(copyRange(message, pos, 69));
        }

        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;
        if (message[pos] != 0x1c) {
            responseBuilder.setCode(copyRange(message, pos, 16));
        }

        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;
        if (message[pos] != 0x1c) {
            responseBuilder.setSubtitle(readFieldUntilSeparator(message, pos));
        }

        pos = indexOfDelimiter(message, pos, (byte) 0x1C) + 1;
        if (message[pos] != 0x1c) {
            responseBuilder.setNote(copyRange(message, pos, 12));
        }

        pos = indexOfDelimiter(message, pos, (byte) 0x1C);

        return responseBuilder.build();
    }

    /**
     * Builds a frame from the request's byte arrays in a fixed order, followed by ETX and the LRC,
     * and then places two STX bytes in front. A null array makes addBytes throw
     * NullPointerException.
     */
    public byte[] encodeRequest(PrintRequest request) {

        ArrayList<Byte> output = new ArrayList<>();

        // The first eight arrays are joined with no separator between them. The first 0x1C comes
        // only after the heading.
        addBytes(output, request.getMessageType());
        addBytes(output, request.getCaption());
        addBytes(output, request.getRemark());
        addBytes(output, request.getSubheading());
        addBytes(output, request.getSaleType());
        addBytes(output, request.getLineSeparator());
        addBytes(output, request.getTerminator());
        addBytes(output, request.getHeading());
        addByte(output, (byte) 0x1C);
        addBytes(output, request.getLabel());
        // Back-to-back separators stand for empty fields between them.
        addByte(output, (byte) 0x1C);
        addByte(output, (byte) 0x1C);
        addBytes(output, request.getHeader());
        addByte(output, (byte) 0x1C);
        addBytes(output, request.getCodePage());
        // Four separators in a row close the code page field and then leave three empty fields.
        addByte(output, (byte) 0x1C);
        addByte(output, (byte) 0x1C);
        addByte(output, (byte) 0x1C);
        addByte(output, (byte) 0x1C);
        addBytes(output, request.getFooter());
        addByte(output, (byte) 0x1C);
        addByte(output, (byte) 0x1C);
        addByte(output, (byte) 0x1C);
        addBytes(output, request.getMemo());
        addByte(output, (byte) 0x1C);
        addBytes(output, request.getSubtitle());
        addByte(output, (byte) 0x1C);
        addBytes(output, request.getTitle());
        addByte(output, (byte) 0x1C);
        addBytes(output, request.getBody());
        addBytes(output, request.getPrefix());
        addBytes(output, request.getSuffix());
        addByte(output, (byte) 0x1C);
        addBytes(output, request.getAlignment());
        addByte(output, (byte) 0x1C);
        addBytes(output, request.getFormattedText());
        addByte(output, (byte) 0x1C);

        output.add((byte) 0x03);
        // The LRC is taken before the STX bytes are added, so it covers the fields and the ETX.
        // This matches verifyLrc, which skips the STX run. For example, if the only bytes before
        // ETX were 31 32, the LRC would be 31^32^03 = 00.
        output.add(lrcOfList(output));

        // add(0, ...) shifts everything right, so the finished frame begins 02 02.
        output.add(0, (byte) 0x02);
        output.add(0, (byte) 0x02);

        return toByteArray(output);
    }
}
