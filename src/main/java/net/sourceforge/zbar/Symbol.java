package net.sourceforge.zbar;

/**
 * Wrapper for Symbol Object.
 */
public class Symbol {
    private long peer;

    /**
     * Loads the required library and calls the native initialization.
     */
    static {
        System.loadLibrary("zbarjni");
        init();
    }

    private static native void init();
    private native void destroy(long handle);
    public native byte[] getDataBytes();
    native long next();

    /**
     * Package-private; SymbolSet and SymbolIterator create Symbols from native handles.
     */
    Symbol(long handle) {
        this.peer = handle;
    }

    /**
     * Releases any unmanaged resources that are associated with this object.
     */
    public synchronized void destroy() {
        // Clearing the handle after destroy keeps a later finalize() from destroying it again.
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
