/*
 * Wraps operations of a SOAP 1.1 payment web service as blocking Java methods, each paired with an
 * AsyncTask variant. Every public operation builds an anonymous IWcfMethod. Its CreateSoapEnvelope
 * puts the named request and its parameters into a fresh envelope, and its ProcessResult pulls the
 * matching "<Operation>Result" element out through getResult. execute ties these together: it
 * builds a transport from url, sends through sendRequest with the shared httpHeaders, optionally
 * logs dumps, throws when the body is a d_2, and otherwise hands the body to ProcessResult. The
 * Async variants run the blocking call on a background thread and report to callback, so they need
 * a non-null callback.
 */
package eu.ralsaren.webservice.moneta;

import eu.ralsaren.webservice.valu.IServiceEvents;

import eu.ralsaren.webservice.valu.Functions;

import eu.ralsaren.webservice.valu.ExtendedSoapSerializationEnvelope;

import android.os.AsyncTask;
import android.util.Log;

import app.model.PaymentHolder;

import org.ksoap2.HeaderProperty;
import app.soap.d_2;

import da.g_2;

import net.calnetra.HttpSoapTransport;
import net.calnetra.HttpsSoapTransport;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.xmlpull.v1.XmlPullParserException;

public class PublicSoap
{
	/**
	 * Contract between execute and each operation: CreateSoapEnvelope is called once before
	 * sending, and ProcessResult only after the response is in envelope.bodyIn and is known not to
	 * be a d_2.
	 */
	interface IWcfMethod {
		ExtendedSoapSerializationEnvelope CreateSoapEnvelope();
		
		Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object resultObject); 
	}
	
	/**
	 * Receives Starting and Completed from executeAsync and is used nowhere else; the no-argument
	 * constructor leaves it null, so only the blocking methods work then.
	 */
	IServiceEvents callback;
	
	/**
	 * Default endpoint, parsed afresh by createTransport on every call, so changing it affects
	 * only later requests.
	 */
	String url = "https://eterminal.moneta.si/mpay.mgw.public/public.asmx";
	/**
	 * Passed unchanged to both transport constructors on every call.
	 */
	int timeOut = 60000;
	
	/**
	 * Each overload sets only the fields it takes; url and timeOut otherwise keep their defaults.
	 */
	public PublicSoap()
	{
	}
	
	public PublicSoap(IServiceEvents callback)
	{
		this.callback = callback;
	}
	
	public PublicSoap(IServiceEvents callback, String url)
	{
		this.callback = callback;
		this.url = url;
	}
	
	public PublicSoap(IServiceEvents callback, String url, int timeOut)
	{
		this.callback = callback;
		this.url = url;
		this.timeOut = timeOut;
	}

	/**
	 * Copied into each new transport before sending; when true, execute logs the request and
	 * response dumps after the exchange.
	 */
	public boolean enableLogging;
	
	/**
	 * Passed as is to every callWithListener call and is not checked for null here.
	 */
	public List<HeaderProperty> httpHeaders;
	
	/**
	 * Builds a plain Exception whose message is taken from fault.g; execute throws it in place of
	 * a result.
	 */
	Exception convertToException(d_2 fault, ExtendedSoapSerializationEnvelope envelope)
	{
		return new Exception(fault.g);
	}
	
	/**
	 * Protected so a subclass can change the SOAP version; each operation calls it once per
	 * request, so envelopes are never shared between calls.
	 */
	protected ExtendedSoapSerializationEnvelope createEnvelope()
	{
		// 110 = SOAP 1.1
		return new ExtendedSoapSerializationEnvelope(110);
	}
	
	protected g_2 createTransport()
	{
		URI url;
		try {
			url = new URI(this.url);
		
			// https uses the host/port/path transport, defaulting to port 443
			if("https".equalsIgnoreCase(url.getScheme())){
				int port = url.getPort() > 0 ? url.getPort(): 443;
			    return new HttpsSoapTransport(url.getHost(), port, url.getPath(), timeOut);
			}else{
			    // The HTTP transport takes the whole original string rather than the split host,
			    // port and path.
			    return new HttpSoapTransport(this.url, timeOut);
			}
		} catch (URISyntaxException e) {
			// A URL that cannot be parsed is reported with the parse error as its cause.
			throw new IllegalArgumentException(e);
		}
		
	}
	
	/**
	 * Order matters here: the logging flag is set on the transport before sending, and the dumps
	 * are logged in finally, so a failed exchange is still logged before its exception propagates.
	 * Only after sending does bodyIn hold the parsed response.
	 */
	protected Object execute(IWcfMethod method, String soapAction, PaymentHolder holder) throws Exception {
    	g_2 ht = createTransport();
    	
        ht.d = this.enableLogging;
        ExtendedSoapSerializationEnvelope envelope = method.CreateSoapEnvelope();
        
        try {
            sendRequest(soapAction, envelope, ht, holder);
        } finally {
            // Reads the flag back from the transport, so the check matches what was set for this
            // request.
            if (ht.d) {
                if (ht.e != null)
                    Log.i("requestDump", ht.e);
                if (ht.f != null)
                    Log.i("responseDump", ht.f);
            }
        }
        
        // Filled by the envelope while sendRequest parses the response; sendRequest's return value
        // is not used for the result.
        Object resultObject = envelope.bodyIn;
        // Checked before ProcessResult, so getResult never receives a d_2 body.
        if (resultObject instanceof d_2) {
			throw convertToException((d_2) resultObject, envelope);
        }
        return method.ProcessResult(envelope, resultObject);
    }
	
	/**
	 * Starts the task right away through execute() and returns it, so callers can cancel it or
	 * wait on it. AsyncTask runs onPreExecute and onPostExecute on the UI thread and
	 * doInBackground on a worker thread, so this must be called from the UI thread. Exceptions
	 * never leave the task; they are stored in the result.
	 */
	protected <T> AsyncTask<Void, Void, OperationResult<T>> executeAsync(final Functions.IFunc<T> func) {
		return new AsyncTask<Void, Void, OperationResult<T>>()
		{
			@Override
			protected  void onPreExecute(){
				callback.Starting();
			}
			
			@Override
			protected OperationResult<T> doInBackground(Void... params) {
				// A call that returns normally sets only Result, even when that result is null; a
				// call that throws sets only Exception.
				OperationResult<T> result = new OperationResult<T>();
				try {
					result.Result = func.Func();
				} catch (Exception e) {
					e.printStackTrace();
					result.Exception = e;
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(OperationResult<T> result) {
				// Called for both success and failure, so the callback must inspect Exception
				// before using Result.
				callback.Completed(result);
			}
			
		}.execute();
	}
	
	/**
	 * Finds the named result element and converts it with envelope.get. A null body gives null. A
	 * primitive is converted only when its own name equals property. A SoapObject with a child
	 * named property has that child converted, and null if the child is null. A SoapObject that is
	 * itself named property is converted whole. Every other case gives null. For example, a body
	 * named "ApproveSaleResponse" with child "ApproveSaleResult" yields the child converted to
	 * TransactionStatusWs.
	 */
	Object getResult(Class type, Object resultObject, String property, ExtendedSoapSerializationEnvelope envelope)
	{
		if(resultObject == null) return null;
		// the response is either a primitive carrying the result itself or an object holding it as a property
		if(resultObject instanceof SoapPrimitive){
			if(((SoapPrimitive)resultObject).getName().equals(property)){
				return envelope.get(resultObject, type);
			}
		}else{
			// Any body that is not a SoapPrimitive is assumed to be a SoapObject; another type
			// would throw ClassCastException here.
			SoapObject responseSO = (SoapObject)resultObject;

			if(responseSO.hasProperty(property)){
				Object result = responseSO.getProperty(property);
				if(result == null) return null;
				
				return envelope.get(result, type);
			}else{
				// Covers bodies where the result element itself arrives as the body instead of as
				// a child.
				if(responseSO.getName().equals(property)){
					return envelope.get(resultObject, type);
				}
			}
		}
		return null;
	}
	
	/**
	 * Dispatches on the concrete transport class because callWithListener is called on
	 * HttpSoapTransport or HttpsSoapTransport, not on g_2. Anything that is not an
	 * HttpSoapTransport is cast to HttpsSoapTransport, so a createTransport override returning
	 * another g_2 type fails here. The holder from the calling operation is passed along with a
	 * null fourth argument.
	 */
	protected List sendRequest(String soapAction, ExtendedSoapSerializationEnvelope envelope, g_2 transport, PaymentHolder holder) throws IOException, XmlPullParserException {
		if(transport instanceof HttpSoapTransport){
			return ((HttpSoapTransport)transport).callWithListener(soapAction, envelope, httpHeaders, null, holder);
		}else{
			return ((HttpsSoapTransport)transport).callWithListener(soapAction, envelope, httpHeaders, null, holder);
		}
    }
	
	/**
	 * Sends pin, transactionId and amount as strings in the service namespace, in that order. The
	 * SOAP action is that namespace plus "/ApproveSale", and a fresh PaymentHolder is passed to
	 * the transport on each call.
	 */
	public TransactionStatusWs ApproveSale(final String pin, final String transactionId, final String amount) throws Exception { 
    final PaymentHolder holder = new PaymentHolder();
    return (TransactionStatusWs) execute(new IWcfMethod(){
            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
            	ExtendedSoapSerializationEnvelope envelope = createEnvelope();
                final SoapObject request = new SoapObject("http://www.mpay.si/mgw/ekanali/public/2007/03/29", "ApproveSale");
                envelope.setOutputSoapObject(request);
                
                PropertyInfo pi = new PropertyInfo();
                pi.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                pi.name = "pin";
                pi.type = PropertyInfo.STRING_CLASS;
                // A null pin is replaced by SoapPrimitive.i before it is added; amount gets the
                // same treatment below.
                pi.setValue(pin != null?pin:SoapPrimitive.i);         
                request.addProperty(pi);
                
                PropertyInfo ti = new PropertyInfo();
                ti.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                ti.name = "transactionId";
                ti.type = PropertyInfo.STRING_CLASS;
                // Unlike pin and amount, transactionId is passed as is, even when null.
                ti.setValue(transactionId);         
                request.addProperty(ti);
                
                PropertyInfo ai = new PropertyInfo();
                ai.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                ai.name = "amount";
                ai.type = PropertyInfo.STRING_CLASS;
                ai.setValue(amount != null?amount:SoapPrimitive.i);         
                request.addProperty(ai);
                
                return envelope;
            }
            
            @Override
            public Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object resultObject) {
            	// Converts the ApproveSaleResult element to TransactionStatusWs, or returns null
            	// if getResult finds no match.
            	return PublicSoap.this.getResult(TransactionStatusWs.class, resultObject, "ApproveSaleResult", envelope);
            }
        }
        , "http://www.mpay.si/mgw/ekanali/public/2007/03/29/ApproveSale"
        , holder);
    }
	
	/**
	 * Returns the started task; the outcome reaches callback.Completed, and errors arrive in its
	 * Exception field rather than being thrown.
	 */
	public AsyncTask<Void, Void, OperationResult<TransactionStatusWs>> ApproveSaleAsync(final String pin, final String transactionId, final String amount) {
		return executeAsync(new Functions.IFunc<TransactionStatusWs>() {
			@Override
			public TransactionStatusWs Func() throws Exception {
				return ApproveSale(pin, transactionId, amount);
			}});
    }
	
	/**
	 * Sends pin, with the same null substitution as ApproveSale, and transactionId, passed as is;
	 * the result comes from CancelTransactionResult.
	 */
	public TransactionCancellationWs CancelTransaction(final String pin, final String transactionId) throws Exception { 
    final PaymentHolder holder = new PaymentHolder();
    return (TransactionCancellationWs) execute(new IWcfMethod(){
            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
            	ExtendedSoapSerializationEnvelope envelope = createEnvelope();
                final SoapObject request = new SoapObject("http://www.mpay.si/mgw/ekanali/public/2007/03/29", "CancelTransaction");
                envelope.setOutputSoapObject(request);
                
                PropertyInfo pi = new PropertyInfo();
                pi.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                pi.name = "pin";
                pi.type = PropertyInfo.STRING_CLASS;
                pi.setValue(pin != null?pin:SoapPrimitive.i);         
                request.addProperty(pi);
                
                PropertyInfo ti = new PropertyInfo();
                ti.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                ti.name = "transactionId";
                ti.type = PropertyInfo.STRING_CLASS;
                ti.setValue(transactionId);         
                request.addProperty(ti);
                
                return envelope;
            }
            
            @Override
            public Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object resultObject) {
            	return PublicSoap.this.getResult(TransactionCancellationWs.class, resultObject, "CancelTransactionResult", envelope);
            }
        }
        , "http://www.mpay.si/mgw/ekanali/public/2007/03/29/CancelTransaction"
        , holder);
    }
	
	/**
	 * Background wrapper for CancelTransaction, reporting through callback.
	 */
	public AsyncTask<Void, Void, OperationResult<TransactionCancellationWs>> CancelTransactionAsync(final String pin, final String transactionId) {
		return executeAsync(new Functions.IFunc<TransactionCancellationWs>() {
			@Override
			public TransactionCancellationWs Func() throws Exception {
				return CancelTransaction(pin, transactionId);
			}});
    }
	
	/**
	 * Sends the current pin and newPin, each replaced by SoapPrimitive.i when null, and converts
	 * ChangePinResult to ChangePinWs.
	 */
	public ChangePinWs ChangePin(final String pin, final String newPin) throws Exception { 
    final PaymentHolder holder = new PaymentHolder();
    return (ChangePinWs) execute(new IWcfMethod(){
            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
            	ExtendedSoapSerializationEnvelope envelope = createEnvelope();
                final SoapObject request = new SoapObject("http://www.mpay.si/mgw/ekanali/public/2007/03/29", "ChangePin");
                envelope.setOutputSoapObject(request);
                
                PropertyInfo pi = new PropertyInfo();
                pi.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                pi.name = "pin";
                pi.type = PropertyInfo.STRING_CLASS;
                pi.setValue(pin != null?pin:SoapPrimitive.i);         
                request.addProperty(pi);
                
                PropertyInfo npi = new PropertyInfo();
                npi.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                npi.name = "newPin";
                npi.type = PropertyInfo.STRING_CLASS;
                npi.setValue(newPin != null?newPin:SoapPrimitive.i);         
                request.addProperty(npi);
                
                return envelope;
            }
            
            @Override
            public Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object resultObject) {
            	return PublicSoap.this.getResult(ChangePinWs.class, resultObject, "ChangePinResult", envelope);
            }
        }
        , "http://www.mpay.si/mgw/ekanali/public/2007/03/29/ChangePin"
        , holder);
    }
	
	/**
	 * Background wrapper for ChangePin, reporting through callback.
	 */
	public AsyncTask<Void, Void, OperationResult<ChangePinWs>> ChangePinAsync(final String pin, final String newPin) {
		return executeAsync(new Functions.IFunc<ChangePinWs>() {
			@Override
			public ChangePinWs Func() throws Exception {
				return ChangePin(pin, newPin);
			}});
    }
	
	/**
	 * The one operation with non-string parameters: delayedSale goes as a boolean and delayTimeOut
	 * as an integer, after the three strings pin, amount and externalReferenceId.
	 */
	public TokenObject GetToken(final String pin, final String amount, final String externalReferenceId, final Boolean delayedSale, final Integer delayTimeOut) throws Exception { 
    final PaymentHolder holder = new PaymentHolder();
    return (TokenObject) execute(new IWcfMethod(){
            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
            	ExtendedSoapSerializationEnvelope envelope = createEnvelope();
                final SoapObject request = new SoapObject("http://www.mpay.si/mgw/ekanali/public/2007/03/29", "GetToken");
                envelope.setOutputSoapObject(request);
                PropertyInfo pi = new PropertyInfo();
                pi.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                pi.name = "pin";
                pi.type = PropertyInfo.STRING_CLASS;
                pi.setValue(pin != null?pin:SoapPrimitive.i);         
                request.addProperty(pi);
                
                PropertyInfo ai = new PropertyInfo();
                ai.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                ai.name = "amount";
                ai.type = PropertyInfo.STRING_CLASS;
                ai.setValue(amount != null?amount:SoapPrimitive.i);         
                request.addProperty(ai);
                
                PropertyInfo erii = new PropertyInfo();
                erii.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                erii.name = "externalReferenceId";
                erii.type = PropertyInfo.STRING_CLASS;
                erii.setValue(externalReferenceId != null?externalReferenceId:SoapPrimitive.i);         
                request.addProperty(erii);
                
                PropertyInfo dsi = new PropertyInfo();
                dsi.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                dsi.name = "delayedSale";
                dsi.type = PropertyInfo.BOOLEAN_CLASS;
                // The boxed Boolean is set as is, with no substitution when null; delayTimeOut
                // below is handled the same way.
                dsi.setValue(delayedSale);         
                request.addProperty(dsi);
                
                PropertyInfo dti = new PropertyInfo();
                dti.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                dti.name = "delayTimeOut";
                dti.type = PropertyInfo.INTEGER_CLASS;
                dti.setValue(delayTimeOut);         
                request.addProperty(dti);
                
                return envelope;
            }
            
            
            @Override
            public Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object resultObject) {
            	// Converts GetTokenResult into TokenObject.
            	return PublicSoap.this.getResult(TokenObject.class, resultObject, "GetTokenResult", envelope);
            }
        }
        , "http://www.mpay.si/mgw/ekanali/public/2007/03/29/GetToken"
        , holder);
    }
	
	/**
	 * Background wrapper for GetToken; the boxed arguments are captured as given.
	 */
	public AsyncTask<Void, Void, OperationResult<TokenObject>> GetTokenAsync(final String pin, final String amount, final String externalReferenceId, final Boolean delayedSale, final Integer delayTimeOut) {
		return executeAsync(new Functions.IFunc<TokenObject>() {
			@Override
			public TokenObject Func() throws Exception {
				return GetToken(pin, amount, externalReferenceId, delayedSale, delayTimeOut);
			}});
    }
	
	/**
	 * Sends pin and date as strings; date is passed through unformatted, so the caller must supply
	 * the form the service expects.
	 */
	public TransactionListWs GetTransactionList(final String pin, final String date) throws Exception { 
    final PaymentHolder holder = new PaymentHolder();
    return (TransactionListWs) execute(new IWcfMethod(){
            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
            	ExtendedSoapSerializationEnvelope envelope = createEnvelope();
                final SoapObject request = new SoapObject("http://www.mpay.si/mgw/ekanali/public/2007/03/29", "GetTransactionList");
                envelope.setOutputSoapObject(request);
                
                PropertyInfo pi = new PropertyInfo();
                pi.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                pi.name = "pin";
                pi.type = PropertyInfo.STRING_CLASS;
                pi.setValue(pin != null?pin:SoapPrimitive.i);         
                request.addProperty(pi);
                
                PropertyInfo dti = new PropertyInfo();
                dti.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                dti.name = "date";
                dti.type = PropertyInfo.STRING_CLASS;
                dti.setValue(date != null?date:SoapPrimitive.i);         
                request.addProperty(dti);

                return envelope;
            }
            
            @Override
            public Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object resultObject) {
            	return PublicSoap.this.getResult(TransactionListWs.class, resultObject, "GetTransactionListResult", envelope);
            }
        }
        , "http://www.mpay.si/mgw/ekanali/public/2007/03/29/GetTransactionList"
        , holder);
    }
	
	/**
	 * Background wrapper for GetTransactionList, reporting through callback.
	 */
	public AsyncTask<Void, Void, OperationResult<TransactionListWs>> GetTransactionListAsync(final String pin, final String date) {
		return executeAsync(new Functions.IFunc<TransactionListWs>() {
			@Override
			public TransactionListWs Func() throws Exception {
				return GetTransactionList(pin, date);
			}});
    }
	
	/**
	 * Sends pin and transactionId, the latter without null substitution, and converts
	 * GetTransactionStatusResult into TransactionDetailsWs.
	 */
	public TransactionDetailsWs GetTransactionStatus(final String pin, final String transactionId) throws Exception { 
    final PaymentHolder holder = new PaymentHolder();
    return (TransactionDetailsWs) execute(new IWcfMethod(){
            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
            	ExtendedSoapSerializationEnvelope envelope = createEnvelope();
                final SoapObject request = new SoapObject("http://www.mpay.si/mgw/ekanali/public/2007/03/29", "GetTransactionStatus");
                envelope.setOutputSoapObject(request);
                
                PropertyInfo pi = new PropertyInfo();
                pi.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                pi.name = "pin";
                pi.type = PropertyInfo.STRING_CLASS;
                pi.setValue(pin != null?pin:SoapPrimitive.i);         
                request.addProperty(pi);
                
                PropertyInfo ti = new PropertyInfo();
                ti.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                ti.name = "transactionId";
                ti.type = PropertyInfo.STRING_CLASS;
                ti.setValue(transactionId);         
                request.addProperty(ti);

                return envelope;
            }
            
            @Override
            public Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object resultObject) {
            	return PublicSoap.this.getResult(TransactionDetailsWs.class, resultObject, "GetTransactionStatusResult", envelope);
            }
        }
        , "http://www.mpay.si/mgw/ekanali/public/2007/03/29/GetTransactionStatus"
        , holder);
    }
	
	/**
	 * Background wrapper for GetTransactionStatus, reporting through callback.
	 */
	public AsyncTask<Void, Void, OperationResult<TransactionDetailsWs>> GetTransactionStatusAsync(final String pin, final String transactionId) {
		return executeAsync(new Functions.IFunc<TransactionDetailsWs>() {
			@Override
			public TransactionDetailsWs Func() throws Exception {
				return GetTransactionStatus(pin, transactionId);
			}});
    }
	
	/**
	 * Single-parameter operation: only pin is sent, and LogInResult is converted into LogInWs.
	 */
	public LogInWs LogIn(final String pin) throws Exception { 
    final PaymentHolder holder = new PaymentHolder();
    return (LogInWs) execute(new IWcfMethod(){
            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
            	ExtendedSoapSerializationEnvelope envelope = createEnvelope();
                final SoapObject request = new SoapObject("http://www.mpay.si/mgw/ekanali/public/2007/03/29", "LogIn");
                envelope.setOutputSoapObject(request);
                
                PropertyInfo pi = new PropertyInfo();
                pi.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                pi.name = "pin";
                pi.type = PropertyInfo.STRING_CLASS;
                pi.setValue(pin != null?pin:SoapPrimitive.i);         
                request.addProperty(pi);

                return envelope;
            }
            
            @Override
            public Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object resultObject) {
            	return PublicSoap.this.getResult(LogInWs.class, resultObject, "LogInResult", envelope);
            }
        }
        , "http://www.mpay.si/mgw/ekanali/public/2007/03/29/LogIn"
        , holder);
    }
	
	/**
	 * Background wrapper for LogIn, reporting through callback.
	 */
	public AsyncTask<Void, Void, OperationResult<LogInWs>> LogInAsync(final String pin) {
		return executeAsync(new Functions.IFunc<LogInWs>() {
			@Override
			public LogInWs Func() throws Exception {
				return LogIn(pin);
			}});
    }
	
	/**
	 * Takes a referenceId, replaced by SoapPrimitive.i when null, instead of a transactionId. It
	 * returns the same TransactionCancellationWs type as CancelTransaction but reads it from
	 * ReverseResult.
	 */
	public TransactionCancellationWs Reverse(final String pin, final String referenceId) throws Exception { 
    final PaymentHolder holder = new PaymentHolder();
    return (TransactionCancellationWs) execute(new IWcfMethod(){
            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
            	ExtendedSoapSerializationEnvelope envelope = createEnvelope();
                final SoapObject request = new SoapObject("http://www.mpay.si/mgw/ekanali/public/2007/03/29", "Reverse");
                envelope.setOutputSoapObject(request);
                
                PropertyInfo pi = new PropertyInfo();
                pi.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                pi.name = "pin";
                pi.type = PropertyInfo.STRING_CLASS;
                pi.setValue(pin != null?pin:SoapPrimitive.i);         
                request.addProperty(pi);
                
                PropertyInfo ri = new PropertyInfo();
                ri.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                ri.name = "referenceId";
                ri.type = PropertyInfo.STRING_CLASS;
                ri.setValue(referenceId != null?referenceId:SoapPrimitive.i);         
                request.addProperty(ri);

                return envelope;
            }
            
            @Override
            public Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object resultObject) {
            	return PublicSoap.this.getResult(TransactionCancellationWs.class, resultObject, "ReverseResult", envelope);
            }
        }
        , "http://www.mpay.si/mgw/ekanali/public/2007/03/29/Reverse"
        , holder);
    }
	
	/**
	 * Background wrapper for Reverse, reporting through callback.
	 */
	public AsyncTask<Void, Void, OperationResult<TransactionCancellationWs>> ReverseAsync(final String pin, final String referenceId) {
		return executeAsync(new Functions.IFunc<TransactionCancellationWs>() {
			@Override
			public TransactionCancellationWs Func() throws Exception {
				return Reverse(pin, referenceId);
			}});
    }
	
	/**
	 * Takes the same parameters as ApproveSale, including the unsubstituted transactionId, but
	 * returns TransactionDetailsWs read from SaleResult.
	 */
	public TransactionDetailsWs Sale(final String pin, final String transactionId, final String amount) throws Exception { 
    final PaymentHolder holder = new PaymentHolder();
    return (TransactionDetailsWs) execute(new IWcfMethod(){
            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
            	ExtendedSoapSerializationEnvelope envelope = createEnvelope();
                final SoapObject request = new SoapObject("http://www.mpay.si/mgw/ekanali/public/2007/03/29", "Sale");
                envelope.setOutputSoapObject(request);
                
                PropertyInfo pi = new PropertyInfo();
                pi.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                pi.name = "pin";
                pi.type = PropertyInfo.STRING_CLASS;
                pi.setValue(pin != null?pin:SoapPrimitive.i);         
                request.addProperty(pi);
                
                PropertyInfo ti = new PropertyInfo();
                ti.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                ti.name = "transactionId";
                ti.type = PropertyInfo.STRING_CLASS;
                ti.setValue(transactionId);         
                request.addProperty(ti);
                
                PropertyInfo ai = new PropertyInfo();
                ai.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                ai.name = "amount";
                ai.type = PropertyInfo.STRING_CLASS;
                ai.setValue(amount != null?amount:SoapPrimitive.i);         
                request.addProperty(ai);
                
                return envelope;
            }
            
            @Override
            public Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object resultObject) {
            	return PublicSoap.this.getResult(TransactionDetailsWs.class, resultObject, "SaleResult", envelope);
            }
        }
        , "http://www.mpay.si/mgw/ekanali/public/2007/03/29/Sale"
        , holder);
    }
	
	/**
	 * Background wrapper for Sale, reporting through callback.
	 */
	public AsyncTask<Void, Void, OperationResult<TransactionDetailsWs>> SaleAsync(final String pin, final String transactionId, final String amount) {
		return executeAsync(new Functions.IFunc<TransactionDetailsWs>() {
			@Override
			public TransactionDetailsWs Func() throws Exception {
				return Sale(pin, transactionId, amount);
			}});
    }
	
}
