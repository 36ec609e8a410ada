/*
 * Abstract base whose render method throws UnsupportedOperationException unless a subclass
 * overrides it; the protected ready flag starts false.
 */
package app.render;

import app.data.DataException;
import app.print.Address;

import java.io.IOException;
import java.io.OutputStream;

public abstract class Renderer {
    protected boolean ready;

    protected Address render(Address address, OutputStream out, RenderContext createTemplate)
            throws DataException, IOException, TemplateException {
        throw new UnsupportedOperationException();
    }

}
