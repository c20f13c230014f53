/*
 * Fired by the email step (next) and profile step (signUp).
 */
package com.gartavio.core.layout.signup.listener;

public interface SignUpListener {
    public void next();
    public void signUp();
}
