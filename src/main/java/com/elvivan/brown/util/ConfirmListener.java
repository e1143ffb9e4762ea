/*
 * An abstract class rather than an interface, so onCancel can default to doing nothing while
 * onConfirm must always be written.
 */
package com.elvivan.brown.util;

/**
 * Answer of a confirm dialog: the positive button calls onConfirm, the negative button or a cancel calls onCancel.
 */
public abstract class ConfirmListener {

	public abstract void onConfirm();

	public void onCancel() {
	}
}
