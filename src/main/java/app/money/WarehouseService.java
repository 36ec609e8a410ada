/*
 * Checks whether warehouse stock covers the goods on invoices and orders, and writes invoice and
 * inventory quantities into per-warehouse stock rows. The check methods return OK unless
 * AppSettings.isAlwaysEnabled() is true, and for invoices the type must also pass affectsStock. A
 * check adds what the document already holds for a product to the requested quantity and compares
 * the total with its WarehouseStock row; composite products are expanded into their parts through
 * measure-unit factors. The update path validates an invoice, adds signed item quantities to
 * stock, lists composite parts on one issue slip, and then marks the invoice so it cannot be
 * applied twice.
 */
package app.money;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.monitor.Log;

import app.model.Inventory;
import app.model.InventoryItem;
import app.model.Invoice2;
import app.model.MeasureUnit;
import app.model.InvoiceItem;
import app.model.Order;
import app.model.OrderItem;
import app.model.Partner;
import app.model.Product;
import app.model.ProductPart;
import app.model.WarehouseStock;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import app.config.AppSettings;
import error.AppException;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;

public class WarehouseService {
	/**
	 * Within the check loops, NOT_ENOUGH_STOCK outranks MINIMUM_REACHED, which outranks OK.
	 */
	public enum StockStatus {NOT_ENOUGH_STOCK, MINIMUM_REACHED, OK};

	/**
	 * Check stock quantities for invoice.
	 *
	 * @param invoice
	 * @return
	 */
	static public StockStatus checkInvoiceStock(Invoice2 invoice) {
		// When the setting is off or the type does not take goods out, products are never loaded
		// and the result is OK.
		if (!AppSettings.isAlwaysEnabled() || !affectsStock(invoice.invoiceType))
			return StockStatus.OK;
		else {
			StockStatus status = StockStatus.OK;

			for (InvoiceItem ii : invoice.getItems()) {
				// The increase is ZERO, so the checked amount is only what the invoice itself
				// holds for the product, summed over every line, including lines where it is a
				// composite part.
				StockStatus check = checkProductStock(Product.loadById(ii.productId), Money.ZERO, invoice);
				// Nothing outranks NOT_ENOUGH_STOCK, so scanning stops; MINIMUM_REACHED is kept
				// while later items may still lack stock.
				if (check == StockStatus.NOT_ENOUGH_STOCK) {
					status = check;
					break;
				} else if (check == StockStatus.MINIMUM_REACHED) {
					status = check;
				}
			}

			return status;
		}
	}

	/**
	 * A product on several lines that lacks stock appears once per line, because each line is
	 * checked against the same invoice-wide total.
	 */
	static public String[] getOutOfStockItems(Invoice2 invoice) {
		ArrayList<String> result = new ArrayList<>();

		if (AppSettings.isAlwaysEnabled() && affectsStock(invoice.invoiceType)) {
			for (InvoiceItem ii : invoice.getItems()) {
				StockStatus check = checkProductStock(Product.loadById(ii.productId), Money.ZERO, invoice);
				if (check == StockStatus.NOT_ENOUGH_STOCK) {
					result.add(ii.productName);
				}
			}
		}
		return result.toArray(new String[result.size()]);
	}

	static public StockStatus checkIncomingInvoiceStock(Invoice2 invoice) {
		if (!AppSettings.isAlwaysEnabled() || invoice.invoiceType != InvoiceType.INCOMING_INVOICE) {
			return StockStatus.OK;
		} else { // Use INVOICE to make sure it looks like a sales invoice
			// INCOMING_INVOICE fails affectsStock, so the checks would return OK; posing as
			// INVOICE makes them run, and the real type is put back afterwards.
			InvoiceType backupType = invoice.invoiceType;
			invoice.invoiceType = InvoiceType.INVOICE;
			StockStatus status = checkInvoiceStock(invoice);
			invoice.invoiceType = backupType;
			return status;
		}
	}

	 /**
	 * Check stock in product or on its parts.
	 *
	 * @param product
	 * @param increase
	 * @param invoice
	 * @return
	 */
	static public StockStatus checkProductStock(Product product, Money increase, Invoice2 invoice) {
		// The warehouse partner id is the warehouse that invoice stock is checked against.
		if (AppSettings.isAlwaysEnabled() && affectsStock(invoice.invoiceType)) {
			return checkStockForInvoice(product, increase, Partner.getWarehousePartnerId(), invoice);
		} else return StockStatus.OK;
	}

	/**
	 * Unlike the invoice check, no document type filter applies to orders.
	 */
	static public StockStatus checkProductStockForOrder(Product product, Money increase, Order order) {
		if (AppSettings.isAlwaysEnabled()) {
			return checkStockForOrder(product, increase, Partner.getWarehousePartnerId(), order);
		} else return StockStatus.OK;
	}

	/**
	 * Only INVOICE, INTERNAL and INCOMING_RETURN count; null and every other type give false.
	 */
	public static boolean affectsStock(InvoiceType type) {
		if (type != null) {
			switch (type) {
			case INVOICE:
			case INTERNAL:
			case INCOMING_RETURN:
				return true;
			default:
				return false;
			}
		} else return false;
	}


	/**
	 * Direct lines add their quantity; composite lines add each matching part converted to the
	 * part's own unit. Example: line quantity 2, part unit factor 1000, part quantity 0.5 and
	 * child unit factor 1 give 2 × 1000 × 0.5 ÷ 1 = 1000.
	 */
	private static Money sumQuantityInInvoice(Product product, Invoice2 invoice) {
		Money result = Money.ZERO;
		for (InvoiceItem ii : invoice.getItems()) {
			Product p = Product.loadById(ii.productId);
			if (product.equals(p)) {
				result = result.add(ii.quantity);
			} else if (p.composite) {
				for (ProductPart pp : p.getParts()) {
					if (product.rowId.equals(pp.childProductId)) {
						MeasureUnit definedMeasure = MeasureUnit.findById(pp.measureId);
						MeasureUnit par = MeasureUnit.findById(Product.loadById(pp.childProductId).measureId);
						Money quantity = ii.quantity.multiply(definedMeasure.quantity).multiply(pp.quantity).dividePrecision(par.quantity);
						result = result.add(quantity);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Same summing as the invoice variant, over order items.
	 */
	private static Money sumQuantityInOrder(Product product, Order order) {
		Money result = Money.ZERO;
		for (OrderItem ii : order.getItems()) {
			Product p = Product.loadById(ii.productId);
			if (product.equals(p)) {
				result = result.add(ii.quantity);
			} else if (p.composite) {
				for (ProductPart pp : p.getParts()) {
					if (product.rowId.equals(pp.childProductId)) {
						MeasureUnit definedMeasure = MeasureUnit.findById(pp.measureId);
						MeasureUnit par = MeasureUnit.findById(Product.loadById(pp.childProductId).measureId);
						Money quantity = ii.quantity.multiply(definedMeasure.quantity).multiply(pp.quantity).dividePrecision(par.quantity);
						result = result.add(quantity);
					}
				}
			}
		}
		return result;

	}

	/**
	 * For tracked products, a missing row, stock of zero or less, or an expected amount above
	 * stock means NOT_ENOUGH_STOCK. Otherwise, stock not above minimum plus expected gives
	 * MINIMUM_REACHED. Example: stock 10, minimum 3, expected 7 gives 10 > 10 false, so
	 * MINIMUM_REACHED; expected 6 gives 10 > 9, so OK.
	 */
	private static StockStatus checkStockLevel(Product product, Money expectedQuantity, WarehouseStock stock) {

		if (product.trackWarehouse) {
			if (stock == null || !stock.quantity.greaterThan(0) || expectedQuantity.greaterThan(stock.quantity)) {
				return StockStatus.NOT_ENOUGH_STOCK;
			}
			// A null minimum counts as zero, so stock exactly equal to the expected amount still
			// reports MINIMUM_REACHED.
			Money minStock = product.minStock != null ? product.minStock : Money.ZERO;
			if (!stock.quantity.greaterThan(minStock.add(expectedQuantity))) {
				// remaining stock after the expected quantity reaches the minimum stock
				return StockStatus.MINIMUM_REACHED;
			} else {
				return StockStatus.OK;
			}
		} else {
			return StockStatus.OK;
		}
	}

	/**
	 * A tracked product is checked as itself even if it is composite; parts are checked only for
	 * untracked composites; any other product is OK.
	 */
	private static StockStatus checkStockForInvoice(Product product, Money expectedQuantity, Long idPartner, Invoice2 invoice) {

		StockStatus status;

		if (product.trackWarehouse) {
			Money pendingQuantity = sumQuantityInInvoice(product, invoice);
			expectedQuantity = expectedQuantity.add(pendingQuantity);
			WarehouseStock s = WarehouseStock.findByWarehouseAndProduct(idPartner, product.rowId);

			status = checkStockLevel(product, expectedQuantity, s);
		} else if (product.composite) {
			status = StockStatus.OK;
			for (ProductPart item : product.getParts()) {
				Product p = Product.loadById(item.childProductId);
				if (!p.trackWarehouse) {
					continue;
				}
				// The expected quantity is converted to the part's unit, then the invoice's own
				// total for that part is added; that total already includes this composite's
				// lines.
				Money quantity = expectedQuantity.multiply(MeasureUnit.findById(item.measureId).quantity).multiply(item.quantity)
						.dividePrecision(MeasureUnit.findById(p.measureId).quantity).add(sumQuantityInInvoice(p, invoice));
				WarehouseStock s = WarehouseStock.findByWarehouseAndProduct(idPartner, p.rowId);
				StockStatus newStatus = checkStockLevel(p, quantity, s);

				// As in checkInvoiceStock, the first part without stock ends the scan.
				if (newStatus == StockStatus.NOT_ENOUGH_STOCK) {
					status = newStatus;
					break;
				} else if (newStatus == StockStatus.MINIMUM_REACHED) {
					status = newStatus;
				}
			}
		} else {
			status = StockStatus.OK;
		}

		return status;
	}

	/**
	 * Order counterpart of checkStockForInvoice, summing order items instead of invoice items.
	 */
	private static StockStatus checkStockForOrder(Product product, Money expectedQuantity, Long idPartner, Order order) {
		StockStatus status;

		if (product.trackWarehouse) {
			Money pendingQuantity = sumQuantityInOrder(product, order);
			expectedQuantity = expectedQuantity.add(pendingQuantity);
			WarehouseStock s = WarehouseStock.findByWarehouseAndProduct(idPartner, product.rowId);

			status = checkStockLevel(product, expectedQuantity, s);
		} else if (product.composite) {
			status = StockStatus.OK;
			for (ProductPart item : product.getParts()) {
				Product p = Product.loadById(item.childProductId);
				if (!p.trackWarehouse) {
					continue;
				}
				Money quantity = expectedQuantity.multiply(MeasureUnit.findById(item.measureId).quantity).multiply(item.quantity)
						.dividePrecision(MeasureUnit.findById(p.measureId).quantity).add(sumQuantityInOrder(p, order));
				WarehouseStock s = WarehouseStock.findByWarehouseAndProduct(idPartner, p.rowId);
				StockStatus newStatus = checkStockLevel(p, quantity, s);

				if (newStatus == StockStatus.NOT_ENOUGH_STOCK) {
					status = newStatus;
					break;
				} else if (newStatus == StockStatus.MINIMUM_REACHED) {
					status = newStatus;
				}
			}
		} else {
			status = StockStatus.OK;
		}

		return status;
	}

	/**
	 * Same type set as affectsStock; the update path uses this one, so both must change together.
	 */
	public static boolean isAffectingStock(InvoiceType type) {
		if (type != null) {
			switch (type) {
			case INVOICE:
			case INTERNAL:
			case INCOMING_RETURN:
				return true;
			default:
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Overwrites the stored quantity; a missing row is created with a new uid. The try only
	 * guarantees the end log line.
	 */
	private static void setQuantityOnWarehouse(long warehouseId, long productId, Money quantity) {
		Log.debug("WarehouseBLL", "setQuantityOnWarehouse start");
		WarehouseStock stock = WarehouseStock.findByWarehouseAndProduct(warehouseId, productId);
		try {
			if (stock == null) {
				stock = new WarehouseStock();
				stock.warehouseItemUid = Format.getNewUid();
				stock.quantity = quantity;
				stock.warehouseId= warehouseId;
				stock.productId = productId;
				stock.save();
			} else {
				stock.quantity = quantity;
				stock.save();
			}
		} finally {
			Log.debug("WarehouseBLL", "setQuantityOnWarehouse end");
		}
	}

	/**
	 * Adds the signed delta to the stored quantity; with no row, the delta itself becomes the
	 * stock, so a first outgoing document creates negative stock.
	 */
	private static void updateQuantityOnWarehouse(long warehouseId, long productId, Money quantity) {
		Log.debug("WarehouseBLL", "updateQuantityOnWarehouse start");

		WarehouseStock stock = WarehouseStock.findByWarehouseAndProduct(warehouseId, productId);
		try {
			if (stock == null) {
				stock = new WarehouseStock();
				stock.warehouseItemUid = Format.getNewUid();
				stock.quantity = quantity;
				stock.warehouseId= warehouseId;
				stock.productId = productId;
				stock.save();
			} else {
				stock.quantity = quantity.add(stock.quantity);
				stock.save();
			}
		} finally {
			Log.debug("WarehouseBLL", "updateQuantityOnWarehouse end");
		}
	}

	/**
	 * Types rejected by isNotIncomming cannot pass. Any RuntimeException, for example while
	 * loading or dereferencing the invoice, is reported and rethrown as a warehouse update error.
	 */
	public static void updateWarehouseByInputInvoice(long invoiceId) throws BillingException {
		Log.debug("WarehouseBLL", "updateWarehouseByInputInvoice start");
		try {
			Invoice2 invoice = Invoice2.findById(invoiceId);

			if (InvoiceType.isNotIncomming(invoice.invoiceType)) {
				throw new BillingException(R.string.error_invoice_invalid_type);
			}

			updateWarehouseByInvoice(invoice);
		} catch (RuntimeException e) {
			CrashReporter.reportException(e);
			throw new BillingException(R.string.error_warehouse_update);
		} finally {
			Log.debug("WarehouseBLL", "updateWarehouseByInputInvoice end");
		}
	}

	/**
	 * Each item sets an absolute quantity, so a product listed twice ends with its last item's
	 * quantity. Only stock rows are written; the inventory record itself is not changed here.
	 */
	public static void updateWarehouseByInventory(Inventory inventory) throws BillingException {

		Log.debug("WarehouseBLL", "updateWarehouseByInventory start");

		if (inventory == null) {
			throw new BillingException(R.string.error_inventory_not_found);
		}
		if (inventory.warehouseId == null) {
			throw new BillingException(R.string.error_missing_warehouse);
		}
		if (inventory.dateConfirm != null) {
			throw new BillingException(R.string.error_warehouse_already_updated);
		}

		for (InventoryItem item : inventory.getLoadedItems()) {
			setQuantityOnWarehouse(inventory.warehouseId, item.productId, item.quantity);
		}

		Log.debug("WarehouseBLL", "updateWarehouseByInventory end");
	}

	/**
	 * The warehouseUpdated flag, set and saved at the end, makes a second call for the same
	 * invoice throw.
	 */
	public static void updateWarehouseByInvoice(Invoice2 invoice) throws BillingException {
		Log.debug("WarehouseBLL", "updateWarehouseByInvoice start");

		if (invoice == null) {
			throw new BillingException(R.string.error_invoice_not_found);
		}
		if (invoice.invoiceType == null) {
			throw new BillingException(R.string.error_invoice_insufficient_data);
		}
		if (invoice.warehouseId == null) {
			throw new BillingException(R.string.error_missing_warehouse);
		}
		if (invoice.warehouseUpdated) {
			throw new BillingException(R.string.error_warehouse_already_updated);
		}

		// Items are reloaded by the invoice's row id, so only stored items are applied.
		ArrayList<InvoiceItem> invoiceItems = InvoiceItem.findAllByInvoiceId(invoice.rowId);

		Invoice2 deliverySlip = null;
		for (InvoiceItem invoiceItem : invoiceItems) {
			Log.debug("updateWarehouseByInvoice", "InvoiceItem.id=" + invoiceItem.rowId);

			Product product = Product.loadById(invoiceItem.productId);
			Log.debug("updateWarehouseByInvoice", "ii.product_id=" + invoiceItem.productId);

			Money quantity = invoiceItem.quantity;

			// A null quantity applies as zero, which still creates a stock row if none exists.
			if (quantity == null)
				quantity = Money.ZERO;

			// Example: a sales invoice line of 5 becomes −5, while an incoming invoice adds 5.
			if (isAffectingStock(invoice.invoiceType)) {
				// documents that take goods out of the warehouse decrease the stock
				quantity = quantity.negate();
			}

			// Untracked non-composite products leave stock untouched; composite products update
			// every part whatever the tracking flags.
			if (product.trackWarehouse && !product.composite) {
				updateQuantityOnWarehouse(invoice.warehouseId, product.rowId, quantity);
			} else if (product.composite) {
				// One issue slip per invoice, created only when a composite appears; other
				// AppExceptions are wrapped with their error code.
				if (deliverySlip == null) {
					try {
						deliverySlip = JournalManager.createInvoice(InvoiceType.ISSUE_SLIP);
					} catch (BillingException e) {
						throw e;
					} catch (AppException e) {
						throw new BillingException(e.getErrorCode(), e);
					}
				}

				for (ProductPart productPart : Product.findPartsByProduct(product.rowId)) {
					Log.debug("updateWarehouseByInvoice", "ProductPart.id=" + productPart.rowId);
					// izračunaj količinu komadnog artikla u posebnoj varijabli
					MeasureUnit definedMeasure = MeasureUnit.findById(productPart.measureId);
					Product childProduct = Product.loadById(productPart.childProductId);
					MeasureUnit par = MeasureUnit.findById(childProduct.measureId);
					// Same unit conversion as sumQuantityInInvoice; the sign comes from quantity,
					// so sales lower part stock.
					Money quantityPart = quantity.multiply(definedMeasure.quantity).multiply(productPart.quantity)
							.dividePrecision(par.quantity);
					updateQuantityOnWarehouse(invoice.warehouseId, productPart.childProductId, quantityPart);

					// The slip gets the opposite sign, so a sales deduction of −1000 becomes 1000
					// on the slip.
					deliverySlip.addOrMergeProduct(childProduct, quantityPart.negate(), false);
				}
			}
		}

		// The slip is finished only after every item has been applied.
		if (deliverySlip != null) {
			deliverySlip.resolveReceipt();
			deliverySlip.delivered = true;
			deliverySlip.save();
		}

		invoice.warehouseUpdated = true;

		invoice.save();
		Log.debug("WarehouseBLL", "updateWarehouseByInvoice end");
	}

	/**
	 * Mirror of the input variant: incoming types are rejected here.
	 */
	public static void updateWarehouseByOutputInvoice(long invoiceId) throws BillingException {
		Log.debug("WarehouseBLL", "updateWarehouseByOutputInvoice start");
		try {
			Invoice2 invoice = Invoice2.findById(invoiceId);

			if (!InvoiceType.isNotIncomming(invoice.invoiceType)) {
				throw new BillingException(R.string.error_invoice_invalid_type);
			}

			updateWarehouseByInvoice(invoice);
		} catch (RuntimeException e) {
			CrashReporter.reportException(e);
			throw new BillingException(R.string.error_warehouse_update);
		} finally {
			Log.debug("WarehouseBLL", "updateWarehouseByOutputInvoice end");
		}
	}
	
}
