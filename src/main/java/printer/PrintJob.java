package printer;

import android.graphics.Bitmap;

import okio.Buffer;
import printing.PrintOperations;

/**
 * Collects encoded commands in one buffer and hands them to the connection as a single byte array
 * on flush.
 */
public class PrintJob implements PrintOperations {
    /**
	 * Contains list of print commands to write to the printer.
	 *
	 * Not thread-safe because it should be used exclusively by one thread.
	 *
	 */

	protected Buffer buffer;

    private DocumentWriter commands;
    private UsbPrinterConnection connection;


    public PrintJob(UsbPrinterConnection connection, DocumentWriter commands) {
    	this.buffer = new Buffer();
    	this.connection = connection;
        this.commands = commands;
    	// Every batch starts with the init command. flush and reset put it back at the head of the
    	// new buffer.
    	buffer.S(commands.initCommand());
    }

    /**
     * {@inheritDoc}
     *
     */
	@Override
	public void newLine() {
		buffer.S(commands.newLine());
	}

	/**
     * {@inheritDoc}
     *
     */
	@Override
	public void writeText(String text, int len) {
		// Text here becomes CODE128 label barcodes, with len choosing the chunk width.
		// writeEncodedText prints plain text instead.
		buffer.S(commands.encodeLabel(text, len));
	}

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void writeEncodedText(String text) {
        buffer.S(commands.encodeText(text));
    }

    /**
     * {@inheritDoc}
     *
     */
	@Override
	public void closeConnection() {
		if (connection != null) {
			connection.releaseConnection();
		}
	}

    /**
     * {@inheritDoc}
     *
     */
	@Override
	public void printImage(Bitmap bitmap, boolean bitImage) {
		buffer.S(commands.encodeImage(bitmap, bitImage));
	}

    /**
     * {@inheritDoc}
     *
     */
	@Override
	public void feedLines(int count) {
		buffer.S(commands.feedLines(count));
	}

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void flush() throws PrinterException {
    	/*
    	 * Note: The buffer content will be released only if there is an existing printer connection and the connection is able to return without error.
    	 */
        if (connection.isPrinterAttached()) {
            connection.printToNamedDevice(buffer.F());
            buffer = new Buffer();
            buffer.S(commands.initCommand());
        } else {
            throw new PrinterException("USB printer not detected");
        }
    }


    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void reset() {
    	buffer.b();
    	buffer.S(commands.initCommand());
    }

    @Override
    public void cutPaper() {
        buffer.S(commands.cutPaper());
    }
}
