/*
 * Tests signing in and out against the servers named by the peltaren.servers property, the user
 * data and plugin catalogue read after login, and the SSL line connection itself. One test logs in
 * and exits in a separate JVM and then checks that the saved radio settings survive. Two tests use
 * SSL directly: one checks the short read wait and that a closed connection is noticed on send,
 * the other feeds a line in two parts from its own TLS server.
 */
package com.peltaren.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltaren.ssl.SSL;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoginTest {

	@BeforeAll
	static void startStandIns() throws Exception {
		StandIns.start();
	}

	@Test
	void rightPasswordLogsInWithTheUsersDataAndLogoutEndsIt() {
		InputHandler handler = StandIns.newHandler();
		StandIns.login(handler, "K1ABC", "secret");
		assertTrue(handler.isLoggedIn());
		assertEquals("Springfield", handler.getQth());
		assertEquals("Alan Baker", handler.getUserName());
		assertEquals("Subscriber", handler.getSubStatus());

		// Once this command is processed the user is logged out and the SSL connection is closed.
		StandIns.run(handler, 1, 16, 8, "1");
		assertFalse(handler.isLoggedIn());
		assertFalse(handler.ssl.isConnected());
	}

	/** Logs in and presses Exit, in a JVM of its own, as Exit ends the program */
	public static class LogInAndExit {
		/**
		 * The child process's main class; its exit status is what the parent test checks.
		 */
		public static void main(String[] args) {
			InputHandler handler = StandIns.newHandler();
			StandIns.login(handler, "K1ABC", "secret");
			StandIns.run(handler, 1, 17, 9, "1");
		}
	}

	@Test
	void exitFromTheLoginWindowKeepsTheSavedRadioSettings() throws Exception {
		InputHandler handler = StandIns.newHandler();
		handler.setCallsign("K1ABC");
		handler.setBand(7);
		// Saved under the empty variant and flushed so the child JVM reads the same preferences.
		handler.saveUserSettings("");
		handler.prefs.flush();

		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		// The child gets the same server list, trust store and preferences root, so it reaches the
		// same server and store as this JVM.
		for (String setting : List.of("peltaren.servers", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "java.util.prefs.userRoot")) {
			command.add("-D" + setting + "=" + System.getProperty(setting));
		}
		command.add(LogInAndExit.class.getName());
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());

		handler.prefs.sync();
		handler.prefs.sync(); // the JDK's file-based preferences read another JVM's writes at the second sync
		handler.getUserSettings("");
		// Band 7 must still be saved after the child logged in and exited.
		assertEquals(7, handler.getBand());
	}

	@Test
	void wrongPasswordShowsTheServersReasonAndStaysLoggedOut() {
		InputHandler handler = StandIns.newHandler();
		StandIns.login(handler, "K1ABC", "wrong");
		assertFalse(handler.isLoggedIn());
		// The server's reason becomes the alert text, trailing newline included.
		assertEquals("Wrong call sign or password\n", handler.getAlertMessage());
	}

	@Test
	void noServerSettingMeansNoActiveServers() {
		System.setProperty("peltaren.servers", "");
		try {
			InputHandler handler = StandIns.newHandler();
			StandIns.login(handler, "K1ABC", "secret");
			assertFalse(handler.isLoggedIn());
			assertTrue(handler.getAlertMessage().startsWith("No active servers found"));
		} finally {
			// Restored in finally so later tests still find the server even if this one fails.
			System.setProperty("peltaren.servers", "localhost");
		}
	}

	@Test
	void catalogueListsWhatTheUserOwnsAndTheEditorListLeavesOutAntennasAndSkins() {
		InputHandler handler = StandIns.newHandler();
		StandIns.login(handler, "K1ABC", "secret");
		handler.authList = handler.getAuthorizedPlugins();
		// Five entries come back; the fifth is the Control Panel with 2 in stock and a
		// 32-character checksum.
		assertEquals(5, handler.authList.size());
		HSPlugin panel = handler.authList.get(4);
		assertEquals("PLG002", panel.getPlugID());
		assertEquals("Control Panel", panel.getName());
		assertEquals(2, panel.getStock());
		assertEquals("ControlPanel.jar", panel.getFileName());
		assertEquals(32, panel.getCheckSum().length());

		// The Editor's list drops antennas and skins, leaving two plugins with PLG001 first.
		List<HSPlugin> rigPlugins = handler.getAuthorizedPluginList();
		assertEquals(2, rigPlugins.size());
		assertEquals("PLG001", rigPlugins.get(0).getPlugID());
	}

	@Test
	void aQuietServerAnswersNullSoonAndAGoneServerIsNoticedByThePings() throws Exception {
		SSL ssl = new SSL(null);
		ssl.setServer("localhost");
		ssl.setPort(5001);
		ssl.connect();
		assertTrue(ssl.isConnected());
		long start = System.currentTimeMillis();
		// With the 50 ms read timeout a quiet server makes getData return null well inside a
		// second.
		assertNull(ssl.getData());
		assertTrue(System.currentTimeMillis() - start < 1000);

		ssl.sendData("LOGOUT");
		// At most three pings, 500 ms apart; a failed send clears connected and ends the loop.
		for (int ping = 0; ping < 3 && ssl.isConnected(); ping++) {
			Thread.sleep(500);
			ssl.sendData("PING:");
		}
		assertFalse(ssl.isConnected());
	}

	@Test
	void aLineThatComesInTwoPartsIsReadWhole() throws Exception {
		char[] password = "peltaren".toCharArray();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The test's own TLS server presents the key pair from this keystore; port 0 lets the
		// system choose a free port.
		keys.init(KeyStore.getInstance(StandIns.ROOT.resolve("stubs/run/keystore.p12").toFile(), password), password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		try (ServerSocket server = context.getServerSocketFactory().createServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = server.accept()) {
					OutputStream out = s.getOutputStream();
					// No newline yet, so readLine times out and getData keeps the partial line
					// through mark and reset.
					out.write("SIGNON_DATA:K1ABC:".getBytes());
					out.flush();
					Thread.sleep(300);
					out.write("Subscriber\n".getBytes());
					out.flush();
					// Staying connected after the newline keeps the client from hitting end of
					// stream before it reads the line.
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}).start();
			SSL ssl = new SSL(null);
			ssl.setServer("localhost");
			ssl.setPort(server.getLocalPort());
			ssl.connect();
			String line = null;
			// Up to 40 calls of about 50 ms each leave time for the second part to come after the
			// 300 ms pause.
			for (int wait = 0; wait < 40 && line == null; wait++) line = ssl.getData();
			assertEquals("SIGNON_DATA:K1ABC:Subscriber", line);
			ssl.disconnect();
		}
	}
}
