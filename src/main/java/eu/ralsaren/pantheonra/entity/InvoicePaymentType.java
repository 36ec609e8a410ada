/*
 * Stores one payment line of an invoice as a row in tRA_MoveCash and moves its fields between that
 * table, Android Bundles and JSON. Every conversion goes through a ContainerUtil wrapper: loadData
 * reads fields from a cursor or bundle wrapper and saveData writes them into a container, so
 * loading and saving use the same column keys. Static helpers read rows back through the inherited
 * _get and _queryAll. The nested TransactionData holds card transaction fields and converts them
 * to and from a compact JSON object with short keys.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import eu.ralsaren.assecopos.enums.CardDataSource;
import eu.ralsaren.assecopos.enums.TransactionFlag;
import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.enums.CardProcessorDevice;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This entity represents a specific payment type that was used while completing an
 * {@link Invoice}.
 */
public class InvoicePaymentType extends Entity {

    /**
     * Table this entity maps to; ID names its primary key column and is used both as a
     * ContainerUtil key and as the key column for _get, _save and _delete.
     */
    public static final String TABLE = "tRA_MoveCash";
    public static final String ID = "invoice_payment_type_id";
    
    /**
     * Invoice ID.
     */
    public Long invoice_id;
    /**
     * Payment type ID.
     */
    public Long payment_type_id;
    /**
     * Payment type name.
     */
    public String payment_type_name;
    /**
     * Date value read and written under the key invoice_payment_type_uts.
     */
    public Date invoice_payment_type_uts;
    public String payment_number;
    /**
     * Amount of this payment.
     */
    public BDecimal amount;
    /**
     * Amount of return on this payment.
     */
    public BDecimal return_amount;

    /** Creates an empty InvoicePaymentType. */
    public InvoicePaymentType() {
    	// no-op
    }

    /** Copy constructor. */
    public InvoicePaymentType(InvoicePaymentType o) {
        // The id is not copied. BDecimal and Date references are shared with the source rather
        // than cloned, so changing the source's Date object also changes the copy's.
        invoice_id = o.invoice_id;
        payment_type_id = o.payment_type_id;
        payment_type_name = o.payment_type_name;
        invoice_payment_type_uts = o.invoice_payment_type_uts;
        payment_number = o.payment_number;
        amount = o.amount;
        return_amount = o.return_amount;
    }

    /**
     * Loads one row by primary key through the inherited _get.
     */
    public static InvoicePaymentType get(long id) {
    	return _get(TABLE, ID, InvoicePaymentType.class, id);
    }
    
    /**
     * Shared reader for cursor and bundle loads. Each getter receives the current field value
     * along with the column key. withId decides whether the primary key is read too, so a bundle
     * load without the id keeps the id already set.
     */
    private void loadData(ContainerUtil cu, boolean withId, boolean isEntity) throws PantheonError {
    	if (withId) id = cu.getLong(id, ID, false);
    	invoice_id               = cu.getLong   (invoice_id,              "invoice_id",               false);
    	payment_type_id          = cu.getLong   (payment_type_id,         "payment_type_id",          false);
    	payment_type_name        = cu.getString (payment_type_name,       "payment_type_name",        true);
    	invoice_payment_type_uts = cu.getDate   (invoice_payment_type_uts,"invoice_payment_type_uts", true);
    	payment_number           = cu.getString (payment_number,          "payment_number",           true);
    	amount                   = cu.getBDecimal(amount,                 "amount",                   true);
    	return_amount            = cu.getBDecimal(return_amount,          "return_amount",            true);
    }

    /**
     * Writes every field under the same keys that loadData reads, so a container filled here can
     * be loaded back. withId puts the primary key first. The same container is returned for
     * chaining, as putToJson relies on.
     */
    private ContainerUtil saveData(ContainerUtil cu, boolean withId, boolean isEntity) throws JSONException {
    	if (withId) cu.put(ID, id);
    	cu.put("invoice_id",               invoice_id);
    	cu.put("payment_type_id",          payment_type_id);
    	cu.put("payment_type_name",        payment_type_name);
    	cu.put("invoice_payment_type_uts", invoice_payment_type_uts);
    	cu.put("payment_number",           payment_number);
    	cu.put("amount",                   amount);
    	cu.put("return_amount",            return_amount);
    	return cu;
    }

    @Override
	public void loadFromCursor(Cursor cr) {
    	// Cursor loads always include the primary key. A PantheonError is logged and not rethrown,
    	// so fields read before the failing column keep their new values and the rest keep their
    	// previous ones.
    	ContainerUtil cu = new ContainerUtil(cr);
    	try {
        	loadData(cu, true, true);
		} catch (PantheonError e) {
			Log.errorWithThrowable("Entity", e.getMessage(), e);
		}
	}

    @Override
    protected void putToContainer(ContainerUtil cu, boolean withId, boolean all) {
    	try {
    		// A JSONException is logged rather than propagated, which leaves in the container only
    		// the entries put before the failure.
    		saveData(cu, withId, true);
    	} catch (JSONException e) {
    		Log.errorWithThrowable("Entity", e.getMessage(), e);
    	}
    }

    @Override
    public void loadFromBundle(Bundle b, boolean withId) {
    	try {
        	loadData(new ContainerUtil(b), withId, true);
		} catch (PantheonError e) {
			Log.errorWithThrowable("Entity", e.getMessage(), e);
		}
    	
    }

    public JSONObject putToJson() throws PantheonError {
    	try {
        	// JSON output never carries the primary key, because withId is false. A JSONException
        	// is rethrown as a PantheonError with the cloud save message.
        	return saveData(new ContainerUtil(new JSONObject()), false, false).getJsonObject();
		} catch (JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_save, e);
		}
    }

    @Override
    public void save() {
    	// Builds the column values through the inherited putContentValues and writes them to TABLE
    	// under ID via _save.
    	ContentValues cv = new ContentValues();
    	putContentValues(cv, false);
    	_save(TABLE, ID, cv);
	}

    @Override
    public void delete() {
    	_delete(TABLE, ID);
	}
    
    public static ArrayList<InvoicePaymentType> query(SQLiteDatabase db) {
        return _queryAll(TABLE, ID, InvoicePaymentType.class, "SELECT * FROM " + TABLE, null);
    }

    public static ArrayList<InvoicePaymentType> queryInvoicePaymentTypesForInvoice(long invoiceId) {
        // invoiceId is appended as a decimal literal, so no selection arguments are passed. For
        // example, 42 gives "SELECT * FROM tRA_MoveCash WHERE invoice_id = 42".
        return _queryAll(TABLE, ID, InvoicePaymentType.class, "SELECT * FROM " + TABLE + " WHERE " + "invoice_id" + " = " + String.valueOf(invoiceId), null);
    }

    /**
     * Returns the payment method of this payment type.
     */
    public PaymentMethod getPaymentMethod() {
        // Looks up the PaymentType row by payment_type_id on every call; nothing is cached here.
        return PaymentType.get(payment_type_id).payment_method;
    }

    @Override
    public String toString() {
        // Prints only the id value, with none of the payment fields.
        return String.valueOf(id);
    }

    @Override
    public int hashCode() {
        final int PRIME = 31;
        // Starts from the base entity hash and folds in each field with multiplier 31, each null
        // adding 0. If every field is null, the result is the base hash times 31^7, wrapping on
        // int overflow.
        int result = super.hashCode();
        result = PRIME * result + ((amount == null) ? 0 : amount.hashCode());
        result = PRIME * result + ((return_amount == null) ? 0 : return_amount.hashCode());
        result = PRIME * result + ((invoice_id == null) ? 0 : invoice_id.hashCode());
        result = PRIME * result + ((invoice_payment_type_uts == null) ? 0 : invoice_payment_type_uts.hashCode());
        result = PRIME * result + ((payment_number == null) ? 0 : payment_number.hashCode());
        result = PRIME * result + ((payment_type_id == null) ? 0 : payment_type_id.hashCode());
        result = PRIME * result + ((payment_type_name == null) ? 0 : payment_type_name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // super.equals must agree first. Then the runtime classes must match exactly, so an
        // instance of a subclass never equals a plain InvoicePaymentType.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        InvoicePaymentType other = (InvoicePaymentType) obj;
        // Each field is compared null-safely: two nulls match, but a null against a value does
        // not.
        if (amount == null) {
            if (other.amount != null)
                return false;
        } else if (!amount.equals(other.amount))
            return false;
        if (return_amount == null) {
            if (other.return_amount != null)
                return false;
        } else if (!return_amount.equals(other.return_amount))
            return false;
        if (invoice_id == null) {
            if (other.invoice_id != null)
                return false;
        } else if (!invoice_id.equals(other.invoice_id))
            return false;
        if (invoice_payment_type_uts == null) {
            if (other.invoice_payment_type_uts != null)
                return false;
        } else if (!invoice_payment_type_uts.equals(other.invoice_payment_type_uts))
            return false;
        if (payment_number == null) {
            if (other.payment_number != null)
                return false;
        } else if (!payment_number.equals(other.payment_number))
            return false;
        if (payment_type_id == null) {
            if (other.payment_type_id != null)
                return false;
        } else if (!payment_type_id.equals(other.payment_type_id))
            return false;
        if (payment_type_name == null) {
            if (other.payment_type_name != null)
                return false;
        } else if (!payment_type_name.equals(other.payment_type_name))
            return false;
        return true;
    }

    /**
     * Card transaction details exchanged as JSON. None of these fields are among the columns that
     * the outer class reads or writes.
     */
    public static class TransactionData {
    	public CardProcessorDevice cardProcessorDevice;
        public String sequentialNumber;
        public String transactionNumber;
        public String batchNumber;
        public String cardNumber;
        public String authorizationCode;
        public String tid;
        public String mid;
        public String date;
        public String time;
        public String emv;
        public Boolean signatureLinePrintFlag;
        public CardDataSource cardDataSource;
        public TransactionFlag transactionFlag;
        
        public JSONObject toJson() throws JSONException {
            JSONObject jo = new JSONObject();
            // Null fields are left out rather than written as JSON null, so the object holds only
            // the values that are set. Enums are written as their getCode() strings.
            if (cardProcessorDevice != null) jo.put("cardProcessorDevice", cardProcessorDevice.getCode());
            if (sequentialNumber    != null) jo.put("sn", sequentialNumber);
            if (transactionNumber   != null) jo.put("tn", transactionNumber);
            if (batchNumber         != null) jo.put("bn", batchNumber);
            if (cardNumber          != null) jo.put("cn", cardNumber);
            if (authorizationCode   != null) jo.put("ac", authorizationCode);
            if (tid                 != null) jo.put("tid", tid);
            if (mid                 != null) jo.put("mid", mid);
            if (date                != null) jo.put("date", date);
            if (time                != null) jo.put("time", time);
            if (emv                 != null) jo.put("emv", emv);
            if (signatureLinePrintFlag != null) jo.put("signatureLinePrintFlag", signatureLinePrintFlag);
            if (cardDataSource      != null) jo.put("cardDataSource", cardDataSource.getCode());
            if (transactionFlag     != null) jo.put("transactionFlag", transactionFlag.getCode());

            return jo;
        }

        /**
         * Reverses toJson. An absent key leaves its field null, and enum codes are mapped back
         * with fromCode. getBoolean throws a JSONException when the flag cannot be read as a
         * boolean.
         */
        public static TransactionData fromJson(JSONObject jo) throws JSONException {
        	
            TransactionData td = new TransactionData();
            
            if (jo.has("cardProcessorDevice")) td.cardProcessorDevice = CardProcessorDevice.fromCode(jo.getString("cardProcessorDevice"));
            if (jo.has("sn")                 ) td.sequentialNumber    = jo.getString("sn");
            if (jo.has("tn")                 ) td.transactionNumber   = jo.getString("tn");
            if (jo.has("bn")                 ) td.batchNumber         = jo.getString("bn");
            if (jo.has("cn")                 ) td.cardNumber          = jo.getString("cn");
            if (jo.has("ac")                 ) td.authorizationCode   = jo.getString("ac");
            if (jo.has("tid")                ) td.tid                 = jo.getString("tid");
            if (jo.has("mid")                ) td.mid                 = jo.getString("mid");
            if (jo.has("date")               ) td.date                = jo.getString("date");
            if (jo.has("time")               ) td.time                = jo.getString("time");
            if (jo.has("emv")                ) td.emv                 = jo.getString("emv");
            if (jo.has("signatureLinePrintFlag")) td.signatureLinePrintFlag = jo.getBoolean("signatureLinePrintFlag");
            if (jo.has("cardDataSource")     ) td.cardDataSource = CardDataSource.fromCode(jo.getString("cardDataSource"));
            if (jo.has("transactionFlag")    ) td.transactionFlag = TransactionFlag.fromCode(jo.getString("transactionFlag"));

            return td;
        }
	}
}
