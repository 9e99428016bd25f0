package com.draratro.snei.np.android.sso.share.service;

import android.os.Bundle;

/**
 * The sign-on service's binder interface. A request goes in as a Bundle; the immediate answer
 * carries the request id (or a reason code), and the result comes later through the
 * ISsoServiceResponse the request holds. cancel takes that immediate answer back.
 */
interface ISsoService {
    Bundle invoke(in Bundle request);

    void cancel(in Bundle request);
}
