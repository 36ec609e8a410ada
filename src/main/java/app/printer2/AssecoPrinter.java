package app.printer2;

import android.graphics.Bitmap;
import android.text.TextUtils;

import app.enums.Country;
import app.printer.ErrorMessage;
import app.printer.Message2;
import app.printer.PosTerminalClient;
import app.printer.PrintRequest;
import app.printer7.Printer;
import app.printer7.PrinterException;
import app.settings.AppSettings;
import app.terminal.Language;
import app.terminal.PrintFont;
import app.terminal.TransactionType;
import error.AppException;
import eu.ralsaren.pantheonra.monitor.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Queues lines and sends each one to the POS terminal as its own print transaction when
 * checkStatus runs.
 */
public class AssecoPrinter implements Printer {

  private PosTerminalClient printer;

  private ArrayList<Line> lines = new ArrayList<>();

  /**
   * Holds text and printable font type.
   */
  private static class Line {
    public String text;
    public PrintFont font;

    public Line(String text, PrintFont font) {
      this.text = text;
      this.font = font;
    }
  }

  /**
   * Constructor.
   * @param printer Asseco client
   */
  public AssecoPrinter(PosTerminalClient printer) {
    this.printer = printer;
  }

  @Override
  public void openConnection() {
  }

  @Override
  public void closeConnection() {
    // printBatch also closes the client after the last queued line.
    printer.close();
  }

  @Override
  public void printText(String text) {
    // Cuts text into chunks of about 800 characters (40 x 20), each becoming one transaction.
    lines.addAll(splitText(text, 40 * 20));
  }

  @Override
  public void setPrintDensity(int density) {
    // Density here means blank lines. Each adds a space plus the configured carriage-return feeds.
    for (int i = 0; i < density; i++) {
      lines.add(new Line(" " + lineFeeds(), PrintFont.NORMAL));
    }
  }

  @Override
  public void printBitmap(Bitmap bitmap, boolean flip) {
  }

  @Override
  public void reset() {
  }

  @Override
  public void checkStatus() throws PrinterException {
    // Only the last line requests the trailing feed. Any failure empties the queue so the next job
    // does not resend these lines.
    for (int i = 0; i < lines.size(); i++) {
      Log.debug("AssecoICT220Printer", "printing part " + (i + 1) + " of " + lines.size());
      try {
        printBatch(lines.get(i), i == lines.size() - 1);
      } catch (AppException e) {
        lines.clear();
        throw new PrinterException(e);
      }
    }
    lines.clear();
  }

  @Override
  public void flush() {
    lines.clear();
  }

  /**
   * Queues the document path as a QR code line. bill_id is not used.
   */
  @Override
  public void connect(String document_path, int bill_id) {
    lines.add(createLine(document_path));
  }

  /**
   * Line feed according to printer feed settings.
   */
  private String lineFeeds() {
    StringBuilder tail = new StringBuilder();
    // One carriage return per configured feed, so a setting of 3 gives three.
    for (int i = 0; i < AppSettings.getPrinterFeed(); i++) {
      tail.append("\r");
    }
    return tail.toString();
  }

  /**
   * Prints line on printer and checks response.
   * @param line Line to print
   * @param showLineFeed Flag that tell if there is extra line feed needed at end
   * @throws AppException Exception
   */
  private void printBatch(Line line, boolean showLineFeed) throws AppException {
    PrintRequest.Builder builder = new PrintRequest.Builder();

    // We have no caption
    builder.setCaption(String.format(Locale.US, "%04d", 0));

    // Command
    builder.setSaleType(TransactionType.PRINT_DATA);

    // Feed
    builder.setTrailingFeed(showLineFeed);

    // Alignement
    if (AppSettings.getCountry() == Country.SLOVENIA) {
      builder.setAlignment(Language.SLOVENE);
    } else if (AppSettings.getCountry() == Country.CROATIA) {
      builder.setAlignment(Language.CROATIAN);
    }

    // Line extra content
    builder.setTail(line.text);

    // Line font
    builder.setLineMode(line.font);

    // Code page not used on asseco
    builder.setCodePage(null);

    // charset
    if (AppSettings.isPrinterHrSlova()) {
      // ISO 8859-2 is chosen only for this setting. Otherwise no charset is set here.
      builder.setCharset(Charset.forName("ISO8859_2"));
    }

    // An AppException thrown for a mid-job error is caught by the handler below and rewrapped with
    // the line text.
    try {
      Message2 message = printer.transact(builder.build());

      // The terminal always returns an error at the last print
      if (message instanceof ErrorMessage) {
        if (!showLineFeed) {
          throw new AppException(((ErrorMessage) message).getText());
        } else {
          Log.debug(
              "AssecoICT220Printer",
              "Asseco terminal - always returns an error at last print transaction: "
                  + ((ErrorMessage) message).getText());
        }
      }

    } catch (Exception e) {
      throw new AppException("Error printing text batch: " + line.text + "\n on POS terminal printer (ICT220)", e);
    } finally {
      if (showLineFeed) { // close after the final print
        printer.close();
      }
    }
  }

  /**
   * Split text into line object according to max line length.
   * @param text Text to print
   * @param maxLineTextLength Max line length
   * @return Returns list of line objects.
   */
  private ArrayList<Line> splitText(String text, int maxLineTextLength) {
    // Newlines become carriage returns. Each chunk is extended past the limit to the next carriage
    // return, so chunks break at line ends. Empty text yields no lines.
    String line_text = text.replace("\n", "\r");
    int line_start = 0;
    int line_len = line_text.length();
    int line_end = 0;
    ArrayList<Line> lines = new ArrayList<Line>();
    while (line_end < line_len) {
      line_end += maxLineTextLength;
      if (line_end > line_len) {
        line_end = line_len - 1;
      } else {
        line_end--;
      }
      while (line_end < line_len) { // find line ending
        int ch = line_text.charAt(line_end++);
        if (ch == '\r') {
          break;
        }
      }
      String line = line_end < line_len ?
          line_text.substring(line_start, line_text.charAt(line_end) == '\r' ? line_end - 1 : line_end) :
          line_text.substring(line_start, line_end);
      lines.add(new Line(trimLines(line), PrintFont.NORMAL));
      line_start = line_end;
    }
    return lines;
  }

  private Line createLine(String text) {
    return new Line(text, PrintFont.QR_CODE);
  }

  /**
   * Cuts every line to 48 characters and drops the final carriage return.
   */
  private String trimLines(String text) {
    StringBuilder sb = new StringBuilder();
    String[] lines = TextUtils.split(text, "\r");
    for (String line : lines) {
      if (line.length() > 48) {
        sb.append(line.substring(0, 48));
        sb.append("\r");
      } else {
        sb.append(line);
        sb.append("\r");
      }
    }
    if (sb.charAt(sb.length() - 1) == '\r') {
      return sb.substring(0, sb.length() - 1);
    } else {
      return sb.toString();
    }
  }
}
