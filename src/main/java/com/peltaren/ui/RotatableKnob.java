/*
 * Implements a rotary knob button that maps its angle to a 0..255 value and sends it to the
 * InputHandler as an update command. Dragging and the mouse wheel both change realAzi, clamp it to
 * -4..1, and pass it to rotateDial. rotateDial sends the command and moves a red-dot label around
 * the knob centre. A double click switches the target between the primary (objectClass, objectId)
 * and secondary control. setPosition moves the dot from an outside value without sending a
 * command.
 */
package com.peltaren.ui;

import com.peltaren.core.HSConstant;
import com.peltaren.core.InputHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class RotatableKnob extends JButton {
	static final long serialVersionUID = 0L; 
	public static int BUTTON_SMALL = 0;
	public static int BUTTON_MEDIUM = 1;
	public static int BUTTON_LARGE = 2;
	protected double azi = 0;
	protected double delta = 0;
	protected double setAzi = 0;
	boolean lit = false;
	protected Thread myThread;
	private int offset = 20;
	boolean flasher = false;
	int size, id;
	int x, y;
	protected ImageIcon bg;
	protected Image imgBackground;
	protected ImageIcon[] dt = new ImageIcon[2];
	protected Image imgDot;
	String text = "";
	public int objectId, objectClass;
	String text2 = "";
	public int objectId2, objectClass2;
	public int width, height;
	JLabel label;
	JLabel dLabel;
	/**
	 * Current knob angle, kept within -4..1; this range maps linearly onto the 0..255 control
	 * value.
	 */
	double realAzi = 0;
	InputHandler handler;


	boolean turning = false;
	
	/**
	 * Selects which target receives updates and which text the label shows.
	 */
	private boolean mainButton = true;

	public RotatableKnob(InputHandler handler, int type, int objId, int size, String text, boolean flasher){
		this.handler = handler;
		this.text = text;
		this.size = size;
		objectId = objId;
		objectClass = type;
		this.lit = flasher;
		text2 = "";
		objectId2 = 0;
		objectClass2 = 0;
		mainButton = true;
		initialize();
	}

	public RotatableKnob(InputHandler handler, int type1, int objId1, int size, String text1, boolean flasher, int type2, int objId2, String text2){
		this.handler = handler;
		this.size = size;
		this.text = text1;
		this.objectId = objId1;
		this.objectClass = type1;
		this.text2 = text2;
		this.objectId2 = objId2;
		this.objectClass2 = type2;
		this.lit  = flasher;

		initialize();
	}

	public void initialize(){
		ClassLoader loader = getClass().getClassLoader();
		if(size == BUTTON_SMALL) bg = new ImageIcon(loader.getResource("graphics/hspl_rotatable_knob.png"));
		if(size == BUTTON_MEDIUM) bg = new ImageIcon(loader.getResource("graphics/hspl_rotatable_knob.png"));
		if(size == BUTTON_LARGE) bg = new ImageIcon(loader.getResource("graphics/hspl_knob4.png"));

		dt[0] = new ImageIcon(loader.getResource("graphics/hspl_reddot2.png"));
		dt[1] = new ImageIcon(loader.getResource("graphics/hspl_reddot2t.png"));
		label = new JLabel(text);
		Font myFont = new Font("arial", Font.BOLD, 12);
        // Text grey is 240 minus the skin light level, the same shade paint uses for the tick
        // marks.
        label.setForeground(new Color(240-handler.getActiveSkin().getLightLevel(),240-handler.getActiveSkin().getLightLevel(),240-handler.getActiveSkin().getLightLevel()));
        label.setFont(myFont);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setVerticalAlignment(SwingConstants.TOP);
		setIcon(bg);
		add(label);

		imgBackground = bg.getImage();

		// dLabel is the red dot; its icon is the lit image or the unlit one.
		dLabel = new JLabel(text);
		if(lit){
			dLabel.setIcon(dt[1]);
		} else {
			dLabel.setIcon(dt[0]);
		}
		add(dLabel);
		dLabel.setBounds(0, 0, 13, 13);

		width = bg.getIconWidth()+offset;
		height = bg.getIconHeight();
		setFocusPainted(false);
		Border emptyBorder = BorderFactory.createEmptyBorder();
		setBorder(emptyBorder);

		label.setBounds(0,0, width, height);
		// With no layout manager, the setBounds and setLocation calls alone place the text and dot
		// labels.
		setLayout(null);

        setBorderPainted(false); 
        setContentAreaFilled(false); 

        addMouseListener(new MouseAdapter(){
			public void mouseEntered(MouseEvent e){
			}
			public void mouseExited(MouseEvent e){
			}
			public void mouseClicked(MouseEvent e){

			}
			public void mousePressed(MouseEvent e){
				// a double click toggles between the primary and secondary control
				if(e.getClickCount() == 2 && objectId2 > 0) {
					mainButton = !mainButton;
					handler.beep();

					if(mainButton){
						label.setText(text);
					} else {
						label.setText(text2);
					}
					repaint();
				}
				// Every press sets turning, whether or not it toggled, and release clears it, so
				// isTurning reports an active drag.
				turning = true;
			}
			public void mouseReleased(MouseEvent e){
				turning = false;
			}
		});

		addMouseMotionListener(new MouseMotionAdapter(){
			public void mouseMoved(MouseEvent e){

			}
			public void mouseDragged(MouseEvent me){
				azi = getAzi(me.getX(), me.getY());
				// A move of more than 2π/1000 radians steps the knob by one fixed step of 2π/80
				// (about 0.0785), whatever the drag speed.
				if(azi - setAzi > 0.006283185307179587){
					realAzi  += (Math.PI*2)/80;
					if (realAzi > 1){
						realAzi = 1;
					}
					setAzi = azi;
				}
				if(azi - setAzi < -0.006283185307179587){
					realAzi  -= (Math.PI*2)/80;
					if (realAzi < -4){
						realAzi = -4;
					}
				}
				rotateDial(realAzi);
				setAzi = azi;
			}
		});

		// Knobs start at the lowest angle, which is position 0.
		azi = -4;
		setAzi = azi;
		realAzi = azi;

		addMouseWheelListener(new MouseWheelListener(){
			public void mouseWheelMoved(MouseWheelEvent e){
				wheelMoved(e);
			}
		});
	}

	public void wheelMoved(MouseWheelEvent e){
		// Each notch moves the knob a quarter unit, so 20 notches span the whole -4..1 range. A
		// getWheelRotation of 1 gives notches = -0.25, and realAzi rises by 0.25.
		double notches =  -e.getWheelRotation() / 4d;
		realAzi -= notches;
		if (realAzi > 1){
			realAzi = 1;
		}
		if (realAzi < -4){
			realAzi = -4;
		}
		rotateDial(realAzi);
	}

	/**
	 * Returns the pointer's angle around the centre (width/2, height/2), using a separate
	 * arctangent formula for each quadrant. The result is then shifted back by π/2.
	 */
	private double getAzi(double x, double y){
		double ym = height/2;
		double xm = width/2;
		double theta = 0;
		if(x >= xm && y <= ym){
			theta = Math.atan((xm-x)/(y-ym));
		}
		if(x >= xm && y >= ym){
			theta = -Math.atan((y-ym)/(xm-x))+Math.PI/2;
		}
		if(x <= xm && y >= ym){
			theta = Math.atan((xm-x)/(y-ym))+Math.PI;
		}
		if(x <= xm && y <= ym){
			theta = Math.atan((ym-y)/(xm-x))+Math.PI+Math.PI/2;
		}
		theta -= Math.PI/2;
		return theta;
	}
	private void rotateDial(double azi){
		setAzi = azi;
		// the angle range -4..1 is sent as a value 0..255
		if (isMainButton()){
			// Example: azi = -4 sends 0, azi = 1 sends 255, and azi = -1.5 gives (2.5/5)*255 =
			// 127.5, truncated to 127.
			handler.addCommand(HSConstant.COMMAND_UPDATE, objectClass, objectId, ""+(int)(1.0*((azi+4)/5)*255));
		} else {
			handler.addCommand(HSConstant.COMMAND_UPDATE, objectClass2, objectId2, ""+(int)(1.0*((azi+4)/5)*255));
		}
   		// The dot sits on a circle around the fixed point (30, 34) with radius equal to the icon
   		// width divided by 5.5. For example, a 55-pixel icon gives a radius of 10.
   		double xoffset = 20+(offset / 2);
   		double yoffset = 34;
   		double x = Math.cos(setAzi)*((width-offset)/5.5);
   		double y = Math.sin(setAzi)*((width-offset)/5.5);
   		dLabel.setLocation((int)(x+xoffset),(int)(y+yoffset));
	}
	public int getPosition(){
		// Converts the angle back to the 0..255 scale; for example, realAzi = -4 gives 0.
		return (int)(((realAzi+4)/5)*255);
	}
	public void setPosition(int pos){
		// Inverse of getPosition: pos 0 gives -4 and pos 255 gives 1.
		setAzi = (pos/255d)*5-4;
		realAzi = setAzi;
   		double xoffset = 20+(offset / 2);
   		double yoffset = 34;
   		double x = Math.cos(setAzi)*((width-offset)/5.5);
   		double y = Math.sin(setAzi)*((width-offset)/5.5);
   		dLabel.setLocation((int)(x+xoffset),(int)(y+yoffset));
	}
	public void actionPerformed(ActionEvent e){

	}

	public void setLit(boolean lit) {
		this.lit = lit;
		if(lit){
			dLabel.setIcon(dt[1]);
		} else {
			dLabel.setIcon(dt[0]);
		}
	}


	public boolean isIt(){
		return lit;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}
	public boolean isTurning(){
		return turning;
	}

	public void setText(String text){
		this.text = text;
		if (mainButton) label.setText(text);
	}
	public void setText2(String text){
		this.text2 = text;
		if (!mainButton) label.setText(text);
	}

	public void setTextColor(Color c){
		label.setForeground(c);
	}
	public void setTextColor2(Color c){
		label.setForeground(c);
	}
	public boolean isMainButton() {
		return mainButton;
	}


	public void paint(Graphics g){
		super.paint(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(new Color(240-handler.getActiveSkin().getLightLevel(),240-handler.getActiveSkin().getLightLevel(),240-handler.getActiveSkin().getLightLevel()));
		BasicStroke stroke = new BasicStroke(2f);
		g2.setStroke(stroke);

		// Seven tick marks are drawn at fixed pixel positions around the knob face, on top of what
		// super.paint drew.
		g2.drawLine(16, 55, 18, 53);
		g2.drawLine(10, 39, 12, 39);
		g2.drawLine(16, 22, 18, 24);
		g2.drawLine(35, 15, 35, 17);
		g2.drawLine(54, 22, 52, 24);
		g2.drawLine(58, 39, 60, 39);
		g2.drawLine(54, 55, 52, 53);

		
	}
}
