package eu.ralsaren.posprinting;

/**
 * Library-wide switches. Debug turns on the extra device logging of the USB and Bluetooth helpers.
 */
public final class Config {
    private static volatile boolean debug;

    private Config() {
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        Config.debug = debug;
    }
}
