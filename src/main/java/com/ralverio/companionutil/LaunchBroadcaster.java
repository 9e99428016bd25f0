package com.ralverio.companionutil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class LaunchBroadcaster {
	private  static final int SEND_INTERVAL_MS = 2000;
	private static boolean DEBUG = false;
	private static String libraryName = "com.ralverio.companionutil.libscecommunication";
	private static String buildType = "release";
	private static String versionName = "";
	private static int revision = -1;
	private static String buildInfo = "";
	
	private DatagramSocket socket = null;
	private LaunchSendThread sendThread = null;
	private volatile boolean stopRequested = false;

	/*
	 * Sends launch packets to the host until stop is requested.
	 */
	final class LaunchSendThread extends Thread{
		private LaunchBroadcaster launcher = null;
		
		private LaunchSendThread(){
			this.launcher = LaunchBroadcaster.this;
		}
		
		@Override
		public final void run(){
			try {
				while (!this.launcher.stopRequested){
					byte[] sendData = new byte[] { 0x4c, // L
							0x41, // A
							0x55, // U
							0x4e, // N
							0x43, // C
							0x48, // H
							0x20, // (blank)
							0x2a, // *
							0x20, // (blank)
							0x48, // H
							0x54, // T
							0x54, // T
							0x50, // P
							0x2f, // /
							0x31, // 1
							0x2e, // .
							0x31, // 1
							0x0a, // (new line)
							0x64, // d
							0x65, // e
							0x76, // v
							0x69, // i
							0x63, // c
							0x65, // e
							0x2d, // -
							0x64, // d
							0x69, // i
							0x73, // s
							0x63, // c
							0x6f, // o
							0x76, // v
							0x65, // e
							0x72, // r
							0x79, // y
							0x2d, // -
							0x70, // p
							0x72, // r
							0x6f, // o
							0x74, // t
							0x6f, // o
							0x63, // c
							0x6f, // o
							0x6c, // l
							0x2d, // -
							0x76, // v
							0x65, // e
							0x72, // r
							0x73, // s
							0x69, // i
							0x6f, // o
							0x6e, // n
							0x3a, // :
							0x30, // 0
							0x30, // 0
							0x30, // 0
							0x32, // 2
							0x30, // 0
							0x30, // 0
							0x32, // 2
							0x30, // 0
							0x0a }; // (new line)

					InetAddress address = InetAddress.getByName(launcher.host);

					DatagramPacket packet = new DatagramPacket(sendData,sendData.length,address,this.launcher.port);

					launcher.socket.send(packet);

					// Packets repeat every 2 s until stopRequested is seen, so a stop can take up
					// to one interval to land.
					Thread.sleep(SEND_INTERVAL_MS);
				}
			}catch(Exception e){
				CompanionLog.logError("LaunchSendThread.run() "+e.getClass());
			}
			if (this.launcher.socket != null) {
				this.launcher.socket.close();
			}
		}

	}

	private String host = null;
	private int port;

	public LaunchBroadcaster(){
	}
	
	public LaunchBroadcaster( String host, int port){
		CompanionLog.logVerbose("Call Launch constructor");
		this.host = host;
		// Launch requests always go to port 987.
		this.port = CompanionUtilDiscovery.DISCOVERY_PORT;
	}

	/*
	 * Start the thread that sends launch packets.
	 */
	final public void startLaunch() {
		try{
			this.socket = new DatagramSocket();
			// If socket creation fails, the thread still starts and fails at send.
			this.socket.setSoTimeout(1000);
		}catch(SocketException e){
			CompanionLog.logDebug("startLaunch Exception["+e.getClass()+"]");
		}

		this.sendThread = new LaunchSendThread();
		this.sendThread.start();
	}
	final public void stopLaunch() {

		// The flag is volatile, so the send thread sees it without locking.
		this.stopRequested = true;
		/* Waiting for thread to die. */
		try {
			// Throws NullPointerException if startLaunch was never called.
			this.sendThread.join();
		} catch(InterruptedException e) {
			
		}
		if(socket != null){
			// The socket may already be closed by the thread; DatagramSocket.close is idempotent.
			this.socket.close();
		}
	}
}
