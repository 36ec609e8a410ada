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

        ApiClient client = new ApiClient("documentscan/upload");

        Throwable ex2 = null;
        for (ExchangePackage ex : packages) {

            ArrayList<File> files = new ArrayList<>();
            for (ExchangeStream stream : ExchangeStream.findByPackageId(ex.rowId)) {
                File file = new File(stream.url);

                files.add(file);
            }

            try {
                client.uploadMultipart(ex.toJson().toString(), files, true, false);

                // now cleanup
                ex.delete2();

            } catch (Throwable ex1) {
                ex2 = ex1;
                Log.errorWithThrowable("DocumentController", "Failed to send ExchangePackage document id=" + ex.rowId, ex2);
            }
        }

        if (ex2 != null) {
            DocumentUploader.<RuntimeException>rethrow(ex2);
        }
    }

    // rethrows the last failure as it is, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
