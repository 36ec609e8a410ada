/*
 * Sets up the stream for a request inside an interceptor chain and passes it on to the next
 * interceptor. GET requests skip extensive health checks; every other method requests them.
 */
package connection;

import http.RealInterceptorChain;

import java.io.IOException;

import okhttp.Interceptor;
import okhttp.OkHttpClient;
import okhttp.Request;
import okhttp.Response;

public final class ConnectInterceptor implements Interceptor {
    public final OkHttpClient client;

    public ConnectInterceptor(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        RealInterceptorChain realChain = (RealInterceptorChain) chain;

        Request request = realChain.request();
        StreamAllocation streamAllocation = realChain.streamAllocation();
        boolean doExtensiveHealthChecks = !request.method().equals("GET");

        // Java evaluates the arguments left to right, so newStream runs before connection() and
        // the connection passed on is the one the new stream was allocated on.
        return realChain.proceed(request, streamAllocation,
                streamAllocation.newStream(client, chain, doExtensiveHealthChecks), streamAllocation.connection());
    }
}
