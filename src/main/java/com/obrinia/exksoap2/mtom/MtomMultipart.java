/*
 * Connects MtomEnvelope to the HTTP transport for MIME multipart messages. writeMessage sends
 * either the plain request bytes or, with MTOM on, a multipart/related body built by
 * writeMultipart from the serialized envelope plus every entry of the envelope's attachments
 * table; a non-MTOM envelope that still holds attachments is rejected. On the response side
 * getMultipartStream looks for a multipart/related Content-Type among the headers and lets
 * readMultipart store every part through the envelope's destination manager, returning the root
 * part's bytes for the XML parser. Attachments are registered during serialization, so the
 * envelope must be serialized before writeMessage runs.
 */
package com.obrinia.exksoap2.mtom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import app.soap2.SoapXmlHelper;
import org.apache.james.mime4j.dom.Body;
import org.apache.james.mime4j.dom.Multipart;
import org.apache.james.mime4j.dom.Message;
import org.apache.james.mime4j.dom.Header;

import org.apache.james.mime4j.MimeException;

import org.apache.james.mime4j.codec.DecodeMonitor;
import org.apache.james.mime4j.field.ContentIdFieldImpl;
import org.apache.james.mime4j.field.DefaultFieldParser;
import org.apache.james.mime4j.field.Fields;

import org.apache.james.mime4j.message.BasicBodyFactory;
import org.apache.james.mime4j.message.BodyPart;
import org.apache.james.mime4j.message.BodyPartBuilder;
import org.apache.james.mime4j.message.DefaultMessageWriter;
import org.apache.james.mime4j.message.HeaderImpl;
import org.apache.james.mime4j.message.MessageImpl;
import org.apache.james.mime4j.message.MultipartBuilder;

import org.apache.james.mime4j.stream.EntityState;
import org.apache.james.mime4j.stream.Field;
import org.apache.james.mime4j.stream.MimeTokenStream;
import org.apache.james.mime4j.stream.RawField;

import org.ksoap2.transport.ServiceConnection;

public class MtomMultipart {
	
	
	// splits "key=value; key2=value2" into a table, stripping quotes from the values
	private static Hashtable parseParameters(String in) {
		// Example: " start=\"<r@x>\"; boundary=\"uuid:1\"" splits on ; and = into four pieces,
		// giving start to <r@x> and boundary to uuid:1; keys are trimmed, values only lose their
		// quotes, and an odd trailing piece is dropped.
		String[] arp = in.split(";|=");
		Hashtable result = new Hashtable();
		for (int i = 0; i < arp.length-1; i+=2) {
			result.put(arp[i].trim(), arp[i+1].replace("\"",""));
		}
		return result;
	}
	
	/**
	 * The envelope becomes the first part, followed by one part per attachment. rootContentId
	 * becomes the root part's content id.
	 */
	public static void writeMultipart(byte[] envelope,  MtomEnvelope mtomEnvelope, String rootContentId, String contentType, OutputStream stream) throws IOException
	{
		
		try {
			// rootEle only supplies the parent header: mime4j's writer reads the boundary from the
			// parent's Content-Type, so contentType must carry the boundary parameter.
			Message rootEle = new MessageImpl();
			
			Header rootHeader = new HeaderImpl();
			
			rootHeader.addField(Fields.contentType(contentType));
			rootHeader.setField(new RawField("Content-ID", rootContentId));

			rootEle.setHeader(rootHeader);
			
			
			DataSourceFactory dataSourceFactory = new DataSourceFactory();
			
			
			BasicBodyFactory mimeFactory = new BasicBodyFactory();
			
			MultipartBuilder mm = MultipartBuilder.create("alternative"); 
			
			
			// The serialized envelope is the first body part, binary-encoded with an XOP content
			// type and the root id as Content-Id, so the start parameter sent by writeMessage
			// points at it.
			Body bds = mimeFactory.binaryBody(envelope);
			BodyPartBuilder bp1 = BodyPartBuilder.create();
			bp1.setBody(bds);
			bp1.setContentTransferEncoding("binary");
			
			BodyPart mb1 = bp1.build();
			Header headers= new HeaderImpl();
			headers.addField(Fields.contentType("application/xop+xml; charset=utf-8; type=\"text/xml\";"));
			headers.addField(DefaultFieldParser.parse("Content-Id:"+rootContentId));
			
			mb1.setHeader(headers);

			mm.addBodyPart(mb1);
			
			
			// Keys and values are walked in step over the same table, which relies on the table
			// not changing during the loop.
			Enumeration keys =  mtomEnvelope.attachments.keys();
			Enumeration values =  mtomEnvelope.attachments.elements();
			
			while (keys.hasMoreElements()) {
				String contentId = (String)keys.nextElement();
				
				Attachment attachment = (Attachment)values.nextElement();
				
				String type = attachment.getContentType();
				
				Header hs= new HeaderImpl();
				hs.addField(Fields.contentType(type));
				hs.addField(Fields.contentTransferEncoding("binary"));
				// The id goes in angle brackets here while the XML reference uses the bare cid:
				// form, matching how readMultipart strips brackets on the receiving side.
				hs.addField(DefaultFieldParser.parse("Content-Id: <"+contentId+">"));
				
				
				// The body reads attachment.stream directly while the writer runs, so each stream
				// is consumed by this write.
				Body datas = dataSourceFactory.createDataSource(attachment.stream);
				BodyPartBuilder bp = BodyPartBuilder.create();
				
				bp.setBody(datas);
				

				
				BodyPart mb = bp.build();
				mb.setHeader(hs);
				
				
				mm.addBodyPart(mb);
			}
			

            Multipart sourceNode = mm.build();
            sourceNode.setParent(rootEle);

            DefaultMessageWriter encoder = new DefaultMessageWriter();
            encoder.writeMultipart(sourceNode,stream);
		
			
		} catch (MimeException e) {
			e.printStackTrace();
			// mime4j parse failures reach callers as an IOException with the original as its
			// cause.
			throw new IOException(e.getMessage(),e);
		}
		
		
	}
	
	/**
	 * Reads a multipart/related body part by part: header fields set each part's content id, each
	 * body is copied into the envelope's destination manager, and the part is registered in
	 * mtomEnvelope.attachments. The root part, chosen by the start parameter or else the first
	 * part, is returned as a fresh stream for envelope parsing; without a root the input stream is
	 * returned as it is.
	 */
	static InputStream readMultipart(String contentType, InputStream inputStream, String headersText, MtomEnvelope mtomEnvelope ) throws IOException {
		// Removing the media type leaves only the parameters, such as start and boundary, for
		// parseParameters.
		Hashtable ht = parseParameters(contentType.replace("multipart/related;",""));
		
		String rootId=null;
		if (ht.containsKey("start"))
		{
			rootId = (String)ht.get("start");
		}
		
		MimePart root = null;
		
		Hashtable parts = new Hashtable();
		
		try {
			MimeTokenStream parser = new MimeTokenStream();
			// parseHeadless takes the boundary from contentType because the body stream starts
			// directly with the parts.
			parser.parseHeadless(inputStream, contentType);
			
			int partNum = 0;
			
			MimePart activePart  = null;
			
			EntityState type = parser.getState();	
			while (type !=  EntityState.T_END_OF_STREAM) {
				
				switch(type){
				
					case T_START_BODYPART:
						activePart = new MimePart(mtomEnvelope.destinationManager);
						break;
						
					case T_FIELD:
						Field field = parser.getField();
						
						// Fields outside a body part, where activePart is null, are ignored.
						if (activePart != null  )
							if (field.getName().equalsIgnoreCase("Content-Id"))
							{
								String contentId = ContentIdFieldImpl.PARSER.parse(field, DecodeMonitor.SILENT).getId();
								// A part becomes root when it has no id and no root exists yet,
								// when its id equals start, or when there is no start and it is
								// the first part; partNum counts only finished bodies, so the
								// first part still sees 0 here.
								if (contentId == null && root == null ||
									contentId != null && contentId.equals(rootId) ||
									(rootId == null && partNum == 0))
										root = activePart;
								else if (activePart.contentId!=null)
									parts.put(activePart.contentId, activePart);
								
								// Example: "<att1@x>" is stored as "att1@x", the same form
								// getIdFromHref returns for the href "cid:att1@x".
								activePart.contentId = contentId.replace("<","").replace(">","");;
							}
								
						
						break;
						
					case T_BODY:
				
						// The root part is registered and buffered like every other part, so
						// openStream below can read it back by id.
						activePart.contentType = parser.getBodyDescriptor().getMimeType();			
						
						mtomEnvelope.attachments.put(activePart.contentId, activePart);
						
						OutputStream streamToWrite = mtomEnvelope.destinationManager.createStream(activePart.contentId, activePart.contentType);
						// The part body is copied in full before the parser advances to the next
						// token.
						SoapXmlHelper.copyStream( parser.getInputStream(), streamToWrite );
						
						// without a start parameter the first part is the root
						if (rootId == null && partNum == 0)
							root = activePart;
						
						partNum++;
						activePart = null;
						break;
					}
					
					type =parser.next();
				}
		} catch (MimeException e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
		
		if (root != null)
			return mtomEnvelope.destinationManager.openStream(root.contentId);
		else
			return inputStream;
	}
	
	/**
	 * Flattens every header into "key:value\r\n" text; the last Content-Type containing
	 * multipart/related decides whether the body is parsed as multipart, otherwise the stream is
	 * returned untouched. A multipart response requires the envelope to be an MtomEnvelope because
	 * of the cast.
	 */
	public static InputStream getMultipartStream( SoapEnvelope envelope, InputStream inputStream, List mimeHeaders ) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		String contentType = null;
		
		for (int i=0;i<mimeHeaders.size();i++)
		{
			HeaderProperty mh = (HeaderProperty)mimeHeaders.get(i);
			
			if (mh.getKey()!=null && mh.getKey().equalsIgnoreCase("Content-Type") 
					&& mh.getValue().contains("multipart/related"))
				contentType = mh.getValue();
			sb.append(mh.getKey()+":"+mh.getValue()+"\r\n");
		}
		
		if (contentType != null)
			return readMultipart(contentType, inputStream, sb.toString(), (MtomEnvelope)envelope);

		return inputStream;
	}
	
	public static void writeMessage( byte[] 
			requestData, ServiceConnection httpTransport, SoapEnvelope mainEnvelope ) throws IOException
	{
	    // With MTOM off, the plain branch below sends no attachment parts, so a non-empty table is
	    // rejected before any connection setup.
	    if (mainEnvelope instanceof MtomEnvelope && ((MtomEnvelope)mainEnvelope).mtomMode == MtomEnvelope.MTOM_None
	    		&& ((MtomEnvelope)mainEnvelope).attachments.size() > 0)
	    	throw new IllegalArgumentException("To use attachments, you must turn on MTOM transfer by setting mtomMode to Manual or Automatic mode");
	    
	    if (mainEnvelope instanceof MtomEnvelope && ((MtomEnvelope)mainEnvelope).mtomMode != MtomEnvelope.MTOM_None ) {
	    	
	    	
	    	MtomEnvelope mtomEnvelope = (MtomEnvelope)mainEnvelope;
	    	// Chunked mode is used because the multipart size is not computed in advance.
	    	httpTransport.setChunkedStreamingMode();
	    	httpTransport.setRequestProperty("Accept",  
	    			mainEnvelope.version == 120 ? "application/soap+xml;charset=utf-8" : "text/xml;charset=utf-8, multipart/related,application/xop+xml" );
	    	
	        httpTransport.setRequestProperty("MIME-Version","1.0");
			String boundary = "uuid:"+UUID.randomUUID().toString() ;
			
			// A fresh random root id per request, quoted unchanged in the start parameter below.
			String root = "<rootpart*"+UUID.randomUUID().toString() +"@obrinia.com>";
			
	        // This header both tells the server how to split the body and, through writeMultipart,
	        // gives mime4j the same boundary to write.
	        String contentType = "multipart/related; start=\""+root+"\"; type=\"application/xop+xml\"; start-info=\"text/xml\"; boundary=\""+boundary+"\"";
	
	    	httpTransport.setRequestProperty("Content-Type", contentType );
	
	    	OutputStream stream = httpTransport.openOutputStream();
			
	        // The root id goes in as writeMultipart's rootContentId argument and becomes the first
	        // part's Content-ID.
	        try {
	        	writeMultipart(requestData, mtomEnvelope, root, contentType,stream);
	        
	        	stream.flush();
	        } finally {
	        	// The stream is closed even when writing fails.
	        	stream.close();
	        }
	        
	    } else {  	
	    	
	    	httpTransport.setRequestProperty("Content-Length","" + requestData.length);
	    	
	    	
	    	 
	    	// The non-multipart case streams in fixed-length mode with the exact byte count,
	    	// matching the Content-Length header.
	    	httpTransport.setFixedLengthStreamingMode( requestData.length );

	    	OutputStream stream =   httpTransport.openOutputStream() ;
	    	stream.write(requestData,0, requestData.length);
	    	stream.flush();
	    	stream.close();
	    }

	}
}
