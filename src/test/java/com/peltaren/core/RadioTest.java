package com.peltaren.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltaren.radio.TCPConnection;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The radio running against the stand-in radio server, driven through ProcessCommand as the plugins drive it */
class RadioTest {
	/**
	 * A new handler is assigned before each test, so no radio state carries over from one test to
	 * the next.
	 */
	InputHandler handler;

	@BeforeAll
	static void startStandIns() throws Exception {
		StandIns.start();
	}

	@BeforeEach
	void logIn() {
		handler = StandIns.newHandler();
		StandIns.login(handler, "K1ABC", "secret");
		// Clearing here means printed and await only match lines that appear after sign-in.
		StandIns.clearOutput();
	}

	void startRadio() {
		assertTrue(handler.radioLogin());
		// The radio login finishes asynchronously, so ProcessCommand is pumped until
		// isRadioLoggedin turns true. waitFor gives up after 600 tries of 100 ms, about 60
		// seconds.
		processUntil(handler::isRadioLoggedin);
		handler.startRadio();
		StandIns.await("K1ABC D0");
	}

	@AfterEach
	void stopRadio() {
		handler.stopRadio();
	}

	void processUntil(java.util.function.BooleanSupplier condition) {
		// One ProcessCommand is reused for every poll. Each poll runs process() once and then
		// tests the condition.
		ProcessCommand pc = new ProcessCommand(handler);
		StandIns.waitFor(() -> {
			pc.process();
			return condition.getAsBoolean();
		}, "the radio");
	}

	@Test
	void startingTheRadioSendsTheSavedSettings() {
		startRadio();
		for (String message : new String[] { "B5", "Q55000", "X55000", "M2", "F1", "P0", "R255", "A27 0" }) {
			assertTrue(StandIns.printed("K1ABC " + message), message);
		}
	}

	@Test
	void controlsUsedBeforeTheRadioStartsLeaveItsSettingsWhole() {
		// Twelve presses happen before the radio starts. The start must then send B7 and 01000 for
		// Q and X, not other values.
		for (int press = 0; press < 12; press++) StandIns.run(handler, 1, 29, 7, "1");
		startRadio();
		for (String message : new String[] { "B7", "Q01000", "X01000" }) {
			assertTrue(StandIns.printed("K1ABC " + message), message);
		}
	}

	@Test
	void bandButtonReachesTheServerWithItsQrg() {
		startRadio();
		StandIns.run(handler, 1, 29, 7, "1");
		StandIns.await("K1ABC B7");
		StandIns.await("K1ABC Q01000");
		assertEquals(7, handler.getBand());
	}

	@Test
	void qrgIsSetOnlyInsideTheBandsWindow() {
		startRadio();
		// 99999 is accepted and echoed as X99999. The values that follow must leave both receive
		// and transmit QRG at 99999.
		StandIns.run(handler, 1, 20, 16, "99999");
		StandIns.await("K1ABC X99999");
		StandIns.run(handler, 1, 20, 16, "100000");
		StandIns.run(handler, 1, 23, 16, "-1");
		StandIns.run(handler, 1, 5, 20, "abc");
		assertEquals(99999, handler.getRxQrg());
		assertEquals(99999, handler.getTxQrg());
	}

	@Test
	void memorySavedAndRecalledRestoresTheQrg() {
		startRadio();
		StandIns.run(handler, 1, 6, 3, "1");
		StandIns.run(handler, 1, 5, 20, "12345");
		StandIns.run(handler, 2, 6, 3, "");
		StandIns.run(handler, 1, 5, 20, "22222");
		StandIns.await("K1ABC Q22222");
		// After this clear, the await for Q12345 can only match the line the recall sends, not the
		// one sent when 12345 was first set.
		StandIns.clearOutput();

		StandIns.run(handler, 1, 6, 3, "1");
		assertEquals(12345, handler.getRxQrg());
		StandIns.await("K1ABC Q12345");

		// After this command, recalling slot 1 gives 22222 rather than the 12345 saved earlier.
		StandIns.run(handler, 3, 6, 3, "");
		StandIns.run(handler, 1, 5, 20, "22222");
		StandIns.run(handler, 1, 6, 3, "1");
		assertEquals(22222, handler.getRxQrg());
	}

	@Test
	void controlsReachTheServerAndItsAnswersComeBack() {
		startRadio();
		StandIns.run(handler, 1, 15, 4, "63");
		StandIns.run(handler, 1, 15, 6, "41");
		StandIns.run(handler, 1, 20, 17, "CQ de K1ABC");
		StandIns.await("K1ABC R63");
		StandIns.await("K1ABC A41 0");
		StandIns.await("K1ABC CCQ de K1ABC");
		processUntil(() -> messagesAsAPluginReadsThem().stream().anyMatch(m -> m.getMessage().equals("K1ABC: CQ de K1ABC")));

		// a chat line comes back whole with letters that take more than one byte (as far as the platform's charset carries them)
		String greeting = new String("Grüße aus Köln".getBytes());
		StandIns.run(handler, 1, 20, 17, greeting);
		processUntil(() -> messagesAsAPluginReadsThem().stream().anyMatch(m -> m.getMessage().equals("K1ABC: " + greeting)));
	}

	@Test
	void aPacketAfterStrayBytesIsFoundAgainAndLinesAreRead() throws Exception {
		byte[] data = new byte[200];
		Arrays.fill(data, (byte) 'x');
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			TCPConnection connection = new TCPConnection(handler);
			connection.setIpPort("localhost", "" + server.getLocalPort());
			assertTrue(connection.connect(0x31));
			try (Socket s = server.accept()) {
				OutputStream out = s.getOutputStream();
				// Ten zero bytes come before the packet. The header is four little-endian 16-bit
				// words: 0x55AA, command 0x49, sequence 7, length 200.
				out.write(new byte[10]);
				out.write(new byte[] { (byte) 0xAA, 0x55, 0x49, 0, 7, 0, (byte) data.length, 0 });
				out.write(data);
				// A text line follows the packet, so receiveLine must pick up exactly where
				// readPacket stopped.
				out.write("LOGIN_OK\n".getBytes());
				out.flush();
				HSPacket packet = connection.readPacket();
				assertEquals(0x49, packet.getCommand());
				assertArrayEquals(data, packet.getData());
				assertEquals("LOGIN_OK", connection.receiveLine());
			}
			connection.disconnect("");
		}
	}

	/** The hub's messages, reached as a plugin of another package reaches them: through a public field */
	@SuppressWarnings("unchecked")
	List<Message> messagesAsAPluginReadsThem() {
		try {
			// getField finds only public fields, so this throws if messages is not public.
			return (List<Message>) InputHandler.class.getField("messages").get(handler);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError("plugins cannot read the messages", e);
		}
	}

	@Test
	void toneFromTheMicrophoneIsHeardBackThroughTheServer() throws Exception {
		startRadio();
		File playback = new File("playback.raw");
		StandIns.run(handler, 1, 15, 3, "100");
		// The test waits for more than 32000 bytes beyond this starting length.
		long start = playback.length();
		StandIns.waitFor(() -> playback.length() > start + 32000, "audio");
		byte[] all = Files.readAllBytes(playback.toPath());
		// The last 16000 bytes hold 8000 little-endian 16-bit samples, and the loudest must exceed
		// 1000.
		ByteBuffer last = ByteBuffer.wrap(all, all.length - 16000, 16000).order(ByteOrder.LITTLE_ENDIAN);
		int loudest = 0;
		while (last.hasRemaining()) loudest = Math.max(loudest, Math.abs(last.getShort()));
		assertTrue(loudest > 1000, "loudest sample " + loudest);
	}

	@Test
	void wrongRadioLoginShowsTheServersReason() {
		handler.setPassword("wrong");
		assertTrue(handler.radioLogin());
		processUntil(() -> handler.getAlertMessage().equals("Unknown call sign or wrong password"));
		assertFalse(handler.isRadioLoggedin());
	}
}
