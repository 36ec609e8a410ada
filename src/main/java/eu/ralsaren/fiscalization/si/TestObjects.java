/*
 * Builds fixed sample premise and invoice entities for exercising the request builders against the
 * test service. generateBusinessPremisesMessage wraps a premise record into a request. The invoice
 * sample is complete after one call, including a ProtectedID that ZOICreator computes from the
 * invoice's own fields. Each call stamps the current time and a fresh random MessageID, so
 * repeated calls produce distinct messages.
 */
package eu.ralsaren.fiscalization.si;

import eu.ralsaren.fiscalization.si.entity.BusinessPremise;
import eu.ralsaren.fiscalization.si.entity.BusinessPremiseRequest;
import eu.ralsaren.fiscalization.si.entity.Header;
import eu.ralsaren.fiscalization.si.entity.Invoice;
import eu.ralsaren.fiscalization.si.entity.InvoiceRequest;
import eu.ralsaren.fiscalization.si.entity.TaxesPerSeller;

import java.math.BigDecimal;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class TestObjects {

    public static BusinessPremise generateBusinessPremises() {
        BusinessPremise b = new BusinessPremise();

        b.TaxNumber = 10202897;
        b.BusinessPremiseID = "36CF";

        b.BPIdentifier = new BusinessPremise.BPIdentifier();
        b.BPIdentifier.RealEstateBP = new BusinessPremise.RealEstateBP();

        b.BPIdentifier.RealEstateBP.PropertyID = new BusinessPremise.PropertyID();
        b.BPIdentifier.RealEstateBP.PropertyID.CadastralNumber = 365;
        b.BPIdentifier.RealEstateBP.PropertyID.BuildingNumber = 12;
        b.BPIdentifier.RealEstateBP.PropertyID.BuildingSectionNumber = 3;

        b.BPIdentifier.RealEstateBP.Address = new BusinessPremise.Address();
        b.BPIdentifier.RealEstateBP.Address.Street = "Dunajska cesta";
        b.BPIdentifier.RealEstateBP.Address.HouseNumber = "24";
        b.BPIdentifier.RealEstateBP.Address.HouseNumberAdditional = "B";
        b.BPIdentifier.RealEstateBP.Address.Community = "Ljubljana";
        b.BPIdentifier.RealEstateBP.Address.City = "Ljubljana";
        b.BPIdentifier.RealEstateBP.Address.PostalCode = "1000";

        // Validity is set to the current instant through the setter, unlike the public fields
        // above.
        b.setValidityDate(new Date());
        b.SoftwareSupplier = new ArrayList<BusinessPremise.SoftwareSupplier>();

        BusinessPremise.SoftwareSupplier ss = new BusinessPremise.SoftwareSupplier();

        ss.TaxNumber = 10202897;

        b.SoftwareSupplier.add(ss);

        b.SpecialNotes = "Primer prijave poslovnega prostora";

        return b;
    }

    /**
     * Returns the same full record as generateBusinessPremises with ClosingTag set to Z. Every
     * other field is identical, including a fresh validity date.
     */
    public static BusinessPremise generateCloseBusinessPremises() {
        BusinessPremise b = generateBusinessPremises();
        b.ClosingTag = BusinessPremise.ClosingTagEnum.Z;

        return b;
    }

    public static BusinessPremiseRequest generateBusinessPremisesMessage(BusinessPremise b) {
        BusinessPremiseRequest bm = new BusinessPremiseRequest();

        bm.BusinessPremise = b;
        bm.Header = new Header();
        bm.Header.DateTime = new Date();
        // A random UUID keeps MessageID unique per call, so sending the same premise twice still
        // yields two different messages.
        bm.Header.MessageID = UUID.randomUUID().toString();

        return bm;
    }

    public static InvoiceRequest getInvoiceRequest(PrivateKey privateKey) throws Exception {
        InvoiceRequest i = new InvoiceRequest();

        i.Header = new Header();
        i.Header.DateTime = new Date();
        i.Header.MessageID = UUID.randomUUID().toString();

        i.Invoice = new Invoice();

        i.Invoice.TaxNumber = 10202897;
        i.Invoice.IssueDateTime = new Date();
        i.Invoice.NumberingStructure = Invoice.NumberingStructureEnum.B;

        i.Invoice.InvoiceIdentifier = new Invoice.InvoiceIdentifier();
        i.Invoice.InvoiceIdentifier.BusinessPremiseID = "36CF";
        i.Invoice.InvoiceIdentifier.ElectronicDeviceID = "BLAG2";
        i.Invoice.InvoiceIdentifier.InvoiceNumber = "145";

        // InvoiceAmount equals the taxable amounts plus taxes from getTaxesPerSeller: 23.14 + 5.09
        // + 35.14 + 3.34 = 66.71.
        i.Invoice.InvoiceAmount = new BigDecimal("66.71");
        i.Invoice.PaymentAmount = new BigDecimal("1047.76");

        i.Invoice.TaxesPerSeller = getTaxesPerSeller();

        i.Invoice.OperatorTaxNumber = 12345678;

        // The ZOI must be built after every field it reads is set. It takes the tax number as a
        // decimal string and the amount via toPlainString ("66.71", never exponent notation). It
        // also uses the same Date object stored in IssueDateTime, so the signed time matches the
        // serialized one to the second.
        ZOICreator c = new ZOICreator(
                String.valueOf(i.Invoice.TaxNumber),
                i.Invoice.InvoiceIdentifier.InvoiceNumber,
                i.Invoice.InvoiceIdentifier.BusinessPremiseID,
                i.Invoice.InvoiceIdentifier.ElectronicDeviceID,
                i.Invoice.InvoiceAmount.toPlainString(),
                i.Invoice.IssueDateTime,
                privateKey
        );

        i.Invoice.ProtectedID = c.generate();

        return i;
    }

    private static ArrayList<TaxesPerSeller> getTaxesPerSeller() {
        ArrayList<TaxesPerSeller> list = new ArrayList<TaxesPerSeller>();

        TaxesPerSeller t = new TaxesPerSeller();
        t.VAT = new ArrayList<TaxesPerSeller.Vat>();

        // The list holds the same TaxesPerSeller object, so VAT entries added afterwards still
        // appear in the returned list.
        list.add(t);

        TaxesPerSeller.Vat vat = new TaxesPerSeller.Vat();
        // Each tax amount is the rate applied to the taxable amount, rounded to cents: 23.14 × 22%
        // = 5.0908 → 5.09, and 35.14 × 9.5% = 3.3383 → 3.34.
        vat.TaxRate = new BigDecimal("22.00");
        vat.TaxableAmount = new BigDecimal("23.14");
        vat.TaxAmount = new BigDecimal("5.09");

        t.VAT.add(vat);

        vat = new TaxesPerSeller.Vat();
        vat.TaxRate = new BigDecimal("9.50");
        vat.TaxableAmount = new BigDecimal("35.14");
        vat.TaxAmount = new BigDecimal("3.34");

        t.VAT.add(vat);

        return list;
    }


}
