/*
 * Runs one client session over a socket. The constructor builds eight handlers and shares one list
 * of them, plus the socket, with every handler and with the socket itself. startSession starts
 * three threads that loop while a shared AtomicFlag stays false. The dispatcher reads raw bytes,
 * turns each read into a typed packet and puts it on a bounded queue. The queue-draining thread
 * connects, triggers login and passes each queued packet to every handler in list order. The
 * polling thread requests client status every ten seconds, and the other methods forward app
 * commands as one event to one handler.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

public class CompanionUtilSession
{
    /**
     * Kept as separate fields so commands can go straight to one handler, while the same objects
     * also sit in handlers for packet delivery.
     */
    private BaseSession loginHandler;
    private BaseSession bootHandler;
    private BaseSession oskHandler;
    private BaseSession statusHandler;
    private CompanionUtilSessionStandbyHandler standbyHandler;
    private CompanionUtilSessionRemoteControlHandler remoteControlHandler;
    private CompanionUtilSessionMiscHandler miscHandler;
    private CompanionUtilSessionCommentViewerHandler commentViewerHandler;
    private CompanionUtilDebugSetting debugSetting;
    private SocketManager socket;
    /**
     * Bounded to 100 packets in the constructor; when it is full, the dispatcher's put blocks and
     * no more bytes are read until the draining thread takes one.
     */
    private LinkedBlockingQueue<CompanionUtilPacket> packetQueue;
    /**
     * The order here is the order in which every packet is offered to handlers; the same list
     * object is shared with each handler and with the socket, so adding or reordering entries
     * changes all of them.
     */
    private ArrayList<BaseSession> handlers;
    /**
     * Size of the dispatcher's read buffer, so one read yields at most 5120 bytes, and each read
     * is parsed as one packet.
     */
    private static int bufferSize = 5120;
    private CompanionUtilSession.DispatcherThread dispatcherThread;
    private CompanionUtilSession.SendThread sendThread;
    private CompanionUtilSession.PollingThread pollingThread;
    /**
     * While this reads false, all three thread loops keep running; it is reset to false at
     * construction and handed to the socket in startSession.
     */
    private AtomicFlag sessionState;
    private ICompanionUtilSessionCallback callback;

    CompanionUtilSession(String host, int port) {
        this.dispatcherThread = null;
        this.sendThread = null;
        this.pollingThread = null;
        this.sessionState = new AtomicFlag();
        this.loginHandler = new CompanionUtilSessionLoginHandler();
        this.bootHandler = new CompanionUtilSessionBootHandler();
        this.oskHandler = new CompanionUtilSessionOskHandler();
        this.statusHandler = new CompanionUtilSessionStatusHandler();
        this.standbyHandler = new CompanionUtilSessionStandbyHandler();
        this.remoteControlHandler = new CompanionUtilSessionRemoteControlHandler();
        this.miscHandler = new CompanionUtilSessionMiscHandler();
        this.commentViewerHandler = new CompanionUtilSessionCommentViewerHandler();
        this.debugSetting = null;
        this.socket = null;
        this.packetQueue = new LinkedBlockingQueue(100);
        this.sessionState.tryResetFalse();
        this.handlers = new ArrayList();
        this.handlers.add(this.loginHandler);
        this.handlers.add(this.bootHandler);
        this.handlers.add(this.oskHandler);
        this.handlers.add(this.statusHandler);
        this.handlers.add(this.standbyHandler);
        this.handlers.add(this.remoteControlHandler);
        this.handlers.add(this.miscHandler);
        this.handlers.add(this.commentViewerHandler);
        this.socket = new SocketManager(host, port);
        // Each handler first gets event -1 with no argument, then is linked to the shared list and
        // the socket; the socket gets the same list as its processors.
        Iterator<BaseSession> handlerIterator = this.handlers.iterator();

        while(handlerIterator.hasNext()) {
            BaseSession handler = handlerIterator.next();
            handler.handleEvent(-1, null);
            handler.sessionList = this.handlers;
            handler.owner = this.socket;
        }

        this.socket.processors = this.handlers;
    }

    /**
     * Call after setCallback: debug settings are only loaded when a callback is set, and the
     * dispatcher thread reports a failed connect through it. When a debug setting has a version
     * other than INVALID_VERSION, that version reaches the login handler before any thread starts,
     * so before the login the draining thread triggers.
     */
    void startSession() {
        CompanionLog.logInfo("startSession start");
        if(this.callback != null) {
            this.debugSetting = this.callback.loadDebugSettings();
            if(this.debugSetting != null && this.debugSetting.isDebug() && this.debugSetting.getApplicationVersion() != CompanionUtilDebugSetting.INVALID_VERSION) {
                this.loginHandler.handleEvent(CompanionUtilSessionLoginHandler.COMMAND_APP_VERSION, Integer.valueOf(this.debugSetting.getApplicationVersion()));
            }
        }

        // debugSetting may still be null here, when there is no callback or the callback returned
        // null, and is passed on as is.
        this.socket.setDebugSetting(this.debugSetting);
        this.socket.setSessionController(this.sessionState);
        this.dispatcherThread = new CompanionUtilSession.DispatcherThread();
        this.sendThread = new CompanionUtilSession.SendThread();
        this.pollingThread = new CompanionUtilSession.PollingThread();
        // The socket receives all three threads before any of them is started.
        ArrayList threads = new ArrayList();
        threads.add(this.dispatcherThread);
        threads.add(this.sendThread);
        threads.add(this.pollingThread);
        this.socket.setThreads(threads);
        this.dispatcherThread.start();
        this.sendThread.start();
        this.pollingThread.start();
    }

    /**
     * The login handler receives COMMAND_STOP before the socket is closed; close gets null rather
     * than a calling thread, whereas the threads pass themselves.
     */
    void stopSession() {
        CompanionLog.logInfo("stopSession start");
        this.loginHandler.handleEvent(CompanionUtilSessionLoginHandler.COMMAND_STOP, null);
        this.socket.close(null);
    }

    /**
     * This and the command methods below only log and forward one command id, with an optional
     * argument, to a single handler; all further work happens inside that handler's handleEvent.
     */
    void retryLogin() {
        CompanionLog.logInfo("retryLogin start");
        this.loginHandler.handleEvent(CompanionUtilSessionLoginHandler.COMMAND_RETRY_LOGIN, null);
    }

    void logout() {
        CompanionLog.logInfo("logout start");
        this.loginHandler.handleEvent(CompanionUtilSessionLoginHandler.COMMAND_LOGOUT, null);
    }

    void gameBootReset() {
        CompanionLog.logInfo("gameBootReset start");
        this.bootHandler.handleEvent(CompanionUtilSessionBootHandler.COMMAND_BOOT_RESET, null);
    }

    void sendClientStatus() {
        CompanionLog.logInfo("sendClientStatus start");
        this.statusHandler.handleEvent(CompanionUtilSessionStatusHandler.COMMAND_CLIENT_STATUS, null);
    }

    void gameBoot(ArrayList<String> list) {
        CompanionLog.logInfo("sendCommand start");
        this.bootHandler.handleEvent(CompanionUtilSessionBootHandler.COMMAND_BOOT, list);
    }

    void gameBoot2(Object param) {
        CompanionLog.logInfo("sendCommand start");
        this.bootHandler.handleEvent(CompanionUtilSessionBootHandler.COMMAND_BOOT2, param);
    }

    void bootDialogCancel2(Object param) {
        CompanionLog.logInfo("bootDialogCancel2 start");
        this.bootHandler.handleEvent(CompanionUtilSessionBootHandler.COMMAND_BOOT_DIALOG_CANCEL2, param);
    }

    void oskStart() {
        CompanionLog.logInfo("oskStart start");
        this.oskHandler.handleEvent(CompanionUtilSessionOskHandler.COMMAND_START, null);
    }

    void oskChgStr(Object param) {
        CompanionLog.logInfo("oskChgStr start");
        this.oskHandler.handleEvent(CompanionUtilSessionOskHandler.COMMAND_CHANGE_STRINGS, param);
    }

    void oskControl(Object param) {
        CompanionLog.logInfo("oskControl start");
        this.oskHandler.handleEvent(CompanionUtilSessionOskHandler.COMMAND_CONTROL, param);
    }

    void commentViewerStartRequest(Object param) {
        CompanionLog.logInfo("commentViewerStartRequest start");
        this.commentViewerHandler.handleEvent(CompanionUtilSessionCommentViewerHandler.COMMAND_START_REQUEST, param);
    }

    void commentViewerEvent(Object param) {
        CompanionLog.logInfo("commentViewerEvent start");
        this.commentViewerHandler.handleEvent(CompanionUtilSessionCommentViewerHandler.COMMAND_EVENT, param);
    }

    void commentViewerSendComment(Object param) {
        CompanionLog.logInfo("commentViewerSendComment start");
        this.commentViewerHandler.handleEvent(CompanionUtilSessionCommentViewerHandler.COMMAND_SEND_COMMENT, param);
    }

    void remoteControlRequest(Object param) {
        CompanionLog.logInfo("remoteControlRequest start");
        this.remoteControlHandler.handleEvent(CompanionUtilSessionRemoteControlHandler.COMMAND_REMOTE_STATUS, param);
    }

    void standbyRequest() {
        CompanionLog.logInfo("standbyRequest start");
        this.standbyHandler.handleEvent(CompanionUtilSessionStandbyHandler.COMMAND_STANDBY_REQUEST, null);
    }

    void standbyResetRequest() {
        CompanionLog.logInfo("standbyResetRequest start");
        this.standbyHandler.handleEvent(CompanionUtilSessionStandbyHandler.COMMAND_STANDBY_RESET, null);
    }

    boolean isSocketAlive() {
        return this.socket.isAlive();
    }

    /**
     * Stores the callback here for startSession and the dispatcher, and copies it to every handler
     * in the list and to the socket.
     */
    void setCallback(ICompanionUtilSessionCallback callback) {
        this.callback = callback;
        Iterator<BaseSession> handlerIterator = this.handlers.iterator();

        while(handlerIterator.hasNext()) {
            BaseSession handler = handlerIterator.next();
            handler.callback = callback;
        }

        this.socket.setCallback(callback);
    }

    /**
     * Sends a client-status request as soon as it starts and then every pollIntervalMs (10000 ms)
     * until the flag turns true or the thread is interrupted; it does not wait for the connect or
     * login done by the other threads.
     */
    final class PollingThread extends Thread
    {
        private final CompanionUtilSession session;
        private static final int pollIntervalMs = 10000;

        private PollingThread() {
            this.session = CompanionUtilSession.this;
        }

        public final void run() {
            // The flag is checked only between sleeps, so ending this loop can take up to ten
            // seconds unless the thread is interrupted.
            while(this.session.sessionState.isFalse()) {
                try {
                    this.session.sendClientStatus();
                    sleep(pollIntervalMs);
                } catch (InterruptedException e) {
                    CompanionLog.logInfo("PolingThread Exception = " + e + "[" + e.getMessage() + "]");
                    return;
                }
            }

        }
    }

    /**
     * Despite its name, this thread connects, starts login and then consumes the received-packet
     * queue, running each handler's handlePacket on this thread.
     */
    final class SendThread extends Thread
    {
        private final CompanionUtilSession session;

        private SendThread() {
            this.session = CompanionUtilSession.this;
        }

        public final void run() {
            CompanionLog.logInfo("SendThread start");

            try {
                // A failed connect returns from inside the try, so the close at the end of run is
                // not reached on that path.
                if(!this.session.socket.connect()) {
                    return;
                }

                // Login starts only once connect has returned true on this thread.
                this.session.loginHandler.handleEvent(CompanionUtilSessionLoginHandler.COMMAND_LOGIN, null);

                // Hand every queued packet to all handlers
                while(this.session.sessionState.isFalse()) {
                    // take blocks until the dispatcher queues a packet, so after the flag turns
                    // true this loop ends only once another packet arrives or the thread is
                    // interrupted.
                    CompanionUtilPacket packet = this.session.packetQueue.take();
                    CompanionLog.logDebug("packet take id[" + packet.getID() + "]");
                    Iterator<BaseSession> handlerIterator = this.session.handlers.iterator();

                    while(handlerIterator.hasNext()) {
                        BaseSession handler = handlerIterator.next();
                        // Each handler sees every packet whatever its id; a handler that throws
                        // ends the loop through the catches below, which leads to the socket being
                        // closed.
                        handler.handlePacket(packet);
                    }
                }
            } catch (InterruptedException e) {
                CompanionLog.logInfo("SendThread InterruptedException = " + e.getMessage());
            } catch (Exception e) {
                CompanionLog.logWarn("SendThread " + e.getClass() + " = " + e.getMessage());
            }

            // Reached after the loop ends, after an interrupt or after any other exception; the
            // thread passes itself to close.
            this.session.socket.close(this);
        }
    }

    /**
     * Reads from the socket, builds a typed packet from each read and queues it for the draining
     * thread; it ends when the flag turns true or a read returns a negative length, closing the
     * socket with itself as the argument.
     */
    final class DispatcherThread extends Thread
    {
        private final CompanionUtilSession session;

        private DispatcherThread() {
            this.session = CompanionUtilSession.this;
        }

        public final void run() {
            CompanionLog.logInfo("start DispatcherThread");
            // Allocated once and reused for every read.
            byte[] readBuffer = new byte[bufferSize];
            if(!this.session.socket.connect()) {
                // A failed connect is reported as a login result with ERR_NO_RESPONSE, and the
                // thread ends after closing the socket.
                this.session.callback.loginResultCallback(new CompanionUtilPacketLoginResult(CompanionUtilPacket.ERR_NO_RESPONSE, 0));
                this.session.socket.close(this);
            } else {
                // The outer loop runs only once: leaving the inner loop always reaches the close
                // and return below.
                while(true) {
                    while(this.session.sessionState.isFalse()) {
                        try {
                            int length = this.session.socket.read(readBuffer);
                            // A negative length ends reading; a length of 0 to 7 falls through and
                            // is ignored, because fewer than 8 bytes can't hold the 4-byte id read
                            // at offset 4.
                            if(length < 0) {
                                break;
                            }

                            CompanionLog.logInfo("Recv: packet any");
                            if(length >= 8) {
                                // Copies exactly the bytes read into a new buffer, so the packet
                                // is unaffected by the next read into readBuffer. Each read is
                                // treated as one whole packet: data split across reads, or two
                                // packets in one read, are not separated here.
                                ByteBuffer buffer = ByteBuffer.allocate(length);
                                buffer.put(ByteBuffer.wrap(readBuffer, 0, length));
                                // The byte order is set before the absolute getInt below and does
                                // not affect the bytes already copied; the buffer's position is at
                                // its end when it is passed to the packet constructors.
                                buffer.order(ByteOrder.LITTLE_ENDIAN);
                                CompanionUtilPacket packet = null;
                                // Packet type is the little-endian int at offset 4
                                switch(buffer.getInt(CompanionUtilPacket.POSITION_ID)) {
                                // Buffer-size and screenshot results are only logged as warnings
                                // and not queued, the same as unknown ids.
                                case CompanionUtilPacket.ID_BUFFER_SIZE_RESULT:
                                    packet = null;
                                    CompanionLog.logWarn("Recv: packet BufferSizeResult");
                                    break;
                                case CompanionUtilPacket.ID_LOGIN_RESULT:
                                    CompanionLog.logInfo("Recv: packet LoginResult");
                                    packet = new CompanionUtilPacketLoginResult(buffer);
                                    break;
                                case CompanionUtilPacket.ID_SCREEN_SHOT_RESULT:
                                    packet = null;
                                    CompanionLog.logWarn("Recv: packet ScreenShotResult");
                                    break;
                                case CompanionUtilPacket.ID_BOOT_RESULT:
                                    CompanionLog.logInfo("Recv: packet BootResult");
                                    packet = new CompanionUtilPacketBootResult(buffer);
                                    break;
                                case CompanionUtilPacket.ID_OSK_START_RESULT:
                                    CompanionLog.logInfo("Recv: packet PacketOSKStartResult");
                                    packet = new CompanionUtilPacketOSKStartResult(buffer);
                                    break;
                                case CompanionUtilPacket.ID_OSK_CHANGE_STRINGS:
                                    CompanionLog.logInfo("Recv: packet PacketOSKChangeStrings");
                                    packet = new CompanionUtilPacketOSKChangeStrings(buffer);
                                    break;
                                case CompanionUtilPacket.ID_OSK_CONTROL:
                                    CompanionLog.logInfo("Recv: packet OSKControl");
                                    packet = new CompanionUtilPacketOSKControl(buffer);
                                    break;
                                case CompanionUtilPacket.ID_SERVER_STATUS:
                                    CompanionLog.logInfo("Recv: packet ServerStatus");
                                    packet = new CompanionUtilPacketServerStatus(buffer);
                                    break;
                                case CompanionUtilPacket.ID_HTTPD_STATUS:
                                    CompanionLog.logInfo("Recv: packet HttpdStatus");
                                    packet = new CompanionUtilPacketHttpdStatus(buffer);
                                    break;
                                case CompanionUtilPacket.ID_SCREEN_STATUS:
                                    CompanionLog.logInfo("Recv: packet ScreenStatus");
                                    packet = new CompanionUtilPacketScreenStatus(buffer);
                                    break;
                                case CompanionUtilPacket.ID_STANDBY_RESULT:
                                    CompanionLog.logInfo("Recv: packet StandbyResult");
                                    packet = new CompanionUtilPacketStandbyResult(buffer);
                                    break;
                                case CompanionUtilPacket.ID_LOGOUT_RESULT:
                                    CompanionLog.logInfo("Recv: packet LogoutResult");
                                    packet = new CompanionUtilPacketLogoutResult(buffer);
                                    break;
                                case CompanionUtilPacket.ID_BOOT_RESULT2:
                                    CompanionLog.logInfo("Recv: packet BootResult2");
                                    packet = new CompanionUtilPacketBootResult2(buffer);
                                    break;
                                case CompanionUtilPacket.ID_COMMENT_VIEWER_START_RESULT:
                                    CompanionLog.logInfo("Recv: packet CommentViewerStartResult");
                                    packet = new CompanionUtilPacketCommentViewerStartResult(buffer);
                                    break;
                                case CompanionUtilPacket.ID_COMMENT_VIEWER_NEW_COMMENT:
                                    CompanionLog.logInfo("Recv: packet commentViewerNewComment");
                                    packet = new CompanionUtilPacketCommentViewerNewComment(buffer);
                                    break;
                                case CompanionUtilPacket.ID_COMMENT_VIEWER_NEW_COMMENT_HALF:
                                    CompanionLog.logInfo("Recv: packet CommentViewerNewComment2");
                                    packet = new CompanionUtilPacketCommentViewerNewCommentHalf(buffer);
                                    break;
                                case CompanionUtilPacket.ID_COMMENT_VIEWER_EVENT:
                                    CompanionLog.logInfo("Recv: packet CommentViewerEvent");
                                    packet = new CompanionUtilPacketCommentViewerEvent(buffer);
                                    break;
                                case CompanionUtilPacket.ID_SHELLO:
                                    CompanionLog.logInfo("Recv: packet shello");
                                    packet = new CompanionUtilPacketSHello(buffer);
                                    break;
                                default:
                                    packet = null;
                                }

                                // put blocks while the queue already holds 100 packets.
                                if(packet != null) {
                                    this.session.packetQueue.put(packet);
                                }
                            }
                        } catch (InterruptedException e) {
                            // An interrupt is logged and reading continues; only the flag or a
                            // negative read length stops this thread.
                            CompanionLog.logInfo("DispatcherThread InterruptedException = " + e + "[" + e.getMessage() + "]");
                        } catch (CompanionUtilPacketCreateException e) {
                            // A packet that fails to build is logged and dropped, and reading
                            // continues with the next read.
                            CompanionLog.logWarn("DispatcherThread PacketCreateException");
                        }
                    }

                    this.session.socket.close(this);
                    return;
                }
            }
        }
    }
}
