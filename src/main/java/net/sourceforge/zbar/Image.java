package net.sourceforge.zbar;

/**
 * Wrapper for the image object.
 */
public class Image {
    /**
     * Native handle, created during field initialization so both constructors get one; 0 means
     * already released.
     */
    private long peer = create();

    /**
     * Loads the required library and calls the native initialization.
     */
    static {
        // The library must be loaded before init() or any other native method of this class runs.
        System.loadLibrary("zbarjni");
        init();
    }

    private static native void init();
    private native long create();
    private native void destroy(long handle);

    /**
     * Native method for setting image size.
     * @param w Width
     * @param h Height
     */
    public native void setSize(int w, int h);

    /**
     * Native method for setting image format.
     * @param format The format.
     */
    public native void setFormat(String format);

    /**
     * Native method for setting image data.
     * @param data Byte array of data.
     */
    public native void setData(byte[] data);

    /**
     * Releases any unmanaged resources that are associated with this object.
     */
    public synchronized void destroy() {
        // Resetting to 0 under the lock makes destroy() idempotent, so finalize() after an
        // explicit destroy() does not destroy the handle twice.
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
     * Constructor for an Image with no size or format specified.
     */
    public Image() {
    }

    /**
     * Constructor which creates an image instance with the specified width, height and data format.
     * @param w Width.
     * @param h Height.
     * @param format Data format string.
     */
    public Image(int w, int h, String format) {
        // Size and format are applied only after the no-argument constructor has created the
        // native handle.
        this();
        this.setSize(w, h);
        this.setFormat(format);
    }
}
