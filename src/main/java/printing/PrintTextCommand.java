/*
 * Overrides printBarcode to return a byte sequence that wraps the text's bytes in fixed hex-given
 * bytes, gathered in order by a ByteBuilder.
 */
package printing;

import bytes.ByteBuilder;
import bytes.BarcodeEncoder;

import app.printer8.PrinterSettings;
import app.printer8.EscPosCommands;

public class PrintTextCommand extends EscPosCommands {
    public PrintTextCommand(PrinterSettings settings) {
        super(settings);
    }

    // Builds a fixed ESC/POS command sequence around the given text, framed by line feeds (0x0a).
    private BarcodeEncoder buildPayload(String text) {
        ByteBuilder builder = new ByteBuilder();
        // The text is converted once up front and appended later, between the fixed prefix and the
        // closing bytes.
        BarcodeEncoder ascii = BarcodeEncoder.fromText(text);

        builder.append(BarcodeEncoder.fromHex("0a"));
        builder.append(BarcodeEncoder.fromHex("1b6101"));
        builder.append(BarcodeEncoder.fromHex("1d68a8"));
        builder.append(BarcodeEncoder.fromHex("1d6b0300314304"));
        builder.append(BarcodeEncoder.fromHex("1d6b"));
        builder.append(BarcodeEncoder.fromHex("20"));
        builder.append(BarcodeEncoder.fromHex("05"));
        builder.append(BarcodeEncoder.fromHex("02"));
        builder.append(ascii);
        // A zero byte follows the text bytes, before the closing line feed.
        builder.append(BarcodeEncoder.fromHex("00"));
        builder.append(BarcodeEncoder.fromHex("0a"));

        // Appends land in call order, so reordering any of them changes the resulting bytes.
        return builder.build();
    }

    @Override
    public BarcodeEncoder printBarcode(String data, int size) {
        return buildPayload(data);
    }
}
