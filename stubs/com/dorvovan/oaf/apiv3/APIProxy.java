/*
 * Stand-in for the Dorvovan POS terminal SDK com.dorvovan.oaf.apiv3 (vendor SDK, not served by any registry):
 * APIProxy, the entry point that hands out the terminal's DeviceEngine. Behaves as "no built-in
 * device attached": the engine's printer and scanner report failure codes.
 */
package com.dorvovan.oaf.apiv3;

import android.content.Context;

public final class APIProxy {
    private static DeviceEngine engine;

    private APIProxy() {
    }

    public static synchronized DeviceEngine getDeviceEngine(Context context) {
        if (engine == null) {
            engine = new DeviceEngine();
        }
        return engine;
    }
}
