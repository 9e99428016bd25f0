// Stand-in for the console device (not the real device). One process plays one or more consoles:
// it answers discovery on UDP 127.0.0.1:987 (SRCH: one reply per console; WAKEUP: consoles at rest
// start running; LAUNCH: logged) and runs each console's own TCP port (see Console).
//
// Settings are key=value arguments, or system properties console.<key>; arguments win. Keys: udp
// (987), and for each console n = 1, 2, ...: n.name, n.port, n.hostId, n.pin (8 digits; random when
// unset), n.passcode (4 digits; none when unset), n.rest (true: at rest), n.titleId and n.titleName
// (the running game), n.titles (games it can start, id=name;id=name; any id when unset),
// n.oskType, n.oskMax, n.oskText (its keyboard), n.statusSeconds (server status interval, 20).
// In-process: StandInConsole.start(settings), console(name).printedPin(), log(), stop().
package standin.console;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class StandInConsole {

	static final String HOST = "127.0.0.1";

	private final List<Console> consoles = new ArrayList<>();
	private final List<String> log = new ArrayList<>();
	private final DatagramSocket udp;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "stand-in console status");
		t.setDaemon(true);
		return t;
	});

	private StandInConsole(Map<String, String> settings) throws IOException {
		udp = new DatagramSocket(new InetSocketAddress(HOST, Integer.parseInt(settings.getOrDefault("udp", "987"))));
		for (int n = 1; n == 1 || settings.containsKey(n + ".name"); n++) {
			consoles.add(new Console(this, settings, n));
		}
	}

	/** Starts the consoles the settings describe; the caller stops them. */
	public static StandInConsole start(Map<String, String> settings) throws IOException {
		StandInConsole standIn = new StandInConsole(settings);
		try {
			for (Console console : standIn.consoles) {
				console.start();
				long seconds = console.statusSeconds;
				standIn.timer.scheduleAtFixedRate(console::sendStatus, seconds, seconds, TimeUnit.SECONDS);
			}
		} catch (IOException e) {
			standIn.stop();
			throw e;
		}
		Thread receiver = new Thread(standIn::receive, "stand-in console udp");
		receiver.setDaemon(true);
		receiver.start();
		return standIn;
	}

	public Console console(String name) {
		for (Console console : consoles) {
			if (console.name.equals(name)) {
				return console;
			}
		}
		return null;
	}

	/** Every line logged so far, oldest first. */
	public synchronized List<String> log() {
		return new ArrayList<>(log);
	}

	public void stop() {
		timer.shutdownNow();
		udp.close();
		for (Console console : consoles) {
			console.stop();
		}
	}

	/** Logs and prints a line; a line equal to the one before (a repeated search) is left out. */
	synchronized void log(String line) {
		if (log.isEmpty() || !log.get(log.size() - 1).equals(line)) {
			log.add(line);
			System.out.println("[stand-in console] " + line);
		}
	}

	private void receive() {
		byte[] buffer = new byte[2048];
		while (!udp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udp.receive(packet);
				String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				String request = text.split("\n", 2)[0];
				log("udp " + request + " from " + packet.getAddress().getHostAddress());
				if (request.startsWith("SRCH ")) {
					for (Console console : consoles) {
						byte[] reply = console.discoveryReply().getBytes(StandardCharsets.UTF_8);
						udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
					}
				} else if (request.startsWith("WAKEUP ")) {
					for (Console console : consoles) {
						console.wakeUp();
					}
				}
			} catch (IOException e) {
				if (!udp.isClosed()) {
					log("udp " + e);
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> settings = new HashMap<>();
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith("console.")) {
				settings.put(key.substring("console.".length()), System.getProperty(key));
			}
		}
		for (String arg : args) {
			int equals = arg.indexOf('=');
			settings.put(arg.substring(0, equals), arg.substring(equals + 1));
		}
		StandInConsole standIn = start(settings);
		Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
		for (Console console : standIn.consoles) {
			standIn.log(console.name + " on " + HOST + ":" + console.port + (console.isAtRest() ? ", at rest" : ""));
		}
		Thread.currentThread().join();
	}

	static InetAddress host() throws IOException {
		return InetAddress.getByName(HOST);
	}
}
