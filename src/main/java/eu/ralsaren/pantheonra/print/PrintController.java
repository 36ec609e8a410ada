/*
 * Builds the configured receipt printer and prints reports on it. A driver is chosen from the
 * interface and type pair in AppSettings, wrapped in a PrinterDecorator and cached in
 * PrinterContainerService, so every PrintController instance shares one printer until resetPrinter
 * or closeConnectionAndDestroyPrinter replaces or drops it. A report is first saved as HTML when
 * saving is enabled. It is then either queued on the cached driver (logo, text, barcode, feed,
 * cut, drawer, then print) or, for the DorvoVan type, drawn as a bitmap and sent straight to the
 * terminal's own printer. The static DorvoVan printer and the card-payment flag are shared by all
 * instances.
 */
package eu.ralsaren.pantheonra.print;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.dorvovan.oaf.apiv3.device.printer.AlignEnum;
import com.dorvovan.oaf.apiv3.device.printer.DotMatrixFontEnum;
import com.dorvovan.oaf.apiv3.device.printer.FontEntity;
import com.dorvovan.oaf.apiv3.device.printer.OnPrintListener;
import com.dorvovan.oaf.apiv3.device.printer.Printer;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.Picture;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.PrinterInterface;
import eu.ralsaren.pantheonra.enums.PrinterType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.report.ReportBuilder;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.PosTerminalHelper;
import eu.ralsaren.posprinting.PrintException;
import eu.ralsaren.posprinting.PrinterFactory;
import eu.ralsaren.posprinting.drivers.BluetoothDriver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;

public class PrintController {

    private static final String LOG = PrintController.class.getSimpleName();
    /**
     * Used to build the factory drivers; the static DorvoVan path takes its own context argument
     * instead.
     */
    private Context context;
    /**
     * Set only by printDorvoVanReport, which fetches a fresh instance on each call; createPrinter
     * wraps whatever this holds at that moment.
     */
    private static Printer printerDorvoVan;
    /**
     * Reassigned on every DorvoVan report from APIProxy and used only to obtain printerDorvoVan.
     */
    private static DeviceEngine deviceEngine;
    /**
     * This static flag is shared by all instances and adds the card-payment section to DorvoVan
     * reports.
     */
    public static boolean isCardPaymentType = false;

    /**
     * Falls back to the application-wide context, so this instance can outlive any single screen.
     */
    public PrintController() {
        context = PantheonRAApplication.getContext();
    }

    public PrintController(Context context) {
        this.context = context;
    }

    /**
     * Reads the interface and type from settings, validates the address for that interface, then
     * maps the pair to a driver. For example, BT with RONGTA_RPP02 becomes RONGTA_BT_NEW. A pair
     * with no branch, such as USB with HP, leaves printer null and ends in PrinterError.
     */
    private PrinterDecorator createPrinter() throws PrinterError {
        PrinterInterface printerInterface = AppSettings.getPrinterInterfaceType();
        PrinterType printerType = AppSettings.getPrinterType();
        if (printerInterface == null || printerType == null) {
            Log.debug(LOG, "Printer interface or printer type null");
            throw new PrinterError(R.string.enum_error_printer_not_configured);
        }
        // Validation runs before any branch, so a bad BT, USB or ETHERNET address fails here
        // without a driver being built; PDF and TERMINAL pass with whatever address is stored.
        PrinterIdentifier printerIdentifier = getAndValidatePrinterIdentifier(printerInterface, printerType);
        String identifier = printerIdentifier.printerIdentifier;

        eu.ralsaren.posprinting.Printer printer = null;
        PrinterFactory printerFactory = new PrinterFactory();

        // The identifier is used only by factory-built drivers. Asseco, PDF and DorvoVan printers do
        // not receive it.
        if (printerInterface == PrinterInterface.BT && printerType == PrinterType.POS) {
            printer = printerFactory.createPrinter(eu.ralsaren.posprinting.PrinterType.POS_BT, context, identifier);
        } else if (printerInterface == PrinterInterface.BT && printerType == PrinterType.OCPP_M05) {
            printer = printerFactory.createPrinter(eu.ralsaren.posprinting.PrinterType.OCPP_M05_BT, context, identifier);
        } else if (printerInterface == PrinterInterface.BT && printerType == PrinterType.RONGTA) {
            printer = printerFactory.createPrinter(eu.ralsaren.posprinting.PrinterType.RONGTA_BT, context, identifier);
        } else if (printerInterface == PrinterInterface.BT && printerType == PrinterType.RONGTA_RPP02) {
            printer = printerFactory.createPrinter(eu.ralsaren.posprinting.PrinterType.RONGTA_BT_NEW, context, identifier);
        } else if (printerInterface == PrinterInterface.USB && printerType == PrinterType.POS) {
            printer = printerFactory.createPrinter(eu.ralsaren.posprinting.PrinterType.POS_USB, context, identifier);
        } else if (printerInterface == PrinterInterface.USB && printerType == PrinterType.OCPP_M05) {
            printer = printerFactory.createPrinter(eu.ralsaren.posprinting.PrinterType.OCPP_M05_USB, context, identifier);
        } else if (printerInterface == PrinterInterface.USB && printerType == PrinterType.RONGTA) {
            printer = printerFactory.createPrinter(eu.ralsaren.posprinting.PrinterType.RONGTA_USB, context, identifier);
        } else if (printerInterface == PrinterInterface.USB && printerType == PrinterType.RONGTA_RPP02) {
            printer = printerFactory.createPrinter(eu.ralsaren.posprinting.PrinterType.RONGTA_USB_NEW, context, identifier);
        } else if (printerInterface == PrinterInterface.ETHERNET && printerType == PrinterType.POS) {
            printer = printerFactory.createPrinter(eu.ralsaren.posprinting.PrinterType.POS_ETH, context, identifier);
        } else if (printerInterface == PrinterInterface.ETHERNET && printerType == PrinterType.PLAIN) {
            printer = printerFactory.createPrinter(eu.ralsaren.posprinting.PrinterType.PLAIN_ETH, context, identifier);
        } else if (printerInterface == PrinterInterface.ETHERNET && printerType == PrinterType.HP) {
            printer = printerFactory.createPrinter(eu.ralsaren.posprinting.PrinterType.HP_ETH, context, identifier);
        } else if (printerInterface == PrinterInterface.BT && printerType == PrinterType.PLAIN) {
            printer = printerFactory.createPrinter(eu.ralsaren.posprinting.PrinterType.PLAIN_BT, context, identifier);
        } else if (printerInterface == PrinterInterface.BT && printerType == PrinterType.HP) {
            printer = printerFactory.createPrinter(eu.ralsaren.posprinting.PrinterType.HP_BT, context, identifier);
        } else if (printerInterface == PrinterInterface.ETHERNET && printerType == PrinterType.ASSECO_ICT220) {
            // The POS-terminal error is wrapped so that callers only ever see PrinterError from
            // this method.
            try {
                printer = new AssecoICT220Printer(PosTerminalHelper.getDefaultPosClientPrinter());
            } catch (PantheonError pantheonError) {
                throw new PrinterError("Error initializing Asseco printer", pantheonError);
            }
        } else if (printerInterface == PrinterInterface.PDF && printerType == PrinterType.PDF_STANDARD) {
            printer = new PdfPrinter();
        } else if (printerInterface == PrinterInterface.BT && printerType == PrinterType.SUNMI) {
            printer = printerFactory.createPrinter(eu.ralsaren.posprinting.PrinterType.SUNMI_BT, context, identifier);
        } else if (printerInterface == PrinterInterface.TERMINAL && printerType == PrinterType.DORVOVAN) {
            // printerDorvoVan is assigned only inside printDorvoVanReport, so until a DorvoVan report has
            // been printed this wraps whatever that static field still holds.
            printer = new DorvoVanPrinter(printerDorvoVan);
        }

        if (printer == null) {
            throw new PrinterError(R.string.enum_error_printer_not_configured);
        }
        return new PrinterDecorator(printer, printerInterface, printerType, identifier, printerIdentifier.port);
    }

    /**
     * Builds the driver identifier for the interface and rejects incomplete settings. ETHERNET
     * with ASSECO_ICT220 reads the POS terminal IP and a port parsed from text, while other
     * ETHERNET types read the printer address and port. USB uses the USB address, and every other
     * interface uses the plain printer address.
     */
    private PrinterIdentifier getAndValidatePrinterIdentifier(PrinterInterface printerInterface, PrinterType printerType) throws PrinterError {
        String printerIdentifier = null;
        String address = null;
        Long port = null;
        if (printerInterface == PrinterInterface.ETHERNET) {
            if (printerType == PrinterType.ASSECO_ICT220) {
                address = AppSettings.getPosTerminalIp();
                port = Format.parseLong(AppSettings.getPosTerminalPort());
            } else {
                address = AppSettings.getPrinterAddress();
                port = AppSettings.getPrinterPort();
            }
            // A null port still produces "host:null" here; the isEthernetAddressValid check below
            // rejects that case.
            if (address != null) {
                printerIdentifier = address + ":" + port;
            }
        } else if (printerInterface == PrinterInterface.USB) {
            printerIdentifier = AppSettings.getPrinterUsbAddress();
        } else {
            // BT, PDF and TERMINAL all land here, but only BT gets the checks that follow.
            printerIdentifier = AppSettings.getPrinterAddress();
        }
        if (printerInterface == PrinterInterface.ETHERNET && TextUtils.isEmpty(printerIdentifier)) {
            Log.debug(LOG, "Printer address for ethernet printer null");
            throw new PrinterError(R.string.enum_error_printer_not_configured);
        }

        if (printerInterface == PrinterInterface.BT && TextUtils.isEmpty(printerIdentifier)) {
            Log.debug(LOG, "Print called, but config returns null");
            throw new PrinterError(R.string.enum_error_printer_not_configured);
        }
        // Runs after the emptiness check, so a null address has already been reported with its own
        // log message.
        if (printerInterface == PrinterInterface.BT && !isBTAddressValid(printerIdentifier)) {
            Log.debug(LOG, "Print called, BT address not valid");
            throw new PrinterError(R.string.enum_error_printer_not_configured);
        }
        // Requires a port above zero and an address that matches Patterns.IP_ADDRESS, so a host
        // name such as "printer.local" is refused.
        if (printerInterface == PrinterInterface.ETHERNET && !isEthernetAddressValid(address, port)) {
            Log.debug(LOG, "Print called, ETHERNET address not valid");
            throw new PrinterError(R.string.enum_error_printer_not_configured);
        }
        if(printerInterface == PrinterInterface.USB && TextUtils.isEmpty(printerIdentifier)) {
            Log.debug(LOG, "Print called, USB address not valid");
            throw new PrinterError(R.string.enum_error_printer_not_configured);
        }
        return new PrinterIdentifier(printerIdentifier, address, port);
    }

    /**
     * BT-only variant that hands the driver a BluetoothDriver the caller already holds, instead of
     * letting the factory open one from the address. The address is still checked because the
     * decorator stores it. PLAIN and HP have no branch here, so they raise PrinterError on this
     * path.
     */
    private PrinterDecorator createPrinter(BluetoothDriver bluetoothDriver) throws PrinterError {
        PrinterInterface printerInterface = AppSettings.getPrinterInterfaceType();
        PrinterType printerType = AppSettings.getPrinterType();
        if (printerInterface != PrinterInterface.BT || printerType == null) {
            Log.debug(LOG, "Print called, but config returns null");
            throw new PrinterError(R.string.enum_error_printer_not_configured);
        }
        String printerIdentifier = AppSettings.getPrinterAddress();
        if (TextUtils.isEmpty(printerIdentifier)) {
            Log.debug(LOG, "Print called, but config returns null");
            throw new PrinterError(R.string.enum_error_printer_not_configured);
        }
        if (!isBTAddressValid(printerIdentifier)) {
            Log.debug(LOG, "Print called, BT address not valid");
            throw new PrinterError(R.string.enum_error_printer_not_configured);
        }
        if (bluetoothDriver == null) {
            Log.debug(LOG, "Bluetooth printer creation without BT driver");
            throw new PrinterError(R.string.enum_error_printer_not_configured);
        }
        eu.ralsaren.posprinting.Printer printer = null;
        PrinterFactory printerFactory = new PrinterFactory();
        if (printerType == PrinterType.POS) {
            printer = printerFactory.createBTPrinter(eu.ralsaren.posprinting.PrinterType.POS_BT, bluetoothDriver);
        } else if (printerType == PrinterType.OCPP_M05) {
            printer = printerFactory.createBTPrinter(eu.ralsaren.posprinting.PrinterType.OCPP_M05_BT, bluetoothDriver);
        } else if (printerType == PrinterType.RONGTA) {
            printer = printerFactory.createBTPrinter(eu.ralsaren.posprinting.PrinterType.RONGTA_BT, bluetoothDriver);
        } else if (printerType == PrinterType.RONGTA_RPP02) {
            printer = printerFactory.createBTPrinter(eu.ralsaren.posprinting.PrinterType.RONGTA_BT_NEW, bluetoothDriver);
        } else if (printerType == PrinterType.SUNMI) {
            printer = printerFactory.createBTPrinter(eu.ralsaren.posprinting.PrinterType.SUNMI_BT, bluetoothDriver);
        } else if (printerType == PrinterType.DORVOVAN) {
            // The DorvoVan terminal printer ignores the given Bluetooth driver.
            printer = new DorvoVanPrinter(printerDorvoVan);
        }
        if (printer == null) {
            throw new PrinterError(R.string.enum_error_printer_not_configured);
        }
        // Unlike the settings-only path, this stores the configured port even for Bluetooth, which
        // affects the port comparison in isPrinterChanged.
        return new PrinterDecorator(printer, printerInterface, printerType, printerIdentifier, AppSettings.getPrinterPort());
    }

    /**
     * Creates the decorator lazily on first use and caches it. Later calls return the cached one
     * even if settings have changed since, until resetPrinter runs.
     */
    private PrinterDecorator getPrinterDecorator() throws PrinterError {
        // Driver debug output is switched off before every entry point that touches the driver.
        eu.ralsaren.posprinting.Config.setDebug(false);
        if (PrinterContainerService.getPrinter() == null) {
            PrinterContainerService.setPrinter(createPrinter());
        }
        return PrinterContainerService.getPrinter();
    }

    /**
     * It is used to create new printerDecorator from the current configuration
     */
    public void resetPrinter() throws PrinterError {
        eu.ralsaren.posprinting.Config.setDebug(false);
        closeConnection();
        // try to connect with new config data
        try {
            PrinterContainerService.setPrinter(createPrinter());
        } catch (PrinterError printerError) {
            // set null to be sure that exception is thrown on print call
            PrinterContainerService.setPrinter(null);
            // rethrow
            throw printerError;
        }
    }

    /**
     * It is used to create new printerDecorator for BT printer using the given BT driver
     */
    public void resetPrinter(BluetoothDriver bluetoothDriver) throws PrinterError {
        eu.ralsaren.posprinting.Config.setDebug(false);
        closeConnection();
        // try to connect with new config data
        try {
            PrinterContainerService.setPrinter(createPrinter(bluetoothDriver));
        } catch(PrinterError printerError) {
            // set null to be sure that exception is thrown on print call
            PrinterContainerService.setPrinter(null);
            // rethrow
            throw printerError;
        }
    }


    /**
     * Closes printer connection and set info that connection was not established
     */
    public void closeConnection() {
        eu.ralsaren.posprinting.Config.setDebug(false);
        PrinterDecorator printerDecorator = PrinterContainerService.getPrinter();
        if (printerDecorator != null) {
            printerDecorator.printer.closeConnection();
            printerDecorator.connectionWasEstablished = false;
        }
    }


    /**
     * Closes printer connection and drops the printer instance
     */
    public void closeConnectionAndDestroyPrinter() {
        closeConnection();
        PrinterContainerService.setPrinter(null);
    }

    /**
     * Opens the drawer without printing any text.
     */
    public void openDrawer() throws PrinterError {
        PrinterDecorator printerDecorator = getPrinterDecorator();
        printerDecorator.printer.openDrawer();
        try {
            printerDecorator.printer.print();
            printerDecorator.connectionWasEstablished = true;
        } catch (PrintException e) {
            throw new PrinterError("Error opening drawer", e);
        }
    }

    /**
     * Saves and prints the given report
     */
    public void sendToPrinter(ReportBuilder rb, Drawer drawer) throws PrinterError {
        if (rb != null) {
            saveReport(rb);

            PrinterType printerType = AppSettings.getPrinterType();
            try {
                // Empties the cached driver's buffer before new content is queued; it does nothing
                // when no decorator exists yet.
                clearPrintBuffer();
                // The DorvoVan terminal printer is driven directly and bypasses the cached decorator,
                // so the drawer argument has no effect on this path.
                if(printerType == PrinterType.DORVOVAN) {
                    printDorvoVanReport(context, rb);
                }
                else {
                    basePrint(rb.getText(), drawer, rb.getBarCode(), rb.getWidth());
                }
            } catch (PrintException e) {
                throw new PrinterError("Error printing report: " + e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Fetches the device engine and its printer on every call and stores both in the static
     * fields. It initialises the printer and queues the logo, the report text as one image, an
     * optional QR code and the optional card section, then starts printing. startPrint reports its
     * result through a callback, so this method returns without waiting for the paper. Only
     * missing native-library or class errors are turned into PrinterError.
     */
    public static void printDorvoVanReport(Context context, ReportBuilder rb) throws PrinterError {
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        try {
            deviceEngine = APIProxy.getDeviceEngine(context);

            printerDorvoVan = deviceEngine.getPrinter();
            printerDorvoVan.setTypeface(Typeface.DEFAULT);
            printerDorvoVan.initPrinter();
            // Pixel size passed to textAsBitmap for the report image.
            float textSize = (float) 20;

            String pictureUid = AppSettings.getPrinterBillLogoPictureUid();
            Bitmap bitmapLogo;
            // The logo is queued only when a picture UID is set and resolves to a stored picture,
            // whose path is taken relative to the pictures directory.
            if (pictureUid != null) {
                Picture pic = new Picture().get(pictureUid);
                if (pic != null) {
                    File file = new File(FileUtil.getPicturesDir(), pic.path);
                    Uri fileUri = Uri.fromFile(file);
                    bitmapLogo = getBitmapFromUri(context, fileUri);
                    printerDorvoVan.appendImage(bitmapLogo, AlignEnum.CENTER);
                }
            }

            // The whole report is drawn as a single monospaced image, so the fixed-width columns
            // of the text keep their alignment regardless of the terminal's own fonts.
            Bitmap bitmapReport = textAsBitmap(rb.getText(), textSize);
            printerDorvoVan.appendImage(bitmapReport, AlignEnum.CENTER);

            // The barcode string, when present, is printed as a centred QR code below the report
            // image.
            if(rb.getBarCode() != null) {
                printerDorvoVan.appendQRcode(rb.getBarCode(), 200, AlignEnum.CENTER);
            }

            // This static flag is never cleared in this class, so once set it adds the card
            // section to every later DorvoVan report.
            if(isCardPaymentType) {
                // The bold font is used for the centred headings and the regular font for body and
                // footer lines.
                FontEntity fontBold = new FontEntity(DotMatrixFontEnum.ASC_SONG_BOLD_16X24, DotMatrixFontEnum.ASC_SONG_BOLD_16X24);
                FontEntity font = new FontEntity(DotMatrixFontEnum.CH_SONG_12X12, DotMatrixFontEnum.ASC_SONG_12X24);
                String sale = context.getString(R.string.title_sale);
                String getText = rb.mStartDetailsPrint();
                String approved = context.getString(R.string.title_approved);
                String mstartText = context.getString(R.string.text_for_mstart_first);
                String mstartText2 = context.getString(R.string.text_for_mstart_second);
                String mstartTextFooter = context.getString(R.string.text_for_mstart_footer_first);
                String mstartTextFooter2 = context.getString(R.string.text_for_mstart_footer_second);
                String mstartTextFooter3 = context.getString(R.string.text_for_mstart_footer_third);

                // Card section layout: a blank line, the sale heading, left-aligned details from
                // the builder, the approval heading, then centred details and two fixed text
                // lines.
                printerDorvoVan.appendPrnStr("\n", font, AlignEnum.LEFT);
                printerDorvoVan.appendPrnStr(sale, fontBold, AlignEnum.CENTER);
                printerDorvoVan.appendPrnStr(getText, font, AlignEnum.LEFT);
                printerDorvoVan.appendPrnStr(approved, fontBold, AlignEnum.CENTER);
                printerDorvoVan.appendPrnStr("\n", font, AlignEnum.LEFT);
                printerDorvoVan.appendPrnStr(rb.mStartDetailsCenterPrint(), font, AlignEnum.CENTER);
                printerDorvoVan.appendPrnStr(mstartText, font, AlignEnum.CENTER);
                printerDorvoVan.appendPrnStr(mstartText2, font, AlignEnum.CENTER);
                printerDorvoVan.appendPrnStr("\n", font, AlignEnum.LEFT);

                String symbolContactless = PrintConstants.contactlessSymbol;
                // The symbol comes from a Base64 constant and is scaled to 80 by 60 by
                // decodeBase64StringToBitmap before being centred between blank lines.
                Bitmap contactlessSymbolBitmap = decodeBase64StringToBitmap(symbolContactless);
                printerDorvoVan.appendPrnStr("\n", font, AlignEnum.LEFT);
                printerDorvoVan.appendImage(contactlessSymbolBitmap, AlignEnum.CENTER);
                printerDorvoVan.appendPrnStr("\n", font, AlignEnum.LEFT);
                printerDorvoVan.appendPrnStr(mstartTextFooter, font, AlignEnum.CENTER);
                printerDorvoVan.appendPrnStr(mstartTextFooter2, font, AlignEnum.CENTER);
                printerDorvoVan.appendPrnStr(mstartTextFooter3, font, AlignEnum.CENTER);
            }


            // The result callback is posted to the main looper because Toast must be shown from a
            // Looper thread; any non-zero return code shows the check-printer message.
            printerDorvoVan.startPrint(true, new OnPrintListener() {
                @Override
                public void onPrintResult(final int retCode) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (retCode != 0) {
                                Toast.makeText(context, context.getString(R.string.toast_check_printer), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });

        } catch (UnsatisfiedLinkError | java.lang.NoClassDefFoundError e) {
            throw new PrinterError(R.string.enum_error_printer_not_configured, e);
        }
    }

    /**
     * Opens the URI through the ContentResolver, so both file and content URIs work. Returns null
     * when opening fails with IOException, and BitmapFactory also yields null for data it cannot
     * decode.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        try {
            InputStream inputStream = contentResolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (inputStream != null) {
                inputStream.close();
            }
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Flag 0 is Base64.DEFAULT. The decoded image is stretched to exactly 80 by 60 pixels without
     * filtering, whatever its own aspect ratio.
     */
    public static Bitmap decodeBase64StringToBitmap(String base64) {
        byte[] decodedBytes = Base64.decode(base64, 0);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        Bitmap resizeBitmap = Bitmap.createScaledBitmap(bitmap,80,60, false);
        return resizeBitmap;
    }

    /**
     * Sizes the bitmap from the text. Height is the line count times descent minus ascent, and
     * width is the widest measured line. For example, with ascent -19 and descent 5 each line
     * takes 24 pixels, so three lines give 72. Unpainted pixels stay transparent.
     */
    public static Bitmap textAsBitmap(String text, float textSize) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG );
        paint.setTextSize(textSize);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Typeface.MONOSPACE);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        int lineHeight = (int) (fontMetrics.descent - fontMetrics.ascent);

        // String.split drops trailing empty strings, so "a\n\n" yields one line and trailing blank
        // lines add no height.
        String[] lines = text.split("\n");
        int totalHeight = lines.length * lineHeight;

        int maxWidth = 0;
        for (String line : lines) {
            int lineWidth = (int) paint.measureText(line);
            if (lineWidth > maxWidth) {
                maxWidth = lineWidth;
            }
        }

        // Text whose lines all measure zero, such as an empty string, gives zero width, which
        // Bitmap.createBitmap rejects with IllegalArgumentException.
        Bitmap image = Bitmap.createBitmap(maxWidth, totalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);

        // Baselines start at one line height and step by one line height, so line n is drawn at n
        // times lineHeight.
        int y = lineHeight;
        for (String line : lines) {
            canvas.drawText(line, 0, y, paint);
            y += lineHeight;
        }

        return image;
    }

    /**
     * Print based on raw String, used for reprint from print preview
     */
    public void sendToPrinter(String report, Drawer drawer, String barCode) throws PrinterError {
        int detectedWidth = getDetectedWidth(report);
        try {
            clearPrintBuffer();
            basePrint(report, drawer, barCode, detectedWidth);
        } catch (PrintException e) {
            throw new PrinterError("Error printing report from preview: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Based on report lines, get the longest line for defining printing layout
     */
    private int getDetectedWidth(String report) {
        int detectedWidth = 0;
        String[] lines = TextUtils.split(report, "\n");
        for (String l : lines) {
            if (l.length() > detectedWidth) {
                detectedWidth = l.length();
            }
        }
        return detectedWidth;
    }

    //prints the report text, and the barcode if the given String is not empty
    private void basePrint(String report, Drawer drawer, final String barCode, int width) throws PrinterError, PrintException {
        if (drawer == Drawer.NO_TEXT_ONLY_DRAWER) {
            openDrawer();
        } else {
            PrinterDecorator printerDecorator = getPrinterDecorator();
            eu.ralsaren.posprinting.Printer printer = printerDecorator.printer;
            //prints logo as bitmap only if it is available in Config
            String pictureUid = AppSettings.getPrinterBillLogoPictureUid();
            // The logo is added only when a UID is configured, the picture exists and its bitmap
            // loads; centring follows the logo setting.
            if (pictureUid != null && new Picture().get(pictureUid) != null) {
                Picture pic = new Picture().get(pictureUid);
                Bitmap bitmap = pic.getBitmap();
                if (bitmap != null) {
                    printer.addImage(bitmap, AppSettings.isPrinterBillLogoCentered());
                }
            }
            printer.addText(report);
            if (!TextUtils.isEmpty(barCode)) {
                // Only Montenegro with an OCPP_M05 printer gets the code as a centred QR image;
                // every other case uses the driver's own fiscalization barcode at the detected
                // width.
                if (AppSettings.getCountry() == Country.MONTENEGRO && printerDecorator.printerType == PrinterType.OCPP_M05) {
                    printer.addImage(createQrCode(barCode), true);
                } else {
                    printer.addFiscalizationBarcode(barCode, width);
                }
            }
            // A feed of zero or less skips the feed command.
            if (AppSettings.getPrinterFeed() > 0) {
                printer.feed(AppSettings.getPrinterFeed());
            }
            if (AppSettings.isPrinterCutter()) {
                printer.cutter();
            }
            if (drawer == Drawer.OPEN) {
                printer.openDrawer();
            }
            printer.print();
            // Set only after print() returns, so a PrintException leaves the previous flag value
            // unchanged.
            printerDecorator.connectionWasEstablished = true;
        }
    }

    /**
     * Encodes the text as a 256 by 256 QR matrix with ZXing and copies it pixel by pixel into an
     * RGB_565 bitmap, black for set modules and white otherwise.
     */
    private Bitmap createQrCode(String barCode) {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        BitMatrix bitMatrix = null;
        try {
            bitMatrix = qrCodeWriter.encode(barCode, BarcodeFormat.QR_CODE, 256, 256);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return bmp;
    }

    /**
     * Saving the report into html file if necessary
     */
    private void saveReport(ReportBuilder rb) {
        if (AppSettings.isPrinterSaveYn()
                && !Format.isEmpty(rb.filename)
                && !Format.isEmpty(rb.getText())) {
            try {
                Log.debug(LOG, "Saving report " + rb.filename);

                File f = getReportFile(rb.filename);
                if (f != null) {
                    FileOutputStream fos = new FileOutputStream(f);
                    try {
                        String encodedHTML = TextUtils.htmlEncode(rb.getText());
                        String htmlReport = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"/></head>" +
                                "<body><pre>" +
                                encodedHTML +
                                "</pre></body></html>";

                        fos.write(htmlReport.getBytes("UTF-8"));
                    } finally {
                        fos.close();
                    }
                }
            } catch (Exception e) {
                Log.warnWithThrowable("Printer", "Error saving report", e);
            }
        }
    }

    /**
     * Creates the save folder if needed and appends ".html", so "bill_12" becomes "bill_12.html"
     * in the configured folder. Returns null when no save path is set, in which case saveReport
     * writes nothing.
     */
    private static File getReportFile(String fileName) {
        if (AppSettings.getPrinterSavePath() != null) {
            File f = new File(AppSettings.getPrinterSavePath());
            f.mkdirs();

            return new File(f, fileName + ".html");
        }
        return null;
    }

    /**
     * Upper-casing lets a lower-case address such as "00:11:22:aa:bb:cc" pass
     * checkBluetoothAddress, which expects upper-case hex.
     */
    private boolean isBTAddressValid(String bt) {
        return bt != null && BluetoothAdapter.checkBluetoothAddress(bt.toUpperCase(Locale.US));
    }

    /**
     * A null IP, a null port or a port of zero or less fails before the pattern is tried.
     */
    private boolean isEthernetAddressValid(String ip, Long port) {
        if (ip != null && port != null && port > 0) {
            Matcher matcher = Patterns.IP_ADDRESS.matcher(ip);
            return matcher.matches();
        }
        return false;
    }

    /**
     * Returns true when nothing is cached, or when interface, type or address differ. It also
     * returns true when those three match but the ports differ, compared null-aware. Cached 9100
     * against 9100 gives false, and null against null gives false. Null against 9100, or 9100
     * against null, gives true. The cached address is the identifier built in createPrinter.
     */
    public boolean isPrinterChanged(PrinterInterface printerInterface, PrinterType printerType, String address, Long port) {
        PrinterDecorator printerDecorator = PrinterContainerService.getPrinter();
        if (printerDecorator != null
                && printerDecorator.printerInterface == printerInterface
                && printerDecorator.printerType == printerType
                && TextUtils.equals(printerDecorator.address, address)
                && ((printerDecorator.port == null && port != null) || (printerDecorator.port != null && !printerDecorator.port.equals(port)))) {
            return true;
        } else if (printerDecorator == null
                || printerDecorator.printerInterface != printerInterface
                || printerDecorator.printerType != printerType
                || !TextUtils.equals(printerDecorator.address, address)) {
            return true;
        }
        return false;
    }

    /**
     * Has no effect when no decorator is cached.
     */
    public void setPrinterConnectionSuccessful(boolean printerConnectionSuccessful) {
        PrinterDecorator printerDecorator = PrinterContainerService.getPrinter();
        if (printerDecorator != null) {
            printerDecorator.connectionWasEstablished = printerConnectionSuccessful;
        }
    }

    /**
     * Whether the printer has responded at least once
     */
    public boolean wasConnectionEstablished() {
        PrinterDecorator printerDecorator = PrinterContainerService.getPrinter();
        return printerDecorator != null ? printerDecorator.connectionWasEstablished : false;
    }

    /**
     * True means a decorator is cached, not that a connection is open.
     */
    public boolean isPrinterCreated() {
        return PrinterContainerService.getPrinter() != null;
    }

    /**
     * Reports the cached decorator, which can differ from current settings until resetPrinter
     * runs.
     */
    public PrinterInterface getConnectedPrinterInterface() {
        PrinterDecorator printerDecorator = PrinterContainerService.getPrinter();
        if (printerDecorator != null) {
            return printerDecorator.printerInterface;
        } else {
            return null;
        }
    }

    public PrinterType getConnectedPrinterType() {
        PrinterDecorator printerDecorator = PrinterContainerService.getPrinter();
        if (printerDecorator != null) {
            return printerDecorator.printerType;
        } else {
            return null;
        }
    }

    /**
     * Does nothing when no decorator is cached, so it is safe to call before the first print.
     */
    public void clearPrintBuffer() {
        PrinterDecorator printerDecorator = PrinterContainerService.getPrinter();
        if (printerDecorator != null) {
            printerDecorator.printer.clearPrintBuffer();
        }
    }

    /**
     * Carries the driver identifier together with the raw address and port. The address is filled
     * only for ETHERNET and serves only validation; the port is passed on to the decorator.
     */
    private static class PrinterIdentifier {
        String printerIdentifier;
        String address;
        Long port;

        public PrinterIdentifier(String printerIdentifier, String address, Long port) {
            this.printerIdentifier = printerIdentifier;
            this.address = address;
            this.port = port;
        }
    }
}
