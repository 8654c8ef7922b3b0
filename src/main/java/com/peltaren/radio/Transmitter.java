/*
 * Puts a thin front over a TxSpeexCodec. The constructor creates and initialises the codec with
 * the handler, and every other method forwards to it. Audio capture settings and radio control
 * (frequency, band, power, antenna, PTT, chat) all go through the same codec object.
 */
package com.peltaren.radio;

import com.peltaren.core.InputHandler;

import java.util.ArrayList;

public class Transmitter {

	TxSpeexCodec txCodec;
	InputHandler handler;
	
	public Transmitter(InputHandler handler) {
		
		 	txCodec = new TxSpeexCodec(handler);
		 	txCodec.init();
		 	this.handler = handler;
	}
	
	/**
	 * Stops the codec, then binds capture to the mixer index using the handler's transmit buffer
	 * size and returns the codec's result; start must be called again afterwards.
	 */
	public boolean selectCodec(int codec, int mixer) {
		
		 	txCodec.stop();
		 	
		 	return txCodec.setLine(mixer,handler.getTxBufSize());
		}
	
	 public boolean start() {
		 
		 return txCodec.start();
	 }
	 
	 public void stop(){
		 txCodec.stop();
	 }
	 
	 public void destroy() {
		 txCodec.destroy();
	 }
	 
	 public int getTicker() {
		 
		return txCodec.getTicker();
	 }
	 
	 /**
	  * Updates both this object and the codec so they report to the same handler.
	  */
	 public void setInputHandler(InputHandler handler) {
		 this.handler = handler;
		 txCodec.setInputHandler(handler);
	 }

	public void login() {
		txCodec.login();

	}

	public void setTicker(short tick) {
		txCodec.setTicker(tick);
		
	}

	/**
	 * Unlike selectCodec, this does not stop the codec before switching the line.
	 */
	public boolean setLine(int deviceIndex, int bufferSize) {
		return txCodec.setLine(deviceIndex,bufferSize);
	}

	public double getAttack() {
		return txCodec.getAttack();
	}

	public double getRelease() {
		return txCodec.getRelease();
	}

	
	public double getThresh() {
		return txCodec.getThresh();
	}

	public void setMode(int mode) {
		txCodec.setMode(mode);

	}

	public void setAttack(double value) {
		txCodec.setAttack(value);
	}

	public void setRelease(double value) {
		txCodec.setRelease(value);
	}

	public void setThresh(double value) {
		txCodec.setThresh(value);
	}

	public void setAGCGain(double value) {
	   txCodec.setAGCGain(value);
	}

	public double getAGCGain() {
		return txCodec.getAGCGain();
	}

	public void setMicLevel(int level) {
		txCodec.setMicLevel(level);
		
	}

	public ArrayList<String> getDevices() {

		return txCodec.listMixers();
	}

	public void setAntenna(int antenna, int azimuth) {
		txCodec.setAntenna(antenna,azimuth);
		
	}

	public void setFilter(int filter) {
		txCodec.setFilter(filter);
		
	}

	public void setRfGain(int rfGain) {
		txCodec.setRfGain(rfGain);
		
	}

	public void setTxQrg(int txQrg) {
		txCodec.setTxQrg(txQrg);
		
	}

	public void setRxQrg(int rxQrg) {
		txCodec.setRxQrg(rxQrg);
	}

	public void setPttOff(){
		txCodec.setPttOff();
	}

	public void setPower(int power) {
		txCodec.setPower(power);
		
	}

	public void setPowerAmp(boolean on) {
		txCodec.setPowerAmp(on);
		
	}

	public void sendChatMessage(String message) {
		txCodec.sendChatMessage(message);
		
	}

	public void setBand(int band) {
		txCodec.setBand(band);
		
	}

	public void setPttOn() {
		txCodec.setPttOn();
		
	}

	public void setSimOff(int freq) {		txCodec.setSimOff(freq);
	}

	public void setAzimuth(int azimuth) {
		txCodec.setAzimuth(azimuth);
		
	}

	public void setAGC(int agc) {
		txCodec.setAGC(agc);
		
	}

	public void setRxBytesInBuffer(int bytesInBuffer) {
		txCodec.setRxBytesInBuffer(bytesInBuffer);
		
	}

	public int getRealTransmitterPower(int value) {
		return txCodec.getRealTransmitterPower(value);
		
	}
	
	}
