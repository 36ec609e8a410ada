/*
 * Wraps a NumberCounter as an invoice number and manages the named counters for output, input,
 * return, issue slip and VKR invoices plus POS sequential numbers. Each getNext method goes
 * through getNextInvoiceNumber, which uses the IZLAZNI_POS doc type in every case and varies only
 * the counter name and the year argument. Unlike the other number classes, the setters here change
 * the wrapped counter in place. The revert methods walk unbilled or unbilled storno invoices,
 * strip their numbers and set the counter one below the lowest number removed.
 */
package eu.ralsaren.pantheonra.businesslogic;

import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbQuery;
import eu.ralsaren.pantheonra.entity.DocType;
import eu.ralsaren.pantheonra.entity.Invoice;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.DocTypeType;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.List;

public class InvoiceNumber {

	/**
	 * Every getter and setter shares this object, so a setter changes what toString and all
	 * getters return.
	 */
	private NumberCounter numberCounter;
	
	public static final String COUNTER_OUTPUT_NAME = "invoice_output_number";
	public static final String COUNTER_INPUT_NAME = "invoice_input_number";
	public static final String COUNTER_RETURN_NAME = "invoice_return_number";
	public static final String COUNTER_ISSUE_SLIP_NAME = "issue_slip_number";
	public static final String COUNTER_VKR_NAME = "vkr_number";
	public static final String COUNTER_INTERNAL_DOCUMENT_NAME = "internal_document_number";
	public static final String COUNTER_CASH_RECEIPT_NAME = "cash_receipt_number";
	public static final String COUNTER_SEQUENTIAL_NUMBER_POS = "sequential_number_pos";
	
	
	private static String LOG = "InvoiceNumber";

	public InvoiceNumber(long companyUnitId, long deviceId,
			long number, String companyUnitRef, int deviceRef, int businessYear, String docType) {
		numberCounter = new NumberCounter(companyUnitId, deviceId, number, companyUnitRef, deviceRef, businessYear, docType);
	}

	protected InvoiceNumber(NumberCounter numberCounter) {
		this.numberCounter = numberCounter;	
	}

	public static InvoiceNumber getNextInvoiceOutputNumber() throws BusinessError {
		return getNextInvoiceNumber(AppSettings.getBusinessYear(), COUNTER_OUTPUT_NAME);
	}
	
	public static InvoiceNumber getNextInvoiceInputNumber() throws BusinessError {
		return getNextInvoiceNumber(AppSettings.getBusinessYear(), COUNTER_INPUT_NAME);
	}
	
	public static InvoiceNumber getNextInvoiceReturnNumber() throws BusinessError {
		return getNextInvoiceNumber(AppSettings.getBusinessYear(), COUNTER_RETURN_NAME);
	}	
	public static InvoiceNumber getNextIssueSlipNumber() throws BusinessError {
		return getNextInvoiceNumber(AppSettings.getBusinessYear(), COUNTER_ISSUE_SLIP_NAME);
	}
	
	public static InvoiceNumber getNextVkrNumber() throws BusinessError {
		return getNextInvoiceNumber(AppSettings.getBusinessYear(), COUNTER_VKR_NAME);
	}
	
	protected static InvoiceNumber getNextInvoiceNumber(int businessYear, String counterName) throws BusinessError {
		// The doc type is the same for every counter name, so only the counter name keeps the
		// output, input, return and other sequences apart.
		DocType docType = DocType.getByType(DocTypeType.IZLAZNI_POS);
		return new InvoiceNumber(NumberCounter.getNextNumber(businessYear, counterName, docType.acDocType));		
	}

	
	public static Long getCurrentInvoiceOutputNumber()
			throws BusinessError {
		// Unlike the getCurrent methods of the other number classes, this one passes the business
		// year explicitly.
		return NumberCounter.getCurrentNumber(AppSettings.getBusinessYear(), COUNTER_OUTPUT_NAME);

	}

	public static void setCurrentInvoiceOutputNumber(long currentNumber)
			throws BusinessError {
		Log.info(LOG, "setCurrentInvoiceOutputNumber " + currentNumber);

		if (isInvoiceOutputNumberChangeable()) {
			setCurrentInvoiceNumber(AppSettings.getBusinessYear(), currentNumber, COUNTER_OUTPUT_NAME);
		} else {
			throw new BusinessError(
					R.string.error_invoice_number_already_has_invoices);
		}
	}

	public static boolean isInvoiceOutputNumberChangeable() {
		// Invoice-type moves of any year are counted, so once one output invoice exists the output
		// counter can no longer be set.
		Integer count = DbQuery
				.queryInt("SELECT COUNT(*) FROM tRA_Move WHERE invoice_type='" + InvoiceType.INVOICE.getCode()+ "'", null);

		if (count == null || count.intValue() <= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * There is no changeability check here, so any caller that needs one must run it first, as
	 * setCurrentInvoiceOutputNumber does.
	 */
	public static void setCurrentInvoiceNumber(int year, long currentNumber, String counterName) throws BusinessError {
		Log.info(LOG, "setting invoice counter " + counterName + ": " + currentNumber + " year: " + year);
		NumberCounter.setCurrentNumber(year, currentNumber, counterName);
	}

	@Override
	public String toString() {
		// This format uses the company unit reference, not the doc type: Slovenia gives e.g.
		// "U1-2-57", other countries "57/U1/2".
		if (AppSettings.getCountry() == Country.SLOVENIA)
			return getCompanyUnitRef() + "-" + getDeviceNumber() + "-"
					+ getNumber();
		else
			return getNumber() + "/" + getCompanyUnitRef() + "/"
					+ getDeviceNumber();
	}


	public static InvoiceNumber getNextSequentialNumberPos(int posDeviceNumber) throws BusinessError {
		InvoiceNumber nextNumber = getNextInvoiceNumber(posDeviceNumber, InvoiceNumber.COUNTER_SEQUENTIAL_NUMBER_POS);
		// When the drawn number exceeds 9999, e.g. 10000, initCounter is called for this counter,
		// and a second number is drawn and returned without a further check.
		if (nextNumber.getNumber() > 9999) {
			NumberCounter.initCounter(nextNumber.getDeviceId(), posDeviceNumber, InvoiceNumber.COUNTER_SEQUENTIAL_NUMBER_POS);
			nextNumber = getNextInvoiceNumber(posDeviceNumber, InvoiceNumber.COUNTER_SEQUENTIAL_NUMBER_POS);
		}		
		
		return nextNumber;
	}
	
	public long getCompanyUnitId() {
		return numberCounter.companyUnitId;
	}

	public void setCompanyUnitId(long companyUnitId) {
		numberCounter.companyUnitId = companyUnitId;
	}
	
	public long getDeviceId() {
		return numberCounter.deviceId;
	}
	
	public void setDeviceId(long deviceId) {
		numberCounter.deviceId = deviceId;
	}
	
	public long getNumber() {
		return numberCounter.number;
	}

	public void setNumber(long number) {
		numberCounter.number = number;
	}

	public String getCompanyUnitRef() {
		return numberCounter.companyUnitRef;
	}

	public void setCompanyUnitRef(String companyUnitRef) {
		numberCounter.companyUnitRef = companyUnitRef;
	}

	public int getDeviceNumber() {
		return numberCounter.deviceNumber;
	}

	public void setDeviceNumber(int deviceNumber) {
		numberCounter.deviceNumber = deviceNumber;
	}
	
	public int getBussinesYear(){
		return numberCounter.businessYear;
	}
	
	public String getDocType(){
		return numberCounter.docType; 
	}

	public static void revertNumberCounter(String numberCounterType) throws BusinessError {
		Long minimumNumber = null;
		// Each unbilled invoice that has a number gives it up and is committed at once while the
		// lowest number is tracked; invoices without a number are skipped.
		List<Invoice> openInvoices = Invoice.queryUnbilledInvoices();
		for (Invoice invoice : openInvoices) {
			
			if (invoice.getInvoiceNumber() != null) {
				InvoiceNumber num=invoice.getInvoiceNumber();
			
				if (minimumNumber == null || num.getNumber() < minimumNumber){
					minimumNumber = num.getNumber();
				}				
				invoice.resetNumber();
				invoice.saveAndCommit();     
			}		
		}
		// With no numbered open invoice the counter is left alone; otherwise releasing 15, 16 and
		// 18 sets it to 14, with true passed as the extra flag.
		if (minimumNumber != null){			
			if(minimumNumber-1<0){
				minimumNumber=(long) 0;
			}			
			NumberCounter.setCurrentNumber(AppSettings.getBusinessYear(), minimumNumber-1, numberCounterType,true);
		}

	}

	/**
	 * The returned strings equal COUNTER_OUTPUT_NAME, COUNTER_INPUT_NAME and COUNTER_RETURN_NAME,
	 * so renaming a constant means changing this too; any other invoice type yields an empty name.
	 */
	public static String getCounterName(Invoice invoice){
		String counter_name = "";		
		if(invoice.invoice_type ==  InvoiceType.INVOICE){
			counter_name =  "invoice_output_number";
		}else if(invoice.invoice_type ==  InvoiceType.INCOMING_INVOICE){
			counter_name =  "invoice_input_number";
		}else if(invoice.invoice_type ==  InvoiceType.INCOMING_RETURN){
			counter_name =  "invoice_return_number";
		}
		return counter_name;
	}
	
	public static void revertNumberCounterStorno(String numberCounterType,InvoiceType invoiceType) throws BusinessError {
		Long minimumNumber = null;
		List<Invoice> openInvoices = Invoice.queryUnbilledStornoInvoices();
		for (Invoice invoice : openInvoices) {
			if (invoice.getInvoiceNumber() != null) {
				InvoiceNumber num=invoice.getInvoiceNumber();
			
				if (minimumNumber == null || num.getNumber() < minimumNumber){
					minimumNumber = num.getNumber();
				}				
				invoice.resetNumber();
				invoice.saveAndCommit();     
			}		
		}
		if (minimumNumber != null){			
			if(minimumNumber-1<0){
				minimumNumber=(long) 0;
			}			
			NumberCounter.setCurrentNumber(AppSettings.getBusinessYear(), minimumNumber-1, numberCounterType,true);
		}else{
			Invoice lastInvoice = Invoice.getLastInvoice(invoiceType);
			String counterName = getCounterName(lastInvoice);
			NumberCounter.setCurrentNumber(AppSettings.getBusinessYear(), lastInvoice.invoice_num, counterName,true);
		}

	}

}
