/*
 * Configures single sign-on through a web browser: the constructor accepts only specs of the
 * web-browser type, and the overrides build a WebBrowserDelegate task, report availability and
 * keep silent login enabled.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.browser;

import android.content.Context;

import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateTask;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateListener;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.util.SsoPolicy;

import java.util.List;

public final class WebBrowserSsoDelegate extends SsoDelegate
{
	public WebBrowserSsoDelegate(final Context context, final SsoSpec spec, final SsoPolicy policy)
	{
		super(spec, new WebBrowserPolicy(policy));
		// The type check can only follow super(), so the superclass is already built when a spec
		// of another type throws IllegalArgumentException.
		if (spec.getSsoType() != SsoType.WEB_BROWSER)
		{
			throw new IllegalArgumentException("SSO Type is invalid in SSO Spec.");
		}
	}

	@Override
	protected DelegateTask createTask(final Context context, final List<SsoDelegate> delegates, final int index,
			final DelegateListener listener)
	{
		return new WebBrowserDelegate(context, delegates, index, listener);
	}

	@Override
	protected boolean checkAvailable(final Context context)
	{
		// Availability here does not depend on the context.
		return true;
	}

	@Override
	public boolean isSilentLoginDisabled()
	{
		return false;
	}
}
