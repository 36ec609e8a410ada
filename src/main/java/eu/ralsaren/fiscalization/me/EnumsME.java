package eu.ralsaren.fiscalization.me;

import eu.ralsaren.pantheonra.enums.PaymentMethod;

/**
 * Simple types of the Montenegro EFI schema (https://efi.tax.gov.me/fs/schema) used in invoice,
 * TCR and cash deposit requests. The constant names are the XML values unless getXmlValue says
 * otherwise.
 */
public class EnumsME {

    /** Cash or non-cash invoice (TypeOfInv). */
    public enum InvoiceSType {
        CASH,
        NONCASH
    }

    /** Kind of invoice (InvType). */
    public enum InvSType {
        INVOICE,
        CORRECTIVE,
        SUMMARY,
        PERIODICAL,
        ADVANCE,
        CREDIT_NOTE
    }

    /** Reason an invoice is fiscalized after the fact (SubseqDelivType). */
    public enum SubseqDelivTypeSType {
        NOINTERNET,
        BOUNDBOOK,
        SERVICE,
        TECHNICALERROR,
        BUSINESSNEEDS
    }

    /** Kind of self-issued invoice (TypeOfSelfIss). */
    public enum SelfIssSType {
        AGREEMENT,
        DOMESTIC,
        ABROAD,
        SELF,
        BUYER,
        OTHER
    }

    /** Identification number type of seller or buyer (IDType). */
    public enum IDTypeSType {
        TIN,
        ID,
        PASS,
        VAT,
        TAX,
        SOC
    }

    /** VAT exemption article (EX / ExemptFromVAT). */
    public enum ExemptFromVATSType {
        VAT_CL17,
        VAT_CL20,
        VAT_CL26,
        VAT_CL27,
        VAT_CL28,
        VAT_CL29,
        VAT_CL30,
        VAT_CL44
    }

    /** Kind of corrective invoice (CorrectiveInv Type). */
    public enum CorrectiveInvTypeSType {
        CORRECTIVE,
        DEBIT,
        CREDIT
    }

    /** Kind of fee (Fee Type). */
    public enum FeeTypeSType {
        PACK,
        BOTTLE,
        COMMISSION,
        MDEBT
    }

    /** ISO 4217 currency of an invoice in a foreign currency (Currency Code). */
    public enum CurrencyCodeSType {
        EUR,
        USD,
        GBP,
        CHF,
        RSD,
        BAM,
        HRK,
        ALL,
        MKD,
        RUB,
        TRY,
        CNY,
        JPY,
        CAD,
        AUD,
        SEK,
        NOK,
        DKK,
        PLN,
        HUF,
        CZK
    }

    /** Payment method (PayMethod Type) and whether it makes the invoice cash or non-cash. */
    public enum PaymentMethodTypeSType {
        BANKNOTE("BANKNOTE", InvoiceSType.CASH),
        CARD("CARD", InvoiceSType.CASH),
        BUSINESSCARD("BUSINESSCARD", InvoiceSType.NONCASH),
        SVOUCHER("SVOUCHER", InvoiceSType.NONCASH),
        COMPANY("COMPANY", InvoiceSType.NONCASH),
        ORDER("ORDER", InvoiceSType.NONCASH),
        ADVANCE("ADVANCE", InvoiceSType.NONCASH),
        ACCOUNT("ACCOUNT", InvoiceSType.NONCASH),
        FACTORING("FACTORING", InvoiceSType.NONCASH),
        OTHER("OTHER", InvoiceSType.NONCASH),
        OTHER_CASH("OTHER-CASH", InvoiceSType.CASH);

        private final String xmlValue;
        private final InvoiceSType type;

        PaymentMethodTypeSType(String xmlValue, InvoiceSType type) {
            this.xmlValue = xmlValue;
            this.type = type;
        }

        public String getXmlValue() {
            return xmlValue;
        }

        public InvoiceSType getType() {
            return type;
        }

        /** The EFI payment method of a register payment method (unknown kinds become OTHER). */
        public static PaymentMethodTypeSType paymentMethodToPayMethodMeType(PaymentMethod paymentMethod) {
            if (paymentMethod == null) {
                return OTHER;
            }
            switch (paymentMethod) {
                case CASH:
                    return BANKNOTE;
                case CARD:
                    return CARD;
                case CHECK:
                case OTHER_CASH:
                    return OTHER_CASH;
                case ACCOUNT:
                    return ACCOUNT;
                case BUSINESSCARD:
                    return BUSINESSCARD;
                case SVOUCHER:
                    return SVOUCHER;
                case COMPANY_PAYMENT:
                    return COMPANY;
                default:
                    return OTHER;
            }
        }
    }
}
