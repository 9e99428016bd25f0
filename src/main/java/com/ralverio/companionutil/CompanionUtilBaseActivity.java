package com.ralverio.companionutil;

import android.app.Activity;
import android.os.Bundle;

/**
 * Custom class for super of an Activity.
 */
public abstract class CompanionUtilBaseActivity extends Activity {
	public CompanionUtilBaseActivity() {
		super();
	}

	/**
	 * These helpers resolve resources by name against this activity, so subclasses need no
	 * generated R class.
	 */
	public int R_anim(String resName) {
		// The lookup runs on every call; the type string must name the resource type, e.g.
		// "layout".
		return CompanionUtilResource.getResourceId(this, "anim", resName);
	}

	public int R_drawable(String resName) {
		return CompanionUtilResource.getResourceId(this, "drawable", resName);
	}

	public int R_id(String resName) {
		return CompanionUtilResource.getResourceId(this, "id", resName);
	}

	public int R_layout(String resName) {
		return CompanionUtilResource.getResourceId(this, "layout", resName);
	}

	public int R_string(String resName) {
		return CompanionUtilResource.getResourceId(this, "string", resName);
	}

	/**
	 * Sets no content: subclasses may still call requestWindowFeature after this returns.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs for every created activity, so initialize is called again each time, with the
		// application context rather than the activity.
		CompanionUtilCustomImageViewManager.INSTANCE.initialize(getApplicationContext());
	}
}
