/*
 * Builds the host list of the device's current Wi-Fi subnet once, in the constructor, from the
 * DHCP address and netmask. scanForCompany hands one task per host to a pool of ten threads. Each
 * task pings its host and, for a responder, resolves the MAC address and asks a vendor lookup
 * service, trying a second service if the first fails. The shared cancelled flag stops both the
 * submission loop and tasks not yet started, and a finished ScanResult follows once the pool
 * drains or a 30-second wait runs out.
 */
package app.config;

import android.content.Context;
import android.net.wifi.WifiManager;

import d8.b0_2;
import d8.w_2;
import d8.z_2;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import app.util.NetworkScanUtil;
import error.AppException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Pings every host of the current Wi-Fi subnet and checks each responder's MAC vendor against a
 * company name. Matches and the end of the scan are posted as ScanResult events on the org.greenrobot.eventbus.EventBus.getDefault()
 * bus.
 */
public class NetworkScanner {
    private static final String TAG = "NetworkScanner";

    /**
     * Carries one of two event kinds: a match, built with the host address and finished left
     * false, or the end-of-scan marker, built with finished true and an optional message;
     * subscribers branch on finished.
     */
    public static class ScanResult {
        public String address;
        public String message;
        public boolean finished = false;

        public ScanResult(String address) {
            this.address = address;
        }

        public ScanResult(boolean finished, String message) {
            this.finished = finished;
            this.message = message;
        }
    }

    private final String[] hostAddresses;
    /**
     * Volatile because cancel() runs on another thread than the scan loop and the pool workers
     * that read the flag; without it they might not see the change.
     */
    private volatile boolean cancelled = false;

    /**
     * Throws AppException when the Wi-Fi service is unavailable or any error occurs building the
     * subnet, so a caller gets either a ready scanner or none.
     */
    public NetworkScanner() throws AppException {

        WifiManager wifiMgr = (WifiManager) PantheonRAApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr == null) {
            throw new AppException("No WI-FI");
        }
        String sNetmask = NetworkScanUtil.intToIp(wifiMgr.getDhcpInfo().netmask);
        String sIpAddress = NetworkScanUtil.intToIp(wifiMgr.getDhcpInfo().ipAddress);
        o8.a_2 subnet;
        try {
            subnet = new o8.a_2(sIpAddress, sNetmask);
        } catch (Exception e) {
            throw new AppException("Error determining subnet ");
        }
        // every host address of the current Wi-Fi subnet
        hostAddresses = subnet.j().d();
    }

    /**
     * Posts a match for address when the company field of the primary service's answer contains
     * companyName, ignoring case; a non-success response or unparsable body throws, which makes
     * the caller try the fallback.
     */
    private void queryMacVendorPrimary(w_2 client, String macAddress, String address, String companyName) throws IOException, AppException {
        // Colons in the MAC become dashes in the request path, e.g. 00:1A:2B:3C:4D:5E is sent as
        // 00-1A-2B-3C-4D-5E.
        String url = "http://www.macvendorlookup.com/api/v2/" + macAddress.replace(':', '-');
        z_2 request = new z_2.a_2().j(url).b();
        b0_2 response = client.q(request).f();
        if (!response.E()) {
            response.close();
            throw new AppException("Connection not succesful");
        }
        String responseBody = response.b().I();
        Log.debug(TAG, address + " => MAC ADDRESS LOOKUP: " + responseBody);
        // The body is peeked first so either a JSON object or a JSON array is accepted; from an
        // array only the first element is checked, and any other value throws.
        Object json = new JSONTokener(responseBody).nextValue();
        JSONObject jsonObject;
        if (json instanceof JSONObject) {
            jsonObject = new JSONObject(responseBody);
        } else if (json instanceof JSONArray) {
            jsonObject = new JSONArray(responseBody).getJSONObject(0);
        } else {
            throw new JSONException("Json parse error");
        }
        // A missing company key counts as no match rather than an error, so the fallback is not
        // tried then.
        if (jsonObject.has("company") && jsonObject.getString("company").toLowerCase().contains(companyName.toLowerCase())) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new ScanResult(address));
        }
    }


    /**
     * Fallback lookup: the whole plain-text body is searched for companyName, ignoring case, with
     * no JSON parsing; a non-success response is closed and throws.
     */
    private void queryMacVendorFallback(w_2 client, String macAddress, String address, String companyName) throws IOException, AppException {
        String url = "http://api.macvendors.com/" + macAddress.replace(':', '-');
        z_2 request = new z_2.a_2().j(url).b();
        b0_2 response = client.q(request).f();
        if (response.E()) {
            String responseBody = response.b().I();
            Log.debug(TAG, address + " => MAC ADDRESS LOOKUP: " + responseBody);
            if (responseBody.toLowerCase().contains(companyName.toLowerCase())) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new ScanResult(address));
            }
        } else {
            response.close();
            throw new AppException("Connection not succesful");
        }
    }


    private Runnable createPingTask(final String host, final String companyName) {
        return new Runnable() {
            public void run() {
                // Tasks still queued when cancel() is called end here without pinging; a task past
                // this check runs to its end.
                if (cancelled) {
                    return;
                }
                Log.debug(TAG, "Pinging " + host + "...");
                try {
                    boolean reachable = InetAddress.getByName(host).isReachable(1000);
                    Log.debug(TAG, host + " => Result: " + (reachable ? "reachable" : "not reachable"));
                    if (reachable && companyName != null) {
                        String macAddress = NetworkScanUtil.lookupMacAddress(host);
                        Log.debug(TAG,  host + " => MAC ADDRESS: " + macAddress);
                        if (macAddress == null) {
                            return;
                        }
                        w_2 client = new w_2.b_2().b();
                        try {
                            queryMacVendorPrimary(client, macAddress, host, companyName);
                        } catch (Exception e) {
                            // Any exception from the primary query falls through to the fallback,
                            // and a failing fallback is only logged, so one bad host never stops
                            // the scan.
                            Log.debugWithThrowable(TAG,  "www.macvendorlookup.com failed, trying api.macvendors.com", e);
                            try {
                                queryMacVendorFallback(client, macAddress, host, companyName);
                            } catch (Exception ee) {
                                Log.debugWithThrowable(TAG, "api.macvendors.com failed", ee);
                            }
                        }

                    }
                } catch (UnknownHostException e) {
                    Log.debugWithThrowable(TAG,  "Not found", e);
                } catch (IOException e) {
                    Log.debugWithThrowable(TAG,  "IO Error", e);
                }
            }
        };
    }

    public void scanForCompany(final String companyName) {
        Log.info(TAG, "Scan started for company name:" + companyName);
        ExecutorService executor = Executors.newFixedThreadPool(10);
        for (String host : hostAddresses) {
            if (cancelled) {
                break;
            }
            executor.execute(createPingTask(host, companyName));
        }
        Log.info(TAG, "Waiting for executor to terminate...");
        // shutdown lets queued tasks run but accepts no new ones, and awaitTermination waits at
        // most 30 s; tasks still running after that are not stopped, so a match can be posted
        // after the finished event.
        executor.shutdown();
        try {
            executor.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
        // Posted on every path, including timeout and interruption, always with a null message.
        org.greenrobot.eventbus.EventBus.getDefault().post(new ScanResult(true, null));
        Log.info(TAG, "Scan finished");
    }

    public void cancel() {
        cancelled = true;
    }
}
