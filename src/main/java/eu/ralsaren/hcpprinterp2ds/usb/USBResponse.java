/*
 * Decodes a raw printer reply into flags, a status set and a payload. parseResponse checks the
 * first byte: 0x15 sets syntaxErrorFlag; 0x06 or 0x08 alone sets waitFlag, and with more bytes a
 * framed message follows at index 1; 0x02 or 0x03 starts a framed message at index 0.
 * processCommand extracts the payload using a one-byte (0x02) or two-byte (0x03) length field,
 * sets partialData when the frame is shorter than that length, and passes the first byte of a
 * two-byte payload to PrinterStatusParser.
 */
package eu.ralsaren.hcpprinterp2ds.usb;

import eu.ralsaren.hcpprinterp2ds.ResponseException;
import eu.ralsaren.hcpprinterp2ds.printer.PrinterStatus;
import eu.ralsaren.hcpprinterp2ds.printer.PrinterStatusParser;

import java.util.HashSet;

import okio.Buffer;
import okio.ByteString;

import timber.log.Timber;

public class USBResponse {

    public boolean partialData;
    public boolean waitFlag;
    public boolean syntaxErrorFlag;
    public ResponseException parsingException = null;
    public HashSet<PrinterStatus> printerStatuses = null;
    public byte[] data = null;


    public static USBResponse parseResponse(byte[] response) {

        USBResponse r = new USBResponse();
        Timber.d("usb response length %s ", response == null ? null : response.length);
        if (response != null && response.length != 0 ) {
            if (response[0] == 0x15) {
                // 0x15 = NACK
                r.syntaxErrorFlag = true;
            } else if (response[0] == 0x6 ) {
                // 0x06 = ACK
                if (response.length > 1){
                    r = processCommand(response, 1, r);
                } else {
                    r.waitFlag = true;
                }
            } else  if (response[0] == 0x8 ) {
                if (response.length > 1){
                    r = processCommand(response, 1, r );
                } else {
                    r.waitFlag = true;
                }
            } else  if (response[0] == 0x2 ) {
                // STX = Short command
                r = processCommand(response, 0, r);

            } else  if (response[0] == 0x3 ) {
                // Long command
                r = processCommand(response, 0, r);

            }else{
                // For this case and for null or empty input, the response is returned with
                // parsingException set rather than thrown.
                r.parsingException = new ResponseException("unknown response");
            }
        }else{
            r.parsingException = new ResponseException("invalid response, no data");
        }
        return r;
    }

    /**
     * Fills r and returns it; if the byte at offset is neither 0x02 nor 0x03, data stays null and
     * no flag is set.
     */
    private static USBResponse processCommand(byte[] response, int offset, USBResponse r){

        int length;
        byte[] data = null;
        if (response[offset] == 0x02) {
            Timber.d("Parsing Short command");
            // With no byte after the length field there is nothing to frame, so the raw response
            // is kept and marked as partial.
            if (response.length <= offset + 1 + 1){
                data = response;
                r.partialData = true;
            }else {
                // the byte after the marker holds the length of the data
                Timber.d("length of response %s", response.length);
                length = response[offset + 1] & 0xFF;
                Timber.d("length of data: %s length response: %s", length, response.length);
                // The payload starts three bytes after the marker. For example, at offset 0 a
                // 7-byte response with length byte 2 passes (2 <= 3) and yields bytes 3 and 4.
                if (length > 0 && length <= response.length - 4){
                    data = ByteString.of(response, offset + 3, length).toByteArray();
                }else{
                    data = response;
                    r.partialData = true;
                }
                // A two-byte payload is read as printer status, and only its first byte goes to
                // PrinterStatusParser.
                if (length == 2 && !r.partialData) {
                    PrinterStatusParser psp = PrinterStatusParser.getInstance(ByteString.of(data, 0, 1).toByteArray());
                    r.printerStatuses = psp.getStatusList();
                    Timber.d("Error status: %s", r.printerStatuses);
                }
            }
        } else if (response[offset] == 0x03) {
            Timber.d("Parsing Long command");
            if (response.length <= offset + 1 + 1){
                data = response;
                r.partialData = true;
            }else {
                // two-byte little-endian length of the data after the marker
                Buffer lengthBuffer = new Buffer();
                // Bytes are written as offset+2 then offset+1, so the hex string is high byte
                // first: 0x10 then 0x00 after the marker give "0010", which is stripped to "10"
                // and parsed as 16.
                lengthBuffer.writeByte(response[offset+2]);
                lengthBuffer.writeByte(response[offset+1]);
                String s = lengthBuffer.readByteString().hex();
                int cut =0;
                // Strips leading '0' characters but keeps at least one, so "0000" becomes "0",
                // parses to 0 and then fails the length check below.
                for (int i=0,len=s.length(); (i<len)&&(s.charAt(i)=='0')&&i<len-1;i++, cut++);
                Timber.d("String response %s: ", s);
                s= s.substring(cut);
                Timber.d("String response %s: ", s);
                length = (int) Long.parseLong(s, 16);
                // The payload starts four bytes after the marker.
                if (length > 0 && length <= response.length - 5){
                    data = ByteString.of(response, offset + 4, length).toByteArray();
                }else{
                    data = response;
                    r.partialData = true;
                }
                if (length == 2 && !r.partialData) {
                    PrinterStatusParser psp = PrinterStatusParser.getInstance(ByteString.of(data, 0, 1).toByteArray());
                    r.printerStatuses = psp.getStatusList();
                    Timber.d("Error status: %s", r.printerStatuses);
                }
            }
        }
        r.data = data;
        return r;
    }
}
