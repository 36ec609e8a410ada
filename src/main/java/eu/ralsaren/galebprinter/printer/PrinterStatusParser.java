/*
 * Decodes a six-byte printer status block into a set of PrinterStatus flags. getInstance stores
 * the bytes and decodes them at once, and getStatusList then returns the flags found. Each byte is
 * read through isBitSet, and only bits 0 to 5 of any byte are ever tested.
 */
package eu.ralsaren.galebprinter.printer;

import java.util.HashSet;

public class PrinterStatusParser {
    /**
     * Held as passed in, not copied. It needs at least six entries, or parseStatus throws
     * ArrayIndexOutOfBoundsException.
     */
    private byte[] statusBytes;
    /**
     * A set, so a flag reached from two bits appears once. GENERAL_FISCAL_ERROR, for example,
     * comes from both byte 3 bit 0 and byte 4 bit 5.
     */
    private HashSet<PrinterStatus> statusList = new HashSet<>();

    public static PrinterStatusParser getInstance(byte [] statusBytes) {
        PrinterStatusParser psp = new PrinterStatusParser();
        psp.statusBytes = statusBytes;
        // Decoding happens here, once, so later changes to the array do not update the set.
        psp.parseStatus();
        return psp;
    }

    /**
     * Tests fixed bit positions byte by byte. Bits not listed, such as byte 1 bit 3, add nothing.
     */
    private void parseStatus() {

        if(isBitSet(statusBytes[0],5)) statusList.add(PrinterStatus.GENERAL_ERROR);
        if(isBitSet(statusBytes[0],4)) statusList.add(PrinterStatus.PRINTING_MECHANISM_ERROR);

        if(isBitSet(statusBytes[0],3)) statusList.add(PrinterStatus.NOT_RELATED_TO_DISPLAY);

        if(isBitSet(statusBytes[0],2)) statusList.add(PrinterStatus.DATE_TIME_NOT_SET);

        if(isBitSet(statusBytes[0],1)) statusList.add(PrinterStatus.INVALID_COMMAND_CODE);
        if(isBitSet(statusBytes[0],0)) statusList.add(PrinterStatus.SYNTAX_ERROR);

        if(isBitSet(statusBytes[1],5)) statusList.add(PrinterStatus.PRINTER_COVER_OPEN);
        if(isBitSet(statusBytes[1],4)) statusList.add(PrinterStatus.RAM_CONTENT_CHANGE_DETECTED);

        if(isBitSet(statusBytes[1],2)) statusList.add(PrinterStatus.CLEARING_OPERATIVE_MEMORY);
        if(isBitSet(statusBytes[1],1)) statusList.add(PrinterStatus.COMMAND_NOT_SUPPORTED_IN_THIS_FISCAL_MODE);
        if(isBitSet(statusBytes[1],0)) statusList.add(PrinterStatus.AMOUNT_OVERFLOW);

        if(isBitSet(statusBytes[2],5)) statusList.add(PrinterStatus.UNFISCALIZED_PRINT_OPEN);
        if(isBitSet(statusBytes[2],4)) statusList.add(PrinterStatus.CONTROL_PAPER_LOW);
        if(isBitSet(statusBytes[2],3)) statusList.add(PrinterStatus.FISCALIZED_PRINT_OPEN);
        if(isBitSet(statusBytes[2],2)) statusList.add(PrinterStatus.NO_CONTROL_PAPER);
        if(isBitSet(statusBytes[2],1)) statusList.add(PrinterStatus.PAPER_LOW_GENERAL);
        if(isBitSet(statusBytes[2],0)) statusList.add(PrinterStatus.NO_PAPER_GENERAL);

        if(isBitSet(statusBytes[3],3)) statusList.add(PrinterStatus.SERIAL_PORT_SPEED_SET);
        if(isBitSet(statusBytes[3],2)) statusList.add(PrinterStatus.TRANSPARENT_DISPLAY_MODE);
        if(isBitSet(statusBytes[3],1)) statusList.add(PrinterStatus.AUTOMATIC_PAPER_CUTTING);
        if(isBitSet(statusBytes[3],0)) statusList.add(PrinterStatus.GENERAL_FISCAL_ERROR);

        // Same flag as byte 3 bit 0; the set keeps a single entry when both bits are set.
        if(isBitSet(statusBytes[4],5)) statusList.add(PrinterStatus.GENERAL_FISCAL_ERROR);
        if(isBitSet(statusBytes[4],4)) statusList.add(PrinterStatus.FISCAL_MEMORY_FULL);
        if(isBitSet(statusBytes[4],3)) statusList.add(PrinterStatus.FISCAL_MEMORY_LOWER_THAN_50);
        if(isBitSet(statusBytes[4],2)) statusList.add(PrinterStatus.FISCAL_MEMORY_MODULE_NOT_INSTALLED);
        if(isBitSet(statusBytes[4],0)) statusList.add(PrinterStatus.ERROR_WRITING_TO_FISCAL_MEMORY);

        if(isBitSet(statusBytes[5],5)) statusList.add(PrinterStatus.SERIAL_AND_FISCAL_NUMBER_SET);
        if(isBitSet(statusBytes[5],4)) statusList.add(PrinterStatus.TAX_RATE_SET_AT_LEAST_ONCE);
        if(isBitSet(statusBytes[5],3)) statusList.add(PrinterStatus.FISCAL_MODE);
        if(isBitSet(statusBytes[5],2)) statusList.add(PrinterStatus.LAST_FISCALIZATION_REPORT_FAILIURE);
        if(isBitSet(statusBytes[5],1)) statusList.add(PrinterStatus.FISCAL_MEMORY_FORMATTED);
        if(isBitSet(statusBytes[5],0)) statusList.add(PrinterStatus.FISCAL_MEMORY_READ_ONLY);

    }


    public HashSet<PrinterStatus> getStatusList() {
        // Returns the live set, so changes made by the caller alter this parser's result.
        return statusList;
    }

    /**
     checks if n-th bit of b is set
     **/
    private static Boolean isBitSet(byte b, int bit)
    {
        // The byte widens to int with sign extension, which leaves bits 0 to 7 intact. For b =
        // 0x24 and bit 5, 0x24 & 0x20 = 0x20, so the result is true.
        return (b & (1 << bit)) != 0;
    }

}
