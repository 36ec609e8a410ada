package app.soap;

/**
 * onStart and onFinish run on the main thread. onError can also be called from the background
 * thread that runs the request.
 */
public interface WsCallback{

    /**
     * Called when progress status of AsyncTask Changes to onPreExecute (named onRequestStart: a
     * Fragment implementer's onStart() is its lifecycle method)
     */
    void onRequestStart();

    /**
     * Called when progress status of AsyncTask Changes to onPostExecute
     */
    void onFinish();

    /**
     * Called when webservice method returns a result i.e webservice method
     * has been executed successfully.
     *
     * @param resultOf webservice Method Name
     * @param result   webservice Method result
     */
    void onResult(String resultOf, Object result);

    /**
     * Called when errors occurs during webservice method invocation.
     *
     * @param ex Exception thrown
     */
    void onError(Exception ex);
}
