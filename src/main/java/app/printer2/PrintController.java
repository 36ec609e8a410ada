/*
 * Drives receipt printing: it builds a printer driver from the saved connection type, printer type
 * and address, and keeps it in PrinterContainerService as a PrinterHolder so later calls reuse it.
 * It then sends reports, preview text or drawer-open requests through that holder. Public print
 * calls go through ensurePrinter, which creates the holder only when none is stored. printText
 * then writes logo, text, footer and finishing steps, and marks the holder printed once the status
 * check passes. reconnect and connectBluetooth close the old connection and replace the stored
 * holder, clearing it on failure. closePrinter keeps the holder while release also drops it, and
 * isConfigChanged compares new settings with the stored holder.
 */
package app.printer2;

import eu.ralsaren.pantheonra.enums.PrinterType;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Patterns;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.print.DrawerOpenOption;
import eu.ralsaren.pantheonra.print.PrinterContainerService;

import app.entity.Picture;

import app.enums.Country;
import eu.ralsaren.pantheonra.enums.PrinterInterface;

import app.printer7.DebugConfig;
import app.printer7.DriverKind;
import app.printer7.Printer;
import app.printer7.PrinterException;
import app.printer7.PrinterFactory;

import app.printer8.BluetoothConnection;

import app.report.ReportBuilder;

import app.settings.AppSettings;

import app.util.FormatUtil;
import app.util.PosTerminalHelper;

import error.AppException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;

//na doklade se tiskne veci, co jsou definovane v konfigu
public class PrintController {

    /**
     * Application context, taken once at construction and passed to PrinterFactory for each driver
     * that createPrinter builds.
     */
    private Context context;

    public PrintController() {
        this.context = PantheonRAApplication.getContext();
    }

    /**
     * Prints no text: it reuses or creates the shared printer, calls openConnection and then
     * checkStatus. Only a successful status check marks the holder as printed, and a
     * PrinterException from the check is rethrown as PrintException. printText also ends here for
     * NO_TEXT_ONLY_DRAWER.
     */
    public void openDrawer() throws PrintException {
        //otevre connection, vytvori printer a odesle ten io do neho (nebude tisknout, ale jen otvirat zasuvku)
        PrinterHolder holder = ensurePrinter();
        Printer printer = holder.printer;
        printer.openConnection();

        try {
            printer.checkStatus();
            holder.printed = true;
        } catch (PrinterException e) {
            throw new PrintException("Error opening drawer", e);
        }
    }

    /**
     * Closes the stored printer's connection first, then builds a new holder from the current
     * settings. If building fails, the stored holder is set to null before rethrowing, so
     * isPrinterReady returns false and the next ensurePrinter builds again instead of reusing the
     * closed one.
     */
    public void reconnect() throws PrintException {
        DebugConfig.setDebugEnabled(false);
        closePrinter();

        try {
            //kdyz se spoji, tak vytvori a pripravi printer
            PrinterContainerService.setPrinter(createPrinter());
        } catch (PrintException e) {
            PrinterContainerService.setPrinter(null);
            throw e;
        }
    }

    /**
     * Same replace-or-clear sequence as reconnect, but the driver is bound to the given
     * BluetoothConnection instead of one made from the settings address.
     */
    public void connectBluetooth(BluetoothConnection connection) throws PrintException {
        DebugConfig.setDebugEnabled(false);
        closePrinter();

        try {
            //kdyz se spoji pres bluetooth, tak vytvori a pripravi printer
            PrinterContainerService.setPrinter(createBluetoothPrinter(connection));
        } catch (PrintException e) {
            PrinterContainerService.setPrinter(null);
            throw e;
        }
    }

    /**
     * Preview text carries no width, so the longest line gives the width passed on with the
     * footer; for example "Total\n12.50 EUR" gives 9.
     */
    public void printPreview(String text, DrawerOpenOption drawerOpenOption, String footer) throws PrintException {
        //maxLineLength vrati delku nejdelsiho radku textu
        int maxLineLength = maxLineLength(text);

        try {
            // Pending output of an already stored printer is flushed before the new document is
            // written; with no stored printer this does nothing.
            flushPrinter();
            //vytvori printer a odesle text do nej, aby se vytisknul
            printText(text, drawerOpenOption, footer, maxLineLength);
        } catch (PrinterException e) {
            throw new PrintException("Error printing report from preview: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * A null report is ignored without error. The HTML copy is saved before printing, so it is
     * written even when printing then fails. The report's own width, not the longest line, goes
     * with the footer.
     */
    public void printReport(ReportBuilder report, DrawerOpenOption drawerOpenOption) throws PrintException {
        if (report == null) return;

        saveReportHtml(report);

        try {
            flushPrinter();
            //vytvori printer a odesle text do nej, aby se vytisknul
            printText(report.getText(), drawerOpenOption, report.getFooter(), report.getWidth());
        } catch (PrinterException e) {
            throw new PrintException("Error printing report: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Writes one document in a fixed order: optional logo, the text, the footer, the feed and
     * cutter settings, the drawer, then a status check. The NO_TEXT_ONLY_DRAWER option skips all
     * of this and only runs openDrawer.
     */
    private void printText(String text, DrawerOpenOption drawerOpenOption, String footer, int maxLineLength) throws PrintException, PrinterException {
        if (drawerOpenOption == DrawerOpenOption.NO_TEXT_ONLY_DRAWER) {
            openDrawer();
        } else {
            PrinterHolder holder = ensurePrinter();
            Printer printer = holder.printer;

            //nastavuje logo do stitku (jen logo, zadny text)
            String logoUid = AppSettings.getPrinterBillLogoPictureUid();
            // A uid with no picture, or a picture whose bitmap loads as null, skips the logo
            // without an error.
            if (logoUid != null && new Picture().findByUid(logoUid) != null) {
                Bitmap logo = new Picture().findByUid(logoUid).loadBitmap();
                if (logo != null) {
                    printer.printBitmap(logo, AppSettings.isPrinterBillLogoCentered());
                }
            }

            printer.printText(text);//tiskne vlastni text

            if (!TextUtils.isEmpty(footer)) {
                //v Cerne Hore se na OCPP_M05 tiskne footer jako QR kod
                if (AppSettings.getCountry() == Country.MONTENEGRO && holder.printerType == PrinterType.OCPP_M05) {
                    // The footer string itself is encoded into the bitmap, which is printed
                    // centered.
                    printer.printBitmap(createQrBitmap(footer), true);
                } else {
                    // All other countries and printer types pass the footer text and the caller's
                    // width to connect.
                    printer.connect(footer, maxLineLength);
                }
            }

            // A feed value of zero or below leaves the printer untouched.
            if (AppSettings.getPrinterFeed() > 0) {
                printer.setPrintDensity(AppSettings.getPrinterFeed());
            }

            if (AppSettings.isPrinterCutter()) {
                //pro odtrzeni stitku
                printer.reset();
            }

            // Only OPEN runs openConnection after the content; NO_TEXT_ONLY_DRAWER never reaches
            // this branch.
            if (drawerOpenOption == DrawerOpenOption.OPEN) {
                printer.openConnection();
            }

            // printed is set only after checkStatus returns. If it throws, the holder keeps its
            // previous flag and the PrinterException reaches the public caller, which wraps it.
            printer.checkStatus();
            holder.printed = true;
        }
    }

    /**
     * Builds the shared holder from settings only when none is stored, so later settings changes
     * are not picked up until release, reconnect or connectBluetooth replaces it. Errors from
     * createPrinter propagate and leave the store empty.
     */
    private PrinterHolder ensurePrinter() throws PrintException {
        //vytvori printer a necha ho na modulu, pro potencionalni dalsi tisknuti dokladu
        DebugConfig.setDebugEnabled(false);
        if (PrinterContainerService.getPrinter() == null) {
            //spoji a vytvori tiskarnu
            PrinterContainerService.setPrinter(createPrinter());
        }

        return PrinterContainerService.getPrinter();
    }

    /**
     * Returns null when no printer is stored, rather than falling back to the configured setting.
     */
    public PrinterInterface getConnectionType() {
        PrinterHolder holder = PrinterContainerService.getPrinter();
        return holder != null ? holder.connectionType : null;
    }

    /**
     * Null when no printer is stored, like getConnectionType.
     */
    public PrinterType getPrinterType() {
        PrinterHolder holder = PrinterContainerService.getPrinter();
        return holder != null ? holder.printerType : null;
    }

    /**
     * Reports a change when nothing is stored, or when interface, type, address or port differ.
     * Addresses compare null-safely, so two nulls count as equal. For ports, stored 9100 against
     * null, null against 9100, or 9100 against 9101 all give true, and two nulls give false.
     */
    public boolean isConfigChanged(PrinterInterface connectionType, PrinterType printerType, String address, Long port) {
        PrinterHolder holder = PrinterContainerService.getPrinter();
        //holder je ten modul PrinterHolder, cela konfigurace tiskarny se tu uklada
        if (holder == null || holder.connectionType != connectionType || holder.printerType != printerType ||
                !TextUtils.equals(holder.address, address)) {
            return true;
        }

        return (holder.port == null && port != null) || (holder.port != null && !holder.port.equals(port));
    }

    //podle typovani (interface) konfigurace konkretni tiskarny se vytvori konkretni printer
    private PrinterHolder createPrinter() throws PrintException {
        // Interface and type both come from settings and must both be set before the address is
        // even looked at.
        PrinterInterface connectionType = AppSettings.getPrinterInterfaceType();
        PrinterType printerType = AppSettings.getPrinterType();
        //ak nie je definovane typovanie vypis chybu
        if (connectionType == null || printerType == null) {
            Log.debug(TAG, "Printer interface or printer type null");
            throw new PrintException(R.string.enum_error_printer_not_configured);
        }

        // The address is validated before any driver is built, so a bad or missing address fails
        // here with the same not-configured message.
        PrinterAddress address = resolveAddress(connectionType, printerType);

        PrinterFactory printerFactory = new PrinterFactory();

        Printer printer = null;
        // Each supported interface and type pair maps to one DriverKind, all built with the
        // resolved combined address; for Ethernet that is "ip:port". Pairs not listed, such as USB
        // with PLAIN or HP, leave printer null.
        if (connectionType == PrinterInterface.BT && printerType == PrinterType.POS) {
            printer = printerFactory.createPrinter(DriverKind.POS_BT, context, address.address);
        } else if (connectionType == PrinterInterface.BT && printerType == PrinterType.OCPP_M05) {
            printer = printerFactory.createPrinter(DriverKind.OCPP_M05_BT, context, address.address);
        } else if (connectionType == PrinterInterface.BT && printerType == PrinterType.RONGTA) {
            printer = printerFactory.createPrinter(DriverKind.RONGTA_BT, context, address.address);
        } else if (connectionType == PrinterInterface.BT && printerType == PrinterType.RONGTA_RPP02) {
            printer = printerFactory.createPrinter(DriverKind.RONGTA_BT_NEW, context, address.address);
        } else if (connectionType == PrinterInterface.USB && printerType == PrinterType.POS) {
            printer = printerFactory.createPrinter(DriverKind.POS_USB, context, address.address);
        } else if (connectionType == PrinterInterface.USB && printerType == PrinterType.OCPP_M05) {
            printer = printerFactory.createPrinter(DriverKind.OCPP_M05_USB, context, address.address);
        } else if (connectionType == PrinterInterface.USB && printerType == PrinterType.RONGTA) {
            printer = printerFactory.createPrinter(DriverKind.RONGTA_USB, context, address.address);
        } else if (connectionType == PrinterInterface.USB && printerType == PrinterType.RONGTA_RPP02) {
            printer = printerFactory.createPrinter(DriverKind.RONGTA_USB_NEW, context, address.address);
        } else if (connectionType == PrinterInterface.ETHERNET && printerType == PrinterType.POS) {
            printer = printerFactory.createPrinter(DriverKind.POS_ETH, context, address.address);
        } else if (connectionType == PrinterInterface.ETHERNET && printerType == PrinterType.PLAIN) {
            printer = printerFactory.createPrinter(DriverKind.PLAIN_ETH, context, address.address);
        } else if (connectionType == PrinterInterface.ETHERNET && printerType == PrinterType.HP) {
            printer = printerFactory.createPrinter(DriverKind.HP_ETH, context, address.address);
        } else if (connectionType == PrinterInterface.BT && printerType == PrinterType.PLAIN) {
            printer = printerFactory.createPrinter(DriverKind.PLAIN_BT, context, address.address);
        } else if (connectionType == PrinterInterface.BT && printerType == PrinterType.HP) {
            printer = printerFactory.createPrinter(DriverKind.HP_BT, context, address.address);
        } else if (connectionType == PrinterInterface.ETHERNET && printerType == PrinterType.ASSECO_ICT220) {
            // tiskarna z platebniho terminalu Asseco
            try {
                // The Asseco printer is not given the resolved address; it gets a connection from
                // PosTerminalHelper, and an AppException from that is rewrapped.
                printer = new AssecoPrinter(PosTerminalHelper.createConnectionWithTimeout());
            } catch (AppException e) {
                throw new PrintException("Error initializing Asseco printer", e);
            }
        } else if (connectionType == PrinterInterface.PDF && printerType == PrinterType.PDF_STANDARD) {
            // tisk do PDF
            printer = new PdfPrinter();
        } else if (connectionType == PrinterInterface.BT && printerType == PrinterType.SUNMI) {
            printer = printerFactory.createPrinter(DriverKind.SUNMI_BT, context, address.address);
        }

        // Reached for any unsupported combination, which is reported the same way as missing
        // settings.
        if (printer == null) {
            throw new PrintException(R.string.enum_error_printer_not_configured);
        }

        // The holder records exactly what was used to build it, which isConfigChanged later
        // compares against new settings.
        return new PrinterHolder(printer, connectionType, printerType, address.address, address.port);
    }

    private PrinterAddress resolveAddress(PrinterInterface connectionType, PrinterType printerType) throws PrintException {
        String address;
        String ipAddress = null;
        Long port = null;
        if (connectionType == PrinterInterface.ETHERNET) {
            if (printerType == PrinterType.ASSECO_ICT220) {
                ipAddress = AppSettings.getPosTerminalIp();
                port = FormatUtil.parseLongOrNull(AppSettings.getPosTerminalPort());
            } else {
                ipAddress = AppSettings.getPrinterAddress();
                port = AppSettings.getPrinterPort();
            }
            // With an IP but no port the string becomes "ip:null", which is not empty, so only the
            // isEthernetAddress check below rejects it.
            address = ipAddress != null ? ipAddress + ":" + port : null;
        } else {
            address = connectionType == PrinterInterface.USB ? AppSettings.getPrinterUsbAddress() : AppSettings.getPrinterAddress();
        }

        // Only BT, USB and Ethernet are checked; PDF goes through with whatever address is stored.
        // Every failure throws the same not-configured message and differs only in the debug log.
        if (connectionType == PrinterInterface.ETHERNET && TextUtils.isEmpty(address)) {
            Log.debug(TAG, "Printer address for ethernet printer null");
            throw new PrintException(R.string.enum_error_printer_not_configured);
        } else if (connectionType == PrinterInterface.BT && TextUtils.isEmpty(address)) {
            Log.debug(TAG, "Print called, but config returns null");
            throw new PrintException(R.string.enum_error_printer_not_configured);
        } else if (connectionType == PrinterInterface.BT && !isBluetoothAddress(address)) {
            Log.debug(TAG, "Print called, BT address not valid");
            throw new PrintException(R.string.enum_error_printer_not_configured);
        } else if (connectionType == PrinterInterface.ETHERNET && !isEthernetAddress(ipAddress, port)) {
            Log.debug(TAG, "Print called, ETHERNET address not valid");
            throw new PrintException(R.string.enum_error_printer_not_configured);
        } else if (connectionType == PrinterInterface.USB && TextUtils.isEmpty(address)) {
            Log.debug(TAG, "Print called, USB address not valid");
            throw new PrintException(R.string.enum_error_printer_not_configured);
        }

        return new PrinterAddress(address, ipAddress, port);
    }

    //takhle se vytvori tiskarna pres bluetooth, aby mohlo probihat tisknuti dokladu
    private PrinterHolder createBluetoothPrinter(BluetoothConnection bluetoothConnection) throws PrintException {
        // Repeats the Bluetooth checks of createPrinter and resolveAddress, but requires the
        // interface setting to be BT, and the driver uses the caller's connection.
        PrinterInterface connectionType = AppSettings.getPrinterInterfaceType();
        PrinterType printerType = AppSettings.getPrinterType();
        if (connectionType != PrinterInterface.BT || printerType == null) {
            Log.debug(TAG, "Print called, but config returns null");
            throw new PrintException(R.string.enum_error_printer_not_configured);
        }

        String address = AppSettings.getPrinterAddress();

        if (TextUtils.isEmpty(address)) { // kdyz addresa prazdna, tak...
            Log.debug(TAG, "Print called, but config returns null");
            throw new PrintException(R.string.enum_error_printer_not_configured);
        }

        if (!isBluetoothAddress(address)) { // kdyz addresa neni validní, tak...
            Log.debug(TAG, "Print called, BT address not valid");
            throw new PrintException(R.string.enum_error_printer_not_configured);
        }

        // A null connection gets the same not-configured error as bad settings.
        if (bluetoothConnection == null) {
            Log.debug(TAG, "Bluetooth printer creation without BT driver");
            throw new PrintException(R.string.enum_error_printer_not_configured);
        }

        PrinterFactory printerFactory = new PrinterFactory();

        Printer printer = null;
        // Only five types have a driver for a given connection; PLAIN and HP, which createPrinter
        // builds for BT, end at the null check below.
        if (printerType == PrinterType.POS) {
            printer = printerFactory.createPrinterForConnection(DriverKind.POS_BT, bluetoothConnection);
        } else if (printerType == PrinterType.OCPP_M05) {
            printer = printerFactory.createPrinterForConnection(DriverKind.OCPP_M05_BT, bluetoothConnection);
        } else if (printerType == PrinterType.RONGTA) {
            printer = printerFactory.createPrinterForConnection(DriverKind.RONGTA_BT, bluetoothConnection);
        } else if (printerType == PrinterType.RONGTA_RPP02) {
            printer = printerFactory.createPrinterForConnection(DriverKind.RONGTA_BT_NEW, bluetoothConnection);
        } else if (printerType == PrinterType.SUNMI) {
            printer = printerFactory.createPrinterForConnection(DriverKind.SUNMI_BT, bluetoothConnection);
        }

        if (printer == null) {
            throw new PrintException(R.string.enum_error_printer_not_configured);
        }

        // Bluetooth has no port, so null is stored, the same as createPrinter stores for BT, and
        // isConfigChanged compares it the same way as for other connections.
        return new PrinterHolder(printer, connectionType, printerType, address, null);
    }

    /**
     * checkBluetoothAddress accepts only upper-case hex, so the address is upper-cased first, with
     * Locale.US to avoid locale-specific case rules. This way "00:11:22:aa:bb:cc" passes.
     */
    private boolean isBluetoothAddress(String address) {
        return address != null && BluetoothAdapter.checkBluetoothAddress(address.toUpperCase(Locale.US));
    }

    /**
     * Needs both parts: a port above zero and an IP that fully matches the platform's IP address
     * pattern.
     */
    private boolean isEthernetAddress(String ip, Long port) {
        return ip != null && port != null && port > 0 && Patterns.IP_ADDRESS.matcher(ip).matches();
    }

    /**
     * Asks the writer for a 256 by 256 result for the text and copies it pixel by pixel, black
     * where c(x, y) is true and white elsewhere. Width and height come from e() and d() on the
     * result. An exception from the writer is logged and rethrown as PrintException.
     */
    private Bitmap createQrBitmap(String text) throws PrintException {
        b3.a_2 writer = new b3.a_2();
        z2.b_2 qrMatrix = null;
        try {
            qrMatrix = writer.a(text, y2.a_2.QR_CODE, 256, 256);
        } catch (y2.c_2 e) {
            e.printStackTrace();
            throw new PrintException("Error creating QR code", e);
        }
        int width = qrMatrix.e();
        int height = qrMatrix.d();
        // RGB_565 has no alpha channel, and only black and white are written.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, qrMatrix.c(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);

        return bitmap;
    }

    /**
     * Does nothing when no printer is stored; it never creates one.
     */
    public void flushPrinter() {
        PrinterHolder holder = PrinterContainerService.getPrinter();
        if (holder != null) {
            holder.printer.flush();
        }
    }

    //odpoji a zrusi propojeni
    public void closePrinter() {
        // Closes the connection but leaves the holder stored, so ensurePrinter will hand back the
        // same driver object later; printed is reset to false.
        DebugConfig.setDebugEnabled(false);
        PrinterHolder holder = PrinterContainerService.getPrinter();
        if (holder != null) {
            holder.printer.closeConnection();
            holder.printed = false;
        }
    }

    /**
     * Unlike closePrinter, this also removes the holder, so the next print builds a new driver
     * from current settings.
     */
    public void release() {
        //vypne driver a zrusi tiskarnu
        closePrinter();
        PrinterContainerService.setPrinter(null);
    }

    //tady nastavujem, co vlastne uz tiskarna tiskla a co ne
    public void setPrinted(boolean printed) {
        // Ignored when no printer is stored, so the flag cannot be set before a printer exists.
        PrinterHolder holder = PrinterContainerService.getPrinter();
        if (holder != null) {
            holder.printed = printed;
        }
    }

    /**
     * False both when nothing was printed and when no printer is stored.
     */
    public boolean isPrinted() {
        PrinterHolder holder = PrinterContainerService.getPrinter();
        return holder != null && holder.printed;
    }

    /**
     * Only checks that a holder is stored, not whether its connection is open or its status is
     * good.
     */
    public boolean isPrinterReady() {
        return PrinterContainerService.getPrinter() != null;
    }

    /**
     * Counts characters per line split on "\n", so "ab\ncdef" gives 4 and empty text gives 0. A
     * trailing "\r" counts toward the length.
     */
    private int maxLineLength(String text) {
        int maxLength = 0;
        for (String line: TextUtils.split(text, "\n")) {
            if (line.length() > maxLength) {
                maxLength = line.length();
            }
        }

        return maxLength;
    }

    /**
     * Returns null when no save path is set. Otherwise it creates missing directories and names
     * the file after the title plus ".html", so reports with the same title replace each other.
     */
    private static File reportFile(String title) {
        if (AppSettings.getPrinterSavePath() == null) {
            return null;
        }

        File path = new File(AppSettings.getPrinterSavePath());
        path.mkdirs();
        return new File(path, title + ".html");
    }

    /**
     * Writes the report text HTML-escaped inside a pre block, as UTF-8, so its spacing is kept.
     * Runs only when saving is enabled and title and text are non-blank. Any exception, including
     * a failed file open, is only logged, so printing still goes ahead.
     */
    private void saveReportHtml(ReportBuilder report) {
        if (AppSettings.isPrinterSaveYn() && !FormatUtil.isBlank(report.title) && !FormatUtil.isBlank(report.getText())) {
            try {
                Log.debug(TAG, "Saving report " + report.title);
                File file = reportFile(report.title);
                if (file != null) {
                    OutputStream output = new FileOutputStream(file);
                    try {
                        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"/></head><body><pre>" +
                                TextUtils.htmlEncode(report.getText()) + "</pre></body></html>";

                        output.write(html.getBytes("UTF-8"));
                    } finally {
                        // Closes the stream even when the write throws.
                        output.close();
                    }
                }
            } catch (Exception e) {
                Log.warnWithThrowable("Printer", "Error saving report", e);
            }
        }
    }

    /**
     * Result of resolveAddress: the combined address given to drivers and the port kept for
     * isConfigChanged.
     */
    private static class PrinterAddress {
        String address;
        Long port;

        public PrinterAddress(String address, String ipAddress, Long port) {
            this.address = address;
            this.port = port;
        }
    }

    /**
     * Tag used by the debug log calls in this class.
     */
    private static final String TAG = "PrintController";
}
