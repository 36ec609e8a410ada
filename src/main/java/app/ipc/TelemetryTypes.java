/*
 * Holds the CLIENT_TELEMETRY ApiFeature and an array whose only element is that feature.
 */
package app.ipc;

import app.availability.ApiFeature;

public final class TelemetryTypes {

    public static final ApiFeature clientTelemetry = new ApiFeature("CLIENT_TELEMETRY", 1L);

    public static final ApiFeature[] all = {
            TelemetryTypes.clientTelemetry
    };
}
