package eu.ralsaren.pantheonra.cloud;

import eu.ralsaren.pantheonra.entity.Document;
import eu.ralsaren.pantheonra.entity.DocumentItem;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.File;
import java.util.ArrayList;

public class DocumentController {

	private static final String LOG = "DocumentController";

	/** A failing document must not stop the others from being sent, so errors are collected and the last one is thrown at the end. */
	public static void sendDocuments() throws Throwable {
		Throwable error = null;
		// Only documents in READY status are picked up.
		ArrayList<Document> documents = Document.queryBySyncStatus(SyncStatus.READY);
		// One client is reused for every document in the loop.
		ApiClient client = new ApiClient("documentscan/upload", true);
		for (Document doc : documents) {
			ArrayList<File> attachments = new ArrayList<>();
			// Each item url is used as a local file path and attached to the upload.
			for (DocumentItem item : DocumentItem.queryAll(doc.id)) {
				attachments.add(new File(item.url));
			}
			try {
				client.postMultipart(doc.putToJson().toString(), attachments, true, false);
				// Reached only when the post returned without throwing.
				doc.markSent();
			} catch (Throwable t) {
				Log.errorWithThrowable(LOG, "Failed to send ExchangePackage document id=" + doc.id, t);
				error = t;
			}
		}
		// Only the last error is rethrown; earlier ones are kept only in the log.
		if (error != null) throw error;
	}

}
