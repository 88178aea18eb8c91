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
            final X509TrustManager defaultTrustManager = (X509TrustManager)trustmanagerfactory.getTrustManagers()[0];
            sslcontext.init(null, new TrustManager[] {
                new X509TrustManager() {

                    private X509TrustManager delegate = defaultTrustManager;

                    public X509Certificate[] getAcceptedIssuers()
                    {
                        return delegate.getAcceptedIssuers();
                    }

                    public void checkClientTrusted(X509Certificate certificates[], String s)
                        throws CertificateException
                    {
                        if(certificates != null && certificates.length == 1)
                            certificates[0].checkValidity();
                        else
                            delegate.checkServerTrusted(certificates, s);
                    }

                    public void checkServerTrusted(X509Certificate certificates[], String s)
                        throws CertificateException
                    {
                        delegate.checkServerTrusted(certificates, s);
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
        if(sslContext == null)
            sslContext = createSslContext();
        return sslContext;
    }

    public Socket createSocket(String s, int i, InetAddress inetaddress, int j)
        throws IOException, UnknownHostException
    {
        return getSslContext().getSocketFactory().createSocket(s, i, inetaddress, j);
    }

    public Socket createSocket(String s, int i, InetAddress inetaddress, int j, HttpConnectionParams httpconnectionparams)
        throws IOException, UnknownHostException, ConnectTimeoutException
    {
        if(httpconnectionparams == null)
        {
            throw new IllegalArgumentException("Parameters may not be null");
        } else
        {
            int k = httpconnectionparams.getConnectionTimeout();
            javax.net.SocketFactory socketfactory = getSslContext().getSocketFactory();
            if(k == 0)
                return socketfactory.createSocket(s, i, inetaddress, j);
            Socket socket = socketfactory.createSocket();
            java.net.SocketAddress socketaddress = new InetSocketAddress(inetaddress, j);
            java.net.SocketAddress socketaddress1 = new InetSocketAddress(s, i);
            socket.bind(socketaddress);
            socket.connect(socketaddress1, k);
            return socket;
        }
    }

    public Socket createSocket(String s, int i)
        throws IOException, UnknownHostException
    {
        return getSslContext().getSocketFactory().createSocket(s, i);
    }

    public boolean equals(Object obj)
    {
        return obj != null && obj.getClass().equals(TrustAllSocketFactory.class);
    }

    public int hashCode()
    {
        return TrustAllSocketFactory.class.hashCode();
    }

    private SSLContext sslContext;
}
