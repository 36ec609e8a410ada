/*
 * Stand-in for the Dorvovan POS terminal SDK com.dorvovan.oaf.apiv3 (vendor SDK, not served by any registry):
 * OnScannerListener, told the scanner's init result and each scan result (0 = code in text).
 */
package com.dorvovan.oaf.apiv3.device.scanner;

public interface OnScannerListener {
    void onInitResult(int result);

    void onScannerResult(int result, String text);
}
