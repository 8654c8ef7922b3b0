/*
 * A Swing layered pane that starts a low-priority background thread on construction. While the
 * radio is logged in, that thread switches push-to-talk by voice level against a gain threshold
 * with a hang timer. Mouse press, drag and release write a capture rectangle into shared handler
 * fields, and paint draws it in yellow. A shutdown hook resets the application mode to login.
 */
package com.peltaren.core;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLayeredPane;

public class Transceiver extends JLayeredPane  implements Runnable{
	
	boolean capture=false;
	boolean selected=false;
	InputHandler handler;
	Thread myThread;
	
	public Transceiver(InputHandler h) {
		
		handler=h;
		setLayout(null);
		setBackground(Color.BLACK);
		setOpaque(true);
		MouseListeners listeners=new MouseListeners();
		addMouseListener(listeners);
		addMouseMotionListener(listeners);
		setVisible(true); 
		repaint(); 
		init();
		
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() { public void run() { handler.applicationMode=HSConstant.APPLICATION_LOGIN; }}));
	}
	
	public void init() { 
	  myThread=new Thread(this);
	  myThread.setPriority(Thread.MIN_PRIORITY);
	  myThread.start();
	  }
	 
	 @Override
	public void run() {
					 
	  int voxTimer=0;
	  // Polls about every 20 ms plus processing time; the thread ends once the handler reports the
	  // radio logged out.
	  while (handler.isRadioLoggedin()) {
	  	try {
	  		Thread.sleep(20);
	  			if (handler.getVox() == 1) {
		  			double vu=handler.getRealTxVU();
		  			// The threshold falls as gain rises: gain 0 gives 50, 204 gives 10, and 255
		  			// gives 0.
		  			double vg=(50*((255.0-handler.getVoxGain())/255.0));
		  			// The hang time is counted in loop ticks, e.g. a delay of 30 gives 20 ticks,
		  			// about 400 ms.
		  			int vd=(int)(handler.getVoxDelay()/1.5);
		  			if (vu>vg && !handler.getPtt()) { handler.setPtt(true,10); }
		  			// Transmit is released only once the level is below threshold and the hang
		  			// timer has run out; each loud tick reloads the timer and each quiet tick
		  			// lowers it, never below 0.
		  			if (vu<vg && handler.getPtt() && voxTimer==0) { handler.setPtt(false,11); }
		  			if (vu>vg) { voxTimer=vd; }
		  			if (vu<vg) { 
		  				voxTimer--;
		  				if (voxTimer < 0)  { voxTimer=0; }
		  			}  
		  			
	  			}
	  		
	
	  	 }	 catch (InterruptedException ie) {
	  		 // An interruption is reported to the handler as a command; the loop keeps running.
	  		 handler.addCommand(10, 4, 9901, ie.getMessage() ); 
	  	}
	    }
	   
	    }	  
	
	private class MouseListeners extends MouseAdapter {
		
		public void mousePressed(MouseEvent e) {
			// Pressing clears any selection and anchors the capture at the press point.
			handler.moveSelected=false;
			handler.selectedX=handler.selectedY=handler.selectedWidth=handler.selectedHeight=0;
			repaint();
			capture=true;
			handler.captureX=e.getX();
			handler.captureY=e.getY();
		}
		
		public void mouseEntered(MouseEvent e) {
			
		}
		
		public void mouseExited(MouseEvent e) {
			
		}
		
		public void mouseReleased(MouseEvent e) {
			
			capture=false;
			handler.captureX=handler.captureY=handler.captureWidth=handler.captureHeight=0;
			repaint();
		}
		
		public void mouseDragged(MouseEvent e) {
			// Width and height go negative when dragging up or left; paint normalizes them with
			// min and abs, e.g. press at x 100 and drag to 60 gives width -40, drawn from x 60
			// with width 40.
			handler.captureWidth=e.getX()-handler.captureX;
			handler.captureHeight=e.getY()-handler.captureY;
			repaint();
		}
		
		
	}
	
	 public void paint(Graphics g) {
		super.paint(g);
		
		// Drawing goes to a copy, so the color changes stay off the caller's Graphics; the copy is
		// disposed at the end.
		g=g.create();
		if (capture) {
		g.setColor(new Color(255,255,0)); // yellow
		
		g.drawRect(Math.min(handler.captureX,handler.captureX+handler.captureWidth),Math.min(handler.captureY,handler.captureY+handler.captureHeight),Math.abs(handler.captureWidth),Math.abs(handler.captureHeight));
		}
		if (selected) {
			g.setColor(new Color(255,255,255)); //white
			g.drawRect(handler.selectedX,handler.selectedY, handler.selectedWidth, handler.selectedHeight);
		}
		g.dispose();
		
	}
	
}
