/*
 * Immutable holder of an action code, its target object's class and id, and a string value, since
 * no setters exist.
 */
package com.peltaren.core;

/**
 * One queued user or server action, executed by ProcessCommand.
 */
public class Command {
	private int command;
	private int objectClass;
	private int objectId;
	/**
	 * Stored as given, with no null check in the constructor.
	 */
	private String value;

	public Command(int command, int objectClass, int objectId, String value) {
		this.command = command;
		this.objectClass = objectClass;
		this.objectId = objectId;
		this.value = value;
	}

	public int getCommand() { return command; }
	public int getObjectClass() { return objectClass; }
	public int getObjectId() { return objectId; }
	public String getValue() { return value; }
}
