/*
 * Calls the getCompRegUnit3 SOAP operation with search fields and credentials and turns the reply
 * into a CompanyList. fetchCompRegUnit3 makes the blocking call and reports faults and exceptions
 * to the listener. startAsyncCall runs that call on an AsyncTask and sends onStart, onEnd and
 * onResult around it. The listener is held through a weak reference, so callbacks are dropped
 * silently once it has been collected.
 */
package app.companyreg;

import android.os.AsyncTask;

import org.ksoap2.HeaderProperty;
import app.soap.ServiceFault;
import app.transport.SoapTransport;

import java.lang.ref.WeakReference;
import java.util.List;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class CompanyRegClient {
	public String url = "";
	/**
	 * In milliseconds; the constructor always replaces this default through setTimeoutSeconds.
	 */
	public int timeoutMs = 60000;
	public WeakReference<CompanyRegListener> listener;
	
	public CompanyRegClient(CompanyRegListener pListener, String url, int timeoutSeconds) {
		this.listener = new WeakReference<CompanyRegListener>(pListener);
		this.url = url; 
		setTimeoutSeconds(timeoutSeconds);
	}
	
	/**
	 * Blocks until the call ends. It returns null on a fault, on an exception, or when the reply
	 * has no diffgram or NewDataSet, but onError is called only in the first two cases. A
	 * NewDataSet with no rows gives an empty list, not null.
	 */
	public CompanyList fetchCompRegUnit3(String cReregNo, String cVATCode, String CName, String cStreet,  
			String cHouseNo, String cCity, String cMunicip, String cPostCode, String cPost, 
			String cBnkAcctNo, String cPhone, String cFax, String cLocalization, 
			int nMaxRec, int nPage, String sUsername, String sPassword, String cSerialNo, String cBranch, 
			List<HeaderProperty> headers) {
		
		SoapSerializationEnvelope soapenv = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		// With dotNet set, ksoap2 writes the parameters in the operation's namespace as .NET
		// services expect, and implicitTypes leaves out xsi:type attributes.
		soapenv.implicitTypes = true;
		soapenv.dotNet = true;
		
		String NAMESPACE = "http://tempuri.org/";
		String METHOD_NAME = "getCompRegUnit3";
		String SOAP_ACTION = NAMESPACE + METHOD_NAME; 
		SoapObject getCompRegUnit3 = new SoapObject(NAMESPACE, METHOD_NAME);
		// The Java parameter cReregNo goes out under the name "cRegNo"; the other names match
		// their parameters.
		getCompRegUnit3.addProperty("cRegNo", cReregNo);
		getCompRegUnit3.addProperty("cVATCode", cVATCode);
		getCompRegUnit3.addProperty("cName",CName);
		getCompRegUnit3.addProperty("cStreet",cStreet);
		getCompRegUnit3.addProperty("cHouseNo", cHouseNo);
		getCompRegUnit3.addProperty("cCity", cCity);
		getCompRegUnit3.addProperty("cMunicip", cMunicip);
		getCompRegUnit3.addProperty("cPostCode", cPostCode);
		getCompRegUnit3.addProperty("cPost", cPost);
		getCompRegUnit3.addProperty("cBnkAcctNo", cBnkAcctNo);
		getCompRegUnit3.addProperty("cPhone", cPhone);
		getCompRegUnit3.addProperty("cFax", cFax);
		getCompRegUnit3.addProperty("cLocalization", cLocalization);
		getCompRegUnit3.addProperty("nMaxRec", nMaxRec);
		getCompRegUnit3.addProperty("nPage", nPage);
		getCompRegUnit3.addProperty("sUsername", sUsername);
		getCompRegUnit3.addProperty("sPassword", sPassword);
		getCompRegUnit3.addProperty("cSerialNo", cSerialNo);
		getCompRegUnit3.addProperty("cBranch", cBranch);
		soapenv.setOutputSoapObject(getCompRegUnit3);
		
		SoapObject response = null;
		
		// A new transport is built on each call from the current url and timeoutMs, so
		// setTimeoutSeconds affects only later calls.
		SoapTransport httpTransport = new SoapTransport(this.url,this.timeoutMs);
		
		try {
			// Extra HTTP headers are sent only when a list is given; the async path always passes
			// null.
			if (headers!=null)
				httpTransport.callWithHeaders(SOAP_ACTION, soapenv, headers);
			else
				httpTransport.call(SOAP_ACTION, soapenv);
			
			Object bodyIn = (Object) soapenv.bodyIn;
			// A fault goes to onError as a plain Exception that carries the fault message, and the
			// method then returns null.
			if (bodyIn instanceof ServiceFault) {//Check for WebServiceEndpoint Errors
				ServiceFault fault = (ServiceFault)bodyIn;
				Exception ex = new Exception(fault.message);
				if (listener.get()!=null) {
					if (listener.get() != null)
						listener.get().onError(ex);
				}
			} else {
				// The expected shape is a first child holding diffgram, which holds NewDataSet;
				// each row under NewDataSet becomes one CompanyInfo.
				response = (SoapObject)bodyIn;
				if (response.getPropertyCount() > 0) {
					SoapObject result = (SoapObject) response.getProperty(0);
					if(result.hasProperty("diffgram"))
					{
						SoapObject diffgram = (SoapObject) result.getProperty("diffgram");
						if(diffgram.hasProperty("NewDataSet"))
						{
							SoapObject NewDataSet = (SoapObject) diffgram.getProperty("NewDataSet");
							return new CompanyList(NewDataSet);
						}
					}
				}
			}
		}catch (Exception e) {
			// Any exception, whether from the network or a cast on an unexpected reply shape, goes
			// to onError, is printed, and ends in a null return.
			if (listener.get()!=null) {
				if (listener.get() != null)
					listener.get().onError(e);
			}
			e.printStackTrace();
		}
		return null;
	}

	public void fetchCompRegUnit3Async(String cReregNo, String cVATCode, String CName, String cStreet,  
			String cHouseNo, String cCity, String cMunicip, String cPostCode, String cPost, String cBnkAcctNo, 
			String cPhone, String cFax, String cLocalization, int nMaxRec, int nPage, String sUsername, 
			String sPassword, String cSerialNo, String cBranch) throws Exception {
	
		// Fails early when the listener is null or has been collected, because the async path
		// returns its result only through callbacks.
		if (listener.get() == null) throw new Exception("Async Methods Requires IWsdl2CodeEvents");
		this.startAsyncCall(cReregNo,cVATCode,CName,cStreet,cHouseNo,cCity,cMunicip,cPostCode,cPost,cBnkAcctNo,
				cPhone,cFax,cLocalization,nMaxRec,nPage,sUsername,sPassword,cSerialNo,cBranch, null);
	}
	
	public void startAsyncCall(final String cReregNo, final String cVATCode, final String CName, final String cStreet, 
			 final String cHouseNo, final String cCity, final String cMunicip, final String cPostCode, 
			 final String cPost, final String cBnkAcctNo, final String cPhone, final String cFax, 
			 final String cLocalization, final int nMaxRec, final int nPage, final String sUsername, 
			 final String sPassword, final String cSerialNo, final String cBranch, final List<HeaderProperty> headers) {
		
		// onPreExecute and onPostExecute run on the thread that owns the task and doInBackground
		// on a worker. The order is onStart, then the call, then onEnd, then onResult; onError is
		// called from the worker during the call, before onEnd.
		new AsyncTask<Void, Void, CompanyList>() {
			protected CompanyList doInBackground(Void... params) {
				CompanyList result = fetchCompRegUnit3(cReregNo,cVATCode,CName,cStreet,cHouseNo,cCity,cMunicip,
						cPostCode,cPost,cBnkAcctNo,cPhone,cFax,cLocalization,nMaxRec,nPage,sUsername,sPassword,
						cSerialNo,cBranch, headers);
				return result;
			};
			protected void onPostExecute(CompanyList result) {
				if (listener.get()!=null) {
					listener.get().onEnd();
				}
				// A null result gets no onResult, but onEnd has already been called.
				if (result!=null) {
					if (listener.get()!=null) {
						listener.get().onResult("getCompRegUnit3", (Object)result);
					}
				}
			}; 
			protected void onPreExecute() {
				if (listener.get()!=null) {
					listener.get().onStart();
				}
			}
		}.execute();
	}

	public void setTimeoutSeconds(int seconds) {
		// For example, 30 seconds gives 30000 ms.
		this.timeoutMs = seconds * 1000;
	}
}
