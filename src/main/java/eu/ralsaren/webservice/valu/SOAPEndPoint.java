/*
 * Calls a SOAP payment service over HTTP or HTTPS with ksoap2, offering each service operation as
 * a blocking method and as an AsyncTask wrapper. Each blocking operation fills an addressing
 * holder with the endpoint url and SOAP action, then hands an IWcfMethod to execute. execute
 * creates a fresh transport, asks the method for its request envelope and sends it through
 * sendRequest. It throws if the body is a SoapFault and otherwise lets the method pull its typed
 * result out via getResult. The Async variants run the blocking call on a background thread
 * through executeAsync and report start and completion to the IServiceEvents callback. url,
 * timeOut, httpHeaders and the logging and MTOM flags are read while each call runs, not captured
 * at construction.
 */
package eu.ralsaren.webservice.valu;

import eu.ralsaren.webservice.tswallet.StornoPaymentRequest;
import eu.ralsaren.webservice.tswallet.StornoPaymentResponse;

import eu.ralsaren.webservice.moneta.OperationResult;

import android.os.AsyncTask;
import android.util.Log;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapFault;

import org.ksoap2.transport.Transport;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import app.ws.AddressingInfo;

import net.calnetra.HttpSoapTransport;
import net.calnetra.HttpsSoapTransport;

import app.model.PaymentHolder;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.xmlpull.v1.XmlPullParserException;

public class SOAPEndPoint {
    /**
     * Per-operation strategy used by execute: one method builds the request envelope and the other
     * turns the decoded body into the operation's response type. Each operation supplies it as an
     * anonymous class.
     */
    interface IWcfMethod
    {
        /**
         * Called once by execute, after the transport is created and before sending. It must
         * return an envelope whose output object is the request element with both parameters
         * already added.
         */
        ExtendedSoapSerializationEnvelope CreateSoapEnvelope();

        /**
         * Receives the envelope after a successful send, together with its bodyIn value, which
         * execute has already checked is not a SoapFault. The return value becomes the operation's
         * result and may be null when getResult finds no matching element.
         */
        Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object result);
    }
    //region Constructor

    public SOAPEndPoint()
    {
    }
    /**
     * Sets only the callback, so url and timeOut keep their field defaults. executeAsync calls
     * callback in onPreExecute and onPostExecute, so the Async methods need a constructor that
     * sets one.
     */
    public SOAPEndPoint(IServiceEvents callback)
    {
        this.callback = callback;
    }
    public SOAPEndPoint(IServiceEvents callback, String url)
    {
        this.callback = callback;
        this.url = url;
    }
    /**
     * timeOut is passed unchanged to whichever transport createTransport builds.
     */
    public SOAPEndPoint(IServiceEvents callback, String url, int timeOut)
    {
        this.callback = callback;
        this.url = url;
        this.timeOut = timeOut;
    }

    //endregion

    //region Fields

    IServiceEvents callback;

    /**
     * Default endpoint when no url is given. With an https scheme, createTransport splits this
     * value into host api.example, port 65150 and path /PaymentAPI.svc/soap.
     */
    String url = "https://api.example:65150/PaymentAPI.svc/soap";
    /**
     * Passed to both transport constructors; its unit is whatever those transports expect.
     */
    int timeOut = 60000;

    /**
     * Extra HTTP headers sent with every request. The list itself is handed to the transport at
     * send time, so entries changed later apply to calls that send afterwards.
     */
    public List<HeaderProperty> httpHeaders = new ArrayList<>();
    /**
     * When true, execute sets the transport's debug flag and logs the raw request and response
     * dumps after each exchange.
     */
    public boolean enableLogging;
    /**
     * Read by createEnvelope for every new envelope to choose its mtomMode.
     */
    public boolean enableMTOM;
    /**
     * Copied onto each new envelope by createEnvelope.
     */
    public boolean createClassesForAny = false;

    //endregion

    //region ServiceOperations

    public AsyncTask<Void, Void, OperationResult<AuthorizePaymentResponse>> AuthorizePaymentAsync(final wsMessageContext messageContext, final AuthorizePaymentRequest request)
    {
        // The returned task has already been started. The call runs on a background thread, and
        // its outcome is delivered to callback.Completed as an OperationResult.
        return executeAsync(new Functions.IFunc<AuthorizePaymentResponse>() {
            public AuthorizePaymentResponse Func() throws Exception {
                // Delegates to the blocking method, so anything it throws is caught in
                // executeAsync and stored in the OperationResult instead of propagating.
                return AuthorizePayment(messageContext, request);
            }
        }, "AuthorizePayment");
    }

    /**
     * Blocking call that does network I/O on the calling thread, so on Android it must not run on
     * the main thread. Transport errors, parse errors and SoapFaults all propagate as exceptions.
     * It returns null when the body holds no AuthorizePaymentResult element and is not named that.
     */
    public AuthorizePaymentResponse AuthorizePayment(final wsMessageContext messageContext, final AuthorizePaymentRequest request) throws Exception
    {
        // The same string is used both as the SOAP action passed to the transport and as the
        // addressing action in the holder, so the two always agree.
        final String _action = "http://tempuri.org/IPaymentAPISoap/AuthorizePayment";
        // The holder carries addressing data through sendRequest to the transport's
        // callWithListener. url is copied into it here, at call time.
        PaymentHolder holder = new PaymentHolder();
        AddressingInfo addr = new AddressingInfo();
        holder.payload = addr;
        addr.to = url;
        // The anonymous address from the WS-Addressing standard: the reply comes back on the same
        // HTTP response, not to a separate endpoint.
        addr.replyTo = "http://www.w3.org/2005/08/addressing/anonymous";
        addr.action = _action;
        addr.enabled = true;
        // execute calls CreateSoapEnvelope and, for a non-fault body, ProcessResult. The cast
        // holds because getResult maps the body to AuthorizePaymentResponse.class or returns null.
        return (AuthorizePaymentResponse)execute(new IWcfMethod(){
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                ExtendedSoapSerializationEnvelope _envelope = createEnvelope();

                // Registers each parameter class under its tempuri.org element name, so the
                // envelope knows how to write and read these types.
                new wsMessageContext(); _envelope.addMapping("http://tempuri.org/", "messageContext", wsMessageContext.class);
                new AuthorizePaymentRequest(); _envelope.addMapping("http://tempuri.org/", "request", AuthorizePaymentRequest.class);
                // The wrapper element's name must equal the operation name in the service
                // contract. It becomes the body's single child, holding the two parameters.
                SoapObject _requestMessage = new SoapObject("http://tempuri.org/", "AuthorizePayment");
                _envelope.setOutputSoapObject(_requestMessage);

                // A null argument is sent as SoapPrimitive.NullSkip, not skipped, so both parameter
                // elements are always present. The namespace and element names must match the
                // service contract exactly.
                PropertyInfo _property0 = new PropertyInfo(); _property0.namespace = "http://tempuri.org/"; _property0.name = "messageContext"; _property0.type = wsMessageContext.class; _property0.setValue(messageContext == null ? SoapPrimitive.NullSkip : messageContext);_requestMessage.addProperty(_property0);
                PropertyInfo _property1 = new PropertyInfo(); _property1.namespace = "http://tempuri.org/"; _property1.name = "request"; _property1.type = AuthorizePaymentRequest.class; _property1.setValue(request == null ? SoapPrimitive.NullSkip : request);_requestMessage.addProperty(_property1);

                return _envelope;
            }

            public Object ProcessResult(ExtendedSoapSerializationEnvelope _envelope, Object _response) {
                // The result is taken from the AuthorizePaymentResult child of the response body,
                // or from the body itself when the body carries that name.
                return (AuthorizePaymentResponse)getResult(AuthorizePaymentResponse.class, _response, "AuthorizePaymentResult", _envelope);
            }
        }, _action, holder);
    }

    /**
     * Same scheme as AuthorizePaymentAsync. The method name passed to executeAsync is copied into
     * OperationResult.MethodName, so callback.Completed can tell which operation finished.
     */
    public AsyncTask<Void, Void, OperationResult<ConfirmPaymentResponse>> ConfirmPaymentAsync(final wsMessageContext messageContext, final ConfirmPaymentRequest request)
    {
        return executeAsync(new Functions.IFunc<ConfirmPaymentResponse>() {
            public ConfirmPaymentResponse Func() throws Exception {
                return ConfirmPayment(messageContext, request);
            }
        }, "ConfirmPayment");
    }

    /**
     * Builds a ConfirmPayment request element with the same two parameter names, messageContext
     * and request, and the same addressing setup as the other operations.
     */
    public ConfirmPaymentResponse ConfirmPayment(final wsMessageContext messageContext, final ConfirmPaymentRequest request) throws Exception
    {
        final String _action = "http://tempuri.org/IPaymentAPISoap/ConfirmPayment";
        PaymentHolder holder = new PaymentHolder();
        AddressingInfo addr = new AddressingInfo();
        holder.payload = addr;
        addr.to = url;
        addr.replyTo = "http://www.w3.org/2005/08/addressing/anonymous";
        addr.action = _action;
        addr.enabled = true;
        return (ConfirmPaymentResponse)execute(new IWcfMethod(){
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                ExtendedSoapSerializationEnvelope _envelope = createEnvelope();

                new wsMessageContext(); _envelope.addMapping("http://tempuri.org/", "messageContext", wsMessageContext.class);
                new ConfirmPaymentRequest(); _envelope.addMapping("http://tempuri.org/", "request", ConfirmPaymentRequest.class);
                SoapObject _requestMessage = new SoapObject("http://tempuri.org/", "ConfirmPayment");
                _envelope.setOutputSoapObject(_requestMessage);

                PropertyInfo _property0 = new PropertyInfo(); _property0.namespace = "http://tempuri.org/"; _property0.name = "messageContext"; _property0.type = wsMessageContext.class; _property0.setValue(messageContext == null ? SoapPrimitive.NullSkip : messageContext);_requestMessage.addProperty(_property0);
                PropertyInfo _property1 = new PropertyInfo(); _property1.namespace = "http://tempuri.org/"; _property1.name = "request"; _property1.type = ConfirmPaymentRequest.class; _property1.setValue(request == null ? SoapPrimitive.NullSkip : request);_requestMessage.addProperty(_property1);

                return _envelope;
            }

            public Object ProcessResult(ExtendedSoapSerializationEnvelope _envelope, Object _response) {
                // Returns null when the body has neither a ConfirmPaymentResult child nor that
                // name.
                return (ConfirmPaymentResponse)getResult(ConfirmPaymentResponse.class, _response, "ConfirmPaymentResult", _envelope);
            }
        }, _action, holder);
    }

    /**
     * Runs GetPaymentStatus on a background thread and reports through the callback.
     */
    public AsyncTask<Void, Void, OperationResult<GetPaymentStatusResponse>> GetPaymentStatusAsync(final wsMessageContext messageContext, final GetPaymentStatusRequest request)
    {
        return executeAsync(new Functions.IFunc<GetPaymentStatusResponse>() {
            public GetPaymentStatusResponse Func() throws Exception {
                return GetPaymentStatus(messageContext, request);
            }
        }, "GetPaymentStatus");
    }

    /**
     * Blocking variant. The action string here determines both the SOAP action header value and
     * the addressing action.
     */
    public GetPaymentStatusResponse GetPaymentStatus(final wsMessageContext messageContext, final GetPaymentStatusRequest request) throws Exception
    {
        final String _action = "http://tempuri.org/IPaymentAPISoap/GetPaymentStatus";
        PaymentHolder holder = new PaymentHolder();
        AddressingInfo addr = new AddressingInfo();
        holder.payload = addr;
        addr.to = url;
        addr.replyTo = "http://www.w3.org/2005/08/addressing/anonymous";
        addr.action = _action;
        addr.enabled = true;
        return (GetPaymentStatusResponse)execute(new IWcfMethod(){
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                ExtendedSoapSerializationEnvelope _envelope = createEnvelope();

                new wsMessageContext(); _envelope.addMapping("http://tempuri.org/", "messageContext", wsMessageContext.class);
                new GetPaymentStatusRequest(); _envelope.addMapping("http://tempuri.org/", "request", GetPaymentStatusRequest.class);
                SoapObject _requestMessage = new SoapObject("http://tempuri.org/", "GetPaymentStatus");
                _envelope.setOutputSoapObject(_requestMessage);

                PropertyInfo _property0 = new PropertyInfo(); _property0.namespace = "http://tempuri.org/"; _property0.name = "messageContext"; _property0.type = wsMessageContext.class; _property0.setValue(messageContext == null ? SoapPrimitive.NullSkip : messageContext);_requestMessage.addProperty(_property0);
                PropertyInfo _property1 = new PropertyInfo(); _property1.namespace = "http://tempuri.org/"; _property1.name = "request"; _property1.type = GetPaymentStatusRequest.class; _property1.setValue(request == null ? SoapPrimitive.NullSkip : request);_requestMessage.addProperty(_property1);

                return _envelope;
            }

            public Object ProcessResult(ExtendedSoapSerializationEnvelope _envelope, Object _response) {
                // Looks up GetPaymentStatusResult and maps it to GetPaymentStatusResponse through
                // the envelope's registered types.
                return (GetPaymentStatusResponse)getResult(GetPaymentStatusResponse.class, _response, "GetPaymentStatusResult", _envelope);
            }
        }, _action, holder);
    }

    /**
     * Runs GetTerminalProfile on a background thread and reports through the callback.
     */
    public AsyncTask<Void, Void, OperationResult<GetTerminalProfileResponse>> GetTerminalProfileAsync(final wsMessageContext messageContext, final GetTerminalProfileRequest request)
    {
        return executeAsync(new Functions.IFunc<GetTerminalProfileResponse>() {
            public GetTerminalProfileResponse Func() throws Exception {
                return GetTerminalProfile(messageContext, request);
            }
        }, "GetTerminalProfile");
    }

    /**
     * Blocking variant. A null argument still produces its element, as described for
     * AuthorizePayment.
     */
    public GetTerminalProfileResponse GetTerminalProfile(final wsMessageContext messageContext, final GetTerminalProfileRequest request) throws Exception
    {
        final String _action = "http://tempuri.org/IPaymentAPISoap/GetTerminalProfile";
        PaymentHolder holder = new PaymentHolder();
        AddressingInfo addr = new AddressingInfo();
        holder.payload = addr;
        addr.to = url;
        addr.replyTo = "http://www.w3.org/2005/08/addressing/anonymous";
        addr.action = _action;
        addr.enabled = true;
        return (GetTerminalProfileResponse)execute(new IWcfMethod(){
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                ExtendedSoapSerializationEnvelope _envelope = createEnvelope();

                new wsMessageContext(); _envelope.addMapping("http://tempuri.org/", "messageContext", wsMessageContext.class);
                new GetTerminalProfileRequest(); _envelope.addMapping("http://tempuri.org/", "request", GetTerminalProfileRequest.class);
                SoapObject _requestMessage = new SoapObject("http://tempuri.org/", "GetTerminalProfile");
                _envelope.setOutputSoapObject(_requestMessage);

                PropertyInfo _property0 = new PropertyInfo(); _property0.namespace = "http://tempuri.org/"; _property0.name = "messageContext"; _property0.type = wsMessageContext.class; _property0.setValue(messageContext == null ? SoapPrimitive.NullSkip : messageContext);_requestMessage.addProperty(_property0);
                PropertyInfo _property1 = new PropertyInfo(); _property1.namespace = "http://tempuri.org/"; _property1.name = "request"; _property1.type = GetTerminalProfileRequest.class; _property1.setValue(request == null ? SoapPrimitive.NullSkip : request);_requestMessage.addProperty(_property1);

                return _envelope;
            }

            public Object ProcessResult(ExtendedSoapSerializationEnvelope _envelope, Object _response) {
                // Looks up GetTerminalProfileResult and maps it to GetTerminalProfileResponse.
                return (GetTerminalProfileResponse)getResult(GetTerminalProfileResponse.class, _response, "GetTerminalProfileResult", _envelope);
            }
        }, _action, holder);
    }

    /**
     * Runs GetTokenData on a background thread and reports through the callback.
     */
    public AsyncTask<Void, Void, OperationResult<GetTokenDataResponse>> GetTokenDataAsync(final wsMessageContext messageContext, final GetTokenDataRequest request)
    {
        return executeAsync(new Functions.IFunc<GetTokenDataResponse>() {
            public GetTokenDataResponse Func() throws Exception {
                return GetTokenData(messageContext, request);
            }
        }, "GetTokenData");
    }

    /**
     * Blocking variant, following the same addressing, envelope and result-lookup steps as the
     * other operations.
     */
    public GetTokenDataResponse GetTokenData(final wsMessageContext messageContext, final GetTokenDataRequest request) throws Exception
    {
        final String _action = "http://tempuri.org/IPaymentAPISoap/GetTokenData";
        PaymentHolder holder = new PaymentHolder();
        AddressingInfo addr = new AddressingInfo();
        holder.payload = addr;
        addr.to = url;
        addr.replyTo = "http://www.w3.org/2005/08/addressing/anonymous";
        addr.action = _action;
        addr.enabled = true;
        return (GetTokenDataResponse)execute(new IWcfMethod(){
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                ExtendedSoapSerializationEnvelope _envelope = createEnvelope();

                new wsMessageContext(); _envelope.addMapping("http://tempuri.org/", "messageContext", wsMessageContext.class);
                new GetTokenDataRequest(); _envelope.addMapping("http://tempuri.org/", "request", GetTokenDataRequest.class);
                SoapObject _requestMessage = new SoapObject("http://tempuri.org/", "GetTokenData");
                _envelope.setOutputSoapObject(_requestMessage);

                PropertyInfo _property0 = new PropertyInfo(); _property0.namespace = "http://tempuri.org/"; _property0.name = "messageContext"; _property0.type = wsMessageContext.class; _property0.setValue(messageContext == null ? SoapPrimitive.NullSkip : messageContext);_requestMessage.addProperty(_property0);
                PropertyInfo _property1 = new PropertyInfo(); _property1.namespace = "http://tempuri.org/"; _property1.name = "request"; _property1.type = GetTokenDataRequest.class; _property1.setValue(request == null ? SoapPrimitive.NullSkip : request);_requestMessage.addProperty(_property1);

                return _envelope;
            }

            public Object ProcessResult(ExtendedSoapSerializationEnvelope _envelope, Object _response) {
                // Looks up GetTokenDataResult and maps it to GetTokenDataResponse.
                return (GetTokenDataResponse)getResult(GetTokenDataResponse.class, _response, "GetTokenDataResult", _envelope);
            }
        }, _action, holder);
    }

    /**
     * The Async method and the action use the name GetTransactions, while the request and response
     * classes are named GetTransactionsData.
     */
    public AsyncTask<Void, Void, OperationResult<GetTransactionsDataResponse>> GetTransactionsAsync(final wsMessageContext messageContext, final GetTransactionsDataRequest request)
    {
        return executeAsync(new Functions.IFunc<GetTransactionsDataResponse>() {
            public GetTransactionsDataResponse Func() throws Exception {
                return GetTransactions(messageContext, request);
            }
        }, "GetTransactions");
    }

    public GetTransactionsDataResponse GetTransactions(final wsMessageContext messageContext, final GetTransactionsDataRequest request) throws Exception
    {
        final String _action = "http://tempuri.org/IPaymentAPISoap/GetTransactions";
        PaymentHolder holder = new PaymentHolder();
        AddressingInfo addr = new AddressingInfo();
        holder.payload = addr;
        addr.to = url;
        addr.replyTo = "http://www.w3.org/2005/08/addressing/anonymous";
        addr.action = _action;
        addr.enabled = true;
        return (GetTransactionsDataResponse)execute(new IWcfMethod(){
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                ExtendedSoapSerializationEnvelope _envelope = createEnvelope();

                new wsMessageContext(); _envelope.addMapping("http://tempuri.org/", "messageContext", wsMessageContext.class);
                new GetTransactionsDataRequest(); _envelope.addMapping("http://tempuri.org/", "request", GetTransactionsDataRequest.class);
                // The wrapper element is named GetTransactions, not after the request class, so
                // element names must follow the contract rather than the Java class names.
                SoapObject _requestMessage = new SoapObject("http://tempuri.org/", "GetTransactions");
                _envelope.setOutputSoapObject(_requestMessage);

                PropertyInfo _property0 = new PropertyInfo(); _property0.namespace = "http://tempuri.org/"; _property0.name = "messageContext"; _property0.type = wsMessageContext.class; _property0.setValue(messageContext == null ? SoapPrimitive.NullSkip : messageContext);_requestMessage.addProperty(_property0);
                PropertyInfo _property1 = new PropertyInfo(); _property1.namespace = "http://tempuri.org/"; _property1.name = "request"; _property1.type = GetTransactionsDataRequest.class; _property1.setValue(request == null ? SoapPrimitive.NullSkip : request);_requestMessage.addProperty(_property1);

                return _envelope;
            }

            public Object ProcessResult(ExtendedSoapSerializationEnvelope _envelope, Object _response) {
                // The lookup name is GetTransactionsResult, matching the operation name, not the
                // response class name.
                return (GetTransactionsDataResponse)getResult(GetTransactionsDataResponse.class, _response, "GetTransactionsResult", _envelope);
            }
        }, _action, holder);
    }

    /**
     * Runs RegistrationTerminal on a background thread and reports through the callback.
     */
    public AsyncTask<Void, Void, OperationResult<RegistrationTerminalResponse>> RegistrationTerminalAsync(final wsMessageContext messageContext, final RegistrationTerminalRequest request)
    {
        return executeAsync(new Functions.IFunc<RegistrationTerminalResponse>() {
            public RegistrationTerminalResponse Func() throws Exception {
                return RegistrationTerminal(messageContext, request);
            }
        }, "RegistrationTerminal");
    }

    /**
     * Blocking variant, following the same addressing, envelope and result-lookup steps as the
     * other operations.
     */
    public RegistrationTerminalResponse RegistrationTerminal(final wsMessageContext messageContext, final RegistrationTerminalRequest request) throws Exception
    {
        final String _action = "http://tempuri.org/IPaymentAPISoap/RegistrationTerminal";
        PaymentHolder holder = new PaymentHolder();
        AddressingInfo addr = new AddressingInfo();
        holder.payload = addr;
        addr.to = url;
        addr.replyTo = "http://www.w3.org/2005/08/addressing/anonymous";
        addr.action = _action;
        addr.enabled = true;
        return (RegistrationTerminalResponse)execute(new IWcfMethod(){
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                ExtendedSoapSerializationEnvelope _envelope = createEnvelope();

                new wsMessageContext(); _envelope.addMapping("http://tempuri.org/", "messageContext", wsMessageContext.class);
                new RegistrationTerminalRequest(); _envelope.addMapping("http://tempuri.org/", "request", RegistrationTerminalRequest.class);
                SoapObject _requestMessage = new SoapObject("http://tempuri.org/", "RegistrationTerminal");
                _envelope.setOutputSoapObject(_requestMessage);

                PropertyInfo _property0 = new PropertyInfo(); _property0.namespace = "http://tempuri.org/"; _property0.name = "messageContext"; _property0.type = wsMessageContext.class; _property0.setValue(messageContext == null ? SoapPrimitive.NullSkip : messageContext);_requestMessage.addProperty(_property0);
                PropertyInfo _property1 = new PropertyInfo(); _property1.namespace = "http://tempuri.org/"; _property1.name = "request"; _property1.type = RegistrationTerminalRequest.class; _property1.setValue(request == null ? SoapPrimitive.NullSkip : request);_requestMessage.addProperty(_property1);

                return _envelope;
            }

            public Object ProcessResult(ExtendedSoapSerializationEnvelope _envelope, Object _response) {
                // Looks up RegistrationTerminalResult and maps it to RegistrationTerminalResponse.
                return (RegistrationTerminalResponse)getResult(RegistrationTerminalResponse.class, _response, "RegistrationTerminalResult", _envelope);
            }
        }, _action, holder);
    }

    /**
     * Runs StartPayment on a background thread and reports through the callback.
     */
    public AsyncTask<Void, Void, OperationResult<StartPaymentResponse>> StartPaymentAsync(final wsMessageContext messageContext, final StartPaymentRequest request)
    {
        return executeAsync(new Functions.IFunc<StartPaymentResponse>() {
            public StartPaymentResponse Func() throws Exception {
                return StartPayment(messageContext, request);
            }
        }, "StartPayment");
    }

    /**
     * Blocking variant, following the same addressing, envelope and result-lookup steps as the
     * other operations.
     */
    public StartPaymentResponse StartPayment(final wsMessageContext messageContext, final StartPaymentRequest request) throws Exception
    {
        final String _action = "http://tempuri.org/IPaymentAPISoap/StartPayment";
        PaymentHolder holder = new PaymentHolder();
        AddressingInfo addr = new AddressingInfo();
        holder.payload = addr;
        addr.to = url;
        addr.replyTo = "http://www.w3.org/2005/08/addressing/anonymous";
        addr.action = _action;
        addr.enabled = true;
        return (StartPaymentResponse)execute(new IWcfMethod(){
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                ExtendedSoapSerializationEnvelope _envelope = createEnvelope();

                new wsMessageContext(); _envelope.addMapping("http://tempuri.org/", "messageContext", wsMessageContext.class);
                new StartPaymentRequest(); _envelope.addMapping("http://tempuri.org/", "request", StartPaymentRequest.class);
                SoapObject _requestMessage = new SoapObject("http://tempuri.org/", "StartPayment");
                _envelope.setOutputSoapObject(_requestMessage);

                PropertyInfo _property0 = new PropertyInfo(); _property0.namespace = "http://tempuri.org/"; _property0.name = "messageContext"; _property0.type = wsMessageContext.class; _property0.setValue(messageContext == null ? SoapPrimitive.NullSkip : messageContext);_requestMessage.addProperty(_property0);
                PropertyInfo _property1 = new PropertyInfo(); _property1.namespace = "http://tempuri.org/"; _property1.name = "request"; _property1.type = StartPaymentRequest.class; _property1.setValue(request == null ? SoapPrimitive.NullSkip : request);_requestMessage.addProperty(_property1);

                return _envelope;
            }

            public Object ProcessResult(ExtendedSoapSerializationEnvelope _envelope, Object _response) {
                // Looks up StartPaymentResult and maps it to StartPaymentResponse.
                return (StartPaymentResponse)getResult(StartPaymentResponse.class, _response, "StartPaymentResult", _envelope);
            }
        }, _action, holder);
    }

    /**
     * Runs StornoPayment on a background thread. Its request and response classes are imported
     * from the tswallet package, while the other operations use classes from this package.
     */
    public AsyncTask<Void, Void, OperationResult<StornoPaymentResponse>> StornoPaymentAsync(final wsMessageContext messageContext, final StornoPaymentRequest request)
    {
        return executeAsync(new Functions.IFunc<StornoPaymentResponse>() {
            public StornoPaymentResponse Func() throws Exception {
                return StornoPayment(messageContext, request);
            }
        }, "StornoPayment");
    }

    /**
     * Blocking variant, following the same addressing, envelope and result-lookup steps as the
     * other operations.
     */
    public StornoPaymentResponse StornoPayment(final wsMessageContext messageContext, final StornoPaymentRequest request) throws Exception
    {
        final String _action = "http://tempuri.org/IPaymentAPISoap/StornoPayment";
        PaymentHolder holder = new PaymentHolder();
        AddressingInfo addr = new AddressingInfo();
        holder.payload = addr;
        addr.to = url;
        addr.replyTo = "http://www.w3.org/2005/08/addressing/anonymous";
        addr.action = _action;
        addr.enabled = true;
        return (StornoPaymentResponse)execute(new IWcfMethod(){
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                ExtendedSoapSerializationEnvelope _envelope = createEnvelope();

                new wsMessageContext(); _envelope.addMapping("http://tempuri.org/", "messageContext", wsMessageContext.class);
                new StornoPaymentRequest(); _envelope.addMapping("http://tempuri.org/", "request", StornoPaymentRequest.class);
                SoapObject _requestMessage = new SoapObject("http://tempuri.org/", "StornoPayment");
                _envelope.setOutputSoapObject(_requestMessage);

                PropertyInfo _property0 = new PropertyInfo(); _property0.namespace = "http://tempuri.org/"; _property0.name = "messageContext"; _property0.type = wsMessageContext.class; _property0.setValue(messageContext == null ? SoapPrimitive.NullSkip : messageContext);_requestMessage.addProperty(_property0);
                PropertyInfo _property1 = new PropertyInfo(); _property1.namespace = "http://tempuri.org/"; _property1.name = "request"; _property1.type = StornoPaymentRequest.class; _property1.setValue(request == null ? SoapPrimitive.NullSkip : request);_requestMessage.addProperty(_property1);

                return _envelope;
            }

            public Object ProcessResult(ExtendedSoapSerializationEnvelope _envelope, Object _response) {
                // Looks up StornoPaymentResult and maps it to StornoPaymentResponse.
                return (StornoPaymentResponse)getResult(StornoPaymentResponse.class, _response, "StornoPaymentResult", _envelope);
            }
        }, _action, holder);
    }


    //endregion

    //region Process

    protected ExtendedSoapSerializationEnvelope createEnvelope() {
        // A new envelope is built for every call, so enableMTOM and createClassesForAny are read
        // for each request independently.
        ExtendedSoapSerializationEnvelope _envelope = new ExtendedSoapSerializationEnvelope(120);
        _envelope.mtomMode = enableMTOM ? 2 : 0;
        _envelope.createClassesForAny = createClassesForAny;
        return _envelope;
    }

    /**
     * Builds the transport from url on every call. For the default url it gives an
     * HttpsSoapTransport for host api.example, port 65150 and path /PaymentAPI.svc/soap.
     */
    protected Transport createTransport() {
        try {
            URI uri = new URI(url);
            // The scheme match ignores case, so HTTPS also picks the secure transport. A url
            // without a scheme has a null scheme and falls through to the plain HTTP branch.
            if( "https".equalsIgnoreCase(uri.getScheme()))
            {
                int port = uri.getPort() > 0 ? uri.getPort() : 443;
                return new HttpsSoapTransport(uri.getHost(), port, uri.getPath(), timeOut);
            }
            // The plain transport receives the whole url string unchanged.
            return new HttpSoapTransport(url, timeOut);
        } catch (URISyntaxException e) {
            // A malformed url surfaces from execute as an unchecked IllegalArgumentException
            // wrapping the parse error, before any envelope is built or sent.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns the fault itself, so callers of the blocking methods receive a SoapFault. Because
     * the method is protected and non-final, a subclass can map faults to other exception types,
     * using the envelope if needed.
     */
    protected Exception convertToException(SoapFault _fault, ExtendedSoapSerializationEnvelope envelope){
        return _fault;
    }

    /**
     * Shared body of every operation: build the transport, build the envelope, send, log, reject
     * faults, then extract the result.
     */
    protected Object execute(IWcfMethod _method, String _action, PaymentHolder holder) throws Exception {
        // A transport per call means url and timeOut are read afresh each time.
        Transport _transport = createTransport();
        _transport.debug = enableLogging;

        // The envelope is built after the transport, so an invalid url fails before the request
        // objects are created.
        ExtendedSoapSerializationEnvelope _envelope = _method.CreateSoapEnvelope();

        try
        {
            sendRequest(_action, _envelope, _transport, holder);
        }
        finally {
            // Runs in finally, so the dumps are logged even when sendRequest throws and the
            // exchange failed.
            if( _transport.debug) {
                if( _transport.requestDump != null )
                    Log.i("requestDump", _transport.requestDump);
                if( _transport.responseDump != null )
                    Log.i("responseDump", _transport.responseDump);
            }
        }

        // The list returned by sendRequest is ignored. The decoded response is read from bodyIn,
        // which the ksoap2 transport fills during the call.
        Object _result = _envelope.bodyIn;
        // A fault body never reaches ProcessResult. It is converted via convertToException and
        // thrown to the caller.
        if( _result instanceof SoapFault){
            SoapFault _fault = (SoapFault)_result;
            Exception _exception = convertToException(_fault, _envelope);

            throw _exception;
        }
        return _method.ProcessResult(_envelope, _result);
    }

    /**
     * AsyncTask must be started from the main thread. onPreExecute and onPostExecute then run on
     * it, so callback.Starting and callback.Completed are called there, while io.Func runs on a
     * background thread.
     */
    protected <T> AsyncTask<Void, Void, OperationResult<T>> executeAsync(final Functions.IFunc<T> io, final String methodName) {
        AsyncTask<Void, Void, OperationResult<T>> task = new AsyncTask<Void, Void, OperationResult<T>>() {
            protected void onPreExecute() {
                callback.Starting();
            }

            protected OperationResult<T> doInBackground(Void... params) {
                // A fresh result object per run. MethodName is set before the call, so it is
                // present whether the call succeeds or fails.
                OperationResult<T> result = new OperationResult<T>();
                try {
                    result.MethodName = methodName;
                    result.Result = io.Func();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    result.Exception = ex;
                }
                return result;
            }

            protected void onPostExecute(OperationResult<T> result) {
                callback.Completed(result);
            }
        };
        // Schedules the task and returns it, so the caller can cancel or query it, while the
        // outcome is delivered to callback.Completed.
        return task.execute();
    }

    /**
     * Maps a response body to cls and returns null when nothing matches. A null body gives null. A
     * SoapPrimitive is mapped only when pi.getName() equals name. For a SoapObject, when soap.hasProperty(name)
     * holds, the value of soap.getProperty(name) is mapped, and a null value gives null. Otherwise the whole
     * object is mapped if soap.getName() equals name.
     */
    Object getResult(Class cls, Object obj, String name, ExtendedSoapSerializationEnvelope envelope)
    {
        if( obj == null )
            return null;

        if( obj instanceof SoapPrimitive) {
            SoapPrimitive pi = (SoapPrimitive)obj;
            // For a SoapPrimitive named GetTokenDataResult with name GetTokenDataResult, the
            // primitive is converted. A primitive with any other name falls through to the final
            // return null.
            if( pi.getName().equals(name))
                return envelope.get(obj, cls, false);
        }
        else {
            // Any body that is not a SoapPrimitive is cast to SoapObject, so another body type
            // raises ClassCastException.
            SoapObject soap = (SoapObject)obj;
            // The child is checked before the object's own name. A wrapper such as
            // AuthorizePaymentResponse holding AuthorizePaymentResult therefore yields the child,
            // not the wrapper.
            if( soap.hasProperty(name) )
            {
                Object j = soap.getProperty(name);
                if( j == null )
                    return null;
                return envelope.get(j, cls, false);
            }
            // Covers a body that is itself the result element.
            if( soap.getName().equals(name))
                return envelope.get(obj, cls, false);
        }
        return null;
    }

    /**
     * Dispatches on the concrete transport type. Both branches pass the shared httpHeaders list,
     * null as the fourth argument, and the holder carrying the addressing data.
     */
    protected List sendRequest(String _action, ExtendedSoapSerializationEnvelope _envelope,
                               Transport _transport, PaymentHolder holder) throws IOException, XmlPullParserException {

        // createTransport only ever returns these two types, so any transport that is not an
        // HttpSoapTransport here is the HTTPS one.
        if( _transport instanceof HttpSoapTransport)
            return ((HttpSoapTransport)_transport).callWithListener(_action, _envelope, httpHeaders, null, holder);
        else
            return ((HttpsSoapTransport)_transport).callWithListener(_action, _envelope, httpHeaders, null, holder);
    }

    //endregion

}
