package com.draratro.snei.np.android.sso.share.net.http;

public class NpHttpHeader {

    private final String name;

    private final String value;

    /**
     * The name and value are stored as given, including null.
     */
    public NpHttpHeader(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
