package eu.ralsaren.pantheonra.businesslogic;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.ralsaren.fiscalization.hr.FiskalCallError;
import eu.ralsaren.fiscalization.hr.FiskalError;
import eu.ralsaren.fiscalization.hr.FiskalParams;
import eu.ralsaren.fiscalization.hr.FiskalServiceFactory;
import eu.ralsaren.fiscalization.hr.Format;
import eu.ralsaren.fiscalization.hr.IFiskalService;
import eu.ralsaren.fiscalization.me.EnumsME;
import eu.ralsaren.fiscalization.me.FiskalME;
import eu.ralsaren.fiscalization.me.IKOFCreator;
import eu.ralsaren.fiscalization.rs.Status;
import eu.ralsaren.fiscalization.si.BarCodeDataCreator;
import eu.ralsaren.fiscalization.si.FiscalizationClient;
import eu.ralsaren.fiscalization.si.KeyStoreLoader;
import eu.ralsaren.fiscalization.si.ZOICreator;
import eu.ralsaren.fiscalization.si.entity.BusinessPremise;
import eu.ralsaren.fiscalization.si.entity.BusinessPremiseRequest;
import eu.ralsaren.fiscalization.si.entity.FiscalizationResponse;
import eu.ralsaren.fiscalization.si.entity.Header;
import eu.ralsaren.fiscalization.si.entity.InvoiceRequest;
import eu.ralsaren.fiscalization.si.entity.ReferenceInvoice;
import eu.ralsaren.fiscalization.si.entity.ReferenceSalesBook;
import eu.ralsaren.fiscalization.si.entity.SalesBookInvoice;
import eu.ralsaren.fiscalization.si.entity.SalesBookInvoiceRequest;
import eu.ralsaren.fiscalization.si.entity.TaxesPerSeller;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.entity.EnuDevice;
import eu.ralsaren.pantheonra.entity.FiskalLog;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.InvoiceTax;
import eu.ralsaren.pantheonra.entity.InvoiceVetInsurance;
import eu.ralsaren.pantheonra.entity.MoveSubject;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PaymentType;
import app.model.TaxEntity;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.enums.Country;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.enums.TaxType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.monitor.Monitor;
import eu.ralsaren.pantheonra.security.Login;
import eu.ralsaren.pantheonra.util.validation.TaxValidator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fiscalization operations
 */
public class Fiskal {

    public static final String HOSTNAME_TEST_HR = "cistest.apis-it.hr";
    public static final String HOSTNAME_PROD_HR = "cis.porezna-uprava.hr";
    public static final String HOSTNAME_TEST_ME = "efitest.tax.gov.me";
    public static final String HOSTNAME_PROD_ME = "213.149.97.147";

    private static final Date DATE_2018_NOVEMBER_10_22_45 = new Date(1541886300161L);
    private final String COMBINED_DURS_TEST_BKS = "combined_durs_test.p12";
    private final String COMBINED_DURS_TEST_BKS_NEW = "new_combined_durs_test.p12";
    private final String COMBINED_DURS_BKS = "combined_durs_prod.p12";
    private final String COMBINED_DURS_BKS_NEW = "combined_durs_prod_new.p12";
    private final String COMBINED_DURS_BKS_2020 = "new_durs_production_2020.p12";
    private final String TEST_COMPANY_VAT_SI = "10202897";
    private final String TEST_COMPANY_VAT_HR = "27335921579";
    private static final String LOG = "Fiskal";
    private Pattern streetNumPattern = Pattern.compile("^(\\d+)\\s*(.*)$");
    private String vatNumber;
    private Country country;
    private FiskalParams fiskalParams;

    public Fiskal() {
        country = AppSettings.getCountry();

        if (country == Country.CROATIA) {
            fiskalParams = new ParamsHR();
        } else if (country == Country.SLOVENIA) {
            fiskalParams = new ParamsSI();
        } else if (country == Country.MONTENEGRO) {
            fiskalParams = new ParamsME();
        } else if (country == Country.SERBIA) {
            fiskalParams = new ParamsRS();
        }

        vatNumber = AppSettings.getCompanyOib();

        // The demo VAT applies only with a usable certificate that is not a production one. For a
        // country outside the four, fiskalParams stays null, but hasCertificate then returns
        // false, so the && stops before isInProduction would dereference it. Country and params
        // are fixed here, while most methods below read AppSettings.getCountry() again on each call.
        if (hasCertificate() && isValidPassword(AppSettings.getFiskalPassword()) && !isInProduction()) {
            // Uses demo certificate
            vatNumber = AppSettings.getFiskalAlternateVat();
            // An explicitly configured alternate demo VAT wins over the built-in per-country test
            // numbers.
            if (TextUtils.isEmpty(vatNumber)) {
                if (AppSettings.getCountry() == Country.SLOVENIA) {
                    // In SI use test VAT for demo invoices
                    vatNumber = TEST_COMPANY_VAT_SI;
                } else if (AppSettings.getCountry() == Country.CROATIA) {
                    // In HR use this test VAT for demo invoices
                    vatNumber = TEST_COMPANY_VAT_HR;
                } else {
                    // Montenegro and Serbia keep the company OIB even with a test certificate.
                    vatNumber = AppSettings.getCompanyOib();
                }
            }
        }
    }

    private String getCompanyVat() {
        return vatNumber;
    }

    private FiskalParams getFiskalParams() {
        return fiskalParams;
    }

    private IFiskalService getFiskalService(FiskalParams fiskalParams) {
        return FiskalServiceFactory.create(fiskalParams);
    }

    public boolean isInProduction() {
        return getFiskalParams().isInProduction();
    }

    public String getCertificate() throws FiskalError {
        return getFiskalParams().getCertificate().toString();
    }

    public boolean hasCertificate() {

        if (country == Country.CROATIA) {
            return getFiskalService(getFiskalParams()).hasCertificate();

        } else if (country == Country.SLOVENIA) {
            try {
                // getKeyStoreInputStream wraps a missing keystore file in a RuntimeException. It
                // is caught here so that a missing file reads as "no certificate".
                return getFiskalParams().getKeyStoreInputStream() != null ? true : false;
            } catch (RuntimeException e) {
                return false;
            }

        } else if (country == Country.MONTENEGRO) {
            return getFiskalService(getFiskalParams()).hasCertificate();

        } else if (country == Country.SERBIA) {
            // Serbia is treated as always having a certificate, and ParamsRS always reports
            // production. As a result, the demo VAT substitution above never applies there.
            return true;
        }

        return false;
    }

    public boolean isValidPassword(String password) {
        if (country == Country.CROATIA) {
            IFiskalService service = getFiskalService(getFiskalParams());
            return service.isValidPassword(password);

        } else if (country == Country.SLOVENIA) {
            try {
                return getFiskalParams().getCertificate(password) != null ? true : false;

            } catch (Exception e) {
                Log.debugWithThrowable(LOG, "error validating password", e);
                return false;
            }

        } else if (country == Country.MONTENEGRO) {
            IFiskalService service = getFiskalService(getFiskalParams());
            return service.isValidPassword(password);

        } else if (country == Country.SERBIA) {
            IFiskalService service = getFiskalService(getFiskalParams());
            return service.isValidPassword(password);
        }

        return false;
    }

    /**
     * Echo Fiscalization Service
     *
     * @throws BusinessError
     * @throws FiskalError
     */
    public void testEcho() throws BusinessError, FiskalError {
        if (AppSettings.getCountry() == Country.CROATIA) {
            try {
                IFiskalService service = getFiskalService(new ParamsHR());
                Date requestUts = new Date();
                // The echo text mixes XML-special characters with non-ASCII letters in upper and
                // lower case. The echo is logged whether or not it succeeded.
                boolean success = service.invokeEcho("<> 1234567890 ABC&abc \u0160\u0110\u010c\u0106\u017d&\u0161\u0111\u010d\u0107\u017e <>");
                Date responseUts = new Date();
                logEchoIsideAutonomousTransaction(requestUts, responseUts);
                if (!success) {
                    throw new BusinessError(R.string.error_fiskal_echo);
                }
            } catch (RuntimeException e) {
                Monitor.signal(e);
                throw new FiskalError(R.string.error_fiskal_invoke_arg, e, (Object) e.getMessage());
            }

        } else if (AppSettings.getCountry() == Country.SLOVENIA) {
            try {
                FiscalizationClient client = getFiscalizationClientSI();
                Date requestUts = new Date();
                // The Slovenian echo sends an empty request. Success is the absence of an
                // exception.
                client.execute((String) null); // Just sends empty request
                Date responseUts = new Date();
                // An exception is thrown if something went wrong.
                logEchoIsideAutonomousTransaction(requestUts, responseUts);
            } catch (Exception e) {
                throw new FiskalError(R.string.error_fiskal_echo, e, (Object) e.getMessage());
            }
        } else if (AppSettings.getCountry() == Country.SERBIA){
            try {
                IFiskalService service = getFiskalService(new ParamsRS());
                Date requestUts = new Date();
                // Serbia has no echo, so the status call stands in for it, and a null status
                // counts as failure.
                Status.StatusResponse statusResponse = service.invokeStatus();
                Date responseUts = new Date();
                logEchoIsideAutonomousTransaction(requestUts, responseUts);
                if (statusResponse == null) {
                    throw new BusinessError(R.string.error_fiskal_echo);
                }
            } catch (Exception e) {
                throw new FiskalError(R.string.error_fiskal_echo, e, (Object) e.getMessage());
            }
        }
    }

    /**
     * ENU register request
     *
     * @throws BusinessError
     * @throws FiskalError
     */
    public FiskalME.EnuReposnse registerEnu(FiskalME.EnuRequest enuRequest) throws BusinessError, FiskalError {

        if (AppSettings.getCountry() == Country.MONTENEGRO) {
            try {
                IFiskalService service = getFiskalService(new ParamsME());
                FiskalME.EnuReposnse enuResponse = service.registerEnu(enuRequest);

                String responseErrorCode = null;
                String responseErrorMessage = null;
                if (enuResponse.greske != null) {
                    // Only the first returned error is kept for the log.
                    responseErrorCode = enuResponse.greske[0].sifraGreske;
                    responseErrorMessage = enuResponse.greske[0].porukaGreske;
                }
                // Log request types used in this class: D for ENU registration, C for cash
                // deposit, R for an invoice, P for a premise or other non-invoice request, and E
                // for echo.
                logRequestIsideAutonomousTransaction('D', enuRequest.header.idPoruke,
                        enuRequest.header.datumVrijeme, enuResponse.zaglavlje.idPoruke,
                        enuResponse.zaglavlje.datumVrijeme, null, null, null, responseErrorCode,
                        responseErrorMessage, enuResponse.rawRequest, enuResponse.rawResponse);
                return enuResponse;
            } catch (RuntimeException e) {
                Monitor.signal(e);
                throw new FiskalError(R.string.error_fiskal_invoke_arg, e, (Object) e.getMessage());
            }
        }
        // Returns null in any country other than Montenegro.
        return null;
    }

    /**
     * Cash deposit register request
     *
     * @throws FiskalError
     * @throws BusinessError
     */
    public FiskalME.CashDepositResponse registerCashDeposit(FiskalME.CashDepositRequest cashDepositRequest) throws FiskalError, BusinessError {

        if (AppSettings.getCountry() == Country.MONTENEGRO) {
            try {
                EnuDevice enuDevice = AppSettings.getEnuDevice();
                if (enuDevice == null) {
                    throw new BusinessError(R.string.error_fiscal_missing_enu_device);
                } else if (!enuDevice.is_active) {
                    throw new BusinessError(R.string.error_fiscal_enu_device_not_active);
                }

                // The deposit is saved locally before the service call, so it stays stored even
                // when the call fails.
                cashDepositRequest.cashDeposit.save();

                IFiskalService service = getFiskalService(new ParamsME());
                FiskalME.CashDepositResponse cashDepositResponse = service.registerCashDeposit(cashDepositRequest);

                String responseErrorCode = null;
                String responseErrorMessage = null;
                if (cashDepositResponse.greske != null) {
                    responseErrorCode = cashDepositResponse.greske[0].sifraGreske;
                    responseErrorMessage = cashDepositResponse.greske[0].porukaGreske;
                }
                logRequestIsideAutonomousTransaction('C', cashDepositRequest.header.idPoruke,
                        cashDepositRequest.header.datumVrijeme, cashDepositResponse.zaglavlje.idPoruke,
                        cashDepositResponse.zaglavlje.datumVrijeme, null, null, null, responseErrorCode,
                        responseErrorMessage, cashDepositResponse.rawRequest, cashDepositResponse.rawResponse);
                return cashDepositResponse;
            } catch (RuntimeException e) {
                Monitor.signal(e);
                throw new FiskalError(R.string.error_fiskal_invoke_arg, e, (Object) e.getMessage());
            }
        }
        return null;
    }

    /**
     * Performs business logic checks on invoice before conducting fiscalization.
     *
     * @throws BusinessError
     */
    public void checkAndPrepareInvoice(Invoice invoice) throws BusinessError {

        if (invoice == null) {
            throw new BusinessError(R.string.error_invoice_not_found);
        }

        // The invoice is modified in place with the default unit. Saving it is left to the caller.
        if (invoice.company_unit_id == null) {
            CompanyUnit defaultUnit = AppSettings.getCompanyUnit();
            if (defaultUnit == null) {
                throw new BusinessError(R.string.error_invoice_missing_company_unit);
            }
            invoice.company_unit_id = defaultUnit.id;
        }

        if (AppSettings.isFiscalizationRequired()) {
            CompanyUnit unit = CompanyUnit.get(invoice.company_unit_id);
            // A unit id that no longer resolves to a unit passes this check. Only a found,
            // inactive unit is rejected.
            if (unit != null && !unit.is_active) {
                throw new BusinessError(R.string.error_invoice_company_unit_not_active);
            }
        }

        if (invoice.total_amount_with_tax == null) {
            throw new BusinessError(R.string.error_invoice_missing_total);
        }

        if (invoice.getPaymentTypes().size() == 0) {
            throw new BusinessError(R.string.error_invoice_missing_payment_type);
        }

        User user = User.get(invoice.user_id);
        if (user == null) {
            throw new BusinessError(R.string.error_invoice_missing_user);
        }

        // The operator OIB is checked only while fiscalization is active. fiskalizirajRacun checks
        // it unconditionally.
        if (AppSettings.isFiscalizationRequired()) {
            TaxValidator validator = new TaxValidator(AppSettings.getCountry());
            if (Format.isEmpty(user.oib)) {
                throw new BusinessError(R.string.error_invoice_missing_user_oib);
            }
            if (!validator.validate(user.oib)) {
                throw new BusinessError(R.string.error_invoice_invalid_user_oib);
            }
        }
    }

    /**
     * Checks if cancel data (company unit and user vat) is available and correct.
     *
     * @throws BusinessError
     */
    public void checkIfDataForCancelAvailable() throws BusinessError {

        CompanyUnit defaultUnit = AppSettings.getCompanyUnit();
        if (defaultUnit == null) {
            throw new BusinessError(R.string.error_invoice_missing_company_unit);
        }

        if (AppSettings.isFiscalizationRequired() && !defaultUnit.is_active) {
            throw new BusinessError(R.string.error_invoice_company_unit_not_active);
        }

        // Checks the logged-in user rather than an invoice's user, because a cancellation is
        // issued by whoever is signed in.
        User user = Login.getCurrentUser();
        if (user == null) {
            throw new BusinessError(R.string.error_invoice_missing_user);
        }

        if (AppSettings.isFiscalizationRequired()) {
            TaxValidator validator = new TaxValidator(AppSettings.getCountry());
            if (Format.isEmpty(user.oib)) {
                throw new BusinessError(R.string.error_invoice_missing_user_oib);
            }
            if (!validator.validate(user.oib)) {
                throw new BusinessError(R.string.error_invoice_invalid_user_oib);
            }
        }
    }

    /**
     * Performs ZKI generation.
     *
     * @param invoice_uts
     * @param invoiceNumber
     * @param total_amount_with_tax
     * @return ZKI code in the case of success.
     * @throws FiskalError
     */
    public String generateZki(Date invoice_uts, InvoiceNumber invoiceNumber, BDecimal total_amount_with_tax) throws BusinessError, FiskalError {

        if (invoiceNumber == null) {
            throw new BusinessError(R.string.error_invoice_missing_number);
        }

        // The Croatian invoice number object is built for every country but is used only in the
        // Croatian branch.
        eu.ralsaren.fiscalization.hr.Fiskal.BrojRacuna brojRacuna = new eu.ralsaren.fiscalization.hr.Fiskal.BrojRacuna(invoiceNumber.getNumber(), invoiceNumber.getCompanyUnitRef(), invoiceNumber.getDeviceNumber());
        if (AppSettings.getCountry() == Country.CROATIA) {
            IFiskalService service = getFiskalService(getFiskalParams());
            try {
                // Croatia signs the amount as a double. Slovenia and Montenegro sign a string of
                // the rounded amount.
                return service.generateZKI(getCompanyVat(), invoice_uts, brojRacuna, total_amount_with_tax.doubleValue());
            } catch (RuntimeException e) {
                Monitor.signal(e);
                throw new FiskalError(R.string.error_fiskal_invoke_arg, e, (Object) e.getMessage());
            }
        } else if (AppSettings.getCountry() == Country.SLOVENIA) {
            // toPlainString never uses exponent notation, so the signed text is always plain
            // digits. For example, 1E+3 becomes "1000".
            BigDecimal total_amount = total_amount_with_tax.round2();
            ZOICreator creator = new ZOICreator(getCompanyVat(), String.valueOf(invoiceNumber.getNumber()), invoiceNumber.getCompanyUnitRef(), String.valueOf(invoiceNumber.getDeviceNumber()), total_amount.toPlainString(), invoice_uts, getFiskalParams().getPrivateKey());
            try {
                return creator.generate();
            } catch (Exception e) {
                Monitor.signal(e);
                throw new FiskalError(R.string.error_fiskal_invoke_arg, e, (Object) e.getMessage());
            }

        } else if (AppSettings.getCountry() == Country.MONTENEGRO) {
            EnuDevice enuDevice = AppSettings.getEnuDevice();

            String issuerTIN = enuDevice.pib;
            Date dateTimeCreated = invoice_uts;
            String invNum = String.valueOf(invoiceNumber.getNumber());
            String businessUnitCode = enuDevice.business_premise_code;
            String tcrCode = enuDevice.enu_code;
            String softCode = enuDevice.software_code;
            String amount = total_amount_with_tax.round2().toPlainString();

            IKOFCreator creator = new IKOFCreator(issuerTIN, dateTimeCreated, invNum, businessUnitCode, tcrCode, softCode, amount, getFiskalParams().getPrivateKey());
            try {
                return creator.generate();
            } catch (Exception e) {
                Monitor.signal(e);
                throw new FiskalError(R.string.error_fiskal_invoke_arg, e, (Object) e.getMessage());
            }
        } else if (AppSettings.getCountry() == Country.SERBIA){
            // Serbia computes no protective code locally. The constant "OK" is stored in its
            // place.
            return "OK";
        }

        // Reached only for a country outside the four.
        throw new BusinessError(R.string.error_invoice_fiscalization_procedure_unknown);
    }

    /**
     * Fiscalizes indicated invoice (Croatia, Slovenia, Montenegro, Serbia).
     *
     * @param invoiceId Id of the invoice.
     * @return JIR on success, Exception on error.
     * @throws FiskalError
     * @throws BusinessError
     */
    public String fiskalizirajRacun(long invoiceId) throws FiskalError, BusinessError {

        Invoice invoice = Invoice.get(invoiceId);
        if (invoice == null) {
            throw new BusinessError(R.string.error_invoice_not_found);
        }

        if (invoice.company_unit_id == null) {
            throw new BusinessError(R.string.error_invoice_missing_company_unit);
        }

        CompanyUnit unit = CompanyUnit.get(invoice.company_unit_id);
        if (unit != null && !unit.is_active) {
            throw new BusinessError(R.string.error_invoice_company_unit_not_active);
        }

        if (invoice.total_amount_with_tax == null) {
            throw new BusinessError(R.string.error_invoice_missing_total);
        }

        User user = User.get(invoice.user_id);
        TaxValidator validator = new TaxValidator(AppSettings.getCountry());

        if (user == null) {
            throw new BusinessError(R.string.error_invoice_missing_user);
        }
        if (Format.isEmpty(user.oib)) {
            throw new BusinessError(R.string.error_invoice_missing_user_oib);
        }
        if (!validator.validate(user.oib)) {
            throw new BusinessError(R.string.error_invoice_invalid_user_oib);
        }

        // The number is checked before dispatch. Serbia needs it for invoiceNumber, and the other
        // countries for the invoice identifier.
        InvoiceNumber num = invoice.getInvoiceNumber();
        if (num == null) {
            throw new BusinessError(R.string.error_invoice_missing_number);
        }

        if (AppSettings.getCountry() == Country.CROATIA) {

            return fiscalizeHR(invoice, num, user);

        } else if (AppSettings.getCountry() == Country.SLOVENIA) {

            return fiscalizeSI(invoice, num, user);

        } else if (AppSettings.getCountry() == Country.MONTENEGRO) {

            return fiscalizeME(invoice, num, user);

        } else if (AppSettings.getCountry() == Country.SERBIA) {

            return fiscalizeRS(invoice, num, user, false);
        }

        throw new BusinessError("The country" + AppSettings.getCountry() + " is does not support fiscalization");
    }


    public String fiscalizeInvoiceCopy(long invoiceId) throws FiskalError, BusinessError {
        Invoice invoice = Invoice.get(invoiceId);
        if (invoice == null) {
            throw new BusinessError(R.string.error_invoice_not_found);
        }

        // The user is not checked here. fiscalizeRS does not use it.
        User user = User.get(invoice.user_id);

        InvoiceNumber num = invoice.getInvoiceNumber();
        if (num == null) {
            throw new BusinessError(R.string.error_invoice_missing_number);
        }

        if (AppSettings.getCountry() == Country.SERBIA) {
            return fiscalizeRS(invoice, num, user, true);
        }

        throw new BusinessError("The country" + AppSettings.getCountry() + " is does not support fiscalization");
    }

    /**
     * Performs a call to Serbia's fiscal service. Returns the invoice number from the
     * InvoiceResultWrapper result, which is also the jir_code of the invoice.
     *
     * @param invoice
     * @param num
     * @return String
     *
     */
    private String fiscalizeRS(Invoice invoice, InvoiceNumber num, User user , boolean isCopy) throws BusinessError, FiskalError {
        eu.ralsaren.fiscalization.rs.Invoice.InvoiceRequest i = new eu.ralsaren.fiscalization.rs.Invoice.InvoiceRequest();

        if (isCopy){
            // isCopy takes priority over is_canceled for the reference fields. transactionType
            // below still follows is_canceled, so a copy of a canceled invoice goes out as a
            // REFUND. Copies and refunds carry the current time as their issue time, while a
            // normal sale keeps invoice_uts.
            i.referentDocumentDT = invoice.invoice_uts;
            i.referentDocumentNumber = invoice.jir_code;
            i.dateAndTimeOfIssue = new Date();
        }
        else if (invoice.is_canceled){
            i.referentDocumentDT = invoice.invoice_uts;
            i.referentDocumentNumber = invoice.canceled_invoice_jir_code;
            i.dateAndTimeOfIssue = new Date();
        }
        else {
            i.dateAndTimeOfIssue = invoice.invoice_uts;
        }
        i.cashier = "105128126";
        // A subject on the invoice takes precedence. If a subject exists without vat_number, no
        // buyer id is sent and the partner is not consulted.
        MoveSubject subject = invoice.getInvoiceSubject();
        if(subject != null) {
            if (subject.vat_number != null) {
                i.buyerId = subject.vat_number;
            }
        }
        else if (invoice.partner_id != null) {
                Partner partner = Partner.get(invoice.partner_id);
                if (partner != null && partner.oib != null) {
                    i.buyerId = partner.oib;
                }
        }

        // The training flag overrides everything else, so a copy sent in training mode is typed
        // TRAINING, not COPY.
        if (AppSettings.isFiskalTraining()) {
            i.invoiceType = eu.ralsaren.fiscalization.rs.Invoice.InvoiceType.TRAINING;
        } else if (isCopy){
            i.invoiceType = eu.ralsaren.fiscalization.rs.Invoice.InvoiceType.COPY;
        } else {
            i.invoiceType = eu.ralsaren.fiscalization.rs.Invoice.InvoiceType.NORMAL;
        }

        if (invoice.is_canceled) {
            i.transactionType = eu.ralsaren.fiscalization.rs.Invoice.TransactionType.REFUND;
        } else {
            i.transactionType = eu.ralsaren.fiscalization.rs.Invoice.TransactionType.SALE;
        }

        ArrayList<eu.ralsaren.fiscalization.rs.Invoice.Payment> payments = new ArrayList<>();
        ArrayList<InvoicePaymentType> paymentTypes = invoice.getPaymentTypes();
        for (InvoicePaymentType paymentType : paymentTypes) {
            PaymentType pt = PaymentType.get(paymentType.payment_type_id);
            // The amount sent is net of change given back. For example, 50.00 paid with 12.30
            // returned is sent as 37.70.
            BDecimal amountToPay = paymentType.amount;
            if (paymentType.return_amount != null) {
                amountToPay = amountToPay.subtract(paymentType.return_amount);
            }

            eu.ralsaren.fiscalization.rs.Invoice.Payment payment = new eu.ralsaren.fiscalization.rs.Invoice.Payment();
            payment.amount = amountToPay.doubleValue();
            payment.paymentType = eu.ralsaren.fiscalization.rs.Invoice.paymentMethodToPaymentType(pt.payment_method);
            payments.add(payment);
        }
        i.payments = payments.toArray(new eu.ralsaren.fiscalization.rs.Invoice.Payment[payments.size()]);

        i.invoiceNumber = String.valueOf(num.getNumber());

        i.options = new eu.ralsaren.fiscalization.rs.Invoice.Options();
        i.options.omitQRCodeGen = "1";
        i.options.omitTextualRepresentation = "0";

        ArrayList<eu.ralsaren.fiscalization.rs.Invoice.Item> items = new ArrayList<>();
        ArrayList<InvoiceItem> invoiceItems = invoice.getInvoiceItems();
        for (InvoiceItem invoiceItem : invoiceItems) {
            eu.ralsaren.fiscalization.rs.Invoice.Item item = new eu.ralsaren.fiscalization.rs.Invoice.Item();
            item.name = invoiceItem.product_name;
            item.quantity = invoiceItem.quantity.doubleValue();
            item.unitPrice = invoiceItem.price.round2().doubleValue();

            TaxEntity[] taxes = TaxEntity.findByTaxGroup(invoiceItem.tax_group_id).toArray(new TaxEntity[0]);
            String[] labels = new String[taxes.length];
            for (int c = 0; c < taxes.length; c++) {
                labels[c] = taxes[c].taxRef;
            }
            item.labels = labels;
            // The line total is the rounded unit price times quantity, computed in double. For
            // example, 3.333 rounds to 3.33, and with quantity 3 the total is about 9.99. The
            // discount is sent separately and only when discount_factor is above zero.
            item.totalAmount = invoiceItem.price.round2().doubleValue() * invoiceItem.quantity.doubleValue();
            if (invoiceItem.discount_factor != null && invoiceItem.discount_factor.above(BDecimal.ZERO)) {
                item.discount = invoiceItem.getDiscountValue().doubleValue();
            }
            items.add(item);
        }
        i.items = items.toArray(new eu.ralsaren.fiscalization.rs.Invoice.Item[items.size()]);
        try {
            IFiskalService service = getFiskalService(getFiskalParams());
            eu.ralsaren.fiscalization.rs.Invoice.InvoiceResultWrapper result = service.invoke(i);
            // The log is written before the response is checked, so failed Serbian calls also
            // leave a log row. The same order is used for every other request type here.
            logRequestIsideAutonomousTransaction(i, result, invoice.id);
            checkResponseThrowError(i, result);
            // The number assigned by the service is returned and becomes the invoice's jir_code.
            return result.result.invoiceNumber;
        } catch (RuntimeException e) {
            Monitor.signal(e);
            throw new FiskalError(R.string.error_fiskal_invoke_arg, e, (Object) e.getMessage());
        }
    }

    /**
     * Performs a call to Slovenian fiscal authority for fiscalization. In response, a JIR or an Exception will be returned.
     *
     * @param invoice
     * @param num
     * @return JIR on success, Exception on error
     */
    private String fiscalizeSI(Invoice invoice, InvoiceNumber num, User user) throws BusinessError, FiskalError {

        // VKR fiscalization data
        if (invoice.adVKRInvoiceDate != null && invoice.acVKRInvoiceNumber != null) {
            SalesBookInvoice i = new SalesBookInvoice();
            // TaxNumber is parsed as an int, so the company VAT must be digits only and fit in an
            // int. Otherwise a NumberFormatException escapes this method.
            i.TaxNumber = Integer.parseInt(getCompanyVat());
            i.setIssueDate(invoice.adVKRInvoiceDate);
            i.SalesBookIdentifier = new SalesBookInvoice.SalesBookIdentifier();
            i.SalesBookIdentifier.InvoiceNumber = invoice.acVKRInvoiceNumber;
            i.SalesBookIdentifier.SetNumber = invoice.acVKRSetNumber;
            i.SalesBookIdentifier.SerialNumber = invoice.acVKRSerialNumber;
            i.BusinessPremiseID = num.getCompanyUnitRef();

            // A positive vet insurance amount is reported as returns and subtracted from the
            // payment. For example, 100.00 with 30.00 insurance gives a payment of 70.00.
            i.InvoiceAmount = invoice.total_amount_with_tax.round2();

            InvoiceVetInsurance vetInsurance = invoice.getInvoiceVetInsurance();
            if (vetInsurance != null && vetInsurance.insurance_factor.above(BDecimal.ZERO) && vetInsurance.insurance_amount.above(BDecimal.ZERO)) {
                i.ReturnsAmount = vetInsurance.insurance_amount.round2();
                i.PaymentAmount = i.InvoiceAmount.subtract(i.ReturnsAmount);
            } else {
                i.PaymentAmount = invoice.total_amount_with_tax.round2();
            }

            i.TaxesPerSeller = getTaxesPerSeller(invoice);

            MoveSubject subject = invoice.getInvoiceSubject();
            if (subject != null) {
                if (subject.vat_number != null) {
                    i.CustomerVATNumber = subject.vat_number;
                }
            } else if (invoice.partner_id != null) {
                Partner partner = Partner.get(invoice.partner_id);
                if (partner != null && partner.oib != null) {
                    i.CustomerVATNumber = partner.oib;
                }
            }

            // A canceled invoice with a total of zero or below references the invoice it cancels.
            // If that invoice was itself a sales-book invoice, the reference uses the sales-book
            // form.
            if (invoice.is_canceled && (invoice.total_amount_with_tax.below(0) || invoice.total_amount_with_tax.same(0))) {
                Invoice referencedInvoice = invoice.getCanceled();
                if (referencedInvoice.acVKRInvoiceNumber != null) {
                    i.ReferenceSalesBook = new ArrayList<ReferenceSalesBook>();
                    i.ReferenceSalesBook.add(getReferencedCanceledSalesbook(referencedInvoice));
                } else {
                    i.ReferenceInvoice = new ArrayList<ReferenceInvoice>();
                    i.ReferenceInvoice.add(getReferencedCanceledInvoice(referencedInvoice));
                }

                // On a cancellation the insurance amount is negative. For example, -100.00 with
                // -30.00 insurance gives a payment of -70.00.
                if (vetInsurance != null && vetInsurance.insurance_factor.above(BDecimal.ZERO) && vetInsurance.insurance_amount.below(BDecimal.ZERO)) {
                    i.ReturnsAmount = vetInsurance.insurance_amount.round2();
                    i.PaymentAmount = i.InvoiceAmount.subtract(i.ReturnsAmount);
                }
            }

            try {
                SalesBookInvoiceRequest r = new SalesBookInvoiceRequest(i, getNewFiscalizationHeader());
                FiscalizationClient client = getFiscalizationClientSI();
                FiscalizationResponse response = client.execute(r);
                String responseErrorCode = null;
                String responseErrorMessage = null;
                if (response.Error != null && response.Error.ErrorCode != null) {
                    responseErrorCode = response.Error.ErrorCode;
                }
                if (response.Error != null && response.Error.ErrorMessage != null) {
                    responseErrorMessage = response.Error.ErrorMessage;
                }
                logRequestIsideAutonomousTransaction('R', r.Header.MessageID, r.Header.DateTime, response.Header.MessageID, response.Header.DateTime, invoice.id, invoice.zki_code, response.UniqueInvoiceID, responseErrorCode, responseErrorMessage, response.rawRequest, response.rawResponse);
                checkResponseThrowError(response);
                // jir_code is set only on the in-memory invoice. Nothing in this method saves it.
                invoice.jir_code = response.UniqueInvoiceID;
                return response.UniqueInvoiceID;
            } catch (UnrecoverableKeyException | KeyStoreException | SignatureException | InvalidKeyException e) {
                Monitor.signal(e);
                throw new FiskalError(R.string.error_fiskal_invoke, e, (Object) e.getMessage());
            } catch (IOException e) {
                Monitor.signal(e);
                throw new FiskalCallError(R.string.error_fiskal_invoke, e, (Object) e.getMessage());
            }

        } else {
            eu.ralsaren.fiscalization.si.entity.Invoice i = new eu.ralsaren.fiscalization.si.entity.Invoice();
            i.TaxNumber = Integer.parseInt(getCompanyVat());
            i.IssueDateTime = invoice.invoice_uts;
            i.NumberingStructure = eu.ralsaren.fiscalization.si.entity.Invoice.NumberingStructureEnum.B;

            i.InvoiceIdentifier = new eu.ralsaren.fiscalization.si.entity.Invoice.InvoiceIdentifier();
            i.InvoiceIdentifier.BusinessPremiseID = num.getCompanyUnitRef();
            i.InvoiceIdentifier.ElectronicDeviceID = String.valueOf(num.getDeviceNumber());

            i.InvoiceIdentifier.InvoiceNumber = String.valueOf(num.getNumber());

            i.InvoiceAmount = invoice.total_amount_with_tax.round2();

            InvoiceVetInsurance vetInsurance = invoice.getInvoiceVetInsurance();
            if (vetInsurance != null && vetInsurance.insurance_factor.above(BDecimal.ZERO) && vetInsurance.insurance_amount.above(BDecimal.ZERO)) {
                i.ReturnsAmount = vetInsurance.insurance_amount.round2();
                i.PaymentAmount = i.InvoiceAmount.subtract(i.ReturnsAmount);
            } else {
                i.PaymentAmount = invoice.total_amount_with_tax.round2();
            }

            i.TaxesPerSeller = getTaxesPerSeller(invoice);

            // The operator tax number sent is the company VAT, not the user's OIB.
            i.OperatorTaxNumber = Integer.parseInt(getCompanyVat());
            i.ProtectedID = invoice.zki_code;

            // SubsequentSubmit is set whenever the invoice is marked paid.
            if (invoice.is_paid) {
                i.SubsequentSubmit = true;
            }

            MoveSubject subject = invoice.getInvoiceSubject();
            if (subject != null) {
                if (subject.vat_number != null) {
                    i.CustomerVATNumber = subject.vat_number;
                }
            } else if (invoice.partner_id != null) {
                Partner partner = Partner.get(invoice.partner_id);
                if (partner != null && partner.oib != null) {
                    i.CustomerVATNumber = partner.oib;
                }
            }

            if (invoice.is_canceled && (invoice.total_amount_with_tax.below(0) || invoice.total_amount_with_tax.same(0))) {
                Invoice referencedInvoice = invoice.getCanceled();
                if (referencedInvoice.acVKRInvoiceNumber != null) {
                    i.ReferenceSalesBook = new ArrayList<ReferenceSalesBook>();
                    i.ReferenceSalesBook.add(getReferencedCanceledSalesbook(referencedInvoice));
                } else {
                    i.ReferenceInvoice = new ArrayList<ReferenceInvoice>();
                    i.ReferenceInvoice.add(getReferencedCanceledInvoice(referencedInvoice));
                }

                if (vetInsurance != null && vetInsurance.insurance_factor.above(BDecimal.ZERO) && vetInsurance.insurance_amount.below(BDecimal.ZERO)) {
                    i.ReturnsAmount = vetInsurance.insurance_amount.round2();
                    i.PaymentAmount = i.InvoiceAmount.subtract(i.ReturnsAmount);
                }
            }

            try {
                InvoiceRequest r = new InvoiceRequest(i, getNewFiscalizationHeader());
                FiscalizationClient client = getFiscalizationClientSI();
                FiscalizationResponse response = client.execute(r);
                String responseErrorCode = null;
                String responseErrorMessage = null;
                if (response.Error != null && response.Error.ErrorCode != null) {
                    responseErrorCode = response.Error.ErrorCode;
                }
                if (response.Error != null && response.Error.ErrorMessage != null) {
                    responseErrorMessage = response.Error.ErrorMessage;
                }
                logRequestIsideAutonomousTransaction('R', r.Header.MessageID, r.Header.DateTime, response.Header.MessageID, response.Header.DateTime, invoice.id, invoice.zki_code, response.UniqueInvoiceID, responseErrorCode, responseErrorMessage, response.rawRequest, response.rawResponse);
                checkResponseThrowError(response);
                invoice.jir_code = response.UniqueInvoiceID;
                return response.UniqueInvoiceID;
            } catch (UnrecoverableKeyException | KeyStoreException | SignatureException | InvalidKeyException e) {
                Monitor.signal(e);
                throw new FiskalError(R.string.error_fiskal_invoke, e, (Object) e.getMessage());
            } catch (IOException e) {
                Monitor.signal(e);
                throw new FiskalCallError(R.string.error_fiskal_invoke, e, (Object) e.getMessage());
            }
        }
    }

    private ReferenceInvoice getReferencedCanceledInvoice(Invoice referencedInvoice) {

        // Returns null for a sales-book invoice. Callers make the same acVKRInvoiceNumber test to
        // choose between this method and the sales-book one.
        if (referencedInvoice.acVKRInvoiceNumber == null) {
            ReferenceInvoice ref = new ReferenceInvoice();
            ref.ReferenceInvoiceIssueDateTime = referencedInvoice.invoice_uts;
            ref.ReferenceInvoiceIdentifier = new ReferenceInvoice.ReferenceInvoiceIdentifier();
            ref.ReferenceInvoiceIdentifier.BusinessPremiseID = referencedInvoice.getInvoiceNumber().getCompanyUnitRef();
            ref.ReferenceInvoiceIdentifier.ElectronicDeviceID = String.valueOf(referencedInvoice.getInvoiceNumber().getDeviceNumber());

            ref.ReferenceInvoiceIdentifier.InvoiceNumber = String.valueOf(referencedInvoice.getInvoiceNumber().getNumber());
            return ref;
        }

        return null;
    }

    private ReferenceSalesBook getReferencedCanceledSalesbook(Invoice referencedInvoice) {
        if (referencedInvoice.acVKRInvoiceNumber != null) {
            ReferenceSalesBook ref = new ReferenceSalesBook();
            // Locale.US keeps the date digits ASCII whatever the device locale is.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            ref.ReferenceSalesBookIssueDate = sdf.format(referencedInvoice.adVKRInvoiceDate);
            ref.ReferenceSalesBookIdentifier = new ReferenceSalesBook.ReferenceSalesBookIdentifier();
            ref.ReferenceSalesBookIdentifier.InvoiceNumber = referencedInvoice.acVKRInvoiceNumber;
            ref.ReferenceSalesBookIdentifier.SerialNumber = referencedInvoice.acVKRSerialNumber;
            ref.ReferenceSalesBookIdentifier.SetNumber = referencedInvoice.acVKRSetNumber;
            return ref;
        }

        return null;
    }

    private ArrayList<TaxesPerSeller> getTaxesPerSeller(Invoice invoice) throws BusinessError {

        SparseArray<InvoiceTax> taxes = invoice.getInvoiceTaxes();
        ArrayList<TaxesPerSeller> list = new ArrayList<>();

        TaxesPerSeller t = new TaxesPerSeller(); // This support does not support multiple sellers. If needed in future, multiple objects
        list.add(t);                             // can be created, one for each seller (each product group might be a separate seller).

        BDecimal otherTaxesAmount = BDecimal.ZERO;
        BDecimal exemptVatTaxableAmount = BDecimal.ZERO;
        BDecimal nontaxableAmount = BDecimal.ZERO;

        if (invoice.is_in_pdv) {
            for (int i = 0; i < taxes.size(); i++) {
                InvoiceTax itax = taxes.valueAt(i);
                TaxEntity tax = itax == null ? null : itax.getTax();
                if (itax != null && tax != null && tax.factor != null && itax.base_amount != null && itax.tax_amount != null) {
                    // The VAT rate is the factor times 100, so 0.22 is sent as 22.00. Zero-rate
                    // VAT counts as exempt, DDV_NON_TAXABLE counts as non-taxable, and any other
                    // tax type adds its tax amount to OtherTaxesAmount.
                    if (tax.taxType == TaxType.PDV && !tax.factor.same(0)) { // we skip trough exempt taxes. Only taxes sent are the ones that are normal PDV with factor > 0
                        TaxesPerSeller.Vat vat = new TaxesPerSeller.Vat();
                        vat.TaxRate = tax.factor.multiply(BDecimal.HUNDRED).round2();
                        vat.TaxableAmount = itax.base_amount.round2(); // Base amount.
                        vat.TaxAmount = itax.tax_amount.round2();
                        if (t.VAT == null) {
                            t.VAT = new ArrayList<>();
                        }
                        t.VAT.add(vat);
                    } else if (tax.taxType == TaxType.PDV) { // exempt ones should be here
                        exemptVatTaxableAmount = exemptVatTaxableAmount.add(itax.base_amount);
                    } else if (tax.taxType == TaxType.DDV_NON_TAXABLE) {
                        nontaxableAmount = nontaxableAmount.add(itax.base_amount);
                    } else {
                        otherTaxesAmount = otherTaxesAmount.add(itax.tax_amount); // sent as OtherTaxesAmount when above 0
                    }
                } else {
                    // Any invoice tax missing its tax, factor, base or amount aborts the whole
                    // request.
                    throw new BusinessError(R.string.error_invoice_invalid_tax);
                }
            }
        } else {
            // An issuer outside VAT reports the whole gross total as exempt.
            exemptVatTaxableAmount = invoice.total_amount_with_tax;
        }

        // The three sums are sent only when above zero. On a cancellation with negative amounts
        // they are left out.
        if (otherTaxesAmount.above(0)) {
            t.OtherTaxesAmount = otherTaxesAmount.round2();
        }
        if (exemptVatTaxableAmount.above(0)) {
            t.ExemptVATTaxableAmount = exemptVatTaxableAmount.round2();
        }
        if (nontaxableAmount.above(0)) {
            t.NontaxableAmount = nontaxableAmount.round2();
        }

        return list;
    }

    /**
     * Performs a call to Croatian fiscal authority for fiscalization.
     *
     * @param invoice
     * @param num
     * @param user
     * @return JIR on success, throws exception on error
     * @throws FiskalError
     * @throws BusinessError
     */
    private String fiscalizeHR(Invoice invoice, InvoiceNumber num, User user) throws FiskalError, BusinessError {
        eu.ralsaren.fiscalization.hr.Fiskal.Racun racun = createCroatiaRacun(invoice, num, user, null, null);
        try {
            IFiskalService service = getFiskalService(getFiskalParams());
            eu.ralsaren.fiscalization.hr.Fiskal.RacunZahtjev zahtjev = new eu.ralsaren.fiscalization.hr.Fiskal.RacunZahtjev(racun);
            eu.ralsaren.fiscalization.hr.Fiskal.RacunOdgovor odgovor = service.invoke(zahtjev);
            logRequestIsideAutonomousTransaction(zahtjev, odgovor, invoice.id);
            checkResponseThrowError(odgovor);
            return odgovor.jir;
        } catch (RuntimeException e) {
            Monitor.signal(e);
            throw new FiskalError(R.string.error_fiskal_invoke_arg, e, (Object) e.getMessage());
        }
    }

    /**
     * Provides all HR fiscal data for the provided invoice.
     *
     * @param invoice       Invoice, which will be used.
     * @param num           Invoice number used for the fiscal data.
     * @param user          User, who will be used in fiscal service.
     * @return Fiscal data in fiskal objects.
     * @throws BusinessError
     */
    private eu.ralsaren.fiscalization.hr.Fiskal.Racun createCroatiaRacun(Invoice invoice,
                                                                        InvoiceNumber num,
                                                                        User user,
                                                                        eu.ralsaren.fiscalization.hr.Fiskal.NacinPlacanja overridePaymentMethod,
                                                                        String overrideBuyerOib) throws BusinessError {
        eu.ralsaren.fiscalization.hr.Fiskal.NacinPlacanja nacinPlacanja;
        if (overridePaymentMethod != null) {
            nacinPlacanja = overridePaymentMethod;
        } else {
            // A single payment type maps directly. Several payment types are reported as OSTALO.
            nacinPlacanja = determinePaymentFromInvoice(invoice);
        }
        if (nacinPlacanja == null) {
            throw new BusinessError(R.string.error_invoice_missing_payment_type);
        }

        SparseArray<InvoiceTax> taxes = invoice.getInvoiceTaxes();
        eu.ralsaren.fiscalization.hr.Fiskal.Racun r = new eu.ralsaren.fiscalization.hr.Fiskal.Racun();
        r.oib = getCompanyVat();
        r.uSustavuPdv = invoice.is_in_pdv;
        r.datumVrijeme = invoice.invoice_uts;
        r.oznakaSlijeda = eu.ralsaren.fiscalization.hr.Fiskal.OznakaSlijeda.NIVO_NAPLATNI_UREDJAJ;
        r.brojRacuna = new eu.ralsaren.fiscalization.hr.Fiskal.BrojRacuna(num.getNumber(),
                num.getCompanyUnitRef(), num.getDeviceNumber());
        if (invoice.is_in_pdv) {
            // VAT entries are sent only for issuers in VAT, while PNP and other taxes are always
            // collected. makePorezArray rejects an incomplete tax of any type, not only of the
            // requested one.
            r.pdv = makePorezArray(taxes, TaxType.PDV);
        }
        r.pnp = makePorezArray(taxes, TaxType.PNP);
        r.ostaliPorezi = makePorezArray(taxes, TaxType.OSTALO);
        r.iznosOslobodjenjaPdv = 0.0; // We always send 0
        r.iznosMarza = calcIznosMarza(invoice).doubleValue();
        r.iznosNePodlijezeOporezivanju = 0.0; // We always send 0
        r.naknade = makeNaknadaArray(invoice);
        r.iznosUkupno = invoice.total_amount_with_tax.doubleValue();
        r.nacinPlacanja = nacinPlacanja;
        r.oibOperatera = user.oib;
        r.naknadnaDostava = false;
        r.paragonBrojRacuna = null;
        r.specificnaNamjena = null;
        r.zastitniKod = invoice.zki_code;

        // The buyer OIB defaults to an empty string, replaced by the override or the partner's OIB
        // when either is non-empty.
        r.oibPrimatelja = "";
        // A paragon number marks the invoice as delivered later.
        if (!TextUtils.isEmpty(invoice.paragon_invoice_number)) {
            r.paragonBrojRacuna = invoice.paragon_invoice_number;
            r.naknadnaDostava = true;
        }

        String buyerOib = !TextUtils.isEmpty(overrideBuyerOib) ? overrideBuyerOib : resolveInvoiceBuyerOib(invoice);
        if (!TextUtils.isEmpty(buyerOib)) {
            r.oibPrimatelja = buyerOib;
        }

        return r;
    }

    private eu.ralsaren.fiscalization.hr.Fiskal.NacinPlacanja determinePaymentFromInvoice(Invoice invoice) throws BusinessError {
        ArrayList<InvoicePaymentType> paymentTypes = invoice.getPaymentTypes();
        if (paymentTypes == null || paymentTypes.size() == 0) {
            throw new BusinessError(R.string.error_invoice_missing_payment_type);
        }
        if (paymentTypes.size() == 1) {
            // An unknown payment type id gives null here, which paymentTypeToNacinPlacanja
            // rejects.
            PaymentType pt = PaymentType.get(paymentTypes.get(0).payment_type_id);
            return paymentTypeToNacinPlacanja(pt);
        }
        return eu.ralsaren.fiscalization.hr.Fiskal.NacinPlacanja.OSTALO;
    }

    private String resolveInvoiceBuyerOib(Invoice invoice) {
        if (invoice == null || invoice.partner_id == null) {
            return null;
        }
        Partner partner = Partner.get(invoice.partner_id);
        return partner != null ? partner.oib : null;
    }

    public void submitCroatiaInvoiceChange(Invoice invoice,
                                           PaymentMethod originalPaymentMethod,
                                           PaymentMethod updatedPaymentMethod,
                                           String originalPartnerOib,
                                           String updatedPartnerOib,
                                           boolean paymentChanged,
                                           boolean partnerChanged) throws BusinessError, FiskalError {
        // Returns without any call when nothing changed or outside Croatia. The invoice must
        // already have a JIR, because the change refers to a fiscalized invoice.
        if (invoice == null || (!paymentChanged && !partnerChanged)) {
            return;
        }

        if (AppSettings.getCountry() != Country.CROATIA) {
            return;
        }

        if (TextUtils.isEmpty(invoice.jir_code)) {
            throw new BusinessError(R.string.error_invoice_not_fiscalized);
        }

        User user = User.get(invoice.user_id);
        if (user == null) {
            throw new BusinessError(R.string.error_invoice_missing_user);
        }

        InvoiceNumber num = invoice.getInvoiceNumber();
        if (num == null) {
            throw new BusinessError(R.string.error_invoice_missing_number);
        }

        eu.ralsaren.fiscalization.hr.Fiskal.NacinPlacanja previousPayment = null;
        if (originalPaymentMethod != null) {
            previousPayment = paymentMethodToNacinPlacanja(originalPaymentMethod);
        }
        if (previousPayment == null) {
            previousPayment = determinePaymentFromInvoice(invoice);
        }

        eu.ralsaren.fiscalization.hr.Fiskal.NacinPlacanja newPayment = null;
        if (paymentChanged) {
            if (updatedPaymentMethod != null) {
                newPayment = paymentMethodToNacinPlacanja(updatedPaymentMethod);
            } else {
                newPayment = determinePaymentFromInvoice(invoice);
            }
        }

        // An empty original OIB falls back to the partner currently on the invoice.
        String previousBuyerOib = !TextUtils.isEmpty(originalPartnerOib) ? originalPartnerOib : resolveInvoiceBuyerOib(invoice);
        String newBuyerOib = null;
        if (partnerChanged) {
            newBuyerOib = !TextUtils.isEmpty(updatedPartnerOib) ? updatedPartnerOib : resolveInvoiceBuyerOib(invoice);
        }

        // The invoice data is built with the previous payment method and buyer OIB. The new values
        // travel only in the promijenjeni fields set below.
        eu.ralsaren.fiscalization.hr.Fiskal.Racun racun = createCroatiaRacun(invoice, num, user, previousPayment, previousBuyerOib);

        if (paymentChanged) {
            racun.promijenjeniNacinPlacanja = newPayment;
        } else if (partnerChanged) {
            // A buyer-only change still has to carry a payment method, so the previous one is
            // repeated unchanged.
            racun.promijenjeniNacinPlacanja = previousPayment;
        } else {
            racun.promijenjeniNacinPlacanja = null;
        }

        racun.promijenjeniOibPrimatelja = partnerChanged ? newBuyerOib : null;

        IFiskalService service = getFiskalService(getFiskalParams());
        eu.ralsaren.fiscalization.hr.Fiskal.RacunOdgovor odgovor;
        // A partner change uses the general data-change request, which also carries any payment
        // change. A payment-only change uses the payment-method request.
        if (partnerChanged) {
            eu.ralsaren.fiscalization.hr.Fiskal.PromijeniPodatkeRacunaZahtjev zahtjev =
                    new eu.ralsaren.fiscalization.hr.Fiskal.PromijeniPodatkeRacunaZahtjev(racun);
            odgovor = service.invoke(zahtjev);
            // Neither change request is a RacunZahtjev, so its log row gets request type "P" and
            // no ZKI.
            logRequestIsideAutonomousTransaction(zahtjev, odgovor, invoice.id);
        } else {
            eu.ralsaren.fiscalization.hr.Fiskal.PromijeniNacPlacZahtjev zahtjev =
                    new eu.ralsaren.fiscalization.hr.Fiskal.PromijeniNacPlacZahtjev(racun);
            odgovor = service.invoke(zahtjev);
            logRequestIsideAutonomousTransaction(zahtjev, odgovor, invoice.id);
        }

        checkResponseThrowError(odgovor);
    }

    /**
     * Fiscalizes an ME invoice at the Montenegro fiscal service.
     *
     * @param invoice
     * @param num
     * @param user
     * @return JIR on success, throws exception on error
     * @throws FiskalError
     * @throws BusinessError
     */
    private String fiscalizeME(Invoice invoice, InvoiceNumber num, User user) throws FiskalError, BusinessError {

        EnuDevice enuDevice = AppSettings.getEnuDevice();
        if (enuDevice == null) {
            throw new BusinessError(R.string.error_fiscal_missing_enu_device);
        } else if (!enuDevice.is_active) {
            throw new BusinessError(R.string.error_fiscal_enu_device_not_active);
        }

        FiskalME.InvoiceME i = new FiskalME.InvoiceME();
        FiskalME.InvoiceRequest r = new FiskalME.InvoiceRequest(i);

        // A canceled invoice with a total of zero or below is corrective and must point at the
        // IKOF of the invoice it cancels. Without that IKOF, nothing is sent.
        if (invoice.is_canceled && (invoice.total_amount_with_tax.below(0) || invoice.total_amount_with_tax.same(0))) {
            Invoice referencedInvoice = invoice.getCanceled();
            if (referencedInvoice.zki_code == null) {
                throw new BusinessError(R.string.error_fiscal_reference_invoice_no_ikof);
            }
            i.CorrectiveInv = new FiskalME.CorrectiveInvType(referencedInvoice.zki_code, referencedInvoice.invoice_uts);
        }

        ArrayList<FiskalME.PayMethodType> payMethodTypes = new ArrayList<>();
        ArrayList<InvoicePaymentType> paymentTypes = invoice.getPaymentTypes();
        for (InvoicePaymentType paymentType : paymentTypes) {
            PaymentType pt = PaymentType.get(paymentType.payment_type_id);
            // As in Serbia, each payment is sent net of its return_amount.
            BDecimal amount = paymentType.amount;
            if (paymentType.return_amount != null) {
                amount = amount.subtract(paymentType.return_amount);
            }
            FiskalME.PayMethodType payMethodType = new FiskalME.PayMethodType(null,
                    EnumsME.PaymentMethodTypeSType.paymentMethodToPayMethodMeType(pt.payment_method),
                    amount, null);
            payMethodTypes.add(payMethodType);
        }
        i.PayMethods = payMethodTypes.toArray(new FiskalME.PayMethodType[payMethodTypes.size()]);

        i.Currency = null;

        String pib = enuDevice.pib;
        String name = AppSettings.getCompanyName();
        String address = AppSettings.getCompanyAddress();
        String town = AppSettings.getCompanyTown();
        Country country = AppSettings.getCountry();
        i.Seller = new FiskalME.SellerType(pib, name, address, town, country);

        if (invoice.partner_id != null) {
            Partner p = Partner.get(invoice.partner_id);
            i.Buyer = new FiskalME.BuyerType(p);
        }

        ArrayList<FiskalME.InvoiceItemType> invoiceItemsME = new ArrayList<>();
        ArrayList<InvoiceItem> invoiceItems = invoice.getInvoiceItems();
        for (InvoiceItem item : invoiceItems) {
            if (Format.isEmpty(item.tax_factor)) {
                throw new BusinessError(R.string.error_invoice_missing_tax_factor);
            }

            FiskalME.InvoiceItemType itemME = new FiskalME.InvoiceItemType(item);
            invoiceItemsME.add(itemME);
        }
        i.Items = invoiceItemsME;

        // One entry per invoice tax, each with the number of items whose tax group contains that
        // tax.
        i.SameTaxes = makeTaxMEList(invoice);

        // Invoice type:
        for (InvoicePaymentType paymentType : paymentTypes) {
            // CASH as soon as any payment maps to a cash type, otherwise NONCASH. With no payments
            // at all, TypeOfInv is left unset.
            PaymentType pt = PaymentType.get(paymentType.payment_type_id);
            EnumsME.PaymentMethodTypeSType ptME = EnumsME.PaymentMethodTypeSType.paymentMethodToPayMethodMeType(pt.payment_method);
            if (ptME.getType() == EnumsME.InvoiceSType.CASH) {
                i.TypeOfInv = EnumsME.InvoiceSType.CASH;
                break;
            }
            // Otherwise, non-cash.
            i.TypeOfInv = EnumsME.InvoiceSType.NONCASH;
        }

        if (invoice.is_canceled && (invoice.total_amount_with_tax.below(0) || invoice.total_amount_with_tax.same(0))) {
            i.InvType = EnumsME.InvSType.CORRECTIVE;
        } else {
            i.InvType = EnumsME.InvSType.INVOICE;
        }

        i.IsSimplifiedInv = false;

        i.IssueDateTime = invoice.invoice_uts;
        StringBuilder invNum = new StringBuilder();
        // The number is built as premise code, invoice number, year and ENU code, joined by "/".
        // For example, premise "bu1", number 57 and ENU "tc1" give "bu1/57/<year>/tc1".
        invNum.append(enuDevice.business_premise_code).append("/").append(invoice.invoice_num).append("/").append(Format.asFiskalYear(invoice.invoice_uts));
        invNum.append("/").append(enuDevice.enu_code);
        i.InvNum = invNum.toString();
        // invoice_num is unboxed to long and narrowed to int, so values above Integer.MAX_VALUE
        // wrap around.
        i.InvOrdNum = (int) ((long) invoice.invoice_num);
        i.TCRCode = enuDevice.enu_code;
        i.IsIssuerInVAT = invoice.is_in_pdv;
        // Issuers in VAT send a tax-free amount of zero and the VAT total. Other issuers send the
        // whole gross total as tax-free and no VAT total.
        if (i.IsIssuerInVAT) {
            i.TaxFreeAmt = BDecimal.ZERO;
        } else {
            // For issuers which are not in VAT system.
            i.TaxFreeAmt = invoice.total_amount_with_tax;
        }
        i.MarkUpAmt = BDecimal.ZERO;
        i.TotPriceWoVAT = invoice.total_amount;
        if (i.IsIssuerInVAT) {
            i.TotVATAmt = invoice.total_tax;
        }
        i.TotPrice = invoice.total_amount_with_tax;
        i.OperatorCode = user.operator_code;
        i.BusinUnitCode = enuDevice.business_premise_code;
        i.SoftCode = enuDevice.software_code;
        // enuDevice.enu_code is set above for InvoiceME.TCRCode

        i.IIC = invoice.zki_code;

        // Calculate signature.
        String issuerTIN = enuDevice.pib;
        Date dateTimeCreated = invoice.invoice_uts;
        String invoiceNumber = String.valueOf(invoice.invoice_num);
        String businessUnitCode = enuDevice.business_premise_code;
        String tcrCode = enuDevice.enu_code;
        String softCode = enuDevice.software_code;
        BigDecimal total_amount = invoice.total_amount_with_tax.round2();
        String totalPrice = total_amount.toPlainString();
        IKOFCreator creator = new IKOFCreator(issuerTIN, dateTimeCreated, invoiceNumber, businessUnitCode, tcrCode, softCode, totalPrice, getFiskalParams().getPrivateKey());
        try {
            IKOFCreator.IKOF ikofResult = creator.generateIKOF();
            // The signature is set only when the generated IKOF matches the invoice IIC.
            if (i.IIC.equals(ikofResult.ikof)) {
                i.IICSignature = ikofResult.signature;
            }
        } catch (Exception e) {
            Monitor.signal(e);
            // Any failure while recomputing the IKOF, including a null IIC, is reported as a code
            // mismatch.
            throw new FiskalError(R.string.error_fiskal_zki_not_equal);
        }
        if (!Format.isEmpty(invoice.note)) {
            i.Note = invoice.note;
        }
        i.IsReverseCharge = false;

        if (!TextUtils.isEmpty(invoice.paragon_invoice_number)) {
            i.ParagonBlockNum = invoice.paragon_invoice_number;
            i.SubseqDelivType = EnumsME.SubseqDelivTypeSType.NOINTERNET;
        }

        if (invoice.invoice_uts.compareTo(invoice.delivery_uts) != 0) {
            // Sent only when delivery differs from the invoice time. Both ends of the period are
            // the delivery time.
            FiskalME.SupplyDateOrPeriodType dateOrPeriod = new FiskalME.SupplyDateOrPeriodType(invoice.delivery_uts, invoice.delivery_uts);
            i.SupplyDateOrPeriod = dateOrPeriod;
        }

        if (invoice.invoice_uts.compareTo(invoice.payment_uts) != 0) {
            i.PayDeadline = invoice.payment_uts;
        }

        // MM/year
        StringBuilder taxPeriod = new StringBuilder();
        String year = Format.asFiskalYear(invoice.invoice_uts);
        // Date.getMonth() counts from 0, so 1 is added and the month is padded to two digits.
        // March gives getMonth() = 2 and the period "03/" followed by the year.
        taxPeriod.append(String.format("%02d", invoice.invoice_uts.getMonth() + 1)).append("/").append(year);
        i.TaxPeriod = taxPeriod.toString();

        // If the service succeeds, return JIR.
        try {
            IFiskalService service = getFiskalService(getFiskalParams());
            r.invoice = i;
            // The header time is set when the request object is created. If the invoice issue
            // time, as formatted for the service, differs from it, the invoice is flagged as
            // delivered later. The same flag is also set for paragon invoices above.
            if (!Format.asFiskalDateTimeString(r.invoice.IssueDateTime).equals(Format.asFiskalDateTimeString(r.header.datumVrijeme))) {
                i.SubseqDelivType = EnumsME.SubseqDelivTypeSType.NOINTERNET;
                r.invoice.SubseqDelivType = EnumsME.SubseqDelivTypeSType.NOINTERNET;
            }
            FiskalME.InvoiceResponse odgovor = service.invoke(r);
            logRequestIsideAutonomousTransaction(r, odgovor, invoice.id);
            checkResponseThrowError(odgovor);
            return odgovor.jir;
        } catch (RuntimeException e) {
            Monitor.signal(e);
            throw new FiskalError(R.string.error_fiskal_invoke_arg, e, (Object) e.getMessage());
        }
    }

    /**
     * Saves Company Unit changes and, if requested, reports them to fiscalization.
     *
     * @param businessUnit       Here is the current or the old business unit, which might or might not be active.
     * @param newData            Here is the new, most recent data.
     * @param performFiscal      Should the change be reported to fiscalization and the result stored to db.
     * @param onlyCloseBusinessUnit  Should an active business unit be closed.
     * @throws BusinessError
     * @throws FiskalError
     */
    public void handleCompanyUnitChangeAndCommit(CompanyUnit businessUnit, CompanyUnit newData, boolean performFiscal, boolean onlyCloseBusinessUnit) throws BusinessError, FiskalError {
        // Every branch saves the unit with has_pending_requests = true before any call to the
        // fiscal service, and clears the flag only after that call returns without throwing. If
        // the call fails, the unit stays flagged. The pending flag then forces the change branch
        // below to resend on the next save, even when no field differs.
        if (!businessUnit.is_active)
        {
            businessUnit.copyFrom(newData, false);
            if (businessUnit.activation_uts == null)
            {
                // An existing activation_uts is kept, so a retried registration reports the same
                // validity date as the first attempt.
                businessUnit.activation_uts = new Date();
            }
            businessUnit.has_pending_requests = true;
            businessUnit.saveAndCommit();

            if (performFiscal)
            {
                // registerNewCompanyUnit rejects an active unit, so is_active must stay false
                // until this call has succeeded.
                registerNewCompanyUnit(businessUnit);
                businessUnit.is_active = true;
                businessUnit.has_pending_requests = false;
                businessUnit.saveAndCommit();
            }
        }
        else
        {
            if (onlyCloseBusinessUnit)
            {
                businessUnit.copyFrom(newData, false);
                businessUnit.has_pending_requests = true;
                businessUnit.saveAndCommit();

                if (performFiscal)
                {
                    // closeCompanyUnit requires an active unit, so is_active is cleared only after
                    // the close request succeeds. With performFiscal false the unit stays active
                    // and pending.
                    closeCompanyUnit(businessUnit);
                    businessUnit.is_active = false;
                    businessUnit.has_pending_requests = false;
                    businessUnit.saveAndCommit();
                }
            }
            else
            {
                // Only these fields trigger a resend. Changes to any other field are not saved by
                // this branch unless a request is already pending.
                if (businessUnit.has_pending_requests
                        || notSame(businessUnit.street, newData.street)
                        || notSame(businessUnit.street_num, newData.street_num)
                        || notSame(businessUnit.zip_code, newData.zip_code)
                        || notSame(businessUnit.town, newData.town)
                        || notSame(businessUnit.region, newData.region)
                        || notSame(businessUnit.other_types_of_unit_desc, newData.other_types_of_unit_desc)
                        || notSame(businessUnit.working_hours, newData.working_hours)
                        || notSame(businessUnit.cadastral_number, newData.cadastral_number)
                        || notSame(businessUnit.building_number, newData.building_number)
                        || notSame(businessUnit.building_section_number, newData.building_section_number)
                        || notSame(businessUnit.premise_type, newData.premise_type)) {
                    businessUnit.copyFrom(newData, false);
                    businessUnit.has_pending_requests = true;
                    businessUnit.saveAndCommit();

                    if (performFiscal) {
                        registerCompanyUnitChange(businessUnit, new Date());
                        businessUnit.has_pending_requests = false;
                        businessUnit.saveAndCommit();
                    }
                }
            }
        }
    }

    /**
     * Registers new company unit.
     *
     * @param companyUnit
     * @throws BusinessError
     * @throws FiskalError
     */
    private void registerNewCompanyUnit(CompanyUnit companyUnit) throws BusinessError, FiskalError {
        if (companyUnit == null) {
            throw new BusinessError(R.string.error_company_missing);
        }

        if (companyUnit.is_active) {
            throw new BusinessError(R.string.error_company_unit_is_already_active);
        }

        invokeCompanyUnitRequest(companyUnit, companyUnit.activation_uts, false);
    }

    /**
     * Registers company unit change, that is, change in any fields of this business unit.
     *
     * @param companyUnit
     * @param updateDate    Update date, usually it comes from current date and time.
     * @throws BusinessError
     * @throws FiskalError
     */
    private void registerCompanyUnitChange(CompanyUnit companyUnit, Date updateDate) throws BusinessError, FiskalError {
        if (companyUnit == null) {
            throw new BusinessError(R.string.error_company_missing);
        }

        if (!companyUnit.is_active) {
            throw new BusinessError(R.string.error_company_unit_is_not_active);
        }

        invokeCompanyUnitRequest(companyUnit, updateDate, false);
    }

    /**
     * Closes company unit.
     *
     * @param companyUnit
     * @throws BusinessError
     * @throws FiskalError
     */
    private void closeCompanyUnit(CompanyUnit companyUnit) throws BusinessError, FiskalError {
        if (companyUnit == null) {
            throw new BusinessError(R.string.error_company_missing);
        }

        if (!companyUnit.is_active) {
            throw new BusinessError(R.string.error_company_unit_is_not_active);
        }

        invokeCompanyUnitRequest(companyUnit, new Date(), true);
    }

    private void invokeCompanyUnitRequest(CompanyUnit companyUnit, Date updateDate, boolean performClosing) throws BusinessError, FiskalError {
        // Every country other than Croatia takes the Slovenian path.
        if (AppSettings.getCountry() == Country.CROATIA) {
            invokeCompanyUnitRequestHR(companyUnit, updateDate, performClosing);
        } else {
            invokeCompanyUnitRequestSI(companyUnit, updateDate, performClosing);
        }
    }

    private void invokeCompanyUnitRequestSI(CompanyUnit companyUnit, Date updateDate, boolean performClosing) throws BusinessError, FiskalError {
        BusinessPremise bp = new BusinessPremise();
        bp.TaxNumber = Integer.parseInt(getCompanyVat());
        bp.BusinessPremiseID = companyUnit.company_unit_ref;

        bp.BPIdentifier = new BusinessPremise.BPIdentifier();
        if (companyUnit.premise_type != null) {
            // A premise type means a movable premise identified by its code. Enum valueOf throws
            // IllegalArgumentException for a code that is not a constant of PremiseTypeEnum.
            bp.BPIdentifier.PremiseType = BusinessPremise.PremiseTypeEnum.valueOf(companyUnit.premise_type.getCode());
        } else {
            bp.BPIdentifier.RealEstateBP = new BusinessPremise.RealEstateBP();
            bp.BPIdentifier.RealEstateBP.PropertyID = new BusinessPremise.PropertyID();
            try {
                // Cadastral, building and building-section numbers must all parse as ints for a
                // real-estate premise.
                bp.BPIdentifier.RealEstateBP.PropertyID.CadastralNumber = Integer.parseInt(companyUnit.cadastral_number);
                bp.BPIdentifier.RealEstateBP.PropertyID.BuildingNumber = Integer.parseInt(companyUnit.building_number);
                bp.BPIdentifier.RealEstateBP.PropertyID.BuildingSectionNumber = Integer.parseInt(companyUnit.building_section_number);
            } catch (NumberFormatException e) {
                Log.debugWithThrowable(LOG, "Error parsing cadastral data for fiscalization", e);
                throw new FiskalError(R.string.error_fiskal_invoke_arg, e, "Error parsing cadastral data for fiscalization");
            }

            bp.BPIdentifier.RealEstateBP.Address = new BusinessPremise.Address();
            bp.BPIdentifier.RealEstateBP.Address.Street = companyUnit.street;
            if (this.getStreetNum(companyUnit.street_num) != null) {
                bp.BPIdentifier.RealEstateBP.Address.HouseNumber = String.valueOf(this.getStreetNum(companyUnit.street_num));
            }
            if (!TextUtils.isEmpty(this.getStreetNumExtra(companyUnit.street_num))) {
                bp.BPIdentifier.RealEstateBP.Address.HouseNumberAdditional = this.getStreetNumExtra(companyUnit.street_num);
            }
            bp.BPIdentifier.RealEstateBP.Address.Community = companyUnit.region;
            bp.BPIdentifier.RealEstateBP.Address.City = companyUnit.town;
            bp.BPIdentifier.RealEstateBP.Address.PostalCode = companyUnit.zip_code;
        }

        bp.setValidityDate(updateDate);

        bp.SoftwareSupplier = new ArrayList<BusinessPremise.SoftwareSupplier>();
        BusinessPremise.SoftwareSupplier ss = new BusinessPremise.SoftwareSupplier();
        // The maker OIB is parsed as an int, so it must be digits only.
        ss.TaxNumber = Integer.parseInt(AppSettings.getDefaultOib());
        bp.SoftwareSupplier.add(ss);

        if (performClosing) {
            bp.ClosingTag = BusinessPremise.ClosingTagEnum.Z;
        }

        try {
            BusinessPremiseRequest r = new BusinessPremiseRequest(bp, getNewFiscalizationHeader());
            FiscalizationClient client = getFiscalizationClientSI();
            FiscalizationResponse response = client.execute(r);
            String responseErrorCode = null;
            String responseErrorMessage = null;
            if (response.Error != null && response.Error.ErrorCode != null) {
                responseErrorCode = response.Error.ErrorCode;
            }
            if (response.Error != null && response.Error.ErrorMessage != null) {
                responseErrorMessage = response.Error.ErrorMessage;
            }
            logRequestIsideAutonomousTransaction('P', r.Header.MessageID, r.Header.DateTime, response.Header.MessageID, response.Header.DateTime, null, null, null, responseErrorCode, responseErrorMessage, response.rawRequest, response.rawResponse);
            checkResponseThrowError(response);
        } catch (UnrecoverableKeyException | KeyStoreException | IOException | SignatureException | InvalidKeyException e) {
            Monitor.signal(e);
            throw new FiskalError(R.string.error_fiskal_invoke, e, (Object) e.getMessage());
        }
    }

    private void invokeCompanyUnitRequestHR(CompanyUnit companyUnit, Date updateDate, boolean performClosing) throws BusinessError, FiskalError {
        eu.ralsaren.fiscalization.hr.Fiskal.PoslovniProstor pp = new eu.ralsaren.fiscalization.hr.Fiskal.PoslovniProstor();
        pp.oib = getCompanyVat();
        pp.oznakaPoslovnogProstora = companyUnit.company_unit_ref;
        pp.radnoVrijeme = companyUnit.working_hours;
        pp.datumPocetkaPrimjene = updateDate;
        pp.specNamjOibIzradjivaca = AppSettings.getDefaultOib();

        // The OIB, premise label, working hours and date are all required. A null date is rejected
        // before any call is made.
        if (Format.isEmpty(pp.oib)
                || Format.isEmpty(pp.oznakaPoslovnogProstora)
                || Format.isEmpty(pp.radnoVrijeme)
                || updateDate == null) {
            throw new BusinessError(R.string.error_company_unit_missing_data);
        }

        // A premise described by other_types_of_unit_desc must have no address fields, and vice
        // versa.
        if (!Format.isEmpty(companyUnit.other_types_of_unit_desc)
                && (!Format.isEmpty(companyUnit.street)
                || !Format.isEmpty(companyUnit.street_num)
                || !Format.isEmpty(companyUnit.zip_code)
                || !Format.isEmpty(companyUnit.town)
                || !Format.isEmpty(companyUnit.region))) {
            throw new BusinessError(R.string.error_company_unit_double_address);
        }

        pp.adresniPodatak = new eu.ralsaren.fiscalization.hr.Fiskal.AdresniPodatak();
        if (!Format.isEmpty(companyUnit.other_types_of_unit_desc)) {
            pp.adresniPodatak.ostaliTipoviPP = companyUnit.other_types_of_unit_desc;
        } else {
            eu.ralsaren.fiscalization.hr.Fiskal.Adresa adresa = new eu.ralsaren.fiscalization.hr.Fiskal.Adresa();
            adresa.ulica = companyUnit.street;
            adresa.kucniBroj = getStreetNum(companyUnit.street_num);
            adresa.kucniBrojDodatak = getStreetNumExtra(companyUnit.street_num);
            adresa.brojPoste = this.getZipCode(companyUnit.zip_code);
            adresa.naselje = companyUnit.town;
            adresa.opcina = companyUnit.region;
            pp.adresniPodatak.adrese = new eu.ralsaren.fiscalization.hr.Fiskal.Adresa[]{adresa};

            // A street, a numeric zip code and a town are required for an address.
            if (Format.isEmpty(adresa.ulica) || adresa.brojPoste == null || Format.isEmpty(adresa.naselje)) {
                throw new BusinessError(R.string.error_company_unit_missing_data);
            }
        }

        if (performClosing) {
            pp.oznakaZatvaranja = "Z";
        }

        eu.ralsaren.fiscalization.hr.Fiskal.PoslovniProstorZahtjev r = new eu.ralsaren.fiscalization.hr.Fiskal.PoslovniProstorZahtjev(pp);
        IFiskalService service = getFiskalService(new ParamsHR());
        try {
            eu.ralsaren.fiscalization.hr.Fiskal.PoslovniProstorOdgovor odgovor = service.invoke(r);
            logRequestIsideAutonomousTransaction(r, odgovor, null);
            checkResponseThrowError(odgovor);
        } catch (RuntimeException e) {
            Monitor.signal(e);
            throw new FiskalError(R.string.error_fiskal_invoke_arg, e, (Object) e.getMessage());
        }
    }

    private void logRequestIsideAutonomousTransaction(final eu.ralsaren.fiscalization.hr.Fiskal.Zahtjev request, final eu.ralsaren.fiscalization.hr.Fiskal.Odgovor response, final Long invoiceId) {
        DbSession.runInThread(new Runnable() {
            @Override
            public void run() {
                FiskalLog fl = new FiskalLog();
                // Only an invoice request is logged as "R". Every other Croatian request, premises
                // and invoice changes alike, is logged as "P".
                fl.request_type = (request instanceof eu.ralsaren.fiscalization.hr.Fiskal.RacunZahtjev) ? "R" : "P";
                fl.request = response.rawRequest;
                fl.response = response.rawResponse;
                fl.request_ref = request.zaglavlje.idPoruke;
                fl.request_uts = request.zaglavlje.datumVrijeme;
                fl.response_ref = response.zaglavlje.idPoruke;
                fl.response_uts = response.zaglavlje.datumVrijeme;
                fl.invoice_id = invoiceId;
                fl.zki = (request instanceof eu.ralsaren.fiscalization.hr.Fiskal.RacunZahtjev) ? ((eu.ralsaren.fiscalization.hr.Fiskal.RacunZahtjev) request).racun.zastitniKod : null;
                fl.jir = (response instanceof eu.ralsaren.fiscalization.hr.Fiskal.RacunOdgovor) ? ((eu.ralsaren.fiscalization.hr.Fiskal.RacunOdgovor) response).jir : null;
                if (response.greske == null) {
                    fl.error_count = 0;
                } else {
                    // error_count is the number of errors returned, but only the error from
                    // getGreska is stored in detail.
                    fl.error_count = response.greske.length;
                    eu.ralsaren.fiscalization.hr.Fiskal.Greska g = response.getGreska();
                    if (g != null) {
                        fl.error_code = g.sifraGreske;
                        fl.error_message = g.porukaGreske;
                    }
                }
                Log.info(LOG, fl.toString());
                fl.save();
                Log.debug(LOG, "saved log");
            }
        });
    }

    private void logRequestIsideAutonomousTransaction(final FiskalME.Request request, final FiskalME.Response response, final Long invoiceId) {
        DbSession.runInThread(new Runnable() {
            @Override
            public void run() {
                FiskalLog fl = new FiskalLog();

                fl.request_type = (request instanceof FiskalME.InvoiceRequest) ? "R" : "P";
                fl.request = response.rawRequest;
                fl.response = response.rawResponse;
                fl.request_ref = request.header.idPoruke;
                fl.request_uts = request.header.datumVrijeme;
                fl.response_ref = response.zaglavlje.idPoruke;
                fl.response_uts = response.zaglavlje.datumVrijeme;
                fl.invoice_id = invoiceId;
                fl.zki = (request instanceof FiskalME.InvoiceRequest) ? ((FiskalME.InvoiceRequest) request).invoice.IIC : null;
                fl.jir = (response instanceof FiskalME.InvoiceResponse) ? ((FiskalME.InvoiceResponse) response).jir : null;

                if (response.greske == null) {
                    fl.error_count = 0;
                } else {
                    fl.error_count = response.greske.length;

                    FiskalME.Greska g = response.getGreska();
                    if (g != null) {
                        fl.error_code = g.sifraGreske;
                        fl.error_message = g.porukaGreske;
                    }
                }
                Log.info(LOG, fl.toString());
                fl.save();
                Log.debug(LOG, "saved log");
            }
        });
    }

    private void logRequestIsideAutonomousTransaction(final eu.ralsaren.fiscalization.rs.Invoice.InvoiceRequest request, final eu.ralsaren.fiscalization.rs.Invoice.InvoiceResultWrapper response, final Long invoiceId) {
        DbSession.runInThread(new Runnable() {
            @Override
            public void run() {
                FiskalLog fl = new FiskalLog();
                fl.request_type = "R";
                fl.request = response.rawRequest;
                fl.response = response.rawResponse;
                fl.request_ref = request.invoiceNumber;
                fl.request_uts = request.dateAndTimeOfIssue;
                // An error response carries no result
                fl.response_ref = response.result != null ? response.result.invoiceNumber : null;
                fl.response_uts = response.result != null ? response.result.sdcDateTime : null;
                fl.invoice_id = invoiceId;

                Log.info(LOG, fl.toString());
                fl.save();
                Log.debug(LOG, "saved log");
            }
        });
    }

    private void logEchoIsideAutonomousTransaction(final Date requestUts, final Date responseUts) {
        DbSession.runInThread(new Runnable() {
            @Override
            public void run() {
                FiskalLog fl = new FiskalLog();

                fl.request_type = "E";
                fl.request_ref = null;
                fl.request_uts = requestUts;
                fl.response_ref = null;
                fl.response_uts = responseUts;
                fl.invoice_id = null;
                fl.zki = null;
                fl.jir = null;
                fl.error_count = 0;

                Log.info(LOG, fl.toString());
                fl.save();
                Log.debug(LOG, "saved log");
            }
        });
    }

    /**
     * Checks response and throws exception on error.
     *
     * @param response
     * @throws BusinessError
     */
    private void checkResponseThrowError(eu.ralsaren.fiscalization.hr.Fiskal.Odgovor response) throws BusinessError {
        if (response.error()) {
            eu.ralsaren.fiscalization.hr.Fiskal.Greska g = response.getGreska();
            if (g != null) {
                throw new BusinessError(R.string.error_fiskal_invoke_arg, g.porukaGreske);
            } else {
                throw new BusinessError(R.string.error_fiskal_invoke);
            }
        }
    }

    private void checkResponseThrowError(FiskalME.Response response) throws BusinessError {
        // A Montenegrin response with error code 58 passes as success, and the caller returns its
        // jir.
        if (response.error() && response.getErrorCode() != 58) { // error code 58 is not treated as an error
            FiskalME.Greska g = response.getGreska();
            if (g != null) {
                throw new BusinessError(R.string.error_fiskal_invoke_arg, g.porukaGreske);
            } else {
                throw new BusinessError(R.string.error_fiskal_invoke);
            }
        }
    }

    private void checkResponseThrowError(eu.ralsaren.fiscalization.rs.Invoice.InvoiceRequest invoice, eu.ralsaren.fiscalization.rs.Invoice.InvoiceResultWrapper response) throws BusinessError {
        if (response.result == null || response.result.invoiceNumber == null) {
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create();
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(response.rawResponse).getAsJsonObject();
            // With no usable result, the raw response body is read as an error object. A body that
            // is not a JSON object makes the parser throw a runtime exception, which fiscalizeRS
            // turns into a FiskalError.
            eu.ralsaren.fiscalization.rs.Invoice.Error error = gson.fromJson(jsonObject, eu.ralsaren.fiscalization.rs.Invoice.Error.class);
            new eu.ralsaren.fiscalization.rs.Invoice.Error();

            if (error != null) {
                throw new BusinessError(R.string.error_fiskal_invoke_arg, error.getErrors(invoice));

            } else {
                throw new BusinessError(R.string.error_fiskal_invoke);
            }
        }
    }

    private void logRequestIsideAutonomousTransaction(final Character requestType, final String requestRef, final Date requestUTS, final String responseRef, final Date responseUTS, final Long invoiceId, final String zki, final String jir, final String responseErrorCode, final String responseErrorMessage, final String request, final String response) {
        DbSession.runInThread(new Runnable() {
            @Override
            public void run() {
                FiskalLog fiskalLog = new FiskalLog();
                fiskalLog.request_type = Character.toString(requestType);
                fiskalLog.request = request;
                fiskalLog.response = response;
                fiskalLog.request_ref = requestRef;
                fiskalLog.request_uts = requestUTS;
                fiskalLog.response_ref = responseRef;
                fiskalLog.response_uts = responseUTS;
                fiskalLog.invoice_id = invoiceId;
                fiskalLog.zki = zki;
                fiskalLog.jir = jir;

                // The code and message are stored only when an error code is present. A message
                // without a code is dropped.
                if (TextUtils.isEmpty(responseErrorCode)) {
                    fiskalLog.error_count = 0;
                } else {
                    fiskalLog.error_count = 1;
                    fiskalLog.error_code = responseErrorCode;
                    fiskalLog.error_message = responseErrorMessage;
                }

                Log.info(LOG, fiskalLog.toString());
                fiskalLog.save();
                Log.debug(LOG, "saved log");
            }
        });
    }

    private void checkResponseThrowError(FiscalizationResponse response) throws BusinessError {
        if (response.Error != null && !TextUtils.isEmpty(response.Error.ErrorCode)) {
            if (!TextUtils.isEmpty(response.Error.ErrorMessage)) {
                throw new BusinessError(R.string.error_fiskal_invoke_arg, response.Error.ErrorMessage);
            } else {
                throw new BusinessError(R.string.error_fiskal_invoke);
            }
        }
    }

    private BDecimal calcIznosMarza(Invoice invoice) {

        BDecimal iznosMarza = BDecimal.ZERO;
        boolean onlyMarza = invoice.getInvoiceItems().size() > 0;
        for (InvoiceItem ii : invoice.getInvoiceItems()) {
            // An item with a commission above zero counts as a margin item. If every item is one,
            // the whole invoice total is the margin. Otherwise only the rounded totals of the
            // margin items are summed. For example, margin 10.00 plus ordinary 5.00 gives 10.00.
            // An invoice with no items gives 0.
            if (ii.original_price_commission == null || !ii.original_price_commission.above(BDecimal.ZERO) || ii.total_price_with_tax == null) {
                onlyMarza = false;
            } else {
                iznosMarza = iznosMarza.add(ii.total_price_with_tax.round2());
            }
        }

        // If all invoice items are margin items, the whole invoice amount is the margin amount
        return onlyMarza ? invoice.total_amount_with_tax : iznosMarza;
    }

    /**
     * Creates Fiscal invoice tax objects according to demanded tax type.
     *
     * @param taxes     Array of invoice taxes
     * @param taxType   Desired tax type
     * @return Array of fiscal Porez objects
     * @throws BusinessError    An error is thrown when invalid tax is provided, that is, factor, base amount or tax amount is null.
     */
    private eu.ralsaren.fiscalization.hr.Fiskal.Porez[] makePorezArray(SparseArray<InvoiceTax> taxes, TaxType taxType) throws BusinessError {
        ArrayList<eu.ralsaren.fiscalization.hr.Fiskal.Porez> p = new ArrayList<>();
        for (int i = 0; i < taxes.size(); i++) {
            InvoiceTax itax = taxes.valueAt(i);
            TaxEntity tax = itax == null ? null : itax.getTax();

            if (itax == null || tax == null || tax.factor == null || itax.base_amount == null || itax.tax_amount == null) {
                throw new BusinessError(R.string.error_invoice_invalid_tax);
            }

            if (tax.taxType == taxType) {
                // The rate is the factor times 100, so 0.25 gives 25.0.
                p.add(new eu.ralsaren.fiscalization.hr.Fiskal.Porez(tax.factor.doubleValue() * 100.0, itax.base_amount.doubleValue(), itax.tax_amount.doubleValue()));
            }
        }
        if (p.size() > 0) {
            return p.toArray(new eu.ralsaren.fiscalization.hr.Fiskal.Porez[p.size()]);
        } else {
            // Null, not an empty array, when no tax of this type exists, so the element is left
            // out of the request.
            return null;
        }
    }

    /**
     * Builds the Montenegro tax list, one entry per invoice tax with the number of items using that tax.
     *
     * @param invoice
     * @return
     * @throws BusinessError
     */
    private ArrayList<FiskalME.SameTaxType> makeTaxMEList(Invoice invoice) throws BusinessError {
        SparseArray<InvoiceTax> invoiceTaxes = invoice.getInvoiceTaxes();
        ArrayList<FiskalME.SameTaxType> taxME = new ArrayList<>();

        for (int i = 0; i < invoiceTaxes.size(); i++) {
            InvoiceTax itax = invoiceTaxes.valueAt(i);
            TaxEntity tax = itax == null ? null : itax.getTax();
            if (itax == null || tax == null ||
                    tax.factor == null ||
                    itax.base_amount == null ||
                    itax.tax_amount == null
                ) {
                throw new BusinessError(R.string.error_invoice_invalid_tax);
            }

            // Same tax.
            int noOfInvoices = 0;
            ArrayList<InvoiceItem> invoiceItems = invoice.getInvoiceItems();
            for (InvoiceItem item : invoiceItems) {
                ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(item.tax_group_id);
                for (TaxEntity iiTax : taxes) {
                    // For example, with three items of which two belong to groups containing this
                    // tax, the count is 2. An item is counted once for each matching tax in its
                    // group.
                    if (iiTax.rowId == itax.tax_id) {
                        noOfInvoices++;
                    }
                }
            }

            FiskalME.SameTaxType stt = new FiskalME.SameTaxType(itax, noOfInvoices);
            taxME.add(stt);
        }

        return taxME;
    }

    private eu.ralsaren.fiscalization.hr.Fiskal.Naknada[] makeNaknadaArray(Invoice invoice) {
        // HINT: Naknade su vracanja povratne naknade na npr. staklenku od senfa.
        double deposits = invoice.total_amount_fee != null ? invoice.total_amount_fee.doubleValue() : 0.0;
        // A fee is sent only when non-zero, as a single entry labelled with the localized
        // default_return_refund text.
        if (!eu.ralsaren.pantheonra.util.Format.isZero(deposits)) {
            return new eu.ralsaren.fiscalization.hr.Fiskal.Naknada[]{
                    new eu.ralsaren.fiscalization.hr.Fiskal.Naknada(deposits,
                            PantheonRAApplication.getContext().getString(R.string.default_return_refund))
            };

        } else {
            return null;
        }
    }

    private Integer getStreetNum(String street_num) {
        if (street_num == null) {
            return null;
        }

        // The street number is split into leading digits and the remainder. "12a" and "12 a" both
        // give 12 and "a". "12" gives 12 and an empty extra, which the callers ignore. "B12" gives
        // neither part.
        Matcher m = streetNumPattern.matcher(street_num.trim());
        if (m.matches()) {
            try {
                // A digit run too long for an int fails here and is logged, giving null.
                return Integer.valueOf(m.group(1));

            } catch (NumberFormatException e) {
                Log.error(LOG, "Cannot parse street number as integer");
            }
        }
        return null;
    }

    private String getStreetNumExtra(String street_num) {
        if (street_num == null) {
            return null;
        }

        Matcher m = streetNumPattern.matcher(street_num.trim());
        if (m.matches()) {
            return m.group(2);
        }
        return null;
    }

    private Integer getZipCode(String zip_code) {
        if (zip_code == null) {
            return null;
        }

        try {
            // The zip code is trimmed and parsed as an int, so "10000" gives 10000 and "01000"
            // gives 1000. Non-digit text gives null, which invokeCompanyUnitRequestHR rejects as
            // missing data.
            return Integer.valueOf(zip_code.trim());

        } catch (NumberFormatException e) {
            Log.error(LOG, "Cannot parse zip code as integer");
        }
        return null;
    }

    private eu.ralsaren.fiscalization.hr.Fiskal.NacinPlacanja paymentTypeToNacinPlacanja(PaymentType paymentType) throws BusinessError {
        if (paymentType == null) {
            throw new BusinessError(R.string.error_invoice_missing_payment_type);
        }

        return paymentMethodToNacinPlacanja(paymentType.payment_method);
    }

    private eu.ralsaren.fiscalization.hr.Fiskal.NacinPlacanja paymentMethodToNacinPlacanja(PaymentMethod paymentMethod)
            throws BusinessError {
        if (paymentMethod == null) {
            throw new BusinessError(R.string.error_invoice_missing_payment_type);
        }

        // Any payment method not listed here is rejected as unsupported.
        switch (paymentMethod) {
            case CASH:
                return eu.ralsaren.fiscalization.hr.Fiskal.NacinPlacanja.GOTOVINA;
            case CARD:
                return eu.ralsaren.fiscalization.hr.Fiskal.NacinPlacanja.KARTICA;
            case CHECK:
                return eu.ralsaren.fiscalization.hr.Fiskal.NacinPlacanja.CEK;
            case ACCOUNT:
                return eu.ralsaren.fiscalization.hr.Fiskal.NacinPlacanja.TRANSAKCIJSKI_RACUN;
            case OTHER:
                return eu.ralsaren.fiscalization.hr.Fiskal.NacinPlacanja.OSTALO;
            default:
                throw new BusinessError(R.string.error_fiskal_unsupported_payment_type);
        }
    }

    /**
     * Helper method for object comparison.
     *
     * @param string1
     * @param string2
     * @return True if not same, false otherwise.
     */
    private boolean notSame(Object string1, Object string2) {
        // Two nulls count as the same. An empty string and null count as different.
        if (string1 == null) {
            if (string2 != null) {
                return true;
            }

        } else if (!string1.equals(string2)) {
            return true;
        }
        return false;
    }

    /**
     * Sets the production URL of the ME fiscal server.
     *
     * @param url Url of the fiscal server
     */
    public static void setFiskalServerProd(String url) {
        // FISKAL_URL_PROD is a mutable static, so this changes the production address for every
        // ParamsME instance, including ones already created. It has effect only while
        // isInProduction returns true.
        ParamsME.FISKAL_URL_PROD = url;
    }

    private static class ParamsHR extends FiskalParams {

        private static final String FISKAL_URL_TEST = "https://cistest.apis-it.hr:8449/FiskalizacijaServiceTest";
        private static final String FISKAL_URL_PROD = "https://cis.porezna-uprava.hr:8449/FiskalizacijaService";
        private static final String FISKAL_URL_PROXY = "https://fiscal-proxy.example/FiskalizacijaService";

        @Override
        public InputStream getKeyStoreInputStream() {
            String keyStore = AppSettings.getkeyStorePath();
            try {
                Context context = PantheonRAApplication.getContext();
                return context.openFileInput(keyStore);

            } catch (FileNotFoundException e) {
                Log.error(LOG, "Cannot open keystore");
                throw new RuntimeException(new BusinessError(R.string.error_keystore_missing, e));
            }
        }

        @Override
        public String getPassword() {
            return AppSettings.getFiskalPassword();
        }

        @Override
        public String getFiskalUrl() {
            if (isInProduction()) {
                if (AppSettings.isFiskalOverProxy()) {
                    // The proxy address is used only in production. Test always goes to the test
                    // service.
                    return FISKAL_URL_PROXY;
                } else {
                    return FISKAL_URL_PROD;
                }
            } else {
                return FISKAL_URL_TEST;
            }
        }

        @Override
        public boolean isInProduction() {
            try {
                X509Certificate cert = this.getCertificate();
                if (cert != null) {
                    String name = cert.getIssuerDN().getName();
                    String principalName = cert.getIssuerX500Principal().getName();

                    // Any issuer name containing "demo", in any letter case, marks a test
                    // certificate. A missing certificate or any failure while reading it also
                    // counts as test, not production. Locale.US keeps lower-casing independent of
                    // the device language.
                    if (name.toLowerCase(Locale.US).contains("demo") || principalName.toLowerCase(Locale.US).contains("demo")) {

                        return false;
                    } else {
                        return true;
                    }

                } else {
                    return false;
                }

            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public int getTimeoutSeconds() {
            return AppSettings.getFiscalTimeout();
        }
    }

    private static class ParamsSI extends FiskalParams {

        @Override
        public InputStream getKeyStoreInputStream() {
            String keyStore = AppSettings.getkeyStorePath();
            try {
                Context context = PantheonRAApplication.getContext();
                return context.openFileInput(keyStore);

            } catch (FileNotFoundException e) {
                Log.error(LOG, "Cannot open keystore");
                throw new RuntimeException(new BusinessError(R.string.error_keystore_missing, e));
            }
        }

        @Override
        public String getPassword() {
            return AppSettings.getFiskalPassword();
        }

        @Override
        public String getFiskalUrl() {
            // Returns null because the Slovenian path builds its own FiscalizationClient in
            // getFiscalizationClientSI and never asks these params for a URL.
            return null;
        }

        @Override
        public boolean isInProduction() {
            try {
                X509Certificate cert = this.getCertificate();
                if (cert != null) {

                    String name = cert.getIssuerDN().getName();
                    String principalName = cert.getIssuerX500Principal().getName();

                    // Slovenia uses the substring "test" rather than "demo" to tell test
                    // certificates from production ones.
                    if (name.toLowerCase(Locale.US).contains("test") || principalName.toLowerCase(Locale.US).contains("test")) {

                        return false;
                    } else {
                        return true;
                    }

                } else {
                    return false;
                }

            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public int getTimeoutSeconds() {
            return AppSettings.getFiscalTimeout();
        }

    }

    private static class ParamsME extends FiskalParams {

        private static final String FISKAL_URL_TEST = "https://efitest.tax.gov.me/fs-v1";
        private static String FISKAL_URL_PROD = "https://213.149.97.147/fs-v1";

        private static final String FISKAL_QR_URL_TEST = "https://efitest.tax.gov.me/ic/#/verify";
        private static final String FISKAL_QR_URL_PROD = "https://mapr.tax.gov.me/ic/#/verify";

        @Override
        public InputStream getKeyStoreInputStream() {
            String keyStore = AppSettings.getkeyStorePath();
            try {
                Context context = PantheonRAApplication.getContext();
                return context.openFileInput(keyStore);

            } catch (FileNotFoundException e) {
                Log.error(LOG, "Cannot open keystore");
                throw new RuntimeException(new BusinessError(R.string.error_keystore_missing, e));
            }
        }

        @Override
        public String getPassword() {
            return AppSettings.getFiskalPassword();
        }

        @Override
        public String getFiskalUrl() {
            if (isInProduction()) {
                return FISKAL_URL_PROD;
            } else {
                return FISKAL_URL_TEST;
            }
        }

        public String getFiskalQRUrl() {
            if (isInProduction()) {
                return FISKAL_QR_URL_PROD;
            } else {
                return FISKAL_QR_URL_TEST;
            }
        }

        @Override
        public boolean isInProduction() {
            try {
                X509Certificate cert = this.getCertificate();
                if (cert != null) {

                    String name = cert.getIssuerDN().getName();
                    String principalName = cert.getIssuerX500Principal().getName();

                    // Montenegro uses the same "test" substring rule as Slovenia. That result also
                    // chooses between the production and test service and QR addresses.
                    if (name.toLowerCase(Locale.US).contains("test") || principalName.toLowerCase(Locale.US).contains("test")) {

                        return false;
                    } else {
                        return true;
                    }

                } else {
                    return false;
                }

            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public int getTimeoutSeconds() {
            return AppSettings.getFiscalTimeout();
        }
    }

    public static class ParamsRS extends FiskalParams {

        @Override
        public InputStream getKeyStoreInputStream() {
            String keyStore = AppSettings.getkeyStorePath();
            try {
                Context context = PantheonRAApplication.getContext();
                return context.openFileInput(keyStore);

            } catch (FileNotFoundException e) {
                Log.error(LOG, "Cannot open keystore");
                throw new RuntimeException(new BusinessError(R.string.error_keystore_missing, e));
            }
        }

        @Override
        public String getPassword() {
            return AppSettings.getFiskalPassword();
        }

        @Override
        public String getFiskalUrl() {
            return null;
        }

        @Override
        public boolean isInProduction() {
            // Serbia is always reported as production, whatever certificate is installed.
            return true;
        }

        @Override
        public int getTimeoutSeconds() {
            return AppSettings.getFiscalTimeout();
        }

    }

    private FiscalizationClient getFiscalizationClientSI() throws FiskalError {
        FiskalParams fiskalParams = getFiskalParams();
        KeyStore keystore;
        KeyStore trust;

        try {
            keystore = KeyStoreLoader.loadKeystore(fiskalParams.getKeyStoreInputStream(), "PKCS12", fiskalParams.getPassword());

            // The trust store comes from the app assets and is chosen by the same production test
            // as the client certificate. Its type follows the file extension: p12 or pfx gives
            // PKCS12, bks gives BKS, and anything else stays PKCS12.
            String path = fiskalParams.isInProduction() ? COMBINED_DURS_BKS_2020 : COMBINED_DURS_TEST_BKS_NEW;
            String type = "PKCS12";
            if (path.toLowerCase(Locale.US).endsWith("p12") || path.toLowerCase(Locale.US).endsWith("pfx")) {
                type = "PKCS12";
            } else if (path.toLowerCase(Locale.US).endsWith("bks")) {
                type = "BKS";
            }
            trust = KeyStoreLoader.loadKeystore(PantheonRAApplication.getContext().getAssets().open(path), type, "");
        } catch (Exception e) {
            // Any failure loading either keystore, including a missing asset or a wrong password,
            // surfaces as error_keystore_open.
            throw new FiskalError(R.string.error_keystore_open, e, (Object) e.getMessage());
        }

        try {
            return new FiscalizationClient(keystore, fiskalParams.getPassword(), trust, null, fiskalParams.getTimeoutSeconds());
        } catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            Monitor.signal(e);
            throw new FiskalError(R.string.error_fiskal_invoke, e, (Object) e.getMessage());
        }
    }

    private Header getNewFiscalizationHeader() {
        Header h = new Header();
        h.DateTime = new Date();
        // Each request gets a fresh UUID and the current time, so a resend is a new message, not a
        // repeat of the old one.
        h.MessageID = UUID.randomUUID().toString();
        return h;
    }

    public String getSIBarcode(String zki_code, Date invoice_uts) {
        // Uses the same VAT as ZOI generation, including the demo VAT under a test certificate, so
        // the barcode matches the protective code.
        return BarCodeDataCreator.getData(zki_code, this.getCompanyVat(), invoice_uts);
    }

    public String getMEBarcode(String zki_code, Date invoice_uts, long invoiceNum, BDecimal totalAmount) {
        String barCodeUrl = "";
        // The QR base address comes only from Montenegrin params. Otherwise an empty base is
        // passed.
        if (getFiskalParams() instanceof ParamsME) {
            ParamsME paramsMe = (ParamsME) getFiskalParams();
            barCodeUrl = paramsMe.getFiskalQRUrl();
        }
        EnuDevice enuDevice = AppSettings.getEnuDevice();
        return BarCodeDataCreator.getMEQRCode(barCodeUrl, zki_code, enuDevice.pib, invoice_uts, invoiceNum, enuDevice.business_premise_code, enuDevice.enu_code, enuDevice.software_code, totalAmount);
    }

    public static boolean checkIfInvoiceForFiskalizing(Invoice invoice) {
        if (invoice != null && (invoice.invoice_type == InvoiceType.INVOICE || invoice.invoice_type == InvoiceType.VKR)) {
            Date dateFrom = null;
            if (AppSettings.getCountry() == Country.SLOVENIA) {
                // In SI only invoices after 1 December 2015 are fiscalized
                Calendar cal = Calendar.getInstance();
                // Calendar months start at 0, so 11 is December. The time of day stays at the
                // current clock time, and after() is strict.
                cal.set(2015, 11, 1);
                dateFrom = cal.getTime();
            }

            return checkIfInvoiceForFiskalizing(invoice, dateFrom);
        }

        return false;
    }

    public static boolean checkIfInvoiceForFiskalizing(Invoice invoice, Date dateFrom) {
        if (invoice != null && (invoice.invoice_type == InvoiceType.INVOICE || invoice.invoice_type == InvoiceType.VKR)) {
            // Fiscalization is due only for paid invoices of type INVOICE or VKR that have no JIR
            // yet and, when a cutoff is given, are dated after it.
            return (invoice.jir_code == null && invoice.is_paid && (dateFrom == null || invoice.invoice_uts.after(dateFrom)));
        }
        return false;
    }

    public String generateIKOF(String pib, Date dateTimeCreated, String invNum, String businessUnitCode, String tcrCode,
                               String softCode, String totPrice) throws BusinessError, FiskalError {
        // If any of the caught exceptions occurs, ikof stays null, so callers get null instead of
        // an exception.
        String ikof = null;
        try {
            IKOFCreator ikofCreator = new IKOFCreator(pib, dateTimeCreated, invNum, businessUnitCode, tcrCode, softCode, totPrice, getFiskalParams().getPrivateKey());
            ikof = ikofCreator.generate();

        } catch (FiskalError e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ikof;
    }
}
