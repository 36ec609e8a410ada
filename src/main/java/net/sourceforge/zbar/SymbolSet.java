package net.sourceforge.zbar;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * A set of Symbols that have been decoded.
 */
public class SymbolSet extends AbstractCollection<Symbol> {
    /**
     * Native handle received from ImageScanner.getResults(); it becomes 0 after destroy().
     */
    private long peer;

    /**
     * Loads the required library and calls the native initialization.
     */
    static {
        System.loadLibrary("zbarjni");
        init();
    }

    private static native void init();

    /**
     * Used to get the amount of symbols in the set.
     * @return The amount of symbols in the set.
     */
    @Override
    public native int size();

    private native long firstSymbol(long handle);
    private native void destroy(long handle);

    SymbolSet(long handle) {
        this.peer = handle;
    }

    /**
     * Releases any unmanaged resources that are associated with this object.
     */
    public synchronized void destroy() {
        // Idempotent release; finalize() after an explicit call does nothing.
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

    /**
     * An Iterator for a SymbolSet.
     * @return The Iterator for the SymbolSet.
     */
    @Override
    public Iterator<Symbol> iterator() {
        // A zero first handle means the set is empty, so the iterator's hasNext() is false from
        // the start.
        long firstPtr = this.firstSymbol(this.peer);
        if (firstPtr != 0) return new SymbolIterator(new Symbol(firstPtr));
        else return new SymbolIterator(null);
    }
}
