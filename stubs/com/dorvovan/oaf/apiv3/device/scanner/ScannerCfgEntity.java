/*
 * Stand-in for the Dorvovan POS terminal SDK com.dorvovan.oaf.apiv3 (vendor SDK, not served by any registry):
 * ScannerCfgEntity, settings of the built-in barcode scanner camera.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

public class ScannerCfgEntity {
    private boolean autoFocus;
    private boolean usedFrontCcd;

    public boolean isAutoFocus() {
        return autoFocus;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    public boolean isUsedFrontCcd() {
        return usedFrontCcd;
    }

    public void setUsedFrontCcd(boolean usedFrontCcd) {
        this.usedFrontCcd = usedFrontCcd;
    }
}
