/*
 * Represents one payment recorded against an invoice in the tRA_MoveCash table, read from cursors
 * and bundles and written to JSON and database values. readFields and writeFields hold the mapping
 * between fields and column keys, and neither of them reads or writes a sync status. save builds
 * the values through toContainer and upserts them by invoice_payment_type_id. The nested
 * CardPaymentInfo holds card terminal data as a separate JSON object with short keys, writing only
 * fields that are set and reading only keys that are present.
 */
package app.model;

import eu.ralsaren.pantheonra.R;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.enums.CardProcessorDevice;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import error.AppException;
import eu.ralsaren.assecopos.enums.CardDataSource;
import eu.ralsaren.assecopos.enums.TransactionFlag;
import app.money.Money;
import eu.ralsaren.pantheonra.util.ContainerUtil;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoicePayment extends Entity {
    /**
     * Key into PaymentType, resolved by getPaymentType.
     */
    public Long paymentTypeId;
    public String paymentNumber;
    public String paymentTypeName;
    public Long invoiceId;

    /**
     * amount and returnAmount are read as optional values, so either may be null after loading.
     */
    public Money amount;
    public Money returnAmount;

    /**
     * Stored under the column invoice_payment_type_uts.
     */
    public Date paymentUts;

    public InvoicePayment() {

    }

    /**
     * rowId is read only when readRowId is set, which loadFromCursor always does and
     * loadFromBundle leaves to its caller. As with the item reader, a failure leaves the earlier
     * fields updated.
     */
    private void readFields(ContainerUtil accessor, boolean readRowId, boolean readSyncStatus) throws AppException {
        if (readRowId) {
            rowId = accessor.getLong(rowId, "invoice_payment_type_id", false);
        }
        invoiceId = accessor.getLong(invoiceId, "invoice_id", false);
        paymentTypeId = accessor.getLong(paymentTypeId, "payment_type_id", false);
        paymentTypeName = accessor.getString(paymentTypeName, "payment_type_name", true);
        paymentUts = accessor.getDate(paymentUts, "invoice_payment_type_uts", true);
        paymentNumber = accessor.getString(paymentNumber, "payment_number", true);

        amount = accessor.getBDecimal(amount, "amount", true);
        returnAmount = accessor.getBDecimal(returnAmount, "return_amount", true);

    }

    /**
     * The id is a long, so only digits are added to the SQL. Every payment row of the invoice is
     * returned.
     */
    public static ArrayList<InvoicePayment> findAllByInvoiceId(long invoiceId) {
        String invoiceIdStr = String.valueOf(invoiceId);
        return queryList(
                "tRA_MoveCash", "invoice_payment_type_id",
                InvoicePayment.class, "SELECT * FROM tRA_MoveCash WHERE invoice_id = " + invoiceIdStr,
                null
        );
    }

    /**
     * Uses the same keys readFields reads, with rowId only when withRowId is set.
     */
    private ContainerUtil writeFields(ContainerUtil accessor, boolean withRowId, boolean saveSyncStatus) throws JSONException {
        if (withRowId) {
            accessor.put("invoice_payment_type_id", rowId);
        }
        accessor.put("invoice_id", invoiceId);
        accessor.put("payment_type_id", paymentTypeId);
        accessor.put("payment_type_name", paymentTypeName);
        accessor.put("invoice_payment_type_uts", paymentUts);

        accessor.put("payment_number", paymentNumber);
        accessor.put("amount", amount);
        accessor.put("return_amount", returnAmount);

        return accessor;
    }

    /**
     * Loads the PaymentType on every call. paymentTypeId must point to an existing row, or
     * dereferencing the result fails.
     */
    public PaymentMethod getPaymentType() {
        PaymentType paymentType = PaymentType.findById(paymentTypeId);
        return paymentType.paymentMethod;
    }

    /**
     * The JSON output has no rowId. A JSONException is wrapped in an AppException.
     */
    public JSONObject toJson() throws AppException {
        try {
            return writeFields(new ContainerUtil(new JSONObject()), false, false)
                    .getJsonObject();
        } catch (JSONException e) {
            throw new AppException(R.string.error_jsonexception, e);
        }
    }

    /**
     * Two payments are equal when the superclass agrees and all seven persisted fields match, with
     * null equal only to null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!super.equals(o)) return false;
        if (getClass() != o.getClass()) return false;

        InvoicePayment that = (InvoicePayment) o;

        if (this.amount == null) {
            if (that.amount != null)
                return false;
        } else if (!this.amount.equals(that.amount))
            return false;
        if (this.returnAmount == null) {
            if (that.returnAmount != null)
                return false;
        } else if (!this.returnAmount.equals(that.returnAmount))
            return false;

        if (this.invoiceId == null) {
            if (that.invoiceId != null)
                return false;
        } else if (!this.invoiceId.equals(that.invoiceId))
            return false;

        if (this.paymentUts == null) {
            if (that.paymentUts != null)
                return false;
        } else if (!this.paymentUts.equals(that.paymentUts))
            return false;

        if (this.paymentNumber == null) {
            if (that.paymentNumber != null)
                return false;
        } else if (!this.paymentNumber.equals(that.paymentNumber))
            return false;

        if (this.paymentTypeId == null) {
            if (that.paymentTypeId != null)
                return false;
        } else if (!this.paymentTypeId.equals(that.paymentTypeId))
            return false;

        if (this.paymentTypeName == null) {
            if (that.paymentTypeName != null)
                return false;
        } else if (!this.paymentTypeName.equals(that.paymentTypeName))
            return false;



        return true;
    }

    @Override
    public int hashCode() {
        // Folds in the same seven fields as equals, in the same order.
        int result = super.hashCode();
        result = 31 * result + (amount == null ? 0 : amount.hashCode());
        result = 31 * result + (returnAmount == null ? 0 : returnAmount.hashCode());
        result = 31 * result + (invoiceId == null ? 0 : invoiceId.hashCode());
        result = 31 * result + (paymentUts == null ? 0 : paymentUts.hashCode());
        result = 31 * result + (paymentNumber == null ? 0 : paymentNumber.hashCode());
        result = 31 * result + (paymentTypeId == null ? 0 : paymentTypeId.hashCode());
        result = 31 * result + (paymentTypeName == null ? 0 : paymentTypeName.hashCode());


        return result;
    }

    @Override
    public void delete() {
        // Deletes by invoice_payment_type_id from tRA_MoveCash.
        deleteRow("tRA_MoveCash", "invoice_payment_type_id");
    }

    @Override
    public String toString() {
        return String.valueOf(rowId);
    }

    /**
     * A reading error is logged, not thrown, so the payment may be left partly filled.
     */
    @Override
    public void loadFromBundle(Bundle bundle, boolean withRowId) {
        ContainerUtil dataAccessor = new ContainerUtil(bundle);
        try {
            readFields(dataAccessor, withRowId, true);
        } catch (AppException e) {
            Log.debugWithThrowable("Entity", e.getMessage(), e);
        }
    }

    /**
     * Cursor rows always carry the row id, so it is read here.
     */
    @Override
    public void loadFromCursor(Cursor cursor) {
        ContainerUtil accessor = new ContainerUtil(cursor);
        try {
            readFields(accessor, true, true);
        } catch (AppException ex) {
            Log.debugWithThrowable("Entity", ex.getMessage(), ex);
        }

    }

    @Override
    protected void putToContainer(ContainerUtil accessor, boolean withRowId, boolean saveSyncStatus) {
        try {
            writeFields(accessor, withRowId, true);
        } catch (JSONException e) {
            Log.debugWithThrowable("Entity", e.getMessage(), e);
        }
    }

    @Override
    public void save() {
        // toContainer is asked for no row id, and upsertRow then decides insert or update by
        // invoice_payment_type_id.
        ContentValues values = new ContentValues();
        toContainer(values, false);
        upsertRow("tRA_MoveCash", "invoice_payment_type_id", values);
    }

    /**
     * Copies field references but not rowId, so the copy holds the same data without the source's
     * row id.
     */
    public InvoicePayment(InvoicePayment src) {
        invoiceId = src.invoiceId;
        paymentTypeId = src.paymentTypeId;
        paymentTypeName = src.paymentTypeName;
        paymentUts = src.paymentUts;

        paymentNumber = src.paymentNumber;
        amount = src.amount;
        returnAmount = src.returnAmount;

    }


    /**
     * Card terminal result kept apart from the payment row. Its fields map to short JSON keys, for
     * example serialNumber to "sn" and authCode to "ac".
     */
    public static class CardPaymentInfo {
        public CardProcessorDevice cardProcessorDevice;

        public String serialNumber;

        public String terminalNumber;

        public String batchNumber;

        public String cardNumber;

        public String authCode;

        public String terminalId;

        public String merchantId;

        public String date;

        public String time;

        public String emvData;

        public Boolean signaturePrint;

        public CardDataSource cardDataSource;

        public TransactionFlag transactionFlag;

        /**
         * A missing key leaves its field null. Enum fields are decoded through each enum's
         * fromCode, and signaturePrint is read with getBoolean. A key that is present but cannot
         * be converted throws a JSONException.
         */
        public static CardPaymentInfo fromJson(JSONObject jsonObject) throws JSONException {
            CardPaymentInfo cardinfo = new CardPaymentInfo();
            if (jsonObject.has("cardProcessorDevice")) {
                cardinfo.cardProcessorDevice = CardProcessorDevice.fromCode(jsonObject.getString("cardProcessorDevice"));
            }
            if (jsonObject.has("sn")) {
                cardinfo.serialNumber = jsonObject.getString("sn");
            }
            if (jsonObject.has("tn")) {
                cardinfo.terminalNumber = jsonObject.getString("tn");
            }
            if (jsonObject.has("bn")) {
                cardinfo.batchNumber = jsonObject.getString("bn");
            }
            if (jsonObject.has("cn")) {
                cardinfo.cardNumber = jsonObject.getString("cn");
            }
            if (jsonObject.has("ac")) {
                cardinfo.authCode = jsonObject.getString("ac");
            }
            if (jsonObject.has("tid")) {
                cardinfo.terminalId = jsonObject.getString("tid");
            }
            if (jsonObject.has("mid")) {
                cardinfo.merchantId = jsonObject.getString("mid");
            }
            if (jsonObject.has("date")) {
                cardinfo.date = jsonObject.getString("date");
            }
            if (jsonObject.has("time")) {
                cardinfo.time = jsonObject.getString("time");
            }
            if (jsonObject.has("emv")) {
                cardinfo.emvData = jsonObject.getString("emv");
            }
            if (jsonObject.has("signatureLinePrintFlag")) {
                cardinfo.signaturePrint = jsonObject.getBoolean("signatureLinePrintFlag");
            }
            if (jsonObject.has("cardDataSource")) {
                cardinfo.cardDataSource = CardDataSource.fromCode(jsonObject.getString("cardDataSource"));
            }
            if (jsonObject.has("transactionFlag")) {
                cardinfo.transactionFlag = TransactionFlag.fromCode(jsonObject.getString("transactionFlag"));
            }
            return cardinfo;
        }

        /**
         * Null fields are left out, and enums are written with getCode, the same code fromJson
         * passes to fromCode, so an object written here reads back with the same fields set.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject cardinfo = new JSONObject();
            if (cardProcessorDevice != null) {
                cardinfo.put("cardProcessorDevice", cardProcessorDevice.getCode());
            }
            if (serialNumber != null) {
                cardinfo.put("sn", serialNumber);
            }
            if (terminalNumber != null) {
                cardinfo.put("tn", terminalNumber);
            }
            if (batchNumber != null) {
                cardinfo.put("bn", batchNumber);
            }
            if (cardNumber != null) {
                cardinfo.put("cn", cardNumber);
            }
            if (authCode != null) {
                cardinfo.put("ac", authCode);
            }
            if (terminalId != null) {
                cardinfo.put("tid", terminalId);
            }
            if (merchantId != null) {
                cardinfo.put("mid", merchantId);
            }
            if (date != null) {
                cardinfo.put("date", date);
            }
            if (time != null) {
                cardinfo.put("time", time);
            }
            if (emvData != null) {
                cardinfo.put("emv", emvData);
            }
            if (signaturePrint != null) {
                cardinfo.put("signatureLinePrintFlag", signaturePrint);
            }
            if (cardDataSource != null) {
                cardinfo.put("cardDataSource", cardDataSource.getCode());
            }
            if (transactionFlag != null) {
                cardinfo.put("transactionFlag", transactionFlag.getCode());
            }
            return cardinfo;
        }
    }
}
