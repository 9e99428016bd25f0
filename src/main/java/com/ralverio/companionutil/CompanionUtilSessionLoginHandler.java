package com.ralverio.companionutil;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Opens the session: client hello; on the server hello a fresh AES key goes to the console
 * RSA-encrypted with the seed, both streams switch to AES-CBC (key, IV = seed), then the app info
 * and the login request follow. Login result 0 enables every handler; after any other result the
 * connection stays open, so that the PIN and pass-code screens can send the request again
 * (COMMAND_RETRY_LOGIN) with the code the user typed.
 */
public final class CompanionUtilSessionLoginHandler extends BaseSession {

	/**
	 * HELLO_WAIT follows the client hello and LOGIN_WAIT the key exchange; RETRY_WAIT follows a
	 * non-zero login result, and ENABLE follows result 0.
	 */
	private static final int STATE_COMMAND_DISABLE = -1;
	private static final int STATE_COMMAND_ENABLE = 0;
	private static final int STATE_HELLO_WAIT = 1;
	private static final int STATE_LOGIN_WAIT = 2;
	private static final int STATE_RETRY_WAIT = 3;

	static final int COMMAND_LOGIN = 0xa;
	static final int COMMAND_STOP = 0xb;
	static final int COMMAND_APP_VERSION = 0xc;
	static final int COMMAND_RETRY_LOGIN = 0xd;
	static final int COMMAND_LOGOUT = 0xe;

	/**
	 * 16 bytes make an AES-128 key; its RSA-encrypted form is as long as the RSA modulus instead.
	 */
	private static final int AES_KEY_LEN = 16;

	/**
	 * The console's RSA public key (X.509, Base64). Only the matching private key can read the
	 * session's AES key from the key seed packet.
	 */
	static final String CONSOLE_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnWgVksoUUtsbdoqgoL7QK0rfDHalVKpKSb1lVk/7pa8PWb1eqaDL6uF/38xkacdPs//gCmfppV3+qwav2q0Xn4byyp3NQ6ZvSFyiSNeFtdb5WpbqC5tiYYCui1i5HN7i2NiRtuI2A1dHy6VH3/IoQcBv/JYavie03Sc8gSQzJ7Ser1Mqcc7nZvANeJ3HSRfOk/z8M8D0801Oe2Ifi/Hmx3w1VO7GMIl9Vo0/oVdf9QdrGUH9QW+eg/MIybuXnqbRHKLf7V12mKJeyTiqNlpbRzdE+xq43j9HQK+B4BAuH6M2kmexVND8rqJr5WB6IYLL8znFj5NViOdOJVHOm3XfawIDAQAB";

	/**
	 * The debug override of the application version; null sends the stored one.
	 */
	private String appVersion = null;

	@Override
	final void handleEvent(final int eventType, final Object param) {
		switch (eventType) {
			// Sent to every handler after a successful login, this one included.
			case STATE_COMMAND_ENABLE:
				// Set whatever the current state, unlike in the other handlers, so this handler
				// leaves LOGIN_WAIT or RETRY_WAIT once login succeeds.
				state = STATE_COMMAND_ENABLE;
				CompanionLog.logInfo("ProcLogin STATE_COMMAND_ENABLE");
				break;
			case STATE_COMMAND_DISABLE:
				state = STATE_COMMAND_DISABLE;
				CompanionLog.logInfo("ProcLogin STATE_COMMAND_DISABLE");
				break;
			case COMMAND_LOGIN:
				// The wait is set before the write, so a server hello that comes back at once is
				// still accepted.
				state = STATE_HELLO_WAIT;
				owner.write(new CompanionUtilPacketCHello().getByte());
				CompanionLog.logInfo("ProcLogin CHello send");
				break;
			// The application closes the session itself, so the close reports no lost login.
			case COMMAND_STOP:
				state = STATE_COMMAND_DISABLE;
				break;
			case COMMAND_APP_VERSION:
				// Stays in force for every later login through this handler until it is set again.
				appVersion = String.valueOf(param);
				break;
			case COMMAND_RETRY_LOGIN:
				// Ignored unless a non-zero login result came first, so a retry never overlaps a
				// pending hello or login request.
				if (state == STATE_RETRY_WAIT) {
					sendLoginRequest();
				}
				break;
			case COMMAND_LOGOUT:
				// Sent in any state; the logout result is passed on whatever the state is then.
				owner.write(new CompanionUtilPacketLogoutRequest().getByte());
				CompanionLog.logInfo("ProcLogin LogoutRequest send");
				break;
			// The socket closed before the first login result: the connecting screen is told that
			// the network went away. The PIN and pass-code screens follow the socket close itself.
			case -2:
				// RETRY_WAIT and ENABLE are left alone, so the close is reported at most once, and
				// only before the first login result.
				if (state == STATE_HELLO_WAIT || state == STATE_LOGIN_WAIT) {
					state = STATE_COMMAND_DISABLE;
					callback.loginResultCallback(new CompanionUtilPacketLoginResult(CompanionUtilPacket.ERR_NETWORK_DISCONNECTED, 0));
				}
				break;
			default:
				break;
		}
	}

	@Override
	final void handlePacket(final CompanionUtilPacket receivePacket) {
		switch (receivePacket.getID()) {
			case CompanionUtilPacket.ID_SHELLO:
				if (state == STATE_HELLO_WAIT) {
					CompanionUtilPacketSHello packetSHello = (CompanionUtilPacketSHello) receivePacket;
					CompanionLog.logInfo("packetSHello recv result[" + packetSHello.getResult() + "]");
					// A refused hello ends the attempt: its result goes out as a login result with
					// info 0, and no key exchange starts.
					if (packetSHello.getResult() != CompanionUtilPacket.OCCP_OK) {
						state = STATE_COMMAND_DISABLE;
						callback.loginResultCallback(new CompanionUtilPacketLoginResult(packetSHello.getResult(), 0));
					} else if (startEncryption(packetSHello.getSeed())) {
						state = STATE_LOGIN_WAIT;
						// The app info goes first and the login request second, both already
						// encrypted now that startEncryption has switched the streams over.
						sendAppInfo();
						sendLoginRequest();
					}
				} else {
					CompanionLog.logWarn("packetSHello recv, but state illegal[" + state + "]");
				}
				break;
			case CompanionUtilPacket.ID_LOGIN_RESULT:
				if (state == STATE_LOGIN_WAIT || state == STATE_RETRY_WAIT) {
					CompanionUtilPacketLoginResult packetLoginResult = (CompanionUtilPacketLoginResult) receivePacket;
					CompanionLog.logInfo("packetLoginResult recv[" + packetLoginResult + "]");
					if (packetLoginResult.getResult() == CompanionUtilPacket.OCCP_OK) {
						// Every handler, this one included, is enabled before the callback runs,
						// so the callback can issue commands at once.
						for (BaseSession session : sessionList) {
							session.handleEvent(STATE_COMMAND_ENABLE, null);
						}
					} else {
						// Any non-zero result allows a retry, not only the ones that ask for the
						// PIN or the pass code.
						state = STATE_RETRY_WAIT;
					}
					callback.loginResultCallback(packetLoginResult);
				} else {
					CompanionLog.logWarn("packetLoginResult recv, but state illegal[" + state + "]");
				}
				break;
			case CompanionUtilPacket.ID_LOGOUT_RESULT:
				CompanionLog.logInfo("packetLogoutResult recv[" + receivePacket + "]");
				// Passed on in any state, without checking for a pending logout request.
				callback.logoutResultCallback((CompanionUtilPacketLogoutResult) receivePacket);
				break;
			default:
				break;
		}
	}

	/**
	 * Sends the key seed in plain, then turns both streams to AES-CBC with a new random key and
	 * the seed as IV.
	 */
	private boolean startEncryption(final byte[] seed) {
		// Any exception returns false before a key is set, so the streams stay plain.
		try {
			byte[] key = new byte[AES_KEY_LEN];
			// A new key for each connection; the seed from the server hello serves as the IV in
			// both directions.
			new SecureRandom().nextBytes(key);
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(CONSOLE_PUBLIC_KEY, Base64.DEFAULT))));
			KeySeedPacket keySeedPacket = new KeySeedPacket(ByteBuffer.wrap(rsa.doFinal(key)), ByteBuffer.wrap(seed));
			// This has to be written before setEncryptMode(true), or it would go out encrypted
			// with a key the console does not yet have.
			owner.write(keySeedPacket.getByte());
			// Both directions get the same key and the same IV.
			owner.setEncryptKeys(key, seed);
			owner.setDecryptKeys(key, seed);
			owner.setEncryptMode(true);
			return true;
		} catch (GeneralSecurityException e) {
			CompanionLog.logError("ProcLogin key exchange " + e);
		} catch (CompanionUtilPacketCreateException e) {
			CompanionLog.logError("ProcLogin key exchange " + e.getMessage());
		}
		return false;
	}

	private void sendAppInfo() {
		CompanionUtilStoreApplicationInfo appInfo = CompanionUtilStoreApplicationInfo.getInstance();
		try {
			// The debug override wins over the stored version.
			String version = (appVersion != null) ? appVersion : appInfo.getAppVersion();
			owner.write(new AppInfoPacket(appInfo.getPackageName(), version).getByte());
		} catch (CompanionUtilPacketCreateException e) {
			CompanionLog.logError("ProcLogin AppInfoPacket " + e.getMessage());
		}
	}

	/**
	 * The pass code and PIN are the ones the code screens last stored; both are empty on the
	 * first request.
	 */
	private void sendLoginRequest() {
		CompanionUtilStoreApplicationInfo appInfo = CompanionUtilStoreApplicationInfo.getInstance();
		CompanionUtilStoreAccount account = CompanionUtilStoreAccount.getInstance();
		try {
			// Built anew on every try, so a retry picks up the codes the code screens stored last.
			CompanionUtilPacketLoginRequest packetLoginRequest = new CompanionUtilPacketLoginRequest(appInfo.getInfo(),
					account.getAccountId(), appInfo.getName(), appInfo.getOsVersion(), appInfo.getModelName(),
					account.getPassCode(), account.getPinCode());
			owner.write(packetLoginRequest.getByte());
			CompanionLog.logInfo("ProcLogin LoginRequest send");
		} catch (CompanionUtilPacketCreateException e) {
			CompanionLog.logError("ProcLogin LoginRequest " + e.getMessage());
		}
	}
}
