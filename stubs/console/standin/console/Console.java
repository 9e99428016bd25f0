// Stand-in for the console device (not the real device): one console on its own TCP port on
// 127.0.0.1. It speaks the session protocol the library speaks: server hello with a fresh seed, the
// key seed read with its RSA private key (ConsoleKey), AES-CBC both ways with the seed as IV; login
// asking a device it does not know for the PIN it prints, then for its pass code; game start with
// the "close the other game?" case; keyboard start, text and close; standby, logout, remote control
// and comment viewer requests; a server status every few seconds and on each keyboard change.
package standin.console;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Console {

	private static final int HELLO = 0x6F636370;
	private static final int MAX_PACKET = 5120;
	private static final SecureRandom RANDOM = new SecureRandom();

	final String name;
	final int port;
	final long statusSeconds;
	private final String hostId;
	private final String pin;
	private final String passCode;
	private final int oskType;
	private final int oskMax;
	private final String oskText;
	/** Games it can start, id to name; empty: any id, named by its id. */
	private final Map<String, String> titles = new LinkedHashMap<>();
	private final StandInConsole owner;
	private final List<Connection> connections = new CopyOnWriteArrayList<>();
	private final Set<String> devices = new HashSet<>();

	private boolean rest;
	private String runningId;
	private String runningName;
	private int dialogId;
	private int lastDialogId;
	private boolean keyboardOpen;
	private String keyboardText = "";
	private volatile String printedPin;
	private ServerSocket server;

	Console(StandInConsole owner, Map<String, String> settings, int n) {
		this.owner = owner;
		name = settings.getOrDefault(n + ".name", "Console " + n);
		port = Integer.parseInt(settings.getOrDefault(n + ".port", String.valueOf(9300 + n)));
		hostId = settings.getOrDefault(n + ".hostId",
				UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").toUpperCase());
		pin = settings.getOrDefault(n + ".pin", String.format("%08d", RANDOM.nextInt(100000000)));
		passCode = settings.getOrDefault(n + ".passcode", "");
		rest = Boolean.parseBoolean(settings.get(n + ".rest"));
		runningId = settings.get(n + ".titleId");
		runningName = settings.getOrDefault(n + ".titleName", runningId);
		for (String title : settings.getOrDefault(n + ".titles", "").split(";")) {
			if (title.contains("=")) {
				titles.put(title.substring(0, title.indexOf('=')), title.substring(title.indexOf('=') + 1));
			}
		}
		oskType = Integer.parseInt(settings.getOrDefault(n + ".oskType", "0"));
		oskMax = Integer.parseInt(settings.getOrDefault(n + ".oskMax", "64"));
		oskText = settings.getOrDefault(n + ".oskText", "");
		statusSeconds = Long.parseLong(settings.getOrDefault(n + ".statusSeconds", "20"));
	}

	/** The PIN this console last printed for a device it did not know; null before. */
	public String printedPin() {
		return printedPin;
	}

	/** The console closes its keyboard itself, as a game does when it is done with it. */
	public void closeKeyboard() {
		synchronized (this) {
			if (!keyboardOpen) {
				return;
			}
			keyboardOpen = false;
		}
		log("keyboard closed by the console");
		for (Connection connection : connections) {
			connection.sendIfLoggedIn(packet(12, 16).putInt(1).array());
		}
		sendStatus();
	}

	/** Drops every session, as a console that leaves the network does. */
	public void dropSessions() {
		log("dropping " + connections.size() + " session(s)");
		for (Connection connection : connections) {
			connection.close();
		}
	}

	void start() throws IOException {
		server = new ServerSocket(port, 50, StandInConsole.host());
		Thread acceptor = new Thread(this::accept, "stand-in console " + name);
		acceptor.setDaemon(true);
		acceptor.start();
	}

	void stop() {
		try {
			if (server != null) {
				server.close();
			}
		} catch (IOException e) {
			log(e.toString());
		}
		for (Connection connection : connections) {
			connection.close();
		}
	}

	synchronized boolean isAtRest() {
		return rest;
	}

	synchronized String discoveryReply() {
		StringBuilder reply = new StringBuilder(rest ? "HTTP/1.1 620 Server Standby\n" : "HTTP/1.1 200 Ok\n")
				.append("host-id:").append(hostId).append('\n')
				.append("host-name:").append(name).append('\n')
				.append("host-request-port:").append(port).append('\n');
		if (runningId != null) {
			reply.append("running-app-name:").append(runningName).append('\n')
					.append("running-app-titleid:").append(runningId).append('\n');
		}
		return reply.toString();
	}

	synchronized void wakeUp() {
		if (rest) {
			rest = false;
			log("woken up");
		}
	}

	/** Sends the server status to every logged-in session: bit 2 keyboard open, bits 0-1 not broadcasting. */
	void sendStatus() {
		int status = (keyboardOpen() ? 4 : 0) | 1;
		for (Connection connection : connections) {
			connection.sendIfLoggedIn(packet(12, 18).putInt(status).array());
		}
	}

	private synchronized boolean keyboardOpen() {
		return keyboardOpen;
	}

	private void log(String line) {
		owner.log(name + ": " + line);
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				if (isAtRest()) {
					log("at rest: connection refused");
					socket.close();
				} else {
					Connection connection = new Connection(socket);
					connections.add(connection);
					connection.start();
				}
			} catch (IOException e) {
				if (!server.isClosed()) {
					log(e.toString());
				}
			}
		}
	}

	/**
	 * 0 logged in; 20 the device is not known: the PIN is printed; 23 wrong PIN; 22 pass code
	 * needed; 24 wrong pass code. A right PIN makes the device known.
	 */
	private synchronized int login(String device, String givenPin, String givenPassCode) {
		if (!givenPin.isEmpty()) {
			if (!givenPin.equals(pin)) {
				return 23;
			}
			devices.add(device);
		}
		if (!devices.contains(device)) {
			printedPin = pin;
			log("PIN " + pin);
			return 20;
		}
		if (!passCode.isEmpty()) {
			if (givenPassCode.isEmpty()) {
				return 22;
			}
			if (!givenPassCode.equals(passCode)) {
				return 24;
			}
		}
		return 0;
	}

	/**
	 * Starts the first of the given games it has. Another game running: result 31 with a new dialog
	 * id, and a request carrying that id closes it. Returns the 280-byte boot result.
	 */
	private synchronized byte[] boot(int givenDialogId, List<String> ids) {
		String id = null;
		for (String given : ids) {
			if (id == null && (titles.isEmpty() || titles.containsKey(given))) {
				id = given;
			}
		}
		ByteBuffer result = packet(280, 37);
		if (id == null) {
			log("boot: no such game " + ids);
			return result.putInt(12).array();
		}
		String title = titles.getOrDefault(id, id);
		if (id.equals(runningId)) {
			log("boot: " + title + " already running");
			return put(put(result.putInt(10), 20, id, 12), 32, title, 128).array();
		}
		if (runningId != null && (givenDialogId == 0 || givenDialogId != dialogId)) {
			dialogId = ++lastDialogId;
			log("boot: " + runningName + " is running, dialog " + dialogId);
			return put(result.putInt(31).putInt(1).putInt(dialogId), 32, runningName, 128).array();
		}
		if (runningId != null) {
			log("closed " + runningName);
		}
		runningId = id;
		runningName = title;
		dialogId = 0;
		log("started " + title + " (" + id + ")");
		return put(put(result.putInt(0), 20, id, 12), 32, title, 128).array();
	}

	private static ByteBuffer packet(int size, int type) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putInt(size).putInt(type);
	}

	private static ByteBuffer put(ByteBuffer packet, int position, String text, int length) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		packet.put(position, bytes, 0, Math.min(bytes.length, length));
		return packet;
	}

	/** A zero-padded UTF-8 field. */
	private static String text(byte[] packet, int position, int length) {
		int end = position;
		while (end < position + length && packet[end] != 0) {
			end++;
		}
		return new String(packet, position, end - position, StandardCharsets.UTF_8);
	}

	/** One session: plain hello and key seed, then AES-CBC packets until either side closes. */
	private final class Connection extends Thread {
		private final Socket socket;
		private final DataInputStream in;
		private final OutputStream out;
		private Cipher encrypt;
		private Cipher decrypt;
		private volatile boolean loggedIn;

		Connection(Socket socket) throws IOException {
			super("stand-in console " + name + " session");
			setDaemon(true);
			this.socket = socket;
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		}

		@Override
		public void run() {
			log("session from port " + socket.getPort());
			try {
				byte[] hello = readPlain();
				if (type(hello) != HELLO) {
					throw new IOException("no client hello: type " + type(hello));
				}
				byte[] seed = new byte[16];
				RANDOM.nextBytes(seed);
				send(packet(36, HELLO).putInt(0x00020000).putInt(0).putInt(0).put(seed).array());
				byte[] keySeed = readPlain();
				if (type(keySeed) != 32 || keySeed.length != 280 || !Arrays.equals(seed, Arrays.copyOfRange(keySeed, 264, 280))) {
					throw new IOException("bad key seed");
				}
				Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				rsa.init(Cipher.DECRYPT_MODE, ConsoleKey.privateKey());
				SecretKeySpec key = new SecretKeySpec(rsa.doFinal(keySeed, 8, 256), "AES");
				decrypt = Cipher.getInstance("AES/CBC/NoPadding");
				decrypt.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(seed));
				Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(seed));
				synchronized (this) {
					encrypt = cipher;
				}
				while (true) {
					handle(readEncrypted());
				}
			} catch (IOException | GeneralSecurityException e) {
				log("session closed: " + e.getMessage());
			} finally {
				connections.remove(this);
				close();
			}
		}

		private void handle(byte[] p) throws IOException {
			ByteBuffer packet = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
			int type = type(p);
			if (!loggedIn && type != 30 && type != 38) {
				log("before login, ignored: type " + type);
				return;
			}
			switch (type) {
				case 38:
					log("app info " + text(p, 8, 128) + " " + text(p, 136, 32));
					break;
				case 30: {
					String device = text(p, 16, 64) + "/" + text(p, 80, 256) + "/" + text(p, 336, 16) + "/" + text(p, 352, 16);
					String givenPin = text(p, 368, 16);
					String givenPassCode = text(p, 8, 4);
					int result = login(device, givenPin, givenPassCode);
					log("login " + device + " pin[" + givenPin + "] pass code[" + givenPassCode + "]: " + result);
					send(packet(16, 7).putInt(result).putInt(0).array());
					loggedIn = result == 0;
					if (loggedIn) {
						sendStatus();
					}
					break;
				}
				case 20:
					log("client status " + packet.getInt(8));
					break;
				case 36:
				case 10: {
					int first = (type == 36) ? 92 : 8;
					List<String> ids = new ArrayList<>();
					for (int at = first; at + 16 <= p.length; at += 16) {
						ids.add(text(p, at, 16));
					}
					byte[] result = boot((type == 36) ? packet.getInt(8) : 0, ids);
					send((type == 36) ? result : packet(12, 11).putInt(ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN).getInt(8)).array());
					break;
				}
				case 40:
					synchronized (Console.this) {
						if (packet.getInt(8) == dialogId) {
							dialogId = 0;
						}
					}
					log("boot dialog " + packet.getInt(8) + " cancelled");
					break;
				case 12: {
					synchronized (Console.this) {
						keyboardOpen = true;
						keyboardText = oskText;
					}
					log("keyboard open");
					byte[] initial = oskText.getBytes(StandardCharsets.UTF_16LE);
					send(packet(20 + initial.length, 13).putInt(0).putInt(oskType).putInt(oskMax).put(initial).array());
					sendStatus();
					break;
				}
				case 14:
					synchronized (Console.this) {
						keyboardText = new String(p, 28, p.length - 28, StandardCharsets.UTF_16LE);
					}
					log("keyboard text [" + keyboardText + "]");
					break;
				case 16:
					synchronized (Console.this) {
						keyboardOpen = false;
					}
					log((packet.getInt(8) == 0 ? "keyboard enter [" + keyboardText + "]" : "keyboard close") + " by the client");
					sendStatus();
					break;
				case 26:
					send(packet(12, 27).putInt(0).array());
					synchronized (Console.this) {
						rest = true;
						runningId = null;
					}
					log("standby");
					dropSessions();
					break;
				case 34:
					log("logout");
					send(packet(12, 35).putInt(0).array());
					loggedIn = false;
					break;
				case 28:
					log("remote control status " + p.length + " bytes");
					break;
				case 42:
					log("comment viewer start: off air");
					send(packet(20, 43).putInt(32).array());
					break;
				case 48:
					log("comment viewer event " + packet.getInt(8));
					break;
				case 50:
					log("comment [" + new String(p, 12, p.length - 12, StandardCharsets.UTF_8) + "]");
					break;
				default:
					log("unknown type " + type + ", " + p.length + " bytes");
					break;
			}
		}

		private byte[] readPlain() throws IOException {
			int length = Integer.reverseBytes(in.readInt());
			if (length < 8 || length > MAX_PACKET) {
				throw new IOException("bad length " + length);
			}
			byte[] p = new byte[length];
			ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).putInt(length);
			in.readFully(p, 4, length - 4);
			return p;
		}

		/** The length is the first int of the first block; the packet fills whole 16-byte blocks. */
		private byte[] readEncrypted() throws IOException {
			byte[] block = new byte[16];
			in.readFully(block);
			byte[] first = decrypt.update(block);
			int length = ByteBuffer.wrap(first).order(ByteOrder.LITTLE_ENDIAN).getInt();
			if (length < 8 || length > MAX_PACKET) {
				throw new IOException("bad length " + length);
			}
			byte[] rest = new byte[(length - 1) / 16 * 16];
			in.readFully(rest);
			byte[] p = Arrays.copyOf(first, 16 + rest.length);
			if (rest.length > 0) {
				System.arraycopy(decrypt.update(rest), 0, p, 16, rest.length);
			}
			return Arrays.copyOf(p, length);
		}

		synchronized void send(byte[] p) throws IOException {
			if (encrypt == null) {
				out.write(p);
			} else {
				out.write(encrypt.update(Arrays.copyOf(p, (p.length + 15) / 16 * 16)));
			}
			out.flush();
		}

		void sendIfLoggedIn(byte[] p) {
			if (loggedIn) {
				try {
					send(p);
				} catch (IOException e) {
					close();
				}
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				log(e.toString());
			}
		}

		private int type(byte[] p) {
			return ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
		}
	}
}
