/*
 * Draws a small 10 by 9 pixel tag: a filled rectangle in the on or off colour with bold 10-point
 * text on top. It reports its fixed width and height fields instead of the size the layout gives
 * it.
 */
package com.peltaren.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JPanel;

public class MiniSwitch extends JPanel{
	Color backgroundOn = new Color(200,200,60);
	Color backgroundOff = new Color(64,64,64);
	Color foreground = new Color(  0,  0, 0);
	boolean offOn = true;
	String text = "";
	int width, height;

	public MiniSwitch(String text){
		this.text = text;
		width = 10;
		height = 9;
		setOpaque(false);

		repaint();
	}

	public void setColor(Color c){
		backgroundOn = c;
		repaint();
	}
	public void setText(String text){
		this.text = text;
		repaint();
	}


	public void paintComponent(Graphics g){
		super.paintComponent(g);
		if(offOn){
			g.setColor(backgroundOn);
		} else {
			g.setColor(backgroundOff);
		}
		// Filling width-1 by height-1 paints a 9 by 8 block, leaving the last pixel row and column
		// uncovered.
		g.fillRect(0, 0, width-1, height-1);
		g.setColor(foreground);
		g.setFont(new Font("arial", Font.BOLD, 10));
		// Baseline y=7 keeps the 10-point glyphs inside the 9-pixel-high tag, and x=1 leaves one
		// pixel of background at the left edge.
		g.drawString(text, 1, 7);
		
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

}
