package si.tortador.pwminipos.integration;

/**
 * List of all supported payment types.
 * <br>List of a possible values to use as payment type. You can use below<br>
 * as a payment type parameter value.
 */
public class PWPaymentType {

    public static final int CREDIT_CARD = 1;
    public static final int MONETA = 2;
    public static final int WIWAPAY = 3;
    /**
     * 0 is also the default of an unset int field, so an unfilled payment type reads as ANY.
     */
    public static final int ANY = 0;
    public static final int ANY_RECURRING = 4;


    /**
     * Payment Type Name
     *
     * @param paytype paytype
     * @return payment name, or "Unknown" for an unknown type
     */
    public static String getName(int paytype) {
        if (paytype == CREDIT_CARD) {
            return "Credit card";
        } else if (paytype == MONETA) {
            return "Moneta";
        } else if (paytype == WIWAPAY) {
            return "wiwaPay";
        }else if (paytype == ANY) {
            return "Any";
        }else if (paytype == ANY_RECURRING) {
            return "Any recurring";
        }
        // Any value outside 0 to 4 gets "Unknown".
        return "Unknown";
    }
}
