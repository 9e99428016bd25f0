/*
 * Dialog base that hides the window title and resolves resource ids at run time from a type name
 * and an entry name through CompanionUtilResource, using the dialog's context, so callers write
 * R_layout("name") instead of a compiled R field.
 */
package com.ralverio.companionutil;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * Custom class for super of a Dialog.
 */
public abstract class CompanionUtilBaseDialog extends Dialog {
	/**
	 * The no-title feature must be requested before content is added to the window, so it is done
	 * here, ahead of any setContentView a subclass makes.
	 */
	public CompanionUtilBaseDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public CompanionUtilBaseDialog(Context context, int theme) {
		super(context, theme);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public int R_anim(String resName) {
		return CompanionUtilResource.getResourceId(getContext(), "anim", resName);
	}

	public int R_attr(String resName) {
		return CompanionUtilResource.getResourceId(getContext(), "attr", resName);
	}

	public int R_drawable(String resName) {
		return CompanionUtilResource.getResourceId(getContext(), "drawable", resName);
	}

	public int R_id(String resName) {
		return CompanionUtilResource.getResourceId(getContext(), "id", resName);
	}

	public int R_layout(String resName) {
		return CompanionUtilResource.getResourceId(getContext(), "layout", resName);
	}

	public int R_string(String resName) {
		return CompanionUtilResource.getResourceId(getContext(), "string", resName);
	}

}
