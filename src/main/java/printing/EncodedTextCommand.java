/*
 * Overrides printBarcode so it returns a payload built from a CommandEncoder header followed by
 * the text as CommandEncoder encodes it, both gathered into one ByteBuilder.
 */
package printing;

import bytes.ByteBuilder;
import bytes.BarcodeEncoder;

import encoding.CommandEncoder;

import app.printer8.PrinterSettings;
import app.printer8.EscPosCommands;

public class EncodedTextCommand extends EscPosCommands {
    public EncodedTextCommand(PrinterSettings settings) {
        super(settings);
    }

    private BarcodeEncoder buildEncodedPayload(String text) {
        ByteBuilder builder = new ByteBuilder();
        // The header is written first, so it leads the built payload.
        builder.write(CommandEncoder.header());
        builder.write(CommandEncoder.encode(text, 5, 0));
        return builder.build();
    }

    @Override
    public BarcodeEncoder printBarcode(String data, int size) {
        return buildEncodedPayload(data);
    }
}
