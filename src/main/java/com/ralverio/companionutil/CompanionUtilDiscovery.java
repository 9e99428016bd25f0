/*
 * Finds consoles on the local network over UDP broadcast. startDiscovery picks an IPv4 broadcast
 * address, opens one socket, and starts a send thread and a receive thread that share it. The send
 * thread broadcasts a fixed search datagram to port 987 about once a second and counts down a TTL
 * for each host, reporting hosts whose TTL runs out through the callback's deleteServer. The
 * receive thread parses each text reply by its header keys, reports new hosts through addServer
 * and changed ones through changeServer, and refreshes their TTL. setCallback must come before
 * startDiscovery, because the broadcast lookup asks the callback for the Wi-Fi address.
 */
package com.ralverio.companionutil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Discovery class.
 */
public class CompanionUtilDiscovery {

	static final int DISCOVERY_PORT = 987;// fixed
	/**
	 * The sleep between sends is also the unit in which TTLs count down, so a TTL of N means about
	 * N seconds without a reply.
	 */
	private static final int SEND_INTERVAL_MS = 1000;// fixed

	/**
	 * Chosen through setSearchMode. MODE_LAUNCH gets DEFAULT_TTL just as MODE_DISCOVERY does.
	 */
	static final int MODE_DISCOVERY = 0;
	static final int MODE_WAKEUP = 1;
	static final int MODE_LAUNCH = 2;
	
	/**
	 * Derived from the reply's HTTP/1.1 status line by getStatus.
	 */
	static final int STATUS_UNKNOWN = 0;
	static final int STATUS_RUNNING = 1;
	static final int STATUS_STANDBY = 2;


	/**
	 * Counted in send cycles: 10 cycles drop a silent host after about 10 s, and the wake-up value
	 * of 180 keeps it for about 3 minutes.
	 */
	private static final int DEFAULT_TTL = 10;
	private static final int WAKEUP_TTL = 180;
	private static final int LAUNCH_TTL = 10;
	
	/**
	 * Any reply longer than this is cut to the first 1024 bytes by the socket.
	 */
	private static final int RECEIVE_BUFFER_SIZE = 1024;

	// for emulator
	private boolean isEmulator = false;
	/**
	 * Used only when isEmulator is set and this is non-empty, and then it overrides any address
	 * found on the interfaces.
	 */
	private String configuredBroadcast;

	// This is common for one instance
	private ICompanionUtilDiscoveryCallback callback;
	private String filter = null;
	/**
	 * Written by initBroadcastAddress before the threads start, and read by the send thread.
	 */
	private InetAddress broadcastAddress = null;
	private List<String> specifiedServerNames = null;

	// This is separate for each search
	private volatile boolean stopRequested = false;
	/**
	 * One socket is shared by both threads. Non-null means a search is running, which is what
	 * isDiscovery and the double-start check test.
	 */
	private DatagramSocket socket = null;
	private UdpRecvThread recvThread = null;
	private UdpSendThread sendThread = null;
	/**
	 * Maps host-id to the send cycles left. The receive thread and setSearchMode reset entries
	 * while the send thread decrements them, so the decrement uses conditional replace and remove.
	 */
	private ConcurrentHashMap<String, Integer> remainingTtls = new ConcurrentHashMap<String, Integer>();
	private ConcurrentHashMap<String, CompanionUtilServerData> servers = new ConcurrentHashMap<String, CompanionUtilServerData>();
	// For WakeUp
	private long searchStartTime = 0L;
	
	private int searchMode = MODE_DISCOVERY;

	/**
	 * No callback is set here. setCallback must be called before startDiscovery.
	 */
	CompanionUtilDiscovery(boolean isEmulator, String broadcastAddress) {
		filter = null;
		specifiedServerNames = null;
		this.isEmulator = isEmulator;
		this.configuredBroadcast = broadcastAddress;
		CompanionLog.logVerbose("######### isEmulator " + isEmulator);
		CompanionLog.logVerbose("######### broadcastAddress " + broadcastAddress);
	}
	
	private void putServer(String guid, CompanionUtilServerData serverData) {
		servers.put(guid, serverData);
	}

	private void putTtl(String guid, Integer ttl) {
		remainingTtls.put(guid, ttl);
	}
	
	/**
	 * For example, MODE_WAKEUP gives 180, and any other mode value falls back to 10.
	 */
	private int getSearchTtl() {
		int ttl = DEFAULT_TTL;
		switch(searchMode) {
		case MODE_DISCOVERY:
		case MODE_LAUNCH:
			ttl = DEFAULT_TTL;
		break;
		case MODE_WAKEUP:
			ttl = WAKEUP_TTL;
		break;
		}
		return ttl;
	}

	/**
	 * Returns true only when broadcastAddress ends up non-null. A failed name lookup or finding no
	 * usable interface returns false.
	 */
	private boolean initBroadcastAddress() {
		CompanionLog.logVerbose("---getBroadCastAddress start----------------------");
		try {
			NetworkInterface network;
			InetAddress ip;
			InetAddress broadcast;

			String wifiIpAddress = callback.getWifiIpAddress();
			String wifiBroadCastAddress = null;

			// The callback may pack "ip,broadcast" into one string. Only then is a fallback
			// broadcast address available.
			if (wifiIpAddress != null && wifiIpAddress.contains(",")) {
				String[] address = wifiIpAddress.split(",");
				wifiIpAddress = address[0];
				wifiBroadCastAddress = address[1];
			}
			CompanionLog.logDebug("wifiIpAddress = " + wifiIpAddress + ", wifiBroadcast=" + wifiBroadCastAddress);
			broadcastAddress = null;
			Enumeration<NetworkInterface> networks = null;
			try {
				networks =NetworkInterface.getNetworkInterfaces();
			} catch (SocketException e) {
				
				// Android Issue 34022
				if (wifiBroadCastAddress != null) {
					CompanionLog.logInfo("Android Issue 34022, use wifiBroadCastAddress");
					broadcastAddress = InetAddress.getByName(wifiBroadCastAddress);
				} else {
					CompanionLog.logError("Android Issue 34022, No wifiBroadCastAddress");
				}
			}
			
			// If wifiIpAddress is null _or_ Android Issue 34022
			if (networks != null) {
				while (networks.hasMoreElements()) {
					network = networks.nextElement();
					Enumeration<InetAddress> inetAddrs = network.getInetAddresses();
					List<InterfaceAddress> interfaceAddresses = network.getInterfaceAddresses();
					broadcast = null;
					// When an interface has several addresses, the last non-null broadcast is the
					// one kept.
					for (int i = 0; i < interfaceAddresses.size(); i++) {
						if (interfaceAddresses.get(i).getBroadcast() != null) {
							broadcast = interfaceAddresses.get(i).getBroadcast();
						}
					}
					if (broadcast == null) {
						String name = network.getDisplayName();
						CompanionLog.logDebug(name + " Broadcast:" + "null");
					} else {
						while (inetAddrs.hasMoreElements()) {
							ip = inetAddrs.nextElement();
							if (ip instanceof Inet4Address){
								String addr = ip.getHostAddress();
								String name = network.getDisplayName();
								CompanionLog.logVerbose(name + " Broadcast:" + broadcast.getHostAddress() + " addr:" + addr);
								// Loopback is skipped, and so is any address other than the Wi-Fi
								// address when that is known. If several interfaces qualify, the
								// last one enumerated wins.
								if ("127.0.0.1".equals(addr) || (wifiIpAddress != null && !wifiIpAddress.equals(addr))) {
									/* skip */
								} else {
									broadcastAddress = broadcast;
								}
							}
						}
					}
				}
			}
	
			if (isEmulator && configuredBroadcast != null && !configuredBroadcast.equals("")) {
				broadcastAddress = InetAddress.getByName(configuredBroadcast);
			}

			if (broadcastAddress == null) {
				CompanionLog.logError("Can not find BroadCastAddress");
				return false;
			}
		} catch (UnknownHostException e) {
			CompanionLog.logError("UnknownHostException : BroadCastAddress getByName");
			return false;
		}
		CompanionLog.logVerbose("---getBroadCastAddress end------------------------");
		return true;
	}

	/**
	 * Matches on the first 9 characters of the title id as a prefix, and the first list entry that
	 * matches is returned. For example, "ABCD12345_00" matches a specified name "ABCD12345_01".
	 * Title ids shorter than 9 characters give null.
	 */
	private String findSpecifiedName(String titleId) {
		if (specifiedServerNames == null || titleId == null || titleId.length() < 9) {
			return null;
		}
		for (int i = 0; i < specifiedServerNames.size(); ++i) {
			String specifiedNmae = specifiedServerNames.get(i);
			if (specifiedNmae.startsWith(titleId.substring(0, 9))) {
				return specifiedNmae;
			}
		}
		return null;
	}

	/**
	 * Checks run in order, so "200 OK" gives RUNNING and "620 ..." gives STANDBY. A line with "OK"
	 * but neither code is also RUNNING, and anything else is UNKNOWN.
	 */
	int getStatus(String pkt) {
		int ret = STATUS_RUNNING;
		String resp = searchItem(pkt, "HTTP/1.1").trim();
		if( resp.contains("200")) {
			/*do nothing */
		} else if( resp.contains("620")) {
			ret = STATUS_STANDBY;
		} else if ( resp.contains("OK")) {
			/*do nothing */
		} else {
			ret = STATUS_UNKNOWN;
		}
		return ret;
	}

	synchronized boolean isDiscovery() {
		return (socket != null);
	}

	/**
	 * Returns the text after the key up to the line end, without trimming. When '\r' is present it
	 * takes priority: "host-name:abc\r\n" yields "abc". It returns null when the key is absent or
	 * no line end follows it.
	 */
	String searchItem(String pkt, String item) {
		if (pkt.contains(item)) {
			String rest = pkt.substring(pkt.indexOf(item) + item.length());
			String line = null;
			if (rest.indexOf('\n') >= 0)
				line = rest.substring(0, rest.indexOf('\n'));
			if (rest.indexOf('\r') >= 0)
				line = rest.substring(0, rest.indexOf('\r'));
			item = line;
		} else {
			item = null;
		}
		return item;
	}

	void setCallback(ICompanionUtilDiscoveryCallback callback) {
		this.callback = callback;
	}

	/**
	 * An empty filter counts as no filter.
	 */
	void setFilter(String f) {
		if (f == null || f.isEmpty()) {
			filter = null;
		} else {
			filter = f;
		}
	}
	
	/* set Search Mode when you launch or wake up the console */
	void setSearchMode(int mode) {
		this.searchMode = mode;
		
		// Existing hosts get the new mode's full TTL at once, so switching to wake-up extends the
		// time before they are dropped.
		for (Map.Entry<String, Integer> entry : remainingTtls.entrySet()) {
			remainingTtls.put(entry.getKey(), getSearchTtl() );
		}
		// Starts the 30 s clock that the receive thread uses for standby hosts in wake-up mode.
		if (searchMode == MODE_WAKEUP) {
			searchStartTime = System.currentTimeMillis();
		}
	}


	synchronized boolean startDiscovery() {
		return startDiscovery(null);
	}

	/**
	 * Method for starting Discovery process
	 */
	synchronized boolean startDiscovery(List<String> serverNames) {
		// Each start clears the hosts and TTLs of the last search and resets the mode to
		// MODE_DISCOVERY.
		boolean isSuccess = false;
		CompanionLog.logDebug("startDiscovery called");
		if (socket != null) {
			CompanionLog.logError("startDiscovery called twice");
			
		} else if (initBroadcastAddress()==false) {
			CompanionLog.logWarn("Can not get BroadCastAddress");
			
		} else {
			searchStartTime = System.currentTimeMillis();
			remainingTtls.clear();
			servers.clear();

			try {
				searchMode = MODE_DISCOVERY;
				socket = new DatagramSocket();
				// Bounds each receive to 2 s so the receive loop can see stopRequested even when
				// no reply arrives.
				socket.setSoTimeout(2000);// 2000 = 2sec
				socket.setBroadcast(true);
			} catch (SocketException ex) {
				CompanionLog.logError("startDiscovery Exception[" + ex.getClass() + "]");
				socket = null;
				return isSuccess;
			}
			// Copied so later changes to the caller's list don't affect matching.
			specifiedServerNames = null;
			if (serverNames != null) {
				specifiedServerNames = new ArrayList<String>(serverNames);
			}

			sendThread = new UdpSendThread();
			recvThread = new UdpRecvThread();
			// Must be cleared before the threads start, or a stop from an earlier search would end
			// both loops at once.
			stopRequested = false;
			sendThread.start();
			recvThread.start();
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
	 * Method for stopping Discovery process
	 */
	synchronized void stopDiscovery() {
		CompanionLog.logDebug("stopDiscovery called");
		if (stopRequested) {
			CompanionLog.logDebug("stopDiscovery called twice (but no problem)");
		} else {
			// Closing the socket unblocks a pending receive. The joins then wait for both threads
			// to exit before the socket is cleared.
			stopRequested = true;
			if (sendThread != null) {
				sendThread.interrupt();
			}
			if (recvThread != null) {
				recvThread.interrupt();
			}
			if (socket != null) {
				socket.close();
			}
			try {
				if (sendThread != null) {
					sendThread.join();
				}
				if (recvThread != null) {
					recvThread.join();
				}
			} catch (InterruptedException ex) {

			}
			// Cleared only after the joins, so isDiscovery reports false once both threads have
			// stopped.
			socket = null;
		}
	}
	
	/** Class for sending UDP packets */
	final class UdpSendThread extends java.lang.Thread {
		@Override
		public final void run() {
			try {
				// A fixed search datagram, sent unchanged on every cycle.
				byte sendData[] = { 0x53,0x52,0x43,0x48,0x20,0x2A,0x20,0x48,0x54,0x54,0x50,0x2F,0x31,0x2E,0x31,0x0A,
									0x64,0x65,0x76,0x69,0x63,0x65,0x2D,0x64,0x69,0x73,0x63,0x6F,0x76,0x65,0x72,0x79,
									0x2D,0x70,0x72,0x6F,0x74,0x6F,0x63,0x6F,0x6C,0x2D,0x76,0x65,0x72,0x73,0x69,0x6F,
									0x6E,0x3A,0x30,0x30,0x30,0x32,0x30,0x30,0x32,0x30,0x0A};
				CompanionLog.logDebug("UDP Broadcast = " + broadcastAddress.getHostAddress());

				// The send loop ends on stop, through the InterruptedException from sleep. A send
				// that fails (a brief network loss, or the socket closed by stop) only skips that
				// search, so the TTLs keep running.
				DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, broadcastAddress, DISCOVERY_PORT);
				while (!stopRequested) {
					try {
						socket.send(sendPacket);
						CompanionLog.logDebug("Send Search");
					} catch (IOException ex) {
						CompanionLog.logDebug("UdpSendThread send Exception[" + ex.getClass() + "]");
					}
					// An interrupt from stopDiscovery throws here and leaves the loop through the
					// outer catch.
					sleep(SEND_INTERVAL_MS);
					ArrayList<String> delList = new ArrayList<String>();
					// Example: a TTL of 2 becomes 1 on this pass. On the next pass it would reach
					// 0, so the host is listed for removal.
					for (Map.Entry<String, Integer> entry : remainingTtls.entrySet()) {
						int remainingTtl = entry.getValue() - 1;
						if (remainingTtl <= 0) {
							delList.add(entry.getKey());
						} else {
							// Only if no reply refreshed the TTL since it was read.
							remainingTtls.replace(entry.getKey(), entry.getValue(), remainingTtl);
						}
					}
					for (String serverGuid : delList) {
						// A console whose reply refreshed its TTL since it expired (its last TTL
						// was 1) is kept.
						if (!remainingTtls.remove(serverGuid, 1)) {
							continue;
						}
						// The data is looked up before removal so the callback receives the host's
						// last known record.
						callback.deleteServer(servers.get(serverGuid));
						servers.remove(serverGuid);
						CompanionLog.logVerbose("UdpSendThread del[" + serverGuid + "]");
					}
				}
			} catch (Exception ex) {
				CompanionLog.logDebug("UdpSendThread Exception[" + ex.getClass() + "]");
			}
		}
	}

	/** Class for receiving UDP packets */
	final class UdpRecvThread extends java.lang.Thread {
		@Override
		public final void run() {
			long nowTime;
			boolean callbackDone;
			// One buffer is reused for every reply.
			byte data[] = new byte[RECEIVE_BUFFER_SIZE];
			DatagramPacket recvPacket = new DatagramPacket(data, data.length);
			while (!stopRequested) {
				try {
					// receive shrinks the packet length to the size of the last datagram.
					// Resetting the data restores the full 1024-byte capacity before the next
					// receive.
					recvPacket.setData(data);
					socket.receive(recvPacket);
					// hex dump of the received packet when verbose level 2 is enabled
					if (CompanionLogger.getInstance().isVerboseEnabled(CompanionLogger.VERBOSE)) {
						byte[] out = recvPacket.getData();
						int recvLen = recvPacket.getLength();
						CompanionLog.logVerbose("packetLength:" + recvLen);
						for (int i = 0; i < recvLen; i++) {
							System.out.print(String.format("%02x ", out[i]));
							if (i % 8 == 7) {
								CompanionLog.logVerbose("");
							}
						}
						CompanionLog.logVerbose("");
						CompanionLog.logVerbose("----------------------------");
					}
					// Read before parsing, for the wake-up 30 s comparison below.
					nowTime = System.currentTimeMillis();
					String sAddress = recvPacket.getAddress().getHostAddress();
					// Only the received length is decoded, so bytes left from a longer earlier
					// reply are ignored.
					String pkt = new String(recvPacket.getData(), 0, recvPacket.getLength(), "UTF-8");
					CompanionLog.logVerbose(pkt);
					String deviceName = searchItem(pkt, "host-name:");
					String guid = searchItem(pkt, "host-id:");
					// A reply without a parseable port throws, and that packet is skipped by the
					// catch below.
					int port = Integer.parseInt(searchItem(pkt, "host-request-port:"));
					String runningAppName = searchItem(pkt, "running-app-name:");
					String gameNpTitleId = searchItem(pkt, "running-app-titleid:");
					String connectableNpTitleId = findSpecifiedName(gameNpTitleId);
					int status = getStatus(pkt);
					// Only the device name is filtered. A reply without host-name passes any
					// filter.
					if (filter != null && deviceName != null && !deviceName.contains(filter)) {
						CompanionLog.logDebug("ignore:" + deviceName);
						continue;
					}
					callbackDone = false;
					// Hosts are keyed by host-id, so a host that changes its address is updated,
					// not added again.
					if (servers.containsKey(guid) == false) {
						CompanionUtilServerData sd = new CompanionUtilServerData(guid, deviceName, sAddress, port, status);
						sd.setRunningAppName(runningAppName);
						sd.setConnectableGameNpTitleId(connectableNpTitleId);
						callback.addServer(sd);
						callbackDone = true;
						putTtl(guid, getSearchTtl());
						putServer(guid, sd);
					} else {
						// Every reply refreshes the TTL, even when nothing reported has changed.
						putTtl(guid, getSearchTtl());
						CompanionUtilServerData sd = servers.get(guid);
						String oldAppName = sd.getRunningAppName();
						String oldConnectableGameNpTitleId = sd.getConnectableGameNpTitleId();
						sd.setRunningAppName(runningAppName);
						sd.setConnectableGameNpTitleId(connectableNpTitleId);
						// The old app name and title id were saved before the new values were
						// stored, and are compared here. changeServer fires on a status, app-name
						// or title-id change.
						if (sd.getStatus() != status) {
							sd.setStatus(status);
							callbackDone = true;
						} else if ((oldAppName != null && runningAppName != null && !oldAppName.equals(runningAppName))
								|| (oldAppName != null && runningAppName == null)
								|| (oldAppName == null && runningAppName != null)) {
							callbackDone = true;
						} else if ((oldConnectableGameNpTitleId != null && connectableNpTitleId != null && !oldConnectableGameNpTitleId.equals(connectableNpTitleId))
								|| (oldConnectableGameNpTitleId != null && connectableNpTitleId == null)
								|| (oldConnectableGameNpTitleId == null && connectableNpTitleId != null)) {
							callbackDone = true;
						} else if (sd.getStatus() == STATUS_STANDBY && searchMode == MODE_WAKEUP && nowTime - searchStartTime >= 30 * 1000) {
							// Once 30 s have passed since the wake-up mode began, a host still in
							// standby is reported on every reply.
							callbackDone = true;
						}

						if (callbackDone) {
							callback.changeServer(sd);
						}
					}
				} catch (Exception ex) {
					// Any failure, including the timeout every 2 s, only skips this packet. The
					// loop ends when stopRequested is set.
					CompanionLog.logDebug("UdpReceiveThread Exception[" + ex.getClass() + "]");
				}
			}
		}
	}
}
