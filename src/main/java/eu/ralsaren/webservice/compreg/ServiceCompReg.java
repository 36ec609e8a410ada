/*
 * Wraps a set of SOAP 1.1 operations of a company-register web service for Android, using ksoap2.
 * Each operation has a blocking method and an Async pair. The blocking method packs its arguments
 * into a request element in NAMESPACE and posts it to url with a fixed SOAPAction and the timeOut.
 * The Async pair runs that blocking method on an AsyncTask worker, surrounded by started and ended
 * callbacks on the IWsdl2CodeEvents handler held weakly in eventHandler1. Errors are never thrown
 * to the caller; they go to the handler's exception callback and to printStackTrace. Three
 * operations return a string taken from the first response property, and getCompRegUnit3 returns a
 * CompanyRecordList built from a diffgram/NewDataSet node; the other operations return nothing.
 */
package eu.ralsaren.webservice.compreg;

import android.os.AsyncTask;

import app.soap.CompanyRecordList;

import java.lang.ref.WeakReference;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Request methods read url, timeOut, NAMESPACE and eventHandler1 when they run, not when an Async
 * method is called. Changing a field after queuing a task therefore changes the request that task
 * sends. Instances keep no per-request state, so one object can serve several calls in turn.
 */
public class ServiceCompReg {
	/**
	 * Endpoint address handed to each new HttpTransportSE. It starts empty, so callers of the
	 * constructors without a url must set it through setUrl or direct assignment before the first
	 * request.
	 */
	public String url="";
	/**
	 * Request timeout in milliseconds, passed to HttpTransportSE; the default 60000 is 60 seconds.
	 * setTimeOut and the three-argument constructor take seconds and convert them. Assigning the
	 * field directly expects milliseconds.
	 */
	public int timeOut=60000;
	/**
	 * Callback target for every method. The weak reference does not keep the handler alive while a
	 * request is pending, so each use calls get() again and skips the callback when it returns
	 * null.
	 */
	public WeakReference<IWsdl2CodeEvents> eventHandler1;
	public WS_Enums.SoapProtocolVersion soapVersion;

	/**
	 * With no handler the reference holds null, so the short Async overloads throw at once. The
	 * blocking methods still work, but their failures are only printed.
	 */
	public ServiceCompReg(){
		this.eventHandler1=new WeakReference<IWsdl2CodeEvents>(null);
	}
	/**
	 * url stays empty and timeOut keeps its default, so an endpoint must be assigned before
	 * sending.
	 */
	public ServiceCompReg(IWsdl2CodeEvents eventHandler){
		this.eventHandler1=new WeakReference<IWsdl2CodeEvents>(eventHandler);
	}

	/**
	 * Sets both handler and endpoint, leaving timeOut at its 60000 ms default.
	 */
	public ServiceCompReg(IWsdl2CodeEvents eventHandler, String url){
		this.eventHandler1 =new WeakReference<IWsdl2CodeEvents>(eventHandler);
		this.url=url;
	}
	
	/**
	 * The timeout is given in seconds and routed through setTimeOut, so passing 30 stores 30000 ms
	 * in timeOut.
	 */
	public ServiceCompReg(IWsdl2CodeEvents eventHandler, String url, int timeOutInSeconds){
		this.eventHandler1 =new WeakReference<IWsdl2CodeEvents>(eventHandler);
		this.url=url;
		this.setTimeOut(timeOutInSeconds);
	}
	
	/**
	 * Converts seconds to the millisecond field with int arithmetic, so values above 2147483
	 * seconds overflow. Zero or negative input is stored as the plain product and handed to
	 * HttpTransportSE unchanged.
	 */
	public void setTimeOut(int seconds) {
		this.timeOut = seconds * 1000;
	}

	/**
	 * Takes effect for every request built afterwards, including Async tasks already started whose
	 * background work has not begun yet.
	 */
	public void setUrl(String string) {
		this.url = string;
	}

	/**
	 * Namespace of each request element. The SOAP_ACTION literals in the methods repeat this
	 * prefix on their own, so changing NAMESPACE alone does not change the SOAPAction values sent.
	 */
	public String NAMESPACE = "http://tempuri.org/";

	/**
	 * Entry point for callers without extra HTTP headers. It insists on a live handler first,
	 * since the async path has no other channel for progress, results or errors.
	 */
	public void getCompRegUnitAsync(String cRegNo, String cVATCode, String cName, String cStreet, String cHouseNo, String cCity, String cMunicip, String cPostCode, String cPost, String cBnkAcctNo, String cPhone, String cFax, String cLocalization, int nMaxRec, int nPage, String sUsername, String sPassword, String cSerialNo) throws Exception
	{
		// The check runs on the caller's thread before any task is created, so a missing handler
		// surfaces as a thrown Exception rather than as a callback.
		if (this.eventHandler1.get() == null) {
			throw new Exception("Async Methods Requires IWsdl2CodeEvents");
		}

		// Passing null headers makes the blocking method take the two-argument transport call.
		getCompRegUnitAsync(cRegNo, cVATCode, cName, cStreet, cHouseNo, cCity, cMunicip, cPostCode, cPost, cBnkAcctNo, cPhone, cFax, cLocalization, nMaxRec, nPage, sUsername, sPassword, cSerialNo, null);
	}


	/**
	 * Unlike the short overload, this one does not check the handler; calling it directly with no
	 * handler runs the request with every callback skipped. Parameters are final so the anonymous
	 * AsyncTask can capture them.
	 */
	public void getCompRegUnitAsync(final String cRegNo, final String cVATCode, final String cName, final String cStreet, final String cHouseNo, final String cCity, final String cMunicip, final String cPostCode, final String cPost, final String cBnkAcctNo, final String cPhone, final String cFax, final String cLocalization, final int nMaxRec, final int nPage, final String sUsername, final String sPassword, final String cSerialNo, final List<HeaderProperty> headers) throws Exception
	{

		// No progress type and no result type: whatever the server answers is not passed back
		// through this task.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
			// Runs on the main thread before the background work starts, so the handler can react
			// to the start of the request.
			@Override
			protected void onPreExecute() {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeStartedRequest();   

			}

			// Runs on a worker thread, so the blocking method's exception callback fires on this
			// worker and not on the main thread. The handler must allow for that.
			@Override
			protected Void doInBackground(Void... params) {

				getCompRegUnit(cRegNo, cVATCode, cName, cStreet, cHouseNo, cCity, cMunicip, cPostCode, cPost, cBnkAcctNo, cPhone, cFax, cLocalization, nMaxRec, nPage, sUsername, sPassword, cSerialNo, headers);
				return null;
			}

			// Runs on the main thread after the background call returns, including after a
			// reported exception. In a failed request the ended callback therefore follows the
			// exception callback.
			@Override
			protected void onPostExecute(Void result) {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeEndedRequest();  
				if(result!=null && ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeFinished("getCompRegUnit", result);  
			}
		};
		// execute() has to be called from the main thread and returns immediately. Tasks started
		// this way share a serial executor, so several requests queue one behind another instead
		// of running together.
		task.execute();
	}


	/**
	 * Blocking convenience overload without custom headers. Android rejects network I/O on the
	 * main thread, so call it from a worker.
	 */
	public void getCompRegUnit(String cRegNo, String cVATCode, String cName, String cStreet, String cHouseNo, String cCity, String cMunicip, String cPostCode, String cPost, String cBnkAcctNo, String cPhone, String cFax, String cLocalization, int nMaxRec, int nPage, String sUsername, String sPassword, String cSerialNo)
	{
		getCompRegUnit( cRegNo,  cVATCode,  cName,  cStreet,  cHouseNo,  cCity,  cMunicip,  cPostCode,  cPost,  cBnkAcctNo,  cPhone,  cFax,  cLocalization,  nMaxRec,  nPage,  sUsername,  sPassword,  cSerialNo,  null);
	}

	/**
	 * Builds the request, sends it and waits for the exchange to finish. The response body is not
	 * read here, and problems surface through Wsdl2CodeFinishedWithException rather than a return
	 * value.
	 */
	public void getCompRegUnit(String cRegNo, String cVATCode, String cName, String cStreet, String cHouseNo, String cCity, String cMunicip, String cPostCode, String cPost, String cBnkAcctNo, String cPhone, String cFax, String cLocalization, int nMaxRec, int nPage, String sUsername, String sPassword, String cSerialNo, List<HeaderProperty> headers)
	{
	// SOAPAction sent as an HTTP header; it is a literal, independent of the NAMESPACE field.
	final String SOAP_ACTION = "http://tempuri.org/getCompRegUnit";


		// SOAP 1.1 envelope, the version that carries the SOAPAction as an HTTP header as this
		// class does.
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// With implicitTypes set, ksoap2 writes no xsi:type attributes on the parameter elements,
		// so an nMaxRec of 25 goes out as <nMaxRec>25</nMaxRec>.
		soapEnvelope.implicitTypes = true;
		// dotNet mode makes ksoap2 qualify the parameter elements with the request's namespace,
		// the form an ASP.NET web service binds arguments from.
		soapEnvelope.dotNet = true;
		// Request element named after the operation; the properties added below become its child
		// elements.
		SoapObject soapReq = new SoapObject(this.NAMESPACE, "getCompRegUnit");
		// Properties are written in the order they are added, so this sequence is the element
		// order in the request. Keep it aligned with the service's parameter sequence when adding
		// or removing one.
		soapReq.addProperty("cRegNo",cRegNo);
		soapReq.addProperty("cVATCode",cVATCode);
		soapReq.addProperty("cName",cName);
		soapReq.addProperty("cStreet",cStreet);
		soapReq.addProperty("cHouseNo",cHouseNo);
		soapReq.addProperty("cCity",cCity);
		soapReq.addProperty("cMunicip",cMunicip);
		soapReq.addProperty("cPostCode",cPostCode);
		soapReq.addProperty("cPost",cPost);
		soapReq.addProperty("cBnkAcctNo",cBnkAcctNo);
		soapReq.addProperty("cPhone",cPhone);
		soapReq.addProperty("cFax",cFax);
		soapReq.addProperty("cLocalization",cLocalization);
		// The two int parameters travel as their decimal text, with no range check here.
		soapReq.addProperty("nMaxRec",nMaxRec);
		soapReq.addProperty("nPage",nPage);
		// Credentials and the serial number travel inside the body with every operation in this
		// class, not as HTTP headers.
		soapReq.addProperty("sUsername",sUsername);
		soapReq.addProperty("sPassword",sPassword);
		soapReq.addProperty("cSerialNo",cSerialNo);
		// Attaches the request as the envelope body. This must happen before the call below, which
		// serializes the envelope.
		soapEnvelope.setOutputSoapObject(soapReq);
		// A fresh transport is made for each call, so no transport object is shared between
		// requests made through this class.
		HttpTransportSE httpTransport = new HttpTransportSE(url, this.timeOut);
		try
		{   
			// Custom HTTP headers, when given, go through the three-argument call; apart from them
			// both paths send the same envelope.
			if(headers!=null){
				httpTransport.call(SOAP_ACTION, soapEnvelope,headers);
			}else{
				httpTransport.call(SOAP_ACTION, soapEnvelope);
			}

		} catch (Exception e)
		{
			// Network, serialization and HTTP errors all land here. The exception is reported to
			// the handler and printed, then swallowed, so the method returns normally.
			if(ServiceCompReg.this.eventHandler1.get() !=null)
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					this.eventHandler1.get().Wsdl2CodeFinishedWithException(e);

			e.printStackTrace();

		}

	 }


	/**
	 * Same search as getCompRegUnitAsync plus a trailing cBranch string, with the same handler
	 * check before anything starts.
	 */
	public void getCompRegUnit2Async(String cRegNo, String cVATCode, String cName, String cStreet, String cHouseNo, String cCity, String cMunicip, String cPostCode, String cPost, String cBnkAcctNo, String cPhone, String cFax, String cLocalization, int nMaxRec, int nPage, String sUsername, String sPassword, String cSerialNo, String cBranch) throws Exception
	{
		if (this.eventHandler1.get() == null) {
			throw new Exception("Async Methods Requires IWsdl2CodeEvents");
		}

		// Null headers select the plain two-argument transport call in getCompRegUnit2.
		getCompRegUnit2Async(cRegNo, cVATCode, cName, cStreet, cHouseNo, cCity, cMunicip, cPostCode, cPost, cBnkAcctNo, cPhone, cFax, cLocalization, nMaxRec, nPage, sUsername, sPassword, cSerialNo, cBranch, null);
	}


	/**
	 * Header-taking variant with no handler check; cBranch is captured with the other final
	 * parameters.
	 */
	public void getCompRegUnit2Async(final String cRegNo, final String cVATCode, final String cName, final String cStreet, final String cHouseNo, final String cCity, final String cMunicip, final String cPostCode, final String cPost, final String cBnkAcctNo, final String cPhone, final String cFax, final String cLocalization, final int nMaxRec, final int nPage, final String sUsername, final String sPassword, final String cSerialNo, final String cBranch, final List<HeaderProperty> headers) throws Exception
	{

		// Result-less task again, so the handler sees only the start, end and any exception of
		// getCompRegUnit2.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute() {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeStartedRequest();   

			}

			@Override
			protected Void doInBackground(Void... params) {

				// Delegates the whole request to the blocking getCompRegUnit2 on the worker
				// thread.
				getCompRegUnit2(cRegNo, cVATCode, cName, cStreet, cHouseNo, cCity, cMunicip, cPostCode, cPost, cBnkAcctNo, cPhone, cFax, cLocalization, nMaxRec, nPage, sUsername, sPassword, cSerialNo, cBranch, headers);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Ended callback for getCompRegUnit2; it follows both successful and failed
				// requests.
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeEndedRequest();  
				if(result!=null && ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeFinished("getCompRegUnit2", result);  
			}
		};
		// Starts the task and returns at once; no handle to the task is kept, so it cannot be
		// cancelled from here.
		task.execute();
	}


	/**
	 * Blocking overload without headers; it forwards null for them.
	 */
	public void getCompRegUnit2(String cRegNo, String cVATCode, String cName, String cStreet, String cHouseNo, String cCity, String cMunicip, String cPostCode, String cPost, String cBnkAcctNo, String cPhone, String cFax, String cLocalization, int nMaxRec, int nPage, String sUsername, String sPassword, String cSerialNo, String cBranch)
	{
		getCompRegUnit2( cRegNo,  cVATCode,  cName,  cStreet,  cHouseNo,  cCity,  cMunicip,  cPostCode,  cPost,  cBnkAcctNo,  cPhone,  cFax,  cLocalization,  nMaxRec,  nPage,  sUsername,  sPassword,  cSerialNo,  cBranch,  null);
	}

	/**
	 * Builds the same properties as getCompRegUnit, in the same order, with cBranch appended,
	 * nineteen in all. The response is not read.
	 */
	public void getCompRegUnit2(String cRegNo, String cVATCode, String cName, String cStreet, String cHouseNo, String cCity, String cMunicip, String cPostCode, String cPost, String cBnkAcctNo, String cPhone, String cFax, String cLocalization, int nMaxRec, int nPage, String sUsername, String sPassword, String cSerialNo, String cBranch, List<HeaderProperty> headers)
	{
	// SOAPAction for getCompRegUnit2; it and the element name below must name the same operation.
	final String SOAP_ACTION = "http://tempuri.org/getCompRegUnit2";


		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.implicitTypes = true;
		soapEnvelope.dotNet = true;
		SoapObject soapReq = new SoapObject(this.NAMESPACE, "getCompRegUnit2");
		soapReq.addProperty("cRegNo",cRegNo);
		soapReq.addProperty("cVATCode",cVATCode);
		soapReq.addProperty("cName",cName);
		soapReq.addProperty("cStreet",cStreet);
		soapReq.addProperty("cHouseNo",cHouseNo);
		soapReq.addProperty("cCity",cCity);
		soapReq.addProperty("cMunicip",cMunicip);
		soapReq.addProperty("cPostCode",cPostCode);
		soapReq.addProperty("cPost",cPost);
		soapReq.addProperty("cBnkAcctNo",cBnkAcctNo);
		soapReq.addProperty("cPhone",cPhone);
		soapReq.addProperty("cFax",cFax);
		soapReq.addProperty("cLocalization",cLocalization);
		soapReq.addProperty("nMaxRec",nMaxRec);
		soapReq.addProperty("nPage",nPage);
		soapReq.addProperty("sUsername",sUsername);
		soapReq.addProperty("sPassword",sPassword);
		soapReq.addProperty("cSerialNo",cSerialNo);
		// cBranch is the only addition over getCompRegUnit and goes after cSerialNo, at the end of
		// the sequence.
		soapReq.addProperty("cBranch",cBranch);
		soapEnvelope.setOutputSoapObject(soapReq);
		HttpTransportSE httpTransport = new HttpTransportSE(url, this.timeOut);
		try
		{   
			if(headers!=null){
				httpTransport.call(SOAP_ACTION, soapEnvelope,headers);
			}else{
				httpTransport.call(SOAP_ACTION, soapEnvelope);
			}

		} catch (Exception e)
		{
			// Errors are reported and printed but not rethrown, and the method returns nothing in
			// either case.
			if(ServiceCompReg.this.eventHandler1.get() !=null)
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					this.eventHandler1.get().Wsdl2CodeFinishedWithException(e);

			e.printStackTrace();

		}

	 }


	/**
	 * Async form of the one search here that parses its response. It requires a handler because
	 * the parsed list is delivered through Wsdl2CodeFinished.
	 */
	public void getCompRegUnit3Async(String cRegNo, String cVATCode, String cName, String cStreet, String cHouseNo, String cCity, String cMunicip, String cPostCode, String cPost, String cBnkAcctNo, String cPhone, String cFax, String cLocalization, int nMaxRec, int nPage, String sUsername, String sPassword, String cSerialNo, String cBranch) throws Exception
	{
		if (this.eventHandler1.get() == null) {
			throw new Exception("Async Methods Requires IWsdl2CodeEvents");
		}

		// Null headers here mean the plain transport call in getCompRegUnit3.
		getCompRegUnit3Async(cRegNo, cVATCode, cName, cStreet, cHouseNo, cCity, cMunicip, cPostCode, cPost, cBnkAcctNo, cPhone, cFax, cLocalization, nMaxRec, nPage, sUsername, sPassword, cSerialNo, cBranch, null);
	}


	/**
	 * Header-taking variant, with no handler check of its own.
	 */
	public void getCompRegUnit3Async(final String cRegNo, final String cVATCode, final String cName, final String cStreet, final String cHouseNo, final String cCity, final String cMunicip, final String cPostCode, final String cPost, final String cBnkAcctNo, final String cPhone, final String cFax, final String cLocalization, final int nMaxRec, final int nPage, final String sUsername, final String sPassword, final String cSerialNo, final String cBranch, final List<HeaderProperty> headers) throws Exception
	{

		// The result type is CompanyRecordList so the parsed data set is handed from the
		// worker thread to onPostExecute.
		AsyncTask<Void, Void, CompanyRecordList> task = new AsyncTask<Void, Void, CompanyRecordList>(){
			@Override
			protected void onPreExecute() {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeStartedRequest();   

			}

			@Override
			protected CompanyRecordList doInBackground(Void... params) {

				// The CompanyRecordList, or null after a fault, a failure or an unexpected
				// response shape, becomes the task's result.
				return getCompRegUnit3(cRegNo, cVATCode, cName, cStreet, cHouseNo, cCity, cMunicip, cPostCode, cPost, cBnkAcctNo, cPhone, cFax, cLocalization, nMaxRec, nPage, sUsername, sPassword, cSerialNo, cBranch, headers);
			}

			@Override
			protected void onPostExecute(CompanyRecordList result) {
				// Ended fires before Finished, so a handler sees the request close before it
				// receives the data.
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeEndedRequest();  
				// Finished gets only a non-null list, tagged with the operation name so one
				// handler can tell calls apart. After a fault or failure only the exception and
				// ended callbacks reach the handler; after an unexpected shape, only the ended
				// one.
				if(result!=null && ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeFinished("getCompRegUnit3", result);  
			}
		};
		task.execute();
	}


	/**
	 * Blocking overload without headers; it returns the parsed list or null.
	 */
	public CompanyRecordList getCompRegUnit3(String cRegNo, String cVATCode, String cName, String cStreet, String cHouseNo, String cCity, String cMunicip, String cPostCode, String cPost, String cBnkAcctNo, String cPhone, String cFax, String cLocalization, int nMaxRec, int nPage, String sUsername, String sPassword, String cSerialNo, String cBranch)
	{
		return getCompRegUnit3( cRegNo,  cVATCode,  cName,  cStreet,  cHouseNo,  cCity,  cMunicip,  cPostCode,  cPost,  cBnkAcctNo,  cPhone,  cFax,  cLocalization,  nMaxRec,  nPage,  sUsername,  sPassword,  cSerialNo,  cBranch,  null);
	}

	/**
	 * Sends the same nineteen properties as getCompRegUnit2 and, unlike the void search methods,
	 * reads the response. bodyIn is either a SoapFault or a SoapObject whose first property should
	 * carry a diffgram node with a NewDataSet child.
	 */
	public CompanyRecordList getCompRegUnit3(String cRegNo, String cVATCode, String cName, String cStreet, String cHouseNo, String cCity, String cMunicip, String cPostCode, String cPost, String cBnkAcctNo, String cPhone, String cFax, String cLocalization, int nMaxRec, int nPage, String sUsername, String sPassword, String cSerialNo, String cBranch, List<HeaderProperty> headers)
	{
	// Distinct SOAPAction for this operation; the request element below uses the matching name.
	final String SOAP_ACTION = "http://tempuri.org/getCompRegUnit3";


		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.implicitTypes = true;
		soapEnvelope.dotNet = true;
		SoapObject soapReq = new SoapObject(this.NAMESPACE, "getCompRegUnit3");
		soapReq.addProperty("cRegNo",cRegNo);
		soapReq.addProperty("cVATCode",cVATCode);
		soapReq.addProperty("cName",cName);
		soapReq.addProperty("cStreet",cStreet);
		soapReq.addProperty("cHouseNo",cHouseNo);
		soapReq.addProperty("cCity",cCity);
		soapReq.addProperty("cMunicip",cMunicip);
		soapReq.addProperty("cPostCode",cPostCode);
		soapReq.addProperty("cPost",cPost);
		soapReq.addProperty("cBnkAcctNo",cBnkAcctNo);
		soapReq.addProperty("cPhone",cPhone);
		soapReq.addProperty("cFax",cFax);
		soapReq.addProperty("cLocalization",cLocalization);
		soapReq.addProperty("nMaxRec",nMaxRec);
		soapReq.addProperty("nPage",nPage);
		soapReq.addProperty("sUsername",sUsername);
		soapReq.addProperty("sPassword",sPassword);
		soapReq.addProperty("cSerialNo",cSerialNo);
		soapReq.addProperty("cBranch",cBranch);
		soapEnvelope.setOutputSoapObject(soapReq);
		// Stays null unless the call completes; it is read only inside the try block.
		Object retObj=null;
		HttpTransportSE httpTransport = new HttpTransportSE(url, this.timeOut);
		try
		{   
			if(headers!=null){
				httpTransport.call(SOAP_ACTION, soapEnvelope,headers);
			}else{
				httpTransport.call(SOAP_ACTION, soapEnvelope);
			}
			// After the call, bodyIn holds the parsed response body; ksoap2 places a SoapFault
			// there when the server answers with a fault.
			retObj= soapEnvelope.bodyIn;
			// A fault becomes a plain Exception carrying faultstring and is reported like a
			// transport error. Control then falls through to the null return.
			if (retObj instanceof SoapFault)
			{
				SoapFault fault =(SoapFault) retObj;
				Exception ex=new Exception(fault.faultstring);
				if(ServiceCompReg.this.eventHandler1.get() !=null){
					if(ServiceCompReg.this.eventHandler1.get() !=null)
						this.eventHandler1.get().Wsdl2CodeFinishedWithException(ex);
				}
			}else
			{
				// Any other body is treated as a SoapObject; a different type throws
				// ClassCastException, which the catch below reports.
				SoapObject result =(SoapObject)retObj;
				// A body with no properties skips parsing and ends in the null return.
				if(result.getPropertyCount()>0){
					// Walks property 0, then diffgram, then NewDataSet. If diffgram or NewDataSet
					// is absent, the method returns null without an exception callback. If a level
					// is not a SoapObject, the cast fails into the catch.
					SoapObject obj = (SoapObject) result.getProperty(0);
					if(obj.hasProperty("diffgram")){
						obj=(SoapObject) obj.getProperty("diffgram");
						if(obj.hasProperty("NewDataSet")){
							SoapObject obj_NewDataSet = (SoapObject) obj.getProperty("NewDataSet");
							// The NewDataSet node itself is handed to CompanyRecordList; that
							// constructor decides how it is read.
							CompanyRecordList result_ret = new CompanyRecordList(obj_NewDataSet);
							// Returned from inside the try, so none of the failure handling below
							// runs on success.
							return result_ret;
						}
					}
				}

			}
		} catch (Exception e)
		{
			// Exceptions from the call, the casts or the CompanyRecordList constructor are all
			// reported here and then swallowed.
			if(ServiceCompReg.this.eventHandler1.get() !=null)
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					this.eventHandler1.get().Wsdl2CodeFinishedWithException(e);

			e.printStackTrace();

		}

		// Reached after a fault, an empty body, a missing node or a caught exception; the Async
		// wrapper then skips Wsdl2CodeFinished.
		return null;
	 }


	/**
	 * Async lookup by cRegNo, cVATCode and cBranch with cLocalization and the credentials; it
	 * throws when no handler is attached.
	 */
	public void getCompRegUnit4Async(String cRegNo, String cVATCode, String cBranch, String cLocalization, String sUsername, String sPassword, String cSerialNo) throws Exception
	{
		if (this.eventHandler1.get() == null) {
			throw new Exception("Async Methods Requires IWsdl2CodeEvents");
		}

		// Forwards with null headers, which selects the two-argument transport call.
		getCompRegUnit4Async(cRegNo, cVATCode, cBranch, cLocalization, sUsername, sPassword, cSerialNo, null);
	}


	/**
	 * Header-taking form. The task carries no result, so only the started, ended and exception
	 * callbacks reach the handler.
	 */
	public void getCompRegUnit4Async(final String cRegNo, final String cVATCode, final String cBranch, final String cLocalization, final String sUsername, final String sPassword, final String cSerialNo, final List<HeaderProperty> headers) throws Exception
	{

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute() {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeStartedRequest();   

			}

			@Override
			protected Void doInBackground(Void... params) {

				// Runs the seven-property request on the worker thread and discards nothing but a
				// void return.
				getCompRegUnit4(cRegNo, cVATCode, cBranch, cLocalization, sUsername, sPassword, cSerialNo, headers);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeEndedRequest();  
				if(result!=null && ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeFinished("getCompRegUnit4", result);  
			}
		};
		task.execute();
	}


	/**
	 * Blocking overload without headers for getCompRegUnit4.
	 */
	public void getCompRegUnit4(String cRegNo, String cVATCode, String cBranch, String cLocalization, String sUsername, String sPassword, String cSerialNo)
	{
		getCompRegUnit4( cRegNo,  cVATCode,  cBranch,  cLocalization,  sUsername,  sPassword,  cSerialNo,  null);
	}

	/**
	 * Builds a seven-property request: cRegNo, cVATCode, cBranch, cLocalization, then the
	 * credentials. It sends the request without reading the response.
	 */
	public void getCompRegUnit4(String cRegNo, String cVATCode, String cBranch, String cLocalization, String sUsername, String sPassword, String cSerialNo, List<HeaderProperty> headers)
	{
	// SOAPAction literal for getCompRegUnit4, matched by the request element name below.
	final String SOAP_ACTION = "http://tempuri.org/getCompRegUnit4";


		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.implicitTypes = true;
		soapEnvelope.dotNet = true;
		SoapObject soapReq = new SoapObject(this.NAMESPACE, "getCompRegUnit4");
		soapReq.addProperty("cRegNo",cRegNo);
		soapReq.addProperty("cVATCode",cVATCode);
		// cBranch comes third here, not last as in getCompRegUnit2, since element order follows
		// this method's own addProperty sequence.
		soapReq.addProperty("cBranch",cBranch);
		soapReq.addProperty("cLocalization",cLocalization);
		soapReq.addProperty("sUsername",sUsername);
		soapReq.addProperty("sPassword",sPassword);
		soapReq.addProperty("cSerialNo",cSerialNo);
		soapEnvelope.setOutputSoapObject(soapReq);
		HttpTransportSE httpTransport = new HttpTransportSE(url, this.timeOut);
		try
		{   
			if(headers!=null){
				httpTransport.call(SOAP_ACTION, soapEnvelope,headers);
			}else{
				httpTransport.call(SOAP_ACTION, soapEnvelope);
			}

		} catch (Exception e)
		{
			// Failures here include a timeout once timeOut milliseconds pass without a reply; they
			// are reported and swallowed like any other exception.
			if(ServiceCompReg.this.eventHandler1.get() !=null)
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					this.eventHandler1.get().Wsdl2CodeFinishedWithException(e);

			e.printStackTrace();

		}

	 }


	/**
	 * Async bank-account lookup keyed by cLocalization, cRegNo and cBnkAcctNo; it throws when no
	 * handler is attached.
	 */
	public void getCompRegBankAcctAsync(String cLocalization, String cRegNo, String cBnkAcctNo, String sUsername, String sPassword, String cSerialNo) throws Exception
	{
		if (this.eventHandler1.get() == null) {
			throw new Exception("Async Methods Requires IWsdl2CodeEvents");
		}

		getCompRegBankAcctAsync(cLocalization, cRegNo, cBnkAcctNo, sUsername, sPassword, cSerialNo, null);
	}


	/**
	 * Header-taking variant; captured values are final so the anonymous task can read them on the
	 * worker.
	 */
	public void getCompRegBankAcctAsync(final String cLocalization, final String cRegNo, final String cBnkAcctNo, final String sUsername, final String sPassword, final String cSerialNo, final List<HeaderProperty> headers) throws Exception
	{

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute() {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeStartedRequest();   

			}

			@Override
			protected Void doInBackground(Void... params) {

				// Blocking request on the worker thread; getCompRegBankAcct returns no value.
				getCompRegBankAcct(cLocalization, cRegNo, cBnkAcctNo, sUsername, sPassword, cSerialNo, headers);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeEndedRequest();  
				// The operation name passed here identifies this call to a handler shared between
				// operations.
				if(result!=null && ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeFinished("getCompRegBankAcct", result);  
			}
		};
		task.execute();
	}


	/**
	 * Blocking overload without headers; forwards null for them.
	 */
	public void getCompRegBankAcct(String cLocalization, String cRegNo, String cBnkAcctNo, String sUsername, String sPassword, String cSerialNo)
	{
		getCompRegBankAcct( cLocalization,  cRegNo,  cBnkAcctNo,  sUsername,  sPassword,  cSerialNo,  null);
	}

	/**
	 * Six properties: cLocalization first, then cRegNo and cBnkAcctNo, then the three credential
	 * fields shared by every operation.
	 */
	public void getCompRegBankAcct(String cLocalization, String cRegNo, String cBnkAcctNo, String sUsername, String sPassword, String cSerialNo, List<HeaderProperty> headers)
	{
	final String SOAP_ACTION = "http://tempuri.org/getCompRegBankAcct";


		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.implicitTypes = true;
		soapEnvelope.dotNet = true;
		SoapObject soapReq = new SoapObject(this.NAMESPACE, "getCompRegBankAcct");
		soapReq.addProperty("cLocalization",cLocalization);
		soapReq.addProperty("cRegNo",cRegNo);
		soapReq.addProperty("cBnkAcctNo",cBnkAcctNo);
		soapReq.addProperty("sUsername",sUsername);
		soapReq.addProperty("sPassword",sPassword);
		soapReq.addProperty("cSerialNo",cSerialNo);
		soapEnvelope.setOutputSoapObject(soapReq);
		HttpTransportSE httpTransport = new HttpTransportSE(url, this.timeOut);
		try
		{   
			// The header list, when present, is added to the HTTP request alongside the SOAPAction
			// header.
			if(headers!=null){
				httpTransport.call(SOAP_ACTION, soapEnvelope,headers);
			}else{
				httpTransport.call(SOAP_ACTION, soapEnvelope);
			}

		} catch (Exception e)
		{
			// Reported and printed; the caller of this void method sees the failure only through
			// the handler or the log.
			if(ServiceCompReg.this.eventHandler1.get() !=null)
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					this.eventHandler1.get().Wsdl2CodeFinishedWithException(e);

			e.printStackTrace();

		}

	 }


	/**
	 * Async capital-source lookup for the unit nUnit and a country code string; it throws when no
	 * handler is attached.
	 */
	public void getCompRegCapitalSrcAsync(String cLocalization, int nUnit, String cCapitalCountryCode, String sUsername, String sPassword, String cSerialNo) throws Exception
	{
		if (this.eventHandler1.get() == null) {
			throw new Exception("Async Methods Requires IWsdl2CodeEvents");
		}

		getCompRegCapitalSrcAsync(cLocalization, nUnit, cCapitalCountryCode, sUsername, sPassword, cSerialNo, null);
	}


	/**
	 * Header-taking form; the int nUnit is captured by value.
	 */
	public void getCompRegCapitalSrcAsync(final String cLocalization, final int nUnit, final String cCapitalCountryCode, final String sUsername, final String sPassword, final String cSerialNo, final List<HeaderProperty> headers) throws Exception
	{

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute() {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeStartedRequest();   

			}

			@Override
			protected Void doInBackground(Void... params) {

				// Blocking call on the worker; no value comes back.
				getCompRegCapitalSrc(cLocalization, nUnit, cCapitalCountryCode, sUsername, sPassword, cSerialNo, headers);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeEndedRequest();  
				if(result!=null && ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeFinished("getCompRegCapitalSrc", result);  
			}
		};
		task.execute();
	}


	/**
	 * Blocking overload without headers.
	 */
	public void getCompRegCapitalSrc(String cLocalization, int nUnit, String cCapitalCountryCode, String sUsername, String sPassword, String cSerialNo)
	{
		getCompRegCapitalSrc( cLocalization,  nUnit,  cCapitalCountryCode,  sUsername,  sPassword,  cSerialNo,  null);
	}

	/**
	 * nUnit is an int property. With implicitTypes it is sent as bare text, so 42 becomes
	 * <nUnit>42</nUnit>, and cCapitalCountryCode is sent as given, without checks here.
	 */
	public void getCompRegCapitalSrc(String cLocalization, int nUnit, String cCapitalCountryCode, String sUsername, String sPassword, String cSerialNo, List<HeaderProperty> headers)
	{
	final String SOAP_ACTION = "http://tempuri.org/getCompRegCapitalSrc";


		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.implicitTypes = true;
		soapEnvelope.dotNet = true;
		SoapObject soapReq = new SoapObject(this.NAMESPACE, "getCompRegCapitalSrc");
		soapReq.addProperty("cLocalization",cLocalization);
		// The int goes in second position, between cLocalization and the country code.
		soapReq.addProperty("nUnit",nUnit);
		soapReq.addProperty("cCapitalCountryCode",cCapitalCountryCode);
		soapReq.addProperty("sUsername",sUsername);
		soapReq.addProperty("sPassword",sPassword);
		soapReq.addProperty("cSerialNo",cSerialNo);
		soapEnvelope.setOutputSoapObject(soapReq);
		HttpTransportSE httpTransport = new HttpTransportSE(url, this.timeOut);
		try
		{   
			if(headers!=null){
				httpTransport.call(SOAP_ACTION, soapEnvelope,headers);
			}else{
				httpTransport.call(SOAP_ACTION, soapEnvelope);
			}

		} catch (Exception e)
		{
			// Same handling as the other void operations: report to the handler, print, return.
			if(ServiceCompReg.this.eventHandler1.get() !=null)
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					this.eventHandler1.get().Wsdl2CodeFinishedWithException(e);

			e.printStackTrace();

		}

	 }


	/**
	 * Async contact lookup by unit, contact type and phone string; it throws when no handler is
	 * attached.
	 */
	public void getCompRegContactAsync(String cLocalization, int nUnit, String cType, String cPhone, String sUsername, String sPassword, String cSerialNo) throws Exception
	{
		if (this.eventHandler1.get() == null) {
			throw new Exception("Async Methods Requires IWsdl2CodeEvents");
		}

		getCompRegContactAsync(cLocalization, nUnit, cType, cPhone, sUsername, sPassword, cSerialNo, null);
	}


	/**
	 * Header-taking variant with no handler check.
	 */
	public void getCompRegContactAsync(final String cLocalization, final int nUnit, final String cType, final String cPhone, final String sUsername, final String sPassword, final String cSerialNo, final List<HeaderProperty> headers) throws Exception
	{

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute() {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeStartedRequest();   

			}

			@Override
			protected Void doInBackground(Void... params) {

				// Blocking request on the worker thread.
				getCompRegContact(cLocalization, nUnit, cType, cPhone, sUsername, sPassword, cSerialNo, headers);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeEndedRequest();  
				if(result!=null && ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeFinished("getCompRegContact", result);  
			}
		};
		task.execute();
	}


	/**
	 * Blocking overload without headers.
	 */
	public void getCompRegContact(String cLocalization, int nUnit, String cType, String cPhone, String sUsername, String sPassword, String cSerialNo)
	{
		getCompRegContact( cLocalization,  nUnit,  cType,  cPhone,  sUsername,  sPassword,  cSerialNo,  null);
	}

	/**
	 * Seven properties in the order cLocalization, nUnit, cType, cPhone, then the credentials; the
	 * response is not read.
	 */
	public void getCompRegContact(String cLocalization, int nUnit, String cType, String cPhone, String sUsername, String sPassword, String cSerialNo, List<HeaderProperty> headers)
	{
	final String SOAP_ACTION = "http://tempuri.org/getCompRegContact";


		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.implicitTypes = true;
		soapEnvelope.dotNet = true;
		SoapObject soapReq = new SoapObject(this.NAMESPACE, "getCompRegContact");
		soapReq.addProperty("cLocalization",cLocalization);
		soapReq.addProperty("nUnit",nUnit);
		// cType and cPhone are plain strings passed through unchanged; no format is enforced here.
		soapReq.addProperty("cType",cType);
		soapReq.addProperty("cPhone",cPhone);
		soapReq.addProperty("sUsername",sUsername);
		soapReq.addProperty("sPassword",sPassword);
		soapReq.addProperty("cSerialNo",cSerialNo);
		soapEnvelope.setOutputSoapObject(soapReq);
		HttpTransportSE httpTransport = new HttpTransportSE(url, this.timeOut);
		try
		{   
			if(headers!=null){
				httpTransport.call(SOAP_ACTION, soapEnvelope,headers);
			}else{
				httpTransport.call(SOAP_ACTION, soapEnvelope);
			}

		} catch (Exception e)
		{
			// A failure is reported on whatever thread ran this method, which is the worker thread
			// when called from the Async pair.
			if(ServiceCompReg.this.eventHandler1.get() !=null)
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					this.eventHandler1.get().Wsdl2CodeFinishedWithException(e);

			e.printStackTrace();

		}

	 }


	/**
	 * Async decisions lookup for unit nUnit and record nId; it throws when no handler is attached.
	 */
	public void getCompRegDecisionsAsync(String cLocalization, int nUnit, int nId, String sUsername, String sPassword, String cSerialNo) throws Exception
	{
		if (this.eventHandler1.get() == null) {
			throw new Exception("Async Methods Requires IWsdl2CodeEvents");
		}

		getCompRegDecisionsAsync(cLocalization, nUnit, nId, sUsername, sPassword, cSerialNo, null);
	}


	/**
	 * Header-taking form; both ints are captured by value.
	 */
	public void getCompRegDecisionsAsync(final String cLocalization, final int nUnit, final int nId, final String sUsername, final String sPassword, final String cSerialNo, final List<HeaderProperty> headers) throws Exception
	{

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute() {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeStartedRequest();   

			}

			@Override
			protected Void doInBackground(Void... params) {

				// Blocking request on the worker; no value returns.
				getCompRegDecisions(cLocalization, nUnit, nId, sUsername, sPassword, cSerialNo, headers);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeEndedRequest();  
				if(result!=null && ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeFinished("getCompRegDecisions", result);  
			}
		};
		task.execute();
	}


	/**
	 * Blocking overload without headers.
	 */
	public void getCompRegDecisions(String cLocalization, int nUnit, int nId, String sUsername, String sPassword, String cSerialNo)
	{
		getCompRegDecisions( cLocalization,  nUnit,  nId,  sUsername,  sPassword,  cSerialNo,  null);
	}

	/**
	 * Six properties with two ints, nUnit then nId, each sent as decimal text.
	 */
	public void getCompRegDecisions(String cLocalization, int nUnit, int nId, String sUsername, String sPassword, String cSerialNo, List<HeaderProperty> headers)
	{
	final String SOAP_ACTION = "http://tempuri.org/getCompRegDecisions";


		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.implicitTypes = true;
		soapEnvelope.dotNet = true;
		SoapObject soapReq = new SoapObject(this.NAMESPACE, "getCompRegDecisions");
		soapReq.addProperty("cLocalization",cLocalization);
		soapReq.addProperty("nUnit",nUnit);
		soapReq.addProperty("nId",nId);
		soapReq.addProperty("sUsername",sUsername);
		soapReq.addProperty("sPassword",sPassword);
		soapReq.addProperty("cSerialNo",cSerialNo);
		soapEnvelope.setOutputSoapObject(soapReq);
		HttpTransportSE httpTransport = new HttpTransportSE(url, this.timeOut);
		try
		{   
			if(headers!=null){
				httpTransport.call(SOAP_ACTION, soapEnvelope,headers);
			}else{
				httpTransport.call(SOAP_ACTION, soapEnvelope);
			}

		} catch (Exception e)
		{
			// Reported and printed; the method returns normally after a failure.
			if(ServiceCompReg.this.eventHandler1.get() !=null)
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					this.eventHandler1.get().Wsdl2CodeFinishedWithException(e);

			e.printStackTrace();

		}

	 }


	/**
	 * Async founders lookup for unit nUnit and sequence number nSeqNo; it throws when no handler
	 * is attached.
	 */
	public void getCompRegFoundersAsync(String cLocalization, int nUnit, int nSeqNo, String sUsername, String sPassword, String cSerialNo) throws Exception
	{
		if (this.eventHandler1.get() == null) {
			throw new Exception("Async Methods Requires IWsdl2CodeEvents");
		}

		getCompRegFoundersAsync(cLocalization, nUnit, nSeqNo, sUsername, sPassword, cSerialNo, null);
	}


	/**
	 * Header-taking form with no handler check.
	 */
	public void getCompRegFoundersAsync(final String cLocalization, final int nUnit, final int nSeqNo, final String sUsername, final String sPassword, final String cSerialNo, final List<HeaderProperty> headers) throws Exception
	{

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute() {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeStartedRequest();   

			}

			@Override
			protected Void doInBackground(Void... params) {

				// Blocking request on the worker thread.
				getCompRegFounders(cLocalization, nUnit, nSeqNo, sUsername, sPassword, cSerialNo, headers);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeEndedRequest();  
				if(result!=null && ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeFinished("getCompRegFounders", result);  
			}
		};
		task.execute();
	}


	/**
	 * Blocking overload without headers.
	 */
	public void getCompRegFounders(String cLocalization, int nUnit, int nSeqNo, String sUsername, String sPassword, String cSerialNo)
	{
		getCompRegFounders( cLocalization,  nUnit,  nSeqNo,  sUsername,  sPassword,  cSerialNo,  null);
	}

	/**
	 * Same six-property shape as getCompRegDecisions, except the second int is named nSeqNo
	 * instead of nId.
	 */
	public void getCompRegFounders(String cLocalization, int nUnit, int nSeqNo, String sUsername, String sPassword, String cSerialNo, List<HeaderProperty> headers)
	{
	final String SOAP_ACTION = "http://tempuri.org/getCompRegFounders";


		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.implicitTypes = true;
		soapEnvelope.dotNet = true;
		SoapObject soapReq = new SoapObject(this.NAMESPACE, "getCompRegFounders");
		soapReq.addProperty("cLocalization",cLocalization);
		soapReq.addProperty("nUnit",nUnit);
		// The element name must be nSeqNo here; ksoap2 matches nothing by position, so a wrong
		// name sends an element the service does not bind.
		soapReq.addProperty("nSeqNo",nSeqNo);
		soapReq.addProperty("sUsername",sUsername);
		soapReq.addProperty("sPassword",sPassword);
		soapReq.addProperty("cSerialNo",cSerialNo);
		soapEnvelope.setOutputSoapObject(soapReq);
		HttpTransportSE httpTransport = new HttpTransportSE(url, this.timeOut);
		try
		{   
			if(headers!=null){
				httpTransport.call(SOAP_ACTION, soapEnvelope,headers);
			}else{
				httpTransport.call(SOAP_ACTION, soapEnvelope);
			}

		} catch (Exception e)
		{
			// Reported and printed, then swallowed.
			if(ServiceCompReg.this.eventHandler1.get() !=null)
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					this.eventHandler1.get().Wsdl2CodeFinishedWithException(e);

			e.printStackTrace();

		}

	 }


	/**
	 * Async lookup of other activities for unit nUnit, filtered by the cActivityCode string; it
	 * throws when no handler is attached.
	 */
	public void getCompRegOtherActivityAsync(String cLocalization, int nUnit, String cActivityCode, String sUsername, String sPassword, String cSerialNo) throws Exception
	{
		if (this.eventHandler1.get() == null) {
			throw new Exception("Async Methods Requires IWsdl2CodeEvents");
		}

		getCompRegOtherActivityAsync(cLocalization, nUnit, cActivityCode, sUsername, sPassword, cSerialNo, null);
	}


	/**
	 * Header-taking form with no handler check.
	 */
	public void getCompRegOtherActivityAsync(final String cLocalization, final int nUnit, final String cActivityCode, final String sUsername, final String sPassword, final String cSerialNo, final List<HeaderProperty> headers) throws Exception
	{

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute() {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeStartedRequest();   

			}

			@Override
			protected Void doInBackground(Void... params) {

				// Blocking request on the worker thread.
				getCompRegOtherActivity(cLocalization, nUnit, cActivityCode, sUsername, sPassword, cSerialNo, headers);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeEndedRequest();  
				if(result!=null && ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeFinished("getCompRegOtherActivity", result);  
			}
		};
		task.execute();
	}


	/**
	 * Blocking overload without headers.
	 */
	public void getCompRegOtherActivity(String cLocalization, int nUnit, String cActivityCode, String sUsername, String sPassword, String cSerialNo)
	{
		getCompRegOtherActivity( cLocalization,  nUnit,  cActivityCode,  sUsername,  sPassword,  cSerialNo,  null);
	}

	/**
	 * Six properties: cLocalization, nUnit, cActivityCode and the credentials, sent without
	 * reading the response.
	 */
	public void getCompRegOtherActivity(String cLocalization, int nUnit, String cActivityCode, String sUsername, String sPassword, String cSerialNo, List<HeaderProperty> headers)
	{
	final String SOAP_ACTION = "http://tempuri.org/getCompRegOtherActivity";


		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.implicitTypes = true;
		soapEnvelope.dotNet = true;
		SoapObject soapReq = new SoapObject(this.NAMESPACE, "getCompRegOtherActivity");
		soapReq.addProperty("cLocalization",cLocalization);
		soapReq.addProperty("nUnit",nUnit);
		soapReq.addProperty("cActivityCode",cActivityCode);
		soapReq.addProperty("sUsername",sUsername);
		soapReq.addProperty("sPassword",sPassword);
		soapReq.addProperty("cSerialNo",cSerialNo);
		soapEnvelope.setOutputSoapObject(soapReq);
		HttpTransportSE httpTransport = new HttpTransportSE(url, this.timeOut);
		try
		{   
			if(headers!=null){
				httpTransport.call(SOAP_ACTION, soapEnvelope,headers);
			}else{
				httpTransport.call(SOAP_ACTION, soapEnvelope);
			}

		} catch (Exception e)
		{
			// Reported and printed; nothing is rethrown.
			if(ServiceCompReg.this.eventHandler1.get() !=null)
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					this.eventHandler1.get().Wsdl2CodeFinishedWithException(e);

			e.printStackTrace();

		}

	 }


	/**
	 * Async representatives lookup for unit nUnit and record nId; it throws when no handler is
	 * attached.
	 */
	public void getCompRegRepresentAsync(String cLocalization, int nUnit, int nId, String sUsername, String sPassword, String cSerialNo) throws Exception
	{
		if (this.eventHandler1.get() == null) {
			throw new Exception("Async Methods Requires IWsdl2CodeEvents");
		}

		getCompRegRepresentAsync(cLocalization, nUnit, nId, sUsername, sPassword, cSerialNo, null);
	}


	/**
	 * Header-taking form with no handler check.
	 */
	public void getCompRegRepresentAsync(final String cLocalization, final int nUnit, final int nId, final String sUsername, final String sPassword, final String cSerialNo, final List<HeaderProperty> headers) throws Exception
	{

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute() {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeStartedRequest();   

			}

			@Override
			protected Void doInBackground(Void... params) {

				// Blocking request on the worker thread.
				getCompRegRepresent(cLocalization, nUnit, nId, sUsername, sPassword, cSerialNo, headers);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeEndedRequest();  
				if(result!=null && ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeFinished("getCompRegRepresent", result);  
			}
		};
		task.execute();
	}


	/**
	 * Blocking overload without headers.
	 */
	public void getCompRegRepresent(String cLocalization, int nUnit, int nId, String sUsername, String sPassword, String cSerialNo)
	{
		getCompRegRepresent( cLocalization,  nUnit,  nId,  sUsername,  sPassword,  cSerialNo,  null);
	}

	/**
	 * Shares its exact parameter shape with getCompRegShare, getCompRegShareOfOwner and
	 * getCompRegSubjSupervBoard; only the operation name and SOAPAction differ among them.
	 */
	public void getCompRegRepresent(String cLocalization, int nUnit, int nId, String sUsername, String sPassword, String cSerialNo, List<HeaderProperty> headers)
	{
	final String SOAP_ACTION = "http://tempuri.org/getCompRegRepresent";


		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.implicitTypes = true;
		soapEnvelope.dotNet = true;
		SoapObject soapReq = new SoapObject(this.NAMESPACE, "getCompRegRepresent");
		soapReq.addProperty("cLocalization",cLocalization);
		soapReq.addProperty("nUnit",nUnit);
		soapReq.addProperty("nId",nId);
		soapReq.addProperty("sUsername",sUsername);
		soapReq.addProperty("sPassword",sPassword);
		soapReq.addProperty("cSerialNo",cSerialNo);
		soapEnvelope.setOutputSoapObject(soapReq);
		HttpTransportSE httpTransport = new HttpTransportSE(url, this.timeOut);
		try
		{   
			if(headers!=null){
				httpTransport.call(SOAP_ACTION, soapEnvelope,headers);
			}else{
				httpTransport.call(SOAP_ACTION, soapEnvelope);
			}

		} catch (Exception e)
		{
			// Reported and printed, then the method returns normally.
			if(ServiceCompReg.this.eventHandler1.get() !=null)
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					this.eventHandler1.get().Wsdl2CodeFinishedWithException(e);

			e.printStackTrace();

		}

	 }


	/**
	 * Async share lookup for unit nUnit and record nId; it throws when no handler is attached.
	 */
	public void getCompRegShareAsync(String cLocalization, int nUnit, int nId, String sUsername, String sPassword, String cSerialNo) throws Exception
	{
		if (this.eventHandler1.get() == null) {
			throw new Exception("Async Methods Requires IWsdl2CodeEvents");
		}

		getCompRegShareAsync(cLocalization, nUnit, nId, sUsername, sPassword, cSerialNo, null);
	}


	/**
	 * Header-taking form with no handler check.
	 */
	public void getCompRegShareAsync(final String cLocalization, final int nUnit, final int nId, final String sUsername, final String sPassword, final String cSerialNo, final List<HeaderProperty> headers) throws Exception
	{

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute() {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeStartedRequest();   

			}

			@Override
			protected Void doInBackground(Void... params) {

				// Blocking request on the worker thread.
				getCompRegShare(cLocalization, nUnit, nId, sUsername, sPassword, cSerialNo, headers);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeEndedRequest();  
				if(result!=null && ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeFinished("getCompRegShare", result);  
			}
		};
		task.execute();
	}


	/**
	 * Blocking overload without headers.
	 */
	public void getCompRegShare(String cLocalization, int nUnit, int nId, String sUsername, String sPassword, String cSerialNo)
	{
		getCompRegShare( cLocalization,  nUnit,  nId,  sUsername,  sPassword,  cSerialNo,  null);
	}

	/**
	 * Same six properties as getCompRegRepresent, sent under the getCompRegShare action and
	 * element name.
	 */
	public void getCompRegShare(String cLocalization, int nUnit, int nId, String sUsername, String sPassword, String cSerialNo, List<HeaderProperty> headers)
	{
	final String SOAP_ACTION = "http://tempuri.org/getCompRegShare";


		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.implicitTypes = true;
		soapEnvelope.dotNet = true;
		SoapObject soapReq = new SoapObject(this.NAMESPACE, "getCompRegShare");
		soapReq.addProperty("cLocalization",cLocalization);
		soapReq.addProperty("nUnit",nUnit);
		soapReq.addProperty("nId",nId);
		soapReq.addProperty("sUsername",sUsername);
		soapReq.addProperty("sPassword",sPassword);
		soapReq.addProperty("cSerialNo",cSerialNo);
		soapEnvelope.setOutputSoapObject(soapReq);
		HttpTransportSE httpTransport = new HttpTransportSE(url, this.timeOut);
		try
		{   
			if(headers!=null){
				httpTransport.call(SOAP_ACTION, soapEnvelope,headers);
			}else{
				httpTransport.call(SOAP_ACTION, soapEnvelope);
			}

		} catch (Exception e)
		{
			// Reported and printed, then swallowed.
			if(ServiceCompReg.this.eventHandler1.get() !=null)
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					this.eventHandler1.get().Wsdl2CodeFinishedWithException(e);

			e.printStackTrace();

		}

	 }


	/**
	 * Async lookup of an owner's shares for unit nUnit and record nId; it throws when no handler
	 * is attached.
	 */
	public void getCompRegShareOfOwnerAsync(String cLocalization, int nUnit, int nId, String sUsername, String sPassword, String cSerialNo) throws Exception
	{
		if (this.eventHandler1.get() == null) {
			throw new Exception("Async Methods Requires IWsdl2CodeEvents");
		}

		getCompRegShareOfOwnerAsync(cLocalization, nUnit, nId, sUsername, sPassword, cSerialNo, null);
	}


	/**
	 * Header-taking form with no handler check.
	 */
	public void getCompRegShareOfOwnerAsync(final String cLocalization, final int nUnit, final int nId, final String sUsername, final String sPassword, final String cSerialNo, final List<HeaderProperty> headers) throws Exception
	{

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute() {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeStartedRequest();   

			}

			@Override
			protected Void doInBackground(Void... params) {

				// Blocking request on the worker thread.
				getCompRegShareOfOwner(cLocalization, nUnit, nId, sUsername, sPassword, cSerialNo, headers);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeEndedRequest();  
				if(result!=null && ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeFinished("getCompRegShareOfOwner", result);  
			}
		};
		task.execute();
	}


	/**
	 * Blocking overload without headers.
	 */
	public void getCompRegShareOfOwner(String cLocalization, int nUnit, int nId, String sUsername, String sPassword, String cSerialNo)
	{
		getCompRegShareOfOwner( cLocalization,  nUnit,  nId,  sUsername,  sPassword,  cSerialNo,  null);
	}

	/**
	 * Same six-property request as getCompRegShare under its own action and element name.
	 */
	public void getCompRegShareOfOwner(String cLocalization, int nUnit, int nId, String sUsername, String sPassword, String cSerialNo, List<HeaderProperty> headers)
	{
	final String SOAP_ACTION = "http://tempuri.org/getCompRegShareOfOwner";


		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.implicitTypes = true;
		soapEnvelope.dotNet = true;
		SoapObject soapReq = new SoapObject(this.NAMESPACE, "getCompRegShareOfOwner");
		soapReq.addProperty("cLocalization",cLocalization);
		soapReq.addProperty("nUnit",nUnit);
		soapReq.addProperty("nId",nId);
		soapReq.addProperty("sUsername",sUsername);
		soapReq.addProperty("sPassword",sPassword);
		soapReq.addProperty("cSerialNo",cSerialNo);
		soapEnvelope.setOutputSoapObject(soapReq);
		HttpTransportSE httpTransport = new HttpTransportSE(url, this.timeOut);
		try
		{   
			if(headers!=null){
				httpTransport.call(SOAP_ACTION, soapEnvelope,headers);
			}else{
				httpTransport.call(SOAP_ACTION, soapEnvelope);
			}

		} catch (Exception e)
		{
			// Reported and printed, then swallowed.
			if(ServiceCompReg.this.eventHandler1.get() !=null)
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					this.eventHandler1.get().Wsdl2CodeFinishedWithException(e);

			e.printStackTrace();

		}

	 }


	/**
	 * Async subject lookup for a single unit, without a record id; it throws when no handler is
	 * attached.
	 */
	public void getCompRegSubjAsync(String cLocalization, int nUnit, String sUsername, String sPassword, String cSerialNo) throws Exception
	{
		if (this.eventHandler1.get() == null) {
			throw new Exception("Async Methods Requires IWsdl2CodeEvents");
		}

		getCompRegSubjAsync(cLocalization, nUnit, sUsername, sPassword, cSerialNo, null);
	}


	/**
	 * Header-taking form with no handler check.
	 */
	public void getCompRegSubjAsync(final String cLocalization, final int nUnit, final String sUsername, final String sPassword, final String cSerialNo, final List<HeaderProperty> headers) throws Exception
	{

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute() {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeStartedRequest();   

			}

			@Override
			protected Void doInBackground(Void... params) {

				// Blocking request on the worker thread.
				getCompRegSubj(cLocalization, nUnit, sUsername, sPassword, cSerialNo, headers);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeEndedRequest();  
				if(result!=null && ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeFinished("getCompRegSubj", result);  
			}
		};
		task.execute();
	}


	/**
	 * Blocking overload without headers.
	 */
	public void getCompRegSubj(String cLocalization, int nUnit, String sUsername, String sPassword, String cSerialNo)
	{
		getCompRegSubj( cLocalization,  nUnit,  sUsername,  sPassword,  cSerialNo,  null);
	}

	/**
	 * Five properties, cLocalization, nUnit and the credentials; the shortest request in this
	 * class besides the string lookups.
	 */
	public void getCompRegSubj(String cLocalization, int nUnit, String sUsername, String sPassword, String cSerialNo, List<HeaderProperty> headers)
	{
	final String SOAP_ACTION = "http://tempuri.org/getCompRegSubj";


		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.implicitTypes = true;
		soapEnvelope.dotNet = true;
		SoapObject soapReq = new SoapObject(this.NAMESPACE, "getCompRegSubj");
		soapReq.addProperty("cLocalization",cLocalization);
		soapReq.addProperty("nUnit",nUnit);
		soapReq.addProperty("sUsername",sUsername);
		soapReq.addProperty("sPassword",sPassword);
		soapReq.addProperty("cSerialNo",cSerialNo);
		soapEnvelope.setOutputSoapObject(soapReq);
		HttpTransportSE httpTransport = new HttpTransportSE(url, this.timeOut);
		try
		{   
			if(headers!=null){
				httpTransport.call(SOAP_ACTION, soapEnvelope,headers);
			}else{
				httpTransport.call(SOAP_ACTION, soapEnvelope);
			}

		} catch (Exception e)
		{
			// Reported and printed, then swallowed.
			if(ServiceCompReg.this.eventHandler1.get() !=null)
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					this.eventHandler1.get().Wsdl2CodeFinishedWithException(e);

			e.printStackTrace();

		}

	 }


	/**
	 * Async supervisory-board lookup for unit nUnit and record nId; it throws when no handler is
	 * attached.
	 */
	public void getCompRegSubjSupervBoardAsync(String cLocalization, int nUnit, int nId, String sUsername, String sPassword, String cSerialNo) throws Exception
	{
		if (this.eventHandler1.get() == null) {
			throw new Exception("Async Methods Requires IWsdl2CodeEvents");
		}

		getCompRegSubjSupervBoardAsync(cLocalization, nUnit, nId, sUsername, sPassword, cSerialNo, null);
	}


	/**
	 * Header-taking form with no handler check.
	 */
	public void getCompRegSubjSupervBoardAsync(final String cLocalization, final int nUnit, final int nId, final String sUsername, final String sPassword, final String cSerialNo, final List<HeaderProperty> headers) throws Exception
	{

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute() {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeStartedRequest();   

			}

			@Override
			protected Void doInBackground(Void... params) {

				// Blocking request on the worker thread.
				getCompRegSubjSupervBoard(cLocalization, nUnit, nId, sUsername, sPassword, cSerialNo, headers);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeEndedRequest();  
				if(result!=null && ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeFinished("getCompRegSubjSupervBoard", result);  
			}
		};
		task.execute();
	}


	/**
	 * Blocking overload without headers.
	 */
	public void getCompRegSubjSupervBoard(String cLocalization, int nUnit, int nId, String sUsername, String sPassword, String cSerialNo)
	{
		getCompRegSubjSupervBoard( cLocalization,  nUnit,  nId,  sUsername,  sPassword,  cSerialNo,  null);
	}

	/**
	 * Same six-property shape as getCompRegRepresent, under the getCompRegSubjSupervBoard action.
	 */
	public void getCompRegSubjSupervBoard(String cLocalization, int nUnit, int nId, String sUsername, String sPassword, String cSerialNo, List<HeaderProperty> headers)
	{
	final String SOAP_ACTION = "http://tempuri.org/getCompRegSubjSupervBoard";


		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.implicitTypes = true;
		soapEnvelope.dotNet = true;
		SoapObject soapReq = new SoapObject(this.NAMESPACE, "getCompRegSubjSupervBoard");
		soapReq.addProperty("cLocalization",cLocalization);
		soapReq.addProperty("nUnit",nUnit);
		soapReq.addProperty("nId",nId);
		soapReq.addProperty("sUsername",sUsername);
		soapReq.addProperty("sPassword",sPassword);
		soapReq.addProperty("cSerialNo",cSerialNo);
		soapEnvelope.setOutputSoapObject(soapReq);
		HttpTransportSE httpTransport = new HttpTransportSE(url, this.timeOut);
		try
		{   
			if(headers!=null){
				httpTransport.call(SOAP_ACTION, soapEnvelope,headers);
			}else{
				httpTransport.call(SOAP_ACTION, soapEnvelope);
			}

		} catch (Exception e)
		{
			// Reported and printed, then swallowed.
			if(ServiceCompReg.this.eventHandler1.get() !=null)
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					this.eventHandler1.get().Wsdl2CodeFinishedWithException(e);

			e.printStackTrace();

		}

	 }


	/**
	 * Async lookup that yields a string for a cVATCode. It requires a handler because the value
	 * comes back through Wsdl2CodeFinished.
	 */
	public void getCompRegUnit_RegNoAsync(String cLocalization, String cVATCode, String sUsername, String sPassword, String cSerialNo) throws Exception
	{
		if (this.eventHandler1.get() == null) {
			throw new Exception("Async Methods Requires IWsdl2CodeEvents");
		}

		getCompRegUnit_RegNoAsync(cLocalization, cVATCode, sUsername, sPassword, cSerialNo, null);
	}


	/**
	 * Header-taking variant with no handler check.
	 */
	public void getCompRegUnit_RegNoAsync(final String cLocalization, final String cVATCode, final String sUsername, final String sPassword, final String cSerialNo, final List<HeaderProperty> headers) throws Exception
	{

		// String result type, so the value from the blocking call travels from the worker thread
		// into onPostExecute.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>(){
			@Override
			protected void onPreExecute() {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeStartedRequest();   

			}

			@Override
			protected String doInBackground(Void... params) {

				// Hands the blocking method's string, possibly empty, straight to onPostExecute.
				return getCompRegUnit_RegNo(cLocalization, cVATCode, sUsername, sPassword, cSerialNo, headers);
			}

			@Override
			protected void onPostExecute(String result) {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeEndedRequest();  
				// The blocking method returns an empty string rather than null on a fault or
				// failure, so this test passes then too. The handler then gets Finished with an
				// empty string after the exception and ended callbacks.
				if(result!=null && ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeFinished("getCompRegUnit_RegNo", result);  
			}
		};
		task.execute();
	}


	/**
	 * Blocking overload without headers; returns the string or an empty one.
	 */
	public String getCompRegUnit_RegNo(String cLocalization, String cVATCode, String sUsername, String sPassword, String cSerialNo)
	{
		return getCompRegUnit_RegNo( cLocalization,  cVATCode,  sUsername,  sPassword,  cSerialNo,  null);
	}

	/**
	 * Sends five properties and reads the first property of the response body as a string. Every
	 * path that finds no usable value returns an empty string, not null.
	 */
	public String getCompRegUnit_RegNo(String cLocalization, String cVATCode, String sUsername, String sPassword, String cSerialNo, List<HeaderProperty> headers)
	{
	final String SOAP_ACTION = "http://tempuri.org/getCompRegUnit_RegNo";


		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.implicitTypes = true;
		soapEnvelope.dotNet = true;
		SoapObject soapReq = new SoapObject(this.NAMESPACE, "getCompRegUnit_RegNo");
		soapReq.addProperty("cLocalization",cLocalization);
		soapReq.addProperty("cVATCode",cVATCode);
		soapReq.addProperty("sUsername",sUsername);
		soapReq.addProperty("sPassword",sPassword);
		soapReq.addProperty("cSerialNo",cSerialNo);
		soapEnvelope.setOutputSoapObject(soapReq);
		// Stays null unless the call completes; it is read only inside the try block.
		Object retObj=null;
		HttpTransportSE httpTransport = new HttpTransportSE(url, this.timeOut);
		try
		{   
			if(headers!=null){
				httpTransport.call(SOAP_ACTION, soapEnvelope,headers);
			}else{
				httpTransport.call(SOAP_ACTION, soapEnvelope);
			}
			// bodyIn is filled by the call; a server fault appears here as a SoapFault.
			retObj= soapEnvelope.bodyIn;
			// The fault's text is reported through the exception callback, and the method then
			// returns the empty string.
			if (retObj instanceof SoapFault)
			{
				SoapFault fault =(SoapFault) retObj;
				Exception ex=new Exception(fault.faultstring);
				if(ServiceCompReg.this.eventHandler1.get() !=null){
					if(ServiceCompReg.this.eventHandler1.get() !=null)
						this.eventHandler1.get().Wsdl2CodeFinishedWithException(ex);
				}
			}else
			{
				// Any non-fault body is cast to SoapObject; another type fails into the catch.
				SoapObject result =(SoapObject)retObj;
				// A body with zero properties falls through to the empty-string return.
				if(result.getPropertyCount()>0){
					Object obj = result.getProperty(0);
					// The exact-class test accepts SoapPrimitive itself but not its subclasses.
					// Its toString yields the element text, so a response value of 12345 comes
					// back as "12345".
					if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
						SoapPrimitive j =(SoapPrimitive) obj;
						String result_ret = j.toString();
						return result_ret;
					}else if (obj!= null && obj instanceof String){
						String result_ret = (String) obj;
						return result_ret;
					}
				}
			}
		} catch (Exception e)
		{
			// Exceptions from the call or the cast are reported and printed; the method then
			// returns the empty string.
			if(ServiceCompReg.this.eventHandler1.get() !=null)
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					this.eventHandler1.get().Wsdl2CodeFinishedWithException(e);

			e.printStackTrace();

		}

		return "";
	 }


	/**
	 * Async string lookup for cVATCode under the getCompRegUnit_ActivityCode operation; it throws
	 * when no handler is attached.
	 */
	public void getCompRegUnit_ActivityCodeAsync(String cLocalization, String cVATCode, String sUsername, String sPassword, String cSerialNo) throws Exception
	{
		if (this.eventHandler1.get() == null) {
			throw new Exception("Async Methods Requires IWsdl2CodeEvents");
		}

		getCompRegUnit_ActivityCodeAsync(cLocalization, cVATCode, sUsername, sPassword, cSerialNo, null);
	}


	/**
	 * Header-taking variant with no handler check.
	 */
	public void getCompRegUnit_ActivityCodeAsync(final String cLocalization, final String cVATCode, final String sUsername, final String sPassword, final String cSerialNo, final List<HeaderProperty> headers) throws Exception
	{

		// String result type, so the looked-up value reaches the main thread through
		// onPostExecute.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>(){
			@Override
			protected void onPreExecute() {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeStartedRequest();   

			}

			@Override
			protected String doInBackground(Void... params) {

				// Returns the blocking method's string, empty after a fault or failure.
				return getCompRegUnit_ActivityCode(cLocalization, cVATCode, sUsername, sPassword, cSerialNo, headers);
			}

			@Override
			protected void onPostExecute(String result) {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeEndedRequest();  
				// Finished carries the operation name and the string; an empty string here can
				// mean a fault, a failure or a response without a usable first property.
				if(result!=null && ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeFinished("getCompRegUnit_ActivityCode", result);  
			}
		};
		task.execute();
	}


	/**
	 * Blocking overload without headers.
	 */
	public String getCompRegUnit_ActivityCode(String cLocalization, String cVATCode, String sUsername, String sPassword, String cSerialNo)
	{
		return getCompRegUnit_ActivityCode( cLocalization,  cVATCode,  sUsername,  sPassword,  cSerialNo,  null);
	}

	/**
	 * Same five request properties and response handling as getCompRegUnit_RegNo; only the
	 * operation name and SOAPAction differ.
	 */
	public String getCompRegUnit_ActivityCode(String cLocalization, String cVATCode, String sUsername, String sPassword, String cSerialNo, List<HeaderProperty> headers)
	{
	final String SOAP_ACTION = "http://tempuri.org/getCompRegUnit_ActivityCode";


		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.implicitTypes = true;
		soapEnvelope.dotNet = true;
		SoapObject soapReq = new SoapObject(this.NAMESPACE, "getCompRegUnit_ActivityCode");
		soapReq.addProperty("cLocalization",cLocalization);
		soapReq.addProperty("cVATCode",cVATCode);
		soapReq.addProperty("sUsername",sUsername);
		soapReq.addProperty("sPassword",sPassword);
		soapReq.addProperty("cSerialNo",cSerialNo);
		soapEnvelope.setOutputSoapObject(soapReq);
		Object retObj=null;
		HttpTransportSE httpTransport = new HttpTransportSE(url, this.timeOut);
		try
		{   
			if(headers!=null){
				httpTransport.call(SOAP_ACTION, soapEnvelope,headers);
			}else{
				httpTransport.call(SOAP_ACTION, soapEnvelope);
			}
			retObj= soapEnvelope.bodyIn;
			// A SoapFault body is turned into an Exception with the fault text and reported; the
			// method then returns the empty string.
			if (retObj instanceof SoapFault)
			{
				SoapFault fault =(SoapFault) retObj;
				Exception ex=new Exception(fault.faultstring);
				if(ServiceCompReg.this.eventHandler1.get() !=null){
					if(ServiceCompReg.this.eventHandler1.get() !=null)
						this.eventHandler1.get().Wsdl2CodeFinishedWithException(ex);
				}
			}else
			{
				SoapObject result =(SoapObject)retObj;
				// Only property 0 is examined; further properties in the response are ignored.
				if(result.getPropertyCount()>0){
					Object obj = result.getProperty(0);
					// SoapPrimitive values are converted with toString, giving the element's text
					// content.
					if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
						SoapPrimitive j =(SoapPrimitive) obj;
						String result_ret = j.toString();
						return result_ret;
					}else if (obj!= null && obj instanceof String){
						String result_ret = (String) obj;
						return result_ret;
					}
				}
			}
		} catch (Exception e)
		{
			// Reported and printed, then the empty string is returned.
			if(ServiceCompReg.this.eventHandler1.get() !=null)
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					this.eventHandler1.get().Wsdl2CodeFinishedWithException(e);

			e.printStackTrace();

		}

		return "";
	 }


	/**
	 * Async string lookup for cVATCode under the getCompRegUnit_SKIS operation; it throws when no
	 * handler is attached.
	 */
	public void getCompRegUnit_SKISAsync(String cLocalization, String cVATCode, String sUsername, String sPassword, String cSerialNo) throws Exception
	{
		if (this.eventHandler1.get() == null) {
			throw new Exception("Async Methods Requires IWsdl2CodeEvents");
		}

		getCompRegUnit_SKISAsync(cLocalization, cVATCode, sUsername, sPassword, cSerialNo, null);
	}


	/**
	 * Header-taking variant with no handler check.
	 */
	public void getCompRegUnit_SKISAsync(final String cLocalization, final String cVATCode, final String sUsername, final String sPassword, final String cSerialNo, final List<HeaderProperty> headers) throws Exception
	{

		// String result type, as in the other two string lookups.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>(){
			@Override
			protected void onPreExecute() {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeStartedRequest();   

			}

			@Override
			protected String doInBackground(Void... params) {

				// Returns the blocking method's string to onPostExecute.
				return getCompRegUnit_SKIS(cLocalization, cVATCode, sUsername, sPassword, cSerialNo, headers);
			}

			@Override
			protected void onPostExecute(String result) {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeEndedRequest();  
				// Finished is tagged getCompRegUnit_SKIS so a shared handler can tell this result
				// from the other string lookups.
				if(result!=null && ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeFinished("getCompRegUnit_SKIS", result);  
			}
		};
		task.execute();
	}


	/**
	 * Blocking overload without headers.
	 */
	public String getCompRegUnit_SKIS(String cLocalization, String cVATCode, String sUsername, String sPassword, String cSerialNo)
	{
		return getCompRegUnit_SKIS( cLocalization,  cVATCode,  sUsername,  sPassword,  cSerialNo,  null);
	}

	/**
	 * Third operation with the getCompRegUnit_RegNo request and response handling, differing only
	 * in operation name and SOAPAction.
	 */
	public String getCompRegUnit_SKIS(String cLocalization, String cVATCode, String sUsername, String sPassword, String cSerialNo, List<HeaderProperty> headers)
	{
	final String SOAP_ACTION = "http://tempuri.org/getCompRegUnit_SKIS";


		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.implicitTypes = true;
		soapEnvelope.dotNet = true;
		SoapObject soapReq = new SoapObject(this.NAMESPACE, "getCompRegUnit_SKIS");
		soapReq.addProperty("cLocalization",cLocalization);
		soapReq.addProperty("cVATCode",cVATCode);
		soapReq.addProperty("sUsername",sUsername);
		soapReq.addProperty("sPassword",sPassword);
		soapReq.addProperty("cSerialNo",cSerialNo);
		soapEnvelope.setOutputSoapObject(soapReq);
		Object retObj=null;
		HttpTransportSE httpTransport = new HttpTransportSE(url, this.timeOut);
		try
		{   
			if(headers!=null){
				httpTransport.call(SOAP_ACTION, soapEnvelope,headers);
			}else{
				httpTransport.call(SOAP_ACTION, soapEnvelope);
			}
			retObj= soapEnvelope.bodyIn;
			// Fault text becomes an Exception for the handler; the method then returns the empty
			// string.
			if (retObj instanceof SoapFault)
			{
				SoapFault fault =(SoapFault) retObj;
				Exception ex=new Exception(fault.faultstring);
				if(ServiceCompReg.this.eventHandler1.get() !=null){
					if(ServiceCompReg.this.eventHandler1.get() !=null)
						this.eventHandler1.get().Wsdl2CodeFinishedWithException(ex);
				}
			}else
			{
				SoapObject result =(SoapObject)retObj;
				// An empty body yields the empty string.
				if(result.getPropertyCount()>0){
					Object obj = result.getProperty(0);
					// Exact SoapPrimitive class only; its text is returned.
					if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
						SoapPrimitive j =(SoapPrimitive) obj;
						String result_ret = j.toString();
						return result_ret;
					}else if (obj!= null && obj instanceof String){
						String result_ret = (String) obj;
						return result_ret;
					}
				}
			}
		} catch (Exception e)
		{
			// Reported and printed; the empty string follows.
			if(ServiceCompReg.this.eventHandler1.get() !=null)
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					this.eventHandler1.get().Wsdl2CodeFinishedWithException(e);

			e.printStackTrace();

		}

		return "";
	 }


	/**
	 * Async change-log lookup over a date range given as two strings; it throws when no handler is
	 * attached.
	 */
	public void getCompRegUnitChangeLogAsync(String cLocalization, String dDateBegin, String dDateEnd, String sUsername, String sPassword, String cSerialNo) throws Exception
	{
		if (this.eventHandler1.get() == null) {
			throw new Exception("Async Methods Requires IWsdl2CodeEvents");
		}

		getCompRegUnitChangeLogAsync(cLocalization, dDateBegin, dDateEnd, sUsername, sPassword, cSerialNo, null);
	}


	/**
	 * Header-taking form with no handler check.
	 */
	public void getCompRegUnitChangeLogAsync(final String cLocalization, final String dDateBegin, final String dDateEnd, final String sUsername, final String sPassword, final String cSerialNo, final List<HeaderProperty> headers) throws Exception
	{

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute() {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeStartedRequest();   

			}

			@Override
			protected Void doInBackground(Void... params) {

				// Blocking request on the worker; no value comes back.
				getCompRegUnitChangeLog(cLocalization, dDateBegin, dDateEnd, sUsername, sPassword, cSerialNo, headers);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeEndedRequest();  
				if(result!=null && ServiceCompReg.this.eventHandler1.get() !=null)
					ServiceCompReg.this.eventHandler1.get().Wsdl2CodeFinished("getCompRegUnitChangeLog", result);  
			}
		};
		task.execute();
	}


	/**
	 * Blocking overload without headers.
	 */
	public void getCompRegUnitChangeLog(String cLocalization, String dDateBegin, String dDateEnd, String sUsername, String sPassword, String cSerialNo)
	{
		getCompRegUnitChangeLog( cLocalization,  dDateBegin,  dDateEnd,  sUsername,  sPassword,  cSerialNo,  null);
	}

	/**
	 * Six properties: cLocalization, dDateBegin, dDateEnd and the credentials; the response is not
	 * read.
	 */
	public void getCompRegUnitChangeLog(String cLocalization, String dDateBegin, String dDateEnd, String sUsername, String sPassword, String cSerialNo, List<HeaderProperty> headers)
	{
	final String SOAP_ACTION = "http://tempuri.org/getCompRegUnitChangeLog";


		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.implicitTypes = true;
		soapEnvelope.dotNet = true;
		SoapObject soapReq = new SoapObject(this.NAMESPACE, "getCompRegUnitChangeLog");
		soapReq.addProperty("cLocalization",cLocalization);
		// Both dates are sent as strings exactly as given; nothing here parses them or checks
		// their format or order.
		soapReq.addProperty("dDateBegin",dDateBegin);
		soapReq.addProperty("dDateEnd",dDateEnd);
		soapReq.addProperty("sUsername",sUsername);
		soapReq.addProperty("sPassword",sPassword);
		soapReq.addProperty("cSerialNo",cSerialNo);
		soapEnvelope.setOutputSoapObject(soapReq);
		HttpTransportSE httpTransport = new HttpTransportSE(url, this.timeOut);
		try
		{   
			if(headers!=null){
				httpTransport.call(SOAP_ACTION, soapEnvelope,headers);
			}else{
				httpTransport.call(SOAP_ACTION, soapEnvelope);
			}

		} catch (Exception e)
		{
			// Reported and printed, then swallowed like the other void operations.
			if(ServiceCompReg.this.eventHandler1.get() !=null)
				if(ServiceCompReg.this.eventHandler1.get() !=null)
					this.eventHandler1.get().Wsdl2CodeFinishedWithException(e);

			e.printStackTrace();

		}

	 }




}
