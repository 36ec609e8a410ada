/*
 * Manual test routines for the billing and warehouse logic. They write real rows and report
 * through debug logs rather than a test framework. ulazRobe, prodaja1 and prodaja2 each build an
 * invoice with items inside one DbSession transaction, update warehouse stock from it, end the
 * transaction and only then recalculate the invoice prices. priceWithTax and testPrices pass fixed
 * net prices through the IBillingCalculations from BillingFactory and compare results with
 * expected strings, logging an ERROR line on a mismatch. Products and tax groups are looked up by
 * name, so the routines depend on matching data already in the database.
 */
package eu.ralsaren.pantheonra.test;

import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.Billing;
import eu.ralsaren.pantheonra.businesslogic.BillingFactory;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import eu.ralsaren.pantheonra.businesslogic.IBillingCalculations;
import eu.ralsaren.pantheonra.businesslogic.WarehouseBLL;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.TaxGroup;
import eu.ralsaren.pantheonra.entity.WarehouseItem;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Date;

public class BLLTest {

    /**
     * Seeds 1000 units of one product in the main warehouse, then books an incoming invoice of
     * four products (10, 10, 10 and 2 units). It applies that invoice to the warehouse with
     * updateWarehouseByInputInvoice.
     */
    public static void ulazRobe() {
        Log.debug("ulazRobe", "Start");
        // Created outside the transaction so its id is still in scope for recalculateInvoicePrices
        // after end().
        Invoice i = new Invoice();
        // All inserts and the warehouse update share this one transaction, ended in the finally
        // block below.
        DbSession.begin();
        try {
            Partner w = Partner.getMainWarehouse();

            WarehouseItem wi = new WarehouseItem();
            wi.warehouse_id = w.id;
            wi.product_id = Product.getProductByName("Vino iz butelje").id;
            wi.quantity = new BDecimal(1000);
            // The seed row is tied to the main warehouse's id, while the invoice below sets
            // warehouse_id to 1 directly.
            wi.save();

            // zki_code and jir_code get fixed texts that differ per routine (zk1/jir1, zk2/jir2,
            // zk3/jir3).
            i.invoice_uts = new Date();
            i.zki_code = "zk1";
            i.jir_code = "jir1";
            i.invoice_type = InvoiceType.INCOMING_INVOICE;
            i.warehouse_id = 1L;
            i.is_paid = true;
            // PaymentType 1 must exist, since its id and name are copied without a null check.
            // Journal 3 and user 1 are set only as plain ids.
            PaymentType pt = PaymentType.get(1L);
            InvoicePaymentType ipt = new InvoicePaymentType();
            ipt.payment_type_id = pt.id;
            ipt.payment_type_name = pt.name;
            ipt.amount = BDecimal.ZERO;
            i.getPaymentTypes().add(ipt);
            i.journal_id = 3L;
            i.user_id = 1L;
            i.save();

            InvoiceItem ii = new InvoiceItem();
            // Items are saved after the invoice because they reference i.id, which is read only
            // after i.save().
            ii.invoice_id = i.id;
            Product p = Product.getProductByName("Vino iz butelje");
            ii.product_id = p.id;
            ii.tax_group_id = p.tax_group_id;
            // Price, price with tax and tax group are copied from the product, so the item
            // reflects the product's current stored data.
            ii.price = p.price;
            ii.price_with_tax=p.price_with_tax;
            ii.quantity= new BDecimal(10);
            ii.discount_factor=BDecimal.ZERO;
            ii.save();

            InvoiceItem ii2 = new InvoiceItem();
            ii2.invoice_id = i.id;
            Product p2 = Product.getProductByName("Vino Krauthacker 1L");
            ii2.product_id = p2.id;
            ii2.tax_group_id = p2.tax_group_id;
            ii2.price = p2.price;
            ii2.price_with_tax=p2.price_with_tax;
            ii2.quantity= new BDecimal(10);
            ii2.discount_factor=BDecimal.ZERO;
            ii2.save();

            InvoiceItem ii3 = new InvoiceItem();
            ii3.invoice_id = i.id;
            Product p3 = Product.getProductByName("\u017dganci");
            ii3.product_id = p3.id;
            ii3.tax_group_id = p3.tax_group_id;
            ii3.price = p3.price;
            ii3.price_with_tax=p3.price_with_tax;
            ii3.quantity= new BDecimal(10);
            ii3.discount_factor=BDecimal.ZERO;
            ii3.save();

            InvoiceItem ii4 = new InvoiceItem();
            ii4.invoice_id = i.id;
            Product p4 = Product.getProductByName("Kava s mlijekom");
            ii4.product_id = p4.id;
            ii4.tax_group_id = p4.tax_group_id;
            ii4.price = p4.price;
            ii4.price_with_tax=p4.price_with_tax;
            ii4.quantity= new BDecimal(2);
            ii4.discount_factor=BDecimal.ZERO;
            ii4.save();

            Log.debug("ulazRobe", "Data prepared.");

            // A BusinessError is only printed, so success() below is still reached even when the
            // warehouse update fails.
            try {
                WarehouseBLL.updateWarehouseByInputInvoice(i.id);
            } catch (BusinessError e) {
                e.printStackTrace();
            }
            DbSession.success();
        } finally {
            // end() runs in finally, so the transaction is closed even when an exception escapes
            // the block.
            DbSession.end();
        }

        // Runs after the transaction has ended, on the invoice id saved inside it.
        Billing.recalculateInvoicePrices(i.id);

        Log.debug("ulazRobe", "End");
    }

    /**
     * Sales invoice for partner 1 with ten units each of the four products received in ulazRobe.
     * Stock is taken out through updateWarehouseByOutputInvoice.
     */
    public static void prodaja1() {
        Log.debug("prodaja1", "Start");
        Invoice i = new Invoice();
        DbSession.begin();
        try {
            i.invoice_uts = new Date();
            i.zki_code = "zk2";
            i.jir_code = "jir2";
            i.invoice_type = InvoiceType.INVOICE;
            i.warehouse_id = 1L;
            i.is_paid = true;
            PaymentType pt = PaymentType.get(1L);
            InvoicePaymentType ipt = new InvoicePaymentType();
            ipt.payment_type_id = pt.id;
            ipt.payment_type_name = pt.name;
            ipt.amount = BDecimal.ZERO;
            i.getPaymentTypes().add(ipt);
            i.journal_id = 3L;
            i.user_id = 1L;
            // Only this sale sets a partner; prodaja2 leaves partner_id unset.
            i.partner_id = 1L;

            i.save();

            InvoiceItem ii = new InvoiceItem();
            ii.invoice_id = i.id;
            Product p = Product.getProductByName("Vino iz butelje");
            ii.product_id = p.id;
            ii.tax_group_id = p.tax_group_id;
            ii.quantity= new BDecimal(10);
            ii.price = p.price;
            ii.price_with_tax = p.price_with_tax;
            ii.discount_factor = BDecimal.ZERO;
            ii.save();

            InvoiceItem ii2 = new InvoiceItem();
            ii2.invoice_id = i.id;
            Product p2 = Product.getProductByName("Vino Krauthacker 1L");
            ii2.product_id = p2.id;
            ii2.tax_group_id = p2.tax_group_id;
            ii2.quantity= new BDecimal(10);
            ii2.price = p2.price;
            ii2.price_with_tax = p2.price_with_tax;
            ii2.discount_factor = BDecimal.ZERO;
            ii2.save();

            InvoiceItem ii3 = new InvoiceItem();
            ii3.invoice_id = i.id;
            Product p3 = Product.getProductByName("\u017dganci");
            ii3.product_id = p3.id;
            ii3.tax_group_id = p3.tax_group_id;
            ii3.quantity= new BDecimal(10);
            ii3.price = p3.price;
            ii3.price_with_tax = p3.price_with_tax;
            ii3.discount_factor = BDecimal.ZERO;
            ii3.save();

            InvoiceItem ii4 = new InvoiceItem();
            ii4.invoice_id = i.id;
            Product p4 = Product.getProductByName("Kava s mlijekom");
            ii4.product_id = p4.id;
            ii4.tax_group_id = p4.tax_group_id;
            ii4.quantity= new BDecimal(10);
            ii4.price = p4.price;
            ii4.price_with_tax = p4.price_with_tax;
            ii4.discount_factor = BDecimal.ZERO;
            ii4.save();

            Log.debug("prodaja1", "Data prepared.");

            try {
                WarehouseBLL.updateWarehouseByOutputInvoice(i.id);
            } catch (BusinessError e) {
                e.printStackTrace();
            }
            DbSession.success();
        } finally {
            DbSession.end();
        }

        Billing.recalculateInvoicePrices(i.id);

        Log.debug("prodaja1", "End");
    }

    /**
     * Second sale without a partner: 2 units of one product, 1 of another and 2 of a third. Two of
     * these products were not part of the goods receipt in ulazRobe.
     */
    public static void prodaja2() {
        Log.debug("prodaja2", "Start");
        Invoice i = new Invoice();
        DbSession.begin();
        try {
            i.invoice_uts = new Date();
            i.zki_code = "zk3";
            i.jir_code = "jir3";
            i.invoice_type = InvoiceType.INVOICE;
            i.warehouse_id = 1L;
            i.is_paid = true;
            PaymentType pt = PaymentType.get(1L);
            InvoicePaymentType ipt = new InvoicePaymentType();
            ipt.payment_type_id = pt.id;
            ipt.payment_type_name = pt.name;
            ipt.amount = BDecimal.ZERO;
            i.getPaymentTypes().add(ipt);
            i.journal_id = 3L;
            i.user_id = 1L;
            i.save();

            InvoiceItem ii = new InvoiceItem();
            ii.invoice_id = i.id;
            Product p = Product.getProductByName("Kava s mlijekom");
            ii.product_id = p.id;
            ii.tax_group_id = p.tax_group_id;
            ii.quantity= new BDecimal(2);
            ii.price = p.price;
            ii.price_with_tax = p.price_with_tax;
            ii.discount_factor = BDecimal.ZERO;
            ii.save();

            InvoiceItem ii2 = new InvoiceItem();
            ii2.invoice_id = i.id;
            Product p2 = Product.getProductByName("Prirodni sok");
            ii2.product_id = p2.id;
            ii2.tax_group_id = p2.tax_group_id;
            ii2.quantity= BDecimal.ONE;
            ii2.price = p2.price;
            ii2.price_with_tax = p2.price_with_tax;
            ii2.discount_factor = BDecimal.ZERO;
            ii2.save();

            InvoiceItem ii3 = new InvoiceItem();
            ii3.invoice_id = i.id;
            Product p3 = Product.getProductByName("Pizza");
            ii3.product_id = p3.id;
            ii3.tax_group_id = p3.tax_group_id;
            ii3.quantity= new BDecimal(2);
            ii3.price = p3.price;
            ii3.price_with_tax = p3.price_with_tax;
            ii3.discount_factor = BDecimal.ZERO;
            ii3.save();

            Log.debug("prodaja2", "Data prepared.");

            try {
                WarehouseBLL.updateWarehouseByOutputInvoice(i.id);
            } catch (BusinessError e) {
                e.printStackTrace();
            }
            DbSession.success();
        } finally {
            DbSession.end();
        }

        Billing.recalculateInvoicePrices(i.id);

        Log.debug("prodaja2", "End");
    }

    /**
     * Logs the price with tax for two fixed net amounts, each in a tax group found by reference,
     * with zero discount. Nothing is compared against an expected value.
     */
    public static void priceWithTax() {
        IBillingCalculations billingCalculations = BillingFactory.getBillingCalculations();

        TaxGroup taxgroup = TaxGroup.getTaxGroupByRef("Alkoholna pi\u0107a");

        // Every call in this class passes BDecimal.ZERO and null as the last two arguments, so
        // only the tax group and the net price vary.
        BDecimal pricewithTax = billingCalculations.calculatePriceWithTax(taxgroup.id,new BDecimal("5.46875"),BDecimal.ZERO, null);
        Log.debug("priceWithTax", "5.46875   ->   "+pricewithTax);

        pricewithTax = billingCalculations.calculatePriceWithTax(TaxGroup.getTaxGroupByRef("PDV 25%").id,new BDecimal(16),BDecimal.ZERO, null);
        Log.debug("priceWithTax", "16   ->   "+pricewithTax);
    }

    /**
     * Checks prices with tax directly and after a round trip through product 1. A tax group or
     * product not found is skipped silently, not reported.
     */
    public static void testPrices() {
        IBillingCalculations billingCalculations = BillingFactory.getBillingCalculations();

        {
            TaxGroup taxGroup = TaxGroup.getTaxGroupByRef("DDV 22%");
            if (taxGroup != null) {
                // Expected values are the net price times 1.22 with no rounding, e.g. 1.23 × 1.22
                // = 1.5006 and 145.26 × 1.22 = 177.2172.
                testPriceWithTax("1.23", "1.5006", taxGroup.id, billingCalculations);
                testPriceWithTax("145.26", "177.2172", taxGroup.id, billingCalculations);
                testPriceWithTax("0.14", "0.1708", taxGroup.id, billingCalculations);
                testPriceWithTax("23.98", "29.2556", taxGroup.id, billingCalculations);

                // Changes product 1's tax group and price and commits them, so this check alters
                // stored product data.
                Product p = Product.get(1L);
                if (p != null) {
                    p.tax_group_id = taxGroup.id;
                    testPriceOnProduct(p, "1.23", "1.5006", billingCalculations, false);
                    testPriceOnProduct(p, "145.26", "177.2172", billingCalculations, false);
                    testPriceOnProduct(p, "0.14", "0.1708", billingCalculations, false);
                    testPriceOnProduct(p, "23.98", "29.2556", billingCalculations, false);
                }
            }
        }

        {
            TaxGroup taxGroup = TaxGroup.getTaxGroupByRef("DDV 9,5%");
            if (taxGroup != null) {
                // Here the factor is 1.095, again unrounded: 48.65 × 1.095 = 53.27175 and 0.16 ×
                // 1.095 = 0.1752.
                testPriceWithTax("48.65", "53.27175", taxGroup.id, billingCalculations);
                testPriceWithTax("12.25", "13.41375", taxGroup.id, billingCalculations);
                testPriceWithTax("0.16", "0.1752", taxGroup.id, billingCalculations);
                testPriceWithTax("167.67", "183.59865", taxGroup.id, billingCalculations);
            }
        }

    }

    /**
     * Overload that only logs mismatches and never throws.
     */
    private static void testPriceWithTax(String price, String expected, long taxGroupId, IBillingCalculations billingCalculations) {
        testPriceWithTax(price, expected, taxGroupId, billingCalculations, false);
    }

    /**
     * Builds the log line from plain strings of the net and calculated prices, then compares the
     * result to the expected value with BDecimal.equals. On a mismatch it prefixes ERROR and
     * throws AssertionError only when throwException is set.
     */
    private static void testPriceWithTax(String price, String expectedXX, long taxGroupId, IBillingCalculations billingCalculations, boolean throwException) {
        BDecimal price1 = new BDecimal(price);
        BDecimal calculatedPrice = billingCalculations.calculatePriceWithTax(taxGroupId, price1, BDecimal.ZERO, null);
        String priceText = price1.toPlainString();
        String calculatedText = calculatedPrice.toPlainString();
        String msg = priceText + "   ->   " + calculatedText + "   |  expected: " + expectedXX;
        if (calculatedPrice.equals(new BDecimal(expectedXX))) {
            Log.debug("CALCULATE_PRICE", msg);
        } else {
            msg = "ERROR ==== " + msg;
            Log.debug("CALCULATE_PRICE", msg);
            if (throwException) throw new AssertionError(msg);
        }
    }

    /**
     * Same check as testPriceWithTax, but on the value stored in the database. The product gets
     * the net price and its computed price with tax, is committed, and is then read back.
     */
    private static void testPriceOnProduct(Product p, String price, String expectedXX, IBillingCalculations billingCalculations, boolean throwException) {
        p.price = new BDecimal(price);
        p.price_with_tax = billingCalculations.calculatePriceWithTax(p.tax_group_id, p.price, BDecimal.ZERO, null);
        p.saveAndCommit();

        // reload the product from the database after clearing the session cache
        DbSession.getSession().clear();
        // Reassigns only the local p to a freshly loaded instance, so the comparison below sees
        // the persisted values, not those set above. The caller's object is not replaced.
        p = Product.get(p.id);

        String priceText = p.price.toPlainString();
        String priceWithTaxText = p.price_with_tax.toPlainString();
        String msg = priceText + "   ->   " + priceWithTaxText + "   |  expected: " + expectedXX;
        if (p.price_with_tax.equals(new BDecimal(expectedXX))) {
            Log.debug("CALCULATE_PRICE_ON_PRODUCT", msg);
        } else {
            msg = "ERROR ==== " + msg;
            Log.debug("CALCULATE_PRICE_ON_PRODUCT", msg);
            if (throwException) throw new AssertionError(msg);
        }
    }

    public static void testTaxCalculatorAndInvoice() {
    }

    private static boolean same(BDecimal d1, BDecimal d2) {
        return d1.roundP().same(d2.roundP());
    }

}
