/*
 * Holds one document row of the tRA_Move table, together with its lines, taxes, payment types,
 * subject and printed copies, and moves it between the local database and server JSON. Incoming
 * data from a cursor or a JSON object passes through loadData; outgoing data for ContentValues or
 * JSON passes through saveData. Related collections are loaded lazily by id into private caches.
 * save() writes the row first and then reconciles the cached payment types and subject against the
 * stored rows. Item-editing methods run inside DbSession transactions and end with a billing
 * recalculation, while static methods build the SQL filters used for sync, fiscalization and
 * reporting lists.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.Billing;
import eu.ralsaren.pantheonra.businesslogic.BillingFactory;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import eu.ralsaren.pantheonra.businesslogic.CashReceiptNumber;
import eu.ralsaren.pantheonra.businesslogic.IBillingCalculations;
import eu.ralsaren.pantheonra.businesslogic.InternalDocumentNumber;
import eu.ralsaren.pantheonra.businesslogic.InvoiceNumber;
import eu.ralsaren.pantheonra.cloud.JsonLoader;
import eu.ralsaren.pantheonra.cloud.JsonWriter;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbSession;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persisted and synchronised document; sync_status and id come from SyncableEntity, and equality
 * is decided by the column values rather than by identity.
 */
public class Invoice extends SyncableEntity implements IJsonifiable {
    public final static String LOG = "Invoice";
    /**
     * Table name shared by every query in this class and by the inherited _get, _save, _delete and
     * _queryAll helpers.
     */
    public final static String TABLE = "tRA_Move";
    /**
     * Primary key column name; loadData reads it only for the cursor path, so a JSON load keeps
     * the local id.
     */
    public final static String ID = "invoice_id";
    /**
     * Column holding the cross-device identifier, used by get(String) and getInvoicePerUid to find
     * a row without knowing its local id.
     */
    public final static String UID = "invoice_uid";

    public String invoice_uid;
    /**
     * Printable form of the number, written by makeInvoiceNumber and cleared by resetNumber;
     * invoicesWithoutNumber selects rows where it is NULL.
     */
    public String invoice_ref;
    public Long partner_id;
    public Long warehouse_id;
    public Long user_id;
    public Long journal_id;
    public Long company_unit_id;
    public Long device_id;
    /**
     * Links an invoice and its cancelling counterpart; getCanceled follows it in both directions
     * and queryBySyncStatus uses it as the first sort key.
     */
    public Long canceled_by_invoice_id;
    /**
     * Sequence value inside the numbering series; getInvoiceNumber needs it together with
     * company_unit_id and device_id to build the number.
     */
    public Long invoice_num;
    public String paragon_invoice_number;
    public InvoiceType invoice_type;
    public Date invoice_uts;
    /**
     * An empty or NULL value is treated as not signed by isEditable, the unbilled queries and
     * queryInvoiceCount.
     */
    public String zki_code;
    /**
     * The fiscalization queries treat a NULL value as not yet fiscalized, and deleteCascade
     * refuses to run while it is non-empty.
     */
    public String jir_code;
    public boolean is_in_pdv;
    /**
     * Finishing flag for INVOICE, CASH_RECEIPT and VKR: save() marks those types READY only when
     * it is set.
     */
    public boolean is_paid;
    /**
     * Finishing flag for incoming documents, issue slips and internal documents, and the
     * editability test for every type except INVOICE.
     */
    public boolean is_delivered;
    public boolean is_warehouse_updated;
    public boolean is_canceled;
    public BDecimal total_amount;
    public BDecimal total_amount_fee;
    public BDecimal total_tax;
    public BDecimal total_amount_with_tax;
    public BDecimal paid_amount;
    public String note;
    public Date delivery_uts;
    public Date payment_uts;
    public String order_number;
    /**
     * Invoice-wide discount that the add and set methods copy onto each newly created line when it
     * is non-zero.
     */
    public BDecimal discount_factor;
    public String acKey;
    public Long anDocTypeId;
    public String acDept;
    public Long anCurrencyId;
    public BDecimal anFxRate;
    /**
     * Set by the first successful print; further prints are recorded as InvoiceCopy rows instead.
     */
    public boolean is_printed;
    public Date adVKRInvoiceDate;
    public String acVKRInvoiceNumber;
    public String acVKRSetNumber;
    public String acVKRSerialNumber;
    /**
     * Filled from the device locale on the first print if still empty.
     */
    public String invoice_language;
    public String canceled_invoice_jir_code;

    /**
     * Cached number object; built by getInvoiceNumber or replaced by makeInvoiceNumber, and
     * dropped by resetNumber.
     */
    private InvoiceNumber invoiceNumber;

    /**
     * Lazy relation caches: null means not loaded yet, and the getters fill them from the database
     * when the invoice has an id.
     */
    private ArrayList<InvoiceItem> items;
    private SparseArray<InvoiceTax> taxesByTaxId;
    private ArrayList<InvoicePaymentType> paymentTypes;
    private MoveSubject moveSubject;
    private ArrayList<InvoiceCopy> invoiceCopy;

    // Temporal relations
    private ArrayList<InvoicePaymentType> jsonPaymentTypes;
    private ArrayList<MoveSubject> jsonMoveSubject;

    /**
     * Fiscalization outcome shown alongside an invoice in InvoiceListItem.
     */
    public enum FiscalizationStatus {
        FISCALIZED,
        NOT_FISCALIZED,
        FISCALIZATION_ERROR
    }

    /**
     * Pairs an invoice with its fiscalization status and a message for list display.
     */
    public static class InvoiceListItem {
        public Invoice invoice;
        public FiscalizationStatus status;
        public String message;

        public InvoiceListItem(Invoice invoice, FiscalizationStatus status, String message) {
            this.invoice = invoice;
            this.status = status;
            this.message = message;
        }

        @Override
        public String toString() {
            // The list shows the invoice's formatted number, built or taken from the cache by
            // getInvoiceNumber.
            return invoice.getInvoiceNumber().toString();
        }
    }

    /**
     * Empty invoice: object fields stay null and flags false until loaded from a cursor or JSON or
     * set by the caller.
     */
    public Invoice() {
    }

    /**
     * Copies every persisted column plus sync_status but not id, the relation caches or the cached
     * number, so the copy lazily reloads relations by whatever id it has. Date and BDecimal fields
     * are shared by reference, not cloned.
     */
    public Invoice(Invoice invoice){
        invoice_uid                 = invoice.invoice_uid;
        invoice_ref                 = invoice.invoice_ref;
        partner_id                  = invoice.partner_id;
        warehouse_id                = invoice.warehouse_id;
        user_id                     = invoice.user_id;
        journal_id                  = invoice.journal_id;
        company_unit_id             = invoice.company_unit_id;
        device_id                   = invoice.device_id;
        canceled_by_invoice_id      = invoice.canceled_by_invoice_id;
        invoice_num                 = invoice.invoice_num;
        paragon_invoice_number      = invoice.paragon_invoice_number;
        invoice_type                = invoice.invoice_type;
        invoice_uts                 = invoice.invoice_uts;
        zki_code                    = invoice.zki_code;
        jir_code                    = invoice.jir_code;
        is_in_pdv                   = invoice.is_in_pdv;
        is_paid                     = invoice.is_paid;
        is_delivered                = invoice.is_delivered;
        is_warehouse_updated        = invoice.is_warehouse_updated;
        is_canceled                 = invoice.is_canceled;
        total_amount                = invoice.total_amount;
        total_amount_fee            = invoice.total_amount_fee;
        total_tax                   = invoice.total_tax;
        total_amount_with_tax       = invoice.total_amount_with_tax;
        paid_amount                 = invoice.paid_amount;
        note                        = invoice.note;
        delivery_uts                = invoice.delivery_uts;
        payment_uts                 = invoice.payment_uts;
        order_number                = invoice.order_number;
        sync_status                 = invoice.sync_status;
        discount_factor             = invoice.discount_factor;
        acKey                       = invoice.acKey;
        anDocTypeId                 = invoice.anDocTypeId;
        acDept                      = invoice.acDept;
        anCurrencyId                = invoice.anCurrencyId;
        anFxRate                    = invoice.anFxRate;
        is_printed                  = invoice.is_printed;
        adVKRInvoiceDate            = invoice.adVKRInvoiceDate;
        acVKRInvoiceNumber          = invoice.acVKRInvoiceNumber;
        acVKRSetNumber              = invoice.acVKRSetNumber;
        acVKRSerialNumber           = invoice.acVKRSerialNumber;
        invoice_language            = invoice.invoice_language;
        canceled_invoice_jir_code   = invoice.canceled_invoice_jir_code;
    }


    /**
     * Loads one row by its primary key through the inherited _get helper.
     */
    public static Invoice get(long id) {
        return _get(TABLE, ID, Invoice.class, id);
    }

    @Override
    public Invoice get(String uid) {
        return _queryFirst(TABLE, ID, Invoice.class, "SELECT * FROM "+TABLE+" WHERE "+UID+" = ?", new String[] {uid});
    }

    /**
     * Like get(String), but only rows whose id does not exceed invoice_id can match; for uid rows
     * with ids 5 and 9 and invoice_id 7, only row 5 qualifies.
     */
    public static Invoice getInvoicePerUid(String uid, long invoice_id) {
        return _queryFirst(TABLE, ID, Invoice.class, "SELECT * FROM "+TABLE+" WHERE "+UID+" = ? AND "+ ID +" <= ?", new String[] {uid, String.valueOf(invoice_id)});
    }

    /**
     * When this invoice points at another through canceled_by_invoice_id, that row is returned;
     * otherwise the search runs the other way for a row pointing at this one. An unsaved invoice
     * has no id to be referenced, so it gets null.
     */
    public Invoice getCanceled() {
        if(canceled_by_invoice_id != null){
            return _get(TABLE, ID, Invoice.class, canceled_by_invoice_id);
        } else {
            if (id == null) {
                return null;
            }

            // The id <> ? condition stops a row whose canceled_by_invoice_id equals its own id
            // from returning itself.
            return _queryFirst(TABLE, ID, Invoice.class, "SELECT * FROM "+TABLE+" WHERE canceled_by_invoice_id = ? AND "+ ID +" <> ?", new String[] {id.toString(), id.toString()});
        }
    }

    /**
     * Reads every column from the container in a fixed list; each getter gets the current field
     * value and the key, and the third flag is false only for id, uid and sync_status. includeId
     * and sync are false for JSON, so the server cannot overwrite the local id or sync state.
     */
    private void loadData(ContainerUtil cu, boolean includeId, boolean sync) throws PantheonError {
        if(includeId)
            id = cu.getLong(id, ID, false);
        invoice_uid = cu.getString(invoice_uid, UID, false);
        invoice_ref = cu.getString(invoice_ref, "invoice_ref", true);
        partner_id = cu.getLong(partner_id, "partner_id", true);
        warehouse_id = cu.getLong(warehouse_id, "warehouse_id", true);
        user_id = cu.getLong(user_id, "user_id", true);
        journal_id = cu.getLong(journal_id, "journal_id", true);
        company_unit_id = cu.getLong(company_unit_id, "company_unit_id", true);
        device_id = cu.getLong(device_id, "device_id", true);
        canceled_by_invoice_id = cu.getLong(canceled_by_invoice_id, "canceled_by_invoice_id", true);
        invoice_num = cu.getLong(invoice_num, "invoice_num", true);
        invoice_type = cu.getInvoiceType(invoice_type, "invoice_type", true);
        invoice_uts = cu.getDate(invoice_uts, "invoice_uts", true);
        zki_code = cu.getString(zki_code, "zki_code", true);
        jir_code = cu.getString(jir_code, "jir_code", true);
        is_in_pdv = cu.getBoolean(is_in_pdv, "is_in_pdv");
        is_paid = cu.getBoolean(is_paid, "is_paid");
        is_delivered = cu.getBoolean(is_delivered, "is_delivered");
        is_warehouse_updated = cu.getBoolean(is_warehouse_updated, "is_warehouse_updated");
        is_canceled = cu.getBoolean(is_canceled, "is_canceled");
        total_amount = cu.getBDecimal(total_amount, "total_amount", true);
        total_amount_fee = cu.getBDecimal(total_amount_fee, "total_amount_fee", true);
        total_tax = cu.getBDecimal(total_tax, "total_tax", true);
        total_amount_with_tax = cu.getBDecimal(total_amount_with_tax, "total_amount_with_tax", true);;
        paid_amount = cu.getBDecimal(paid_amount, "paid_amount", true);;
        note = cu.getString(note, "note", true);
        delivery_uts = cu.getDate(delivery_uts, "delivery_uts", true);
        payment_uts = cu.getDate(payment_uts, "payment_uts", true);
        order_number = cu.getString(order_number, "order_number", true);
        discount_factor = cu.getBDecimal(discount_factor, "discount_factor", true);
        acKey = cu.getString(acKey, "acKey", true);
        anDocTypeId = cu.getLong(anDocTypeId, "anDocTypeId", true);
        acDept = cu.getString(acDept, "acDept", true);
        anCurrencyId = cu.getLong(anCurrencyId, "anCurrencyId", true);
        discount_factor = cu.getBDecimal(discount_factor, "discount_factor", true);
        acKey = cu.getString(acKey, "acKey", true);
        anDocTypeId = cu.getLong(anDocTypeId, "anDocTypeId", true);
        acDept = cu.getString(acDept, "acDept", true);
        anCurrencyId = cu.getLong(anCurrencyId, "anCurrencyId", true);
        anFxRate = cu.getBDecimal(anFxRate, "anFxRate", true);
        is_printed = cu.getBoolean(is_printed, "is_printed");
        adVKRInvoiceDate = cu.getDate(adVKRInvoiceDate, "adVKRInvoiceDate", true);
        acVKRInvoiceNumber = cu.getString(acVKRInvoiceNumber, "acVKRInvoiceNumber", true);
        acVKRSetNumber = cu.getString(acVKRSetNumber, "acVKRSetNumber", true);
        acVKRSerialNumber = cu.getString(acVKRSerialNumber, "acVKRSerialNumber", true);
        paragon_invoice_number = cu.getString(paragon_invoice_number, "paragon_invoice_number", true);
        invoice_language = cu.getString(invoice_language, "invoice_language", true);

        // The sync state comes from the stored code only on the cursor path; JSON loads leave the
        // field untouched.
        if(sync)
            sync_status = SyncStatus.fromCode(cu.getString(null, "sync_status", false));

        // A missing invoice date or one earlier than Format.DATE_2013 does not stop the load; it
        // only logs the thread, ids and date and sends a crash report message.
        if (invoice_uts == null || invoice_uts.before(Format.DATE_2013)) {
            Log.logThreadInfo(LOG);
            Log.debug(LOG, "loading suspect invoice id:" + id + " uid:" + invoice_uid + " date:" + Format.sqlDate(invoice_uts));
            CrashReporter.reportMessage("Loading invoice with suspect date");
        }
    }

    /**
     * Mirror of loadData: writes the same keys into the container and returns that container so
     * callers can read the built JSON from it. The JSONException comes from put when the container
     * wraps a JSONObject.
     */
    private ContainerUtil saveData(ContainerUtil cu, boolean includeId, boolean sync) throws JSONException {
        // Same date check as on load, so a suspicious date is reported on every write as well.
        if (invoice_uts == null || invoice_uts.before(Format.DATE_2013)) {
            Log.logThreadInfo(LOG);
            Log.debug(LOG, "saving suspect invoice id:" + id + " uid:" + invoice_uid + " date:" + Format.sqlDate(invoice_uts));
            CrashReporter.reportMessage("Saving invoice with suspect date");
        }

        // The local id is left out for JSON, and sync_status is added only for the database path.
        if (includeId)
            cu.put(ID, id);
        cu.put(UID, invoice_uid);
        cu.put("invoice_ref", invoice_ref);
        cu.put("partner_id", partner_id);
        cu.put("warehouse_id", warehouse_id);
        cu.put("user_id", user_id);
        cu.put("journal_id", journal_id);
        cu.put("company_unit_id", company_unit_id);
        cu.put("device_id", device_id);
        cu.put("canceled_by_invoice_id", canceled_by_invoice_id);
        cu.put("invoice_num", invoice_num);
        cu.put("invoice_type", invoice_type);
        cu.put("invoice_uts", invoice_uts);
        cu.put("zki_code", zki_code);
        cu.put("jir_code", jir_code);
        cu.put("is_in_pdv", is_in_pdv);
        cu.put("is_paid", is_paid);
        cu.put("is_delivered", is_delivered);
        cu.put("is_warehouse_updated", is_warehouse_updated);
        cu.put("is_canceled", is_canceled);
        cu.put("total_amount", total_amount);
        cu.put("total_amount_fee", total_amount_fee);
        cu.put("total_tax", total_tax);
        cu.put("total_amount_with_tax", total_amount_with_tax);
        cu.put("paid_amount", paid_amount);
        cu.put("note", note);
        cu.put("delivery_uts", delivery_uts);
        cu.put("payment_uts", payment_uts);
        cu.put("order_number", order_number);
        cu.put("discount_factor", discount_factor);
        cu.put("acKey", acKey);
        cu.put("anDocTypeId", anDocTypeId);
        cu.put("acDept", acDept);
        cu.put("anCurrencyId", anCurrencyId);
        cu.put("anFxRate", anFxRate);
        cu.put("is_printed", is_printed);
        cu.put("adVKRInvoiceDate", adVKRInvoiceDate);
        cu.put("acVKRInvoiceNumber", acVKRInvoiceNumber);
        cu.put("acVKRSetNumber", acVKRSetNumber);
        cu.put("acVKRSerialNumber", acVKRSerialNumber);
        cu.put("paragon_invoice_number", paragon_invoice_number);
        cu.put("invoice_language", invoice_language);

        if(sync)
            cu.put("sync_status", sync_status);

        return cu;
    }

    @Override
    public void loadFromCursor(Cursor c) {
        ContainerUtil cu = new ContainerUtil(c);

        try {
            loadData(cu, true, true);
        } catch (PantheonError pantheonError) {
            Log.errorWithThrowable(LOG, pantheonError.getMessage(), pantheonError);
        }
    }

    @Override
    public void loadFromJson(JSONObject json) throws PantheonError {
        try {
            ContainerUtil cu = new ContainerUtil(json);
            loadData(cu, false, false);
        } catch (PantheonError e) {
            throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }

        try {
            // Reset first so that JSON without payment_types leaves null here, which saveJson
            // passes on and which then deletes all stored payment types of this invoice.
            jsonPaymentTypes = null;
            try {
                if(json.has("payment_types") && !json.isNull("payment_types")) {
                    jsonPaymentTypes = new ArrayList<>();
                    JSONArray jsonPaymentTypesUids = json.getJSONArray("payment_types");
                    for (int i=0; i<jsonPaymentTypesUids.length(); ++i) {
                        JSONObject jpt = jsonPaymentTypesUids.getJSONObject(i);

                        JsonLoader.getItem("", "payment_type_uid", jpt, false);
                        JsonLoader.getItem("", "invoice_uid", jpt, false);

                        // Resolves the referenced payment type by its uid in bil_payment_type,
                        // giving the local id the link row needs.
                        PaymentType paymentType = JsonLoader.getByUid(jpt, new PaymentType(), "bil_payment_type", "payment_type_uid");

                        InvoicePaymentType invoicePaymentType;
                        // For an invoice that already has an id, the existing link for the same
                        // payment type is reused so that its row is updated rather than
                        // duplicated; the null check falls back to a new link.
                        if (id != null)
                            invoicePaymentType = getPaymentTypesByPaymentTypeId(paymentType.id);
                        else
                            invoicePaymentType = new InvoicePaymentType();
                        if (invoicePaymentType == null)
                            invoicePaymentType = new InvoicePaymentType();
                        invoicePaymentType.invoice_id = id;
                        invoicePaymentType.payment_type_id = paymentType.id;
                        invoicePaymentType.amount = JsonLoader.getItem(invoicePaymentType.amount, "amount", jpt);
                        invoicePaymentType.return_amount = JsonLoader.getItem(invoicePaymentType.return_amount, "return_amount", jpt);
                        invoicePaymentType.invoice_payment_type_uts = JsonLoader.getItem(invoicePaymentType.invoice_payment_type_uts, "invoice_payment_type_uts", jpt);
                        invoicePaymentType.payment_number = JsonLoader.getItem(invoicePaymentType.payment_number, "payment_number", jpt);
                        invoicePaymentType.payment_type_name = JsonLoader.getItem(invoicePaymentType.payment_type_name, "payment_type_name", jpt);
                        jsonPaymentTypes.add(invoicePaymentType);
                    }
                }
            } catch (JSONException e) {
                throw new PantheonError(R.string.error_cloud_entity_load_arg2, e, TABLE, e.getMessage());
            }

            // Reset first so that JSON without a subject leaves null, which saveJson uses to
            // delete any stored subject.
            moveSubject = null;
            try {
                if(json.has("subject") && !json.isNull("subject")) {
                    JSONObject jms = json.getJSONObject("subject");

                    JsonLoader.getItem("", "move_subject_uid", jms, false);
                    JsonLoader.getItem("", "invoice_uid", jms, false);
                    JsonLoader.getItem("", "partner_uid", jms, false);

                    // The subject's partner is resolved by uid in tRA_SetSubj so its local id can
                    // be stored on the subject.
                    Partner partner = JsonLoader.getByUid(jms, new Partner(), "tRA_SetSubj", "partner_uid");

                    String moveSubjectUid = JsonLoader.getItem((String)null, "move_subject_uid", jms, false);
                    // An existing subject is looked up by its uid and reused only when this
                    // invoice already has an id; otherwise a fresh one is filled.
                    MoveSubject oldMoveSubject = new MoveSubject().get(moveSubjectUid);

                    // This local variable shadows the field; the field is assigned only after all
                    // values are read.
                    MoveSubject moveSubject;
                    if (id != null && oldMoveSubject != null)
                        moveSubject = oldMoveSubject;
                    else
                        moveSubject = new MoveSubject();
                    moveSubject.invoice_id = id;
                    moveSubject.move_subject_uid = JsonLoader.getItem(moveSubject.move_subject_uid, "move_subject_uid", jms);
                    moveSubject.partner_id = partner.id;
                    moveSubject.name = JsonLoader.getItem(moveSubject.name, "name", jms);
                    moveSubject.address = JsonLoader.getItem(moveSubject.address, "address", jms);
                    moveSubject.vat_number = JsonLoader.getItem(moveSubject.vat_number, "vat_number", jms);
                    moveSubject.transaction_reference_number = JsonLoader.getItem(moveSubject.transaction_reference_number, "transaction_reference_number", jms);
                    this.moveSubject = moveSubject;
                }

            } catch (JSONException e) {
                throw new PantheonError(R.string.error_cloud_entity_load_arg2, e, TABLE, e.getMessage());
            }
        } catch (PantheonError e) {
            // The outer catch wraps the inner JSON errors and resolution failures again under the
            // generic load message.
            throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    @Override
    public JSONObject putToJson() throws PantheonError {
        try {
            ContainerUtil cu = new ContainerUtil(new JSONObject());
            cu = saveData(cu, false, false);
            JSONObject json = cu.getJsonObject();

            JSONObject jsonItem;
            JSONArray itemArray = new JSONArray();
            for(InvoiceItem invoiceItem : getInvoiceItems()) {
                jsonItem = invoiceItem.putToJson();
                JsonWriter.fixUidMappings(jsonItem);
                itemArray.put(jsonItem);
            }
            // The three arrays are always written, possibly empty, while subject is present only
            // when a stored subject exists.
            json.put("invoice_items", itemArray);

            JSONObject jsonTax;
            JSONArray taxArray = new JSONArray();
            for(InvoiceTax invoiceTax : InvoiceTax.queryInvoiceTaxesForInvoice(id)) {
                jsonTax = invoiceTax.putToJson();
                JsonWriter.fixUidMappings(jsonTax);
                taxArray.put(jsonTax);
            }
            json.put("invoice_taxes", taxArray);

            JSONObject jsonPaymentType;
            JSONArray paymentArray = new JSONArray();
            for(InvoicePaymentType invoicePaymentType : InvoicePaymentType.queryInvoicePaymentTypesForInvoice(id)) {
                jsonPaymentType = invoicePaymentType.putToJson();
                JsonWriter.fixUidMappings(jsonPaymentType);
                paymentArray.put(jsonPaymentType);
            }
            json.put("payment_types", paymentArray);

            MoveSubject moveSubject = MoveSubject.queryInvoiceSubjectForInvoice(id);
            if (moveSubject != null) {
                JSONObject jsonSubject = moveSubject.putToJson();
                JsonWriter.fixUidMappings(jsonSubject);
                json.put("subject", jsonSubject);
            }

            return json;
        } catch (JSONException e) {
            throw new PantheonError(R.string.error_cloud_entity_save, e);
        }
    }

    @Override
    protected void putToContainer(ContainerUtil values, boolean includeId, boolean includeRelations) {
        try {
            saveData(values, includeId, true);

        } catch (JSONException e) {
            Log.errorWithThrowable(LOG, e.getMessage(), e);
        }
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    @Override
    public void save() {
        if ((invoice_type == InvoiceType.INCOMING_INVOICE) && is_delivered ||
            (invoice_type == InvoiceType.INCOMING_RETURN) && is_delivered ||
            (invoice_type == InvoiceType.ISSUE_SLIP) && is_delivered ||
            (invoice_type == InvoiceType.INVOICE) && is_paid ||
            (invoice_type == InvoiceType.INTERNAL) && is_delivered ||
            (invoice_type == InvoiceType.CASH_RECEIPT) && is_paid ||
            (invoice_type == InvoiceType.VKR) && is_paid)
            save(SyncStatus.READY);
        else
            save(SyncStatus.WORK);
    }

    public void save(SyncStatus syncStatus) {
        // Assigns the state, then writes the row and afterwards the payment types and subject, so
        // those child rows take the id this invoice has after _save.
        sync_status = syncStatus;
        ContentValues values = new ContentValues();
        putContentValues(values, false);
        // Replaces any syncStatus key with the sync_status column in its SQL enum form; a null
        // state leaves whatever putContentValues wrote.
        if(syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(syncStatus));
        }
        _save(TABLE, ID, values);
        savePaymentTypes();
        saveMoveSubject();
    }

    @Override
    public void saveJson() {
        MoveSubject loadedMoveSubject = moveSubject;
        save(SyncStatus.SENT);

        setAndSavePaymentTypes(jsonPaymentTypes);
        setAndSaveMoveSubject(loadedMoveSubject);
    }

    // Used to update invoice when downloading invoice data from server
    public void setAndSavePaymentTypes(ArrayList<InvoicePaymentType> paymentTypes) {
        // Loads the cached list first so the previously stored links are known. Each incoming link
        // is saved with this id, stored links whose payment type is not among the incoming ones
        // are deleted, and the cache is replaced. Old {cash, card} and incoming {card} leave card
        // saved and cash deleted; null or empty input deletes them all.
        getPaymentTypes();

        if(paymentTypes != null && paymentTypes.size() != 0 ) {
            for (InvoicePaymentType pt : paymentTypes) {
                pt.invoice_id = id;
                pt.save();
            }
            for (InvoicePaymentType oldpt : this.paymentTypes) {
                boolean delete = true;
                for (InvoicePaymentType pt : paymentTypes) {
                    if (oldpt.payment_type_id.equals(pt.payment_type_id)) {
                        delete = false;
                        break;
                    }
                }
                if (delete)
                    oldpt.delete();
            }
            this.paymentTypes.clear();
            this.paymentTypes.addAll(paymentTypes);
        } else {
            for(InvoicePaymentType pt : this.paymentTypes) {
                pt.delete();
            }
            this.paymentTypes.clear();
        }
    }

    // Used to update invoiceSubject when downloading invoice data from server
    public void setAndSaveMoveSubject(MoveSubject moveSubject) {
        // Loads the cached subject first. Null input deletes the current subject and clears
        // partner_id; a subject not equal to the current one replaces it, taking this id and
        // setting partner_id. An equal subject changes nothing, and the invoice row itself is not
        // saved here.
        getInvoiceSubject();

        if(moveSubject == null) {
            if(this.moveSubject != null) {
                this.moveSubject.delete();
                setMoveSubject(null);
            }
        } else {
            if(!moveSubject.equals(this.moveSubject)) {
                if(this.moveSubject != null)
                    this.moveSubject.delete();
                moveSubject.invoice_id = id;
                moveSubject.save();

                setMoveSubject(moveSubject);
            }
        }
    }

    /**
     * Snapshots the stored links before saving. Cached entries with no amount, or a zero amount
     * when zero prices are not allowed, are removed from the cache and skipped; the rest are saved
     * with this id and the invoice date. Stored links whose payment type is no longer cached are
     * then deleted: cache {cash 10, card 0} over stored {cash, card} saves cash and deletes card.
     */
    private void savePaymentTypes() {
        ArrayList<InvoicePaymentType> oldPaymentTypes = InvoicePaymentType.queryInvoicePaymentTypesForInvoice(id);

        Iterator<InvoicePaymentType> iterator = getPaymentTypes().iterator();
        while(iterator.hasNext()){
            InvoicePaymentType ipt = iterator.next();
            if(ipt.amount == null || (!AppSettings.isAllowZeroPrice() && ipt.amount.same(0))) {
                iterator.remove();
                continue;
            }
            ipt.invoice_id = id;
            ipt.invoice_payment_type_uts = invoice_uts;
            ipt.save();
        }

        for (InvoicePaymentType oldpt : oldPaymentTypes) {
            boolean delete = true;
            for (InvoicePaymentType pt : getPaymentTypes()) {
                if (oldpt.payment_type_id.equals(pt.payment_type_id)) {
                    delete = false;
                    break;
                }
            }
            if (delete)
                oldpt.delete();
        }
    }

    /**
     * A subject with a partner is linked to this id and saved, deleting the stored one first when
     * they differ. A subject without a partner is deleted along with any stored one, and with no
     * subject at all only the stored one is deleted.
     */
    private void saveMoveSubject() {
        MoveSubject oldMoveSubject = MoveSubject.queryInvoiceSubjectForInvoice(id);
        MoveSubject invoiceSubject = getInvoiceSubject();
        if(invoiceSubject != null && invoiceSubject.partner_id != null) {
            if(invoiceSubject.invoice_id == null || !invoiceSubject.invoice_id.equals(id))
                invoiceSubject.invoice_id = id;
            if(!invoiceSubject.equals(oldMoveSubject)) {
                if(oldMoveSubject != null)
                    oldMoveSubject.delete();
            }
            invoiceSubject.save();
        } else {
            if(invoiceSubject != null) {
                invoiceSubject.delete();
                if (oldMoveSubject != null)
                    oldMoveSubject.delete();
            } else {
                if (oldMoveSubject != null)
                    oldMoveSubject.delete();
            }
        }
    }

    /**
     * Keeps partner_id equal to the subject's partner, or null when the subject is removed.
     */
    private void setMoveSubject(MoveSubject moveSubject) {
        partner_id = moveSubject != null ? moveSubject.partner_id : null;
        this.moveSubject = moveSubject;
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    // Return is editable if is not signed
    public boolean isEditable() {
        // For INVOICE, editable only while unpaid, unsigned and not canceled; every other type
        // stays editable while not delivered, so a paid CASH_RECEIPT with is_delivered clear still
        // counts as editable.
        if (this.invoice_type == InvoiceType.INVOICE) {
            return (is_paid || zki_code != null || is_canceled) ? false : true;
        } else {
            return !is_delivered;
        }
    }

    public static ArrayList<Invoice> query() {
        // Returns every row in the table with no filter or ordering.
        return _queryAll(TABLE, ID, Invoice.class, "SELECT * FROM "+TABLE, null);
    }

    public static ArrayList<Invoice> queryBySyncStatus(SyncStatus syncStatus, Integer limit){
        // In SQLite, NULLs sort first, so invoices without a cancel link come before those with
        // one, and ties are broken by id; a non-null limit is appended as a LIMIT clause.
        String sql = "SELECT * FROM "+TABLE+" WHERE sync_status = ? ORDER BY "+ "canceled_by_invoice_id, "+ID;
        if(limit != null)
            sql += " LIMIT "+limit;
        return _queryAll(TABLE, ID, Invoice.class, sql, new String[] { Format.sqlEnum(syncStatus) });
    }

    @Override
    public String toString() {
        return id+" : "+total_amount;
    }

    public static ArrayList<Invoice> queryUnbilledInvoices(){
        return queryUnbilledInvoices(null);
    }

    /**
     * INVOICE rows that are unpaid or have a NULL paid flag, have no zki_code and are not marked
     * canceled, optionally only those of one user.
     */
    public static ArrayList<Invoice> queryUnbilledInvoices(Long user_id){
        String sql = "SELECT * FROM " + TABLE + " WHERE invoice_type=" + "'" + Format.sqlEnum(InvoiceType.INVOICE) + "'" + " AND (is_paid <> '" + Format.sqlBoolean(true) + "' OR is_paid is null)" + " AND (zki_code is null OR zki_code = '')" + " AND is_canceled <> '" + Format.sqlBoolean(true) + "' " ;
        sql += user_id == null ? "" : " AND user_id = "+user_id.toString();
        return _queryAll(TABLE, ID, Invoice.class, sql, null);
    }

    public static ArrayList<Invoice> queryUnbilledCashReceipt(){
        return queryUnbilledCashReceipt(null);
    }

    /**
     * Same filter as queryUnbilledInvoices, applied to CASH_RECEIPT rows.
     */
    public static ArrayList<Invoice> queryUnbilledCashReceipt(Long user_id){
        String sql = "SELECT * FROM " + TABLE + " WHERE invoice_type=" + "'" + Format.sqlEnum(InvoiceType.CASH_RECEIPT) + "'" + " AND (is_paid <> '" + Format.sqlBoolean(true) + "' OR is_paid is null)" + " AND (zki_code is null OR zki_code = '')" + " AND is_canceled <> '" + Format.sqlBoolean(true) + "' " ;
        sql += user_id == null ? "" : " AND user_id = "+user_id.toString();
        return _queryAll(TABLE, ID, Invoice.class, sql, null);
    }

    public static ArrayList<Invoice> queryUnbilledStornoInvoices(){
        return queryUnbilledStornoInvoices(null);
    }
    /**
     * Same as queryUnbilledInvoices except the last condition compares is_canceled with the false
     * value, so the rows returned are unpaid, unsigned INVOICE rows whose cancel flag is set.
     */
    public static ArrayList<Invoice> queryUnbilledStornoInvoices(Long user_id){
        String sql = "SELECT * FROM " + TABLE + " WHERE invoice_type=" + "'" + Format.sqlEnum(InvoiceType.INVOICE) + "'" + " AND (is_paid <> '" + Format.sqlBoolean(true) + "' OR is_paid is null)" + " AND (zki_code is null OR zki_code = '')" + " AND is_canceled <> '" + Format.sqlBoolean(false) + "' " ;
        sql += user_id == null ? "" : " AND user_id = "+user_id.toString();
        return _queryAll(TABLE, ID, Invoice.class, sql, null);
    }

    /**
     * Returns null, not an empty list, when InvoiceType.isNotIncomming is true for the type;
     * otherwise rows of that type that are not delivered or have a NULL delivered flag.
     */
    public static ArrayList<Invoice> queryUnfinishedInvoicesByType(InvoiceType invoiceType) {
        if(InvoiceType.isNotIncomming(invoiceType))
            return null;
        return _queryAll(TABLE, ID, Invoice.class,
                "SELECT * FROM " + TABLE + " WHERE invoice_type=" + "'" + Format.sqlEnum(invoiceType) + "'" + " AND (is_delivered <> '" + Format.sqlBoolean(true) + "' OR is_delivered is null)", null);
    }

    /**
     * Each non-null argument appends one condition, prefixed by AND once the clause is not empty;
     * with all arguments null every row is counted. finished compares is_delivered for incoming
     * invoices and returns and is_paid for INVOICE, so other types never match it. Both date
     * bounds are exclusive.
     */
    public static int queryInvoiceCount(InvoiceType invoiceType, Boolean finished, Boolean fiscalized, Date dateFrom, Date dateTo, Long user_id) {
        int result = 0;
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT (*) FROM "+ TABLE);

        StringBuilder wherePart = new StringBuilder();
        if(invoiceType != null) {
            if(wherePart.length() > 0)
                wherePart.append(" AND");
            wherePart.append(" invoice_type = '"+Format.sqlEnum(invoiceType)+"'");
        }
        if(finished != null) {
            if(wherePart.length() > 0)
                wherePart.append(" AND");
            wherePart
                    .append(" ((")
                    .append("invoice_type IN ('")
                    .append(Format.sqlEnum(InvoiceType.INCOMING_INVOICE)).append("', '")
                    .append(Format.sqlEnum(InvoiceType.INCOMING_RETURN)).append("')")
                    .append(" AND is_delivered = '").append(Format.sqlBoolean(finished)).append("'")
                    .append(")");
            wherePart
                    .append(" OR ")
                    .append("(invoice_type = '").append(Format.sqlEnum(InvoiceType.INVOICE)).append("'")
                    .append(" AND is_paid = '").append(Format.sqlBoolean(finished)).append("'")
                    .append("))");
        }
        if(fiscalized != null) {
            if(wherePart.length() > 0)
                wherePart.append(" AND");
            // fiscalized true needs a non-empty, non-null zki_code; false accepts empty or NULL.
            // For invoiceType INVOICE and fiscalized true the clause reads invoice_type = INVOICE
            // AND (zki_code <> '' AND zki_code is not null).
            if(fiscalized)
                wherePart.append(" (zki_code <> '' AND zki_code is not null)");
            else
                wherePart.append(" (zki_code = '' OR zki_code is null)");
        }
        if(dateFrom != null) {
            if(wherePart.length() > 0)
                wherePart.append(" AND");
            wherePart.append(" invoice_uts > '"+Format.sqlDate(dateFrom)+"'");
        }
        if(dateTo != null) {
            if(wherePart.length() > 0)
                wherePart.append(" AND");
            wherePart.append(" invoice_uts < '"+Format.sqlDate(dateTo)+"'");
        }
        if(user_id != null) {
            if(wherePart.length() > 0)
                wherePart.append(" AND");
            wherePart.append(" user_id = "+ user_id.toString());
        }

        if(wherePart.length() > 0)
            sql.append(" WHERE").append(wherePart);

        DbSession dbSession = DbSession.getSession();
        // The cursor is closed in finally even when reading fails; with no row the count stays 0.
        Cursor c = dbSession.soloDb().rawQuery(sql.toString(), null);
        try {
            boolean hasRows = c.moveToFirst();
            if(hasRows)
                result = c.getInt(0);
        }finally {
            c.close();
        }
        return result;
    }

    /**
     * Returns only uids. fromDate is inclusive, and toDate is moved forward one calendar day and
     * used as an exclusive bound, so a toDate of midnight on day D includes all of D, while a
     * toDate of 15:00 on D reaches 15:00 on D+1.
     */
    public static ArrayList<String> queryUidsByDateRange(Date fromDate, Date toDate) {
        ArrayList<String> uids = new ArrayList<>();

        StringBuilder sql = new StringBuilder("SELECT "+Invoice.UID+" FROM "+ Invoice.TABLE);

        StringBuilder wherePart = new StringBuilder();
        if(fromDate != null) {
            wherePart.append(" invoice_uts >= '"+Format.sqlDate(fromDate)+"'");
        }
        if(toDate != null) {
            if(wherePart.length() > 0)
                wherePart.append(" AND");
            Calendar cal = Calendar.getInstance();
            cal.setTime(toDate);
            cal.add(Calendar.DATE, 1);
            Date toDateInclusive = cal.getTime();
            wherePart.append(" invoice_uts < '"+Format.sqlDate(toDateInclusive)+"'");
        }

        if(wherePart.length() > 0)
            sql.append(" WHERE").append(wherePart);

        DbSession dbSession = DbSession.getSession();
        Cursor c = dbSession.soloDb().rawQuery(sql.toString(), null);
        try {
            for (boolean hasRows = c.moveToFirst(); hasRows; hasRows = c.moveToNext()) {
                uids.add(c.getString(c.getColumnIndex(UID)));
            }
        }finally {
            c.close();
        }
        return uids;
    }

    public static ArrayList<Invoice> queryByJournal(long journalId) {
        return queryByJournal(journalId, false);
    }

    /**
     * Always limited to INVOICE rows of the journal. onlyUnfiscalized adds jir_code IS NULL for
     * Country.CROATIA, and for Country.SLOVENIA also a fixed lower date bound; in other countries
     * the flag has no effect.
     */
    public static ArrayList<Invoice> queryByJournal(long journalId, boolean onlyUnfiscalized) {
        String args[] = new String[] { Long.toString(journalId) };

        String sql = "SELECT * FROM "+ TABLE +" WHERE journal_id = ?";
        if(onlyUnfiscalized && AppSettings.getCountry() == Country.CROATIA){
            sql += " AND jir_code IS NULL";
            sql += " AND invoice_type = '" + Format.sqlEnum(InvoiceType.INVOICE) + "' ";
        } else if(onlyUnfiscalized && AppSettings.getCountry() == Country.SLOVENIA){
            sql += " AND jir_code IS NULL AND invoice_uts > '2015-12-01 00:00:00'";
            sql += " AND invoice_type = '" + Format.sqlEnum(InvoiceType.INVOICE) + "' ";
        } else
            sql += " AND invoice_type = '" + Format.sqlEnum(InvoiceType.INVOICE) + "' ";

        return _queryAll(TABLE, ID, Invoice.class, sql, args);
    }

    public static ArrayList<Invoice> queryUnfiskaled() {
        // Paid INVOICE rows without jir_code; for Country.SLOVENIA a row also needs a date after a
        // fixed cutoff or a zki_code.
        String sql = "SELECT * FROM " + TABLE + " WHERE jir_code IS NULL AND invoice_type = '" + Format.sqlEnum(InvoiceType.INVOICE) + "' AND is_paid = ?";
        if(AppSettings.getCountry() == Country.SLOVENIA)
            sql += " AND (invoice_uts > '2016-01-01 00:00:00' OR zki_code is not null)";
        return _queryAll(TABLE, ID, Invoice.class, sql, new String[] { Format.sqlBoolean(true) });
    }

    public static ArrayList<Invoice> queryUnfiskaledOlderThan24h() {
        String sql = "SELECT * FROM " + TABLE + " WHERE jir_code IS NULL AND invoice_type = '" + Format.sqlEnum(InvoiceType.INVOICE) + "' AND is_paid = ?";
        if(AppSettings.getCountry() == Country.SLOVENIA)
            sql += " AND (invoice_uts > '2016-01-01 00:00:00' OR zki_code is not null)";
        sql += " AND invoice_uts < ?";
        // Same filter as queryUnfiskaled, restricted to invoices dated more than 24 hours before
        // now; the cutoff is taken from the device clock on each call.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.HOUR, -24);
        return _queryAll(TABLE, ID, Invoice.class, sql, new String[] { Format.sqlBoolean(true), Format.sqlDate(cal.getTime())});
    }

    public static ArrayList<Invoice> queryUnfiskaledToday() {
        String sql = "SELECT * FROM " + TABLE + " WHERE jir_code IS NULL AND invoice_type = '" + Format.sqlEnum(InvoiceType.INVOICE) + "' AND is_paid = ?";
        if(AppSettings.getCountry() == Country.SLOVENIA)
            sql += " AND (invoice_uts > ? OR zki_code is not null)";
        sql += " AND invoice_uts < ?";
        // The start of today is the current time with hour, minute and second set to zero. Every
        // country uses the current time as the upper bound; Country.SLOVENIA uses the start of
        // today in place of the fixed cutoff date.
        Calendar calToday = Calendar.getInstance();
        calToday.setTime(new Date());
        calToday.set(Calendar.HOUR_OF_DAY, 0);
        calToday.set(Calendar.MINUTE, 0);
        calToday.set(Calendar.SECOND, 0);

        Calendar calCurrent = Calendar.getInstance();
        calCurrent.setTime(new Date());

        // The start of today is bound only where the query filters on it
        String[] args;
        if(AppSettings.getCountry() == Country.SLOVENIA)
            args = new String[]{Format.sqlBoolean(true), Format.sqlDate(calToday.getTime()), Format.sqlDate(calCurrent.getTime())};
        else
            args = new String[]{Format.sqlBoolean(true), Format.sqlDate(calCurrent.getTime())};

        return _queryAll(TABLE, ID, Invoice.class, sql, args);
    }

    public static Invoice queryLastFinishedInvoice(){
        // The paid INVOICE with the highest id, found by descending id with LIMIT 1.
        return _queryFirst(TABLE, ID, Invoice.class, "SELECT * FROM "+TABLE+" WHERE is_paid=? AND invoice_type =? ORDER BY "+ID+" desc LIMIT 1", new String[] {Format.sqlBoolean(true),  Format.sqlEnum(InvoiceType.INVOICE)});
    }

    public ArrayList<InvoiceItem> getInvoiceItems() {
        // Created once and then returned by reference, so callers that change the returned list
        // change the cache that putToJson and the item methods use. An unsaved invoice gets an
        // empty list.
        if(items==null) {
            if(id == null)
                items = new ArrayList<>();
            else
                items = InvoiceItem.queryInvoiceItemsForInvoice(id);
        }
        return items;
    }

    public void setInvoiceItems(ArrayList<InvoiceItem> items) {
        // Copies into the existing list instead of replacing it, so a list obtained earlier from
        // getInvoiceItems sees the new contents.
        if (this.items == null)
            this.items = new ArrayList<>();
        else
            this.items.clear();
        this.items.addAll(items);
    }

    public SparseArray<InvoiceTax> getInvoiceTaxes() {
        // Keyed by the int value of tax_id; a later tax with the same tax_id replaces an earlier
        // one. An unsaved invoice gets an empty map.
        if(taxesByTaxId == null) {
            taxesByTaxId = new SparseArray<>();
            if(id != null) {
                ArrayList<InvoiceTax> tlist = InvoiceTax.queryInvoiceTaxesForInvoice(id);
                for (InvoiceTax it : tlist) {
                    taxesByTaxId.put(it.tax_id.intValue(), it);
                }
            }
        }
        return taxesByTaxId;
    }

    public MoveSubject getInvoiceSubject(){
        // A null result is not cached, so an invoice without a subject queries again on every
        // call.
        if (moveSubject == null && id != null)
            moveSubject = MoveSubject.queryInvoiceSubjectForInvoice(id);

        return moveSubject;
    }

    public ArrayList<InvoicePaymentType> getPaymentTypes() {
        // Loaded once from the database when the invoice has an id, otherwise an empty list; the
        // adders and savePaymentTypes work on this same list.
        if(paymentTypes == null) {
            if (id == null)
                paymentTypes = new ArrayList<>();
            else
                paymentTypes = InvoicePaymentType.queryInvoicePaymentTypesForInvoice(id);
        }

        return paymentTypes;
    }

    public ArrayList<InvoiceCopy> getInvoiceCopy() {
        // Stays null for an unsaved invoice, so callers must check for null rather than for an
        // empty list.
        if(invoiceCopy == null) {
            if (id != null)
                invoiceCopy = InvoiceCopy.get(id);
        }

        return invoiceCopy;
    }

    /**
     * Finds the entry for the payment type. A zero amount when zero prices are not allowed removes
     * that entry and returns null. Otherwise a missing entry is created and added, and the amount
     * is either replaced or added to: existing cash 10 plus 5 gives 15 without reset and 5 with
     * reset.
     */
    public InvoicePaymentType addPaymentType(PaymentType paymentType, BDecimal amount, boolean resetValue){
        InvoicePaymentType result = null;

        for(InvoicePaymentType ipt : getPaymentTypes()) {
            if (ipt.payment_type_id.equals(paymentType.id)) {
                result = ipt;
                break;
            }
        }

        if(!AppSettings.isAllowZeroPrice() && amount.same(0)){
            if(result != null) {
                getPaymentTypes().remove(result);
            }

            return null;
        }

        if(result == null) {
            result = new InvoicePaymentType();
            result.payment_type_id = paymentType.id;
            result.payment_type_name = paymentType.name;
            result.invoice_id = id;
            getPaymentTypes().add(result);
        }

        if(result.amount == null)
            result.amount = BDecimal.ZERO;

        if (resetValue) {
            result.amount = amount;
        } else {
            result.amount = result.amount.add(amount);
        }

        return result;
    }

    /**
     * An object already in the list is kept as is; otherwise the entry with the same payment type
     * takes the given amount. A new object is added only with a non-null amount that is non-zero,
     * unless zero prices are allowed; an existing entry left with a null or disallowed zero amount
     * is removed, and null is returned.
     */
    public InvoicePaymentType addInvoicePaymentType(InvoicePaymentType invoicePaymentType){
        InvoicePaymentType result = null;

        if(!getPaymentTypes().contains(invoicePaymentType)) {
            for (InvoicePaymentType ipt : getPaymentTypes()) {
                if (ipt.payment_type_id.equals(invoicePaymentType.payment_type_id)) {
                    result = ipt;
                    result.amount = invoicePaymentType.amount;
                    break;
                }
            }
        } else
            result = invoicePaymentType;

        if(result == null) {
            if(invoicePaymentType.amount == null || (!AppSettings.isAllowZeroPrice() && invoicePaymentType.amount.same(0)))
                result = null;
            else {
                result = invoicePaymentType;
                getPaymentTypes().add(result);
            }
        } else {
            if(result.amount == null || (!AppSettings.isAllowZeroPrice() && result.amount.same(0))) {
                getPaymentTypes().remove(result);
                result = null;
            }
        }

        return result;
    }

    /**
     * Returns the cached number, or builds it from company unit, device, sequence value, the year
     * of invoice_uts and the document type, choosing the number class by invoice type. If any of
     * the three ids is missing it returns null and caches nothing.
     */
    public InvoiceNumber getInvoiceNumber() {
        if (invoiceNumber != null)
            return invoiceNumber;

        if (company_unit_id != null && device_id != null && invoice_num != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(invoice_uts);
            // Fills anDocTypeId in place from the billing default for the type, so building the
            // number can change the invoice's fields.
            if (anDocTypeId == null)
                anDocTypeId = Billing.getDocTypeForInvoiceType(invoice_type).id;
            DocType docType = DocType.get(anDocTypeId);
            CompanyUnit cu = CompanyUnit.get(company_unit_id);
            PosDevice pos = PosDevice.get(device_id);
            if (invoice_type == InvoiceType.INTERNAL) {
                invoiceNumber = new InternalDocumentNumber(company_unit_id, device_id, invoice_num, cu.company_unit_ref, pos.device_number, calendar.get(Calendar.YEAR), docType.acDocType);
            } else if (invoice_type == InvoiceType.CASH_RECEIPT) {
                invoiceNumber = new CashReceiptNumber(company_unit_id, device_id, invoice_num, cu.company_unit_ref, pos.device_number, calendar.get(Calendar.YEAR), docType.acDocType);
            } else
                invoiceNumber = new InvoiceNumber(company_unit_id, device_id, invoice_num, cu.company_unit_ref, pos.device_number, calendar.get(Calendar.YEAR), docType.acDocType);

            return invoiceNumber;
        } else
            return null;
    }

    /**
     * Linear search of the cached payment types by payment type id; null when none matches.
     */
    public InvoicePaymentType getPaymentTypesByPaymentTypeId(Long paymentTypeId){
        for (InvoicePaymentType ipt : getPaymentTypes()){
            if (ipt.payment_type_id.equals(paymentTypeId))
                return ipt;
        }
        return null;
    }

    public InvoicePaymentType getPaymentTypesByPaymentTypeCode(String paymentTypeCode){
        // A null code, or a code PaymentType.getByCode does not know, returns null before the list
        // is searched.
        if (paymentTypeCode == null)
            return null;

        PaymentType pt = PaymentType.getByCode(paymentTypeCode);
        if (pt == null)
            return null;

        for (InvoicePaymentType ipt : getPaymentTypes()){
            if (ipt.payment_type_id.equals(pt.id))
                return ipt;
        }
        return null;
    }

    /**
     * Draws the next number from the series for the type, with TRAINING sharing the INVOICE output
     * series, and throws BusinessError for any other type. The number's parts and text are copied
     * into the fields, but nothing is saved here.
     */
    public InvoiceNumber makeInvoiceNumber() throws BusinessError {
        if (invoice_type == InvoiceType.INVOICE) {
            invoiceNumber = InvoiceNumber.getNextInvoiceOutputNumber();
        } else if (invoice_type == InvoiceType.TRAINING) {
            invoiceNumber = InvoiceNumber.getNextInvoiceOutputNumber();
        } else if (invoice_type == InvoiceType.INCOMING_INVOICE) {
            invoiceNumber = InvoiceNumber.getNextInvoiceInputNumber();
        } else if (invoice_type == InvoiceType.INCOMING_RETURN) {
            invoiceNumber = InvoiceNumber.getNextInvoiceReturnNumber();
        } else if (invoice_type == InvoiceType.ISSUE_SLIP) {
            invoiceNumber = InvoiceNumber.getNextIssueSlipNumber();
        } else if (invoice_type == InvoiceType.INTERNAL) {
            invoiceNumber = InternalDocumentNumber.getNextInternalDocumentNumber();
        } else if (invoice_type == InvoiceType.CASH_RECEIPT) {
            invoiceNumber = CashReceiptNumber.getNextCashReceiptNumber();
        } else if (invoice_type == InvoiceType.VKR) {
            invoiceNumber = InvoiceNumber.getNextVkrNumber();
        } else {
            throw new BusinessError(R.string.error_invoice_invalid_type);
        }
        company_unit_id = invoiceNumber.getCompanyUnitId();
        device_id = invoiceNumber.getDeviceId();
        invoice_num = invoiceNumber.getNumber();
        invoice_ref = invoiceNumber.toString();
        return invoiceNumber;
    }

    public void deleteCascade(boolean commit) {
        // Paid invoices and those with a jir_code are left untouched; the attempt is only logged
        // and reported.
        if(is_paid || !TextUtils.isEmpty(jir_code)) {
            Log.error(LOG, "deleteCascade on finished invoice!");
            CrashReporter.reportMessage("deleteCascade");
            return;
        }

        Log.debug(LOG, "deleteCascade");
        // DbSession.success is reached only when every delete succeeds, while DbSession.end always
        // runs; commit decides whether this call owns the transaction.
        DbSession.begin(commit);
        try {
            // Lines are deleted through their own cascade before the taxes, payment types,
            // subject, copies, relation rows, fiscal logs and finally the invoice row.
            getInvoiceItems();
            if (items != null) {
                for (InvoiceItem i : items)
                    i.deleteCascade();
                items.clear();
            }

            getInvoiceTaxes();
            if (taxesByTaxId != null) {
                for(int i=0; i<taxesByTaxId.size(); ++i) {
                    InvoiceTax itax = taxesByTaxId.valueAt(i);
                    itax.delete();
                }
                taxesByTaxId.clear();
            }

            for(InvoicePaymentType ipt : getPaymentTypes())
                ipt.delete();

            getInvoiceSubject();
            if (moveSubject != null) {
                MoveSubject ms = moveSubject;
                ms.delete();
                moveSubject = null;
            }

            getInvoiceCopy();
            if (invoiceCopy != null) {
                for (InvoiceCopy ic : this.invoiceCopy) {
                    ic.delete();
                    this.invoiceCopy = null;
                }
            }

            // Rows in these two tables are removed by their invoice_id column.
            _deleteAllRelations("tRA_TableInvoice", "invoice_id");
            _deleteAllRelations("tRA_MoveVetInsurance", "invoice_id");

            ArrayList<FiskalLog> logs = FiskalLog.queryByInvoiceId(id);
            for(FiskalLog fl : logs)
                fl.delete();

            delete();

            DbSession.success(commit);
        } finally {
            DbSession.end(commit);
        }
    }

    // invoiceItem changed, will be added to invoice or merged
    public InvoiceItem addOrMergeProduct(Product product, BDecimal quantity, boolean commit) throws BusinessError {
        // With consolidation on, the first line for the same product gets its quantity increased,
        // for example 2 plus 3 becomes 5; otherwise a new line is created. ISSUE_SLIP, or a
        // setting that allows negative quantities, uses changeQuantity; the rest use
        // changeQuantityWithZeroCheck. The line is saved and the invoice recalculated in one
        // transaction.
        Log.debug(LOG, "addOrMergeProduct");

        IBillingCalculations billingCalculations = BillingFactory.getBillingCalculations();

        InvoiceItem found = null;
        DbSession.begin(commit);
        try {
            getInvoiceItems();
            if(isConsolidatePositions()) {
                for (InvoiceItem item : items) {
                    if (item.product_id.equals(product.id)) {
                        found = item;
                        if (invoice_type == InvoiceType.ISSUE_SLIP) {
                            billingCalculations.changeQuantity(found, found.quantity.add(quantity));
                        } else {
                            if (AppSettings.isAllowNegativeQty()) {
                                billingCalculations.changeQuantity(found, found.quantity.add(quantity));
                            } else {
                                billingCalculations.changeQuantityWithZeroCheck(found, found.quantity.add(quantity));
                            }
                        }
                        break;
                    }
                }
            }

            if (found == null) {
                found = InvoiceItem.invoiceItemFromProduct(product);
                // getOrMakeId supplies the invoice id the new line is stored under.
                found.invoice_id = getOrMakeId();

                if (invoice_type == InvoiceType.ISSUE_SLIP) {
                    billingCalculations.changeQuantity(found, quantity);
                } else {
                    if (AppSettings.isAllowNegativeQty()) {
                        billingCalculations.changeQuantity(found, quantity);
                    } else {
                        billingCalculations.changeQuantityWithZeroCheck(found, quantity);
                    }
                }

                found.quantity = quantity;
                // The invoice discount is copied only when non-zero, so a new line never keeps a
                // null discount factor.
                if(discount_factor != null && !discount_factor.same(BDecimal.ZERO))
                    found.discount_factor = discount_factor;
                else
                    found.discount_factor = BDecimal.ZERO;

                items.add(found);
            }
            found.save();

            BillingFactory.getBillingCalculations().recalculateInvoice(this, false);

            DbSession.success(commit);
        } finally {
            DbSession.end(commit);
        }
        return found;
    }

    // invoiceItem changed, will be added to invoice or set of updated or delete
    public InvoiceItem addOrSetProduct(Product product, BDecimal quantity, boolean commit) throws BusinessError {
        // Sets an absolute quantity instead of adding to it. With consolidation on, a matching
        // line is updated when the quantity is positive, or removed from the list and deleted when
        // it is null or not positive, returning null; existing 5 set to 2 becomes 2, set to 0
        // removes the line.
        Log.debug(LOG, "addOrSetProduct");

        IBillingCalculations billingCalculations = BillingFactory.getBillingCalculations();

        InvoiceItem found = null;
        DbSession.begin(commit);
        try {
            getInvoiceItems();
            if(isConsolidatePositions()) {
                InvoiceItem item;
                Iterator<InvoiceItem> iterator = items.iterator();
                while (iterator.hasNext()) {
                    item = iterator.next();
                    if (item.product_id.equals(product.id)) {
                        if (quantity != null && quantity.above(0)) {
                            found = item;
                            billingCalculations.changeQuantityWithZeroCheck(found, quantity);
                            found.save();
                        } else {
                            iterator.remove();
                            item.deleteCascade();
                        }
                        break;
                    }
                }
            }

            // A new line is created only when no line was updated and the quantity is positive.
            if (found == null && quantity != null && quantity.above(0)) {
                found = InvoiceItem.invoiceItemFromProduct(product);
                found.invoice_id = getOrMakeId();
                billingCalculations.changeQuantityWithZeroCheck(found, quantity);
                found.quantity = quantity;
                if(discount_factor != null && !discount_factor.same(BDecimal.ZERO))
                    found.discount_factor = discount_factor;
                else
                    found.discount_factor = BDecimal.ZERO;

                items.add(found);
                found.save();
            }

            BillingFactory.getBillingCalculations().recalculateInvoice(this, false);

            DbSession.success(commit);
        } finally {
            DbSession.end(commit);
        }

        return found;
    }

    /**
     * Always adds a new line and never merges. A positive price is applied as net or gross
     * according to AppSettings.isInputPriceWithoutTax. With a null or non-positive quantity
     * nothing is added and null is returned, but the recalculation still runs.
     */
    public InvoiceItem setProduct(Product product, BDecimal quantity, BDecimal price, boolean commit) throws BusinessError {
        Log.debug(LOG, "SetProduct");

        IBillingCalculations billingCalculations = BillingFactory.getBillingCalculations();

        InvoiceItem found = null;
        DbSession.begin(commit);
        try {
            getInvoiceItems();
            if (quantity != null && quantity.above(0)) {
                found = InvoiceItem.invoiceItemFromProduct(product);
                found.invoice_id = getOrMakeId();
                billingCalculations.changeQuantityWithZeroCheck(found, quantity);
                found.quantity = quantity;
                if(discount_factor != null && !discount_factor.same(BDecimal.ZERO))
                    found.discount_factor = discount_factor;
                else
                    found.discount_factor = BDecimal.ZERO;

                if(price != null && price.above(0)) {
                    if(AppSettings.isInputPriceWithoutTax())
                        billingCalculations.changePrice(found, price);
                    else
                        billingCalculations.changePriceWithTax(found, price);
                }

                items.add(found);
                found.save();
            }

            BillingFactory.getBillingCalculations().recalculateInvoice(this, false);

            DbSession.success(commit);
        } finally {
            DbSession.end(commit);
        }

        return found;
    }

    // invoiceItem changed, line will be added to invoice or updated
    public InvoiceItem updateItemData(InvoiceItem newData, boolean commit) {
        // Replaces the line equal to newData at its position, or appends it. The list changes
        // before the transaction starts, so a failure in save or recalculation leaves the cached
        // list already changed.
        Log.debug(LOG, "updateItemData");
        getInvoiceItems();

        int existingItemIndex = -1;
        for(int i=0; i<items.size(); i++) {
            if(items.get(i).equals(newData)){
                existingItemIndex = i;
                break;
            }
        }

        if(existingItemIndex != -1) {
            items.set(existingItemIndex, newData);
        } else {
            items.add(newData);
        }

        try {
            DbSession.begin(commit);
            newData.save();
            BillingFactory.getBillingCalculations().recalculateInvoice(this, false);

            DbSession.success(commit);
        } finally {
            DbSession.end(commit);
        }

        return newData;
    }

    /**
     * True only for an InvoiceTax whose base amount is missing or equal to zero after roundP.
     */
    private boolean isEmptyTaxItem(Entity entity){
        if(!(entity instanceof InvoiceTax))
            return false;

        InvoiceTax it = (InvoiceTax)entity;
        return (it.base_amount == null || same(it.base_amount, BDecimal.ZERO)) ? true : false;
    }

    /**
     * Both values are rounded with roundP before comparing, so values equal after rounding count
     * as the same.
     */
    private boolean same(BDecimal d1, BDecimal d2){
        return d1.roundP().same(d2.roundP());
    }

    public void setSuccessfullyPrinted(){
        // The first print also records the device language. The first print sets is_printed; both
        // saves keep WORK if the invoice was WORK and otherwise store READY.
        if (invoice_language == null) {
            invoice_language = Locale.getDefault().getLanguage();
            save(sync_status == SyncStatus.WORK ? SyncStatus.WORK : SyncStatus.READY);
        }
        if (!is_printed) {
            is_printed = true;
            save(sync_status == SyncStatus.WORK ? SyncStatus.WORK : SyncStatus.READY);
        } else {
            // A repeated print adds a copy record with a new uuid and the current time. The first
            // copy is numbered 0, or 1 when both VKR number and VKR date are set; later copies
            // take the last number plus 1, so after copy 2 comes 3.
            InvoiceCopy invoiceCopy = new InvoiceCopy();
            invoiceCopy.acMoveCopyUid = Format.getNewUUid();
            invoiceCopy.invoice_id = id;
            invoiceCopy.adCopyDatetime = new Date();
            InvoiceCopy lastCopy = InvoiceCopy.getLast(invoiceCopy.invoice_id);
            if (lastCopy == null) {
                invoiceCopy.anCopyNumber = 0;
                if (acVKRInvoiceNumber != null && adVKRInvoiceDate != null)
                    invoiceCopy.anCopyNumber = 1;
            } else
                invoiceCopy.anCopyNumber = lastCopy.anCopyNumber + 1;

            invoiceCopy.save(sync_status);
        }
    }

    private boolean isConsolidatePositions(){
        // Whether equal products share one line comes from a global setting, not from the invoice.
        return AppSettings.isConsolidatePosition();
    }

    public void removeLastPrint(){
        // Only printed INVOICE documents are handled. With no copies the printed flag is cleared
        // and saved; with one copy that copy is deleted; with several the last one is deleted.
        if (!is_printed || invoice_type != InvoiceType.INVOICE)
            return;
        ArrayList<InvoiceCopy> invoiceCopies = InvoiceCopy.get(id);
        if (invoiceCopies == null || invoiceCopies.size() == 0) {
            is_printed = false;
            this.saveAndCommit();
        } else if (invoiceCopies.size() == 1) {
            invoiceCopies.get(0).deleteAndCommit();
        } else {
            InvoiceCopy lastCopy = InvoiceCopy.getLast(id);
            lastCopy.deleteAndCommit();
        }
    }

    public InvoiceCopy getPrintedCopy() {
        // The most recent copy record as returned by InvoiceCopy.getLast for this id.
        return  InvoiceCopy.getLast(id);
    }

    public InvoiceVetInsurance getInvoiceVetInsurance() {
        return InvoiceVetInsurance.queryByInvoiceId(id);
    }

    /**
     * Clears the number only in memory; getInvoiceNumber then returns null until makeInvoiceNumber
     * runs again, and nothing is saved here.
     */
    public void resetNumber() {
        invoice_num = null;
        invoice_ref = null;
        invoiceNumber = null;

        Log.debug(LOG, "Reset invoice number");
    }

    public boolean isTransaction(){
        // True as soon as one payment type uses PaymentMethod.ACCOUNT; an invoice without payment
        // types gives false.
        for(InvoicePaymentType ipt : getPaymentTypes()) {
            PaymentType pt = PaymentType.get(ipt.payment_type_id);
            if(pt.payment_method == PaymentMethod.ACCOUNT)
                return true;
        }
        return false;
    }

    public static ArrayList<Invoice> invoicesWithoutNumber(){
        return _queryAll(TABLE, ID, Invoice.class, "SELECT * FROM "+TABLE+" WHERE invoice_ref is NULL", null);
    }

    public static ArrayList<Invoice> getInvoiceForFiscalization(){
        // Rows of any type that lack either of the two codes.
        return _queryAll(TABLE, ID, Invoice.class, "SELECT * FROM "+TABLE+" WHERE zki_code IS NULL OR jir_code IS NULL", null);
    }

    public static Invoice getLastInvoice(InvoiceType invoiceType){
        // ORDER BY 1 sorts on the table's first column in descending order, and the first row of
        // the given type is returned.
        return _queryFirst(TABLE, ID, Invoice.class, "SELECT * FROM "+TABLE+" WHERE invoice_type='" + Format.sqlEnum(invoiceType) + "'" + " "+" ORDER BY 1 DESC", null);
    }

    public static Invoice getLastInvoice(){
        return _queryFirst(TABLE, ID, Invoice.class, "SELECT * FROM " + TABLE + " ORDER BY 1 DESC", null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        Invoice invoice = (Invoice) o;
        if (is_in_pdv != invoice.is_in_pdv) return false;
        if (is_paid != invoice.is_paid) return false;
        if (is_delivered != invoice.is_delivered) return false;
        if (is_warehouse_updated != invoice.is_warehouse_updated) return false;
        if (is_canceled != invoice.is_canceled) return false;
        if (is_printed != invoice.is_printed) return false;
        if (invoice_uid != null ? !invoice_uid.equals(invoice.invoice_uid) : invoice.invoice_uid != null) return false;
        if (invoice_ref != null ? !invoice_ref.equals(invoice.invoice_ref) : invoice.invoice_ref != null) return false;
        if (partner_id != null ? !partner_id.equals(invoice.partner_id) : invoice.partner_id != null) return false;
        if (warehouse_id != null ? !warehouse_id.equals(invoice.warehouse_id) : invoice.warehouse_id != null) return false;
        if (user_id != null ? !user_id.equals(invoice.user_id) : invoice.user_id != null) return false;
        if (journal_id != null ? !journal_id.equals(invoice.journal_id) : invoice.journal_id != null) return false;
        if (company_unit_id != null ? !company_unit_id.equals(invoice.company_unit_id) : invoice.company_unit_id != null)
            return false;
        if (device_id != null ? !device_id.equals(invoice.device_id) : invoice.device_id != null) return false;
        if (canceled_by_invoice_id != null ? !canceled_by_invoice_id.equals(invoice.canceled_by_invoice_id) : invoice.canceled_by_invoice_id != null)
            return false;
        if (invoice_num != null ? !invoice_num.equals(invoice.invoice_num) : invoice.invoice_num != null) return false;
        if (invoice_type != invoice.invoice_type) return false;
        if (invoice_uts != null ? !invoice_uts.equals(invoice.invoice_uts) : invoice.invoice_uts != null) return false;
        if (zki_code != null ? !zki_code.equals(invoice.zki_code) : invoice.zki_code != null) return false;
        if (jir_code != null ? !jir_code.equals(invoice.jir_code) : invoice.jir_code != null) return false;
        if (total_amount != null ? !total_amount.equals(invoice.total_amount) : invoice.total_amount != null)
            return false;
        if (total_amount_fee != null ? !total_amount_fee.equals(invoice.total_amount_fee) : invoice.total_amount_fee != null)
            return false;
        if (total_tax != null ? !total_tax.equals(invoice.total_tax) : invoice.total_tax != null) return false;
        if (total_amount_with_tax != null ? !total_amount_with_tax.equals(invoice.total_amount_with_tax) : invoice.total_amount_with_tax != null)
            return false;
        if (paid_amount != null ? !paid_amount.equals(invoice.paid_amount) : invoice.paid_amount != null) return false;
        if (note != null ? !note.equals(invoice.note) : invoice.note != null) return false;
        if (delivery_uts != null ? !delivery_uts.equals(invoice.delivery_uts) : invoice.delivery_uts != null)
            return false;
        if (payment_uts != null ? !payment_uts.equals(invoice.payment_uts) : invoice.payment_uts != null) return false;
        if (order_number != null ? !order_number.equals(invoice.order_number) : invoice.order_number != null)
            return false;
        if (discount_factor != null ? !discount_factor.equals(invoice.discount_factor) : invoice.discount_factor != null)
            return false;
        if (acKey != null ? !acKey.equals(invoice.acKey) : invoice.acKey != null) return false;
        if (anDocTypeId != null ? !anDocTypeId.equals(invoice.anDocTypeId) : invoice.anDocTypeId != null) return false;
        if (acDept != null ? !acDept.equals(invoice.acDept) : invoice.acDept != null) return false;
        if (anCurrencyId != null ? !anCurrencyId.equals(invoice.anCurrencyId) : invoice.anCurrencyId != null)
            return false;
        if (anFxRate != null ? !anFxRate.equals(invoice.anFxRate) : invoice.anFxRate != null) return false;
        if (adVKRInvoiceDate != null ? !adVKRInvoiceDate.equals(invoice.adVKRInvoiceDate) : invoice.adVKRInvoiceDate != null)
            return false;
        if (acVKRInvoiceNumber != null ? !acVKRInvoiceNumber.equals(invoice.acVKRInvoiceNumber) : invoice.acVKRInvoiceNumber != null)
            return false;
        if (acVKRSetNumber != null ? !acVKRSetNumber.equals(invoice.acVKRSetNumber) : invoice.acVKRSetNumber != null)
            return false;
        if (acVKRSerialNumber != null ? !acVKRSerialNumber.equals(invoice.acVKRSerialNumber) : invoice.acVKRSerialNumber != null)
            return false;
        if (paragon_invoice_number != null ? !paragon_invoice_number.equals(invoice.paragon_invoice_number) : invoice.paragon_invoice_number != null)
            return false;
        return invoice_language != null ? invoice_language.equals(invoice.invoice_language) : invoice.invoice_language == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (invoice_uid != null ? invoice_uid.hashCode() : 0);
        result = 31 * result + (invoice_ref != null ? invoice_ref.hashCode() : 0);
        result = 31 * result + (partner_id != null ? partner_id.hashCode() : 0);
        result = 31 * result + (warehouse_id != null ? warehouse_id.hashCode() : 0);
        result = 31 * result + (user_id != null ? user_id.hashCode() : 0);
        result = 31 * result + (journal_id != null ? journal_id.hashCode() : 0);
        result = 31 * result + (company_unit_id != null ? company_unit_id.hashCode() : 0);
        result = 31 * result + (device_id != null ? device_id.hashCode() : 0);
        result = 31 * result + (canceled_by_invoice_id != null ? canceled_by_invoice_id.hashCode() : 0);
        result = 31 * result + (invoice_num != null ? invoice_num.hashCode() : 0);
        result = 31 * result + (paragon_invoice_number != null ? paragon_invoice_number.hashCode() : 0);
        result = 31 * result + (invoice_type != null ? invoice_type.hashCode() : 0);
        result = 31 * result + (invoice_uts != null ? invoice_uts.hashCode() : 0);
        result = 31 * result + (zki_code != null ? zki_code.hashCode() : 0);
        result = 31 * result + (jir_code != null ? jir_code.hashCode() : 0);
        result = 31 * result + (is_in_pdv ? 1 : 0);
        result = 31 * result + (is_paid ? 1 : 0);
        result = 31 * result + (is_delivered ? 1 : 0);
        result = 31 * result + (is_warehouse_updated ? 1 : 0);
        result = 31 * result + (is_canceled ? 1 : 0);
        result = 31 * result + (total_amount != null ? total_amount.hashCode() : 0);
        result = 31 * result + (total_amount_fee != null ? total_amount_fee.hashCode() : 0);
        result = 31 * result + (total_tax != null ? total_tax.hashCode() : 0);
        result = 31 * result + (total_amount_with_tax != null ? total_amount_with_tax.hashCode() : 0);
        result = 31 * result + (paid_amount != null ? paid_amount.hashCode() : 0);
        result = 31 * result + (note != null ? note.hashCode() : 0);
        result = 31 * result + (delivery_uts != null ? delivery_uts.hashCode() : 0);
        result = 31 * result + (payment_uts != null ? payment_uts.hashCode() : 0);
        result = 31 * result + (order_number != null ? order_number.hashCode() : 0);
        result = 31 * result + (discount_factor != null ? discount_factor.hashCode() : 0);
        result = 31 * result + (acKey != null ? acKey.hashCode() : 0);
        result = 31 * result + (anDocTypeId != null ? anDocTypeId.hashCode() : 0);
        result = 31 * result + (acDept != null ? acDept.hashCode() : 0);
        result = 31 * result + (anCurrencyId != null ? anCurrencyId.hashCode() : 0);
        result = 31 * result + (anFxRate != null ? anFxRate.hashCode() : 0);
        result = 31 * result + (is_printed ? 1 : 0);
        result = 31 * result + (adVKRInvoiceDate != null ? adVKRInvoiceDate.hashCode() : 0);
        result = 31 * result + (acVKRInvoiceNumber != null ? acVKRInvoiceNumber.hashCode() : 0);
        result = 31 * result + (acVKRSetNumber != null ? acVKRSetNumber.hashCode() : 0);
        result = 31 * result + (acVKRSerialNumber != null ? acVKRSerialNumber.hashCode() : 0);
        result = 31 * result + (invoice_language != null ? invoice_language.hashCode() : 0);
        return result;
    }
}
