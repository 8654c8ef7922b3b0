/*
 * Empty press and release hooks, each taking x and y coordinates.
 */
package com.peltaren.core;

public class ClickListener {
	public void clicked(int x, int y) {
	}

	public void released(int x, int y) {
	}
}
