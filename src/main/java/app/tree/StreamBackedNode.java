package app.tree;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base class for nodes whose content is read from an input stream.
 */
public abstract class StreamBackedNode implements ChildNode {
    /**
     * Copies until read returns -1, writing only the count bytes actually read, so short reads are
     * handled. Neither stream is closed here.
     */
    private static void copyStream(InputStream src, OutputStream dst) throws IOException {
        byte[] buf = new byte[1024];

        for(;;) {
            final int count = src.read(buf);
            if (-1 == count) break;
            dst.write(buf, 0, count);
        }
    }

    protected StreamBackedNode() {
        parent = null;
    }

    /**
     * Allows this instance to keep track of the back-link.
     *
     * @param parentLink    A parent node object or <i>null</i>.
     */
    @Override
    public void setParent(Node2 parentLink) {
        parent = parentLink;
    }

    public void writeTo(OutputStream stream) throws IOException {
        // A null target is rejected before the node's stream is opened.
        if(stream == null)
            throw new IllegalArgumentException();
        final InputStream streamThis = openStream();
        try {
            copyStream(streamThis, stream);
        } finally {
            // Only the stream from openStream is closed. The caller's stream stays open.
            streamThis.close();
        }
    }

    /**
     * Creates and returns a new InputStream object from which the node content can be read.
     *
     * @return  The <i>InputStream</i> source.
     */
    public abstract InputStream openStream();

    /* parent node reference */
    private Node2 parent;
}
