/*
 * Turns one raw printer reply into fields instead of throwing. Empty input or an unknown first
 * byte sets exceptionParsing, 0x15 sets syntaxError and 0x16 sets wait. 0x01 starts a framed reply
 * whose sequence, command, data and six status bytes are read.
 */
package eu.ralsaren.galebprinter.printer;

import java.util.HashSet;

import okio.ByteString;

public class PrinterResponse {

	public byte[] data = null;

	public byte sequence;
	public byte command;
	public HashSet<PrinterStatus> printerStatuses = null;
	/**
	 * Set when parsing fails; sequence, command, data and statuses then keep their defaults.
	 */
	public ResponseException exceptionParsing = null;
	public boolean syntaxError;
	public boolean wait;

	public static PrinterResponse parseResponse(byte[] response) {
		PrinterResponse r = new PrinterResponse();
		if ((response == null) || (response.length == 0)) {
			r.exceptionParsing = new ResponseException("invalid response, no data");
			return r;
		}
		if (response[0] == 0x15) {
			r.syntaxError = true;
		} else if (response[0] == 0x16) {
			r.wait = true;
		} else if (response[0] == 0x01) {
			if (response.length < 4) {
				r.exceptionParsing = new ResponseException("invalid response, truncated");
				return r;
			}
			// The length byte is offset by 32. Byte 0x31 (49) gives length 17, so dataLength is 6,
			// data is bytes 4-9 and the statuses are bytes 11-16.
			int length = ((int) response[1] & 0xFF) - 32;
			// A declared length under 6, or longer than the bytes received, is treated as
			// truncated.
			if ((length < 6) || (response.length < length)) {
				r.exceptionParsing = new ResponseException("invalid response, truncated");
				return r;
			}
			r.sequence = response[2];
			r.command = response[3];
			// data starts at index 4; the remaining 11 bytes of the length are framing and status
			int dataLength = length - 11;
			if (dataLength > 0) {
				r.data = ByteString.of(response, 4, dataLength).toByteArray();
			}
			// 6 status bytes end at the declared length
			PrinterStatusParser psp = PrinterStatusParser.getInstance(ByteString.of(response, length - 6,
					6).toByteArray());
			r.printerStatuses = psp.getStatusList();
		} else {
			r.exceptionParsing = new ResponseException("unknown response");
		}
		return r;
	}

}
