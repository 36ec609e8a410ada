/*
 * Builds a print job in a byte buffer from Driver output and sends it to a network printer given
 * as "host:port". The constructor and clearPrintBuffer seed the buffer with the driver's init
 * sequence, and the add methods only append. print checks the address, connects over TCP and
 * writes the job followed by an EOT byte. It then waits for the printer to close the connection
 * before returning.
 */
package eu.ralsaren.posprinting.drivers;

import android.graphics.Bitmap;

import eu.ralsaren.posprinting.PrintException;
import eu.ralsaren.posprinting.Printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import okio.Buffer;

import timber.log.Timber;

public class ETHPrinter implements Printer {
    protected String printerAddress;
    private Driver driver;
    /**
     * Limits for the TCP connect and for each wait on the printer's reply, in milliseconds;
     * BUFFER_SIZE is the chunk size for copying the job onto the socket.
     */
    private final int ETH_CONNECTION_TIMEOUT = 2500; //ms
    private final int ETH_READ_TIMEOUT = 1000; //ms
    private final int BUFFER_SIZE = 100;
    protected Buffer outputBuffer = new Buffer();

    public ETHPrinter(String printerAddress, Driver driver) {
        this.printerAddress = printerAddress;
        this.driver = driver;

        //initialize the printer
        outputBuffer.write(driver.prepareInit());
    }

    /******************************************************
     * Method : print()
     * Usage: sends the output buffer to the printer at host:port
     ******************************************************/
    @Override
    public void print() throws PrintException {
        Timber.d("Printing on Ethernet");
        String[] addressArray = printerAddress.split(":");

        if (addressArray.length < 2 || !isNumeric(addressArray[1])) {
            throw new NoPrinterException("Invalid Ethernet address.");
        }

        String ipAddress = addressArray[0];
        int port = Integer.parseInt(addressArray[1]);
        // isNumeric accepts any int, so "-1" or "70000" pass it and are stopped here.
        if (port < 0 || port > 65535) {
            throw new NoPrinterException("Invalid Ethernet address.");
        }

        Socket socket = null;
        try {
            try {
                socket = new Socket();
                InetSocketAddress socketAddress = new InetSocketAddress(ipAddress, port);
                //ASCII EOT character (decimal is 4)
                final char EOT = 0x0004;

                //connect
                socket.connect(socketAddress, ETH_CONNECTION_TIMEOUT);
                final OutputStream out = socket.getOutputStream();
                final InputStream in = socket.getInputStream();

                //read output buffer and write it to the output stream
                Buffer buf = new Buffer();
                // readByteString drains outputBuffer, so the job leaves the buffer even if the
                // send below fails; the buffer then holds nothing until more is added or
                // clearPrintBuffer runs.
                buf.write(outputBuffer.readByteString());
                InputStream inStream = buf.inputStream();

                // Copies in chunks: a 250-byte job goes out as 100, 100 and 50 bytes.
                byte[] data = new byte[BUFFER_SIZE];
                int count;
                while ((count = inStream.read(data)) != -1) {
                    out.write(data, 0, count);
                }
                // write(int) sends only the low byte, so one 0x04 byte follows the job.
                out.write(EOT);
                out.flush();

                try {
                    // After sending, input is read and discarded until the printer closes its
                    // side; any single wait longer than ETH_READ_TIMEOUT fails the job.
                    socket.setSoTimeout(ETH_READ_TIMEOUT);
                    //throws java.net.SocketTimeoutException, if no response
                    while ((in.read()) != -1) {
                    }
                } catch (SocketTimeoutException e) {
                    Timber.e("Ethernet printing timed out", e);
                    throw new PrintException("Ethernet printing timed out", e);
                } finally {
                    out.close();
                    in.close();
                }
            } catch (SocketException e) {
                Timber.e("LAN printing socket error", e);
                throw new PrintException("LAN printing socket error.", e);
            } catch (IOException e) {
                Timber.e("LAN printing IO error", e);
                throw new PrintException("LAN printing IO error.", e);
            }
        } finally {
            try {
                if (socket != null) socket.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void addText(String text) {
        outputBuffer.write(driver.prepareText(text));
    }

    @Override
    public void addFiscalizationBarcode(String data, int printWidth) {
        outputBuffer.write(driver.prepareFiscalizationBarcode(data,printWidth));
    }

    @Override
    public void openDrawer() {
        outputBuffer.write(driver.prepareOpenDrawer());
    }

    @Override
    public void feed(int lines) {
        outputBuffer.write(driver.prepareFeed(lines));
    }

    @Override
    public void cutter() {
        outputBuffer.write(driver.prepareCutter());
    }

    /**
     * Each print opens and closes its own socket, so no connection outlives a call.
     */
    @Override
    public void closeConnection() {
    }

    @Override
    public void addImage(Bitmap image, boolean centerImage) {
        outputBuffer.write(driver.prepareImage(image, centerImage));
    }

    @Override
    public void clearPrintBuffer() {
        outputBuffer.clear();
        //initialize the printer
        outputBuffer.write(driver.prepareInit());
    }

    /******************************************************
     * Method : isNumeric(String str)
     * Usage: checks if passed string is numeric
     ******************************************************/
    private boolean isNumeric(String str) {
        // True when Integer.parseInt succeeds: "9100" and "-1" pass, while "" and "91a" fail.
        try {
            Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }
}
