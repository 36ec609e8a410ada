/*
 * Chooses which TLS connection spec to apply on each handshake attempt, walking the list in order
 * across retries. configureSecureSocket applies the next compatible spec after the last one used
 * and records whether any later compatible spec remains. shouldRetry, called after a failed
 * attempt, marks later attempts as fallbacks and decides whether to try again. One instance serves
 * all attempts for a connection, because the index and flags carry over between calls.
 */
package connection;

import internal.Internal;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.UnknownServiceException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;

import okhttp.ConnectionSpec;

public final class ConnectionSpecSelector {
    private final List<ConnectionSpec> connectionSpecs;

    /**
     * Where the next search starts; it moves past each chosen spec and never goes back.
     */
    private int nextModeIndex = 0;
    private boolean isFallbackPossible;
    private boolean isFallback;

    public ConnectionSpecSelector(List<ConnectionSpec> connectionSpecs) {
        this.connectionSpecs = connectionSpecs;
    }

    /**
     * Applies the next connection spec that is compatible with the given socket.
     */
    public ConnectionSpec configureSecureSocket(SSLSocket sslSocket) throws UnknownServiceException {
        ConnectionSpec connectionSpec = null;
        // Example: with specs [A, B, C] where only A and C fit the socket, the first call picks A
        // and sets the index to 1. The next call picks C and sets it to 3, and a third call
        // throws.
        for (int i = nextModeIndex, size = connectionSpecs.size(); i < size; i++) {
            ConnectionSpec candidate = connectionSpecs.get(i);
            if (candidate.isCompatible(sslSocket)) {
                connectionSpec = candidate;
                nextModeIndex = i + 1;
                break;
            }
        }

        if (connectionSpec == null) {
            throw new UnknownServiceException("Unable to find acceptable protocols. isFallback=" + isFallback + ", modes="
                    + connectionSpecs + ", supported protocols=" + Arrays.toString(sslSocket.getEnabledProtocols()));
        }

        // Runs after the index has moved, so it looks only at specs after the chosen one.
        isFallbackPossible = hasFallbackCandidate(sslSocket);

        // isFallback is false on the first attempt and true after any call to shouldRetry.
        Internal.instance.apply(connectionSpec, sslSocket, isFallback);

        return connectionSpec;
    }

    private boolean hasFallbackCandidate(SSLSocket sslSocket) {
        for (int i = nextModeIndex; i < connectionSpecs.size(); i++) {
            ConnectionSpec connectionSpec = connectionSpecs.get(i);
            if (connectionSpec.isCompatible(sslSocket)) return true;
        }

        return false;
    }

    /**
     * Reports an IOException from the last attempted TLS connection.
     *
     * @return true if the connection should be retried using this {@link ConnectionSpecSelector}.
     */
    public boolean shouldRetry(IOException e) {
        // Set before any check, so even a failure that is not retried marks later attempts as
        // fallbacks.
        isFallback = true;

        // There is no fallback candidate so don't retry.
        if (!isFallbackPossible) {
            return false;
        }

        if (e instanceof ProtocolException) {
            return false;
        }

        if (e instanceof InterruptedIOException) {
            return false;
        }

        // A certificate problem is not fixed by trying another spec.
        boolean tlsHandshakeFailure = e instanceof SSLHandshakeException
                && e.getCause() instanceof CertificateException;
        if (tlsHandshakeFailure) {
            return false;
        }
        if (e instanceof SSLPeerUnverifiedException) {
            return false;
        }

        // Any other handshake or SSL protocol error is retried; every remaining IOException is
        // not.
        boolean tlsHandshakeProtocolFallbackFailure = e instanceof SSLHandshakeException
                || e instanceof SSLProtocolException;
        return tlsHandshakeProtocolFallbackFailure;
    }
}
