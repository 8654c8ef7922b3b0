/*
 * Opens a TLS socket to port 5000 of a fixed host with the default socket factory, writes one
 * logon line in ISO-8859-1 and closes the socket, all inside the constructor. Any failure is
 * printed and rethrown as an IllegalStateException, so construction fails whenever the server
 * cannot be reached.
 */
package com.peltaren.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class PluginManager {

  public PluginManager() {
    InputStream inputstream = null;
    OutputStream outputstream = null;

    try {
      SSLSocket sslsocket = null;
      SSLSocketFactory sslsocketfactory = (SSLSocketFactory) SSLSocketFactory
          .getDefault();

      sslsocket = (SSLSocket) sslsocketfactory.createSocket("secure.radio-club.example", 5000);

      inputstream = System.in;
      InputStreamReader inputstreamreader = new InputStreamReader(inputstream,"ISO-8859-1");
      BufferedReader bufferedreader = new BufferedReader(inputstreamreader);
      outputstream = sslsocket.getOutputStream();
      OutputStreamWriter outputstreamwriter = new OutputStreamWriter(outputstream,"ISO-8859-1");
      BufferedWriter bufferedwriter = new BufferedWriter(outputstreamwriter);
      String string = null;
      bufferedwriter.write("HS 4.0 logging on\n");
      // The flush is what sends the buffered line before the socket is closed.
      bufferedwriter.flush();
      sslsocket.close();
    }
    catch (Exception exception) {
      exception.printStackTrace();
      throw new IllegalStateException("Logging on failed", exception);
    }
  }
}
