package app.network;

import android.net.ConnectivityManager;

/**
 * Pomožne metode za omrežne povezave.
 */
public final class NetworkUtil {

    /**
     * Preveri, ali je aktivna povezava merjena (npr. mobilni podatki).
     */
    public static boolean isMetered(ConnectivityManager manager) {
        // Only the currently active network is judged.
        return manager.isActiveNetworkMetered();
    }
}
