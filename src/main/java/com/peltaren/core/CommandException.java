/*
 * Checked exception with only the implicit default constructor, so its message is null.
 */
package com.peltaren.core;

public class CommandException extends Exception {
	static final long serialVersionUID = 0L;
}
