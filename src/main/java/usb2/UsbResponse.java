/*
 * Turns a raw reply from the USB device into a UsbResponse of flags, payload and printer errors.
 * parse sorts replies by first byte: 21 sets ack, 6 and 8 are either bare (empty) or followed by a
 * frame, 2 and 3 begin a frame directly, and no bytes or any other first byte gives an error.
 * parseCommand reads the frame, filling data and, for two-byte payloads, statuses from the first
 * payload byte.
 */
package usb2;

import java.util.HashSet;

import ja.DeviceLog;
import n8.BarcodeEncoder;
import n8.ByteBuilder;
import s3.ResponseException;
import app.printer6.PrinterError;
import app.printer6.PrinterStatus;

public class UsbResponse {
	public boolean ack;
	public boolean malformed;
	public boolean empty;
	public ResponseException error = null;
	public HashSet<PrinterError> statuses = null;
	public byte[] data = null;

	/**
	 * Each branch sets only its own fields, so the others keep their false or null defaults.
	 */
	public static UsbResponse parse(byte[] response) {
		UsbResponse result = new UsbResponse();

		DeviceLog.log("usb response length %s ", response.length);

		if (response.length==0) {
			result.error = new ResponseException("invalid response, no data");
		} else if (response[0] == 21) {
			result.ack = true;
		} else if (response[0] == 6) {
			if(response.length>1) {
				result= parseCommand(response, 1, result);
			} else {
				result.empty = true;
			}
		} else if (response[0] == 8) {
			if(response.length>1) {
				result = parseCommand(response, 1, result);
			} else {
				result.empty = true;
			}

		} else if (response[0] == 2) {
			result = parseCommand(response, 0, result);
		} else if (response[0] == 3) {
			result = parseCommand(response, 0, result);
		} else {
			result.error = new ResponseException("unknown response");
		}

		return result;
	}

	/**
	 * The byte at offset picks the frame kind: 2 has one length byte at offset+1, 3 has two at
	 * offset+1 and offset+2.
	 */
	private static UsbResponse parseCommand(byte[] response, int offset, UsbResponse result) {
		// a frame whose length can't be used keeps the raw response as data
		byte[] data = response;
		if (response[offset] == 2) {
			DeviceLog.log("Parsing Short command");
			if (response.length <= offset + 2) {
				result.malformed = true;
			} else {
				DeviceLog.log("length of response %s", response.length);
				int length = (int) response[offset + 1] & 0xFF;
				DeviceLog.log("length of data: %s length response: %s", length, response.length);
				// Example: {6, 2, 2, 0, a, b} with offset 1 gives length 2, which passes 2 <= 6 -
				// 4, so data is {a, b} read from offset+3 and statuses come from a; a failing
				// length leaves data as the whole raw reply.
				if (length > 0 && length <= response.length -4) {
					data = BarcodeEncoder.of(response, offset + 3, length).toByteArray();
				} else {
					result.malformed = true;
				}
				if (length == 2 && !result.malformed) {
					result.statuses = PrinterStatus.parse(BarcodeEncoder.of(data, 0, 1).toByteArray())
							.getErrors();
					DeviceLog.log("Error status: %s",result.statuses);
				}
			}
		} else if (response[offset] == 3) {
			DeviceLog.log("Parsing Long command");
			if (response.length <= offset + 2) {
				result.malformed = true;
			} else {
				// two length bytes, low byte first
				ByteBuilder lengthBytes = new ByteBuilder();
				lengthBytes.writeByte(response[offset + 2]);
				lengthBytes.writeByte(response[offset + 1]);
				String lengthString = lengthBytes.readByteString().hex();

				int length = lengthString.length();
				int charCounter = 0;

				while (charCounter < (length-1)&& lengthString.charAt(charCounter) == '0') {
					charCounter++;
				}
				DeviceLog.log("String response %s: ",lengthString);
				lengthString.substring(charCounter);
				DeviceLog.log("String response %s: ",lengthString);

				// Example: length bytes 0x01, 0x02 give hex 0201, so lengthInt is 513; zero fails
				// the check below and marks the frame malformed.
				int lengthInt = (int)Long.parseLong(lengthString, 16);
				if (lengthInt > 0 && lengthInt <= response.length-5) {
					data = BarcodeEncoder.of(response, offset + 4, lengthInt).toByteArray();
				} else {
					result.malformed = true;
				}
				if (lengthInt == 2 && !result.malformed) {
					result.statuses = PrinterStatus.parse(BarcodeEncoder.of(data, 0, 1).toByteArray())
							.getErrors();
					DeviceLog.log("Error status: %s",result.statuses );
				}
			}
		} else {
			// An unknown marker gives null data without setting malformed.
			data = null;
		}
		result.data = data;
		return result;
	}


}
