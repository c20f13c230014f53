package com.gartavio.core.dialog.listener;

/**
 *
 * custom dialog listener for finish events
 */
public interface FinishListener {

	/**
	 * Called with a page string for the short finish event.
	 */
	public void shortFinish(String page);

	/**
	 * Called with a result code for the long finish event.
	 */
	public void longFinish(int resultCode);

}
