package com.peltaren.ssl;

import com.peltaren.core.InputHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The line connection to the PeltaRen sign-in server (SSL, ISO-8859-1, one line each).
 */
public class SSL {
	/**
	 * getData gives up after 50 ms without a full line and returns null.
	 */
	static final int READ_TIMEOUT = 50;
	/** The longest line whose first part is kept for the next call when the rest comes late */
	static final int MAX_LINE = 65536;

	public boolean connected = false;
	InputHandler handler;
	String server;
	int port;
	SSLSocket socket;
	BufferedReader reader;
	BufferedWriter writer;

	public SSL(InputHandler handler) {
		this.handler = handler;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void connect() {
		disconnect();
		try {
			SSLSocketFactory sslsocketfactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			socket = (SSLSocket) sslsocketfactory.createSocket(server, port);
			SSLParameters parameters = socket.getSSLParameters();
			parameters.setEndpointIdentificationAlgorithm("HTTPS");	// the certificate must name the server
			socket.setSSLParameters(parameters);
			socket.startHandshake();
			// Set after the handshake, so the 50 ms limit bounds only line reads, not the
			// handshake.
			socket.setSoTimeout(READ_TIMEOUT);
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "ISO-8859-1"));
			connected = true;
		} catch (Exception e) {
			System.out.println(e.getLocalizedMessage());
			disconnect();
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public void sendData(String line) {
		if (writer == null) {
			connected = false;
			return;
		}
		try {
			writer.write(line + "\n");
			writer.flush();
		} catch (Exception e) {
			connected = false;
		}
	}

	/** One line from the server, or null when none came within a short wait */
	public String getData() {
		if (reader == null) {
			return null;
		}
		try {
			// readLine drops a part line when it times out; the mark lets reset put it back. A
			// part line longer than MAX_LINE can not be put back and ends the connection.
			reader.mark(MAX_LINE);
			String line = reader.readLine();
			if (line == null) {
				// null means the server closed the stream.
				connected = false;
			}
			return line;
		} catch (SocketTimeoutException e) {
			try {
				reader.reset();	// the part of a line that came stays for the next call
			} catch (Exception lost) {
				connected = false;
			}
			return null;
		} catch (Exception e) {
			connected = false;
			return null;
		}
	}

	public void disconnect() {
		connected = false;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
		}
		// With these null, sendData and getData report no connection.
		socket = null;
		reader = null;
		writer = null;
	}
}
