/*
 * Drives a fiscal cash-register printer through the command channel inherited from
 * PrinterProtocol. Each public method builds a text payload, sends it with sendCommand under a
 * one-byte command code, splits the comma-separated reply and returns named fields in a
 * BoundedStringMap. Construction runs initialize, which sets protocol flags, reads the device
 * identity and picks a model code and protocol version from the device name. checkErrorBits
 * branches on those two fields to decide which status-byte bits raise a PayloadException.
 * isReceiptOpen combines status reads with abortReceipt to recover a receipt left open.
 */
package fiscal.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.store.BoundedStringMap;
import app.store.PayloadException;
import app.store.PrinterProtocol;

public class FiscalPrinter extends PrinterProtocol {

	// =========================================================================================================
	// Fields

	private int m_nProtocolVersion;
	/**
	 * Model code set in readDeviceInfo: 200001 for names containing "FMP", 100002 for "DP", -1
	 * otherwise. checkErrorBits and isReceiptOpen branch on it.
	 */
	private int m_nFPcode;
	private int m_nCurrentErrorCodeOnFP;
	private int m_nPrinterSwInCase;
	private int m_nReceiptPaymentStage;
	private int m_nReceiptType;

	/**
	 * Device name, the first field of the 0x5A reply; the model code is derived from it.
	 */
	private String m_strPLUName;
	private String m_strSerialNumber;

	/**
	 * Set in initialize, and set again in applyModelDefaults for model 200001.
	 */
	private String m_strVATChange;
	private String m_strOperator;
	private String m_strPassword;

	// =========================================================================================================
	// Constructors

	public FiscalPrinter(InputStream dataInputStream, OutputStream dataOutputStream) throws IOException {
		// If initialize throws an IOException, the connection is closed before rethrowing, so the
		// caller never holds a connected but uninitialised printer.
		super(dataInputStream, dataOutputStream, 1252);
		try {
			initialize(false, true);
		} catch(IOException ioException) {
			disconnect();
			throw ioException;
		}
	}

	// =========================================================================================================
	// Methods

	private BoundedStringMap readDeviceInfo() throws IOException {
		
		// Stays empty when the printer rejects the command with the invalid-command or
		// syntax-error bit; the map below then holds empty strings.
		String strResult = "";
		
		BoundedStringMap sharingData = new BoundedStringMap(8);
		try {
			strResult = sendCommand(0x5A, "1");
		} catch (PayloadException payloadException) {
			// Only bits 0x01 and 0x02 of the first payload byte are tolerated. These are the two
			// bits checkErrorBits reports for protocol version 0, the field's value until this
			// method first sets it. Any other PayloadException is rethrown.
			int iBitMaskOfErrorMessage = payloadException.getPayload()[0];
			if ((iBitMaskOfErrorMessage & 0x02) > 0 || (iBitMaskOfErrorMessage & 0x01) > 0) {
				// Invalid command or syntax error: continue with an empty result.
			} else {
				throw payloadException;
			}
		} catch (IOException e) {
			// Other I/O failures close the connection before propagating.
			disconnect();
			throw e;
		}

		String strResultArr[] = splitResponse(strResult, new String[] { ",", " " });
		// A reply with fewer than eight fields is padded with empty ones.
		if (strResultArr.length < 8) {
			String[] padded = {"", "", "", "", "", "", "", ""};
			// Fields that are present keep their positions. A 3-field reply fills indexes 0 to 2
			// and leaves Serial and FM empty.
			System.arraycopy(strResultArr, 0, padded, 0, strResultArr.length);
			strResultArr = padded;
		}
		sharingData.put("DeviceName", strResultArr[0]);
		sharingData.put("FwRev", strResultArr[1]);
		sharingData.put("FwDate", strResultArr[2]);
		sharingData.put("FwTime", strResultArr[3]);
		sharingData.put("Chk", strResultArr[4]);
		sharingData.put("Sw", strResultArr[5]);
		sharingData.put("Serial", strResultArr[6]);
		sharingData.put("FM", strResultArr[7]);

		// Cached state is reset on each call, so reading an unrecognised device leaves the model
		// code and protocol version at -1.
		m_nFPcode = -1;
		m_nProtocolVersion = -1;
		m_nCurrentErrorCodeOnFP = -1;
		m_strPLUName = sharingData.get("DeviceName");
		m_nPrinterSwInCase = -1;
		m_nReceiptType = -1;
		m_nReceiptPaymentStage = -1;
		m_strSerialNumber = sharingData.get("Serial");

		// Both checks run in order, so a name containing both "FMP" and "DP" ends with code
		// 100002. Either match sets protocol version 2.
		if (m_strPLUName.contains("FMP")) {
			m_nFPcode = 200001;
			m_nProtocolVersion = 2;
		}
		if (m_strPLUName.contains("DP")) {
			m_nFPcode = 100002;
			m_nProtocolVersion = 2;
		}
		return sharingData;
	}

	/**
	 * Only model 200001 gets values here, and they equal the defaults initialize has just set.
	 */
	private void applyModelDefaults() {
		if (m_nFPcode == 200001) {
			m_strVATChange = "1";
			m_strOperator = "0000";
			m_strPassword = "1";
		}
	}

	public BoundedStringMap readFiscalReceipt() throws IOException {
		// Command 0x38 with no data; only the first comma-separated field is returned.
		String strResult = sendCommand(0x38, "");
		String strResultArr[] = splitResponse(strResult, new String[] { "," });

		BoundedStringMap sharingData = new BoundedStringMap(2);
		sharingData.put("fiscalReceipt", strResultArr[0]);
		return sharingData;
	}

	public BoundedStringMap sellItem(String VATClass, String name, String price, String quantity, String discount,	String discountType, String firstArgument) throws IOException {
		// The payload is "P", the VAT class and the name with no separator, then comma-separated
		// fields. Class "A", name "Tea", price "2.50", quantity "1", discount "0", type "0" and
		// "x" give "PATea,2.50,1,0,0,x". A null argument is appended as "null".
		String strContent = "";
		strContent += "P";
		strContent += VATClass;
		strContent += name;
		strContent += ",";
		strContent += price;
		strContent += ",";
		strContent += quantity;
		strContent += ",";
		strContent += discount;
		strContent += ",";
		strContent += discountType;
		strContent += ",";
		strContent += firstArgument;
		String strResult = sendCommand(0x6B, strContent);

		BoundedStringMap sharingData = new BoundedStringMap(1);
		// The raw reply is returned under errorCode without parsing.
		sharingData.put("errorCode", strResult);
		return sharingData;
	}

	public BoundedStringMap closeReceipt() throws IOException {
		String strContent = "";
		// This uses the same command 0x6B as sellItem; the leading "DA" instead of "P" tells them
		// apart. The reply is discarded.
		strContent += "D";
		strContent += "A";
		sendCommand(0x6B, strContent);
		BoundedStringMap sharingData = new BoundedStringMap(0);
		return sharingData;
	}

	public BoundedStringMap endFiscalDay() throws IOException {
		String strContent = "";
		// Command 0x78 is shared with printDailyReport; only the payload differs, "E" here and
		// "PL" there.
		strContent += "E";
		sendCommand(0x78, strContent);
		BoundedStringMap sharingData = new BoundedStringMap(0);
		return sharingData;
	}

	public BoundedStringMap printDailyReport() throws IOException {
		String strContent = "";
		strContent += "PL";
		sendCommand(0x78, strContent);
		BoundedStringMap sharingData = new BoundedStringMap(0);
		return sharingData;
	}

	public BoundedStringMap payOrder(String paymentTypeUncertain, String outputAmount) throws IOException {

		// Checks run only when isValidationEnabled() is true. Otherwise the arguments are sent
		// unchecked, and a null becomes the text "null".
		boolean checkAmount = isValidationEnabled();
		if (checkAmount) {

			if (paymentTypeUncertain == null) {
				throw new IllegalArgumentException("Wrong input data. Error number(-10500)");
			}
			if (paymentTypeUncertain.length() == 0) {
				throw new IllegalArgumentException("Wrong input data. Error number(-10500)");
			}
			boolean isValidPaymentType = false;
			// The type must equal one of these seven single letters exactly; lower case or extra
			// characters fail with -10504.
			String strPaymentTypes_arr[] = { "P", "N", "C", "D", "I", "J", "K" };
			for (int i = 0; i < strPaymentTypes_arr.length; i++) {
				if (strPaymentTypes_arr[i].equals(paymentTypeUncertain)) {
					isValidPaymentType = true;
					break;
				}
			}
			if (!isValidPaymentType) {
				throw new IllegalArgumentException("Wrong input data. Error number(-10504)");
			}
			if (outputAmount == null) {
				throw new IllegalArgumentException("Wrong input data. Error number(-10500)");
			}
			if (outputAmount.length() == 0) {
				throw new IllegalArgumentException("Wrong input data. Error number(-10500)");
			}
			// The order of checks fixes the error number: a missing value gives -10500, a
			// non-number per isInvalidNumber -10505, a negative amount -10507, and one above
			// 999999999 -10506. Zero passes.
			if (isInvalidNumber(outputAmount)) {
				throw new IllegalArgumentException("Wrong input data. Error number(-10505)");
			}
			if (toDouble(outputAmount) < 0) {
				throw new IllegalArgumentException("Wrong input data. Error number(-10507)");
			}
			if (toDouble(outputAmount) > 999999999.0d) {
				throw new IllegalArgumentException("Wrong input data. Error number(-10506)");
			}
		}

		String strContent = "";
		// The payload is type, "+" and amount, e.g. "P+12.50".
		strContent += paymentTypeUncertain;
		strContent += "+";
		strContent += outputAmount;
		String strResult = sendCommand(0x35, strContent);
		String strResultArr[] = splitResponse(strResult, new String[] { "," });

		BoundedStringMap sharingData = new BoundedStringMap(2);

		// The first reply field is split after its first character, so "R12.50" gives paidCode "R"
		// and outputAmount "12.50". An empty first field makes substring throw
		// StringIndexOutOfBoundsException.
		sharingData.put("paidCode",
				strResultArr[0].substring(0, 1));

		sharingData.put("outputAmount",
				strResultArr[0].substring(1));
		return sharingData;
	}

	public BoundedStringMap abortReceipt() throws IOException {
		String strContent = "";
		// Command 0x3C with empty data; isReceiptOpen calls this to drop an open receipt.
		sendCommand(0x3C, strContent);
		BoundedStringMap sharingData = new BoundedStringMap(0);
		return sharingData;
	}

	public BoundedStringMap readDailyClosure(String variatingParameters, String numberFrom, String numberTo) throws IOException {
		String strContent = "";
		// The three arguments are joined with no separator, so "X", "1" and "5" give "X15".
		strContent += variatingParameters;
		strContent += numberFrom;
		strContent += numberTo;
		String strResult = sendCommand(0x45, strContent);
		String strResultArr[] = splitResponse(strResult, new String[] { "," });

		// Nine fields are read by index with no padding, so a reply with fewer fields throws
		// ArrayIndexOutOfBoundsException.
		BoundedStringMap sharingData = new BoundedStringMap(9);
		sharingData.put("closureNumber", strResultArr[0]);
		sharingData.put("totalSumInTaxGroupA", strResultArr[1]);
		sharingData.put("totalSumInTaxGroupB", strResultArr[2]);
		sharingData.put("totalSumInTaxGroupC", strResultArr[3]);
		sharingData.put("totalSumInTaxGroupD", strResultArr[4]);
		sharingData.put("totalSumInTaxGroupE", strResultArr[5]);
		sharingData.put("totalSumInTaxGroupF", strResultArr[6]);
		sharingData.put("totalSumInTaxGroupG", strResultArr[7]);
		sharingData.put("totalSumInTaxGroupH", strResultArr[8]);
		return sharingData;
	}

	public BoundedStringMap startFiscalDay() throws IOException {
		String strContent = "";
		sendCommand(0x47, strContent);
		BoundedStringMap sharingData = new BoundedStringMap(0);
		return sharingData;
	}

	public BoundedStringMap getDeviceInfo() throws IOException {
		String strContent = "";
		strContent += "1";
		// This sends the same 0x5A "1" request as readDeviceInfo, with three differences: errors
		// are not tolerated, short replies are not padded, and the cached model fields are not
		// updated. Results are stored under different keys.
		String strResult = sendCommand(0x5A, strContent);
		String strResultArr[] = splitResponse(strResult, new String[] { ",", " " });

		BoundedStringMap sharingData = new BoundedStringMap(8);
		sharingData.put("printerName", strResultArr[0]);
		sharingData.put("firmwareVersion", strResultArr[1]);
		sharingData.put("firmwareDate", strResultArr[2]);
		sharingData.put("firmwareTime", strResultArr[3]);
		sharingData.put("checkSum", strResultArr[4]);
		sharingData.put("switchesArray", strResultArr[5]);
		sharingData.put("serialNumber", strResultArr[6]);
		sharingData.put("fiscalModuleNumber", strResultArr[7]);
		return sharingData;
	}

	public BoundedStringMap getTaxNumber() throws IOException {

		String strResult = sendCommand(0x63, "");
		BoundedStringMap sharingData = new BoundedStringMap(1);
		sharingData.put("taxRegistrationNumber", strResult);
		return sharingData;
	}

	public int getProtocolVersion() {
		return m_nProtocolVersion;
	}

	public BoundedStringMap readPaymentStatus() throws IOException {

		String strCommandInputArgs = "";
		strCommandInputArgs += "";
		// Command 0x35 with empty data, the same code payOrder uses for a payment; the reply is
		// parsed exactly as in payOrder.
		String strCommandOutputArgs = sendCommand(0x35, strCommandInputArgs);
		String strCommandOutputArgsArrayValue[] = splitResponse(strCommandOutputArgs,
				new String[] { "," });

		BoundedStringMap outputParameters = new BoundedStringMap(2);
		outputParameters.put("paidCode",
				strCommandOutputArgsArrayValue[0].substring(0, 1));

		outputParameters.put("outputAmount",
				strCommandOutputArgsArrayValue[0].substring(1));
		return outputParameters;
	}

	@Override
	protected void checkErrorBits() throws PayloadException {

		// Version 0 is the field's initial value, which readDeviceInfo later sets to 2 or -1. At
		// version 0 only the invalid-command and syntax bits of byte 0 raise.
		if (getProtocolVersion() == 0) {
			// Status byte 0
			if ((statusBytes[0] & 0x02) > 0) {
				throw new PayloadException("Code of incoming command is invalid", statusBytes);
			}
			if ((statusBytes[0] & 0x01) > 0) {
				throw new PayloadException("Incoming data has syntax error.", statusBytes);
			}
		} else {
			// At any other version only model 200001 is checked, and no bit raises for other
			// models. Bits are tested bytes 0, 1, 2, 4, 5 in turn and the first set bit wins, so
			// byte 0 = 0x22 reports the general error rather than the invalid command. Byte 3 is
			// never examined.
			if (m_nFPcode == 200001) {
				// Status byte 0
				if ((statusBytes[0] & 0x20) > 0) {
					throw new PayloadException("General error - OR of all errors marked with #.", statusBytes);
				}
				if ((statusBytes[0] & 0x10) > 0) {
					throw new PayloadException("# Failure in printing mechanism", statusBytes);
				}
				if ((statusBytes[0] & 0x04) > 0) {
					throw new PayloadException("The clock needs setting", statusBytes);
				}
				if ((statusBytes[0] & 0x02) > 0) {
					throw new PayloadException("# Code of incoming command is invalid", statusBytes);
				}
				if ((statusBytes[0] & 0x01) > 0) {
					throw new PayloadException("# Incoming data has syntax error", statusBytes);
				}
				// Status byte 1
				if ((statusBytes[1] & 0x10) > 0) {
					throw new PayloadException("# RAM failure after turning ON", statusBytes);
				}
				if ((statusBytes[1] & 0x04) > 0) {
					throw new PayloadException("# Operational memory was cleared", statusBytes);
				}
				if ((statusBytes[1] & 0x02) > 0) {
					throw new PayloadException("# Command cannot be performed in the current fiscal mode", statusBytes);
				}
				if ((statusBytes[1] & 0x01) > 0) {
					throw new PayloadException("If during command some of the fields for the sums overflow", statusBytes);
				}
				// Status byte 2
				if ((statusBytes[2] & 0x04) > 0) {
					throw new PayloadException("Electronic journal full", statusBytes);
				}
				if ((statusBytes[2] & 0x01) > 0) {
					throw new PayloadException("# Out of paper", statusBytes);
				}
				// Status byte 4
				if ((statusBytes[4] & 0x20) > 0) {
					throw new PayloadException("OR of all mistakes marked by *", statusBytes);
				}
				if ((statusBytes[4] & 0x10) > 0) {
					throw new PayloadException("* Fiscal memory is full", statusBytes);
				}
				if ((statusBytes[4] & 0x01) > 0) {
					throw new PayloadException("* Fiscal memory write error", statusBytes);
				}
				// Status byte 5
				if ((statusBytes[5] & 0x04) > 0) {
					throw new PayloadException("* Last fiscal closure not OK", statusBytes);
				}
				if ((statusBytes[5] & 0x01) > 0) {
					throw new PayloadException("* Fiscal memory is in read-only mode", statusBytes);
				}
			}
		}
	}

	protected void initialize(boolean resetFP, boolean sync) throws IOException {
		// These flags are set on PrinterProtocol before readDeviceInfo sends its first command.
		super.setSync(sync);
		super.setReset(resetFP);
		super.setMode(0);

		// Defaults are set before the device read, so they hold for models with no specific
		// values.
		this.m_strVATChange = "1";
		this.m_strOperator = "0000";
		this.m_strPassword = "1";
		this.readDeviceInfo();

		// A positive code means readDeviceInfo recognised the model.
		if (this.m_nFPcode > 0) {
			applyModelDefaults();
		}
	}

	// Returns true when no receipt is open, or when an open receipt had to be closed.
	public boolean isReceiptOpen() throws IOException {
		// Command 0x4C "T" returns four comma-separated fields; the first one, parsed with toInt,
		// is the receipt state.
		String strResultArr[] = splitResponse(sendCommand(0x4C, "T"), new String[] { "," });
		BoundedStringMap deviceInfo = new BoundedStringMap(4);

		deviceInfo.put("receiptIsOpened", strResultArr[0]);
		deviceInfo.put("countOfRegisteredSales", strResultArr[1]);
		deviceInfo.put("lastFiscalReceiptAmount", strResultArr[2]);
		deviceInfo.put("lastFiscalReceiptTender", strResultArr[3]);

		int receiptState = toInt(deviceInfo.get("receiptIsOpened"));
		boolean isClosed = false;
		// State 0 returns true. Any state other than 0 or 1 returns false with no further action.
		if (receiptState == 0) {
			isClosed = true;
		}

		boolean isWrongReceiptNumber = false;
		if (receiptState == 1) {
			if (m_nFPcode == 200001) {
				// For either model branch, an open receipt is handled only when isStatusBitSet(2,
				// 3) is true.
				if (isStatusBitSet(2, 3)) {
					isWrongReceiptNumber = true;
				} else {
					isWrongReceiptNumber = false;
				}
			} else {
				if (isStatusBitSet(2, 3)) {
					isWrongReceiptNumber = true;
				} else {
					isWrongReceiptNumber = false;
				}
			}

			if (isWrongReceiptNumber) {
				try {
					// If the abort raises PayloadException, payment status is read with its own
					// PayloadException ignored, and then the fiscal receipt is read. Other
					// IOExceptions from those reads propagate; otherwise the method returns true.
					abortReceipt(); // Exception is possible.
				} catch (PayloadException payloadException1) {
					try {
						readPaymentStatus(); // Exception is possible.
					} catch (PayloadException payloadException2) {
						// Ignored; the fiscal receipt is read below in any case.
					}
					readFiscalReceipt(); // Exception is possible.
				}
			}
		}
		return (isClosed || isWrongReceiptNumber);
	}

}
