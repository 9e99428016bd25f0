/*
 * Base for requests and responses that keeps headers in one list in insertion order, with
 * duplicates allowed. Date headers are stored as a private subtype carrying an epoch time next to
 * the raw text, which getHeaderFieldDate and dumpInternal recognise by type. Name lookups ignore
 * case, and getAllHeaders returns a copy so callers cannot change the stored list.
 */
package com.draratro.snei.np.android.sso.share.net.http;

import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.util.ArrayList;
import java.util.List;

public abstract class NpHttpMessage {

    private final List<NpHttpHeader> headers = new ArrayList<NpHttpHeader>();

    /**
     * Empty and final, so calling it before sending or after building a response leaves the
     * headers unchanged and subclasses cannot add behaviour.
     */
    final void finish() {
    }

    public void addHeader(final NpHttpHeader header) {
        this.headers.add(header);
    }

    public void addHeader(final String name, final String value) {
        final NpHttpHeader header = new NpHttpHeader(name, value);
        this.headers.add(header);
    }

    /**
     * Keeping the epoch time with the header lets getHeaderFieldDate return it later without
     * parsing the value text again.
     */
    public void addHeaderDate(final String name, final String value, final long epochTime) {
        final NpHttpHeader header = new EpochDateHeader(name, value, epochTime);
        this.headers.add(header);
    }

    protected void dumpInternal(final String indent) {
        NpLog.trace("NpHttp", "%sHeaders {", indent);
        final String childIndent = indent + "  ";
        for (NpHttpHeader header : headers) {
            if (header instanceof EpochDateHeader) {
                final EpochDateHeader date = (EpochDateHeader) header;
                NpLog.trace("NpHttp", "%s%s=%s (epochTime=%d)", childIndent, date.getName(), date.getValue(), date.getEpochTime());
            } else {
                NpLog.trace("NpHttp", "%s%s=%s", childIndent, header.getName(), header.getValue());
            }
        }
        NpLog.trace("NpHttp", "%s}", indent);
    }

    public List<NpHttpHeader> getAllHeaders() {
        return new ArrayList<NpHttpHeader>(headers);
    }

    /**
     * Returns the earliest added header whose name matches ignoring case, or null if none does;
     * getLastHeader scans the same list from the end.
     */
    public NpHttpHeader getFirstHeader(final String name) {
        for (NpHttpHeader header : headers) {
            if (header.getName().equalsIgnoreCase(name)) {
                return header;
            }
        }
        return null;
    }

    /**
     * Only a header added through addHeaderDate yields its epoch time; if the first header with
     * that name is a plain one, defaultValue is returned even when a later date header shares the
     * name.
     */
    public long getHeaderFieldDate(final String key, final long defaultValue) {
        final NpHttpHeader element = getFirstHeader(key);
        if (element instanceof EpochDateHeader) {
            return ((EpochDateHeader) element).getEpochTime();
        }
        return defaultValue;
    }

    public List<NpHttpHeader> getHeaders(final String name) {
        final List<NpHttpHeader> result = new ArrayList<NpHttpHeader>();
        for (NpHttpHeader header : headers) {
            if (header.getName().equalsIgnoreCase(name)) {
                result.add(header);
            }
        }
        return result;
    }

    public NpHttpHeader getLastHeader(final String name) {
        for (int i = headers.size() - 1; i >= 0; --i) {
            final NpHttpHeader header = headers.get(i);
            if (header != null && header.getName().equalsIgnoreCase(name)) {
                return header;
            }
        }
        return null;
    }

    private static class EpochDateHeader extends NpHttpHeader {

        private final long epochTime;

        public EpochDateHeader(final String name, final String value, final long epochTime) {
            super(name, value);
            this.epochTime = epochTime;
        }

        public long getEpochTime() {
            return this.epochTime;
        }
    }
}
