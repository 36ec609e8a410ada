/*
 * Wraps nine operations of one SOAP 1.2 payment web service as blocking methods, each paired with
 * an Async variant that runs it on an Android AsyncTask. Each blocking method builds an anonymous
 * IWcfMethod: its CreateSoapEnvelope fills a ksoap2 request with named, namespaced string, boolean
 * or integer properties, and its ProcessResult pulls the operation's Result element out of the
 * response through getResult. execute ties them together: it makes a fresh transport from url and
 * timeOut, sends the envelope with the shared httpHeaders, and logs dumps when enableLogging is
 * set. It then turns a SoapFault body into an exception and otherwise hands the body to
 * ProcessResult, while the Async variants only wrap the blocking call and report through the
 * IServiceEvents callback.
 */
package eu.ralsaren.webservice.moneta;

import eu.ralsaren.webservice.valu.IServiceEvents;

import eu.ralsaren.webservice.valu.Functions;

import eu.ralsaren.webservice.valu.ExtendedSoapSerializationEnvelope;

import android.os.AsyncTask;
import android.util.Log;

import app.model.PaymentHolder;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapFault;

import org.ksoap2.transport.Transport;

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

public class PublicSoap12
{
	
	/**
	 * Endpoint read by createTransport on every call; the constructors taking serviceUrl replace
	 * it, and the scheme of whatever is stored here picks the HTTPS or the plain HTTP transport.
	 */
	String url = "https://eterminal.moneta.si/mpay.mgw.public/public.asmx";
	/**
	 * Extra HTTP headers sent with every request from this instance; sendRequest passes them to
	 * the transport unchanged, so a null list is handed on as null.
	 */
	public List<HeaderProperty> httpHeaders;	
	/**
	 * Receives Starting and Completed from every task built by executeAsync; the no-argument
	 * constructor leaves it null, so the Async methods need an instance built with a callback.
	 */
	IServiceEvents callback;
	/**
	 * Handed to each new transport as its timeout; it is read on every call, so only requests made
	 * after a change see the new value.
	 */
	int timeOut = 60000;
	/**
	 * When true, execute turns on the transport's debug flag so the raw request and response are
	 * logged after each call, whether it succeeded or threw.
	 */
	public boolean enableLogging;
	
	public PublicSoap12()
	{		
	}
	
	public PublicSoap12(IServiceEvents eventsCallback)
	{
		callback = eventsCallback;
	}
	
	public PublicSoap12(IServiceEvents eventsCallback, String serviceUrl)
	{
		callback = eventsCallback;
		url = serviceUrl;
	}
	
	/**
	 * The parameter shadows the field, hence this.timeOut; the other constructors keep the 60000
	 * default.
	 */
	public PublicSoap12(IServiceEvents eventsCallback, String serviceUrl, int timeOut)
	{
		callback = eventsCallback;
		url = serviceUrl;
		this.timeOut = timeOut;
	}
	
	
	/**
	 * Sends ApproveSale with pin, transactionId and amount and returns the ApproveSaleResult
	 * element converted to TransactionStatusWs, or null when the response holds nothing by that
	 * name. Blocks the calling thread for the whole round trip; a SoapFault reply is rethrown
	 * through convertToException, and transport or parse failures propagate as thrown.
	 */
	public TransactionStatusWs ApproveSale(final String pin, 
                   final String transactionId, 
                   final String amount) throws Exception
	{
		// Each call gets its own PaymentHolder, which execute passes through to the transport's
		// callWithListener.
		PaymentHolder holder = new PaymentHolder();
		
		Object operationResponse = execute(new IWcfMethod() 
		{
			public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() 
			{
				// createEnvelope is called afresh per call, so no envelope state is shared between
				// requests.
				ExtendedSoapSerializationEnvelope envelope = createEnvelope();     
				final String NAMESPACE = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
				final String METHOD_NAME = "ApproveSale";
				
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

				// The request is attached before its properties are added; the envelope keeps the
				// reference, so the properties added below still end up in the body.
				envelope.setOutputSoapObject(request);

				// Every property carries the request's namespace, so each parameter is written as
				// an element qualified in the operation's namespace.
				PropertyInfo _pin = new PropertyInfo();				
				_pin.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";				
				_pin.name = "pin";
				_pin.type = PropertyInfo.STRING_CLASS;
				// A null pin or amount is replaced by SoapPrimitive.NullSkip, but transactionId is passed
				// as given, null included.
				_pin.setValue(pin != null ? pin : SoapPrimitive.NullSkip);
				request.addProperty(_pin);

				PropertyInfo _transactionId = new PropertyInfo();				
				_transactionId.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";				
				_transactionId.name = "transactionId";
				_transactionId.type = PropertyInfo.STRING_CLASS;
				_transactionId.setValue(transactionId);
				request.addProperty(_transactionId);

				PropertyInfo _amount = new PropertyInfo();				
				_amount.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";				
				_amount.name = "amount";
				_amount.type = PropertyInfo.STRING_CLASS;
				_amount.setValue(amount != null ? amount : SoapPrimitive.NullSkip);
				request.addProperty(_amount);

				return envelope;
			}

			// result is the response body once execute has ruled out a SoapFault; getResult looks
			// for an ApproveSaleResult child in it, or takes the body itself when it has that
			// name.
			public Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object result) 
			{
				return (TransactionStatusWs) getResult(TransactionStatusWs.class, result, "ApproveSaleResult", envelope);
			}

		}, 
		"http://www.mpay.si/mgw/ekanali/public/2007/03/29" + "/" + "ApproveSale",
		holder
    );
		
	    // A cast of null succeeds, so an absent result element reaches the caller as null rather
	    // than as an exception.
	    return (TransactionStatusWs)operationResponse;
   }

   /**
    * Runs ApproveSale on an AsyncTask and returns the task already started; failures never throw
    * here but come back in the OperationResult passed to callback.Completed.
    */
   public AsyncTask<Void, Void, OperationResult<TransactionStatusWs>> ApproveSaleAsync(final String pin,       
                      final String transactionId,       
                      final String amount)
   {
	   // executeAsync supplies the threading and the callbacks; this IFunc only forwards the
	   // captured arguments.
	   return executeAsync(new Functions.IFunc<TransactionStatusWs>() 
		{
			@Override
			public TransactionStatusWs Func() throws Exception 
			{
				// The captured final parameters are read on the background thread, with the values
				// they had when ApproveSaleAsync was called.
				return ApproveSale(pin, transactionId, amount);
			}
					
		});
   }
	
	
	/**
	 * Same request shape as ApproveSale without the amount; the reply is read from
	 * CancelTransactionResult into TransactionCancellationWs, the type Reverse returns as well.
	 */
	public TransactionCancellationWs CancelTransaction(final String pin, 
                           final String transactionId) throws Exception
	{
		PaymentHolder holder = new PaymentHolder();
		
		Object operationResponse = execute(new IWcfMethod() 
		{
			public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() 
			{
				ExtendedSoapSerializationEnvelope envelope = createEnvelope();     
				final String NAMESPACE = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
				final String METHOD_NAME = "CancelTransaction";
				
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

				envelope.setOutputSoapObject(request);

				PropertyInfo _pin = new PropertyInfo();				
				_pin.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";				
				_pin.name = "pin";
				_pin.type = PropertyInfo.STRING_CLASS;
				_pin.setValue(pin != null ? pin : SoapPrimitive.NullSkip);
				request.addProperty(_pin);

				PropertyInfo _transactionId = new PropertyInfo();				
				_transactionId.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";				
				_transactionId.name = "transactionId";
				_transactionId.type = PropertyInfo.STRING_CLASS;
				_transactionId.setValue(transactionId);
				request.addProperty(_transactionId);

				return envelope;
			}

			public Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object result) 
			{
				return (TransactionCancellationWs) getResult(TransactionCancellationWs.class, result, "CancelTransactionResult", envelope);
			}

		}, 
		"http://www.mpay.si/mgw/ekanali/public/2007/03/29" + "/" + "CancelTransaction",
		holder
    );
		
	    return (TransactionCancellationWs)operationResponse;
   }

   /**
    * CancelTransaction on a background task; the returned AsyncTask is already executing, so
    * calling execute on it again would throw.
    */
   public AsyncTask<Void, Void, OperationResult<TransactionCancellationWs>> CancelTransactionAsync(final String pin,
                       final String transactionId)
   {
	   return executeAsync(new Functions.IFunc<TransactionCancellationWs>() 
		{
			@Override
			public TransactionCancellationWs Func() throws Exception 
			{
				return CancelTransaction(pin, transactionId);
			}
					
		});
   }
	
	
	/**
	 * Sends the current pin and newPin, each replaced by NullSkip when null, and returns
	 * ChangePinResult converted to ChangePinWs.
	 */
	public ChangePinWs ChangePin(final String pin, 
                 final String newPin) throws Exception
	{
		PaymentHolder holder = new PaymentHolder();
		
		Object operationResponse = execute(new IWcfMethod() 
		{
			public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() 
			{
				ExtendedSoapSerializationEnvelope envelope = createEnvelope();     
				final String NAMESPACE = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
				final String METHOD_NAME = "ChangePin";
				
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

				envelope.setOutputSoapObject(request);

				PropertyInfo _pin = new PropertyInfo();				
				_pin.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";				
				_pin.name = "pin";
				_pin.type = PropertyInfo.STRING_CLASS;
				_pin.setValue(pin != null ? pin : SoapPrimitive.NullSkip);
				request.addProperty(_pin);

				PropertyInfo _newPin = new PropertyInfo();				
				_newPin.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";				
				_newPin.name = "newPin";
				_newPin.type = PropertyInfo.STRING_CLASS;
				_newPin.setValue(newPin != null ? newPin : SoapPrimitive.NullSkip);
				request.addProperty(_newPin);

				return envelope;
			}

			public Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object result) 
			{
				return (ChangePinWs) getResult(ChangePinWs.class, result, "ChangePinResult", envelope);
			}

		}, 
		"http://www.mpay.si/mgw/ekanali/public/2007/03/29" + "/" + "ChangePin",
		holder
    );
		
	    return (ChangePinWs)operationResponse;
   }

   public AsyncTask<Void, Void, OperationResult<ChangePinWs>> ChangePinAsync(final String pin,
                     final String newPin)
   {
	   return executeAsync(new Functions.IFunc<ChangePinWs>() 
		{
			@Override
			public ChangePinWs Func() throws Exception 
			{
				return ChangePin(pin, newPin);
			}
					
		});
   }
	
	
	/**
	 * The only operation with non-string parameters: delayedSale and delayTimeOut are typed as
	 * boolean and integer properties, while the three strings get the usual NullSkip substitution.
	 */
	public TokenObject GetToken(final String pin, 
                final String amount, 
                final String externalReferenceId, 
                final Boolean delayedSale, 
                final Integer delayTimeOut) throws Exception
	{
		PaymentHolder holder = new PaymentHolder();
		
		Object operationResponse = execute(new IWcfMethod() 
		{
			public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() 
			{
				ExtendedSoapSerializationEnvelope envelope = createEnvelope();     
				final String NAMESPACE = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
				final String METHOD_NAME = "GetToken";
				
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

				envelope.setOutputSoapObject(request);

				PropertyInfo _pin = new PropertyInfo();				
				_pin.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";				
				_pin.name = "pin";
				_pin.type = PropertyInfo.STRING_CLASS;
				_pin.setValue(pin != null ? pin : SoapPrimitive.NullSkip);
				request.addProperty(_pin);

				PropertyInfo _amount = new PropertyInfo();				
				_amount.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";				
				_amount.name = "amount";
				_amount.type = PropertyInfo.STRING_CLASS;
				_amount.setValue(amount != null ? amount : SoapPrimitive.NullSkip);
				request.addProperty(_amount);

				PropertyInfo _externalReferenceId = new PropertyInfo();				
				_externalReferenceId.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";				
				_externalReferenceId.name = "externalReferenceId";
				_externalReferenceId.type = PropertyInfo.STRING_CLASS;
				_externalReferenceId.setValue(externalReferenceId != null ? externalReferenceId : SoapPrimitive.NullSkip);
				request.addProperty(_externalReferenceId);

				PropertyInfo _delayedSale = new PropertyInfo();				
				_delayedSale.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";				
				_delayedSale.name = "delayedSale";
				_delayedSale.type = PropertyInfo.BOOLEAN_CLASS;
				// Boolean and Integer values are set as given, with no NullSkip substitution, so a
				// null delayedSale or delayTimeOut goes into the request as null.
				_delayedSale.setValue(delayedSale);
				request.addProperty(_delayedSale);

				PropertyInfo _delayTimeOut = new PropertyInfo();				
				_delayTimeOut.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";				
				_delayTimeOut.name = "delayTimeOut";
				_delayTimeOut.type = PropertyInfo.INTEGER_CLASS;
				_delayTimeOut.setValue(delayTimeOut);
				request.addProperty(_delayTimeOut);

				return envelope;
			}

			public Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object result) 
			{
				return (TokenObject) getResult(TokenObject.class, result, "GetTokenResult", envelope);
			}

		}, 
		"http://www.mpay.si/mgw/ekanali/public/2007/03/29" + "/" + "GetToken",
		holder
    );
		
	    return (TokenObject)operationResponse;
   }

   /**
    * The boxed delayedSale and delayTimeOut are captured as given, so a null reaches GetToken
    * unchanged.
    */
   public AsyncTask<Void, Void, OperationResult<TokenObject>> GetTokenAsync(final String pin,       
                   final String amount,       
                   final String externalReferenceId,       
                   final Boolean delayedSale,       
                   final Integer delayTimeOut)
   {
	   return executeAsync(new Functions.IFunc<TokenObject>() 
		{
			@Override
			public TokenObject Func() throws Exception 
			{
				return GetToken(pin, amount, externalReferenceId, delayedSale, delayTimeOut);
			}
					
		});
   }
	
	
	/**
	 * date is sent as a plain string with no formatting or parsing here, so callers supply it
	 * already formatted; the reply is read from GetTransactionListResult.
	 */
	public TransactionListWs GetTransactionList(final String pin, 
                        final String date) throws Exception
	{
		PaymentHolder holder = new PaymentHolder();
		
		Object operationResponse = execute(new IWcfMethod() 
		{
			public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() 
			{
				ExtendedSoapSerializationEnvelope envelope = createEnvelope();     
				final String NAMESPACE = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
				final String METHOD_NAME = "GetTransactionList";
				
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

				envelope.setOutputSoapObject(request);

				PropertyInfo _pin = new PropertyInfo();				
				_pin.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";				
				_pin.name = "pin";
				_pin.type = PropertyInfo.STRING_CLASS;
				_pin.setValue(pin != null ? pin : SoapPrimitive.NullSkip);
				request.addProperty(_pin);

				PropertyInfo _date = new PropertyInfo();				
				_date.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";				
				_date.name = "date";
				_date.type = PropertyInfo.STRING_CLASS;
				_date.setValue(date != null ? date : SoapPrimitive.NullSkip);
				request.addProperty(_date);

				return envelope;
			}

			public Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object result) 
			{
				return (TransactionListWs) getResult(TransactionListWs.class, result, "GetTransactionListResult", envelope);
			}

		}, 
		"http://www.mpay.si/mgw/ekanali/public/2007/03/29" + "/" + "GetTransactionList",
		holder
    );
		
	    return (TransactionListWs)operationResponse;
   }

   public AsyncTask<Void, Void, OperationResult<TransactionListWs>> GetTransactionListAsync(final String pin,
                       final String date)
   {
	   return executeAsync(new Functions.IFunc<TransactionListWs>() 
		{
			@Override
			public TransactionListWs Func() throws Exception 
			{
				return GetTransactionList(pin, date);
			}
					
		});
   }
	
	
	/**
	 * Sends the same pin and transactionId request as CancelTransaction but reads
	 * GetTransactionStatusResult into TransactionDetailsWs, the type Sale also returns.
	 */
	public TransactionDetailsWs GetTransactionStatus(final String pin, 
                         final String transactionId) throws Exception
	{
		PaymentHolder holder = new PaymentHolder();
		
		Object operationResponse = execute(new IWcfMethod() 
		{
			public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() 
			{
				ExtendedSoapSerializationEnvelope envelope = createEnvelope();     
				final String NAMESPACE = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
				final String METHOD_NAME = "GetTransactionStatus";
				
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

				envelope.setOutputSoapObject(request);

				PropertyInfo _pin = new PropertyInfo();				
				_pin.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";				
				_pin.name = "pin";
				_pin.type = PropertyInfo.STRING_CLASS;
				_pin.setValue(pin != null ? pin : SoapPrimitive.NullSkip);
				request.addProperty(_pin);

				PropertyInfo _transactionId = new PropertyInfo();				
				_transactionId.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";				
				_transactionId.name = "transactionId";
				_transactionId.type = PropertyInfo.STRING_CLASS;
				_transactionId.setValue(transactionId);
				request.addProperty(_transactionId);

				return envelope;
			}

			public Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object result) 
			{
				return (TransactionDetailsWs) getResult(TransactionDetailsWs.class, result, "GetTransactionStatusResult", envelope);
			}

		}, 
		"http://www.mpay.si/mgw/ekanali/public/2007/03/29" + "/" + "GetTransactionStatus",
		holder
    );
		
	    return (TransactionDetailsWs)operationResponse;
   }

   public AsyncTask<Void, Void, OperationResult<TransactionDetailsWs>> GetTransactionStatusAsync(final String pin,
                           final String transactionId)
   {
	   return executeAsync(new Functions.IFunc<TransactionDetailsWs>() 
		{
			@Override
			public TransactionDetailsWs Func() throws Exception 
			{
				return GetTransactionStatus(pin, transactionId);
			}
					
		});
   }
	
	
	/**
	 * The only single-parameter operation; returns LogInResult converted to LogInWs.
	 */
	public LogInWs LogIn(final String pin) throws Exception
	{
		PaymentHolder holder = new PaymentHolder();
		
		Object operationResponse = execute(new IWcfMethod() 
		{
			public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() 
			{
				ExtendedSoapSerializationEnvelope envelope = createEnvelope();     
				final String NAMESPACE = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
				final String METHOD_NAME = "LogIn";
				
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

				envelope.setOutputSoapObject(request);

				PropertyInfo _pin = new PropertyInfo();				
				_pin.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";				
				_pin.name = "pin";
				_pin.type = PropertyInfo.STRING_CLASS;
				_pin.setValue(pin != null ? pin : SoapPrimitive.NullSkip);
				request.addProperty(_pin);

				return envelope;
			}

			public Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object result) 
			{
				return (LogInWs) getResult(LogInWs.class, result, "LogInResult", envelope);
			}

		}, 
		"http://www.mpay.si/mgw/ekanali/public/2007/03/29" + "/" + "LogIn",
		holder
    );
		
	    return (LogInWs)operationResponse;
   }

   public AsyncTask<Void, Void, OperationResult<LogInWs>> LogInAsync(final String pin)
   {
	   return executeAsync(new Functions.IFunc<LogInWs>() 
		{
			@Override
			public LogInWs Func() throws Exception 
			{
				return LogIn(pin);
			}
					
		});
   }
	
	
	/**
	 * Identifies the transaction by referenceId instead of transactionId and reads ReverseResult
	 * into TransactionCancellationWs.
	 */
	public TransactionCancellationWs Reverse(final String pin, 
                      final String referenceId) throws Exception
	{
		PaymentHolder holder = new PaymentHolder();
		
		Object operationResponse = execute(new IWcfMethod() 
		{
			public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() 
			{
				ExtendedSoapSerializationEnvelope envelope = createEnvelope();     
				final String NAMESPACE = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
				final String METHOD_NAME = "Reverse";
				
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

				envelope.setOutputSoapObject(request);

				PropertyInfo _pin = new PropertyInfo();				
				_pin.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";				
				_pin.name = "pin";
				_pin.type = PropertyInfo.STRING_CLASS;
				_pin.setValue(pin != null ? pin : SoapPrimitive.NullSkip);
				request.addProperty(_pin);

				PropertyInfo _referenceId = new PropertyInfo();				
				_referenceId.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";				
				_referenceId.name = "referenceId";
				_referenceId.type = PropertyInfo.STRING_CLASS;
				// A null referenceId is replaced by SoapPrimitive.NullSkip like the pin.
				_referenceId.setValue(referenceId != null ? referenceId : SoapPrimitive.NullSkip);
				request.addProperty(_referenceId);

				return envelope;
			}

			public Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object result) 
			{
				return (TransactionCancellationWs) getResult(TransactionCancellationWs.class, result, "ReverseResult", envelope);
			}

		}, 
		"http://www.mpay.si/mgw/ekanali/public/2007/03/29" + "/" + "Reverse",
		holder
    );
		
	    return (TransactionCancellationWs)operationResponse;
   }

   /**
    * Reverse on an AsyncTask; the outcome, including a SoapFault turned into an exception, arrives
    * in callback.Completed.
    */
   public AsyncTask<Void, Void, OperationResult<TransactionCancellationWs>> ReverseAsync(final String pin,
                       final String referenceId)
   {
	   return executeAsync(new Functions.IFunc<TransactionCancellationWs>() 
		{
			@Override
			public TransactionCancellationWs Func() throws Exception 
			{
				return Reverse(pin, referenceId);
			}
					
		});
   }
	
	
	/**
	 * Same three parameters and null handling as ApproveSale, but the method name and SOAP action
	 * are Sale and the reply is read from SaleResult as TransactionDetailsWs instead of
	 * TransactionStatusWs.
	 */
	public TransactionDetailsWs Sale(final String pin, 
                 final String transactionId, 
                 final String amount) throws Exception
	{
		PaymentHolder holder = new PaymentHolder();
		
		Object operationResponse = execute(new IWcfMethod() 
		{
			public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() 
			{
				ExtendedSoapSerializationEnvelope envelope = createEnvelope();     
				final String NAMESPACE = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
				final String METHOD_NAME = "Sale";
				
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

				envelope.setOutputSoapObject(request);

				PropertyInfo _pin = new PropertyInfo();				
				_pin.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";				
				_pin.name = "pin";
				_pin.type = PropertyInfo.STRING_CLASS;
				_pin.setValue(pin != null ? pin : SoapPrimitive.NullSkip);
				request.addProperty(_pin);

				PropertyInfo _transactionId = new PropertyInfo();				
				_transactionId.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";				
				_transactionId.name = "transactionId";
				_transactionId.type = PropertyInfo.STRING_CLASS;
				_transactionId.setValue(transactionId);
				request.addProperty(_transactionId);

				PropertyInfo _amount = new PropertyInfo();				
				_amount.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";				
				_amount.name = "amount";
				_amount.type = PropertyInfo.STRING_CLASS;
				_amount.setValue(amount != null ? amount : SoapPrimitive.NullSkip);
				request.addProperty(_amount);

				return envelope;
			}

			public Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object result) 
			{
				return (TransactionDetailsWs) getResult(TransactionDetailsWs.class, result, "SaleResult", envelope);
			}

		}, 
		"http://www.mpay.si/mgw/ekanali/public/2007/03/29" + "/" + "Sale",
		holder
    );
		
	    return (TransactionDetailsWs)operationResponse;
   }

   /**
    * Each call starts a new task, so two quick calls send two independent Sale requests.
    */
   public AsyncTask<Void, Void, OperationResult<TransactionDetailsWs>> SaleAsync(final String pin,       
                      final String transactionId,       
                      final String amount)
   {
	   return executeAsync(new Functions.IFunc<TransactionDetailsWs>() 
		{
			@Override
			public TransactionDetailsWs Func() throws Exception 
			{
				return Sale(pin, transactionId, amount);
			}
					
		});
   }
	
	


	/**
	 * Override this function if you want to throw some other Exception,
	 * In case SoapFault was received. 
	 * @param fault SoapFault instance
	 * @param envelope Current envelope
	 * @return Exception instance to be thrown
	 */
	Exception convertToException(SoapFault fault, ExtendedSoapSerializationEnvelope envelope)
	{
		// Only faultstring is kept; the fault code and detail are not carried into the exception.
		return new Exception(fault.faultstring);
	}  
	
	
	/**
	 * Every operation takes its envelope from here, so overriding this changes the SOAP version or
	 * serialization for all nine at once.
	 */
	protected ExtendedSoapSerializationEnvelope createEnvelope() 
	{
		// 120 selects SOAP 1.2
		return new ExtendedSoapSerializationEnvelope(120);
	}

	/**
	 * Builds a new transport per call. For https, take a url with host h, no explicit port and
	 * path /p: getPort() returns -1, so port becomes 443 and the transport gets h, 443 and /p,
	 * with any query part left off by getPath. Any other scheme passes the whole url string.
	 */
	protected Transport createTransport() 
	{
		try 
		{
			URI uri = new URI(url);
			// equalsIgnoreCase lets HTTPS in any letter case pick the secure transport; a url
			// without a scheme has getScheme() null and falls to the plain HTTP branch.
			if ("https".equalsIgnoreCase(uri.getScheme())) 
			{
				int port = uri.getPort() > 0 ? uri.getPort() : 443;
				return new HttpsSoapTransport(uri.getHost(), port, uri.getPath(), timeOut);
			} 
			else 
			{
				return new HttpSoapTransport(url, timeOut);
			}
		}
		catch (URISyntaxException e) 
		{
			// A url that does not parse as a URI is reported with the parse error as its cause.
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * The per-operation half of a call: CreateSoapEnvelope builds the request before sending and
	 * ProcessResult converts the fault-free response body afterwards; execute calls each once, in
	 * that order.
	 */
	interface IWcfMethod 
	{
		ExtendedSoapSerializationEnvelope CreateSoapEnvelope();
	  	Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object result);
	}
	
	/**
	 * Shared blocking path for every operation; returns whatever ProcessResult returns and throws
	 * the converted exception when the body is a SoapFault.
	 */
	protected Object execute(IWcfMethod wcfMethod, String soapAction, PaymentHolder holder) throws Exception 
	{
		Object retObj = null;
		Transport transport = createTransport();
		// Set before sending so that the transport records the dumps the finally block logs.
		transport.debug = enableLogging;
		ExtendedSoapSerializationEnvelope envelope = wcfMethod.CreateSoapEnvelope();
		try 
		{
			// The reply is read afterwards from envelope.bodyIn, which the transport fills while
			// parsing the response.
			sendRequest(soapAction, envelope, transport, holder);
		}
		finally 
		{
			// Runs in finally so the request and any response are logged even when sending throws;
			// the null checks cover a failure before a dump was recorded.
			if (transport.debug) 
			{
			if (transport.requestDump != null) Log.i("requestDump", transport.requestDump);
			if (transport.responseDump != null) Log.i("responseDump", transport.responseDump);
			}
		}

		Object obj = envelope.bodyIn;
		// The fault is checked before ProcessResult so getResult never sees a SoapFault;
		// convertToException decides what is thrown.
		if (obj instanceof SoapFault) 
		{
			throw convertToException(((SoapFault) obj), envelope);
		} 
		else 
		{
			retObj = obj;
		}

		// If bodyIn is null, getResult returns null, and so does the operation.
		return wcfMethod.ProcessResult(envelope, retObj);
	}
	
	/**
	 * Wraps func in an AsyncTask and starts it with execute(), which Android requires to be called
	 * from the UI thread. onPreExecute and onPostExecute run on that thread, so callback.Starting
	 * and callback.Completed do too, while func runs on a background thread.
	 */
	protected <T> AsyncTask<Void, Void, OperationResult<T>> executeAsync(final Functions.IFunc<T> func)
	{
		return new AsyncTask<Void, Void, OperationResult<T>>()
		{
			@Override
			protected void  onPreExecute()
			{
				callback.Starting();
			}
			
			@Override
			protected OperationResult<T> doInBackground(Void... params) 
			{
				OperationResult<T> result = new OperationResult<T>();
				try 
				{					
					// On success only Result is set; for any Exception only Exception is set and
					// the stack trace is printed, so an Exception never escapes the task and
					// Completed still receives a result object.
					result.Result = func.Func();										
				} 
				catch (Exception e) 
				{					
					e.printStackTrace();
					result.Exception = e;
				}								
				return result;
			}				
			
			@Override
            protected void onPostExecute(OperationResult<T> result) 
			{
                callback.Completed(result);
            }
		}.execute();		
	}
	
	/**
	 * Finds propertyName in a response body and converts it to c through envelope.get. A null body
	 * gives null; a SoapPrimitive is converted only if its own name matches; a SoapObject first
	 * yields its child of that name (a null child gives null), else itself if its own name
	 * matches; no match gives null. For example, a body named ApproveSaleResponse holding an
	 * ApproveSaleResult child converts that child.
	 */
	Object getResult(Class c, Object object, String propertyName, ExtendedSoapSerializationEnvelope envelope)
	{
		if(object == null)
			return null;
		
		if(object instanceof SoapPrimitive)
		{
			SoapPrimitive primitive = ((SoapPrimitive)object);
			if(primitive.getName().equals(propertyName))
				return envelope.get(object, c, false);
		}
		else
		{
			SoapObject so = (SoapObject)object;
			if(so.hasProperty(propertyName))
			{
				Object property = so.getProperty(propertyName);
				if(property == null)
					return null;
				return envelope.get(property, c, false);
			}
			// Checked after hasProperty, so a child with the wanted name wins over a match on the
			// object's own name.
			if(so.getName().equals(propertyName))
				return envelope.get(object, c, false);
		}
		return null;
	}
	
	/**
	 * Dispatches by transport type to callWithListener, passing the shared httpHeaders and the
	 * caller's holder. Anything that is not an HttpSoapTransport is cast to HttpsSoapTransport, so
	 * an overridden createTransport must return one of the two.
	 */
	protected List sendRequest  (String soapAction, ExtendedSoapSerializationEnvelope envelope, Transport transport, PaymentHolder holder) throws IOException, XmlPullParserException {

		
		if (transport instanceof HttpSoapTransport) 
		{
			return ((HttpSoapTransport) transport). callWithListener(soapAction, envelope, httpHeaders, null, holder);
		}
		else {
			return ((HttpsSoapTransport) transport). callWithListener(soapAction, envelope, httpHeaders, null, holder);
		}
	}

}
