/*
 * Builds the SOAP transport for the inherited url, choosing plain HTTP or a TLS connection from
 * the URL scheme. For TLS, the keystore supplied at construction serves twice: key managers use it
 * for the client key, and its entries are copied into a fresh in-memory store that becomes the
 * only source of trust. sortCertificates reorders each key's chain before it is copied. Security
 * and I/O failures are logged and yield a null transport rather than an exception.
 */
package eu.ralsaren.webservice.moneta;

import eu.ralsaren.webservice.valu.IServiceEvents;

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
import javax.net.ssl.TrustManagerFactory;

import org.ksoap2.transport.HttpsServiceConnectionSE;
import org.ksoap2.transport.HttpsTransportSE;
import org.ksoap2.transport.Transport;

import net.calnetra.HttpSoapTransport;
import net.calnetra.HttpsSoapTransport;

public class MonetaService extends PublicSoap12{
	private static final String LOG = "MonetaService";

	public static boolean DEBUG = false;

	/**
	 * Holds both the client key for the handshake and the entries copied into the trust store;
	 * mPassword must unlock every key in it.
	 */
	private KeyStore mKeystore;
	private String mPassword;

	/**
	 * Reorders the array in place and returns it, swapping whenever the certificate at j issued
	 * the one at i. Passes repeat until one makes no swap. Traced on leaf, intermediate, root: the
	 * first pass gives intermediate, leaf, root. The second gives root, intermediate, leaf, and
	 * the third changes nothing. A null array returns null.
	 */
	private Certificate[] sortCertificates(Certificate[] certs) {
		if (certs == null) {
			return null;
		}

		boolean sorted = true;

		while (sorted) {
			sorted = false;
			for (int i = 0; i < certs.length; i++) {
				for (int j = i + 1; j < certs.length; j++) {
					// Every element must be an X509Certificate, or the cast throws
					// ClassCastException.
					X509Certificate x509Cert = (X509Certificate) certs[i];
					X509Certificate x509Next = (X509Certificate) certs[j];

					if (x509Cert.getIssuerDN().equals(x509Next.getSubjectDN())) {
						certs[i] = x509Next;
						certs[j] = x509Cert;
						sorted = true;
						// After a swap the scan moves on to the next i; the outer while repeats
						// whole passes.
						break;
					}
				}
			}
		}
		return certs;
	}

	/**
	 * Reads the inherited url and timeOut; a null result means TLS setup failed and was logged.
	 */
	@Override
	protected Transport createTransport() {
		try {
			URI uri = new URI(url);
			// A URL with no scheme has a null scheme, which fails this test and gets plain HTTP.
			if (!"https".equalsIgnoreCase(uri.getScheme())) {
				return new HttpSoapTransport(url, timeOut);
			}

			// SSL

			SSLContext context = null;
			try {
				// A null mPassword throws NullPointerException here, which none of the catches
				// below handles.
				char password[] = mPassword.toCharArray();
				TrustManagerFactory tmFactory=null;
				List<Certificate> certificates = new ArrayList<Certificate>();
				Certificate[] chain;
				KeyStore trustKeyStore = KeyStore.getInstance(KeyStore
						.getDefaultType());
				// load(null) initialises an empty store; without it setKeyEntry would throw
				// KeyStoreException.
				trustKeyStore.load(null);

				Enumeration<String> aliases = mKeystore.aliases();

				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();

					Log.debug("alias", "trying alias : " + alias);
					// Key entries are copied with their chain reordered by sortCertificates, and
					// the key is stored under no password in the in-memory store.
					if (mKeystore.isKeyEntry(alias)) {
						final Key key = mKeystore.getKey(alias, password);
						Log.debug("alias", "is private key : " + alias);
						chain = mKeystore.getCertificateChain(alias);
						if (chain != null) {
							for (int i = 0; i < chain.length; i++) {
								certificates.add(chain[i]);
								Log.debug("alias", "certificate chain : " + alias);
								Log.debug("alias", "IssuerDN : "+ ((X509Certificate) (chain[i])).getIssuerDN().toString());
								Log.debug("alias", "SubjectDN : "+ ((X509Certificate) (chain[i])).getSubjectDN().toString());
							}
						}
						trustKeyStore.setKeyEntry(alias, key, null,
								sortCertificates(chain));
					} else if (mKeystore.isCertificateEntry(alias)) {
						// Certificate entries are copied as they are; the log lines read back the
						// one just added from the end of the list.
						certificates.add(mKeystore.getCertificate(alias));
						trustKeyStore.setCertificateEntry(alias, mKeystore.getCertificate(alias));
						Log.debug("alias", "is certificate entry : " + alias);
						Log.debug("alias", "IssuerDN : "+ ((X509Certificate) certificates.get(certificates.size() - 1)).getIssuerDN().toString());
						Log.debug("alias", "SubjectDN : "+ ((X509Certificate) certificates.get(certificates.size() - 1)).getSubjectDN().toString());
					} else {
						// getEntry with no protection parameter may throw
						// UnrecoverableEntryException, which the catch below logs; its result is
						// discarded.
						mKeystore.getEntry(alias, null);
						Log.debug("alias", "is an unknown entry : " + alias);
					}
				}
				
				KeyManagerFactory keyFactory = KeyManagerFactory
						.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				// One password must unlock every private key in mKeystore, otherwise init throws
				// UnrecoverableKeyException.
				keyFactory.init(mKeystore, password);
				tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.
                getDefaultAlgorithm());
				// Trust comes from trustKeyStore, meaning the copied entries only, not the
				// platform defaults.
				tmFactory.init(trustKeyStore);
				context = SSLContext.getInstance("TLS");
				context.init(keyFactory.getKeyManagers(),
						tmFactory.getTrustManagers(), null);

				// getPort returns -1 when the URL names no port, so such a URL connects on 443.
				int port = (uri.getPort() > 0) ? uri.getPort() : 443;

				HttpsTransportSE httpTransport;
				// Only host, port and path go to the transport. Replacing its socket factory is
				// what puts the key and trust managers above into effect.
				httpTransport = new HttpsSoapTransport(uri.getHost(), port, uri.getPath(), timeOut);
				((HttpsServiceConnectionSE) httpTransport.getServiceConnection()).setSSLSocketFactory(context.getSocketFactory());

				return httpTransport;
			} catch (NoSuchAlgorithmException e) {
				Log.errorWithThrowable(LOG,
						"Creating empty certStore or getting privateKey or entry or creating KeyManagerFactory or TrustManagerFactory",
						e);
			} catch (KeyStoreException e) {
				Log.errorWithThrowable(LOG,
						"Keystore creation, manipulation or initialization of managers",
						e);
			} catch (IOException e) {
				Log.errorWithThrowable(LOG, "Creating empty certStore or creating transport", e);
			} catch (UnrecoverableKeyException e) {
				Log.errorWithThrowable(LOG, "Retrieving private key", e);
			} catch (UnrecoverableEntryException e) {
				Log.errorWithThrowable(LOG, "Retrieving entry", e);
			} catch (KeyManagementException e) {
				Log.errorWithThrowable(LOG, "Initializing SSLContext", e);
			} catch (CertificateException e) {
				Log.errorWithThrowable(LOG, "Creating empty certStore", e);
			}
		} catch (URISyntaxException e) {
			// A malformed url becomes an unchecked IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
		return null;
	}

	/**
	 * Only stores the keystore and password; nothing reads them until createTransport runs.
	 */
	public MonetaService(KeyStore keystore, String password) {
		mKeystore = keystore;
		mPassword = password;
	}

	public MonetaService(KeyStore keystore, String password,
			IServiceEvents listener) {
		super(listener);
		mKeystore = keystore;
		mPassword = password;
	}

	/**
	 * Replaces the inherited callback, e.g. to attach a listener after using the constructor
	 * without one.
	 */
	public void setListener(IServiceEvents listener) {
		callback = listener;
	}
}
