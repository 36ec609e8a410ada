/*
 * Turns the status byte of a printer reply into a set of PrinterStatus values. getInstance stores
 * the byte array and parses it at once, so a parser it returns is already filled. Only the first
 * byte is read. It is compared as an unsigned value against a fixed table of codes, and a match
 * adds one status. The set read through getStatusList therefore holds one status or none.
 */
package eu.ralsaren.hcpprinterp2ds.printer;

import java.util.HashSet;

/**
 * A parser made with the implicit public constructor has a null statusBytes and an empty set,
 * since only getInstance calls parseStatus.
 */
public class PrinterStatusParser {
    // parse printer status from raw bytes

    private byte[] statusBytes;
    /**
     * parseStatus adds at most once per instance, so this set's size is always 0 or 1.
     */
    private HashSet<PrinterStatus> statusList = new HashSet<>();

    /**
     * A null array throws NullPointerException and an empty one throws
     * ArrayIndexOutOfBoundsException, both from parseStatus, because the length is not checked
     * first. Bytes after the first are ignored, so {0x19, 0x00} and {0x19} both give
     * TEST_IS_SUCCESSFUL.
     */
    public static PrinterStatusParser getInstance(byte[] statusBytes) {
        PrinterStatusParser psp = new PrinterStatusParser();

        psp.statusBytes = statusBytes;
        // Parsing must come after the assignment above; otherwise statusBytes[0] would be read
        // from null.
        psp.parseStatus();

        return psp;
    }

    /**
     * Each case adds one constant and breaks. There is no default branch, so a code missing from
     * the table, such as 0x1D, 0x30 or 0xFF, leaves statusList empty instead of failing.
     */
    private void parseStatus() {
        // Java bytes are signed, so the mask widens the value to 0..255 and lets the high cases
        // match. For example, (byte)0xDA is -38, and -38 & 0xFF is 218, which is 0xDA and selects
        // ERROR_NO_PAPER. Without the mask, no case above 0x7F could be reached.
        switch(statusBytes[0] & 0xFF) {
            case 0x0A:
                statusList.add(PrinterStatus.ARTICLE_WITH_GIVEN_CODE_AND_BARCODE_ALREADY_EXIST);
                break;

            case 0x0B:
                statusList.add(PrinterStatus.GIVEN_ARTICLE_CODE_IS_NOT_VALID);
                break;

            case 0x0C:
                statusList.add(PrinterStatus.GIVEN_ARTICLE_PRICE_IS_NOT_VALID);
                break;

            case 0x0D:
                statusList.add(PrinterStatus.GIVEN_ARTICLE_DEPARTMENT_IS_NOT_VALID);
                break;

            case 0x0E:
                statusList.add(PrinterStatus.GIVEN_VAT_IS_NOT_VALID);
                break;

            case 0x0F:
                statusList.add(PrinterStatus.GIVEN_MEASURE_UNIT_IS_NOT_VALID);
                break;

            case 0x10:
                statusList.add(PrinterStatus.GIVEN_CODE_OR_BARCODE_IS_NOT_VALID);
                break;

            case 0x11:
                statusList.add(PrinterStatus.GIVEN_BARCODE_IS_NOT_VALID);
                break;

            case 0x12:
                statusList.add(PrinterStatus.ARTICLE_DOES_NOT_EXIST);
                break;

            case 0x13:
                statusList.add(PrinterStatus.ARTICLE_BASE_IS_FULL);
                break;

            case 0x14:
                statusList.add(PrinterStatus.ARTICLE_DESCRIPTION_IS_EMPTY);
                break;

            case 0x15:
                statusList.add(PrinterStatus.INADEQUATE_VALUE_UNIQUE_ERROR_WHEN_SENDING_DATA_TO_PRINTER);
                break;

            case 0x16:
                statusList.add(PrinterStatus.INADEQUATE_VALUE_UNIQUE_ERROR_WHEN_READING_DATA_TO_PRINTER);
                break;

            case 0x17:
                statusList.add(PrinterStatus.VALUE_IS_THE_SAME);
                break;

            case 0x18:
                statusList.add(PrinterStatus.VALUE_IS_DELETED);
                break;

            case 0x19:
                statusList.add(PrinterStatus.TEST_IS_SUCCESSFUL);
                break;

            case 0x1A:
                statusList.add(PrinterStatus.VALUE_IS_ALREADY_DEFINED);
                break;

            case 0x1B:
                statusList.add(PrinterStatus.CODE_EXISTS);
                break;

            case 0x1C:
                statusList.add(PrinterStatus.VALUE_CANNOT_BE_CHANGED);
                break;

            // The table jumps from 0x1C to 0x1F, so 0x1D and 0x1E add no status.
            case 0x1F:
                statusList.add(PrinterStatus.FISCAL_BILL_STARTED);
                break;

            case 0x20:
                statusList.add(PrinterStatus.FISCAL_DAY_STARTED);
                break;

            case 0x21:
                statusList.add(PrinterStatus.INADEQUATE_VALUE_FOR_ARTICLE_SALE);
                break;

            case 0x22:
                statusList.add(PrinterStatus.FISCAL_BILL_MUST_BE_CLOSED);
                break;

            case 0x23:
                statusList.add(PrinterStatus.VAT_IS_NOT_DEFINED_ARTICLE_HAS_UNDEFINED_VAT_VALUE);
                break;

            case 0x24:
                statusList.add(PrinterStatus.FISCAL_VALUE_TOO_SMALL);
                break;

            case 0x25:
                statusList.add(PrinterStatus.FISCAL_VALUE_TOO_BIG);
                break;

            case 0x26:
                statusList.add(PrinterStatus.FISCAL_BILL_NOT_STARTED);
                break;

            case 0x27:
                statusList.add(PrinterStatus.DAILY_REPORT_MUST_BE_EXECUTED);
                break;

            case 0x2A:
                statusList.add(PrinterStatus.PICTURE_ALREADY_DEFINED);
                break;

            case 0x2B:
                statusList.add(PrinterStatus.BASE_IS_EMPTY);
                break;

            case 0x2C:
                statusList.add(PrinterStatus.DEVICE_IS_BUSY_PLEASE_TRY_LATER);
                break;

            // Codes 0x41 to 0x68 form a separate block from the 0x0A to 0x2C range above. Gaps
            // such as 0x46 to 0x4A and 0x54 to 0x60 add nothing.
            case 0x41:
                statusList.add(PrinterStatus.JOURNAL_PRINTER_HEAD_IS_RISEN);
                break;

            case 0x42:
                statusList.add(PrinterStatus.NUMBER_OF_REMAINING_RESETS_CRITICAL);
                break;

            case 0x43:
                statusList.add(PrinterStatus.NUMBER_OF_REMAINING_VAT_CHANGES_CRITICAL);
                break;

            case 0x44:
                statusList.add(PrinterStatus.NUMBER_OF_REMAINING_DAILY_REPORTS_CRITICAL);
                break;

            case 0x45:
                statusList.add(PrinterStatus.EXECUTE_TECHNICAL_INTERVENTION);
                break;

            case 0x4B:
                statusList.add(PrinterStatus.JUMPER_IS_NOT_PRESENT);
                break;

            case 0x4C:
                statusList.add(PrinterStatus.TIME_CANNOT_BE_ADJUSTED);
                break;

            case 0x4D:
                statusList.add(PrinterStatus.WRONG_TIME);
                break;

            case 0x4E:
                statusList.add(PrinterStatus.JUMPER_IS_PRESENT);
                break;

            case 0x4F:
                statusList.add(PrinterStatus.CODE_ALREADY_EXISTS);
                break;

            case 0x50:
                statusList.add(PrinterStatus.YOU_MUST_BE_LOGGED_IN);
                break;

            case 0x51:
                statusList.add(PrinterStatus.YOU_DONT_HAVE_PERMISSIONS);
                break;

            case 0x52:
                statusList.add(PrinterStatus.COMMAND_DOES_NOT_EXIST_1);
                break;

            case 0x53:
                statusList.add(PrinterStatus.OPTION_IS_NOT_SUPPORTED);
                break;

            case 0x61:
                statusList.add(PrinterStatus.ERROR_IN_CASH_IN_OUT_FLOW);
                break;

            case 0x63:
                statusList.add(PrinterStatus.VOIDING_NOT_FINISHED);
                break;

            case 0x64:
                statusList.add(PrinterStatus.DEVICE_IS_BUSY);
                break;

            case 0x65:
                statusList.add(PrinterStatus.COMMAND_LENGTH_ERROR);
                break;

            case 0x66:
                statusList.add(PrinterStatus.COMMAND_DOES_NOT_EXIST_2);
                break;

            case 0x67:
                statusList.add(PrinterStatus.COMMAND_CANNOT_BE_EXECUTED);
                break;

            case 0x68:
                statusList.add(PrinterStatus.LAST_ARTICAL_IN_BASE);
                break;

            // The codes from here on are 0xD9 and higher, and they match only because of the
            // unsigned mask on the switch value.
            case 0xD9:
                statusList.add(PrinterStatus.THERMAL_PRINTER_OVERHEATED);
                break;

            case 0xDA:
                statusList.add(PrinterStatus.ERROR_NO_PAPER);
                break;

            case 0xDB:
                statusList.add(PrinterStatus.FISCAL_RECEIPT_PRINTER_HEAD_IS_RISEN);
                break;

            case 0xDC:
                statusList.add(PrinterStatus.MEMORY_ERROR);
                break;

            case 0xDD:
                statusList.add(PrinterStatus.FISCAL_MEMORY_FULL);
                break;

            case 0xDE:
                statusList.add(PrinterStatus.FISCAL_MEMORY_ERROR);
                break;

            case 0xDF:
                statusList.add(PrinterStatus.FISCAL_MEMORY_IS_FISCALIZED);
                break;

            case 0xE0:
                statusList.add(PrinterStatus.FISCAL_MEMORY_PIB_ERROR);
                break;

            case 0xE1:
                statusList.add(PrinterStatus.DISPLAY_ERROR);
                break;

            case 0xE2:
                statusList.add(PrinterStatus.KEYBOARD_ERROR);
                break;

            case 0xE3:
                statusList.add(PrinterStatus.GPRS_MODEM_ERROR);
                break;

            case 0xE4:
                statusList.add(PrinterStatus.GPRS_MODEM_NOT_DETECTED);
                break;

            case 0xE5:
                statusList.add(PrinterStatus.GPRS_MODEM_IS_BUSY);
                break;

            case 0xE6:
                statusList.add(PrinterStatus.GPRS_MODEM_IS_WORKING);
                break;

            // 0xEB is the highest code handled; 0xE7 to 0xEA and every value above 0xEB produce an
            // empty set.
            case 0xEB:
                statusList.add(PrinterStatus.RESET_MUST_BE_EXECUTED);
                break;
        }
    }

    /**
     * Returns the parser's own set, not a copy, so changes the caller makes are seen by this
     * instance. An empty set means the first byte matched no code.
     */
    public HashSet<PrinterStatus> getStatusList()
    {
        return statusList;
    }
}
