package com.gartavio.core.dialog.listener;

/**
 *
 * confirm dialog listener with empty cancel and neutral handlers
 */
public abstract class ConfirmListenerAdapter implements ConfirmDialogListener {
	/**
	 * Subclasses implement only confirm. Cancel does nothing.
	 */
	@Override
	public void cancel() {

	}

	/**
	 * Not declared in ConfirmDialogListener. It is an empty default for subclasses.
	 */
	public void neutral() {

	}
}
