package app.printer5;

import java.util.HashSet;
import okio.ByteString;

public class Response {

    /**
     * At most one of acknowledged and rejected is set.
     */
    public boolean acknowledged;
    public boolean rejected;

    /**
     * Byte 3 of a framed response
     */
    public byte statusByte;

    /**
     * Data of a framed response, if any
     */
    public byte[] payload = null;

    /**
     * Flags decoded from the status bytes of a framed response
     */
    public HashSet<StatusError> errorFlags = null;

    public ResponseException error = null;

    /**
     * The first byte picks the kind: 0x15, 0x16 or 0x01. payload and errorFlags are filled only
     * for framed responses, and error only for empty or unknown ones.
     */
    public static Response parse(byte[] rb) {
        Response result = new Response();
        if (rb == null || rb.length == 0) {
            // no response
            result.error = new ResponseException("invalid response, no data");
        } else if (rb[0] == 0x15) {
            // acknowledged
            result.acknowledged = true;
        } else if (rb[0] == 0x16) {
            // rejected
            result.rejected = true;
        } else if (rb[0] == 0x01) {
            // framed response
            if (rb.length < 4) {
                result.error = new ResponseException("invalid response, truncated");
                return result;
            }
            int rLen = (rb[1] & 0xFF) - 0x20;
            if ((rLen < 6) || (rb.length < rLen)) {
                result.error = new ResponseException("invalid response, truncated");
                return result;
            }

            // byte 2 = sequence (not used)
            // byte 3 = status byte
            result.statusByte = rb[3];

            // payload from byte 4, length rLen-11
            if (rLen - 11 > 0) {
                ByteString payload;
                payload = ByteString.of(rb, 4, rLen - 11);
                result.payload = payload.toByteArray();
            }

            // six status bytes
            ByteString errors;
            // The six status bytes end just before index rLen. Example: length byte 0x2B gives
            // rLen 11, no payload, and status at indexes 5 to 10.
            errors = ByteString.of(rb, rLen - 6, 6);
            StatusDecoder sr = StatusDecoder.decode(errors.toByteArray());
            result.errorFlags = sr.getErrors();
        } else {
            // unknown response
            result.error = new ResponseException("unknown response");
        }
        return result;
    }

}
