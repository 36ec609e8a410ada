package eu.ralsaren.pantheonra.print;

import android.net.Uri;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.view.CsvUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;

/**
 * Helper class for writing a CSV file
 */
public class CsvPrinter {

    // Log tag for this class
    private static final String LOG = "CsvPrinter";

    // Generic message
    private String mText;

    // File object
    private File mFile;

    // Filename of CSV file
    private String mFilename;

    // Headers
    private String mHeader = null;
    private String mFooter = null;

    // CSV class object
    private FileWriter mCsv;

    // Boolean about printing success
    private boolean printedSuccesfuly = false;

    /**
     * Constructor 1 - create a new CSV printer for given filename
     */
    public CsvPrinter(String filename) throws PantheonError {
        // Instantiate the object
        mCsv = null;
        // Create CSV file
        mFile = getReportFile(filename);

        // Check if the directory to save the file exists
        if (mFile == null) {
            // Null only when no printer save path is configured.
            throw new PantheonError(R.string.error_csv_creating_file);
        }

        // Create a new CVS object
        try {
            // Opening the writer creates or truncates the file at construction time.
            mCsv = new FileWriter(mFile);
        } catch (FileNotFoundException e) {
            Log.errorWithThrowable(LOG, "error creating file", e);
            throw new PantheonError(R.string.error_csv_creating_file, e);
        } catch (Exception e) {
            Log.errorWithThrowable(LOG, "error creating CSV object", e);
            throw new PantheonError(R.string.error_csv_writing, e);
        }
    }


    /**
     * Constructor 2 - create a new CSV printer for given filename
     */
    public CsvPrinter(String filename, String text) {
        // Instantiate the object
        mCsv = null;
        // Create CSV file
        mFile = getReportFile(filename);
        // Nothing is written until printText(), which opens the file.
        mText = text;
        // Only this constructor sets mFilename, the name passed to sendAsEmail.
        mFilename = filename + ".csv";
    }

    /**
     * Replaces any stored text rather than appending to it.
     */
    public Uri printText(String text) throws PantheonError {
        mText = text;
        return printText();
    }

    /**
     * Prints the stored text as string to the text file (csv)
     *
     * @throws PantheonError
     */
    public Uri printText() throws PantheonError {

        // Null or empty text returns null without opening the file and leaves printedSuccesfuly
        // unchanged.
        if (TextUtils.isEmpty(mText)) {
            return null;
        }

        // If we haven't created CVS object do it at first data write
        if (mCsv == null) {

            // Create a new CVS object
            try {
                // With no save path, mFile is null, and FileWriter's NullPointerException ends in
                // the error_csv_writing branch.
                mCsv = new FileWriter(mFile);
            } catch (FileNotFoundException e) {
                Log.errorWithThrowable(LOG, "error creating file", e);
                throw new PantheonError(R.string.error_csv_creating_file, e);
            } catch (Exception e) {
                Log.errorWithThrowable(LOG, "error creating CSV object", e);
                throw new PantheonError(R.string.error_csv_writing, e);
            }
        }

        // The writer is closed after one write, so a second printText() on the same object fails
        // with error_csv_writing.
        try {
            // Attach the text to the file
            mCsv.append(mText);
            mCsv.flush();

            // Close the file
            mCsv.close();
        } catch (Exception e) {
            Log.errorWithThrowable(LOG, "error creating CSV object", e);
            try {
                mCsv.close();
            } catch (Exception closeError) {
                Log.errorWithThrowable(LOG, "error closing CSV object", closeError);
            }
            throw new PantheonError(R.string.error_csv_writing, e);
        }

        // Set only after the write and close succeed. openCsv and sendAsEmail do nothing
        // otherwise.
        printedSuccesfuly = true;

        return Uri.fromFile(mFile);
    }

    /**
     * Returns a CSV file in the printer save path, or null if no save path is set.
     */
    private static File getReportFile(String filename) {

        File file = null;
        String path = AppSettings.getPrinterSavePath();

        // The path in setting isn't null so we can save the file
        if (path != null) {
            file = new File(path);
            // If the directory cannot be made, the failure shows up when the FileWriter is opened.
            file.mkdirs();
            file = new File(file, filename + ".csv");
        }
        return file;
    }


    /**
     * Opens the current CSV file if exists
     */
    public void openCsv() {
        // Start printing only if no errors occurred during initialization
        if (printedSuccesfuly) {
            CsvUtil.openCsv(mFile);
        }
    }

    /**
     * Sends the current CSV file as e-mail if it was written
     */
    public void sendAsEmail(String[] email, String subject, String text) {
        if (printedSuccesfuly) {
            CsvUtil.sendAsEmail(mFile, mFilename, email, subject, text);
        }
    }


    /**
     * Sets the CSV header
     *
     * @param header row
     */
    public void setHeader(String header) {
        mHeader = header;
    }


    /**
     * Sets the CSV footer (final) row
     *
     * @param footer row
     */
    public void setFooter(String footer) {
        mFooter = footer;
    }

}
