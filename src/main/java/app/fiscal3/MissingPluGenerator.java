/*
 * Gives a PLU number to each product id in tRA_SetItem that has no row yet in tRA_SetRSItemData.
 * generateMissingPlus collects those ids, loads the PLUs already in use, and hands out the lowest
 * free numbers from 1 up to 65022. Each new record is saved with READY printer sync status inside
 * one database transaction. Any exception, including running out of numbers, is logged, and the
 * transaction is then ended without being marked successful.
 */
package app.fiscal3;

import android.database.Cursor;

import db.DbSession;
import app.entity.RSItemData;
import app.enums.ItemChangeStatus;
import app.util.FormatUtil;

import eu.ralsaren.pantheonra.monitor.Log;

import error.AppException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MissingPluGenerator {

    private List<Long> findProductsWithoutPlu() {
        List<Long> result = new ArrayList<>();

        // The left outer join keeps every set item and fills the data columns with NULL where no
        // row matches, so the IS NULL filter keeps only products without data. A product named by
        // several set items comes back once per item.
        String rawSql = "SELECT i.product_id " + "FROM tRA_SetItem i " + "LEFT OUTER JOIN tRA_SetRSItemData sri "
                + " ON i.product_id = sri.product_id " + "WHERE sri.product_id IS NULL";

        Cursor cursor = DbSession.getSession().openDatabase().rawQuery(rawSql, null);

        try {
            // moveToFirst returns false on an empty result, which leaves the list empty.
            for (boolean hasVal = cursor.moveToFirst(); hasVal; hasVal = cursor.moveToNext()) {
                result.add(cursor.getLong(0));
            }
        } finally {
            // The cursor is closed in finally, so it is released even if reading a row throws.
            cursor.close();
        }
        return result;
    }

    public void generateMissingPlus() {
        List<Long> productIds = findProductsWithoutPlu();

        // With nothing to fill, no records are loaded and no transaction is opened.
        if (productIds.size() > 0) {
            List<RSItemData> existingAll = RSItemData.findAll();
            HashSet<Integer> existing = new HashSet<Integer>();

            for (RSItemData rsItemData : existingAll) {
                existing.add(rsItemData.plu);
            }

            DbSession.beginTransaction2();
            try {
                // count carries over from one product to the next, so each search resumes after
                // the last number handed out. For example, with 1, 2 and 4 in use, two products
                // get 3 and then 5.
                int count = 1;
                for (Long productId : productIds) {
                    // skip to the lowest PLU not yet in use
                    while (count < 65023) {
                        if (!existing.contains(count)) {
                            break;
                        } else {
                            count++;
                        }
                    }
                    // Valid PLUs run from 1 to 65022; the loop above leaves count at 65023 only
                    // when every number in that range is taken.
                    if (count < 65023) {
                        RSItemData rsItemData = new RSItemData();
                        rsItemData.rsItemDataUid = FormatUtil.newUuid();
                        rsItemData.productId = productId;
                        rsItemData.plu = count;
                        rsItemData.printerSyncStatus = ItemChangeStatus.READY;
                        rsItemData.save();
                        // Recording the new PLU keeps the rest of the batch from handing it out
                        // again.
                        existing.add(count);
                        count++;
                    } else {
                        throw new AppException("No more free PLUs");
                    }
                }
                DbSession.markTransactionSuccessful();
            } catch (Exception e) {
                Log.errorWithThrowable("PLUUtils", "Error generating missing PLUs", e);
            }
            // The transaction is ended on both paths, after success and after a logged failure.
            DbSession.endTransaction2();
        }
    }
}
