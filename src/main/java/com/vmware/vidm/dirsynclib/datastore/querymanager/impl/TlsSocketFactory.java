package com.vmware.vidm.dirsynclib.datastore.querymanager.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * TLS socket factory that trusts only the certificates configured for the directory, checked by
 * ExplicitX509TrustManager. JNDI is given only this class's name (java.naming.ldap.factory.socket)
 * and calls getDefault(), so the certificates are handed over through static state set with
 * setTrustedCerts before the connection is made.
 */
public class TlsSocketFactory extends SSLSocketFactory {

    private static volatile X509Certificate[] trustedCerts;

    private final SSLSocketFactory delegate;

    /**
     * Builds a factory over the certificates set last. None set throws a CertificateException.
     */
    public TlsSocketFactory() throws GeneralSecurityException {
        X509Certificate[] certs = trustedCerts;
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{new ExplicitX509TrustManager(certs)}, null);
        this.delegate = sslContext.getSocketFactory();
    }

    public static void setTrustedCerts(X509Certificate[] certificates) {
        trustedCerts = certificates == null ? null : certificates.clone();
    }

    /**
     * Called by JNDI through reflection. A factory that can't be built fails the connection with
     * an IllegalStateException.
     */
    public static SocketFactory getDefault() {
        try {
            return new TlsSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not create TLS socket factory", e);
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return delegate.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
