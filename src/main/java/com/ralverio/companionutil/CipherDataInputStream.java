package com.ralverio.companionutil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class is internal use only. Reads data from a stream and decrypts it
 * when encryption mode is set.
 */
public class CipherDataInputStream {
	
	/**
	 * AES block size in bytes; the key length is also 16, which selects AES-128.
	 */
	private static int BLOCK_SIZE = 16;
	private static int keyLength = 16;
	private static int headerSize = 4;
	
	final void setEncryptMode(boolean mode) {
		CompanionLog.logVerbose("CipherDataInputStream : setEncryptMode[" + mode + "]");
		this.encryptMode = mode;
	}

	/**
	 * Reads exactly len bytes into the byte array, starting at offset.
	 * 
	 * @param buffer
	 *            byte array
	 * @param len
	 *            read size.
	 * @param offset
	 *            write position in the array.
	 * @throws IOException
	 **/
	private void readFully(byte[] buffer, int len, int offset) throws IOException {
		// in.read can return fewer bytes than asked for, so the loop repeats until len bytes are
		// in. End of stream throws instead of returning a short result.
		while (len > 0 ){
			CompanionLog.logDebug("LeftSize=" + len);
			byte[] b = new byte[len];
			int ret = this.in.read(b);
			if (ret < 0) {
				throw new IOException("read < 0");
			}
			System.arraycopy(b, 0, buffer, offset, ret);
			offset += ret;
			len -= ret;
		}
	}

	/**
	 * init cipher.
	 * 
	 * @param iv
	 *            iv.
	 * @param key
	 *            key.
	 * @throws CipherException
	 */
	final void initCipher(byte[] iv, byte[] key) throws CipherException {

		// Key
		if (key.length != keyLength) {
			throw new CipherException("illegal Key length");
		}
		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		// iv
		if (iv.length != BLOCK_SIZE) {
			throw new CipherException("illegal iv length");
		}
		IvParameterSpec ivSpec = new IvParameterSpec(iv);

		// Cipher init.
		try {
			// NoPadding: packets must arrive as whole blocks, and read() keeps them whole.
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
		} catch (NoSuchAlgorithmException e) {
			throw new CipherException("NoSuchAlgorithmException");
		} catch (NoSuchPaddingException e) {
			throw new CipherException("NoSuchPaddingException");
		}
		try {
			// The cipher keeps CBC state across update calls, so packets must be decrypted in the
			// order they arrive on the stream.
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
		} catch (InvalidKeyException e) {
			throw new CipherException("InvalidKeyException");
		} catch (InvalidAlgorithmParameterException e) {
			throw new CipherException("InvalidAlgorithmParameterException");
		}
	}

	/**
	 * byte array dump
	 * 
	 * @param out
	 * @param message
	 */
	private static void dumpBytes(byte[] out, String message) {
		if( CompanionLogger.getInstance().isVerboseEnabled(CompanionLogger.VERBOSE) ){
			CompanionLog.logVerbose("--------------START--------------");
			for(int i =0; i < out.length; i ++){
				// The bytes go to System.out directly, and only the line breaks go through the
				// logger.
				System.out.print(String.format("%02x ",out[i]));
				if(i%8 == 7){
					CompanionLog.logVerbose("");
				}
			}
			CompanionLog.logVerbose("");
			CompanionLog.logVerbose("--------------" + message +"--------------");
		}
	}
	
	/**
	 * read and decrypt AES 128 byte data.
	 * 
	 * @param out
	 *            byte array.
	 * @return read length.
	 * @throws CipherException
	 *             ,IOExeption
	 */
	final int read(byte[] out) throws CipherException, IOException {

		// out must be large enough for the largest padded packet, because its length bounds the
		// accepted packet length.
		CompanionLog.logVerbose("CipherDataInputStream : read");
		int rv = 0;
		// get packet Length
		readFully(out, headerSize,0);

		// if it is Encryption mode.
		if (encryptMode) {
			// get header block.
			byte[] b = new byte[BLOCK_SIZE];
			System.arraycopy(out, 0, b, 0, headerSize);
			// read rest of header block.
			readFully(b,BLOCK_SIZE - headerSize,headerSize);

			// decode data.
			byte[] newByte = this.cipher.update(Arrays.copyOf(b, BLOCK_SIZE));
			
			CompanionLog.logDebug("");
			dumpBytes(newByte, "decodedByte");
			
			// set output stream.
			System.arraycopy(newByte, 0, out, 0, BLOCK_SIZE);

			// get packet length.
			ByteBuffer bb = ByteBuffer.wrap(out, 0, 4);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			// Length is a little-endian int in the first 4 decrypted bytes and counts the whole
			// packet, header included.
			rv = bb.getInt(0);
			CompanionLog.logDebug("packetLength=" + rv);
			
			// read packet.
			if (rv < headerSize || rv > out.length) {
				throw new IOException("illegal packet length");
			}
			// This is the number of blocks after the first. For example, rv 40 gives (39)/16 = 2
			// more blocks, 48 bytes in total.
			final int size = (rv - 1) / BLOCK_SIZE;
			// The padded size can exceed rv, so it is checked against out separately; the long
			// cast avoids overflow.
			if ((long) (size + 1) * BLOCK_SIZE > out.length) {
				throw new IOException("illegal packet length");
			}
			for (int i = 0; i < size; i++) {
				readFully(b, BLOCK_SIZE, 0);
				newByte = this.cipher.update(Arrays.copyOf(b, BLOCK_SIZE));
				System.arraycopy(newByte, 0, out, (i + 1) * BLOCK_SIZE, BLOCK_SIZE);
			}

		} else {
			// get packet length.
			ByteBuffer bb = ByteBuffer.wrap(out, 0, 4);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			rv = bb.getInt(0);
			CompanionLog.logDebug("packetLength=" + rv);
			// read packet.
			if (rv < headerSize || rv > out.length) {
				throw new IOException("illegal packet length");
			}
			// In plain mode exactly rv bytes are read, with no block rounding.
			readFully(out, rv - headerSize, headerSize);
		}
		// set read length.
		return rv;
	}

	private Cipher cipher;
	private boolean encryptMode = false;
	
	private InputStream in;

	/**
	 * Constructor.
	 * 
	 * @param in
	 *            InputStream.
	 */
	CipherDataInputStream(InputStream in) {
		this.in = in;
	}

	/**
	 * Constructor.
	 */
	public CipherDataInputStream() {
	}

}
