package com.draratro.snei.np.android.sso.client.internal.cache;

/**
 * Encrypts and decrypts the cached tokens; the version is saved beside them.
 */
abstract class Codec {

    /**
     * Saved beside the ciphertext, so that the matching codec can decrypt it later.
     */
    public abstract int getVersion();

    public abstract String encrypt(String cleartext);

    public abstract String decrypt(String ciphertext);

    public abstract void reset();
}
