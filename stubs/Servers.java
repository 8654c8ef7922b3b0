/*
 * Stand-in for the PeltaRen servers, which cannot be had here: the SSL sign-in server (port 5001)
 * and the radio server (TCP, port 5000). Both listen on this machine only.
 *
 *   java -Djavax.net.ssl.keyStore=KEYSTORE -Djavax.net.ssl.keyStorePassword=PASS \
 *        stubs/Servers.java USERS_FILE CATALOGUE_FILE WEB_FOLDER [RADIO_PORT SSL_PORT]
 *
 * Sign-in: AUTH:<call>:<md5 of password>:<version> is checked against the users file and answered
 * SIGNON_DATA:... or NAK:<reason>; PLUGINS: is answered with the catalogue file, each jar with the
 * MD5 checksum of its file in the web folder; PING: gets no answer; LOGOUT closes.
 * Radio: the login packet is answered with inline X LOGIN_OK or LOGIN_ERROR:<reason>; audio packets
 * go back to their sender; antenna and azimuth messages are answered ANT_SET / AZI_SET; chat goes to
 * every client as inline chat; every control message is printed on a line of its own.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLServerSocketFactory;

public class Servers {
	static final int INLINE_DATA = 0x49;
	static Map<String, String[]> users = new ConcurrentHashMap<>();
	static Path catalogue, web;
	static List<RadioClient> radioClients = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws Exception {
		for (String line : Files.readAllLines(Path.of(args[0]))) {
			String[] f = line.split(":", -1);
			if (!line.startsWith("#") && f.length == 7) users.put(f[0], f);
		}
		catalogue = Path.of(args[1]);
		web = Path.of(args[2]);
		int radioPort = args.length > 3 ? Integer.parseInt(args[3]) : 5000;
		int sslPort = args.length > 4 ? Integer.parseInt(args[4]) : 5001;
		InetAddress local = InetAddress.getLoopbackAddress();
		ServerSocket signIn = SSLServerSocketFactory.getDefault().createServerSocket(sslPort, 50, local);
		ServerSocket radio = new ServerSocket(radioPort, 50, local);
		System.out.println("Sign-in server on " + sslPort + ", radio server on " + radioPort);
		new Thread(() -> accept(signIn, true)).start();
		accept(radio, false);
	}

	static void accept(ServerSocket server, boolean ssl) {
		while (true) {
			try {
				Socket s = server.accept();
				new Thread(() -> {
					try (s) {
						if (ssl) signIn(s);
						else new RadioClient(s).run();
					} catch (Exception e) {
						System.out.println((ssl ? "sign-in: " : "radio: ") + e);
					}
				}).start();
			} catch (IOException e) {
				System.out.println(e);
			}
		}
	}

	static String md5(byte[] data) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	/** The user whose password has this MD5, or null */
	static String[] user(String call, String passwordMd5) throws Exception {
		String[] u = users.get(call);
		return u != null && md5(u[1].getBytes(StandardCharsets.ISO_8859_1)).equals(passwordMd5) ? u : null;
	}

	static void signIn(Socket s) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
		PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.ISO_8859_1);
		String[] user = null;
		for (String line; (line = in.readLine()) != null && !line.startsWith("LOGOUT");) {
			String[] f = line.split(":", -1);
			if (line.startsWith("AUTH:") && f.length >= 3) {
				user = user(f[1], f[2]);
				System.out.println("sign-in " + f[1] + (user != null ? " accepted" : " refused"));
				out.println(user == null ? "NAK:Wrong call sign or password"
						: "SIGNON_DATA:" + user[0] + ":" + user[2] + ":" + md5(user[0].getBytes()) + ":" + user[3] + ":"
								+ user[4] + ":" + user[5] + ":" + user[6]);
			} else if (line.startsWith("PLUGINS:")) {
				out.println(user == null ? "NAK:Not logged in" : "PLUGINS:" + catalogue());
			}
		}
	}

	/** plugID,name,stock,fileName,checksum entries separated by ';' */
	static String catalogue() throws Exception {
		List<String> entries = new ArrayList<>();
		for (String line : Files.readAllLines(catalogue)) {
			String[] f = line.split(",", -1);
			if (line.startsWith("#") || f.length != 4) continue;
			String sum = "";
			if (!f[3].isEmpty()) {
				sum = md5(Files.readAllBytes(web.resolve((f[0].startsWith("SKN") ? "skins/" : "plugins/") + f[3])));
			}
			entries.add(line + "," + sum);
		}
		return String.join(";", entries);
	}

	static class RadioClient {
		final DataInputStream in;
		final OutputStream out;
		String call;

		RadioClient(Socket s) throws IOException {
			in = new DataInputStream(s.getInputStream());
			out = s.getOutputStream();
		}

		void run() throws Exception {
			try {
				byte[] header = new byte[8];
				while (true) {
					in.readFully(header);
					int command = (header[2] & 0xff) | (header[3] & 0xff) << 8;
					int sequence = (header[4] & 0xff) | (header[5] & 0xff) << 8;
					byte[] data = new byte[(header[6] & 0xff) | (header[7] & 0xff) << 8];
					in.readFully(data);
					String text = new String(data, StandardCharsets.ISO_8859_1);
					if (command == 0x01) {
						login(text);
					} else if (call == null) {
						continue;
					} else if (command == 0x30 || command == 0x31) {
						send(command, sequence, data);
					} else {
						control((char) command, text);
					}
				}
			} finally {
				radioClients.remove(this);
				if (call != null) System.out.println("radio " + call + " gone");
			}
		}

		void login(String text) throws Exception {
			String[] f = text.split(":", -1);
			if (f.length >= 3 && user(f[1], f[2]) != null) {
				call = f[1];
				radioClients.add(this);
				System.out.println("radio " + call + " logged in");
				inline("XLOGIN_OK");
			} else {
				inline("XLOGIN_ERROR:Unknown call sign or wrong password");
			}
		}

		void control(char letter, String text) throws Exception {
			System.out.println(call + " " + letter + text);
			if (letter == 'A') inline("XANT_SET");
			if (letter == 'D') inline("XAZI_SET");
			if (letter == 'C') {
				for (RadioClient c : radioClients) c.inline("I" + call + ": " + text);
			}
		}

		void inline(String text) throws IOException {
			send(INLINE_DATA, 0, text.getBytes(StandardCharsets.ISO_8859_1));
		}

		synchronized void send(int command, int sequence, byte[] data) throws IOException {
			byte[] packet = new byte[8 + data.length];
			int[] header = { 0x55AA, command, sequence, data.length };
			for (int i = 0; i < 4; i++) {
				packet[2 * i] = (byte) header[i];
				packet[2 * i + 1] = (byte) (header[i] >> 8);
			}
			System.arraycopy(data, 0, packet, 8, data.length);
			out.write(packet);
			out.flush();
		}
	}
}
