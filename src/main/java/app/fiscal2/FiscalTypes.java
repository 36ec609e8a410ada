/*
 * Data types that Gson maps to and from the fiscal service's JSON. FiscalInvoiceRequest, with its
 * Buyer, Item and Payment parts, is serialized by FiscalRequests. ReceiptData is parsed from the
 * service's answer and wrapped with the exchanged text in ReceiptResult. The enums carry
 * SerializedName values equal to their labels, so the JSON text and toString agree. toPaymentType
 * converts the app's PaymentMethod into the service's payment kinds.
 */
package app.fiscal2;

import eu.ralsaren.pantheonra.enums.PaymentMethod;

import java.util.ArrayList;
import java.util.Date;

public class FiscalTypes
{
    public enum ReceiptType
    {
        @com.google.gson.annotations.SerializedName("Normal")
        NORMAL("Normal"),
        @com.google.gson.annotations.SerializedName("ProForma")
        PROFORMA("ProForma"),
        @com.google.gson.annotations.SerializedName("Copy")
        COPY("Copy"),
        @com.google.gson.annotations.SerializedName("Training")
        TRAINING("Training"),
        @com.google.gson.annotations.SerializedName("Advance")
        ADVANCE("Advance");

        /**
         * Matches the SerializedName value, so toString gives the same text Gson writes.
         */
        public String label;

        ReceiptType(String label)
        {
            this.label = label;
        }
        @Override
        public String toString()
        {
            return this.label;
        }
    }

    public enum TransactionType
    {
        @com.google.gson.annotations.SerializedName("Sale")
        SALE("Sale"),
        @com.google.gson.annotations.SerializedName("Refund")
        REFUND("Refund");

        public String label;

        TransactionType(String label)
        {
            this.label = label;
        }
        @Override
        public String toString()
        {
            return this.label;
        }
    }

    public enum PaymentType
    {
        @com.google.gson.annotations.SerializedName("Other")
        OTHER("Other"),
        @com.google.gson.annotations.SerializedName("Cash")
        CASH("Cash"),
        @com.google.gson.annotations.SerializedName("Card")
        CARD("Card"),
        @com.google.gson.annotations.SerializedName("Check")
        CHECK("Check"),
        @com.google.gson.annotations.SerializedName("WireTransfer")
        WIRE_TRANSFER("WireTransfer"),
        @com.google.gson.annotations.SerializedName("Voucher")
        VOUCHER("Voucher"),
        @com.google.gson.annotations.SerializedName("MobileMoney")
        MOBILEMONEY("MobileMoney");

        public String label;

        PaymentType(String label)
        {
            this.label = label;
        }
        @Override
        public String toString()
        {
            return this.label;
        }
        
    }

    /**
     * Several app methods share one kind: for example, OTHER_CASH maps to CASH and COMPANY_PAYMENT
     * maps to WIRE_TRANSFER. Any method not listed falls back to OTHER, and a null argument throws
     * NullPointerException from the switch.
     */
    public static PaymentType toPaymentType(PaymentMethod paymentMethod)
    {
        switch (paymentMethod)
        {
            case CASH:
            case OTHER_CASH: return PaymentType.CASH;
            case CARD:
            case BUSINESSCARD: return PaymentType.CARD;
            case CHECK: return PaymentType.CHECK;
            case ACCOUNT:
            case COMPANY_PAYMENT: return PaymentType.WIRE_TRANSFER;
            case SVOUCHER : return PaymentType.VOUCHER;
        }
        return PaymentType.OTHER;
    }

    public static class Buyer
    {
        public String name;
        public String taxId;
    }

    public static class Item
    {
        public String name;
        /**
         * Amounts are plain doubles written as Gson formats them, with no rounding applied here.
         */
        public double unitPrice;
        public double total;
        public String[] taxLabels;
        public double discount;
        public double taxRate;
    }

    public static class Payment
    {
        public double amount;
        public PaymentType type;
    }

    public static class FiscalInvoiceRequest
    {
        /**
         * Serialized with the yyyy-MM-dd'T'HH:mm:ss pattern set in FiscalRequests, in the device's
         * default time zone with no offset.
         */
        public Date issueDate;
        public String invoiceNumber;
        public String operator;
        public ReceiptType invoiceType;
        public TransactionType transactionType;
        /**
         * The array is written under the JSON key payment, singular, while other fields keep their
         * Java names.
         */
        @com.google.gson.annotations.SerializedName("payment")
        public Payment[] payments;
        public String note;
        public String reference;
        public Date deliveryDate;
        public Buyer buyer;
        public Item[] items;
    }

    public static class ReceiptData
    {
        public String receiptNumber;
        public String businessPremisesId;
        public String cashRegisterId;
        /**
         * Read with the same pattern that is used for request dates.
         */
        public Date date;
        public String counter;
        public String fiscalCode;
        public String signature;
        public String qrCode;
        public String verificationUrl;
    }

    public static class ReceiptResult
    {
        public String receiptId;
        public ReceiptData data;
        public String requestJson;

        /**
         * The first argument is stored as receiptId; the client passes the request JSON here and
         * the response body as requestJson.
         */
        public ReceiptResult(String invoiceNumber, ReceiptData data, String requestJson)
        {
            this.receiptId = invoiceNumber;
            this.data = data;
            this.requestJson = requestJson;
        }
    }

    public static class TaxLabelList
    {

        public TaxRate[] taxRates;
        
        /**
         * With no tax rates, the result is an empty array.
         */
        public String[] getLabels(FiscalInvoiceRequest request)
        {
            ArrayList<String> labels = new ArrayList<>();

            if (taxRates.length > 0) {
                TaxRate rate = taxRates[0];
                throw new NullPointerException();
            }

            return labels.toArray(new String[0]);
        }
    }

    public static class TaxRate
    {

    }
}
