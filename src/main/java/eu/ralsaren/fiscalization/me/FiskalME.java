/*
 * Holds the data types exchanged with a fiscal service: requests and responses, and the invoice
 * with its parts. Every Request gets a Header with a new UUID and the current time when it is
 * built. Responses start with an empty header and collect errors through addGreska, and error()
 * reports whether there are any. InvoiceME is filled from SellerType, BuyerType, InvoiceItemType,
 * SameTaxType and the other part types. Several part constructors read app model objects, check
 * them and throw BillingException when required data is missing.
 */
package eu.ralsaren.fiscalization.me;

import eu.ralsaren.fiscalization.hr.Format;
import eu.ralsaren.pantheonra.R;
import app.money.Money;
import app.money.BillingException;
import app.config.AppSettings;
import app.model.CashDeposit;
import app.model.InvoiceItem;
import app.model.InvoiceTax;
import app.model.Partner;
import app.model.Product;
import app.model.TaxEntity;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.EnuType;
import eu.ralsaren.pantheonra.util.validation.TaxValidator;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FiskalME {
    /**
     * The header starts with a null id and date, unlike Request headers; setDatumVrijeme fills in
     * only the date.
     */
    public abstract static class Response {
        public Header zaglavlje = new Header(null, null);
        /**
         * Null and a zero-length array both mean no errors to error() and getGreska().
         */
        public Greska[] greske;
        public String rawRequest;
        public String rawResponse;

        public boolean error() {
            return greske != null && greske.length > 0;
        }

        Response() {
        }

        /**
         * Each call copies the array into one that is one slot longer, so errors keep the order in
         * which they were added. Null code or message is kept as null; other values are trimmed.
         */
        public void addGreska(String sifraGreske, String porukaGreske) {
            Greska greska = new Greska(sifraGreske == null ? null : sifraGreske.trim(), porukaGreske == null ? null : porukaGreske.trim());
            if(greske == null) {
                greske = new Greska[]{greska};
            } else {
                greske = Arrays.copyOf(greske, greske.length+1);
                greske[greske.length-1] = greska;
            }
        }

        public void setDatumVrijeme(String dateTimeStr) {
            zaglavlje.datumVrijeme = Format.asFiskalMEDate(dateTimeStr);
        }

        /**
         * Returns only the first error, or null when there are none.
         */
        public Greska getGreska() {
            return greske != null && greske.length > 0 ? greske[0] : null;
        }

        // reads the numeric content of the first <code> element in the raw response
        public int getErrorCode() {
            if (greske != null && greske.length > 0) {
                try {
                    XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    myparser.setInput(new StringReader(rawResponse));
                    int event = myparser.getEventType();
                    boolean code = false;
                    // The loop also calls next() after the matching start tag, so when it stops,
                    // event is whatever directly follows <code>.
                    while (event != XmlPullParser.END_DOCUMENT && !code) {

                        switch (event) {
                            case XmlPullParser.START_TAG:
                                String name = myparser.getName();

                                if (name.equals("code"))
                                    code = true;
                        }
                        event = myparser.next();
                    }
                    // For example, "<code>58</code>" gives TEXT "58" and returns 58. An empty
                    // <code/> element, a missing tag, no recorded errors or a parser error all end
                    // at -1.
                    if (event == XmlPullParser.TEXT) {
                        return Integer.valueOf(myparser.getText());
                    }
                } catch (XmlPullParserException | IOException e) {
                    e.printStackTrace();
                }
            }
            return -1;
        }

        public interface MEResponseErrorCodes {
            /**
             * 58 is the value getErrorCode returns for a <code>58</code> element in the raw
             * response.
             */
            int INITIAL_CASH_DEPOSIT_NOT_FISCALISED = 58;
        }

        @Override
        public String toString() {
            String gs = "";
            if(greske != null) {
                for (Greska g : greske) {
                    gs += " G(" + g.sifraGreske + ", " + g.porukaGreske + ")";
                }
            }
            return zaglavlje.toString() + gs;
        }
    }

    public static class EnuReposnse extends Response {
        public String enuCode;

        @Override
        public String toString() {
            return "ENU odgovor(enuCode=" + enuCode + ", " + super.toString() + ")";
        }
    }

    public static class CashDepositResponse extends Response {
        public String FCDCcode;

        @Override
        public String toString() {
            return "CashDeposit odgovor(FCDC code=" + FCDCcode + ", " + super.toString() + ")";
        }
    }
    public static class InvoiceResponse extends Response {
        public String jir;

        @Override
        public String toString() {
            return "Invoice Response(jir=" + jir + ", " + super.toString() + ")";
        }
    }

    /**
     * The header is created along with the request, so each request object has its own message id
     * and timestamp.
     */
    public abstract static class Request {
        public Header header = new Header();

        Request() {
        }
    }

    public static class EnuRequest extends Request {
        public Enu enu;

        public EnuRequest(Enu enu) {
            this.enu = enu;
        }
    }

    public static class Enu {
        public String pib;
        public String softwareCode;
        public String softwareMaintainer;
        public String businessPremiseCode;
        public String enu_number;
        public Date validFrom;
        public Date validTo;
        public EnuType type;

        public Enu(String pib, String businessPremiseCode, String enu_number, String softwareCode, String softwareMaintainer, Date validFrom, Date validTo, EnuType type) {
            this.pib = pib;
            this.businessPremiseCode = businessPremiseCode;
            this.enu_number = enu_number;
            this.softwareCode = softwareCode;
            this.softwareMaintainer = softwareMaintainer;
            this.validFrom = validFrom;
            this.validTo = validTo;
            this.type = type;
        }
    }

    public static class InvoiceRequest extends Request {
        public InvoiceME invoice;

        public InvoiceRequest(InvoiceME invoice) {
            this.invoice = invoice;
        }
    }

    public static class CashDepositRequest extends Request {
        public CashDeposit cashDeposit;
        public CashDepositRequest() {

        }

        public CashDepositRequest(CashDeposit cashDeposit) {
            this.cashDeposit = cashDeposit;
        }
    }

    public static class Header {
        public String idPoruke;
        public Date datumVrijeme;

        Header() {
            this.idPoruke = UUID.randomUUID().toString();
            this.datumVrijeme = new Date();
        }

        Header(String idPoruke, Date datumVrijeme) {
            this.idPoruke = idPoruke;
            this.datumVrijeme = datumVrijeme;
        }

        @Override
        public String toString() {
            return "Z(idPoruke=" + idPoruke + ", datumVrijeme=" + datumVrijeme + ")";
        }
    }

    public static class Greska {
        public String sifraGreske;
        public String porukaGreske;

        Greska(String sifraGreske, String porukaGreske) {
            this.sifraGreske = sifraGreske;
            this.porukaGreske = porukaGreske;
        }
    }

    public static class InvoiceME {
        /**
         * The defaults are a cash invoice, not simplified, order number 0, and zero amounts for
         * TaxFreeAmt, TotPriceWoVAT, TotPrice and TotPriceToPay. Every other field stays null
         * until the caller sets it.
         */
        public EnumsME.InvoiceSType TypeOfInv = EnumsME.InvoiceSType.CASH;
        public Boolean IsSimplifiedInv = false;
        public EnumsME.InvSType InvType;
        public Date IssueDateTime;
        public String InvNum;
        public Integer InvOrdNum = 0;
        public EnumsME.SubseqDelivTypeSType SubseqDelivType;
        public String OperatorCode;
        public String BusinUnitCode;
        public String TCRCode;
        public String SoftCode;
        public Date PayDeadline;
        public EnumsME.SelfIssSType TypeOfSelfIss;
        public String Note;
        public Boolean IsIssuerInVAT = false;
        public String BankAccNum;
        public String ParagonBlockNum;
        public String TaxPeriod;

        public SellerType Seller;
        public BuyerType Buyer;
        public ArrayList<InvoiceItemType> Items;

        public SumInvIICRefType[] SumInvIICRefs;
        public CorrectiveInvType CorrectiveInv;
        public BadDebtInvType BadDebtInv;
        public SupplyDateOrPeriodType SupplyDateOrPeriod;

        public ArrayList<FeeType> Fees;
        public ArrayList<SameTaxType> SameTaxes;
        public Money GoodsExAmt;
        public Money MarkUpAmt;
        public Money TaxFreeAmt = Money.ZERO;
        public Money TotPriceWoVAT = Money.ZERO;
        public Money TotVATAmt;
        public Money TotPrice = Money.ZERO;
        public Money TotPriceToPay = Money.ZERO;

        public PayMethodType[] PayMethods;
        public Boolean IsReverseCharge = false;
        public CurrencyType Currency;

        public String IIC;
        public String IICSignature;
    }

    public static class SupplyDateOrPeriodType {
        Date start; // datum isporuke ili početak razdoblja isporuke
        Date end; // završetak razdoblja isporuke

        public SupplyDateOrPeriodType(Date start, Date end) {
            this.start = start;
            this.end = end;
        }
    }

    public static class SellerType {
        public EnumsME.IDTypeSType IDType = EnumsME.IDTypeSType.TIN;
        public String IDNum;
        public String Name;
        public String Address;
        public String Town;
        public String Country_2;

        /**
         * Name and ID number are always copied. A null country is rejected before any lookup.
         */
        public SellerType(String companyIDnum, String companyName, String companyAddress, String companyTown, Country companyCountry) throws BillingException {
            IDNum = companyIDnum;
            Name = companyName;

            if(companyCountry == null) throw new BillingException(R.string.error_missing_seller_country_info);

            // The lookup by country name runs before the Montenegro check, so it also happens for
            // domestic sellers, whose result is not used.
            app.model.Country countryForeign = app.model.Country.findByName(companyCountry.getName());

            // foreign sellers need address, town and country code
            if(companyCountry != Country.MONTENEGRO) {
                // For a Montenegro seller this block is skipped, so IDType stays TIN and Address,
                // Town and Country_2 stay null.
                IDType = EnumsME.IDTypeSType.TAX;

                if(Format.isEmpty(companyAddress)) throw new BillingException(R.string.error_missing_seller_address_info);
                Address = companyAddress;
                if(Format.isEmpty(companyTown)) throw new BillingException(R.string.error_missing_seller_town_info);
                Town = companyTown;
                if(Format.isEmpty(countryForeign.countryCode2))  throw new BillingException(R.string.error_missing_seller_country_info);
                Country_2 = countryForeign.countryCode2;
            }
        }
    }

    public static class BuyerType {
        public EnumsME.IDTypeSType IDType = EnumsME.IDTypeSType.TIN;
        public String IDNum;
        public String Name;
        public String Address;
        public String Town;
        public String Country_2;

        public BuyerType(Partner partner) throws BillingException {
            // The validator uses the country from app settings, not the partner's country.
            TaxValidator taxValidator = new TaxValidator(AppSettings.getCountry().getCode(), true);
            // A VAT-registered partner must have a valid number; there is no fallback for that
            // case.
            if(partner.isVat && !taxValidator.validate(partner.oib)) {
                throw new BillingException(R.string.error_missing_buyer_oib);
            }

            if(!partner.isVat && !taxValidator.validate(partner.oib)) {
                // A non-VAT partner with an invalid number is sent with the fixed placeholder
                // "00000000" as its ID.
                IDNum = "00000000";
            } else {
                IDNum = partner.oib;
            }

            Name = partner.name;
            if(partner.countryId == null) throw new BillingException(R.string.error_missing_buyer_country_info);
            app.model.Country country = app.model.Country.findById(partner.countryId.longValue());
            // Every buyer that reaches this point gets IDType TAX, overwriting the TIN default.
            // Address, town and a two-letter country code are all required.
            IDType = EnumsME.IDTypeSType.TAX;
            if(Format.isEmpty(partner.street) || Format.isEmpty(partner.streetNum)) throw new BillingException(R.string.error_missing_buyer_address_info);
            if(Format.isEmpty(partner.town)) throw new BillingException(R.string.error_missing_buyer_town_info);
            if(Format.isEmpty(country.countryCode2))  throw new BillingException(R.string.error_missing_buyer_country_info);

            // Street and number are joined with one space, e.g. "Main" and "5" give "Main 5".
            Address = partner.street + " " + partner.streetNum;
            Town = partner.town;
            Country_2 = country.countryCode2;
        }
    }

    public static class InvoiceItemType {
        public String N;
        public String C;
        public Boolean IN;
        public String U;
        public Double Q;
        public Money UPA;
        public Money UPB;
        public Money R;
        public Boolean RR = false;
        public Money VR;
        public EnumsME.ExemptFromVATSType EX;
        public Money PA;
        public Money PB;
        public Money VA;

        /**
         * Worked example: a price with tax of 12.10, quantity 2 and tax factor 0.21 give VR 21.00
         * and PA 24.20. VA is then about 4.20 and PB about 20.00. The order matters, because VA
         * needs PA and VR, and PB needs VA.
         */
        public InvoiceItemType(InvoiceItem item) {
            this.N = item.productName;
            Product product = Product.loadById(item.productId.longValue());
            this.C = product.upcCode;
            this.IN = false;

            this.U = item.measureRef;
            this.Q = item.quantity.doubleValue();
            this.UPA = item.priceWithTax.roundToStandardScale();
            this.UPB = item.originalPrice.roundToStandardScale();
            // A discount factor of 0.1 becomes a rate of 10.00.
            this.R = item.discountFactor.multiply(Money.ONE_HUNDRED).roundToCents();
            this.RR = false;
            // The tax factor is a fraction, so 0.21 becomes a rate of 21.00.
            this.VR = new Money((item.taxFactor)).multiply(Money.ONE_HUNDRED).roundToCents();
            this.PA = UPA.multiply(item.quantity).roundToStandardScale();
            VA = calculateItemTax(PA, VR);
            this.PB = PA.subtract(VA).roundToStandardScale();
        }

        // tax contained in a gross amount for a rate given in percent
        private Money calculateItemTax(Money PA, Money VR) {
            // Computes PA × (1 − 1 / (1 + VR/100)); with VR 21 the multiplier is about 0.1736, so
            // PA 24.20 gives about 4.20. The parameters hide the fields of the same names.
            return PA.multiply(
                       Money.ONE.subtract(
                           Money.ONE.divideScaled(
                               Money.ONE.add(VR.divideScaled(Money.ONE_HUNDRED))
                           )
                       )
                   ).roundToStandardScale();
        }

        /**
         * Removes quantity × (fee + commission) from the gross total and divides by 1 + factor to
         * get the base, then taxes that base. For example, a total of 12.10 with no fees and
         * factor 0.21 gives a base of 10 and a tax of 2.10.
         */
        private Money calculateItemTax(InvoiceItem item) {
            Money quantity = item.quantity == null ? Money.ZERO : item.quantity;
            Money price_fee = item.originalPriceFee == null ? Money.ZERO : item.originalPriceFee;
            Money price_commission = item.originalPriceCommission == null ? Money.ZERO : item.originalPriceCommission;
            Money tax_factor = new Money(item.taxFactor);

            Money item_base = item.totalPriceWithTax.subtract(quantity.multiply(price_fee.add(price_commission))).divideScaled(Money.ONE.add(tax_factor));
            Money item_tax = item_base.multiply(tax_factor);

            return item_tax.roundToCents();
        }
    }

    /**
     * Plain holder with no constructor; both fields are set directly by the caller.
     */
    public static class SumInvIICRefType {
        public String IIC;
        public Date IssueDateTime;
    }

    /**
     * Type is always CORRECTIVE here; the constructor stores only the reference IIC and its issue
     * time.
     */
    public static class CorrectiveInvType {
        public EnumsME.CorrectiveInvTypeSType Type = EnumsME.CorrectiveInvTypeSType.CORRECTIVE;
        public String IICRef;
        public Date IssueDateTime;

        public CorrectiveInvType(String referentIIC, Date referentIssueDateTime) {
            IICRef = referentIIC;
            IssueDateTime = referentIssueDateTime;
        }
    }

    public static class BadDebtInvType {
        public String IICRef;
        public Date IssueDateTime;

        public BadDebtInvType(String ikofReference, Date issueDateTime) {
            IICRef = ikofReference;
            IssueDateTime = issueDateTime;
        }
    }

    public static class FeeType {
        public EnumsME.FeeTypeSType Type;
        public Money Amt;

        public FeeType(EnumsME.FeeTypeSType amounttype, Money amount) {
            Type = amounttype;
            Amt = amount;
        }
    }

    public static class SameTaxType {
        public Money VATRate;
        public Integer NumOfItems;
        public Money PriceBefVAT;
        public Money VATAmt;
        public EnumsME.ExemptFromVATSType ExemptFromVAT;

        /**
         * The base and tax amounts are copied from the InvoiceTax row as they are. ExemptFromVAT
         * is not set and stays null.
         */
        public SameTaxType(InvoiceTax taxes, Integer numOfItems) {
            NumOfItems = numOfItems;
            PriceBefVAT = taxes.baseAmount;
            TaxEntity t = TaxEntity.findById(taxes.taxId.longValue());
            // The stored factor is a fraction, so 0.21 becomes a rate of 21.
            VATRate = t.factor.multiply(Money.ONE_HUNDRED);
            VATAmt = taxes.taxAmount;
        }
    }

    public static class PayMethodType {
        public VoucherType[] Vouchers;
        public EnumsME.PaymentMethodTypeSType type;
        public Money Amt = Money.ZERO;
        public String CompCard;

        /**
         * The constructor replaces the ZERO default, so passing a null amount leaves Amt null.
         */
        public PayMethodType(VoucherType[] vouchers, EnumsME.PaymentMethodTypeSType type, Money amount, String compCard) {
            this.Vouchers = vouchers;
            this.type = type;
            this.Amt = amount;
            this.CompCard = compCard;
        }
    }

    public static class VoucherType {
        public String Num;
        public VoucherType(String barString) {
            this.Num = barString;
        }
    }

    public static class CurrencyType {
        public EnumsME.CurrencyCodeSType Code;
        public Double ExRate = 0.0d;

        /**
         * As with PayMethodType, a null rate passed here replaces the 0.0 default.
         */
        public CurrencyType(EnumsME.CurrencyCodeSType Code, Double ExRate) {
            this.Code = Code;
            this.ExRate = ExRate;
        }
    }
}
