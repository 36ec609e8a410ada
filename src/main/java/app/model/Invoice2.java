/*
 * Keeps one document row of the tRA_Move table in step with its dependent rows: items, taxes,
 * payments, one move subject and print copies. The static finders build SQL over tRA_Move, while
 * readFields and writeTo map every column between a ContainerUtil and the public fields, for
 * cursor loads, database writes and the cloud JSON form. Child collections load lazily into
 * private caches on first access, and the editing methods work on those caches. saveWithStatus
 * upserts the row and then reconciles the cached payments and subject with the stored rows.
 * fromJson only parks the parsed payments and subject, so sync() must run after it to store them.
 */
package app.model;

import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import app.api.CloudPayloadHelper;
import app.api.JsonHelper;
import app.config.AppSettings;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import error.AppException;
import app.money.BillingException;
import app.money.BillingFactory;
import app.money.CashReceiptNumber;
import app.money.InternalDocumentNumber;
import app.money.InvoiceHandler;
import app.money.InvoiceNumber;
import app.money.JournalManager;
import app.money.Money;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import db.DbSession;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Invoice document stored in the {@code tRA_Move} table, together with its
 * items, taxes, payments, subject and print copies.
 */
public class Invoice2 extends SyncableEntity implements Entity2 {
	/**
	 * Pairs an invoice with a fiscal status and a display label; toString shows the invoice's
	 * receipt number, so it needs companyUnitId, deviceId and invoiceNum to be set, because
	 * otherwise getReceipt returns null.
	 */
	public static class InvoiceSummary {
		public Invoice2 invoice;
		public FiscalStatus status;
		public String label;

		public InvoiceSummary(Invoice2 invoice, FiscalStatus status, String label) {
			this.invoice = invoice;
			this.status = status;
			this.label = label;
		}

		@Override
		public String toString() {
			return invoice.getReceipt().toString();
		}
	}

	public enum FiscalStatus {
		FISCALIZED, NOT_FISCALIZED, FISCALIZATION_ERROR
	}

	/**
	 * Looked up by get(uid) and findByUidUpTo; filled from JSON, where readFields is passed false
	 * for the nullable flag.
	 */
	public String invoiceUid;
	/**
	 * Set to the receipt's text by resolveReceipt and cleared by resetNumber; findUnreferenced
	 * selects rows where this is still null.
	 */
	public String invoiceRef;
	public Long partnerId;
	public Long warehouseId;
	public Long userId;
	public Long journalId;
	public Long companyUnitId;
	public Long deviceId;
	/**
	 * Read by findCancellation, which follows it forward or searches for rows that point back at
	 * this invoice.
	 */
	public Long canceledByInvoiceId;
	/**
	 * Together with companyUnitId and deviceId, this decides whether getReceipt can build a
	 * number.
	 */
	public Long invoiceNum;
	public String paragonNumber;
	public InvoiceType invoiceType;
	public Date invoiceDate;

	/**
	 * Fiscal code.
	 */
	public String zkiCode;
	/**
	 * A non-empty value stops deleteCascade; a null value is what findUnsentToTaxAuthority selects
	 * on.
	 */
	public String jirCode;
	public boolean inPdv;
	/**
	 * Along with delivered, this decides in save() whether the row goes out as READY or as WORK,
	 * depending on invoiceType.
	 */
	public boolean paid;
	public boolean delivered;
	public boolean warehouseUpdated;
	public boolean canceled;
	public Money totalAmount;
	public Money totalAmountFee;
	public Money totalTax;
	public Money totalAmountWithTax;
	public Money paidAmount;
	public String note;
	public Date deliveryDate;
	public Date paymentDate;
	public String orderNumber;
	/**
	 * New items copy this factor; a null or zero value gives the item Money.ZERO instead.
	 */
	public Money discountFactor;
	public String acKey;
	public Long anDocTypeId;
	public String acDept;
	public Long anCurrencyId;
	public Money anFxRate;
	/**
	 * The first markPrinted call sets this flag; each later call adds an InvoiceCopyEntity row
	 * instead.
	 */
	public boolean printed;
	public Date vkrInvoiceDate;
	public String vkrInvoiceNumber;
	public String vkrSetNumber;
	public String vkrSerialNumber;
	/**
	 * Filled from the default locale's language on the first markPrinted call if it is still null.
	 */
	public String invoiceLanguage;
	/**
	 * readFields and writeTo do not handle this field, so it is not stored with the row; only the
	 * copy constructor carries it.
	 */
	public String extraValue;

	/**
	 * Lazy cache of the move subject; setSubjectInternal keeps partnerId equal to its partnerId.
	 */
	private MoveSubject subject;
	/**
	 * Lazy cache filled by getPayments; saveWithStatus writes this list back and deletes stored
	 * payments whose type is missing from it.
	 */
	private ArrayList<InvoicePayment> payments;
	/**
	 * Cached document number, built by getReceipt or resolveReceipt and cleared by resetNumber.
	 */
	private InvoiceNumber receipt;
	private ArrayList<InvoiceItem> items;
	/**
	 * Keyed by each tax's taxId cut to an int, so two taxes with the same id keep only the later
	 * one.
	 */
	private SparseArray<InvoiceTax> taxes;

	private ArrayList<InvoiceCopyEntity> prints;

	/**
	 * Payments parsed by fromJson and stored by sync() through setPaymentList; it stays null when
	 * the JSON has no payment_types.
	 */
	private ArrayList<InvoicePayment> paymentTypes;

	public static Invoice2 findById(long invoiceId) {
		return Entity.findById("tRA_Move", "invoice_id", Invoice2.class,
				Long.valueOf(invoiceId));
	}

	/**
	 * Returns the first row with this uid whose invoice_id is not above id; the query has no ORDER
	 * BY, so with several matches the database decides which row comes first.
	 */
	public static Invoice2 findByUidUpTo(String uid, long id) {
		String[] args = { uid, String.valueOf(id) };
		String Query = "SELECT * FROM tRA_Move WHERE invoice_uid = ? AND invoice_id <= ?";
		return Entity.queryFirst("tRA_Move", "invoice_id", Invoice2.class,
				Query, args);
	}

	/**
	 * Returns a single invoice, not a list: the first row when ordered by the first column of
	 * SELECT * in descending order.
	 */
	public static Invoice2 findAllNewestFirst() {
		return Entity.queryFirst("tRA_Move", "invoice_id", Invoice2.class,
				"SELECT * FROM tRA_Move ORDER BY 1 DESC", null);
	}

	/**
	 * Same ordering as findAllNewestFirst, limited to rows of one type; the type's SQL text is put
	 * straight into the query string.
	 */
	public static Invoice2 findByType(InvoiceType type) {
		String Type = Format.sqlEnum(type);
		String sql = ("SELECT * FROM tRA_Move WHERE invoice_type='" + Type + "'  ORDER BY 1 DESC");
		return Entity.queryFirst("tRA_Move", "invoice_id", Invoice2.class, sql, null);
	}

	/**
	 * Rows with a null invoice_ref, that is, rows that resolveReceipt has not yet given a
	 * reference.
	 */
	public static ArrayList<Invoice2> findUnreferenced() {
		return Entity.queryList("tRA_Move", "invoice_id", Invoice2.class,
				"SELECT * FROM tRA_Move WHERE invoice_ref is NULL", null);
	}

	/**
	 * When this is false, addOrMergeProduct and addOrSetProduct skip the search for an existing
	 * item of the same product and always add a new item row.
	 */
	private boolean isItemEditAllowed() {
		return AppSettings.isConsolidatePosition();
	}

	/**
	 * Each getter gets the current field value as its first argument. readPk and readSyncStatus
	 * are true only from loadFromCursor, so a JSON import never overwrites rowId or syncStatus.
	 */
	private void readFields(ContainerUtil r, boolean readPk, boolean readSyncStatus) throws AppException {
		if (readPk) {
			rowId = r.getLong(rowId, "invoice_id", false);
		}

		this.invoiceUid = r.getString(this.invoiceUid, "invoice_uid", false);
		this.invoiceRef = r.getString(this.invoiceRef, "invoice_ref", true);
		this.partnerId = r.getLong(this.partnerId, "partner_id", true);
		this.warehouseId = r.getLong(this.warehouseId, "warehouse_id", true);
		this.userId = r.getLong(this.userId, "user_id", true);
		this.journalId = r.getLong(this.journalId, "journal_id", true);
		this.companyUnitId = r.getLong(this.companyUnitId, "company_unit_id",true);
		this.deviceId = r.getLong(this.deviceId, "device_id", true);
		this.canceledByInvoiceId = r.getLong(this.canceledByInvoiceId, "canceled_by_invoice_id", true);
		this.invoiceNum = r.getLong(this.invoiceNum, "invoice_num", true);
		this.invoiceType = r.getInvoiceType(this.invoiceType, "invoice_type", true);
		this.invoiceDate = r.getDate(this.invoiceDate, "invoice_uts", true);
		this.zkiCode = r.getString(this.zkiCode, "zki_code", true);
		this.jirCode = r.getString(this.jirCode, "jir_code", true);
		this.inPdv = r.getBoolean(this.inPdv, "is_in_pdv");
		this.paid = r.getBoolean(this.paid, "is_paid");
		this.delivered = r.getBoolean(this.delivered, "is_delivered");
		this.warehouseUpdated = r.getBoolean(this.warehouseUpdated, "is_warehouse_updated");
		this.canceled = r.getBoolean(this.canceled, "is_canceled");
		this.totalAmount = r.getBDecimal(this.totalAmount, "total_amount", true);
		this.totalAmountFee = r.getBDecimal(this.totalAmountFee, "total_amount_fee",
				true);
		this.totalTax = r.getBDecimal(this.totalTax, "total_tax", true);
		this.totalAmountWithTax = r.getBDecimal(this.totalAmountWithTax, "total_amount_with_tax", true);
		this.paidAmount = r.getBDecimal(this.paidAmount, "paid_amount", true);
		this.note = r.getString(this.note, "note", true);
		this.deliveryDate = r.getDate(this.deliveryDate, "delivery_uts", true);
		this.paymentDate = r.getDate(this.paymentDate, "payment_uts", true);
		this.orderNumber = r.getString(this.orderNumber, "order_number", true);
		this.discountFactor = r.getBDecimal(this.discountFactor, "discount_factor",
				true);
		this.acKey = r.getString(this.acKey, "acKey", true);
		this.anDocTypeId = r.getLong(this.anDocTypeId, "anDocTypeId", true);
		this.acDept = r.getString(this.acDept, "acDept", true);
		this.anCurrencyId = r.getLong(this.anCurrencyId, "anCurrencyId", true);

		this.discountFactor = r.getBDecimal(this.discountFactor, "discount_factor", true);
		this.acKey = r.getString(this.acKey, "acKey", true);
		this.anDocTypeId = r.getLong(this.anDocTypeId, "anDocTypeId", true);
		this.acDept = r.getString(this.acDept, "acDept", true);
		this.anCurrencyId = r.getLong(this.anCurrencyId, "anCurrencyId", true);
		this.anFxRate = r.getBDecimal(this.anFxRate, "anFxRate", true);
		this.printed = r.getBoolean(this.printed, "is_printed");
		this.vkrInvoiceDate = r.getDate(this.vkrInvoiceDate, "adVKRInvoiceDate", true);
		this.vkrInvoiceNumber = r.getString(this.vkrInvoiceNumber, "acVKRInvoiceNumber", true);
		this.vkrSetNumber = r.getString(this.vkrSetNumber, "acVKRSetNumber", true);
		this.vkrSerialNumber = r.getString(this.vkrSerialNumber, "acVKRSerialNumber", true);
		this.paragonNumber = r.getString(this.paragonNumber, "paragon_invoice_number", true);
		this.invoiceLanguage = r.getString(this.invoiceLanguage, "invoice_language", true);

		// sync_status is read only for cursor loads; SyncStatus.fromString turns the stored text
		// back into the enum.
		if (readSyncStatus) {
			this.syncStatus = SyncStatus.fromString(r.getString(null, "sync_status", false));
		}

		// An invoice with no date, or with a date before Format.DATE_2013, is still loaded
		// completely; it is only logged with its id and uid and reported through CrashReporter.
		if ((this.invoiceDate == null) || (this.invoiceDate.before(Format.DATE_2013))) {
			Log.logThreadInfo("Invoice");
			Log.debug("Invoice", "loading suspect invoice " + "id:" + this.rowId + " uid:" + this.invoiceUid + " date:" + Format.localDate(this.invoiceDate));

			CrashReporter.reportMessage("Loading invoice with suspect date");
		}
	}

	/**
	 * Orders by canceled_by_invoice_id first and invoice_id second. A limit of 50, for example,
	 * appends " LIMIT 50"; a null limit returns every row with that status.
	 */
	public static ArrayList<Invoice2> findBySyncStatus(SyncStatus status, Integer limit) {
		String ulimit = "SELECT * FROM tRA_Move WHERE sync_status = ? ORDER BY canceled_by_invoice_id, invoice_id";
		if (limit != null) {
			ulimit += " LIMIT " + limit;
		}
		String[] args = { Format.sqlEnum(status) };
		return Entity.queryList("tRA_Move", "invoice_id", Invoice2.class, ulimit, args);
	}

	/**
	 * Each non-null filter adds one condition, and null means that filter is not applied. With
	 * paid set, incoming invoices and returns are tested on is_delivered and INVOICE on is_paid,
	 * so every other type is left out. Both date bounds are exclusive. Example: type null, paid
	 * true, userId 7 gives WHERE ((incoming types AND is_delivered=true) OR (INVOICE AND
	 * is_paid=true)) AND user_id = 7.
	 */
	public static int countFiltered(InvoiceType type, Boolean paid, Boolean hasZki, Date invoiceDateAfter, Date invoiceDateBefore, Long userId) {
		StringBuilder query = new StringBuilder(); {
			query.append("SELECT COUNT (*) FROM tRA_Move");
			StringBuilder where = new StringBuilder();
			if (type != null) {
				// " AND" is added only once the where buffer already holds a condition, so the
				// first condition gets no leading connector.
				if (where.length() > 0) where.append(" AND");
				where.append(" invoice_type = '").append(Format.sqlEnum(type)).append("'");
			}
			if (paid != null) {
				if (where.length() > 0) where.append(" AND");
				where.append(" ((invoice_type IN ('").append(Format.sqlEnum(InvoiceType.INCOMING_INVOICE)).append("', '").append(Format.sqlEnum(InvoiceType.INCOMING_RETURN)).append("') AND is_delivered = '").append(Format.sqlBoolean(paid)).append("')");
				where.append(" OR (invoice_type = '").append(Format.sqlEnum(InvoiceType.INVOICE)).append("' AND is_paid = '").append(Format.sqlBoolean(paid)).append("'))");
			}
			if (hasZki != null) {
				if (where.length() > 0) where.append(" AND");
				if (hasZki) {
					where.append(" (zki_code <> '' AND zki_code is not null)");
				} else {
					where.append(" (zki_code = '' OR zki_code is null)");
				}
			}
			if (invoiceDateAfter != null) {
				if (where.length() > 0) where.append(" AND");
				where.append(" invoice_uts > '").append(Format.sqlDate(invoiceDateAfter)).append("'");
			}
			if (invoiceDateBefore != null) {
				if (where.length() > 0) where.append(" AND");
				where.append(" invoice_uts < '").append(Format.sqlDate(invoiceDateBefore)).append("'");
			}
			if (userId != null) {
				if (where.length() > 0) where.append(" AND");
				where.append(" user_id = ").append(userId.toString());
			}
			// The WHERE keyword is added only when at least one filter was given; with no filters
			// the count covers the whole table.
			if (where.length() > 0) {
				query.append(" WHERE");
				query.append(where);
			}
		}
		Cursor cursor = DbSession.getSession().getDatabase().rawQuery(query.toString(), null);
		try {
			// An empty cursor gives 0; the finally block closes the cursor on both return paths.
			if (!cursor.moveToFirst()) {
				return 0;
			} else {
				return cursor.getInt(0);
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * The paid INVOICE with the highest invoice_id; other document types are not considered even
	 * when they are paid.
	 */
	public static Invoice2 findLastPaid() {
		String[] args = { Format.sqlBoolean(true),Format.sqlEnum(InvoiceType.INVOICE)};
		return Entity.queryFirst("tRA_Move", "invoice_id", Invoice2.class,
				"SELECT * FROM tRA_Move WHERE is_paid=? AND invoice_type =? ORDER BY invoice_id desc LIMIT 1",
				args);
	}

	/**
	 * from is an inclusive lower bound. to is moved forward by one day and used as an exclusive
	 * bound, so for a to at 00:00 on day D the list holds invoices up to, but not including, 00:00
	 * on day D+1.
	 */
	public static ArrayList<String> listUidsBetween(Date from, Date to) {
		ArrayList<String> list = new ArrayList<String>();
        StringBuilder query = new StringBuilder("SELECT invoice_uid FROM tRA_Move");
	    StringBuilder where = new StringBuilder();
		// The from condition is always the first one, so it needs no AND prefix.
		if (from != null) {
			where.append(" invoice_uts >= '").append(Format.sqlDate(from)).append("'");
		}
		if (to != null) {
			if (where.length() > 0) where.append(" AND");
			Calendar cal = Calendar.getInstance();
			cal.setTime(to);
			cal.add(Calendar.DAY_OF_MONTH, 1);
			Date nextDay = cal.getTime();
			where.append(" invoice_uts < '").append(Format.sqlDate(nextDay)).append("'");
		}
		if (where.length() > 0) {
			query.append(" WHERE");
			query.append(where);
		}
		Cursor cursor = DbSession.getSession().getDatabase().rawQuery(query.toString(), null);
		try {
			boolean next = cursor.moveToFirst();
			while (next) {
				String uid = cursor.getString(cursor.getColumnIndex("invoice_uid"));
				list.add(uid);
				next = cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}
		return list;
	}
	public static ArrayList<Invoice2> findUnpaidCashReceipts() {
		return findUnpaidCashReceiptsByUser(null);
	}

	/**
	 * CASH_RECEIPT rows whose is_paid is not true or is null, with an empty or null zki_code, and
	 * that are not cancelled. A null userId matches every user.
	 */
	public static ArrayList<Invoice2> findUnpaidCashReceiptsByUser(Long userId) {
		String Query = "SELECT * FROM tRA_Move WHERE invoice_type='" +
				Format.sqlEnum(InvoiceType.CASH_RECEIPT) + "' AND (is_paid <> '" + Format.sqlBoolean(true) + "'" +
				" OR is_paid is null)" +
				" AND (zki_code is null OR zki_code = '')" +
				" AND is_canceled <> '" + Format.sqlBoolean(true) + "' " +
				(userId == null ? "" : " AND user_id = " + userId.toString());

		ArrayList<Invoice2> list = Entity.queryList("tRA_Move",
				"invoice_id", Invoice2.class,
				Query,
				null);

		return list;
	}

	public static ArrayList<Invoice2> findUnpaidInvoices() {
		return findUnpaidInvoicesByUser(null);
	}

	/**
	 * The same conditions as findUnpaidCashReceiptsByUser, applied to INVOICE rows.
	 */
	public static ArrayList<Invoice2> findUnpaidInvoicesByUser(Long userId) {
		String Query = "SELECT * FROM tRA_Move WHERE invoice_type='" +
				Format.sqlEnum(InvoiceType.INVOICE) + "' AND (is_paid <> '" + Format.sqlBoolean(true) + "'" +
				" OR is_paid is null)" +
				" AND (zki_code is null OR zki_code = '')" +
				" AND is_canceled <> '" + Format.sqlBoolean(true) + "' " +
				(userId == null ? "" : " AND user_id = " + userId.toString());

		ArrayList<Invoice2> list = Entity.queryList("tRA_Move",
				"invoice_id", Invoice2.class,
				Query,
				null);

		return list;
	}

	public static ArrayList<Invoice2> findOpenInvoices() {
		return findOpenInvoicesByUser(null);
	}

	/**
	 * Differs from findUnpaidInvoicesByUser only in the is_canceled test, which here leaves out
	 * rows whose is_canceled equals the SQL false value.
	 */
	public static ArrayList<Invoice2> findOpenInvoicesByUser(Long userId) {
		String Query = "SELECT * FROM tRA_Move WHERE invoice_type='" +
				Format.sqlEnum(InvoiceType.INVOICE) + "' AND (is_paid <> '" + Format.sqlBoolean(true) + "'" +
				" OR is_paid is null)" +
				" AND (zki_code is null OR zki_code = '')" +
				" AND is_canceled <> '" + Format.sqlBoolean(false) + "' " +
				(userId == null ? "" : " AND user_id = " + userId.toString());

		ArrayList<Invoice2> list = Entity.queryList("tRA_Move",
				"invoice_id", Invoice2.class,
				Query,
				null);

		return list;
	}

	/**
	 * Returns null rather than an empty list for types that InvoiceType.isNotIncomming accepts;
	 * for incoming types it returns rows whose is_delivered is not true or is null.
	 */
	public static ArrayList<Invoice2> findUndeliveredByType(InvoiceType type) {
		if (InvoiceType.isNotIncomming(type)) {
			return null;
		}
		String Type = Format.sqlEnum(type);
		String Delivered = Format.sqlBoolean(true);
		String Query = "SELECT * FROM tRA_Move WHERE invoice_type='" + Type
				+ "' AND (is_delivered <> '" + Delivered + "'"
				+ " OR is_delivered is null)";

		ArrayList<Invoice2> list = Entity.queryList("tRA_Move",
				"invoice_id", Invoice2.class,
				Query,
				null);

		return list;
	}

	/**
	 * Paid INVOICE rows that have no jir_code yet.
	 */
	public static ArrayList<Invoice2> findUnsentToTaxAuthority() {
		String Query = "SELECT * FROM tRA_Move" +
				" WHERE jir_code IS NULL" +
				" AND invoice_type = '" + Format.sqlEnum(InvoiceType.INVOICE) + "'" +
				" AND is_paid = ?";

		// For Slovenia a row must also be dated after a fixed cutoff or already carry a zki_code.
		if (AppSettings.getCountry() == Country.SLOVENIA) {
            Query = Query + " AND (invoice_uts > '2016-01-01 00:00:00' OR zki_code is not null)";
        }

		String[] args = { Format.sqlBoolean(true) };

		ArrayList<Invoice2> list = Entity.queryList("tRA_Move",
				"invoice_id", Invoice2.class,
				Query, args);
		return list;
	}

	/**
	 * The mirror of readFields: column names and order match it, with extraValue left out. A
	 * suspect date is reported the same way but does not stop the write.
	 */
	private ContainerUtil writeTo(ContainerUtil c, boolean writePk, boolean writeSyncStatus) throws JSONException {
		if ((this.invoiceDate == null) || (this.invoiceDate.before(Format.DATE_2013))) {
			Log.logThreadInfo("Invoice");
			Log.debug("Invoice", "saving suspect invoice " + "id:" + this.rowId + " uid:" + this.invoiceUid
					+ " date:" + Format.localDate(this.invoiceDate));

			CrashReporter.reportMessage("Saving invoice with suspect date");
		}
		if (writePk) {
			c.put("invoice_id", this.rowId);
		}
		c.put("invoice_uid", this.invoiceUid);
		c.put("invoice_ref", this.invoiceRef);
		c.put("partner_id", this.partnerId);
		c.put("warehouse_id", this.warehouseId);
		c.put("user_id", this.userId);
		c.put("journal_id", this.journalId);
		c.put("company_unit_id", this.companyUnitId);
		c.put("device_id", this.deviceId);
		c.put("canceled_by_invoice_id", this.canceledByInvoiceId);
		c.put("invoice_num", this.invoiceNum);
		c.put("invoice_type", this.invoiceType);
		c.put("invoice_uts", this.invoiceDate);
		c.put("zki_code", this.zkiCode);
		c.put("jir_code", this.jirCode);
		c.put("is_in_pdv", this.inPdv);
		c.put("is_paid", this.paid);
		c.put("is_delivered", this.delivered);
		c.put("is_warehouse_updated", this.warehouseUpdated);
		c.put("is_canceled", this.canceled);
		c.put("total_amount", this.totalAmount);
		c.put("total_amount_fee", this.totalAmountFee);
		c.put("total_tax", this.totalTax);
		c.put("total_amount_with_tax", this.totalAmountWithTax);
		c.put("paid_amount", this.paidAmount);
		c.put("note", this.note);
		c.put("delivery_uts", this.deliveryDate);
		c.put("payment_uts", this.paymentDate);
		c.put("order_number", this.orderNumber);
		c.put("discount_factor", this.discountFactor);
		c.put("acKey", this.acKey);
		c.put("anDocTypeId", this.anDocTypeId);
		c.put("acDept", this.acDept);
		c.put("anCurrencyId", this.anCurrencyId);
		c.put("anFxRate", this.anFxRate);
		c.put("is_printed", this.printed);
		c.put("adVKRInvoiceDate", this.vkrInvoiceDate);
		c.put("acVKRInvoiceNumber", this.vkrInvoiceNumber);
		c.put("acVKRSetNumber", this.vkrSetNumber);
		c.put("acVKRSerialNumber", this.vkrSerialNumber);
		c.put("paragon_invoice_number", paragonNumber);
		c.put("invoice_language", this.invoiceLanguage);

		if (writeSyncStatus) {
			c.put("sync_status", this.syncStatus);
		}
		return c;
	}

	/**
	 * Three cases. A current subject with a partner is linked to this row and saved, after any
	 * different stored subject is deleted. A current subject without a partner is deleted together
	 * with the stored one. With no current subject, only the stored one is deleted. rowId must
	 * already be set, so this runs after the row is upserted.
	 */
	private void syncSubject() {
		MoveSubject existingSubject = MoveSubject.findByInvoiceId(rowId);
		MoveSubject currentSubject = getSubject();
		if ((currentSubject != null) && (currentSubject.partnerId != null)) {
			Long currentInvoiceId = currentSubject.invoiceId;
			if ((currentInvoiceId == null) || (!currentInvoiceId.equals(rowId))) {
				currentSubject.invoiceId = rowId;
			}

			if ((!currentSubject.equals(existingSubject)) && (existingSubject != null)) {
				existingSubject.delete();
			}

			currentSubject.save();
		} else if (currentSubject != null) {
			currentSubject.delete();

			if (existingSubject != null) {
				existingSubject.delete();
			}
		} else if (existingSubject != null) {
			existingSubject.delete();
		}
	}

	/**
	 * Uses the iterator's own remove so that dropping entries during the loop does not break
	 * iteration. Payments with a null amount, or a zero amount when zero prices are not allowed,
	 * are removed from the cache and not saved; the rest take this invoice's id and date and are
	 * saved.
	 */
	private void syncPayments() {
		ArrayList<InvoicePayment> existingPayments = InvoicePayment.findAllByInvoiceId(rowId);
		Iterator<InvoicePayment> iterator = getPayments().iterator();
		while (iterator.hasNext()) {
			InvoicePayment payment = iterator.next();
			if ((payment.amount == null) || ((!AppSettings.isAllowZeroPrice()) && (payment.amount.equalTo(0)))) {
				iterator.remove();
			} else {
				payment.invoiceId = rowId;
				payment.paymentUts = invoiceDate;
				payment.save();
			}
		}

		// Matching is by paymentTypeId, so a stored payment is kept only while some cached payment
		// has the same type, and it is deleted otherwise.
		for (InvoicePayment existingPayment : existingPayments) {
			boolean delete = true;
			for (InvoicePayment payment : getPayments()) {
				if (existingPayment.paymentTypeId.equals(payment.paymentTypeId)) {
					delete = false;
					break;
				}
			}
			if (delete) {
				existingPayment.delete();
			}
		}
	}

	/**
	 * Keeps partnerId in step with the subject; a null subject also clears partnerId.
	 */
	private void setSubjectInternal(MoveSubject subject)
	{
		partnerId = (subject != null ? subject.partnerId : null);
		this.subject = subject;
	}

	/**
	 * Adds one new item whose quantity is the price argument, passed to the strategy's
	 * onItemValidated first; a null or non-positive value adds nothing and returns null, but the
	 * document is still recalculated. A positive taxValue goes to onItemDeleted when prices are
	 * entered without tax, and to onItemChanged otherwise. The transaction calls get the flag, and
	 * the end call sits in finally, so a BillingException leaves the transaction unmarked.
	 */
	public InvoiceItem setProduct(Product product, Money price, Money taxValue, boolean isParentTransaction) throws BillingException {
		Log.debug("Invoice", "SetProduct");
		InvoiceHandler strategy = BillingFactory.createBillingStrategy();
		InvoiceItem result = null;
		DbSession.beginTransactionIf(isParentTransaction);
		try {
			// Loads the item cache before the new item is appended, so stored items are not lost
			// when the cache is filled later.
			getItems();

			if (price != null && price.greaterThan(0)) {
				InvoiceItem item = InvoiceItem.fromSource(product);

				item.invoiceId = getOrCreateId();
				strategy.onItemValidated(item, price);
				item.quantity = price;
				if (discountFactor == null || discountFactor.equalTo(Money.ZERO)) {
					item.discountFactor = Money.ZERO;
				} else {
					item.discountFactor = discountFactor;
				}

				if ((taxValue != null) && (taxValue.greaterThan(0))) {
					if (AppSettings.isInputPriceWithoutTax()) {
						strategy.onItemDeleted(item, taxValue);
					} else {
						strategy.onItemChanged(item, taxValue);
					}
				}

				getItems().add(item);
				item.save();
				result = item;
			}
			BillingFactory.createBillingStrategy().onDocumentChanged(this, false);
			DbSession.markTransactionSuccessfulIf(isParentTransaction);
		} finally {
			DbSession.endTransactionIf(isParentTransaction);
		}

		return result;
	}

	/**
	 * The first print sets printed and saves, keeping WORK if the row was WORK and using READY
	 * otherwise. Every later call instead stores a copy record numbered one above the latest, for
	 * example 2 then 3. The first copy is numbered 0, or 1 when both VKR number and VKR date are
	 * set. A missing language is filled in and saved before this step, so the first print may save
	 * twice.
	 */
	public void markPrinted() {
		if (invoiceLanguage == null) {
			invoiceLanguage = Locale.getDefault().getLanguage();

			SyncStatus s = syncStatus == SyncStatus.WORK ? SyncStatus.WORK : SyncStatus.READY;
			saveWithStatus(s);
		}

		if (!printed) {
			printed = true;
			SyncStatus s = syncStatus == SyncStatus.WORK ? SyncStatus.WORK : SyncStatus.READY;
			saveWithStatus(s);
		} else {
			InvoiceCopyEntity copyEntity = new InvoiceCopyEntity();
			copyEntity.copyUid = Format.getNewUid();
			copyEntity.invoiceId = rowId;
			copyEntity.copyDatetime = new Date();

			InvoiceCopyEntity latestCopy = InvoiceCopyEntity.findLatestByInvoiceId(rowId);
			if (latestCopy == null) {
				copyEntity.copyNumber = 0;
				if (vkrInvoiceNumber != null && vkrInvoiceDate != null) {
					copyEntity.copyNumber = 1;
				}
			} else {
				copyEntity.copyNumber = latestCopy.copyNumber +1;
			}

			copyEntity.save(syncStatus);
		}
	}

	/**
	 * Replaces the cached item that equals editItem, or appends it if none does, then saves it and
	 * recalculates the document totals through the billing strategy.
	 */
	public InvoiceItem updateItem(InvoiceItem editItem,  boolean isParentTransaction){
		Log.debug("Invoice", "updateItemData");
		InvoiceItem result = null;
		getItems();
		int idx = -1;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).equals(editItem)) {
				idx = i;
				break;
			}
		}
		if (idx != -1) {
			items.set(idx, editItem);
		} else {
			items.add(editItem);
		}

		try {
			DbSession.beginTransactionIf(isParentTransaction);
			editItem.save();
			BillingFactory.createBillingStrategy().onDocumentChanged(this, false);
			DbSession.markTransactionSuccessfulIf(isParentTransaction);
			result = editItem;
		} finally {
			DbSession.endTransactionIf(isParentTransaction);
		}

		return result;
	}

	/**
	 * Changes only the in-memory list, with nothing saved until saveWithStatus. A payment already
	 * in the list is kept as is. Otherwise the amount is copied onto the payment of the same type,
	 * or the payment is appended if its amount is allowed. A matched payment whose amount is null,
	 * or zero when zero is not allowed, is removed and null is returned.
	 */
	public InvoicePayment updatePaymentType(InvoicePayment paymentToEdit) {
		InvoicePayment result = null;
		if (getPayments().contains(paymentToEdit)) {
			result = paymentToEdit;
		} else {
			for (InvoicePayment payment : getPayments()) {
				if (payment.paymentTypeId.equals(paymentToEdit.paymentTypeId)) {
					payment.amount = paymentToEdit.amount;
					result = payment;
					break;
				}
			}
		}

		if (result == null) {
			if ((paymentToEdit.amount != null) && ((AppSettings.isAllowZeroPrice()) || (!paymentToEdit.amount.equalTo(0)))) {
				getPayments().add(paymentToEdit);
				result = paymentToEdit;
			}
		} else {
			if ((result.amount == null) || ((!AppSettings.isAllowZeroPrice()) && (result.amount.equalTo(0)))) {
				getPayments().remove(result);
				result = null;
			}
		}

		return result;
	}

	/**
	 * With merging allowed, an existing item of the same product is given to the strategy with the
	 * summed quantity, for example 2 held plus 3 added gives 5. Its quantity field is not assigned
	 * here. ISSUE_SLIP documents, or settings that allow negative quantities, use onItemRemoved;
	 * all others use onItemValidated. A new item gets qtyToAdd as its quantity. The item is saved
	 * and the document recalculated in both paths.
	 */
	public InvoiceItem addOrMergeProduct(Product product, Money qtyToAdd, boolean isParentTransaction) throws BillingException {
		Log.debug("Invoice", "addOrMergeProduct");
		InvoiceHandler strategy = BillingFactory.createBillingStrategy();
		DbSession.beginTransactionIf(isParentTransaction);
		InvoiceItem result;
		try {
			getItems();

			result = null;
			if (isItemEditAllowed()) {
				for (InvoiceItem item : items) {
					// item.productId must be non-null, since equals is called on it.
					if (item.productId.equals(product.rowId)) {
						result = item;

						if (invoiceType == InvoiceType.ISSUE_SLIP) {
							strategy.onItemRemoved(result, result.quantity.add(qtyToAdd));
						} else if (AppSettings.isAllowNegativeQty()) {
							strategy.onItemRemoved(result, result.quantity.add(qtyToAdd));
						} else {
							strategy.onItemValidated(result, result.quantity.add(qtyToAdd));
						}

						break;
					}
				}
			}

			if (result == null) {
				result = InvoiceItem.fromSource(product);
				result.invoiceId = getOrCreateId();

				if (invoiceType == InvoiceType.ISSUE_SLIP) {
					strategy.onItemRemoved(result, qtyToAdd);
				} else if (AppSettings.isAllowNegativeQty()) {
					strategy.onItemRemoved(result, qtyToAdd);
				} else {
					strategy.onItemValidated(result, qtyToAdd);
				}

				result.quantity = qtyToAdd;
				if (discountFactor == null || discountFactor.equalTo(Money.ZERO)) {
					result.discountFactor = Money.ZERO;
				} else {
					result.discountFactor = discountFactor;
				}

				getItems().add(result);
			}

			result.save();

			BillingFactory.createBillingStrategy().onDocumentChanged(this, false);
			DbSession.markTransactionSuccessfulIf(isParentTransaction);
		} finally {
			DbSession.endTransactionIf(isParentTransaction);
		}
		return result;
	}

	/**
	 * Sets an absolute quantity rather than adding to it. A null or non-positive qty removes the
	 * matching item from the cache and its parent and returns null. A positive qty updates the
	 * matching item through onItemValidated and saves it, or creates a new item when none matches.
	 */
	public InvoiceItem addOrSetProduct(Product product, Money qty, boolean isParentTransaction) throws BillingException
	{
		Log.debug("Invoice", "addOrSetProduct");
		InvoiceHandler strategy = BillingFactory.createBillingStrategy();

		InvoiceItem result = null;

		DbSession.beginTransactionIf(isParentTransaction);
		try
		{
			getItems();

			if (isItemEditAllowed()) {
				for (Iterator i = items.iterator(); i.hasNext();) {
					InvoiceItem item = (InvoiceItem)i.next();
					if (item.productId.equals(product.rowId)) {
						if ((qty == null) || (!qty.greaterThan(0))) {
							i.remove();
							item.removeFromParent();
						} else {
							result = item;
							strategy.onItemValidated(result, qty);
							result.save();
						}
						break;
					}
				}
			}

			if ((result == null) &&
					(qty != null) && (qty.greaterThan(0))) {
				result = InvoiceItem.fromSource(product);
				result.invoiceId = getOrCreateId();
				strategy.onItemValidated(result, qty);
				result.quantity = qty;
				if (discountFactor == null || discountFactor.equalTo(Money.ZERO)) {
					result.discountFactor = Money.ZERO;
				} else {
					result.discountFactor = discountFactor;
				}
				getItems().add(result);
				result.save();
			}

			BillingFactory.createBillingStrategy().onDocumentChanged(this, false);
			DbSession.markTransactionSuccessfulIf(isParentTransaction);
		} finally {
			DbSession.endTransactionIf(isParentTransaction);
		}

		return result;
	}

	/**
	 * With absolute false the amount is added, for example 10 plus 5 gives 15; with absolute true
	 * it replaces the old value, giving 5. A zero amount, when zero is not allowed, removes the
	 * payment of that type and returns null. amount must not be null. Nothing is saved here, and
	 * payments created before the invoice has an id get their invoiceId later from syncPayments.
	 */
	public InvoicePayment setPayment(PaymentType paymentType, Money amount, boolean absolute) {
		InvoicePayment result = null;

		for (InvoicePayment payment : getPayments()) {
			if (payment.paymentTypeId.equals(paymentType.rowId)) {
				result = payment;
				break;
			}
		}

		if ((!AppSettings.isAllowZeroPrice()) && (amount.equalTo(0)))
		{
			if (result != null) {
				getPayments().remove(result);
			}
			return null;
		}

		if (result == null) {
			result = new InvoicePayment();
			result.paymentTypeId = paymentType.rowId;
			result.paymentTypeName = paymentType.name;
			result.invoiceId = rowId;
			getPayments().add(result);
		}
		if (result.amount == null) {
			result.amount = Money.ZERO;
		}
		result.amount = (absolute ? amount : result.amount.add(amount));

		return result;
	}

	/**
	 * Deletes the dependent rows first and the tRA_Move row last, all under the flagged
	 * transaction, so a failure leaves the transaction unmarked.
	 */
	public void deleteCascade(boolean isParentTransaction) {
		// finished (paid or fiscalized) invoices must not be deleted
		if ((paid) || (!TextUtils.isEmpty(jirCode))) {
			Log.error("Invoice", "deleteCascade on finished invoice!");
			CrashReporter.reportMessage("deleteCascade");
			return;
		}

		Log.debug("Invoice", "deleteCascade");

		DbSession.beginTransactionIf(isParentTransaction);
		try {
			// 1. items
			getItems();
			// Each item is removed through removeFromParent and the cache is then emptied, so
			// later getItems calls do not return deleted items.
			if (items != null) {
				for (InvoiceItem ii : items) {
					ii.removeFromParent();
				}
				items.clear();
			}

			// 2. taxes
			getTaxes();
			if (taxes != null) {
				for (int i = 0; i < taxes.size(); i++) {
					taxes.valueAt(i).delete();
				}
				taxes.clear();
			}

			// 3. payments
			for (InvoicePayment payment : getPayments()) {
				payment.delete();
			}

			// 4. subject
			getSubject();
			if (subject != null) {
				subject.delete();
				this.subject = null;
			}

			// 5. prints
			getPrints();
			if (prints != null) {
				for (InvoiceCopyEntity copy : prints) {
					copy.delete();
					prints = null;
				}
			}

			// 6. table relations
			deleteAllRelations("tRA_TableInvoice", "invoice_id");

			// 7. vet insurance relations
			deleteAllRelations("tRA_MoveVetInsurance", "invoice_id");

			// 8. fiskal logs
			for (FiskalLog log : FiskalLog.findByInvoiceId(rowId)) {
				log.delete();
			}

			// finally
			delete();

			DbSession.markTransactionSuccessfulIf(isParentTransaction);
		} finally {
			DbSession.endTransactionIf(isParentTransaction);
		}
	}

	/**
	 * Ignores this object's state and queries the row by uid; it returns null when no row matches.
	 */
	@Override
	public Invoice2 get(String uid) {
		final String[] args = { uid };
		return Entity.queryFirst("tRA_Move", "invoice_id", Invoice2.class, "SELECT * FROM tRA_Move WHERE invoice_uid = ?", args);
	}

	/**
	 * Works in both directions: it follows canceledByInvoiceId forward, or else finds the row
	 * whose canceled_by_invoice_id points at this invoice, leaving out this row itself. An unsaved
	 * invoice with no link gets null.
	 */
	public Invoice2 findCancellation() {
		if (canceledByInvoiceId != null) {
			return Entity.findById("tRA_Move", "invoice_id", Invoice2.class, canceledByInvoiceId);
		}
		if (rowId != null) {
			String Query = "SELECT * FROM tRA_Move WHERE canceled_by_invoice_id = ? AND invoice_id <> ?";
			String[] args = { rowId.toString(), rowId.toString() };
			return Entity.queryFirst("tRA_Move", "invoice_id", Invoice2.class, Query, args);
		}
		return null;
	}

	/**
	 * Stays null for an unsaved invoice, unlike getItems and getPayments, which return empty
	 * lists.
	 */
	public ArrayList<InvoiceCopyEntity> getPrints() {
		if (prints == null && (rowId != null)) {
			prints = InvoiceCopyEntity.findByInvoiceId(rowId);
		}
		return prints;
	}

	/**
	 * The empty list created for an unsaved invoice becomes the cache, so items added before the
	 * first save stay in memory and are not reloaded from the table.
	 */
	public ArrayList<InvoiceItem> getItems() {
		if (items == null) {
			if (rowId == null) {
				items = new ArrayList<InvoiceItem>();
			} else {
				items = InvoiceItem.findAllByInvoiceId(rowId);
			}
		}
		return items;
	}

	/**
	 * Built only when companyUnitId, deviceId and invoiceNum are all set; the year comes from
	 * invoiceDate, so that date must be non-null. A missing anDocTypeId is looked up from the
	 * journal's document type and stored on the field. INTERNAL and CASH_RECEIPT get their own
	 * number classes and every other type gets InvoiceNumber. A null result is not cached.
	 */
	public InvoiceNumber getReceipt() {
		if (receipt != null) {
			return receipt;
		}
		if ((companyUnitId != null) && (deviceId != null) && (invoiceNum != null)) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(invoiceDate);

			if (anDocTypeId == null) {
				anDocTypeId = JournalManager.getDocumentType(invoiceType).rowId;
			}
			DocType dt = DocType.findById(anDocTypeId);

			CompanyUnit cu = CompanyUnit.findById(companyUnitId);
			PosDevice pd = PosDevice.findById(deviceId);

			if (invoiceType == InvoiceType.INTERNAL) {
				receipt = new InternalDocumentNumber(companyUnitId, deviceId, invoiceNum,
						cu.companyUnitRef, pd.deviceNumber, cal.get(Calendar.YEAR), dt.docType);
			} else if (invoiceType == InvoiceType.CASH_RECEIPT) {
				receipt = new CashReceiptNumber(companyUnitId, deviceId, invoiceNum,
						cu.companyUnitRef, pd.deviceNumber, cal.get(Calendar.YEAR), dt.docType);
			} else {
				receipt = new InvoiceNumber(companyUnitId, deviceId, invoiceNum,
						cu.companyUnitRef, pd.deviceNumber, cal.get(Calendar.YEAR), dt.docType);
			}

			return receipt;
		}
		return (InvoiceNumber)null;
	}

	public MoveSubject getSubject() {
		if (subject == null && (rowId != null)) {
			subject = MoveSubject.findByInvoiceId(rowId);
		}
		return subject;
	}

	/**
	 * The SparseArray is created even for an unsaved invoice; rows are loaded only when rowId is
	 * known.
	 */
	public SparseArray<InvoiceTax> getTaxes() {
		if (taxes == null) {
			taxes = new SparseArray<InvoiceTax>();
			if (rowId != null) {
				for (InvoiceTax it : InvoiceTax.listByInvoice(rowId)) {
					taxes.put(it.taxId.intValue(), it);
				}
			}
		}
		return taxes;
	}

	/**
	 * Queries the table on every call; nothing is cached.
	 */
	public MoveVetInsurance getExtras() {
		return MoveVetInsurance.findByInvoiceId(rowId);
	}

	public ArrayList<InvoicePayment> getPayments() {
		if (payments == null) {
			payments = (rowId == null ? new ArrayList<InvoicePayment>() : InvoicePayment.findAllByInvoiceId(rowId));
		}
		return payments;
	}

	/**
	 * The uid is resolved with PaymentType.findByCode; a null uid or an unknown code returns null.
	 */
	public InvoicePayment findPaymentByTypeUid(String uid) {
		if (uid == null) {
			return null;
		}
		Entity pt = PaymentType.findByCode(uid);
		if (pt == null) {
			return null;
		}
		for (InvoicePayment payment : getPayments()) {
			if (payment.paymentTypeId.equals(pt.rowId)) {
				return payment;
			}
		}
		return null;
	}

	/**
	 * The parameter hides the rowId field: it is a payment type id, compared with each payment's
	 * paymentTypeId, and not this invoice's id.
	 */
	public InvoicePayment findPaymentByTypeId(Long rowId) {
		for (InvoicePayment payment : getPayments()) {
			if (payment.paymentTypeId.equals(rowId)) {
				return payment;
			}
		}
		return null;
	}

	public InvoiceCopyEntity getLatestPrint() {
		return InvoiceCopyEntity.findLatestByInvoiceId(rowId);
	}

	/**
	 * Writes the header without primary key or sync status. Items come from the cache, while
	 * taxes, payments and subject are read from the table, so unsaved payment or subject edits are
	 * not included. Each child's ids are replaced with uids before it is added.
	 */
	@Override
	public JSONObject toJson() throws AppException {
		try {
			ContainerUtil accessor = new ContainerUtil(new JSONObject());
			writeTo(accessor, false, false);

			JSONObject json = accessor.getJsonObject();

			JSONArray jsonItems = new JSONArray();
			for (InvoiceItem ii : getItems()) {
				JSONObject json_item = ii.toJson();
				CloudPayloadHelper.replaceIdsWithUids(json_item);
				jsonItems.put(json_item);
			}
			json.put("invoice_items", jsonItems);

			JSONArray jsonTaxes = new JSONArray();
			for (InvoiceTax it : InvoiceTax.listByInvoice(rowId)) {
				JSONObject json_tax = it.toJson();
				CloudPayloadHelper.replaceIdsWithUids(json_tax);
				jsonTaxes.put(json_tax);
			}
			json.put("invoice_taxes", jsonTaxes);

			JSONArray jsonPayments = new JSONArray();
			ArrayList<InvoicePayment> single_invoice_payments = InvoicePayment.findAllByInvoiceId(rowId);
			for (InvoicePayment ip : single_invoice_payments) {
				JSONObject json_payment = ip.toJson();
				CloudPayloadHelper.replaceIdsWithUids(json_payment);
				jsonPayments.put(json_payment);
			}
			json.put("payment_types", jsonPayments);

			MoveSubject mve = MoveSubject.findByInvoiceId(rowId);
			if (mve != null) {
				JSONObject json_move_subject = mve.toJson();
				CloudPayloadHelper.replaceIdsWithUids(json_move_subject);
				json.put("subject", json_move_subject);
			}
			return json;
		} catch (JSONException ex) {
			throw new AppException(R.string.configuration_error_json_invoice_render, ex);
		}
	}

	/**
	 * The header is read without rowId or syncStatus. paymentTypes and subject are reset first, so
	 * an absent payment_types key leaves paymentTypes null, which makes sync() delete every stored
	 * payment. Each payment needs an existing payment type, and the subject needs an existing
	 * partner, or requireEntity fails.
	 */
	@Override
	public void fromJson(JSONObject json) throws AppException {
		try {
			ContainerUtil accessor = new ContainerUtil(json);
			readFields(accessor, false, false);
		} catch (AppException ex) {
			throw new AppException(R.string.configuration_error_json_invoice_parse, ex, new Object[] { ex.getMessage() });
		}

		try {
			paymentTypes = null;
			try {
				if (json.has("payment_types")
						&& !json.isNull("payment_types")) {
					paymentTypes = new ArrayList<InvoicePayment>();

					JSONArray jsonPayments = json.getJSONArray("payment_types");
					for (int i = 0; i < jsonPayments.length(); i++) {
						JSONObject paymentJson = jsonPayments.getJSONObject(i);

						JsonHelper.optString("", "payment_type_uid", paymentJson, false);

						JsonHelper.optString("", "invoice_uid", paymentJson, false);

						PaymentType paymentType = JsonHelper.requireEntity(paymentJson, new PaymentType(), "bil_payment_type", "payment_type_uid");

						InvoicePayment payment = null;
						// An already stored invoice reuses its cached payment of the same type, so
						// fields missing from the JSON keep their old values.
						if (rowId != null) {
							payment = findPaymentByTypeId(paymentType.rowId);
						}
						if (payment == null) {
							payment = new InvoicePayment();
						}

						payment.invoiceId = rowId;
						payment.paymentTypeId = paymentType.rowId;
						payment.amount = JsonHelper.optTextValue(payment.amount, "amount", paymentJson);
						payment.returnAmount = JsonHelper.optTextValue(payment.returnAmount, "return_amount", paymentJson);
						payment.paymentUts = JsonHelper.optDate(payment.paymentUts, "invoice_payment_type_uts", paymentJson);
						payment.paymentNumber = JsonHelper.optString(payment.paymentNumber, "payment_number", paymentJson);
						payment.paymentTypeName = JsonHelper.optString(payment.paymentTypeName, "payment_type_name", paymentJson);

						paymentTypes.add(payment);
					}
				}
			} catch (JSONException ex) {
				throw new AppException(
						R.string.configuration_error_record_unpack_failed, ex,
						new Object[] { "tRA_Move", ex.getMessage() });
			}

			this.subject = null;
			try {
				if (json.has("subject") && !json.isNull("subject")) {
					JSONObject json_subject = json.getJSONObject("subject");

					JsonHelper.optString("", "move_subject_uid", json_subject, false);

					JsonHelper.optString("", "invoice_uid", json_subject, false);

					JsonHelper.optString("", "partner_uid", json_subject, false);

					Partner p = JsonHelper.requireEntity(json_subject, new Partner(), "tRA_SetSubj", "partner_uid");

					String subject_uid = JsonHelper.optString(null, "move_subject_uid", json_subject, false);
					MoveSubject subject = new MoveSubject().get(subject_uid);

					// A stored subject found by uid is reused only when this invoice already has a
					// rowId; otherwise a new subject is built.
					if ((this.rowId == null) || (subject == null)) {
						subject = new MoveSubject();
					}

					subject.invoiceId = rowId;
					subject.uid = JsonHelper.optString(subject.uid, "move_subject_uid", json_subject);
					subject.partnerId = p.rowId;
					subject.name = JsonHelper.optString(subject.name, "name", json_subject);
					subject.address = JsonHelper.optString(subject.address, "address", json_subject);
					subject.vatNumber = JsonHelper.optString(subject.vatNumber, "vat_number", json_subject);
					subject.transactionReferenceNumber = JsonHelper.optString(subject.transactionReferenceNumber, "transaction_reference_number", json_subject);

					// The subject is only held in memory here; sync() saves it.
					this.subject = subject;
				}
			} catch (JSONException ex) {
				throw new AppException(R.string.configuration_error_record_unpack_failed, ex,
						new Object[] { "tRA_Move", ex.getMessage() });
			}
		} catch (AppException ex) {
			throw new AppException(R.string.configuration_error_json_invoice_parse, ex, new Object[] { ex.getMessage() });
		}
	}

	/**
	 * An INVOICE can be reversed only while it is unpaid, has no zki code and is not cancelled;
	 * any other type only while it is not delivered.
	 */
	public boolean isStornable() {
		if (this.invoiceType == InvoiceType.INVOICE) {
			return !(paid || zkiCode != null || canceled);
		}
		return !delivered;
	}

	/**
	 * Saves the row as SENT, which also reconciles the current caches, and then replaces the
	 * payments with the list parsed by fromJson and applies the parsed subject. It therefore
	 * expects fromJson to have run on this object.
	 */
	@Override
	public void sync() {
		MoveSubject parsedSubject = subject;
		saveWithStatus(SyncStatus.SENT);

		setPaymentList(paymentTypes);
		setSubject(parsedSubject);
	}

	/**
	 * Looks up the payment type of every cached payment and returns true at the first one whose
	 * method is ACCOUNT.
	 */
	public boolean hasAccountPayment() {
		for (InvoicePayment payment : getPayments()) {
			Entity paymentType = PaymentType.findById(payment.paymentTypeId);
			if (((PaymentType)paymentType).paymentMethod == PaymentMethod.ACCOUNT) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void delete2() {
		deleteRecord("tRA_Move", "invoice_id");
	}

	/**
	 * Takes the next number from the sequence for the invoice type; an unknown type throws
	 * BillingException before any field changes. The receipt's getPosId fills companyUnitId and
	 * getStoreId fills deviceId, and its text becomes invoiceRef. Nothing is saved here.
	 */
	public InvoiceNumber resolveReceipt() throws BillingException {
		if (invoiceType == InvoiceType.INVOICE) {
			receipt = InvoiceNumber.getOutputInvoice();
		} else if (invoiceType == InvoiceType.TRAINING) {
			receipt = InvoiceNumber.getOutputInvoice();
		} else if (invoiceType == InvoiceType.INCOMING_INVOICE) {
			receipt = InvoiceNumber.getInputInvoice();
		} else if (invoiceType == InvoiceType.INCOMING_RETURN) {
			receipt = InvoiceNumber.getReturnInvoice();
		} else if (invoiceType == InvoiceType.ISSUE_SLIP) {
			receipt = InvoiceNumber.getIssueSlip();
		} else if (invoiceType == InvoiceType.INTERNAL) {
			receipt = InternalDocumentNumber.next();
		} else if (invoiceType == InvoiceType.CASH_RECEIPT) {
			receipt = CashReceiptNumber.next();
		} else if (invoiceType == InvoiceType.VKR) {
			receipt = InvoiceNumber.getVkr();
		} else {
			throw new BillingException(R.string.invoicing_error_receipt_resolve_failed);
		}

		this.companyUnitId = receipt.getPosId();
		this.deviceId = receipt.getStoreId();
		this.invoiceNum = receipt.getNumber();
		this.invoiceRef = receipt.toString();

		return receipt;
	}

	@Override
	public void delete() {
		deleteRow("tRA_Move", "invoice_id");
	}

	/**
	 * Acts only on a printed INVOICE. With no copy rows, printed is reset and the row saved; with
	 * one copy, that copy is deleted; with more, only the latest is deleted, and printed stays
	 * true in the last two cases.
	 */
	public void finalizePrints() {
		if ((printed) && (invoiceType == InvoiceType.INVOICE)) {
			ArrayList<InvoiceCopyEntity> list = InvoiceCopyEntity.findByInvoiceId(rowId);
			if ((list == null) || (list.size() == 0)) {
				printed = false;
				saveInTransaction();
				return;
			}

			if (list.size() == 1) {
				list.get(0).deleteInTransaction();
			} else {
				InvoiceCopyEntity latestPrint = InvoiceCopyEntity.findLatestByInvoiceId(rowId);
				latestPrint.deleteInTransaction();
			}
		}
	}

	/**
	 * companyUnitId and deviceId are kept; with invoiceNum cleared, getReceipt returns null until
	 * resolveReceipt runs again.
	 */
	public void resetNumber() {
		invoiceNum = null;
		invoiceRef = null;
		receipt = null;

		Log.debug("Invoice", "Reset invoice number");
	}

	/**
	 * With a null status the ContentValues keep whatever toContainer wrote. Payments and subject
	 * are reconciled only after the row is upserted, because their rows are linked through this
	 * invoice's rowId.
	 */
	public void saveWithStatus(SyncStatus status) {
		this.syncStatus = status;

		ContentValues values = new ContentValues();
		toContainer(values, false);

        if (status != null) {
			values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(status));
        }

		upsertRow("tRA_Move", "invoice_id", values);

		syncPayments();

		syncSubject();
	}

	@Override
	public String toString() {
		return this.rowId + " : " + this.totalAmount;
	}

	/**
	 * An AppException is logged and not thrown, so a bad row yields an object filled only up to
	 * the failing column.
	 */
	@Override
	public void loadFromCursor(Cursor cr) {
		ContainerUtil c = new ContainerUtil(cr);
		try {
			readFields(c, true, true);
		} catch (AppException e) {
			Log.errorWithThrowable("Invoice", e.getMessage(), e);
		}
	}

	/**
	 * Works on the database at once. A null subject deletes the stored one; a different subject
	 * deletes the old one, is linked to this row and saved; an equal subject changes nothing.
	 * getSubject runs first so that this.subject reflects the stored row.
	 */
	public void setSubject(MoveSubject subject)
	{
		getSubject();
		if (subject == null) {
			if (this.subject != null) {
				this.subject.delete();
				setSubjectInternal(null);
			}
		} else if (!subject.equals(this.subject)) {
			if (this.subject != null) {
				this.subject.delete();
			}
			subject.invoiceId = rowId;
			subject.save();
			setSubjectInternal(subject);
		}
	}

	/**
	 * A JSONException is logged and not thrown, so the container may be left partly filled.
	 */
	@Override
	protected void putToContainer(ContainerUtil values, boolean writePk, boolean writeSyncStatus) {
		try {
			writeTo(values, writePk, true);
		} catch (JSONException ex) {
			Log.errorWithThrowable("Invoice", ex.getMessage(), ex);
		}
	}

	/**
	 * A null or empty list deletes every stored payment and empties the cache. Otherwise each new
	 * payment is saved with this invoice's id, stored payments whose type is not in the new list
	 * are deleted, and the cache takes the new list's contents. Example: stored cash and card, new
	 * card gives card saved and cash deleted.
	 */
	public void setPaymentList(ArrayList<InvoicePayment> paymentTypes) {
		getPayments();

		if ((paymentTypes == null) || (paymentTypes.size() == 0)) {
			for (InvoicePayment payment : payments) {
				payment.delete();
			}
			payments.clear();
			return;
		}

		for (InvoicePayment payment : paymentTypes) {
			payment.invoiceId = rowId;
			payment.save();
		}

		for (InvoicePayment payment : payments) {
			boolean delete = true;
			for (InvoicePayment newPayment : paymentTypes) {
				if (payment.paymentTypeId.equals(newPayment.paymentTypeId)) {
					delete = false;
					break;
				}
			}
			if (delete) {
				payment.delete();
			}
		}
		payments.clear();
		payments.addAll(paymentTypes);
	}

	/**
	 * A finished document is saved as READY and any other as WORK. INVOICE, CASH_RECEIPT and VKR
	 * count as finished when paid; incoming invoices, incoming returns, issue slips and INTERNAL
	 * count as finished when delivered. TRAINING and any other type are always saved as WORK.
	 */
	@Override
	public void save()
	{
		if (((invoiceType == InvoiceType.INCOMING_INVOICE) && (delivered)) ||
				((invoiceType == InvoiceType.INCOMING_RETURN) && (delivered)) ||
				((invoiceType == InvoiceType.ISSUE_SLIP) && (delivered)) ||
				((invoiceType == InvoiceType.INVOICE) && (paid)) ||
				((invoiceType == InvoiceType.INTERNAL) && (delivered)) ||
				((invoiceType == InvoiceType.CASH_RECEIPT) && (paid)) ||
				((invoiceType == InvoiceType.VKR) && (paid))) {
			saveWithStatus(SyncStatus.READY);
		} else {
			saveWithStatus(SyncStatus.WORK);
		}
	}

	public Invoice2() {
	}

	/**
	 * Copies the scalar fields, syncStatus and extraValue, but not rowId or any cached children;
	 * items, payments and the subject of the source are not carried over.
	 */
	public Invoice2(Invoice2 from)
	{
		this.invoiceUid = from.invoiceUid;
		this.invoiceRef = from.invoiceRef;
		this.partnerId = from.partnerId;
		this.warehouseId = from.warehouseId;
		this.userId = from.userId;
		this.journalId = from.journalId;
		this.companyUnitId = from.companyUnitId;
		this.deviceId = from.deviceId;
		this.canceledByInvoiceId = from.canceledByInvoiceId;
		this.invoiceNum = from.invoiceNum;
		this.paragonNumber = from.paragonNumber;
		this.invoiceType = from.invoiceType;
		this.invoiceDate = from.invoiceDate;
		this.zkiCode = from.zkiCode;
		this.jirCode = from.jirCode;
		this.inPdv = from.inPdv;
		this.paid = from.paid;
		this.delivered = from.delivered;
		this.warehouseUpdated = from.warehouseUpdated;
		this.canceled = from.canceled;
		this.totalAmount = from.totalAmount;
		this.totalAmountFee = from.totalAmountFee;
		this.totalTax = from.totalTax;
		this.totalAmountWithTax = from.totalAmountWithTax;
		this.paidAmount = from.paidAmount;
		this.note = from.note;
		this.deliveryDate = from.deliveryDate;
		this.paymentDate = from.paymentDate;
		this.orderNumber = from.orderNumber;
		this.syncStatus = from.syncStatus;
		this.discountFactor = from.discountFactor;
		this.acKey = from.acKey;
		this.anDocTypeId = from.anDocTypeId;
		this.acDept = from.acDept;
		this.anCurrencyId = from.anCurrencyId;
		this.anFxRate = from.anFxRate;
		this.printed = from.printed;
		this.vkrInvoiceDate = from.vkrInvoiceDate;
		this.vkrInvoiceNumber = from.vkrInvoiceNumber;
		this.vkrSetNumber = from.vkrSetNumber;
		this.vkrSerialNumber = from.vkrSerialNumber;
		this.invoiceLanguage = from.invoiceLanguage;
		this.extraValue = from.extraValue;
	}

	/**
	 * Checks super.equals and then every stored field; extraValue and the child caches are not
	 * compared. hashCode uses the same fields, so equal objects hash alike.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}
		Invoice2 invoice2 = (Invoice2)o;

		if (!super.equals(o)) {
			return false;
		}

		if (this.inPdv != invoice2.inPdv) {
			return false;
		}
		if (this.paid != invoice2.paid) {
			return false;
		}
		if (this.delivered != invoice2.delivered) {
			return false;
		}
		if (this.warehouseUpdated != invoice2.warehouseUpdated) {
			return false;
		}
		if (this.canceled != invoice2.canceled) {
			return false;
		}
		if (this.printed != invoice2.printed) {
			return false;
		}
		if (this.invoiceUid != null ? !this.invoiceUid.equals(invoice2.invoiceUid) : invoice2.invoiceUid != null) {
			return false;
		}
		if (this.invoiceRef != null ? !this.invoiceRef.equals(invoice2.invoiceRef) : invoice2.invoiceRef != null) {
			return false;
		}
		if (this.partnerId != null ? !this.partnerId.equals(invoice2.partnerId) : invoice2.partnerId != null) {
			return false;
		}
		if (this.warehouseId != null ? !this.warehouseId.equals(invoice2.warehouseId) : invoice2.warehouseId != null) {
			return false;
		}
		if (this.userId != null ? !this.userId.equals(invoice2.userId) : invoice2.userId != null) {
			return false;
		}
		if (this.journalId != null ? !this.journalId.equals(invoice2.journalId) : invoice2.journalId != null) {
			return false;
		}
		if (this.companyUnitId != null ? !this.companyUnitId.equals(invoice2.companyUnitId) : invoice2.companyUnitId != null) {
			return false;
		}
		if (this.deviceId != null ? !this.deviceId.equals(invoice2.deviceId) : invoice2.deviceId != null) {
			return false;
		}
		if (this.canceledByInvoiceId != null ? !this.canceledByInvoiceId.equals(invoice2.canceledByInvoiceId) : invoice2.canceledByInvoiceId != null) {
			return false;
		}
		if (this.invoiceNum != null ? !this.invoiceNum.equals(invoice2.invoiceNum) : invoice2.invoiceNum != null) {
			return false;
		}
		if (this.invoiceType != invoice2.invoiceType) {
			return false;
		}
		if (this.invoiceDate != null ? !this.invoiceDate.equals(invoice2.invoiceDate) : invoice2.invoiceDate != null) {
			return false;
		}
		if (this.zkiCode != null ? !this.zkiCode.equals(invoice2.zkiCode) : invoice2.zkiCode != null) {
			return false;
		}
		if (this.jirCode != null ? !this.jirCode.equals(invoice2.jirCode) : invoice2.jirCode != null) {
			return false;
		}
		if (this.totalAmount != null ? !this.totalAmount.equals(invoice2.totalAmount) : invoice2.totalAmount != null) {
			return false;
		}
		if (this.totalAmountFee != null ? !this.totalAmountFee.equals(invoice2.totalAmountFee) : invoice2.totalAmountFee != null) {
			return false;
		}
		if (this.totalTax != null ? !this.totalTax.equals(invoice2.totalTax) : invoice2.totalTax != null) {
			return false;
		}
		if (this.totalAmountWithTax != null ? !this.totalAmountWithTax.equals(invoice2.totalAmountWithTax) : invoice2.totalAmountWithTax != null) {
			return false;
		}
		if (this.paidAmount != null ? !this.paidAmount.equals(invoice2.paidAmount) : invoice2.paidAmount != null) {
			return false;
		}
		if (this.note != null ? !this.note.equals(invoice2.note) : invoice2.note != null) {
			return false;
		}
		if (this.deliveryDate != null ? !this.deliveryDate.equals(invoice2.deliveryDate) : invoice2.deliveryDate != null) {
			return false;
		}
		if (this.paymentDate != null ? !this.paymentDate.equals(invoice2.paymentDate) : invoice2.paymentDate != null) {
			return false;
		}
		if (this.orderNumber != null ? !this.orderNumber.equals(invoice2.orderNumber) : invoice2.orderNumber != null) {
			return false;
		}
		if (this.discountFactor != null ? !this.discountFactor.equals(invoice2.discountFactor) : invoice2.discountFactor != null) {
			return false;
		}
		if (this.acKey != null ? !this.acKey.equals(invoice2.acKey) : invoice2.acKey != null) {
			return false;
		}
		if (this.anDocTypeId != null ? !this.anDocTypeId.equals(invoice2.anDocTypeId) : invoice2.anDocTypeId != null) {
			return false;
		}
		if (this.acDept != null ? !this.acDept.equals(invoice2.acDept) : invoice2.acDept != null) {
			return false;
		}
		if (this.anCurrencyId != null ? !this.anCurrencyId.equals(invoice2.anCurrencyId) : invoice2.anCurrencyId != null) {
			return false;
		}
		if (this.anFxRate != null ? !this.anFxRate.equals(invoice2.anFxRate) : invoice2.anFxRate != null) {
			return false;
		}
		if (this.vkrInvoiceDate != null ? !this.vkrInvoiceDate.equals(invoice2.vkrInvoiceDate) : invoice2.vkrInvoiceDate != null) {
			return false;
		}
		if (this.vkrInvoiceNumber != null ? !this.vkrInvoiceNumber.equals(invoice2.vkrInvoiceNumber) : invoice2.vkrInvoiceNumber != null) {
			return false;
		}
		if (this.vkrSetNumber != null ? !this.vkrSetNumber.equals(invoice2.vkrSetNumber) : invoice2.vkrSetNumber != null) {
			return false;
		}
		if (this.vkrSerialNumber != null ? !this.vkrSerialNumber.equals(invoice2.vkrSerialNumber) : invoice2.vkrSerialNumber != null) {
			return false;
		}
		if (this.paragonNumber != null ? !this.paragonNumber.equals(invoice2.paragonNumber) : invoice2.paragonNumber != null) {
			return false;
		}
		return this.invoiceLanguage != null ? this.invoiceLanguage.equals(invoice2.invoiceLanguage) : (invoice2.invoiceLanguage == null);
	}

	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		result = 31 * result + (this.invoiceUid != null ? this.invoiceUid.hashCode() : 0);
		result = 31 * result + (this.invoiceRef != null ? this.invoiceRef.hashCode() : 0);
		result = 31 * result + (this.partnerId != null ? this.partnerId.hashCode() : 0);
		result = 31 * result + (this.warehouseId != null ? this.warehouseId.hashCode() : 0);
		result = 31 * result + (this.userId != null ? this.userId.hashCode() : 0);
		result = 31 * result + (this.journalId != null ? this.journalId.hashCode() : 0);
		result = 31 * result + (this.companyUnitId != null ? this.companyUnitId.hashCode() : 0);
		result = 31 * result + (this.deviceId != null ? this.deviceId.hashCode() : 0);
		result = 31 * result + (this.canceledByInvoiceId != null ? this.canceledByInvoiceId.hashCode() : 0);
		result = 31 * result + (this.invoiceNum != null ? this.invoiceNum.hashCode() : 0);
		result = 31 * result + (this.paragonNumber != null ? this.paragonNumber.hashCode() : 0);
		result = 31 * result + (this.invoiceType != null ? this.invoiceType.hashCode() : 0);
		result = 31 * result + (this.invoiceDate != null ? this.invoiceDate.hashCode() : 0);
		result = 31 * result + (this.zkiCode != null ? this.zkiCode.hashCode() : 0);
		result = 31 * result + (this.jirCode != null ? this.jirCode.hashCode() : 0);
		result = 31 * result + (this.inPdv ? 1 : 0);
		result = 31 * result + (this.paid ? 1 : 0);
		result = 31 * result + (this.delivered ? 1 : 0);
		result = 31 * result + (this.warehouseUpdated ? 1 : 0);
		result = 31 * result + (this.canceled ? 1 : 0);
		result = 31 * result + (this.totalAmount != null ? this.totalAmount.hashCode() : 0);
		result = 31 * result + (this.totalAmountFee != null ? this.totalAmountFee.hashCode() : 0);
		result = 31 * result + (this.totalTax != null ? this.totalTax.hashCode() : 0);
		result = 31 * result + (this.totalAmountWithTax != null ? this.totalAmountWithTax.hashCode() : 0);
		result = 31 * result + (this.paidAmount != null ? this.paidAmount.hashCode() : 0);
		result = 31 * result + (this.note != null ? this.note.hashCode() : 0);
		result = 31 * result + (this.deliveryDate != null ? this.deliveryDate.hashCode() : 0);
		result = 31 * result + (this.paymentDate != null ? this.paymentDate.hashCode() : 0);
		result = 31 * result + (this.orderNumber != null ? this.orderNumber.hashCode() : 0);
		result = 31 * result + (this.discountFactor != null ? this.discountFactor.hashCode() : 0);
		result = 31 * result + (this.acKey != null ? this.acKey.hashCode() : 0);
		result = 31 * result + (this.anDocTypeId != null ? this.anDocTypeId.hashCode() : 0);
		result = 31 * result + (this.acDept != null ? this.acDept.hashCode() : 0);
		result = 31 * result + (this.anCurrencyId != null ? this.anCurrencyId.hashCode() : 0);
		result = 31 * result + (this.anFxRate != null ? this.anFxRate.hashCode() : 0);
		result = 31 * result + (this.printed ? 1 : 0);
		result = 31 * result + (this.vkrInvoiceDate != null ? this.vkrInvoiceDate.hashCode() : 0);
		result = 31 * result + (this.vkrInvoiceNumber != null ? this.vkrInvoiceNumber.hashCode() : 0);
		result = 31 * result + (this.vkrSetNumber != null ? this.vkrSetNumber.hashCode() : 0);
		result = 31 * result + (this.vkrSerialNumber != null ? this.vkrSerialNumber.hashCode() : 0);
		result = 31 * result + (this.invoiceLanguage != null ? this.invoiceLanguage.hashCode() : 0);
		return result;
	}
}
