/*
 * Uploads every exchange package whose sync status is READY, sending one multipart request per
 * package with its JSON and the files of its streams, and deletes a package once its upload
 * succeeds. A failing package is logged and skipped so the others still go. After the loop the
 * last failure is rethrown unchanged, which lets a checked exception escape without being
 * declared.
 */
package app.api;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.model.ExchangePackage;
import app.model.ExchangeStream;

import eu.ralsaren.pantheonra.monitor.Log;

import java.io.File;
import java.util.ArrayList;

public class DocumentUploader {

    public static void uploadPendingDocuments() {

        ArrayList<ExchangePackage> packages = ExchangePackage.findBySyncStatus(SyncStatus.READY);

        // One client is reused for all packages, so its last-response fields reflect the latest
        // upload.
        ApiClient client = new ApiClient("documentscan/upload");

        Throwable lastError = null;
        for (ExchangePackage exchangePackage : packages) {

            ArrayList<File> files = new ArrayList<>();
            for (ExchangeStream stream : ExchangeStream.findByPackageId(exchangePackage.rowId)) {
                File file = new File(stream.url);

                files.add(file);
            }

            try {
                // Sent with device credentials but without a signature.
                client.uploadMultipart(exchangePackage.toJson().toString(), files, true, false);

                // now cleanup
                exchangePackage.delete2();

            } catch (Throwable e) {
                // Only the last failure is kept; earlier ones are just logged.
                lastError = e;
                Log.errorWithThrowable("DocumentController", "Failed to send ExchangePackage document id=" + exchangePackage.rowId, lastError);
            }
        }

        if (lastError != null) {
            // The explicit type argument makes the compiler treat the throw as unchecked.
            DocumentUploader.<RuntimeException>rethrow(lastError);
        }
    }

    // rethrows the last failure as it is, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the Throwable is thrown whatever its real type.
        throw (T) thrown;
    }
}
