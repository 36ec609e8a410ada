/*
 * Calls one SOAP operation, getCompRegUnit3, which searches company records by registry, VAT,
 * name, address and contact fields, with paging through nMaxRec and nPage. fetch builds the
 * request, calls the service over HTTP and walks the reply down to the NewDataSet node, which
 * CompanyRecordList turns into CompanyRecord rows. fetchAsync and executeAsync run fetch on an
 * AsyncTask and report through the WsCallback held in a weak reference: onRequestStart first, then
 * onFinish, then onResult. Errors go to onError from inside fetch itself, so in the async path
 * that callback fires on the background thread.
 */
package app.soap;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class CompRegClient {

    public String namespace = "http://tempuri.org/";
    /**
     * Held weakly so the client does not keep its callback object alive; every use calls get()
     * again and silently skips the callback once it has been collected.
     */
    public WeakReference<WsCallback> listener;
    public String url = "";
    /**
     * Milliseconds, as HttpTransportSE expects; the constructor always replaces this default
     * through setTimeout, which takes seconds.
     */
    public int timeout = 60000;

    public CompRegClient(WsCallback eventListener, String url, int timeout) {
        this.listener = new WeakReference<WsCallback>(eventListener);
        this.url = url;
        setTimeout(timeout);
    }

    /**
     * Blocking call to webservice method
     * class.
     *
     * @see #executeAsync(String cRegNo, String cVATCode, String cName, String cStreet, String cHouseNo, String cCity, String cMunicip, String cPostCode, String cPost, String cBnkAcctNo, String cPhone, String cFax, String cLocalization, int nMaxRec, int nPage, String sUsername, String sPassword, String cSerialNo, String cBranch, java.util.List<HeaderProperty> headers)
     */
    public CompanyRecordList fetch(String cRegNo, String cVATCode, String cName, String cStreet, String cHouseNo, String cCity, String cMunicip, String cPostCode, String cPost, String cBnkAcctNo, String cPhone, String cFax, String cLocalization, int nMaxRec, int nPage, String sUsername, String sPassword, String cSerialNo, String cBranch, java.util.List<HeaderProperty> headers) {

        // SOAP 1.1 with dotNet set so ksoap2 writes parameters in the qualified form ASP.NET
        // services read, and implicitTypes so no xsi:type attributes are emitted.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.implicitTypes = true;
        envelope.dotNet = true;
        // The element name here and the SOAPAction passed to call() must both name the same
        // operation, or the service will not route the request.
        SoapObject request = new SoapObject("http://tempuri.org/", "getCompRegUnit3");
        request.addProperty("cRegNo", cRegNo);
        request.addProperty("cVATCode", cVATCode);
        request.addProperty("cName", cName);
        request.addProperty("cStreet", cStreet);
        request.addProperty("cHouseNo", cHouseNo);
        request.addProperty("cCity", cCity);
        request.addProperty("cMunicip", cMunicip);
        request.addProperty("cPostCode", cPostCode);
        request.addProperty("cPost", cPost);
        request.addProperty("cBnkAcctNo", cBnkAcctNo);
        request.addProperty("cPhone", cPhone);
        request.addProperty("cFax", cFax);
        request.addProperty("cLocalization", cLocalization);
        request.addProperty("nMaxRec", nMaxRec);
        request.addProperty("nPage", nPage);
        request.addProperty("sUsername", sUsername);
        request.addProperty("sPassword", sPassword);
        request.addProperty("cSerialNo", cSerialNo);
        request.addProperty("cBranch", cBranch);
        envelope.setOutputSoapObject(request);
        // A new transport is created per call, so url and timeout changes take effect on the next
        // fetch.
        HttpTransportSE androidHttpTransport = new HttpTransportSE(url, timeout);

        try {
            // Only executeAsync called directly can supply headers; fetchAsync always passes null
            // and takes the plain call.
            if (headers != null) {
                androidHttpTransport.call("http://tempuri.org/getCompRegUnit3", envelope, headers);
            } else {
                androidHttpTransport.call("http://tempuri.org/getCompRegUnit3", envelope);
            }
            // bodyIn is either a SoapFault or the parsed response body, depending on what the
            // server sent.
            Object response = envelope.bodyIn;
            // A fault is reported through onError but fetch still returns null, so callers see the
            // same result as an empty reply.
            if (response instanceof SoapFault) {
                SoapFault fault = (SoapFault) response;
                Exception ex = new Exception(fault.faultstring);
                if ((listener.get() != null && listener.get() != null))
                    listener.get().onError(ex);
            } else {
                // Expected shape is body, then its first child (the returned DataSet), then
                // diffgram, then NewDataSet, whose children are the rows. Any other shape falls
                // through to return null with no onError call.
                SoapObject result = (SoapObject) response;
                if (result.getPropertyCount() > 0) {
                    SoapObject node = (SoapObject) result.getProperty(0);
                    if (node.hasProperty("diffgram")) {
                        node = (SoapObject) node.getProperty("diffgram");
                        if (node.hasProperty("NewDataSet")) {
                            node = (SoapObject) node.getProperty("NewDataSet");
                            return new CompanyRecordList(node);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Catches network failures and parse errors alike, including a NumberFormatException
            // thrown while CompanyRecord converts a numeric field.
            if ((listener.get() != null && listener.get() != null))
                listener.get().onError(e);
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * Non-blocking call to webservice method
     * class.
     *
     * @see #executeAsync(String cRegNo, String cVATCode, String cName, String cStreet, String cHouseNo, String cCity, String cMunicip, String cPostCode, String cPost, String cBnkAcctNo, String cPhone, String cFax, String cLocalization, int nMaxRec, int nPage, String sUsername, String sPassword, String cSerialNo, String cBranch, java.util.List<HeaderProperty> headers)
     */
    public void fetchAsync(String cRegNo, String cVATCode, String cName, String cStreet, String cHouseNo, String cCity, String cMunicip, String cPostCode, String cPost, String cBnkAcctNo, String cPhone, String cFax, String cLocalization, int nMaxRec, int nPage, String sUsername, String sPassword, String cSerialNo, String cBranch) throws Exception {
        // Refuses to start without a live callback, since the async result can only be delivered
        // through it.
        if (listener.get() != null) {
            executeAsync(cRegNo, cVATCode, cName, cStreet, cHouseNo, cCity, cMunicip, cPostCode, cPost, cBnkAcctNo, cPhone, cFax, cLocalization, nMaxRec, nPage, sUsername, sPassword, cSerialNo, cBranch, null);
        } else {
            throw new Exception("Async Methods Requires IWsdl2CodeEvents");
        }
    }

    //AsyncTask to call a webservice
    public void executeAsync(final String cRegNo, final String cVATCode, final String cName, final String cStreet, final String cHouseNo, final String cCity, final String cMunicip, final String cPostCode, final String cPost, final String cBnkAcctNo, final String cPhone, final String cFax, final String cLocalization, final int nMaxRec, final int nPage, final String sUsername, final String sPassword, final String cSerialNo, final String cBranch, final java.util.List<HeaderProperty> headers) {
        // AsyncTask runs onPreExecute and onPostExecute on the main thread and doInBackground on a
        // worker thread, so the blocking fetch never runs on the UI thread.
        new AsyncTask<Void, Void, CompanyRecordList>() {

            @Override
            protected CompanyRecordList doInBackground(Void... voids) {
                return fetch(cRegNo, cVATCode, cName, cStreet, cHouseNo, cCity, cMunicip, cPostCode, cPost, cBnkAcctNo, cPhone, cFax, cLocalization, nMaxRec, nPage, sUsername, sPassword, cSerialNo, cBranch, headers);
            }

            @Override
            protected void onPostExecute(CompanyRecordList response) {

                // onFinish always fires first, even after an error or a null result; onResult
                // follows only when fetch returned a list.
                if (listener.get() != null) {
                    listener.get().onFinish();
                }
                if (response != null) {
                    if (listener.get() != null) {
                        listener.get().onResult("getCompRegUnit3", response);
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                if (listener.get() != null) {
                    listener.get().onRequestStart();
                }
            }
        }.execute();
    }

    /**
     * Sets the timeout of service class
     *
     * @param timeout timeout in seconds
     */
    public void setTimeout(int timeout) {
        // Converts seconds to milliseconds, e.g. 30 becomes 30000; inputs above 2147483 overflow
        // int.
        this.timeout = timeout * 1000;
    }
}
