/*
 * Offers a mouse-drag callback whose body does nothing with the event.
 */
package com.peltaren.core;

import java.awt.event.MouseEvent;

public class MotionListener {
	public void dragged(MouseEvent me) {
	}
}
