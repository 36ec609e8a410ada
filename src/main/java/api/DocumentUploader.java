/*
 * Uploads every package in READY status, one multipart request per package, containing the package
 * JSON plus the files named by its streams, authenticated but unsigned. A package is deleted after
 * its upload succeeds; a failed one is logged and kept while the loop goes on. After all packages,
 * the last failure is rethrown unchanged, so earlier failures are only logged.
 */
package api;

import eu.ralsaren.pantheonra.monitor.Log;

import app.entity.ExchangePackageEntity;
import app.entity.ExchangeStream;
import eu.ralsaren.pantheonra.enums.SyncStatus;

import java.io.File;
import java.util.ArrayList;

public class DocumentUploader {
    public static void uploadPendingDocuments() {
        ArrayList<ExchangePackageEntity> pendingPackages = ExchangePackageEntity.findAllByStatus(SyncStatus.READY);
        ApiClient apiClient = new ApiClient("documentscan/upload", true);
        Throwable lastException = null;

        for (ExchangePackageEntity ex : pendingPackages) {
            ArrayList<ExchangeStream> streams = ExchangeStream.listByPackage(ex.id);
            ArrayList<File> files = new ArrayList<>();

            for (ExchangeStream es : streams) {
                files.add(new File(es.url));
            }

            try {
                apiClient.postMultipart(ex.toJson().toString(), files, true, false);
                ex.delete10();
            } catch (Throwable throwable) {
                Log.errorWithThrowable(
                        "DocumentController",
                        "Failed to send ExchangePackage document id=" + ex.id,
                        throwable
                );
                lastException = throwable;
            }
        }

        if (lastException != null) {
            // sneakyThrow throws before returning; the throw here only lets the compiler see this
            // path end.
            throw DocumentUploader.<RuntimeException>sneakyThrow(lastException);
        }
    }

    // Rethrows the given throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
