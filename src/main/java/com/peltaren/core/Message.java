/*
 * Carries one text message with a class, a type, an id and a colour name. The shorter constructor
 * sets the colour to plain_black, and the id stays 0 until setMsgId is called.
 */
package com.peltaren.core;

public class Message {
	private String message;
	private String color;
	private int msgClass;
	private int msgType;
	private int msgId;
	
	public Message(String msg, int msgClass, int msgType) {
		this.msgClass = msgClass;
		this.msgType = msgType;
		this.message = msg;
		this.color = "plain_black";
	}
	
	public Message(String msg, int msgClass, int msgType, String color) {
		this.msgClass = msgClass;
		this.msgType = msgType;
		this.message = msg;
		this.color = color;
	}
	
	public void setMessage(String msg) {
		message = msg;
	}
	
	public void setMsgClass(int msgClass) {
		this.msgClass = msgClass;
	}
	
	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}
	
	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}
	
	public void setColor(String color) {
		this.color = color;
	}
	
	public String getMessage() {
		return this.message;
	}
	
	public String getColor() {
		return this.color;
	}
	
	/**
	 * The argument is not read, so the stored class comes back whatever is passed; the type and id
	 * getters below work the same way.
	 */
	public int getMsgClass(int msgClass) {
		return this.msgClass;
	}
	
	public int getMsgType(int msgType) {
		return this.msgType;
	}
	
	public int getMsgId(int msgId) {
		return this.msgId;
	}
}
