/*
 * Fills the database with random test data in bulk: users, partners and products, then invoices
 * whose items point at rows picked at random. Each generator wraps its whole loop in one DbSession
 * transaction and calls success only after the last save. generateLotsOfData runs the generators
 * in dependency order, because generateProducts and generateInvoices draw their foreign keys with
 * ORDER BY RANDOM() LIMIT 1 queries over rows that must already exist.
 */
package eu.ralsaren.pantheonra.test;

import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.BillingFactory;
import eu.ralsaren.pantheonra.businesslogic.IBillingCalculations;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.Journal;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.Format;

import java.util.Date;

public class StressTest {
	
	/**
	 * Maps Math.random() to 0..1000000, takes that modulo the range size high+1-low, and adds low.
	 * Example with low=1, high=10: 0.4567891 rounds to 456789, 456789 % 10 = 9, so the result is
	 * 10.
	 */
	public static Long randomLong(Long low, Long high) {
		//dobije random long između low i high INKLUZIVNO
		//low <= ret <= high
		Long retval = low + Math.round(Math.random()*1000000) % (high+1-low);
		return retval;
	}
	
	public static void generateUsers(Long no_of_objects) {

		Long i;

		Log.debug("generateLotsOfData", "Making users");

		DbSession.begin();
		try {			
			for (i = 0L; i < no_of_objects; ++i) {
				User p = new User();
				// save user in database
				p.user_uid = Format.getNewUid();
				p.domain_name = Settings.getSiteRef();
				p.setUserName("user" + String.valueOf(i));
				p.setPassword("u");
				p.save();
			}
			// Every user shares this one transaction. success is reached only after all saves in
			// the loop have returned.
			DbSession.success();			
		} finally {
			DbSession.end();
		}

	}

	public static void generatePartners(Long no_of_objects) {

		Long i;

		Log.debug("generateLotsOfData", "Making partners");

		DbSession.begin();
		try {
			for (i = 0L; i < no_of_objects; ++i) {

				Partner p = new Partner();
				p.name = "XPartner" + String.valueOf(i);
				p.first_name = "first_name" + String.valueOf(i);
				p.last_name = "last_name" + String.valueOf(i);				
				// Margin is a random fraction in [0, 1). oib and zip_code come from the index (i=3
				// gives 3000 and 30), so they repeat across runs.
				p.margin = new BDecimal(Math.random());
				p.oib = String.valueOf(i*1000);
				p.region = "region" + String.valueOf(i);
				p.street = "street" + String.valueOf(i);
				p.street_num = String.valueOf(i);
				p.town = "town" + String.valueOf(i);
				p.zip_code = String.valueOf(i*10);
				p.is_vat = (Math.random() <= 0.5);
				p.save();								

			}
			DbSession.success();
		} finally {
			DbSession.end();
		}

	}

	public static void generateProducts(Long no_of_objects) {

		Long i;
		IBillingCalculations billingCalculations;

		Log.debug("generateLotsOfData", "Making products");
		billingCalculations = BillingFactory.getBillingCalculations();		

		DbSession.begin();
		try {
			for (i = 0L; i < no_of_objects; ++i) {

				Product p = new Product();
				p.product_uid = Format.getNewUid();
				p.name = "Product" + String.valueOf(i);
				// Measure, tax group and product category are each picked at random from existing
				// rows. This class does not fill those tables, so they must be populated before
				// the run.
				p.measure_id = DbUtil.longSql("select measure_id value from am_measure ORDER BY RANDOM() LIMIT 1");
				p.tax_group_id = DbUtil.longSql("select tax_group_id value from bil_tax_group ORDER BY RANDOM() LIMIT 1");
				p.product_category_id = DbUtil.longSql("select product_category_id value from am_product_category ORDER BY RANDOM() LIMIT 1");
				p.name = "product" + String.valueOf(i);		
				
				// Price starts at 1..99. A draw of 91..99 is replaced by 999..9999, so roughly one
				// product in eleven is expensive.
				p.price = new BDecimal(randomLong(1L, 99L).doubleValue());
				if (p.price.above(90))
					p.price = new BDecimal(randomLong(999L, 9999L).doubleValue());
				
				// price_with_tax is derived from the randomly chosen tax group and the price.
				// price_fee is not assigned in this loop.
				p.price_with_tax = billingCalculations.calculatePriceWithTax(p.tax_group_id, p.price, p.price_fee, null); 					
				p.is_track_warehouse = (Math.random() <= 0.5);
				p.is_whole = (Math.random() <= 0.5);
				p.is_composite = (Math.random() <= 0.5);
				p.is_for_sale = (Math.random() <= 0.5);				
				p.save();															
			}
			DbSession.success();
		} finally {
			DbSession.end();
		}

	}

	public static void generateInvoices(Long no_of_objects) {

		Log.debug("generateLotsOfData", "Making invoices");

		DbSession.begin();
		try {
			
			// The warehouse and open-journal ids are read once and reused for every invoice.
			// getOpenJournal() is dereferenced directly, so a journal must be open.
			Long defWarehousId = Partner.getMainWarehouseId();
			Long defJournalID = Journal.getOpenJournal().id;
			
			for (int i = 0; i < no_of_objects; ++i) {

				Invoice p = new Invoice();
				p.invoice_uts = new Date();
				p.zki_code = "zki000" + String.valueOf(i);
				p.jir_code = "jir000" + String.valueOf(i);
				// About half the invoices come out incoming and half regular.
				if (Math.random() > 0.5)
					p.invoice_type = InvoiceType.INCOMING_INVOICE;
				else
					p.invoice_type = InvoiceType.INVOICE;
				
				p.warehouse_id = defWarehousId;
				p.journal_id = defJournalID;
				
				// Each invoice gets one zero-amount payment line with a random payment type.
				InvoicePaymentType ipt = new InvoicePaymentType();
				ipt.payment_type_id = DbUtil.longSql("select payment_type_id value from bil_payment_type ORDER BY RANDOM() LIMIT 1");
				ipt.amount = BDecimal.ZERO;
				p.getPaymentTypes().add(ipt);
				
				p.user_id = DbUtil.longSql("select user_id value from sec_user ORDER BY RANDOM() LIMIT 1");
				p.partner_id = DbUtil.longSql("select partner_id value from crm_partner ORDER BY RANDOM() LIMIT 1");
				p.is_paid = true;
				p.invoice_uid = Format.getNewUid();
				// The invoice is saved before its items because each item takes p.id as its
				// invoice_id.
				p.save();

				// An invoice normally gets 1..9 items. A draw of 10 (about one in ten) is replaced
				// by 15..50.
				Long no_of_items = randomLong(1L, 10L);
				if (no_of_items == 10) no_of_items = randomLong(15L, 50L); //ponekad ima puno stavki na računu
				
				for (int ico=0; ico< no_of_items; ico++) {

					InvoiceItem ii = new InvoiceItem();
					ii.invoice_id = p.id;
					ii.product_id = DbUtil.longSql("select product_id value from am_product ORDER BY RANDOM() LIMIT 1");
					//uzeti cijenu i ct od proizvoda
					Product pr = Product.get(ii.product_id);
					// The tax group and both prices are copied from the chosen product, so the
					// item matches that product's stored pricing.
					ii.tax_group_id = pr.tax_group_id;
					ii.price = pr.price;
					ii.price_with_tax = pr.price_with_tax;
					ii.quantity = new BDecimal(randomLong(1L, 10L).doubleValue()); // max 10 kom
					
					ii.discount_factor = BDecimal.ZERO;
					ii.invoice_item_uid = Format.getNewUid();
					
					// Every item gets the same constants, 123.0 and 150.0, whichever product was
					// chosen.
					ii.original_price = new BDecimal(123.0);
					ii.original_price_with_tax = new BDecimal(150.0);
					
					ii.save();
										
				}

			}
			
			DbSession.success();
		} finally {
			DbSession.end();
		}

	}

	/**
	 * Users and partners come before invoices, and products before invoice items, because later
	 * generators pick ids at random from rows the earlier ones saved. The run makes 10 users, 100
	 * partners, 400 products and 1000 invoices.
	 */
	public static void generateLotsOfData() {

		Log.debug("generateLotsOfData", "Start");

		generateUsers(10L);
		generatePartners(100L);
		generateProducts(400L);
		generateInvoices(1000L);
		
		Log.debug("generateLotsOfData", "End");

	}

}
