/*
 * An SSLSocketFactory that builds one TLS context when it is constructed. It forwards every
 * cipher-suite query and every socket creation to that context's factory, so all sockets use the
 * key and trust managers given once.
 */
package com.alrero.backupcmd;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * The HTTPS socket factory of the client, built on a TLS context with the given key managers and
 * trust managers; without trust managers it uses the platform's default trust managers
 * (servers with self-signed certificates need trust managers that trust their certificate).
 */
public class CustomSSLSocketFactory extends SSLSocketFactory
{
  private final SSLSocketFactory factory;

  public CustomSSLSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers)
    throws NoSuchAlgorithmException, KeyManagementException
  {
    SSLContext context = SSLContext.getInstance("TLS");
    // A null random source makes the context use the platform's default SecureRandom, and a null
    // key manager array likewise falls back to the installed default.
    context.init(keyManagers, trustManagers, null);
    // The overrides below keep no state of their own and only delegate to this factory.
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

  /**
   * Layers TLS over an already connected socket; autoClose decides whether closing the TLS socket
   * also closes s.
   */
  public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
  {
    return factory.createSocket(s, host, port, autoClose);
  }

  /**
   * Returns an unconnected socket for the caller to connect later.
   */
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
}
