/*
 * Supplies SSL sockets to Apache Commons HttpClient through ProtocolSocketFactory. Each factory
 * builds one SSLContext on its first socket request and reuses it. The context's trust manager
 * passes server checks and accepted issuers to the platform's default X509 trust manager; a client
 * chain of exactly one certificate is checked only for its validity dates. Any failure while
 * building the context is rethrown as HttpClientError. All instances compare equal and share one
 * hash code, so HttpClient can treat them as interchangeable.
 */
package app.search;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.HttpClientError;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

public class TrustAllSocketFactory
    implements ProtocolSocketFactory
{

    public TrustAllSocketFactory()
    {
        // Stays null until getSslContext first runs.
        sslContext = null;
    }

    private static SSLContext createSslContext()
    {
        try
        {
            SSLContext sslcontext = SSLContext.getInstance("SSL");
            // Server certificates are checked against the platform's default trust store
            TrustManagerFactory trustmanagerfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustmanagerfactory.init((KeyStore)null);
            // Only the first trust manager is used; if it is not an X509TrustManager the cast
            // fails inside the try and ends as HttpClientError.
            final X509TrustManager defaultTrustManager = (X509TrustManager)trustmanagerfactory.getTrustManagers()[0];
            // Null key managers mean no client certificate is offered, and the null random source
            // leaves the platform default in use.
            sslcontext.init(null, new TrustManager[] {
                new X509TrustManager() {

                    private X509TrustManager delegate = defaultTrustManager;

                    public X509Certificate[] getAcceptedIssuers()
                    {
                        return delegate.getAcceptedIssuers();
                    }

                    public void checkClientTrusted(X509Certificate certificates[], String authType)
                        throws CertificateException
                    {
                        // A single-certificate chain is checked only for its validity period; any
                        // other chain, null included, goes to the delegate's server check.
                        if(certificates != null && certificates.length == 1)
                            certificates[0].checkValidity();
                        else
                            delegate.checkServerTrusted(certificates, authType);
                    }

                    public void checkServerTrusted(X509Certificate certificates[], String authType)
                        throws CertificateException
                    {
                        delegate.checkServerTrusted(certificates, authType);
                    }

                }
            }, null);
            return sslcontext;
        }
        catch(Exception exception)
        {
            throw new HttpClientError(exception.toString());
        }
    }

    private SSLContext getSslContext()
    {
        // Built on the first call and reused by every later socket from this instance.
        if(sslContext == null)
            sslContext = createSslContext();
        return sslContext;
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
        throws IOException, UnknownHostException
    {
        return getSslContext().getSocketFactory().createSocket(host, port, localAddress, localPort);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params)
        throws IOException, UnknownHostException, ConnectTimeoutException
    {
        // Null parameters are rejected before any context is built.
        if(params == null)
        {
            throw new IllegalArgumentException("Parameters may not be null");
        } else
        {
            int timeout = params.getConnectionTimeout();
            javax.net.SocketFactory socketfactory = getSslContext().getSocketFactory();
            // A timeout of 0 uses the plain connect call with no timeout; otherwise an unconnected
            // socket is bound locally and connected with the timeout in milliseconds, so 5000
            // waits up to five seconds.
            if(timeout == 0)
                return socketfactory.createSocket(host, port, localAddress, localPort);
            Socket socket = socketfactory.createSocket();
            java.net.SocketAddress localSocketAddress = new InetSocketAddress(localAddress, localPort);
            java.net.SocketAddress remoteSocketAddress = new InetSocketAddress(host, port);
            socket.bind(localSocketAddress);
            socket.connect(remoteSocketAddress, timeout);
            return socket;
        }
    }

    public Socket createSocket(String host, int port)
        throws IOException, UnknownHostException
    {
        return getSslContext().getSocketFactory().createSocket(host, port);
    }

    public boolean equals(Object obj)
    {
        // Compares exact classes, so a subclass instance is never equal; this matches the constant
        // hashCode below.
        return obj != null && obj.getClass().equals(TrustAllSocketFactory.class);
    }

    public int hashCode()
    {
        return TrustAllSocketFactory.class.hashCode();
    }

    private SSLContext sslContext;
}
