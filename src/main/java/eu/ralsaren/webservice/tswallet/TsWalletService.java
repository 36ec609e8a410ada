/*
 * Builds the ksoap2 transport for this SOAP endpoint, choosing plain HTTP or HTTPS from the scheme
 * of the inherited url. For HTTPS, createTransport walks every alias of the supplied keystore and
 * copies its key entries and certificate entries into a fresh in-memory store, with each key's
 * chain reordered by sortCertificates. It then builds a TrustManagerFactory from that copy.
 * createTrustManagers wraps the platform's default trust manager and the copy's trust manager in
 * one X509TrustManager, while the key managers come straight from the supplied keystore and
 * password. The resulting TLS socket factory is installed on the HTTPS transport's connection.
 */
package eu.ralsaren.webservice.tswallet;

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

import soap.HttpSoapTransport;
import soap.HttpsSoapTransport;

public class TsWalletService extends SOAPEndPoint
{
	public static boolean DEBUG = false;
	private static final String LOG = "TsWalletService";
	
	/**
	 * Only a reference is kept, and the keystore's aliases are read again on every createTransport
	 * call, so later changes to its entries show up in later transports.
	 */
	private KeyStore mKeystore;
	/**
	 * One password unlocks every key entry through getKey and also initialises the
	 * KeyManagerFactory, so all private keys in the keystore must share it.
	 */
	private String mPassword;
	
	/**
	 * Returns the first X509TrustManager the factory offers, or null when it has none; the factory
	 * must already be initialised, or getTrustManagers throws.
	 */
	private static X509TrustManager findX509TrustManager(TrustManagerFactory factory)
	{
		for(TrustManager tm : factory.getTrustManagers())
		{
			if(tm instanceof X509TrustManager)
			{
				return (X509TrustManager)tm;
			}
		}
		return null;
	}

	/**
	 * Combines the platform's default trust with the trust built from storeFactory. Client chains
	 * are checked only against the platform, and server chains are accepted if either one accepts
	 * them.
	 */
	private static TrustManager[] createTrustManagers(TrustManagerFactory storeFactory) throws NoSuchAlgorithmException, KeyStoreException
	{
		TrustManagerFactory platformFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory load the platform's default trust anchors.
		platformFactory.init((KeyStore) null);
		final X509TrustManager platformTrust = findX509TrustManager(platformFactory);
		final X509TrustManager storeTrust = findX509TrustManager(storeFactory);
		return new TrustManager[] {new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				platformTrust.checkClientTrusted(chain, authType);
			}
			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				// The platform check runs first, and the store's manager is asked only when it
				// rejects the chain; the store's exception, not the platform's, then reaches the
				// caller, and with no store manager the platform's exception is rethrown.
				try {
					platformTrust.checkServerTrusted(chain, authType);
				} catch (CertificateException e) {
					if (storeTrust == null) {
						throw e;
					}
					storeTrust.checkServerTrusted(chain, authType);
				}
			}
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				// The platform issuers come first, then the store's, and duplicates are kept, so
				// 100 platform issuers and 2 store issuers give an array of 102.
				List<X509Certificate> issuers = new ArrayList<X509Certificate>();
				for (X509Certificate c : platformTrust.getAcceptedIssuers()) {
					issuers.add(c);
				}
				if (storeTrust != null) {
					for (X509Certificate c : storeTrust.getAcceptedIssuers()) {
						issuers.add(c);
					}
				}
				return issuers.toArray(new X509Certificate[issuers.size()]);
			}
		}};
	}

	/**
	 * Both constructors only record the keystore and password; nothing is read from the keystore
	 * until createTransport runs.
	 */
	public TsWalletService(KeyStore keystore, String password)
	{
		super();
		mKeystore = keystore;
		mPassword = password;
	}

	public TsWalletService(KeyStore keystore, String password, IServiceEvents callback)
	{
		super(callback);
		mKeystore = keystore;
		mPassword = password;
	}
	
	/**
	 * Reorders the given array in place and returns it. Whenever the certificate at i names as
	 * issuer the subject of a later certificate j, the two swap, which moves issuers ahead of what
	 * they signed, and passes repeat until one makes no swap. Example: [leaf, root] with leaf
	 * issued by root becomes [root, leaf]; the next pass compares root's issuer with leaf's
	 * subject, finds no match and stops. Every element must be an X509Certificate or the cast
	 * throws.
	 */
	private Certificate[] sortCertificates(Certificate[] certs)
	{
		if(certs == null)
		{
			return null;	// Certificate chain not present
		}
			
		boolean sorted = false;
		while(!sorted)
		{
			sorted = true;
			for(int i=0; i<certs.length; i++)
			{
				X509Certificate cert1 = (X509Certificate)certs[i];
				for(int j=i+1; j<certs.length; j++)
				{
					X509Certificate cert2 = (X509Certificate)certs[j];
					if(cert1.getIssuerDN().equals(cert2.getSubjectDN()))
					{
						certs[i] = cert2;
						certs[j] = cert1;
						sorted = false;
						break;
					}
				}
			}
		}
		return certs;
	}

	/**
	 * Throws IllegalArgumentException if the url cannot be parsed and returns null if the TLS
	 * setup fails. Any scheme other than https gets a plain HTTP transport.
	 */
	@Override
	protected Transport createTransport()
	{
		Transport res = null;
		
		try
		{
			// url and timeOut are fields inherited from SOAPEndPoint.
			URI uri = new URI(url);
			
			String protocol = uri.getScheme();
	
			// The comparison ignores case, so HTTPS also takes this branch; a url without a scheme
			// gives a null protocol and falls to plain HTTP.
			if("https".equalsIgnoreCase(protocol))
			{
				try
		        {
		            char[] password = mPassword.toCharArray();
		            // Collects every certificate seen, read only by the debug logging inside the
		            // loop.
		            List<Certificate> certificateChainList = new ArrayList<Certificate>();
		            // A fresh store of the platform's default type; load(null) initialises it
		            // empty, which must happen before any entry can be set.
		            KeyStore clientTrustKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		            clientTrustKeyStore.load(null);
		            
		            // Each alias falls into one of three cases: key entries and certificate
		            // entries are copied into clientTrustKeyStore, and anything else is only read
		            // and logged.
		            for(Enumeration<String> e = mKeystore.aliases(); e.hasMoreElements();)
		            {
		            	String alias = e.nextElement();
		            	Log.debug("alias", "trying alias : " + alias);
		            	if(mKeystore.isKeyEntry(alias))
		            	{
			            	// Throws UnrecoverableKeyException when the shared password doesn't
			            	// unlock this key, which aborts the whole setup with a null result.
			            	Key privateKey = mKeystore.getKey(alias, password);
			    			Log.debug("alias", "is private key : " + alias);
			            	Certificate[] chain = mKeystore.getCertificateChain(alias);
			            	// No chain attached: nothing to log
			            	if(chain != null)
			            	{
			            		for(int j=0; j<chain.length; j++)
			            		{
			            			certificateChainList.add(chain[j]);
			    			        Log.debug("alias", "certificate chain : " + alias);
			    			        Log.debug("alias", "IssuerDN : " + ((X509Certificate)chain[j]).getIssuerDN().toString());
			    			        Log.debug("alias", "SubjectDN : " + ((X509Certificate)chain[j]).getSubjectDN().toString());
			    			    }
			            	}
			            	// The key is copied with a null password and with its chain reordered
			            	// by sortCertificates, which returns null for a null chain.
			            	clientTrustKeyStore.setKeyEntry(alias, privateKey, null, sortCertificates(chain));
		            	}
		    			else if(mKeystore.isCertificateEntry(alias))
		    			{
			            	certificateChainList.add(mKeystore.getCertificate(alias));
			            	clientTrustKeyStore.setCertificateEntry(alias, mKeystore.getCertificate(alias));
			    			Log.debug("alias", "is certificate entry : " + alias);
		    			    // The entry just added is the last element of the list, so these lines
		    			    // log its issuer and subject.
		    			    Log.debug("alias", "IssuerDN : " + ((X509Certificate) certificateChainList.get(certificateChainList.size() - 1)).getIssuerDN().toString());
		    			    Log.debug("alias", "SubjectDN : " + ((X509Certificate) certificateChainList.get(certificateChainList.size() - 1)).getSubjectDN().toString());
		    			}
		    			else
		    			{
			            	// Reading the entry with no protection parameter can throw
			            	// UnrecoverableEntryException, which is caught below and ends the
			            	// setup with null.
			            	mKeystore.getEntry(alias, null);
			    			Log.debug("alias", "is an unknown entry : " + alias);
		    			}
		            }
		            
		            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		            // The key managers use the supplied keystore itself, not the copy, with the
		            // same shared password.
		            keyManagerFactory.init(mKeystore, password);
		            
		            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		            // Server trust comes from the copied store and is then merged with platform
		            // trust by createTrustManagers.
		            trustManagerFactory.init(clientTrustKeyStore);
		            
					SSLContext sslContext = SSLContext.getInstance("TLS");
		            // A null SecureRandom lets the provider use its default source.
		            sslContext.init(keyManagerFactory.getKeyManagers(), createTrustManagers(trustManagerFactory), null);
		
		            int port = (uri.getPort() > 0 ? uri.getPort() : 443);
		
		            // Only the host, port and path of the url go to the transport.
		            HttpsTransportSE httpsTransport = new HttpsSoapTransport(uri.getHost(), port, uri.getPath(), timeOut);
		            ((HttpsServiceConnectionSE)httpsTransport.getServiceConnection()).setSSLSocketFactory(sslContext.getSocketFactory());
		            res = httpsTransport;
		        }
				catch(NoSuchAlgorithmException e)
				{
					// Each checked failure is logged and turned into a null transport rather than
					// an exception.
					Log.errorWithThrowable(LOG, "Creating empty certStore or getting privateKey or entry or creating KeyManagerFactory or TrustManagerFactory", e);
					return null;
				}
				catch (KeyStoreException e)
				{
					Log.errorWithThrowable(LOG, "Keystore creation, manipulation or initialization of managers", e);
					return null;
				}
				catch (IOException e)
				{
					Log.errorWithThrowable(LOG, "Creating empty certStore or creating transport", e);
					return null;
				}
				catch (CertificateException e)
				{
					Log.errorWithThrowable(LOG, "Creating empty certStore", e);
					return null;
				}
				catch (UnrecoverableKeyException e)
				{
					Log.errorWithThrowable(LOG, "Retrieving private key", e);
					return null;
				}
				catch (UnrecoverableEntryException e)
				{
					Log.errorWithThrowable(LOG, "Retrieving entry", e);
					return null;
				}
				catch (KeyManagementException e)
				{
					Log.errorWithThrowable(LOG, "Initializing SSLContext", e);
					return null;
				}
			}
			else
			{
				// Plain HTTP gets the full url string unchanged.
				res = new HttpSoapTransport(url, timeOut);
			}
		}
		catch(URISyntaxException e)
		{
			// A malformed url is rethrown unchecked, wrapping the original cause.
			throw new IllegalArgumentException(e);
		}
			
		return res;
	}

	/**
	 * Replaces the callback inherited from SOAPEndPoint, for example after using the constructor
	 * without one.
	 */
	public void	setListener(IServiceEvents callback)
	{
		this.callback = callback;
	}
}
