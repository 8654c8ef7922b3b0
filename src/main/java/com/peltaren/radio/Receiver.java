package com.peltaren.radio;

import com.peltaren.core.InputHandler;

import java.util.ArrayList;

/**
 * 
 * The receiver wrapper class
 *
 */
public class Receiver {

	
	RxSpeexCodec rxCodec;				/** Receiver driver */
	InputHandler handler;				/** Pointer to the input handler - master class */
	

	/**
	 * Constructor - creates the receiver driver
	 * @param handler
	 */
	public Receiver(InputHandler handler) {
		// Beep tones are generated here, but no line is open until setLine or selectCodec
		// succeeds, so start() fails before that.
		rxCodec = new RxSpeexCodec(handler);
		this.handler = handler;
		rxCodec.init();
	}
	
	/**
	 * Stop the receiving codec and reopen the playback line
	 * @param codec Codec to be used - currently ignored
	 * @param line Index of the playback device
	 */
	public boolean selectCodec(int codec, int line) {
		// The codec argument is ignored. Receiving stops before a new line opens with the
		// handler's buffer size; sizes outside 2..32 become 8.
		rxCodec.stop();
		return rxCodec.setLine(line, handler.getRxBufSize());
	}
	
	/**
	 * Start the receiving codec
	 */
	public boolean start() {
		return rxCodec.start();
	}
	
	/**
	 * Stop the receiving codec
	 */
	public void stop() {
		rxCodec.stop();
	}
	
	/**
	 * Associate the transmitter with the receiver codec
	 * @param tx The transmitter class
	 */
	public void setTransmitter(Transmitter tx) {
		rxCodec.setTransmitter(tx);
	}
	
	/**
	 * The Rx codec functions
	 * @see RxSpeexCodec
	 */
	public boolean isRunning() {
		return rxCodec.isRunning();
	}
	
	public int getQrg() {
		return rxCodec.getQrg();
	}
	public float getAgc() {
		return rxCodec.getAgc();		
	}
	
	public void setQrg(int qrg) {
		rxCodec.setQrg(qrg);
	}
	
	public void beep() {
		rxCodec.beep();
	}
	
	public void beepAlert() {
		rxCodec.beepAlert();
	}
	
	public void setOverride(boolean status) {
		rxCodec.setOverride(status);
	}
	
	/**
	 * The wrapper and the codec must hold the same handler.
	 */
	public void setInputHandler(InputHandler handler) {
		this.handler = handler;
		rxCodec.setInputHandler(handler);
	}
	
	public byte[] getFFTData() {
		return rxCodec.getFFTData();
	}
	
	public String getClusterData() {
		return rxCodec.getClusterData();
	}
	
	public String getPrivateData() {
		return rxCodec.getPrivateData();
	}
	
	public String getChatData() {
		return rxCodec.getChatData();
	}
	
	
	public byte[] getCredentials() {
		return rxCodec.getCredentials();
	}
	

	public void destroy() {
		rxCodec.destroy();
	}
	
	public void setReceiveOn() {
		rxCodec.setReceiveOn();
	}
	
	public void setReceiveOff() {
		rxCodec.setReceiveOff();
	}
		
	public void setVolume(int value) {
		rxCodec.setVolume(value);
	}
	
	public boolean setLine(int line, int size) {
		return rxCodec.setLine(line, size);
	}
	
	public void setAgc(float value) {
		rxCodec.setAgc(value);
	}
	
	public void setMode(int mode) {
		rxCodec.setMode(mode);
	}
	
	public int getMode() {
	return rxCodec.getMode();
	}
	
	public ArrayList<String> getDevices() {
		return rxCodec.listMixers();
	}
	
	/**
	 * Frame 0 is this method, so frames 1 to 3 are its callers, one per line. The result is empty
	 * when fewer than two frames exist.
	 */
	public String whoCalledMe() {
		String retVal = "";
		StackTraceElement[] trace = new Throwable().getStackTrace();
		if(trace.length>=2) {
			for(int i=1;i<=3 && i<trace.length;i++) {
				retVal+=trace[i].getClassName()+"."+trace[i].getMethodName()+"()\n";
			}
			return retVal;
		}
		return retVal;
	}
	

	
}
