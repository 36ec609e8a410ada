/*
 * Lets ksoap2 read and write UUID values for elements typed as xsd "guid". register installs the
 * mapping, readInstance parses the element text, and writeInstance writes the UUID's string form.
 */
package eu.ralsaren.webservice.valu;

import java.io.IOException;
import java.util.UUID;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Mapping and serializing of UUIDs as xsd "guid" values
 */
public class MarshalGuid implements Marshal
{
    public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected) throws IOException, XmlPullParserException {
        // UUID.fromString throws IllegalArgumentException when the element text is not a valid
        // UUID.
        return UUID.fromString(parser.nextText());
    }
    public void register(SoapSerializationEnvelope cm) { cm.addMapping(cm.xsd, "guid", UUID.class, this); }
    public void writeInstance(XmlSerializer writer, Object obj) throws IOException { writer.text(obj.toString()); }
}
