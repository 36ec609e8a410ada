/*
 * Turns the six status bytes of a framed printer response into a set of StatusError flags, each
 * flag tied to one bit of one byte. Response.parse calls decode with the last six bytes of the
 * frame. decode stores them and runs parseBits once, and the caller then reads the result through
 * getErrors. Only bits 0 to 5 of each byte are tested, and one flag can be raised by two different
 * bits.
 */
package app.printer5;

import java.util.HashSet;

public class StatusDecoder {

    /**
     * These are the status bytes as passed to decode. parseBits reads indexes 0 to 5, so an array
     * shorter than six bytes throws ArrayIndexOutOfBoundsException.
     */
    private byte[] raw;

    private HashSet<StatusError> errors = new HashSet<>();

    /**
     * This is the only code that assigns raw and runs parseBits, and that order is required:
     * parseBits run first would dereference a null array.
     */
    public static StatusDecoder decode(byte[] data) {
        StatusDecoder sd = new StatusDecoder();
        sd.raw = data;
        sd.parseBits();
        return sd;
    }

    /**
     * Masks with 1 shifted left by bit: for value 0x24 and bit 5 the mask is 0x20, and 0x24 & 0x20
     * is nonzero, so the result is true.
     */
    private static Boolean bitSet(byte value, int bit) {
        return (value & (1 << bit)) != 0;
    }

    /**
     * Recalculate raw status into result
     */
    private void parseBits() {
        if (bitSet(raw[0], 5))
            errors.add(StatusError.GENERAL_ERROR);
        if (bitSet(raw[0], 4))
            errors.add(StatusError.PRINTING_MECHANISM_ERROR);
        if (bitSet(raw[0], 3))
            errors.add(StatusError.NOT_RELATED_TO_DISPLAY);
        if (bitSet(raw[0], 2))
            errors.add(StatusError.DATE_TIME_NOT_SET);
        if (bitSet(raw[0], 1))
            errors.add(StatusError.INVALID_COMMAND_CODE);
        if (bitSet(raw[0], 0))
            errors.add(StatusError.SYNTAX_ERROR);
        if (bitSet(raw[1], 5))
            errors.add(StatusError.PRINTER_COVER_OPEN);
        if (bitSet(raw[1], 4))
            errors.add(StatusError.RAM_CONTENT_CHANGE_DETECTED);
        if (bitSet(raw[1], 2))
            errors.add(StatusError.CLEARING_OPERATIVE_MEMORY);
        if (bitSet(raw[1], 1))
            errors.add(StatusError.COMMAND_NOT_SUPPORTED_IN_THIS_FISCAL_MODE);
        if (bitSet(raw[1], 0))
            errors.add(StatusError.AMOUNT_OVERFLOW);
        if (bitSet(raw[2], 5))
            errors.add(StatusError.UNFISCALIZED_PRINT_OPEN);
        if (bitSet(raw[2], 4))
            errors.add(StatusError.CONTROL_PAPER_LOW);
        if (bitSet(raw[2], 3))
            errors.add(StatusError.FISCALIZED_PRINT_OPEN);
        if (bitSet(raw[2], 2))
            errors.add(StatusError.NO_CONTROL_PAPER);
        if (bitSet(raw[2], 1))
            errors.add(StatusError.PAPER_LOW_GENERAL);
        if (bitSet(raw[2], 0))
            errors.add(StatusError.NO_PAPER_GENERAL);
        if (bitSet(raw[3], 3))
            errors.add(StatusError.SERIAL_PORT_SPEED_SET);
        if (bitSet(raw[3], 2))
            errors.add(StatusError.TRANSPARENT_DISPLAY_MODE);
        if (bitSet(raw[3], 1))
            errors.add(StatusError.AUTOMATIC_PAPER_CUTTING);
        // This is the same flag as bit 5 of raw[4]; the set keeps a single entry when both bits
        // are on.
        if (bitSet(raw[3], 0))
            errors.add(StatusError.GENERAL_FISCAL_ERROR);
        if (bitSet(raw[4], 5))
            errors.add(StatusError.GENERAL_FISCAL_ERROR);
        if (bitSet(raw[4], 4))
            errors.add(StatusError.FISCAL_MEMORY_FULL);
        if (bitSet(raw[4], 3))
            errors.add(StatusError.FISCAL_MEMORY_LOWER_THAN_50);
        if (bitSet(raw[4], 2))
            errors.add(StatusError.FISCAL_MEMORY_MODULE_NOT_INSTALLED);
        if (bitSet(raw[4], 0))
            errors.add(StatusError.ERROR_WRITING_TO_FISCAL_MEMORY);
        if (bitSet(raw[5], 5))
            errors.add(StatusError.SERIAL_AND_FISCAL_NUMBER_SET);
        if (bitSet(raw[5], 4))
            errors.add(StatusError.TAX_RATE_SET_AT_LEAST_ONCE);
        if (bitSet(raw[5], 3))
            errors.add(StatusError.FISCAL_MODE);
        if (bitSet(raw[5], 2))
            errors.add(StatusError.LAST_FISCALIZATION_REPORT_FAILIURE);
        if (bitSet(raw[5], 1))
            errors.add(StatusError.FISCAL_MEMORY_FORMATTED);
        if (bitSet(raw[5], 0))
            errors.add(StatusError.FISCAL_MEMORY_READ_ONLY);

    }

    /**
     * Returns the decoder's own set, so changes made by the caller alter this decoder's result.
     */
    public HashSet<StatusError> getErrors() {
        return errors;
    }

}
