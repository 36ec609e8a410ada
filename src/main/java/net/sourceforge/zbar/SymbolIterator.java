package net.sourceforge.zbar;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An Iterator for a SymbolSet of Symbols.
 */
public class SymbolIterator implements Iterator<Symbol> {
    /**
     * The Symbol that next() will return; null marks the end of iteration.
     */
    private Symbol current;

    SymbolIterator(Symbol first) {
        this.current = first;
    }

    /**
     * Returns the next Symbol in the iteration.
     * @return The next Symbol.
     * Throws NoSuchElementException - Iteration has no more elements.
     */
    @Override
    public Symbol next() {
        Symbol result = this.current;
        if (result == null) {
            throw new NoSuchElementException("access past end of SymbolIterator");
        }

        // The successor is fetched before returning, so hasNext() only needs a null check.
        long nextPtr = this.current.next();
        // A zero handle from next() ends the iteration.
        if (nextPtr != 0) this.current = new Symbol(nextPtr);
        else this.current = null;

        return result;
    }

    /**
     * Returns true if the iteration has more elements.
     * @return True if the iteration has more elements.
     */
    @Override
    public boolean hasNext() {
        return (this.current != null);
    }

    /**
     * Not supported.
     * Throws UnsupportedOperationException - SymbolIterator is immutable.
     */
    @Override
    public void remove() {
        throw new UnsupportedOperationException("SymbolIterator is immutable");
    }
}
