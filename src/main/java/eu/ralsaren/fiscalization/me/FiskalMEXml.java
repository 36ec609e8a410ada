/*
 * Turns fiscalization request objects into XML text by appending to a StringBuilder, with one
 * build overload per element type. Each public toXmlString creates a fresh builder and calls the
 * matching root build. That root build writes the root element and its attributes, then the
 * header, then the body, which calls the private section helpers in a fixed order. addEnvelope can
 * then wrap a finished document in a SOAP envelope. Two element families are produced: unprefixed
 * elements under a default namespace for invoice, device and cash deposit registration, and
 * tns-prefixed elements for the business premises and echo requests.
 */
package eu.ralsaren.fiscalization.me;

import eu.ralsaren.fiscalization.hr.Fiskal;
import eu.ralsaren.fiscalization.hr.Format;
import app.config.AppSettings;
import app.model.CashDeposit;
import app.model.PosDeviceEnu;

import java.util.ArrayList;
import java.util.Date;

/**
 * Has only static members; the StringBuilder passed to each build is the sole output, so nesting
 * is correct only because each parent build appends its opening tag, calls the child builds, then
 * appends its closing tag.
 */
public class FiskalMEXml {

    private final static Date DATE_2021_OCTOBER_1 = new Date(1633039200960L);

    /**
     * Places the given document inside a SOAP Body with an empty Header. The two exact XML
     * declaration forms are removed first, because a declaration is only allowed at the very start
     * of an XML document and would make the envelope ill-formed inside Body. A declaration written
     * in any other form, such as with single quotes, is left in place.
     */
    public static String addEnvelope(String xmlText) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<SOAP-ENV:Header/>"
                + "<SOAP-ENV:Body>"
                + xmlText.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "").replace("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>", "")

                + "</SOAP-ENV:Body>"
                + "</SOAP-ENV:Envelope>";
    }

    /**
     * Produces the premises request with no XML declaration; docid becomes the root's Id
     * attribute.
     */
    public static String toXmlString(Fiskal.PoslovniProstorZahtjev zahtjev, String docid) {
        StringBuilder sb = new StringBuilder();
        build(sb, zahtjev, docid);
        return sb.toString();
    }

    /**
     * Same pattern as the other overloads: fresh builder, one root build call, no XML declaration
     * in the result.
     */
    public static String toXmlString(FiskalME.InvoiceRequest zahtjev, String docid, String docversion) {
        StringBuilder sb = new StringBuilder();
        build(sb, zahtjev, docid, docversion);
        return sb.toString();
    }

    public static String toXmlString(FiskalME.EnuRequest enuRequest, String docid, String docversion) {
        StringBuilder sb = new StringBuilder();
        build(sb, enuRequest, docid, docversion);
        return sb.toString();
    }

    public static String toXmlString(FiskalME.CashDepositRequest cashDepositRequest, String docid, String docversion) {
        StringBuilder sb = new StringBuilder();
        build(sb, cashDepositRequest, docid, docversion);
        return sb.toString();
    }

    /**
     * Builds a standalone echo element in the tns namespace, with the text passed through
     * canonicalText and a schemaLocation hint on the root.
     */
    public static String echoString(String echoText) {
        return "<tns:EchoRequest xmlns:tns=\"http://www.apis-it.hr/fin/2012/types/f73\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.apis-it.hr/fin/2012/types/f73 FiskalizacijaSchema.xsd\">"
                + Format.canonicalText(echoText) + "</tns:EchoRequest>";
    }


    /**
     * Writes the self-closing Header element with send time and message UUID only; the device
     * registration request uses this form.
     */
    public static void build(StringBuilder sb, FiskalME.Header header) {
        sb.append("<Header ");
        sb.append("SendDateTime=\"").append(Format.asFiskaMElDateTimeString(header.datumVrijeme)).append("\" ");
        sb.append("UUID=\"").append(header.idPoruke);
        // This final append closes the quote opened before the UUID value, so the UUID attribute
        // must stay last when nothing else follows it.
        sb.append("\" />");
    }

    /**
     * Like the plain header build, but it adds a SubseqDelivType attribute when one is given.
     */
    public static void build(StringBuilder sb, FiskalME.Header header, String subseqDelivType) {
        sb.append("<Header ");
        sb.append("SendDateTime=\"").append(Format.asFiskaMElDateTimeString(header.datumVrijeme)).append("\" ");
        sb.append("UUID=\"").append(header.idPoruke);
        if (subseqDelivType!=null) {            
            sb.append("\" SubseqDelivType=\"").append(subseqDelivType);
        }
        sb.append("\" />");
    }

    /**
     * Writes the self-closing TCR element for device registration; ValidFrom and ValidTo use the
     * short date format, while message headers use the full date-time format.
     */
    public static void build(StringBuilder sb, FiskalME.Enu enu) {
        sb.append("<TCR");
        sb.append(" BusinUnitCode=\"").append(enu.businessPremiseCode).append("\"");
        sb.append(" IssuerTIN=\"").append(enu.pib).append("\"");
        sb.append(" MaintainerCode=\"").append(enu.softwareMaintainer).append("\"");
        sb.append(" SoftCode=\"").append(enu.softwareCode).append("\"");
        sb.append(" TCRIntID=\"").append(enu.enu_number).append("\"");
        sb.append(" ValidFrom=\"").append(Format.asFiskaMElDateTimeStringShort(enu.validFrom)).append("\"");
        // ValidTo is optional: a null end date leaves the attribute out entirely rather than
        // writing an empty value.
        if (enu.validTo != null) {
            sb.append(" ValidTo=\"").append(Format.asFiskaMElDateTimeStringShort(enu.validTo)).append("\"");
        }
        // The type is written through its getName() value, not through the enum constant name used
        // for invoice types.
        sb.append(" Type=\"").append(enu.type.getName()).append("\"");
        sb.append("/>");
    }
    /**
     * The TCR code and issuer TIN are not taken from the deposit but from the device whose id is
     * stored in AppSettings, so a device id must be configured before a cash deposit is built.
     */
    public static void build(StringBuilder sb, CashDeposit cashDeposit) {
        PosDeviceEnu enuDevice = (AppSettings.getEnuDeviceId() == null ? null : PosDeviceEnu.findById(AppSettings.getEnuDeviceId()));
        String TCRCode=enuDevice.enuCode;
        String pib=enuDevice.pib;
        sb.append("<CashDeposit");
        sb.append(" ChangeDateTime=\"").append(Format.asFiskaMElDateTimeString(cashDeposit.dateTime)).append("\"");
        sb.append(" Operation=\"").append(cashDeposit.describeOperation()).append("\"");
        // The cash amount is rounded to cents, the same rounding used for invoice totals.
        sb.append(" CashAmt=\"").append(cashDeposit.amount.roundToCents()).append("\"");
        sb.append(" TCRCode=\"").append(TCRCode).append("\"");
        sb.append(" IssuerTIN=\"").append(pib).append("\"");
        sb.append("/>");
    }

    /**
     * Writes the tns header block used by the premises request; the message id is canonicalized
     * and the time uses the asFiskalDateTimeString format, not the ME one.
     */
    public static void build(StringBuilder sb, Fiskal.Zaglavlje z) {
        sb.append("<tns:Zaglavlje>");
        sb.append("<tns:IdPoruke>").append(Format.canonicalText(z.idPoruke)).append("</tns:IdPoruke>");
        sb.append("<tns:DatumVrijeme>").append(Format.asFiskalDateTimeString(z.datumVrijeme)).append("</tns:DatumVrijeme>");
        sb.append("</tns:Zaglavlje>");
    }

    /**
     * Only the premises mark goes through canonicalText; the two number parts are appended as they
     * are.
     */
    public static void build(StringBuilder sb, Fiskal.BrojRacuna br) {
        sb.append("<tns:BrRac>");
        sb.append("<tns:BrOznRac>").append(br.brOznRac).append("</tns:BrOznRac>");
        sb.append("<tns:OznPosPr>").append(Format.canonicalText(br.oznPosPr)).append("</tns:OznPosPr>");
        sb.append("<tns:OznNapUr>").append(br.oznNapUr).append("</tns:OznNapUr>");
        sb.append("</tns:BrRac>");

    }

    /**
     * The name is optional and omitted when empty; rate, base and amount are all formatted with
     * Format.currency, including the rate.
     */
    public static void build(StringBuilder sb, Fiskal.Porez p) {
        sb.append("<tns:Porez>");
        if (!Format.isEmpty(p.naziv)) {
            sb.append("<tns:Naziv>").append(Format.canonicalText(p.naziv)).append("</tns:Naziv>");
        }
        sb.append("<tns:Stopa>").append(Format.currency(p.stopa)).append("</tns:Stopa>");
        sb.append("<tns:Osnovica>").append(Format.currency(p.osnovica)).append("</tns:Osnovica>");
        sb.append("<tns:Iznos>").append(Format.currency(p.iznos)).append("</tns:Iznos>");
        sb.append("</tns:Porez>");
    }

    /**
     * Writes one tns fee element with its canonicalized name and its amount formatted as currency.
     */
    public static void build(StringBuilder sb, Fiskal.Naknada x) {
        sb.append("<tns:Naknada>");
        sb.append("<tns:NazivN>").append(Format.canonicalText(x.nazivNaknade)).append("</tns:NazivN>");
        sb.append("<tns:IznosN>").append(Format.currency(x.iznosNaknade)).append("</tns:IznosN>");
        sb.append("</tns:Naknada>");
    }

    /**
     * Writes one Invoice element: all scalar fields become attributes on the start tag, then the
     * nested sections follow as child elements. Booleans such as IsIssuerInVAT are appended
     * through StringBuilder, which writes them as true or false.
     */
    public static void build(StringBuilder sb, FiskalME.InvoiceME r) {
        sb.append("<Invoice");
        sb.append(" InvType=\"").append(r.InvType.name()).append("\"");
        sb.append(" TypeOfInv=\"").append(r.TypeOfInv.name()).append("\"");
        sb.append(" IssueDateTime=\"").append(Format.asFiskaMElDateTimeString(r.IssueDateTime)).append("\"");
        sb.append(" InvNum=\"").append(r.InvNum).append("\"");
        sb.append(" InvOrdNum=\"").append(r.InvOrdNum).append("\"");
        sb.append(" TCRCode=\"").append(r.TCRCode).append("\"");
        sb.append(" IsIssuerInVAT=\"").append(r.IsIssuerInVAT).append("\"");
        sb.append(" TaxFreeAmt=\"").append(r.TaxFreeAmt.roundToCents()).append("\"");
        sb.append(" MarkUpAmt=\"").append(r.MarkUpAmt.roundToCents()).append("\"");
        sb.append(" TotPriceWoVAT=\"").append(r.TotPriceWoVAT.roundToCents()).append("\"");
        // The VAT total is written only for an issuer in VAT or a reverse-charge invoice; for
        // example, with both flags false, TotVATAmt is absent while TotPriceWoVAT and TotPrice are
        // still written.
        if (r.IsIssuerInVAT || r.IsReverseCharge) {
            sb.append(" TotVATAmt=\"").append(r.TotVATAmt.roundToCents()).append("\"");
        }
        sb.append(" TotPrice=\"").append(r.TotPrice.roundToCents()).append("\"");
        sb.append(" OperatorCode=\"").append(r.OperatorCode).append("\"");
        sb.append(" BusinUnitCode=\"").append(r.BusinUnitCode).append("\"");
        sb.append(" SoftCode=\"").append(r.SoftCode).append("\"");
        sb.append(" IIC=\"").append(r.IIC).append("\"");
        sb.append(" IICSignature=\"").append(r.IICSignature).append("\"");
        // Optional text attributes are skipped when Format.isEmpty reports them empty. Only the
        // note is canonicalized; the paragon block number and tax period are appended as they are.
        if (!Format.isEmpty(r.Note)) {
            sb.append(" Note=\"").append(Format.canonicalText(r.Note)).append("\"");
        }
        sb.append(" IsReverseCharge=\"").append(r.IsReverseCharge).append("\"");
        // The payment deadline uses the short date format, while IssueDateTime above uses the full
        // date-time format.
        if (r.PayDeadline != null) {
            sb.append(" PayDeadline=\"").append(Format.asFiskaMElDateTimeStringShort(r.PayDeadline)).append("\"");
        }
        if (!Format.isEmpty(r.ParagonBlockNum)) {
            sb.append(" ParagonBlockNum=\"").append(r.ParagonBlockNum).append("\"");
        }
        if (!Format.isEmpty(r.TaxPeriod)) {
            sb.append(" TaxPeriod=\"").append(r.TaxPeriod).append("\"");
        }
        // The start tag must be closed here, after every attribute and before any child element is
        // appended.
        sb.append(">");

        // Child sections are appended in this order. Each helper returns without writing anything
        // for null or empty input, so an optional section simply vanishes from the output.
        buildCorrectiveInv(sb, r.CorrectiveInv);
        buildSupplyDateOrPeriod(sb, r.SupplyDateOrPeriod);
        buildPayMethods(sb, r.PayMethods);
        buildSeller(sb, r.Seller);
        buildBuyer(sb, r.Buyer);
        buildItems(sb, r.Items);
        // Tax groups are emitted only for an issuer in VAT, even when the list is non-empty; a
        // non-VAT issuer's SameTaxes are ignored.
        if (r.IsIssuerInVAT) {
            buildSameTaxes(sb, r.SameTaxes);
        }

        sb.append("</Invoice>");
    }

    /**
     * Writes one SameTax element per tax group inside a SameTaxes wrapper; a null or empty list
     * writes no wrapper at all.
     */
    private static void buildSameTaxes(StringBuilder sb, ArrayList<FiskalME.SameTaxType> taxes) {
        if (taxes == null || taxes.size() == 0) {
            return;
        }
        sb.append("<SameTaxes>");
        for (FiskalME.SameTaxType tax : taxes) {
            sb.append("<SameTax");
            sb.append(" NumOfItems=\"").append(tax.NumOfItems).append("\"");
            sb.append(" PriceBefVAT=\"").append(tax.PriceBefVAT.roundToCents()).append("\"");
            // The VAT rate is rounded to cents here, while items write their rate VR unrounded.
            sb.append(" VATRate=\"").append(tax.VATRate.roundToCents()).append("\"");
            sb.append(" VATAmt=\"").append(tax.VATAmt.roundToCents()).append("\"");
            sb.append("/>");
        }

        sb.append("</SameTaxes>");
    }

    private static void buildItems(StringBuilder sb, ArrayList<eu.ralsaren.fiscalization.me.FiskalME.InvoiceItemType> items) {
        if (items == null || items.size() == 0) {
            return;
        }
        sb.append("<Items>");
        for (FiskalME.InvoiceItemType item : items) {
            sb.append("<I");
            // item name is limited to 50 characters
            if (Format.canonicalText(item.N).length() >=50) {
                // The length test uses the canonical text, but the cut is made on the raw name and
                // then canonicalized. For example, a 60-character plain name is cut to its first
                // 50 characters, while a 49-character name keeps all 49.
                sb.append(" N=\"").append(Format.canonicalText(item.N.substring(0, Math.min(50, item.N.length())))).append("\"");
            } else {
                sb.append(" N=\"").append(Format.canonicalText(item.N)).append("\"");
            }
            // C, IN, R, RR, VR and VA are optional and are written only when non-null; U, Q, UPB,
            // UPA, PB and PA are always written.
            if (item.C != null) {
                sb.append(" C=\"").append(item.C).append("\"");
            }
            if (item.IN != null) {
                sb.append(" IN=\"").append(item.IN).append("\"");
            }
            sb.append(" U=\"").append(item.U).append("\"");
            sb.append(" Q=\"").append(item.Q).append("\"");
            // Item amounts go through roundToStandardScale, while invoice totals, tax groups and payment amounts
            // go through roundToCents.
            sb.append(" UPB=\"").append(item.UPB.roundToStandardScale()).append("\"");
            sb.append(" UPA=\"").append(item.UPA.roundToStandardScale()).append("\"");

            if (item.R != null) {
                sb.append(" R=\"").append(item.R.roundToStandardScale()).append("\"");
            }
            if (item.RR != null) {
                sb.append(" RR=\"").append(item.RR).append("\"");
            }
            sb.append(" PB=\"").append(item.PB.roundToStandardScale()).append("\"");

            // VR is appended as it is, while the VA amount below is rounded to the standard scale.
            if (item.VR != null) {
                sb.append(" VR=\"").append(item.VR).append("\"");
            }

            if (item.VA != null) {
                sb.append(" VA=\"").append(item.VA.roundToStandardScale()).append("\"");
            }

            sb.append(" PA=\"").append(item.PA.roundToStandardScale()).append("\"");

            sb.append("/>");
        }
        sb.append("</Items>");
    }

    /**
     * A null buyer writes nothing. IDType, IDNum and Name are always written; address, town and
     * country appear only when non-empty.
     */
    private static void buildBuyer(StringBuilder sb, FiskalME.BuyerType buyer) {
        if (buyer == null) {
            return;
        }
        sb.append("<Buyer");
        sb.append(" IDType=\"").append(buyer.IDType).append("\"");
        sb.append(" IDNum=\"").append(buyer.IDNum).append("\"");
        sb.append(" Name=\"").append(Format.canonicalText(buyer.Name)).append("\"");
        if (!Format.isEmpty(buyer.Address)) {
            sb.append(" Address=\"").append(Format.canonicalText(buyer.Address)).append("\"");
        }
        if (!Format.isEmpty(buyer.Town)) {
            sb.append(" Town=\"").append(Format.canonicalText(buyer.Town)).append("\"");
        }
        // The two-letter country field Country_2 is written under the attribute name Country.
        if (!Format.isEmpty(buyer.Country_2)) {
            sb.append(" Country=\"").append(Format.canonicalText(buyer.Country_2)).append("\"");
        }
        sb.append("/>");
    }

    /**
     * Same shape and rules as the buyer build: identity and name always written, address, town and
     * country only when non-empty.
     */
    private static void buildSeller(StringBuilder sb, FiskalME.SellerType seller) {
        if (seller == null) {
            return;
        }
        sb.append("<Seller");
        sb.append(" IDType=\"").append(seller.IDType).append("\"");
        sb.append(" IDNum=\"").append(seller.IDNum).append("\"");
        sb.append(" Name=\"").append(Format.canonicalText(seller.Name)).append("\"");
        if (!Format.isEmpty(seller.Address)) {
            sb.append(" Address=\"").append(Format.canonicalText(seller.Address)).append("\"");
        }
        if (!Format.isEmpty(seller.Town)) {
            sb.append(" Town=\"").append(Format.canonicalText(seller.Town)).append("\"");
        }
        if (!Format.isEmpty(seller.Country_2)) {
            sb.append(" Country=\"").append(Format.canonicalText(seller.Country_2)).append("\"");
        }
        sb.append("/>");
    }

    /**
     * Writes one PayMethod element per entry inside a PayMethods wrapper. Each type is written
     * through getXmlValue, and each amount is rounded to cents.
     */
    private static void buildPayMethods(StringBuilder sb, FiskalME.PayMethodType[] pmt) {
        if (pmt == null || pmt.length == 0) {
            return;
        }
        sb.append("<PayMethods>");
        for (FiskalME.PayMethodType pm : pmt) {
            sb.append("<PayMethod");
            sb.append(" Type=\"").append(pm.type.getXmlValue()).append("\"");
            sb.append(" Amt=\"").append(pm.Amt.roundToCents()).append("\"");
            sb.append("/>");
        }
        sb.append("</PayMethods>");
    }

    /**
     * Both Start and End are always written in the short date format once the period object is
     * present.
     */
    private static void buildSupplyDateOrPeriod(StringBuilder sb, FiskalME.SupplyDateOrPeriodType sdp) {
        if (sdp == null) {
            return;
        }
        sb.append("<SupplyDateOrPeriod");
        sb.append(" Start=\"").append(Format.asFiskaMElDateTimeStringShort(sdp.start)).append("\"");
        sb.append(" End=\"").append(Format.asFiskaMElDateTimeStringShort(sdp.end)).append("\"");
        sb.append("/>");
    }

    /**
     * Writes the reference to the invoice being corrected, using its IIC, full issue date-time and
     * the correction type's enum name.
     */
    private static void buildCorrectiveInv(StringBuilder sb, FiskalME.CorrectiveInvType i) {
        if (i == null) {
            return;
        }
        sb.append("<CorrectiveInv");
        sb.append(" IICRef=\"").append(i.IICRef).append("\"");
        sb.append(" IssueDateTime=\"").append(Format.asFiskaMElDateTimeString(i.IssueDateTime)).append("\"");
        sb.append(" Type=\"").append(i.Type.name()).append("\"");
        sb.append("/>");
    }

    /**
     * The wrapper tag name is passed in, so the same tax list can be written under different
     * parent elements; each entry is written by the Porez build.
     */
    private static void buildVat(StringBuilder sb, String tag, Fiskal.Porez[] porezi) {
        if (porezi == null || porezi.length == 0) {
            return;
        }
        sb.append("<").append(tag).append(">");
        for (Fiskal.Porez porez : porezi) {
            build(sb, porez);
        }
        sb.append("</").append(tag).append(">");
    }

    /**
     * Writes the fee list under a tns:Naknade wrapper, or nothing when the invoice has no fees.
     */
    private static void buildNaknade(StringBuilder sb, Fiskal.Racun r) {
        if (r.naknade == null || r.naknade.length == 0) {
            return;
        }
        sb.append("<tns:Naknade>");
        for (Fiskal.Naknada naknada : r.naknade) {
            build(sb, naknada);
        }
        sb.append("</tns:Naknade>");
    }

    /**
     * Every address child is optional: numeric parts are skipped when null, text parts when
     * Format.isEmpty reports them empty. An address with nothing set still yields an empty
     * tns:Adresa element.
     */
    public static void build(StringBuilder sb, Fiskal.Adresa a) {
        sb.append("<tns:Adresa>");
        if (!Format.isEmpty(a.ulica)) {
            sb.append("<tns:Ulica>").append(Format.canonicalText(a.ulica)).append("</tns:Ulica>");
        }
        if (a.kucniBroj != null) {
            sb.append("<tns:KucniBroj>").append(a.kucniBroj).append("</tns:KucniBroj>");
        }
        if (!Format.isEmpty(a.kucniBrojDodatak)) {
            sb.append("<tns:KucniBrojDodatak>").append(Format.canonicalText(a.kucniBrojDodatak)).append("</tns:KucniBrojDodatak>");
        }
        if (a.brojPoste != null) {
            sb.append("<tns:BrojPoste>").append(a.brojPoste).append("</tns:BrojPoste>");
        }
        if (!Format.isEmpty(a.naselje)) {
            sb.append("<tns:Naselje>").append(Format.canonicalText(a.naselje)).append("</tns:Naselje>");
        }
        if (!Format.isEmpty(a.opcina)) {
            sb.append("<tns:Opcina>").append(Format.canonicalText(a.opcina)).append("</tns:Opcina>");
        }
        sb.append("</tns:Adresa>");
    }

    /**
     * Writes zero or more addresses followed by the optional other-premises text. With neither
     * present, an empty tns:AdresniPodatak element is still written.
     */
    public static void build(StringBuilder sb, Fiskal.AdresniPodatak ap) {
        sb.append("<tns:AdresniPodatak>");
        if (ap.adrese != null && ap.adrese.length > 0) {
            for (Fiskal.Adresa adresa : ap.adrese) {
                build(sb, adresa);
            }
        }
        if (!Format.isEmpty(ap.ostaliTipoviPP)) {
            sb.append("<tns:OstaliTipoviPP>").append(Format.canonicalText(ap.ostaliTipoviPP)).append("</tns:OstaliTipoviPP>");
        }
        sb.append("</tns:AdresniPodatak>");
    }

    /**
     * Child elements are appended in this fixed order. The start date uses the date-only format.
     * The closing mark and SpecNamj are left out when empty, and SpecNamj takes its value from
     * specNamjOibIzradjivaca.
     */
    public static void build(StringBuilder sb, Fiskal.PoslovniProstor pp) {
        sb.append("<tns:PoslovniProstor>");
        sb.append("<tns:Oib>").append(Format.canonicalText(pp.oib)).append("</tns:Oib>");
        sb.append("<tns:OznPoslProstora>").append(Format.canonicalText(pp.oznakaPoslovnogProstora)).append("</tns:OznPoslProstora>");
        build(sb, pp.adresniPodatak);
        sb.append("<tns:RadnoVrijeme>").append(Format.canonicalText(pp.radnoVrijeme)).append("</tns:RadnoVrijeme>");
        sb.append("<tns:DatumPocetkaPrimjene>").append(Format.asFiskalDateString(pp.datumPocetkaPrimjene)).append("</tns:DatumPocetkaPrimjene>");
        if (!Format.isEmpty(pp.oznakaZatvaranja)) {
            sb.append("<tns:OznakaZatvaranja>").append(Format.canonicalText(pp.oznakaZatvaranja)).append("</tns:OznakaZatvaranja>");
        }
        if (!Format.isEmpty(pp.specNamjOibIzradjivaca)) {
            sb.append("<tns:SpecNamj>").append(Format.canonicalText(pp.specNamjOibIzradjivaca)).append("</tns:SpecNamj>");
        }
        sb.append("</tns:PoslovniProstor>");
    }

    /**
     * The tns prefix is declared on this root, and every tns element written by the header and
     * premises builds depends on it; docid becomes the Id attribute.
     */
    public static void build(StringBuilder sb, Fiskal.PoslovniProstorZahtjev z, String docid) {
        sb.append("<tns:PoslovniProstorZahtjev");
        sb.append(" xmlns:tns=\"http://www.apis-it.hr/fin/2012/types/f73\"");
        sb.append(" Id=\"").append(docid).append("\"");
        sb.append(">");
        build(sb, z.zaglavlje);
        build(sb, z.poslovniProstor);
        sb.append("</tns:PoslovniProstorZahtjev>");
    }

    /**
     * The root declares the default schema namespace, so every unprefixed child falls inside it,
     * and the XML digital signature namespace under ns2; docid and docversion become the Id and
     * Version attributes.
     */
    public static void build(StringBuilder sb, FiskalME.InvoiceRequest z, String docid, String docversion) {
        sb.append("<RegisterInvoiceRequest");
        sb.append(" xmlns=\"https://efi.tax.gov.me/fs/schema\"");
        sb.append(" xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\"");
        sb.append(" Id=\"").append(docid).append("\"");
        sb.append(" Version=\"").append(docversion).append("\"");
        sb.append(">");
        // The header's SubseqDelivType comes from the invoice, written through the enum constant
        // name; when the invoice has none, the header omits the attribute.
        if (z.invoice.SubseqDelivType != null) {
            build(sb, z.header,z.invoice.SubseqDelivType.name());
        } else {
            build(sb, z.header);
        }
        build(sb, z.invoice);
        sb.append("</RegisterInvoiceRequest>");
    }

    /**
     * A device registration header never carries SubseqDelivType, so the plain header build is
     * used.
     */
    public static void build(StringBuilder sb, FiskalME.EnuRequest enuRequest, String docid, String docversion) {
        sb.append("<RegisterTCRRequest");
        sb.append(" xmlns=\"https://efi.tax.gov.me/fs/schema\"");
        sb.append(" xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\"");
        sb.append(" Id=\"").append(docid).append("\"");
        sb.append(" Version=\"").append(docversion).append("\"");
        sb.append(">");
        build(sb, enuRequest.header);
        build(sb, enuRequest.enu);
        sb.append("</RegisterTCRRequest>");
    }

    /**
     * The deposit's subsequent delivery type is passed straight to the header build; when it is
     * null, the header has no SubseqDelivType attribute.
     */
    public static void build(StringBuilder sb, FiskalME.CashDepositRequest cashDepositRequest, String docid, String docversion) {
        sb.append("<RegisterCashDepositRequest");
        sb.append(" xmlns=\"https://efi.tax.gov.me/fs/schema\"");
        sb.append(" xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\"");
        sb.append(" Id=\"").append(docid).append("\"");
        sb.append(" Version=\"").append(docversion).append("\"");
        sb.append(">");
        build(sb, cashDepositRequest.header, cashDepositRequest.cashDeposit.subseqDeliveryType);
        build(sb, cashDepositRequest.cashDeposit);
        sb.append("</RegisterCashDepositRequest>");
    }
    

}
