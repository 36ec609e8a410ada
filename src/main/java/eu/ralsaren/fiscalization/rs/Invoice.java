/*
 * Defines the JSON shapes exchanged with the invoice service, along with helpers around them.
 * RequestFactory serializes InvoiceRequest, with its items, payments and options, through Gson,
 * and FiskalServiceRS fills InvoiceResult from the reply and wraps it with both raw texts. The
 * enums carry @SerializedName so Gson writes and reads their text forms, and
 * paymentMethodToPaymentType maps the app's payment methods onto PaymentType. Error turns a
 * validation reply's per-property model state into readable lines, resolving item and label
 * indexes against the request that was sent.
 */
package eu.ralsaren.fiscalization.rs;

import com.google.gson.annotations.SerializedName;

import eu.ralsaren.pantheonra.enums.PaymentMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Invoice {

    public enum ErrorCode {

        @SerializedName("0000") I0000("0000", "All OK"),
        @SerializedName("0001") I0001("0001", "Pin OK"),
        @SerializedName("0210") I0210("0210", "Internet Available"),
        @SerializedName("0211") I0211("0211", "Internet Unavailable"),
        @SerializedName("1100") W1100("1100", "Storage 90% Full"),
        @SerializedName("1300") W1300("1300", "Smart Card is not present"),
        @SerializedName("1400") W1400("1400", "Internet Connection is not available"),
        @SerializedName("1500") W1500("1500", "Pin Code Required"),
        @SerializedName("1999") W1999("1999", "Undefined Warning"),
        @SerializedName("2100") E2100("2100", "Pin Not OK"),
        @SerializedName("2110") E2110("2110", "Card Locked"),
        @SerializedName("2210") E2210("2210", "SE Locked"),
        @SerializedName("2220") E2220("2220", "SE Communication Failed"),
        @SerializedName("2230") E2230("2230", "SE Protocol Mismatch"),
        @SerializedName("2310") E2310("2310", "Invalid tax labels"),
        @SerializedName("2400") E2400("2400", "Not configured"),
        @SerializedName("2800") E2800("2800", "Field Required"),
        @SerializedName("2801") E2801("2801", "Field Value Too Long"),
        @SerializedName("2802") E2802("2802", "Field Value Too Short"),
        @SerializedName("2803") E2803("2803", "Invalid Field Length"),
        @SerializedName("2804") E2804("2804", "Field Out Of Range"),
        @SerializedName("2805") E2805("2805", "Invalid Field Value"),
        @SerializedName("2806") E2806("2806", "Invalid Data Format"),
        @SerializedName("2807") E2807("2807", "List Too Short"),
        @SerializedName("2808") E2808("2808", "List Too Long");

        public String value;
        public String code;

        ErrorCode(String value, String code) {
            this.value = value;
            this.code = code;
        }

        /**
         * getErrors relies on this through Arrays.toString, so an E2800 entry prints as [Field
         * Required].
         */
        public String toString() {
            return code;
        }
    }

    public enum TransactionType {

        @SerializedName("Sale") SALE("Sale"),
        @SerializedName("Refund") REFUND("Refund");

        public String code;
        TransactionType(String code) {
            this.code = code;
        }

        public String toString() {
            return code;
        }

    }

    public enum InvoiceType {

        @SerializedName("Normal") NORMAL("Normal"),
        @SerializedName("ProForma") PROFORMA("ProForma"),
        @SerializedName("Copy") COPY("Copy"),
        @SerializedName("Training") TRAINING("Training"),
        @SerializedName("Advance") ADVANCE("Advance");

        public String code;
        InvoiceType(String code) {
            this.code = code;
        }

        public String toString() {
            return code;
        }

    }

    public enum PaymentType {
        @SerializedName("Other") OTHER("Other"),
        @SerializedName("Cash") CASH("Cash"),
        @SerializedName("Card") CARD("Card"),
        @SerializedName("Check") CHECK("Check"),
        @SerializedName("WireTransfer") WIRE_TRANSFER("WireTransfer"),
        @SerializedName("Voucher") VOUCHER("Voucher"),
        @SerializedName("MobileMoney") MOBILEMONEY("MobileMoney");

        public String code;
        PaymentType(String code) {
            this.code = code;
        }

        public String toString() {
            return code;
        }

    }

    /**
     * Several methods share one type; for example, OTHER_CASH becomes CASH and COMPANY_PAYMENT
     * becomes WIRE_TRANSFER. Any method not listed becomes OTHER, and a null argument makes the
     * switch throw NullPointerException.
     */
    public static PaymentType paymentMethodToPaymentType(PaymentMethod paymentMethod) {
        PaymentType result;

        switch (paymentMethod){
            case CASH:
            case OTHER_CASH:
                result = PaymentType.CASH;
                break;
            case CARD:
            case BUSINESSCARD:
                result = PaymentType.CARD;
                break;
            case CHECK:
                result = PaymentType.CHECK;
                break;
            case ACCOUNT:
            case COMPANY_PAYMENT:
                result = PaymentType.WIRE_TRANSFER;
                break;
            case SVOUCHER:
                result = PaymentType.VOUCHER;
                break;
            default:
                result = PaymentType.OTHER;
                break;
        }

        return result;
    }

    /**
     * One invoice line. Its labels are the tax labels that model-state paths such as
     * items[0].labels[1] point into.
     */
    public static class Item {
        public String gtin;
        public String name;
        public double quantity;
        public double unitPrice;
        public double discount;
        public double totalAmount;
        /**
         * The explicit name equals the field name, so the JSON key stays labels even if the field
         * is renamed.
         */
        @SerializedName("labels")
        public String[] labels;

    }

    /**
     * Declared non-static, unlike the neighbouring classes, so every instance needs an enclosing
     * Invoice.
     */
    public class TaxItem {
        public String label;
        public double rate;
        public double amount;
        public int categoryType;
        public String categoryName;
    }

    public static class Payment {
        public double amount;
        public PaymentType paymentType;
    }

    /**
     * Both options are sent as strings, not booleans.
     */
    public static class Options {
        public String omitQRCodeGen;
        public String omitTextualRepresentation;
    }

    /**
     * Fields serialize under their own names except payments, which is sent as payment. The two
     * Date fields use the yyyy-MM-dd'T'HH:mm:ss format set in RequestFactory.
     */
    public static class InvoiceRequest {
        public TransactionType transactionType;
        public InvoiceType invoiceType;
        public String invoiceNumber;
        public String referentDocumentNumber;
        public String cashier;
        public Date referentDocumentDT;
        public String buyerId;
        public String buyerCostCenterId;
        public Date dateAndTimeOfIssue;
        public Item[] items;
        public Options options;
        @SerializedName("payment")
        public Payment[] payments;
    }

    /**
     * One model-state entry: the request property path and the codes reported against it.
     */
    public static class ModelError {
        public String property;
        public ErrorCode[] errors;
    }

    /**
     * Shape of a validation reply, with a top-level message and per-property errors.
     */
    public static class Error {
        public String message;
        public ModelError[] modelState;

        /**
         * Produces one line per model-state entry. Paths starting with items[ are resolved against
         * invoice; any other path prints as the property plus its error list, for example
         * invoiceNumber: [Field Required]. Both modelState and each entry's errors must be
         * non-null, because iterating over null throws.
         */
        public String[] getErrors(InvoiceRequest invoice){
            ArrayList<String> result = new ArrayList<>();
            for (ModelError modelError : modelState) {
                if(modelError.property.startsWith("items[")) {
                    result.add(UnfoldModelError(modelError, invoice));
                } else {
                    result.add(modelError.property + ": "
                            + Arrays.toString(modelError.errors));
                }
            }
            return result.toArray(new String[0]);
        }

        private String UnfoldModelError(ModelError error, InvoiceRequest invoice) {
            String result = "";

            // The groups give the item index and then the label index, so items[2].labels[0]
            // yields ["2", "0"]. The dots in the pattern are unescaped and match any character.
            String[] indexes =
                    MatchPattern("items\\[(\\d+)\\].labels\\[(\\d+)\\]",
                    error.property);

            if (indexes.length > 0) {
                // For item 2 named Bread whose label 0 is A, this yields "Bread tax rate: A: ".
                // The indexes must lie within invoice.items and that item's labels, or the array
                // access throws.
                result = invoice.items[Integer.parseInt(indexes[0])].name
                + " tax rate: " + invoice.items[Integer.parseInt(indexes[0])].labels[Integer.parseInt(indexes[1])]  +": ";
            } else {
                // Fallback for other item fields: items[1].quantity yields ["1", "quantity"] and
                // the prefix "<item 1 name> quantity: ". When neither pattern matches, the prefix
                // stays empty.
                indexes = MatchPattern("items\\[(\\d+)\\].(.+)", error.property);
                if (indexes.length > 0) {
                    result =  invoice.items[Integer.parseInt(indexes[0])].name
                            + " " + indexes[1] + ": ";
                }
            }

            // Each code adds its digits, its text and a trailing comma and space, so E2800 adds
            // "2800 Field Required, " and a non-empty list always ends with ", ".
            for (ErrorCode errorCode : error.errors) {
                result += errorCode.value + " " +
                        errorCode.toString() + ", ";
            }
            return result;
        }

        /**
         * Collects every capture group of every match, in order, so two matches of a two-group
         * pattern return four strings and no match returns an empty array. The pattern is compiled
         * again on each call.
         */
        private String[] MatchPattern(String pattern, String source){
            ArrayList<String> allMatches = new ArrayList<>();
            Pattern patternObject = Pattern.compile(pattern, Pattern.MULTILINE);
            Matcher matcherObject  = patternObject.matcher(source);
            while (matcherObject.find()) {
                for (int j = 1; j <= matcherObject.groupCount(); j++) {
                    allMatches.add(matcherObject.group(j));
                }
            }
            return allMatches.toArray(new String[allMatches.size()]);
        }


    }

    /**
     * Gson fills only the keys present in the reply, so missing numbers stay 0 and missing objects
     * stay null. sdcDateTime is read with the yyyy-MM-dd'T'HH:mm:ss format set in FiskalServiceRS.
     */
    public static class InvoiceResult {
        public int taxGroupRevision;
        public String businessName;
        public String tin;
        public String locationName;
        public String address;
        public String district;

        public String signature;
        public String encryptedInternalData;
        public String mrc;
        public Date sdcDateTime;
        public String invoiceNumber;
        public int totalCounter;
        public int transactionTypeCounter;
        public String invoiceCounter;
        public String invoiceCounterExtension;
        public String journal;
        public String verificationUrl;
        public String verificationQRCode;

        public TaxItem[] taxItems;
        public double totalAmount;

        public String signedBy;
        public String requestedBy;

        public String messages;
    }

    /**
     * Keeps the exact request and response texts next to the parsed result; rawRequest is the
     * payload built by RequestFactory.
     */
    public static class InvoiceResultWrapper {
        public String rawRequest;
        public InvoiceResult result;
        public String rawResponse;

        public InvoiceResultWrapper(String request, InvoiceResult result, String response) {
            this.rawRequest = request;
            this.result = result;
            this.rawResponse = response;
        }
    }

}
