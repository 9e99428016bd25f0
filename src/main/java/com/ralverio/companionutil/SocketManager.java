/*
 * Owns one TCP connection and its cipher streams. The constructor starts a launch broadcaster
 * toward the host's discovery port. connect retries until a socket connects, then wraps its
 * streams and stops the broadcaster. The key and encrypt-mode setters work only after a successful
 * connect, because the streams are created there. The threads, processors, callback and session
 * controller must be set before close runs. read and write turn every exception into -1. close
 * tears down once: it interrupts and joins every other registered thread, closes the socket, sends
 * event -2 to each processor, then calls socketCloseCallback.
 */
package com.ralverio.companionutil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public final class SocketManager {

	/**
	 * close interrupts and joins every entry except the thread passed to it.
	 */
	private ArrayList<Thread> threads = null;
	private byte[] encryptKey;
	private byte[] encryptIv;
	private byte[] decryptKey;
	private byte[] decryptIv;

	private LaunchBroadcaster launchBroadcaster;

	/**
	 * Caps connect at five attempts, checked alongside its 25 s time limit.
	 */
	private static final int connectAttempts = 5;

	private CipherDataInputStream reader = null;
	private CipherDataOutputStream writer = null;

	private String host = null;
	private int port = 0;

	private Socket socket = null;

	/**
	 * Each processor receives event -2 from close.
	 */
	ArrayList<BaseSession> processors;

	/**
	 * Guarded by synchronized(this) in connect, so the attempt loop runs at most once per
	 * instance.
	 */
	private boolean connectStarted = false;

	private ICompanionUtilSessionCallback sessionCallback;

	private CompanionUtilDebugSetting debugSetting;
	/**
	 * close proceeds only when trySetTrue on this returns true, which lets later close calls
	 * return immediately.
	 */
	private AtomicFlag sessionController;

	private static final int initialValue = 1;

	SocketManager(String ipAddress, int targetPort) {
		host = ipAddress;
		port = targetPort;

		encryptKey = null;
		encryptIv = null;
		decryptKey = null;
		decryptIv = null;
		connectStarted = false;

		// The broadcaster runs from construction until connect ends, whether it succeeds or fails.
		launchBroadcaster = new LaunchBroadcaster(host, CompanionUtilDiscovery.DISCOVERY_PORT);
		launchBroadcaster.startLaunch();
	}

	/**
	 * Returns -1 on any failure instead of throwing; the standby handler treats values of zero or
	 * less as failure.
	 */
	final int write(byte[] bytes) {
		try {
			// Before connect, writer is null. The resulting NullPointerException is caught by the
			// last handler and turned into -1.
			return writer.encryptAndWrite(bytes);
		} catch (IOException e) {
			CompanionLog.logError(e.getMessage());
		} catch (CipherException cipherException) {
			CompanionLog.logError(cipherException.getMessage());
		} catch (Exception e) {
			CompanionLog.logError(e.getMessage());
		}
		return -1;
	}

	final void setDebugSetting(CompanionUtilDebugSetting debugSetting) {
		this.debugSetting = debugSetting;
	}

	final void setSessionController(AtomicFlag sessionController) {
		this.sessionController = sessionController;
	}

	final void close(Thread thread) {
		// The caller's stack is logged before the gate, so even ignored repeat calls record who
		// called close.
		for (StackTraceElement element : new Throwable().getStackTrace()) {
			CompanionLog.logDebug("  " + element.getClassName() + "#" + element.getMethodName() + "(" + element.getLineNumber() + ")");
		}

		boolean closeTaskExecutable = sessionController.trySetTrue();
		if (!closeTaskExecutable) {
			return;
		}

		CompanionLog.logInfo("SocketManager close start.");

		// The socket is null when connect failed or never ran. Then processors and the callback
		// are not notified.
		if (socket == null) {
			CompanionLog.logDebug("SocketManager close already called");
			return;
		}
		// The calling thread is skipped, because joining the current thread would wait forever.
		// This lets a worker close the session through handleServerTimeout.
		for (Thread t : threads) {
			if (t != thread) {
				CompanionLog.logDebug("thread.interrupt():" + t.getName());
				t.interrupt();
			}
		}

		try {
			if (socket != null) {
				// Closing the socket also unblocks threads blocked in socket reads, which an
				// interrupt alone does not do.
				socket.close();
				CompanionLog.logInfo("socket close");
			}

		} catch (IOException e) {
			CompanionLog.logError(e.getMessage());
		}

		for (Thread t : threads) {
			if (t != thread) {
				try {
					CompanionLog.logDebug("thread.join():" + t.getName());
					t.join();
				} catch (InterruptedException e) {
					CompanionLog.logError("stopSession InterruptedException = " + e.getMessage());
				}
			}
		}

		// tell every processor that the socket was closed
		for (BaseSession processor : processors) {
			// The standby handler uses -2 to fail a pending request. The other handlers' switches
			// ignore it.
			processor.handleEvent(-2, null);
		}

		// The callback runs last, after every other thread has finished.
		sessionCallback.socketCloseCallback();

		CompanionLog.logInfo("SocketManager close end.");
	}

	final void setProcessors(ArrayList<BaseSession> procs) {
		processors = procs;
	}

	final void setEncryptMode(boolean useEncrypt) {
		// the requested mode is ignored; encryption is on unless the debug setting turns it off
		useEncrypt = true;
		CompanionLog.logInfo("SocketManager setEncryptMode[" + true + "]");
		// Encryption is turned off only when a debug setting exists, reports debug, and reports
		// encrypt false. A null debugSetting keeps it on. reader and writer must exist, so this
		// must be called after connect.
		if (debugSetting != null && debugSetting.isDebug()) {
			if (!debugSetting.isEncrypt()) {
				useEncrypt = false;
			}
		}
		if (useEncrypt) {
			reader.setEncryptMode(true);
			writer.setEncryptMode(true);
		} else {
			reader.setEncryptMode(false);
			writer.setEncryptMode(false);
			CompanionLog.logWarn("EncryptMode Force off");
		}
	}

	final void setThreads(ArrayList<Thread> thr) {
		threads = thr;
	}

	final void setEncryptKeys(byte[] encKey, byte[] iv) {
		encryptKey = encKey;
		encryptIv = iv;

		// Cipher setup errors are only logged, so the caller cannot tell whether the keys took
		// effect.
		try {
			writer.initCipher(encryptIv, encryptKey);
		} catch (CipherException cipherException) {
			CompanionLog.logError(cipherException.getMessage());
		}
	}

	final void setDecryptKeys(byte[] decKey, byte[] iv) {
		decryptKey = decKey;
		decryptIv = iv;

		try {
			reader.initCipher(decryptIv, decryptKey);
		} catch (CipherException cipherException) {
			CompanionLog.logError(cipherException.getMessage());
		}

	}

	final boolean connect() {
		synchronized (this) {
			// A later call waits on the lock until the first finishes, then returns whether that
			// first call left a socket.
			if (!connectStarted) {
				connectStarted = true;
			} else {
				if (socket == null) {
					CompanionLog.logDebug("SocketManager connect already called result = false");
					return false;
				} else {
					CompanionLog.logDebug("SocketManager connect already called result = true");
					return true;
				}
			}

			CompanionLog.logInfo("SocketManager connect start");

			final long timeoutMillis = 25 * 1000L;
			final long startTime = System.currentTimeMillis();
			long currentTime = startTime;
			// ++i makes i run 1 to 5. The 25 s limit is checked only before each attempt, so an
			// attempt started at 24.9 s can still run its 5 s connect timeout.
			for (int i = 0; currentTime - startTime < timeoutMillis && connectAttempts >= ++i; currentTime = System.currentTimeMillis()) {
				try {
					// The first pass skips the one-second pause because currentTime still equals
					// startTime.
					if (startTime != currentTime) {
						Thread.sleep(1000L);
					}
					socket = new Socket();
					InetSocketAddress socketAddress = new InetSocketAddress(host, port);
					try {
						socket.connect(socketAddress, 5 * 1000);
						CompanionLog.logInfo("socket.connect done");

						reader = new CipherDataInputStream(socket.getInputStream());
						writer = new CipherDataOutputStream(socket.getOutputStream());
						launchBroadcaster.stopLaunch();

						return true;
					} catch (SocketTimeoutException e) {
						CompanionLog.logError("connect timeout");
					} catch (IOException e) {
						CompanionLog.logError("can not connect socket (IOException)");
					}
					try {
						socket.close();
					} catch (IOException e) {
						CompanionLog.logError("socket.close (IOException)");
					}

				} catch (InterruptedException e) {
					CompanionLog.logInfo("SOCKET_CONNECT_RETRY SLEEP Interrupted)");
					// An interrupt during the pause abandons the remaining attempts.
					break;
				}
			}

			// A null socket makes later connect calls return false and close return early.
			socket = null;
			launchBroadcaster.stopLaunch();
			return false;
		}
	}

	final boolean isAlive() {
		CompanionLog.logDebug("SocketManager isAlive");
		if (socket == null) {
			CompanionLog.logDebug("isSocketAlive socket null");
			return false;
		}
		if (socket.isClosed()) {
			CompanionLog.logDebug("isSocketAlive socket closed");
			return false;
		}
		// isConnected stays true after a successful connect even if the peer has gone, so this
		// reflects only local socket state.
		if (socket.isConnected()) {
			CompanionLog.logDebug("isSocketAlive connected");
			return true;
		} else {
			CompanionLog.logDebug("isSocketAlive not connected");
			return false;
		}
	}

	final void handleServerTimeout() {
		CompanionLog.logInfo("Server Status Timeout");
		// Passing the current thread makes close skip interrupting and joining the caller.
		close(Thread.currentThread());
	}

	final int read(byte[] buffer) {
		try {
			// A -1 from an exception looks the same to the caller as the value reader.read returns
			// at end of stream.
			return reader.read(buffer);
		} catch (CipherException cipherException) {
			CompanionLog.logError(cipherException.getMessage());
		} catch (IOException e) {
			CompanionLog.logError(e.getMessage());
		} catch (Exception e) {
			CompanionLog.logError(e.getMessage());
		}

		return -1;
	}

	private static final int maxAttempts = 5;
	private static int retryLimit = maxAttempts - initialValue;
	private static void sleep(long timeout) throws InterruptedException {
		Thread.sleep(1000L);
	}

	final void setCallback(ICompanionUtilSessionCallback callback) {
		// The callback receives socketCloseCallback at the end of close, so it must be set before
		// close is reached.
		sessionCallback = callback;
	}
}
