package net.sourceforge.zbar;

/**
 * Wrapper for Scanner object.
 */
public class ImageScanner {
    /**
     * Native handle created on construction; it becomes 0 once destroy() releases it.
     */
    private long peer = create();

    /**
     * Loads the required library and calls the native initialization.
     */
    static {
        System.loadLibrary("zbarjni");
        init();
    }

    private static native void init();
    private native long create();
    private native void destroy(long handle);
    private native long getResults(long handle);
    public native int scanImage(Image image);
    public native void setConfig(int symbology, int config, int value);

    /**
     * Get the results of a scan.
     * @return A SymbolSet with the scan results.
     */
    public SymbolSet getResults() {
        // Each call creates a new SymbolSet around the handle from getResults; that set releases
        // it in its own destroy() or finalize().
        return new SymbolSet(getResults(this.peer));
    }

    /**
     * Releases any unmanaged resources that are associated with this object.
     */
    public synchronized void destroy() {
        // Idempotent: repeated calls, and finalize() after an explicit call, do nothing.
        if (this.peer != 0) {
            this.destroy(this.peer);
            this.peer = 0;
        }
    }

    /**
     * A destructor for the class.
     */
    @Override
    protected void finalize() {
        destroy();
    }
}
