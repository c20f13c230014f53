package com.gartavio.core.dialog.listener;

/**
 *
 * custom dialog listener for confirm events
 */
public interface ConfirmDialogListener {

	/**
	 * Called when the user cancels the confirm dialog.
	 */
	void cancel();

	/**
	 * Called when the user accepts the confirm dialog.
	 */
	void confirm();

}
