/*
 * Copies the current tax rates from a status reply into local tax groups and taxes inside one
 * database transaction.
 */
package eu.ralsaren.fiscalization.rs;

import app.money.Money;
import db.DbSession;
import app.model.TaxEntity;
import app.model.TaxGroup;
import eu.ralsaren.pantheonra.enums.TaxType;
import eu.ralsaren.pantheonra.util.Format;

import java.util.HashSet;

public class TaxRateUpdater {

    /**
     * Upserts one tax group per category in currentTaxRates, matched by the categoryType code, and
     * one tax per rate, matched by label. DbSession.markTransactionSuccessful is reached only after every save has
     * completed.
     */
    public void Update(Status.StatusResponse status) {
        DbSession.beginTransaction2();
        try {
            // currentTaxRates must be non-null. A NullPointerException here skips
            // markTransactionSuccessful and goes straight to endTransaction2.
            for (Status.TaxCategory taxCategory :
                    status.currentTaxRates.taxCategories) {
                TaxGroup taxGroup = TaxGroup.findByRef(
                        taxCategory.categoryType.toString());

                if(taxGroup==null) {
                    taxGroup = new TaxGroup();
                    taxGroup.uid = Format.getNewUid();
                }
                taxGroup.taxGroupRef=taxCategory.categoryType.toString();
                taxGroup.isActive=true;
                taxGroup.code=taxCategory.name;

                HashSet<Long> ids = new HashSet<>();

                for(Status.TaxRate taxRate :
                        taxCategory.taxRates) {
                    // Taxes are matched by label across all categories, so a label repeated in a
                    // later category overwrites the earlier category's factor and tax type.
                    TaxEntity tax = TaxEntity.findByRef(taxRate.label);
                    if(tax == null) {
                        tax = new TaxEntity();
                        tax.taxUid=Format.getNewUid();
                    }
                    tax.taxRef=taxRate.label;
                    tax.code=taxRate.label;
                    Money taxFactor = new Money(taxRate.rate);
                    // Rates arrive as percentages: a rate of 20 becomes a factor of 0.2.
                    taxFactor = taxFactor.dividePrecision(Money.ONE_HUNDRED);
                    tax.factor=taxFactor;

                    tax.taxType = TaxType.fromCode(
                            taxCategory.categoryType.toString());
                    tax.save();
                    ids.add(tax.rowId);
                }
                // The group's tax ids are set from this category's saved taxes before the group is
                // saved. Only groups and taxes named in the reply are written.
                taxGroup.setTaxIds(ids);
                taxGroup.save();
            }

            DbSession.markTransactionSuccessful();
        } finally {
            // Always ends the transaction, whether or not markTransactionSuccessful was reached.
            DbSession.endTransaction2();
        }
    }
}
