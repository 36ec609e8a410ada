package eu.ralsaren.posprinting.drivers.star;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Start and end of a Star raster-mode print job (Star line-mode raster commands ESC * r ...):
 * print speed, page end (cut) modes, top margin, page length and left/right margins.
 */
public class RasterDocument {
    private static final Charset ASCII = Charset.forName("US-ASCII");

    public enum RasSpeed {
        Full("2"), Medium("1"), Low("0");

        final String code;

        RasSpeed(String code) {
            this.code = code;
        }
    }

    public enum RasPageEndMode {
        Default("0"), None("1"), FeedToCutter("2"), FeedToTearbar("3"), FullCut("8"), FeedAndFullCut("9"),
        PartialCut("12"), FeedAndPartialCut("13"), Eject("36"), FeedAndEject("37");

        final String code;

        RasPageEndMode(String code) {
            this.code = code;
        }
    }

    public enum RasTopMargin {
        Default("0"), Small("1"), Standard("2");

        final String code;

        RasTopMargin(String code) {
            this.code = code;
        }
    }

    private final RasSpeed speed;
    private final RasPageEndMode endOfPageBehaviour;
    private final RasPageEndMode endOfDocumentBehaviour;
    private final RasTopMargin topMargin;
    private final int pageLength;
    private final int leftMargin;
    private final int rightMargin;

    public RasterDocument(RasSpeed speed, RasPageEndMode endOfPageBehaviour, RasPageEndMode endOfDocumentBehaviour,
                          RasTopMargin topMargin, int pageLength, int leftMargin, int rightMargin) {
        this.speed = speed;
        this.endOfPageBehaviour = endOfPageBehaviour;
        this.endOfDocumentBehaviour = endOfDocumentBehaviour;
        this.topMargin = topMargin;
        this.pageLength = pageLength;
        this.leftMargin = leftMargin;
        this.rightMargin = rightMargin;
    }

    // ESC * r <c> <value> NUL
    private static void setting(ByteArrayOutputStream out, String command, String value) {
        byte[] c = ("\u001b*r" + command + value).getBytes(ASCII);
        out.write(c, 0, c.length);
        out.write(0);
    }

    /** Enters raster mode and sets quality, margins, page length and the FF / EOT modes. */
    public byte[] BeginDocumentCommandData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] enter = "\u001b*rA".getBytes(ASCII);
        out.write(enter, 0, enter.length);
        setting(out, "Q", speed.code);
        setting(out, "ml", String.valueOf(leftMargin));
        setting(out, "mr", String.valueOf(rightMargin));
        setting(out, "T", topMargin.code);
        setting(out, "P", String.valueOf(pageLength));
        setting(out, "F", endOfPageBehaviour.code);
        setting(out, "E", endOfDocumentBehaviour.code);
        return out.toByteArray();
    }

    /** Executes the end-of-document (EOT) mode and leaves raster mode. */
    public byte[] EndDocumentCommandData() {
        return new byte[] {0x1b, 0x0c, 0x04, 0x1b, '*', 'r', 'B'};
    }
}
