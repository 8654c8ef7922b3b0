/*
 * Wraps an inner field in a JTextField: a JPasswordField when password is true, otherwise a plain
 * JTextField. Listener registration, text access and focus requests are all forwarded to that
 * inner field, which fills the outer component at (0,0) with the given size. The password flag is
 * fixed at construction and picks the target in every forwarding method. Width and height report
 * the constructor values rather than the laid-out size.
 */
package com.peltaren.ui;

import com.peltaren.core.InputHandler;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;

import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.StyledDocument;

public class TextInput extends JTextField {
	static final long serialVersionUID = 0L; 
	InputHandler handler;
	JPasswordField passwordField;
	JTextField textInput;
	int height, width;
	protected boolean enable = false;
	protected boolean password = false;

	StyledDocument doc;

	public TextInput(InputHandler handler, int width, int height, boolean password){
		this.handler = handler;
		this.width = width;
		this.height = height;
		this.password = password;

		if (password) {
            // The column count of 4 does not decide the size, because setBounds gives the field
            // the full width and height.
            passwordField = new JPasswordField(4);
            passwordField.setBorder(null);
            passwordField.setEditable(true);
            passwordField.setVisible(true);
            passwordField.setForeground(new Color(33,33,33));
            passwordField.setBackground(new Color(228,228,210));
            passwordField.setSize(width, height);
            passwordField.setBounds(0, 0, width, height);
            passwordField.setFont(new Font("SansSerif", Font.PLAIN, 12));
            add(passwordField);

		} else {
            textInput = new JTextField();
            
	        textInput.setEditable(true);
	        textInput.setVisible(true);
            textInput.setBorder(null);
            textInput.setForeground(new Color(33,33,33));
            textInput.setBackground(new Color(250,250,250));
	        textInput.setSize(width, height);
	        textInput.setBounds(0, 0, width, height);
	        textInput.setFocusable(true);
            add(textInput);
        }

	}
	public void addKeyListener(KeyListener kl){
		// Listeners go on the visible inner field so they fire while the user types into it. A
		// null listener is ignored.
		JTextField field = password ? passwordField : textInput;
		if(kl != null && field != null)
			field.addKeyListener(kl);
	}
	public void addMouseListener(MouseListener ml){
		JTextField field = password ? passwordField : textInput;
		if(ml != null && field != null)
			field.addMouseListener(ml);
	}
	public String getText(){
		if(password){
			// getPassword returns a char array, which is turned into a String here so both modes
			// return the same type.
			return String.valueOf(passwordField.getPassword());
		}
		return textInput.getText();
	}

	public void setText(String data){
		if (password){
			passwordField.setText(data);
		} else {
			textInput.setText(data);
		}
	}
	/**
	 * Only records the flag; the inner field's editable state stays unchanged.
	 */
	public void setEnable(boolean enable){
		this.enable = enable;
	}
	/**
	 * Focus is sent to the inner field, because that is where typing happens.
	 */
	public void requestFocus(){
		if (password){
			passwordField.requestFocus();
		} else {
			textInput.requestFocus();
		}
	}
	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}


}
