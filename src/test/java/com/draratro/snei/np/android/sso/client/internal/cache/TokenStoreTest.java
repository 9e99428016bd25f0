package com.draratro.snei.np.android.sso.client.internal.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.share.prefs.NpSharedPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TokenStoreTest {

    @Test
    public void savesEncryptedForOneAccountAndMissesForAnother() {
        Context context = RuntimeEnvironment.getApplication();
        // Set before the store is built so every run uses the same ANDROID_ID.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        TokenStore store = new TokenStore(context, SsoType.WEB_BROWSER);

        assertTrue(store.save("digest-a", "digest-a", "client", "scope", "entity", "refresh-token-a"));

        // Reads the raw rxc preferences to prove the token is not stored as plain text.
        String stored = NpSharedPreferencesManager.getNoBackupSharedPreferences(context, "rxc", Context.MODE_PRIVATE)
                .getAll().toString();
        assertFalse(stored.contains("refresh-token-a"));
        assertEquals("digest-a", store.loadNpId("digest-a"));
        assertEquals("refresh-token-a", store.loadToken("digest-a", "digest-a", "client", "scope", "entity"));

        // A different account digest or a different scope must miss and give null rather than the
        // saved token.
        assertNull(store.loadNpId("digest-b"));
        assertNull(store.loadToken("digest-b", "digest-b", "client", "scope", "entity"));
        assertNull(store.loadToken("digest-a", "digest-a", "client", "other-scope", "entity"));
    }
}
