/*
 * Renders multi-line text into an A4 PDF file under the configured printer save path, optionally
 * with a logo, a header and footer repeated on every page, and a QR code near the end of the text.
 * The one-argument constructor opens the file and PDF at once, while the two-argument constructor
 * leaves that to printText. Callers set the header, footer, bar code and logo first, because
 * printText and getNewPage read those fields while drawing. printText then draws, closes the PDF
 * and sets printedSuccesfuly. openPdf and sendAsEmail hand the file to PdfUtil only when that flag
 * is set.
 */
package eu.ralsaren.pantheonra.print;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pdfjet.A4;
import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.PlainText;
import com.pdfjet.QRCode;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import app.model.Picture;
import app.enums.Country;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.PdfUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Allows creating PDF files from given text
 */
public class PdfWriter {
    private static final String LOG = "PdfWriter";
    /**
     * Longer texts are cut into chunks of this many lines, one chunk per page; for example, 120
     * lines give pages of 55, 55 and 10 lines.
     */
    private static final int maxLinesPerPage = 55;

    /**
     * Set only after mPdf.close() returns without an exception, and checked by openPdf and
     * sendAsEmail.
     */
    private boolean printedSuccesfuly = false;
    /**
     * Null means printText must open the file and create the PDF itself before drawing.
     */
    private PDF mPdf = null;
    /**
     * Kept so that the failure path in printText can close the file when drawing throws.
     */
    private BufferedOutputStream mOutputStream = null;
    private File mFile;
    private String mText;
    /**
     * Name with the ".pdf" suffix passed to PdfUtil; only the two-argument constructor sets it.
     */
    private String mFileName;
    private String mHeader = null;
    private String mFooter = null;
    /**
     * Text encoded into the QR code; null means no code is drawn.
     */
    private String barCode = null;
    /**
     * Picture uid copied from settings by setLogo; null means no logo.
     */
    private String logo = null;

    /**
     * getReportFile returns null when no save path is configured, so that case becomes an error
     * here, before any stream is opened.
     */
    public PdfWriter(String filename) throws PantheonError {
        mFile = PdfWriter.getReportFile(filename);
        if (mFile == null) {
            throw new PantheonError(R.string.error_pdf_creating_file);
        }
        try {
            BufferedOutputStream fos = new BufferedOutputStream(
                    new FileOutputStream(mFile));
            mOutputStream = fos;
            mPdf = new PDF(fos);
        } catch (FileNotFoundException e) {
            Log.errorWithThrowable(LOG, "error creating file", e);
            throw new PantheonError(R.string.error_pdf_creating_file, e);
        } catch (Exception e) {
            Log.errorWithThrowable(LOG, "error creating PDF object", e);
            throw new PantheonError(R.string.error_pdf_writing, e);
        }
    }

    /**
     * Instantiates new PDF writter class
     *
     * @param filename
     *            File to be printed
     * @param text
     *            Text to be printed
     */
    public PdfWriter(String filename, String text) {
        mFile = PdfWriter.getReportFile(filename);
        mText = text;
        mFileName = filename + ".pdf";
    }

    /**
     * Replaces the stored text, so one writer can be given its text after construction.
     */
    public Uri printText(String text) throws PantheonError {
        mText = text;
        return printText();
    }

    /**
     * Writes the text to the PDF file
     *
     * @return PDF file URI
     */
    public Uri printText() throws PantheonError {
        // Empty or null text returns null without drawing, closing the PDF or setting
        // printedSuccesfuly.
        if (TextUtils.isEmpty(mText))
            return null;
        // Reached only after the two-argument constructor; it repeats the opening steps and error
        // mapping of the other constructor.
        if (mPdf == null) {
            try {
                BufferedOutputStream fos = new BufferedOutputStream(
                        new FileOutputStream(mFile));
                mOutputStream = fos;
                mPdf = new PDF(fos);
            } catch (FileNotFoundException e) {
                Log.errorWithThrowable(LOG, "error creating file", e);
                throw new PantheonError(R.string.error_pdf_creating_file, e);
            } catch (Exception e) {
                Log.errorWithThrowable(LOG, "error creating PDF object", e);
                throw new PantheonError(R.string.error_pdf_writing, e);
            }
        }
        try {
            //Set the font
            Font f;
            // This printer setting selects an embedded TrueType font from assets (Droid Sans Mono in
            // PDFjet's .ttf.stream form, the only font file form PDFjet 5.75 reads). Every other
            // case uses the built-in Courier core font.
            if (AppSettings.isPrinterHrSlova()) {
                Context context = PantheonRAApplication.getContext();
                AssetManager assetManager = context.getAssets();
                InputStream in = assetManager.open("fonts/DroidSansMono.ttf.stream");
                // The finally block closes the asset stream even when the Font constructor fails
                // to parse it.
                try {
                    f = new Font(mPdf, in, Font.STREAM);
                } finally {
                    in.close();
                }
            } else {
                f = new Font(mPdf, CoreFont.COURIER);
            }
            f.setSize(10.0F);
            // The first page already carries the header and footer from getNewPage.
            Page page = getNewPage(mPdf, f);
            // Top of the text block, moved down to 100 when a logo is drawn.
            float yCoordinate = 50.0F;

            // The logo is drawn only when the stored uid resolves to a Picture.
            if (logo != null && new Picture().get(logo) != null) {
                Picture picture = new Picture().get(logo);
                Bitmap bitmap = picture.loadBitmap();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                InputStream in = new ByteArrayInputStream(stream.toByteArray());
                // image type 1: PNG
                Image img = new Image(mPdf, in, 1);
                // The scale factor makes the logo 50 units tall; for example, a bitmap 200 px high
                // gives 0.25.
                float heightToWidthRatio = (float)50/(float)bitmap.getHeight(); //scaling the logo to the smaller size
                img.setLocation(50.0F, 50.0F);
                img.scaleBy(heightToWidthRatio);
                img.drawOn(page);
                yCoordinate = 100.0F; // y coordinate of first line of text is changed to not overlay the logo
            }

            float[] endPosition = new float[]{};
            String[] textArray = TextUtils.split(mText, "\n");
            //paginate
            if (textArray.length > maxLinesPerPage) {
                for (int i = 0; i < textArray.length; i += maxLinesPerPage) {
                    String[] pageTextArray = Arrays.copyOfRange(
                            textArray,
                            i,
                            i + maxLinesPerPage > textArray.length ? textArray.length
                                    : i + maxLinesPerPage);

                    PlainText plainText = new PlainText(f, pageTextArray);
                    plainText.setLocation(50.0f, yCoordinate);
                    // Overwritten on each pass, so after the loop it holds where the final chunk
                    // ended.
                    endPosition = plainText.drawOn(page);
                    if(i + maxLinesPerPage < textArray.length)
                        page = getNewPage(mPdf, f);
                }
            } else {
                PlainText plainText = new PlainText(f, textArray);
                plainText.setLocation(50.0f, yCoordinate);
                endPosition = plainText.drawOn(page);
            }

            Log.debug(LOG, "End writing position: "+Arrays.toString(endPosition));

            // Generate the QR Code
            if (barCode != null) {
                // For these two countries the code is rendered with ZXing into a bitmap and
                // embedded as a PNG image; every other country uses PDFjet's own QRCode element.
                if (AppSettings.getCountry() == Country.MONTENEGRO || AppSettings.getCountry() == Country.SERBIA) {
                    QRCodeWriter qrCodeWriter = new QRCodeWriter();

                    BitMatrix bitMatrix = qrCodeWriter.encode(
                                    barCode,
                                    BarcodeFormat.QR_CODE,
                                    512, 512);

                    int width = bitMatrix.getWidth();
                    int height = bitMatrix.getHeight();

                    Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                    for (int x = 0; x < width; x++) {
                        for (int y = 0; y < height; y++) {
                            // Every module of the 512×512 matrix becomes one black or white pixel.
                            bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                        }
                    }
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    InputStream in = new ByteArrayInputStream(stream.toByteArray());

                    Image img = new Image(mPdf, in, 1);
                    // Scales the image to 100 units high; for example, a 512 px bitmap gives about
                    // 0.195.
                    float heightToWidthRatio = (float)100/(float)bmp.getHeight();
                    float yCoord = 50;
                    // When drawOn reported two coordinates and the second is past 150, the code is
                    // placed 100 above it; for example, text ending at 400 puts the code at 300,
                    // and text ending at 120 keeps it at 50.
                    if (endPosition.length == 2 && endPosition[1] > 150.0F)
                        yCoord = endPosition[1] - 100.0F;
                    // Placed 150 units in from the right edge of the page.
                    img.setLocation(page.getWidth() - 150.0F, yCoord);
                    img.scaleBy(heightToWidthRatio);
                    img.drawOn(page);

                } else {
                QRCode qrCode = new QRCode(barCode, 0);

                float yCoord = 50;
                if (endPosition.length == 2 && endPosition[1] > 150.0F)
                    yCoord = endPosition[1] - 100.0F;
                Log.debug(LOG, "Writting qr code to: " + String.valueOf(page.getWidth() - 150.0F) + ", " + String.valueOf(yCoord));
                qrCode.setLocation(page.getWidth() - 150.0F, yCoord);
                qrCode.drawOn(page);
                }
            }
            // Closing writes out the document; printedSuccesfuly is set only after this returns.
            mPdf.close();
        } catch (Exception e) {
            Log.errorWithThrowable(LOG, "error creating PDF object", e);
            // Closes the underlying file so a failed render does not leave it open, then reports
            // the failure as a writing error.
            if (mOutputStream != null) {
                try {
                    mOutputStream.close();
                } catch (Exception ignored) {
                }
            }
            throw new PantheonError(R.string.error_pdf_writing, e);
        }
        printedSuccesfuly = true;
        return Uri.fromFile(mFile);
    }

    /**
     * Creates an A4 portrait page, draws the header at PlainText's default location and the footer
     * at y 820, and is called for the first page and for every added page.
     */
    private Page getNewPage(PDF pPdf, Font pFont) throws Exception{
        Page page = new Page(mPdf, A4.PORTRAIT);
        if(mHeader != null){
            PlainText header = new PlainText(pFont, new String[] { mHeader });
            header.drawOn(page);
        }

        if (mFooter != null){
            PlainText footer = new PlainText(pFont, new String[] { mFooter });
            footer.setLocation(0f, 820f);
            footer.drawOn(page);
        }
        return page;
    }

    /**
     * Returns a report file for given name
     *
     * @param filename
     *            file name
     * @return file
     */
    private static File getReportFile(String filename) {
        // Creates the save directory if needed; with no save path configured it returns null,
        // which callers must handle.
        if (AppSettings.getPrinterSavePath()!= null) {
            File dir = new File(AppSettings.getPrinterSavePath());
            dir.mkdirs();
            return new File(dir, filename + ".pdf");
        } else
            return null;
    }

    /**
     * Returns a writer object to manipulate with lower level
     */
    public PDF getPdfWriter() {
        return mPdf;
    }

    /**
     * Opens action to open current PDF file.
     *
     * @throws PantheonError
     *             can not open PDF file for reading
     */
    public void openPdf() throws PantheonError {
        // Does nothing when printText has not finished successfully.
        if (printedSuccesfuly) {
            PdfUtil.openPdf(mFile, mFileName);
        }
    }

    /**
     * Opens action to send PDF as email.
     *
     * @param email where to send file
     * @param subject of the email
     * @param text text of the email
     */
    public void sendAsEmail(String[] email, String subject, String text) {
        // Silently skipped when printText has not finished successfully.
        if (printedSuccesfuly) {
            PdfUtil.sendAsEmail(mFile, mFileName, email, subject, text);
        }
    }

    /**
     * Set header for the bill
     *
     * @param header header to be displayed
     */
    public void setHeader(String header){
        mHeader = header;
    }

    /**
     * Set footer for the bill
     *
     * @param footer footer to be displayed
     */
    public void setFooter(String footer){
        this.mFooter = footer;
    }

    /**
     * Set bar code for the bill
     *
     * @param barCode barCode to be displayed
     */
    public void setBarCode(String barCode){
        this.barCode = barCode;
    }
    /**
     * Set logo for the bill
     *
     */
    public void setLogo(){
        // Reads the uid from settings at call time, so a change to the setting made later is not
        // seen until this is called again.
        this.logo = AppSettings.getPrinterBillLogoPictureUid();
    }
}
