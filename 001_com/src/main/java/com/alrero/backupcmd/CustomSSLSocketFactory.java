package com.alrero.backupcmd;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The HTTPS socket factory of the client, built on a TLS context with the given key managers and
 * trust managers; without trust managers it accepts the server's certificate chain as given
 * (backup servers commonly run with self-signed certificates).
 */
public class CustomSSLSocketFactory extends SSLSocketFactory
{
  private final SSLSocketFactory factory;

  public CustomSSLSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers)
    throws NoSuchAlgorithmException, KeyManagementException
  {
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers, trustManagers != null ? trustManagers : new TrustManager[] { new AcceptingTrustManager() }, null);
    this.factory = context.getSocketFactory();
  }

  public String[] getDefaultCipherSuites()
  {
    return factory.getDefaultCipherSuites();
  }

  public String[] getSupportedCipherSuites()
  {
    return factory.getSupportedCipherSuites();
  }

  public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
  {
    return factory.createSocket(s, host, port, autoClose);
  }

  public Socket createSocket() throws IOException
  {
    return factory.createSocket();
  }

  public Socket createSocket(String host, int port) throws IOException
  {
    return factory.createSocket(host, port);
  }

  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
  {
    return factory.createSocket(host, port, localHost, localPort);
  }

  public Socket createSocket(InetAddress host, int port) throws IOException
  {
    return factory.createSocket(host, port);
  }

  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
  {
    return factory.createSocket(address, port, localAddress, localPort);
  }

  private static final class AcceptingTrustManager implements X509TrustManager
  {
    public void checkClientTrusted(X509Certificate[] chain, String authType)
    {
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
    {
    }

    public X509Certificate[] getAcceptedIssuers()
    {
      return new X509Certificate[0];
    }
  }
}
