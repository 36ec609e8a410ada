/*
 * Drives a fiscal printer over USB, one request-reply exchange per command. Each public method
 * builds command bytes through the shared PrinterCommand, sends them with
 * PrinterUsbManager.sendData, and turns the reply into a GalebResponse through
 * extractResponseFromPrinterResponse. Several methods chain exchanges in a fixed order: opening a
 * fiscal receipt, registering items, recording payments, closing it and reading the document
 * number; or closing, opening, writing and closing a non-fiscal print. The command builder, the
 * USB manager, the context and the two number formats are shared by all calls on the single
 * instance. Model amounts and quantities go out through formatMoney and formatQuantity, so their
 * decimal point is '.'.
 */
package eu.ralsaren.galebprinter.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import eu.ralsaren.galebprinter.model.GalebDiagnostic;
import eu.ralsaren.galebprinter.model.GalebImage;
import eu.ralsaren.galebprinter.model.GalebInvoice;
import eu.ralsaren.galebprinter.model.GalebInvoiceItem;
import eu.ralsaren.galebprinter.model.GalebInvoicePayment;
import eu.ralsaren.galebprinter.model.GalebInvoiceResponse;
import eu.ralsaren.galebprinter.model.GalebProduct;
import eu.ralsaren.galebprinter.model.GalebProductResponse;
import eu.ralsaren.galebprinter.model.GalebResponse;
import eu.ralsaren.galebprinter.model.TaxGroup;
import eu.ralsaren.galebprinter.usb.PrinterUsbManager;
import eu.ralsaren.galebprinter.usb.UsbException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okio.ByteString;

import timber.log.Timber;

/**
 * Singleton that sends one command at a time over USB and waits for its reply. Every method calls
 * incrementCounter before building its command bytes; new commands should do the same.
 */
public class Printer {

  /**
   * USB link to the printer. onDestroy sets it to null and connectToPrinter rebuilds it from
   * context; the command methods need it non-null.
   */
  private PrinterUsbManager usb;
  /**
   * The one shared instance. It is created on the first getInstance call, and onDestroy does not
   * clear it.
   */
  private static Printer printer = null;
  /**
   * Context from the first getInstance call. connectToPrinter uses it to recreate the USB manager
   * after onDestroy.
   */
  private Context context;
  /**
   * concurrencyCheck rejects a call while this is non-null; onDestroy resets it to null.
   */
  private CountDownLatch countDownLatch = null;
  /**
   * Builds the bytes of every command and holds the counter that incrementCounter advances before
   * each build.
   */
  private PrinterCommand command;
  private DecimalFormat quantityFormat;
  private DecimalFormat moneyFormat;

  private Printer() {

    // Symbols start from the default locale and only the decimal separator is forced to '.'. In a
    // locale whose separator is ',' the output is still "10.5", not "10,5".
    DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
    dfs.setDecimalSeparator('.');
    // "#.##" prints at most two decimals, drops trailing zeros and has no grouping: 10.50 becomes
    // "10.5", 3.00 becomes "3", and 1234.5 stays "1234.5".
    moneyFormat = new DecimalFormat("#.##", dfs);
    // Up to three decimals with trailing zeros dropped: 1.250 becomes "1.25", and 2.000 becomes
    // "2".
    quantityFormat = new DecimalFormat("#.###", dfs);
  }

  /**
   * Returns the shared instance. The context argument is used only on the first call and ignored
   * afterwards; the command builder and USB manager are created once.
   */
  public static Printer getInstance(Context context) {
    if (printer == null) {
      printer = new Printer();

      printer.command = new PrinterCommand();
      printer.context = context;
      printer.usb = PrinterUsbManager.create(context);
    }
    return printer;
  }

  private void concurrencyCheck() throws PrinterException {
    // exit if there is already an instance of the printer calling now
    if (countDownLatch != null) {
      throw new PrinterException("Simultaneous calls not allowed");
    }
  }


  /**
   * Deletes the last item repeatedly, then records a payment with no mode or amount and ends the
   * receipt. Returns every delete reply plus the end reply; the payment reply is sent but not
   * added to the list.
   */
  public List<GalebResponse> cancelStartedInvoice() throws PrinterException, UsbException {
    ArrayList<GalebResponse> responses = new ArrayList<>();
    command.incrementCounter();
    byte[] cmd = command.registerSaleAndUpdateDisplayDeleteLastItem();
    Timber.d("Canceling started invoice");
    PrinterResponse response = usb.sendData(cmd);
    responses.add(extractResponseFromPrinterResponse(response));
    // The loop stops only once a reply carries COMMAND_NOT_SUPPORTED_IN_THIS_FISCAL_MODE. A reply
    // whose status set is null keeps it going.
    while (response.printerStatuses == null || !response.printerStatuses.contains(PrinterStatus.COMMAND_NOT_SUPPORTED_IN_THIS_FISCAL_MODE)) {
      command.incrementCounter();
      cmd = command.registerSaleAndUpdateDisplayDeleteLastItem();
      response = usb.sendData(cmd);
      responses.add(extractResponseFromPrinterResponse(response));
    }
    /*
     * Za zatvaranje računa kada je printer u fiskal modu
     */
    command.incrementCounter();
    cmd = command.recordPayment(null, null);
    usb.sendData(cmd);
    responses.add(endFiscalReceipt());
    return responses;
  }

  /*
   * Otkazivanje zadnje stavke na računu
   */
  public GalebResponse cancelLastArticle() throws PrinterException, UsbException {
    // Unlike cancelStartedInvoice, this removes a single item and logs the reply before converting
    // it.
    command.incrementCounter();
    byte[] cmd = command.registerSaleAndUpdateDisplayDeleteLastItem();
    Timber.d("Canceling last article");
    PrinterResponse response = usb.sendData(cmd);
    logResponse(response);
    return extractResponseFromPrinterResponse(response);
  }

  /**
   * Logs the reply data as hex and the names of its statuses, skipping either part when it is
   * null.
   */
  private void logResponse(PrinterResponse response) {
    if (response.data != null) {
      ByteString bs = ByteString.of(response.data);
      Timber.d("Response: " + bs.hex());
    }
    if (response.printerStatuses != null) {
      StringBuilder sb = new StringBuilder("Print status: ");
      for (PrinterStatus s : response.printerStatuses) {
        sb.append(s.name()).append(" ");
      }
      Timber.d(sb.toString());
    }
  }

  /*
   * Otkazivanje prve stavke na racunu
   */
  public GalebResponse cancelFirstArticle() throws PrinterException, UsbException {
    // Same flow as cancelLastArticle but with the delete-first-item command.
    command.incrementCounter();
    byte[] cmd = command.registerSaleAndUpdateDisplayDeleteFirstItem();
    Timber.d("Canceling first article");
    PrinterResponse response = usb.sendData(cmd);
    logResponse(response);
    return extractResponseFromPrinterResponse(response);
  }

  /**
   * Records a payment with neither mode nor amount, the same command cancelStartedInvoice sends
   * before ending the receipt.
   */
  public GalebResponse sendPayment() throws PrinterException, UsbException {
    command.incrementCounter();
    byte[] cmd = command.recordPayment(null, null);
    Timber.d("Sending payment");
    PrinterResponse response = usb.sendData(cmd);
    logResponse(response);
    return extractResponseFromPrinterResponse(response);
  }

  public GalebInvoiceResponse printInvoice(GalebInvoice invoice) throws PrinterException, UsbException {
    // Checked before any byte is sent, so a missing payment leaves the printer untouched.
    if (invoice.payments == null || invoice.payments.size() == 0) {
      throw new PrinterException("There must be at least one payment method");
    }

    ArrayList<GalebResponse> galebResponses = new ArrayList<>();

    command.incrementCounter();
    byte[] cmd = command.startFiscalPrint(invoice.operatorCode, invoice.operatorPassword, invoice.tillNumber);
    Timber.d("Starting invoice");
    PrinterResponse response = usb.sendData(cmd);
    galebResponses.add(extractResponseFromPrinterResponse(response));
    // The reply's command byte must be 0x30; otherwise the method throws before any item is sent.
    if (response.command != 0x30) {
      throw new PrinterException("Wrong response received for startFiscalPrint");
    }
    if (response.data != null && response.data.length > 0) {
      String statusRaw = new String(response.data, Config.charset);
    }

    Timber.d("Processing invoice items");
    // Item replies are collected but not checked. Values pass through the fixed-point formats:
    // quantity 1.5 goes out as "1.5", and price 99.999 rounds to "100".
    for (GalebInvoiceItem ii : invoice.items) {
      command.incrementCounter();
      cmd = command.registerSaleAndUpdateDisplay(false, ii.plu, formatQuantity(ii.quantity), formatMoney(ii.price));
      galebResponses.add(extractResponseFromPrinterResponse(usb.sendData(cmd)));
    }

    Timber.d("Processing payment methods and amounts");
    BigDecimal returnAmount = null;
    char paymentCode = 'X';
    BigDecimal remainingAmount = BigDecimal.ZERO;
    // Each payment reply starts with a code letter. 'F' throws; 'D' sets remainingAmount and 'R'
    // sets returnAmount from the text after the letter, with ',' read as '.'. For example, reply
    // "D12,50" sets remainingAmount to 12.50.
    for (GalebInvoicePayment ip : invoice.payments) {
      command.incrementCounter();
      cmd = command.recordPayment(ip.paidMode.getCode(), formatMoney(ip.amount));
      response = usb.sendData(cmd);
      galebResponses.add(extractResponseFromPrinterResponse(response));
      if (response.data == null || response.data.length < 1) {
        throw new PrinterException("Wrong response received for recordPayment");
      }

      String paymentData = new String(response.data, Config.charset);
      paymentCode = paymentData.charAt(0);
      if (paymentCode == 'F') {
        throw new PrinterException("Error sending payments to printer");
      } else if (paymentCode == 'D') {
        remainingAmount = new BigDecimal(paymentData.substring(1).replace(',', '.'));
      } else if (paymentCode == 'R') {
        returnAmount = new BigDecimal(paymentData.substring(1).replace(',', '.'));
      }
    }

    // Only the last payment's code is checked: a 'D' reply followed by an 'R' reply passes. The
    // initial 'X' never survives because the payments list is non-empty.
    if (paymentCode == 'D' && remainingAmount.compareTo(BigDecimal.ZERO) > 0) {
      throw new PrinterException("Payment not sufficient");
    }

    Timber.d("Ending fiscal receipt");
    // Uses the raw variant so the reply data can be parsed for the total.
    response = endFiscalReceiptRaw();
    galebResponses.add(extractResponseFromPrinterResponse(response));
    GalebInvoiceResponse invoiceResponse = new GalebInvoiceResponse();
    if (response.data == null || response.data.length < 1) {
      throw new PrinterException("Wrong response received for endFiscalPrint");
    }

    String totalData = new String(response.data, Config.charset);
    // The total is set only when the reply has exactly three comma-separated fields. For example,
    // "1,2,350.00" gives total 350.00; any other shape leaves total unset.
    String[] totalDataArray = TextUtils.split(totalData, ",");
    if (totalDataArray.length == 3)
      invoiceResponse.total = new BigDecimal(totalDataArray[2]);
    invoiceResponse.invoice = invoice;
    invoiceResponse.returnAmount = returnAmount;

    // get last printed document number
    command.incrementCounter();
    cmd = command.getLastPrintedDocumentNumber();
    Timber.d("Getting Document Number");
    response = usb.sendData(cmd);
    galebResponses.add(extractResponseFromPrinterResponse(response));
    if (response.data == null || response.data.length < 1) {
      throw new PrinterException("Wrong response received for getLastPrintedDocumentNumber");
    }
    String invoiceNumber = new String(response.data, Config.charset);
    // The reply must be digits only. Otherwise Long.parseLong throws NumberFormatException, and by
    // then the receipt has already been ended.
    invoiceResponse.documentNumber = Long.parseLong(invoiceNumber);
    invoiceResponse.responseList = galebResponses;
    return invoiceResponse;
  }

  /**
   * Otvara fiskalni račun i šalje samo stavke, bez plaćanja i zatvaranja računa.
   * Uvek vraća null.
   */
  public GalebInvoiceResponse printInvoice2(GalebInvoice invoice) throws PrinterException, UsbException {
    // Requires payments even though it never sends them. The start reply is checked for command
    // 0x30 just as in printInvoice.
    if (invoice.payments == null || invoice.payments.size() == 0) {
      throw new PrinterException("There must be at least one payment method");
    }

    ArrayList<GalebResponse> galebResponses = new ArrayList<>();

    command.incrementCounter();
    byte[] cmd = command.startFiscalPrint(invoice.operatorCode, invoice.operatorPassword, invoice.tillNumber);
    Timber.d("Starting invoice");
    PrinterResponse response = usb.sendData(cmd);
    galebResponses.add(extractResponseFromPrinterResponse(response));
    if (response.command != 0x30) {
      throw new PrinterException("Wrong response received for startFiscalPrint");
    }
    if (response.data != null && response.data.length > 0) {
      String statusRaw = new String(response.data, Config.charset);
    }

    Timber.d("Processing invoice items");
    for (GalebInvoiceItem ii : invoice.items) {
      command.incrementCounter();
      cmd = command.registerSaleAndUpdateDisplay(false, ii.plu, formatQuantity(ii.quantity), formatMoney(ii.price));
      response = usb.sendData(cmd);
      galebResponses.add(extractResponseFromPrinterResponse(response));
    }
    return null;
  }


  public GalebResponse endFiscalReceipt() throws PrinterException, UsbException {
    // Converts the end-receipt reply; printInvoice uses the raw form instead so it can read the
    // total.
    return extractResponseFromPrinterResponse(endFiscalReceiptRaw());
  }

  /**
   * Returns the unconverted reply so callers can inspect its command byte and data.
   */
  public PrinterResponse endFiscalReceiptRaw() throws PrinterException, UsbException {
    command.incrementCounter();
    byte[] cmd = command.endFiscalPrint();
    return usb.sendData(cmd);
  }


  /*
   * Funkcija za dodavanje proizoda u spisak artikala
   */
  public GalebResponse uploadProduct(GalebProduct product) throws PrinterException, UsbException {
    command.incrementCounter();
    // The price is rounded and formatted by formatMoney, and the reply must pass
    // productResponseCheck before it is converted.
    byte[] cmd = command.defineAndRecordArticle(product.taxGroup, product.plu, formatMoney(product.price), product.name, false);
    PrinterResponse response = usb.sendData(cmd);
    productResponseCheck(response);
    return extractResponseFromPrinterResponse(response);
  }

  public GalebResponse movePaper(int numberOfLines) throws PrinterException, UsbException {
    command.incrementCounter();
    // A count of zero or below selects the command form without a line count.
    byte[] cmd = numberOfLines > 0 ? command.movePaper(numberOfLines) : command.movePaper();
    PrinterResponse response = usb.sendData(cmd);
    Timber.d("Printer Status:");
    if (response.printerStatuses != null) {
      for (PrinterStatus ps : response.printerStatuses) {
        Timber.d(ps.name());
      }
    }
    return extractResponseFromPrinterResponse(response);
  }

  /*
   * Funkcija za brisanje proizoda
   * plu se salje kao parametar
   */
  public GalebResponse deleteProduct(int plu) throws PrinterException, UsbException {
    command.incrementCounter();
    byte[] cmd = command.deleteArticle(plu);
    PrinterResponse response = usb.sendData(cmd);
    // Checked like an upload: any reply not starting with 'P' throws ResponseException.
    productResponseCheck(response);
    return extractResponseFromPrinterResponse(response);
  }

  /*
   * Provera odgovora nakog izmenila/dodala/obrisala proizvod
   */
  private void productResponseCheck(PrinterResponse response) throws PrinterException {
    // Accepts only a reply with command byte 0x6b whose data starts with 'P'. A wrong command or
    // empty data throws PrinterException; a different first letter throws ResponseException.
    if (response.command != 0x6b) {
      throw new PrinterException("Wrong response received");
    }
    if (response.data == null || response.data.length < 1) {
      throw new PrinterException("Wrong response received");
    }
    String responseString = new String(response.data, Config.charset);
    if (responseString.charAt(0) != 'P') {
      throw new ResponseException("Error changing product data");
    }
  }

  /*
   * Funkcija za brisanje seme artikala
   */
  public GalebResponse deleteAllProducts() throws PrinterException, UsbException {
    command.incrementCounter();
    byte[] cmd = command.deleteAllArticles();
    PrinterResponse response = usb.sendData(cmd);
    // Same reply check as single-product changes.
    productResponseCheck(response);
    return extractResponseFromPrinterResponse(response);
  }

  /*
   * Funkcija za downloadovanje odredjenog proizvoda
   * plu se salje kao parametar
   */
  public GalebProductResponse downloadProduct(int plu) throws PrinterException, UsbException {
    command.incrementCounter();
    byte[] cmd = command.getArticle(plu);
    PrinterResponse printerResponse = usb.sendData(cmd);
    logResponse(printerResponse);
    GalebResponse response = extractResponseFromPrinterResponse(printerResponse);
    // An empty reply throws. A reply of exactly "N" returns null instead of a product.
    if (response.rawResponse == null || response.rawResponse.length() < 1) {
      throw new ResponseException("Invalid response from the printer");
    }
    if (response.rawResponse.equals("N")) {
      return null;
    }
    try {
      // Fields 1, 2, 3 and 5 of the comma-separated reply become PLU, tax group (from field 2's
      // first byte), price and name; fields 0 and 4 are ignored. For example,
      // "x,12,y,99.90,z,Bread" gives PLU 12, price 99.90 and name Bread. Too few fields or a bad
      // number is rethrown as ResponseException without its cause.
      String[] parts = response.rawResponse.split(",");
      GalebProduct product = new GalebProduct();
      product.plu = Integer.valueOf(parts[1]);
      product.taxGroup = TaxGroup.fromCode(parts[2].getBytes(Config.charset)[0]);
      product.price = new BigDecimal(parts[3]);
      product.name = parts[5];
      GalebProductResponse result = new GalebProductResponse();
      result.product = product;
      result.response = response;
      return result;
    } catch (Exception e) {
      throw new ResponseException("Error parsing response from the printer");
    }
  }

  public GalebResponse dailyReport(boolean clearData, Boolean keepOperators, Boolean clearArticleSums) throws PrinterException, UsbException {
    command.incrementCounter();
    // The flags go straight to the command builder, and the reply is not checked.
    byte[] cmd = command.dailyFiscalReport(clearData, keepOperators, clearArticleSums);
    return extractResponseFromPrinterResponse(usb.sendData(cmd));
  }

  private String formatMoney(BigDecimal money) {
    // Rounds half up to two places first, so the format's own rounding never applies: 2.345
    // becomes "2.35", and 2.344 becomes "2.34".
    return moneyFormat.format(money.setScale(2, RoundingMode.HALF_UP));
  }

  private String formatQuantity(BigDecimal qty) {
    // Same approach with three places: 0.1235 becomes "0.124".
    return quantityFormat.format(qty.setScale(3, RoundingMode.HALF_UP));
  }

  public boolean isPrinterConnected() {
    // Returns false after onDestroy, because usb is then null.
    return usb != null && usb.isConnected();
  }

  public boolean connectToPrinter() throws UsbException {
    // With a manager present, it connects and reports the result. After onDestroy it rebuilds the
    // manager from the stored context and calls itself, which then takes this branch.
    if (usb != null) {
      usb.connect();
      return usb.isConnected();
    }
    if (context == null)
      throw new UsbException("Can not open USB connection without context");

    usb = PrinterUsbManager.create(context);
    return connectToPrinter();
  }

  /*
   * Funkcija za stampu free texta za nefiskalizovane olge
   */
  public List<GalebResponse> printTest(String text) throws PrinterException, UsbException {
    ArrayList<GalebResponse> responses = new ArrayList<>();
    // Ends any non-fiscal print left open before starting a new one; that first reply is kept in
    // the list.
    responses.add(closeUnfiscalizedPrint());
    command.incrementCounter();
    byte[] cmd = command.startUnfiscalizedPrint();
    PrinterResponse response = usb.sendData(cmd);
    responses.add(extractResponseFromPrinterResponse(response));

    if (response.data == null) {
      throw new ResponseException("Error sending to printer check status");
    }
    String data = new String(response.data, Config.charset);
    // When the start reply contains a comma, the text after the first comma must be exactly "0":
    // "5,0" passes and "5,1" throws. A reply without a comma passes.
    if (data.contains(",") && !data.substring(data.indexOf(",") + 1).equals("0")) {
      throw new ResponseException("Error sending to printer check status");
    }
    responses.addAll(sendFreeText(text));

    responses.add(closeUnfiscalizedPrint());
    return responses;
  }

  /*
   * Pomocna metoda za printanje u nefiskalnoj stampi.
   * Red se deli na delove od najvise 30 karaktera i svaki deo se salje posebno
   */
  private List<GalebResponse> sendFreeText(String text) throws PrinterException, UsbException {
    ArrayList<GalebResponse> responses = new ArrayList<>();
    // String.split drops trailing empty lines, while an empty text still yields one empty line,
    // which is sent. A 65-character line goes out as characters 0-29, 30-59 and 60-64; a line of
    // exactly 30 is sent whole.
    String[] textToPrint = text.split("\n");
    for (String line : textToPrint) {
      if (line.length() > 30) {
        for (int i = 0; i < line.length(); i += 30) {
          int endIndex = 0;
          if ((i + 30) > line.length())
            endIndex = line.length();
          else
            endIndex = i + 30;
          command.incrementCounter();
          byte[] cmd = command.printUnfiscalizedFreeText(line.substring(i, endIndex));
          responses.add(extractResponseFromPrinterResponse(usb.sendData(cmd)));
        }
      } else {
        command.incrementCounter();
        byte[] cmd = command.printUnfiscalizedFreeText(line);
        responses.add(extractResponseFromPrinterResponse(usb.sendData(cmd)));
      }
    }
    return responses;
  }

  /*
   * Metoda koja se poziva nakon printanja u nefiskalnom režimu
   */
  public GalebResponse closeUnfiscalizedPrint() throws PrinterException, UsbException {
    command.incrementCounter();
    // printTest calls this both before starting and after writing the text.
    byte[] cmd = command.endUnfiscalizedPrint();
    return extractResponseFromPrinterResponse(usb.sendData(cmd));
  }

  public void onDestroy() {
    // The singleton itself survives. usb must be rebuilt with connectToPrinter before other
    // commands, since they dereference it.
    usb.onDestroy();
    countDownLatch = null;
    usb = null;
  }


  public GalebResponse setFooter(String text, int lineNo) throws PrinterException, UsbException {
    command.incrementCounter();
    // Text and line number pass unchanged to the command builder.
    byte[] cmd = command.setFooter(text, lineNo);
    return extractResponseFromPrinterResponse(usb.sendData(cmd));
  }

  public GalebResponse getStatus() throws PrinterException, UsbException {
    command.incrementCounter();
    // Passes false to the status command; the printer's statuses come back through
    // GalebResponse.statusList.
    byte[] cmd = command.status(false);
    return extractResponseFromPrinterResponse(usb.sendData(cmd));
  }

  /**
   * Metoda za zaključavanje štampača.
   * Poziva start fiscal print sa fiksnim poljima i ubacuje jedan artikal na račun.
   */
  public List<GalebResponse> blockPrinter() throws PrinterException, UsbException {
    ArrayList<GalebResponse> responses = new ArrayList<>();
    command.incrementCounter();
    // Opens a receipt with operator 1, password "0000" and till 1, and checks for the same 0x30
    // reply as printInvoice.
    byte[] cmd = command.startFiscalPrint(1, "0000", 1);
    Timber.d("Starting invoice");
    PrinterResponse response = usb.sendData(cmd);
    responses.add(extractResponseFromPrinterResponse(response));
    if (response.command != 0x30) {
      throw new PrinterException("Wrong response received for startFiscalPrint");
    }
    if (response.data != null && response.data.length > 0) {
      String statusRaw = new String(response.data, Config.charset);
    }

    Timber.d("Processing invoice items");
    command.incrementCounter();
    // Registers PLU 1 with quantity "10" and price "10.50" as literal strings, bypassing
    // formatMoney. No payment or end command follows.
    cmd = command.registerSaleAndUpdateDisplay(false, 1, "10", "10.50");
    responses.add(extractResponseFromPrinterResponse(usb.sendData(cmd)));
    return responses;
  }

  public List<GalebResponse> showOnDisplay(String upperLine, String lowerLine) throws PrinterException, UsbException {
    ArrayList<GalebResponse> responses = new ArrayList<>();
    // Clears first; the clear reply is the first of the three entries returned.
    responses.add(clearDisplay());
    command.incrementCounter();
    byte[] cmd = command.displayHigherLine(upperLine);
    responses.add(extractResponseFromPrinterResponse(usb.sendData(cmd)));
    command.incrementCounter();
    cmd = command.displayLowerLine(lowerLine);
    responses.add(extractResponseFromPrinterResponse(usb.sendData(cmd)));
    return responses;
  }

  public GalebResponse showOnDisplay(String text) throws PrinterException, UsbException {
    // The clear reply is discarded, and only the text reply is returned.
    clearDisplay();
    command.incrementCounter();
    byte[] cmd = command.displayText(text);
    return extractResponseFromPrinterResponse(usb.sendData(cmd));
  }


  public GalebResponse clearDisplay() throws PrinterException, UsbException {
    command.incrementCounter();
    byte[] cmd = command.clearDisplay();
    return extractResponseFromPrinterResponse(usb.sendData(cmd));
  }

  public GalebDiagnostic diagnostic(boolean calculateControlAmount) throws PrinterException, UsbException {
    command.incrementCounter();
    byte[] cmd = command.diagnostics(calculateControlAmount);
    PrinterResponse response = usb.sendData(cmd);
    GalebDiagnostic diagnostic = new GalebDiagnostic();
    diagnostic.galebResponse = extractResponseFromPrinterResponse(response);
    // Fields sit at fixed offsets with one separator character between them, such as index 4
    // between fwRev and fwDate. A shorter reply returns the diagnostic with only galebResponse
    // filled.
    if (response.data != null && response.data.length > 0) {
      String data = new String(response.data, Config.charset);
      // the last field ends at index 47
      if (data.length() < 47)
        return diagnostic;
      diagnostic.fwRev = data.substring(0, 4);
      diagnostic.fwDate = data.substring(5, 12);
      diagnostic.fwTime = data.substring(13, 17);
      diagnostic.chkHex = data.substring(18, 22);
      diagnostic.sw = data.substring(23, 27);
      diagnostic.country = data.substring(28, 29);
      diagnostic.ser = data.substring(30, 38);
      diagnostic.fm = data.substring(39, 47);
    }

    return diagnostic;
  }

  public String printerVatNumber() throws PrinterException, UsbException {
    command.incrementCounter();
    byte[] cmd = command.getTaxIdentificationNumber();
    GalebResponse response = extractResponseFromPrinterResponse(usb.sendData(cmd));
    // Null when the reply had no data, since rawResponse is then never set.
    return response.rawResponse;
  }

  /**
   * Carries over only the status set (the same object, or null) and the data decoded with
   * Config.charset. rawResponse stays unset for empty data, and exceptionParsing, syntaxError and
   * wait are not read.
   */
  private GalebResponse extractResponseFromPrinterResponse(PrinterResponse response) {
    GalebResponse result = new GalebResponse();
    result.statusList = response.printerStatuses;
    if (response.data != null && response.data.length > 0)
      result.rawResponse = new String(response.data, Config.charset);
    return result;
  }


  public void setLogo(Bitmap bitmap) throws PrinterException, UsbException {
    if (bitmap != null) {
      GalebImage image = new GalebImage(bitmap);
      // Sends the image as 96 rows, each its own command with its own counter step, then turns
      // logo printing on. Replies are not checked.
      for (int i = 0; i < 96; i++) {
        command.incrementCounter();
        byte[] cmd = command.setGraphicalLogo(i, image.getRow(i));
        usb.sendData(cmd);
      }
      command.incrementCounter();
      byte[] cmd = command.setPrintLogo(true);
      usb.sendData(cmd);
    } else {
      // A null bitmap sends no rows, only the command that turns logo printing off.
      command.incrementCounter();
      byte[] cmd = command.setPrintLogo(false);
      usb.sendData(cmd);
    }
  }
}
