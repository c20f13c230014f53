/*
 * Callback interface that delivers one int value for each event.
 */
package com.gartavio.core.dialog.listener;

/**
 *
 * integer listener
 */
public interface IntEventListener {
	public void OnEvent(int integer);
}
