/*
 * Turns a raw printer reply into a set of PrinterError values: parse stores the reply bytes,
 * decodeErrors reads the unsigned value of the first byte and adds the one enum constant mapped to
 * it, and getErrors hands back the resulting set. Each parse yields at most one error, and a code
 * with no case leaves the set empty. Instances built with the public constructor skip decoding and
 * keep an empty set and a null reply.
 */
package app.printer6;

import java.util.HashSet;

/**
 * Holds one decoded reply; the errors set is filled once, during parse, and this class does not
 * change it afterwards.
 */
public class PrinterStatus
{
    /**
     * Raw reply as passed to parse; only decodeErrors reads it, and only its first byte.
     */
    private byte[] response;
    /**
     * Starts empty for every instance, so a reply whose first byte matches no case reports no
     * errors rather than null.
     */
    private HashSet<PrinterError> errors = new HashSet<PrinterError>();

    /**
     * Creates a status with no reply and no errors; parse uses it and then fills both fields.
     */
    public PrinterStatus()
    {
    }

    /**
     * Needs a non-null array with at least one byte: a null or empty array makes the first-byte
     * read in decodeErrors throw, and nothing here catches that exception, so it reaches the
     * caller. Bytes after the first are stored but never examined.
     */
    public static PrinterStatus parse(byte[] response)
    {
        PrinterStatus status = new PrinterStatus();
        // Must be assigned before decodeErrors runs, since decoding reads the first byte of this
        // field.
        status.response = response;
        status.decodeErrors();
        return status;
    }

    /**
     * Maps the status code to at most one constant because every case ends in break; codes not
     * listed, such as 0 or 29, pass through the switch untouched. Since errors is a HashSet,
     * adding the same constant again would not create a second entry anyway.
     */
    private void decodeErrors()
    {
        // The first byte of the response holds the printer status code
        switch (response[0] & 0xFF)
        {
        case 97:
            errors.add(PrinterError.ERROR_IN_CASH_IN_OUT_FLOW);
            break;

        // Java bytes are signed, so a first byte of 0xEB arrives as -21; masking with 0xFF turns
        // it into 235 so it matches this case, and the same holds for every case from 217 upward.
        case 235:
            errors.add(PrinterError.RESET_MUST_BE_EXECUTED);
            break;

        case 10:
            errors.add(PrinterError.ARTICLE_WITH_GIVEN_CODE_AND_BARCODE_ALREADY_EXIST);
            break;

        case 11:
            errors.add(PrinterError.GIVEN_ARTICLE_CODE_IS_NOT_VALID);
            break;

        case 12:
            errors.add(PrinterError.GIVEN_ARTICLE_PRICE_IS_NOT_VALID);
            break;

        case 13:
            errors.add(PrinterError.GIVEN_ARTICLE_DEPARTMENT_IS_NOT_VALID);
            break;

        case 14:
            errors.add(PrinterError.GIVEN_VAT_IS_NOT_VALID);
            break;

        case 15:
            errors.add(PrinterError.GIVEN_MEASURE_UNIT_IS_NOT_VALID);
            break;

        case 16:
            errors.add(PrinterError.GIVEN_CODE_OR_BARCODE_IS_NOT_VALID);
            break;

        case 17:
            errors.add(PrinterError.GIVEN_BARCODE_IS_NOT_VALID);
            break;

        case 18:
            errors.add(PrinterError.ARTICLE_DOES_NOT_EXIST);
            break;

        case 19:
            errors.add(PrinterError.ARTICLE_BASE_IS_FULL);
            break;

        case 20:
            errors.add(PrinterError.ARTICLE_DESCRIPTION_IS_EMPTY);
            break;

        case 21:
            errors.add(PrinterError.INADEQUATE_VALUE_UNIQUE_ERROR_WHEN_SENDING_DATA_TO_PRINTER);
            break;

        case 22:
            errors.add(PrinterError.INADEQUATE_VALUE_UNIQUE_ERROR_WHEN_READING_DATA_TO_PRINTER);
            break;

        case 23:
            errors.add(PrinterError.VALUE_IS_THE_SAME);
            break;

        case 24:
            errors.add(PrinterError.VALUE_IS_DELETED);
            break;

        case 25:
            errors.add(PrinterError.TEST_IS_SUCCESSFUL);
            break;

        case 26:
            errors.add(PrinterError.VALUE_IS_ALREADY_DEFINED);
            break;

        case 27:
            errors.add(PrinterError.CODE_EXISTS);
            break;

        case 28:
            errors.add(PrinterError.VALUE_CANNOT_BE_CHANGED);
            break;

        case 31:
            errors.add(PrinterError.FISCAL_BILL_STARTED);
            break;

        case 32:
            errors.add(PrinterError.FISCAL_DAY_STARTED);
            break;

        case 33:
            errors.add(PrinterError.INADEQUATE_VALUE_FOR_ARTICLE_SALE);
            break;

        case 34:
            errors.add(PrinterError.FISCAL_BILL_MUST_BE_CLOSED);
            break;

        case 35:
            errors.add(PrinterError.VAT_IS_NOT_DEFINED_ARTICLE_HAS_UNDEFINED_VAT_VALUE);
            break;

        case 36:
            errors.add(PrinterError.FISCAL_VALUE_TOO_SMALL);
            break;

        case 37:
            errors.add(PrinterError.FISCAL_VALUE_TOO_BIG);
            break;

        case 38:
            errors.add(PrinterError.FISCAL_BILL_NOT_STARTED);
            break;

        case 39:
            errors.add(PrinterError.DAILY_REPORT_MUST_BE_EXECUTED);
            break;

        case 42:
            errors.add(PrinterError.PICTURE_ALREADY_DEFINED);
            break;

        case 43:
            errors.add(PrinterError.BASE_IS_EMPTY);
            break;

        case 44:
            errors.add(PrinterError.DEVICE_IS_BUSY_PLEASE_TRY_LATER);
            break;

        case 65:
            errors.add(PrinterError.JOURNAL_PRINTER_HEAD_IS_RISEN);
            break;

        case 66:
            errors.add(PrinterError.NUMBER_OF_REMAINING_RESETS_CRITICAL);
            break;

        case 67:
            errors.add(PrinterError.NUMBER_OF_REMAINING_VAT_CHANGES_CRITICAL);
            break;

        case 68:
            errors.add(PrinterError.NUMBER_OF_REMAINING_DAILY_REPORTS_CRITICAL);
            break;

        case 69:
            errors.add(PrinterError.EXECUTE_TECHNICAL_INTERVENTION);
            break;

        case 75:
            errors.add(PrinterError.JUMPER_IS_NOT_PRESENT);
            break;

        case 76:
            errors.add(PrinterError.TIME_CANNOT_BE_ADJUSTED);
            break;

        case 77:
            errors.add(PrinterError.WRONG_TIME);
            break;

        case 78:
            errors.add(PrinterError.JUMPER_IS_PRESENT);
            break;

        case 79:
            errors.add(PrinterError.CODE_ALREADY_EXISTS);
            break;

        case 80:
            errors.add(PrinterError.YOU_MUST_BE_LOGGED_IN);
            break;

        case 81:
            errors.add(PrinterError.YOU_DONT_HAVE_PERMISSIONS);
            break;

        case 82:
            errors.add(PrinterError.COMMAND_DOES_NOT_EXIST_1);
            break;

        case 83:
            errors.add(PrinterError.OPTION_IS_NOT_SUPPORTED);
            break;

        case 99:
            errors.add(PrinterError.VOIDING_NOT_FINISHED);
            break;

        case 100:
            errors.add(PrinterError.DEVICE_IS_BUSY);
            break;

        case 101:
            errors.add(PrinterError.COMMAND_LENGTH_ERROR);
            break;

        case 102:
            errors.add(PrinterError.COMMAND_DOES_NOT_EXIST_2);
            break;

        case 103:
            errors.add(PrinterError.COMMAND_CANNOT_BE_EXECUTED);
            break;

        case 104:
            errors.add(PrinterError.LAST_ARTICAL_IN_BASE);
            break;

        // Codes 217 to 230 form one contiguous block; 231 and above match nothing except 235.
        case 217:
            errors.add(PrinterError.THERMAL_PRINTER_OVERHEATED);
            break;

        case 218:
            errors.add(PrinterError.ERROR_NO_PAPER);
            break;

        case 219:
            errors.add(PrinterError.FISCAL_RECEIPT_PRINTER_HEAD_IS_RISEN);
            break;

        case 220:
            errors.add(PrinterError.MEMORY_ERROR);
            break;

        case 221:
            errors.add(PrinterError.FISCAL_MEMORY_FULL);
            break;

        case 222:
            errors.add(PrinterError.FISCAL_MEMORY_ERROR);
            break;

        case 223:
            errors.add(PrinterError.FISCAL_MEMORY_IS_FISCALIZED);
            break;

        case 224:
            errors.add(PrinterError.FISCAL_MEMORY_PIB_ERROR);
            break;

        case 225:
            errors.add(PrinterError.DISPLAY_ERROR);
            break;

        case 226:
            errors.add(PrinterError.KEYBOARD_ERROR);
            break;

        case 227:
            errors.add(PrinterError.GPRS_MODEM_ERROR);
            break;

        case 228:
            errors.add(PrinterError.GPRS_MODEM_NOT_DETECTED);
            break;

        case 229:
            errors.add(PrinterError.GPRS_MODEM_IS_BUSY);
            break;

        case 230:
            errors.add(PrinterError.GPRS_MODEM_IS_WORKING);
            break;

        }
    }

    /**
     * Returns the set instance held by this status itself, so a caller that adds or removes
     * entries changes what later getErrors calls return.
     */
    public HashSet<PrinterError> getErrors()
    {
        return errors;
    }
}
