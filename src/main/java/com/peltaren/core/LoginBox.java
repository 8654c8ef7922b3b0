/*
 * Builds the login screen panel, with a news view, a styled message log, credential fields and a
 * row of buttons. It then starts a low-priority background thread that polls the InputHandler
 * about every 100 ms. That thread copies the typed call sign and password into the handler and
 * appends new alert messages to the log. It also swaps the credential fields for the Editor,
 * Transceiver and Shop buttons as the login state changes, and counts down an idle timer that
 * disconnects from the server. The Editor and Transceiver buttons open option dialogs that select,
 * create, rename, copy or delete rigs through the handler, using lists that loadTemplateBox fills
 * from the handler's stored assembly names.
 */
package com.peltaren.core;

import com.peltaren.ui.HamButton;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.FormSubmitEvent;

public class LoginBox extends JPanel implements Runnable  {
	static final long serialVersionUID = 0;
	/**
	 * Editor, Transceiver and Shop start hidden and are shown by run() only after login;
	 * loginButton switches its label between "Login" and "Logout".
	 */
	HamButton loginButton, registerButton, editorButton, transceiverButton, shopButton;
	/**
	 * Set by setLoadingOn to stop run() from showing the Editor and Transceiver buttons while
	 * something loads; cleared by setLoadingOff.
	 */
	boolean buttonInhibit = false;
	/**
	 * Idle countdown, lowered once every ten logged-in loop passes while neither editor nor
	 * transceiver is open, and refilled from HSConstant.PELTAREN_AUTO_CLOSE otherwise.
	 */
	int autoClose = HSConstant.PELTAREN_AUTO_CLOSE;
	Image bg;
	ImageIcon bgIcon;
	/**
	 * Volatile because stop() and destroy() clear it from another thread, and run() re-reads it on
	 * every pass to decide whether to keep looping.
	 */
	volatile Thread myThread;
	protected boolean dragging = false;
	protected JLabel display;
	/**
	 * Mouse press position recorded by handleDrag and passed to the handler with each drag event.
	 */
	protected int x,y;
	/**
	 * Fixed panel size of 800 by 500, returned by getWidth and getHeight instead of the laid-out
	 * size.
	 */
	public int width, height;
	InputHandler handler;
	WebReader wr;
	Image plateImg;
	/**
	 * Alert text last appended to the log, compared in run() against the handler's current
	 * message.
	 */
	String lastMessage = "";
	final JTextField callsign, password, loginMessage;
	StyledDocument doc;
	Style baseStyle;
	JComboBox templateBox;
	DefaultComboBoxModel<String> templateModel;
	/**
	 * Loop passes of about 100 ms each left before the current alert is cleared; see run().
	 */
	int visiTimer = 0;
	JTextPane infoPanel;
	JScrollPane infoScrollPane;
	protected boolean enable = false;
	URL url;

	public LoginBox(InputHandler handler) {

		setName("Login 576x432");
		this.handler = handler;

		plateImg = new ImageIcon((getClass().getClassLoader().getResource("graphics/peltaren_logo.png"))).getImage();
		bgIcon = new ImageIcon((getClass().getClassLoader().getResource("graphics/login_background.png")));
		bg = bgIcon.getImage(); 

		templateBox = new JComboBox();
		templateModel = new DefaultComboBoxModel<String>();
		templateBox.setModel(templateModel);
		// Fills templateBox with the editor layout now; each dialog reloads it before showing it.
		loadTemplateBox(1);
		
		setBackground(new Color(33,33,33));

		// Only ACTIVATED link events act, and form submissions are ignored. URLs containing
		// "external" or "voacap" open in the system browser through the handler, and every other
		// link, including the register and password pages, loads inside the WebReader. wr is read
		// only when a link fires, by which time it has been assigned below.
		HyperlinkListener hl = new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent evt) {
				String u = "" + evt.getURL();
				if (evt instanceof FormSubmitEvent) return;
				if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					if (u.indexOf("external") != -1) {
						handler.showInBrowser(u);
					} else if (u.indexOf("voacap") != -1) {
						handler.showInBrowser(u);
					} else if (u.indexOf("radioregister") != -1) {
						wr.setPage(u);
					} else if (u.indexOf("radiopassword") != -1) {
						wr.setPage(u);
					} else wr.setPage(u);
				}
			}
		};
	
		final PageChangeListener lwrPcl = new PageChangeListener();
		// The news page address comes from the system property peltaren.news and falls back to the
		// built-in default.
		wr = new WebReader(System.getProperty("peltaren.news", "http://news.example/news50.php"), hl, true, lwrPcl);
		wr.setVisible(true);
		Border border = BorderFactory.createEmptyBorder(0, 0, 0, 0); 
		wr.setBorder(border);
		wr.setBackground(new Color(0,0,0));
		wr.setBounds(264, 84, 515, 370);
		add(wr);

		// Editor, Transceiver and Shop sit at x 261, 365 and 469, the same strip the call sign and
		// password fields use at 266 and 425. run() therefore keeps only one of the two groups
		// visible at a time.
		editorButton = new HamButton(handler, 0, 0, HamButton.BUTTON_BULKY, "Editor", false, true);
		editorButton.setVisible(false);
		add(editorButton);
		this.editorButton.setBounds(261, 18, editorButton.width, editorButton.height);

		transceiverButton = new HamButton(handler, 0, 0, HamButton.BUTTON_BULKY, "Transceiver", false, true);
		transceiverButton.setVisible(false);
		add(transceiverButton);
		this.transceiverButton.setBounds(365, 18, transceiverButton.width, transceiverButton.height);
 
		shopButton = new HamButton(handler, HSConstant.CLASS_SHOP, HSConstant.FUNCTION_START, HamButton.BUTTON_BULKY, "Shop", false);
		shopButton.setVisible(false);
		add(shopButton);
		this.shopButton.setBounds(469, 18, shopButton.width, shopButton.height);

		loginButton = new HamButton(handler, HSConstant.CLASS_LOGIN, HSConstant.FUNCTION_LOGIN, HamButton.BUTTON_BULKY, "Login");
		add(loginButton);
		this.loginButton.setBounds(573, 18, loginButton.width, loginButton.height);

		HamButton exitButton = new HamButton(handler, HSConstant.CLASS_EXIT, HSConstant.FUNCTION_EXIT, HamButton.BUTTON_BULKY, "Exit");
		add(exitButton);
		exitButton.setBounds(677, 18, exitButton.width, exitButton.height);
		// Exit stays lit and visible in both login states.
		exitButton.setLit(true);

		password = new JPasswordField();
		callsign = new JTextField();
		loginMessage = new JTextField();
		loginMessage.setBackground(new Color(255,255,200));
		loginMessage.setForeground(new Color(30,30,30));

		callsign.setBounds(266, 21, 153, 44);
		password.setBounds(425, 21, 143, 44);
		Border bdr = BorderFactory.createEmptyBorder(1, 5, 0, 0); 

		callsign.setBorder(bdr);
		password.setBorder(bdr);
		callsign.setText("Enter Call sign");
		callsign.setFont(new Font("arial", Font.BOLD, 22));
		callsign.setCaretPosition(0);
		password.setText("Password");
		password.setFont(new Font("arial", Font.BOLD, 22));

		add(callsign);
		add(password);

		width = 800;
		height = 500;

		infoPanel = new MyTextPane();
		infoPanel.setEditable(false);
		infoPanel.setVisible(true);
		infoPanel.setForeground(new Color(0,0,0));
		infoPanel.setBackground(new Color(51,51,51));
		doc = infoPanel.getStyledDocument();
		createStyles(doc);
		// Raises the base size from 11 to 15 after the styles exist; styles that inherit from
		// "base" resolve to 15 unless they set their own size.
		StyleConstants.setFontSize(baseStyle, 15);
		infoScrollPane = new JScrollPane(infoPanel);
		infoScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		infoScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		infoScrollPane.setBounds(0, 0, width, height);
		infoScrollPane.getVerticalScrollBar().setAutoscrolls(true);
		// This later setBounds is the one that holds, placing the log in the left column beside
		// the news view.
		infoScrollPane.setBounds(18, 85, 244, 368);
		infoScrollPane.setBorder(border);
		add(infoScrollPane);

		// Clicking either field clears it, removing the placeholder or a prefilled value; the
		// password field is also cleared whenever it gains focus.
		callsign.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)  {
				callsign.setText("");
			}
		});

		password.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)  {
				password.setText("");
			}
		});

		// Editor and Transceiver open their rig dialogs straight from the mouse click rather than
		// through the handler's command path.
		editorButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)  {
				openEditorDialog();
			}
		});

		transceiverButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)  {
				openTransceiverDialog();
			}
		});

		password.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent arg0) {}
			public void focusGained(FocusEvent arg0) {
				password.setText("");
			}
		});

		callsign.getDocument().addDocumentListener(new DocumentListener() {
			public void  changedUpdate(DocumentEvent e) {}
			public void  removeUpdate(DocumentEvent e) {}
			public void insertUpdate(DocumentEvent e) {}
			public void warn() {
				JOptionPane.showMessageDialog(null, "Error: Please enter number bigger than 0", "Error Massage", JOptionPane.ERROR_MESSAGE);
			}
		});

        // Saved credentials, when non-empty, replace the placeholders before the polling thread
        // starts, so its first pass already pushes them into the handler.
        String u = handler.getUserCallsign();
		String p = handler.getUserPassword();
		if (u.length() > 0) callsign.setText(u.trim());
		if (p.length() > 0) password.setText(p.trim());
		// The thread starts inside the constructor, so the welcome line below may be appended
		// while it is already running.
		init();        
			
		appendText("PeltaRen ver: " + handler.getClientVersion() + " - Welcome!\n","green");

	}

	/**
	 * Appends at the end of the log with a named style from createStyles, then moves the caret to
	 * the end so the newest text stays in view even though both scroll bars are disabled. Any
	 * exception from the insert is swallowed, leaving the log unchanged.
	 */
	public void appendText(String text, String style) {
		try {
			doc.insertString(doc.getLength(), text, doc.getStyle(style));
			infoPanel.setCaretPosition(doc.getLength());
		} catch (Exception e) {};

	}

	@Override
	public void run() {
		int nl = 0;
		boolean loginTextSet = false;
	
		// Runs once before the loop. If the stored approval lacks "TERMS_ACCEPTED" the user is
		// asked; declining terminates the program, and accepting stores the marker so the dialog
		// is skipped next time.
		if (handler.getTermsAndConditionsApproval().contains("TERMS_ACCEPTED") == false) {
    		boolean result = handler.termsAndConditionsDialog();
    		if (result == false) handler.terminatePeltaren();
    		else handler.saveTermsAndConditionsApproval("TERMS_ACCEPTED");
    	}

		// Loops until the handler's running flag drops or stop() or destroy() clears myThread.
		// Each pass sleeps 100 ms, so login state and alerts are picked up within about a tenth of
		// a second.
		while (handler.mainRunningFlag && myThread != null) {
			try {
				Thread.sleep(100);
				// Uses reference inequality, so any String object from getAlertMessage other than
				// the stored one counts as new and is appended. Alerts containing "Alert:" are
				// shown bold yellow and all others green.
				if (lastMessage != handler.getAlertMessage()) {
					String color = "green";
					lastMessage = handler.getAlertMessage();
					if(lastMessage.contains("Alert:")) color = "bold_yellow";
					appendText(lastMessage,color);
					// Messages containing "Starting" stay for 50 passes, all others for 15.
					if(lastMessage.contains("Starting")) visiTimer = 50;
					else visiTimer = 15;
				}
				// Post-decrement means a timer set to 15 is tested at 15, 14 and so on, and
				// matches 0 on the 16th pass, about 1.6 s later, clearing both the local and the
				// handler message. Below zero it keeps falling and does not match again until a
				// new message resets it.
				if (visiTimer-- == 0) {
					lastMessage = "";
					handler.setAlertMessage("",false);
				}
				// The handler always holds the current trimmed field contents, so the login action
				// can read what is typed without asking this panel.
				handler.setPassword(password.getText().trim());
				handler.setCallsign(callsign.getText().trim());

			} catch (InterruptedException e) {}
			// Logged in: the fields are hidden, the action buttons are shown and the credentials
			// are saved on every pass.
			if (handler.isLoggedIn()) {
				loginButton.setLit(true);
				loginButton.setText("Logout");
				callsign.setVisible(false);
				password.setVisible(false);
				handler.saveUserPassword(password.getText().trim());
				handler.saveUserCallsign(callsign.getText().trim());
				// buttonInhibit keeps Editor and Transceiver hidden during loading, while Shop is
				// shown regardless.
				if (!buttonInhibit) {
					editorButton.setVisible(true);
					transceiverButton.setVisible(true);
				}
				shopButton.setVisible(true);
				// loginTextSet makes the summary print once per login; the logged-out branch
				// clears it so the next login prints it again.
				if (!loginTextSet) {
						appendText("\nLogged in as " + handler.getCallsign() + ", "+ handler.getUserName() + ". QTH: " + handler.getQth() +", Lat: " + handler.getLat() + ", Long: " + handler.getLng() + ", " + handler.getSubStatus() + "\n\n", "plain_green");
						appendText("Use Editor to design your rig.\n", "plain_white");
						appendText("Use Transceiver to start your rig.\n", "plain_white");
						appendText("Use Shop for antennas or plug-ins.\n", "plain_white");
						loginTextSet = true;
				}
				// nl counts only logged-in passes, so the countdown steps on every tenth one,
				// roughly once a second. With autoClose at 2, idle steps take it to 1, 0 and -1;
				// at -1 it is clamped to 0, the notice is logged and the server connection is
				// closed.
				if (nl++ % 10 == 0) {
					if (handler.editor ==null && handler.transceiver == null) {
						autoClose--;
						if (autoClose < 0) {
							autoClose = 0;
							appendText("Disconnected from server due to inactivity!\n", "green");
							handler.ssl.disconnect();
						}
					} else {
						// An open editor or transceiver refills the countdown, so only idle time
						// on this screen counts.
						autoClose = HSConstant.PELTAREN_AUTO_CLOSE;
					}
				}
			} else {
				// Logged out: the countdown is refilled and the login view is restored on every
				// pass.
				autoClose = HSConstant.PELTAREN_AUTO_CLOSE;
				loginTextSet = false;
				loginButton.setLit(false);
				loginButton.setText("Login");
				callsign.setVisible(true);
				password.setVisible(true);
				editorButton.setVisible(false);
				transceiverButton.setVisible(false);
				shopButton.setVisible(false);
			}
		}
		// Reached only after the loop ends; myThread is cleared afterwards so the field shows that
		// no polling thread is running.
		handler.popupBox("Error: LoginBox thread stopped", false);
		myThread = null;
	}

	public void init() {
		myThread = new Thread(this);
		// Minimum priority, so the polling yields to other threads.
		myThread.setPriority(Thread.MIN_PRIORITY);
		myThread.start();
	}

	/**
	 * Clearing myThread ends the loop after its current pass; the thread is not interrupted.
	 * destroy() does the same.
	 */
	public void stop() {
		myThread = null;
	}

	public void destroy() {
		myThread = null;
	}

	/**
	 * Makes a plugin panel draggable. A press outside the handler's capture area starts a drag,
	 * and drags forward the recorded press point to handler.handleDrag. Release ends the drag and
	 * passes the panel to handler.releaseCheck.
	 */
	public void handleDrag(final HSPlugin panel) {
		panel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
                if (!handler.insideCaptureArea(me.getX(),me.getY(),width,height)) dragging = true;
				x = me.getX();
				y = me.getY();
			}
			public void mouseReleased(MouseEvent me) {
				dragging = false;
				handler.releaseCheck(panel);
			}
		});
		panel.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent me) {
				if (dragging) handler.handleDrag(me, x, y, panel);
			}
		});
	}

	/**
	 * Reports the fixed size set in the constructor, not the component's actual bounds.
	 */
	public int getHeight() {
		return this.height;
	}
	
	public int getWidth() {
		return this.width;
	}

	/**
	 * Draws over the background that super fills. The rectangle uses the handler's selectedX,
	 * selectedY, selectedWidth and selectedHeight, so whatever area the handler marks as selected
	 * is outlined here.
	 */
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(plateImg,37,16,this);
		g.setFont(new Font("arial", Font.PLAIN, 15));
		g.setColor(new Color(176,176,176));
		g.drawString(handler.getTrademarkStringLong(), 22, 482);
		g.drawString(handler.getCopyrightStringLong(), 500, 482);
		g.setColor(new Color(240,240,240));
		g.drawRect(handler.selectedX, handler.selectedY, handler.selectedWidth, handler.selectedHeight);
	}
	
	/**
	 * Stores the flag and triggers a repaint.
	 */
	public void setEnable(boolean e) {
		enable = e;
		repaint();
	}

	/**
	 * Tracking the viewport width makes the text wrap at the pane's width, which matters because
	 * horizontal scrolling is disabled.
	 */
	public class MyTextPane extends JTextPane {
		@Override
		public boolean getScrollableTracksViewportWidth() {
			return true;
		}
	}

	/**
	 * Builds the named styles that appendText looks up. All but "table_paragraph" inherit from
	 * "base", so its font family, size and indents apply unless a style overrides them;
	 * "table_paragraph" has no parent and carries only its indents and spacing.
	 */
	private void createStyles(StyledDocument doc) {
		baseStyle = doc.addStyle("base", null);
		StyleConstants.setFontFamily(baseStyle, "arial");
		StyleConstants.setFontSize(baseStyle, 11);
		StyleConstants.setFirstLineIndent(baseStyle, 11);
		StyleConstants.setLeftIndent(baseStyle, 11);
		Style style = doc.addStyle("bold_black", baseStyle);
		StyleConstants.setBold(style, true);
		StyleConstants.setForeground(style, Color.black);
		style = doc.addStyle("plain_black", baseStyle);
		StyleConstants.setBold(style, false);
		StyleConstants.setForeground(style, Color.black);
		style = doc.addStyle("bold_red", baseStyle);
		StyleConstants.setBold(style, true);
		StyleConstants.setForeground(style, Color.red.darker());
		style = doc.addStyle("bold_red", baseStyle);
		StyleConstants.setBold(style, true);
		StyleConstants.setForeground(style, Color.red.darker());
		style = doc.addStyle("plain_red", baseStyle);
		StyleConstants.setBold(style, false);
		StyleConstants.setForeground(style, Color.red.darker());
		style = doc.addStyle("bold_white", baseStyle);
		StyleConstants.setBold(style, true);
		StyleConstants.setForeground(style, Color.white);
		style = doc.addStyle("bold_green", baseStyle);
		StyleConstants.setBold(style, true);
		StyleConstants.setForeground(style, Color.green);
		style = doc.addStyle("plain_green", baseStyle);
		StyleConstants.setBold(style, false);
		StyleConstants.setForeground(style, Color.green);
		style = doc.addStyle("bold_blue", baseStyle);
		StyleConstants.setBold(style, true);
		StyleConstants.setForeground(style, Color.blue.darker());
		style = doc.addStyle("plain_blue", baseStyle);
		StyleConstants.setBold(style, false);
		StyleConstants.setForeground(style, Color.blue.darker());
		style = doc.addStyle("italic", baseStyle);
		StyleConstants.setItalic(style, true);
		style = doc.addStyle("blue", baseStyle);
		StyleConstants.setForeground(style, Color.blue);
		style = doc.addStyle("black", baseStyle);
		StyleConstants.setForeground(style, Color.black);
		style = doc.addStyle("red", baseStyle);
		StyleConstants.setForeground(style, Color.red);
		style = doc.addStyle("underline", baseStyle);
		StyleConstants.setUnderline(style, true);
	    style = doc.addStyle("plain_green", baseStyle);
		StyleConstants.setForeground(style, Color.green);
		StyleConstants.setBold(style, false);
		style = doc.addStyle("green", baseStyle);
		StyleConstants.setForeground(style, Color.green);
		StyleConstants.setUnderline(style, false);
	    style = doc.addStyle("plain_white", baseStyle);
		StyleConstants.setForeground(style, Color.white);
		StyleConstants.setUnderline(style, false);
	    style = doc.addStyle("plain_yellow", baseStyle);
		StyleConstants.setForeground(style, Color.yellow);
		StyleConstants.setUnderline(style, false);
		style = doc.addStyle("bold_white", baseStyle);
		StyleConstants.setForeground(style, Color.white);
		StyleConstants.setUnderline(style, false);
		StyleConstants.setBold(style, true);
		style = doc.addStyle("bold_yellow", baseStyle);
		StyleConstants.setForeground(style, Color.yellow);
		StyleConstants.setUnderline(style, false);
		StyleConstants.setBold(style, true);
		style = doc.addStyle("highlight", baseStyle);
		StyleConstants.setForeground(style, Color.yellow);
		StyleConstants.setBackground(style, Color.black);
		style = doc.addStyle("plain_yellow", baseStyle);
		StyleConstants.setForeground(style, Color.yellow);
		style = doc.addStyle("table_paragraph", null);
		StyleConstants.setLeftIndent(style, 35);
		StyleConstants.setRightIndent(style, 35);
		StyleConstants.setSpaceAbove(style, 15);
		StyleConstants.setSpaceBelow(style, 15);
	}

	/**
	 * Hides Editor and Transceiver at once and inhibits run() from showing them. It also sets the
	 * reason as the handler's alert, so the next loop pass logs it.
	 */
	public void setLoadingOn(String reason) {
		buttonInhibit = true;
		handler.setAlertMessage(reason, false);
		editorButton.setVisible(false);
		transceiverButton.setVisible(false);
		repaint();
	}

	/**
	 * Clears the alert and lastMessage and shows both buttons directly; if the user is not logged
	 * in, run() hides them again on its next pass.
	 */
	public void setLoadingOff() {
		buttonInhibit = false;
		handler.setAlertMessage("", false);
		lastMessage = "";
		editorButton.setVisible(true);
		transceiverButton.setVisible(true);
		repaint();
	}

	/**
	 * The list from loadTemplateBox(0) has "Default Transceiver" at index 0, which selects an
	 * empty variant; any other index sets activeVariant to "_" plus the rig name. OK queues a
	 * transceiver start command and Cancel does nothing. The return value is always an empty
	 * string.
	 */
	public String openTransceiverDialog() {

		loadTemplateBox(0);
		templateBox.setSelectedIndex(0);
		Object[] options = { templateBox };
		int confirmOpen = JOptionPane.showConfirmDialog(null, options, "Select Transceiver", JOptionPane.OK_CANCEL_OPTION);
		if (confirmOpen == JOptionPane.OK_OPTION) {
			if (templateBox.getSelectedIndex() > 0) handler.activeVariant = "_" + templateBox.getSelectedItem();
			else handler.activeVariant = "";
			handler.addCommand(HSConstant.COMMAND_UPDATE, HSConstant.CLASS_TRANSCEIVER, HSConstant.FUNCTION_START, "1");
		}
		return "";
	}

	/**
	 * With loadTemplateBox(1), indices 0 to 3 are the add, rename, delete and copy actions, index
	 * 4 is "Default Transceiver" (preselected) and index 5 onward are saved rigs. The branches
	 * below test these cases.
	 */
	public String openEditorDialog() {

		loadTemplateBox(1);
		templateBox.setSelectedIndex(4); // Default Rig
		Object[] options = { templateBox };
		int confirmOpen = JOptionPane.showConfirmDialog(null, options, "Select or create Transceiver",JOptionPane.OK_CANCEL_OPTION);
		if (confirmOpen == JOptionPane.OK_OPTION) {
			// A saved rig opens the editor with that rig as the active variant.
			if (templateBox.getSelectedIndex() > 4) {
				handler.activeVariant = "_" + templateBox.getSelectedItem();
				handler.addCommand(HSConstant.COMMAND_UPDATE, HSConstant.CLASS_EDITOR, HSConstant.FUNCTION_START, "1");
			} else if (templateBox.getSelectedIndex() == 0) {
				JTextField field = new JTextField();
				Object[] inputOptions = { field };
				int confirmCreate = JOptionPane.showConfirmDialog(null, inputOptions,"New Transceiver name", JOptionPane.OK_CANCEL_OPTION);
				if (confirmCreate == JOptionPane.OK_OPTION) {
					// New names keep only letters, digits and underscores, with spaces turned into
					// underscores: "My Rig #2" becomes "My_Rig_2". Input that is empty after this
					// is ignored.
					String trimmedRig = field.getText().replace(" ","_").replaceAll("[^a-zA-Z0-9_]", "");
					if (trimmedRig.isEmpty() == false) {
						// Longer names are cut to 30 characters; for shorter ones substring
						// throws, the catch swallows the exception and the name stays whole.
						try { trimmedRig = trimmedRig.substring(0, 30); } catch (Exception e) {};
						handler.activeVariant = "_" + trimmedRig;
						handler.addCommand(HSConstant.COMMAND_UPDATE, HSConstant.CLASS_EDITOR, HSConstant.FUNCTION_START, "1");
					}
				}
			} else if (templateBox.getSelectedIndex() == 1) {
				// The rename list has a prompt at index 0 and no default entry, so any index above
				// 0 is a saved rig.
				loadTemplateBox(2);
				Object[] options2 = { templateBox };
				int confirmOpen2 = JOptionPane.showConfirmDialog(null, options2,"Select a Transceiver to rename...",JOptionPane.OK_CANCEL_OPTION);
				if (confirmOpen2 == JOptionPane.OK_OPTION) {
					if (templateBox.getSelectedIndex() > 0) {
						String origName = (String) templateBox.getSelectedItem();
						JTextField field = new JTextField();
						Object[] inputOptions = { field };
						int confirmCreate = JOptionPane.showConfirmDialog(null, inputOptions,"New Transceiver name", JOptionPane.OK_CANCEL_OPTION);
						if (confirmCreate == JOptionPane.OK_OPTION) {
							String trimmedRig = field.getText().replace(" ","_").replaceAll("[^a-zA-Z0-9_]", "");
							if (trimmedRig.isEmpty() == false) {
								try { trimmedRig = trimmedRig.substring(0, 30); } catch (Exception e) {};
								String newName = "_" + trimmedRig;
								// Stored assembly keys carry a leading underscore, so both the old
								// and new names get one.
								handler.renameAssemblyData("_" + origName, newName);
								handler.setAlertMessage("Rig " + origName + " renamed to " +  trimmedRig, false);
							}
						}
					};
				}
			} else if (templateBox.getSelectedIndex() == 2) {
				// The delete list likewise has only a prompt at index 0 before the saved rigs.
				loadTemplateBox(3);
				Object[] options2 = { templateBox };
				int confirmOpen2 = JOptionPane.showConfirmDialog(null, options2,"Select a Transceiver to delete...",JOptionPane.OK_CANCEL_OPTION);
				if (confirmOpen2 == JOptionPane.OK_OPTION) {
					if (templateBox.getSelectedIndex() > 0) {
						handler.deleteAssemblyData("_" +templateBox.getSelectedItem());
						handler.setAlertMessage("Rig " + templateBox.getSelectedItem() + " deleted!", false);
					};
				} 
			} else if (templateBox.getSelectedIndex() == 3) {
				// The copy list has its prompt at index 0 and "Default Transceiver" at index 1,
				// followed by the saved rigs.
				loadTemplateBox(4);
				Object[] options2 = { templateBox };
				int confirmOpen2 = JOptionPane.showConfirmDialog(null, options2,"Select a Transceiver to Copy...",JOptionPane.OK_CANCEL_OPTION);
				if (confirmOpen2 == JOptionPane.OK_OPTION) {
					if (templateBox.getSelectedIndex() > 0) {
						String origName = (String) templateBox.getSelectedItem();
						JTextField field = new JTextField();
						Object[] inputOptions = { field };
						int confirmCreate = JOptionPane.showConfirmDialog(null, inputOptions,"New Transceiver name", JOptionPane.OK_CANCEL_OPTION);
						if (confirmCreate == JOptionPane.OK_OPTION) {
							String trimmedRig = field.getText().replace(" ","_").replaceAll("[^a-zA-Z0-9_]", "");
							if (trimmedRig.isEmpty() == false) {
								try { trimmedRig = trimmedRig.substring(0, 30); } catch (Exception e) {};
								String newName = "_" + trimmedRig;
								handler.copyAssemblyData("_" + origName, newName);
								handler.setAlertMessage("Rig " + origName + " copied to " +  trimmedRig, false);
							}
						}
					}
				}
			} else if ((templateBox.getSelectedIndex() == 4)) { // Default rig
				handler.activeVariant = "";
				handler.addCommand(HSConstant.COMMAND_UPDATE, HSConstant.CLASS_EDITOR, HSConstant.FUNCTION_START, "1");
			}
		}
		return "";
	}

	/**
	 * Rebuilds the shared templateBox model before each dialog. Mode 0 lists Default, then the
	 * rigs; mode 1 puts the four action entries before Default. Modes 2 and 3 start with a rename
	 * or delete prompt and omit Default, and mode 4 starts with a copy prompt, then Default. Saved
	 * rigs always come last.
	 */
	private void loadTemplateBox(int withAdd) {
		String[] names = handler.getAllAssemblyNames();
		templateModel.removeAllElements();
		if (withAdd == 1) {
			templateModel.addElement("Add new rig...");
			templateModel.addElement("Rename rig...");
			templateModel.addElement("Delete rig...");
			templateModel.addElement("Copy rig...");
		}
		if (withAdd == 2) templateModel.addElement("Select rig to rename...");
		if (withAdd == 3) templateModel.addElement("Select rig to delete...");
		if (withAdd == 4) templateModel.addElement("Select rig to copy...");
		if (withAdd == 2 || withAdd == 3) {} else templateModel.addElement("Default Transceiver");
		// Only assembly names containing this call-sign key are listed, shown as the text after
		// the key's length. With call sign "ABC", "peltaren_rig_scene_ABC_Field" is listed as
		// "Field".
		String matchKey = "peltaren_rig_scene_" + handler.getCallsign() + "_";
		for (int i = 0;i<=names.length-1;i++) {
			if (names[i].contains(matchKey)) {
				String template = names[i].substring(matchKey.length());
				templateModel.addElement(template);
			}
		}
	}
}
