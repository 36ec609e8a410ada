package app.money;

import app.config.AppSettings;
import app.enums.Country;
import app.model.CompanyUnit;
import app.model.DocType;
import app.model.Invoice2;
import app.model.MeasureUnit;
import app.model.PaymentType;
import app.model.PosDevice;
import app.model.Product;
import app.model.TaxEntity;
import app.model.TaxGroup;
import eu.ralsaren.pantheonra.Screens;
import eu.ralsaren.pantheonra.enums.BillingConfigurationType;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.enums.Shift;
import eu.ralsaren.pantheonra.enums.TaxType;
import eu.ralsaren.pantheonra.util.Format;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Test data: the rows a sale of a VAT-registered company needs (two VAT rates, two products, cash,
 * company unit, POS device and an open journal, on Screens.signIn's site, warehouse and admin),
 * made through the program's entities and settings on the database DbHelper creates.
 */
public class BillingFixture {
    public final Product coffee;  // 25 % VAT, 12.34 with tax
    public final Product cake;    // 5 % VAT, 3.33 with tax
    public final PaymentType cash;

    /** rule null: the country's own rule; decimals: the amount decimals setting (the program's default is 2). */
    public BillingFixture(Country country, BillingConfigurationType rule, int decimals) throws Exception {
        // A registered demo site (no invoice goes to a tax authority), warehouse, signed-in admin.
        Screens.signIn();
        AppSettings.setCountry(country, false);
        AppSettings.setCompanyVat(true, false);
        AppSettings.setDecimalSetting(decimals, false);
        if (country == Country.KOSOVO) AppSettings.setFiskalB2bOverride(true, false);
        if (rule != null) AppSettings.setMathematicsType(rule, false);

        docType("M", "3000");
        docType("B", "1000");

        CompanyUnit unit = new CompanyUnit();
        unit.companyUnitUid = Format.getNewUid();
        unit.companyUnitRef = "PP1";
        unit.isActive = true;
        unit.save();
        PosDevice device = new PosDevice();
        device.deviceUid = Format.getNewUid();
        device.deviceNumber = 1;
        device.companyUnitId = unit.rowId;
        device.save();
        AppSettings.setCompanyUnitId(unit, false);
        AppSettings.setPosDevice(device, false);

        MeasureUnit piece = piece();

        coffee = product("Kava", taxGroup("25", "0.25"), "12.34", piece);
        cake = product("Kolac", taxGroup("5", "0.05"), "3.33", piece);

        cash = new PaymentType();
        cash.paymentTypeUid = Format.getNewUid();
        cash.code = "G";
        cash.name = "Gotovina";
        cash.paymentMethod = PaymentMethod.CASH;
        cash.save();

        JournalManager.openJournalAndCommit(Shift.FIRST, Money.ZERO);
    }

    private static void docType(String type, String code) throws Exception {
        DocType dt = new DocType();
        dt.fromJson(new JSONObject().put("acDocTypeUid", Format.getNewUid()).put("acDocType", code)
                .put("acDept", "").put("acType", type).put("acName", code));
        dt.save();
    }

    /** The measure "kom" (by the piece). */
    public static MeasureUnit piece() {
        MeasureUnit piece = new MeasureUnit();
        piece.measureUid = Format.getNewUid();
        piece.measureRef = "kom";
        piece.name = "Komad";
        piece.unit = eu.ralsaren.pantheonra.enums.MeasureUnit.KOM;
        piece.quantity = Money.ONE;
        piece.save();
        return piece;
    }

    /** A tax group holding one VAT rate (PDV + code, factor as a fraction). */
    public static TaxGroup taxGroup(String code, String factor) {
        TaxEntity tax = new TaxEntity();
        tax.taxUid = Format.getNewUid();
        tax.code = code;
        tax.taxRef = "PDV" + code;
        tax.factor = new Money(factor);
        tax.taxType = TaxType.PDV;
        tax.save();
        TaxGroup group = new TaxGroup();
        group.uid = Format.getNewUid();
        group.code = code;
        group.taxGroupRef = "G" + code;
        group.isActive = true;
        group.setTaxIds(new HashSet<>(Arrays.asList(tax.rowId)));
        group.save();
        return group;
    }

    private static Product product(String name, TaxGroup group, String priceWithTax, MeasureUnit unit) {
        Product p = new Product();
        p.productUid = Format.getNewUid();
        p.productCode = name;
        p.productName = name;
        p.taxGroupId = group.rowId;
        p.measureId = unit.rowId;
        p.priceWithTax = new Money(priceWithTax);
        p.price = BillingFactory.createBillingStrategy().computeTotal(group.rowId, p.priceWithTax, Money.ZERO, null);
        p.priceFee = Money.ZERO;
        p.trackWarehouse = true;
        p.forSale = true;
        p.active = true;
        p.save();
        return p;
    }

    /** A new sale invoice on the open journal, as the cash register screen starts one. */
    public Invoice2 newInvoice() throws Exception {
        return JournalManager.createInvoice(InvoiceType.INVOICE);
    }
}
