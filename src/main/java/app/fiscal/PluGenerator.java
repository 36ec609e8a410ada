/*
 * Gives a PLU number to each product in tRA_SetItem that has no row in tRA_SetRSItemData.
 * findUnmappedProductIds finds these products with a left outer join. generateMissingPlus then
 * collects every PLU already used by RsItemData.getAll, hands each product the lowest number not
 * yet taken, and saves the rows within one transaction.
 */
package app.fiscal;

import eu.ralsaren.pantheonra.enums.PrinterSyncStatus;
import app.model.RsItemData;


import android.database.Cursor;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import error.AppException;
import eu.ralsaren.pantheonra.util.Format;

import db.DbSession;

public class PluGenerator {

    private List<Long> findUnmappedProductIds() {
        String sql =
                "SELECT i.product_id " +
                "FROM tRA_SetItem i " +
                "LEFT OUTER JOIN tRA_SetRSItemData sri " +
                " ON i.product_id = sri.product_id " +
                "WHERE sri.product_id IS NULL";

        List<Long> unmappedProductIds = new ArrayList<>();
        Cursor cursor = DbSession.getSession()
                .openDatabase()
                .rawQuery(sql, null);
        try {
            // moveToFirst is false on an empty result, so an empty list is returned.
            for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
                unmappedProductIds.add(cursor.getLong(0));
            }
            return unmappedProductIds;
        } finally {
            cursor.close();
        }
    }

    /**
     * Generates missing PLU entries for all items that do not yet have
     * a mapped RS item.
     *
     * <p>The method creates new PLU records starting from the first free
     * PLU in the system and assigns them to all items missing a mapping.
     * The operation is performed inside a database transaction.</p>
     */
    public void generateMissingPlus() {
        List<Long> unmappedProductIds = findUnmappedProductIds();
        if (unmappedProductIds.size() > 0) {
            ArrayList<RsItemData> items = RsItemData.getAll();
            // Holds the PLUs already in use; the loop skips any number found here.
            HashSet<Integer> freePlus = new HashSet<Integer>();
            for (RsItemData item : items) {
                freePlus.add(item.plu);
            }
            DbSession.beginTransaction2();

            try {
                // plu only moves forward, so later products get higher numbers. Example: with 1, 2
                // and 4 used, the first product gets 3 and the next gets 5.
                int plu = 1;
                for (Long productId : unmappedProductIds) {
                    while (plu < 65023 && freePlus.contains(plu)) {
                        plu++;
                    }

                    // The bound is exclusive, so 65022 is the highest PLU handed out.
                    if (plu >= 65023) {
                        throw new AppException("No more free PLUs");
                    }

                    RsItemData newItem = new RsItemData();
                    newItem.rsItemDataUid = Format.getNewUid();
                    newItem.productId = productId;
                    newItem.plu = plu;
                    newItem.printerSyncStatus = PrinterSyncStatus.READY;
                    newItem.save();

                    freePlus.add(plu);
                }
                DbSession.markTransactionSuccessful();
            } catch (Exception e) {
                Log.debugWithThrowable("PLUUtils", "Error generating missing PLUs", e);
            }
            DbSession.endTransaction2();
        }
    }
}
