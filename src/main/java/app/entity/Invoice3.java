/*
 * Represents one stored document row in the tRA_Move table, such as an invoice, cash receipt,
 * incoming invoice or internal document, and keeps its lines, taxes, payments and subject in
 * lazily loaded lists beside the scalar columns. Static finders build SQL over tRA_Move and return
 * lists or counts. The editing methods change the in-memory lists inside an optional transaction
 * and then have a calculator from PolicyFactory recalculate the whole document. updateSyncStatus
 * is the central save step: it writes the row and then reconciles stored payments and subject
 * against the in-memory ones. For cloud sync, fromJson parses the scalar fields and stages
 * payments and subject, and saveFromCloud must be called afterwards to store them.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import app.db.DbSession;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import app.money.BillingChecks;
import app.money.BillingException;
import app.money.CashReceiptNumber;
import app.money.InternalDocumentNumber;
import app.money.InvoiceNumber;
import app.money.Money;
import app.money.PolicyFactory;
import app.money.StornoOperations;
import app.settings.AppSettings;
import app.util.FormatUtil;
import app.util.ParamContainer;
import api.CloudJsonUtil;
import api.JsonLoader;
import error.AppException;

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
 * Each public field maps to one tRA_Move column through readFields and packValues, and equals and
 * hashCode compare the same set. The private lists are caches filled on first access and are not
 * part of equality.
 */
public class Invoice3 extends BaseEntity implements CloudEntity {
    public String uid;
    public String ref;
    public Long partnerId;
    public Long warehouseId;
    public Long userId;
    public Long journalId;
    public Long companyUnitId;
    public Long deviceId;
    /**
     * findCancellation reads this link in both directions: when set it names the cancelling row,
     * and when null the method looks for another row whose link points back at this one.
     * findBySyncStatus sorts on this column first.
     */
    public Long canceledByInvoiceId;
    /**
     * Filled together with companyUnitId, deviceId and ref by initTotals and cleared by
     * resetNumber. getTotals returns null while it is null.
     */
    public Long number;
    public String paragonNumber;
    public InvoiceType type;
    public Date date;
    /**
     * The SQL filters count a row as unfiscalized when this column is NULL or empty. isEditable
     * locks an INVOICE as soon as the value is non-null.
     */
    public String zkiCode;
    /**
     * deleteCascade refuses to run when this is non-empty, and findUnfiscalizedPaid selects paid
     * invoices where it is NULL.
     */
    public String jirCode;
    public boolean inPdv;
    /**
     * refreshSyncStatus and isEditable read this flag for INVOICE, CASH_RECEIPT and VKR.
     * deleteCascade refuses to run while it is true.
     */
    public boolean paid;
    /**
     * refreshSyncStatus reads this flag as the settled state for incoming invoices, incoming
     * returns, issue slips and internal documents. isEditable reads it for every type except
     * INVOICE.
     */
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
     * New lines copy this value. Null or zero is stored on the line as Money.ZERO.
     */
    public Money discountFactor;
    public String acKey;
    public Long anDocTypeId;
    public String acDept;
    public Long anCurrencyId;
    public Money anFxRate;
    /**
     * markPrinted sets this flag on the first print and records copy rows on later prints.
     * updateCopies resets it when no copy rows exist.
     */
    public boolean printed;
    public Date vkrDate;
    public String vkrNumber;
    public String vkrSetNumber;
    public String vkrSerialNumber;
    /**
     * markPrinted fills this with the device locale's language the first time a document is
     * printed without one.
     */
    public String language;
    public String extraData;

    /**
     * Null means not loaded yet. getItems fills it from the database, or with a fresh empty list
     * for a row that has no id.
     */
    private ArrayList<MoveItemEntity> items;
    /**
     * Cached document number. initTotals creates it for a new document, getTotals rebuilds it from
     * stored ids, and resetNumber clears it.
     */
    private InvoiceNumber totals;
    /**
     * Keyed by the int value of each tax's taxId, as filled in getTaxes.
     */
    private SparseArray<InvoiceTax> taxes;
    /**
     * Also replaced directly by fromJson. setSubjectField keeps partnerId in step with it.
     */
    private MoveSubject subject;
    private ArrayList<InvoicePayment> payments;
    /**
     * Staged by fromJson and applied by saveFromCloud through setPayments. It stays null when the
     * JSON has no payment_types entry, and setPayments treats null as a request to delete every
     * attached payment.
     */
    private ArrayList<InvoicePayment> pendingPayments;

    /**
     * Leaves every field at its default. The row is expected to be filled by readCursor, fromJson
     * or the caller.
     */
    public Invoice3() {
    }

    /**
     * Creates copy invoice entity
     */
    public Invoice3(Invoice3 invoice) {
        // Copies the scalar columns and syncStatus only. entityId and the cached items, taxes,
        // payments, subject and totals are not assigned. Date and Money values are assigned by
        // reference, so both objects share the same instances.
        this.uid = invoice.uid;
        this.ref = invoice.ref;
        this.partnerId = invoice.partnerId;
        this.warehouseId = invoice.warehouseId;
        this.userId = invoice.userId;
        this.journalId = invoice.journalId;
        this.companyUnitId = invoice.companyUnitId;
        this.deviceId = invoice.deviceId;
        this.canceledByInvoiceId = invoice.canceledByInvoiceId;
        this.number = invoice.number;
        this.paragonNumber = invoice.paragonNumber;
        this.type = invoice.type;
        this.date = invoice.date;
        this.zkiCode = invoice.zkiCode;
        this.jirCode = invoice.jirCode;
        this.inPdv = invoice.inPdv;
        this.paid = invoice.paid;
        this.delivered = invoice.delivered;
        this.warehouseUpdated = invoice.warehouseUpdated;
        this.canceled = invoice.canceled;
        this.totalAmount = invoice.totalAmount;
        this.totalAmountFee = invoice.totalAmountFee;
        this.totalTax = invoice.totalTax;
        this.totalAmountWithTax = invoice.totalAmountWithTax;
        this.paidAmount = invoice.paidAmount;
        this.note = invoice.note;
        this.deliveryDate = invoice.deliveryDate;
        this.paymentDate = invoice.paymentDate;
        this.orderNumber = invoice.orderNumber;
        this.syncStatus = invoice.syncStatus;
        this.discountFactor = invoice.discountFactor;
        this.acKey = invoice.acKey;
        this.anDocTypeId = invoice.anDocTypeId;
        this.acDept = invoice.acDept;
        this.anCurrencyId = invoice.anCurrencyId;
        this.anFxRate = invoice.anFxRate;
        this.printed = invoice.printed;
        this.vkrDate = invoice.vkrDate;
        this.vkrNumber = invoice.vkrNumber;
        this.vkrSetNumber = invoice.vkrSetNumber;
        this.vkrSerialNumber = invoice.vkrSerialNumber;
        this.language = invoice.language;
        this.extraData = invoice.extraData;
    }

    /**
     * Returns invoice by ID
     *
     * @param invoiceId invoice ID
     * @return invoice record
     */
    public static Invoice3 findById(long invoiceId) {
        // Delegates to the generic Entity loader, passing the table, the key column and the class
        // to build.
        return Entity.findById("tRA_Move", "invoice_id", Invoice3.class, invoiceId);
    }

    /**
     * Returns true if items of the same product are merged into one line
     *
     * @return true if items of the same product are merged
     */
    private boolean hasPriceList() {
        // Returns the consolidate-position setting. addOrMergeItem and addOrSetItem search for an
        // existing line of the same product only when it is true; otherwise every add makes a new
        // line.
        return AppSettings.isConsolidatePosition();
    }

    /**
     * readCursor passes true for both flags, so a database row also sets the id and sync status.
     * fromJson passes false for both, so a cloud payload never overwrites the local key or status.
     */
    private void readFields(ParamContainer params, boolean readId, boolean readSyncStatus) throws AppException {
        if (readId) {
            this.entityId = params.getLong(this.entityId, "invoice_id", false);
        }
        this.uid = params.getString(this.uid, "invoice_uid", false);
        this.ref = params.getString(this.ref, "invoice_ref", true);
        this.partnerId = params.getLong(this.partnerId, "partner_id", true);
        this.warehouseId = params.getLong(this.warehouseId, "warehouse_id", true);
        this.userId = params.getLong(this.userId, "user_id", true);
        this.journalId = params.getLong(this.journalId, "journal_id", true);
        this.companyUnitId = params.getLong(this.companyUnitId, "company_unit_id", true);
        this.deviceId = params.getLong(this.deviceId, "device_id", true);
        this.canceledByInvoiceId = params.getLong(this.canceledByInvoiceId, "canceled_by_invoice_id", true);
        this.number = params.getLong(this.number, "invoice_num", true);
        this.type = params.getEnum(this.type, "invoice_type", true);
        this.date = params.getDate(this.date, "invoice_uts", true);
        this.zkiCode = params.getString(this.zkiCode, "zki_code", true);
        this.jirCode = params.getString(this.jirCode, "jir_code", true);
        this.inPdv = params.getBoolean(this.inPdv, "is_in_pdv");
        this.paid = params.getBoolean(this.paid, "is_paid");
        this.delivered = params.getBoolean(this.delivered, "is_delivered");
        this.warehouseUpdated = params.getBoolean(this.warehouseUpdated, "is_warehouse_updated");
        this.canceled = params.getBoolean(this.canceled, "is_canceled");
        this.totalAmount = params.getDecimal(this.totalAmount, "total_amount", true);
        this.totalAmountFee = params.getDecimal(this.totalAmountFee, "total_amount_fee", true);
        this.totalTax = params.getDecimal(this.totalTax, "total_tax", true);
        this.totalAmountWithTax = params.getDecimal(this.totalAmountWithTax, "total_amount_with_tax", true);
        this.paidAmount = params.getDecimal(this.paidAmount, "paid_amount", true);
        this.note = params.getString(this.note, "note", true);
        this.deliveryDate = params.getDate(this.deliveryDate, "delivery_uts", true);
        this.paymentDate = params.getDate(this.paymentDate, "payment_uts", true);
        this.orderNumber = params.getString(this.orderNumber, "order_number", true);
        this.discountFactor = params.getDecimal(this.discountFactor, "discount_factor", true);
        this.acKey = params.getString(this.acKey, "acKey", true);
        this.anDocTypeId = params.getLong(this.anDocTypeId, "anDocTypeId", true);
        this.acDept = params.getString(this.acDept, "acDept", true);
        this.anCurrencyId = params.getLong(this.anCurrencyId, "anCurrencyId", true);
        this.discountFactor = params.getDecimal(this.discountFactor, "discount_factor", true);
        this.acKey = params.getString(this.acKey, "acKey", true);
        this.anDocTypeId = params.getLong(this.anDocTypeId, "anDocTypeId", true);
        this.acDept = params.getString(this.acDept, "acDept", true);
        this.anCurrencyId = params.getLong(this.anCurrencyId, "anCurrencyId", true);
        this.anFxRate = params.getDecimal(this.anFxRate, "anFxRate", true);
        this.printed = params.getBoolean(this.printed, "is_printed");
        this.vkrDate = params.getDate(vkrDate, "adVKRInvoiceDate", true);
        this.vkrNumber = params.getString(vkrNumber, "acVKRInvoiceNumber", true);
        this.vkrSetNumber = params.getString(vkrSetNumber, "acVKRSetNumber", true);
        this.vkrSerialNumber = params.getString(vkrSerialNumber, "acVKRSerialNumber", true);
        this.paragonNumber = params.getString(paragonNumber, "paragon_invoice_number", true);
        this.language = params.getString(language, "invoice_language", true);
        if (readSyncStatus) {
            // The stored text code is turned back into the enum through SyncStatus.fromCode.
            this.syncStatus = SyncStatus.fromCode(params.getString(null, "sync_status", false));
        }
        // A missing date, or one earlier than FormatUtil.DEFAULT_DATE, is logged with thread info
        // and reported as a message. Loading still goes on with the values as read.
        if (this.date == null || this.date.before(FormatUtil.DEFAULT_DATE)) {
            Log.logThreadInfo("Invoice");
            Log.debug("Invoice", "loading suspect invoice id:" + this.entityId + " uid:" + this.uid + " date:" + FormatUtil.formatSqlDate(this.date));
            CrashReporter.reportMessage("Loading invoice with suspect date");
        }
    }

    /**
     * Returns invoices by given sync status
     *
     * @param syncStatus document status
     * @param limitCount max number of returned invoices
     * @return invoices list
     */
    public static ArrayList<Invoice3> findBySyncStatus(SyncStatus syncStatus, Integer limitCount) {
        // The sync status is bound as a parameter and limitCount is appended only when it is
        // non-null. SQLite sorts NULLs first in ascending order, so rows without a
        // canceled_by_invoice_id come before linked ones, and invoice_id breaks ties.
        String sql;
        if (limitCount != null) {
            sql = "SELECT * FROM tRA_Move WHERE sync_status = ? ORDER BY canceled_by_invoice_id, invoice_id LIMIT " + limitCount;
        } else {
            sql = "SELECT * FROM tRA_Move WHERE sync_status = ? ORDER BY canceled_by_invoice_id, invoice_id";
        }
        return Entity.queryList("tRA_Move", "invoice_id", Invoice3.class, sql, new String[]{FormatUtil.toDbValue(syncStatus)});
    }

    /**
     * Counts invoices by given parameters
     *
     * @param invoiceType    invoice type
     * @param settled        if true, paid or delivered are present
     * @param fiscalized     if true or false, fiscalized or unfiscalized are present
     * @param dateFrom       start date
     * @param dateTo         end date
     * @param uid            user ID
     * @return count of invoices equals given parameters
     */
    public static int countInvoices(InvoiceType invoiceType, Boolean settled, Boolean fiscalized, Date dateFrom, Date dateTo, Long uid) {
        // Each non-null argument adds one condition, and the conditions are joined with AND. With
        // no filters the query counts every row. Example: invoiceType INVOICE with settled true
        // gives invoice_type = INVOICE AND ((incoming types with is_delivered true) OR (INVOICE
        // with is_paid true)).
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT (*) FROM tRA_Move");
        StringBuilder whereBuilder = new StringBuilder();
        if (invoiceType != null) {
            // AND is prepended only when an earlier condition was already written, so the clause
            // never starts with a dangling AND.
            if (whereBuilder.length() > 0) whereBuilder.append(" AND");
            whereBuilder.append(" invoice_type = '");
            whereBuilder.append(FormatUtil.toDbValue(invoiceType));
            whereBuilder.append("'");
        }
        // Settled means delivered for INCOMING_INVOICE and INCOMING_RETURN and paid for INVOICE.
        // Other types never satisfy this clause, so they drop out of the count whenever settled is
        // given.
        if (settled != null) {
            if (whereBuilder.length() > 0) whereBuilder.append(" AND");
            whereBuilder.append(" ((invoice_type IN ('");
            whereBuilder.append(FormatUtil.toDbValue(InvoiceType.INCOMING_INVOICE));
            whereBuilder.append("', '");
            whereBuilder.append(FormatUtil.toDbValue(InvoiceType.INCOMING_RETURN));
            whereBuilder.append("') AND ");
            whereBuilder.append("is_delivered");
            whereBuilder.append(" = '");
            whereBuilder.append(FormatUtil.formatBoolean(settled));
            whereBuilder.append("')");

            whereBuilder.append(" OR (invoice_type = '");
            whereBuilder.append(FormatUtil.toDbValue(InvoiceType.INVOICE));
            whereBuilder.append("' AND ");
            whereBuilder.append("is_paid");
            whereBuilder.append(" = '");
            whereBuilder.append(FormatUtil.formatBoolean(settled));
            whereBuilder.append("'))");
        }
        if (fiscalized != null) {
            if (whereBuilder.length() > 0) whereBuilder.append(" AND");
            // Fiscalized is judged only by zki_code: non-empty and non-null counts as fiscalized,
            // and empty or NULL counts as unfiscalized.
            if (fiscalized) { // fiscalized
                whereBuilder.append(" (");
                whereBuilder.append("zki_code");
                whereBuilder.append(" <> '' AND ");
                whereBuilder.append("zki_code");
                whereBuilder.append(" is not null)");
            } else { // unfiscalized
                whereBuilder.append(" (");
                whereBuilder.append("zki_code");
                whereBuilder.append(" = '' OR ");
                whereBuilder.append("zki_code");
                whereBuilder.append(" is null)");
            }
        }
        if (dateFrom != null) {
            if (whereBuilder.length() > 0) whereBuilder.append(" AND");
            // Both date bounds are strict, so a row stamped exactly at dateFrom or dateTo is not
            // counted.
            whereBuilder.append(" invoice_uts > '");
            whereBuilder.append(FormatUtil.formatSqlDate(dateFrom));
            whereBuilder.append("'");
        }
        if (dateTo != null) {
            if (whereBuilder.length() > 0) whereBuilder.append(" AND");
            whereBuilder.append(" invoice_uts < '");
            whereBuilder.append(FormatUtil.formatSqlDate(dateTo));
            whereBuilder.append("'");
        }
        // The user id is appended as a numeric literal, not bound as a parameter.
        if (uid != null) {
            if (whereBuilder.length() > 0) whereBuilder.append(" AND");
            whereBuilder.append(" user_id = ");
            whereBuilder.append(uid.toString());
        }

        // WHERE is added only when at least one filter produced text.
        if (whereBuilder.length() > 0) {
            sql.append(" WHERE");
            sql.append(whereBuilder);
        }
        Cursor cursor = DbSession.getSession().getDatabase().rawQuery(sql.toString(), null);
        // Returns 0 when the cursor has no first row. The finally block closes the cursor on every
        // path.
        try {
            return (cursor.moveToFirst()) ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns last paid invoice
     *
     * @return last paid invoice
     */
    public static Invoice3 findLastPaid() {
        // Picks the paid INVOICE row with the highest invoice_id, with both values bound as
        // parameters.
        return Entity.queryFirst("tRA_Move", "invoice_id", Invoice3.class, "SELECT * FROM tRA_Move WHERE is_paid=? AND invoice_type =? ORDER BY invoice_id desc LIMIT 1", new String[]{FormatUtil.boolToString(true), FormatUtil.toDbValue(InvoiceType.INVOICE)});
    }

    /**
     * Returns all unpaid cash receipts
     *
     * @return non paid cash receipts
     */
    public static ArrayList<Invoice3> findUnpaidCashReceipts() {
        // Passes null, so the query gets no user_id condition.
        return findUnpaidCashReceiptsByUser(null);
    }

    /**
     * Returns all unpaid cash receipts for given user
     *
     * @param userId user ID
     * @return all unpaid cash receipts for given user
     */
    public static ArrayList<Invoice3> findUnpaidCashReceiptsByUser(Long userId) {
        // Matches CASH_RECEIPT rows whose is_paid is not true or is NULL, whose zki_code is NULL
        // or empty, and whose is_canceled differs from true. A non-null userId adds a user_id
        // condition.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM tRA_Move WHERE invoice_type='");
        sql.append(FormatUtil.toDbValue(InvoiceType.CASH_RECEIPT));
        sql.append("' AND (is_paid <> '");
        sql.append(FormatUtil.boolToString(true));
        sql.append("' OR is_paid is null) AND (zki_code is null OR zki_code = '') AND is_canceled <> '");
        sql.append(FormatUtil.boolToString(true));
        sql.append("' ");
        sql.append((userId == null) ? "" : " AND user_id = " + userId.toString());
        return Entity.queryList("tRA_Move", "invoice_id", Invoice3.class, sql.toString(), null);
    }

    /**
     * Returns all unpaid invoices
     *
     * @return non paid invoices
     */
    public static ArrayList<Invoice3> findUnpaidInvoices() {
        // Passes null, so every user's invoices are returned.
        return findUnpaidInvoicesByUser(null);
    }

    /**
     * Returns all unpaid invoices for given user
     *
     * @param userId user ID
     * @return all unpaid invoices for given user
     */
    public static ArrayList<Invoice3> findUnpaidInvoicesByUser(Long userId) {
        // Uses the same filter shape as findUnpaidCashReceiptsByUser, but for the INVOICE type.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM tRA_Move WHERE invoice_type='");
        sql.append(FormatUtil.toDbValue(InvoiceType.INVOICE));
        sql.append("' AND (is_paid <> '");
        sql.append(FormatUtil.boolToString(true));
        sql.append("' OR is_paid is null) AND (zki_code is null OR zki_code = '') AND is_canceled <> '");
        sql.append(FormatUtil.boolToString(true));
        sql.append("' ");
        sql.append((userId == null) ? "" : " AND user_id = " + userId.toString());
        return Entity.queryList("tRA_Move", "invoice_id", Invoice3.class, sql.toString(), null);
    }

    /**
     * Returns all unpaid invoices whose cancel flag is not false
     *
     * @return non paid invoices
     */
    public static ArrayList<Invoice3> findUncanceledUnpaidInvoices() {
        // Passes null, so the query gets no user_id condition.
        return findUncanceledUnpaidInvoicesByUser(null);
    }

    /**
     * Returns all unpaid invoices whose cancel flag is not false for given user
     *
     * @param userId user ID
     * @return matching unpaid invoices for given user
     */
    public static ArrayList<Invoice3> findUncanceledUnpaidInvoicesByUser(Long userId) {
        // Same query as findUnpaidInvoicesByUser, except that is_canceled is compared against the
        // text formatted from false.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM tRA_Move WHERE invoice_type='");
        sql.append(FormatUtil.toDbValue(InvoiceType.INVOICE));
        sql.append("' AND (is_paid <> '");
        sql.append(FormatUtil.boolToString(true));
        sql.append("' OR is_paid is null) AND (zki_code is null OR zki_code = '') AND is_canceled <> '");
        sql.append(FormatUtil.boolToString(false));
        sql.append("' ");
        sql.append((userId == null) ? "" : " AND user_id = " + userId.toString());
        return Entity.queryList("tRA_Move", "invoice_id", Invoice3.class, sql.toString(), null);
    }

    /**
     * Returns all undelivered documents of given invoice type
     *
     * @param invoiceType invoice type
     * @return undelivered documents, or null for issued document types
     */
    public static ArrayList<Invoice3> findUndeliveredByType(InvoiceType invoiceType) {
        // Returns null, not an empty list, for any type that InvoiceType.isNotIncomming accepts,
        // so callers must check for null.
        if (InvoiceType.isNotIncomming(invoiceType)) return null;

        String invoiceTypeString = FormatUtil.toDbValue(invoiceType);
        String deliveredString = FormatUtil.boolToString(true);
        // Undelivered means is_delivered differs from true or is NULL.
        return Entity.queryList("tRA_Move", "invoice_id", Invoice3.class, "SELECT * FROM tRA_Move WHERE invoice_type='" + invoiceTypeString + "' AND (is_delivered <> '" + deliveredString + "' OR is_delivered is null)", null);
    }

    /**
     * Returns unfiscalized paid invoices
     *
     * @return unfiscalized paid invoices
     */
    public static ArrayList<Invoice3> findUnfiscalizedPaid() {
        // Selects INVOICE rows with no jir_code, with the is_paid value bound as true.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM tRA_Move WHERE jir_code IS NULL AND invoice_type = '");
        sql.append(FormatUtil.toDbValue(InvoiceType.INVOICE));
        sql.append("' AND ");
        sql.append("is_paid");
        sql.append(" = ?");
        // Only when the configured country is Slovenia, an extra condition keeps rows stamped
        // after a fixed cutoff or rows that already have a zki_code.
        if (AppSettings.getCountry() == Country.SLOVENIA) //skip invoices before 2016 without ZKI code for Slovenia
            sql.append(" AND (invoice_uts > '2016-01-01 00:00:00' OR zki_code is not null)");
        return Entity.queryList("tRA_Move", "invoice_id", Invoice3.class, sql.toString(), new String[]{FormatUtil.boolToString(true)});
    }

    /**
     * Writes field values into given container
     *
     * @param params         object with or without node values
     * @param readId         if true, ID value is written as well
     * @param readSyncStatus if true, sync status value is written as well
     * @return object with or without node values
     */
    private ParamContainer packValues(ParamContainer params, boolean readId, boolean readSyncStatus) throws JSONException {
        // Writes the same column names that readFields reads, and runs the same suspect-date
        // report before saving. persistValues passes true for the status flag, while toJson passes
        // false for both flags so cloud payloads carry neither the id nor the status.
        if (this.date == null || this.date.before(FormatUtil.DEFAULT_DATE)) {
            Log.logThreadInfo("Invoice");
            Log.debug("Invoice", "saving suspect invoice id:" + this.entityId + " uid:" + this.uid + " date:" + FormatUtil.formatSqlDate(this.date));
            CrashReporter.reportMessage("Saving invoice with suspect date");
        }
        if (readId) {
            params.putValue("invoice_id", this.entityId);
        }
        params.putValue("invoice_uid", this.uid);
        params.putValue("invoice_ref", this.ref);
        params.putValue("partner_id", this.partnerId);
        params.putValue("warehouse_id", this.warehouseId);
        params.putValue("user_id", this.userId);
        params.putValue("journal_id", this.journalId);
        params.putValue("company_unit_id", this.companyUnitId);
        params.putValue("device_id", this.deviceId);
        params.putValue("canceled_by_invoice_id", this.canceledByInvoiceId);
        params.putValue("invoice_num", this.number);
        params.putValue("invoice_type", this.type);
        params.putValue("invoice_uts", this.date);
        params.putValue("zki_code", this.zkiCode);
        params.putValue("jir_code", this.jirCode);
        params.putValue("is_in_pdv", this.inPdv);
        params.putValue("is_paid", this.paid);
        params.putValue("is_delivered", this.delivered);
        params.putValue("is_warehouse_updated", this.warehouseUpdated);
        params.putValue("is_canceled", this.canceled);
        params.putValue("total_amount", this.totalAmount);
        params.putValue("total_amount_fee", this.totalAmountFee);
        params.putValue("total_tax", this.totalTax);
        params.putValue("total_amount_with_tax", this.totalAmountWithTax);
        params.putValue("paid_amount", this.paidAmount);
        params.putValue("note", this.note);
        params.putValue("delivery_uts", this.deliveryDate);
        params.putValue("payment_uts", this.paymentDate);
        params.putValue("order_number", this.orderNumber);
        params.putValue("discount_factor", this.discountFactor);
        params.putValue("acKey", this.acKey);
        params.putValue("anDocTypeId", this.anDocTypeId);
        params.putValue("acDept", this.acDept);
        params.putValue("anCurrencyId", this.anCurrencyId);
        params.putValue("anFxRate", this.anFxRate);
        params.putValue("is_printed", this.printed);
        params.putValue("adVKRInvoiceDate", this.vkrDate);
        params.putValue("acVKRInvoiceNumber", this.vkrNumber);
        params.putValue("acVKRSetNumber", this.vkrSetNumber);
        params.putValue("acVKRSerialNumber", this.vkrSerialNumber);
        params.putValue("paragon_invoice_number", this.paragonNumber);
        params.putValue("invoice_language", this.language);
        if (readSyncStatus) {
            params.putValue("sync_status", this.syncStatus);
        }
        return params;
    }

    /**
     * Reconciles the stored subject row with the in-memory one after the invoice row is written. A
     * subject with a partner is bound to this id, replaces a differing stored subject and is
     * persisted. A subject without a partner is deleted along with any stored one. With no
     * in-memory subject, a stored one is deleted.
     */
    private void syncSubject() {
        MoveSubject dbSubject = MoveSubject.findByInvoiceId(this.entityId);
        MoveSubject memSubject = getSubject();
        if (memSubject != null && memSubject.partnerId != null) {
            if (memSubject.invoiceId == null || !memSubject.invoiceId.equals(this.entityId)) {
                memSubject.invoiceId = this.entityId;
            }
            //delete stored subject if it differs from the current one
            if (!memSubject.equals(dbSubject) && dbSubject != null) {
                dbSubject.delete();
            }
            memSubject.refreshSyncStatus();
        } else if (memSubject != null) {
            //delete record from database
            memSubject.delete();
            if (dbSubject != null)
                dbSubject.delete();
        } else if (dbSubject != null) {
            //referent is deleted => delete subject
            dbSubject.delete();
        }
    }

    /**
     * Works on payments. First it drops in-memory payments that have a null amount, or a zero
     * amount when zero prices are not allowed, and stamps the rest with this id and the invoice
     * date before persisting them. Then it deletes stored payments whose payment type is no longer
     * in the list. Example: stored cash and card, memory cash 10 and card 0 with zero disallowed,
     * so card is dropped and its row deleted.
     */
    private void syncItems() {
        // The stored rows are read before the loop below edits and persists the in-memory list, so
        // the second pass compares against the state as it was before this call.
        ArrayList<InvoicePayment> dbPayments = InvoicePayment.findByInvoice(this.entityId);
        Iterator<InvoicePayment> it = getPayments().iterator();
        while (it.hasNext()) {
            InvoicePayment payment = it.next();
            if (payment.amount == null || (!AppSettings.isAllowZeroPrice() && payment.amount.equalTo(0))) {
                // Removal goes through the iterator so the list can shrink while it is being
                // iterated without a ConcurrentModificationException.
                it.remove();
            } else {
                payment.invoiceId = this.entityId;
                payment.paymentDate = this.date;
                payment.refreshSyncStatus();
            }
        }

        for (InvoicePayment dbPayment : dbPayments) {
            boolean rollback = true;
            for (InvoicePayment	payment :getPayments())
            {
                // Payments are matched by paymentTypeId only, so there is at most one kept row per
                // payment type.
                if (dbPayment.paymentTypeId.equals(payment.paymentTypeId))
                {
                    rollback = false;
                    break;
                }
            }
            if (rollback)
            {
                dbPayment.delete();
            }
        }
    }

    private void setSubjectField(MoveSubject subject) {
        // A null subject also clears partnerId, so the column never names a partner without a
        // subject.
        this.partnerId = (subject != null) ? subject.partnerId : null;
        this.subject = subject;
    }

    /**
     * Updates invoice sync status depending on document type, payment and delivery
     */
    @Override
    public void refreshSyncStatus() {
        // income invoice or payed issued invoice
        if ((this.type == InvoiceType.INCOMING_INVOICE && this.delivered) ||
                (this.type == InvoiceType.INCOMING_RETURN && this.delivered) ||
                (this.type == InvoiceType.ISSUE_SLIP && this.delivered) ||
                (this.type == InvoiceType.INVOICE && this.paid) ||
                (this.type == InvoiceType.INTERNAL && this.delivered) ||
                (this.type == InvoiceType.CASH_RECEIPT && this.paid) ||
                (this.type == InvoiceType.VKR && this.paid)) {
            // Each type becomes READY once its settle flag is set: delivered for incoming
            // invoices, returns, issue slips and internal documents, paid for invoices, cash
            // receipts and VKR. Types not listed, such as TRAINING, always get WORK.
            // updateSyncStatus then also writes the row and reconciles payments and subject.
            updateSyncStatus(SyncStatus.READY);
        } else {
            updateSyncStatus(SyncStatus.WORK);
        }
    }

    /**
     * Returns the kept payment, or null when none is kept. The same object already in the list is
     * kept as it is. Otherwise a payment of the same type takes the new amount. With no match, the
     * new payment is added only if its amount is non-null and allowed. A kept payment whose amount
     * is null, or zero when zero is disallowed, is removed. Nothing is saved here; syncItems
     * persists the list later.
     */
    public InvoicePayment mergePayment(InvoicePayment newPayment) {
        InvoicePayment savedPayment = null;
        if (getPayments().contains(newPayment)) {
            savedPayment = newPayment;
        } else {
            for (InvoicePayment payment : getPayments()) {
                if (payment.paymentTypeId.equals(newPayment.paymentTypeId)) {
                    savedPayment = payment;
                    payment.amount = newPayment.amount;
                    break;
                }
            }
        }
        if (savedPayment == null) {
            if (newPayment.amount != null && (AppSettings.isAllowZeroPrice() || !newPayment.amount.equalTo(0))) {
                getPayments().add(newPayment);
                savedPayment = newPayment;
            }
        } else {
            // Example: the list holds card 5 and newPayment is card 0 with zero disallowed. The
            // amount is overwritten to 0, then the payment is removed and null is returned.
            if (savedPayment.amount == null || (!AppSettings.isAllowZeroPrice() && savedPayment.amount.equalTo(0))) {
                getPayments().remove(savedPayment);
                savedPayment = null;
            }
        }
        return savedPayment;
    }

    /**
     * Adds new product or increase existing invoice item quantity
     *
     * @param product           product data record
     * @param quantity          quantity of sold product
     * @param createTransaction if true, transaction is required
     * @return invoice item which is added or modified
     * @throws BillingException business rules exception
     */
    public MoveItemEntity addOrMergeItem(Product product, Money quantity, boolean createTransaction) throws BillingException {
        // With createTransaction true, the work runs in a transaction that is marked successful
        // only after recalculation completes. The finally block ends it on every path, including a
        // BillingException.
        Log.debug("Invoice", "addOrMergeProduct");
        StornoOperations calculator = PolicyFactory.createCalculator();
        MoveItemEntity soldItem = null;
        DbSession.beginTransactionIf(createTransaction);
        try {
            // Ensures the items list is loaded, because the loop below reads the field directly.
            getItems();
            if (hasPriceList()) {
                for (MoveItemEntity soldProduct : items) {
                    if (soldProduct.productId.equals(product.entityId)) {
                        soldItem = soldProduct;
                        // Issue slips, and any type when negative quantities are allowed, go
                        // through markNegated; all other cases go through negateLineRecord. Both
                        // receive the summed quantity, for example an existing 2 plus an added 3
                        // gives 5.
                        if (this.type == InvoiceType.ISSUE_SLIP) {
                            calculator.markNegated(soldItem, soldItem.quantity.add( quantity));
                        } else if (AppSettings.isAllowNegativeQty()) {
                            calculator.markNegated(soldItem, soldItem.quantity.add( quantity));
                        } else {
                            calculator.negateLineRecord(soldItem, soldItem.quantity.add(quantity));
                        }
                        break;
                    }
                }
            }
            if (soldItem == null) {
                soldItem = MoveItemEntity.fromProduct(product);
                // getOrCreateId supplies the id the new line is linked to, even for a document not
                // yet stored.
                soldItem.invoiceId = getOrCreateId();
                if (this.type == InvoiceType.ISSUE_SLIP) {
                    calculator.markNegated(soldItem, quantity);
                } else if (AppSettings.isAllowNegativeQty()) {
                    calculator.markNegated(soldItem, quantity);
                } else {
                    calculator.negateLineRecord(soldItem, quantity);
                }
                // The raw quantity is assigned after the calculator call, so the line always ends
                // with exactly the requested amount.
                soldItem.quantity = quantity;
                // An invoice discount of null or zero is stored on the line as Money.ZERO,
                // otherwise the invoice's factor is copied.
                if (this.discountFactor == null || this.discountFactor.equalTo(Money.ZERO)) {
                    soldItem.discountFactor = Money.ZERO;
                } else {
                    soldItem.discountFactor = this.discountFactor;
                }
                items.add(soldItem);
            }
            soldItem.refreshSyncStatus();
            // A fresh calculator recalculates the whole document after the line change, so the
            // totals reflect every line, not just the edited one.
            calculator = PolicyFactory.createCalculator();
            calculator.recalculate(this, false);
            DbSession.setSuccessfulIf(createTransaction);
        } finally {
            DbSession.endTransactionIf(createTransaction);
        }
        return soldItem;
    }

    /**
     * Sets new item quantity into invoice
     *
     * @param product           product data record
     * @param quantity          quantity of sold product
     * @param createTransaction if true, transaction is required
     * @return invoice item which is added or modified, null if the item is removed
     * @throws BillingException business rules exception
     */
    public MoveItemEntity addOrSetItem(Product product, Money quantity, boolean createTransaction) throws BillingException {
        // Sets an absolute quantity, unlike addOrMergeItem, which adds to it. A null or
        // non-positive quantity removes the matching line and returns null. Example: line at 4
        // with quantity 0 is removed. When consolidation is off, no existing line is searched: a
        // positive quantity adds a new line and anything else changes no lines. Totals are
        // recalculated in every case.
        Log.debug("Invoice", "addOrSetProduct");
        MoveItemEntity soldItem = null;
        StornoOperations calculator = PolicyFactory.createCalculator();
        DbSession.beginTransactionIf(createTransaction);
        try {
            getItems();
            if (hasPriceList()) {
                for (Iterator<MoveItemEntity> it = items.iterator(); it.hasNext(); ) {
                    MoveItemEntity soldProduct = it.next();
                    if (soldProduct.productId.equals(product.entityId)) {
                        soldItem = soldProduct;
                        if (quantity == null || !quantity.greaterThan(0)) {
                            // The line is removed through the iterator, and its table link is
                            // deleted before the reference is dropped.
                            it.remove();
                            soldItem.deleteTableLink();
                            soldItem = null;
                        } else {
                            // This method always uses negateLineRecord, whatever the type or the
                            // negative-quantity setting.
                            calculator.negateLineRecord(soldItem, quantity);
                            soldItem.refreshSyncStatus();
                        }
                        break;
                    }
                }
            }
            // After a removal soldItem is null but the quantity is not positive, so the line is
            // not added back here.
            if (soldItem == null && quantity != null && quantity.greaterThan(0)) {
                soldItem = MoveItemEntity.fromProduct(product);
                soldItem.invoiceId = getOrCreateId();
                calculator.negateLineRecord(soldItem, quantity);
                soldItem.quantity = quantity;
                if (this.discountFactor == null || this.discountFactor.equalTo(Money.ZERO)) {
                    soldItem.discountFactor = Money.ZERO;
                } else {
                    soldItem.discountFactor = this.discountFactor;
                }
                items.add(soldItem);
                soldItem.refreshSyncStatus();
            }
            calculator = PolicyFactory.createCalculator();
            calculator.recalculate(this, false);
            DbSession.setSuccessfulIf(createTransaction);
        } finally {
            DbSession.endTransactionIf(createTransaction);
        }
        return soldItem;
    }

    /**
     * Adds or set new invoice payment type and amount
     *
     * @param paymentType payment type
     * @param amount      new amount value
     * @param setAmount   if true, amount replaces current amount, otherwise it is added to it
     * @return adjusted invoice payment, null if the payment is removed
     */
    public InvoicePayment addOrSetPayment(PaymentType paymentType, Money amount, boolean setAmount) {
        // amount must be non-null, because it is dereferenced before any null check. A new payment
        // takes this id, which may still be null for an unsaved document; syncItems stamps it
        // later. Nothing is persisted here.
        InvoicePayment payment = null;
        for (InvoicePayment attached : getPayments()) {
            if (attached.paymentTypeId.equals(paymentType.entityId)) {
                payment = attached;
                break;
            }
        }
        // A zero amount with zero prices disallowed removes the type's payment, whatever setAmount
        // is.
        if (!AppSettings.isAllowZeroPrice() && amount.equalTo(0)) {
            if (payment != null) {
                getPayments().remove(payment);
            }
            return null;
        } else {
            if (payment == null) {
                payment = new InvoicePayment();
                payment.paymentTypeId = paymentType.entityId;
                payment.paymentTypeName = paymentType.name;
                payment.invoiceId = this.entityId;
                getPayments().add(payment);
            }
            if (payment.amount == null) {
                payment.amount = Money.ZERO;
            }
            // Example: existing 5 and amount 3 give 8 when adding, or 3 when setAmount is true.
            payment.amount = (!setAmount) ? payment.amount.add( amount) : amount;
        }
        return payment;
    }

    /**
     * Deletes invoice and all attached items, payments and subject records
     *
     * @param createTransaction if true, transaction is required
     */
    public void deleteCascade(boolean createTransaction) {
        // A paid or fiscalized document is not deleted: the call is logged, reported and returns
        // without changes.
        if (this.paid || !TextUtils.isEmpty(this.jirCode)) {
            Log.error("Invoice", "deleteCascade on finished invoice!");
            CrashReporter.reportMessage("deleteCascade");
            return;
        }
        Log.debug("Invoice", "deleteCascade");
        DbSession.beginTransactionIf(createTransaction);
        try {
            // delete all invoice items (and item invoice links)
            getItems();
            if (items != null) {
                for (MoveItemEntity item : items) {
                    item.deleteTableLink();
                }
                items.clear();
            }
            getTaxes();
            if (this.taxes != null) {
                // A SparseArray is walked by index with valueAt, because it has no iterator over
                // its values.
                for (int i = 0; i < taxes.size(); i++) {
                    taxes.valueAt(i).delete();
                }
                taxes.clear();
            }
            for (InvoicePayment payment : getPayments()) {
                payment.delete();
            }
            getSubject();
            if (this.subject != null) {
                this.subject.delete();
                this.subject = null;
            }

            // delete table record and VetInsurance relations
            deleteAllRelations("tRA_TableInvoice", "invoice_id");
            deleteAllRelations("tRA_MoveVetInsurance", "invoice_id");

            for (FiscalLog log : FiscalLog.findByInvoiceId(this.entityId)) {
                log.delete();
            }
            this.delete();
            DbSession.setSuccessfulIf(createTransaction);
        } finally {
            DbSession.endTransactionIf(createTransaction);
        }
    }

    @Override
    public Invoice3 findByUid(String uid) {
        // Uses no instance state: it loads the row whose invoice_uid matches, with the uid bound
        // as a parameter.
        return Entity.queryFirst("tRA_Move", "invoice_id", Invoice3.class, "SELECT * FROM tRA_Move WHERE invoice_uid = ?", new String[]{uid});
    }

    /**
     * Returns cancellation record for current invoice
     *
     * @return related cancellation invoice
     */
    public Invoice3 findCancellation() {
        // Follows the forward link when it is set. Otherwise it searches for a row pointing back
        // at this one, leaving out this row itself. Returns null for a document that has no id and
        // no link.
        if (this.canceledByInvoiceId != null) {
            return Entity.findById("tRA_Move", "invoice_id", Invoice3.class, this.canceledByInvoiceId);
        }
        if (this.entityId != null) {
            return Entity.queryFirst("tRA_Move", "invoice_id", Invoice3.class, "SELECT * FROM tRA_Move WHERE canceled_by_invoice_id = ? AND invoice_id <> ?", new String[]{this.entityId.toString(), this.entityId.toString()});
        }
        return null;
    }

    /**
     * Returns all items in invoice
     *
     * @return all items in invoice
     */
    public ArrayList<MoveItemEntity> getItems() {
        // Loaded once and then reused. Items added to an unsaved document therefore stay in this
        // list between calls.
        if (this.items == null) {
            if (this.entityId == null)
                this.items = new ArrayList<>();
            else
                 this.items = MoveItemEntity.listByInvoice(this.entityId);
        }
        return this.items;
    }

    /**
     * Returns invoice document number
     *
     * @return invoice document number
     */
    public InvoiceNumber getTotals() {
        // Returns the cached number if present. Otherwise it rebuilds the number only when
        // companyUnitId, deviceId and number are all set, and returns null without caching when
        // any is missing. date must be non-null for Calendar.setTime. The year comes from the
        // invoice date.
        if (this.totals != null) {
            return this.totals;
        }
        if (this.companyUnitId != null && this.deviceId != null && this.number != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(this.date);
            if (this.anDocTypeId == null) {
                // Side effect: a missing document type id is filled with the default for this
                // type, and the field stays set afterwards.
                this.anDocTypeId = BillingChecks.getDefaultDocumentType(this.type).entityId;
            }
            DocTypeEntity docType = DocTypeEntity.findById(this.anDocTypeId);
            CompanyUnit companyUnitEntity = CompanyUnit.findById(this.companyUnitId);
            PosDeviceEntity deviceEntity = PosDeviceEntity.findByDeviceId(this.deviceId);
            // INTERNAL and CASH_RECEIPT get their own number classes; every other type gets a
            // plain InvoiceNumber.
            if (this.type == InvoiceType.INTERNAL) {
                totals = new InternalDocumentNumber(this.companyUnitId, this.deviceId, this.number,
                        companyUnitEntity.companyUnitRef, deviceEntity.deviceNumber,
                        cal.get(Calendar.YEAR) , docType.docType);
            } else if (this.type == InvoiceType.CASH_RECEIPT) {
                totals = new CashReceiptNumber(this.companyUnitId, this.deviceId, this.number,
                        companyUnitEntity.companyUnitRef, deviceEntity.deviceNumber,
                        cal.get(Calendar.YEAR) , docType.docType);
            } else {
                totals = new InvoiceNumber(this.companyUnitId, this.deviceId, this.number,
                            companyUnitEntity.companyUnitRef, deviceEntity.deviceNumber,
                            cal.get(Calendar.YEAR) , docType.docType);
            }
            return totals;
        }
        return null;
    }

    /**
     * Returns subject data record
     *
     * @return subject data record
     */
    public MoveSubject getSubject() {
        // An unsaved document returns null and nothing is cached, so the lookup is repeated on
        // each call until the document has an id.
        if (this.subject == null) {
            if (this.entityId != null) {
                this.subject = MoveSubject.findByInvoiceId(this.entityId);
            }
        }
        return this.subject;
    }

    /**
     * Returns invoice taxes keyed by tax ID
     *
     * @return invoice taxes keyed by tax ID
     */
    public SparseArray<InvoiceTax> getTaxes() {
        // Built once. A duplicate taxId keeps the last tax read, since SparseArray.put replaces
        // the earlier entry.
        if (this.taxes == null) {
            this.taxes = new SparseArray<>();
            if (this.entityId != null) {
                ArrayList<InvoiceTax> all= InvoiceTax.findByInvoice(this.entityId);
                for (InvoiceTax tax :all)
                    taxes.put(tax.taxId.intValue(), tax);
            }
        }
        return this.taxes;
    }

    /**
     * Returns related veterinary insurance
     *
     * @return related veterinary insurance
     */
    public MoveVetInsurance getInsurance() {
        // Queried on each call, not cached.
        return MoveVetInsurance.findByInvoiceId(entityId);
    }

    /**
     * Returns attached payment types
     *
     * @return attached payment types
     */
    public ArrayList<InvoicePayment> getPayments() {
        // Same lazy rule as getItems: empty list when there is no id, stored payments otherwise,
        // then reused.
        if (this.payments == null) {
            if (this.entityId == null)
                this.payments = new ArrayList<>();
            else
                    this.payments = InvoicePayment.findByInvoice(this.entityId);
        }
        return this.payments;
    }

    /**
     * Returns matched payment by uid value
     *
     * @param paymentTypeUid payment type UID
     * @return attached invoice payment
     */
    public InvoicePayment findPaymentByUid(String paymentTypeUid) {
        // Returns null for a null code, for an unknown payment type, or when no attached payment
        // has that type's id. The type is resolved with PaymentType.findByCode and then matched by
        // entity id.
        if (paymentTypeUid == null) {
            return null;
        }
        Entity paymentType = PaymentType.findByCode(paymentTypeUid);
        if (paymentType == null) {
            return null;
        }
        for (InvoicePayment payment : getPayments()) {
            if (payment.paymentTypeId.equals(paymentType.entityId)) {
                return payment;
            }
        }
        return null;
    }

    /**
     * Returns matched payment by ID value
     *
     * @param paymentTypeId payment type ID
     * @return attached invoice payment
     */
    public InvoicePayment findPayment(Long paymentTypeId) {
        // Scans the attached payments, loading them first if needed, and returns the first with an
        // equal paymentTypeId.
        for (InvoicePayment payment : getPayments()) {
            if (payment.paymentTypeId.equals(paymentTypeId)) {
                return payment;
            }
        }
        return null;
    }

    /**
     * Returns latest copy record of current invoice
     *
     * @return related copy record
     */
    public MoveCopyEntity getFiscalRecord() {
        // Queried on each call, with no caching.
        return MoveCopyEntity.findLatestByInvoiceId(this.entityId);
    }

    /**
     * Checks payment, fiscalization and cancel state (delivery for other document types)
     * to tell if invoice can be edited again
     *
     * @return true if invoice can be edited
     */
    public boolean isEditable() {
        // An INVOICE is locked by being paid, cancelled or having any non-null zkiCode, including
        // an empty string. Every other type is locked only by the delivered flag.
        if (this.type == InvoiceType.INVOICE) {
            return !(this.paid || this.zkiCode != null || this.canceled);
        }
        return !this.delivered;
    }

    /**
     * Checks if invoice is fully or partially paid by account
     *
     * @return true if there is account payment type
     */
    public boolean hasAccountPayment() {
        // Loads one PaymentType per attached payment and stops at the first one whose method is
        // ACCOUNT. No payments means false.
        for (InvoicePayment item : getPayments()) {
            PaymentType paymentType = PaymentType.findById(item.paymentTypeId);
            if (paymentType.paymentMethod == PaymentMethod.ACCOUNT) {
                return true;
            }
        }
        return false;
    }

    /**
     * Packs the scalar fields without id or sync status, then appends child arrays under
     * invoice_items, invoice_taxes and payment_types, plus subject when one exists. Items come
     * from the in-memory list, while taxes, payments and subject are read fresh from the database,
     * so unsaved payment or subject changes are not included. Each child passes through
     * replaceIdsWithUids. A JSONException becomes an AppException.
     */
    @Override
    public JSONObject toJson() throws AppException {
        try {
            ParamContainer params = new ParamContainer(new JSONObject());
            params = packValues(params, false, false);
            JSONObject json = params.getJson();
            // add invoice items
            JSONArray jsonItems = new JSONArray();
            for (MoveItemEntity item : getItems()) {
                JSONObject invoiceItemObj = item.toJson();
                CloudJsonUtil.replaceIdsWithUids(invoiceItemObj);
                jsonItems.put(invoiceItemObj);
            }
            json.put("invoice_items", jsonItems);
            // add taxes
            JSONArray jsonTaxes = new JSONArray();
            for (InvoiceTax tax : InvoiceTax.findByInvoice(this.entityId)) {
                JSONObject taxObj = tax.toJson();
                CloudJsonUtil.replaceIdsWithUids(taxObj);
                jsonTaxes.put(taxObj);
            }
            json.put("invoice_taxes", jsonTaxes);

            // add payment types
            JSONArray jsonPaymentTypes = new JSONArray();
            for (InvoicePayment pt : InvoicePayment.findByInvoice(this.entityId)) {
                JSONObject ptObj = pt.toJson();
                CloudJsonUtil.replaceIdsWithUids(ptObj);
                jsonPaymentTypes.put(ptObj);
            }
            json.put("payment_types", jsonPaymentTypes);

            // add subject
            MoveSubject subject = MoveSubject.findByInvoiceId(this.entityId);
            if (subject != null) {
                JSONObject subjectObject = subject.toJson();
                CloudJsonUtil.replaceIdsWithUids(subjectObject);
                json.put("subject", subjectObject);
            }
            return json;
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_save, e);
        }
    }

    /**
     * Initializes new invoice numbers
     *
     * @return new document number
     * @throws BillingException if invoice type is not supported
     */
    public InvoiceNumber initTotals() throws BillingException {
        // INVOICE and TRAINING share the output-invoice number source. An unsupported type throws
        // before any field changes. The chosen number's ids, number and text form are then copied
        // into companyUnitId, deviceId, number and ref. Nothing is persisted here.
        if (this.type == InvoiceType.INVOICE) {
            this.totals = InvoiceNumber.getOutputInvoice();
        } else if (this.type == InvoiceType.TRAINING) {
            this.totals = InvoiceNumber.getOutputInvoice();
        } else if (this.type == InvoiceType.INCOMING_INVOICE) {
            this.totals = InvoiceNumber.getInputInvoice();
        } else if (this.type == InvoiceType.INCOMING_RETURN) {
            this.totals = InvoiceNumber.getReturnInvoice();
        } else if (this.type == InvoiceType.ISSUE_SLIP) {
            this.totals = InvoiceNumber.getIssueSlip();
        } else if (this.type == InvoiceType.INTERNAL) {
            this.totals = InternalDocumentNumber.next();
        } else if (this.type == InvoiceType.CASH_RECEIPT) {
            this.totals = CashReceiptNumber.next();
        } else if (this.type == InvoiceType.VKR) {
            this.totals = InvoiceNumber.getVkr();
        } else {
            throw new BillingException(R.string.error_invoice_invalid_type);
        }
        this.companyUnitId = this.totals.getPosId();
        this.deviceId = this.totals.getStoreId();
        this.number = this.totals.getNumber();
        this.ref = this.totals.toString();
        return this.totals;
    }

    /**
     * Runs in three stages: scalar fields through readFields, without id or status; payment_types
     * into pendingPayments; then subject into the subject field. Nothing is written to the
     * database; saveFromCloud must follow. Errors in the later stages are wrapped once in the
     * inner catch and again in the outer one.
     */
    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            ParamContainer node = new ParamContainer(json);
            readFields(node, false, false);
        } catch (AppException e) {
            throw new AppException(R.string.error_cloud_entity_load_arg, e, new Object[]{e.getMessage()});
        }
        try {
            // read invoice payments
            this.pendingPayments = null;
            try {
                if (json.has("payment_types") && !json.isNull("payment_types")) {
                    this.pendingPayments = new ArrayList<>();
                    JSONArray invoicePaymentArray = json.getJSONArray("payment_types");
                    for (int i = 0; i < invoicePaymentArray.length(); i++) {
                        JSONObject paymentJson = invoicePaymentArray.getJSONObject(i);
                        // The results of these two reads are discarded; the payment type itself is
                        // resolved on the next line.
                        JsonLoader.readString("", "payment_type_uid", paymentJson, false);
                        JsonLoader.readString("", "invoice_uid", paymentJson, false);
                        PaymentType paymentType = (PaymentType) JsonLoader.resolveRequiredEntity(paymentJson, new PaymentType(), "bil_payment_type", "payment_type_uid");
                        InvoicePayment payment = null;
                        // An existing payment of the same type is reused only when this document
                        // already has an id; otherwise a fresh payment is built.
                        if (this.entityId != null) {
                          payment = findPayment(paymentType.entityId);
                        }
                        if (payment == null) {
                            payment = new InvoicePayment();
                        }
                        payment.invoiceId = this.entityId;
                        payment.paymentTypeId = paymentType.entityId;
                        // Each optional reader is passed the payment's current value, so a reused
                        // payment starts from its stored values.
                        payment.amount = JsonLoader.readOptionalText(payment.amount, "amount", paymentJson);
                        payment.returnAmount = JsonLoader.readOptionalText(payment.returnAmount, "return_amount", paymentJson);
                        payment.paymentDate = JsonLoader.readDateOptional(payment.paymentDate, "invoice_payment_type_uts", paymentJson);
                        payment.paymentNumber = JsonLoader.readStringOptional(payment.paymentNumber, "payment_number", paymentJson);
                        payment.paymentTypeName = JsonLoader.readStringOptional(payment.paymentTypeName, "payment_type_name", paymentJson);
                        this.pendingPayments.add(payment);
                    }
                }
            } catch (JSONException e) {
                throw new AppException(R.string.error_cloud_entity_load_arg2, e, new Object[]{"tRA_Move", e.getMessage()});
            }
            // read subject
            this.subject = null;
            try {
                if (json.has("subject") && !json.isNull("subject")) {
                    JSONObject subjectJson = json.getJSONObject("subject");
                    JsonLoader.readString("", "move_subject_uid", subjectJson, false);
                    JsonLoader.readString("", "invoice_uid", subjectJson, false);
                    JsonLoader.readString("", "partner_uid", subjectJson, false);
                    PartnerEntity partner = (PartnerEntity) JsonLoader.resolveRequiredEntity(subjectJson, new PartnerEntity(), "tRA_SetSubj", "partner_uid");
                    String subjectUid = JsonLoader.readString(null, "move_subject_uid", subjectJson, false);
                    MoveSubject subject = new MoveSubject().findByUid(subjectUid);
                    // A stored subject found by uid is reused only when this document has an id;
                    // otherwise a new one is built.
                    if (this.entityId == null || subject == null) {
                        subject = new MoveSubject();
                    }
                    subject.invoiceId = this.entityId;
                    subject.moveSubjectUid = JsonLoader.readStringOptional(subject.moveSubjectUid, "move_subject_uid", subjectJson);
                    subject.partnerId = partner.entityId;
                    subject.name = JsonLoader.readStringOptional(subject.name, "name", subjectJson);
                    subject.address = JsonLoader.readStringOptional(subject.address, "address", subjectJson);
                    subject.vatNumber = JsonLoader.readStringOptional(subject.vatNumber, "vat_number", subjectJson);
                    subject.transactionReferenceNumber = JsonLoader.readStringOptional(subject.transactionReferenceNumber, "transaction_reference_number", subjectJson);
                    this.subject = subject;
                }
            } catch (JSONException e) {
                throw new AppException(R.string.error_cloud_entity_load_arg2, e, new Object[]{"tRA_Move", e.getMessage()});
            }
        } catch (AppException e) {
            throw new AppException(R.string.error_cloud_entity_load_arg, e, new Object[]{e.getMessage()});
        }
    }

    /**
     * The row and its status are written first. Because fromJson already put the staged subject in
     * the subject field, the syncSubject pass inside updateSyncStatus sees it first, and
     * setSubject then finishes the replacement or deletion. setPayments stamps this id onto each
     * staged payment and deletes stored ones of other types.
     */
    @Override
    public void saveFromCloud() {
        updateSyncStatus(SyncStatus.SENT);
        setPayments(this.pendingPayments);
        setSubject(this.subject);
    }

    @Override
    public void deleteFromCloud() {
        // Removes the row through the base helper by table and key column. It does not apply
        // deleteCascade's paid or fiscalized check.
        removeRecord("tRA_Move", "invoice_id");
    }

    /**
     * Requires the exact same class, so a subclass instance is never equal. After super.equals,
     * every scalar column is compared with null-safe equals. Cached lists and totals are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Invoice3.class != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Invoice3 that = (Invoice3) o;

        if (this.inPdv != that.inPdv) return false;
        if (this.paid != that.paid) return false;
        if (this.delivered != that.delivered) return false;
        if (this.warehouseUpdated != that.warehouseUpdated) return false;
        if (this.canceled != that.canceled) return false;
        if (this.printed != that.printed) return false;
        if (this.uid != null ? !this.uid.equals(that.uid) : that.uid != null) return false;
        if (this.ref != null ? !this.ref.equals(that.ref) : that.ref != null) return false;
        if (this.partnerId != null ? !this.partnerId.equals(that.partnerId) : that.partnerId != null)
            return false;
        if (this.warehouseId != null ? !this.warehouseId.equals(that.warehouseId) : that.warehouseId != null)
            return false;
        if (this.userId != null ? !this.userId.equals(that.userId) : that.userId != null)
            return false;
        if (this.journalId != null ? !this.journalId.equals(that.journalId) : that.journalId != null)
            return false;
        if (this.companyUnitId != null ? !this.companyUnitId.equals(that.companyUnitId) : that.companyUnitId != null)
            return false;
        if (this.deviceId != null ? !this.deviceId.equals(that.deviceId) : that.deviceId != null)
            return false;
        if (this.canceledByInvoiceId != null ? !this.canceledByInvoiceId.equals(that.canceledByInvoiceId) : that.canceledByInvoiceId != null)
            return false;
        if (this.number != null ? !this.number.equals(that.number) : that.number != null)
            return false;
        if (this.paragonNumber != null ? !this.paragonNumber.equals(that.paragonNumber) : that.paragonNumber != null)
            return false;
        if (this.type != that.type) return false;
        if (this.date != null ? !this.date.equals(that.date) : that.date != null) return false;
        if (this.zkiCode != null ? !this.zkiCode.equals(that.zkiCode) : that.zkiCode != null)
            return false;
        if (this.jirCode != null ? !this.jirCode.equals(that.jirCode) : that.jirCode != null)
            return false;
        if (this.totalAmount != null ? !this.totalAmount.equals(that.totalAmount) : that.totalAmount != null)
            return false;
        if (this.totalAmountFee != null ? !this.totalAmountFee.equals(that.totalAmountFee) : that.totalAmountFee != null)
            return false;
        if (this.totalTax != null ? !this.totalTax.equals(that.totalTax) : that.totalTax != null)
            return false;
        if (this.totalAmountWithTax != null ? !this.totalAmountWithTax.equals(that.totalAmountWithTax) : that.totalAmountWithTax != null)
            return false;
        if (this.paidAmount != null ? !this.paidAmount.equals(that.paidAmount) : that.paidAmount != null)
            return false;
        if (this.note != null ? !this.note.equals(that.note) : that.note != null) return false;
        if (this.deliveryDate != null ? !this.deliveryDate.equals(that.deliveryDate) : that.deliveryDate != null)
            return false;
        if (this.paymentDate != null ? !this.paymentDate.equals(that.paymentDate) : that.paymentDate != null)
            return false;
        if (this.orderNumber != null ? !this.orderNumber.equals(that.orderNumber) : that.orderNumber != null)
            return false;
        if (this.discountFactor != null ? !this.discountFactor.equals(that.discountFactor) : that.discountFactor != null)
            return false;
        if (this.acKey != null ? !this.acKey.equals(that.acKey) : that.acKey != null) return false;
        if (this.anDocTypeId != null ? !this.anDocTypeId.equals(that.anDocTypeId) : that.anDocTypeId != null)
            return false;
        if (this.acDept != null ? !this.acDept.equals(that.acDept) : that.acDept != null)
            return false;
        if (this.anCurrencyId != null ? !this.anCurrencyId.equals(that.anCurrencyId) : that.anCurrencyId != null)
            return false;
        if (this.anFxRate != null ? !this.anFxRate.equals(that.anFxRate) : that.anFxRate != null)
            return false;
        if (this.vkrDate != null ? !this.vkrDate.equals(that.vkrDate) : that.vkrDate != null)
            return false;
        if (this.vkrNumber != null ? !this.vkrNumber.equals(that.vkrNumber) : that.vkrNumber != null)
            return false;
        if (this.vkrSetNumber != null ? !this.vkrSetNumber.equals(that.vkrSetNumber) : that.vkrSetNumber != null)
            return false;
        if (this.vkrSerialNumber != null ? !this.vkrSerialNumber.equals(that.vkrSerialNumber) : that.vkrSerialNumber != null)
            return false;
        return this.language != null ? this.language.equals(that.language) : that.language == null;
    }

    /**
     * Folds the same fields that equals compares, using the usual multiply-by-31 step, so equal
     * instances produce equal hashes.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (this.uid != null ? this.uid.hashCode() : 0);
        result = 31 * result + (this.ref != null ? this.ref.hashCode() : 0);
        result = 31 * result + (this.partnerId != null ? this.partnerId.hashCode() : 0);
        result = 31 * result + (this.warehouseId != null ? this.warehouseId.hashCode() : 0);
        result = 31 * result + (this.userId != null ? this.userId.hashCode() : 0);
        result = 31 * result + (this.journalId != null ? this.journalId.hashCode() : 0);
        result = 31 * result + (this.companyUnitId != null ? this.companyUnitId.hashCode() : 0);
        result = 31 * result + (this.deviceId != null ? this.deviceId.hashCode() : 0);
        result = 31 * result + (this.canceledByInvoiceId != null ? this.canceledByInvoiceId.hashCode() : 0);
        result = 31 * result + (this.number != null ? this.number.hashCode() : 0);
        result = 31 * result + (this.paragonNumber != null ? this.paragonNumber.hashCode() : 0);
        result = 31 * result + (this.type != null ? this.type.hashCode() : 0);
        result = 31 * result + (this.date != null ? this.date.hashCode() : 0);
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
        result = 31 * result + (this.vkrDate != null ? this.vkrDate.hashCode() : 0);
        result = 31 * result + (this.vkrNumber != null ? this.vkrNumber.hashCode() : 0);
        result = 31 * result + (this.vkrSetNumber != null ? this.vkrSetNumber.hashCode() : 0);
        result = 31 * result + (this.vkrSerialNumber != null ? this.vkrSerialNumber.hashCode() : 0);
        result = 31 * result + (this.language != null ? this.language.hashCode() : 0);
        return result;
    }

    /**
     * Updates the latest invoice copy, or resets the printed flag when there are no copies
     */
    public void updateCopies() {
        // Applies only to a printed INVOICE. With no copies the printed flag is reset and saved.
        // With one copy, that copy is updated. With several, only the latest is updated.
        if (this.printed && this.type == InvoiceType.INVOICE) {
            ArrayList<MoveCopyEntity> copies = MoveCopyEntity.findByInvoiceId(this.entityId);
            if (copies == null || copies.size() == 0) {
                this.printed = false;
                this.saveChanges();
            } else if (copies.size() == 1) {
                MoveCopyEntity copy = copies.get(0);
                copy.update();
            } else {
                MoveCopyEntity lastCopy = MoveCopyEntity.findLatestByInvoiceId(this.entityId);
                lastCopy.update();
            }
        }
    }

    /**
     * Reset invoice number and reference value
     */
    public void resetNumber() {
        // Only the in-memory values change. Afterwards getTotals returns null until initTotals
        // assigns a new number.
        this.number = null;
        this.ref = null;
        this.totals = null;
        Log.debug("Invoice", "Reset invoice number");
    }

    /**
     * Updates saved record sync status
     *
     * @param value new sync status value
     */
    public void updateSyncStatus(SyncStatus value) {
        // The status is swapped into the sync_status column key before the row write. A null value
        // leaves the packed values as they are. Payments and subject are reconciled only after the
        // row is saved, so they receive this entityId.
        this.syncStatus = value;
        ContentValues values = new ContentValues();
        this.putToValues(values, false);
        if (value != null) {
            values.remove("syncStatus");
            values.put("sync_status", FormatUtil.toDbValue(value));
        }
        saveRow("tRA_Move", "invoice_id", values);
        this.syncItems();
        this.syncSubject();
    }

    /**
     * Deletes record without relations from sqlite
     */
    @Override
    public void delete() {
        // Removes only this row; deleteCascade is the path that also removes the children.
        deleteRow("tRA_Move", "invoice_id");
    }

    /**
     * Updates related subject
     *
     * @param subject related subject
     */
    public void setSubject(MoveSubject subject) {
        // The current subject is loaded first so the comparison sees the stored one. Null deletes
        // the current subject and clears partnerId. A different subject deletes the old one, is
        // bound to this id, is persisted and becomes current. An equal subject changes nothing.
        getSubject();
        if (subject == null) {
            if (this.subject != null) {
                this.subject.delete();
                setSubjectField(null);
            }
        } else if (!subject.equals(this.subject)) {
            if (this.subject != null) {
                this.subject.delete();
            }
            subject.invoiceId = this.entityId;
            subject.refreshSyncStatus();
            setSubjectField(subject);
        }
    }

    /**
     * Adds given payments to current invoice and removes missing ones
     *
     * @param payments payments to save or set
     */
    public void setPayments(ArrayList<InvoicePayment> payments) {
        // Null or empty deletes every attached payment. Otherwise each new payment is stamped with
        // this id and persisted, old ones whose type is missing from the new list are deleted, and
        // the list contents are replaced. Example: old cash and card with new cash only deletes
        // card.
        getPayments();
        if (payments == null || payments.size() == 0) {
            for (InvoicePayment payment : this.payments) {
                payment.delete();
            }
            this.payments.clear();
        } else {
            for (InvoicePayment newPayment : payments) {
                newPayment.invoiceId = this.entityId;
                newPayment.refreshSyncStatus();
            }
            for (InvoicePayment oldPayment : this.payments) {
                boolean toBeDeleted = true;
                for (InvoicePayment newPayment : payments) {
                    if (oldPayment.paymentTypeId.equals(newPayment.paymentTypeId)) {
                        toBeDeleted = false;
                        break;
                    }
                }
                if (toBeDeleted) {
                    oldPayment.delete();
                }
            }
            this.payments.clear();
            this.payments.addAll(payments);
        }
    }

    @Override
    public String toString() {
        // Shows the id and the net total, for logging.
        return this.entityId + " : " + this.totalAmount;
    }

    /**
     * Adds new product into invoice
     *
     * @param product           product data record
     * @param quantity          quantity of sold product
     * @param tax               if positive, applied to the new item
     * @param createTransaction if true, transaction is required
     * @return invoice item which is added, null if quantity is not positive
     * @throws BillingException business rules exception
     */
    public MoveItemEntity addProduct(Product product, Money quantity, Money tax, boolean createTransaction) throws BillingException {
        // Always adds a separate line and never merges with an existing one. A null or
        // non-positive quantity adds nothing and returns null, but totals are still recalculated.
        // A positive tax is applied by negateTaxRecord when input prices exclude tax, and by
        // negateSummary otherwise.
        MoveItemEntity salesItem = null;
        Log.debug("Invoice", "SetProduct");
        StornoOperations calculator = PolicyFactory.createCalculator();
        DbSession.beginTransactionIf(createTransaction);
        try {
            getItems();
            // add a new sales item
            if (quantity != null && quantity.greaterThan(0)) {
                salesItem = MoveItemEntity.fromProduct(product);
                salesItem.invoiceId = getOrCreateId();
                calculator.negateLineRecord(salesItem, quantity);
                salesItem.quantity = quantity;
                if (this.discountFactor == null || this.discountFactor.equalTo(Money.ZERO)) {
                    salesItem.discountFactor = Money.ZERO;
                } else {
                    salesItem.discountFactor = this.discountFactor;
                }
                if (tax != null && tax.greaterThan(0)) {
                    if (AppSettings.isInputPriceWithoutTax()) {
                        calculator.negateTaxRecord(salesItem, tax);
                    } else {
                        calculator.negateSummary(salesItem, tax);
                    }
                }
                items.add(salesItem);
                salesItem.refreshSyncStatus();
            }
            calculator = PolicyFactory.createCalculator();
            calculator.recalculate(this, false);
            DbSession.setSuccessfulIf(createTransaction);
        } finally {
            DbSession.endTransactionIf(createTransaction);
        }
        return salesItem;
    }

    /**
     * Updates invoice data from given cursor
     *
     * @param params cursor record data
     */
    @Override
    public void readCursor(Cursor params) {
        // Reads the id and sync status as well. An AppException is logged and not rethrown, so the
        // instance keeps whatever fields were read before the failure.
        ParamContainer cursor = new ParamContainer(params);
        try {
            this.readFields(cursor, true, true);
        } catch (AppException e) {
            Log.errorWithThrowable("Invoice", e.getMessage(), e);
        }
    }

    /**
     * Updates document print status and invoice copies
     */
    public void markPrinted() {
        // The first print of a document without a language stores the device language and persists
        // it. The status stays WORK if it was WORK and otherwise becomes READY, so SENT becomes
        // READY.
        if (this.language == null) {
            this.language = Locale.getDefault().getLanguage();
            this.updateSyncStatus(this.syncStatus != SyncStatus.WORK ? SyncStatus.READY : SyncStatus.WORK);
        }
        // The first print only sets the flag. Each later print records a new copy row with a fresh
        // uuid and the current time.
        if (!this.printed) {
            this.printed = true;
            this.updateSyncStatus(this.syncStatus != SyncStatus.WORK ? SyncStatus.READY : SyncStatus.WORK);
        } else {
            MoveCopyEntity copy = new MoveCopyEntity();
            copy.acMoveCopyUid = FormatUtil.newUuid();
            copy.invoiceId = this.entityId;
            copy.copyDatetime = new Date();
            MoveCopyEntity latestCopy = MoveCopyEntity.findLatestByInvoiceId(this.entityId);
            // With no earlier copy, numbering starts at 0, or at 1 when both VKR number and date
            // are set. After that it is the latest number plus one, so latest 2 gives 3.
            if (latestCopy == null) {
                copy.copyNumber = 0;
                if (this.vkrNumber != null && this.vkrDate!=null)
                    copy.copyNumber = 1;
            } else {
                copy.copyNumber = latestCopy.copyNumber.intValue() + 1;
            }
            // The copy is saved with the invoice's current sync status.
            copy.saveWithStatus(this.syncStatus);
        }
    }

    /**
     * The item is appended when the list does not already contain an equal one. This append
     * happens before the transaction starts, so it stays in memory even if the recalculation
     * fails.
     */
    public MoveItemEntity updateItem(MoveItemEntity itemToUpdate, boolean createTransaction) {
        Log.debug("Invoice", "updateItemData");
        getItems();
        if (!items.contains(itemToUpdate)) {
            items.add(itemToUpdate);
        }
        try {
            DbSession.beginTransactionIf(createTransaction);
            itemToUpdate.refreshSyncStatus();
            StornoOperations calculator = PolicyFactory.createCalculator();
            calculator.recalculate(this, false);
            DbSession.setSuccessfulIf(createTransaction);
        } finally {
            DbSession.endTransactionIf(createTransaction);
        }
        return itemToUpdate;
    }

    /**
     * Always passes true for the status flag, so every stored row carries sync_status. A
     * JSONException is logged, not rethrown.
     */
    @Override
    protected void persistValues(ParamContainer params, boolean readId, boolean readState) {
        try {
            packValues(params, readId, true);
        } catch (JSONException e) {
            Log.errorWithThrowable("Invoice", e.getMessage(), e);
        }
    }
}
