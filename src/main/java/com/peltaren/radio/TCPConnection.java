/*
 * Wraps one TCP socket to a server and carries both newline-terminated text and a binary packet
 * framing over it. connect opens the socket and builds the output stream, the raw input stream and
 * a buffered reader over that same input, and disconnect drops all of them. Every send and receive
 * method works on these shared fields, so connect must succeed first. A binary packet is an 8-byte
 * little-endian header (signature, command, sequence, length) followed by the payload; readPacket
 * parses it, resynchronising on the signature bytes when the stream is out of step, and sendPacket
 * writes it. I/O failures are caught inside the methods and reported through the handler and the
 * connection flag.
 */
package com.peltaren.radio;

import com.peltaren.core.HSConstant;
import com.peltaren.core.HSPacket;
import com.peltaren.core.InputHandler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class TCPConnection {

	OutputStream outputStream = null;
	BufferedReader reader;
	InputStream inputStream;
	Socket MyClient;
	String theIP;
	String thePort;
	InputHandler handler;
	short sequence;
	/**
	 * Read timeout in milliseconds, applied to the socket inside connect.
	 */
	int soTimeout = 30000;
	static final int ENCODED_PACKET_SIZE = 28;
	/**
	 * Number of 100 ms idle polls receiveBytes allows, so about 10 seconds of silence before it
	 * gives up.
	 */
	static final int RECEIVE_BYTES_TIMEOUT = 100;

	/**
	 * Tracks the outcome of the last connect, send or receive as recorded by setConnectionStatus;
	 * isConnected reports this flag, not the live socket state.
	 */
	boolean connectionStatus = false;

	int baseBand = 0;

	public TCPConnection(InputHandler handler) {
		this.handler = handler;
	}

	public void setIpPort(String ip, String port) {

		theIP = ip;
		thePort = port;

	}
	
	public void setPort( String port)
	 {
		 thePort = port;
	 }
 
	/**
	 * Can be called when no socket exists; even if closing throws, every stream field is cleared
	 * so the next connect starts from nothing.
	 */
	public void disconnect(String reason) {
		try {
			if (MyClient != null) {
				MyClient.shutdownInput();
				MyClient.close();
				MyClient = null;
			}
			outputStream = null;
			reader = null;
			inputStream = null;
			setConnectionStatus(false, 1);
		} catch (Exception exception) {
			System.out.println(exception.getLocalizedMessage());
			exception.printStackTrace();
			MyClient = null;
			outputStream = null;
			reader = null;
			inputStream = null;
			setConnectionStatus(false, 2);
		}
	}

	public boolean isConnected() {
		return connectionStatus;
	}

	public void flushAll() {
		try {
			outputStream.flush();
			reader.reset();
			inputStream.reset();
		} catch (Exception exception) {
			System.out.println(exception.getLocalizedMessage());
			exception.printStackTrace();
		}
	}

	private void setConnectionStatus(boolean status, int what) {
		connectionStatus = status;
	}

	public int getBaseBand() {
		return baseBand;
	}

	public void setSequence(short seq) {
		sequence = seq;
	}

	public short getSequence() {
		return (short) (sequence & 0xffff);
	}
	
	/**
	 * Codec 1 keeps Nagle batching on with a 160000-byte send buffer; any other codec turns on
	 * TCP_NODELAY. The port string is parsed here, so a non-numeric port ends in the catch block
	 * and false. Returns true only once all three streams exist.
	 */
	public boolean connect(int codec) {

		try {

			// Closes any earlier socket so the stream fields never point at a stale connection.
			disconnect("CLEAN");

			MyClient = new Socket(theIP,
					Integer.parseInt(thePort));

			if (codec == 1) {
				MyClient.setTcpNoDelay(false);
				MyClient.setSendBufferSize(160000);
			} else {
				MyClient.setTcpNoDelay(true);

			}
			MyClient.setSoTimeout(soTimeout);

			// The Socket constructor returns only after connecting, so these waits normally finish
			// at once.
			while (!MyClient.isConnected()) {
				Thread.sleep(1000); // Wait for connection
			}

			while (!MyClient.isBound()){
				Thread.sleep(1000); // Wait for connection
			}
			
			
			outputStream = MyClient.getOutputStream();
			inputStream = MyClient.getInputStream();
			reader = new BufferedReader(new InputStreamReader(inputStream));
			
		} catch (Exception exception) {
			System.out.println(exception.getLocalizedMessage());
			exception.printStackTrace();
			setConnectionStatus(false, 3);

			handler.popupBox("Server Connection failed: " + exception.getMessage() + ". Please make sure TCP port 5000 is open in your firewall and router.",true);
			
			return false;
		}
		setConnectionStatus(true, 3);
		return true;

	}

 /**
  * Writes the text in the platform default charset, then a newline, and flushes so the line leaves
  * immediately.
  */
 public void sendLine(String data) {
	 try
	 {
		 String ret = "\n";
		 outputStream.write(data.getBytes());
		 outputStream.write(ret.getBytes());
		 outputStream.flush();
	 }
	 catch(Exception exception)
	 {
	  System.out.println( exception.getLocalizedMessage());
	  exception.printStackTrace();
	  setConnectionStatus( false, 4);
	  handler.popupBox("TCP Connection failed (1)",true);
	 }
 }
	
	public void sendChar(int data) {
		try {
			outputStream.write(data);
			outputStream.flush();
		} catch (Exception exception) {
			System.out.println(exception.getLocalizedMessage());
			exception.printStackTrace();
			setConnectionStatus(false, 5);

			handler.popupBox("TCP Connection failed (2)",true);
		}
	}

	
	 public void receiveBuf( char buf[], int len )
	 {
		  len &= 0xFFFF;
		  int olen = len;
		  byte bufx[] = new byte[1602];
	
		  try
		  {
		    while( len != 0 ) 
		    {
		     	len -= inputStream.read( bufx, olen - len, len );
		    }
		    for( int i = 0; i < olen; ++i )
		       buf[ i ] = ( char )bufx[ i ];
		   
		  }
		  catch (Exception exception) {
				System.out.println(exception.getLocalizedMessage());
				exception.printStackTrace();

				handler.popupBox("TCP Connection failed (3)",true);
				setConnectionStatus( false, 6 );
			}

	 }
		  
	/**
	 * The header read is tried up to six times (timer counts 5 down to 0). It returns null when
	 * the stream is gone (-2) or every attempt times out.
	 */
	public HSPacket readPacket() {

		byte preamble[] = ByteBuffer.allocate(8).array();

		int n = 0;
		int timer = 5;

		do {
			n = receiveBytes(preamble, 8,1);

			if (n == -2) {
				return null;
			}

			if (n != -1) {
				// Each field is little-endian: the even byte is the low half, the odd byte the
				// high half.
				short signature = ( short )( ( ( preamble[ 1 ] & 0xFF ) << 8 ) | ( preamble[ 0 ] & 0xFF ) );
				short command = ( short )( ( ( preamble[ 3 ] & 0xFF ) << 8 ) | ( preamble[ 2 ] & 0xFF ) );
				short sequence = ( short )( ( ( preamble[ 5 ] & 0xFF ) << 8 ) | ( preamble[ 5 ] & 0xFF ) );
				short len = ( short )( ( ( preamble[ 7 ] & 0xFF ) << 8 ) | ( preamble[ 6 ] & 0xFF ) );

				// A length with its top bit set is negative as a short and gets an empty array
				// here.
				byte data[] = ByteBuffer.allocate(len > 0 ? len : 0).array();

				readData: {
					// 0x55AA marks the start of a packet
					if (signature == 21930) {
						// The payload is retried like the header; when len is zero, no payload is
						// read and the packet keeps the empty array.
						if (len > 0 && len < HSConstant.PACKET_BUFFER_SIZE) {
							timer = 5;
							do {
								n = receiveBytes(data, len, 4);
								if (n == -2) {
									return null;
								}
								if (n != -1) {
									break readData;
								}
							} while (timer-- > 0);
							return null;
						}
					} else {
						// The first two bytes were not the signature, so these 8 header bytes are
						// discarded and the stream is scanned for the next signature, which yields
						// a fresh header.
						preamble = resyncPacket(preamble, data);
						if (preamble == null) {
							return null;
						}

						len = (short)((preamble[ 6 ] & 0xFF) + 256 * (preamble[ 7 ] & 0xFF));

						if( len > 0 && len < HSConstant.PACKET_BUFFER_SIZE ) {
							byte received[] = ByteBuffer.allocate(len).array();

							if( ( n = receiveBytes( received, len,5 ) ) < 0 ) {
								return null;
							}
							data = received;
						}
					}
				}

				HSPacket hsPacket = new HSPacket();

				// Decoded again because resyncPacket may have replaced the header.
				signature = ( short )( ( ( preamble[ 1 ] & 0xFF ) << 8 ) | ( preamble[ 0 ] & 0xFF ) );
				command = ( short )( ( ( preamble[ 3 ] & 0xFF ) << 8 ) | ( preamble[ 2 ] & 0xFF ) );
				sequence = ( short )( ( ( preamble[ 5 ] & 0xFF ) << 8 ) | ( preamble[ 4 ] & 0xFF ) );
				len = ( short )( ( ( preamble[ 7 ] & 0xFF ) << 8 ) | ( preamble[ 6 ] & 0xFF ) );

				hsPacket.setSignature(signature);
				hsPacket.setCommand(command);
				hsPacket.setSequence(sequence);
				hsPacket.setLen(len);
				hsPacket.setData(data);
				return hsPacket;
			}
			
		} while (timer-- > 0);

		return null;
	}

	/**
	 * Writes the header, then getLen bytes of data, without flushing. For example, command 0x0102
	 * goes out as bytes 02 01.
	 */
	public void sendPacket(HSPacket hsPacket)
	 {
		byte preamble[] = ByteBuffer.allocate(8).array();
	
		preamble[ 0 ] = ( byte )( hsPacket.getSignature() & 0xFF );
		preamble[ 1 ] = ( byte )( ( hsPacket.getSignature() & 0xFF00 ) >> 8 );
		preamble[ 2 ] = ( byte )( hsPacket.getCommand() & 0xFF );
		preamble[ 3 ] = ( byte )( ( hsPacket.getCommand() & 0xFF00 ) >> 8 );
		preamble[ 4 ] = ( byte )( hsPacket.getSequence() & 0xFF );
		preamble[ 5 ] = ( byte )( ( hsPacket.getSequence() & 0xFF00 ) >> 8 );
		preamble[ 6 ] = ( byte )( hsPacket.getLen() & 0xFF );
		preamble[ 7 ] = ( byte )( ( hsPacket.getLen() & 0xFF00 ) >> 8 );
	
		sendBuf( preamble, 8 );
		sendBuf(hsPacket.getData(), hsPacket.getLen());
	 }

	/**
	 * Reads one byte at a time: a 0xAA (170) sets trig, and a 0x55 (85) right after it completes
	 * the signature. The function then rebuilds the first two header bytes and reads the other
	 * six. It gives up after 2001 bytes without a match.
	 */
	private byte[] resyncPacket(byte preamble[], byte data[]) {
		int n = 0;
		int trig = 0;
		int cnt = 0;
		byte buf1[] = ByteBuffer.allocate(2)
				.array();
		byte buf2[] = ByteBuffer.allocate(6)
				.array();
		ByteBuffer buffer = ByteBuffer
				.allocate(8);

		do {
			if ((n = receiveBytes(buf1, 1,2)) < 0)
				return null;
			++cnt;
			// trig is reset on every pass, so it equals 1 only when the byte just before was 0xAA.
			if (buf1[0] == 85 && trig == 1) {
				// -86 is 0xAA as a signed byte.
				buf1[0] = -86;
				buf1[1] = 85;
				if ((n = receiveBytes(buf2,
						6,3)) < 0)
					return null;
				preamble = buffer.put(buf1, 0, buf1.length).put(buf2,
						0, buf2.length).array();
				return preamble;
			}
			trig = 0;
			if (buf1[0] == (byte) 170)
				++trig;
		} while (cnt <= 2000);

		return null;
	}

	/**
	 * Polls available() and sleeps 100 ms while nothing is waiting; the idle counter resets
	 * whenever bytes arrive, so the limit applies to silence, not total time. Returns 0 when the
	 * buffer is full, -1 on end of stream or a silence timeout, and -2 when the stream is null,
	 * the sleep is interrupted or reading throws.
	 */
	public int receiveBytes(byte buf[], int len, int what) {
		len &= 0xFFFF;
		int olen = len;

		int timer = RECEIVE_BYTES_TIMEOUT ;

		
		try {
			while( len > 0 ) {				

				if(inputStream == null){
					 return -2;
				}
				if( inputStream.available() > 0 ) {
					timer = RECEIVE_BYTES_TIMEOUT; 

					int count = inputStream.read(buf, olen - len, len);
					if(  count != -1 )
						len -= count;
					else{
						return -1;
					}
				} else {
					 
					 
					try{
					    Thread.sleep(100);
						if( --timer < 0 )
						{
							handler.addMessage("Connection lost, retrying...",2,2);
							return -1;
						}
					}catch (Exception exception) {
						System.out.println(exception.getLocalizedMessage());
						exception.printStackTrace();

						return -2;
					}

				}
			}
			
			// read never returns more than requested, so len is 0 here.
			return len;
			
			
		} catch (Exception exception) {
			System.out.println(exception.getLocalizedMessage());
			exception.printStackTrace();

			return -2;
		}

	}

	/**
	 * The length is masked to 16 bits, and nothing is flushed here.
	 */
	public void sendBuf(byte buf[], int len) {
		len &= 0xFFFF;

		{
		
		try {
			outputStream.write(buf, 0, len);
			
		} catch (Exception exception) {
			// write errors are ignored here
		}
		}
	}

	/**
	 * The length is masked to 8 bits, so at most 255 chars go out (300 becomes 44), and each char
	 * keeps only its low byte.
	 */
	public void sendChars(char buf[], int len) {
		try {
			len &= 0xFF;
			byte bt[] = new byte[len];
			for (int i = 0; i < len; ++i)
				bt[i] = (byte) buf[i];
			outputStream.write(bt, 0, len);
			outputStream.flush();
		} catch (Exception exception) {
			System.out.println(exception.getLocalizedMessage());
			exception.printStackTrace();
			setConnectionStatus(false, 7);
		}
	}

	public boolean getClosedStatus() {
		return MyClient.isBound();

	}

	public void sendCommand(String command, String option) {

	}

	/**
	 * Returns null at end of stream or after a failure; a failure also tears the connection down.
	 */
	public String receiveLine() {
		try {

			return reader.readLine();


		} catch (Exception e) {
			System.out.println(e.getLocalizedMessage());
			e.printStackTrace();

			
			handler.popupBox("TCP Connection failed (6)",true);

			setConnectionStatus(false, 9);
			
			disconnect("receiveLine: " + e.getMessage());
		}

		return null;

	}

	/**
	 * Returns -1 at end of stream and 0 when the read throws.
	 */
	public int receiveChar() {
		int ret = 0;
		try {
			ret = reader.read();

		} catch (Exception e) {
			System.out.println(e.getLocalizedMessage());
			e.printStackTrace();
		}

		return ret;

	}

	/**
	 * Takes effect on the next connect, since the value is only applied there.
	 */
	public void setSoTimeout(int timeOut) {
		soTimeout = timeOut;
	}

}
