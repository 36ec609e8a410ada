/*
 * Defines the integer status codes that come back with a payment result and turns each one into a
 * readable message through getName. Zero to 5 describe how a payment ended, and negative codes
 * describe device, security, request, account or data problems. The constants are grouped by
 * topic, not by value, so the numbers in a group are not contiguous (account codes run -13, -16,
 * -14, -15). Across all groups the values cover every integer from -17 to 5 exactly once.
 */
package si.tortador.pwminipos.integration;

/**
 * Payment status codes
 */
public class PWPaymentStatusCode {

    //OK
    public static final int OK = 0;

    // Payment result codes
    public static final int PAYMENT_CANCELED = 1;
    public static final int MONETA_NOT_CONFIRMED = 2;
    public static final int PAYMENT_COMPLETED = 3;
    public static final int PAYMENT_TERMINATED = 4;
    public static final int PAYMENT_FAILED = 5;

    //DEVICE OFFLINE
    public static final int DEVICE_OFFLINE = -4;
    /**
     * Grouped with DEVICE_OFFLINE by meaning, although its value -10 falls between the security
     * code -9 and the request code -11.
     */
    public static final int PRINTER_OFFLINE = -10;

    //Security codes
    public static final int NOT_ALLOWED_CREDIT_CARD = -5;
    public static final int NOT_ALLOWED_MONETA = -6;
    public static final int NOT_ALLOWED_WIWA = -9;

    //Request processing codes
    public static final int ECR_REQUEST_IN_PROGRESS = -11;
    public static final int MAINTENANCE_IN_PROGRESS = -12;
    public static final int DUPLICATE_REFERENCE_ID = -17;

    //Account codes
    public static final int ACCOUNT_SUSPENDED = -13;
    public static final int ACCOUNT_CLOSED = -16;
    public static final int DAILY_ALLOWED_AMOUNT_EXCEEDS = -14;
    public static final int MONTHLY_ALLOWED_AMOUNT_EXCEEDS = -15;

    //Data codes
    public static final int INVALID_PARAMETERS = -7;
    public static final int VOID_ERROR = -8;
    public static final int INVALID_DATA = -2;
    public static final int CREDENTIALS_MISSING = -3;
    public static final int GENERAL_ERROR = -1;

    /**
     * Payment  status Name in String format based on Status Integer Code
     *
     * @param statusCode Integer Code
     * @return Status Name, or an empty string for an unknown code
     */
    public static String getName(int statusCode) {

        // The chain tests the codes in neither value nor declaration order, and every declared
        // constant has exactly one branch. A new constant needs its own branch here as well, or
        // getName falls through to the empty string for it.
        if (statusCode == CREDENTIALS_MISSING) {
            return "Missing credentials";
        } else if (statusCode == INVALID_DATA) {
            return "Invalid data";
        } else if (statusCode == DEVICE_OFFLINE) {
            return "Device is offline";
        } else if (statusCode == NOT_ALLOWED_CREDIT_CARD) {
            return "Credit card payments not allowed";
        } else if (statusCode == NOT_ALLOWED_MONETA) {
            return "Moneta payments not allowed";
        } else if (statusCode == NOT_ALLOWED_WIWA) {
            return "wiwaPay payments not allowed";
        }


        else if (statusCode == OK) {
            return "Ok";
        } else if (statusCode == PAYMENT_CANCELED) {
            return "Payment canceled";
        } else if (statusCode == INVALID_PARAMETERS) {
            return "Invalid input parameters, check documentation";
        } else if (statusCode == MONETA_NOT_CONFIRMED) {
            return "Moneta payment not yet confirmed";
        } else if (statusCode == PAYMENT_COMPLETED) {
            return "Payment completed";
        } else if (statusCode == VOID_ERROR) {
            return "Unable to void (possibly already voided or missing)";
        } else if (statusCode == PAYMENT_TERMINATED) {
            return "Payment terminated";
        } else if (statusCode == PRINTER_OFFLINE) {
            return "PRINTER OFFLINE";
        }else if (statusCode == ECR_REQUEST_IN_PROGRESS) {
            return "ECR request in progress, please wait so that request finish before continue new request.";
        }else if (statusCode == MAINTENANCE_IN_PROGRESS) {
            return "Maintenance is in progress! We apologize for inconvenience, please try again in few minutes.";
        }else if (statusCode == ACCOUNT_SUSPENDED) {
            return "Account is suspended! Please contact support for further explanation.";
        }else if (statusCode == DAILY_ALLOWED_AMOUNT_EXCEEDS) {
            return "Daily allowed amount exceeds";
        }else if (statusCode == MONTHLY_ALLOWED_AMOUNT_EXCEEDS) {
            return "Monthly allowed amount exceeds";
        } else if (statusCode == PAYMENT_FAILED) {
            return "Payment failed";
        } else if (statusCode == ACCOUNT_CLOSED) {
            return "Account is closed!";
        } else if (statusCode == DUPLICATE_REFERENCE_ID) {
            return "Duplicate reference ID!";
        } else if (statusCode == GENERAL_ERROR) {
            return "General error";
        }
        // Reached by any int outside -17 to 5, for example 6 or -18. Callers get an empty string
        // rather than null, so a blank label means the code has no entry here.
        return "";
    }
}
