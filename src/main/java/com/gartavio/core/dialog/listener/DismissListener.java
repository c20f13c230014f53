package com.gartavio.core.dialog.listener;

/**
 *
 * custom dialog listener for dismiss events
 */
public interface DismissListener {
	/**
	 * Called without arguments when the custom dialog is dismissed.
	 */
	public void onDismiss();
}
