/*
 * Sends receipts and reports to a configured printer. Printer settings are turned into a driver
 * wrapped in a PrinterDecorator, which is cached in PrinterContainerService and reused until
 * connect, connectBluetooth or reset replaces it. printReport and printPreview first clear the
 * cached buffer and then call printContent. printContent takes the cached wrapper from
 * getController, which builds one through buildPrinter and resolveAddress when none exists, queues
 * the logo, text, QR code, feed, cut and drawer commands, and sends them. For the DORVOVAN type,
 * printReport uses printDorvovanReport instead, which drives the terminal SDK printer directly and
 * stores it in a static field that the DORVOVAN driver builders later read.
 */
package app.printing;

import eu.ralsaren.pantheonra.enums.PrinterType;
import app.model.Picture;

import app.enums.Country;
import eu.ralsaren.pantheonra.enums.PrinterInterface;

import error.AppException;

import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.util.PosTerminalHelper;
import eu.ralsaren.pantheonra.util.Format;

import app.config.AppSettings;

import app.report.ReportBuilder;

import eu.ralsaren.posprinting.drivers.BluetoothDriver;

import eu.ralsaren.posprinting.Config;
import eu.ralsaren.posprinting.PrintException;
import eu.ralsaren.posprinting.PrinterFactory;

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
import android.widget.Toast;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.dorvovan.oaf.apiv3.device.printer.AlignEnum;
import com.dorvovan.oaf.apiv3.device.printer.DotMatrixFontEnum;
import com.dorvovan.oaf.apiv3.device.printer.FontEntity;
import com.dorvovan.oaf.apiv3.device.printer.OnPrintListener;
import com.dorvovan.oaf.apiv3.device.printer.Printer;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.print.AssecoICT220Printer;
import eu.ralsaren.pantheonra.print.DorvoVanPrinter;
import eu.ralsaren.pantheonra.print.DrawerOpenOption;
import eu.ralsaren.pantheonra.print.PdfPrinter;
import eu.ralsaren.pantheonra.print.PrintConstants;
import eu.ralsaren.pantheonra.print.PrinterContainerService;
import eu.ralsaren.pantheonra.print.PrinterDecorator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Instances keep no connection of their own: the active printer lives in PrinterContainerService
 * and the terminal printer lives in static fields, so every instance works on the same printer.
 */
public class PrintController {
    /**
     * Returned by resolveAddress. address is the string handed to the driver factory, which is
     * "ip:port" for Ethernet. host and port are filled only for Ethernet and stay null for other
     * interfaces.
     */
    private static class PrinterAddress {
        String address;
        String host;
        Long port;

        public PrinterAddress(String address, String host, Long port) {
            this.address = address;
            this.host = host;
            this.port = port;
        }
    }

    /**
     * Read by printDorvovanReport to append the fiscal summary section.
     */
    public static boolean printDetails = false;
    /**
     * Application context, handed to the driver factory in buildPrinter and to printDorvovanReport
     * from printReport.
     */
    private Context context = PantheonRAApplication.getContext();
    /**
     * Static, so shared by all instances. Set only in printDorvovanReport.
     */
    private static Printer printer;
    /**
     * Supplies the terminal printer. It is fetched again on every printDorvovanReport call and
     * kept alongside printer.
     */
    private static DeviceEngine deviceEngine;

    /**
     * Rasterises multi-line text into a black, monospaced bitmap with a transparent background.
     * The width is the widest measured line and the height is lineHeight times the line count, so
     * 3 lines with a lineHeight of 23 give a 69 px tall image. createBitmap needs a width above
     * zero, so the text must contain at least one line that measures wider than zero pixels.
     */
    public static Bitmap textToBitmap(String text, float textSize) {
        // 创建一个画笔对象
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(Typeface.MONOSPACE);


        // 获取行高和文本的宽度和高度
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // ascent is negative, so the difference is the full glyph height of one line, truncated to
        // whole pixels.
        int lineHeight = (int) (fontMetrics.descent - fontMetrics.ascent);

        // String.split drops trailing empty strings, so newlines at the end of the text add no
        // height.
        String[] lines = text.split("\n"); // 按换行符分割文本
        int totalHeight = lineHeight * lines.length;

        int maxWidth = 0;
        for (String line : lines) {
            int lineWidth = (int) textPaint.measureText(line);
            if (lineWidth > maxWidth) {
                maxWidth = lineWidth;
            }
        }

        // 创建一个适当尺寸的Bitmap
        Bitmap image = Bitmap.createBitmap(maxWidth, totalHeight, Bitmap.Config.ARGB_8888);

        // 在Bitmap上创建Canvas对象
        Canvas canvas = new Canvas(image);

        // 在Bitmap上逐行绘制文本
        int yPos = lineHeight;
        // drawText takes y as the baseline, so each line's baseline is placed one lineHeight below
        // the previous one, starting one lineHeight down.
        for (String line : lines) {
            canvas.drawText(line, 0, yPos, textPaint);
            yPos += lineHeight;
        }
        return image;
    }

    /**
     * Gives back the file <save path>/<title>.html, or null when no save path is configured, in
     * which case saveReportHtml writes nothing. The title is used as the file name exactly as
     * passed.
     */
    private static File reportFile(String title) {
        if (AppSettings.getPrinterSavePath() != null) {
            File printerDir = new File(AppSettings.getPrinterSavePath());
            //noinspection ResultOfMethodCallIgnored
            printerDir.mkdirs();
            return new File(printerDir, title + ".html");
        }
        return null;
    }

    private boolean isValidBluetoothAddress(String address) {
        // checkBluetoothAddress accepts only upper-case hex digits, so the address is upper-cased
        // first. Locale.US keeps locale-specific case rules out of the conversion.
        return address != null && BluetoothAdapter.checkBluetoothAddress(address.toUpperCase(Locale.US));
    }

    private boolean isValidEthernetAddress(String address, Long port) {
        // The address must be an IP literal that matches Patterns.IP_ADDRESS, so a host name
        // fails, and the port must be present and positive.
        return address != null && port != null && port > 0
                && android.util.Patterns.IP_ADDRESS.matcher(address).matches();
    }

    /**
     * Length in characters of the longest line. printPreview uses it as the barcode line width.
     * For example, "ab\ncde\n" splits into "ab", "cde" and "", giving 3.
     */
    private int maxLineLength(String text) {
        String[] lines = TextUtils.split(text, "\n");
        int max = 0;
        for (String line : lines) {
            if (line.length() > max) {
                max = line.length();
            }
        }
        return max;
    }

    private void printContent(String text, DrawerOpenOption openCashbox, String printQr, int lineLen) throws PrinterException, PrintException {
        // NO_TEXT_ONLY_DRAWER skips the text entirely. It delegates to openDrawer, which builds
        // the printer if needed and sends only the drawer command.
        if (openCashbox == DrawerOpenOption.NO_TEXT_ONLY_DRAWER) {
            openDrawer();
            return;
        }

        // The printer is built lazily on first use, so a missing or invalid configuration surfaces
        // here as a PrinterException before anything is queued.
        PrinterDecorator printerContainer = getController();
        eu.ralsaren.posprinting.Printer printer = printerContainer.printer;

        // Print logo
        String uid = AppSettings.getPrinterBillLogoPictureUid();
        // The logo is added only when the UID resolves to a Picture whose bitmap loads. Otherwise
        // the text prints without it.
        if (uid != null && new Picture().get(uid) != null) {
            Bitmap bitmap = new Picture().get(uid).loadBitmap();
            if (bitmap != null) {
                printer.addImage(bitmap, AppSettings.isPrinterBillLogoCentered());
            }
        }

        // Commands are only buffered in the driver until print() below. The order here (logo,
        // text, QR code, feed, cut, drawer) is the order the printer receives them.
        printer.addText(text);

        // Print QR code
        if (!TextUtils.isEmpty(printQr)) {
            // Only Montenegro combined with the OCPP_M05 type gets the QR code as a centred
            // 256×256 bitmap. Every other combination uses the driver's own fiscal barcode command
            // with the line length.
            if(AppSettings.getCountry() == Country.MONTENEGRO && printerContainer.printerType == PrinterType.OCPP_M05){
                printer.addImage(createQrBitmap(printQr), true);
            }else {
                printer.addFiscalizationBarcode(printQr, lineLen);
            }
        }

        // A feed value of zero or below skips the feed command.
        if (AppSettings.getPrinterFeed() > 0) {
            printer.feed(AppSettings.getPrinterFeed());
        }
        if (AppSettings.isPrinterCutter()) {
            printer.cutter();
        }
        if (openCashbox == DrawerOpenOption.OPEN) {
            printer.openDrawer();
        }

        // The flag is set only after print() returns. A PrintException skips it and reaches the
        // caller, which wraps it.
        printer.print();
        printerContainer.connectionWasEstablished = true;
    }

    /**
     * Encodes the text with ZXing as a QR matrix at the requested 256×256 size, then copies each
     * module into an RGB_565 bitmap as a black or white pixel, looping column by column.
     */
    private Bitmap createQrBitmap(String text) {
        com.google.zxing.MultiFormatWriter barcodeEncoder = new com.google.zxing.MultiFormatWriter();
        com.google.zxing.common.BitMatrix bitMatrix = null;
        try {
            bitMatrix = barcodeEncoder.encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 256, 256);
        } catch (com.google.zxing.WriterException e) {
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

        // 将Bitmap转换为byte array
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);

        return bmp;
    }

    /**
     * Decodes the Base64 text to image bytes and then to a bitmap. The result is scaled to a fixed
     * 80×60 with filtering off, whatever the source aspect ratio.
     */
    public static Bitmap base64ToBitmap(String base64Str) {
        // 将Base64字符串解码为字节数组
        byte[] decodedBytes = Base64.decode(base64Str, Base64.DEFAULT);
        Bitmap logo = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        return Bitmap.createScaledBitmap(logo, 80, 60, false);
    }

    /**
     * Factory method for creating PrinterDecorator
     * If printer type is ASSECO_ICT220 the driver is built from the fiscal config
     * @return PrinterDecorator
     * @throws PrinterException
     */
    private PrinterDecorator buildPrinter() throws PrinterException {
        // Both settings are needed. Each listed interface and type pair maps to exactly one
        // driver, and any pair not listed, such as USB with PLAIN or ETHERNET with SUNMI, leaves
        // driver null and ends in the missing-configuration error below.
        PrinterInterface printerInterface = AppSettings.getPrinterInterfaceType();
        PrinterType printerType = AppSettings.getPrinterType();
        if (printerInterface == null || printerType == null) {
            Log.debug("PrintController", "Printer interface or printer type null");
            throw new PrinterException(R.string.text_missing_printer_conf);
        }
        // The address is resolved and validated for every interface before a driver is chosen. Bad
        // Ethernet, Bluetooth or USB settings therefore throw here, while PDF and TERMINAL take
        // the plain printer address without checks.
        PrinterAddress pa = resolveAddress(printerInterface, printerType);
        String address = pa.address;

        // The ASSECO_ICT220, PDF and DORVOVAN branches build their drivers without the factory or
        // the resolved address, but the decorator still records that address and port.
        eu.ralsaren.posprinting.Printer driver = null;
        PrinterFactory factory = new PrinterFactory();
        if (printerInterface == PrinterInterface.BT && printerType == PrinterType.POS) {
            driver = factory.createPrinter(eu.ralsaren.posprinting.PrinterType.POS_BT, context, address);
        } else if (printerInterface == PrinterInterface.BT && printerType == PrinterType.OCPP_M05) {
            driver = factory.createPrinter(eu.ralsaren.posprinting.PrinterType.OCPP_M05_BT, context, address);
        } else if (printerInterface == PrinterInterface.BT && printerType == PrinterType.RONGTA) {
            driver = factory.createPrinter(eu.ralsaren.posprinting.PrinterType.RONGTA_BT, context, address);
        } else if (printerInterface == PrinterInterface.BT && printerType == PrinterType.RONGTA_RPP02) {
            driver = factory.createPrinter(eu.ralsaren.posprinting.PrinterType.RONGTA_BT_NEW, context, address);
        } else if (printerInterface == PrinterInterface.USB && printerType == PrinterType.POS) {
            driver = factory.createPrinter(eu.ralsaren.posprinting.PrinterType.POS_USB, context, address);
        } else if (printerInterface == PrinterInterface.USB && printerType == PrinterType.OCPP_M05) {
            driver = factory.createPrinter(eu.ralsaren.posprinting.PrinterType.OCPP_M05_USB, context, address);
        } else if (printerInterface == PrinterInterface.USB && printerType == PrinterType.RONGTA) {
            driver = factory.createPrinter(eu.ralsaren.posprinting.PrinterType.RONGTA_USB, context, address);
        } else if (printerInterface == PrinterInterface.USB && printerType == PrinterType.RONGTA_RPP02) {
            driver = factory.createPrinter(eu.ralsaren.posprinting.PrinterType.RONGTA_USB_NEW, context, address);
        } else if (printerInterface == PrinterInterface.ETHERNET && printerType == PrinterType.POS) {
            driver = factory.createPrinter(eu.ralsaren.posprinting.PrinterType.POS_ETH, context, address);
        } else if (printerInterface == PrinterInterface.ETHERNET && printerType == PrinterType.PLAIN) {
            driver = factory.createPrinter(eu.ralsaren.posprinting.PrinterType.PLAIN_ETH, context, address);
        } else if (printerInterface == PrinterInterface.ETHERNET && printerType == PrinterType.HP) {
            driver = factory.createPrinter(eu.ralsaren.posprinting.PrinterType.HP_ETH, context, address);
        } else if (printerInterface == PrinterInterface.BT && printerType == PrinterType.PLAIN) {
            driver = factory.createPrinter(eu.ralsaren.posprinting.PrinterType.PLAIN_BT, context, address);
        } else if (printerInterface == PrinterInterface.BT && printerType == PrinterType.HP) {
            driver = factory.createPrinter(eu.ralsaren.posprinting.PrinterType.HP_BT, context, address);
        } else if (printerInterface == PrinterInterface.ETHERNET && printerType == PrinterType.ASSECO_ICT220) {
            try {
                // The terminal helper's AppException is rewrapped so callers only have to handle
                // PrinterException.
                driver = new AssecoICT220Printer(PosTerminalHelper.getDefaultPosClientPrinter());
            } catch (AppException e) {
                throw new PrinterException("Error initializing Asseco printer", e);
            }
        }else if (printerInterface == PrinterInterface.PDF && printerType == PrinterType.PDF_STANDARD) {
            driver = new PdfPrinter();
        } else if (printerInterface == PrinterInterface.BT && printerType == PrinterType.SUNMI) {
            driver = factory.createPrinter(eu.ralsaren.posprinting.PrinterType.SUNMI_BT, context, address);
        } else if (printerInterface == PrinterInterface.TERMINAL && printerType == PrinterType.DORVOVAN) {
            // The static printer field is assigned only by printDorvovanReport, so before that call
            // this driver receives null.
            driver = new DorvoVanPrinter(printer);
        }

        if (driver == null) {
            throw new PrinterException(R.string.text_missing_printer_conf);
        }

        // The recorded interface, type, address and port are what isConfigChanged compares against
        // later.
        return new PrinterDecorator(driver, printerInterface, printerType, pa.address, pa.port);
    }

    private PrinterDecorator buildBluetoothPrinter(BluetoothDriver sunmiHelper) throws PrinterException {
        // Bluetooth-only variant that builds on a BluetoothDriver already supplied by the caller
        // instead of the context and address. Any interface other than BT is treated as missing
        // configuration.
        PrinterInterface printerInterface = AppSettings.getPrinterInterfaceType();
        PrinterType printerType = AppSettings.getPrinterType();
        if (printerInterface != PrinterInterface.BT || printerType == null) {
            Log.debug("PrintController", "Print called, but config returns null");
            throw new PrinterException(R.string.text_missing_printer_conf);
        }
        // The address is validated here even though the factory call below does not take it. The
        // decorator stores it for isConfigChanged.
        String address = AppSettings.getPrinterAddress();
        if (TextUtils.isEmpty(address)) {
            Log.debug("PrintController", "Print called, but config returns null");
            throw new PrinterException(R.string.text_missing_printer_conf);
        }else if (!isValidBluetoothAddress(address)) {
            Log.debug("PrintController", "Print called, BT address not valid");
            throw new PrinterException(R.string.text_missing_printer_conf);
        }
        eu.ralsaren.posprinting.Printer driver = null;
        if (sunmiHelper == null) {
            Log.debug("PrintController", "Bluetooth printer creation without BT driver");
            throw new PrinterException(R.string.text_missing_printer_conf);
        }
        // PLAIN and HP have no branch here, so over this path they end in the
        // missing-configuration error.
        PrinterFactory factory = new PrinterFactory();
        if (printerType == PrinterType.POS) {
            driver = factory.createBTPrinter(eu.ralsaren.posprinting.PrinterType.POS_BT, sunmiHelper);
        } else if (printerType == PrinterType.OCPP_M05) {
            driver = factory.createBTPrinter(eu.ralsaren.posprinting.PrinterType.OCPP_M05_BT, sunmiHelper);
        } else if (printerType == PrinterType.RONGTA) {
            driver = factory.createBTPrinter(eu.ralsaren.posprinting.PrinterType.RONGTA_BT, sunmiHelper);
        } else if (printerType == PrinterType.RONGTA_RPP02) {
            driver = factory.createBTPrinter(eu.ralsaren.posprinting.PrinterType.RONGTA_BT_NEW, sunmiHelper);
        } else if (printerType == PrinterType.SUNMI) {
            driver = factory.createBTPrinter(eu.ralsaren.posprinting.PrinterType.SUNMI_BT, sunmiHelper);
        } else if (printerType == PrinterType.DORVOVAN) {
            driver = new DorvoVanPrinter(printer);
        }

        if (driver == null) {
            throw new PrinterException(R.string.text_missing_printer_conf);
        }
        // The port is recorded from settings even for a Bluetooth connection.
        return new PrinterDecorator(driver, printerInterface, printerType, address, AppSettings.getPrinterPort());
    }

    /**
     * Returns printer ip and port depending on printer connection type
     *
     * @return Holder containing 3 values: printer address, ip address as string or null if no IP address is needed, port or null if no port is
     * needed.
     * @throws PrinterException If settings are not entered or not valid
     */
    private PrinterAddress resolveAddress(PrinterInterface printerInterface, PrinterType printerType) throws PrinterException {
        String address;
        String ipAddress = null;
        Long port = null;
        if (printerInterface == PrinterInterface.ETHERNET) {
            // If printer type is Asseco, use terminal's IP address
            if (printerType == PrinterType.ASSECO_ICT220) {
                ipAddress = AppSettings.getPosTerminalIp();
                port = Format.parseLong(AppSettings.getPosTerminalPort());
            } else {
                ipAddress = AppSettings.getPrinterAddress();
                port = AppSettings.getPrinterPort();
            }
            // A missing IP yields a null address, which the emptiness check below rejects. A
            // missing port still yields "ip:null", which isValidEthernetAddress then rejects.
            address = ipAddress == null
                    ? null
                    : ipAddress + ":" + port;
        } else if (printerInterface == PrinterInterface.USB) {
            address = AppSettings.getPrinterUsbAddress();
        } else {
            address = AppSettings.getPrinterAddress();
        }

        // Each check tests only one interface. PDF and TERMINAL pass through all of them
        // unchecked.
        if (printerInterface == PrinterInterface.ETHERNET && TextUtils.isEmpty(address)) {
            Log.debug("PrintController", "Printer address for ethernet printer null");
            throw new PrinterException(R.string.text_missing_printer_conf);
        }
        if (printerInterface == PrinterInterface.BT && TextUtils.isEmpty(address)) {
            Log.debug("PrintController", "Print called, but config returns null");
            throw new PrinterException(R.string.text_missing_printer_conf);
        }else if (printerInterface == PrinterInterface.BT && !isValidBluetoothAddress(address)) {
            Log.debug("PrintController", "Print called, BT address not valid");
            throw new PrinterException(R.string.text_missing_printer_conf);
        }if (printerInterface == PrinterInterface.ETHERNET && !isValidEthernetAddress(ipAddress, port)) {
            Log.debug("PrintController", "Print called, ETHERNET address not valid");
            throw new PrinterException(R.string.text_missing_printer_conf);
        } else if (printerInterface == PrinterInterface.USB && TextUtils.isEmpty(address)) {
            Log.debug("PrintController", "Print called, USB address not valid");
            throw new PrinterException(R.string.text_missing_printer_conf);
        }
        return new PrinterAddress(address, ipAddress, port);
    }

    /**
     * Builds a printer only when none is cached. After that, changed settings have no effect until
     * connect, connectBluetooth or reset replaces or drops the cached wrapper.
     */
    private PrinterDecorator getController() throws PrinterException {
        Config.setDebug(false);
        if (PrinterContainerService.getPrinter() == null) {
            PrinterContainerService.setPrinter(buildPrinter());
        }
        return PrinterContainerService.getPrinter();
    }

    /**
     * Returns null when the URI cannot be opened, since FileNotFoundException is an IOException.
     * It also returns null when decodeStream cannot decode the data.
     */
    public static Bitmap loadBitmapFromUri(Context context, Uri uri) {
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
     * Builds the whole receipt on the terminal printer: optional logo, the report text as one
     * bitmap, an optional QR code and the optional details block. It then starts printing
     * asynchronously and returns without waiting, so a failed print is reported only as a toast.
     * Only a missing SDK native library or class is turned into a PrinterException.
     */
    public static void printDorvovanReport(Context context, ReportBuilder reportBuilder) throws PrinterException {
        // The result callback is not guaranteed to run on the main thread, and the failure toast
        // must be shown from the main looper, so results are posted through this handler.
        Handler handler = new Handler(Looper.getMainLooper());
        try {
            // The engine and printer are fetched again on every call and kept in static fields.
            // buildPrinter reads those fields for DORVOVAN terminals.
            deviceEngine = APIProxy.getDeviceEngine(context);
            printer = deviceEngine.getPrinter();
            printer.setTypeface(Typeface.DEFAULT);
            printer.initPrinter();
            // Print logo
            if (AppSettings.getPrinterBillLogoPictureUid() != null) {
                String uid = AppSettings.getPrinterBillLogoPictureUid();
                Picture picture = new Picture().get(uid);
                if(picture != null){
                    // The picture's path is resolved relative to the app's pictures directory.
                    File file = new File(FileUtil.getPicturesDir(), picture.path);
                    Uri imageUri = Uri.fromFile(file);
                    Bitmap imageBitmap = loadBitmapFromUri(context, imageUri);
                    printer.appendImage(imageBitmap, AlignEnum.CENTER);
                }
            }

            // The text is rasterised instead of sent as printer text, so the monospaced column
            // layout from textToBitmap is kept exactly. The font size is fixed at 20.
            Bitmap printBitmap = textToBitmap(reportBuilder.getText(), 20);
            printer.appendImage(printBitmap, AlignEnum.CENTER);

            // Print QR code
            if (reportBuilder.getCode() != null) {
                printer.appendQRcode(reportBuilder.getCode(), 200, AlignEnum.CENTER);
            }

            // The static printDetails flag applies to every report until it is changed. When true,
            // the fiscal summary, header, fixed strings and contactless symbol are appended in
            // this order after the QR code.
            if(printDetails){
                FontEntity fontInfo = new FontEntity(DotMatrixFontEnum.ASC_SONG_BOLD_16X24, DotMatrixFontEnum.ASC_SONG_BOLD_16X24);

                FontEntity bodyLineFont = new FontEntity(DotMatrixFontEnum.CH_SONG_12X12, DotMatrixFontEnum.ASC_SONG_12X24);

                printer.appendPrnStr("\n", bodyLineFont, AlignEnum.LEFT);
                printer.appendPrnStr(context.getString(R.string.ap_fiscal_summary), fontInfo, AlignEnum.CENTER);
                printer.appendPrnStr(reportBuilder.buildSummary(), bodyLineFont, AlignEnum.LEFT);
                printer.appendPrnStr(context.getString(R.string.ap_end_fiscal_receipt), fontInfo, AlignEnum.CENTER);
                printer.appendPrnStr("\n", bodyLineFont, AlignEnum.LEFT);
                printer.appendPrnStr(reportBuilder.buildHeader(), bodyLineFont, AlignEnum.CENTER);
                printer.appendPrnStr(context.getString(R.string.ap_tax_number), bodyLineFont, AlignEnum.CENTER);
                printer.appendPrnStr(context.getString(R.string.ap_company_table), bodyLineFont, AlignEnum.CENTER);
                printer.appendPrnStr("\n", bodyLineFont, AlignEnum.LEFT);
                Bitmap logoBitmap = base64ToBitmap(PrintConstants.contactlessSymbol);
                printer.appendPrnStr("\n", bodyLineFont, AlignEnum.LEFT);
                printer.appendImage(logoBitmap, AlignEnum.CENTER);
                printer.appendPrnStr("\n", bodyLineFont, AlignEnum.LEFT);
                printer.appendPrnStr(context.getString(R.string.ap_delivery_book), bodyLineFont, AlignEnum.CENTER);
                printer.appendPrnStr(context.getString(R.string.ap_example_text), bodyLineFont, AlignEnum.CENTER);
                printer.appendPrnStr(context.getString(R.string.ap_please_stamp_and_return), bodyLineFont, AlignEnum.CENTER);
            }

            printer.startPrint(true, new OnPrintListener(){
                @Override
                public void onPrintResult(int result) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A result of 0 counts as success. Any other code shows the failure
                            // toast.
                            if(result != 0){
                                Toast.makeText(context, context.getString(R.string.text_dorvovan_print_failed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            // These errors occur when the terminal SDK is not available on the device, and they
            // are reported as missing printer configuration.
            throw new PrinterException(R.string.text_missing_printer_conf, e);
        }
    }

    /**
     * Writes report text into HTML file in printer save directory
     *
     * @param reportBuilder Data to write to file
     */
    private void saveReportHtml(ReportBuilder reportBuilder) {
        // Saving is optional and silent: it is skipped when disabled, when the title or text is
        // empty, or when no save path is set. Errors are only logged, so printing goes on
        // regardless.
        if (!AppSettings.isPrinterSaveYn()) {
            return;
        }

        if (Format.isEmpty(reportBuilder.title) || Format.isEmpty(reportBuilder.getText())) {
            return;
        }
        try {
            Log.debug("PrintController", "Saving report " + reportBuilder.title);
            File file = reportFile(reportBuilder.title);
            if (file != null) {
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    // The text is HTML-escaped and wrapped in pre so line breaks and column
                    // spacing survive, and it is written as UTF-8 to match the declared charset.
                    fos.write(("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"/></head><body><pre>"
                            + TextUtils.htmlEncode(reportBuilder.getText()) + "</pre></body></html>").getBytes("UTF-8"));
                } finally {
                    // Closing happens in finally, so the stream is released even when the write
                    // throws.
                    fos.close();
                }
            }
        } catch (Exception e) {
            Log.warnWithThrowable("Printer", "Error saving report", e);
        }
    }

    /**
     * Does nothing when no printer is cached. Otherwise it overwrites the flag that printContent
     * and openDrawer set after a successful send.
     */
    public void setPrinted(boolean printed) {
        PrinterDecorator container = PrinterContainerService.getPrinter();
        if (container != null) {
            container.connectionWasEstablished = printed;
        }
    }

    /**
     * True only while a printer is cached and its last send succeeded or the flag was set
     * explicitly. disconnect clears it.
     */
    public boolean isPrinted() {
        PrinterDecorator container = PrinterContainerService.getPrinter();
        return container != null && container.connectionWasEstablished;
    }

    /**
     * Clears commands left buffered in the cached driver, for example from a failed job, so they
     * are not sent with the next one. It never builds a printer.
     */
    public void flushPrinter() {
        PrinterDecorator container = PrinterContainerService.getPrinter();
        if (container != null) {
            container.printer.clearPrintBuffer();
        }
    }

    /**
     * Closes the connection and clears the flag but keeps the wrapper cached, so the next
     * getController reuses the same driver.
     */
    public void disconnect() {
        Config.setDebug(false);
        PrinterDecorator container = PrinterContainerService.getPrinter();
        if (container != null) {
            container.printer.closeConnection();
            container.connectionWasEstablished = false;
        }
    }

    /**
     * Unlike disconnect, this also drops the cached wrapper, so the next print rebuilds the driver
     * from the current settings.
     */
    public void reset() {
        disconnect();
        PrinterContainerService.setPrinter(null);
    }

    public PrinterInterface getConnectionType() {
        PrinterDecorator container = PrinterContainerService.getPrinter();
        if (container != null) {
            return container.printerInterface;
        } else {
            return null;
        }
    }

    public PrinterType getPrinterType() {
        PrinterDecorator container = PrinterContainerService.getPrinter();
        if (container != null) {
            return container.printerType;
        } else {
            return null;
        }
    }

    /**
     * Checks whether the current selected connection properties are different to ones passed as parameters.
     *
     * @param printerInterface Selected printer interface
     * @param printerType      Selected printer type
     * @param address          Selected printer address
     * @param port             Selected printer port
     * @return True if the given values are not the same as the current active printer connection properties.
     */
    public boolean isConfigChanged(PrinterInterface printerInterface, PrinterType printerType, String address, Long port) {
        // Any difference counts as a change, and no cached printer also counts as a change. The
        // address comparison is null-safe, and the port checks treat null as its own value: a
        // cached 9100 against null gives true, and null against null gives no port change.
        PrinterDecorator container = PrinterContainerService.getPrinter();
        return container == null || container.printerInterface != printerInterface || container.printerType != printerType
                || !TextUtils.equals(container.address, address) || container.port == null && port != null
                || container.port != null && !container.port.equals(port);
    }

    public boolean hasPrinter() {
        return PrinterContainerService.getPrinter() != null;
    }

    public void openDrawer() throws PrinterException {
        // Builds the printer if none is cached, queues the drawer command and sends it at once. A
        // PrintException from the send is wrapped.
        PrinterDecorator container = getController();
        eu.ralsaren.posprinting.Printer printer = container.printer;
        printer.openDrawer();
        try {
            printer.print();
            container.connectionWasEstablished = true;
        } catch (PrintException e) {
            throw new PrinterException("Error opening drawer", e);
        }
    }

    public void connect() throws PrinterException {
        Config.setDebug(false);
        // The old connection is closed first. If building fails, the cache is emptied so the old
        // closed wrapper is not reused and the next getController tries buildPrinter again.
        disconnect();
        try {
            PrinterContainerService.setPrinter(buildPrinter());
        } catch (PrinterException e) {
            PrinterContainerService.setPrinter(null);
            throw e;
        }
    }

    public void connectBluetooth(BluetoothDriver sunmiHelper) throws PrinterException {
        // Same replace-or-clear sequence as connect, but built from the given Bluetooth driver.
        Config.setDebug(false);
        disconnect();
        try {
            PrinterContainerService.setPrinter(buildBluetoothPrinter(sunmiHelper));
        } catch (PrinterException e) {
            PrinterContainerService.setPrinter(null);
            throw e;
        }
    }

    /**
     * Prints a report
     *
     * @param reportBuilder Object containing data for the report
     * @param openCashbox   Export mode, DrawerOpenOption.OPEN opens the drawer after printing
     * @throws PrinterException If error printing report
     */
    public void printReport(ReportBuilder reportBuilder, DrawerOpenOption openCashbox) throws PrinterException {
        // A null reportBuilder does nothing. The HTML copy is saved before printing, so it exists
        // even when printing fails.
        if (reportBuilder != null) {
            saveReportHtml(reportBuilder);

            PrinterType printerType = AppSettings.getPrinterType();

            try {
                // The buffer is cleared on both paths, even though the DORVOVAN path does not use
                // the cached driver. On that path openCashbox is ignored and no drawer is opened.
                flushPrinter();
                // The DORVOVAN path is chosen from current settings, not from the cached container.
                if (printerType == PrinterType.DORVOVAN) {
                    printDorvovanReport(context, reportBuilder);
                } else {
                    printContent(reportBuilder.getText(), openCashbox, reportBuilder.getCode(), reportBuilder.getLineWidth());
                }
            } catch (PrintException e) {
                throw new PrinterException("Error printing report: " + e.getLocalizedMessage(), e);
            }
        }
    }

    public void printPreview(String text, DrawerOpenOption openCashbox, String printQr) throws PrinterException {
        // Without a ReportBuilder there is no configured line width, so the longest line of the
        // preview text is used in its place.
        int lineLen = maxLineLength(text);
        try {
            flushPrinter();
            printContent(text, openCashbox, printQr, lineLen);
        } catch (PrintException e) {
            throw new PrinterException("Error printing report from preview: " + e.getLocalizedMessage(), e);
        }
    }
}
