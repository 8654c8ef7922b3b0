/*
 * Acts as the client's shared hub: a queue of commands, the session, the radio settings and their
 * lifecycle, stored settings, plugins, skins and the Editor's drag handling all meet here as
 * public or accessor-guarded state. Radio setters always store into parms and forward to the
 * transmitter only while radioLoggedIn is set, so restoreRadioSettings can resend everything after
 * a login. Stored rigs and settings live in one Preferences node under keys built from a prefix,
 * the current callsign and a variant, so callsign must be set before any of them is read or
 * written. Before radio use, setTCPConnection, setTx and setRx must be called, and loadServers
 * then getRandomServer must run before radioLogin.
 */
package com.peltaren.core;

import com.peltaren.radio.Receiver;
import com.peltaren.radio.TCPConnection;
import com.peltaren.radio.Transmitter;
import com.peltaren.ssl.SSL;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

/**
 * The hub of the client: the command queue, the session, the radio settings and
 * lifecycle, the saved settings, the plugins and skins, and the Editor's moves.
 */
public class InputHandler {
	/**
	 * Comma-separated host list used when the system property peltaren.servers is not set;
	 * loadServers turns each non-blank entry into one Server.
	 */
	static final String DEFAULT_SERVERS = "secure.radio-club.example";
	/**
	 * Base URL to which download appends relative paths such as "plugins/x.jar"; it ends in a
	 * slash so the two join into one path.
	 */
	static final String DEFAULT_WEB = "https://www.peltaren.com/";
	/**
	 * Full rig key is this prefix plus callsign plus variant, so the default variant "" gives just
	 * prefix plus callsign.
	 */
	static final String RIG_KEY = "peltaren_rig_scene_";
	/**
	 * Same key scheme as RIG_KEY, but the value is a serialized Parameters array written with
	 * putByteArray.
	 */
	static final String SETTINGS_KEY = "peltaren_user_settings_";
	static final String TERMS = "PeltaRen is a virtual amateur radio station.\n"
			+ "You operate it under your own call sign and by the rules of amateur radio:\n"
			+ "identify your station, keep your transmissions civil and do not disturb other users.\n"
			+ "Your account, plugins and antennas are for your own use only.\n\n"
			+ "Do you accept these terms and conditions?";

	/**
	 * Cleared by terminatePeltaren just before the JVM exits.
	 */
	public boolean mainRunningFlag;
	public int applicationMode = HSConstant.APPLICATION_LOGIN;
	public Assembly assembly;
	public Dimension activeDimension;
	public JFrame activeFrame;
	/**
	 * The variant whose settings terminatePeltaren saves on exit.
	 */
	public String activeVariant = "";
	public LoginBox loginPane;
	public TransceiverEditor editor;
	public Transceiver transceiver;
	public SSL ssl;
	public List<HSPlugin> authList = new ArrayList<HSPlugin>();
	public List<Antenna> antennas = new ArrayList<Antenna>();
	public List<Skin> skins = new ArrayList<Skin>();
	/**
	 * Copy-on-write so the audio, drag and skin loops can iterate while other threads add or clear
	 * plugins; each loop walks a snapshot and never sees a ConcurrentModificationException.
	 */
	public List<HSPlugin> plugins = new CopyOnWriteArrayList<HSPlugin>();
	public String workingDirectory = Paths.get("").toAbsolutePath().toString();
	public JLayeredPane theMainPane;
	public JScrollPane theMainScrollPane;
	public JList<HSPlugin> listOfplugins;
	public JComboBox<String> skinSelector;
	public boolean moveSelected = false;
	public int captureX, captureY, captureWidth, captureHeight, captureXorig, captureYorig;
	/**
	 * selectedX and selectedY are shifted by each group drag so the selection box follows the
	 * moved plugins.
	 */
	public int selectedX, selectedY, selectedWidth, selectedHeight;
	/**
	 * The same array is handed to every plugin in turn by HMBRxAction, so whatever one plugin
	 * writes into it is what the next one reads; txReadBuffer works the same way for HMBTxAction.
	 */
	public byte[] rxReadBuffer = new byte[HSConstant.RX_AUDIO_BUFFER_SIZE];
	public float[] txReadBuffer = new float[HSConstant.TX_AUDIO_FRAME_SIZE];

	/**
	 * A single user node holds the callsign, password, terms answer, rigs and settings, which is
	 * why getAllAssemblyNames sees all of these keys together.
	 */
	Preferences prefs = Preferences.userNodeForPackage(InputHandler.class);
	/**
	 * First in, first out; every access locks on the list itself.
	 */
	private final LinkedList<Command> commands = new LinkedList<Command>();
	/**
	 * Public, so outside readers should lock on it as addMessage and clearMessages do.
	 */
	public final List<Message> messages = new ArrayList<Message>();
	private List<Server> servers = new ArrayList<Server>();
	/**
	 * Picked by getRandomServer and read by radioLogin; null until a pick finds an active server.
	 */
	private Server server;
	private Skin activeSkin;

	private TCPConnection tcpConnection;
	private Transmitter tx;
	private Receiver rx;

	private String callsign = "", password = "", subStatus = "", uIdMd5 = "", qth = "", userName = "", lat = "", lng = "";
	private boolean loggedIn = false, radioLoggedIn = false;
	private String version = "", clientVersion = "";
	private String alertMessage = "";
	private String lastError = "";

	private Parameters parms = new Parameters();
	private Memory memory = new Memory();
	private int txAGCThreshold, txAGCAttack, txAGCRelease, rxAGCThreshold, rxAGCAttack, rxAGCRelease;
	/**
	 * Set to false by setAntenna and setAzimuth, and back to true only through setAntennaConfirmed
	 * and setAzimuthConfirmed.
	 */
	private boolean antennaConfirmed, azimuthConfirmed;
	private double txVU, realTxVU, rxVU, realRxVU;
	private int bytesInRxBuffer;
	/**
	 * Counts down by one per decrementRadioTimer call; isRadioTimerUp turns true at zero or below,
	 * and startRadio resets it.
	 */
	private int radioTimer = HSConstant.PELTAREN_AUTO_CLOSE;

	// ===== Commands =====

	public void addCommand(int command, int objectClass, int objectId, String value) {
		// The lock keeps producers and the poller from corrupting the LinkedList between threads.
		synchronized (commands) {
			commands.add(new Command(command, objectClass, objectId, value));
		}
	}

	public Command getNextCommand() throws CommandException {
		synchronized (commands) {
			// poll returns null on an empty queue instead of throwing, so callers must test for
			// null.
			return commands.poll();
		}
	}

	// ===== Session =====

	public String getCallsign() { return callsign; }
	public void setCallsign(String callsign) { this.callsign = callsign; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getSubStatus() { return subStatus; }
	public void setSubStatus(String subStatus) { this.subStatus = subStatus; }
	public void setUIdMd5(String uIdMd5) { this.uIdMd5 = uIdMd5; }
	public String getQth() { return qth; }
	public void setQth(String qth) { this.qth = qth; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getLat() { return lat; }
	public void setLat(String lat) { this.lat = lat; }
	public String getLng() { return lng; }
	public void setLng(String lng) { this.lng = lng; }
	public boolean isLoggedIn() { return loggedIn; }
	public void setLoggedIn(boolean loggedIn) { this.loggedIn = loggedIn; }
	public boolean isRadioLoggedin() { return radioLoggedIn; }
	public void setRadioLoggedIn(boolean radioLoggedIn) { this.radioLoggedIn = radioLoggedIn; }
	public String getVersion() { return version; }
	public void setVersion(String version) { this.version = version; }
	public String getClientVersion() { return clientVersion; }
	public void setClientVersion(String clientVersion) { this.clientVersion = clientVersion; }
	/** The version sent in the radio login packet */
	public String getOldVersion() { return version; }

	public String getMD5Hash(String text) {
		// ISO-8859-1 maps each char up to U+00FF to one byte; chars beyond it are encoded as '?'
		// before hashing.
		return md5Hex(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	private String md5Hex(byte[] data) {
		try {
			// BigInteger(1, ...) keeps the value positive, and %032x pads to 32 lowercase hex
			// digits, so a digest starting with byte 0x0a still begins "0a" rather than losing its
			// leading zero.
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (Exception e) {
			// An empty result never equals a real checksum, so in checkIfDownloadNeeded a hashing
			// failure leads to a fresh download.
			return "";
		}
	}

	public String getTrademarkStringLong() { return "PeltaRen(TM) - the networked virtual ham radio"; }
	public String getCopyrightStringLong() { return "Copyright (C) PeltaRen"; }

	// ===== Alerts and messages =====

	public String getAlertMessage() { return alertMessage; }

	public void setAlertMessage(String text, boolean alert) {
		alertMessage = text;
		// With alert false the text is only stored for getAlertMessage, not shown.
		if (alert) popupBox(text, true);
	}

	public void addMessage(String msg, int msgClass, int msgType) {
		synchronized (messages) {
			messages.add(new Message(msg, msgClass, msgType));
		}
	}

	public void clearMessages() {
		synchronized (messages) {
			messages.clear();
		}
	}

	public void setLastError(String error) {
		lastError = error;
		// Passes false, so errors are stored but no dialog appears.
		setAlertMessage("Alert: " + lastError + "\n", false);
	}

	/** Shows the text in a dialog without holding up the calling thread */
	public void popupBox(final String text, final boolean alert) {
		// invokeLater queues the dialog on the Swing event thread and returns at once, so radio or
		// network threads can call this.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(null, text, alert ? "PeltaRen Alert" : "PeltaRen",
						alert ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
			}
		});
	}

	public boolean yesNoDialog(String title, String text) {
		// Blocks the caller until answered; closing the dialog counts as no.
		return JOptionPane.showConfirmDialog(null, text, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	public boolean termsAndConditionsDialog() {
		Object[] options = { "Accept", "Decline" };
		// Index 0 is Accept; closing the dialog returns CLOSED_OPTION (-1), which counts as a
		// decline.
		return JOptionPane.showOptionDialog(null, TERMS, "PeltaRen Terms and Conditions", JOptionPane.DEFAULT_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, options[0]) == 0;
	}

	public void showInBrowser(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
		} catch (Exception e) {
			System.out.println(e.getLocalizedMessage());
		}
		// Reached when browsing is unsupported or throws, so the user at least sees the URL in a
		// dialog.
		popupBox(url, false);
	}

	public void terminatePeltaren() {
		// Transmitter and receiver are stopped and the radio connection closed before the logout
		// is sent on the sign-in link.
		stopRadio();
		// the settings were loaded, and are in use, only while the Transceiver runs
		if (isLoggedIn() && transceiver != null) {
			saveUserSettings(activeVariant);
		}
		ssl.sendData("LOGOUT");
		ssl.disconnect();
		mainRunningFlag = false;
		System.exit(0);
	}

	// ===== Radio settings =====

	public Parameters getParms() { return parms; }
	public void setParms(Parameters parms) { this.parms = parms; }
	public Memory getMemory() { return memory; }
	public int getMemoryPos() { return parms.MEMORY_POS; }
	public void setMemoryPos(int pos) { parms.MEMORY_POS = pos; }
	public void setMemoryParameters(Parameters p, int pos) { memory.setParameters(p, pos); }

	public int getRxQrg() { return parms.RX_QRG; }
	public int getTxQrg() { return parms.TX_QRG; }

	/**
	 * parms always takes the value; the transmitter is told only while logged in, and
	 * restoreRadioSettings resends it later.
	 */
	public void setRxQrg(int qrg) {
		parms.RX_QRG = qrg;
		if (radioLoggedIn) tx.setRxQrg(qrg);
	}

	public void setTxQrg(int qrg) {
		parms.TX_QRG = qrg;
		if (radioLoggedIn) tx.setTxQrg(qrg);
	}

	/**
	 * Each side goes through its own setter, so both values are forwarded separately.
	 */
	public void incQrg(int rxIncrement, int txIncrement) {
		incRxQrg(rxIncrement);
		incTxQrg(txIncrement);
	}

	public void incRxQrg(int increment) { setRxQrg(getRxQrg() + increment); }
	public void incTxQrg(int increment) { setTxQrg(getTxQrg() + increment); }

	/** Sets RX and TX to f, in Hz inside the band's 100 kHz window; anything else is ignored */
	public void validateQrgAndSet(int f) {
		// Example: 99999 sets both RX and TX, while -5 or 100000 change nothing.
		if (f >= 0 && f <= 99999) {
			setRxQrg(f);
			setTxQrg(f);
		}
	}

	public int getBand() { return parms.BAND; }

	public void setBand(int band) {
		parms.BAND = band;
		if (radioLoggedIn) tx.setBand(band);
	}

	/**
	 * Unlike the transmitter, the receiver gets the mode even when not logged in, so rx must
	 * already be set.
	 */
	public void setMode(int mode) {
		parms.MODE = mode;
		if (radioLoggedIn) tx.setMode(mode);
		rx.setMode(mode);
	}

	public void setFilter(int filter) {
		parms.FILTER = filter;
		if (radioLoggedIn) tx.setFilter(filter);
	}

	/**
	 * Volume is a receiver-only setting and is forwarded whether or not the radio is logged in.
	 */
	public void setVolume(int volume) {
		parms.VOLUME = volume;
		rx.setVolume(volume);
	}

	public void setMicLevel(int level) {
		parms.MIC_LEVEL = level;
		if (radioLoggedIn) tx.setMicLevel(level);
	}

	public void setPower(int power) {
		parms.POWER = power;
		if (radioLoggedIn) tx.setPower(power);
	}

	public void setRfGain(int gain) {
		parms.RF_GAIN = gain;
		if (radioLoggedIn) tx.setRfGain(gain);
	}

	public int getVox() { return parms.VOX; }
	public int getVoxGain() { return parms.VOX_GAIN; }
	public void setVoxGain(int gain) { parms.VOX_GAIN = gain; }
	public int getVoxDelay() { return parms.VOX_DELAY; }
	public void setVoxDelay(int delay) { parms.VOX_DELAY = delay; }

	public void setAntenna(int antenna) {
		parms.ANTENNA = antenna;
		antennaConfirmed = false;
		// The current azimuth travels with the antenna choice.
		if (radioLoggedIn) tx.setAntenna(antenna, parms.AZIMUTH);
	}

	public void setAzimuth(int azimuth) {
		parms.AZIMUTH = azimuth;
		azimuthConfirmed = false;
		if (radioLoggedIn) tx.setAzimuth(azimuth);
	}

	public void setAntennaConfirmed(boolean confirmed) { antennaConfirmed = confirmed; }
	public void setAzimuthConfirmed(boolean confirmed) { azimuthConfirmed = confirmed; }

	public boolean getPtt() { return parms.PTT; }

	/**
	 * Unlike the other setters, PTT reaches the transmitter regardless of radioLoggedIn; the
	 * receiver override follows the PTT state.
	 */
	public void setPtt(boolean on, int why) {
		parms.PTT = on;
		if (on) tx.setPttOn();
		else tx.setPttOff();
		rx.setOverride(on);
	}

	public void sendChatMessage(String message) { tx.sendChatMessage(message); }
	public void beep() { rx.beep(); }

	/** Sends every radio setting to the server again */
	public void restoreRadioSettings() {
		// Band is resent before the frequencies and antenna before azimuth; before login each
		// setter just rewrites parms with its own value.
		Parameters p = parms;
		setBand(p.BAND);
		setRxQrg(p.RX_QRG);
		setTxQrg(p.TX_QRG);
		setMode(p.MODE);
		setFilter(p.FILTER);
		setVolume(p.VOLUME);
		setMicLevel(p.MIC_LEVEL);
		setPower(p.POWER);
		setRfGain(p.RF_GAIN);
		setAntenna(p.ANTENNA);
		setAzimuth(p.AZIMUTH);
	}

	public int getTxAGCThreshold() { return txAGCThreshold; }
	public void setTxAGCThreshold(int value) { txAGCThreshold = value; }
	public int getTxAGCAttack() { return txAGCAttack; }
	public void setTxAGCAttack(int value) { txAGCAttack = value; }
	public int getTxAGCRelease() { return txAGCRelease; }
	public void setTxAGCRelease(int value) { txAGCRelease = value; }
	public int getRxAGCThreshold() { return rxAGCThreshold; }
	public void setRxAGCThreshold(int value) { rxAGCThreshold = value; }
	public int getRxAGCAttack() { return rxAGCAttack; }
	public void setRxAGCAttack(int value) { rxAGCAttack = value; }
	public int getRxAGCRelease() { return rxAGCRelease; }
	public void setRxAGCRelease(int value) { rxAGCRelease = value; }

	public void setTxVU(double vu) { txVU = vu; }
	public double getRealTxVU() { return realTxVU; }
	public void setRealTxVU(double vu) { realTxVU = vu; }
	public void setRxVU(double vu) { rxVU = vu; }
	public void setRealRxVU(double vu) { realRxVU = vu; }
	public void setBytesInRxBuffer(int bytes) { bytesInRxBuffer = bytes; }
	public int getRxBufSize() { return parms.RX_BUF_SIZE; }
	public int getTxBufSize() { return parms.TX_BUF_SIZE; }
	/**
	 * One fixed codec is used both for the TCP connect and for selecting the audio devices.
	 */
	public int getCodec() { return HSConstant.COMMAND_SPEEX_CODEC; }

	public void decrementRadioTimer() { radioTimer--; }
	public boolean isRadioTimerUp() { return radioTimer <= 0; }
	public void resetRadioTimer() { radioTimer = HSConstant.PELTAREN_AUTO_CLOSE; }

	// ===== Radio lifecycle =====

	public TCPConnection getTCPConnection() { return tcpConnection; }
	public void setTCPConnection(TCPConnection tcpConnection) { this.tcpConnection = tcpConnection; }
	public Transmitter getTx() { return tx; }
	public void setTx(Transmitter tx) { this.tx = tx; }
	public Receiver getRx() { return rx; }
	public void setRx(Receiver rx) { this.rx = rx; }

	/** Connects to the server chosen at login, starts the receiver and sends the login packet */
	public boolean radioLogin() {
		// Null when getRandomServer was never called or found no active server.
		if (server == null) return false;
		tcpConnection.setIpPort(server.getIP(), "" + server.getServerPort());
		if (!tcpConnection.connect(getCodec())) return false;
		// When playback cannot be opened the error is recorded and flow falls through to the
		// disconnect; a failed rx.start also disconnects, but without a message.
		if (!rx.selectCodec(getCodec(), parms.RX_LINE)) {
			setLastError("Can not open the audio playback device");
		} else if (rx.start()) {
			// The login packet goes out only after the receiver is running, so no reply audio
			// arrives unplayed.
			tx.login();
			return true;
		}
		tcpConnection.disconnect("no playback");
		return false;
	}

	public void startRadio() {
		// The transmitter starts only when its capture device opens; receive is switched on either
		// way, so the radio can listen without a microphone.
		if (tx.selectCodec(getCodec(), parms.TX_LINE)) {
			tx.start();
		}
		rx.setReceiveOn();
		restoreRadioSettings();
		resetRadioTimer();
	}

	public void stopRadio() {
		// Audio is stopped before the connection closes, and the flag is cleared last so later
		// setters stop forwarding to the transmitter.
		tx.stop();
		rx.setReceiveOff();
		rx.stop();
		tcpConnection.disconnect("stop");
		setRadioLoggedIn(false);
	}

	/**
	 * Plugins run from highest to lowest HMB priority; with priorities 5, 1 and 3 the order is 5,
	 * 3, 1.
	 */
	public void HMBRxAction() {
		for (HSPlugin p : byHMBPriority()) p.processRxAudio(rxReadBuffer);
	}

	public void HMBTxAction() {
		for (HSPlugin p : byHMBPriority()) p.processTxAudio(txReadBuffer);
	}

	private List<HSPlugin> byHMBPriority() {
		// Sorting a copy leaves the shared list's order untouched; List.sort is stable, so equal
		// priorities keep their list order.
		List<HSPlugin> list = new ArrayList<HSPlugin>(plugins);
		list.sort(Comparator.comparingInt(HSPlugin::getHMBPriority).reversed());
		return list;
	}

	// ===== Settings that last =====

	public String getUserCallsign() { return prefs.get("peltaren_callsign", ""); }
	public void saveUserCallsign(String callsign) { prefs.put("peltaren_callsign", callsign); }
	public String getUserPassword() { return prefs.get("peltaren_password", ""); }
	public void saveUserPassword(String password) { prefs.put("peltaren_password", password); }
	public String getTermsAndConditionsApproval() { return prefs.get("peltaren_terms", ""); }
	public void saveTermsAndConditionsApproval(String approval) { prefs.put("peltaren_terms", approval); }

	/** Loads the radio settings and the memory bank of this callsign and rig */
	public void getUserSettings(String variant) {
		// Reset first so a missing or unreadable entry leaves defaults rather than the previous
		// rig's values.
		parms = new Parameters();
		memory = new Memory();
		byte[] data = prefs.getByteArray(SETTINGS_KEY + callsign + variant, null);
		if (data == null) return;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			// Slot 0 is the live parameter set and slots 1 onward fill memory 0 onward; an array
			// of 11 fills memories 0 to 9.
			Parameters[] bank = (Parameters[]) in.readObject();
			parms = bank[0];
			for (int i = 1; i < bank.length; i++) memory.setParameters(bank[i], i - 1);
		} catch (Exception e) {
			System.out.println(e.getLocalizedMessage());
		}
	}

	public void saveUserSettings(String variant) {
		// Same layout getUserSettings reads: live parameters first, then each memory slot.
		Parameters[] bank = new Parameters[memory.MAX_MEMORY + 1];
		bank[0] = parms;
		for (int i = 0; i < memory.MAX_MEMORY; i++) bank[i + 1] = memory.getParameters(i);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(bank);
		} catch (Exception e) {
			System.out.println(e.getLocalizedMessage());
			return;
		}
		// Reached only when serialization succeeded, so a failure keeps the old stored entry.
		prefs.putByteArray(SETTINGS_KEY + callsign + variant, bytes.toByteArray());
	}

	/**
	 * Depends on the current callsign, so setCallsign must run before any rig is loaded or saved.
	 */
	String rigKey(String variant) { return RIG_KEY + callsign + variant; }

	public String[] getAllAssemblyNames() {
		try {
			// Every key of the node comes back, including the callsign, password, terms and
			// settings entries, not only rigs.
			return prefs.keys();
		} catch (Exception e) {
			return new String[0];
		}
	}

	/** Copies the rig and its settings and memories; the rig lists name the default rig (variant "") "_Default Transceiver" */
	public void copyAssemblyData(String from, String to) {
		if (from.equals("_Default Transceiver")) from = "";
		// putByteArray stores settings as a Base64 string, so copying that string with get and put
		// keeps it readable by getByteArray under the new name; missing keys are skipped.
		for (String key : new String[] { RIG_KEY, SETTINGS_KEY }) {
			String data = prefs.get(key + callsign + from, null);
			if (data != null) prefs.put(key + callsign + to, data);
		}
	}

	public void renameAssemblyData(String from, String to) {
		// The copy lands under the new name before the old keys are removed.
		copyAssemblyData(from, to);
		deleteAssemblyData(from);
	}

	public void deleteAssemblyData(String name) {
		if (name.equals("_Default Transceiver")) name = "";
		prefs.remove(rigKey(name));
		prefs.remove(SETTINGS_KEY + callsign + name);
	}

	// ===== Servers =====

	public void loadServers(int serverPort, int sslPort) {
		// Rebuilt on each call; ids follow list position, and the host string serves as name,
		// hostname and IP.
		servers = new ArrayList<Server>();
		for (String host : System.getProperty("peltaren.servers", DEFAULT_SERVERS).split(",")) {
			// Blank entries, such as after a trailing comma, are skipped without using up an id.
			if (host.trim().isEmpty()) continue;
			Server s = new Server();
			s.setServerId(servers.size());
			s.setName(host.trim());
			s.setHostname(host.trim());
			s.setIP(host.trim());
			s.setServerPort(serverPort);
			s.setSSLPort(sslPort);
			s.setActive(true);
			servers.add(s);
		}
	}

	/** An active server, which radioLogin() later connects to, or null when there is none */
	public Server getRandomServer() {
		List<Server> active = new ArrayList<Server>();
		for (Server s : servers) if (s.getActive()) active.add(s);
		// Uniform pick among active servers; the result is also kept in server for radioLogin.
		server = active.isEmpty() ? null : active.get(new Random().nextInt(active.size()));
		return server;
	}

	// ===== Plugins, antennas and files =====

	/** What this user owns, from the sign-in server; the list held so far when no answer comes */
	public List<HSPlugin> getAuthorizedPlugins() {
		ssl.sendData("PLUGINS:");
		// At most 100 reads while connected; lines without the PLUGINS: prefix are dropped and
		// still count against the limit.
		for (int loop = 100; loop > 0 && ssl.isConnected(); loop--) {
			String line = ssl.getData();
			if (line == null || !line.startsWith("PLUGINS:")) continue;
			List<HSPlugin> list = new ArrayList<HSPlugin>();
			// Reply is "PLUGINS:" followed by ';'-separated "plugID,name,stock,fileName,checksum"
			// entries; substring(8) strips the 8-char prefix. Example:
			// "PLUGINS:A1,Dial,2,dial.jar,ab" yields one plugin with stock 2.
			for (String entry : line.substring(8).split(";")) {
				// The -1 limit keeps trailing empty fields, so "A1,Dial,2,dial.jar," still has
				// five fields with an empty checksum; a non-numeric stock makes parseInt throw out
				// of this method.
				String[] f = entry.split(",", -1);
				if (f.length < 5) continue;
				HSPlugin p = new HSPlugin();
				p.setHandler(this);
				p.setPlugID(f[0]);
				p.setName(f[1]);
				p.setStock(Integer.parseInt(f[2]), "");
				p.setFileName(f[3]);
				p.setCheckSum(f[4]);
				list.add(p);
			}
			return list;
		}
		// Returns authList itself, and a fresh reply is not stored into authList here.
		return authList;
	}

	public List<HSPlugin> getAuthorizedPluginList() {
		List<HSPlugin> list = new ArrayList<HSPlugin>();
		synchronized (authList) {
			for (HSPlugin p : authList) {
				// Antennas (ANT) and skins (SKN) are left out, so only panel plugins end up in a
				// default rig.
				if (!p.getPlugID().startsWith("ANT") && !p.getPlugID().startsWith("SKN")) list.add(p);
			}
		}
		return list;
	}

	public void loadAntennas() {
		Properties data = new Properties();
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("antennas.properties")) {
			// A missing resource makes load throw, caught here, which leaves no properties and an
			// empty antenna list.
			data.load(in);
		} catch (Exception e) {
			System.out.println(e.getLocalizedMessage());
		}
		int max = -1;
		// Keys must be integers; any other key makes parseInt throw out of this method.
		for (String number : data.stringPropertyNames()) max = Math.max(max, Integer.parseInt(number));
		antennas = new ArrayList<Antenna>();
		// Gaps get an Antenna with an empty combo so the list index equals the number; keys 0 and
		// 2 give three antennas, index 1 empty.
		for (int i = 0; i <= max; i++) antennas.add(new Antenna(data.getProperty("" + i, "")));
	}

	public void checkPluginFilesOnDisk() {
		for (HSPlugin p : authList) checkIfDownloadNeeded(p);
	}

	/** Fetches the plugin's or skin's jar when it is missing or its checksum differs */
	public void checkIfDownloadNeeded(HSPlugin p) {
		// Antennas have no jar to fetch.
		if (p.getPlugID().startsWith("ANT")) return;
		String path = (p.getPlugID().startsWith("SKN") ? "skins/" : "plugins/") + p.getFileName();
		try {
			File file = new File(workingDirectory, path);
			// Up to date only when the file exists and its lowercase MD5 hex equals the checksum
			// exactly; a read error also leads to a download.
			if (file.exists() && md5Hex(Files.readAllBytes(file.toPath())).equals(p.getCheckSum())) return;
		} catch (Exception e) {
			System.out.println(e.getLocalizedMessage());
		}
		download(path, 4096);
	}

	/** Fetches path from the web site (setting peltaren.web) into the working folder */
	public boolean download(String path, int bufferSize) {
		File target = new File(workingDirectory, path);
		// Data goes to a .part file first, so an interrupted download never replaces a working
		// jar.
		File part = new File(target.getPath() + ".part");
		try (InputStream in = new URL(System.getProperty("peltaren.web", DEFAULT_WEB) + path).openStream();
				OutputStream out = new FileOutputStream(part)) {
			byte[] buffer = new byte[bufferSize];
			int n;
			while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
		} catch (Exception e) {
			// The partial file is removed; a missing target folder also ends up here, since the
			// output stream cannot be created.
			part.delete();
			setAlertMessage("Alert: download of " + path + " failed: " + e.getLocalizedMessage() + "\n", false);
			return false;
		}
		try {
			// REPLACE_EXISTING lets a newer jar overwrite one whose checksum no longer matched.
			Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			setAlertMessage("Alert: download of " + path + " failed: " + e.getLocalizedMessage() + "\n", false);
			return false;
		}
	}

	/** Loads the plugin's class, named by its jar's Main-Class, and sets it up */
	public HSPlugin createNewPlugin(String plugID, String config) {
		// If several entries share the plugID, a failure on one falls through to the next.
		for (HSPlugin entry : authList) {
			if (!entry.getPlugID().equals(plugID)) continue;
			URLClassLoader loader = null;
			try {
				File file = new File(workingDirectory, "plugins/" + entry.getFileName());
				String mainClass;
				try (JarFile jar = new JarFile(file)) {
					// A jar without a manifest makes getManifest return null, and the exception
					// lands in the catch below.
					mainClass = jar.getManifest().getMainAttributes().getValue("Main-Class");
				}
				// Parenting to this class's loader lets the plugin see the same HSPlugin class, so
				// the cast below works; the class needs a no-argument constructor.
				loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, getClass().getClassLoader());
				HSPlugin plug = (HSPlugin) loader.loadClass(mainClass).getDeclaredConstructor().newInstance();
				plug.setHandler(this);
				plug.setPlugID(plugID);
				plug.setName(entry.getName());
				plug.setFileName(entry.getFileName());
				plug.setConfig(config);
				plug.setPlugLoader(loader);
				// init runs only after handler, names, config and loader are all set.
				plug.init();
				return plug;
			} catch (Exception | LinkageError e) {
				System.out.println(e.getLocalizedMessage());
				e.printStackTrace();
				try {
					if (loader != null) loader.close();	// lets go of the jar
				} catch (Exception closing) {
				}
			}
		}
		// Null when no entry matches or every match failed; loadAssembly then stops all plugins.
		return null;
	}

	public void addPlugin(HSPlugin plug) {
		plugins.add(plug);
		plug.handleDrag(plug);
	}

	public void stopAllPlugins() {
		// Each plugin is stopped before the list is cleared, so the list never holds stopped
		// plugins.
		for (HSPlugin p : plugins) p.stop();
		plugins.clear();
	}

	public HSPlugin getPlugByPlugNo(String plugNo) {
		for (HSPlugin p : plugins) {
			if (p.getPlugNo().equals(plugNo)) return p;
		}
		return null;
	}

	/** The index in listOfplugins of the entry with the plugin's plugID, or -1 */
	public int getPluginIndexFromList(HSPlugin plug) {
		ListModel<HSPlugin> model = listOfplugins.getModel();
		for (int i = 0; i < model.getSize(); i++) {
			// Matched by plugID, not identity, so all plugins sharing an ID map to the same row.
			if (model.getElementAt(i).getPlugID().equals(plug.getPlugID())) return i;
		}
		return -1;
	}

	// ===== Skins =====

	public void loadSkins() {
		File[] files = new File(workingDirectory, "skins").listFiles((dir, name) -> name.endsWith(".jar"));
		// listFiles gives null when the folder is missing or unreadable, and the current skins
		// stay.
		if (files == null) return;
		// Sorting the Files gives alphabetical order by path.
		Arrays.sort(files);
		List<Skin> list = new ArrayList<Skin>();
		for (File f : files) {
			// Drops the 4-char ".jar": "Dark.jar" becomes "Dark".
			String name = f.getName().substring(0, f.getName().length() - 4);
			// An already loaded skin is reused so its jar is not opened again; skins whose jar
			// vanished drop out when the list is replaced.
			Skin skin = getSkinByName(name);
			try {
				list.add(skin != null ? skin : new Skin(name, "skins", new JarFile(f)));
			} catch (Exception e) {
				System.out.println(e.getLocalizedMessage());
			}
		}
		skins = list;
	}

	public List<Skin> getSkins() { return skins; }

	public Skin getSkinByName(String name) {
		for (Skin s : skins) {
			if (s.getName().equals(name)) return s;
		}
		return null;
	}

	public void setActiveSkin(Skin skin) { activeSkin = skin; }

	public Skin getActiveSkin() {
		// Lazily falls back to one fixed skin name; still null if that skin is not loaded, and
		// retried on the next call.
		if (activeSkin == null) activeSkin = getSkinByName("LightAlan");
		return activeSkin;
	}

	/** Redraws every plugin with the active skin's plates */
	public void reloadSkin() {
		for (HSPlugin p : plugins) {
			p.loadBackgroundImage(this);
			p.setBounds(p.getX(), p.getY(), p.getWidth(), p.getHeight());
			p.repaint();
		}
	}

	// ===== Editor moves =====

	public void setEditor(TransceiverEditor editor) { this.editor = editor; }
	public void setMoveSelected(boolean moveSelected) { this.moveSelected = moveSelected; }

	/** True where a press must not start a drag: everywhere in the running Transceiver */
	public boolean insideCaptureArea(int x, int y, int width, int height) {
		// In the Editor, true only outside 0..width-1 and 0..height-1; with width 100, x=100 is
		// true and x=99 false.
		return editor == null || x < 0 || y < 0 || x >= width || y >= height;
	}

	/** Moves the panel, or every move-selected plugin when moveSelected and the panel is one of them */
	public void handleDrag(MouseEvent me, int x, int y, HSPlugin panel) {
		// Delta from the press point to the current mouse position, both in panel coordinates;
		// pressing at (10,10) and dragging to (15,12) moves by (5,2), keeping the grabbed point
		// under the cursor.
		int dx = me.getX() - x;
		int dy = me.getY() - y;
		// Group moves need both the global flag and this panel's own flag; otherwise only this
		// panel moves, even if others are flagged.
		if (moveSelected && panel.isMoveSelected()) {
			for (HSPlugin p : plugins) {
				if (p.isMoveSelected()) p.setLocation(p.getX() + dx, p.getY() + dy);
			}
			selectedX += dx;
			selectedY += dy;
		} else {
			panel.setLocation(panel.getX() + dx, panel.getY() + dy);
		}
		if (editor != null) editor.repaint();
	}

	/** A plugin let go over the Editor's side bar leaves the rig */
	public void releaseCheck(HSPlugin panel) {
		// In the Editor, Assembly places plugins SIDE_BAR (160) pixels right, so x below 160 means
		// the left edge sits over the side bar; deletion is queued as a command carrying the
		// plugNo rather than done here.
		if (editor != null && panel.getParent() == theMainPane && panel.getX() < Assembly.SIDE_BAR) {
			addCommand(HSConstant.COMMAND_DELETE, HSConstant.CLASS_PLUGIN, 0, panel.getPlugNo());
		}
	}
}
