/*
 * Converts between request and response objects and the byte frames exchanged with the terminal.
 * encodeRequest lays request values into FS-separated fields, then adds ETX, an XOR checksum and
 * two leading STX bytes. On the way in, parseMessageType reads the type code so the caller can
 * choose parseResponse, parseHold or parseError. Each of those checks the checksum first, skips
 * the leading STX run and reads fields by fixed offsets and FS positions. The class holds no
 * fields, so one instance can serve any number of calls.
 */
package app.message;

import eu.ralsaren.assecopos.enums.MessageType;
import eu.ralsaren.assecopos.enums.TransactionFlag;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

import work.exceptions.MessageException;

class MessageCodec {
    private void appendByte(ArrayList<Byte> list, byte b) {
        list.add(b);
    }

    private void appendBytes(ArrayList<Byte> list, byte[] bytes) {
        for (byte value : bytes) {
            list.add(value);
        }
    }

    private byte[] toByteArray(ArrayList<Byte> list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            bytes[i] = list.get(i);
        }
        return bytes;
    }

    // The last byte is the XOR of everything after the leading STX bytes
    private void verifyLrc(byte[] bytes) throws MessageException {
        // Skips every leading STX. Example: for 02 02 41 42 03 L the scan stops at index 2, the
        // payload is 41 42 03, and L must equal 41^42^03 = 00.
        int i = 0;
        while (i < bytes.length && bytes[i] == 2) {
            i++;
        }
        // An empty frame, or one made only of STX bytes, has no checksum byte; the payload length
        // would be negative, so the frame is rejected here.
        if ((bytes.length - 1) - i < 0) {
            throw new MessageException("LRC check failed");
        }
        byte[] payload = new byte[((bytes.length - 1) - i)];
        System.arraycopy(bytes, i, payload, 0, payload.length);
        if (bytes[bytes.length - 1] != computeLrc(payload)) {
            throw new MessageException("LRC check failed");
        }
    }

    /**
     * XOR-folds the list starting from zero. encodeRequest calls it after ETX is added but before
     * the STX bytes are prepended, so it covers the same span that verifyLrc recomputes.
     */
    private Byte computeLrcOfList(ArrayList<Byte> arrayList) {
        Byte b = 0;
        Iterator<Byte> it = arrayList.iterator();
        while (it.hasNext()) {
            b = Byte.valueOf((byte) (b.byteValue() ^ it.next().byteValue()));
        }
        return b;
    }

    /**
     * Array form of the same fold; an empty array yields zero.
     */
    private Byte computeLrc(byte[] bytes) {
        Byte b = 0;
        for (byte value : bytes) {
            b = Byte.valueOf((byte) (b.byteValue() ^ value));
        }
        return b;
    }

    /**
     * Runs the checksum check, so each parser throws MessageException before reading any field of
     * a corrupted frame.
     */
    private void verifyFrame(byte[] bytes, MessageType messageType) throws MessageException {
        verifyLrc(bytes);
        int i = 0;
        while (i < bytes.length && bytes[i] == 2) {
            i++;
        }
    }

    /**
     * Copies bytes from start up to, but not including, the first terminator, or to the end of the
     * array when there is none. A start on a terminator, or at or past the end, gives an empty
     * array instead of throwing.
     */
    private byte[] readField(byte[] src, int start, byte terminator) {
        int i = start;
        ArrayList<Byte> list = new ArrayList<>();
        while (i < src.length && src[i] != terminator) {
            int i2 = i + 1;
            list.add(src[i]);
            i = i2;
        }
        return toByteArray(list);
    }

    private byte[] readFieldUntilFs(byte[] src, int start) {
        return readField(src, start, (byte) 28);
    }

    /**
     * Fixed-width read. System.arraycopy throws IndexOutOfBoundsException when the frame is
     * shorter than start plus length, and parseResponse maps that to MessageException.
     */
    private byte[] copyRange(byte[] source, int start, int length) {
        byte[] dest = new byte[length];
        System.arraycopy(source, start, dest, 0, length);

        return dest;
    }

    /**
     * Returns the first terminator index at or after start, or src.length if none is found. A
     * caller that then reads data[idx] on a truncated frame gets IndexOutOfBoundsException.
     */
    private int indexOfDelimiter(byte[] src, int start, byte terminator) {
        int i = start;
        while (i < src.length && src[i] != terminator) {
            ++i;
        }
        return i;
    }

    /**
     * The type code is the two bytes after the leading STX bytes, decoded with the platform
     * default charset.
     */
    public MessageType parseMessageType(byte[] bytes) throws MessageException {
        // At least one STX must sit at index 0; anything else is rejected before the scan.
        if (bytes.length == 0 || bytes[0] != 2) {
            throw new MessageException("Invalid start of message");
        }
        int i = 0;
        while (i < bytes.length && bytes[i] == 2) {
            i++;
        }
        // Two type bytes must follow the STX run; for example, 02 02 41 has only one and is
        // rejected.
        if (bytes.length - i < 2) {
            throw new MessageException("Unknown message type");
        }
        MessageType fromCode = MessageType.fromCode(new String(copyRange(bytes, i, 2)));
        if (fromCode != null) {
            return fromCode;
        }
        throw new MessageException("Unknown message type");
    }

    public ErrorMessage parseError(byte[] bytes) throws MessageException {
        ErrorMessage.Builder builder = new ErrorMessage.Builder();
        // A checksum failure throws here, and TerminalClient answers the frame with NAK.
        verifyFrame(bytes, MessageType.ERROR);
        int i = 0;
        while (i < bytes.length && bytes[i] == 2) {
            i++;
        }
        // The text starts eight bytes past the STX run, after the two-byte type code and six
        // further bytes; with two STX bytes that is index 10.
        int i2 = i + 8;
        if (i2 >= bytes.length) {
            throw new MessageException("Invalid message length");
        }
        // If that byte is already ETX, the text is empty and setText is skipped, so getText
        // returns null rather than "". Otherwise readField stops before ETX, which leaves out ETX
        // and the checksum byte.
        if (bytes[i2] != 3) {
            builder.setText(readField(bytes, i2, (byte) 3));
        }
        return builder.build();
    }

    /**
     * Same layout and checks as parseError: text from eight bytes past the STX run up to ETX.
     */
    public HoldMessage parseHold(byte[] bytes) throws MessageException {
        HoldMessage.Builder builder = new HoldMessage.Builder();
        verifyFrame(bytes, MessageType.ERROR);
        int i = 0;
        while (i < bytes.length && bytes[i] == 2) {
            i++;
        }
        int i2 = i + 8;
        if (i2 >= bytes.length) {
            throw new MessageException("Invalid message length");
        }
        if (bytes[i2] != 3) {
            builder.setText(readField(bytes, i2, (byte) 3));
        }
        return builder.build();
    }

    /**
     * readResponse indexes and copies fixed widths without length checks, so a frame shorter than
     * its layout raises IndexOutOfBoundsException. That is reported as the same MessageException
     * the other parsers throw, which leads the client to send NAK.
     */
    public TerminalResponse parseResponse(byte[] data) throws MessageException {
        try {
            return readResponse(data);
        } catch (IndexOutOfBoundsException e) {
            throw new MessageException("Invalid message length");
        }
    }

    private TerminalResponse readResponse(byte[] data) throws MessageException {
        // Each field goes to the builder setter whose TerminalResponse getter callers read for it
        // (card number -> setDate/getApproval, authorization code -> setReferenceNo/getResponseCode,
        // TID -> setReceiptHeader/getReferenceNo, MID -> setReceiptFooter/getReceiptHeader, card
        // name -> setMerchantName/getReceiptFooter, display message -> setMerchantAddress/
        // getMerchantName, EMV data -> setPrinted/getErrorText); fields no getter returns fill the
        // remaining setters.
        TerminalResponse.Builder builder = new TerminalResponse.Builder();

        // Passing this check guarantees at least one non-STX byte, so the unbounded scan below
        // stops inside the array.
        verifyFrame(data, MessageType.ERROR);
        int startIdx = 0;
        while (data[startIdx] == 2) {
            startIdx++;
        }


        // Skips the two-byte type code already read by parseMessageType.
        int offset = startIdx + 2;

        // Fixed-width header fields follow with widths 2, 2, 4, 2, 2, 6, 4, 6 and 6. With two STX
        // bytes they start at 4, 6, 8, 12, 14, 16, 22, 26 and 32.
        builder.setSessionId(copyRange(data, offset, 2));
        offset += 2;

        builder.setMerchantRef(copyRange(data, offset, 2));
        offset += 2;

        builder.setTerminalRef(copyRange(data, offset, 4));
        offset += 4;

        builder.setStatus(copyRange(data, offset, 2));
        offset += 2;

        builder.setStatusFlag(copyRange(data, offset, 2));
        offset += 2;

        builder.setMessage(copyRange(data, offset, 6));
        offset += 6;

        builder.setReceiptText(copyRange(data, offset, 4));
        offset += 4;

        builder.setTimestamp(copyRange(data, offset, 6));
        offset += 6;

        // offset is not advanced past this last header field, so the FS search below starts at its
        // first byte. It finds the FS closing the header only if these six bytes hold no FS.
        builder.setAuthCode(copyRange(data, offset, 6));

        // From here on, fields vary in length and each ends at an FS. Counting the card label
        // after the header's FS as field 1, field 2 is skipped and the response code is read from
        // the start of field 3.
        int idx = indexOfDelimiter(data, offset, (byte) 0x1C);
        byte[] cardLabelBytes = readFieldUntilFs(data, idx + 1);
        idx = indexOfDelimiter(data, idx + 1, (byte) 0x1C);
        idx = indexOfDelimiter(data, idx + 1, (byte) 0x1C);
        builder.setCardLabel(cardLabelBytes);

        int responseCodeStart = idx + 1;
        byte[] respNoResponse = copyRange(data, responseCodeStart, 2);

        builder.setResponseCode(respNoResponse);

        // idx moves to the start of field 4. That field replaces the response code when the
        // builder's auth code is non-empty or when the field itself is non-empty.
        idx = indexOfDelimiter(data, responseCodeStart, (byte) 0x1C);
        idx += 1;

        if (!TextUtils.isEmpty(builder.getAuthCode()) || data[idx] != 0x1C) {
            byte[] responseCode2 = copyRange(data, idx, 2);
            builder.setResponseCode(responseCode2);
        }


        idx = indexOfDelimiter(data, idx, (byte) 0x1C);

        // idx sits on the FS closing field 4; field 5, when non-empty, gives one approval byte.
        // Each data[idx] test throws IndexOutOfBoundsException on a frame that ends early.
        if (data[idx + 1] != 0x1C) {
            byte[] printedFlag = copyRange(data, idx + 1, 1);
            builder.setApproval(printedFlag);
            // Stepping idx by one when field 5 is present makes the search below land on the FS
            // closing field 5 in both branches.
            idx++;
        }
        idx = indexOfDelimiter(data, idx + 1, (byte) 0x1C);

        // Field 6 always goes to setDate, as an empty array when the field is empty.
        byte[] resultCodeText = readFieldUntilFs(data, idx + 1);

        idx++;

        builder.setDate(resultCodeText);
        // Searching from a field's first byte works even for an empty field, because
        // indexOfDelimiter then returns that FS itself. This pattern of searching and then
        // stepping past the FS advances exactly one field, and it repeats below.
        idx = indexOfDelimiter(data, idx, (byte) 0x1C);
        idx += 1;


        // Field 7 gives four bytes to setTime; fields 8 and 9 are then skipped, leaving idx at the
        // start of field 10.
        byte[] merchantId = copyRange(data, idx, 4);
        builder.setTime(merchantId);

        idx = indexOfDelimiter(data, idx, (byte) 0x1C);
        idx += 1;

        idx = indexOfDelimiter(data, idx, (byte) 0x1C);
        idx += 1;

        idx = indexOfDelimiter(data, idx, (byte) 0x1C);
        idx += 1;

        // Field 10 is stored when non-empty, and also when the header's status flag is
        // ACCEPTED_WITHOUT_AUTHORIZATION, in which case an empty field yields an empty array.
        if (builder.getStatusFlag() == TransactionFlag.ACCEPTED_WITHOUT_AUTHORIZATION || data[idx] != 0x1C) {
            byte[] signature = readFieldUntilFs(data, idx);
            builder.setReferenceNo(signature);
        }
        idx = indexOfDelimiter(data, idx + 0, (byte) 0x1C);
        idx += 1;
        // Field 11 is always set; fields 12 and 13 below are set only when non-empty.
        byte[] merchantName = readFieldUntilFs(data, idx);
        builder.setReceiptHeader(merchantName);
        idx += 0;
        idx = indexOfDelimiter(data, idx, (byte) 0x1C);
        idx += 1;
        if (data[idx] != 0x1C) {
            byte[] merchantAddress = readFieldUntilFs(data, idx);

            builder.setReceiptFooter(merchantAddress);
        }

        idx += 0;
        idx = indexOfDelimiter(data, idx, (byte) 0x1C);
        idx += 1;
        if (data[idx] != 0x1C) {
            byte[] receiptHeader = readFieldUntilFs(data, idx);
            builder.setMerchantName(receiptHeader);
        }


        idx += 0;
        // Seven steps move idx from the start of field 13 to the start of field 20, so fields 14
        // to 19 are not read.
        idx = indexOfDelimiter(data, idx, (byte) 0x1C);
        idx += 1;
        idx += 0;
        idx = indexOfDelimiter(data, idx, (byte) 0x1C);
        idx += 1;
        idx += 0;
        idx = indexOfDelimiter(data, idx, (byte) 0x1C);
        idx += 1;
        idx += 0;
        idx = indexOfDelimiter(data, idx, (byte) 0x1C);
        idx += 1;
        idx += 0;
        idx = indexOfDelimiter(data, idx, (byte) 0x1C);
        idx += 1;
        idx += 0;
        idx = indexOfDelimiter(data, idx, (byte) 0x1C);
        idx += 1;
        idx += 0;
        idx = indexOfDelimiter(data, idx, (byte) 0x1C);
        idx += 1;

        // Field 20 goes to setMerchantAddress. Field 21 is then skipped, field 22 goes to
        // setExtra, field 23 to setPrinted, and only the first byte of field 24 is kept.
        if (data[idx] != 0x1C) {
            byte[] receiptFooter = readFieldUntilFs(data, idx);
            builder.setMerchantAddress(receiptFooter);
        }


        idx += 0;
        idx = indexOfDelimiter(data, idx, (byte) 0x1C);
        idx += 1;

        idx += 0;
        idx = indexOfDelimiter(data, idx, (byte) 0x1C);
        idx += 1;
        if (data[idx] != 0x1C) {
            byte[] extra = readFieldUntilFs(data, idx);
            builder.setExtra(extra);
        }
        idx += 0;
        idx = indexOfDelimiter(data, idx, (byte) 0x1C);
        idx += 1;
        if (data[idx] != 0x1C) {
            byte[] extraFive = readFieldUntilFs(data, idx);
            builder.setPrinted(extraFive);
        }

        idx += 0;
        idx = indexOfDelimiter(data, idx, (byte) 0x1C);
        idx += 1;
        if (data[idx] != 0x1C) {
            byte extraNine = copyRange(data, idx, 1)[0];
            builder.setPrintedFlag(extraNine);
        }


        idx += 0;
        idx = indexOfDelimiter(data, idx, (byte) 0x1C);
        idx += 1;
        // Field 25 is split into fixed sub-fields of 10, 4, 12, 4 and 12 bytes, 42 in all. idx
        // moves through them, so the next search starts after the last sub-field and still finds
        // the FS closing the field.
        if (data[idx] != 0x1C) {
            byte[] date = copyRange(data, idx, 10);
            builder.setExtraOne(date);

            idx += 10;
            byte[] timestamp = copyRange(data, idx, 4);
            builder.setExtraTwo(timestamp);

            idx += 4;
            byte[] receiptNo = copyRange(data, idx, 12);
            builder.setExtraThree(receiptNo);

            idx += 12;
            byte[] terminalId = copyRange(data, idx, 4);
            builder.setExtraFour(terminalId);

            idx += 4;
            byte[] merchantId2 = copyRange(data, idx, 12);
            builder.setExtraFive(merchantId2);

            idx += 12;
        }


        idx += 0;
        idx = indexOfDelimiter(data, idx, (byte) 0x1C);
        idx += 1;

        // Field 26 gives one byte, fields 27 and 28 are read whole, and field 29 gives two bytes.
        if (data[idx] != 0x1C) {
            byte statusFlagByte = copyRange(data, idx, 1)[0];
            builder.setReprint(statusFlagByte);
        }


        idx += 0;
        idx = indexOfDelimiter(data, idx, (byte) 0x1C);
        idx += 1;
        if (data[idx] != 0x1C) {
            byte[] cardData = readFieldUntilFs(data, idx);

            builder.setExtraSix(cardData);
        }


        idx += 0;
        idx = indexOfDelimiter(data, idx, (byte) 0x1C);
        idx += 1;
        if (data[idx] != 0x1C) {
            byte[] customer = readFieldUntilFs(data, idx);
            builder.setExtraSeven(customer);
        }


        idx += 0;
        idx = indexOfDelimiter(data, idx, (byte) 0x1C);
        idx += 1;
        if (data[idx] != 0x1C) {
            byte[] footer = copyRange(data, idx, 2);
            builder.setExtraEight(footer);
        }


        idx += 0;
        idx = indexOfDelimiter(data, idx, (byte) 0x1C);
        idx += 1;
        if (data[idx] != 0x1C) {
            // Fields 30 and 31 are copied as exactly 69 bytes from their first byte. The copy does
            // not move idx, so the next search still finds this field's closing FS whatever its
            // length.
            byte[] header = copyRange(data, idx, 69);
            builder.setExtraNine(header);
        }


        idx += 0;
        idx = indexOfDelimiter(data, idx, (byte) 0x1C);
        idx += 1;
        if (data[idx] != 0x1C) {
            byte[] body = copyRange(data, idx, 69);
            builder.setExtraTen(body);
        }

        idx += 0;
        idx = indexOfDelimiter(data, idx, (byte) 0x1C);
        idx += 1;
        if (data[idx] != 0x1C) {
            // Field 32 gives 16 bytes, field 33 is read up to FS, and field 34 gives 12 bytes.
            byte[] extraField = copyRange(data, idx, 16);
            builder.setSignature(extraField);
        }


        idx += 0;
        idx = indexOfDelimiter(data, idx, (byte) 0x1C);
        idx += 1;
        if (data[idx] != 0x1C) {
            byte[] tail = readFieldUntilFs(data, idx);
            builder.setErrorText(tail);
        }


        idx += 0;
        idx = indexOfDelimiter(data, idx, (byte) 0x1C);
        idx += 1;
        if (data[idx] != 0x1C) {
            byte[] end = copyRange(data, idx, 12);
            builder.setDisplayMode(end);
        }


        idx += 0;
        idx = indexOfDelimiter(data, idx, (byte) 0x1C);
        idx += 1;

        TerminalResponse response = builder.build();
        return response;
    }




    // Fields are separated by FS (0x1C), closed by ETX (0x03) and the LRC, and prefixed by two STX (0x02)
    public byte[] encodeRequest(TerminalRequest terminalRequest) {
        ArrayList<Byte> arrayList = new ArrayList<>();
        // Every getter must return a non-null array, using an empty array for an empty field,
        // because the for-each in appendBytes throws NullPointerException on null. The first eight
        // values go back to back with no separator.
        appendBytes(arrayList, terminalRequest.getType());
        appendBytes(arrayList, terminalRequest.getMerchantName());
        appendBytes(arrayList, terminalRequest.getExtra());
        appendBytes(arrayList, terminalRequest.getTransactionType());
        appendBytes(arrayList, terminalRequest.getStatus());
        appendBytes(arrayList, terminalRequest.getTerminalId());
        appendBytes(arrayList, terminalRequest.getMerchantId());
        appendBytes(arrayList, terminalRequest.getVersion());
        appendByte(arrayList, (byte) 28);
        appendBytes(arrayList, terminalRequest.getTimezone());
        // Adjacent FS bytes leave empty fields between them. The number of FS bytes fixes each
        // value's field position, so adding or dropping one shifts every later field.
        appendByte(arrayList, (byte) 28);
        appendByte(arrayList, (byte) 28);
        appendBytes(arrayList, terminalRequest.getFormat());
        appendByte(arrayList, (byte) 28);
        appendBytes(arrayList, terminalRequest.getCardData());
        appendByte(arrayList, (byte) 28);
        appendByte(arrayList, (byte) 28);
        appendByte(arrayList, (byte) 28);
        appendByte(arrayList, (byte) 28);
        appendBytes(arrayList, terminalRequest.getHeader());
        appendByte(arrayList, (byte) 28);
        appendByte(arrayList, (byte) 28);
        appendByte(arrayList, (byte) 28);
        appendBytes(arrayList, terminalRequest.getCustomer());
        appendByte(arrayList, (byte) 28);
        appendBytes(arrayList, terminalRequest.getTime());
        appendByte(arrayList, (byte) 28);
        appendBytes(arrayList, terminalRequest.getDate());
        appendByte(arrayList, (byte) 28);
        // Receipt number, reference and text share a single field with no separator between them.
        appendBytes(arrayList, terminalRequest.getReceiptNo());
        appendBytes(arrayList, terminalRequest.getReference());
        appendBytes(arrayList, terminalRequest.getText());
        appendByte(arrayList, (byte) 28);
        appendBytes(arrayList, terminalRequest.getAmount());
        appendByte(arrayList, (byte) 28);
        appendBytes(arrayList, terminalRequest.getBody());
        appendByte(arrayList, (byte) 28);
        // ETX is appended before the checksum so it is covered by it. The two STX bytes are
        // inserted at index 0 only afterwards, so they stay outside it, matching what verifyLrc
        // skips.
        arrayList.add(Byte.valueOf((byte) 3));
        arrayList.add(computeLrcOfList(arrayList));
        arrayList.add(0, Byte.valueOf((byte) 2));
        arrayList.add(0, Byte.valueOf((byte) 2));
        return toByteArray(arrayList);
    }

}
