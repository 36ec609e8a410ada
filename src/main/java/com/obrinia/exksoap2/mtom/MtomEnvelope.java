/*
 * Extends the ksoap2 serialization envelope with MTOM: while writing, binary values become
 * attachments recorded in the attachments table and referenced from the XML by an xop:Include href
 * or inline cid: text, and MtomMultipart then emits one MIME part per table entry. mtomMode
 * chooses between no conversion, converting MtomData and Attachment values, and also converting
 * plain byte arrays and streams. mtomMinimumSize keeps small byte arrays in the XML as base64.
 * After parse, each received part in the table is handed to resolveReference under its content id.
 */
package com.obrinia.exksoap2.mtom;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MtomEnvelope extends SoapSerializationEnvelope
{
	private static final String XOPNS = "http://www.w3.org/2004/08/xop/include";
	
	public final static int MTOM_None = 0;
	public final static int MTOM_Manual = 1;
	public final static int MTOM_Automatic = 2;
	
	/**
	 * Keyed by content id; holds Attachment objects added while writing and MimePart objects added
	 * by MtomMultipart.readMultipart while reading.
	 */
	public Hashtable attachments = new Hashtable();
	/**
	 * Defaults to in-memory buffers; readMultipart writes each received part body here and reads
	 * the root part back from it.
	 */
	DestinationManager destinationManager = new MemoryDestinationManager();
	
	public int mtomMode = MTOM_None;
	/**
	 * Byte arrays shorter than this stay in the XML; 0 sends every byte array as an attachment
	 * when MTOM is on.
	 */
	public int mtomMinimumSize = 0;
	
	/**
	 * MarshalBase64 is registered so byte arrays left out of MTOM, for example below
	 * mtomMinimumSize or with mode None, are written as base64 text.
	 */
	public MtomEnvelope( int version )
	{
		super( version );
		new MarshalBase64().register( this );
	}
	
	public MtomEnvelope( int version, DestinationManager destinations )
	{
		super( version );
		new MarshalBase64().register( this );
		setAttachmentDestinationManager( destinations );
	}
	
    /**
     * Runs after the base parse so each received part can satisfy references whose href names its
     * id; readMultipart must have filled the table beforehand.
     */
    private void finishMTOMAttachments()
    {
		Enumeration keys = attachments.keys();
        while (keys.hasMoreElements())
        {
        	String id = (String)keys.nextElement();
        	resolveReference( id, attachments.get( id ) );
        }
    }
	
	/**
	 * Registers the attachment once per content id, then writes either the bare cid: reference as
	 * element text when inline, or an xop:Include child whose href is that reference.
	 */
	private void writeAttachment(XmlSerializer dos, Attachment attachment) throws IOException {
        if ( !attachments.containsKey( attachment.contentId ) )
        	attachments.put( attachment.contentId, attachment );
        
        if ( attachment.inline ) {
        	dos.text("cid:"+attachment.contentId);            
        	return;
        }
        
        dos.startTag(XOPNS, "Include");
        dos.attribute("","href", "cid:"+attachment.contentId);
		dos.endTag(XOPNS,"Include");
	}
	
	/**
	 * Example: " cid:part1@x " is trimmed, its first three letters match cid case-insensitively,
	 * and substring(4) drops "cid:" to give "part1@x"; other hrefs go to the base rule.
	 */
	protected String getIdFromHref( String href )
	{
		String s = href.trim();
		if ( s.substring(0,3).equalsIgnoreCase("cid") )
			return s.substring(4); //cid:id
		else
			return super.getIdFromHref(s);
	}
	
	public void parse( XmlPullParser parser ) throws IOException, XmlPullParserException
	{
		super.parse( parser );
		finishMTOMAttachments();
	}
	
	public void setAttachmentDestinationManager( DestinationManager dm )
	{
		destinationManager = dm; 
	}
	
	boolean writeBinary(XmlSerializer dos, byte bytes[], PropertyInfo elementInfo, Object value, boolean inline, String contentType ) throws IOException
    {
    	// Example: with mtomMinimumSize 1024 and mode Manual, a 500-byte array returns false and
    	// the caller falls back to the base writer, while a 2048-byte array becomes an attachment
    	// and returns true.
    	if ( bytes.length >= mtomMinimumSize && mtomMode!=MTOM_None )
    	{
    		InputStream bais = new ByteArrayInputStream( bytes );
    		Attachment a = new Attachment( bais );
    		a.inline = inline;
    		a.contentType = contentType;
    		
            writeAttachment(dos,a);
    		return true;
    	}
    	else
    		return false;
    }
	
	// a stream is always treated as written, even when MTOM is off
	boolean writeBinary(XmlSerializer dos, InputStream stream, PropertyInfo elementInfo, Object value, boolean inline, String contentType ) throws IOException
    {
    	if ( mtomMode!=MTOM_None )
    	{
    		Attachment a = new Attachment( stream );
    		a.inline = inline;
    		a.contentType = contentType;
            writeAttachment(dos,a);
    	}
    	return true;
    }
	
	protected void writeProperty( XmlSerializer dos, Object obj, PropertyInfo type ) throws IOException {
		// With MTOM off, or a byte[] shorter than mtomMinimumSize, MtomData is unwrapped and
		// type.type is set to the content's class, so the base writer serializes the raw value.
		if (obj instanceof MtomData && (mtomMode==MTOM_None || (((MtomData)obj).getContent() instanceof byte[]
				&& ((byte[])((MtomData)obj).getContent()).length < mtomMinimumSize))) {
			obj = ((MtomData)obj).getContent();
			type.type = obj.getClass();
		}
		super.writeProperty( dos, obj, type );
	}
	
    /**
     * MtomData is always consumed here: stream content or large enough byte content becomes an
     * attachment, and Attachment content is written as a reference. Other values are converted
     * only when MTOM is on: Attachment objects in Manual or Automatic mode, plain byte arrays and
     * streams only in Automatic, anything else falling through to the base writer.
     */
    protected void writeElement(XmlSerializer dos, Object obj, PropertyInfo type,
    		Object element) throws IOException {

        if ( obj instanceof MtomData ) {
        	Object content = ((MtomData)obj).getContent();
        	if (content instanceof  InputStream && writeBinary(dos,(InputStream)content,type, element, ((MtomData)obj).optimized, ((MtomData)obj).contentType))
        		return;
        	if (content instanceof byte[] && writeBinary(dos,(byte[])content,type, element, ((MtomData)obj).optimized,((MtomData)obj).contentType))
        		return;
        	if (content instanceof Attachment)
        		writeAttachment(dos,(Attachment)content);
        	return;
        }
        
        else if ( mtomMode!=MTOM_None )
        {
	        if (obj instanceof Attachment)
	        {
	        	writeAttachment(dos,(Attachment)obj);
	        	return;
	        }
	        
	        else if (obj instanceof byte[] && mtomMode==MTOM_Automatic ) {
	        	// Written with inline false and a null content type, which getContentType later
	        	// turns into application/octet-stream.
	        	if (writeBinary( dos, (byte[])obj, type, element, false, null ))
	        		return;
	        } else if (obj instanceof InputStream && mtomMode==MTOM_Automatic) {
	        	if (  writeBinary( dos, (InputStream)obj, type, element, false, null ))
	        		return;
	        }
        
        }
        
        super.writeElement( dos, obj, type, element );

    }
}
