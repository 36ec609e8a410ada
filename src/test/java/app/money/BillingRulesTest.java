package app.money;

import static org.junit.Assert.assertEquals;

import app.config.AppSettings;
import app.enums.Country;
import app.model.Invoice2;
import app.model.InvoiceItem;
import app.model.InvoiceTax;
import app.model.TaxEntity;
import app.model.TaxGroup;
import eu.ralsaren.pantheonra.enums.BillingConfigurationType;
import eu.ralsaren.pantheonra.enums.TaxType;
import eu.ralsaren.pantheonra.util.Format;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Each billing rule, chosen by the program's settings (country, B2B override, mathematics type,
 * decimals), gives its own totals and tax rows for one invoice: 3 x 12.34 at 25 % VAT with a 15 %
 * item discount and 7 x 3.33 at 5 % VAT with the 10 % discount the finish screen spreads over the
 * lines, both set through the item discount the register uses.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest {

    private static Invoice2 sale(BillingFixture f) throws Exception {
        Invoice2 invoice = f.newInvoice();
        InvoiceItem coffee = invoice.addOrMergeProduct(f.coffee, new Money(3), true);
        InvoiceItem cake = invoice.addOrMergeProduct(f.cake, new Money(7), true);
        coffee.setDiscountPercent(new Money(15));
        invoice.updateItem(coffee, true);
        cake.setDiscountPercent(new Money(10));
        invoice.updateItem(cake, true);
        return Invoice2.findById(invoice.rowId);
    }

    /** Gross, net and tax of the invoice, then base and tax of each tax row (25 % first), as text. */
    private static List<String> amounts(Invoice2 invoice) {
        List<String> result = new ArrayList<>();
        result.add(invoice.totalAmountWithTax.toPlainString());
        result.add(invoice.totalAmount.toPlainString());
        result.add(invoice.totalTax.toPlainString());
        List<InvoiceTax> taxes = InvoiceTax.listByInvoice(invoice.rowId);
        taxes.sort((a, b) -> a.taxId.compareTo(b.taxId));
        for (InvoiceTax tax : taxes) {
            result.add(tax.baseAmount.toPlainString());
            result.add(tax.taxAmount.toPlainString());
        }
        return result;
    }

    @Test
    public void eachRuleGivesItsTotalsAndTaxes() throws Exception {
        Object[][] cases = {
                // country, mathematics type, decimals, rule the program picks, expected amounts
                {Country.SLOVENIA, null, 2, BillingConfigurationType.PANTHEON,
                        "52.45 45.16 7.29 25.18 6.29 19.98 1.00"},
                {Country.SLOVENIA, BillingConfigurationType.STANDARD, 4, BillingConfigurationType.STANDARD,
                        "52.4460 45.1536 7.2924 25.1736 6.2934 19.9800 0.9990"},
                {Country.SLOVENIA, BillingConfigurationType.SLSOLUCIJE, 2, BillingConfigurationType.SLSOLUCIJE,
                        "52.45 45.12 7.33 25.17 6.30 19.95 1.03"},
                {Country.SERBIA, BillingConfigurationType.STANDARD, 2, BillingConfigurationType.PANTHEON_RS,
                        "52.47 45.18 7.29 25.18 6.29 20.00 1.00"},
                {Country.KOSOVO, null, 2, BillingConfigurationType.PANTHEON_B2B,
                        "52.43 45.14 7.29 25.17 6.29 19.97 1.00"},
                {Country.MONTENEGRO, null, 2, BillingConfigurationType.PANTHEON_ME,
                        "52.47 45.18 7.29 25.18 6.29 20.00 1.00"},
        };
        for (Object[] c : cases) {
            BillingFixture f = new BillingFixture((Country) c[0], (BillingConfigurationType) c[1], (Integer) c[2]);
            assertEquals(c[3], AppSettings.getMathematicsType());
            Invoice2 invoice = sale(f);
            assertEquals(c[3].toString(), c[4], String.join(" ", amounts(invoice)));
            // The check the payment task runs before an invoice is paid accepts the totals.
            invoice.setPayment(f.cash, invoice.totalAmountWithTax, false).saveInTransaction();
            invoice.paidAmount = invoice.totalAmountWithTax;
            invoice.saveInTransaction();
            BillingFactory.createBillingStrategy().onDocumentDeleted(invoice);
        }
    }

    @Test
    public void taxRowsAreRoundedAlikeWhenFirstMadeAndWhenAdded() throws Exception {
        // PANTHEON_ME: two separate lines of 3 x 12.34 have a net of 29.616 each; the tax row sums
        // them unrounded (59.232 gives 59.23); rounding the first line apart (29.62 + 29.616) gave 59.24.
        BillingFixture me = new BillingFixture(Country.MONTENEGRO, null, 2);
        AppSettings.setConsolidatePosition(false, false);
        Invoice2 invoice = me.newInvoice();
        invoice.addOrMergeProduct(me.coffee, new Money(3), true);
        invoice.addOrMergeProduct(me.coffee, new Money(3), true);
        InvoiceTax row = InvoiceTax.listByInvoice(invoice.rowId).get(0);
        assertEquals("59.23 14.80", row.baseAmount.toPlainString() + " " + row.taxAmount.toPlainString());

        // SLSOLUCIJE with four decimals and a 0.125 fee: a new tax row is rounded to cents (9.745
        // gives 9.75), as an updated one is.
        BillingFixture sl = new BillingFixture(Country.SLOVENIA, BillingConfigurationType.SLSOLUCIJE, 4);
        sl.coffee.priceFee = new Money("0.125");
        sl.coffee.save();
        invoice = sl.newInvoice();
        invoice.addOrMergeProduct(sl.coffee, new Money(1), true);
        row = InvoiceTax.listByInvoice(invoice.rowId).get(0);
        assertEquals("9.75 2.47", row.baseAmount.toPlainString() + " " + row.taxAmount.toPlainString());
    }

    @Test
    public void eachRuleLeavesATaxWithoutAFactorOut() throws Exception {
        // The coffee's group gets a tax with no factor (the rate sums skip it) while its line is on
        // the invoice; adding the cake recalculates the invoice.
        Object[][] cases = {{Country.SLOVENIA, null}, {Country.SLOVENIA, BillingConfigurationType.STANDARD},
                {Country.SLOVENIA, BillingConfigurationType.SLSOLUCIJE}, {Country.SERBIA, BillingConfigurationType.STANDARD},
                {Country.KOSOVO, null}, {Country.MONTENEGRO, null}};
        for (Object[] c : cases) {
            BillingFixture f = new BillingFixture((Country) c[0], (BillingConfigurationType) c[1], 2);
            Invoice2 invoice = f.newInvoice();
            invoice.addOrMergeProduct(f.coffee, new Money(1), true);
            TaxEntity none = new TaxEntity();
            none.taxUid = Format.getNewUid();
            none.code = "0";
            none.taxType = TaxType.PDV;
            none.save();
            TaxGroup group = TaxGroup.findById(f.coffee.taxGroupId);
            group.getTaxIds().add(none.rowId);
            group.save();
            invoice = Invoice2.findById(invoice.rowId);
            invoice.addOrMergeProduct(f.cake, new Money(1), true);
            assertEquals(AppSettings.getMathematicsType().toString(), "15.67",
                    Invoice2.findById(invoice.rowId).totalAmountWithTax.toPlainString());
        }
    }
}
