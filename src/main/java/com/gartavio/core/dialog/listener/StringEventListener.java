/*
 * Callback interface that delivers one string value for each event.
 */
package com.gartavio.core.dialog.listener;

/**
 *
 * string listener
 *
 */
public interface StringEventListener {
	public void OnEvent(String string);
}
