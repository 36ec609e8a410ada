package app.money;

/**
 * Service address of the Montenegro fiscal server (EFI) when a custom one is configured
 * (AppSettings.isUseCustomFiskalUrl / getFiskalUrlServer). HomeActivity sets it after login; the ME
 * fiscal client uses it in place of its built-in production address while it is set.
 */
public class FiscalEndpoint {

    private static volatile String serviceUrl = null;

    public static void setServiceUrl(String url) {
        serviceUrl = url;
    }

    /**
     * The custom address, or null when none was set.
     */
    public static String getServiceUrl() {
        return serviceUrl;
    }
}
