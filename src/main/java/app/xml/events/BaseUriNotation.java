package app.xml.events;

import javax.xml.stream.events.NotationDeclaration;

/**
 * Interface for a notation containing a Base URI.
 *
 */
public interface BaseUriNotation extends NotationDeclaration {

    /**
     * Returns base URI of the NOTATION declaration.
     * @return base URI.
     */
    public String getBaseURI();

}
