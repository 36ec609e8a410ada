/*
 * Builds the SOAP transport for the endpoint's url. An http url gets a plain HttpSoapTransport,
 * and an https url gets an HTTPS transport whose socket factory comes from a TLS context built
 * from the keystore and password given to the constructor. createTransport walks every alias of
 * that keystore and copies each private key with its reordered chain into an in-memory store. It
 * then adds the collected chain and standalone certificates to that store as trusted entries,
 * while client keys come from the original keystore. A checked security or IO failure on the HTTPS
 * path is logged and yields null, and a malformed url throws IllegalArgumentException.
 */
package eu.ralsaren.webservice.valu;

import android.annotation.SuppressLint;

import eu.ralsaren.pantheonra.monitor.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.ksoap2.transport.HttpsServiceConnectionSE;
import org.ksoap2.transport.HttpsTransportSE;
import org.ksoap2.transport.Transport;

import net.calnetra.HttpSoapTransport;
import net.calnetra.HttpsSoapTransport;

public class ValuService extends SOAPEndPoint {
	
	public static boolean DEBUG = false;
	/**
	 * Log tag for the failures caught in createTransport.
	 */
	private static final String LOG = "ValuService";
	
	/**
	 * Read only by createTransport, which needs both fields non-null for an https url: the
	 * password unlocks every private key entry and initialises the key manager factory.
	 */
	private KeyStore mKeystore = null;
	private String mPassword = null;
	
	TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {  
		public java.security.cert.X509Certificate[] getAcceptedIssuers() {  
			return null;  
		}
		@SuppressLint("TrustAllX509TrustManager") public void checkClientTrusted(  
	              java.security.cert.X509Certificate[] certs, String authType) {  
		}
		@SuppressLint("TrustAllX509TrustManager") public void checkServerTrusted(  
	              java.security.cert.X509Certificate[] certs, String authType) {  
		}
	} }; 
	

	
	/**
	 * Sets no callback here; one can be given later through setListener.
	 */
	public ValuService( KeyStore keystore, String pPassword ) {
		super();
		
		mKeystore = keystore;
		mPassword = pPassword;
	}

	public ValuService( KeyStore keystore, String pPassword, IServiceEvents callback ) {
		super(callback);
		
		mKeystore = keystore;
		mPassword = pPassword;
	}

	/**
	 * Reorders the array in place, swapping a certificate with any later one that it issued,
	 * and repeats passes until one makes no swap. Returns the same array; null stays null. Every
	 * element must be an X509Certificate or the cast throws.
	 */
	private Certificate[] sortCertificates( Certificate[] certs )
	{
		if( certs == null ) {
			return null;
		}
		
		boolean isSorted = false;
		
		while( !isSorted )
		{
			// Each pass starts out assuming the order is final, and any swap forces another full
			// pass.
			isSorted = true;
			
			for( int i = 0; i < certs.length; i++ )
			{
				X509Certificate crt1 = (X509Certificate)certs[i];
				
				for( int j = i + 1; j < certs.length; j++ )
				{
					X509Certificate crt2 = (X509Certificate)certs[j];
					
					// A swap happens when the later certificate was issued by the earlier one. For
					// [CA, leaf], where the leaf's issuer equals the CA's subject, the result is
					// [leaf, CA].
					if( crt2.getIssuerDN().equals(crt1.getSubjectDN()) ) {
						certs[i] = crt2;
						certs[j] = crt1;
								
						isSorted = false;
						// certs[i] has just changed, so the rest of this inner loop is skipped and
						// the next pass rechecks the new order.
						break;
					}
				}
			}
		}
		
	    return certs;
	}

	@Override
	protected Transport createTransport() {
        URI uri = null;
        
		try {
			// A malformed url is rethrown below as IllegalArgumentException.
			uri = new URI( url ); 
			
	        // The scheme is matched case-insensitively, and any other scheme goes to the plain
	        // HTTP branch.
	        if( "https".equalsIgnoreCase(uri.getScheme()) )
	        {
				SSLContext sslContext;
				
				try
				{
			        char[] caPassword = mPassword.toCharArray();
			
					KeyStore trustStore = null;
					List<Certificate> certList = new ArrayList<Certificate>();
					Enumeration<?> eAliases = null;
		
					// Creates an empty in-memory store of the platform's default type; load(null)
					// is required before entries can be added.
					trustStore = KeyStore.getInstance( KeyStore.getDefaultType() );
					trustStore.load( null );
				
					// find keystore private key and find corresponding certificates
					for( eAliases = mKeystore.aliases(); eAliases.hasMoreElements(); )
					{
						String alias = (String)eAliases.nextElement();
						Log.debug("alias", "trying alias : " + alias );
		
						if( mKeystore.isKeyEntry( alias ) ) {
							// Every key entry must open with the same password that the key
							// manager factory uses.
							Key key = mKeystore.getKey( alias, caPassword );
							Log.debug("alias","is private key : "+alias);
		
							Certificate[] chain = mKeystore.getCertificateChain( alias );
		
							if( chain != null )
							{
								for( Certificate crt : chain )
								{
									// Chain certificates are collected in their stored order
									// before the chain is reordered in place below.
									certList.add( crt );
									Log.debug("alias", "certificate chain : " + alias );
									Log.debug("alias","IssuerDN : "+((X509Certificate)crt).getIssuerDN().toString());
									Log.debug("alias","SubjectDN : "+((X509Certificate)crt).getSubjectDN().toString());
								}
							}
								
							// The key is copied with its reordered chain and a null password.
							trustStore.setKeyEntry( alias, key, null, sortCertificates(chain) );
						} else if( mKeystore.isCertificateEntry( alias ) ) {
							// Standalone certificate entries are only collected here and become
							// trusted entries after the loop.
							certList.add( mKeystore.getCertificate( alias ) );
							Log.debug("alias","is certificate entry : "+alias);
							Log.debug("alias","IssuerDN : "+((X509Certificate)certList.get( certList.size()-1 )).getIssuerDN().toString());
							Log.debug("alias","SubjectDN : "+((X509Certificate)certList.get( certList.size()-1 )).getSubjectDN().toString());
						} else {
							mKeystore.getEntry( alias, null );
							Log.debug("alias","is an unknown entry : "+alias);
						}
					}
			
					// Client keys come from the original keystore, not from the copied store.
					KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					keyManagerFactory.init( mKeystore, caPassword );
			
					// add the keystore certificates as certificate entries of the trust store
					int certIndex = 0;
					// getCertificateAlias also matches the first certificate of a key entry's
					// chain, so such certificates and repeats across chains are stored only once.
					for( Certificate crt : certList )
					{
						if( crt != null && trustStore.getCertificateAlias( crt ) == null ) {
							String certAlias;
							do {
								// certIndex keeps counting across certificates, and a taken name
								// is skipped: if a copied key alias were "cert-0", the first
								// certificate would go in as "cert-1".
								certAlias = "cert-" + certIndex++;
							} while( trustStore.containsAlias( certAlias ) );
							trustStore.setCertificateEntry( certAlias, crt );
						}
					}
			
					TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
			        tmf.init( trustStore );
			
					// Create an SSLContext that uses our TrustManager
			        sslContext = SSLContext.getInstance( "TLS" );
					// A null random source leaves the choice to the default implementation.
					sslContext.init( keyManagerFactory.getKeyManagers(), tmf.getTrustManagers(), null );

		            int port = uri.getPort() > 0 ? uri.getPort() : 443;

		            // Create an HTTPS xml socket connection
			        HttpsTransportSE https = new HttpsSoapTransport(
	                        uri.getHost(),
	                        port,
			        		uri.getPath(),
	                        timeOut); 
					((HttpsServiceConnectionSE)https.getServiceConnection()).setSSLSocketFactory(sslContext.getSocketFactory());
					return https;
				} catch (NoSuchAlgorithmException nsae){
					Log.errorWithThrowable(LOG, "Creating empty certStore or getting privateKey or entry or creating KeyManagerFactory or TrustManagerFactory", nsae);
	    			return null;
				} catch (KeyStoreException kse){
					Log.errorWithThrowable(LOG, "Keystore creation, manipulation or initialization of managers", kse);
					return null;
				} catch (IOException ioe){
					Log.errorWithThrowable(LOG, "Creating empty certStore or creating transport", ioe);
					return null;
				} catch (UnrecoverableKeyException uke){
					Log.errorWithThrowable(LOG, "Retrieving private key", uke);
					return null;
				} catch (UnrecoverableEntryException uee){
					Log.errorWithThrowable(LOG, "Retrieving entry", uee);
					return null;
				} catch (KeyManagementException kme){
					Log.errorWithThrowable(LOG, "Initializing SSLContext", kme);
					return null;
				} catch (CertificateException ce){
					Log.errorWithThrowable(LOG, "Creating empty certStore", ce);
	    			return null;
				}
            }
            else
            {
            	// The plain transport takes the whole url string, unlike the HTTPS branch, which
            	// passes host, port and path separately.
            	return new HttpSoapTransport(url,timeOut);
            }

        } catch (URISyntaxException e){
            throw new IllegalArgumentException(e);
        }
	}

	/**
	 * Replaces the callback field inherited from SOAPEndPoint.
	 */
	public void setListener(IServiceEvents pCallback)
	{
		callback = pCallback; 
	}
}
