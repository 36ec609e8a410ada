/*
 * Writes a string to a .csv file under the configured printer save path, then lets the caller open
 * or e-mail it. save must succeed first: it sets written, and delete and writeRow do nothing until
 * then. With no save path configured the file is null, so save fails with error_csv_writing when
 * it creates the writer.
 */
package app.printer2;

import android.net.Uri;
import android.text.TextUtils;

import app.settings.AppSettings;
import csv.CsvUtil;
import error.AppException;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;

public class CsvWriter {

  private File file;
  private boolean written = false;
  private FileWriter writer = null;
  private String content;
  private String fileName;

  /**
   * The file name gets the .csv extension both here and in createFile, so the name used for e-mail
   * matches the file on disk.
   */
  public CsvWriter(String name, String content) {
    this.file = createFile(name);
    this.content = content;
    this.fileName = name + ".csv";
  }

  public void delete() {
    if (written) {
      CsvUtil.openCsv(file);
    }
  }

  /**
   * Writes content to the csv file and returns its Uri.
   *
   * @return Uri of the written file, or null when there is no content
   * @throws AppException Exception
   */
  public Uri save() throws AppException {
    // Null or empty content returns null without touching the file and leaves written false.
    if (TextUtils.isEmpty(content)) {
      return null;
    }

    if (writer == null) {
      try {
        writer = new FileWriter(file);

      } catch (FileNotFoundException e) {
        Log.errorWithThrowable("CsvPrinter", "error creating file", e);
        throw new AppException(R.string.error_csv_creating_file, e);
      } catch (Exception e) {
        Log.errorWithThrowable("CsvPrinter", "error creating CSV object", e);
        throw new AppException(R.string.error_csv_writing, e);
      }
    }

    try {
      writer.append(content);
      writer.flush();
      // The writer is closed after a single write. If writing fails, a close is still attempted
      // and logged on error, then the failure is rethrown as error_csv_writing.
      writer.close();
    } catch (Exception e) {
      Log.errorWithThrowable("CsvPrinter", "error creating CSV object", e);
      try {
        writer.close();
      } catch (Exception closeError) {
        Log.errorWithThrowable("CsvPrinter", "error closing CSV object", closeError);
      }
      throw new AppException(R.string.error_csv_writing, e);
    }

    written = true;
    return Uri.fromFile(file);
  }

  /**
   * Sends the written csv file by e-mail.
   */
  public void writeRow(String[] recipientsArr, String s, String messageBody) {
    if (written) {
      CsvUtil.emailCsv(file, fileName, recipientsArr, s, messageBody);
    }
  }

  /**
   * Returns null when no save path is configured; otherwise it creates the directories before
   * building the file.
   */
  private static File createFile(String name) {
    if (AppSettings.getPrinterSavePath() != null) {
      File savePath = new File(AppSettings.getPrinterSavePath());
      savePath.mkdirs();
      return new File(savePath, name + ".csv");
    }
    return null;
  }
}
