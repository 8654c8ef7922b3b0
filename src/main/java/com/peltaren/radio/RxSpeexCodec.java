/*
 * Runs a thread that reads packets from the handler's TCP connection and decodes them, as Speex
 * narrowband or raw PCM, into 16-bit little-endian 8 kHz mono frames. Each frame then gets
 * optional AGC and VU metering before it is written to a Java Sound playback line. setLine must
 * open the playback line before start launches the thread, and stop closes the line and clears
 * majorloop so the loops in run end. Inline data packets are dispatched by their first byte to the
 * handler as messages or credentials, or kept as FFT bytes. listMixers and getMixer count only
 * mixers that support SourceDataLine, so a list index is the id setLine expects.
 */
package com.peltaren.radio;

import com.peltaren.core.HSConstant;
import com.peltaren.core.HSPacket;
import com.peltaren.core.InputHandler;

import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import org.xiph.speex.SpeexDecoder;

/**
 * 
 * This class handles the receiver part
 * <br> -- input is via tcp <br> -- output is via Java sound system
 *
 */
public class RxSpeexCodec implements Runnable {

	/** This string array holds the mode names */
	static String[] modeString;
	/** Audio frame size */
	static final int FRAME_SIZE = 320;
	
	/** Temporary audio buffer */
	static final int AUDIOBUFFER = FRAME_SIZE;
	/** Pointer to the input handler class */
	InputHandler handler;
	/** Java sound gain control instance */
	FloatControl gainControl;
	FloatControl gainControl2;
	/** The Rx thread */
	Thread myThread;
	/** Java sound info object */
	DataLine.Info info;
	/** Ticker thread - not used */
	Thread tickerThread;
	
	/**
	 * Set by beep or beepAlert and cleared by play100ms after the next frame it plays, so a beep
	 * is heard only while frames arrive and playback is not muted.
	 */
	boolean beepIt = false;
	boolean beepAlert = false;
	/**
	 * Built once by init and null before it, so init must run before any beep is played.
	 */
	byte[] note;
	byte[] alertNote;
	
	
	/**
	 * Per-sample AGC multiplier, used only when the handler's threshold is positive; play100ms
	 * keeps it between 0.01 and 1.0, so AGC can only attenuate.
	 */
	double gain = 1.0D;								/** Actual AGC gain */
	/**
	 * Sum of absolute sample values of the current frame, reset at the start of each play100ms.
	 */
	int rms = 0;										/** RMS value for ticker */
	
	int qrg;
	
	/** Mode indices */
	int DSB = 0;
	int CW = 1;
	
	/**
	 * Compared with DSB in play100ms, where override mutes output only in DSB mode.
	 */
	int mode = 0;			// current mode
	/**
	 * Read from the line's MASTER_GAIN control in setLine and used by setMasterVolume and
	 * killVolume as the clamp limits.
	 */
	float maxGain;	// Java sound master volume max
	float minGain;	// -- " -- min
	/**
	 * Stored even when no gain control exists, so a later setLine or setReceiveOn can apply it.
	 */
	float volume;	// -- " -- actual
		
	int messByte = 0;
	/**
	 * on false mutes output in every mode; it starts false, so nothing is heard until
	 * setReceiveOn.
	 */
	boolean override = false;
	boolean on = false;
	
	/**
	 * Pointer to the Java sound mixer selected
	 */
	Mixer playBackMixer;
	
	/** Number of bytes of a Speex frame - in this implementation always 28 bytes */
	static final int ENCODED_PACKET_SIZE = 28;
	
	/** These "buffers" keep inline data such as credentials or cluster messages */
	static final int CLUSTER_BUFFER_SIZE = 10; 
	/**
	 * A getter returns the slot at the pointer and then decrements it, so a pointer of 0 means
	 * empty and slot 0 is never returned.
	 */
	String[] clusterData = new String[CLUSTER_BUFFER_SIZE];
	int clusterPtr=0;
	
	/** Buffer for private messages */
	String[] privateData = new String[CLUSTER_BUFFER_SIZE]; 
	int privatePtr=0;
	
	/** Buffer for CHAT messages */
	String[] chatData = new String[CLUSTER_BUFFER_SIZE]; 
	int chatPtr=0;
	
	/** Buffer for alert messages */
	String[] alertData = new String[CLUSTER_BUFFER_SIZE]; 
	int alertPtr=0;
		
	/** Thread run flag - not used */
	boolean runThread = false;
	
	/** Pointer to the transmitter class */
	Transmitter tx;
	
	/**
	 *  VU meter rise/decay factor  
	 */
	float agc = 1.7f;
	
	/** User credentials received as inline data */
	protected byte[] userCredentials;
				
	/** Buffer size for control audio data - not used so far */
	static final int CONTROL_BUFFER_SIZE = 1*40;
	
	/** Audio sampleing rate */
	static final int SAMPLING_RATE = 8000;
	
	/** Audio buffer length - 100 msecs */
	static final int BUFFER_LENGTH = 1600;
	
	/** Speex UWB/WB/NB modes - only NB is used */
	static final int SPEEX_UWB_MODE = 2;						
	static final int SPEEX_WB_MODE = 1;
	static final int SPEEX_NB_MODE = 0;
	
	/**
	 * Narrowband at 8000 Hz, matching the SAMPLING_RATE passed with it to decoder.init in run.
	 */
	static final int CODEC_MODE = SPEEX_NB_MODE;
	
	/** Audio buffer length in bytes */
	int bufferLengthInBytes = BUFFER_LENGTH;

	double vu = 0.0;   					/** VU meter value */
	double oldVu = 0.0;					/** previous VU value */
	boolean peak = false;				/** VU peak flag */
	int filter = 0;
	AudioFormat format;

	/** Audio data */
	int numBytesRead = 0;
	/**
	 * Volatile because stop clears it from a caller thread while the receive thread polls it.
	 */
	volatile boolean majorloop = true;
	   
	/**
	 * Replaced by a new array on each FFT inline packet rather than filled in place, so a caller
	 * of getFFTData keeps a complete array.
	 */
	byte[] fftData = new byte[0]; 
	   
	float floatBuffer[] = new float[BUFFER_LENGTH+10];
	float workA[] = new float[BUFFER_LENGTH/100+1];
	float workB[] = new float[BUFFER_LENGTH/100+1];
	float workC[] = new float[BUFFER_LENGTH/100+1];
	float workD[] = new float[BUFFER_LENGTH/100+1];
	
	byte[] packetData = new byte[8199];
	byte[] audioData = new byte[FRAME_SIZE+3];
	byte[] slaskData = new byte[FRAME_SIZE];
	byte[] output = new byte[FRAME_SIZE+1];
	byte[] outputnull = new byte[FRAME_SIZE+1];
	byte[] empty = new byte[FRAME_SIZE+1];
	
	/**
	 * Java sound objects
	 */
	SourceDataLine playbackLine = null;
	@SuppressWarnings("unused")
	TargetDataLine captureLine = null;
	
	/** The decoder instance */
	SpeexDecoder decoder;

	/**
	 * Internal class constructor - creates the instances and dependencies
	 * @param handler Pointer to the input handler instance of the master class
	 */
	@SuppressWarnings("deprecation")
	public RxSpeexCodec(InputHandler handler) {
		this.handler = handler;
		for(int i=0;i<FRAME_SIZE;i++) {outputnull[i] = 0; }
	}
	
	/**
	 * Create the beep sound
	 */
	public void init() {
		// 1000 Hz for 0.05 s gives 400 samples (800 bytes); 800 Hz for 0.1 s gives 800 samples
		// (1600 bytes), both at amplitude 2000.
		note  = note(1000, 0.05,2000);
		alertNote = note(800, 0.1,2000);
	}
	
	/**
	 * Fetch the newest fftTemp data to be forwarded to the FFT panel
	 */
	public byte[] getFFTData() {
		return fftData;
	} 
	
	/**
	 * Start the receiving thread
	 */
	@SuppressWarnings("deprecation")
	public boolean start() {
		// Only setLine opens the line, so start succeeds only after a successful setLine.
		if(playbackLine==null) {
			handler.setLastError("No audio playback device found");
			return false;
		}
		// Re-arms the flag a previous stop cleared; without this the new thread's run would return
		// at once.
		majorloop = true;
		playbackLine.start();
		myThread = new Thread(this);
		myThread.setPriority(Thread.MAX_PRIORITY);
		myThread.start();
		return true;
	}
	
	/**
	 * Stop/terminate the receiving thread
	 */
	@SuppressWarnings("deprecation")
	public void stop() {
		if(playbackLine!=null) {
			// Closing makes isOpen false, which ends both the inner loop of run and the write loop
			// in play100ms.
			playbackLine.close();
			playbackLine.stop();
			playbackLine.flush();
			playbackLine.drain();
		}
		majorloop = false;
		// isRunning reports false from here on, even if run has not yet left its loop.
		myThread = null;
	}
	
	public void setInputHandler(InputHandler handler) {
		this.handler = handler;
	}
	
	/**
	 * Associate the transmitter to the receiver codec
	 * @param tx The transmitter class
	 */
	public void setTransmitter(Transmitter tx) {
		this.tx = tx;
	}
	
	public void setReceiveOn() {
		on = true;
		// Reapplies the stored volume that killVolume turned down.
		setMasterVolume(volume);
	}
	
	public void setReceiveOff() {
		on = false;
		// Drops the gain to its minimum without touching volume, so setReceiveOn can restore it;
		// play100ms also writes silence while on is false.
		killVolume();
	}
	
	public void destroy() {
		// Only drops the reference; run continues until majorloop, the connection or the line ends
		// it.
		myThread = null;
	}

	/**
	 * Tests whether a thread reference is held, not whether that thread is alive.
	 */
	public boolean isRunning() {
		if (myThread != null)
			return true;
		return false;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void run() {
		// One frame is 320 bytes, that is 160 16-bit samples or 20 ms at 8000 Hz; the buffer is
		// shared with the handler and reused for every frame.
		handler.rxReadBuffer = new byte[FRAME_SIZE];
		decoder = new SpeexDecoder();
		// A fresh decoder each run, so no decoder state carries across a stop and start.
		decoder.init(CODEC_MODE, SAMPLING_RATE, 1, true);
		int timer = 0;
		int avmeter = 10000;
		// When the connection or line is unavailable the inner loop is skipped, and the thread
		// sleeps 100 ms and checks again until majorloop clears.
		while (majorloop) {
			while (handler.getTCPConnection().isConnected() && majorloop && playbackLine.isOpen()) {
				HSPacket packetData = handler.getTCPConnection().readPacket();
				if(packetData == null) {
					if (majorloop) handler.setLoggedIn(false);	// the server went away; not when stop() ended the loop
					majorloop = false;
					break;
				}
			  // Command 0xFF ends the session: the user is marked logged out and stop closes the
			  // line.
			  if(packetData.getCommand() == 0xFF) {
				majorloop = false;
				handler.setLoggedIn(false);
				this.stop();
				break;		// Out of the while ...
			  }
			  
			  handler.getTCPConnection().setSequence(packetData.getSequence());
			  handleInlineData(packetData);
			  
			  try {
			  // avmeter keeps the smallest count of unread stream bytes seen since the last
			  // report, starting from a ceiling of 10000.
			  if(handler.getTCPConnection().inputStream.available()<avmeter) {
				  avmeter = handler.getTCPConnection().inputStream.available();
			  }
			  
			  // Reports every step packets, 16 when the codec is 0x23 and 80 otherwise; with 80,
			  // packets 0, 80 and 160 report, each time resetting the minimum. Exceptions here are
			  // swallowed so metering cannot stop playback.
			  int step = handler.getCodec()==0x23 ? 16 : 80;
			  if((timer++%step)==0) {
				  handler.setBytesInRxBuffer(avmeter);
				  handler.getTx().setRxBytesInBuffer(avmeter);
				  avmeter = 10000; 
			  }
			  } catch(Exception e) { }
			  if (packetData.getCommand() == HSConstant.COMMAND_NO_CODEC && packetData.getData() != null) {
				
					// At most 1600 bytes (five frames) are copied; ByteBuffer.allocate zero-fills,
					// so a short payload is padded with silence and a long one is cut, then each
					// 320-byte slice is played in turn.
					byte[] pcm = packetData.getData();
					ByteBuffer bb = ByteBuffer.allocate(FRAME_SIZE*5).put(pcm, 0, Math.min(pcm.length, FRAME_SIZE*5));
					bb.rewind();
					for(int i=0;i<5;i++) {
						bb.get(handler.rxReadBuffer, 0, FRAME_SIZE);
						play100ms();
					}
					
				}
				if (packetData.getCommand() == HSConstant.COMMAND_SPEEX_CODEC) {

					byte[] encoded = packetData.getData();
					// Payloads shorter than one 28-byte Speex frame are skipped; only the first 28
					// bytes are decoded, giving one 320-byte frame in rxReadBuffer.
					if(encoded == null || encoded.length < ENCODED_PACKET_SIZE) {
						continue;
					}
					try {
				        decoder.processData(encoded,0,ENCODED_PACKET_SIZE);
				        decoder.getProcessedData(handler.rxReadBuffer, 0);
					}
					catch(StreamCorruptedException e) {
						System.out.println(e.getLocalizedMessage());
				    	e.printStackTrace();
						// A corrupt frame is dropped and the loop moves on to the next packet.
						continue;
					}
			        play100ms();
				}
			}
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				System.out.println(e.getLocalizedMessage());
		    	e.printStackTrace();
			}
		}
		decoder = null;
	}
	
	/**
	 * Plays audio frames
	 */
	
	 private void play100ms() {
			// Always the full 320-byte buffer; the length is even, so i + 1 stays in range.
			numBytesRead = handler.rxReadBuffer.length;
			setPeak(false);
			int numSamplesRead = 0;
			try {
				// Runs before AGC and metering, so it sees the raw frame; its failures are logged
				// and playback goes on.
				handler.HMBRxAction();
			} catch (Exception e) {
				System.out.println(e.getLocalizedMessage());
		    	e.printStackTrace();
			}
			rms = 0;
			for (int i = 0; i < numBytesRead; i += 2) {
				// Rebuilds a signed sample from the low byte then the high byte; bytes 0x10 and
				// 0xFF give 0xFF10, which is -240.
				short x = (short)((handler.rxReadBuffer[i]) & 0xff);
				x = (short)(x + ((((handler.rxReadBuffer[i + 1]) & 0xff) << 8) & 0xff00));
				short audio;
				int peak;
				int th = handler.getRxAGCThreshold();
				int pk;
				// With a threshold of 0 or less the sample passes unscaled.
				if(th > 0) {
					audio = (short)(x*gain);
					peak  = Math.abs((int)(x*gain));
				}
				else {
					peak = Math.abs(x);
					audio = x;
					
				}
				pk = Math.abs(x);
				// The threshold is scaled by 100, so 50 means 5000. Below it gain rises by
				// release/1e6 per sample up to 1.0; otherwise it falls by attack/1e5 per sample
				// down to 0.01.
				if(peak<handler.getRxAGCThreshold()*100) {
					gain += handler.getRxAGCRelease()/1000000.0;
					if(gain>1.0) 
						gain = 1.0;
				}
				else {
					gain -= handler.getRxAGCAttack()/100000.0;
					if(gain<0.01)
						gain = 0.01f;
				}
				
				// Adds the unscaled sample, so the meter shows the level before AGC.
				rms += pk;
				
				// Writes the possibly scaled sample back in place, little-endian.
				handler.rxReadBuffer[i] = 	(byte) ((audio) & 0xff);
				handler.rxReadBuffer[i+1] = (byte) (((audio & 0xff00)>>8) & 0xff);
				                
			}
			
			// Integer division over the byte count, twice the sample count, then by 90; 160
			// samples of magnitude 9000 give 1440000/320/90 = 50.
			vu = rms/numBytesRead/90;
			handler.setRealRxVU(vu);
			
			// The smoothed meter moves toward vu in fixed steps: with agc 1.7 it rises 0.425 or
			// falls 0.255 per frame, clamped to 0–99.
			if(vu>=oldVu) { 
				oldVu+=0.25*agc;
				if(oldVu>99.0) {
					oldVu = 99;
				}
			}
			else {
				oldVu-=0.15*agc;
				if(oldVu<0.0)
					oldVu = 0.0;
			}
				
			// A muted frame still writes 320 zero bytes to keep the line fed; returning here skips
			// setRxVU and any pending beep.
			if (((override == true) && (mode == DSB)) || !on) {
				playbackLine.write(outputnull, 0, FRAME_SIZE);
				return;
			}
			
			
			handler.setRxVU(oldVu);
			try {
			  // write may take fewer bytes than asked, so the loop repeats until all are written
			  // or the connection, flag or line goes away.
			  while(numBytesRead > 0 && handler.getTCPConnection().isConnected() && majorloop && playbackLine.isOpen()) {
			    	  if(handler.getTCPConnection().isConnected() && majorloop && this.playbackLine.isOpen()) {
			    		  int written = playbackLine.write(handler.rxReadBuffer, 0, numBytesRead); 			// output to speaker
			    		  numBytesRead -= written; 
			    	  }
		    	  }
			}  catch (Exception e) {
				System.out.println(e.getLocalizedMessage());
		    	e.printStackTrace();
		    	return;
			} 
			// Beeps are queued on the same line after the frame.
			if(beepIt) {
				play(note);
				beepIt = false;
			}
			if(beepAlert) {
				play(alertNote);
				beepAlert = false;
			}
	 }
	
	public void setFilter(int value) {
		filter = value;
	}
	
	public int getFilter() {
		return filter;
	}
	
	public void setPeak(boolean value) {
		this.peak = value;
	}
	
	public void setVolume(int vol) {
		this.volume = vol;
		setMasterVolume(volume);
	}
	
	/**
	 * Keeps the whole payload, marker byte included, and tells the handler it arrived.
	 */
	private void addCredentials(byte[] data) {
		userCredentials = data;
		handler.addCommand(18, 13, 9, "RECEIVED");
	}
	
	public String getClusterData() {
		String data = "";
		// Returns "" when the pointer is 0.
		if(clusterPtr > 0) {
			data = clusterData[clusterPtr];
			clusterPtr--;
			if(clusterPtr<0)
				clusterPtr = 0;
		}
		return data;
	}
	
	public String getPrivateData() {
		String data = "";
		if(privatePtr > 0) {
			data = privateData[privatePtr];
			privatePtr--;
			if(privatePtr<0)
				privatePtr = 0;
		}
		return data;
	}
	
	public String getChatData() {
		String data = "";
		if(chatPtr > 0) {
			data = chatData[chatPtr];
			chatPtr--;
			if(chatPtr<0)
				chatPtr = 0;
		}
		return data;
	}
	
	public String getAlertData() {
		String data = "";
		if(alertPtr > 0) {
			data = alertData[alertPtr];
			alertPtr--;
			if(alertPtr<0)
				alertPtr = 0;
		}
		return data;
	}
	
	public boolean getPeak() {
		return this.peak;
	}
	
	private void handleInlineData(HSPacket packetData) {
		  // Only inline-data packets are handled here; the first payload byte selects the case.
		  if(packetData.getCommand() == HSConstant.COMMAND_INLINE_DATA) {
			  byte[] data = packetData.getData();
			  if(data == null || data.length == 0)
				  return;
			  switch(data[0]) {
				case 0x4d:				// *M = User credentials
					addCredentials(packetData.getData());
					break;
				case 0x43:				// *C = FFT data
					// FFT bytes start at offset 2 with length getLen minus 2, rejected if negative
					// or past the array; getLen 130 with a 130-byte array gives 128 bytes.
					int fftLen = packetData.getLen()-2;
					if(fftLen < 0 || fftLen > data.length-2)
						break;
					ByteBuffer fft = ByteBuffer.allocate(fftLen).put(data,2,fftLen);
					this.fftData = fft.array();
					break;						
				case 0x57:				// *W
					// Text cases forward the payload, decoded with the platform default charset,
					// minus its first character.
					handler.addCommand(HSConstant.COMMAND_UPDATE, HSConstant.CLASS_MESSAGE, HSConstant.SERVER_MSG_SERVER, new String(packetData.getData()).substring(1));
					break;
				case 0x47:				// *G
					handler.addCommand(HSConstant.COMMAND_UPDATE, HSConstant.CLASS_MESSAGE, HSConstant.SERVER_MSG_PRIVATE, new String(packetData.getData()).substring(1));
					break;
				case 0x58:				// *X
					handler.addCommand(HSConstant.COMMAND_UPDATE, HSConstant.CLASS_MESSAGE, HSConstant.SERVER_MSG_CONTROL, new String(packetData.getData()).substring(1));
					break;
				case 0x48:				// *H
					handler.addCommand(HSConstant.COMMAND_UPDATE, HSConstant.CLASS_MESSAGE, HSConstant.SERVER_MSG_CLUSTER, new String(packetData.getData()).substring(1));
					break;
				case 0x49:				// *I
					handler.addCommand(HSConstant.COMMAND_UPDATE, HSConstant.CLASS_MESSAGE, HSConstant.SERVER_MSG_CHAT, new String(packetData.getData()).substring(1));
					break;
				case 0x59:				// *Y
					handler.addCommand(HSConstant.COMMAND_UPDATE, HSConstant.CLASS_MESSAGE, HSConstant.SERVER_MSG_COMMAND, new String(packetData.getData()).substring(1));
					break;
				case 0x4f:				// *O
					handler.addCommand(HSConstant.COMMAND_UPDATE, HSConstant.CLASS_MESSAGE, HSConstant.SERVER_MSG_KICKED, new String(packetData.getData()).substring(1));
					break;
				case 0x4e:				// *N
					handler.addCommand(HSConstant.COMMAND_UPDATE, HSConstant.CLASS_MESSAGE, HSConstant.SERVER_MSG_ALERT, new String(packetData.getData()).substring(1));
					break;
				case 0x5a:				// *Z
					// Unlike the other text cases this drops two characters, so it needs at least
					// two.
					String zText = new String(data);
					if(zText.length() < 2)
						break;
					String web = zText.substring(2);
					handler.addCommand(19, 0, 0, web);
					break;
			  }
		  }
	}

	public int getQrg() {
		return qrg;
	}

	public void setQrg(int qrg) {
		this.qrg = qrg;
	}
	
	public void setOverride(boolean status) {
		override = status;
	}
	
	public byte[] getCredentials() {
		return userCredentials;
	}
	
	public void setAgc(float agc) {
		this.agc = agc;
	}
	
	public float getAgc() {
		return agc;
	}
	
	public void beep() {
		beepIt = true;
	}
	
	public void beepAlert() {
		beepAlert = true;
	}
    
    /** Generate a 16 bit little endian sine tone */
    public byte[] note(double hz, double duration, double amplitude) {
        // N = rate × duration samples; the extra trailing byte is left out by play, which writes
        // length − 1.
        int N = (int)(SAMPLING_RATE * duration);
        byte[] tone = new byte[N*2 + 1];
        
       int ptr = 0;
        for (int i = 0; i < N; i++) {
                 double sample = amplitude * Math.sin(2.0 * Math.PI * i * hz / SAMPLING_RATE);
            // The cast truncates toward zero; bytes are stored low then high to match the
            // little-endian line format.
            short shortSample = (short)sample;
                tone[ptr] = (byte)shortSample;
            tone[ptr+1] = (byte)(shortSample>>8);
            ptr+=2;
        }

     
        return tone;
    }
    
    public void play(byte[] buffer) {
                // Blocks until the line accepts the whole buffer.
                playbackLine.write(buffer, 0, buffer.length-1);
    }

	public void setMode(int mode) {
		this.mode = mode;
		
	}
	
	public int getMode() {
		return mode;
	}
	
	public void startPlayback() {
		if(playbackLine!=null) 
			playbackLine.start();
	}
	
	public void stopPlayback() {
		if(playbackLine!=null) 
			playbackLine.stop();
	}
	
	/**
	 * Indices count only playback-capable mixers, as getMixer does, so the number before the colon
	 * can be passed to setLine.
	 */
	public ArrayList<String> listMixers() {
		ArrayList<String> retArray = new ArrayList<String>();
		boolean nonAscii = false;
		Mixer mixer;
		
		Mixer.Info[] aInfos = AudioSystem.getMixerInfo();
		String mixerText = "";
		
		int len = aInfos.length;
		if(len>0) {
			int index = 0; 
			for (int i = 0; i < aInfos.length; i++) {
	      		    mixer = AudioSystem.getMixer(aInfos[i]);
			
	                Line.Info lineInfo = new Line.Info(SourceDataLine.class);
                	nonAscii = false;
                	
                    try {
    				// Round-trips the name through UTF-8 and scans the bytes; any byte of 128 or
    				// more, or an encoding failure, selects the generic label.
    				mixerText = new String(aInfos[i].getName().getBytes("UTF-8"),"UTF-8");
    				
                    byte[] x = mixerText.getBytes("UTF-8");
                    
                    // names with non-ASCII characters get a generic label
                    for(int j=0;j<x.length;j++) {
                    	if((x[j]&0xff)>=128) {
                    		nonAscii = true;
                    	}
                    }
                    
                    } catch(Exception e) {
						System.out.println(e.getLocalizedMessage());
                    	e.printStackTrace();
                    	nonAscii = true;
                    }
                    
                    if(nonAscii) {
                    	mixerText = "Output device #"+index;
                    }

                	if (mixer.isLineSupported(lineInfo)) {
                	retArray.add(index+":"+mixerText);
                	index++;
                	}
			}
			return retArray;
		}
		// Reached only when no mixers exist at all; if mixers exist but none can play, the list
		// comes back empty.
		retArray.add("No devices available");
		return retArray;
	}
	
	public boolean setLine(int driverIndex, int bufSize) {
		// Sizes outside 2–32 become 8 frames: 2560 bytes, 160 ms at 16000 bytes per second.
		if(bufSize<2 || bufSize>32)
			bufSize = 8;
		AudioFormat.Encoding encoding = AudioFormat.Encoding.PCM_SIGNED;
		float rate = SAMPLING_RATE;
		int sampleSizeInBits = 16;
		int channels = 1;
		boolean bigEndian = false;
		
		// Releases the previous line before another is opened.
		if (playbackLine != null) {
		    playbackLine.flush();
		    playbackLine.stop();
		    playbackLine.close();
		}
		
		// 16-bit signed mono little-endian at 8000 Hz with 2-byte frames, the layout play100ms
		// decodes.
		this.format
		            = new AudioFormat(encoding, rate, sampleSizeInBits, channels,
		                    (sampleSizeInBits / 8) * channels, rate,
		                    bigEndian);
								
		info = new DataLine.Info(SourceDataLine.class, format);
		try {
			playBackMixer = this.getMixer(driverIndex);
			if(playBackMixer==null) {
				handler.addCommand(22, 12, 2203, "Cannot get playBackMixer");
				return false;
					}
			
			playbackLine =  (SourceDataLine)playBackMixer.getLine(info);
            if(playbackLine!=null) {
                playbackLine.open(format, FRAME_SIZE*bufSize);
                // Without a master gain control, setMasterVolume and killVolume do nothing.
                gainControl = playbackLine.isControlSupported(FloatControl.Type.MASTER_GAIN) ? (FloatControl) playbackLine.getControl(FloatControl.Type.MASTER_GAIN) : null;
                if(gainControl!=null) {
                	maxGain = gainControl.getMaximum();
                	minGain = gainControl.getMinimum();
                	setMasterVolume(volume);
                }
                // Started here, so the line is running before start launches the thread.
                playbackLine.start();
                return true;
            }
            else {
            	handler.addCommand(22, 12, 2204, "Cannot initiate playBackLine");
            	return false;
            }
		} catch (Exception e) {
			System.out.println(e.getLocalizedMessage());
	    	e.printStackTrace();
			handler.addCommand(22, 12, 2206, e.getMessage());
	    	return false;
		}
	}

	/** Get a Java sound mixer by ID or the first by default and return its pointer */
    public Mixer getMixer(int id) {
		// Returns the id-th mixer that supports SourceDataLine, counting only those; an id out of
		// range falls back to the first such mixer, and null means none.
		Mixer.Info[] aInfos = AudioSystem.getMixerInfo();
		int index = 0;
		Mixer m;
		Mixer supported = null;
		for (int i = 0; i < aInfos.length; i++) {
      		    m = AudioSystem.getMixer(aInfos[i]);
                    Line.Info lineInfo = new Line.Info(SourceDataLine.class);
                    if (m.isLineSupported(lineInfo)) {
                    	if(supported==null)
                    		supported = m;
                    	if(index==id) {
	                                return m;
	                        }
                    	index++;

                    }
                }
		if(supported!=null)
			return supported;
		else { return null; }
    }
	
    public void setMasterVolume(float vol) {
    	if(playbackLine==null || gainControl==null)
    		return;
    	// dB = 25·ln(vol/200 + 0.001): 200 gives about 0.025, 100 about −17.3, 0 about −172.7,
    	// which clamps to minGain; the 0.001 keeps the log finite at 0.
    	float dB = (float)(Math.log(vol/200.0f+0.001) * 25);
    	if(dB>maxGain) {
    		gainControl.setValue(maxGain);
    		return;
    	}
    	else if(dB<minGain) {
    		gainControl.setValue(minGain);
    		dB = minGain;
    	}
    	gainControl.setValue(dB);
    }
    
    
    
    public void killVolume() { 
    	if(playbackLine==null)
    		return;

    	if(gainControl==null) {
    		return;
    	}
    	
    	gainControl.setValue(minGain);
    }
    
    

}
