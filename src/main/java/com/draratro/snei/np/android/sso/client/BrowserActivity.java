package com.draratro.snei.np.android.sso.client;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.internal.global.PendingResponse;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;

/**
 * The browser leg of the web-browser sign-in. The app declares a subclass with an intent filter for
 * its redirect URI. The library starts it with the request URI; it opens that URI in the browser.
 * The browser's redirect comes back to the subclass as a VIEW intent carrying the redirect URI, in
 * a new instance, and goes to the waiting request. Leaving otherwise (back, finish, a second resume
 * when {@link #isCancelTaskOnSecondResume()}) answers the request once with a user cancel.
 */
public abstract class BrowserActivity extends Activity {

    /**
     * Ensures only one answer: after a redirect or an error, the cancel in finish() does nothing.
     */
    private boolean responded = false;

    /**
     * The first resume follows onCreate; a second one means the user came back from the browser.
     */
    private int resumeCount = 0;

    /**
     * @return true to cancel the request when the user comes back from the browser without a
     *         redirect
     */
    protected boolean isCancelTaskOnSecondResume() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // Data present means this instance is the redirect.
        if (intent.getData() != null) {
            onRedirect(intent.getData());
        } else if (savedInstanceState == null && intent.getBooleanExtra("EGH", false)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("GnH"))));
            } catch (ActivityNotFoundException e) {
                // The error answer is sent first, so the cancel in finish() that follows does
                // nothing.
                respondError(CommonReasonCode.BROWSER_NOT_FOUND);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeCount++;
        // No request waits any more (answered through another instance, or none was made), or
        // the user came back from the browser without a redirect.
        if (!PendingResponse.getInstance().isRegistered()
                || (resumeCount > 1 && isCancelTaskOnSecondResume())) {
            finish();
        }
    }

    @Override
    public void finish() {
        // Every way out answers. The responded flag makes this a no-op after a redirect or an
        // error.
        respondError(CommonReasonCode.USER_CANCELED);
        super.finish();
    }

    private void onRedirect(Uri redirectUri) {
        if (!responded) {
            responded = true;
            final Bundle result = new Bundle();
            result.putString("MPc", redirectUri.toString());
            PendingResponse.getInstance().sendResult(result);
        }
        // The result is already sent, so the cancel in finish() does nothing.
        finish();
    }

    private void respondError(int reasonCode) {
        if (!responded) {
            responded = true;
            final Bundle error = new Bundle();
            error.putInt("pD3", reasonCode);
            PendingResponse.getInstance().sendError(error);
        }
    }
}
