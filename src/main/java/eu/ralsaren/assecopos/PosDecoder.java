/*
 * Converts PosRequest objects into the byte frames sent to the terminal, and incoming frames into
 * PosResponse, PosHold and PosError. Each outgoing frame is two STX bytes, the body, ETX, and an
 * LRC byte that XORs the body and ETX; incoming frames are checked the same way. Parsing walks one
 * position index, first over a fixed-width header and then over fields separated by FS bytes,
 * where fields left unread are passed by counting separators. Out-of-range reads on short input
 * become PosParseException in the public parse methods.
 */
package eu.ralsaren.assecopos;

import android.text.TextUtils;

import eu.ralsaren.assecopos.enums.MessageType;
import eu.ralsaren.assecopos.enums.TransactionFlag;
import eu.ralsaren.assecopos.exceptions.PosParseException;

import java.util.ArrayList;

class PosDecoder {

    /**
     * Control bytes of the framing. STX opens a frame, ETX ends the body before the LRC byte, ACK
     * and NAK are single-byte replies, and FS separates fields.
     */
    static final byte STX = 0x02;
    static final byte ETX = 0x03;
    static final byte EOT = 0x04;
    static final byte ACK = 0x06;
    static final byte NAK = 0x15;
    static final byte FS = 0x1c;

    /**
     * Builds the body in field order, with runs of FS that keep unsent fields in position, then
     * appends ETX and the XOR LRC of body plus ETX. Two STX bytes are inserted at index 0 only
     * after the LRC is computed, so they stay out of it, as checkLrc expects. Moving or dropping a
     * separator shifts every later field.
     */
    public byte[] prepareRequest(PosRequest request) {
        ArrayList<Byte> output = new ArrayList<>();
        addToList(output, request.getIdentifier());
        addToList(output, request.getTerminalId());
        addToList(output, request.getSourceId());
        addToList(output, request.getSequentialNumber());
        addToList(output, request.getTransactionType());
        addToList(output, request.getPrinterFlag());
        addToList(output, request.getCashierId());
        addToList(output, request.getTransactionNumber());
        addToList(output, FS);
        addToList(output, request.getTransactionAmount());
        addToList(output, FS);
        addToList(output, FS);
        addToList(output, request.getAmountExponent());
        addToList(output, FS);
        addToList(output, request.getAmountCurrency());
        addToList(output, FS);
        addToList(output, FS);
        addToList(output, FS);
        addToList(output, FS);
        addToList(output, request.getAuthorizationCode());
        addToList(output, FS);
        addToList(output, FS);
        addToList(output, FS);
        addToList(output, request.getInputLabel());
        addToList(output, FS);
        addToList(output, request.getInsurancePolicyNumber());
        addToList(output, FS);
        addToList(output, request.getInstallmentsNumber());
        addToList(output, FS);
        addToList(output, request.getMinimumInputLength());
        addToList(output, request.getMaximumInputLength());
        addToList(output, request.getMaskInputData());
        addToList(output, FS);
        addToList(output, request.getLanguageId());
        addToList(output, FS);
        addToList(output, request.getPrintData());
        addToList(output, FS);
        output.add(ETX);
        output.add(getLRC(output));
        output.add(0, STX);
        output.add(0, STX);
        return arrayListToArrayPrimitive(output);
    }

    /**
     * Builds a frame with the one-byte body 0x00. Trace: body {00} plus ETX gives {00 03}, LRC
     * 00^03 = 03, then STX STX in front gives 02 02 00 03 03.
     */
    public byte[] prepareTestRequest(){
        ArrayList<Byte> output = new ArrayList<>();
        addToList(output, (byte) 0x00);
        output.add(ETX);
        output.add(getLRC(output));
        output.add(0, STX);
        output.add(0, STX);
        return arrayListToArrayPrimitive(output);
    }

    /**
     * Any out-of-range index, such as an empty array or one made only of STX bytes, becomes
     * "Message too short".
     */
    public MessageType getMessageType(byte[] input) throws PosParseException {
        try {
            return readMessageType(input);
        } catch (IndexOutOfBoundsException e) {
            throw new PosParseException("Message too short");
        }
    }

    /**
     * The first byte must be STX. The type code is the two bytes after the STX run.
     */
    private MessageType readMessageType(byte[] input) throws PosParseException {
        int pos = 0;
        if(input[pos++] != STX)
            throw new PosParseException("Invalid start of message");
        while (input[pos] == STX){      //skip dupe start of text
            pos++;
        }
        // The code bytes are decoded with the platform default charset, and a code fromCode
        // doesn't know gives null.
        MessageType type = MessageType.fromCode(new String(readToPoint(input, pos, 2)));
        if(type == null)
            throw new PosParseException("Unknown message type");
        return type;
    }

    /**
     * Wraps readResponse so that a frame cut short anywhere surfaces as PosParseException. This
     * covers direct indexing, the arraycopy range, and a separator search that ran to the end.
     */
    public PosResponse parseResponse(byte[] input) throws PosParseException {
        try {
            return readResponse(input);
        } catch (IndexOutOfBoundsException e) {
            throw new PosParseException("Message too short");
        }
    }

    /**
     * Reads a fixed-width header and then FS-separated fields in one forward pass. Offsets after
     * the STX run: type code 0–1, terminal id 2–3, source id 4–5, sequential number 6–9,
     * transaction type 10–11, flag 12–13, transaction number 14–19, batch 20–23, date 24–29, time
     * 30–35. Each later field starts one byte past the next FS.
     */
    private PosResponse readResponse(byte[] input) throws PosParseException {
        PosResponse.Builder builder = new PosResponse.Builder();
        initialMessageCheck(input, MessageType.ERROR);
        int pos = 0;
        while (input[pos] == STX){      //skip dupe start of text
            pos++;
        }
        // Skips the two-byte type code, which this method does not check again.
        pos += 2;
        builder.setTerminalId(readToPoint(input, pos, 2));
        pos += 2;
        builder.setSourceId(readToPoint(input, pos, 2));
        pos += 2;
        builder.setSequentialNumber(readToPoint(input, pos, 4));
        pos += 4;
        builder.setTransactionType(readToPoint(input, pos, 2));
        pos += 2;
        builder.setTransactionFlag(readToPoint(input, pos, 2));
        pos += 2;
        builder.setTransactionNumber(readToPoint(input, pos, 6));
        pos += 6;
        builder.setBatchNumber(readToPoint(input, pos, 4));
        pos += 4;
        builder.setTransactionDate(readToPoint(input, pos, 6));
        pos += 6;
        builder.setTransactionTime(readToPoint(input, pos, 6));
        // pos still points at the start of the time field, and the search moves it past the next
        // FS whatever that field's length.
        pos = skipToNextByte(input, pos, FS) + 1;
        builder.setTransactionAmount(readToFS(input, pos));
        // The first skip ends the amount field and the second passes one empty field before the
        // exponent. This matches the FS FS pair that prepareRequest writes there.
        pos = skipToNextByte(input, pos, FS) + 1;
        pos = skipToNextByte(input, pos, FS) + 1;
        builder.setAmountExponent(readToPoint(input, pos, 2));
        pos = skipToNextByte(input, pos, FS) + 1;
        // Currency is read as exactly three bytes when an amount was present or the field is not
        // empty; with neither, it stays unset.
        if(!TextUtils.isEmpty(builder.getTransactionAmount()) || input[pos] != FS)
        {
            builder.setAmountCurrency(readToPoint(input, pos, 3));
        }
        pos = skipToNextByte(input, pos, FS) + 1;
        if (input[pos] != FS) {
            builder.setCardDataSource(readToPoint(input, pos++, 1));
        }
        pos = skipToNextByte(input, pos, FS) + 1;
        builder.setCardNumber(readToFS(input, pos));
        pos = skipToNextByte(input, pos, FS) + 1;
        builder.setExpirationDate(readToPoint(input, pos, 4));
        // Ends the expiry field; the next two skips pass fields that are not read before the
        // authorization code.
        pos = skipToNextByte(input, pos, FS) + 1;
        pos = skipToNextByte(input, pos, FS) + 1;
        pos = skipToNextByte(input, pos, FS) + 1;
        // With the ACCEPTED_WITHOUT_AUTHORIZATION flag the code is read even from an empty field,
        // which yields an empty array. Otherwise it is read only when the field holds data.
        if(builder.getTransactionFlag() == TransactionFlag.ACCEPTED_WITHOUT_AUTHORIZATION || input[pos] != FS)
        {
            builder.setAuthorizationCode(readToFS(input, pos));
        }
        pos = skipToNextByte(input, pos, FS) + 1;

        // Read unconditionally, so an empty field gives an empty array rather than leaving the
        // value unset.
        builder.setTidNumber(readToFS(input, pos));
        pos = skipToNextByte(input, pos, FS) + 1;
        if (input[pos] != FS) {
            builder.setMidNumber(readToFS(input, pos));
        }
        pos = skipToNextByte(input, pos, FS) + 1;
        if (input[pos] != FS) {
            builder.setCompanyName(readToFS(input, pos));
        }
        // Ends the company name field; the six skips after it pass fields that are not read before
        // the display message.
        pos = skipToNextByte(input, pos, FS) + 1;
        pos = skipToNextByte(input, pos, FS) + 1;
        pos = skipToNextByte(input, pos, FS) + 1;
        pos = skipToNextByte(input, pos, FS) + 1;
        pos = skipToNextByte(input, pos, FS) + 1;
        pos = skipToNextByte(input, pos, FS) + 1;
        pos = skipToNextByte(input, pos, FS) + 1;
        if (input[pos] != FS) {
            builder.setDisplayMessage(readToFS(input, pos));
        }
        pos = skipToNextByte(input, pos, FS) + 1;
        pos = skipToNextByte(input, pos, FS) + 1;
        if (input[pos] != FS) {
            builder.setInputData(readToFS(input, pos));
        }
        pos = skipToNextByte(input, pos, FS) + 1;
        if (input[pos] != FS) {
            builder.setEmvData(readToFS(input, pos));
        }
        pos = skipToNextByte(input, pos, FS) + 1;
        if (input[pos] != FS) {
            builder.setSignatureLinePrintFlag(readToPoint(input, pos++, 1)[0]);
        }
        pos = skipToNextByte(input, pos, FS) + 1;
        // A non-empty field here is a fixed 42-byte block: setAquirerName 10, debit count 4, debit
        // amount 12, refund count 4, refund amount 12.
        if (input[pos] != FS) {
            builder.setAquirerName(readToPoint(input, pos, 10));
            pos += 10;
            builder.setDebitTransactionCount(readToPoint(input, pos, 4));
            pos += 4;
            builder.setDebitTransactionAmount(readToPoint(input, pos, 12));
            pos += 12;
            builder.setRefundTransactionCount(readToPoint(input, pos, 4));
            pos += 4;
            builder.setRefundTransactionAmount(readToPoint(input, pos, 12));
            pos += 12;
        }
        pos = skipToNextByte(input, pos, FS) + 1;
        if (input[pos] != FS) {
            builder.setMoreMessagesFlag(readToPoint(input, pos++, 1)[0]);
        }
        pos = skipToNextByte(input, pos, FS) + 1;
        if (input[pos] != FS) {
            builder.setInstallmentsNumber(readToFS(input, pos));
        }
        pos = skipToNextByte(input, pos, FS) + 1;
        if (input[pos] != FS) {
            builder.setFullResponseCode(readToFS(input, pos));
        }
        pos = skipToNextByte(input, pos, FS) + 1;
        if (input[pos] != FS) {
            builder.setTransactionStatus(readToPoint(input, pos, 2));
        }
        pos = skipToNextByte(input, pos, FS) + 1;
        if (input[pos] != FS) {
            // Both totals are copied as fixed 69-byte slices from the field start, whatever the
            // position of the next FS.
            builder.setSpdhTerminalTotals(readToPoint(input, pos, 69));
        }
        pos = skipToNextByte(input, pos, FS) + 1;
        if (input[pos] != FS) {
            builder.setSpdhHostTotals(readToPoint(input, pos, 69));
        }
        pos = skipToNextByte(input, pos, FS) + 1;
        if (input[pos] != FS) {
            builder.setPinBlock(readToPoint(input, pos, 16));
        }
        pos = skipToNextByte(input, pos, FS) + 1;
        if (input[pos] != FS) {
            builder.setCardholderName(readToFS(input, pos));
        }
        pos = skipToNextByte(input, pos, FS) + 1;
        if (input[pos] != FS) {
            builder.setRrn(readToPoint(input, pos, 12));
        }
        pos = skipToNextByte(input, pos, FS) + 1;

        return builder.build();
    }


    public PosHold parseHold(byte[] input) throws PosParseException {
        try {
            return readHold(input);
        } catch (IndexOutOfBoundsException e) {
            throw new PosParseException("Message too short");
        }
    }

    /**
     * Checks the LRC first, then skips 8 fixed bytes after the STX run: the two-byte type code and
     * six more. Everything up to ETX becomes the display message. When ETX comes right there, the
     * hold has no message.
     */
    private PosHold readHold(byte[] input) throws PosParseException {
        PosHold.Builder builder = new PosHold.Builder();
        initialMessageCheck(input, MessageType.ERROR);
        int pos = 0;
        while (input[pos] == STX){             //skip dupe start of text
            pos++;
        }
        pos += 8;
        if(input[pos] == ETX)
            return builder.build();
        builder.setDisplayMessage(readToByte(input, pos, ETX));
        return builder.build();
    }

    public PosError parseError(byte[] input) throws PosParseException {
        try {
            return readError(input);
        } catch (IndexOutOfBoundsException e) {
            throw new PosParseException("Message too short");
        }
    }

    /**
     * Uses the same layout as readHold: LRC check, 8 bytes skipped after the STX run, then the
     * display message up to ETX, left unset when ETX comes first.
     */
    private PosError readError(byte[] input) throws PosParseException {
        PosError.Builder builder = new PosError.Builder();
        initialMessageCheck(input, MessageType.ERROR);
        int pos = 0;
        while (input[pos] == STX){             //skip dupe start of text
            pos++;
        }
        pos += 8;
        if(input[pos] == ETX)
            return builder.build();
        builder.setDisplayMessage(readToByte(input, pos, ETX));
        return builder.build();
    }

    /**
     * Verifies the LRC. An input made only of STX bytes makes the index run past the end, which
     * callers report as too short.
     */
    private void initialMessageCheck(byte[] input, MessageType type) throws PosParseException {
        checkLrc(input);
        int pos = 0;
        while (input[pos] == STX){      //skip dupe start of text
            pos++;
        }
    }

    /**
     * XORs every byte from the first non-STX byte up to, but not including, the last byte, and
     * compares the result with the last byte. Trace with 02 02 00 03 03: start = 2, check = {00,
     * 03}, XOR = 03, which equals the last byte, so the check passes.
     */
    private void checkLrc(byte[] input) throws PosParseException {
        int start = 0;
        while (input[start] == STX){
            start++;
        }
        byte[] check =  new byte[(input.length - 1) - (start)];
        System.arraycopy(input, start, check, 0, check.length);
        byte LRC = input[input.length - 1];
        if(LRC != getLRC(check))
            throw new PosParseException("LRC check failed");
    }

    /**
     * Throws PosParseException when input[pos] differs from required, naming the position, the
     * expected byte and a hex dump of the whole input.
     */
    private void checkForByte(byte[] input, int pos, byte required) throws PosParseException {
        if(input[pos] != required){
            throw new PosParseException("Error parsing position: " + pos
                    + " (expected: "+String.format("%02x ", required) +
                    ") of byte array: " + byteArrayString(input));
        }
    }

    /**
     * Formats each byte as lower-case two-digit hex followed by a space, for example {0x02, 0x1c}
     * gives "02 1c ".
     */
    private String byteArrayString(byte[] input){
        StringBuilder sb = new StringBuilder();
        for (byte b : input) {
            sb.append(String.format("%02x ", b));
        }
        return sb.toString();
    }

    /**
     * Copies exactly length bytes from start. A range past the end throws
     * IndexOutOfBoundsException, which the public parse methods convert.
     */
    private byte[] readToPoint(byte[] input, int start, int length){
        byte[] output = new byte[length];
        System.arraycopy(input, start, output, 0, length);
        return output;
    }

    private byte[] readToFS(byte[] input, int start){
        return readToByte(input, start, FS);
    }

    /**
     * Collects bytes from start until the end byte or the array's end, excluding the end byte, so
     * an end byte at start gives an empty array. The new position is not returned, so callers
     * advance with skipToNextByte.
     */
    private byte[] readToByte(byte[] input, int start, byte end){
        ArrayList<Byte> list = new ArrayList<>();
        while (start < input.length && input[start] != end){
            list.add(input[start++]);
        }
        return arrayListToArrayPrimitive(list);
    }

    /**
     * Returns the index of the first required byte at or after start, or input.length when there
     * is none. pos + 1 then points past the end, and the next read throws.
     */
    private int skipToNextByte(byte[] input, int start, byte required){
        while (start < input.length && input[start] != required){
            start++;
        }
        return start;
    }

    private void addToList(ArrayList<Byte> list, byte[] input){
        for(byte b : input){
            list.add(b);
        }
    }

    private void addToList(ArrayList<Byte> list, byte input){
        list.add(input);
    }

    private byte[] arrayListToArrayPrimitive(ArrayList<Byte> list){
        byte[] output = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            output[i] = list.get(i);
        }
        return output;
    }

    /**
     * XORs all bytes, starting from 0, so an empty list gives 0. For example, 00 and 03 give 03.
     */
    private Byte getLRC(ArrayList<Byte> input){
        byte LRC = 0;
        for (Byte b :input){
            LRC ^= b;
        }
        return LRC;
    }

    /**
     * Applies the same XOR to a primitive array; checkLrc uses it on the received body.
     */
    private Byte getLRC(byte[] input){
        byte LRC = 0;
        for (Byte b :input){
            LRC ^= b;
        }
        return LRC;
    }
}
