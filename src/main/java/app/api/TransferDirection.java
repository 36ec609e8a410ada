/*
 * The directions a transfer can take: upload, download or both.
 */
package app.api;

public enum TransferDirection {

    UPLOAD,
    DOWNLOAD,
    BOTH
}
