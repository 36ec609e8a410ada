/*
 * Calls five operations of a SOAP payment service, each in a blocking form and in an AsyncTask
 * form. Each blocking method builds an anonymous IWcfMethod that creates the envelope with its two
 * parameters, messageContext and request. It also attaches a PaymentHolder carrying WS-Addressing
 * data for its action, and hands both to execute. execute picks an HTTP or HTTPS transport from
 * url, sends through sendRequest and logs dumps when enableLogging is set. It then turns a
 * SoapFault body into an exception and otherwise maps the body with getResult. Each Async variant
 * wraps the blocking call for executeAsync, which reports to callback.
 */
package eu.ralsaren.webservice.tswallet;

import android.os.AsyncTask;
import android.util.Log;

import app.model.PaymentHolder;
import app.soap.MimeHeader;
import app.soap.SoapFault;
import app.ws.AddressingInfo;

import transport.Transport;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import net.calnetra.HttpSoapTransport;
import net.calnetra.HttpsSoapTransport;

import org.ksoap2.serialization.k_2;
import org.ksoap2.serialization.l_2;
import org.ksoap2.serialization.m_2;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("ALL")
public class SOAPEndPoint {

    /**
     * executeAsync calls this on both ends of every async call, so async use needs a constructor
     * that takes a listener.
     */
    IServiceEvents callback;
    /**
     * createEnvelope reads this on every call, so a change affects only requests built afterwards.
     */
    public boolean enableMTOM;
    /**
     * Copied into each new envelope by createEnvelope.
     */
    public boolean createClassesForAny = false;
    /**
     * Endpoint for every call: createTransport parses it once per request, and each operation also
     * copies it into the addressing "to" field.
     */
    String url = "https://wswebpay-test.valu.si:65150/PaymentAPI.svc/soap";
    /**
     * Passed unchanged to the transport on every call in sendRequest; when nothing assigns it, it
     * stays null and null is passed.
     */
    public List<MimeHeader> httpHeaders;
    /**
     * Handed to both transport types as their timeout; only the three-argument constructor changes
     * it.
     */
    int timeOut = 60000;

    /**
     * Keeps the default url and timeout and leaves callback null.
     */
    public SOAPEndPoint(){

    }

    public SOAPEndPoint(IServiceEvents listener) {
        this.callback = listener;
    }

    /**
     * url2 replaces the default endpoint; if it does not parse as a URI, createTransport throws
     * IllegalArgumentException on every call.
     */
    public SOAPEndPoint(IServiceEvents listener, String url2) {
        this.callback = listener;
        this.url = url2;
    }

    public SOAPEndPoint(IServiceEvents listener, String url2, int timeout) {
        this.callback = listener;
        this.url = url2;
        this.timeOut = timeout;
    }

    /**
     * Blocking call that does its network I/O on the calling thread. It throws whatever execute
     * throws, including the exception convertToException returns for a fault. It returns null when
     * getResult finds no matching result.
     */
    public GetPaymentStatusResponse GetPaymentStatus(final wsMessageContext messageContext, final GetPaymentStatusRequest request) throws Exception {
        IWcfMethod method = new IWcfMethod() {
            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                // A fresh envelope per call, so the current enableMTOM and createClassesForAny
                // values apply.
                ExtendedSoapSerializationEnvelope envelope = createEnvelope();

                // The instances exist only to obtain their Class, so each parameter type needs a
                // no-argument constructor.
                envelope.addMapping("http://tempuri.org/", "messageContext", new wsMessageContext().getClass());
                envelope.addMapping("http://tempuri.org/", "request", new GetPaymentStatusRequest().getClass());

                // The RPC element name must match the operation name used in the action string
                // further down.
                l_2 rpc = new l_2("http://tempuri.org/", "GetPaymentStatus");
                envelope.setOutputSoapObject(rpc);

                k_2 messageContextParam = new k_2();
                messageContextParam.g = "http://tempuri.org/";
                messageContextParam.f = "messageContext";
                messageContextParam.j = wsMessageContext.class;
                // A null argument is replaced by m_2.i, so the parameter is still added rather
                // than skipped.
                messageContextParam.h(messageContext != null ? messageContext : m_2.i);
                // The order of the two e calls fixes the parameter order: messageContext first,
                // then request.
                rpc.e(messageContextParam);
                k_2 requestParam = new k_2();
                requestParam.g = "http://tempuri.org/";
                requestParam.f = "request";
                requestParam.j = GetPaymentStatusRequest.class;
                requestParam.h(request != null ? request : m_2.i);
                rpc.e(requestParam);

                return envelope;
            }

            @Override
            public Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object result) {
                // Looks for the element GetPaymentStatusResult; getResult describes the order in
                // which it searches.
                return getResult(GetPaymentStatusResponse.class, result, "GetPaymentStatusResult", envelope);
            }
        };

        // The holder carries the addressing data through sendRequest into the transport. replyTo
        // is the anonymous address, and action equals the SOAPAction passed to execute.
        PaymentHolder holder = new PaymentHolder();
        AddressingInfo addressing = new AddressingInfo();
        holder.payload = addressing;
        addressing.to = this.url;
        addressing.replyTo = "http://www.w3.org/2005/08/addressing/anonymous";
        addressing.action = "http://tempuri.org/IPaymentAPISoap/GetPaymentStatus";
        addressing.enabled = true;



        // The same action string goes out as the SOAPAction; the cast relies on ProcessResult
        // having asked getResult for GetPaymentStatusResponse.
        return (GetPaymentStatusResponse) execute(method, "http://tempuri.org/IPaymentAPISoap/GetPaymentStatus",holder);
    }

    /**
     * Returns a task that is already started. messageContext and request are captured and read
     * later on the background thread, so callers should not change them until Completed fires.
     */
    public AsyncTask<Void, Void, OperationResult<GetPaymentStatusResponse>> GetPaymentStatusAsync(final wsMessageContext messageContext, final GetPaymentStatusRequest request) {
        Functions.IFunc<GetPaymentStatusResponse> execute = new Functions.IFunc<GetPaymentStatusResponse>() {
            @Override
            public GetPaymentStatusResponse Func() throws Exception {
                return GetPaymentStatus(messageContext, request);
            }
        };
        // The name ends up in OperationResult.MethodName, which lets one listener tell the
        // operations apart.
        return executeAsync(execute, "GetPaymentStatus");
    }

    /**
     * Same structure as GetPaymentStatus. The RPC name, the action string and the result element
     * name differ only in the operation name and must stay in step.
     */
    public GetTokenDataResponse GetTokenData(final wsMessageContext messageContext, final GetTokenDataRequest request) throws Exception {
        IWcfMethod method = new IWcfMethod() {
            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                ExtendedSoapSerializationEnvelope envelope = createEnvelope();

                envelope.addMapping("http://tempuri.org/", "messageContext", new wsMessageContext().getClass());
                envelope.addMapping("http://tempuri.org/", "request", new GetTokenDataRequest().getClass());

                l_2 rpc = new l_2("http://tempuri.org/", "GetTokenData");
                envelope.setOutputSoapObject(rpc);

                k_2 messageContextParam = new k_2();
                messageContextParam.g = "http://tempuri.org/";
                messageContextParam.f = "messageContext";
                messageContextParam.j = wsMessageContext.class;
                messageContextParam.h(messageContext != null ? messageContext : m_2.i);
                rpc.e(messageContextParam);
                k_2 requestParam = new k_2();
                requestParam.g = "http://tempuri.org/";
                requestParam.f = "request";
                requestParam.j = GetTokenDataRequest.class;
                requestParam.h(request != null ? request : m_2.i);
                rpc.e(requestParam);

                return envelope;
            }

            @Override
            public Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object result) {
                return getResult(GetTokenDataResponse.class, result, "GetTokenDataResult", envelope);
            }
        };

        // Action differs from the other operations only in the final segment, GetTokenData.
        PaymentHolder holder = new PaymentHolder();
        AddressingInfo addressing = new AddressingInfo();
        holder.payload = addressing;
        addressing.to = this.url;
        addressing.replyTo = "http://www.w3.org/2005/08/addressing/anonymous";
        addressing.action = "http://tempuri.org/IPaymentAPISoap/GetTokenData";
        addressing.enabled = true;

        return (GetTokenDataResponse) execute(method, "http://tempuri.org/IPaymentAPISoap/GetTokenData",holder);
    }

    /**
     * Wraps the blocking GetTokenData for executeAsync with the same capture rules as
     * GetPaymentStatusAsync.
     */
    public AsyncTask<Void, Void, OperationResult<GetTokenDataResponse>> GetTokenDataAsync(final wsMessageContext messageContext, final GetTokenDataRequest request) {
        Functions.IFunc<GetTokenDataResponse> execute = new Functions.IFunc<GetTokenDataResponse>() {
            @Override
            public GetTokenDataResponse Func() throws Exception {
                return GetTokenData(messageContext, request);
            }
        };
        return executeAsync(execute, "GetTokenData");
    }

    /**
     * Same structure as GetPaymentStatus, using the RegistrationTerminal request, action and
     * result element names.
     */
    public RegistrationTerminalResponse RegistrationTerminal(final wsMessageContext messageContext, final RegistrationTerminalRequest request) throws Exception {
        IWcfMethod method = new IWcfMethod() {
            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                ExtendedSoapSerializationEnvelope envelope = createEnvelope();

                envelope.addMapping("http://tempuri.org/", "messageContext", new wsMessageContext().getClass());
                envelope.addMapping("http://tempuri.org/", "request", new RegistrationTerminalRequest().getClass());

                l_2 rpc = new l_2("http://tempuri.org/", "RegistrationTerminal");
                envelope.setOutputSoapObject(rpc);

                k_2 messageContextParam = new k_2();
                messageContextParam.g = "http://tempuri.org/";
                messageContextParam.f = "messageContext";
                messageContextParam.j = wsMessageContext.class;
                messageContextParam.h(messageContext != null ? messageContext : m_2.i);
                rpc.e(messageContextParam);
                k_2 requestParam = new k_2();
                requestParam.g = "http://tempuri.org/";
                requestParam.f = "request";
                requestParam.j = RegistrationTerminalRequest.class;
                requestParam.h(request != null ? request : m_2.i);
                rpc.e(requestParam);

                return envelope;
            }

            @Override
            public Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object result) {
                return getResult(RegistrationTerminalResponse.class, result, "RegistrationTerminalResult", envelope);
            }
        };

        PaymentHolder holder = new PaymentHolder();
        AddressingInfo addressing = new AddressingInfo();
        holder.payload = addressing;
        addressing.to = this.url;
        addressing.replyTo = "http://www.w3.org/2005/08/addressing/anonymous";
        addressing.action = "http://tempuri.org/IPaymentAPISoap/RegistrationTerminal";
        addressing.enabled = true;

        return (RegistrationTerminalResponse) execute(method, "http://tempuri.org/IPaymentAPISoap/RegistrationTerminal", holder);
    }

    /**
     * Async wrapper; the result reaches the listener tagged "RegistrationTerminal".
     */
    public AsyncTask<Void, Void, OperationResult<RegistrationTerminalResponse>> RegistrationTerminalAsync(final wsMessageContext messageContext, final RegistrationTerminalRequest request) {
        Functions.IFunc<RegistrationTerminalResponse> execute = new Functions.IFunc<RegistrationTerminalResponse>() {
            @Override
            public RegistrationTerminalResponse Func() throws Exception {
                return RegistrationTerminal(messageContext, request);
            }
        };
        return executeAsync(execute, "RegistrationTerminal");
    }

    /**
     * Same structure as GetPaymentStatus, using the StartPayment request, action and result
     * element names.
     */
    public StartPaymentResponse StartPayment(final wsMessageContext messageContext, final StartPaymentRequest request) throws Exception {
        IWcfMethod method = new IWcfMethod() {
            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                ExtendedSoapSerializationEnvelope envelope = createEnvelope();

                envelope.addMapping("http://tempuri.org/", "messageContext", new wsMessageContext().getClass());
                envelope.addMapping("http://tempuri.org/", "request", new StartPaymentRequest().getClass());

                l_2 rpc = new l_2("http://tempuri.org/", "StartPayment");
                envelope.setOutputSoapObject(rpc);

                k_2 messageContextParam = new k_2();
                messageContextParam.g = "http://tempuri.org/";
                messageContextParam.f = "messageContext";
                messageContextParam.j = wsMessageContext.class;
                messageContextParam.h(messageContext != null ? messageContext : m_2.i);
                rpc.e(messageContextParam);
                k_2 requestParam = new k_2();
                requestParam.g = "http://tempuri.org/";
                requestParam.f = "request";
                requestParam.j = StartPaymentRequest.class;
                requestParam.h(request != null ? request : m_2.i);
                rpc.e(requestParam);

                return envelope;
            }

            @Override
            public Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object result) {
                return getResult(StartPaymentResponse.class, result, "StartPaymentResult", envelope);
            }
        };

        PaymentHolder holder = new PaymentHolder();
        AddressingInfo addressing = new AddressingInfo();
        holder.payload = addressing;
        addressing.to = this.url;
        addressing.replyTo = "http://www.w3.org/2005/08/addressing/anonymous";
        addressing.action = "http://tempuri.org/IPaymentAPISoap/StartPayment";
        addressing.enabled = true;

        return (StartPaymentResponse) execute(method, "http://tempuri.org/IPaymentAPISoap/StartPayment",holder);
    }

    /**
     * Async wrapper; the result reaches the listener tagged "StartPayment".
     */
    public AsyncTask<Void, Void, OperationResult<StartPaymentResponse>> StartPaymentAsync(final wsMessageContext messageContext, final StartPaymentRequest request) {
        Functions.IFunc<StartPaymentResponse> execute = new Functions.IFunc<StartPaymentResponse>() {
            @Override
            public StartPaymentResponse Func() throws Exception {
                return StartPayment(messageContext, request);
            }
        };
        return executeAsync(execute, "StartPayment");
    }

    /**
     * Same structure as GetPaymentStatus, using the StornoPayment request, action and result
     * element names.
     */
    public StornoPaymentResponse StornoPayment(final wsMessageContext messageContext, final StornoPaymentRequest request) throws Exception {
        IWcfMethod method = new IWcfMethod() {
            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                ExtendedSoapSerializationEnvelope envelope = createEnvelope();

                envelope.addMapping("http://tempuri.org/", "messageContext", new wsMessageContext().getClass());
                envelope.addMapping("http://tempuri.org/", "request", new StornoPaymentRequest().getClass());

                l_2 rpc = new l_2("http://tempuri.org/", "StornoPayment");
                envelope.setOutputSoapObject(rpc);

                k_2 messageContextParam = new k_2();
                messageContextParam.g = "http://tempuri.org/";
                messageContextParam.f = "messageContext";
                messageContextParam.j = wsMessageContext.class;
                messageContextParam.h(messageContext != null ? messageContext : m_2.i);
                rpc.e(messageContextParam);
                k_2 requestParam = new k_2();
                requestParam.g = "http://tempuri.org/";
                requestParam.f = "request";
                requestParam.j = StornoPaymentRequest.class;
                requestParam.h(request != null ? request : m_2.i);
                rpc.e(requestParam);

                return envelope;
            }

            @Override
            public Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object result) {
                return getResult(StornoPaymentResponse.class, result, "StornoPaymentResult", envelope);
            }
        };

        PaymentHolder holder = new PaymentHolder();
        AddressingInfo addressing = new AddressingInfo();
        holder.payload = addressing;
        addressing.to = this.url;
        addressing.replyTo = "http://www.w3.org/2005/08/addressing/anonymous";
        addressing.action = "http://tempuri.org/IPaymentAPISoap/StornoPayment";
        addressing.enabled = true;

        return (StornoPaymentResponse) execute(method, "http://tempuri.org/IPaymentAPISoap/StornoPayment",holder);
    }

    /**
     * Async wrapper; the result reaches the listener tagged "StornoPayment".
     */
    public AsyncTask<Void, Void, OperationResult<StornoPaymentResponse>> StornoPaymentAsync(final wsMessageContext messageContext, final StornoPaymentRequest request) {
        Functions.IFunc<StornoPaymentResponse> execute = new Functions.IFunc<StornoPaymentResponse>() {
            @Override
            public StornoPaymentResponse Func() throws Exception {
                return StornoPayment(messageContext, request);
            }
        };
        return executeAsync(execute, "StornoPayment");
    }

    /**
     * Hook whose result execute throws when the body is a SoapFault. The base version returns the
     * fault itself; a subclass can return another exception and has the envelope at hand to build
     * it.
     */
    protected Exception convertToException(SoapFault soapFault, ExtendedSoapSerializationEnvelope envelope) {
        return soapFault;
    }

    /**
     * Called once per request from each CreateSoapEnvelope. The argument 120 is passed to the
     * envelope constructor as is.
     */
    protected ExtendedSoapSerializationEnvelope createEnvelope() {
        ExtendedSoapSerializationEnvelope envelope = new ExtendedSoapSerializationEnvelope(120);
        // enableMTOM selects between the modes 2 and 0.
        envelope.mtomMode = enableMTOM ? 2 : 0;
        envelope.createClassesForAny = createClassesForAny;
        return envelope;
    }

    protected Transport createTransport() {
        try {
            URI uri = new URI(url);
            // A url without a scheme gives a null scheme here and gets the plain transport.
            if( "https".equalsIgnoreCase(uri.getScheme())){
                // getPort() returns -1 when the URI names no port, which the > 0 test maps to 443.
                int port = uri.getPort() > 0 ? uri.getPort() : 443;
                return new HttpsSoapTransport(uri.getHost(), port, uri.getPath(), timeOut);
            } else {
                return new HttpSoapTransport(this.url, timeOut);
            }
        } catch (URISyntaxException e) {
            // Reported with the parse error as its cause, not as a null transport.
            throw new IllegalArgumentException(e);
        }
    }
    /**
     * Copied into the transport's debug flag on each call; when set, execute logs the request and
     * response dumps.
     */
    public boolean enableLogging;
    /**
     * Order matters here: the transport first, then the envelope, then the send, then the fault
     * check, and only then ProcessResult. Exceptions from the send or from convertToException
     * propagate to the caller.
     */
    protected Object execute(IWcfMethod method, String soapAction , PaymentHolder holder) throws Exception {
        Transport httpTransport = createTransport();
        httpTransport.debug = this.enableLogging;
        ExtendedSoapSerializationEnvelope envelope = method.CreateSoapEnvelope();
        try {
            sendRequest(soapAction, envelope, httpTransport,holder);
        } finally {
            if (httpTransport.debug) {
                if (httpTransport.requestDump != null) {
                    Log.i("requestDump", httpTransport.requestDump);
                }
                if (httpTransport.responseDump != null) {
                    Log.i("responseDump", httpTransport.responseDump);
                }
            }
        }

        // bodyIn is read only after sendRequest returns normally. A SoapFault body becomes an
        // exception; anything else, including null, goes to ProcessResult.
        Object body = envelope.bodyIn;
        if (body instanceof SoapFault) {
            throw convertToException((SoapFault) body, envelope);
        }

        return method.ProcessResult(envelope, body);
    }

    /**
     * Creates and starts an AsyncTask. onPreExecute and onPostExecute call callback on the main
     * thread, and doInBackground runs execute. Exceptions never escape the task: they are stored
     * in result.Exception and Result stays unset, so the listener has to check Exception.
     */
    protected <T> AsyncTask<Void, Void, OperationResult<T>> executeAsync(final Functions.IFunc<T> execute, final String methodName) {
        AsyncTask<Void, Void, OperationResult<T>> task = new AsyncTask<Void, Void, OperationResult<T>>() {

            @Override
            protected void onPreExecute() {
                callback.Starting();
            }

            @Override
            protected OperationResult<T> doInBackground(Void... params) {
                OperationResult<T> result = new OperationResult<T>();
                try {
                    // MethodName is set before Func runs, so it is present even when the call
                    // fails.
                    result.MethodName = methodName;
                    result.Result = execute.Func();

                } catch (Exception e) {
                    // The exception is also printed to standard error before being stored.
                    e.printStackTrace();
                    result.Exception = e;
                }
                return result;
            }

            @Override
            protected void onPostExecute(OperationResult<T> result) {
                callback.Completed(result);
            }
        };
        // Starts the task immediately and returns it; under AsyncTask rules, execute() must be
        // called from the main thread.
        return task.execute();
    }

    /**
     * Returns null for a null source. For an m_2 source, it converts the source itself when its
     * c() equals resultName. Any other source is treated as l_2: if m(resultName) holds, the child
     * from i(resultName) is converted, or null if that child is null. Otherwise the whole object
     * is converted when its g() equals resultName. If no case applies, the result is null. For
     * GetTokenData, resultName is "GetTokenDataResult".
     */
    Object getResult(Class destObj, Object source, String resultName, ExtendedSoapSerializationEnvelope __envelope) {
        if (source == null) {
            return null;
        }
        if (source instanceof m_2) {
            m_2 soapPrimitive = (m_2) source;
            if (soapPrimitive.c().equals(resultName)) {
                Object instance = __envelope.get(source, destObj, false);
                return instance;
            }
        }
        else {
            // Any non-null source that is not an m_2 is cast to l_2 here.
            l_2 soapObject = (l_2) source;
            // The named child is tried before the object's own name, so a wrapper holding the
            // result takes priority.
            if (soapObject.m(resultName)) {
                Object j = soapObject.i(resultName);
                if (j == null) {
                    return null;
                }
                Object instance = __envelope.get(j, destObj, false);
                return instance;
            } else if (soapObject.g().equals(resultName)) {
                Object instance = __envelope.get(source, destObj, false);
                return instance;
            }
        }
        return null;
    }

    /**
     * Dispatches on the concrete transport type that createTransport returns. Both branches pass
     * httpHeaders, null and the holder. execute ignores the returned list and reads the response
     * from the envelope instead.
     */
    protected List sendRequest(String soapAction, ExtendedSoapSerializationEnvelope __envelope, Transport httpTransport, PaymentHolder payload) throws IOException, XmlPullParserException {
        if(httpTransport instanceof HttpSoapTransport){
            return ((HttpSoapTransport) httpTransport).callWithListener(soapAction, __envelope, this.httpHeaders, null, payload);
        } else {
            return ((HttpsSoapTransport) httpTransport).callWithListener(soapAction, __envelope, this.httpHeaders, null, payload);
        }

    }



    /**
     * Per-operation strategy used by execute. CreateSoapEnvelope is called once before sending,
     * and ProcessResult once afterwards, only when the body is not a SoapFault.
     */
    interface IWcfMethod {

        ExtendedSoapSerializationEnvelope CreateSoapEnvelope();

        Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object result);
    }
}
