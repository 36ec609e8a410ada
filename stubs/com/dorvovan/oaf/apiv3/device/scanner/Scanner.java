/*
 * Stand-in for the Dorvovan POS terminal SDK com.dorvovan.oaf.apiv3 (vendor SDK, not served by any registry):
 * Scanner, the built-in barcode scanner. With no scanner attached, init and scan report
 * ERR_NO_DEVICE.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

public class Scanner {
    /** Result code: no built-in scanner attached. */
    public static final int ERR_NO_DEVICE = -1;

    public void initScanner(ScannerCfgEntity cfg, OnScannerListener listener) {
        if (listener != null) {
            listener.onInitResult(ERR_NO_DEVICE);
        }
    }

    public int startScan(int timeoutSeconds, OnScannerListener listener) {
        return ERR_NO_DEVICE;
    }

    public void stopScan() {
    }
}
