/*
 * Sends a fixed text wake-up message to a host and port over UDP, repeating it on a background
 * thread. The constructor builds the message bytes once, from the stored application info and the
 * given credential. startWakeup opens a socket and starts the sender thread; stopWakeup sets the
 * shared volatile stop flag, waits for the thread to end and closes the socket. The thread and the
 * two synchronized methods share the socket, the stop flag and the packet.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class CompanionUtilWakeup {

    private static final int SEND_INTERVAL_MS = 2000;  // 2 sec
    private volatile boolean stopped = false;
    private DatagramSocket socket = null;
    private WakeupSendThread sendThread = null;
    private String host;
    private int port;

    /**
     * The payload of this instance, with the credential it was made for.
     */
    private byte[] packet;

    public CompanionUtilWakeup(String host, int port, String userCredential) {
        this.host = host;
        this.port = port;
        String responseString;

        // Only the low four bits of the stored info choose the app-type header: 0 gives "c" and
        // anything else gives "g". For example, info 0x30 masks to 0 and gives "c", while 0x12
        // masks to 2 and gives "g".
        switch ((CompanionUtilStoreApplicationInfo.getInstance().getInfo() & 0xf)) {
            case 0:
                responseString =
                        "WAKEUP * HTTP/1.1\n"
                                + "client-type:a\n"
                                + "auth-type:C\n"
                                + "model:a\n"
                                + "app-type:c\n"
                                + "user-credential:"
                                + userCredential
                                + "\n"
                                + "device-discovery-protocol-version:00020020\n";
                break;
            default:
                responseString =
                        "WAKEUP * HTTP/1.1\n"
                                + "client-type:a\n"
                                + "auth-type:C\n"
                                + "model:a\n"
                                + "app-type:g\n"
                                + "user-credential:"
                                + userCredential
                                + "\n"
                                + "device-discovery-protocol-version:00020020\n";
                break;
        }
        try {
            // getBytes with a charset name declares a checked exception, hence the catch; the
            // fallback is an empty packet.
            packet = responseString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            CompanionLog.logError("responseString is UnsupportedEncoding");
            packet = new byte[0];
        }
    }

    public byte[] getPacket() {
        return packet;
    }

    synchronized void startWakeup() {
        CompanionLog.logDebug("startWakeup");
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(1000); // 1000ms
        } catch (SocketException e) {
            CompanionLog.logError("CompanionUtilWakeup.startWakeup() " + e.getClass());
        }
        this.stopped = false;
        sendThread = new WakeupSendThread();
        sendThread.start();
    }

    synchronized void stopWakeup() {
        CompanionLog.logDebug("stopWakeup called");
        if (stopped) {
            CompanionLog.logDebug("stopWakeup called twice (but no problem)");
        } else {
            stopped = true;
            try {
                // The thread checks stopped only after its two-second sleep, so this join can
                // block for about two seconds.
                sendThread.join();
            } catch (InterruptedException e) {
                // NOOP
            }
            if (socket != null) {
                socket.close();
            }
            socket = null;
        }
    }

    final class WakeupSendThread extends java.lang.Thread {

        @Override
        public final void run() {
            try {
                // Sends at most 15 datagrams, one per two-second cycle, so sending spans about 28
                // seconds; after that the loop only sleeps until stopWakeup is called.
                int count = 15;
                while (!stopped) {
                    if (count > 0) {
                        count--;
                        // The host name is resolved again for every send.
                        InetAddress inetAddress = InetAddress.getByName(host);
                        DatagramPacket wakeupPacket =
                                new DatagramPacket(packet, packet.length, inetAddress, port);
                        CompanionLog.logDebug("Send Wakeup");
                        socket.send(wakeupPacket);
                    }
                    Thread.sleep(SEND_INTERVAL_MS);
                }
            } catch (Exception e) {
                // Any exception, such as an interrupt during sleep or a failed resolve or send,
                // ends the thread early and is only logged.
                CompanionLog.logDebug("WakeupSendThread.run() " + e.getClass());
            }
            // Both this thread and stopWakeup close the socket; calling close on an already closed
            // DatagramSocket has no effect.
            if (socket != null) {
                socket.close();
            }
        }
    }
}
