/*
 * Describes the status reply: service metadata, every tax rate group, and the current group whose
 * categories and labelled rates TaxRateUpdater stores.
 */
package eu.ralsaren.fiscalization.rs;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Status {

    /**
     * Gson reads the category name text from JSON, while toString returns the digit code; for
     * example, TaxOnTotal gives "1". TaxRateUpdater uses that code as the group reference and the
     * tax type code.
     */
    public enum CategoryType {

        @SerializedName("TaxOnNet") TAX_ON_NET("0"),
        @SerializedName("TaxOnTotal") TAX_ON_TOTAL("1"),
        @SerializedName("AmountPerQuantity") AMOUNT_PER_QUANTITY("2");

        public String code;
        CategoryType(String code) {
            this.code = code;
        }

        public String toString() {
            return code;
        }

    }

    public static class StatusResponse {
        public String taxCoreApi;
        public String[] supportedLanguages;
        public Date sdcDateTime;
        public TaxRateGroup[] allTaxRates;
        public TaxRateGroup currentTaxRates;
        public String uid;
    }

    public static class TaxRateGroup {
        public int groupId;
        public Date validFrom;
        public TaxCategory[] taxCategories;
    }

    /**
     * Non-static, so each instance needs an enclosing Status; the same holds for TaxRate below.
     */
    public class TaxCategory {
        public int orderId;
        public String name;
        public CategoryType categoryType;
        public TaxRate[] taxRates;
    }

    public class TaxRate {
        public double rate;
        public String label;
    }

}
