/*
 * Drives a fiscal printer over a pair of byte streams through the sendCommand and splitFields
 * helpers of FiscalDriverBase. Construction runs initialize, which queries device identification
 * and sets modelCode and fiscalMode from the reported name. checkErrors then uses those two values
 * to decide which status bits in a reply raise a PayloadException. Each public operation builds a
 * text payload, sends it under a numeric command code and copies comma-separated reply fields into
 * a BoundedStringMap under fixed keys. The stored model state is shared by checkErrors, initialize
 * and isReceiptOpen.
 */
package app.fiscal2;

import app.data.BoundedStringMap;
import app.data.FiscalDriverBase;
import app.data.PayloadException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FiscalPrinter extends FiscalDriverBase {

    /**
     * Set to -1 when the device name is not recognised. Only 200001 selects the full status check,
     * and any positive code triggers applyModelOptions.
     */
    private int modelCode;
    /**
     * Holds 0 by Java default until readDeviceInfo assigns it, so any checkErrors call made during
     * that first query takes the two-bit branch. After initialization the value is -1 or 2.
     */
    private int fiscalMode;
    private String deviceName;

    /**
     * Debug is off and echo is on during initialization. If initialization fails with an
     * IOException, the streams are closed before the exception is rethrown, so a failed
     * constructor leaves nothing open.
     */
    public FiscalPrinter(InputStream input, OutputStream output) throws IOException {
        super(input, output, 1252);
        try {
            initialize(false, true);
        } catch (IOException e) {
            close();
            throw e;
        }

    }

    // Reads the device identification and derives model code and fiscal mode from the device name
    private BoundedStringMap readDeviceInfo() throws IOException {
        String resultStr;
       
        BoundedStringMap deviceInfo = new BoundedStringMap(8);

        try {
            // A PayloadException is accepted only if bit 2 or bit 1 of the first reply byte is
            // set, the two conditions that the zero-mode branch of checkErrors reports. The reply
            // is then treated as empty, so all eight fields end up blank and no model matches. Any
            // other PayloadException propagates.
            resultStr = sendCommand(0x5A, "1");
        } catch (PayloadException ep) {
            byte[] errbytes = ep.getData();
            if ((errbytes[0] & 2) > 0 || (errbytes[0] & 0x01) > 0) {
                resultStr = "";
            } else {
                throw ep;
            }
        } catch (IOException e) {
            // Any other I/O failure closes the connection before the exception is rethrown.
            close();
            throw e;
        }
        // Comma and space both separate fields; a reply with fewer than eight fields is padded with empty ones.
        final String[] paramDelim = {",", " "};
        String[] parts = splitFields(resultStr, paramDelim);
        // For example, the reply "FMP-10 1.0" splits into two fields: DeviceName "FMP-10" and
        // FwRev "1.0". The remaining six keys become empty strings instead of causing an index
        // error.
        if (parts.length < 8) {
            String[] padded = {"", "", "", "", "", "", "", ""};
            System.arraycopy(parts, 0, padded, 0, parts.length);
            parts = padded;
        }


        deviceInfo.put("DeviceName", parts[0]);
        deviceInfo.put("FwRev", parts[1]);
        deviceInfo.put("FwDate", parts[2]);
        deviceInfo.put("FwTime", parts[3]);
        deviceInfo.put("Chk", parts[4]);
        deviceInfo.put("Sw", parts[5]);
        deviceInfo.put("Serial", parts[6]);
        deviceInfo.put("FM", parts[7]);

        // Both values are reset before matching. The DP test runs after the FMP test, so a name
        // containing both strings ends with modelCode 100002. Both matches set fiscalMode to 2.
        this.modelCode = -1;
        this.fiscalMode = -1;
        this.deviceName = deviceInfo.lookup("DeviceName");
        String serialNo = deviceInfo.lookup("Serial");

        if (deviceName.contains("FMP")) {
            this.modelCode = 200001;
            this.fiscalMode = 2;
        }
        if (deviceName.contains("DP")) {
            this.modelCode = 100002;
            this.fiscalMode = 2;
        }
        return deviceInfo;
    }

    public BoundedStringMap getFiscalReceipt() throws IOException {
        BoundedStringMap result = null;
        String opCode = "";
        // Sends an empty payload. Only the first comma-separated field of the reply is kept.
        String response = sendCommand(0x38, opCode);
        final String[] paramDelim = {","};
        String[] parts = splitFields(response, paramDelim);
        result = new BoundedStringMap(2);
        result.put("fiscalReceipt", parts[0]);
        return result;
    }

    public BoundedStringMap pay(String typeOfPayment,
                                String amountOfPayment, String type, String cash, String change, String payInf1, String payInf2)
            throws IOException {
        String errorCode;
        BoundedStringMap result = null;
        // The fields are joined in fixed order with commas, except that the amount follows the
        // payment type directly. For example, pay("C", "10.00", "1", "", "", "", "") sends
        // "PC10.00,1,,,,". A null argument is concatenated as the text "null".
        String opCode =
                "" +
                        "P" +
                        typeOfPayment +
                        amountOfPayment +
                        "," +
                        type +
                        "," +
                        cash +
                        "," +
                        change +
                        "," +
                        payInf1 +
                        "," +
                        payInf2;

        // The raw reply is returned unsplit under errorCode.
        errorCode = sendCommand(0x6B, opCode);
        result = new BoundedStringMap(1);
        result.put("errorCode", errorCode);
        return result;
    }



    public BoundedStringMap startDay() throws IOException {
        String opCode = "" + "D";
        opCode += "A";
        // Sends "DA" under the same command code that pay uses.
        sendCommand(0x6B, opCode);
        BoundedStringMap result = new BoundedStringMap(0);
        return result;
    }

    public BoundedStringMap closeDay() throws IOException {
        String opCode = "" + "E";
        opCode += "";
        // Sends "E" under the same command code that closeDocument uses with "PL".
        sendCommand(0x78, opCode);
        BoundedStringMap result = new BoundedStringMap(0);
        return result;
    }

    public BoundedStringMap closeDocument() throws IOException {
        String opCode = ""
                + "PL";
        sendCommand(0x78, opCode);
        BoundedStringMap result = new BoundedStringMap(0);
        return result;
    }

    public BoundedStringMap registerPayment(String typeOfPayment, String amountOfPayment)
            throws IOException {
        // Inputs are validated only in strict mode. Outside it, nulls and unchecked text go
        // straight into the payload.
        if (isStrictMode()) {
            if (typeOfPayment == null)
                throw new IllegalArgumentException("Wrong input data. Error number(-10500)");    //Check input parameters
            if (typeOfPayment.length() == 0)
                throw new IllegalArgumentException("Wrong input data. Error number(-10500)");
            // The comparison is exact and case-sensitive, so "p" is rejected with the -10504
            // message.
            String[] typeRationEnum = {"P", "N", "C", "D", "I", "J", "K"};
            boolean foundType = false;
            for (int i = 0; i < typeRationEnum.length; i++) {
                if ((typeRationEnum[i]).equals(typeOfPayment)) {
                    {
                        foundType = true;
                        break;
                    }
                }
            }
            if (!foundType)
            {
            	throw new IllegalArgumentException("Wrong input data. Error number(-10504)");
            }
            if ( amountOfPayment == null ) throw new IllegalArgumentException("Wrong input data. Error number(-10500)");
            if (amountOfPayment.length() == 0 )throw new IllegalArgumentException("Wrong input data. Error number(-10500)");
            if (hasInvalidChars(amountOfPayment))
            throw new IllegalArgumentException("Wrong input data. Error number(-10505)");
            // Negative amounts are rejected before the upper bound is checked. A parsed value of
            // 999999999 passes, while 1000000000 fails with the -10506 message.
            if (parseAmount(amountOfPayment) < 0)
            throw new IllegalArgumentException("Wrong input data. Error number(-10507)");
            if (parseAmount(amountOfPayment) > 999999999) 
            throw new IllegalArgumentException("Wrong input data. Error number(-10506)");
        }

        BoundedStringMap result = null;
        String opCode = ""
                + typeOfPayment
                + "+"
                + amountOfPayment;
        // The payload is the type, a plus sign and the amount, for example "P+12.50".
        String response = sendCommand(0x35, opCode);
        final String[] paramDelim = {","};
        String[] parts = splitFields(response, paramDelim);
        result = new BoundedStringMap(2);
        // The first character of the first reply field becomes paidCode and the rest becomes
        // outputAmount, so "D150" gives "D" and "150". An empty first field throws
        // StringIndexOutOfBoundsException.
        result.put("paidCode", parts[0].substring(0, 1));
        result.put("outputAmount", parts[0].substring(1));
        return result;
    }

    public BoundedStringMap cancelReceipt() throws IOException {
        String opCode = "";
        sendCommand(0x3C, opCode);
        BoundedStringMap result = new BoundedStringMap(0);
        return result;
    }

    public BoundedStringMap getDailyTotals(String sign2, String myDay,
                                           String periodicReport) throws IOException {
        BoundedStringMap result = null;
        // The three arguments are joined with no separator, so callers must supply each one in its
        // final form.
        String opCode =
                "" +
                        sign2 +
                        myDay +
                        periodicReport;
        String response = sendCommand(0x45, opCode);
        final String[] paramDelim = {","};
        String[] parts = splitFields(response, paramDelim);
        // The reply needs at least nine comma fields. Unlike readDeviceInfo, nothing is padded
        // here, so a shorter reply throws ArrayIndexOutOfBoundsException.
        result = new BoundedStringMap(9);
        result.put("closureNumber", parts[0]);
        result.put("totalSumInTaxGroupA", parts[1]);
        result.put("totalSumInTaxGroupB", parts[2]);
        result.put("totalSumInTaxGroupC", parts[3]);
        result.put("totalSumInTaxGroupD", parts[4]);
        result.put("totalSumInTaxGroupE", parts[5]);
        result.put("totalSumInTaxGroupF", parts[6]);
        result.put("totalSumInTaxGroupG", parts[7]);
        result.put("totalSumInTaxGroupH", parts[8]);
        return result;
    }

    public BoundedStringMap dailyClosure() throws IOException {
        String opCode = "";
        sendCommand(0x47, opCode);
        BoundedStringMap result = new BoundedStringMap(0);
        return result;
    }

    public BoundedStringMap getPrinterInfo() throws IOException {
        BoundedStringMap  result = null;
        String opCode =
                "" +
                        "1";
        // Sends the same command and payload as readDeviceInfo, but tolerates no error and does no
        // padding. It also leaves modelCode and fiscalMode unchanged.
        String response = sendCommand(0x5A, opCode);
        final String[] paramDelim = {",", " "};
        String[] parts = splitFields(response, paramDelim);
        result = new BoundedStringMap(8);
        result.put("printerName", parts[0]);
        result.put("firmwareVersion", parts[1]);
        result.put("firmwareDate", parts[2]);
        result.put("firmwareTime", parts[3]);
        result.put("checkSum", parts[4]);
        result.put("switchesArray", parts[5]);
        result.put("serialNumber", parts[6]);
        result.put("fiscalModuleNumber", parts[7]);
        return result;
    }

    public BoundedStringMap getTaxRegistrationNumber() throws IOException {
        BoundedStringMap result;
        String opCode = "";
        // The whole reply is stored as the number, without being split.
        String response = sendCommand(0x63, opCode);
        result = new BoundedStringMap(1);
        result.put("taxRegistrationNumber", response);
        return result;
    }

    public  int getFiscalMode() {
       return this.fiscalMode;
    }

    @Override
    protected void checkErrors() throws PayloadException {
        if (getFiscalMode() == 0) {
            if ((response[0] & 2) > 0)
                throw new PayloadException("Code of incoming command is invalid", this.response);
            if ((response[0] & 0x01) > 0)
                throw new PayloadException("Incoming data has syntax error.", this.response);
        }
        else if (this.modelCode == 200001) {
            if ((response[0] & 32) > 0)
                throw new PayloadException("General error - OR of all errors marked with #.", this.response);
            if ((response[0] & 16) > 0)
                throw new PayloadException("# Failure in printing mechanism", this.response);
            if ((response[0] & 4) > 0)
                throw new PayloadException("The clock needs setting", this.response);
            if ((response[0] & 2) > 0)
                throw new PayloadException("# Code of incoming command is invalid", this.response);
            if ((response[0] & 0x01) > 0)
                throw new PayloadException("# Incoming data has syntax error", this.response);
            if ((response[1] & 16) > 0)
                throw new PayloadException("# RAM failure after turning ON", this.response);
            if ((response[1] & 4) > 0)
                throw new PayloadException("# Operational memory was cleared", this.response);
            if ((response[1] & 2) > 0)
                throw new PayloadException("# Command cannot be performed in the current fiscal mode", this.response);
            if ((response[1] & 0x01) > 0)
                throw new PayloadException("If during command some of the fields for the sums overflow", this.response);
            if ((response[2] & 4) > 0)
                throw new PayloadException("Electronic journal full", this.response);
            if ((response[2] & 0x01) > 0)
                throw new PayloadException("# Out of paper", this.response);
            if ((response[4] & 32) > 0)
                throw new PayloadException("OR of all mistakes marked by *", this.response);
            if ((response[4] & 16) > 0)
                throw new PayloadException("* Fiscal memory is full", this.response);
            if ((response[4] & 0x01) > 0)
                throw new PayloadException("* Fiscal memory write error", this.response);
            if ((response[5] & 4) > 0)
                throw new PayloadException("* Last fiscal closure not OK", this.response);
            if ((response[5] & 0x01) > 0)
                throw new PayloadException("* Fiscal memory is in read-only mode", this.response);
        }
    }

    /**
     * Echo, debug and a retry count of 0 are set before the identification query, so that query
     * runs with them. Model options apply only after a successful name match.
     */
    protected void initialize(boolean debug, boolean echo) throws IOException {
        setEchoEnabled(echo);
        setDebugEnabled(debug);
        setRetryCount(0);
        readDeviceInfo();

        if (this.modelCode > 0) {
            applyModelOptions();
        }
    }

    private void applyModelOptions() {
        // нет специфических шагов инициализации
    }

    /**
     * The value returned follows the code, not the name. It is true when the reported state is 0,
     * or when the state is 1 with the checked status flags set, after an attempt to clear the
     * receipt. It is false in every other case.
     */
    public boolean isReceiptOpen() throws IOException {
        boolean result = true;
        // read current state
        String opCode = "T";
        String response = sendCommand(0x4C, opCode);
        String[] parts = splitFields(response, new String[] { "," });
        BoundedStringMap info = new BoundedStringMap(4);
        info.put("receiptIsOpened", parts[0]);
        info.put("countOfRegisteredSales", parts[1]);
        info.put("lastFiscalReceiptAmount", parts[2]);
        info.put("lastFiscalReceiptTender", parts[3]);
        // The first reply field is parsed into an integer state, and the other three fields are
        // recorded but not used afterwards.
        int state = parseReceiptState(info.lookup("receiptIsOpened"));

        boolean notOpened = false;
        if (state == 0) {
            notOpened = true;
        }
        if (state == 1 && (this.modelCode != 200001 ? hasStatusFlags(2 , 3) : hasStatusFlags(2 , 3))) {
            // open receipt: try to cancel it, else fall back to the payment and fiscal receipt commands
            try{
                // If cancelling fails with a PayloadException, the last payment is read with its
                // own PayloadException swallowed, and then getFiscalReceipt is sent. Failures from
                // getFiscalReceipt propagate to the caller.
                this.cancelReceipt();
            }catch(PayloadException ex)
            {
            	try{
                this.getLastPayment();
            	}catch(PayloadException ex1)
            	{
            		// ignored
            	}
            	this.getFiscalReceipt();
            }
        } else {
            result = notOpened;
        }
        return result;
    }

    public BoundedStringMap getLastPayment() throws IOException {
        BoundedStringMap result = null;
        String opCode = ""
                + "";
        // Uses registerPayment's command code with an empty payload, and parses the reply the same
        // way, including the exception on an empty first field.
        String response = sendCommand(0x35, opCode);
        final String[] paramDelim = {","};
        String[] parts = splitFields(response, paramDelim);
        result = new BoundedStringMap(2);
        result.put("paidCode", parts[0].substring(0, 1));
        result.put("outputAmount", parts[0].substring(1));
        return result;
    }
}
