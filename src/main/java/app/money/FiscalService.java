package app.money;

import android.text.TextUtils;
import android.util.SparseArray;

import eu.ralsaren.fiscalization.si.entity.BusinessPremise;
import eu.ralsaren.fiscalization.si.entity.BusinessPremiseRequest;
import eu.ralsaren.fiscalization.si.entity.FiscalizationResponse;
import eu.ralsaren.fiscalization.si.entity.Header;
import eu.ralsaren.fiscalization.si.entity.Invoice;
import eu.ralsaren.fiscalization.si.entity.InvoiceRequest;
import eu.ralsaren.fiscalization.si.entity.ReferenceInvoice;
import eu.ralsaren.fiscalization.si.entity.ReferenceSalesBook;
import eu.ralsaren.fiscalization.si.entity.SalesBookInvoice;
import eu.ralsaren.fiscalization.si.entity.SalesBookInvoiceRequest;
import eu.ralsaren.fiscalization.si.entity.TaxesPerSeller;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.CrashMonitor;
import eu.ralsaren.pantheonra.monitor.Log;

import db.DbSession;

import app.entity.CompanyUnit;
import app.entity.Entity;
import app.entity.FiscalLog;
import app.entity.Invoice2;
import app.entity.InvoicePayment;
import app.entity.InvoiceTax;
import app.entity.MoveItemEntity;
import app.entity.MoveSubject;
import app.entity.MoveVetInsurance;
import app.entity.PartnerEntity;
import app.entity.PaymentType;
import app.entity.PosDeviceEnuEntity;
import app.entity.Tax;
import app.entity.User;

import app.enums.Country;
import eu.ralsaren.pantheonra.enums.TaxType;

import app.fiscal4.BaseRequest;
import app.fiscal4.BusinessPremisesResponse;
import app.fiscal4.CertificateProvider;
import app.fiscal4.DateFormats;
import app.fiscal4.FiscalData;
import app.fiscal4.FiscalException;
import app.fiscal4.FiscalResponse;
import app.fiscal4.FiscalServiceFactory;
import app.fiscal4.FiscalSimpleException;
import app.fiscal4.InvoiceHeader;
import app.fiscal4.ItemBatch;
import app.fiscal4.NameValuePair;
import app.fiscal4.NodeLevel;
import app.fiscal4.PaymentItem;
import app.fiscal4.PaymentMethod2;
import app.fiscal4.PremiseRequest;
import app.fiscal4.Receipt;
import app.fiscal4.ReceiptData;
import app.fiscal4.ReceiptRequest;
import app.fiscal4.ReceiptResponse;
import app.fiscal4.TaxRateItem;

import app.invoice2.BuyerInfo;
import app.invoice2.CashDepositRequest;
import app.invoice2.CashDepositResponse;
import app.invoice2.CodePair;
import app.invoice2.DateRange;
import app.invoice2.EnuRequest;
import app.invoice2.EnuResponse;
import app.invoice2.FiscalInvoice;
import app.invoice2.FiscalInvoiceRequest;
import app.invoice2.IkofCreator;
import app.invoice2.InvoiceAmounts;
import app.invoice2.InvoiceItem;
import app.invoice2.InvoiceRef;
import app.invoice2.InvoiceResponse;
import app.invoice2.InvoiceType;
import app.invoice2.OfflineReason;
import app.invoice2.PaymentCategory;
import app.invoice2.PaymentMethodType;
import app.invoice2.Request;
import app.invoice2.Response;
import app.invoice2.Seller;
import app.invoice2.TaxSummary;

import app.serbia.SerbianFiscal;
import app.serbia.StatusResponse;

import app.zoi.FiscalizationClient;
import app.zoi.KeyStoreUtils;
import app.zoi.ReceiptCodeFormatter;
import app.zoi.ZoiSigner;

import app.settings.AppSettings;
import app.util.FormatUtil;
import license.LoginManager;
import app.validation.VatNumberValidator;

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
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FiscalService {
    private static final String TAG = "Fiskal";

    private static final Date croatianTaxDueDate = new Date(1541886300161L);

    /**
     * Splits a street-number string into its leading digits (group 1) and whatever follows after
     * optional whitespace (group 2); "12a" gives 12 and "a", "12" gives 12 and an empty string,
     * and a value that does not begin with a digit does not match at all.
     */
    private Pattern streetPattern = Pattern.compile("^(\\d+)\\s*(.*)$");

    /**
     * Chosen once in the constructor from the country and returned by getProvider(); it stays null
     * for any country other than the four handled, and isConfigured and validatePassword then
     * return false without touching it.
     */
    private CertificateProvider provider;
    /**
     * Tax number placed into requests and security codes; starts as the company number and may be
     * swapped for the alternate VAT number by the constructor, so every later request and code
     * uses whichever value was chosen here.
     */
    private String taxNumber;
    /**
     * Read once at construction; the constructor, isConfigured and validatePassword branch on this
     * copy, while most other methods query AppSettings.getCountry() again each time they run.
     */
    private Country country = AppSettings.getCountry();

    public FiscalService() {
        if (country == Country.CROATIA) {
            provider = new CroatiaProvider();
        } else if (country == Country.SLOVENIA) {
            provider = new SloveniaProvider();
        } else if (country == Country.MONTENEGRO) {
            provider = new MontenegroProvider();
        } else if (country == Country.SERBIA) {
            provider = new SerbiaProvider();
        }
        taxNumber = AppSettings.getCompanyOib();
        // check if we have set test password and we are in test mode - change tax number to our test one
        if (isConfigured()) {
            // Both isConfigured and validatePassword work through the provider assigned above, so
            // the provider must be chosen before this check; for Slovenia they open the keystore
            // file and load the certificate with the stored password.
            if (validatePassword(AppSettings.getFiskalPassword())) {
                // isProductionEnvironment returns the provider's isTestMode() result unchanged;
                // the alternate number is applied only when that result is false, and an empty
                // alternate falls back to the company number again.
                if (!isProductionEnvironment()) {
                    taxNumber = AppSettings.getFiskalAlternateVat();
                    if (TextUtils.isEmpty(taxNumber)) {
                        taxNumber = AppSettings.getCompanyOib();
                    }
                }
            }
        }
    }

    /**
     * Returns the leading number of a trimmed street-number string, or null for null or
     * non-matching input such as "bb"; a digit run too long for an int, for example eleven digits,
     * throws NumberFormatException inside valueOf, which is logged and also ends as null.
     */
    private Integer parseStreetNumber(String number) {
        if (number == null) return null;
        number = number.trim();
        Matcher matcher = streetPattern.matcher(number);
        if (matcher.matches()) {
            try {
                return Integer.valueOf(matcher.group(1));
            } catch (NumberFormatException ex) {
                Log.error(TAG, "Cannot parse street number as integer");
            }
        }
        return null;
    }

    /**
     * Returns the part after the leading number in the trimmed value, e.g. "14 B" gives "B" and
     * "14" gives the empty string; null input or a value without leading digits gives null, so
     * callers must handle both null and "".
     */
    private String parseStreetName(String number) {
        if (number == null) return null;
        number = number.trim();
        Matcher matcher = streetPattern.matcher(number);
        if (matcher.matches()) {
            return matcher.group(2);
        }
        return null;
    }

    /**
     * Builds the single TaxesPerSeller block sent with Slovenian invoices and sales-book invoices.
     * For VAT invoices every non-zero VAT rate becomes its own Vat entry, while zero-rate VAT
     * bases, non-taxable bases and the tax amounts of all other tax types are summed into three
     * totals; for invoices without VAT the whole gross total is reported as exempt. The list
     * always holds exactly one element.
     */
    private ArrayList<TaxesPerSeller> buildTaxesPerSeller(Invoice2 invoice) throws BillingException {
        SparseArray<InvoiceTax> invoiceTaxes = invoice.getTaxes();
        ArrayList<TaxesPerSeller> result = new ArrayList<>();
        TaxesPerSeller target = new TaxesPerSeller();
        result.add(target);

        Money zeroAmount = Money.ZERO;
        Money exemptVatTaxableAmount = zeroAmount;
        Money nontaxableAmount = zeroAmount;
        Money otherTaxesAmount = zeroAmount;
        if (invoice.inPdv) {
            for (int i = 0; i < invoiceTaxes.size(); i++) {
                InvoiceTax invoiceTax = invoiceTaxes.valueAt(i);
                Tax tax = invoiceTax == null ? null : invoiceTax.getTax();
                 // A single incomplete tax row (null entry, tax, factor, base or amount) aborts
                 // the whole invoice with BillingException instead of being skipped, so the totals
                 // below are never built from partial data.
                 if (invoiceTax == null || tax == null || tax.factor == null || invoiceTax.baseAmount == null || invoiceTax.taxAmount == null){
                    throw new BillingException(R.string.error_invoice_invalid_tax);
                }
                // The rate is sent as a percentage rounded to cents, e.g. factor 0.22 becomes
                // 22.00 with base and tax amount rounded the same way; a VAT tax whose factor
                // equals zero falls to the exempt sum in the else branch.
                if (tax.taxType == TaxType.PDV && !tax.factor.isEqualToInt(0)) {
                    TaxesPerSeller.Vat vat = new TaxesPerSeller.Vat();
                    vat.TaxRate = tax.factor.multiply(Money.ONE_HUNDRED).roundToCents();
                    vat.TaxableAmount = invoiceTax.baseAmount.roundToCents();
                    vat.TaxAmount = invoiceTax.taxAmount.roundToCents();
                    if (target.VAT == null) {
                        target.VAT = new ArrayList<>();
                    }
                    target.VAT.add(vat);
                } else {
                    if (tax.taxType == TaxType.PDV) {
                        exemptVatTaxableAmount = exemptVatTaxableAmount.add(invoiceTax.baseAmount);
                    } else if (tax.taxType == TaxType.DDV_NON_TAXABLE) {
                        nontaxableAmount = nontaxableAmount.add(invoiceTax.baseAmount);
                    } else {
                        // For tax types other than VAT and non-taxable, the tax amount is
                        // accumulated, not the base, so two such rows with tax 1.20 and 0.80 give
                        // OtherTaxesAmount 2.00.
                        otherTaxesAmount = otherTaxesAmount.add(invoiceTax.taxAmount);
                    }
                }
            }
        } else {
            // Without VAT no rate breakdown is sent and the gross total goes to the exempt field,
            // e.g. a 100.00 invoice yields ExemptVATTaxableAmount 100.00 and nothing else.
            exemptVatTaxableAmount = invoice.totalAmountWithTax;
        }
        // Each sum is attached only when isPositiveInt(0) holds for it; otherwise the field stays
        // null and is left out of the request, and every attached value is rounded to cents only
        // here, after summing.
        if (otherTaxesAmount.isPositiveInt(0)) {
            target.OtherTaxesAmount = otherTaxesAmount.roundToCents();
        }
        if (exemptVatTaxableAmount.isPositiveInt(0)) {
            target.ExemptVATTaxableAmount = exemptVatTaxableAmount.roundToCents();
        }
        if (nontaxableAmount.isPositiveInt(0)) {
            target.NontaxableAmount = nontaxableAmount.roundToCents();
        }
        return result;
    }

    /**
     * Trims and parses the whole zip string as an int; any non-digit content such as "12A" or an
     * empty string is logged and turned into null, which the Croatian premise path then rejects as
     * missing data.
     */
    private Integer parseZipCode(String zipCode) {
        if (zipCode == null) return null;
        try {
            zipCode = zipCode.trim();
            return Integer.valueOf(zipCode);
        } catch (NumberFormatException ex) {
            Log.error(TAG, "Cannot parse zip code as integer");
        }
        return null;
    }

    /**
     * Routes premise registration by the country read from settings at call time: Croatia uses the
     * fiscal4 premise request, every other country goes through the BusinessPremise request and
     * FiscalizationClient path.
     */
    private void fiscalizeUnit(CompanyUnit unit, Date dueDate, boolean doCloseUnit) throws FiscalException, BillingException {
        if(AppSettings.getCountry() == Country.CROATIA) {
            fiscalizeCroatianUnit(unit, dueDate, doCloseUnit);
        } else {
            fiscalizeBusinessPremise(unit, dueDate, doCloseUnit);
        }
    }

    /**
     * Register business premises for the business space unit
     * @param unit
     * @param dueDate - date after which the business space is valid
     * @throws FiscalException
     * @throws BillingException
     */
    private void fiscalizeCroatianUnit(CompanyUnit unit, Date dueDate, boolean doCloseUnit) throws FiscalException, BillingException {

        // The header carries the tax number chosen in the constructor, the unit reference in name,
        // the working hours in city and the default tax id setting in premisesCode.
        InvoiceHeader taxHeader = new InvoiceHeader();
        taxHeader.taxId = getTaxNumber();
        taxHeader.name = unit.companyUnitRef;
        taxHeader.city = unit.workingHours;
        taxHeader.issueDate = dueDate;
        taxHeader.premisesCode = AppSettings.getDefaultTaxId();

        // validate data that is used in fiscalization
        if (DateFormats.isBlank(taxHeader.taxId) ||
                DateFormats.isBlank(taxHeader.name) ||
                DateFormats.isBlank(taxHeader.city) ||
                dueDate == null) {
            // Tax number, unit reference, working hours and the validity date are required;
            // premisesCode is not checked here.
            throw new BillingException(R.string.error_company_unit_missing_data);
        }

        // A unit describes its place either by free text in otherTypesOfUnitDesc or by a
        // structured address; any single non-blank structured field counts as the structured kind,
        // and having both kinds is rejected just below.
        boolean otherType = false;
        if (!DateFormats.isBlank(unit.otherTypesOfUnitDesc)) {
            otherType = true;
        }
        boolean newTypeKind = false;
        if (!DateFormats.isBlank(unit.street) || !DateFormats.isBlank(unit.streetNum) ||
                !DateFormats.isBlank(unit.zipCode) || !DateFormats.isBlank(unit.town) ||
                !DateFormats.isBlank(unit.region)) {
            newTypeKind = true;
        }
        // not both kinds of address type are allowed
        if (newTypeKind && otherType) {
            throw new BillingException(R.string.error_company_unit_double_address);
        }

        taxHeader.address = new ItemBatch();
        if (otherType) {
            taxHeader.address.label = unit.otherTypesOfUnitDesc;
        } else {
            FiscalData data = new FiscalData();

            data.operatorCode = unit.street;
            // HouseNumber - parse some numbers... some at the beginning.
            data.sequenceNumber = parseStreetNumber(unit.streetNum);
            // HouseNumberAdd
            data.address = parseStreetName(unit.streetNum);
            // A zip that is not a pure number becomes null here, and the check below then rejects
            // the unit as missing data rather than sending it without a zip.
            data.amount = parseZipCode(unit.zipCode);
            data.name = unit.town;
            data.taxNumber = unit.region;

            taxHeader.address.items = new FiscalData[] { data };

            if (DateFormats.isBlank(data.operatorCode) ||
                data.amount == null ||
                DateFormats.isBlank(data.name)){
                // Street, a numeric zip and town are mandatory for the structured address; house
                // number, its suffix and region may be null and are sent as such.
                throw new BillingException(R.string.error_company_unit_missing_data);
            }
        }

        // Only deactivateCompanyUnit passes doCloseUnit as true, so "Z" is set only when closing;
        // activation and update leave location null.
        if (doCloseUnit) {
            taxHeader.location = "Z";
        }

        PremiseRequest taxRequest = new PremiseRequest(taxHeader);
        // A fresh CroatiaProvider is used here rather than the constructor's provider field, so
        // this call always works from the Croatian keystore settings and endpoints.
        app.fiscal4.FiscalService taxService = createClient(new CroatiaProvider());

        try {
            BusinessPremisesResponse taxResponse = taxService.registerBusinessPremise(taxRequest);
            // The exchange is logged before the response is checked, so rejected registrations are
            // recorded too; the log row is written through DbSession.runInThread and may land
            // after this method has returned or thrown.
            logCroatianInvoice(taxRequest, taxResponse, null);
            checkCroatianResponse(taxResponse);
        } catch (RuntimeException ex) {
            CrashMonitor.report(ex);
            throw new FiscalException(R.string.error_fiskal_invoke_arg, ex, ex.getMessage());
        }
   }

    /**
     * Register business premises for the business space unit
     * @param unit
     * @param dueDate - date after which the business space is valid
     * @throws FiscalException
     * @throws BillingException
     */
    private void fiscalizeBusinessPremise(CompanyUnit unit, Date dueDate, boolean doCloseUnit) throws FiscalException, BillingException {
        // create the request from parameters
        BusinessPremise premise = new BusinessPremise();
        // The tax number must be all digits within int range; Integer.parseInt throws
        // NumberFormatException otherwise, and that exception is not among those caught at the end
        // of this method.
        premise.TaxNumber = Integer.parseInt(getTaxNumber());
        premise.BusinessPremiseID = unit.companyUnitRef;

        //create business space identifier
        premise.BPIdentifier = new BusinessPremise.BPIdentifier();

        // When the unit has a premise type, only that type is sent and no real-estate data is
        // built; its code string must equal a PremiseTypeEnum constant name or valueOf throws
        // IllegalArgumentException.
        if(unit.premiseType != null) {
            premise.BPIdentifier.PremiseType = BusinessPremise.PremiseTypeEnum.valueOf(unit.premiseType.getCode());
        } else {
            // create the realestate business space identifier
            premise.BPIdentifier.RealEstateBP = new BusinessPremise.RealEstateBP();
            // cadastral data
            premise.BPIdentifier.RealEstateBP.PropertyID = new BusinessPremise.PropertyID();
            // All three cadastral values must parse as integers; a null, blank or non-numeric
            // value aborts with FiscalException before any request is built or sent.
            try {
                premise.BPIdentifier.RealEstateBP.PropertyID.CadastralNumber = Integer.parseInt(unit.cadastralNumber);
                premise.BPIdentifier.RealEstateBP.PropertyID.BuildingNumber = Integer.parseInt(unit.buildingNumber);
                premise.BPIdentifier.RealEstateBP.PropertyID.BuildingSectionNumber = Integer.parseInt(unit.buildingSectionNumber);
            } catch (NumberFormatException ex) {
                Log.debugWithThrowable(TAG, "Error parsing cadastral data for fiscalization", ex);
                throw new FiscalException(R.string.error_fiskal_invoke_arg, ex, "Error parsing cadastral data for fiscalization");
            }

            premise.BPIdentifier.RealEstateBP.Address = new BusinessPremise.Address();
            premise.BPIdentifier.RealEstateBP.Address.Street = unit.street;
            // HouseNumber - parse some numbers... some at the beginning.
            if(parseStreetNumber(unit.streetNum) != null) {
                // For a street number "5a" this stores "5" and the check below stores "a" as
                // HouseNumberAdditional; for a bare "5" the suffix is empty and stays unset, and
                // for "bb" both stay unset.
                premise.BPIdentifier.RealEstateBP.Address.HouseNumber = String.valueOf(parseStreetNumber(unit.streetNum));
            }
            // HouseNumberAdd
            if(!TextUtils.isEmpty(parseStreetName(unit.streetNum))) {
                premise.BPIdentifier.RealEstateBP.Address.HouseNumberAdditional = parseStreetName(unit.streetNum);
            }
            premise.BPIdentifier.RealEstateBP.Address.Community = unit.region;
            premise.BPIdentifier.RealEstateBP.Address.City = unit.town;
            // PostalCode is passed as the raw string without the numeric check used by the
            // Croatian path, so any text in the zip field is sent as entered.
            premise.BPIdentifier.RealEstateBP.Address.PostalCode = unit.zipCode;
        }

        premise.setValidityDate(dueDate);

        premise.SoftwareSupplier = new ArrayList<>();
        BusinessPremise.SoftwareSupplier supplier = new BusinessPremise.SoftwareSupplier();
        // The software supplier's tax number comes from the default tax id setting and, like the
        // company number, must parse as an int.
        supplier.TaxNumber = Integer.parseInt(AppSettings.getDefaultTaxId());
        premise.SoftwareSupplier.add(supplier);

        if(doCloseUnit) {
            premise.ClosingTag = BusinessPremise.ClosingTagEnum.Z;
        }
        try {
            // createHeader gives every request a new header with the current time and a random
            // UUID message id, so retries are sent as distinct messages.
            BusinessPremiseRequest request = new BusinessPremiseRequest(premise, createHeader());
            // createServiceClient loads the company key store and a bundled trust store on each
            // call; failures there surface as FiscalException before anything is sent.
            FiscalizationClient client = createServiceClient();
            FiscalizationResponse response = client.registerBusinessPremise(request);

            String responseErrorCode = null;
            String responseErrorMsg = null;
            // Error code and message are extracted only for the log row; whether the call failed
            // is decided afterwards by checkResponseError, so an error reply is always logged
            // first.
            if (response.Error != null) {
                responseErrorCode = response.Error.ErrorCode;
                responseErrorMsg = response.Error.ErrorMessage;
            }
            // 'P' tags the row as a premise request; invoice id, zki and jir are null because no
            // invoice is involved.
            logRequest('P', request.Header.MessageID, request.Header.DateTime, response.Header.MessageID,
                    response.Header.DateTime, null, null, null,
                    responseErrorCode, responseErrorMsg, response.rawRequest, response.rawResponse);
            checkResponseError(response);
        } catch (UnrecoverableKeyException | KeyStoreException | IOException | SignatureException | InvalidKeyException ex) {
            // Key-store, signature and I/O failures are reported and wrapped; BillingException
            // thrown by checkResponseError is declared by this method and leaves it as is.
            CrashMonitor.report(ex);
            throw new FiscalException(R.string.error_fiskal_invoke, ex, ex.getMessage());
        }
    }

    /**
     * Records a connection test as an "E" row holding only the request and response times; no
     * bodies, references or error data are stored.
     */
    private void logEcho(final Date messageTime, final Date responseTime) {
        DbSession.runInThread(new Runnable() {
            @Override
            public void run() {
                FiscalLog log = new FiscalLog();
                log.requestType = "E";
                log.requestRef = null;
                log.requestUts = messageTime;
                log.responseRef = null;
                log.responseUts = responseTime;
                log.invoiceId = null;
                log.zki = null;
                log.jir = null;
                log.errorCount = 0;
                Log.info(TAG, log.toString());
                log.prepareSync();
                Log.debug(TAG, "saved log");
            }
        });
    }

    /**
     * Writes one FiscalLog row for FiscalizationClient calls and Montenegro deposit calls, tagged
     * with the single letter passed in ('P', 'R', 'C' or 'D' at the shown call sites). The row is
     * built and prepared for sync inside DbSession.runInThread, so all arguments are captured as
     * final values at call time.
     */
    private void logRequest(final Character requestType, final String requestMessageId, final  Date requestTime, final String responseMessageId,
                            final Date responseTime, final Long invoiceId, final String zki, final String jir,
                            final String responseCode, final String responseMessage, final String requestBody, final String responseBody) {
        DbSession.runInThread(new Runnable() {
            @Override
            public void run() {
                FiscalLog log = new FiscalLog();
                log.requestType = Character.toString(requestType);
                log.response = responseBody;
                log.request = requestBody;
                log.requestRef = requestMessageId;
                log.requestUts = requestTime;
                log.responseRef = responseMessageId;
                log.responseUts = responseTime;
                log.invoiceId = invoiceId;
                log.zki = zki;
                log.jir = jir;
                // A null or empty response code counts as success with errorCount 0 and the
                // message is dropped; any non-empty code counts as exactly one error and stores
                // code and message.
                if(TextUtils.isEmpty(responseCode)) {
                    log.errorCount = 0;
                } else {
                    log.errorCount = 1;
                    log.errorCode = responseCode;
                    log.errorMessage = responseMessage;
                }
                Log.info(TAG, log.toString());
                log.prepareSync();
                Log.debug(TAG, "saved log");
            }
        });
    }

    /**
     * Logs a fiscal4 exchange: receipt requests are tagged "R" with cashRegisterCode as zki and
     * the response jir, every other request is tagged "P" with both null. The request and response
     * columns receive the response status code and status message, not raw bodies.
     */
    private void logCroatianInvoice(final BaseRequest request, final FiscalResponse response, final Long invoiceId) {
        DbSession.runInThread(new Runnable() {
            @Override
            public void run() {
                FiscalLog log = new FiscalLog();
                log.requestType = (request instanceof ReceiptRequest) ? "R" : "P";
                log.request = response.statusCode;
                log.response = response.statusMessage;
                log.requestRef = request.header.messageId;
                log.requestUts = request.header.dateTime;
                log.responseRef = response.header.messageId;
                log.responseUts = response.header.dateTime;
                log.invoiceId = invoiceId;
                log.zki = (request instanceof ReceiptRequest) ? ((ReceiptRequest)request).receipt.cashRegisterCode : null;
                log.jir = (response instanceof ReceiptResponse) ? ((ReceiptResponse)response).jir : null;
                // errorCount is the number of groups in the response, e.g. three groups give 3,
                // and only the first group's code and value are stored.
                if(response.groups == null) {
                    log.errorCount = 0;
                } else {
                    log.errorCount = response.groups.length;
                    NameValuePair pair = response.getFirstGroup();
                    if (pair != null) {
                        log.errorCode = pair.code;
                        log.errorMessage = pair.value;
                    }
                }
                Log.info(TAG, log.toString());
                log.prepareSync();
                Log.debug(TAG, "saved log");
            }
        });
    }

    /**
     * Logs an invoice2 exchange: FiscalInvoiceRequest rows are "R" with authorizationCode as zki
     * and the InvoiceResponse jir, others "P"; raw request and response bodies are stored, and
     * errorCount is the number of response messages with the first one giving code and
     * description.
     */
    private void logMontenegroInvoice(final Request request, final Response response, final Long invoiceId) {
        DbSession.runInThread(new Runnable() {
            @Override
            public void run() {
                FiscalLog log = new FiscalLog();
                log.requestType = (request instanceof FiscalInvoiceRequest) ? "R" : "P";
                log.request = response.rawRequest;
                log.response = response.rawResponse;
                log.requestRef = request.header.messageId;
                log.requestUts = request.header.dateTime;
                log.responseRef = response.header.messageId;
                log.responseUts = response.header.dateTime;
                log.invoiceId = invoiceId;
                log.zki = (request instanceof FiscalInvoiceRequest) ? ((FiscalInvoiceRequest)request).invoice.authorizationCode : null;
                log.jir = (response instanceof InvoiceResponse) ? ((InvoiceResponse)response).jir : null;
                if(response.messages == null) {
                    log.errorCount = 0;
                } else {
                    log.errorCount = response.messages.length;
                    CodePair pair = response.getFirstMessage();
                    if (pair != null) {
                        log.errorCode = pair.code;
                        log.errorMessage = pair.description;
                    }
                }
                Log.info(TAG, log.toString());
                log.prepareSync();
                Log.debug(TAG, "saved log");
            }
        });
    }

    /**
     * Serbian results fill the shared log columns in their own layout: request holds the result
     * uid, response the signature, requestRef the request json field, responseRef the header
     * operator and responseUts the header date; errorCount, zki and jir are not set.
     */
    private void logSerbianInvoice(final SerbianFiscal.FiscalRequest request, final SerbianFiscal.InvoiceResult result, final Long invoiceId) {
        DbSession.runInThread(new Runnable() {
            @Override
            public void run() {
                FiscalLog log = new FiscalLog();
                log.requestType = "R";
                log.request = result.uid;
                log.response = result.signature;
                log.requestRef = request.json;
                log.requestUts = request.timestamp;
                log.responseRef = result.header.operator;
                log.responseUts = result.header.date;
                log.invoiceId = invoiceId;
                Log.info(TAG, log.toString());
                log.prepareSync();
                Log.debug(TAG, "saved log");
            }
        });
    }

    /**
     * Turns the invoice's totalAmountFee into one refund payment labelled with a localized default
     * text; a null fee, or one FormatUtil.isZero accepts as zero, gives null so the receipt
     * carries no payments entry. The amount is passed as a double.
     */
    private PaymentItem[] buildReturnRefund(Invoice2 invoice) {
        double amount = invoice.totalAmountFee == null ? 0 : invoice.totalAmountFee.doubleValue();

        if (!FormatUtil.isZero(amount)) {
            return new PaymentItem[]{new PaymentItem(
                    amount,
                    PantheonRAApplication.getContext().getString(R.string.default_return_refund))
            };
        }

        return null;
    }

    /**
     * Collects the invoice taxes of one TaxType as TaxRateItem rows in doubles, with the rate
     * scaled to percent, e.g. factor 0.25 becomes 25.0. Every entry is validated even when its
     * type is not the one asked for, so one incomplete tax fails each of these calls; when nothing
     * matches the result is null, not an empty array.
     */
    private TaxRateItem[] buildTaxRates(SparseArray invoiceTaxes, TaxType taxType) throws BillingException {
        ArrayList<TaxRateItem> result = new ArrayList<>();

        for (int i = 0; i < invoiceTaxes.size(); i++) {
            InvoiceTax invoiceTax = (InvoiceTax) invoiceTaxes.valueAt(i);
            Tax tax = invoiceTax == null ? null : invoiceTax.getTax();
            if (invoiceTax == null || tax == null || tax.factor == null || invoiceTax.baseAmount == null || invoiceTax.taxAmount == null){
                throw new BillingException(R.string.error_invoice_invalid_tax);
            }

            if (tax.taxType == taxType) {
                TaxRateItem item = new TaxRateItem(
                        100.0 * tax.factor.doubleValue(),
                        invoiceTax.baseAmount.doubleValue(),
                        invoiceTax.taxAmount.doubleValue());
                result.add(item);
            }
        }

        if (result.size() > 0) {
            return result.toArray(new TaxRateItem[result.size()]);
        }
        return null;
    }

    /**
     * Pairs each invoice tax with the number of items that reference it through their tax group.
     * Every item's group is looked up again with Tax.findByTaxGroup for each tax, so an invoice
     * with 3 taxes and 10 items makes 30 lookups, and an item counts once for every matching tax
     * in its group.
     */
    private ArrayList<TaxSummary> buildItemCounts(Invoice2 invoice) throws BillingException {
        SparseArray<InvoiceTax> invoiceTaxes = invoice.getTaxes();
        ArrayList<TaxSummary> result = new ArrayList<>();

        for (int i = 0; i < invoiceTaxes.size(); i++) {
            InvoiceTax invoiceTax = invoiceTaxes.valueAt(i);
            Tax tax = invoiceTax == null ? null : invoiceTax.getTax();
            if (invoiceTax == null || tax == null || tax.factor == null || invoiceTax.baseAmount == null || invoiceTax.taxAmount == null){
                throw new BillingException(R.string.error_invoice_invalid_tax);
            }

            int itemCount = 0;
            for (MoveItemEntity item : invoice.getItems()) {
                List<Tax> itemTaxList = Tax.findByTaxGroup(item.taxGroupId);
                for (Tax itemTax : itemTaxList) {
                    if (itemTax.entityId == invoiceTax.taxId)
                        itemCount++;
                }
            }

            result.add(new TaxSummary(invoiceTax, itemCount));
        }
        return result;
    }

    /**
     * Null-aware inequality: two nulls are equal, null against a non-null value differs, otherwise
     * equals() decides, so "" and null count as different.
     */
    private boolean isDifferent(Object o1, Object o2) {
        if (o1 == null) {
            if (o2 != null) {
                return true;
            }
        } else if (!o1.equals(o2)) {
            return true;
        }
        return false;
    }

    /**
     * Maps each of the five local payment methods to its Croatian counterpart; any other method
     * reaches the throw after the switch, and a null paymentType or paymentMethod throws
     * NullPointerException before the switch.
     */
    private PaymentMethod2 toCroatianPaymentType(PaymentType paymentType) throws BillingException {
        switch (paymentType.paymentMethod) {
            case CASH:
                return PaymentMethod2.GOTOVINA;
            case CARD:
                return PaymentMethod2.KARTICA;
            case CHECK:
                return PaymentMethod2.CEK;
            case ACCOUNT:
                return PaymentMethod2.TRANSAKCIJSKI_RACUN;
            case OTHER:
                return PaymentMethod2.OSTALO;
        }
        throw new BillingException(R.string.error_fiskal_unsupported_payment_type);
    }

    /**
     * Update fiscalized company unit
     * @param unit
     * @param validityDate
     */
    private void updateCompanyUnit(CompanyUnit unit, Date validityDate) throws FiscalException, BillingException {
        // Only an existing, already active unit may be re-registered; the validity date is
        // whatever the caller gives, and synchronizeUnit passes the current time.
        if(unit == null) {
            throw new BillingException(R.string.error_company_missing);
        }

        if(!unit.isActive) {
            throw new BillingException(R.string.error_company_unit_is_not_active);
        }

        fiscalizeUnit(unit, validityDate, false);
    }

    /**
     * Registers a unit that is not yet active, using its activationTime as validity date; it does
     * not set isActive, which synchronizeUnit does only after this returns without throwing.
     */
    private void activateCompanyUnit(CompanyUnit unit) throws FiscalException, BillingException {
        if(unit == null) {
            throw new BillingException(R.string.error_company_missing);
        }

        if(unit.isActive) {
            throw new BillingException(R.string.error_company_unit_is_already_active);
        }

        fiscalizeUnit(unit, unit.activationTime, false);
    }

    /**
     * Returns the amount reported as paid on a Croatian receipt. Items with a positive
     * originalPriceCommission and a total are summed after rounding to cents; if every item
     * qualifies, the invoice's gross total is returned instead of the sum. For example, items of
     * 10.004 (qualifying) and 5.00 (no commission) give 10.00, while two qualifying items give
     * totalAmountWithTax; an invoice with no items gives zero.
     */
    private Money computeDiscounts(Invoice2 invoice) {
        Money totalAmount = Money.ZERO;
        boolean discounted = invoice.getItems().size() > 0;
        for (MoveItemEntity item : invoice.getItems()) {
            if (item.originalPriceCommission == null || !item.originalPriceCommission.isGreaterThan(Money.ZERO) ||
                    item.totalPriceWithTax == null) {
                discounted = false;
                continue;
            }
            totalAmount = totalAmount.add(item.totalPriceWithTax.roundToCents());
        }
        // discounted starts true only when items exist and any item that does not qualify turns it
        // false, so it stays true only when all items qualified.
        if (discounted) {
            totalAmount = invoice.totalAmountWithTax;
        }
        return totalAmount;
    }

    /**
     * Only INVOICE and VKR types are considered; in Slovenia a fixed cut-off date is passed on and
     * elsewhere none, so any paid, unsent invoice qualifies there.
     */
    public static boolean isFiscalizable(Invoice2 invoice) {
        if (invoice == null) {
            return false;
        }
        if (invoice.type != eu.ralsaren.pantheonra.enums.InvoiceType.INVOICE && invoice.type != eu.ralsaren.pantheonra.enums.InvoiceType.VKR) {
            return false;
        }
        Date cutOfDate = null;
        if (AppSettings.getCountry() == Country.SLOVENIA) {
            // Calendar.set with year, month and day keeps the current time of day from
            // getInstance, so the cut-off's hour and minutes depend on when this runs.
            Calendar cal = Calendar.getInstance();
            cal.set(2015, 11, 1);
            cutOfDate = cal.getTime();
        }
        return isFiscalizableAfter(invoice, cutOfDate);
    }

    /**
     * True only for paid INVOICE or VKR invoices that have no jirCode yet and, when a cut-off is
     * given, are dated strictly after it; an invoice dated exactly at the cut-off returns false,
     * and a null date with a non-null cut-off throws NullPointerException.
     */
    public static boolean isFiscalizableAfter(Invoice2 invoice, Date cutOfDate) {
        if (invoice == null) {
            return false;
        }
        if (invoice.type != eu.ralsaren.pantheonra.enums.InvoiceType.INVOICE && invoice.type != eu.ralsaren.pantheonra.enums.InvoiceType.VKR) {
            return false;
        }

        // already fiscalized
        if (invoice.jirCode != null) {
            return false;
        }

        // not paid
        if (!invoice.paid) {
            return false;
        }

        if (cutOfDate == null || invoice.date.after(cutOfDate)) {
            return true;
        }
        return false;
    }

    /**
     * Throws if the response carries an error code.
     * @param response
     */
    private void checkResponseError(FiscalizationResponse response) throws BillingException {
        // check status of arrived response
        if(response.Error != null && !TextUtils.isEmpty(response.Error.ErrorCode)) {
            // An Error object with a blank code counts as success; with a code, a blank message
            // falls back to the generic error text and a non-blank one is passed as the format
            // argument.
            if (TextUtils.isEmpty(response.Error.ErrorMessage)) {
                throw new BillingException(R.string.error_fiskal_invoke);
            } else {
                throw new BillingException(R.string.error_fiskal_invoke_arg, response.Error.ErrorMessage);
            }
        }
    }

    /**
     * @param response
     * @throws BillingException
     */
    private void checkCroatianResponse(FiscalResponse response) throws BillingException {
        // Any groups in the response mean failure; the first group's value becomes the message,
        // and when getFirstGroup returns null the generic error text is used.
        if (response.hasGroups()) {

            NameValuePair pair = response.getFirstGroup();
            if (pair == null) {
                throw new BillingException(R.string.error_fiskal_invoke);
            } else {
                throw new BillingException(R.string.error_fiskal_invoke_arg, pair.value);
            }
        }
    }

    /**
     * @param response
     * @throws BillingException
     */
    private void checkMontenegroResponse(Response response) throws BillingException {
        // Messages in the response mean failure except when getCode() returns 58, which is let
        // through and the jir is returned as usual.
        if (response.hasMessages() && response.getCode() != 58) {

            CodePair pair = response.getFirstMessage();
            if (pair == null) {
                throw new BillingException(R.string.error_fiskal_invoke);
            } else {
                throw new BillingException(R.string.error_fiskal_invoke_arg, pair.description);
            }
        }
    }

    /**
     * A result whose header has an operator counts as success and returns at once. Otherwise
     * result.signature is turned into a SerbianFiscal.ItemList by the call chain on the next line;
     * a non-null list supplies the message through toNames(request), and a null list gives the
     * generic error, so this method never returns normally without an operator.
     */
    private void checkSerbianResponse(SerbianFiscal.FiscalRequest request, SerbianFiscal.InvoiceResult result) throws BillingException {
        if (result.header != null && result.header.operator != null) {
            return;
        }

        SerbianFiscal.ItemList list = (new r2.g_2()).d("yyyy-MM-dd'T'HH:mm:ss").b().j((new r2.q_2().b(result.signature)).e(), SerbianFiscal.ItemList.class);
        new SerbianFiscal.ItemList();
        if (list != null) {
            throw new BillingException(R.string.error_fiskal_invoke_arg, list.toNames(request));
        }
        throw new BillingException(R.string.error_fiskal_invoke);
    }

    /**
     * Close the business premises of the unit
     * @param unit
     * @throws FiscalException
     * @throws BillingException
     */
    private void deactivateCompanyUnit(CompanyUnit unit) throws FiscalException, BillingException {
        if(unit == null) {
            throw new BillingException(R.string.error_company_missing);
        }

        if(!unit.isActive) {
            throw new BillingException(R.string.error_company_unit_is_not_active);
        }

        // The close request uses the current time as validity date with doCloseUnit true; isActive
        // is cleared by synchronizeUnit only after this returns.
        fiscalizeUnit(unit, new Date(), true);
    }

    /**
     * Fiscalize invoice.
     * @param invoice
     * @param user
     * @throws FiscalException
     * @throws BillingException
     */
    private String fiscalizeCroatianInvoice(Invoice2 invoice, InvoiceNumber number, User user)
            throws FiscalException, BillingException {
        ArrayList<InvoicePayment> payments = invoice.getPayments();

        // determine receipt payment type
        PaymentMethod2 paymentType = null;
        // One payment maps to its own method, two or more collapse to OSTALO, and no payments
        // leaves null, which the check below rejects.
        if (payments.size() == 1) {
            // simple: we have one payment type
            paymentType = toCroatianPaymentType(PaymentType.findById(payments.get(0).paymentTypeId));
        } else if (payments.size() > 1) {
            // we have multiple payment types - map to other
            paymentType = PaymentMethod2.OSTALO;
        }
        if (paymentType == null) {
            throw new BillingException(R.string.error_invoice_missing_payment_type);
        }

        SparseArray invoiceTaxes = invoice.getTaxes();

        Receipt receipt = new Receipt();
        receipt.requestId = getTaxNumber();
        // isTaxFree receives inPdv directly; VAT rates are built only for inPdv invoices, while
        // PNP and OSTALO rates are always built and stay null when the invoice has none of that
        // type.
        receipt.isTaxFree = invoice.inPdv;
        receipt.dateTime = invoice.date;
        receipt.level = NodeLevel.NIVO_NAPLATNI_UREDJAJ;
        receipt.payer = new ReceiptData(number.getNumber(), number.getPrefix(), number.getPos());
        if (invoice.inPdv) {
            receipt.vatRates = buildTaxRates(invoiceTaxes, TaxType.PDV);
        }
        receipt.exemptRates = buildTaxRates(invoiceTaxes, TaxType.PNP);
        receipt.otherRates = buildTaxRates(invoiceTaxes, TaxType.OSTALO);

        // totalAmount and changeAmount are fixed at zero, paidAmount carries computeDiscounts and
        // deposit the gross total, e.g. a 50.00 invoice whose items all carry a positive
        // originalPriceCommission gets paidAmount 50.00 and deposit 50.00.
        receipt.totalAmount = 0d;

        // discounts
        receipt.paidAmount = computeDiscounts(invoice).doubleValue();

        receipt.changeAmount = 0d;

        // set return fee - if any
        receipt.payments = buildReturnRefund(invoice);

        receipt.deposit = invoice.totalAmountWithTax.doubleValue();
        receipt.paymentMethod = paymentType;
        receipt.operatorCode = user.oib;
        receipt.isRefund = false;
        receipt.referenceNumber = null;
        receipt.referenceJir = null;
        receipt.cashRegisterCode = invoice.zkiCode;

        // A non-empty paragonNumber is copied to referenceNumber and switches isRefund to true;
        // otherwise both keep the defaults set just above.
        if (!TextUtils.isEmpty(invoice.paragonNumber)) {
            receipt.referenceNumber = invoice.paragonNumber;
            receipt.isRefund = true;
        }

        try {
            // Uses the provider chosen in the constructor, unlike premise registration, which
            // always creates its own CroatiaProvider.
            app.fiscal4.FiscalService service = createClient(getProvider());
            ReceiptRequest request = new ReceiptRequest(receipt);
            ReceiptResponse response = service.sendReceipt(request);

            // The receipt is logged under the invoice id before the response is checked, and the
            // jir is returned only when the response has no groups.
            logCroatianInvoice(request, response, invoice.entityId);
            checkCroatianResponse(response);
            return response.jir;
        } catch (RuntimeException ex) {
            CrashMonitor.report(ex);
            throw new FiscalException(R.string.error_fiskal_invoke_arg, ex, ex.getMessage());
        }
    }

    /**
     * Fiscalize invoice.
     * @param invoice
     * @param user
     * @throws FiscalException
     * @throws BillingException
     */
    private String fiscalizeMontenegroInvoice(Invoice2 invoice, InvoiceNumber number, User user)
           throws FiscalException, BillingException {
        // The ENU device from settings supplies the seller tax id and the premise, ENU and
        // software codes, and must exist and be active before anything is built.
        PosDeviceEnuEntity enuDevice = AppSettings.getEnuDevice();

        if (enuDevice == null) {
            throw new BillingException(R.string.error_fiscal_missing_enu_device);
        }

        if (!enuDevice.isActive) {
            throw new BillingException(R.string.error_fiscal_enu_device_not_active);
        }

        // build the fiscal invoice request
        FiscalInvoice deposit = new FiscalInvoice();
        FiscalInvoiceRequest depositRequest = new FiscalInvoiceRequest(deposit);
        // A canceled invoice with a zero or negative total is sent as a correction that references
        // the zki code and date of the invoice returned by findCancellation; an original without a
        // zki code is rejected.
        if (invoice.canceled && (invoice.totalAmountWithTax.isLessThanInt(0) || invoice.totalAmountWithTax.isEqualToInt(0))) {
            Invoice2 original = invoice.findCancellation();
            String originalZki = original.zkiCode;
            if (originalZki == null) {
                throw new BillingException(R.string.error_fiscal_reference_invoice_no_ikof);
            }
            deposit.company = new InvoiceRef(originalZki, original.date);
        }


        // build payment list
        ArrayList<InvoiceItem> items = new ArrayList<>();
        ArrayList<InvoicePayment> payments = invoice.getPayments();
        // Each payment is sent net of its change, e.g. 50.00 paid with 7.50 returned gives 42.50;
        // the payment type is looked up by id and must exist.
        for (InvoicePayment payment : payments) {
            PaymentType paymentType = PaymentType.findById(payment.paymentTypeId);
            Money actualAmount = payment.amount;
            if (payment.returnAmount != null) {
                actualAmount = actualAmount.subtract(payment.returnAmount);
            }
            items.add(new InvoiceItem(null, PaymentMethodType.fromPaymentType(paymentType.paymentMethod), actualAmount, null));
        }
        deposit.items = items.toArray(new InvoiceItem[items.size()]);

        // seller
        String sellerVat = enuDevice.pib;
        // The seller tax id comes from the ENU device, not from the tax number chosen in the
        // constructor, while name, address, town and country come from settings.
        deposit.seller = new Seller(sellerVat, AppSettings.getCompanyName(), AppSettings.getCompanyAddress(),
                AppSettings.getCompanyTown(), AppSettings.getCountry());

        // buyer
        if (invoice.partnerId != null) {
            PartnerEntity partner = PartnerEntity.findById(invoice.partnerId);
            deposit.buyer = new BuyerInfo(partner);
        }

        // fill invoice amounts structure
        ArrayList<InvoiceAmounts> amounts = new ArrayList<>();
        // Every item needs a non-blank tax factor; a single blank one aborts the invoice before
        // any request is built.
        for (MoveItemEntity item : invoice.getItems()) {
            if(DateFormats.isBlank(item.taxFactor)) {
                throw new BillingException(R.string.error_invoice_missing_tax_factor);
            }
            amounts.add(new InvoiceAmounts(item));
        }
        deposit.payments = amounts;

        // build item summaries
        deposit.taxSummaries = buildItemCounts(invoice);

        // The invoice is CASH as soon as any payment maps to the CASH category and NONCASH
        // otherwise; the loop stops at the first cash payment, and with no payments paymentType
        // stays unset.
        for (InvoicePayment payment : payments) {
            PaymentCategory invoicePaymentType = PaymentMethodType.fromPaymentType(PaymentType.findById(payment.paymentTypeId).paymentMethod).getCategory();
            if (invoicePaymentType == PaymentCategory.CASH) {
                deposit.paymentType = PaymentCategory.CASH;
                break;
            }
            deposit.paymentType = PaymentCategory.NONCASH;
        }

        if (invoice.canceled && (invoice.totalAmountWithTax.isLessThanInt(0) || invoice.totalAmountWithTax.isEqualToInt(0))) {
            deposit.type = InvoiceType.CORRECTIVE;
        } else {
            deposit.type = InvoiceType.INVOICE;
        }
        deposit.vatFree = false;

        // dueDate holds the invoice date and is compared with the request header time further down
        // to decide whether the invoice is marked offline.
        deposit.dueDate = invoice.date;
        // orgUnitCode / premisesNumber / year / deviceId
        deposit.reference = enuDevice.businessPremiseCode + "/" + invoice.number + "/" + DateFormats.formatYear(invoice.date) + "/" + enuDevice.enuCode;
        deposit.discount = invoice.number.intValue();
        deposit.currency = enuDevice.enuCode;

        // For inPdv invoices advance is true, paidAmount is zero and the total tax is attached;
        // otherwise paidAmount is the gross total and taxAmount stays unset. changeAmount always
        // gets the net total and baseAmount the gross total.
        deposit.advance = invoice.inPdv;
        deposit.paidAmount = deposit.advance ? Money.ZERO : invoice.totalAmountWithTax;
        deposit.totalAmount = Money.ZERO;
        deposit.changeAmount = invoice.totalAmount;

        // include tax amounts
        if (deposit.advance) {
            deposit.taxAmount = invoice.totalTax;
        }
        deposit.baseAmount = invoice.totalAmountWithTax;

        // enu device
        deposit.operatorCode = user.operatorCode;
        deposit.paymentModel = enuDevice.businessPremiseCode;
        deposit.paymentReference = enuDevice.softwareCode;
        deposit.authorizationCode = invoice.zkiCode;
        // The arguments match the Montenegro branch of computeSecurityCode, with the total rounded
        // to cents as a plain string such as "12.50", so for an unchanged invoice ikofMd5 equals
        // the stored zkiCode.
        IkofCreator creator = new IkofCreator(enuDevice.pib, invoice.date, String.valueOf(invoice.number),
                enuDevice.businessPremiseCode, enuDevice.enuCode, enuDevice.softwareCode,
                invoice.totalAmountWithTax.roundToCents().toPlainString(), getProvider().getPrivateKey());
        // Any failure while computing, including a null authorizationCode, ends as FiscalException
        // with the "zki not equal" text; a plain mismatch does not throw and only leaves
        // referenceNumber unset.
        try {
            IkofCreator.IkofSignatures signatures = creator.computeSignatures();
            // use the signature only when the computed code matches the stored one
            if (deposit.authorizationCode.equals(signatures.ikofMd5)) {
                deposit.referenceNumber = signatures.iicSignature;
            }
        } catch (Exception ex) {
            CrashMonitor.report(ex);
            throw new FiscalException(R.string.error_fiskal_zki_not_equal);
        }

        // add footer text to invoice
        if (!DateFormats.isBlank(invoice.note)) {
            deposit.remark = invoice.note;
        }

        // add paragon mode - optional
        if (!TextUtils.isEmpty(invoice.paragonNumber)) {
            // A paragon number is copied into number and forces the NOINTERNET offline reason,
            // independent of the time comparison below.
            deposit.number = invoice.paragonNumber;
            deposit.offline = OfflineReason.NOINTERNET;
        }

        // add delivery period (if delivery date is different from invoice date)
        if (invoice.date.compareTo(invoice.deliveryDate) != 0) {
            // Date.compareTo works to the millisecond, so a delivery date differing only in time
            // of day still adds a one-day period; a null delivery or payment date throws
            // NullPointerException here.
            deposit.period = new DateRange(invoice.deliveryDate, invoice.deliveryDate);
        }

        // add payment date (if payment date is different from invoice date)
        if (invoice.date.compareTo(invoice.paymentDate) != 0) {
            deposit.issueDate = invoice.paymentDate;
        }

        // invoice note
        String year = DateFormats.formatYear(invoice.date);
        // Date.getMonth is zero-based, so adding one gives the calendar month, and a March invoice
        // produces a note like "03/" followed by its year.
        deposit.note = String.format("%02d", invoice.date.getMonth() + 1) + "/" + year;

        try {
            app.fiscal4.FiscalService service = createClient(getProvider());
            depositRequest.invoice = deposit;

            // deposit and depositRequest.invoice are the same object after the assignment above;
            // whenever the formatted invoice date differs from the header time, the invoice is
            // marked NOINTERNET.
            if (!DateFormats.formatDateTime(deposit.dueDate).equals(DateFormats.formatDateTime(depositRequest.header.dateTime))) {
                deposit.offline = OfflineReason.NOINTERNET;
                depositRequest.invoice.offline = OfflineReason.NOINTERNET;
            }

            InvoiceResponse response = service.sendInvoice(depositRequest);

            // Logged under the invoice id before checkMontenegroResponse, so rejected invoices are
            // recorded too.
            logMontenegroInvoice(depositRequest, response, invoice.entityId);
            checkMontenegroResponse(response);
            return response.jir;
        } catch (RuntimeException ex) {
            CrashMonitor.report(ex);
            throw new FiscalException(R.string.error_fiskal_invoke_arg, ex, ex.getMessage());
        }
    }


    /**
     * Builds and submits a Serbian invoice. Copies and canceled invoices are stamped with the
     * current time, normal sales with the invoice date; canceled invoices become REFUND moves and
     * all others SALE.
     */
    private String fiscalizeSerbianInvoice(Invoice2 invoice, InvoiceNumber number, User user, boolean isCopy)
            throws FiscalException, BillingException {
        SerbianFiscal.FiscalRequest request = new SerbianFiscal.FiscalRequest();
        if (isCopy) {
            request.timestamp = new Date();
        } else {
            if (invoice.canceled) {
                request.timestamp = new Date();
            } else {
                request.timestamp = invoice.date;
            }
        }

        String sellerVat = user.oib;
        if (invoice.getSubject() == null) {
            if (invoice.partnerId != null) {
                PartnerEntity.findById(invoice.partnerId);
            }
        }
        SerbianFiscal.InvoiceType invoiceType;
        // The training setting wins over the copy flag, so a copy issued in training mode is sent
        // as TRAINING.
        if (AppSettings.isFiscalTraining()) {
            invoiceType = SerbianFiscal.InvoiceType.TRAINING;
        } else if (isCopy) {
            invoiceType = SerbianFiscal.InvoiceType.COPY;
        } else {
            invoiceType = SerbianFiscal.InvoiceType.NORMAL;
        }
        SerbianFiscal.MoveType moveType = invoice.canceled ? SerbianFiscal.MoveType.REFUND : SerbianFiscal.MoveType.SALE;

        ArrayList<SerbianFiscal.Payer> payments = new ArrayList<>();
        for (InvoicePayment payment : invoice.getPayments()) {
            PaymentType paymentType = PaymentType.findById(payment.paymentTypeId);
            Money actualAmount = payment.amount;
            if (payment.returnAmount != null) {
                actualAmount = actualAmount.subtract(payment.returnAmount);
            }
            SerbianFiscal.Payer payer = new SerbianFiscal.Payer();
            actualAmount.doubleValue();
            SerbianFiscal.mapPaymentType(paymentType.paymentMethod);
            payments.add(payer);
        }
        SerbianFiscal.Payer[] payers = payments.toArray(new SerbianFiscal.Payer[payments.size()]);
        // json receives the invoice number as a string, and logSerbianInvoice later stores this
        // same value as requestRef.
        request.json = String.valueOf(number.getNumber());
        request.buyer = new SerbianFiscal.Party();

        ArrayList<SerbianFiscal.LineItem> items = new ArrayList<>();
        for (MoveItemEntity moveItem : invoice.getItems()) {
            SerbianFiscal.LineItem item = new SerbianFiscal.LineItem();
            item.name = moveItem.productName;
            moveItem.quantity.doubleValue();
            moveItem.price.roundToCents().doubleValue();

            // Each line lists the codes of all taxes in the item's tax group, in the order
            // Tax.findByTaxGroup returns them; an empty group gives an empty array.
            Tax[] taxes = Tax.findByTaxGroup(moveItem.taxGroupId).toArray(new Tax[0]);
            String[] taxList = new String[taxes.length];
            for (int i = 0; i < taxes.length; i++) {
                taxList[i] = taxes[i].code;
            }
            item.values = taxList;
            moveItem.price.roundToCents().doubleValue();
            moveItem.quantity.doubleValue();
            if (moveItem.discountFactor != null && moveItem.discountFactor.isGreaterThan(Money.ZERO)) {
                moveItem.getDiscountAmount().doubleValue();
            }
            items.add(item);
        }
        request.lines = items.toArray(new SerbianFiscal.LineItem[items.size()]);

        try {
            app.fiscal4.FiscalService service = createClient(getProvider());
            // The result is logged and checked before its header operator is returned;
            // checkSerbianResponse throws whenever that operator is missing.
            SerbianFiscal.InvoiceResult result = service.submitInvoice(request);

            logSerbianInvoice(request, result, invoice.entityId);
            checkSerbianResponse(request, result);
            return result.header.operator;
        } catch (RuntimeException ex) {
            CrashMonitor.report(ex);
            throw new FiscalException(R.string.error_fiskal_invoke_arg, ex, ex.getMessage());
        }
    }

    /**
     * Fiscalize invoice.
     * @param invoice
     * @param user
     * @throws FiscalException
     * @throws BillingException
     */
    private String fiscalizeSloveniaInvoice(Invoice2 invoice, InvoiceNumber number, User user)
            throws FiscalException, BillingException {

        // Invoices with both vkrDate and vkrNumber are sent as SalesBookInvoice with their set and
        // serial numbers; all others go as an Invoice with numbering structure B built from the
        // invoice number.
        if (invoice.vkrDate != null && invoice.vkrNumber != null) {
            // build VKR
            SalesBookInvoice salesBookInvoice = new SalesBookInvoice();
            salesBookInvoice.TaxNumber = Integer.parseInt(getTaxNumber());
            salesBookInvoice.setIssueDate(invoice.vkrDate);
            salesBookInvoice.SalesBookIdentifier = new SalesBookInvoice.SalesBookIdentifier();
            salesBookInvoice.SalesBookIdentifier.InvoiceNumber = invoice.vkrNumber;
            salesBookInvoice.SalesBookIdentifier.SetNumber = invoice.vkrSetNumber;
            salesBookInvoice.SalesBookIdentifier.SerialNumber = invoice.vkrSerialNumber;
            // The premise id comes from the prefix of the invoice number returned by getTotals.
            salesBookInvoice.BusinessPremiseID = number.getPrefix();

            salesBookInvoice.InvoiceAmount = invoice.totalAmountWithTax.roundToCents();

            MoveVetInsurance vetInsurance = invoice.getVetInsurance();
            // With insurance of positive factor and amount, that amount is reported as
            // ReturnsAmount and subtracted from the payment, e.g. a 120.00 invoice with 20.00
            // insurance gives PaymentAmount 100.00; otherwise the full rounded total is paid.
            if (vetInsurance != null && vetInsurance.insuranceFactor.isGreaterThan(Money.ZERO) && vetInsurance.insuranceAmount.isGreaterThan(Money.ZERO)) {
                // VET has purchased insurance
                salesBookInvoice.ReturnsAmount = vetInsurance.insuranceAmount.roundToCents();
                salesBookInvoice.PaymentAmount = salesBookInvoice.InvoiceAmount.subtract(salesBookInvoice.ReturnsAmount);
            } else {
                salesBookInvoice.PaymentAmount = invoice.totalAmountWithTax.roundToCents();
            }

            salesBookInvoice.TaxesPerSeller = buildTaxesPerSeller(invoice);

            // Customer VAT Number (may be empty)
            // take data from request or from invoice
            MoveSubject subject = invoice.getSubject();
            // A subject on the invoice takes precedence: when it exists without a VAT number, the
            // partner is not consulted and no customer number is sent.
            if (subject != null) {
                if (subject.vatNumber != null) {
                    salesBookInvoice.CustomerVATNumber = subject.vatNumber;
                }
            } else if (invoice.partnerId != null) {
                PartnerEntity partner = PartnerEntity.findById(invoice.partnerId);
                if (partner != null && partner.oib != null) {
                    salesBookInvoice.CustomerVATNumber = partner.oib;
                }
            }
            // invoice is canceled
            if (invoice.canceled && (invoice.totalAmountWithTax.isLessThanInt(0) || invoice.totalAmountWithTax.isEqualToInt(0))) {
                // A canceled invoice with a non-positive total references its original through a
                // sales-book reference when the original has a vkrNumber, otherwise through an
                // invoice reference.
                Invoice2 original = invoice.findCancellation();
                if (original.vkrNumber != null) {
                    salesBookInvoice.ReferenceSalesBook = new ArrayList<>();
                    salesBookInvoice.ReferenceSalesBook.add(buildReferenceSalesBook(original));
                } else {
                    salesBookInvoice.ReferenceInvoice = new ArrayList<>();
                    salesBookInvoice.ReferenceInvoice.add(buildReferenceInvoice(original));
                }
                // This branch needs insuranceAmount equal to zero, so ReturnsAmount becomes zero
                // and PaymentAmount equals InvoiceAmount.
                if (vetInsurance != null && vetInsurance.insuranceFactor.isGreaterThan(Money.ZERO) && vetInsurance.insuranceAmount.isEqualTo(Money.ZERO)) {
                    salesBookInvoice.ReturnsAmount = vetInsurance.insuranceAmount.roundToCents();
                    salesBookInvoice.PaymentAmount = salesBookInvoice.InvoiceAmount.subtract(salesBookInvoice.ReturnsAmount);
                }
            }

            try {
                SalesBookInvoiceRequest request = new SalesBookInvoiceRequest(salesBookInvoice, createHeader());
                FiscalizationClient client = createServiceClient();
                FiscalizationResponse response = client.fiscalizeSalesBookInvoice(request);

                String responseErrorCode = null;
                String responseErrorMsg = null;
                if (response.Error != null) {
                    responseErrorCode = response.Error.ErrorCode;
                    responseErrorMsg = response.Error.ErrorMessage;
                }
                // The row carries the invoice's zki and the returned UniqueInvoiceID as jir, and
                // it is written even when the response holds an error.
                logRequest('R', request.Header.MessageID, request.Header.DateTime, response.Header.MessageID,
                        response.Header.DateTime, invoice.entityId, invoice.zkiCode,  response.UniqueInvoiceID,
                        responseErrorCode, responseErrorMsg, response.rawRequest, response.rawResponse);
                checkResponseError(response);
                // jirCode is set only on this in-memory Invoice2 instance; no save happens in this
                // method.
                invoice.jirCode = response.UniqueInvoiceID;
                return invoice.jirCode;
            } catch (UnrecoverableKeyException | KeyStoreException | SignatureException | InvalidKeyException ex) {
                // Key and signature problems become FiscalException, while I/O errors below become
                // FiscalSimpleException, so callers can catch network failures separately.
                CrashMonitor.report(ex);
                throw new FiscalException(R.string.error_fiskal_invoke, ex, ex.getMessage());
            } catch (IOException ex) {
                CrashMonitor.report(ex);
                throw new FiscalSimpleException(R.string.error_fiskal_invoke, ex, ex.getMessage());
            }

        } else {
            // Electronic-device invoice: premise id, device id and number come from the invoice
            // number's prefix, pos and number.
            Invoice fiscalInvoice = new Invoice();
            fiscalInvoice.TaxNumber = Integer.parseInt(getTaxNumber());
            fiscalInvoice.IssueDateTime = invoice.date;
            fiscalInvoice.NumberingStructure = Invoice.NumberingStructureEnum.B;
            fiscalInvoice.InvoiceIdentifier = new Invoice.InvoiceIdentifier();
            fiscalInvoice.InvoiceIdentifier.BusinessPremiseID = number.getPrefix();
            fiscalInvoice.InvoiceIdentifier.ElectronicDeviceID = String.valueOf(number.getPos());
            fiscalInvoice.InvoiceIdentifier.InvoiceNumber = String.valueOf(number.getNumber());

            fiscalInvoice.InvoiceAmount = invoice.totalAmountWithTax.roundToCents();

            MoveVetInsurance vetInsurance = invoice.getVetInsurance();
            if (vetInsurance != null && vetInsurance.insuranceFactor.isGreaterThan(Money.ZERO) && vetInsurance.insuranceAmount.isGreaterThan(Money.ZERO)) {
                // VET has purchased insurance
                fiscalInvoice.ReturnsAmount = vetInsurance.insuranceAmount.roundToCents();
                fiscalInvoice.PaymentAmount = fiscalInvoice.InvoiceAmount.subtract(fiscalInvoice.ReturnsAmount);
            } else {
                fiscalInvoice.PaymentAmount = invoice.totalAmountWithTax.roundToCents();
            }

            fiscalInvoice.TaxesPerSeller = buildTaxesPerSeller(invoice);

            // Operator Tax Number (or Other ID)
            try {
                // A numeric operator oib is sent as OperatorTaxNumber; a non-numeric one sets
                // ForeignOperator to 1 instead, and a null oib also throws NumberFormatException
                // and sets neither.
                fiscalInvoice.OperatorTaxNumber = Integer.parseInt(user.oib);
            } catch (NumberFormatException ex) {
                // this is other IV
                if (user.oib != null) {
                    fiscalInvoice.ForeignOperator = 1;
                }
            }

            fiscalInvoice.ProtectedID = invoice.zkiCode;

            // Paid invoices always get SubsequentSubmit true; unpaid ones leave it unset.
            if (invoice.paid) {
                fiscalInvoice.SubsequentSubmit = true;
            }

            // Customer VAT Number (may be empty)
            // take data from request or from invoice
            MoveSubject subject = invoice.getSubject();
            // Same subject-before-partner rule as the sales-book branch above.
            if (subject != null) {
                if (subject.vatNumber != null) {
                    fiscalInvoice.CustomerVATNumber = subject.vatNumber;
                }
            } else if (invoice.partnerId != null) {
                PartnerEntity partner = PartnerEntity.findById(invoice.partnerId);
                if (partner != null && partner.oib != null) {
                    fiscalInvoice.CustomerVATNumber = partner.oib;
                }
            }

            // invoice is canceled
            if (invoice.canceled && (invoice.totalAmountWithTax.isLessThanInt(0) || invoice.totalAmountWithTax.isEqualToInt(0))) {
                // Same cancellation references and zero-insurance handling as the sales-book
                // branch above.
                Invoice2 original = invoice.findCancellation();
                if (original.vkrNumber != null) {
                    fiscalInvoice.ReferenceSalesBook = new ArrayList<>();
                    fiscalInvoice.ReferenceSalesBook.add(buildReferenceSalesBook(original));
                } else {
                    fiscalInvoice.ReferenceInvoice = new ArrayList<>();
                    fiscalInvoice.ReferenceInvoice.add(buildReferenceInvoice(original));
                }
                if (vetInsurance != null && vetInsurance.insuranceFactor.isGreaterThan(Money.ZERO) && vetInsurance.insuranceAmount.isEqualTo(Money.ZERO)) {
                    fiscalInvoice.ReturnsAmount = vetInsurance.insuranceAmount.roundToCents();
                    fiscalInvoice.PaymentAmount = fiscalInvoice.InvoiceAmount.subtract(fiscalInvoice.ReturnsAmount);
                }
            }

            try {
                InvoiceRequest request = new InvoiceRequest(fiscalInvoice, createHeader());
                FiscalizationClient client = createServiceClient();
                FiscalizationResponse response = client.fiscalizeInvoice(request);

                String responseErrorCode = null;
                String responseErrorMsg = null;
                if (response.Error != null) {
                    responseErrorCode = response.Error.ErrorCode;
                    responseErrorMsg = response.Error.ErrorMessage;
                }
                // Same logging as the sales-book branch, with the device-invoice request and
                // response.
                logRequest('R', request.Header.MessageID, request.Header.DateTime, response.Header.MessageID,
                        response.Header.DateTime, invoice.entityId, invoice.zkiCode, response.UniqueInvoiceID,
                        responseErrorCode, responseErrorMsg, response.rawRequest, response.rawResponse);
                checkResponseError(response);
                invoice.jirCode = response.UniqueInvoiceID;
                return invoice.jirCode;
            } catch (UnrecoverableKeyException | KeyStoreException | SignatureException | InvalidKeyException ex) {
                CrashMonitor.report(ex);
                throw new FiscalException(R.string.error_fiskal_invoke, ex, ex.getMessage());
            } catch (IOException ex) {
                CrashMonitor.report(ex);
                throw new FiscalSimpleException(R.string.error_fiskal_invoke, ex, ex.getMessage());
            }
        }
    }

    private String getTaxNumber() {
        return taxNumber;
    }

    /**
     * Each call asks FiscalServiceFactory for a fiscal4 client bound to the provider given, which
     * may differ from the constructor's field.
     */
    private app.fiscal4.FiscalService createClient(CertificateProvider provider) {
        return FiscalServiceFactory.create(provider);
    }

    /**
     * Loads the company key store as PKCS12 with the store password, then a trust store from app
     * assets opened with an empty password, and builds a FiscalizationClient with the provider's
     * key index.
     */
    private FiscalizationClient createServiceClient() throws FiscalException {
        KeyStore ksKeys;
        KeyStore ksTrust;

        CertificateProvider provider = getProvider();
        try {
            ksKeys = KeyStoreUtils.loadKeyStore(provider.openKeyStore(), "PKCS12", provider.getStorePassword());
            // provider.isTestMode() returning true selects the asset whose name mentions
            // production, false the test one.
            String durs = provider.isTestMode() ? "new_durs_production_2020.p12" : "new_combined_durs_test.p12";
            String storeType;
            // The store type follows the file extension: .p12 and .pfx map to PKCS12, .bks to BKS,
            // and anything else also to PKCS12.
            if(durs.toLowerCase(Locale.US).endsWith("p12") || durs.toLowerCase(Locale.US).endsWith("pfx")) {
                storeType = "PKCS12";
            } else if (durs.toLowerCase(Locale.US).endsWith("bks")) {
                storeType = "BKS";
            } else {
                storeType = "PKCS12";
            }
            ksTrust = KeyStoreUtils.loadKeyStore(PantheonRAApplication.getContext().getAssets().open(durs), storeType, "");
        } catch (Exception ex) {
            // Any failure opening either store, including the RuntimeException openKeyStore throws
            // for a missing file, becomes FiscalException with the keystore text.
            throw new FiscalException(R.string.error_keystore_open, ex, ex.getMessage());
        }

        try {
            return new FiscalizationClient(ksKeys, provider.getStorePassword(), ksTrust, null, provider.getKeyIndex());
        } catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException ex) {
            CrashMonitor.report(ex);
            throw new FiscalException(R.string.error_fiskal_invoke, ex, ex.getMessage());
        }
    }

    private Header createHeader() {
        Header header = new Header();
        header.DateTime = new Date();
        header.MessageID = UUID.randomUUID().toString();
        return header;
    }

    /**
     * Returns null for originals with a vkrNumber, which use buildReferenceSalesBook instead;
     * otherwise the reference takes the original's date and the prefix, device and number from its
     * getTotals().
     */
    private ReferenceInvoice buildReferenceInvoice(Invoice2 invoice) {
        if (invoice.vkrNumber != null) {
            return null;
        }
        ReferenceInvoice result = new ReferenceInvoice();
        result.ReferenceInvoiceIssueDateTime = invoice.date;
        result.ReferenceInvoiceIdentifier = new ReferenceInvoice.ReferenceInvoiceIdentifier();
        result.ReferenceInvoiceIdentifier.BusinessPremiseID = invoice.getTotals().getPrefix();
        result.ReferenceInvoiceIdentifier.ElectronicDeviceID = String.valueOf(invoice.getTotals().getPos());
        result.ReferenceInvoiceIdentifier.InvoiceNumber = String.valueOf(invoice.getTotals().getNumber());
        return result;
    }

    /**
     * Returns null when the original has no vkrNumber; the issue date is formatted as yyyy-MM-dd
     * with Locale.US so the digits stay ASCII whatever the device locale, using the default time
     * zone.
     */
    private ReferenceSalesBook buildReferenceSalesBook(Invoice2 invoice) {
        if (invoice.vkrNumber == null) {
            return null;
        }
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        ReferenceSalesBook result = new ReferenceSalesBook();
        result.ReferenceSalesBookIssueDate = fmt.format(invoice.vkrDate);
        result.ReferenceSalesBookIdentifier = new ReferenceSalesBook.ReferenceSalesBookIdentifier();
        result.ReferenceSalesBookIdentifier.InvoiceNumber = invoice.vkrNumber;
        result.ReferenceSalesBookIdentifier.SerialNumber = invoice.vkrSerialNumber;
        result.ReferenceSalesBookIdentifier.SetNumber = invoice.vkrSetNumber;
        return result;
    }

    /**
     * Builds the printable code from the business space id, the tax number and the date.
     * */
    public String computeSloveniaSecurityCode(String businessSpaceId, Date dueDate) {
        // Uses the tax number chosen in the constructor, so when the alternate VAT number is
        // active the code carries that number.
        return ReceiptCodeFormatter.buildCodeWithDate(businessSpaceId, getTaxNumber(), dueDate);
    }

    /**
     * Synchronization of company unit. Fiscalisation is supported for active units.
     * @param original
     * @param edited
     * @param isEnabled do not post any request if NO
     * @param isChecked close the active unit if YES
     */
    public void synchronizeUnit(CompanyUnit original, CompanyUnit edited, boolean isEnabled, boolean isChecked) throws FiscalException, BillingException {
        // Three cases: an inactive unit is activated, an active unit without isChecked is
        // re-registered only when a compared field changed or a request is pending, and an active
        // unit with isChecked is closed. Each case copies and saves the edits with
        // hasPendingRequests true before calling out, so a thrown exception leaves the flag set
        // for the next attempt.
        if(!original.isActive) {
            // copy data from target to the original object
            original.copyFrom(edited, false);

            // register new unit to the taxing authority
            if (original.activationTime == null) {
                // activateCompanyUnit uses activationTime as validity date, so it is filled with
                // the current time when missing.
                original.activationTime = new Date();
            }

            original.hasPendingRequests = true;
            original.save();
            // When isEnabled is false only the local save happens; the unit stays inactive with a
            // pending request until a later enabled call.
            if (isEnabled) {
                activateCompanyUnit(original);
                original.isActive = true;
                original.hasPendingRequests = false;
                original.save();
            }
        } else if(!isChecked) {
            // A pending request forces a resend even when no listed field changed; edits to fields
            // not compared here neither trigger a request nor get saved on this path.
            if(original.hasPendingRequests ||
                  isDifferent(original.street, edited.street) || isDifferent(original.streetNum, edited.streetNum) ||
                  isDifferent(original.zipCode, edited.zipCode) || isDifferent(original.town, edited.town) ||
                  isDifferent(original.region, edited.region) || isDifferent(original.otherTypesOfUnitDesc, edited.otherTypesOfUnitDesc) ||
                  isDifferent(original.workingHours, edited.workingHours) || isDifferent(original.cadastralNumber, edited.cadastralNumber) ||
                  isDifferent(original.buildingNumber, edited.buildingNumber) || isDifferent(original.buildingSectionNumber, edited.buildingSectionNumber) ||
                  isDifferent(original.premiseType, edited.premiseType))
            {
                // copy data from target to the original object
                original.copyFrom(edited, false);
                original.hasPendingRequests = true;
                original.save();

                // With isEnabled false the edits are saved locally and the pending flag stays
                // true.
                if (isEnabled) {
                    // mark synchronization as 'pending'
                    updateCompanyUnit(original, new Date());

                    original.hasPendingRequests = false;
                    original.save();
                }
            }
        } else {
            original.copyFrom(edited, false);

            original.hasPendingRequests = true;
            original.save();
            // isActive is cleared only after the close request returns, so a failed close keeps
            // the unit active with a pending request.
            if (isEnabled) {
                deactivateCompanyUnit(original);
                original.isActive = false;
                original.hasPendingRequests = false;
                original.save();
            }
        }
    }

    /**
     * Croatia and Montenegro ask the fiscal4 client whether it is available, Slovenia checks that
     * the keystore file opens and closes it again, Serbia always counts as configured, and any
     * other country does not.
     */
    public boolean isConfigured() {
        if (country == Country.CROATIA) {
            app.fiscal4.FiscalService client = createClient(getProvider());
            return client.isAvailable();
        }
        if (country == Country.SLOVENIA) {
            // openKeyStore throws RuntimeException for a missing file, which this catch turns into
            // false.
            try {
                InputStream keyStore = getProvider().openKeyStore();
                if (keyStore == null) {
                    return false;
                }
                try {
                    keyStore.close();
                } catch (IOException ignore) {
                }
                return true;
            } catch (RuntimeException ex) {
                return false;
            }
        }
        if (country == Country.MONTENEGRO) {
            app.fiscal4.FiscalService client = createClient(getProvider());
            return client.isAvailable();
        }
        if(country == Country.SERBIA) {
            return true;
        }
        return false;
    }

    /**
     * Returns the provider's isTestMode() value unchanged; for Serbia that is always true.
     */
    public boolean isProductionEnvironment() {
        return getProvider().isTestMode();
    }

    /**
     * Croatia, Montenegro and Serbia delegate to the fiscal4 client, Slovenia accepts the password
     * when loadCertificate returns a certificate without throwing, and any other country returns
     * false.
     */
    public boolean validatePassword(String password) {
        if (country == Country.CROATIA) {
            app.fiscal4.FiscalService client = createClient(getProvider());
            return client.validatePassword(password);
        }
        if (country == Country.SLOVENIA) {
            try {
                return getProvider().loadCertificate(password) != null;
            } catch (Exception ex) {
                Log.debugWithThrowable(TAG, "error validating password", ex);
                return false;
            }
        }
        if (country == Country.MONTENEGRO) {
            app.fiscal4.FiscalService client = createClient(getProvider());
            return client.validatePassword(password);
        }
        if(country == Country.SERBIA) {
            app.fiscal4.FiscalService service = createClient(getProvider());
            return service.validatePassword(password);
        }
        return false;
    }

    /**
     * Submits a cash deposit request
     */
    public CashDepositResponse submitMontenegroCancel(CashDepositRequest depositRequest) throws FiscalException, BillingException {
        // Outside Montenegro nothing is sent and null is returned, so callers must check for null.
        if (AppSettings.getCountry() == Country.MONTENEGRO) {
            try {
                PosDeviceEnuEntity enuDevice = AppSettings.getEnuDevice();

                if (enuDevice == null) {
                    throw new BillingException(R.string.error_fiscal_missing_enu_device);
                }

                if (!enuDevice.isActive) {
                    throw new BillingException(R.string.error_fiscal_enu_device_not_active);
                }

                // normalize amounts (for fiscal correctness)
                depositRequest.invoice.normalize();

                // A new MontenegroProvider is used rather than the constructor's field.
                app.fiscal4.FiscalService service = createClient(new MontenegroProvider());
                CashDepositResponse response = service.submitCashDeposit(depositRequest);

                String responseErrorCode = null;
                String responseErrorMsg = null;
                // When messages is present, code and description for the log are taken from its
                // first element.
                if (response.messages != null) {
                    responseErrorCode = response.messages[0].code;
                    responseErrorMsg = response.messages[0].description;
                }
                logRequest('C', depositRequest.header.messageId, depositRequest.header.dateTime,
                        response.header.messageId, response.header.dateTime, null,null, null,
                        responseErrorCode, responseErrorMsg, response.rawRequest, response.rawResponse);

                // The response is returned without an error check, so callers must inspect its
                // messages themselves.
                return response;
            } catch (RuntimeException ex) {
                CrashMonitor.report(ex);
                throw new FiscalException(R.string.error_fiskal_invoke_arg, ex, ex.getMessage());
            }
        }
        return null;
    }

    /**
     * Submits an ENU request
     */
    public EnuResponse submitMontenegroDeposit(EnuRequest depositRequest) throws FiscalException {
        // Same shape as the cash deposit call: nothing is sent outside Montenegro and null is
        // returned.
        if (AppSettings.getCountry() == Country.MONTENEGRO) {
            try {
                app.fiscal4.FiscalService service = createClient(new MontenegroProvider());
                EnuResponse response = service.submitEnu(depositRequest);

                String responseErrorCode = null;
                String responseErrorMsg = null;
                if (response.messages != null) {
                    responseErrorCode = response.messages[0].code;
                    responseErrorMsg = response.messages[0].description;
                }
                // Logged as 'D' with the first message when present; the response is returned
                // unchecked.
                logRequest('D', depositRequest.header.messageId, depositRequest.header.dateTime,
                        response.header.messageId, response.header.dateTime, null,null, null,
                        responseErrorCode, responseErrorMsg, response.rawRequest, response.rawResponse);

                return response;
            } catch (RuntimeException ex) {
                CrashMonitor.report(ex);
                throw new FiscalException(R.string.error_fiskal_invoke_arg, ex, ex.getMessage());
            }
        }
        return null;
    }

    /**
     * Checks the connection to the fiscal service and logs the echo.
     * @throws FiscalException
     */
    public void testConnection() throws FiscalException, BillingException {
        // Croatia sends an echo text and fails when echo returns false, Slovenia calls echo on the
        // FiscalizationClient, and Serbia pings and fails on a null status; Montenegro and other
        // countries do nothing.
        if(AppSettings.getCountry() == Country.CROATIA) {
            try {
                app.fiscal4.FiscalService service = createClient(new CroatiaProvider());
                Date requestTime = new Date();
                boolean result = service.echo("<> 1234567890 ABC&abc ŠĐČĆŽ&šđčćž <>");

                // The echo is logged before the result is checked, so a false echo still leaves an
                // "E" row.
                logEcho(requestTime, new Date());
                if(!result) {
                    throw new BillingException(R.string.error_fiskal_echo);
                }
            } catch (RuntimeException ex) {
                CrashMonitor.report(ex);
                throw new FiscalException(R.string.error_fiskal_invoke_arg, ex, ex.getMessage());
            }
        } else if(AppSettings.getCountry() == Country.SLOVENIA) {
            // Any exception, from loading the key stores or from echo, becomes FiscalException
            // with the echo text; no row is logged then.
            try {
                FiscalizationClient client = createServiceClient();
                Date requestTime = new Date();
                client.echo(null);
                logEcho(requestTime, new Date());
            }catch (Exception ex) {
                throw new FiscalException(R.string.error_fiskal_echo, ex, ex.getMessage());
            }
        } else if (AppSettings.getCountry() == Country.SERBIA) {
            try {
                app.fiscal4.FiscalService service = createClient(new SerbiaProvider());
                Date requestTime = new Date();
                StatusResponse status = service.ping();

                logEcho(requestTime, new Date());
                // This BillingException is thrown inside the try, so the catch below rethrows it
                // as FiscalException with the echo text.
                if (status == null) {
                    throw new BillingException(R.string.error_fiskal_echo);
                }
            } catch (Exception ex) {
                throw new FiscalException(R.string.error_fiskal_echo, ex, ex.getMessage());
            }
        }
    }

    /**
     * Checks an invoice before issue and fills a missing companyUnitId from the unit in settings,
     * changing the invoice passed in. A total, at least one payment and an existing user are
     * always required; the active-unit and oib checks apply only when fiscalization is required.
     */
    public void validateInvoice(Invoice2 invoice) throws BillingException {
        // check for missing invoice
        if (invoice == null) {
            throw new BillingException(R.string.error_invoice_not_found);
        }
        if (invoice.companyUnitId == null) {
            Entity companyUnit = AppSettings.getCompanyUnit();
            if (companyUnit == null) {
                throw new BillingException(R.string.error_invoice_missing_company_unit);
            }
            invoice.companyUnitId = companyUnit.entityId;
        }
        // check if 'company' (business space) unit has been fiscalized
        if (AppSettings.isFiskalizationRequired()) {
            // An id that finds no unit passes; only an existing inactive unit is rejected.
            CompanyUnit companyUnit = CompanyUnit.findById(invoice.companyUnitId);

            // check if issued is active 'company' unit
            if (companyUnit != null && !companyUnit.isActive) {
                throw new BillingException(R.string.error_invoice_company_unit_not_active);
            }
        }

        // get/check invoice total amount
        if (invoice.totalAmountWithTax == null) {
            throw new BillingException(R.string.error_invoice_missing_total);
        }

        // invoice must have at least one payment type!!!
        if (invoice.getPayments().size() == 0) {
            throw new BillingException(R.string.error_invoice_missing_payment_type);
        }

        // The user must exist even when fiscalization is not required.
        User user = User.findById(invoice.userId);
        if (user == null) {
            throw new BillingException(R.string.error_invoice_missing_user);
        }

        // The oib must be non-blank and valid for the country from settings, checked by
        // VatNumberValidator.
        if (AppSettings.isFiskalizationRequired()) {
            VatNumberValidator vatValidator = new VatNumberValidator(AppSettings.getCountry());
            if (DateFormats.isBlank(user.oib)) {
                throw new BillingException(R.string.error_invoice_missing_user_oib);
            } else if (!vatValidator.isValidVatNumber(user.oib)) {
                throw new BillingException(R.string.error_invoice_invalid_user_oib);
            }
        }
    }

    /**
     * Same unit and user checks as validateInvoice, applied to the unit from settings and the user
     * returned by LoginManager.getOrRestoreUser, without any invoice.
     */
    public void validateCompanyUnitAndUser() throws BillingException {
        CompanyUnit companyUnit = AppSettings.getCompanyUnit();
        if (companyUnit == null) {
            throw new BillingException(R.string.error_invoice_missing_company_unit);
        }

        if (AppSettings.isFiskalizationRequired() && !companyUnit.isActive) {
            throw new BillingException(R.string.error_invoice_company_unit_not_active);
        }

        User user = LoginManager.getOrRestoreUser();
        if (user == null) {
            throw new BillingException(R.string.error_invoice_missing_user);
        }

        if (AppSettings.isFiskalizationRequired()) {
            VatNumberValidator vatValidator = new VatNumberValidator(AppSettings.getCountry());
            if (DateFormats.isBlank(user.oib)) {
                throw new BillingException(R.string.error_invoice_missing_user_oib);

            } else if (!vatValidator.isValidVatNumber(user.oib)) {
                throw new BillingException(R.string.error_invoice_invalid_user_oib);
            }
        }
    }

    /**
     * Reissues a stored invoice as a Serbian copy; unlike fiscalizeInvoice it makes no unit, total
     * or user checks, and the country is checked only after the invoice and number are loaded.
     */
    public String fiscalizeSerbianCopy(long invoiceId)
            throws FiscalException, BillingException {
        Invoice2 invoice = Invoice2.findById(invoiceId);
        if (invoice == null) {
            throw new BillingException(R.string.error_invoice_not_found);
        }
        User user = User.findById(invoice.userId);
        InvoiceNumber number = invoice.getTotals();
        if (number == null) {
            throw new BillingException(R.string.error_invoice_missing_number);
        }
        if (AppSettings.getCountry() != Country.SERBIA) {
            throw new BillingException("The country" + AppSettings.getCountry() + " is does not support fiscalization");
        }
        return fiscalizeSerbianInvoice(invoice, number, user, true);
    }

    /**
     * Fiscalizes the invoice with the given id according to the configured country.
     */
    public String fiscalizeInvoice(long invoiceId)
            throws FiscalException, BillingException {
        // Loads the invoice and checks unit, total, user and number before dispatching to the
        // country's method; each check throws BillingException with its own message.
        Invoice2 invoice = Invoice2.findById(invoiceId);

        // check for missing invoice
        if (invoice == null) {
            throw new BillingException(R.string.error_invoice_not_found);
        }

        // get/check issued for unit
        Long companyUnitId = invoice.companyUnitId;
        if (companyUnitId == null) {
            throw new BillingException(R.string.error_invoice_missing_company_unit);
        }

        // get/check company unit
        CompanyUnit companyUnit = CompanyUnit.findById(companyUnitId);

        // check if issued is active 'company' unit
        if (companyUnit != null && !companyUnit.isActive) {
            // A unit id that finds no unit is let through; only an existing inactive unit is
            // rejected.
            throw new BillingException(R.string.error_invoice_company_unit_not_active);
        }

        // get/check invoice total amount
        if (invoice.totalAmountWithTax == null) {
            throw new BillingException(R.string.error_invoice_missing_total);
        }

        User user = User.findById(invoice.userId);
        // The oib is validated here whether or not fiscalization is required in settings, unlike
        // validateInvoice.
        VatNumberValidator vatValidator = new VatNumberValidator(AppSettings.getCountry());

        if (user == null) {
            throw new BillingException(R.string.error_invoice_missing_user);
        } else if (DateFormats.isBlank(user.oib)) {
            throw new BillingException(R.string.error_invoice_missing_user_oib);
        } else if (!vatValidator.isValidVatNumber(user.oib)) {
            throw new BillingException(R.string.error_invoice_invalid_user_oib);
        }

        // getTotals supplies the prefix, pos and number used as the invoice identity by every
        // country path.
        InvoiceNumber number = invoice.getTotals();
        if (number == null) {
            throw new BillingException(R.string.error_invoice_missing_number);
        }

        // Dispatch reads the country from settings at call time, not the field set in the
        // constructor.
        if(AppSettings.getCountry() == Country.CROATIA) {
            return fiscalizeCroatianInvoice(invoice, number, user);
        } else if (AppSettings.getCountry() == Country.SLOVENIA) {
            return fiscalizeSloveniaInvoice(invoice, number, user);
        } else if (AppSettings.getCountry() == Country.MONTENEGRO) {
            return fiscalizeMontenegroInvoice(invoice, number, user);
        } else if (AppSettings.getCountry() == Country.SERBIA) {
            return fiscalizeSerbianInvoice(invoice, number, user, false);
        }
        throw new BillingException("The country" + AppSettings.getCountry() + " is does not support fiscalization");
    }

    /**
     * Builds an IkofCreator from the given strings, date and the provider's private key and
     * returns computeMd5; each of the listed failures is printed and the method returns null
     * instead of throwing.
     */
    public String computeMontenegroSecurityCode(String pib, Date date, String code1, String code2,
                                                String code3, String code4, String legalEntity) {
            try {
                IkofCreator ikofCreator = new IkofCreator(pib, date, code1, code2, code3, code4, legalEntity, getProvider().getPrivateKey());
                return ikofCreator.computeMd5();
            } catch (FiscalException e) {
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
            return null;
    }

    /**
     * Computes the security code printed on the receipt.
     * */
    public String computeSecurityCode(Date date, InvoiceNumber number, Money totalAmount)
            throws FiscalException, BillingException {
        // The number is required by every country branch because its number, prefix and pos are
        // placed in the code.
        if (number == null) {
            throw new BillingException(R.string.error_invoice_missing_number);
        }

        ReceiptData data = new ReceiptData(number.getNumber(), number.getPrefix(), number.getPos());

        // Croatia lets the fiscal4 client compute the code from the tax number, date, number data
        // and the total as a double; runtime failures are reported and wrapped.
        if (AppSettings.getCountry() == Country.CROATIA) {
            app.fiscal4.FiscalService service = createClient(getProvider());
            try {
                return service.fiscalizeReceipt(getTaxNumber(), date, data, totalAmount.doubleValue());
            } catch (RuntimeException ex) {
                CrashMonitor.report(ex);
                throw new FiscalException(R.string.error_fiskal_invoke_arg, ex, ex.getMessage());
            }
        } else if (AppSettings.getCountry() == Country.SLOVENIA) {
            // Slovenia signs with ZoiSigner using the total rounded to cents as plain text, e.g.
            // 12.5 becomes "12.50", plus the constructor's tax number.
            BigDecimal roundedAmount = totalAmount.roundToCents();
            ZoiSigner signer = new ZoiSigner(getTaxNumber(), String.valueOf(number.getNumber()), number.getPrefix(),
                    String.valueOf(number.getPos()), roundedAmount.toPlainString(), date, getProvider().getPrivateKey());
            try {
                return signer.computeZoi();
            } catch (Exception ex) {
                CrashMonitor.report(ex);
                throw new FiscalException(R.string.error_fiskal_invoke_arg, ex, ex.getMessage());
            }
        } else if (AppSettings.getCountry() == Country.MONTENEGRO) {
            // Montenegro builds the IKOF from the ENU device and returns its MD5 form; the device
            // must be configured, since a null device throws NullPointerException here.
            PosDeviceEnuEntity enu = AppSettings.getEnuDevice();
            IkofCreator creator = new IkofCreator(enu.pib, date, String.valueOf(number.getNumber()), enu.businessPremiseCode,
                    enu.enuCode, enu.softwareCode, totalAmount.roundToCents().toPlainString(), getProvider().getPrivateKey());
            try {
                return creator.computeMd5();
            } catch (Exception ex) {
                CrashMonitor.report(ex);
                throw new FiscalException(R.string.error_fiskal_invoke_arg, ex, ex.getMessage());
            }
        }  else if (AppSettings.getCountry() == Country.SERBIA) {
            // Does not have implementation right now
            return "OK";
        }
        // Reached only for countries without a branch above.
        throw new BillingException(R.string.error_invoice_fiscalization_procedure_unknown);
    }

    /**
     * Only a Montenegro provider supplies a base address, others leave it empty; the ENU device
     * from settings must be present because its pib and codes go into the result.
     */
    public String buildVerificationUrl(String businessSpaceId, Date issueDate, long invoiceId, Money totalAmount) {
        String baseUrl = "";
        if (getProvider() instanceof MontenegroProvider) {
            baseUrl = ((MontenegroProvider)getProvider()).getVerificationUrl();
        }
        PosDeviceEnuEntity enu = AppSettings.getEnuDevice();
        return ReceiptCodeFormatter.buildReceiptUrl(baseUrl, businessSpaceId,  enu.pib, issueDate, invoiceId,
                enu.businessPremiseCode, enu.enuCode, enu.softwareCode, totalAmount);
    }

    private CertificateProvider getProvider() {
        return provider;
    }

    /**
     * Croatian provider: keystore file, password and key index all come from settings, and
     * getKeyIndex returns the getFiskalTimeout value.
     */
    private static class CroatiaProvider extends CertificateProvider {
        @Override
        public String getAlias() {
            // The endpoint is chosen by isTestMode and, when that is true, by the proxy setting;
            // when it is false the test endpoint is used.
            if (isTestMode()) {
                return AppSettings.isFiskalOverProxy() ?
                    "https://fiscal-proxy.example/FiskalizacijaService" :
                    "https://cis.porezna-uprava.hr:8449/FiskalizacijaService";
            } else {
                return "https://cistest.apis-it.hr:8449/FiskalizacijaServiceTest";
            }
        }

        @Override
        public InputStream openKeyStore() {
            // Opens the keystore from the app's private files; a missing file is logged and
            // rethrown as RuntimeException wrapping BillingException, which isConfigured turns
            // into false for Slovenia.
            String keystoreFileName = AppSettings.getFiskalKeystore();
            try {
                return PantheonRAApplication.getContext().openFileInput(keystoreFileName);
            } catch (FileNotFoundException e) {
                Log.error(TAG, "Cannot open keystore");
                throw new RuntimeException(new BillingException(R.string.error_keystore_missing, e));
            }
        }

        @Override
        public String getStorePassword() {
            return AppSettings.getFiskalPassword();
        }

        @Override
        public int getKeyIndex() {
            return AppSettings.getFiskalTimeout();
        }

        @Override
        public boolean isTestMode() {
            // getCertificate is read on each call; a missing certificate or any exception yields
            // false.
            try {
                X509Certificate certificate = getCertificate();
                if (certificate != null) {
                    String dnIssuer = certificate.getIssuerDN().getName();
                    String xnIssuer = certificate.getIssuerX500Principal().getName();
                    // true only when neither issuer name mentions a demo certificate
                    return !dnIssuer.toLowerCase(Locale.US).contains("demo") && !xnIssuer.toLowerCase(Locale.US).contains("demo");
                }
            } catch (Exception ignore) {
            }
            return false;
        }
    }

    /**
     * Serbian provider: no alias, isTestMode fixed to true, and keystore, password and key index
     * taken from the same settings as the other providers.
     */
    public static class SerbiaProvider extends CertificateProvider {

        @Override
        public String getAlias() {
            return null;
        }

        @Override
        public boolean isTestMode() {
            return true;
        }

        @Override
        public InputStream openKeyStore() {
            String keystoreFileName = AppSettings.getFiskalKeystore();
            try {
                return PantheonRAApplication.getContext().openFileInput(keystoreFileName);
            } catch (FileNotFoundException e) {
                Log.error(TAG, "Cannot open keystore");
                throw new RuntimeException(new BillingException(R.string.error_keystore_missing, e));
            }
        }

        @Override
        public String getStorePassword() {
            return AppSettings.getFiskalPassword();
        }


        @Override
        public int getKeyIndex() {
            return AppSettings.getFiskalTimeout();
        }
    }

    /**
     * Slovenian provider: no alias; its isTestMode decides which trust store asset
     * createServiceClient opens.
     */
    private static class SloveniaProvider extends CertificateProvider {
        @Override
        public String getAlias() {
            return null;
        }

        @Override
        public InputStream openKeyStore() {
            String keystoreFileName = AppSettings.getFiskalKeystore();
            try {
                return PantheonRAApplication.getContext().openFileInput(keystoreFileName);
            } catch (FileNotFoundException e) {
                Log.error(TAG, "Cannot open keystore");
                throw new RuntimeException(new BillingException(R.string.error_keystore_missing, e));
            }
        }

        @Override
        public String getStorePassword() {
            return AppSettings.getFiskalPassword();
        }

        @Override
        public int getKeyIndex() {
            return AppSettings.getFiskalTimeout();
        }

        /**
         * True only when neither issuer name contains "test", compared in lower case; a missing
         * certificate or any exception yields false.
         */
        @Override
        public boolean isTestMode() {
            try {
                X509Certificate certificate = getCertificate();
                if (certificate != null) {
                    String dnIssuer = certificate.getIssuerDN().getName();
                    String xnIssuer = certificate.getIssuerX500Principal().getName();
                    return !dnIssuer.toLowerCase(Locale.US).contains("test") && !xnIssuer.toLowerCase(Locale.US).contains("test");
                }
            } catch (Exception ignore) {
            }
            return false;
        }
    }

    /**
     * Montenegro provider: getAlias and getVerificationUrl each choose between two addresses by
     * isTestMode, which calls getCertificate on every call.
     */
    private static class MontenegroProvider extends CertificateProvider {

        @Override
        public String getAlias() {
            if (isTestMode()) {
                return "https://213.149.97.147/fs-v1";
            } else {
                return "https://efitest.tax.gov.me/fs-v1";
            }
        }

        @Override
        public InputStream openKeyStore() {
            String keystoreFileName = AppSettings.getFiskalKeystore();
            try {
                return PantheonRAApplication.getContext().openFileInput(keystoreFileName);
            } catch (FileNotFoundException e) {
                Log.error(TAG, "Cannot open keystore");
                throw new RuntimeException(new BillingException(R.string.error_keystore_missing, e));
            }
        }

        @Override
        public String getStorePassword() {
            return AppSettings.getFiskalPassword();
        }

        @Override
        public int getKeyIndex() {
            return AppSettings.getFiskalTimeout();
        }

        @Override
        public boolean isTestMode() {
            try {
                X509Certificate certificate = getCertificate();
                if (certificate != null) {
                    String dnIssuer = certificate.getIssuerDN().getName();
                    String xnIssuer = certificate.getIssuerX500Principal().getName();
                    return !dnIssuer.toLowerCase(Locale.US).contains("test") && !xnIssuer.toLowerCase(Locale.US).contains("test");
                }
            } catch (Exception ignore) {
            }
            return false;
        }

        /**
         * Used only by buildVerificationUrl as the base address of the receipt verification link.
         */
        public String getVerificationUrl() {
            if (isTestMode()) {
                return "https://mapr.tax.gov.me/ic/#/verify";
            } else {
                return "https://efitest.tax.gov.me/ic/#/verify";
            }
        }
    }
}
