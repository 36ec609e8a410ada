/*
 * Finds hosts on the current Wi-Fi subnet whose network card vendor matches a given company name.
 * The constructor derives the subnet's addresses from the DHCP address and netmask.
 * getIpFromManufacturer pings them on a ten-thread pool and, for each reachable host with a known
 * MAC, asks one vendor lookup service, falling back to a second on failure. Matches and the final
 * completion notice are posted as IpScanResult events on the default EventBus, and stopDetecting
 * halts both submission and tasks that have not yet started.
 */
package eu.ralsaren.pantheonra.view.config;

import android.content.Context;
import android.net.wifi.WifiManager;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.NetworkScanUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.net.util.SubnetUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Scan all host to find which IP correspond to a vendor.
 */
public class NetworkScanner {
    private static final String LOG = "NetworkScanner";

    private static final int NB_THREADS = 10;

    private final String[] subnetIps;

    /**
     * Volatile so that the flag written by stopDetecting is seen by the submitting thread and by
     * the pool threads.
     */
    private volatile boolean stopDetecting = false;

    /**
     * Event with two shapes: a match carrying ip, or a completion notice with scanCompleted true
     * and ip null.
     */
    public static class IpScanResult {
        public boolean scanCompleted = false;

        public String ip;
        public String message;

        public IpScanResult(String ip) {
            this.ip = ip;
        }

        public IpScanResult(boolean scanCompleted, String message) {
            this.scanCompleted = scanCompleted;
            this.message = message;
        }
    }

    public NetworkScanner() throws PantheonError {
        final WifiManager wifi = (WifiManager) PantheonRAApplication.getContext().getSystemService(Context.WIFI_SERVICE);

        if (wifi == null) {
            throw new PantheonError("No WI-FI");
        }

        // Contains the host's own IP addres as a string connected to the WIFI network
        String mySubnet = NetworkScanUtil.getIpFromIntSigned(wifi.getDhcpInfo().netmask);
        String myIp = NetworkScanUtil.getIpFromIntSigned(wifi.getDhcpInfo().ipAddress);

        SubnetUtils subnetUtils;
        try {
            // SubnetUtils rejects a malformed address or mask with an exception, which is reported
            // here as PantheonError.
            subnetUtils = new SubnetUtils(myIp, mySubnet);
        } catch (Exception e) {
            throw new PantheonError("Error determining subnet ");
        }

        subnetIps= subnetUtils.getInfo().getAllAddresses();
    }

    /**
     * Blocks the calling thread while tasks run, for up to 30 seconds after submission ends. The
     * completion event is posted after that wait whether or not all tasks finished, so late
     * matches can still follow it. An interrupt cuts the wait short with the same result.
     */
    public void getIpFromManufacturer(final String companyName) {
        Log.info(LOG, "Scan started for company name:" + companyName);

        ExecutorService executor = Executors.newFixedThreadPool(NB_THREADS);

        for (String ip: subnetIps) {
            // Stops submitting further addresses once stopDetecting has been called.
            if (stopDetecting)
                break;

            executor.execute(pingRunnable(ip, companyName));
        }

        Log.info(LOG, "Waiting for executor to terminate...");
        executor.shutdown();
        try {
            executor.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }

        EventBus.getDefault().post(new IpScanResult(true, null));
        Log.info(LOG, "Scan finished");
    }

    /**
     * Each task checks the flag first, so queued tasks end at once after a stop. It pings with a
     * 1000 ms timeout. The vendor lookup happens only for a reachable host, when a company name is
     * given and a MAC could be found.
     */
    private Runnable pingRunnable(final String host, final String companyName) {
        return new Runnable() {
            @Override
            public void run() {
                if (stopDetecting)
                    return;

                Log.debug(LOG, "Pinging " + host + "...");

                try {
                    boolean reachable = InetAddress.getByName(host).isReachable(1000);
                    Log.debug(LOG, host + " => Result: " + (reachable? "reachable": "not reachable"));

                    if (reachable && companyName != null) {
                        //Once you have the IP address of a network device,
                        //you can easily find the hardware address,
                        //a.k.a. MAC address.
                        String mac = NetworkScanUtil.getHardwareAddress(host);
                        Log.debug(LOG, host + " => MAC ADDRESS: " + mac);
                        if (mac != null) {
                            // A new client is built for each reachable host.
                            OkHttpClient client = new OkHttpClient.Builder().build();

                            // Any failure of the first service, including a non-success response
                            // or unparseable JSON, falls back to the second service.
                            try {
                                macVendorLookup(client, mac, host, companyName);
                            } catch (Exception e) {
                                Log.debugWithThrowable(LOG, "www.macvendorlookup.com failed, trying api.macvendors.com", e);
                                try {
                                    macVendors(client, mac, host, companyName);
                                } catch (Exception e1) {
                                    Log.debugWithThrowable(LOG, "api.macvendors.com failed", e1);
                                }
                            }
                        }
                    }
                } catch (UnknownHostException e) {
                    Log.debugWithThrowable(LOG, "Not found", e);
                } catch (IOException e) {
                    Log.debugWithThrowable(LOG, "IO Error", e);
                }
            }
        };
    }

    /**
     * Calls the lookup service with the MAC in dash form, so 00:11:22 becomes 00-11-22. The reply
     * may be a JSON object, or an array whose first object is used. A match needs a company field
     * that contains companyName ignoring case; for example, company "Acme Ltd" matches "acme".
     */
    private void macVendorLookup(OkHttpClient client, String mac, String host, String companyName) throws IOException, JSONException, PantheonError {
        Request request = new Request.Builder()
                             .url("http://www.macvendorlookup.com/api/v2/" + mac.replace(':', '-'))
                             .build();

        Response response = client.newCall(request).execute();
        // Closing here releases the connection, since the body is never read on this path.
        if (!response.isSuccessful()) {
            response.close();
            throw new PantheonError("Connection not succesful");
        }

        String receivedJson = response.body().string();
        Log.debug(LOG, host + " => MAC ADDRESS LOOKUP: " + receivedJson);

        Object json = new JSONTokener(receivedJson).nextValue();
        JSONObject jsonObject = null;
        if (json instanceof JSONObject)
            jsonObject = new JSONObject(receivedJson);
        else if (json instanceof JSONArray)
            // Array, take first object
            jsonObject = new JSONArray(receivedJson).getJSONObject(0);
        else
            throw new JSONException("Json parse error");

        if (jsonObject.has("company") && jsonObject.getString("company").toLowerCase().contains(companyName.toLowerCase()))
            EventBus.getDefault().post(new IpScanResult(host));
    }

    /**
     * Works like macVendorLookup, but the reply is plain text and is matched by a case-insensitive
     * contains on the whole body.
     */
    private void macVendors(OkHttpClient client, String mac, String host, String companyName) throws IOException, PantheonError {
        Request request = new Request.Builder()
                              .url("http://api.macvendors.com/" + mac.replace(':', '-'))
                              .build();

        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new PantheonError("Connection not succesful");
        }

        String received = response.body().string();
        Log.debug(LOG, host + " => MAC ADDRESS LOOKUP: " + received);

        if (received.toLowerCase().contains(companyName.toLowerCase()))
            EventBus.getDefault().post(new IpScanResult(host));
    }

    /**
     * Only sets the flag; tasks that are already pinging finish their current host.
     */
    public void stopDetecting() {
        stopDetecting = true;
    }
}
