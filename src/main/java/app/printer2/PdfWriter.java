/*
 * Renders text into a PDF under the printer save path, with an optional logo, header, footer and
 * QR code, and then opens or e-mails the file. Callers set these extras, then call write. share
 * and sendToServer check written, so they act only after write has succeeded. The text is laid out
 * in slices of at most 55 lines, one per page, and the QR code is placed relative to where the
 * last slice ended.
 */
package app.printer2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import app.entity.Picture;
import app.enums.Country;
import app.settings.AppSettings;
import app.util.PdfUtil;
import qrcode.a0_2;
import qrcode.g0_2;
import qrcode.i0_2;
import qrcode.j0_2;
import qrcode.m_2;
import qrcode.t_2;
import error.AppException;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class PdfWriter {

  private File file;
  private boolean written = false;
  private g0_2 document = null;
  private String content;
  private String fileName;
  private String footer = null;
  private String header = null;
  private String qrCode = null;
  private String logoUrl = null;
  /**
   * Kept so that closeOutputStream can release the stream when building or writing fails.
   */
  private BufferedOutputStream outputStream = null;

  public PdfWriter(String name, String content) {
    this.file = createFile(name);
    this.content = content;
    this.fileName = name + ".pdf";
  }


  public void share() throws AppException {
    if (written) {
      PdfUtil.openPdf(file, fileName);
    }
  }

  /**
   * Writes content to the pdf file and returns its Uri.
   *
   * @return Uri of the written file, or null when there is no content
   * @throws AppException Exception
   */
  public Uri write() throws AppException {
    // Null or empty content returns null before any file is opened, leaving written false.
    if (TextUtils.isEmpty(content)) {
      return null;
    }

    if (document == null) {
      try {
        BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
        outputStream = stream;
        document = new g0_2(stream);
      } catch (FileNotFoundException e) {
        Log.errorWithThrowable("PdfWriter", "error creating file", e);
        throw new AppException(R.string.error_pdf_creating_file, e);
      } catch (Exception e) {
        Log.errorWithThrowable("PdfWriter", "error creating PDF object", e);
        closeOutputStream();
        throw new AppException(R.string.error_pdf_writing, e);
      }
    }

    try {
      t_2 font;
      // With this setting on, the bundled DroidSansMono.ttf asset is read and its stream closed
      // even if building the font fails; otherwise the COURIER constant is used.
      if (AppSettings.isPrinterHrSlova()) {
        InputStream inputStream = PantheonRAApplication.getContext().getAssets().open("fonts/DroidSansMono.ttf");
        try {
          font = new t_2(document, inputStream, -1, true);
        } finally {
          inputStream.close();
        }
      } else {
        font = new t_2(document, m_2.COURIER);
      }

      font.n(10);

      i0_2 page = newPage(document, font);

      // Text starts at y 50, moved to 100 once a logo picture has been found and placed.
      float y = 50;
      if (logoUrl != null) {
        Picture picture = new Picture();
        picture = picture.findByUid(logoUrl);
        // A logoUrl with no matching Picture is skipped. The scale maps the bitmap height to 50,
        // e.g. a 200-pixel-high logo gives 0.25.
        if (picture != null) {
          Bitmap loadedBitmap = new Picture().findByUid(logoUrl).loadBitmap();
          ByteArrayOutputStream stream = new ByteArrayOutputStream();
          loadedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
          byte[] bitmapdata = stream.toByteArray();
          ByteArrayInputStream is = new ByteArrayInputStream(bitmapdata);
          a0_2 image = new a0_2(document, is, 1);
          float scale = 50f / (float) loadedBitmap.getHeight();
          image.h(50, 50);
          image.f(scale);
          image.d(page);
          y = 100;
        }
      }

      float[] position = new float[]{};
      String[] lines = TextUtils.split(content, "\n");
      // Example: 120 lines give slices 0-55, 55-110 and 110-120, and a new page is opened after
      // every slice that leaves lines remaining.
      if (lines.length > 55) {
        for (int i = 0; i < lines.length; i += 55) {
          int max = i + 55 > lines.length ? lines.length : i + 55;
          String[] partialLines = Arrays.copyOfRange(lines, i, max);
          j0_2 contentTextBlock = new j0_2(font, partialLines);
          contentTextBlock.b(50, y);
          // position keeps only the value returned for the last slice, which the QR placement
          // reads.
          position = contentTextBlock.a(page);
          if (max < lines.length) {
            page = newPage(document, font);
          }
        }
      } else {
        j0_2 contentTextBlock = new j0_2(font, lines);
        contentTextBlock.b(50, y);
        position = contentTextBlock.a(page);
      }
      Log.debug("PdfWriter", "End writing position: " + Arrays.toString(position));
      if (qrCode != null) {
        // Montenegro and Serbia get a bitmap built from the matrix returned for the text with
        // QR_CODE and 512 by 512; a true cell becomes black and a false cell white. Other
        // countries use an e3.l0_2 built from the same text.
        if (AppSettings.getCountry() == Country.MONTENEGRO ||
            AppSettings.getCountry() == Country.SERBIA) {
          b3.a_2 barcodeWriter = new b3.a_2();
          z2.b_2 bitMatrix = barcodeWriter.a(qrCode,
              y2.a_2.QR_CODE, 512, 512);
          int width = bitMatrix.e();
          int height = bitMatrix.d();
          Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
          for (int x = 0; x < width; x++) {
            for (int y2 = 0; y2 < height; y2++) {
              bmp.setPixel(x, y2, bitMatrix.c(x, y2) ? Color.BLACK : Color.WHITE);
            }
          }
          ByteArrayOutputStream stream = new ByteArrayOutputStream();
          bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
          byte[] bitmapdata = stream.toByteArray();
          ByteArrayInputStream is = new ByteArrayInputStream(bitmapdata);
          a0_2 image = new a0_2(document, is, 1);
          // For a matrix 512 pixels high the scale is 100 / 512, about 0.195.
          float scale = 100f / (float) bmp.getHeight();
          float currentBillHeight = 50;
          // y defaults to 50. When the last slice returned two values and the second exceeds 150,
          // y becomes that value minus 100, e.g. 400 gives 300. x is page.r() minus 150.
          if (position.length == 2 && position[1] > 150) {
            currentBillHeight = position[1] - 100;
          }
          image.h(page.r() - 150, currentBillHeight);
          image.f(scale);
          image.d(page);
        } else {
          e3.l0_2 qrCodeElement = new e3.l0_2(qrCode, 0);
          float currentBillHeight = 50;
          if (position.length == 2 && position[1] > 150) {
            currentBillHeight = position[1] - 100;
          }
          Log.debug("PdfWriter", "Writting qr code to: " + (page.r() - 150) + ", " + currentBillHeight);
          qrCodeElement.i(page.r() - 150, currentBillHeight);
          qrCodeElement.c(page);
        }
      }

      document.x();
    } catch (Exception e) {
      Log.errorWithThrowable("PdfWriter", "error creating PDF object", e);
      closeOutputStream();
      throw new AppException(R.string.error_pdf_writing, e);
    }

    written = true;
    return Uri.fromFile(file);
  }

  /**
   * Used for the first page and after every full 55-line slice, so the header and footer, when
   * set, are repeated on each page.
   */
  private i0_2 newPage(g0_2 document, t_2 font) throws IOException {

    i0_2 page = new i0_2(document, e3.a_2.a);
    if (header != null) {
      j0_2 headerBlock = new j0_2(font, new String[]{header});
      headerBlock.a(page);
    }
    if (footer != null) {
      j0_2 footerBlock = new j0_2(font, new String[]{footer});
      footerBlock.b(0, 820);
      footerBlock.a(page);
    }
    return page;
  }

  /**
   * Sends the written pdf file by e-mail.
   */
  public void sendToServer(String[] recipientsArr, String s, String messageBody) {
    if (written) {
      PdfUtil.sharePdfByEmail(file, fileName, recipientsArr, s, messageBody);
    }
  }

  private void closeOutputStream() {
    if (outputStream != null) {
      try {
        outputStream.close();
      } catch (IOException ignored) {
        // nothing more to release
      }
      outputStream = null;
    }
  }

  /**
   * Returns null when no save path is configured; otherwise it creates the directories first.
   */
  private static File createFile(String name) {
    if (AppSettings.getPrinterSavePath() != null) {
      File savePath = new File(AppSettings.getPrinterSavePath());
      savePath.mkdirs();
      return new File(savePath, name + ".pdf");
    }
    return null;
  }

  public void setQrCode(String qrCode) {
    this.qrCode = qrCode;
  }

  public void setFooter(String footer) {
    this.footer = footer;
  }

  public void setHeader(String header) {
    this.header = header;
  }

  /**
   * Reads the picture uid from settings at call time; write looks it up later.
   */
  public void useDefaultLogo() {
    this.logoUrl = AppSettings.getPrinterBillLogoPictureUid();
  }
}
