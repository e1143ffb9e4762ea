/*
 * Dialog base class that turns the dismiss listener into an overridable onDismiss, so subclasses
 * react to closing without registering a listener.
 */
package com.elvivan.brown.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Dialog base with an onDismiss() hook that runs on every dismissal (dismiss, cancel or back key).
 */
public class BaseDialog extends Dialog {

	public BaseDialog(final Context context, final int theme) {
		super(context, theme);
		// Registered in the constructor; a subclass that calls setOnDismissListener again replaces
		// it, and onDismiss then no longer runs.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {
				BaseDialog.this.onDismiss();
			}
		});
	}

	/**
	 * Empty by default; subclasses override it for their cleanup.
	 */
	public void onDismiss() {
	}

	/**
	 * The view's {x, y} in the dialog's window.
	 */
	protected int[] getLocationInWindow(final View view) {
		final int[] location = new int[2];
		view.getLocationInWindow(location);
		return location;
	}
}
