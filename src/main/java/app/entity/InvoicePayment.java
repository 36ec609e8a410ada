/*
 * Maps one payment row of the tRA_MoveCash table, keyed by invoice_payment_type_id, to a Java
 * object and back. Data comes in through loadFromCursor or loadFromBundle, which wrap the source
 * in a ParamContainer and run readFields. It goes out through writeTo or toJson, which run
 * writeFields with the same column names, so those two methods must stay in step. save fills
 * ContentValues with putToValues and stores them with saveRow, and findByInvoice lists the
 * payments stored for one invoice. The nested CardReceipt converts card terminal receipt data to
 * and from JSON with short keys, separately from the database row.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import eu.ralsaren.pantheonra.enums.PaymentMethod;
import app.enums.PaymentTerminal;
import app.money.Money;
import app.terminal.EntryMode;
import app.terminal.ResponseCode;
import app.util.ParamContainer;
import error.AppException;

public class InvoicePayment extends Entity {
    
    /**
     * Id of the owning invoice; findByInvoice filters on the matching invoice_id column.
     */
    public Long invoiceId;
    public Money amount;
    /**
     * Stored as return_amount next to amount; both are read with getDecimal and both take part in
     * equals and hashCode.
     */
    public Money returnAmount;
    
    public Long paymentTypeId;
    public String paymentTypeName;
    /**
     * Kept in the invoice_payment_type_uts column, which both readFields and writeFields use for
     * it.
     */
    public Date paymentDate;
    public String paymentNumber;
    
    public InvoicePayment() {
    }
    
    /**
     * The numeric id is appended to the SQL text instead of being passed as a selection argument,
     * which is why the argument array is null; for id 42 the query ends with "invoice_id = 42".
     */
    public static ArrayList<InvoicePayment> findByInvoice(long invoiceId) {
        String invoiceIdStr = String.valueOf(invoiceId);
        return queryList(SET_CASH, PKEY_CASH, InvoicePayment.class
            , "SELECT * FROM " + SET_CASH + " WHERE invoice_id = " + invoiceIdStr
            , null 
        );
    }

    @Override
    public String toString() {
        // A payment without entityId gives "null".
        return String.valueOf(entityId);
    }

    /**
     * Copies every data field but not entityId, so the copy has no row key of its own; the Money
     * and Date objects are shared with the source, not cloned.
     */
    public InvoicePayment(InvoicePayment src) {
        this.invoiceId = src.invoiceId;
        this.paymentTypeId = src.paymentTypeId;
        this.paymentTypeName = src.paymentTypeName;
        this.paymentDate = src.paymentDate;
        this.paymentNumber = src.paymentNumber;
        this.amount = src.amount;
        this.returnAmount = src.returnAmount;
    }

    /**
     * Key column used when writing the id, by saveRow and deleteRow, and as the key passed to
     * queryList.
     */
    public static final String PKEY_CASH = "invoice_payment_type_id";
    public static final String SET_CASH = "tRA_MoveCash";
    
    /**
     * Each field goes under its column name, and the id is added only when saveId is true;
     * saveFlags is not read here. Returns the same container so toJson can take its JSON at once.
     */
    private ParamContainer writeFields(ParamContainer ps, boolean saveId, boolean saveFlags) throws JSONException {
        if (saveId) {
            ps.putValue(PKEY_CASH, entityId);
        }
        
        ps.putValue("invoice_id", invoiceId);
        
        ps.putValue("payment_type_id", paymentTypeId);
        ps.putValue("payment_type_name", paymentTypeName);
        ps.putValue("invoice_payment_type_uts", paymentDate);
        ps.putValue("payment_number", paymentNumber);
        
        ps.putValue("amount", amount);
        ps.putValue("return_amount", returnAmount);
        return ps;
    }
    
    /**
     * Reads the fields back under the same column names that writeFields uses, passing each
     * field's current value as the first argument of its getter; the id is read only when readId
     * is true.
     */
    private void readFields(ParamContainer ps, boolean readId, boolean readFlags) throws AppException {
        if (readId) {
            entityId = ps.getLong(entityId, PKEY_CASH, false);
        }

        invoiceId = ps.getLong(invoiceId, "invoice_id", false);
        
        paymentTypeId = ps.getLong(paymentTypeId, "payment_type_id", false);
        paymentTypeName = ps.getString(paymentTypeName, "payment_type_name", 
                true);
        
        paymentDate = ps.getDate(paymentDate, "invoice_payment_type_uts", true);
        paymentNumber = ps.getString(paymentNumber, "payment_number", true);

        amount = ps.getDecimal(amount, "amount", true);
        returnAmount = ps.getDecimal(returnAmount, "return_amount", 
                true);
    }

    /**
     * Looks the payment type up by paymentTypeId on every call and returns its paymentMethod;
     * nothing is cached between calls.
     */
    public PaymentMethod getPaymentType() {
        PaymentType pt = PaymentType.findById(paymentTypeId);
        return pt.paymentMethod;
    }

    /**
     * Passes true for saveFlags whatever the caller gives; a JSONException is logged, and fields
     * written before it stay in the container.
     */
    @Override
    protected void writeTo(ParamContainer ps, boolean saveId, boolean saveFlags) {
        try {
            writeFields(ps, saveId, true);
        } catch (JSONException jex) {
            Log.errorWithThrowable("Entity", jex.getMessage(), jex);
        }
    }

    /**
     * Reads every column including the id; an AppException is logged, so fields read before it
     * keep their new values and later ones keep their old ones.
     */
    @Override
    public void loadFromCursor(Cursor c) {
        ParamContainer ps = new ParamContainer(c);
        try {
            readFields(ps, true, true);
        } catch (AppException ex) {
            Log.errorWithThrowable("Entity", ex.getMessage(), ex);
        }
    }
    
    /**
     * loadId decides whether the id is taken from the bundle, so a bundle can fill a new object
     * without giving it an existing key.
     */
    @Override
    public void loadFromBundle(Bundle b, boolean loadId) {
        try {
            readFields(new ParamContainer(b), loadId, true);
        } catch (AppException ex) {
            Log.errorWithThrowable("Entity", ex.getMessage(), ex);
        }
    }

    /**
     * putToValues is called with false, and saveRow then stores the values in SET_CASH under the
     * PKEY_CASH key.
     */
    @Override
    public void save() {
        ContentValues values = new ContentValues ();
        putToValues(values, false);
        saveRow(SET_CASH, PKEY_CASH, values);
    }
    

    @Override
    public void delete() {
        deleteRow(SET_CASH, PKEY_CASH);
    }

    /**
     * Passes false for saveId, so the JSON carries only data fields and no row key; a
     * JSONException becomes an AppException with the cloud-save error string.
     */
    public JSONObject toJson() throws AppException {
        try {
            ParamContainer ps = new ParamContainer(new JSONObject());
            writeFields(ps, false, false);
            return ps.getJson();
        } catch (JSONException jex) {
            throw new AppException(R.string.error_cloud_entity_save, jex);
        }
    }

    /**
     * Requires super.equals first, then the exact class, so a subclass instance never equals an
     * InvoicePayment; the seven data fields are then compared with null counting equal only to
     * null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!super.equals(obj)) return false;
        if (InvoicePayment.class != obj.getClass()) return false;
        InvoicePayment other = (InvoicePayment) obj;
        if (amount == null) {
            if (other.amount != null) return false;
        } else if (!amount.equals(other.amount)) return false;
        if (returnAmount == null) {
            if (other.returnAmount != null) return false;
        } else if (!returnAmount.equals(other.returnAmount)) return false;
        if (invoiceId == null) {
            if (other.invoiceId != null) return false;
        } else if (!invoiceId.equals(other.invoiceId)) return false;
        if (paymentDate == null) {
            if (other.paymentDate != null) return false;
        } else if (!paymentDate.equals(other.paymentDate)) return false;
        if (paymentNumber == null) {
            if (other.paymentNumber != null) return false;
        } else if (!paymentNumber.equals(other.paymentNumber)) return false;
        if (paymentTypeId == null) {
            if (other.paymentTypeId != null) return false;
        } else if (!paymentTypeId.equals(other.paymentTypeId)) return false;
        if (paymentTypeName == null) {
            if (other.paymentTypeName != null) return false;
        } else if (!paymentTypeName.equals(other.paymentTypeName)) return false;
        return true;
    }

    /**
     * Mixes the same seven fields as equals in a multiply-by-31 chain, using 0 for a null field,
     * so objects equal under equals get equal hashes as long as the superclass pair agrees too.
     */
    @Override
    public int hashCode() {
        int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((amount == null) ? 0 : amount.hashCode());
        result = prime * result + ((returnAmount == null) ? 0 : returnAmount.hashCode());
        result = prime * result + ((invoiceId == null) ? 0 : invoiceId.hashCode());
        result = prime * result + ((paymentDate == null) ? 0 : paymentDate.hashCode());
        result = prime * result + ((paymentNumber == null) ? 0 : paymentNumber.hashCode());
        result = prime * result + ((paymentTypeId == null) ? 0 : paymentTypeId.hashCode());
        result = prime * result + ((paymentTypeName == null) ? 0 : paymentTypeName.hashCode());
        return result;
    }

    /**
     * Receipt data from a card terminal, held mostly as strings; fromJson and toJson use the same
     * short key for each field.
     */
    public static class CardReceipt {
        public PaymentTerminal cardProcessorDevice;
        public String serialNumber;
        public EntryMode cardDataSource;
        public String transactionNumber;
        public String batchNumber;
        public String cardNumber;
        public String authCode;
        /**
         * date and time are kept as the strings received; no parsing is done here.
         */
        public String date;
        public String time;
        public String terminalId;
        public String merchantId;
        public Boolean signatureLinePrint;
        public ResponseCode transactionFlag;
        public String emvData;
        
        /**
         * A field is set only when its key is present, so missing keys leave it null; the three
         * coded fields go through fromCode of their types, and getBoolean throws JSONException
         * when the value cannot be read as a boolean.
         */
        public static CardReceipt fromJson(JSONObject json) throws JSONException {
            CardReceipt cr = new CardReceipt();

            if (json.has("cardProcessorDevice")) {
                cr.cardProcessorDevice = PaymentTerminal.fromCode(
                    json.getString("cardProcessorDevice")
                );
            }

            if (json.has("sn")) {
                cr.serialNumber = json.getString("sn");
            }

            if (json.has("tn")) {
                cr.transactionNumber = json.getString("tn");
            }
            
            if (json.has("bn")) {
                cr.batchNumber = json.getString("bn");
            }
            
            if (json.has("cn")) {
                cr.cardNumber = json.getString("cn");
            }
            
            if (json.has("ac")) {
                cr.authCode = json.getString("ac");
            }
            
            if (json.has("tid")) {
                cr.terminalId = json.getString("tid");
            }
            
            if (json.has("mid")) {
                cr.merchantId = json.getString("mid");
            }
            
            if (json.has("date")) {
                cr.date = json.getString("date");
            }
            
            if (json.has("time")) {
                cr.time = json.getString("time");
            }
            
            if (json.has("emv")) {
                cr.emvData = json.getString("emv");
            }
            
            if (json.has("signatureLinePrintFlag")) {
                cr.signatureLinePrint = json.getBoolean("signatureLinePrintFlag");
            }
            
            if (json.has("cardDataSource")) {
                cr.cardDataSource = EntryMode.fromCode(
                    json.getString("cardDataSource")
                );
            }

            if (json.has("transactionFlag")) {
                cr.transactionFlag = ResponseCode.fromCode(
                    json.getString("transactionFlag")
                );
            }
            
            return cr;
        }

        /**
         * Null fields are left out instead of being written as JSON null, so fromJson leaves them
         * null when reading the result back; the three coded fields are written through getCode,
         * which fromJson reads back with fromCode.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();

            if (cardProcessorDevice != null) {
                json.put("cardProcessorDevice", cardProcessorDevice.getCode());
            }
            
            if (serialNumber != null) {
                json.put("sn", serialNumber);
            }
            
            if (transactionNumber != null) {
                json.put("tn", transactionNumber);
            }
            
            if (batchNumber != null) {
                json.put("bn", batchNumber);
            }
            
            if (cardNumber != null) {
                json.put("cn", cardNumber);
            }
            
            if (authCode != null) {
                json.put("ac", authCode);
            }
            
            if (terminalId != null) {
                json.put("tid", terminalId);
            }
            
            if (merchantId != null) {
                json.put("mid", merchantId);
            }
            
            if (date != null) {
                json.put("date", date);
            }

            if (time != null) {
                json.put("time", time);
            }
            
            if (emvData != null) {
                json.put("emv", emvData);
            }

            if (signatureLinePrint != null) {
                json.put("signatureLinePrintFlag", signatureLinePrint);
            }
            
            if (cardDataSource != null) {
                json.put("cardDataSource", cardDataSource.getCode());
            }

            if (transactionFlag != null) {
                json.put("transactionFlag", transactionFlag.getCode());
            }

            return json;
        }
    }
    
}
