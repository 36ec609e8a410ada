/*
 * Finds hosts on the device's current Wi-Fi subnet that answer a ping and whose MAC vendor name
 * contains a keyword. The constructor turns the DHCP address and netmask into the list of subnet
 * addresses. scan queues one ping task per address on a 10-thread pool and waits up to 30 seconds.
 * It then posts an end-of-scan ScanResult(true, null) on the default EventBus. Each reachable host
 * gets a local MAC lookup and then a web vendor lookup, with a second service as fallback. Matches
 * are posted as ScanResult(address). cancel sets a flag that is read before each task is queued
 * and when each task starts.
 */
package app.settings;

import lombok.SneakyThrows;
import android.content.Context;
import android.net.wifi.WifiManager;

import error.AppException;
import app.util.NetworkScanUtil;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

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

public class NetworkScanner {
    /**
     * volatile because cancel runs on another thread than scan and the pool threads that read it.
     */
    private volatile boolean cancelled = false;
    private final String[] addresses;

    /**
     * One type carries two kinds of event, told apart by success. A match has success false and
     * address set. The end of a scan has success true and an optional error.
     */
    public static class ScanResult {
        public boolean success;
        public String error;
        public String address;

        public ScanResult(String address) {
            this.success = false;
            this.address = address;
        }

        public ScanResult(boolean success, String error) {
            this.success = success;
            this.error = error;
        }
    }

    /**
     * Throws AppException when there is no WifiManager or the subnet cannot be computed. The DHCP
     * ints are converted to dotted strings first.
     */
    public NetworkScanner() throws AppException {
        WifiManager wm = (WifiManager) PantheonRAApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            throw new AppException("No WI-FI");
        }

        String netmask = NetworkScanUtil.intToIp(wm.getDhcpInfo().netmask);
        String address = NetworkScanUtil.intToIp(wm.getDhcpInfo().ipAddress);

        SubnetUtils utils;
        // Any SubnetUtils failure, such as a malformed address or mask, is turned into
        // AppException so callers handle a single type.
        try {
            utils = new SubnetUtils(address, netmask);
        } catch (Exception e) {
            throw new AppException("Error determining subnet ");
        }

        SubnetUtils.SubnetInfo info = utils.getInfo();
        addresses = info.getAllAddresses();
    }

    @SneakyThrows
    private void lookupMacVendorCompany(OkHttpClient thisContext, String address, String ipAddress, String keyword) throws IOException, AppException {
        Request request = new Request.Builder()
                .url("http://www.macvendorlookup.com/api/v2/" + address.replace(':', '-'))
                .build();

        Response response = thisContext.newCall(request).execute();
        if (response.isSuccessful()) {
            String body = response.body().string();
            Log.debug("NetworkScanner", ipAddress + " => MAC ADDRESS LOOKUP: " + body);
            JSONObject control = null;
            Object json = new JSONTokener(body).nextValue();
            if (json instanceof JSONObject) {
                control = new JSONObject(body);
            } else if (json instanceof JSONArray) {
                // Handle jsonarray
                JSONArray array = new JSONArray(body);
                control = array.getJSONObject(0);
            } else {
                throw new JSONException("Json parse error");
            }

            // The match is a case-insensitive substring test on the company field. For example,
            // keyword "abc" matches company "ABC Corp Ltd".
            if (control.has("company") && control.getString("company").toLowerCase().contains(keyword.toLowerCase())) {
                EventBus.getDefault().post(new ScanResult(ipAddress));
            }
        } else {
            response.close();
            throw new AppException("Connection not succesful");
        }
    }

    /**
     * The fallback service answers in plain text, so the whole body is searched case-insensitively
     * for the keyword.
     */
    private void lookupMacVendorsApi(OkHttpClient thisContext, String address, String ipAddress, String keyword)
            throws IOException, AppException {
        Request request = new Request.Builder()
                .url("http://api.macvendors.com/" + address.replace(':', '-'))
                .build();

        Response response = thisContext.newCall(request).execute();
        if (response.isSuccessful()) {
            String body = response.body().string();
            Log.debug("NetworkScanner", ipAddress + " => MAC ADDRESS LOOKUP: " + body);
            if (body.toLowerCase().contains(keyword.toLowerCase())) {
                EventBus.getDefault().post(new ScanResult(ipAddress));
            }
        } else {
            response.close();
            throw new AppException("Connection not succesful");
        }
    }

    private Runnable createPingTask(final String address, final String keyword) {
        return new Runnable() {
            @Override
            public void run() {
                // Tasks already queued when cancel runs end here without pinging.
                if (cancelled) {
                    return;
                }

                Log.debug("NetworkScanner", "Pinging " + address + "...");

                try {
                    InetAddress inetAddress = InetAddress.getByName(address);
                    // Timeout 1 second
                    boolean reachable = inetAddress.isReachable(1000);
                    Log.debug("NetworkScanner", address + " => Result: " + (reachable ? "reachable" : "not reachable"));

                    if (reachable) {
                        // With a null keyword, reachability is only logged and no event is posted.
                        if (keyword == null) {
                            return;
                        }

                        String macAddress = NetworkScanUtil.lookupMacAddress(address);
                        Log.debug("NetworkScanner", address + " => MAC ADDRESS: " + macAddress);
                        if (macAddress == null) {
                            return;
                        }

                        // A new client per reachable host, shared by both lookups.
                        OkHttpClient thisContext = new OkHttpClient.Builder()
                                .build();

                        // First lookup service
                        try {
                            lookupMacVendorCompany(thisContext, macAddress, address, keyword);
                            // Returns after the first service completes even with no match. The
                            // fallback runs only when the first lookup throws.
                            return;
                        } catch (Exception e) {
                            Log.errorWithThrowable("NetworkScanner", "www.macvendorlookup.com failed, trying api.macvendors.com", e);
                        }

                        // Fallback lookup service
                        try {
                            lookupMacVendorsApi(thisContext, macAddress, address, keyword);
                            return;
                        } catch (Exception e) {
                            Log.errorWithThrowable("NetworkScanner", "api.macvendors.com failed", e);
                        }
                    }
                } catch (UnknownHostException e) {
                    Log.errorWithThrowable("NetworkScanner", "Not found", e);
                } catch (IOException e) {
                    Log.errorWithThrowable("NetworkScanner", "IO Error", e);
                }

            }
        };
    }

    public void scan(String keyword) {
        Log.info("NetworkScanner", "Scan started for company name:" + keyword);
        // At most 10 pings run at once; the other addresses wait in the queue.
        ExecutorService executor = Executors.newFixedThreadPool(10);
        for (String address : addresses) {
            if (cancelled) {
                break;
            }
            executor.execute(createPingTask(address, keyword));
        }

        Log.info("NetworkScanner", "Waiting for executor to terminate...");
        // shutdown lets queued tasks still run, and awaitTermination caps the wait at 30 seconds.
        executor.shutdown();
        try {
            executor.awaitTermination(30L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }

        // Posted after the wait whether or not every task has finished.
        EventBus.getDefault().post(new ScanResult(true, null));
        Log.info("NetworkScanner", "Scan finished");
    }

    /**
     * Does not interrupt pings already running. It only stops tasks that have not started and the
     * queuing loop.
     */
    public void cancel() {
        this.cancelled = true;
    }
}
