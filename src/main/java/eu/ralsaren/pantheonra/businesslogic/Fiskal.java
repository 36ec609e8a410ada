package eu.ralsaren.pantheonra.businesslogic;

import lombok.SneakyThrows;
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
import db.DbSession;
import app.model.CompanyUnit;
import app.model.PosDeviceEnu;
import app.model.FiskalLog;
import app.model.Invoice2;
import app.model.InvoiceItem;
import app.model.InvoicePayment;
import app.model.InvoiceTax;
import app.model.MoveVetInsurance;
import app.model.MoveSubject;
import app.model.Partner;
import app.model.PaymentType;
import app.model.TaxEntity;
import app.model.UserEntity;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.enums.TaxType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.monitor.CrashReporter;
import app.mode.SessionManager;
import app.money.BillingException;
import app.money.InvoiceNumber;
import app.money.Money;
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

    /**
     * Public host-name constants for the HR and ME services. Within this class the request URLs
     * come from separate literals in ParamsHR and ParamsME, so editing these constants does not
     * change where requests are sent.
     */
    public static final String HOSTNAME_TEST_HR = "cistest.apis-it.hr";
    public static final String HOSTNAME_PROD_HR = "cis.porezna-uprava.hr";
    public static final String HOSTNAME_TEST_ME = "efitest.tax.gov.me";
    public static final String HOSTNAME_PROD_ME = "213.149.97.147";

    private static final Date DATE_2018_NOVEMBER_10_22_45 = new Date(1541886300161L);
    /**
     * Trust-store asset names. getFiscalizationClientSI picks COMBINED_DURS_BKS_2020 when the
     * certificate counts as production and COMBINED_DURS_TEST_BKS_NEW otherwise, and it derives
     * the keystore type from the file extension.
     */
    private final String COMBINED_DURS_TEST_BKS = "combined_durs_test.p12";
    private final String COMBINED_DURS_TEST_BKS_NEW = "new_combined_durs_test.p12";
    private final String COMBINED_DURS_BKS = "combined_durs_prod.p12";
    private final String COMBINED_DURS_BKS_NEW = "combined_durs_prod_new.p12";
    private final String COMBINED_DURS_BKS_2020 = "new_durs_production_2020.p12";
    /**
     * Test tax numbers. The constructor falls back to these only when a non-production certificate
     * is installed and no alternate VAT is configured. Slovenian code parses the number with
     * Integer.parseInt, so the SI value must stay purely numeric and within int range.
     */
    private final String TEST_COMPANY_VAT_SI = "10202897";
    private final String TEST_COMPANY_VAT_HR = "27335921579";
    private static final String LOG = "Fiskal";
    /**
     * Splits a house number into leading digits (group 1) and the remainder after optional
     * whitespace (group 2). For example, "12a" gives 12 and "a", "12 B" gives 12 and "B", and
     * "a12" does not match, so both helpers return null for it.
     */
    private Pattern streetNumPattern = Pattern.compile("^(\\d+)\\s*(.*)$");
    /**
     * Tax number used as the issuer in requests, ZKI/ZOI generation and the SI barcode. It is
     * resolved once per instance in the constructor, so a later change in AppSettings needs a new
     * Fiskal.
     */
    private String vatNumber;
    /**
     * Country captured at construction. hasCertificate and isValidPassword branch on this field,
     * while most other methods call AppSettings.getCountry() again.
     */
    private Country country;
    /**
     * Stays null when the configured country is none of the four, and every method that
     * dereferences it then needs a supported country.
     */
    private FiskalParams fiskalParams;

    /**
     * Builds the per-country params first, because hasCertificate, isValidPassword and
     * isInProduction in the demo check below read fiskalParams and country.
     */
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

        // Default issuer number. It is replaced below only in demo mode, meaning the certificate
        // is usable but not production.
        vatNumber = AppSettings.getCompanyOib();

        // The demo VAT applies only with a usable certificate that is not a production one. For a
        // country outside the four, fiskalParams stays null, but hasCertificate then returns
        // false, so the && stops before isInProduction would dereference it. Country and params
        // are fixed here, while most methods below read AppSettings.getCountry() again on each call.
        if (hasCertificate() && isValidPassword(AppSettings.getFiskalPassword()) && !isInProduction()) {
            // Uses demo certificate
            vatNumber = AppSettings.getFiskalAlternateVat();
            // Fallback order in demo mode: the configured alternate VAT, then the SI or HR test
            // number, and for Montenegro or Serbia the company OIB again. Serbia never reaches
            // this branch in practice, because ParamsRS.isInProduction always returns true.
            if (TextUtils.isEmpty(vatNumber)) {
                if (AppSettings.getCountry() == Country.SLOVENIA) {
                    // In SI use test VAT for demo invoices
                    vatNumber = TEST_COMPANY_VAT_SI;
                } else if (AppSettings.getCountry() == Country.CROATIA) {
                    // In HR use this test VAT for demo invoices
                    vatNumber = TEST_COMPANY_VAT_HR;
                } else {
                    vatNumber = AppSettings.getCompanyOib();
                }
            }
        }
    }

    /**
     * Plain accessor. SI code passes the result to Integer.parseInt, which throws
     * NumberFormatException for an empty or non-numeric value.
     */
    private String getCompanyVat() {
        return vatNumber;
    }

    private FiskalParams getFiskalParams() {
        return fiskalParams;
    }

    /**
     * Asks the factory for a service on every call. hasCertificate and isValidPassword therefore
     * build a fresh service each time they run, and testEcho and the ME/RS calls pass newly made
     * Params objects instead of the field.
     */
    private IFiskalService getFiskalService(FiskalParams fiskalParams) {
        return FiskalServiceFactory.create(fiskalParams);
    }

    /**
     * Delegates to the country's Params. Each Params class decides by inspecting the certificate
     * issuer, except ParamsRS, which always returns true. It needs a non-null fiskalParams.
     */
    public boolean isInProduction() {
        return getFiskalParams().isInProduction();
    }

    /**
     * Loads the certificate through FiskalParams and returns its toString form. Any FiskalError
     * raised while loading reaches the caller.
     */
    public String getCertificate() throws FiskalError {
        return getFiskalParams().getCertificate().toString();
    }

    /**
     * Per-country certificate check. HR and ME ask the fiscal service. SI only checks that the
     * keystore file opens, since the Params classes report a missing file as a RuntimeException,
     * which becomes false here. Serbia answers true without looking, and any other country answers
     * false.
     */
    public boolean hasCertificate() {

        if (country == Country.CROATIA) {
            return getFiskalService(getFiskalParams()).hasCertificate();

        } else if (country == Country.SLOVENIA) {
            try {
                return getFiskalParams().getKeyStoreInputStream() != null ? true : false;
            } catch (RuntimeException e) {
                return false;
            }

        } else if (country == Country.MONTENEGRO) {
            return getFiskalService(getFiskalParams()).hasCertificate();

        } else if (country == Country.SERBIA) {
            return true;
        }

        return false;
    }

    /**
     * Tests a candidate password without storing it. HR, ME and RS delegate to the service. SI
     * tries to read the certificate with that password, and any exception, such as a wrong
     * password or a missing keystore, is logged at debug level and yields false. An unsupported
     * country yields false.
     */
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
     * @throws BillingException
     * @throws FiskalError
     */
    public void testEcho() throws BillingException, FiskalError {
        // Uses a fresh ParamsHR rather than fiskalParams, so the echo works from the current
        // settings even if the instance was built for another country.
        if (AppSettings.getCountry() == Country.CROATIA) {
            try {
                IFiskalService service = getFiskalService(new ParamsHR());
                Date requestUts = new Date();
                // The echo text mixes markup characters, an ampersand and Croatian letters in both
                // cases. invokeEcho reports the outcome only as a boolean.
                boolean success = service.invokeEcho("<> 1234567890 ABC&abc \u0160\u0110\u010c\u0106\u017d&\u0161\u0111\u010d\u0107\u017e <>");
                Date responseUts = new Date();
                // The log entry is written before success is checked, so a failed echo is still
                // recorded as type "E" with zero errors.
                logEchoIsideAutonomousTransaction(requestUts, responseUts);
                if (!success) {
                    throw new BillingException(R.string.error_fiskal_echo);
                }
            } catch (RuntimeException e) {
                CrashReporter.reportException(e);
                // Only RuntimeExceptions are rewrapped here. The BillingException thrown above for
                // an unsuccessful echo leaves the method as it is.
                throw new FiskalError(R.string.error_fiskal_invoke_arg, e, (Object) e.getMessage());
            }

        } else if (AppSettings.getCountry() == Country.SLOVENIA) {
            try {
                // Building the SI client loads both keystores. A load failure throws FiskalError,
                // which the catch below rewraps as an echo error.
                FiscalizationClient client = getFiscalizationClientSI();
                Date requestUts = new Date();
                // The null body is typed as String to pick the matching execute overload. Failure
                // shows up only as an exception, with no result to inspect.
                client.execute((String) null); // Just sends empty request
                Date responseUts = new Date();
                // An exception is thrown if something went wrong.
                logEchoIsideAutonomousTransaction(requestUts, responseUts);
            } catch (Exception e) {
                throw new FiskalError(R.string.error_fiskal_echo, e, (Object) e.getMessage());
            }
        } else if (AppSettings.getCountry() == Country.SERBIA){
            try {
                // Serbia has no echo, so a status request stands in for it. A null status raises
                // BillingException, which the catch(Exception) below turns into FiskalError like
                // any other failure. Montenegro and other countries fall through and nothing is
                // sent.
                IFiskalService service = getFiskalService(new ParamsRS());
                Date requestUts = new Date();
                Status.StatusResponse statusResponse = service.invokeStatus();
                Date responseUts = new Date();
                logEchoIsideAutonomousTransaction(requestUts, responseUts);
                if (statusResponse == null) {
                    throw new BillingException(R.string.error_fiskal_echo);
                }
            } catch (Exception e) {
                throw new FiskalError(R.string.error_fiskal_echo, e, (Object) e.getMessage());
            }
        }
    }

    /**
     * ENU register request
     *
     * @throws BillingException
     * @throws FiskalError
     */
    public FiskalME.EnuReposnse registerEnu(FiskalME.EnuRequest enuRequest) throws BillingException, FiskalError {

        if (AppSettings.getCountry() == Country.MONTENEGRO) {
            try {
                IFiskalService service = getFiskalService(new ParamsME());
                FiskalME.EnuReposnse enuResponse = service.registerEnu(enuRequest);

                String responseErrorCode = null;
                String responseErrorMessage = null;
                // Only the first error entry is logged. A response with an empty greske array
                // would fail on index 0.
                if (enuResponse.greske != null) {
                    responseErrorCode = enuResponse.greske[0].sifraGreske;
                    responseErrorMessage = enuResponse.greske[0].porukaGreske;
                }
                // Uses the ten-argument log form with no invoice id, ZKI or JIR. Raw request and
                // response text come from the response object.
                logRequestIsideAutonomousTransaction('D', enuRequest.header.idPoruke,
                        enuRequest.header.datumVrijeme, enuResponse.zaglavlje.idPoruke,
                        enuResponse.zaglavlje.datumVrijeme, null, null, null, responseErrorCode,
                        responseErrorMessage, enuResponse.rawRequest, enuResponse.rawResponse);
                return enuResponse;
            } catch (RuntimeException e) {
                CrashReporter.reportException(e);
                throw new FiskalError(R.string.error_fiskal_invoke_arg, e, (Object) e.getMessage());
            }
        }
        return null;
    }

    /**
     * Cash deposit register request
     *
     * @throws FiskalError
     * @throws BillingException
     */
    public FiskalME.CashDepositResponse registerCashDeposit(FiskalME.CashDepositRequest cashDepositRequest) throws FiskalError, BillingException {

        if (AppSettings.getCountry() == Country.MONTENEGRO) {
            try {
                // The device id in AppSettings may be null. A null id is treated like a device
                // that cannot be found.
                PosDeviceEnu enuDevice = (AppSettings.getEnuDeviceId() == null ? null : PosDeviceEnu.findById(AppSettings.getEnuDeviceId()));
                if (enuDevice == null) {
                    throw new BillingException(R.string.error_fiscal_missing_enu_device);
                } else if (!enuDevice.isActive) {
                    throw new BillingException(R.string.error_fiscal_enu_device_not_active);
                }

                // The deposit is saved locally before the service is called, so it stays in the
                // database even when the call throws or the reply carries errors.
                cashDepositRequest.cashDeposit.save();

                IFiskalService service = getFiskalService(new ParamsME());
                FiskalME.CashDepositResponse cashDepositResponse = service.registerCashDeposit(cashDepositRequest);

                String responseErrorCode = null;
                String responseErrorMessage = null;
                // As with ENU registration, only the first error's code and message are logged,
                // under request type 'C'.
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
                CrashReporter.reportException(e);
                throw new FiskalError(R.string.error_fiskal_invoke_arg, e, (Object) e.getMessage());
            }
        }
        return null;
    }

    /**
     * Performs business logic checks on invoice before conducting fiscalization.
     *
     * @throws BillingException
     */
    public void checkAndPrepareInvoice(Invoice2 invoice) throws BillingException {

        if (invoice == null) {
            throw new BillingException(R.string.error_invoice_not_found);
        }

        if (invoice.companyUnitId == null) {
            // A missing unit id in AppSettings and an id that finds no row both end in the same
            // missing-unit error.
            CompanyUnit defaultUnit = (AppSettings.getCompanyUnitId() == null ? null : CompanyUnit.findById(AppSettings.getCompanyUnitId()));
            if (defaultUnit == null) {
                throw new BillingException(R.string.error_invoice_missing_company_unit);
            }
            invoice.companyUnitId = defaultUnit.rowId;
        }

        if (AppSettings.isFiscalizationRequired()) {
            // The unit's active flag is checked only when fiscalization is required. A unit id
            // that finds no row passes this check silently.
            CompanyUnit unit = CompanyUnit.findById(invoice.companyUnitId);
            if (unit != null && !unit.isActive) {
                throw new BillingException(R.string.error_invoice_company_unit_not_active);
            }
        }

        if (invoice.totalAmountWithTax == null) {
            throw new BillingException(R.string.error_invoice_missing_total);
        }

        // At least one payment is required. determinePaymentFromInvoice and the per-country
        // payment mappings rely on this.
        if (invoice.getPayments().size() == 0) {
            throw new BillingException(R.string.error_invoice_missing_payment_type);
        }

        UserEntity user = UserEntity.findById(invoice.userId);
        if (user == null) {
            throw new BillingException(R.string.error_invoice_missing_user);
        }

        // OIB presence and validity are enforced only when fiscalization is required. The
        // validator is built with the current country's code, so the same OIB may pass in one
        // country and fail in another.
        if (AppSettings.isFiscalizationRequired()) {
            TaxValidator validator = new TaxValidator(AppSettings.getCountry().getCode(), true);
            if (Format.isEmpty(user.oib)) {
                throw new BillingException(R.string.error_invoice_missing_user_oib);
            }
            if (!validator.validate(user.oib)) {
                throw new BillingException(R.string.error_invoice_invalid_user_oib);
            }
        }
    }

    /**
     * Checks if cancel data (company unit and user vat) is available and correct.
     *
     * @throws BillingException
     */
    public void checkIfDataForCancelAvailable() throws BillingException {

        CompanyUnit defaultUnit = (AppSettings.getCompanyUnitId() == null ? null : CompanyUnit.findById(AppSettings.getCompanyUnitId()));
        if (defaultUnit == null) {
            throw new BillingException(R.string.error_invoice_missing_company_unit);
        }

        // Unlike checkAndPrepareInvoice, a default unit that cannot be found always fails. Being
        // inactive fails only when fiscalization is required.
        if (AppSettings.isFiscalizationRequired() && !defaultUnit.isActive) {
            throw new BillingException(R.string.error_invoice_company_unit_not_active);
        }

        UserEntity user = SessionManager.getCurrentUser();
        if (user == null) {
            throw new BillingException(R.string.error_invoice_missing_user);
        }

        if (AppSettings.isFiscalizationRequired()) {
            TaxValidator validator = new TaxValidator(AppSettings.getCountry().getCode(), true);
            if (Format.isEmpty(user.oib)) {
                throw new BillingException(R.string.error_invoice_missing_user_oib);
            }
            if (!validator.validate(user.oib)) {
                throw new BillingException(R.string.error_invoice_invalid_user_oib);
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
    public String generateZki(Date invoice_uts, InvoiceNumber invoiceNumber, Money total_amount_with_tax) throws BillingException, FiskalError {

        if (invoiceNumber == null) {
            throw new BillingException(R.string.error_invoice_missing_number);
        }

        // Built before the country branch, although only the Croatian call uses it. A null
        // invoiceNumber has already been rejected by this point.
        eu.ralsaren.fiscalization.hr.Fiskal.BrojRacuna brojRacuna = new eu.ralsaren.fiscalization.hr.Fiskal.BrojRacuna(invoiceNumber.getNumber(), invoiceNumber.getPrefix(), invoiceNumber.getSeriesNumber());
        if (AppSettings.getCountry() == Country.CROATIA) {
            IFiskalService service = getFiskalService(getFiskalParams());
            try {
                // The gross total goes to the service as a double. Rounding to cents is left to
                // the library, unlike the SI and ME branches.
                return service.generateZKI(getCompanyVat(), invoice_uts, brojRacuna, total_amount_with_tax.doubleValue());
            } catch (RuntimeException e) {
                CrashReporter.reportException(e);
                throw new FiskalError(R.string.error_fiskal_invoke_arg, e, (Object) e.getMessage());
            }
        } else if (AppSettings.getCountry() == Country.SLOVENIA) {
            // SI passes the total as a plain decimal string after rounding to cents. toPlainString
            // avoids scientific notation, so a small or large amount never appears with an
            // exponent.
            BigDecimal total_amount = total_amount_with_tax.roundToCents();
            // Invoice number and series number are turned into strings, and the prefix is passed
            // as is. The private key comes from the SI keystore through FiskalParams.
            ZOICreator creator = new ZOICreator(getCompanyVat(), String.valueOf(invoiceNumber.getNumber()), invoiceNumber.getPrefix(), String.valueOf(invoiceNumber.getSeriesNumber()), total_amount.toPlainString(), invoice_uts, getFiskalParams().getPrivateKey());
            try {
                return creator.generate();
            } catch (Exception e) {
                CrashReporter.reportException(e);
                throw new FiskalError(R.string.error_fiskal_invoke_arg, e, (Object) e.getMessage());
            }

        } else if (AppSettings.getCountry() == Country.MONTENEGRO) {
            // The IKOF inputs come from the ENU device configured in AppSettings. fiscalizeME
            // later rebuilds the same inputs from the invoice and sets the signature only when
            // both results agree.
            PosDeviceEnu enuDevice = (AppSettings.getEnuDeviceId() == null ? null : PosDeviceEnu.findById(AppSettings.getEnuDeviceId()));

            String issuerTIN = enuDevice.pib;
            Date dateTimeCreated = invoice_uts;
            String invNum = String.valueOf(invoiceNumber.getNumber());
            String businessUnitCode = enuDevice.businessPremiseCode;
            String tcrCode = enuDevice.enuCode;
            String softCode = enuDevice.softwareCode;
            String amount = total_amount_with_tax.roundToCents().toPlainString();

            IKOFCreator creator = new IKOFCreator(issuerTIN, dateTimeCreated, invNum, businessUnitCode, tcrCode, softCode, amount, getFiskalParams().getPrivateKey());
            try {
                return creator.generate();
            } catch (Exception e) {
                CrashReporter.reportException(e);
                throw new FiskalError(R.string.error_fiskal_invoke_arg, e, (Object) e.getMessage());
            }
        } else if (AppSettings.getCountry() == Country.SERBIA){
            // Serbia has no locally computed code. The fixed string "OK" is returned in place of
            // one.
            return "OK";
        }

        throw new BillingException(R.string.error_invoice_fiscalization_procedure_unknown);
    }

    /**
     * Fiscalizes indicated invoice (Croatia, Slovenia, Montenegro, Serbia).
     *
     * @param invoiceId Id of the invoice.
     * @return JIR on success, Exception on error.
     * @throws FiskalError
     * @throws BillingException
     */
    public String fiskalizirajRacun(long invoiceId) throws FiskalError, BillingException {

        Invoice2 invoice = Invoice2.findById(invoiceId);
        if (invoice == null) {
            throw new BillingException(R.string.error_invoice_not_found);
        }

        if (invoice.companyUnitId == null) {
            throw new BillingException(R.string.error_invoice_missing_company_unit);
        }

        CompanyUnit unit = CompanyUnit.findById(invoice.companyUnitId);
        // As in checkAndPrepareInvoice, a unit id with no matching row is not an error. Only an
        // existing unit that is inactive stops the call.
        if (unit != null && !unit.isActive) {
            throw new BillingException(R.string.error_invoice_company_unit_not_active);
        }

        if (invoice.totalAmountWithTax == null) {
            throw new BillingException(R.string.error_invoice_missing_total);
        }

        UserEntity user = UserEntity.findById(invoice.userId);
        TaxValidator validator = new TaxValidator(AppSettings.getCountry().getCode(), true);

        if (user == null) {
            throw new BillingException(R.string.error_invoice_missing_user);
        }
        if (Format.isEmpty(user.oib)) {
            throw new BillingException(R.string.error_invoice_missing_user_oib);
        }
        if (!validator.validate(user.oib)) {
            throw new BillingException(R.string.error_invoice_invalid_user_oib);
        }

        // The receipt number supplies the prefix, number and series that each country maps into
        // its own invoice identifier.
        InvoiceNumber num = invoice.getReceipt();
        if (num == null) {
            throw new BillingException(R.string.error_invoice_missing_number);
        }

        if (AppSettings.getCountry() == Country.CROATIA) {

            return fiscalizeHR(invoice, num, user);

        } else if (AppSettings.getCountry() == Country.SLOVENIA) {

            return fiscalizeSI(invoice, num, user);

        } else if (AppSettings.getCountry() == Country.MONTENEGRO) {

            return fiscalizeME(invoice, num, user);

        } else if (AppSettings.getCountry() == Country.SERBIA) {

            // The final false marks an original fiscalization rather than a copy. The canceled
            // flag is then read inside fiscalizeRS.
            return fiscalizeRS(invoice, num, user, false);
        }

        throw new BillingException("The country" + AppSettings.getCountry() + " is does not support fiscalization");
    }


    /**
     * Serbia-only reissue of an already fiscalized invoice as a COPY. The user is not required:
     * with no user, fiscalizeRS leaves the cashier null. Other countries get a BillingException.
     */
    public String fiscalizeInvoiceCopy(long invoiceId) throws FiskalError, BillingException {
        Invoice2 invoice = Invoice2.findById(invoiceId);
        if (invoice == null) {
            throw new BillingException(R.string.error_invoice_not_found);
        }

        UserEntity user = UserEntity.findById(invoice.userId);

        InvoiceNumber num = invoice.getReceipt();
        if (num == null) {
            throw new BillingException(R.string.error_invoice_missing_number);
        }

        if (AppSettings.getCountry() == Country.SERBIA) {
            return fiscalizeRS(invoice, num, user, true);
        }

        throw new BillingException("The country" + AppSettings.getCountry() + " is does not support fiscalization");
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
    private String fiscalizeRS(Invoice2 invoice, InvoiceNumber num, UserEntity user , boolean isCopy) throws BillingException, FiskalError {
        eu.ralsaren.fiscalization.rs.Invoice.InvoiceRequest i = new eu.ralsaren.fiscalization.rs.Invoice.InvoiceRequest();

        if (isCopy){
            i.referentDocumentDT = invoice.invoiceDate;
            i.referentDocumentNumber = invoice.jirCode;
            i.dateAndTimeOfIssue = new Date();
        }
        else if (invoice.canceled){
            i.referentDocumentDT = invoice.invoiceDate;
            // findCancellation is called twice, and a missing counterpart leaves the reference
            // number null rather than failing.
            i.referentDocumentNumber = invoice.findCancellation() != null ? invoice.findCancellation().jirCode : null;
            i.dateAndTimeOfIssue = new Date();
        }
        else {
            i.dateAndTimeOfIssue = invoice.invoiceDate;
        }
        i.cashier = user != null ? user.oib : null;
        // Buyer id priority: the subject's VAT number wins. The partner OIB is consulted only when
        // there is no subject at all, so a subject without a VAT number leaves buyerId unset.
        MoveSubject subject = invoice.getSubject();
        if(subject != null) {
            if (subject.vatNumber != null) {
                i.buyerId = subject.vatNumber;
            }
        }
        else if (invoice.partnerId != null) {
                Partner partner = Partner.findByPartnerId(invoice.partnerId);
                if (partner != null && partner.oib != null) {
                    i.buyerId = partner.oib;
                }
        }

        // Training mode overrides everything, so even a copy is sent as TRAINING while the
        // settings flag is on.
        if (AppSettings.isFiskalTraining()) {
            i.invoiceType = eu.ralsaren.fiscalization.rs.Invoice.InvoiceType.TRAINING;
        } else if (isCopy){
            i.invoiceType = eu.ralsaren.fiscalization.rs.Invoice.InvoiceType.COPY;
        } else {
            i.invoiceType = eu.ralsaren.fiscalization.rs.Invoice.InvoiceType.NORMAL;
        }

        // Transaction type depends only on the canceled flag. A copy of a canceled invoice
        // therefore goes out as COPY with REFUND.
        if (invoice.canceled) {
            i.transactionType = eu.ralsaren.fiscalization.rs.Invoice.TransactionType.REFUND;
        } else {
            i.transactionType = eu.ralsaren.fiscalization.rs.Invoice.TransactionType.SALE;
        }

        ArrayList<eu.ralsaren.fiscalization.rs.Invoice.Payment> payments = new ArrayList<>();
        ArrayList<InvoicePayment> paymentTypes = invoice.getPayments();
        // Each payment is sent net of the change returned. For example, 50.00 tendered with 7.30
        // returned is sent as 42.70. An unknown payment type id makes pt null and fails on the
        // next access.
        for (InvoicePayment paymentType : paymentTypes) {
            PaymentType pt = PaymentType.findById(paymentType.paymentTypeId);
            Money amountToPay = paymentType.amount;
            if (paymentType.returnAmount != null) {
                amountToPay = amountToPay.subtract(paymentType.returnAmount);
            }

            eu.ralsaren.fiscalization.rs.Invoice.Payment payment = new eu.ralsaren.fiscalization.rs.Invoice.Payment();
            payment.amount = amountToPay.doubleValue();
            payment.paymentType = eu.ralsaren.fiscalization.rs.Invoice.paymentMethodToPaymentType(PaymentMethod.fromCode(pt.paymentMethod.getCode()));
            payments.add(payment);
        }
        i.payments = payments.toArray(new eu.ralsaren.fiscalization.rs.Invoice.Payment[payments.size()]);

        // Only the numeric part of the receipt is sent. The prefix and series are not part of the
        // Serbian invoice number.
        i.invoiceNumber = String.valueOf(num.getNumber());

        i.options = new eu.ralsaren.fiscalization.rs.Invoice.Options();
        // The options are string flags: "1" skips QR generation in the reply and "0" keeps the
        // textual representation.
        i.options.omitQRCodeGen = "1";
        i.options.omitTextualRepresentation = "0";

        ArrayList<eu.ralsaren.fiscalization.rs.Invoice.Item> items = new ArrayList<>();
        ArrayList<InvoiceItem> invoiceItems = invoice.getItems();
        for (InvoiceItem invoiceItem : invoiceItems) {
            eu.ralsaren.fiscalization.rs.Invoice.Item item = new eu.ralsaren.fiscalization.rs.Invoice.Item();
            item.name = invoiceItem.productName;
            item.quantity = invoiceItem.quantity.doubleValue();
            // The unit price is rounded to cents first, and the line total is that rounded price
            // times quantity as a double, without rounding again. For example, 1.333 becomes 1.33,
            // and 3 units give about 3.99.
            item.unitPrice = invoiceItem.priceWithTax.roundToCents().doubleValue();

            // Labels are the taxRef values of every tax in the item's tax group, in the order
            // findByTaxGroup returns them. A group with no taxes gives an empty label array.
            TaxEntity[] taxes = TaxEntity.findByTaxGroup(invoiceItem.taxGroupId).toArray(new TaxEntity[0]);
            String[] labels = new String[taxes.length];
            for (int c = 0; c < taxes.length; c++) {
                labels[c] = taxes[c].taxRef;
            }
            item.labels = labels;
            item.totalAmount = invoiceItem.priceWithTax.roundToCents().doubleValue() * invoiceItem.quantity.doubleValue();
            // A discount is sent only for a positive discount factor. Items with a null or zero
            // factor leave item.discount unset.
            if (invoiceItem.discountFactor != null && invoiceItem.discountFactor.greaterThan(Money.ZERO)) {
                item.discount = invoiceItem.getDiscountAmount().doubleValue();
            }
            items.add(item);
        }
        i.items = items.toArray(new eu.ralsaren.fiscalization.rs.Invoice.Item[items.size()]);
        try {
            IFiskalService service = getFiskalService(getFiskalParams());
            eu.ralsaren.fiscalization.rs.Invoice.InvoiceResultWrapper result = service.invoke(i);
            // The log is written before the response is checked, so rejected invoices are recorded
            // with their raw request and response.
            logRequestIsideAutonomousTransaction(i, result, invoice.rowId);
            checkResponseThrowError(i, result);
            // The invoice number assigned by the Serbian service is returned and plays the role of
            // the JIR.
            return result.result.invoiceNumber;
        } catch (RuntimeException e) {
            CrashReporter.reportException(e);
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
    private String fiscalizeSI(Invoice2 invoice, InvoiceNumber num, UserEntity user) throws BillingException, FiskalError {

        // VKR fiscalization data
        if (invoice.vkrInvoiceDate != null && invoice.vkrInvoiceNumber != null) {
            SalesBookInvoice i = new SalesBookInvoice();
            // Integer.parseInt fails with NumberFormatException for a tax number that is not a
            // plain int, and that exception is not among those caught below.
            i.TaxNumber = Integer.parseInt(getCompanyVat());
            i.setIssueDate(invoice.vkrInvoiceDate);
            i.SalesBookIdentifier = new SalesBookInvoice.SalesBookIdentifier();
            i.SalesBookIdentifier.InvoiceNumber = invoice.vkrInvoiceNumber;
            i.SalesBookIdentifier.SetNumber = invoice.vkrSetNumber;
            i.SalesBookIdentifier.SerialNumber = invoice.vkrSerialNumber;
            // In the sales-book form the receipt prefix is the business premise id. The book's own
            // set, serial and invoice numbers identify the document.
            i.BusinessPremiseID = num.getPrefix();

            i.InvoiceAmount = invoice.totalAmountWithTax.roundToCents();

            MoveVetInsurance vetInsurance = invoice.getExtras();
            // Insurance is treated as an amount returned to the buyer only when both its factor
            // and its amount are positive. For example, a total of 100.00 with insurance 30.00
            // sends ReturnsAmount 30.00 and PaymentAmount 70.00. Otherwise the whole rounded total
            // is the payment.
            if (vetInsurance != null && vetInsurance.insuranceFactor.greaterThan(Money.ZERO) && vetInsurance.insuranceAmount.greaterThan(Money.ZERO)) {
                i.ReturnsAmount = vetInsurance.insuranceAmount.roundToCents();
                i.PaymentAmount = i.InvoiceAmount.subtract(i.ReturnsAmount);
            } else {
                i.PaymentAmount = invoice.totalAmountWithTax.roundToCents();
            }

            i.TaxesPerSeller = getTaxesPerSeller(invoice);

            MoveSubject subject = invoice.getSubject();
            if (subject != null) {
                if (subject.vatNumber != null) {
                    i.CustomerVATNumber = subject.vatNumber;
                }
            } else if (invoice.partnerId != null) {
                Partner partner = Partner.findByPartnerId(invoice.partnerId);
                if (partner != null && partner.oib != null) {
                    i.CustomerVATNumber = partner.oib;
                }
            }

            // A canceled invoice with a total of zero or less is reported as a reversal. The
            // reference type follows the referenced invoice: a sales-book reference when it has a
            // VKR number, an electronic invoice reference otherwise. findCancellation must return
            // an invoice, or the next line fails.
            if (invoice.canceled && (invoice.totalAmountWithTax.lessThan(0) || invoice.totalAmountWithTax.equalTo(0))) {
                Invoice2 referencedInvoice = invoice.findCancellation();
                if (referencedInvoice.vkrInvoiceNumber != null) {
                    i.ReferenceSalesBook = new ArrayList<ReferenceSalesBook>();
                    i.ReferenceSalesBook.add(getReferencedCanceledSalesbook(referencedInvoice));
                } else {
                    i.ReferenceInvoice = new ArrayList<ReferenceInvoice>();
                    i.ReferenceInvoice.add(getReferencedCanceledInvoice(referencedInvoice));
                }

                // On a reversal the insurance is negative, so this recomputes the split from the
                // negative values. For example, a total of -100.00 with insurance -30.00 gives
                // ReturnsAmount -30.00 and PaymentAmount -70.00.
                if (vetInsurance != null && vetInsurance.insuranceFactor.greaterThan(Money.ZERO) && vetInsurance.insuranceAmount.lessThan(Money.ZERO)) {
                    i.ReturnsAmount = vetInsurance.insuranceAmount.roundToCents();
                    i.PaymentAmount = i.InvoiceAmount.subtract(i.ReturnsAmount);
                }
            }

            try {
                // Each request gets a fresh header with a random UUID and the current time, so
                // every retry is a new message.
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
                // Logged as type 'R' with the request's ZKI and the returned id before checking,
                // so a rejected submission also leaves a FiskalLog row.
                logRequestIsideAutonomousTransaction('R', r.Header.MessageID, r.Header.DateTime, response.Header.MessageID, response.Header.DateTime, invoice.rowId, invoice.zkiCode, response.UniqueInvoiceID, responseErrorCode, responseErrorMessage, response.rawRequest, response.rawResponse);
                checkResponseThrowError(response);
                // The JIR is set only after checkResponseThrowError passes, and only on the
                // in-memory invoice. Persisting it is up to the caller.
                invoice.jirCode = response.UniqueInvoiceID;
                return response.UniqueInvoiceID;
            } catch (UnrecoverableKeyException | KeyStoreException | SignatureException | InvalidKeyException e) {
                CrashReporter.reportException(e);
                throw new FiskalError(R.string.error_fiskal_invoke, e, (Object) e.getMessage());
            } catch (IOException e) {
                CrashReporter.reportException(e);
                throw new FiskalCallError(R.string.error_fiskal_invoke, e, (Object) e.getMessage());
            }

        } else {
            eu.ralsaren.fiscalization.si.entity.Invoice i = new eu.ralsaren.fiscalization.si.entity.Invoice();
            i.TaxNumber = Integer.parseInt(getCompanyVat());
            i.IssueDateTime = invoice.invoiceDate;
            // Numbering structure B identifies the invoice by premise, device and number. Here the
            // device id is the receipt's series number.
            i.NumberingStructure = eu.ralsaren.fiscalization.si.entity.Invoice.NumberingStructureEnum.B;

            i.InvoiceIdentifier = new eu.ralsaren.fiscalization.si.entity.Invoice.InvoiceIdentifier();
            i.InvoiceIdentifier.BusinessPremiseID = num.getPrefix();
            i.InvoiceIdentifier.ElectronicDeviceID = String.valueOf(num.getSeriesNumber());

            i.InvoiceIdentifier.InvoiceNumber = String.valueOf(num.getNumber());

            i.InvoiceAmount = invoice.totalAmountWithTax.roundToCents();

            MoveVetInsurance vetInsurance = invoice.getExtras();
            if (vetInsurance != null && vetInsurance.insuranceFactor.greaterThan(Money.ZERO) && vetInsurance.insuranceAmount.greaterThan(Money.ZERO)) {
                i.ReturnsAmount = vetInsurance.insuranceAmount.roundToCents();
                i.PaymentAmount = i.InvoiceAmount.subtract(i.ReturnsAmount);
            } else {
                i.PaymentAmount = invoice.totalAmountWithTax.roundToCents();
            }

            i.TaxesPerSeller = getTaxesPerSeller(invoice);

            // The operator tax number is the company number resolved in the constructor, not the
            // user's OIB.
            i.OperatorTaxNumber = Integer.parseInt(getCompanyVat());
            // ProtectedID is the ZOI previously computed by generateZki and stored on the invoice.
            // It must have been made from the same number, date and total.
            i.ProtectedID = invoice.zkiCode;

            // Any invoice already flagged paid is marked as a subsequent submission.
            if (invoice.paid) {
                i.SubsequentSubmit = true;
            }

            MoveSubject subject = invoice.getSubject();
            if (subject != null) {
                if (subject.vatNumber != null) {
                    i.CustomerVATNumber = subject.vatNumber;
                }
            } else if (invoice.partnerId != null) {
                Partner partner = Partner.findByPartnerId(invoice.partnerId);
                if (partner != null && partner.oib != null) {
                    i.CustomerVATNumber = partner.oib;
                }
            }

            if (invoice.canceled && (invoice.totalAmountWithTax.lessThan(0) || invoice.totalAmountWithTax.equalTo(0))) {
                Invoice2 referencedInvoice = invoice.findCancellation();
                if (referencedInvoice.vkrInvoiceNumber != null) {
                    i.ReferenceSalesBook = new ArrayList<ReferenceSalesBook>();
                    i.ReferenceSalesBook.add(getReferencedCanceledSalesbook(referencedInvoice));
                } else {
                    i.ReferenceInvoice = new ArrayList<ReferenceInvoice>();
                    i.ReferenceInvoice.add(getReferencedCanceledInvoice(referencedInvoice));
                }

                if (vetInsurance != null && vetInsurance.insuranceFactor.greaterThan(Money.ZERO) && vetInsurance.insuranceAmount.lessThan(Money.ZERO)) {
                    i.ReturnsAmount = vetInsurance.insuranceAmount.roundToCents();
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
                logRequestIsideAutonomousTransaction('R', r.Header.MessageID, r.Header.DateTime, response.Header.MessageID, response.Header.DateTime, invoice.rowId, invoice.zkiCode, response.UniqueInvoiceID, responseErrorCode, responseErrorMessage, response.rawRequest, response.rawResponse);
                checkResponseThrowError(response);
                invoice.jirCode = response.UniqueInvoiceID;
                return response.UniqueInvoiceID;
            } catch (UnrecoverableKeyException | KeyStoreException | SignatureException | InvalidKeyException e) {
                CrashReporter.reportException(e);
                throw new FiskalError(R.string.error_fiskal_invoke, e, (Object) e.getMessage());
            } catch (IOException e) {
                CrashReporter.reportException(e);
                throw new FiskalCallError(R.string.error_fiskal_invoke, e, (Object) e.getMessage());
            }
        }
    }

    /**
     * Builds the electronic-invoice reference for a reversal from the referenced invoice's date
     * and receipt. It returns null when that invoice has a VKR number, a case fiscalizeSI routes
     * to the sales-book helper instead.
     */
    private ReferenceInvoice getReferencedCanceledInvoice(Invoice2 referencedInvoice) {

        if (referencedInvoice.vkrInvoiceNumber == null) {
            ReferenceInvoice ref = new ReferenceInvoice();
            ref.ReferenceInvoiceIssueDateTime = referencedInvoice.invoiceDate;
            ref.ReferenceInvoiceIdentifier = new ReferenceInvoice.ReferenceInvoiceIdentifier();
            // getReceipt is called once per field. A referenced invoice without a receipt fails
            // here.
            ref.ReferenceInvoiceIdentifier.BusinessPremiseID = referencedInvoice.getReceipt().getPrefix();
            ref.ReferenceInvoiceIdentifier.ElectronicDeviceID = String.valueOf(referencedInvoice.getReceipt().getSeriesNumber());

            ref.ReferenceInvoiceIdentifier.InvoiceNumber = String.valueOf(referencedInvoice.getReceipt().getNumber());
            return ref;
        }

        return null;
    }

    /**
     * Builds the sales-book reference for a reversal. It returns null when the referenced invoice
     * has no VKR number.
     */
    private ReferenceSalesBook getReferencedCanceledSalesbook(Invoice2 referencedInvoice) {
        if (referencedInvoice.vkrInvoiceNumber != null) {
            ReferenceSalesBook ref = new ReferenceSalesBook();
            // A date-only pattern with a fixed US locale keeps the digits ASCII whatever the
            // device locale is. The formatter uses the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            ref.ReferenceSalesBookIssueDate = sdf.format(referencedInvoice.vkrInvoiceDate);
            ref.ReferenceSalesBookIdentifier = new ReferenceSalesBook.ReferenceSalesBookIdentifier();
            ref.ReferenceSalesBookIdentifier.InvoiceNumber = referencedInvoice.vkrInvoiceNumber;
            ref.ReferenceSalesBookIdentifier.SerialNumber = referencedInvoice.vkrSerialNumber;
            ref.ReferenceSalesBookIdentifier.SetNumber = referencedInvoice.vkrSetNumber;
            return ref;
        }

        return null;
    }

    /**
     * Builds the single TaxesPerSeller block that SI requests carry. For VAT payers, each PDV tax
     * with a non-zero factor becomes its own Vat entry. Zero-rate PDV bases add up into
     * ExemptVATTaxableAmount, DDV_NON_TAXABLE bases add up into NontaxableAmount, and the tax
     * amounts of all other types add up into OtherTaxesAmount. A non-VAT issuer reports its whole
     * gross total as exempt.
     */
    private ArrayList<TaxesPerSeller> getTaxesPerSeller(Invoice2 invoice) throws BillingException {

        SparseArray<InvoiceTax> taxes = invoice.getTaxes();
        ArrayList<TaxesPerSeller> list = new ArrayList<>();

        TaxesPerSeller t = new TaxesPerSeller(); // This support does not support multiple sellers. If needed in future, multiple objects
        list.add(t);                             // can be created, one for each seller (each product group might be a separate seller).

        Money otherTaxesAmount = Money.ZERO;
        Money exemptVatTaxableAmount = Money.ZERO;
        Money nontaxableAmount = Money.ZERO;

        if (invoice.inPdv) {
            for (int i = 0; i < taxes.size(); i++) {
                InvoiceTax itax = taxes.valueAt(i);
                TaxEntity tax = itax == null ? null : itax.getTax();
                // Every tax entry must be complete: tax, factor, base and tax amount. The first
                // incomplete one aborts with an invalid-tax error.
                if (itax != null && tax != null && tax.factor != null && itax.baseAmount != null && itax.taxAmount != null) {
                    if (tax.taxType == TaxType.PDV && !tax.factor.equalTo(0)) { // we skip trough exempt taxes. Only taxes sent are the ones that are normal PDV with factor > 0
                        TaxesPerSeller.Vat vat = new TaxesPerSeller.Vat();
                        // The factor is stored as a fraction and sent as a percentage. For
                        // example, a factor of 0.22 becomes a TaxRate of 22.00.
                        vat.TaxRate = tax.factor.multiply(Money.ONE_HUNDRED).roundToCents();
                        vat.TaxableAmount = itax.baseAmount.roundToCents(); // Base amount.
                        vat.TaxAmount = itax.taxAmount.roundToCents();
                        if (t.VAT == null) {
                            t.VAT = new ArrayList<>();
                        }
                        t.VAT.add(vat);
                    } else if (tax.taxType == TaxType.PDV) { // exempt ones should be here
                        exemptVatTaxableAmount = exemptVatTaxableAmount.add(itax.baseAmount);
                    } else if (tax.taxType == TaxType.DDV_NON_TAXABLE) {
                        nontaxableAmount = nontaxableAmount.add(itax.baseAmount);
                    } else {
                        otherTaxesAmount = otherTaxesAmount.add(itax.taxAmount); // sent as OtherTaxesAmount when above 0
                    }
                } else {
                    throw new BillingException(R.string.error_invoice_invalid_tax);
                }
            }
        } else {
            // Non-VAT issuers send no Vat entries, so the full gross total is reported as exempt.
            exemptVatTaxableAmount = invoice.totalAmountWithTax;
        }

        // Sums are sent only when positive. On a reversal with negative amounts these three fields
        // stay unset, and only the Vat entries carry the negative values.
        if (otherTaxesAmount.greaterThan(0)) {
            t.OtherTaxesAmount = otherTaxesAmount.roundToCents();
        }
        if (exemptVatTaxableAmount.greaterThan(0)) {
            t.ExemptVATTaxableAmount = exemptVatTaxableAmount.roundToCents();
        }
        if (nontaxableAmount.greaterThan(0)) {
            t.NontaxableAmount = nontaxableAmount.roundToCents();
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
     * @throws BillingException
     */
    private String fiscalizeHR(Invoice2 invoice, InvoiceNumber num, UserEntity user) throws FiskalError, BillingException {
        eu.ralsaren.fiscalization.hr.Fiskal.Racun racun = createCroatiaRacun(invoice, num, user, null, null);
        try {
            IFiskalService service = getFiskalService(getFiskalParams());
            eu.ralsaren.fiscalization.hr.Fiskal.RacunZahtjev zahtjev = new eu.ralsaren.fiscalization.hr.Fiskal.RacunZahtjev(racun);
            eu.ralsaren.fiscalization.hr.Fiskal.RacunOdgovor odgovor = service.invoke(zahtjev);
            logRequestIsideAutonomousTransaction(zahtjev, odgovor, invoice.rowId);
            checkResponseThrowError(odgovor);
            return odgovor.jir;
        } catch (RuntimeException e) {
            CrashReporter.reportException(e);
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
     * @throws BillingException
     */
    private eu.ralsaren.fiscalization.hr.Fiskal.Racun createCroatiaRacun(Invoice2 invoice,
                                                                        InvoiceNumber num,
                                                                        UserEntity user,
                                                                        eu.ralsaren.fiscalization.hr.Fiskal.NacinPlacanja overridePaymentMethod,
                                                                        String overrideBuyerOib) throws BillingException {
        eu.ralsaren.fiscalization.hr.Fiskal.NacinPlacanja nacinPlacanja;
        if (overridePaymentMethod != null) {
            nacinPlacanja = overridePaymentMethod;
        } else {
            nacinPlacanja = determinePaymentFromInvoice(invoice);
        }
        if (nacinPlacanja == null) {
            throw new BillingException(R.string.error_invoice_missing_payment_type);
        }

        SparseArray<InvoiceTax> taxes = invoice.getTaxes();
        eu.ralsaren.fiscalization.hr.Fiskal.Racun r = new eu.ralsaren.fiscalization.hr.Fiskal.Racun();
        r.oib = getCompanyVat();
        r.uSustavuPdv = invoice.inPdv;
        r.datumVrijeme = invoice.invoiceDate;
        // The sequence is kept per payment device rather than per business premise.
        r.oznakaSlijeda = eu.ralsaren.fiscalization.hr.Fiskal.OznakaSlijeda.NIVO_NAPLATNI_UREDJAJ;
        r.brojRacuna = new eu.ralsaren.fiscalization.hr.Fiskal.BrojRacuna(num.getNumber(),
                num.getPrefix(), num.getSeriesNumber());
        if (invoice.inPdv) {
            // PDV lines are sent only for VAT payers. The PNP and other-tax arrays below are
            // always built, and each is null when no tax of that type exists. makePorezArray
            // validates every tax on each of its calls.
            r.pdv = makePorezArray(taxes, TaxType.PDV);
        }
        r.pnp = makePorezArray(taxes, TaxType.PNP);
        r.ostaliPorezi = makePorezArray(taxes, TaxType.OSTALO);
        r.iznosOslobodjenjaPdv = 0.0; // We always send 0
        // The margin amount comes from calcIznosMarza: the sum of margin item totals, or the whole
        // gross total when every item is a margin item.
        r.iznosMarza = calcIznosMarza(invoice).doubleValue();
        r.iznosNePodlijezeOporezivanju = 0.0; // We always send 0
        r.naknade = makeNaknadaArray(invoice);
        r.iznosUkupno = invoice.totalAmountWithTax.doubleValue();
        r.nacinPlacanja = nacinPlacanja;
        r.oibOperatera = user.oib;
        r.naknadnaDostava = false;
        r.paragonBrojRacuna = null;
        r.specificnaNamjena = null;
        // The ZKI must already be on the invoice. It is sent as stored and is not recomputed here.
        r.zastitniKod = invoice.zkiCode;

        // An empty buyer OIB is the default. It is replaced below only by a non-empty value.
        r.oibPrimatelja = "";
        // A paragon number means the invoice was first issued on paper, so the request is flagged
        // as a late delivery and carries that number.
        if (!TextUtils.isEmpty(invoice.paragonNumber)) {
            r.paragonBrojRacuna = invoice.paragonNumber;
            r.naknadnaDostava = true;
        }

        String buyerOib = !TextUtils.isEmpty(overrideBuyerOib) ? overrideBuyerOib : resolveInvoiceBuyerOib(invoice);
        if (!TextUtils.isEmpty(buyerOib)) {
            r.oibPrimatelja = buyerOib;
        }

        return r;
    }

    /**
     * Maps the invoice's payments to one Croatian payment method. No payments is an error. Exactly
     * one payment maps through its PaymentType. Several payments, for example cash plus card,
     * always give OSTALO.
     */
    private eu.ralsaren.fiscalization.hr.Fiskal.NacinPlacanja determinePaymentFromInvoice(Invoice2 invoice) throws BillingException {
        ArrayList<InvoicePayment> paymentTypes = invoice.getPayments();
        if (paymentTypes == null || paymentTypes.size() == 0) {
            throw new BillingException(R.string.error_invoice_missing_payment_type);
        }
        if (paymentTypes.size() == 1) {
            PaymentType pt = PaymentType.findById(paymentTypes.get(0).paymentTypeId);
            return paymentTypeToNacinPlacanja(pt);
        }
        return eu.ralsaren.fiscalization.hr.Fiskal.NacinPlacanja.OSTALO;
    }

    /**
     * Returns the partner OIB or null. Unlike the SI and RS builders, it does not look at the
     * invoice subject.
     */
    private String resolveInvoiceBuyerOib(Invoice2 invoice) {
        if (invoice == null || invoice.partnerId == null) {
            return null;
        }
        Partner partner = Partner.findByPartnerId(invoice.partnerId);
        return partner != null ? partner.oib : null;
    }

    /**
     * Reports a change of payment method and/or buyer OIB for an already fiscalized Croatian
     * invoice. It does nothing when the invoice is null, when nothing changed, or outside Croatia.
     * The Racun is rebuilt with the previous payment method and buyer, and the new values go into
     * the promijenjeni fields.
     */
    public void submitCroatiaInvoiceChange(Invoice2 invoice,
                                           PaymentMethod originalPaymentMethod,
                                           PaymentMethod updatedPaymentMethod,
                                           String originalPartnerOib,
                                           String updatedPartnerOib,
                                           boolean paymentChanged,
                                           boolean partnerChanged) throws BillingException, FiskalError {
        if (invoice == null || (!paymentChanged && !partnerChanged)) {
            return;
        }

        if (AppSettings.getCountry() != Country.CROATIA) {
            return;
        }

        // A change can be reported only for an invoice that already has a JIR.
        if (TextUtils.isEmpty(invoice.jirCode)) {
            throw new BillingException(R.string.error_invoice_not_fiscalized);
        }

        UserEntity user = UserEntity.findById(invoice.userId);
        if (user == null) {
            throw new BillingException(R.string.error_invoice_missing_user);
        }

        InvoiceNumber num = invoice.getReceipt();
        if (num == null) {
            throw new BillingException(R.string.error_invoice_missing_number);
        }

        eu.ralsaren.fiscalization.hr.Fiskal.NacinPlacanja previousPayment = null;
        if (originalPaymentMethod != null) {
            // The method goes through its code and back to a PaymentMethod before mapping. A
            // method outside the five mapped cases raises an unsupported-payment error.
            previousPayment = paymentMethodToNacinPlacanja(PaymentMethod.fromCode(originalPaymentMethod.getCode()));
        }
        // With no original method given, the previous method is derived from the invoice's current
        // payments.
        if (previousPayment == null) {
            previousPayment = determinePaymentFromInvoice(invoice);
        }

        eu.ralsaren.fiscalization.hr.Fiskal.NacinPlacanja newPayment = null;
        if (paymentChanged) {
            if (updatedPaymentMethod != null) {
                newPayment = paymentMethodToNacinPlacanja(PaymentMethod.fromCode(updatedPaymentMethod.getCode()));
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

        eu.ralsaren.fiscalization.hr.Fiskal.Racun racun = createCroatiaRacun(invoice, num, user, previousPayment, previousBuyerOib);

        // With a payment change, the new method is sent. With only a partner change, the previous
        // method is repeated, so the request always carries a payment method.
        if (paymentChanged) {
            racun.promijenjeniNacinPlacanja = newPayment;
        } else if (partnerChanged) {
            racun.promijenjeniNacinPlacanja = previousPayment;
        } else {
            racun.promijenjeniNacinPlacanja = null;
        }

        // The new buyer OIB is set only for partner changes. It can be null when neither the
        // argument nor the invoice partner supplies one.
        racun.promijenjeniOibPrimatelja = partnerChanged ? newBuyerOib : null;

        IFiskalService service = getFiskalService(getFiskalParams());
        eu.ralsaren.fiscalization.hr.Fiskal.RacunOdgovor odgovor;
        // A partner change, with or without a payment change, goes as
        // PromijeniPodatkeRacunaZahtjev. A payment-only change uses PromijeniNacPlacZahtjev. Both
        // are logged as type "P" because neither is a RacunZahtjev. Unlike fiscalizeHR,
        // RuntimeExceptions from the service are not rewrapped here.
        if (partnerChanged) {
            eu.ralsaren.fiscalization.hr.Fiskal.PromijeniPodatkeRacunaZahtjev zahtjev =
                    new eu.ralsaren.fiscalization.hr.Fiskal.PromijeniPodatkeRacunaZahtjev(racun);
            odgovor = service.invoke(zahtjev);
            logRequestIsideAutonomousTransaction(zahtjev, odgovor, invoice.rowId);
        } else {
            eu.ralsaren.fiscalization.hr.Fiskal.PromijeniNacPlacZahtjev zahtjev =
                    new eu.ralsaren.fiscalization.hr.Fiskal.PromijeniNacPlacZahtjev(racun);
            odgovor = service.invoke(zahtjev);
            logRequestIsideAutonomousTransaction(zahtjev, odgovor, invoice.rowId);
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
     * @throws BillingException
     */
    @SneakyThrows
    private String fiscalizeME(Invoice2 invoice, InvoiceNumber num, UserEntity user) throws FiskalError, BillingException {

        PosDeviceEnu enuDevice = (AppSettings.getEnuDeviceId() == null ? null : PosDeviceEnu.findById(AppSettings.getEnuDeviceId()));
        if (enuDevice == null) {
            throw new BillingException(R.string.error_fiscal_missing_enu_device);
        } else if (!enuDevice.isActive) {
            throw new BillingException(R.string.error_fiscal_enu_device_not_active);
        }

        FiskalME.InvoiceME i = new FiskalME.InvoiceME();
        FiskalME.InvoiceRequest r = new FiskalME.InvoiceRequest(i);

        // A canceled invoice with a total of zero or less becomes corrective. The invoice it
        // corrects must have an IKOF, and its IKOF and date go into CorrectiveInv.
        if (invoice.canceled && (invoice.totalAmountWithTax.lessThan(0) || invoice.totalAmountWithTax.equalTo(0))) {
            Invoice2 referencedInvoice = invoice.findCancellation();
            if (referencedInvoice.zkiCode == null) {
                throw new BillingException(R.string.error_fiscal_reference_invoice_no_ikof);
            }
            i.CorrectiveInv = new FiskalME.CorrectiveInvType(referencedInvoice.zkiCode, referencedInvoice.invoiceDate);
        }

        ArrayList<FiskalME.PayMethodType> payMethodTypes = new ArrayList<>();
        ArrayList<InvoicePayment> paymentTypes = invoice.getPayments();
        // As in Serbia, each payment is sent net of the change returned. An unknown payment type
        // id fails when pt is read.
        for (InvoicePayment paymentType : paymentTypes) {
            PaymentType pt = PaymentType.findById(paymentType.paymentTypeId);
            Money amount = paymentType.amount;
            if (paymentType.returnAmount != null) {
                amount = amount.subtract(paymentType.returnAmount);
            }
            FiskalME.PayMethodType payMethodType = new FiskalME.PayMethodType(null,
                    EnumsME.PaymentMethodTypeSType.paymentMethodToPayMethodMeType(PaymentMethod.fromCode(pt.paymentMethod.getCode())),
                    amount, null);
            payMethodTypes.add(payMethodType);
        }
        i.PayMethods = payMethodTypes.toArray(new FiskalME.PayMethodType[payMethodTypes.size()]);

        // Currency is left null. No currency information is sent from this method.
        i.Currency = null;

        String pib = enuDevice.pib;
        String name = AppSettings.getCompanyName();
        String address = AppSettings.getCompanyAddress();
        String town = AppSettings.getCompanyTown();
        // This local variable hides the country field for the rest of the method. Both hold the
        // AppSettings value, but this one is read fresh.
        Country country = AppSettings.getCountry();
        i.Seller = new FiskalME.SellerType(pib, name, address, town, country);

        // The buyer comes only from the partner. A partner id with no matching row passes null to
        // BuyerType.
        if (invoice.partnerId != null) {
            Partner p = Partner.findByPartnerId(invoice.partnerId);
            i.Buyer = new FiskalME.BuyerType(p);
        }

        ArrayList<FiskalME.InvoiceItemType> invoiceItemsME = new ArrayList<>();
        ArrayList<InvoiceItem> invoiceItems = invoice.getItems();
        for (InvoiceItem item : invoiceItems) {
            // Every item needs a tax factor. The first item without one aborts the whole invoice.
            if (Format.isEmpty(item.taxFactor)) {
                throw new BillingException(R.string.error_invoice_missing_tax_factor);
            }

            FiskalME.InvoiceItemType itemME = new FiskalME.InvoiceItemType(item);
            invoiceItemsME.add(itemME);
        }
        i.Items = invoiceItemsME;

        i.SameTaxes = makeTaxMEList(invoice);

        // Invoice type:
        for (InvoicePayment paymentType : paymentTypes) {
            PaymentType pt = PaymentType.findById(paymentType.paymentTypeId);
            EnumsME.PaymentMethodTypeSType ptME = EnumsME.PaymentMethodTypeSType.paymentMethodToPayMethodMeType(PaymentMethod.fromCode(pt.paymentMethod.getCode()));
            if (ptME.getType() == EnumsME.InvoiceSType.CASH) {
                i.TypeOfInv = EnumsME.InvoiceSType.CASH;
                break;
            }
            // Otherwise, non-cash.
            i.TypeOfInv = EnumsME.InvoiceSType.NONCASH;
        }

        // Uses the same condition as the corrective reference above, so InvType CORRECTIVE and
        // CorrectiveInv are always set together.
        if (invoice.canceled && (invoice.totalAmountWithTax.lessThan(0) || invoice.totalAmountWithTax.equalTo(0))) {
            i.InvType = EnumsME.InvSType.CORRECTIVE;
        } else {
            i.InvType = EnumsME.InvSType.INVOICE;
        }

        i.IsSimplifiedInv = false;

        i.IssueDateTime = invoice.invoiceDate;
        StringBuilder invNum = new StringBuilder();
        // InvNum joins premise code, invoice number, fiscal year and TCR code with slashes. For
        // example, premise "bp1", number 15 and TCR "tc1" give "bp1/15/<fiscal year>/tc1".
        invNum.append(enuDevice.businessPremiseCode).append("/").append(invoice.invoiceNum).append("/").append(Format.asFiskalYear(invoice.invoiceDate));
        invNum.append("/").append(enuDevice.enuCode);
        i.InvNum = invNum.toString();
        // The cast unboxes to long and then narrows to int. A number above Integer.MAX_VALUE would
        // wrap to a different value.
        i.InvOrdNum = (int) ((long) invoice.invoiceNum);
        i.TCRCode = enuDevice.enuCode;
        i.IsIssuerInVAT = invoice.inPdv;
        // VAT payers report no tax-free amount. Non-payers report the full gross total as tax-free
        // and leave TotVATAmt unset.
        if (i.IsIssuerInVAT) {
            i.TaxFreeAmt = Money.ZERO;
        } else {
            // For issuers which are not in VAT system.
            i.TaxFreeAmt = invoice.totalAmountWithTax;
        }
        i.MarkUpAmt = Money.ZERO;
        i.TotPriceWoVAT = invoice.totalAmount;
        if (i.IsIssuerInVAT) {
            i.TotVATAmt = invoice.totalTax;
        }
        i.TotPrice = invoice.totalAmountWithTax;
        // Requires a user. fiskalizirajRacun guarantees one, and a null user would fail here.
        i.OperatorCode = user.operatorCode;
        i.BusinUnitCode = enuDevice.businessPremiseCode;
        i.SoftCode = enuDevice.softwareCode;
        // enuDevice.enuCode is set above for InvoiceME.TCRCode

        i.IIC = invoice.zkiCode;

        // Calculate signature.
        String issuerTIN = enuDevice.pib;
        // These inputs mirror the Montenegro branch of generateZki. The IKOF matches only if
        // invoice.invoiceNum and invoice.invoiceDate equal the number and time used when the
        // stored IIC was made, and the rounded total is the same.
        Date dateTimeCreated = invoice.invoiceDate;
        String invoiceNumber = String.valueOf(invoice.invoiceNum);
        String businessUnitCode = enuDevice.businessPremiseCode;
        String tcrCode = enuDevice.enuCode;
        String softCode = enuDevice.softwareCode;
        BigDecimal total_amount = invoice.totalAmountWithTax.roundToCents();
        String totalPrice = total_amount.toPlainString();
        IKOFCreator creator = new IKOFCreator(issuerTIN, dateTimeCreated, invoiceNumber, businessUnitCode, tcrCode, softCode, totalPrice, getFiskalParams().getPrivateKey());
        try {
            // A null IIC makes the equals call throw inside this try, so it also ends in the
            // zki-not-equal FiskalError. A mismatch with no exception just leaves IICSignature
            // unset.
            IKOFCreator.IKOF ikofResult = creator.generateIKOF();
            // The signature is set only when the generated IKOF matches the invoice IIC.
            if (i.IIC.equals(ikofResult.ikof)) {
                i.IICSignature = ikofResult.signature;
            }
        } catch (Exception e) {
            CrashReporter.reportException(e);
            throw new FiskalError(R.string.error_fiskal_zki_not_equal);
        }
        if (!Format.isEmpty(invoice.note)) {
            i.Note = invoice.note;
        }
        i.IsReverseCharge = false;

        // A paragon number marks the invoice as delivered late, with NOINTERNET as the reason.
        if (!TextUtils.isEmpty(invoice.paragonNumber)) {
            i.ParagonBlockNum = invoice.paragonNumber;
            i.SubseqDelivType = EnumsME.SubseqDelivTypeSType.NOINTERNET;
        }

        // A delivery date different from the invoice date is sent as a one-day supply period,
        // starting and ending on the delivery date. Identical dates send no period.
        if (invoice.invoiceDate.compareTo(invoice.deliveryDate) != 0) {
            FiskalME.SupplyDateOrPeriodType dateOrPeriod = new FiskalME.SupplyDateOrPeriodType(invoice.deliveryDate, invoice.deliveryDate);
            i.SupplyDateOrPeriod = dateOrPeriod;
        }

        // A payment date different from the invoice date is sent as the payment deadline.
        if (invoice.invoiceDate.compareTo(invoice.paymentDate) != 0) {
            i.PayDeadline = invoice.paymentDate;
        }

        // MM/year
        StringBuilder taxPeriod = new StringBuilder();
        String year = Format.asFiskalYear(invoice.invoiceDate);
        // Date.getMonth is zero-based, so 1 is added and the result is padded to two digits. For
        // example, March gives "03/" followed by the fiscal year.
        taxPeriod.append(String.format("%02d", invoice.invoiceDate.getMonth() + 1)).append("/").append(year);
        i.TaxPeriod = taxPeriod.toString();

        // If the service succeeds, return JIR.
        try {
            IFiskalService service = getFiskalService(getFiskalParams());
            r.invoice = i;
            // The issue time and the header time are compared as formatted fiscal strings, so only
            // differences visible at that precision count. An invoice issued earlier and sent now
            // is marked as a NOINTERNET subsequent delivery.
            if (!Format.asFiskalDateTimeString(r.invoice.IssueDateTime).equals(Format.asFiskalDateTimeString(r.header.datumVrijeme))) {
                i.SubseqDelivType = EnumsME.SubseqDelivTypeSType.NOINTERNET;
                r.invoice.SubseqDelivType = EnumsME.SubseqDelivTypeSType.NOINTERNET;
            }
            FiskalME.InvoiceResponse odgovor = service.invoke(r);
            logRequestIsideAutonomousTransaction(r, odgovor, invoice.rowId);
            checkResponseThrowError(odgovor);
            // checkResponseThrowError ignores error code 58, so in that case the reply's jir is
            // returned as received.
            return odgovor.jir;
        } catch (RuntimeException e) {
            CrashReporter.reportException(e);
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
     * @throws BillingException
     * @throws FiskalError
     */
    public void handleCompanyUnitChangeAndCommit(CompanyUnit businessUnit, CompanyUnit newData, boolean performFiscal, boolean onlyCloseBusinessUnit) throws BillingException, FiskalError {
        if (!businessUnit.isActive)
        {
            businessUnit.copyFrom(newData, false);
            // An existing activation time is kept. It is also the validity date that
            // registerNewCompanyUnit sends.
            if (businessUnit.activationUts == null)
            {
                businessUnit.activationUts = new Date();
            }
            businessUnit.hasPendingRequests = true;
            businessUnit.saveInTransaction();

            if (performFiscal)
            {
                // The unit is still inactive at this point, as registerNewCompanyUnit requires. It
                // is marked active only after the request succeeds.
                registerNewCompanyUnit(businessUnit);
                businessUnit.isActive = true;
                businessUnit.hasPendingRequests = false;
                businessUnit.saveInTransaction();
            }
        }
        else
        {
            if (onlyCloseBusinessUnit)
            {
                businessUnit.copyFrom(newData, false);
                businessUnit.hasPendingRequests = true;
                businessUnit.saveInTransaction();

                if (performFiscal)
                {
                    // closeCompanyUnit requires an active unit, so the active flag is cleared only
                    // after the closing request succeeds.
                    closeCompanyUnit(businessUnit);
                    businessUnit.isActive = false;
                    businessUnit.hasPendingRequests = false;
                    businessUnit.saveInTransaction();
                }
            }
            else
            {
                // Only these address, description, working-hours, cadastral and premise-type
                // fields trigger a change request. A difference in any other field is neither
                // copied nor reported.
                if (businessUnit.hasPendingRequests
                        || notSame(businessUnit.street, newData.street)
                        || notSame(businessUnit.streetNum, newData.streetNum)
                        || notSame(businessUnit.zipCode, newData.zipCode)
                        || notSame(businessUnit.town, newData.town)
                        || notSame(businessUnit.region, newData.region)
                        || notSame(businessUnit.otherTypesOfUnitDesc, newData.otherTypesOfUnitDesc)
                        || notSame(businessUnit.workingHours, newData.workingHours)
                        || notSame(businessUnit.cadastralNumber, newData.cadastralNumber)
                        || notSame(businessUnit.buildingNumber, newData.buildingNumber)
                        || notSame(businessUnit.buildingSectionNumber, newData.buildingSectionNumber)
                        || notSame(businessUnit.premiseType, newData.premiseType)) {
                    businessUnit.copyFrom(newData, false);
                    businessUnit.hasPendingRequests = true;
                    businessUnit.saveInTransaction();

                    if (performFiscal) {
                        // The change is reported as valid from now, not from any date on the unit.
                        registerCompanyUnitChange(businessUnit, new Date());
                        businessUnit.hasPendingRequests = false;
                        businessUnit.saveInTransaction();
                    }
                }
            }
        }
    }

    /**
     * Registers new company unit.
     *
     * @param companyUnit
     * @throws BillingException
     * @throws FiskalError
     */
    private void registerNewCompanyUnit(CompanyUnit companyUnit) throws BillingException, FiskalError {
        if (companyUnit == null) {
            throw new BillingException(R.string.error_company_missing);
        }

        if (companyUnit.isActive) {
            throw new BillingException(R.string.error_company_unit_is_already_active);
        }

        invokeCompanyUnitRequest(companyUnit, companyUnit.activationUts, false);
    }

    /**
     * Registers company unit change, that is, change in any fields of this business unit.
     *
     * @param companyUnit
     * @param updateDate    Update date, usually it comes from current date and time.
     * @throws BillingException
     * @throws FiskalError
     */
    private void registerCompanyUnitChange(CompanyUnit companyUnit, Date updateDate) throws BillingException, FiskalError {
        if (companyUnit == null) {
            throw new BillingException(R.string.error_company_missing);
        }

        if (!companyUnit.isActive) {
            throw new BillingException(R.string.error_company_unit_is_not_active);
        }

        invokeCompanyUnitRequest(companyUnit, updateDate, false);
    }

    /**
     * Closes company unit.
     *
     * @param companyUnit
     * @throws BillingException
     * @throws FiskalError
     */
    private void closeCompanyUnit(CompanyUnit companyUnit) throws BillingException, FiskalError {
        if (companyUnit == null) {
            throw new BillingException(R.string.error_company_missing);
        }

        if (!companyUnit.isActive) {
            throw new BillingException(R.string.error_company_unit_is_not_active);
        }

        invokeCompanyUnitRequest(companyUnit, new Date(), true);
    }

    /**
     * Only Croatia gets the HR form. Every other country, including Montenegro and Serbia, is sent
     * the Slovenian business-premise request.
     */
    private void invokeCompanyUnitRequest(CompanyUnit companyUnit, Date updateDate, boolean performClosing) throws BillingException, FiskalError {
        if (AppSettings.getCountry() == Country.CROATIA) {
            invokeCompanyUnitRequestHR(companyUnit, updateDate, performClosing);
        } else {
            invokeCompanyUnitRequestSI(companyUnit, updateDate, performClosing);
        }
    }

    /**
     * Builds the Slovenian BusinessPremise. A set premiseType sends only that movable-premise
     * type. Otherwise the premise is sent as real estate, with cadastral, building and section
     * numbers parsed as ints and a postal address. It also sends the validity date, the software
     * supplier's tax number and, when closing, the Z tag.
     */
    private void invokeCompanyUnitRequestSI(CompanyUnit companyUnit, Date updateDate, boolean performClosing) throws BillingException, FiskalError {
        BusinessPremise bp = new BusinessPremise();
        bp.TaxNumber = Integer.parseInt(getCompanyVat());
        bp.BusinessPremiseID = companyUnit.companyUnitRef;

        bp.BPIdentifier = new BusinessPremise.BPIdentifier();
        if (companyUnit.premiseType != null) {
            // The enum's code must equal a PremiseTypeEnum constant name, or valueOf throws
            // IllegalArgumentException.
            bp.BPIdentifier.PremiseType = BusinessPremise.PremiseTypeEnum.valueOf(companyUnit.premiseType.getCode());
        } else {
            bp.BPIdentifier.RealEstateBP = new BusinessPremise.RealEstateBP();
            bp.BPIdentifier.RealEstateBP.PropertyID = new BusinessPremise.PropertyID();
            try {
                // All three cadastral values must be plain ints. Any non-numeric or null value
                // raises FiskalError before anything is sent.
                bp.BPIdentifier.RealEstateBP.PropertyID.CadastralNumber = Integer.parseInt(companyUnit.cadastralNumber);
                bp.BPIdentifier.RealEstateBP.PropertyID.BuildingNumber = Integer.parseInt(companyUnit.buildingNumber);
                bp.BPIdentifier.RealEstateBP.PropertyID.BuildingSectionNumber = Integer.parseInt(companyUnit.buildingSectionNumber);
            } catch (NumberFormatException e) {
                Log.debugWithThrowable(LOG, "Error parsing cadastral data for fiscalization", e);
                throw new FiskalError(R.string.error_fiskal_invoke_arg, e, "Error parsing cadastral data for fiscalization");
            }

            bp.BPIdentifier.RealEstateBP.Address = new BusinessPremise.Address();
            bp.BPIdentifier.RealEstateBP.Address.Street = companyUnit.street;
            // The house number is split by streetNumPattern. For example, "12a" sends HouseNumber
            // "12" and HouseNumberAdditional "a". A plain "12" leaves the additional part empty,
            // so it is skipped.
            if (this.getStreetNum(companyUnit.streetNum) != null) {
                bp.BPIdentifier.RealEstateBP.Address.HouseNumber = String.valueOf(this.getStreetNum(companyUnit.streetNum));
            }
            if (!TextUtils.isEmpty(this.getStreetNumExtra(companyUnit.streetNum))) {
                bp.BPIdentifier.RealEstateBP.Address.HouseNumberAdditional = this.getStreetNumExtra(companyUnit.streetNum);
            }
            bp.BPIdentifier.RealEstateBP.Address.Community = companyUnit.region;
            bp.BPIdentifier.RealEstateBP.Address.City = companyUnit.town;
            bp.BPIdentifier.RealEstateBP.Address.PostalCode = companyUnit.zipCode;
        }

        bp.setValidityDate(updateDate);

        bp.SoftwareSupplier = new ArrayList<BusinessPremise.SoftwareSupplier>();
        BusinessPremise.SoftwareSupplier ss = new BusinessPremise.SoftwareSupplier();
        // The default OIB must parse as an int, or NumberFormatException escapes, since it is not
        // among the exceptions caught below.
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
            // Premise requests are logged as type 'P' without an invoice id, ZKI or JIR.
            logRequestIsideAutonomousTransaction('P', r.Header.MessageID, r.Header.DateTime, response.Header.MessageID, response.Header.DateTime, null, null, null, responseErrorCode, responseErrorMessage, response.rawRequest, response.rawResponse);
            checkResponseThrowError(response);
        } catch (UnrecoverableKeyException | KeyStoreException | IOException | SignatureException | InvalidKeyException e) {
            CrashReporter.reportException(e);
            throw new FiskalError(R.string.error_fiskal_invoke, e, (Object) e.getMessage());
        }
    }

    /**
     * Builds the Croatian PoslovniProstor. OIB, premise label, working hours and date are
     * required. The address part is either the other-types description or a postal address, never
     * both. The request goes through a fresh ParamsHR.
     */
    private void invokeCompanyUnitRequestHR(CompanyUnit companyUnit, Date updateDate, boolean performClosing) throws BillingException, FiskalError {
        eu.ralsaren.fiscalization.hr.Fiskal.PoslovniProstor pp = new eu.ralsaren.fiscalization.hr.Fiskal.PoslovniProstor();
        pp.oib = getCompanyVat();
        pp.oznakaPoslovnogProstora = companyUnit.companyUnitRef;
        pp.radnoVrijeme = companyUnit.workingHours;
        pp.datumPocetkaPrimjene = updateDate;
        pp.specNamjOibIzradjivaca = AppSettings.getDefaultOib();

        if (Format.isEmpty(pp.oib)
                || Format.isEmpty(pp.oznakaPoslovnogProstora)
                || Format.isEmpty(pp.radnoVrijeme)
                || updateDate == null) {
            throw new BillingException(R.string.error_company_unit_missing_data);
        }

        // A description of another unit type excludes every address field. Filling both is
        // rejected before anything is sent.
        if (!Format.isEmpty(companyUnit.otherTypesOfUnitDesc)
                && (!Format.isEmpty(companyUnit.street)
                || !Format.isEmpty(companyUnit.streetNum)
                || !Format.isEmpty(companyUnit.zipCode)
                || !Format.isEmpty(companyUnit.town)
                || !Format.isEmpty(companyUnit.region))) {
            throw new BillingException(R.string.error_company_unit_double_address);
        }

        pp.adresniPodatak = new eu.ralsaren.fiscalization.hr.Fiskal.AdresniPodatak();
        if (!Format.isEmpty(companyUnit.otherTypesOfUnitDesc)) {
            pp.adresniPodatak.ostaliTipoviPP = companyUnit.otherTypesOfUnitDesc;
        } else {
            eu.ralsaren.fiscalization.hr.Fiskal.Adresa adresa = new eu.ralsaren.fiscalization.hr.Fiskal.Adresa();
            adresa.ulica = companyUnit.street;
            adresa.kucniBroj = getStreetNum(companyUnit.streetNum);
            adresa.kucniBrojDodatak = getStreetNumExtra(companyUnit.streetNum);
            // A zip code that is not a plain integer becomes null, for example "10 000", and the
            // check below rejects it.
            adresa.brojPoste = this.getZipCode(companyUnit.zipCode);
            adresa.naselje = companyUnit.town;
            adresa.opcina = companyUnit.region;
            pp.adresniPodatak.adrese = new eu.ralsaren.fiscalization.hr.Fiskal.Adresa[]{adresa};

            // The address must have a street, a numeric postal code and a town. The house number
            // may be missing, for example when streetNum starts with letters.
            if (Format.isEmpty(adresa.ulica) || adresa.brojPoste == null || Format.isEmpty(adresa.naselje)) {
                throw new BillingException(R.string.error_company_unit_missing_data);
            }
        }

        if (performClosing) {
            // The closing marker is the literal "Z". It is left unset for openings and changes.
            pp.oznakaZatvaranja = "Z";
        }

        eu.ralsaren.fiscalization.hr.Fiskal.PoslovniProstorZahtjev r = new eu.ralsaren.fiscalization.hr.Fiskal.PoslovniProstorZahtjev(pp);
        IFiskalService service = getFiskalService(new ParamsHR());
        try {
            eu.ralsaren.fiscalization.hr.Fiskal.PoslovniProstorOdgovor odgovor = service.invoke(r);
            logRequestIsideAutonomousTransaction(r, odgovor, null);
            checkResponseThrowError(odgovor);
        } catch (RuntimeException e) {
            CrashReporter.reportException(e);
            throw new FiskalError(R.string.error_fiskal_invoke_arg, e, (Object) e.getMessage());
        }
    }

    /**
     * Logs a Croatian exchange on a DbSession background thread, so the row is saved after this
     * method returns. RacunZahtjev requests get type "R" and their ZKI. Any other request type
     * gets "P". The JIR is taken only from a RacunOdgovor.
     */
    private void logRequestIsideAutonomousTransaction(final eu.ralsaren.fiscalization.hr.Fiskal.Zahtjev request, final eu.ralsaren.fiscalization.hr.Fiskal.Odgovor response, final Long invoiceId) {
        DbSession.runInThread(new Runnable() {
            @Override
            public void run() {
                FiskalLog fl = new FiskalLog();
                fl.requestType = (request instanceof eu.ralsaren.fiscalization.hr.Fiskal.RacunZahtjev) ? "R" : "P";
                // The raw request and response text both come from the response object.
                fl.request = response.rawRequest;
                fl.response = response.rawResponse;
                fl.requestRef = request.zaglavlje.idPoruke;
                fl.requestUts = request.zaglavlje.datumVrijeme;
                fl.responseRef = response.zaglavlje.idPoruke;
                fl.responseUts = response.zaglavlje.datumVrijeme;
                fl.invoiceId = invoiceId;
                fl.zki = (request instanceof eu.ralsaren.fiscalization.hr.Fiskal.RacunZahtjev) ? ((eu.ralsaren.fiscalization.hr.Fiskal.RacunZahtjev) request).racun.zastitniKod : null;
                fl.jir = (response instanceof eu.ralsaren.fiscalization.hr.Fiskal.RacunOdgovor) ? ((eu.ralsaren.fiscalization.hr.Fiskal.RacunOdgovor) response).jir : null;
                // errorCount is the full length of the error array, but only the error from
                // getGreska is stored as code and message.
                if (response.greske == null) {
                    fl.errorCount = 0;
                } else {
                    fl.errorCount = response.greske.length;
                    eu.ralsaren.fiscalization.hr.Fiskal.Greska g = response.getGreska();
                    if (g != null) {
                        fl.errorCode = g.sifraGreske;
                        fl.errorMessage = g.porukaGreske;
                    }
                }
                Log.info(LOG, fl.toString());
                fl.save();
                Log.debug(LOG, "saved log");
            }
        });
    }

    /**
     * Same logging for Montenegrin requests. Invoice requests get "R" and their IIC as the ZKI,
     * everything else gets "P", and the JIR comes only from an InvoiceResponse.
     */
    private void logRequestIsideAutonomousTransaction(final FiskalME.Request request, final FiskalME.Response response, final Long invoiceId) {
        DbSession.runInThread(new Runnable() {
            @Override
            public void run() {
                FiskalLog fl = new FiskalLog();

                fl.requestType = (request instanceof FiskalME.InvoiceRequest) ? "R" : "P";
                fl.request = response.rawRequest;
                fl.response = response.rawResponse;
                fl.requestRef = request.header.idPoruke;
                fl.requestUts = request.header.datumVrijeme;
                fl.responseRef = response.zaglavlje.idPoruke;
                fl.responseUts = response.zaglavlje.datumVrijeme;
                fl.invoiceId = invoiceId;
                fl.zki = (request instanceof FiskalME.InvoiceRequest) ? ((FiskalME.InvoiceRequest) request).invoice.IIC : null;
                fl.jir = (response instanceof FiskalME.InvoiceResponse) ? ((FiskalME.InvoiceResponse) response).jir : null;

                if (response.greske == null) {
                    fl.errorCount = 0;
                } else {
                    fl.errorCount = response.greske.length;

                    FiskalME.Greska g = response.getGreska();
                    if (g != null) {
                        fl.errorCode = g.sifraGreske;
                        fl.errorMessage = g.porukaGreske;
                    }
                }
                Log.info(LOG, fl.toString());
                fl.save();
                Log.debug(LOG, "saved log");
            }
        });
    }

    /**
     * Serbian log rows always have type "R" and never carry a ZKI, JIR or error fields. The
     * invoice number and issue time of the request serve as its reference.
     */
    private void logRequestIsideAutonomousTransaction(final eu.ralsaren.fiscalization.rs.Invoice.InvoiceRequest request, final eu.ralsaren.fiscalization.rs.Invoice.InvoiceResultWrapper response, final Long invoiceId) {
        DbSession.runInThread(new Runnable() {
            @Override
            public void run() {
                FiskalLog fl = new FiskalLog();
                fl.requestType = "R";
                fl.request = response.rawRequest;
                fl.response = response.rawResponse;
                fl.requestRef = request.invoiceNumber;
                fl.requestUts = request.dateAndTimeOfIssue;
                // An error response carries no result
                fl.responseRef = response.result != null ? response.result.invoiceNumber : null;
                fl.responseUts = response.result != null ? response.result.sdcDateTime : null;
                fl.invoiceId = invoiceId;

                Log.info(LOG, fl.toString());
                fl.save();
                Log.debug(LOG, "saved log");
            }
        });
    }

    /**
     * Echo and status checks are logged as type "E" with only the two timestamps and no raw text.
     */
    private void logEchoIsideAutonomousTransaction(final Date requestUts, final Date responseUts) {
        DbSession.runInThread(new Runnable() {
            @Override
            public void run() {
                FiskalLog fl = new FiskalLog();

                fl.requestType = "E";
                fl.requestRef = null;
                fl.requestUts = requestUts;
                fl.responseRef = null;
                fl.responseUts = responseUts;
                fl.invoiceId = null;
                fl.zki = null;
                fl.jir = null;
                fl.errorCount = 0;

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
     * @throws BillingException
     */
    private void checkResponseThrowError(eu.ralsaren.fiscalization.hr.Fiskal.Odgovor response) throws BillingException {
        if (response.error()) {
            eu.ralsaren.fiscalization.hr.Fiskal.Greska g = response.getGreska();
            if (g != null) {
                throw new BillingException(R.string.error_fiskal_invoke_arg, g.porukaGreske);
            } else {
                throw new BillingException(R.string.error_fiskal_invoke);
            }
        }
    }

    private void checkResponseThrowError(FiskalME.Response response) throws BillingException {
        if (response.error() && response.getErrorCode() != 58) { // error code 58 is not treated as an error
            FiskalME.Greska g = response.getGreska();
            if (g != null) {
                throw new BillingException(R.string.error_fiskal_invoke_arg, g.porukaGreske);
            } else {
                throw new BillingException(R.string.error_fiskal_invoke);
            }
        }
    }

    /**
     * A Serbian reply without a result or invoice number counts as an error. The raw JSON is
     * re-read with Gson into an Error object, whose getErrors(invoice) builds the message. A raw
     * response that is not a JSON object makes Gson throw at getAsJsonObject, and fiscalizeRS
     * turns that into FiskalError.
     */
    private void checkResponseThrowError(eu.ralsaren.fiscalization.rs.Invoice.InvoiceRequest invoice, eu.ralsaren.fiscalization.rs.Invoice.InvoiceResultWrapper response) throws BillingException {
        if (response.result == null || response.result.invoiceNumber == null) {
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create();
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(response.rawResponse).getAsJsonObject();
            eu.ralsaren.fiscalization.rs.Invoice.Error error = gson.fromJson(jsonObject, eu.ralsaren.fiscalization.rs.Invoice.Error.class);
            new eu.ralsaren.fiscalization.rs.Invoice.Error();

            if (error != null) {
                throw new BillingException(R.string.error_fiskal_invoke_arg, error.getErrors(invoice));

            } else {
                throw new BillingException(R.string.error_fiskal_invoke);
            }
        }
    }

    /**
     * Generic log entry for SI, ENU and cash-deposit exchanges. A non-empty error code counts as
     * exactly one error. An empty or null code means zero errors, and then any message passed in
     * is dropped.
     */
    private void logRequestIsideAutonomousTransaction(final Character requestType, final String requestRef, final Date requestUTS, final String responseRef, final Date responseUTS, final Long invoiceId, final String zki, final String jir, final String responseErrorCode, final String responseErrorMessage, final String request, final String response) {
        DbSession.runInThread(new Runnable() {
            @Override
            public void run() {
                FiskalLog fiskalLog = new FiskalLog();
                fiskalLog.requestType = Character.toString(requestType);
                fiskalLog.request = request;
                fiskalLog.response = response;
                fiskalLog.requestRef = requestRef;
                fiskalLog.requestUts = requestUTS;
                fiskalLog.responseRef = responseRef;
                fiskalLog.responseUts = responseUTS;
                fiskalLog.invoiceId = invoiceId;
                fiskalLog.zki = zki;
                fiskalLog.jir = jir;

                if (TextUtils.isEmpty(responseErrorCode)) {
                    fiskalLog.errorCount = 0;
                } else {
                    fiskalLog.errorCount = 1;
                    fiskalLog.errorCode = responseErrorCode;
                    fiskalLog.errorMessage = responseErrorMessage;
                }

                Log.info(LOG, fiskalLog.toString());
                fiskalLog.save();
                Log.debug(LOG, "saved log");
            }
        });
    }

    /**
     * An SI reply is an error only when its error code is non-empty. The message is optional and
     * decides which BillingException form is thrown.
     */
    private void checkResponseThrowError(FiscalizationResponse response) throws BillingException {
        if (response.Error != null && !TextUtils.isEmpty(response.Error.ErrorCode)) {
            if (!TextUtils.isEmpty(response.Error.ErrorMessage)) {
                throw new BillingException(R.string.error_fiskal_invoke_arg, response.Error.ErrorMessage);
            } else {
                throw new BillingException(R.string.error_fiskal_invoke);
            }
        }
    }

    /**
     * Margin items are those with a positive originalPriceCommission and a total. Their totals,
     * rounded to cents, are added up. For example, a 10.00 margin item and a 5.00 margin item next
     * to an ordinary item give 15.00. If every item qualifies, the invoice's gross total is
     * returned instead. An invoice with no items gives zero.
     */
    private Money calcIznosMarza(Invoice2 invoice) {

        Money iznosMarza = Money.ZERO;
        boolean onlyMarza = invoice.getItems().size() > 0;
        for (InvoiceItem ii : invoice.getItems()) {
            if (ii.originalPriceCommission == null || !ii.originalPriceCommission.greaterThan(Money.ZERO) || ii.totalPriceWithTax == null) {
                onlyMarza = false;
            } else {
                iznosMarza = iznosMarza.add(ii.totalPriceWithTax.roundToCents());
            }
        }

        // If all invoice items are margin items, the whole invoice amount is the margin amount
        return onlyMarza ? invoice.totalAmountWithTax : iznosMarza;
    }

    /**
     * Creates Fiscal invoice tax objects according to demanded tax type.
     *
     * @param taxes     Array of invoice taxes
     * @param taxType   Desired tax type
     * @return Array of fiscal Porez objects
     * @throws BillingException    An error is thrown when invalid tax is provided, that is, factor, base amount or tax amount is null.
     */
    private eu.ralsaren.fiscalization.hr.Fiskal.Porez[] makePorezArray(SparseArray<InvoiceTax> taxes, TaxType taxType) throws BillingException {
        ArrayList<eu.ralsaren.fiscalization.hr.Fiskal.Porez> p = new ArrayList<>();
        for (int i = 0; i < taxes.size(); i++) {
            InvoiceTax itax = taxes.valueAt(i);
            TaxEntity tax = itax == null ? null : itax.getTax();

            if (itax == null || tax == null || tax.factor == null || itax.baseAmount == null || itax.taxAmount == null) {
                throw new BillingException(R.string.error_invoice_invalid_tax);
            }

            if (tax.taxType == taxType) {
                p.add(new eu.ralsaren.fiscalization.hr.Fiskal.Porez(tax.factor.doubleValue() * 100.0, itax.baseAmount.doubleValue(), itax.taxAmount.doubleValue()));
            }
        }
        if (p.size() > 0) {
            return p.toArray(new eu.ralsaren.fiscalization.hr.Fiskal.Porez[p.size()]);
        } else {
            return null;
        }
    }

    /**
     * Builds the Montenegro tax list, one entry per invoice tax with the number of items using that tax.
     *
     * @param invoice
     * @return
     * @throws BillingException
     */
    private ArrayList<FiskalME.SameTaxType> makeTaxMEList(Invoice2 invoice) throws BillingException {
        SparseArray<InvoiceTax> invoiceTaxes = invoice.getTaxes();
        ArrayList<FiskalME.SameTaxType> taxME = new ArrayList<>();

        for (int i = 0; i < invoiceTaxes.size(); i++) {
            InvoiceTax itax = invoiceTaxes.valueAt(i);
            TaxEntity tax = itax == null ? null : itax.getTax();
            if (itax == null || tax == null ||
                    tax.factor == null ||
                    itax.baseAmount == null ||
                    itax.taxAmount == null
                ) {
                throw new BillingException(R.string.error_invoice_invalid_tax);
            }

            // Same tax.
            int noOfInvoices = 0;
            ArrayList<InvoiceItem> invoiceItems = invoice.getItems();
            for (InvoiceItem item : invoiceItems) {
                ArrayList<TaxEntity> taxes = TaxEntity.findByTaxGroup(item.taxGroupId);
                for (TaxEntity iiTax : taxes) {
                    if (iiTax.rowId == itax.taxId) {
                        noOfInvoices++;
                    }
                }
            }

            FiskalME.SameTaxType stt = new FiskalME.SameTaxType(itax, noOfInvoices);
            taxME.add(stt);
        }

        return taxME;
    }

    /**
     * The fee total is sent as a single refundable-deposit entry with a localized label. A null or
     * zero fee sends no array.
     */
    private eu.ralsaren.fiscalization.hr.Fiskal.Naknada[] makeNaknadaArray(Invoice2 invoice) {
        // HINT: Naknade su vracanja povratne naknade na npr. staklenku od senfa.
        double deposits = invoice.totalAmountFee != null ? invoice.totalAmountFee.doubleValue() : 0.0;
        if (!eu.ralsaren.pantheonra.util.Format.isZero(deposits)) {
            return new eu.ralsaren.fiscalization.hr.Fiskal.Naknada[]{
                    new eu.ralsaren.fiscalization.hr.Fiskal.Naknada(deposits,
                            PantheonRAApplication.getContext().getString(R.string.default_return_refund))
            };

        } else {
            return null;
        }
    }

    /**
     * Returns the leading digits as an Integer. "12a" gives 12. Input without leading digits, null
     * input, or digits too large for an int give null, and the last case is logged.
     */
    private Integer getStreetNum(String street_num) {
        if (street_num == null) {
            return null;
        }

        Matcher m = streetNumPattern.matcher(street_num.trim());
        if (m.matches()) {
            try {
                return Integer.valueOf(m.group(1));

            } catch (NumberFormatException e) {
                Log.error(LOG, "Cannot parse street number as integer");
            }
        }
        return null;
    }

    /**
     * Returns the text after the leading number and any whitespace. "12" gives "" and "12/3" gives
     * "/3". Input that does not start with digits gives null.
     */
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

    /**
     * Parses the trimmed zip code as a whole integer. Anything else, including inner spaces or
     * letters, is logged and gives null.
     */
    private Integer getZipCode(String zip_code) {
        if (zip_code == null) {
            return null;
        }

        try {
            return Integer.valueOf(zip_code.trim());

        } catch (NumberFormatException e) {
            Log.error(LOG, "Cannot parse zip code as integer");
        }
        return null;
    }

    /**
     * A PaymentType that cannot be found raises the missing-payment error rather than a null
     * dereference.
     */
    private eu.ralsaren.fiscalization.hr.Fiskal.NacinPlacanja paymentTypeToNacinPlacanja(PaymentType paymentType) throws BillingException {
        if (paymentType == null) {
            throw new BillingException(R.string.error_invoice_missing_payment_type);
        }

        return paymentMethodToNacinPlacanja(PaymentMethod.fromCode(paymentType.paymentMethod.getCode()));
    }

    /**
     * Maps the five payment methods to Croatian codes one to one. Any other method is rejected as
     * unsupported.
     */
    private eu.ralsaren.fiscalization.hr.Fiskal.NacinPlacanja paymentMethodToNacinPlacanja(PaymentMethod paymentMethod)
            throws BillingException {
        if (paymentMethod == null) {
            throw new BillingException(R.string.error_invoice_missing_payment_type);
        }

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
                throw new BillingException(R.string.error_fiskal_unsupported_payment_type);
        }
    }

    /**
     * Helper method for object comparison.
     *
     * @param first
     * @param second
     * @return True if not same, false otherwise.
     */
    private boolean notSame(Object first, Object second) {
        if (first == null) {
            if (second != null) {
                return true;
            }

        } else if (!first.equals(second)) {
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
        ParamsME.FISKAL_URL_PROD = url;
    }

    /**
     * Croatian params: the keystore is a file in the app's private storage, the password and
     * timeout come from AppSettings, and production is detected from the certificate issuer.
     */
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
                throw new RuntimeException(new BillingException(R.string.error_keystore_missing, e));
            }
        }

        @Override
        public String getPassword() {
            return AppSettings.getFiskalPassword();
        }

        /**
         * A test certificate always targets the test endpoint. A production certificate targets
         * the proxy only when the proxy setting is on.
         */
        @Override
        public String getFiskalUrl() {
            if (isInProduction()) {
                if (AppSettings.isFiskalOverProxy()) {
                    return FISKAL_URL_PROXY;
                } else {
                    return FISKAL_URL_PROD;
                }
            } else {
                return FISKAL_URL_TEST;
            }
        }

        /**
         * Production unless the issuer name contains "demo" in any letter case. A missing
         * certificate or any exception while loading it counts as test.
         */
        @Override
        public boolean isInProduction() {
            try {
                X509Certificate cert = this.getCertificate();
                if (cert != null) {
                    String name = cert.getIssuerDN().getName();
                    String principalName = cert.getIssuerX500Principal().getName();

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

    /**
     * Slovenian params: same keystore and password source as HR, but no URL. The SI client is
     * built in getFiscalizationClientSI without one from here.
     */
    private static class ParamsSI extends FiskalParams {

        @Override
        public InputStream getKeyStoreInputStream() {
            String keyStore = AppSettings.getkeyStorePath();
            try {
                Context context = PantheonRAApplication.getContext();
                return context.openFileInput(keyStore);

            } catch (FileNotFoundException e) {
                Log.error(LOG, "Cannot open keystore");
                throw new RuntimeException(new BillingException(R.string.error_keystore_missing, e));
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

        /**
         * SI and ME treat "test" in the issuer name as non-production, whereas HR looks for
         * "demo".
         */
        @Override
        public boolean isInProduction() {
            try {
                X509Certificate cert = this.getCertificate();
                if (cert != null) {

                    String name = cert.getIssuerDN().getName();
                    String principalName = cert.getIssuerX500Principal().getName();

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

    /**
     * Montenegrin params with both a service URL and a QR verification URL. Both follow the
     * certificate's production status.
     */
    private static class ParamsME extends FiskalParams {

        private static final String FISKAL_URL_TEST = "https://efitest.tax.gov.me/fs-v1";
        /**
         * Not final, because setFiskalServerProd can replace it at runtime.
         */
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
                throw new RuntimeException(new BillingException(R.string.error_keystore_missing, e));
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

        /**
         * Used by getMEBarcode to build the QR code link.
         */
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

    /**
     * Serbian params: always production, no URL. Because hasCertificate is also always true for
     * Serbia, the constructor never switches Serbia to a test number.
     */
    public static class ParamsRS extends FiskalParams {

        @Override
        public InputStream getKeyStoreInputStream() {
            String keyStore = AppSettings.getkeyStorePath();
            try {
                Context context = PantheonRAApplication.getContext();
                return context.openFileInput(keyStore);

            } catch (FileNotFoundException e) {
                Log.error(LOG, "Cannot open keystore");
                throw new RuntimeException(new BillingException(R.string.error_keystore_missing, e));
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
            return true;
        }

        @Override
        public int getTimeoutSeconds() {
            return AppSettings.getFiscalTimeout();
        }

    }

    /**
     * Loads the client PKCS12 keystore with the fiscal password, then the trust store asset
     * matching production status, and builds the SI client with the configured timeout. Any
     * failure while loading becomes a keystore-open FiskalError.
     */
    private FiscalizationClient getFiscalizationClientSI() throws FiskalError {
        FiskalParams fiskalParams = getFiskalParams();
        KeyStore keystore;
        KeyStore trust;

        try {
            keystore = KeyStoreLoader.loadKeystore(fiskalParams.getKeyStoreInputStream(), "PKCS12", fiskalParams.getPassword());

            String path = fiskalParams.isInProduction() ? COMBINED_DURS_BKS_2020 : COMBINED_DURS_TEST_BKS_NEW;
            String type = "PKCS12";
            // The type comes from the file extension. Both current asset names end in p12, so
            // PKCS12 is chosen, and BKS is used only for a .bks name.
            if (path.toLowerCase(Locale.US).endsWith("p12") || path.toLowerCase(Locale.US).endsWith("pfx")) {
                type = "PKCS12";
            } else if (path.toLowerCase(Locale.US).endsWith("bks")) {
                type = "BKS";
            }
            // The trust store asset is opened with an empty password.
            trust = KeyStoreLoader.loadKeystore(PantheonRAApplication.getContext().getAssets().open(path), type, "");
        } catch (Exception e) {
            throw new FiskalError(R.string.error_keystore_open, e, (Object) e.getMessage());
        }

        try {
            return new FiscalizationClient(keystore, fiskalParams.getPassword(), trust, null, fiskalParams.getTimeoutSeconds());
        } catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            CrashReporter.reportException(e);
            throw new FiskalError(R.string.error_fiskal_invoke, e, (Object) e.getMessage());
        }
    }

    /**
     * A fresh header per request: the current time and a random UUID as the message id.
     */
    private Header getNewFiscalizationHeader() {
        Header h = new Header();
        h.DateTime = new Date();
        h.MessageID = UUID.randomUUID().toString();
        return h;
    }

    /**
     * Uses the tax number resolved in the constructor, so in demo mode the barcode carries the
     * test number.
     */
    public String getSIBarcode(String zki_code, Date invoice_uts) {
        return BarCodeDataCreator.getData(zki_code, this.getCompanyVat(), invoice_uts);
    }

    /**
     * The QR link base is empty unless the params are Montenegrin. The ENU device must be
     * configured, because its PIB, premise, TCR and software codes are read directly.
     */
    public String getMEBarcode(String zki_code, Date invoice_uts, long invoiceNum, Money totalAmount) {
        String barCodeUrl = "";
        if (getFiskalParams() instanceof ParamsME) {
            ParamsME paramsMe = (ParamsME) getFiskalParams();
            barCodeUrl = paramsMe.getFiskalQRUrl();
        }
        PosDeviceEnu enuDevice = (AppSettings.getEnuDeviceId() == null ? null : PosDeviceEnu.findById(AppSettings.getEnuDeviceId()));
        return BarCodeDataCreator.getMEQRCode(barCodeUrl, zki_code, enuDevice.pib, invoice_uts, invoiceNum, enuDevice.businessPremiseCode, enuDevice.enuCode, enuDevice.softwareCode, totalAmount);
    }

    /**
     * Only INVOICE and VKR types are eligible. In Slovenia a cutoff date is added, built with a
     * zero-based month index (11 is December) and the current time of day.
     */
    public static boolean checkIfInvoiceForFiskalizing(Invoice2 invoice) {
        if (invoice != null && (invoice.invoiceType == InvoiceType.INVOICE || invoice.invoiceType == InvoiceType.VKR)) {
            Date dateFrom = null;
            if (AppSettings.getCountry() == Country.SLOVENIA) {
                // In SI only invoices after 1 December 2015 are fiscalized
                Calendar cal = Calendar.getInstance();
                cal.set(2015, 11, 1);
                dateFrom = cal.getTime();
            }

            return checkIfInvoiceForFiskalizing(invoice, dateFrom);
        }

        return false;
    }

    /**
     * Eligible when the invoice has no JIR yet, is paid, and, if a cutoff is given, is dated
     * strictly after it.
     */
    public static boolean checkIfInvoiceForFiskalizing(Invoice2 invoice, Date dateFrom) {
        if (invoice != null && (invoice.invoiceType == InvoiceType.INVOICE || invoice.invoiceType == InvoiceType.VKR)) {
            return (invoice.jirCode == null && invoice.paid && (dateFrom == null || invoice.invoiceDate.after(dateFrom)));
        }
        return false;
    }

    /**
     * Public IKOF helper with explicit inputs. On any of the caught exceptions it prints the stack
     * trace and returns null, so callers must handle a null result.
     */
    public String generateIKOF(String pib, Date dateTimeCreated, String invNum, String businessUnitCode, String tcrCode,
                               String softCode, String totPrice) throws BillingException, FiskalError {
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
