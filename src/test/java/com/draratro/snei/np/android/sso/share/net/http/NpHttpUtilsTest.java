package com.draratro.snei.np.android.sso.share.net.http;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NpHttpUtilsTest {

    @Test
    public void formEncodingEscapesNamesAndValuesAndKeepsEmptyOnes() throws Exception {
        String body = NpHttpUtils.formatUrlEncoded(Arrays.asList(
                Pair.create("grant_type", "authorization_code"),
                Pair.create("redirect_uri", "app://redirect?a=1&b=2"),
                Pair.create("scope", "a b"),
                Pair.create("state", (String) null)), "UTF-8");
        // Reserved characters are percent-escaped, a space becomes +, and a null value becomes an
        // empty value after =.
        assertEquals("grant_type=authorization_code&redirect_uri=app%3A%2F%2Fredirect%3Fa%3D1%26b%3D2"
                + "&scope=a+b&state=", body);
    }
}
