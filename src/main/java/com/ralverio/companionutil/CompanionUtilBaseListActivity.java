/*
 * ListActivity base that offers the same by-name resource lookups as the dialog base, using the
 * activity as context, and readies the shared image-view manager on creation.
 */
package com.ralverio.companionutil;

import android.app.ListActivity;
import android.os.Bundle;

/**
 * Custom class for super of a ListActivity.
 */
public abstract class CompanionUtilBaseListActivity extends ListActivity {
	public CompanionUtilBaseListActivity() {
		super();
	}

	public int R_anim(String resName) {
		return CompanionUtilResource.getResourceId(this, "anim", resName);
	}

	public int R_attr(String resName) {
		return CompanionUtilResource.getResourceId(this, "attr", resName);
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

	/** {@inheritDoc} */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hands the application context, not the activity, to the singleton manager, which keeps
		// it; CompanionUtilCustomImageView instances inflated after this call can then fetch
		// screen-fitted images.
		CompanionUtilCustomImageViewManager.INSTANCE.initialize(getApplicationContext());
	}
}
