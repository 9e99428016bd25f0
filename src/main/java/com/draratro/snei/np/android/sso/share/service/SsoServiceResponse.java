package com.draratro.snei.np.android.sso.share.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries an {@link ISsoServiceResponse} binder in a request bundle or intent (AccountConstants.KEY_SSO_SERVICE_RESPONSE), so that the
 * sign-on service can answer the request.
 */
public class SsoServiceResponse implements Parcelable {

    private final ISsoServiceResponse response;

    public SsoServiceResponse(ISsoServiceResponse response) {
        this.response = response;
    }

    @Override
    public int describeContents() {
        // 0: no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Sends the binder itself, so the receiving process calls back into this one. The response
        // must be non-null.
        dest.writeStrongBinder(response.asBinder());
    }

    public static final Parcelable.Creator<SsoServiceResponse> CREATOR = new Parcelable.Creator<SsoServiceResponse>() {
        @Override
        public SsoServiceResponse createFromParcel(Parcel source) {
            // asInterface gives the local object within the same process, and a proxy across
            // processes.
            return new SsoServiceResponse(ISsoServiceResponse.Stub.asInterface(source.readStrongBinder()));
        }

        @Override
        public SsoServiceResponse[] newArray(int size) {
            return new SsoServiceResponse[size];
        }
    };
}
