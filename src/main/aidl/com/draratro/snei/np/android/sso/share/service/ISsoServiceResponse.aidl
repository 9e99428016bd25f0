package com.draratro.snei.np.android.sso.share.service;

import android.os.Bundle;

/**
 * Callback through which the sign-on service hands back the result of a request.
 */
interface ISsoServiceResponse {
    void onResponse(in Bundle extras, in Bundle result);
}
