/*
 * Assigns printer PLU numbers to products in the local database. generateMissingPlu finds products
 * with no RSItemData row and gives each the lowest free PLU below 65023, all in one DbSession
 * transaction. generateAllPlu deletes every RSItemData row in its own transaction and then
 * regenerates, so all products are renumbered from 1.
 */
package eu.ralsaren.pantheonra.fiscalization;

import android.database.Cursor;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.entity.RSItemData;
import eu.ralsaren.pantheonra.enums.PrinterSyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PLUUtils {

	private static final String LOG = "PLUUtils";

	public PLUUtils() {
	}

	public void generateMissingPlu() {
		// An empty list skips the PLU scan and the transaction entirely.
		List<Long> productsWithoutPlu = getProductIdsWithoutPLU();
		if (productsWithoutPlu.size() > 0) {
			ArrayList<RSItemData> plus = RSItemData.queryAll();
			HashSet<Integer> existingPlu = new HashSet<>();
			for (RSItemData p : plus) {
				existingPlu.add(p.plu);
			}

			// Not reset between products, because each assigned number joins existingPlu. For
			// example, taken {1, 2, 4} and two new products give 3 and then 5.
			int nextPlu = 1;
			DbSession.begin();
			try {
				for (Long productId : productsWithoutPlu) {
					while (nextPlu < 65023) {
						if (existingPlu.contains(nextPlu)) {
							nextPlu++;
						} else {
							RSItemData data = new RSItemData();
							data.rsItemDataUid = Format.getNewUUid();
							data.productId = productId;
							data.plu = nextPlu;
							data.printerSyncStatus = PrinterSyncStatus.READY;
							data.save();
							existingPlu.add(nextPlu);
							break;
						}
					}
					// When the range runs out, this throws to the catch below, so
					// DbSession.success is skipped for the whole batch.
					if (nextPlu >= 65023) {
						throw new PantheonError("No more free PLUs");
					}
				}
				DbSession.success();

			} catch (Exception e) {
				Log.errorWithThrowable(LOG, "Error generating missing PLUs", e);
			}
			// Runs on both paths. Errors are only logged, never rethrown, so callers get no
			// failure signal.
			DbSession.end();
		}
	}


	public void generateAllPlu() {

		ArrayList<RSItemData> plus = RSItemData.queryAll();
		DbSession.begin();
		try {
			for (RSItemData p : plus) {
				p.delete();
			}
			DbSession.success();
		} catch (Exception e) {
			Log.errorWithThrowable(LOG, "Error deleting PLUs", e);
		}
		DbSession.end();

		// Runs after the delete transaction has ended, even if the delete failed and was only
		// logged.
		generateMissingPlu();

	}

	private List<Long> getProductIdsWithoutPLU() {
		//noinspection SpellCheckingInspection
		String sql = "SELECT i.product_id FROM tRA_SetItem i " +
		             "LEFT OUTER JOIN tRA_SetRSItemData sri  " +
		             "ON i.product_id = sri.product_id " +
		             "WHERE sri.product_id IS NULL";

		ArrayList<Long> results = new ArrayList<>();
		DbSession dbSession = DbSession.getSession();
		Cursor c = dbSession.soloDb().rawQuery(sql, null);
		try {
			// moveToFirst returns false on an empty result, giving an empty list. The finally
			// block closes the cursor even if reading fails.
			boolean hasRows = c.moveToFirst();
			while (hasRows) {
				results.add(c.getLong(0));
				hasRows = c.moveToNext();
			}
		} finally {
			c.close();
		}
		return results;
	}
}
