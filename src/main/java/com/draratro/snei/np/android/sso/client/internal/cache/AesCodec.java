/*
 * Encrypts and decrypts short strings with AES-CBC and returns them as a single Base64 string. The
 * key comes from a password-based derivation over the device's Android ID, the app uid and the
 * package name, with a random salt for each value. Each encoded value carries its own 16-byte IV
 * and 20-byte salt in front of the ciphertext, so decrypt can split them off again. Ciphers are
 * built lazily and kept until reset(); in the shown TokenStore each encrypt or decrypt is followed
 * by reset(). Every failure path yields null rather than an exception.
 */
package com.draratro.snei.np.android.sso.client.internal.cache;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

class AesCodec extends Codec {

    /**
     * Created on the first decrypt and kept until reset(); null until then or after a failed
     * build.
     */
    private Cipher decryptCipher = null;

    /**
     * Same lifecycle as decryptCipher, but for encryption.
     */
    private Cipher encryptCipher = null;

    private final Context context;

    public AesCodec(Context context) {
        this.context = context;
    }

    /**
     * Builds the cipher for the requested mode only when none is cached; any mode other than
     * DECRYPT_MODE is treated as encryption.
     */
    private Cipher getCipher(int mode, byte[] iv, byte[] salt) {
        Cipher cipher;
        if (mode == Cipher.DECRYPT_MODE) {
            if (decryptCipher == null) {
                decryptCipher = createCipher(salt, iv, Cipher.DECRYPT_MODE);
            }
            cipher = decryptCipher;
        } else {
            if (encryptCipher == null) {
                encryptCipher = createCipher(salt, iv, Cipher.ENCRYPT_MODE);
            }
            cipher = encryptCipher;
        }
        return cipher;
    }
    
    /**
     * Returns null when the Android ID is empty or any checked crypto exception is thrown, and
     * encrypt and decrypt then return null.
     */
    private Cipher createCipher(byte[] salt, byte[] iv, int mode) {
        Cipher cipher = null;
        try {
            String androidId = getAndroidId();
            if (!TextUtils.isEmpty(androidId)) {
                String applicationPackageName = getContext().getPackageName();
                String applicationUid = String.valueOf(getAppUid());
                SecretKeyFactory factory = SecretKeyFactory.getInstance(
                        "PBEWITHSHAAND256BITAES-CBC-BC");

                // Concatenates id, uid and package name in that order; a different device id, uid
                // or package yields a different key, so stored values cannot be read there.
                char[] password = (androidId + applicationUid + applicationPackageName).toCharArray();
                try {
                    // Derives a 256-bit key with 16 iterations from the password and this value's
                    // salt.
                    PBEKeySpec keySpec = new PBEKeySpec(password, salt, 16, 256);
                    SecretKey secret = factory.generateSecret(keySpec);
                    // Reuses the derived bytes as a plain AES key so the standard CBC
                    // transformation can use it.
                    SecretKeySpec key = new SecretKeySpec(secret.getEncoded(), "AES");
                    Cipher newCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    newCipher.init(mode, key, new IvParameterSpec(iv));
                    cipher = newCipher;
                } finally {
                	// Zeroes the password chars whether derivation succeeded or threw.
                	Arrays.fill(password, '\0');
                }
            }
        } catch (NoSuchAlgorithmException ignore) {
        } catch (NoSuchPaddingException ignore) {
        } catch (InvalidAlgorithmParameterException ignore) {
        } catch (InvalidKeyException ignore) {
        } catch (InvalidKeySpecException ignore) {
        }
        return cipher;
    }

    /**
     * Sixteen bytes matches the AES block size, which IvParameterSpec needs for CBC.
     */
    private byte[] randomIv() {
        byte[] iv = new byte[16];
        SecureRandom rng = new SecureRandom();
        rng.nextBytes(iv);
        return iv;
    }

    private byte[] randomSalt() {
        // Twenty random bytes; together with the 16-byte iv this forms the 36-byte prefix of
        // every encoded value.
        byte[] salt = new byte[20];
        SecureRandom rng = new SecureRandom();
        rng.nextBytes(salt);
        return salt;
    }

    private Context getContext() {
        return context;
    }

    private int getAppUid() {
        return getContext().getApplicationInfo().uid;
    }

    private String getAndroidId() {
        return Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    @Override
    public int getVersion() {
        // Saved next to each token so a later load can ask CodecFactory for the same codec.
        return 1;
    }

    @Override
    public String encrypt(String cleartext) {
        String encodedTokenString = null;
        // Null or empty input returns null without touching the ciphers.
        if (!TextUtils.isEmpty(cleartext)) {
            byte[] iv = randomIv();
            byte[] salt = randomSalt();
            try {
                byte[] tokenBytes = cleartext.getBytes("UTF-8");
                Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, iv, salt);
                if (cipher != null) {
                    byte[] ciphertextBytes = cipher.doFinal(tokenBytes);
                    // Layout: 16 random bytes, 20 random bytes, then the ciphertext
                    byte[] completeCiphertext = new byte[36 + ciphertextBytes.length];
                    System.arraycopy(iv, 0, completeCiphertext, 0, 16);
                    System.arraycopy(salt, 0, completeCiphertext, 16, 20);
                    System.arraycopy(ciphertextBytes, 0, completeCiphertext, 36,
                            ciphertextBytes.length);
                    // NO_WRAP keeps the output on one line, and decrypt decodes with the same
                    // flag.
                    encodedTokenString = Base64.encodeToString(completeCiphertext, Base64.NO_WRAP);
                }
            } catch (UnsupportedEncodingException ignore) {
            } catch (BadPaddingException ignore) {
            } catch (IllegalBlockSizeException ignore) {
            } catch (Throwable ignore) {
            }
        }
        return encodedTokenString;
    }

    @Override
    public String decrypt(String ciphertext) {
        String decodedTokenString = null;
        if (!TextUtils.isEmpty(ciphertext)) {
            byte[] ciphertextBytes = Base64.decode(ciphertext, Base64.NO_WRAP);
            byte[] iv = new byte[16];
            byte[] salt = new byte[20];
            // Anything of 36 bytes or fewer leaves no ciphertext, so the result stays null.
            int encryptedLength = ciphertextBytes.length - (iv.length + salt.length);
            if (encryptedLength > 0) {
                byte[] encryptedBytes = new byte[encryptedLength];
                System.arraycopy(ciphertextBytes, 0, iv, 0, 16);
                System.arraycopy(ciphertextBytes, 16, salt, 0, 20);
                System.arraycopy(ciphertextBytes, 36, encryptedBytes, 0, encryptedBytes.length);
                if (iv.length == 16 && salt.length == 20) {
                    try {
                        Cipher cipher = getCipher(Cipher.DECRYPT_MODE, iv, salt);
                        if (cipher != null) {
                            // A wrong key or altered data usually surfaces as BadPaddingException,
                            // which is caught, so the result is null.
                            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
                            decodedTokenString = new String(decryptedBytes, "UTF-8");
                        }
                    } catch (UnsupportedEncodingException ignore) {
                    } catch (BadPaddingException ignore) {
                    } catch (IllegalBlockSizeException ignore) {
                    } catch (Throwable ignore) {
                    }
                }
            }
        }
        return decodedTokenString;
    }

    @Override
    public void reset() {
        // Forces the next call to derive a fresh key from the salt and IV it is given.
        decryptCipher = null;
        encryptCipher = null;
    }
}
