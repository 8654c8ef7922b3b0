/*
 * Starts the client. The constructor creates the plugins and skins folders and builds the shared
 * InputHandler with its connection, transmitter, receiver and SSL objects. It shows the login pane
 * on the Swing event thread and starts a low-priority worker thread. That thread loops about every
 * 10 ms: it processes commands, counts down the radio timer, pings the server, refreshes plugins
 * and watches handler.applicationMode. Each change of mode switches screens: login tears down the
 * radio frame, transceiver logs into the radio and opens its own undecorated frame, and editor
 * opens the transceiver editor.
 */
package com.peltaren.core;

import com.peltaren.radio.Receiver;
import com.peltaren.radio.TCPConnection;
import com.peltaren.radio.Transmitter;
import com.peltaren.ssl.SSL;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class PeltaRen extends JFrame implements Runnable {
	InputHandler handler;
	/**
	 * Volatile because the worker thread reads and clears it while event-thread tasks create it;
	 * null while no transceiver window exists.
	 */
	volatile JFrame radioFrame;
	Dimension rigDimension;
	Dimension loginDimension;
	boolean capture;

	Thread myThread;

	/**
	 * True at startup and after a return to login with no alert pending; pluginPreparation clears
	 * it.
	 */
	boolean oneShot;

	/**
	 * Last mode the worker acted on; comparing it with handler.applicationMode each tick makes a
	 * screen switch run once per change.
	 */
	int applicationMode = HSConstant.APPLICATION_LOGIN;
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

	public PeltaRen() {
		oneShot = true;

		System.setProperty("file.encoding", "ISO-8859-1");

		//Create plugins folder if not exist
		File pluginsDir = new File("plugins");
		if (!pluginsDir.exists()) {
			pluginsDir.mkdir();
		}

	    //Create skins folder if not exist
	    File skinsDir = new File("skins");
	    if (!skinsDir.exists()) {
	    	skinsDir.mkdir();
	    }

		handler = new InputHandler();
		handler.setVersion("5.006");
		handler.setClientVersion("5.007");

		// Must be true before init starts the worker, or the run loop ends at once.
		handler.mainRunningFlag = true;
		handler.assembly = new Assembly(handler);
		handler.activeDimension = new Dimension();

		handler.loadAntennas();

		handler.setTCPConnection(new TCPConnection(handler));
		handler.setTx(new Transmitter(handler));
		handler.setRx(new Receiver(handler));
		handler.ssl = new SSL(handler);

		//==============================================
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				handler.loginPane = new LoginBox(handler);
				handler.activeDimension = new Dimension(handler.loginPane.width, handler.loginPane.height);

				handler.loginPane.setLayout(null);
				// Centres the pane on screen: with a 1920×1080 screen and a 400×300 pane, sX = 960
				// − 200 = 760 and sY = 540 − 150 = 390.
				int sX = (int) ((screenSize.getWidth() / 2) - ((int) handler.activeDimension.getWidth() / 2));
				int sY = (int) ((screenSize.getHeight() / 2) - ((int) handler.activeDimension.getHeight() / 2));

				setContentPane(handler.loginPane);
				setUndecorated(true);
				setPreferredSize(new Dimension(handler.loginPane.width, handler.loginPane.height));
				setLocation(sX, sY);
				pack();
				setVisible(true);
			}
		});
		// ==============================================
		handler.activeFrame = this;
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		init();
	}

	public void init() {
		myThread = new Thread(this);
		myThread.setPriority(Thread.MIN_PRIORITY);
		myThread.start();
	}

	@Override
	public void run() {
		String path=new File("").getAbsolutePath();

		GraphicsEnvironment graphicsEnvironment=GraphicsEnvironment.getLocalGraphicsEnvironment();

		try{
			List<File> fontFiles=Arrays.asList(
				new File(path+"/arial.ttf"),
				new File(path+"/arialbd.ttf"),
				new File(path+"/arialbi.ttf"),
				new File(path+"/ariali.ttf"),
				new File(path+"/ariblk.ttf")
			);

			// Fonts are looked up in the process working directory and missing files are skipped;
			// the first unreadable or malformed file ends the loop with one message.
			for(File fontFile: fontFiles){
				if(fontFile.exists()){
					Font font = Font.createFont(Font.TRUETYPE_FONT, fontFile);
					graphicsEnvironment.registerFont(font);
				}
			}
		}
		catch(FontFormatException|IOException exception){System.out.println("No fonts found");}

		// Counts loop ticks of at least 10 ms and wraps to 0 at 3000. The 100- and 200-tick checks
		// therefore fire about every one and two seconds, and the 3000 branch about every 30
		// seconds.
		int timer = 0;

		ProcessCommand pc = new ProcessCommand(handler);

		while (handler.mainRunningFlag) {
			try {
				Thread.sleep(10);
				pc.process();
				timer++;

				// A transceiver still present after the login is lost sends the client back to
				// login, unless the editor is open.
				if (!handler.isLoggedIn() && handler.editor == null && handler.transceiver != null) {
					handler.applicationMode = HSConstant.APPLICATION_LOGIN;
				}

				// Auto TX time-out
				if (handler.getBand() != HSConstant.BAND_48) {
					if (handler.transceiver != null) {
						if (timer % 100 == 0) {
							handler.decrementRadioTimer();
						}
					}
				}

				// When the timer runs out with no editor open, the client returns to login and the
				// timer is reset; with the editor open it stays expired.
				if (handler.isRadioTimerUp()) {
					if (handler.editor == null) {
						handler.applicationMode = HSConstant.APPLICATION_LOGIN;
						handler.resetRadioTimer();
					}
				}

				if (handler.isLoggedIn()) {
					// Ping the server every 200 loop iterations

					if (timer % 200 == 0) {
						// A failed ping leaves ssl disconnected, which logs the user out. An open
						// editor is kept and only warned, otherwise the client returns to login;
						// the radio is stopped in both cases.
						handler.ssl.sendData("PING:");
						if (!handler.ssl.isConnected()) {
							handler.setLoggedIn(false);

							if (handler.editor != null) {
								handler.popupBox(
										"Connection with server was lost. Please save your work and exit editor as soon as possible!", true);
							} else {
								handler.applicationMode = HSConstant.APPLICATION_LOGIN;
							}
							handler.stopRadio();
						}
					}
				}

				// Every 3000 ticks a logged-in client refreshes plugin authorisations and updates
				// an open editor; the counter resets whether or not the user is logged in.
				if (timer == 3000) {
					if (handler.isLoggedIn()) {
						pluginPreparation(true);
						if (handler.editor != null) {
							handler.editor.update();
						}
					}
					timer = 0;
				}

				if (handler.applicationMode != applicationMode) {
					applicationMode = handler.applicationMode;

					// Going to login clears messages, drops the editor and stops the radio. If a
					// radio frame exists, it is hidden and emptied, the main frame is shown,
					// settings are saved for the active variant and all plugins are stopped.
					if (handler.applicationMode == HSConstant.APPLICATION_LOGIN) {
						handler.clearMessages();

						handler.editor = null;
						handler.stopRadio();
						if (radioFrame != null) {
							radioFrame.setVisible(false);
							radioFrame.remove(handler.transceiver);
							radioFrame = null;
							setVisible(true);
							handler.loginPane.setVisible(true);
							handler.saveUserSettings(handler.activeVariant);
							handler.assembly.updateAssembly(handler.activeVariant);
							handler.stopAllPlugins();
						}
						handler.transceiver = null;
						handler.activeDimension = new Dimension(handler.loginPane.width, handler.loginPane.height);

						// The login frame is resized, centred and shown on the event thread
						// because this loop runs off it.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								setBounds(0, 0, (int) handler.activeDimension.getWidth(), (int) handler.activeDimension.getHeight());
								int sX = (int) ((screenSize.getWidth() / 2) - ((int) handler.activeDimension.getWidth() / 2));
								int sY = (int) ((screenSize.getHeight() / 2) - ((int) handler.activeDimension.getHeight() / 2));
								setLocation(sX, sY);

								setContentPane(handler.loginPane);
								setVisible(true);
								handler.loginPane.setVisible(true);
								handler.activeFrame = PeltaRen.this;
							}
						});

						// With nothing open and no alert waiting, the state counts as freshly
						// started again.
						if (handler.transceiver == null && handler.editor == null && handler.getAlertMessage().isEmpty()) {
							oneShot = true;
						}
					}

					// Needs a connected SSL link; without one the mode is still recorded, so
					// nothing happens until the mode changes again.
					if (handler.applicationMode == HSConstant.APPLICATION_TRANSCEIVER && handler.ssl.isConnected()) {
						handler.getUserSettings(handler.activeVariant);
						handler.setAlertMessage("\nTransceiver starting up...\n", false);

						pluginPreparation(true);

						// Any existing TCP connection is closed before radioLogin is attempted.
						handler.getTCPConnection().disconnect("");

						if (!handler.radioLogin()) {
							handler.applicationMode = HSConstant.APPLICATION_LOGIN;
						} else {

							// Waits up to 75 rounds of about 200 ms, roughly 15 seconds, for the
							// radio login and appends a green dot each round. It leaves early on
							// success, or as soon as the receiver stops running without a login,
							// which is reported as a busy server.
							int loop = 75;

							while (loop-- > 0) {
								try {
									pc.process();
									Thread.sleep(200);
									handler.loginPane.appendText(".", "green");
									if (!handler.isRadioLoggedin()) {
										if (handler.getRx().isRunning()) {
											continue;
										} else {
											handler.applicationMode = HSConstant.APPLICATION_LOGIN;
											handler.setAlertMessage("Server is busy...", false);
											break;
										}
									} else {
										break;
									}
								} catch (Exception e) {
									System.out.println(e.getLocalizedMessage());
									e.printStackTrace();
									break;
								}
							}

							if (handler.isRadioLoggedin()) {
								handler.setAlertMessage("\nPeltaRen login successful!\n", false);

								// The transceiver and its frame are built on the event thread.
								// loadAssembly returns 0 on success; any other code becomes an
								// alert and sends the client back to login.
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										handler.transceiver = new Transceiver(handler);
										int error;
										if ((error = handler.assembly.loadAssembly(false, handler.transceiver, handler.activeVariant, false)) == 0) {
											radioFrame = new JFrame();
											radioFrame.add(handler.transceiver);
											radioFrame.setUndecorated(true);
											radioFrame.addWindowListener(new txWindowListener());
											handler.activeFrame = radioFrame;
											radioFrame.pack();
											// Centring uses the frame's size after setBounds,
											// which equals activeDimension.
											radioFrame.setBounds(0, 0, (int) handler.activeDimension.getWidth(), (int) handler.activeDimension.getHeight());
											int sX = (int) ((screenSize.getWidth() / 2) - (radioFrame.getWidth() / 2));
											int sY = (int) ((screenSize.getHeight() / 2) - (radioFrame.getHeight() / 2));
											radioFrame.setLocation(sX, sY);

											// The radio is started before its frame becomes
											// visible, and the login frame is hidden only after
											// that.
											handler.startRadio();

											radioFrame.setVisible(true);
											setVisible(false);
										} else {
											String message;
											switch (error) {
											case HSConstant.ASSEMBLY_ERROR_GENERAL:
												message = "Alert: Problem loading transceiver";
												handler.setAlertMessage(message, true);
												handler.applicationMode = HSConstant.APPLICATION_LOGIN;
												break;
											case HSConstant.ASSEMBLY_ERROR_COPYRIGHT_INTERSECT:
												message = "Alert 1: " + "The PeltaRen Copyright plate is misplaced, partly or fully hidden in your rig!\n" + "To fix this, please edit your transceiver and click 'Restore Rig' or move the Copyright Plate to become visible.";

												handler.setAlertMessage(message, true);
												handler.applicationMode = HSConstant.APPLICATION_LOGIN;
												break;
											case HSConstant.ASSEMBLY_ERROR_COPYRIGHT_NOT_FOUND:
												message = "Alert 3: " + "Please add the PeltaRen Copyright plate to your rig!\n" + "To fix this, please edit your transceiver and click 'Restore Rig' or move the Copyright Plate to become visible.";
												handler.setAlertMessage(message, true);
												handler.applicationMode = HSConstant.APPLICATION_LOGIN;
												break;
											case HSConstant.ASSEMBLY_ERROR_COPYRIGHT_CONTAINS:
												message = "Alert 2: " + "Copyright plate must not be placed on top of other plugins!\n" + "To fix this, please edit your transceiver and click 'Restore Rig' or move the Copyright Plate to become visible.";
												handler.setAlertMessage(message, true);
												handler.applicationMode = HSConstant.APPLICATION_LOGIN;
												break;
											default:
												message = "Alert: Problem loading transceiver!";
												handler.setAlertMessage(message, true);
												handler.applicationMode = HSConstant.APPLICATION_LOGIN;
												break;
											}
										}
									}
								});
							} else {
								// If the wait ended without a radio login, the radio is stopped
								// and the client returns to login.
								handler.stopRadio();
								handler.applicationMode = HSConstant.APPLICATION_LOGIN;
							}
						}
					}

					// Editor mode needs the SSL link and a plugin refresh. The editor then takes
					// over the screen, so the main frame is hidden and activeFrame is cleared;
					// with no link the user is logged out with an alert.
					if (handler.applicationMode == HSConstant.APPLICATION_EDITOR) {
						if (handler.ssl.isConnected()) {
							if (pluginPreparation(true)) {
								handler.getUserSettings(handler.activeVariant);
								handler.setAlertMessage("Starting Editor. Please wait!\n", false);
								handler.editor = new TransceiverEditor(handler);
								handler.activeDimension = new Dimension(handler.editor.getWidth(), handler.editor.getHeight());
								setVisible(false);
								handler.activeFrame = null;
							} else {
								handler.ssl.connected = false;
								continue;
							}
						} else {
							handler.setAlertMessage("Server is offline!", true);
							handler.setLoggedIn(false);
						}
					}

				}

			} catch (java.lang.InterruptedException ie) {
			}
		}
		// Reached only after handler.mainRunningFlag turns false.
		myThread = null;
	}

	public static void main(String[] args) {
		new PeltaRen();
	}

	/**
	 * Makes sure the default skin jar is on disk, downloading it with a 4096 buffer size when
	 * absent. It refreshes the authorised plugin list, checks plugin files while holding a lock on
	 * that list, reloads skins and recomputes which antennas the user owns. With bgOperation false
	 * it shows a loading indicator on the login pane while it runs. It clears oneShot and returns
	 * true.
	 */
	public boolean pluginPreparation(boolean bgOperation) {
		final int FILE_BUFFER = 4096;

		if (!bgOperation) {
			handler.loginPane.setLoadingOn("Loading resources...");
		}

		String dir = handler.workingDirectory;

		File defaultSkin = new File(dir + "/skins/LightAlan.jar");
		if (!defaultSkin.exists()) {
			handler.download("skins/LightAlan.jar", FILE_BUFFER);
		}

		HSPlugin serverPlug = null;

		synchronized (handler.authList) {
			handler.authList = handler.getAuthorizedPlugins();

			handler.checkPluginFilesOnDisk();

		}
		handler.loadSkins();

		// Ownership of every antenna is cleared first, so antennas no longer authorised lose it.
		for (int ii = 0; ii < handler.antennas.size(); ii++) {
			handler.antennas.get(ii).setIsOwner(false);
		}

		// Mark authorized antennas as owned, together with their combo alternatives
		for (int ii = 0; ii < handler.authList.size(); ii++) {
			serverPlug = handler.authList.get(ii);

			// Ids containing ANT hold the antenna index after their first three characters, for
			// example ANT42 gives index 42. Each colon-separated number in that antenna's combo
			// string, such as 5:12, is also marked owned, and empty pieces are skipped.
			if (serverPlug.getPlugID().contains("ANT")) {
				int index = Integer.parseInt(serverPlug.getPlugID().substring(3));
				handler.antennas.get(index).setIsOwner(true);
				Antenna antenna = handler.antennas.get(index);
				String[] alternatives = antenna.getCombo().split(":");

				for (int i = 0; i < alternatives.length; i++) {
					if (!alternatives[i].isEmpty()) {
						int alt = Integer.parseInt(alternatives[i]);
						handler.antennas.get(alt).setIsOwner(true);
					}
				}

				// Antenna 103 also grants antennas 27 and 41.
				if (index == 103) {
					handler.antennas.get(27).setIsOwner(true);
					handler.antennas.get(41).setIsOwner(true);
				}
			}
		}

		oneShot = false;

		if (!bgOperation) {
			handler.loginPane.setLoadingOff();
		}

		return true;
	}

	/**
	 * Adds the file to the system class loader's search path by calling URLClassLoader.addURL
	 * reflectively, which needs the system loader to be a URLClassLoader.
	 */
	private void addSoftwareLibrary(File file) throws Exception {
		Method method = URLClassLoader.class.getDeclaredMethod("addURL", new Class[] { URL.class });
		method.setAccessible(true);
		method.invoke(ClassLoader.getSystemClassLoader(), new Object[] { file.toURI().toURL() });
	}

	/**
	 * Drops only the thread reference; the run loop goes on until handler.mainRunningFlag is
	 * false.
	 */
	public void stop() {
		myThread = null;
	}

	public void destroy() {
		myThread = null;
	}

	static Point mouseDownCompCoords = null;

	/**
	 * Closing the radio frame only sets the mode to login, and the worker loop does the teardown;
	 * other window events are ignored.
	 */
	class txWindowListener implements WindowListener {
		public void windowClosing(WindowEvent arg0) {
			handler.applicationMode = HSConstant.APPLICATION_LOGIN;
		}

		public void windowOpened(WindowEvent arg0) {
		}

		public void windowClosed(WindowEvent arg0) {
		}

		public void windowIconified(WindowEvent arg0) {
		}

		public void windowDeiconified(WindowEvent arg0) {
		}

		public void windowActivated(WindowEvent arg0) {
		}

		public void windowDeactivated(WindowEvent arg0) {
		}
	}

}
