package com.peltaren.core;

import com.peltaren.radio.Receiver;
import com.peltaren.radio.TCPConnection;
import com.peltaren.radio.Transmitter;
import com.peltaren.ssl.SSL;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-ins of stubs/ once for all tests with the README's start command, points the
 * client at them as the README's client command does (the tests run in run/), and reads what they print.
 */
class StandIns {
	/**
	 * The tests run in run/, so the parent of the working folder is the project folder that holds
	 * stubs/.
	 */
	static final Path ROOT = Paths.get("").toAbsolutePath().getParent();
	static final List<String> output = new ArrayList<String>();
	static Process process;

	static synchronized void start() throws Exception {
		// Once a process exists, later calls return at once, and the lock makes concurrent first
		// calls start only one.
		if (process != null) return;
		// MouseEvent's first use takes the X toolkit's lock: done here, before any window shows, a test's
		// first MouseEvent cannot deadlock with the toolkit thread handling a pointer crossing
		Class.forName("java.awt.event.MouseEvent");
		System.setProperty("peltaren.servers", "localhost");
		System.setProperty("peltaren.web", "http://localhost:8080/");
		System.setProperty("peltaren.news", "http://localhost:8080/news/news.html");
		System.setProperty("javax.net.ssl.trustStore", ROOT.resolve("stubs/run/truststore.p12").toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "peltaren");
		// Error output is merged so one reader drains both streams and the script never blocks on
		// an unread pipe.
		process = new ProcessBuilder("bash", ROOT.resolve("stubs/start.sh").toString()).redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			// Destroying bash alone would leave the servers it started running, so its descendants
			// are ended first, while they are still its descendants.
			process.descendants().forEach(ProcessHandle::destroy);
			process.destroy();
		}));
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		new Thread(() -> {
			try {
				for (String line; (line = reader.readLine()) != null;) {
					synchronized (output) {
						output.add(line);
					}
				}
			} catch (Exception e) {
			}
		}).start();
		await("Sign-in server on");
	}

	static void clearOutput() {
		synchronized (output) {
			output.clear();
		}
	}

	static boolean printed(String text) {
		synchronized (output) {
			// Matches part of any line printed since the last clearOutput; the lock guards the
			// list against the reader thread.
			return output.stream().anyMatch(line -> line.contains(text));
		}
	}

	/** Waits for a line of the stand-ins' output that holds text */
	static void await(String text) {
		waitFor(() -> printed(text), "the stand-ins to print " + text);
	}

	static void waitFor(BooleanSupplier condition, String what) {
		// 600 tries 100 ms apart give about 60 s before the test fails; an interrupt does not
		// shorten the wait.
		for (int i = 0; i < 600; i++) {
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		synchronized (output) {
			throw new AssertionError("Gave up waiting for " + what + "; the stand-ins printed " + output);
		}
	}

	/** A handler joined as PeltaRen joins it, with the folders PeltaRen makes */
	static InputHandler newHandler() {
		new File("plugins").mkdir();
		new File("skins").mkdir();
		InputHandler handler = new InputHandler();
		handler.setVersion("5.006");
		handler.setClientVersion("5.007");
		handler.mainRunningFlag = true;
		handler.assembly = new Assembly(handler);
		handler.activeDimension = new Dimension();
		handler.loadAntennas();
		handler.setTCPConnection(new TCPConnection(handler));
		handler.setTx(new Transmitter(handler));
		handler.setRx(new Receiver(handler));
		handler.ssl = new SSL(handler);
		return handler;
	}

	/** Queues the command and runs the queue through ProcessCommand, as PeltaRen's loop does */
	static void run(InputHandler handler, int command, int objectClass, int objectId, String value) {
		handler.addCommand(command, objectClass, objectId, value);
		processQueue(handler);
	}

	static void processQueue(InputHandler handler) {
		ProcessCommand pc = new ProcessCommand(handler);
		for (int i = 0; i < 20; i++) pc.process();
	}

	static void login(InputHandler handler, String callsign, String password) {
		handler.setCallsign(callsign);
		handler.setPassword(password);
		run(handler, 1, 16, 8, "1");
	}

	/** What PeltaRen.pluginPreparation does to have the owned plugins and skins on disk */
	static void preparePlugins(InputHandler handler) {
		handler.download("skins/LightAlan.jar", 4096);
		handler.authList = handler.getAuthorizedPlugins();
		handler.checkPluginFilesOnDisk();
		handler.loadSkins();
	}
}
