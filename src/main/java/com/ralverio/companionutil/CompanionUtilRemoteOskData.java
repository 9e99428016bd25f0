/*
 * Serializable holder for an error code and a detail code, both 0 until set. The setters are
 * package-private, so only this package fills them in. toString renders them as
 * error[..],detailError[..].
 */
package com.ralverio.companionutil;

import java.io.Serializable;

public class CompanionUtilRemoteOskData implements Serializable {
    private static final long serialVersionUID = 1L;

    private int error = 0;
    private int detailError = 0;

    public int getDetailError() {
        return detailError;
    }

    public int getError() {
        return error;
    }

    void setDetailError(int detailError) {
        this.detailError = detailError;
    }

    void setError(int error) {
        this.error = error;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("error[" 	+ getError() + "],");
        sb.append("detailError[" 	+ getDetailError() + "]");
        return sb.toString();
    }
}
