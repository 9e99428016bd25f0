/*
 * Writes packets to an OutputStream, either as-is or AES-128 CBC encrypted after zero-padding to
 * whole 16-byte blocks. initCipher must run before any encrypted write, since it creates the
 * single Cipher that each encrypted encryptAndWrite then feeds through update. Because that cipher
 * is never re-initialised, the CBC chain carries from one packet to the next, and the receiver
 * must decrypt them in the same order. setEncryptMode switches between the two paths.
 */
package com.ralverio.companionutil;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherDataOutputStream {

	private static int BLOCK_SIZE = 16;
	private static int keyLength = 16;

	final void setEncryptMode(boolean mode) {
		CompanionLog.logVerbose("CipherDataOutputStream : setEncryptMode[" + mode + "]");
		this.encryptMode = mode;
	}

	final int encryptAndWrite(byte[] out)
			throws IOException, CipherException {
		int rv = 0;
		if (encryptMode == true) {
			// pad up to a whole number of blocks
			final int paddedSize = BLOCK_SIZE
					* ((out.length - 1) / BLOCK_SIZE + 1);
			out = Arrays.copyOf(out, paddedSize);
			// update rather than doFinal keeps the cipher state, so the next packet chains on this
			// one's last block; NoPadding accepts the input because it is a whole number of
			// blocks.
			out = this.cipher.update(out);
			this.out.write(out);
			// The count returned is the padded size put on the stream, not the caller's length.
			rv = paddedSize;

		} else {
			this.out.write(out);
			rv = out.length;
		}
		return rv;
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
		// Requiring exactly 16 key bytes fixes the cipher to AES-128; the key length is checked
		// before the IV length.
		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		this.keySpec = keySpec;
		// iv
		if (iv.length != BLOCK_SIZE) {
			throw new CipherException("illegal iv length");
		}
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		this.ivSpec = ivSpec;
		// Cipher init.
		try {
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
		} catch (NoSuchAlgorithmException e) {
			throw new CipherException("NoSuchAlgorithmException");
		} catch (NoSuchPaddingException e) {
			throw new CipherException("NoSuchPaddingException");
		}
		try {
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		} catch (InvalidKeyException e) {
			throw new CipherException("InvalidKeyException");
		} catch (InvalidAlgorithmParameterException e) {
			throw new CipherException("InvalidAlgorithmParameterException");
		}
	}

	/**
	 * Leaves out null, so only the OutputStream constructor gives an instance that can write.
	 */
	private CipherDataOutputStream() {
	}

	
	private boolean encryptMode = false;

	private OutputStream out;
	CipherDataOutputStream(OutputStream out) {
		this.out = out;
	}

	private IvParameterSpec ivSpec;
	private SecretKeySpec keySpec;

	private Cipher cipher;

}
