package com.draratro.snei.np.android.sso.share.oauth.versa;

import android.os.Bundle;

/**
 * What a request sends beside the client info: the service entity, the device id and the app's
 * extra query parameters ("3OC" for the authorization request, "k0m" for the token request).
 */
public class VersaOAuthClientOption {

    String serviceEntity;

    String duid;

    Bundle queryExtras;

    public VersaOAuthClientOption() {
    }

    public void setServiceEntity(String serviceEntity) {
        this.serviceEntity = serviceEntity;
    }

    public void setDuid(String duid) {
        this.duid = duid;
    }

    public void setQueryExtras(Bundle queryExtras) {
        this.queryExtras = queryExtras;
    }
}
