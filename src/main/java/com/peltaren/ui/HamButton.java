/*
 * Draws a flat rounded button whose fill and text colours follow a lit flag, and turns each click
 * into an update command for the handler, tagged with the button's object class and id. The lit
 * state changes through the constructor or setLit, which repaints at once.
 */
package com.peltaren.ui;

import com.peltaren.core.HSConstant;
import com.peltaren.core.InputHandler;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;

public class HamButton extends JButton {
	static final long serialVersionUID = 0L;
	public static int BUTTON_BULKY = 3;
	boolean lit = false;
	boolean flag;
	int size;
	public int objectId, objectClass;
	public int width, height;
	InputHandler handler;

	public HamButton(InputHandler handler, int type, int objId, int size, String text) {
		this(handler, type, objId, size, text, false, false);
	}

	public HamButton(InputHandler handler, int type, int objId, int size, String text, boolean flasher) {
		this(handler, type, objId, size, text, flasher, false);
	}

	/**
	 * The flasher argument only sets the starting lit state; size and flag are stored as given.
	 */
	public HamButton(InputHandler handler, int type, int objId, int size, String text, boolean flasher, boolean flag) {
		super(text);
		this.handler = handler;
		this.objectClass = type;
		this.objectId = objId;
		this.size = size;
		this.lit = flasher;
		this.flag = flag;
		initialize();
	}

	public void initialize() {
		// Painting uses these fields, not the component's real size, so the drawn shape stays 100
		// by 50 however a layout sizes the button.
		width = 100;
		height = 50;
		setFocusPainted(false);
		setBorder(BorderFactory.createEmptyBorder());
		setBorderPainted(false);
		setContentAreaFilled(false);

		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The value "1" goes out on every click; the button keeps no toggle state of its
				// own.
				handler.addCommand(HSConstant.COMMAND_UPDATE, objectClass, objectId, "1");
			}
		});
	}

	public void setLit(boolean lit) {
		this.lit = lit;
		repaint();
	}

	public void paintComponent(Graphics g) {
		g.setColor(lit ? new Color(200, 150, 40) : new Color(90, 90, 90));
		g.fillRoundRect(0, 0, width - 1, height - 1, 12, 12);
		g.setColor(new Color(30, 30, 30));
		g.drawRoundRect(0, 0, width - 1, height - 1, 12, 12);
		g.setColor(lit ? new Color(20, 20, 20) : new Color(235, 235, 235));
		g.setFont(new Font("arial", Font.BOLD, 14));
		FontMetrics fm = g.getFontMetrics();
		// Centres the text: with height 50, ascent 13 and descent 3 the baseline lands at (50 + 13
		// - 3) / 2 = 30.
		g.drawString(getText(), (width - fm.stringWidth(getText())) / 2, (height + fm.getAscent() - fm.getDescent()) / 2);
	}
}
