package com.draratro.snei.np.android.sso.share.oauth.versa;

import android.os.Bundle;

/**
 * What a request sends beside the client info: the service entity, the device id and the app's
 * extra query parameters (AccountConstants.KEY_AUTHORIZE_QUERY_EXTRAS for the authorization request,
 * KEY_TOKEN_QUERY_EXTRAS for the token request).
 */
public class VersaOAuthClientOption {

    /**
     * Package-private, so VersaUtils reads them directly. Any setter not called leaves null.
     */
    String serviceEntity;

    String duid;

    /**
     * Holds nested bundles under the two extras keys; only those two are read.
     */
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
